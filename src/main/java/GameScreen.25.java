/**
 * Runs the race for one frame: it moves the player and the other cars, re-ranks them, scores
 * overtakes, and moves a chase camera that follows the player. All state is static and shared, so
 * updateSpeed reads what sortCars, the lerp helpers and the shake fields leave behind. The start
 * runs in phases: updateCars steps g_activeLayer through them with timers and sounds, then calls
 * updateGame each frame, and drawCountdown draws the countdown graphic that matches the current
 * phase. startTrack and resetState put the view back at the start of the track before a race, and
 * startTrack can then move it to the first point of a bgTiles pattern.
 */
public final class GameScreen extends GameCanvas implements Renderable {

    static int trackAngleBase;
    static final int FIXED_100 = MathUtil.toUnits(100);
    private static int g_baseAlpha = 128;
    private static boolean paused2 = false;
    private static byte[] tileData;
    private static byte[] bytes;
    static int currentScreen = -1;
    private static byte[][] graphicsB;
    static private String statusText;
    private static int hitCount2;
    static int raceCounter;
    static int raceTotal;
    private static boolean flag1;
    private static boolean flag7;
    private static int cooldown2;
    private static int endTimer;
    private static int[] extraValues;
    private static boolean flag2;
    private static boolean flag3;
    private static boolean flag4;
    private static boolean flag5;
    private static int[] markerValues;
    private static int[] markerTimes;
    private static boolean flag6;
    static boolean nearFinish;
    static int raceSetting;
    private static int bonusValue;
    private static int gameMode;
    static int maxLaps;
    static int LIMIT_LOW;
    static int LIMIT_HIGH;
    private static int cameraRateNormal;
    private static int cameraRateFast;
    private static int cameraRateBoost;
    private static int cameraRateHit;
    private static int cameraRateBrake;
    private static int cameraRateView;
    static int bossHealth;
    /**
     * Times in milliseconds of the player's most recent gains in position, newest at index 0.
     * updateSpeed shifts the array down on every gain and reads indexes 2 to 4 for the
     * multi-overtake check.
     */
    private static long[] lapTimes;
    /**
     * One cooldown per overtake window. A negative value means the window can fire again;
     * updateSpeed sets it to 8192 when it fires and subtracts frameDelta only on frames where the
     * player's rank changes.
     */
    private static int[] gaps;
    /**
     * Used by sortCars as the array of track-position keys, one per car and indexed like cars,
     * before ranking.
     */
    private static int[] cooldowns;
    private static StringBuffer textBuffer;
    private static boolean animActive;
    private static int g_phaseTimer;
    private static int g_lapCounter;
    private static int carsAhead;
    private static int racerIndex;
    private static short[][] bgTiles;
    private static int segmentIndex;
    private static int frameIndex;
    private static String resourcePath;

    // Images
    static Sprite[] sprites;

    private static String helpText;
    static int focalLength;
    static int viewDistanceShown;
    private static int startAngle;
    static int trackAngle;
    private static int soundState;
    private static int soundRate;
    private static int viewSegment;
    private static int viewOffset;
    private static int viewLateral;
    static int smoothHeight;
    static int cameraShift;
    static int baseY2;
    private static int viewDistance;
    static int baseAngle;
    static int columns;
    private static int maxDist;
    static int height;
    static int[] segmentCurves;
    static int[] laneOffsets2;
    static int[] hitMap;
    static int arrow;
    static int arrow3;
    static int[] laneStarts;
    static int[] laneEnds;
    private static int[] cosTable;
    private static int[] gridOrigins;
    private static int[] counts;
    private static int[] bgOffsets;
    private static int[] rowOffsets;
    private static int[] columnOffsets;
    private static int[] layerOffsets;
    private static int cameraX;
    static Car player;
    static Car[] cars;
    private static int g_activeLayer;
    static boolean hintShown;
    static int frameDelta;
    /**
     * Read by getCurrentSpeed using the player's grid slot as the index.
     */
    private static int[] racerPositions;
    private static int paceLevel;
    private static int lastRank;
    /**
     * Frame time at which the current pace level was entered or last checked. -1 tells updateSpeed
     * that the pace level just changed and its timer must restart.
     */
    private static long stateTime;
    private static boolean enabled;
    private static boolean metricUnits;
    private static int engineNote;
    private static int shakeDuration;
    /**
     * Shake time still remaining. A value above zero means a shake is running; updateSpeed counts
     * it down by the frame's speed, capped per frame.
     */
    private static int actorIndex;
    private static int pendingDx;
    private static int pendingDy;
    private static int shakeSign;
    private static int shakePriority;
    private static int baseY;
    static boolean introDone;
    private static int[] magicIndexes;
    static int mode2;
    private static int animState;
    private static int inputBits;
    private static int animCount;
    private static String inputText;
    private static String buyButtonLabel;
    private static int fastMode;
    private static int scoreA;
    private static int posX;


