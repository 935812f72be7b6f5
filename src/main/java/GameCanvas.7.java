/*
 * Static state and helpers behind a Nokia full-screen game canvas. They cover race setup,
 * depth-sorted per-segment car draw lists, a menu script navigated through a history stack,
 * key-driven option toggles and offscreen rendering of menus. Menu code shares scoreTable,
 * dirtyFlags, history and currentLine: advanceScript and popScript move through tileMap rows, and
 * checkKeyInput changes the selected entry. Drawing goes through screenGraphics and backGraphics,
 * which beginOffscreen and endOffscreen temporarily point at a 128x128 buffer. Each beginOffscreen
 * must be followed by endOffscreen before the buffer is blitted.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
    private static int[] buttonIds;
    private static int[] cellStates;
    private static int[] helpIds;

    /**
     * Menu script table: a row's column 0 holds a screen id, and columns from 3 on hold target row
     * indices, with -1 meaning go back.
     */
    private static int[][] tileMap;

    private static int[] rewardAmounts;

    private static int[] pickOrderA;

    private static int[] keyCodesA;

    private static int[] cornerIds;

    private static int[] colWidths;

    static Graphics screenGraphics = null;

    static Graphics backGraphics = null;

    private static DirectGraphics directGraphics = null;

    /**
     * A negative entry is treated as a pressed key everywhere in this code.
     */
    static byte keyStates[];

    private static byte[] byteBuffer;

    private static boolean battleMode;

    private static boolean paused = false;
    private static boolean paused2 = false;

    private static int frameDelta = 0;

    private static long frameTime = 0L;

    private static int screenMode;
    private static int mode;

    private static boolean needsRedraw;
    private static boolean repaintPending;

    static int frameDelta2;

    private static Graphics bufferGraphics;

    private static Image buffer;

    private static Graphics offscreenGraphics = null;
    private static Image backgroundImage;
    private static Image logoImage;
    private static String statusText;
    /**
     * Selected entry per menu slot; clearInput resets the first 10 slots, so the array needs at
     * least 10 entries.
     */
    private static int[] scoreTable;
    private static boolean needsRedraw2;
    private static boolean dirtyFlags[];
    /**
     * Stack of tileMap rows left behind by advanceScript; historyDepth is its size, and popScript
     * restores from it.
     */
    private static int history[];
    private static int historyDepth;
    private static int currentLine;
    static int difficulty;

    private static int[] bonusValues = new int[3];

    private static boolean attacking;
    static boolean busy;
    static int[] cooldownTimers;

    private static boolean flagM;

    private static int cursorX;

    private static int cursorY;

    private static int timeout = 0;

    private static int phase = -1;

    private static boolean flagO;

    static boolean altToggle;

    static int difficulty2;

    static int savedX2;
    static int canvasHeight;

    private static long elapsedTime;

    static int dirtyMask;

    private static int prevPosition;

    private static int rawY;

    private static PngSprite[] activeSprites;

    private static int flashTimer;

    private static Image cacheImage;

    private static Graphics cacheGraphics;

    private static int lastIndex;

    static PngSprite[] textRenderers;

    private static int pageIndex;

    private static boolean dialogOpen;

    static int cameraY;

    private static int cameraPitch;

    private static int offsetX;

    static int cursorIndex;

    private static int angleOffset;

    private static int segmentIndex;

    private static int angle;

    private static int cameraDepth;

    private static int steer;

    private static int cameraOffset;

    static int lastKeyJ;

    static int tickB;

    static int fadeTimer;

    static int horizonY;

    private static int backdropY;

    private static int cameraZ;

    static int segmentCount;

    static int lapIndex;

    static int[] healthBars;

    /**
     * Per relative segment, the number of cars currently held in the matching laneLists row.
     */
    private static short[] edgeShorts;

    private static KartCar[][] laneLists;

    private static short[] laneSorted;

    private static KartCar[][] laneSegments;

    static KartCar player;
    static KartCar cursorSprite;
    private static KartCar[] traffic;

    static int lives;

    private static int globalTimer;

    static int scrollX;

    static int lapsTotal;

    static int bonusScore;

    private static boolean hasOverlay;

    private static boolean bonusAdded;

    static int pointerOffset;

    private static boolean flagA;

    private static boolean flagB;

    private static boolean downPressed;

    private static boolean flagD;

    private static boolean flagE;

    private static int baseLevel;
    private static int checkpointStart;
    private static int checkpointEnd;

    private static boolean cardPlayed;

    private static Image[] images;

    private static PngSprite[] activeFonts;

    private static int clearedLevels;

    private static boolean pendingFlag;

    private static int messageId;

    private static boolean flagN;

    private static boolean doneFlag;

    private static boolean fightFlag;

    private static boolean isMenuOpen;

    private static int menuPositions[];

    private static int colorIndex;

    private static int[] colorTable2;

    // Queues a visible car into the per-segment draw lists, ordered by depth.
    private static void registerNode(KartCar car) {
        // Only cars flagged laneChanged take part in drawing.
        if (!car.laneChanged) {
            return;
        }
        // Segment distance ahead of the reference segment healthBars[0], wrapped around the track.
        // For example, with base 10, car segment 2 and segmentCount 40, the distance is -8 + 40 =
        // 32, and the car is skipped.
        int i = car.segment - healthBars[0];
        if (i < 0) {
            i = i + segmentCount;
        }
        // Only the nearest five segments are visible, plus segment 5 up to the camera's fractional
        // position angle.
        if (i < 5 || i == 5 && car.segmentFrac < angle) {
            if (car.projectToScreen(i)) {
                int j = edgeShorts[i];
                KartCar nodes[] = laneLists[i];
                // A full row silently drops the car from the depth list, but the kind check below
                // still runs.
                if (j < nodes.length) {
                    int k;
                    // Keeps the row ordered by descending segmentFrac, farthest first. For
                    // example, with fracs [900, 500], a car at 700 gets k = 1, 500 shifts to slot
                    // 2 and the car goes into slot 1.
                    for (k = 0; k < j && nodes[k].segmentFrac >= car.segmentFrac; k++) {
                        // find insertion point
                    }
                    while (j > k) {
                        nodes[j] = nodes[j - 1];
                        j--;
                    }
                    nodes[k] = car;
                    edgeShorts[i]++;
                }
                // Kinds 0 and 4 are also recorded, unordered, in laneSegments, counted by
                // laneSorted.
                if (car.kind == 0 || car.kind == 4) {
                    laneSegments[i][laneSorted[i]] = car;
                    laneSorted[i]++;
                }
            }
        }
    }
    /**
     * Puts every race variable back to its start value. It derives the camera position from the
     * player's reset position, and lives and laps from difficulty.
     */
    private static void resetGame() {
        flagA = false;
        baseLevel = 0;
        cameraY = 108;
        cameraPitch = 1100;
        cameraZ = 0;
        attacking = false;
        
        busy = false;
        bonusAdded = false;
        pointerOffset = 0;
        for (int m = 0; m < 2; m++) {
            traffic[m].laneChanged = false;
        }

        if (hasOverlay) {
            cursorSprite.laneChanged = false;
        }
        player.reset(0, segmentCount - 1, 1023, 0);
        player.gear = 0;
        KartCar.gearIndex = 1;
        player.laneChanged = true;
        KartCar.effectType = -1;
        cursorIndex = 0;
        angleOffset = 0;
        segmentIndex = player.segment;
        // The camera sits 640 units behind the player within 1024-unit segments. If this goes
        // negative, it borrows from the previous segment: a frac of 300 gives -340, then 684 one
        // segment back, wrapping below 0 to segmentCount - 1.
        angle = player.segmentFrac - 640;
        cameraDepth = player.lateralOffset;
        steer = 0;
        lastKeyJ = 0;
        tickB = 0;
        if (angle < 0) {
            angle += 1024;
            if (--segmentIndex < 0) {
                segmentIndex += segmentCount;
            }
        }

        horizonY = 55;
        savedX2 = canvasHeight / 4;
        globalTimer = 0;
        cameraDepth = player.lateralOffset;

        if (hasOverlay) {
            KartCar.syncRaceState();
        }

        // Difficulty 4 gives 1, difficulty 1 gives 0, difficulty 2 gives bonusValues.length (3),
        // and any other value gives lapIndex.
        if (difficulty == 4) {
            lives = 1;
        } else if (difficulty == 1) {
            lives = 0;
        } else if (difficulty == 2) {
            lives = bonusValues.length;
        } else {
            lives = lapIndex;
        }
        elapsedTime = 0L;
        lapsTotal = 3;
        for (int n = 0; n < cooldownTimers.length; n++) {
            cooldownTimers[n] = 0;
        }

        bonusScore = 0;
        // Laps default to 3; difficulty 4 gives 2 laps with scrollX set to 80, and difficulty 1
        // gives a single lap.
        if (difficulty == 4) {
            scrollX = 80;
            lapsTotal = 2;
        } else if (difficulty == 1) {
            lapsTotal = 1;
        }

        flashTimer = 0;
        lastIndex = -1;

        // Created only once and reused across resets.
        if (cacheImage == null) {
            cacheImage = Image.createImage(110, 20);
            cacheGraphics = cacheImage.getGraphics();
        }

        backdropY = 24;
        KartCar.clearPowerUp();
        pageIndex = 0;
        dialogOpen = false;
        dirtyMask = 0;
        prevPosition = lives;
        rawY = 1024;
        offsetX = 0;
        fadeTimer = 0;
        cameraOffset = 0;
        KartCar.nitroLeft = 0;
        KartCar.stunTimer = 0;
        // The first three racers get 30 * sceneId >> 7 and the rest get 20 * sceneId >> 7. With
        // sceneId 128 that is 30 and 20. Column 0 starts equal to column 1, and column 2 stores
        // the racer's index.
        for (int racer = 0; racer < lapIndex; racer++) {
            if (racer < 3) {
                KartCar.racerScores[racer][1] = 30 * KartCar.sceneId >> 7;
            } else {
                KartCar.racerScores[racer][1] = 20 * KartCar.sceneId >> 7;
            }
            KartCar.racerScores[racer][0] = KartCar.racerScores[racer][1];
            KartCar.racerScores[racer][2] = racer;
        }

        checkpointStart = -1;
        checkpointEnd = -1;
    }

    /**
     * Clears all selections and dirty flags, empties the history stack and forces a menu redraw.
     */
    private static void clearInput(int j) {
        for (int i = 0; i < 10; i++) {
            scoreTable[i] = 0;
            dirtyFlags[i] = false;
        }

        historyDepth = 0;
        currentLine = 0;
        needsRedraw2 = true;
    }

    private static void advanceScript(int i) {
        // A click sound plays only while channel 0 is idle; any failure to play is ignored.
        if (!ResourceManager.isSoundPlaying(0)) {
            try{
                ResourceManager.playSound(5,1);
            }
            catch (Exception e) {}
        }
        // Option i of the current row maps to column i + 3.
        int j = tileMap[currentLine][i + 3];
        if (j == -1) {
            popScript();
            return;
        }
        int k = tileMap[j][0];
        // The current row is pushed here, but the depth only grows after setScreen, so setScreen
        // still sees the old depth.
        history[historyDepth] = currentLine;

        // Screen 45 is special. With three or more cleared levels, advanceStage runs once, with
        // isMenuOpen raised only during that call, and then screen 39 opens; otherwise the battle
        // flags are set and screen 45 opens.
        if (k == 45) {
            flagM = false;
            if (clearedLevels >= 3) {
                if (!doneFlag) {
                    isMenuOpen = true;
                    advanceStage(pendingFlag);
                    isMenuOpen = false;
                    if (flagN) {
                        int l = 4 * messageId;
                        colorTable2[l] = 2;
                        colorIndex = 0;
                    }
                    doneFlag = true;
                }

                setScreen(39);
            } else {
                fightFlag = true;
                attacking = true;
                battleMode = true;
                busy = true;
                cardPlayed = attacking;
                setScreen(45);
            }
        } else {
            setScreen(k);
        }
        currentLine = j;
        historyDepth++;
    }

    /**
     * Does nothing on an empty stack. Otherwise it returns to the previous row and shows the
     * screen of that row's first target, column 3.
     */
    private static void popScript() {
        if (historyDepth > 0) {
            historyDepth--;
            currentLine = history[historyDepth];
            needsRedraw2 = true;
            int i = tileMap[currentLine][3];
            setScreen(tileMap[i][0]);
        }
    }

    /**
     * Enables only the key 3 and key 9 pair; passing 0 turns off the key 5 and key 7 checks.
     */
    private static boolean checkKeyTurn(int j, int count) {
        return checkKeyInput(j, count, 3, 9, 0, 0);
    }
    /**
     * Moves scoreTable[j] through 0..count-1 with wraparound. Keys 3 and 5 step down and keys 9
     * and 7 step up, and each raises its own flag and dirtyFlags[j]. With count 2, stepping down
     * from 0 gives 1 and stepping up from 1 gives 0. It returns true only for a confirm press.
     */
    private static boolean checkKeyInput(int j, int count, int keyA, int keyB, int keyC, int keyD) {
        // The flags are cleared first, so a confirm return reports no movement.
        flagB = false;
        downPressed = false;
        flagD = false;
        flagE = false;
        // A confirm press (key 6 or 13) is honoured only while needsRedraw2 is set, and it returns
        // before any movement is applied.
        if (needsRedraw2) {
            if (keyStates[6] < 0 || keyStates[13] < 0) {
                return true;
            }
        }
        if (keyA == 3 || keyA == 3) {
            if (keyStates[3] < 0 || keyStates[3] < 0) {

                if (scoreTable[j] == 0) {
                    scoreTable[j] = count - 1;
                } else {
                    scoreTable[j] = scoreTable[j] - 1;
                }

                dirtyFlags[j] = true;
                flagB = true;
            }
        }
        if (keyC == 5 || keyC == 5) {
            if (keyStates[5] < 0 || keyStates[5] < 0) {

                if (scoreTable[j] == 0) {
                    scoreTable[j] = count - 1;
                } else {
                    scoreTable[j] = scoreTable[j] - 1;
                }

                dirtyFlags[j] = true;
                flagD = true;
            }
        }
        if (keyB == 9 || keyB == 9) {
            if (keyStates[9] < 0 || keyStates[9] < 0) {

                if (scoreTable[j] == count - 1) {
                    scoreTable[j] = 0;
                } else {
                    scoreTable[j] = scoreTable[j] + 1;
                }

                dirtyFlags[j] = true;
                downPressed = true;
            }
        }
        if (keyD == 7 || keyD == 7) {
            if (keyStates[7] < 0 || keyStates[7] < 0) {

                if (scoreTable[j] == count - 1) {
                    scoreTable[j] = 0;
                } else {
                    scoreTable[j] = scoreTable[j] + 1;
                }

                dirtyFlags[j] = true;
                flagE = true;
            }
        }
        return false;
    }

    /**
     * Draws corner sprites along the y = 128 row: frame 0 at x 0, and frame 4 in screenMode 14
     * (frame 1 otherwise) at x 128.
     */
    private static void drawHudLayer(boolean showLeft, boolean showRight) {
        if (showRight) {
            if (screenMode == 14) {
                activeSprites[0].drawSprite(screenGraphics, 4, 128, 128, 0);
            } else {
                activeSprites[0].drawSprite(screenGraphics, 1, 128, 128, 0);
            }
        }
        if (showLeft) {
            activeSprites[0].drawSprite(screenGraphics, 0, 0, 128, 0);
        }
    }

    private static void drawTitle() {
        // Loaded from entry 0 of resource "/5" when needed. The reference is dropped after
        // drawing, so every call reloads it, and load errors are swallowed.
        if (backgroundImage == null) {
            try {
                ResourceManager.openResource("/5");
                backgroundImage = ResourceManager.readImage(0);
                ResourceManager.closeStream();
            } catch (Exception exception) {
            }
        }
        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
        backgroundImage = null;
        textRenderers[0].setCurrentPalette(0);
    }

    private static void drawLogo() {
        if (logoImage == null) {
            try {
                ResourceManager.openResource("/5");
                logoImage = ResourceManager.readImage(1);
                ResourceManager.closeStream();
            } catch (Exception exception) {
            }
        }
        screenGraphics.drawImage(logoImage, 4, 98, 0);
        // Dropped after drawing so the next call reloads entry 1 of "/5".
        logoImage = null;
    }
    private static void setCursor(int i1, int i2) {
        cursorX = i1;
        cursorY = i2;
    }
    private static void setPointer(int i, int j) {
        cursorX = i;
        cursorY = j;
    }

    /**
     * Option i selects the setting flipped by a confirm press. For 0, difficulty2 alternates 0/1
     * and the music is restarted or stopped. For 1, altToggle flips and, when on, sound 5 plays if
     * channel 0 is idle. For 2, flagO flips. Any change is saved with saveCareer.
     */
    private static boolean handleKeyToggle(int i) {
        boolean changed = false;
        if (i == 0) {
            if (keyStates[6] < 0 || keyStates[13] < 0) {

                difficulty2 = (difficulty2 + 1) % 2;
                changed = true;
            }
            if (changed) {
                if (difficulty2 == 0) {
                    ResourceManager.stopAll();
                } else if (mode == 14) {
                    ResourceManager.stopAll();
                    ResourceManager.playSound(0, 1);
                } else {
                    ResourceManager.stopAll();
                    ResourceManager.playSound(3, 1);
                }
            }
        } else if (i == 1) {
            if (keyStates[6] < 0 || keyStates[13] < 0) {

                altToggle = !altToggle;
                changed = true;
            }
            if (changed) {
                if (altToggle) {
                    if (!ResourceManager.isSoundPlaying(0)) {

                        ResourceManager.stopAll();
                        ResourceManager.playSound(5, 1);
                    }
                }
            }
        } else if (i == 2) {
            if (keyStates[6] < 0 || keyStates[13] < 0) {
                flagO = !flagO;
                changed = true;
            }
        }
        if (changed) {
            saveCareer();
        }
        return changed;
    }

    /**
     * Saves the real graphics and redirects both drawing targets into the buffer. Calls must not
     * nest, since a second call would save the buffer's own graphics.
     */
    private static void beginOffscreen() {
        if (buffer == null) {
            buffer = Image.createImage(128, 128);
            bufferGraphics = buffer.getGraphics();
        }
        offscreenGraphics = screenGraphics;
        screenGraphics = bufferGraphics;
        backGraphics = screenGraphics;
    }
    private static void endOffscreen() {
        screenGraphics = offscreenGraphics;
        backGraphics = screenGraphics;
        offscreenGraphics = null;
    }
    private static void drawOffscreen() {
        if (buffer != null) {
            screenGraphics.drawImage(buffer, 0, 0, 0);
        }
    }

    /**
     * While phase is -1, timeout counts down by frameDelta2 and reaching 0 or below starts phase
     * 0. Every later tick resets timeout to 16000 and advances phase.
     */
    private static void tickTimer() {
        if (phase == -1) {
            timeout -= frameDelta2;
            if (timeout <= 0) {
                phase = 0;
            }
        } else {
            timeout = 16000;
            phase++;
        }
    }

    /**
     * Two stacked 7-pixel bands centred horizontally: width is 128 - 2j, so j = 10 spans x 10 to
     * 118.
     */
    private static void drawHpBars(int j, int k) {
        backGraphics.setColor(16287856);
        backGraphics.fillRect(j, k, 128 - (j << 1), 7);
        backGraphics.setColor(0xff0000);
        backGraphics.fillRect(j, k + 7, 128 - (j << 1), 7);
    }

    /**
     * Rebuilds the menu in the offscreen buffer only when forced or when the current depth is
     * dirty, then blits it every frame and draws the live highlight on top. With options it
     * handles up/down over two entries; without them, key 14 accepts.
     */
    private static boolean runMenu(int i, int j, boolean withOptions) {
        if (needsRedraw || dirtyFlags[historyDepth]) {
            // Picks the default entry: in battle mode it is entry 1 on screen 24 and entry 0
            // otherwise. Outside battle it resets to 0 when repaintPending is set and the screen
            // is not 24.
            if (battleMode) {
                if (screenMode == 24) {
                    scoreTable[j] = 1;
                } else {
                    scoreTable[j] = 0;
                }
            } else if (repaintPending && screenMode != 24) {
                scoreTable[j] = 0;
            }
            needsRedraw = false;
            dirtyFlags[historyDepth] = false;
            beginOffscreen();
            setClipBand(0, 128);
            setCursor(63, 81 + scoreTable[j] * 15);
            setMessageLines(-1, 265, menuPositions);
            fillGradientRect(backGraphics, 0, 0, 128, 64, 0xff000000, 0xff921010, 2);
            screenGraphics.setColor(0);
            fillClippedRect(0, 64, 128, 64);
            drawImage(images[4], 10, -4);
            // The title moves down to y 64 when no option rows are drawn below it.
            int k = 49;
            if (!withOptions) {
                k = 64;
            }
            activeFonts[0].setCurrentPalette(0);

            drawText(wrapText(ResourceManager.entryAsString(i), 0, 108), 64, k, 3);

            activeFonts[0].setCurrentPalette(0);

            if (withOptions) {
                activeSprites[13].drawSprite(screenGraphics, 4, 63, 74, 0);
                // Option labels sit 15 pixels apart (y 86 and 101), matching the 15-pixel cursor
                // step.
                drawStringById(47, 63, 86, 3);
                drawStringById(48, 63, 101, 3);
                activeSprites[13].drawSprite(screenGraphics, 6, 63, 116, 0);
            }

            fillClippedRect(110, 110, 18, 18);

            if (withOptions) {
                drawHudLayer(true, false);
            } else {
                drawHudLayer(false, true);
            }
            endOffscreen();
            setClipBand(0, 128);
        }
        if (withOptions) {
            // Centres the pointer using the widest text line width measured by PngSprite.
            setPointer(58 - (PngSprite.maxLineWidth >> 1), 86 + scoreTable[j] * 15);
        }
        drawOffscreen();

        if (withOptions) {
            // The highlight bar is drawn under the labels, offset from the cursor so it frames the
            // selected row.
            drawHpBars(cursorX - 22, cursorY - 4);
            activeSprites[13].drawSprite(screenGraphics, 4, 63, 74, 0);
            activeFonts[0].setCurrentPalette(0);
            drawStringById(47, 63, 86, 3);
            drawStringById(48, 63, 101, 3);
            activeSprites[13].drawSprite(screenGraphics, 6, 63, 116, 0);
        }

        if (!withOptions) {
            if (keyStates[14] < 0) {
                scoreTable[j] = 0;
                return true;
            } else {
                return false;
            }
        }
        boolean confirmed = checkKeyTurn(j, 2);
        // Pressed-state arrow frames replace the normal ones for this frame only.
        if (flagB) {
            activeSprites[13].drawSprite(screenGraphics, 5, 63, 74, 0);
        }
        if (downPressed) {
            activeSprites[13].drawSprite(screenGraphics, 7, 63, 116, 0);
        }
        return confirmed;
    }

    /**
     * Draws four one-pixel rows starting at y = k from x 5, each row one pixel longer, using
     * colors[0..3]. For k = 50 and l = 20 the rows span y 50 to 53 and end at x 25 to 28.
     */
    private static void drawGradientBar(int j, int k, int l, int[] colors) {
        for (int line = 0; line < 4; line++) {
            screenGraphics.setColor(colors[line]);
            screenGraphics.drawLine(5, k, 5 + l + line, k);
            k++;
        }
    }

}
