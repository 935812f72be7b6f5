/*
 * Runs several menu-style screens, each driven by one handler that takes an event code, plus the
 * end-of-race scoring and trophy unlocking those screens report. All state lives in static fields
 * shared by the handlers. The unlock screen reads newTrophyCount, trophyMask and the show flags
 * that unlockTrophy and other code set. computeRaceScore turns race counters such as overtakes and
 * collisionCount into per-category scores and adds the result to totalScore. Handlers move between
 * screens through changeScreen or gotoScreen, often back to returnScreen, and persist progress
 * with saveProgress. Enter must run before update and paint, because it builds the text, layout
 * and animation state they use.
 */
import javax.microedition.lcdui.Image;

/**
 * Every member used here is static, so all screens share a single copy of this state rather than
 * one per instance.
 */
public final class GameScreen extends GameCanvas implements Renderable {
    static int activeMode;
    static final int lapLimit = MathUtil.toFixed(100);
    private static int menuOffset;
    private static int menuTop;
    private static int menuBottom;
    private static int selectedEntry;
    private static int[] entryValues;
    private static int[] entryLimits;
    private static int spriteIndex;
    private static int spriteCount;
    private static int[] slotValues = new int[6];
    private static int[] pairedIds = {52, 54};
    private static int[] pendingPair = {-1, -1};
    private static boolean initialized = false;
    private static boolean musicEnabled;
    private static boolean linkActive;
    private static byte[] soundData;
    private static boolean screenReady = false;
    private static int frameCounter;
    private static int delayTicks = MathUtil.fromMillis(2000);
    private static int highlightIndex;
    private static int highlightTimer = 0;
    private static int[] keyBuffer;
    private static int pageIndex;
    /**
     * Screen to go back to when a handler finishes; each handler treats particular values such as
     * 9, 13 and 18 specially.
     */
    private static int returnScreen;
    static int currentScreen = -1;
    private static String statusText;
    private static int[] indexPair = {39, 38};
    private static int[] backMenuIds = {41};
    private static int[] emptyIds = new int[0];
    private static int[] codeList = {2071, 2072};
    private static boolean careerMode;
    /**
     * Selected trophy, from 0 to 18. It also picks description text trophyIndex + 656 and sprite
     * frames from trophyIndex * 3.
     */
    private static int trophyIndex;
    /**
     * Cursor row, from 0 to 2. Moving back from row 0 or forward from row 2 changes trophyColumn
     * instead of the row.
     */
    private static int trophyRow;
    /**
     * Distance of one cursor move; a slide is complete when scrollOffset reaches +scrollStep or
     * -scrollStep.
     */
    private static int scrollStep;
    private static int trophyColumn;
    /**
     * 0 means idle, 1 and 3 slide back (column or row), 2 and 4 slide forward; movement keys are
     * ignored while it is nonzero.
     */
    private static int scrollDirection;
    private static int scrollOffset;
    private static int[] pointTable;
    private static boolean introShown;
    private static boolean dataLoaded = false;
    private static byte[][] levelData;
    private static byte[][] recordData;
    private static String lastMessage;
    static int overtakes;
    static int cornerCount;
    private static int bestLapCount;
    static int airTime;
    static int distanceTravelled;
    private static int rivalBeaten;
    private static int teammateBeaten;
    static int collisionCount;
    static int offroadCount;
    static int topSpeed;
    private static int baseReward;
    private static int overtakeScore;
    private static int cornerScore;
    private static int bestLapScore;
    private static int airTimeScore;
    private static int bonusScore;
    private static int distanceScore;
    private static int rivalScore;
    private static int teammateScore;
    private static int collisionScore;
    private static int restartPenalty;
    private static int stuntScore;
    private static int speedScore;
    private static int raceScore;
    private static int totalScore;
    /**
     * Raised once per unlocked trophy, but only while countUnlocks is true.
     */
    private static int sessionUnlocks;
    private static int finishPosition;
    /**
     * Number of bits added to newTrophyMask; the unlock screen pages through it three at a time,
     * and a nonzero count forces the trophy popup on entry.
     */
    private static int newTrophyCount;
    private static int trophyPage;
    /**
     * Bit n is set when trophy n is earned; bit 0 is added automatically once bits 1 to 18 are all
     * set.
     */
    private static int trophyMask;
    private static int newTrophyMask;
    /**
     * Paint frames elapsed in the trophy detail popup; the icon and text appear once it reaches
     * layoutFrames(8, 2).
     */
    private static int popupTimer;
    private static boolean detailOpen;
    /**
     * 0 while browsing the grid, 1 while the detail popup owns input, until key 19 resets it.
     */
    private static int detailState;
    private static int scrollLine;
    private static int creditLineCount;
    private static int creditsY;
    private static int creditsTop;
    private static int creditsWidth;
    private static int creditsHeight;
    /**
     * Change applied to creditsY on every update, kept between -2 and 2 by the key handling;
     * negative values scroll the text upward.
     */
    private static int scrollSpeed;
    /**
     * Vertical distance from creditsY to the blank lines where the logo sprite is drawn.
     */
    private static int logoOffset;
    private static int loadTotal;
    private static int loadProgress;
    private static int nextScreen;
    private static int[] rankTable;
    private static int timeTrialTrack;
    private static int timeTrialRank;
    private static short[] textOffsets;
    private static int seriesIndex;
    private static boolean keysLocked;
    private static boolean repaintAll;
    private static boolean firstFrame;
    static boolean countUnlocks;
    private static boolean menuOpen;
    private static boolean overlayVisible;
    private static boolean cursorVisible;
    public static Image[] images;
    private static int[] lineWidths;
    static final int maxLevel;
    private static int[] raceTable;
    static int lapRecords;
    private static StringBuffer textBuffer;
    private static String versionText;
    private static int cursorX;
    private static int cursorY;
    static boolean menuActive;
    private static boolean savedMenuActive;
    private static Sprite[] fonts;
    static Sprite[] sprites;
    private static boolean needsRepaint;
    static int trackId;
    static int loadStep;
    private static int[][] prizeTable;
    private static int[][] lapTimes;
    private static int[][] gridPositions;
    static int[] carStats;
    private static int[] menuItems;
    private static int[] menuLabels;
    public static int[] raceStats;
    private static int[] bestStats;
    private static boolean bonusRace;
    private static int restartCount;
    private static int raceState;
    static int difficulty;
    private static int rivalId;
    private static int teammateId;
    private static int[][] timeTrialRewards;
    private static int[] positionMultipliers;
    private static int pendingRewards;
    private static String titleText;
    private static int menuPage;
    private static String subtitleText;
    private static short[][][] layouts;
    private static byte[] animData;
    private static short[] animFrames;
    private static short animFrame;
    private static int[] animOffsetsX;
    private static int[] animOffsetsY;
    private static int[] animTimes;
    private static byte[] animFlags;
    private static short[] animStartX;
    private static short[] animStartY;
    private static short[] animEndX;
    private static short[] animEndY;
    private static short[] animScales;
    private static short[] animAlphas;
    private static short[] animSpeeds;
    private static short[] animDelays;
    private static int[] animColors;
    private static boolean animationStopped;
    private static int earnedStars;
    private static boolean timeTrialMode;
    private static boolean mirrorMode;
    /**
     * One row per series race at index seriesIndex * 5 + race, holding position stars, a rival
     * flag and a teammate flag; computeRaceScore only ever raises these values.
     */
    private static byte[][] bestMedals;
    private static boolean showTracksUnlocked;
    private static boolean showCarsUnlocked;
    private static boolean showTrophies;
    private static boolean showModesUnlocked;
    private static boolean allUnlocked;