    /**
     * Each frame it sets the curve hint, updates the player, chooses a pace level from how far the
     * player has gone, and re-targets the AI cars so they keep close to the player. Then it moves
     * the other cars, re-ranks, scores overtakes, and moves the camera, the sound level and any
     * shake. It must run after the cars exist, because it indexes segmentCurves, laneOffsets2 and
     * hitMap by the player's segment.
     */
    private static void updateSpeed(int speed) {
        hintShown = false;
        if (segmentCurves[player.currentSegment] != 0) {
            int curve;
            // sumChain's result is made positive, so a hint is shown for a sharp curve to either
            // side.
            if ((curve = sumChain(player.currentSegment)) < 0) {
                curve = -curve;
            }

            if (curve > maxLaps) {
                hintShown = true;
            }
        }
        player.update(speed);

        if (mode2 == 6) {
            setAllStates(5);
        } else {
            // Overall progress is counted in segments: whole laps before the current one, times
            // columns, plus the current segment. For example, posX 2 with columns 100 on segment
            // 30 gives 130.
            int tempScore = player.posX - 1 < 0 ? 0 : (player.posX - 1) * columns + player.currentSegment;

            int curState = paceLevel;

            if (mode2 == 5) {
                paceLevel = 2;
            } else if (tempScore <= 20) {
                paceLevel = 0;
            } else if (tempScore <= maxDist * 5 / 15) {
                paceLevel = 1;
            } else if (tempScore <= maxDist * 13 / 15) {
                paceLevel = 2;
            } else {
                paceLevel = 3;
            }

            if (paceLevel != curState) {
                stateTime = -1L;
            }

            if (paceLevel != 0) {
                // The loop stops before the last car. A car chasing in mode 2 that has fallen
                // behind the player, or a car in mode 3 that has got ahead, goes back to mode 4.
                for (int i = 0; i < cars.length - 1; i++) {
                    Car car;

                    if ((car = cars[i]) == player) {
                        continue;
                    }

                    if (car.aiMode == 2 && car.rank > player.rank) {
                        car.setAiMode(4);
                    }

                    if (car.aiMode == 3 && car.rank < player.rank) {
                        car.setAiMode(4);
                    }
                }
            }

            switch (paceLevel) {
                case 0:
                    if (stateTime < 0) {
                        stateTime = GameCanvas.frameTime;
                        lastRank = player.rank;
                        setAllStates(1);
                    } else if (GameCanvas.frameTime - stateTime > 3500L) {
                        lastRank = player.rank;
                        stateTime = GameCanvas.frameTime;
                    }
                    break;
                case 1:
                    if (stateTime < 0) {
                        lastRank = player.rank;
                        stateTime = GameCanvas.frameTime;
                        setAllStates(4);
                    } else if (GameCanvas.frameTime - stateTime > 3500L) {
                        // If the player gained a place or leads, a car behind is given mode 3. If
                        // the player lost a place or is last, a car ahead is given mode 2.
                        if (player.rank < lastRank || player.rank == 0) {
                            markPrevTarget();
                        } else if (player.rank > lastRank || player.rank == cars.length - 1) {
                            markNextTarget();
                        }
                        lastRank = player.rank;
                        stateTime = GameCanvas.frameTime;
                    }
                    break;
                case 2:
                    if (stateTime < 0) {
                        stateTime = GameCanvas.frameTime;
                        lastRank = player.rank;
                    } else if (GameCanvas.frameTime - stateTime > 2500L) {
                        if (player.rank < lastRank || player.rank == 0) {
                            markPrevTarget();
                        } else {
                            markNextTarget();
                        }
                        lastRank = player.rank;
                        stateTime = GameCanvas.frameTime;
                    }
                    break;
                case 3:
                    if (stateTime < 0) {
                        stateTime = GameCanvas.frameTime;
                        lastRank = player.rank;
                    } else if (GameCanvas.frameTime - stateTime > 1500L) {
                        // Unlike the other levels, this branch does not refresh stateTime. Once
                        // 1.5 s have passed, the check therefore runs again on every frame.
                        if (player.rank == cars.length - 1) {
                            markNextTarget();
                        } else {
                            setAllStates(4);
                        }
                    }
                    break;
                default:
                    break;
            }

        }

        for (int i = 0; i < cars.length; i++) {
            if (cars[i] != player) {
                cars[i].update(speed);
            }
        }

        // sortCars reorders cars by rank, so after it, cars[player.previousRank] is the car that
        // now holds the player's old place, which is the car the player just swapped with.
        if (!introDone) {
            sortCars();

            if (player.previousRank != player.rank) {

                for (int i = 0; i < gaps.length; i++) {
                    if (gaps[i] >= 0) {
                        gaps[i] -= frameDelta;
                    }
                }

                if (player.previousRank > player.rank) {
                    for (int i = lapTimes.length - 1; i > 0; i--) {
                        lapTimes[i] = lapTimes[i - 1];
                    }
                    lapTimes[0] = System.currentTimeMillis();
                }

                // Several overtakes in a short time count once per window
                if (System.currentTimeMillis() - lapTimes[4] < 7000L && gaps[0] < 0) {
                    gaps[0] = 8192;
                    hitCount2++;
                } else if (System.currentTimeMillis() - lapTimes[3] < 6000L && gaps[1] < 0) {
                    gaps[1] = 8192;
                    hitCount2++;
                } else if (System.currentTimeMillis() - lapTimes[2] < 5000L && gaps[2] < 0) {
                    gaps[2] = 8192;
                    hitCount2++;
                }

                if (player.previousRank > player.rank) {
                    addPoints(800);
                }

                if (nearFinish && cars[player.previousRank].isRival && player.previousRank > player.rank && mode2 != 6) {
                    addScore();
                }

                if (cars[player.previousRank].isRival && !introDone) {
                    requestSound(1, 21);
                }
            }
        }

        baseY2 = baseY;

        // The height eases toward the player's height, with a rate of speed*5 clamped to 0..4096
        // and a final shift by 12. For example, speed 400 gives 2000, and a gap of 100 closes by
        // 2000*100>>12 = 48.
        smoothHeight += GameCanvas.min(GameCanvas.max(speed * 5, 0), 4096) * (player.height - smoothHeight) >> 12;

        viewSegment = player.currentSegment;

        // The camera sits baseAngle units behind the player within segments 1024 units long.
        // Offset 200 with baseAngle 450 gives -250, which becomes 774 in the segment before, or in
        // the segment that hitMap links to if findTrackByEnd finds one.
        if ((viewOffset = player.offset - baseAngle) < 0) {
            viewOffset += 1024;

            int alternative;

            if ((alternative = findTrackByEnd(viewSegment)) != -1) {
                viewSegment = hitMap[alternative];
            } else {
                viewSegment--;
            }

            if (viewSegment < 0) {
                viewSegment += columns;
            }
            // The heading is the curve of the current segment scaled by the fraction of the
            // segment, shifted by 10, plus trackAngleBase.
            trackAngle = (-(segmentCurves[player.currentSegment] * player.offset) >> 10) + trackAngleBase;

            // Calculate relative
            viewLateral = player.lateral - GameCanvas.fromFixed(GameCanvas.sin(trackAngle) << 10)
                    - GameCanvas.fromFixed(GameCanvas.sin(trackAngle + segmentCurves[player.currentSegment]) * player.offset);
        } else {

            trackAngle = (segmentCurves[player.currentSegment] * (1024 - player.offset) >> 10) + trackAngleBase;

            // Calculate relative
            viewLateral = player.lateral - GameCanvas.fromFixed(GameCanvas.sin(trackAngle) * player.offset);
        }

        int slipDiff;
        // The car is slipping only when the drive speed is higher than the road speed by at least
        // g_baseAlpha.
        boolean slipping = (slipDiff = player.driveSpeed - player.roadSpeed) > 0 && GameCanvas.abs(slipDiff) >= g_baseAlpha;
        boolean centrifugal = player.driftState == 1;
        boolean colliding = (player.collision == 2) ||
                (player.collision == 4);

        // With no effect active, the view eases back toward distance 204. The chain below then
        // picks one baseAngle target in priority order: effect 506, collision 436, drift 436,
        // boost 472, slow 436, then the normal target of 450.
        if (Car.effectTime <= 0) {
            focalLength = 200;
            viewDistance = lerpTowards(viewDistance, 204, cameraRateView);
            baseY2 = baseY = lerpTowards(baseY, 200, cameraRateView);
            viewDistanceShown = viewDistance;
        }

        if (Car.effectTime > 0) {
            focalLength = 200;

            // Compute camera
            viewDistance = lerpTowards(viewDistance, 170, cameraRateView);
            baseY2 = baseY = lerpTowards(baseY, 200, cameraRateView);

            viewDistanceShown = viewDistance;
            baseAngle = lerpClamped(baseAngle, 506, cameraRateFast);
        } else if (colliding) {
            baseAngle = lerpClamped(baseAngle, 436, cameraRateHit);
        } else if (centrifugal) {
            baseAngle = lerpClamped(baseAngle, 436, cameraRateBrake);
        } else if (player.boostTime > 0) {
            baseAngle = lerpClamped(baseAngle, 472, cameraRateBoost);
        } else if (player.slowTime > 0) {
            baseAngle = lerpClamped(baseAngle, 436, cameraRateBoost);
        } else if (!slipping && !centrifugal) {
            baseAngle = lerpClamped(baseAngle, 450, cameraRateNormal);
        } else {
            baseAngle = lerpClamped(baseAngle, 450, cameraRateFast);
        }

        // While soundState has not reached the lane value, the easing rate grows by 3*speed per
        // frame, so the longer it lags, the faster it catches up. The rate resets to 0 once the
        // value is reached.
        if (soundState != laneOffsets2[viewSegment]) {
            soundRate += speed * 3;
        } else {
            soundRate = 0;
        }
        soundState = lerpTowards(soundState, laneOffsets2[viewSegment], soundRate);

        if (animState == 0) {
            // Lowest set input bit
            switch (inputBits & inputBits - 1 ^ inputBits) {
                // Only the lowest set input bit is acted on. Any other bits are dropped when
                // inputBits is cleared below.
                case 1:
                    inputText = buyButtonLabel;
                    if (fastMode == 1) {
                    }
                    animCount = Renderable.TIME_BASE;
                    animState = 1;
                    break;
                default:
                    break;
            }
            inputBits = 0;
        }

        int requiredSpeedChange = speed;

        // Camera shake
        if (actorIndex > 0) {
            // The amplitude is scaled by the remaining time over shakeDuration, so the shake fades
            // in a straight line. Flipping shakeSign each frame makes the view swing from side to
            // side.
            int tm = GameCanvas.toFixed(actorIndex * shakePriority) / shakeDuration;
            shakeView(GameCanvas.fromFixed(pendingDx * tm) * shakeSign, GameCanvas.fromFixed(pendingDy * tm) * shakeSign);

            shakeSign = -shakeSign;

            // The countdown is capped at toTicks(50) per frame, so high speed cannot end a shake
            // early.
            if (speed > MathUtil.toTicks(50)) {
                requiredSpeedChange = MathUtil.toTicks(50);
            }

            if ((actorIndex -= requiredSpeedChange) <= 0) {
                shakeView(0, 0);
            }
        }
    }

