/**
 * Holds the race HUD and the results-screen state in static fields, and draws them. updateGame
 * runs once per frame: it animates the overlay, counts down the intro and, once screenState2 is 2,
 * runs the HUD widgets that the bits of flags2 switch on. It also moves packed events from an
 * eight-entry ring queue into four display slots and steps the caption transition. The draw
 * methods read the same shared statics (player, cars, sprites, fonts, textBuffer) that updateGame
 * keeps current. updateSelection must run before drawRankRows, because it sets hotItem2,
 * pendingScore and exitRequested. handleMenu swaps between two asset sets, releasing one at once
 * and loading the other one entry per call.
 */
public final class GameScreen extends GameCanvas implements Renderable {

    static final int          lapLimit     = MathUtil.fixed(100);
    private static int        baseAlpha    = 128;
    private static int        x;
    private static int        y;
    private static int        loadIndex;
    private static int        width;
    private static int        height;
    private static int        levelNumber;
    private static int[]      values;
    private static int[]      colors       = new int[6];
    private static int[]      anchorOffsets = { 52, 54 };
    private static boolean    paused2      = false;
    static int                currentScreen = -1;
    private static String     hudLabel;
    private static int        baseX        = GameCanvas.scaled(-225);
    private static boolean    hintShown;
    private static int        difficulty;
    private static int[]      bonusIds;
    private static int        curBlock;
    private static int        columnOffset;
    private static int        columnCount;
    private static int        pendingScore;
    private static int        hotItem2;
    private static short[]    tileData;
    private static boolean    gameOver;
    private static boolean    flagB;
    private static int[]      alternateMap;
    static boolean            reached;
    static final int          MAX_SHOTS;
    static int                bossHealth;
    private static long[]     lapTimes;
    /**
     * Shared scratch text. Callers clear it or have formatTime or insertSeparators fill it, and
     * then draw or read it right away, so its contents last for only one use.
     */
    private static StringBuffer textBuffer;
    private static String     cancelLabel;
    private static int        flags2;
    private static int        lastIndex;
    private static int        introTimer;
    private static int        screenState2;
    private static int        counterX;
    private static int        counterY;
    private static int        digitsX;
    private static int        digitsY;
    private static int        labelX;
    private static int        labelTopY;
    private static int        valueX;
    private static int        labelBottomY;
    private static int        speedBar;
    private static int        barWidth;
    private static int        pendingCount;
    private static int        lastMaxAd;
    private static int        cooldown;
    static int                ammo;
    private static int        lastLapIndex2;
    static int                lapEnergy;
    private static int        remaining;
    private static boolean    exitRequested;
    private static boolean    busy;
    private static final int  maxValue3;
    private static final int  finalTransitionTicks;
    /**
     * Caption transition step from 0 to 6, where 0 means idle. transitionProgress counts down the
     * time left in the current step, and updateGame advances both.
     */
    private static int        transitionType;
    private static int        transitionProgress;
    private static String     caption;
    static int                overlayState2;                             // 0 = hidden, 1 = opening, 2 = visible, 3 = closing
    private static int        overlayHeight;
    private static int        blinkDuration;
    private static short[]    carMask;
    static int                screenState;
    /**
     * Tables of four-short records keyed by sprite index, searched with indexOfKey and applied to
     * that sprite's frames by applyEvents.
     */
    private static short[]    menuRecords;
    private static short[]    itemNameTable;
    private static short[]    menuRecordsB;
    private static short[]    compactCodes;
    private static boolean    flagD;
    /**
     * Asset id lists for the two asset sets. handleMenu releases one list and loads the other, and
     * flagD picks which.
     */
    private static short[]    codesA;
    private static short[]    codesB;
    private static short[]    codesC;
    private static Sprite[]   fonts;
    static Sprite[]           sprites;
    static int                totalLaps;
    static int                columns;
    static int                cameraBase;
    private static int[][]    frameAnchorX;
    static int[]              gridD;
    static int[]              bgOffsets;
    static int[]              cosTable;
    private static int[]      lineIds;
    private static int[]      timerKind2;
    private static int[]      height2;
    private static int[]      alternateMap2;
    private static int[]      currentValues;
    private static int        cameraX;
    private static int        cameraY;
    private static int        cameraZ;
    static Car                player;
    static Car[]              cars;
    static boolean            dirtyFlag;
    static int                frameDelta;
    private static boolean    flagAK;
    static boolean            introDone;
    private static int        bestLapTime;
    private static boolean    blinkState;
    private static int        blinkCounter;
    private static int        digitState;
    public static int[]       counters3;
    private static int        gameMode;
    static int                categoryIdx;
    private static int        gearMax;
    private static boolean    hasAnchor;
    private static int        duration;
    private static int        trackAhead;
    private static int        phase;
    private static int        phaseTimer;
    private static int        overlayTicks;
    private static int        overlayMax;
    private static int        prevOverlayState;
    private static int        trackStart;
    private static int        lapDelta;
    private static int        lapState;
    /**
     * Layout command rows per screen. Row element 7 holds the style that drawRankRows rewrites
     * before each draw.
     */
    private static short[][][] screenLayouts;
    private static int        streakCount;
    private static int        lapCount;
    private static int        scoreA;
    private static int        idleTicks;
    private static boolean    unlocked;
    private static int        stageNum;
    private static int        lastReward;
    /**
     * Ring buffer of eight packed events: queueHead is the oldest entry and queueSize the count.
     * Each entry keeps an icon or string id in the high 16 bits and a value in the low 16.
     */
    private static int[]      eventQueue;
    private static int        queueHead;
    private static int        queueSize;
    /**
     * Milestone flags for the ammo level. Each frame sets at most one of them, and a zero
     * comboState clears all three.
     */
    private static boolean    reached100;
    private static boolean    reached150;
    private static boolean    reached200;
    /**
     * Indexed by slot phase 1 to 3, giving how long a slot stays in that phase, in frameDelta
     * units.
     */
    private static int[]      statBases;
    // Display slots for queued events: phase (0 = empty), icon, value and time in the current phase
    private static int[]      timerKind;
    private static int[]      timerIcon;
    private static int[]      timerValue;
    private static int[]      timerElapsed;

