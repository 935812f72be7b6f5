import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** Job 4: the series page pages through the nine series and back, and a later series' race, once opened, runs. */
public class SeriesPageTest {

	static int gearState() {
		return ((Integer) Game.get("gearState")).intValue();
	}

	@Test
	public void pagesThroughTheNineSeriesAndRacesTheLast() throws Exception {
		Game.toMainMenu();
		Game.press(Game.DOWN);
		Game.press(Game.FIRE); // career
		Game.waitState(4, 5000);
		Game.press(Game.FIRE);
		Game.waitState(16, 20000); // the hub
		Game.sleep(1500);
		byte[][] stars = (byte[][]) Game.get("bestStats");
		for (int i = 0; i < 17; i++)
			stars[i][0] = stars[i][1] = stars[i][2] = 1; // 51 stars
		Method unlock = GameScreen.class.getDeclaredMethod("applyActions", int.class);
		unlock.setAccessible(true);
		unlock.invoke(null, 51); // as the lobby applies them: every series opens
		Game.press(Game.FIRE); // the series' side
		Game.waitState(49, 5000);
		Game.sleep(800);
		for (int i = 1; i <= 9; i++) {
			Game.press(Game.RIGHT);
			assertEquals(6 * Math.min(i, 8), gearState());
		}
		for (int i = 7; i >= -1; i--) {
			Game.press(Game.LEFT);
			assertEquals(6 * Math.max(i, 0), gearState());
		}
		for (int i = 0; i < 8; i++)
			Game.press(Game.RIGHT);
		assertEquals(49, Game.state());
		Game.press(Game.FIRE); // the last series' races
		Game.waitState(50, 5000);
		Game.sleep(800);
		Game.press(Game.FIRE);
		Game.waitState(17, 5000);
		Game.sleep(800);
		for (int i = 0; i < 100 && Game.state() != 35; i++)
			Game.press(Game.FIRE);
		Game.waitState(35, 5000);
		assertEquals(8, ((Integer) Game.get("stageIndex")).intValue()); // the series' first race, on stage 8
	}
}
