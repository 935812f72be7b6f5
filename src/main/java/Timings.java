/**
 * Holds delay constants converted with MathUtil.toTicks, with shortDelay negated; begun is set
 * from begin(), which always returns true.
 */
interface Timings {
	static boolean begin() {
		String sa[] = { "ST", "ND", "RD" };
		int ai[] = { 0, 15, 25, 35, 45 };
		int multiples[] = { 0, 9, 12, 15, 18 };
		return true;
	}

	static int shortDelay = -MathUtil.toTicks(180);
	static int mediumDelay = MathUtil.toTicks(1200);
	static int longDelay = MathUtil.toTicks(4000);
	static boolean begun = begin();
}
