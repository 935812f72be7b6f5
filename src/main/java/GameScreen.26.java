/**
 * Holds the racing game's in-play state in static fields and draws the heads-up display over it.
 * applyShift moves the player one step along a track built from bgTiles point rows and ring-shaped
 * lane segments whose turns come from blockFlags. It then updates camera pan, roll and the values
 * interpolated between track points. The text helpers all clear and rewrite the single shared
 * textBuffer, which the drawing code renders right after, so each formatting call must come just
 * before the draw that uses it. renderAll draws the letterbox bars and then the HUD parts chosen
 * by the bits of flags2. The orderList helpers step through runs of values that end at -1.
 */
public final class GameScreen extends GameCanvas implements GameInterface {
    static boolean boostActive;
    static int menuIndex2;
    static final int maxValue = MathUtil.fixedValue(100);
    private static int baseAlpha = 128;
    private static int fadeStep;
    private static int fadeCounter;
    private static int blinkTimer;
    private static int frameCounter;
    private static int frameCounter2;
    private static int progress;
    private static int menuCursor;
    private static int[] colors = new int[6];
    private static int[] anchorOffsets = {52, 54};
    private static int cursorIndex;
    private static boolean paused2 = false;
    private static int[] cellIndex;
    private static int[] rowsA;
    private static int[] itemTable;
    private static int[] bestTimes;
    private static int[][] stats;
    private static boolean[] flagged;
    private static int flashTimer;
    private static int hudTimer;
    static int currentScreen = -1;
    private static boolean paused;
    private static byte[][] graphicsB;
    private static boolean isConfirming;
    private static boolean isAdvanced = false;
    private static int cooldown2;
    private static short[] tileData2;
    private static int[] cellValues;
    private static int[][] animFrames2;
    private static boolean gameOver;
    private static boolean flagB;
    private static boolean flagC;
    private static int[][] categoryItems;
    private static int[] batchA;
    private static int[] batchB;
    private static final int[] batchC;
    private static final int[] batchD;
    private static int[] aliasTable;
    private static int[] moveTable;
    private static long[] lapTimes;
    /**
     * Shared output of every text helper; each helper clears it first, so its content is only
     * valid until the next helper call.
     */
    private static StringBuffer textBuffer;
    private static boolean animActive;
    private static int warnTimer;
    /**
     * One row per track; each row packs four values per point, which is why applyShift counts its
     * points as length / 4.
     */
    private static short[][] bgTiles;
    private static int segmentIndex;
    /**
     * Index of the track point in the current row that the player is past; applyShift interpolates
     * between it and the next point.
     */
    private static int sourceY;
    /**
     * When true, unit strings follow the number; otherwise they come first.
     */
    private static boolean unitAfterNumber;
    /**
     * Ordered values in which -1 ends a run; nextValue and previousValue treat -1 as a boundary
     * they never step over.
     */
    private static int[] orderList;
    /**
     * Bit mask of HUD parts drawn by renderAll: 1 medals, 4 timer (only when 0x800 is clear), 8
     * level counter and top placement of panel A, 0x10 score digits, 0x800 panel A, 0x8000 status
     * bar, 0x10000 caption sprite, 0x40000 player score, 0x80000 intro label, 0x200000 sorted
     * list.
     */
    private static int flags2;
    private static int warnLevel;
    private static int labelX;
    private static int labelTopY;
    private static int labelBottomY;
    private static int cursorX2;
    private static int cursorY;
    private static int timerBase;
    private static int powerBarWidth;
    private static int nextRecord;
    private static int displayTimer;
    private static int remaining;
    /**
     * Letterbox step from 0 to 3; renderAll turns it into a bar height of 32 * fadeLevel / 3,
     * giving 0, 10, 21 or 32 pixels.
     */
    private static int fadeLevel;
    private static final int transitionLength;
    private static int transitionType;
    private static int transitionProgress;
    private static String caption;
    static int overlayState;
    private static int overlayHeight;
    /**
     * Position within a segment where the applyShift walk stops; outIndex holds that segment's
     * index.
     */
    private static int outX;
    private static int outIndex;
    /**
     * Carry the offset and position computed by the backward walk in applyShift before they are
     * copied back into its locals.
     */
    private static int tempPos;
    private static int tempSpeed;
    static int fallbackValue;
    private static SpriteSheet[] fonts;
    static SpriteSheet[] sprites;
    static int focalLength;
    static int cameraTilt;
    private static int startRoll;
    static int cameraPan;
    private static int soundState;
    /**
     * Index of the segment the player is in; progress2 is the position inside it, where 1024 is
     * one whole segment.
     */
    private static int playerLane;
    private static int progress2;
    private static int distance;
    static int horizonOffset;
    static int horizonY;
    private static int leftBound;
    static int cameraOffset;
    private static String dateText;
    static int laneWidth;
    static int laneMargin;
    /**
     * Number of segments in the ring; a negative segment index is wrapped by adding it.
     */
    static int columns;
    /**
     * Turn value per segment: 0 for straight, and its sign picks which way the segment bends.
     */
    static int[] blockFlags;
    static int[] laneOffsets;
    private static int[][] carPerformance;
    private static int[] gridX;
    private static int[] gridY;
    private static int[] counts;
    private static int[] cellHeights;
    private static int[] currentValues;
    static Car player;
    static int frameDelta;
    private static int[] racerPositions;
    private static boolean altUnits;
    private static int baseY;
    static boolean introDone;
    private static int[] lapMarks;
    public static int[] counters3;
    private static int healthValue;
    private static int gameMode2;
    static int mode;
    private static int gearMax;
    private static int maxStreak;
    private static boolean hasItems;
    private static int hudY;
    private static int labelY;
    private static int anchorX2;
    private static int anchorY2;
    private static int duration;
    private static boolean attractMode;
    private static boolean dirty3;