    /**
     * posX counts scored overtakes; the 100th calls markDone(8). Each call also sends event 2140
     * with the running scoreA.
     */
    static void addScore() {
        bossHealth++;
        scoreA++;
        posX++;
        if (posX >= 100) {
            markDone(8);
        }
        queueEvent(2140, scoreA);
    }


    private static void setAllStates(int state) {
        for (int i = 0; i < cars.length; i++) {
            cars[i].setAiMode(state);
        }
    }

    /**
     * It walks backward from the player through behind() until Car.at returns null. The first car
     * that is not already in mode 3 and is at least 8192 behind (distanceTo <= -8192) is switched
     * to mode 3, and only that car changes.
     */
    private static void markPrevTarget() {
        for (Car targetCar = Car.at(player.behind()); targetCar != null; targetCar = Car.at(targetCar.behind())) {
            if (targetCar.aiMode != 3 && targetCar.distanceTo(player) <= -8192) {
                targetCar.setAiMode(3);
                return;
            }
        }
    }

    /**
     * This is the mirror of markPrevTarget: it walks ahead, and the first car not in mode 2 and at
     * least 8192 ahead gets mode 2.
     */
    private static void markNextTarget() {
        for (Car targetCar = Car.at(player.ahead()); targetCar != null; targetCar = Car.at(targetCar.ahead())) {
            if (targetCar.aiMode != 2 && targetCar.distanceTo(player) >= 8192) {
                targetCar.setAiMode(2);
                return;
            }
        }
    }

