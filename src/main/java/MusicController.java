/*
 * Restarts or stops the shared SoundManager.music player, swallowing media errors. play only acts
 * for id 0 and a non-null player, and setPlaying can stop playback but never start it.
 */
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicController {

    // Starts sound id (0 is the game's one sound, 99 none), looped when asked
    public final void play(int id, boolean loop) {
        Player player = SoundManager.music;
        if (id != 0 || player == null) {
            return;
        }
        try {
            player.stop();
            // A count of -1 loops without end, and 1 plays the sound once.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (MediaException ex) {
        }
    }

    public final void setPlaying(boolean playing) {
        // Passing true does nothing, so resuming needs another call to play.
        if (!playing && SoundManager.music != null) {
            try {
                SoundManager.music.stop();
            } catch (MediaException ex) {
            }
        }
    }
}
