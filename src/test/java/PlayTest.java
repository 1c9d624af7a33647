/*
 * Drives the hero with key presses and stepped frames, then checks the actor arrays, where index 5
 * is horizontal and index 6 vertical position.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest extends GameTest {
	static final int GROUND = 27 * 1024 - 1;

	@Test
	public void gravityLandsActorsWallsStopThemPlatformsAreOneWayAndShotsBurstAtWalls() {
		assertEquals(GROUND, hero()[6]);
		assertEquals(GROUND, opponent()[6]);
		press(code(LEFT));
		frames(40);
		release(code(LEFT));
		assertEquals("stopped by the wall at column 0", 1024 + 768, hero()[5]);
		hero()[5] = 88 << 7;
		frames(5);
		press(code(UP));
		frames(12);
		release(code(UP));
		frames(30);
		assertEquals("up through the one-way platform, then on it", 22 * 1024 - 1, hero()[6]);

		level0();
		place(270, 350);
		tap(code(FIRE));
		boolean burst = false;
		for (int i = 0; i < 40 && !burst; i++) {
			frames(1);
			for (int k = 0; k < GameCanvas.groupCounts[4]; k++) {
				int[] shot = (int[]) GameCanvas.actorGroups[4][k][0];
				// A shot counts as burst once its sprite field [2][2] is 2 while it is still left
				// of 304 << 7, the block's column 38 times 8.
				burst |= ((int[][]) GameCanvas.actorGroups[4][k][1])[2][2] == 2 && shot[5] < 304 << 7;
			}
		}
		assertTrue("a shot bursts at the block at column 38", burst);
	}
}
