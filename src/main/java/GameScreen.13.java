/**
 * Runs several menu screens: a per-track five-entry score table, a score result screen, a
 * two-option side menu, and gear and entry browsers that page through animFrames2. Each
 * handle...Key method takes an action code: 0 sets up the screen, 1 resets fields depending on
 * currentKey, 2 handles one frame of input, and 3 draws. The handlers share static state.
 * curBlock, columnCount and columnOffset pick a five-entry row in bonusIds and indexTableBytes,
 * while gearState, pageIndex2 and colIndex pick rows of animFrames2. Input changes these fields,
 * then refreshSlots or refreshGear writes sprite frames, flags and positions into layouts before
 * drawScreen renders that screen.
 */
public final class GameScreen extends GameCanvas implements Renderable {
    static final int lapLimit = MathUtil.toFixed(100);
    private static int base;
    private static int[] colors = new int[6];
    private static int[] stateIds = {52, 54};
    private static int[] valueTable;
    private static boolean busy;
    private static boolean autoPlay;
    private static byte[] byteBuffer;
    private static byte[] attrsData;
    private static int progress;
    /**
     * Read as rows of 14 ints, indexed by menuStateStack * 14 + 2 in getRecordId2.
     */
    private static int[] entryTable;
    private static int menuStateStack;
    private static int menuState;
    private static int currentKey;
    private static boolean paused;
    private static boolean inPlayMode;
    private static int cursorVisible;
    private static boolean boostFlag;
    private static boolean raceStarted = false;
    private static int chainCount;
    private static int[] scratch = new int[3];
    private static boolean hasSelection = false;
    private static boolean cursorDrawn = false;
    private static int[] resourceIds = {2238, 2049, 2057, 2050, 2051, 2058, 2062};
    private static String statusText;
    private static int difficulty1;
    /**
     * Rows of 10 ints per curBlock, so itemTable.length / 10 is the number of rows scanned by
     * hasAnyMark.
     */
    private static int[] itemTable;
    /**
     * Five scores per flat row index (curBlock * columnCount + columnOffset), kept sorted by
     * insertScore, descending or ascending by gameKey.
     */
    private static int[] bonusIds;
    /**
     * One flag byte per entry of bonusIds at the same position; a nonzero flag marks the slot as
     * set by insertScore.
     */
    private static byte[] indexTableBytes;
    /**
     * One value per flat row, shown as a sixth line of the score table; -1 is printed as "---".
     */
    private static int[] rowLimits;
    private static byte[] purchaseData;
    /**
     * One byte per curBlock * columnCount + column. hasMarkAt treats any nonzero value as marked,
     * while hasMarkInRow and hasAnyMark count only the value 1.
     */
    private static byte[] markFlags;
    private static int curBlock;
    private static int columnOffset;
    private static int columnCount;
    /**
     * The last score passed to insertScore, which getScoreAt reports as slot 5.
     */
    private static int pendingScore;
    /**
     * Rank 0 to 4 of the last inserted score, or 5 when it did not make the table.
     */
    private static int hotItem;
    private static short[] menuRecords;
    /**
     * Row index into animFrames2, stepped by 6, so gearState / 6 is the group number used by
     * isOwned and recordTable.
     */
    private static int gearState;
    private static int pageIndex2;
    private static int[] calcValues;
    /**
     * Groups of six rows; the five entries of a group are rows gearState + 1 to gearState + 5,
     * read by colIndex.
     */
    private static int[][] animFrames2;
    private static int colIndex;
    private static int colIndex2;
    private static boolean isReversed;
    private static byte[][] attrsText;
    private static boolean crashFlag;
    static boolean debugMode;
    private static int cashLabelId;
    private static int coinLabelId;
    private static int labelBaseX;
    private static boolean clipEnabled;
    private static int viewHeight;
    private static int lastTime;
    private static int gridY;
    private static int countdown;
    private static boolean fireKey;
    private static int panelOffsetY;
    public static boolean isPortrait;
    public static boolean showResult;
    private static boolean hintShown;
    static final int endDelay;
    static final int maxRange;
    static final int stageLimit;
    private static boolean exitLatch;
    private static boolean resultMode;
    private static boolean eventFlag;
    private static boolean cellChosen;
    private static StringBuffer textBuffer;
    private static String headerText2;
    private static String subtitleText;
    private static int currentCell;
    private static int savedIndex;
    private static boolean animFlag;
    private static String label;
    private static short[] shortBuffer;
    private static Sprite[] fontSprites;
    static Sprite[] sprites;
    static int railSelection;
    static byte drawMode;
    private static int[][] stages;
    private static int[][] moveTable;
    private static int scrollOffset;
    private static int[][][] gridLayers;
    private static int[][][] tileLayers;
    private static short[] tileData2;
    private static byte[] tileData;
    private static short[] menuImages;
    private static byte[] levelBytes;
    static boolean hintSet;
    static int gameMode;
    private static boolean firstRun;
    private static int resultType;
    static int gameKey;
    private static int firstRecordId;
    private static int rightLabelId;
    private static String galleryTitle;
    private static String buyButtonLabel;
    /**
     * Per-screen tables of short records, indexed [screen][element][field]; field 7 is written
     * with frame numbers and field 4 with 0/1 toggles throughout.
     */
    private static short[][][] layouts;
    private static boolean hasPendingRedraw;
    private static boolean attractMode;
    /**
     * Each row starts with a result id in column 0 and a type in column 1, followed by match
     * values; getRecordId2 searches it.
     */
    private static int[][] recordTable;
    private static byte[][] bestStats;

