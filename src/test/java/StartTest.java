/*
 * Checks the game's state right after start-up and after switching from level 0 to level 1,
 * including that the first frame paints known colours.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends GameTest {
	/**
	 * Scans every pixel with alpha masked off and reports whether any of them matches the given
	 * RGB exactly.
	 */
	static boolean drawn(Image img, int rgb) {
		int[] px = new int[img.getWidth() * img.getHeight()];
		img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		for (int i = 0; i < px.length; i++)
			if ((px[i] & 0xffffff) == rgb)
				return true;
		return false;
	}

	@Test
	public void theMidletStartsLevelZeroAndDrawsIt() {
		assertEquals(0, GameRules.level);
		assertTrue(GameCanvas.levelLoaded);
		assertEquals(1, GameCanvas.groupCounts[0]);
		assertEquals(22, opponent()[15]);
		Image img = Image.createImage(GameCanvas.viewWidth, GameCanvas.viewHeight);
		GameRules.paintFrame(img.getGraphics());
		assertTrue("back layer", drawn(img, 0x408050));
		assertTrue("hero", drawn(img, 0x3070e0));
		assertTrue("health", drawn(img, 0xe03030));
	}

	@Test
	public void aLevelUnloadsAndLoadsThroughHandleEventAndDispatchEvent() {
		// This event unloads the current level, releasing its tiles, actors and AI data.
		GameCanvas.handleEvent(-2000000008, 0);
		assertNull(GameCanvas.tileData);
		assertNull(GameCanvas.tileImages);
		assertFalse(GameCanvas.levelLoaded);
		assertEquals(0, GameCanvas.groupCounts[0] + GameCanvas.groupCounts[1]);
		assertNull(GameCanvas.aiData[0]);

		// The flag is set before loadSpriteData so that the later check finds the opponent's
		// sprite set.
		GameCanvas.opponentNeeded[1] = true;
		GameCanvas.loadSpriteData();
		GameCanvas.handleEvent(-2000000006, 1);
		GameRules.dispatchEvent(-2000000006, 1, 0);
		assertTrue(GameCanvas.levelLoaded);
		assertEquals(1, GameCanvas.mapLevel);
		assertEquals(3, GameCanvas.tileData.length);
		assertEquals(6, GameCanvas.tileImages.length);
		// Index 15 of the opponent changes from 22 on level 0 to 23 on level 1.
		assertEquals(23, opponent()[15]);
		assertNotNull(GameCanvas.aiData[1]);
		assertNotNull("the opponent's sprite set", GameRules.frameIds[5]);
		assertFalse("level 0's opponent set is released", GameRules.requested[4]);
		frames(20);
		assertEquals("the hero lands on the ground row", 27 * 1024 - 1, hero()[6]);
	}
}
