/**
 * Car constants read by GameScreen: initRecord maps a car's weight, clamped to 1000..3000, onto
 * minTurnRate..maxTurnRate (12-bit fixed point, 4096 = 1.0), and resetState2 puts the player's
 * label baseline pixels above the car.
 */
final class Font2 {

	static final int minTurnRate = 4096;
	static final int maxTurnRate = 6144;
	static final int baseline = 12;
}