    /**
     * Finds where pendingScore would fall among the five stored scores for the current block and
     * column. It leaves hotItem2 at 5 when the score ranks below all five, and sets exitRequested
     * when it ties a stored score. Categories not named in the switch keep the pendingScore they
     * already had.
     */
    private static void updateSelection() {
        if (gameMode > 1)
            return;

        switch (categoryIdx) {
        case 2:
        case 11:
            pendingScore = getCurrentSpeed();
            break;

        case 3:
            pendingScore = counters3[1];
            break;

        case 8:
            pendingScore = counters3[13];
            break;

        case 6:
            pendingScore = bossHealth;
            break;
        }

        hotItem2 = 5;
        exitRequested = false;

        // Each block and column owns five consecutive entries. With curBlock 1, columnCount 3 and
        // columnOffset 2, this gives (3 + 2) * 5 = 25, so entries 25 to 29 are used.
        int i = (curBlock * columnCount + columnOffset) * 5;
        int current = pendingScore;

        if (categoryIdx != 2 && categoryIdx != 11) {
            for (int i2 = 0; i2 < 5; i2++) {
                // Scores here are in descending order, and the first stored score not above the
                // current one gives the rank. With 900, 700, 500, 300, 100 and a current score of
                // 600, the result is row 2. A score of 500 would also give row 2, as a tie.
                if (current >= bonusIds[i + i2]) {
                    hotItem2 = i2;
                    exitRequested = current == bonusIds[i + i2];
                    break;
                }
            }
        } else {
            // Time-based categories rank lower values higher
            for (int i2 = 0; i2 < 5; i2++) {
                // Here the table is in ascending order. A current time of 45 against 30, 40, 50
                // lands on row 2.
                if (current <= bonusIds[i + i2]) {
                    hotItem2 = i2;
                    exitRequested = current == bonusIds[i + i2];
                    break;
                }
            }
        }
    }

