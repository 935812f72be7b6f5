/**
 * Loads a level and the blocks it uses from two binary resources into static arrays shared by the
 * whole class. loadLevel reads one chunk of resource "/11" field by field in a fixed order,
 * filling the colour, column, cell, route and trigger tables, and marks in keyPressed every block
 * that some cell references. prepareBlockTables then sizes the per-block tables from blockCount
 * and resets the loader counters. loadBlocks reads the marked blocks from resource "/6", possibly
 * across several calls with a rising percentage, and loadSingleBlock does the same for block 0
 * alone. Every read advances one shared stream, so calls and reads must keep this order.
 */
public final class GameScreen extends GameCanvas implements Renderable {
    static final int lapLimit = MathUtil.scaled(100);
    private static int stageCounter;
    private static int stageTimer;
    static int segmentStart;
    static int segmentEnd;
    private static boolean pauseFlag;
    private static boolean soundFlag;
    private static int[] timerValues;
    private static boolean blocksCached;
    private static int[] rowIndices;
    static final int CHECK_END;
    static final int stageWidth;
    static final int stageHeight;
    static final int stageDepth;
    static final int stageMode;
    static final int stageFlags;
    static int levelCount;
    /**
     * Next block number loadBlocks examines; it is advanced past every block, whether the block is
     * loaded or skipped as unmarked.
     */
    private static int blockIndex;
    /**
     * Number of blocks marked in keyPressed, counted by prepareBlockTables; the percent threshold
     * in loadBlocks is taken of this total.
     */
    private static int blockTotal;
    private static int blocksLoaded;
    /**
     * Number of the record the block stream was last positioned on; -1 means no chunk is open yet,
     * so loadBlocks opens the first one before searching.
     */
    private static int blockCursor;
    /**
     * Next data chunk of the block resource to open; it is incremented each time a chunk is
     * applied.
     */
    private static int chunkIndex;
    public static int difficulty;
    public static int levelHeight;
    public static int hitCount;
    private static boolean flagAW;
    private static short[][] bgTiles;
    private static String cancelLabel;
    private static boolean altMode;
    private static boolean bossFlag;
    private static short[] colliders;
    private static boolean exitRequested;
    private static boolean morphActive;
    /**
     * Per-column packed value low + (high << 8) taken from the ranges in the level data, or -1 for
     * a column that no range covers.
     */
    static int[] cellPalette;
    static int currentTrack;
    private static int[] colorTable;
    private static int timeLimit;
    static int laneWidth;
    static int slopeB;
    static byte bankLevels;
    static int bankStep;
    static int columns;
    static int columns2;
    /**
     * Per-column signed offset read from one byte and passed through GameCanvas.scaleValue.
     */
    static int[] blockFlags;
    static boolean[] flags;
    /**
     * Per-column signed 5-bit value taken from bits 7 to 11 of a packed short and passed through
     * GameCanvas.scaleValue.
     */
    static int[] laneOffsets;
    /**
     * Low seven bits of the same packed column short that feeds laneOffsets.
     */
    static byte[] flagBytes;
    private static int[] cellLinks;
    private static int[] cellPairs;
    /**
     * Four unsigned shorts per route; segmentFrom and segmentTo take a route's offset into this
     * array.
     */
    static int[] autoRun;
    static boolean[] visited;
    private static int[] waypoints;
    static int openCount;
    static int openScaled;
    private static int laneIndex;
    /**
     * Indexed by lane and then by laneIndex, with six ints per entry; slot 3 of an entry holds a
     * column number.
     */
    private static int[][][] laneData;
    private static int[][] laneCounts;
    private static int blockCount;
    private static int[] counts;
    /**
     * Per block, one short array per entry; slot 0 of each entry holds its type byte and the rest
     * depends on that type.
     */
    private static short[][][] blockData;
    /**
     * Per block, four unsigned shorts for each frame group, or null if the block has no groups.
     */
    static short[][] frameIndex;
    private static short[][][] animData;
    private static int[][][] faceParams;
    /**
     * One flag per block, set by loadLevel for every block that a cell references; loadBlocks
     * reads only the blocks whose flag is set.
     */
    private static boolean[] keyPressed;
    private static int markerCount;
    private static int[] bgOffsets;
    private static int[][] pathPoints;
    private static byte[] byteKeyMap;
    private static int objectCount;
    private static int[] objectData;
    private static int[] gridD;
    private static int[] cellHeights;
    private static int soundCount;
    private static byte[] soundIds;
    private static short[] soundParams;
    /**
     * One int per cell, with columns2 cells per column stored one column after another; the top
     * four bits hold a kind and the low 16 bits a block number.
     */
    static int[] cellFlags;
    static short[] cellShapes;
    private static short[] accumulatorValues;
    private static short[] paramsC;
    private static byte[] cellLayers;
    private static byte[] cellModes;
    /**
     * Two bytes per column, stored at indices 2c and 2c+1.
     */
    static byte[] cellBytePairs;
    private static int exitRoad;
    private static int sceneBaseX;
    private static int bgTop;
    private static int lastSave;
    private static int easterEggTimer;
    private static boolean linkLanes;
    private static int[] stageTimes;
    private static int startX;
    private static int startY;
    private static int timeOffset;
    private static short[][] triggers;
    private static byte[] cellTags;
    static int mode;
    private static int penalty;
    private static short[][] hudTiles;
    private static int hudTileCount;
    /**
     * Set to 1 each time a new data chunk is applied.
     */
    private static int loadState;

