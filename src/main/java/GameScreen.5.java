/*
 * Runs the game as a screen state machine driven entirely by static state. dispatchState routes
 * each event to the handler chosen by currentScreen: event 0 sets a screen up on entry, 1 tidies
 * up on leaving, 2 advances it once per frame, and 3 draws it. Handlers move between screens
 * through enterState, which records the screen being left in previousScreen. The loading screen
 * derives a device key, then decrypts and parses the save record field by field in a fixed order.
 * The race screens time laps, step physics in substeps, and sequence the banner and result
 * animations.
 */
import java.io.EOFException;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all screens read and write one shared game state, and values left by
 * one screen (previousScreen, raceMode, raceFinished and others) steer the next.
 */
public final class GameScreen extends GameCanvas implements Renderable {
    static boolean slowMotion;
    static int slowMotionTimer;
    private static boolean gamePaused = false;
    /**
     * Fixed-point form of 100 made by MathUtil.toFixed, so it compares with other fixed-point
     * values, not with plain integers.
     */
    static final int lapLimit = MathUtil.toFixed(100);
    private static int[] trackOrder;
    private static int[] raceResults;
    private static int backgroundIndex;
    /**
     * Both entries start at -1, before any cell has been chosen.
     */
    private static int[] cursorPos = {-1, -1};
    private static int[] boardCells;
    private static int[] carIds;
    private static int[] carData;
    private static boolean hudHidden;
    private static byte[] tileData;
    private static byte[] saveKeyB;
    private static byte[] saveBlobA;
    private static byte[] bytes;
    private static byte[] byteBuffer;
    private static int[] lapSplits;
    private static boolean dirty5;
    private static boolean settingsFlag = false;
    private static boolean endGameShown;
    private static int battleMode;
    private static byte comboCount = 0;
    private static int bonusLevel;
    private static byte[] deviceKey;
    private static int backupOffset = 0;
    private static int cooldown;
    /**
     * Delay in ticks converted from 2000 ms; the title screen reloads cooldown from it each time
     * the title animation restarts.
     */
    private static int startDelay = MathUtil.msToTicks(2000);
    private static SpriteAnimator drawer;
    private static int trackId;
    private static int[] cellState;
    private static int[] cellLinks;
    private static int[] listOffsets;
    private static int previousScreen;
    /**
     * Starts at -1, which matches no case in dispatchState, so events do nothing until the first
     * enterState.
     */
    static int currentScreen = -1;
    private static int loadStep;
    private static boolean loadingDone;
    private static int elapsedMs;
    /**
     * Fixed table of 58 rows with 5 ints each.
     */
    private static int[][] opponentStats = new int[58][5];
    private static boolean splashShown;
    private static int countdownMs;
    private static String hudLabel;
    private static String platformName;
    private static boolean flagPrimed;
    private static int[] indexPair = {39, 38};
    private static int[] backMenuIds = {41};
    private static int[] emptyIds = new int[0];
    private static String profileName;
    private static boolean menuOpen;
    private static boolean confirmPending;
    private static boolean skipResults;
    private static boolean showResults;
    private static int[] menuItems;
    private static int fixedRaceIndex = 0;
    private static boolean helpShown;
    private static int[] medalCounts = new int[3];
    /**
     * Menu id list; mainMenuIdsFull is the same list with 2236 inserted after the third entry, and
     * pauseMenuIds leaves out 2057.
     */
    private static int[] mainMenuIds = {2238, 2049, 2057, 2050, 2051, 2058, 2062};
    private static int[] mainMenuIdsFull = {2238, 2049, 2057, 2236, 2050, 2051, 2058, 2062};
    private static int[] pauseMenuIds = {2238, 2049, 2050, 2051, 2058, 2062};
    private static int returnScreen;
    private static int[] optionMenuIds = {2234, 2235, 2064, 2051};
    private static int coinCount2;
    private static int cashCount;
    private static int currentPitch;
    private static int filledMaskA;
    private static int penaltyCount;
    private static int animFrame2;
    private static int raceProgressMax;
    private static int raceProgress;
    private static boolean overlayActive;
    private static int startCountdown;
    private static boolean ghostEnabled;
    private static int[] replayData;
    private static int[] bonusIds;
    private static byte[] indexTableBytes;
    private static int[] rowLimits;
    private static int[] unlockedCars;
    private static byte[] markFlags;
    private static byte[] purchaseData;
    private static short[] textOffsets;
    private static int[] trackRecords;
    private static boolean confirmOpen;
    private static int bonusCount;
    private static boolean bonusUnlocked;
    private static boolean menuLocked;
    private static byte[][] assetBlobs;
    private static int[][] trackSections;
    private static boolean showMinimap;
    private static boolean showSpeedometer;
    private static boolean showLapTimer;
    private static boolean showPosition;
    private static boolean showGear;
    private static boolean showDamage;
    private static boolean showNitro;
    private static boolean showBanner;
    private static boolean showArrows;
    private static boolean showGhost;
    public static int selectedCar;
    private static boolean nitroActive;
    private static boolean handbrake;
    static int selectedTrack;
    private static boolean steerLeft;
    private static boolean steerRight;
    private static boolean accelerating;
    private static SpriteAnimator resultAnimator;
    private static boolean braking;
    private static int[] pendingKeys;
    static final int CAR_COUNT;
    static final int TRACK_COUNT;
    static final int HUD_HEIGHT;
    static final int HUD_WIDTH;
    private static boolean turboActive;
    private static int raceTime;
    public static int careerMoney;
    private static boolean gridReady;
    private static int crashCount;
    private static int resultTimer;
    private static boolean resultSoundPending;
    private static int resultPhase;
    private static int resultDelay;
    private static int resultValue;
    private static int resultTarget;
    static int substep;
    private static boolean musicLoaded;
    private static boolean soundLoaded;
    private static boolean imagesLoaded;
    private static boolean fontsLoaded;
    private static boolean textLoaded;
    private static String playerName;
    private static int resultCursor;
    static int careerStage;
    private static boolean demoMode;
    static boolean exitRequested;
    private static Sprite[] fonts;
    static Sprite[] sprites;
    private static boolean needsRedraw;
    static int lapCount;
    static int raceIndex;
    private static String statusText;
    static int cameraX;
    static int cameraY;
    static int cameraZ;
    private static int[][] gridPositions;
    private static int gridIndex;
    static int[] lapRecords;
    private static int[] sectorRecords;
    private static int[] carPrices;
    private static int[] carSpeeds;
    private static int[] carGrip;
    private static int[] carAccel;
    static Car player;
    static Car[] cars;
    static int frameDelta;
    static int frameCount;
    static Image backgroundImage;
    private static int[] carRaceTimes;
    private static boolean vibrationEnabled;
    private static boolean pressedStart;
    private static int resultType;
    static boolean raceFinished;
    private static boolean podiumFinish;
    private static int[] lapTimes;
    private static int lapMark;
    private static int bestLap;
    private static boolean racing;
    private static int raceOutcome;
    static int raceMode;
    private static int nextMenu;
    private static int bannerMode;
    private static boolean showHints;
    private static SpriteAnimator hintAnimator;
    private static int bannerFrame;
    private static int bannerFrames;
    private static int bannerPhase;
    private static int bannerTimer;
    private static String versionText;
    private static int bannerHoldTime;
    private static int bannerLoopTime;
    private static String vendorText;
    private static byte[] saveBuffer;
    private static int timeSlot;
    private static int[] cellHp;
    private static boolean replayActive;
    private static int posX;
    private static byte[][] bestStats;
    private static boolean damaged;
    private static boolean outOfFuel;
    private static boolean disqualified;
    private static int byteOrder;
    private static int bufferPos;
    private static boolean resourcesReady;
    private static long lastTick;

