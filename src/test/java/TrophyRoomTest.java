import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: the career hub's trophy room opens and its back key returns to the hub, which still turns. */
public class TrophyRoomTest {

	@Test
	public void trophyRoomReturnsToTheHub() {
		Game.toMainMenu();
		Game.press(Game.DOWN);
		Game.press(Game.FIRE); // career
		Game.waitState(4, 5000);
		Game.press(Game.FIRE);
		Game.waitState(16, 20000);
		Game.sleep(1500);
		for (int i = 0; i < 3; i++) {
			Game.press(Game.RIGHT);
			Game.sleep(800);
		}
		Game.press(Game.FIRE); // the trophies' side
		Game.waitState(29, 5000);
		Game.sleep(1500);
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(16, 5000); // back where it was entered from
		Game.sleep(1500);
		Game.press(Game.RIGHT);
		Game.sleep(800);
		assertEquals(0, ((Integer) Game.get("cursorSide")).intValue()); // from side 3 the hub turns on to side 0
	}
}
