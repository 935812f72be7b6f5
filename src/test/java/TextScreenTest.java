import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the credits (state 30, from the options' entry) scroll by themselves and on keys, and back returns. */
public class TextScreenTest {

	@Test
	public void creditsScrollAndBackReturns() {
		Game.toMainMenu();
		Game.toTextMenu();
		for (int i = 0; i < 5; i++)
			Game.press(Game.DOWN); // entry 6, the credits (entry 4 is skipped)
		Game.press(Game.FIRE);
		Game.waitState(30, 5000);
		int y = scrollY();
		Game.sleep(500);
		assertTrue(scrollY() < y); // the roll rises
		Game.press(Game.FIRE); // stops
		y = scrollY();
		Game.sleep(500);
		assertTrue(scrollY() == y);
		Game.press(Game.UP); // runs back down
		Game.sleep(500);
		assertTrue(scrollY() > y);
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(19, 5000);
	}

	private static int scrollY() {
		return ((Integer) Game.get("scrollY")).intValue();
	}
}
