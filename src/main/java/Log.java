/**
 * Debug log of the game screen, written to System.out.
 */
final class Log {

	static void print(String text) {
		System.out.println(text);
	}

	static void flush() {
		System.out.flush();
	}
}
