/**
 * Runs a set of race-game screens as stage handlers, each called with an action code: 0 sets the
 * stage up, 2 handles timing and input for one tick, and 3 paints it. All handlers share the
 * static fields below, so what one stage records (best scores, finishing times, level progress,
 * the selected car's mode) is read by the next. Stages leave by calling enterState, startNewState
 * or setNextState followed by enterState(9, ...), and most play a sound through requestSound as
 * they go. Screens are changed by writing frame and text values straight into screenLayouts before
 * drawScreen paints that layout.
 */
public final class GameScreen extends GameCanvas implements Renderable {
    static int selectedMenu;
    static final int scaledHundred = Units.scale(100);
    private static int bonusTimer;
    private static int bonusCount;
    private static int[] statValues;
    private static int backgroundIndex;
    private static int[] spriteIdPair = {52, 54};
    private static int[] pendingTargets = {-1, -1};
    /**
     * Command codes of the current menu entries, indexed by cursorIndex; the lobby and pause
     * stages compare only the low 28 bits (mask 268435455) against codeList.
     */
    private static int[] commandIds;
    private static int cursorIndex;
    private static boolean soundStopped = false;
    private static byte[] soundData;
    private static boolean timerRunning = false;
    private static boolean endGameShown;
    private static int dirtyCount;
    private static int blinkPeriod = Units.fromMillis(2000);
    private static int[] itemIds;
    private static int wobbleTicks = 0;
    private static boolean dayPhaseChanged;
    private static int menuState;
    private static int[][] stateTable = new int[58][5];
    /**
     * The two command codes the lobby and pause menus are built from and tested against: 2071
     * takes the first branch of each menu, 2072 the second.
     */
    private static int[] codeList = {2071, 2072};
    private static boolean paused;
    private static boolean inPlayMode;
    private static int[] scoreValues;
    private static short[] timeLimits;
    private static int chainCount;
    private static int[] countdownValues = new int[3];
    private static byte[][] layerData;
    private static byte[][] spriteData;
    private static byte[][] fillData;
    private static int leftBonus;
    private static int rightBonus;
    private static int difficulty2;
    private static int filledMaskB;
    /**
     * Upper limit for budgetSpent, which runOptionsStage grows by the elapsed ticks and clamps
     * here.
     */
    private static int maxBudget;
    private static int budgetSpent;
    /**
     * Reload value for countdownTicks, used each time tickCountdown fires.
     */
    private static int countdownReset;
    private static int countdownTicks;
    /**
     * In runDynoStage, the bar position within the current level, from 0 to 20 steps, or -1 before
     * the first level is measured.
     */
    private static int barValue;
    private static int barMax;
    private static int targetRpm;
    /**
     * Bar steps still to animate in runDynoStage; it drops below zero once the top level is
     * reached, which stops further level changes.
     */
    private static int gearScore;
    private static int gearIndex;
    /**
     * Set by runDynoStage when the value crossed into a higher level; runTeamStage clears it on
     * the press that reveals sprites 3 and 4.
     */
    private static boolean isBusy;
    /**
     * Ten entries per car; entry car * 10 holds that car's mode, and the array length divided by
     * ten gives the car count.
     */
    private static int[] itemCosts;
    /**
     * Best result per cell, indexed curBlock * columnCount + columnOffset, with -1 meaning no
     * result yet.
     */
    private static int[] bestScores;
    private static int curBlock;
    private static int columnOffset;
    private static int columnCount;
    private static int pendingScore;
    private static int hotItem;
    private static short[] stringOffsets;
    private static boolean sceneReady;
    private static boolean sceneVisible;
    private static boolean lobbyActive;
    private static boolean pauseActive;
    private static boolean optionsActive;
    private static boolean upgradeActive;
    private static boolean tuningActive;
    private static boolean dynoActive;
    private static boolean teamActive;
    private static boolean trackActive;
    private static boolean browseActive;
    private static long lastTimestamp;
    private static int[] levelTable;
    static final int stageScriptId;
    static int levelCount;
    private static int[] choiceSlots;
    private static boolean choiceMade;
    private static int exitCode;
    private static StringBuffer textBuffer;
    /**
     * Tag hold time unit for runRaceStage: tags stay up for three times this value, or for one
     * times it when levelCount is above 2.
     */
    private static int nameTagTime;
    /**
     * Phase of runRaceStage: 0 while the camera moves to the next racer, 1 while name tags are
     * held on screen.
     */
    private static int lapCounter;
    /**
     * Used by runRaceStage as the elapsed time the current name tags have been held.
     */
    private static int carsAhead;
    /**
     * Index of the second racer of the tagged pair; it advances by two, and reaching cars.length
     * ends the stage.
     */
    private static int racerIndex;
    private static String statusLine;
    private static short[] statusTextIds;
    private static short[] keyCodes;
    /**
     * Keeps the interrupt branch of the race and options stages from firing again while
     * GameCanvas.interrupted stays set.
     */
    static boolean quitRequested;
    private static boolean menuPainted;
    private static BitmapFont[] fonts;
    private static int startRoll;
    static int cameraPan;
    private static int cameraBase;
    /**
     * Camera segment in runRaceStage; it counts down and wraps from 0 to columns - 1.
     */
    private static int playerLane;
    /**
     * Camera offset within playerLane, kept in 0..1023 by borrowing from the previous segment.
     */
    private static int finishLine;
    static int horizonY;
    static int cameraOffset;
    private static String shiftLabel;
    static byte fontStyle;
    static int columns;
    static int trackingValue;
    static int[] laneOffsets;
    static int levelSeed;
    private static int[][] downKeyMap;
    private static int[][] rightKeyMap;
    private static int[][] blinkTable;
    private static short[] actionCodes;
    private static int[] trackIds;
    private static byte[] keyMap;
    private static int[] stateHistory;
    private static short[] fontIndices;
    private static byte[] rightKeys;
    static Car player;
    static Car[] cars;
    private static boolean canRetry;
    /**
     * Ticks of the current frame, subtracted by tickCountdown and passed to updateTracking.
     */
    static int frameDelta;
    /**
     * Finishing times indexed by Car.id, formatted by runStandingsStage.
     */
    private static int[] racerPositions;
    /**
     * Music track to restart after an interruption, or -1 for none.
     */
    private static int engineNote;
    private static int baseY;
    private static boolean pendingResume;
    private static int gameMode2;
    static int mode;
    private static int firstRecordId;
    private static int rightLabelId;
    private static int defaultScreen;
    private static int gearMax;
    private static String modeName;
    /**
     * Per-screen layouts indexed [screen][element][property]; the stages write property 7 as a
     * frame value and property 8 as a text id before drawScreen.
     */
    private static short[][][] screenLayouts;
    /**
     * One-shot request, consumed by the dyno and track stages, to call markDirty on the next
     * update.
     */
    private static boolean hasPendingRedraw;
    private static byte[] animFrames;
    private static short[] animTargets;
    private static short animState2;
    /**
     * cacheB, cacheC, sourceBytes and animTargets form parallel animation tables scanned by
     * runTrackStage; an entry is still running while its cacheC value is below its cacheB value.
     */
    private static int[] cacheB;
    private static int[] cacheC;
    private static byte[] sourceBytes;
    private static short[] animSpeeds;
    private static boolean dirtyScreen;
    /**
     * Values indexed by getCurrentRecordId(), shown and animated by the dyno and team stages.
     */
    private static int[] cellHp;
    /**
     * Ascending level bounds read by runDynoStage: the level found by levelIndex runs from the
     * entry before it to the entry at it.
     */
    private static short[] levelThresholds;
    private static int rowCount;
    /**
     * Gain added to the current value, shown with a leading "+" and subtracted to recover the
     * value before the gain.
     */
    private static int bonusBase;
    /**
     * Set by runCarBrowseStage; together with paused it selects which branch the lobby, pause and
     * result stages take.
     */
    private static boolean attractMode;
    private static boolean confirmOpen;
    private static boolean rewardPending;
    private static boolean recordPending;