    /**
     * Every read here advances the shared stream, so reads whose results are discarded must stay,
     * or every later field shifts. The stream is closed at the end, after
     * GameCanvas.finishLoading.
     */
    private static void loadLevel(int chunk) {
        GameCanvas.selectResource("/11");
        applySprite(GameCanvas.dataChunk(chunk));
        loadState = 1;
        (colorTable = new int[19])[9] = readArgb();
        colorTable[10] = readArgb();
        readArgb();
        colorTable[11] = readArgb();
        colorTable[12] = readArgb();
        colorTable[13] = readArgb();
        colorTable[14] = readArgb();
        colorTable[15] = readArgb();
        // The value read here is consumed to keep the stream aligned, but timeLimit ends up as
        // 2000 whatever the data holds.
        timeLimit = readUnsignedShort();
        readArgb();
        timeLimit = 2000;
        colorTable[6] = readUnsignedShort();
        colorTable[7] = readUnsignedShort();
        colorTable[8] = readUnsignedShort();
        laneWidth = readUnsignedShort();
        slopeB = readUnsignedShort();
        byte packed = (byte) readByte();
        int spare = 0;
        // The high nibble of the packed byte gives the bank level count, 0 to 15. bankStep divides
        // twice laneWidth by it: a nibble of 3 with laneWidth 60 gives 120 / 3 = 40.
        bankLevels = (byte) ((packed & 0xf0) >> 4);
        bankStep = (laneWidth << 1) / bankLevels;
        readArgb();
        readArgb();
        colorTable[16] = readArgb();
        colorTable[17] = readArgb();
        colorTable[18] = readByte();
        penalty = (short) readUnsignedShort();
        short secondValue = (short) readUnsignedShort();
        // The penalty value read from the data is kept only in mode 11; in every other mode
        // penalty becomes -1.
        if (mode != 11) {
            penalty = -1;
        }
        // easterEggTimer keeps the count it reads, and that many 4-byte records follow, which are
        // skipped.
        if ((easterEggTimer = readByte()) != 0) {
            for (int skip = 0; skip < easterEggTimer; skip++) {
                skipBytes(4);
            }
        }
        readByte();
        readByte2();
        readByte2();
        startX = readByte2();
        startY = readByte2();
        GameCanvas.randomBetween(startX, startY);
        timeOffset += GameCanvas.randomBetween(2, 5);
        // The block count from the data sizes keyPressed, so every block number stored in a cell
        // must be below it.
        keyPressed = new boolean[blockCount = readShort2()];
        // Each marker holds a short offset, one key byte and two int-sized values for its point.
        if ((markerCount = readShort2()) > 0) {
            bgOffsets = new int[markerCount];
            byteKeyMap = new byte[markerCount];
            pathPoints = new int[markerCount][2];
            for (int marker = 0; marker < markerCount; marker++) {
                bgOffsets[marker] = readShort2();
                byteKeyMap[marker] = (byte) readByte2();
                for (int axis = 0; axis < 2; axis++) {
                    pathPoints[marker][axis] = readArgb();
                }
            }
        }
        if ((objectCount = readByte2()) > 0) {
            // 14 values per object; slots 3 and 4 are not read from the stream
            objectData = new int[objectCount * 14];
            for (int object = 0; object < objectCount; object++) {
                objectData[object * 14] = readArgb();
                objectData[object * 14 + 1] = readArgb();
                objectData[object * 14 + 2] = readArgb();
                objectData[object * 14 + 5] = readByte2();
                objectData[object * 14 + 6] = readByte2();
                objectData[object * 14 + 7] = readShort2();
                objectData[object * 14 + 8] = readByte2();
                objectData[object * 14 + 9] = readByte2();
                objectData[object * 14 + 10] = readByte2();
                objectData[object * 14 + 11] = readByte2();
                objectData[object * 14 + 12] = readByte2();
                objectData[object * 14 + 13] = readByte2();
            }
        }
        // Each sound entry is one id byte followed by a short parameter.
        if ((soundCount = readShort2()) > 0) {
            soundIds = new byte[soundCount];
            soundParams = new short[soundCount];
            for (int sound = 0; sound < soundCount; sound++) {
                soundIds[sound] = (byte) readByte2();
                soundParams[sound] = (short) readShort2();
            }
        }
        // columns and columns2 set the grid size; the cell count is their product, for example 200
        // columns with 3 cells each gives 600 cells.
        columns = readShort2();
        columns2 = readByte2();
        // The same byte is stored both as lastSave and in colorTable slot 0.
        lastSave = colorTable[0] = readByte2();
        readFlag();
        readFlag();
        readFlag();
        readFlag();
        skipBytes(1);
        readUShort2();
        readByte2();
        // The three stage times each come from readWord, which is given the byte read from the
        // data multiplied by 1000.
        stageTimes = new int[3];
        for (int stage = 0; stage < stageTimes.length; stage++) {
            stageTimes[stage] = readWord(readByte2() * 1000);
        }
        int rangeCount = readByte2();
        int unusedFirst = 0;
        int unusedSecond = 0;
        // Columns start at -1 so that any column no range covers stays marked as unassigned.
        cellPalette = new int[columns];
        for (int column = 0; column < columns; column++) {
            cellPalette[column] = -1;
        }
        // Each range assigns one packed palette value to a run of columns
        for (int range = 0; range < rangeCount; range++) {
            int low = readByte2();
            int high = readByte2();
            int from = readShort2();
            int to = readShort2();
            for (; from <= to; from++) {
                // The range from..to is inclusive and both ends must be valid column indices; for
                // example low 5 and high 2 store 5 + (2 << 8) = 517.
                cellPalette[from] = low + (high << 8);
            }
        }
        blockFlags = new int[columns];
        flags = new boolean[columns];
        laneOffsets = new int[columns];
        flagBytes = new byte[columns];
        for (int column = 0; column < columns; column++) {
            int offset;
            // Values above 127 are taken as negative, so a byte of 200 becomes -56, giving a
            // signed offset from -128 to 127 before scaling.
            if ((offset = readChar()) > 127) {
                offset -= 256;
            }
            blockFlags[column] = GameCanvas.scaleValue(offset);
            int packedValue;
            int lane;
            // Bits 7 to 11 form a 5-bit signed value. For a packed short of 0x0F80, (0x0F80 >> 7)
            // & 0x1f is 31, which exceeds 15 and becomes -1, and the low seven bits stored in
            // flagBytes are 0.
            if ((lane = (packedValue = readShort2()) >> 7 & 0x1f) > 15) {
                lane -= 32;
            }
            laneOffsets[column] = GameCanvas.scaleValue(lane);
            flagBytes[column] = (byte) (packedValue & 0x7f);
        }
        // These five shorts are read only to keep the stream aligned.
        readShort2();
        readShort2();
        readShort2();
        readShort2();
        readShort2();
        for (int column = 0; column < columns; column++) {
            // A column's flag is true only when its byte equals 1.
            flags[column] = (byte) readFlag() == 1;
        }
        int colliderCount;
        // colliderCount counts shorts, not records, and each loop pass stores five values, so the
        // data is expected to give a multiple of five.
        if ((colliderCount = readUShort2()) > 0) {
            colliders = new short[colliderCount];
            int position = 0;
            while (position < colliderCount) {
                colliders[position++] = (short) readUShort2();
                colliders[position++] = (short) readUShort2();
                colliders[position++] = (short) readUShort2();
                colliders[position++] = (short) readUShort2();
                colliders[position++] = (short) readUShort2();
            }
        }
        int linkCount;
        if ((linkCount = readShort2()) > 0) {
            cellLinks = new int[linkCount];
            for (int link = 0; link < cellLinks.length; link++) {
                cellLinks[link] = readInt3();
            }
        }
        int pairCount;
        if ((pairCount = readShort2()) > 0) {
            // pairCount counts pairs, so the array holds two ints per pair at indices 2p and 2p+1.
            cellPairs = new int[pairCount << 1];
            for (int pair = 0; pair < cellPairs.length; pair += 2) {
                cellPairs[pair] = readInt3();
                cellPairs[pair + 1] = readInt3();
            }
        }
        gridD = new int[columns];
        cellHeights = new int[columns];
        for (int column = 0; column < columns; column++) {
            gridD[column] = readByte2();
            cellHeights[column] = readByte2();
        }
        // Tags are read only when the count in the data equals columns. The array is reallocated
        // only if its size differs; otherwise no tag bytes are read and cellTags keeps what it
        // held before.
        if (readShort2() == columns) {
            if (cellTags == null || cellTags.length != columns) {
                cellTags = null;
                cellTags = new byte[columns];
            }
            for (int column = 0; column < columns; column++) {
                cellTags[column] = (byte) readByte2();
            }
        }
        cellBytePairs = new byte[columns << 1];
        for (int column = 0; column < columns; column++) {
            cellBytePairs[column << 1] = (byte) readByte2();
            cellBytePairs[(column << 1) + 1] = (byte) readByte2();
        }
        int cellCount;
        cellFlags = new int[cellCount = columns * columns2];
        cellShapes = new short[cellCount];
        accumulatorValues = new short[cellCount];
        paramsC = new short[cellCount];
        // Cells are read in storage order, column by column, with columns2 cells per column.
        for (int cell = 0; cell < cellCount; cell++) {
            cellFlags[cell] = readInt3();
            // Non-empty cells, except those of kind 10, reference a block and carry extra data
            if (cellFlags[cell] != 0 && (cellFlags[cell] >> 28 & 0xf) != 10) {
                int block = cellFlags[cell] & 0xffff;
                // Marking the block here is what makes loadBlocks read it later.
                keyPressed[block] = true;
                cellShapes[cell] = (short) readShort2();
                accumulatorValues[cell] = (short) readShort2();
                paramsC[cell] = (short) readByte2();
            }
        }
        cellLayers = new byte[columns];
        for (int column = 0; column < columns; column++) {
            cellLayers[column] = (byte) readByte2();
        }
        cellModes = new byte[columns];
        for (int column = 0; column < columns; column++) {
            cellModes[column] = (byte) readByte2();
        }
        int shapeCount;
        // Each shape holds four times its byte count of unsigned shorts; a count of 3 reads 12
        // values.
        if ((shapeCount = readByte2()) > 0) {
            bgTiles = new short[shapeCount][];
            for (int shape = 0; shape < shapeCount; shape++) {
                bgTiles[shape] = new short[readByte2() << 2];
                for (int value = 0; value < bgTiles[shape].length; value++) {
                    bgTiles[shape][value] = (short) readUShort2();
                }
            }
        }
        int triggerCount;
        if ((triggerCount = readShort2()) > 0) {
            // Triggers are stored only when flagAW is already set; otherwise each trigger's four
            // bytes, a short and two single bytes, are skipped. A trigger count of zero clears
            // flagAW.
            if (flagAW) {
                triggers = new short[triggerCount][];
                for (int trigger = 0; trigger < triggerCount; trigger++) {
                    triggers[trigger] = new short[3];
                    triggers[trigger][0] = (short) readShort2();
                    triggers[trigger][1] = (short) readByte2();
                    triggers[trigger][2] = (short) readByte2();
                }
            } else {
                skipBytes(triggerCount << 2);
            }
        } else {
            flagAW = false;
        }
        // exitRoad takes a flag byte from the data, and the byte after it is read only to keep the
        // stream aligned.
        exitRoad = readFlag();
        readByte2();
        // bgTop and sceneBaseX both start from the same unsigned short.
        bgTop = sceneBaseX = readUShort2();
        int routeCount;
        // autoRun and waypoints are both sized at four unsigned shorts per entry from the counts
        // in the data.
        autoRun = new int[(routeCount = readUShort2()) << 2];
        visited = new boolean[routeCount];
        for (int route = 0; route < routeCount; route += 4) {
            visited[route / 4] = false;
            autoRun[route] = readUShort2();
            autoRun[route + 1] = readUShort2();
            autoRun[route + 2] = readUShort2();
            autoRun[route + 3] = readUShort2();
        }
        int waypointCount;
        waypoints = new int[(waypointCount = readUShort2()) << 2];
        for (int waypoint = 0; waypoint < waypointCount; waypoint += 4) {
            waypoints[waypoint] = readUShort2();
            waypoints[waypoint + 1] = readUShort2();
            waypoints[waypoint + 2] = readUShort2();
            waypoints[waypoint + 3] = readUShort2();
        }
        // openCount starts at the full column count and loses the span of each route's segment.
        // openScaled is openCount shifted left by 10 and halved, so 100 open columns give 102400 /
        // 2 = 51200.
        openCount = columns;
        for (int route = 0; route < autoRun.length; route += 4) {
            openCount -= GameCanvas.span(segmentFrom(route), segmentTo(route));
        }
        openScaled = (openCount << 10) / 2;
        GameCanvas.finishLoading();
        closeStream();
        // For the current track's lane, entry e writes e + 1 into the last cell of the column held
        // in that entry's slot 3. Entry 0 on column 4 with columns2 of 3 writes 1 into cell (4 +
        // 1) * 3 - 1 = 14.
        if (linkLanes) {
            int lane = laneFor(currentTrack);
            for (int entry = 0; entry < laneCounts[lane][laneIndex]; entry++) {
                int column = laneData[lane][laneIndex][entry * 6 + 3];
                cellFlags[(column + 1) * columns2 - 1] = (short) (entry + 1);
            }
        }
    }

