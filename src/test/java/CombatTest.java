/*
 * Places the hero and an opponent at pixel positions, taps FIRE, then steps frames and watches
 * state elements: 33 is the hero's mode, 34 its action, 2 health, 3 stun and 45 the meter. The
 * checks cover the near combo, guarding, the ranged shots of both sides, and the target mark
 * painted into an offscreen image.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CombatTest extends GameTest {
	@Test
	public void nearTheOpponentTheHerosComboHitsItAndShowsTheHitEffectAndTargetMark() {
		// 18 px apart, close enough for the combo.
		place(150, 168);
		tap(code(FIRE));
		int hp = opponent()[2];
		boolean combo = false, effect = false, reaction = false;
		for (int i = 0; i < 40; i++) {
			frames(1);
			// The combo is mode 2 with action 10 to 12.
			combo |= hero()[33] == 2 && hero()[34] >= 10 && hero()[34] <= 12;
			// The effect counts only while bit 0x800 is set, the effect sprite uses set 3 and it
			// has frames.
			effect |= (hero()[7] & 0x800) != 0 && GameCanvas.hitEffect[2][0] == 3 && GameCanvas.hitEffect[1] != null;
			int anim = ((int[][]) GameCanvas.actorGroups[1][0][1])[2][2];
			reaction |= opponent()[36] == 2 && anim >= 16 && anim <= 19;
		}
		assertTrue("near the opponent, the combo", combo);
		assertTrue("damage", opponent()[2] < hp);
		assertTrue("hit reaction", reaction);
		assertTrue("hit effect", effect);
		assertSame(GameCanvas.actorGroups[1][0], GameRules.target);
		Image img = Image.createImage(GameCanvas.viewWidth, GameCanvas.viewHeight);
		GameRules.paintFrame(img.getGraphics());
		// The mark's colour must appear somewhere in the painted frame.
		assertTrue("target mark", StartTest.drawn(img, 0xffff00));
	}

	@Test
	public void theHeroGuardsWhatItCanAndTakesDamageStunAndKnockBackFromTheRest() {
		place(200, 214);
		boolean guarded = false;
		for (int i = 0; i < 40; i++) {
			frames(1);
			guarded |= hero()[34] == 17;
		}
		assertTrue(guarded);
		// Guarding took no health: the hero still has 60.
		assertEquals(60, hero()[2]);

		GameRules.startLevel(1);
		hero()[5] = 240 << 7;
		opponent()[5] = 254 << 7;
		frames(20);
		int x = hero()[5];
		boolean stunned = false;
		for (int i = 0; i < 60 && !stunned; i++) {
			frames(1);
			stunned = hero()[3] > 0;
		}
		assertTrue("stun", stunned);
		assertTrue("damage", hero()[2] < 60);
		frames(3);
		assertTrue("knocked back", hero()[5] < x);
	}

	@Test
	public void farFromItTheHeroShootsAndShotsOfBothSidesHitAndBurst() {
		place(200, 270);
		tap(code(FIRE));
		// Bit 0x2000 is cleared together with the empty meter.
		hero()[45] = 0; // an empty meter: the hero cannot shoot until it is full again
		hero()[7] &= ~0x2000;
		press(code(LEFT));
		for (int i = 0; i < 120 && hero()[2] == 60; i++)
			frames(1);
		release(code(LEFT));
		assertTrue("the opponent's shot hits", hero()[2] < 60);

		level0();
		place(100, 170);
		tap(code(FIRE));
		int hp = opponent()[2], gap = 0;
		boolean burst = false;
		for (int i = 0; i < 60; i++) {
			frames(1);
			if (gap == 0 && opponent()[2] < hp)
				gap = opponent()[5] - ((int[]) GameCanvas.actorGroups[4][0][0])[5];
			for (int k = 0; k < GameCanvas.groupCounts[4]; k++)
				burst |= ((int[][]) GameCanvas.actorGroups[4][k][1])[2][2] == 2;
		}
		assertEquals("far from it, the hero shoots", 3, hero()[33]);
		assertTrue("and pays from its meter", hero()[45] < 102400);
		assertTrue(burst);
		assertTrue("the hero's shots hit", opponent()[2] < hp);
		// the shot's hit box ends 3 px right of it, the opponent's body starts 6 px left of it
		assertEquals("a shot stops where it meets the opponent", 9 << 7, gap);
	}
}
