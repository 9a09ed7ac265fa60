import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// Creates the game's sound player once; without a sound device the game stays silent
public final class SoundManager {

    /**
     * Null after any failure to create or realize the player.
     */
    public static Player music;

    public SoundManager() {
        try {
            music = Manager.createPlayer(getClass().getResourceAsStream("/snd/music.wav"), "audio/x-wav");
            music.realize();
        } catch (MediaException ex) {
            // A player that was created but not realized is closed so its resources are released.
            if (music != null)
                music.close();
            music = null;
        } catch (IOException ex) {
            music = null;
        } catch (RuntimeException ex) {
            // the host's MMAPI throws this when there is no audio line
            if (music != null)
                music.close();
            music = null;
        }
    }
}
