/*
 * Animates and draws a map of selectable cells on the canvas, plus a small rotating line preview
 * and a time-driven angle. Each frame updateMove counts its timers down by frameDelta, sways
 * laneOffset and runs a small state machine in lastTime. In states 1 and 3 it interpolates
 * labelBaseX between spinA and spinB and shifts the cashLabelId/coinLabelId origin so the selected
 * cell's projected point stays near its anchor. Directional actions choose a new cell through
 * resolveAlias or animFrames2, and commitTarget applies it and refreshes screenLayouts through
 * updateTileTable. drawPieces, drawMarkers and drawHighlight then render from the same static
 * fields, so updateMove should run before them in a frame. updateReverse sets isReversed, which
 * updateRotation reads when it derives rotationAngle.
 */
import com.nokia.mid.ui.DirectUtils;

public final class GameScreen
   extends CanvasBase
   implements Renderable
{
    static final int lapLimit = FixedMath.scale(100);
    private static short[] fontOffsets;
    private static byte[] byteData;
    /**
     * Screen id compared against 49, 50 and 51 to vary input handling and drawing offsets.
     */
    static int currentScreen = -1;
    /**
     * When set, cell 9 is skipped by navigation and not drawn as a marker.
     */
    private static boolean limitedMode;
    private static boolean toggleFirst = false;
    private static boolean toggleSecond = false;
    private static boolean toggleThird = false;
    private static boolean toggleFourth = false;
    static int elapsedTime;
    private static int gearState;
    private static int[] indexList;
    private static int[][] animFrames2;
    private static int colIndex;
    private static int colIndex2;
    private static boolean stateReady;
    private static boolean stateVisible;
    private static boolean stateLocked;
    private static boolean stateDirty;
    private static boolean stateActive;
    private static boolean stateDone;
    /**
     * With coinLabelId, the pixel origin that every cell point and triangle vertex is offset by;
     * updateMove moves it and a return to state 0 resets it to (120, 150).
     */
    private static int cashLabelId;
    private static int coinLabelId;
    private static int startX;
    private static int startY;
    private static int anchorX;
    private static int anchorY;
    /**
     * Scale value handed to scaleValue and scaleFixed for every projected point; it runs between
     * spinA and spinB.
     */
    private static int labelBaseX;
    /**
     * Sways between about -33 and 33, one step per frame while swayTimer is negative.
     */
    private static int laneOffset;
    private static int swayTimer;
    private static int direction;
    private static int restDelay;
    private static int moveDelay;
    private static int pauseDelay;
    private static int spinA;
    private static int spinB;
    private static int timeout;
    private static boolean menuRight;
    /**
     * Transition state: 0 idle, 1 moving labelBaseX toward spinB, 2 held after that move, 3 moving
     * it back toward spinA.
     */
    private static int lastTime;
    /**
     * Countdown in the same units as frameDelta that times the current lastTime state.
     */
    private static int lastRowIndex;
    private static int frameTimer;
    private static boolean busy;
    /**
     * Rows of five ints: a cell id followed by four neighbour columns, where -1 means no
     * neighbour.
     */
    private static int[] aliasTable;
    private static int panelOffsetY;
    /**
     * Flat pairs read as (mapped value, source value).
     */
    private static int[] alternateMap;
    private static int[] angleTable;
    /**
     * Flat pairs of entries: a key entry whose [0][0] is a layout id, then that layout's point
     * list.
     */
    private static int[][][] frameLayouts;
    static int rotationAngle;
    private static int normAngle;
    public static boolean isReversed;
    public static boolean eventFlag;
    private static boolean brakeKey;
    private static long timestamp;
    private static String message;
    private static int currentCell;
    private static int savedIndex;
    private static boolean activeFlag;
    static int screenState;
    private static int[][] carPerformance;
    static int[] cellOrder;
    private static int[] counts;
    private static short[][][] blockData;
    private static int baseAngle2;
    static int frameDelta;
    private static int clock;
    private static short[][][] screenLayouts;

    /**
     * Advances one frame. Every branch except state 2 keeps the origin tied to currentCell; action
     * 10 or 3 moves through alias column 1, and 12 or 4 through column 2.
     */
    private static void updateMove(int action)
    {
        swayTimer = swayTimer - frameDelta;
        lastRowIndex = lastRowIndex - frameDelta;
        if (frameTimer < 0)
        {
            menuRight = false;
        }
        if (swayTimer < 0)
        {
            if (direction == 0)
            {
                laneOffset--;
            }
            else
            {
                laneOffset++;
            }
            // Flips the sway once the offset reaches 33 either way, e.g. counting down from 0 it
            // turns at -33 and starts climbing.
            if (abs(laneOffset) >= 33)
            {
                direction = 1 - direction;
            }
        }
        if (lastTime == 0)
        {
            // An expired idle countdown restarts from pauseDelay, so state 0 never ends here.
            if (lastRowIndex < 0)
            {
                if (currentScreen != 49)
                {
                    lastTime = 0;
                }
                lastRowIndex = pauseDelay;
            }
            menuRight = true;
            // State 0 records the current origin and the cell's projected point each frame, so a
            // later move can shift the origin relative to these values.
            startX = cashLabelId;
            startY = coinLabelId;
            anchorX = scaleValue(lookupCoinPrice(currentCell), labelBaseX, cashLabelId);
            anchorY = scaleValue(lookupCashPrice(currentCell), labelBaseX, coinLabelId);
        }
        else if (lastTime == 1)
        {
            // When the move toward spinB finishes, labelBaseX is pinned to spinB, the origin is
            // shifted one last time and the state becomes 2.
            if (lastRowIndex < 0)
            {
                lastTime = 2;
                lastRowIndex = 0;
                labelBaseX = spinB;
                int offsetX = scaleValue(lookupCoinPrice(currentCell), labelBaseX, cashLabelId);
                int offsetY = scaleValue(lookupCashPrice(currentCell), labelBaseX, coinLabelId);
                // The origin is moved opposite to how far the cell's point drifted from anchorX; a
                // point that moved 5 pixels right pulls the origin 5 pixels left.
                cashLabelId = startX - (offsetX - anchorX);
                coinLabelId = startY - (offsetY - anchorY);
                return;
            }
            labelBaseX = interpolate(spinA, spinB, moveDelay - lastRowIndex, moveDelay, true);
            int offsetX = scaleValue(lookupCoinPrice(currentCell), labelBaseX, cashLabelId);
            int offsetY = scaleValue(lookupCashPrice(currentCell), labelBaseX, coinLabelId);
            cashLabelId = startX - (offsetX - anchorX);
            coinLabelId = startY - (offsetY - anchorY);
        }
        else if (lastTime == 3)
        {
            labelBaseX = interpolate(spinB, spinA, moveDelay - lastRowIndex, moveDelay, true);
            int offsetX = scaleValue(lookupCoinPrice(currentCell), labelBaseX, cashLabelId);
            int offsetY = scaleValue(lookupCashPrice(currentCell), labelBaseX, coinLabelId);
            cashLabelId = startX - (offsetX - anchorX);
            coinLabelId = startY - (offsetY - anchorY);
            // After the return move ends, the pending savedIndex becomes current and scale, origin
            // and timers are restored to their resting values.
            if (lastRowIndex < 0)
            {
                currentCell = savedIndex;
                lastTime = 0;
                lastRowIndex = restDelay;
                frameTimer = timeout;
                labelBaseX = spinA;
                cashLabelId = 120;
                coinLabelId = 150;
            }
        }
        // Input is ignored while a move is running, so savedIndex cannot change in the middle of
        // an interpolation.
        if ((lastTime != 3) && (lastTime != 1))
        {
            if ((action == 10) || (action == 3))
            {
                if (currentScreen == 50)
                {
                    // Screen 50 takes its target from animFrames2 instead of from the alias table.
                    savedIndex = animFrames2[gearState + colIndex + 1][0];
                }
                else
                {
                    savedIndex = resolveAlias(currentCell, 1);
                    // A second lookup steps past the hidden cell 9 in the same direction.
                    if ((limitedMode) && (savedIndex == 9))
                    {
                        savedIndex = resolveAlias(9, 1);
                    }
                }
                // commitTarget runs only for a real change; a missing neighbour leaves savedIndex
                // equal to currentCell.
                if (savedIndex != currentCell)
                {
                    commitTarget();
                }
            }
            else
            {
                if ((action == 12) || (action == 4))
                {
                    if (currentScreen == 50)
                    {
                        savedIndex = animFrames2[gearState + colIndex + 1][0];
                    }
                    else
                    {
                        savedIndex = resolveAlias(currentCell, 2);
                        if ((limitedMode) && (savedIndex == 9))
                        {
                            savedIndex = resolveAlias(9, 2);
                        }
                    }
                    if (savedIndex != currentCell)
                    {
                        commitTarget();
                    }
                }
            }
        }
    }

    /**
     * Applies savedIndex as the new selection. It does nothing during states 1 and 3 and always
     * refreshes the tile table afterwards.
     */
    private static final void commitTarget()
    {
        if ((lastTime == 3) || (lastTime == 1))
        {
            return;
        }
        // Cells in the same slot switch at once, and the highlight timer restarts from timeout.
        if (lookupSlot(savedIndex) == lookupSlot(currentCell))
        {
            lastRowIndex = restDelay;
            menuRight = true;
            frameTimer = timeout;
            currentCell = savedIndex;
        }
        else if (lastTime != 0)
        {
            lastTime = 3;
            lastRowIndex = moveDelay;
        }
        else
        {
            menuRight = true;
            frameTimer = timeout;
            lastRowIndex = restDelay;
            currentCell = savedIndex;
        }
        updateTileTable();
    }

    /**
     * Chooses the tile index for savedIndex and copies two values for it into fixed positions of
     * screenLayouts[14].
     */
    private static void updateTileTable()
    {
        int tileIndex;
        if (!limitedMode)
        {
            if (busy)
            {
                int target = savedIndex;
                int pos = 0;
                int mapped;
                // alternateMap holds pairs: the mapped value followed by the source value
                while (true)
                {
                    if (pos >= alternateMap.length)
                    {
                        mapped = target;
                        break;
                    }
                    if (alternateMap[pos + 1] == target)
                    {
                        mapped = alternateMap[pos];
                        break;
                    }
                    pos += 2;
                }
                tileIndex = mapped;
            }
            else
            {
                tileIndex = lookupAlternate(savedIndex);
            }
        }
        else
        {
            tileIndex = savedIndex;
        }
        // fontOffsets holds six shorts per tile index, and the second of them is used here.
        screenLayouts[14][11][8] = fontOffsets[tileIndex * 6 + 1];
        screenLayouts[14][10][7] = getShortValue(tileIndex);
    }

    /**
     * Returns the neighbour of cell in the given column (1 to 4), or cell itself when the cell has
     * no row or the column holds -1. For example, row {3, 7, -1, ...} gives 7 for column 1 and 3
     * for column 2.
     */
    private static int resolveAlias(int cell, int column)
    {
        for (int pos = 0; pos < aliasTable.length; pos += 5)
        {
            if (aliasTable[pos] == cell)
            {
                if (aliasTable[pos + column] != -1)
                {
                    return aliasTable[pos + column];
                }
                return cell;
            }
        }
        return cell;
    }

    /**
     * Draws the counts[0] entries of blockData[0] in order, so a color entry affects only the
     * triangles that follow it.
     */
    private static void drawPieces()
    {
        int count = counts[0];
        int color = 0;
        for (int index = 0; index < count; index++)
        {
            short[] piece;
            // entries of kind 0 set the color, entries of kind 2 describe a triangle
            if ((piece = blockData[0][index])[0] == 0)
            {
                // Packs bytes 1 to 3 as red, green and blue, e.g. (255, 0, 0) gives 0xFF0000.
                color = piece[3] + (piece[2] << 8) + (piece[1] << 16);
            }
            else if (piece[0] == 2)
            {
                // Vertex x values are stored at indices 2, 5 and 8 and y values at 4, 7 and 10;
                // each one is scaled by labelBaseX and offset by the origin.
                int rawX1 = toFixed(piece[2]);
                if (currentScreen == 50)
                {
                    rawX1 = toFixed(piece[2]);
                }
                int x1 = fromFixed(addFixed(scaleFixed(mulFixed(rawX1, 409600), labelBaseX), toFixed(cashLabelId)));
                int rawX2 = toFixed(piece[5]);
                if (currentScreen == 50)
                {
                    rawX2 = toFixed(piece[5]);
                }
                int x2 = fromFixed(addFixed(scaleFixed(mulFixed(rawX2, 409600), labelBaseX), toFixed(cashLabelId)));
                int rawX3 = toFixed(piece[8]);
                if (currentScreen == 50)
                {
                    rawX3 = toFixed(piece[8]);
                }
                int x3 = fromFixed(addFixed(scaleFixed(mulFixed(rawX3, 409600), labelBaseX), toFixed(cashLabelId)));
                int rawY1 = toFixed(piece[4]);
                if (currentScreen == 50)
                {
                    rawY1 = toFixed(piece[4]);
                }
                int scaledY1 = scaleFixed(mulFixed(rawY1, 409600), labelBaseX);
                // Y is taken from fromFixed(320) minus the scaled value, so larger stored y values
                // are drawn higher on screen.
                int y1 = fromFixed(addFixed(subFixed(fromFixed(320), scaledY1), toFixed(coinLabelId)));
                int rawY2 = toFixed(piece[7]);
                if (currentScreen == 50)
                {
                    rawY2 = toFixed(piece[7]);
                }
                int scaledY2 = scaleFixed(mulFixed(rawY2, 409600), labelBaseX);
                int y2 = fromFixed(addFixed(subFixed(fromFixed(320), scaledY2), toFixed(coinLabelId)));
                int rawY3 = toFixed(piece[10]);
                if (currentScreen == 50)
                {
                    rawY3 = toFixed(piece[10]);
                }
                int scaledY3 = scaleFixed(mulFixed(rawY3, 409600), labelBaseX);
                int y3 = fromFixed(addFixed(subFixed(fromFixed(320), scaledY3), toFixed(coinLabelId)));
                setColor(color);
                if (currentScreen == 50)
                {
                    // On screen 50, cells 8 and 18 shift the whole shape by (-70, -40), the same
                    // shift drawMarkers applies.
                    if ((savedIndex == 8) || (savedIndex == 18))
                    {
                        drawClippedTriangle(x1 - 70, y1 + panelOffsetY - 40, x2 - 70, y2 + panelOffsetY - 40, x3 - 70, y3 + panelOffsetY - 40, true);
                    }
                    else
                    {
                        drawClippedTriangle(x1, y1 + panelOffsetY, x2, y2 + panelOffsetY, x3, y3 + panelOffsetY, true);
                    }
                }
                else
                {
                    drawClippedTriangle(x1, y1 + panelOffsetY, x2, y2 + panelOffsetY, x3, y3 + panelOffsetY, true);
                }
            }
        }
    }

    /**
     * Draws a small bordered square at each of cells 0 to 9. Ids 10 and above match marker id
     * minus 10.
     */
    private static void drawMarkers()
    {
        for (int cell = 0; cell < 10; cell++)
        {
            if ((limitedMode) && (cell == 9))
            {
                continue;
            }
            int x = scaleValue(lookupCoinPrice(cell), labelBaseX, toFixed(cashLabelId));
            int y = scaleValue(lookupCashPrice(cell), labelBaseX, toFixed(coinLabelId));
            if (((savedIndex == 8) || (savedIndex == 18)) && (currentScreen == 50))
            {
                x -= 70;
                y -= 40;
            }
            int screenY = y + panelOffsetY;
            int size = 7;
            int markerColor = 8487297;
            // Screens 49 and 51 draw every marker in the default color; only the other screens
            // mark active slots and the selection.
            if ((currentScreen != 49) && (currentScreen != 51))
            {
                for (int slot = 0; slot < 5; slot++)
                {
                    if (isSlotActive(colIndex2, slot))
                    {
                        if ((animFrames2[colIndex2 * 6 + slot + 1][0] == cell) || (animFrames2[colIndex2 * 6 + slot + 1][0] == cell + 10))
                        {
                            markerColor = 16711680;
                        }
                    }
                }
                if ((cell == currentCell) || (cell == currentCell - 10))
                {
                    if (isSlotActive(colIndex2, colIndex))
                    {
                        size = 9;
                        // The selected marker grows from 7 to 9 pixels and switches between two
                        // colors as coinFlip(300) changes.
                        if (coinFlip(300))
                        {
                            markerColor = 14525279;
                        }
                        else
                        {
                            markerColor = 16711680;
                        }
                    }
                    else
                    {
                        markerColor = 8487297;
                    }
                }
            }
            setColor(0);
            // The black square starts one pixel up and left of the colored one, which is two
            // pixels smaller. At size 7 and x = 100 the border covers 96 to 102 and the fill
            // covers 97 to 101.
            fillRect(x - size / 2 - 1, screenY - size / 2 - 1, size, size);
            setColor(markerColor);
            fillRect(x - size / 2, screenY - size / 2, size - 2, size - 2);
        }
    }

    /**
     * Draws a translucent square over the current cell that grows from 25 to 60 pixels as
     * frameTimer counts down from timeout, and stops once it reaches 60 or menuRight clears.
     */
    private static void drawHighlight()
    {
        int size;
        if (((size = interpolate(25, 60, timeout - frameTimer, timeout, false)) < 60) && (menuRight))
        {
            int x = scaleValue(lookupCoinPrice(currentCell), labelBaseX, toFixed(cashLabelId));
            int y = scaleValue(lookupCashPrice(currentCell), labelBaseX, toFixed(coinLabelId));
            // Unlike drawMarkers, the (-70, -40) shift for cells 8 and 18 is applied here on every
            // screen.
            if ((savedIndex == 8) || (savedIndex == 18))
            {
                x -= 70;
                y -= 40;
            }
            int screenY = y + panelOffsetY;
            // setARGBColor takes alpha in the top byte, which lets the square blend with what is
            // already drawn.
            DirectUtils.getDirectGraphics(graphics).setARGBColor(1690433401);
            fillRect(x - size / 2, screenY - size / 2, size, size);
        }
    }

    private static short pickAngleIndex(int index, boolean fixedAngle)
    {
        if (fixedAngle)
        {
            return 26;
        }
        return (short) pickFromTable(angleTable, 2, 0, index, 1);
    }

    /**
     * Looks up layoutId's point list and draws it as a rotating polyline centred on (centerX,
     * centerY). An unknown id draws nothing.
     */
    private static void drawPreview(int layoutId, int centerX, int centerY)
    {
        int[][] points = null;
        // frameLayouts holds pairs: a key entry followed by its point list
        for (int pos = 0; pos < frameLayouts.length; pos += 2)
        {
            if (frameLayouts[pos][0][0] == layoutId)
            {
                points = frameLayouts[pos + 1];
                break;
            }
        }
        if (points == null)
        {
            return;
        }
        // Clips to a 100 by 200 box around the centre while drawing and resets the clip to 240 by
        // 320 afterwards.
        setClip(centerX - 50, centerY - 100, 100, 200);
        int tilt = toAngle(60);
        // The spin angle follows the clock and wraps within 0 to 4095.
        int spin = timeMillis / 5 % 4096;
        // first pass draws the flattened shadow, second pass the outline
        for (int pass = 0; pass < 2; pass++)
        {
            if (pass == 0)
            {
                graphics.setColor(6839296);
            }
            else
            {
                graphics.setColor(14468963);
            }
            int shadowOffset;
            if (pass == 0)
            {
                shadowOffset = 1;
            }
            else
            {
                shadowOffset = 0;
            }
            int rx = projectCoord(points[0][0] * 100 / 100, points[0][1] * 100 / 100, pass == 0 ? 0 : points[0][2] * 100 / 100, spin, 0);
            int ry = projectCoord(points[0][0] * 100 / 100, points[0][1] * 100 / 100, pass == 0 ? 0 : points[0][2] * 100 / 100, spin, 1);
            int rz = projectCoord(points[0][0] * 100 / 100, points[0][1] * 100 / 100, pass == 0 ? 0 : points[0][2] * 100 / 100, spin, 2);
            // Rotates by spin in the x-y plane first, then tilts in the y-z plane; selectCoord
            // ignores x for axis 1, so passing sx is harmless.
            int sx = selectCoord(rx, ry, rz, tilt, 0);
            int sy = selectCoord(sx, ry, rz, tilt, 1);
            int prevX = centerX + sx;
            int prevY = centerY + sy + shadowOffset;
            for (int point = 1; point < points.length; point++)
            {
                int nextRx = projectCoord(points[point][0] * 100 / 100, points[point][1] * 100 / 100, pass == 0 ? 0 : points[point][2] * 100 / 100, spin, 0);
                int nextRy = projectCoord(points[point][0] * 100 / 100, points[point][1] * 100 / 100, pass == 0 ? 0 : points[point][2] * 100 / 100, spin, 1);
                int nextRz = projectCoord(points[point][0] * 100 / 100, points[point][1] * 100 / 100, pass == 0 ? 0 : points[point][2] * 100 / 100, spin, 2);
                int nextSx = selectCoord(nextRx, nextRy, nextRz, tilt, 0);
                int nextSy = selectCoord(nextSx, nextRy, nextRz, tilt, 1);
                int nextX = centerX + nextSx;
                int nextY = centerY + nextSy + shadowOffset;
                // Each segment is drawn twice, one row apart, to make it two pixels thick.
                for (int row = 0; row < 2; row++)
                {
                    drawLine(prevX, prevY + row, nextX, nextY + row);
                }
                prevX = nextX;
                prevY = nextY;
            }
        }
        setClip(0, 0, 240, 320);
    }

    /**
     * Rotates (y, z) by angle and leaves x unchanged. Axis 0, 1 or 2 picks which coordinate is
     * returned, and any other axis gives 0.
     */
    private static int selectCoord(int x, int y, int z, int angle, int axis)
    {
        switch (axis)
        {
            case 0:
                return x;
            case 1:
                return mulFixed(cos(angle), y) - mulFixed(sin(angle), z);
            case 2:
                return mulFixed(sin(angle), y) + mulFixed(cos(angle), z);
            default:
                return 0;
        }
    }

    /**
     * Rotates (x, y) by angle and leaves z unchanged. Axis 0, 1 or 2 picks which coordinate is
     * returned, and any other axis gives 0.
     */
    private static int projectCoord(int x, int y, int z, int angle, int axis)
    {
        switch (axis)
        {
            case 0:
                return mulFixed(cos(angle), x) - mulFixed(sin(angle), y);
            case 1:
                return mulFixed(sin(angle), x) + mulFixed(cos(angle), y);
            case 2:
                return z;
            default:
                return 0;
        }
    }

    private static void updateReverse()
    {
        // Screen states 1, 2, 5 and 6 always clear isReversed, whatever the clock shows.
        switch (screenState)
        {
            case 1:
            case 2:
            case 5:
            case 6:
                isReversed = false;
                return;
        }
        // Otherwise the flag is set only for clock values from 360 to 1260 inclusive, and only
        // while eventFlag is clear.
        if ((!eventFlag) && (clock >= 360) && (clock <= 1260))
        {
            isReversed = true;
            return;
        }
        isReversed = false;
    }

    private static void updateRotation()
    {
        int offset;
        if (isReversed)
        {
            // Reversed offsets run from 167 at clock 360 to 367 at clock 1260; e.g. clock 810
            // gives 167 + 450 * 200 / 900 = 267.
            offset = 167 + (clock - 360) * 200 / 900;
        }
        else
        {
            // Counts from clock 1260 with a wrap at 1440: clock 1260 gives 67, and clock 360 gives
            // 67 + 540 * 200 / 541 = 266.
            offset = 67 + (clock + 1440 - 1260) % 1440 * 200 / 541;
        }
        normAngle = (normAngle = baseAngle2 + offset) % 360;
        // Java's % can return a negative value, so the loop brings normAngle into 0 to 359.
        while (normAngle < 0)
        {
            normAngle += 360;
        }
        if ((normAngle >= -20) && (normAngle <= 260))
        {
            // For normalised angles up to 260, rotationAngle follows the angle offset by -120,
            // giving -120 to 140.
            rotationAngle = normAngle - 120;
            return;
        }
        // Above 260 the previous angle is shifted right by one each call, halving positive values
        // toward 0 and negative ones toward -1.
        rotationAngle >>= 1;
    }

    /**
     * Always false while brakeKey is set. Otherwise ids above 7 are reduced by 8 before the test,
     * so only ids of 17 or more count as hidden (17 reduces to 9, 16 to 8).
     */
    private static boolean isHidden(int cell)
    {
        if (brakeKey)
        {
            return false;
        }
        if (cell > 7)
        {
            cell -= 8;
        }
        if (cell >= 9)
        {
            return true;
        }
        return false;
    }

    /**
     * Reduces ids above 7 by 8 before testing. Modes 2 and 3 match raw ids of 19 and up, mode 4
     * matches 23 and up, mode 5 matches ids below 19, and any other mode returns false.
     */
    private static boolean isSpecialCell(int mode, int cell)
    {
        if (cell > 7)
        {
            cell -= 8;
        }
        if (((mode == 2) && (cell >= 11)) || ((mode == 3) && (cell >= 11)) || ((mode == 4) && (cell >= 15)) || ((mode == 5) && (cell < 11)))
        {
            return true;
        }
        return false;
    }

}
