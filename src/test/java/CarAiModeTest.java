import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CarAiModeTest {

	// A car told to catch up (mode 3) reaches its top speed and pulls ahead of one told to wait
	// for the player (mode 2), which holds back below it.
	@Test
	public void catchUpModeOutrunsWaitMode() {
		Car[] cars = new Car[3];
		CarLapTest.lay(cars);
		GameScreen.currentLevel = 20;
		Car waiting = cars[0];
		Car chasing = cars[1];
		waiting.reset(0, 0, 0, 1, 0);
		chasing.reset(0, 0, 0, 1, 0);
		waiting.setAiMode(2);
		chasing.setAiMode(3);
		for (int step = 0; step < 100; step++) {
			waiting.update(410);
			chasing.update(410);
		}
		assertTrue(chasing.distanceTo(waiting) > 0);
		assertTrue(chasing.speed == chasing.topSpeed);
		assertTrue(waiting.speed < chasing.topSpeed * 7 / 8);
	}
}
