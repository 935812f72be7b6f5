/*
 * Drives four menu screens on one full-screen canvas: a two-list picker with a counting value at
 * the top, a four-slot picker with three bar charts per slot, a four-row grid menu and a
 * three-column row for the chosen grid row. Each handler takes an event code and is expected to
 * get enter first, then input ticks and renders. Enter sets up the lists, cursors and texts that
 * input and render read. All state lives in shared static fields, so the row chosen on the grid
 * menu (currentBit) and cursorRow and cursorCol pick the cell that the later screens read. Input
 * only changes state and sets needsRedraw, and render repaints when it or forceRedraw is set.
 * Screen changes go through handleCommand with numeric codes.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all handlers share one set of state whichever instance runs them;
 * updateSelectScreen is the only instance method shown.
 */
public final class SoundSettings extends FullCanvas implements Runnable {
	private static int[] colorTable3;
	private static int[][] levelGrid;
	private static int[] carStats2;
	private static int[] offsetX;
	private static int[] hitCounts;
	private static int[] frameTimers;
	static Graphics screenGraphics = null;
	static Graphics backBuffer = null;
	private static DirectGraphics directGraphics = null;
	static byte[] dataBytes;
	private static byte[] flags2;
	private static boolean confirmPressed;
	private static boolean paused;
	private static boolean paused2 = false;
	private static boolean loaded = false;
	private static int frameCounter = 0;
	/**
	 * The slot screen draws its status line only while the low nine bits of this value are 255 or
	 * less, which is half of every 512 values.
	 */
	private static long keyState = 0L;
	private static int lastKey;
	private static int cursorY;
	/**
	 * Every render branch ORs this with needsRedraw, so setting it makes a screen repaint even
	 * when its own input changed nothing.
	 */
	private static boolean forceRedraw;
	private static Graphics offscreenGraphics;
	private static Image carImage;
	private static Image background;
	private static int[] cursorStack;
	private static int stackDepth;
	private static int countdownTicks;
	private static byte[] saveBuffer;
	static int gameMode;
	private static int careerLosses;
	private static int menuCount;
	private static boolean soundOn;
	private static byte modeByte;
	private static int menuTimer;
	private static int menuValue;
	private static int menuLimit;
	private static boolean firstRun = true;
	static int screenState;
	private static long startTime;
	private static Actor2[] panels;
	static Actor2[] labelFonts;
	static int activeIndex;
	private static int[] cellTypes;
	private static int careerStage;
	private static int[][] bonusTable;
	private static int bonusType;
	private static int eventTrigger;
	private static int eventPriority;
	private static int bonusRow;
	private static String descriptionText;
	private static String footerText;
	private static int itemIndex2;
	private static boolean canSelect;
	private static Actor2[] buttonSprites;
	/**
	 * Set by input whenever a cursor, list or shown value changes, and cleared after a full
	 * repaint. The arrow-press flags set it again so the next frame repaints the idle arrows.
	 */
	private static boolean needsRedraw;
	private static StringBuffer textBuffer = null;
	private static Actor2[] activeSprites;
	private static int[] eventIds;
	private static int bonusDisplay;
	private static int inputMax;
	/**
	 * Index into whichever list isLeftSide picks. It is reset to 0 on every list switch so it can
	 * never point past the end of the shorter list.
	 */
	private static int cursorIndex;
	private static int[] animFrames2;
	private static int[] animStates;
	private static int levelScore;
	private static int[] menuItemData;
	private static int[] choiceData;
	private static int currentSlot;
	private static int[] carColors;
	private static String[] carNames;
	/**
	 * Each entry is an offset into menuItemData, read at +0, +1 and +3. freeOptions holds offsets
	 * into choiceData, read at +1 and +2. Both are dropped on leave, and render skips a null list.
	 */
	private static int[] freeSlots;
	private static int[] freeOptions;
	/**
	 * 0 while browsing the lists; 1 to 4 while a popup is open. While a popup is open the arrow
	 * keys neither move the cursor nor switch lists.
	 */
	private static int menuState;
	/**
	 * Drawn at the top of the select screen. Each input tick adds raceResult until the value
	 * reaches currentPos, and any overshoot is clamped.
	 */
	private static int currentValue;
	private static int currentPos;
	private static int raceResult;
	private static boolean isLeftSide;
	private static int cameraMode;
	private static boolean cameraShake;
	private static boolean cameraFollow;
	private static int cameraX2;
	/**
	 * One value from 0 to 3 per slot. Up and down cycle the current slot's value, and
	 * updateCameraOffsets runs after each change.
	 */
	private static int[] cameraOffsets;
	private static int[] cameraLimits;
	private static int[] hudLayout;
	private static String[] modeNames;
	private static int[] modeLimits;
	private static int columnCount;
	/**
	 * Highlighted grid-menu row, wrapping over 0..columnCount-1. Together with cursorCol it
	 * selects eventIds block 6*(3*row+col).
	 */
	private static int cursorRow;
	/**
	 * Row confirmed on the grid menu. The level screen passes it with cursorCol to isMarked and
	 * isLinkSet.
	 */
	private static int currentBit;
	private static boolean allUnlocked;
	private static boolean careerOver;
	private static int cursorCol;
	/**
	 * These four flags are cleared at the start of each slot-screen input. Keys 5 and 7 set
	 * hasLeftArrow and effectsMuted, and keys 3 and 9 set showIncrease and controlsInverted, so
	 * render draws the pressed arrow frame instead of the idle one.
	 */
	private static boolean hasLeftArrow;
	private static boolean effectsMuted;
	private static boolean showIncrease;
	private static boolean controlsInverted;
	private static boolean debugOverlay;

