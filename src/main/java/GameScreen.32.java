/*
 * Runs a game screen entirely from static state. It parses keyframe sprite-animation scripts from
 * packed byte blobs and steps them once per tick. It also tracks per-cell hit points with level
 * bonuses, fills an energy meter that rolls over into a score and queues events, draws four
 * countdown-style timers, applies record-driven unlocks, and matches typed key codes against a
 * buffer. loadSpriteData must run before initSprites, which lays out per-track offsets that
 * updateSprites and findAnimation then share through currentBlob and blobPos. Byte input comes
 * from a stream or an array, chosen by sourceType.
 */
import java.io.IOException;
import java.io.InputStream;

public final class GameScreen extends GameCanvas implements Renderable {
	static int boostTimer;
	/**
	 * Both limits are passed through Metrics scaling (100 and 500), so their pixel values depend
	 * on the screen.
	 */
	static final int lapLimit = Metrics.scaleX(100);
	private static int lapCount;
	private static int hudY;
	private static int[] height;
	private static int[] angle = { 52, 54 };
	private static boolean paused2 = false;
	private static byte[] byteKeyMap;
	private static byte[] bytes;
	private static boolean endGameShown;
	private static int[] itemTable;
	private static int frameCount;
	private static int nextState;
	private static int menuState;
	private static int characterSelectItem2 = 0;
	private static int animPhase;
	private static int currentKey;
	private static int levelLimit = Metrics.scaleY(500);
	private static int queueValue;
	static int currentScreen = -1;
	private static int keyPressTime;
	private static boolean paused;
	private static byte[][] dataBlocks;
	private static String statusText;
	private static int cashCount;
	private static int currentPitch;
	private static int cooldown2;
	private static int[][] boardCounts;
	private static boolean hardMode;
	static boolean showClock;
	private static int[] gearValues;
	private static int[] statTargets;
	static final int CHECK_START;
	static final int CHECK_END;
	static final int CHECK_COUNT;
	private static int[] flipX;
	private static int exitCode;
	private static short[] cellShapes;
	static int fallbackValue;
	static Sprite[] sprites;
	private static boolean needsRedraw;
	static int currentLevel;
	static int difficultyLevel;
	private static int[][] scoreGrid;
	static int[] bonusTable;
	static int[] frameCounts;
	private static Car[][] commandTable;
	private static short[][][] blockData;
	static short[][] frameIndex;
	private static byte[] carShapes;
	static short[] cellShapes2;
	private static byte[] flipY;
	private static byte[] byteData;
	static Car player;
	static Car[] cars;
	private static boolean flagAK;
	static boolean introDone;
	private static boolean flagAL;
	private static int minLapTime;
	private static boolean soundToggle;
	private static int viewMode;
	static int gameMode2;
	private static int mode;
	private static short[][][] screenLayouts;
	/**
	 * Argument byte sizes for script commands, indexed by code minus the number in each name;
	 * lookupCommandByte picks the table.
	 */
	private static byte[] cmdBytes11, cmdBytes21, cmdBytes31, cmdBytes41, cmdBytes100;

	private static int spriteSet;

	private static int frameCount2;

	private static int selectedIndex;

	/**
	 * One packed animation script per sprite set, nine in all, filled by loadSpriteData.
	 */
	private static byte[][] spriteBlobs;

	private static byte[] currentBlob;

	/**
	 * Shared read cursor into currentBlob; updateSprites moves it, and findAnimation moves it and
	 * then puts it back.
	 */
	private static int blobPos;

	private static short[] animTargets;

	/**
	 * Animation tick: -1 after a reset and -2 after stopAnimation, both treated as not running.
	 */
	private static short animState2;

	/**
	 * Per-track script offsets: cacheA is where a track's keyframe records start, cacheB where
	 * they end, and cacheC the next record still to run.
	 */
	private static int[] cacheA, cacheB, cacheC;

	private static byte[] sourceBytes;

	/**
	 * These per-sprite arrays have 32 slots indexed by sprite numbers from the script, so those
	 * numbers must stay below 32.
	 */
	private static short[] animXs;

	private static short[] animYs;

