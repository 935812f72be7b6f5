/**
 * Holds all race and menu state as static fields that the methods below read and rewrite in place.
 * resetLevel rebuilds a race: it restores the original car order, blends car handling from
 * difficulty, caches HUD anchor points from sprite 10, seeds energy and sets the mode. It runs
 * once until canRetry is cleared. drawOverlay paints the scene, then the active animation and, in
 * advanced non-career play, the result banner or a hint. checkStageClear awards completion marks
 * at most once per race through resultRecorded, while sumChain, getTableEntry and clearTrack read
 * the shared track tables and camera fields.
 */
public final class GameScreen
        extends GameCanvas
        implements Renderable {
    static boolean boostActive;
    static int boostTimer;
    static final int limit = MathUtil.scale(100);
    private static int statusIndex;
    private static int frameCounter;
    private static int blinkTimer;
    private static int[] itemCosts;
    private static int[] lapMarks = new int[6];
    private static int[] keyCodes = {52, 54};
    /**
     * Read as triples: element 0 is a row number and element 2 is a bitmask that checkStageClear
     * tests bit by bit.
     */
    private static int[] carData;
    private static int[] colOffsets;
    private static int battleMode;
    private static int currentSlot2;
    private static int[] listOffsets;
    static int currentScreen = -1;
    private static boolean careerMode;
    private static byte[][] graphicsB;
    private static boolean clipEnabled;
    private static boolean finishFlag = false;
    private static String statusText;
    static int baseScore;
    static int columnCount2;
    private static int hitCount2;
    static int elapsedTime;
    static int tickCount;
    private static int leftBonus;
    private static int rightBonus;
    static int penalty;
    static int fuel;
    static int stageCounter;
    private static boolean menuAdvance;
    private static int[] anchorOffsets;
    private static short[] tileData2;
    private static int gearState;
    private static int[][] animFrames2;
    private static int bonusCount;
    private static boolean doubleEnergy;
    static boolean debugMode;
    private static boolean honked;
    private static boolean brakeKey;
    private static boolean engineFlag;
    public static boolean eventFlag;
    private static boolean use2Btn;
    private static int levelThreshold;
    private static SoundPlayer mainView;
    static int levelCount;
    public static int levelHeight;
    static int coinCount;
    private static int idleTimer;
    /**
     * Set by checkStageClear once its outer conditions pass, so later calls in the same race do
     * nothing.
     */
    private static boolean resultRecorded;
    private static int penaltyTimer;
    private static boolean titleActive;
    private static int menuIndex;
    /**
     * Counts down by frameDelta in drawOverlay and drives both the label slide and the badge
     * scale; divided by nitroMax there, so nitroMax must be nonzero, and above 4096 while
     * nitroSaved is.
     */
    private static int nitroSaved;
    private static int nitroMax;
    private static long[] lapTimes;
    private static int[] gaps;
    private static int flags2;
    private static int slotX15;
    private static int slotY15;
    private static int slotX5;
    private static int slotY5;
    private static int labelX;
    private static int labelTopY;
    private static int slotX0;
    private static int slotY0;
    private static int cursorX2;
    private static int cursorY;
    private static int timerBase;
    private static int barWidth;
    static boolean bossActive;
    private static int comboCount;
    private static int displayedValue;
    private static int lastIndex;
    private static int pendingTicks;
    static int counterA;
    static int counterB;
    static int counterC;
    private static int remaining;
    private static int overlayState;
    private static boolean busy;
    private static int transitionType;
    private static int transitionProgress;
    static int pendingCount;
    private static Sprite[] fonts;
    static Sprite[] sprites;
    private static String helpText;
    private static boolean firstPause;
    static int focalLength;
    static int cameraTilt;
    static int cameraPan;
    private static int playerLane;
    private static int finishLine;
    private static int distance;
    static int cameraOffset;
    static int currentLevel;
    static int stageIndex;
    private static int[] colorTable;
    private static int[][] colors;
    static int columns;
    private static int maxDist;
    static int lapTotal;
    static int[] blockFlags;
    static boolean[] visited;
    static int columns2;
    static int cameraX;
    /**
     * Per-stage rows; element 0 times 10 is the word offset that resetLevel reads as minLapTime.
     */
    private static int[][] carBases;
    static int[] lineIds;
    private static int[] gridX;
    private static int[] cosTable;
    private static int[] gridD;
    private static int[] cellHeights;
    static int[] cellFlags;
    static Car player;
    static Car[] cars;
    /**
     * Snapshot of the cars array taken on the first reset and copied back into cars on later
     * resets.
     */
    private static Car[] boxes;
    /**
     * Guard that makes resetLevel a no-op until something clears it again.
     */
    private static boolean canRetry;
    static int frameDelta;
    private static int[] racerPositions;
    static int difficultyPercent;
    private static int stateLevel;
    private static int lastTimerValue;
    private static long stateTime;
    private static int baseY;
    static boolean isAdvanced;
    private static boolean hintHidden;
    private static int[] lapTable;
    private static int[] lapHistory;
    private static int bestLapTime;
    private static boolean timingActive;
    private static int raceTimer;
    private static int minLapTime;
    private static boolean needsIntro;
    private static boolean resetRequested;
    private static int defaultFlags;
    private static boolean firstRun;
    private static int gameMode2;
    static int mode;
    private static boolean autoPlay;
    static boolean carrying;
    static boolean dead;
    private static int animFrame4;
    private static int animState;
    private static int inputBits;
    private static int animCount;
    private static String inputText;
    private static String messageText;
    private static int shiftLimit;
    private static int anchorX2;
    private static boolean needsRestart;
    private static int duration;
    private static int subState;
    private static int stepCount;
    private static int pendingIndex;
    private static byte[] alphaBuffer;
    private static boolean attractMode;
    private static int score;
    private static int energy2;
    public static int statA;
    public static int statB;
    public static int statC;
    private static int scoreA;
    private static int idleTicks;
    private static boolean dirty3;
    private static int elapsed;
    private static int sceneTicks;
    private static int queueSize;
    private static int[] timerKind;
    private static boolean confirmOpen;
    private static int firedCount;
    private static int[] counters;
    private static boolean choiceMade;
    private static int[] counters2;
    private static int category;
    private static boolean choiceLocked;
    private static int rowCount2;
    private static boolean leftHeld;
    private static boolean rightHeld;

    /**
     * Draws the complete UI overlay for the current screen
     */
    private static void drawOverlay() {
        // The scene goes down first so every overlay below is painted over it.
        drawScene();
        // The extra render pass only runs in non-advanced play on screens 34 and 35.
        if (!isAdvanced && (currentScreen == 34 || currentScreen == 35)) {
            renderAll();
        }
        // Every animation overlay needs animCount above zero. State 2 draws animation 1 plus
        // inputText, and states 1 and 3 draw animation 0. State 3 sets no palette, so sprite 7
        // keeps whatever palette it last had.
        switch (animState) {
            case 2: {
                if (animCount <= 0) break;
                Log.debug(new StringBuffer().append("anim=").append(1).toString());
                Log.debug(new StringBuffer().append("frame=").append(animFrame4).toString());
                sprites[7].setPalette(0);
                sprites[7].drawFrame(GameCanvas.graphics, 1, animFrame4, 120, 132, 0);
                fonts[1].setPalette(0);
                drawText(inputText, 21, 122, 150, 6);
                break;
            }
            case 1: {
                if (animCount <= 0) break;
                sprites[7].setPalette(0);
                sprites[7].drawFrame(GameCanvas.graphics, 0, animFrame4, 120, 132, 0);
                break;
            }
            case 3: {
                if (animCount <= 0) break;
                sprites[7].drawFrame(GameCanvas.graphics, 0, animFrame4, 120, 132, 0);
                break;
            }
        }
        // The result and hint overlay is limited to advanced races outside career and attract
        // modes.
        if (isAdvanced && !careerMode && !attractMode) {
            // Menu indices up to 3 anchor on frame 7 of sprite 10, and higher ones on frame 8.
            int x = menuIndex <= 3 ? getSpriteX(10, 7) : getSpriteX(10, 8);
            int y = menuIndex <= 3 ? getSpriteY(10, 7) : getSpriteY(10, 8);
            // The player is repositioned only when it is not already playing, so a running sound
            // keeps the spot where it started.
            if (!mainView.isPlaying()) {
                mainView.setPosition(x, y);
                mainView.play();
            }
            // Index 2 shows the final frame of animation 0 of sprite 231 with string 2090 centred
            // under it.
            if (menuIndex == 2) {
                int frameCount = sprites[231].getFrameCount(0);
                sprites[231].drawFrame(GameCanvas.graphics, 0, frameCount - 1, x, y, 0);
                fonts[0].setPalette(2);
                fonts[0].drawString(GameCanvas.graphics, getString(2090), 120, y + 4, 3);
            }
            if (menuIndex == 4) {
                // frame of the badge that matches the player's finishing position
                int frame = -1;
                // Position 0 maps to frame 14 and position 5 to frame 9. Any other position leaves
                // frame at -1.
                switch (player.position) {
                    case 5: {
                        frame = 9;
                        break;
                    }
                    case 4: {
                        frame = 10;
                        break;
                    }
                    case 3: {
                        frame = 11;
                        break;
                    }
                    case 2: {
                        frame = 12;
                        break;
                    }
                    case 1: {
                        frame = 13;
                        break;
                    }
                    case 0: {
                        frame = 14;
                    }
                }
                // The countdown may dip below zero for one call and is then clamped to 0 on the
                // next call.
                if (nitroSaved > 0) {
                    nitroSaved -= frameDelta;
                } else {
                    nitroSaved = 0;
                }
                String label = getString(2085 + player.position);
                fonts[0].setPalette(1);
                // The label slides up from y 320 to the anchor as nitroSaved falls. For example, y
                // 100, nitroMax 8192 and nitroSaved 4096 give 100 + 220*4096/8192 = 210.
                fonts[0].drawString(GameCanvas.graphics, label, 120, y + (320 - y) * nitroSaved / nitroMax, 3);
                // The badge shows only while nitroSaved is above 4096, shrinking from 600 toward
                // 1. For example, nitroMax 8192 and nitroSaved 6144 give 600*2048/4096 = 300.
                if (nitroSaved > 4096) {
                    int scale = 600 * (nitroSaved - 4096) / (nitroMax - 4096);
                    if (scale <= 0) {
                        scale = 1;
                    }
                    sprites[183].drawScaled(GameCanvas.graphics, frame, 120, y, scale);
                }
                // Returning here keeps the hint from being drawn over the result screen.
                return;
            }
            if (!hintHidden) {
                String hint = getString(2089);
                fonts[0].setPalette(1);
                fonts[0].drawString(GameCanvas.graphics, hint, 120, 158, 17);
            }
        }
    }

    /**
     * Checks if a specific bit is set in a bitmask
     * 
     * @param value the bitmask to check
     * @param bit the bit index to test
     * @return true if the bit is set
     */
    static boolean isBitSet(int value, int bit) {
        // Shifts the wanted bit down to position 0 and masks it; for example, value 6 and bit 1
        // give true.
        if ((value >> bit & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Sets a specific bit in a value
     * 
     * @param value the original value
     * @param bit the bit index to set
     * @return the modified value
     */
    private static int setBit(int value, int bit) {
        // Returns value with the bit ORed in, leaving other bits unchanged; for example, setBit(5,
        // 1) gives 7.
        return value | 1 << bit;
    }

    /**
     * Checks if the level is completed and handles completion logic
     */
    private static void checkStageClear() {
        // Only career races in a non-zero mode qualify, only once per race and not on the first
        // run.
        if (careerMode && mode != 0 && !resultRecorded && !firstRun) {
            // Marks are awarded only when gameMode2 is 3, yet resultRecorded is still set below
            // for any other gameMode2.
            if (gameMode2 == 3) {
                if (mode == 4) {
                    markDone(15);
                }
                listOffsets[currentSlot2] = 1;
                if (mode == 1) {
                    // Finishing positions 0, 1 and 2 earn marks 6, 13 and 18, but only when
                    // levelCount is above 3.
                    if (player.position == 0 && levelCount > 3) {
                        markDone(6);
                    }
                    if (player.position == 1 && levelCount > 3) {
                        markDone(13);
                    }
                    if (player.position == 2 && levelCount > 3) {
                        markDone(18);
                    }
                }
                if (levelHeight >= 245760) {
                    markDone(14);
                }
                if (penalty == 0 && fuel == 0) {
                    markDone(5);
                }
                if (coinCount == 0) {
                    ++idleTimer;
                }
                // every required bit of every row must be present in the car data
                boolean allUnlocked = true;
                rows: for (int row = 0; row < 9; ++row) {
                    for (int bit = 0; bit < 5; ++bit) {
                        // Only bits whose target is 1 are checked. The first triple whose row
                        // matches decides the bit, and a row with no triple counts as unset. For
                        // example, row 2 bit 3 against the triple (2, x, 8) tests 8 & 8, which is
                        // set.
                        if (getTableTarget(row, bit) != 1) continue;
                        boolean bitSet = false;
                        for (int entry = 0; entry < carData.length / 3; ++entry) {
                            if (carData[entry * 3] != row) continue;
                            bitSet = (carData[entry * 3 + 2] & 1 << bit) != 0;
                            break;
                        }
                        if (!bitSet) {
                            allUnlocked = false;
                            break rows;
                        }
                    }
                }
                if (allUnlocked) {
                    markDone(4);
                }
            }
            resultRecorded = true;
        }
    }

    /**
     * Resets the current level to initial state, preparing for new stage
     */
    private static void resetLevel() {
        // Setting canRetry right after this check keeps a second call from wiping a race that is
        // already running.
        if (canRetry) {
            return;
        }
        canRetry = true;
        stageCounter = 0;
        stepCount = 4;
        carrying = false;
        dead = false;
        Car.selectedIndex = -1;
        Car.hoverIndex = -1;
        Car.lockedIndex = -1;
        eventFlag = false;
        updateQuality();
        // Clears all sixteen effect slots, indices 0 to 15.
        for (int effect = 0; effect < 16; ++effect) {
            removeEffect(effect);
        }
        pendingIndex = 0;
        // Allocated on the first reset with cellFlags' length, then only zeroed on later resets.
        if (alphaBuffer == null) {
            alphaBuffer = new byte[cellFlags.length];
        }
        for (int i = 0; i < alphaBuffer.length; ++i) {
            GameScreen.alphaBuffer[i] = 0;
        }
        player.phase = 3;
        autoPlay = false;
        animState = 0;
        inputBits = 0;
        messageText = null;
        shiftLimit = -1;
        needsIntro = true;
        needsRestart = false;
        duration = -1;
        boostActive = false;
        // battleMode counts resets made in any non-zero mode.
        if (mode != 0) {
            ++battleMode;
        }
        finishFlag = false;
        boostTimer = 0;
        overlayState = 0;
        pendingCount = 0;
        displayedValue = 0;
        score = 0;
        energy2 = 0;
        dirty3 = false;
        elapsed = 0;
        transitionType = 0;
        transitionProgress = -1;
        comboCount = 0;
        queueSize = 0;
        for (int i = 0; i < 4; ++i) {
            timerKind[i] = 0;
        }
        confirmOpen = false;
        firedCount = 0;
        choiceMade = false;
        category = 0;
        choiceLocked = false;
        rowCount2 = 0;
        // The loop is bounded by counters2, so counters must be at least as long.
        for (int i = 0; i < counters2.length; ++i) {
            counters2[i] = 0;
            counters[i] = 0;
        }
        // Restoring from the snapshot undoes any reordering of cars by sortCars in the previous
        // race before setup zeroes each car.
        if (boxes == null) {
            // remember the original order of the cars
            boxes = new Car[cars.length];
            for (int i = 0; i < cars.length; ++i) {
                boxes[i] = cars[i];
            }
        } else {
            for (int i = 0; i < cars.length; ++i) {
                cars[i] = boxes[i];
                cars[i].setup(0, 0, 0, 0, 0);
            }
        }
        Car.leaderIndex = -1;
        for (int i = 0; i < cars.length; ++i) {
            // Slots count down from the field size. With 6 cars, position 0 gets slot 6 and
            // position 5 gets slot 1.
            cars[i].gridSlot = cars.length - cars[i].position;
        }
        initTrack();
        if (visited != null) {
            for (int i = 0; i < visited.length; ++i) {
                visited[i] = false;
            }
        }
        racerPositions = new int[cars.length];
        lapHistory = new int[currentLevel];
        bestLapTime = 0;
        raceTimer = 0;
        timingActive = true;
        int stage = stageIndex;
        minLapTime = readWord(carBases[stage][0] * 10);
        resetState2();
        int carType = player.typeId;
        int palette = 0;
        // Outside debug mode, or when no pair matches the car type, palette stays 0.
        if (debugMode) {
            // pairs of (car type, palette)
            for (int i = 0; i < colOffsets.length; i += 2) {
                if (colOffsets[i] != carType) continue;
                palette = colOffsets[i + 1];
                break;
            }
        }
        Car.paletteIndex = palette;
        stateLevel = 0;
        lastTimerValue = -1;
        stateTime = -1L;
        // Difficulty starts at 50 percent, and career adds a share of the other half. For example,
        // with 16 animFrames2 entries and gearState 4: 50 + 50*4/10 = 70.
        difficultyPercent = 50;
        if (careerMode) {
            difficultyPercent += (100 - difficultyPercent) * gearState / (animFrames2.length - 6);
        }
        // Converts the percentage to a 4096-based fraction, so 70 percent gives 2867 as the weight
        // between the easy and hard values.
        int blend = difficultyPercent * 4096 / 100;
        Car.speed = lerpTowards(Car.speedEasy, Car.speedHard, blend);
        Car.accel = lerpTowards(Car.accelEasy, Car.accelHard, blend);
        Car.grip = lerpTowards(Car.gripEasy, Car.gripHard, blend);
        setAllStates(1);
        // Rescaling always happens outside debug mode. In debug mode it happens only for a palette
        // above 0 with the player under levelThreshold, or palette 0 with the player above it.
        boolean rescale = !debugMode;
        if (!rescale) {
            rescale = Car.paletteIndex > 0 && player.level < levelThreshold;
        }
        if (!rescale) {
            rescale = Car.paletteIndex == 0 && player.level > levelThreshold;
        }
        if (rescale) {
            Car.speed = scaleToLength(Car.speed);
            Car.accel = scaleToLength(Car.accel);
            Car.grip = scaleToLength(Car.grip);
        }
        updateWobble();
        drawScene();
        // Career and attract modes use defaultFlags, and other modes use a fixed set. Bits 16 and
        // 17 are then forced on.
        int initialFlags = careerMode || attractMode ? defaultFlags : 1015839;
        flags2 = initialFlags;
        flags2 |= 65536;
        // Bit 15 loads frame 2 of sprite 229 and records its width for the bar. Bit 19, checked
        // next, clears the counters.
        if (((flags2 |= 131072) & 32768) != 0) {
            barWidth = sprites[229].getFrameWidth(2);
            sprites[229].loadFrame(2);
            timerBase = 0;
        }
        if ((flags2 & 524288) != 0) {
            remaining = 0;
            lastIndex = -1;
            pendingTicks = 0;
            counterA = 0;
            counterB = 0;
            counterC = 0;
        }
        setMode(4);
        subState = 0;
        // Caches the HUD anchor points from frames 5, 15, 0, 1 and 6 of sprite 10 so drawing need
        // not look them up each frame.
        slotX5 = GameScreen.getSpriteX(10, 5);
        slotY5 = GameScreen.getSpriteY(10, 5);
        slotX15 = GameScreen.getSpriteX(10, 15);
        slotY15 = GameScreen.getSpriteY(10, 15);
        slotX0 = GameScreen.getSpriteX(10, 0);
        slotY0 = GameScreen.getSpriteY(10, 0);
        labelX = GameScreen.getSpriteX(10, 1);
        labelTopY = GameScreen.getSpriteY(10, 1);
        cursorX2 = GameScreen.getSpriteX(10, 6);
        cursorY = GameScreen.getSpriteY(10, 6);
        anchorX2 = -1;
        sortCars();
        // maxDist is the total length, currentLevel laps of columns segments each.
        maxDist = currentLevel * columns;
        resetRequested = true;
        for (int i = 0; i < cars.length; ++i) {
            if (cars[i] == player) continue;
            GameCanvas.random(0, 100);
        }
        Car.eventCount = 0;
        baseScore = 0;
        baseScore = 0;
        columnCount2 = 0;
        hitCount2 = 0;
        elapsedTime = 0;
        penalty = 0;
        fuel = 0;
        tickCount = 0;
        leftBonus = 0;
        rightBonus = 0;
        for (int i = 0; i < gaps.length; ++i) {
            gaps[i] = 0;
        }
        for (int i = 0; i < lapTimes.length; ++i) {
            lapTimes[i] = 0L;
        }
        setLevel(colorTable[18]);
        gameMode2 = 1;
        score = 0;
        energy2 = 0;
        statA = 0;
        elapsed = 0;
        dirty3 = false;
        statB = 0;
        statC = 0;
        scoreA = 0;
        idleTicks = 0;
        dirty3 = false;
        sceneTicks = 0;
        player.reset();
        Car.boostLevel = 0;
        leftHeld = false;
        rightHeld = false;
        // Energy starts at a third of the cap: 409600/3 = 136533, or 273066 once doubled.
        Car.maxEnergy = 409600;
        if (doubleEnergy && mode != 0) {
            Car.maxEnergy <<= 1;
        }
        if (mode != 0) {
            Car.energy = Car.maxEnergy / 3;
        }
        // Each stored bonus consumed here fills energy to the cap and saves at once.
        if (bonusCount > 0 && mode != 0) {
            --bonusCount;
            Car.energy = Car.maxEnergy;
            GameScreen.saveGame(false);
        }
        bossActive = true;
        // Mode 0 has no boss and starts one below a third of the cap, 136532.
        if (mode == 0) {
            bossActive = false;
            Car.energy = Car.maxEnergy / 3 - 1;
        }
        busy = true;
    }

    /**
     * Initializes the title screen state and settings
     */
    private static void beginTitle() {
        titleActive = true;
        // Replaces all earlier flags with bit 17 alone.
        flags2 = 131072;
        isAdvanced = true;
        penaltyTimer = 2500;
        Car.leaderIndex = 0;
    }

    /**
     * Sums the block values along the chain of segments that share the sign of the starting one.
     */
    static int sumChain(int start) {
        if (blockFlags[start] == 0) {
            return 0;
        }
        int sum = blockFlags[start];
        // Walks forward while the sign matches the start, stopping on returning to start so a
        // circular chain ends. For example, the values 3, 2, -1 give 5.
        int index = nextSegment(start);
        if (blockFlags[start] > 0) {
            while (blockFlags[index] > 0 && index != start) {
                sum += blockFlags[index];
                index = nextSegment(index);
            }
        } else {
            while (blockFlags[index] < 0 && index != start) {
                sum += blockFlags[index];
                index = nextSegment(index);
            }
        }
        return sum;
    }

    /**
     * Kind 2 takes the row from gridD, and any other kind from cellHeights. cosTable rows are 14
     * wide, so row 3 column 5 reads index 47.
     */
    static int getTableEntry(int kind, int index, int column) {
        int row = kind == 2 ? GameScreen.gridD[index] : GameScreen.cellHeights[index];
        return GameScreen.cosTable[row * 14 + column];
    }

    private static void clearTrack() {
        playerLane = player.segment;
        // Uses the cameraOffset from before this call, since it is only reset to 450 at the end.
        // For example, progress 200 minus 450 gives -250, which becomes 774 in the previous
        // segment, and segment 0 wraps to columns - 1.
        if ((finishLine = player.progress - cameraOffset) < 0) {
            // step back into the previous segment, wrapping around the track
            finishLine += 1024;
            if (--playerLane < 0) {
                playerLane += columns;
            }
        }
        // Puts the camera back to fixed defaults after the position above is taken.
        cameraPan = 0;
        distance = player.lateral;
        Car.driftX = 0;
        baseY = 200;
        focalLength = 200;
        cameraTilt = 204;
        cameraOffset = 450;
    }
}
