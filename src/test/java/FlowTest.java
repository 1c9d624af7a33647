/*
 * Defeats the opponent and then the hero, and checks the level flow in GameRules: the clear state
 * 9 lasts about two seconds, the next level follows, the last level wraps to the first, and a hero
 * death restarts the same level with health restored on both sides.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FlowTest extends GameTest {
	/** Lets the hero's combo finish an opponent with one health point left; true if it played its death. */
	static boolean defeatOpponent() {
		// Waits while element 41 is negative, since the opponent takes no hits then.
		for (int i = 0; i < 1500 && opponent()[41] < 0; i++)
			frames(1); // a state that takes no hits: the second opponent's sequences
		place(150, 168);
		opponent()[2] = 1;
		tap(code(FIRE));
		boolean dying = false;
		for (int i = 0; i < 100 && GameCanvas.groupCounts[1] > 0; i++) {
			frames(1);
			// Death is health 0 while animation 11 plays.
			dying |= opponent()[2] == 0 && ((int[][]) GameCanvas.actorGroups[1][0][1])[2][2] == 11;
		}
		return dying;
	}

	@Test
	public void aDefeatedOpponentDiesIsRemovedAndTheNextLevelStartsThenTheFirstAgain() {
		assertTrue("death animation", defeatOpponent());
		assertEquals("removed", 0, GameCanvas.groupCounts[1]);
		assertEquals("level clear", 9, GameRules.state);
		// 40 frames is 1600 ms, still under the 2000 ms hold; 20 more frames make 2400 ms.
		frames(40);
		assertEquals(9, GameRules.state);
		frames(20);
		assertEquals(GameRules.PLAYING, GameRules.state);
		assertEquals(1, GameRules.level);
		assertEquals(23, opponent()[15]);

		frames(20);
		defeatOpponent();
		frames(60);
		assertEquals("after the last level, the first", 0, GameRules.level);
		assertEquals(22, opponent()[15]);
	}

	@Test
	public void aDefeatedHeroDiesAndTheLevelStartsAgain() {
		GameRules.startLevel(1);
		hero()[5] = 240 << 7;
		opponent()[5] = 254 << 7;
		frames(20);
		hero()[2] = 1;
		opponent()[2] = 50;
		boolean dying = false;
		for (int i = 0; i < 200 && !(dying && hero()[2] > 0); i++) {
			frames(1);
			dying |= hero()[34] == 18;
		}
		assertTrue("death", dying);
		assertEquals(1, GameRules.level);
		assertEquals(GameCanvas.maxHealth, hero()[2]);
		assertEquals(80, opponent()[2]);
	}
}
