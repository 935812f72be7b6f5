import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: the MIDlet loads, passes splash and title on a key, and its main menu answers keys. */
public class StartTest {

	@Test
	public void startReachesTheMainMenuAndItsCursorMoves() {
		Game.start();
		Game.waitState(3, 30000); // loading (0) and splash (2) pass by themselves: the title
		Game.press(Game.FIRE);
		Game.waitState(12, 5000);
		Game.press(Game.FIRE);
		Game.waitState(15, 5000); // the main menu
		int entry = ((Integer) Game.get("bonusStep")).intValue();
		Game.press(Game.DOWN);
		assertEquals(entry + 1, ((Integer) Game.get("bonusStep")).intValue());
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE); // the fourth entry opens the text menu
		Game.waitState(19, 5000);
		Game.sleep(1000); // the menu opens
		Game.press(Game.DOWN);
		assertEquals(1, ((Integer) Game.get("cursorIndex2")).intValue());
	}
}