	// event: 0 = enter, 1 = input, 2 = render, 3 = leave
	private void updateSelectScreen(
			int event) {
		if (event == 0) {

			// With inputMax below 2 the screen is not built: cameraShake is raised and command 45
			// is sent instead.
			if (inputMax < 2) {
				cameraShake = true;
				handleCommand(45);
				return;
			}

			setupScreenTexts(7, 282, 283);
			openMenu(51, 50);
			animStates[0] = 2;
			animStates[1] = 2;
			cursorIndex = 0;
			resetMenuState();
			buildFreeSlots();
			// Both values start at bonusDisplay, so the counting step in input does nothing until
			// they differ.
			currentValue = bonusDisplay;
			currentPos = currentValue;
			isLeftSide = true;
			setMenuState(0);
			startAnimation(4, animFrames2);
			cameraFollow = true;
			needsRedraw = true;
			background = null;
		}
		// Free the slot lists
		if (event == 3) {
			freeSlots = null;
			freeOptions = null;
		}
		// Input handling
		if (event == 1) {
			// findFreeSlot gives this tick's key code, which is compared below with 3, 9, 5, 7,
			// 13, 6 and 14.
			int key = findFreeSlot();
			// The same scaled value is passed to handleMenuKey and later to updatePopup.
			int scaled = scaleMilli(frameCounter);
			int[] slots;
			if (isLeftSide) {
				slots = freeSlots;
			} else {
				slots = freeOptions;
			}
			// When handleMenuKey returns false the tick ends here after asking for a redraw, so no
			// cursor or popup handling runs.
			if (!handleMenuKey(key, scaled)) {
				needsRedraw = true;
				return;
			}
			if (updateAnimation()) {
				needsRedraw = true;
			}
			// Move the displayed value one step towards its target
			int changed = 0;
			// For example, with currentValue 100, currentPos 107 and raceResult 5, one tick gives
			// 105 and the next gives 110, which is clamped to 107. A negative raceResult counts
			// down the same way.
			if (currentValue != currentPos) {
				currentValue += raceResult;
				if ((raceResult < 0
						&& currentValue <= currentPos)
						|| (raceResult > 0
								&& currentValue >= currentPos)) {
					currentValue = currentPos;
				}
				changed = 1;
			}
			if (changed != 0) {
				needsRedraw = true;
			}
			// Key 3 moves the cursor up and key 9 moves it down, only while browsing. The cursor
			// stays within 0..slots.length-1, and a null list blocks movement.
			if (((key != 3)
					&& (key != 3))
					|| menuState != 0) {
				if ((key == 9 || key == 9)
						&& (menuState == 0)
						&& slots != null
						&& cursorIndex < slots.length
								- 1) {
					// Move the cursor down
					cursorIndex++;
					needsRedraw = true;
				}
			} else if (menuState == 0
					&& slots != null
					&& cursorIndex > 0) {
				cursorIndex--;
				needsRedraw = true;
			}
			// Keys 5 and 7 flip to the other list while browsing. selectIndex gets 0 for key 5 and
			// 1 for key 7.
			if (((key != 5)
					&& (key != 5))
					|| menuState != 0) {
				if (((key != 7)
						&& (key != 7))
						|| menuState != 0) {
					if (key != 13
							&& ((key != 6)
									&& (key != 6))) {
						// In state 0, key 14 sends command 43 when cursorY is 24; otherwise it
						// moves to state 14 with the cursor stack emptied to one zero entry. In a
						// popup state it closes the popup only while cameraFollow is set.
						if (key == 14) {
							switch (menuState) {
							case 0: {
								if (cursorY == 24) {
									handleCommand(43);
									break;
								}
								setState(14);
								stackDepth = 0;
								cursorStack[stackDepth] = 0;
								countdownTicks = 0;
								break;
							}
							case 1:
							case 2:
							case 3:
							case 4: {
								if (cameraFollow) {
									setMenuState(0);
								}
								break;
							}
							}
						}
					} else {
						switch (menuState) {
						// Confirm while browsing opens popup 1, but only if the active list has
						// entries.
						case 0: {
							if ((freeSlots.length > 0
									&& isLeftSide)
									|| (freeOptions.length > 0
											&& !isLeftSide)) {
								setMenuState(1);
							}
							break;
						}
						case 1: {
							// A further confirm acts only when levelScore is 2. It reads the
							// highlighted entry's target value, and on the right list it also
							// stores the entry in cameraMode. It picks popup 4 when a left entry's
							// feature is locked, otherwise 3 if the target exceeds currentValue
							// (500 against 300 gives 3) and 2 if not.
							if (levelScore == 2) {
								int slot;
								int target;
								if (isLeftSide) {
									slot = freeSlots[cursorIndex];
									target = menuItemData[slot
											+ 3];
								} else {
									slot = freeOptions[cursorIndex];
									target = choiceData[slot
											+ 2];
									cameraMode = slot;
								}
								if (!isFeatureUnlocked(menuItemData[slot
										+ 1])
										&& isLeftSide) {
									setMenuState(4);
									break;
								}
								setMenuState(target > currentValue
										? 3
										: 2);
							}
							break;
						}
						// Confirm in any result popup returns to browsing.
						case 2:
						case 3:
						case 4: {
							setMenuState(0);
							break;
						}
						}
					}
				} else if (menuState == 0) {
					cursorIndex = 0;
					selectIndex(1);
					isLeftSide = !isLeftSide;
					needsRedraw = true;
				}
			} else if (menuState == 0) {
				cursorIndex = 0;
				selectIndex(0);
				isLeftSide = !isLeftSide;
				needsRedraw = true;
			}
			switch (menuState) {
			case 1:
			case 2:
			case 3:
			case 4: {
				if (updatePopup(scaled)) {
					needsRedraw = true;
				}
				break;
			}
			}
		}

		// Render
		if (event != 2 || !(needsRedraw | forceRedraw)) {
			return;
		}
		// The top 80 rows get a gradient on backBuffer. After the colour is set to 0,
		// fillRectClipped covers rows 80 to 159.
		fillGradient(backBuffer, 0, 0,
				128, 80, -16777216,
				-7204848, 2);
		screenGraphics.setColor(0);
		fillRectClipped(0, 80, 128, 80);
		drawHeaderBar(450, 62, 1);
		drawFooterBar();
		// The second arrow is shown only while cameraFollow is set, the same condition under which
		// key 14 closes a popup.
		if (cameraFollow)
			drawArrows(true, true);
		else
			drawArrows(true, false);
		activeSprites[0].selectFont(0);

		// drawTimeLine runs first, then appendFormatted puts currentValue into textBuffer, passing
		// '.', and the buffer text is drawn as the header value.
		drawTimeLine();
		appendFormatted(currentValue, '.');
		activeSprites[0].drawString(
				backBuffer, textBuffer.toString(),
				128, 8, 24);
		// Right-list rows start at y 50 and are 26 pixels apart, so three options sit at 50, 76
		// and 102. Left-list rows are 21 pixels apart.
		if (!isLeftSide) {

			activeSprites[0].drawString(
					backBuffer, TextTable.getSoundString(285),
					64, 29, 17);
			buttonSprites[11]
					.drawFrame(backBuffer, 4, 42, 31);
			buttonSprites[11]
					.drawFrame(backBuffer, 2, 86, 31);
			int y = 50;
			if (freeOptions != null) {
				activeSprites[0]
						.selectFont(0);
				for (int i = 0; i < freeOptions.length; i++) {
					int entry = freeOptions[i];
					drawOptionRow(0, y, entry,
							choiceData[entry + 1],
							choiceData[entry + 2],
							cursorIndex == i);
					y += 26;
				}
			}
		} else {
			activeSprites[0].drawString(
					backBuffer, TextTable.getSoundString(284),
					62, 24, 17);

			buttonSprites[11]
					.drawFrame(backBuffer, 4, 42, 26);
			buttonSprites[11]
					.drawFrame(backBuffer, 2, 86, 26);
			int y = 50;
			if (freeSlots != null) {
				activeSprites[0]
						.selectFont(0);
				for (int i = 0; i < freeSlots.length; i++) {
					int entry = freeSlots[i];
					int width = menuItemData[entry];
					int height = menuItemData[entry
							+ 3];
					drawOptionRow(0, y,
							menuItemData[entry
									+ 1],
							width, height,
							cursorIndex == i);
					y += 21;
				}
			}
		}
		// The popup is drawn after the rows so it covers them.
		switch (menuState) {
		case 1:
		case 2:
		case 3:
		case 4: {
			drawPopup();
			break;
		}
		}
		activeSprites[0]
				.selectFont(0);
		closeMenuIfOpen();
		needsRedraw = false;
	}

