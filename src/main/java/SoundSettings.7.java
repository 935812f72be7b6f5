/*
 * Runs one frame of a game's screen flow: boot splash, loading, sound setup, title and main menu,
 * options, help, credits, pause, race countdown, the race itself and the results and unlock
 * screens. All of it is one large switch on lastKey, where each case is a screen and the case
 * numbers passed to setState and pushState are the ones the switch tests. Screens share static
 * state: currentState steps through a screen's multi-frame work, needsRedraw2 and the per-depth
 * flags array ask for a repaint, and cursorStack holds one selected row per menu depth, indexed by
 * stackDepth. Input arrives as the dataBytes table, where a negative entry counts as that key
 * being down. Everything that moves with time is scaled by frameDelta, which is recomputed at the
 * top of each call.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All game state sits in static fields so that this one per-frame routine can read and change it;
 * the few instance fields hold only the splash banner text and the main menu's scroll layout.
 */
public final class SoundSettings extends FullCanvas implements Runnable {
    /**
     * String ids of the main menu rows in case 14; their count sets visibleRows and the scroll
     * limits, and rows whose id equals entry 4 get palette 2 when InputHandler reports it is
     * enabled.
     */
    private static int[] menuIds;

    /**
     * String ids of the options rows in case 17; ids 14, 437 and 15 get a value suffix, and the
     * last entry opens menu item 2 instead of toggling a setting.
     */
    private static int[] horizonBuffer;

    /**
     * String ids of the pause menu rows in case 34; the length sets both the row count and the
     * menu's vertical centring.
     */
    private static int[] lineBuffer;

    /**
     * String ids for the pause options list in case 68; only rows holding id 43 or 46 are drawn,
     * each with its current value appended.
     */
    private static int[] colorTable3;

    /**
     * String ids of the help pages shown by case 18, one page per entry; the footer prints the
     * page as position/length.
     */
    private static int[] codeIds;

    private static int[][] levelGrid;

    private static int[] scoreBonuses;

    private static int[] carStats2;

    private static int actorCount = 5;

    /**
     * Rows of the results table in case 27: element 0 is the label string id and element 2 indexes
     * carStats for the number shown; the row count also sets how long that animation runs.
     */
    private static int[][] mapFlags;

    /**
     * dataBytes indices that make up the key sequence which flips dialogOpen on the main menu.
     */
    private static int[] offsetX;

    /**
     * dataBytes indices of a second sequence, checked only while dialogOpen is set, that unlocks
     * every level of items 0 to 3.
     */
    private static int[] hitCounts;

    /**
     * dataBytes indices of the in-race sequence that, with dialogOpen set, ends the race at once
     * in first place.
     */
    private static int[] frameTimers;

    static Graphics screenGraphics = null;

    static Graphics backBuffer = null;

    private static DirectGraphics directGraphics = null;

    private static long animTime;

    /**
     * Per-key table read all through updateScreen: a negative entry at an index counts as that key
     * being down, so tests such as dataBytes[6] < 0 are key checks.
     */
    static byte[] dataBytes;

    /**
     * Filled by case 4 and read by case 6, where it turns a dataBytes index into the code passed
     * to InputHandler.processKey; dropped once processKey returns true.
     */
    private static byte[] flags2;

    /**
     * Screens test this to run their one-time entry setup, such as resetting the cursor or loading
     * lists, in addition to the repaint that needsRedraw2 triggers.
     */
    private static boolean confirmPressed;

    private static boolean paused;

    private static boolean paused2 = false;

    /**
     * Time value compared with elapsedMillis by the splash sequence in case 2 to measure how long
     * each stage has been shown.
     */
    private static long frameTimer;

    private static boolean loaded = false;

    private static int frameCount = 0;

    /**
     * Multiplied by 4 at the start of every updateScreen call to give frameDelta.
     */
    private static int frameCounter = 0;

    private static long lastInputTime = 0L;

    /**
     * Only the low 9 bits are read here: values 0 to 255 show the blinking prompts and 256 to 511
     * hide them.
     */
    private static long keyState = 0L;

    /**
     * Selector of the big switch in updateScreen; values 47 up to 66 also count as in-race screens
     * where the pause shortcut works.
     */
    private static int lastKey;

    private static int cursorY;

    /**
     * Screen chosen by case 27 to follow the results; case 32 checks it for 42 after a finished
     * championship.
     */
    private static int nextState;

    /**
     * Keeps the lastKey value that was running when the pause menu opened, so case 33 can return
     * to it.
     */
    private static int heldKey;

    /**
     * Step counter inside one screen; loading, splash and countdown screens move it forward one
     * step per frame or when a timer runs out.
     */
    private static byte currentState;

    /**
     * Full-repaint request: screens paint their static parts while it is set and then clear it;
     * cases 10 and 32 set it so the next screen repaints.
     */
    private static boolean needsRedraw2;

    private static boolean forceRedraw;

    /**
     * Time step of the current frame, equal to frameCounter times 4; timers in the race and
     * results screens subtract or add it, and slow motion in case 47 divides it by 3.
     */
    static int frameDelta;

    private static Graphics offscreenGraphics;

    private static Image logoImage;

    private static long elapsedMillis;

    private static Image carImage;

    private static Image background;

    private static Image hudImage;

    private static String infoText;

    /**
     * Selected row per menu nesting depth; nested prompts work at stackDepth + 1 so the parent
     * menu's selection stays readable while the prompt is open.
     */
    private static int[] cursorStack;

    private static boolean menuActive2;

    /**
     * Per-depth repaint flags paired with cursorStack; a menu redraws its rows while the flag for
     * its depth is set.
     */
    private static boolean[] flags;

    private static int[] counters;

    private static int stackDepth;

    private static int countdownTicks;

    /**
     * Slot 0 receives selectedCar when a quick race is started from the main menu.
     */
    private static byte[] saveBuffer;

    static int gameMode;

    private static int[] lastScores = new int[3];

    /**
     * Used by case 13 as a short delay counter: set to 4000 when the title is confirmed, zeroed on
     * the next frame, and the frame after that opens the main menu.
     */
    private static int menuSize;

    private static boolean loaded2;

    /**
     * Set once player.lap passes lapCount; it blocks the pause shortcut and drives the result
     * handling in case 47.
     */
    static boolean gameOver;

    /**
     * Race score slots read and written here: 0 is the base reward, 2 the bonus margin copied into
     * 1, 10 copied into 9, 14 their total, 16 a count raised on level-ups, and 19 and 20 the
     * mode-specific score and elapsed time.
     */
    static int[] carStats;

    private static String creditText;

    /**
     * In the credits, the index in creditText where the next line starts; a value at or past the
     * text length means the string is used up.
     */
    private static int careerWins;

    /**
     * In the credits, the string id currently shown, counting up from 53; past 256 no more text is
     * fetched and past 267 the screen ends.
     */
    private static int careerLosses;

    /**
     * Banner offset during the splash scroll, and position from 0 to 139 in the credits ring.
     */
    private static int scrollY;

    private static boolean soundOn;

    /**
     * Row count for the option lists, and the last results row drawn in case 27, where -1 means
     * none drawn yet.
     */
    private static byte currentMode;

    private static int cursorPos;

    private static int cursorOffset;

    private static byte[][][] eventData;

    /**
     * Groups of entries whose element 2 names a level; each entry matching a newly reached
     * difficulty3 adds 1 to carStats[16].
     */
    private static int[][][] levelTable;

    /**
     * Time summed on the results screen; every 4000 units reveals one more table row.
     */
    private static int accumTime;

    private static int[] cycleSteps;

    /**
     * Shown by options row id 15 with value string 22 when set and 23 when not; case 21 sets it.
     */
    private static boolean hasVariantB;

    static boolean vibrationOn;

    /**
     * Row picked on the sound setup screen; 1 also enables the finish jingle in case 47.
     */
    static int soundMode;

    /**
     * Lets music 0 start only once; cases 6 and 32 set it again so the next title or menu visit
     * restarts the music.
     */
    private static boolean firstRun = true;

    /**
     * Progress points toward the next level; when it reaches levelThresholds[difficulty3] the
     * threshold is taken off and difficulty3 goes up.
     */
    private static int carryOver;

    /**
     * Points still to move into carryOver on the results screen, one per frame.
     */
    private static int availableUnits;

    private static byte difficulty3 = 1;

    /**
     * Set to boostMax / 4 by a well-timed start in the countdown.
     */
    static int boostValue;

    static int boostMax;

    /**
     * Zero until the post-race reward has been granted; after that it grows by frameDelta each
     * frame, so the reward code runs once.
     */
    private static long startTime;

    /**
     * Event bits ORed in here: 0x20000 and 0x40000 when speed crosses gearThresholds[1], 0x40000
     * also at race start, and 0x80000 for the start boost.
     */
    static int eventFlags;

    /**
     * Start timing value checked when the countdown ends; 1280 to 1536 inclusive gives the boost.
     */
    private static int angleTicks;

    private static Actor2[] panels;

    static int respawnTimer;

    static Actor2[] bgLayers;

    /**
     * Slow-motion countdown in case 47; while positive, frameDelta is cut to a third and the HUD
     * is hidden.
     */
    private static int selectIndex;

    private static boolean dirtyFlag;

    private static String statusText;

    static int cameraPitch;

    private static int cameraHeight;

    private static int cameraX;

    private static int boostTimer;

    /**
     * Counts down from up to 6000 while the camera eases toward the values for player.viewMode.
     */
    static int cameraBlend;

    private static int[] cellTypes;

    private static int cameraZ;

    private static byte[] packedData;

    /**
     * Target camera height per view mode, indexed by player.viewMode.
     */
    private static int[] hudX;

    /**
     * Target camera pitch per view mode, indexed by player.viewMode.
     */
    private static int[] hudY;

    /**
     * Target camera z per view mode, indexed by player.viewMode.
     */
    private static int[] hudOffset;

    static Actor3 player;

    /**
     * Zero-based finishing place; 0 to 2 count as a podium.
     */
    static int finishPlace;

    private static int introTime;

    static int lapCount;

    private static int cheatIndex;

    private static int cheatIndex2;

    /**
     * Set and cleared by the menu key sequence; while set, the unlock and instant-finish sequences
     * are checked.
     */
    private static boolean dialogOpen;

    static int timeBonus;

    private static Image titleImage;

    /**
     * Credits row where the title image begins, or -1 when none is pending.
     */
    private static int msgRow;

    /**
     * In case 47 this marks that the race result has already been worked out, so bonus margins are
     * added only on the first game-over frame.
     */
    private static boolean creditsVisible;

    /**
     * When false, the pause menu's first choice is skipped and its rows are 15 pixels tall instead
     * of 13.
     */
    private static boolean hasAltMenu;

    private static boolean particlesEnabled;