    private static int scaleToLength(int xMidField) {
        // The long product keeps xMidField * trackLength from overflowing int before the division
        // by bonusValue.
        return (int) ((long) xMidField * player.trackLength / bonusValue);
    }

    /**
     * Each car's sort key is its track position from Car.trackPosition. The car with the last
     * sorted index gets rank 0, and ranks count up from there. previousRank keeps the old rank so
     * that updateSpeed can detect overtakes.
     */
    static void sortCars() {

        for (int i = 0; i < cars.length; i++) {
            cooldowns[i] = Car.trackPosition(cars[i].posX, cars[i].currentSegment, cars[i].offset, 0, 0, 0);
        }

        int[] sorted = GameCanvas.sortIndices(cooldowns);

        int position = 0;
        for (int i = sorted.length - 1; i >= 0; i--) {
            // Set last check position
            cars[sorted[i]].previousRank = cars[sorted[i]].rank;
            // Set current position
            cars[sorted[i]].rank = position;

            position++;
        }

        // Swap
        for (int i = 0; i < cars.length; i++) {
            if (cars[i].rank == i) {
                continue;
            }

            for (int j = i; j < cars.length; j++) {
                if (cars[j].rank == i) {
                    Car temp = cars[i];
                    cars[i] = cars[j];
                    cars[j] = temp;
                    break;
                }
            }
        }
    }