	// event: 0 = enter, 1 = input, 2 = render
	private static void updateSlotScreen(
			int event) {
		// Each slot owns five ints in menuItemData: +0 is its name string id, +1 is the id given
		// to isFlagSet and isFeatureUnlocked, and +3 is an optional value where -1 means none.
		int base = currentSlot * 5;
		int frameId = menuItemData[base
				+ 1];
		// Built only when null, before any event is handled, so offsets kept here survive leaving
		// and re-entering the screen.
		if (cameraOffsets == null) {
			cameraOffsets = new int[4];
			for (int k = 0; k < 4; k++) {
				cameraOffsets[k] = 0;
			}
			updateCameraOffsets();
		}
		// flag is 1 when debugOverlay or soundOn is set. It gates confirm and picks header string
		// 298 instead of 10.
		int flag = (!debugOverlay && !soundOn)
				? 0
				: 1;
		if (event == 0) {

			setupScreenTexts(2, 296, 297);
			currentSlot = 0;
			// base and frameId were read before currentSlot was reset, so they are recomputed for
			// slot 0.
			base = 0;
			frameId = menuItemData[1];
			needsRedraw = true;
		}

		// Button press
		if (event == 1) {
			int key = findFreeSlot();
			hasLeftArrow = false;
			effectsMuted = false;
			showIncrease = false;
			controlsInverted = false;

			// Keys 3 and 9 change the offset only when isFlagSet(frameId) holds. Otherwise they
			// fall through every later check and match nothing.
			if (((key != 3) && (key != 3))
					|| !isFlagSet(frameId)) {
				if (((key != 9) && (key != 9))
						|| !isFlagSet(frameId)) {
					if (((key != 5) && (key != 5))) {

						if (((key != 7) && (key != 7))) {
							if (key == 14) {
								// Back sends command 44 when soundOn is set, otherwise the command
								// stored in cameraX2, which the level screen sets to 70.
								if (soundOn) {
									handleCommand(44);
								} else {
									handleCommand(cameraX2);
								}
								debugOverlay = false;
							} else if (key == 13
									|| ((key == 6)
											|| (key == 6))) {
								if ((flag != 0)
										&& isFeatureUnlocked(frameId)
										&& isFlagSet(frameId)) {
									saveBuffer[0] = (byte) currentSlot;
									if (soundOn) {
										gameMode = 0;
									} else {
										footerText = null;
										descriptionText = null;
										// Reads the six-int eventIds block for the grid cell:
										// type, bonus type, item index, description id, footer id
										// and bonusTable row. For example, row 1 and column 2
										// start at 6*(3+2)=30.
										int cell = 0
												+ (6 * ((3 * cursorRow)
														+ cursorCol));
										bonusType = eventIds[cell
												+ 1];
										itemIndex2 = eventIds[cell
												+ 2];
										eventPriority = eventIds[cell
												+ 4];
										eventTrigger = eventIds[cell
												+ 3];
										bonusRow = eventIds[cell
												+ 5];
										footerText = TextTable.getSoundString(
												eventPriority);
										descriptionText = TextTable.getSoundString(
												eventTrigger);
										int cellType = eventIds[cell];
										// Cell types 5 to 8 or bonus type 4 give mode 4. Bonus
										// type 5 gives mode 2 and puts bonusTable[bonusRow][0]
										// into the description through formatMessage. Anything
										// else gives mode 3.
										if (((cellType >= 5)
												&& cellType <= 8)
												|| bonusType == 4) {
											gameMode = 4;
										} else if (bonusType == 5) {
											gameMode = 2;
											String[] ss = new String[1];
											ss[0] = ("")
													+ bonusTable[bonusRow][0];
											descriptionText = formatMessage(
													descriptionText, ss);
										} else {
											gameMode = 3;
										}
										// setupStage runs after gameMode is chosen. Afterwards the
										// footer is dropped for cell types 5 to 8 or when inputMax
										// is 2.
										setupStage();
										if ((cellType >= 5
												&& cellType <= 8)
												|| inputMax == 2) {
											footerText = null;
										}
										setOverlayText(
												descriptionText);
									}
									canSelect = false;
									handleCommand(30);
									debugOverlay = false;
								} else if (key != 13
										&& (!isFeatureUnlocked(frameId)
												|| !isFlagSet(frameId))) {
									handleCommand(24);
								}
							}
						} else {
							currentSlot = (currentSlot + 1) % 4; // next slot
							effectsMuted = true;
							needsRedraw = true;
						}
					} else {
						// Adding 4 before the modulo keeps the result non-negative, so slot 0 goes
						// back to 3 rather than -1.
						currentSlot = (currentSlot - 1 + 4)
								% 4; // prev slot
						hasLeftArrow = true;
						needsRedraw = true;
					}
				} else {
					cameraOffsets[currentSlot] = (cameraOffsets[currentSlot]
							+ 1)
							% 4;
					updateCameraOffsets();
					controlsInverted = true;
				}
			} else {
				cameraOffsets[currentSlot] = (cameraOffsets[currentSlot]
						- 1 + 4) % 4;
				updateCameraOffsets();
				showIncrease = true;
			}
		}

		// Render
		if (event == 2) {
			if (needsRedraw | forceRedraw) {
				beginBackBuffer();
				String label = TextTable.getSoundString(
						menuItemData[currentSlot
								* 5]);
				carNames[0] = label;
				openMenu(51,
						flag != 0 ? 298 : 10);
				// Two side columns as wide as panel frame 1 and a centre column as wide as frame
				// 2, all panelH tall. The shift binds after the minus, so a width of 40 gives x
				// 44. The body gradient then always ends at y 113, whatever panelH is.
				int w1 = panels[14].frameWidth(1);
				int panelH = panels[14].frameHeight();
				fillGradient(screenGraphics, 0, 0,
						w1, panelH, 3481874,
						-9619936, 2);
				fillGradient(screenGraphics,
						128 - w1, 0, w1,
						panelH, 3481874,
						-9619936, 2);
				int w2 = panels[14].frameWidth(2);
				fillGradient(screenGraphics,
						128 - w2 >> 1, 0, w2,
						panelH, 5851715,
						9988693, 2);
				fillGradient(screenGraphics, 0,
						panelH, 128,
						116 - panelH - 3,
						-3826328, -9619936, 2);
				panels[14].paintFrame(screenGraphics, 0,
						64, -4, 0);
				drawHeaderBar(296, 62, 1);
				drawFooterBar();
				int iconId;
				// When the slot has a value at +3 and its flag is not yet set, that value is shown
				// near the bottom.
				if ((iconId = menuItemData[base
						+ 3]) != -1) {
					if (!isFlagSet(frameId)) {
						appendFormatted(iconId, ',');
						activeSprites[0]
								.setTextColor(2);
						activeSprites[0].drawString(
								backBuffer,
								textBuffer.toString(),
								64, 152, 3);
					}
				}
				drawVehicleDetail(true);

				if (!hasLeftArrow) {
					buttonSprites[1].drawFrame(
							backBuffer, 2, 10,
							118);
				}
				if (!effectsMuted) {
					buttonSprites[1].drawFrame(
							backBuffer, 5,
							118, 118);
				}
				backBuffer.setColor(0);
				fillRect(1, 20, 54, 33);
				int barX = 20;
				// Each slot owns seven ints in hudLayout, and cameraLimits[bar] picks the one for
				// each bar. The value is scaled to 54 pixels against modeLimits[bar] by
				// multiplying before dividing, so 6 of 10 gives 324/10 = 32 pixels. The bars sit
				// at y 20, 31 and 42.
				int barBase = currentSlot * 7;
				for (int bar = 0; bar < 3; bar++) {

					int barLen = hudLayout[barBase
							+ cameraLimits[bar]]
							* 54 / modeLimits[bar];
					backBuffer.setColor(
							0xff0000);
					fillRect(1, barX, barLen,
							11);
					activeSprites[0].setTextColor(0);
					labelFonts[0].drawLabel(screenGraphics,
							modeNames[bar], 3,
							barX + 5 - 1, 2);
					backBuffer.setColor(
							0xffffff);
					drawRect(1, barX, 54, 11);
					barX += 11;
				}
				endBackBuffer();
				needsRedraw = false;
			}
			// Flushed on every render, even without a repaint, so the blinking line and arrow
			// overlays are drawn over it each frame.
			flushBackBuffer();
			// Blinking status line
			if ((keyState & 511) <= 255) {
				// The string is 453 or 454 depending on whether bit frameId of careerStage is set.
				// A locked feature always shows 456 instead.
				int spriteId = (careerStage
						& (1
								<< frameId)) == 0
										? 453
										: 454;
				if (!isFeatureUnlocked(frameId)) {

					labelFonts[0]
							.setTextColor(0);
					labelFonts[0].drawString(
							backBuffer,
							TextTable.getSoundString(456),
							64, 105, 3);
				} else if (spriteId == 454
						&& lastKey == 43
						&& !isFeatureUnlocked(frameId)) {
					labelFonts[0]
							.setTextColor(0);
					labelFonts[0].drawString(
							backBuffer,
							TextTable.getSoundString(spriteId),
							64, 105, 3);
				} else if (lastKey == 43
						&& isFeatureUnlocked(frameId)) {
					labelFonts[0]
							.setTextColor(0);
					labelFonts[0].drawString(
							backBuffer,
							TextTable.getSoundString(spriteId),
							64, 105, 3);
				}
			}
			// After an up or down press, only the body area and the vehicle detail are repainted.
			// The pressed arrow frame is drawn at y 113; the down arrow sits at 72 + 6 times the
			// car sprite's palette count, which is 96 for four colours.
			if (showIncrease
					|| controlsInverted) {
				beginBackBuffer();
				int panelH = panels[14]
						.frameHeight();
				fillGradient(screenGraphics, 0,
						panelH, 128,
						116 - panelH
								- 3,
						-3826328, -9619936,
						2);
				drawVehicleDetail(false);
				endBackBuffer();
				if (showIncrease) {
					panels[13].paintFrame(
							screenGraphics,
							5, 113, 60, 0);
				}
				if (controlsInverted) {
					panels[13].paintFrame(
							screenGraphics,
							7, 113,
							66 + buttonSprites[menuItemData[currentSlot * 5 + 2]].paletteCount
									* 6 + 3
									+ 3,
							0);
				}
			}
			// Pressed left or right arrows are drawn over the idle ones. needsRedraw is set so the
			// next repaint, after input clears the flags, restores the idle frames.
			if (hasLeftArrow || effectsMuted) {
				needsRedraw = true;
			}
			if (hasLeftArrow) {
				buttonSprites[1].drawFrame(
						backBuffer, 1, 10,
						118);
			}
			if (effectsMuted) {
				buttonSprites[1].drawFrame(
						backBuffer, 4,
						118, 118);
			}
		}
	}

