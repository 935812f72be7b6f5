/*
 * Runs a J2ME game's screen state machine each frame, and also holds its save record, sound
 * requests and lookups into a flat item table. renderFrame drives state changes: enterState queues
 * a state in currentKey, and renderFrame later switches to it, calling dispatchState with phase
 * codes 0 to 5 on the active state. loadProfile resets all progress fields and then calls
 * saveGame. saveGame writes those fields in a fixed order through the shared dataBuffer/bufferPos
 * writer, encrypts the result and stores it. requestSound filters sounds by a priority kept in
 * menuTimer and by the flags set in setSoundEnabled, and the table getters read 14-int records of
 * itemTable.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Renderable {

	static private boolean gamePaused;

	static int menuStep;

	static final int keyN = MathUtil.scale(110);
	static final int lapLimit = MathUtil.scale(100);
	private static int bonusTimer;
	private static int[] boardCells;
	private static int[] gridCells;
	private static int bonusStep;
	private static int frameCounter4;
	private static int[] itemCosts;
	private static int[] cursorPos = {-1, -1};
	private static int[] commandIds;
	private static boolean paused2;
	private static int[] carIds;
	private static int[] carData;
	private static int[] cameraData;
	private static boolean raceStarted;
	private static boolean hasSelection;
	private static boolean canPrevious;
	private static boolean dynamicColor;
	private static byte[] tileData;
	private static byte[] saveKeyB;
	private static byte[] saveBlobA;
	private static byte[] bytes;
	private static byte[] byteBuffer;
	private static int[] cellIndex;
	private static int[] altItemIds;
	private static int[] colOffsets;
	private static boolean dirty5;
	private static boolean backupValid;
	private static boolean endGameShown;
	private static int battleMode;
	private static byte comboCount;
	private static int bonusLevel;
	private static byte[] primaryData;
	private static byte[] deviceKey;
	private static int backupOffset;
	private static int menuTimer;
	/**
	 * Source pattern of 256 ints that fillPattern copies and then repeats across a target array.
	 */
	private static int[] cellHistogram = new int[256];
	private static int[] rowsA;
	private static int[] itemTable;
	private static int currentRoad;
	private static int currentSlot2;
	private static int[] cellState;
	private static int animPhase;
	private static int[] bestTimes;
	private static int[] listOffsets;
	/**
	 * Index 0 is empty. getCurrentRecordName maps column 0 of cellTable through this array and
	 * returns "" for any index outside it.
	 */
	private static String[] engineNames = {"", "V8", "V12"};
	private static int flashTimer;
	private static int hudY;
	private static boolean countdownLock;
	/**
	 * Base period for the countdown in initTimer; hudY starts at twice this value.
	 */
	private static int levelLimit = MathUtil.scaleTime(500);
	private static int menuState;
	/**
	 * Stays -1 until the first state is entered. Every state id indexes a row of opponentStats, so
	 * valid ids run from 0 to 57.
	 */
	static int currentScreen = -1;
	private static int currentKey;
	private static boolean isFinished2;
	private static boolean pressedStart;
	private static int stepIndex;
	private static int elapsedMs;
	/**
	 * One row per state id. Columns 1 and 2 are the first two arguments to initSprites. Column 3
	 * is the sprite set loaded when renderFrame enters the state, and column 4 is the one used by
	 * enterState.
	 */
	private static int[][] opponentStats = new int[58][5];
	private static String profileName;
	private static String defaultState;
	private static short[] fontWidths;
	private static short[] itemAttrs;
	private static short[] fontHeights;
	private static short[] iconTable;
	private static byte[][] frameData2;
	private static int coinCount2;
	private static int cashCount;
	private static int currentPitch;
	private static int filledMaskA;
	private static int[] itemCosts2;
	private static int[] bonusIds;
	private static byte[] indexTableBytes;
	private static int[] rowLimits;
	private static int[] columnPositions;
	private static byte[] purchaseData;
	private static byte[] markFlags;
	private static int columnCount;
	private static short[] tileData2;
	private static boolean gameOver;
	private static int bonusCount;
	private static boolean flagA;
	private static byte[][] assetBlobs;
	private static boolean hasWon;
	static boolean debugMode;
	public static int score2;
	private static int[][] cellTable;
	private static int[][][] recordCurves;
	public static int levelHeight;
	private static int exitCode;
	private static StringBuffer textBuffer;
	private static String menuTextB;
	private static String okLabel;
	private static String cancelLabel;
	private static String lastTitle;
	private static int currentCell;
	private static int savedIndex;
	static int sectionCount;
	private static boolean needsRedraw;
	static int frameDelta;
	static Sprite currentSprite;
	private static boolean flagAJ;
	private static boolean flagAK;
	private static int clock;
	private static int timeOfDay;
	private static boolean pendingResume;
	private static Image backImage;
	private static Graphics screenGraphics;
	private static boolean backDirty;
	private static boolean backShown;
	private static int pageMode;
	private static int spriteSet;
	private static int frameCount2;
	private static int selectedIndex;
	private static byte[] currentBlob;
	private static short animState2;
	private static int[] cacheB;
	private static int[] cacheC;
	private static boolean dirtyScreen;
	private static int timeSlot;
	private static int[] cellHp;
	private static int posX;
	private static byte[][] bestStats;
	/**
	 * Chooses the byte order of the inline long in saveGame: 0 means big-endian, anything else
	 * little-endian.
	 */
	private static int byteOrder;
	private static byte[] dataBuffer;
	/**
	 * Write cursor into dataBuffer. saveGame also reads it, to record backupOffset.
	 */
	private static int bufferPos;
	private static long lastTick;
	/**
	 * 存档
	 */
	private static void saveGame(boolean backup) {

		// The buffer is allocated once at 2048 bytes and reused. It is zero-filled on every save,
		// so bytes left over from a longer earlier save are not stored again.
		if (primaryData == null) {
			primaryData = new byte[2048];
		}
		fillBytes(primaryData, 0);
		openBuffer(primaryData);

		// Fields follow a fixed leading byte in exactly this order, so any reader must consume
		// them in the same order and with the same array lengths.
		writeByte(40);
		writeInt(battleMode);
		writeInt(levelHeight);
		writeInt(sectionCount);
		writeInt(posX);
		writeBoolean(backupValid);

		// The long is encoded inline after reserving 8 bytes. For example, 0x0102030405060708 is
		// stored as 01..08 when big-endian and as 08..01 otherwise.
		long tick = lastTick;
		ensureCapacity(8);
		// byteOrder 0 writes the value big-endian, otherwise little-endian
		if (byteOrder == 0) {
			dataBuffer[bufferPos++] = (byte) (tick >>> 56);
			dataBuffer[bufferPos++] = (byte) (tick >>> 48);
			dataBuffer[bufferPos++] = (byte) (tick >>> 40);
			dataBuffer[bufferPos++] = (byte) (tick >>> 32);
			dataBuffer[bufferPos++] = (byte) (tick >>> 24);
			dataBuffer[bufferPos++] = (byte) (tick >>> 16);
			dataBuffer[bufferPos++] = (byte) (tick >>> 8);
			dataBuffer[bufferPos++] = (byte) (tick & 0xffL);
		} else {
			dataBuffer[bufferPos++] = (byte) (tick & 0xffL);
			dataBuffer[bufferPos++] = (byte) (tick >>> 8);
			dataBuffer[bufferPos++] = (byte) (tick >>> 16);
			dataBuffer[bufferPos++] = (byte) (tick >>> 24);
			dataBuffer[bufferPos++] = (byte) (tick >>> 32);
			dataBuffer[bufferPos++] = (byte) (tick >>> 40);
			dataBuffer[bufferPos++] = (byte) (tick >>> 48);
			dataBuffer[bufferPos++] = (byte) (tick >>> 56);
		}

		// Remembers where the block of flags starts, just after the header fields and the long.
		backupOffset = bufferPos;
		writeBoolean(flagAJ);
		writeBoolean(flagAK);
		writeBoolean(dirty5);
		writeBoolean(endGameShown);
		writeByte(comboCount);
		writeBoolean(gamePaused);
		writeBytes(tileData);
		writeBytes(saveKeyB);
		writeIntArray(cellState);
		writeIntArray(listOffsets);

		// Only the second int of each carIds pair is stored; for length 6 that is indices 1, 3 and
		// 5. cameraData is handled the same way, and carData keeps entries 1 and 2 of each triple
		// (indices 1, 2, 4, 5, 7, 8 for length 9).
		for (int i = 0; i < carIds.length / 2; i++) {
			writeInt(carIds[i * 2 + 1]);
		}

		for (int i = 0; i < cameraData.length / 2; i++) {
			writeInt(cameraData[i * 2 + 1]);
		}

		for (int i = 0; i < carData.length / 3; i++) {
			writeInt(carData[i * 3 + 1]);
			writeInt(carData[i * 3 + 2]);
		}

		writeBytes(saveBlobA);
		writeBytes(bytes);
		writeBytes(byteBuffer);
		writeInt(filledMaskA);
		writeInt(coinCount2);
		writeInt(cashCount);
		writeInt(currentPitch);
		writeInt(timeSlot);
		writeIntArray(cellHp);
		writeInt(bonusLevel);
		// Each bestStats row is written in turn, and the row count and lengths come from the
		// arrays at save time.
		for (int i = 0; i < bestStats.length; i++) {
			writeBytes(bestStats[i]);
		}
		writeBytes(purchaseData);
		writeBytes(markFlags);
		writeIntArray(bonusIds);
		writeIntArray(rowLimits);
		writeBytes(indexTableBytes);
		writeBoolean(gameOver);
		writeInt(bonusCount);
		writeBoolean(flagA);

		byte[][] frames = assetBlobs;
		for (int i = 0; i < frames.length; i++) {
			writeBytes(frames[i]);
		}

		new StringBuffer().append("Rms.Save:").append(bufferPos).append(" bytes");

		// Encryption runs in place with deviceKey after every field is written, so the whole
		// 2048-byte buffer is stored encrypted.
		encryptData(primaryData, deviceKey);

		GameCanvas.saveRecord("FerrariGT3", primaryData);
		// With backup set, the same encrypted bytes also go to the backup record before the stream
		// is closed.
		if (backup) {
			GameCanvas.saveRecord("FerrariGT3_bak", primaryData);
		}
		closeStream();
	}

	private static boolean loadProfile() {
		// Sets every progress field to new-game values after resetState, then persists them. The
		// method always returns true.
		resetState(false);
		// One offset per 14-int record of itemTable.
		listOffsets = new int[itemTable.length / 14];
		for (int i = 0; i < listOffsets.length; i++) {
			listOffsets[i] = 0;
		}
		exitCode = 0;
		lastTick = 0;
		dirty5 = false;
		filledMaskA = 0;

		backupValid = false;

		// A new profile starts with coinCount2 and timeSlot at 50000, and cashCount is 10 only in
		// debugMode.
		coinCount2 = 50000;

		if (debugMode)
			cashCount = 10;
		else
			cashCount = 0;

		timeSlot = 50000;

		for (int i = 0; i < cellHp.length; i++) {
			cellHp[i] = 0;
		}

		levelHeight = 0;
		levelHeight = 0;
		currentPitch = 1;
		currentCell = 0;
		savedIndex = 0;
		endGameShown = false;

		battleMode = 0;

		comboCount = 0;
		posX = 0;
		bonusLevel = 0;
		sectionCount = 0;

		for (int i = 0; i < bestStats.length; i++) {
			fillBytes(bestStats[i], 0);
		}

		// purchaseData is treated as rows of columnCount bytes, with itemCosts2.length / 10 rows.
		// Every byte is set to 1 except the first byte of each row, which is 0. For example,
		// columnCount 4 and itemCosts2.length 30 zero indices 0, 4 and 8. markFlags is set the
		// opposite way: all 0, with the first byte of each row set to 1.
		fillBytes(purchaseData, 1);
		for (int i = 0; i < itemCosts2.length / 10; i++)
			purchaseData[i * columnCount] = 0;

		// bonusIds starts as a copy of columnPositions, and every rowLimits entry is -1.
		copyInts(columnPositions, bonusIds);
		fillBytes(indexTableBytes, 0);
		fillInts(rowLimits, -1);
		fillBytes(markFlags, 0);
		for (int i = 0; i < itemCosts2.length / 10; i++)
			markFlags[i * columnCount] = 1;

		gameOver = false;
		bonusCount = 0;
		flagA = false;
		byte[][] frames = assetBlobs;
		for (int i = frames.length - 1; i >= 0; i--)
			fillBytes(frames[i], 0);

		// With flagAK true, getCurrentRecordValue returns the unscaled table value.
		flagAJ = true;
		flagAK = true;

		// The fresh profile is written to both the main and the backup record.
		saveGame(true);
		return true;
	}

	/**
	 * 是否开启了声音播放 (内部控制)
	 */
	private static void setSoundEnabled(boolean enabled) {
		// raceStarted also controls getCurrentSoundId. The other two flags always follow the same
		// value.
		raceStarted = enabled;
		if (enabled) {
			hasSelection = true;
			canPrevious = true;
		} else {
			hasSelection = false;
			canPrevious = false;
		}
	}

	/**
	 * 是否准备好播放音效了
	 */
	static boolean isSoundReady() {
		// Any exception from the player counts as not ready.
		try {
			return SoundPlayer.isReady();
		} catch (Exception e) {
			return false;
		}
	}

	private static void playSound(int type) {
		// Silent while canPrevious is false, and player exceptions are ignored.
		if (!canPrevious) {
			return;
		}

		try {
			SoundPlayer.play(type);
		} catch (Exception e) {
		}
	}

	/**
	 * 播放声音
	 */
	static void requestSound(int mode, int soundId) {
		// Sound ids not listed below (e.g. 29) keep priority 0. menuTimer holds the priority of
		// the last sound that was accepted.
		int priority = 0;
		switch (soundId) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 28:
			priority = 1;
			break;

		case 10:
		case 13:
		case 14:
		case 18:
		case 19:
		case 23:
		case 24:
		case 25:
		case 26:
			priority = 2;
			break;

		case 11:
		case 12:
		case 15:
		case 16:
		case 20:
		case 21:
		case 22:
			priority = 3;
			break;

		case 17:
		case 27:
			priority = 4;
			break;

		}

		// a sound is refused while another one is playing whose priority value is not above the new one
		if (menuTimer <= priority && isSoundReady()) {
			priority = -1;
		} else {
			// For example, while a priority 3 sound plays, id 0 (priority 1) is accepted because 3
			// > 1, and menuTimer becomes 1. An id 11 request (priority 3) is then refused while
			// playback continues.
			menuTimer = priority;
		}

		if (priority < 0) {
			return;
		}

		// When canPrevious is off, ids 0, 1, 2, 8 and 9 are dropped.
		if (!canPrevious) {
			if (soundId == 0 || soundId == 1 || soundId == 2 || soundId == 8 || soundId == 9) {
				return;
			}
		}

		// When hasSelection is off, any request with mode above 0 and ids 3 to 7 are dropped.
		if (!hasSelection) {
			if (mode > 0 || soundId > 2 && soundId < 8) {
				return;
			}
		}

		// A sound that is already playing is not restarted.
		if (isSoundReady() && soundId == getCurrentSoundId()) {
			return;
		}
		try {

			// Mode 0 stops the current sound first; other modes start the new one without
			// stopping.
			if (mode == 0) {
				stopSoundAndWait();
			}
			new StringBuffer().append("Start sound id================= ").append(soundId);
			SoundPlayer.play(soundId, priority);
		} catch (Exception e) {

		}
	}

	/**
	 * Blocks the caller for about 130 ms in total. Each step has its own catch, so a failed sleep
	 * never skips the stop.
	 */
	static void stopSoundAndWait() {
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}
		try {
			SoundPlayer.stop();
		} catch (Exception e) {
		}
		try {
			Thread.sleep(30);
		} catch (Exception e) {
		}
	}

	static int getCurrentSoundId() {
		// Returns -1 while raceStarted is false, and that value never equals a requested id in
		// requestSound.
		if (raceStarted) {
			return SoundPlayer.currentId();
		}
		return -1;
	}

	public static final void fillPattern(int[] array, int offset, int len) {
		// Copies up to 256 pattern entries, then repeatedly copies the filled prefix forward,
		// doubling each time. For len 700: 256 entries are copied, then 256 more up to 512, then
		// the last 188. When len is 256 or less the loop never runs.
		System.arraycopy(cellHistogram, 0, array, offset, GameCanvas.min(len, 256));

		int dst = offset + 256;
		int size = 256;
		int remaining = len - 256;
		while (remaining > 0) {
			System.arraycopy(array, offset, array, dst, GameCanvas.min(remaining, size));
			dst += size;
			remaining -= size;
			size <<= 1;
		}
	}

	private static boolean hasRecordWithId(int id) {
		// Scans column 5 of every 14-int record.
		for (int i = 5; i < itemTable.length; i += 14) {
			if (itemTable[i] == id) {
				return true;
			}
		}
		return false;
	}

	private static int findRecordIndex(int id) {
		// Matches column 2 and returns the record number, not the int offset. The first match
		// wins, and -1 means no record matched.
		for (int i = 0; i < itemTable.length / 14; i++) {
			if (itemTable[i * 14 + 2] == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The getCurrent* getters below read the record at currentSlot2, while the getCurrentState*
	 * getters use currentRoad.
	 */
	private static int getCurrentRecordId() {
		return itemTable[currentSlot2 * 14 + 2];
	}

	private static int getRecordId(int index) {
		return itemTable[index * 14 + 2];
	}

	private static int getCurrentRecordType() {
		return itemTable[currentSlot2 * 14];
	}

	private static int getCurrentRecordField3() {
		return itemTable[currentSlot2 * 14 + 3];
	}

	private static int getCurrentRecordField4() {
		return itemTable[currentSlot2 * 14 + 4];
	}

	private static int getRecordField3(int index) {
		return itemTable[index * 14 + 3];
	}

	private static int getRecordField4(int index) {
		return itemTable[index * 14 + 4];
	}

	private static int getCurrentRecordField11() {
		return itemTable[currentSlot2 * 14 + 11];
	}

	private static int getCurrentStateField5() {
		return itemTable[currentRoad * 14 + 5];
	}

	private static int getCurrentStateField6() {
		return itemTable[currentRoad * 14 + 6];
	}

	private static int getCurrentRecordField9() {
		return itemTable[currentSlot2 * 14 + 9];
	}

	static int getRecordField9(int index) {
		return itemTable[index * 14 + 9];
	}

	private static int getCurrentStateField8() {
		return itemTable[currentRoad * 14 + 8];
	}

	private static int getRecordCount() {
		return itemTable.length / 14;
	}

	private static String getCurrentRecordText() {
		return getString(itemTable[currentSlot2 * 14 + 13]);
	}

	private static int getRecordNumber(int index) {
		// Parses the string referenced by column 13, so non-numeric text throws
		// NumberFormatException.
		return Integer.valueOf(getString(itemTable[index * 14 + 13]));
	}

	private static int getRecordLevel(int index) {
		// bestTimes holds half-open [low, high) pairs, and the result is the index of the matching
		// pair. With {0,10,10,20}, 15 gives 1 and 25 gives -1.
		int val = getRecordNumber(index);
		for (int i = 0; i < bestTimes.length - 1; i += 2) {
			if (val >= bestTimes[i] && val < bestTimes[i + 1])
				return i / 2;
		}
		return -1;
	}

	private static String getCurrentRecordName() {
		int idx;
		if ((idx = cellTable[currentSlot2][0]) < engineNames.length && idx >= 0) {
			return engineNames[idx];
		}
		return "";
	}

	private static int getCurrentRecordValue() {
		int val = cellTable[currentSlot2][6];
		if (!flagAK) {
			// Integer scaling: 400 becomes 400 * 2205 / 1000 = 882.
			val = val * 2205 / 1000;
		}
		return val;
	}

	private static String getCurrentRecordLabel() {
		int val = getCurrentRecordValue();
		// The label is read back from the shared textBuffer, so it depends on insertSeparators
		// writing into it.
		insertSeparators(val, cancelLabel.charAt(0), false);
		return textBuffer.toString();
	}

	private static int getCurrentRecordField2() {
		return cellTable[currentSlot2][2];
	}

	private static int getCurrentRecordField1() {
		return cellTable[currentSlot2][1];
	}

	private static String formatRecordField1() {
		int val = getCurrentRecordField1();
		// Splits off the last digit, so 123 becomes "12", then okLabel, then "3".
		return String.valueOf(new StringBuffer().append(val / 10).append(okLabel).append(val % 10));
	}

	private static String formatRecordField1Hundreds() {
		int val = getCurrentRecordField1();
		// Splits off the last two digits, so 1234 becomes "12", then okLabel, then "34".
		return String.valueOf(new StringBuffer().append(val / 100).append(okLabel).append(val % 100));
	}

	private static int getCurrentRecordLevel() {
		return convertVolume(cellTable[currentSlot2][2]);
	}

	private static int getTrackLength(int index) {
		int[] curve;
		// Divides the curve's last value by its number of intervals; {0,50,120} gives 120 / 2 =
		// 60.
		int length = (curve = recordCurves[index][1]).length;
		return curve[length - 1] / (length - 1);
	}

	private static void initTimer() {
		// The countdown runs over two periods of flashTimer while countdownLock is set.
		hudY = levelLimit << 1;
		countdownLock = true;
		flashTimer = levelLimit;
	}

	private static boolean hasTimeRemaining() {
		// While locked, time remains only during the first period (hudY above flashTimer).
		// Unlocked, the result alternates by period: with flashTimer 100, hudY 250 gives true and
		// 150 gives false.
		if (countdownLock) {
			if (hudY > flashTimer) {
				return true;
			}
		} else {
			if (hudY > 0) {
				if (hudY / flashTimer % 2 == 0) {
					return true;
				}
			}
		}

		return false;
	}

	private static boolean consumeTime(int delta) {
		// While locked, running out wraps around instead of ending. With flashTimer 100, hudY 30
		// and delta 50 give -20 + 200 = 180, and the method returns false.
		hudY -= delta;
		if (hudY < 0) {
			if (countdownLock) {
				hudY += flashTimer << 1;
				return false;
			}
			// Unlocked, the value clamps at 0 and true is returned every time a positive delta
			// drives it below zero.
			hudY = 0;
			return true;
		}
		return false;
	}

	private static void setStateParams(int id, int state) {
		opponentStats[currentScreen][1] = id;
		opponentStats[currentScreen][2] = state;
		// Column 3 becomes 0 and column 4 becomes -1, so a later enterState loads no sprites until
		// column 4 is set.
		opponentStats[currentScreen][3] = 0;
		opponentStats[currentScreen][4] = -1;
	}

	private static void startNewState(int state) {
		enterState(state, true);
	}

	private static void enterState(int state, boolean loadSprites) {
		// Only queues the state; renderFrame performs the switch. onStateChange therefore still
		// sees the old currentScreen.
		currentKey = state;
		isFinished2 = true;
		if (loadSprites && opponentStats[currentScreen][4] >= 0) {
			initSprites(opponentStats[currentScreen][1], opponentStats[currentScreen][2],
					opponentStats[currentScreen][4]);
			animState2 = 0;
		}
		onStateChange(state, false);
	}

	private static void renderFrame() {
		if (pressedStart) {
			// State 35 is switched to without calling beforeStateChange.
			if (currentScreen != 35) {
				GameCanvas.beforeStateChange();
			}

			// Phase 0 runs on each newly entered state. If that phase calls enterState again, the
			// switch happens at once and the loop repeats, so a chain of states settles within one
			// frame.
			do {
				pressedStart = false;
				resetDirty();

				dispatchState(0);
				
				if (isFinished2) {
					isFinished2 = false;

					pressedStart = true;
					currentScreen = currentKey;
					currentKey = -1;
				}
			} while (pressedStart);

			// Step and time counters restart for the new state, and its column 3 sprites are
			// loaded.
			stepIndex = 0;
			elapsedMs = 0;
			if (opponentStats[currentScreen][3] >= 0) {
				initSprites(opponentStats[currentScreen][1], opponentStats[currentScreen][2],
						opponentStats[currentScreen][3]);
				animState2 = 0;
			}
		}

		frameDelta = readWord(GameCanvas.frameTime);
		updateTimeOfDay();

		dispatchState(2);
		GameCanvas.setClip(0, 0, 240, 320);

		// When a back image exists and backDirty is set, the state draws pageMode 1 into
		// screenGraphics once. Each frame then blits that image and draws pageMode 2 over it;
		// without an image, pageMode 0 draws everything. The screen Graphics is restored so later
		// drawing reaches the screen.
		if (backImage != null) {
			if (backDirty) {
				backDirty = false;
				Graphics saved = GameCanvas.graphics;
				GameCanvas.graphics = screenGraphics;
				drawOverlay(1);
				GameCanvas.graphics = saved;
				backShown = true;
			}
		} else {
			backShown = false;
		}

		if (backShown) {
			GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
			GameCanvas.graphics.drawImage(backImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			drawOverlay(2);
		} else {
			drawOverlay(0);
		}

		dirtyScreen = false;
		// The animation finishes when every cacheC entry has reached its cacheB entry.
		if (animState2 >= 0) {
			boolean allDone = true;
			for (int i = 0; i < cacheC.length; i++) {
				if (cacheC[i] < cacheB[i]) {
					allDone = false;
					break;
				}
			}
			if (allDone) {
				stopAnimation();
				dirtyScreen = true;
			}
		}

		// A queued switch waits while the running sprites already match the target state's columns
		// 1, 2 and 4. Otherwise phase 1 runs on the old state, menuState remembers it, and the
		// next frame enters the new one.
		if (isFinished2) {
			boolean spritesStillAlive = false;
			if (isAnimating()) {
				int wantVal = opponentStats[currentScreen][1];
				int wantGrp = opponentStats[currentScreen][2];
				int wantAnm = opponentStats[currentScreen][4];
				spritesStillAlive = (wantVal == selectedIndex && wantGrp == spriteSet && wantAnm == frameCount2);
			}

			if (!spritesStillAlive) {
				dispatchState(1);
				isFinished2 = false;
				pressedStart = true;
				menuState = currentScreen;
				currentScreen = currentKey;
				currentKey = -1;
			}
		}

		drawPanels(GameCanvas.graphics);

		// Counted only after the frame has been drawn.
		stepIndex++;
		elapsedMs += GameCanvas.frameTime;

		SoundPlayer.update();
	}

	private static void drawOverlay(int type) {
		GameCanvas.setClip(0, 0, 240, 320);
		// pageMode is set before phase 3 so the state's drawing code can tell which pass it is in.
		pageMode = type;
		dispatchState(3);
	}

	private static void updateTimeOfDay() {
		// The time slot is recomputed only on the first frame after pendingResume is set, but
		// updateReverse runs on every frame.
		if (pendingResume) {
			computeTimeSlot();
			pendingResume = false;
		}
		updateReverse();
	}

	private static void computeTimeSlot() {
		// Boundaries are inclusive. For example, 400 gives 0, 1300 gives 2 and 1440 gives 3.
		if (clock <= 360 || clock >= 1440) {
			timeOfDay = 3;
		}
		else if (clock >= 361 && clock <= 420) {
			timeOfDay = 0;
		}
		else if (clock >= 421 && clock <= 1260) {
			timeOfDay = 1;
		}
		else if (clock >= 1261 && clock <= 1439) {
			timeOfDay = 2;
		}
		else {
			Log.print("Error in GetCurrentTimeOfTheDay!");
			Log.print(new StringBuffer().append("s_currentMinute=").append(clock).toString());
			Log.flush();
		}
	}

	public final void onPause() {
		// Sound is paused before phase 5 reaches the state, and exceptions from either step are
		// ignored.
		super.onPause();
		try {
			SoundPlayer.pause();
			dispatchState(5);
		} catch (Exception e) {
		}
	}

	private static void onStateChange(int state, boolean loading) {
		// Loading calls play no sound. State 15 plays sound 0 only when entered from state 9,
		// because currentScreen is still the state being left.
		if (!loading) {
			switch (state) {
			case 30:
				requestSound(0, 0);
				break;

			case 15:
				if (currentScreen == 9) {
					requestSound(0, 0);
				}
				break;

			case 56:
			case 57:
				stopSoundAndWait();
				break;

			}
		}
	}

	public final void onResume() {
		super.onResume();
		// Passing true keeps resume from replaying entry sounds. Phase 4 runs next, and the redraw
		// flag is set only if it does not throw.
		onStateChange(currentScreen, true);

		new StringBuffer().append("Current State = ").append(currentScreen);

		try {
			dispatchState(4);
			needsRedraw = true;
		} catch (Exception e) {
		}
	}
}
