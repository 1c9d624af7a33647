/*
 * Checks how the game answers the host: hide and show, pauseApp and startApp, a long gap between
 * ticks, size changes, and debug mode. Each check drives the canvas or tick directly and then
 * looks at the paused flag, the hero's position, the view size or the painted pixels.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HostTest extends GameTest {
	@Test
	public void hidingPausesShowingGoesOnALongGapPausesAndTheKeyThatResumesIsEaten() throws Exception {
		GameRules.canvas.hideNotify();
		assertTrue(GameRules.paused);
		Image img = Image.createImage(GameCanvas.viewWidth, GameCanvas.viewHeight);
		GameRules.paintFrame(img.getGraphics());
		int w = img.getWidth(), h = img.getHeight();
		int[] band = new int[w * 20];
		// A 20-row band around mid-height, where the pause text is drawn on its baseline.
		img.getRGB(band, 0, w, 0, h / 2 - 15, w, 20);
		boolean text = false;
		for (int i = 0; i < band.length; i++)
			text |= (band[i] & 0xffffff) == 0xffffff;
		assertTrue("the pause screen", text);
		int x = hero()[5];
		press(code(RIGHT));
		assertFalse("a key resumes", GameRules.paused);
		assertEquals("and is eaten", 0, GameRules.heldKeys);
		GameRules.canvas.hideNotify();
		Thread.sleep(200);
		long shown = System.currentTimeMillis();
		GameRules.canvas.showNotify();
		assertFalse(GameRules.paused);
		// Resuming resets lastTime, so the 200 ms spent hidden does not become elapsed time.
		assertTrue("the paused time is not elapsed time", GameRules.lastTime >= shown);

		// One ms past timeLimit pauses the game. The next press only resumes it and is eaten, so
		// the hero does not move.
		GameRules.tick(GameRules.timeLimit + 1);
		assertTrue(GameRules.paused);
		press(code(RIGHT));
		GameRules.tick(FRAME);
		assertEquals(x, hero()[5]);
	}

	@Test
	public void aSuspendedMidletUpdatesNothing() {
		GameMIDlet midlet = (GameMIDlet) GameRules.midlet;
		midlet.pauseApp();
		press(code(RIGHT));
		int x = hero()[5];
		for (int i = 0; i < 10; i++)
			GameRules.tick(FRAME);
		assertEquals(x, hero()[5]);
		midlet.startApp();
		for (int i = 0; i < 10; i++)
			GameRules.tick(FRAME);
		release(code(RIGHT));
		assertTrue(hero()[5] > x);
	}

	@Test
	public void theViewTakesANewSizeUnlessItIsTooSmall() {
		int w = GameCanvas.viewWidth, h = GameCanvas.viewHeight;
		// A size with either side below the minimum leaves the view as it was.
		GameRules.canvas.sizeChanged(GameRules.minWidth + 10, GameRules.minHeight - 1);
		assertEquals(w, GameCanvas.viewWidth);
		GameRules.canvas.sizeChanged(GameRules.minWidth - 1, GameRules.minHeight + 10);
		assertEquals(h, GameCanvas.viewHeight);
		GameRules.canvas.sizeChanged(240, 200);
		assertEquals(240, GameCanvas.viewWidth);
		assertEquals(200, GameCanvas.viewHeight);
		Image img = Image.createImage(240, 200);
		GameRules.paintFrame(img.getGraphics());
		int[] px = new int[1];
		// A pixel near the bottom right corner must not be black.
		img.getRGB(px, 0, 1, 239, 195, 1, 1);
		assertNotEquals("tiles reach the right edge", 0, px[0] & 0xffffff);
		GameRules.canvas.sizeChanged(w, h);
	}

	@Test
	public void debugModePrintsParsesRestartsOnASecondOneAndTogglesInvincibility() {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Captures the parse messages that debug mode prints.
		System.setOut(new PrintStream(log, true));
		try {
			GameRules.debugMode = true;
			GameRules.levelState = -1;
			GameRules.startLevel(0);
			hero()[5] = 200 << 7;
			GameRules.startLevel(0);
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString(), log.toString().contains("Called Parse Level: 0, -1"));
		assertTrue(log.toString(), log.toString().contains("Called Parse Level: 0, 0"));
		// 64 << 7 is the hero's start position, restored by the restart.
		assertEquals("restarted", 64 << 7, hero()[5]);

		frames(20);
		tap(code(DOWN));
		frames(10);
		assertEquals(4, hero()[33]);
		tap(code(DOWN));
		frames(1);
		assertTrue(GameCanvas.invincible);
		GameRules.startLevel(1);
		hero()[5] = 240 << 7;
		opponent()[5] = 254 << 7;
		boolean hit = false;
		for (int i = 0; i < 80; i++) {
			frames(1);
			hit |= hero()[3] > 0;
		}
		assertTrue(hit);
		// Invincible, the hero is stunned by hits but keeps 60 health.
		assertEquals("hits lower no health", 60, hero()[2]);
	}
}