	private static short[] alpha;

	private static short[] animTints;

	private static short[] animScaleXs;

	private static short[] animScaleYs;

	private static short[] animSpeeds;

	private static short[] animFrames;

	private static int[] animFlags;

	/**
	 * Arguments of the command being applied; resultBuffer below receives those found by
	 * findAnimation and is overwritten on every call.
	 */
	private static short[] argBuffer;

	private static int animTime;

	private static short[] resultBuffer;

	private static short targetSprite;

	private static int effectId;

	private static int timeSlot;

	private static int[] cellHp;

	private static short[] levelThresholds, levelBonuses;

	private static int rowCount;

	private static int bonusBase;

	private static boolean attractMode;

	private static int score;

	private static int energy2;

	private static int idleTicks;

	private static boolean dirty3;

	private static int elapsed;

	/**
	 * Ring of eight packed events, kind in the high 16 bits and value in the low; queueHead is the
	 * oldest slot and queueSize the count.
	 */
	private static int[] eventQueue;

	private static int queueHead, queueSize;

	private static int[] statBases, timerKind, timerIcon, timerValue, timerElapsed, iconMap;

	private static int[][] recordTable;

	private static byte[][] bestStats;

	private static boolean confirmOpen;

	private static int firedCount;

	private static int[] counters;

	private static boolean flagBq;

	private static int[] counters2;

	private static int categoryValue;

	private static String[] codeStrings;

	private static boolean leftHeld, allCleared, rightHeld, leftRequested;

	private static StringBuffer logBuffer;

	/**
	 * 0 reads through GameCanvas, 1 reads inputStream, 2 reads dataBuffer, and -1 means no source.
	 */
	private static int sourceType;

	private static int byteOrder;

	private static InputStream inputStream;

	private static byte[] dataBuffer;

	private static int bufferPos;

	private static int bufferLimit;

	/**
	 * Returns the byte length of a command's arguments; callers skip that many bytes or read half
	 * as many shorts. Example: code 23 reads cmdBytes21[2]. Codes below 11 throw.
	 */
	private static byte lookupCommandByte(int a) {
		if (a >= 100)
			return cmdBytes100[a - 100];
		else if (a >= 41)
			return cmdBytes41[a - 41];
		else if (a >= 31)
			return cmdBytes31[a - 31];
		else if (a >= 21)
			return cmdBytes21[a - 21];
		else if (a >= 11)
			return cmdBytes11[a - 11];
		else
			throw new RuntimeException("Unknow Command");
	}

	private static byte readByte3() {
		return readByteAt(currentBlob, blobPos++);
	}

	/**
	 * Advances first and then reads at the old position, so the cursor always ends two bytes past
	 * the value.
	 */
	private static short readShort() {
		blobPos += 2;
		return readShortAt(currentBlob, blobPos - 2);
	}

	/**
	 * Fills spriteBlobs from entries 0 to 8 of resource "/5"; initSprites indexes these, so this
	 * must run first.
	 */
	private static void loadSpriteData() {
		spriteBlobs = new byte[9][];
		GameCanvas.openResource("/5");

		for (int i = 0; i < 9; i++)
			spriteBlobs[i] = GameCanvas.readEntry(i);
		GameCanvas.closeResource();
	}

