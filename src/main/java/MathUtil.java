/**
 * Unit conversions for GameScreen's tables and timers. Values are 12-bit fixed point (4096 is
 * 1.0), and times are ticks of 1/4096 second: the frame's frameDelta is the frame time in ticks,
 * so a timer set to toTicks(ms) and lowered by frameDelta each frame runs out after ms
 * milliseconds.
 */
final class MathUtil {

	// 3 gives 12288; a time in whole seconds gives its ticks, 5 gives 20480.
	static int toFixed(int value) {
		return value << 12;
	}

	// Rounds down: 2000 gives 8192, 50 gives 204 (204.8).
	static int toTicks(int millis) {
		return toFixed(millis) / 1000;
	}
}
