/**
 * Runs two menu screens and a set of drawing helpers, all over static state shared across the
 * class. handleTrackEvent and handleEditEvent each take an event code: 0 sets the screen up, 1
 * runs when it is left, 2 is the per-frame update and 3 draws. Event 0 must come before 2 and 3,
 * because it resets the selection, the timers and the cursor drawer those steps read. The first
 * screen moves a highlight through screen layout 13 by following linkTable, and turns the chosen
 * entry's code into a state change. The second moves an animated cursor between four options on
 * layout 15, and the remaining helpers draw stat bars, currency, item labels and slot sprites from
 * itemTable and record fields.
 */
public final class GameScreen extends GameCanvas implements Renderable {
    static final int lapLimit = MathUtil.scale(100);
    private static int progress;
    private static int[] boardCells;
    private static int[] ints;
    /**
     * Index of the highlighted entry in layout 13; it also picks a row of fontHeights, whose value
     * is the action code run on confirm.
     */
    private static int bonusStep;
    private static int frameCounter4;
    private static int[] colors = new int[6];
    private static int[] anchorOffsets = {52, 54};
    private static int[] optionValues;
    private static boolean paused2 = false;
    private static boolean canPrevious;
    private static byte[] tileData;
    private static byte[] bytes;
    private static int[] altItemIds;
    private static int[] colOffsets;
    private static boolean dirty5;
    /**
     * Counts down by frameDelta on the option screen, and restarts the cursor animation when it
     * drops below zero.
     */
    private static int cooldown;
    private static int startDelay = MathUtil.scaleTime(2000);
    private static SoundPlayer drawer;
    private static int[] itemTable;
    private static int currentSlot2;
    private static int[] cellState;
    private static String[] engineNames = {"", "V8", "V12"};
    private static int menuState;
    static int currentScreen = -1;
    /**
     * Starts as an empty array, so it is never null before being filled.
     */
    private static int[] idList = new int[0];
    private static int[] specialIds = {2071, 2072};
    private static int frameCounter3;
    private static boolean paused;
    private static boolean inPlayMode;
    /**
     * Selected option on the second screen; it stays in the range 0 to 3 by wrapping both ways.
     */
    private static int cursorSide;
    /**
     * Flat table of five ints per entry: the source id, then the targets for up, down, right and
     * fire in columns 1 to 4.
     */
    private static int[] linkTable;
    private static short[] fontWidths;
    private static short[] itemAttrs;
    private static short[] fontHeights;
    /**
     * Track index stepped by keys 16 and 17; it wraps so that it stays in the range 0 to 18.
     */
    private static int spawnCount = 0;
    private static short[] iconTable;
    private static boolean gearFlag;
    private static boolean hardMode;
    /**
     * Frame counter for the current option's icon animation, compared against the sprite lengths
     * listed in iconTable.
     */
    private static int iconBase;
    /**
     * True while the option's intro animation plays; meanwhile the cooldown is frozen and the
     * cursor drawer is neither updated nor rendered.
     */
    private static boolean autoPlay;
    /**
     * Latches after the drawer is moved to a cursor point, so the move happens once per restart
     * and not every frame.
     */
    private static boolean cursorDrawn = false;
    /**
     * Which of the five cursor positions per option is used; it cycles from 0 to 4.
     */
    private static int animFrame = 0;
    private static final int resetDelay = MathUtil.scaleTime(700);
    private static int chainCount;
    private static int[] barWidths = new int[3];
    private static int[] barValues = new int[3];
    private static int cashCount;
    private static int currentPitch;
    private static short[] textIds;
    private static int[][] flagTable;
    private static int[][] itemGrid;
    private static int[][] lockTable;
    static boolean debugMode;
    private static int[][] noteTable;
    static int modeValue;
    private static int[][] durationTable;
    private static int[][] cellTable;
    private static int maxPower;
    private static int maxGrip;
    private static int maxSpan;
    static final int configValue;
    static final int configOffset;
    static final int configStep;
    static final int configLimit;
    static final int configCount;
    private static int[] bonusTable;
    private static String statusText;
    private static String titleText;
    private static int animKind;
    private static boolean flagD;
    private static boolean altMode;
    private static SpriteSheet[] fonts;
    static SpriteSheet[] sprites;
    private static boolean needsRedraw;
    static byte modeByte;
    static int[] keyStates;
    private static short[] trackShorts;
    private static byte[] trackBytes;
    private static short[] frameShorts;
    private static short[] fontShorts;
    private static byte[] flagBytes;
    private static byte[] stateBytes;
    static boolean loaded;
    static int frameDelta;
    private static int defaultScreen;
    private static String currentLabel;
    private static short[][][] screenLayouts;
    private static boolean attractMode;
    private static boolean leftRequested;