    /**
     * Draws a window of three consecutive ranks that contains hotItem2. With hotItem2 at 0, the
     * start moves from -1 to 0, so rows 0 to 2 show. With hotItem2 at 5, the window is rows 3 to
     * 5, and row 5 is the new unranked score.
     */
    private static void drawRankRows() {
        int i = hotItem2 - 1;
        int i2 = hotItem2 + 1;
        if (i < 0) {
            i++;
            i2++;
        }
        if (i2 > 5) {
            i--;
            i2--;
        }

        // Keeps the window inside the five stored rows when the score is ranked. With hotItem2 at
        // 4, i2 reaches 5, so the window starts at 2 and shows rows 2 to 4.
        if (hotItem2 != 5 && i2 == 5)
            i--;

        short[][] yLU = screenLayouts[10];

        for (int j = 0; j < 3; j++) {
            // Rows above the new entry show their stored score, and the selected row shows
            // pendingScore. Rows below show the score from the row above, because the new entry
            // pushes them down. On a tie, nothing is pushed.
            int preVal = (i < hotItem2) ? getScoreAt(i) : (i == hotItem2) ? pendingScore : (exitRequested) ? getScoreAt(i) : getScoreAt(i - 1);
            String string;
            if (categoryIdx != 2 && categoryIdx != 11) {
                string = String.valueOf(preVal);
            } else {
                // formatTime writes into textBuffer, which is read straight after, so the two
                // calls must stay in this order.
                formatTime(preVal, true);
                string = textBuffer.toString();
            }

            // SELECTED
            if (i == hotItem2) {
                // For row j, layout rows j+17, j+20 and j+23 are the box, the 1-based rank number
                // and the value. The highlighted row uses styles 9 and 19, and the others use 8
                // and 16.
                yLU[j + 17][7] = 9;
                drawCommand(10, yLU[j + 17]);

                yLU[j + 20][7] = 19;
                drawCommandText(String.valueOf(i + 1), yLU[j + 20]);

                yLU[j + 23][7] = 19;
                drawCommandText(string, yLU[j + 23]);
            }

            // UNSELECTED
            else {
                yLU[j + 17][7] = 8;
                drawCommand(10, yLU[j + 17]);

                yLU[j + 20][7] = 16;
                drawCommandText(String.valueOf(i + 1), yLU[j + 20]);

                yLU[j + 23][7] = 16;
                drawCommandText(string, yLU[j + 23]);
            }

            i++;
        }
    }

    /**
     * Returns the difficulty level to show and draws its icon. When busy is set, difficulty is
     * first reloaded from findSlot, only once. Clamped mode maps 0 to 0, 1 to 0, 2 to 1, and
     * anything above 2 to 2. Unclamped mode returns values above 2 without drawing.
     */
    private static int cycleDifficulty(boolean unclamped) {
        if (busy) {
            difficulty = findSlot(categoryIdx, false);
            busy = false;
        }

        int cD = difficulty;

        if (!unclamped) {
            if (cD > 2)
                cD = 2;
            else
                cD = (--cD < 0) ? 0 : cD;

        } else if (cD > 2)
            return cD;

        // A higher level picks a lower frame: level 0 draws frame 12 and level 2 draws frame 10.
        drawSpriteAt(43, 12 - cD, 0L, 120, 35, 0);

        return cD;
    }

    /**
     * Draws the frame and returns where it ends horizontally. That is the sum of the first and
     * third frame-rect values, each converted with GameCanvas.toInt, so callers can place the next
     * item after it.
     */
    static int drawAndMeasure(Sprite sprite, int i, int x, int y) {
        sprite.drawFrame(GameCanvas.graphics, i, x, y, 0);
        sprite.getFrameRect(currentValues, i);
        return GameCanvas.toInt(currentValues[0]) + GameCanvas.toInt(currentValues[2]);
    }

    private static boolean isStateDone() {
        return 2 == screenState2;
    }

    /**
     * States 0 and 1 arm an 800-unit intro countdown, and state 2 clears it. updateGame counts the
     * timer down in state 1 and then moves to state 2, which isStateDone reports.
     */
    private static void setState(int state) {
        switch (state) {
        case 0:
        case 1:
            introTimer = 800;
            break;
        case 2:
            introTimer = 0;
            break;
        }

        screenState2 = state;
    }

