import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: a quick race from the main menu runs its laps to the finish, the standings and back to the menus. */
public class RaceTest {

	@Test
	public void quickRaceRunsToTheStandingsAndBack() {
		Game.toMainMenu();
		Game.toRace();
		BaseCanvas.instance.keyPressed(Game.UP); // full throttle
		for (int i = 0; i < 480 && Game.state() == 35; i++)
			Game.sleep(500);
		Game.waitState(36, 1000);
		assertEquals(((Integer) Game.get("currentLevel")).intValue() + 1, ((Car) Game.get("player")).lap); // the stage's laps run
		BaseCanvas.instance.keyReleased(Game.UP);
		for (int i = 0; i < 10 && Game.state() != 37; i++)
			Game.press(Game.FIRE);
		Game.waitState(37, 1000); // the lobby menu
		Game.press(Game.FIRE);
		Game.waitState(9, 5000);
		Game.waitState(15, 10000); // back in the main menu
	}
}
