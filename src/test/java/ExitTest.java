import static org.junit.Assert.*;

import org.junit.Test;

/** Ends the MIDlet: its own class, so its test JVM runs nothing after it. */
public class ExitTest extends GameTest {
	@Test
	public void exitEndsTheLoopAndTheMidletWhenThePlatformRequestFails() {
		GameRules.running = true;
		assertNull(GameRules.midlet.getAppProperty("Exit-URL"));
		GameRules.canvas.commandAction(GameRules.exitCommand, GameRules.canvas);
		assertFalse(GameRules.running);
		assertNotSame(GameRules.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