	private static void initSprites(int selected, int setIndex, int frames) {

		selectedIndex = selected;
		spriteSet = setIndex;
		frameCount2 = frames;

		currentBlob = spriteBlobs[setIndex];

		blobPos = 0;

		// The blob's first byte is read and discarded.
		readByte3();

		animXs = new short[32];
		animYs = new short[32];
		alpha = new short[32];
		// Defaults are full alpha 255, and tint and both scales at 100.
		fillShorts(alpha, 255);
		animTints = new short[32];
		fillShorts(animTints, 100);

		animScaleXs = new short[32];
		fillShorts(animScaleXs, 100);

		animScaleYs = new short[32];
		fillShorts(animScaleYs, 100);

		animSpeeds = new short[32];
		animFrames = new short[32];
		animFlags = new int[32];

		// Layers 0 through frames share one layout. Earlier layers are parsed only to step past
		// them, and only the layer numbered frames is kept in the caches.
		for (int layer = 0; layer <= frames; layer++) {
			byte layerCount = readByte3();
			if (layer == frames) {
				cacheA = new int[layerCount];
				cacheB = new int[layerCount];
				cacheC = new int[layerCount];
				sourceBytes = new byte[layerCount];
				animTargets = new short[layerCount];
				fillShorts(animTargets, -1);
			}

			for (int s = 0; s < layerCount; s++) {
				byte opcode = readByte3();
				if (layer == frames)
					sourceBytes[s] = opcode;

				switch (opcode) {
					case 2:
						// Read for every opcode 2 entry, even in skipped layers, so the cursor
						// stays aligned with the data.
						short spriteIndex = readShort();
						if (layer == frames) {
							animTargets[s] = spriteIndex;

							// 初始化 Attach
							short[] ss = screenLayouts[selected][spriteIndex];
							animXs[spriteIndex] = ss[2];
							animYs[spriteIndex] = ss[3];

							alpha[spriteIndex] = 255;
							animTints[spriteIndex] = 100;
							// A layout row of type 7 also seeds speed from its slot 7 and flags
							// from its slot 9; other types keep zero.
							switch (ss[0]) {
								case 7:
									animSpeeds[spriteIndex] = ss[7];
									animFlags[spriteIndex] = ss[9];
									break;
								default:
									break;
							}
						}

						break;
					case 3:
						throw new RuntimeException("Unsupport Sprite Thread");
					default:
						break;
				}

				// Thread
				short threadCount = readShort();
				if (layer == frames) {
					cacheA[s] = blobPos;
				}
				for (int i3 = 0; i3 < threadCount; i3++) {
					blobPos += 2;
					byte argCount = readByte3();
					for (int i4 = 0; i4 < argCount; i4++)
						blobPos = lookupCommandByte(readByte3() & 0xFF) + blobPos;
				}
				if (layer == frames) {
					cacheB[s] = blobPos;
				}
			}
		}

		resetSpriteTimers();
	}

	private static void resetSpriteTimers() {
		animState2 = -1;
		for (int i = 0; i < cacheC.length; i++)
			cacheC[i] = cacheA[i];
	}

	private static boolean isAnimating() {
		if (animState2 >= 0)
			return true;
		return false;
	}

	/**
	 * Acts only once a blob has been loaded.
	 */
	private static void stopAnimation() {
		if (currentBlob == null) {
			return;
		}
		animState2 = -2;
	}