    // Moves the player along the current track path; returns true once all paths are done
    private static boolean applyShift(int shift) {
        // A null bgTiles or a segmentIndex past its end falls through to return true.
        if (bgTiles != null && segmentIndex < bgTiles.length) {
            int lastPoint = bgTiles[segmentIndex].length / 4 - 1;
            if (sourceY < lastPoint) {
                // d is the gap between the two points in segments, scaled to progress2's
                // 1024-per-segment units; points at segments 4 and 6 give d = 2048.
                int d = getTrackX(sourceY + 1) - getTrackX(sourceY) << 10;
                int n = getTrackDelay(sourceY + 1) - getTrackDelay(sourceY);
                int n2 = getTrackY(sourceY + 1) - getTrackY(sourceY);
                int n3 = getTrackRate(sourceY + 1) - getTrackRate(sourceY);
                // Distance of the player past point sourceY in the same units: lane 5, progress2
                // 512 and point X 4 give 1536. With d = 2048, m2 then lies three quarters of the
                // way from this point's rate to the next one's.
                int m1 = progress2 + (playerLane - getTrackX(sourceY) << 10);
                int m2 = getTrackRate(sourceY) + n3 * m1 / d;
                // startRoll starts from last call's cameraPan and then gains the turn value of
                // every segment crossed below.
                horizonY = baseY;
                startRoll = cameraPan;
                int horizon = toTenths(m2);
                int step = Car.computeSegmentValue(horizon, shift);
                int lane = playerLane;
                int offset = distance;
                int pos = progress2;
                // The step is split into a lateral part dx, added to offset, and a forward part
                // dy, added to pos.
                int dx = GameCanvas.divFixed(cosOfIndex(0), step);
                int dy = GameCanvas.toPixels(GameCanvas.sinFixed(0) * step);
                int low = 0;
                int high = 0;
                int direction = 0;
                // Lateral bounds of the road plus margin and camera offset; they become the box
                // edges when the step enters a curved segment.
                int minOffset = -laneWidth - laneMargin - cameraOffset;
                int maxOffset = laneWidth + laneMargin + cameraOffset;
                // Walk the step through the segments until it ends inside one of them
                while (true) {
                    int nextOffset = offset + dx;
                    // A zero step ends the walk where it is.
                    if (dx == 0 && dy == 0) {
                        outX = pos;
                        outIndex = lane;
                        break;
                    }
                    int nextPos;
                    // A negative position means the step goes back into the previous segment. Once
                    // direction is -1 the forward branch is closed to it, and once it is 1 this
                    // branch stops at pos, so the walk never turns around.
                    if ((nextPos = pos + dy) < 0) {
                        if (direction <= 0) {
                            direction = -1;
                            // Clips the step at the segment start, keeping dx in proportion. With
                            // pos 100, dy -300 and dx 60, part is -20, so offset gains 20, dx
                            // becomes 40, dy becomes -199 and pos becomes 0.
                            if (dy < 0) {
                                int part = dx * (pos + 1) / dy;
                                dx += part;
                                offset -= part;
                                dy += pos + 1;
                                pos = 0;
                            }
                            int prev = prevSegment(lane);
                            int turn;
                            // A straight previous segment only needs the position moved into that
                            // segment's 0..1023 range.
                            if ((turn = blockFlags[lane]) == 0) {
                                pos += 1023;
                            } else {
                                int target = prev;
                                int walkPos = pos;
                                int walkOffset = offset;
                                int following;
                                // Converts offset and position into the previous segment's frame
                                // using the slope and arc of each curved segment passed, or a
                                // plain 1024 shift for straight ones.
                                for (int seg = lane; seg != target; seg = following) {
                                    following = target;
                                    if (target < 0) {
                                        following = target + columns;
                                    }
                                    if (blockFlags[seg] != 0) {
                                        int segSin = GameCanvas.sinFixed(blockFlags[seg]);
                                        int segSlope = GameCanvas.slopeOf(blockFlags[seg]);
                                        int arc = 0;
                                        if (segSin != 0) {
                                            arc = GameCanvas.arcOffset(walkPos, segSin);
                                        }
                                        walkOffset = GameCanvas.toPixels(-segSlope * walkPos) + walkOffset;
                                        if (blockFlags[seg] > 0) {
                                            walkPos = GameCanvas.toPixels((laneWidth + walkOffset) * segSlope) + 1024 + arc;
                                        } else {
                                            walkPos = GameCanvas.toPixels((walkOffset - laneWidth) * segSlope) + 1024 + arc;
                                        }
                                    } else {
                                        walkPos += 1024;
                                    }
                                }
                                tempPos = walkOffset;
                                tempSpeed = walkPos;
                                offset = tempPos;
                                pos = tempSpeed;
                                int sinTurn = GameCanvas.sinFixed(turn);
                                int cosTurn = cosOfIndex(turn);
                                // Rotates the leftover step by the turn angle so it points along
                                // the new segment.
                                dy = GameCanvas.toPixels((dx = GameCanvas.toPixels(dx * sinTurn - dy * cosTurn)) * cosTurn
                                        + dy * sinTurn);
                            }
                            lane = prev;
                            continue;
                        }
                        // Reached only after the walk has already moved forward; it stops at the
                        // current position instead of reversing.
                        outX = pos;
                        outIndex = lane;
                    } else if (direction >= 0 && (nextPos < 0 || nextPos >= 1024)) {
                        direction = 1;
                        int next = nextSegment(lane);
                        int turn = blockFlags[next];
                        int limit = 1024;
                        int turnCos = 0;
                        // In a curve the inner edge ends early, so limit drops below 1024 by the
                        // lateral span projected through the turn's cosine.
                        if (turn != 0) {
                            low = minOffset;
                            high = maxOffset;
                            turnCos = cosOfIndex(turn);
                            if (turn > 0) {
                                limit = 1024 - GameCanvas.toPixels((-laneWidth - low) * turnCos);
                            } else {
                                limit = 1024 - GameCanvas.toPixels((high - laneWidth) * -turnCos);
                            }
                        }
                        // The step ends before the corner area starts, so the player stays in this
                        // lane.
                        if (nextPos < limit) {
                            outX = nextPos;
                            outIndex = lane;
                        } else {
                            // Straight next segment: clip at 1024 as in the backward case. With
                            // pos 900, dy 300 and dx 60, part is 24, so offset gains 24, dx
                            // becomes 36, dy becomes 176, and the walk continues at pos 0 in the
                            // next lane.
                            if (turn == 0) {
                                if (dy > 0) {
                                    int part = (1024 - pos) * dx / dy;
                                    offset += part;
                                    dx -= part;
                                    dy -= 1024 - pos;
                                    pos = 0;
                                } else {
                                    pos -= 1024;
                                }
                                lane = next;
                                continue;
                            }
                            // The two limits are the ends of the corner's low and high edges;
                            // intersect tests the move from (offset, pos) to (nextOffset, nextPos)
                            // against the box they form.
                            int lowLimit = limit;
                            int highLimit = limit;
                            if (turn > 0) {
                                highLimit = 1024 + GameCanvas.toPixels((laneWidth + high) * turnCos);
                            } else {
                                lowLimit = 1024 + GameCanvas.toPixels((laneWidth - low) * -turnCos);
                            }
                            switch (GameCanvas.intersect(offset, pos, nextOffset, nextPos, low, lowLimit, high,
                                    highLimit)) {
                                case -1:
                                case 1:
                                    {
                                        // After a crossing result the hit point is read from
                                        // GameCanvas.hitX and hitY. The part of the step past it
                                        // is rotated by -turn and the walk continues from the
                                        // start of the next segment.
                                        int restX = nextOffset - GameCanvas.hitX;
                                        int restY = nextPos - GameCanvas.hitY;
                                        int sinTurn = GameCanvas.sinFixed(-turn);
                                        int cosTurn = -turnCos;
                                        dy = GameCanvas.toPixels((dx = GameCanvas.toPixels(restX * sinTurn - restY * cosTurn))
                                                * cosTurn + restY * sinTurn);
                                        offset = GameCanvas.hitX;
                                        pos = 0;
                                        lane = next;
                                        continue;
                                    }
                                case 0:
                                    // No crossing: a position past 1024 carries into the next
                                    // segment, and any other position stays in this one.
                                    if (nextPos > 1024) {
                                        outX = nextPos - 1024;
                                        outIndex = next;
                                        break;
                                    }
                                    outX = nextPos;
                                    outIndex = lane;
                                    break;
                                default:
                                    continue;
                            }
                        }
                    } else {
                        outX = nextPos;
                        outIndex = lane;
                    }
                    break;
                }
                progress2 = outX;
                // Picks the way round the ring. Wrapping forward is taken when outIndex is larger,
                // or when going back would pass more than half the segments: with 20 columns,
                // moving from 19 to 1 goes forward through 0 and 1.
                if (playerLane != outIndex) {
                    int forward = 0;
                    if (outIndex > playerLane || playerLane - outIndex > columns >> 1) {
                        forward = 1;
                    }
                    int seg = playerLane;
                    while (seg != outIndex) {
                        if (forward != 0) {
                            seg = nextSegment(seg);
                        } else {
                            seg = prevSegment(seg);
                        }
                        startRoll += blockFlags[seg];
                    }
                    playerLane = outIndex;
                }
                int nextLane = nextSegment(playerLane);
                int fraction;
                // Entering a curved segment lengthens the current one, so fraction grows more
                // slowly. With length 2048 and progress2 1024, fraction is 512 and cameraPan is
                // half of this segment's turn value.
                if (blockFlags[nextLane] != 0) {
                    int length;
                    if (blockFlags[nextLane] > 0) {
                        length = 1024 + GameCanvas.toPixels((laneWidth + distance) * GameCanvas.slopeOf(blockFlags[nextLane]));
                    } else {
                        length = 1024 + GameCanvas.toPixels((laneWidth - distance) * GameCanvas.slopeOf(-blockFlags[nextLane]));
                    }
                    fraction = (progress2 << 10) / length;
                } else {
                    fraction = progress2;
                }
                // The current segment's turn fades to 0 as the player reaches its end.
                cameraPan = blockFlags[playerLane] * (1024 - fraction) / 1024;
                // Eases soundState toward the lane's value at a rate of six times the step.
                soundState = lerpTowards(soundState, laneOffsets[playerLane], shift * 6);
                // Interpolates delay and track Y at the new position using the same ratio as m2.
                int along = progress2 + (playerLane - getTrackX(sourceY) << 10);
                menuIndex2 = getTrackDelay(sourceY) + n * along / d;
                cameraTilt = leftBound = getTrackY(sourceY) + n2 * along / d;
                // Moves on by at most one track point per call.
                if (playerLane >= getTrackX(sourceY + 1)) {
                    sourceY++;
                }
                return false;
            }
            // Past the last point the next row is loaded; true only when every row has been used.
            if (++segmentIndex >= bgTiles.length) {
                return true;
            }
            startTrack(segmentIndex);
            return false;
        }
        return true;
    }

