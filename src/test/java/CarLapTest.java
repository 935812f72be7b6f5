import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CarLapTest {

	// On the throttle the player's car goes round; each lap is counted as it enters segment 0,
	// and after the second lap the race is over.
	@Test
	public void lapCountsAtTheStartLineAndTheRaceEndsAfterTheLastLap() {
		CarTrack.lay(new Car[1]);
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
