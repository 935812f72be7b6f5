/*
 * Runs a full-screen canvas as a state machine over numbered screens. tick() calls updateState
 * with 0 to enter a screen when one was just selected, then 1 to update and 2 to draw it every
 * frame, and 3 to leave it when menuDirty is set, after which screenMode takes the value of
 * highlightIndex. Screens share a large pool of static fields: cursors, text buffers, tables and
 * redraw flags. Key presses come from keyStates through findActiveSlot. Drawing goes to
 * backGraphics through small wrapper methods, with needRedraw or repaintPending deciding whether a
 * draw pass does anything.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

	private static int[] offsetTable;
	private static int[] sizeTable;
	private static int[][] layoutGrid;
	private static int[] valueTable;
	private static int stepCount = 5;
	private static int[] positionTable;
	private static int[] colorTable;
	private static int[] frameTable;

	// ───────── core flags & control ─────────
	static Graphics screenGraphics = null;
	static Graphics backGraphics = null;
	private static DirectGraphics directGraphics = null;

	/**
	 * Entries below zero count as pressed; findActiveSlot reads only indices 0 to 14.
	 */
	static byte[] keyStates;
	private static byte[] byteBuffer;

	private static boolean startedFlag = false;
	private static boolean haltedFlag = false;
	/**
	 * Added to elapsedDelta every tick and passed through toScaledValue before the per-screen key
	 * handlers use it.
	 */
	private static int frameDelta = 0;

	// FSM support
	private static int screenMode;
	private static int auxCounter;
	/**
	 * Forces a redraw on the next draw pass of the screens below, even when needRedraw is false.
	 */
	private static boolean repaintPending;
	private static Image backgroundImage;
	private static int[] extraTable;
	private static boolean optionFlag;
	private static int historyDepth;
	private static int auxValue;
	private static byte[] saveBuffer;
	static int difficulty;
	private static int timerValue;
	private static boolean toggleFlag;
	static int[] gameValues;
	private static int offsetX;
	private static int offsetY;
	private static boolean itemChosen;
	private static byte byteState;
	private static int auxLimit;
	private static boolean useAltLabel;
	static int activeSlot;
	private static byte currentTab = 1;
	static int counterValue;
	private static long startTime;
	static int resultValue;
	private static Image[][] imageSets;
	private static Image overlayImage;
	static int levelValue;
	static int rankValue;
	static int roundValue;
	static int pointValue;

	// ───────── gameplay state ─────────
	public static boolean dirty;

	/**
	 * Screen to switch to when menuDirty is set; tick resets it to -1 once the switch is made.
	 */
	private static int highlightIndex;
	private static boolean menuDirty;
	/**
	 * When true, the next tick runs the enter step of screenMode and zeroes both elapsed counters.
	 */
	private static boolean stateChanged;
	private static int elapsedTime;
	private static int elapsedDelta;
	private static int cardCost;
	private static boolean cardPlayed;
	private static Image[] images;
	private static SpriteFont[] buttonsD;
	/**
	 * Each screen's draw step repaints only while this or repaintPending is set, then clears it.
	 */
	private static boolean needRedraw;
	private static StringBuffer textBuffer2;
	private static SpriteFont[] activeFonts;
	private static String currentText2;
	private static int bonusValue;
	private static int savedStat2;
	private static int savedStat3;
	private static int balance;
	private static int dayIndex;
	private static int monthIndex;
	private static int raceDistance;
	private static int pendingAction;
	private static int pendingTarget;
	private static boolean progressChanged;
	private static boolean fightFlag;
	private static boolean noticeShown;
	private static int selectedRow;
	/**
	 * Nine ints per record: screen 44 reads field 0 as a name text id, field 1 as an image index,
	 * field 3 as the id given to hasTrophy, and fields 5 to 8 as the stat lines.
	 */
	private static int[] itemData;
	private static int[] mainMenuItems;
	private static int[] modeMenuItems;
	private static int[] hudItems;
	private static int[] driverMenuItems;
	private static int[] calendarItems;
	/**
	 * Whenever it is null after a draw on screens 39 and 40, positionCarCursor is called.
	 */
	private static int[] cursorData;
	/**
	 * Screen 41 sets entries 0 and 1 to 2 on entry; entry 2 picks the arrow frame (1 or 2,
	 * otherwise 0).
	 */
	private static int[] arrowStates;
	private static int choiceCount;
	private static String pendingMessage;
	private static String helpText;
	private static int colorIndex;
	private static int helpScroll;
	private static int itemTotal;
	/**
	 * Four ints per row: [0] is set to 2 once the entry is opened, [1] is the entry type, [2] is a
	 * text id drawn above the entry or negative for none.
	 */
	private static int[] entryTable;
	/**
	 * Two strings per row; index row*2+1 is appended to text 313 on screen 41.
	 */
	private static String[] helpLines;
	private static int detailMode;
	/**
	 * First of the four visible rows on screen 46; kept so the selected row stays on screen.
	 */
	private static int firstSlot;
	private static int keyValue;
	private static String[] slotLabels;
	private static int[] mainLayout;
	private static int[] modeLayout;
	private static int titleIndex;
	private static int rowLimit;
	private static int[] profileStats;
	private static int blinkCounter;
	private static boolean returnToList;
	private static boolean includeSettings;
	private static int returnState;
	/**
	 * Cycles 0 to 2 on screen 44 and selects a nine-int record of itemData.
	 */
	private static int menuCursor2;
	private static int profileStat3;
	private static int profileStat2;
	private static StringBuffer inputBuffer;
	private static StringBuffer underscoreBuffer;

	// ───────── tick ─────────

	// Enters a freshly selected state, updates and draws it, then switches when a new state was requested.
	private void tick() {
		// Enter runs before update and draw in the same tick, so a screen set up here is also
		// updated and drawn on its first frame.
		if (stateChanged == true) {
			stateChanged = false;
			elapsedTime = 0;
			elapsedDelta = 0;
			updateState(0);
		}

		updateState(1);
		updateState(2);
		// Leave runs while screenMode still names the old screen; stateChanged makes the next tick
		// enter the new one.
		if (menuDirty == true) {
			updateState(3);
			menuDirty = false;
			stateChanged = true;
			screenMode = highlightIndex;
			highlightIndex = -1;
			setScreen(screenMode);
		}
		// elapsedTime counts ticks since the last enter; elapsedDelta sums frameDelta over the
		// same span.
		elapsedTime = elapsedTime + 1;
		elapsedDelta += frameDelta;
	}

	// subState: 0 = enter, 1 = input/update, 2 = draw, 3 = leave
	private void updateState(int subState) {
		// The shown cases handle only substates 0 to 2, so the leave step does nothing for them.
		switch (screenMode) {

			case 39: {
				if (subState == 0) {
					// With all three trophies and no notice or message pending, setScreen(52) is
					// called, but the rest of the enter step still runs.
					if (hasTrophy(0) && hasTrophy(1) && hasTrophy(2) && !noticeShown && pendingMessage == null) {
						setScreen(52);
					}
					setMessageLines(-1, 267, mainLayout);
					setCursor2(51, 50);
					itemChosen = false;
					selectedRow = 0;
					startCarSelect(mainMenuItems);
					resetScroll();
					startMessage(0, hudItems);
					beginOffscreen();
					fillGradientRect(backGraphics, 0, 0, 128, 64, -16777216, -7204848, 2);
					screenGraphics.setColor(0);
					fillClippedRect(0, 64, 128, 128);
					endOffscreen();
					// Results from the previous round are applied once here and the flag is
					// cleared right after, so a re-entry does not apply them again.
					if (fightFlag) {
						advanceRace(cardPlayed, gameValues[14]);
						advanceStage(cardPlayed);
						saveCareer();
					}
					fightFlag = false;
					backgroundImage = null;
					needRedraw = true;
					dirty = true;
				}

				if (subState == 1) {
					// Lowest pressed slot index, or 0 when nothing is pressed.
					int pressedKey = findActiveSlot();
					int dt;
					handleKeyHold(dt = toScaledValue(frameDelta));

					// A false return means the message box took the input; menu keys are skipped
					// for this frame and only the stage check runs.
					if (!handleMessageKey(pressedKey, dt)) {
						if (stageReady()) {
							advanceStage(true);
						}
						break;
					}

					if (handleCarSelectKey(pressedKey, frameDelta)) {
						needRedraw = true;
					}

					// Keys 13 and 6 both confirm; key 14 goes back.
					if (pressedKey == 13 || pressedKey == 6) {
						switch (getSelectedCarId()) {
							case 0:
								setHighlightIndex(69);
								break;
							case 1:
								// Unlike the other choices this calls setScreen directly and
								// records 39 in returnState.
								setScreen(43);
								returnState = 39;
								break;
							case 2:
								setHighlightIndex(46);
								break;
							case 4:
								setHighlightIndex(40);
								break;
							case 7:
								setHighlightIndex(42);
								break;
							default:
								break;
						}
					} else if (pressedKey == 14) {
						// Back pops script history when there is any; otherwise screen 14 is
						// requested.
						if (historyDepth > 0) {
							popScript();
						} else {
							setHighlightIndex(14);
						}
					}
				}

				if (subState == 2) {
					if (needRedraw || repaintPending) {
						drawOffscreen();
						drawBottomBar();
						drawHudLayer(true, true);
						drawHeader(267, 62, 1);
						drawTimeLabel();
						finishMessage();
						if (cursorData == null) {
							positionCarCursor();
						}
						needRedraw = false;
					}
				}
			}
			break;

			case 42: {
				runSelectionScreen(subState);
				break;
			}
			case 69: {
				runMenuScreen(subState);
				break;
			}

			case 40: {
				if (subState == 0) {

					setMessageLines(-1, 425, modeLayout);
					setCursor2(51, 50);
					itemChosen = false;
					selectedRow = 0;
					startCarSelect(modeMenuItems);
					resetScroll();
					startMessage(0, hudItems);
					beginOffscreen();
					endOffscreen();
					if (fightFlag) {
						advanceRace(cardPlayed, gameValues[14]);
						advanceStage(cardPlayed);
					}
					fightFlag = false;
					backgroundImage = null;
					needRedraw = true;
				}

				if (subState == 1) {
					int pressedKey = findActiveSlot();
					int dt;
					handleKeyHold(dt = toScaledValue(frameDelta));

					if (!handleMessageKey(pressedKey, dt)) {
						if (stageReady()) {
							advanceStage(true);
						}
						needRedraw = true;
						break;
					}

					if (handleCarSelectKey(pressedKey, frameDelta)) {
						needRedraw = true;
					}

					// Every choice stores keyValue in saveBuffer[0], clears cardPlayed and
					// requests screen 30; the difficulty follows the car id, e.g. id 2 gives 3 and
					// id 7 gives 2.
					if (pressedKey == 13 || pressedKey == 6) {
						int selectedCar = getSelectedCarId();
						switch (selectedCar) {
							case 0:
								saveBuffer[0] = (byte) keyValue;
								difficulty = 0;
								cardPlayed = false;
								setHighlightIndex(30);
								break;
							case 1:
								saveBuffer[0] = (byte) keyValue;
								difficulty = 1;
								cardPlayed = false;
								setHighlightIndex(30);
								break;
							case 2:
								saveBuffer[0] = (byte) keyValue;
								difficulty = 3;
								cardPlayed = false;
								setHighlightIndex(30);
								break;
							case 4:
								saveBuffer[0] = (byte) keyValue;
								difficulty = 4;
								cardPlayed = false;
								setHighlightIndex(30);
								break;
							case 7:
								saveBuffer[0] = (byte) keyValue;
								difficulty = 2;
								cardPlayed = false;
								setHighlightIndex(30);
								break;
							default:
								break;
						}
					} else if (pressedKey == 14) {
						setHighlightIndex(39);
					}
				}

				if (subState == 2) {
					if (needRedraw || repaintPending) {
						drawOffscreen();
						drawBottomBar();
						drawHudLayer(true, true);
						activeFonts[0].setCurrentPalette(0);
						drawCarSelect();
						drawHeader(267, 62, 1);
						drawTimeLabel();
						if (cursorData == null) {
							positionCarCursor();
						}
						needRedraw = false;
					}
				}
			}

			break;

			case 43: {
				runStatusScreen(subState);
				break;
			}

			case 41: {
				if (subState == 0) {
					showTextWithValue(1, 311, 312);
					selectedRow = 0;
					selectItem(0);
					arrowStates[0] = 2;
					arrowStates[1] = 2;
					setCursor2(51, isItemSelected() ? 259 : 10);
					titleIndex = 316;
					rowLimit = itemTotal;
					startMessage(3, driverMenuItems);
					blinkCounter = -1;
					beginOffscreen();
					endOffscreen();
					needRedraw = true;
				}
				if (subState == 1) {
					// blinkCounter is -1 when idle and counts down while positive; at 0 the update
					// requests screen 43, so opening an entry switches screens on the next update.
					if (blinkCounter == 0) {
						setHighlightIndex(43);
					} else {
						if (blinkCounter > 0) {
							--blinkCounter;
						}
					}
					int pressed = findActiveSlot();
					int dt = toScaledValue(frameDelta);
					if (!handleMessageKey(pressed, dt)) {
						handleMenuKey(0);
						needRedraw = true;
						break;
					}
					if (pressed == 5 || pressed == 7) {
						boolean moved;
						// Rows move one step at a time within 0 to rowLimit-1 without wrapping;
						// the key is ignored at either end.
						if (pressed == 5 && selectedRow > 0) {
							--selectedRow;
							setAnimState(2);
							moved = true;
						} else if (pressed == 7 && selectedRow < rowLimit - 1) {
							++selectedRow;
							setAnimState(3);
							moved = true;
						} else {
							moved = false;
						}
						if (moved) {
							selectItem(selectedRow);
							// The label is text 312 followed by colorIndex as it stands after
							// selectItem.
							String coins = StringTable.entryAsString(312) + colorIndex;
							slotLabels[0] = coins;
							setCursor2(51, isItemSelected() ? 259 : 10);
							needRedraw = true;
						}
					} else if (pressed == 3 || pressed == 9) {
						if (handleMenuKey(pressed)) {
							needRedraw = true;
						}
					} else if (pressed == 13 || pressed == 6) {
						// Rows are four ints apart; -1 means no table, so confirm does nothing.
						int entryType = entryTable == null ? -1 : entryTable[selectedRow * 4 + 1];
						if (entryType == 1) {
							// mark the entry as read the first time it is opened
							if (entryTable[selectedRow * 4] != 2) {
								entryTable[selectedRow * 4] = 2;
								progressChanged = true;
								saveCareer();
								needRedraw = true;
							}
							blinkCounter = 0;
						}
					} else if (pressed == 14) {
						setHighlightIndex(39);
					} else {
						if (tickAnimation()) {
							needRedraw = true;
						}
					}
				}
				if (subState == 2) {
					if (needRedraw | repaintPending) {
						drawOffscreen();
						drawHeader(311, 62, 1);
						drawBottomBar();
						drawHudLayer(true, true);
						activeFonts[0].setPalette(0);
						SpriteFont font = activeFonts[0];
						if (entryTable != null) {
							// The second line sits one full line (spacing plus height) below the
							// top line at y 40.
							int y = 40 + font.getLineSpacing() + font.getLineHeight();
							int iconId = entryTable[selectedRow * 4 + 2];
							if (iconId >= 0) {
								font.setCurrentPalette(2);
								font.drawText(backGraphics, StringTable.entryAsString(iconId), 64, 40, 17);
							}
							font.setCurrentPalette(0);
							font.drawText(backGraphics, StringTable.entryAsString(313) + helpLines[selectedRow * 2 + 1], 64, y,
									17);
							// The current clip is saved so the help text can be confined to the
							// box at 19,70 sized 95 by 40 and then restored.
							int oldClipX = backGraphics.getClipX();
							int oldClipY = backGraphics.getClipY();
							int oldClipW = backGraphics.getClipWidth();
							int oldClipH = backGraphics.getClipHeight();
							int clipY = 70;
							setClip(19, clipY, 95, 40);
							// helpScroll shifts the text by whole lines; with line height 8 and
							// spacing 2, a scroll of 3 starts the text at 70-30 = 40.
							int textY = clipY - helpScroll * (font.getLineSpacing() + font.getLineHeight());
							font.drawText(backGraphics, helpText, 19, textY, 20);
							setClip(oldClipX, oldClipY, oldClipW, oldClipH);
						}
						int cur = 0;
						switch (arrowStates[2]) {
							case 1:
								cur = 1;
								break;
							case 2:
								cur = 2;
								break;
						}
						// The back arrow and title appear only past the first row, the forward
						// bars only before the last one.
						if (selectedRow > 0) {
							buttonsD[9].drawFrames(backGraphics, cur, 0, 76);
							activeFonts[0].drawText(backGraphics, StringTable.entryAsString(titleIndex), 18, 143, 20);
							drawHpBars(0, 76);
						}
						if (selectedRow < rowLimit - 1) {
							drawHpBars(130, 76);
						}
						finishMessage();
						needRedraw = false;
					}
				}
			}
			break;

			case 44: {
				int s = subState;
				// Records are nine ints apart, so cursor 2 reads from index 18.
				int purchaseBase = menuCursor2 * 9;
				int carId = itemData[purchaseBase + 3];
				// owned is computed before the substate checks, so update and draw in one call use
				// the same value.
				boolean owned = hasTrophy(carId);
				if (s == 0) {
					showTextWithValue(3, 3, 297);
					needRedraw = true;
				}
				if (s == 1) {
					int k = findActiveSlot();
					if (k == 5) {
						// Adding 3 before the modulo keeps the index non-negative: from 0 this
						// gives (0-1+3)%3 = 2.
						menuCursor2 = (menuCursor2 - 1 + 3) % 3;
						needRedraw = true;
					} else if (k == 7) {
						menuCursor2 = (menuCursor2 + 1) % 3;
						needRedraw = true;
					} else if (k == 14) {
						popScript();
					} else if (k == 13 || k == 6) {
						// Confirm has an effect only for an owned item, which then becomes
						// cardCost.
						if (owned) {
							cardCost = carId;
							itemChosen = true;
							setHighlightIndex(43);
						}
					}
				}
				if (s == 2) {
					if (needRedraw | repaintPending) {
						String name = StringTable.entryAsString(itemData[purchaseBase]);
						slotLabels[0] = name;
						setCursor2(51, owned ? 50 : 10);
						setClip(16, 40, 95, 50);
						backGraphics.setColor(16711680);
						drawLine(0, 40, 128, 40);
						drawImage(images[itemData[purchaseBase + 1]], 0, 41);
						if (!owned) {
							buttonsD[12].drawFrames(backGraphics, 0, 64, 64);
							activeFonts[0].setPalette(2);
							activeFonts[0].drawAlignedText(backGraphics, StringTable.entryAsString(432), 64, 79, 17);
						}
						// The lower frame line follows the image height, so it moves with the
						// image drawn.
						int imageBottom = 41 + images[itemData[purchaseBase + 1]].getHeight();
						drawLine(0, imageBottom, 128, imageBottom);
						drawLine(16, 40, 16, 90);
						drawLine(110, 40, 110, 90);
						// Reset clip
						setClip(0, 0, 128, 128);

						activeFonts[0].setPalette(2);
						activeFonts[0].drawText(backGraphics, StringTable.entryAsString(itemData[purchaseBase]), 64, 93,
								17);
						activeFonts[0].setPalette(0);
						// A non-zero field 5 selects the count-and-time layout; otherwise field 7
						// is shown as a time and field 8 is negated into the template, so -5
						// prints as 5.
						if (itemData[purchaseBase + 5] != 0) {
							activeFonts[0].drawText(backGraphics,
									StringTable.entryAsString(366) + " " + itemData[purchaseBase + 5], 20, 102, 20);
							formatTime(itemData[purchaseBase + 6], '.');
							activeFonts[0].drawText(backGraphics,
									StringTable.entryAsString(367) + " " + textBuffer2 + " "
											+ StringTable.entryAsString(useAltLabel ? 260 : 261), 20, 111,
									20);
						} else {
							formatTime(itemData[purchaseBase + 7], ',');
							activeFonts[0].drawText(backGraphics, StringTable.entryAsString(368) + " " + textBuffer2, 20, 102,
									20);
							String[] args = {"" + -itemData[purchaseBase + 8]};
							String line = fillTemplate(StringTable.entryAsString(369), args);
							activeFonts[0].drawText(backGraphics, line, 20, 111, 20);
						}
						// Draw arrows on right/left frames
						buttonsD[1].drawFrames(backGraphics, 2, 11, 71);
						buttonsD[1].drawFrames(backGraphics, 5, 119, 71);
						needRedraw = false;
					}
				}
			}
			break;

			case 70: {
				runHelpScreen(subState);
				break;
			}

			case 46: {
				int s = subState, k;
				// Number of list rows visible at once.
				final int vis = 4;

				if (s == 0) {
					dirty = false;

					showTextWithValue(0, 339, monthIndex + 349);
					setCursor2(51, 50);
					detailMode = 0;
					selectedRow = dayIndex;

					startMessage(1, calendarItems);
					beginOffscreen();
					fillGradientRect(backGraphics, 0, 0, 128, 64, -16777216, -7204848, 2);

					activeFonts[0].setPalette(0);
					drawDate(dayIndex + 1, monthIndex + 1, raceDistance);
					activeFonts[0].drawText(backGraphics, textBuffer2.toString(), 93, 10, 20);
					appendFormattedTime(balance, ',');
					activeFonts[0].drawText(backGraphics, textBuffer2.toString(), 124, 2, 24);
					screenGraphics.setColor(0);
					fillClippedRect(0, 64, 128, 64);
					drawHeader(271, 62, 1);
					drawBottomBar();
					drawHudLayer(true, true);
					selectedRow = 0;
					firstSlot = 0;
					activeFonts[0].setPalette(0);
					drawSpecRows(8, 12);

					endOffscreen();

					needRedraw = true;
					includeSettings = true;
				}

				if (s == 1) {
					k = findActiveSlot();
					int dt = toScaledValue(frameDelta);

					if (!handleMessageKey(k, dt)) {
						needRedraw = true;
						break;
					}

					boolean changed;
					switch (detailMode) {
						case 0: {
							// Confirm opens the detail popup for the current row and changes the
							// cursor label to 257.
							if (selectedRow >= 0 && (k == 13 || k == 6)) {
								detailMode = 1;
								startPopup(65, 126, 103);
								setCursor2(51, 257);
								changed = true;
								break;
							}
							// Key 3 moves up and wraps from row 0 to row 9, with firstSlot 6 so
							// that rows 6 to 9 are visible.
							if (k == 3) {
								if (selectedRow >= 0) {
									selectedRow--;
									if (selectedRow < 0) {
										selectedRow = 9;
										firstSlot = 6;
									}
									if (selectedRow < firstSlot) firstSlot = selectedRow;
									changed = true;
								} else {
									changed = false;
								}
								break;
							}
							// Key 9 moves down and wraps from row 9 to row 0.
							if (k == 9) {
								selectedRow++;
								if (selectedRow >= 10) {
									selectedRow = 0;
									firstSlot = 0;
								}
								// Scrolls the window just far enough: with firstSlot 0, moving to
								// row 4 makes firstSlot 1.
								if (selectedRow >= firstSlot + vis) firstSlot = selectedRow - vis + 1;
								changed = true;
								break;
							}
							changed = false;
							break;
						}

						case 1: {
							if (k == 13 || k == 6) {
								choiceCount = 0;
								detailMode = 0;
								setCursor2(51, 50);
								includeSettings = true;
								changed = true;
								break;
							}
							changed = stepPopup(dt);
							break;
						}

						default:
							changed = false;
							break;
					}

					if (changed) {
						needRedraw = true;
					}

					// Back is honoured only while includeSettings is set; drawing the popup clears
					// it, and closing the popup sets it again.
					if (k == 14) {
						if (includeSettings) {
							if (choiceCount != 0) {
								setHighlightIndex(46);
								choiceCount = 0;
							} else {
								setHighlightIndex(39);
							}
						}
					}
				}

				if (s == 2 && (needRedraw || repaintPending)) {
					drawOffscreen();

					screenGraphics.setClip(0, 13, 128, 104);

					fillGradientRect(backGraphics, 0, 0, 128, 64, -16777216, -7204848, 2);
					screenGraphics.setColor(0);
					fillClippedRect(0, 64, 128, 64);

					backGraphics.setColor(16711680);
					// Highlight y comes from the row's place in the window: row 5 with firstSlot 2
					// gives 17 + 3*24 = 89.
					final int row = 17 + (selectedRow - firstSlot) * 24;
					screenGraphics.setClip(0, 13, 128, 128);
					drawRect(0, row - 2, 127, 23);
					backGraphics.setColor(16747146);
					fillRect(1, row - 1, 126, 22);

					if (detailMode == 1) {
						includeSettings = false;
						drawPopup();

						// Description and extra text are drawn only when choiceCount is 2, both
						// wrapped to 108 pixels.
						if (choiceCount == 2) {
							String desc = activeFonts[0].wrapText(StringTable.entryAsString(getTextIdFor(selectedRow)), 108);
							activeFonts[0].drawText(backGraphics, desc, 64, 24, 17);

							String aux;
							int auxId;
							// Rows 0 to 9 each map to their own extra text id; any other row gets
							// id 0.
							switch (selectedRow) {
								case 0:
									auxId = 471;
									break;
								case 1:
									auxId = 472;
									break;
								case 2:
									auxId = 474;
									break;
								case 3:
									auxId = 475;
									break;
								case 4:
									auxId = 477;
									break;
								case 5:
									auxId = 478;
									break;
								case 6:
									auxId = 479;
									break;
								case 7:
									auxId = 480;
									break;
								case 8:
									auxId = 481;
									break;
								case 9:
									auxId = 482;
									break;
								default:
									auxId = 0;
									break;
							}
							aux = activeFonts[0].wrapText(StringTable.entryAsString(auxId), 108);

							activeFonts[0].drawText(backGraphics, aux, 64, 58, 3);
						}
					}

					if (detailMode != 1) {
						drawSpecRows(8, 12);
					}

					finishMessage();
					// While the popup hides the settings, the bottom strip is refilled and the HUD
					// is drawn without its second layer.
					if (!includeSettings) {
						backGraphics.setColor(8650752);
						backGraphics.fillRect(0, 118, 128, 10);
						drawHudLayer(true, false);
					}
					needRedraw = false;
				}
				break;
			}

			case 45: {
				int s = subState;
				// The enter step builds an empty input buffer and a ten-underscore placeholder and
				// copies stats 2 and 3 from profileStats.
				if (subState == 0) {

					selectedRow = 0;
					showTextWithValue(6, 277, 278);
					setCursor2(51, 10);
					inputBuffer = new StringBuffer();
					underscoreBuffer = new StringBuffer();
					for (int m = 0; m < 10; m++) underscoreBuffer.append("_");
					profileStat3 = profileStats[3];
					profileStat2 = profileStats[2];
					needRedraw = true;
				}
				if (s == 1) {
					// The first update stores the buffer and copied stats, sets both pending
					// fields to 3 and saves, then goes to screen 42 or 39 depending on
					// returnToList.
					String outName = inputBuffer.toString();

					currentText2 = outName;
					bonusValue = 0;
					savedStat2 = profileStat2;
					savedStat3 = profileStat3;
					pendingAction = 3;
					pendingTarget = 3;
					saveCareer();

					if (returnToList) {
						returnToList = false;
						setHighlightIndex(42);
					} else {
						setHighlightIndex(39);
					}
				}
				break;
			}

			default: {
				// screenMode is not changed here, so these lines print on every call until another
				// state is set.
				String message = "State [" + screenMode + "] is undefined.";
				System.out.println(message);
				System.out.println("Please make sure to register any state");
				System.out.println("Going to Main Menu");
				break;
			}
		}
	}        // end updateState

	/**
	 * These wrappers act on backGraphics only; the screen graphics and its clip stay untouched.
	 */
	private static void drawLine(int x1, int y1, int x2, int y2) {
		backGraphics.drawLine(x1, y1, x2, y2);
	}

	private static void setClip(int x, int y, int width, int height) {
		backGraphics.setClip(x, y, width, height);
	}

	private static void fillRect(int x, int y, int width, int height) {
		backGraphics.fillRect(x, y, width, height);
	}

	private static void drawRect(int x, int y, int width, int height) {
		backGraphics.drawRect(x, y, width, height);
	}

	private static void setColor(int color) {
		backGraphics.setColor(color);
	}

	static private int findActiveSlot() {
		// Returns the lowest index 0 to 14 whose state is below zero, so slot 0 pressed and no key
		// pressed both give 0; keyStates must hold at least 15 entries.
		for (int i = 0; i < 15; ++i) {
			if (keyStates[i] < 0) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Safe image draw wrapper
	 */
	static private void drawImage(Image img, int x, int y) {
		// Any exception, for example from a null image, is dropped and nothing is drawn.
		try {
			backGraphics.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
		} catch (Exception e) {
		}
	}

	private static String getString(int textId) {
		return StringTable.entryAsString(textId);
	}
}
