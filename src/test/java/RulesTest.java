/*
 * Exercises the GameRules helpers in isolation: animation timing, rectangle overlap, trigger
 * conditions, double-tap detection and resource loading.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest extends GameTest {
	@Test
	public void animationsLoopOrHoldTheirLastFrameAndMissingOnesResetTheSprite() {
		// In this sprite state s[0][8] holds the frame index and s[0][0] stays 1 while the
		// animation runs.
		int[][] s = { new int[12], null, new int[4] };
		GameRules.setAnimation(s, 1, 0, 0, 1); // idle: 500 + 500 ms, once
		GameRules.advanceAnimation(s, 600);
		assertEquals(1, s[0][8]);
		assertEquals(1, s[0][0]);
		// 1200 ms passes the 1000 ms total of a one-shot animation, so it stops running but keeps
		// frame 1.
		GameRules.advanceAnimation(s, 600);
		assertEquals("ended, holding its last frame", 0, s[0][0]);
		assertEquals(1, s[0][8]);
		GameRules.setAnimation(s, 1, 0, 16, 1); // roll: 150 + 150 ms, looping
		// Looping: 350 ms wraps the 300 ms cycle to 50 ms, which falls back in frame 0.
		GameRules.advanceAnimation(s, 350);
		assertEquals(0, s[0][8]);
		assertEquals(1, s[0][0]);
		GameRules.setAnimation(s, 1, 0, 99, 1);
		assertNull(s[1]);
		assertEquals(-1, s[2][2]);
	}

	@Test
	public void boxesOverlapOnlyWithAreaAndTheOverlapIsWrittenEvenOverAnInput() {
		int[] a = { 0, 0, 10, 10 }, b = { 10, 0, 5, 5 }, c = { 5, 5, 10, 10 };
		// Edges touching at x = 10 give no overlap, and a null output is accepted in that case.
		assertFalse("touching edges", GameRules.intersectRects(null, 0, a, 0, b, 0));
		assertTrue(GameRules.intersectRects(a, 0, a, 0, c, 0));
		assertArrayEquals(new int[] { 5, 5, 5, 5 }, a);
	}

	@Test
	public void triggersMatchTheirEventAndTheHerosDistance() {
		Object[] opponent = GameCanvas.actorGroups[1][0];
		hero()[5] = opponent()[5] - (40 << 7);
		assertFalse(GameRules.isTriggered(new int[] { 2, 1, 0, 0 }, opponent, 0));
		assertTrue(GameRules.isTriggered(new int[] { 0, 1, 0, 0 }, opponent, 0));
		assertTrue(GameRules.isTriggered(new int[] { 0, 1, 1, 41 }, opponent, 0));
		// Mode 1 needs the hero nearer than the limit, so a gap of 40 passes with 41 and fails
		// with 40.
		assertFalse(GameRules.isTriggered(new int[] { 0, 1, 1, 40 }, opponent, 0));
		assertTrue(GameRules.isTriggered(new int[] { 0, 1, 2, 40 }, opponent, 0));
	}

	@Test
	public void onlyAQuickSecondTapOfTheSameDirectionDoubles() throws Exception {
		tap(code(LEFT));
		GameRules.pressedKeys = 0;
		tap(code(RIGHT));
		assertEquals(0, GameRules.pressedKeys & 3 << 26);
		tap(code(RIGHT));
		assertEquals(1 << 27, GameRules.pressedKeys & 3 << 26);
		GameRules.pressedKeys = 0;
		// This pause is longer than the double-tap window, so the next right tap counts as single.
		Thread.sleep(350);
		tap(code(RIGHT));
		assertEquals(0, GameRules.pressedKeys & 3 << 26);
	}

	@Test(expected = Error.class)
	public void aMissingResourceStopsTheGame() {
		GameRules.loadResource(1);
	}
}