	// Fills a rectangle with a vertical gradient, one line at a time from
	// the bottom row (topColor) up to the top row (bottomColor)
	private static void fillGradient(Graphics gfx, int x, int y,
			int width, int height,
			int topColor, int bottomColor,
			int band) {
		// Channels are stepped in 16.16 fixed point from the bottom row upward. height must be at
		// least 2, because span is height-1 and is used as a divisor.
		int w = width, y0 = y, x0 = x;
		Graphics target = gfx;
		int r1 = (topColor >> 16) & 255;
		int g1 = (topColor >> 8) & 255;
		int b1 = topColor & 0xff;
		int r2 = (bottomColor >> 16) & 255;
		int g2 = (bottomColor >> 8) & 255;
		int b2 = bottomColor & 255;
		int dr = r2 - r1;
		int dg = g2 - g1;
		int db = b2 - b1;
		int xEnd = x0 + w - 1;
		int yEnd = y0 + height - 1;
		int rAcc = r1 << 16;
		int gAcc = g1 << 16;
		int bAcc = b1 << 16;
		int span = yEnd - y0;
		// For example, 80 rows going from 0 to 255 give span 79 and a step of 16711680/79 =
		// 211540. After 79 steps the accumulator is 16711660, so the top row gets 254, not 255.
		int stepR = (dr << 16) / span;
		int stepG = (dg << 16) / span;
		int stepB = (db << 16) / span;
		for (int yy = yEnd; yy >= y0; yy--) {
			// Alpha is forced to full on every line, whatever the input colours carry.
			target.setColor(0xff000000
					| ((rAcc >> 16) << 16)
					| ((gAcc >> 16) << 8)
					| (bAcc >> 16));
			target.drawLine(x0, yy, xEnd, yy);
			rAcc += stepR;
			gAcc += stepG;
			bAcc += stepB;
		}
	}