    /**
     * Zero gets "+". Because the sign goes at index 0, a unit placed before the number follows the
     * sign: -12 gives "-", then string 71, a space and "12".
     */
    private static void insertSign(int value) {
        setNumberText(GameCanvas.absValue(value));
        if (value < 0) {
            textBuffer.insert(0, "-");
        } else {
            textBuffer.insert(0, "+");
        }
    }

    /**
     * Writes the number and string 71 separated by a space, ordered by unitAfterNumber. The buffer
     * is empty after the delete, so the inserts work like appends in reverse order.
     */
    private static void setNumberText(int value) {
        String text = GameCanvas.formatNumber(value);
        textBuffer.delete(0, textBuffer.length());
        if (unitAfterNumber) {
            textBuffer.append(text).append(" ").append(getString(71));
        } else {
            textBuffer.insert(0, getString(71));
            textBuffer.insert(getString(71).length(), " ");
            textBuffer.append(text);
        }
    }

    /**
     * The "\\3" and "\\0" prefixes are kept verbatim in the text. A unit other than 0 or 1 leaves
     * post empty, but the separator is still written.
     */
    private static void setFormattedText(
            int value, int unit, String separator) {
        String pre = "\\3" + GameCanvas.formatNumber(value);
        String post = "";
        if (unit == 0) {
            post = "\\0" + getString(71);
        } else if (unit == 1) {
            post = "\\0" + getString(782);
        }
        textBuffer.delete(0, textBuffer.length());
        if (unitAfterNumber) {
            textBuffer.append(pre).append(separator).append(post);
        } else {
            textBuffer.insert(0, post);
            textBuffer.insert(post.length(), separator);
            textBuffer.append(pre);
        }
    }