    // Follows the link table in the given direction, skipping entries whose layout flag is zero.
    private static int resolveLink(int id, int column) {
        while (true) {
            int next = -1;
            // Linear scan in steps of five; the first entry whose id matches wins, and if none
            // matches, next stays -1 and the loop ends.
            for (int k = 0; k < linkTable.length; k += 5) {
                if (linkTable[k] == id) {
                    next = linkTable[k + column];
                    break;
                }
            }
            // A negative target ends the walk at once. Otherwise the target's row 16 offset in
            // layout 13 is checked, and a nonzero value there stops the walk on that entry.
            if (next < 0 || screenLayouts[13][next + 16][4] != 0) {
                return next;
            }
            id = next;
        }
    }

    /**
     * Rewrites column 7 of three row groups in layout 13 for each entry: rows 4 and up from
     * itemAttrs, rows 10 and up from fontWidths, and rows 16 and up set to 65. The highlighted
     * entry gets each base value plus one and 64. For example, with bonusStep 2, rows 12 and 6 get
     * their base plus one, and row 18 gets 64.
     */
    private static void updateNoteColors() {
        short[][] rows = screenLayouts[13];
        for (int i = 0; i < fontHeights.length; i++) {
            rows[i + 10][7] = fontWidths[i];
            rows[i + 4][7] = itemAttrs[i];
            rows[i + 16][7] = 65;
            if (i == bonusStep) {
                rows[i + 10][7]++;
                rows[i + 4][7]++;
                rows[i + 16][7] = 64;
            }
            // Entries 4 and 5 land on rows 20 and 21, which are always forced to 66, even when
            // highlighted, because this runs after the highlight step.
            if (i + 16 == 20 || i + 16 == 21) {
                rows[i + 16][7] = 66;
            }
        }
    }

