/**
 * Renders one row of the road scene and loads per-car tuning records. drawCell picks a row slot,
 * projects its geometry through focalLength onto a 240-wide view centred at x 120 below horizonY,
 * and draws a lane strip, face shapes and packed per-column entries. It may also arm an anchor
 * from eventList for the player's segment. loadRecords reads every car's record once from resource
 * "/13" into cellTable and recordCurves, and initRecord copies one record into a Car. The row
 * arrays (lineIds, depths, cellOrder, height, clipRight, ammo2, flagBytes, sectorLimits) are
 * shared static state and must be filled before drawCell runs.
 */
public final class GameScreen extends BaseCanvas implements Renderable {

    private static byte[] byteBuffer;
    private static int[] rawData;
    private static int[] itemCosts = {39, 38};
    private static int[] lookupTable;
    private static boolean gameOver, cancelKey;
    private static boolean fireKey, brakeKey;
    private static int cullDepth, focusIndex;
    private static boolean chaseFlag;
    private static int[] eventList; // 事件列表
    /**
     * One row of 21 ints per car, filled by loadRecords; column 20 always holds 300.
     */
    private static int[][] cellTable;
    private static int[][] gridValues;
    private static short[][] faceTable;
    static short[] cellShapes;
    private static int[] clipRight;
    private static short[] accumulatorValues;
    /**
     * Per car, [0] is a speed curve and [1] a ratio curve, each with a leading 0 ahead of the
     * values read.
     */
    private static int[][][] recordCurves;
    /**
     * Running maxima over all cars, updated in loadRecords and never reset, so they only grow.
     */
    private static int maxPower, maxGrip;
    private static int maxSpan, bonusValue;
    static int[] palette, lineIds;
    private static SpriteSheet[] fonts;
    static SpriteSheet[] sprites;
    static int focalLength;
    static int horizonY, columns2, laneWidth;
    static int[] ammo2, cellOrder, depths, height;
	static int[] sectorLimits;
    static int[] cellFlags;
   
    private static int bonusIndex, fadeStart;
    static byte bankLevels;
    static byte[] flagBytes;
   
    static final int unit = MathUtil.toFixed(100);

    static Car player;
    static int mode;
    private static int currentLevel2;
    private static int baseZ, anchorX2, anchorY2, duration, pulseRate;
    private static boolean hasAnchor;

    private static short screenLayouts[][][];