    // event: 0 enter, 1 leave, 2 update, 3 paint
    private static void updateUnlockScreen(int event) {
        // Enter picks the first popup in the order trophies, tracks, modes, cars, then opens
        // layout 19 and starts its animation. A nonzero newTrophyCount forces the trophy popup
        // even if showTrophies was clear.
        if (event == 0) {
            if (newTrophyCount != 0) {
                showTrophies = true;
            }
            stopSounds();
            playSound(1, 10);
            trophyPage = 0;
            setSoftKeys(-1, -1);
            if (showTrophies) {
                prepareTrophyPopup();
            } else if (showTracksUnlocked) {
                prepareTrackPopup();
            } else if (showModesUnlocked) {
                prepareModePopup();
            } else if (showCarsUnlocked) {
                prepareCarPopup();
            }
            openLayout(19, 6);
            startAnimation();
        }
        // Leaving clears only showTrophies; the other show flags keep whatever values they had.
        if (event == 1) {
            showTrophies = false;
        }
        if (event == 2) {
            int key;
            // Keys 5 and 11 advance through further trophy pages first, then to the next pending
            // popup (tracks, then cars, then modes), and leave the screen once no flag remains.
            if ((key = GameCanvas.getKey()) == 5 || key == 11) {
                // trophies are shown three per page
                if (3 * (trophyPage + 1) >= newTrophyCount) {
                    if (showTrophies) {
                        showTrophies = false;
                        // Each switch to a following popup rebuilds its content, resets layout 19
                        // and rewinds animFrame, so the new popup animates from its first frame.
                        if (showTracksUnlocked) {
                            prepareTrackPopup();
                            resetLayout(19, 6, 0);
                            animFrame = 0;
                        } else if (showCarsUnlocked) {
                            prepareCarPopup();
                            resetLayout(19, 6, 0);
                            animFrame = 0;
                        } else if (showModesUnlocked) {
                            prepareModePopup();
                            resetLayout(19, 6, 0);
                            animFrame = 0;
                        }
                    } else if (showTracksUnlocked) {
                        showTracksUnlocked = false;
                        if (showCarsUnlocked) {
                            prepareCarPopup();
                            resetLayout(19, 6, 0);
                            animFrame = 0;
                        } else if (showModesUnlocked) {
                            prepareModePopup();
                            resetLayout(19, 6, 0);
                            animFrame = 0;
                        }
                    } else if (showCarsUnlocked) {
                        showCarsUnlocked = false;
                    } else if (showModesUnlocked) {
                        showModesUnlocked = false;
                    }
                    // Once no track, car or mode flag remains, the animation and all its arrays
                    // are released before the screen change; only a later enter builds them again.
                    if (!showTracksUnlocked && !showCarsUnlocked && !showModesUnlocked) {
                        stopAnimation();
                        releaseAnimation();
                        animData = null;
                        animOffsetsX = null;
                        animOffsetsY = null;
                        animTimes = null;
                        animFlags = null;
                        animFrames = null;
                        animStartX = null;
                        animStartY = null;
                        animEndX = null;
                        animEndY = null;
                        animScales = null;
                        animAlphas = null;
                        animSpeeds = null;
                        animDelays = null;
                        animColors = null;
                        // From screen 9 the destination depends on the mode: 44 for career, 47 for
                        // time trial. With neither flag set, no screen change happens here.
                        if (returnScreen == 9) {
                            if (careerMode) {
                                changeScreen(44, true);
                            } else if (timeTrialMode) {
                                changeScreen(47, true);
                            }
                        } else {
                            if (returnScreen == 18) {
                                returnScreen = 17;
                            }
                            changeScreen(returnScreen, true);
                        }
                    }
                } else {
                    // More trophies remain, so turn to the next page of three; only the trophy
                    // popup is rebuilt on a page turn.
                    trophyPage++;
                    if (showTrophies) {
                        prepareTrophyPopup();
                        resetLayout(19, 6, 0);
                        animFrame = 0;
                    }
                }
                playSound(1, 18);
            }
            // A finished animation is restarted, so the popup keeps looping until it is dismissed,
            // unless animationStopped is set.
            if (isAnimationDone()) {
                startAnimation();
                restartAnimation();
            }
            if (animationStopped) {
                stopAnimation();
            }
        }
        if (event == 3) {
            drawScreen(19);
        }
    }

