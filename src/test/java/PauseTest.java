import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 3: the phone hiding the game and the pause key both stop the race in the pause menu (24);
 * resume goes on with the race, and quit, confirmed, returns to the main menu.
 */
public class PauseTest {

	@Test
	public void hiddenOrPausedRaceResumesOrQuits() {
		Game.toMainMenu();
		Game.toRace();
		BaseCanvas.instance.keyPressed(Game.UP);
		Game.sleep(3000);
		BaseCanvas.instance.keyReleased(Game.UP);
		BaseCanvas.instance.hideNotify(); // as when a call comes in
		Game.sleep(300);
		BaseCanvas.instance.showNotify();
		Game.waitState(24, 5000);
		Game.sleep(500);
		int segment = ((Car) Game.get("player")).segment;
		Game.sleep(1000);
		assertEquals(segment, ((Car) Game.get("player")).segment); // the race stands still
		Game.select(2049); // resume
		Game.waitState(35, 5000);
		Game.press(Game.SOFT_LEFT); // the pause key
		Game.waitState(24, 5000);
		Game.sleep(500);
		Game.select(2058); // quit the race
		Game.waitState(7, 5000);
		Game.sleep(500);
		Game.select(2072); // confirmed
		Game.waitState(15, 15000);
	}
}