    /**
     * Groups a non-negative value's digits in threes from the right. For 1234567 (length 7) the
     * first separator comes after one digit, giving "1,234,567" when separator is ','. For 123456
     * a remainder of 0 becomes 3, so no separator leads.
     */
    private static void insertSeparators(int value, char separator, boolean append) {
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(value);
        int len = textBuffer.length();
        int remainder = len % 3;
        if (remainder == 0) {
            remainder += 3;
        }
        char[] digits = new char[len];
        textBuffer.getChars(0, len, digits, 0);
        textBuffer.delete(0, textBuffer.length());
        for (int i = 0; i < len; i++) {
            if (i == remainder) {
                textBuffer.append(separator);
                remainder += 3;
            }
            textBuffer.append(digits[i]);
        }
    }

    /**
     * The separator is the first character of string 83, or a space when that string is null. The
     * label appends string 72 or 73 depending on altUnits.
     */
    private static void setTimeLabel(int value, boolean label) {
        String timeUnit = getString(83);
        char timeChar;
        if (timeUnit == null) {
            timeChar = 32;
        } else {
            timeChar = timeUnit.toCharArray()[0];
        }
        insertSeparators(value, timeChar, false);
        if (label) {
            textBuffer.append(" ").append(getString(altUnits ? 72 : 73));
        }
    }