    /**
     * Sweeps the camera backwards along the track from racer to racer, holding the names of each
     * pair on screen before moving on. The stage ends when every pair has been shown or the player
     * skips it, and it leaves for state 24 on an interruption or key 18.
     */
    private static void runRaceStage(int action) {
        if (action == 0) {
            quitRequested = false;
            resetLevel();
            if (menuState != 24) {
                // When returning from state 24, the state this stage itself enters on an
                // interruption, resetState is skipped so the stage's progress is kept.
                resetState();
            }
            setSoftkeys(5, -1);
            initTimer();
        }
        if (action == 2) {
            int key = GameCanvas.pollKey();
            int elapsed = elapsedTicks(GameCanvas.lastTick);
            consumeTime(elapsed);
            boolean raceOver = false;
            if (lapCounter == 1) {
                // name tags of the current pair of racers stay up for a while
                carsAhead += elapsed;
                // Example with nameTagTime 100: the tags are held for 300 ticks when levelCount is
                // 2 or less, and for only 100 ticks when it is 3 or more.
                if (carsAhead >= nameTagTime * 3 || carsAhead >= nameTagTime && levelCount > 2) {
                    lapCounter = 0;
                    // Tags cover racerIndex - 1 and racerIndex, so the stage steps a whole pair;
                    // an index past the array means every racer has been shown.
                    racerIndex += 2;
                    if (racerIndex >= cars.length) {
                        raceOver = true;
                    }
                }
            } else if (lapCounter == 0) {
                if (racerIndex >= cars.length) {
                    raceOver = true;
                } else {
                    // camera moves back along the track until it reaches the next racer
                    int targetSegment = cars[racerIndex].segment;
                    int targetOffset = cars[racerIndex].segmentOffset - cameraOffset;
                    // A negative offset borrows 1024 units from the previous segment, wrapping
                    // below segment 0 to the last one; e.g. a racer at offset 100 with
                    // cameraOffset 300 gives -200, which becomes offset 824 one segment back.
                    while (targetOffset < 0) {
                        targetOffset += 1024;
                        if (--targetSegment < 0) {
                            targetSegment += columns;
                        }
                    }
                    horizonY = baseY;
                    startRoll = cameraPan;
                    // The camera moves by a fixed speed scaled by the elapsed ticks, borrowing a
                    // segment on underflow in the same way as the target.
                    int step = Car.scaleBy(Units.scale(50), elapsed);
                    if ((finishLine -= step) < 0) {
                        finishLine += 1024;
                        if (--playerLane < 0) {
                            playerLane += columns;
                        }
                    }
                    // Eases the camera height toward the lane offset of the segment it is now
                    // over, at a rate proportional to the elapsed time.
                    cameraBase = lerpTowards(cameraBase, laneOffsets[playerLane], elapsed * 6);
                    // When the camera reaches or passes the target it snaps exactly onto the
                    // target, restarts the tag hold timer and switches to the tag phase.
                    if (playerLane < targetSegment || (playerLane == targetSegment && finishLine <= targetOffset)) {
                        finishLine = targetOffset;
                        playerLane = targetSegment;
                        carsAhead = 0;
                        lapCounter = 1;
                    }
                }
            }
            // Running out of racers and pressing key 5 or 11 both lead to state 34.
            if (raceOver || key == 5 || key == 11) {
                enterState(34, true);
                requestSound(1, 18);
            }
            // A held key 18 or a fresh interruption moves to state 24; quitRequested stops the
            // interrupt branch from firing again on later ticks.
            if (GameCanvas.isKeyHeld(18) || (GameCanvas.interrupted && !quitRequested)) {
                quitRequested = true;
                enterState(24, true);
                requestSound(1, 18);
            }
            updateScene();
        }
        if (action == 3) {
            drawScene();
            if (lapCounter == 1) {
                // Draws the earlier racer of the pair first, then racerIndex; the index check
                // skips the pair slot before the first car.
                for (int back = 1; back >= 0; back--) {
                    if (racerIndex - back >= 0 && cars[racerIndex - back].visible) {
                        int tagX = cars[racerIndex - back].screenX;
                        // The tag is lifted above the car by its depth times 50 converted to
                        // pixels, plus 20 more pixels.
                        int tagY = cars[racerIndex - back].screenY - GameCanvas.toPixels(cars[racerIndex - back].depth * 50) - 20;
                        // The tag is at least 140 wide, or wider when the name plus 20 pixels of
                        // padding needs more room.
                        int tagWidth = GameCanvas.max(140, measureStringWidth(1, cars[racerIndex - back].name) + 20);
                        int centerX = scaleFixed(tagX, tagWidth / 2 + 2, 240 - tagWidth / 2 - 2);
                        GameCanvas.graphics.setColor(7368816);
                        GameCanvas.fillRect(centerX - tagWidth / 2, tagY - 10, tagWidth, 20);
                        setFontIndex(1, 0);
                        drawText(1, cars[racerIndex - back].name, centerX, tagY, 3);
                    }
                }
            }
            String blinkText = getString(2128);
            // The prompt appears only during the on-phase of a 1000-unit blink, in a translucent
            // box 10 pixels wider than the text, 12 pixels above the bottom edge.
            if (isBlinkOn(1000)) {
                int boxWidth = measureStringWidth(1, blinkText) + 10;
                int textY = GameCanvas.screenHeight() - 12;
                GameCanvas.setBlendColor(-1728053248);
                GameCanvas.fillBlendRect(GameCanvas.graphics, 120 - boxWidth / 2, textY - 10, boxWidth, 20);
                fonts[1].setColorIndex(0);
                fonts[1].drawString(GameCanvas.graphics, blinkText, GameCanvas.screenWidth() >> 1, textY, 3);
            }
        }
    }

