/*
 * Runs a kart race on a 128 by 128 full-screen canvas, with all shared state held in static fields
 * rather than per instance. Each frame, updateRace moves the player, the optional rival in
 * cursorSprite and the traffic cars. It then works out the on-screen position value, eases the
 * camera and runs the per-mode challenge rules. drawHud then paints the top and bottom bars,
 * driven by needsRedraw for full repaints and by dirtyMask bits for single fields. resetState
 * drops everything a race loaded, and the drawing helpers need screenGraphics and backGraphics to
 * be set before they are called.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static int[] cellIndexes;
    private static int[][] tileMap;
    private static int lanes = 3;
    static Graphics screenGraphics = null;
    static Graphics backGraphics = null;
    private static long frameStart;
    private static long currentTime;
    private static boolean paused2 = false;
    private static int frameCounter = 0;
    private static long buttonState = 0L;
    private static int screenMode;
    private static byte frameCounter2;
    private static boolean needsRedraw;
    static int frameDelta2;
    private static Graphics offscreenGraphics = null;
    private static Image logoImage;
    private static boolean needsRedraw2;
    /**
     * Fixed-size table of three thresholds; in mode 2 the score is ranked against them, and in
     * mode 1 only the first entry is used.
     */
    private static boolean[] dirtyFlags;
    static int difficulty;
    private static int[] bonusValues = new int[3];
    private static boolean attacking;
    static boolean busy;
    static int[] cooldownTimers;
    private static boolean isPitStop;
    private static boolean metricUnits;
    /**
     * Bit set of HUD fields waiting to be repainted: 8 is the lap number, 16 the position value
     * and 32 the lap index. Each bit is cleared once that field has been drawn.
     */
    static int dirtyMask;
    /**
     * Position value from the previous frame; when it differs from lives, drawHud is told to
     * repaint and lapTimer may restart.
     */
    private static int prevPosition;
    static PngSprite[] spriteSets;
    private static PngSprite[] activeSprites;
    private static byte[][] animFrames;
    private static Image[][] carImages;
    /**
     * Counts down by frameDelta2 each HUD frame, and cacheImage is drawn over the playfield while
     * it stays positive.
     */
    private static int flashTimer;
    private static Image cacheImage;
    private static Graphics cacheGraphics;
    static PngSprite[] textRenderers;
    private static PngSprite focusLayer;
    private static int offsetX;
    static int cursorIndex;
    private static int angleOffset;
    private static int segmentIndex;
    private static int angle;
    private static int cameraDepth;
    /**
     * Smoothed camera sway, kept within plus or minus 150 by updateRace.
     */
    private static int steer;
    private static int cameraOffset;
    static int horizonY;
    private static int[] barHeights;
    private static Image backdropImage;
    private static int backdropY;
    private static int cameraZ;
    private static int colorPrimary;
    static int segmentCount;
    static int[] angleX;
    static int[] angleY;
    static byte[] angleDepth;
    static int lapIndex;
    private static byte[] animData;
    private static short[][][] groupShapes;
    static short[][] groupPoints;
    private static int[] colorTable;
    private static int[][] blockTable;
    private static byte[] patternFlags;
    private static short[][] edgeA;
    static short[][] edgeB;
    private static int[] edgeWeight;
    static int[] edgeCost;
    static byte[] frameIds;
    static short[] frameTimes;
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
    private static KartCar[][] laneLists;
    private static short[] laneSorted;
    private static KartCar[][] laneSegments;
    private static int[] cameraStarts;
    private static int[] cameraEnds;
    private static int[] cameraSteps;
    private static int[] gridW;
    private static short[] pathStarts;
    private static short[] pathEnds;
    private static int fillColor;
    private static int[] buttonX;
    private static int[] buttonY;
    private static int[] buttonOffset;
    static KartCar player;
    static KartCar cursorSprite;
    private static KartCar[] traffic;
    /**
     * Despite the name, updateRace fills this each frame with a race-position style value, and the
     * HUD shows it as lives + 1.
     */
    static int lives;
    static int lapsTotal;
    static int bonusScore;
    private static boolean hasOverlay;
    private static int bestRank;
    private static int bestScore;
    private static int[][] gaugeColors;
    /**
     * Records whether the boost bar drawn last was a wide one, so the next frame knows to wipe the
     * full 29-pixel width before drawing a shorter bar.
     */
    private static boolean gaugeFull;
    private static int boostPower;
    /**
     * Wrapped message text; null means no message box is shown.
     */
    private static String message;
    private static boolean fresh;
    /**
     * Each row holds triples of (required speed, start segment, end segment), and a speed of -1
     * means that triple sets no requirement.
     */
    private static int[][] cardTable;
    private static int cardKind;
    private static int checkpointIndex;
    private static int bonusCount2;
    private static int cardIndex;
    private static int[] bonusByCheckpoint;
    private static int checkpointStart;
    private static int checkpointEnd;
    private static int checkpointSpeed;
    private static int goalMillis;
    private static PngSprite[] activeFonts;
    static int lapTimer;

    // Releases sounds, level data and sprites held for a race.
    private static void resetState() {
        // Rows of the nested arrays are nulled before the outer arrays so that no row stays
        // reachable through a copied reference to a row.
        barHeights = null;

        ResourceManager.stopSounds();
        int i = 0;

        ResourceManager.stopSounds();

        ResourceManager.releaseSound(1);
        ResourceManager.releaseSound(2);
        ResourceManager.releaseSound(-1);
        ResourceManager.releaseSound(-1);
        ResourceManager.releaseSound(4);
        ResourceManager.releaseSound(-1);
        ResourceManager.releaseSound(-1);
        ResourceManager.releaseSound(-1);
        ResourceManager.releaseSound(-1);
        ResourceManager.releaseSound(-1);
        ResourceManager.releaseSound(6);
        ResourceManager.releaseSound(9);
        ResourceManager.releaseSound(4);
        ResourceManager.releaseSound(8);
        healthBars = null;
        levelStars = null;
        slotY = null;
        ammoBars = null;
        angles = null;
        dists = null;
        offsets = null;
        slotAngle = null;
        lanePositions = null;
        laneSpeeds = null;
        laneStates = null;
        laneTimers = null;
        edgeShorts = null;
        laneSorted = null;
        if (laneLists != null) {
            i = 0;

            while(true) {
                if (i >= laneLists.length) {
                    laneLists = null;
                    break;
                }

                laneLists[i] = null;
                ++i;
            }
        }

        if (laneSegments != null) {
            i = 0;

            while(true) {
                if (i >= laneSegments.length) {
                    laneSegments = null;
                    break;
                }

                laneSegments[i] = null;
                ++i;
            }
        }

        cameraStarts = null;
        cameraEnds = null;
        cameraSteps = null;
        backdropImage = null;
        angleX = null;
        angleY = null;
        angleDepth = null;
        gridW = null;
        pathStarts = null;
        pathEnds = null;
        edgeWeight = null;
        edgeCost = null;
        if (edgeA != null) {
            i = 0;

            while(true) {
                if (i >= edgeA.length) {
                    edgeA = null;
                    break;
                }

                edgeA[i] = null;
                ++i;
            }
        }

        if (edgeB != null) {
            i = 0;

            while(true) {
                if (i >= edgeB.length) {
                    edgeB = null;
                    break;
                }

                edgeB[i] = null;
                ++i;
            }
        }

        frameIds = null;
        frameTimes = null;
        indexMap = null;
        cellBytes = null;
        animData = null;
        groupPoints = null;
        if (groupShapes != null) {
            i = 0;

            while(true) {
                if (i >= groupShapes.length) {
                    groupShapes = null;
                    break;
                }

                if (groupShapes[i] != null) {
                    for(int j = 0; j < groupShapes[i].length; ++j) {
                        groupShapes[i][j] = null;
                    }

                    groupShapes[i] = null;
                }

                ++i;
            }
        }

        buttonX = null;
        buttonY = null;
        buttonOffset = null;
        KartCar.carSprite = null;
        KartCar.wheelSprite = null;
        KartCar.trackSprite = null;
        focusLayer = null;
        // Only slot 8 is cleared; the activeSprites array itself and its other slots survive
        // across races.
        activeSprites[8] = null;
        if (player != null) {
            player.dispose();
            player = null;
        }

        // cursorSprite is disposed only when the race used a rival overlay, and otherwise it is
        // left untouched.
        if (hasOverlay && cursorSprite != null) {
            cursorSprite.dispose();
            cursorSprite = null;
        }

        if (traffic != null) {
            for(int j = 0; j < traffic.length; ++j) {
                if (traffic[j] != null) {
                    traffic[j].dispose();
                    traffic[j] = null;
                }
            }

            traffic = null;
        }

        if (KartCar.racerScores != null) {
            i = 0;

            while(true) {
                if (i >= KartCar.racerScores.length) {
                    KartCar.racerScores = null;
                    break;
                }

                KartCar.racerScores[i] = null;
                ++i;
            }
        }

        if (animFrames != null) {
            i = 0;

            while(true) {
                if (i >= animFrames.length) {
                    animFrames = null;
                    break;
                }

                animFrames[i] = null;
                ++i;
            }
        }

        if (carImages != null) {
            i = 0;

            while(true) {
                if (i >= carImages.length) {
                    carImages = null;
                    break;
                }

                carImages[i] = null;
                ++i;
            }
        }

        cacheImage = null;
        cacheGraphics = null;
        ResourceManager.clearEntries();

        // Only the first seven sprite sets belong to a race, so any later entries stay loaded.
        for(i = 0; i < 7; ++i) {
            spriteSets[i] = null;
        }

        colorTable = null;
        patternFlags = null;
        blockTable = null;
        KartCar.bitmapBytes = null;
        KartCar.paletteBytes = null;
        KartCar.colorBytes = null;
        KartCar.maskBytes = null;
    }

    /**
     * Keeps the rank paired with the highest score. A new pair replaces the stored one when no
     * rank is recorded yet (bestRank of 0 or less) or when the score is equal or higher, so ties
     * go to the newer rank.
     */
    static void recordBest(int rank, int score) {
        if (bestRank <= 0 || bestScore <= score) {
            bestScore = score;
            bestRank = rank;
        }

    }

    private static void resetOrigin() {
        screenGraphics.translate(0, 0);
    }

    /**
     * Limits drawing to rows 24 through 112, the band between the 24-pixel top bar and the
     * 15-pixel bottom bar.
     */
    static void clipPlayfield() {
        setClipBand(24, 89);
    }

    private static void setClipBand(int top, int height) {
        // Clipping is applied only while screenMode is below 47; in other modes the existing clip
        // is kept.
        if (screenMode < 47) {
            screenGraphics.setClip(0, top, 128, height);
        }

    }

    private static void drawHud() {
        // Opens the clip to the full screen first, because clipPlayfield may have left it narrowed
        // to the middle band.
        screenGraphics.setClip(0, 0, 128, 128);
        resetOrigin();
        // one bit per frame phase, so parts of the HUD are redrawn on alternating frames
        int phaseMask = 1 << frameCounter % 6;
        setClipBand(0, 128);
        if (busy) {
            screenGraphics.setColor(0);
            fillClippedRect(0, 0, 128, 24);
            fillClippedRect(0, 113, 128, 15);
        } else {
            // On a full repaint, bit 64 is added to the phase mask so every phased field below is
            // drawn this frame, whatever the frame counter. The top bar background and labels are
            // then redrawn.
            if (needsRedraw) {
                phaseMask |= 64;
                screenGraphics.setColor(colorPrimary);
                fillClippedRect(0, 0, 128, 24);
                focusLayer.drawFrame(screenGraphics, 24, 0, 1, 0);
                focusLayer.drawFrame(screenGraphics, 25, 0, 13, 0);
                textRenderers[0].setStyle(2);
                drawString("/ " + lapsTotal, 34, 2, 0);
                focusLayer.drawFrame(screenGraphics, 15 + lapsTotal, 34, 2, 0);
                // Marks bits 8, 16, 64, 128, 256, 65536 and 262144 as dirty but not bit 32, so the
                // lap index is shown only in difficulty 3.
                dirtyMask = 328152;
                if (difficulty == 3) {
                    dirtyMask |= 32;
                }
            }

            if (needsRedraw) {
                screenGraphics.setColor(fillColor);
                fillClippedRect(0, 113, 128, 15);
                activeSprites[0].drawFrame(screenGraphics, 3, 0, 128, 0);
            }

            if (difficulty == 1) {
                textRenderers[0].setStyle(2);
                drawTime(cooldownTimers[20], 0, 2, 14, 24, true, colorPrimary);
                textRenderers[0].setStyle(2);
                drawTime(goalMillis, 0, 2, 11, 24, true, colorPrimary);
            }

            if (difficulty == 2) {
                textRenderers[0].setStyle(2);
                drawTime(bonusScore + cooldownTimers[19], 0, 2, 14, 20, true, 0);
            }

            if (difficulty != 2) {
                textRenderers[0].setStyle(2);
                if (KartCar.resetPending) {
                    drawTime(0, 0, 2, 14, 20, true, 0);
                } else {
                    drawTime(getElapsedMillis(), 0, 2, 14, 20, true, 0);
                }
            }

            if (dirtyMask != 0) {
                // The lap number is drawn only when bit 8 is dirty and the phase is 2 or a full
                // repaint (mask 68 = 4 | 64). For example, frameCounter 14 gives 14 % 6 = 2, so
                // phaseMask is 4 and the field is drawn. The shown lap is clamped to the range 1
                // to lapsTotal.
                if ((dirtyMask & 8) != 0 && (phaseMask & 68) != 0) {
                    screenGraphics.setColor(0);
                    fillClippedRect(26, 2, 7, 9);
                    textRenderers[0].setStyle(2);
                    drawString("" + Math.min(Math.max(player.lap, 1), lapsTotal), 28, 2, 0);
                    dirtyMask &= -9;
                }

                screenGraphics.setColor(colorPrimary);
                // The position value and lap index share phase 3 (mask 72 = 8 | 64), so they
                // update together at most once every six frames unless a full repaint forces them.
                if (difficulty != 2 && (dirtyMask & 16) != 0 && (phaseMask & 72) != 0) {
                    fillClippedRect(64, 2, 8, 10);
                    textRenderers[0].setStyle(0);
                    drawString("" + (lives + 1), 64, 2, 0);
                    dirtyMask &= -17;
                }

                if (difficulty != 2 && (dirtyMask & 32) != 0 && (phaseMask & 72) != 0) {
                    fillClippedRect(71, 2, 6, 10);
                    drawString("/ " + (lapIndex + 1), 71, 2, 0);
                    dirtyMask &= -33;
                }
            }

            if (needsRedraw) {
                focusLayer.drawFrame(screenGraphics, 26, 80, 114, 0);
            }

            textRenderers[0].setStyle(0);
            screenGraphics.setColor(0);
            // The speed readout area is blanked every frame, because the number changes nearly
            // every frame and new digits would otherwise overlap the old ones.
            screenGraphics.fillRect(83, 115, 18, 9);
            int speed;
            computeSpeed: {
                // Speed is read as 12-bit fixed point and scaled by 3.6 or 2.2, with the fraction
                // then dropped. For example, a speed of 40960 gives 40960 * 36 / 10 = 147456, and
                // shifting right by 12 gives 36.
                if ((speed = player.speed) != 0) {
                    if (metricUnits) {
                        speed = speed * 36 / 10 >> 12;
                    } else {
                        speed = speed * 22 / 10 >> 12;
                    }
                    break computeSpeed;
                }

                speed = 0;
            }

            drawNumber(speed, -1, 0, 0, 101, 115, 24);
            if (needsRedraw) {
                drawStringById(metricUnits ? 33 : 34, 101, 115, 20);
            }

            // Clears bit 65536 unconditionally, because the speed readout is redrawn every frame
            // anyway.
            dirtyMask &= -65537;
            // Maps the boost charge onto a bar 0 to 29 pixels wide; half of capacity gives 14.
            int boostLevel = 29 * KartCar.boostCharge / KartCar.boostCapacity;
            if (needsRedraw) {
                focusLayer.drawFrame(screenGraphics, 30, 0, 114, 0);
            }

            gauge: {
                // Colour set 3 is used for a full bar, set 2 for more than 9 pixels and set 1 for
                // 1 to 9 pixels. Set 0 wipes the full 29-pixel width whenever the bar shrinks from
                // a wide to a narrow state.
                if (boostLevel > 9) {
                    if (boostLevel >= 29) {
                        drawGradientBar(5, 115, boostLevel, gaugeColors[3]);
                        gaugeFull = true;
                    } else {
                        if (gaugeFull) {
                            drawGradientBar(5, 115, 29, gaugeColors[0]);
                        }

                        drawGradientBar(5, 115, boostLevel, gaugeColors[2]);
                    }

                    gaugeFull = true;
                } else {
                    if (gaugeFull) {
                        drawGradientBar(5, 115, 29, gaugeColors[0]);
                        gaugeFull = false;
                        if (boostLevel <= 0) {
                            break gauge;
                        }
                    }

                    if (boostLevel <= 0) {
                        if (!gaugeFull) {
                            drawGradientBar(5, 115, 29, gaugeColors[0]);
                            gaugeFull = true;
                        }
                    } else {
                        drawGradientBar(5, 115, boostLevel, gaugeColors[1]);
                    }
                }
            }

            if (flashTimer > 0) {
                flashTimer -= frameDelta2;
                screenGraphics.setClip(0, 0, 128, 128);
                screenGraphics.drawImage(cacheImage, 9, 24, 0);
            }

            if (hasMessage()) {
                // Uses the low nine bits of buttonState to blink the prompt: it is drawn during
                // counts 0 to 255 and hidden during 256 to 511.
                if ((buttonState & 511L) <= 255L) {
                    activeFonts[0].setStyle(0);
                    drawStringById(28, 64, 110, 33);
                }

                // The message box fills rows 29 to 88 with a one-pixel border. The text clip is
                // then cut to 54 rows so that wrapped text cannot run onto the bottom border.
                screenGraphics.setClip(0, 29, 128, 60);
                screenGraphics.setColor(16711680);
                fillClippedRect(0, 29, 128, 60);
                screenGraphics.setColor(0);
                screenGraphics.drawRect(0, 29, 127, 59);
                screenGraphics.setClip(0, 29, 128, 54);
                activeFonts[0].setStyle(0);
                drawString(message, 64, 59, 3);
            }
        }

    }

    // Returns the top offset that centres itemCount + 1 rows of 15 pixels.
    private static int drawMenuBackground(int itemCount) {
        // For example, itemCount 3 gives 15 * 4 + 4 = 64 pixels of content, so the top offset is
        // (128 - 64) / 2 = 32. The gradient is drawn through backGraphics and the black lower half
        // through screenGraphics.
        int top = (128 - (15 * (itemCount + 1) + 4)) / 2;
        fillGradientRect(backGraphics, 0, 0, 128, 64, -16777216, -7204848, 2);
        screenGraphics.setColor(0);
        fillClippedRect(0, 64, 128, 64);
        return top;
    }

    /**
     * Paints a 14-pixel highlight, two 7-pixel colour bands, behind menu row number row. With top
     * 32 and row 2, the bands start at y = 62 and y = 69.
     */
    private static void drawBars(int top, int row) {
        backGraphics.setColor(16287856);
        backGraphics.fillRect(29, top + 15 * row, 69, 7);
        backGraphics.setColor(16711680);
        backGraphics.fillRect(29, top + 15 * row + 7, 69, 7);
    }

    private static void setMessage(String text) {
        // Text is wrapped at width 122 so that it fits inside the 128-wide message box that
        // drawHud draws.
        message = activeFonts[0].wrapText(text, 122);
    }

    private static void clearMessage() {
        message = null;
    }

    private static boolean hasMessage() {
        return message != null;
    }

    private static void updateRace(int delta) {
        fresh = true;
        // Cleared at the start of every step, so the stun checks in the card logic below react
        // only to hits that happen during this step.
        player.wasStunned = false;
        player.updateControls(delta);
        player.updateMotion(delta);
        if (hasOverlay) {
            cursorSprite.updateAi(delta);
            cursorSprite.updateMotion(delta);
        }

        // Collision checks run only while the player is not spinning. Traffic cars are tested only
        // once their laneChanged flag is set, and the rival's track position is refreshed before
        // its own test.
        player.updateTrackPosition();
        int i;
        if (!player.spinning) {
            i = 0;

            while(true) {
                if (i >= traffic.length) {
                    if (hasOverlay && cursorSprite.laneChanged) {
                        cursorSprite.updateTrackPosition();
                        cursorSprite.checkCollision();
                    }
                    break;
                }

                if (traffic[i].laneChanged) {
                    traffic[i].checkCollision();
                }

                ++i;
            }
        }

        if (hasOverlay) {
            // Mode 4 gives only 0 or 1: 1 while the rival is inactive, and otherwise 1 only when
            // the rival's distance to the player is positive.
            if (difficulty == 4 && !busy) {
                if (cursorSprite.laneChanged) {
                    lives = 0;
                    if (cursorSprite.distanceTo(player) > 0) {
                        ++lives;
                    }
                } else {
                    lives = 1;
                }
            } else if (!busy) {
                // Modes 0 and 3 start from the rival's stored score entry and add one when the
                // active, non-spinning rival is ahead of the player.
                if (difficulty == 0 || difficulty == 3) {
                    lives = KartCar.racerScores[cursorSprite.slot][2];
                    if (cursorSprite.laneChanged && !cursorSprite.spinning && cursorSprite.distanceTo(player) > 0) {
                        ++lives;
                    }
                } else if (difficulty != 1) {
                    if (difficulty == 2) {
                        int score = bonusScore + cooldownTimers[19];

                        // Mode 2 scans the thresholds from the top down and stops at the first one
                        // the score exceeds. With three thresholds, beating index 1 but not index
                        // 2 gives 3 - 1 - 1 = 1. If no threshold is beaten, the previous value is
                        // kept.
                        for(i = bonusValues.length - 1; i >= 0; --i) {
                            if (score > bonusValues[i]) {
                                lives = bonusValues.length - 1 - i;
                                break;
                            }
                        }
                    }
                } else if (cooldownTimers[20] >= bonusValues[0]) {
                    lives = bonusValues.length;
                } else {
                    lives = 0;
                }
            }
        } else {
            lives = 0;
        }

        if (prevPosition != lives) {
            dirtyMask |= 16;
            // The lap timer restarts only when the value rises, not when it falls.
            if (prevPosition < lives) {
                lapTimer = 0;
            }

            prevPosition = lives;
        }

        horizonY = 55 + (cameraZ >> 1);
        // Moves steer toward -lateralSpeed / 16 by the fraction delta / 4096, with delta clamped
        // to the range 0 to 4096, and then caps steer at plus or minus 150. For example, with
        // delta 1024, steer 0 and a target of 80, steer becomes 1024 * 80 >> 12 = 20.
        if (Math.abs(steer += Math.min(Math.max(delta, 0), 4096) * ((-player.lateralSpeed >> 4) - steer) >> 12) > 150) {
            steer = (steer >= 0 ? 1 : -1) * 150;
        }

        // Uses the same easing with five times the rate, so the offset catches up with the
        // player's viewOffset faster than steer does.
        cameraOffset += Math.min(Math.max(delta * 5, 0), 4096) * (player.viewOffset - cameraOffset) >> 12;
        segmentIndex = player.segment;
        // Places the camera 640 + offsetX units behind the player within 1024-unit segments. For
        // example, a segmentOffset of 300 with an offsetX of 0 gives -340, which becomes 684 in
        // the previous segment. Segment 0 wraps to segmentCount - 1.
        if ((angle = player.segmentOffset - (640 + offsetX)) < 0) {
            angle += 1024;
            --segmentIndex;
            if (segmentIndex < 0) {
                segmentIndex += segmentCount;
            }

            // When the camera falls in the previous segment, its depth is stepped back along both
            // segments using ResourceManager.sine values in 12-bit fixed point.
            cursorIndex = -(angleX[player.segment] * player.segmentOffset) >> 10;
            cameraDepth = player.depth;
            cameraDepth -= ResourceManager.sine(512 - cursorIndex) << 10 >> 12;
            cameraDepth -= ResourceManager.sine(512 - (cursorIndex + angleX[player.segment])) * player.segmentOffset >> 12;
        } else {
            cursorIndex = angleX[player.segment] * (1024 - player.segmentOffset) >> 10;
            cameraDepth = player.depth - (ResourceManager.sine(512 - cursorIndex) * player.segmentOffset >> 12);
        }

        cameraDepth += steer;
        // Eases toward the current camera segment's angleY at three times the delta rate.
        angleOffset += Math.min(Math.max(delta * 3, 0), 4096) * (angleY[segmentIndex] - angleOffset) >> 12;
        backdropY = 24;
        // In mode 4 the rival starts moving only once the player comes within 80 units (distance
        // >> 10), and it then takes the player's current speed.
        if (difficulty == 4 && !cursorSprite.laneChanged && Math.abs(player.distanceTo(cursorSprite) >> 10) < 80) {
            cursorSprite.laneChanged = true;
            cursorSprite.speed = player.speed;
        }

        if (difficulty == 3 && player.lap >= 1) {
            int segment = player.segment;
            switch(cardKind) {
                case 2: {
                    // Card kind 2 counts each new stun or spin, using wasStunned so that a hit is
                    // counted only in the step where it happens. Only a stun shows a message.
                    int stunnedHit = player.stunned && player.wasStunned ? 1 : 0;
                    boolean spinHit = player.spinning && player.wasStunned;
                    if (stunnedHit != 0) {
                        ++bonusCount2;
                        showMessage(ResourceManager.entryAsString(36), 4000);
                    }

                    if (spinHit) {
                        ++bonusCount2;
                    }
                    break;
                }
                case 4:
                    // Shows the required speed when the player reaches the current triple's start
                    // segment, unless that triple has no speed requirement.
                    if (checkpointIndex != -1 && segment == cardTable[cardIndex][checkpointIndex + 1] && cardTable[cardIndex][checkpointIndex] != -1) {
                        String[] values = new String[]{"" + cardTable[cardIndex][checkpointIndex]};
                        showMessage(fillTemplate(ResourceManager.entryAsString(37), values), 4000);
                    }

                    // Once the player passes a triple's end segment, the next triple is loaded and
                    // the speed threshold and boost are reset. After the last triple, the index
                    // and range become -1.
                    if (checkpointIndex != -1 && segment > cardTable[cardIndex][checkpointIndex + 2]) {
                        if (checkpointIndex + 3 < cardTable[cardIndex].length) {
                            checkpointIndex += 3;
                            if (cardTable[cardIndex][checkpointIndex] != -1) {
                                checkpointSpeed = findSegmentIndex(cardTable[cardIndex][checkpointIndex]);
                                boostPower = 0;
                            } else {
                                checkpointSpeed = -1;
                            }

                            checkpointStart = cardTable[cardIndex][checkpointIndex + 1];
                            checkpointEnd = cardTable[cardIndex][checkpointIndex + 2];
                        } else {
                            checkpointIndex = -1;
                            checkpointStart = -1;
                            checkpointEnd = -1;
                        }
                    }

                    // A start and end of -1 make the range test fail before the table is read with
                    // index -1. Setting them to -1 after a success awards each checkpoint only
                    // once.
                    if (segment >= checkpointStart && segment < checkpointEnd && cardTable[cardIndex][checkpointIndex] != -1 && player.speed >= checkpointSpeed) {
                        ++bonusCount2;
                        ++bonusByCheckpoint[checkpointIndex / 3];
                        showMessage(ResourceManager.entryAsString(35), 4000);
                        boostPower += 256;
                        checkpointStart = -1;
                        checkpointEnd = -1;
                    }
                    break;
                default:
                    break;
            }

            // When the player finishes past the final lap, the result flag is set when the
            // position value is 2 or less, and the step ends at once.
            if (player.lap > lapsTotal) {
                attacking = lives <= 2;
                finishGame();
                return;
            }

            if (0L > 0L && System.currentTimeMillis() >= 0L) {
                attacking = isGoalMet();
                finishGame();
            }
        }

    }
}
