import static org.junit.Assert.*;

import org.junit.Test;

/** Ends the MIDlet: its own class, so its test JVM runs nothing after it. */
public class ExitTest extends GameTest {
	@Test
	public void aSoftKeyChoosesExitWhichEndsTheLoopAndTheMidletWhenThePlatformRequestFails() {
		GameRules.running = true;
		assertNull(GameRules.midlet.getAppProperty("Exit-URL"));
		press(GameRules.SOFT_LEFT);
		assertFalse(GameRules.running);
		// Once it has ended, the emulator no longer reports this MIDlet as the current one.
		assertNotSame(GameRules.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