    /**
     * Fires updateTimeOfDay once the counter is at or below zero and reloads it; e.g. with
     * countdownReset 30 and frameDelta 10 the counter goes 30, 20, 10, 0 and fires on the fourth
     * call.
     */
    private static void tickCountdown() {
        if (countdownTicks <= 0) {
            updateTimeOfDay();
            countdownTicks = countdownReset;
        } else {
            countdownTicks -= frameDelta;
        }
    }

    /**
     * Shows the finishing order with times; on entry it invents times for racers ranked behind the
     * player, and keys 5 or 11 continue to state 37.
     */
    private static void runStandingsStage(int action) {
        if (action == 0) {
            setSoftkeys(-1, -1);
            initTimer();
            pendingResume = false;
            // racers behind the player get times a little after the one ahead of them
            int position = player.rank + 1;
            do {
                int before = position;
                for (int i = 0; i < cars.length; i++) {
                    Car car;
                    if ((car = cars[i]).rank == position) {
                        for (int k = 0; k < cars.length; k++) {
                            if (cars[k].rank == position - 1) {
                                // The time at rank p is the time at rank p - 1 plus a random 1 to
                                // 3000 ms, so the times grow down the order; one pass can fill
                                // several ranks if the cars happen to be in rank order in the
                                // array.
                                racerPositions[car.id] = racerPositions[cars[k].id] + GameCanvas.randomBetween(1, Units.fromMillis(3000));
                                position++;
                                break;
                            }
                        }
                    }
                }
                // If a whole pass filled nothing, the rank is skipped so the loop still ends once
                // position passes levelCount.
                position = before == position ? position + 1 : position;
            } while (position <= levelCount);
        }

        if (action == 2) {
            updateScene();
            updateTracking(frameDelta);
            player.input = 0;
            int key = GameCanvas.pollKey();
            consumeTime(elapsedTicks(GameCanvas.lastTick));
            if (key == 5 || key == 11) {
                enterState(37, true);
                requestSound(1, 18);
            }
        }

        if (action == 3) {
            drawScene();
            drawScreen(29);
            fonts[1].setColorIndex(0);
            fonts[1].drawString(GameCanvas.graphics, getString(2132), 15, 72, 10);
            fonts[1].drawString(GameCanvas.graphics, getString(2130), 18, 72, 6);
            fonts[1].drawString(GameCanvas.graphics, getString(2131), 181, 72, 6);
            int rowY = 91;
            // At most levelCount rows are listed, fewer if there are fewer cars.
            int rows = cars.length <= levelCount ? cars.length : levelCount;
            int row = 0;
            while (row < rows) {
                int place;
                Car car;
                // When the player's rank falls outside the listed rows, the last row shows the
                // player with the real place; e.g. 5 rows and rank 7 make the last row read "8.".
                if (row == rows - 1 && player.rank >= rows) {
                    car = player;
                    place = player.rank + 1;
                } else {
                    // Other rows take cars in array order and number them by position, not by
                    // car.rank.
                    car = cars[row];
                    place = row + 1;
                }
                // Cars of kind 0 are drawn with colour index 1 for place and name and colour index
                // 3 for the time; all other cars use colour indices 0 and 1.
                if (car.kind == 0) {
                    fonts[1].setColorIndex(1);
                } else {
                    fonts[1].setColorIndex(0);
                }
                fonts[1].drawString(GameCanvas.graphics, new StringBuffer().append(place).append(".").toString(), 15, rowY, 10);
                if (car.kind == 0) {
                    fonts[1].setColorIndex(1);
                } else {
                    fonts[1].setColorIndex(0);
                }
                fonts[1].drawString(GameCanvas.graphics, car.name, 18, rowY, 6);
                // formatTime writes into textBuffer, which the next draw reads.
                formatTime(racerPositions[car.id], true);
                if (car.kind == 0) {
                    fonts[1].setColorIndex(3);
                } else {
                    fonts[1].setColorIndex(1);
                }
                fonts[1].drawString(GameCanvas.graphics, textBuffer.toString(), 181, rowY, 6);
                row++;
                rowY += 19;
            }
            // The prompt is shown only while hasTimeRemaining() holds.
            if (hasTimeRemaining()) {
                fonts[1].setColorIndex(0);
                fonts[1].drawString(GameCanvas.graphics, getString(2127), GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() - 14, 3);
            }
        }
    }

