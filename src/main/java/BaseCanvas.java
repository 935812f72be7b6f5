import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import com.nokia.mid.ui.FullCanvas;

/**
 * Engine base of the game canvas GameScreen: the frame loop and lifecycle, key input, drawing
 * helpers over the frame's Graphics, 12-bit fixed-point math, random numbers, the text pack and
 * the record store. Everything the game uses is static; the one canvas object is instance.
 *
 * Frames: run() asks for a paint at most every FRAME_MS ms. The first paint runs the game's
 * start-up hook boot() once (on the paint thread, so no frame can run before it); every paint then
 * sets frameTime, latches the keys, hands its Graphics to the game in graphics and calls the
 * game's per-frame hook tick().
 *
 * Keys: a key code maps to a slot through a table that mapKey changes (digits 0..9 are slots
 * 6..15, except that 2, 8, 4, 6 and 5 start as the directions 1..4 and fire 5; '*' 16, '#' 17,
 * the left and right soft keys 18 and 19), and codes not in the table through their game action
 * (UP 1, DOWN 2, LEFT 3, RIGHT 4, FIRE 5); anything else is slot 0, which is ignored. At the start
 * of each frame the presses since the previous frame become that frame's edges (isKeyPressed,
 * pollKey) and the level (isKeyDown) is the keys held then plus those pressed since, so a tap
 * between two frames is seen for one frame both ways.
 *
 * Packs are read by ResourceManager: a little-endian 32-bit entry count n, then n little-endian
 * 32-bit end offsets (entry i ends there, counted from the first byte after the offsets), then
 * the entries back to back, each one header byte (skipped) followed by its data. The text pack has one entry per part, string id = part << 10 | index;
 * each entry is a string table as ResourceManager.loadEntryTable reads it: a little-endian 16-bit
 * count n, n + 1 little-endian 16-bit offsets (the first 0) into the UTF-8 bytes that follow.
 * Int-table entries (readResource) are little-endian 32-bit values; array reads (readShort) are
 * little-endian 16-bit. A record is record 1 of the record store of its name.
 */
abstract class BaseCanvas extends FullCanvas implements Runnable {

	// Shortest frame in ms: at most 20 frames a second.
	private static final int FRAME_MS = 50;

	static BaseCanvas instance;

	// The Graphics that the game draws with; paint sets it each frame.
	static Graphics graphics;

	// ms since the previous frame
	static int frameTime;

	// frames since start
	static int tickStampMs;

	// ms of frames since start
	static int timeMillis;

	// true in the frame after a resume
	static boolean interrupted;

	// true in the frame in which the game switched its state
	static boolean screenChanged;

	// true in the frame after a pointer press
	static boolean touchPressed;

	// the entries of the pack that preloadPack read
	static byte[][] packData;

	// the crossing point that intersect found
	static int hitX;
	static int hitY;

	static Billing billing = new Billing();

	private static boolean running;
	private static boolean booted;
	private static boolean paused;
	private static long frameStart;

	// key slots as bits: held now, pressed since the last frame, and what this frame sees
	private static int keysHeld;
	private static int keysHit;
	private static int lastHit;
	private static int keysDown;
	private static int keysPressed;
	private static int pressedKey;
	private static boolean touchHit;

	// key code, slot pairs
	private static final int[] keyTable = {48, 6, 49, 7, 50, 1, 51, 9, 52, 3, 53, 5, 54, 4, 55, 13,
			56, 2, 57, 15, 42, 16, 35, 17, -6, 18, -7, 19};

	private static Random random = new Random();

	// one turn is 4096 angle units; values are 12-bit fixed point
	private static final short[] SINE = new short[4096];

	static {
		for (int i = 0; i < 4096; i++) {
			SINE[i] = (short) Math.floor(Math.sin(i * Math.PI / 2048) * 4096 + 0.5);
		}
	}

	// strings[part][index]; all parts of the text pack stay loaded
	private static String[][] strings = new String[0][];
	private static String stringPack;

	BaseCanvas() {
		instance = this;
		running = true;
	}

	// The game's start-up, run once before its first frame.
	abstract void boot();

	// The game's work for one frame.
	abstract void tick();

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			long rest = FRAME_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	// An error in a frame stops the loop.
	public void paint(Graphics g) {
		if (!running) {
			return;
		}
		if (!booted) {
			booted = true;
			boot();
			frameStart = System.currentTimeMillis();
		}
		long now = System.currentTimeMillis();
		frameTime = (int) (now - frameStart);
		frameStart = now;
		timeMillis += frameTime;
		tickStampMs++;
		latchInput();
		graphics = g;
		try {
			tick();
		} catch (Throwable e) {
			e.printStackTrace();
			running = false;
		}
		screenChanged = false;
		interrupted = false;
	}

	static void pauseGame() {
		if (!paused) {
			paused = true;
			instance.onPause();
		}
	}

	static void exitGame() {
		running = false;
	}

