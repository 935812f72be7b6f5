/*
 * Runs a numbered, step-by-step setup sequence for a race, one step per call to runStep, with all
 * results kept in static fields that later steps and other classes read. Step 3 parses one track
 * entry from a packed resource: colours, grid sizes, edge pairs, shape groups, frame tables and
 * per-segment angle data. Later steps load the backdrop and sprite sets, build the player and
 * traffic vehicles, and pick palettes. The steps depend on each other's output. Step 1 must
 * precede 9 to 12, step 3 must precede 5 and 11, step 11 opens the stream that step 12 closes, and
 * step 12 must finish before 14.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds no per-instance state in the shown code; every field is static, so each value set by one
 * setup step stays visible to all later steps and to other classes.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    private static int[] buttonIds;

    private static int[][] tileMap;

    /**
     * Only row saveBuffer[0], column 0 is read here, and it is passed to loadLevelHeader in step
     * 11.
     */
    private static int[][] levelGrid;

    static Graphics backGraphics = null;
    static byte[] keyStates;
    private static boolean paused2 = false;
    private static byte frameCounter2;
    /**
     * Its first byte selects the levelGrid row used when the player is built in step 11.
     */
    private static byte[] saveBuffer;
    /**
     * Chooses lapIndex in step 3: 0, 3 and 4 give 7, while 1 and 2 give 0.
     */
    static int difficulty;
    static int canvasHeight;
    static SpriteSet[] spriteSets;
    private static byte[][] animFrames;
    private static Image[][] carImages;
    static SpriteSet[] textRenderers;
    private static SpriteSet focusLayer;
    /**
     * Allocated with seven slots in step 3, which writes indexes 0 and 2 to 6. Index 0 is later
     * the argument for the backdrop image read in step 5.
     */
    private static int[] barHeights;
    private static Image backdropImage;
    private static int colorPrimary;
    private static int colorSecondary;
    private static int colorAccent;
    /**
     * Read as a plain short, unlike the other colour fields, which are packed opaque RGB values.
     */
    private static int colorShadow;
    private static int colorHighlight;
    private static int colorBorder;
    static int columnCount;
    static int rowCount;
    /**
     * Taken from bits 4 to 6 of one flags byte, so it ranges from 0 to 7. It is a divisor when
     * halfWidth is computed.
     */
    static byte stripeDivisions;
    static int halfWidth;
    static int halfOffset;
    private static int bitCount;
    /**
     * Low four bits of the same flags byte; bitCount counts how many of its lowest stripeDivisions
     * bits are set.
     */
    private static int flagMask;
    /**
     * Holds the count of entries in the per-segment tables (angleX, angleY, angleDepth, indexMap,
     * cellBytes) once step 3 completes.
     */
    static int segmentCount;
    static int[] angleX;
    static int[] angleY;
    static byte[] angleDepth;
    /**
     * Also sets the number of rows in Vehicle.gridSlots, which is lapIndex plus one.
     */
    static int lapIndex;
    private static int groupCount;
    private static byte[] animData;
    private static short[][][] groupShapes;
    static short[][] groupPoints;
    private static int slotCount;
    private static int[] colorTable;
    private static int[][] blockTable;
    private static byte[] patternFlags;
    private static short[][] edgeA;
    /**
     * Each non-null entry has three shorts: two read from the resource and a third that starts at
     * 0.
     */
    static short[][] edgeB;
    private static int[] edgeWeight;
    /**
     * Has one value per edge pair, index-aligned with edgeA, edgeB and edgeWeight.
     */
    static int[] edgeCost;
    private static int linkCount;
    /**
     * These three arrays are rebuilt only when the first track entry carries pending frames.
     * Otherwise they keep whatever they held before.
     */
    static int[] linkIndex;
    private static int[] linkFrom;
    private static int[] linkTo;
    private static int frameTotal;
    /**
     * After step 3 this is frameTotal entries long, plus any pending frames appended at its end.
     * frameTimes keeps the same length and order.
     */
    static byte[] frameIds;
    static short[] frameTimes;
    /**
     * Filled only from the first entry's pair list and cleared to null once merged into frameIds
     * and frameTimes.
     */
    private static byte[] pendingIds;
    private static short[] pendingFrom;
    private static short[] pendingTimes;
    /**
     * Each entry starts as a raw short per segment. Segments that are named by a pending frame are
     * overwritten with 4096 plus that frame's position in the merged frame table.
     */
    static short[] indexMap;
    static byte[] cellBytes;
    static int[] healthBars;
    static int[] levelStars;
    static int[] slotY;
    static int[] ammoBars;
    static int[] angles;
    static int[] dists;
    static int[] offsets;
    static int[] slotAngle;
    private static int[] lanePositions;
    private static int[] laneSpeeds;
    private static int[] laneStates;
    private static int[] laneTimers;
    private static short[] edgeShorts;
    private static Vehicle[][] laneLists;
    private static short[] laneSorted;
    private static Vehicle[][] laneSegments;
    private static int cameraX;
    private static int[] cameraStarts;
    private static int[] cameraEnds;
    private static int[] cameraSteps;
    private static int playerX;
    private static int darkAlpha;
    private static int lightAlpha;
    private static int pathCount;
    private static int[] paletteColors;
    private static short[] pathStarts;
    private static short[] pathEnds;
    private static int evenStripeColor;
    private static int oddStripeColor;
    private static int fillColor;
    private static int markerAltColor;
    private static int[] buttonX;
    private static int[] buttonY;
    private static int[] buttonOffset;
    private static int activeLayerIndex;
    /**
     * Cursor for step 12, which loads one sprite slot per call. It wraps to 0 after slot 6.
     */
    private static int activeSlot;
    static Vehicle player;
    static Vehicle cursorSprite;
    private static Vehicle[] traffic;
    /**
     * True when lapIndex is positive. It decides whether step 11 creates cursorSprite and whether
     * step 15 does anything.
     */
    private static boolean hasOverlay;
    /**
     * Seven flags, one per spriteSets slot, that step 12 checks. Step 1 creates it all false;
     * steps 9, 10 and 11 set slots 0, 5 and the player's layer; step 24 drops it.
     */
    private static boolean[] slotEnabled;
    /**
     * Selects which entry of resource /2 step 3 parses.
     */
    private static int cardCost;
    /**
     * Palette index kept for the player's layer in step 16; step 15 avoids it when choosing a
     * random palette.
     */
    private static int selectedOption;

    /**
     * Runs one setup step and returns true, except for step 26, which returns false. Numbers with
     * no case, such as 4, 6, 7, 13, 17, 18, 20 and 25, do nothing and also return true. Each step
     * relies on state left by earlier steps, so the calls must follow the numeric order the cases
     * assume.
     */
    private static boolean runStep(int step) {
        switch (step) {
            case 1:
                textRenderers[0].releaseBuffers();
                // Recreated all false on every run, so only slots that steps 9 to 11 enable later
                // get loaded in step 12.
                slotEnabled = new boolean[7];
                System.gc();
                ResourceManager.openResource("/7");
                ResourceManager.loadEntryTable(0, 0);
                ResourceManager.release();
                break;
            case 2:
                ResourceManager.openResource("/10");
                ResourceManager.loadSound(1);
                ResourceManager.loadSound(2);
                // The calls load in a fixed order, with the -1 arguments filling positions between
                // the numbered sounds.
                ResourceManager.loadSound(-1);
                ResourceManager.loadSound(-1);
                ResourceManager.loadSound(-1);
                ResourceManager.loadSound(-1);
                ResourceManager.loadSound(-1);
                ResourceManager.loadSound(-1);
                ResourceManager.loadSound(-1);
                ResourceManager.loadSound(6);
                ResourceManager.loadSound(9);
                ResourceManager.loadSound(4);
                ResourceManager.loadSound(8);
                ResourceManager.release();
                // All per-lane and camera arrays are allocated here with six or seven slots. Later
                // steps and other code index them without null checks, so step 2 must run before
                // them.
                healthBars = new int[6];
                levelStars = new int[7];
                slotY = new int[7];
                ammoBars = new int[7];
                angles = new int[6];
                dists = new int[6];
                offsets = new int[6];
                slotAngle = new int[6];
                lanePositions = new int[7];
                laneSpeeds = new int[6];
                laneStates = new int[7];
                laneTimers = new int[7];
                edgeShorts = new short[6];
                laneLists = new Vehicle[6][10];
                laneSorted = new short[6];
                laneSegments = new Vehicle[6][10];
                cameraStarts = new int[7];
                cameraEnds = new int[7];
                cameraSteps = new int[7];
                cameraX = 113;
                break;
            case 3:
                // Parse the entry selected by cardCost from resource /2
                int cost = cardCost;
                // Set only while reading the first entry; it later says how many extra segment
                // blocks to skip before the real segment table.
                int extraCount = 0;
                try {
                    ResourceManager.openResource("/2");
                    ResourceManager.seekEntry(cost);
                    int entryTotal = ResourceManager.readByte();
                    for (int idx = 0; idx < entryTotal; idx++) {
                        // Both branches consume the same 14 header bytes. The first entry also
                        // pulls extraCount out of byte 8.
                        if (idx == 0) {
                            ResourceManager.skipBytes(7);
                            extraCount = ResourceManager.readByte();
                            ResourceManager.skipBytes(6);
                        } else {
                            ResourceManager.skipBytes(14);
                        }
                        // Each entry has a count byte followed by that many 5-byte records, all
                        // skipped.
                        ResourceManager.skipBytes(ResourceManager.readByte() * 5);
                        int pairCount = ResourceManager.readShort();
                        // Each pair record is 4 bytes: an id byte, a source byte and a time short.
                        // That is why other entries skip pairCount << 2 bytes. Only the first
                        // entry's pairs are kept.
                        if (idx == 0 && pairCount > 0) {
                            pendingIds = new byte[pairCount];
                            pendingFrom = new short[pairCount];
                            pendingTimes = new short[pairCount];
                            for (int j = 0; j < pairCount; j++) {
                                pendingIds[j] = (byte) ResourceManager.readByte();
                                pendingFrom[j] = (short) ResourceManager.readByte();
                                pendingTimes[j] = (short) ResourceManager.readShort();
                            }
                        } else {
                            ResourceManager.skipBytes(pairCount << 2);
                        }
                    }
                    // The fields below are read in strict file order. The unused readByte and
                    // readShort calls advance past bytes that this step ignores, so removing any
                    // of them would shift every later field.
                    barHeights = new int[7];
                    barHeights[0] = ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    // The three bytes are combined as red, green and blue under an opaque alpha.
                    // For example, 0x12, 0x34, 0x56 gives 0xFF123456.
                    colorPrimary = 0xff000000 | ResourceManager.readByte() << 16 | (ResourceManager.readByte() & 0xff) << 8
                            | ResourceManager.readByte() & 0xff;
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    colorSecondary = 0xff000000 | ResourceManager.readByte() << 16 | (ResourceManager.readByte() & 0xff) << 8
                            | ResourceManager.readByte() & 0xff;
                    colorAccent = 0xff000000 | ResourceManager.readByte() << 16 | (ResourceManager.readByte() & 0xff) << 8
                            | ResourceManager.readByte() & 0xff;
                    colorShadow = ResourceManager.readShort();
                    barHeights[2] = ResourceManager.readByte();
                    barHeights[3] = ResourceManager.readByte();
                    barHeights[4] = ResourceManager.readShort();
                    barHeights[5] = ResourceManager.readShort();
                    barHeights[6] = ResourceManager.readShort();
                    colorHighlight = 0xff000000 | ResourceManager.readByte() << 16 | (ResourceManager.readByte() & 0xff) << 8
                            | ResourceManager.readByte() & 0xff;
                    colorBorder = 0xff000000 | ResourceManager.readByte() << 16 | (ResourceManager.readByte() & 0xff) << 8
                            | ResourceManager.readByte() & 0xff;
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    columnCount = ResourceManager.readShort();
                    rowCount = ResourceManager.readShort();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    byte flagsByte;
                    // Bits 4 to 6 give stripeDivisions and the low four bits give flagMask. For
                    // example, a flags byte of 0x45 gives 4 divisions and a mask of 5.
                    stripeDivisions = (byte) (((flagsByte = (byte) ResourceManager.readByte()) & 0x70) >> 4);
                    flagMask = (byte) (flagsByte & 0xf);
                    // halfWidth is twice columnCount split evenly over the divisions. halfOffset
                    // then centres that span: with columnCount 100 and 4 divisions, halfWidth is
                    // 50 and halfOffset is -100 + 25 = -75. A zero division count throws here and
                    // ends the step through the catch below.
                    halfOffset = -((halfWidth = (columnCount << 1) / stripeDivisions) * stripeDivisions) / 2 + halfWidth / 2;
                    bitCount = 0;
                    // Counts the set mask bits within the first stripeDivisions positions. With
                    // mask 5 (binary 0101) and 4 divisions, bitCount becomes 2.
                    for (int idx = 0; idx < stripeDivisions; idx++) {
                        if ((flagMask >> idx & 1) == 1) {
                            bitCount++;
                        }
                    }
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readByte();
                    ResourceManager.readShort();
                    ResourceManager.readShort();
                    ResourceManager.readShort();
                    evenStripeColor = 0xff000000 | ResourceManager.readByte() << 16 | (ResourceManager.readByte() & 0xff) << 8
                            | ResourceManager.readByte() & 0xff;
                    oddStripeColor = 0xff000000 | ResourceManager.readByte() << 16 | (ResourceManager.readByte() & 0xff) << 8
                            | ResourceManager.readByte() & 0xff;
                    fillColor = 0xff000000 | ResourceManager.readByte() << 16 | (ResourceManager.readByte() & 0xff) << 8
                            | ResourceManager.readByte() & 0xff;
                    markerAltColor = 0xff000000 | ResourceManager.readByte() << 16 | (ResourceManager.readByte() & 0xff) << 8
                            | ResourceManager.readByte() & 0xff;
                    playerX = ResourceManager.readShort();
                    ResourceManager.readByte();
                    darkAlpha = ResourceManager.readByte();
                    lightAlpha = ResourceManager.readByte();
                    // With no paths, the three path arrays are set to null rather than left from a
                    // previous track, so readers must check for null.
                    if ((pathCount = ResourceManager.readByte()) != 0) {
                        paletteColors = new int[pathCount];
                        pathStarts = new short[pathCount];
                        pathEnds = new short[pathCount];
                        for (int idx = 0; idx < pathCount; idx++) {
                            paletteColors[idx] = 0xff000000 | ResourceManager.readByte() << 16 | (ResourceManager.readByte() & 0xff) << 8
                                    | ResourceManager.readByte() & 0xff;
                            pathStarts[idx] = (short) ResourceManager.readShort();
                            pathEnds[idx] = (short) ResourceManager.readShort();
                        }
                    } else {
                        paletteColors = null;
                        pathStarts = null;
                        pathEnds = null;
                    }
                    int pairTotal;
                    // When pairTotal is 0 or less, the four edge arrays keep their previous
                    // contents. Only carImages and animFrames sizing below still uses pairTotal.
                    if ((pairTotal = ResourceManager.readShort()) > 0) {
                        edgeWeight = new int[pairTotal];
                        edgeCost = new int[pairTotal];
                        edgeA = new short[pairTotal][];
                        edgeB = new short[pairTotal][];
                        for (int idx = 0; idx < pairTotal; idx++) {
                            // 255 marks an absent value
                            int rawA;
                            int ea = (rawA = ResourceManager.readByte()) == 255 ? -1 : rawA;
                            int rawB;
                            int eb = (rawB = ResourceManager.readByte()) == 255 ? -1 : rawB;
                            int rawC;
                            int ec = (rawC = ResourceManager.readByte()) == 255 ? -1 : rawC;
                            int rawD;
                            int ed = (rawD = ResourceManager.readByte()) == 255 ? -1 : rawD;
                            // A half is stored only when both of its values are present; otherwise
                            // that slot of edgeA or edgeB stays null.
                            if (ea >= 0 && eb >= 0) {
                                edgeA[idx] = new short[2];
                                edgeA[idx][0] = (short) ea;
                                edgeA[idx][1] = (short) eb;
                            }
                            if (ec >= 0 && ed >= 0) {
                                edgeB[idx] = new short[3];
                                edgeB[idx][0] = (short) ec;
                                edgeB[idx][1] = (short) ed;
                                edgeB[idx][2] = 0;
                            }
                            edgeWeight[idx] = ResourceManager.readShort();
                            edgeCost[idx] = ResourceManager.readShort();
                        }
                    }
                    if ((groupCount = ResourceManager.readShort()) > 0) {
                        animData = new byte[groupCount];
                        groupShapes = new short[groupCount][][];
                        groupPoints = new short[groupCount][];
                        for (int idx = 0; idx < groupCount; idx++) {
                            int pointCount;
                            // pointCount counts pairs, so it reads twice as many shorts. A zero
                            // count leaves groupPoints[idx] null.
                            if ((pointCount = ResourceManager.readByte()) > 0) {
                                groupPoints[idx] = new short[pointCount << 1];
                                for (int j = 0; j < groupPoints[idx].length; j++) {
                                    groupPoints[idx][j] = (short) ResourceManager.readShort();
                                }
                            }
                            // Number of shapes in this group. Each shape starts with a kind byte
                            // stored at index 0.
                            animData[idx] = (byte) ResourceManager.readByte();
                            groupShapes[idx] = new short[animData[idx]][];
                            for (int j = 0; j < animData[idx]; j++) {
                                byte kind;
                                // Kind 0 carries three byte values, kinds 1 and 3 carry four
                                // shorts, and kind 2 carries six shorts. Any other kind leaves
                                // that shape entry null.
                                if ((kind = (byte) ResourceManager.readByte()) == 0) {
                                    groupShapes[idx][j] = new short[4];
                                    groupShapes[idx][j][0] = (short) kind;
                                    groupShapes[idx][j][1] = (short) ResourceManager.readByte();
                                    groupShapes[idx][j][2] = (short) ResourceManager.readByte();
                                    groupShapes[idx][j][3] = (short) ResourceManager.readByte();
                                } else if (kind == 1) {
                                    groupShapes[idx][j] = new short[5];
                                    groupShapes[idx][j][0] = (short) kind;
                                    groupShapes[idx][j][1] = (short) ResourceManager.readShort();
                                    groupShapes[idx][j][2] = (short) ResourceManager.readShort();
                                    groupShapes[idx][j][3] = (short) ResourceManager.readShort();
                                    groupShapes[idx][j][4] = (short) ResourceManager.readShort();
                                } else if (kind == 2) {
                                    groupShapes[idx][j] = new short[7];
                                    groupShapes[idx][j][0] = (short) kind;
                                    groupShapes[idx][j][1] = (short) ResourceManager.readShort();
                                    groupShapes[idx][j][2] = (short) ResourceManager.readShort();
                                    groupShapes[idx][j][3] = (short) ResourceManager.readShort();
                                    groupShapes[idx][j][4] = (short) ResourceManager.readShort();
                                    groupShapes[idx][j][5] = (short) ResourceManager.readShort();
                                    groupShapes[idx][j][6] = (short) ResourceManager.readShort();
                                } else if (kind == 3) {
                                    groupShapes[idx][j] = new short[5];
                                    groupShapes[idx][j][0] = (short) kind;
                                    groupShapes[idx][j][1] = (short) ResourceManager.readShort();
                                    groupShapes[idx][j][2] = (short) ResourceManager.readShort();
                                    groupShapes[idx][j][3] = (short) ResourceManager.readShort();
                                    groupShapes[idx][j][4] = (short) ResourceManager.readShort();
                                }
                            }
                        }
                    }
                    if ((slotCount = ResourceManager.readShort()) > 0) {
                        colorTable = new int[slotCount];
                        patternFlags = new byte[slotCount];
                        blockTable = new int[slotCount][2];
                        for (int idx = 0; idx < slotCount; idx++) {
                            colorTable[idx] = ResourceManager.readShort();
                            patternFlags[idx] = (byte) ResourceManager.readByte();
                            for (int j = 0; j < 2; j++) {
                                // Each slot carries two opaque RGB colours built the same way as
                                // the other colour fields.
                                blockTable[idx][j] = 0xff000000 | ResourceManager.readByte() << 16
                                        | (ResourceManager.readByte() & 0xff) << 8 | ResourceManager.readByte() & 0xff;
                            }
                        }
                    }
                    if ((frameTotal = ResourceManager.readShort()) > 0) {
                        frameIds = new byte[frameTotal];
                        frameTimes = new short[frameTotal];
                        for (int idx = 0; idx < frameTotal; idx++) {
                            frameIds[idx] = (byte) ResourceManager.readByte();
                            frameTimes[idx] = (short) ResourceManager.readShort();
                        }
                    }
                    // A difficulty value outside 0 to 4 leaves lapIndex unchanged from before.
                    switch (difficulty) {
                        case 0:
                            lapIndex = 7;
                            break;
                        case 1:
                        case 2:
                            lapIndex = 0;
                            break;
                        case 3:
                            lapIndex = 7;
                            break;
                        case 4:
                            lapIndex = 7;
                            break;
                    }
                    hasOverlay = lapIndex > 0;
                    // The extra last row is never filled by the loop below, so it stays all zeros.
                    Vehicle.gridSlots = new int[lapIndex + 1][];
                    for (int idx = 0; idx < lapIndex + 1; idx++) {
                        Vehicle.gridSlots[idx] = new int[3];
                    }
                    for (int idx = 0; idx < lapIndex; idx++) {
                        if (idx < 3) {
                            // The first three rows get 30 * scale >> 7 and the rest get 20 * scale
                            // >> 7. With scale 128 these give 30 and 20. Element 2 records the
                            // row's own index.
                            Vehicle.gridSlots[idx][1] = 30 * Vehicle.scale >> 7;
                        } else {
                            Vehicle.gridSlots[idx][1] = 20 * Vehicle.scale >> 7;
                        }
                        Vehicle.gridSlots[idx][0] = Vehicle.gridSlots[idx][1];
                        Vehicle.gridSlots[idx][2] = idx;
                    }
                    // A single byte is skipped here. Then each extra block is a short count
                    // followed by count 5-byte records; segmentCount only holds these counts
                    // temporarily before the real table size is read.
                    ResourceManager.readByte();
                    for (int idx = 0; idx < extraCount; idx++) {
                        ResourceManager.skipBytes((segmentCount = ResourceManager.readShort()) * 5);
                    }
                    angleX = new int[segmentCount = ResourceManager.readShort()];
                    angleY = new int[segmentCount];
                    angleDepth = new byte[segmentCount];
                    for (int idx = 0; idx < segmentCount; idx++) {
                        // Each packed value holds two signed 5-bit angles and a 6-bit depth
                        int packed;
                        int sx;
                        // Bits 11 to 15 give a 5-bit value, made signed by subtracting 32 above
                        // 15, so the range is -16 to 15. It is then scaled by 2048 and divided by
                        // 360 with truncation. For example, 31 becomes -1 and gives -2048 / 360 =
                        // -5, while 3 gives 6144 / 360 = 17.
                        if ((sx = (packed = ResourceManager.readShort()) >> 11 & 0x1f) > 15) {
                            sx -= 32;
                        }
                        angleX[idx] = (sx << 11) / 360;
                        int sy;
                        // Bits 6 to 10 use the same sign rule and scaling; the low six bits become
                        // angleDepth, from 0 to 63.
                        if ((sy = packed >> 6 & 0x1f) > 15) {
                            sy -= 32;
                        }
                        angleY[idx] = (sy << 11) / 360;
                        angleDepth[idx] = (byte) (packed & 63);
                    }
                    indexMap = new short[segmentCount];
                    linkCount = 0;
                    int[] srcIds = new int[segmentCount];
                    int[] srcLanes = new int[segmentCount];
                    int[] srcIdx = new int[segmentCount];
                    for (int idx = 0; idx < segmentCount; idx++) {
                        short pendingId = (short) ResourceManager.readShort();
                        indexMap[idx] = pendingId;
                    }
                    // Append the pending frames to the frame tables and remap the affected segments
                    if (pendingIds != null) {
                        byte[] newFrameIds = new byte[frameIds.length + pendingIds.length];
                        short[] newFrameTimes = new short[frameTimes.length + pendingTimes.length];
                        System.arraycopy(frameIds, 0, newFrameIds, 0, frameIds.length);
                        System.arraycopy(pendingIds, 0, newFrameIds, frameIds.length, pendingIds.length);
                        System.arraycopy(frameTimes, 0, newFrameTimes, 0, frameTimes.length);
                        System.arraycopy(pendingTimes, 0, newFrameTimes, frameTimes.length, pendingTimes.length);
                        for (int idx = 0; idx < pendingIds.length; idx++) {
                            short pendingId = pendingFrom[idx];
                            // This sets bit 12 on top of the frame's index in the merged table,
                            // which the 0x7ff mask below strips again. For example, with 10
                            // existing frames the first pending frame maps to 4106, and the link
                            // records 10.
                            indexMap[pendingId] = (short) (4096 + frameIds.length + idx);
                            srcIds[linkCount] = 0;
                            srcLanes[linkCount] = pendingId;
                            srcIdx[linkCount] = indexMap[pendingId] & '\u07ff';
                            linkCount++;
                        }
                        // The link arrays are sized to exactly the pending frames, copied from the
                        // scratch arrays, which were sized by segmentCount.
                        linkIndex = new int[linkCount];
                        linkFrom = new int[linkCount];
                        linkTo = new int[linkCount];
                        for (int idx = 0; idx < linkCount; idx++) {
                            linkIndex[idx] = srcIds[idx];
                            linkFrom[idx] = srcLanes[idx];
                            linkTo[idx] = srcIdx[idx];
                        }
                        // The frame tables are swapped only after indexMap and the links have been
                        // computed from the old frameIds length.
                        frameIds = newFrameIds;
                        frameTimes = newFrameTimes;
                        pendingIds = null;
                        pendingFrom = null;
                        pendingTimes = null;
                    }
                    cellBytes = new byte[segmentCount];
                    for (int idx = 0; idx < segmentCount; idx++) {
                        cellBytes[idx] = (byte) ResourceManager.readByte();
                    }
                    // Has six slots beyond one per edge pair; with no edge pairs it still has six.
                    carImages = new Image[pairTotal + 6][];
                    animFrames = new byte[pairTotal + 6][];
                    buttonX = new int[4];
                    buttonX[0] = 300;
                    buttonX[1] = 300;
                    buttonX[2] = 280;
                    buttonX[3] = 270;
                    buttonY = new int[4];
                    buttonY[0] = 108;
                    buttonY[1] = 108;
                    buttonY[2] = 120;
                    buttonY[3] = 115;
                    buttonOffset = new int[4];
                    buttonOffset[0] = 0;
                    buttonOffset[1] = 0;
                    buttonOffset[2] = 10;
                    buttonOffset[3] = 20;
                    ResourceManager.closeStream();
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 5:
                ResourceManager.openResource("/4");
                // Depends on barHeights from step 3; without it this throws.
                backdropImage = ResourceManager.readImage(barHeights[0]);
                ResourceManager.closeStream();
                break;
            case 8:
                preloadSprites(false);
                break;
            case 9:
                slotEnabled[0] = true;
                break;
            case 10:
                slotEnabled[5] = true;
                break;
            case 11:
                player = new Vehicle(0);
                // The layer index returned by loadLevelHeader picks which sprite slot belongs to
                // the player and is enabled for loading in step 12.
                activeLayerIndex = loadLevelHeader(levelGrid[saveBuffer[0]][0], player);
                // The player starts on the last segment with progress 1023, and its previous
                // position matches the current one, so nothing moves on the first frame.
                player.segment = segmentCount - 1;
                player.progress = 1023;
                player.lateral = 0;
                player.prevSegment = player.segment;
                player.prevProgress = player.progress;
                player.prevLateral = player.lateral;
                player.speed = 0;
                Vehicle.startPhase = 1;
                player.active = true;
                Vehicle.targetIndex = -1;
                int layerIdx = activeLayerIndex;
                slotEnabled[layerIdx] = true;
                traffic = new Vehicle[2];
                for (int idx = 0; idx < 2; idx++) {
                    traffic[idx] = new Vehicle(4);
                }
                if (hasOverlay) {
                    (cursorSprite = new Vehicle(1)).copyFrom(player);
                    cursorSprite.stats[5] >>= 1;
                }
                activeSlot = 0;
                // This stream stays open on purpose; step 12 reads every enabled slot from it and
                // closes it after slot 6.
                ResourceManager.openResource("/8");
                break;
            case 12:
                // Loads one enabled slot per call; repeats this step until all 7 are done
                if (slotEnabled[activeSlot]) {
                    int slotIdx = activeSlot;
                    spriteSets[slotIdx] = loadSprite(slotIdx, false);
                }
                if (++activeSlot >= 7) {
                    activeSlot = 0;
                    ResourceManager.closeStream();
                    break;
                }
                // frameCounter2 is decremented only while slots remain; after the seventh slot the
                // stream is closed and the counter is left alone.
                frameCounter2--;
                break;
            case 14:
                // Slots 0 and 5 get their frames and drop their buffers here. The player's layer
                // keeps its buffers until step 16, because step 15 may still reload it.
                spriteSets[0].loadFrames(0, 0, -1, -1);
                spriteSets[0].releaseBuffers();
                spriteSets[5].loadFrames(0, 0, -1, -1);
                spriteSets[5].releaseBuffers();
                focusLayer = spriteSets[5];
                Vehicle.effectSprites = spriteSets[5];
                Vehicle.playerSprites = spriteSets[activeLayerIndex];
                Vehicle.commonSprites = spriteSets[0];
                break;
            case 15:
                if (hasOverlay) {
                    // Pick a random palette different from the selected one
                    int cameraIdx;
                    // If the random pick equals the selected palette, it moves to the next one,
                    // wrapping around. For example, with 4 palettes, 2 becomes 3 and 3 becomes 0.
                    if ((cameraIdx = ResourceManager.randomRange(0, player.paletteCount)) == selectedOption) {
                        cameraIdx = (cameraIdx + 1) % player.paletteCount;
                    }
                    SpriteSet layer = spriteSets[activeLayerIndex];
                    spriteSets[activeLayerIndex].setCurrentPalette(cameraIdx);
                    layer.loadFrames(cameraIdx, 0, -1, -1);
                    loadSpriteFrames(0, activeLayerIndex, 2, 3);
                    loadSpriteFrames(1, activeLayerIndex, 3, 3);
                }
                break;
            case 16:
                // Sets the player's layer back to selectedOption after step 15 may have loaded
                // another palette, then frees its buffers.
                SpriteSet layer = spriteSets[activeLayerIndex];
                int selected = selectedOption;
                layer.setCurrentPalette(selected);
                layer.loadFrames(selected, 0, -1, -1);
                layer.releaseBuffers();
                break;
            case 19:
                preloadSprites(true);
                break;
            case 21:
                canvasHeight = 4096;
                break;
            case 22:
                ResourceManager.openResource("/11");
                storeSprite(0, true);
                ResourceManager.closeStream();
                break;
            case 23:
                ResourceManager.stopAll();
                break;
            case 24:
                resetGame();
                // After this, steps 9 to 12 need step 1 to run again, because they index
                // slotEnabled.
                slotEnabled = null;
                break;
            case 26:
                // Only this step returns false.
                return false;
        }
        return true;
    }
}
