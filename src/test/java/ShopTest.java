import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5: the store sells an item for the game's coins, refuses it when the money is short, and the next race uses it. */
public class ShopTest {

	@Test
	public void itemIsBoughtWithCoinsRefusedWithoutThemAndUsedInTheNextRace() {
		Game.toMainMenu();
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitState(52, 5000);
		Game.sleep(500);
		Game.press(Game.DOWN); // the first item: 20000 coins
		int coins = ((Integer) Game.get("coinCount2")).intValue();
		int bonus = ((Integer) Game.get("bonusCount")).intValue();
		Game.press(Game.FIRE);
		Game.waitState(53, 5000);
		Game.sleep(500);
		Game.select(38); // yes
		assertEquals(coins - 20000, ((Integer) Game.get("coinCount2")).intValue());
		assertEquals(bonus + 1, ((Integer) Game.get("bonusCount")).intValue());
		Game.press(Game.FIRE);
		Game.waitState(52, 5000);
		Game.sleep(500);
		set("cashCount", 0);
		set("coinCount2", 19999);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitState(53, 5000);
		Game.sleep(500);
		assertEquals(2, ((Integer) Game.get("mode2")).intValue()); // short of money: the offer of coins
		Game.select(38);
		Game.waitState(52, 5000);
		assertEquals(19999, ((Integer) Game.get("coinCount2")).intValue());
		assertEquals(bonus + 1, ((Integer) Game.get("bonusCount")).intValue());
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(15, 5000);
		Game.sleep(2000);
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.FIRE); // career
		Game.waitState(4, 5000);
		Game.press(Game.FIRE);
		Game.waitState(16, 20000);
		Game.sleep(1500);
		for (int i = 0; i < 200 && Game.state() != 35; i++)
			Game.press(Game.FIRE); // the first race of the series
		Game.sleep(1000);
		assertEquals(bonus, ((Integer) Game.get("bonusCount")).intValue()); // the bought item is used up
		assertEquals(Car.maxEnergy, Car.energy); // and starts the race with full energy
	}

	private static void set(String field, int value) {
		try {
			java.lang.reflect.Field f = GameScreen.class.getDeclaredField(field);
			f.setAccessible(true);
			f.setInt(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