    /**
     * Shows a two-entry menu built from codeList; confirming with key 18, 5 or 11 picks the next
     * state from the play mode and the selected command code.
     */
    private static void runLobbyStage(int action) {
        if (action == 0) {
            showLocalizedMenu(2060, 2057, codeList);
            setSoftkeys(0, -1);
            // Allocated only on first entry and reused afterwards.
            if (choiceSlots == null) {
                choiceSlots = new int[3];
            }
            choiceMade = false;
            choiceSlots[2] = 156;
            cursorIndex = 1;
            markDirty();
            // In paused or attract mode the current sound is stopped and track 2 started,
            // remembered in engineNote so an interruption can restart it.
            if (paused || attractMode) {
                stopSoundAndWait();
                engineNote = 2;
                requestSound(0, 2);
            }
        }

        if (action == 2) {
            updateMenu();
            // After an interruption the cursor returns to entry 1 and the remembered track is
            // restarted.
            if (GameCanvas.interrupted) {
                cursorIndex = 1;
                if (engineNote != -1) {
                    requestSound(0, engineNote);
                }
            }
            int key;
            if ((key = GameCanvas.pollKey()) == 18 || key == 5 || key == 11) {
                // The top four bits of the entry code are ignored in both comparisons.
                if ((commandIds[cursorIndex] & 268435455) == 2071) {
                    // In normal play the stage queues 15; otherwise it first runs checkStageClear
                    // and updateScore, then queues 28 if filledMaskB is set, else 44 when paused
                    // or 47 in attract mode; all of these go through state 9.
                    if (!paused && !attractMode) {
                        setNextState(4, 15);
                    } else {
                        checkStageClear();
                        updateScore();
                        if (filledMaskB != 0) {
                            setNextState(4, 28);
                        } else {
                            if (paused) {
                                setNextState(4, 44);
                            } else {
                                setNextState(4, 47);
                            }
                        }
                    }
                    enterState(9, true);
                    SoundPlayer.stopAll();
                    engineNote = -1;
                    requestSound(1, 26);
                } else if ((commandIds[cursorIndex] & 268435455) == 2072) {
                    canRetry = false;
                    SoundPlayer.stopAll();
                    engineNote = -1;
                    gearMax = 0;
                    if (!paused && !attractMode) {
                        enterState(34, true);
                    } else {
                        gameMode2 = 1;
                        applyActions();
                        loadStageScript();
                        enterState(31, true);
                    }
                    requestSound(1, 18);
                }
            }
        }

        if (action == 3) {
            handleSelectedAction();
            paintMenu();
        }
    }