    private static void updateGame(int elapsed) {
        if (player.segment != lastIndex) {
            lastIndex = player.segment;
        }
        // Any change of overlay state restarts the countdown, so both the opening and the closing
        // animation last overlayMax.
        if (prevOverlayState != overlayState2) {
            overlayTicks = overlayMax;
        }

        if (overlayTicks >= 0)
            overlayTicks -= frameDelta;

        switch (overlayState2) {
        case 0:
            overlayHeight = 0;
            break;

        case 1:
            // The height grows in a straight line up to 40. With overlayMax at 400 and 300 ticks
            // left, 100 ticks have passed, giving 40 * 100 / 400 = 10. overlayMax must not be zero
            // while the overlay is opening or closing.
            overlayHeight = overlayMax - overlayTicks;
            overlayHeight = 40 * overlayHeight / overlayMax;

            if (overlayTicks < 0) {
                overlayState2 = 2;
            }
            break;

        case 2:
            overlayHeight = 40;
            break;

        case 3:
            // The closing animation shrinks by the same ratio. With 300 of 400 ticks left, the
            // height is 30.
            overlayHeight = overlayTicks;
            overlayHeight = 40 * overlayHeight / overlayMax;

            if (overlayTicks < 0) {
                overlayState2 = 0;
            }
            break;
        }

        // Remembered so that a change made elsewhere before the next frame restarts the countdown.
        prevOverlayState = overlayState2;

        switch (screenState2) {
        case 1:
            introTimer -= elapsed;
            if (introTimer <= 0) {
                introTimer = 0;
                setState(2);
            }
            break;

        case 2:
            // Progress in percent from the previous checkpoint to the next one. Checkpoint 0
            // counts as 1, so index i2 - 1 never goes below zero.
            if ((flags2 & 0x10) != 0) {
                cameraX = 0;
                int i2 = player.checkpoint;
                if (i2 <= 0)
                    i2 = 1;

                int i3 = player.checkpoints[i2 - 1];
                int i4 = player.checkpoints[i2];
                // Past the second checkpoint, the start point moves back halfway toward the
                // checkpoint before it. With checkpoints 100, 200, 300 and i2 at 2, the start
                // becomes 150. A distance of 225 then gives (225 - 150) * 100 / 150 = 50.
                if (i2 > 1)
                    i3 -= (i3 - player.checkpoints[i2 - 2]) / 2;

                int i5 = 0 - baseX;
                int i6 = 0;
                if (currentScreen != 34)
                    i6 = (player.distance - i3) * 100 / (i4 - i3);
                // The result is clamped to the range from 0 to -baseX. Screen 34 always stays at
                // 0.
                if (i6 > i5) {
                    i6 = i5;
                } else if (i6 < 0) {
                    i6 = 0;
                }

                cameraY += cameraX;
                cameraZ += cameraX;
                cameraX = i6;
            }

            // While bestLapTime is positive it counts down, and blinkState flips each time
            // blinkCounter runs out. The counter then restarts at blinkDuration.
            if ((flags2 & 0x4) != 0) {
                if (bestLapTime > 0) {
                    bestLapTime -= elapsed;

                    if (blinkCounter > 0) {
                        blinkCounter -= elapsed;
                    } else {
                        blinkState = !blinkState;
                        blinkCounter = blinkDuration;
                    }
                }
            }

            if ((flags2 & 0x10000) != 0) {
                if (duration > 0) {
                    // The countdown pauses while hasAnchor is false.
                    if (hasAnchor)
                        duration -= frameDelta;
                }
            }

            if ((flags2 & 0x40000) != 0) {
                int step = GameCanvas.frameTime;

                // furthest offset within the next 30 segments where a track section starts
                trackAhead = 0;
                for (int i = 0; i < 30; i++) {
                    if (findTrackByStart(player.segment + i) != -1) {
                        trackAhead = i;
                    }
                }

                // Phases cycle from 0 to 4 and back to 0. Phases 0, 1 and 3 end when phaseTimer
                // runs out, measured in GameCanvas.frameTime. Phase 2 ends when no track section
                // starts ahead, and phase 4 ends when one does.
                switch (phase) {
                case 0:
                    if ((phaseTimer -= step) <= 0) {
                        setMode(1);
                    }
                    break;
                case 1:
                    if ((phaseTimer -= step) <= 0) {
                        setMode(2);
                    }
                    break;

                case 2:
                    if (trackAhead <= 0) {
                        setMode(3);
                    }
                    break;

                case 3:
                    if ((phaseTimer -= step) <= 0) {
                        setMode(4);
                    }
                    break;

                case 4:
                    if (trackAhead > 0) {
                        setMode(0);
                    }
                    break;
                }
            }

            if ((flags2 & 0x8000) != 0) {
                if (player.stopped) {
                    speedBar = 0;
                } else {
                    // On screen 35, a left press below the speed threshold arms a 1000-unit
                    // countdown. The countdown is not re-armed while still running, and it is
                    // cleared once speed reaches the threshold.
                    if (isLeftPressed()) {
                        if (currentScreen == 35) {
                            if (Car.speed < 136533 && pendingCount <= 0) {
                                pendingCount = 1000;
                            }
                        }
                    }
                    if (pendingCount > 0) {
                        pendingCount = pendingCount - GameCanvas.frameTime;
                    } else {
                        pendingCount = 0;
                    }

                    if (Car.speed >= 136533) {
                        pendingCount = 0;
                    }

                    // The bar is Car.speed divided by the fixed-point bar width, then multiplied
                    // by Car.speedFactor. It is capped at the full width in fixed point.
                    speedBar = GameCanvas.fixedMul(GameCanvas.fixedDiv(Car.speed, GameCanvas.toFixed(barWidth)), Car.speedFactor);

                    if (speedBar > GameCanvas.toFixed(barWidth)) {
                        speedBar = GameCanvas.toFixed(barWidth);
                    }
                }
            }

            if ((flags2 & 0x80000) != 0) {

                // Scoring and combo tracking stop for good once introDone is set.
                if (!introDone) {

                    if (cooldown > 0) {
                        cooldown -= frameDelta;
                    }

                    if (player.power <= 0) {
                        lapEnergy = 0;
                    }

                    // -1 means unset, and the largest rank value seen so far is kept.
                    if (lastMaxAd == -1 || player.rank > lastMaxAd) {
                        lastMaxAd = player.rank;
                    }

                    if (player.power > 0 && !player.stopped) {

                        // Points are awarded once per new segment
                        if (player.segment != lastLapIndex2) {
                            lastLapIndex2 = player.segment;

                            // The energy level is lapEnergy * 5 / 1024, so 2048 gives 10. A rise
                            // from level 6 to 10 pays (10 - 6) * 240 = 960 points. The first
                            // non-zero level since the last reset also adds 2000.
                            int i2 = lapEnergy * 5 / 1024;

                            if (lastReward < i2) {
                                addPoints((i2 - lastReward) * 240);
                            }

                            if (i2 > 0) {
                                if (lastReward == 0) {
                                    addPoints(2000);
                                }

                                queueEvent(2092, i2);
                            }

                            lastReward = i2;
                        }
                    } else {
                        // Without power, or when stopped, the combo's ammo level is reported
                        // instead, as long as it is at least 1.
                        if (player.comboState != 0 || ammo > 0) {
                            if (ammo * 5 / 1024 > 0) {
                                queueEvent(2093, ammo * 5 / 1024);
                            }
                        }
                    }

                    if (ammo != 0) {
                        int i2 = ammo * 5 / 1024;

                        // The else-if lets only one milestone be set per frame. A level of 250
                        // sets reached200 first, then reached150 on the next frame, and reached100
                        // on the frame after.
                        if (i2 >= 200 && !reached200) {
                            reached200 = true;
                        } else if (i2 >= 150 && !reached150) {
                            reached150 = true;
                        } else if (i2 >= 100 && !reached100) {
                            reached100 = true;
                        }
                    }

                    if (player.comboState == 0) {
                        if (ammo != 0)
                            ammo = 0;
                        reached200 = false;
                        reached150 = false;
                        reached100 = false;
                    }

                    if (remaining > 0) {
                        remaining -= frameDelta;
                    }
                }
            }

            // In category 11, lapDelta is the number of track indexes covered since trackStart,
            // wrapped by cameraBase. For example, 5 against a start of 120, with cameraBase at
            // 200, gives 85, so lapState becomes 4. At 30 or fewer, lapState is 2.
            if (categoryIdx == 11 && trackStart >= 0) {
                lapDelta = Car.trackIndex(player.segment) - Car.trackIndex(trackStart);
                if (lapDelta < 0) {
                    lapDelta += cameraBase;
                }
                if (lapDelta <= 30) {
                    lapState = 2;
                } else {
                    lapState = 4;
                }
            }
            break;
        }

        // Take the next queued event once a display slot is free
        if (queueSize > 0) {
            int freeSlot = -1;
            for (int i3 = 0; i3 < 4; i3++) {
                if (timerKind[i3] == 0) {
                    freeSlot = i3;
                    break;
                }
            }
            // An event leaves the queue only while a slot is empty, even if it would only update a
            // slot that already shows it.
            if (freeSlot != -1) {
                int b;
                if (queueSize <= 0) {
                    b = -1;
                } else {
                    b = eventQueue[queueHead];
                    // The queue wraps after eight entries.
                    queueHead = (queueHead + 1) % 8;
                    queueSize--;
                }

                // The low 16 bits hold the value, and the high 16 bits hold the string or icon id.
                int f2 = b & 0xffff;
                if (f2 == 0) {
                    // a value of zero means a plain message
                    String msg = getString(b >> 16 & 0xffff);
                    // A message that arrives while a transition is running is dropped.
                    if (transitionType == 0) {
                        caption = msg;
                        transitionProgress = 1;
                    }
                } else {
                    // Check if a slot already shows this icon
                    boolean replaced = false;
                    for (int i = 0; i < 4; i++) {
                        // Only slots in phase 1 or 2 are updated in place. Phase 2 also restarts
                        // its timer, so the slot stays visible longer.
                        if (timerKind[i] > 0 && timerKind[i] < 3 && timerIcon[i] == (b >> 16 & 0xffff)) {
                            timerValue[i] = f2;
                            if (timerKind[i] == 2)
                                timerElapsed[i] = 0;

                            replaced = true;
                            break;
                        }
                    }

                    if (!replaced) {
                        int icon = b >> 16 & 0xffff;

                        // A new entry starts in phase 1 with its timer at zero.
                        timerKind[freeSlot] = 1;

                        timerIcon[freeSlot] = icon;
                        timerValue[freeSlot] = f2;
                        timerElapsed[freeSlot] = 0;
                    }
                }
            }
        }

        // --- Advance all active slots through their phases ---
        for (int i = 0; i < 4; i++) {
            if (timerKind[i] == 0)
                continue; // empty

            timerElapsed[i] += frameDelta;

            // Each phase lasts statBases[phase]. After phase 3 the slot empties and becomes free
            // for the next queued event.
            int durationForPhase = statBases[timerKind[i]];
            if (timerElapsed[i] >= durationForPhase) {
                timerKind[i]++;

                timerElapsed[i] = 0;
                if (timerKind[i] > 3) {
                    timerKind[i] = 0;
                    // When a slot with this icon expires, scoreA is also cleared.
                    if (timerIcon[i] == 0x85C)
                        scoreA = 0;
                }
            }
        }

        idleTicks += frameDelta;
        // Unless gearMax is 3 in category 0, the streak state resets after 12288 idle ticks, or
        // after 24576 once gameOver is set.
        if (gearMax != 3 || categoryIdx != 0) {
            if ((!gameOver && idleTicks > 12288) || (gameOver && idleTicks > 24576)) {
                unlocked = false;
                stageNum = 0;
                stageNum = 0;
                lapCount = 0;
                streakCount = 0;
            }
        }

        int stem3 = frameDelta;

        // Each transition step starts when the previous one runs out. Steps 1 to 4 last 1 + 4 *
        // frameDelta, so a frameDelta of 50 gives 201. Step 5 lasts finalTransitionTicks and step
        // 6 lasts maxValue3. After step 6 the transition goes back to idle.
        if (transitionProgress > 0) {
            if ((transitionProgress -= frameDelta) <= 0) {
                if (++transitionType > 6) {
                    transitionType = 0;
                    return;
                }

                transitionProgress = maxValue3;

                if (transitionType == 5) {
                    transitionProgress = finalTransitionTicks;
                }

                if (transitionType == 3 || transitionType == 2 || transitionType == 1 || transitionType == 4) {
                    transitionProgress = 1 + (stem3 << 2);
                }
            }
        }
    }