	/**
	 * Each call runs one tick: due keyframe records are applied, then opcode 2 tracks are moved
	 * toward their next keyframes.
	 */
	private static void updateSprites() {
		if (animState2 < 0)
			return;
		// j2 is this tick's number; the counter moves on for the next call.
		short j2 = animState2++;

		for (int i = 0; i < cacheC.length; i++) {

			byte opcode = sourceBytes[i];

			targetSprite = -1;
			switch (opcode) {
				case 2:
					// TARGET = sprite index
					targetSprite = animTargets[i];
					break;
				default:
					break;
			}

			// Records are in tick order, so only the next pending one is checked. If its tick
			// equals j2, all its commands run and the cursor moves past it. Otherwise the cursor
			// is rewound so the record is read again on the next tick. Either way blobPos ends at
			// cacheC[i].
			if ((blobPos = cacheC[i]) < cacheB[i]) {
				if (readShort() == j2) {
					byte cmdCount = readByte3();

					for (int k = 0; k < cmdCount; k++) {
						int code = readByte3() & 0xFF;

						int argLen = lookupCommandByte(code) / 2;
						for (int j = 0; j < argLen; j++)
							argBuffer[j] = readShort();

						short[] ss = argBuffer;
						int op = code;
						// Read for each command, so command 100 retargets the commands that follow
						// it in the same record and also the interpolation below.
						short sprite = targetSprite;
						switch (op) {
							case 21:
								animXs[sprite] = ss[0];
								animYs[sprite] = ss[1];
								break;
							case 22:
								animSpeeds[sprite] = ss[0];
								animFrames[sprite] = 0;
								break;
							case 23:
								// 23 sets and 24 clears the bits of a 32-bit mask built by
								// packInt.
								animFlags[sprite] = animFlags[sprite]
										| packInt(ss);
								break;
							case 24:
								animFlags[sprite] = animFlags[sprite]
										& (packInt(ss) ^ -1);
								break;
							case 106:
								effectId = ss[0];
								// Any playing sound is stopped before the new effect is requested;
								// 106 uses channel 0, and 107 and 108 use channel 1.
								stopSoundAndWait();
								requestSound(0, effectId);
								break;
							case 107:
							case 108:
								effectId = ss[0];
								stopSoundAndWait();
								requestSound(1, effectId);
								break;

							case 102:
								alpha[sprite] = ss[0];
								break;
							case 103:
								animTints[sprite] = ss[0];
								break;
							case 104:
								animScaleXs[sprite] = ss[0];
								break;
							case 105:
								animScaleYs[sprite] = ss[0];
								break;
							case 100:
								targetSprite = ss[0];
								break;
							default:
								break;
						}
					}
					cacheC[i] = blobPos;
				} else {
					blobPos = cacheC[i];
				}
			}

			// Each property that has a later keyframe moves by remaining gap over remaining ticks,
			// with animTime set by findAnimation, so it lands on the target at that tick. Example:
			// x is 0, target 100 at tick 10, j2 is 5: x becomes 20. At tick 6, 80/4 gives 40.
			// Integer division truncates.
			short sprite = targetSprite;

			int op = opcode;
			switch (op) {
				case 2:
					// POS
					short[] ss;
					if ((ss = findAnimation(21, i)) != null) {

						short s2 = ss[0];
						short s3 = ss[1];
						animXs[sprite] = (short) (animXs[sprite] + (s2 - animXs[sprite])
								/ (animTime - j2));
						animYs[sprite] = (short) (animYs[sprite] + (s3 - animYs[sprite])
								/ (animTime - j2));
					}

					short[] ss1;
					if ((ss1 = findAnimation(102, i)) != null) {

						short s2 = ss1[0];

						// Compound assignment narrows back to short implicitly.
						alpha[sprite] += (s2 - alpha[sprite]) / (animTime - j2);
					}
					short[] ss2;
					if ((ss2 = findAnimation(103, i)) != null) {

						short s2 = ss2[0];

						animTints[sprite] += (s2 - animTints[sprite]) / (animTime - j2);
					}

					short[] ss3;
					if ((ss3 = findAnimation(104, i)) != null) {

						short s2 = ss3[0];

						animScaleXs[sprite] = (short) (animScaleXs[sprite] + (s2 - animScaleXs[sprite])
								/ (animTime - j2));
					}
					short[] ss4;

					if ((ss4 = findAnimation(105, i)) != null) {

						short s2 = ss4[0];

						animScaleYs[sprite] = (short) (animScaleYs[sprite] + (s2 - animScaleYs[sprite])
								/ (animTime - j2));
					}

					break;
				default:
					break;
			}

		}

	}

	/**
	 * The low half is taken unsigned and the high half is shifted up. Example: {-1, 1} gives
	 * 0x0001FFFF.
	 */
	private static int packInt(short[] ss) {
		return ss[0] & 0xFFFF | ss[1] << 16;
	}

	/**
	 * Scans the records from blobPos to the track's end for the first command with this code.
	 * animTime is left at the tick of the last record read. The cursor is always restored, so the
	 * caller's position is unchanged.
	 */
	private static short[] findAnimation(int command, int spriteIndex) {
		int savedPos = blobPos;
		int found = 0;
		while (found == 0 && blobPos < cacheB[spriteIndex]) {
			animTime = readShort();

			byte cmdCount = readByte3();

			int c = 0;
			while (c < cmdCount) {
				int code;

				if ((code = readByte3() & 0xFF) != command) {
					blobPos += lookupCommandByte(code);
					c++;
				} else {

					int argLen = lookupCommandByte(command) / 2;
					for (int j = 0; j < argLen; j++)
						resultBuffer[j] = readShort();
					found = 1;
					break;
				}
			}
		}
		blobPos = savedPos;
		if (found != 0)
			return resultBuffer;
		return null;
	}

