import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Starts the game: one GameCanvas, run by GameRules.mainLoop on its own thread. */
public final class GameMIDlet extends MIDlet {
	private GameCanvas canvas;

	protected void startApp() {
		// startApp runs again after every pause; only the first call makes the canvas, hands it to
		// the engine and starts the loop thread.
		if (canvas == null) {
			canvas = new GameCanvas();
			GameRules.start(this, canvas);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
		GameCanvas.setSuspended(false);
	}

	protected void pauseApp() {
		GameCanvas.setSuspended(true);
	}

	protected void destroyApp(boolean unconditional) {
		GameRules.running = false;
	}
}