    /**
     * Uses the same two-entry menu as the lobby: the first command continues to state 37, and the
     * second queues 52 with exitCode 0 and goes through state 9 with all sound stopped.
     */
    private static void runPauseStage(int action) {
        if (action == 0) {
            showLocalizedMenu(2060, 2057, codeList);
            setSoftkeys(0, -1);
            cursorIndex = 1;
            if (paused || attractMode) {
                stopSoundAndWait();
                engineNote = 2;
                requestSound(0, 2);
            }
        }
        if (action == 2) {
            updateMenu();
            if (GameCanvas.interrupted) {
                cursorIndex = 1;
                if (engineNote != -1) {
                    requestSound(0, engineNote);
                }
            }
            int key;
            if ((key = GameCanvas.pollKey()) == 18 || key == 5 || key == 11) {
                if ((commandIds[cursorIndex] & 268435455) == 2071) {
                    enterState(37, true);
                    requestSound(1, 26);
                } else if ((commandIds[cursorIndex] & 268435455) == 2072) {
                    setNextState(4, 52);
                    exitCode = 0;
                    enterState(9, true);
                    SoundPlayer.stopAll();
                    engineNote = -1;
                    requestSound(1, 18);
                }
            }
        }
        if (action == 3) {
            handleSelectedAction();
            paintMenu();
        }
    }

    /**
     * Runs a timed driving stage that accumulates elapsed ticks into budgetSpent; it ends at state
     * 33 when applyShift reports true or a confirm key is held, and goes to state 24 on an
     * interruption or key 18.
     */
    private static void runOptionsStage(int action) {
        if (action == 0) {
            quitRequested = false;
            resetLevel();
            // The track is started only on a fresh entry, not when returning from state 24.
            if (menuState != 24) {
                startTrack(0);
            }
            setSoftkeys(5, -1);
            initTimer();
            budgetSpent = 0;
        }

        if (action == 2) {
            // Uses held state rather than a new press, so keeping key 5 or 11 down ends the stage
            // on the next tick.
            int confirmHeld = !GameCanvas.isKeyHeld(11) && !GameCanvas.isKeyHeld(5) ? 0 : 1;
            int elapsed = elapsedTicks(GameCanvas.lastTick);
            consumeTime(elapsed);
            budgetSpent = budgetSpent + elapsed;
            // budgetSpent is capped so it never exceeds maxBudget.
            if (budgetSpent > maxBudget) {
                budgetSpent = maxBudget;
            }
            if (applyShift(elapsed) || confirmHeld != 0) {
                enterState(33, true);
                requestSound(1, 18);
            }
            if (GameCanvas.isKeyHeld(18) || (GameCanvas.interrupted && !quitRequested)) {
                quitRequested = true;
                enterState(24, true);
                requestSound(1, 18);
            }
            updateScene();
        }
        if (action == 3) {
            drawScene();
            drawFrame();
            String blinkText = getString(2128);
            if (isBlinkOn(1000)) {
                int boxWidth = measureStringWidth(1, blinkText) + 10;
                int textY = GameCanvas.screenHeight() - 12;
                GameCanvas.setBlendColor(-1728053248);
                GameCanvas.fillBlendRect(GameCanvas.graphics, 120 - (boxWidth / 2), textY - 10, boxWidth, 20);
                fonts[1].setColorIndex(0);
                fonts[1].drawString(GameCanvas.graphics, blinkText, GameCanvas.screenWidth() >> 1, textY, 3);
            }
        }
    }

    /**
     * Shows result screen 26, setting two frames by difficulty and playing track 1 for a good
     * result; once its animation ends, the left key leaves through state 9.
     */
    private static void runUpgradeStage(int action) {
        if (action == 0) {
            setSoftkeys(5, -1);

            if (menuState != 24) {
                // Frames shift with difficulty2; e.g. difficulty2 2 gives 3 and 2, and difficulty2
                // 3 gives 4 and 3.
                screenLayouts[26][8][7] = (short) (3 + (difficulty2 - 2));
                screenLayouts[26][6][7] = (short) (2 + (difficulty2 - 2));
                initSprites(26, 1, 0);
                animState2 = 0;

                // Track 1 plays when gameMode2 is 3, or in normal play when the zero-based rank is
                // 0 to 2.
                if (gameMode2 == 3 || (!(attractMode) && !(paused) && player.rank < 3)) {
                    engineNote = 1;
                    requestSound(0, 1);
                }
            }
        }

        if (action == 2) {
            updateScene();
            updateTracking(frameDelta);
            player.input = 0;
            if (GameCanvas.interrupted || GameCanvas.wasKeyPressed(18)) {
                enterState(24, true);
                requestSound(1, 18);
            }
            if (dirtyScreen) {
                markDirty();
            }
            // Input is ignored while the screen animates; only the wobble block is updated.
            if (isAnimating()) {
                updateWobbleBlock();
            } else {
                if (isLeftPressed()) {
                    // Any of filledMaskB, confirmOpen or rewardPending routes to 28; otherwise
                    // mode 0 sets paused to the opposite of inPlayMode and returns to
                    // defaultScreen, and any other mode goes to 44.
                    if (filledMaskB == 0 && !confirmOpen && !rewardPending) {
                        if (mode == 0) {
                            paused = !(inPlayMode);
                            setNextState(4, defaultScreen);
                        } else {
                            setNextState(4, 44);
                        }
                    } else {
                        setNextState(4, 28);
                    }
                    enterState(9, true);
                    engineNote = -1;
                    requestSound(1, 18);
                }
            }
        }

        if (action == 3) {
            if (isModeA()) {
                drawScene();
            }
            drawScreen(26);
        }
    }