	/**
	 * Adds to the hit points of the current cell, capped through clampMax at 70. bonusBase holds
	 * the change actually applied. Returns true when the cell's bonus value rises, and adds the
	 * rise to timeSlot.
	 */
	private static boolean addScore(int amount) {
		int cell;
		int levelBefore;
		int levelAfter;
		int prevHp;

		cell = currentCell();
		levelBefore = computeBonus(cell);

		prevHp = cellHp[cell];
		// Example: hp 65 plus 10 becomes 70, so bonusBase is 5 and cashCount goes up.
		cellHp[cell] = clampMax(cellHp[cell] + amount, 70);
		bonusBase = cellHp[cell] - prevHp;

		// A cell already at 70 gains 0, so only reaching the cap is counted, not staying there.
		if (cellHp[cell] == 70 && bonusBase > 0)
			cashCount++;

		if ((levelAfter = computeBonus(cell)) > levelBefore) {
			timeSlot += (levelAfter - levelBefore);
			return true;
		}
		return false;
	}

	/**
	 * The argument is a cell index. Its hp is compared against ascending thresholds. Example:
	 * thresholds {10, 30}, hp 15 gives level 1, and hp 40 gives rowCount.
	 */
	private static int levelForValue(int value) {
		int cur = cellHp[value];
		for (int i = 0; i < rowCount; i++) {
			if (cur < levelThresholds[i])
				return i;
		}
		return rowCount;
	}

	/**
	 * Same scan as levelForValue, but it takes a raw hp value.
	 */
	private static int levelForHp(int hp) {
		for (int i = 0; i < rowCount; i++) {
			if (hp < levelThresholds[i])
				return i;
		}
		return rowCount;
	}

	/**
	 * Example: base 20 with a level bonus of 5 gives 20 + 100/10 = 30. lvl can equal rowCount, so
	 * levelBonuses needs rowCount + 1 entries.
	 */
	private static int computeBonus(int value) {
		int base = tableValue(itemTable, 14, 2, value, 11);
		int lvl = levelForValue(value);
		return base + base * levelBonuses[lvl] / 10;
	}

	/**
	 * Adds to the meter and the running total, marks the meter for redraw and resets the idle
	 * count.
	 */
	public static void addPoints(int points) {
		energy2 += points;
		elapsed += points;
		dirty3 = true;

		idleTicks = 0;

		// Rolls over at most once per call. Example: 9500 + 800 becomes 300 and score goes up by
		// one, while a gain of 25000 from 0 leaves 15000. Once score reaches 1024 the meter is
		// pinned at 10000.
		if (energy2 >= 10000) {
			markDone(11);

			if (score < 1024) {
				energy2 = energy2 - 10000;

				queueEvent(2223 + Math.min(score, 9), 0);
				score++;
			} else
				energy2 = 10000;
		}
	}

	/**
	 * Draws only when marked dirty. The base frame advances one step per 5 score, up to 4 steps,
	 * and the fill is revealed by clipping its width.
	 */
	private static void drawProgress() {
		if (!dirty3)
			return;

		int frame = 6;
		if ((mode != 3 || gameMode2 != 0)) {
			// After a long idle spell (8192 ticks, or 16384 in hard mode), the base frame switches
			// to 5 on two of every four fallbackValue steps, which makes it blink.
			if ((!hardMode && idleTicks > 8192) || (hardMode && idleTicks > 16384))
				if (fallbackValue % 4 < 2)
					frame = 5;
		}
		int step;
		if ((step = score / 5) > 4)
			step = 4;
		sprites[10].drawFrame(graphics, frame + step, 153, 86, 0);
		// The clip right edge grows with energy. Example: 5000 gives 5000*87/10000 + 153 = 196.
		setClip(0, 0, energy2 * 87 / 10000 + 153, 320);
		sprites[10].drawFrame(graphics, 11 + score % 5, 153, 86, 0);
		// Restores the full 240x320 clip. dirty3 is not cleared here.
		setClip(0, 0, 240, 320);
	}