    /**
     * Slot 5 returns the pending score; slots 0 to 4 read the current row. For example, curBlock
     * 1, columnCount 3 and columnOffset 2 give base (3 + 2) * 5 = 25, so slot 2 is bonusIds[27].
     */
    private static int getScoreAt(int parm1) {
        if (parm1 == 5) {
            return pendingScore;
        } else {
            int availIndex = (curBlock * columnCount + columnOffset) * 5;
            availIndex = bonusIds[availIndex + parm1];
            return availIndex;
        }
    }

    /**
     * Here row is already the flat row index, so the flag sits at row * 5 + col, the same layout
     * insertScore writes. Column 5 stands for the pending-score line and always counts as filled.
     */
    private static boolean isSlotFilled(int row, int col) {
        if (col == 5)
            return true;
        return indexTableBytes[row * 5 + col] != 0;
    }

    /**
     * Returns true only when the rank-0 flag is set for all 15 rows 0 to 14, so indexTableBytes
     * must hold at least 75 bytes.
     */
    private static boolean isFirstColumnFull() {
        for (int row = 14; row >= 0; --row) {
            if (!isSlotFilled(row, 0)) {
                return false;
            }
        }
        return true;
    }

    // Inserts the score into the current five-entry table; modes 2 and 11 rank lower values first.
    private static boolean insertScore(int parm1) {
        pendingScore = parm1;
        // A value of 5 means "not placed" and survives if no slot qualifies, for example a score
        // below all five entries in descending mode.
        hotItem = 5;
        int availIndex = (curBlock * columnCount + columnOffset) * 5;
        // Most modes rank higher scores first and insert before the first entry the score meets or
        // beats; the else branch does the reverse for modes 2 and 11.
        if (gameKey != 2 && gameKey != 11) {
            int size;
            for (size = 0; size < 5; ++size) {
                if (parm1 >= bonusIds[availIndex + size]) {
                    hotItem = size;
                    // An equal score overwrites its match in place, so nothing is shifted out;
                    // otherwise lower entries move down and the fifth is dropped.
                    if (parm1 != bonusIds[availIndex + size]) {
                        // Moves 4 - size entries one place down in both parallel arrays. For
                        // example, size 1 moves offsets 1 to 3 to offsets 2 to 4.
                        System.arraycopy(bonusIds, availIndex + size, bonusIds, availIndex + size + 1, 5 - size - 1);
                        System.arraycopy(indexTableBytes, availIndex + size, indexTableBytes, availIndex + size + 1, 5 - size - 1);
                    }
                    bonusIds[availIndex + size] = parm1;
                    indexTableBytes[availIndex + size] = 1;
                    // A new first place raises markDone(3) only when every one of the 15 rows then
                    // has its first slot flagged.
                    if (size == 0 && isFirstColumnFull()) {
                        markDone(3);
                    }
                    break;
                }
            }
        } else {
            int size;
            for (size = 0; size < 5; ++size) {
                // Same insertion as above, but the score goes before the first entry it is less
                // than or equal to, so the smallest value ranks first.
                if (parm1 <= bonusIds[availIndex + size]) {
                    hotItem = size;
                    if (parm1 != bonusIds[availIndex + size]) {
                        System.arraycopy(bonusIds, availIndex + size, bonusIds, availIndex + size + 1, 5 - size - 1);
                        System.arraycopy(indexTableBytes, availIndex + size, indexTableBytes, availIndex + size + 1, 5 - size - 1);
                    }
                    bonusIds[availIndex + size] = parm1;
                    indexTableBytes[availIndex + size] = 1;
                    if (size == 0 && isFirstColumnFull()) {
                        markDone(3);
                    }
                    break;
                }
            }
        }
        // difficulty1 takes the rank and is passed through filterDifficulty1 only when a rank was
        // found; the return value tells callers whether the score placed.
        difficulty1 = hotItem;
        if (hotItem < 5)
            difficulty1 = filterDifficulty1(difficulty1, 2);
        return hotItem < 5;
    }