    /**
     * Keeps the race-end sound effect from being started more than once.
     */
    private static boolean keyLocked;

    public static boolean menuReady;

    /**
     * Read by menu screens to draw the highlighted up arrow frame 5 instead of the plain frame 4.
     */
    private static boolean scrollUp;

    /**
     * Read by menu screens to draw the highlighted down arrow frame 7 instead of the plain frame
     * 6.
     */
    private static boolean scrollDown;

    private static boolean pageLeft;

    private static boolean pageRight;

    private String footerText = "";

    private String pendingCaption = "";

    /**
     * Height of the wrapped splash footer text, measured in case 2.
     */
    private int focusIndex = 0;

    private int line2Height = 0;

    /**
     * First main menu row shown in the window.
     */
    private int menuScroll = 0;

    /**
     * Main menu rows in the window, at most 5.
     */
    private int visibleRows;

    private static boolean tipsEnabled;

    private Image splashImage = null;

    static boolean raceFinished;

    /**
     * Frames since the winning result appeared; the place sprite shows for the first 10, then the
     * text.
     */
    private static int resultTicks;

    /**
     * Credits scroll step per frame, switched between 1 and 3 by keys.
     */
    private static int scrollSpeed;

    private static boolean raceLoaded;

    /**
     * Losses in a row since case 30 set up the race; the second one offers case 36 instead of case
     * 37.
     */
    private static int failCount;

    private static boolean trackUnlocked;

    private static boolean carUnlocked;

    private static boolean inRace;

    /**
     * Points needed per level, indexed by difficulty3; its length is the highest level.
     */
    private static byte[] levelThresholds;

    private static int rewardType;

    private static String sceneryFile;

    private static String opponentFile;

    private static int targetTime;

    private static int targetScore;

    private static int raceSeed;

    private static boolean lastWin;

    private static Image[] images;

    private static Actor2[] fonts;

    /**
     * Reward rows in steps of 6 entries: element 0 is carKind, 1 rewardType, 2 the colour choice.
     */
    private static int[] rewardTable;

    private static int optionBits;

    private static int totalScore;

    private static int unlockedTracks;

    private static int championshipStage;

    private static boolean resultsPending;

    private static boolean introShown;

    private static boolean tipShown;

    private static boolean tipConfirmed;

    private static int[] menuSource;

    private static int selectedCar;

    private static boolean skipIntro;

    private static int selectedTrack;

    private static int selectedColor;

    private static int currentCup;

    private static boolean firstLaunch;

    private static boolean firstLaunchDone;

    private static int cupIndex;