    private static void handleTrackEvent(int event) {
        if (event == 0) {
            if (!isSoundReady() && canPrevious && menuState != 19 && menuState != 12 && currentScreen != 9) {
                requestSound(0, 0);
            }
            // Event 0 restores the default colours and the option values, puts the highlight back
            // on entry 0 and starts the cooldown at startDelay.
            loadTable(0, colors, 6, optionValues);
            bonusStep = 0;
            frameCounter4 = 0;
            needsRedraw = true;
            cooldown = startDelay;
            setHighlight(0, -1);
            updateNoteColors();
            int b2Flag = 0;
            int aFlag = 0;
            // The two flags are read once here, and they decide which layout 13 sprites stay
            // visible for the rest of this screen.
            if (MainApp.isOptionEnabled()) {
                b2Flag = 1;
            }
            if (MainApp.isExtraEnabled()) {
                aFlag = 1;
            }
            setSpriteVisible(13, 9, false);
            if (b2Flag == 0) {
                setSpriteVisible(13, 15, false);
                setSpriteVisible(13, 9, false);
                setSpriteVisible(13, 21, false);
            }
            if (aFlag == 0) {
                setSpriteVisible(13, 14, false);
                setSpriteVisible(13, 8, false);
                setSpriteVisible(13, 20, false);
            }
        }
        if (event == 1) {
            // On leaving, the final highlight index is stored in boardCells[0].
            boardCells[0] = bonusStep;
        }
        if (event == 2) {
            frameCounter3++;
            // Non-short-circuit OR; the counter restarts whenever a redraw is pending or the
            // canvas state changed. Since event 0 sets needsRedraw, the counter restarts at entry.
            if (needsRedraw | GameCanvas.stateChanged) {
                frameCounter3 = 0;
            }
            // Both the increment and the decrement run only when their key is pressed. Going up
            // from 18 returns to 0, and going down from 0 returns to 18.
            if (GameCanvas.isKeyPressed(16) && ++spawnCount == 19) {
                spawnCount = 0;
            }
            if (GameCanvas.isKeyPressed(17) && --spawnCount < 0) {
                spawnCount = 18;
            }
            int nextIndex = -1;
            // Only one direction is honoured per frame, in the order up, down, right, fire. Each
            // direction selects its own column of linkTable.
            if (isUpPressed()) {
                nextIndex = resolveLink(bonusStep, 1);
                requestSound(1, 17);
            } else if (isDownPressed()) {
                nextIndex = resolveLink(bonusStep, 2);
                requestSound(1, 17);
            } else if (isRightPressed()) {
                nextIndex = resolveLink(bonusStep, 3);
                requestSound(1, 17);
            } else if (isFirePressed()) {
                nextIndex = resolveLink(bonusStep, 4);
                requestSound(1, 17);
            }
            // The colours are only recomputed when the highlight actually moved; a missing link
            // leaves nextIndex at -1.
            if (nextIndex != -1) {
                bonusStep = nextIndex;
                updateNoteColors();
            }
            if (isActionPressed()) {
                short code;
                // The entry's code from fontHeights, not its index, chooses what the confirm does,
                // so reordering entries only needs new codes in that array.
                switch (code = fontHeights[bonusStep]) {
                    case 93:
                        paused = false;
                        inPlayMode = true;
                        attractMode = false;
                        chainCount = 0;
                        initRandomSeed();
                        break;
                    case 94:
                        // Depending on dirty5, this either opens state 4 with defaultScreen set to
                        // 16, or opens state 57 with altMode raised; both paths leave play mode
                        // paused.
                        if (!dirty5) {
                            enterState(4, true);
                            defaultScreen = 16;
                        } else {
                            altMode = true;
                            enterState(57, true);
                        }
                        paused = true;
                        inPlayMode = false;
                        attractMode = false;
                        break;
                    case 95:
                        enterState(45, true);
                        break;
                    case 97:
                        flagD = true;
                        enterState(56, true);
                        break;
                    case 99:
                        enterState(19, true);
                        break;
                    case 100:
                        enterState(22, true);
                        break;
                    case 101:
                        // Before state 23 opens, all sounds are stopped and the confirm sound is
                        // played directly.
                        SoundPlayer.stopAll();
                        requestSound(1, 18);
                        enterState(23, true);
                        break;
                    case 102:
                        // The exit path waits for sound to stop before shutting the application
                        // down through MainApp.
                        stopSoundAndWait();
                        SoundPlayer.stopAll();
                        requestSound(1, 18);
                        MainApp.prepareExit();
                        MainApp.setState(0);
                        MainApp.finish(GameCanvas.graphics);
                        break;
                    case 103:
                        enterState(6, true);
                        break;
                    case 140:
                        enterState(30, true);
                        break;
                }
                // Codes 101 and 102 already played sound 18 after stopping all audio, so they are
                // left out here and the sound is not played twice.
                if (code != 102 && code != 101) {
                    requestSound(1, 18);
                }
            } else if (GameCanvas.isKeyPressed(19)) {
                enterState(6, true);
                requestSound(1, 26);
            }
        }
        if (event == 3) {
            // Drawing clears needsRedraw, so the frame-counter reset in event 2 only fires until
            // the first draw after entry.
            drawScreen(13);
            needsRedraw = false;
            if (leftRequested) {
                // The overlay fills a 240 by 32 strip at the top and prints two rows of text, 16
                // pixels apart, naming the current spawnCount.
                GameCanvas.setClip(0, 0, 240, 32);
                GameCanvas.setColor(0);
                GameCanvas.fillRect(0, 0, 240, 32);
                GameCanvas.setColor(16777215);
                fonts[1].drawString(GameCanvas.graphics, "Press */# to increase/dedecrease track", 0, 0, 20);
                fonts[1].drawString(GameCanvas.graphics,
                        new StringBuffer().append("Track ID : ").append(spawnCount).append(", ").append(trackNames[spawnCount]).toString(), 0,
                        16, 20);
            }
        }
    }

