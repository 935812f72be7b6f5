/*
 * Implements a full-screen canvas whose shown part is a stepwise loader: performLoadStep runs one
 * numbered stage per call, reading resources through SoundManager and storing the results in
 * static fields that the whole class shares. Step 3 parses the record chosen by trackIndex into
 * road geometry, colours, scenery, shapes, zones, objects and per-segment data. Steps 9 to 11 flag
 * which sprites are needed, step 12 repeats until each flagged sprite is created, and steps 14 to
 * 16 wire those sprites into Actor3. The steps depend on each other's results, so they must run in
 * rising order. Step 26 returns false to signal the end.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so the loader steps and every other member of the class share one copy of
 * the track, racer and sprite data.
 */
public final class SoundSettings extends FullCanvas implements Runnable {
    private static int[] workInts;
    private static int[][] workTable;
    private static int[][] selectionTable;
    static Graphics graphics = null;
    static byte[] options;
    private static boolean isActive = false;
    /**
     * Position in the load sequence; step 12 steps it back by one so that the same step runs
     * again.
     */
    private static byte loadingStep;
    /**
     * selections[0] chooses the row of selectionTable whose first value step 11 passes to
     * placeRacer.
     */
    private static byte[] selections;
    /**
     * Sets opponentCount in step 3: modes 0, 3 and 4 give 7, modes 1 and 2 give 0, and any other
     * value keeps the previous count.
     */
    static int gameMode;
    /**
     * Set to 4096 by step 21.
     */
    static int fixedScale;
    /**
     * Indexed 0 to 6 like spriteNeeded; step 12 writes only the flagged entries and leaves the
     * others as they were.
     */
    static Actor2[] sprites;
    private static byte[][] imageData;
    private static Image[][] images;
    static Actor2[] uiSprites;
    private static Actor2 currentSprite;
    /**
     * Seven values from the track record: [0] is the image id that step 5 passes to readImage, [2]
     * to [6] are read later in step 3, and [1] is never written by this method.
     */
    private static int[] trackParams;
    private static Image backgroundImage;
    /**
     * Like every colour field read in step 3, this holds three stored bytes packed under an alpha
     * of 0xff, so it is always fully opaque.
     */
    private static int baseColor;
    private static int fillColor1;
    private static int fillColor2;
    private static int baseOffset;
    private static int lineColor1;
    private static int lineColor2;
    /**
     * Half the road width; laneWidth is derived from twice this value divided by laneCount.
     */
    static int roadHalfWidth;
    static int roadHeight;
    /**
     * Bits 4 to 6 of the lane byte, so the value ranges from 0 to 7.
     */
    static byte laneCount;
    static int laneWidth;
    static int firstLaneOffset;
    private static int activeLaneCount;
    /**
     * Low four bits of the lane byte; bit i set means lane i counts toward activeLaneCount.
     */
    private static int laneMask;
    /**
     * Set by step 3 from the current track's segment block; the skip loop before that block also
     * writes it briefly.
     */
    static int segmentCount;
    static int[] segmentCurves;
    static int[] segmentSlopes;
    /**
     * Low six bits of each packed segment word.
     */
    static byte[] segmentFlags;
    static int opponentCount;
    private static int shapeCount;
    private static byte[] shapePartCounts;
    private static short[][][] shapeParts;
    static short[][] shapeOutlines;
    private static int zoneCount;
    private static int[] zonePositions;
    private static int[][] zoneColors;
    private static byte[] zoneTypes;
    private static short[][] sceneryPairs;
    static short[][] sceneryTriples;
    private static int[] sceneryX;
    static int[] sceneryY;
    private static int extraCount;
    static int[] extraTypes;
    private static int[] extraSegments;
    private static int[] extraIndices;
    private static int objectCount;
    static byte[] objectKinds;
    static short[] objectValues;
    private static byte[] extraKinds;
    private static short[] extraSegmentIds;
    private static short[] extraValues;
    /**
     * One value per segment read from the record; segments named by an extra entry are overwritten
     * with 4096 plus the entry's index into the merged object arrays.
     */
    static short[] segmentObjects;
    static byte[] segmentShades;
    static int[] opponentProgress;
    static int[] racerPositions;
    static int[] racerLaps;
    static int[] racerTimes;
    static int[] opponentSpeeds;
    static int[] opponentTargets;
    static int[] opponentOffsets;
    static int[] opponentDelays;
    private static int[] racerOrder;
    private static int[] opponentStates;
    private static int[] racerScreenX;
    private static int[] racerScreenY;
    private static short[] opponentTrailCounts;
    private static Actor3[][] opponentTrails;
    private static short[] opponentHistoryCounts;
    private static Actor3[][] opponentHistory;
    private static int hudTop;
    private static int[] racerSortKeys;
    private static int[] racerDistances;
    private static int[] racerScales;
    private static int horizonY;
    private static int backdropX;
    private static int backdropY;
    private static int bandCount;
    private static int[] bandColors;
    private static short[] bandStarts;
    private static short[] bandEnds;
    private static int shadeColor1;
    private static int shadeColor2;
    private static int shadeColor3;
    private static int shadeColor4;
    /**
     * View presets with four entries, filled together with viewHeights and viewTilts at the end of
     * step 3.
     */
    private static int[] viewDistances;
    private static int[] viewHeights;
    private static int[] viewTilts;
    /**
     * Sprite index returned by placeRacer in step 11; steps 14 to 16 use it to find the player's
     * sprite.
     */
    private static int playerSlot;
    /**
     * Cursor for step 12, which runs from 0 to 6 and is reset to 0 when it finishes.
     */
    private static int spriteLoadIndex;
    static Actor3 player;
    static Actor3 rival;
    private static Actor3[] markers;
    /**
     * True when step 3 leaves opponentCount above zero; steps 11 and 15 create the rival and the
     * markers only in that case.
     */
    private static boolean hasOpponents;
    /**
     * Seven flags set by steps 9 to 11 and read by step 12; step 24 drops the array, so step 12
     * cannot run after that.
     */
    private static boolean[] spriteNeeded;
    private static int trackIndex;
    private static int playerVariant;

