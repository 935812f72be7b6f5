/**
 * Constants that GameScreen reads as Renderable.NAME. Times are in frameDelta ticks
 * (MathUtil.toTicks), since every timer they start is lowered by frameDelta.
 */
interface Renderable {

	/**
	 * Slide-in and slide-out time of the race banner (sprite 7, animation 0); the slide shows
	 * ANIM_DURATION / frames ticks per frame.
	 */
	int ANIM_DURATION = MathUtil.toTicks(800);

	/**
	 * A banner starts its slide-in with this timer. It equals ANIM_DURATION, so the slide starts at
	 * frame 0; a larger value would ask for a frame below 0.
	 */
	int TIME_BASE = ANIM_DURATION;

	/**
	 * Hold time of the banner between its slides; the same value is the length of one pass of
	 * animation 1, so the banner plays it once while it holds. It is a divisor, so not 0.
	 */
	int DEFAULT_LEVEL = MathUtil.toTicks(1000);

	// One second; the tutorial waits half of it before the next level.
	int TIME_UNIT = MathUtil.toTicks(1000);

	// Debug switch: when true every race uses fixedRaceIndex instead of a random one.
	boolean fixedRace = false;

	/**
	 * Points on the picture of each of the four options of state 16 (layout 15) where the cursor
	 * sparkle shows, x then y; the sparkle moves to the next of the five every resetDelay.
	 */
	int[][] firstOptionPoints = { { 60, 130 }, { 105, 112 }, { 150, 120 }, { 180, 150 }, { 120, 175 } };
	int[][] secondOptionPoints = { { 70, 160 }, { 100, 118 }, { 140, 110 }, { 175, 135 }, { 130, 185 } };
	int[][] thirdOptionPoints = { { 55, 150 }, { 90, 125 }, { 125, 105 }, { 165, 125 }, { 185, 170 } };
	int[][] fourthOptionPoints = { { 75, 120 }, { 120, 130 }, { 165, 115 }, { 90, 180 }, { 160, 185 } };
}