	// event: 0 = enter, 1 = input, 2 = render
	private static void updateMainMenu(
			int event) {
		if (event == 0) {
			needsRedraw = true;
			if (!careerOver) {
				showPopup(80,
						TextTable.getSoundString(433));
				allUnlocked = true;
				// allUnlocked stays true only if isLinkSet holds for all 4x3 row and column pairs.
				// The inner break stops at the first missing pair and the outer break leaves both
				// loops.
				for (int row = 0; row < 4; row++) {
					for (int col = 0; col < 3; col++) {
						if (!isLinkSet(row,
								col)) {
							allUnlocked = false;
							break;
						}
					}
					if (!allUnlocked) {
						break;
					}
				}
			}
			firstRun = false;
		}
		if (event == 1) {
			int key = findFreeSlot();
			// While the popup condition holds, up and down are ignored. Otherwise a non-negative
			// dataBytes[14] is needed to continue; a negative one resets the cursor and sends
			// command 39.
			if ((allUnlocked && !careerOver)
					|| dataBytes[14] >= 0) {
				if ((allUnlocked && !careerOver)
						|| ((key != 3)
								&& (key != 3))) {
					if ((allUnlocked
							&& !careerOver)
							|| ((key != 9)
									&& (key != 9))) {
						// A negative dataBytes[13] counts as confirm, like keys 13 and 6. Confirm
						// needs the row to be filled.
						if ((dataBytes[13] < 0
								|| key == 13
								|| (key == 6)
								|| (key == 6))
								&& isSlotFilled(cursorRow)) {
							if (allUnlocked
									&& !careerOver) {
								handleCommand(19);
							} else {
								handleCommand(
										70);
								currentBit = cursorRow;
								cursorCol = 0;
							}
						}
					} else {
						// Wraps at both ends: with columnCount 4, row 3 goes to 0 and row 0 goes
						// back to 3.
						if (++cursorRow > (columnCount
								- 1)) {
							cursorRow = 0;
						}
						needsRedraw = true;
					}
				} else {
					if (--cursorRow < 0) {
						cursorRow = columnCount - 1;
					}
					needsRedraw = true;
				}
			} else {
				cursorRow = 0;
				handleCommand(39);
			}
		}

		if (event != 2 || !(needsRedraw | forceRedraw)) {
			return;
		}
		backBuffer.setColor(528432);
		fillRectClipped(0, 80, 128, 80);
		fillGradient(backBuffer, 0, 0,
				128, 80, -16248784,
				-16433267, 2);
		drawHeaderBar(448, 62, 1);
		drawFooterBar();
		drawArrows(isSlotFilled(cursorRow),
				true);
		// Rows sit at y 50 + 22*row. The highlighted row gets two 7-pixel colour bands whose
		// colours differ for filled and empty rows. Each label is string 439 + row.
		for (int row = 0; row < 4; row++) {
			if (cursorRow == row) {
				if (!isSlotFilled(cursorRow)) {
					screenGraphics.setColor(8289918);
					screenGraphics.fillRect(18,
							50 + (row * 22) - 6,
							109, 7);
					screenGraphics.setColor(6643808);
					screenGraphics.fillRect(18,
							50 + ((row * 22) - 6)
									+ 7,
							109, 7);
					panels[13].paintFrame(screenGraphics,
							15, 10, 50 + row * 22,
							0);

				} else {
					screenGraphics.setColor(154619);
					screenGraphics.fillRect(18,
							50 + (row * 22) - 6,
							109, 7);

					screenGraphics.setColor(2511264);
					screenGraphics.fillRect(18,
							50 + ((row * 22) - 6)
									+ 7,
							109, 7);
					panels[13].paintFrame(screenGraphics,
							14, 10, 50 + row * 22,
							0);
				}
			} else if (isSlotFilled(row)) {
				panels[13].paintFrame(screenGraphics, 17,
						10, 50 + row * 22, 0);
			} else {
				panels[13].paintFrame(screenGraphics, 16,
						10, 50 + row * 22, 0);
			}
			labelFonts[0].drawLabel(screenGraphics,
					TextTable.getSoundString(
							row + 439),
					20, 48 + row * 22, 6);
		}

		// The popup is drawn over the rows, and the footer and arrows are redrawn afterwards so
		// they stay on top.
		if (allUnlocked && !careerOver) {
			drawPopup();
			drawFooterBar();
			drawArrows(true, false);
		}
		needsRedraw = false;
	}