    private static void drawCell(boolean bool, int i) {
        // With bool true, i in 0..6 maps to slot 6 - i; with bool false it maps to 14 - i, and
        // that slot is skipped when its line id already appears in slots 0..6.
        int j = (bool ? 0 : 8) + 7 - 1 - i;
        if (!bool) {
            for (int k = 0; k < 7; k++) {
                if (lineIds[j] == lineIds[k]) {
                    return;
                }
            }
        }
        int l = j;
        
        // Clips drawing horizontally to this slot's right edge; the full clip is restored only at
        // the end of the method, and not on the early returns.
        lineTo(BaseCanvas.getClipStart(), clipRight[l]);
        if (BaseCanvas.depthOf(ammo2[l]) >= cullDepth) {
            return;
        }
        int i1 = lineIds[l];
        int j1 = depths[l];
        // Fade factor from 0 to 256 across depths fadeStart..7168, e.g. fadeStart 4096 and depth
        // 5632 give 1536*256/3072 = 128.
        int k1 = j1 > fadeStart ? ((j1 - fadeStart) << 8)
                              / (7168 - fadeStart) : 0;
        // Line id 0 past depth 200 gets a white strip, blended by the fade factor, drawn as a
        // trapezoid of two triangles between this slot's depth and a farther depth set by
        // sectorLimits.
        if (i1 == 0 && j1 > 200) {
            int l1 = 0xffffff;
            if (k1 > 0) {
                l1 = blendColor(0, 0xffffff, k1);
            }
            int i2 = bankLevels >> 1;
            int j2 = flagBytes[l] & 1;
            int k2 = flagBytes[l] >> 1 & 1;
            // Lane step is twice laneWidth split over bankLevels; flag bits 0 and 1 pull the left
            // and right edges in by one step.
            int l2 = (laneWidth << 1) / bankLevels;
            int i3 = cellOrder[l] + (i2 - j2) * -l2;
            int j3 = cellOrder[l] + (i2 - k2) * l2;
            int k3 = depths[l] == 0 ? 1 : depths[l];
            // Perspective scale is focalLength in fixed point over depth, and a zero depth is
            // replaced by 1 to avoid dividing by zero.
            int l3 = BaseCanvas.toFixed(focalLength) / k3;
            int i4 = 120 + BaseCanvas.fromFixed(i3 * l3);
            int j4 = 120 + BaseCanvas.fromFixed(j3 * l3);
            int k4 = horizonY - BaseCanvas.fromFixed(height[l] * l3);
            int j5 = depths[l] + BaseCanvas.fromFixed(sectorLimits[l] * 137);
            if (j5 == 0) {
                j5 = 1;
            }
            int k5 = BaseCanvas.toFixed(focalLength) / j5;
            int l5 = 120 + BaseCanvas.fromFixed(i3 * k5);
            int i6 = 120 + BaseCanvas.fromFixed(j3 * k5);
            int j6 = horizonY - BaseCanvas.fromFixed(height[l] * k5);
            BaseCanvas.setColor(l1);
            GameScreen.drawTriangle(i4, k4, l5, j6, i6, j6);
            GameScreen.drawTriangle(i4, k4, i6, j6, j4, k4);
        }
        for (int k1b = 0; k1b < 12; k1b++) {
            if (faceTable[k1b][0] == i1) {
                short word0 = faceTable[k1b][1];
                short word1 = faceTable[k1b][2];
                short word2 = faceTable[k1b][3];
                short word3 = faceTable[k1b][3];
                short word4 = faceTable[k1b][4];
                short word5 = word3;
                short word6 = word2;
                short word7 = word1;
                short word8 = word0;
                int l7 = l;
                int i8 = cellOrder[l7];
                int j8 = depths[l7];
                int k8 = height[l7];
                int l8 = l7 + 1;
                // Face shapes need the next slot for interpolation, so the last slot (6) draws
                // none.
                if (l8 >= 7) {
                    continue;
                }
                // Face offsets are turned into three depths past this slot, and x is interpolated
                // linearly between this slot's and the next slot's cellOrder by how far each depth
                // lies toward the next slot's depth.
                int i9 = BaseCanvas.toFixed(word7) / 1024;
                int j9 = j8 + (i9 >> 2);
                i9 = BaseCanvas.toFixed(word7 + word5) / 1024;
                int k9 = j8 + (i9 >> 2);
                i9 = BaseCanvas.toFixed((word7 + word5) - word4) / 1024;
                int l9 = j8 + (i9 >> 2);
                if (j9 == 0 || k9 == 0 || l9 == 0) {
                    continue;
                }
                int m9 = BaseCanvas.toFixed(focalLength) / j9;
                int n9 = BaseCanvas.toFixed(focalLength) / k9;
                int o9 = BaseCanvas.toFixed(focalLength) / l9;
                // Skips a face when any projected scale is zero or negative, since such a point
                // lies on or behind the viewer.
                if (m9 <= 0 || n9 <= 0 || o9 <= 0) {
                    continue;
                }
                int i2b = word8 + ((cellOrder[l8] - i8) * (j9 - j8)) / (depths[l8] - j8) + i8;
                int j2b = word8 + ((cellOrder[l8] - i8) * (k9 - j8)) / (depths[l8] - j8) + i8;
                int k2b = i2b + word6;
                int l2b = j2b + word6;
                int m2b = i2b + word4;
                int n2b = k2b - word4;
                int i3b = (word8 + word4) + (cellOrder[l8] - i8) * (l9 - j8) / (depths[l8] - j8) + i8;
                int j3b = (i3b + word6) - (word4 << 1);
                
                int k3b = k8;
                int j4b = 120 + BaseCanvas.fromFixed(i2b * m9);
                int k4b = 120 + BaseCanvas.fromFixed(k2b * m9);
                int l4b = 120 + BaseCanvas.fromFixed(j2b * n9);
                int i5b = 120 + BaseCanvas.fromFixed(l2b * n9);
                int j5b = 120 + BaseCanvas.fromFixed(m2b * m9);
                int k5b = 120 + BaseCanvas.fromFixed(n2b * m9);
                int l5b = 120 + BaseCanvas.fromFixed(i3b * o9);
                int i6b = 120 + BaseCanvas.fromFixed(j3b * o9);
                
                int j6b = horizonY - BaseCanvas.fromFixed(k3b * m9);
                int k6 = horizonY - BaseCanvas.fromFixed(k3b * n9);
                int l6 = horizonY - BaseCanvas.fromFixed(k3b * o9);
                
                graphics.setColor(0xffffff);
                BaseCanvas.fillTriangle(j4b, j6b, j5b, j6b, l4b, k6);
                BaseCanvas.fillTriangle(k5b, j6b, k4b, j6b, i5b, k6);
                BaseCanvas.fillTriangle(j5b, j6b, l4b, k6, l5b, l6);
                BaseCanvas.fillTriangle(k5b, j6b, i6b, l6, i5b, k6);
                BaseCanvas.drawLine(l4b, k6, i5b, k6);
            }
        }

        for (int i1l = 0; i1l < columns2; i1l++) {
            // Entries for a line id occupy a run of columns2 consecutive slots in cellFlags,
            // cellShapes and accumulatorValues.
            int j7b = i1 * columns2 + i1l;

            // packed entry: type in bits 28-31, slot in 24-27, kind in 17-18, flag in bit 16, id in the low 16 bits
            int k7b = cellFlags[i1 * columns2 + i1l];
            short word9 = cellShapes[i1 * columns2 + i1l];
            short word10 = accumulatorValues[i1 * columns2 + i1l];
            if (k7b == 0) {
                continue;
            }
            
            int opKind;
            int opId;
            // Type 3 entries always draw; other types draw only when inRange accepts them for this
            // line id and their slot field equals bonusIndex.
            if ((k7b >> 28 & 0xf) == 3) {
                brakeKey = (k7b >> 16 & 1) != 0;
                opKind = k7b >> 17 & 3;
                opId = k7b & 0xffff;
                drawFaceOps(opId, l, word9, word10, opKind, j7b);
            } else {
                if (inRange(k7b, lineIds[l])) {
                    // In mode 0 the first accepted entry at slot 3 latches cancelKey and chaseFlag
                    // and records slot 3 as focusIndex; the latch stays set afterwards.
                    if (mode == 0 && l == 3 && !cancelKey) {
                        cancelKey = true;
                        chaseFlag = true;
                        focusIndex = l;
                    }
    
                    if (bonusIndex == (k7b >> 24 & 0xf)) {
                        brakeKey = (k7b >> 16 & 1) != 0;
                        opKind = k7b >> 17 & 3;
                        opId = k7b & 0xffff;
                        
                        int _value = screenLayouts[currentLevel2][1][8];
                        // At the focus slot, when the current layout's value is 2212 or 2218, the
                        // entry is drawn only when coinFlip(1000) succeeds.
                        if ((focusIndex != l || (_value != 2212 && _value != 2218)) || coinFlip(1000)) {
                            drawFaceOps(opId, l, word9, word10, opKind, j7b);
                        }                        
                    }
                }
            }
        }
        if (eventList != null) {
            for (int i1m = 0; i1m < eventList.length; i1m++) {
                // event entry: type in bits 28-31, segment in bits 18-27, value in the low 12 bits
                int j7 = eventList[i1m];
                int j6 = j7 >> 18 & 0x3ff;
                if (player.segment != j6) {
                    continue;
                }
                // Shifting right keeps the sign, so a type above 7 comes out negative here and
                // never matches 1.
                int k6 = j7 >> 28;
                int k7 = j7 & 0xfff;
                if (k6 == 1) {
                    j7 = j6;
                    // A type 1 event stores the segment and its value with bit 11 set as the
                    // anchor, and starts a pulse of duration 28000 at rate 150.
                    int l6b = k7 | 0x800;
                    anchorX2 = j7;
                    anchorY2 = l6b;
                    // Subtraction binds tighter than the shift, so this is the frame height minus
                    // the line height, divided by 4.
                    baseZ = sprites[220].frameHeight(0) - fonts[1].lineHeight() >> 2;
                    duration = 28000;
                    pulseRate = 150;
                    hasAnchor = true;
                }
            }

        }
        lineTo(BaseCanvas.getClipStart(), BaseCanvas.getClipEnd());
    }
    
    
 