    /**
     * Multiplies by 1.093 and truncates: 1000 becomes 1093 and 10 stays 10. The product overflows
     * int above about 1,964,000.
     */
    private static int scaleUp(int v) {
        return v * 1093 / 1000;
    }

    private static int indexOfValue(int v) {
        for (int i = 0; i < orderList.length; ++i) {
            if (orderList[i] == v) return i;
        }
        return -1;
    }

    /**
     * Returns v itself at the end of a run, -1 when v is absent, and the result of the last match
     * when v repeats. With {3, 5, -1, 7}, 3 gives 5, 5 gives 5 and 9 gives -1.
     */
    private static int nextValue(int v) {
        int nextValue = -1;
        for (int i = 0; i < orderList.length; ++i) {
            if (orderList[i] == v) {
                if (i == orderList.length - 1 || orderList[i + 1] == -1) nextValue = v;
                else nextValue = orderList[i + 1];
            }
        }
        return nextValue;
    }

    /**
     * Mirrors nextValue toward lower indexes: with {3, 5, -1, 7}, 7 gives 7 because a -1 comes
     * before it.
     */
    private static int previousValue(int v) {
        int prevValue = -1;
        for (int i = 0; i < orderList.length; ++i) {
            if (orderList[i] == v) {
                if (i == 0 || orderList[i - 1] == -1) prevValue = v;
                else prevValue = orderList[i - 1];
            }
        }
        return prevValue;
    }

