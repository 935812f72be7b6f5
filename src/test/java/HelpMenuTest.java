import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Job 6: the options' help menu (state 22) is a layout menu whose cursor handleMenuInput moves;
 * after the reset dialog has run its own menu, the options still move and the help menu's second
 * entry starts the race of type 22.
 */
public class HelpMenuTest {

	@Test
	public void optionsMoveAfterTheResetDialogAndTheSecondHelpEntryStartsTheRace() throws Exception {
		Game.toMainMenu();
		Field coins = GameScreen.class.getDeclaredField("coinCount2");
		coins.setAccessible(true);
		coins.setInt(null, coins.getInt(null) + 100); // progress since the backup: the reset entry shows
		Game.toTextMenu();
		for (int i = 0; i < 6; i++)
			Game.press(Game.DOWN); // down to the last entry, reset
		Game.press(Game.FIRE);
		Game.waitState(20, 5000);
		Game.sleep(800);
		Game.press(Game.FIRE); // "no"
		Game.waitState(19, 5000);
		Game.sleep(800);
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.UP); // 0 -> 7 -> 6 -> 5, help
		Game.press(Game.FIRE);
		Game.waitState(22, 5000);
		Game.sleep(800);
		Game.press(Game.DOWN);
		Game.toRace(); // the entry's race loads and runs
		assertEquals(0, ((Integer) Game.get("stageIndex")).intValue());
	}
}
