/**
 * Runs several menu-style screens of a game, each through an update method keyed by phase: 0 sets
 * the screen up, 2 reads keys, 3 draws, and 1 finalises or undoes what phase 0 changed. All state
 * is held in static fields shared by every screen, so values written in one phase, such as
 * stageFlags2, the budgets or entries of screenLayouts, are read by later phases and by the
 * drawing helpers. The results screen reveals one row at a time: phase 3 spends remainingBudget
 * against frameDelta, drawItems draws the rows up to currentSlot3, and setItemSlot animates the
 * row being revealed. The list helpers show or hide sprite pairs and write text into layout 19,
 * and findSlot ranks a result against thresholds held in cellValues.
 */
public final class GameScreen extends GameCanvas implements Renderable {
    static final int lapLimit = MathUtil.scale(100);
    private static int progress;
    private static int[] boardCells;
    private static int[] colors = new int[6];
    private static int[] anchorOffsets = {52, 54};
    private static int[] cursorPos = {-1, -1};
    private static int[] commandIds;
    private static int cursorIndex;
    private static boolean hasSelection;
    private static boolean canPrevious;
    private static byte[] tileData;
    private static boolean endGameShown;
    private static int cooldown;
    private static int[] itemTable;
    private static int currentRoad;
    private static int[] cellState;
    private static int[] bestTimes;
    private static int[] listOffsets;
    private static String hudLabel;
    private static int[] indexPair = {39, 38};
    private static int[] backMenuIds = {41};
    private static int[] emptyIds = new int[0];
    private static boolean paused;
    private static byte[][] carNames;
    private static int pageIndex = 0;
    private static int pageCount;
    private static int lastKey;
    private static int[] carIdsD = {2234, 2235, 2064, 2051};
    private static String effectName;
    private static String statusText;
    static int elapsedTime;
    static int tickCount;
    private static int roundScore;
    private static int slot1Level;
    private static int chainBonus;
    private static int slot4Level;
    private static int shieldBonus;
    private static int slot6Level;
    private static int bonusLeft;
    private static int bonusRight;
    private static int damageTotal;
    private static int rewardTotal;
    private static int clearBonus;
    private static int partialScore;
    private static int slot13Level;
    /**
     * One flag per results row, indexed like the rows in drawItems; true means the row is skipped.
     * Phase 0 of updateMenu sets each from whether its value is zero, always skips row 7 and never
     * skips row 13.
     */
    private static boolean[] stageFlags2;
    private static int cashCount;
    private static boolean pendingRedraw;
    private static boolean firstFrame;
    /**
     * Time left for the row being revealed. It is reset to budgetA + budgetB and lowered by
     * frameDelta each frame. The first budgetA of that time is used for the value animation in
     * setItemSlot, and the rest holds the finished row.
     */
    private static int remainingBudget;
    private static int budgetA;
    private static int budgetB;
    /**
     * Index of the row being revealed. Rows with lower indices are drawn finished and rows with
     * higher indices are not drawn. A value of stageFlags2.length means the reveal is over.
     */
    private static int currentSlot3;
    private static int difficulty2;
    private static int moneySpent;
    private static int pageOffset;
    private static int filledMaskB;
    private static int[] columnPositions;
    private static int curBlock;
    private static int columnOffset;
    private static short[] carMask;
    private static int[] cellValues;
    private static boolean controlsLeftRight;
    private static boolean dirty;
    /**
     * Created on first use by either phase of updateState. Only slot 2 gates input, and phase 2
     * ignores keys until it reaches 156.
     */
    private static int[] choiceSlots;
    private static boolean resetChoices;
    private static StringBuffer textBuffer;
    private static String helpText;
    private static short[] menuRecordsB;
    private static short[] tileData2;
    static boolean quitRequested;
    private static boolean overlayShown;
    private static Sprite[] fonts;
    private static boolean needsRedraw;
    private static int[] gridY;
    static Car player;
    static int frameDelta;
    private static boolean vibrationOn;
    private static boolean cameraLocked2;
    public static int[] counters3;
    private static int[] costs;
    private static int healthValue;
    private static int gameMode2;
    private static String hintText;
    private static short[][][] screenLayouts;
    private static int bonusBase;
    private static boolean attractMode;
    private static int firedCount;
    private static int[] counters;
    private static int[] counters2;
    private static int category;
    private static int rowCount2;

