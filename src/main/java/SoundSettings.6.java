/*
 * Static state and routines for a full-screen canvas game: resetting a race, walking a
 * table-driven menu tree, polling keys, toggling saved options and drawing menu panels through an
 * off-screen buffer. Key state is read from dataBytes, where a negative byte means that slot is
 * pressed. Menu rows live in levelGrid. Column 0 of a row holds its state, and columns from 3 on
 * hold the next row for each choice. counters records the row left at each depth so popMenu can
 * walk back. Drawing goes to screenGraphics, which beginBackBuffer and endBackBuffer swap between
 * the real target and a 128x160 image; the two calls must always be paired.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoundSettings extends FullCanvas implements Runnable {
    private static int[] codeIds;
    private static int[] carStats2;
    private static int[] hitCounts;
    /**
     * Menu rows: column 0 is the state passed to setState, and column idx + 3 is the row reached
     * by choice idx, or -1 to go back.
     */
    private static int[][] levelGrid;
    private static int[] frameTimers;
    private static int[] scoreBonuses;
    private static int[] bestTimes;
    private static int[] checkpointFlags;
    private static int[] lineBuffer;
    static Graphics screenGraphics = null;
    static Graphics backBuffer = null;
    private static DirectGraphics directGraphics = null;
    /**
     * Per-key input slots; the code treats a negative value as pressed, for example slot 3 up, 9
     * down, 5 and 7 sideways, and 6 or 13 confirm.
     */
    static byte[] dataBytes;
    private static byte[] flags2;
    private static boolean confirmPressed;
    private static boolean textDirty = false;
    private static boolean creditsDone = false;
    private static int eventCount = 0;
    private static long lastInputTime = 0L;
    private static int lastKey;
    private static int cursorY;
    private static boolean needsRedraw2;
    private static boolean forceRedraw;
    static int frameDelta;
    private static Graphics offscreenGraphics;
    private static Image logoImage;
    private static Graphics hudGraphics = null;
    private static Image background;
    private static Image hudImage;
    private static String infoText;
    /**
     * Cursor position per menu page, with up to 10 pages; clearInputs zeroes all of them.
     */
    private static int[] cursorStack;
    private static boolean menuActive2;
    /**
     * Per-page redraw request set by a cursor move; drawMenuPanel checks the entry at stackDepth
     * and clears it.
     */
    private static boolean[] flags;
    /**
     * Row id saved at each menu depth, indexed by stackDepth, so popMenu can restore it.
     */
    private static int[] counters;
    private static int stackDepth;
    private static int countdownTicks;
    static int gameMode;
    /**
     * Its length, 3, becomes the starting currentPlace in game mode 2.
     */
    private static int[] savedIds = new int[3];
    private static boolean loaded2;
    static boolean gameOver;
    static int[] carStats;
    private static boolean soundOn;
    private static int cursorPos;
    private static int cursorOffset;
    private static int animTimer = 0;
    /**
     * -1 means the timer is still counting down; 0 and above count steps taken once it expired.
     */
    private static int animStage = -1;
    private static boolean hasVariantB;
    static boolean hardMode;
    static int difficulty2;
    static int viewOffset;
    static int canvasHeight;
    private static long startTime;
    static int difficulty4;
    private static int cameraZoom;
    private static int angleTicks;
    private static Actor2[] panels;
    private static int lapIndex;
    private static Image backgroundImage;
    private static Graphics flashGraphics;
    private static int lastLapIndex;
    static Actor2[] bgLayers;
    private static int selectIndex;
    private static boolean flashState;
    static int horizonY;
    private static int cameraDistance;
    private static int cameraX;
    static int freeSlot;
    private static int octantOffset;
    private static int elapsedBase;
    private static int elapsedOffset;
    private static int fuelAmount;
    private static int rotRate;
    private static int brakeTimer;
    static int panX;
    static int panY;
    static int blockCount;
    static int lineSpacing;
    private static int cellSize;
    private static int cameraHeight;
    static int driftAmount;
    static int lapCount;
    static int[] gridIndices;
    private static short[] gearRatios;
    private static Actor3[][] hudSprites;
    private static short[] edgeIndex;
    private static Actor3[][] dashSprites;
    static Actor3 player;
    static Actor3 activeMenuItem;
    private static Actor3[] activeEntities;
    static int currentPlace;
    private static int elapsedMs;
    static int highlightIndex;
    static int lapLimit;
    static int bonusMs;
    private static boolean hasBoss;
    private static boolean creditsVisible;
    static int colorIndex;
    private static boolean paused2;
    private static boolean canScrollUp;
    private static boolean canScrollDown;
    private static boolean canGoPrev;
    private static boolean canGoNext;
    private static int menuTick;
    private static int bonusFrom;
    private static int bonusTo;
    private static boolean canSelect;
    private static Image[] images;
    private static Actor2[] activeSprites;
    private static int inputMax;
    private static boolean lastResultWon;
    private static int dialogTextId;
    private static boolean flagN;
    private static boolean touchEnabled;
    private static boolean enterFlag;
    private static boolean hasPrevious;
    private static int[] colorTable;
    private static int clipCount;
    private static int[] clipState;

    // Inserts a visible entity into its row's draw list, kept sorted by descending position.
    private static void updateEntity(Actor3 entity) {
        if (!entity.active) {
            return;
        }
        int row;
        // Row is relative to gridIndices[0] and wraps by driftAmount, so an entity behind the base
        // gets a positive row. For example, base 8, rowIndex 2 and driftAmount 10 give -6 + 10 =
        // 4.
        if ((row = entity.rowIndex - gridIndices[0]) < 0) {
            row += driftAmount;
        }
        // Rows 0 to 4 always qualify. Row 5 qualifies only for entities whose posX is below
        // elapsedOffset.
        if ((row < 5 || row == 5 && entity.posX < elapsedOffset) && entity.isReachable(row)) {
            int count = gearRatios[row];
            Actor3[] rowSprites = hudSprites[row];
            int slot = 0;
            if (count < rowSprites.length) {
                // Skips past entries whose posX is at least the new one, so equal positions keep
                // their insertion order. With [900, 500, 100] and posX 600, slot ends at 1.
                for (; slot < count && rowSprites[slot].posX >= entity.posX; slot++) {}
                // Shifts the tail right by one to open the slot, giving [900, 600, 500, 100] in
                // the example above. When the row is already full, nothing is inserted.
                for (; count > slot; count--) {
                    rowSprites[count] = rowSprites[count - 1];
                }
                rowSprites[slot] = entity;
                gearRatios[row]++;
            }
            // Kinds 0 and 4 are also appended to dashSprites for the row, whether or not the
            // sorted insert above took place.
            if (entity.kind == 0 || entity.kind == 4) {
                dashSprites[row][edgeIndex[row]] = entity;
                edgeIndex[row]++;
            }
        }
    }

    private static void resetGame() {
        paused2 = false;
        menuTick = 0;
        horizonY = 128;
        cameraDistance = 1080;
        cameraHeight = 0;
        loaded2 = false;
        gameOver = false;
        creditsVisible = false;
        colorIndex = 0;
        for (int i = 0; i < 2; i++) {
            activeEntities[i].active = false;
        }
        if (hasBoss) {
            activeMenuItem.active = false;
        }
        player.let(0, driftAmount - 1, 1023, 0);
        player.lane = 0;
        Actor3.pathType = 1;
        player.active = true;
        Actor3.pathIndex = -1;
        freeSlot = 0;
        octantOffset = 0;
        elapsedBase = player.rowIndex;
        // The reference point trails the player by 640 units within a 1024-unit row.
        elapsedOffset = player.posX - 640;
        fuelAmount = player.posY;
        rotRate = 0;
        panX = 0;
        panY = 0;

        // Borrows a row when the offset goes negative. With posX 300, the offset is -340 + 1024 =
        // 684 and elapsedBase drops by one, wrapping to driftAmount - 1 if it was 0.
        if (elapsedOffset < 0) {
            elapsedOffset += 1024;
            elapsedBase--;
            if (elapsedBase < 0) {
                elapsedBase += driftAmount;
            }
        }
        lineSpacing = 80;
        viewOffset = canvasHeight / 4;
        elapsedMs = 0;
        fuelAmount = player.posY;
        if (hasBoss) {
            Actor3.reset();
        }
        // Starting place depends on the mode: 1 in mode 4, 0 in mode 1, 3 in mode 2, and lapCount
        // otherwise.
        if (gameMode == 4) {
            currentPlace = 1;
        } else if (gameMode == 1) {
            currentPlace = 0;
        } else if (gameMode == 2) {
            currentPlace = savedIds.length;
        } else {
            currentPlace = lapCount;
        }
        startTime = 0L;
        lapLimit = 3;
        for (int i = 0; i < carStats.length; i++) {
            carStats[i] = 0;
        }
        bonusMs = 0;
        // lapLimit defaults to 3. Mode 4 lowers it to 2 and sets highlightIndex to 80, and mode 1
        // lowers it to 1.
        switch (gameMode) {
            case 4:
                highlightIndex = 80;
                lapLimit = 2;
                break;
            case 1:
                lapLimit = 1;
                break;
        }
        lapIndex = 0;
        lastLapIndex = -1;
        // The 110x20 image and its graphics are created once and reused on later resets.
        if (backgroundImage == null) {
            backgroundImage = Image.createImage(110, 20);
            flashGraphics = backgroundImage.getGraphics();
        }
        cellSize = 24;
        Actor3.init();
        selectIndex = 0;
        flashState = false;
        difficulty4 = 0;
        cameraZoom = currentPlace;
        angleTicks = 1024;
        cameraX = 0;
        blockCount = 0;
        brakeTimer = 0;
        Actor3.scrollX = 0;
        Actor3.scrollY = 0;

        // The first three entries get size 30 and the rest get 20, both scaled by Actor3.scale /
        // 128. For example, scale 256 gives 60 and 40. Width is set equal to height, and index 2
        // keeps the entry's own number.
        for (int i = 0; i < lapCount; i++) {
            if (i < 3) {
                Actor3.spriteDims[i][1] = (30 * Actor3.scale) >> 7;
            } else {
                Actor3.spriteDims[i][1] = (20 * Actor3.scale) >> 7;
            }
            Actor3.spriteDims[i][0] = Actor3.spriteDims[i][1];
            Actor3.spriteDims[i][2] = i;
        }
        bonusFrom = -1;
        bonusTo = -1;
    }

    /**
     * Returns the menu to its root: every page cursor is zeroed, every redraw flag cleared, depth
     * and current row set to 0, and confirm polling is enabled.
     */
    private static void clearInputs(int idx) {
        for (int i = 0; i < 10; i++) {
            cursorStack[i] = 0;
            flags[i] = false;
        }
        stackDepth = 0;
        countdownTicks = 0;
        menuActive2 = true;
    }

    /**
     * Follows choice idx from the current row. The current row is pushed onto counters before
     * moving, so popMenu can return to it. A target of -1 pops instead.
     */
    private static void advanceMenu(int idx) {
        // The select sound 9 is skipped while channel 0 is still playing, so it does not cut into
        // that sound. Playback errors are ignored.
        if (!SoundManager.isPlaying(0)) {
            try {
                SoundManager.playSound(9);
            } catch (Exception e) {
            }
        }
        int nextId = levelGrid[countdownTicks][idx + 3];
        if (nextId == -1) {
            popMenu();
        } else {
            int nextState = levelGrid[nextId][0];
            counters[stackDepth] = countdownTicks;
            // State 45 is special-cased. With inputMax at least 3, it runs advanceEvent once with
            // hasPrevious raised around the call, then goes to state 39. Otherwise it sets the
            // flags read by the state 45 screen and enters it.
            if (nextState == 45) {
                soundOn = false;
                if (inputMax >= 3) {
                    if (!touchEnabled) {
                        hasPrevious = true;
                        advanceEvent(lastResultWon);
                        hasPrevious = false;
                        if (flagN) {
                            // Each dialog owns four clipState entries, so dialog 5 writes entry
                            // 20.
                            int offset = ((dialogTextId * 4));
                            clipState[offset] = 2;
                            clipCount = 0;
                        }
                        touchEnabled = true;
                    }
                    setState(39);
                } else {
                    enterFlag = true;
                    loaded2 = true;
                    confirmPressed = true;
                    gameOver = true;
                    canSelect = loaded2;
                    setState(45);
                }
            } else {
                setState(nextState);
            }
            countdownTicks = nextId;
            stackDepth++;
        }
    }

    /**
     * Does nothing at depth 0. Otherwise it restores the saved row and enters the state found in
     * column 0 of the row that column 3 of the saved row points to.
     */
    private static void popMenu() {
        if (stackDepth > 0) {
            stackDepth--;
            countdownTicks = counters[stackDepth];
            menuActive2 = true;
            int parentIdx = levelGrid[countdownTicks][3];
            int nextState = levelGrid[parentIdx][0];
            setState(nextState);
        }
    }

    /**
     * Polls only vertical movement. The left and right key arguments are 0, so those checks never
     * fire.
     */
    private static boolean checkDownInput(int idx, int maxItems) {
        return checkAllInputs(idx, maxItems, 3, 9, 0, 0);
    }

    /**
     * Returns true, and moves nothing, when confirm polling is on and key 6 or 13 is pressed.
     * Otherwise it moves cursorStack[idx] with wraparound, marks the page for redraw, and records
     * the direction in the canScroll and canGo flags for the caller to highlight.
     */
    private static boolean checkAllInputs(int idx, int maxItems, int upKey, int downKey, int leftKey,
            int rightKey) {
        canScrollUp = false;
        canScrollDown = false;
        canGoPrev = false;
        canGoNext = false;
        if (menuActive2) {
            if (dataBytes[6] < 0 || dataBytes[13] < 0) {
                return true;
            }
        }
        if (upKey == 3 || upKey == 3) {
            if (dataBytes[3] < 0 || dataBytes[3] < 0) {
                // Moving up from the first item wraps to the last. With maxItems 2, the cursor
                // goes from 0 to 1.
                if (cursorStack[idx] == 0) {
                    cursorStack[idx] = maxItems - 1;
                } else {
                    cursorStack[idx]--;
                }
                flags[idx] = true;
                canScrollUp = true;
            }
        }
        if (leftKey == 5 || leftKey == 5) {
            if (dataBytes[5] < 0 || dataBytes[5] < 0) {
                if (cursorStack[idx] == 0) {
                    cursorStack[idx] = maxItems - 1;
                } else {
                    cursorStack[idx]--;
                }
                flags[idx] = true;
                canGoPrev = true;
            }
        }
        if (downKey == 9 || downKey == 9) {
            if (dataBytes[9] < 0 || dataBytes[9] < 0) {
                // Moving down from the last item wraps to 0.
                if (cursorStack[idx] == maxItems - 1) {
                    cursorStack[idx] = 0;
                } else {
                    cursorStack[idx]++;
                }
                flags[idx] = true;
                canScrollDown = true;
            }
        }
        if (rightKey == 7 || rightKey == 7) {
            if (dataBytes[7] < 0 || dataBytes[7] < 0) {
                if (cursorStack[idx] == maxItems - 1) {
                    cursorStack[idx] = 0;
                } else {
                    cursorStack[idx]++;
                }
                flags[idx] = true;
                canGoNext = true;
            }
        }
        return false;
    }

    /**
     * Draws panel frames along y = 160 at the screen edges. The right one is at x = 128 and uses
     * frame 4 when lastKey is 14, otherwise frame 1. The left one is at x = 0 with frame 0.
     */
    private static void drawArrows(boolean left, boolean right) {
        if (right) {
            if (lastKey == 14) {
                panels[0].draw(screenGraphics, 4, 128, 160, 0);
            } else {
                panels[0].draw(screenGraphics, 1, 128, 160, 0);
            }
        }
        if (left) {
            panels[0].draw(screenGraphics, 0, 0, 160, 0);
        }
    }

    /**
     * Loads image 0 of resource "/5" when needed and draws it full screen. The reference is then
     * cleared, so every call reloads the image. Load errors are swallowed.
     */
    private static void drawSplashA() {
        if (background == null) {
            try {
                SoundManager.openResource("/5");
                background = SoundManager.loadImage(0);
                SoundManager.closeStream();
            } catch (Exception e) {
            }
        }
        screenGraphics.drawImage(background, 0, 0, 0);
        background = null;
        bgLayers[0].setFrame(0);
    }

    /**
     * Same load-draw-release pattern as drawSplashA, using image 1 drawn at (4, 130).
     */
    private static void drawSplashB() {
        if (hudImage == null) {
            try {
                SoundManager.openResource("/5");
                hudImage = SoundManager.loadImage(1);
                SoundManager.closeStream();
            } catch (Exception e) {
            }
        }
        screenGraphics.drawImage(hudImage, 4, 130, 0);
        hudImage = null;
    }

    /**
     * Sets the highlight anchor that drawMenuPanel uses for the selection bar.
     */
    private static void setCursor(int x, int y) {
        cursorPos = x;
        cursorOffset = y;
    }

    private static void setCursorAlt(int x, int y) {
        cursorPos = x;
        cursorOffset = y;
    }

    /**
     * Flips one saved option when key 6 or 13 is pressed and returns whether it changed; any
     * change is persisted through saveCareer. Type 0 cycles difficulty2 between 0 and 1 and
     * restarts or stops the music to match. Type 1 toggles hardMode, and type 2 toggles
     * hasVariantB.
     */
    private static boolean toggleOption(int type) {
        boolean changed = false;
        if (type == 0) {
            if (dataBytes[6] < 0 || dataBytes[13] < 0) {
                difficulty2 = (difficulty2 + 1) % 2;
                changed = true;
            }

            if (changed) {
                if (difficulty2 == 0) {
                    SoundManager.stopAll();
                } else {
                    // When sound is turned on, sound 0 is replayed if cursorY is 14, and sound 5
                    // otherwise.
                    if (cursorY == 14) {
                        SoundManager.stopAll();
                        SoundManager.playSound(0);
                    } else {
                        SoundManager.stopAll();
                        SoundManager.playSound(5);
                    }
                }
            }
        } else if (type == 1) {
            if (dataBytes[6] < 0 || dataBytes[13] < 0) {
                hardMode = !hardMode;
                changed = true;
            }
            if (changed) {
                if (hardMode) {
                    SoundManager.stopAll();
                    SoundManager.playSound(9);
                }
            }
        } else if (type == 2) {
            if (dataBytes[6] < 0 || dataBytes[13] < 0) {
                hasVariantB = !hasVariantB;
                changed = true;
            }
        }
        if (changed) {
            saveCareer();
        }
        return changed;
    }

    /**
     * Allocates the 128x160 buffer once. It then redirects both screenGraphics and backBuffer to
     * it and keeps the real target in hudGraphics for endBackBuffer.
     */
    private static void beginBackBuffer() {
        if (logoImage == null) {
            logoImage = Image.createImage(128, 160);
            offscreenGraphics = logoImage.getGraphics();
        }
        hudGraphics = screenGraphics;
        backBuffer = (screenGraphics = offscreenGraphics);
    }

    /**
     * Restores the real target. Calling it without a prior beginBackBuffer would set
     * screenGraphics to null.
     */
    private static void endBackBuffer() {
        backBuffer = (screenGraphics = hudGraphics);
        hudGraphics = null;
    }

    /**
     * Copies the cached panel onto the current target. This is a no-op until beginBackBuffer has
     * allocated the buffer.
     */
    private static void flushBackBuffer() {
        if (logoImage != null) {
            screenGraphics.drawImage(logoImage, 0, 0, 0);
        }
    }

    // Counts the timer down while the stage is -1; otherwise re-arms it and steps the stage.
    private static void tickAnimation() {
        // A partial count is carried between calls. With 50 left and frameDelta 30, the first call
        // leaves 20, and the second reaches -10 and sets the stage to 0.
        if (animStage == -1) {
            animTimer -= frameDelta;
            if (animTimer <= 0) {
                animStage = 0;
                return;
            }
        } else {
            // After expiry, each call advances the stage by one, regardless of elapsed time.
            animTimer = 16000;
            animStage++;
        }
    }

    /**
     * Draws two 7-pixel bands, pink over red, centred horizontally. The width is 128 - 2x, so x =
     * 41 gives 46 pixels.
     */
    private static void drawHealthBar(int x, int y) {
        backBuffer.setColor(0xF88870);
        backBuffer.fillRect(x, y, 128 - x * 2, 7);
        backBuffer.setColor(0xFF0000);
        backBuffer.fillRect(x, y + 7, 128 - x * 2, 7);
    }

    /**
     * Draws a title panel with an optional two-item Yes/No style list and returns true when the
     * user confirms. The static layout is rendered into the back buffer only when a redraw is
     * requested. Every call blits that buffer and then overlays the moving highlight and items.
     * When active is false, only key 14 ends the panel.
     */
    private static boolean drawMenuPanel(int title, int page, boolean active) {
        if (needsRedraw2 || flags[stackDepth]) {
            // On a fresh entry the cursor starts on item 1 if lastKey is 24, and item 0 otherwise.
            if (confirmPressed) {
                if (lastKey == 24) {
                    cursorStack[page] = 1;
                } else {
                    cursorStack[page] = 0;
                }
            } else if (forceRedraw && lastKey != 24) {
                cursorStack[page] = 0;
            }
            needsRedraw2 = false;
            flags[stackDepth] = false;
            beginBackBuffer();
            clipBand(0, 160);
            setCursor(63, 95 + cursorStack[page] * 15);
            setMessageLines(-1, 265, colorTable);
            // The top 80 pixels fade from black to dark red, and the lower 80 are filled black.
            // Title text sits at y 55 with the list, or at 80 without it.
            fillGradient(backBuffer, 0, 0, 128, 80, 0xFF000000, 0xFF921010, 2);
            screenGraphics.setColor(0);
            fillRectClipped(0, 80, 128, 80);
            drawImageSafe(images[4], 10, -4);
            int infoY = 55;
            if (!active) {
                infoY = 80;
            }
            activeSprites[0].setFrame(0);
            drawText2(wrapText(SoundManager.getSoundString(title), 0, 108), 64, infoY, 3);
            activeSprites[0].setFrame(0);
            if (active) {
                panels[13].draw(screenGraphics, 4, 63, 88, 0);
                drawStringById(47, 63, 100, 3);
                drawStringById(48, 63, 115, 3);
                panels[13].draw(screenGraphics, 6, 63, 130, 0);
            }
            fillRectClipped(110, 142, 18, 18);
            if (active) {
                drawArrows(true, false);
            } else {
                drawArrows(false, true);
            }
            endBackBuffer();
            clipBand(0, 160);
        }
        if (active) {
            // Items are 15 pixels apart starting at y 100, so cursor 1 puts the highlight at y
            // 115.
            setCursorAlt(58 - (Actor2.width >> 1), 100 + cursorStack[page] * 15);
        }
        flushBackBuffer();
        if (active) {
            drawHealthBar(cursorPos - 22, cursorOffset - 4);
            panels[13].draw(screenGraphics, 4, 63, 88, 0);
            activeSprites[0].setFrame(0);
            drawStringById(47, 63, 100, 3);
            drawStringById(48, 63, 115, 3);
            panels[13].draw(screenGraphics, 6, 63, 130, 0);
        }
        if (!active) {
            if (dataBytes[14] < 0) {
                cursorStack[page] = 0;
                return true;
            }
            return false;
        }
        boolean result = checkDownInput(page, 2);
        // Pressed-state frames 5 and 7 briefly mark the up or down arrow for the move just made.
        if (canScrollUp) {
            panels[13].draw(screenGraphics, 5, 63, 88, 0);
        }
        if (canScrollDown) {
            panels[13].draw(screenGraphics, 7, 63, 130, 0);
        }
        return result;
    }

    /**
     * Draws four stacked one-pixel lines starting at x = 5, each one pixel longer than the last.
     * With width 10, they end at x 15, 16, 17 and 18.
     */
    private static void drawColorBands(int x, int startY, int width, int[] colors) {
        for (int i = 0; i < 4; i++) {
            screenGraphics.setColor(colors[i]);
            screenGraphics.drawLine(5, startY, 5 + width + i, startY);
            startY++;
        }
    }
}