    /**
     * One row per pair of bestTimes entries. Column 0 counts records at that level, column 1
     * counts those passing checkPlacement, and column 2 is only zeroed. itemTable holds 14 ints
     * per record, and every record's level must be below stats.length.
     */
    private static void buildStats() {
        stats = new int[bestTimes.length / 2][3];
        flagged = new boolean[stats.length];
        for (int i = 0; i < stats.length; ++i) {
            for (int j = 0; j < 3; ++j) {
                stats[i][j] = 0;
            }
            flagged[i] = false;
        }
        for (int i = 0; i < itemTable.length / 14; ++i) {
            int l = getRecordLevel(i);
            ++stats[l][0];
            int id = getRecordId(i);
            if (checkPlacement(id)) {
                ++stats[l][1];
            }
            if (checkCategory(id)) {
                flagged[l] = true;
            }
        }
    }

    /**
     * cameraTilt and horizonY copy leftBound and baseY, keeping them paired as applyShift also
     * does.
     */
    private static void resetLayout() {
        focalLength = 200;
        leftBound = 204;
        cameraOffset = 450;
        baseY = 200;
        cameraTilt = leftBound;
        horizonOffset = 0;
        horizonY = baseY;
    }

    /**
     * True during the upper half of each period of time milliseconds, so 500 gives a blink that
     * switches every 250 ms; exactly half counts as false, and time must not be zero.
     */
    private static boolean coinFlip(int time) {
        return System.currentTimeMillis() % time > time / 2;
    }

    /**
     * The clip is saved first and restored after each drawBarAt call, because that method leaves
     * its own clip set.
     */
    private static void drawStatusBar(int xa, int ya) {
        int cx = GameCanvas.clipX();
        int cy = GameCanvas.clipY();
        int cw = GameCanvas.clipWidth();
        int ch = GameCanvas.clipHeight();
        int barWidth = GameCanvas.toPixels(timerBase);
        if (Car.speed < 136533) {
            sprites[229].setFrame(1);
            sprites[229].drawFrame(GameCanvas.graphics, 1, xa, ya, 0);
        } else {
            sprites[229].setFrame(0);
            sprites[229].drawFrame(GameCanvas.graphics, 0, xa, ya, 0);
        }
        GameCanvas.setClip(cx, cy, cw, ch);
        // displayTimer moves 4 per call toward the real bar width. When the bar shrinks, the
        // lagging value draws a trailing bar behind it.
        displayTimer = approachValue(displayTimer, 4, barWidth);
        if (displayTimer > barWidth) {
            drawBarAt(xa, ya, xa - powerBarWidth + displayTimer, ya, powerBarWidth, ch, false);
            GameCanvas.setClip(cx, cy, cw, ch);
        }
        boolean display = false;
        boolean show = false;
        // During the first second after Car.startTime the bar blinks at the coinFlip rate.
        if (System.currentTimeMillis() - Car.startTime < 1000L) {
            display = coinFlip(500);
            show = true;
        }
        if (nextRecord > 0) {
            drawSpriteAt(229, 2, fallbackValue, xa, ya, 0);
        } else if (show && Car.speed < Car.topSpeed && Car.speed >= 136533) {
            drawSpriteAt(229, 1, fallbackValue, xa, ya, 0);
        }
        drawBarAt(xa, ya, xa - powerBarWidth + barWidth, ya, powerBarWidth, ch, display);
        GameCanvas.setClip(cx, cy, cw, ch);
        if (barWidth == powerBarWidth) {
            drawSpriteAt(229, 0, fallbackValue, xa, ya, 0);
        }
    }

    /**
     * The clip starts powerBarWidth - cw... pixels left of xa; with powerBarWidth 60 and a reveal
     * width of 20 the window runs from xa - 40 to xa + 20, so only 20 pixels right of xa show.
     */
    private static void drawBarAt(
            int xa, int ya, int cx, int cy, int cw, int ch, boolean display) {
        GameCanvas.setClip(cx, cy, cw, ch);
        if (Car.speed < 136533) {
            sprites[229].drawFrame(GameCanvas.graphics, 14, xa, ya, 0);
        } else if (Car.speed < Car.topSpeed && display) {
            sprites[229].drawFrame(GameCanvas.graphics, 13, xa, ya, 0);
        } else {
            sprites[229].drawFrame(GameCanvas.graphics, 2, xa, ya, 0);
        }
    }

