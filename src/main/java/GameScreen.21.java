/*
 * Static state and setup routines for a racing screen. loadLevelNames draws random driver names
 * and creates the opponent Car objects, and buildActors then gives each opponent a model, palette,
 * sprites and name, so it must run second. The compose, clear and copy routines recolour the
 * player's sprite layers, and loadEnemyLayers recolours opponent layers and then releases them.
 * resetState2 returns every race counter to its start value and rebuilds faceTable and slopeTable
 * from lane geometry. initShuffle must run before nextShuffled walks its order. The remaining
 * helpers read signed and unsigned values from the GameCanvas byte stream.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Renderable {
    static final int lapLimit = MathUtil.scale(100);
    private static int[] boardCells;
    private static int[] rowsA;
    /**
     * Rows of 14 ints per model: column 0 is a string id, 2 a palette id, 3 and 4 sprite ids
     * released with the level, 5 the body sprite and 6 the extra sprite.
     */
    private static int[] itemTable;
    private static int moneySpent;
    private static int filledMaskB;
    private static short[] tileData2;
    private static boolean gameOver;
    private static boolean fadeIn;
    private static int[] alternateMap;
    private static boolean brakeKey;
    public static int difficulty;
    private static boolean hasHighlight;
    private static boolean dirty2;
    private static int pickIndex;
    private static boolean active;
    private static boolean cancelKey;
    private static boolean chaseFlag;
    private static short[][] faceTable;
    private static long lastPrice;
    private static String[] names;
    private static boolean boostFlag;
    private static int enemyCount;
    /**
     * Holds the order built by initShuffle; nextShuffled reads it through lastIndex, and pool is
     * scratch space for both.
     */
    private static int[] checkpointTimes;
    private static int lastIndex;
    private static int[] pool;
    static final int firstPreset;
    static final int secondPreset;
    static final int thirdPreset;
    static final int fourthPreset;
    static int levelCount;
    private static String currentName;
    private static boolean toggleState;
    public static int difficulty2;
    public static int hitCount;
    static int killCount;
    static int coinCount;
    static int bossHealth;
    static int energy;
    static int ammo;
    static int bombs;
    static int keys;
    static int gems;
    private static boolean altMode;
    private static boolean secondaryMode;
    private static int[] cooldowns;
    private static boolean hasSlopes;
    private static boolean animActive;
    private static boolean confirmed;
    private static boolean cursorVisible;
    private static boolean overlayFlag;
    private static short[] carMask;
    private static Sprite[] fonts;
    static Sprite[] sprites;
    static int rowIndex;
    static int cameraPan;
    private static int soundState;
    private static int playerLane;
    private static int finishLine;
    private static int distance;
    static int baseAngle;
    static int mapHeight;
    static int stageIndex;
    static int laneWidth;
    static int columns;
    static int[] blockFlags;
    private static int bonusIndex;
    private static int[][][] frameRects;
    private static int[][] frameRectCounts;
    static int[] colorTable2;
    private static int[] counts;
    private static short[][][] blockData;
    static short[][] frameIndex;
    private static short[][][] animData;
    private static int[][][] faceParams;
    private static int[] bgOffsets;
    private static int pointerX;
    private static int pointerY;
    private static int dragX;
    private static int baseAngle2;
    private static int dragStart;
    private static int[] currentValues;
    private static int cameraX;
    private static int cameraY;
    private static int cameraZ;
    static Car player;
    static Car[] cars;
    private static int activeLayer;
    private static int bgLayer;
    private static int fgLayer;
    private static int hudLayer;
    static int playerRoad;
    static boolean hintShown;
    static int frameTicks;
    private static int engineNote;
    private static int actorIndex;
    static boolean introDone;
    /**
     * One two-int row per track column, built only when hasSlopes is set: a lateral position and a
     * value that stays Integer.MAX_VALUE unless the column is flagged.
     */
    private static int[][] slopeTable;
    private static short[][] bgA;
    static int mode;
    private static StringBuffer logBuffer;

    /**
     * Resets per-race counters, camera, input and player state, then rebuilds faceTable and, if
     * the track has slopes, slopeTable. The player fields are assigned after Car.resetAll, so
     * these are the values left in place whatever that call does.
     */
    private static void resetState2() {
        player.labelOffset = -Font2.baseline;
        introDone = false;
        keys = 0;
        gems = 0;
        energy = 0;
        ammo = 0;
        bombs = 0;
        bossHealth = 0;
        difficulty2 = 0;
        hitCount = 0;
        killCount = 0;
        coinCount = 0;
        // The log buffer is emptied only when fadeIn is set; otherwise its text carries over.
        if (fadeIn) {
            logBuffer.setLength(0);
        }
        Car.resetAll();
        filledMaskB = 0;
        moneySpent = 0;
        player.enabled = true;
        player.progress = 0;
        player.lap = 1;
        cameraX = 0;
        cameraY = 0;
        cameraZ = 0;
        Car.globalCounter = 0;
        Car.globalOffset = 0;
        resetLayout();
        soundState = 0;
        baseAngle = 0;
        mapHeight = 0;
        hasHighlight = false;
        dirty2 = false;
        pickIndex = -1;
        activeLayer = 0;
        if (!isStateDone()) {
            setState(1);
        }
        cameraPan = 0;
        // Distance starts at the player's startDistance rather than zero.
        distance = player.startDistance;
        finishLine = 0;
        playerLane = 0;
        rowIndex = 0;
        dragX = 0;
        baseAngle2 = 0;
        dragStart = 0;
        pointerX = 0;
        pointerY = 0;
        Car.resetRaceState();
        difficulty = -1;
        actorIndex = 0;
        moveTo(0, 0);
        frameTicks = 0;
        Car.globalFrame = 0;
        int stage = stageIndex;
        // Clears field 5 of every six-int record for the current stage and bonus entry; a null
        // record set is skipped.
        if (frameRects[stage][bonusIndex] != null) {
            for (int k = 0; k < frameRectCounts[stage][bonusIndex]; k++) {
                frameRects[stage][bonusIndex][k * 6 + 5] = 0;
            }
        }
        hintShown = false;
        // Twelve rows of five shorts, two per lane. lane starts at columns - 1 and drops after
        // each odd row, so rows 0 and 1 sit on the last column and rows 10 and 11 on columns - 6.
        faceTable = new short[12][5];
        int lane = columns - 1;
        for (int r = 0; r < 12; r++) {
            faceTable[r][0] = (short) lane;
            faceTable[r][3] = 250;
            faceTable[r][4] = 100;
            faceTable[r][4] = 15;
            // Even entries sit left of the centre line, odd entries right of it
            if ((r & 1) == 0) {
                // With laneWidth 200, 15 percent is 30 and half of field 3 (250) is 125, so even
                // rows get -155 and odd rows get -95.
                faceTable[r][1] = (short) (-(laneWidth * 15 / 100) - (faceTable[r][3] >> 1));
                faceTable[r][2] = 0;
            } else {
                faceTable[r][1] = (short) (laneWidth * 15 / 100 - (faceTable[r][3] >> 1));
                // Subtraction binds tighter than the shift, so with field 4 at 15 this is (1024 -
                // 15) >> 1 = 504.
                faceTable[r][2] = (short) (1024 - faceTable[r][4] >> 1);
            }
            if ((r & 1) == 1) {
                lane--;
            }
        }
        if (hasSlopes) {
            int offset = 0;
            int point = 0;
            int count = bgA.length;
            // The road spans 2 * laneWidth and is cut into four slots; slot s is centred at
            // -laneWidth + step/2 + step*s. With laneWidth 200, step is 100 and slots 0..3 give
            // -150, -50, 50, 150.
            int step = (laneWidth << 1) / 4;
            int column = 0;
            slopeTable = new int[columns][];
            // Interpolate a lateral position for every column between the control points
            while (point < count) {
                int start = -laneWidth + (step >> 1) + step * bgA[point][1];
                int next = point + 1;
                // Consecutive control points in the same slot fill their columns with the constant
                // position.
                for (; next < count && bgA[point][1] == bgA[next][1]; point = next++) {
                    for (; column <= bgA[next][0]; column++) {
                        slopeTable[column] = new int[2];
                        slopeTable[column][0] = start;
                        slopeTable[column][1] = Integer.MAX_VALUE;
                    }
                }
                if (next < count) {
                    // Per-column increment between two control points, divided in fixed point so
                    // small slopes keep their fraction. Going from slot 0 at column 10 to slot 2
                    // at column 20, the position changes by 200 over 10 columns, so each step adds
                    // 20.
                    int slope = GameCanvas.fromFixed(GameCanvas.toFixed(-laneWidth + (step >> 1) + step * bgA[next][1] - start) / (bgA[next][0] - bgA[point][0]));
                    int value = start + slope;
                    while (column <= bgA[next][0]) {
                        slopeTable[column] = new int[2];
                        slopeTable[column][0] = value;
                        slopeTable[column][1] = Integer.MAX_VALUE;
                        column++;
                        value += slope;
                    }
                    point = next;
                    continue;
                }
                // After the last control point, the rest of the columns are filled by sloping back
                // toward the first point's slot, or at a constant position if it is the same slot.
                int slope;
                if (bgA[point][1] != bgA[0][1]) {
                    slope = GameCanvas.fromFixed(GameCanvas.toFixed(-laneWidth + (step >> 1) + step * bgA[0][1] - start) / (bgA[0][0] - bgA[point][0]));
                    start += slope;
                } else {
                    slope = 0;
                }
                while (column < columns) {
                    slopeTable[column] = new int[2];
                    slopeTable[column][0] = start;
                    slopeTable[column][1] = Integer.MAX_VALUE;
                    column++;
                    start += slope;
                }
                point = next;
            }
            int run = 0;
            // Second pass: every run of flagged columns, together with a span of columns before
            // it, gets one value from the matching carMask entry.
            for (int col = 0; col < columns; col++) {
                if (blockFlags[col] != 0) {
                    int first = col;
                    int idx = 0;
                    int found;
                    // Finds the last carMask entry (five shorts each) whose x is not past this
                    // column, falling back to entry 0 if even the first is past it.
                    while (true) {
                        if (idx >= carMask.length / 5) {
                            found = idx > 0 ? idx - 1 : idx;
                            break;
                        }
                        if (getEntryX(idx) - 0 * columns > first) {
                            found = idx > 0 ? idx - 1 : idx;
                            break;
                        }
                        idx++;
                    }
                    int lo = found;
                    int hi = found;
                    int value = toTenths(carMask[hi * 5 + 3]);
                    int span = carMask[lo * 5] + 0 * columns - getEntryX(lo);
                    while (span > 0) {
                        int at;
                        // Positions before column 0 wrap to the end of the track. With col 1 and
                        // span 3, columns columns-2, columns-1 and 0 are marked.
                        if ((at = col - span--) < 0) {
                            at += columns;
                        }
                        slopeTable[at][1] = value;
                    }
                    // Marks each flagged column from col onward; the outer loop's increment then
                    // steps past the unflagged column that ended the run.
                    do {
                        if (blockFlags[col] == 0) {
                            break;
                        }
                        slopeTable[col][1] = value;
                        col++;
                    } while (col < columns);
                }
            }
        }
    }

    // Reads the image rows and shifts them so that each row starts at the given width
    static void scrollPixels(Image image, int[] pixels, int width, int rowStride, int height) {
        // pixels must hold width * height entries; only the top-left rowStride by height block is
        // read, packed with stride rowStride.
        image.getRGB(pixels, 0, rowStride, 0, 0, rowStride, height);
        int shift;
        int total;
        // Nothing moves when width equals rowStride or height is 0.
        if ((total = (shift = width - rowStride) * height) == 0) {
            return;
        }
        height--;
        for (; height >= 0; height--) {
            // total becomes row * shift, so row r's target offset is r * rowStride + r * shift = r
            // * width.
            total -= shift;
            int rowStart = height * rowStride;
            for (int x = 0; x < rowStride; x++) {
                pixels[rowStart + total + x] = pixels[rowStart + x];
                pixels[rowStart + x] = 0;
            }
        }
    }

    private static void loadLevelNames() {
        int count;
        // names and cars are sized to levelCount, but only the first count - 1 slots are filled or
        // created; the last slot of each stays null.
        names = new String[count = levelCount];
        boolean[] taken = new boolean[count];
        GameCanvas.randomSeed(GameCanvas.seedValue());
        for (int i = 0; i < names.length - 1; i++) {
            // Starting at a random index, the inner loop probes forward with wrap-around to the
            // first unused string, so no string is used twice.
            int start = GameCanvas.randomRange(0, count);
            for (int j = 0; j < names.length; j++) {
                int k = (start + j) % count;
                if (!taken[k]) {
                    // String ids start at 305, one per index k.
                    names[i] = getString(k + 305);
                    taken[k] = true;
                    break;
                }
            }
        }
        cars = new Car[count];
        cooldowns = new int[count];
        for (int i = 0; i < count - 1; i++) {
            cars[i] = new Car();
        }
    }

    private static void buildActors() {
        int[] picked;
        // picked lists distinct models chosen so far, and the player's model is always entry 0.
        copyInts(picked = new int[16], -1);
        int n = 0;
        n++;
        picked[0] = player.modelIndex;
        for (int i = 0; i < cars.length - 1; i++) {
            cars[i].slotIndex = i;
            cars[i].paletteId = -1;
            int chosen;
            // Until a second distinct model is found, models are drawn at random and kept only
            // when their record level equals the player's. paletteId stays -1 for a mismatch,
            // which repeats the draw.
            if (n < 2) {
                do {
                    chosen = GameCanvas.randomRange(0, itemTable.length / 14);
                    if (getRecordLevel(player.modelIndex) == getRecordLevel(chosen)) {
                        cars[i].paletteId = itemTable[chosen * 14 + 2];
                    }
                } while (cars[i].paletteId == -1);
                int seen = 0;
                for (int j = 0; j < n; j++) {
                    if (picked[j] == chosen) {
                        seen = 1;
                        break;
                    }
                }
                // A draw that equals the player's model or an earlier pick leaves n unchanged, so
                // the search goes on for the next car.
                if (seen == 0) {
                    picked[n++] = chosen;
                }
            } else {
                // Once two models are known, each later car reuses one of them at random, the
                // player's model included.
                chosen = picked[GameCanvas.randomRange(0, n)];
            }
            cars[i].modelIndex = chosen;
            cars[i].bodySpriteId = itemTable[chosen * 14 + 5];
            cars[i].extraSpriteId = itemTable[chosen * 14 + 6];
            cars[i].modelName = getString(itemTable[chosen * 14]);
            cars[i].assignSlot(i);
            cars[i].driverName = names[i];
        }
    }

    private static void composeFrontLayer() {
        if (fgLayer != -1) {
            // The front layer starts as a copy of the body layer's frames and uses the road
            // palette, while the body uses the player's palette remapped for the road.
            copyFrames(sprites[bgLayer], sprites[fgLayer]);
            sprites[fgLayer].selectPalette(playerRoad);
        }
        int frame = remapIndex(player.paletteId, playerRoad);
        sprites[bgLayer].selectPalette(frame);
        // Only the first half of the parts is recoloured here; composeBackLayer does the second
        // half, so calling both covers every part.
        for (int i = 0; i < sprites[bgLayer].partCount() / 2; i++) {
            sprites[bgLayer].applyPalette(frame, i);
        }
    }

    private static void composeBackLayer() {
        int frame = remapIndex(player.paletteId, playerRoad);
        sprites[bgLayer].selectPalette(frame);
        for (int i = sprites[bgLayer].partCount() / 2; i < sprites[bgLayer].partCount(); i++) {
            sprites[bgLayer].applyPalette(frame, i);
        }
    }

    private static void clearFrontLayer() {
        if (fgLayer != -1) {
            for (int i = 0; i < sprites[fgLayer].partCount(); i++) {
                sprites[fgLayer].applyPalette(playerRoad, i);
            }
        }
    }

    private static void copyToHud() {
        copyFrames(sprites[bgLayer], sprites[hudLayer]);
        // The HUD copy of the body frames is recoloured with the road palette; 0 and -1 are passed
        // as the range bounds.
        sprites[hudLayer].applyPaletteRange(playerRoad, 0, -1);
    }

    private static void renderLayers() {
        player.animFrame = 0;
        for (int i = 0; i < sprites[bgLayer].partCount(); i++) {
            Painter.renderPart(bgLayer, i);
        }
        new StringBuffer().append("_time = ").append(System.currentTimeMillis() - lastPrice);
        // lastPrice is reset to now, so the next timing starts from this point.
        lastPrice = System.currentTimeMillis();
        if (fgLayer != -1) {
            for (int i = 0; i < sprites[fgLayer].partCount(); i++) {
                Painter.renderPart(fgLayer, i);
            }
        }
    }

    private static void renderHud() {
        for (int i = 0; i < sprites[hudLayer].partCount(); i++) {
            Painter.renderPart(hudLayer, i);
        }
    }

    private static void initRenderers() {
        Car.bodyLayer = sprites[bgLayer];
        Car.hudLayer = sprites[hudLayer];
        if (fgLayer != -1) {
            Car.frontLayer = sprites[fgLayer];
        } else {
            Car.frontLayer = null;
        }
        (Car.engineSound = new SoundPlayer()).attach(sprites[215]);
        // Hit box is the body's metric 3 halved, less an 8-unit margin each side. With a metric of
        // 64 it runs from -24 to 24, and -20 to 20 on the other axis.
        Car.hitBounds[0] = Car.bodyLayer.getMetric(3) / 2 - 8;
        Car.hitBounds[1] = -Car.bodyLayer.getMetric(3) / 2 + 8;
        Car.hitBounds[2] = -20;
        Car.hitBounds[3] = 20;
        new StringBuffer().append("_time = ").append(System.currentTimeMillis() - lastPrice);
        lastPrice = System.currentTimeMillis();
    }

    private static void loadEnemyLayers() {
        for (int i = 0; i < cars.length - 1; i++) {
            // Each opponent takes the frame set of its body sprite before prepare is called.
            cars[i].frameSet = sprites[cars[i].bodySpriteId].frameSet;
            cars[i].prepare();
        }
        int idle = 0;
        for (int i = 0; i < cars.length - 1; i++) {
            if (cars[i].variant == 0) {
                idle++;
            }
        }
        // Make sure at least one more car uses the base variant
        if (idle < 2) {
            int pick = GameCanvas.randomRange(0, cars.length);
            cars[pick].variant = 0;
        }
        for (int i = 0; i < cars.length - 1; i++) {
            int layer;
            // Extra layers get a copy of the body frames and are then recoloured in two passes (3,
            // then 1) with the car's remapped palette and released. The shared front layer and
            // absent sprites are skipped.
            if ((layer = cars[i].extraSpriteId) >= 0 && layer != fgLayer && sprites[layer] != null) {
                copyFrames(sprites[cars[i].bodySpriteId], sprites[layer]);
                Painter.setPalette(remapIndex(cars[i].paletteId, cars[i].variant));
                Painter.processLayer(layer, 3);
                Painter.processLayer(layer, 1);
                releaseSprite(layer);
            }
        }
        for (int i = 0; i < cars.length - 1; i++) {
            int layer;
            // Body sprites are recoloured the same way, except the player's own body layer; a null
            // check skips a sprite that is not loaded.
            if ((layer = cars[i].bodySpriteId) != bgLayer && sprites[layer] != null) {
                new StringBuffer().append("load enemy.............................")
                        .append(remapIndex(cars[i].paletteId, cars[i].variant));
                Painter.setPalette(remapIndex(cars[i].paletteId, cars[i].variant));
                Painter.processLayer(layer, 3);
                Painter.processLayer(layer, 1);
                releaseSprite(layer);
            }
        }
    }

    // Fills checkpointTimes with a random order of distinct values taken from pool
    private static void initShuffle() {
        // checkpointTimes needs at least enemyCount entries and pool at least enemyCount values,
        // or the draw runs out.
        for (int i = 0; i < enemyCount; i++) {
            checkpointTimes[i] = -1;
        }
        int remaining = pool.length;
        for (int i = 0; i < pool.length; i++) {
            pool[i] = i + 3;
        }
        for (int i = 0; i < enemyCount; i++) {
            // pick counts among the remaining values only; the loop shifts it past each used slot.
            // With pool [3,4,-1,6] and pick 2, slot 2 is skipped and 6 is taken.
            int pick = GameCanvas.randomRange(0, remaining);
            for (int j = 0; j <= pick; j++) {
                if (pool[j] == -1) {
                    pick++;
                }
            }
            checkpointTimes[i] = pool[pick];
            pool[pick] = -1;
            remaining--;
        }
        // -1 makes the first nextShuffled call return entry 0.
        lastIndex = -1;
    }

    /**
     * Sets engineNote to the next entry of the shuffled order; once all are used, each call picks
     * a random entry other than the current note, so the same value never plays twice in a row.
     */
    private static void nextShuffled() {
        if (lastIndex < enemyCount - 1) {
            lastIndex++;
            engineNote = checkpointTimes[lastIndex];
            return;
        }
        // All used up: pick any entry other than the current one
        int last = enemyCount - 1;
        for (int i = 0; i < enemyCount; i++) {
            if (checkpointTimes[i] != engineNote) {
                pool[i] = checkpointTimes[i];
            } else {
                pool[i] = -1;
            }
        }
        // The current note's slot is marked -1 and excluded, leaving enemyCount - 1 candidates;
        // the same skip-over-used counting as in initShuffle maps pick to a slot.
        int pick = GameCanvas.randomRange(0, last);
        for (int j = 0; j <= pick; j++) {
            if (pool[j] == -1) {
                pick++;
            }
        }
        engineNote = pool[pick];
    }

    private static void resetCursor() {
        // Mode 0 uses the fixed note 9; any other mode leaves -1 until nextShuffled sets one.
        engineNote = -1;
        if (mode == 0) {
            engineNote = 9;
            return;
        }
    }

    private static void releaseLevelData() {
        releaseSprite(39);
        releaseSprite(32);
        releaseSprite(40);
        fonts[4] = null;
        releaseSprite(28);
        releaseSprite(29);
        releaseSprite(11);
        releaseSprite(27);
        releaseSprite(30);
        releaseSprite(31);
        releaseSprite(33);
        releaseSprite(34);
        releaseSprite(35);
        releaseSprite(37);
        fonts[4] = null;
        releaseSprite(38);
        releaseSprite(9);
        releaseSprite(41);
        releaseSprite(42);
        releaseSprite(1);
        counts = null;
        blockData = null;
        frameIndex = null;
        animData = null;
        faceParams = null;
        // Each item row may own sprites in columns 3 and 4; negative ids mean none. These are
        // released before GameCanvas.releaseAll runs.
        for (int i = 0; i < itemTable.length; i += 14) {
            int id;
            if ((id = itemTable[i + 3]) >= 0) {
                releaseSprite(id);
            }
            int id2;
            if ((id2 = itemTable[i + 4]) >= 0) {
                releaseSprite(id2);
            }
        }
        GameCanvas.releaseAll();
    }

    private static int readUnsignedByte() {
        // Masking gives 0..255, so a byte read as -1 becomes 255.
        return GameCanvas.readByte() & 0xff;
    }

    // Reads a byte and sign-extends it from its top bit
    private static int readSignedByte() {
        int raw;
        int value;
        if (((raw = GameCanvas.readByte()) & 0x80) >> 7 == 1) {
            // For raw 0xFF, ~raw & 0x7f is 0, so the result is -1; for 0x80 it is -128.
            value = -((~raw & 0x7f) + 1);
        } else {
            value = raw & 0x7f;
        }
        return value;
    }

    // Reads a 16-bit value and sign-extends it from its top bit
    private static int readSignedShort() {
        int raw;
        int value;
        if (((raw = GameCanvas.readShortRaw()) & 0x8000) >> 15 == 1) {
            value = -((~raw & 0x7fff) + 1);
        } else {
            // For raw 0xFFFE, ~raw & 0x7fff is 1, so the value is -2; without the top bit the low
            // 15 bits come back as they are.
            value = raw & 0x7fff;
        }
        return value;
    }

    private static int readInt() {
        int raw;
        int value;
        if (((raw = GameCanvas.readIntRaw()) & 0x80000000) >> 31 == 1) {
            value = -((~raw & 0x7fffffff) + 1);
        } else {
            value = raw & 0x7fffffff;
        }
        return value;
    }

}
