import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** Job 5: a car that stars have made available is bought in the garage, refused when the coins are short, and raced next. */
public class GarageTest {

	@Test
	public void carIsBoughtRefusedWithoutTheCoinsAndRacedNext() throws Exception {
		Game.toMainMenu();
		Game.press(Game.DOWN);
		Game.press(Game.FIRE); // career
		Game.waitState(4, 5000);
		Game.press(Game.FIRE);
		Game.waitState(16, 20000); // the hub
		Game.sleep(1500);
		((byte[][]) Game.get("bestStats"))[0][0] = 3; // the stars of a race won in second place
		Method unlock = GameScreen.class.getDeclaredMethod("applyActions", int.class);
		unlock.setAccessible(true);
		unlock.invoke(null, 3); // as the lobby applies them: cars 25 and 26 become available
		byte[] owned = (byte[]) Game.get("saveBlobA");
		int coins = ((Integer) Game.get("coinCount2")).intValue();
		Game.press(Game.RIGHT);
		Game.sleep(800);
		Game.press(Game.FIRE); // the garage
		Game.waitState(48, 5000);
		Game.sleep(800);
		Game.press(Game.FIRE);
		Game.waitState(17, 5000);
		Game.sleep(800);
		Game.press(Game.FIRE); // past the first visit's hint
		Game.press(Game.RIGHT); // car 25
		Game.press(Game.FIRE);
		Game.waitState(18, 5000);
		Game.sleep(800);
		Game.press(Game.FIRE); // yes
		Game.waitState(17, 5000);
		assertEquals(coins - 45000, ((Integer) Game.get("coinCount2")).intValue());
		assertEquals(1, owned[25]);
		Game.sleep(800);
		Game.press(Game.RIGHT); // car 26, dearer than the coins left
		Game.press(Game.FIRE);
		Game.waitState(18, 5000);
		Game.sleep(800);
		Game.press(Game.FIRE); // the offer leads to the store
		Game.waitState(52, 5000);
		assertEquals(coins - 45000, ((Integer) Game.get("coinCount2")).intValue());
		assertEquals(0, owned[26]);
		Game.sleep(800);
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(17, 5000);
		Game.sleep(800);
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(48, 5000);
		Game.sleep(800);
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(16, 5000);
		Game.sleep(1500);
		Game.press(Game.LEFT); // the series
		Game.sleep(800);
		Game.press(Game.FIRE);
		Game.waitState(49, 5000);
		Game.sleep(800);
		Game.press(Game.FIRE);
		Game.waitState(50, 5000);
		Game.sleep(800);
		Game.press(Game.FIRE);
		Game.waitState(17, 5000);
		Game.sleep(800);
		Game.press(Game.RIGHT); // the car bought
		for (int i = 0; i < 100 && Game.state() != 35; i++)
			Game.press(Game.FIRE);
		assertEquals(1, GameScreen.player.typeId); // its slot, as the garage lists it
	}
}