    /**
     * Phase 0 primes choiceSlots[2] at 156 so the options accept keys at once. A later
     * resetChoices zeroes all three slots, and after that phase 2 only asks for a redraw each
     * frame until slot 2 is raised again.
     */
    private static void updateState(int phase) {
        if (phase == 0) {
            showLocalizedMenu(2050, -1, (int[]) carIdsD);
            setCursorRange(0, 1);
            if (choiceSlots == null) {
                choiceSlots = new int[3];
            }
            resetChoices = false;
            choiceSlots[2] = 156;
            markDirty();
        }
        if (phase == 2) {
            if (GameCanvas.resetSelection) {
                cursorIndex = 0;
            }
            if (choiceSlots == null) {
                choiceSlots = new int[3];
            }
            if (resetChoices) {
                choiceSlots[0] = 0;
                choiceSlots[1] = 0;
                choiceSlots[2] = 0;
                resetChoices = false;
            }
            int flag;
            // Below 156 the method returns before reading any key, so no option can change.
            if ((flag = choiceSlots[2] >= 156 ? 1 : 0) != 0) {
                updateMenuSelection(2);
            }
            if (flag == 0) {
                needsRedraw = true;
                return;
            }
            needsRedraw = true;
            int key;
            // Key action 19 leaves for state 24. Keys 18, 5 and 11 act on the option under the
            // cursor.
            if ((key = GameCanvas.getKeyAction()) == 19) {
                enterState(24, true);
                requestSound(1, 26);
            }
            if (key == 18 || key == 5 || key == 11) {
                switch (cursorIndex) {
                    case 0:
                        // Each option assigns its flag and tests it in the same step, so the side
                        // effect runs only when the flag turns on. Turning it off is silent apart
                        // from the redraw.
                        if (canPrevious = !canPrevious) {
                            // If sound 8 is ready and is the current sound, 28 is requested
                            // instead; otherwise 8 is started.
                            if (isSoundReady() && getCurrentSoundId() == 8) {
                                requestSound(0, 28);
                            } else {
                                requestSound(0, 8);
                            }
                        }
                        break;
                    case 1:
                        if (hasSelection = !hasSelection) {
                            // The player is reset and the calling thread sleeps 300 ms before
                            // sound 18 plays. This blocks the update loop for that time, and an
                            // interrupted sleep is ignored.
                            SoundPlayer.reset();
                            try {
                                Thread.sleep(300);
                            } catch (Exception ex) {
                            }
                            requestSound(1, 18);
                        }
                        break;
                    case 2:
                        if (vibrationOn = !vibrationOn) {
                            // The device vibrates for 100 ms only when the option turns on, while
                            // sound 18 plays in both directions.
                            GameCanvas.vibrate(100);
                        }
                        requestSound(1, 18);
                        break;
                    case 3:
                        enterState(26, true);
                        requestSound(1, 18);
                        break;
                }
                needsRedraw = true;
            }
        }
        if (phase == 3) {
            handleSelectedAction();
            paintMenu();
        }
        if (phase == 1) {
            saveGame(false);
        }
    }

