/**
 * Runs a stage-select screen and an in-game shop menu on top of GameCanvas, with all state held in
 * static fields shared between the methods. handleState and handleMenuInput are driven by a phase
 * number: 0 sets the screen up on entry, 2 handles one update with key input, and 3 paints.
 * layoutSlots and refreshMenu copy the current selection into the shared screenLayouts rows 20 and
 * 31, which the paint calls later draw. getItemAmount returns a price and also leaves its currency
 * column in priceColumn, which refreshMenu, handleMenuInput and applyItem read right after calling
 * it, so the call order matters. applyItem carries out a purchase, then saves the game.
 */
public final class GameScreen extends GameCanvas implements Renderable {

	static int activeIndex;

	static final int lapLimit = MathUtil.scale(100);

	private static int baseOffset;

	private static int[] cellLevel;

	private static int[] cellDirs;

	private static int[] posPair;

	private static int[] cursorPos = { -1, -1 };

	private static int[] carData;

	private static int cursorIndex;

	private static int[] cellAttributes;

	private static byte[] tileData;

	private static int menuTimer = 0;

	private static int cooldown;

	/**
	 * Converted once from 2000 ms, then copied into cooldown each time handleState enters phase 0.
	 */
	private static int startDelay = MathUtil.millisToTicks(2000);

	private static SoundPlayer drawer;

	private static int[] itemTable;

	private static int[] groupTable;

	private static int menuState;

	static int currentScreen = -1;

	private static int[] indexPair = { 39, 38 };

	private static char[] charBuffer = new char[320];

	private static int chainCount;

	private static int currentSlot = 0;

	private static boolean holding = false;

	private static int[][] comboTable;

	private static int[] carIdsA = { 2238, 2049, 2057, 2050, 2051, 2058, 2062 };

	private static int[] carIdsB = { 2238, 2049, 2057, 2236, 2050, 2051, 2058, 2062 };

	private static int coinCount2;

	private static int cashCount;

	private static int spriteLength;

	private static byte[] rawData;

	private static short[] levelCounts;

	private static int gearState;

	private static int[][] groupIndexData;

	private static int colIndex;

	private static int colIndex2;

	private static boolean gameOver;

	private static int bonusCount;

	private static boolean flagA;

	private static boolean flagB;

	private static boolean flagC;

	private static boolean flagA2;

	private static boolean advanced;

	private static int itemCount2;

	private static int categoryIndex;

	private static int itemIndex;

	/**
	 * Cursor focus: 0 means the category tabs. Otherwise it is itemIndex + 4, because entering the
	 * slots sets it to 4 with itemIndex 0, and every later move changes both values by the same
	 * step.
	 */
	private static int hasItems2;

	private static int[][] categoryItems;

	private static byte[][] assetBlobs;

	private static int[][] altGrid;

	private static int[][] altPriceTable;

	private static boolean drawn;

	private static boolean crashFlag;

	private static int mode2;

	/**
	 * Set as a side effect of getItemAmount. The code compares 1 with cashCount and 0 with
	 * coinCount2, and refreshMenu treats -1 as a product whose price text comes from
	 * getProductPrice.
	 */
	private static int priceColumn;

	private static String currencyName;

	private static int[] batchA;

	private static int[] batchB;

	private static final int[] batchC;

	private static final int[] batchD;

	private static String[] formatTokens;

	private static String[] labelKeysB;

	private static StringBuffer outputBuffer;

	static boolean debugMode;

	private static int iapTestMode;

	private static int[][] noteGrid;

	private static int[][][] moveAnimFrames;

	private static int[] textNumArrays;

	private static long lastPrice;

	static final int keyFire;

	static final int keyJump;

	private static int cursorX;

	private static int delayLimit;

	private static boolean flagD;

	private static StringBuffer textBuffer;

	private static boolean busy;

	private static boolean dirty;

	static boolean quitRequested;

	private static boolean animActive;

	private static short[] tileData2;

	private static short[] numerics;

	private static boolean altMode;

	private static boolean pendingLayout;

	static boolean bossActive;

	private static boolean confirmed;

	static Sprite[] sprites;

	private static boolean needsRedraw;

	static int stageIndex;

	private static int[][] rewardTiers;

	private static int bonusIndex;

	private static int[][][] frameAttributes;

	static int[] angle;