    private static void loadRecords() {
        // Loads only once: cellTable is assigned before any read, so a failing read is swallowed
        // and leaves the remaining rows at zero for good.
        if (cellTable == null) {
            // rawData holds 14 ints per car; the car's resource entry is at offset 2
            cellTable = new int[(rawData.length / 14)][21];
            recordCurves = new int[(rawData.length / 14)][2][];
            try {
                // Fields are read in a fixed order from each car's entry, so the reads below must
                // stay in this sequence.
                BaseCanvas.openResource("/13");
                int j = cellTable.length;
                for (int i = 0; i < j; i++) {
                    int k = rawData[i * 14 + 2];
                    new StringBuffer().append("car = ").append(k);
                    BaseCanvas.seekEntry(k);
                    cellTable[i][0] = BaseCanvas.readByte() & 0xff;//byte
                    cellTable[i][1] = BaseCanvas.readValue();
                    cellTable[i][2] = toTenths(BaseCanvas.readValue());

                    int l = BaseCanvas.readByte() & 0xff;
                    recordCurves[i][0] = new int[l + 1];
                    recordCurves[i][0][0] = 0;
                    for (int i1 = 0; i1 < l; i1++) {
                        recordCurves[i][0][(1 + i1)] = toTenths(BaseCanvas.readValue());
                    }

                    // Car 27's top speed-curve value becomes bonusValue, or 0 when its curve has
                    // no entries.
                    if (i == 27) {
                        bonusValue = recordCurves[i][0][l];
                    }

                    int j1 = BaseCanvas.readByte() & 0xff;
                    recordCurves[i][1] = new int[j1 + 1];
                    recordCurves[i][1][0] = 0;
                    for (int k1 = 0; k1 < j1; k1++) {
                        recordCurves[i][1][(1 + k1)] = readWord(BaseCanvas.readValue());
                    }

                    cellTable[i][3] = BaseCanvas.toFixed(BaseCanvas.readValue());
                    cellTable[i][4] = BaseCanvas.readValue();
                    cellTable[i][5] = BaseCanvas.scaleByte(BaseCanvas.readByte() & 0xff);
                    cellTable[i][6] = BaseCanvas.readValue();
                    cellTable[i][7] = (BaseCanvas.readByte() & 0xff);
                    cellTable[i][8] = (BaseCanvas.readByte() & 0xff);



                    for (int l1 = 0; l1 < 11; l1++) {
                        cellTable[i][(l1 + 9)] = (BaseCanvas.readByte() & 0xff);
                    }

                    // The byte is still read so the stream stays in step, then the value is
                    // replaced with 300.
                    cellTable[i][20] = ((BaseCanvas.readByte() & 0xff) * 10);//byte
                    cellTable[i][20] = 300;

                    maxPower = BaseCanvas.max(maxPower, cellTable[i][2]);

                    maxGrip = BaseCanvas.max(maxGrip, cellTable[i][5]);

                    maxSpan = BaseCanvas.max(maxSpan, getTrackLength(i));
                }
                BaseCanvas.closeResource();
                // A top grip of exactly 170 is raised to 182.
                if (maxGrip == 170) {
                    maxGrip = 182;
                }
            } catch (Exception localException) {
            }
        }
    }