	/**
	 * Drops the event when all eight slots are full, even if it would only update an existing
	 * kind.
	 */
	public static void queueEvent(int kind, int value) {
		if (queueSize >= 8) {
			return;
		}

		int tail = queueHead + queueSize;

		// An event whose kind is already queued has its value replaced in place instead of taking
		// a new slot.
		for (int i = 0; i < queueSize; i++) {
			if ((eventQueue[(queueHead + i) % 8] >> 16 & 0xffff) == kind) {

				eventQueue[(queueHead + i) % 8] = (kind << 16) + value;
				return;
			}
		}

		// New values are stored as absolute values; the tail index wraps modulo 8.
		eventQueue[tail % 8] = (kind << 16) + Math.abs(value);
		queueSize++;
	}

	/**
	 * For each of four active timers, draws an icon frame whose position slides with elapsed time,
	 * then a right-aligned three-digit value.
	 */
	private static void drawTimers() {
		for (int t = 0; t < 4; t++) {
			if (timerKind[t] == 0)
				continue;

			int x = 120 + t * 30;
			int y = 230;

			// Kind 1 slides from 300 to 230 as elapsed grows to its stat base; kind 3 slides the
			// other way. Example: elapsed at half the base gives 265.
			if (timerKind[t] == 1)
				y = 300 - 70 * timerElapsed[t] / statBases[timerKind[t]];
			if (timerKind[t] == 3)
				y = 230 + 70 * timerElapsed[t] / statBases[timerKind[t]];

			if (timerKind[t] == 2 && timerElapsed[t] > 0)
				y = 230 + 4;

			int icon = timerIcon[t];
			int value = timerValue[t];

			// iconMap holds (icon, frame) pairs
			int frame = 0;
			// iconMap holds (icon, frame) pairs; an unmapped icon uses frame 0.
			for (int m = 0; m < iconMap.length; m += 2) {
				if (iconMap[m] == icon) {
					frame = iconMap[m + 1];
					break;
				}
			}
			sprites[10].drawFrame(graphics, frame, y, x, 0);

			sprites[232].loadFrame(0);
			int digitW = sprites[232].frameWidth(0);
			// Digits are drawn from the right position leftward. Leading zeros are skipped except
			// the last digit. Example: 105 draws 5, 0, 1, and 5 draws only 5.
			for (int d = 2; d >= 0; d--) {
				if (d == 2 || value % 10 != 0 || value / 10 % 10 != 0) {
					if (icon == 2093 || icon == 2092) {
						if (flagAK) {
							int shift = sprites[232].frameWidth(10);
							sprites[232].drawFrame(graphics,
									0 + value % 10,
									y - 60 - shift + d * digitW,
									x, 0);
						} else {
							int shift = sprites[232].frameWidth(14);
							sprites[232].drawFrame(graphics,
									0 + value % 10,
									y - 60 - shift + d * digitW,
									x, 0);
						}
					} else if (icon == 2095) {
						int shift = sprites[232].frameWidth(11);
						sprites[232].drawFrame(graphics,
								0 + value % 10,
								y - 60 - shift + d * digitW,
								x, 0);
					} else
						sprites[232].drawFrame(graphics,
								0 + value % 10,
								y - 60 + d * digitW, x, 0);
					value /= 10;
				}

			}

			// These icons get a suffix glyph after the digits, and the digits are shifted left by
			// that glyph's width.
			if (icon == 2093 || icon == 2092) {
				if (flagAK)
					sprites[232].drawFrame(graphics, 10,
							y - 60 + 17 + 3, x, 0);
				else
					sprites[232].drawFrame(graphics, 14,
							y - 60 + 17, x, 0);
			} else if (icon == 2095)
				sprites[232].drawFrame(graphics, 11,
						y - 60 + 17 + 5, x, 0);
		}
	}

	/**
	 * Sums the three unsigned bytes of each of 45 rows. Example: a row {255, 1, 0} adds 256.
	 */
	private static int checksum() {
		int sum = 0;

		for (int i = 0; i < 45; i++)
			sum = sum + (bestStats[i][0] & 0xFF)
					+ (bestStats[i][1] & 0xFF)
					+ (bestStats[i][2] & 0xFF);
		return sum;
	}