	private static short[] itemNameTable;

	private static byte[] carShapes;

	private static short[] menuRecordsA;

	private static byte[] flipY;

	private static byte[] keyStates;

	static Sprite currentSprite;

	static int mode;

	private static int firstRecordId;

	private static int rightLabelId;

	private static String statusText;

	private static short[][][] screenLayouts;

	private static int[] cellHp;

	private static byte[][] bestStats;

	private static void layoutSlots() {
		// Row d + 10 is the frame, d + 15 the icon, d + 20 and d + 26 the two markers, and rows 34
		// to 41 the details of the selected entry.
		short[][] screen = screenLayouts[20];

		stageIndex = getTableValue(colIndex2, colIndex);

		bonusIndex = groupIndexData[findTableRow(colIndex2) + 1 + colIndex][2];

		mode = getTableTarget(colIndex2, colIndex);

		firstRecordId = frameAttributes[stageIndex][bonusIndex][51];

		rightLabelId = frameAttributes[stageIndex][bonusIndex][52];

		for (int d = 0; d < 5; ++d) {
			int tgt = getTableTarget(colIndex2, d);
			boolean sel = d == colIndex;
			// vis is true when the entry is still locked, and in that case both markers are forced
			// off.
			boolean vis = !isUnlocked(colIndex2, d);

			screen[d + 10][7] = (short) (sel ? 3 : 2);
			screen[d + 15][7] = pickAngleIndex(tgt, vis);

			if (vis) {

				screen[d + 20][4] = 0;
				screen[d + 26][4] = 0;
			} else {
				screen[d + 20][4] = (short) (isEntryCompleted(colIndex2, d) ? 1 : 0);
				screen[d + 26][4] = (short) (isEntryPerfect(colIndex2, d) ? 1 : 0);
			}
		}
		screen[34][7] = getStageIcon(stageIndex);

		screen[31][7] = (short) mapDifficultyIcon();

		screen[35][8] = (short) getIconId(getTableValue(colIndex2, colIndex));

		screen[36][8] = (short) getEntryTextId(gearState, colIndex);

		// The bestStats row is gearState / 6 * 5 + colIndex. For example, gearState 13 with
		// colIndex 1 reads row 11. Field 0 is a count, and fields 1 and 2 are flags.
		byte w = bestStats[gearState / 6 * 5 + colIndex][0];
		byte fb1 = bestStats[gearState / 6 * 5 + colIndex][1];
		byte fb2 = bestStats[gearState / 6 * 5 + colIndex][2];

		// Rows 37 to 41 first get the empty frame 33. The next loop turns the first w of them into
		// 36, with k + 37 < 44 keeping the index inside the layout. Rows 40 and 41 are then
		// overwritten from fb1 and fb2, whatever w set there.
		for (int k = 0; k < 5; k++) {
			byte b1 = (byte) (isUnlocked(colIndex2, colIndex) ? 1 : 0);
			screen[k + 36 + 1][4] = b1;
			screen[k + 36 + 1][7] = (short) 33;
		}

		screen[36][4] = (short) (isUnlocked(colIndex2, colIndex) ? 1 : 0);

		for (int k = 0; k < w && k + 37 < 44; k++) {
			screen[k + 36 + 1][7] = (short) 36;
		}

		screen[36 + 4][7] = fb1 == 1 ? (short) 36 : (short) 33;

		screen[36 + 5][7] = fb2 == 1 ? (short) 36 : (short) 33;
	}