    /**
     * Shifts a zero-based index up by 637; for example, index 3 gives 640.
     */
    private static int toTextId(int index) {
        return index + 637;
    }

    /**
     * True at once when allUnlocked is set; otherwise it is true only if all 9 series × 5 races
     * report a medal, and it stops at the first race without one.
     */
    private static boolean allTracksComplete() {
        if (allUnlocked) {
            return true;
        }
        for (int series = 0; series < 9; series++) {
            for (int race = 0; race < 5; race++) {
                if (!isMedalEarned(series, race)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Records a trophy as earned and new, then saves progress. Nothing happens when difficulty is
     * 0 or when the trophy is already in either mask, so repeated calls count only once.
     */
    public static void unlockTrophy(int trophy) {
        if (difficulty == 0) {
            return;
        }
        if (hasBit(trophyMask, trophy)) {
            return;
        }
        if (hasBit(newTrophyMask, trophy)) {
            return;
        }
        // The trophy number is used as a bit position, so under Java shift rules a value of 32 or
        // more wraps onto a lower bit.
        trophyMask |= 1 << trophy;
        newTrophyMask |= 1 << trophy;
        newTrophyCount++;
        countUnlock();
        // all other trophies earned: grant trophy 0 as well
        if (trophyMask == 524286) {
            trophyMask |= 1;
            newTrophyMask |= 1;
            newTrophyCount++;
            countUnlock();
        }
        // When screen 18 is current, the handler switches to screen 28.
        if (currentScreen == 18) {
            changeScreen(28, true);
        }
        // A failed save is swallowed, and the trophy stays set in memory either way.
        try {
            saveProgress(false);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void countUnlock() {
        if (!countUnlocks) {
            return;
        }
        sessionUnlocks++;
    }

    /**
     * Enter resets the cursor to trophy 0 with no slide running. Update moves the cursor one step
     * at a time by sliding scrollOffset through approach before committing the move, and it opens
     * the detail popup. Paint draws layout 18 and, while the popup is open, the trophy's icon and
     * wrapped description.
     */
    private static void updateTrophyRoom(int event) {
        if (event == 0) {
            scrollStep = 60;
            trophyRow = 0;
            trophyIndex = 0;
            trophyColumn = 0;
            scrollDirection = 0;
            scrollOffset = 0;
            detailOpen = false;
            bonusRace = true;
            detailState = 0;
            setSoftKeys(0, 1);
            return;
        }
        if (event == 1) {
            popupTimer = 0;
            detailOpen = false;
            // Leaving closes any popup and parks trophyIndex at 3.
            trophyIndex = 3;
            return;
        }
        if (event == 2) {
            int key = GameCanvas.getKey();
            if (!detailOpen) {
                showPrompt(true, 7);
            }
            // Key 19 backs out one level: from the grid it returns to returnScreen, and from the
            // popup it closes the popup and restores the soft keys.
            if (key == 19) {
                if (detailState == 0) {
                    changeScreen(returnScreen, true);
                } else {
                    popupTimer = 0;
                    detailOpen = false;
                    detailState = 0;
                    setSoftKeys(0, 1);
                    playSound(1, 26);
                }
            } else if (key != 18 && key != 5 && key != 11) {
                if (key != 8 && key != 1) {
                    if ((key == 14 || key == 2) && scrollDirection == 0) {
                        if (detailState == 0) {
                            // Moving forward from trophy 18 wraps to trophy 0 at once, with no
                            // slide.
                            if (trophyIndex >= 18) {
                                trophyIndex = 0;
                                trophyColumn = 0;
                                trophyRow = 0;
                            } else if (trophyRow == 2) {
                                scrollDirection = 2;
                            } else {
                                scrollDirection = 4;
                            }
                        }
                        needsRepaint = true;
                    }
                } else if (scrollDirection == 0) {
                    if (detailState == 0) {
                        // Moving back from trophy 0 wraps at once to trophy 18, at column 16 and
                        // row 2.
                        if (trophyIndex == 0) {
                            trophyIndex = 18;
                            trophyColumn = 16;
                            trophyRow = 2;
                        } else if (trophyRow == 0) {
                            scrollDirection = 1;
                        } else {
                            scrollDirection = 3;
                        }
                    }
                    needsRepaint = true;
                }
            } else if (scrollDirection == 0) {
                // The assignment flips detailOpen only while detailState is 0. Because the first
                // select sets detailState to 1, short-circuiting stops later selects from
                // toggling, so only key 19 closes the popup.
                if (detailState == 0 && !(detailOpen = !detailOpen)) {
                    playSound(1, 26);
                }
                if (detailState == 0) {
                    detailState = 1;
                    setSoftKeys(-1, 1);
                }
                if (!detailOpen) {
                    popupTimer = 0;
                }
            }
            // A back slide counts scrollOffset up to +scrollStep, then moves trophyIndex down by
            // one, changes the column or the row according to the direction, and clears the slide.
            // The forward slide below mirrors this toward -scrollStep.
            if (scrollDirection == 1 || scrollDirection == 3) {
                needsRepaint = true;
                if ((scrollOffset = approach(scrollOffset, 15, scrollStep)) == scrollStep) {
                    trophyIndex--;
                    if (scrollDirection == 1) {
                        trophyColumn--;
                    }
                    if (scrollDirection == 3) {
                        trophyRow--;
                    }
                    scrollOffset = 0;
                    scrollDirection = 0;
                }
            }
            if (scrollDirection == 2 || scrollDirection == 4) {
                needsRepaint = true;
                if ((scrollOffset = approach(scrollOffset, 15, -scrollStep)) == -scrollStep) {
                    trophyIndex++;
                    if (scrollDirection == 2) {
                        trophyColumn++;
                    }
                    if (scrollDirection == 4) {
                        trophyRow++;
                    }
                    scrollOffset = 0;
                    scrollDirection = 0;
                }
            }
            return;
        }
        if (event == 3) {
            drawScreen(18);
            if (detailOpen && detailState == 1) {
                // Covers the whole 240 by 320 area with this colour before the popup fades in.
                GameCanvas.setColor(-1728053248);
                GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 240, 320);
                drawFade(2, (long) popupTimer, 150);
                // popupTimer counts frames up to layoutFrames(8, 2) and then holds there, so the
                // icon and text are drawn on every later paint until the popup closes.
                if (popupTimer < layoutFrames(8, 2)) {
                    popupTimer++;
                    return;
                }
                if (popupTimer == layoutFrames(8, 2)) {
                    // Each trophy owns three sprite frames starting at trophyIndex * 3: +1 if
                    // earned, +2 if not. Trophy 4 when earned uses frame 13.
                    int frame = trophyIndex * 3;
                    if (!hasBit(trophyMask, trophyIndex)) {
                        frame += 2;
                    } else {
                        frame++;
                    }
                    int iconX = layoutX(18, 32);
                    int iconY = layoutY(18, 32);
                    int textX = layoutX(18, 31);
                    int textY = layoutY(18, 31);
                    drawSprite(32, frame, 0L, iconX, iconY, 0);
                    String description = getText(trophyIndex + 656);
                    fonts[1].setPalette(0);
                    // The description is wrapped to a width of 170 before drawing, and the line
                    // breaks from the wrap are passed to drawText.
                    short[] lines = fonts[1].wrapText(description, 170);
                    fonts[1].drawText(GameCanvas.graphics, description, lines, textX, textY, 3);
                }
            }
        }
    }

    /**
     * Enter joins text ids 386 to 618 (233 entries) into textBuffer. Update moves creditsY by
     * scrollSpeed, and either wraps the roll or leaves once the text has passed. Paint clips to
     * the credits area and draws the text along with a logo embedded in it.
     */
    private static void updateCredits(int event) {
        if (event == 0) {
            // Entered from screen 13, only soft key 0 is offered and the roll ends at screen 14 or
            // 15; entered from anywhere else, soft key 1 returns to returnScreen.
            if (returnScreen == 13) {
                setSoftKeys(0, -1);
            } else {
                setSoftKeys(-1, 1);
            }
            scrollSpeed = -1;
            creditsTop = layoutY(0, 7);
            creditsWidth = layouts[0][7][5];
            creditsHeight = layouts[0][7][6];
            textBuffer.delete(0, textBuffer.length());
            for (int line = 0; line < 233; line++) {
                String text = getText(line + 386);
                // Entry 2 gets the MIDlet-Version application property appended, or 0.0.0 when the
                // property is absent.
                if (line == 2) {
                    String version;
                    text = new StringBuffer().append(getText(line + 386)).append(" ")
                            .append((version = getProperty("MIDlet-Version")) == null ? "0.0.0" : version).toString();
                }
                // The marker entry becomes three blank lines. logoOffset converts the number of
                // lines laid out before it into a distance, so the logo is drawn in that gap.
                if (text != null && text.equals("FERRARI_LOGO_NOT_TRANSLATE")) {
                    logoOffset = linesToPixels(fonts[1].layoutText(textBuffer.toString(), creditsWidth, false)[0]);
                    textBuffer.append("\\0\n\n\n");
                } else if (text == null) {
                    textBuffer.append("\\0\n");
                } else {
                    textBuffer.append(text);
                    // Ids 403 to 412 end with a space instead of a newline, so they flow together
                    // on shared lines.
                    if (line + 386 < 413 && line + 386 > 402) {
                        textBuffer.append("\\0 ");
                    } else {
                        textBuffer.append("\\0\n");
                    }
                }
            }
            // Total number of wrapped lines, later used to tell when the whole text has scrolled
            // past.
            creditLineCount = fonts[1].layoutText(textBuffer.toString(), creditsWidth, false)[0];
            // The text starts just below the bottom of the visible area.
            creditsY = creditsTop + creditsHeight;
            return;
        }
        if (event == 2) {
            // Restarts the music after a 200 ms pause when it has stopped and music is enabled;
            // the sleep blocks the calling thread.
            if (!isMusicPlaying() && musicEnabled) {
                try {
                    Thread.sleep(200L);
                } catch (Exception e) {}
                playSound(0, 0);
            }
            // Lines scrolled above creditsTop. With creditsTop 40, creditsY -160 and a line pitch
            // of 20, the result is 10; while the text is still rising from below, the negative
            // value is clamped to 0.
            if ((scrollLine = (creditsTop - creditsY) / (fonts[1].getLineHeight() + fonts[1].getSpacing())) < 0) {
                scrollLine = 0;
            }
            // Scrolling downward past the start moves creditsY up by the area height plus the
            // whole text height, so the roll wraps around to its end.
            if (creditsY > creditsTop + creditsHeight) {
                creditsY = creditsY - creditsHeight - creditLineCount * (fonts[1].getLineHeight() + fonts[1].getSpacing());
            }
            // Five lines past the end, the roll finishes when entered from screen 13 (going to 14
            // if a profile exists, else 15); otherwise it restarts from below.
            if (scrollLine >= creditLineCount + 5) {
                if (returnScreen == 13) {
                    if (Profile.exists()) {
                        gotoScreen(14);
                        return;
                    }
                    gotoScreen(15);
                    return;
                }
                creditsY = creditsTop + creditsHeight;
                if ((scrollLine = (creditsTop - creditsY) / (fonts[1].getLineHeight() + fonts[1].getSpacing())) < 0) {
                    scrollLine = 0;
                }
            }
            // Key 18 skips the roll only when entered from screen 13, and key 19 leaves only when
            // entered from anywhere else.
            if (GameCanvas.isKeyPressed(18)) {
                if (returnScreen == 13) {
                    playSound(1, 18);
                    if (Profile.exists()) {
                        gotoScreen(14);
                    } else {
                        gotoScreen(15);
                    }
                }
            } else {
                if (GameCanvas.isKeyPressed(19) && returnScreen != 13) {
                    gotoScreen(returnScreen);
                    playSound(1, 26);
                    return;
                }
                // Keys 2 and 1 step scrollSpeed within -2 to 2, first stopping if it was moving
                // the other way; from speed 1, key 2 gives 0, then -1, then -2. Keys 5 and 11
                // pause the roll.
                if (GameCanvas.isKeyPressed(2)) {
                    if (scrollSpeed > 0) {
                        scrollSpeed = 0;
                    } else if (scrollSpeed > -2) {
                        scrollSpeed--;
                    }
                    playSound(1, 17);
                } else if (GameCanvas.isKeyPressed(1)) {
                    if (scrollSpeed < 0) {
                        scrollSpeed = 0;
                    } else if (scrollSpeed < 2) {
                        scrollSpeed++;
                    }
                    playSound(1, 17);
                } else if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11)) {
                    scrollSpeed = 0;
                    playSound(1, 26);
                }
            }
            creditsY += scrollSpeed;
        }
        if (event == 3) {
            drawScreen(0);
            drawBackground(GameCanvas.graphics);
            try {
                // The clip covers the credits area minus its bottom 30 pixels, so the text is cut
                // off inside that band.
                GameCanvas.setClip(0, creditsTop, 240, creditsHeight - 30);
                fonts[1].setPalette(0);
                short[] lines = fonts[1].layoutText(textBuffer.toString(), creditsWidth, false);
                fonts[1].drawText(GameCanvas.graphics, textBuffer.toString(), lines, 120, creditsY, 17);
                // The logo is drawn only while its 50-pixel band at creditsY + logoOffset overlaps
                // the visible area.
                if (creditsY + logoOffset <= creditsTop + creditsHeight && creditsY + logoOffset + 50 >= creditsTop) {
                    sprites[1].setPalette(1);
                    sprites[1].drawFrame(GameCanvas.graphics, 0, 120 - (sprites[1].getFrameWidth(0) >> 1), creditsY + logoOffset, 0);
                }
                return;
            } catch (Throwable ignored) {
                return;
            }
        }
    }

    /**
     * When raceState is 3, the handler sets positions, stars and best medals. It then picks a base
     * reward by mode. Each category score is a race counter times a raceTable multiplier; these
     * are summed, floored at zero, added to the base reward and accumulated into totalScore, which
     * is then saved.
     */
    private static void computeRaceScore() {
        if (difficulty == 0) {
            return;
        }
        if (raceState == 3) {
            if (timeTrialMode) {
                finishPosition = GameCanvas.clampTo(timeTrialRank, 2);
            } else {
                finishPosition = getFinishPosition(difficulty, false);
            }
            // A finish of 2 or better for rivalId or teammateId sets that flag to 1; this path
            // never resets a flag to 0.
            if (getFinishPosition(rivalId, true) <= 2) {
                rivalBeaten = 1;
            }
            if (getFinishPosition(teammateId, true) <= 2) {
                teammateBeaten = 1;
            }
            if (careerMode) {
                // Stars are 3 minus the finish position, plus one each for rival and teammate.
                // Second place (position 1) with the rival flag gives 2 + 1 = 3.
                awardStars(3 - finishPosition + rivalBeaten + teammateBeaten);
                int positionStars = 3 - finishPosition;
                // Only the first series event whose track equals difficulty updates medals, and
                // then the loop breaks.
                for (int event = 0; event < 5; event++) {
                    if (getSeriesTrack(seriesIndex, event) == difficulty) {
                        // keep the best medals for every race of this series run at this difficulty
                        for (int race = 0; race < 5; race++) {
                            if (getSeriesTrack(seriesIndex, race) == difficulty) {
                                if (positionStars > bestMedals[seriesIndex * 5 + race][0]) {
                                    bestMedals[seriesIndex * 5 + race][0] = (byte) positionStars;
                                }
                                if (rivalBeaten > bestMedals[seriesIndex * 5 + race][1]) {
                                    bestMedals[seriesIndex * 5 + race][1] = (byte) rivalBeaten;
                                }
                                if (teammateBeaten > bestMedals[seriesIndex * 5 + race][2]) {
                                    bestMedals[seriesIndex * 5 + race][2] = (byte) teammateBeaten;
                                }
                            }
                        }
                        // A perfect race scores 3 + 1 + 1 = 5. Only then is the series total
                        // checked against 25, which is five perfect races, to award trophy 10.
                        if (positionStars + rivalBeaten + teammateBeaten == 5) {
                            int seriesTotal = 0;
                            for (int race = 0; race < 5; race++) {
                                seriesTotal = seriesTotal + bestMedals[seriesIndex * 5 + race][0]
                                        + bestMedals[seriesIndex * 5 + race][1] + bestMedals[seriesIndex * 5 + race][2];
                            }
                            if (seriesTotal == 25) {
                                unlockTrophy(10);
                            }
                        }
                        if (countMedals() == 225) {
                            unlockTrophy(2);
                        }
                        break;
                    }
                }
            } else if (timeTrialMode) {
                // Time trial stars are 5 minus timeTrialRank.
                awardStars(5 - timeTrialRank);
            }
        } else {
            // When raceState is anything but 3, the result is cleared, with 255 as the position.
            earnedStars = 0;
            finishPosition = 255;
            rivalBeaten = 0;
            teammateBeaten = 0;
        }
        if (bonusRace) {
            if (raceState == 3) {
                baseReward = 15000;
            } else {
                baseReward = 0;
            }
        } else if (timeTrialMode) {
            if (raceState == 3) {
                baseReward = timeTrialRewards[timeTrialTrack][timeTrialRank];
            } else {
                baseReward = getPrizeMoney(getTrackGroup(trackId), difficulty);
            }
        } else {
            // Because && binds tighter than ||, this lookup is used when raceState is 3, or when
            // difficulty is neither 2 nor 4 and the position is under 3. Rows are 17 ints: index 0
            // is the group, 1 the difficulty and 9 the value. Position is capped at 3 for
            // positionMultipliers.
            if (raceState == 3 || difficulty != 2 && difficulty != 4 && finishPosition < 3) {
                int group = getTrackGroup(trackId);
                int position = finishPosition;
                if (position > 3) {
                    position = 3;
                }
                int reward = 0;
                for (int row = 0; row < raceTable.length; row += 17) {
                    if (group == raceTable[row] && difficulty == raceTable[row + 1]) {
                        reward = raceTable[row + 9] * positionMultipliers[position];
                        break;
                    }
                }
                baseReward = reward;
            } else {
                baseReward = getPrizeMoney(getTrackGroup(trackId), difficulty);
            }
        }
        int multiplier = 0;
        // The multiplier comes from the last row matching trackId itself (not its group) and
        // difficulty. With no match it stays 0, and every category scores 0 except the flat 100
        // for a race with no collisions.
        for (int row = 0; row < raceTable.length; row += 17) {
            if (trackId == raceTable[row] && difficulty == raceTable[row + 1]) {
                multiplier = raceTable[row + 9];
            }
        }
        raceScore = 0;
        // overtakes and airTime are converted from fixed point first; the other counters are used
        // as plain counts.
        overtakeScore = GameCanvas.fixedToInt(overtakes) * multiplier * 6;
        raceScore += overtakeScore;
        speedScore = topSpeed * multiplier / 2;
        raceScore += speedScore;
        cornerScore = cornerCount * multiplier * 6;
        raceScore += cornerScore;
        bestLapScore = (bestLapCount = lapRecords) * multiplier * 10;
        raceScore += bestLapScore;
        airTimeScore = GameCanvas.fixedToInt(airTime) * multiplier * 10;
        raceScore += airTimeScore;
        // A race with no collisions earns a flat 100; otherwise each collision costs 2 ×
        // multiplier. Offroad counts then cost 50 × multiplier each, with at most three counted.
        if (collisionCount > 0) {
            collisionScore = collisionCount * multiplier * -2;
        } else {
            collisionScore = 100;
        }
        collisionScore += Math.min(offroadCount, 3) * multiplier * -50;
        raceScore += collisionScore;
        bonusScore = 0;
        raceScore = raceScore;
        // Distance is counted in whole thousands, so 12500 counts as 12.
        distanceScore = distanceTravelled / 1000 * multiplier * 6;
        raceScore += distanceScore;
        if (careerMode) {
            // Beating the rival or the teammate pays more for a first place (position 0): 450 or
            // 650 times the multiplier instead of 100.
            rivalScore = rivalBeaten * multiplier * (finishPosition == 0 ? 450 : 100);
            raceScore += rivalScore;
            teammateScore = teammateBeaten * multiplier * (finishPosition == 0 ? 650 : 100);
            raceScore += teammateScore;
            storeBest(raceStats, bestStats);
        } else {
            rivalScore = 0;
            teammateScore = 0;
        }
        stuntScore = 0;
        stuntScore = raceStats[13] * multiplier * 10;
        raceScore += stuntScore;
        restartPenalty = 0;
        int restarts = restartCount;
        // Restart penalties taper off: the first restart costs 15 × multiplier, the second 10, and
        // each later one 5. Four restarts at multiplier 2 give -30 - 20 - 20 = -70.
        if (restarts > 0) {
            restartPenalty += multiplier * -15;
            if (--restarts > 0) {
                restartPenalty += multiplier * -10;
                restarts--;
                restartPenalty += restarts * multiplier * -5;
            }
        }
        // A negative total is floored at 0, and every category is zeroed so the breakdown still
        // adds up. The base reward is added afterwards, so penalties never reduce it.
        if ((raceScore += restartPenalty) < 0) {
            raceScore = 0;
            overtakeScore = 0;
            speedScore = 0;
            cornerScore = 0;
            bestLapScore = 0;
            airTimeScore = 0;
            collisionScore = 0;
            bonusScore = 0;
            distanceScore = 0;
            rivalScore = 0;
            teammateScore = 0;
            stuntScore = 0;
            restartPenalty = 0;
        }
        raceScore += baseReward;
        // totalScore accumulates across races and passes through clampTo with 99999999.
        totalScore = GameCanvas.clampTo(totalScore += raceScore, 99999999);
        try {
            saveProgress(false);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Enter saves menuActive and may build the quick race or career menu. Update advances the
     * animation and a load counter until isLoadFinished, then changes screen. Paint draws the
     * menu, plus a preview picked by the action code of the highlighted layout item.
     */
    private static void updateMenuScreen(int event) {
        if (event == 0) {
            // The saved value is put back into menuActive on leave, so this screen's forced true
            // does not outlast it.
            savedMenuActive = menuActive;
            menuActive = true;
            resetInput();
            // Coming back from screen 35 or 24 keeps the existing menu instead of rebuilding it.
            if (returnScreen != 35 && returnScreen != 24) {
                if (difficulty == 0) {
                    buildQuickRaceMenu();
                } else {
                    buildCareerMenu();
                }
            }
            setSoftKeys(5, -1);
            initMenuItems();
            loadProgress = 0;
            stopAnimation();
        }
        if (event == 1) {
            // Leaving while the highlighted item's action is 2195 sets linkActive.
            if (layouts[menuPage][1][8] == 2195) {
                linkActive = true;
            }
            menuActive = savedMenuActive;
        }
        if (event == 2) {
            int step;
            // One frame step drives both the animation and loadProgress, and loadProgress is
            // capped at loadTotal.
            advanceAnimation(step = scaleToFrame(GameCanvas.frameDelta));
            if ((loadProgress += step) > loadTotal) {
                loadProgress = loadTotal;
            }
            if (isLoadFinished()) {
                // With difficulty 0 and pendingRewards above 0, screen 35 comes first instead of
                // nextScreen.
                if (difficulty == 0 && pendingRewards > 0) {
                    changeScreen(35, true);
                } else {
                    changeScreen(nextScreen, true);
                }
            }
            updateMenuCursor();
        }
        if (event == 3) {
            if (hasOverlay()) {
                drawOverlay();
            }
            drawMenu();
            if (isMenuReady()) {
                short action = layouts[menuPage][1][8];
                if (difficulty == 0) {
                    // Previews draw only while isBlinkOn(1000) returns true, so they come and go
                    // with it.
                    if (isBlinkOn(1000)) {
                        if (action == 2188) {
                            showOptions();
                        } else if (action == 2189) {
                            // mirrorMode is flipped just for the preview draw and flipped back, so
                            // drawTrackPreview sees the opposite setting while the stored value is
                            // left unchanged.
                            mirrorMode = !mirrorMode;
                            drawTrackPreview();
                            mirrorMode = !mirrorMode;
                        } else if (action == 2190) {
                            showRecords();
                        } else if (action == 2191) {
                            showCarInfo();
                            refreshSelection();
                        } else if (action == 2192) {
                            drawCursor(cursorX, cursorY);
                        } else if (action == 2198) {
                            showHelpPanel();
                        }
                    }
                    // For action 2195, linkActive follows the same blink: true while it is on,
                    // false while it is off.
                    if (action == 2195) {
                        if (isBlinkOn(1000)) {
                            linkActive = true;
                            return;
                        }
                        linkActive = false;
                    }
                }
            }
        }
    }
}