    private static boolean isCurrentFilled() {
        // A nonzero purchaseData byte at the flat slot index makes the current column count as
        // filled; handleMenuKey and refreshSlots branch on this.
        return purchaseData[curBlock * columnCount + columnOffset] != 0;
    }

    private static boolean hasMarkAt(int parm1) {
        return markFlags[curBlock * columnCount + parm1] != 0;
    }

    private static boolean hasMarkInRow(int row) {
        // Checks every column of one row and needs the value exactly 1.
        int index ;
        for (int col = 0; col < columnCount; ++col) {
            index = markFlags[row * columnCount + col];
            if (index == 1) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAnyMark() {
        // The same exact-1 test over every row counted from itemTable, stopping at the first hit.
        for (int row = 0; row < itemTable.length / 10; ++row) {
            for (int col = 0; col < columnCount; ++col) {
                if (markFlags[row * columnCount + col] == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Input and drawing for score-table screen 23, with columnOffset as the selected column.
     */
    private static void handleMenuKey(int action) {
        switch (action) {
            case 0:
                // When entered from state 45, the column selection starts again at 0.
                if (menuState == 45)
                    columnOffset = 0;
                refreshSlots(true);
                break;
            case 1:
                break;
            case 2:

                // Called first with false so the arrow frames 32 and 33 go back to their idle
                // frames once the keys are released.
                refreshSlots(false);
                if (isDownPressed()) {
                    // The down key moves the column left; both moves stay within 0 to columnCount
                    // - 1 and rebuild the table only when the column actually changes.
                    if (columnOffset > 0) {
                        markDirty();
                        --columnOffset;
                        refreshSlots(true);
                        requestSound(1, 17);
                    }
                } else if (isRightPressed()) {
                    if (columnOffset + 1 < columnCount) {
                        markDirty();
                        ++columnOffset;
                        refreshSlots(true);
                        requestSound(1, 17);
                    }
                } else if (isActionPressed()) {
                    // A column that is not filled can be opened. Any mark on it is cleared and
                    // saved first, and then state 17 is entered. A filled column plays sound 27
                    // and stays.
                    if (!isCurrentFilled()) {
                        if (hasMarkAt(columnOffset)) {
                            int index = curBlock * columnCount + columnOffset;
                            markFlags[index] = 0;
                            saveGame(false);
                        }
                        enterState(17, true);
                        requestSound(1, 18);
                    } else {
                        requestSound(1, 27);
                    }
                } else if (isKeyHeld(19)) {
                    enterState(45, true);
                    requestSound(1, 26);
                }
                break;
            case 3:
                drawScreen(23);
                break;
        }
    }

    /**
     * With false, only restores the idle arrow frames. With true, it highlights the pressed arrows
     * and rebuilds every value, label and visibility flag of screen 23.
     */
    private static void refreshSlots(boolean expand) {
        short[][] layout = layouts[23];
        if (!expand) {
            if (!isDownTapped())
                layout[32][7] = 6;
            if (!isRightTapped())
                layout[33][7] = 7;
        } else {
            if (isDownPressed())
                layout[32][7] = 43;
            if (isRightPressed())
                layout[33][7] = 44;
            // Each column uses entries c * 3 + 1 and c * 3 + 3 of the block's 10-int row. For
            // example, columnOffset 1 reads entries 4 and 6.
            railSelection = itemTable[curBlock * 10 + columnOffset * 3 + 1];
            scrollOffset = itemTable[curBlock * 10 + columnOffset * 3 + 3];
            layout[6][8] = (short) lookupStateValue(railSelection);

            // availIndex records the first filled rank, shown on the extra line; availIndex2 holds
            // the frame chosen for each line.
            int availIndex = -1, availIndex2 = 0;
            // Runs six times: five ranked scores, then a sixth line showing rowLimits for the row.
            for (int size = 0; size <= 5; size++) {
                int availIndex3;
                if (size < 5) {
                    availIndex3 = getScoreAt(size);
                    setScreenText(23, size, String.valueOf(size + 1));
                    if (isSlotFilled(curBlock * columnCount + columnOffset, size)) {
                        if (availIndex < 0) {
                            availIndex = size;
                        }
                        // Frame 19 marks filled or valid lines and frame 16 marks empty ones.
                        availIndex2 = 19;
                    } else {
                        availIndex2 = 16;
                    }
                } else {
                    int rowIndex = curBlock * columnCount + columnOffset;
                    availIndex3 = rowLimits[rowIndex];
                    // The sixth line's label is the number of the first filled rank (1-based), or
                    // empty when no rank is filled.
                    if (availIndex >= 0) {
                        setScreenText(23, size, String.valueOf(availIndex + 1));
                    } else {
                        setScreenText(23, size, null);
                    }
                    if (availIndex3 < 0) {
                        availIndex2 = 16;
                    } else {
                        availIndex2 = 19;
                    }
                }
                String availState2;
                if (availIndex3 == -1) {
                    availState2 = "---";
                } else {
                    // Modes 2 and 11, which insertScore ranks ascending, format the value with
                    // formatTime into textBuffer; other modes print the raw number.
                    if (gameKey == 2 || gameKey == 11) {
                        formatTime(availIndex3, true);
                        availState2 = textBuffer.toString();
                    } else {
                        availState2 = String.valueOf(availIndex3);
                    }
                }
                // Value texts use ids 6 to 11 and their frames use layout elements 20 to 25, one
                // per line.
                setScreenText(23, size+6, availState2);
                layout[size+20][7] = (short) availIndex2;
            }
            layout[26][7] = (short) keyFire();
            setSpriteVisible(23, 32, columnOffset > 0);
            setSpriteVisible(23, 33, columnOffset + 1 < 3);
            // For a column that is not filled, the extra sprites are hidden and the cursor is set
            // with updateCursor(0, 1); otherwise the sprites are shown and updateCursor(-1, 1) is
            // used.
            if (!isCurrentFilled()) {
                setSpriteVisible(23, 30, false);
                setSpriteVisible(23, 29, false);
                setSpriteVisible(23, 27, false);
                layout[26][6] = 0;
                updateCursor(0, 1);
            } else {
                setSpriteVisible(23, 30, true);
                setSpriteVisible(23, 29, true);
                // The name comes from the item in the previous column's part of the itemTable row
                // (offset (columnOffset - 1) * 3 + 1).
                setStringEntry(0, getString(lookupStateValue(itemTable[curBlock * 10 + (columnOffset - 1) * 3 + 1])));
                setScreenText(23, 12, getString(813));
                setSpriteVisible(23, 27, true);
                // Points element 26 at the last frame of sprite 42.
                layout[26][6] = (short) (sprites[42].frameTotal - 1);
                updateCursor(-1, 1);
            }
        }
    }

    /**
     * Input and drawing for result screen 2, which shows the current table with the new score
     * highlighted.
     */
    private static void handleScoreKey(int action) {
        switch (action) {
            case 0:
                // Only resultType 3 shows the table; any other type goes straight on to state 27.
                if (resultType != 3) {
                    enterState(27, true);
                } else {
                    short[][] layout = layouts[2];
                    for (int size = 0; size <= 5; size++) {
                        int availIndex = -1, availIndex2 = 0;
                        if (size < 5) {
                            setScreenText(2, size, String.valueOf(size + 1));
                            availIndex = getScoreAt(size);
                            // The newly inserted rank gets frame 19 and the others frame 16; the
                            // sixth line always shows pendingScore with frame 19.
                            if (size == hotItem) {
                                availIndex2 = 19;
                            } else {
                                availIndex2 = 16;
                            }
                        } else {
                            availIndex = pendingScore;
                            availIndex2 = 19;
                        }
                        if (gameKey == 2 || gameKey == 11) {
                            formatTime(availIndex, true);
                            setScreenText(2, size+5, textBuffer.toString());
                        } else {
                            setScreenText(2, size+5, String.valueOf(availIndex));
                        }
                        layout[size+17][7] = (short) availIndex2;
                    }
                    updateCursor(0, -1);
                }
                break;
            case 1:
                break;
            case 2:
                if (hotItem < 5) {
                    // Makes the new rank blink, switching between frames 19 and 17 every five
                    // frames of frameCount.
                    layouts[2][17 + hotItem][7] = (short) (frameCount % 10 < 5 ? 19 : 17);
                }
                if (isActionPressed()) {
                    enterState(27, true);
                    requestSound(1, 18);
                }
                break;
            case 3:
                drawScreen(2);
                break;
        }
    }

    /**
     * Two-option menu drawn on screen 8, with cursorVisible holding the selected option, 0 or 1.
     */
    private static void handleSideKey(int action) {
        switch (action) {
            case 0:
                chainCount = 0;
                // The selection resets to option 0 only when entered from state 16.
                if (menuState == 16) {
                    cursorVisible = 0;
                }
                updateCursor(0, 1);
                break;
            case 1:
                break;
            case 2:
                int keyCode = getKeyAction();
                // Key 19 leaves to state 16 and sets the selection to 1; the switch below has no
                // case for 19, so nothing else happens that frame.
                if (keyCode == 19) {
                    enterState(16, true);
                    cursorVisible = 1;
                    requestSound(1, 26);
                }
                switch (keyCode) {
                    case 3:
                    case 10:
                        markDirty();
                        // Moving up from option 0 wraps to option 1.
                        if (--cursorVisible < 0) {
                            cursorVisible = 1;
                        }
                        requestSound(1, 17);
                        break;
                    case 4:
                    case 12:
                        markDirty();
                        // Moving down flips between 0 and 1 through the modulo.
                        cursorVisible = ++cursorVisible % 2;
                        requestSound(1, 17);
                        break;
                    case 5:
                    case 11:
                    case 18:
                        // Confirming stores chainCount 2 for option 0 or 3 for option 1 before
                        // entering state 17.
                        if (cursorVisible == 0) {
                            chainCount = 2;
                            enterState(17, true);
                            requestSound(1, 18);
                        } else if (cursorVisible == 1) {
                            chainCount = 3;
                            enterState(17, true);
                            requestSound(1, 18);
                        }
                }
                break;
            case 3:
                drawScreen(8);
                break;
        }
    }

    /**
     * Column 4 of the selected entry row: group start gearState plus colIndex, plus one to skip
     * the group's first row.
     */
    private static int currentEntryCode() {
        return animFrames2[gearState + colIndex + 1][4];
    }

    /**
     * Input and drawing for screen 21, which pages through groups of animFrames2 one group at a
     * time.
     */
    private static void handleRecordKey(int action) {
        switch (action) {
            case 0:
                // paused is set just above, so the later test reduces to savedIndex == 9. In that
                // case resolveAlias(9, 1) replaces both savedIndex and currentCell.
                paused = true;
                inPlayMode = false;
                attractMode = false;
                if (menuState == 16) {
                    gearState = 0;
                    pageIndex2 = 0;
                }
                colIndex = 0;
                panelOffsetY = 15;
                cashLabelId = 120;
                coinLabelId = 150;
                labelBaseX = 1638400;
                clipEnabled = true;
                lastTime = 0;
                // gridY starts at a quarter of the view height; handleGroupKey sets it to -1
                // instead.
                gridY = viewHeight / 4;
                if (paused && savedIndex == 9) {
                    currentCell = savedIndex = resolveAlias(9, 1);
                }
                updateTileTable();
                updateCursor(0, 1);
                refreshGear();
                break;
            case 1:
                // Display settings are kept only when currentKey is 51; a currentKey of 16 also
                // resets the page position.
                if (currentKey != 51) {
                    panelOffsetY = 0;
                    clipEnabled = false;
                }
                if (currentKey == 16) {
                    gearState = 0;
                    pageIndex2 = 0;
                }
                break;
            case 2:
                crashFlag = false;
                int keyCode = getKeyAction();
                // Key 19 leaves to state 16 when paused and to state 15 otherwise.
                if (keyCode == 19) {
                    if (paused)
                        enterState(16, true);
                    else
                        enterState(15, true);
                    requestSound(1, 26);
                } else if (keyCode == 17) {
                    fireKey = !fireKey;
                    updateTileTable();
                } else if (keyCode == 10 || keyCode == 3) {
                    markDirty();
                    // Steps back one group. pageIndex2 and gearState are clamped separately at 0,
                    // and the sound plays only when pageIndex2 actually moved.
                    gearState -= 6;
                    --pageIndex2;
                    if (pageIndex2 < 0) {
                        pageIndex2 = 0;
                    } else {
                        requestSound(1, 17);
                    }
                    if (gearState < 0) {
                        gearState = 0;
                    }
                    refreshGear();
                } else if (keyCode == 12 || keyCode == 4) {
                    markDirty();
                    // Steps forward one group. When gearState reaches length - 1 it is clamped to
                    // the start of the last group. For example, with 42 rows, 36 + 6 = 42 falls
                    // back to 36 with no sound.
                    gearState += 6;
                    ++pageIndex2;
                    if (pageIndex2 > 6) {
                        pageIndex2 = 6;
                    }
                    if (gearState >= animFrames2.length - 1) {
                        gearState = animFrames2.length - 6;
                    } else {
                        requestSound(1, 17);
                    }
                    refreshGear();
                } else if (keyCode == 18 || keyCode == 5 || keyCode == 11) {
                    // A group that is not owned opens state 50. An owned group opens state 51 only
                    // in debugMode; otherwise sound 27 plays.
                    if (!isOwned(gearState / 6)) {
                        enterState(50, true);
                        requestSound(1, 18);
                    } else if (debugMode) {
                        enterState(51, true);
                        requestSound(1, 18);
                    } else {
                        requestSound(1, 27);
                    }
                }
                // Runs every frame whatever key was pressed, and countdown falls by gameMode each
                // time.
                updateMove(-1);
                countdown -= gameMode;
                break;
            case 3:
                drawScreen(21);
                if (isModeA()) {
                    drawPitchInfo();
                    // For a group that is not owned, the five rows of bestStats from group * 5 are
                    // summed over their first three bytes. For example, group 2 reads rows 10 to
                    // 14. The total is drawn and the method returns before the owned-group line.
                    if (!isOwned(gearState / 6)) {
                        int startY1, startY2;
                        startY1 = 0;
                        for (int i = 0; i < 5; ++i) {
                            startY1 += bestStats[gearState / 6 * 5 + i][0] + bestStats[gearState / 6 * 5 + i][1] + bestStats[gearState / 6 * 5 + i][2];
                        }
                        textBuffer.delete(0, textBuffer.length());
                        textBuffer.append(startY1);
                        textBuffer.append(' ');
                        fontSprites[1].setFrameIndex(3);
                        startY1 = getSpriteX(21, 10);
                        startY2 = getSpriteY(21, 10);
                        drawBufferText(graphics, textBuffer, startY1, startY2 + 8, 10);
                        return;
                    }
                    int lineY = getSpriteY(21, 14);
                    int iconWidth = sprites[36].getFrameSize(35);
                    int recordId = getRecordId2(3);
                    // The total width of icon, number and label is measured first so the whole
                    // line can be centred.
                    int totalWidth = iconWidth + measureStringWidth(1, intToString(recordId) + " " + getString(823)) + 6;
                    if (debugMode) {
                        int debugIconWidth = sprites[35].getFrameSize(32);
                        totalWidth = totalWidth + measureStringWidth(1, "    /") + debugIconWidth + 5 + measureStringWidth(1, intToString(5));
                    }
                    setFontIndex(1, 0);
                    String prefix = getString(823) + "\\3 ";
                    int prefixWidth = measureStringWidth(1, prefix);
                    String line = prefix + "    " + intToString(recordId) + " ";
                    if (debugMode) {
                        line = line + "/       " + intToString(5);
                        sprites[35].drawFrame(graphics, 32,
                                31 + ((240 - totalWidth) >> 1) + prefixWidth
                                + measureStringWidth(1, "      " + intToString(recordId) + " "),
                                lineY - 5, 0);
                    }
                    // Centres the line inside a 240-pixel span that starts at x = 31. For example,
                    // totalWidth 100 gives x = 31 + 70 = 101; the icon is drawn after the prefix
                    // width.
                    drawText(1, line, 31 + ((240 - totalWidth) >> 1), lineY, 6);
                    sprites[36].drawFrame(graphics, 35, 31 + ((240 - totalWidth) >> 1) + prefixWidth, lineY - 5, 0);
                }
                break;
            default:
                return;
        }
    }

    /**
     * Returns column 0 of the first matching recordTable row, or 0 when nothing matches or
     * recordIndex is not 1, 3 or 4.
     */
    private static int getRecordId2(int recordIndex) {
        switch (recordIndex) {
            case 1: {
                // Type-1 rows match the entryTable value against any of their columns from 2
                // onward.
                int recordId = entryTable[menuStateStack * 14 + 2];
                for (int slot = 0; slot < recordTable.length; slot++) {
                    if (recordTable[slot][1] == 1) {
                        for (int i2 = 2; i2 < recordTable[slot].length; i2++) {
                            if (recordId == recordTable[slot][i2]) {
                                return recordTable[slot][0];
                            }
                        }
                    }
                }
                break;
            }
            case 3:
                for (int slot = 0; slot < recordTable.length; slot++) {
                    // Type-4 rows whose column 2 equals the current group.
                    if (gearState / 6 == recordTable[slot][2] && recordTable[slot][1] == 4) {
                        return recordTable[slot][0];
                    }
                }
                break;
            case 4:
                for (int slot = 0; slot < recordTable.length; slot++) {
                    // Type-4 rows for group colIndex2 that list the selected colIndex in any
                    // column from 3 onward.
                    if (colIndex2 == recordTable[slot][2] && recordTable[slot][1] == 4) {
                        for (int i2 = 3; i2 < recordTable[slot].length; i2++) {
                            if (recordTable[slot][i2] == colIndex) {
                                return recordTable[slot][0];
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Rebuilds screen 21 for the current group: ownership toggles, the page indicators, the marker
     * position, the title and the five entry prices.
     */
    private static void refreshGear() {
        final int groupIndex = gearState / 6;
        final int groupCount = animFrames2.length / 6;
        // The page row shows groups from baseIndex onward. For example, gearState 18 (group 3)
        // with pageIndex2 3 gives baseIndex 0, so slot 3 is the current group.
        final int baseIndex = groupIndex - pageIndex2;
        final short[][] layout = layouts[21];
        if (!isOwned(groupIndex)) {
            updateCursor(0, 1);
        } else if (!debugMode) {
            updateCursor(-1, 1);
        }
        if (isOwned(groupIndex) && debugMode) {
            setSpriteVisible(21, 15, true);
        } else {
            setSpriteVisible(21, 15, false);
        }

        layout[32][4] = (short) (isOwned(groupIndex) ? 0 : 1);
        layout[10][4] = (short) (isOwned(groupIndex) ? 0 : 1);

        for (int slot = 0; slot < groupCount; ++slot) {
            // Only the first seven slots, layout elements 20 to 26, have indicators; each shows
            // frame 48 when owned and 49 when not.
            if (slot < 7) {
                layout[slot+20][7] = (short) (isOwned(slot+baseIndex) ? 48 : 49);
            }
            if (slot == groupIndex) {
                layout[11][4] = (short) (isOwned(slot) ? 1 : 0);
                layout[12][4] = (short) (isOwned(slot) ? 1 : 0);
                // Adding the difference sets element 19's x equal to the x of the current page
                // slot, which moves the marker there.
                layout[19][2] += layout[20+pageIndex2][2] - layout[19][2];
                if (!isOwned(groupIndex)) {
                    // A current group that is not owned overrides its indicator with frame 50.
                    layout[20+pageIndex2][7] = 50;
                }
                // The title text id is 285 plus the group number, and element 9 takes the group
                // number as its frame.
                layout[13][8] = (short) (slot + 285);
                layout[9][7] = (short) slot;
            }
        }
        for (int slot =0; slot < 5; slot++) {
            // Each of the five entries gets coin and cash prices from its column 0, scaled against
            // labelBaseX and layout values 112 and 157.
            layout[slot + 27][2] = (short) scaleValue(lookupCoinPrice(animFrames2[gearState + slot + 1][0]), labelBaseX, getLayoutValue(112));
            layout[slot+27][3] = (short) scaleValue(lookupCashPrice(animFrames2[gearState + slot + 1][0]), labelBaseX, getLayoutValue(157));
            layout[slot+27][4] = (short) (isOwned(groupIndex) ? 0 : 1);
        }
    }

    /**
     * Maps railSelection 0 to 9 onto a fixed permutation of 0 to 9, and 10 to 18 repeat the first
     * nine. For example, 12 gives 8, the same as 2. Any other value gives 0.
     */
    private static int keyFire() {
        switch (railSelection) {
            case 0: return 4;
            case 1: return 6;
            case 2: return 8;
            case 3: return 9;
            case 4: return 0;
            case 5: return 3;
            case 6: return 1;
            case 7: return 5;
            case 8: return 2;
            case 9: return 7;
            case 10: return 4;
            case 11: return 6;
            case 12: return 8;
            case 13: return 9;
            case 14: return 0;
            case 15: return 3;
            case 16: return 1;
            case 17: return 5;
            case 18: return 2;
            default: return 0;
        }
    }

    /**
     * Maps the entry's column 3 type code to a text id, or 0 for codes not listed. row is the
     * group start and col the entry within it.
     */
    private static int getEntryTextId(int row, int col) {
        switch (animFrames2[row + col + 1][3]) {
            case 1: return 677;
            case 2: return 678;
            case 3: return 681;
            case 4: return 679;
            case 5: return 680;
            case 6: return 682;
            case 7: return 683;
            case 8: return 684;
            case 11: return 685;
            default: return 0;
        }
    }

    /**
     * Entry selection on screen 20 within group colIndex2, with colIndex as the selected entry, 0
     * to 4.
     */
    private static void handleGroupKey(int action) {
        switch (action) {
            case 0:
                panelOffsetY = 15;
                colIndex2 = gearState / 6;
                gridY = -1;
                updateCursor(0, 1);
                refreshColumns();
                // Records the selected entry's column 0. Coming back from state 49 reuses it as
                // currentCell; from any other state commitTarget is called.
                savedIndex = animFrames2[gearState + colIndex + 1][0];
                if (menuState != 49) {
                    lastTime = 0;
                    commitTarget();
                    gridY = -1;
                }
                else {
                    currentCell = savedIndex;
                }
                break;
            case 1:
                // Returning with currentKey 49 resets the entry selection.
                if (currentKey == 49) {
                    colIndex = 0;
                }
                break;
            case 2:
                int keyCode = getKeyAction();
                // A redraw flagged elsewhere is applied once and then cleared.
                if (hasPendingRedraw) {
                    markDirty();
                    hasPendingRedraw = false;
                }

                // Input is ignored while the screen is in state 1 or 3.
                if (lastTime != 1 && lastTime != 3) {
                    if (keyCode == 10 || keyCode == 3) {
                        markDirty();
                        --colIndex;
                        // Both moves clamp colIndex to 0 to 4, play the move sound only when it
                        // actually changed, and set the cursor by isCellValid.
                        if (colIndex < 0) {
                            colIndex = 0;
                        } else {
                            requestSound(1, 17);
                        }
                        if (isCellValid(colIndex2, colIndex)) {
                            updateCursor(0, 1);
                        } else {
                            updateCursor(-1, 1);
                        }
                        refreshColumns();
                    } else if (keyCode == 12 || keyCode == 4) {
                        markDirty();
                        ++colIndex;
                        if (colIndex >= 5) {
                            colIndex = 4;
                        } else {
                            requestSound(1, 17);
                        }
                        if (isCellValid(colIndex2, colIndex)) {
                            updateCursor(0, 1);
                        } else {
                            updateCursor(-1, 1);
                        }
                        refreshColumns();
                    } else if (keyCode == 19) {
                        enterState(49, true);
                        requestSound(1, 26);
                    } else if (keyCode == 18 || keyCode == 5 || keyCode == 11) {
                        // Only a valid entry can be chosen. Its mark is cleared if set, and state
                        // 17 is entered; an invalid entry plays sound 27.
                        if (isCellValid(colIndex2, colIndex)) {
                            cellChosen = true;
                            firstRun = false;
                            if (isCellMarked(colIndex2, colIndex)) {
                                setCell(colIndex2, colIndex, false);
                            }
                            enterState(17, true);
                            requestSound(1, 18);
                        } else {
                            requestSound(1, 27);
                        }
                    }
                }
                // Runs even while input is ignored, and countdown falls by gameMode each frame.
                updateMove(keyCode);
                countdown -= gameMode;
                break;
            case 3:
                drawScreen(20);
                int sourceX = getSpriteX(20, 32);
                int sourceY = getSpriteY(20, 32);
                // The railSelection preview is drawn only when isModeB is true.
                if (isModeB()) {
                    drawPreview(railSelection, sourceX, sourceY);
                }
                drawPitchInfo();
                // A valid entry shows two header texts from firstRecordId and rightLabelId. An
                // invalid one places the id from getRecordId2(4) in string entry 0 before drawing
                // text 708.
                if (isCellValid(colIndex2, colIndex)) {
                    sourceX = getSpriteX(20, 42);
                    sourceY = getSpriteY(20, 42);
                    int sourceX2 = getSpriteX(20, 43);
                    int sourceY2 = getSpriteY(20, 43);
                    fontSprites[1].setFrameIndex(0);
                    fontSprites[1].drawText(graphics, getHeaderText(firstRecordId), sourceX, sourceY, 20);
                    fontSprites[1].drawText(graphics, getHeaderText(rightLabelId), sourceX2, sourceY2, 20);
                } else {
                    sourceX = getSpriteX(20, 44);
                    sourceY = getSpriteY(20, 44);
                    setStringEntry(0, String.valueOf(getRecordId2(4)));
                    fontSprites[1].setFrameIndex(0);
                    fontSprites[1].drawText(graphics, getString(708), sourceX, sourceY, 3);
                }
                break;
        }
    }

    /**
     * Maps the column codes 3, 7, 9 and 10 to their strings; any other code gives null.
     */
    private static String getHeaderText(int column) {
        switch (column) {
            case 3: return getString(704);
            case 7: return getString(707);
            case 9: return getString(706);
            case 10: return getString(705);
            default: return null;
        }
    }
}
