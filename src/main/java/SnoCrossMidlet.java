/*
 * Builds the game screen on the first start, flags it to hide when the platform pauses the MIDlet,
 * and lets the game end itself through exitGame.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// this is the MIDlet entry point
public class SnoCrossMidlet extends MIDlet {
	public SnoCrossMidlet() {
	}

	public final void startApp() throws MIDletStateChangeException {
		// startApp runs again after each pause, so the null check keeps the existing screen
		// instead of building another.
		if (canvas == null) {
			canvas = new GameScreen(this);
			new RandomSource();
		}
	}

	public final void destroyApp(boolean flag) throws MIDletStateChangeException {
	}

	public final void pauseApp() {
		canvas.hideRequested = true;	
	}

	public void exitGame() {
		try {
			notifyDestroyed();
		} catch (Exception ignored) {
		}	
	}

	public GameScreen canvas;
}