	private static void handleState(int i) {
		if (i == 0) {
			setSoftKeys(0, -1);

			// The dialog text depends on whether the 5 cash needed by the confirm branch below is
			// held.
			if (cashCount >= 5) {
				showDialog(821, 91, indexPair);
			} else {
				showDialog(822, 91, indexPair);
			}

			cursorIndex = 1;

			// startDelay restarts the cooldown each time the state is entered.
			cooldown = startDelay;

			// The player is reset before the sprite is set and played, so it starts from a clean
			// state.
			drawer.reset();
			drawer.setSprite(sprites[7]);
			drawer.play(5, 1);

			updateTileTable();
		}

		if (i == 2) {

			if (GameCanvas.screenChanged) {
				// On an update right after a screen change, the cursor goes back to 0, replacing
				// the 1 set in phase 0.
				cursorIndex = 0;
			}

			updateMenu();

			needsRedraw = true;

			int key;
			// Keys 18, 5 and 11 all confirm.
			if ((key = GameCanvas.getPressedKey()) == 18 || key == 5 || key == 11) {
				// The mask keeps the low 28 bits of the entry at the cursor before comparing it
				// with 38.
				if ((carData[cursorIndex] & 0xFFFFFFF) == 38) {
					requestSound(1, 18);
					if (cashCount < 5) {
						// When cash is short, control goes to state 52 and the return skips the
						// move to state 49.
						enterState(52, true);
						return;
					} else {
						int group = gearState / 6;
						for (int slot = 0; slot < 3; slot++) {
							if (!isUnlocked(group, slot)) {
								unlockEntry(group, slot);
							}
						}
						// This is the same call applyItem uses for cash-column prices, here with
						// the fixed cost of 5 checked above.
						decreaseTimer(5);
					}
				} else {
					requestSound(1, 26);
				}

				enterState(49, true);
			}
			updateMove(-1);
		}

		// needsRedraw is set on every phase 2 update, so this phase paints after each update as
		// well as after a screen change.
		if (i == 3 && (needsRedraw | GameCanvas.screenChanged)) {
			if (isModeA()) {
				handleRecordKey(3);
			}

			paintMenu();
		}
	}

	private static String formatPrice(int type, int index, boolean typeIsKey) {
		String priceString;

		// getItemLabel runs first, so for entry 781 with a title it refills textBuffer and the
		// string entry before any price text below.
		priceString = getItemLabel(categoryItems[type][index], typeIsKey);

		if (type == categoryItems.length - 1 && !typeIsKey) {
			// Only the last category gets a price line, in steps of 50000. An amount of 3 gives
			// 150000 on the second line. priceColumn is then forced to 0, replacing what
			// getItemAmount stored.
			int price = getItemAmount(index) * 50000;

			priceColumn = 0;

			String text2 = priceString + "\n";

			setFormattedText(price, priceColumn, " ");

			// setFormattedText leaves its result in textBuffer, which is read here.
			priceString = text2 + textBuffer;
		}
		return priceString;
	}

	static private String getItemLabel(int id, boolean title) {
		int offset;

		// The four currency-pack ids share string 762, and every other id is used directly as a
		// string id.
		switch (id) {
		case 1500000:
		case 4000000:
			offset = 762;
			break;
		case 30:
		case 70:
			offset = 762;
			break;
		default:
			offset = id;
			break;
		}

		if (title) {
			// Titles sit 11 strings further on, so the packs 30 and 70 use 773. The packs 1500000
			// and 4000000 are overridden to 775, and 781 uses 774 after storing its coin amount as
			// string entry 0.
			offset += 11;

			if (id == 1500000 || id == 4000000) {
				offset = 775;
			}

			if (id == 781) {
				setFormattedText(getItemAmount(itemIndex) * 50000, 0, " ");
				setStringEntry(0, textBuffer.toString());
				offset = 774;
			}
		}
		return getString(offset);
	}

	static private void setPanelLayout(short[][] screen) {
		int varOffsetX = 0;
		int offsetY = 0;
		int carCount;

		// One item shifts the panel down 43 and right 60. Two items shift it down 43 only. Three
		// or more leave the base positions.
		if ((carCount = categoryItems[categoryIndex].length) == 1) {
			offsetY = 43;
			varOffsetX = 60;
		} else if (carCount == 2) {
			offsetY = 43;
		}

		// y is written for the first two slots of each row group, and x for slots 0 and 2. The
		// other positions come from the layout data, and refreshMenu reads them to find the row
		// and column spacing.
		for (int i = 0; i < 2; i++) {
			screen[19 + i][3] = (short) (88 + 44 + offsetY);
			screen[35 + i][3] = (short) (51 + 44 + offsetY);
			screen[23 + i][3] = (short) (92 + 44 + offsetY);
			screen[27 + i][3] = (short) (54 + 44 + offsetY);
			screen[31 + i][3] = (short) (51 + 44 + offsetY);
			screen[47 + i][3] = (short) (105 + 44 + offsetY);
		}

		for (int i = 0; i < 2; i++) {
			screen[19 + (i << 1)][2] = (short) (13 + 47 + varOffsetX);
			screen[35 + (i << 1)][2] = (short) (10 + -3 + varOffsetX);
			screen[23 + (i << 1)][2] = (short) (27 + -23 + varOffsetX);
			screen[27 + (i << 1)][2] = (short) (41 + 4 + varOffsetX);
			screen[31 + (i << 1)][2] = (short) (70 + varOffsetX);
		}
		screen[39][2] = (short) (10 + varOffsetX);

		screen[39][3] = (short) (88 + 7 + offsetY);

		// Row 51 is anchored 5 left of and 40 below the slot that holds item 70. The method
		// returns at the first match.
		for (int i = 0; i < carCount; i++) {
			if (categoryItems[categoryIndex][i] == 70) {
				screen[51][2] = (short) (screen[27 + i][2] - 5);
				screen[51][3] = (short) (screen[27 + i][3] - -40);
				return;
			}
		}
	}

