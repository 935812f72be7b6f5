/**
 * Runs a category-based item selection screen whose state lives entirely in static fields shared
 * across the phases of handleState. Entry buckets item slots into groups by key ranges from
 * lapCounter, picks a starting group and selection, and decides which buttons are active. Each
 * update moves banner values, counts the slide and fade timers down by div, and maps key codes to
 * moving the selection within a group, fading to another group, cycling a value while loopRunning,
 * or acting on the chosen item according to nameGap. The draw phase adds a dimmed overlay while
 * homeSlot holds. Phase 0 must run before phase 2, because it fills groupItems, rankingSideIds and
 * flagguide_opponent.
 */
public final class GameScreen extends GameCanvas implements Renderable {
	static final int UNIT = Metrics.scaled(100);
	private static int layoutIndex;
	private static int scrollSlot;
	private static int[] rowOffsets;
	private static int hudState;
	private static int[] returnStates = {52, 54};
	private static int[] pendingIds = {-1, -1};
	private static int[] slotIds;
	private static boolean upperLoaded;
	private static byte[] soundData;
	private static int[] upperLayers;
	private static int[] lowerLayers;
	private static boolean lowerLoaded;
	private static int timerValue;
	/**
	 * Only the low bit is tested on entry, and entry adds 1 or 2 to it, so whether the home
	 * overlay appears again depends on which amount was added.
	 */
	private static byte cameraMode = 0;
	private static int[] colorTable = new int[256];
	private static int vibCounter;
	private static int vibPeriod = Metrics.millis(2000);
	private static Animator vibrator;
	private static int[] itemFlags;
	private static int[] itemList;
	private static int groupOffset;
	/**
	 * flagguide_opponent is the committed selection used for all item lookups, while flagguide1 is
	 * the target a slide is heading to; the two become equal when a slide finishes.
	 */
	private static int flagguide_opponent;
	private static int flagguide1;
	private static int[] bannerToByte;
	/**
	 * First visible row of a seven-row window, moved one row at a time when a finished slide lands
	 * outside it.
	 */
	private static int flashTimer;
	private static int pendingSlotValue;
	private static int savedSlotValue;
	/**
	 * Read as pairs: entries 2g and 2g+1 are the inclusive low and exclusive high item key of
	 * group g, so the group count is length / 2.
	 */
	private static int[] lapCounter;
	private static int animCounter = 0;
	private static int setIndex;
	private static int bannerRunLimit_core;
	private static int nameGap;
	private static int slotIndex = 0;
	private static int[] bannerTargets = new int[3];
	private static int[] bannerToInt = new int[3];
	private static boolean loopRunning = false;
	private static boolean smoothCore = false;
	/**
	 * Per group, the matching slot indices in ascending order, padded with -1; every reader stops
	 * at the first -1.
	 */
	private static int[][] groupItems;
	private static int slipimer;
	private static boolean homeSlot = false;
	private static int autoDignadi = -1;
	/**
	 * set0 to set3 hold captured colors for the group-change fade; each is set to null and memory
	 * freed once its layers are back at full alpha.
	 */
	private static byte[][] set0;
	private static byte[][] set1;
	private static byte[][] set2;
	private static byte[][] set3;
	private static int gateToScreen;
	private static int pendingScreen;
	private static short[] textOffsets;
	private static int[][] itemGrid;
	private static int contractLevel;
	private static int adSlotCore;
	private static boolean resumeFlag;
	private static int[][] categoryGrid;
	private static int[][] ownedGrid;
	private static int[][] serviceGrid;
	private static final int[] rowTable;
	static boolean debugMode;
	private static int[] downLinks;
	private static int[] upLinks;
	private static int bannerRunLimit_dup;
	private static int[] itemLevels;
	static final int protectMode;
	static final int displayMode;
	static final int requiredMode;
	private static int slideDuration;
	private static int warmupEnd_dup;
	private static int introDuration;
	private static int swapDuration;
	private static final int warmupDuration;
	private static int warmupEnd;
	private static int sideCount;
	/**
	 * -1 idle, 0 and 1 slide the selection down and up, 2 and 3 fade to the next and previous
	 * group, 4 applies a pending swap value when its timer ends.
	 */
	private static int animFrame;
	private static int offSet;
	private static int slotCount_fuel;
	/**
	 * Copy of the current group's slot list with -1 padding; entry 0 becomes the selection after
	 * each group change.
	 */
	private static int[] rankingSideIds;
	private static int gridMetrics;
	private static int counter;
	private static final int cursorHomeX;
	private static final int cursorHomeY;
	private static Sprite[] fonts;
	static Sprite[] sprites;
	private static boolean dirty_1;
	static boolean[] slotFlags;
	private static int[] statValues;
	private static short[] buttonData;
	static int div;
	private static String titleText;
	private static short[][][] layoutTable;
	private static int[] japan8;