    static final void initRecord(int i, Car Car1) {
        if (cellTable == null) {
            loadRecords();
        }
        // ratioTable, speedTable and baseSpeedTable are all sized from the ratio curve's length.
        int k = recordCurves[i][1].length;

        Car1.ratioTable = new int[k];
        for (int l = 0; l < k; l++) {
            Car1.ratioTable[l] = recordCurves[i][1][l];
        }

        Car1.baseSpeedTable = new int[k];
        Car1.speedTable = new int[k];
        for (int i1 = 0; i1 < k; i1++) {
            Car1.speedTable[i1] = recordCurves[i][0][i1];
            Car1.baseSpeedTable[i1] = recordCurves[i][0][i1];
        }
        
        Car1.topSpeed = Car1.speedTable[(Car1.speedTable.length - 1)];
        // Shift speed is top speed less a tenth in integer arithmetic, e.g. 2450 gives 2450 - 245
        // = 2205.
        Car1.shiftSpeed = (Car1.topSpeed - Car1.topSpeed / 10);
        Car1.acceleration = cellTable[i][3];
        Car1.grip = cellTable[i][5];
        // Stored grip is scaled to four fifths, e.g. 182 becomes 728 / 5 = 145.
        Car1.grip = (Car1.grip << 2) / 5;
        Car1.baseGrip = Car1.grip;
        Car1.weight = cellTable[i][6];
        // Weight is clamped to 1000..3000 and mapped linearly onto Font2's turn-rate range, so
        // 2000 lands on its midpoint.
        Car1.turnRate = (Car1.weight > 3000 ? 3000 : Car1.weight < 1000 ? 1000 : Car1.weight);
        Car1.turnRate = (Font2.minTurnRate + (Car1.turnRate - 1000) * (Font2.maxTurnRate - Font2.minTurnRate) / 2000);
        Car1.attributes = new int[12];
        // Copies columns 9..20, so the last attribute is always 300 + 5.
        for (int j1 = 0; j1 < 12; j1++) {
            Car1.attributes[j1] = cellTable[i][(9 + j1)] + 5;
        }
        // Reset runs last so it sees the tables and stats set above.
        Car1.reset(0, 0, 0, 0, 0);
    }

    /**
     * Shortens text to a 56-pixel width using glyph widths and marks a cut with a trailing dot;
     * empty or short enough text comes back unchanged.
     */
    private static String truncateText(SpriteSheet sprite1, String s) {
        int i = 0;
        int[] ai = new int[s.length()];
        for (int j = 0; j < s.length(); j++) {
            ai[j] = sprite1.glyphWidth(sprite1.glyphIndex(s.charAt(j)), 0);
            i += ai[j];
        }

        int k = s.length() - 1;
        // Each pass steps k back before subtracting, e.g. ten glyphs of width 8 (80 wide) pass
        // three times to reach 56 with k at 6, giving six characters and a dot.
        for (; i > 56; i -= ai[k]) {
            k--;
        }

        if (k != s.length() - 1) {
            return new StringBuffer().append(
                           s.substring(0, k)).append(".").toString();
        } else {
            return s;
        }
    }

   
}