	static private void refreshMenu() {
		short[][] uiLayout = screenLayouts[31];
		int offset1 = 0;

		// offset1 is the first icon frame of this category, the sum of the altGrid row lengths
		// before it. With lengths 8 and 6, category 2 starts at 14.
		for (int i = 0; i < categoryIndex; i++) {
			offset1 += altGrid[i].length;
		}

		for (int i = 0; i <= 3; i++) {
			setSpriteVisible(31, i + 31, false);
		}
		setSpriteVisible(31, 13, true);

		setSpriteVisible(31, 15, true);

		setScreenText(31, 8, "\\3" + GameCanvas.formatNumber(coinCount2));
		setScreenText(31, 9, "\\3" + GameCanvas.formatNumber(cashCount));

		setSpriteVisible(31, 14, debugMode);
		setSpriteVisible(31, 15, debugMode);

		setSpriteVisible(31, 51, false);

		// The tab marker x is 27 + 51 per category, plus the same 25 or 51 offset that
		// handleMenuInput uses for the tab positions. Category 1 outside debugMode gives 129.
		uiLayout[42][2] = (short) (27 + categoryIndex * 51 + (debugMode ? 25 : 51));

		for (int i = 0; i < categoryItems.length; i++) {
			setSpriteVisible(31, i + 1, i < itemCount2);
			setSpriteVisible(31, i + 7, i < itemCount2);
		}

		// Row 6 takes the x of the selected tab, row 1 + categoryIndex.
		uiLayout[6][2] = uiLayout[1 + categoryIndex][2];

		for (int i = 0; i <= 3; i++) {
			int carIndex = i;
			// The focused slot gets frame 7, and highlight row 40 is moved from the base in row
			// 39. Odd slots shift by the column step from row 23 to row 24, and slots 2 and 3
			// shift by the row step from row 23 to row 25.
			if (hasItems2 == carIndex + 4) {

				uiLayout[carIndex + 19][7] = 7;

				if (carIndex % 2 == 1) {
					uiLayout[40][2] = (short) (uiLayout[39][2] + uiLayout[24][2] - uiLayout[23][2]);
				} else {
					uiLayout[40][2] = uiLayout[39][2];
				}

				if (carIndex / 2 == 1) {
					uiLayout[40][3] = (short) (uiLayout[39][3] + uiLayout[25][3] - uiLayout[23][3]);
				} else {
					uiLayout[40][3] = uiLayout[39][3];
				}

			} else {
				uiLayout[carIndex + 19][7] = 6;
			}

			setSpriteVisible(31, carIndex + 19, true);
			setSpriteVisible(31, carIndex + 35, true);
			setSpriteVisible(31, carIndex + 23, true);
			setSpriteVisible(31, carIndex + 27, true);
			setSpriteVisible(31, carIndex + 31, true);
			// Slots past the category's item count are hidden after being shown just above, so
			// every visible slot holds a real entry.
			if (carIndex >= categoryItems[categoryIndex].length) {
				setSpriteVisible(31, carIndex + 19, false);

				setSpriteVisible(31, carIndex + 35, false);

				setSpriteVisible(31, carIndex + 23, false);
				setSpriteVisible(31, carIndex + 27, false);
				setSpriteVisible(31, carIndex + 31, false);
			} else {
				// An assetBlobs value of 1 marks an owned entry. It selects the second icon frame
				// and replaces the price with "-".
				boolean flag = assetBlobs[categoryIndex][carIndex] == 1;

				if (categoryIndex == 3) {
					uiLayout[carIndex + 35][7] = (short) (offset1 + (flag ? 1 : 0));

				} else if (categoryIndex == 2) {
					setSpriteVisible(31, carIndex + 31, false);

					if (categoryItems[categoryIndex][carIndex] == 30) {
						uiLayout[carIndex + 35][7] = (short) (offset1 + (flag ? 1 : 0));

					} else if (categoryItems[categoryIndex][carIndex] == 70) {
						uiLayout[carIndex + 35][7] = (short) (offset1 + 1 + 1 + (flag ? 1 : 0));

					} else if (categoryItems[categoryIndex][carIndex] == 1500000) {
						uiLayout[carIndex + 35][7] = (short) (offset1 + 4 + (flag ? 1 : 0));

					} else if (categoryItems[categoryIndex][carIndex] == 4000000) {
						uiLayout[carIndex + 35][7] = (short) (offset1 + 3 + 3 + (flag ? 1 : 0));
					}
				} else {
					// Outside categories 2 and 3, each slot has two frames, so slot 2 that is
					// owned uses offset1 + 5.
					uiLayout[carIndex + 35][7] = (short) (offset1 + (carIndex << 1) + (flag ? 1 : 0));
				}

				setSpriteVisible(31, carIndex + 23, true);
				setScreenText(31, i, formatPrice(categoryIndex, carIndex, false));
				uiLayout[carIndex + 23][7] = 16;

				if (categoryIndex == 2) {
					uiLayout[carIndex + 23][9] = 17;
					uiLayout[carIndex + 27][9] = 3;
					uiLayout[carIndex + 27][7] = 64;
				} else {
					uiLayout[carIndex + 23][9] = 3;
					uiLayout[carIndex + 27][9] = 33;
					uiLayout[carIndex + 27][7] = 19;
				}

				// This call sets priceColumn for this slot. The branch below reads it to pick the
				// currency icon, because formatPrice above may have changed it.
				int priceAmount = getItemAmount(carIndex);

				textBuffer.delete(0, textBuffer.length());

				String t = GameCanvas.formatNumber(priceAmount);

				textBuffer.append(t);

				if (assetBlobs[categoryIndex][carIndex] == 1) {
					setScreenText(31, carIndex + 4, "-");
				} else {
					setScreenText(31, carIndex + 4, textBuffer.toString());
				}

				if (priceColumn == -1) {
					// Store products show the price text of their product slot
					String productPrice;
					switch (categoryItems[categoryIndex][carIndex]) {
					case 30:
						productPrice = getProductPrice(2);
						break;
					case 70:
						productPrice = getProductPrice(3);
						break;
					case 1500000:
						productPrice = getProductPrice(2);
						break;
					case 4000000:
						productPrice = getProductPrice(3);
						break;
					default:
						productPrice = null;
						break;
					}
					setScreenText(31, carIndex + 4, productPrice);

					uiLayout[carIndex + 31][7] = 26;
				} else if (priceColumn == 0) {
					uiLayout[carIndex + 31][7] = 27;
				} else if (priceColumn == 1) {
					uiLayout[carIndex + 31][7] = 29;
				}
			}
		}

		setPanelLayout(uiLayout);

		// String 355 replaces the title only while the tabs have focus in category 2 on screen 52.
		// Row 18 field 11 records which text is shown.
		if (hasItems2 == 0 && categoryIndex == 2 && currentScreen == 52) {
			setScreenText(31, 10, getString(355));

			uiLayout[18][11] = 1;
		} else {
			setScreenText(31, 10, formatPrice(categoryIndex, itemIndex, true));

			uiLayout[18][11] = 0;
		}

		if (hasItems2 == 0) {
			setSoftKeys(-1, 1);
		} else {
			setSoftKeys(0, 1);
		}

		resetDirty();
	}