    private static int millisToFixed(int millis) {
        return GameCanvas.toFixed(millis) / 1000;
    }

    private static int bossHitMatrix() {
        return GameCanvas.fromFixed(0);
    }

    private static int toTenths(int f) {
        // This converts by a factor of 3.6 in fixed point. fromTenths applies the inverse.
        return GameCanvas.toFixed(f) * 10 / 36;
    }

    static int fromTenths(int tenth) {
        return GameCanvas.fromFixed((tenth) * 36 / 10);
    }

    static int lerpTowards(int v1, int v, int alpha) {
        // alpha is clamped to 0..4096 before scaling the remaining difference. An alpha of 0
        // leaves v1 unchanged.
        return v1 + GameCanvas.fixedMul(scaleFixed(alpha, 0, 4096), v - v1);
    }

    /**
     * This is the same step as lerpTowards, but it returns the target once the step rounds to
     * zero, so the value reaches v exactly instead of stopping just short of it.
     */
    private static int lerpClamped(int v1, int v, int alpha) {
        int d;
        if ((d = v - v1) == 0) {
            return v;
        }

        int dV;
        if ((dV = GameCanvas.fixedMul(scaleFixed(alpha, 0, 4096), d)) == 0) {
            return v;
        }

        return v1 + dV;
    }

    static int scaleFixed(int xFix, int multFix, int divFix) {
        // Despite its parameter names, this clamps xFix to the range [multFix, divFix].
        return GameCanvas.min(GameCanvas.max(xFix, multFix), divFix);
    }

    // Unit conversion; the factor depends on metricUnits
    private static int getVolume(int v) {
        int tmp = 0;

        if (v == 0) {
            return 0;
        }

        // The factor is 3.6 when metricUnits is set and 2.237 otherwise. For example, v = 4096*10
        // gives 36*4096/... which is 36 in metric units before fromFixed.
        if (metricUnits) {
            tmp = GameCanvas.fromFixed((v) * 36 / 10);
        } else {
            tmp = GameCanvas.fromFixed(v * 2237 / 1000);
        }

        return tmp;
    }

    static void setPending(int duration, int xMidField, int yMidField, int delayFixed) {
        // A new shake replaces the current one only if none is running or its priority is at least
        // as high. A lower-priority request is ignored but still vibrates, for the duration of the
        // shake that is running.
        if (actorIndex <= 0 || shakePriority <= delayFixed) {
            shakeDuration = duration;
            pendingDx = xMidField;
            pendingDy = yMidField;
            shakePriority = delayFixed;
            shakeSign = 1;

            actorIndex = duration;
        }

        if (enabled) {
            GameCanvas.vibrate(shakeDuration);
        }
    }

