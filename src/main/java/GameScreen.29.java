/*
 * Holds the racing screen's shared static state and the helpers that run elimination results,
 * scripted dialogue, pop-up messages, a scrolling title line, speed readouts, blink and flash
 * timers, temporary object effects, menu-table lookups, key mapping, an optional 240x320 back
 * buffer and sprite and font drawing. Every member is static, so all methods read and write the
 * same fields. In a round, checkFinish either calls resetRace or calls setScript, and then
 * runScript steps the dialogue once per call while drawFrame draws it. formatString and
 * showMessageById both build their results in the one shared textBuffer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Renderable {
	static final int HUNDRED_PERCENT = Units.percent(100);
	private static int defaultLimit = 128;
	private static int cameraX;
	private static int cameraY;
	private static int cameraTargetX;
	private static int cameraTargetY;
	private static int cameraSpeed;
	private static int cameraZoom;
	private static int[] laneOffsets;
	private static int[] laneWidths;
	private static int[] laneHeights;
	private static int roadStart;
	private static int roadEnd;
	private static int roadLength;
	private static int roadSegment;
	private static short[] segmentData;
	private static int segmentCount;
	private static byte[] segmentTypes;
	private static byte[] segmentFlags;
	private static int[] curveTable;
	private static int curveIndex;
	private static int curveCount;
	private static int loadProgress = 0;
	private static int loadStep = 0;
	private static int loadTotal;
	private static int idleDelay = Units.millis(2000);
	private static int[] raceTable;
	private static int raceCount;
	private static int selectedRace;
	private static String raceName;
	private static short[] textOffsets;
	private static int[][] menuTable;
	private static int[][] menuLinks;
	private static int[] conversionTable;
	private static int fixedFactor;
	private static int[] upgradeCosts;
	private static int[] upgradeLevels;
	private static int promptDelay;
	private static int[] lapTimes;
	private static int[] bestTimes;
	private static int[] recordTimes;
	private static int retryCount;
	/**
	 * Scratch buffer that formatString and showMessageById both clear before use, so each result
	 * must be turned into a String before the buffer is used again.
	 */
	private static StringBuffer textBuffer;
	/**
	 * blinkPeriod through blinkOn, plus flashPhase and flashToggle, are set by resetTimer and
	 * counted down by frameDelta in updateTimer.
	 */
	private static int blinkPeriod;
	private static int blinkTimer;
	private static int flashTimer;
	private static int flashPeriod;
	private static int blinkOn;
	private static short[] itemIds;
	private static short[] itemCounts;
	/**
	 * Set by runScript when key 18 or a touch skips the dialogue.
	 */
	static boolean skipRequested;
	static int animTime;
	private static Sprite[] fonts;
	static Sprite[] sprites;
	private static boolean needsRedraw;
	static byte currentScreen;
	static int mapWidth;
	static boolean[] unlockedTracks;
	private static int[][] trackPointsX;
	private static int[][] trackPointsY;
	private static int[][] trackAngles;
	private static int[][] trackWidths;
	private static int[][][] menuTargets;
	static int[] objectX;
	static int[] objectY;
	static int[] objectZ;
	private static short[] objectTypes;
	private static byte[] objectStates;
	private static short[] objectSizes;
	static int[] tileMap;
	static short[] objectFrames;
	private static short[] objectFlags;
	private static byte[] objectLayers;
	private static byte[] objectColors;
	static Car playerCar;
	static Car[] cars;
	static int frameDelta;
	private static boolean[] carVisible;
	private static boolean useMetric;
	private static int[] carOrder;
	private static int raceState;
	private static int stateTimer;
	static int gameMode;
	/**
	 * While messageLock is nonzero, showMessage drops new text. Bit 1 of messageFlags marks a
	 * message that is waiting to be shown. resetRace clears both fields.
	 */
	private static int messageLock;
	private static int messageFlags;
	private static String subtitle;
	private static String message;
	private static int eliminationStarted;
	/**
	 * Pairs of shorts, each a speaker code and a text id. scriptLength counts pairs. scriptState
	 * is -1 when idle, 0 before the first line is shown, 1 while it waits for input and 2 during
	 * the closing delay.
	 */
	private static short[] script;
	private static int scriptTicks;
	private static int scriptIndex;
	private static int scriptState;
	private static int scriptLength;
	private static int scriptSpeaker;
	private static int messageStartTime;
	private static int messageShowTime;
	private static short[] wrapBreaks;
	/**
	 * Title scroll state: scrollOffset is in fixed point, setTitle sets scrollSpeed to 8192, and
	 * scrollPauseTimer holds the title still at each edge.
	 */
	private static String titleText;
	private static int titleWidth;
	private static int scrollSpeed;
	private static int scrollOffset;
	private static int titleMaxWidth;
	private static int scrollPauseTimer;
	private static boolean edgePauseDone;
	private static boolean titleScrolls;
	/**
	 * updateScore multiplies the speed steps by 5 to get the displayed value. A display mode of 4
	 * hides that readout.
	 */
	private static int playerSpeedStep;
	private static int playerDisplayMode;
	private static int modeTimer;
	private static int rivalSpeedStep;
	private static int rivalDisplayMode;
	private static int flashPhase;
	private static int flashToggle;
	/**
	 * Sixteen effect slots of seven shorts each: an in-use flag, the object id, the data, the
	 * saved object frame, the saved object flags and two counters that start at zero.
	 */
	private static short[][] effects;
	private static int freeEffectSlot;
	private static byte[] seenFlags;
	private static Image backBuffer;
	private static Graphics backGraphics;
	private static boolean bufferValid;
	private static boolean bufferDirty;
	private static int inputScheme;
	private static boolean bufferEnabled;
	private static boolean expandTitle;
	/**
	 * runScript writes the current text id into layoutData[speaker][1][8], where speaker is 4 or
	 * 5.
	 */
	private static short[][][] layoutData;


	/**
	 * Acts only in gameMode 5. It first counts the active cars. When the reported rank equals
	 * activeCount - 2, the car ranked last, activeCount - 1, is eliminated. Example: with 4 active
	 * cars, rank 2 triggers the check and removes the car with rank 3.
	 */
	static void checkFinish(int rank) {
		if (gameMode == 5) {
			int activeCount = 0;
			for (int i = 0; i < cars.length; i++) {
				if (cars[i].active) {
					activeCount++;
				}
			}
			if (rank == activeCount - 2) {
				eliminationStarted = 1;
				// Each script holds a single pair: speaker code 1 and one text id.
				short[] winScript = { (short) 1, (short) 2160 };
				short[] loseScript = { (short) 1, (short) 2161 };
				int lastRank = activeCount - 1;
				for (int i = 0; i < cars.length; i++) {
					if (cars[i].rank == lastRank && cars[i].active) {
						// If the last car is the player, the race is lost: raceState becomes 4,
						// the lose script is queued, and resetRace restarts the round right away.
						if (cars[i] == playerCar) {
							raceState = 4;
							setScript(loseScript);
							resetRace();
							return;
						} else {
							// Only the first active car with the last rank is removed, because of
							// the break. The message fills string 2162 with that rank.
							cars[i].active = false;
							Object[] args = { new Integer(lastRank) };
							String text = formatString(getString(2162),
									args);
							showMessage(text);
							// The decrement lets the check below see the new count. Example: with
							// 2 active cars, rank 0 removes the car ranked 1, activeCount drops to
							// 1, and the win script runs.
							activeCount--;
							break;
						}
					}
				}
				if (activeCount == 1) {
					Car.countdown = 0;
					raceState = 3;
					// A win clears retryCount, so the counter that resetRace increments only
					// tracks consecutive losses.
					retryCount = 0;
					setScript(winScript);
					stateTimer = 0;
				}
			}
		}
	}

	private static void resetRace() {
		retryCount++;
		raceState = 2;
		Car.countdown = 0;
		// Sets stateTimer two frame intervals ahead, because the interval is shifted left by one.
		stateTimer = Renderable.currentTime + (Renderable.frameInterval << 1);
		// Clears the lock so that the next showMessage call is accepted after the restart.
		messageLock = 0;
		messageFlags = 0;
		resetRound();
		enterState(32, true);
	}

	private static void showMessage(String text) {
		if (messageLock == 0) {
			messageFlags |= 1;
			message = text;
			// Both the start time and the show time restart from the current time, so a new
			// message replaces the old one and restarts its display.
			messageStartTime = Renderable.currentTime;
			messageShowTime = Renderable.currentTime;
		}
	}

	private static void showMessageById(int textId) {
		String text;
		// texts prefixed with "%mph" have their alternative unit text at the next id
		if ((text = getString(textId)).length() > "%mph"
				.length()
				&& text.charAt(0) == '%'
				&& text.charAt(1) == 'm'
				&& text.charAt(2) == 'p'
				&& text.charAt(3) == 'h') {
			if (useMetric) {
				text = getString(textId + 1);
			} else {
				// In imperial units, only the four-character prefix is removed. For example,
				// "%mphFast" becomes "Fast".
				textBuffer.delete(0, textBuffer.length());
				textBuffer.append(text);
				textBuffer.delete(0, "%mph".length());
				text = textBuffer.toString();
			}
		}
		showMessage(text);
	}

	/**
	 * Each '%' uses up the character after it as the type and takes the next argument. s, S, d and
	 * D all append the argument through StringBuffer.append(Object). There is no escape for a
	 * literal '%', and a '%' must be followed by a type character. Example: "Car %d out" with {3}
	 * gives "Car 3 out".
	 */
	private static String formatString(String format,
			Object[] args) {
		int argIndex = -1;
		textBuffer.delete(0, textBuffer.length());
		for (int pos = 0; pos < format.length(); pos++) {
			char ch;
			if ((ch = format.charAt(pos)) != '%') {
				textBuffer.append(ch);
			} else {
				pos++;
				argIndex++;
				// Throws when there are more placeholders than arguments. Extra arguments are
				// ignored.
				if (argIndex >= args.length) {
					throw new RuntimeException(
							"In format string more pointer to arguments than elements in arguments array");
				}
				char type;
				switch (type = format.charAt(pos)) {
				case 's':
				case 'S':
					textBuffer.append(args[argIndex]);
					break;
				case 'd':
				case 'D':
					textBuffer.append(args[argIndex]);
					break;
				default:
					throw new RuntimeException(
							new StringBuffer().append("Unsupported type %")
									.append(type).toString());
				}
			}
		}
		return textBuffer.toString();
	}

	/**
	 * A null or empty script only sets the state to -1 and leaves the previous script array in
	 * place. A trailing odd short is ignored because scriptLength is length / 2.
	 */
	private static void setScript(short[] newScript) {
		if (newScript == null || newScript.length == 0)
			scriptState = -1;
		else {
			scriptTicks = 0;
			scriptState = 0;
			scriptIndex = 0;
			script = newScript;
			scriptLength = newScript.length / 2;
		}
	}

	/**
	 * Returns true when there is no script or once it has finished. Speaker code 2 selects layout
	 * 4 and code 1 selects layout 5; any other code keeps the previous speaker.
	 */
	private static boolean runScript() {
		if (script == null)
			return true;
		short speaker;
		if ((speaker = script[scriptIndex << 1]) == 2)
			scriptSpeaker = 4;
		else if (speaker == 1)
			scriptSpeaker = 5;
		switch (scriptState) {
		default:
			break;
		// State 0 shows the first pair once and moves on to waiting for input.
		case 0: {
			scriptTicks++;
			scriptState = 1;
			short textId = script[(scriptIndex << 1) + 1];
			layoutData[scriptSpeaker][1][8] = textId;
			needsRedraw = true;
			break;
		}
		case 1: {
			// Keys 5 and 11 advance to the next pair. Going past the end steps back to the last
			// pair and starts the closing delay. The click sound is 17 in gameMode 0 and 18 in
			// every other mode.
			if (isKeyHeld(5) || isKeyHeld(11)) {
				if (++scriptIndex >= scriptLength) {
					scriptIndex--;
					scriptTicks = 0;
					scriptState = 2;
				}
				if (gameMode != 0)
					requestSound(1, 18);
				else
					requestSound(1, 17);
			} else if (isKeyHeld(18) || touchPressed) {
				skipRequested = true;
				enterState(24, true);
				requestSound(1, 18);
			}
			// The speaker and text are read again after a possible advance, so the layout always
			// shows the current pair.
			short nextSpeaker;
			if ((nextSpeaker = script[scriptIndex << 1]) == 2)
				scriptSpeaker = 4;
			else if (nextSpeaker == 1)
				scriptSpeaker = 5;
			short textId = script[(scriptIndex << 1) + 1];
			layoutData[scriptSpeaker][1][8] = textId;
			needsRedraw = true;
			break;
		}
		case 2:
			// The closing delay ends on the seventh call after entering state 2, because
			// scriptTicks was reset to 0. Example: with 2 pairs, one call shows pair 0, the first
			// press shows pair 1, the second press starts the delay, and seven more calls finish
			// the script.
			if (++scriptTicks > 6) {
				scriptState = 0;
				scriptIndex = 0;
				script = null;
				scriptLength = 0;
				scriptState = -1;
				promptDelay = -10;
			}
			needsRedraw = true;
		}
		if (scriptState == -1)
			return true;
		return false;
	}

	private static void drawFrame() {
		// Draws nothing in state 0 or during the closing delay, only while the script waits for
		// input.
		if (scriptState == 1)
			drawScreen(scriptSpeaker);
	}

	private static void drawText(String text, int x, int y,
			int width, int anchor) {
		// Wraps the text to width with fonts[1] and keeps the line breaks in wrapBreaks for the
		// draw that follows.
		wrapBreaks = fonts[1].wrapText(text, width, false);
		fonts[1].drawWrapped(GameCanvas.graphics,
				text, wrapBreaks, x, y, anchor);
	}

	private static void setTitle(int textId) {
		// A text id of 0 or less leaves no title.
		titleText = textId > 0 ? getString(textId)
				: null;
		scrollSpeed = 8192;
		scrollOffset = toFixed(0);
		// expandTitle is a one-shot flag that is cleared as soon as it has been used.
		if (expandTitle) {
			titleText = expandStringCodes(titleText);
			expandTitle = false;
		}
		fonts[1].measure(titleText);
		titleWidth = Sprite.lastWidth();
		titleMaxWidth = 70;
	}

	/**
	 * Fills string entry 0 with the measured value followed by unit text 66 in metric or 68
	 * otherwise, or "-" when the value is zero. Entry 1 gets the level of the race's entry, or
	 * "-". A scrolling title is set only when the expanded text is wider than 240 pixels.
	 * Otherwise titleText stays null and drawScrollingText draws nothing.
	 */
	private static void setStatusLine(int textId) {
		titleText = null;
		String text = getString(textId);
		String valueText;
		if (measuredValue() != 0) {
			String prefix = new StringBuffer().append(
					formatNumber(measuredValue())).append(" ").toString();
			if (useMetric)
				valueText = new StringBuffer().append(prefix)
						.append(getString(66)).toString();
			else
				valueText = new StringBuffer().append(prefix)
						.append(getString(68)).toString();
		} else
			valueText = "-";
		setStringEntry(0, valueText);
		int entry;
		String levelText;
		// raceTable holds 14 ints per race, and field 2 is the entry that is checked here.
		if (hasEntry(entry = raceTable[selectedRace * 14 + 2])
				&& isEntryUnlocked(entry))
			levelText = new StringBuffer().append("").append(
					levelForValue(entry)).toString();
		else
			levelText = "-";
		setStringEntry(1, levelText);
		if (measureStringWidth(layoutData[24][50][7] >> 4,
				expandStringCodes(text)) > 240) {
			setTitle(textId);
			titleScrolls = true;
		} else
			titleScrolls = false;
	}

	/**
	 * Only a title wider than titleMaxWidth (70) scrolls. It is drawn at the integer part of
	 * scrollOffset, and the direction flips when its right edge comes inside the text area or its
	 * left edge moves past 0.
	 */
	private static void drawScrollingText(int y) {
		int areaWidth = textAreaWidth();
		if (titleText != null) {
			if (titleWidth > titleMaxWidth) {
				drawTextLine(1, titleText,
						fromFixed(scrollOffset), y, 6);
				int right = fromFixed(scrollOffset) + titleWidth;
				int left = fromFixed(scrollOffset);
				// reverse direction at either edge
				if (right < areaWidth || left > 0) {
					edgePauseDone = false;
					scrollSpeed = -scrollSpeed;
				}
				// A new pause of 160 starts only after the previous pause has finished and a
				// reversal has cleared edgePauseDone.
				if (!edgePauseDone && scrollPauseTimer < 0)
					scrollPauseTimer = 160;
			} else
				drawTextLine(1, titleText, 0, y, 6);
		}
	}

	/**
	 * Each call takes 10 from the pause timer, so a pause of 160 holds the title still for 16
	 * calls (150 down to 0). The speed is set to zero only for this step and is then restored, so
	 * the direction is kept. Because the offset is reduced by the speed, a positive speed moves
	 * the title left.
	 */
	private static void updateScroll() {
		scrollPauseTimer -= 10;
		int savedSpeed = scrollSpeed;
		if (scrollPauseTimer >= 0) {
			scrollSpeed = 0;
		}
		if (scrollPauseTimer < 0)
			edgePauseDone = true;
		if (titleWidth > titleMaxWidth)
			scrollOffset -= scrollSpeed;
		scrollSpeed = savedSpeed;
	}

	private static void setMode(int mode) {
		switch (mode) {
		case 3:
		case 0:
			// Modes 0 and 3 start modeTimer at 500. Other modes leave it as it is.
			modeTimer = 500;
			break;
		}
		playerDisplayMode = mode;
	}

	/**
	 * Draws animation 0 of sprite 223 and then the speed digits from the ones digit leftward, with
	 * one digit every 10 pixels. shift centres the number (-1 for three digits, 3 for two, 8 for
	 * one, plus 4 in imperial). Example: 85 in metric gives shift 3, so the 5 is drawn at x 118,
	 * the 8 at 108 and the unit at 131.
	 */
	private static void drawPlayerScore() {
		if (playerDisplayMode == 4)
			return;
		drawSpriteAt(223, 0,
				(long) animTime, 120, 116, 0);
		int value = playerSpeedStep * 5;
		if (!useMetric)
			value = toImperial(value);
		int shift;
		if (value >= 100)
			shift = -1;
		else if (value >= 10)
			shift = 3;
		else
			shift = 8;
		if (!useMetric)
			shift += 4;
		sprites[232].setPalette(0);
		for (int digit = 2; digit >= 0; digit--) {
			// The ones digit is always drawn. The loop stops when the remaining value has no more
			// digits, as in 85, which becomes 8 and then 0, or 5, which becomes 0. Inner zeros
			// still show, so 100 draws 0, 0 and 1.
			if (digit != 2 && value % 10 == 0 && value / 10 % 10 == 0)
				break;
			sprites[232].drawFrame(
							GameCanvas.graphics, 0 + value
									% 10, 120
											+ digit * 10 - 19
									- shift,
							127, 0);
			value /= 10;
		}
		if (useMetric)
			sprites[232].drawFrame(GameCanvas.graphics, 10,
					134 - shift, 127, 0);
		else
			sprites[232].drawFrame(GameCanvas.graphics, 14,
					138 - shift, 127, 0);
	}

	/**
	 * Same layout as drawPlayerScore, but uses animation 7 and the rival's speed and display mode.
	 */
	private static void drawOtherScore() {
		if (rivalDisplayMode == 4)
			return;
		drawSpriteAt(223, 7,
				(long) animTime, 120, 116, 0);
		int value = rivalSpeedStep * 5;
		if (!useMetric)
			value = toImperial(value);
		int shift;
		if (value >= 100)
			shift = -1;
		else if (value >= 10)
			shift = 3;
		else
			shift = 8;
		if (!useMetric)
			shift += 4;
		sprites[232].setPalette(0);
		for (int digit = 2; digit >= 0; digit--) {
			if (digit != 2 && value % 10 == 0 && value / 10 % 10 == 0)
				break;
			sprites[232].drawFrame(
							GameCanvas.graphics, 0 + value
									% 10, 120
											+ digit * 10 - 19
									- shift,
							127, 0);
			value /= 10;
		}
		if (useMetric)
			sprites[232].drawFrame(GameCanvas.graphics, 10,
					134 - shift, 127, 0);
		else
			sprites[232].drawFrame(GameCanvas.graphics, 14,
					138 - shift, 127, 0);
	}

	// from + (to - from) * step / steps, in fixed point when requested
	private static int interpolate(int from, int to, int step,
			int steps, boolean fixedPoint) {
		if (fixedPoint)
			return add(from,
					divide(
							multiply(subtract(to, from), step), steps));
		// Example in plain ints: from 0 to 100 at step 3 of 4 gives 75. The division truncates
		// toward zero.
		return from
				+ (to - from) * step / steps;
	}

	/**
	 * Converts value to fixed point, multiplies it by fixedFactor, divides by divisor, adds offset
	 * (which is already in fixed point) and converts the result back.
	 */
	private static int scaleValue(int value, int divisor, int offset) {
		return fromFixed(
				add(
						divide(
								multiply(toFixed(value),
										fixedFactor), divisor),
						offset));
	}

	private static void resetTimer(int blinkDuration, int flashDuration) {
		blinkPeriod = blinkDuration;
		flashPeriod = flashDuration;
		flashPhase = 0;
		flashTimer = flashDuration;
		// blinkTimer starts at 0, so the first updateTimer call turns blinkOn on at once, while
		// the flash waits a full flashPeriod.
		blinkTimer = 0;
		blinkOn = 0;
	}

	private static void updateTimer() {
		blinkTimer -= frameDelta;
		flashTimer -= frameDelta;
		// The timer is reloaded with the full period and any overshoot is dropped. Example: with
		// blinkPeriod 300 and frameDelta 100, blinkOn turns on at the first call and off four
		// calls later.
		if (blinkTimer < 0) {
			blinkTimer = blinkPeriod;
			if (blinkOn == 0)
				blinkOn = 1;
			else
				blinkOn = 0;
		}
		if (flashTimer < 0) {
			// The flash alternates two phases of flashPeriod each, and flashToggle flips only when
			// entering phase 1, so it changes once every two periods.
			if (flashPhase == 0) {
				flashPhase = 1;
				flashTimer = flashPeriod;
				flashToggle = 1 - flashToggle;
			} else if (flashPhase == 1) {
				flashPhase = 0;
				flashTimer = flashPeriod;
			}
		}
	}

	private static final int identity(int value) {
		return value;
	}

	/**
	 * Scans 20 rows from startRow across the whole map width. A tile matches when its top four
	 * bits are 3 and its low 16 bits equal itemId. Returns the flat index row * mapWidth + column,
	 * or -1. startRow + 19 must stay inside tileMap.
	 */
	public static int findItemTile(int itemId, int startRow) {
		for (int rowOffset = 0; rowOffset < 20; rowOffset++) {
			int row = startRow + rowOffset;
			for (int column = 0; column < mapWidth; column++) {
				int index = row * mapWidth
						+ column;
				int tile;
				if (((tile = tileMap[index]) >> 28 & 0xf) == 3
						&& (tile & 0xffff) == itemId)
					return index;
			}
		}
		return -1;
	}

	public static void addEffect(int objectId, int data) {
		// An object that already has an active effect is not added a second time.
		for (int i = 0; i < 16; i++) {
			if (effects[i][0] == 1 && effects[i][1] == objectId)
				return;
		}
		// The new effect goes into freeEffectSlot. The pointer then moves to the next empty slot,
		// searching the other 15 in ring order, and stays where it is if none is empty.
		int slot = freeEffectSlot;
		for (int i = 0; i < 15; i++) {
			int next = (i + slot + 1) % 16;
			if (effects[next][0] == 0) {
				freeEffectSlot = next;
				break;
			}
		}
		effects[slot][0] = 1;
		effects[slot][1] = (short) objectId;
		effects[slot][2] = (short) data;
		// Saves the object's current frame and flags so that removeEffect can restore them.
		effects[slot][3] = objectFrames[objectId];
		effects[slot][4] = objectFlags[objectId];
		effects[slot][5] = 0;
		effects[slot][6] = 0;
	}

	public static void markSeen(int index) {
		seenFlags[index] = (byte) 1;
	}

	/**
	 * Restores the saved frame and flags only if the slot was in use, but always frees it. Moving
	 * freeEffectSlot down makes lower freed slots get reused first.
	 */
	private static void removeEffect(int slot) {
		if (effects[slot][0] != 0) {
			short objectId = effects[slot][1];
			effects[slot][5] = 0;
			effects[slot][6] = 0;
			objectFrames[objectId] = effects[slot][3];
			objectFlags[objectId] = effects[slot][4];
		}
		effects[slot][0] = 0;
		if (slot < freeEffectSlot)
			freeEffectSlot = slot;
	}

	/**
	 * menuTable is read in blocks of six rows, where the first row's [0] is the key. Returns the
	 * index of that header row, or -1.
	 */
	private static int findTableRow(int key) {
		for (int row = 0; row < menuTable.length; row += 6) {
			if (menuTable[row][0] == key)
				return row;
		}
		return -1;
	}

	private static int getTableValue(int key, int offset) {
		// offset 0 selects the first of the five rows after the header.
		int row = findTableRow(key) + 1 + offset;
		return menuTable[row][0];
	}

	private static int getTableTarget(int key, int offset) {
		int row = findTableRow(key) + 1 + offset;
		// Columns 1 and 2 of the selected row are the group and entry into menuTargets, and the
		// first int there is returned.
		int group = menuTable[row][1];
		int entry = menuTable[row][2];
		return menuTargets[group][entry][0];
	}

	private static boolean isUpPressed() {
		if (isKeyHeld(8) || isKeyHeld(1))
			return true;
		return false;
	}

	private static boolean isDownPressed() {
		if (isKeyHeld(10) || isKeyHeld(3))
			return true;
		return false;
	}

	private static boolean isLeftPressed() {
		if (isKeyHeld(11) || isKeyHeld(5))
			return true;
		return false;
	}

	private static boolean isRightPressed() {
		if (isKeyHeld(12) || isKeyHeld(4))
			return true;
		return false;
	}

	private static boolean isFirePressed() {
		if (isKeyHeld(14) || isKeyHeld(2))
			return true;
		return false;
	}

	/**
	 * True for the keys that isLeftPressed accepts as well as key 18.
	 */
	private static boolean isActionPressed() {
		if (isLeftPressed() || isKeyHeld(18))
			return true;
		return false;
	}

	/**
	 * The tapped variants test isKeyPressed on the same key pairs that the held variants test with
	 * isKeyHeld.
	 */
	private static boolean isUpTapped() {
		if (isKeyPressed(8) || isKeyPressed(1))
			return true;
		return false;
	}

	private static boolean isDownTapped() {
		if (isKeyPressed(10) || isKeyPressed(3))
			return true;
		return false;
	}

	private static boolean isRightTapped() {
		if (isKeyPressed(12) || isKeyPressed(4))
			return true;
		return false;
	}

	private static boolean isFireTapped() {
		if (isKeyPressed(14) || isKeyPressed(2))
			return true;
		return false;
	}

	private static boolean isSchemeZeroOrOne() {
		if (inputScheme == 0 || inputScheme == 1)
			return true;
		return false;
	}

	private static boolean isSchemeZeroOrTwo() {
		if (inputScheme == 0 || inputScheme == 2)
			return true;
		return false;
	}

	/**
	 * Creates the 240x320 back buffer once. Later calls return early while it exists.
	 */
	private static void ensureBuffer() {
		if (backBuffer != null)
			return;
		backBuffer = Image.createImage(240, 320);
		backGraphics = backBuffer.getGraphics();
		resetDirty();
	}

	private static void releaseBuffer() {
		backBuffer = null;
		backGraphics = null;
		clearDirty();
	}

	private static void resetDirty() {
		// The buffer only counts as valid when bufferEnabled is set.
		bufferValid = bufferEnabled;
		bufferDirty = false;
	}

	/**
	 * Does nothing without a back buffer. Otherwise it sets the buffer valid and not dirty.
	 */
	private static void markDirty() {
		if (backBuffer != null) {
			bufferValid = true;
			bufferDirty = false;
		}
	}

	private static void clearDirty() {
		bufferValid = false;
		bufferDirty = false;
	}

	private static void fillScreen() {
		clearArea(0, 0, 240, 320);
	}

	private static void drawGrayRect(Graphics g,
			int x, int y, int width,
			int height) {
		g.setColor(8421504);
		drawArea(x, y, width, height);
	}

	private static void fillRect(Graphics g, int x,
			int y, int width, int height, int color) {
		g.setColor(color);
		fillArea(x, y, width, height);
	}

	// fills with an ARGB colour, blending through the shared pixel buffer when translucent
	private static void fillTranslucentRect(Graphics g, int x,
			int y, int width, int height,
			int argb) {
		int alpha;
		// The top byte is alpha, so a colour with zero alpha draws nothing.
		if ((alpha = argb & ~0xffffff) == 0)
			return;
		g.setColor(argb & 0xffffff);
		// Alpha 0xFF is the only opaque case, and it takes a plain fill with no blending.
		if (alpha == -16777216)
			fillAreaOn(g, x, y, width,
					height);
		else {
			// The rectangle is clipped to the 240x320 screen before the pixel buffer is filled.
			int right = min(x + width, 240);
			int bottom = min(y + height, 320);
			int left = max(0, x);
			int top = max(0, y);
			int clippedWidth = right - left;
			int clippedHeight = bottom - top;
			if (clippedWidth > 0 && clippedHeight > 0) {
				int[] pixels = Sprite.pixelBuffer;
				int area;
				if ((area = clippedWidth * clippedHeight) <= pixels.length) {
					for (int i = 0; i < area; i++)
						pixels[i] = argb;
					drawRgb(g, pixels, clippedWidth,
							left, top, clippedWidth,
							clippedHeight, true);
				} else {
					// A rectangle larger than the buffer is drawn in strips of equal height from
					// one fill. Example: 240x100 with a 4096-int buffer gives strips of 17 rows,
					// so 5 strips cover 85 rows and a last strip covers the remaining 15.
					int rowsPerStrip = pixels.length / clippedWidth;
					int stripCount = clippedHeight / rowsPerStrip;
					int remainingRows = clippedHeight % rowsPerStrip;
					int stripArea = clippedWidth * rowsPerStrip;
					for (int i = 0; i < stripArea; i++)
						pixels[i] = argb;
					for (int strip = 0; strip < stripCount; strip++) {
						drawRgb(g, pixels, clippedWidth,
								left, top,
								clippedWidth, rowsPerStrip, true);
						top += rowsPerStrip;
					}
					if (remainingRows > 0)
						drawRgb(g, pixels, clippedWidth,
								left, top,
								clippedWidth, remainingRows, true);
				}
			}
		}
	}

	private static void drawSprite(int spriteId, int frame,
			int x, int y, int anchor) {
		// Missing sprites are skipped without drawing.
		if (sprites[spriteId] == null)
			return;
		sprites[spriteId].drawFrame(
				GameCanvas.graphics, frame, x,
				y, anchor);
	}

	private static void setSpritePalette(int spriteId, int palette) {
		sprites[spriteId].setPalette(palette);
	}

	/**
	 * Adds up the frame durations of one animation. Any exception is swallowed and the sum so far
	 * is returned, so a missing animation or sprite counts as 0.
	 */
	private static int totalFrameLength(Sprite sprite,
			int anim) {
		int total = 0;
		try {
			for (int frame = 0; frame < sprite
					.frameCount(anim); frame++)
				total += sprite.frameDuration(anim, frame);
		} catch (Exception exception) {
		}
		return total;
	}

	private static int getSpriteLength(int spriteId, int anim) {
		return totalFrameLength(sprites[spriteId], anim);
	}

	/**
	 * Walks the frames, adding each one's duration to frameStart, until a frame's [start, start +
	 * duration) contains time. It returns frameCount when no frame does. Example: with durations
	 * 100, 50 and 100, time 120 gives frame 1.
	 */
	private static int findFrameIndex(Sprite sprite,
			int anim, int time) {
		int frame = 0;
		int frameStart = 0;
		while (frame < (sprite.frameCount(anim)
				& 0xff)
				&& (time < frameStart || (time
						>= frameStart
						+ sprite
								.frameDuration(anim,
										frame)))) {
			frameStart += sprite.frameDuration(anim,
					frame);
			frame++;
		}
		return frame;
	}

	private static void drawAnimFrame(Sprite sprite,
			int anim, long time,
			int x, int y, int anchor) {
		if (sprite != null) {
			// For sprite 32, animations up to 56 with anim % 3 == 2 are drawn with palette 1,
			// which is reset to 0 after the draw.
			if ((sprite.equals(sprites[32])) && (anim % 3 == 2)
					&& anim <= 56)
				sprite.setPalette(1);
			int length;
			if ((length = totalFrameLength(sprite,
					anim)) > 0) {
				// Wrapping time by the total length makes the animation loop. An animation with a
				// total length of 0 draws nothing.
				time %= length;
				int frame = findFrameIndex(sprite,
						anim, (int) time);
				sprite.drawAnimationFrame(
						GameCanvas.graphics, anim, frame,
						x, y, anchor);
				if ((sprite.equals(sprites[32])) && (anim % 3 == 2)
						&& anim <= 56)
					sprite.setPalette(0);
			}
		}
	}

	private static void drawClampedFrame(int anim, long time,
			int y) {
		// Clamps time to the last unit of the animation so that it holds on its final frame
		// instead of looping. The frame is drawn at x 120.
		if (time >= totalFrameLength(sprites[8],
				anim))
			time = totalFrameLength(sprites[8],
					anim) - 1;
		drawAnimFrame(sprites[8], anim, time,
				120, y, 0);
	}

	public static void drawSpriteAt(int spriteId, int anim,
			long time, int x, int y,
			int anchor) {
		drawAnimFrame(sprites[spriteId], anim, time,
				x, y, anchor);
	}

	private static int rowY(int row) {
		// Example: with lineHeight 12 and spacing 2, row 3 is at y 40.
		return (fonts[1].lineHeight() + fonts[1].lineSpacing()) * row
				- fonts[1].lineSpacing();
	}

	private static int measureText(int textId) {
		return measureStringWidth(1, getString(textId));
	}

	private static int measureStringWidth(int fontId,
			String text) {
		// measure stores its result in Sprite.lastWidth, so the width has to be read before
		// anything else is measured.
		fonts[fontId].measure(text);
		return Sprite.lastWidth();
	}

	private static void setFontPalette(int fontId, int palette) {
		fonts[fontId].setPalette(palette);
	}

	// top byte (alpha) of each entry of the sprite's first data block
	private static byte[][] extractPixelBytes(int spriteId) {
		Sprite sprite;
		// Every row is sized from the length of the first row of the first block. The byte cast
		// makes values above 127 come out negative.
		byte[][] result = new byte[(sprite = sprites[spriteId]).rowCount][sprite.imageData[0][0].length];
		for (int row = 0; row < sprite.rowCount; row++) {
			for (int column = 0; column < sprite.imageData[0][0].length; column++)
				result[row][column] = (byte) (sprite.imageData
						[0][row][column] >> 24);
		}
		return result;
	}
}