    private static void drawLevelCounter() {
        // The shown lap is kept between 1 and totalLaps. Lap 0 shows as 1, and lap 4 of 3 shows as
        // 3.
        int lap = player.lap == 0 ? 1 : player.lap > totalLaps ? totalLaps : player.lap;

        sprites[223].setPalette(0);
        sprites[223].drawFrame(GameCanvas.graphics, 1, 0, labelBottomY + 1, 0);

        fonts[1].setPalette(0);

        fonts[1].drawString(GameCanvas.graphics, getString(2126), valueX, labelBottomY + 7, 6);

        textBuffer.delete(0, textBuffer.length());

        // Category 0 always shows the fixed text 1/2. A negative totalLaps shows a dash in place
        // of the total.
        if (categoryIdx == 0) {
            textBuffer.append("1/2");
        } else {
            textBuffer.append(lap);
            textBuffer.append("/");
            if (totalLaps < 0) {
                textBuffer.append("-");
            } else {
                textBuffer.append(totalLaps);
            }
        }

        // measure the label so the counter is drawn right after it
        fonts[1].measure(getString(2126));

        // lastWidth returns the width from the measure call just before it, so that call has to
        // come first. The counter starts 2 pixels past the label.
        int d1 = Sprite.lastWidth();
        drawBuffer(GameCanvas.graphics, textBuffer, valueX + d1 + 2, labelBottomY + 7, 6);
    }

