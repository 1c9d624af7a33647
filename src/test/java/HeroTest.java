/*
 * Presses keys through the canvas and checks the hero's position, mode (element 33) and action
 * (element 34) after a number of frames, covering walking, jumping, combat, double-tap moves,
 * special moves, rolling and target selection.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HeroTest extends GameTest {
	@Test
	public void theKeysWalkJumpAndEnterAndLeaveCombat() {
		int x = hero()[5], ground = hero()[6];
		press(code(RIGHT));
		frames(10);
		release(code(RIGHT));
		// 2048 units is 16 px.
		assertTrue("walks right", hero()[5] > x + 2048);
		frames(10);
		press(code(UP));
		frames(4);
		assertEquals(7, hero()[34]);
		assertTrue("jumps", hero()[6] < ground - 2048);
		release(code(UP));
		frames(30);
		assertEquals("lands", ground, hero()[6]);
		tap(code(FIRE));
		frames(1);
		assertTrue("combat", hero()[33] >= 1 && hero()[33] <= 3);
		// A raw key code, not a game action.
		tap(53);
		frames(1);
		assertEquals("out of combat", 0, hero()[33]);
	}

	@Test
	public void aDoubleTapDashesTowardTheTargetOrStepsBack() {
		place(100, 170);
		tap(code(FIRE));
		frames(3);
		tap(code(RIGHT));
		// Two taps inside one frame are well within the 300 ms double-tap window.
		tap(code(RIGHT));
		frames(1);
		assertEquals("dash", 2, hero()[34]);
		frames(30);
		tap(code(LEFT));
		tap(code(LEFT));
		frames(1);
		assertEquals("back-step", 3, hero()[34]);
	}

	@Test
	public void specialRollAndTargetKeys() {
		// A raw key code, not a game action.
		tap(49);
		frames(30);
		assertEquals("special", 14, hero()[34]);
		frames(30);
		tap(code(DOWN));
		frames(1);
		assertEquals(5, hero()[33]);
		frames(10);
		assertEquals("rolls", 4, hero()[33]);
		tap(code(UP));
		frames(1);
		assertEquals("stands up", 6, hero()[33]);
		frames(10);
		assertEquals(0, hero()[33]);

		place(100, 150);
		tap(code(FIRE));
		frames(2);
		GameRules.target = null;
		tap(55);
		frames(1);
		assertSame(GameCanvas.actorGroups[1][0], GameRules.target);
	}
}