	/**
	 * Each record row is [phase, kind, values...], and rows with a phase above the given one are
	 * skipped. Values already unlocked or owned are skipped too, so repeat calls add nothing new.
	 */
	private static void applyActions(int phase) {
		int length = recordTable.length;

		for (int i = 0; i < length; i++) {
			if (recordTable[i][0] > phase)
				continue;

			int kind = recordTable[i][1];

			for (int k = 2; k < recordTable[i].length; k++) {
				int value = recordTable[i][k];

				switch (kind) {
					case 1:
						if (!isItemUnlocked(value)) {
							unlockItem(value);
							// Phase 0 only marks bytes[value]; later phases also flag the item
							// new, open the confirm, and list it in counters.
							if (phase == 0)
								bytes[value] = 1;
							else {
								setItemNew(value, true);
								confirmOpen = true;
								counters[firedCount++] = value;
							}
						}
						break;
					case 4:
						int slot = recordTable[i][2];
						// Index 2 is the slot itself, so only values from index 3 on are added.
						if (k > 2) {
							if (!hasSlotItem(slot, value)) {
								addSlotItem(slot, value);
								if (phase != 0) {
									flagBq = true;
									counters2[k - 3] = value;
									categoryValue = slot;
								}
							}
						}
						break;
					case 5:
						// Raises currentPitch to the row's limit and never lowers it; a limit of
						// 10 also marks item 12 done.
						int limit = recordTable[i][2];
						if (currentPitch < limit) {
							currentPitch = limit;
							if (limit == 10)
								markDone(12);
						}
						break;
					default:
						break;
				}
			}
		}
	}

	// Appends the pressed key to the code buffer and matches the buffer's tail
	// against the code strings, where '_' matches any key.
	private static void handleKeyInput() {
		int result, length, i, k, codeLen;

		String[] codes = codeStrings;

		match: {
			if ((result = GameCanvas.pressedKey()) != 0) {
				if (GameCanvas.isKeyPressed(16))
					logBuffer.append('*');
				else if (GameCanvas.isKeyPressed(17))
					logBuffer.append('#');
				else if (GameCanvas.isKeyPressed(6))
					logBuffer.append('0');
				else if (GameCanvas.isKeyPressed(7))
					logBuffer.append('1');
				else if (isUpPressed())
					logBuffer.append('2');
				else if (GameCanvas.isKeyPressed(9))
					logBuffer.append('3');
				else if (isDownPressed())
					logBuffer.append('4');
				else if (isLeftPressed())
					logBuffer.append('5');
				else if (isRightPressed())
					logBuffer.append('6');
				else if (GameCanvas.isKeyPressed(13))
					logBuffer.append('7');
				else if (isFirePressed())
					logBuffer.append('8');
				else if (GameCanvas.isKeyPressed(15))
					logBuffer.append('9');
				else {
					// A key outside the mapped set yields no match and leaves the buffer
					// untouched.
					result = -1;
					break match;
				}

				// Only the last 12 keys are kept.
				if (logBuffer.length() > 12)
					logBuffer.deleteCharAt(0);

				length = logBuffer.length();

				// The first code in array order that fits wins. Characters are compared from the
				// end backwards. Example: "1_3" matches a buffer ending in "173".
				for (i = 0; i < codes.length; i++) {
					if ((codeLen = codes[i].length()) <= length) {

						k = 1;
						while (true) {
							if (k > codeLen) {
								// The buffer is emptied after a match, so the same keys cannot
								// fire a second code.
								logBuffer.delete(0, length - codeLen);
								logBuffer.setLength(0);
								result = i;
								break match;
							}
							char ch;

							if ((ch = codes[i].charAt(codeLen - k)) != '_'
									&& logBuffer.charAt(length - k) != ch)
								break;
							k++;
						}
					}
				}
			}

			result = -1;
		}
		int code = result;
		if (result < 0)
			return;

		// Codes 6 and 4 act on any screen, and codes 3 and 7 act only on screen 15.
		if (code == 6) {
			allCleared = true;
			return;
		} else if (code == 4) {
			soundToggle = !soundToggle;
			return;
		} else if (code == 3 && currentScreen == 15) {
			setAdhocQueue(true);
			needsRedraw = true;
			return;
		} else if (code == 7 && currentScreen == 15) {
			leftRequested = true;
			needsRedraw = true;
			return;
		}
		// These codes act only on screen 35 once cooldown2 has gone negative; paused or attract
		// mode still sets the held flag but skips the start.
		if (currentScreen == 35 && cooldown2 < 0) {
			int r, c;

			switch (code) {
				case 1:
					rightHeld = true;
					if (!paused && !attractMode) {
						Car car;
						// Swaps the player with the last car and updates both slot fields, so each
						// car's slot always matches its index.
						if ((car = cars[(cars.length - 1)]) != player) {
							cars[player.slot] = car;
							car.slot = player.slot;
							cars[(cars.length - 1)] = player;
							player.slot = (cars.length - 1);
						}

						player.level = currentLevel;
						introDone = true;
						flagAL = false;

						beginTitle();
					}

					break;
				case 2:

					// Code 2 unlocks all 9 by 5 stages, then runs case 0 as well.
					for (r = 0; r < 9; r++)
						for (c = 0; c < 5; c++)
							setStageUnlocked(r, c, true);
					endGameShown = false;
					// falls through
				case 0:
					leftHeld = true;
					if (!paused && !attractMode) {
						Car car;
						if ((car = cars[0]) != player) {
							cars[player.slot] = car;
							car.slot = player.slot;
							cars[0] = player;
							player.slot = 0;
						}
						player.level = currentLevel;
						introDone = true;
						flagAL = true;
						viewMode = 3;
						exitCode = 0;
						beginTitle();
						minLapTime = 1;
					}
					break;
			}
			return;
		}
	}

