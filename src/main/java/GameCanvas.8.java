/*
 * Runs a 128x128 game screen as a numbered state machine. updateState is called once per frame: it
 * reads keyStates and the frame timing, draws into screenGraphics, or into an off-screen buffer
 * between beginBufferDraw and endBufferDraw, and changes state with setState, setStateThen and
 * gotoNextState. Nearly all state lives in static fields shared by every state. needsRedraw asks
 * for a full repaint, dirtyFlags asks for one menu level to be repainted, and frameCounter2 steps
 * a state through work that takes several frames. Loading states call step functions until they
 * report completion. States 47 to 66, apart from the hint screen 52, are the in-race states that
 * the pause check at the top watches.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Text entry ids for the main menu rows in state 14. Row 0 starts a race. Every other row is
     * passed to openMenu. The row whose id equals entry 4 is drawn with palette 2 while
     * DeviceCheck.isSupported() is true.
     */
    private static int[] mainMenuItems;
    /**
     * Text entry ids for the option rows in state 17. Rows whose id is 14, 437 or 15 also show an
     * on/off value. Confirming the last row opens menu 2, and that row is hidden while
     * clearedLevels and lastMenu are both 0.
     */
    private static int[] levels;
    /**
     * Text entry ids for the pause menu in state 34. Its length decides the row height and the top
     * position of that menu.
     */
    private static int[] titleCursors;
    /**
     * Text entry ids for the sound options in state 68. Only rows with id 43 or 46 draw any text.
     */
    private static int[] soundMenuItems;
    /**
     * Text entry ids for the pages browsed in state 18. The page counter shows the current index
     * plus 1 over this array's length.
     */
    private static int[] cardRecords;
    private static int[][] auxTable;
    private static int[] auxListA;
    private static int[] auxListB;
    private static int defaultLimit = 5;
    /**
     * Rows of the results screen in state 27. Column 0 is a text id, and column 2 indexes
     * cooldownTimers for the number printed beside it. The last row is also underlined in red.
     */
    private static int[][] modeTable;
    /**
     * Key sequence watched on the main menu. Typing all of it in order toggles menuOpen.
     */
    private static int[] keyCodesA;
    /**
     * Second key sequence, checked only while menuOpen is true. Finishing it sets the flags in all
     * 4 rows and 3 columns and then stores the unlocks.
     */
    private static int[] cornerIds;
    /**
     * Key sequence checked in race state 47 while menuOpen is true. Finishing it puts the player
     * past the last lap in position 0.
     */
    private static int[] raceCheatCodes;
    static Graphics screenGraphics = null;
    static Graphics backGraphics = null;
    private static DirectGraphics directGraphics = null;
    private static long startTime;
    /**
     * Per-key state indexed by key number. A negative value means the key is down this frame.
     * Throughout the states, index 14 acts as back, and 6 or 13 act as confirm.
     */
    static byte[] keyStates;
    /**
     * Action table built in state 4 and read in state 6. It maps a key index to the action code
     * passed to DeviceCheck.handleKey, and it is set to null once that call returns true.
     */
    private static byte[] byteBuffer;
    /**
     * States test this flag to run their entry work, such as resetting cursors, starting music and
     * building buffers, before the per-frame code runs.
     */
    private static boolean battleMode;
    private static boolean pendingExit;
    private static boolean paused = false;
    private static long currentTime;
    private static boolean paused2 = false;
    private static int frameCounter = 0;
    /**
     * Raw frame tick count. frameDelta2 is derived from it at the start of every update.
     */
    private static int frameTicks = 0;
    private static long frameTime = 0L;
    private static long blinkTimer = 0L;
    /**
     * Selects the switch branch that updateState runs this frame.
     */
    private static int gameState;
    /**
     * State 14 compares it with 19 and 10 to decide its entry cleanup, and state 67 returns to it
     * when exit is cancelled.
     */
    private static int previousState;
    /**
     * Target that gotoNextState moves to. State 27 writes it directly to choose where the results
     * screen leads.
     */
    private static int nextState;
    /**
     * Race state that was active when the pause menu opened. State 33 resumes it.
     */
    private static int savedState;
    /**
     * Sub-step counter inside the current state. Splash, loading, race intro and results all
     * advance it to spread their work over several frames.
     */
    private static byte frameCounter2;
    /**
     * Request for a full repaint. States test it to redraw everything and reset their cursors,
     * then clear it.
     */
    private static boolean needsRedraw;
    private static boolean gameInProgress;
    static int frameDelta2;
    private static Graphics bufferGraphics;
    private static Image buffer;
    private static long lastTime;
    private static Image backImage;
    private static Image backgroundImage;
    private static Image logoImage;
    private static String statusText;
    /**
     * Selected row per menu level. Confirmation dialogs use level menuLevel + 1, so the cursor of
     * the menu that opened them is kept.
     */
    private static int[] cursors;
    private static boolean resumeFlag;
    /**
     * Per-menu-level repaint request. Each state clears its own entry after drawing.
     */
    private static boolean[] dirtyFlags;
    private static int[] savedCursors;
    private static int menuLevel;
    private static int menuDelay;
    private static byte[] saveBuffer;
    static int difficulty;
    private static int[] tempValues = new int[3];
    private static int temp;
    private static boolean attacking;
    static boolean busy;
    /**
     * Race statistics array, despite its name. 0 holds the placing bonus, 2 the score margin, 14
     * the sum of 0, 9 and 1, 16 a count of levelData entries reached by the wave counter, and 20
     * the race time in mode 1.
     */
    static int[] cooldownTimers;
    private static String creditsLine;
    private static int lineEnd;
    private static int menuCursor;
    private static int scrollOffset;
    private static boolean flagM;
    private static byte currentTab;
    private static int cursorX;
    private static int cursorYBase;
    private static byte[][][] animFrames;
    /**
     * Entries grouped by index. Element 2 of each entry is compared with currentWave when the wave
     * advances in state 27.
     */
    private static int[][][] levelData;
    private static int accumulator;
    /**
     * Holds the values set by the wave counter on the results screen, together with bonusCount and
     * currentWave.
     */
    private static int[] auxCounters;
    private static boolean flagO;
    static boolean altToggle;
    static int difficulty2;
    private static boolean firstRun = true;
    private static int bonusTicks;
    private static int bonusCount;
    private static byte currentWave = 1;
    static int currentSpeed;
    static int maxSpeed;
    private static long resultTimer;
    /**
     * Bit flags ORed in by the race code. 0x80000 is set on a good launch, 0x40000 when the race
     * starts or the vertical offset falls below the threshold, and 0x20000 when it rises to or
     * past it.
     */
    static int dirtyMask;
    private static int launchValue;
    private static SpriteFont[] activeSprites;
    static int respawnTimer;
    static SpriteFont[] textRenderers;
    private static int slowMotionTimer;
    private static boolean slowMotion;
    private static String loadingText;
    /**
     * Camera settings that state 47 blends over 6000 time units toward the target of
     * player.cameraMode, using the arrays below.
     */
    static int cameraHeight;
    private static int cameraDistance;
    private static int shakeAmount;
    private static int lastCheckpoint;
    static int cameraBlendTime;
    private static int[] auxValues;
    private static int cameraAngle;
    private static byte[] stateBytes;
    private static int[] cameraDistances;
    private static int[] cameraHeights;
    private static int[] cameraAngles;
    static RaceCar player;
    /**
     * Finishing place, where 0 is first. It chooses the result message, the position sprite frame
     * and the placing bonus.
     */
    static int racePosition;
    private static int introTimer;
    static int lapsTotal;
    private static int cheatIndex;
    private static int cursorY;
    private static boolean menuOpen;
    /**
     * Score added to cooldownTimers[2] when a race ends, in modes other than 1 and 2.
     */
    static int timeBonus;
    private static Image iconImage;
    private static int creditsImageRow;
    private static boolean resultApplied;
    private static boolean hasExtra;
    private static boolean stateChanged;
    private static boolean musicStarted;
    public static boolean dirty;
    private static boolean flagB;
    private static boolean downPressed;
    private static boolean leftArrowActive;
    private static boolean flagE;
    private String titleLine = "";
    private String subtitleLine = "";
    private int titleHeight = 0;
    private int subtitleHeight = 0;
    /**
     * Index of the first visible main menu row, despite its name. It is the scroll position of the
     * 5-row window in state 14.
     */
    private int scoreTotal = 0;
    /**
     * Number of main menu rows shown at once. This is the smaller of 5 and mainMenuItems.length.
     */
    private int visibleItems;
    private static boolean allowAction;
    private Image portrait = null;
    static boolean raceStarted;
    private static int resultFrames;
    private static int scrollSpeed;
    private static boolean loadingDone;
    private static int retryCount;
    private static boolean hasHelp;
    private static boolean hasDetail;
    private static boolean inLevelSelect;
    /**
     * Tick thresholds per wave for the bonus count on the results screen. Reaching
     * waveDelays[currentWave] advances currentWave.
     */
    private static byte[] waveDelays;
    private static int rewardKind;
    private static String cardName;
    private static String cardText;
    /**
     * Limit in mode 1: the race is won when cooldownTimers[20] is at or below it.
     */
    private static int targetTime;
    /**
     * Goal in mode 2: the race is won when timeBonus plus cooldownTimers[19] reaches it.
     */
    private static int targetScore;
    private static int randomTrack;
    private static boolean lastResultWon;
    private static Image[] images;
    private static SpriteFont[] wrapRenderers;
    /**
     * Reward entries, 6 ints each. Element 0 is a kind, element 1 the reward kind and element 2
     * the suffix selector used by state 28.
     */
    private static int[] rewardTable;
    /**
     * Bit field stored by storeUnlocks. Bit 4 is cleared the first time an intro replay is
     * skipped.
     */
    private static int unlockFlags;
    private static int bonusValue;
    private static int lastMenu;
    private static int clearedLevels;
    private static boolean pendingResult;
    private static boolean hasSave;
    private static boolean flagR;
    private static boolean exitRequested;
    private static int[] menuPositions;
    private static int savedSelection;
    private static boolean skipIntro;
    private static int selectedTrack;
    private static int selectedCup;
    private static int cupIndex;
    private static boolean allLevelsOpen;
    private static boolean isRetired;
    /**
     * Decides where the results flow ends: 2 leads to state 69, anything else to state 70. It also
     * picks the reward entry in state 28.
     */
    private static int cardChoice;

    /**
     * Advances the current state by one frame. It first converts ticks into frameDelta2 and may
     * divert a race into the pause menu, then runs the state's branch, and finally clears
     * stateChanged. Some branches return early from the race intro and skip that last step.
     */
    private void updateState() {
        int spare = 0;
        int menuTop = 0;
        int rowHeight = 0;
        // frameDelta2 is four times the tick count, so 50 ticks give 200. Every timer below counts
        // in these units: intro, respawn, slow motion, results pacing and camera blend.
        frameDelta2 = frameTicks << 2;
        // in-race states open the pause menu when the game is interrupted or fire is pressed
        if (gameState >= 47 && gameState < 67 && gameState != 52 && !busy && (gameInProgress || keyStates[13] < 0)) {
            // The race state is remembered so that resuming from the pause menu (state 33) returns
            // to it. pauseGame runs only when the pause came from the fire key and not from
            // gameInProgress.
            savedState = gameState;
            if (!gameInProgress) {
                pauseGame();
            }
            setState(34);
            clearKeys();
        }
        switch (gameState) {
            case 0:
                // Three-frame reset. Frame 0 paints the backdrop and stops all sound, frame 1 lets
                // that frame be shown, and the third frame moves to state -1.
                if (frameCounter2 == 0) {
                    fillGradient(backGraphics, 0, 0, 128, 64, -16777216, -7204848, 2);
                    screenGraphics.setColor(0);
                    fillRect(0, 64, 128, 64);
                    ResourceManager.stopAll();
                    frameCounter2++;
                    break;
                }
                if (frameCounter2 == 1) {
                    frameCounter2++;
                    break;
                }
                setState(-1);
                break;
            case 1:
                {
                    // Clears the screen and loads one image from resource "/3" into backImage,
                    // which state 2 shows once and then drops.
                    screenGraphics.setColor(0);
                    fillRect(0, 0, 128, 128);
                    Thread.yield();
                    ResourceManager.openResource("/3");
                    backImage = ResourceManager.readImage(0);
                    ResourceManager.closeStream();
                    setState(2);
                    break;
                }
            case 2:
                {
                    long elapsed;
                    // Absolute time since the last stage mark. If the clock steps backwards, the
                    // waits below still measure the size of the gap.
                    if ((elapsed = currentTime - lastTime) < 0L) {
                        elapsed = -elapsed;
                    }
                    setClipRows(0, 128);
                    if (frameCounter2 == 0 || needsRedraw && frameCounter2 <= 5) {
                        screenGraphics.setColor(0);
                        fillRect(0, 0, 128, 128);
                        screenGraphics.drawImage(backImage, 64, 64, 3);
                        backImage = null;
                        needsRedraw = false;
                    }
                    // Splash sequence. Stage 0 stamps the time, 1 initialises the device check and
                    // loads the save and the data, 2 loads the string table, 3 the font, and 4
                    // builds the scrolling buffer. Stage 5 waits 1500 units, 6 scrolls, and 7
                    // waits 3000 units before freeing everything and opening state 12.
                    if (frameCounter2 == 0) {
                        lastTime = currentTime;
                        frameCounter2++;
                        break;
                    }
                    if (frameCounter2 == 1) {
                        DeviceCheck.init(GloftFGT3.instance, GloftFGT3.display);
                        loadSaveData();
                        initData();
                        frameCounter2++;
                        break;
                    }
                    if (frameCounter2 == 2) {
                        ResourceManager.openResource("/6");
                        ResourceManager.loadSingleEntry(0);
                        statusText = ResourceManager.entryAsString(0);
                        ResourceManager.loadEntryTable(1, 0);
                        ResourceManager.closeStream();
                        frameCounter2++;
                        break;
                    }
                    if (frameCounter2 == 3) {
                        ResourceManager.openResource("/9");
                        loadFont(0);
                        ResourceManager.closeStream();
                        frameCounter2++;
                        break;
                    }
                    if (frameCounter2 == 4) {
                        ResourceManager.openResource("/4");
                        portrait = ResourceManager.readImage(3);
                        ResourceManager.closeStream();
                        titleLine = wrapText(ResourceManager.entryAsString(58), 0, 122);
                        textRenderers[0].measureText(titleLine);
                        titleHeight = SpriteFont.totalHeight;
                        subtitleLine = wrapText(new StringBuffer().append(ResourceManager.entryAsString(61))
                                .append(ResourceManager.entryAsString(62)).toString(), 0, 108);
                        textRenderers[0].measureText(subtitleLine);
                        subtitleHeight = SpriteFont.totalHeight;
                        // Buffer height is the title, a 10 pixel gap, the portrait, the subtitle
                        // and a 15 pixel margin. A 20 pixel title, 40 pixel portrait and 30 pixel
                        // subtitle give 115.
                        int bufferHeight = titleHeight + 10 + portrait.getHeight() + subtitleHeight + 15;
                        bufferGraphics = (buffer = Image.createImage(128, bufferHeight)).getGraphics();
                        // The drawing up to endBufferDraw is meant for buffer, which stage 6 then
                        // blits onto the screen with drawImage.
                        beginBufferDraw();
                        setClipRows(0, bufferHeight);
                        screenGraphics.setColor(16777215);
                        fillRect(0, 0, 128, 128);
                        textRenderers[0].setCurrentPalette(1);
                        drawText(titleLine, 64, 5, 17);
                        // Layout inside the buffer: the title at 5, the portrait 10 pixels below
                        // the title, and the subtitle 5 pixels below the portrait.
                        int y = 5 + (titleHeight + 10);
                        screenGraphics.drawImage(portrait, 64, y, 17);
                        int subtitleY = y + (portrait.getHeight() + 5);
                        drawText(subtitleLine, 64, subtitleY, 17);
                        endBufferDraw();
                        saveProgress();
                        frameCounter2++;
                        break;
                    }
                    if (frameCounter2 == 5 && elapsed > 1500L) {
                        scrollOffset = 0;
                        frameCounter2++;
                        lastTime = currentTime;
                        break;
                    }
                    if (frameCounter2 == 6) {
                        // The draw position is read before the decrement, so it trails
                        // scrollOffset by one frame. Scrolling begins only 3000 units into this
                        // stage and moves 2 pixels per frame.
                        int y = scrollOffset;
                        if (elapsed > 3000L) {
                            scrollOffset -= 2;
                        }
                        screenGraphics.drawImage(buffer, 0, y, 0);
                        // Stops once the buffer's bottom edge is within 130. For a 200 pixel
                        // buffer that is at y -70, after 35 moves.
                        if (y + buffer.getHeight() <= 130) {
                            frameCounter2++;
                            lastTime = currentTime;
                        }
                        break;
                    }
                    if (frameCounter2 == 7 && elapsed > 3000L) {
                        backImage = null;
                        portrait = null;
                        ResourceManager.openResource("/4");
                        images[4] = ResourceManager.readImage(4);
                        ResourceManager.closeStream();
                        buffer = null;
                        bufferGraphics = null;
                        setState(12);
                    }
                    break;
                }
            case 4:
                (byteBuffer = new byte[15])[0] = 0;
                byteBuffer[3] = 21;
                byteBuffer[9] = 32;
                byteBuffer[5] = 23;
                byteBuffer[7] = 24;
                byteBuffer[6] = 25;
                byteBuffer[3] = 21;
                byteBuffer[5] = 23;
                byteBuffer[6] = 25;
                byteBuffer[7] = 24;
                byteBuffer[9] = 32;
                byteBuffer[11] = 0;
                byteBuffer[13] = 25;
                byteBuffer[14] = 26;
                hasSave = true;
                // Font 0 is released here. States 10 and 12 reload it if it is null before they
                // draw again.
                textRenderers[0].releaseBuffers();
                textRenderers[0] = null;
                storeUnlocks();
                DeviceCheck.setStatus(ResourceManager.entryAsString(2));
                // Queues state 6 behind the resource loading in state 11.
                setStateThen(11, 6);
                backgroundImage = null;
                logoImage = null;
                break;
            case 6:
                {
                    byte action = 0;
                    // Every key that is down overwrites action, so the highest listed key wins.
                    for (int key = 0; key != byteBuffer.length; key++) {
                        if (keyStates[key] < 0) {
                            action = byteBuffer[key];
                        }
                    }
                    // Keys 6 or 13 force action 25. Key 14 gives 26 only when neither of them is
                    // down.
                    if (keyStates[6] >= 0 && keyStates[13] >= 0) {
                        if (keyStates[14] < 0) {
                            action = 26;
                        }
                    } else {
                        action = 25;
                    }
                    DeviceCheck.drawCheck(screenGraphics);
                    // Once DeviceCheck accepts an action, the table is freed and the main menu is
                    // loaded through state 10.
                    if (DeviceCheck.handleKey(action)) {
                        byteBuffer = null;
                        setStateThen(10, 14);
                    }
                    // Lets the menu music start again the next time the main menu is entered.
                    firstRun = true;
                    break;
                }
            case 10:
                // The loading screen needs font 0 and may follow a state that released it.
                if (textRenderers[0] == null) {
                    ResourceManager.openResource("/9");
                    loadFont(0);
                    ResourceManager.closeStream();
                }
                if (needsRedraw) {
                    setClipRows(0, 128);
                    fillGradient(backGraphics, 0, 0, 128, 64, -16777216, -7204848, 2);
                    screenGraphics.setColor(0);
                    fillRect(0, 64, 128, 128);
                }
                drawLoading(frameCounter2, needsRedraw);
                needsRedraw = false;
                // Frame 0 only draws. After that loadStep receives the frame number until it
                // returns true. The font is then released, keys are cleared so a held key does not
                // act on the next screen, and the queued state is entered with a full repaint.
                if (frameCounter2 > 0 && loadStep(frameCounter2)) {
                    releaseFont(0);
                    clearKeys();
                    gotoNextState();
                    needsRedraw = true;
                    break;
                }
                frameCounter2++;
                break;
            // Drops the off-screen buffer before loading more resources, then continues to the
            // state queued by setStateThen.
            case 11:
                buffer = null;
                bufferGraphics = null;
                loadNextResources();
                gotoNextState();
                break;
            case 12:
                {
                    ResourceManager.openResource("/11");
                    loadSound(0, true);
                    loadSound(1, true);
                    ResourceManager.closeStream();
                    if (needsRedraw) {
                        // On entry the cursor starts on row 1, at y 54 + 15 = 69.
                        cursors[menuLevel] = 1;
                        setCursorPosition(24, 54 + cursors[menuLevel] * 15);
                    }
                    if (dirtyFlags[menuLevel] || needsRedraw) {
                        setClipRows(0, 128);
                        fillGradient(backGraphics, 0, 0, 128, 64, -16777216, -7204848, 2);
                        screenGraphics.setColor(0);
                        fillRect(0, 64, 128, 64);
                        screenGraphics.setColor(16777215);
                        screenGraphics.drawRect(20, 40, 88, 48);
                        textRenderers[0].setCurrentPalette(2);
                        drawTextId(49, 64, 29, 3);
                        textRenderers[0].setCurrentPalette(0);
                        for (int item = 0; item < 2; item++) {
                            if (item == cursors[menuLevel]) {
                                moveCursor(55, 54 + item * 15 + 2);
                                drawCursor(34, cursorYBase - 7);
                            }
                            drawTextId(item + 47, 63, 54 + item * 15, 3);
                        }
                        drawSoftKeys(true, false);
                        needsRedraw = false;
                        dirtyFlags[menuLevel] = false;
                    }
                    // The chosen row becomes difficulty2, which later states use as a sound
                    // switch: music plays only when it is nonzero. altToggle mirrors row 1.
                    if (handleMenuInput(0, 2)) {
                        difficulty2 = cursors[menuLevel];
                        if (cursors[menuLevel] == 1) {
                            altToggle = true;
                        } else {
                            altToggle = false;
                        }
                        setStateThen(10, 13);
                    }
                    break;
                }
            case 13:
                if (frameCounter2 == 0) {
                    // Starts music only once per visit, because firstRun is cleared here and set
                    // again by states 6 and 32.
                    if (difficulty2 != 0 && firstRun) {
                        ResourceManager.playSound(0, 1);
                        firstRun = false;
                    }
                    setClipRows(0, 128);
                    drawBackground();
                    drawLogo();
                    // blinking prompt
                    if ((blinkTimer & 0x1ffL) <= 255L) {
                        drawTextId(1, 64, 110, 33);
                    }
                    drawTextId(52, 64, 124, 33);
                    // Confirm stores 4000 in temp and moves to frame 1. Frame 1 sees temp above 0
                    // and then zeroes it, so state 14 opens on the frame after that, one frame of
                    // delay.
                    if (keyStates[6] < 0) {
                        temp = 4000;
                        frameCounter2++;
                    }
                    break;
                }
                if (temp <= 0) {
                    setState(14);
                    backgroundImage = null;
                }
                temp = 0;
                break;
            case 14:
                // cheat key sequences
                if (keyStates[keyCodesA[cheatIndex]] < 0) {
                    cheatIndex++;
                } else if (isAnyKeyDown()) {
                    cheatIndex = 0;
                }
                if (cheatIndex == keyCodesA.length) {
                    cheatIndex = 0;
                    menuOpen = !menuOpen;
                }
                if (menuOpen) {
                    // Same matching rule as the first sequence, but only while menuOpen is true.
                    if (keyStates[cornerIds[cursorY]] < 0) {
                        cursorY++;
                    } else if (isAnyKeyDown()) {
                        cursorY = 0;
                    }
                    if (cursorY == cornerIds.length) {
                        cursorY = 0;
                        // Each of the 4 rows is cleared and then all 3 of its columns are set.
                        // storeUnlocks then saves the result.
                        for (int rowIndex = 0; rowIndex < 4; rowIndex++) {
                            markRow(rowIndex, false);
                            for (int column = 0; column < 3; column++) {
                                setFlagAt(rowIndex, column);
                            }
                        }
                        storeUnlocks();
                    }
                }
                // Entry work: stop the credits music, start the menu music once, release the font
                // after loading, reset the scroll window unless a game is in progress, and size
                // the window to at most 5 rows.
                if (battleMode) {
                    if (previousState == 19) {
                        ResourceManager.stopAll();
                    }
                    if (difficulty2 != 0 && firstRun) {
                        ResourceManager.playSound(0, 1);
                        firstRun = false;
                    }
                    if (previousState == 10) {
                        releaseFont(0);
                    }
                    if (!gameInProgress) {
                        scoreTotal = 0;
                    }
                    if (mainMenuItems.length > 5) {
                        visibleItems = 5;
                    } else {
                        visibleItems = mainMenuItems.length;
                    }
                    dirtyFlags[menuLevel] = true;
                    beginBufferDraw();
                    dirty = false;
                    // allowAction is the inverse of allLevelsOpen and is checked again when
                    // leaving the credits.
                    if (allLevelsOpen) {
                        allowAction = false;
                    } else {
                        allowAction = true;
                    }
                }
                textRenderers[0].setCurrentPalette(0);
                if (dirtyFlags[menuLevel] || needsRedraw) {
                    if (battleMode) {
                        setupLayout(-1, 265, menuPositions);
                        drawBackground();
                        drawSoftKeys(true, true);
                        endBufferDraw();
                    }
                    // The cached menu backdrop is copied to the screen before the rows are drawn
                    // over it.
                    if (dirtyFlags[menuLevel] || !hasSave) {
                        flushBuffer();
                    }
                    // Each visible row is a 16 pixel band of two 7 pixel bars in different shades.
                    // With the window starting at 1, row 3 sits at y 45 + 32 = 77.
                    for (int row = scoreTotal; row < scoreTotal + visibleItems; row++) {
                        int y = 45 + (row - scoreTotal << 4);
                        setColor(8289918);
                        fillBar(23, y - 5, 82, 7);
                        setColor(6643808);
                        fillBar(23, y - 5 + 7, 82, 7);
                    }
                    if (dirtyFlags[menuLevel] || gameInProgress) {
                        if (battleMode) {
                            // The first time allLevelsOpen is seen, the cursor jumps to row 4 and
                            // isRetired is stored, so the jump happens only once.
                            if (allLevelsOpen && !isRetired) {
                                isRetired = true;
                                storeUnlocks();
                                cursors[menuLevel] = 4;
                            } else {
                                cursors[menuLevel] = 0;
                            }
                        }
                        moveCursor(23, 45 + (cursors[0] - scoreTotal << 4));
                        drawCursor(23, 45 + cursorYBase - 50);
                    }
                    activeSprites[13].drawFrame(screenGraphics, 4, 64, 35, 0);
                    for (int row = scoreTotal; row < scoreTotal + visibleItems; row++) {
                        int y = 45 + (row - scoreTotal << 4) - 1;
                        // For rows within range this equals row. When the cursor is past the last
                        // index, the rows shift by the overflow; with 6 items and the cursor on 6,
                        // each row shows the next item.
                        int itemIndex = (row + 2 - 2 + mainMenuItems.length) % mainMenuItems.length;
                        if (cursors[menuLevel] >= mainMenuItems.length) {
                            itemIndex += cursors[menuLevel] - mainMenuItems.length + 1;
                        }
                        int palette;
                        if (DeviceCheck.isSupported() && mainMenuItems[itemIndex] == mainMenuItems[4]) {
                            palette = 2;
                        } else {
                            palette = 0;
                        }
                        drawPaletteText(ResourceManager.entryAsString(mainMenuItems[itemIndex]), 64, y, palette);
                    }
                    activeSprites[13].drawFrame(screenGraphics, 6, 64, 123, 0);
                    drawSoftKeys(true, false);
                    needsRedraw = false;
                    dirtyFlags[menuLevel] = false;
                }
                // Row 0 starts a quick race. It picks a random track, saves the selection, sets
                // flagM so the race returns to this menu, uses mode 0 and goes to state 30. Other
                // rows open their own menu.
                if (handleMenuInput(menuLevel, mainMenuItems.length)) {
                    if (cursors[menuLevel] == 0) {
                        randomTrack = ResourceManager.randomRange(0, 3);
                        saveBuffer[0] = (byte) savedSelection;
                        flagM = true;
                        difficulty = 0;
                        lastResultWon = false;
                        setState(30);
                    } else {
                        openMenu(cursors[menuLevel]);
                    }
                }
                // After an upward move the up arrow is highlighted and the window follows the
                // cursor. Wrapping to the last item moves the window to the end; with 7 items and
                // 5 visible it starts at 2.
                if (flagB) {
                    activeSprites[13].drawFrame(screenGraphics, 5, 64, 35, 0);
                    if (cursors[0] < scoreTotal && scoreTotal > 0) {
                        scoreTotal--;
                    }
                    if (cursors[0] == mainMenuItems.length - 1) {
                        scoreTotal = mainMenuItems.length - visibleItems;
                    }
                }
                // After a downward move the window scrolls when the cursor leaves its bottom, and
                // wrapping to row 0 moves it back to the top.
                if (downPressed) {
                    activeSprites[13].drawFrame(screenGraphics, 7, 64, 123, 0);
                    if (cursors[0] >= scoreTotal + visibleItems && scoreTotal + visibleItems < mainMenuItems.length) {
                        scoreTotal++;
                    }
                    if (cursors[0] == 0) {
                        scoreTotal = 0;
                    }
                }
                // Back on the main menu asks to exit through state 67.
                if (getPressedKey() == 14) {
                    setState(67);
                }
                break;
            case 15:
                // Row 0 of the confirmation goes back. Any other row continues to state 21.
                if (showConfirm(451, menuLevel, true)) {
                    if (cursors[menuLevel] == 0) {
                        goBack();
                        break;
                    }
                    setState(21);
                }
                break;
            case 17:
                {
                    // Set when toggleOption reports a change, so that the menu is redrawn on the
                    // next frame.
                    boolean toggled = false;
                    if (needsRedraw || dirtyFlags[menuLevel]) {
                        if (battleMode) {
                            cursors[menuLevel] = 0;
                        }
                        // currentTab is reused as the number of rows to draw. The last option row
                        // stays hidden until clearedLevels or lastMenu is nonzero.
                        if (clearedLevels == 0 && lastMenu == 0) {
                            currentTab = (byte) (levels.length - 1);
                        } else {
                            currentTab = (byte) levels.length;
                        }
                        setClipRows(0, 128);
                        fillGradient(backGraphics, 0, 0, 128, 64, -16777216, -7204848, 2);
                        screenGraphics.setColor(0);
                        fillRect(0, 64, 128, 128);
                        drawTitle(5, 62, 1);
                        drawSoftKeys(true, true);
                        needsRedraw = false;
                        dirtyFlags[menuLevel] = false;
                        moveCursor(19, 40 + cursors[menuLevel] * 14);
                        drawCursor(cursorX - 8, cursorYBase - 4);
                        activeSprites[13].drawFrame(screenGraphics, 4, 64, 28, 0);
                        textRenderers[0].setCurrentPalette(0);
                        for (int item = 0; item < currentTab; item++) {
                            int valueText = -1;
                            if (levels[item] == 14) {
                                valueText = difficulty2 == 0 ? 17 : 18;
                            }
                            if (levels[item] == 437) {
                                valueText = altToggle ? 18 : 17;
                            }
                            if (levels[item] == 15) {
                                valueText = flagO ? 22 : 23;
                            }
                            // Option rows with a value show the label, a space and the value text.
                            // Other rows show only the label.
                            if (valueText != -1) {
                                drawString(new StringBuffer().append(ResourceManager.entryAsString(levels[item]))
                                        .append(" ").append(ResourceManager.entryAsString(valueText)).toString(),
                                        64, 40 + item * 14, 3);
                            } else {
                                drawTextId(levels[item], 64, 40 + item * 14, 3);
                            }
                        }
                        activeSprites[13].drawFrame(screenGraphics, 6, 64, 40 + currentTab * 14, 0);
                    }
                    if (handleMenuInput(menuLevel, currentTab)) {
                        // The last row opens menu 2, and every other row toggles its setting in
                        // place.
                        if (cursors[menuLevel] == levels.length - 1) {
                            openMenu(2);
                        } else {
                            toggled = toggleOption(cursors[menuLevel]);
                        }
                    }
                    if (flagB) {
                        activeSprites[13].drawFrame(screenGraphics, 5, 63, 28, 0);
                    }
                    if (downPressed) {
                        activeSprites[13].drawFrame(screenGraphics, 7, 64, 40 + currentTab * 14, 0);
                    }
                    dirtyFlags[menuLevel] = dirtyFlags[menuLevel] || toggled;
                    if (keyStates[14] < 0) {
                        goBack();
                    }
                    break;
                }
            case 18:
                {
                    if (needsRedraw) {
                        if (battleMode) {
                            cursors[menuLevel] = 0;
                        }
                        dirtyFlags[menuLevel] = true;
                        needsRedraw = false;
                        setClipRows(0, 128);
                    }
                    if (dirtyFlags[menuLevel]) {
                        beginBufferDraw();
                        setClipRows(0, 128);
                        fillGradient(backGraphics, 0, 0, 128, 64, -16777216, -7204848, 2);
                        screenGraphics.setColor(0);
                        fillRect(0, 64, 128, 64);
                        drawTitle(6, 62, 1);
                        textRenderers[0].setCurrentPalette(0);
                        drawSoftKeys(false, true);
                        // The shared renderer's line metric is set to 3 for this wrapped page and
                        // restored right after. Other screens using textRenderers[0] would keep
                        // the changed spacing if it were not restored.
                        short originalHeight = textRenderers[0].lineMetrics[1];
                        textRenderers[0].lineMetrics[1] = 3;
                        drawText(textRenderers[0].wrapText(ResourceManager.entryAsString(cardRecords[cursors[menuLevel]]),
                                -1, -1, 94), 64, 64, 3);
                        textRenderers[0].lineMetrics[1] = originalHeight;
                        activeSprites[13].drawFrame(screenGraphics, 0, 6, 76, 0);
                        activeSprites[13].drawFrame(screenGraphics, 2, 122, 76, 0);
                        textRenderers[0].setCurrentPalette(0);
                        // The page counter is 1-based: index 0 of 8 shows 1/8.
                        textRenderers[0].drawAlignedText(screenGraphics, new StringBuffer().append(cursors[menuLevel] + 1)
                                .append("/").append(cardRecords.length).toString(), 64, 122, 3);
                        endBufferDraw();
                        dirtyFlags[menuLevel] = false;
                    }
                    // The cached page is copied every frame, and the arrows are drawn over it so
                    // their highlighted frames can change without a page redraw.
                    flushBuffer();
                    drawPageArrows();
                    // Left and right page through cardRecords. leftArrowActive and flagE choose
                    // the highlighted arrow frames drawn just after.
                    handlePageInput(menuLevel, cardRecords.length, 0, 0, 5, 7);
                    if (leftArrowActive) {
                        activeSprites[13].drawFrame(screenGraphics, 1, 6, 76, 0);
                    }
                    if (flagE) {
                        activeSprites[13].drawFrame(screenGraphics, 3, 122, 76, 0);
                    }
                    if (keyStates[14] < 0) {
                        goBack();
                    }
                    break;
                }
            case 19:
                {
                    // Restarts the credits music whenever it has stopped, while entry work runs.
                    if (battleMode && !ResourceManager.isSoundPlaying(0)) {
                        ResourceManager.playSound(0, 100);
                    }
                    if (needsRedraw) {
                        setClipRows(0, 128);
                        screenGraphics.setColor(0);
                        fillRect(0, 0, 128, 128);
                        if (DeviceCheck.isSupported() && allLevelsOpen && allowAction) {
                            drawSoftKeys(true, false);
                        } else {
                            drawSoftKeys(false, true);
                        }
                        // Entry work: the text cursor starts at entry 53, no image row is pending,
                        // and the 120 pixel ring buffer is cleared to black.
                        if (battleMode) {
                            setupLayout(-1, 7, menuPositions);
                            creditsImageRow = -1;
                            menuCursor = 53;
                            lineEnd = 0;
                            creditsLine = ResourceManager.entryAsString(menuCursor);
                            scrollOffset = -1;
                            beginBufferDraw();
                            setClipRows(0, 128);
                            screenGraphics.setColor(0);
                            fillRect(0, 0, 128, 128);
                            endBufferDraw();
                        }
                        needsRedraw = false;
                    }
                    // the credits buffer is a ring of 12 text rows, each 10 pixels high
                    int position;
                    // position moves by scrollSpeed around the 120 pixel ring, and row is the 10
                    // pixel slot under it. From 118 at speed 3, position becomes 1 and row 0,
                    // which is different from the old row 11, so row 0 is rendered.
                    int row = (position = (scrollOffset + scrollSpeed) % 120) / 10;
                    if (scrollOffset / 10 != row) {
                        // A new text entry is fetched only after the current line is used up and
                        // no image is pending. Entry 54 gets the MIDlet-Version property appended,
                        // or 0.0.0 when it is missing. Reaching entry 60 reserves the new row for
                        // iconImage.
                        if (lineEnd >= creditsLine.length() && creditsImageRow <= 0) {
                            if (++menuCursor == 60) {
                                creditsImageRow = row;
                            }
                            // After entry 256 no more text is loaded, but menuCursor still rises
                            // once per empty row. Blank rows therefore scroll until it passes 267,
                            // which ends the credits 11 rows later.
                            if (menuCursor <= 256) {
                                creditsLine = null;
                                String line = ResourceManager.entryAsString(menuCursor);
                                if (menuCursor == 54) {
                                    String appProperty;
                                    if ((appProperty = ((MIDlet) GloftFGT3.instance).getAppProperty("MIDlet-Version")) == null
                                            || appProperty.length() == 0) {
                                        appProperty = "0.0.0";
                                    }
                                    line = new StringBuffer().append(line).append(" ").append(appProperty).toString();
                                }
                                creditsLine = line;
                                lineEnd = 0;
                            }
                        }
                        beginBufferDraw();
                        int currentRow = row;
                        int rowY = row * 10;
                        fillRect(0, rowY, 128, 10);
                        if (menuCursor <= 256) {
                            // The icon spans two slots. It is drawn clipped to each slot in turn,
                            // and the pending mark is cleared after the second one.
                            if (creditsImageRow >= 0) {
                                if ((currentRow - creditsImageRow + 12) % 12 < 2) {
                                    setClipRows(rowY, 10);
                                    int imageY = creditsImageRow * 10 % 120 + 10;
                                    screenGraphics.drawImage(iconImage, 64, imageY, 3);
                                    setClipRows(0, 128);
                                }
                                if ((currentRow - creditsImageRow + 12) % 12 >= 1) {
                                    creditsImageRow = -1;
                                }
                            } else {
                                int start;
                                // Leading spaces are skipped, and findWrapPoint finds how much
                                // fits in 118 pixels. The rest of the line goes into the following
                                // slots.
                                for (start = lineEnd; start < creditsLine.length() && creditsLine.charAt(start) == ' '; start++) {}
                                lineEnd = findWrapPoint(creditsLine, 0, start, 118);
                                textRenderers[0].setCurrentPalette(0);
                                drawString(creditsLine.substring(start, lineEnd), 64, rowY, 17);
                            }
                        }
                        endBufferDraw();
                    }
                    scrollOffset = position;
                    // The 90 pixel window from y 23 to 113 shows ring positions position-90 to
                    // position. When position is under 90 the segment wraps, so its upper part
                    // comes from the end of the buffer. At position 40, y 23 to 73 shows buffer
                    // rows 70 to 120 and y 73 to 113 shows rows 0 to 40.
                    if (position < 90) {
                        setClipRows(23, 90 - position);
                        screenGraphics.drawImage(buffer, 0, 23 - position - 30, 0);
                    }
                    int visible = Math.min(position, 90);
                    setClipRows(113 - visible, visible);
                    screenGraphics.drawImage(buffer, 0, 113 - position, 0);
                    setClipRows(0, 128);
                    drawTitle(7, 64, 1);
                    screenGraphics.setColor(0);
                    fillRect(57, 12, 14, 11);
                    fillRect(57, 113, 14, 15);
                    activeSprites[13].drawFrame(screenGraphics, 4, 64, 17, 0);
                    activeSprites[13].drawFrame(screenGraphics, 6, 64, 122, 0);
                    // The credits end after the last blank row, or on a key: confirm keys when the
                    // hint screen is available, otherwise back.
                    if (menuCursor > 267 || (DeviceCheck.isSupported() && allLevelsOpen && allowAction
                            ? keyStates[6] < 0 || keyStates[13] < 0 : keyStates[14] < 0)) {
                        // The first time all levels are open, the hint screen (state 52) follows
                        // when it is available. Otherwise the menu is reset to its top.
                        if (allLevelsOpen && !isRetired) {
                            if (DeviceCheck.isSupported() && allLevelsOpen && allowAction) {
                                setState(52);
                            } else {
                                setState(14);
                                menuLevel = 0;
                                cursors[menuLevel] = 0;
                                menuDelay = 0;
                            }
                        } else {
                            // A normal exit goes back. If back was not pressed, the credits
                            // restart one menu level deeper with a short input delay.
                            goBack();
                            if (keyStates[14] >= 0) {
                                menuLevel++;
                                menuDelay = 10;
                                setState(19);
                            }
                        }
                    }
                    // Down speeds the scroll up to 3 pixels per frame, and up slows it to 1. The
                    // arrow frame is highlighted on the frame of the change.
                    if (scrollSpeed != 3 && (keyStates[9] < 0 || keyStates[9] < 0)) {
                        activeSprites[13].drawFrame(screenGraphics, 7, 64, 122, 0);
                        scrollSpeed = 3;
                        break;
                    }
                    if (scrollSpeed != 1 && (keyStates[3] < 0 || keyStates[3] < 0)) {
                        activeSprites[13].drawFrame(screenGraphics, 5, 64, 17, 0);
                        scrollSpeed = 1;
                    }
                    break;
                }
            case 21:
                // These resets and the save run on every frame this state is active, until the
                // confirmation returns true and goBack leaves.
                flagR = false;
                exitRequested = false;
                resetProgress();
                saveProgress();
                selectedCup = 0;
                savedSelection = 0;
                selectedTrack = 0;
                flagO = true;
                if (showConfirm(452, menuLevel, false)) {
                    goBack();
                }
                break;
            case 24:
                // Row 0 leads to state 43 and any other row to state 42.
                if (showConfirm(455, menuLevel, true)) {
                    if (cursors[menuLevel] == 0) {
                        setState(43);
                        break;
                    }
                    setState(42);
                }
                break;
            case 27:
                {
                    if (needsRedraw) {
                        setClipRows(0, 128);
                        // Entry work: the race is reset, but the wave counter and bonus fields are
                        // saved first and put back afterwards so the results can still count them.
                        // currentTab is set to -1 so that row 0 is drawn.
                        if (battleMode) {
                            dirtyFlags[menuLevel] = true;
                            currentTab = -1;
                            frameCounter2 = 0;
                            currentTab = -1;
                            needsRedraw = false;
                            byte savedWave = currentWave;
                            int savedTicks = bonusTicks;
                            int savedCount = bonusCount;
                            resetRace();
                            currentWave = savedWave;
                            bonusTicks = savedTicks;
                            bonusCount = savedCount;
                            // A quick race (flagM) returns to the main menu. Otherwise the result
                            // is applied and saved, and the flow continues to the reward screen
                            // (28) when there is detail or help text, or else to state 69 or 70.
                            if (flagM) {
                                nextState = 14;
                            } else {
                                applyResult(lastResultWon = attacking);
                                saveGame();
                                if (!hasDetail && !hasHelp) {
                                    if (cardChoice == 2) {
                                        nextState = 69;
                                    } else {
                                        nextState = 70;
                                    }
                                } else {
                                    nextState = 28;
                                }
                            }
                            ResourceManager.playSound(-1, 1);
                        }
                    }
                    if (dirtyFlags[menuLevel]) {
                        beginBufferDraw();
                        setClipRows(0, 128);
                        fillGradient(backGraphics, 0, 0, 128, 64, -16777216, -7204848, 2);
                        screenGraphics.setColor(0);
                        fillRect(0, 64, 128, 64);
                        drawTitle(38, 62, 1);
                        drawResultsFrame();
                        endBufferDraw();
                        // Pacing starts again from zero each time the frame is redrawn.
                        accumulator = 0;
                        dirtyFlags[menuLevel] = false;
                    }
                    // one result row appears every 4000 time units
                    int step = (accumulator += frameDelta2) / 4000;
                    if (frameCounter2 == 0) {
                        if (step < modeTable.length && currentTab != step) {
                            beginBufferDraw();
                            currentTab = (byte) step;
                            if (step == modeTable.length - 1) {
                                screenGraphics.setColor(16711680);
                                fillRect(19, 46 + step * 12, 93, 1);
                            }
                            textRenderers[0].setCurrentPalette(2);
                            if (attacking) {
                                drawTextId(457, 64, 22, 3);
                            } else {
                                drawTextId(458, 64, 22, 3);
                            }
                            textRenderers[0].setCurrentPalette(0);
                            drawTextId(modeTable[step][0], 18, 46 + step * 12, 20);
                            drawNumber(cooldownTimers[modeTable[step][2]], 262, 0, 0, 110, 46 + step * 12, 24);
                            textRenderers[0].setCurrentPalette(2);
                            drawNumber(bonusValue, 262, 0, 0, 110, 113, 40);
                            endBufferDraw();
                        }
                        flushBuffer();
                        // One step after the last row, bonusCount is moved into bonusTicks one
                        // unit per frame. When bonusTicks reaches the current wave's delay, that
                        // delay is subtracted and the wave advances. With delay 5, ticks 3 and
                        // count 4, the wave advances after 2 frames, leaving ticks 0 and count 2.
                        if (step >= modeTable.length + 1 && bonusCount > 0 && currentWave < waveDelays.length) {
                            if (--bonusCount >= 0) {
                                bonusTicks++;
                            } else {
                                bonusTicks += 1 + bonusCount;
                            }
                            byte delay = waveDelays[currentWave];
                            if (bonusTicks >= delay) {
                                if (currentWave < waveDelays.length) {
                                    bonusTicks -= delay;
                                    currentWave++;
                                    // Each levelData entry whose wave equals the new wave adds 1
                                    // to cooldownTimers[16].
                                    for (int group = 0; group < levelData.length; group++) {
                                        for (int entry = 0; entry < levelData[group].length; entry++) {
                                            if (levelData[group][entry][2] == currentWave) {
                                                cooldownTimers[16]++;
                                            }
                                        }
                                    }
                                } else {
                                    bonusTicks = waveDelays[waveDelays.length - 1];
                                    bonusCount = 0;
                                }
                            }
                        }
                        // After the last wave, nothing more is counted.
                        if (currentWave >= waveDelays.length) {
                            bonusCount = 0;
                        }
                        if (step >= modeTable.length + 1 && bonusCount <= 0) {
                            drawSoftKeys(true, false);
                        }
                        // Confirm is accepted only after every row is shown and the counting has
                        // finished.
                        if (keyStates[6] >= 0 && keyStates[13] >= 0 || step < modeTable.length + 1 || bonusCount > 0) {
                            break;
                        }
                        buffer = null;
                        bufferGraphics = null;
                        gotoNextState();
                    }
                    break;
                }
            case 28:
                if (needsRedraw) {
                    ResourceManager.stopSounds();
                    needsRedraw = false;
                    setClipRows(0, 128);
                    fillGradient(backGraphics, 0, 0, 128, 64, -16777216, -7204848, 2);
                    screenGraphics.setColor(0);
                    fillRect(0, 64, 128, 64);
                    drawSoftKeys(true, false);
                    textRenderers[0].setCurrentPalette(2);
                    drawTextId(315, 64, 44, 3);
                    drawString(ResourceManager.entryAsString(485), 64, 64, 3);
                    if (hasDetail) {
                        int entry;
                        // Entry index is 6 ints per reward. cardChoice 0 and 1 both give 6 * (3 *
                        // cupIndex + 2), which is 30 for cup 1, and cardChoice 2 gives 6 * (3 *
                        // cupIndex + 4), which is 42.
                        if (cardChoice == 0) {
                            entry = 6 * (3 * cupIndex + 2);
                        } else {
                            entry = 6 * (3 * cupIndex + 2 * cardChoice);
                        }
                        rewardKind = rewardTable[entry + 1];
                        int kind;
                        int prefixText;
                        // The prefix text depends on the kind (5 to 8) or on reward kind 4 or 5.
                        // The suffix depends on element 2, and values outside 0 to 2 keep 364.
                        if ((kind = rewardTable[entry]) >= 5 && kind <= 8 || rewardKind == 4) {
                            prefixText = 447;
                        } else if (rewardKind == 5) {
                            prefixText = 446;
                        } else {
                            prefixText = 445;
                        }
                        int suffixText = 364;
                        switch (rewardTable[entry + 2]) {
                            case 0:
                                suffixText = 362;
                                break;
                            case 1:
                                suffixText = 363;
                                break;
                            case 2:
                                suffixText = 364;
                                break;
                            default:
                                break;
                        }
                        drawText(wrapRenderers[0]
                                .wrapToWidth(new StringBuffer().append(ResourceManager.entryAsString(prefixText)).append(" ")
                                .append(ResourceManager.entryAsString(suffixText)).append(" ")
                                .append(ResourceManager.entryAsString(449)).toString(), 122), 64, 84, 3);
                    }
                    if (hasHelp) {
                        drawText(wrapRenderers[0]
                                .wrapToWidth(new StringBuffer().append(ResourceManager.entryAsString(439 + cupIndex + 1))
                                .append(" ").append(ResourceManager.entryAsString(448)).toString(), 122), 64, 84, 3);
                    }
                }
                if (keyStates[6] >= 0 && keyStates[13] >= 0) {
                    break;
                }
                hasDetail = false;
                hasHelp = false;
                // Clears the reward flags and ends the flow in state 69 or 70, based on
                // cardChoice.
                if (cardChoice == 2) {
                    setState(69);
                    break;
                }
                setState(70);
                break;
            case 30:
                // Resets the per-race flags before loading. Music is stopped only when sound is
                // on.
                RaceCar.followTarget = -1;
                raceStarted = false;
                resultFrames = 0;
                loadingDone = false;
                retryCount = 0;
                if (difficulty2 != 0) {
                    ResourceManager.stopSounds();
                }
                setStateThen(11, 31);
                break;
            case 31:
                if (needsRedraw) {
                    if (battleMode) {
                        frameCounter2 = 0;
                    }
                    setClipRows(0, 128);
                    fillGradient(backGraphics, 0, 0, 128, 64, -16777216, -7204848, 2);
                    screenGraphics.setColor(0);
                    fillRect(0, 64, 128, 128);
                    textRenderers[0].setCurrentPalette(0);
                    drawText(wrapText(loadingText, 0, 122), 64, 64, 3);
                }
                // prepareRace runs on the first loading frame, and after a full repaint when
                // battleMode resets the counter.
                if (frameCounter2 == 0) {
                    prepareRace();
                }
                if (!loadingDone || gameInProgress) {
                    drawLoading(frameCounter2, needsRedraw);
                }
                needsRedraw = false;
                // loadRaceStep receives 0, 1, 2 and so on from the post-increment until it returns
                // false.
                if (!loadingDone && !loadRaceStep(frameCounter2++)) {
                    loadingDone = true;
                }
                // After loading, a blinking prompt waits for key 6. The race intro then starts
                // with every statistic zeroed.
                if (loadingDone) {
                    if (keyStates[6] >= 0) {
                        screenGraphics.setColor(0);
                        fillRect(0, 106, 128, 27);
                        if ((blinkTimer & 0x1ffL) <= 255L) {
                            drawTextId(28, 64, 123, 33);
                        }
                        break;
                    }
                    setState(50);
                    for (int index = 0; index < cooldownTimers.length; index++) {
                        cooldownTimers[index] = 0;
                    }
                }
                break;
            case 32:
                prepareRace();
                // A finished race outside quick mode goes to state 42 or to the results screen
                // once more than 2 levels are cleared. Below that, the position is recorded and
                // state 39 follows. A quick race or a quit goes back to the main menu.
                if (busy && !flagM && clearedLevels > 2) {
                    if (nextState == 42) {
                        setStateThen(10, 42);
                    } else {
                        setStateThen(10, 27);
                    }
                } else if (busy && !flagM) {
                    lastResultWon = attacking;
                    recordPosition(racePosition);
                    pendingResult = true;
                    setStateThen(10, 39);
                } else {
                    setStateThen(10, 14);
                }
                firstRun = true;
                needsRedraw = true;
                break;
            case 33:
                // While gameInProgress is true the game stays paused on the menu. Otherwise the
                // race resumes in the state saved when the pause began.
                if (gameInProgress) {
                    ResourceManager.stopAll();
                    setState(34);
                    clearKeys();
                    break;
                }
                resumeGame();
                setState(savedState);
                clearKeys();
                break;
            case 34:
                if (battleMode) {
                    ResourceManager.stopAll();
                    ResourceManager.playSound(5, 1);
                }
                if (needsRedraw) {
                    // The cursor starts on Resume, which is row 1 with the extra row and row 0
                    // without it.
                    cursors[menuLevel] = 1;
                    if (!hasExtra) {
                        cursors[menuLevel] = 0;
                    }
                    dirtyFlags[menuLevel] = true;
                    needsRedraw = false;
                    ResourceManager.stopAll();
                }
                if (dirtyFlags[menuLevel]) {
                    setClipRows(0, 128);
                    rowHeight = 15;
                    if (hasExtra) {
                        rowHeight -= 2;
                    }
                    // Rows are centred with a 30 pixel offset for the title. Four rows without the
                    // extra entry give (128 - 75 + 30) >> 1 = 41. Five rows with it use a row
                    // height of 13 and give 40 - 2 = 38.
                    menuTop = 128 - rowHeight * (titleCursors.length + 1) + 30 >> 1;
                    if (hasExtra) {
                        menuTop -= 2;
                    }
                    drawMenuFrame(titleCursors.length);
                    drawTitle(48, 62, 1);
                    drawSoftKeys(true, false);
                    activeSprites[13].drawFrame(screenGraphics, 4, 64, menuTop - rowHeight / 2, 0);
                    for (int item = 0; item < titleCursors.length; item++) {
                        if (item == cursors[menuLevel]) {
                            drawCursor(20, menuTop + rowHeight * item);
                        }
                        drawTextId(titleCursors[item], 63, menuTop + rowHeight * item + rowHeight / 2 - 1, 3);
                    }
                    activeSprites[13].drawFrame(screenGraphics, 6, 64, menuTop + rowHeight * titleCursors.length + rowHeight / 2, 0);
                    dirtyFlags[menuLevel] = false;
                }
                if (handleMenuInput(menuLevel, titleCursors.length)) {
                    if (cursors[menuLevel] != 1) {
                        ResourceManager.stopAll();
                        ResourceManager.playSound(5, 1);
                    }
                    // without the extra entry the first item is hidden
                    int choice = cursors[menuLevel];
                    if (!hasExtra) {
                        choice++;
                    }
                    // 0 starts LinkThread, waits a second and ends the race. 1 resumes, 3 opens
                    // sound options, 4 opens help, and 2, 5 and 6 ask for confirmation in state
                    // 35.
                    switch (choice) {
                        case 0:
                            {
                                String appProperty;
                                if (!(appProperty = ((MIDlet) GloftFGT3.instance).getAppProperty("URL-SUPPORT")).toLowerCase()
                                        .startsWith("http://")) {
                                    new StringBuffer().append("http://").append(appProperty);
                                }
                                try {
                                    new LinkThread().start();
                                    Thread.sleep(1000L);
                                } catch (Exception e) {}
                                attacking = false;
                                busy = false;
                                setState(0);
                                break;
                            }
                        case 1:
                            setState(33);
                            break;
                        case 2:
                            RaceCar.replayStart = 0;
                            setState(35);
                            break;
                        case 3:
                            setState(68);
                            break;
                        case 4:
                            setState(38);
                            break;
                        case 5:
                            setState(35);
                            break;
                        case 6:
                            setState(35);
                            break;
                        default:
                            break;
                    }
                }
                // menuTop and rowHeight are locals that start at 0 every frame, so they are
                // recomputed before the arrows are placed.
                if (flagB || downPressed) {
                    rowHeight = 15;
                    if (hasExtra) {
                        rowHeight -= 2;
                    }
                    menuTop = 128 - rowHeight * (titleCursors.length + 1) + 30 >> 1;
                    if (hasExtra) {
                        menuTop -= 2;
                    }
                }
                if (flagB) {
                    activeSprites[13].drawFrame(screenGraphics, 5, 63, menuTop - rowHeight / 2, 0);
                }
                if (downPressed) {
                    activeSprites[13].drawFrame(screenGraphics, 7, 64, menuTop + rowHeight * titleCursors.length + rowHeight / 2, 0);
                }
                break;
            case 35:
                // The confirmation uses the next menu level, so the pause menu cursor that chose
                // the action stays readable.
                if (needsRedraw) {
                    cursors[menuLevel + 1] = 0;
                    dirtyFlags[menuLevel + 1] = true;
                    needsRedraw = false;
                }
                if (dirtyFlags[menuLevel + 1]) {
                    int questionText;
                    // The question shown depends on which pause row opened this dialog.
                    int choice = cursors[menuLevel];
                    if (!hasExtra) {
                        choice++;
                    }
                    switch (choice) {
                        case 2:
                            questionText = 13;
                            break;
                        case 5:
                            questionText = 14;
                            break;
                        case 6:
                            questionText = 15;
                            break;
                        default:
                            questionText = 13;
                            break;
                    }
                    setClipRows(0, 128);
                    fillGradient(backGraphics, 0, 0, 128, 64, -16777216, -7204848, 2);
                    screenGraphics.setColor(0);
                    fillRect(0, 64, 128, 128);
                    drawSoftKeys(true, false);
                    setClipRows(0, 128);
                    drawText(wrapText(ResourceManager.entryAsString(questionText), 0, 108), 64, 27, 3);
                    menuTop = 59;
                    activeSprites[13].drawFrame(screenGraphics, 4, 64, 47, 0);
                    for (int item = 0; item < 2; item++) {
                        if (item == cursors[menuLevel + 1]) {
                            drawSelection(54, item);
                        }
                        drawTextId(item == 0 ? 16 : 17, 62, 59 + item * 15, 3);
                    }
                    activeSprites[13].drawFrame(screenGraphics, 6, 64, 89, 0);
                    dirtyFlags[menuLevel + 1] = false;
                }
                if (handleMenuInput(menuLevel + 1, 2)) {
                    // Row 0 returns to the pause menu. Otherwise the race is abandoned: choice 5
                    // ends it through state 32, choice 6 goes to state 0, and choice 2 restarts it
                    // and reapplies the card text and name before the intro.
                    if (cursors[menuLevel + 1] == 0) {
                        setState(34);
                    } else {
                        attacking = false;
                        busy = false;
                        inLevelSelect = false;
                        int choice = cursors[menuLevel];
                        if (!hasExtra) {
                            choice++;
                        }
                        if (choice == 5) {
                            stopRace();
                            releaseFont(0);
                            setState(32);
                        } else if (choice == 6) {
                            setState(0);
                        } else if (choice == 2) {
                            restartRace();
                            if (cardText != null) {
                                applyCardText();
                            }
                            if (cardName != null) {
                                applyCardName(cardName);
                            }
                            setState(50);
                        }
                    }
                }
                if (flagB || downPressed) {
                    menuTop = 59;
                }
                if (flagB) {
                    activeSprites[13].drawFrame(screenGraphics, 5, 64, menuTop - 15 + 3, 0);
                }
                if (downPressed) {
                    activeSprites[13].drawFrame(screenGraphics, 7, 64, menuTop + 30, 0);
                }
                break;
            case 36:
                if (needsRedraw) {
                    ResourceManager.stopSounds();
                    // The cursor starts on row 1. Row 0 opens the retry prompt in state 37, and
                    // row 1 ends the race through state 32 with state 42 queued.
                    cursors[menuLevel] = 1;
                    dirtyFlags[menuLevel] = true;
                    needsRedraw = false;
                }
                if (dirtyFlags[menuLevel]) {
                    setClipRows(0, 128);
                    fillGradient(backGraphics, 0, 0, 128, 64, -16777216, -7204848, 2);
                    screenGraphics.setColor(0);
                    fillRect(0, 64, 128, 64);
                    menuTop = 42;
                    drawSoftKeys(true, false);
                    textRenderers[0].setCurrentPalette(2);
                    drawString(wrapRenderers[0].wrapToWidth(getText(50), 128), 64, 12, 3);
                    drawString(wrapRenderers[0].wrapToWidth(getText(51), 128), 64, 32, 3);
                    textRenderers[0].setCurrentPalette(0);
                    menuTop += 15;
                    activeSprites[13].drawFrame(screenGraphics, 4, 63, 46, 0);
                    for (int item = 0; item < 2; item++) {
                        if (item == cursors[menuLevel]) {
                            drawSelection(52, item);
                        }
                        drawTextId(item == 0 ? 16 : 17, 62, 57 + item * 15, 3);
                    }
                    activeSprites[13].drawFrame(screenGraphics, 6, 64, 87, 0);
                    dirtyFlags[menuLevel] = false;
                }
                if (handleMenuInput(menuLevel, 2)) {
                    if (cursors[menuLevel] == 0) {
                        setState(37);
                    } else {
                        setStateThen(32, 42);
                    }
                }
                if (flagB || downPressed) {
                    menuTop = 57;
                }
                if (flagB) {
                    activeSprites[13].drawFrame(screenGraphics, 5, 63, menuTop - 7 - 4, 0);
                }
                if (downPressed) {
                    activeSprites[13].drawFrame(screenGraphics, 7, 64, menuTop + 30, 0);
                }
                break;
            case 37:
                if (needsRedraw) {
                    ResourceManager.stopSounds();
                    cursors[menuLevel] = 1;
                    dirtyFlags[menuLevel] = true;
                    needsRedraw = false;
                }
                if (dirtyFlags[menuLevel]) {
                    setClipRows(0, 128);
                    fillGradient(backGraphics, 0, 0, 128, 64, -16777216, -7204848, 2);
                    screenGraphics.setColor(0);
                    fillRect(0, 64, 128, 64);
                    drawSoftKeys(true, false);
                    textRenderers[0].setCurrentPalette(2);
                    drawString(wrapRenderers[0].wrapToWidth(getText(49), 128), 64, 37, 3);
                    textRenderers[0].setCurrentPalette(0);
                    for (int item = 0; item < 2; item++) {
                        if (item == cursors[menuLevel]) {
                            drawSelection(52, item);
                        }
                        drawTextId(item == 0 ? 16 : 17, 62, 57 + item * 15, 3);
                    }
                    dirtyFlags[menuLevel] = false;
                }
                if (handleMenuInput(menuLevel, 2)) {
                    // Row 0 ends the race. Row 1 restarts it and replays the intro.
                    if (cursors[menuLevel] == 0) {
                        setState(32);
                        break;
                    }
                    restartRace();
                    setState(50);
                }
                break;
            case 38:
                if (needsRedraw) {
                    if (battleMode) {
                        cursors[menuLevel + 1] = 0;
                    }
                    setClipRows(0, 128);
                    fillGradient(backGraphics, 0, 0, 128, 64, -16777216, -7204848, 2);
                    screenGraphics.setColor(0);
                    fillRect(0, 64, 128, 128);
                    drawTitle(9, 62, 1);
                    drawSoftKeys(false, true);
                    dirtyFlags[menuLevel + 1] = true;
                    needsRedraw = false;
                }
                if (dirtyFlags[menuLevel + 1]) {
                    drawText(textRenderers[0].wrapText(ResourceManager.entryAsString(21), -1, -1, 122), 64, 64, 3);
                    dirtyFlags[menuLevel + 1] = false;
                }
                // Only back leaves the help text, through closeHelp.
                if (keyStates[14] < 0) {
                    closeHelp();
                }
                break;
            case 47:
                inLevelSelect = false;
                // The race music starts once per race when sound is on and nothing is playing yet.
                if (!busy && difficulty2 != 0 && !musicStarted && !ResourceManager.isSoundPlaying(-1)
                        && !ResourceManager.isSoundPlaying(-1)) {
                    ResourceManager.playEffect(-1);
                    musicStarted = true;
                }
                // The race world is clipped to the band between the top HUD and the bottom strip,
                // from y 24 to 113.
                screenGraphics.setClip(0, 24, 128, 89);
                if (menuOpen) {
                    if (keyStates[raceCheatCodes[cursorY]] < 0) {
                        cursorY++;
                    } else if (isAnyKeyDown()) {
                        cursorY = 0;
                    }
                    if (cursorY == raceCheatCodes.length) {
                        cursorY = 0;
                        // Finishing the cheat sequence puts the player past the last lap in first
                        // place, with a fixed score and a zero race time.
                        player.lap = lapsTotal + 1;
                        racePosition = 0;
                        timeBonus = 50000;
                        cooldownTimers[20] = 0;
                    }
                }
                // busy latches once the player completes more laps than lapsTotal, and nothing in
                // this state clears it.
                if (!busy) {
                    busy = player.lap > lapsTotal;
                }
                // While slow motion runs, everything in the frame moves at a third of the speed:
                // 200 units become 66. When the timer ends, a full repaint is requested.
                if (slowMotionTimer > 0) {
                    if ((slowMotionTimer -= frameDelta2) <= 0) {
                        needsRedraw = true;
                        slowMotion = false;
                    } else {
                        frameDelta2 /= 3;
                        slowMotion = true;
                    }
                }
                updateInput();
                // Shake decays by 200 * delta >> 12 each frame, about 9 at 200 units, and stops at
                // 0.
                if (shakeAmount > 0 && (shakeAmount -= 200 * frameDelta2 >> 12) < 0) {
                    shakeAmount = 0;
                }
                updateGame(frameDelta2);
                updateCamera();
                // blend the camera toward the current camera mode's settings
                if (cameraBlendTime > 0) {
                    if ((cameraBlendTime -= frameDelta2) < 0) {
                        cameraBlendTime = 0;
                    }
                    int targetDistance;
                    // Each frame the gap to the target is scaled by the remaining time over 6000.
                    // At 3000 remaining, 300 toward 200 becomes 250. The value reaches the target
                    // when the time runs out.
                    cameraDistance = (targetDistance = cameraDistances[player.cameraMode])
                            + (cameraDistance - targetDistance) * cameraBlendTime / 6000;
                    int targetHeight;
                    cameraHeight = (targetHeight = cameraHeights[player.cameraMode])
                            + (cameraHeight - targetHeight) * cameraBlendTime / 6000;
                    int targetAngle;
                    cameraAngle = (targetAngle = cameraAngles[player.cameraMode])
                            + (cameraAngle - targetAngle) * cameraBlendTime / 6000;
                }
                if (busy) {
                    // The score is added only once, and not in modes 1 and 2, which store a margin
                    // in cooldownTimers[2] instead.
                    if (!resultApplied && difficulty != 2 && difficulty != 1) {
                        cooldownTimers[2] = timeBonus + cooldownTimers[2];
                    }
                    boolean won;
                    // Win rules by mode: clearedLevels 2 always wins, mode 0 needs a top-three
                    // place, mode 2 needs the score to reach targetScore, mode 1 needs the time
                    // within targetTime, and mode 4 needs first place. A negative margin is
                    // clamped to 0.
                    if (clearedLevels == 2) {
                        won = true;
                        attacking = won;
                    } else if (difficulty == 0) {
                        attacking = racePosition <= 2;
                    } else if (difficulty == 2) {
                        attacking = timeBonus + cooldownTimers[19] >= targetScore;
                        if (!resultApplied) {
                            cooldownTimers[2] = timeBonus + cooldownTimers[19] - targetScore;
                        }
                    } else if (difficulty == 1) {
                        attacking = cooldownTimers[20] <= targetTime;
                        if (!resultApplied) {
                            cooldownTimers[2] = targetTime - cooldownTimers[20];
                        }
                    } else if (difficulty == 4) {
                        won = racePosition == 0;
                        attacking = won;
                    }
                    if (cooldownTimers[2] < 0) {
                        cooldownTimers[2] = 0;
                    }
                    resultApplied = true;
                    screenGraphics.setColor(16711680);
                    fillRect(0, 58, 128, 12);
                    String message;
                    if (attacking) {
                        if (racePosition == 0) {
                            message = ResourceManager.entryAsString(22);
                        } else if (racePosition == 1) {
                            message = ResourceManager.entryAsString(23);
                        } else {
                            message = ResourceManager.entryAsString(24);
                        }
                        // A winner sees the position sprite for 10 frames (frame 3 minus the
                        // position, not shown in mode 2), then the win message.
                        if (++resultFrames <= 10 && difficulty != 2) {
                            RaceCar.overlaySprite.drawFrame(screenGraphics, 3 - racePosition, 64, 62, 0);
                        }
                        if (resultFrames > 10) {
                            wrapRenderers[0].setCurrentPalette(0);
                            drawString(message, 64, 62, 3);
                        }
                    } else {
                        if (difficulty == 4) {
                            message = ResourceManager.entryAsString(29);
                        } else {
                            message = ResourceManager.entryAsString(26);
                        }
                        wrapRenderers[0].setCurrentPalette(0);
                        drawString(message, 64, 62, 3);
                    }
                    // The payout runs once, on the frame resultTimer is still 0 after the player's
                    // vertical offset has settled at 0. Winning pays a bonus by mode and place and
                    // losing pays 200. For mode 0, second place with 300 in slot 10 and 1200 in
                    // slot 2 gives a total of 5000 + 300 + 1200 = 6500.
                    if (player.verticalOffset == 0) {
                        if (resultTimer == 0L && difficulty2 == 1) {
                            int jingle = attacking ? 1 : 2;
                            ResourceManager.stopAll();
                            ResourceManager.playSound(jingle, 1);
                        }
                        if (resultTimer == 0L) {
                            if (difficulty == 4) {
                                if (attacking) {
                                    cooldownTimers[0] = 20000;
                                }
                            } else if (difficulty == 3) {
                                if (attacking) {
                                    cooldownTimers[0] = 10000;
                                }
                            } else if (difficulty == 0) {
                                if (attacking) {
                                    if (racePosition == 0) {
                                        cooldownTimers[0] = 10000;
                                    } else if (racePosition == 1) {
                                        cooldownTimers[0] = 5000;
                                    } else if (racePosition == 2) {
                                        cooldownTimers[0] = 2000;
                                    }
                                }
                            } else if (difficulty == 1) {
                                if (attacking) {
                                    cooldownTimers[0] = 10000;
                                }
                            } else if (difficulty == 2 && attacking) {
                                cooldownTimers[0] = 10000;
                            }
                            if (attacking) {
                                cooldownTimers[9] = cooldownTimers[10];
                                cooldownTimers[1] = cooldownTimers[2];
                                cooldownTimers[14] = cooldownTimers[0] + cooldownTimers[9] + cooldownTimers[1];
                            } else {
                                RaceCar.recordLoss();
                                cooldownTimers[0] = 200;
                                cooldownTimers[9] = cooldownTimers[10];
                                cooldownTimers[1] = cooldownTimers[2];
                                cooldownTimers[14] = cooldownTimers[0] + cooldownTimers[9] + cooldownTimers[1];
                            }
                            lastResultWon = attacking;
                            saveResult(attacking, cooldownTimers[14]);
                            recordPosition(racePosition);
                        }
                        // Confirm after a win leaves through state 32. A loss offers a retry (37)
                        // first and the give-up prompt (36) after the second loss.
                        if (keyStates[6] < 0) {
                            if (attacking) {
                                setState(32);
                                break;
                            }
                            if (++retryCount >= 2) {
                                setState(36);
                                break;
                            }
                            setState(37);
                            break;
                        }
                        resultTimer += (long) frameDelta2;
                    }
                }
                // In mode 1 the race time is tracked live until the race ends.
                if (difficulty == 1 && !busy) {
                    cooldownTimers[20] = raceTime();
                }
                drawHud();
                if (!slowMotion) {
                    drawWorld();
                }
                // The blinking prompt sits in the bottom strip, so the clip is widened for it and
                // then put back to the play band.
                if (busy && player.verticalOffset <= 0 && (blinkTimer & 0x1ffL) <= 255L) {
                    screenGraphics.setClip(0, 113, 128, 15);
                    wrapRenderers[0].setCurrentPalette(0);
                    drawTextId(28, 64, 123, 33);
                    screenGraphics.setClip(0, 24, 128, 89);
                }
                needsRedraw = false;
                if ((frameCounter & 7) == 0) {}
                break;
            case 50:
                {
                    screenGraphics.setClip(0, 24, 128, 89);
                    introTimer += frameDelta2;
                    RaceCar.updateReplay(frameDelta2);
                    int overlayFrame = -1;
                    inLevelSelect = true;
                    // race intro: replay, then the countdown
                    switch (frameCounter2) {
                        case 0:
                            RaceCar.replayEnd = RaceCar.replayLength;
                            RaceCar.replayStart = 0;
                            if (skipIntro) {
                                RaceCar.replayStart = RaceCar.replayEnd;
                                skipIntro = false;
                                // Skipping is used once: the flag and bit 4 are cleared, and the
                                // unlocks are stored.
                                unlockFlags &= ~4;
                                storeUnlocks();
                            }
                            frameCounter2++;
                            break;
                        case 1:
                            placeCars();
                            RaceCar.replayActive = true;
                            cameraDistance = 300;
                            if (!introRunning()) {
                                frameCounter2++;
                                break;
                            }
                            if (keyStates[6] < 0) {
                                stopRace();
                                needsRedraw = true;
                                frameCounter2++;
                            }
                            break;
                        case 2:
                            cameraDistance = 300;
                            introTimer = 4800;
                            ResourceManager.stopAll();
                            ResourceManager.playEffect(6);
                            frameCounter2++;
                            break;
                        case 3:
                            cameraDistance = 300;
                            overlayFrame = 1;
                            if (introTimer > 9600) {
                                ResourceManager.stopAll();
                                ResourceManager.playEffect(6);
                                frameCounter2++;
                            }
                            if (keyStates[6] < 0) {
                                // Key 6 during the countdown returns at once. The world is not
                                // drawn that frame and stateChanged is not cleared.
                                return;
                            }
                            break;
                        case 4:
                            cameraDistance = 300;
                            overlayFrame = 2;
                            if (introTimer > 14400) {
                                ResourceManager.stopAll();
                                ResourceManager.playEffect(6);
                                frameCounter2++;
                            }
                            if (keyStates[6] < 0) {
                                return;
                            }
                            break;
                        case 5:
                            player.cameraMode = 1;
                            overlayFrame = 3;
                            if (introTimer > 19200) {
                                ResourceManager.stopAll();
                                ResourceManager.playEffect(7);
                                frameCounter2++;
                            }
                            if (keyStates[6] < 0) {
                                return;
                            }
                            break;
                        case 6:
                            overlayFrame = 28;
                            if (introTimer > 24000) {
                                frameCounter2++;
                            }
                            if (keyStates[6] < 0) {
                                return;
                            }
                            break;
                        case 7:
                            {
                                overlayFrame = -1;
                                player.verticalOffset = 0;
                                int launch;
                                // The launch counts as good when launch is between 2048 and 4096,
                                // which means launchValue is between 1280 and 1536, since launch =
                                // (launchValue - 1024) * 8. It then gives a quarter of maxSpeed
                                // and sets bit 0x80000.
                                if ((launch = (launchValue - 1024 << 12) / 512) >= 2048 && launch <= 4096) {
                                    currentSpeed = maxSpeed / 4;
                                    dirtyMask |= 0x80000;
                                }
                                if (difficulty == 1) {
                                    placeCars();
                                }
                                if (RaceCar.replayActive) {
                                    RaceCar.stopReplay();
                                    RaceCar.replayActive = false;
                                }
                                setState(47);
                                ResourceManager.playSound(-1, 1);
                                clearKeys();
                                dirtyMask |= 0x40000;
                                frameCounter2++;
                                if (keyStates[6] < 0) {
                                    return;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    updateCamera();
                    player.verticalOffset = 0;
                    drawWorld();
                    screenGraphics.setClip(0, 0, 128, 128);
                    if (overlayFrame != -1) {
                        RaceCar.overlaySprite.drawFrame(screenGraphics, overlayFrame, 64, 64, 0);
                    }
                    int oldOffset = player.verticalOffset;
                    int threshold = player.thresholds[1];
                    // Moves verticalOffset toward 0 by a fraction clamped to 0..4096 out of 4096,
                    // and records a crossing of thresholds[1] in either direction in dirtyMask.
                    player.verticalOffset = player.verticalOffset
                            + (Math.min(Math.max(frameDelta2 * 3, 0), 4096) * (0 - player.verticalOffset) >> 12);
                    if (oldOffset < threshold && player.verticalOffset >= threshold) {
                        dirtyMask |= 0x20000;
                    } else if (oldOffset >= threshold && player.verticalOffset < threshold) {
                        dirtyMask |= 0x40000;
                    }
                    saveGame();
                    needsRedraw = false;
                    break;
                }
            case 51:
                // After the respawn timer runs out, the player is placed back on the same lap and
                // track position with crash, airborne, boost and collision state cleared. Then the
                // queued state continues.
                if ((respawnTimer -= frameDelta2) < 0) {
                    player.respawn(player.lap, player.trackX, player.trackZ, 0);
                    lastCheckpoint = player.checkpoint;
                    player.crashed = false;
                    player.airborne = false;
                    player.boost = 0;
                    RaceCar.collisionCount = 0;
                    RaceCar.lastHit = -1;
                    RaceCar.resetEffects();
                    gotoNextState();
                }
                break;
            case 52:
                {
                    int key = getPressedKey();
                    fillGradient(backGraphics, 0, 0, 128, 64, -16777216, -7204848, 2);
                    screenGraphics.setColor(0);
                    fillRect(0, 64, 128, 128);
                    drawSoftKeys(true, false);
                    String hint = "";
                    exitRequested = true;
                    if (DeviceCheck.isSupported()) {
                        hint = textRenderers[0].wrapText(getHintText(), -1, -1, 88);
                    }
                    textRenderers[0].setCurrentPalette(0);
                    drawText(hint, 64, 64, 3);
                    // Only keys 13 or 6 leave the hint screen.
                    if (key != 13 && key != 6 && key != 6) {
                        break;
                    }
                    if (!DeviceCheck.isSupported()) {
                        exitRequested = true;
                    }
                    if (exitRequested) {
                        // From a nested level the menu returns to level 0 with its saved delay.
                        // State 4 runs first when flagR has not been set and the device check is
                        // supported. flagR is then set so state 4 is not shown again.
                        if (menuLevel > 0) {
                            menuLevel = 0;
                            menuDelay = savedCursors[menuLevel];
                            resumeFlag = true;
                            if (!flagR && DeviceCheck.isSupported()) {
                                setState(4);
                            } else {
                                setState(14);
                            }
                        } else {
                            setState(14);
                        }
                        flagR = true;
                        exitRequested = false;
                        break;
                    }
                    exitRequested = true;
                    break;
                }
            case 67:
                if (showConfirm(264, menuLevel, true)) {
                    // Row 0 cancels and returns to the state that opened the dialog, and any other
                    // row goes to state 0.
                    if (cursors[menuLevel] == 0) {
                        setState(previousState);
                        break;
                    }
                    setState(0);
                }
                break;
            case 68:
                {
                    if (needsRedraw || dirtyFlags[menuLevel + 1]) {
                        if (battleMode) {
                            cursors[menuLevel + 1] = 0;
                        }
                        ResourceManager.openResource("/11");
                        loadSound(1, true);
                        ResourceManager.closeStream();
                        // currentTab is reused as the row count. Only rows with id 43 (the
                        // difficulty2 sound switch) and 46 (altToggle) draw any text.
                        currentTab = (byte) soundMenuItems.length;
                        setClipRows(0, 128);
                        fillGradient(backGraphics, 0, 0, 128, 64, -16777216, -7204848, 2);
                        screenGraphics.setColor(0);
                        fillRect(0, 64, 128, 64);
                        drawTitle(5, 62, 1);
                        drawSoftKeys(true, true);
                        needsRedraw = false;
                        dirtyFlags[menuLevel + 1] = false;
                        moveCursor(24, 55 + cursors[menuLevel + 1] * 14);
                        activeSprites[13].drawFrame(screenGraphics, 4, 64, 43, 0);
                        drawCursor(cursorX, cursorYBase - 4);
                        textRenderers[0].setCurrentPalette(0);
                        for (int item = 0; item < currentTab; item++) {
                            int valueText = -1;
                            if (soundMenuItems[item] == 43) {
                                valueText = difficulty2 == 0 ? 44 : 45;
                            }
                            if (soundMenuItems[item] == 46) {
                                valueText = altToggle ? 45 : 44;
                            }
                            if (valueText != -1) {
                                drawString(new StringBuffer().append(ResourceManager.entryAsString(soundMenuItems[item]))
                                        .append(" ").append(ResourceManager.entryAsString(valueText)).toString(),
                                        64, 55 + item * 14, 3);
                            }
                        }
                        activeSprites[13].drawFrame(screenGraphics, 6, 64, 55 + currentTab * 14, 0);
                    }
                    handleMenuInput(menuLevel + 1, currentTab);
                    if (flagB) {
                        activeSprites[13].drawFrame(screenGraphics, 5, 63, 43, 0);
                    }
                    if (downPressed) {
                        activeSprites[13].drawFrame(screenGraphics, 7, 64, 55 + currentTab * 14, 0);
                    }
                    // toggleOption runs every frame with the current row, and a true result asks
                    // for a repaint. Back returns to the pause menu.
                    dirtyFlags[menuLevel + 1] = dirtyFlags[menuLevel + 1] || toggleOption(cursors[menuLevel + 1]);
                    if (keyStates[14] < 0) {
                        setState(34);
                    }
                    break;
                }
            default:
                // Every state number not handled above is passed on to updateOtherStates.
                updateOtherStates();
                break;
        }
        // Cleared at the end of every update that does not return early.
        stateChanged = false;
    }
}
