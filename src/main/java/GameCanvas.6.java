/*
 * Draws one frame of a pseudo-3D road scene onto a 128-pixel-wide screen using 12-bit fixed-point
 * perspective. drawRoad works in passes that share static arrays and must run in order. First it
 * projects six track segments ahead of the camera into per-slot screen trapezoids. It then fills
 * the backdrop, paints road bands and side walls from near to far while narrowing a horizontal
 * clip window, and draws scenery, queued sprites and particles from far to near. It ends with
 * optional star streaks. The final clip window and skyBottom carry over into the next frame's
 * backdrop pass.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so only one scene exists at a time. The per-slot arrays are written by the
 * projection pass and read by every later pass, and index 6 of them holds the far edge of slot 5,
 * so they need at least seven entries.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    // --- State ---
    static boolean busy;
    /**
     * Compared only against 50 here. That value moves the start checker strip down 15 pixels and
     * cancels the star streaks.
     */
    private static int screenMode;
    /**
     * When set, and not cleared first by busy or screenMode 50, the end of drawRoad draws five
     * newly randomised streaks around the screen centre.
     */
    static boolean finished;
    /**
     * Gates particle motion: particles advance by five times their velocity only on frames where
     * this is true, and are otherwise redrawn in place.
     */
    private static boolean fresh;
    /**
     * cursorSprite is registered for drawing only while this is set and the sprite's slot is
     * non-negative.
     */
    private static boolean hasOverlay;
    /**
     * Makes the backdrop pass run even when the previous frame left no open clip width in
     * laneTimers[6].
     */
    private static boolean forceBackdrop;

    // --- Buffers ---
    private static byte[] byteBuffer;
    private static int[] cellValues;
    private static int[][] tileMap;
    /**
     * Indexed by the low four bits of a surface byte. The value times a slot's perspective factor,
     * shifted right by 12, gives how far the terrain edge sits beyond the road edge on screen.
     */
    private static int[] colorTable;
    /**
     * Per-terrain pair of colors; segment parity picks one of the two, so consecutive segments
     * alternate.
     */
    private static int[][] blockTable;
    /**
     * Per-terrain flags: bit 1 turns on the left terrain edge and bit 2 the right one when a run
     * starts.
     */
    private static byte[] patternFlags;
    /**
     * Per slot, the running top row of the road at the moment that slot is drawn.
     */
    private static int[] lanePositions;
    /**
     * Per slot, the perspective factor (cameraY << 12) / depth at the slot's near edge, with index
     * 6 for the far edge. Zero means the edge was not projected, and scenery touching such an edge
     * is skipped.
     */
    private static int[] laneSpeeds;
    /**
     * Per slot, the left edge of the horizontal clip window in force while that slot is drawn.
     * Index 6 keeps the final left edge after the road pass.
     */
    private static int[] laneStates;
    /**
     * Per slot, the width of that clip window. Index 6 keeps the final width, and the next frame's
     * backdrop test reads it.
     */
    private static int[] laneTimers;
    /**
     * Per-slot count of queued sprites, zeroed in the projection pass before any sprite is
     * registered.
     */
    private static short[] edgeShorts;
    private static short[] laneEdgeCounts;
    /**
     * Per-slot sprite queues; the slot loop draws the first edgeShorts[i] entries of row i right
     * after that slot's scenery.
     */
    private static Sprite[][] laneLists;
    /**
     * Indexed by byteBuffer[1] and byteBuffer[2]. Each row is a flat list of triples (packed
     * effect, lap, segment) in ascending start order, scanned to choose the particle effect.
     */
    private static int[][][] frameTriangles;
    /**
     * Colors of square particles, indexed by particleColorIndex.
     */
    private static int[] fillColors;
    /**
     * Colors of line particles, indexed by particleColorIndex.
     */
    private static int[] lineColors;
    private static byte[] byteBuffer2;
    private static boolean paused = false;
    private static boolean paused2 = false;
    /**
     * The slot loop reaches only indices 0 to 14. (slot + groupOffset) * 6 % 15 is always 0, 3, 6,
     * 9 or 12, and k adds at most 2, so each slot uses a run of three particles.
     */
    private static int[] particleX;
    /**
     * Height of a particle above its slot's surface; a negative value marks a particle that must
     * be respawned.
     */
    private static int[] particleY;
    private static byte[] particleColorIndex;
    private static byte[] particleVelX;
    private static byte[] particleVelY;

    // --- Graphics ---
    static Graphics screenGraphics = null;
    /**
     * Drawn with its top at backdropY - 3, clipped to the rows between backdropY and skyBottom.
     */
    private static Image backdropImage;

    // --- Camera / projection ---
    static int cameraY;
    /**
     * Screen row of zero relative height; projected heights are subtracted from it, so higher
     * world points land higher on screen.
     */
    static int horizonY;

    // --- Road geometry ---
    static int columnCount;
    /**
     * Number of equal columns a road quad is split into. The two stripe counts from angleDepth
     * remove that many columns from each side.
     */
    static byte stripeDivisions;
    /**
     * Length of the per-segment arrays; segment indices wrap to 0 on reaching it.
     */
    static int segmentCount;
    /**
     * Per-segment heading change, added to the running heading as each new segment is entered.
     */
    static int[] angleX;
    /**
     * Per-segment slope angle, always used minus angleOffset.
     */
    static int[] angleY;
    /**
     * Bits 2-3 hold the left stripe count and bits 4-5 the right stripe count, each 0 to 3.
     */
    static byte[] angleDepth;

    // --- Projected segment slots ---
    static int[] healthBars;
    /**
     * Per slot, camera-relative lateral position of the road centreline at the slot's near edge.
     */
    static int[] levelStars;
    /**
     * Per slot, camera-relative depth of the near edge; only edges deeper than 500 get scenery.
     */
    static int[] slotY;
    /**
     * Per slot, camera-relative height of the near edge.
     */
    static int[] ammoBars;
    /**
     * angles, dists and offsets hold, per slot, the lateral, depth and height components of the
     * direction used to step along that segment.
     */
    static int[] angles;
    static int[] dists;
    static int[] offsets;
    /**
     * Per slot, the running heading in effect for that slot.
     */
    static int[] slotAngle;
    /**
     * Number of primitive records in each polygon template.
     */
    private static byte[] animData;
    /**
     * Primitive records per template. Element 0 picks the kind: 0 sets a color from elements 1, 2
     * and 3 as red, green and blue, 1 is a rectangle, 2 a triangle and 3 a line.
     */
    private static short[][][] groupShapes;

    // --- Scenery ---
    static short[] indexMap;
    /**
     * Per-segment surface byte. Top bits 10 mean side walls, with bits 0 and 1 choosing left and
     * right. Top bits 01 mean terrain edges, with the terrain index in the low four bits. Bit 0x20
     * ends the current run.
     */
    static byte[] cellBytes;
    /**
     * Five pairs of (angle, length jitter), rerolled on every frame the streaks are drawn.
     */
    private static int[][] sparkles = new int[5][2];

    // --- Colors ---
    private static int evenStripeColor;
    /**
     * Wall color for odd segment indices; even ones use evenStripeColor.
     */
    private static int oddStripeColor;
    /**
     * Road panel color for odd segment indices; even ones use markerAltColor.
     */
    private static int fillColor;
    private static int markerAltColor;
    /**
     * Color of the two-row road bands drawn over the panels.
     */
    private static int colorPrimary;
    /**
     * Lane divider color, used only on slots whose segment index is odd.
     */
    private static int colorHighlight;
    /**
     * Fills the sky rows between the bottom of the backdrop image and skyBottom.
     */
    private static int colorSecondary;
    /**
     * Fog color blended into the side faces of roadside blocks.
     */
    private static int colorAccent;
    /**
     * Depth where fog begins; the blend amount grows linearly to 256 at depth 6144.
     */
    private static int fogStart;
    /**
     * Amount of black blended into a block's left side face.
     */
    private static int darkAlpha;
    /**
     * Amount of white blended into a block's right side face.
     */
    private static int lightAlpha;
    /**
     * Face colors of roadside block templates.
     */
    private static int[] gridW;
    /**
     * Width of each block template in world units.
     */
    private static short[] pathStarts;
    /**
     * Height of each block template in world units.
     */
    private static short[] pathEnds;

    // --- Camera rendering ---
    private static int[] cameraStarts;
    /**
     * Per slot, screen row of the edge, rounded up to an even row so the two-row bands stay
     * aligned. cameraStarts holds the matching left X.
     */
    private static int[] cameraEnds;
    /**
     * Per slot, projected road width in pixels, at least 22 and at most 686 for near edges. Zero
     * marks a slot that never reached the near plane.
     */
    private static int[] cameraSteps;
    /**
     * Heading of slot 0; each later slot adds the next segment's angleX.
     */
    static int cameraX;
    /**
     * Negated to give slot 0's lateral position; it also decides how far an over-wide quad is
     * shifted.
     */
    private static int cameraDepth;
    /**
     * Negated, together with the terrain term and cameraOffset, to give slot 0's height.
     */
    private static int cameraPitch;
    /**
     * Lowers slot 0's height, and is added back to particle heights so particles follow the same
     * offset.
     */
    private static int cameraOffset;
    /**
     * Top row of the backdrop band.
     */
    private static int backdropY;
    /**
     * Lowest screen row not yet covered by road. drawRoad resets it to 113 and raises it as bands
     * are drawn, and the next frame's backdrop pass uses the final value.
     */
    private static int skyBottom;

    // --- Sprites (game entities) ---
    static Sprite player;
    static Sprite cursorSprite;
    private static Sprite[] traffic;

    /**
     * Added to columnCount to place roadside blocks this far beyond the road edge.
     */
    private static int playerX;
    /**
     * Subtracted from every segment slope, so slopes are measured relative to it.
     */
    private static int angleOffset;

    // --- Track segmentation ---
    private static int segmentIndex;
    /**
     * Negated to give slot 0's depth.
     */
    private static int angle;

    // Vertical offset of the star sparkles
    private static int cameraZ;

    // --- Particle effects ---
    private static int markSegment;
    /**
     * Segment at which the particle runs were last rotated; entering a different segment advances
     * groupOffset.
     */
    private static int prevMarkSegment;
    /**
     * Rotation from 0 to 5 that shifts which particle run each slot uses.
     */
    private static int groupOffset;
    /**
     * Particle style from the chosen table entry: 1 draws slanted lines, 2 small squares, and 0
     * turns particles off.
     */
    private static int baseLevel;
    /**
     * Low byte of the chosen entry. Zero stops particle drawing, and it also limits which
     * particles may respawn.
     */
    private static int surfaceDetail;

    /**
     * Each pass depends on the previous one, so the order of the numbered sections must be kept.
     * Projection writes slot arrays 0..6. The road pass reads them near to far and leaves clip
     * state in index 6. Scenery and sprites read them far to near, so nearer objects paint last.
     */
    private static void drawRoad() {
        int i;
        // After the projection loop these hold the far end of slot 5; a zero depth means no far
        // edge is drawn.
        int endX = 0;
        int endDepth = 0;
        int endHeight = 0;

        // === 1. Project track segments into screen quads ===
        int segIdx = segmentIndex;
        // Running heading and slope; both are updated after each slot from the next segment's
        // entries.
        int carriedX = cameraX;
        int slopeY = angleY[segIdx] - angleOffset;

        // World coordinates start at the negated camera values, so every stored position is
        // camera-relative: X lateral, Y depth and Z height.
        int perspScale = -cameraDepth;
        int perspX = -angle;
        int perspY = -cameraPitch;

        // Player elevation scaled by the complementary sine term of its segment's slope, on the
        // 12-bit scale implied by the >> 12.
        int terrainHeight = player.elevation * terrain.sine(512 - (angleY[player.segment] - angleOffset)) >> 12;
        // When the camera segment differs from the player's, one segment length (1024) of rise at
        // the camera segment's slope is added as well.
        if (player.segment != segmentIndex) {
            terrainHeight += (terrain.sine(512 - (angleY[segmentIndex] - angleOffset)) << 10) >> 12;
        }
        int perspZ = perspY - (terrainHeight + cameraOffset);

        // Full road width in world units: each edge lies columnCount from the centreline.
        int segHalfWidth = columnCount << 1;

        // Six slots, nearest first; slot i covers segment segmentIndex + i with wraparound.
        for (i = 0; i < 6; i++) {
            // Queue counts are cleared here so that only sprites registered later in this frame
            // are drawn.
            edgeShorts[i] = (short) 0;
            laneEdgeCounts[i] = (short) 0;
            // Direction of travel built from heading and slope, each component on a 12-bit scale.
            int dx = -terrain.sine(512 - carriedX);
            slotAngle[i] = carriedX;
            int dy = (terrain.sine(carriedX) * terrain.sine(slopeY)) >> 12;
            int dz = terrain.sine(512 - slopeY);

            healthBars[i] = segIdx;
            levelStars[i] = perspScale;
            slotY[i] = perspX;
            ammoBars[i] = perspZ;
            angles[i] = dx;
            dists[i] = dy;
            offsets[i] = dz;

            // Near edge of the slot: the left road edge and the current depth and height.
            int worldStartX = perspScale - columnCount;
            int worldStartY = perspX;
            int worldStartZ = perspZ;

            // Advancing by (d << 10) >> 12 moves one segment length of 1024, for example a
            // component of 4096 steps 1024 units.
            perspScale += (dx << 10) >> 12;
            perspX += (dy << 10) >> 12;
            perspZ += (dz << 10) >> 12;

            endX = perspScale - columnCount;
            endDepth = perspX;
            endHeight = perspZ;

            cameraSteps[i] = 0;
            laneSpeeds[i] = 0;

            // Slots whose far end is nearer than depth 500 keep width 0 and are treated as
            // unprojected by every later pass.
            if (endDepth >= 500) {
                // Clip the near end of the segment to the near plane
                if (worldStartY < 500) {
                    // Interpolates the near end to depth 500. Example: start depth 300 and end
                    // depth 1300 give a fraction of 200/1000, so X and height move 20% of the way
                    // toward the far end.
                    worldStartX = (endX - worldStartX) * (500 - worldStartY) / (endDepth - worldStartY) + worldStartX;
                    worldStartZ = (endHeight - worldStartZ) * (500 - worldStartY) / (endDepth - worldStartY) + worldStartZ;
                    worldStartY = 500;
                }
                // Perspective factor; the depth here is at least 500, so the division is never by
                // zero. Example: cameraY 1000 at depth 2000 gives 2048, which halves world offsets
                // on screen.
                int perspF = (cameraY << 12) / worldStartY;
                int screenCenterY = horizonY - ((worldStartZ * perspF) >> 12);
                // 64 is the centre column of the 128-pixel width used for every clip.
                int screenLeft = 64 + ((worldStartX * perspF) >> 12);
                int screenWidth = (segHalfWidth * perspF) >> 12;
                // Rounds up to an even row: 37 becomes 38 and 38 stays 38.
                int screenTop = (screenCenterY + 1) & ~1;

                // Narrow quads are widened to 22 around the same centre. Example: width 10 moves
                // left by 6.
                if (screenWidth < 22) {
                    screenLeft += (screenWidth - 22) >> 1;
                    screenWidth = 22;
                } else if (screenWidth > 686) {
                    // Over-wide quads are capped at 686. Left moves by half the overflow plus a
                    // share scaled by cameraDepth over the road width; with cameraDepth 0 and
                    // width 786, left moves by 50.
                    int overflow = screenWidth - 686;
                    screenLeft += (overflow >> 1) + overflow * cameraDepth / (columnCount << 1);
                    screenWidth = 686;
                }

                cameraStarts[i] = screenLeft;
                cameraEnds[i] = screenTop;
                cameraSteps[i] = screenWidth;
                laneSpeeds[i] = perspF;
            }
            // The next segment's turn and slope are read before the next slot, so each slot's
            // direction comes from its own segment.
            segIdx++;
            if (segIdx >= segmentCount) {
                segIdx = 0;
            }
            carriedX += angleX[segIdx];
            slopeY = angleY[segIdx] - angleOffset;
        }

        // Far edge of the last segment
        if (endDepth != 0) {
            // Here i is 6, so this fills the far edge of slot 5. Only the zero-depth case is
            // guarded, and only the 22-pixel minimum width applies.
            int farScale = (cameraY << 12) / endDepth;
            int farCenterY = horizonY - ((endHeight * farScale) >> 12);
            int farLeft = 64 + ((endX * farScale) >> 12);
            int farWidth = (segHalfWidth * farScale) >> 12;
            int farTop = (farCenterY + 1) & ~1;
            levelStars[i] = perspScale;
            slotY[i] = perspX;
            ammoBars[i] = perspZ;
            if (farWidth < 22) {
                farLeft += (farWidth - 22) >> 1;
                farWidth = 22;
            }
            cameraStarts[i] = farLeft;
            cameraEnds[i] = farTop;
            cameraSteps[i] = farWidth;
            laneSpeeds[i] = farScale;
        } else {
            // Without a far edge, slot 5 is drawn toward a zero-width edge.
            cameraSteps[i] = 0;
        }

        // === 2. Draw sky or backdrop ===
        if (laneTimers[6] > 0 || forceBackdrop) {
            // Runs when the previous frame's final clip width was positive or when forced, and
            // uses the previous frame's skyBottom.
            int bgHeight = backdropImage.getHeight();
            int bgBottom = backdropY + bgHeight;
            // Cuts the image off at skyBottom so it never paints over road drawn last frame.
            if (bgBottom > skyBottom) {
                bgHeight = skyBottom - backdropY;
                bgBottom = skyBottom;
            }
            if (bgHeight > 0) {
                // The clip is narrowed to the image rows, then set back to the play band, rows 24
                // through 112.
                screenGraphics.setClip(0, backdropY, 128, bgHeight);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                screenGraphics.drawImage(backdropImage, 0, backdropY - 3, 20);
                screenGraphics.setClip(0, 24, 128, 89);
            }
            // Sky rows below a short backdrop image are filled with a flat color.
            if (bgBottom < skyBottom) {
                screenGraphics.setColor(colorSecondary);
                screenGraphics.fillRect(0, bgBottom, 128, skyBottom - bgBottom);
            }
        }

        // === 3. Draw road surface ===
        int lastStripeL = 0;
        int lastStripeR = 0;
        int wallLeftX = 0;
        int wallRightX = 0;
        // 1 while a wall or terrain run carries over from the previous slot; a change of stripe
        // counts or bit 0x20 of a surface byte resets it.
        int continuing = 0;
        // Left and right flags of the current run, kept across slots while continuing is set.
        int wallLeft = 0;
        int wallRight = 0;
        int baseIndex = segmentIndex;
        // Road bands raise skyBottom and topY from the bottom of the band as slots are drawn.
        skyBottom = 113;
        int topY = 113;
        // Horizontal window still visible. Walls shrink it so that farther slots never paint over
        // nearer walls.
        int clipLeft = 0;
        int clipWidth = 128;
        int clipRight = 128;

        screenGraphics.setColor(16711680);

        // Near to far: each slot draws only rows above what nearer slots covered and only inside
        // the clip window.
        for (i = 0; i < 6; i++) {
            int leftDone = 0;
            int rightDone = 0;

            // An unprojected slot still advances baseIndex, so baseIndex keeps matching slot i.
            if (cameraSteps[i] == 0) {
                baseIndex++;
                if (baseIndex >= segmentCount) {
                    baseIndex = 0;
                }
            } else {
                // Records the window this slot starts with; the scanline clipping below reads
                // these entries.
                lanePositions[i] = topY;
                laneStates[i] = clipLeft;
                laneTimers[i] = clipWidth;
                // Hi values are the near edge, lower on screen; Lo values are the far edge of the
                // same slot.
                int quadXHi = cameraStarts[i];
                int quadYHi = cameraEnds[i];
                int quadWHi = cameraSteps[i];
                int quadXLo = cameraStarts[i + 1];
                int quadYLo = cameraEnds[i + 1];
                int quadWLo = cameraSteps[i + 1];

                // --- Compute quad innerLeft/innerRight with stripe patterns ---
                int stripeL = (angleDepth[baseIndex] >> 2) & 3;
                int stripeR = (angleDepth[baseIndex] >> 4) & 3;
                // innerLeft and innerWidth describe the near edge of the strip left after stripe
                // trimming; innerRight and innerWidthLo describe the far edge.
                int innerLeft = quadXHi;
                int innerRight = quadXLo;
                int innerWidth = quadWHi;
                int innerWidthLo = quadWLo;
                if (stripeL > 0 || stripeR > 0) {
                    // When the trims use up every column, the strip collapses to zero width at the
                    // quad centre.
                    if (stripeL + stripeR >= stripeDivisions) {
                        innerLeft = quadXHi + (quadWHi >> 1);
                        innerRight = quadXLo + (quadWLo >> 1);
                        innerWidth = 0;
                        innerWidthLo = 0;
                    } else {
                        // Example: width 120, 4 divisions and a left stripe count of 1 give a step
                        // of 30, so the strip starts 30 pixels in and is 90 wide.
                        int stepHi = quadWHi / stripeDivisions;
                        int stepLo = quadWLo / stripeDivisions;
                        int leftOffHi = stepHi * stripeL;
                        int leftOffLo = stepLo * stripeL;
                        innerWidth = quadWHi - (leftOffHi + stepHi * stripeR);
                        innerLeft = quadXHi + leftOffHi;
                        innerWidthLo = quadWLo - (leftOffLo + stepLo * stripeR);
                        innerRight = quadXLo + leftOffLo;
                    }
                }
                // A change in stripe counts breaks any wall or terrain run, so the next run
                // re-reads its flags.
                if (stripeL != lastStripeL || stripeR != lastStripeR) {
                    continuing = 0;
                }

                lastStripeL = stripeL;
                lastStripeR = stripeR;

                // The byte is sign-extended, but the masks below only test low bits, so a set top
                // bit still reads as 0x80 or 0xC0.
                int surfType = cellBytes[baseIndex];
                // Only slots whose edges overlap the play band, rows 24 to 113, are drawn.
                if (quadYHi >= 24 && quadYLo <= 113) {
                    // --- Full-height side walls ---
                    if ((surfType & 0xC0) == 128) {
                        // Wall sides are fixed at the start of a run and then kept until the run
                        // ends.
                        if (continuing == 0) {
                            wallLeft = (surfType & 1) != 0 ? 1 : 0;
                            wallRight = (surfType & 2) != 0 ? 1 : 0;
                        }

                        // Wall color alternates with segment parity.
                        int wallColor = (baseIndex & 1) == 0 ? evenStripeColor : oddStripeColor;
                        screenGraphics.setColor(wallColor);

                        // Walls run from the top of the band down to the road already drawn, so
                        // nearer road stays visible.
                        int wallBottom = skyBottom;
                        if (wallLeft != 0) {
                            int lo;
                            int hi;
                            // The left wall spans to the larger of the two inner left edges. When
                            // the far edge lies left of the near one, this slot's own window start
                            // moves right past the wall.
                            if (innerLeft < innerRight) {
                                lo = innerLeft;
                                hi = innerRight;
                            } else {
                                lo = innerRight;
                                hi = innerLeft;
                                if (innerLeft > clipLeft) {
                                    laneTimers[i] += laneStates[i] - hi;
                                    laneStates[i] = hi;
                                }
                            }
                            if (hi > clipRight) {
                                hi = clipRight;
                            }
                            if (hi > clipLeft) {
                                // The first slot and the first slot of a run extend the wall to
                                // the screen's left edge.
                                if (continuing == 0 || i == 0) {
                                    lo = 0;
                                }
                                if (lo < clipLeft) {
                                    lo = clipLeft;
                                }
                                screenGraphics.fillRect(lo, 24, hi - lo, wallBottom - 24);
                                // Shrinks the window from the left. Example: clipLeft 0, width 128
                                // and hi 40 become clipLeft 40 and width 88.
                                clipWidth += clipLeft - hi;
                                clipLeft = hi;
                            }
                            leftDone = 1;
                        }
                        if (wallRight != 0) {
                            // The right wall mirrors the left one: it spans from the smaller inner
                            // right edge to the screen's right edge.
                            int hi = innerLeft + innerWidth;
                            int lo = innerRight + innerWidthLo;
                            if (lo > hi) {
                                int tmp = hi;
                                hi = lo;
                                lo = tmp;
                                if (tmp < clipRight) {
                                    laneTimers[i] = lo - laneStates[i];
                                }
                            }
                            if (lo < clipLeft) {
                                lo = clipLeft;
                            }
                            if (lo < clipRight) {
                                if (continuing == 0 || i == 0) {
                                    hi = 128;
                                }
                                if (hi > clipRight) {
                                    hi = clipRight;
                                }
                                screenGraphics.fillRect(lo, 24, hi - lo, wallBottom - 24);
                                // Sets the window's right end to the wall's left edge.
                                clipWidth = lo - clipLeft;
                            }
                            rightDone = 1;
                        }
                        continuing = 1;
                    }
                    // Kept in step with clipLeft and clipWidth for the later bounds.
                    clipRight = clipLeft + clipWidth;

                    // --- Accumulate top Y ---
                    if (quadYHi < quadYLo) {
                        // A near edge above the far edge means the slot faces away, for example
                        // past a crest, so only the running top row changes.
                        if (quadYHi < topY) {
                            topY = quadYHi + 1;
                        }
                        lanePositions[i] = topY;
                    } else if (quadYHi >= quadYLo) {
                        // Scanning starts at the near edge, but no lower than two rows above road
                        // already drawn and never below row 111, so each two-row band stays above
                        // row 113.
                        int scanY = quadYHi;
                        if (quadYHi >= skyBottom) {
                            scanY = skyBottom - 2;
                        } else if (scanY >= 113) {
                            scanY = 111;
                        }
                        if (quadYLo < 24) {
                            quadYLo = 24;
                        }

                        // --- Draw road surface panels ---
                        if (scanY >= quadYLo && laneTimers[i] > 0) {
                            // Panel color alternates with segment parity.
                            int panelColor = (baseIndex & 1) == 0 ? markerAltColor : fillColor;
                            // Terrain-edge segments draw an extra colored band outside the road
                            // whose width shrinks with distance.
                            if ((surfType & 0xC0) == 64) {
                                int terrainIdx = surfType & 0xF;
                                int terrainColor = blockTable[terrainIdx][baseIndex & 1];
                                int intensity = colorTable[terrainIdx];
                                int nextScale = laneSpeeds[i + 1];

                                // At the start of a run the near terrain edge X values are taken
                                // from this slot; later slots continue from the previous far edge.
                                if (continuing == 0) {
                                    wallLeft = 0;
                                    wallRight = 0;
                                    byte termType = patternFlags[terrainIdx];
                                    int perspShrinkHi = (intensity * laneSpeeds[i]) >> 12;
                                    if ((termType & 1) != 0) {
                                        wallLeftX = innerLeft - perspShrinkHi;
                                        wallLeft = 1;
                                    }
                                    if ((termType & 2) != 0) {
                                        wallRightX = innerLeft + innerWidth + perspShrinkHi;
                                        wallRight = 1;
                                    }
                                    continuing = 1;
                                }

                                // Far terrain offset uses the next edge's perspective factor.
                                int perspShrinkLo = (intensity * nextScale) >> 12;
                                int rightLimit = 0;
                                // A collapsed strip is filled across the full width in the terrain
                                // color.
                                if (innerWidth == 0 && innerWidthLo == 0) {
                                    screenGraphics.setColor(terrainColor);
                                    screenGraphics.fillRect(0, quadYLo, 128, quadYHi - quadYLo);
                                    leftDone = 1;
                                    rightDone = 1;
                                } else {
                                    // The left terrain edge is a slanted line from the previous
                                    // edge X at the near row to the current far X. It is drawn as
                                    // a panel rectangle, a triangle for the slant and a terrain
                                    // rectangle to its left.
                                    if (wallLeft != 0) {
                                        int prevEdge = wallLeftX;
                                        int curEdge = innerRight - perspShrinkLo;
                                        wallLeftX = curEdge;
                                        int extColor = terrainColor;
                                        int surfColor = panelColor;
                                        int fillLeft = clipLeft;
                                        int fillTop = quadYLo;
                                        int fillBottom = quadYHi;
                                        int edgeLo = innerRight + 4;
                                        int edgeHi = innerLeft + 4;
                                        int farX = curEdge;
                                        int nearX = prevEdge;
                                        int nearY = fillBottom;
                                        int cornerX;
                                        int cornerY;
                                        int farLimit;
                                        if (farX > nearX) {
                                            if (nearX < fillLeft) {
                                                // Finds where the slant crosses the window's left
                                                // edge. Example: rows 50 to 60, far X 30, near X -10
                                                // and left edge 0 give 50 + 10 * -30 / -40 + 1 = 58.
                                                nearY = fillTop + (fillBottom - fillTop) * (fillLeft - farX) / (nearX - farX) + 1;
                                                nearX = fillLeft;
                                            }
                                            cornerX = nearX;
                                            cornerY = fillTop;
                                            farLimit = farX;
                                        } else {
                                            if (farX < fillLeft) {
                                                farX = fillLeft;
                                            }
                                            cornerX = farX;
                                            cornerY = fillBottom;
                                            farLimit = nearX;
                                        }
                                        // The panel reaches 4 pixels past the inner edge so the
                                        // road bands drawn later overlap it.
                                        int max = Math.max(edgeHi, edgeLo);
                                        if (max > fillLeft) {
                                            if (max > farLimit) {
                                                screenGraphics.setColor(surfColor);
                                                screenGraphics.fillRect(cornerX, fillTop, max - cornerX, fillBottom - fillTop);
                                            }
                                            screenGraphics.setColor(extColor);
                                            if (farLimit > fillLeft) {
                                                fillTriangle(nearX, nearY, farX, fillTop, cornerX, cornerY);
                                            }
                                            if (cornerX > fillLeft) {
                                                screenGraphics.fillRect(fillLeft, fillTop, cornerX - fillLeft, fillBottom - fillTop);
                                            }
                                        }
                                        leftDone = 1;
                                        // Stops the right-side panel from extending left of the
                                        // left edge.
                                        rightLimit = Math.max(innerLeft, innerRight);
                                    }
                                    // Mirror of the left terrain edge, bounded by the window's
                                    // right edge.
                                    if (wallRight != 0) {
                                        int prevEdge = wallRightX;
                                        int curEdge = innerRight + innerWidthLo + perspShrinkLo;
                                        wallRightX = curEdge;
                                        int extColor = terrainColor;
                                        int surfColor = panelColor;
                                        int fillRight = clipRight;
                                        int fillMin = rightLimit;
                                        int fillTop = quadYLo;
                                        int fillBottom = quadYHi;
                                        int edgeLo = innerRight + innerWidthLo - 4;
                                        int edgeHi = innerLeft + innerWidth - 4;
                                        int farX = curEdge;
                                        int nearX = prevEdge;
                                        int nearY = fillBottom;
                                        int cornerX;
                                        int farLimit;
                                        int cornerY;
                                        if (farX < nearX) {
                                            if (nearX > fillRight) {
                                                nearY = fillTop + (fillBottom - fillTop) * (fillRight - farX) / (nearX - farX) + 1;
                                                nearX = fillRight;
                                            }
                                            cornerX = nearX;
                                            farLimit = farX;
                                            cornerY = fillTop;
                                        } else {
                                            if (farX > fillRight) {
                                                farX = fillRight;
                                            }
                                            cornerX = farX;
                                            farLimit = nearX;
                                            cornerY = fillBottom;
                                        }
                                        int min = Math.min(edgeHi, edgeLo);
                                        if (min < fillRight) {
                                            if (min < farLimit) {
                                                screenGraphics.setColor(surfColor);
                                                // Keeps the right panel from reaching left of the
                                                // left inner edge.
                                                if (min < fillMin) {
                                                    min = fillMin;
                                                }
                                                screenGraphics.fillRect(min, fillTop, cornerX - min, fillBottom - fillTop);
                                            }
                                            screenGraphics.setColor(extColor);
                                            if (farLimit < fillRight) {
                                                fillTriangle(nearX, nearY, farX, fillTop, cornerX, cornerY);
                                            }
                                            if (cornerX < fillRight) {
                                                screenGraphics.fillRect(cornerX, fillTop, fillRight - cornerX, fillBottom - fillTop);
                                            }
                                        }
                                        rightDone = 1;
                                    }
                                }
                            }

                            if (leftDone == 0) {
                                // Plain panels run from the window edge to 4 pixels inside the
                                // strip, so the bands drawn later overlap them.
                                int edgeRight = Math.min(Math.max(innerLeft, innerRight) + 4, clipRight);
                                if (clipLeft < edgeRight) {
                                    screenGraphics.setColor(panelColor);
                                    screenGraphics.fillRect(clipLeft, quadYLo, edgeRight - clipLeft, quadYHi - quadYLo);
                                }
                            }
                            if (rightDone == 0) {
                                int edgeLeft = Math.max(Math.min(innerLeft + innerWidth, innerRight + innerWidthLo) - 4, clipLeft);
                                if (clipRight > edgeLeft) {
                                    screenGraphics.setColor(panelColor);
                                    screenGraphics.fillRect(edgeLeft, quadYLo, clipRight - edgeLeft, quadYHi - quadYLo);
                                }
                            }

                            // --- Road surface scanlines with lane markers ---
                            int lerpA = ((quadXLo - quadXHi) << 16) / (quadYLo - quadYHi - 1);
                            // 16.16 fixed-point per-row steps of left X and width from the near
                            // edge upward. The divisor is at most -1 because quadYLo <= quadYHi in
                            // this branch.
                            int lerpB = ((quadWLo - quadWHi) << 16) / (quadYLo - quadYHi - 1);
                            // Starts at scanY, which may sit above the near edge once clamped.
                            int lineLeft = (quadXHi << 16) + (scanY - quadYHi) * lerpA;
                            int lineRight = (quadWHi << 16) + (scanY - quadYHi) * lerpB;
                            // Steps cover two rows, matching the two-row bands.
                            int lineLeftStep = lerpA << 1;
                            int lineRightStep = lerpB << 1;
                            if (stripeL + stripeR < stripeDivisions) {
                                // Walks up from the near edge to the far edge, two rows at a time.
                                while (scanY >= quadYLo) {
                                    int rowWidth = lineRight >> 16;
                                    int rowLeft = lineLeft >> 16;
                                    // Recomputes the stripe trim for this row's width, so trims
                                    // narrow with perspective.
                                    int perspLeft = rowWidth / stripeDivisions * stripeL;
                                    int dashLeft = rowLeft + perspLeft;
                                    int dashWidth = rowWidth - (perspLeft + rowWidth / stripeDivisions * stripeR);
                                    // Trims the band to the window this slot started with, first
                                    // on the left and then on the right.
                                    int dashClipRight = dashLeft - laneStates[i];
                                    int lineStart = dashLeft;
                                    if (dashClipRight < 0) {
                                        dashWidth += dashClipRight;
                                        dashLeft = laneStates[i];
                                    }
                                    dashClipRight = laneStates[i] + laneTimers[i] - (dashLeft + dashWidth);
                                    if (dashClipRight < 0) {
                                        dashWidth += dashClipRight;
                                    }
                                    screenGraphics.setColor(colorPrimary);
                                    fillClippedRect(dashLeft, scanY, dashWidth, 2);
                                    int laneCount = stripeDivisions - stripeL - stripeR;
                                    // Dividers appear only on odd segment indices, one at each
                                    // inner column boundary. Example: row width 80, 4 columns and
                                    // no trims give a stride of 20, a gap of 2 and dividers at
                                    // offsets 19, 39 and 59.
                                    if (healthBars[i] % 2 == 1 && laneCount > 1) {
                                        screenGraphics.setColor(colorHighlight);
                                        int dashStride = rowWidth / stripeDivisions;
                                        int dashGap = dashStride / 10;
                                        if (dashGap < 1) {
                                            dashGap = 1;
                                        }
                                        for (int j = 1; j < laneCount; j++) {
                                            fillClippedRect(lineStart + dashStride * j - dashGap / 2, scanY, dashGap, 2);
                                        }
                                    }
                                    scanY -= 2;
                                    lineLeft -= lineLeftStep;
                                    lineRight -= lineRightStep;
                                }
                                // Marks rows up to the last band drawn as covered, so farther
                                // slots stop there.
                                skyBottom = scanY + 2;
                            } else {
                                // A collapsed strip counts the whole slot as covered up to its far
                                // edge.
                                skyBottom = quadYLo;
                            }
                        }
                    }
                }

                baseIndex++;
                if (baseIndex >= segmentCount) {
                    baseIndex = 0;
                }
                // Bit 0x20 ends the current wall run
                if ((surfType & 0x20) != 0) {
                    // Bit 0x20 is tested after every drawn slot, so a run ends with the segment
                    // that sets it.
                    continuing = 0;
                }
            }
        }

        // The final window goes in index 6, which the next frame's backdrop test reads.
        laneStates[6] = clipLeft;
        laneTimers[6] = clipWidth;

        // === 4. Draw sprites and scenery into the 3D scene buffer ===
        for (i = 0; i < traffic.length; i++) {
            // Sprites are passed to registerNode before the far-to-near slot loop.
            registerNode(traffic[i]);
        }
        if (hasOverlay && cursorSprite.slot >= 0) {
            registerNode(cursorSprite);
        }
        // The player is registered after traffic and the cursor.
        registerNode(player);

        // Far to near, so nearer scenery and sprites paint over farther ones.
        for (i = 5; i >= 0; i--) {
            int groupId = healthBars[i];
            int worldXi = levelStars[i];
            int worldYi = slotY[i];
            int worldZi = ammoBars[i];
            int perspT = laneSpeeds[i];
            int fogAlpha;
            // Linear fog from fogStart to depth 6144. Example: fogStart 2048 at depth 4096 gives
            // 128, a half blend.
            if (worldYi > fogStart) {
                fogAlpha = ((worldYi - fogStart) << 8) / (6144 - fogStart);
            } else {
                fogAlpha = 0;
            }

            // --- Checkered strip on segment 0 ---
            if (groupId == 0 && worldYi > 500) {
                // The slot for segment 0 draws a 2-by-8 checkerboard from height 500 to 800 above
                // the road, across its projected width.
                int checkerTopWG = worldZi + 800;
                int checkerBotWG = worldZi + 500;
                int checkerLeft = cameraStarts[i];
                int checkerRight = cameraStarts[i] + cameraSteps[i];
                int checkerTopS = horizonY - ((checkerTopWG * perspT) >> 12);
                int checkerBotS = horizonY - ((checkerBotWG * perspT) >> 12);
                boolean cSquare = false;
                for (int row = 0; row < 2; row++) {
                    // Each row starts on the opposite color, giving the checker pattern.
                    cSquare = (row & 1) != 0;
                    for (int col = 0; col < 8; col++) {
                        screenGraphics.setColor(cSquare ? 16777215 : 0);
                        // In screenMode 50 the strip is drawn 15 rows lower.
                        if (screenMode == 50) {
                            fillClippedRect(checkerLeft + ((checkerRight - checkerLeft) * col >> 3),
                                    checkerTopS + ((checkerBotS - checkerTopS) * row >> 1) + 15,
                                    ((checkerRight - checkerLeft) >> 3) + 1,
                                    ((checkerBotS - checkerTopS) >> 1) + 1);
                        } else {
                            fillClippedRect(checkerLeft + ((checkerRight - checkerLeft) * col >> 3),
                                    checkerTopS + ((checkerBotS - checkerTopS) * row >> 1),
                                    ((checkerRight - checkerLeft) >> 3) + 1,
                                    ((checkerBotS - checkerTopS) >> 1) + 1);
                        }
                        cSquare = !cSquare;
                    }
                }
            }

            // --- Scenery object rendering via polygon tables ---
            int objTemplate = indexMap[groupId];
            // Template bits: top nibble 3 means a primitive list and 2 a roadside block, bit 0x800
            // mirrors X, and the low 11 bits are the index.
            if (objTemplate != 0 && worldYi > 500) {
                boolean isFlatQuad = false;
                int spriteColor;
                // Polygon sprite (type 3)
                if ((objTemplate & 0xF000) == 12288 && i != 0 && i < 15) {
                    // Mirroring negates lateral offsets, reflecting the shape across the road
                    // centreline.
                    isFlatQuad = (objTemplate & 2048) != 0;
                    int polyIndex = objTemplate & 0x7FF;
                    spriteColor = 0;
                    for (int j = 0; j < animData[polyIndex]; j++) {
                        short[] pt = groupShapes[polyIndex][j];
                        if (pt[0] == 0) {
                            // Example: elements 255, 128 and 0 give 0xFF8000.
                            spriteColor = pt[3] + (pt[2] << 8) + (pt[1] << 16);
                        } else if (pt[0] == 1) {
                            // Rect
                            int rightX;
                            // Rectangle elements: lateral offset, base height, width and height,
                            // all at this slot's near edge.
                            int leftX;
                            if (isFlatQuad) {
                                rightX = -pt[1] + worldXi;
                                leftX = rightX - pt[3];
                            } else {
                                leftX = pt[1] + worldXi;
                                rightX = leftX + pt[3];
                            }
                            int wh2 = worldZi + pt[2];
                            int wh = wh2 + pt[4];
                            int x1 = 64 + ((leftX * perspT) >> 12);
                            int x2 = 64 + ((rightX * perspT) >> 12);
                            int y1 = horizonY - ((wh * perspT) >> 12);
                            int y2 = horizonY - ((wh2 * perspT) >> 12);
                            // Keeps the rectangle at least one pixel wide.
                            if (x2 <= x1) {
                                x2 = x1 + 1;
                            }
                            screenGraphics.setColor(spriteColor);
                            fillClippedRect(x1, y1, x2 - x1, y2 - y1);
                        } else if (pt[0] == 2) {
                            // Triangle
                            int si1 = i + (pt[2] >> 14);
                            // Shifting a height element right by 14 gives a slot offset added to
                            // i, so a vertex can sit on another slot's edge. The low 13 bits are
                            // the height above that edge.
                            int si2 = i + (pt[4] >> 14);
                            int si3 = i + (pt[6] >> 14);
                            // Every vertex must lie on a projected slot from 0 to 5, since a zero
                            // factor means the edge was never projected.
                            if (si1 < 6 && si2 < 6 && si3 < 6) {
                                int perspT1 = laneSpeeds[si1];
                                int perspT2 = laneSpeeds[si2];
                                int perspT3 = laneSpeeds[si3];
                                if (perspT1 != 0 && perspT2 != 0 && perspT3 != 0) {
                                    int wh1 = ammoBars[si1] + (pt[2] & 8191);
                                    int wh2 = ammoBars[si2] + (pt[4] & 8191);
                                    int wh3 = ammoBars[si3] + (pt[6] & 8191);
                                    int wg1, wg2, wg3;
                                    if (isFlatQuad) {
                                        wg1 = -pt[1] + levelStars[si1];
                                        wg2 = -pt[3] + levelStars[si2];
                                        wg3 = -pt[5] + levelStars[si3];
                                    } else {
                                        wg1 = pt[1] + levelStars[si1];
                                        wg2 = pt[3] + levelStars[si2];
                                        wg3 = pt[5] + levelStars[si3];
                                    }
                                    int x1 = 64 + ((wg1 * perspT1) >> 12);
                                    int x2 = 64 + ((wg2 * perspT2) >> 12);
                                    int x3 = 64 + ((wg3 * perspT3) >> 12);
                                    int y1 = horizonY - ((wh1 * perspT1) >> 12);
                                    int y2 = horizonY - ((wh2 * perspT2) >> 12);
                                    int y3 = horizonY - ((wh3 * perspT3) >> 12);
                                    screenGraphics.setColor(spriteColor);
                                    fillTriangle(x1, y1, x2, y2, x3, y3);
                                }
                            }
                        } else if (pt[0] == 3) {
                            // Line
                            int si1 = i + (pt[2] >> 14);
                            int si2 = i + (pt[4] >> 14);
                            // Lines may also use index 6, the far edge of slot 5.
                            if (si1 <= 6 && si2 <= 6) {
                                int perspT1 = laneSpeeds[si1];
                                int perspT2 = laneSpeeds[si2];
                                if (perspT1 != 0 && perspT2 != 0) {
                                    int wh1 = ammoBars[si1] + (pt[2] & 8191);
                                    int wh2 = ammoBars[si2] + (pt[4] & 8191);
                                    int wg1, wg2;
                                    if (isFlatQuad) {
                                        wg1 = -pt[1] + levelStars[si1];
                                        wg2 = -pt[3] + levelStars[si2];
                                    } else {
                                        wg1 = pt[1] + levelStars[si1];
                                        wg2 = pt[3] + levelStars[si2];
                                    }
                                    int x1 = 64 + ((wg1 * perspT1) >> 12);
                                    int x2 = 64 + ((wg2 * perspT2) >> 12);
                                    int y1 = horizonY - ((wh1 * perspT1) >> 12);
                                    int y2 = horizonY - ((wh2 * perspT2) >> 12);
                                    screenGraphics.setColor(spriteColor);
                                    screenGraphics.drawLine(x1, y1, x2, y2);
                                }
                            }
                        }
                    }
                }
                // Scenery quad (type 2)
                if ((objTemplate & 0xF000) == 8192 && i < 5) {
                    // A block needs the next slot's edge as its far face, so slot 5 draws none.
                    isFlatQuad = (objTemplate & 2048) != 0;
                    int qIndex = objTemplate & 0x7FF;
                    // Places the block's left side playerX beyond the right road edge. Mirroring
                    // places its right side the same distance beyond the left edge.
                    int quadLeftWG = columnCount + playerX;
                    short quadHalfW = pathStarts[qIndex];
                    int quadLeftWG2 = quadLeftWG;
                    if (isFlatQuad) {
                        quadLeftWG2 = -quadLeftWG - quadHalfW;
                    }
                    int quadRightWG2 = quadLeftWG2 + quadHalfW;
                    int quadTopWG = ammoBars[i];
                    int quadBotWG = pathEnds[qIndex] + quadTopWG;
                    // Front face is a rectangle at this slot's near edge, from road height up by
                    // the template height.
                    int quadFarX1 = 64 + (((worldXi + quadLeftWG2) * perspT) >> 12);
                    int quadFarX2 = 64 + (((worldXi + quadRightWG2) * perspT) >> 12);
                    int quadFarY1 = horizonY - ((quadBotWG * perspT) >> 12);
                    int quadFarY2 = horizonY - ((quadTopWG * perspT) >> 12);
                    int nextScale = laneSpeeds[i + 1];
                    int nextZ = ammoBars[i + 1];
                    int quadFarTopS = horizonY - (((nextZ + pathEnds[qIndex]) * nextScale) >> 12);
                    int quadFarBotS = horizonY - ((nextZ * nextScale) >> 12);
                    spriteColor = gridW[qIndex];
                    screenGraphics.setColor(spriteColor);
                    fillClippedRect(quadFarX1, quadFarY1, quadFarX2 - quadFarX1, quadFarY2 - quadFarY1);
                    // Projects both sides of the block at the next slot's edge.
                    int qRightFarX = 64 + (((levelStars[i + 1] + quadRightWG2) * nextScale) >> 12);
                    int qRightNearX = 64 + (((levelStars[i + 1] + quadLeftWG2) * nextScale) >> 12);
                    // If the far right corner lies right of the near one, the right side face
                    // shows, lightened. Otherwise the left side face shows, darkened. Each face is
                    // two triangles.
                    if (qRightFarX > quadFarX2) {
                        int shade = blendColor(gridW[qIndex], 16777215, lightAlpha);
                        if (fogAlpha != 0) {
                            shade = blendColor(colorAccent, shade, fogAlpha);
                        }
                        screenGraphics.setColor(shade);
                        fillTriangle(quadFarX2, quadFarY1, qRightFarX, quadFarTopS, quadFarX2, quadFarY2);
                        fillTriangle(qRightFarX, quadFarTopS, quadFarX2, quadFarY2, qRightFarX, quadFarBotS);
                    } else {
                        int shade2 = blendColor(gridW[qIndex], 0, darkAlpha);
                        if (fogAlpha != 0) {
                            shade2 = blendColor(colorAccent, shade2, fogAlpha);
                        }
                        screenGraphics.setColor(shade2);
                        fillTriangle(qRightNearX, quadFarTopS, quadFarX1, quadFarY1, qRightNearX, quadFarBotS);
                        fillTriangle(quadFarX1, quadFarY1, qRightNearX, quadFarBotS, quadFarX1, quadFarY2);
                    }
                }
            }

            // --- Sprites queued for this slot ---
            if (i <= 12) {
                Sprite[] particleQueue = laneLists[i];
                short particleCount = edgeShorts[i];
                for (int j = 0; j < particleCount; j++) {
                    particleQueue[j].draw();
                }
            }
        }

        // --- Particle effects (surface detail) ---
        int prevBaseLevel = baseLevel;
        byte mapRow = byteBuffer[1];
        byte mapCol = byteBuffer[2];
        int[] terrainEntry = frameTriangles[mapRow][mapCol];
        // Each entry is a triple: packed effect, then start lap, then start segment.
        int entryCount = terrainEntry.length / 3;
        for (int e = 0; e < entryCount; e++) {
            // An entry applies when lap and segment are at least its own and the next entry has
            // not started. If none applies, baseLevel keeps its previous value.
            if (player.lap >= terrainEntry[(e * 3) + 1]
                    && player.segment >= terrainEntry[(e * 3) + 2]
                    && (e == entryCount - 1
                        || player.lap < terrainEntry[(e + 1) * 3 + 1]
                        || (player.lap == terrainEntry[(e + 1) * 3 + 1]
                            && player.segment < terrainEntry[(e + 1) * 3 + 2]))) {
                // Unpacks the effect. Example: 0x205 gives style 2 and detail 5.
                baseLevel = terrainEntry[e * 3];
                surfaceDetail = baseLevel & 255;
                baseLevel >>>= 8;
            }
        }

        if (baseLevel != 0) {
            // A style change resets the segment marks and the group rotation and re-initialises
            // all six groups.
            if (prevBaseLevel != baseLevel && baseLevel != 0) {
                markSegment = segmentIndex;
                prevMarkSegment = segmentIndex;
                groupOffset = 0;
                for (int k = 0; k < 6; k++) {
                    initSpriteGroup(k);
                }
            }
            if (surfaceDetail != 0) {
                setClipBand(24, 89);
                markSegment = segmentIndex;
                // On each new camera segment the run-to-slot mapping rotates by one and group 5 is
                // re-initialised.
                if (markSegment != prevMarkSegment) {
                    groupOffset = (groupOffset + 1) % 6;
                    prevMarkSegment = markSegment;
                    initSpriteGroup(5);
                }
                // Particle size by slot: 4, 3, 2, then 1 for the farther slots, so nearer
                // particles are larger.
                int clipHalo = 5;
                for (int slot = 0; slot < 6; slot++) {
                    clipHalo--;
                    if (clipHalo <= 0) {
                        clipHalo = 1;
                    }
                    setClipBand(24, 89);
                    int slotZ = ammoBars[slot];
                    int slotScale = laneSpeeds[slot];
                    int slotLeft = cameraStarts[slot];
                    int firstParticle = (slot + groupOffset) * 6 % 15;
                    for (int k = 0; k < 3; k++) {
                        int p = firstParticle + k;
                        int px = 64 + (slotLeft + columnCount + particleX[p] * slotScale >> 12);
                        // Spent or off-screen particles respawn only when k < surfaceDetail * 3 /
                        // 4. Example: detail 2 gives 1, so only the first of each three respawns.
                        if (particleY[p] < 0 || px < 0 || px > 128) {
                            if (k >= surfaceDetail * 3 / 4) {
                                continue;
                            }
                            initSprite(p);
                            px = 64 + (slotLeft + columnCount + particleX[p] * slotScale >> 12);
                        }
                        int py = horizonY - ((slotZ + particleY[p] + cameraOffset) * slotScale >> 12);
                        if (fresh) {
                            // In line style, lateral drift stops once the player's speed exceeds
                            // 50.
                            if (baseLevel != 1 || player.speed <= 50) {
                                particleX[p] += particleVelX[p] * 5;
                            }
                            particleY[p] -= particleVelY[p] * 5;
                        }
                        // Draws only on screen, and never exactly at the centre column or on the
                        // horizon row.
                        if (px != 64 && py != horizonY && px >= 0 && py >= 0 && px <= 128 && py <= 128) {
                            if (baseLevel == 2) {
                                screenGraphics.setColor(fillColors[particleColorIndex[p]]);
                                screenGraphics.fillRect(px, py, clipHalo, clipHalo);
                            } else if (baseLevel == 1) {
                                screenGraphics.setColor(lineColors[particleColorIndex[p]]);
                                // Line particles slant down and to the left, their length set by
                                // the slot's size.
                                screenGraphics.drawLine(px, py, px + (-clipHalo), py + clipHalo + 2);
                            }
                        }
                    }
                }
            }
        }

        // --- Star sparkles ---
        if (busy || screenMode == 50) {
            // busy or screenMode 50 cancels the streaks and calls Sprite.clearPowerUp.
            finished = false;
            Sprite.clearPowerUp();
        }
        if (finished) {
            for (i = 0; i < 5; i++) {
                // New random angle and length jitter on every frame the streaks are shown.
                sparkles[i][0] = terrain.randomRange(0, 2048);
                sparkles[i][1] = terrain.randomRange(0, 50);
            }
            setClipBand(24, 89);
            for (i = 0; i < 5; i++) {
                // Each streak runs along its angle from factor 20 to factor starZ around the point
                // (64, 64 + cameraZ).
                int starX = terrain.sineTable[(512 - sparkles[i][0]) & 2047] << 2;
                int starY = terrain.sineTable[sparkles[i][0] & 2047] << 2;
                // Example: cameraZ 0 and jitter 40 give 100 / 10 = 10 for the second endpoint's
                // factor.
                int starZ = (60 - cameraZ + sparkles[i][1]) / 10;
                screenGraphics.setColor(16777215);
                screenGraphics.drawLine(64 + ((starX * 20) >> 12), cameraZ + 64 + ((starY * 20) >> 12),
                        64 + ((starX * starZ) >> 12), cameraZ + 64 + ((starY * starZ) >> 12));
            }
        }
    }
}
