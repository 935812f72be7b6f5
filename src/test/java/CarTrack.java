/**
 * A flat three-segment loop of two laps for the Car tests, and a car tuned to reach 50 m/s
 * 5 s after a standing start.
 */
final class CarTrack {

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
}