    /**
     * Called once per frame; dispatches on lastKey and leaves particlesEnabled false at the end
     * unless a countdown step returns early.
     */
    private void updateScreen() {
        int spare = 0;
        int menuTop = 0;
        int rowHeight = 0;
        // Example: frameCounter 100 gives frameDelta 400; every timer below reads this value.
        frameDelta = frameCounter << 2;
        // In-race states, apart from the tip screen 52, open the pause menu when the pause key is
        // pressed
        if (lastKey >= 47 && lastKey < 67 && lastKey != 52 && !gameOver && (forceRedraw || dataBytes[13] < 0)) {
            // heldKey lets case 33 return here later; pauseTimer is skipped under forceRedraw,
            // matching case 33, which calls resumeTimer only on the path without forceRedraw.
            heldKey = lastKey;
            if (!forceRedraw) {
                pauseTimer();
            }
            setState(34);
            clearKeys();
        }
        // Each case is one screen; most paint their static parts only on a repaint request and
        // handle input every frame.
        switch (lastKey) {
            case 0:
                // Three-frame close: the first frame paints the gradient top and black bottom and
                // stops all sound, the second only waits so that picture is shown, the third calls
                // setState(-1).
                if (currentState == 0) {
                    fillGradient(backBuffer, 0, 0, 128, 80, -16777216, -7204848, 2);
                    screenGraphics.setColor(0);
                    fillRectClipped(0, 80, 128, 80);
                    SoundManager.stopAll();
                    currentState++;
                    break;
                }
                if (currentState == 1) {
                    currentState++;
                    break;
                }
                setState(-1);
                break;

            case 1:
                {
                    // Clears the screen and yields so the clear can show before image 0 of
                    // resource /3 is read as the splash picture; the stream is closed before case
                    // 2 takes over.
                    screenGraphics.setColor(0);
                    fillRectClipped(0, 0, 128, 160);
                    Thread.yield();
                    SoundManager.openResource("/3");
                    carImage = SoundManager.loadImage(0);
                    SoundManager.closeStream();
                    setState(2);
                    break;
                }

            case 2:
                {
                    long elapsed;
                    // The absolute value keeps the stage timer positive even if frameTimer is
                    // below elapsedMillis.
                    if ((elapsed = frameTimer - elapsedMillis) < 0L) {
                        elapsed = -elapsed;
                    }
                    clipBand(0, 160);
                    // Step 0 paints the splash picture and records the start time; the steps after
                    // it each do one loading job per frame, so the splash stays up while they run.
                    if (currentState == 0) {
                        screenGraphics.setColor(0);
                        fillRectClipped(0, 0, 128, 160);
                        screenGraphics.drawImage(carImage, 64, 80, 3);
                        needsRedraw2 = false;
                    }
                    if (currentState == 0) {
                        elapsedMillis = frameTimer;
                        currentState++;
                        break;
                    }
                    if (currentState == 1) {
                        // Input and lookup tables are set up before any strings or layers are
                        // loaded in later steps.
                        InputHandler.init(GloftFGT3.instance, GloftFGT3.display);
                        initTables();
                        initCharMap();
                        currentState++;
                        break;
                    }
                    if (currentState == 2) {
                        // String bank from /6 is loaded here because step 4 and all later screens
                        // fetch their text through getSoundString.
                        SoundManager.openResource("/6");
                        SoundManager.loadSound(0);
                        infoText = SoundManager.getSoundString(0);
                        SoundManager.loadSoundBank(1, 0);
                        SoundManager.closeStream();
                        currentState++;
                        break;
                    }
                    if (currentState == 3) {
                        SoundManager.openResource("/9");
                        // initLayers(0) must run before step 4, which measures and draws text
                        // through bgLayers[0].
                        initLayers(0);
                        SoundManager.closeStream();
                        currentState++;
                        break;
                    }
                    if (currentState == 4) {
                        SoundManager.openResource("/4");
                        splashImage = SoundManager.loadImage(3);
                        SoundManager.closeStream();
                        // Footer text wraps at 122 pixels and the caption at 108;
                        // Actor2.lastHeight after each measure call is the height of the wrapped
                        // block.
                        footerText = wrapText(SoundManager.getSoundString(58), 0, 122);
                        bgLayers[0].measure(footerText);
                        focusIndex = Actor2.lastHeight;
                        pendingCaption = wrapText((new StringBuffer()).append(SoundManager.getSoundString(61)).append(SoundManager.getSoundString(62)).toString(), 0, 108);
                        bgLayers[0].measure(pendingCaption);
                        line2Height = Actor2.lastHeight;
                        // Example: footer 20, splash 40 and caption 30 pixels high give 20 + 10 +
                        // 40 + 30 + 15 = 115 pixels of banner.
                        int bannerHeight = focusIndex + 10 + splashImage.getHeight() + line2Height + 15;
                        // The banner image and its Graphics are made to the measured height, then
                        // filled white between beginBackBuffer and endBackBuffer; step 6 only
                        // draws the finished image.
                        offscreenGraphics = (logoImage = Image.createImage(128, bannerHeight)).getGraphics();
                        beginBackBuffer();
                        clipBand(0, bannerHeight);
                        screenGraphics.setColor(16777215);
                        fillRectClipped(0, 0, 128, 160);
                        bgLayers[0].setPalette(1);
                        drawText2(footerText, 64, 5, 17);
                        // Layout: footer at y 5, splash 10 pixels below the footer, caption 5
                        // pixels below the splash.
                        int textY = 5 + (focusIndex + 10);
                        screenGraphics.drawImage(splashImage, 64, textY, 17);
                        int iconY = textY + (splashImage.getHeight() + 5);
                        drawText2(pendingCaption, 64, iconY, 17);
                        endBackBuffer();
                        saveProfile();
                        currentState++;
                        break;
                    }
                    // Holds the finished splash for 1.5 seconds, then resets the scroll and
                    // restarts the timer.
                    if (currentState == 5 && elapsed > 1500L) {
                        scrollY = 0;
                        currentState++;
                        elapsedMillis = frameTimer;
                        break;
                    }
                    if (currentState == 6) {
                        // bannerY is read before the decrement, so each frame draws the previous
                        // position; after 3 seconds the banner moves up 2 pixels per frame.
                        int bannerY = scrollY;
                        if (elapsed > 3000L) {
                            scrollY -= 2;
                        }
                        screenGraphics.drawImage(logoImage, 0, bannerY, 0);
                        // Ends once the banner's bottom edge is at 162 or above; a 115-pixel
                        // banner at y 0 ends at once without scrolling.
                        if (bannerY + logoImage.getHeight() <= 162) {
                            currentState++;
                            elapsedMillis = frameTimer;
                        }
                        break;
                    }
                    // After another 3 seconds the splash images are dropped, image slot 4 is
                    // loaded from /4, and the sound setup screen, case 12, follows.
                    if (currentState == 7 && elapsed > 3000L) {
                        carImage = null;
                        splashImage = null;
                        SoundManager.openResource("/4");
                        images[4] = SoundManager.loadImage(4);
                        SoundManager.closeStream();
                        logoImage = null;
                        offscreenGraphics = null;
                        setState(12);
                    }
                    break;
                }

            case 4:
                (flags2 = new byte[15])[0] = 0;
                flags2[3] = 21;
                flags2[9] = 32;
                flags2[5] = 23;
                flags2[7] = 24;
                flags2[6] = 25;
                flags2[3] = 21;
                flags2[5] = 23;
                flags2[6] = 25;
                flags2[7] = 24;
                flags2[9] = 32;
                flags2[11] = 0;
                flags2[13] = 25;
                flags2[14] = 26;
                // bgLayers[0] is disposed and set to null, so the loading screen, case 10, creates
                // it again before drawing text.
                introShown = true;
                bgLayers[0].dispose();
                bgLayers[0] = null;
                saveOptions();
                InputHandler.setMessage(SoundManager.getSoundString(2));
                pushState(11, 6);
                background = null;
                hudImage = null;
                break;

            case 6:
                {
                    byte pendingKey = 0;
                    // The loop has no break, so with several keys down the highest index wins;
                    // then index 6 or 13 forces 25, and index 14 alone forces 26.
                    for (int idx = 0; idx != flags2.length; idx++) {
                        if (dataBytes[idx] < 0) {
                            pendingKey = flags2[idx];
                        }
                    }
                    if (dataBytes[6] >= 0 && dataBytes[13] >= 0) {
                        if (dataBytes[14] < 0) {
                            pendingKey = 26;
                        }
                    } else {
                        pendingKey = 25;
                    }
                    InputHandler.paint(screenGraphics);
                    // When processKey reports completion, the table is dropped and loading case 10
                    // is entered with 14 named as the screen that follows.
                    if (InputHandler.processKey(pendingKey)) {
                        flags2 = null;
                        pushState(10, 14);
                    }
                    firstRun = true;
                    break;
                }

            case 10:
                // bgLayers[0] can be null here after case 4, and the progress text needs it.
                if (bgLayers[0] == null) {
                    SoundManager.openResource("/9");
                    initLayers(0);
                    SoundManager.closeStream();
                }
                if (needsRedraw2) {
                    clipBand(0, 160);
                    fillGradient(backBuffer, 0, 0, 128, 80, -16777216, -7204848, 2);
                    screenGraphics.setColor(0);
                    fillRectClipped(0, 80, 128, 160);
                }
                drawProgress(currentState, needsRedraw2);
                needsRedraw2 = false;
                // Stage 0 only paints; from stage 1 on, loadStage runs once per frame, and a true
                // result ends loading by clearing input, calling releaseResources and asking the
                // next screen to repaint.
                if (currentState > 0 && loadStage(currentState)) {
                    clearInputs(0);
                    clearKeys();
                    releaseResources();
                    needsRedraw2 = true;
                    break;
                }
                currentState++;
                break;

            case 11:
                // Drops the banner image and its Graphics before releasing level data and calling
                // releaseResources.
                logoImage = null;
                offscreenGraphics = null;
                releaseLevel();
                releaseResources();
                break;

            case 12:
                {
                    SoundManager.openResource("/11");
                    loadSpriteSlot(0, true);
                    loadSpriteSlot(1, true);
                    SoundManager.closeStream();
                    if (needsRedraw2) {
                        // On first entry the cursor starts on row 1, at y 70 + 15 = 85.
                        cursorStack[stackDepth] = 1;
                        setCursor(24, 70 + cursorStack[stackDepth] * 15);
                    }
                    if (flags[stackDepth] || needsRedraw2) {
                        clipBand(0, 160);
                        fillGradient(backBuffer, 0, 0, 128, 80, -16777216, -7204848, 2);
                        screenGraphics.setColor(0);
                        fillRectClipped(0, 80, 128, 80);
                        screenGraphics.setColor(16777215);
                        screenGraphics.drawRect(20, 55, 88, 50);
                        bgLayers[0].setPalette(2);
                        drawTextId(49, 64, 45, 3);
                        bgLayers[0].setPalette(0);
                        // Two rows at y 70 and 85 with string ids 47 and 48; the selected row gets
                        // the highlight bar and the cursor.
                        for (int row = 0; row < 2; row++) {
                            if (row == cursorStack[stackDepth]) {
                                setHighlight(55, 70 + row * 15 + 2);
                                drawCursor(34, cursorOffset - 7);
                            }
                            drawTextId(row + 47, 63, 70 + row * 15, 3);
                        }
                        drawSoftKeys(true, false);
                        needsRedraw2 = false;
                        flags[stackDepth] = false;
                    }
                    if (menuSelect(0, 2)) {
                        // The chosen row becomes soundMode, and row 1 also turns vibrationOn on;
                        // the options screens show both values later.
                        soundMode = cursorStack[stackDepth];
                        if (cursorStack[stackDepth] == 1) {
                            vibrationOn = true;
                        } else {
                            vibrationOn = false;
                        }
                        pushState(10, 13);
                    }
                    break;
                }

            case 13:
                if (currentState == 0) {
                    // Music 0 starts only the first time through after firstRun was set.
                    if (firstRun) {
                        SoundManager.playMusic(0);
                        firstRun = false;
                    }
                    clipBand(0, 160);
                    drawBackground();
                    drawLogo();
                    // Blinking prompt
                    if ((keyState & 0x1ffL) <= 255L) {
                        // keyState values 0 to 255 in the low 9 bits draw the prompt and 256 to
                        // 511 skip it, one on/off cycle per 512 steps.
                        drawTextId(1, 64, 125, 33);
                    }
                    drawTextId(52, 64, 156, 33);
                    // Key index 6 arms the 4000 delay and moves to step 1.
                    if (dataBytes[6] < 0) {
                        menuSize = 4000;
                        currentState++;
                    }
                    break;
                }
                // Frame after confirm: menuSize is 4000, so nothing happens and it becomes 0; the
                // next frame sees 0 and opens the main menu.
                if (menuSize <= 0) {
                    setState(14);
                }
                menuSize = 0;
                break;

            case 14:
                // Key sequence toggling the cheat mode
                if (dataBytes[offsetX[cheatIndex]] < 0) {
                    cheatIndex++;
                } else if (anyKeyPressed()) {
                    cheatIndex = 0;
                }
                // A full match of offsetX flips dialogOpen and starts over, so entering the
                // sequence again turns it off.
                if (cheatIndex == offsetX.length) {
                    cheatIndex = 0;
                    dialogOpen = !dialogOpen;
                }
                if (dialogOpen) {
                    // The second sequence works the same way, with any other key starting it over.
                    if (dataBytes[hitCounts[cheatIndex2]] < 0) {
                        cheatIndex2++;
                    } else if (anyKeyPressed()) {
                        cheatIndex2 = 0;
                    }
                    if (cheatIndex2 == hitCounts.length) {
                        cheatIndex2 = 0;
                        // Clears each of items 0 to 3 and unlocks its levels 0 to 2, then saves so
                        // the unlocks persist.
                        for (int item = 0; item < 4; item++) {
                            setUnlocked(item, false);
                            for (int level = 0; level < 3; level++) {
                                unlockItem(item, level);
                            }
                        }
                        saveOptions();
                    }
                }
                // Entry setup: music, scroll reset unless forceRedraw, at most 5 visible rows, and
                // tipsEnabled as the opposite of firstLaunch.
                if (confirmPressed) {
                    if (firstRun) {
                        SoundManager.playMusic(0);
                        firstRun = false;
                    }
                    if (cursorY == 10) {
                        clearInputs(0);
                    }
                    if (!forceRedraw) {
                        this.menuScroll = 0;
                    }
                    if (menuIds.length > 5) {
                        visibleRows = 5;
                    } else {
                        visibleRows = menuIds.length;
                    }
                    flags[stackDepth] = true;
                    beginBackBuffer();
                    menuReady = false;
                    if (firstLaunch) {
                        tipsEnabled = false;
                    } else {
                        tipsEnabled = true;
                    }
                }
                bgLayers[0].setPalette(0);
                if (flags[stackDepth] || needsRedraw2) {
                    if (confirmPressed) {
                        // Refills the menu lists before the background and soft keys are drawn
                        // into the back buffer.
                        loadMenuItems(-1, 265, menuSource);
                        drawBackground();
                        drawSoftKeys(true, true);
                        endBackBuffer();
                    }
                    if (flags[stackDepth] || !introShown || forceRedraw) {
                        flushScreen();
                    }
                    // Each visible row gets two 7-pixel bands in two colours inside a 16-pixel
                    // step; rowY is 57 plus 16 per row below menuScroll, so with menuScroll 0 row
                    // 2 sits at 89.
                    for (int row = this.menuScroll; row < this.menuScroll + visibleRows; row++) {
                        int rowY = 57 + (row - this.menuScroll << 4);
                        setColor(8289918);
                        fillRect(23, rowY - 5, 82, 7);
                        setColor(6643808);
                        fillRect(23, rowY - 5 + 7, 82, 7);
                    }
                    if (flags[stackDepth] || forceRedraw) {
                        if (confirmPressed) {
                            // On the very first launch the cursor is put on row 4 once and the
                            // done flag is saved; every other entry starts on row 0.
                            if (firstLaunch && !firstLaunchDone) {
                                firstLaunchDone = true;
                                saveOptions();
                                cursorStack[stackDepth] = 4;
                            } else {
                                cursorStack[stackDepth] = 0;
                            }
                        }
                        setHighlight(23, 57 + (cursorStack[0] - this.menuScroll << 4));
                        drawCursor(23, 57 + cursorOffset - 62);
                    }
                    panels[13].drawFrame(screenGraphics, 4, 64, 47, 0);
                    for (int row = this.menuScroll; row < this.menuScroll + visibleRows; row++) {
                        int rowY = 57 + (row - this.menuScroll << 4) - 1;
                        // For rows inside the list, (row + length) % length equals row; when the
                        // cursor is past the last item, every shown item moves down by cursor -
                        // length + 1.
                        int item = (row + 2 - 2 + menuIds.length) % menuIds.length;
                        if (cursorStack[stackDepth] >= menuIds.length) {
                            item += cursorStack[stackDepth] - menuIds.length + 1;
                        }
                        int palette;
                        if (InputHandler.isEnabled() && menuIds[item] == menuIds[4]) {
                            palette = 2;
                        } else {
                            palette = 0;
                        }
                        drawMenuText(SoundManager.getSoundString(menuIds[item]), 64, rowY, palette);
                    }
                    panels[13].drawFrame(screenGraphics, 6, 64, 135, 0);
                    drawSoftKeys(true, false);
                    needsRedraw2 = false;
                    flags[stackDepth] = false;
                }
                if (menuSelect(stackDepth, menuIds.length)) {
                    // Row 0 starts a quick race: random raceSeed, the current car into
                    // saveBuffer[0], soundOn set, gameMode 0 and no previous win, then race setup
                    // in case 30.
                    if (cursorStack[stackDepth] == 0) {
                        raceSeed = SoundManager.randomInt(0, 3);
                        saveBuffer[0] = (byte) selectedCar;
                        soundOn = true;
                        gameMode = 0;
                        lastWin = false;
                        setState(30);
                    } else {
                        openMenuItem(cursorStack[stackDepth]);
                    }
                }
                if (scrollUp) {
                    panels[13].drawFrame(screenGraphics, 5, 64, 47, 0);
                    // Moving above the window scrolls it up one row; wrapping from the top to the
                    // last item jumps to the end, e.g. 7 items with 5 visible gives menuScroll 2.
                    if (cursorStack[0] < this.menuScroll && this.menuScroll > 0) {
                        this.menuScroll--;
                    }
                    if (cursorStack[0] == menuIds.length - 1) {
                        this.menuScroll = menuIds.length - visibleRows;
                    }
                }
                if (scrollDown) {
                    panels[13].drawFrame(screenGraphics, 7, 64, 135, 0);
                    // Moving below the window scrolls it down one row while items remain; wrapping
                    // to row 0 puts the window back at the top.
                    if (cursorStack[0] >= this.menuScroll + visibleRows && this.menuScroll + visibleRows < menuIds.length) {
                        this.menuScroll++;
                    }
                    if (cursorStack[0] == 0) {
                        this.menuScroll = 0;
                    }
                }
                // Key code 14 opens the exit prompt, case 67.
                if (pressedKey() == 14) {
                    setState(67);
                }
                break;

            case 15:
                // Row 0 of the prompt goes back; any other row wipes the profile in case 21.
                if (confirmDialog(451, stackDepth, true)) {
                    if (cursorStack[stackDepth] == 0) {
                        goBack();
                        break;
                    }
                    setState(21);
                }
                break;

            case 17:
                {
                    boolean changed = false;
                    // A toggled value also causes a repaint, through the OR at the end of this
                    // case.
                    if (needsRedraw2 || flags[stackDepth]) {
                        if (confirmPressed) {
                            cursorStack[stackDepth] = 0;
                        }
                        // With championshipStage and unlockedTracks both 0, the last row, the one
                        // that opens menu item 2, is hidden.
                        if (championshipStage == 0 && unlockedTracks == 0) {
                            currentMode = (byte) (horizonBuffer.length - 1);
                        } else {
                            currentMode = (byte) horizonBuffer.length;
                        }
                        clipBand(0, 160);
                        fillGradient(backBuffer, 0, 0, 128, 80, -16777216, -7204848, 2);
                        screenGraphics.setColor(0);
                        fillRectClipped(0, 80, 128, 160);
                        drawTitle(5, 62, 1);
                        drawSoftKeys(true, true);
                        needsRedraw2 = false;
                        flags[stackDepth] = false;
                        setHighlight(19, 55 + cursorStack[stackDepth] * 14);
                        drawCursor(cursorPos - 8, cursorOffset - 4);
                        panels[13].drawFrame(screenGraphics, 4, 64, 43, 0);
                        bgLayers[0].setPalette(0);
                        for (int row = 0; row < currentMode; row++) {
                            int valueId = -1;
                            // Three ids get their value appended: id 14 shows string 17 when
                            // soundMode is 0 and 18 otherwise, id 437 shows 18 when vibrationOn is
                            // set and 17 when not, and id 15 shows hasVariantB.
                            if (horizonBuffer[row] == 14) {
                                valueId = soundMode == 0 ? 17 : 18;
                            }
                            if (horizonBuffer[row] == 437) {
                                valueId = vibrationOn ? 18 : 17;
                            }
                            if (horizonBuffer[row] == 15) {
                                valueId = hasVariantB ? 22 : 23;
                            }
                            if (valueId != -1) {
                                drawString(new StringBuffer().append(SoundManager.getSoundString(horizonBuffer[row])).append(" ").append(SoundManager.getSoundString(valueId)).toString(),
                                        64, 55 + row * 14, 3);
                            } else {
                                drawTextId(horizonBuffer[row], 64, 55 + row * 14, 3);
                            }
                        }
                        // The down arrow sits one 14-pixel step below the last row shown.
                        panels[13].drawFrame(screenGraphics, 6, 64, 55 + currentMode * 14, 0);
                    }
                    if (menuSelect(stackDepth, currentMode)) {
                        // The last index opens menu item 2; other rows toggle their setting, and a
                        // change forces the redraw.
                        if (cursorStack[stackDepth] == horizonBuffer.length - 1) {
                            openMenuItem(2);
                        } else {
                            changed = toggleOption(cursorStack[stackDepth]);
                        }
                    }
                    if (scrollUp) {
                        panels[13].drawFrame(screenGraphics, 5, 63, 43, 0);
                    }
                    if (scrollDown) {
                        panels[13].drawFrame(screenGraphics, 7, 64, 55 + currentMode * 14, 0);
                    }
                    flags[stackDepth] = flags[stackDepth] || changed;
                    if (dataBytes[14] < 0) {
                        goBack();
                    }
                    break;
                }

            case 18:
                {
                    if (needsRedraw2) {
                        if (confirmPressed) {
                            cursorStack[stackDepth] = 0;
                        }
                        flags[stackDepth] = true;
                        needsRedraw2 = false;
                        clipBand(0, 160);
                    }
                    if (flags[stackDepth]) {
                        beginBackBuffer();
                        clipBand(0, 160);
                        fillGradient(backBuffer, 0, 0, 128, 80, -16777216, -7204848, 2);
                        screenGraphics.setColor(0);
                        fillRectClipped(0, 80, 128, 80);
                        drawTitle(6, 62, 1);
                        bgLayers[0].setPalette(0);
                        drawSoftKeys(false, true);
                        // Font metric 1 is set to 3 only while the wrapped page text is drawn and
                        // put back right after, so other text keeps its spacing.
                        short savedSpacing = bgLayers[0].metrics[1];
                        bgLayers[0].metrics[1] = 3;
                        drawText2(bgLayers[0].wrapText(SoundManager.getSoundString(codeIds[cursorStack[stackDepth]]), -1, -1, 94), 64, 80, 3);
                        bgLayers[0].metrics[1] = savedSpacing;
                        panels[13].drawFrame(screenGraphics, 0, 6, 80, 0);
                        panels[13].drawFrame(screenGraphics, 2, 122, 80, 0);
                        bgLayers[0].setPalette(0);
                        // Page counter, e.g. cursor 0 with five pages prints 1/5.
                        bgLayers[0].drawString(screenGraphics, new StringBuffer().append(cursorStack[stackDepth] + 1).append("/").append(codeIds.length).toString(), 64,
                                154, 3);
                        endBackBuffer();
                        flags[stackDepth] = false;
                    }
                    flushScreen();
                    drawPageArrows();
                    handlePager(stackDepth, codeIds.length, 0, 0, 5, 7);
                    // Frames 1 and 3 replace the plain side arrows 0 and 2 while the page keys are
                    // held.
                    if (pageLeft) {
                        panels[13].drawFrame(screenGraphics, 1, 6, 80, 0);
                    }
                    if (pageRight) {
                        panels[13].drawFrame(screenGraphics, 3, 122, 80, 0);
                    }
                    if (dataBytes[14] < 0) {
                        goBack();
                    }
                    break;
                }

            case 19:
                {
                    // Restarts music 0 if it stopped while the credits run.
                    if (!SoundManager.isPlaying(0)) {
                        SoundManager.playMusic(0);
                    }
                    if (needsRedraw2) {
                        clipBand(0, 160);
                        screenGraphics.setColor(0);
                        fillRectClipped(0, 0, 128, 160);
                        // Tips mode on a first launch uses the other soft key set and other exit
                        // keys below.
                        if (InputHandler.isEnabled() && firstLaunch && tipsEnabled) {
                            drawSoftKeys(true, false);
                        } else {
                            drawSoftKeys(false, true);
                        }
                        // On entry the text starts at string 53, character 0, with no title row
                        // pending, ring position -1 and the ring image cleared to black.
                        if (confirmPressed) {
                            loadMenuItems(-1, 7, menuSource);
                            msgRow = -1;
                            careerLosses = 53;
                            careerWins = 0;
                            creditText = SoundManager.getSoundString(careerLosses);
                            scrollY = -1;
                            beginBackBuffer();
                            clipBand(0, 160);
                            screenGraphics.setColor(0);
                            fillRectClipped(0, 0, 128, 160);
                            endBackBuffer();
                        }
                        needsRedraw2 = false;
                    }
                    // Credits scroll through a 140 pixel ring buffer of 14 pixel lines
                    int scroll;
                    int line = (scroll = (scrollY + scrollSpeed) % 140) / 14;
                    // A new row is drawn only when the ring position enters another 14-pixel row;
                    // e.g. scrollY 138 with speed 3 gives 141 % 140 = 1, row 0, unlike 138 / 14 =
                    // 9, so row 0 is drawn.
                    if (scrollY / 14 != line) {
                        // The next string is fetched only when the current one is used up and no
                        // title image is pending; string 60 also reserves this row for the title
                        // image, and ids past 256 end the text.
                        if (careerWins >= creditText.length() && msgRow <= 0) {
                            if (++careerLosses == 60) {
                                msgRow = line;
                            }
                            if (careerLosses <= 256) {
                                creditText = null;
                                String text = SoundManager.getSoundString(careerLosses);
                                // String 54 has the MIDlet-Version property appended, with 0.0.0
                                // when it is missing or empty.
                                if (careerLosses == 54) {
                                    String appProperty;
                                    if ((appProperty = ((MIDlet) GloftFGT3.instance).getAppProperty("MIDlet-Version")) == null
                                            || appProperty.length() == 0) {
                                        appProperty = "0.0.0";
                                    }
                                    text = new StringBuffer().append(text).append(" ").append(appProperty).toString();
                                }
                                creditText = text;
                                careerWins = 0;
                            }
                        }
                        beginBackBuffer();
                        int row = line;
                        int rowY = line * 14;
                        // The row's band is filled first so text left from the previous pass
                        // through the ring is wiped.
                        fillRectClipped(0, rowY, 128, 14);
                        if (careerLosses <= 256) {
                            if (msgRow >= 0) {
                                // The title image covers two rows from msgRow, centred at msgRow *
                                // 14 % 140 + 14 and clipped to the row being drawn; the second row
                                // then clears msgRow.
                                if ((row - msgRow + 10) % 10 < 2) {
                                    clipBand(rowY, 14);
                                    int logoY = msgRow * 14 % 140 + 14;
                                    screenGraphics.drawImage(titleImage, 64, logoY, 3);
                                    clipBand(0, 160);
                                }
                                if ((row - msgRow + 10) % 10 >= 1) {
                                    msgRow = -1;
                                }
                            } else {
                                int start;
                                // Skips leading spaces, then findLineEnd gives the end of what
                                // fits in 118 pixels, which also becomes the next start.
                                for (start = careerWins; start < creditText.length() && creditText.charAt(start) == ' '; start++) {}
                                careerWins = findLineEnd(creditText, 0, start, 118);
                                bgLayers[0].setPalette(0);
                                drawString(creditText.substring(start, careerWins), 64, rowY, 17);
                            }
                        }
                        endBackBuffer();
                    }
                    scrollY = scroll;
                    // The window is y 23 to 149. The top piece shows ring rows scroll + 14 to 140
                    // and the bottom piece rows 0 to scroll, so the row being written stays
                    // hidden; at scroll 56 the top covers y 23 to 92 and the bottom 93 to 148.
                    if (scroll < 126) {
                        clipBand(23, 126 - scroll);
                        screenGraphics.drawImage(logoImage, 0, 23 - scroll - 14, 0);
                    }
                    int visible = Math.min(scroll, 126);
                    clipBand(149 - visible, visible);
                    screenGraphics.drawImage(logoImage, 0, 149 - scroll, 0);
                    clipBand(0, 160);
                    drawTitle(7, 64, 1);
                    screenGraphics.setColor(0);
                    // Black patches under the arrow frames cover ring pixels that would show
                    // through them.
                    fillRectClipped(57, 12, 14, 11);
                    fillRectClipped(57, 149, 14, 11);
                    panels[13].drawFrame(screenGraphics, 4, 64, 17, 0);
                    panels[13].drawFrame(screenGraphics, 6, 64, 154, 0);
                    // The screen ends after string 267, or on key 6 or 13 in tips mode and key 14
                    // otherwise.
                    if (careerLosses > 267 || (InputHandler.isEnabled() && firstLaunch && tipsEnabled ? dataBytes[6] < 0 || dataBytes[13] < 0 : dataBytes[14] < 0)) {
                        // A first launch goes to the tip screen 52 in tips mode, or to the main
                        // menu with the cursor reset.
                        if (firstLaunch && !firstLaunchDone) {
                            if (InputHandler.isEnabled() && firstLaunch && tipsEnabled) {
                                setState(52);
                            } else {
                                setState(14);
                                stackDepth = 0;
                                cursorStack[stackDepth] = 0;
                                countdownTicks = 0;
                            }
                        } else {
                            goBack();
                            // When the end came from running out of text rather than key 14, the
                            // credits start again one menu depth deeper, with countdownTicks 10.
                            if (dataBytes[14] >= 0) {
                                stackDepth++;
                                countdownTicks = 10;
                                setState(19);
                            }
                        }
                    }
                    // Key index 9 switches to speed 3 and index 3 back to speed 1, each drawing
                    // its highlighted arrow.
                    if (scrollSpeed != 3 && (dataBytes[9] < 0 || dataBytes[9] < 0)) {
                        panels[13].drawFrame(screenGraphics, 7, 64, 154, 0);
                        scrollSpeed = 3;
                        break;
                    }
                    if (scrollSpeed != 1 && (dataBytes[3] < 0 || dataBytes[3] < 0)) {
                        panels[13].drawFrame(screenGraphics, 5, 64, 17, 0);
                        scrollSpeed = 1;
                    }
                    break;
                }

            case 21:
                // Wipes and saves the profile, resets the car, track and colour selections and
                // sets hasVariantB, then shows dialog 452 until it returns true.
                tipShown = false;
                tipConfirmed = false;
                resetProfile();
                saveProfile();
                selectedColor = 0;
                selectedCar = 0;
                selectedTrack = 0;
                hasVariantB = true;
                if (confirmDialog(452, stackDepth, false)) {
                    goBack();
                }
                break;

            case 24:
                // Row 0 of dialog 455 leads to case 43 and any other row to case 42.
                if (confirmDialog(455, stackDepth, true)) {
                    if (cursorStack[stackDepth] == 0) {
                        setState(43);
                        break;
                    }
                    setState(42);
                }
                break;

            case 27:
                {
                    if (needsRedraw2) {
                        clipBand(0, 160);
                        // Entry setup; difficulty3, carryOver and availableUnits are saved around
                        // resetCareer so level progress survives the reset.
                        if (confirmPressed) {
                            flags[stackDepth] = true;
                            currentMode = -1;
                            currentState = 0;
                            currentMode = -1;
                            needsRedraw2 = false;
                            byte savedLevel = difficulty3;
                            int savedCarry = carryOver;
                            int savedUnits = availableUnits;
                            resetCareer();
                            difficulty3 = savedLevel;
                            carryOver = savedCarry;
                            availableUnits = savedUnits;
                            // A quick race returns to the main menu. Otherwise the result is
                            // applied and unlocks checked: any unlock leads to screen 28, else 69
                            // for cupIndex 2 and 70 for other cups.
                            if (soundOn) {
                                nextState = 14;
                            } else {
                                applyResult(lastWin = loaded2);
                                checkUnlocks();
                                if (!carUnlocked && !trackUnlocked) {
                                    if (cupIndex == 2) {
                                        nextState = 69;
                                    } else {
                                        nextState = 70;
                                    }
                                } else {
                                    nextState = 28;
                                }
                            }
                            SoundManager.playMusic(10);
                        }
                    }
                    if (flags[stackDepth]) {
                        beginBackBuffer();
                        clipBand(0, 160);
                        fillGradient(backBuffer, 0, 0, 128, 80, -16777216, -7204848, 2);
                        screenGraphics.setColor(0);
                        fillRectClipped(0, 80, 128, 80);
                        drawTitle(38, 62, 1);
                        drawResultsHeader();
                        endBackBuffer();
                        accumTime = 0;
                        flags[stackDepth] = false;
                    }
                    // One result row appears every 4000 time units
                    int shownRows = (accumTime += frameDelta) / 4000;
                    // Each row is drawn once, when shownRows first reaches it; currentMode
                    // remembers the last one, and the final row gets a 1-pixel rule at its top.
                    if (currentState == 0) {
                        if (shownRows < mapFlags.length && currentMode != shownRows) {
                            beginBackBuffer();
                            currentMode = (byte) shownRows;
                            if (shownRows == mapFlags.length - 1) {
                                screenGraphics.setColor(16711680);
                                fillRectClipped(19, 60 + shownRows * 12, 93, 1);
                            }
                            bgLayers[0].setPalette(2);
                            if (loaded2) {
                                drawTextId(457, 64, 30, 3);
                            } else {
                                drawTextId(458, 64, 30, 3);
                            }
                            bgLayers[0].setPalette(0);
                            drawTextId(mapFlags[shownRows][0], 18, 60 + shownRows * 12, 20);
                            drawNumber(carStats[mapFlags[shownRows][2]], 262, 0, 0, 110, 60 + shownRows * 12, 24);
                            bgLayers[0].setPalette(2);
                            drawNumber(totalScore, 262, 0, 0, 110, 145, 40);
                            endBackBuffer();
                        }
                        flushScreen();
                        // Once the table plus one more 4000-unit step is shown, one availableUnits
                        // point moves into carryOver per frame; e.g. threshold 5 with carryOver 4
                        // reaches 5, leaving 0 and raising difficulty3.
                        if (shownRows >= mapFlags.length + 1 && availableUnits > 0 && difficulty3 < levelThresholds.length) {
                            if (--availableUnits >= 0) {
                                carryOver++;
                            } else {
                                carryOver += 1 + availableUnits;
                            }
                            byte threshold = levelThresholds[difficulty3];
                            if (carryOver >= threshold) {
                                if (difficulty3 < levelThresholds.length) {
                                    carryOver -= threshold;
                                    difficulty3++;
                                    // Counts every levelTable entry tied to the level just reached
                                    // into carStats[16].
                                    for (int group = 0; group < levelTable.length; group++) {
                                        for (int entry = 0; entry < levelTable[group].length; entry++) {
                                            if (levelTable[group][entry][2] == difficulty3) {
                                                carStats[16]++;
                                            }
                                        }
                                    }
                                } else {
                                    carryOver = levelThresholds[levelThresholds.length - 1];
                                    availableUnits = 0;
                                }
                            }
                        }
                        // At the top level no points remain to move.
                        if (difficulty3 >= levelThresholds.length) {
                            availableUnits = 0;
                        }
                        if (shownRows >= mapFlags.length + 1 && availableUnits <= 0) {
                            drawSoftKeys(true, false);
                        }
                        // Stays here until the table is done, all points are moved and key 6 or 13
                        // is pressed; then the banner is dropped and releaseResources is called.
                        if (dataBytes[6] >= 0 && dataBytes[13] >= 0 || shownRows < mapFlags.length + 1 || availableUnits > 0) {
                            break;
                        }
                        logoImage = null;
                        offscreenGraphics = null;
                        releaseResources();
                    }
                    break;
                }

            case 28:
                if (needsRedraw2) {
                    // Unlock screen: sounds stop and the car or track text is drawn once.
                    SoundManager.stopSounds();
                    needsRedraw2 = false;
                    clipBand(0, 160);
                    fillGradient(backBuffer, 0, 0, 128, 80, -16777216, -7204848, 2);
                    screenGraphics.setColor(0);
                    fillRectClipped(0, 80, 128, 80);
                    drawSoftKeys(true, false);
                    bgLayers[0].setPalette(2);
                    drawTextId(315, 64, 60, 3);
                    drawString(SoundManager.getSoundString(485), 64, 80, 3);
                    if (carUnlocked) {
                        int rewardBase;
                        // Example: currentCup 1 gives base 6 * (3 + 2) = 30 for cupIndex 0 and 6 *
                        // (3 + 4) = 42 for cupIndex 2.
                        if (cupIndex == 0) {
                            rewardBase = 6 * (3 * currentCup + 2);
                        } else {
                            rewardBase = 6 * (3 * currentCup + 2 * cupIndex);
                        }
                        rewardType = rewardTable[rewardBase + 1];
                        int carKind;
                        int typeText;
                        // Text 447 for carKind 5 to 8 or rewardType 4, 446 for rewardType 5, else
                        // 445.
                        if ((carKind = rewardTable[rewardBase]) >= 5 && carKind <= 8 || rewardType == 4) {
                            typeText = 447;
                        } else if (rewardType == 5) {
                            typeText = 446;
                        } else {
                            typeText = 445;
                        }
                        int colorText = 364;
                        // Colour field 0, 1 and 2 picks strings 362, 363 and 364; other values
                        // keep 364.
                        switch (rewardTable[rewardBase + 2]) {
                            case 0:
                                colorText = 362;
                                break;
                            case 1:
                                colorText = 363;
                                break;
                            case 2:
                                colorText = 364;
                                break;
                            default:
                                break;
                        }
                        drawText2(fonts[0]
                                .fitText(new StringBuffer().append(SoundManager.getSoundString(typeText)).append(" ").append(SoundManager.getSoundString(colorText)).append(" ")
                                .append(SoundManager.getSoundString(449)).toString(), 122), 64, 100, 3);
                    }
                    if (trackUnlocked) {
                        // Track text is string 440 + currentCup followed by string 448, fitted to
                        // 122 pixels.
                        drawText2(fonts[0]
                                .fitText(new StringBuffer().append(SoundManager.getSoundString(439 + currentCup + 1)).append(" ").append(SoundManager.getSoundString(448))
                                .toString(), 122), 64, 100, 3);
                    }
                }
                // Waits for key 6 or 13, then clears the unlock flags and routes like case 27.
                if (dataBytes[6] >= 0 && dataBytes[13] >= 0) {
                    break;
                }
                carUnlocked = false;
                trackUnlocked = false;
                if (cupIndex == 2) {
                    setState(69);
                    break;
                }
                setState(70);
                break;

            case 30:
                // Resets the race flags and the loss count for the new race before loading through
                // case 31.
                Actor3.targetIndex = -1;
                raceFinished = false;
                resultTicks = 0;
                raceLoaded = false;
                failCount = 0;
                SoundManager.stopSounds();
                pushState(11, 31);
                break;

            case 31:
                if (needsRedraw2) {
                    if (confirmPressed) {
                        currentState = 0;
                    }
                    clipBand(0, 160);
                    fillGradient(backBuffer, 0, 0, 128, 80, -16777216, -7204848, 2);
                    screenGraphics.setColor(0);
                    fillRectClipped(0, 80, 128, 160);
                    bgLayers[0].setPalette(0);
                    drawText2(wrapText(statusText, 0, 122), 64, 80, 3);
                }
                // Step 0 frees the previous race before any loading step runs.
                if (currentState == 0) {
                    freeRace();
                }
                if (!raceLoaded || forceRedraw) {
                    drawProgress(currentState, needsRedraw2);
                }
                needsRedraw2 = false;
                // loadRaceStep gets the current step and the counter moves on after; a false
                // result marks the race as loaded.
                if (!raceLoaded && !loadRaceStep(currentState++)) {
                    raceLoaded = true;
                }
                if (raceLoaded) {
                    // Once loaded, the blinking prompt 28 is shown until key 6, which starts the
                    // countdown with all carStats zeroed.
                    if (dataBytes[6] >= 0) {
                        screenGraphics.setColor(0);
                        fillRectClipped(0, 138, 128, 27);
                        if ((keyState & 0x1ffL) <= 255L) {
                            drawTextId(28, 64, 155, 33);
                        }
                        break;
                    }
                    setState(50);
                    for (int idx = 0; idx < carStats.length; idx++) {
                        carStats[idx] = 0;
                    }
                }
                break;

            case 32:
                freeRace();
                // After a finished championship, results go to 42 or 27 through loading; a
                // finished career race saves the place and shows 39; anything else returns to the
                // main menu.
                if (gameOver && !soundOn && championshipStage > 2) {
                    if (nextState == 42) {
                        pushState(10, 42);
                    } else {
                        pushState(10, 27);
                    }
                } else if (gameOver && !soundOn) {
                    lastWin = loaded2;
                    saveResult(finishPlace);
                    resultsPending = true;
                    pushState(10, 39);
                } else {
                    pushState(10, 14);
                }
                firstRun = true;
                needsRedraw2 = true;
                break;

            case 33:
                // Under forceRedraw the pause menu stays up; otherwise the timer resumes and the
                // screen saved in heldKey comes back.
                if (forceRedraw) {
                    SoundManager.stopAll();
                    setState(34);
                    clearKeys();
                    break;
                }
                resumeTimer();
                setState(heldKey);
                clearKeys();
                break;

            case 34:
                // Pause music 9 starts on entry.
                if (confirmPressed) {
                    SoundManager.stopAll();
                    SoundManager.playMusic(9);
                }
                if (needsRedraw2) {
                    // The cursor starts on row 1, or row 0 when there is no alternate menu.
                    cursorStack[stackDepth] = 1;
                    if (!hasAltMenu) {
                        cursorStack[stackDepth] = 0;
                    }
                    flags[stackDepth] = true;
                    needsRedraw2 = false;
                    SoundManager.stopAll();
                }
                if (flags[stackDepth]) {
                    clipBand(0, 160);
                    rowHeight = 15;
                    if (hasAltMenu) {
                        rowHeight -= 2;
                    }
                    // The shift applies to the whole sum: 4 rows at 15 pixels give (160 - 75 + 30)
                    // >> 1 = 57, and with hasAltMenu 13-pixel rows give 62 - 2 = 60.
                    menuTop = 160 - rowHeight * (lineBuffer.length + 1) + 30 >> 1;
                    if (hasAltMenu) {
                        menuTop -= 2;
                    }
                    drawPanel(lineBuffer.length);
                    drawTitle(48, 62, 1);
                    drawSoftKeys(true, false);
                    panels[13].drawFrame(screenGraphics, 4, 64, menuTop - rowHeight / 2, 0);
                    for (int row = 0; row < lineBuffer.length; row++) {
                        if (row == cursorStack[stackDepth]) {
                            drawCursor(20, menuTop + rowHeight * row);
                        }
                        drawTextId(lineBuffer[row], 63, menuTop + rowHeight * row + rowHeight / 2 - 1, 3);
                    }
                    panels[13].drawFrame(screenGraphics, 6, 64, menuTop + rowHeight * lineBuffer.length + rowHeight / 2, 0);
                    flags[stackDepth] = false;
                }
                if (menuSelect(stackDepth, lineBuffer.length)) {
                    // Any row other than row 1 restarts music 9 before acting.
                    if (cursorStack[stackDepth] != 1) {
                        SoundManager.stopAll();
                        SoundManager.playMusic(9);
                    }
                    int choice = cursorStack[stackDepth];
                    // Without the alternate menu each row maps to the next choice, so row 0 means
                    // choice 1.
                    if (!hasAltMenu) {
                        choice++;
                    }
                    switch (choice) {
                        case 0:
                            {
                                // Reads the URL-SUPPORT property, starts a WorkerThread and waits
                                // one second ignoring errors, then clears race results and goes to
                                // case 0.
                                String appProperty;
                                if (!(appProperty = ((MIDlet) GloftFGT3.instance).getAppProperty("URL-SUPPORT")).toLowerCase()
                                        .startsWith("http://")) {
                                    new StringBuffer().append("http://").append(appProperty);
                                }
                                try {
                                    new WorkerThread().start();
                                    Thread.sleep(1000L);
                                } catch (Exception e1) {}
                                loaded2 = false;
                                gameOver = false;
                                setState(0);
                                break;
                            }
                        case 1:
                            setState(33);
                            break;
                        case 2:
                            // Choices 2, 5 and 6 all go through the confirm prompt in case 35;
                            // choice 2 also resets Actor3.currentDistance.
                            Actor3.currentDistance = 0;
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
                if (scrollUp || scrollDown) {
                    // The layout values are locals, so they are worked out again for the arrows
                    // when no repaint happened this frame.
                    rowHeight = 15;
                    if (hasAltMenu) {
                        rowHeight -= 2;
                    }
                    menuTop = 160 - rowHeight * (lineBuffer.length + 1) + 30 >> 1;
                    if (hasAltMenu) {
                        menuTop -= 2;
                    }
                }
                if (scrollUp) {
                    panels[13].drawFrame(screenGraphics, 5, 63, menuTop - rowHeight / 2, 0);
                }
                if (scrollDown) {
                    panels[13].drawFrame(screenGraphics, 7, 64, menuTop + rowHeight * lineBuffer.length + rowHeight / 2, 0);
                }
                break;

            case 35:
                if (needsRedraw2) {
                    // Works at the next depth so the pause selection at stackDepth still tells
                    // which action is being confirmed.
                    cursorStack[stackDepth + 1] = 0;
                    flags[stackDepth + 1] = true;
                    needsRedraw2 = false;
                }
                if (flags[stackDepth + 1]) {
                    int promptId;
                    // Prompt text by pause choice: 2 gives 13, 5 gives 14, 6 gives 15, anything
                    // else 13.
                    switch (hasAltMenu ? cursorStack[stackDepth] : cursorStack[stackDepth] + 1) {
                        case 2:
                            promptId = 13;
                            break;
                        case 5:
                            promptId = 14;
                            break;
                        case 6:
                            promptId = 15;
                            break;
                        default:
                            promptId = 13;
                            break;
                    }
                    clipBand(0, 160);
                    fillGradient(backBuffer, 0, 0, 128, 80, -16777216, -7204848, 2);
                    screenGraphics.setColor(0);
                    fillRectClipped(0, 80, 128, 160);
                    drawSoftKeys(true, false);
                    clipBand(0, 160);
                    drawText2(wrapText(SoundManager.getSoundString(promptId), 0, 108), 64, 33, 3);
                    menuTop = 65;
                    panels[13].drawFrame(screenGraphics, 4, 64, 53, 0);
                    for (int row = 0; row < 2; row++) {
                        if (row == cursorStack[stackDepth + 1]) {
                            drawSelector(60, row);
                        }
                        drawTextId(row == 0 ? 16 : 17, 62, 65 + row * 15, 3);
                    }
                    panels[13].drawFrame(screenGraphics, 6, 64, 95, 0);
                    flags[stackDepth + 1] = false;
                }
                if (menuSelect(stackDepth + 1, 2)) {
                    // Row 0 returns to the pause menu. Row 1 runs the choice: 5 stops the race and
                    // leaves through case 32, 6 goes to case 0, 2 restarts the race with opponents
                    // and scenery reloaded when set.
                    if (cursorStack[stackDepth + 1] == 0) {
                        setState(34);
                    } else {
                        loaded2 = false;
                        gameOver = false;
                        inRace = false;
                        int choice = cursorStack[stackDepth];
                        if (!hasAltMenu) {
                            choice++;
                        }
                        if (choice == 5) {
                            stopRace();
                            clearInputs(0);
                            setState(32);
                        } else if (choice == 6) {
                            setState(0);
                        } else if (choice == 2) {
                            prepareRace();
                            if (opponentFile != null) {
                                loadOpponents();
                            }
                            if (sceneryFile != null) {
                                loadScenery(sceneryFile);
                            }
                            setState(50);
                        }
                    }
                }
                if (scrollUp || scrollDown) {
                    menuTop = 65;
                }
                if (scrollUp) {
                    panels[13].drawFrame(screenGraphics, 5, 64, menuTop - 15 + 3, 0);
                }
                if (scrollDown) {
                    panels[13].drawFrame(screenGraphics, 7, 64, menuTop + 30, 0);
                }
                break;

            case 36:
                if (needsRedraw2) {
                    SoundManager.stopSounds();
                    // Shown after the second loss; the cursor starts on row 1.
                    cursorStack[stackDepth] = 1;
                    flags[stackDepth] = true;
                    needsRedraw2 = false;
                }
                if (flags[stackDepth]) {
                    clipBand(0, 160);
                    fillGradient(backBuffer, 0, 0, 128, 80, -16777216, -7204848, 2);
                    screenGraphics.setColor(0);
                    fillRectClipped(0, 80, 128, 80);
                    menuTop = 53;
                    drawSoftKeys(true, false);
                    bgLayers[0].setPalette(2);
                    drawString(fonts[0].fitText(getText(50), 128), 64, 23, 3);
                    drawString(fonts[0].fitText(getText(51), 128), 64, 43, 3);
                    bgLayers[0].setPalette(0);
                    menuTop += 15;
                    panels[13].drawFrame(screenGraphics, 4, 63, 57, 0);
                    for (int row = 0; row < 2; row++) {
                        if (row == cursorStack[stackDepth]) {
                            drawSelector(63, row);
                        }
                        drawTextId(row == 0 ? 16 : 17, 62, 68 + row * 15, 3);
                    }
                    panels[13].drawFrame(screenGraphics, 6, 64, 98, 0);
                    flags[stackDepth] = false;
                }
                if (menuSelect(stackDepth, 2)) {
                    // Row 0 leads to the retry prompt in case 37; row 1 leaves through case 32
                    // with 42.
                    if (cursorStack[stackDepth] == 0) {
                        setState(37);
                    } else {
                        pushState(32, 42);
                    }
                }
                if (scrollUp || scrollDown) {
                    menuTop = 68;
                }
                if (scrollUp) {
                    panels[13].drawFrame(screenGraphics, 5, 63, menuTop - 7 - 4, 0);
                }
                if (scrollDown) {
                    panels[13].drawFrame(screenGraphics, 7, 64, menuTop + 30, 0);
                }
                break;

            case 37:
                if (needsRedraw2) {
                    SoundManager.stopSounds();
                    cursorStack[stackDepth] = 1;
                    flags[stackDepth] = true;
                    needsRedraw2 = false;
                }
                if (flags[stackDepth]) {
                    clipBand(0, 160);
                    fillGradient(backBuffer, 0, 0, 128, 80, -16777216, -7204848, 2);
                    screenGraphics.setColor(0);
                    fillRectClipped(0, 80, 128, 80);
                    drawSoftKeys(true, false);
                    bgLayers[0].setPalette(2);
                    drawString(fonts[0].fitText(getText(49), 128), 64, 48, 3);
                    bgLayers[0].setPalette(0);
                    for (int row = 0; row < 2; row++) {
                        if (row == cursorStack[stackDepth]) {
                            drawSelector(63, row);
                        }
                        drawTextId(row == 0 ? 16 : 17, 62, 68 + row * 15, 3);
                    }
                    flags[stackDepth] = false;
                }
                if (menuSelect(stackDepth, 2)) {
                    // Row 0 leaves through case 32; row 1 prepares the race again and restarts the
                    // countdown.
                    if (cursorStack[stackDepth] == 0) {
                        setState(32);
                        break;
                    }
                    prepareRace();
                    setState(50);
                }
                break;

            case 38:
                if (needsRedraw2) {
                    if (confirmPressed) {
                        cursorStack[stackDepth + 1] = 0;
                    }
                    clipBand(0, 160);
                    fillGradient(backBuffer, 0, 0, 128, 80, -16777216, -7204848, 2);
                    screenGraphics.setColor(0);
                    fillRectClipped(0, 80, 128, 160);
                    drawTitle(9, 62, 1);
                    drawSoftKeys(false, true);
                    flags[stackDepth + 1] = true;
                    needsRedraw2 = false;
                }
                if (flags[stackDepth + 1]) {
                    // Help text is string 21 wrapped to 122 pixels; key 14 closes it.
                    drawText2(bgLayers[0].wrapText(SoundManager.getSoundString(21), -1, -1, 122), 64, 80, 3);
                    flags[stackDepth + 1] = false;
                }
                if (dataBytes[14] < 0) {
                    closeHelp();
                }
                break;

            case 47:
                {
                    inRace = false;
                    int track;
                    // The end-of-race effect is 4 for a quick race and 3 otherwise, started once
                    // when neither it nor isPlaying(-1) reports playing.
                    if (!gameOver && !keyLocked && !SoundManager.isPlaying(track = soundOn ? 4 : 3) && !SoundManager.isPlaying(-1)) {
                        SoundManager.playEffect(track);
                        keyLocked = true;
                    }
                    // Race drawing is clipped to the band from y 24 to 144.
                    screenGraphics.setClip(0, 24, 128, 121);
                    if (dialogOpen) {
                        // Cheat sequence that ends the race at once
                        if (dataBytes[frameTimers[cheatIndex2]] < 0) {
                            cheatIndex2++;
                        } else if (anyKeyPressed()) {
                            cheatIndex2 = 0;
                        }
                        // The instant finish sets the lap past lapCount so the next check ends the
                        // race, with first place, timeBonus 50000 and time 0.
                        if (cheatIndex2 == frameTimers.length) {
                            cheatIndex2 = 0;
                            player.lap = lapCount + 1;
                            finishPlace = 0;
                            timeBonus = 50000;
                            carStats[20] = 0;
                        }
                    }
                    // gameOver latches; later lap values do not clear it.
                    if (!gameOver) {
                        gameOver = player.lap > lapCount;
                    }
                    // Slow motion: e.g. selectIndex 1000 with frameDelta 400 runs two frames at
                    // 133, and the third frame goes below zero and ends it; the full frameDelta is
                    // subtracted before the division.
                    if (selectIndex > 0) {
                        if ((selectIndex -= frameDelta) <= 0) {
                            needsRedraw2 = true;
                            dirtyFlag = false;
                        } else {
                            frameDelta /= 3;
                            dirtyFlag = true;
                        }
                    }
                    updateInput();
                    // The shift applies to the product: frameDelta 400 takes 80000 >> 12 = 19 off
                    // cameraX, which stops at 0.
                    if (cameraX > 0 && (cameraX -= 200 * frameDelta >> 12) < 0) {
                        cameraX = 0;
                    }
                    updateRace(frameDelta);
                    updateCamera();
                    if (cameraBlend > 0) {
                        if ((cameraBlend -= frameDelta) < 0) {
                            cameraBlend = 0;
                        }
                        int targetHeight;
                        // Each value eases toward the view-mode target: target 100, current 200
                        // and blend 3000 give 100 + 100 * 3000 / 6000 = 150.
                        cameraHeight = (targetHeight = hudX[player.viewMode]) + (cameraHeight - targetHeight) * cameraBlend / 6000;
                        int targetPitch;
                        cameraPitch = (targetPitch = hudY[player.viewMode]) + (cameraPitch - targetPitch) * cameraBlend / 6000;
                        int targetZ;
                        cameraZ = (targetZ = hudOffset[player.viewMode]) + (cameraZ - targetZ) * cameraBlend / 6000;
                    }
                    if (gameOver) {
                        // The time bonus is added only on the first game-over frame and not in
                        // modes 1 and 2, which set carStats[2] themselves.
                        if (!creditsVisible && gameMode != 2 && gameMode != 1) {
                            carStats[2] = timeBonus + carStats[2];
                        }
                        boolean won;
                        // Win rules: always in stage 2, podium in mode 0, score at least
                        // targetScore in mode 2, time at most targetTime in mode 1, first place in
                        // mode 4.
                        if (championshipStage == 2) {
                            won = true;
                            loaded2 = won;
                        } else if (gameMode == 0) {
                            loaded2 = finishPlace <= 2;
                        } else if (gameMode == 2) {
                            loaded2 = timeBonus + carStats[19] >= targetScore;
                            if (!creditsVisible) {
                                carStats[2] = timeBonus + carStats[19] - targetScore;
                            }
                        } else if (gameMode == 1) {
                            loaded2 = carStats[20] <= targetTime;
                            if (!creditsVisible) {
                                carStats[2] = targetTime - carStats[20];
                            }
                        } else if (gameMode == 4) {
                            won = finishPlace == 0;
                            loaded2 = won;
                        }
                        // A missed target would leave a negative margin, so it is held at 0.
                        if (carStats[2] < 0) {
                            carStats[2] = 0;
                        }
                        creditsVisible = true;
                        screenGraphics.setColor(16711680);
                        fillRectClipped(0, 74, 128, 12);
                        String message;
                        if (loaded2) {
                            if (finishPlace == 0) {
                                message = SoundManager.getSoundString(22);
                            } else if (finishPlace == 1) {
                                message = SoundManager.getSoundString(23);
                            } else {
                                message = SoundManager.getSoundString(24);
                            }
                            // For the first 10 frames the place sprite, frame 3 - finishPlace, is
                            // shown; in mode 2 only the text appears.
                            if (++resultTicks <= 10 && gameMode != 2) {
                                Actor3.countdownSprites.drawFrame(screenGraphics, 3 - finishPlace, 64, 78, 0);
                            }
                            if (resultTicks > 10) {
                                fonts[0].setPalette(0);
                                drawString(message, 64, 78, 3);
                            }
                        } else {
                            if (gameMode == 4) {
                                message = SoundManager.getSoundString(29);
                            } else {
                                message = SoundManager.getSoundString(26);
                            }
                            fonts[0].setPalette(0);
                            drawString(message, 64, 78, 3);
                        }
                        // When the car has stopped, startTime 0 means the reward is not yet
                        // granted, so this block runs once; the jingle plays only when soundMode
                        // is 1.
                        if (player.speed == 0) {
                            if (startTime == 0L && soundMode == 1) {
                                int jingle = loaded2 ? 1 : 2;
                                SoundManager.stopAll();
                                SoundManager.resetChannels();
                                SoundManager.playMusic(jingle);
                            }
                            if (startTime == 0L) {
                                // Base reward: 20000 for a win in mode 4, 10000 in modes 1, 2 and
                                // 3, and 10000, 5000 or 2000 for places 0 to 2 in mode 0.
                                if (gameMode == 4) {
                                    if (loaded2) {
                                        carStats[0] = 20000;
                                    }
                                } else if (gameMode == 3) {
                                    if (loaded2) {
                                        carStats[0] = 10000;
                                    }
                                } else if (gameMode == 0) {
                                    if (loaded2) {
                                        if (finishPlace == 0) {
                                            carStats[0] = 10000;
                                        } else if (finishPlace == 1) {
                                            carStats[0] = 5000;
                                        } else if (finishPlace == 2) {
                                            carStats[0] = 2000;
                                        }
                                    }
                                } else if (gameMode == 1) {
                                    if (loaded2) {
                                        carStats[0] = 10000;
                                    }
                                } else if (gameMode == 2 && loaded2) {
                                    carStats[0] = 10000;
                                }
                                // Total is base plus carStats[10] plus the margin; a loss records
                                // the loss and uses a base of 200.
                                if (loaded2) {
                                    carStats[9] = carStats[10];
                                    carStats[1] = carStats[2];
                                    carStats[14] = carStats[0] + carStats[9] + carStats[1];
                                } else {
                                    Actor3.recordLoss();
                                    carStats[0] = 200;
                                    carStats[9] = carStats[10];
                                    carStats[1] = carStats[2];
                                    carStats[14] = carStats[0] + carStats[9] + carStats[1];
                                }
                                lastWin = loaded2;
                                recordScore(loaded2, carStats[14]);
                                saveResult(finishPlace);
                            }
                            // Key 6 leaves: a win goes to case 32, a first loss to retry case 37,
                            // a second to case 36.
                            if (dataBytes[6] < 0) {
                                if (loaded2) {
                                    setState(32);
                                    break;
                                }
                                if (++failCount >= 2) {
                                    setState(36);
                                    break;
                                }
                                setState(37);
                                break;
                            }
                            startTime += (long) frameDelta;
                        }
                    }
                    // In mode 1 the elapsed time is tracked live for the target check.
                    if (gameMode == 1 && !gameOver) {
                        carStats[20] = raceElapsed();
                    }
                    drawRace();
                    // The HUD is skipped during slow motion.
                    if (!dirtyFlag) {
                        drawHud();
                    }
                    if (gameOver && player.speed <= 0 && (keyState & 0x1ffL) <= 255L) {
                        screenGraphics.setClip(0, 145, 128, 15);
                        fonts[0].setPalette(0);
                        drawTextId(28, 64, 155, 33);
                        screenGraphics.setClip(0, 24, 128, 121);
                    }
                    needsRedraw2 = false;
                    if ((frameCount & 7) == 0) {}
                    break;
                }

            case 50:
                {
                    screenGraphics.setClip(0, 24, 128, 121);
                    // introTime runs across the countdown steps; step 2 sets it to 4800.
                    introTime += frameDelta;
                    Actor3.update(frameDelta);
                    int countdownFrame = -1;
                    inRace = true;
                    switch (currentState) {
                        // Step 0 sets the intro distance; skipIntro jumps to its end once and
                        // clears option bit 4 in the saved options.
                        case 0:
                            Actor3.introDistance = Actor3.startDistance;
                            Actor3.currentDistance = 0;
                            if (skipIntro) {
                                Actor3.currentDistance = Actor3.introDistance;
                                skipIntro = false;
                                optionBits &= ~4;
                                saveOptions();
                            }
                            currentState++;
                            break;
                        case 1:
                            resetCars();
                            Actor3.introActive = true;
                            cameraHeight = 280;
                            // Step 1 runs the intro until introRunning reports false or key 6 cuts
                            // it short.
                            if (!introRunning()) {
                                currentState++;
                                break;
                            }
                            if (dataBytes[6] < 0) {
                                stopRace();
                                needsRedraw2 = true;
                                currentState++;
                            }
                            break;
                        case 2:
                            cameraHeight = 280;
                            // Each countdown step lasts 4800 units: thresholds 9600, 14400, 19200
                            // and 24000 show frames 1, 2, 3, then 28; at frameDelta 400 each step
                            // is 12 frames.
                            introTime = 4800;
                            SoundManager.stopAll();
                            SoundManager.playEffect(11);
                            currentState++;
                            break;
                        case 3:
                            cameraHeight = 280;
                            countdownFrame = 1;
                            if (introTime > 9600) {
                                SoundManager.stopAll();
                                SoundManager.playEffect(11);
                                currentState++;
                            }
                            // Key 6 returns at once, skipping the drawing below and the
                            // particlesEnabled reset at the end.
                            if (dataBytes[6] < 0) {
                                return;
                            }
                            break;
                        case 4:
                            cameraHeight = 280;
                            countdownFrame = 2;
                            if (introTime > 14400) {
                                SoundManager.stopAll();
                                SoundManager.playEffect(11);
                                currentState++;
                            }
                            if (dataBytes[6] < 0) {
                                return;
                            }
                            break;
                        case 5:
                            player.viewMode = 1;
                            countdownFrame = 3;
                            if (introTime > 19200) {
                                SoundManager.stopAll();
                                SoundManager.playEffect(12);
                                currentState++;
                            }
                            if (dataBytes[6] < 0) {
                                return;
                            }
                            break;
                        case 6:
                            countdownFrame = 28;
                            if (introTime > 24000) {
                                currentState++;
                            }
                            if (dataBytes[6] < 0) {
                                return;
                            }
                            break;
                        case 7:
                            {
                                countdownFrame = -1;
                                player.speed = 0;
                                int startAngle;
                                // A well-timed start grants a boost
                                if ((startAngle = (angleTicks - 1024 << 12) / 512) >= 2048 && startAngle <= 4096) {
                                    // (angleTicks - 1024) * 8 must fall in 2048 to 4096, so
                                    // angleTicks 1280 to 1536 earns the boost; e.g. 1400 gives
                                    // 3008.
                                    boostValue = boostMax / 4;
                                    eventFlags |= 0x80000;
                                }
                                if (gameMode == 1) {
                                    resetCars();
                                }
                                if (Actor3.introActive) {
                                    Actor3.endIntro();
                                    Actor3.introActive = false;
                                }
                                // The race proper, case 47, takes over with keys cleared and event
                                // bit 0x40000 set.
                                setState(47);
                                clearKeys();
                                eventFlags |= 0x40000;
                                currentState++;
                                if (dataBytes[6] < 0) {
                                    return;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    updateCamera();
                    player.speed = 0;
                    drawHud();
                    screenGraphics.setClip(0, 0, 128, 160);
                    if (countdownFrame != -1) {
                        Actor3.countdownSprites.drawFrame(screenGraphics, countdownFrame, 64, 80, 0);
                    }
                    int previousSpeed = player.speed;
                    int gearLimit = player.gearThresholds[1];
                    // Moves speed toward 0 by min(frameDelta * 3, 4096) / 4096 of the gap;
                    // crossing gearThresholds[1] upward sets 0x20000 and downward 0x40000.
                    player.speed = player.speed + (Math.min(Math.max(frameDelta * 3, 0), 4096) * (0 - player.speed) >> 12);
                    if (previousSpeed < gearLimit && player.speed >= gearLimit) {
                        eventFlags |= 0x20000;
                    } else if (previousSpeed >= gearLimit && player.speed < gearLimit) {
                        eventFlags |= 0x40000;
                    }
                    checkUnlocks();
                    needsRedraw2 = false;
                    break;
                }

            case 51:
                // When the timer runs out the player restarts at the same lap, position and lane,
                // and the reset counters are cleared.
                if ((respawnTimer -= frameDelta) < 0) {
                    player.respawn(player.lap, player.trackPos, player.lane, 0);
                    boostTimer = player.segment;
                    player.skidding = false;
                    player.sliding = false;
                    player.crashTimer = 0;
                    Actor3.resetCounter = 0;
                    Actor3.resetTarget = -1;
                    Actor3.resetAll();
                    releaseResources();
                }
                break;

            case 52:
                {
                    int key = pressedKey();
                    fillGradient(backBuffer, 0, 0, 128, 80, -16777216, -7204848, 2);
                    screenGraphics.setColor(0);
                    fillRectClipped(0, 80, 128, 160);
                    drawSoftKeys(true, false);
                    String tip = "";
                    // Tip text appears only when InputHandler is enabled; keys 13 and 6 leave.
                    tipConfirmed = true;
                    if (InputHandler.isEnabled()) {
                        tip = bgLayers[0].wrapText(getTipText(), -1, -1, 88);
                    }
                    bgLayers[0].setPalette(0);
                    drawText2(tip, 64, 80, 3);
                    if (key != 13 && key != 6 && key != 6) {
                        break;
                    }
                    if (!InputHandler.isEnabled()) {
                        tipConfirmed = true;
                    }
                    if (tipConfirmed) {
                        // From a nested depth it returns to depth 0 and shows case 4 once if the
                        // tip was not shown before and input is enabled, else the main menu.
                        if (stackDepth > 0) {
                            stackDepth = 0;
                            countdownTicks = counters[stackDepth];
                            menuActive2 = true;
                            if (!tipShown && InputHandler.isEnabled()) {
                                setState(4);
                            } else {
                                setState(14);
                            }
                        } else {
                            setState(14);
                        }
                        tipShown = true;
                        tipConfirmed = false;
                        break;
                    }
                    tipConfirmed = true;
                    break;
                }

            case 67:
                if (confirmDialog(264, stackDepth, true)) {
                    // Row 0 returns to the screen stored in cursorY; any other row goes to case 0.
                    if (cursorStack[stackDepth] == 0) {
                        setState(cursorY);
                        break;
                    }
                    setState(0);
                }
                break;

            case 68:
                {
                    if (needsRedraw2 || flags[stackDepth + 1]) {
                        if (confirmPressed) {
                            cursorStack[stackDepth + 1] = 0;
                        }
                        SoundManager.openResource("/11");
                        loadSpriteSlot(1, true);
                        SoundManager.closeStream();
                        // Row count comes from colorTable3; sprite slot 1 is loaded from /11 again
                        // for each repaint.
                        currentMode = (byte) colorTable3.length;
                        clipBand(0, 160);
                        fillGradient(backBuffer, 0, 0, 128, 80, -16777216, -7204848, 2);
                        screenGraphics.setColor(0);
                        fillRectClipped(0, 80, 128, 80);
                        drawTitle(5, 62, 1);
                        drawSoftKeys(true, true);
                        needsRedraw2 = false;
                        flags[stackDepth + 1] = false;
                        setHighlight(24, 70 + cursorStack[stackDepth + 1] * 14);
                        panels[13].drawFrame(screenGraphics, 4, 64, 58, 0);
                        drawCursor(cursorPos, cursorOffset - 4);
                        bgLayers[0].setPalette(0);
                        for (int row = 0; row < currentMode; row++) {
                            int valueId = -1;
                            // id 43 shows 44 when soundMode is 0 and 45 otherwise, id 46 shows 45
                            // when vibrationOn is set and 44 when not.
                            if (colorTable3[row] == 43) {
                                valueId = soundMode == 0 ? 44 : 45;
                            }
                            if (colorTable3[row] == 46) {
                                valueId = vibrationOn ? 45 : 44;
                            }
                            if (valueId != -1) {
                                drawString(new StringBuffer().append(SoundManager.getSoundString(colorTable3[row])).append(" ").append(SoundManager.getSoundString(valueId)).toString(),
                                        64, 70 + row * 14, 3);
                            }
                        }
                        panels[13].drawFrame(screenGraphics, 6, 64, 70 + currentMode * 14, 0);
                    }
                    menuSelect(stackDepth + 1, currentMode);
                    if (scrollUp) {
                        panels[13].drawFrame(screenGraphics, 5, 63, 58, 0);
                    }
                    if (scrollDown) {
                        panels[13].drawFrame(screenGraphics, 7, 64, 70 + currentMode * 14, 0);
                    }
                    // A toggled setting forces a repaint at this depth; key 14 returns to the
                    // pause menu.
                    flags[stackDepth + 1] = flags[stackDepth + 1] || toggleOption(cursorStack[stackDepth + 1]);
                    if (dataBytes[14] < 0) {
                        setState(34);
                    }
                    break;
                }

            default:
                // Lets tick handle every lastKey value with no case here.
                tick();
                break;
        }
        // Cleared every frame, so a screen that wants particles must set it again on the next
        // call.
        particlesEnabled = false;
    }
}