	static private void handleMenuInput(int i) {
		if (i == 0) {

			// Coming back from states 53 or 17 keeps the current categories and tab positions, and
			// only the reset below runs.
			if (menuState != 53 && menuState != 17) {
				boolean keyFound = true;
				if (assetBlobs[1][2] == 1) {
					// Scans groupTable.length / 2 groups. Each comboTable entry is an index of a
					// 14-int itemTable record, whose field 2 is a slot. -1 ends a group. If any
					// used slot has cellHp below 70, the owned mark of entry [1][2] is cleared so
					// it can be bought again.
					for (int group = 0; group < groupTable.length >> 1; group++) {
						for (int entry = 0; entry < itemTable.length / 14; entry++) {
							int slot = -1;
							if (comboTable[group][entry] != -1) {
								slot = itemTable[comboTable[group][entry] * 14 + 2];
							}
							if (comboTable[group][entry] == -1 || (!isSlotUsed(slot) || cellHp[slot] >= 70)) {
								if (comboTable[group][entry] == -1) {
									break;
								}
							} else {
								keyFound = false;
								break;
							}
						}
						if (!keyFound) {
							break;
						}
					}
					if (!keyFound) {
						assetBlobs[1][2] = 0;
					}
				}

				itemCount2 = categoryItems.length;

				categoryIndex = 0;

				itemIndex = 0;
				int offset = 51;
				// Outside debugMode the last two categories are dropped, and in debugMode one. The
				// offset matches the tab spacing in refreshMenu.
				if (!debugMode) {
					itemCount2--;
					itemCount2--;
				} else {
					itemCount2--;
					offset = 25;
				}
				// Category 2 is rebuilt from the products that have a price string, keeping the
				// order. If product 3 has none, 4000000 and 70 are both dropped, leaving {1500000,
				// 30}.
				if (debugMode) {
					int count = 4;
					int[] amounts = {1500000, 30, 4000000, 70};
					String cashSmallPrice = getProductPrice(2);
					String cashLargePrice = getProductPrice(3);
					String coinSmallPrice = getProductPrice(2);
					String coinLargePrice = getProductPrice(3);
					if (coinSmallPrice == null) {
						amounts[0] = 0;
						count--;
					}
					if (cashSmallPrice == null) {
						amounts[1] = 0;
						count--;
					}
					if (coinLargePrice == null) {
						amounts[2] = 0;
						count--;
					}
					if (cashLargePrice == null) {
						amounts[3] = 0;
						count--;
					}
					categoryItems[2] = new int[count];
					int next = 0;
					for (int amount : amounts) {
						if (amount != 0) {
							categoryItems[2][next] = amount;
							next++;
						}
					}
				}
				setDialogX(1, 44 + offset);
				setDialogX(2, 95 + offset);
				setDialogX(3, 145 + offset);
				setDialogX(4, 195 + offset + offset);
				setDialogX(7, 28 + offset);
				setDialogX(8, 78 + offset);
				setDialogX(9, 128 + offset);
				setDialogX(10, 178 + offset + offset);
				setDialogX(43, offset + 9);
				setDialogX(44, 223 - offset);
			}
			currentSlot = 0;
			advanced = false;
			// mode2 4 is set by the product-info message below. On the next entry it restores
			// delayLimit, cursorX and the layout value it had changed.
			if (mode2 == 4) {
				delayLimit = 59;
				cursorX = 8000;
				screenLayouts[32][2][3] = (short) delayLimit;
			}

			mode2 = 0;

			itemIndex = 0;

			hasItems2 = 0;

			refreshMenu();

			if (menuState == 18) {
				drawn = true;
				// flagC is set when a cash-priced record costs more than the cash held, and flagB
				// otherwise. Either flag moves the menu to category 2 below.
				if (requiresCash(getCurrentRecordId()) && getCurrentRecordField11() > cashCount) {
					flagC = true;
				} else {
					flagB = true;
				}
			} else if (menuState == 51) {
				crashFlag = true;

				flagC = true;

				categoryIndex = 2;
				refreshMenu();
			}
			if (!flagC && !flagB) {
				return;
			}
			if (flagC) {
				flagC = false;
				categoryIndex = 2;
				refreshMenu();
				// consumeBackKey may end phase 0 here, after category 2 has been drawn.
				if (consumeBackKey()) {
					return;
				}
			} else if (flagB) {
				flagB = false;
				categoryIndex = 2;
				refreshMenu();
				if (consumeBackKey()) {
					return;
				}
			}
		}
		if (i == 2) {
			if (isActionPressed() && hasItems2 != 0) {
				int priceAmount = getItemAmount(itemIndex);

				flagB = false;

				flagC = false;

				flagA2 = assetBlobs[categoryIndex][itemIndex] == 1;

				if (!flagA2) {
					// Cash prices need enough cash. A coin shortfall can be covered at 50000 coins
					// per cash. For example, price 120000 with 20000 coins and 1 cash leaves a
					// 100000 shortfall, more than 50000, so flagC is set.
					if (priceColumn == 1 && cashCount < priceAmount) {
						flagC = true;
					} else if (priceColumn == 0 && coinCount2 < priceAmount) {
						if (priceAmount - coinCount2 > cashCount * 50000) {
							flagC = true;
						} else {
							flagB = true;
						}
					}
				}

				// Entry 760 goes to state 17 only when it is not owned and can be paid for, and it
				// sets chainCount to 7. Every other case goes to state 53.
				if (categoryItems[categoryIndex][itemIndex] == 760 && !flagA2 && !flagC && !flagB) {
					enterState(17, true);
					advanced = true;
					chainCount = 7;
				} else {
					enterState(53, true);
				}

				if (flagA2) {
					requestSound(1, 27);
				} else {
					requestSound(1, 18);
				}
			} else if (GameCanvas.isKeyPressed(19)) {
				// Key 19 leaves to state 17 or 49 depending on how the menu was opened through
				// drawn or crashFlag, and to state 56 otherwise.
				if (drawn) {
					drawn = false;

					enterState(17, true);
				} else if (crashFlag) {
					crashFlag = false;
					enterState(49, true);
				} else {

					altMode = false;

					enterState(56, true);
				}
				requestSound(1, 26);
			} else if (isUpPressed()) {
				if (hasItems2 != 0) {
					// Slots form rows of two. From the top row, focus returns to the tabs.
					if (itemIndex / 2 <= 0) {

						hasItems2 = 0;

						refreshMenu();

						requestSound(1, 17);
					} else {

						hasItems2 -= 2;

						itemIndex -= 2;

						refreshMenu();

						requestSound(1, 17);
					}
				}
			} else if (isFirePressed()) {
				if (hasItems2 == 0) {
					if (categoryItems[categoryIndex].length == 0) {
						return;
					}

					hasItems2 += 4;

					itemIndex = 0;

					refreshMenu();

					requestSound(1, 17);
				} else if (itemIndex / 2 < (categoryItems[categoryIndex].length / 2) - 1
						&& (itemIndex + 2) - (itemIndex % 2) < categoryItems[categoryIndex].length) {
					hasItems2 += 2;

					itemIndex += 2;

					refreshMenu();

					requestSound(1, 17);
				}
			} else if (isDownPressed()) {
				if (hasItems2 == 0) {
					// The tab index wraps with itemCount2. Moving onto tab 2 first checks
					// consumeBackKey, which can stop the move.
					int previousCategory = (((categoryIndex - 1) + itemCount2) % itemCount2);

					if (previousCategory == 2 && consumeBackKey()) {
						return;
					}
					categoryIndex--;
					if (categoryIndex < 0) {
						categoryIndex = itemCount2 - 1;
					}

					itemIndex = 0;

					refreshMenu();

					requestSound(1, 17);
				} else if (itemIndex % 2 > 0) {
					itemIndex--;

					hasItems2--;

					refreshMenu();

					requestSound(1, 17);
				}
			} else if (isRightPressed()) {
				if (hasItems2 == 0) {
					int nextCategory = ((categoryIndex + 1) % itemCount2);

					if (nextCategory == 2 && consumeBackKey()) {
						return;
					}
					categoryIndex++;
					if (categoryIndex == itemCount2) {
						categoryIndex = 0;
					}

					itemIndex = 0;

					refreshMenu();

					requestSound(1, 17);
				} else if (itemIndex % 2 <= 0 && itemIndex + 1 < categoryItems[categoryIndex].length) {
					itemIndex++;

					hasItems2++;

					refreshMenu();

					requestSound(1, 17);
				}

			} else if (GameCanvas.isKeyPressed(16) && hasItems2 == 0 && categoryIndex == 2 && debugMode) {
				int productIndex = -1;
				// Uses the first of products 2 and 3 that has a price string.
				for (int index = 2; index <= 3; index++) {
					if (getProductPrice(index) != null) {
						productIndex = index;
						break;
					}
				}
				int priceIndex = productIndex;
				int infoIndex = productIndex;
				String info = iapTestMode != 0 ? "<\\" + 1 + "IAP-Test: " + iapTestMode + "\\" + 0 + ">"
						: GameCanvas.getProductInfo(infoIndex);
				if (info != null && info.trim().length() == 0) {
					info = null;
				}
				// The text is five strings in a row from 737, or from 742 for the "http_2d"
				// billing type. The last string is dropped when there is no info.
				int textId = 737;
				if ("http_2d".equals(GameCanvas.getBillingType(priceIndex))) {
					textId = 742;
				}
				int lineCount = 5;
				if (info == null) {
					lineCount--;
				}
				StringBuffer stringBuffer = new StringBuffer();
				for (int line = 0; line < lineCount; line++) {
					stringBuffer.append(getString(textId + line));
					stringBuffer.append("\n\n");
				}
				// Removes the trailing "\n\n" left by the last line.
				stringBuffer.setLength(stringBuffer.length() - 2);
				String message = replaceTokens(stringBuffer.toString(), formatTokens, getProductPrice(priceIndex));
				if (info != null) {
					message = replaceTokens(message, labelKeysB, info);
				}
				String finalMessage = message;
				mode2 = 4;
				showMessage(finalMessage, 41, -1);

				updateCursor();

				spriteLength = getSpriteLength(8, 2);

				startNewState(53);
				requestSound(1, 18);
			}
		}

		if (i == 3) {
			drawScreen(31);
		}
	}