    /**
     * Stores pendingScore as the best score for the current cell, saves, and shows result screen
     * 27 with the item number and score; it leaves like runUpgradeStage but checks recordPending
     * and uses 47 for non-zero modes.
     */
    private static void runTuningStage(int action) {
        if (action == 0) {
            setSoftkeys(5, -1);
            if (menuState != 24) {
                // Row-major cell index; e.g. columnCount 4, curBlock 2 and columnOffset 1 give
                // cell 9.
                int cell = curBlock * columnCount + columnOffset;
                // An empty cell (-1) always takes the new score, so the max/min comparison never
                // sees -1.
                if (bestScores[cell] == -1) {
                    bestScores[cell] = pendingScore;
                } else {
                    // modes 2 and 11 are timed, so the lower value is kept there
                    if (mode != 2 && mode != 11) {
                        bestScores[cell] = GameCanvas.max(pendingScore, bestScores[cell]);
                    } else {
                        bestScores[cell] = GameCanvas.min(pendingScore, bestScores[cell]);
                    }
                }
                // Saved after the best score is updated, so the stored value includes this result.
                saveGame(false);
                screenLayouts[27][6][7] = (short) (2 + (difficulty2 - 2));
                // hotItem is shown one-based.
                setScreenText(27, 0, String.valueOf(1 + hotItem));
                String score;
                // Modes 2 and 11 show the score as a time through textBuffer; other modes show the
                // plain number.
                if (mode != 2 && mode != 11) {
                    score = String.valueOf(pendingScore);
                } else {
                    formatTime(pendingScore, true);
                    score = textBuffer.toString();
                }
                setScreenText(27, 1, score);
                initSprites(27, 2, 0);
                animState2 = 0;
                if (gameMode2 == 3 || (!(attractMode) && !(paused) && player.rank < 3)) {
                    engineNote = 1;
                    requestSound(0, 1);
                }
            }
        }

        if (action == 2) {
            updateScene();
            updateTracking(frameDelta);
            player.input = 0;
            if (GameCanvas.interrupted || GameCanvas.wasKeyPressed(18)) {
                enterState(24, true);
                requestSound(1, 18);
            }
            if (dirtyScreen) {
                markDirty();
            }
            if (isAnimating()) {
                updateWobbleBlock();
            } else {
                if (isLeftPressed()) {
                    if (filledMaskB == 0 && !recordPending) {
                        if (mode == 0) {
                            paused = !inPlayMode;
                            setNextState(4, defaultScreen);
                        } else {
                            setNextState(4, 47);
                        }
                    } else {
                        setNextState(4, 28);
                    }
                    enterState(9, true);
                    engineNote = -1;
                    requestSound(1, 18);
                }
            }
        }

        if (action == 3) {
            if (isModeA()) {
                drawScene();
            }
            drawScreen(27);
        }
    }

    /**
     * Animates a 20-step bar from the value before the gain to the value after it, moving to the
     * next level each time the bar fills, and updates the "value/threshold" label; any confirm key
     * leaves for state 43, even mid-animation.
     */
    private static void runDynoStage(int action) {
        if (action == 0) {
            screenLayouts[6][6][7] = (short) (2 + difficulty2 - 2);
            screenLayouts[6][8][8] = (short) (282 + difficulty2);
            setScreenText(6, 0, new StringBuffer().append("+").append(bonusBase).toString());
            barValue = 0;
            // The value before the gain, which is also where the bar starts.
            targetRpm = cellHp[getCurrentRecordId()] - bonusBase;
            setStateParams(6, 3);
            setSoftkeys(0, -1);
            gearScore = 0;
            int previousThreshold = targetRpm;
            int rpm = cellHp[getCurrentRecordId()];
            int startIndex = levelIndex(targetRpm);
            setScreenText(6, 1, new StringBuffer().append("").append(cellHp[getCurrentRecordId()]).append("/").append(levelThresholds[startIndex]).toString());
            gearIndex = startIndex;
            int currentIndex;
            // Crossing into a higher level is remembered for runTeamStage.
            if ((currentIndex = levelIndex(rpm)) > startIndex) {
                isBusy = true;
            }
            // The index is pulled back to rowCount - 1, so the loop below stays within the
            // threshold table.
            if (currentIndex == rowCount) {
                currentIndex--;
            }
            barMax = -1;
            // bar steps (20 per level) between the old and the new value
            for (; startIndex <= currentIndex; startIndex++) {
                // Each level is measured from the threshold before it to the threshold at it.
                short lower = levelThresholds[startIndex - 1];
                short upper = levelThresholds[startIndex];
                // Adds the steps between the start point and min(new value, upper bound); e.g.
                // lower 100, upper 200, old 150, new 180 gives 16 - 10 = 6 steps, and on later
                // levels previousThreshold equals lower so only the first term counts.
                gearScore += (GameCanvas.min(rpm, upper) - lower) * 20 / (upper - lower) - (previousThreshold - lower) * 20 / (upper - lower);
                if (barMax < 0) {
                    // The bar starts where the old value sits in the first level, 10 steps in the
                    // example above.
                    barMax = (previousThreshold - lower) * 20 / (upper - lower);
                }
                previousThreshold = upper;
            }
            clearDirty();
        }
        if (action == 2) {
            if (hasPendingRedraw) {
                markDirty();
                hasPendingRedraw = false;
            }
            if (isAnimating()) {
                updateWobbleBlock();
                return;
            }
            if (dirtyScreen) {
                markDirty();
            }
            // A full bar moves on to the next threshold and restarts at 0; at the top level
            // gearScore is decremented instead, which goes negative and stops this branch
            // repeating.
            if (barMax == 20) {
                if (gearScore >= 0) {
                    int nextLevel;
                    if ((nextLevel = levelIndex(targetRpm)) + 1 < rowCount) {
                        targetRpm = levelThresholds[nextLevel];
                        barValue = 0;
                        barMax = 0;
                    } else {
                        gearScore--;
                    }
                    gearIndex++;
                    setScreenText(6, 1, new StringBuffer().append("").append(cellHp[getCurrentRecordId()]).append("/").append(levelThresholds[gearIndex]).toString());
                }
            } else {
                // Otherwise the bar grows by one step per tick until the steps run out.
                if (gearScore > 0) {
                    gearScore--;
                    barValue++;
                    barMax++;
                }
            }
            if (GameCanvas.wasKeyPressed(18) || GameCanvas.wasKeyPressed(5) || GameCanvas.wasKeyPressed(11)) {
                startNewState(43);
                requestSound(1, 18);
            }
        }
        if (action == 3) {
            drawScreen(6);
        }
    }

