import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CarLapTest {

	/**
	 * Lays a flat three-segment loop of two laps for the Car tests, with cars tuned to reach
	 * 50 m/s 5 s after a standing start; the last car is the player's.
	 */
	static void lay(Car[] cars) {
		GameScreen.columns = 3;
		GameScreen.cameraBase = 3;
		GameScreen.currentLevel = 2;
		GameScreen.laneWidth = 2000;
		GameScreen.blockFlags = new int[3];
		GameScreen.laneOffsets = new int[3];
		GameScreen.hitMap = new int[0];
		Car.aiSpeed = Car.accel = Car.aiGrip = 4096;
		Car.hitBounds = new int[4];
		for (int i = 0; i < cars.length; i++) {
			Car car = cars[i] = new Car();
			car.speedTable = new int[] { 0, 50 << 12 };
			car.ratioTable = new int[] { 0, 5 << 12 };
			car.topSpeed = 50 << 12;
			car.turnRate = 4096;
		}
		GameScreen.cars = cars;
		GameScreen.player = cars[cars.length - 1];
		Car.resetAll();
	}

	// On the throttle the player's car goes round; each lap is counted as it enters segment 0,
	// and after the second lap the race is over.
	@Test
	public void lapCountsAtTheStartLineAndTheRaceEndsAfterTheLastLap() {
		lay(new Car[1]);
		Car player = GameScreen.player;
		int laps = 0;
		for (int frame = 0; frame < 3000 && !Car.allFinished(); frame++) {
			player.update(40, Car.KEY_UP, true);
			if (player.lap != player.lastLap) {
				laps++;
				assertEquals(0, player.segment);
			}
		}
		assertTrue(Car.allFinished());
		assertEquals(2, laps);
		assertEquals(3, player.lap);
	}
}
