/*
 * Runs the menu and shop screens of a racing game on a fixed 128-pixel-wide canvas, with all state
 * held in static fields shared by every method. Popups are opened with openPopup or
 * showPopupMessage, optionally grown by stepPopupShow, and painted by drawPopup. Menu rows are
 * appended with createRow and opened with formatItem, which wraps their text for keyAction to
 * scroll. Number formatting writes into the shared buffer sb2, which the draw methods then read,
 * so each format call replaces the previous text. setShopState moves the shop through its states,
 * applies purchases and calls resolveCompletion, which adds newly earned reward bits to bestRank2
 * and saves them.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
	private static int[] time0;
	private static int[] decorationsIDX;
	private static int[] itemSizes;
	private static int[][] levelTable;
	private static int[] challengeBars;
	private static int[] tickDurations;
	private static int[][] cars;
	static Graphics screenGraphics = null;
	static Graphics backGraphics = null;
	static byte[] gameAttrsValues;
	private static byte[] tmpSaveRMS;
	private static boolean battleMode;
	private static boolean altMode;
	private static boolean paused = false;
	private static boolean paused2 = false;
	private static int frameDelta = 0;
	private static long buttonState = 0L;
	private static boolean keyPressed;
	private static Image buffer;
	private static boolean needRedraw2;
	static int lapCount;
	private static int menuCursor;
	private static int subCursor;
	private static int listCursor;
	private static boolean menuFlag;
	private static byte currentTab;
	private static int cursorX;
	private static int cursorY;
	private static int accumulator;
	private static boolean metricUnits;
	private static long elapsedTime;
	static int dirtyMask;
	private static PngSprite[] activeSprites;
	private static Image[][] carImages;
	static int activeItems;
	static PngSprite[] shopFonts;
	static int cursorIndex;
	static int lastKey;
	private static byte[] images;
	static int[] levelStars;
	static int lives;
	public static boolean dirty;
	private static int bestLap;
	private static int bestTime;
	private static boolean cardPlayed;
	private static PngSprite[] buttonsD;
	private static boolean needRedraw;
	/**
	 * Shared text buffer: formatTime, drawTime and appendFormattedTime clear and refill it, so its
	 * contents are only valid until the next of those calls.
	 */
	private static StringBuffer sb2;
	private static PngSprite[] activeFonts;
	private static int flagBits;
	private static String currentText2;
	private static int bonusValue;
	private static boolean autoMarkRead;
	private static boolean isMenuOpen;
	private static int selectedRow;
	/**
	 * Per-index animation flags: setAnimState writes 1 to the newly active index and 2 to the one
	 * it replaces, and tickAnimation writes 2 once 120 units have passed.
	 */
	private static int[] animStates;
	private static long stateElapsed;
	private static int activeState;
	/**
	 * Holds the popup phase, not a count: 0 means hidden (drawPopup skips), 1 means growing in
	 * stepPopupShow, 2 means fully shown with text.
	 */
	private static int totalCars;
	private static int popupTimer;
	private static int popupX;
	private static int popupY;
	private static int popupWidth;
	private static int popupHeight;
	private static int popupTargetWidth;
	private static int popupTargetHeight;
	private static String nameText;
	private static String helpText;
	private static int linesCount;
	private static int scrollPX;
	private static int helpLines2;
	private static int itemTotal;
	/**
	 * Four ints per row at index 4*row: read flag, type, item, and the h argument; sized for five
	 * rows.
	 */
	private static int[] colorTable2;
	/**
	 * Two strings per row at index 2*row: the row text and its value.
	 */
	private static String[] helpLines;
	private static int bestRank2;
	/**
	 * Reward bits found by the latest resolveCompletion call, reduced to those not already in
	 * bestRank2.
	 */
	private static int newBits;
	private static int earnedBits;
	public static int time;
	private static int firstSlot;
	private static int[] carData;
	private static int[] itemData;
	private static int keyValue;
	private static int[] colorPalette;
	private static String name2;
	private static String[] slotLabels;
	private static int headerIcon;
	private static int baseDuration;
	/**
	 * Offsets into carData (multiples of 5) for cars that have a positive price and are not yet
	 * flagged, rebuilt by buildSelectableCars.
	 */
	private static int[] enabledCars;
	/**
	 * Offsets into itemData (multiples of 3) for items with a positive price whose bit is not yet
	 * set in flagBits.
	 */
	private static int[] enabledOpponents;
	private static int step;
	private static int myHealth;
	private static int targetHealth;
	private static int step2;
	private static boolean leftSide;
	private static int pendingAction;
	private static boolean forceFlag;
	private static boolean shopReady;
	private static int selectedOption;
	private static int[] carStats;
	private static int[] carStats2;
	private static int cellCount;
	private static int bitIndex;
	private static boolean leftArrowPressed;
	private static boolean rightArrowPressed;
	private static boolean cardSelected;

	/**
	 * Returns true while an animation state is active and retires it once stateElapsed reaches 120
	 * after adding frameDelta, so it must be called once per frame to advance the timer.
	 */
	private static boolean tickAnimation() {
		if(activeState != -1) {
			if((stateElapsed += frameDelta) >= 120L) {
				animStates[activeState] = 2;
				activeState = -1;
			}
			return true;
		}
		return false;
	}

	private static void setAnimState(int newState) {
		// Re-selecting the current state does nothing, so its timer is not restarted.
		if(newState != activeState) {
			if(activeState != -1) {
				animStates[activeState] = 2;
			}
			activeState = newState;
			animStates[activeState] = 1;
			stateElapsed = 0L;
		}
	}

	/**
	 * resetPopup runs last, so the popup is left at its full target size in phase 2 and
	 * stepPopupShow returns false until phase 1 is set again.
	 */
	private static void openPopup(int y, int targetWidth, int targetHeight) {
		totalCars = 1;
		popupTimer = 50;
		popupX = 64;
		popupY = y;
		popupWidth = 0;
		popupHeight = 0;
		popupTargetWidth = targetWidth;
		popupTargetHeight = targetHeight;
		nameText = null;
		resetPopup();
	}

	private static void showPopupMessage(int y, int height, String message) {
		openPopup(y, 110, height);
		// Wrapping at 102 inside a 110-wide box leaves four pixels of margin on each side.
		nameText = activeFonts[0].wrapText(message, 102);
	}

	/**
	 * Grows the popup linearly over 50 units of delta: from timer 50 with delta 10, the timer
	 * drops to 40, t is 10, and a 110-wide target gives width 10*110/50 = 22.
	 */
	private static boolean stepPopupShow(int delta) {
		int t;
		switch(totalCars) {
			case 1:
				popupTimer -= delta;
				// Clamping to zero before computing t makes the last step land exactly on the
				// target size even when delta overshoots.
				if(popupTimer <= 0) {
					popupTimer = 0;
					totalCars = 2;
				}
				t = 50 - popupTimer;
				popupWidth = t * popupTargetWidth / 50;
				popupHeight = t * popupTargetHeight / 50;
				return true;
			default:
				return false;
		}
	}

	private static void resetPopup() {
		popupWidth = popupTargetWidth;
		popupHeight = popupTargetHeight;
		popupTimer = 0;
		totalCars = 2;
	}

	private static void drawPopup() {
		if(totalCars == 0) {
			return;
		}
		// The popup is centred on popupX and popupY, so halving the current size keeps it centred
		// while it grows.
		int x = popupX - (popupWidth >> 1);
		int y = popupY - (popupHeight >> 1);
		if(popupWidth != 0) {
			backGraphics.setColor(0);
			// The black border sits one pixel outside the fill on every side.
			drawRect(x - 1, y - 1, popupWidth + 1, popupHeight + 1);
			backGraphics.setColor(14695477);
			fillRect(x, y, popupWidth, popupHeight);
			// Text is drawn only in phase 2, so a growing box stays empty until it reaches full
			// size.
			if(totalCars == 2 && nameText != null) {
				activeFonts[0].setPalette(0);
				drawStringShadow(nameText, popupX - 4, popupY, 3);
			}
		}
	}

	private static int createFormattedRow(int h, String label, String value) {
		// Type 1 rows are the ones selectRow reports as selectable.
		return createRow(h, label, value, 1, 314);
	}

	private static void createToggleRow(String label, String value, boolean enabled) {
		createRow(-1, label, value, 0, enabled ? 315 : -1);
	}

	// Each row takes four ints (read flag, type, icon, target) and two strings (text, value).
	private static int createRow(int h, String text, String value, int ax, int item) {
		if(colorTable2 == null) {
			colorTable2 = new int[20];
			helpLines = new String[10];
		}
		// With arrays of 20 ints and 10 strings, only itemTotal values 0 to 4 fit; a sixth row
		// before itemTotal is reset indexes past the end.
		int idx = 4 * itemTotal;
		// A row starts marked as read only when the menu is open and autoMarkRead is set; creating
		// a row while the menu is closed also clears autoMarkRead.
		if(isMenuOpen && autoMarkRead) {
			colorTable2[idx] = 1;
		}
		else {
			colorTable2[idx] = 0;
		}
		if(!isMenuOpen) {
			autoMarkRead = false;
		}
		colorTable2[idx + 1] = ax;
		colorTable2[idx + 3] = h;
		colorTable2[idx + 2] = item;
		int ll = 2 * itemTotal;
		helpLines[ll] = text;
		helpLines[ll + 1] = value;
		itemTotal++;
		// linesCount rises for every row created and falls in formatItem the first time an unread
		// row is opened.
		linesCount++;
		// Returns the index of the row just added.
		return itemTotal - 1;
	}

	private static boolean selectRow() {
		if(colorTable2 != null) {
			int idx = 4 * selectedRow;
			if(colorTable2[idx + 1] != 1) {}
			else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Wraps the row text to 90 pixels and counts wrapped lines as one more than the number of
	 * newline characters, so keyAction knows how far it may scroll.
	 */
	private static void formatItem(int keyIndex) {
		int idx = keyIndex << 1;
		if(helpLines == null) return;
		String itemDescr = helpLines[idx];
		helpText = activeFonts[0].wrapText(itemDescr, 90);
		helpLines2 = 1;
		for(int i = 0; i < helpText.length(); i++) {
			if(helpText.charAt(i) == '\n') helpLines2++;
		}
		idx = keyIndex << 2;
		// Only the first opening of an unread row lowers linesCount, so opening it again does not
		// count twice.
		if(colorTable2[idx] == 0) {
			colorTable2[idx] = 1;
			linesCount--;
		}
		scrollPX = 0;
	}

	private static boolean keyAction(int key) {
		if(key != 3 && key != 3) {
			// Scrolling stops at helpLines2 - 4, keeping four lines on screen: with 7 wrapped
			// lines scrollPX can reach 3.
			if((key == 9 || key == 9) && scrollPX < helpLines2 - 4) {
				scrollPX++;
				setAnimState(1);
				return true;
			}
		} else if(scrollPX > 0) {
			scrollPX--;
			setAnimState(0);
			return true;
		}
		return false;
	}

	/**
	 * Maps slot indices 0 to 9 to text entry IDs for drawControlRow; any other index gives 0.
	 */
	private static int makeIntID(int id) {
		switch(id) {
			case 0:
				return 459;
			case 1:
				return 460;
			case 2:
				return 462;
			case 3:
				return 463;
			case 4:
				return 465;
			case 5:
				return 466;
			case 6:
				return 467;
			case 7:
				return 468;
			case 8:
				return 469;
			case 9:
				return 470;
			default:
				return 0;
		}
	}

	/**
	 * Maps slot indices 0 to 9 to tiles in buttonsD[10]; -1 for any other index tells
	 * drawControlRow to skip the slot.
	 */
	private static int getControlImageID(int keyIndex) {
		switch(keyIndex) {
			case 0:
				return 23;
			case 1:
				return 38;
			case 2:
				return 42;
			case 3:
				return 5;
			case 4:
				return 44;
			case 5:
				return 14;
			case 6:
				return 7;
			case 7:
				return 50;
			case 8:
				return 3;
			case 9:
				return 54;
			default:
				return -1;
		}
	}

	/**
	 * Builds a two-digit "hh/mm/ss" string in sb2 without drawing it, so 9, 5, 30 gives
	 * "09/05/30".
	 */
	private static void drawTime(int hour, int min, int sec) {
		sb2.delete(0, sb2.length());
		if(hour < 10) {
			sb2.append("0");
		}
		sb2.append(hour);
		sb2.append("/");
		if(min < 10) {
			sb2.append("0");
		}
		sb2.append(min);
		sb2.append("/");
		if(sec < 10) {
			sb2.append("0");
		}
		sb2.append(sec);
	}

	private static void drawControlRow(int x, int y) {
		int rowY = 17;
		// Shows four slots starting at firstSlot, each 24 pixels below the last.
		for(int controlIDX = firstSlot; controlIDX < firstSlot + 4; controlIDX++) {
			int imgID = getControlImageID(controlIDX);
			if(imgID != -1) {
				int w = buttonsD[10].getWidth(imgID);
				int h = buttonsD[10].getFrameHeight(imgID) + 7;
				// A slot counts as complete when its bit in bestRank2 is set; incomplete slots
				// show tile 24 in place of their own tile.
				boolean complete = ((bestRank2 >> controlIDX) & 1) == 1;
				if(complete) {
					buttonsD[10].drawTile(backGraphics, getControlImageID(controlIDX), 26 - w + 5, rowY + 15 - (h >> 1) - -5);
				} else {
					buttonsD[10].drawTile(backGraphics, 24, 26 - w + 5, rowY + 15 - (h >> 1) - -5);
				}
				String txt = activeFonts[0].wrapText(ResourceManager.entryAsString(makeIntID(controlIDX)), 108);
				drawStringShadow(txt, 26 - (w >> 1) + 10, rowY + 15 - (h >> 1) + 3, 2);
				rowY += 24;
			}
		}
	}

	private static boolean resolveCompletion() {
		int place = lives;
		// Race results count only when dirty is set; the collection checks below run on every
		// call.
		if(dirty) {
			if(lapCount == 3 && cardPlayed) {
				if(place == 0) {
					// A first place records bitIndex in earnedBits, and bit 4 is added once every
					// one of the cellCount indices has been recorded.
					if((earnedBits & 1 << bitIndex) == 0) earnedBits |= 1 << bitIndex;
					newBits |= 8;
					boolean allEarned = true;
					for(int i = 0; i < cellCount; i++) {
						if((earnedBits & 1 << i) == 0) {
							allEarned = false;
							break;
						}
					}
					if(allEarned) newBits |= 4;
				} else if(place == 1) {
					newBits |= 16;
				} else if(place == 2) {
					newBits |= 512;
				}
			}
			if(time >= 245760) {
				newBits |= 32;
			}
			if(lapCount == 4 && cardPlayed) {
				newBits |= 64;
			}
		}
		boolean allMarked = true;
		for(int i = 0; i < cellCount; i++) {
			if(!isRowMarked(i)) {
				allMarked = false;
				break;
			}
		}
		if(allMarked) newBits |= 256;
		boolean allUnlocked = true;
		for(int i = 0; i < 5; i++) {
			if(!hasUnlock(i)) {
				allUnlocked = false;
				break;
			}
		}
		if(allUnlocked) newBits |= 128;
		boolean allFlagged = true;
		for(int i = 0; i < 5; i++) {
			if(!isFlagged(i)) {
				allFlagged = false;
				break;
			}
		}
		if(allFlagged) newBits |= 2;
		// keep only the bits that were not earned before
		int lives2 = newBits;
		// Example: with bestRank2 0110 and newBits 0011, the XOR gives 0101 and the AND with the
		// old newBits leaves 0001.
		newBits ^= bestRank2;
		newBits &= lives2;
		bestRank2 |= newBits;
		// Bit 0 is granted once bits 1 through 9 are all held and bit 0 is not, and it then counts
		// as new as well.
		if((bestRank2 & 1022) == 1022 && (bestRank2 & 1) == 0) {
			newBits |= 1;
			bestRank2 |= newBits;
		}
		// The career is saved even when nothing new was earned.
		saveCareer();
		if(newBits == 0) {
			return false;
		}
		return true;
	}

	private static void drawCarDetail(boolean flag) {
		int h = 78;
		// carData uses five ints per car: offset 1 is the ID checked by hasUnlock and isFlagged,
		// and offset 2 is the index of its sprite in buttonsD.
		int keyIndex = keyValue * 5;
		int foto2ID = carData[keyIndex + 1];
		int foto3ID = carData[keyIndex + 2];
		PngSprite tmpImage = buttonsD[foto3ID];
		boolean active = hasUnlock(foto2ID);
		active = active && isFlagged(foto2ID);
		// The arrows and palette swatches appear only for a car that is both unlocked and flagged.
		if(active) {
			if(!leftArrowPressed) {
				activeSprites[13].drawSprite(screenGraphics, 4, 113, 50, 0);
			} else {
				activeSprites[13].drawSprite(screenGraphics, 5, 113, 50, 0);
			}
			for(int i = 0; i < tmpImage.paletteCount; i++) {
				// The selected palette entry gets a larger rectangle drawn behind its swatch as a
				// highlight; swatches are stacked four pixels apart.
				if(i == carStats[keyValue]) {
					backGraphics.setColor(0xff);
					backGraphics.fillRect(109, 55 + (i << 2), 8 + 1, 4 + 1);
				}
				backGraphics.setColor(colorPalette[i]);
				backGraphics.fillRect(110, 56 + (i << 2), 6 + 1, 2 + 1);
			}
			if(!rightArrowPressed) {
				activeSprites[13].drawSprite(screenGraphics, 6, 113, 55 + (tmpImage.paletteCount << 2) + 2 + 3, 0);
			} else {
				activeSprites[13].drawSprite(screenGraphics, 7, 113, 55 + (tmpImage.paletteCount << 2) + 2 + 3, 0);
			}
		}
		selectedOption = carStats[keyValue];
		tmpImage.setPalette(selectedOption);
		if(keyValue == 4) {
			tmpImage.drawTile(backGraphics, 1, 64, h);
		} else {
			tmpImage.drawTile(backGraphics, 0, 64, h);
		}
		// A car that is not unlocked gets an overlay drawn over its picture.
		if(!hasUnlock(foto2ID)) {
			buttonsD[12].drawTile(backGraphics, 0, 64, 69);
		}
		// carStats2 uses seven ints per car, so the stats of car 2 start at index 14.
		keyIndex = keyValue * 7;
		backGraphics.setColor(0);
		backGraphics.fillRect(64 + 7, 13, 56, 33);
		backGraphics.fillRect(0, 90, 128, 28);
		backGraphics.setColor(0xff0000);
		backGraphics.drawLine(0, 90, 128, 90);
		backGraphics.drawLine(0, 108, 128, 108);
		activeFonts[0].setPalette(0);
		activeFonts[0].drawText(backGraphics, slotLabels[0], 64, 93, 3);
		activeFonts[0].setCurrentPalette(2);
		activeFonts[0].drawText(backGraphics, new StringBuffer().append(" ").append(carStats2[keyIndex]).toString(), 64, 101, 3);
		activeFonts[0].setPalette(0);
		activeFonts[0].drawText(backGraphics, new StringBuffer().append(ResourceManager.entryAsString(300)).append(" ").append(carStats2[keyIndex + 1]).append(" ").append(ResourceManager.entryAsString(306)).toString(), 64, 111, 3);
		// imperial units convert km/h to mph
		int accel = metricUnits ? carStats2[keyIndex + 2] : carStats2[keyIndex + 2] * 6214 / 10000;
		activeFonts[0].drawText(backGraphics, new StringBuffer().append("").append(accel).append(" ").append(ResourceManager.entryAsString(metricUnits ? 22 : 23)).toString(), 97, 28, 3);
		PngSprite tmp = activeFonts[0];
		Graphics tmpg = backGraphics;
		StringBuffer tmpsb = new StringBuffer().append(" ");
		String engineDisplay;
		// Only the listed values at offset 3 map to an engine label; any other value shows the
		// fallback text.
		switch(carStats2[keyIndex + 3]) {
			case 4936:
			case 5998:
			case 4843:
				engineDisplay = "V8";
				break;
			case 4037:
			case 2953:
				engineDisplay = "V12";
				break;
			default:
				engineDisplay = "Unknow";
		}
		tmp.drawText(tmpg, tmpsb.append(engineDisplay).toString(), 97, 18, 3);
		// Offset 4 holds tenths, so 45 is shown as "4.5".
		activeFonts[0].drawText(backGraphics, new StringBuffer().append(metricUnits ? ResourceManager.entryAsString(303) : ResourceManager.entryAsString(304)).append(" ").append(carStats2[keyIndex + 4] / 10).append(".").append(carStats2[keyIndex + 4] % 10).append(" ").append(ResourceManager.entryAsString(309)).toString(), 97, 38, 3);
		drawHudLayer(cardSelected && hasUnlock(foto2ID) && isFlagged(foto2ID), true);
	}

	private static void showTextWithValue(int screen, int key, int value) {
		int[] b = new int[1];
		b[0] = value;
		setMessageLines(screen, key, b);
	}

	/**
	 * Stores the header icon, looks up the header text and one label per key, and leaves them in
	 * name2 and slotLabels for later drawing.
	 */
	private static void setMessageLines(int img, int headerKey, int[] keys) {
		headerIcon = img;
		name2 = ResourceManager.entryAsString(headerKey);
		activeFonts[0].measureText(name2);
		if(headerIcon != -1) {
			buttonsD[6].getWidth(headerIcon);
		}
		slotLabels = new String[keys.length];
		for(int i = 0; i < slotLabels.length; i++) {
			slotLabels[i] = ResourceManager.entryAsString(keys[i]);
		}
	}

	private static void drawHeader(int x, int y, int menu) {
		// Loads sprite 13 from resource "/11" on first use; a failed load is ignored here.
		if(activeSprites[13] == null) {
			try {
				ResourceManager.openResource("/11");
				storeSprite(13, false);
				ResourceManager.closeStream();
			} catch(Exception ee) {}
		}
		int leftW = activeSprites[13].getRawWidth(6);
		backGraphics.setColor(0xff0000);
		activeSprites[13].drawSprite(screenGraphics, 18, leftW / 2, 0, 0);
		// The bar between the two end caps spans 128 - 3*leftW pixels, starting 1.5 cap widths
		// from the left edge, with a six-pixel gradient strip under it.
		backGraphics.fillRect(leftW * 3 / 2, 0, 128 - leftW * 3, 6);
		fillGradientRect(backGraphics, leftW * 3 / 2, 6, 128 - leftW * 3, 6, -489360, -65536, 2);
		activeSprites[13].drawSprite(screenGraphics, 19, 128 - leftW * 3 / 2, 0, 0);
		activeFonts[0].setPalette(1);
		drawStringById(x, y, 1, 5 + 12);
		activeFonts[0].setPalette(0);
	}

	private static void drawTimeLabel() {
		activeFonts[0].drawText(backGraphics, currentText2, 128 - 1, 5, 24);
		appendFormattedTime(bonusValue, ',');
		activeFonts[0].drawText(backGraphics, sb2.toString(), 128 - 1, 12, 24);
	}

	private static void drawBottomBar() {
		backGraphics.setColor(8650752);
		backGraphics.fillRect(0, 126 - 8, 128, 10);
	}

	/**
	 * Left-pads to three digits, so 7 becomes "007" and 45 becomes "045".
	 */
	private static void appendThreeDigits(int k) {
		if(k < 100) {
			sb2.append(0);
		}
		if(k < 10) {
			sb2.append(0);
		}
		sb2.append(k);
	}

	// Writes the value with a separator between each group of three digits.
	private static void formatTime(int value, char sep) {
		sb2.delete(0, sb2.length());
		int h;
		if((h = value / 1000000) != 0) {
			sb2.append(h);
			sb2.append(sep);
			value -= h * 1000000;
		}
		int m;
		// The thousands group is also written when only the millions group is non-zero, so 1000005
		// gives "1,000,005".
		if((m = value / 1000) != 0 || h != 0) {
			if(h != 0) {
				appendThreeDigits(m);
			} else {
				sb2.append(m);
			}
			sb2.append(sep);
			value -= m * 1000;
		}
		if(m == 0 && h == 0) {
			sb2.append(value);
			return;
		}
		appendThreeDigits(value);
	}

	/**
	 * Leaves the grouped number followed by a space and text entry 262 in sb2.
	 */
	private static void appendFormattedTime(int value, char sep) {
		formatTime(value, sep);
		String tmp = sb2.toString();
		sb2.delete(0, sb2.length());
		sb2.append(tmp);
		sb2.append(new StringBuffer().append(" ").append(ResourceManager.entryAsString(262)).toString());
	}

	/**
	 * Records the new state in step, sets the soft keys, and requests a redraw; the soft key stays
	 * 10 unless a case changes it.
	 */
	private static void setShopState(int state) {
		int ticks = ticksForDelta(frameDelta);
		int softKey = 10;
		switch(state) {
			case 0:
				// The idle state snaps the shown amount to its target and hides any popup.
				myHealth = targetHealth;
				totalCars = 0;
				// Soft key 294 is offered only when the side being shown (leftSide for cars,
				// otherwise items) has something for sale.
				if(enabledCars.length > 0 && leftSide || enabledOpponents.length > 0 && !leftSide) {
					softKey = 294;
				}
				shopReady = true;
				break;
			case 1:
				if(leftSide) {
					showPopupMessage(80, 40, ResourceManager.entryAsString(291));
				} else {
					showPopupMessage(80, 40, ResourceManager.entryAsString(292));
				}
				softKey = 258;
				shopReady = true;
				break;
			case 2:
				{
					int itemID;
					int price;
					if(leftSide) {
						int offset = enabledCars[selectedRow];
						itemID = carData[offset + 1];
						price = carData[offset + 3];
						showPopupMessage(80, 40, ResourceManager.entryAsString(286));
					} else {
						int offset = enabledOpponents[selectedRow];
						itemID = itemData[offset];
						price = itemData[offset + 2];
						showPopupMessage(80, 40, ResourceManager.entryAsString(287));
					}
					try {
						ResourceManager.stopSound();
						ResourceManager.playSound(10, 1);
					} catch(Exception e) {}
					// The remaining amount is computed from the shown value myHealth before
					// targetHealth is updated.
					int remaining = myHealth - price;
					setBonusValue(remaining);
					if(leftSide) {
						setFlagged(itemID);
						buildSelectableCars();
					} else {
						// Buying an item sets its bit in flagBits, which removes it from the list
						// rebuilt just below.
						flagBits |= 1 << itemID;
						saveCareer();
						buildAvailableOpponents();
						if(pendingAction >= 0) {
							// Offset 1 of the bought item decides an extra effect: 395 clears the
							// best lap and time, 396 sets forceFlag, and 397 unlocks every car in
							// cars.
							switch(itemData[pendingAction + 1]) {
								case 395:
									bestLap = -1;
									bestTime = -1;
									saveCareer();
									break;
								case 396:
									forceFlag = true;
									saveCareer();
									break;
								case 397:
									{
										int[][] allCars = cars;
										for(int i = 0; i < allCars.length; i++) {
											if(!hasUnlock(allCars[i][0])) {
												unlockItem(allCars[i][0]);
											}
										}
										saveCareer();
										break;
									}
								default:
									break;
							}
						}
						// The pending action is cleared after every item purchase, so it is
						// applied at most once.
						pendingAction = -1;
					}
					resolveCompletion();
					// the shown amount counts down to the new value
					step2 = baseDuration / ticks;
					if(remaining < myHealth) {
						step2 = -step2;
					}
					targetHealth = remaining;
					selectedRow = 0;
					softKey = 257;
					shopReady = false;
					break;
				}
			case 3:
				showPopupMessage(80, 40, ResourceManager.entryAsString(289));
				softKey = 257;
				shopReady = false;
				break;
			case 4:
				{
					int offset = enabledCars[selectedRow];
					int itemID = carData[offset + 1];
					// A car that is not unlocked shows a popup and the shop waits; an unlocked one
					// passes to state 1.
					if(leftSide && !hasUnlock(itemID)) {
						showPopupMessage(80, 40, ResourceManager.entryAsString(293));
						shopReady = false;
						break;
					}
					if(leftSide && hasUnlock(itemID)) {
						setShopState(1);
						return;
					}
					break;
				}
			default:
				break;
		}
		setSoftKeys(51, softKey);
		step = state;
		needRedraw = true;
	}

	private static void drawShopItem(int x, int y, int itemID, int labelKey, int price, boolean active) {
		if(active) {
			backGraphics.setColor(0xff0000);
			// Item rows are drawn 25 pixels high; car rows are 21 pixels high and use a second
			// fill colour for cars that are not unlocked.
			if(!leftSide) {
				backGraphics.drawRect(0, y - 1, 127, 25);
				backGraphics.setColor(16747146);
				fillRect(1, y, 126, 24);
			} else {
				backGraphics.drawRect(0, y, 127, 21);
				if(hasUnlock(itemID)) {
					backGraphics.setColor(16747146);
				} else {
					backGraphics.setColor(8289918);
				}
				fillRect(1, y + 1, 126, 20);
			}
		}
		drawStringShadow(fitText(ResourceManager.entryAsString(labelKey), 0, 128), 0, y, 20);
		// A price of -1 means the row shows no price.
		if(price != -1) {
			appendFormattedTime(price, ',');
			if(active) {
				// The highlighted price gets palette 1 for items or unlocked cars and palette 2
				// for locked cars; rows that are not highlighted always use palette 2.
				if(hasUnlock(itemID) && leftSide || !leftSide) {
					shopFonts[0].setCurrentPalette(1);
				} else {
					shopFonts[0].setCurrentPalette(2);
				}
			} else {
				shopFonts[0].setCurrentPalette(2);
			}
			if(!leftSide) {
				activeFonts[0].drawText(backGraphics, sb2.toString(), 118, y + 9 + 2, 24);
			} else {
				activeFonts[0].drawText(backGraphics, sb2.toString(), 118, y + 9, 24);
			}
			shopFonts[0].setCurrentPalette(0);
		}
	}

	private static void buildAvailableOpponents() {
		// itemData uses three ints per item: the ID whose bit is tested in flagBits, the action
		// read in setShopState, and the price.
		int[] tmp = new int[itemData.length / 3];
		int k = 0;
		for(int i = 0; i < itemData.length; i += 3) {
			// Only items with a positive price whose bit is not yet set are offered; the stored
			// value is the offset of the item's first int.
			if(itemData[i + 2] > 0 && (flagBits & (1 << itemData[i])) == 0) {
				tmp[k++] = i;
			}
		}
		enabledOpponents = new int[k];
		System.arraycopy(tmp, 0, enabledOpponents, 0, k);
	}

	private static void buildSelectableCars() {
		int[] tmp = new int[carData.length / 5];
		int k = 0;
		for(int i = 0; i < carData.length; i += 5) {
			// A car is offered when its price at offset 3 is positive and its ID at offset 1 is
			// not yet flagged.
			if(carData[i + 3] > 0 && !isFlagged(carData[i + 1])) {
				tmp[k++] = i;
			}
		}
		enabledCars = new int[k];
		System.arraycopy(tmp, 0, enabledCars, 0, k);
	}
}
