import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CarPlacingTest {

	// Cars are ranked by track position, lap first; a car's placing follows its rank until it
	// finishes and then stays.
	@Test
	public void placingFollowsRankUntilTheFinish() {
		Car[] cars = new Car[2];
		CarLapTest.lay(cars);
		Car rival = cars[0];
		Car player = cars[1];
		rival.reset(0, 100, 0, 2, 0);
		player.reset(2, 900, 0, 1, 0);
		assertEquals(224, rival.distanceTo(player));
		player.rank = 1;
		player.update(40, Car.KEY_UP, true);
		assertEquals(1, player.position);
		player.reset(2, 1000, 0, 2, 40 << 12);
		player.update(40, Car.KEY_UP, true);
		assertEquals(3, player.lap);
		player.rank = 0;
		player.update(40, Car.KEY_UP, true);
		assertEquals(1, player.position);
		assertTrue(player.medal);
	}
}