	protected void hideNotify() {
		pauseGame();
	}

	protected void showNotify() {
		if (paused) {
			paused = false;
			onResume();
		}
	}

	public void onPause() {
		clearKeys();
	}

	// The time spent paused does not count in the next frameTime.
	public void onResume() {
		interrupted = true;
		frameStart = System.currentTimeMillis();
		clearKeys();
	}

	static void beforeStateChange() {
		clearKeys();
		screenChanged = true;
	}

	protected void keyPressed(int keyCode) {
		setKey(slotOf(keyCode), true);
	}

	protected void keyReleased(int keyCode) {
		setKey(slotOf(keyCode), false);
	}

	protected void pointerPressed(int x, int y) {
		touchHit = true;
	}

	private int slotOf(int keyCode) {
		for (int i = 0; i < keyTable.length; i += 2) {
			if (keyTable[i] == keyCode) {
				return keyTable[i + 1];
			}
		}
		try {
			switch (getGameAction(keyCode)) {
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 3;
			case RIGHT:
				return 4;
			case FIRE:
				return 5;
			}
		} catch (IllegalArgumentException e) {
		}
		return 0;
	}

	private static synchronized void setKey(int slot, boolean down) {
		if (slot == 0) {
			return;
		}
		if (down) {
			keysHeld |= 1 << slot;
			keysHit |= 1 << slot;
			lastHit = slot;
		} else {
			keysHeld &= ~(1 << slot);
		}
	}

	private static synchronized void latchInput() {
		keysDown = keysHeld | keysHit;
		keysPressed = keysHit;
		pressedKey = lastHit;
		keysHit = 0;
		lastHit = 0;
		touchPressed = touchHit;
		touchHit = false;
	}

	// level: the slot is held in this frame
	static boolean isKeyDown(int slot) {
		return (keysDown & 1 << slot) != 0;
	}

	// edge: the slot was pressed for this frame
	static boolean isKeyPressed(int slot) {
		return (keysPressed & 1 << slot) != 0;
	}

	// the slot pressed last for this frame, 0 if none
	static int pollKey() {
		return pressedKey;
	}

	static synchronized void clearKeys() {
		keysHeld = keysHit = keysDown = keysPressed = 0;
		lastHit = pressedKey = 0;
	}

	static void mapKey(int keyCode, int slot) {
		for (int i = 0; i < keyTable.length; i += 2) {
			if (keyTable[i] == keyCode) {
				keyTable[i + 1] = slot;
			}
		}
	}

	static int screenWidth() {
		return instance.getWidth();
	}

	static int screenHeight() {
		return instance.getHeight();
	}

	static void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	// The alpha byte is ignored.
	static void setColor(int argb) {
		graphics.setColor(argb);
	}

	static void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	static void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	static void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	static void drawColoredLine(Graphics g, int x1, int y1, int x2, int y2, int rgb) {
		g.setColor(rgb);
		g.drawLine(x1, y1, x2, y2);
	}

