/*
 * Draws one frame of a segment-based pseudo-3D road into the shared screenGraphics, using static
 * track, camera and weather state. paintActual first walks six segments ahead of the camera. It
 * adds each segment's curve and pitch into camera-relative world positions and projects each
 * segment's start into the row arrays. It then paints sky, walls, banks and road strips front to
 * back while narrowing a clip window, draws the actors, then draws roadside shapes, signs and row
 * sprites back to front, and finally weather particles and radial streaks. The row arrays link
 * these passes, so projection must run before any drawing that reads them.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All road, camera and weather state is static, so every frame reads and writes the same arrays
 * and no per-instance data takes part in drawing.
 */
public final class SoundSettings extends FullCanvas implements Runnable {
    private static int[] horizonBuffer;
    private static int[][] levelGrid;
    static Graphics screenGraphics = null;
    private static byte[] flags;
    private static boolean paused = false;
    private static boolean loaded = false;
    private static int gameState;
    private static boolean skyDirty;
    private static byte[] trackSelection;
    static boolean gameOver;
    /**
     * Shifted left by 12 and divided by a depth to give a row's projection scale.
     */
    static int focalLength;
    private static int cameraHeight;
    static int cameraYaw;
    private static int cameraPitch;
    private static int currentSegment;
    private static int cameraZ;
    private static int cameraX;
    private static int heightOffset;
    /**
     * Screen row that world height 0 projects to; every projection subtracts (y * scale >> 12)
     * from it.
     */
    static int horizonY;
    private static Image skyImage;
    private static int skyY;
    private static int sparkOffsetY;
    private static int horizonColor;
    private static int fogColor;
    private static int fogStart;
    private static int sideColorEven;
    private static int sideColorOdd;
    static int halfWidth;
    static byte laneCount;
    static int segmentCount;
    static int[] segmentCurves;
    static int[] segmentPitches;
    /**
     * Bits 2-3 give the lanes closed on the left and bits 4-5 the lanes closed on the right, out
     * of laneCount.
     */
    static byte[] segmentLanes;
    private static byte[] shapePartCounts;
    private static short[][][] shapeParts;
    private static int[] bankWidths;
    private static int[][] bankColors;
    private static byte[] bankSides;
    /**
     * High nibble 0x3000 selects a part-built shape and 0x2000 a sign; bit 0x800 mirrors it to the
     * other side and the low 11 bits index its table.
     */
    static short[] segmentDecorations;
    /**
     * Bits 0xc0 equal to 0x80 mark walls (bit 0 left, bit 1 right); 0x40 marks banks with the low
     * nibble as bank index; bit 0x20 ends a wall or bank run.
     */
    static byte[] segmentTypes;
    /**
     * Row arrays are filled by the projection loop: index 0 is the camera's segment, 1 to 5 the
     * following ones, and index 6 the far end of the last.
     */
    static int[] rowSegment;
    static int[] rowX;
    static int[] rowZ;
    static int[] rowY;
    static int[] rowStepX;
    static int[] rowStepZ;
    static int[] rowStepY;
    static int[] rowYaw;
    /**
     * 4096 times focalLength over depth; 0 marks a row left in front of the near plane, and such
     * rows are skipped.
     */
    private static int[] rowScale;
    /**
     * Clip window in force when each strip was drawn; entry 6 keeps the final window for the next
     * frame's sky test.
     */
    private static int[] rowClipTop;
    private static int[] rowClipLeft;
    private static int[] rowClipWidth;
    private static short[] rowSpriteCount;
    private static Actor3[][] rowSprites;
    private static short[] rowSecondaryCount;
    /**
     * Topmost screen row painted with road so far; strips further away scan only above it.
     */
    private static int roadBottom;
    private static int[] rowScreenX;
    private static int[] rowScreenY;
    private static int[] rowScreenWidth;
    private static int signOffset;
    private static int signShadow;
    private static int signHighlight;
    private static int[] signColors;
    private static short[] signWidths;
    private static short[] signHeights;
    private static int wallColorEven;
    private static int wallColorOdd;
    private static int roadColor;
    private static int laneLineColor;
    static Actor3 player;
    static Actor3 rival;
    private static Actor3[] opponents;
    /**
     * Per streak: an angle on the 2048-step scale and a length jitter, re-rolled every frame.
     */
    private static int[][] sparks = new int[5][2];
    private static boolean rivalVisible;
    private static boolean weatherMoving;
    static boolean sparksActive;
    /**
     * Indexed by two trackSelection bytes; each schedule is a flat list of triples: (type << 8 |
     * density), start lap, start segment.
     */
    private static int[][][] weatherSchedules;
    private static int[] snowColors;
    private static int[] rainColors;
    /**
     * Fifteen particles, taken three per row, with a shade index, sideways drift and fall rate
     * each.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static byte[] particleShade;
    private static byte[] particleWindX;
    private static byte[] particleFall;
    private static int weatherSegment;
    private static int lastWeatherSegment;
    private static int weatherPhase;
    private static int weatherType;
    private static int weatherDensity;

    /**
     * Needs screenGraphics and all track arrays set; it reads currentSegment, the camera fields
     * and player, and writes the row arrays, roadBottom and the weather state as side effects.
     */
    private static void paintActual() {
        int edgeX = 0;
        int edgeZ = 0;
        int edgeY = 0;
        int segment = currentSegment;
        int yaw = cameraYaw;
        // Pitch is taken relative to the camera, so a segment level with the camera gives zero
        // relative pitch.
        int pitch = segmentPitches[segment] - cameraPitch;
        int x = -cameraX;
        int z = -cameraZ;
        int baseY = -cameraHeight;
        // climb is the height the player has gained inside its segment: progress times the same
        // factor stepY uses, in 4096 fixed point. When the player's segment differs from
        // currentSegment, a full segment (1 << 10) on the current segment's slope is added.
        int climb = player.progress * SoundManager.sineSample(512 - (segmentPitches[player.segment] - cameraPitch)) >> 12;
        if (player.segment != currentSegment) {
            climb += SoundManager.sineSample(512 - (segmentPitches[currentSegment] - cameraPitch)) << 10 >> 12;
        }
        // Heights are relative to the eye, so the road sits cameraHeight + climb + heightOffset
        // below horizonY.
        int y = baseY - (climb + heightOffset);
        int roadWidth = halfWidth << 1;
        int row;
        // Walk the six visible segments and project their near edges to the screen
        for (row = 0; row < 6; row++) {
            rowSpriteCount[row] = 0;
            rowSecondaryCount[row] = 0;
            // Each segment advances the position by its step vector times 1024 / 4096, so (step <<
            // 10) >> 12; a step of 4096 moves 1024 world units.
            int stepX = -SoundManager.sineSample(512 - yaw);
            rowYaw[row] = yaw;
            int stepZ = SoundManager.sineSample(yaw) * SoundManager.sineSample(pitch) >> 12;
            int stepY = SoundManager.sineSample(512 - pitch);
            rowSegment[row] = segment;
            rowX[row] = x;
            rowZ[row] = z;
            rowY[row] = y;
            rowStepX[row] = stepX;
            rowStepZ[row] = stepZ;
            rowStepY[row] = stepY;
            // The near point is the road's left edge, half the road width left of the centre line
            // held in x.
            int nearX = x - halfWidth;
            int nearZ = z;
            int nearY = y;
            x += stepX << 10 >> 12;
            z += stepZ << 10 >> 12;
            y += stepY << 10 >> 12;
            edgeX = x - halfWidth;
            edgeZ = z;
            edgeY = y;
            rowScreenWidth[row] = 0;
            rowScale[row] = 0;
            // 500 is the near plane. A segment whose far end is still nearer keeps width and scale
            // 0, and the draw pass skips it.
            if (edgeZ >= 500) {
                // Clip the near end of the segment to the near plane
                if (nearZ < 500) {
                    // Slides the near point along the segment to depth 500. With nearZ 300 and
                    // edgeZ 700 the fraction is 200 / 400, so nearX moves halfway toward edgeX.
                    nearX = (edgeX - nearX) * (500 - nearZ) / (edgeZ - nearZ) + nearX;
                    nearY = (edgeY - nearY) * (500 - nearZ) / (edgeZ - nearZ) + nearY;
                    nearZ = 500;
                }
                // With focalLength 100 at depth 1000 the scale is 409, so a 1000-unit road maps to
                // 1000 * 409 >> 12 = 99 pixels; 64 is the screen's centre column.
                int scale = (focalLength << 12) / nearZ;
                int screenY = horizonY - (nearY * scale >> 12);
                int screenX = 64 + (nearX * scale >> 12);
                int width = roadWidth * scale >> 12;
                // Rounding up to an even row, for example 37 to 38, keeps strips aligned with the
                // two-row scan used later.
                int evenY = screenY + 1 & ~1;
                // Width is held to 22..686 pixels. A narrow road stays centred by shifting left by
                // half the shortfall: width 10 moves x by (10 - 22) >> 1 = -6.
                if (width < 22) {
                    screenX += width - 22 >> 1;
                    width = 22;
                } else if (width > 686) {
                    int excess = width - 686;
                    // Half the excess recentres the clamped span. The cameraX share moves it
                    // further in proportion to the camera's offset across the road width.
                    screenX += (excess >> 1) + excess * cameraX / (halfWidth << 1);
                    width = 686;
                }
                rowScreenX[row] = screenX;
                rowScreenY[row] = evenY;
                rowScreenWidth[row] = width;
                rowScale[row] = scale;
            }
            // The next segment's curve and pitch are added only after this one is projected, so
            // bends build up along the view. The index wraps to 0 because the track is a loop.
            segment++;
            if (segment >= segmentCount) {
                segment = 0;
            }
            yaw += segmentCurves[segment];
            pitch = segmentPitches[segment] - cameraPitch;
        }
        // Far edge of the last segment
        if (edgeZ != 0) {
            int scale = (focalLength << 12) / edgeZ;
            int screenY = horizonY - (edgeY * scale >> 12);
            int screenX = 64 + (edgeX * scale >> 12);
            int width = roadWidth * scale >> 12;
            int evenY = screenY + 1 & ~1;
            rowX[row] = x;
            rowZ[row] = z;
            rowY[row] = y;
            if (width < 22) {
                screenX += width - 22 >> 1;
                width = 22;
            }
            rowScreenX[row] = screenX;
            rowScreenY[row] = evenY;
            rowScreenWidth[row] = width;
            rowScale[row] = scale;
        } else {
            rowScreenWidth[row] = 0;
        }
        // roadBottom still holds last frame's topmost road row here, because it is reset only
        // below. The sky image is cut off there, and any gap between image and road is filled with
        // horizonColor.
        if (rowClipWidth[6] > 0 || skyDirty) {
            int height = skyImage.getHeight();
            int skyBottom;
            if ((skyBottom = skyY + height) > roadBottom) {
                height = roadBottom - skyY;
                skyBottom = roadBottom;
            }
            if (height > 0) {
                screenGraphics.setClip(0, skyY, 128, height);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT; the image is placed 3 rows above
                // skyY. The next line restores the 24..144 play area clip.
                screenGraphics.drawImage(skyImage, 0, skyY - 3, 20);
                screenGraphics.setClip(0, 24, 128, 121);
            }
            if (skyBottom < roadBottom) {
                screenGraphics.setColor(horizonColor);
                screenGraphics.fillRect(0, skyBottom, 128, roadBottom - skyBottom);
            }
        }
        // These carry over from strip to strip: previous closed-lane counts, running bank outer x
        // values, and edgeStarted, which marks a wall or bank run under way, so consecutive
        // segments continue one side instead of restarting it.
        int prevLeftClosed = 0;
        int prevRightClosed = 0;
        int leftBankX = 0;
        int rightBankX = 0;
        int edgeStarted = 0;
        int leftEdge = 0;
        int rightEdge = 0;
        int segmentIndex = currentSegment;
        // clipTop and roadBottom start at 145, just below the 24..144 view. clipLeft, clipWidth
        // and clipRight form a window that walls narrow, so farther strips are not drawn behind
        // them.
        roadBottom = 145;
        int clipTop = 145;
        int clipLeft = 0;
        int clipWidth = 128;
        int clipRight = 128;
        screenGraphics.setColor(16711680);
        // Draw the road front to back, narrowing the clip window as walls cover the view
        for (int strip = 0; strip < 6; strip++) {
            int leftDrawn = 0;
            int rightDrawn = 0;
            // A skipped row still advances segmentIndex, so it stays in step with rowSegment.
            if (rowScreenWidth[strip] == 0) {
                segmentIndex++;
                if (segmentIndex >= segmentCount) {
                    segmentIndex = 0;
                }
            } else {
                // The strip's window is recorded before its own walls narrow the running window;
                // the wall code then trims this record for the strip's visible face.
                rowClipTop[strip] = clipTop;
                rowClipLeft[strip] = clipLeft;
                rowClipWidth[strip] = clipWidth;
                int nearX = rowScreenX[strip];
                int nearY = rowScreenY[strip];
                int nearWidth = rowScreenWidth[strip];
                int farX = rowScreenX[strip + 1];
                int farY = rowScreenY[strip + 1];
                int farWidth = rowScreenWidth[strip + 1];
                // The open span is cut by whole lane widths. With width 90, three lanes and
                // leftClosed 1, each lane is 30 wide, so nearLeft = nearX + 30 and nearOpen = 60.
                // When every lane is closed, the span collapses to the centre with width 0.
                int leftClosed = segmentLanes[segmentIndex] >> 2 & 3;
                int rightClosed = segmentLanes[segmentIndex] >> 4 & 3;
                int nearLeft;
                int farLeft;
                int nearOpen;
                int farOpen;
                if (leftClosed <= 0 && rightClosed <= 0) {
                    nearLeft = nearX;
                    farLeft = farX;
                    nearOpen = nearWidth;
                    farOpen = farWidth;
                } else if (leftClosed + rightClosed >= laneCount) {
                    nearLeft = nearX + (nearWidth >> 1);
                    farLeft = farX + (farWidth >> 1);
                    nearOpen = 0;
                    farOpen = 0;
                } else {
                    int nearLane = nearWidth / laneCount;
                    int farLane = farWidth / laneCount;
                    int nearCut = nearLane * leftClosed;
                    int farCut = farLane * leftClosed;
                    nearLeft = nearX + nearCut;
                    nearOpen = nearWidth - (nearCut + nearLane * rightClosed);
                    farLeft = farX + farCut;
                    farOpen = farWidth - (farCut + farLane * rightClosed);
                }
                // A change in closed lanes restarts the run, so the wall or bank sides are read
                // again from this segment.
                if (leftClosed != prevLeftClosed || rightClosed != prevRightClosed) {
                    edgeStarted = 0;
                }
                prevLeftClosed = leftClosed;
                prevRightClosed = rightClosed;
                byte type = segmentTypes[segmentIndex];
                // Only strips that reach into rows 24..145 are drawn.
                if (nearY >= 24 && farY <= 145) {
                    // Walls beside the road
                    if ((type & 0xc0) == 128) {
                        // Wall sides are read only at the start of a run and stay fixed until the
                        // run ends.
                        if (edgeStarted == 0) {
                            leftEdge = (type & 1) != 0 ? 1 : 0;
                            rightEdge = (type & 2) != 0 ? 1 : 0;
                        }
                        // Walls alternate colour by segment parity.
                        int wallColor = (segmentIndex & 1) == 0 ? wallColorEven : wallColorOdd;
                        screenGraphics.setColor(wallColor);
                        int wallBottom = roadBottom;
                        if (leftEdge != 0) {
                            int wallLeft;
                            int wallRight;
                            // When the road edge runs leftward into the distance, the wall's face
                            // is seen from the road. The strip's recorded window is pulled in to
                            // wallRight so its road stops at the wall.
                            if (nearLeft < farLeft) {
                                wallLeft = nearLeft;
                                wallRight = farLeft;
                            } else {
                                wallLeft = farLeft;
                                wallRight = nearLeft;
                                if (nearLeft > clipLeft) {
                                    rowClipWidth[strip] += rowClipLeft[strip] - wallRight;
                                    rowClipLeft[strip] = wallRight;
                                }
                            }
                            if (wallRight > clipRight) {
                                wallRight = clipRight;
                            }
                            if (wallRight > clipLeft) {
                                // On the first wall strip of a run, or on the nearest strip, the
                                // wall reaches the left side of the window so nothing beside it is
                                // left unpainted.
                                if (edgeStarted == 0 || strip == 0) {
                                    wallLeft = 0;
                                }
                                if (wallLeft < clipLeft) {
                                    wallLeft = clipLeft;
                                }
                                screenGraphics.fillRect(wallLeft, 24, wallRight - wallLeft, wallBottom - 24);
                                // Everything left of wallRight is now covered, so farther strips
                                // are clipped to the right of it.
                                clipWidth += clipLeft - wallRight;
                                clipLeft = wallRight;
                            }
                            leftDrawn = 1;
                        }
                        if (rightEdge != 0) {
                            // Mirror of the left wall. The ends are swapped so wallLeft is the
                            // smaller; when the far edge lies right of the near edge, the strip's
                            // window ends at the wall.
                            int wallRight = nearLeft + nearOpen;
                            int wallLeft;
                            if ((wallLeft = farLeft + farOpen) > wallRight) {
                                int swap = wallRight;
                                wallRight = wallLeft;
                                wallLeft = swap;
                                if (swap < clipRight) {
                                    rowClipWidth[strip] = wallLeft - rowClipLeft[strip];
                                }
                            }
                            if (wallLeft < clipLeft) {
                                wallLeft = clipLeft;
                            }
                            if (wallLeft < clipRight) {
                                if (edgeStarted == 0 || strip == 0) {
                                    wallRight = 128;
                                }
                                if (wallRight > clipRight) {
                                    wallRight = clipRight;
                                }
                                screenGraphics.fillRect(wallLeft, 24, wallRight - wallLeft, wallBottom - 24);
                                // The running window now ends at the right wall.
                                clipWidth = wallLeft - clipLeft;
                            }
                            rightDrawn = 1;
                        }
                        edgeStarted = 1;
                    }
                    clipRight = clipLeft + clipWidth;
                    // A near edge projecting above its far edge means the strip is hidden behind a
                    // crest; it only lowers clipTop and draws nothing.
                    if (nearY < farY) {
                        if (nearY < clipTop) {
                            clipTop = nearY + 1;
                        }
                        rowClipTop[strip] = clipTop;
                    } else if (nearY >= farY) {
                        // Scanning starts at the near row but stays above roadBottom, so road from
                        // nearer strips is not overdrawn. 143 keeps the two-row scan inside row
                        // 144.
                        int scanY = nearY;
                        if (nearY >= roadBottom) {
                            scanY = roadBottom - 2;
                        } else if (scanY >= 145) {
                            scanY = 143;
                        }
                        if (farY < 24) {
                            farY = 24;
                        }
                        if (scanY >= farY && rowClipWidth[strip] > 0) {
                            int sideColor = (segmentIndex & 1) == 0 ? sideColorEven : sideColorOdd;
                            // Sloped banks beside the road
                            if ((type & 0xc0) == 64) {
                                // Low nibble of the type picks the bank's width, its colour pair
                                // by segment parity, and its sides mask.
                                int bank = type & 0xf;
                                int bankColor = bankColors[bank][segmentIndex & 1];
                                int bankWidth = bankWidths[bank];
                                int farScale = rowScale[strip + 1];
                                // At the start of a run the outer bank x values come from the near
                                // row. After that each strip starts from the previous strip's far
                                // values, so the bank edges join.
                                if (edgeStarted == 0) {
                                    leftEdge = 0;
                                    rightEdge = 0;
                                    byte sides = bankSides[bank];
                                    int nearBank = bankWidth * rowScale[strip] >> 12;
                                    if ((sides & 1) != 0) {
                                        leftBankX = nearLeft - nearBank;
                                        leftEdge = 1;
                                    }
                                    if ((sides & 2) != 0) {
                                        rightBankX = nearLeft + nearOpen + nearBank;
                                        rightEdge = 1;
                                    }
                                    edgeStarted = 1;
                                }
                                int farBank = bankWidth * farScale >> 12;
                                int leftLimit = 0;
                                // With no open road the whole strip height is filled with bank
                                // colour across the screen.
                                if (nearOpen == 0 && farOpen == 0) {
                                    screenGraphics.setColor(bankColor);
                                    screenGraphics.fillRect(0, farY, 128, nearY - farY);
                                    leftDrawn = 1;
                                    rightDrawn = 1;
                                } else {
                                    if (leftEdge != 0) {
                                        // Left of the slanted bank line is filled with the bank
                                        // colour. Between the line and 4 pixels past the road edge
                                        // is sideColor. The slant is a triangle between the near
                                        // (old) and far (new) outer x, and solidEnd splits it from
                                        // the rectangle part.
                                        int oldBankX = leftBankX;
                                        int newBankX;
                                        leftBankX = newBankX = farLeft - farBank;
                                        int fillColor = bankColor;
                                        int edgeColor = sideColor;
                                        int limit = clipLeft;
                                        int top = farY;
                                        int bottom = nearY;
                                        int farEdge = farLeft + 4;
                                        int nearEdge = nearLeft + 4;
                                        int topX = newBankX;
                                        int bottomX = oldBankX;
                                        int bottomY = bottom;
                                        int solidEnd;
                                        int cornerY;
                                        int cornerX;
                                        if (topX > bottomX) {
                                            if (bottomX < limit) {
                                                // Moves the bottom vertex along the slant to
                                                // clipLeft. With top 50, bottom 70, topX 40, bottomX
                                                // 20 and limit 30: 50 + 20 * (30 - 40) / (20 - 40) +
                                                // 1 = 61.
                                                bottomY = top + (bottom - top) * (limit - topX) / (bottomX - topX) + 1;
                                                bottomX = limit;
                                            }
                                            solidEnd = bottomX;
                                            cornerY = top;
                                            cornerX = topX;
                                        } else {
                                            if (topX < limit) {
                                                topX = limit;
                                            }
                                            solidEnd = topX;
                                            cornerY = bottom;
                                            cornerX = bottomX;
                                        }
                                        int max;
                                        if ((max = Math.max(nearEdge, farEdge)) > limit) {
                                            if (max > cornerX) {
                                                screenGraphics.setColor(edgeColor);
                                                screenGraphics.fillRect(solidEnd, top, max - solidEnd, bottom - top);
                                            }
                                            screenGraphics.setColor(fillColor);
                                            if (cornerX > limit) {
                                                fillTriangle(bottomX, bottomY, topX, top, solidEnd, cornerY);
                                            }
                                            if (solidEnd > limit) {
                                                screenGraphics.fillRect(limit, top, solidEnd - limit, bottom - top);
                                            }
                                        }
                                        leftDrawn = 1;
                                        // leftLimit keeps the right bank's sideColor fill from
                                        // crossing the left road edge.
                                        leftLimit = Math.max(nearLeft, farLeft);
                                    }
                                    if (rightEdge != 0) {
                                        // Mirror of the left bank: the slant is clipped against
                                        // clipRight, the solid bank fill runs from solidStart to
                                        // the limit, and sideColor fills inward to 4 pixels inside
                                        // the road's right edge.
                                        int oldBankX = rightBankX;
                                        int newBankX;
                                        rightBankX = newBankX = farLeft + farOpen + farBank;
                                        int fillColor = bankColor;
                                        int edgeColor = sideColor;
                                        int limit = clipRight;
                                        int minLeft = leftLimit;
                                        int top = farY;
                                        int bottom = nearY;
                                        int farEdge = farLeft + farOpen - 4;
                                        int nearEdge = nearLeft + nearOpen - 4;
                                        int topX = newBankX;
                                        int bottomX = oldBankX;
                                        int bottomY = bottom;
                                        int solidStart;
                                        int cornerX;
                                        int cornerY;
                                        if (topX < bottomX) {
                                            if (bottomX > limit) {
                                                bottomY = top + (bottom - top) * (limit - topX) / (bottomX - topX) + 1;
                                                bottomX = limit;
                                            }
                                            solidStart = bottomX;
                                            cornerX = topX;
                                            cornerY = top;
                                        } else {
                                            if (topX > limit) {
                                                topX = limit;
                                            }
                                            solidStart = topX;
                                            cornerX = bottomX;
                                            cornerY = bottom;
                                        }
                                        int min;
                                        if ((min = Math.min(nearEdge, farEdge)) < limit) {
                                            if (min < cornerX) {
                                                screenGraphics.setColor(edgeColor);
                                                if (min < minLeft) {
                                                    min = minLeft;
                                                }
                                                screenGraphics.fillRect(min, top, solidStart - min, bottom - top);
                                            }
                                            screenGraphics.setColor(fillColor);
                                            if (cornerX < limit) {
                                                fillTriangle(bottomX, bottomY, topX, top, solidStart, cornerY);
                                            }
                                            if (solidStart < limit) {
                                                screenGraphics.fillRect(solidStart, top, limit - solidStart, bottom - top);
                                            }
                                        }
                                        rightDrawn = 1;
                                    }
                                }
                            }
                            // A side with no wall or bank gets a plain sideColor rectangle from
                            // the window edge to 4 pixels past the road edge; the road spans drawn
                            // next paint over the part inside the road.
                            if (leftDrawn == 0) {
                                int min = Math.min(Math.max(nearLeft, farLeft) + 4, clipRight);
                                if (clipLeft < min) {
                                    screenGraphics.setColor(sideColor);
                                    screenGraphics.fillRect(clipLeft, farY, min - clipLeft, nearY - farY);
                                }
                            }
                            if (rightDrawn == 0) {
                                int max = Math.max(Math.min(nearLeft + nearOpen, farLeft + farOpen) - 4, clipLeft);
                                if (clipRight > max) {
                                    screenGraphics.setColor(sideColor);
                                    screenGraphics.fillRect(max, farY, clipRight - max, nearY - farY);
                                }
                            }
                            // 16.16 fixed point edge interpolation, two scanlines at a time
                            int leftSlope = (farX - nearX << 16) / (farY - nearY - 1);
                            // The denominator farY - nearY - 1 is negative because the scan climbs
                            // the screen. With nearX 20, farX 50, nearY 120 and farY 89 the left
                            // slope is (30 << 16) / -32, so -0.9375 pixels per row. The steps are
                            // doubled for the two-row fill and subtracted.
                            int widthSlope = (farWidth - nearWidth << 16) / (farY - nearY - 1);
                            int leftFixed = (nearX << 16) + (scanY - nearY) * leftSlope;
                            int widthFixed = (nearWidth << 16) + (scanY - nearY) * widthSlope;
                            int leftStep = leftSlope << 1;
                            int widthStep = widthSlope << 1;
                            if (leftClosed + rightClosed < laneCount) {
                                while (scanY >= farY) {
                                    int lineWidth;
                                    int fullWidth = lineWidth = widthFixed >> 16;
                                    int lineX = leftFixed >> 16;
                                    // Each scan pair repeats the lane cut at its own interpolated
                                    // width, so closed lanes narrow in step with perspective.
                                    int closedWidth = lineWidth / laneCount * leftClosed;
                                    int spanX = lineX + closedWidth;
                                    int spanWidth = fullWidth - (closedWidth + lineWidth / laneCount * rightClosed);
                                    // The span is trimmed to the strip's recorded window, so road
                                    // never paints over a wall in front of it.
                                    int overLeft = spanX - rowClipLeft[strip];
                                    int laneStart = spanX;
                                    if (overLeft < 0) {
                                        spanWidth += overLeft;
                                        spanX = rowClipLeft[strip];
                                    }
                                    int overRight;
                                    if ((overRight = rowClipLeft[strip] + rowClipWidth[strip] - (spanX + spanWidth)) < 0) {
                                        spanWidth += overRight;
                                    }
                                    int surfaceColor = roadColor;
                                    int markColor = laneLineColor;
                                    screenGraphics.setColor(surfaceColor);
                                    fillRectClipped(spanX, scanY, spanWidth, 2);
                                    int openLanes = laneCount - leftClosed - rightClosed;
                                    // Lane markings on every other segment
                                    if (rowSegment[strip] % 2 == 1 && openLanes > 1) {
                                        // Marks are a tenth of a lane wide, at least 1, and
                                        // centred on each inner lane boundary measured from the
                                        // untrimmed laneStart. A 90-pixel line with three lanes
                                        // gives 3-pixel marks at +30 and +60.
                                        screenGraphics.setColor(markColor);
                                        int laneWidth;
                                        int markWidth;
                                        if ((markWidth = (laneWidth = lineWidth / laneCount) / 10) < 1) {
                                            markWidth = 1;
                                        }
                                        for (int lane = 1; lane < openLanes; lane++) {
                                            fillRectClipped(laneStart + laneWidth * lane - markWidth / 2, scanY, markWidth, 2);
                                        }
                                    }
                                    scanY -= 2;
                                    leftFixed -= leftStep;
                                    widthFixed -= widthStep;
                                }
                                // The scan ends two rows above the last pair drawn, so adding 2
                                // gives the topmost painted row for the next strip.
                                roadBottom = scanY + 2;
                            } else {
                                // With every lane closed nothing is scanned, and roadBottom moves
                                // straight to the strip's far row.
                                roadBottom = farY;
                            }
                        }
                    }
                }
                segmentIndex++;
                if (segmentIndex >= segmentCount) {
                    segmentIndex = 0;
                }
                // Bit 0x20 ends the wall or bank run, so the next segment reads its sides afresh.
                if ((type & 0x20) != 0) {
                    edgeStarted = 0;
                }
            }
        }
        // Row 6 keeps the final window; next frame's sky test reads its width.
        rowClipLeft[6] = clipLeft;
        rowClipWidth[6] = clipWidth;
        // Actors go after the road and before roadside objects. The rival is drawn only while
        // visible with state not negative, and the player is drawn last.
        for (int n = 0; n < opponents.length; n++) {
            drawActor(opponents[n]);
        }
        if (rivalVisible && rival.state >= 0) {
            drawActor(rival);
        }
        drawActor(player);
        // Roadside objects and sprites, back to front
        for (int strip = 5; strip >= 0; strip--) {
            int stripSegment = rowSegment[strip];
            int stripX = rowX[strip];
            int stripZ = rowZ[strip];
            int stripY = rowY[strip];
            int stripScale = rowScale[strip];
            int fog;
            // Fog rises linearly from 0 at fogStart to 256 at depth 6144. With fogStart 2048 and
            // depth 4096: (2048 << 8) / 4096 = 128, half way.
            if (stripZ > fogStart) {
                fog = (stripZ - fogStart << 8) / (6144 - fogStart);
            } else {
                fog = 0;
            }
            // Checkered banner over the start line
            if (stripSegment == 0 && stripZ > 500) {
                // The banner spans world heights 500 to 800 above the segment start and the full
                // road width, in two bands of eight cells. Each band starts on its own parity, so
                // the colours alternate in both directions. In state 50 it is drawn 15 pixels
                // lower.
                int bannerTop = stripY + 800;
                int bannerBottom = stripY + 500;
                int bannerLeft;
                int bannerRight = (bannerLeft = rowScreenX[strip]) + rowScreenWidth[strip];
                int topScreenY = horizonY - (bannerTop * stripScale >> 12);
                int bottomScreenY = horizonY - (bannerBottom * stripScale >> 12);
                for (int band = 0; band < 2; band++) {
                    int parity = band & 1;
                    for (int cell = 0; cell < 8; cell++) {
                        if (parity == 0) {
                            screenGraphics.setColor(0);
                        } else {
                            screenGraphics.setColor(16777215);
                        }
                        if (gameState == 50) {
                            fillRectClipped(((bannerRight - bannerLeft) * cell >> 3) + bannerLeft,
                                    ((bottomScreenY - topScreenY) * band >> 1) + topScreenY + 15,
                                    (bannerRight - bannerLeft >> 3) + 1, (bottomScreenY - topScreenY >> 1) + 1);
                        } else {
                            fillRectClipped(((bannerRight - bannerLeft) * cell >> 3) + bannerLeft,
                                    ((bottomScreenY - topScreenY) * band >> 1) + topScreenY,
                                    (bannerRight - bannerLeft >> 3) + 1, (bottomScreenY - topScreenY >> 1) + 1);
                        }
                        parity = parity + 1 & 1;
                    }
                }
            }
            short decoration;
            if ((decoration = segmentDecorations[stripSegment]) != 0 && stripZ > 500) {
                // Shapes built from colour, rectangle, triangle and line parts
                if ((decoration & 0xf000) == 12288 && strip != 0 && strip < 15) {
                    int mirrored = (decoration & 0x800) != 0 ? 1 : 0;
                    int shape = decoration & 0x7ff;
                    int color = 0;
                    for (int part = 0; part < shapePartCounts[shape]; part++) {
                        short[] data;
                        // Kind 0 sets the colour from three values as red, green and blue: {0,
                        // 255, 128, 0} gives 0xFF8000.
                        if ((data = shapeParts[shape][part])[0] == 0) {
                            color = data[3] + (data[2] << 8) + (data[1] << 16);
                        } else if (data[0] == 1) {
                            // Kind 1 is a box offset by data[1] across and data[2] up, sized
                            // data[3] by data[4], projected with this row's scale and at least 1
                            // pixel wide. When mirrored, its inner edge is at -data[1].
                            int right;
                            int left;
                            if (mirrored != 0) {
                                left = (right = -data[1] + stripX) - data[3];
                            } else {
                                right = (left = data[1] + stripX) + data[3];
                            }
                            int bottom;
                            int top = (bottom = data[2] + stripY) + data[4];
                            int x1 = 64 + (left * stripScale >> 12);
                            int x2 = 64 + (right * stripScale >> 12);
                            int y1 = horizonY - (top * stripScale >> 12);
                            int y2 = horizonY - (bottom * stripScale >> 12);
                            if (x2 <= x1) {
                                x2 = x1 + 1;
                            }
                            screenGraphics.setColor(color);
                            fillRectClipped(x1, y1, x2 - x1, y2 - y1);
                        } else if (data[0] == 2) {
                            // Kind 2 is a triangle. Each vertex height packs a row offset in its
                            // top bits (>> 14) and a height in the low 13 bits, so 0x4064 means
                            // the next row at height 100. It is skipped if any vertex row passes 5
                            // or was not projected.
                            int rowA = strip + (data[2] >> 14);
                            int rowB = strip + (data[4] >> 14);
                            int rowC = strip + (data[6] >> 14);
                            if (rowA < 6 && rowB < 6 && rowC < 6) {
                                int scaleA = rowScale[rowA];
                                int scaleB = rowScale[rowB];
                                int scaleC = rowScale[rowC];
                                if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                    int yA = (data[2] & 0x1fff) + rowY[rowA];
                                    int yB = (data[4] & 0x1fff) + rowY[rowB];
                                    int yC = (data[6] & 0x1fff) + rowY[rowC];
                                    int xA;
                                    int xB;
                                    int xC;
                                    if (mirrored != 0) {
                                        xA = -data[1] + rowX[rowA];
                                        xB = -data[3] + rowX[rowB];
                                        xC = -data[5] + rowX[rowC];
                                    } else {
                                        xA = data[1] + rowX[rowA];
                                        xB = data[3] + rowX[rowB];
                                        xC = data[5] + rowX[rowC];
                                    }
                                    int screenXA = 64 + (xA * scaleA >> 12);
                                    int screenXB = 64 + (xB * scaleB >> 12);
                                    int screenXC = 64 + (xC * scaleC >> 12);
                                    int screenYA = horizonY - (yA * scaleA >> 12);
                                    int screenYB = horizonY - (yB * scaleB >> 12);
                                    int screenYC = horizonY - (yC * scaleC >> 12);
                                    screenGraphics.setColor(color);
                                    fillTriangle(screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                                }
                            }
                        } else if (data[0] == 3) {
                            // Kind 3 is a line with the same packing, but it may reach row 6, the
                            // far end of the last segment.
                            int rowA = strip + (data[2] >> 14);
                            int rowB = strip + (data[4] >> 14);
                            if (rowA <= 6 && rowB <= 6) {
                                int scaleA = rowScale[rowA];
                                int scaleB = rowScale[rowB];
                                if (scaleA != 0 && scaleB != 0) {
                                    int yA = (data[2] & 0x1fff) + rowY[rowA];
                                    int yB = (data[4] & 0x1fff) + rowY[rowB];
                                    int xA;
                                    int xB;
                                    if (mirrored != 0) {
                                        xA = -data[1] + rowX[rowA];
                                        xB = -data[3] + rowX[rowB];
                                    } else {
                                        xA = data[1] + rowX[rowA];
                                        xB = data[3] + rowX[rowB];
                                    }
                                    int screenXA = 64 + (xA * scaleA >> 12);
                                    int screenXB = 64 + (xB * scaleB >> 12);
                                    int screenYA = horizonY - (yA * scaleA >> 12);
                                    int screenYB = horizonY - (yB * scaleB >> 12);
                                    screenGraphics.setColor(color);
                                    screenGraphics.drawLine(screenXA, screenYA, screenXB, screenYB);
                                }
                            }
                        }
                    }
                }
                // Roadside sign with a shaded side face
                if ((decoration & 0xf000) == 8192 && strip < 5) {
                    // A sign's side face needs the next row's projection, so the last strip draws
                    // none.
                    int mirrored = (decoration & 0x800) != 0 ? 1 : 0;
                    int sign = decoration & 0x7ff;
                    // The sign stands signOffset beyond the road's half width. Mirroring flips it
                    // to the left side and subtracts its width, so it still extends outward.
                    int offset = halfWidth + signOffset;
                    short width = signWidths[sign];
                    if (mirrored != 0) {
                        offset = -offset - width;
                    }
                    int outer = offset + width;
                    int left = 64 + ((stripX + offset) * stripScale >> 12);
                    int right = 64 + ((stripX + outer) * stripScale >> 12);
                    int top = horizonY - ((stripY + signHeights[sign]) * stripScale >> 12);
                    int bottom = horizonY - (stripY * stripScale >> 12);
                    int nextScale = rowScale[strip + 1];
                    int nextY = rowY[strip + 1];
                    int nextTop = horizonY - ((nextY + signHeights[sign]) * nextScale >> 12);
                    int nextBottom = horizonY - (nextY * nextScale >> 12);
                    int signColor = signColors[sign];
                    screenGraphics.setColor(signColor);
                    fillRectClipped(left, top, right - left, bottom - top);
                    int nextRight = 64 + ((rowX[strip + 1] + outer) * nextScale >> 12);
                    int nextLeft = 64 + ((rowX[strip + 1] + offset) * nextScale >> 12);
                    // If the far face projects further right, the right side shows, lightened
                    // toward white by signHighlight; otherwise the left side shows, darkened
                    // toward black by signShadow. Either shade is then blended toward fogColor.
                    // Two triangles form the face between this row's and the next row's edges.
                    if (nextRight > right) {
                        int shade = blendColor(signColors[sign], 16777215, signHighlight);
                        if (fog != 0) {
                            shade = blendColor(fogColor, shade, fog);
                        }
                        screenGraphics.setColor(shade);
                        fillTriangle(right, top, nextRight, nextTop, right, bottom);
                        fillTriangle(nextRight, nextTop, right, bottom, nextRight, nextBottom);
                    } else {
                        int shade = blendColor(signColors[sign], 0, signShadow);
                        if (fog != 0) {
                            shade = blendColor(fogColor, shade, fog);
                        }
                        screenGraphics.setColor(shade);
                        fillTriangle(nextLeft, nextTop, left, top, nextLeft, nextBottom);
                        fillTriangle(left, top, nextLeft, nextBottom, left, bottom);
                    }
                }
            }
            if (strip <= 12) {
                // Each row's sprites follow its decorations, and rows go far to near, so nearer
                // rows overdraw farther ones.
                Actor3[] sprites = rowSprites[strip];
                short count = rowSpriteCount[strip];
                for (int n = 0; n < count; n++) {
                    sprites[n].draw();
                }
            }
        }
        // Pick the weather entry for the player's current position
        int previousWeather = weatherType;
        byte scheduleRow = trackSelection[1];
        byte scheduleColumn = trackSelection[2];
        int[] schedule;
        int entries = (schedule = weatherSchedules[scheduleRow][scheduleColumn]).length / 3;
        for (int entry = 0; entry < entries; entry++) {
            if ((player.lap > schedule[entry * 3 + 1]
                    || player.lap == schedule[entry * 3 + 1] && player.segment >= schedule[entry * 3 + 2]) && (entry == entries - 1
                    || player.lap < schedule[3 * (entry + 1) + 1]
                    || player.lap == schedule[3 * (entry + 1) + 1] && player.segment < schedule[3 * (entry + 1) + 2])) {
                weatherDensity = (weatherType = schedule[entry * 3]) & 0xff;
                weatherType >>>= 8;
            }
        }
        if (weatherType != 0) {
            // On a change of weather type, the phase resets and all six particle rows are
            // refilled.
            if (previousWeather != weatherType && weatherType != 0) {
                weatherSegment = currentSegment;
                lastWeatherSegment = currentSegment;
                weatherPhase = 0;
                for (int n = 0; n < 6; n++) {
                    spawnParticleRow(n);
                }
            }
            if (weatherDensity != 0) {
                setViewClip(24, 121);
                // Each time the camera enters a new segment, the phase advances by one modulo 6
                // and row 5, the farthest, is refilled.
                if ((weatherSegment = currentSegment) != lastWeatherSegment) {
                    weatherPhase = ++weatherPhase % 6;
                    lastWeatherSegment = weatherSegment;
                    spawnParticleRow(5);
                }
                // Particle size falls with distance: row 0 draws 4, row 1 3, row 2 2, and rows 3
                // to 5 stay at 1.
                int size = 5;
                for (int n = 0; n < 6; n++) {
                    if (--size <= 0) {
                        size = 1;
                    }
                    setViewClip(24, 121);
                    int rowWorldY = rowY[n];
                    int scale = rowScale[n];
                    int rowLeft = rowScreenX[n];
                    // Each row uses three consecutive particles from (row + phase) * 6 mod 15; row
                    // 2 with phase 1 uses 3, 4 and 5. The highest index reached is 14.
                    int first = (n + weatherPhase) * 6 % 15;
                    for (int k = 0; k < 3; k++) {
                        int particle = first + k;
                        int px = 64 + (rowLeft + halfWidth + particleX[particle] * scale >> 12);
                        // A particle below its row or off screen is respawned only while k is
                        // under density * 3 / 4; at density 2 only k = 0 comes back, which thins
                        // light weather.
                        if (particleY[particle] < 0 || px < 0 || px > 128) {
                            if (k >= weatherDensity * 3 / 4) {
                                continue;
                            }
                            respawnParticle(particle);
                            px = 64 + (rowLeft + halfWidth + particleX[particle] * scale >> 12);
                        }
                        int py = horizonY - ((rowWorldY + particleY[particle] + heightOffset) * scale >> 12);
                        // While weatherMoving is set, each particle moves by five times its drift
                        // and fall rates; type 1 stops drifting sideways once player.speed is
                        // above 50.
                        if (weatherMoving) {
                            if (weatherType != 1 || player.speed <= 50) {
                                particleX[particle] += particleWindX[particle] * 5;
                            }
                            particleY[particle] -= particleFall[particle] * 5;
                        }
                        // A row with scale 0 puts every particle exactly on horizonY, so that test
                        // drops unprojected rows along with anything off screen.
                        if (px != 64 && py != horizonY && px >= 0 && py >= 0 && px <= 128 && py <= 160) {
                            if (weatherType == 2) {
                                screenGraphics.setColor(snowColors[particleShade[particle]]);
                                screenGraphics.fillRect(px, py, size, size);
                            } else if (weatherType == 1) {
                                screenGraphics.setColor(rainColors[particleShade[particle]]);
                                screenGraphics.drawLine(px, py, px + -size, py + size + 2);
                            }
                        }
                    }
                }
            }
        }
        // In the game-over state, or state 50, the streaks stop and Actor3.resetEffects is called.
        if (gameOver || gameState == 50) {
            sparksActive = false;
            Actor3.resetEffects();
        }
        // Random radial streaks around the screen centre
        if (sparksActive) {
            for (int n = 0; n < 5; n++) {
                sparks[n][0] = SoundManager.randomInt(0, 2048);
                sparks[n][1] = SoundManager.randomInt(0, 50);
            }
            setViewClip(24, 121);
            for (int n = 0; n < 5; n++) {
                // The table entries at 512 minus the angle and at the angle give the x and y parts
                // of the direction. Each streak runs between radius 20 and radius length around
                // (64, 80 + sparkOffsetY). sparkOffsetY 0 with jitter 40 gives length 10.
                int dx = SoundManager.sineTable[512 - sparks[n][0] & 0x7ff] << 2;
                int dy = SoundManager.sineTable[sparks[n][0] & 0x7ff] << 2;
                int length = (60 - sparkOffsetY + sparks[n][1]) / 10;
                screenGraphics.setColor(16777215);
                screenGraphics.drawLine(64 + (dx * 20 >> 12), 80 + sparkOffsetY + (dy * 20 >> 12), 64 + (dx * length >> 12),
                        80 + sparkOffsetY + (dy * length >> 12));
            }
        }
    }
}
