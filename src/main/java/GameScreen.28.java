// Gameplay screen: per-frame mission checks and the scripted tutorial.

public final class GameScreen extends GameCanvas implements Renderable {

    private static final int STATE_RUNNING = 1;
    private static final int STATE_DONE = 2;
    private static final int STATE_PASSED = 3;
    private static final int STATE_FAILED = 4;

    private static final int EXIT_NONE = 0;

    private static final int GRAMS = 1024;

    static final int BASE_DELAY = MathUtil.scale(100);
    private static int frameCounter;
    private static int tickCounter;
    private static int stepCounter;
    private static int[] cursorPos = { -1, -1 };
    private static String hudLabel;
    private static boolean paused;
    private static boolean introShown;
    static int fuel;
    private static int missionSlot;
    private static int[] cellValues;
    private static boolean fadeIn;
    private static boolean hintShown;
    private static boolean eventPending;
    static final int TIME_LIMIT;
    static final int SPEED_LIMIT;
    static int[] cellFlags;
    static int racerCount;
    public static int difficulty;
    static int bossHealth;
    private static int exitCode;
    private static int flags;
    static boolean energyMode;
    static int timer;
    private static String message;
    static Sprite[] sprites;
    static int currentLevel;
    private static int[][] sequenceTable;
    static int columns;
    private static int[][] primaryGrid;
    private static int[][] secondaryGrid;
    static int[] cellStates;
    static Car player;
    static Car[] cars;
    private static boolean refillDone;
    private static int[] hudSlots;
    static boolean introDone;
    private static int[] hudValues;
    private static int baseStep;
    private static int[] limits;
    public static int[] counters3;
    private static int highlightMask;
    private static int elapsed;
    private static int gameMode2;
    private static int stateTimer;
    private static boolean waitedLong;
    private static int waitTimer;
    static int mode;
    private static boolean warned;
    private static int tutorialStep;
    private static boolean stepEntered;
    private static int sequenceState;
    private static int stepTimer;
    private static boolean actionSeen;
    private static int moveCount;
    private static int hitCount;
    private static int bestNetHits;
    private static boolean firstHitHint;
    private static boolean playerMoved;
    private static Animator tutorialAnimator;
    static boolean boostUsed;
    static int savedCoins;
    static boolean dead;
    private static int fastMode;
    private static boolean attractMode;
    private static int pendingInput;
    // shortcuts that force a mission to succeed (left) or fail (right)
    private static boolean leftHeld;
    private static boolean rightHeld;