    private static void drawPitchInfo() {
        int x1 = getSpriteX(15, 3);
        int y1 = getSpriteY(15, 3);
        // A pitch of 10 shows text 812 instead of the number. The value is put in string entry 0
        // before text 709 is drawn.
        if (currentPitch == 10) {
            setStringEntry(0, getString(812));
        } else {
            setStringEntry(0, String.valueOf(currentPitch));
        }
        setFontIndex(1, 0);
        drawText(1, getString(709), x1, y1, 6);
        int x2 = getSpriteX(15, 4);
        int y2 = getSpriteY(15, 4);
        // The currency icon is drawn at -6,-5 from the anchor, with the checksum value 15 pixels
        // to its right.
        sprites[36].drawFrame(GameCanvas.graphics, 35, x2 - 6, y2 - 5, 0);
        setFontIndex(1, 3);
        drawText(1, intToString(checksum()), x2 + 15, y2, 6);
    }

    private static void drawVolumeInfo() {
        int x = getSpriteX(24, 57);
        int y = getSpriteY(24, 57);
        // In debug mode, half the width of the second group (icon 32, a 6 pixel gap and the cash
        // text) shifts the first group left and the second right, so the pair stays centred on the
        // anchor. For example, widths of 20 and 30 give an offset of 28.
        int offset = (sprites[35].getFrameWidth(32) + 6 + measureStringWidth(1, intToString(cashCount))) / 2;
        if (!debugMode) {
            offset = 0;
        }
        sprites[36].drawFrame(GameCanvas.graphics, 35, x - 6 - offset, y - 3, 0);
        setFontIndex(1, 3);
        drawText(1, intToString(checksum()), x + 15 - offset, y + 1, 6);
        if (debugMode) {
            sprites[35].drawFrame(GameCanvas.graphics, 32, x - 9 + offset + 15, y - 5, 0);
            drawText(1, intToString(cashCount), x + 16 + offset + 15, y + 1, 6);
        }
    }

    private static void drawTrackStatus(int x) {
        sprites[36].getFrameWidth(35);
        // The text reserves four spaces after the label; the icon is then drawn into that gap at x
        // plus the label width.
        int level = getRecordId2(1);
        setFontIndex(1, 3);
        String label = new StringBuffer().append(getString(719)).append("\\3 ").toString();
        int labelWidth = measureStringWidth(1, label);
        String text = new StringBuffer().append(label).append("    ").append(intToString(level)).append(" ").toString();
        if (debugMode) {
            // Debug mode appends a slash and the constant 5, and places icon 32 after the width of
            // the label plus the padded level text.
            text = new StringBuffer().append(text).append("/       ").append(intToString(5)).toString();
            sprites[35].drawFrame(GameCanvas.graphics, 32,
                    x + labelWidth + measureStringWidth(1, new StringBuffer().append("      ").append(intToString(level)).append(" ").toString()),
                    288, 0);
        }
        drawText(1, text, x, 293, 6);
        sprites[36].drawFrame(GameCanvas.graphics, 35, x + labelWidth, 288, 0);
    }