	// Returns the price of an entry and stores its currency column in priceColumn
	private static int getItemAmount(int i) {
		int i2;
		if (debugMode) {
			// Each entry takes two ints, the price and then its currency column. Entry 2 reads
			// indexes 4 and 5.
			i2 = altGrid[categoryIndex][i << 1];

			priceColumn = altGrid[categoryIndex][(i << 1) + 1];
		} else {
			i2 = altPriceTable[categoryIndex][i << 1];

			priceColumn = altPriceTable[categoryIndex][(i << 1) + 1];
		}
		return i2;
	}

	private static int applyItem() {
		boolean flag = false;

		int item = categoryItems[categoryIndex][itemIndex];

		switch (item) {
		case 30:
		case 70:
			// Currency packs return their product slot at once, without spending or saving.
			currencyName = "Cash";

			// Currency packs return the product slot for the purchase flow
			return item == 30 ? 2 : 3;

		case 752:
			markItemsOwned(batchA);

			flag = true;
			break;

		case 753:
			markItemsOwned(batchB);

			flag = true;
			break;

		case 754:
			refreshItemLevels(batchC);

			flag = true;
			break;

		case 755:
			refreshItemLevels(batchD);

			flag = true;
			break;

		case 756:
			fillBytes(rawData, 0);

			flag = true;
			break;

		case 757:
			gameOver = true;

			flag = true;
			break;

		case 758:
			bonusCount++;
			break;

		case 759:
			bonusCount += 5;
			break;

		case 760:
			// Restores the current slot's cellHp to 70, the threshold used by the ownership check
			// in handleMenuInput.
			cellHp[currentSlot] = 70;

			markDirty();
			break;

		case 761:
			flagA = true;

			flag = true;
			break;

		case 781:
			// Adds 50000 coins per unit of amount, capped at 99999999. Like entries 758, 759 and
			// 760, it does not set flag, so it is never marked owned.
			coinCount2 += 50000 * getItemAmount(itemIndex);

			coinCount2 = GameCanvas.clampMax(coinCount2, 99999999);
			break;

		case 1500000:
		case 4000000:
			currencyName = "Coin";

			return item == 1500000 ? 2 : 3;
		}

		// The price is read again here, so priceColumn matches this entry before the payment
		// below.
		int price = getItemAmount(itemIndex);

		if (priceColumn == 1) {
			decreaseTimer(price);
		} else if (priceColumn == 0) {
			coinCount2 -= price;
		}

		if (flag) {

			assetBlobs[categoryIndex][itemIndex] = 1;

			// Buying 753 also marks every 752 entry in the visible categories as owned.
			if (item == 753) {
				for (int i = 0; i < itemCount2; i++) {
					for (int j = 0; j < categoryItems[i].length; j++) {
						if (categoryItems[i][j] == 752) {

							assetBlobs[i][j] = 1;
						}
					}
				}
			}
		}

		// Saving happens only here, on the paths that did not return a product slot early.
		saveGame(false);

		requestSound(1, 25);

		return -1;
	}

}