	// A block of ARGB pixels, scan ints a row. With alpha it goes through an Image, because
	// MicroEmulator's Graphics.drawRGB draws translucent pixels opaque.
	static void drawRgb(Graphics g, int[] data, int scan, int x, int y, int width, int height, boolean alpha) {
		if (!alpha) {
			g.drawRGB(data, 0, scan, x, y, width, height, false);
			return;
		}
		int[] block = data;
		if (scan != width) {
			block = new int[width * height];
			for (int row = 0; row < height; row++)
				System.arraycopy(data, row * scan, block, row * width, width);
		}
		g.drawImage(Image.createRGBImage(block, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
	}

	static int toFixed(int value) {
		return value << 12;
	}

	static int fromFixed(int value) {
		return value >> 12;
	}

	static int mulFixed(int a, int b) {
		return (int) ((long) a * b >> 12);
	}

	static int divFixed(int a, int b) {
		return (int) (((long) a << 12) / b);
	}

	static int sin(int angle) {
		return SINE[angle & 4095];
	}

	static int cos(int angle) {
		return SINE[angle + 1024 & 4095];
	}

	// tangent, 12-bit fixed point
	static int slopeOf(int angle) {
		return divFixed(sin(angle), cos(angle));
	}

	static int toAngle(int degrees) {
		return degrees * 4096 / 360;
	}

	// the same angle within one turn, 0..4095
	static int normalizeAngle(int angle) {
		return angle & 4095;
	}

	/**
	 * Tests the move (x1,y1)-(x2,y2) against the edge (x3,y3)-(x4,y4). On a crossing the point
	 * goes to hitX, hitY and the result is 1 or -1 by the side the move comes from; 0 when they
	 * do not cross or are parallel.
	 */
	static int intersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		long d = (long) (x2 - x1) * (y4 - y3) - (long) (y2 - y1) * (x4 - x3);
		if (d == 0) {
			return 0;
		}
		// t and u are the crossing's positions along the move and the edge, times d.
		long t = (long) (x3 - x1) * (y4 - y3) - (long) (y3 - y1) * (x4 - x3);
		long u = (long) (x3 - x1) * (y2 - y1) - (long) (y3 - y1) * (x2 - x1);
		int side = 1;
		if (d < 0) {
			side = -1;
			d = -d;
			t = -t;
			u = -u;
		}
		if (t < 0 || t > d || u < 0 || u > d) {
			return 0;
		}
		hitX = x1 + (int) ((x2 - x1) * t / d);
		hitY = y1 + (int) ((y2 - y1) * t / d);
		return side;
	}

	// the number of segments from one to the other
	static int span(int from, int to) {
		return to - from;
	}

	// the indices of values in ascending order of their values; equal values keep their order
	static int[] sortIndices(int[] values) {
		int[] order = new int[values.length];
		for (int i = 0; i < order.length; i++) {
			int j = i;
			for (; j > 0 && values[order[j - 1]] > values[i]; j--) {
				order[j] = order[j - 1];
			}
			order[j] = i;
		}
		return order;
	}

	// uniform in [min, max); min when the range is empty
	static int randomRange(int min, int max) {
		return max > min ? min + random.nextInt(max - min) : min;
	}

	static void setRandomSeed(long seed) {
		random.setSeed(seed);
	}

	// Reads every entry of the pack into packData.
	static void preloadPack(String name) {
		ResourceManager.openResource(name);
		packData = new byte[ResourceManager.entryCount][];
		for (int i = 0; i < packData.length; i++) {
			packData[i] = ResourceManager.readEntry(i);
		}
		ResourceManager.closeStream();
	}

	// An entry of the open pack as little-endian 32-bit values.
	static int[] readResource(int index) {
		byte[] data = ResourceManager.readEntry(index);
		int[] values = new int[data.length >> 2];
		for (int i = 0; i < values.length; i++) {
			int p = i << 2;
			values[i] = data[p] & 255 | (data[p + 1] & 255) << 8 | (data[p + 2] & 255) << 16
					| data[p + 3] << 24;
		}
		return values;
	}

	static short readShort(byte[] data, int pos) {
		return (short) (data[pos] & 255 | data[pos + 1] << 8);
	}

	/**
	 * Makes the strings of the text pack path available to getString. All its parts are loaded at
	 * the first call for the pack (the menus read part 2, which no call names) and stay loaded
	 * until another pack is asked for, so part, the part the caller needs, is there already.
	 */
	static void loadStrings(String path, int part) {
		if (path.equals(stringPack)) {
			return;
		}
		ResourceManager.openResource(path);
		strings = new String[ResourceManager.entryCount][];
		for (int p = 0; p < strings.length; p++) {
			ResourceManager.loadEntryTable(p, 0);
			strings[p] = new String[ResourceManager.entryIndex];
			for (int i = 0; i < strings[p].length; i++) {
				strings[p][i] = ResourceManager.entryAsString(i);
			}
		}
		ResourceManager.closeStream();
		stringPack = path;
	}

	// null when the id's part is not loaded or has no such string
	static String getString(int id) {
		int part = id >> 10;
		id &= 1023;
		if (!hasStrings(part) || id >= strings[part].length) {
			return null;
		}
		return strings[part][id];
	}

	static boolean hasStrings(int part) {
		return part >= 0 && part < strings.length;
	}

	/**
	 * Digits in groups of three, split by the first character of string 83 (a space while it is
	 * not loaded).
	 */
	static String formatNumber(int value) {
		String separator = getString(83);
		String digits = String.valueOf(value);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < digits.length(); i++) {
			if (i > 0 && digits.charAt(i - 1) != '-' && (digits.length() - i) % 3 == 0) {
				text.append(separator == null ? ' ' : separator.charAt(0));
			}
			text.append(digits.charAt(i));
		}
		return text.toString();
	}

	// null when there is no such record
	static byte[] loadRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				return store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	static void saveRecord(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static boolean initIap() {
		return billing.initIap();
	}

	static Object getCatalog() {
		return billing.getCatalog();
	}

	static void updateCatalog(Object catalog) {
		billing.updateCatalog(catalog);
	}

	static void syncPurchases() {
		billing.syncPurchases();
	}

	static String getPriceString(int item) {
		return billing.getPriceString(item);
	}

	static String getProductInfo(int item) {
		return billing.getProductInfo(item);
	}

	static String getBillingType(int item) {
		return billing.getBillingType(item);
	}

	static void requestPurchase(int item, String currency) {
		billing.requestPurchase(item, currency);
	}

	static int getPurchaseStatus() {
		return billing.getPurchaseStatus();
	}

	static int getPurchaseError() {
		return billing.getPurchaseError();
	}

	static int getPurchasedPack() {
		return billing.getPurchasedPack();
	}

	static boolean verifyCode(int code) {
		return billing.verifyCode(code);
	}

	static void performSoftAction() {
		billing.performSoftAction();
	}
}