    public static int toColorAlpha(int alpha) {
        // The low 28 bits are kept and the top four bits are set to 9, so 0x12345678 becomes
        // 0x92345678.
        return (alpha & 0x0FFFFFFF) | 0x9 << 28;
    }

    private static void formatTime(int t, boolean showMillis) {
        animActive = false;

        // t has 12 fraction bits. For example, t = 75*4096 + 2048 gives 75 seconds plus a fraction
        // of 2048, which prints as "01:15.50".
        int milli = GameCanvas.abs(t) & 0x0FFF;
        int seconds = GameCanvas.abs(t) >> 12;

        textBuffer.delete(0, textBuffer.length());

        // Minutes wrap at 60, so hours are never shown.
        int minutes = seconds / 60 % 60;
        if (minutes < 10) {
            textBuffer.append('0');
        }
        textBuffer.append(minutes);

        seconds = seconds % 60;
        textBuffer.append(':');
        if (seconds < 10) {
            textBuffer.append('0');
        }
        textBuffer.append(seconds);

        // animActive flags the last six seconds, from 0:05 down to 0:00.
        if (minutes <= 0 && seconds <= 5) {
            animActive = true;
        }

        if (showMillis) {
            textBuffer.append('.');
            // The 12-bit fraction is rescaled to hundredths, so 2048 becomes 50.
            milli = milli * 100 / 4096;
            if (milli < 10) {
                textBuffer.append('0');
            }
            textBuffer.append(milli);
        }
    }

    private static int getCurrentSpeed() {
        return racerPositions[player.gridSlot];
    }

    private static void setPhase2(int phase) {
        // Phases 2 to 6 each start a 1000 ms timer. Other phases keep whatever g_phaseTimer
        // already holds.
        switch (phase) {
            case 2:
                g_phaseTimer = 1000;
                break;
            case 3:
                g_phaseTimer = 1000;
                break;
            case 4:
                g_phaseTimer = 1000;
                break;
            case 5:
                g_phaseTimer = 1000;
                break;
            case 6:
                g_phaseTimer = 1000;
                break;
            default:
                break;
        }
        g_activeLayer = phase;
    }


    /**
     * This is the start sequence. Phase 0 initialises and moves to 1. Phase 1 waits for the state
     * to finish, then jumps to 3. Phases 3 to 5 each count down 1000 ms with a beep, and reaching
     * 6 plays a different sound. Phase 6 switches to screen 35 and counts down, and phase 7 waits
     * for endTimer before starting the engine note. updateGame runs every frame in every phase.
     */
    private static void updateCars() {

        switch (g_activeLayer) {
            // Start process
            case 0:
                cameraX = 0;
                cooldown2 = MathUtil.toTicks(745);
                setPhase2(1);
                if (!isStateDone()) {
                    setState(1);
                }
                break;

            case 1:
                stopSoundAndWait();
                if (isStateDone()) {
                    setPhase2(3);
                    requestSound(1, 13);
                }
                break;

            case 2:
            case 3:
            case 4:
            case 5:
                if ((g_phaseTimer = g_phaseTimer - GameCanvas.deltaMillis) <= 0) {
                    g_phaseTimer = 0;
                    setPhase2(g_activeLayer + 1);
                    if (g_activeLayer == 6) {
                        stopSoundAndWait();
                        // The sleep blocks the calling thread for 200 ms between stopping one
                        // sound and requesting the next.
                        try {
                            Thread.sleep(200L);
                        } catch (Exception ex) {
                        }
                        requestSound(1, 14);
                    } else {
                        stopSoundAndWait();
                        try {
                            Thread.sleep(200L);
                        } catch (Exception ex) {
                        }
                        requestSound(1, 13);
                    }
                }
                break;

            case 6:
                if (currentScreen != 35) {
                    enterState(35, true);
                }
                if ((g_phaseTimer = g_phaseTimer - GameCanvas.deltaMillis) <= 0) {
                    g_phaseTimer = 0;
                    cooldown2 = MathUtil.toTicks(1000);

                    if (mode2 != 0) {
                        if (isSoundReady()) {
                            stopSoundAndWait();
                        }
                        engineNote = -1;
                    }
                    setPhase2(g_activeLayer + 1);
                }
                break;

            // Processing
            case 7:
                if (endTimer >= 0) {
                    endTimer -= GameCanvas.deltaMillis;
                } else {
                    engineNote = gameMode;
                    if (mode2 != 0 && !introDone) {
                        requestSound(0, engineNote);
                    }
                    flag7 = false;
                    setPhase2(g_activeLayer + 1);
                }
                break;

            default:
                break;
        }

        updateGame(GameCanvas.deltaMillis);
    }

