/*
 * Steps frames and records the opponent's AI state (element 35) as a digit each time it changes,
 * to check the order of states against trigger distances. shots keeps the largest number of
 * group-2 actors seen while recording.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AiTest extends GameTest {
	/** The opponent's AI states, in the order it enters them, over n frames. */
	static int shots;

	/**
	 * Starts with the current state and stops early once the opponent group is empty.
	 */
	static String states(int n) {
		StringBuffer seen = new StringBuffer().append(opponent()[35]);
		for (int i = 0; i < n && GameCanvas.groupCounts[1] > 0; i++) {
			frames(1);
			shots = Math.max(shots, GameCanvas.groupCounts[2]);
			if (opponent()[35] != seen.charAt(seen.length() - 1) - '0')
				seen.append(opponent()[35]);
		}
		return seen.toString();
	}

	@Test
	public void triggersMoveTheFirstOpponentBetweenPatrolHuntAttackRestAndShooting() {
		int x = opponent()[5];
		assertEquals("0", states(20));
		assertTrue("patrols", opponent()[5] != x);
		// Positions are in 1/128 px, so the opponent starts 80 px to the right of the hero.
		hero()[5] = 200 << 7;
		opponent()[5] = 280 << 7;
		shots = 0;
		assertTrue("hunts, then shoots from afar", states(30).startsWith("013"));
		assertTrue(shots > 0);
		place(200, 216);
		assertTrue("attacks, then rests", states(60).contains("25"));
	}

	@Test
	public void theSecondOpponentRunsOffJumpsInFliesOverThrowingAndChargesPastTheHero() {
		GameRules.startLevel(1);
		String seen = states(1500);
		assertTrue(seen, seen.startsWith("0234") && seen.length() > 4);
	}

	@Test
	public void theSecondOpponentHitDuringItsChargeGoesOnAndAttacksAgain() {
		GameRules.startLevel(1);
		// Waits until the second opponent is in state 4 with animation 30.
		for (int i = 0; i < 1500 && (opponent()[35] != 4 || ((int[][]) GameCanvas.actorGroups[1][0][1])[2][2] != 30); i++)
			frames(1); // it winds up at the left edge
		hero()[5] = opponent()[5] + (16 << 7);
		tap(code(FIRE));
		frames(30);
		tap(code(FIRE));
		String seen = states(1500);
		assertTrue(seen, seen.contains("10"));
	}
}