    private static void drawSortedList() {
        fonts[1].setPalette(0);

        // Car standings
        int spaceY = labelTopY - labelBottomY;
        // Sorts indexes instead of the cars, so the cars array keeps its order.
        int[] place = new int[cars.length];
        for (int i2 = 0; i2 < place.length; i2++) {
            place[i2] = i2;
        }
        // Sort by points, highest first
        for (int i2 = 0; i2 < cars.length; i2++) {
            for (int i3 = i2 + 1; i3 < place.length; i3++) {
                if (cars[place[i2]].points < cars[place[i3]].points) {
                    int tS = place[i2];
                    place[i2] = place[i3];
                    place[i3] = tS;
                }
            }
        }
        for (int i2 = 0; i2 < place.length; i2++) {
            // Cars of kind 0 use palette 1, so they stand out from the others.
            if (cars[place[i2]].kind != 0) {
                sprites[223].setPalette(0);
            } else {
                sprites[223].setPalette(1);
            }
            sprites[223].drawFrame(GameCanvas.graphics, 1, labelX, labelTopY + spaceY * i2, 0);

            fonts[1].drawString(GameCanvas.graphics, cars[place[i2]].name, labelX + 29, labelTopY + 7 + 1 + spaceY * i2, 3);
            textBuffer.delete(0, textBuffer.length());
            // insertSeparators writes the points into textBuffer, using the first character of
            // cancelLabel as the separator.
            insertSeparators(cars[place[i2]].points, cancelLabel.charAt(0), false);
            int textX = labelX + 7 + 58 + 17;
            drawBuffer(GameCanvas.graphics, textBuffer, textX, labelTopY + 7 + 1 + spaceY * i2, 3);
        }
    }

