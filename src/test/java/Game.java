import java.lang.reflect.Field;

/**
 * Test helper: starts the MIDlet GloftFGT3 as its users run it, in MicroEmulator's Headless host
 * on the repo's 240x320 device with the descriptor's properties, and lets a test press keys and
 * read the game's state. The game's state is static, so each test class runs in a JVM of its own
 * (see the surefire settings in pom.xml).
 */
final class Game {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static void start() {
		Thread host = new Thread() {
			public void run() {
				org.microemu.app.Headless.main(new String[] {"--device", "device/device.xml", "--propertiesjad",
						"device/game.jad", "--rms", "memory", "--appclassloader", "system", "GloftFGT3"});
			}
		};
		host.setDaemon(true);
		host.start();
	}

	/** Starts the MIDlet and passes the title screens to the main menu (state 15). */
	static void toMainMenu() {
		start();
		waitState(3, 30000);
		press(FIRE);
		waitState(12, 5000);
		press(FIRE);
		waitState(15, 5000);
	}

	/** From the main menu, the fourth entry: the text menu (state 19), once it has opened. */
	static void toTextMenu() {
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitState(19, 5000);
		sleep(1000);
	}

	/** From the main menu, the quick race (entry 0): the track loads and the race runs (state 35). */
	static void toRace() {
		press(FIRE);
		waitState(9, 5000);
		for (int i = 0; i < 200 && state() != 35; i++)
			press(FIRE); // the loaded track starts on a key; the fly-by is skipped
		waitState(35, 10000);
		sleep(1000); // the race's first frames clear the keys
	}

	/** In a menu of commandIds, moves the cursor down to the entry of that id and selects it. */
	static void select(int id) {
		for (int i = 0; i < 10 && (((int[]) get("commandIds"))[((Integer) get("cursorIndex")).intValue()] & 0xfffffff) != id; i++)
			press(DOWN);
		press(FIRE);
	}

	static Object get(String field) {
		try {
			Field f = GameScreen.class.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int state() {
		return ((Integer) get("currentScreen")).intValue();
	}

	/** Waits until the game is in the state, failing after timeoutMs. */
	static void waitState(int state, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (state() != state) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("state " + state + " not reached; the game is in " + state());
			sleep(20);
		}
	}

	/** A key press and release, held for about three frames as a player's tap. */
	static void press(int keyCode) {
		BaseCanvas.instance.keyPressed(keyCode);
		sleep(150);
		BaseCanvas.instance.keyReleased(keyCode);
		sleep(150);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