    /**
     * Sits at the top or the bottom depending on flag bit 8, and shows healthValue formatted as a
     * time.
     */
    private static void drawPanelA() {
        sprites[223].setFrame(0);
        if ((flags2 & 8) != 0) {
            sprites[223].drawFrame(GameCanvas.graphics, 1, 0, labelTopY + 1, 0);
        } else {
            sprites[223].drawFrame(GameCanvas.graphics, 1, 0, labelBottomY + 1, 0);
        }
        fonts[1].setFrame(0);
        formatTime(healthValue, true);
        fonts[1].setText(getString(2125));
        // Runs only when animActive is set and cooldown2 is negative. With frameDelta 50 the timer
        // falls 10 per call, so it spends 50 calls in each frame of the blink. It resets once it
        // reaches -500 or once the magnitude of healthValue drops below 4096.
        if (!(!animActive || cooldown2 >= 0)) {
            warnTimer -= frameDelta / 5;
            if (warnTimer <= 0) {
                fonts[1].setFrame(4);
            }
            if (warnTimer <= -500 || GameCanvas.absValue(healthValue) >> 12 <= 0) {
                warnTimer = 500;
                fonts[1].setFrame(0);
            }
        }
        if ((flags2 & 8) != 0) {
            drawBuffer(GameCanvas.graphics, textBuffer, labelX, labelTopY + 7, 6);
        } else {
            drawBuffer(GameCanvas.graphics, textBuffer, labelX, labelBottomY + 7, 6);
        }
    }