    /**
     * The player's rank picks the medal frame, capped at the number of cars that have a medal.
     * With 3 medals, rank 5 shows frame 2.
     */
    private static void drawMedals() {
        int toX = getSpriteX(10, 12);
        int toY = getSpriteY(10, 12);
        int medalNum = 0;
        for (int i2 = 0; i2 < cars.length; i2++) {
            if (cars[i2].medal) {
                medalNum++;
            }
        }
        sprites[222].setPalette(1);
        int f = player.rank;
        f = f > medalNum - 1 ? medalNum - 1 : f;
        sprites[222].drawFrame(GameCanvas.graphics, f, toX + 80, toY, 0);

        sprites[222].setPalette(0);
        int toX2 = getSpriteX(10, 10);
        int toY2 = getSpriteY(10, 10);
        sprites[222].drawFrame(GameCanvas.graphics, 12, toX2 + 80, toY2, 0);
        int toX3 = getSpriteX(10, 11);
        int toY3 = getSpriteY(10, 11);
        // The total frame is offset by 5 from the medal count, so 3 medals draw frame 8.
        sprites[222].drawFrame(GameCanvas.graphics, medalNum + 6 - 1, toX3 + 80, toY3 + 3, 0);
    }

    private static void drawScoreDigits() {
        // Negative results are floored at 0.
        int value = convertVolume(player.distance);
        if (value < 0)
            value = 0;

        sprites[221].setPalette(0);
        sprites[232].setPalette(0);
        sprites[223].drawFrame(GameCanvas.graphics, 0, digitsX - 18, digitsY - 7, 0);

        // three digits, least significant on the right
        for (int i2 = 2; i2 >= 0; i2--) {
            int index = 0;
            sprites[232].drawFrame(GameCanvas.graphics, index + value % 10, digitsX + i2 * 10, digitsY, 0);
            value /= 10;
        }

        if (digitState != 1)
            sprites[232].setPalette(0);
        else
            sprites[232].setPalette(1);

        if (flagAK) {
            sprites[221].drawFrame(GameCanvas.graphics, 1, counterX, counterY, 0);
        } else {
            sprites[221].drawFrame(GameCanvas.graphics, 0, counterX, counterY, 0);
        }

    }

    private static void drawTimer() {
        sprites[223].setPalette(0);
        // Flag bit 8, or screen 31, moves the timer to the top row.
        if ((flags2 & 8) != 0 || currentScreen == 31) {
            sprites[223].drawFrame(GameCanvas.graphics, 1, 0, labelTopY + 1, 0);
        } else {
            sprites[223].drawFrame(GameCanvas.graphics, 1, 0, labelBottomY + 1, 0);
        }

        fonts[1].setPalette(0);

        formatTime(getCurrentSpeed(), true);
        fonts[1].measure(getString(2125));

        if ((flags2 & 8) != 0 || currentScreen == 31) {
            drawBuffer(GameCanvas.graphics, textBuffer, labelX, labelTopY + 7, 6);
        } else {
            drawBuffer(GameCanvas.graphics, textBuffer, labelX, labelBottomY + 7, 6);
        }
    }

    /**
     * Reads field 1 of a five-short record in carMask.
     */
    private static int getEntryX(int i) {
        return carMask[i * 5 + 1] + 0 * columns;
    }

    /**
     * Scales field 3 of every five-short record by p percent, with integer truncation. For
     * example, 80 with p = 50 becomes 40.
     */
    private static void scaleTable(int p) {
        for (int i = 0; i < carMask.length; i += 5) {
            carMask[i + 3] = (short) (carMask[i + 3] * p / 100);
        }
    }

