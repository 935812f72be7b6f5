import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: a time trial of the career hub, driven to its finish, puts the player's time in its record table. */
public class ProgressTest {

	@Test
	public void timeTrialSetsARecord() {
		Game.toMainMenu();
		Game.press(Game.DOWN);
		Game.press(Game.FIRE); // career
		Game.waitState(4, 5000);
		Game.press(Game.FIRE); // past the career's opening screen
		Game.waitState(16, 20000); // the hub
		Game.sleep(1500);
		Game.press(Game.RIGHT);
		Game.sleep(800);
		Game.press(Game.RIGHT); // the challenges' side
		Game.sleep(800);
		Game.press(Game.FIRE);
		Game.waitState(45, 5000);
		Game.sleep(800);
		Game.press(Game.FIRE); // the first challenge, a time trial
		Game.waitState(46, 5000);
		Game.sleep(800);
		for (int i = 0; i < 200 && Game.state() != 35; i++)
			Game.press(Game.FIRE); // its first track, the car, the loaded track
		Game.waitState(35, 10000);
		Game.sleep(1000);
		int coins = ((Integer) Game.get("coinCount2")).intValue();
		BaseCanvas.instance.keyPressed(Game.UP);
		for (int i = 0; i < 480 && Game.state() == 35; i++)
			Game.sleep(500);
		BaseCanvas.instance.keyReleased(Game.UP);
		for (int i = 0; i < 100 && Game.state() != 46; i++)
			Game.press(Game.FIRE); // standings, lobby, results
		Game.waitState(46, 1000); // back at the track's record table
		int[] records = (int[]) Game.get("bonusIds");
		assertTrue(records[0] > 0 && records[0] < 120 << 12); // the time, better than the 2:00 first record
		assertEquals(120 << 12, records[1]);
		assertEquals(1, ((byte[]) Game.get("indexTableBytes"))[0]);
		assertTrue(((Integer) Game.get("coinCount2")).intValue() >= coins + 1000); // the challenge's prize
	}
}