    /**
     * Shows the current value on screen 7 with sprites 3 and 4 hidden; a confirm press chooses
     * what follows once any animation has finished.
     */
    private static void runTeamStage(int action) {
        if (action == 0) {
            setScreenText(7, 0, new StringBuffer().append("").append(cellHp[getCurrentRecordId()]).toString());
            setStateParams(7, 4);
            setSoftkeys(0, -1);
            setSpriteVisible(7, 3, false);
            setSpriteVisible(7, 4, false);
            clearDirty();
        }

        if (action == 2) {
            if (isAnimating()) {
                updateWobbleBlock();
            } else if (GameCanvas.wasKeyPressed(18) || GameCanvas.wasKeyPressed(5) || GameCanvas.wasKeyPressed(11)) {
                // In paused mode the first press either starts state 13 once, when all cells are
                // filled (endGameShown blocks a repeat), or reveals sprites 3 and 4 when a level
                // was crossed; a press with neither goes to 50. In attract mode a press goes to
                // 46, and otherwise it only plays the sound.
                if (paused) {
                    if (allFilled() && !endGameShown) {
                        renderFrame();
                        endGameShown = true;
                        startNewState(13);
                    } else if (isBusy && screenLayouts[7][4][4] == 0) {
                        setSpriteVisible(7, 3, true);
                        setSpriteVisible(7, 4, true);
                        isBusy = false;
                    } else {
                        startNewState(50);
                    }
                } else {
                    if (attractMode) {
                        startNewState(46);
                    }
                }
                requestSound(1, 18);
            }
        }

        if (action == 3) {
            drawScreen(7);
        }
    }

