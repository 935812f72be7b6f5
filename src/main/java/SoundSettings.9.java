/*
 * Runs a group of full-screen menu screens as a state machine keyed by the screen number held in
 * lastKey. tick drives each frame in a fixed order: phase 0 once on entry to a screen, then phase
 * 1 for input and phase 2 for drawing, and phase 3 on the old screen when a switch is pending. All
 * screens share static state (cursorIndex, scrollTop, needsRedraw and the text and table fields).
 * Input comes from findFreeSlot, which scans the per-key bytes in dataBytes, and all drawing goes
 * into backBuffer through small wrapper helpers.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoundSettings extends FullCanvas implements Runnable {
	private static int[] auxTable;

	private static int[] auxValues;

	private static int[][] levelGrid;

	private static int[] extraTable;

	private static int actorCount = 5;

	private static int[] offsets;

	private static int[] positions;

	private static int[] widths;

	static Graphics screenGraphics = null;

	/**
	 * Target of every draw helper at the end of the class, and of most screen drawing.
	 */
	static Graphics backBuffer = null;

	private static DirectGraphics directGraphics = null;

	/**
	 * Per-key state bytes; findFreeSlot reports the first of indices 0 to 14 whose byte is
	 * negative.
	 */
	static byte[] dataBytes;

	private static byte[] byteData;

	private static boolean initialized = false;

	private static boolean started = false;

	private static int frameCounter = 0;

	/**
	 * Holds the current screen number: runScreen switches on it, and tick replaces it with
	 * eventIndex when a switch is pending.
	 */
	private static int lastKey;

	private static int tickCount;

	private static boolean forceRedraw;

	private static Image background;

	private static int[] rowValues;

	private static boolean soundEnabled;

	private static int stackDepth;

	private static int loadProgress;

	private static byte[] saveBuffer;

	static int gameMode;

	private static int menuValue;

	private static boolean vibrationEnabled;

	static int[] carStats;

	private static int originX;

	private static int originY;

	private static boolean autoAdvance;

	private static byte currentMode;

	private static int pendingValue;

	private static boolean hasVariantB;

	static int selectedIndex;

	private static byte difficultyLevel = 1;

	static int raceType;

	private static long lastTime;

	static int trackIndex;

	private static Image[][] tileImages;

	private static Image overlayImage;

	static int statusValue;

	static int progressValue;

	static int rankValue;

	static int timeValue;

	public static boolean mainMenuShown;

	/**
	 * Screen to switch to; tick copies it into lastKey and then resets it to -1.
	 */
	private static int eventIndex;

	private static boolean eventActive;

	/**
	 * Set by tick after a switch, so that the next tick runs phase 0 of the new screen before its
	 * input and draw phases.
	 */
	private static boolean eventRepeat;

	private static int eventPhase;

	private static int elapsed;

	private static int selectedItem;

	private static boolean canSelect;

	private static Image[] images;

	private static Actor2[] buttonSprites;

	private static boolean needsRedraw;

	private static StringBuffer textBuffer;

	private static Actor2[] fonts;

	private static String inputName;

	private static int inputMode;

	private static int inputLimit;

	private static int inputMax;

	private static int money;

	private static int currentDay;

	private static int currentMonth;

	private static int currentYear;

	private static int inputDelay;

	private static int inputRepeat;

	private static boolean dataChanged;

	private static boolean enterFlag;

	private static boolean noticeShown;

	private static int cursorIndex;

	/**
	 * Rows of 9 ints indexed by 9 * carTurn: +0 name string id, +1 index into images, +3 item id,
	 * +5 and +6 first stat pair, +7 and +8 second stat pair.
	 */
	private static int[] itemTable2;

	private static int[] layoutA;

	private static int[] layoutB;

	private static int[] layoutC;

	private static int[] layoutD;

	private static int[] calendarLayout;

	private static int[] emptyTable;

	private static int[] animStates;

	private static int detailMode;

	private static String pendingMessage;

	private static String footerText2;

	private static int clipCount;

	private static int effectVolume;

	private static int entryCount;

	/**
	 * Four ints per entry: [4i] status (2 marks it as done), [4i+1] type, [4i+2] title string id
	 * (negative means no title).
	 */
	private static int[] clipState;

	private static String[] entryTexts;

	private static int viewMode;

	private static int scrollTop;

	private static int currentSlot;

	private static String[] carNames;

	private static int[] carPrices;

	private static int[] carSpeeds;

	private static int carHandling;

	/**
	 * Used by screen 41 as the entry count, which bounds cursorIndex to 0 .. carDurability - 1.
	 */
	private static int carDurability;

	private static int[] inputSettings;

	/**
	 * -1 means idle; 0 makes the next input phase of screen 41 switch to screen 43; positive
	 * values count down one per input frame.
	 */
	private static int countdown;

	private static boolean returnAfterInput;

	private static boolean canGoBack;

	private static int returnState;

	/**
	 * Cycles through 0, 1, 2 on screen 44 and selects the itemTable2 row.
	 */
	private static int carTurn;

	private static int pendingInputMax;

	private static int pendingInputLimit;

	private static StringBuffer inputBuffer;

	private static StringBuffer placeholderBuffer;

	// state 0 enters the screen, 1 handles input, 2 draws
	private void runScreen(int state) {

		// Each case is one screen; the state argument picks which phase of that screen runs.
		switch (lastKey) {

		case 39:
			if (state == 0) {
				// When items 0, 1 and 2 are all owned and no notice is shown or pending, screen 52
				// is requested, but the rest of this entry phase still runs in the same call.
				if (isItemOwned(0) && isItemOwned(1) && isItemOwned(2) && !noticeShown
						&& pendingMessage == null) {
					setState(52);
				}
				setMessageLines(-1, 267, carPrices);
				setTitleAndBack(51, 50);
				autoAdvance = false;
				cursorIndex = 0;
				startCarSelect(layoutA);
				resetScrollBudget();
				openMenu(0, layoutC);
				beginBackBuffer();
				// Fills the top 128x80 area with a gradient; the area below is then filled with
				// colour 0.
				drawGradient(backBuffer, 0, 0, 128, 80, -16777216, -7204848, 2);
				screenGraphics.setColor(0);
				fillScreenRect(0, 80, 128, 160);
				endBackBuffer();
				// After a return from a race, the result is recorded, the event advanced and the
				// career saved; the flag is then cleared so this happens only once.
				if (enterFlag) {
					onRaceResult(canSelect, carStats[14]);
					advanceEvent(canSelect);
					saveCareer();
				}
				enterFlag = false;
				background = null;
				needsRedraw = true;
				mainMenuShown = true;
			}

			if (state == 1) {
				// Key index from the key bytes; 0 both for key 0 and for no key pressed.
				final int key = findFreeSlot();
				final int scroll = scaleMilli(frameCounter);

				consumeScroll(scroll);

				// When the menu handler returns false, the rest of this frame's input is skipped;
				// a chosen cancel still advances the event.
				if (!handleMenuKey(key, scroll)) {
					if (isCancelSelected()) {
						advanceEvent(true);
					}
					return;
				}

				if (handleCarSelectKey(key, frameCounter)) {
					needsRedraw = true;
				}

				// Keys 13 and 6 confirm and key 14 goes back, on this and the other screens.
				if (key == 13 || key == 6) {
					// Channels are stopped and sound 9 started only when channel 0 is not already
					// playing.
					if (!SoundManager.isPlaying(0)) {
						SoundManager.stopAll();
						SoundManager.play(9);
					}
					switch (getSelectedCarId()) {
					case 0:
						selectIndex(69);
						break;
					case 1:
						setState(43);
						// Records screen 39 as the return target for the slot screen.
						returnState = 39;
						break;
					case 2:
						selectIndex(46);
						break;
					case 4:
						selectIndex(40);
						break;
					case 7:
						selectIndex(42);
						break;
					default:
						break;
					}
				} else if (key == 14) {
					// With a submenu open, back pops one level; only at the top level does it
					// leave for screen 14.
					if (stackDepth > 0) {
						popMenu();
					} else {
						selectIndex(14);
					}
				}
			}

			if (state == 2 && (needsRedraw || forceRedraw)) {
				flushBackBuffer();
				drawPopup();
				drawArrows(true, true);
				drawHeaderBar(267, 62, 1);
				drawMenuItems();
				closeMenuIfOpen();
				if (emptyTable == null) {
					positionCursor();
				}
				needsRedraw = false;
			}
			return;

		case 40:
			if (state == 0) {
				setMessageLines(-1, 425, carSpeeds);
				setTitleAndBack(51, 50);
				autoAdvance = false;
				cursorIndex = 0;
				startCarSelect(layoutB);
				resetScrollBudget();
				openMenu(0, layoutC);
				beginBackBuffer();
				endBackBuffer();
				if (enterFlag) {
					onRaceResult(canSelect, carStats[14]);
					advanceEvent(canSelect);
				}
				enterFlag = false;
				background = null;
				needsRedraw = true;
			}

			if (state == 1) {
				final int key = findFreeSlot();
				final int scroll = scaleMilli(frameCounter);

				consumeScroll(scroll);

				// Unlike screen 39, this early exit also forces a redraw.
				if (!handleMenuKey(key, scroll)) {
					if (isCancelSelected()) {
						advanceEvent(true);
					}
					needsRedraw = true;
					return;
				}

				if (handleCarSelectKey(key, frameCounter)) {
					needsRedraw = true;
				}

				if (key == 13 || key == 6) {
					// Every choice stores the current slot in saveBuffer[0] and goes to screen 30;
					// the gameMode mapping is not in item order: 0→0, 1→1, 2→3, 4→4, 7→2.
					switch (getSelectedCarId()) {
					case 0:
						saveBuffer[0] = (byte) currentSlot;
						gameMode = 0;
						canSelect = false;
						selectIndex(30);
						break;

					case 1:
						saveBuffer[0] = (byte) currentSlot;
						gameMode = 1;
						canSelect = false;
						selectIndex(30);
						break;

					case 2:
						saveBuffer[0] = (byte) currentSlot;
						gameMode = 3;
						canSelect = false;
						selectIndex(30);
						break;

					case 4:
						saveBuffer[0] = (byte) currentSlot;
						gameMode = 4;
						canSelect = false;
						selectIndex(30);
						break;

					case 7:
						saveBuffer[0] = (byte) currentSlot;
						gameMode = 2;
						canSelect = false;
						selectIndex(30);
						break;

					default:
						break;
					}
				} else if (key == 14) {
					selectIndex(39);
				}
			}

			if (state == 2 && (needsRedraw || forceRedraw)) {
				flushBackBuffer();
				drawPopup();
				drawArrows(true, true);
				fonts[0].setPalette(0);
				drawCarList();
				drawHeaderBar(267, 62, 1);
				drawMenuItems();
				if (emptyTable == null) {
					positionCursor();
				}
				needsRedraw = false;
			}
			return;

		case 41:
			if (state == 0) {
				showMessageWithValue(1, 311, 312);
				cursorIndex = 0;

				showEntryText(0);

				animStates[0] = 2;
				animStates[1] = 2;
				setTitleAndBack(51, isEntrySelected() ? 259 : 10);
				carHandling = 316;
				carDurability = entryCount;

				openMenu(3, layoutD);

				countdown = -1;

				beginBackBuffer();
				endBackBuffer();

				needsRedraw = true;
			}

			if (state == 1) {
				// The check comes before input is read, so a confirm that sets countdown to 0
				// leaves on the following frame, not the current one.
				if (countdown == 0) {
					selectIndex(43);
				} else if (countdown > 0) {
					countdown--;
				}
				final int key = findFreeSlot();
				if (!handleMenuKey(key, scaleMilli(frameCounter))) {
					scrollHelp(0);
					needsRedraw = true;
					return;
				}

				// scroll up and down through the entries
				if (key == 5 || key == 7) {
					boolean keyProcessed = false;

					// The cursor stops at both ends with no wrap; setAnimState and the redraw run
					// only when the cursor really moved.
					if (key == 5 && cursorIndex > 0) {
						cursorIndex--;
						setAnimState(2);
						keyProcessed = true;
					} else if (key == 7 && cursorIndex < carDurability - 1) {
						cursorIndex++;
						setAnimState(3);
						keyProcessed = true;
					}

					if (keyProcessed) {
						showEntryText(cursorIndex);
						final String a = new StringBuffer()
								.append(SoundManager.getSoundString(312))
								.append(clipCount).toString();

						carNames[0] = a;
						setTitleAndBack(51, isEntrySelected() ? 259 : 10);
						needsRedraw = true;
					}
				}

				// scroll the description text
				else if (key == 3 || key == 9) {
					if (scrollHelp(key)) {
						needsRedraw = true;
					}
				}

				// select the entry
				else if (key == 13 || key == 6) {
					int entryType;

					if (clipState == null) {
						entryType = -1;
					} else {
						// Only entries of type 1 react to confirm. An entry already at status 2
						// just starts the countdown; otherwise it is marked 2, flagged as changed
						// and saved first.
						entryType = clipState[4 * cursorIndex + 1];
					}

					if (entryType == 1) {
						if (clipState != null && clipState[cursorIndex << 2] == 2) {
							countdown = 0;
						} else {
							if (clipState != null) {
								clipState[4 * cursorIndex] = 2;
								dataChanged = true;
								saveCareer();
							}

							needsRedraw = true;
							countdown = 0;
						}
					}
				}

				else if (key == 14) {
					selectIndex(39);
				} else if (updateScrollText()) {
					needsRedraw = true;
				}
			}

			if (state == 2 && (needsRedraw || forceRedraw)) {
				flushBackBuffer();
				drawHeaderBar(311, 62, 1);
				drawPopup();
				drawArrows(true, true);
				fonts[0].setFont(0);

				if (clipState != null) {
					final Actor2 font = fonts[0];
					// z indexes the pairs of strings in entryTexts (two per entry); zz is the
					// entry's title id slot in clipState.
					final int z = 2 * cursorIndex, zz = 4 * cursorIndex + 2;

					final int oo = font.getLineHeight() + font.getLineSpacing();

					final int titleId = clipState[zz];
					if (titleId >= 0) {
						font.setPalette(2);
						font.drawString(backBuffer,
								SoundManager.getSoundString(titleId),
								64, 40, 17);
					}
					final int xx = oo + 40;
					font.setPalette(0);
					font.drawString(backBuffer,
							new StringBuffer().append(
									SoundManager.getSoundString(313))
									.append(entryTexts[z + 1]).toString(),
							64, xx, 17);

					// The current clip is saved so that the footer can be drawn into a 95x40
					// window at (19,70) and the full clip restored afterwards.
					final int bx = backBuffer.getClipX(), by = backBuffer
							.getClipY(), bw = backBuffer.getClipWidth(), bh = backBuffer
							.getClipHeight();

					setClipRect(19, 70, 95, 40);

					// Scrolls the footer up by effectVolume lines. Example: line height 8, spacing
					// 2 and effectVolume 3 give y = 70 - 30 = 40, so the first three lines fall
					// above the clip window.
					final int zzz = 70 - effectVolume * (font.getLineHeight() + font.getLineSpacing());

					font.drawString(backBuffer, footerText2, 19, zzz, 20);

					setClipRect(bx, by, bw, bh);
				}

				int ww = 0;
				// animStates[2] picks the sprite frame: 1 → frame 1, 2 → frame 2, anything else →
				// frame 0.
				switch (animStates[2]) {
				case 1:
					ww = 1;
					break;
				case 2:
					ww = 2;
					break;
				default:
					break;
				}

				// The left marker appears only when an earlier entry exists, and the right one
				// only when a later entry exists.
				if (cursorIndex > 0) {
					buttonSprites[9].drawFrame(backBuffer, ww, 0, 76);
					fonts[0].drawString(backBuffer, SoundManager.getSoundString(carHandling), 18, 143, 20);
					drawHealthBar(0, 76);
				}
				if (cursorIndex < carDurability - 1) {
					drawHealthBar(130, 76);
				}

				closeMenuIfOpen();

				needsRedraw = false;
			}
			return;

		case 42:
			updateSelectScreen(state);
			return;

		case 43:
			updateSlotScreen(state);
			return;

		case 44: {
			// Row offset into itemTable2; for example carTurn 2 gives entry 18, so the item id is
			// read from index 21.
			final int entry = 9 * carTurn;
			final int itemId = itemTable2[entry + 3];
			final boolean owned = isItemOwned(itemId);
			if (state == 0) {
				showMessageWithValue(3, 3, 297);
				needsRedraw = true;
			}

			if (state == 1) {
				int key = findFreeSlot();

				if (key == 5) {
					// Adding 3 keeps the operand non-negative, so carTurn 0 wraps to (0 - 1 + 3) %
					// 3 = 2.
					carTurn = (carTurn - 1 + 3) % 3;
					needsRedraw = true;
				} else if (key == 7) {
					carTurn = (carTurn + 1) % 3;
					needsRedraw = true;
				} else if (key == 14) {
					popMenu();
				} else if ((key == 13 || key == 6) && owned) {
					selectedItem = itemId;
					autoAdvance = true;
					selectIndex(43);
				}
			}

			if (state == 2 && (needsRedraw || forceRedraw)) {
				final String a = SoundManager.getSoundString(itemTable2[entry]);
				carNames[0] = a;
				setTitleAndBack(51, owned ? 50 : 10);

				// The item image drawn at (0,41) is cropped to the frame between x 16 and 110 and
				// y 40 and 90.
				setClipRect(16, 40, 95, 50);

				backBuffer.setColor(0xff0000);
				drawLine(0, 40, 128, 40);

				drawImageSafe(images[itemTable2[entry + 1]], 0, 41);
				if (!owned) { // not owned yet, show the price tag
					buttonSprites[12].drawFrame(backBuffer, 0, 64, 64);
					fonts[0].setFont(2);
					fonts[0].drawOutlinedString(backBuffer, SoundManager.getSoundString(432), 64, 79, 17);
				}

				// The lower rule sits just below the image, at 41 plus the image height.
				final int y = 41 + images[itemTable2[entry + 1]].getHeight();
				drawLine(0, y, 128, y);

				drawLine(16, 40, 16, 90);
				drawLine(110, 40, 110, 90);

				// Restores the full 128x160 clip before the text is drawn.
				setClipRect(0, 0, 128, 160);

				fonts[0].setFont(2);
				fonts[0].drawString(backBuffer, SoundManager.getSoundString(itemTable2[entry]),
						64, 93, 17);
				fonts[0].setFont(0);

				// A nonzero value at +5 selects the first stat layout. formatNumber leaves its
				// text in textBuffer, which is appended right after, and hasVariantB picks unit
				// string 260 or 261.
				if (itemTable2[entry + 5] != 0) {
					fonts[0].drawString(
							backBuffer,
							new StringBuffer()
									.append(SoundManager.getSoundString(366))
									.append(" ")
									.append(itemTable2[entry + 5])
									.toString(), 20, 102, 20);

					formatNumber(itemTable2[entry + 6], '.');

					fonts[0].drawString(
							backBuffer,
							new StringBuffer()
									.append(SoundManager.getSoundString(367))
									.append(" ")
									.append((Object) textBuffer)
									.append(" ")
									.append(SoundManager
											.getSoundString(hasVariantB ? 260
													: 261)).toString(), 20, 111, 20);
				} else {

					formatNumber(itemTable2[entry + 7], ',');

					fonts[0].drawString(
							backBuffer,
							new StringBuffer().append(
									SoundManager.getSoundString(368))
									.append(" ").append((Object) textBuffer)
									.toString(), 20, 102, 20);

					// insert the negated value into the message
					String[] ch = new String[1];
					// The stored value is negated before it goes into message 369; for example -5
					// is shown as 5.
					ch[0] = "" + (-itemTable2[entry + 8]);
					String h = formatMessage(SoundManager
							.getSoundString(369), ch);

					fonts[0].drawString(backBuffer, h, 20, 111, 20);
				}

				buttonSprites[1].drawFrame(backBuffer, 2, 11, 71);
				buttonSprites[1].drawFrame(backBuffer, 5, 119, 71);

				needsRedraw = false;
			}
			return;
		}

		case 45:
			if (state == 0) {
				cursorIndex = 0;
				showMessageWithValue(6, 277, 278);
				setTitleAndBack(51, 10);
				// Starts an empty name and a placeholder of ten underscores.
				inputBuffer = new StringBuffer();
				placeholderBuffer = new StringBuffer();
				for (int i = 0; i < 10; i++) {
					placeholderBuffer.append("_");
				}
				pendingInputMax = inputSettings[3];
				pendingInputLimit = inputSettings[2];
				needsRedraw = true;
			}

			if (state == 1) {
				// The name is committed on the first input frame: limits are copied from the
				// values taken from inputSettings[2] and [3], then the career is saved.
				inputName = inputBuffer.toString();
				inputMode = 0;
				inputLimit = pendingInputLimit;
				inputMax = pendingInputMax;
				inputDelay = 3;
				inputRepeat = 3;
				saveCareer();
				// The flag is one-shot; when set, the screen returns to 42 instead of 39.
				if (returnAfterInput) {
					returnAfterInput = false;
					selectIndex(42);
					return;
				}
				selectIndex(39);
			}
			return;

		case 46:
			if (state == 0) {
				mainMenuShown = false;
				// The month selects a string id: month 0 uses 349, month 1 uses 350, and so on.
				showMessageWithValue(0, 339, currentMonth + 349);
				setTitleAndBack(51, 50);
				viewMode = 0;
				// openMenu runs while cursorIndex holds currentDay; the cursor is set back to 0
				// before the list is drawn.
				cursorIndex = currentDay;
				openMenu(1, calendarLayout);
				beginBackBuffer();
				drawGradient(backBuffer, 0, 0, 128, 80, -16777216, -7204848, 2);
				fonts[0].setFont(0);
				// Day and month are stored zero-based and shown one-based.
				formatDate(currentDay + 1, currentMonth + 1, currentYear);
				fonts[0].drawString(backBuffer, textBuffer.toString(), 93, 10, 20);
				formatMoney(money, ',');
				fonts[0].drawString(backBuffer, textBuffer.toString(), 124, 2, 24);
				screenGraphics.setColor(0);
				fillScreenRect(0, 80, 128, 80);
				drawHeaderBar(271, 62, 1);
				drawPopup();
				drawArrows(true, true);
				cursorIndex = 0;
				scrollTop = 0;
				fonts[0].setFont(0);
				drawList(8, 30);
				endBackBuffer();
				needsRedraw = true;
				canGoBack = true;
			}

			if (state == 1) {
				final int key = findFreeSlot();
				final int scroll = scaleMilli(frameCounter);
				if (!handleMenuKey(key, scroll)) {
					needsRedraw = true;
					return;
				}
				boolean changed;
				switch (viewMode) {
				case 0:
					if (cursorIndex >= 0 && (key == 13 || key == 6)) {
						// open the detail view of the selected row
						viewMode = 1;
						openDetailView(81, 126, 117);
						setTitleAndBack(51, 257);
						changed = true;
					} else if (key == 3) {
						if (cursorIndex >= 0) {
							// Up from row 0 wraps to row 9 with scrollTop 6, so rows 6 to 9 fill
							// the four visible rows.
							if (--cursorIndex < 0) {
								cursorIndex = 9;
								scrollTop = 6;
							}
							if (cursorIndex < scrollTop) {
								scrollTop = cursorIndex;
							}
							changed = true;
						} else {
							changed = false;
						}
					} else if (key == 9) {
						// Down past row 9 wraps to row 0. The window of four rows follows the
						// cursor: cursor 5 with scrollTop 1 gives 5 >= 5, so scrollTop becomes 2.
						if (++cursorIndex >= 10) {
							cursorIndex = 0;
							scrollTop = 0;
						}
						if (cursorIndex >= scrollTop + 4) {
							scrollTop = cursorIndex - 4 + 1;
						}
						changed = true;
					} else {
						changed = false;
					}
					break;
				case 1:
					if (key == 13 || key == 6) {
						detailMode = 0;
						viewMode = 0;
						setTitleAndBack(51, 50);
						canGoBack = true;
						changed = true;
					} else {
						// In the detail view, any key other than confirm goes to the detail scroll
						// handler.
						changed = handleDetailScroll(scroll);
					}
					break;
				default:
					changed = false;
					break;
				}
				if (changed) {
					needsRedraw = true;
				}
				// Back is honoured only while canGoBack is set; it is cleared while the detail
				// view is drawn.
				if (key == 14 && canGoBack) {
					if (detailMode != 0) {
						selectIndex(46);
						detailMode = 0;
					} else {
						selectIndex(39);
					}
				}
			}

			if (state == 2 && (needsRedraw || forceRedraw)) {
				flushBackBuffer();
				screenGraphics.setClip(0, 13, 128, 136);
				drawGradient(backBuffer, 0, 0, 128, 80, -16777216, -7204848, 2);
				screenGraphics.setColor(0);
				fillScreenRect(0, 80, 128, 80);
				backBuffer.setColor(0xff0000);
				// Highlight top for the visible row, 24 pixels per row; for example cursor 5 with
				// scrollTop 2 gives 35 + 72 = 107.
				final int rowY = 35 + (cursorIndex - scrollTop) * 24;
				screenGraphics.setClip(0, 13, 128, 160);
				drawRect(0, rowY - 2, 127, 23);
				backBuffer.setColor(0xff8a8a);
				fillRect(1, rowY - 1, 126, 22);
				if (viewMode == 1) {
					canGoBack = false;
					drawDetailFrame();
					if (detailMode == 2) {
						final String title = fonts[0].wrapText(SoundManager.getSoundString(getEntryTitleId(cursorIndex)), 108);
						fonts[0].drawString(backBuffer, title, 64, 30, 17);
						final Actor2 font = fonts[0];
						int descriptionId;
						// Each of the ten rows has its own description string; any other cursor
						// value falls back to id 0.
						switch (cursorIndex) {
						case 0:
							descriptionId = 471;
							break;
						case 1:
							descriptionId = 472;
							break;
						case 2:
							descriptionId = 474;
							break;
						case 3:
							descriptionId = 475;
							break;
						case 4:
							descriptionId = 477;
							break;
						case 5:
							descriptionId = 478;
							break;
						case 6:
							descriptionId = 479;
							break;
						case 7:
							descriptionId = 480;
							break;
						case 8:
							descriptionId = 481;
							break;
						case 9:
							descriptionId = 482;
							break;
						default:
							descriptionId = 0;
							break;
						}
						final String description = font.wrapText(SoundManager.getSoundString(descriptionId), 108);
						fonts[0].drawString(backBuffer, description, 64, 64, 3);
					}
				}
				if (viewMode != 1) {
					drawList(8, 30);
				}
				closeMenuIfOpen();
				// While back is disabled, a bar is drawn across the bottom 10 pixels with only one
				// arrow.
				if (!canGoBack) {
					backBuffer.setColor(0x840000);
					backBuffer.fillRect(0, 150, 128, 10);
					drawArrows(true, false);
				}
				needsRedraw = false;
			}
			return;

		case 69:
			updateMainMenu(state);
			return;

		case 70:
			updateExtrasScreen(state);
			return;

		// An unregistered screen number only prints diagnostics; lastKey is left unchanged.
		default: {
			final String msg = "State [" + (lastKey)
					+ "] is undefined.";

			System.out.println(msg);
			System.out
					.println("Please make sure to register any state");
			System.out.println("Going to Main Menu");
			return;
		}
		}
	}

	/**
	 * Phases run in a fixed order each frame: entry (only right after a switch, with the counters
	 * reset), then input, then draw. A pending switch runs phase 3 on the old screen before
	 * lastKey takes the new number.
	 */
	private void tick() {
		if (eventRepeat) {
			eventRepeat = false;
			eventPhase = 0;
			elapsed = 0;
			runScreen(0);
		}
		runScreen(1);
		runScreen(2);
		if (eventActive) {
			runScreen(3);
			eventActive = false;
			eventRepeat = true;
			lastKey = eventIndex;
			eventIndex = -1;
			setState(lastKey);
		}

		// eventPhase counts ticks since the screen was entered, and elapsed sums frameCounter over
		// the same period.
		++eventPhase;
		elapsed += frameCounter;
	}

	private static void drawLine(int x1, int y1, int x2, int y2) {
		backBuffer.drawLine(x1, y1, x2, y2);
	}

	private static void setClipRect(int x, int y, int w, int h) {
		backBuffer.setClip(x, y, w, h);
	}

	/**
	 * The last two arguments are passed straight to Graphics.fillRect, which takes them as width
	 * and height.
	 */
	private static void fillRect(int x1, int y1, int x2, int y2) {
		backBuffer.fillRect(x1, y1, x2, y2);
	}

	private static void drawRect(int x, int y, int w, int h) {
		backBuffer.drawRect(x, y, w, h);
	}

	private static void setDrawColor(int color) {
		backBuffer.setColor(color);
	}

	// index of the first key whose state byte is negative, 0 if none
	private static int findFreeSlot() {
		// Only the first 15 key bytes are scanned, and the lowest matching index wins.
		for (int i = 0; i < 15; ++i)
			if (dataBytes[i] < 0)
				return i;
		return 0;
	}

	/**
	 * Anchor 20 is TOP | LEFT in MIDP Graphics; any exception, such as one from a null image, is
	 * ignored and nothing is drawn.
	 */
	private static void drawImageSafe(Image image, int x, int y) {
		try {
			backBuffer.drawImage(image, x, y, 20);
		} catch (Exception ignored) {
		}
	}

	private static String getText(int id) {
		// Delegates to SoundManager's string lookup by id.
		return SoundManager.getSoundString(id);
	}
}
