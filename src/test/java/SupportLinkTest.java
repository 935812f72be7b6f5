import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Job 10: the pause menu's support entry hands the descriptor's URL-SUPPORT to platformRequest. */
public class SupportLinkTest {

	@Test
	public void supportEntryRequestsTheDescriptorsUrl() {
		final Vector shown = new Vector();
		// the headless host reports a platformRequest as a message naming the URL
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e) {
				shown.addElement(text);
			}
		});
		Game.toMainMenu();
		Game.toRace();
		Game.press(Game.SOFT_LEFT);
		Game.waitState(24, 5000);
		Game.sleep(500);
		Game.press(Game.UP); // the first entry, 2238
		Game.press(Game.FIRE);
		for (int i = 0; i < 100 && shown.isEmpty(); i++)
			Game.sleep(50);
		assertEquals("MIDlet requests that the device handle the following URL: http://localhost/support", shown.elementAt(0));
	}
}