    /**
     * Each case receives every event for its screen, so a handler must itself check which event it
     * got; cases 1, 11 and 14 move to another screen straight away.
     */
    private static void dispatchState(int event) {
        switch (currentScreen) {
            default: break;
            
            case 0: runLoadState(event); break;
            // Screen 1 only forwards, to screen 10, on the entry event.
            case 1: if (event==0) enterState(10, true); break;
            case 2: runSplashState(event); break;
            case 3: runTitleState(event); break;
            case 4: updateStartScreen(event); break;
            case 5: updateItemSelect(event); break;
            case 6: updateShop(event); break;
            case 7: updateBattleResult(event); break;
            case 8: updateResultScreen(event); break;
            case 9: updateGameScreen(event); break;
            case 10: updateCutscene(event); break;
            case 11: enterState(12, true); break;
            case 12: updateSettings(event); break;
            case 13: updateIntroMovie(event); break;
            case 14: updateEnding(event); break;
            case 15: handleTrackEvent(event); break;
            case 16: handleEditEvent(event); break;
            case 17: updateRanking(event); break;
            case 18: updateRace(event); break;
            case 19: updateMainMenu(event); break;
            case 20: updateOptionsMenu(event); break;
            case 21: updateTrackMenu(event); break;
            case 22: updateGarageMenu(event); break;
            case 23: updateHelpMenu(event); break;
            case 24: updateSettingsMenu(event); break;
            case 25: updateState(event); break;
            case 26: updatePage(event); break;
            case 27: updateMenu(event); break;
            case 28: onSceneEvent(event); break;
            case 29: updateMoveMenu(event); break;
            case 30: updateScrollView(event); break;
            case 31: updatePlayScene(event); break;
            case 32: {
                if (event == 0) {
                    // On entry the HUD, the race timers and raceProgress are reset; music restarts
                    // unless the game came from screen 24, where the current music is left
                    // playing.
                    resetHud();
                    enterPhase(5, -1);
                    resetRaceTimers();
                    raceProgress = 0;
                    if (previousScreen != 24) {
                        stopMusic();
                        playMusic(0);
                    }
                }
                if (event == 2) {
                    // Per-frame delta from scaledDelta drives the race, the timers and the
                    // progress bar, which is clamped at raceProgressMax; for example 950 plus a
                    // delta of 80 with a maximum of 1000 stays at 1000.
                    int delta = scaledDelta(GameCanvas.frameTime);
                    advanceRace(delta);
                    if ((raceProgress += delta) > raceProgressMax) {
                        raceProgress = raceProgressMax;
                    }
                    if (isRaceComplete()) {
                        // Outcomes are checked in order: two or more crashes go to screen 38,
                        // raceOutcome 2 goes to screen 37 (both record 32 as the screen to return
                        // to), and all other results go to screen 9 with a dialog.
                        if (crashCount >= 2) {
                            enterState(38, true);
                            returnScreen = 32;
                        } else if (raceOutcome == 2) {
                            enterState(37, true);
                            returnScreen = 32;
                        } else {
                            // A clean finish with no penalties, damage, fuel loss or
                            // disqualification opens dialog 4 leading to nextMenu in mode 0, or to
                            // 44 in other modes; any fault sends the dialog to 28.
                            if (penaltyCount == 0 && !damaged && !outOfFuel && !disqualified) {
                                if (raceMode == 0) {
                                    // In mode 0 the results are skipped exactly when showResults
                                    // is false.
                                    skipResults = !showResults;
                                    showDialog(4, nextMenu);
                                } else {
                                    showDialog(4, 44);
                                }
                            } else {
                                showDialog(4, 28);
                            }
                            enterState(9, true);
                        }
                    }
                    updateTimers(delta);
                    updateCamera();
                }
                if (event == 3) {
                    renderTrack();
                    renderHud();
                }
                break;
            }
            case 33: runStandingsStage(event); break;
            case 34: {
                if (event == 0) {
                    resetHud();
                    stopMusic();
                    enterPhase(5, -1);
                    exitRequested = false;
                }
                if (event == 2) {
                    // The player car is updated from raw key state even on this screen, so the
                    // camera keeps following it while the overlay runs.
                    player.update(GameCanvas.frameTime, Controls.keyState, false);
                    int key = GameCanvas.pollKey();
                    updateOverlay();
                    updateCamera();
                    // The exitRequested flag makes an interruption trigger the move to screen 24
                    // only once, rather than on every frame while interrupted stays set; key 18
                    // always triggers it.
                    if (key == 18 || GameCanvas.interrupted && !exitRequested) {
                        exitRequested = true;
                        enterState(24, true);
                        playSound(1, 18);
                    }
                }
                if (event == 3) {
                    drawOverlay();
                }
                break;
            }
            case 35: {
                if (event == 0) {
                    GameCanvas.clearKeys();
                    resetHud();
                    enterPhase(5, -1);
                    exitRequested = false;
                    // The overlay stays visible only when arriving from screen 34, so it carries
                    // across into the race.
                    if (previousScreen == 34) {
                        overlayActive = true;
                    }
                    racing = true;
                }
                if (event == 2) {
                    int key = GameCanvas.pollKey();
                    // Leaving for screen 24 stops all sprite animations and returns at once, so no
                    // timing or physics runs on that frame.
                    if (GameCanvas.interrupted && !exitRequested || key == 18) {
                        exitRequested = true;
                        enterState(24, true);
                        SpriteAnimator.stopAll();
                        playSound(1, 18);
                        return;
                    }
                    if (overlayActive) {
                        updateOverlay();
                    }
                    // The countdown only ticks down while it is non-negative; racing logic and
                    // race drawing start once it goes below zero.
                    if (startCountdown >= 0) {
                        startCountdown -= frameDelta;
                    }
                    if (startCountdown < 0) {
                        if (raceMode == 0 && hintAnimator.getSprite() != null && showHints) {
                            hintAnimator.update(frameDelta / 20);
                        }
                        if (!raceFinished) {
                            // The race ends when the player passes the lap limit or every car is
                            // finished; a position below 3 marks a podium finish, which later
                            // selects the longer result sequence.
                            if (player.lap > lapCount || Car.allFinished()) {
                                raceFinished = true;
                                podiumFinish = player.position < 3;
                            }
                            if (raceFinished) {
                                onRaceFinished();
                            }
                        }
                        if (!raceFinished) {
                            // Race times only grow for cars still on a counted lap, so a car's
                            // time freezes once its lap goes past lapCount.
                            for (int i = 0; i < cars.length; i++) {
                                if (cars[i].lap <= lapCount) {
                                    carRaceTimes[cars[i].index] += frameDelta;
                                }
                            }
                            int lap;
                            // The current lap is clamped to lapCount and turned into a 0-based
                            // slot, so lap 2 adds to lapTimes[1] and lap 0 adds to nothing.
                            if ((lap = player.lap) > lapCount) {
                                lap = lapCount;
                            }
                            if (lap > 0) {
                                lapTimes[lap - 1] += frameDelta;
                            }
                        }
                        // The collision flag is cleared before physics runs, so it only reflects
                        // contacts from this frame.
                        player.collided = false;
                        // The label lets stepPhysics end the frame early: a true result skips the
                        // remaining substeps, the banner, the result sequence and the frame
                        // counter, but updateCamera below still runs.
                        physics: {
                            if (!slowMotion) {
                                // three physics substeps per frame
                                for (int step = 0; step < 3; step++) {
                                    // On a lap change past lap 1, the lap just finished sits at
                                    // index lap minus 2; for example entering lap 3 reads
                                    // lapTimes[1], and the index is clamped to lapCount minus 1
                                    // after the finish.
                                    if (!raceFinished && player.lastLap != player.lap && player.lap > 1) {
                                        int lapIndex;
                                        if ((lapIndex = player.lap - 2) >= lapCount) {
                                            lapIndex = lapCount - 1;
                                        }
                                        int lapTime = lapTimes[lapIndex];
                                        lapMark = raceTime;
                                        if (bestLap > lapTime) {
                                            bestLap = lapTime;
                                        }
                                    }
                                    // Each substep gets a third of the frame by integer division,
                                    // so a frameDelta of 50 gives three steps of 16 and the
                                    // remaining 2 ms are not simulated.
                                    if (stepPhysics(frameDelta / 3)) {
                                        break physics;
                                    }
                                    substep = step;
                                    updateOpponents(frameDelta / 3);
                                }
                                updateEffects(frameDelta);
                            } else {
                                // In slow motion physics takes one full-length step while
                                // opponents and effects get a fifth, so for a frameDelta of 50
                                // they advance only 10.
                                if (stepPhysics(frameDelta)) {
                                    break physics;
                                }
                                updateOpponents(frameDelta / 5);
                                updateEffects(frameDelta / 5);
                                // Slow motion ends when a positive timer runs down to zero or
                                // below; with a timer already at zero or below, slow motion stays
                                // on until something else clears it.
                                if (slowMotionTimer > 0 && (slowMotionTimer -= frameDelta) <= 0) {
                                    slowMotion = false;
                                }
                            }
                            // In mode 0 with bannerMode 3, any running banner jumps to phase 3
                            // with a zero timer, and the switch below then ends it at once by
                            // setting phase 0.
                            if (bannerTimer != 0 && raceMode == 0 && bannerMode == 3) {
                                bannerTimer = 0;
                                bannerPhase = 3;
                            } else {
                                bannerTimer -= frameDelta;
                            }
                            // banner animation phases fall through to the next one when their time runs out
                            switch (bannerPhase) {
                                case 1:
                                    if (bannerTimer > 0) {
                                        // Phase 1 counts frames up: with 4 frames and a step of
                                        // ANIM_DURATION/4 = 200, a timer of 600 gives frame 4 - 3
                                        // = 1, and lower timers give higher frames.
                                        bannerFrame = (bannerFrames = sprites[7].getFrameCount(0)) - bannerTimer / (Renderable.ANIM_DURATION / bannerFrames);
                                        break;
                                    }
                                    // Running out of time sets up the next phase and falls
                                    // through, so phase 2 draws on the same frame.
                                    bannerPhase = 2;
                                    bannerTimer = bannerHoldTime;
                                case 2:
                                    if (bannerTimer > 0) {
                                        bannerFrames = sprites[7].getFrameCount(1);
                                        // Phase 2 maps the remaining time across the frames of
                                        // animation 1; when the timer equals bannerLoopTime the
                                        // index equals bannerFrames, so it is pulled back to the
                                        // last frame, for example 5 becomes 4.
                                        if ((bannerFrame = bannerTimer * bannerFrames / bannerLoopTime) == bannerFrames) {
                                            bannerFrame--;
                                        }
                                        break;
                                    }
                                    bannerPhase = 3;
                                    bannerTimer = Renderable.ANIM_DURATION;
                                case 3:
                                    if (bannerTimer > 0) {
                                        bannerFrames = sprites[7].getFrameCount(0);
                                        // Phase 3 plays animation 0 backwards: the frame index
                                        // falls as the timer runs down, the reverse of phase 1.
                                        bannerFrame = bannerTimer / (Renderable.ANIM_DURATION / bannerFrames);
                                    } else {
                                        bannerPhase = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // The result sequence runs only after the finish, when results are not
                            // skipped and no replay is active; throttle is forced to zero so the
                            // car coasts.
                            if (raceFinished && !skipResults && !replayActive) {
                                player.throttle = 0;
                                if (resultDelay > 0) {
                                    resultDelay -= frameDelta;
                                }
                                if (!resultAnimator.isFinished()) {
                                    resultAnimator.update(frameDelta);
                                }
                                // A phase moves on only when the current animation is finished and
                                // the delay has gone negative, so phase 1 pauses for 12288 before
                                // animation 1 plays.
                                if (resultAnimator.isFinished() && resultDelay < 0) {
                                    if (resultPhase == 0) {
                                        resultAnimator.reset();
                                        resultAnimator.setSprite(sprites[231]);
                                        resultAnimator.play(0, 1);
                                        resultPhase = 1;
                                    } else if (resultPhase == 1) {
                                        resultDelay = 12288;
                                        resultPhase = 2;
                                    } else if (resultPhase == 2) {
                                        resultAnimator.reset();
                                        resultAnimator.setSprite(sprites[231]);
                                        resultAnimator.play(1, 1);
                                        resultPhase = 3;
                                    } else if (resultPhase == 3) {
                                        resultAnimator.reset();
                                        resultAnimator.setSprite(sprites[231]);
                                        resultAnimator.play(2, 1);
                                        resultPhase = 4;
                                        // Phase 4 sets resultValue to resultTarget as the last
                                        // animation starts.
                                        resultValue = resultTarget;
                                    } else if (resultPhase == 4) {
                                        resultPhase = 5;
                                    }
                                }
                                boolean done;
                                // A podium finish waits for phase 5 and resets the phase for next
                                // time; any other finish just waits until resultTimer runs out.
                                // Either way the game then moves to screen 36 with the cursor at
                                // 0.
                                if (podiumFinish) {
                                    resultTimer -= GameCanvas.frameTime;
                                    done = resultPhase == 5;
                                    if (done) {
                                        resultPhase = 0;
                                    }
                                } else {
                                    done = (resultTimer -= GameCanvas.frameTime) <= 0;
                                }
                                if (done) {
                                    resultCursor = 0;
                                    enterState(36, true);
                                } else if (podiumFinish) {
                                    resultType = 1;
                                    // The result sound plays only once per finish, because the
                                    // pending flag is cleared after the first play.
                                    if (resultSoundPending) {
                                        playSound(0, 1);
                                        resultSoundPending = false;
                                    }
                                } else {
                                    resultType = 2;
                                    if (resultSoundPending) {
                                        playSound(0, 2);
                                        resultSoundPending = false;
                                    }
                                }
                            }
                            frameCount++;
                        }
                        updateCamera();
                    }
                    // Key 16 toggles the HUD and forces a full redraw so the change appears at
                    // once.
                    if (key == 16) {
                        hudHidden = !hudHidden;
                        GameCanvas.refreshDisplay();
                    }
                }
                if (event == 3) {
                    // Nothing of the race is drawn during the start countdown; the overlay is
                    // drawn on top whenever it is active.
                    if (startCountdown < 0) {
                        drawRace();
                        if (raceMode == 0 && hintAnimator.getSprite() != null && showHints) {
                            hintAnimator.draw();
                        }
                    }
                    if (overlayActive) {
                        drawOverlay();
                    }
                }
                break;
            }
            case 36: runOptionsStage(event); break;
            case 37: runUpgradeStage(event); break;
            case 38: runTuningStage(event); break;
            case 39: runDynoStage(event); break;
            case 40: runTeamStage(event); break;
            case 41: runTrackStage(event); break;
            case 42: runCarBrowseStage(event); break;
            case 43: handleMenuKey(event); break;
            case 44: handleScoreKey(event); break;
            case 45: handleSideKey(event); break;
            case 46: handleRecordKey(event); break;
            case 47: handleGroupKey(event); break;
            case 48: handleState(event); break;
            case 49: handleMenuInput(event); break;
            case 50: handleScreenEvent(event); break;
            case 51: handlePinScreen(event); break;
            case 52: handleConfirmScreen(event); break;
            case 53: handleSelectedAction(event); break;
            case 54: updateCountdownScreen(event); break;
            case 55: runAboutStage(event); break;
            case 56: runLanguageStage(event); break;
            case 57: runExitStage(event); break;
        }
    }

    private static void runLoadState(int event) {
        try {
            switch (event) {
                case 0:
                    // Entry clears the pending-key slots to -1 and keeps loading frames until
                    // sprite 0 exists, because the draw event below needs that sprite.
                    fillInts(pendingKeys, -1);
                    needsRedraw = true;
                    while (sprites[0] == null) {
                        loadFrame();
                    }
                    enterPhase(-1, -1);
                    clearDirty();
                    break;
                case 2:
                    tickLoader();
                    // The save is read only after 3000 ms have passed and resources report ready,
                    // so the loading image shows for at least that long.
                    if (elapsedMs >= 3000 && resourcesReady) {
                        setSoundEnabled(flagPrimed);
                        String rmsname = "FerrariGT3";
                        // Without a stored key, one is derived on the spot: the record name's hash
                        // XOR the canvas class name's hash seeds the generator, and 16 values from
                        // -128 to 127 are taken as bytes. The same seed gives the same key on
                        // every run.
                        if (deviceKey == null) {
                            int l = rmsname.hashCode() ^ GameCanvas.instance.getClass().getName().hashCode();
                            GameCanvas.setRandomSeed(l);
                            byte[] k2 = new byte[16];
                            for (int i=0; i<16; i++) {
                                k2[i]=(byte)GameCanvas.randomInt(-128,128);
                            }
                            deviceKey = k2;
                            // Reseeding from the clock afterwards keeps later random numbers from
                            // repeating the key's fixed sequence.
                            GameCanvas.setRandomSeed(System.currentTimeMillis());
                        }
                        boolean broken = false;
                        byte[] data = GameCanvas.loadRecord(rmsname);
                        // Only a record of exactly 2048 bytes is decrypted, and its first byte
                        // must read 40; anything else counts as broken and loadProfile is used
                        // instead.
                        broken = (data==null) || (data.length!=2048);
                        if (!broken) {
                            decryptData(data, deviceKey);
                            openBuffer(data);
                            broken = (byte) readByte() != 40;
                        }
                        if (broken) {
                            closeStream();
                            loadProfile();
                        } else {
                            // The fields after the check byte must be read in exactly the order
                            // they were written; reading in a different order would shift every
                            // later value.
                            battleMode = readInt2();
                            careerMoney = readInt2();
                            careerStage = readInt2();
                            posX = readInt2();
                            settingsFlag = hasReadyFlag();
                            long b1 = readUnsignedByte();
                            long b2 = readUnsignedByte();
                            long b3 = readUnsignedByte();
                            long b4 = readUnsignedByte();
                            long b5 = readUnsignedByte();
                            long b6 = readUnsignedByte();
                            long b7 = readUnsignedByte();
                            long b8 = readUnsignedByte();
                            // If any read returns a negative value, OR-ing the eight values gives
                            // a negative result, which ends parsing with an EOFException.
                            if ((b1 | b2 | b3 | b4 | b5 | b6 | b7 | b8) < 0L) {
                                throw new EOFException();
                            }
                            // 64-bit timestamp, byte order chosen by byteOrder
                            lastTick = byteOrder == 0 ? b1 << 56 | b2 << 48 | b3 << 40 | b4 << 32 | b5 << 24 | b6 << 16 | b7 << 8 | b8
                                    : b8 << 56 | b7 << 48 | b6 << 40 | b5 << 32 | b4 << 24 | b3 << 16 | b2 << 8 | b1;
                            // Marks the buffer position right after the timestamp as backupOffset.
                            backupOffset=bufferPos;
                            vibrationEnabled=hasReadyFlag();
                            pressedStart=hasReadyFlag();
                            dirty5=hasReadyFlag();
                            endGameShown=hasReadyFlag();
                            comboCount=(byte) readByte();
                            gamePaused=hasReadyFlag();
                            readBytes(tileData);
                            readBytes(saveKeyB);
                            readIntArray(cellState);
                            readIntArray(listOffsets);
                            // Only the odd slots are loaded, so a 10-int boardCells fills indices
                            // 1, 3, 5, 7 and 9; carData works the same way, and carIds fills slots
                            // 1 and 2 of each group of three.
                            for (int i=0; i<boardCells.length/2; i++) boardCells[(i<<1)+1]=readInt2();
                            for (int i=0; i<carData.length/2; i++) carData[(i<<1)+1]=readInt2();
                            for (int i=0; i<carIds.length/3; i++) {
                                carIds[(i*3)+1]=readInt2();
                                carIds[(i*3)+2]=readInt2();
                            }
                            readBytes( saveBlobA);
                            readBytes( bytes);
                            readBytes( byteBuffer);
                            filledMaskA=readInt2();
                            coinCount2=readInt2();
                            cashCount=readInt2();
                            currentPitch=readInt2();
                            timeSlot=readInt2();
                            readIntArray( cellHp);
                            bonusLevel=readInt2();
                            for (int i=0; i<bestStats.length; i++) readBytes( bestStats[i]);
                            readBytes( markFlags);
                            readBytes( purchaseData);
                            readIntArray( bonusIds);
                            readIntArray( rowLimits);
                            readBytes( indexTableBytes);
                            confirmOpen=hasReadyFlag();
                            bonusCount=readInt2();
                            bonusUnlocked=hasReadyFlag();
                            readAllBuffers( assetBlobs);
                            new StringBuffer().append("Rms.Load:").append(bufferPos).append(" bytes");
                            closeStream();
                        }
                        // The splash screen follows whether the save loaded or fell back to the
                        // profile.
                        gotoState(2);
                    }
                    break;
                case 1:
                    releaseSound(0);
                    break;
                case 3:
                    // The load screen is only repainted after a change or an interruption,
                    // clearing 240x320 to black and centring sprite 0 at 120,160.
                    if (needsRedraw||GameCanvas.interrupted) {
                        needsRedraw = false;
                        GameCanvas.setColor(0x00000000);
                        GameCanvas.fillRect(0, 0, 240, 320);
                        drawSpriteAt(0, 0, 0L, 120, 160, 0);
                    }
                    break;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }
    
    private static void runSplashState(int event) {
        switch (event) {
            case 0:
                needsRedraw = true;
                // The splash screen stays for 3000 ms and then goes to screen 1.
                countdownMs = 3000;
                clearDirty();
                break;
            case 2:
                tickLoader();
                if ((countdownMs -= GameCanvas.frameTime)<0) {
                    enterState(1, true);
                } else if (countdownMs+GameCanvas.frameTime>=3000&&countdownMs<=3000) {
                    needsRedraw = true;
                }
                break;
            case 3:
                if (needsRedraw||GameCanvas.interrupted) {
                    needsRedraw = false;
                    GameCanvas.setColor(0xffffff);
                    fillClippedRect(0, 0, 240, 320);
                    sprites[1].drawFrame(GameCanvas.graphics, 0, 66, 113, 0);
                    fonts[1].setStyle(4);
                    String loadText0="";
                    // Lines of text are built by joining six strings from id 394 and eleven from
                    // id 403, each followed by a space, and are wrapped to 210 pixels.
                    for (int i=0; i<6; i++) loadText0+=getString(394+i)+" ";
                    drawText(loadText0, 240/2, 22, 210, 17);
                    String loadText1="";
                    for (int i=0; i<11; i++) loadText1+=getString(403+i)+" ";
                    drawText(loadText1, 240/2, 160-8, 210, 17);
                }
                break;
        };
    }
    
    private static void runTitleState(int event) {
        switch (event) {
            case 0:
                int j=0;
                platformName=System.getProperty("microedition.platform");
                platformName=platformName.toLowerCase();
                // When the lower-cased platform name contains one of these model substrings, the
                // title prompt is skipped: sound is switched on and the game goes straight to
                // screen 12.
                if (platformName.indexOf("k800i")!=-1||platformName.indexOf("w508a")!=-1||platformName.indexOf("w508i")!=-1||
                    platformName.indexOf("w705a")!=-1||platformName.indexOf("w580i")!=-1||platformName.indexOf("t707")!=-1||
                    platformName.indexOf("6280")!=-1||platformName.indexOf("5130")!=-1||platformName.indexOf("5220")!=-1) {
                    j=1;
                }
                if (j!=0) {
                    setSoundEnabled(true);
                    enterState(12, true);
                    break;
                }
                // The label is wrapped to the 240-pixel screen width once on entry and released on
                // exit.
                hudLabel=fonts[1].wrapText(getString(49),240);
                enterPhase(0, -1);
                animFrame2=0;
                cooldown=startDelay;
                drawer.reset();
                drawer.setSprite(sprites[7]);
                drawer.play(5, 1);
                // Sound starts selected, and needsRedraw forces the first frame to paint.
                flagPrimed = true;
                needsRedraw = true;
                break;
            case 2:
                if (GameCanvas.interrupted) {
                    flagPrimed = true;
                }
                int keyTitle = GameCanvas.pollKey();

                // The title animation restarts from the top when cooldown falls below zero, or
                // when one of keys 1, 8, 2 or 14 is pressed.
                if ((cooldown-=frameDelta)<0||keyTitle==1||keyTitle==8||keyTitle==2||keyTitle==14) {
                    cooldown=startDelay;
                    drawer.reset();
                    drawer.setSprite(sprites[7]);
                    drawer.play(5, 1);
                }
                drawer.update(frameDelta/15);
                // Keys 1 and 2 toggle the sound choice, and keys 18, 5 and 11 apply it and move on
                // to screen 12.
                if (keyTitle==1||keyTitle==2) {
                    flagPrimed=!flagPrimed;
                    needsRedraw=true;
                }
                if (keyTitle==18||keyTitle==5||keyTitle==11) {
                    setSoundEnabled(flagPrimed);
                    enterState(12, true);
                }
                break;
            case 3:
                if (shouldClearScreen()) {
                    GameCanvas.setColor(0);
                    GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                }
                if (shouldDrawTitle()) {
                    // The intro animation is drawn one frame per paint until animFrame2 reaches
                    // its length; only then are the cursor and menu text drawn, with the cursor
                    // beside whichever choice is selected.
                    drawClampedFrame(2, animFrame2, 320>>1);

                    if (animFrame2<getSpriteLength(8, 2)) {
                        animFrame2++;
                    } else if (animFrame2==getSpriteLength(8, 2)) {
                        if (flagPrimed) {
                            drawer.setPosition(120, 185);
                        } else {
                            drawer.setPosition(120, 160-3);
                        }
                        drawer.draw();
                        fonts[1].setStyle(1);
                        fonts[1].drawString(GameCanvas.graphics, hudLabel, GameCanvas.screenWidth()>>1, 125, 17);
                        fonts[1].setStyle(0);
                        fonts[1].drawString(GameCanvas.graphics, getString(51), GameCanvas.screenWidth()>>1, 162, 3);
                        fonts[1].drawString(GameCanvas.graphics, getString(50), GameCanvas.screenWidth()>>1, 190, 3);
                        needsRedraw=false;
                    }
                }
                break;
            case 1:
                animFrame2=0;
                hudLabel=null;
                break;
        }
    }

    private static void pickRandomTrack() {
        // When the current track's slot is locked, random slots from 0 to 39 are tried until an
        // unlocked one is found, and trackId is set from that slot.
        int slot = trackSlot(trackId);
        int count = 0;
        if (!isTrackUnlocked(slot)) {
            int candidate;
            while (!isTrackUnlocked(candidate = GameCanvas.randomInt(0, 39))) {}
            trackId = trackIdFor(candidate);
        }
        // Reseeding from the clock makes the race choice differ between calls; raceIndex is drawn
        // from 0 to 19 unless a fixed race index applies.
        GameCanvas.setRandomSeed(System.currentTimeMillis());
        raceIndex = GameCanvas.randomInt(0, 19);
        if (fixedRace) {
            raceIndex = fixedRaceIndex;
        }
        // Resets raceMode to -1 and the grid index to 0 before setupRace uses them.
        raceMode = -1;
        gridIndex = 0;
        setupRace();
    }
}