    private static void handleEditEvent(int event) {
        if (event == 0) {
            // Only when arriving from menu states 15, 4 or 32 does the cursor go back to the first
            // option; otherwise it keeps its last side.
            if (menuState == 15 || menuState == 4 || menuState == 32) {
                cursorSide = 0;
            }
            iconBase = 0;
            autoPlay = true;
            cooldown = resetDelay;
            drawer.reset();
            drawer.setSprite(sprites[41]);
            drawer.setMode(0, 1);
            gearFlag = false;
            // gearFlag is set if any of items 0 to 38 is owned, and hardMode is set if any cell of
            // the 9 by 5 grid is active. The inner break leaves only the column loop, so the outer
            // loop keeps running, but the flag cannot be cleared again.
            for (int i = 0; i < 39; i++) {
                if (hasItem(i)) {
                    gearFlag = true;
                    break;
                }
            }
            hardMode = false;
            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 5; j++) {
                    if (isCellActive(i, j)) {
                        hardMode = true;
                        break;
                    }
                }
            }
            setHighlight(0, 1);
        }
        if (event == 1) {
            cursorDrawn = false;
        }
        if (event == 2) {
            advanceTrack(false, 7);
            // Before the counter can overflow a short range, it is wrapped modulo the loop
            // animation's length, which keeps its phase.
            if (++iconBase == 32767) {
                iconBase %= getSpriteLength(31, iconTable[cursorSide * 3]);
            }
            // The intro ends once the counter reaches the length of the option's second iconTable
            // entry. The counter then restarts from 0 for the looping animation.
            if (autoPlay && iconBase >= getSpriteLength(31, iconTable[cursorSide * 3 + 1])) {
                autoPlay = false;
                iconBase = 0;
            }
            int action = GameCanvas.pollAction();
            if (!autoPlay) {
                cooldown -= frameDelta;
            }
            // A timeout or any move action restarts the cursor drawer and moves on to the next of
            // the five cursor points. Because moves reset the cooldown here, each move also shows
            // a new cursor point.
            if (cooldown < 0 || action == 3 || action == 10 || action == 4 || action == 12) {
                cooldown = resetDelay;
                drawer.reset();
                drawer.setSprite(sprites[41]);
                drawer.setMode(0, 1);
                cursorDrawn = false;
                if (++animFrame > 4) {
                    animFrame = 0;
                }
            }
            if (!autoPlay) {
                drawer.update(frameDelta);
            }
            if (action == 19) {
                altMode = false;
                enterState(57, true);
                requestSound(1, 26);
            }
            // Actions 3 and 10 step the cursor back, wrapping to 3. Actions 4 and 12 step it
            // forward modulo 4. Both replay the option's intro, because they set autoPlay and
            // reset iconBase.
            if (action != 3 && action != 10) {
                if (action != 4 && action != 12) {
                    // Confirm actions 18, 5 and 11 open a state chosen by the side: 0 opens 49
                    // with chainCount 1, 1 opens 48, 2 opens 45 and 3 opens 29.
                    if (action == 18 || action == 5 || action == 11) {
                        if (cursorSide == 1) {
                            enterState(48, true);
                        } else if (cursorSide == 0) {
                            chainCount = 1;
                            enterState(49, true);
                        } else if (cursorSide == 2) {
                            enterState(45, true);
                        } else if (cursorSide == 3) {
                            enterState(29, true);
                        }
                        requestSound(1, 18);
                    }
                } else {
                    markDirty();
                    cursorSide = ++cursorSide % 4;
                    requestSound(1, 17);
                    iconBase = 0;
                    autoPlay = true;
                }
            } else {
                markDirty();
                if (--cursorSide < 0) {
                    cursorSide = 3;
                }
                requestSound(1, 17);
                iconBase = 0;
                autoPlay = true;
            }
        }
        if (event == 3) {
            drawScreen(15);
            if (isModeA()) {
                drawPitchInfo();
            }
            if (!cursorDrawn) {
                // The cursor point comes from the current side's table in Renderable, indexed by
                // animFrame.
                switch (cursorSide) {
                    case 0:
                        drawer.moveTo(Renderable.firstOptionPoints[animFrame][0], Renderable.firstOptionPoints[animFrame][1]);
                        cursorDrawn = true;
                        break;
                    case 1:
                        drawer.moveTo(Renderable.secondOptionPoints[animFrame][0], Renderable.secondOptionPoints[animFrame][1]);
                        cursorDrawn = true;
                        break;
                    case 2:
                        drawer.moveTo(Renderable.thirdOptionPoints[animFrame][0], Renderable.thirdOptionPoints[animFrame][1]);
                        cursorDrawn = true;
                        break;
                    case 3:
                        drawer.moveTo(Renderable.fourthOptionPoints[animFrame][0], Renderable.fourthOptionPoints[animFrame][1]);
                        cursorDrawn = true;
                        break;
                }
            }
            if (!autoPlay) {
                drawer.render();
            }
        }
    }

    private static void updateBarLayout() {
        fillInts(barValues, 0);
        // Each bar is scaled to at most 71 pixels, with the multiplication done before the integer
        // division. A record value of 0 is drawn as half of maxPower; for example, a maxPower of
        // 200 gives 71*100/200, which is 35.
        barWidths[0] = 71 * (getCurrentRecordField2() == 0 ? maxPower / 2 : getCurrentRecordField2()) / maxPower;
        barWidths[1] = 71 * cellTable[currentSlot2][5] / maxGrip;
        barWidths[2] = 71 * getTrackLength(currentSlot2) / maxSpan;
    }

    public static int remapIndex(int kind, int value) {
        // Kind 17 always maps to frame 8; every other kind passes its value through.
        if (kind == 17) {
            return 8;
        }
        return value;
    }

    private static void drawNameLabel(int row) {
        // Nothing is drawn for animKind 0 to 3. Each itemTable row is 14 ints, with the category
        // at offset 2 and the value at offset 11.
        if (animKind != 3 && animKind != 2 && animKind != 0 && animKind != 1) {
            int itemValue = itemTable[row * 14 + 11];
            int category = itemTable[row * 14 + 2];
            // When chainCount is 3, the stored value is replaced by computeBonus for the category.
            if (chainCount == 3) {
                itemValue = computeBonus(category);
            }
            String name = GameCanvas.formatValue(itemValue);
            sprites[35].getFrameWidth(27);
            int iconWidth;
            if (isNoteSlot(category)) {
                iconWidth = sprites[35].getFrameWidth(32);
            } else {
                iconWidth = sprites[35].getFrameWidth(27);
            }
            // The icon, a 5 pixel gap and the text are centred on x 154. For example, text 40 wide
            // and an icon 16 wide give nameX 124.
            int nameX = 154 - (measureStringWidth(1, name) + iconWidth + 5) / 2;
            if (chainCount == 3) {
                if (isDurationSlot(category)) {
                    sprites[35].drawFrame(GameCanvas.graphics, 27, nameX, 204, 0);
                    fonts[1].setPalette(1);
                    // The text is drawn twice, with palettes 1 and 3, the second copy one pixel
                    // left and one down. Palette 0 is restored afterwards for the caption.
                    fonts[1].drawString(GameCanvas.graphics, name, nameX + iconWidth + 5, 209, 6);
                    fonts[1].setPalette(3);
                    fonts[1].drawString(GameCanvas.graphics, name, nameX + iconWidth + 5 - 1, 210, 6);
                    fonts[1].setPalette(0);
                    fonts[1].drawString(GameCanvas.graphics, getString(322), 154, 197, 3);
                    return;
                }
            } else if (chainCount != 7 && chainCount != 6 && isFlagged(category) && !isLocked(category)) {
                if (isNoteSlot(category)) {
                    sprites[35].drawFrame(GameCanvas.graphics, 32, nameX, 204, 0);
                } else {
                    sprites[35].drawFrame(GameCanvas.graphics, 27, nameX, 204, 0);
                }
                fonts[1].setPalette(1);
                fonts[1].drawString(GameCanvas.graphics, name, nameX + iconWidth + 5, 209, 6);
                fonts[1].setPalette(3);
                fonts[1].drawString(GameCanvas.graphics, name, nameX + iconWidth + 5 - 1, 210, 6);
                fonts[1].setPalette(0);
                fonts[1].drawString(GameCanvas.graphics, getString(321), 154, 197, 3);
            }
        }
    }

    private static void drawSlotSprites(int row, int x, int y) {
        int category = itemTable[row * 14 + 2];
        for (int side = 0; side < 2; side++) {
            int slot;
            if (side == 0) {
                // Record fields 3 and 4 give the sprite indices for the two layers, and a negative
                // index skips that layer.
                slot = getRecordField3(row);
            } else {
                slot = getRecordField4(row);
            }
            if (slot >= 0) {
                int frame;
                // The && binds first: a note slot, or a category that is both flagged and locked,
                // takes its frame from cellState, and only the first layer is remapped. Every
                // other case shows the sprite's last frame.
                if (isFlagged(category) && isLocked(category) || isNoteSlot(category)) {
                    frame = cellState[row];
                    if (side == 0) {
                        frame = remapIndex(category, frame);
                    }
                } else {
                    frame = sprites[slot].frameCount - 1;
                }
                setSpriteFrame(slot, frame);
                drawSprite(slot, 0, x, y, 1);
            }
        }
        // An unflagged category gets an extra overlay, sprite 38 frame 1, at +42,+15.
        if (!isFlagged(category)) {
            drawSprite(38, 1, x + 42, y + 15, 0);
        }
    }

    /**
     * Follows the same two-layer rule as drawSlotSprites, but the frame comes from the caller's
     * value, with only the first layer passed through remapIndex.
     */
    private static void drawSlotRow(int row, int value, int x, int y) {
        int category = itemTable[row * 14 + 2];
        for (int side = 0; side < 2; side++) {
            int slot;
            if (side == 0) {
                slot = getRecordField3(row);
            } else {
                slot = getRecordField4(row);
            }
            if (slot >= 0) {
                if (side == 0) {
                    setSpriteFrame(slot, remapIndex(category, value));
                } else {
                    setSpriteFrame(slot, value);
                }
                drawSprite(slot, 0, x, y, 1);
            }
        }
    }
}
