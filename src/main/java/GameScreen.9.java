/*
 * Runs a group of menu screens and the car shop/sale screen as static handlers, each called with a
 * phase code for enter, leave, per-frame update or paint. The handlers share class-wide static
 * state: cursor indices, animation timers, sound flags, and the commandIds array that
 * showLocalizedMenu fills. A screen's enter phase must therefore run before its update and paint
 * phases read that state. Each update reads one key from GameCanvas.readKey; confirm keys (18, 5,
 * 11) act on the selected command id, masked to its low 28 bits, usually switching screens through
 * enterState and requesting a sound. Paint phases draw only when needsRedraw or a full repaint is
 * flagged, and purchases, sales and option toggles are persisted with saveGame.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Renderable {
	private static boolean gamePaused = false;
	static final int maxLevel = Scale.amount(100);
	private static int screenTop;
	private static int screenBottom;
	private static int[] savedCursors;
	private static int[] optionIds;
	private static int bonusStep;
	private static int hintTimer;
	/**
	 * Slot states passed to setSlotTable by the garage menu, whose confirm handler then compares
	 * optionIds entries against 52 and 54.
	 */
	private static int[] layoutStates = { 52, 54 };
	private static int[] optionFlags;
	private static int[] stateCodes = { -1, -1 };
	private static int[] commandIds;
	private static int cursorIndex;
	private static boolean soundQueued = false;
	private static boolean hasSelection;
	private static boolean canPrevious;
	private static byte[] recordData;
	private static byte[] bytes;
	private static boolean raceReady;
	private static boolean backupValid = false;
	private static int bonusBase;
	private static int bonusLevel;
	private static byte[] dataBuffer;
	private static byte[] cipherKey;
	/**
	 * First byte index included in the save-versus-backup comparison; bytes before it are ignored.
	 */
	private static int compareStart = 0;
	private static int cooldown;
	/**
	 * Reload value for cooldown, the countdown that restarts the cursor sprite animation.
	 */
	private static int startDelay = Scale.duration(2000);
	private static SoundPlayer drawer;
	private static int[] itemTable;
	private static int currentSlot2;
	private static int frameIndex2;
	private static int[] cellState;
	private static int frameCount;
	private static int rowSlot;
	private static int entryIndex = 0;
	private static int menuState;
	static int currentScreen = -1;
	private static int currentKey;
	/**
	 * Two-entry command list: 38 is handled as the confirm action and 39 as the return action.
	 */
	private static int[] indexPair = { 39, 38 };
	/**
	 * Single-entry command list; command 41 leaves its screen only when the key pressed is not 18.
	 */
	private static int[] backMenuIds = { 41 };
	private static String profileLabel;
	private static boolean fuelWarn;
	private static boolean showIntro;
	private static int rowRemain;
	private static int chainCount;
	private static int[] barWidths = new int[3];
	private static int[] scrollPos = new int[3];
	private static int lastEvent;
	private static boolean coinsAwarded = false;
	private static boolean notPurchased = false;
	private static int itemCount;
	private static int cursorIndex2;
	private static boolean isConfirming;
	private static int pageIndex = 0;
	private static int pageCount;
	/**
	 * Settings menu command lists; they differ only in whether 2057 and 2236 are included, and
	 * updateSettingsMenu picks one by mode, gameMode2 and isAdvanced.
	 */
	private static int[] altItemList = { 2238, 2049, 2057, 2050, 2051, 2058, 2062 };
	private static int[] carIds3 = { 2238, 2049, 2057, 2236, 2050, 2051, 2058, 2062 };
	private static int[] carIds = { 2238, 2049, 2050, 2051, 2058, 2062 };
	private static int lastKey;
	private static boolean isAdvanced = false;
	private static int[] extraMenuIds = { 2234, 2235, 2064, 2051 };
	private static String messageTitle;
	private static int coinCount2;
	private static int filledMaskB;
	private static int moneySpent;
	private static int animFrame2;
	private static boolean waiting;
	private static int[] rowOffsets;
	private static int[] rowHeights;
	private static short[] stringOffsets;
	private static int[][] itemGrid;
	private static boolean autoAdvance;
	private static int[][] slotGrid;
	private static final int[] rowValues;
	static boolean debugMode;
	private static boolean sceneReady;
	private static int[][] upgradeGrid;
	private static int moveDelay;
	private static int[][] availabilityGrid;
	public static Image[] images;
	private static boolean boostFlag;
	static final int baseWidth;
	static final int baseHeight;
	static final int baseMargin;
	private static int[] bonusValues;
	private static int[] choiceSlots;
	private static boolean flagAT;
	private static boolean freshStart;
	private static StringBuffer textBuffer;
	private static boolean shuffled;
	private static int animDuration;
	private static final int defaultDelay;
	private static int remainDelay;
	private static int animLeft;
	private static int animKind;
	private static int offsetX;
	private static int offsetY;
	private static int fadeLeft;
	private static final int timerResetStart;
	private static final int timerResetLength;
	static boolean quitRequested;
	private static boolean dirty;
	private static Sprite[] fonts;
	static Sprite[] sprites;
	private static boolean needsRedraw;
	private static int stageIndex;
	private static int[] overlayValues;
	static int frameDelta;
	private static boolean flagAJ;
	private static boolean flagAK;
	private static int engineNote;
	static boolean introDone;
	private static boolean pendingResume;
	private static boolean raceStarted;
	private static int gameMode2;
	static int mode;
	private static int gameType;
	private static String statusLabel;
	private static String messageText;
	private static short[][][] screenLayouts;
	private static int[] cellHp;
	private static boolean replayMode;

	// phase 0: enter, 1: leave, 2: update, 3: paint
	private static void updateRace(int phase) {
		if (phase == 0) {
			// itemTable holds 14 ints per slot and column 2 holds the item key, so slot 3 reads
			// index 3*14+2 = 44.
			int carSlot = currentSlot2 * 14 + 2;
			int unlockKey = itemTable[carSlot];
			// In chainCount 3 the screen falls back to variant 6 (back-only menu, no labels) when,
			// in debug mode, the item is unavailable, or when at most one slot reports done.
			if (chainCount == 3) {
				if (debugMode && !isAvailable(unlockKey)) {
					chainCount = 6;
					coinsAwarded = true;
				}

				int availableCount = 0;
				for (int slot = 0; slot < bytes.length; ++slot) {
					if (isSlotDone(slot)) {
						++availableCount;
					}
				}

				if (availableCount <= 1) {
					chainCount = 6;
					coinsAwarded = false;
				}
			}

			notPurchased = !isPurchased(unlockKey);
			// Back-only menu for chainCount 6, and for 5 outside debug mode; otherwise two
			// entries, with the cursor preset to 1 (command 38) unless chainCount is 3.
			if (chainCount == 5 && !debugMode || chainCount == 6) {
				showLocalizedMenu(-1, 91, backMenuIds);
			} else {
				showLocalizedMenu(-1, 91, indexPair);
				if (chainCount != 3) {
					cursorIndex = 1;
				}
			}

			if (chainCount == 6) {
				setLabels(-1, -1);
			} else {
				setLabels(0, -1);
			}

			messageText = null;
		}

		if (phase == 2) {
			// Each bar position steps toward its target width through advanceValue with a step of
			// 18.
			for (int i = 0; i < 3; ++i) {
				scrollPos[i] = advanceValue(scrollPos[i], 18, barWidths[i]);
			}

			// fadeLeft counts down by frame time and wraps back to moveDelay, so rowRemain cycles
			// over 0..2 once per moveDelay.
			fadeLeft -= frameDelta;
			rowRemain = interpolate(0, 2, moveDelay - fadeLeft, moveDelay,
					false);
			if (fadeLeft <= 0) {
				fadeLeft = moveDelay;
			}

			updateMenu();
			int key = GameCanvas.readKey();
			drawLayout(false, 2);
			if (animKind != 0 && animKind != 1) {
				updateTimer();
			}

			animLeft -= frameDelta;
			remainDelay -= frameDelta;
			// While a slide runs, offsets are computed around the anchor 285,185; kind 0 and kind
			// 1 produce mirrored offsets.
			if (animLeft > 0) {
				int startX = interpolate(-45, 285, animDuration / 2, animDuration, false);
				int startY = interpolate(185, 185, animDuration / 2, animDuration, false);
				int animOffset = animDuration - animLeft;
				int curX = interpolate(285, startX, animOffset, animDuration, false);
				int curY = interpolate(185, startY, animOffset, animDuration, false);
				if (animKind == 0) {
					offsetX = curX - 285;
					offsetY = curY - 185;
				} else if (animKind == 1) {
					offsetX = 285 - curX;
					offsetY = 185 - curY;
				}
			} else if (animKind != 0 && animKind != 1) {
				if (animKind == 4) {
					cellState[currentSlot2] = rowSlot;
					animLeft = 0;
					animKind = -1;
				}
			} else {
				// A finished slide scrolls the 7-wide visible window so the target stays inside
				// it: with frameCount 0 and target index 7, frameCount becomes 1. The target then
				// becomes the current slot, and offsets and timers are reset.
				int idx = indexOfValue(frameIndex2);
				if (animKind == 1 && idx < frameCount) {
					--frameCount;
				} else if (animKind == 0 && idx >= frameCount + 7) {
					++frameCount;
				}

				offsetX = 0;
				offsetY = 0;
				animLeft = 0;
				animKind = -1;
				remainDelay = defaultDelay;
				currentSlot2 = frameIndex2;
				resetTimer(timerResetStart, timerResetLength);
				updateBarLayout();
			}

			// Recomputed because the slide handling above can change currentSlot2.
			int carSlot = currentSlot2 * 14 + 2;
			int unlockKey = itemTable[carSlot];
			updateScroll();
			if (key == 18 || key == 5 || key == 11) {
				// The mask keeps the low 28 bits of the command id, so any high flag bits are
				// ignored when matching 38.
				if ((commandIds[cursorIndex] & 268435455) == 38) {
					int goldCost;
					// chainCount 2 path. A purchased item takes the peeked cost either through
					// decreaseTimer, when canUpgrade holds, with hp 70, or from coinCount2 with hp
					// 0. Any other item is cleared, marked and charged 5 through decreaseTimer.
					if (chainCount == 2) {
						enterState(17, true);
						if (isPurchased(unlockKey)) {
							int carKey = itemTable[currentSlot2 * 14 + 2];
							goldCost = peekCost();
							setOwned(carKey, true);
							if (canUpgrade(carKey)) {
								decreaseTimer(goldCost);
								cellHp[carKey] = 70;
							} else {
								coinCount2 -= goldCost;
								cellHp[carKey] = 0;
							}

							saveGame(false);
							// Returns at the first slot that is not done, so markDone(1) is
							// reached only when every slot is done.
							for (int slot = 0; slot < bytes.length; ++slot) {
								if (!isSlotDone(slot)) {
									requestSound(1, 25);
									return;
								}
							}

							moneySpent = 0;
							filledMaskB = 0;
							markDone(1);
							requestSound(1, 25);
							return;
						} else {
							clearItem(unlockKey);
							markItem(unlockKey, true);
							decreaseTimer(5);
							requestSound(1, 25);
							return;
						}
					}

					// chainCount 3 path: the car is unowned and its computeBonus value is added to
					// coins, capped at 99999999. bonusLevel grows by that value minus the slot's
					// column-11 value, so 50000 against 40000 adds 10000. Reaching 3000000
					// triggers markDone(7).
					if (chainCount == 3) {
						enterState(17, true);
						int cars = itemTable[currentSlot2 * 14 + 2];
						goldCost = getSlotValue(itemTable, 14, 2, cars, 11);
						int exchange = computeBonus(cars);
						setOwned(cars, false);
						coinCount2 += exchange;
						coinCount2 = GameCanvas.cap(coinCount2, 99999999);
						saveGame(false);
						bonusLevel += exchange - goldCost;
						if (bonusLevel >= 3000000) {
							moneySpent = 0;
							filledMaskB = 0;
							markDone(7);
						}

						requestSound(1, 25);
						return;
					}

					if (chainCount == 5) {
						enterState(52, true);
						requestSound(1, 27);
					}
				} else {
					// Command 41 confirmed with key 18 stays on this screen but still plays sound
					// 26.
					if ((commandIds[cursorIndex] & 268435455) != 41
							|| key != 18) {
						enterState(17, true);
					}
					requestSound(1, 26);
				}
			}
		}

		if (phase == 3) {
			if (isModeA()) {
				drawScreenPlain(24);
			}

			// The non-short-circuit | evaluates both flags; the menu repaints if either is set.
			if (needsRedraw | GameCanvas.fullRepaint) {
				paintMenu();
			}
		}

		if (phase == 1) {
			// Leaving folds the temporary back-only variants 5 and 6 back into 2 and 3. Events 46
			// and 50 then override chainCount outright.
			if (chainCount == 5) {
				chainCount = 2;
			} else if (chainCount == 6) {
				chainCount = 3;
			}

			switch (lastEvent) {
			case 46:
				chainCount = 4;
				break;
			case 50:
				chainCount = 1;
				return;
			default:
				break;
			}
		}
	}

	/**
	 * Runs the save/backup check only while backupValid is false. It saves, decrypts the current
	 * data and the stored backup record, and compares them byte by byte from compareStart. The
	 * result sets backupValid and thus whether the main menu has 7 or 8 entries. Once backupValid
	 * is true, later calls skip the check and just save.
	 */
	private static void verifyBackupData() {
		if (!backupValid) {
			saveGame(false);
			decryptData(dataBuffer, cipherKey);
			byte[] backup = GameCanvas.loadRecord("FerrariGT3_bak");
			decryptData(backup, cipherKey);

			// compare the current save with its backup copy
			byte[] current = dataBuffer;
			boolean same;
			// The same reference counts as equal; a null array or a length mismatch counts as
			// different without comparing bytes.
			if (current == backup) {
				same = true;
			} else if (current == null || backup == null
					|| current.length != backup.length) {
				same = false;
			} else {
				same = true;
				for (int i = compareStart; i < current.length; i++) {
					if (current[i] != backup[i]) {
						same = false;
						break;
					}
				}
			}
			backupValid = !same;
		}

		// itemCount 8 adds the eighth main menu entry, index 7, which phase 3 draws only when
		// backupValid is set.
		if (!backupValid) {
			itemCount = 7;
			return;
		}

		itemCount = 8;
		backupValid = true;
		saveGame(false);
	}

	private static void updateMainMenu(int phase) {
		if (phase == 0) {
			cooldown = startDelay;
			drawer.reset();
			drawer.setSprite(sprites[7]);
			drawer.start(5, 1);
			setLabels(0, 1);
			needsRedraw = true;
			cursorIndex2 = 0;
			verifyBackupData();
		}

		if (phase == 2) {
			int key = GameCanvas.readKey();
			drawLayout(true, 3);
			cooldown -= frameDelta;
			// The cursor animation restarts when the cooldown runs out or on any up/down
			// navigation key.
			if (cooldown < 0 || key == 1 || key == 8 || key == 2 || key == 14) {
				cooldown = startDelay;
				drawer.reset();
				drawer.setSprite(sprites[7]);
				drawer.start(5, 1);
			}

			// Integer division, so a frameDelta under 15 advances the drawer by 0.
			drawer.update(frameDelta / 15);
			if (key == 19) {
				enterState(15, true);
			}

			if (key != 18 && key != 5 && key != 11) {
				if (key == 8 || key == 1) {
					// Adding itemCount keeps the modulo non-negative, and index 4 is skipped. With
					// itemCount 7, moving up from 0 lands on 6, and moving up from 5 passes 4 to
					// land on 3.
					cursorIndex2 = (cursorIndex2 - 1 + itemCount) % itemCount;
					if (cursorIndex2 == 4) {
						cursorIndex2 = (cursorIndex2 - 1 + itemCount)
								% itemCount;
					}

					needsRedraw = true;
					requestSound(1, 17);
				} else if (key == 14 || key == 2) {
					cursorIndex2 = (cursorIndex2 + 1) % itemCount;
					if (cursorIndex2 == 4) {
						cursorIndex2 = (cursorIndex2 + 1) % itemCount;
					}

					needsRedraw = true;
					requestSound(1, 17);
				}
			} else {
				// Case 0 toggles canPrevious; sound stops first if it was on, and sound 0 restarts
				// when it turns on. Case 1 stops all sound and sleeps 300 ms before playing 18.
				switch (cursorIndex2) {
				case 0:
					if (canPrevious) {
						stopSoundAndWait();
					}

					canPrevious = !canPrevious;
					if (canPrevious) {
						requestSound(0, 0);
						engineNote = 0;
					}
					break;
				case 1:
					hasSelection = !hasSelection;
					if (hasSelection) {
						SoundPlayer.stopAll();

						try {
							Thread.sleep(300L);
						} catch (Exception ex) {
						}

						requestSound(1, 18);
					}
					break;
				// Cases 2 to 4 toggle a flag and rerun the backup check, which also saves the new
				// setting.
				case 2:
					flagAJ = !flagAJ;
					verifyBackupData();
					requestSound(1, 18);
					if (flagAJ) {
						playEffect(400, 1, 0, 4);
					}
					break;
				case 3:
					flagAK = !flagAK;
					verifyBackupData();
					requestSound(1, 18);
					break;
				case 4:
					fuelWarn = !fuelWarn;
					verifyBackupData();
					requestSound(1, 18);
					break;
				case 5:
					enterState(22, true);
					requestSound(1, 18);
					break;
				case 6:
					enterState(30, true);
					requestSound(1, 18);
					break;
				case 7:
					enterState(20, true);
					requestSound(1, 18);
					break;
				default:
					break;
				}

				needsRedraw = true;
			}
		}

		if (phase == 3) {
			drawPanel(16);
			if (shouldDrawMenu()) {
				// Rows sit 20 apart from y 130. Index 4 is never drawn, matching the navigation
				// skip, and index 7 is drawn only when backupValid is set.
				String playStr = canPrevious ? getString(63) : getString(64);
				boolean selected = cursorIndex2 == 0;
				drawMenuEntry(getString(714), playStr, 130, selected);
				String autoStr = hasSelection ? getString(63) : getString(64);
				selected = cursorIndex2 == 1;
				drawMenuEntry(getString(715), autoStr, 150, selected);
				String helmetStr = flagAJ ? getString(63) : getString(64);
				selected = cursorIndex2 == 2;
				drawMenuEntry(getString(146), helmetStr, 170, selected);
				selected = cursorIndex2 == 3;
				String boardStr = flagAK ? getString(72) : getString(73);
				drawMenuEntry(getString(59), boardStr, 190, selected);
				selected = cursorIndex2 == 5;
				drawMenuEntry(getString(100), null, 210, selected);
				selected = cursorIndex2 == 6;
				drawMenuEntry(getString(140), null, 230, selected);
				if (backupValid) {
					selected = cursorIndex2 == 7;
					drawMenuEntry(getString(147), null, 250, selected);
				}

				needsRedraw = false;
			}
		}

	}

	private static void drawMenuEntry(String label, String value, int y,
			boolean selected) {
		fonts[1].setStyle(0);
		// The highlight sprite is painted only on screens 19 and 22, just above the text row.
		if (selected && (currentScreen == 19 || currentScreen == 22)) {
			drawer.setPosition(120, y - 5);
			drawer.paint();
		}

		// The shared textBuffer is cleared and reused on every call; the value, when present, is
		// appended after a space.
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(label);
		if (value != null) {
			textBuffer.append(" ");
			textBuffer.append(value);
		}

		drawBuffer(GameCanvas.graphics, textBuffer, 120, y, 3);
	}

	private static void updateOptionsMenu(int phase) {
		if (phase == 0) {
			setLabels(0, 1);
			isConfirming = false;
			setLabels(0, -1);
			// Two-entry menu from indexPair; cursor 0 selects command 39.
			showLocalizedMenu(809, 91, indexPair);
			cursorIndex = 0;
			cooldown = startDelay;
			drawer.reset();
			drawer.setSprite(sprites[7]);
			drawer.start(5, 1);
		}

		if (phase == 2) {
			if (GameCanvas.fullRepaint) {
				cursorIndex = 0;
			}

			updateMenu();
			// Layout input handling is suspended while the confirmation view is showing.
			if (!isConfirming) {
				drawLayout(true, 2);
			}

			needsRedraw = true;
			int key = GameCanvas.readKey();
			if (key == 18 || key == 5 || key == 11) {
				// Command 38 loads the profile and switches to a confirmation view with a
				// back-only menu. Command 39 returns to screen 19; command 41 does too, but only
				// for keys other than 18.
				if ((commandIds[cursorIndex] & 268435455) == 38) {
					loadProfile();
					entryIndex = 0;
					isConfirming = true;
					animFrame2 = 0;
					setLabels(-1, -1);
					showLocalizedMenu(815, 91, backMenuIds);
					requestSound(1, 18);
				} else if ((commandIds[cursorIndex] & 268435455) == 39) {
					enterState(19, true);
					requestSound(1, 26);
				} else if ((commandIds[cursorIndex] & 268435455) == 41
						&& key != 18) {
					enterState(19, true);
					requestSound(1, 18);
				}
			}
		}

		if (phase == 3 && (needsRedraw | GameCanvas.fullRepaint)) {
			// In mode A the main menu is painted underneath before the menu overlay.
			if (isModeA()) {
				updateMainMenu(3);
			}

			paintMenu();
		}

	}

	private static void updateTrackMenu(int phase) {
		if (phase == 0) {
			// The page count is 28 minus one always, minus one more outside debug mode: 26
			// normally, 27 in debug.
			pageCount = 28;
			if (!debugMode) {
				pageCount--;
			}

			pageCount--;
			pageIndex = 0;
			setLabels(-1, 1);
			setScreenText(9, 0, "" + (pageIndex + 1) + "/" + pageCount);
		}

		if (phase == 2) {
			drawLayout(false, 1);
			if (GameCanvas.isKeyPressed(3) || GameCanvas.isKeyPressed(10)) {
				markDirty();
				// Wraps in both directions: back from 0 goes to pageCount - 1, and forward from
				// the last page goes to 0. The label stays one-based, as in "1/26".
				pageIndex--;
				if (pageIndex < 0) {
					pageIndex = pageCount - 1;
				}

				setScreenText(9, 0, "" + (pageIndex + 1) + "/" + pageCount);
				requestSound(1, 17);
			} else if (GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(12)) {
				markDirty();
				pageIndex++;
				if (pageIndex == pageCount) {
					pageIndex = pageIndex % pageCount;
				}

				setScreenText(9, 0, "" + (pageIndex + 1) + "/" + pageCount);
				requestSound(1, 17);
			}

			if (GameCanvas.isKeyPressed(19)) {
				startNewState(22);
			}
		}

		if (phase == 3) {
			drawPanel(9);
		}

	}

	private static void updateGarageMenu(int phase) {
		if (phase == 0) {
			setSlotTable(2, layoutStates, 8, stateCodes);
			bonusStep = 0;
			needsRedraw = true;
			cooldown = startDelay;
			drawer.setSprite(sprites[7]);
			drawer.start(5, 1);
			setLabels(0, 1);
		}

		if (phase == 1) {
			// The selected entry is kept in savedCursors[2] on leaving.
			savedCursors[2] = bonusStep;
		}

		if (phase == 2) {
			drawLayout(true, 7);
			int key = GameCanvas.readKey();
			cooldown -= frameDelta;
			if (cooldown < 0 || key == 1 || key == 8 || key == 2 || key == 14) {
				cooldown = startDelay;
				drawer.reset();
				drawer.setSprite(sprites[7]);
				drawer.start(5, 1);
			}

			drawer.update(frameDelta / 15);
			if (key == 18 || key == 5 || key == 11) {
				// Command 54 resets the run flags for a fresh race of type 22, mode 0, stage 0,
				// and starts it; command 52 opens screen 21.
				if ((optionIds[bonusStep] & 268435455) == 54) {
					gameType = 22;
					mode = 0;
					stageIndex = 0;
					freshStart = true;
					raceStarted = false;
					showIntro = true;
					raceReady = true;
					replayMode = false;
					startStage();
				} else if ((optionIds[bonusStep] & 268435455) == 52) {
					enterState(21, true);
				}
			}

			if (key == 19) {
				enterState(19, true);
			}
		}

		if (phase == 3) {
			drawPanel(16);
			if (shouldDrawMenu()) {
				boolean selected = bonusStep == 0;
				drawMenuEntry(getString(52), null, 130, selected);
				selected = bonusStep == 1;
				drawMenuEntry(getString(54), null, 150, selected);
			}
		}

	}

	private static void updateHelpMenu(int phase) {
		if (phase == 0) {
			setLabels(-1, -1);
			clearDirty();
			TextViewer.setText(getString(151));
			// A pending pause flag is cleared and the game saved before the help text shows.
			if (gamePaused) {
				gamePaused = false;
				saveGame(false);
			}

			stopSoundAndWait();
		}

		if (phase == 1) {
			requestSound(0, 0);
			engineNote = 0;
		}

		if (phase == 2) {
			// Keys are mapped to TextViewer script indices, with 0 when no mapped key is pressed;
			// handleKey returning true leaves for screen 15.
			int scriptIndex = 0;
			switch (GameCanvas.readKey()) {
			case 1:
				scriptIndex = 21;
				break;
			case 2:
				scriptIndex = 32;
				break;
			case 3:
				scriptIndex = 23;
				break;
			case 4:
				scriptIndex = 24;
				break;
			case 5:
			case 18:
				scriptIndex = 25;
				break;
			case 19:
				scriptIndex = 26;
				break;
			default:
				break;
			}

			if (TextViewer.handleKey(scriptIndex)) {
				enterState(15, true);
			}
		}

		if (phase == 3) {
			TextViewer.paint(GameCanvas.graphics);
		}

	}

	private static void updateSettingsMenu(int phase) {
		if (phase == 0) {
			markDirty();
			// Once set, isAdvanced stays true; it is set when the menu is entered from menuState
			// 40 or 41.
			if (!isAdvanced) {
				isAdvanced = menuState == 40 || menuState == 41;
			}

			if (mode != 0 || gameMode2 == 3) {
				if (isAdvanced) {
					showLocalizedMenu(2048, -1, carIds);
				} else {
					showLocalizedMenu(2048, -1, altItemList);
				}
			} else {
				showLocalizedMenu(2048, -1, carIds3);
			}

			// When the first command is 2238, the cursor starts on the second entry.
			if (commandIds[0] == 2238) {
				cursorIndex = 1;
			}

			// Entering from a state outside 5 to 8, 25 and 26 records it in lastKey as the return
			// target. It also sets index 3 of rows 8 and 9 in layout 11 to values chosen by mode
			// and isAdvanced.
			if (menuState != 7 && menuState != 6 && menuState != 8
					&& menuState != 26 && menuState != 25 && menuState != 5) {
				lastKey = menuState;
				if (mode == 0) {
					screenLayouts[11][8][3] = 82;
					screenLayouts[11][9][3] = 252;
				} else if (isAdvanced) {
					screenLayouts[11][8][3] = 100;
					screenLayouts[11][9][3] = 235;
				} else {
					screenLayouts[11][9][3] = 243;
					screenLayouts[11][8][3] = 91;
				}
			}

			// The previous quitRequested is stashed in dirty and forced true while this menu is
			// open; the 2049 exit restores it.
			dirty = quitRequested;
			quitRequested = true;
			setLabels(0, -1);
			stopSoundAndWait();
			needsRedraw = true;
			pendingResume = false;
			if (choiceSlots == null) {
				choiceSlots = new int[3];
			}

			flagAT = false;
			choiceSlots[2] = 156;
			// Sound is resumed here only when lastKey is outside 31 to 34 and 37 to 41, mode is
			// nonzero, boostFlag is set and engineNote is not 9.
			if ((lastKey < 37 || lastKey > 41)
					&& (lastKey < 31 || lastKey >= 35) && mode != 0
					&& boostFlag && engineNote != 9) {
				nextShuffled();
				playSound(engineNote);
			}
		}

		if (phase == 1) {
			// Leaving undoes the layout 11 changes for mode 0 and the advanced variant. Engine
			// sound restarts unless the target is one of the listed states, or state 35 after the
			// intro.
			if (mode == 0
					&& (currentKey == 35 || currentKey == 34
							|| currentKey == 33 || currentKey == 31 || currentKey == 32)) {
				screenLayouts[11][2][3] = 261;
				screenLayouts[11][9][3] = 243;
			} else if (isAdvanced && (currentKey == 40 || currentKey == 41)) {
				screenLayouts[11][9][3] = 243;
				screenLayouts[11][8][3] = 91;
			}

			if (currentKey != 7 && currentKey != 6 && currentKey != 34
					&& currentKey != 8 && currentKey != 26 && currentKey != 25
					&& currentKey != 5) {
				if (currentKey == 35 && introDone) {
					return;
				}

				if (currentKey >= 37 && currentKey <= 41
						|| currentKey >= 31 && currentKey < 35) {
					if (engineNote != -1 && engineNote != 1) {
					}
				} else {
					requestSound(0, engineNote);
				}
			}
		}

		if (phase == 2) {
			updateMenu();
			int key = GameCanvas.readKey();
			if (key == 18 || key == 5 || key == 11) {
				// Command 2049 returns to lastKey, restores quitRequested and clears pending keys.
				// It returns before the generic sound 18 so that only sound 26 plays.
				if ((commandIds[cursorIndex] & 268435455) == 2049) {
					enterState(lastKey, true);
					quitRequested = dirty;
					GameCanvas.resetKeys();
					requestSound(1, 26);
					return;
				}

				if ((commandIds[cursorIndex] & 268435455) == 2057) {
					enterState(8, true);
				} else if ((commandIds[cursorIndex] & 268435455) == 2050) {
					enterState(25, true);
				} else if ((commandIds[cursorIndex] & 268435455) == 2051) {
					enterState(26, true);
				} else if ((commandIds[cursorIndex] & 268435455) == 2058) {
					enterState(7, true);
				} else if ((commandIds[cursorIndex] & 268435455) == 2062) {
					enterState(6, true);
				} else if ((commandIds[cursorIndex] & 268435455) == 2236) {
					enterState(5, true);
				} else if ((commandIds[cursorIndex] & 268435455) == 2238) {
					// Opens the support address from the URL-SUPPORT application property, adding
					// an http scheme when it lacks one. It waits two seconds, then ends the
					// MIDlet; any exception is ignored and the menu stays.
					String supportUrl = readAppProperty("URL-SUPPORT");
					if (!supportUrl.toLowerCase().startsWith("http://")) {
						supportUrl = "http://" + supportUrl;
					}

					try {
						GameCanvas.midlet.platformRequest(supportUrl);
						Thread.sleep(2000L);
						GameCanvas.midlet.notifyDestroyed();
					} catch (Exception ex) {
					}
				}

				requestSound(1, 18);
			}
		}

		if (phase == 3) {
			paintMenu();
		}

	}

	/**
	 * In mode A only, draws the backdrop matching lastKey: overlay for 5, 31, 32, 35, 38, 40 and
	 * 41; scene for 33 and 39; countdown for 34; nothing for other states.
	 */
	private static void handleSelectedAction() {
		if (isModeA()) {
			switch (lastKey) {
			case 5:
				drawOverlay();
				break;
			case 31:
			case 32:
			case 38:
			case 40:
			case 41:
				drawOverlay();
				return;
			case 33:
			case 39:
				drawScene();
				return;
			case 34:
				drawCountdown();
				return;
			case 35:
				drawOverlay();
				return;
			default:
				break;
			}
		}
	}

}
