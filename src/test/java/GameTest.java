import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts GameMIDlet once in MicroEmulator's headless mode, with the game's classes on the system
 * class loader, stops its own loop and then steps frames itself; every test starts at level 0.
 */
public abstract class GameTest {
	static final int FRAME = 40;

	@BeforeClass
	public static void startMidlet() throws Exception {
		// The MIDlet starts once per JVM; later test classes reuse it.
		if (GameRules.canvas == null) {
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "GameMIDlet" });
			for (int i = 0; i < 200 && !(GameCanvas.levelLoaded && GameCanvas.groupCounts[0] > 0); i++)
				Thread.sleep(50);
			// The real loop stops so that only frames() steps the game. The sleep gives its thread
			// time to finish its last pass.
			GameRules.running = false;
			Thread.sleep(300);
		}
	}

	@Before
	public void level0() {
		GameRules.paused = false;
		GameRules.debugMode = false;
		GameCanvas.invincible = false;
		GameRules.heldKeys = GameRules.pressedKeys = 0;
		GameRules.startLevel(0);
		frames(20);
	}

	/** Runs n frames of the main loop's update. */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			// step, not tick: no timeout check and no pause or suspend gate. pressedKeys is then
			// cleared as tick clears it.
			GameRules.step(FRAME);
			GameRules.pressedKeys = 0;
		}
	}

	static int[] hero() {
		return (int[]) GameCanvas.actorGroups[0][0][0];
	}

	static int[] opponent() {
		return (int[]) GameCanvas.actorGroups[1][0][0];
	}

	static int code(int gameAction) {
		return GameRules.canvas.getKeyCode(gameAction);
	}

	static void press(int code) {
		GameRules.canvas.keyPressed(code);
	}

	static void release(int code) {
		GameRules.canvas.keyReleased(code);
	}

	static void tap(int code) {
		press(code);
		release(code);
	}

	/** Puts the hero and the opponent on the ground, x in pixels. */
	static void place(int heroX, int opponentX) {
		// Pixels to 1/128 px units.
		hero()[5] = heroX << 7;
		opponent()[5] = opponentX << 7;
		frames(15);
	}

	static final int RIGHT = Canvas.RIGHT, LEFT = Canvas.LEFT, UP = Canvas.UP, DOWN = Canvas.DOWN, FIRE = Canvas.FIRE;
}