    // Runs one step of the loading sequence; returns false once loading is complete.
    private static boolean performLoadStep(int step) {
        // Steps with no case here, such as 4, 6 and 7, do nothing and return true; only step 26
        // returns false.
        switch (step) {
            case 1:
                {
                    // Runs first: it prepares the first UI sprite and allocates the sprite flags
                    // before later steps set them.
                    uiSprites[0].prepare();
                    spriteNeeded = new boolean[7];
                    // Asks for garbage collection before the first resource is read, so memory
                    // left from earlier screens can be reclaimed before new allocations.
                    System.gc();
                    SoundManager.openResource("/7");
                    // Loads block 0 of the opened resource; finishLoad completes it.
                    SoundManager.loadBlock(0, 0);
                    SoundManager.finishLoad();
                    break;
                }
            case 2:
                {
                    // Queues the listed resource ids in order, -1 entries included, and finishLoad
                    // then processes the queue.
                    SoundManager.openResource("/10");
                    SoundManager.queueResource(1);
                    SoundManager.queueResource(2);
                    SoundManager.queueResource(6);
                    SoundManager.queueResource(-1);
                    SoundManager.queueResource(-1);
                    SoundManager.queueResource(-1);
                    SoundManager.queueResource(-1);
                    SoundManager.queueResource(3);
                    SoundManager.queueResource(4);
                    SoundManager.queueResource(11);
                    SoundManager.queueResource(14);
                    SoundManager.queueResource(7);
                    SoundManager.queueResource(8);
                    SoundManager.queueResource(13);
                    SoundManager.finishLoad();
                    // Per-racer arrays have 7 entries and per-opponent arrays have 6; each trail
                    // and history buffer holds up to 10 Actor3 references.
                    opponentProgress = new int[6];
                    racerPositions = new int[7];
                    racerLaps = new int[7];
                    racerTimes = new int[7];
                    opponentSpeeds = new int[6];
                    opponentTargets = new int[6];
                    opponentOffsets = new int[6];
                    opponentDelays = new int[6];
                    racerOrder = new int[7];
                    opponentStates = new int[6];
                    racerScreenX = new int[7];
                    racerScreenY = new int[7];
                    opponentTrailCounts = new short[6];
                    opponentTrails = new Actor3[6][10];
                    opponentHistoryCounts = new short[6];
                    opponentHistory = new Actor3[6][10];
                    racerSortKeys = new int[7];
                    racerDistances = new int[7];
                    racerScales = new int[7];
                    hudTop = 145;
                    break;
                }
            case 3:
                {
                    // Reads the selected track's record; colours are stored as three bytes packed into opaque ARGB.
                    int track = trackIndex;
                    // Read from the first section only; later it tells how many earlier segment
                    // blocks to skip before the current track's block.
                    int blocksToSkip = 0;
                    // Any exception while parsing ends the step at once, so the fields set so far
                    // keep their values and any not yet reached stay unset.
                    try {
                        SoundManager.openResource("/2");
                        SoundManager.selectRecord(track);
                        // The record opens with a section count; each section is walked so that
                        // the stream is positioned for the fields that follow.
                        int sectionCount = SoundManager.readUnsignedByte();
                        for (int i = 0; i < sectionCount; i++) {
                            // Both branches consume 14 bytes: the first section takes 7, then the
                            // skip count byte, then 6.
                            if (i == 0) {
                                SoundManager.skip(7);
                                blocksToSkip = SoundManager.readUnsignedByte();
                                SoundManager.skip(6);
                            } else {
                                SoundManager.skip(14);
                            }
                            // A count byte followed by that many 5-byte entries, none of them
                            // kept.
                            SoundManager.skip(SoundManager.readUnsignedByte() * 5);
                            int entryCount = SoundManager.readShort();
                            // Only the first section's entries are kept; each is 1 kind byte, 1
                            // segment byte and 1 short, which matches the entryCount << 2 skip
                            // used for the other sections.
                            if (i == 0 && entryCount > 0) {
                                extraKinds = new byte[entryCount];
                                extraSegmentIds = new short[entryCount];
                                extraValues = new short[entryCount];
                                for (int j = 0; j < entryCount; j++) {
                                    extraKinds[j] = (byte) SoundManager.readUnsignedByte();
                                    extraSegmentIds[j] = (short) SoundManager.readUnsignedByte();
                                    extraValues[j] = (short) SoundManager.readShort();
                                }
                            } else {
                                SoundManager.skip(entryCount << 2);
                            }
                        }
                        (trackParams = new int[7])[0] = SoundManager.readUnsignedByte();
                        // Bytes read only to advance the stream are discarded, here and in the
                        // other runs of unused reads below.
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        // Example: bytes 0x12, 0x34, 0x56 give 0xff000000 | 0x120000 | 0x3400 |
                        // 0x56 = 0xff123456.
                        baseColor = 0xff000000 | SoundManager.readUnsignedByte() << 16 | (SoundManager.readUnsignedByte() & 0xff) << 8 | SoundManager.readUnsignedByte() & 0xff;
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        fillColor1 = 0xff000000 | SoundManager.readUnsignedByte() << 16 | (SoundManager.readUnsignedByte() & 0xff) << 8 | SoundManager.readUnsignedByte() & 0xff;
                        fillColor2 = 0xff000000 | SoundManager.readUnsignedByte() << 16 | (SoundManager.readUnsignedByte() & 0xff) << 8 | SoundManager.readUnsignedByte() & 0xff;
                        baseOffset = SoundManager.readShort();
                        trackParams[2] = SoundManager.readUnsignedByte();
                        trackParams[3] = SoundManager.readUnsignedByte();
                        trackParams[4] = SoundManager.readShort();
                        trackParams[5] = SoundManager.readShort();
                        trackParams[6] = SoundManager.readShort();
                        lineColor1 = 0xff000000 | SoundManager.readUnsignedByte() << 16 | (SoundManager.readUnsignedByte() & 0xff) << 8 | SoundManager.readUnsignedByte() & 0xff;
                        lineColor2 = 0xff000000 | SoundManager.readUnsignedByte() << 16 | (SoundManager.readUnsignedByte() & 0xff) << 8 | SoundManager.readUnsignedByte() & 0xff;
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        roadHalfWidth = SoundManager.readShort();
                        roadHeight = SoundManager.readShort();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        // High nibble holds the lane count, low nibble a bit mask of active lanes.
                        byte laneInfo;
                        // Example: a lane byte of 0x35 gives laneCount = (0x35 & 0x70) >> 4 = 3
                        // and laneMask = 0x5, binary 101.
                        laneCount = (byte) (((laneInfo = (byte) SoundManager.readUnsignedByte()) & 0x70) >> 4);
                        laneMask = (byte) (laneInfo & 0xf);
                        // Centres the lanes on the road: with roadHalfWidth 300 and 3 lanes,
                        // laneWidth = 600 / 3 = 200 and firstLaneOffset = -(200 * 3) / 2 + 100 =
                        // -200, so the lane centres sit at -200, 0 and 200.
                        firstLaneOffset = -((laneWidth = (roadHalfWidth << 1) / laneCount) * laneCount) / 2 + laneWidth / 2;
                        activeLaneCount = 0;
                        // Counts the set bits among the first laneCount bits of the mask; for mask
                        // 101 and 3 lanes the result is 2.
                        for (int i = 0; i < laneCount; i++) {
                            if ((laneMask >> i & 1) == 1) {
                                activeLaneCount++;
                            }
                        }
                        // Twenty-two bytes and three shorts are read here and discarded.
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readShort();
                        SoundManager.readShort();
                        SoundManager.readShort();
                        // Four more opaque colours, packed the same way as baseColor.
                        shadeColor1 = 0xff000000 | SoundManager.readUnsignedByte() << 16 | (SoundManager.readUnsignedByte() & 0xff) << 8 | SoundManager.readUnsignedByte() & 0xff;
                        shadeColor2 = 0xff000000 | SoundManager.readUnsignedByte() << 16 | (SoundManager.readUnsignedByte() & 0xff) << 8 | SoundManager.readUnsignedByte() & 0xff;
                        shadeColor3 = 0xff000000 | SoundManager.readUnsignedByte() << 16 | (SoundManager.readUnsignedByte() & 0xff) << 8 | SoundManager.readUnsignedByte() & 0xff;
                        shadeColor4 = 0xff000000 | SoundManager.readUnsignedByte() << 16 | (SoundManager.readUnsignedByte() & 0xff) << 8 | SoundManager.readUnsignedByte() & 0xff;
                        horizonY = SoundManager.readShort();
                        SoundManager.readUnsignedByte();
                        backdropX = SoundManager.readUnsignedByte();
                        backdropY = SoundManager.readUnsignedByte();
                        // Each band is one colour plus a start and an end short; with a count of
                        // zero the three arrays are set to null rather than left holding another
                        // track's bands.
                        if ((bandCount = SoundManager.readUnsignedByte()) != 0) {
                            bandColors = new int[bandCount];
                            bandStarts = new short[bandCount];
                            bandEnds = new short[bandCount];
                            for (int i = 0; i < bandCount; i++) {
                                bandColors[i] = 0xff000000 | SoundManager.readUnsignedByte() << 16 | (SoundManager.readUnsignedByte() & 0xff) << 8 | SoundManager.readUnsignedByte() & 0xff;
                                bandStarts[i] = (short) SoundManager.readShort();
                                bandEnds[i] = (short) SoundManager.readShort();
                            }
                        } else {
                            bandColors = null;
                            bandStarts = null;
                            bandEnds = null;
                        }
                        int sceneryCount;
                        // sceneryCount stays in scope to size images and imageData at the end of
                        // the step; when it is zero or less, the scenery arrays keep whatever they
                        // held before.
                        if ((sceneryCount = SoundManager.readShort()) > 0) {
                            sceneryX = new int[sceneryCount];
                            sceneryY = new int[sceneryCount];
                            sceneryPairs = new short[sceneryCount][];
                            sceneryTriples = new short[sceneryCount][];
                            for (int i = 0; i < sceneryCount; i++) {
                                // A stored value of 255 means "none".
                                int value1;
                                int first = (value1 = SoundManager.readUnsignedByte()) == 255 ? -1 : value1;
                                int value2;
                                int second = (value2 = SoundManager.readUnsignedByte()) == 255 ? -1 : value2;
                                int value3;
                                int third = (value3 = SoundManager.readUnsignedByte()) == 255 ? -1 : value3;
                                int value4;
                                int fourth = (value4 = SoundManager.readUnsignedByte()) == 255 ? -1 : value4;
                                // A pair is stored only when both of its values are present;
                                // otherwise sceneryPairs[i] stays null.
                                if (first >= 0 && second >= 0) {
                                    sceneryPairs[i] = new short[2];
                                    sceneryPairs[i][0] = (short) first;
                                    sceneryPairs[i][1] = (short) second;
                                }
                                // The third slot of each triple starts at 0; the record supplies
                                // only the first two values.
                                if (third >= 0 && fourth >= 0) {
                                    sceneryTriples[i] = new short[3];
                                    sceneryTriples[i][0] = (short) third;
                                    sceneryTriples[i][1] = (short) fourth;
                                    sceneryTriples[i][2] = 0;
                                }
                                sceneryX[i] = SoundManager.readShort();
                                sceneryY[i] = SoundManager.readShort();
                            }
                        }
                        // Each shape holds an optional outline and a list of typed parts.
                        if ((shapeCount = SoundManager.readShort()) > 0) {
                            shapePartCounts = new byte[shapeCount];
                            shapeParts = new short[shapeCount][][];
                            shapeOutlines = new short[shapeCount][];
                            for (int i = 0; i < shapeCount; i++) {
                                int pointCount;
                                if ((pointCount = SoundManager.readUnsignedByte()) > 0) {
                                    // Two shorts per point, so an outline of 5 points takes 10
                                    // shorts; a point count of 0 leaves the outline null.
                                    shapeOutlines[i] = new short[pointCount << 1];
                                    for (int j = 0; j < shapeOutlines[i].length; j++) {
                                        shapeOutlines[i][j] = (short) SoundManager.readShort();
                                    }
                                }
                                shapePartCounts[i] = (byte) SoundManager.readUnsignedByte();
                                shapeParts[i] = new short[shapePartCounts[i]][];
                                // Each part starts with its type, which decides how many values follow.
                                for (int j = 0; j < shapePartCounts[i]; j++) {
                                    byte partType;
                                    // Type 0 reads three unsigned bytes, types 1 and 3 read four
                                    // shorts, and type 2 reads six; the type itself is stored in
                                    // slot 0.
                                    if ((partType = (byte) SoundManager.readUnsignedByte()) == 0) {
                                        shapeParts[i][j] = new short[4];
                                        shapeParts[i][j][0] = (short) partType;
                                        shapeParts[i][j][1] = (short) SoundManager.readUnsignedByte();
                                        shapeParts[i][j][2] = (short) SoundManager.readUnsignedByte();
                                        shapeParts[i][j][3] = (short) SoundManager.readUnsignedByte();
                                    } else if (partType == 1) {
                                        shapeParts[i][j] = new short[5];
                                        shapeParts[i][j][0] = (short) partType;
                                        shapeParts[i][j][1] = (short) SoundManager.readShort();
                                        shapeParts[i][j][2] = (short) SoundManager.readShort();
                                        shapeParts[i][j][3] = (short) SoundManager.readShort();
                                        shapeParts[i][j][4] = (short) SoundManager.readShort();
                                    } else if (partType == 2) {
                                        shapeParts[i][j] = new short[7];
                                        shapeParts[i][j][0] = (short) partType;
                                        shapeParts[i][j][1] = (short) SoundManager.readShort();
                                        shapeParts[i][j][2] = (short) SoundManager.readShort();
                                        shapeParts[i][j][3] = (short) SoundManager.readShort();
                                        shapeParts[i][j][4] = (short) SoundManager.readShort();
                                        shapeParts[i][j][5] = (short) SoundManager.readShort();
                                        shapeParts[i][j][6] = (short) SoundManager.readShort();
                                    } else if (partType == 3) {
                                        shapeParts[i][j] = new short[5];
                                        shapeParts[i][j][0] = (short) partType;
                                        shapeParts[i][j][1] = (short) SoundManager.readShort();
                                        shapeParts[i][j][2] = (short) SoundManager.readShort();
                                        shapeParts[i][j][3] = (short) SoundManager.readShort();
                                        shapeParts[i][j][4] = (short) SoundManager.readShort();
                                    }
                                }
                            }
                        }
                        // Each zone is a position short, a type byte and two opaque colours.
                        if ((zoneCount = SoundManager.readShort()) > 0) {
                            zonePositions = new int[zoneCount];
                            zoneTypes = new byte[zoneCount];
                            zoneColors = new int[zoneCount][2];
                            for (int i = 0; i < zoneCount; i++) {
                                zonePositions[i] = SoundManager.readShort();
                                zoneTypes[i] = (byte) SoundManager.readUnsignedByte();
                                for (int j = 0; j < 2; j++) {
                                    zoneColors[i][j] = 0xff000000 | SoundManager.readUnsignedByte() << 16 | (SoundManager.readUnsignedByte() & 0xff) << 8 | SoundManager.readUnsignedByte() & 0xff;
                                }
                            }
                        }
                        // Regular objects are a kind byte and a value short each; the extras from
                        // the first section are appended to them further down.
                        if ((objectCount = SoundManager.readShort()) > 0) {
                            objectKinds = new byte[objectCount];
                            objectValues = new short[objectCount];
                            for (int i = 0; i < objectCount; i++) {
                                objectKinds[i] = (byte) SoundManager.readUnsignedByte();
                                objectValues[i] = (short) SoundManager.readShort();
                            }
                        }
                        // Resolved here because the slot table built next is sized by
                        // opponentCount.
                        switch (gameMode) {
                            case 0:
                                opponentCount = 7;
                                break;
                            case 1:
                            case 2:
                                opponentCount = 0;
                                break;
                            case 3:
                                opponentCount = 7;
                                break;
                            case 4:
                                opponentCount = 7;
                                break;
                            default:
                                break;
                        }
                        // Recomputed on every call to step 3, so it follows the mode in effect at
                        // that moment.
                        hasOpponents = opponentCount > 0;
                        // One slot more than the opponent count; the last slot stays all zeros.
                        Actor3.slots = new int[opponentCount + 1][];
                        for (int i = 0; i < opponentCount + 1; i++) {
                            Actor3.slots[i] = new int[3];
                        }
                        for (int i = 0; i < opponentCount; i++) {
                            if (i < 3) {
                                // The first three slots use 30 and the rest use 20, scaled by
                                // Actor3.scale / 128; with a scale of 256, 30 * 256 >> 7 = 60.
                                Actor3.slots[i][1] = 30 * Actor3.scale >> 7;
                            } else {
                                Actor3.slots[i][1] = 20 * Actor3.scale >> 7;
                            }
                            // Slot value 0 starts equal to value 1, and value 2 records the slot's
                            // own index.
                            Actor3.slots[i][0] = Actor3.slots[i][1];
                            Actor3.slots[i][2] = i;
                        }
                        // Each earlier track block is a segment count followed by 5 bytes per
                        // segment: a packed short, an object short and a shade byte, the same
                        // layout read below.
                        SoundManager.readUnsignedByte();
                        for (int i = 0; i < blocksToSkip; i++) {
                            SoundManager.skip((segmentCount = SoundManager.readShort()) * 5);
                        }
                        // The count read here replaces any value left by the skip loop and sizes
                        // the three per-segment arrays.
                        segmentCurves = new int[segmentCount = SoundManager.readShort()];
                        segmentSlopes = new int[segmentCount];
                        segmentFlags = new byte[segmentCount];
                        // Each segment packs a signed 5-bit curve, a signed 5-bit slope and 6 flag bits.
                        for (int i = 0; i < segmentCount; i++) {
                            int packed;
                            int curve;
                            // Bits 11 to 15 are the curve, and raw values above 15 wrap to
                            // negatives; for example raw 30 becomes -2, and (-2 << 11) / 360 =
                            // -4096 / 360, which truncates toward zero to -11.
                            if ((curve = (packed = SoundManager.readShort()) >> 11 & 0x1f) > 15) {
                                curve -= 32;
                            }
                            segmentCurves[i] = (curve << 11) / 360;
                            int slope;
                            // The slope comes from bits 6 to 10, converted the same way; raw 5
                            // gives (5 << 11) / 360 = 10240 / 360 = 28.
                            if ((slope = packed >> 6 & 0x1f) > 15) {
                                slope -= 32;
                            }
                            segmentSlopes[i] = (slope << 11) / 360;
                            segmentFlags[i] = (byte) (packed & 0x3f);
                        }
                        segmentObjects = new short[segmentCount];
                        extraCount = 0;
                        // Scratch arrays sized by segmentCount, which assumes there are no more
                        // extras than segments; only the first extraCount entries are copied out.
                        int[] kinds = new int[segmentCount];
                        int[] segmentIds = new int[segmentCount];
                        int[] indices = new int[segmentCount];
                        for (int i = 0; i < segmentCount; i++) {
                            short segment = (short) SoundManager.readShort();
                            segmentObjects[i] = segment;
                        }
                        // Appends the extra entries after the regular objects and points their segments at them.
                        if (extraKinds != null) {
                            if (objectKinds == null) {
                                objectKinds = new byte[0];
                                objectValues = new short[0];
                            }
                            // Merged arrays hold the regular objects first and the extras after
                            // them, so extra i ends up at index objectKinds.length + i.
                            byte[] mergedKinds = new byte[objectKinds.length + extraKinds.length];
                            short[] mergedValues = new short[objectValues.length + extraValues.length];
                            System.arraycopy(objectKinds, 0, mergedKinds, 0, objectKinds.length);
                            System.arraycopy(extraKinds, 0, mergedKinds, objectKinds.length, extraKinds.length);
                            System.arraycopy(objectValues, 0, mergedValues, 0, objectValues.length);
                            System.arraycopy(extraValues, 0, mergedValues, objectValues.length, extraValues.length);
                            for (int i = 0; i < extraKinds.length; i++) {
                                short segment = extraSegmentIds[i];
                                // Example: with 10 regular objects, extra 2 writes 4096 + 12 =
                                // 4108, and 4108 & 0x7ff gives back 12, the merged index; a
                                // segment named by two extras keeps the later one.
                                segmentObjects[segment] = (short) (4096 + objectKinds.length + i);
                                kinds[extraCount] = 0;
                                segmentIds[extraCount] = segment;
                                indices[extraCount] = segmentObjects[segment] & 0x7ff;
                                extraCount++;
                            }
                            // Copies the used part of the scratch arrays into arrays that are
                            // exactly extraCount long.
                            extraTypes = new int[extraCount];
                            extraSegments = new int[extraCount];
                            extraIndices = new int[extraCount];
                            for (int i = 0; i < extraCount; i++) {
                                extraTypes[i] = kinds[i];
                                extraSegments[i] = segmentIds[i];
                                extraIndices[i] = indices[i];
                            }
                            // Swaps in the merged arrays and nulls the extra arrays, so another
                            // pass through step 3 only merges again if the new record supplies
                            // extras.
                            objectKinds = mergedKinds;
                            objectValues = mergedValues;
                            extraKinds = null;
                            extraSegmentIds = null;
                            extraValues = null;
                        }
                        // One byte per segment, the last part of the segment block.
                        segmentShades = new byte[segmentCount];
                        for (int i = 0; i < segmentCount; i++) {
                            segmentShades[i] = (byte) SoundManager.readUnsignedByte();
                        }
                        // Six slots beyond the scenery count.
                        images = new Image[sceneryCount + 6][];
                        imageData = new byte[sceneryCount + 6][];
                        (viewDistances = new int[4])[0] = 280;
                        // Presets 0 and 1 are equal, and presets 2 and 3 step the distance and
                        // height down while raising the tilt.
                        viewDistances[1] = 280;
                        viewDistances[2] = 260;
                        viewDistances[3] = 250;
                        (viewHeights = new int[4])[0] = 128;
                        viewHeights[1] = 128;
                        viewHeights[2] = 120;
                        viewHeights[3] = 115;
                        (viewTilts = new int[4])[0] = 0;
                        viewTilts[1] = 0;
                        viewTilts[2] = 10;
                        viewTilts[3] = 20;
                        // Closes the resource on success; the catch path closes it as well
                        // before ending the step.
                        SoundManager.close();
                        break;
                    } catch (Exception e) {
                        SoundManager.close();
                        break;
                    }
                }
            case 5:
                {
                    SoundManager.openResource("/4");
                    // Needs trackParams from step 3; the id picks which image of this resource
                    // becomes the background.
                    backgroundImage = SoundManager.readImage(trackParams[0]);
                    SoundManager.close();
                    break;
                }
            case 8:
                // Race setup runs twice, with false here and with true at step 19, once the
                // sprites and actors exist.
                setupRace(false);
                break;
            case 9:
                // Flags sprites 0 and 5 so that step 12 creates them; step 14 then relies on both.
                spriteNeeded[0] = true;
                break;
            case 10:
                spriteNeeded[5] = true;
                break;
            case 11:
                {
                    // The player starts on the last segment at offset 1023 with no lateral shift
                    // and zero speed.
                    player = new Actor3(0);
                    // placeRacer returns the sprite index later used as playerSlot.
                    playerSlot = placeRacer(selectionTable[selections[0]][0], player);
                    player.segment = segmentCount - 1;
                    player.segmentOffset = 1023;
                    player.lateral = 0;
                    // The previous-position fields copy the current ones, so the previous and
                    // current positions start out equal.
                    player.prevSegment = player.segment;
                    player.prevSegmentOffset = player.segmentOffset;
                    player.prevLateral = player.lateral;
                    player.speed = 0;
                    Actor3.controlMode = 1;
                    player.isPlayer = true;
                    Actor3.followIndex = -1;
                    int slot = playerSlot;
                    // Flags the player's sprite as well; step 12 loads it from the resource opened
                    // at the end of this step.
                    spriteNeeded[slot] = true;
                    // Two marker actors are created in every mode, but step 15 attaches them only
                    // when there are opponents.
                    markers = new Actor3[2];
                    for (int i = 0; i < 2; i++) {
                        markers[i] = new Actor3(4);
                    }
                    if (hasOpponents) {
                        (rival = new Actor3(1)).copyFrom(player);
                        // The rival copies the player and then halves stat 5; for example 40
                        // becomes 20.
                        rival.stats[5] >>= 1;
                    }
                    // Leaves resource /8 open for the repeated runs of step 12, which closes it
                    // after the last index.
                    spriteLoadIndex = 0;
                    SoundManager.openResource("/8");
                    break;
                }
            case 12:
                // Creates only the flagged sprites; for the seven indices this step runs seven
                // times in all.
                if (spriteNeeded[spriteLoadIndex]) {
                    int index = spriteLoadIndex;
                    sprites[index] = createSprite(index, false);
                }
                if (++spriteLoadIndex >= 7) {
                    spriteLoadIndex = 0;
                    SoundManager.close();
                    break;
                }
                // Repeat this step until every sprite has been handled.
                loadingStep--;
                // Stepping loadingStep back counters the advance to the next step, so step 12 runs
                // again until spriteLoadIndex reaches 7.
                break;
            case 14:
                // Sprites 0 and 5 must have been created in step 12; this step would throw if
                // either flag had been left unset.
                sprites[0].setAnimation(0, 0, -1, -1);
                sprites[0].prepare();
                sprites[5].setAnimation(0, 0, -1, -1);
                sprites[5].prepare();
                currentSprite = sprites[5];
                // Actor3 keeps static references to the overlay, player and base sprites, so later
                // actor code reads them from these fields.
                Actor3.overlaySprite = sprites[5];
                Actor3.playerSprite = sprites[playerSlot];
                Actor3.baseSprite = sprites[0];
                break;
            case 15:
                if (hasOpponents) {
                    // Pick a random variant that differs from the player's.
                    int variant;
                    // On a clash the variant moves up by one and wraps around; with 4 variants and
                    // playerVariant 3, a draw of 3 becomes (3 + 1) % 4 = 0.
                    if ((variant = SoundManager.randomInt(0, player.variantCount)) == playerVariant) {
                        variant = (variant + 1) % player.variantCount;
                    }
                    Actor2 sprite = sprites[playerSlot];
                    sprites[playerSlot].setVariant(variant);
                    sprite.setAnimation(variant, 0, -1, -1);
                    // The markers are attached while the player's sprite shows the other variant.
                    attachMarker(0, playerSlot, 2, 3);
                    attachMarker(1, playerSlot, 3, 3);
                }
                break;
            case 16:
                {
                    // Runs after step 15 and sets the player's sprite back to playerVariant before
                    // preparing it.
                    Actor2 sprite = sprites[playerSlot];
                    int variant = playerVariant;
                    sprite.setVariant(variant);
                    sprite.setAnimation(variant, 0, -1, -1);
                    sprite.prepare();
                    break;
                }
            case 19:
                // Second setup pass; the player, rival and sprites it can use are all in place by
                // now.
                setupRace(true);
                break;
            case 21:
                fixedScale = 4096;
                break;
            case 22:
                {
                    SoundManager.openResource("/11");
                    // Loads image set 0 from resource /11 with the flag set to true; the resource
                    // is closed right after.
                    loadImageSet(0, true);
                    SoundManager.close();
                    break;
                }
            case 23:
                // Runs after every resource read is done.
                SoundManager.releaseResources();
                break;
            case 24:
                // Frees the loading data and drops the sprite flags; no earlier step may run again
                // after this one.
                freeLoadingData();
                spriteNeeded = null;
                break;
            case 26:
                // The only step that ends loading; every other step number returns true.
                return false;
            default:
                break;
        }
        return true;
    }
}
