import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 11: the main menu's back key asks whether to quit, and the yes entry ends the MIDlet. */
public class ExitTest {

	@Test
	public void confirmedExitEndsTheMidlet() {
		Game.toMainMenu();
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(6, 5000);
		Game.sleep(500);
		Game.press(Game.DOWN); // the second entry, id 38
		Game.press(Game.FIRE);
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == GloftFGT3.instance; i++)
			Game.sleep(50);
		assertFalse(MIDletBridge.getCurrentMIDlet() == GloftFGT3.instance); // the host's launcher took over
	}
}