    private static void drawCountdown() {
        int barWidth;
        int barHeight;

        int moveAmount = 0;
        int level = 0;

        if (cooldown2 >= 0) {
            drawScene();
        }

        if (g_activeLayer < 3 || g_activeLayer > 6) {
            renderAll();
            return;
        }

        // The scale shrinks with the timer: 1000 ms gives 133, 600 ms gives 100, and 0 gives 50.
        barWidth = (g_phaseTimer * 50 / 600) + 50;

        sprites[7].prepareFrame(1);
        // Phases 3 to 6 map to frames 12 to 15 of sprite 183. Only frame 15, the last phase, clips
        // the backing frame to a band that grows with barWidth and draws the frame twice.
        if ((level = 12 + (g_activeLayer - 3)) == 15) {

            if (g_phaseTimer > 1000) {
                moveAmount = 30 * (g_phaseTimer - 1000) / 0;
                barWidth = 100;
            }

            barHeight = sprites[7].frameHeight(1) * barWidth / 200;
            GameCanvas.setClip(0, 140 - (barHeight), 240, barHeight << 1);
            sprites[7].drawFrame(GameCanvas.graphics, 1, 240 / 2, 140, 0);
            GameCanvas.setClip(0, 0, 240, 320);

            sprites[183].drawScaled(GameCanvas.graphics, level, 240 / 2 - moveAmount, 140, barWidth);
            sprites[183].drawScaled(GameCanvas.graphics, level, moveAmount + 240 / 2, 140, barWidth);
        } else {
            sprites[7].drawFrame(GameCanvas.graphics, 1, 240 / 2, 140, 0);
            // For the earlier frames the scale is held at 115 during the first 400 ms of each
            // phase, then shrinks. It is kept at 1 or more before drawScaled.
            if (g_phaseTimer > 600) {
                barWidth = 115;
            }
            if (barWidth <= 0) {
                barWidth = 1;
            }
            sprites[183].drawScaled(GameCanvas.graphics, level, 240 / 2, 140, barWidth);
        }
        renderAll();
    }

    private static void resetState() {
        // The view starts at offset 0 of the last segment, just behind segment 0. The wrap on the
        // next line only changes anything when columns is 0.
        viewSegment = columns - 1;
        viewOffset = 0;

        viewSegment = (viewSegment >= 0) ? viewSegment : viewSegment + columns;

        trackAngle = 0;
        startAngle = 0;
        cameraShift = 0;
        trackAngleBase = 0;
        viewLateral = player.lateral;
        Car.viewShift = 0;

        soundState = laneOffsets2[viewSegment];
        g_lapCounter = 0;
        carsAhead = 0;

        // racerIndex starts at 1 for an even number of cars and at 0 for an odd number.
        racerIndex = ((cars.length % 2) == 0) ? 1 : 0;
        resetLayout();
    }

    private static int getTrackX(int p) {
        // Each bgTiles pattern stores four shorts per point: x, y, delay and rate. The getters
        // index at p*4 plus a field number, and GameCanvas.expand decodes the last two.
        return (int) bgTiles[segmentIndex][p << 2];
    }

    private static int getTrackY(int p) {
        return (int) bgTiles[segmentIndex][(p << 2) + 1];
    }

    private static int getTrackDelay(int p) {
        return GameCanvas.expand(bgTiles[segmentIndex][(p << 2) + 2]);
    }

    private static int getTrackRate(int p) {
        return GameCanvas.expand(bgTiles[segmentIndex][(p << 2) + 3]);
    }

    private static void startTrack(int pattern) {
        // With no pattern data loaded, the view is left exactly as it was.
        if (bgTiles == null) {
            return;
        }

        // resetState runs first, so the values from pattern point 0 below override its defaults:
        // segment, angle, lateral offset and view distance.
        resetState();

        segmentIndex = pattern;
        frameIndex = 0;

        viewSegment = getTrackX(0);
        startAngle = trackAngle = getTrackDelay(frameIndex);
        viewLateral = 0;
        viewDistanceShown = viewDistance = getTrackY(frameIndex);
    }
}