    /**
     * Marks block 0 as the only block and loads it at 100 percent, so the whole load finishes and
     * the stream is closed in one call.
     */
    private static void loadSingleBlock() {
        blockCount = 1;
        (keyPressed = new boolean[1])[0] = true;
        prepareBlockTables();
        loadBlocks(100);
    }

    /**
     * keyPressed and blockCount must already be set, because the per-block tables are sized from
     * blockCount and blockTotal is counted from keyPressed. Setting blockCursor to -1 makes the
     * next loadBlocks open chunk 0 before its search.
     */
    private static void prepareBlockTables() {
        GameCanvas.selectResource("/6");
        resetBlockLoader();
        counts = new int[blockCount];
        blockData = new short[blockCount][][];
        frameIndex = new short[blockCount][];
        animData = new short[blockCount][][];
        faceParams = new int[blockCount][][];
        // The HUD table always holds 16 tiles of eight shorts, and hudTileCount restarts at 0.
        hudTiles = new short[16][];
        for (int tile = 0; tile < 16; tile++) {
            hudTiles[tile] = new short[8];
        }
        hudTileCount = 0;
        blockIndex = 0;
        blocksLoaded = 0;
        blockTotal = 0;
        blockCursor = -1;
        chunkIndex = 0;
        for (int block = 0; block < keyPressed.length; block++) {
            if (keyPressed[block]) {
                blockTotal++;
            }
        }
    }