	/**
	 * Restarts sprite 45 on the single frame given; nothing happens if that sprite is missing.
	 */
	private static void showDialog(int value) {
		Sprite sp;
		if ((sp = sprites[45]) != null) {
			sp.stop();
			sp.setRange(value, value);
			sp.play();
		}
	}

	/**
	 * Limits sprite 43 to frames 10 to 12 and plays from the frame it is already on.
	 */
	private static void showHelp() {
		Sprite sp;
		if ((sp = sprites[43]) != null) {
			sp.stop();
			sp.setRange(10, 12);
			sp.playFrom(sp.currentFrame());
		}
	}

	/**
	 * Returns null when the sprite has no tables; the row index is not checked.
	 */
	static byte[] getTableRow(Sprite sprite, int row) {
		if (sprite.tables == null)
			return null;

		return sprite.tables[row];
	}

	/**
	 * With sourceType -1, readLong throws until a source is opened again. Close failures come back
	 * through rethrow.
	 */
	private static void closeStream() {
		try {
			sourceType = -1;
			dataBuffer = null;

			if (inputStream != null)
				inputStream.close();
			inputStream = null;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * The caller's array is stored and read in place. Reads stop at its length.
	 */
	private static void openBuffer(byte[] data) {
		byte[] buf = data;
		int length = data.length;

		sourceType = 2;

		dataBuffer = buf;

		bufferPos = 0;

		bufferLimit = length;

		byteOrder = 0;
	}

	/**
	 * Returns one byte per call, 0 to 255, or -1 when the array source is used up. Any failure,
	 * including no open source, is passed through rethrow.
	 */
	private static int readLong() {
		try {
			switch (sourceType) {
				case 0:
					return GameCanvas.readStreamByte();
				case 1:
					return inputStream.read();
				case 2:
					if (bufferPos >= bufferLimit)
						return -1;

					return dataBuffer[(bufferPos++)] & 0xFF;
				default:
					throw new IOException("Unknow Source");
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * True when the byte from readByte is nonzero.
	 */
	private static boolean hasReadyFlag() {
		if ((byte) readByte() != 0)
			return true;
		return false;
	}

}