    /**
     * Letterbox bars are always drawn; everything after them is skipped when warnLevel is 0 or
     * boostActive is set.
     */
    private static void renderAll() {
        moveTo(0, 0);
        int y;
        if (boostActive) {
            fadeLevel++;
            if (fadeLevel >= 3) {
                fadeLevel = 3;
            }
        } else {
            fadeLevel--;
            if (fadeLevel < 0) {
                fadeLevel = 0;
            }
        }
        int h = 32 * fadeLevel / 3;
        GameCanvas.setColor(0);
        GameCanvas.fillRect(0, 0, 240, h);
        GameCanvas.fillRect(0, 320 - h, 240, h);
        if (warnLevel == 0) {
            return;
        }
        if (overlayState != 0) {
            GameCanvas.setColor(0);
            GameCanvas.fillRect(0, 0, 240, overlayHeight);
            GameCanvas.fillRect(0, 320 - overlayHeight, 240, 320);
        }
        if (boostActive) {
            return;
        }
        if (hudY <= 0) {
            drawProgress();
        }
        if ((flags2 & 1) != 0) {
            drawMedals();
        }
        // For each mode, the goal display shows a counter against a target picked from cellValues
        // by difficulty. Modes 2 and 11 show a time instead, shifted into the same scale used by
        // formatTime elsewhere.
        if (currentScreen == 35 && paused) {
            int[] triggers = cellValues;
            int j;
            switch (mode) {
                case 0:
                    if (gearMax == 5) {
                        if (hasItems) {
                            sprites[7].setFrame(0);
                            sprites[7].drawFrame(GameCanvas.graphics, 24, 120, 37, 0);
                            fonts[1].setFrame(0);
                            drawText(1, maxStreak + "/" + 10, 119, 45, 3);
                        }
                    }
                    if (gearMax == 6) {
                        if (hasItems) {
                            sprites[7].setFrame(0);
                            sprites[7].drawFrame(GameCanvas.graphics, 24, 120, 37, 0);
                            fonts[1].setFrame(0);
                            drawText(1, counters3[13] + "/" + 5, 119, 45, 3);
                        }
                    }
                    break;
                case 3:
                    j = cycleDifficulty(false);
                    sprites[7].setFrame(0);
                    sprites[7].drawFrame(GameCanvas.graphics, 24, 120, 37, 0);
                    fonts[1].setFrame(0);
                    drawText(1, counters3[1] + "/" + triggers[15 - j], 119, 45, 3);
                    break;
                case 6:
                    j = cycleDifficulty(false);
                    sprites[7].setFrame(0);
                    sprites[7].drawFrame(GameCanvas.graphics, 24, 120, 37, 0);
                    fonts[1].setFrame(0);
                    drawText(1, counters3[3] + "/" + triggers[18 - j], 121, 45, 3);
                    break;
                case 7:
                    j = cycleDifficulty(true);
                    sprites[7].setFrame(0);
                    sprites[7].drawFrame(GameCanvas.graphics, 24, 120, 37, 0);
                    fonts[1].setFrame(0);
                    drawText(1, counters3[11] + "/" + triggers[21 - j], 121, 45, 3);
                    break;
                case 8:
                    j = cycleDifficulty(false);
                    sprites[7].setFrame(0);
                    sprites[7].drawFrame(GameCanvas.graphics, 24, 120, 37, 0);
                    fonts[1].setFrame(0);
                    drawText(1, counters3[13] + "/" + triggers[30 - j], 121, 45, 3);
                    break;
                case 2:
                case 11:
                    formatTime(triggers[12 - cycleDifficulty(true)] << 12, false);
                    sprites[7].setFrame(0);
                    sprites[7].drawFrame(GameCanvas.graphics, 24, 120, 37, 0);
                    fonts[1].setText(getString(2125));
                    fonts[1].setFrame(0);
                    drawBuffer(GameCanvas.graphics, textBuffer, 121, 44, 3);
                    break;
                default:
                    break;
            }
        }
        if ((flags2 & 0x80000) != 0 && !introDone && remaining > 0) {
            fonts[0].setFrame(0);
            fonts[0].drawLabel(GameCanvas.graphics, (String) null, 120, 125, 17);
        }
        if ((flags2 & 0x10000) != 0 && player.lapCount >= anchorX2 && duration > 0) {
            sprites[223].drawFrame(GameCanvas.graphics, 3, 0, 59 + labelY + 1, 0);
            fonts[1].setFrame(0);
            fonts[1].drawLabel(GameCanvas.graphics, getString(anchorY2), 25, 59 + labelY + 10, 6);
        }
        if ((flags2 & 8) != 0) {
            drawLevelCounter();
        }
        if ((flags2 & 0x200000) != 0) {
            drawSortedList();
        }
        if ((flags2 & 0x10) != 0) {
            drawScoreDigits();
        }
        if ((flags2 & 0x800) != 0 && gameMode2 == 1) {
            drawPanelA();
        }
        if ((flags2 & 4) != 0 && (flags2 & 0x800) == 0) {
            drawTimer();
        }
        if ((flags2 & 0x8000) != 0) {
            drawStatusBar(cursorX2, cursorY);
        }
        if ((flags2 & 0x40000) != 0) {
            drawPlayerScore();
        }
        drawOtherScore();
        if (hudY <= 0) {
            drawTimers();
            // Transition 1 shrinks the clip height as transitionProgress grows, 6 grows it and 5
            // clears it. The caption is drawn only for types other than 0, 2 and 4.
            if (dirty3) {
                int dx = getSpriteX(10, 13);
                int dy = getSpriteY(10, 13);
                int dh = sprites[7].getFrameHeight(23);
                switch (transitionType) {
                    case 1:
                        GameCanvas.setClip(dx, dy, 240, dh - dh * transitionProgress / transitionLength);
                        break;
                    case 5:
                        GameCanvas.setClip(0, 0, 240, 320);
                        break;
                    case 6:
                        GameCanvas.setClip(dx, dy, 240, dh * transitionProgress / transitionLength);
                        break;
                    default:
                        break;
                }
                if (!(transitionType == 0 || transitionType == 2 || transitionType == 4)) {
                    GameCanvas.setClip(0, 0, 240, 320);
                    y = sprites[10].getFrameHeight(11) + 2;
                    fonts[2].setFrame(1);
                    // Centres the caption on the sprite's height: a frame height of 20 gives y =
                    // 74 + 11 + 12 = 97.
                    y = 74 + y / 2 + 12;
                    fonts[2].drawLabel(GameCanvas.graphics, caption, 202, y, 3);
                }
            }
        }
        // Attract mode refreshes the selection before drawing rank rows, except on screen 34.
        if (attractMode && currentScreen != 34) {
            updateSelection();
            drawRankRows();
        }
    }
}