    /**
     * Builds the digits by putting each one in front of the last. -305 gives 5, then 05, then 305,
     * and the sign is added last to make -305.
     */
    private static String intToString(int i) {
        StringBuffer buffer = new StringBuffer();
        int i2 = i < 0 ? -i : i;
        do {
            buffer.insert(0, i2 % 10);
        } while ((i2 /= 10) > 0);
        if (i < 0)
            buffer.insert(0, "-");
        return buffer.toString();
    }

    /**
     * Negative values are clamped to 0, and a value equal to the current one leaves the state
     * unchanged.
     */
    static final void setLevel(int value) {
        if (value < 0)
            value = 0;
        if (value == screenState)
            return;
        screenState = value;
    }

    // Records are 4 shorts long, the first one being the key
    private static int indexOfKey(short[] data, int key, int start) {
        // start must be a record boundary (a multiple of 4 when the scan begins at 0). The method
        // returns -1 when no record from start onward has the key.
        for (int i = start; i < data.length; i += 4) {
            if (key == data[i])
                return i;
        }
        return -1;
    }

    /**
     * Applies every record for this sprite index from three tables: frame mapping, frame copies
     * and frame offsets. It then rebuilds the sprite if compactCodes lists the key. It returns
     * true only when one of the three tables matched, and a rebuild alone does not count.
     */
    private static boolean applyEvents(int key) {
        int n = 0;
        boolean r = false;
        do {
            // Each loop ends when indexOfKey returns -1. A match moves n past its record, so a key
            // used in several records applies each one in order.
            if ((n = indexOfKey(itemNameTable, key, n)) >= 0) {
                short x1 = itemNameTable[n + 1];
                short x2 = itemNameTable[n + 2];
                short y = itemNameTable[n + 3];

                // A single frame uses mapFrame, and a range uses mapFrames.
                if (x1 == x2) {
                    sprites[key].mapFrame(y, x1);
                } else {
                    sprites[key].mapFrames(y, x1, x2);
                }

                n += 4;
                r = true;
            }
        } while (n >= 0);

        n = 0;
        do {
            if ((n = indexOfKey(menuRecordsB, key, n)) >= 0) {
                short x1 = menuRecordsB[n + 1];
                short x2 = menuRecordsB[n + 2];
                int y = menuRecordsB[n + 3];
                // -1 stands for the last frame
                if (y == -1) {
                    y = sprites[key].frameCount - 1;
                }
                sprites[key].copyFrames(y, x1, x2);
                n += 4;
                r = true;
            }
        } while (n >= 0);

        n = 0;
        do {
            if ((n = indexOfKey(menuRecords, key, n)) >= 0) {
                short x1 = menuRecords[n + 1];
                short x2 = menuRecords[n + 2];
                short y = menuRecords[n + 3];
                sprites[key].offsetFrames(y, x1, x2);
                n += 4;
                r = true;
            }
        } while (n >= 0);

        // The rebuild runs once, after all frame changes are in place.
        if (indexOfKey(compactCodes, key, 0) >= 0) {
            sprites[key].rebuild();
        }

        return r;
    }

    // Releases one asset set, then loads the other one entry per call
    private static void handleMenu(int newState) {
        // State 0 releases the set that will not be loaded next: with flagD set, codesB goes and
        // codesA is then loaded. The load index is also reset.
        switch (newState) {
        case 0:
            if (flagD) {
                for (int i = 0; i < codesB.length; i++) {
                    releaseAsset(codesB[i]);
                }
            } else {
                for (int i = 0; i < codesA.length; i++) {
                    releaseAsset(codesA[i]);
                }
            }
            loadIndex = 0;

            GameCanvas.loadFile("/8");
            return;
        case 1:
            return;

        case 2: {
            if (flagD) {
                // Loads one asset per call. After the last one, loading ends and the screen moves
                // on to state 52 or state 15.
                if (loadIndex < codesA.length) {
                    loadAsset(codesA[loadIndex]);
                    loadIndex++;
                } else {
                    GameCanvas.endLoading();

                    selectOption(-1, 1);

                    enterState(52, true);
                }
            } else {
                if (loadIndex < codesB.length) {
                    loadAsset(codesB[loadIndex]);
                    loadIndex++;
                } else {
                    GameCanvas.endLoading();

                    enterState(15, true);
                }
            }
            // loading progress
            int n2End = 0 - baseX;
            if (flagD) {
                cameraX = baseX + n2End * loadIndex / codesA.length;
                return;
            }
            cameraX = baseX + n2End * loadIndex / codesB.length;
            return;
        }
        case 3:
            drawScreen(12);
            break;
        }
    }

}