    /**
     * Shown only when gameMode2 is 3; otherwise it moves straight on to state 27. It marks earned
     * slots in two rows of five and swaps each to its final frame as its animation ends.
     */
    private static void runTrackStage(int action) {
        if (action == 0) {
            if (gameMode2 != 3) {
                enterState(27, false);
                return;
            }
            short[][] main = screenLayouts[25];
            setScreenText(25, 0, getStatusText(firstRecordId));
            setScreenText(25, 1, getStatusText(rightLabelId));

            main[5][7] = (short) (2 + difficulty2 - 2);
            main[7][8] = (short) (282 + difficulty2);

            setStateParams(25, 5);

            // Both rows, elements 14 to 18 and 19 to 23, are first reset to frame 33, then earned
            // slots are marked 34.
            for (int slot = 0; slot < 5; slot++) {
                main[slot + 14][7] = 33;
            }

            for (int slot = 0; slot < 5; slot++) {
                main[slot + 19][7] = 33;
            }

            // The top row marks the first earned slots plus element 17 for leftBonus and 18 for
            // rightBonus, and the bottom row marks the total in a run; e.g. difficulty2 1 and
            // leftBonus 1 mark 14, 15, 17 and 19, 20, 21.
            int earned = 3 - difficulty2;

            for (int slot = 0; slot < earned; slot++) {
                main[slot + 14][7] = 34;
            }

            if (leftBonus != 0) {
                main[17][7] = 34;
            }
            if (rightBonus != 0) {
                main[18][7] = 34;
            }

            for (int slot = 0; slot < earned + leftBonus + rightBonus; slot++) {
                main[slot + 19][7] = 34;
            }

            setSoftkeys(-1, -1);
            clearDirty();
        }

        if (action == 2) {
            if (hasPendingRedraw) {
                markDirty();
                hasPendingRedraw = false;
            }
            if (isAnimating()) {
                updateWobbleBlock();
                short[][] top = screenLayouts[25];
                int slot;

                // Only elements 14 to 23, the two slot rows, are checked.
                for (slot = 0; slot < 25; slot++) {
                    if ((slot < 14 || slot > 18) && (slot < 19 || slot > 23)) {
                        continue;
                    }

                    if (top[slot][7] == 34) {
                        // a slot whose animation has run out shows its final frame
                        boolean isInit = false;
                        int target = slot;

                        // Looks for the first animation entry with source 2 that targets this
                        // slot; if none is found or it has run out, the slot switches to frame 36.
                        for (int anim = 0; anim < cacheC.length; anim++) {
                            if (sourceBytes[anim] == 2 && animTargets[anim] == target) {
                                if (cacheC[anim] < cacheB[anim]) {
                                    isInit = true;
                                } else {
                                    isInit = false;
                                }
                                break;
                            }
                        }

                        if (!isInit) {
                            animSpeeds[slot] = 36;
                            top[slot][7] = 36;
                        }
                    }
                }
            } else {
                // Once the animation is over the softkeys are restored, and a confirm key
                // continues to state 27.
                if (dirtyScreen) {
                    setSoftkeys(0, -1);
                    markDirty();
                }
                if (GameCanvas.wasKeyPressed(18) || GameCanvas.wasKeyPressed(5) || GameCanvas.wasKeyPressed(11)) {
                    enterState(27, true);
                    requestSound(1, 18);
                }
            }
        }
        if (action == 3) {
            drawScreen(25);
        }
    }

    /**
     * Lets the player browse cars in attract mode, moving between them with down and right (both
     * wrap around); the action key goes to state 46 and key 19 goes back to state 16.
     */
    private static void runCarBrowseStage(int action) {
        if (action == 0) {
            chainCount = 4;
            paused = false;
            inPlayMode = false;
            attractMode = true;
            // The selection restarts at the first car only when coming from state 16.
            if (menuState == 16) {
                curBlock = 0;
            }
            setSoftkeys(0, 1);
            refreshCarList(true);
        }

        if (action == 2) {
            refreshCarList(false);
            if (byteKeyMapDown()) {
                if (curBlock > 0) {
                    curBlock--;
                } else {
                    // Down past the first car wraps to the last; e.g. 40 entries in itemCosts give
                    // 4 cars, so it wraps to 3.
                    curBlock = itemCosts.length / 10 - 1;
                }
                markDirty();
                refreshCarList(true);
                requestSound(1, 17);
            } else if (isRightPressed()) {
                // Right past the last car wraps back to 0.
                if ((curBlock + 1) * 10 < itemCosts.length) {
                    curBlock++;
                } else {
                    curBlock = 0;
                }
                markDirty();
                refreshCarList(true);
                requestSound(1, 17);
            } else if (isActionPressed()) {
                enterState(46, true);
                requestSound(1, 18);
            } else if (GameCanvas.wasKeyPressed(19)) {
                enterState(16, true);
                requestSound(1, 26);
            }
        }
        if (action == 3) {
            drawScreen(22);
        }
    }

    /**
     * With init false, each arrow whose key is no longer tapped returns to its normal frame (6 or
     * 7). With init true, a pressed arrow shows frame 43 or 44 and the car row, cursor, mode and
     * labels are rebuilt.
     */
    private static void refreshCarList(boolean init) {
        if (!init) {
            if (!isDownTapped()) {
                screenLayouts[22][21][7] = 6;
            }
            if (!isRightTapped()) {
                screenLayouts[22][22][7] = 7;
            }
        } else {
            if (byteKeyMapDown()) {
                screenLayouts[22][21][7] = 43;
            }
            if (isRightPressed()) {
                screenLayouts[22][22][7] = 44;
            }

            // each car takes ten entries in itemCosts
            int carCount = itemCosts.length / 10;
            short[][] main = screenLayouts[22];
            for (int car = 0; car < carCount; car++) {
                int carMode = itemCosts[car * 10];
                boolean isSelected = car == curBlock;
                // Every car gets frame 2 and the selected one frame 3; its icon frame comes from
                // pickAngleIndex of the car's mode.
                main[car + 9][7] = 2;
                main[car + 14][7] = pickAngleIndex(carMode, false);
                if (isSelected) {
                    main[car + 9][7] = 3;
                }
            }
            // The cursor, element 20, sits 2 left of and 4 above the selected car's icon.
            main[20][2] = (short) (14 + main[14 + curBlock][2] - 16);
            main[20][3] = (short) (224 + main[14 + curBlock][3] - 228);
            // Copies the selected car's mode into the shared mode field, which the result stages
            // read.
            mode = itemCosts[curBlock * 10];
            // Each car has two consecutive text ids; e.g. curBlock 2 uses 692 and 693.
            main[7][8] = (short) (688 + (curBlock << 1));
            main[8][8] = (short) (689 + (curBlock << 1));
            setSpriteVisible(22, 21, true);
            setSpriteVisible(22, 22, true);
        }
    }

}