	// Phase 0 enters the screen, 1 leaves it, 2 handles input and animation, 3 draws the overlay.
	private static void handleState(int phase) {
		if (phase == 0) {
			if (setIndex != 48 && (setIndex != 52 || !resumeFlag)) {
				if (setIndex != 50 && (slipimer == 18 || slipimer == 48 || slipimer == 52)) {
					layoutTable[24][2][8] = 323;
				} else {
					layoutTable[24][2][8] = 320;
				}
			} else {
				layoutTable[24][2][8] = 323;
			}
			setDefaultText(layoutTable[24][50][8]);
			int spare = 0;
			int startHome;
			// The start hint only applies for nameGap 2, 3 and 7 with cameraMode's low bit clear.
			// Adding 1 (setIndex 48) sets that bit, so a cameraMode of 0 becomes 1 and the hint is
			// skipped next time, while adding 2 gives 2 and keeps it showing.
			if (nameGap != 2 && nameGap != 3 && nameGap != 7) {
				startHome = 0;
			} else if ((cameraMode & 1) == 0) {
				startHome = 1;
			} else {
				startHome = 0;
			}
			if (startHome != 0) {
				if (setIndex == 48) {
					cameraMode++;
				} else {
					cameraMode += 2;
				}
				homeSlot = true;
				goPress();
				buttonActivated(-1, -1);
				// Resetting the countdown makes the animation replay one full vibPeriod after this
				// first play.
				vibCounter = vibPeriod;
				vibrator.reset();
				vibrator.setSprite(sprites[7]);
				vibrator.play(5, 1);
			} else {
				homeSlot = false;
			}
			// Entering from 18, 53, or 52 without resumeFlag keeps the previous group, selection
			// and origin; any other entry records the origin and rebuilds everything.
			if (setIndex != 18 && (setIndex != 52 || resumeFlag) && setIndex != 53) {
				slipimer = setIndex;
				loopRunning = false;
				offSet = 0;
				slotCount_fuel = 0;
				animFrame = -1;
				placeCursor(cursorHomeX, cursorHomeY);
				flashTimer = 0;
				// A slot joins a group when its key lies in that pair's range. With lapCounter
				// {0,10,10,20}, a slot whose key is 12 lands in group 1. Slots are scanned in
				// order, so each list stays ascending.
				for (int group = 0; group < lapCounter.length >> 1; group++) {
					int count = 0;
					for (int slot = 0; slot < slotCount(); slot++) {
						int key;
						if ((key = itemGroupKey(slot)) >= lapCounter[group << 1] && key < lapCounter[(group << 1) + 1]) {
							groupItems[group][count] = slot;
							count++;
						}
					}

					for (int slot = count; slot < slotCount(); slot++) {
						groupItems[group][slot] = -1;
					}

					// gridMetrics keeps the item count of the group that is current on entry.
					if (group == animCounter) {
						gridMetrics = count;
					}
				}

				for (int idx = 0; idx < gridMetrics; idx++) {
					rankingSideIds[idx] = groupItems[animCounter][idx];
				}
				for (int idx = gridMetrics; idx < slotCount(); idx++) {
					rankingSideIds[idx] = -1;
				}

				// When modeCounter() exceeds 1, the search walks groups, then slots, for the first
				// owned item whose level meets it; that group and item become current.
				int required = modeCounter();
				int found = 0;
				if (required > 1) {
					for (int group = 0; group < lapCounter.length >> 1; group++) {
						for (int slot = 0; slot < slotCount(); slot++) {
							int item = -1;
							if (groupItems[group][slot] != -1) {
								// itemList holds 14 ints per slot, and offset 2 is the item id
								// passed to the ownership and level checks.
								item = itemList[(groupItems[group][slot] * 14) + 2];
							}
							if (groupItems[group][slot] != -1 && isOwned(item) && itemLevel(item) >= required) {
								animCounter = group;
								flagguide1 = flagguide_opponent = groupItems[group][slot];
								fillArray(rankingSideIds, -1);
								copyArray(groupItems[group], rankingSideIds);
								found = 1;
								break;
							}
							if (groupItems[group][slot] == -1) {
								break;
							}
						}
						if (found != 0) break;
					}
					// If no item qualifies, homeSlot with smoothCore false makes the draw phase
					// show the required number.
					if (found == 0) {
						homeSlot = true;
						smoothCore = false;
					}
				} else {
					smoothCore = true;
				}
				// Without a qualifying item the selection falls back to the first slot of the
				// current group.
				if (found == 0) {
					flagguide1 = flagguide_opponent = rankingSideIds[0];
				}
				animFrame = -1;
				sideCount = introDuration;
				dirty_1 = true;
				warmupEnd = warmupDuration;
				displayIsNew();
				setDefaultText(layoutTable[24][50][8]);
			}
			int item = itemList[(flagguide_opponent * 14) + 2];
			// This button setup is repeated at the end of phase 2 so the buttons follow every
			// state change.
			if (homeSlot) {
				buttonActivated(-1, -1);
			} else {
				buttonActivated(-1, 1);
				switch (nameGap) {
					default:
						break;

					case 0:
						if (isAvailable(item)) {
							buttonActivated(0, 1);
						}
						break;
					case 1:
					case 4:
						if (isOwned(item) || (!isAvailable(item) && debugMode)) {
							buttonActivated(0, 1);
						}
						break;
					case 2:
						if (!isAvailable(item) && debugMode) {
							buttonActivated(0, 1);
						} else {
							buttonActivated(-1, 1);
						}
						break;
					case 3:
						if (isOwned(item)) {
							buttonActivated(-1, 1);
						}
						break;
				}
			}
		}
		if (phase == 1) {
			if (homeSlot) {
				homeSlot = false;
			}
			goPress();
		}
		if (phase == 2) {
			for (int k = 0; k < 3; k++) {
				// Each banner value steps toward its target with a step argument of 18 on every
				// update.
				bannerToInt[k] = approach(bannerToInt[k], 18, bannerTargets[k]);
			}

			// counter runs down by div from bannerRunLimit_dup and refills on reaching zero.
			// bannerRunLimit_core is derived from the elapsed part of that cycle, with endpoints 0
			// and 2.
			counter -= div;
			bannerRunLimit_core = interpolate(0, 2, bannerRunLimit_dup - counter, bannerRunLimit_dup, false);
			if (counter <= 0) {
				counter = bannerRunLimit_dup;
			}
			// The key is read once per update, and every input check below uses that single value.
			int key = GameCanvas.getKeyUpImmediate();
			if (homeSlot) {
				// While homeSlot holds, the animation restarts whenever vibCounter falls below
				// zero and is advanced by div / 15.
				if ((vibCounter -= div) < 0) {
					vibCounter = vibPeriod;
					vibrator.reset();
					vibrator.setSprite(sprites[7]);
					vibrator.play(5, 1);
				}
				vibrator.update(div / 15);
			}
			updateTrack(false, 2);
			// The timer is not advanced during a down or up slide.
			if (animFrame != 0 && animFrame != 1) {
				updateTimer();
			}

			sideCount -= div;
			warmupEnd -= div;
			if (sideCount > 0) {
				int elapsed;
				// Slides measure elapsed time against slideDuration, fades against warmupEnd_dup.
				// With slideDuration 300 and sideCount 100, elapsed is 200.
				if (animFrame != 3 && animFrame != 2) {
					elapsed = slideDuration - sideCount;
				} else {
					elapsed = warmupEnd_dup - sideCount;
				}
				int slideX = interpolate(285, 120, elapsed, slideDuration, false);
				int slideY = interpolate(185, 185, elapsed, slideDuration, false);
				int spare = 0;
				if (animFrame != 3 && animFrame != 2) {
					if (animFrame == 0) {
						// A down slide uses slideX minus 285 and an up slide uses the mirrored
						// sign, so the two directions offset opposite ways.
						offSet = slideX - 285;
						slotCount_fuel = slideY - 185;
					} else if (animFrame == 1) {
						offSet = 285 - slideX;
						slotCount_fuel = 185 - slideY;
					}
				} else if (elapsed < warmupEnd_dup >> 1) {
					int alpha = interpolate(255, 0, elapsed, warmupEnd_dup >> 1, false);
					if (set0 != null) {
						setColor(getCurrentSlot2Up(), set0, alpha);
						setColor(getCurrentSlot2Down(), set0, alpha);
					}
					if (set1 != null) {
						int upSlot;
						// Neighbour layers are faded only if their colors were captured, which is
						// skipped when the neighbour equals the selection, as in a one-item group.
						setColor(slotLayerUp(upSlot = animFrameUpCore(flagguide_opponent)), set1, alpha);
						setColor(slotLayerDown(upSlot), set1, alpha);
					}
					if (set2 != null) {
						int downSlot;
						setColor(slotLayerUp(downSlot = animFrameDownCore(flagguide_opponent)), set2, alpha);
						setColor(slotLayerDown(downSlot), set2, alpha);
					}
					if (set3 != null) {
						setColor(38, set3, alpha);
					}
				} else if (elapsed - div < warmupEnd_dup >> 1) {
					if (set0 != null) {
						setColor(getCurrentSlot2Up(), set0, 255);
						setColor(getCurrentSlot2Down(), set0, 255);
						set0 = null;
						GameCanvas.freeMemory();
					}
					if (set1 != null) {
						int upSlot;
						setColor(slotLayerUp(upSlot = animFrameUpCore(flagguide_opponent)), set1, 255);
						setColor(slotLayerDown(upSlot), set1, 255);
						set1 = null;
						GameCanvas.freeMemory();
					}
					if (set2 != null) {
						int downSlot;
						setColor(slotLayerUp(downSlot = animFrameDownCore(flagguide_opponent)), set2, 255);
						setColor(slotLayerDown(downSlot), set2, 255);
						set2 = null;
						GameCanvas.freeMemory();
					}
					if (set3 != null) {
						setColor(38, set3, 255);
						set3 = null;
						GameCanvas.freeMemory();
					}
					if (animFrame == 3) {
						// Frame 3 moves to the previous group, wrapping to the last; frame 2 moves
						// to the next modulo the group count. With 3 groups, group 0 under frame 3
						// becomes 2.
						if (--animCounter < 0) {
							animCounter = lapCounter.length / 2 - 1;
						}
					} else if (animFrame == 2) {
						animCounter = ++animCounter % (lapCounter.length / 2);
					}
					gridMetrics = 0;
					// Rebuilds the visible list from the new group and counts entries up to the
					// first -1.
					for (int idx = 0; idx < slotCount(); idx++) {
						rankingSideIds[idx] = groupItems[animCounter][idx];
						if (groupItems[animCounter][idx] == -1) {
							break;
						}
						gridMetrics++;
					}

					for (int idx = gridMetrics; idx < slotCount(); idx++) {
						rankingSideIds[idx] = -1;
					}
					flagguide1 = flagguide_opponent = rankingSideIds[0];
					set0 = captureColors(getCurrentSlot2Up());
					int upSlot;
					int upLayer = slotLayerUp(upSlot = animFrameUpCore(flagguide_opponent));
					if (upSlot != flagguide_opponent) {
						set1 = captureColors(upLayer);
					}
					int downSlot;
					int downLayer = slotLayerUp(downSlot = animFrameDownCore(flagguide_opponent));
					if (downSlot != flagguide_opponent) {
						set2 = captureColors(downLayer);
					}
					if (set0 != null) {
						// The new layers start at alpha 0 and fade in during the remaining half.
						setColor(getCurrentSlot2Up(), set0, 0);
						setColor(getCurrentSlot2Down(), set0, 0);
					}
					if (set1 != null) {
						setColor(upLayer, set1, 0);
						setColor(slotLayerDown(upSlot), set1, 0);
					}
					if (set2 != null) {
						setColor(downLayer, set2, 0);
						setColor(slotLayerDown(downSlot), set2, 0);
					}
					if ((set3 = captureColors(38)) != null) {
						setColor(38, set3, 0);
					}
					// Only half the fade remains, so on the next update elapsed restarts just past
					// the midpoint and the fade-in branch runs.
					sideCount = warmupEnd_dup >> 1;
				} else {
					int alpha = interpolate(0, 255, elapsed - (warmupEnd_dup >> 1), warmupEnd_dup >> 1, false);
					if (set0 != null) {
						setColor(getCurrentSlot2Up(), set0, alpha);
						setColor(getCurrentSlot2Down(), set0, alpha);
					}
					if (set1 != null) {
						int upSlot;
						setColor(slotLayerUp(upSlot = animFrameUpCore(flagguide_opponent)), set1, alpha);
						setColor(slotLayerDown(upSlot), set1, alpha);
					}
					if (set2 != null) {
						int downSlot;
						setColor(slotLayerUp(downSlot = animFrameDownCore(flagguide_opponent)), set2, alpha);
						setColor(slotLayerDown(downSlot), set2, alpha);
					}
					if (set3 != null) {
						setColor(38, set3, alpha);
					}
				}
			} else if (animFrame != 0 && animFrame != 1 && animFrame != 3 && animFrame != 2) {
				// A swap started by keys 8/1 or 14/2 during looping is written to bannerToByte
				// only when its timer has run out.
				if (animFrame == 4) {
					bannerToByte[flagguide_opponent] = pendingSlotValue;
					sideCount = 0;
					animFrame = -1;
				}
			} else {
				if (animFrame == 3 || animFrame == 2) {
					// The fade timer can expire without passing through the restore step, so any
					// captures still held are restored to full alpha and freed here.
					if (set0 != null) {
						setColor(getCurrentSlot2Up(), set0, 255);
						setColor(getCurrentSlot2Down(), set0, 255);
						set0 = null;
						GameCanvas.freeMemory();
					}
					if (set1 != null) {
						int upSlot;
						setColor(slotLayerUp(upSlot = animFrameUpCore(flagguide_opponent)), set1, 255);
						setColor(slotLayerDown(upSlot), set1, 255);
						set1 = null;
						GameCanvas.freeMemory();
					}
					if (set2 != null) {
						int downSlot;
						setColor(slotLayerUp(downSlot = animFrameDownCore(flagguide_opponent)), set2, 255);
						setColor(slotLayerDown(downSlot), set2, 255);
						set2 = null;
						GameCanvas.freeMemory();
					}
					if (set3 != null) {
						setColor(38, set3, 255);
						set3 = null;
						GameCanvas.freeMemory();
					}
					sideCount = 0;
					animFrame = -1;
					warmupEnd = warmupDuration;
					placeCursor(cursorHomeX, cursorHomeY);
					displayIsNew();
				}
				// Keeps the target inside the seven-row window. With flashTimer 3 and a down slide
				// to row 10, 10 >= 3 + 7, so flashTimer becomes 4.
				int row = slotRow(flagguide1);
				if (animFrame == 1 && row < flashTimer) {
					flashTimer--;
				} else if (animFrame == 0 && row >= flashTimer + 7) {
					flashTimer++;
				}
				offSet = 0;
				slotCount_fuel = 0;
				sideCount = 0;
				animFrame = -1;
				warmupEnd = warmupDuration;
				// The slide is committed by making its target the selection.
				flagguide_opponent = flagguide1;
				placeCursor(cursorHomeX, cursorHomeY);
				displayIsNew();
				setDefaultText(layoutTable[24][50][8]);
			}
			int item = itemList[(flagguide_opponent * 14) + 2];
			// Input is accepted only when no slide, fade or swap timer is running.
			if (sideCount <= 0) {
				if (key == 19 && !homeSlot) {
					// Key 19 cancels looping by restoring the value saved when it started;
					// otherwise it returns to the recorded origin, mapping 28 to 48 and 53 to 52.
					if (loopRunning) {
						bannerToByte[flagguide_opponent] = savedSlotValue;
						loopRunning = false;
					} else {
						if (slipimer == 28) {
							slipimer = 48;
						} else if (slipimer == 53) {
							slipimer = 52;
						}
						startNewState(slipimer);
					}
					requestSound(1, 26);
				}
				if (key == 6 && !homeSlot
						&& nameGap != 2 && nameGap != 3 && nameGap != 7
						&& !loopRunning) {
					// The current value is saved before looping starts so key 19 can restore it.
					// Looping requires an item that is both available and owned.
					savedSlotValue = bannerToByte[flagguide_opponent];
					if (isAvailable(item) && isOwned(item)) {
						loopRunning = !loopRunning;
						requestSound(1, 18);
					}
				}
				if ((key == 12 || key == 4) && !homeSlot) {
					if (!loopRunning) {
						int nextSlot;
						// Nothing moves when there is no neighbour (-1) or the neighbour is the
						// selection itself.
						if ((nextSlot = animFrameDownCore(flagguide_opponent)) != -1
								&& nextSlot != flagguide_opponent) {
							flagguide1 = nextSlot;
							animFrame = 0;
							sideCount = slideDuration;
							requestSound(1, 17);
						}
						warmupEnd = warmupDuration;
						dirty_1 = true;
					}
				} else if ((key == 10 || key == 3) && !homeSlot) {
					if (!loopRunning) {
						int previousSlot;
						if ((previousSlot = animFrameUpCore(flagguide_opponent)) != -1
								&& previousSlot != flagguide_opponent) {
							flagguide1 = previousSlot;
							animFrame = 1;
							sideCount = slideDuration;
							requestSound(1, 17);
						}
						warmupEnd = warmupDuration;
						dirty_1 = true;
					}
				} else if ((key == 8 || key == 1) && !homeSlot) {
					// Outside looping, keys 8/1 start a fade to the previous group after capturing
					// current colors; during looping they choose the previous swap value instead.
					if (!loopRunning) {
						set0 = captureColors(getCurrentSlot2Up());
						int previousSlot;
						int upLayer = slotLayerUp(previousSlot = animFrameUpCore(flagguide_opponent));
						if (previousSlot != flagguide_opponent) {
							set1 = captureColors(upLayer);
						}
						int nextSlot;
						int downLayer = slotLayerUp(nextSlot = animFrameDownCore(flagguide_opponent));
						if (nextSlot != flagguide_opponent) {
							set2 = captureColors(downLayer);
						}
						set3 = captureColors(38);
						animFrame = 3;
						sideCount = warmupEnd_dup;
						requestSound(1, 17);
					} else if (isAvailable(item) && isOwned(item)) {
						pendingSlotValue = prevSwapValue();
						sideCount = swapDuration;
						animFrame = 4;
						requestSound(1, 17);
					}
				} else if ((key == 14 || key == 2) && !homeSlot) {
					// Same as keys 8/1, but toward the next group or the next swap value.
					if (!loopRunning) {
						set0 = captureColors(getCurrentSlot2Up());
						int previousSlot;
						int upLayer = slotLayerUp(previousSlot = animFrameUpCore(flagguide_opponent));
						if (previousSlot != flagguide_opponent) {
							set1 = captureColors(upLayer);
						}
						int nextSlot;
						int downLayer = slotLayerUp(nextSlot = animFrameDownCore(flagguide_opponent));
						if (nextSlot != flagguide_opponent) {
							set2 = captureColors(downLayer);
						}
						set3 = captureColors(38);
						animFrame = 2;
						sideCount = warmupEnd_dup;
						requestSound(1, 17);
					} else if (isAvailable(item) && isOwned(item)) {
						pendingSlotValue = nextSwapValue();
						sideCount = swapDuration;
						animFrame = 4;
						requestSound(1, 17);
					}
				}
				// Keys 5 and 11 confirm fully. Key 18 neither dismisses the overlay nor commits a
				// loop, and it skips the paths that open state 18 or 53.
				if (key == 18 || key == 5 || key == 11) {
					if (homeSlot) {
						if (key != 18) {
							homeSlot = false;
							if (!smoothCore) {
								requestSound(1, 26);
							} else {
								requestSound(1, 18);
							}
						}
					} else if (isAvailable(item) && isOwned(item) && loopRunning) {
						if (key != 18) {
							goPress();
							loopRunning = !loopRunning;
							requestSound(1, 18);
						}
					} else if (isAvailable(item)) {
						clearSet(item, false);
						displayGroupStats();
						switch (nameGap) {
							default:
								break;

							case 0:
								groupOffset = flagguide_opponent;
								startProtect();
								requestSound(1, 18);
								break;

							case 1:
								groupOffset = flagguide_opponent;
								if (isOwned(item)) {
									int required;
									// The owned item is rejected when a level requirement above 1
									// is set and its level is below it; the overlay then shows the
									// required number.
									if ((required = modeCounter()) > 1
											&& itemLevel(item) < required) {
										homeSlot = true;
										smoothCore = false;
										requestSound(1, 26);
									} else {
										smoothCore = true;
										if (canApplyContract(adSlotCore, contractLevel)) {
											applyContract(adSlotCore, contractLevel, false);
										}
										// Any exception from goPress is swallowed so startProtect
										// and the sound request still run.
										try {
											goPress();
										} catch (Exception ignored) {
										}
										requestSound(1, 18);
										startProtect();
									}
								} else if (key != 18) {
									// An unowned item opens state 18 with nameGap 2, or 5 when
									// hasServiceAlt is false.
									nameGap = 2;
									if (!hasServiceAlt(item)) {
										nameGap = 5;
									}
									startNewState(18);
									requestSound(1, 18);
								}
								break;

							case 4:
								groupOffset = flagguide_opponent;
								if (isOwned(item)) {
									startProtect();
									requestSound(1, 18);
								} else if (key != 18) {
									nameGap = 2;
									if (!hasServiceAlt(item)) {
										nameGap = 5;
									}
									startNewState(18);
									requestSound(1, 18);
								}
								break;

							case 2:
								if (!isOwned(item) && !loopRunning
										&& key != 18) {
									if (!hasServiceAlt(item)) {
										nameGap = 5;
									}
									startNewState(18);
									requestSound(1, 18);
								}
								break;

							case 3:
								if (isOwned(item) && !loopRunning
										&& key != 18) {
									startNewState(18);
									requestSound(1, 18);
								}
								break;

							case 7:
								if (key != 18) {
									// An owned item opens state 53 only while its japan8 entry is
									// below 70; otherwise sound 26 is requested.
									if (isOwned(item) && japan8[item] < 70) {
										slotIndex = item;
										startNewState(53);
										requestSound(1, 18);
									} else {
										requestSound(1, 26);
									}
								}
								break;
						}
					} else if (debugMode
							&& (nameGap == 2
							|| nameGap == 1 || nameGap == 4)) {
						nameGap = 2;
						if (gateToScreen < 5) {
							nameGap = 5;
						}
						startNewState(18);
						requestSound(1, 18);
					} else {
						requestSound(1, 27);
					}

					dirty_1 = true;
				}
				// When the selection moves off a category item, clearSet and displayGroupStats run
				// for the item being left.
				if (autoDignadi != item && autoDignadi != -1 && isCategoryItem(autoDignadi)) {
					clearSet(autoDignadi, false);
					displayGroupStats();
				}
				autoDignadi = item;
				// During the overlay or a fade, both button calls receive -1.
				if (homeSlot) {
					buttonActivated(-1, -1);
				} else if (animFrame == 3 || animFrame == 2) {
					buttonActivated(-1, -1);
				} else if (loopRunning) {
					buttonActivated(-1, 1);
				} else {
					buttonActivated(-1, 1);
					switch (nameGap) {
						default:
							break;

						case 0:
							if (isAvailable(item)) {
								buttonActivated(0, 1);
							}
							break;
						case 1:
						case 4:
							if (isOwned(item) || (!isAvailable(item) && debugMode)) {
								buttonActivated(0, 1);
							}
							break;
						case 2:
							if (!isAvailable(item) && debugMode) {
								buttonActivated(0, 1);
							} else {
								buttonActivated(-1, 1);
							}
							break;
						case 3:
							if (isOwned(item)) {
								buttonActivated(-1, 1);
							}
							break;
					}
				}
			}
			refreshHud();
			// pendingScreen is set to 39 on every update, after the HUD refresh.
			pendingScreen = 39;
		}
		if (phase == 3) {
			// Origins 46 and 52 force the layout entry to 320 before drawing.
			if (slipimer == 46 || slipimer == 52) {
				layoutTable[24][2][8] = 320;
			}
			scrollToSlot(24);
			// The overlay draws two fills, the animation at 120,205, and either the required level
			// through string slot 0 or element 716 wrapped to width 220.
			if (homeSlot && id25Zero()) {
				GameCanvas.setFillColor(-1728053248);
				GameCanvas.fillRect(GameCanvas.drawButton, 0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
				GameCanvas.setFillColor(-1275068416);
				GameCanvas.fillRect(GameCanvas.drawButton, 0, 57, GameCanvas.screenWidth(), 171);
				vibrator.setPosition(120, 205);
				vibrator.draw();
				if (!smoothCore) {
					setString(0, String.valueOf(modeCounter()));
					flushButton(1, 0);
					drawPrompt();
				} else {
					int spare = 0;
					flushButton(1, 0);
					short[] lines = fonts[1].chunkedString(elementToString(716), 220, false);
					fonts[1].drawStyledString(GameCanvas.drawButton, elementToString(716), lines, 120, 124, 3);
				}
				fonts[1].setPalette(0);
				fonts[1].drawString(GameCanvas.drawButton, elementToString(41), 120, 210, 3);
			}
		}
	}

}