    private static void updatePage(int phase) {
        if (phase == 0) {
            pageIndex = 0;
            pageCount = 2;
            // the help text holds two pages separated by '?'
            for (int i = 0; i < helpText.length(); i++) {
                if (helpText.charAt(i) == '?') {
                    effectName = helpText.substring(0, i - 1);
                    statusText = helpText.substring(i + 1, helpText.length());
                }
            }
            markDirty();
            setSpriteVisible(11, 7, true);
            setSpriteVisible(11, 5, true);
            setCursorRange(-1, 1);
        }
        if (phase == 2) {
            int key;
            // Keys 3 and 10 page back, 4 and 12 page forward, and 19 leaves for state 25. Both
            // directions wrap: with two pages, forward from index 1 reaches 2 and is reduced to 0,
            // and back from 0 goes to -1 and is set to 1.
            if ((key = GameCanvas.getKeyAction()) != 3 && key != 10) {
                if (key != 4 && key != 12) {
                    if (key == 19) {
                        enterState(25, true);
                        requestSound(1, 26);
                    }
                } else {
                    if (++pageIndex == pageCount) {
                        pageIndex %= pageCount;
                    }
                    markDirty();
                    requestSound(1, 17);
                }
            } else {
                if (--pageIndex < 0) {
                    pageIndex = pageCount - 1;
                }
                markDirty();
                requestSound(1, 17);
            }
            // Index 0 of layout 11 shows the counter, for example "1/2", and index 1 shows the
            // page text. Both are rewritten every frame, whether or not a key was pressed.
            setScreenText(11, 0, new StringBuffer().append(pageIndex + 1).append("/").append(pageCount).toString());
            if (pageIndex == 0) {
                setScreenText(11, 1, effectName);
            } else {
                setScreenText(11, 1, statusText);
            }
            // The top four bits of the command id under the cursor are masked off before the
            // compare. The check runs on every input frame, not only on a key press.
            if ((commandIds[cursorIndex] & 0xfffffff) == 2049) {
                startNewState(lastKey);
                quitRequested = false;
            }
        }
        if (phase == 3) {
            handleSelectedAction();
            // The whole screen is covered with a translucent fill before layout 11 is drawn over
            // it.
            GameCanvas.setAlphaColor(-1728053248);
            GameCanvas.fillAlphaRect(GameCanvas.graphics, 0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
            drawScreen(11);
        }
        if (phase == 1) {
            // Hides the two sprites that phase 0 made visible.
            setSpriteVisible(11, 7, false);
            setSpriteVisible(11, 5, false);
        }
    }

    private static void decreaseTimer(int amount) {
        // No lower bound is kept, so cashCount can go negative.
        cashCount -= amount;
    }

    /**
     * Layout 17 is always drawn, but its rows only in mode B. Each row needs its flag clear and
     * currentSlot3 at or past its index. v1 and v2 move down 17 only after a drawn row, so skipped
     * rows leave no gap.
     */
    private static void drawItems() {
        drawScreen(17);
        if (!isModeB()) {
            return;
        }
        int u1 = getSpriteX(17, 9);
        int v1 = getSpriteY(17, 9);
        int u2 = getSpriteX(17, 10);
        int v2 = getSpriteY(17, 10);
        GameCanvas.setClip(0, 101, 240, 265);
        // For row 0 the test currentSlot3 >= 0 always holds while the reveal runs, and for row 1
        // "> 0" means the same as ">= 1".
        if (!stageFlags2[0] && currentSlot3 >= 0) {
            setItemSlot(roundScore, 0);
            drawRow(128, u1, u2, v1, v2, false);
            v1 += 17;
            v2 += 17;
        }
        if (!stageFlags2[1] && currentSlot3 > 0) {
            setItemSlot(slot1Level, 1);
            drawRow(129, u1, u2, v1, v2, false);
            v1 += 17;
            v2 += 17;
        }
        if (!stageFlags2[2] && currentSlot3 >= 2) {
            setItemSlot(partialScore, 2);
            drawRow(130, u1, u2, v1, v2, false);
            v1 += 17;
            v2 += 17;
        }
        if (!stageFlags2[3] && currentSlot3 >= 3) {
            setItemSlot(chainBonus, 3);
            drawRow(131, u1, u2, v1, v2, false);
            v1 += 17;
            v2 += 17;
        }
        if (!stageFlags2[4] && currentSlot3 >= 4) {
            setItemSlot(slot4Level, 4);
            drawRow(132, u1, u2, v1, v2, false);
            v1 += 17;
            v2 += 17;
        }
        if (!stageFlags2[5] && currentSlot3 >= 5) {
            setItemSlot(shieldBonus, 5);
            drawRow(133, u1, u2, v1, v2, false);
            v1 += 17;
            v2 += 17;
        }
        // from here on, rows past the bottom of the clip scroll the list up
        if (!stageFlags2[6] && currentSlot3 >= 6) {
            setItemSlot(slot6Level, 6);
            drawRow(625, u1, u2, v1, v2, false);
            v1 += 17;
            v2 += 17;
            // When a row ends past y 265, both columns get the same new property-3 value, computed
            // from the first column's old value, so the two stay aligned. This call goes on using
            // the v1 and v2 it read at the start, so the move shows on the next frame.
            if (v1 >= 265) {
                short value = screenLayouts[17][9][3];
                int shift = screenLayouts[17][9][3] - 17;
                screenLayouts[17][9][3] = (short) shiftValue(value, 4, shift);
                screenLayouts[17][10][3] = (short) shiftValue(value, 4, shift);
            }
        }
        if (!stageFlags2[7] && currentSlot3 >= 7) {
            setItemSlot(0, 7);
            drawRow(626, u1, u2, v1, v2, false);
            v1 += 17;
            v2 += 17;
            if (v1 >= 265) {
                short value = screenLayouts[17][9][3];
                int shift = screenLayouts[17][9][3] - 17;
                screenLayouts[17][9][3] = (short) shiftValue(value, 4, shift);
                screenLayouts[17][10][3] = (short) shiftValue(value, 4, shift);
            }
        }
        if (!stageFlags2[8] && currentSlot3 >= 8) {
            setItemSlot(bonusLeft, 8);
            drawRow(627, u1, u2, v1, v2, false);
            v1 += 17;
            v2 += 17;
            if (v1 >= 265) {
                short value = screenLayouts[17][9][3];
                int shift = screenLayouts[17][9][3] - 17;
                screenLayouts[17][9][3] = (short) shiftValue(value, 4, shift);
                screenLayouts[17][10][3] = (short) shiftValue(value, 4, shift);
            }
        }
        if (!stageFlags2[9] && currentSlot3 >= 9) {
            setItemSlot(bonusRight, 9);
            drawRow(628, u1, u2, v1, v2, false);
            v1 += 17;
            v2 += 17;
            if (v1 >= 265) {
                short value = screenLayouts[17][9][3];
                int shift = screenLayouts[17][9][3] - 17;
                screenLayouts[17][9][3] = (short) shiftValue(value, 4, shift);
                screenLayouts[17][10][3] = (short) shiftValue(value, 4, shift);
            }
        }
        if (!stageFlags2[10] && currentSlot3 >= 10) {
            setItemSlot(clearBonus, 10);
            drawRow(629, u1, u2, v1, v2, false);
            v1 += 17;
            v2 += 17;
            if (v1 >= 265) {
                short value = screenLayouts[17][9][3];
                int shift = screenLayouts[17][9][3] - 17;
                screenLayouts[17][9][3] = (short) shiftValue(value, 4, shift);
                screenLayouts[17][10][3] = (short) shiftValue(value, 4, shift);
            }
        }
        if (!stageFlags2[11] && currentSlot3 >= 11) {
            setItemSlot(damageTotal, 11);
            // The sign of damageTotal picks label 134 or 135 for the same row.
            if (damageTotal < 0) {
                drawRow(134, u1, u2, v1, v2, false);
            } else {
                drawRow(135, u1, u2, v1, v2, false);
            }
            v1 += 17;
            v2 += 17;
            if (v1 >= 265) {
                short value = screenLayouts[17][9][3];
                int shift = screenLayouts[17][9][3] - 17;
                screenLayouts[17][9][3] = (short) shiftValue(value, 4, shift);
                screenLayouts[17][10][3] = (short) shiftValue(value, 4, shift);
            }
        }
        if (!stageFlags2[12] && currentSlot3 >= 12) {
            setItemSlot(rewardTotal, 12);
            drawRow(630, u1, u2, v1, v2, false);
            v1 += 17;
            v2 += 17;
            if (v1 >= 265) {
                short value = screenLayouts[17][9][3];
                int shift = screenLayouts[17][9][3] - 17;
                screenLayouts[17][9][3] = (short) shiftValue(value, 4, shift);
                screenLayouts[17][10][3] = (short) shiftValue(value, 4, shift);
            }
        }
        if (!stageFlags2[13] && currentSlot3 >= 13) {
            // Two one-pixel lines, 176 wide, are drawn one above the other over the total row. The
            // row itself is drawn 2 pixels lower with the flag set, so its value uses palette 1.
            GameCanvas.setColor(13369344);
            GameCanvas.drawLine(u1, v1 - 8 - 1, u1 + 176, v1 - 8 - 1);
            GameCanvas.setColor(3342336);
            GameCanvas.drawLine(u1, v1 - 8 - 1 + 1, u1 + 176, v1 - 8 - 1 + 1);
            setItemSlot(slot13Level, 13);
            drawRow(137, u1, u2, v1 + 2, v2 + 2, true);
        }
    }

    /**
     * Only the row being revealed is animated. limit is the time already spent on it, capped at
     * budgetA. For example, with budgetA 500 and budgetB 300, remainingBudget 600 gives 200 and
     * remainingBudget 200 gives 600, capped to 500. drawRow draws textBuffer next, so this has to
     * run before it for every row.
     */
    private static void setItemSlot(int value, int index) {
        int limit;
        if ((limit = budgetA + budgetB - remainingBudget) > budgetA) {
            limit = budgetA;
        }
        if (currentSlot3 == index) {
            insertSign(selectCoord(0, value, limit, budgetA, false));
            return;
        }
        insertSign(value);
    }

    private static void drawRow(int id, int x1, int x2, int y1, int y2, boolean flag) {
        // The palette is reset to 0 on each call, so palette 1, set for a flagged value, does not
        // carry over to the next label.
        fonts[1].setPalette(0);
        fonts[1].drawString(GameCanvas.graphics, getString(id), x1, y1, 6);
        if (flag) {
            fonts[1].setPalette(1);
        }
        GameCanvas.drawBuffer(GameCanvas.graphics, textBuffer, x2, y2, 10);
    }

    private static void updateMenu(int phase) {
        if (phase == 0) {
            pendingRedraw = false;
            needsRedraw = true;
            // This branch hides elements 5 and 7 and sets element 6's properties 2 and 5 to 0 and
            // 240. Phase 1 later writes 70 and 159 back into those two properties.
            if (gameMode2 != 3 && (attractMode || paused || player.stage >= 3)) {
                screenLayouts[17][5][4] = 0;
                screenLayouts[17][7][4] = 0;
                screenLayouts[17][6][8] = 281;
                screenLayouts[17][6][2] = 0;
                screenLayouts[17][6][5] = 240;
            } else {
                // 2 + difficulty2 - 2 is just difficulty2.
                screenLayouts[17][5][7] = (short) (2 + difficulty2 - 2);
                screenLayouts[17][7][8] = (short) (282 + difficulty2);
                screenLayouts[17][5][4] = 1;
                screenLayouts[17][7][4] = 1;
                screenLayouts[17][6][8] = 280;
            }
            stageFlags2[0] = roundScore == 0;
            stageFlags2[1] = slot1Level == 0;
            stageFlags2[2] = partialScore == 0;
            stageFlags2[3] = chainBonus == 0;
            stageFlags2[4] = slot4Level == 0;
            stageFlags2[5] = shieldBonus == 0;
            stageFlags2[11] = damageTotal == 0;
            stageFlags2[6] = slot6Level == 0;
            stageFlags2[7] = true;
            stageFlags2[8] = bonusLeft == 0;
            stageFlags2[9] = bonusRight == 0;
            stageFlags2[10] = clearBonus == 0;
            stageFlags2[12] = rewardTotal == 0;
            stageFlags2[13] = false;
            // The reveal starts at row 0 even when row 0 is skipped. In that case nothing is drawn
            // until the first budget runs out and phase 3 moves past it.
            remainingBudget = budgetA + budgetB;
            currentSlot3 = 0;
            saveGame(false);
            setCursorRange(0, -1);
            firstFrame = true;
        }
        if (phase == 1) {
            screenLayouts[17][6][2] = 70;
            screenLayouts[17][6][5] = 159;
            screenLayouts[17][9][3] = 109;
            screenLayouts[17][10][3] = 109;
        }
        if (phase == 2) {
            setFlagState(false, 4);
            int key;
            // The first confirm key skips the animation. Once every row is shown, the same key
            // leaves: for state 42 in mode 3 with a bonus, for state 13 once when paused and
            // allFilled (endGameShown guards this), for state 50 otherwise when paused, and for
            // state 46 in all other cases.
            if ((key = GameCanvas.getKeyAction()) == 18 || key == 5 || key == 11) {
                needsRedraw = true;
                if (currentSlot3 < stageFlags2.length) {
                    // skip the reveal and show every row at once
                    currentSlot3 = stageFlags2.length;
                    int count = 0;
                    for (int i = 0; i < stageFlags2.length; i++) {
                        if (!stageFlags2[i]) {
                            count++;
                        }
                    }
                    // Only ten rows fit. Each extra visible row moves both columns up 17, so 12
                    // visible rows move them up 34.
                    if (count > 10) {
                        screenLayouts[17][9][3] -= (short) (17 * (count - 10));
                        screenLayouts[17][10][3] -= (short) (17 * (count - 10));
                    }
                    pendingRedraw = true;
                    markDirty();
                } else if (gameMode2 == 3 && bonusBase > 0) {
                    enterState(42, true);
                } else if (paused) {
                    if (allFilled() && !endGameShown) {
                        saveGame(false);
                        endGameShown = true;
                        enterState(13, true);
                    } else {
                        enterState(50, true);
                    }
                } else {
                    enterState(46, true);
                }
                requestSound(1, 18);
            }
        }
        if (phase == 3) {
            // The budget has to go below zero, not just reach it. With a reset value of 800 and
            // frameDelta 50, a row lasts 17 frames. pendingRedraw stops the countdown once the
            // last row is reached.
            if ((remainingBudget -= frameDelta) < 0 && !pendingRedraw) {
                remainingBudget = budgetA + budgetB;
                currentSlot3++;
                // Skipped rows are stepped over in the same frame. Sound 23 plays only if a row is
                // left to reveal.
                while (currentSlot3 < stageFlags2.length && stageFlags2[currentSlot3]) {
                    currentSlot3++;
                }
                if (currentSlot3 >= stageFlags2.length) {
                    pendingRedraw = true;
                    markDirty();
                }
                if (currentSlot3 < stageFlags2.length) {
                    requestSound(1, 23);
                }
            }
            drawItems();
            // Row 0 is never reached by the advancing code above, so its sound is played here,
            // once.
            if (firstFrame && !stageFlags2[0] && currentSlot3 >= 0) {
                requestSound(1, 23);
                firstFrame = false;
            }
            fillScreen();
        }
    }

    private static String getStatusText(int index) {
        // Each case puts a value into string entry 0 and returns the id of a template that uses
        // it. Cases 9 and 10 first format a decoded time into textBuffer, which overwrites any row
        // text held there. Any other index returns "ERROR".
        switch (index) {
            case 3:
                setStringEntry(0, String.valueOf(costs[1]));
                if (cameraLocked2) {
                    return getString(699);
                }
                return getString(700);
            case 7:
                setStringEntry(0, String.valueOf(costs[11]));
                return getString(703);
            case 9:
                formatTime(GameCanvas.decodeValue(costs[14]), true);
                setStringEntry(0, textBuffer.toString());
                return getString(702);
            case 10:
                formatTime(GameCanvas.decodeValue(costs[15]), true);
                setStringEntry(0, textBuffer.toString());
                return getString(701);
        }
        return "ERROR";
    }

    // returns the tier reached (0 is the best); 255 means none
    private static int findSlot(int index, boolean flag) {
        int limit;
        int[] i = cellValues;
        switch (index) {
            case 1:
                return player.stage;
            case 2: {
                // The thresholds are decoded and compared with i[10] decoded minus healthValue.
                // For example, with i[10] at 100 and healthValue 30 the target is 70; if i[12] is
                // 50 and i[11] is 80, the result is 1. When healthValue is not negative, i[10]
                // itself always meets the target, so 255 is never returned here.
                int max = GameCanvas.decodeValue(i[10]) - healthValue;
                for (int i2 = 2; i2 >= 0; i2--) {
                    if (GameCanvas.decodeValue(i[i2 + 10]) >= max) {
                        return 2 - i2;
                    }
                }
                break;
            }
            case 3:
                // With flag set, only the single threshold i[53] is tested, and it can give only
                // tier 0.
                if (flag) {
                    if (i[53] <= counters3[1]) {
                        return 0;
                    }
                } else {
                    for (int i3 = 2; i3 >= 0; i3--) {
                        if (i[i3 + 13] <= counters3[1]) {
                            return 2 - i3;
                        }
                    }
                }
                break;
            case 4:
                return 0;
            case 5:
                return 0;
            case 6:
                for (int i4 = 2; i4 >= 0; i4--) {
                    if (i[i4 + 16] <= counters3[3]) {
                        return 2 - i4;
                    }
                }
                break;
            case 7:
                // Unlike the other cases, a threshold counts here only when it is strictly above
                // the measured value.
                int threshold = counters3[11];
                if (flag) {
                    if (i[19] > threshold) {
                        return 0;
                    }
                } else {
                    for (int i5 = 2; i5 >= 0; i5--) {
                        if (i[i5 + 19] > threshold) {
                            return 2 - i5;
                        }
                    }
                }
                break;
            case 8:
                if (flag) {
                    if (i[54] <= counters3[13]) {
                        return 0;
                    }
                } else {
                    for (int i6 = 2; i6 >= 0; i6--) {
                        if (i[i6 + 28] <= counters3[13]) {
                            return 2 - i6;
                        }
                    }
                }
                break;
            case 9:
                // Writes counters3[14] as a side effect before the compare. For example, a
                // tickCount of 65400 stores 65.
                counters3[14] = tickCount / 1000;
                if (i[31] <= counters3[14]) {
                    return 0;
                }
                break;
            case 10:
                counters3[15] = GameCanvas.scaleTime(elapsedTime);
                // Tier 0 also holds when limit i[55] is zero and some time has passed.
                // counters3[15] is written first, in every case.
                if ((limit = i[55]) == 0 && elapsedTime > 0 || counters3[15] >= limit) {
                    return 0;
                }
                break;
            case 11: {
                int max = GameCanvas.decodeValue(i[10]) - healthValue;
                for (int i7 = 2; i7 >= 0; i7--) {
                    if (GameCanvas.decodeValue(i[i7 + 10]) >= max) {
                        return 2 - i7;
                    }
                }
                break;
            }
        }
        return 255;
    }

    private static void drawListA() {
        // Row i uses elements 7 + 4i and 9 + 4i. All counters.length rows are hidden first, then
        // the first firedCount rows are shown. The title and element 19 switch ids when more than
        // one entry fired.
        screenLayouts[19][4][8] = (short) (firedCount > 1 ? 806 : 805);
        setSpriteVisible(19, 19, true);
        screenLayouts[19][19][8] = (short) (firedCount > 1 ? 811 : 810);
        for (int i = 0; i < counters.length; i++) {
            setSpriteVisible(19, 7 + (i << 2), false);
            setSpriteVisible(19, 9 + (i << 2), false);
        }
        for (int i = 0; i < firedCount; i++) {
            int i2;
            setSpriteVisible(19, 7 + (i << 2), true);
            setSpriteVisible(19, 9 + (i << 2), true);
            screenLayouts[19][7 + (i << 2)][7] = 3;
            // Each shown row gets its string id looked up in itemTable from counters[i].
            i2 = findEntry(itemTable, 14, 2, counters[i], 0);
            setScreenText(19, i, getString(i2));
        }
    }

    private static void drawListB() {
        screenLayouts[19][4][8] = 807;
        setSpriteVisible(19, 19, false);
        for (int i = 0; i < counters2.length; i++) {
            setSpriteVisible(19, 7 + (i << 2), true);
            setSpriteVisible(19, 9 + (i << 2), true);
        }
        // Row 0 always stays visible. Any later row whose counter is zero is hidden, but its text
        // is still set by the next loop.
        for (int i = 0; i < counters2.length - 1; i++) {
            if (counters2[i + 1] == 0) {
                setSpriteVisible(19, 7 + (i + 1 << 2), false);
                setSpriteVisible(19, 9 + (i + 1 << 2), false);
            }
        }
        for (int i = 0; i < counters2.length; i++) {
            int entryId = getEntryTextId(category * 6, counters2[i]);
            // Each row shows the category name, a newline, and the entry text picked by category *
            // 6 and the counter.
            setScreenText(19, i, new StringBuffer().append(getString(285 + category)).append("\n").append(getString(entryId)).toString());
            screenLayouts[19][7 + (i << 2)][7] = 51;
        }
    }

    private static void drawListC() {
        screenLayouts[19][4][8] = 816;
        setSpriteVisible(19, 19, false);
        for (int i = 0; i < 3; i++) {
            setSpriteVisible(19, 7 + (i << 2), false);
            setSpriteVisible(19, 9 + (i << 2), false);
        }
        for (int i = 0; i < rowCount2; i++) {
            setSpriteVisible(19, 7 + (i << 2), true);
            setSpriteVisible(19, 9 + (i << 2), true);
        }
        // curBlock and columnOffset do not change inside the loop, so every shown row gets the
        // same text. Template 817 uses string 688 + 2 × curBlock and columnOffset + 2, so an
        // offset of 3 shows 5.
        for (int i = 0; i < rowCount2; i++) {
            setStringEntry(0, getString((short) (688 + (curBlock << 1))));
            int value = columnOffset + 2;
            setStringEntry(1, new StringBuffer().append("").append(value).toString());
            setScreenText(19, i, getString(817));
            screenLayouts[19][7 + (i << 2)][7] = 58;
        }
    }

    private static void drawPagedList() {
        int i2;
        screenLayouts[19][4][8] = 636;
        setSpriteVisible(19, 19, false);
        // Slots above moneySpent on the current page are hidden, and this method never shows any.
        // For example, with pageOffset 1 and moneySpent 4, i runs 6 and 5 and hides slots 2 and 1,
        // leaving slot 0 for the fourth entry.
        for (int i = 3 * (pageOffset + 1); i > moneySpent; i--) {
            setSpriteVisible(19, 7 + (i - 3 * pageOffset - 1 << 2), false);
            setSpriteVisible(19, 9 + (i - 3 * pageOffset - 1 << 2), false);
        }
        // three entries per page
        int i1 = 0;
        // i1 counts the set bits of filledMaskB found so far, so the n-th set bit is entry n. Only
        // entries of rank 3 × pageOffset up to 3 × pageOffset + 2 are written, each getting
        // property 7 of i2 × 3 and text 637 + i2.
        for (i2 = 0; i2 < 19; i2++) {
            if (isBitSet(filledMaskB, i2)) {
                if (i1 >= 3 * pageOffset && i1 < 3 * (pageOffset + 1)) {
                    int slot = i1 - 3 * pageOffset;
                    screenLayouts[19][7 + (slot << 2)][7] = (short) (i2 * 3);
                    setScreenText(19, slot, getString(i2 + 637));
                }
                i1++;
            }
        }
    }
}