    /**
     * Loads marked blocks in index order until blocksLoaded reaches percent * blockTotal / 100 or
     * no blocks remain; with a total of 10, a call at 30 stops after the third block. The counters
     * persist between calls, so callers can raise percent step by step. Each call loads at least
     * one block if any remain, because the check runs only after a load.
     */
    private static void loadBlocks(int percent) {
        while (true) {
            if (blockIndex < keyPressed.length && !keyPressed[blockIndex]) {
                blockIndex++;
                continue;
            }
            if (blockIndex < keyPressed.length) {
                int block = blockIndex;
                if (blockCursor == -1) {
                    applySprite(GameCanvas.dataChunk(chunkIndex++));
                    loadState = 1;
                }
                // Skip records up to this block; a zero size moves on to the next chunk
                while (true) {
                    // Records are numbered one after another across chunks, and each block's
                    // number is its record number. The search therefore resumes from the last
                    // loaded block and skips records of unmarked blocks by their size.
                    blockCursor++;
                    int recordSize;
                    // A record size of zero ends a chunk; the next chunk is applied and the real
                    // size is read from it.
                    if ((recordSize = readUnsignedShort()) == 0) {
                        applySprite(GameCanvas.dataChunk(chunkIndex++));
                        loadState = 1;
                        recordSize = readUnsignedShort();
                    }
                    if (blockCursor == block) {
                        break;
                    }
                    skipBytes(recordSize);
                }
                int animCount;
                // Each animation holds a byte frame count followed by that many unsigned shorts.
                if ((animCount = readByte()) > 0) {
                    animData[block] = new short[animCount][];
                    for (int anim = 0; anim < animCount; anim++) {
                        int frameCount = readByte();
                        animData[block][anim] = new short[frameCount];
                        for (int frame = 0; frame < frameCount; frame++) {
                            animData[block][anim][frame] = (short) readUnsignedShort();
                        }
                    }
                }
                int frameGroups;
                if ((frameGroups = readByte()) > 0) {
                    frameIndex[block] = new short[frameGroups << 2];
                    for (int value = 0; value < frameIndex[block].length; value++) {
                        frameIndex[block][value] = (short) readUnsignedShort();
                    }
                }
                // Each entry starts with a type byte that decides how many values follow; a type
                // byte outside the listed types leaves the entry null and reads nothing more for
                // it.
                counts[block] = readUnsignedShort();
                blockData[block] = new short[counts[block]][];
                // These values hold the last type 5 entry of the current block and start at 0 for
                // each block, so a type 2 or type 8 entry that comes before any type 5 applies
                // register 0.
                int firstPair = 0;
                int secondPair = 0;
                new StringBuffer().append("i = ").append(block);
                for (int entry = 0; entry < counts[block]; entry++) {
                    byte type;
                    // Type 0 stores three colour bytes, each masked to 0..255, in slots 1 to 3.
                    if ((type = (byte) readByte()) == 0) {
                        blockData[block][entry] = new short[4];
                        blockData[block][entry][0] = (short) type;
                        int rgb = ((short) readByte() << 16) + ((short) readByte() << 8) + (short) readByte();
                        blockData[block][entry][1] = (short) (rgb >> 16 & 0xff);
                        blockData[block][entry][2] = (short) (rgb >> 8 & 0xff);
                        blockData[block][entry][3] = (short) (rgb & 0xff);
                    } else if (type == 12) {
                        blockData[block][entry] = new short[3];
                        blockData[block][entry][0] = (short) type;
                        blockData[block][entry][1] = (short) readUnsignedShort();
                        blockData[block][entry][2] = (short) readUnsignedShort();
                    } else if (type == 13) {
                        blockData[block][entry] = new short[1];
                        blockData[block][entry][0] = (short) type;
                    } else if (type == 14) {
                        blockData[block][entry] = new short[2];
                        blockData[block][entry][0] = (short) type;
                        blockData[block][entry][1] = (short) readByte();
                    } else if (type == 7) {
                        // Type 7 stores two colour triples, in slots 1 to 3 and 4 to 6.
                        blockData[block][entry] = new short[7];
                        blockData[block][entry][0] = (short) type;
                        int rgb = ((short) readByte() << 16) + ((short) readByte() << 8) + (short) readByte();
                        blockData[block][entry][1] = (short) (rgb >> 16 & 0xff);
                        blockData[block][entry][2] = (short) (rgb >> 8 & 0xff);
                        blockData[block][entry][3] = (short) (rgb & 0xff);
                        int secondRgb = ((short) readByte() << 16) + ((short) readByte() << 8) + (short) readByte();
                        blockData[block][entry][4] = (short) (secondRgb >> 16 & 0xff);
                        blockData[block][entry][5] = (short) (secondRgb >> 8 & 0xff);
                        blockData[block][entry][6] = (short) (secondRgb & 0xff);
                    } else if (type == 5) {
                        // Type 5 splits two 32-bit values into low and high halves; 0x00020001
                        // gives 1 in slot 1 and 2 in slot 2.
                        blockData[block][entry] = new short[5];
                        blockData[block][entry][0] = (short) type;
                        firstPair = readInt2();
                        secondPair = readInt2();
                        blockData[block][entry][1] = (short) firstPair;
                        blockData[block][entry][2] = (short) (firstPair >> 16);
                        blockData[block][entry][3] = (short) secondPair;
                        blockData[block][entry][4] = (short) (secondPair >> 16);
                    } else if (type == 1) {
                        // Types 1, 3 and 8 store seven unsigned shorts in slots 2 to 8 and leave
                        // slot 1 at 0.
                        blockData[block][entry] = new short[9];
                        blockData[block][entry][0] = (short) type;
                        blockData[block][entry][2] = (short) readUnsignedShort();
                        blockData[block][entry][3] = (short) readUnsignedShort();
                        blockData[block][entry][4] = (short) readUnsignedShort();
                        blockData[block][entry][5] = (short) readUnsignedShort();
                        blockData[block][entry][6] = (short) readUnsignedShort();
                        blockData[block][entry][7] = (short) readUnsignedShort();
                        blockData[block][entry][8] = (short) readUnsignedShort();
                    } else if (type == 2) {
                        // Type 2 reads ten shorts into slots 2 to 11 and then slot 1 last. If bit
                        // 0x1000 is set in slot 1, the low halves of the block's last type 5 pair
                        // are applied.
                        blockData[block][entry] = new short[12];
                        blockData[block][entry][0] = (short) type;
                        blockData[block][entry][2] = (short) readUnsignedShort();
                        blockData[block][entry][3] = (short) readUnsignedShort();
                        blockData[block][entry][4] = (short) readUnsignedShort();
                        blockData[block][entry][5] = (short) readUnsignedShort();
                        blockData[block][entry][6] = (short) readUnsignedShort();
                        blockData[block][entry][7] = (short) readUnsignedShort();
                        blockData[block][entry][8] = (short) readUnsignedShort();
                        blockData[block][entry][9] = (short) readUnsignedShort();
                        blockData[block][entry][10] = (short) readUnsignedShort();
                        blockData[block][entry][11] = (short) readUnsignedShort();
                        blockData[block][entry][1] = (short) readUnsignedShort();
                        if ((blockData[block][entry][1] & 0x1000) != 0) {
                            applyRegister(firstPair & 0xffff);
                            applyRegister(secondPair & 0xffff);
                        }
                    } else if (type == 3) {
                        blockData[block][entry] = new short[9];
                        blockData[block][entry][0] = (short) type;
                        blockData[block][entry][2] = (short) readUnsignedShort();
                        blockData[block][entry][3] = (short) readUnsignedShort();
                        blockData[block][entry][4] = (short) readUnsignedShort();
                        blockData[block][entry][5] = (short) readUnsignedShort();
                        blockData[block][entry][6] = (short) readUnsignedShort();
                        blockData[block][entry][7] = (short) readUnsignedShort();
                        blockData[block][entry][8] = (short) readUnsignedShort();
                    } else if (type == 8) {
                        blockData[block][entry] = new short[9];
                        blockData[block][entry][0] = (short) type;
                        blockData[block][entry][2] = (short) readUnsignedShort();
                        blockData[block][entry][3] = (short) readUnsignedShort();
                        blockData[block][entry][4] = (short) readUnsignedShort();
                        blockData[block][entry][5] = (short) readUnsignedShort();
                        blockData[block][entry][6] = (short) readUnsignedShort();
                        blockData[block][entry][7] = (short) readUnsignedShort();
                        blockData[block][entry][8] = (short) readUnsignedShort();
                        // Unlike type 2, type 8 always applies the low halves of the last type 5
                        // pair.
                        applyRegister(firstPair & 0xffff);
                        applyRegister(secondPair & 0xffff);
                    } else if (type == 10) {
                        blockData[block][entry] = new short[2];
                        blockData[block][entry][0] = (short) type;
                        blockData[block][entry][1] = (short) readUnsignedShort();
                    } else if (type == 11) {
                        blockData[block][entry] = new short[3];
                        blockData[block][entry][0] = (short) type;
                        blockData[block][entry][1] = (short) readUnsignedShort();
                        blockData[block][entry][2] = (short) readUnsignedShort();
                    }
                }
                // Each face group holds a byte count followed by that many int-sized values.
                int faceGroups = readByte();
                faceParams[block] = new int[faceGroups][];
                for (int group = 0; group < faceGroups; group++) {
                    int faceCount = readByte();
                    faceParams[block][group] = new int[faceCount];
                    for (int face = 0; face < faceCount; face++) {
                        faceParams[block][group][face] = readArgb();
                    }
                }
                // The cursor now rests on this block, so the next search continues with the
                // records after it.
                blockCursor = block;
                blocksLoaded++;
                blockIndex++;
            }
            if (blockIndex >= keyPressed.length || blocksLoaded >= percent * blockTotal / 100) {
                break;
            }
        }
        // Only a full load closes the stream, so partial calls leave it open and positioned for
        // the next call.
        if (percent == 100) {
            closeStream();
            GameCanvas.finishLoading();
        }
    }

    /**
     * low must fit in 16 bits and be non-negative, or its bits overlap high; packPair(3, 2) gives
     * 0x20003, which is 131075.
     */
    private static final int packPair(int low, int high) {
        return low | high << 16;
    }

    /**
     * The unsigned shift keeps the result between 0 and 255; 0x80FF0000 gives 128.
     */
    private static final int alphaOf(int color) {
        return color >>> 24;
    }

    /**
     * Takes bits 16 to 23, so 0x80FF0000 gives 255.
     */
    private static final int redOf(int color) {
        return color >> 16 & 0xff;
    }
}