	// event: 0 = enter, 1 = input, 2 = render
	private static void updateLevelScreen(
			int event) {
		if (event == 0) {
			openMenu(51, 50);
			needsRedraw = true;
			firstRun = false;
		}
		if (event == 1) {
			int key = findFreeSlot();
			hasLeftArrow = false;
			effectsMuted = false;
			if (((key != 5) && (key != 5))) {
				if (((key != 7) && (key != 7))) {
					// A negative dataBytes[13] counts as confirm. If there is no confirm, a
					// negative dataBytes[14] sends command 69.
					if ((dataBytes[13] < 0
							|| key == 13
							|| (key == 6)
							|| (key == 6))
							&& isMarked(currentBit,
									cursorCol)) {

						debugOverlay = true;
						handleCommand(43);
						cameraX2 = 70;
					} else if (dataBytes[14] < 0) {
						handleCommand(69);
					}
				} else {

					if (++cursorCol > 2) {
						cursorCol = 0;
					}
					effectsMuted = true;
					needsRedraw = true;
				}
			} else {

				if (--cursorCol < 0) {
					cursorCol = 2;
				}
				hasLeftArrow = true;
				needsRedraw = true;
			}
		}
		if (event != 2) {
			return;
		}
		if (needsRedraw | forceRedraw) {
			needsRedraw = false;
			backBuffer.setColor(528432);
			fillRectClipped(0, 80, 128, 80);
			fillGradient(backBuffer, 0, 0,
					128, 80, -16248784,
					-16433267, 2);
			drawHeaderBar(449, 62, 1);
			drawFooterBar();
			drawArrows(isMarked(currentBit,
					cursorCol), true);
			// This is the same eventIds block the slot screen reads on confirm, so these labels
			// describe the stage it will set up.
			int base = 0
					+ (6 * ((3 * cursorRow)
							+ cursorCol));
			bonusType = eventIds[base + 1];
			for (int col = 0; col < 3; col++) {
				if (cursorCol == col) {
					int cellType;
					int label;
					// Mirrors the slot screen's gameMode choice: 447 for the mode-4 cases, 446 for
					// bonus type 5 and 445 otherwise.
					if (((cellType = eventIds[base]) >= 5
							&& cellType <= 8)
							|| bonusType == 4) {
						label = 447;
					} else if (bonusType == 5) {
						label = 446;
					} else {
						label = 445;
					}
					labelFonts[0].drawLabel(screenGraphics,
							TextTable.getSoundString(
									label),
							64, 35, 3);
					// Item indexes 0, 1 and 2 map to strings 362, 363 and 364; any other value
					// keeps 364.
					int labelId = 364;
					switch (eventIds[base
							+ 2]) {
					case 0:
						labelId = 362;
						break;
					case 1:
						labelId = 363;
						break;
					case 2:
						labelId = 364;
						break;
					}
					labelFonts[0].drawLabel(screenGraphics,
							TextTable.getSoundString(
									labelId),
							64, 50, 3);
					if (isLinkSet(currentBit,
							cursorCol)) {
						labelFonts[0].drawLabel(screenGraphics,
								TextTable.getSoundString(
										483),
								64, 110, 3);
					}
					// Cells sit at x 39, 64 and 89. An unmarked highlighted cell gets frame 15 and
					// string 484, and a marked one gets frame 14.
					if (!isMarked(currentBit,
							cursorCol)) {
						panels[13].paintFrame(screenGraphics,
								15, 39 + col * 25,
								90, 0);
						labelFonts[0].drawLabel(screenGraphics,
								TextTable.getSoundString(
										484),
								64, 110, 3);
					} else {
						panels[13].paintFrame(screenGraphics,
								14, 39 + col * 25,
								90, 0);
					}
				} else if (isMarked(currentBit,
						col)) {
					panels[13].paintFrame(screenGraphics, 17,
							39 + col * 25, 90, 0);
				} else {
					panels[13].paintFrame(screenGraphics, 16,
							39 + col * 25, 90, 0);
				}
			}
			if (!hasLeftArrow) {
				panels[13].paintFrame(screenGraphics, 0, 14,
						90, 0);
			}
			if (!effectsMuted) {
				panels[13].paintFrame(screenGraphics, 2,
						114, 90, 0);
			}
		}
		// Same arrow-press pattern as the slot screen, drawn at y 90 with panel frames 1 and 3.
		if (hasLeftArrow || effectsMuted) {
			needsRedraw = true;
		}
		if (hasLeftArrow) {
			panels[13].paintFrame(screenGraphics, 1, 14, 90,
					0);
		}
		if (effectsMuted) {
			panels[13].paintFrame(screenGraphics, 3, 114,
					90, 0);
		}
	}

}