    /**
     * Runs one frame of mission checking and returns true only when the level is finished, which
     * means gameMode2 is STATE_DONE and stateTimer has run out. While paused it first delegates to
     * updateLevel, which uses fixed targets. While attractMode is set it runs its own checks for
     * modes 2, 3, 6, 8 and 11, where insertScore decides pass or fail. The two paths share
     * gameMode2, stateTimer, elapsed and the counters3 and limits arrays.
     */
    private static boolean advanceFrame(int delta) {
        // The && short-circuits, so updateLevel runs only while paused. When it returns false and
        // attractMode is also set, the checks below still run in the same frame.
        if (paused && updateLevel(delta))
            return true;

        if (attractMode) {
            // Once the player's lap passes currentLevel, introDone is set. Mode 2 needs introDone
            // before it scores the run.
            if (player.lap > currentLevel)
                introDone = true;
            boolean advance = false;
            // Checks run while the mission is running, passed or failed. Only STATE_DONE takes the
            // countdown branch at the end.
            if (gameMode2 != STATE_DONE) {
                if (stateTimer > 0)
                    stateTimer -= delta;
                // Runs on every frame where the state is still STATE_PASSED and stateTimer is zero
                // or below. Win branches set stateTimer to 0, so this fires on the frame after the
                // pass.
                if (stateTimer <= 0 && gameMode2 == STATE_PASSED)
                    nextLevel();
                // Refreshes counters3 from the live fields before the mode checks read them. It
                // only does so while running.
                syncStats();

                switch (mode) {
                    case 2:
                    {
                        // Starts from the current speed. A shortcut below may replace it before it
                        // is scored.
                        int crashSpeed = getCurrentSpeed();
                        if (fadeIn && gameMode2 == STATE_RUNNING) {
                            if (leftHeld) {
                                // The pass shortcut picks a random value between 95% of
                                // getGoalValue(0) and getGoalValue(4). For example, a goal 0 of
                                // 200 gives a lower bound of 190.
                                crashSpeed = GameCanvas.randomRange(getGoalValue(0) * 95 / 100, getGoalValue(4));
                                introDone = true;
                            }

                            if (rightHeld) {
                                // The fail shortcut scores getGoalValue(4) plus 1000, so the value
                                // always sits 1000 above that goal.
                                crashSpeed = getGoalValue(4) + 1000;
                                introDone = true;
                            }
                        }

                        // Scoring happens once per run: on the first frame introDone is true while
                        // running. The state then changes and this block is skipped.
                        if (gameMode2 == STATE_RUNNING && introDone) {
                            // Scripts are arrays of {1, id} pairs handed to setScript. A win and a
                            // loss pair are built here, and only one of them is used.
                            short[] scWin = {1, 2141};
                            short[] scFail = {1, 2142};
                            // insertScore alone decides the outcome. The break leaves the mode
                            // switch so the failure lines after it never run on a pass.
                            if (insertScore(crashSpeed)) {
                                Car.resultTimer = 0;
                                gameMode2 = STATE_PASSED;
                                exitCode = EXIT_NONE;
                                setScript(scWin);
                                stateTimer = 0;
                                break;
                            }
                            gameMode2 = STATE_FAILED;
                            setScript(scFail);
                            // Every failure path ends with resetRace after the state and script
                            // are set.
                            resetRace();
                        }
                        break;
                    }
                    case 3:
                    {
                        // Either shortcut clears elapsed, so the countdown below ends the mission
                        // on this frame and the score decides the result.
                        if (fadeIn && gameMode2 == STATE_RUNNING && (leftHeld || rightHeld))
                            elapsed = 0;
                        fastMode = 1;
                        short[] scWin = {1, 2172};
                        short[] scFail = {1, 2173};
                        elapsed -= delta;
                        if (gameMode2 == STATE_RUNNING) {
                            limits[1] = baseStep;
                            // Same formula as syncStats: timer * 5 / GRAMS. A timer of 4096 gives
                            // 4096 * 5 / 1024 = 20.
                            counters3[1] = timer * 5 / GRAMS;

                            if (fadeIn && gameMode2 == STATE_RUNNING) {
                                if (leftHeld) {
                                    // The pass shortcut draws between getGoalValue(4) and
                                    // getGoalValue(0) + 5. The fail shortcut draws from 0 up to
                                    // getGoalValue(4).
                                    counters3[1] = GameCanvas.randomRange(getGoalValue(4), getGoalValue(0) + 5);
                                }
                                if (rightHeld) {
                                    counters3[1] = GameCanvas.randomRange(0, getGoalValue(4));
                                }
                            }

                            // The score is taken only once elapsed reaches zero or below. Until
                            // then the mission keeps running.
                            if (elapsed <= 0) {
                                if (insertScore(counters3[1])) {
                                    Car.resultTimer = 0;
                                    gameMode2 = STATE_PASSED;
                                    exitCode = EXIT_NONE;
                                    setScript(scWin);
                                    stateTimer = 0;
                                    break;
                                }
                                gameMode2 = STATE_FAILED;
                                setScript(scFail);
                                resetRace();
                            }
                        }
                        break;
                    }
                    case 6:
                    {
                        // Unlike mode 3, these shortcuts set bossHealth directly. The mode's own
                        // counter copy below then picks up the forced value.
                        if (fadeIn && gameMode2 == STATE_RUNNING) {
                            if (leftHeld) {
                                elapsed = 0;
                                bossHealth = GameCanvas.randomRange(getGoalValue(4), getGoalValue(0) + 5);
                            }

                            if (rightHeld) {
                                elapsed = 0;
                                bossHealth = GameCanvas.randomRange(0, getGoalValue(4));
                            }
                        }

                        elapsed -= delta;
                        fastMode = 1;
                        short[] scWin = {1, 2181};
                        short[] scFail = {1, 2182};
                        if (gameMode2 == STATE_RUNNING) {
                            // Copied every running frame so the counter tracks bossHealth,
                            // including a value forced by a shortcut.
                            counters3[3] = bossHealth;
                            if (elapsed <= 0) {
                                if (insertScore(bossHealth)) {
                                    Car.resultTimer = 0;
                                    gameMode2 = STATE_PASSED;
                                    exitCode = EXIT_NONE;
                                    setScript(scWin);
                                    stateTimer = 0;
                                    break;
                                }
                                gameMode2 = STATE_FAILED;
                                setScript(scFail);
                                resetRace();
                            }
                        }
                        break;
                    }
                    case 8:
                    {
                        // Forces counters3[13] and ends the countdown together, so insertScore
                        // judges the forced value on this frame.
                        if (fadeIn && gameMode2 == STATE_RUNNING) {
                            if (leftHeld) {
                                elapsed = 0;
                                counters3[13] = GameCanvas.randomRange(getGoalValue(4), getGoalValue(0) + 5);
                            }
                            if (rightHeld) {
                                elapsed = 0;
                                counters3[13] = GameCanvas.randomRange(0, getGoalValue(4));
                            }
                        }

                        short[] scWin = {1, 2184};
                        short[] scFail = {1, 2185};
                        elapsed -= delta;
                        // Both conditions are tested together. When time runs out after the
                        // mission has left STATE_RUNNING, nothing happens.
                        if (gameMode2 == STATE_RUNNING && elapsed <= 0) {
                            if (insertScore(counters3[13])) {
                                Car.resultTimer = 0;
                                gameMode2 = STATE_PASSED;
                                exitCode = EXIT_NONE;
                                setScript(scWin);
                                stateTimer = 0;
                                break;
                            }
                            gameMode2 = STATE_FAILED;
                            setScript(scFail);
                            resetRace();
                        }
                        break;
                    }
                    case 11:
                    {
                        int crashSpeed = getCurrentSpeed();
                        if (fadeIn && gameMode2 == STATE_RUNNING) {
                            if (leftHeld) {
                                boostUsed = true;
                                // Snapshot of stats[11] taken on the pass shortcut. The pass check
                                // later needs savedCoins to be at least the current stats[11], so
                                // any rise in that stat after the snapshot blocks a pass.
                                savedCoins = player.stats[11];
                                player.damage = 0;
                                crashSpeed = GameCanvas.randomRange(getGoalValue(0) * 95 / 100, getGoalValue(4));
                            }
                            if (rightHeld) {
                                // Setting dead makes the running check below fail the mission with
                                // the default script.
                                dead = true;
                                crashSpeed = getGoalValue(4) + 1000;
                            }
                        }

                        if (gameMode2 == STATE_RUNNING) {
                            short[] scWin = {1, 2151};
                            short[] scFail = {1, 2152};
                            // A pass needs the player not dead and counters3[10] at zero or below.
                            // Then boostUsed must be set, damage must be zero and coins must not
                            // have grown past savedCoins. Finally counters3[13] must reach
                            // limits[13] and insertScore must accept the speed.
                            if (!dead && counters3[10] <= 0) {
                                if (boostUsed && player.damage == 0
                                        && savedCoins >= player.stats[11]) {
                                    if (counters3[13] >= limits[13] && insertScore(crashSpeed)) {
                                        Car.resultTimer = 0;
                                        gameMode2 = STATE_PASSED;
                                        exitCode = EXIT_NONE;
                                        setScript(scWin);
                                        stateTimer = 0;
                                        break;
                                    }
                                    // Reached only when the boost conditions hold but the counter
                                    // target or insertScore fails. The failure then uses a
                                    // different script id.
                                    scFail[1] = 2154;
                                    gameMode2 = STATE_FAILED;
                                    setScript(scFail);
                                    resetRace();
                                }
                                // When the boost conditions are not yet met, the break leaves the
                                // state unchanged and the mission keeps running.
                                break;
                            }

                            // A positive counters3[10] swaps in its own failure script. Otherwise
                            // the dead case keeps the default script.
                            if (counters3[10] > 0) {
                                scFail[1] = 2153;
                            }
                            gameMode2 = STATE_FAILED;
                            setScript(scFail);
                            resetRace();
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // In STATE_DONE only the countdown runs. advance becomes true once stateTimer is
                // zero or below, and the caller treats that as the level being finished.
                if (stateTimer > 0)
                    stateTimer -= delta;
                if (stateTimer <= 0)
                    advance = true;
            }
            if (advance)
                return true; // level finished
        }
        return false;
    }

    /**
     * Copies live values into counters3 slots 1, 3, 8 and 11 while the mission is running. In any
     * other state they are left alone, so the counters freeze at their last running values.
     */
    private static void syncStats() {
        if (gameMode2 != STATE_RUNNING)
            return;

        // update dynamic stats
        counters3[1] = timer * 5 / GRAMS;
        counters3[3] = bossHealth;
        counters3[8] = GameCanvas.difficultyLevel(difficulty);
        counters3[11] = fuel;
    }

    /**
     * Runs the fixed-target mission check for the current mode and returns true only when
     * gameMode2 is STATE_DONE and stateTimer is spent. Most cases return directly. A case that
     * breaks out of the mode switch instead reaches the shared failure at the end, which uses the
     * scFail that case assigned. Mode 0 drives the tutorial as a step machine.
     */
    private static boolean updateLevel(int delta) {
        // missionSlot is recomputed on every call from the current mode.
        missionSlot = findSlot(mode, false);
        // cv[16], cv[18] and cv[19] serve as thresholds in modes 6 and 7.
        int[] cv = cellValues;

        if (player.lap > currentLevel)
            introDone = true;

        if (gameMode2 != STATE_DONE) {
            if (stateTimer > 0)
                stateTimer -= delta;
            if (stateTimer <= 0 && gameMode2 == STATE_PASSED)
                nextLevel();
            syncStats();

            // Declared outside the switch because the shared failure after it needs one. Only
            // modes 5, 6 and 11 break out, and each assigns scFail before it can break.
            short[] scFail;
            switch (mode) {
                case 0:
                    // tutorial: each step shows its script once on entry, then waits for the player
                    if (gameMode2 == STATE_RUNNING) {
                        // Holds the flag as it was before this frame's step logic. A step entered
                        // this frame leaves stepEntered true but wasEntered false, so its entry
                        // block runs on the next frame. On that frame both are true, so the sound
                        // plays and the flag clears.
                        boolean wasEntered = stepEntered;
                        switch (tutorialStep) {
                            case 0:
                                // The tutorial starts on lap 1 on the frame the player moves into
                                // segment 10.
                                if (player.lap == 1 && player.segment != player.lastSegment
                                        && player.segment == 10) {
                                    tutorialStep = 1;
                                    stepEntered = true;
                                    playerMoved = false;
                                }
                                break;
                            case 1:
                            {
                                // Entry block: it runs on the frame after the transition and
                                // breaks before any input is read, so keys pressed on that frame
                                // are ignored.
                                if (stepEntered) {
                                    setScript(new short[]{1, 2193, 1, 2197});
                                    tutorialAnimator.setSprite(sprites[223]);
                                    tutorialAnimator.play(4, -1);
                                    tutorialAnimator.setPosition(120, 160);
                                    break;
                                }
                                if (player.segment != player.lastSegment) {
                                    playerMoved = true;
                                }
                                // The same segment hint repeats in steps 1 to 3 at segment 50.
                                // Step 5 uses segment 48.
                                if (player.lap == 1 && player.segment != player.lastSegment
                                        && player.segment == 50) {
                                    setScript(new short[]{1, 2198});
                                    playSound(31);
                                }
                                // Keys 3 and 4 feed advanceSequence with inputs 0 and 1. Both can
                                // be applied in the same frame, in that order.
                                boolean firstKeyPressed = GameCanvas.isKeyPressed(3);
                                boolean secondKeyPressed = GameCanvas.isKeyPressed(4);
                                if (firstKeyPressed) {
                                    sequenceState = advanceSequence(sequenceState, 0);
                                }
                                if (secondKeyPressed) {
                                    sequenceState = advanceSequence(sequenceState, 1);
                                }
                                // Any of sequence states 1, 2 or 3 completes the step. The move
                                // happens only on a frame where the segment changes.
                                if ((sequenceState == 1 || sequenceState == 2 || sequenceState == 3)
                                        && player.segment != player.lastSegment) {
                                    sequenceState = 0;
                                    tutorialStep = 2;
                                    stepEntered = true;
                                    tutorialAnimator.stop();
                                    playerMoved = false;
                                }
                                break;
                            }
                            case 2:
                                if (stepEntered) {
                                    setScript(new short[]{1, 2203});
                                    tutorialAnimator.setSprite(sprites[223]);
                                    tutorialAnimator.play(5, -1);
                                    tutorialAnimator.setPosition(120, 160);
                                    break;
                                }
                                if (player.segment != player.lastSegment) {
                                    playerMoved = true;
                                }
                                // Uses isKeyDown rather than isKeyPressed, so advanceSequence
                                // receives input 2 on every frame the key is held.
                                if (GameCanvas.isKeyDown(2)) {
                                    sequenceState = advanceSequence(sequenceState, 2);
                                }
                                if (player.lap == 1 && player.segment != player.lastSegment
                                        && player.segment == 50) {
                                    setScript(new short[]{1, 2198});
                                    playSound(31);
                                }
                                // Needs sequence state 4 and a segment change to a segment outside
                                // 47 to 53. Moving into segment 50, for example, does not finish
                                // the step.
                                if (sequenceState == 4 && player.segment != player.lastSegment
                                        && (player.segment < 47 || player.segment > 53)) {
                                    tutorialStep = 3;
                                    stepEntered = true;
                                    sequenceState = 0;
                                    tutorialAnimator.stop();
                                    playerMoved = false;
                                }
                                break;
                            case 3:
                                if (stepEntered) {
                                    setScript(new short[]{1, 2194, 1, 2199, 1, 2200});
                                    // highlightMask, limits and the 0x100000 flag bit are set per
                                    // step. Bit 0x100000 is set here and in step 7 and cleared in
                                    // step 8.
                                    highlightMask = 2;
                                    limits[1] = 4000;
                                    flags |= 0x100000;
                                    break;
                                }
                                if (player.lap == 1 && player.segment != player.lastSegment
                                        && player.segment == 50) {
                                    setScript(new short[]{1, 2198});
                                    playSound(31);
                                }
                                // Unlike syncStats, this step fills counters3[1] from
                                // computeTimeValue, overwriting the value written earlier in the
                                // same frame.
                                counters3[1] = computeTimeValue();
                                // The step ends only when the player is fully stopped while
                                // pendingInput is positive.
                                if (player.speed == 0 && pendingInput > 0) {
                                    tutorialStep = 4;
                                    stepEntered = true;
                                }
                                break;
                            case 4:
                                if (stepEntered) {
                                    setScript(new short[]{1, 2201, 1, 2202});
                                    // Five-second pause. The timer must drop strictly below zero,
                                    // so a frame landing exactly on zero waits one more frame.
                                    stepTimer = MathUtil.seconds(5);
                                    highlightMask = 0;
                                    break;
                                }
                                if ((stepTimer -= delta) < 0) {
                                    tutorialStep = 5;
                                    stepEntered = true;
                                    // Arms the one-time hint shown in step 5 when counters3[10]
                                    // first equals 1.
                                    firstHitHint = true;
                                }
                                break;
                            case 5:
                                if (stepEntered) {
                                    setScript(new short[]{1, 2211});
                                    // Resets the per-step tallies. bestNetHits starts from 0, so
                                    // the net score it records never drops below zero.
                                    setHudMode(1);
                                    moveCount = 0;
                                    hitCount = 0;
                                    bestNetHits = 0;
                                    highlightMask = 1024;
                                    limits[10] = 10;
                                    break;
                                }
                                if (player.lap == 1 && player.segment != player.lastSegment
                                        && player.segment == 48) {
                                    setScript(new short[]{1, 2198});
                                    playSound(31);
                                }
                                // eventPending is consumed here, so each raised event gives one
                                // script and one sound.
                                if (eventPending) {
                                    setScript(new short[]{1, 2212});
                                    eventPending = false;
                                    playSound(31);
                                }
                                if (player.segment != player.lastSegment) {
                                    playerMoved = true;
                                    moveCount++;
                                    // For each column of the segment just left, the cell at
                                    // lastSegment * columns + column is tested. With 3 columns and
                                    // segment 4, cells 12, 13 and 14 are checked.
                                    for (int i = 0; i < columns; i++) {
                                        int seg = player.lastSegment;
                                        if (matchesSegment(cellStates[seg * columns + i], seg)) {
                                            hitCount++;
                                        }
                                    }
                                    if (counters3[10] == 1 && firstHitHint) {
                                        setScript(new short[]{1, 2213});
                                        playSound(31);
                                        firstHitHint = false;
                                    }
                                    // Net hits are hitCount minus counters3[10]. bestNetHits keeps
                                    // the highest net value seen in this step.
                                    if (hitCount - counters3[10] > bestNetHits) {
                                        bestNetHits = hitCount - counters3[10];
                                    }
                                    // The step continues until 200 segment changes or 10 net hits.
                                    // For example, 14 hits against a counters3[10] of 3 gives a
                                    // net of 11, which moves on.
                                    if (moveCount < 200 && hitCount - counters3[10] < 10) {
                                        break;
                                    }
                                    tutorialStep = 6;
                                    stepEntered = true;
                                    hintShown = false;
                                    playerMoved = false;
                                }
                                break;
                            case 6:
                                if (stepEntered) {
                                    // The entry script depends on whether step 5 ended on the
                                    // net-hit target or on the move limit.
                                    if (hitCount - counters3[10] >= 10) {
                                        setScript(new short[]{1, 2214, 1, 2217, 1, 2219});
                                    } else {
                                        setScript(new short[]{1, 2216, 1, 2217, 1, 2219});
                                    }
                                    // moveCount restarts but hitCount carries over, so the net-hit
                                    // test stays based on the running total.
                                    setHudMode(0);
                                    moveCount = 0;
                                    highlightMask = 8192;
                                    limits[13] = 5;
                                    break;
                                }
                                if (eventPending) {
                                    setScript(new short[]{1, 2218});
                                    eventPending = false;
                                    playSound(31);
                                }
                                if (player.segment != player.lastSegment) {
                                    playerMoved = true;
                                    moveCount++;
                                    for (int i = 0; i < columns; i++) {
                                        int seg = player.lastSegment;
                                        if (matchesSegment(cellStates[seg * columns + i], seg)) {
                                            hitCount++;
                                        }
                                    }
                                    // Leaves after 200 segment changes or once counters3[13]
                                    // reaches 5, matching the limits[13] set on entry.
                                    if (moveCount < 200 && counters3[13] < 5) {
                                        break;
                                    }
                                    tutorialStep = 7;
                                    stepEntered = true;
                                    hintShown = false;
                                    playerMoved = false;
                                }
                                break;
                            case 7:
                                if (stepEntered) {
                                    // The script again depends on whether the previous step met
                                    // its target.
                                    if (counters3[13] >= 5) {
                                        setScript(new short[]{1, 2220, 1, 2204});
                                    } else {
                                        setScript(new short[]{1, 2222, 1, 2204});
                                    }
                                    // A 30-second window. limits[9] keeps the full length, and
                                    // counters3[9] below shows what remains.
                                    stepTimer = MathUtil.seconds(30);
                                    refillDone = false;
                                    highlightMask = 512;
                                    limits[9] = stepTimer;
                                    flags |= 0x100000;
                                    // Energy starts at four fifths of the maximum: (max << 2) / 5,
                                    // so a maximum of 100 gives 400 / 5 = 80.
                                    Car.energy = (Car.maxEnergy << 2) / 5;
                                    break;
                                }
                                // Set on every frame of the step after entry, not once.
                                energyMode = true;
                                // The step ends when the window expires or energy is refilled to
                                // the maximum, whichever comes first.
                                if ((stepTimer -= delta) < 0 || Car.energy >= Car.maxEnergy) {
                                    tutorialStep = 8;
                                    stepEntered = true;
                                }
                                // Written after the decrement, so on the last frame the value can
                                // be negative.
                                counters3[9] = stepTimer;
                                break;
                            case 8:
                                if (stepEntered) {
                                    flags &= ~0x100000;
                                    if (Car.energy >= Car.maxEnergy) {
                                        setScript(new short[]{1, 2205, 1, 2207});
                                    } else {
                                        // When the refill fell short, energy is raised to at least
                                        // half so the last step starts from a floor. For example,
                                        // max 100 and energy 30 gives 50.
                                        if (Car.energy < Car.maxEnergy / 2) {
                                            Car.energy = Car.maxEnergy / 2;
                                        }
                                        setScript(new short[]{1, 2206, 1, 2207});
                                    }
                                    actionSeen = false;
                                    tutorialAnimator.setSprite(sprites[223]);
                                    tutorialAnimator.play(3, -1);
                                    tutorialAnimator.setPosition(120, 160);
                                    break;
                                }
                                playerMoved = false;
                                // The step waits for Car.actionCount to go above zero and then
                                // return to zero or below. Only that full cycle passes the
                                // tutorial.
                                if (Car.actionCount > 0) {
                                    actionSeen = true;
                                    playerMoved = false;
                                }
                                if (Car.actionCount <= 0 && actionSeen) {
                                    tutorialAnimator.stop();
                                    Car.resultTimer = 0;
                                    gameMode2 = STATE_PASSED;
                                    setScript(new short[]{1, 2208, 1, 2209});
                                    // Half a TIME_UNIT must pass before nextLevel is called by the
                                    // passed-state countdown at the top of this method.
                                    stateTimer = Renderable.TIME_UNIT / 2;
                                }
                                break;
                            default:
                                break;
                        }
                        // Plays the entry sound and clears the flag one frame after a transition.
                        // The return makes this tutorial frame end here.
                        if (stepEntered && wasEntered) {
                            playSound(31);
                            stepEntered = false;
                            return false;
                        }
                    }
                    return false;
                case 1:
                {
                    // Both shortcuts put the lap past currentLevel. Pass draws a finishing
                    // position from 0 to 3, and fail draws from 3 to racerCount.
                    if (gameMode2 == STATE_RUNNING) {
                        if (leftHeld) {
                            player.lap = currentLevel + 1;
                            player.position = GameCanvas.randomRange(0, 3);
                        }
                        if (rightHeld) {
                            player.lap = currentLevel + 1;
                            player.position = GameCanvas.randomRange(3, racerCount);
                        }
                    }
                    fastMode = 1;
                    short[] scWin = {1, 2148};
                    short[] scLose = {1, 2149};
                    // checkFinishPosition judges the finish with argument 2. Mode 4 calls it with
                    // 0 instead.
                    checkFinishPosition(currentLevel, 2, scWin, scLose);
                    return false;
                }
                case 2:
                {
                    fastMode = 1;
                    elapsed -= delta;
                    short[] scWin = {1, 2141};
                    // Checked before the shortcuts. The pass shortcut forces the lap and checks
                    // again, so a forced pass lands on the same frame.
                    checkFinishReached(currentLevel, 0, scWin);
                    if (gameMode2 == STATE_RUNNING) {
                        if (leftHeld) {
                            player.lap = currentLevel + 1;
                            checkFinishReached(currentLevel, 0, scWin);
                        }
                        if (rightHeld) {
                            elapsed = 0;
                        }
                        // Running out of time fails the mission while it is still running.
                        if (elapsed <= 0) {
                            short[] scLose = {1, 2142};
                            gameMode2 = STATE_FAILED;
                            setScript(scLose);
                            resetRace();
                        }
                        // The message fires only while elapsed is between MathUtil.millis(9800)
                        // and MathUtil.seconds(10), a short window the countdown crosses once.
                        if (elapsed < MathUtil.seconds(10) && elapsed > MathUtil.millis(9800)) {
                            showMessageById(2144);
                            return false;
                        }
                    }
                    return false;
                }
                case 3:
                {
                    fastMode = 1;
                    short[] scWin = {1, 2172};
                    short[] scLose = {1, 2173};
                    elapsed -= delta;
                    if (gameMode2 == STATE_RUNNING) {
                        // The target is baseStep, and counters3[1] is recomputed from timer each
                        // running frame.
                        limits[1] = baseStep;
                        counters3[1] = timer * 5 / GRAMS;
                        if (leftHeld) {
                            elapsed = 0;
                            // The pass shortcut draws between baseStep and twice baseStep. With
                            // baseStep 50 that is 50 to 100, and the fail shortcut draws below
                            // that.
                            counters3[1] = GameCanvas.randomRange(baseStep, baseStep << 1);
                        }
                        if (rightHeld) {
                            elapsed = 0;
                            counters3[1] = GameCanvas.randomRange(0, baseStep);
                        }
                        if (elapsed <= 0) {
                            // When time runs out, reaching baseStep passes and anything less
                            // fails.
                            if (counters3[1] >= baseStep) {
                                Car.resultTimer = 0;
                                gameMode2 = STATE_PASSED;
                                exitCode = EXIT_NONE;
                                setScript(scWin);
                                stateTimer = 0;
                            } else {
                                gameMode2 = STATE_FAILED;
                                setScript(scLose);
                                resetRace();
                            }
                        }
                    }
                    // Checked in every state, outside the running check. With baseStep 50 the
                    // one-time warning appears once the counter reaches 25.
                    if (counters3[1] >= baseStep / 2 && !warned) {
                        showMessageById(2176);
                        warned = true;
                    }
                    return false;
                }
                case 4:
                {
                    if (gameMode2 == STATE_RUNNING) {
                        // The pass shortcut forces finishing position 0 and the fail shortcut
                        // position 1. checkFinishPosition then judges with argument 0.
                        if (leftHeld) {
                            player.lap = currentLevel + 1;
                            player.position = 0;
                        }
                        if (rightHeld) {
                            player.lap = currentLevel + 1;
                            player.position = 1;
                        }
                    }
                    fastMode = 1;
                    short[] scWin = {1, 2169};
                    short[] scLose = {1, 2170};
                    checkFinishPosition(currentLevel, 0, scWin, scLose);
                    return false;
                }
                case 5:
                    // Mode 5 only passes through the shortcut. The fail shortcut breaks to the
                    // shared failure, which uses the scFail assigned just below.
                    if (gameMode2 == STATE_RUNNING) {
                        fastMode = 1;
                        short[] scWin = {1, 2160};
                        scFail = new short[]{1, 2161};
                        if (fadeIn) {
                            if (leftHeld) {
                                Car.resultTimer = 0;
                                gameMode2 = STATE_PASSED;
                                exitCode = EXIT_NONE;
                                setScript(scWin);
                                stateTimer = 0;
                                return false;
                            }
                            if (rightHeld) {
                                break;
                            }
                        }
                        // count the cars still in the race
                        int activeCars = 0;
                        // Counts active cars so the player's position can be compared with the
                        // last index among them.
                        for (int i = 0; i < cars.length; i++) {
                            if (cars[i].active) {
                                activeCars++;
                            }
                        }
                        // While the player's position equals activeCars - 1, waitTimer builds up.
                        // Leaving that position only clears waitedLong, not the timer.
                        if (player.position == activeCars - 1) {
                            waitTimer += delta;
                        } else {
                            waitedLong = false;
                        }
                        // After more than five seconds of buildup, the message may show, but only
                        // when randomRange(0, 100) returns more than 50. The timer then restarts
                        // from zero.
                        if (waitTimer > MathUtil.seconds(5) && !waitedLong) {
                            waitedLong = true;
                            waitTimer = 0;
                            if (GameCanvas.randomRange(0, 100) > 50) {
                                showMessageById(2165);
                            }
                            return false;
                        }
                    }
                    return false;
                case 6:
                {
                    // The countdown runs in every state. The checks below act only while running.
                    elapsed -= delta;
                    fastMode = 1;
                    short[] scWin = {1, 2181};
                    scFail = new short[]{1, 2182};
                    if (gameMode2 == STATE_RUNNING) {
                        counters3[3] = bossHealth;
                        if (leftHeld) {
                            elapsed = 0;
                            // The chained assignment keeps counters3[3] and bossHealth equal. The
                            // pass draw spans cv[16] to twice cv[16], and the fail draw spans 0 to
                            // cv[16].
                            counters3[3] = bossHealth = GameCanvas.randomRange(cv[16], cv[16] << 1);
                        }
                        if (rightHeld) {
                            elapsed = 0;
                            counters3[3] = bossHealth = GameCanvas.randomRange(0, cv[16]);
                        }
                        if (elapsed <= 0) {
                            // At time-out, reaching cv[16] passes. Falling short breaks to the
                            // shared failure with the scFail assigned above.
                            if (bossHealth >= cv[16]) {
                                Car.resultTimer = 0;
                                gameMode2 = STATE_PASSED;
                                exitCode = EXIT_NONE;
                                setScript(scWin);
                                stateTimer = 0;
                                return false;
                            }
                            break;
                        }
                        // Before time-out, a counter at or above cv[18] passes early.
                        if (counters3[3] >= cv[18]) {
                            Car.resultTimer = 0;
                            gameMode2 = STATE_PASSED;
                            exitCode = EXIT_NONE;
                            setScript(scWin);
                            stateTimer = 0;
                            return false;
                        }
                    }
                    return false;
                }
                case 7:
                {
                    fastMode = 1;
                    short[] scWin = {1, 2178};
                    short[] scLose = {1, 2179};
                    elapsed -= delta;
                    if (gameMode2 == STATE_RUNNING) {
                        // Refreshes the fuel counter before the shortcut may overwrite both.
                        counters3[11] = fuel;
                        if (leftHeld) {
                            player.lap = currentLevel + 1;
                        }
                        if (rightHeld) {
                            // The fail shortcut either ends the time or sets fuel at or above
                            // cv[19]. Either way the check below fails the mission.
                            if (GameCanvas.randomRange(0, 100) < 50) {
                                elapsed = 0;
                            } else {
                                counters3[11] = fuel = GameCanvas.randomRange(cv[19], cv[19] << 1);
                            }
                        }
                        // While time remains and fuel is under cv[19], the mission keeps running,
                        // and it passes once the lap exceeds currentLevel. Time running out or
                        // fuel reaching cv[19] falls through to failure.
                        if (elapsed > 0 && fuel < cv[19]) {
                            if (player.lap > currentLevel) {
                                Car.resultTimer = 0;
                                gameMode2 = STATE_PASSED;
                                exitCode = EXIT_NONE;
                                setScript(scWin);
                                stateTimer = 0;
                            }
                            return false;
                        }
                        gameMode2 = STATE_FAILED;
                        setScript(scLose);
                        resetRace();
                    }
                    return false;
                }
                case 8:
                {
                    short[] scWin = {1, 2184};
                    short[] scLose = {1, 2185};
                    elapsed -= delta;
                    if (gameMode2 == STATE_RUNNING) {
                        if (fadeIn) {
                            if (leftHeld) {
                                elapsed = 0;
                                // Forced values are drawn around limits[13]: from the limit up to
                                // twice it for a pass, and from 0 to the limit for a fail.
                                counters3[13] = GameCanvas.randomRange(limits[13], limits[13] << 1);
                            }
                            if (rightHeld) {
                                elapsed = 0;
                                counters3[13] = GameCanvas.randomRange(0, limits[13]);
                            }
                        }
                        if (elapsed <= 0) {
                            // At time-out, a counter at or above limits[13] passes. Anything lower
                            // fails immediately with the loss script.
                            if (counters3[13] >= limits[13]) {
                                Car.resultTimer = 0;
                                gameMode2 = STATE_PASSED;
                                exitCode = EXIT_NONE;
                                setScript(scWin);
                                stateTimer = 0;
                                return false;
                            }
                            gameMode2 = STATE_FAILED;
                            setScript(scLose);
                            resetRace();
                            return false;
                        }
                    }
                    return false;
                }
                case 11:
                    elapsed -= delta;
                    if (gameMode2 == STATE_RUNNING) {
                        short[] scWin = {1, 2151};
                        scFail = new short[]{1, 2152};
                        if (fadeIn) {
                            if (leftHeld) {
                                boostUsed = true;
                                player.setState(0);
                                // The pass shortcut calls setState(0) and snapshots stats[11] plus
                                // one, so the coin condition holds unless that stat rises by two
                                // or more.
                                savedCoins = player.stats[11] + 1;
                            }
                            if (rightHeld) {
                                // Values 0 and 1 end the time, value 2 marks the player dead, and
                                // any other value leaves the mission running.
                                switch (GameCanvas.randomRange(0, 3)) {
                                    case 0:
                                    case 1:
                                        elapsed = 0;
                                        break;
                                    case 2:
                                        dead = true;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // Outcome is judged only while time remains, the player is alive and
                        // counters3[10] is zero or below. Otherwise the failure below runs.
                        if (elapsed > 0 && !dead && counters3[10] <= 0) {
                            if (boostUsed && player.damage == 0 && savedCoins >= player.stats[11]) {
                                if (counters3[13] >= limits[13]) {
                                    Car.resultTimer = 0;
                                    gameMode2 = STATE_PASSED;
                                    exitCode = EXIT_NONE;
                                    setScript(scWin);
                                    stateTimer = 0;
                                    return false;
                                }
                                // The boost conditions hold but counters3[13] is below limits[13].
                                // The break reaches the shared failure with the default script id.
                                break;
                            }
                            // The boost conditions are not yet met, so the mission keeps running.
                            return false;
                        }
                        // The failure script is chosen in order: a positive counters3[10] first,
                        // then an expired timer. The default is kept when only dead applies.
                        if (counters3[10] > 0) {
                            scFail[1] = 2153;
                        } else if (elapsed <= 0) {
                            scFail[1] = 2154;
                        }
                        gameMode2 = STATE_FAILED;
                        setScript(scFail);
                        resetRace();
                    }
                    return false;
                default:
                    return false;
            }
            // Shared failure for cases that break out of the mode switch. It sets STATE_FAILED,
            // shows the scFail that case assigned, and resets the race.
            gameMode2 = STATE_FAILED;
            setScript(scFail);
            resetRace();
        } else {
            // In STATE_DONE only the countdown runs, and true is returned once stateTimer reaches
            // zero or below.
            if (stateTimer > 0)
                stateTimer -= delta;
            if (stateTimer <= 0)
                return true;
        }
        return false;
    }
}
