import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CarHitTest {

	// Steered into the wall at full speed, the player's car loses speed and is held below four
	// fifths of its top speed for the second after the hit, then gathers speed again.
	@Test
	public void wallHitSlowsThePlayerForASecond() {
		CarLapTest.lay(new Car[1]);
		GameScreen.slopeB = 0;
		Car player = GameScreen.player;
		player.reset(0, 0, GameScreen.laneWidth - 1, 1, 50 << 12);
		player.update(40, Car.KEY_UP | Car.KEY_RIGHT, true);
		assertTrue(player.collided);
		for (int frame = 0; frame < 20; frame++) {
			player.update(40, Car.KEY_UP, true);
		}
		assertTrue(player.speed <= 40 << 12);
		for (int frame = 0; frame < 20; frame++) {
			player.update(40, Car.KEY_UP, true);
		}
		assertTrue(player.speed > 40 << 12);
	}
}
