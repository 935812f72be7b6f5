/**
 * Turns pointer events into simulated key presses for the game's per-state screens. pressAt,
 * releaseAt and hoverAt store the latest point and a touch mode, and tick, called once per frame,
 * detects a change of ColorSetter.state, wipes the old layout and rebuilds one from a switch on
 * that state. Each layout is a mix of rectangles in a static 14-row button table and up to 20 menu
 * regions. processTouch tests the point against active buttons and hitRegion against regions; a
 * hit calls the game's keyPressed with a key code, and a matching keyReleased is sent directly or
 * queued for the next tick. Hovering a region also writes a menu index into ColorSetter fields
 * through hoverMenuItem, and a single instance from getInstance holds the per-screen state.
 */
public final class TouchController {

    // Auto-release countdown used on devices that never report a pointer release
    private static int repeatCount = 0;
    /**
     * State value seen on the previous tick. tick compares ColorSetter.state with it to detect a
     * screen change, and the big switch dispatches on it. Starting at -1 makes the first tick
     * count as a change for any state other than -1.
     */
    private int lastState = -1;
    /**
     * Any value other than -1 here or in menuId counts as a change on the next tick, and it is put
     * back to -1 before the log line prints it.
     */
    private int subState = -1;
    private int menuId = -1;
    /**
     * True only for the tick on which a change was detected. The switch cases build their fixed
     * layout on that tick and otherwise just run the hit tests.
     */
    private boolean stateChanged = true;
    /**
     * One flag per button table row. A set flag makes the next tick send keyReleased for that
     * row's key code, so a simulated press stays down until the following tick.
     */
    private boolean[] pendingRelease = new boolean[14];
    /**
     * While true, tick counts lockFrames down and returns before any other work, then fires the
     * deferred press chosen by lockMode.
     */
    private boolean locked = false;
    private int lockFrames = -1;
    /**
     * 1 replays the press of row activeButton with the lockFlags options; 2 presses heldKey and
     * queues its release.
     */
    private int lockMode = 0;
    /**
     * Set to -1 by resetTouch and decremented on every tick without a state change, so from the
     * first reset on it stays below zero and each case's idleFrames < 0 test passes.
     */
    private int idleFrames = 0;
    private boolean inputBlocked = false;
    // Per button: x, y, width, height, key code, state (0 off, 1 active, 2 pressed), kind, lock frames
    private static int[][] buttonTable = new int[][] {
        { -1, -1, -1, -1, 48, 0, 0, 0 }, 
        { -1, -1, -1, -1, 49, 0, 0, 0 }, 
        { -1, -1, -1, -1, 50, 0, 0, 0 }, 
        { -1, -1, -1, -1, 51, 0, 0, 0 },
        { -1, -1, -1, -1, 52, 0, 0, 0 }, 
        { -1, -1, -1, -1, 53, 0, 0, 0 }, 
        { -1, -1, -1, -1, 54, 0, 0, 0 },
        { -1, -1, -1, -1, 55, 0, 0, 0 }, 
        { -1, -1, -1, -1, 56, 0, 0, 0 }, 
        { -1, -1, -1, -1, 57, 0, 0, 0 },
        { -1, -1, -1, -1, 35, 0, 0, 0 }, 
        { -1, -1, -1, -1, 42, 0, 0, 0 }, 
        { -1, -1, -1, -1, 21, 0, 0, 0 },
        { -1, -1, -1, -1, 22, 0, 0, 0 } 
    };
    /**
     * Row, value written into its state column, and bit options (1 reset the touch, 2 write the
     * state, 4 queue the release) used when a locked press finally fires.
     */
    private int activeButton = -1;
    private int pendingValue = -1;
    private int lockFlags = 0;
    /**
     * Number of regions in use in regionRects; resetRegions zeroes it without clearing the stored
     * values.
     */
    private int regionCount;
    /**
     * Five ints per region: x, y, width, height and the key to press on selection, so the 100
     * slots hold exactly the 20 regions addRegion accepts.
     */
    private int[] regionRects = new int[100];
    /**
     * Index of the region last hit during a press or drag; a release selects only if it lands in
     * this same region.
     */
    private int hoverIndex = -1;
    private int regionFlag = 0;
    /**
     * Key pressed and then queued for release when a lockMode 2 lock expires.
     */
    private int heldKey = 0;
    private int pendingKey;
    private ButtonRegion[] buttonRegions = new ButtonRegion[20];
    /**
     * Flags stored by setSoftKeys; they reach the button table only when layoutSoftKeys runs.
     */
    private boolean leftSoftKeyOn = false;
    private boolean rightSoftKeyOn = false;
    /**
     * Picks the zero-size branch of layoutSoftKeys while true; that branch sets it back to false
     * once the first flag is off.
     */
    private boolean softKeyChanged = false;
    /**
     * Static reference to the game object handed to the first getInstance call; every simulated
     * key event goes to its keyPressed or keyReleased.
     */
    private static ColorSetter game;
    /**
     * Raw point from the last pointer call, kept apart from touchX and touchY so the auto-release
     * in tick can replay a release at the same spot.
     */
    private int lastTouchX = -9999;
    private int lastTouchY = -9999;
    /**
     * 2 after a press, 1 after a release, 0 after a drag and -1 when no touch is pending;
     * processTouch and hitRegion branch on it, and several paths put it back to -1 once a touch is
     * consumed.
     */
    private int touchMode = -1;
    /**
     * Set to 1 by hoverMenuItem whenever a tracked selection changes.
     */
    public static int redrawFlag = 0;
    /**
     * Counts calls to layoutStageIntro and to updateIntro at stage 6; while it is below 5 those
     * methods empty the region list, and zeroing it restarts that warm-up.
     */
    public static int introFrames = 0;
    /**
     * Lowercased platform property, read again on every tick; the device checks search it for two
     * substrings.
     */
    public static String platformName = "";
	/**
	 * Lazily created single instance returned by getInstance.
	 */
	private static TouchController instance;

    /**
     * Records a pointer press: stores the point, sets touchMode to 2 and forwards the point to
     * InputSink.onPress. A press with x 0 or y 0 is dropped before anything changes. On the two
     * listed device families it also restarts the auto-release count that tick advances, so a
     * release follows on the third tick if the device sends none.
     */
    final void pressAt(int x, int y) {
        if (x == 0 || y == 0) {
            return;
        }
        lastTouchX = x;
        lastTouchY = y;
        if (platformName.indexOf("f480l") != -1 || platformName.indexOf("b3410") != -1) {
            repeatCount = 0;
        }
        // The pair is unpacked straight back into touchX and touchY, which processTouch and
        // hitRegion read on the next tick.
        int[] pt = makePair(x, y);
        touchX = pt[0];
        touchY = pt[1];
        touchMode = 2;
        InputSink.onPress(touchX, touchY);
    }

    /**
     * Records a release the same way with touchMode 1. On the listed devices repeatCount -1 stops
     * tick's countdown, so a real release cancels the generated one; the release that tick
     * generates also comes through here.
     */
    final void releaseAt(int x, int y) {
        if (x == 0 || y == 0) {
            return;
        }
        lastTouchX = x;
        lastTouchY = y;
        if (platformName.indexOf("f480l") != -1 || platformName.indexOf("b3410") != -1) {
            repeatCount = -1;
        }
        int[] pt = makePair(x, y);
        touchX = pt[0];
        touchY = pt[1];
        touchMode = 1;
        InputSink.onRelease(touchX, touchY);
    }

    /**
     * Records a drag or hover point with touchMode 0, but updates touchX, touchY and calls
     * InputSink.onDrag only when the point moved or the previous mode was not 0, so repeated
     * reports of the same spot are dropped. The auto-release count restarts as for a press.
     */
    final void hoverAt(int x, int y) {
        if (x == 0 || y == 0) {
            return;
        }
        lastTouchX = x;
        lastTouchY = y;
        if (platformName.indexOf("f480l") != -1 || platformName.indexOf("b3410") != -1) {
            repeatCount = 0;
        }
        int[] pt = makePair(x, y);
        if (pt[0] != touchX || pt[1] != touchY || touchMode != 0) {
            touchX = pt[0];
            touchY = pt[1];
            touchMode = 0;
            InputSink.onDrag(touchX, touchY);
        }
    }

    /**
     * Lays out the seven regions for state 45, all with key 53. Without skipIntro, index 0 is a
     * zero-size region that no point can hit, since x < x0 + 0 fails, so the visible items keep
     * indices 1 to 6; with skipIntro, index 0 is an item at x 160, y 90.
     */
    private void layoutOptions() {
        int y = 90;
        int idx = 0;

        if (!ColorSetter.skipIntro) {
            addDefaultRegion(0, 0, 0, 0);
            idx++;
        }

        int ROWS = 7;
        // Odd indices first move down 30 and take the x 80 column; the following even index takes
        // x 240 on the same row. Trace: indices 1 and 2 land at y 120, 3 and 4 at y 150, 5 and 6
        // at y 180.
        while (idx < ROWS) {
            if (ColorSetter.skipIntro && idx == 0) {
                addSpriteCentered(ColorSetter.fonts[28], 21, 160, y);
                idx++;
            } else if (idx % 2 != 0) {
                y += 30;
                addSpriteCentered(ColorSetter.fonts[28], 21, 80, y);
                idx++;
            } else {
                addSpriteCentered(ColorSetter.fonts[28], 21, 240, y);
                idx++;
            }
        }
    }

    /**
     * Per-tick layout and hit test for state 74, driven by ColorSetter.stage; below stage 5 it
     * returns before touching regions or running any hit test. Outside the stage 6 warm-up,
     * regions are appended on each call without a reset and addRegion stops at 20, so the first
     * copy of each position keeps the lowest index, which is the one hitRegion reports.
     */
    private void updateIntro() {
        if (ColorSetter.stage < 5) {
            return;
        }
        int y = 90;
        introFrames++;

        // Stage 6 empties the list for the first four calls, then adds three rows of two at x 80
        // and 240 on y 90, 120 and 150, indices 0 to 5 in reading order.
        if (ColorSetter.stage == 6) {
            if (introFrames < 5) {
                resetRegions();
                System.out.println("--------333333--------");
            } else {

                for (int i = 0; i < 6; i++) {
                    if (i % 2 == 0) {
                        addSpriteCentered(ColorSetter.fonts[28], 21, 80, y);
                        System.out.println("aaaaaaa");
                        System.out.println("-------");
                    } else {
                        addSpriteCentered(ColorSetter.fonts[28], 21, 240, y);
                        y += 30;
                        System.out.println("ccccccc");
                        System.out.println("-------");
                    }
                }
            }
        } else if (ColorSetter.stage == 5) {
            // Stage 5 forces the dialog flag off and adds two pairs at y 90 and 120, then a fifth
            // region at x 160, y 150 as index 4.
            ColorSetter.dialogOpen = false;

            for (int i = 0; i < 5; i++) {
                if (i == 4) {
                    addSpriteCentered(ColorSetter.fonts[28], 21, 160, y);
                    System.out.println("bbbbbbb");
                    System.out.println("-------");
                } else if (i % 2 == 0) {
                    addSpriteCentered(ColorSetter.fonts[28], 21, 80, y);
                    System.out.println("aaaaaaa");
                    System.out.println("-------");
                } else {
                    addSpriteCentered(ColorSetter.fonts[28], 21, 240, y);
                    y += 30;

                    System.out.println("ccccccc");
                    System.out.println("-------");
                }
            }
        }

        // Both hit tests run for stage 5, stage 6 and any higher stage, which adds no regions
        // here.
        processTouch();
        hitRegion();
    }

    /**
     * Layout for state 89: the first soft key, buttons 2 and 8 from frame 6 at y 41 and 199 padded
     * by 20 as tap-on-release, and four regions at y 76, 106, 136 and 166. hoverMenuItem turns a
     * region index into scrollPos by adding scrollBase.
     */
    private void layoutStageSelect() {

        setSoftKeys(true, false);
        layoutSoftKeys();

        activateSpriteButton(2, ColorSetter.fonts[36], 6, 160, 41, 20, 1);
        activateSpriteButton(8, ColorSetter.fonts[36], 6, 160, 199, 20, 1);

        for (int i = 0; i < 4; ++i) {
            addSpriteCentered(ColorSetter.fonts[36], 11, 160, 76 + i * 30);
        }
    }

    /**
     * Builds six regions for state 64 from glyph 190 of font 36 at x 13 and y 35, 85, 135, 185,
     * 235 and 285, each grown by 20, moved up and left by 10, and pushed back inside the 320 by
     * 240 area.
     */
    private void layoutPanels() {

        setSoftKeys(true, false);
        layoutSoftKeys();
        resetRegions();

        int ROWS = 6;
        for (int i = 0; i < ROWS; i++) {
            int oldData[] = new int[4];
            int X_POS = 13;
            int BASE_Y = 35;
            int HEIGHT_SCALE = 50;
            int ICON_ID = 190;

            // computeBounds fills left, top, right and bottom; the next two lines turn right and
            // bottom into width and height plus the 20 margin.
            ColorSetter.fonts[36].computeBounds(oldData, ICON_ID, X_POS,
                    BASE_Y + i * HEIGHT_SCALE, 0);

            oldData[2] = oldData[2] - oldData[0] + 20;
            oldData[3] = oldData[3] - oldData[1] + 20;

            // A left edge of 10 or less snaps to 0 instead of going negative, so a box at the edge
            // grows only to the right.
            if (oldData[0] > 10) {
                oldData[0] -= 10;
            } else {
                oldData[0] = 0;
            }

            int overflowX = oldData[0] + oldData[2] - 320;

            if (overflowX > 0) {
                oldData[0] -= overflowX;
            }

            if (oldData[1] > 10) {
                oldData[1] -= 10;
            } else {
                oldData[1] = 0;
            }

            // Worked example: for a glyph with top 285 and bottom 305 the box is 40 high, starts
            // at 275, overflows by 75 and moves up to 200, so lower rows can overlap and hitRegion
            // reports the earlier row.
            int overflowY = oldData[1] + oldData[3] - 240;

            if (overflowY > 0) {
                oldData[1] -= overflowY;
            }

            // Key 53 matches button table row 5, so a selection here queues that row's release.
            addRegion(oldData[0], oldData[1], oldData[2], oldData[3], 53);
        }
    }

    /**
     * Three regions for state 65 from anim 1 of font 32 at x 85, 160 and 235 on y 48; hovering one
     * writes its index to columnA.
     */
    private void layoutGrid() {
        setSoftKeys(true, false);
        layoutSoftKeys();

        int COLS = 3;
        int i = 0;
        while (i < COLS) {
            int baseX = 85;
            int spacing = 75;
            int baseY = 48;
            int animNo = 1;

            addSpriteRegion(ColorSetter.fonts[32], animNo, baseX + i * spacing,
                    baseY, 53);
            i++;
        }
    }

    /**
     * Per-tick layout for state 68: tab regions first, then one region per entry of
     * layouts[selectedTab], then button 11, then both hit tests. hoverMenuItem relies on this
     * order: in two-column mode indices 0 and 1 are tabs and index i + 2 is item i; otherwise
     * index 0 is the tab and i + 1 is item i.
     */
    private void layoutStageIntro() {
        introFrames++;
        // The first four calls after introFrames is zeroed start from an empty list; later calls
        // append again and addRegion drops anything past 20.
        if (introFrames < 5) {
            resetRegions();
            System.out.println("--------333333--------");
        }
        
        // Tab regions carry key -256, which no table row holds, so selecting one presses that key
        // but queues no release.
        if (ColorSetter.twoColumn) {
            int COLS = 2;
            int baseY = 75;
            int stepY = 75;
            int baseX = 20;
            int flag = -256;
            int animNo = 0;
            int k = 0;
            while (k < COLS) {
                addSpriteRegion(ColorSetter.fonts[32], animNo, baseX,
                        baseY + k * stepY, flag);
                k++;
            }
        } else {
            int COLS = 1;
            int baseY = 75;
            int stepY = 75;
            int baseX = 20;
            int flag = -256;
            int animNo = 0;
            int k = 0;
            while (k < COLS) {
                addSpriteRegion(ColorSetter.fonts[32], animNo, baseX,
                        baseY + k * stepY, flag);
                k++;
            }
        }

        for (int i = 0; i < ColorSetter.layouts[ColorSetter.selectedTab].length; i++) {
            // Items fill columns of two: column i / 2 steps 120 right and row i % 2 steps 76 down.
            // For tab 0, item 3 lands at x 196 + 120 = 316, y 83 + 76 + 1 = 160; tab 1 starts at x
            // 135 and uses animation 30.
            if (ColorSetter.selectedTab != 1) {
                int baseX = 196;
                int colStep = 120;
                int itemStep = 76;
                int baseY = 83;
                int offsetY = 1;
                int fontIdx = 27;
                int animIdx = 28;
                int colIdx = i / 2;
                int rowIdx = i % 2;
                addSpriteCentered(ColorSetter.fonts[fontIdx], animIdx, baseX + colIdx * colStep,
                        baseY + rowIdx * itemStep + offsetY);
            } else {
                int baseX = 135;
                int colStep = 120;
                int itemStep = 76;
                int baseY = 83;
                int offsetY = 1;
                int fontIdx = 27;
                int animIdx = 30;
                int colIdx = i / 2;
                int rowIdx = i % 2;
                addSpriteCentered(ColorSetter.fonts[fontIdx], animIdx, baseX + colIdx * colStep,
                        baseY + rowIdx * itemStep + offsetY);
            }
        }

        // Pad 0 gives button 11 the exact frame bounds with no margin.
        activateSpriteButton(11, ColorSetter.fonts[27], 49, 193, 192, 0, 1);
        processTouch();
        hitRegion();
    }

    /**
     * Layout for state 71 uses all fourteen table rows: rows 0 to 9 as a 5 by 2 grid of frame 32,
     * rows 10 and 11 at x 4 and 271 on y 167, and the soft keys on rows 12 and 13.
     */
    private void layoutRoster() {
        setSoftKeys(true, false);
        layoutSoftKeys();
        int rows = 1;
        int cols = 0;
        int buttonId = 0;
        int i = 0;
        // rows starts at 1 and becomes 2 at the sixth button, so y is 186 then 216, and cols
        // restarts at 0 so x runs 73, 114, 155, 196, 237. Button 7 lands at x 155, y 216.
        while (i < 10) {
            if (i == 5) {
                rows = 2;
                cols = 0;
            }
            activateSpriteButton(buttonId + 0, ColorSetter.fonts[27], 32, 73 + cols * 41,
                    156 + rows * 30, 0, 1);
            buttonId++;
            cols++;
            i++;
        }
        activateSpriteButton(11, ColorSetter.fonts[27], 48, 271, 167, 0, 1);
        activateSpriteButton(10, ColorSetter.fonts[27], 48, 4, 167, 0, 1);
    }

    /**
     * Packs two ints into a fresh two-element array; each caller reads them straight back.
     */
    private static int[] makePair(int a, int b) {
        int[] p = new int[2];
        p[0] = a;
        p[1] = b;
        return p;
    }

    /**
     * Sends a key press to the game object; the key is a button table key code or a region key.
     */
    private static void simulatePress(int key) {
        System.out.println("    Touch :: Simulate press key " + key);
        game.keyPressed(key);
    }

    /**
     * Sends the matching key release to the game object.
     */
    private static void simulateRelease(int key) {
        System.out.println("    Touch :: Simulate release key " + key);
        game.keyReleased(key);
    }

    /**
     * Maps a hovered region index onto the selection field that the current ColorSetter.state
     * uses. Most branches write only when the value differs and then set dirty; some also set
     * redrawFlag and start DitherFill effect 11 on channel 0 when that channel is idle, ignoring
     * any exception from it. Each branch assumes the index order of the regions its state's layout
     * adds.
     */
    private void hoverMenuItem(int idx) {
        System.out.println("    Touch ::  Hover Menu Item ID " + idx);
        // State 54: only indices 0 and 1 change the choice, but both back flags are recomputed on
        // every call and are true only while choice 0 is selected.
        if (ColorSetter.state == 54) {
            if (idx == 0) {
                ColorSetter.menuChoices[0] = 0;
            } else if (idx == 1) {
                ColorSetter.menuChoices[0] = 1;
            }
            ColorSetter.backEnabledAlt = ColorSetter.backEnabled = ColorSetter.menuChoices[0] == 0;
        } else if (ColorSetter.state == 106) {
            if (ColorSetter.menuChoices[1] != idx) {
                ColorSetter.menuChoices[1] = idx;
                ColorSetter.choiceChanged[1] = true;
            }
        } else if (ColorSetter.state == 18) {
            // State 18: indices 0 to 3 are the four grid regions and 4 the wide bottom bar, and
            // the index becomes cursor.
            if (ColorSetter.cursor != idx) {
                ColorSetter.dirty = true;
                redrawFlag = 1;
            }
            ColorSetter.cursor = idx;
        } else if (ColorSetter.state == 63) {
            if (ColorSetter.cursor != idx) {
                ColorSetter.dirty = true;
                redrawFlag = 1;
                try {
             
                    if (!DitherFill.isBusy(0)) {
                        DitherFill.play(11, 0, 1);
                    }
                } catch (Exception e) {
                }
            }
            ColorSetter.cursor = idx;
        } else if (ColorSetter.state == 70) {
            // State 70 updates cursor without marking dirty or playing the effect.
            if (ColorSetter.cursor != idx) {
                ColorSetter.cursor = idx;
            }
        } else if (ColorSetter.state != 74 && ColorSetter.state != 55) {
            if (ColorSetter.state == 68) {
                // Two-column tab screens: indices below 2 pick a tab, clear subIndex to -1 and
                // zero introFrames so layoutStageIntro rebuilds the regions for the new tab;
                // higher indices pick item idx - 2.
                if (ColorSetter.twoColumn) {
                    if (idx < 2) {
                        if (ColorSetter.selectedTab != idx) {
                            ColorSetter.selectedTab = idx;
                            ColorSetter.dirty = true;
                            ColorSetter.subIndex = -1;
                            redrawFlag = 1;
                            introFrames = 0;
                            try {
                           
                                if (!DitherFill.isBusy(0)) {
                                    DitherFill.play(11, 0, 1);
                                }
                            } catch (Exception e) {
                            }
                        }
                    } else if (ColorSetter.subIndex != idx - 2) {
                        ColorSetter.subIndex = idx - 2;
                        ColorSetter.dirty = true;
                        redrawFlag = 1;
                        try {
                
                            if (!DitherFill.isBusy(0)) {
                                DitherFill.play(11, 0, 1);
                            }
                        } catch (Exception e) {
                        }
                    }
                } else if (idx < 1) {
                    // One-column case: index 0 is the only tab and item i is region i + 1;
                    // introFrames is not zeroed on this path.
                    if (ColorSetter.selectedTab != idx) {
                        ColorSetter.selectedTab = idx;
                        ColorSetter.dirty = true;
                        ColorSetter.subIndex = -1;
                        redrawFlag = 1;
                        try {
                            if (!DitherFill.isBusy(0)) {
                                DitherFill.play(11, 0, 1);
                            }
                        } catch (Exception e) {
                        }
                    }
                } else if (ColorSetter.subIndex != idx - 1) {
                    ColorSetter.subIndex = idx - 1;
                    ColorSetter.dirty = true;
                    redrawFlag = 1;
                    try {
    
                        if (!DitherFill.isBusy(0)) {
                            DitherFill.play(11, 0, 1);
                        }
                    } catch (Exception e) {
                    }
                }
            } else if (ColorSetter.state == 65) {
                if (ColorSetter.columnA != idx) {
                    ColorSetter.columnA = idx;
                    ColorSetter.dirty = true;
                    redrawFlag = 1;
                    try {

                        if (!DitherFill.isBusy(0)) {
                            DitherFill.play(11, 0, 1);
                        }
                    } catch (Exception e) {
                    }
                }
            } else if (ColorSetter.state == 60) {
                if (ColorSetter.columnB != idx) {
                    ColorSetter.columnB = idx;
                    ColorSetter.dirty = true;
                    redrawFlag = 1;
                    try {
           
                        if (!DitherFill.isBusy(0)) {
                            DitherFill.play(11, 0, 1);
                        }
                    } catch (Exception e) {
                    }
                }
            } else if (ColorSetter.state == 89) {
                // State 89 ignores hovers while a dialog is open; otherwise the visible row is
                // offset by scrollBase, so with scrollBase 8 the third region gives scrollPos 10.
                if (!ColorSetter.dialogOpen
                        && ColorSetter.scrollPos != idx + ColorSetter.scrollBase) {
                    ColorSetter.scrollPos = idx + ColorSetter.scrollBase;
                    ColorSetter.dirty = true;
                }
            } else if (ColorSetter.state == 47) {
                if (ColorSetter.menuChoices[1] != idx) {
                    ColorSetter.menuChoices[1] = idx;
                    ColorSetter.choiceChanged[1] = true;
                }
            } else if (ColorSetter.state != 45) {
                if (ColorSetter.state != 67) {
                    if (ColorSetter.state == 73) {
                        System.out.println("asdfasdfasdfasd");
                    } else if (ColorSetter.state == 46) {
                        if (ColorSetter.menuChoices[1] != idx) {
                            ColorSetter.menuChoices[1] = idx;
                            ColorSetter.choiceChanged[1] = true;
                        }
                    } else if (ColorSetter.state == 92) {
                        // State 92 stores the index into optionValues at optionIndex; only in mode
                        // 1 does it also move menuChoices[0] and set dirty.
                        if (ColorSetter.optionValues[ColorSetter.optionIndex] != idx) {
                            ColorSetter.optionValues[ColorSetter.optionIndex] = idx;
                        }
                        if (ColorSetter.mode != 1) {
                            System.out.println("sekigahara" + ColorSetter.mode);
                        } else if (ColorSetter.menuChoices[0] != idx) {
                            ColorSetter.menuChoices[0] = idx;
                            ColorSetter.dirty = true;
                        }
                    } else if (ColorSetter.state == 64) {
                        // State 64 tracks pageIndex from the six panel regions and, in mode 1,
                        // also copies the index into menuChoices[0].
                        if (ColorSetter.pageIndex != idx) {
                            ColorSetter.pageIndex = idx;
                            redrawFlag = 1;
                            ColorSetter.dirty = true;
                            try {
                         
                                if (!DitherFill.isBusy(0)) {
                                    DitherFill.play(11, 0, 1);
                                }
                            } catch (Exception e) {
                            }
                        }
                        if (ColorSetter.mode == 1
                                && ColorSetter.menuChoices[0] != idx) {
                            ColorSetter.menuChoices[0] = idx;
                            ColorSetter.dirty = true;
                        }
                    } else if (ColorSetter.state == 48) {
                        if (ColorSetter.menuChoices[1] != idx) {
                            ColorSetter.menuChoices[1] = idx;
                            ColorSetter.choiceChanged[1] = true;
                        }
                    } else if (ColorSetter.state == 105) {
                        if (ColorSetter.slotIndex != idx) {
                            ColorSetter.slotIndex = idx;
                            ColorSetter.dirty = true;
                        }
                    } else if (ColorSetter.state == 103) {
                        if (ColorSetter.selIndex != idx) {
                            ColorSetter.selIndex = idx;
                            ColorSetter.dirty = true;
                        }
                    }
                } else {
                    // Reached only for state 67.
                    if (ColorSetter.menuChoices[0] != idx) {
                        ColorSetter.menuChoices[0] = idx;
                        ColorSetter.dirty = true;
                    }
                }
            } else {
                // Reached only for state 45, where layoutOptions puts a zero-size region at index
                // 0 unless skipIntro is set, so visible items map to choices 1 to 6.
                if (ColorSetter.menuChoices[0] != idx) {
                    ColorSetter.menuChoices[0] = idx;
                    ColorSetter.dirty = true;
                }
            }
        } else {
            // States 74 and 55 write selIndex directly; index 10 is then replaced by 5.
            if (ColorSetter.selIndex != idx) {
                ColorSetter.selIndex = idx;
                ColorSetter.dirty = true;
            }
            if (idx == 10) {
                ColorSetter.selIndex = 5;
                ColorSetter.dirty = true;
            }
        }
    }

    /**
     * Forgets the current touch: -9999 lies outside every button and region, touchMode -1 makes
     * processTouch and hitRegion skip the point, and idleFrames -1 keeps each case's idleFrames <
     * 0 test passing.
     */
    private void resetTouch() {
        System.out.println("    Touch :: Reset Touch");
        touchX = -9999;
        touchY = -9999;
        lastTouchX = -9999;
        lastTouchY = -9999;
        touchMode = -1;
        idleFrames = -1;
    }

    /**
     * Per-frame driver. Order matters: a running lock returns before anything else, the device
     * auto-release may inject a release, releases queued on the previous tick are sent, and only
     * then is the current state's layout built and tested, so a simulated press stays down until
     * the next tick.
     */
    public final void tick() {

    	// microedition.platform is the standard MIDP system property naming the device;
    	// lowercasing lets the substring checks ignore case.
    	platformName = System.getProperty("microedition.platform");        
        platformName = platformName.toLowerCase();
        if (locked) {
            // The count drops before the test, so lockFrames 3 returns on three ticks (2, 1, 0)
            // and fires on the fourth, when it reaches -1.
            --lockFrames;
            if (lockFrames >= 0) {
                System.out.println("    Touch :: Locking .... " + lockFrames);
                return;
            }
            locked = false;
            if (lockMode == 1) {
                // With lockFlags 7, the value processTouch sets, the touch is reset, pendingValue
                // 1 is written into the row's state and the row's release is queued for the next
                // tick.
                int b = activeButton;
                simulatePress(buttonTable[b][4]);
                if ((lockFlags & 1) != 0) {
                    resetTouch();
                }
                if ((lockFlags & 2) != 0) {
                    buttonTable[b][5] = pendingValue;
                }
                if ((lockFlags & 4) != 0) {
                    markPendingRelease(buttonTable[b][4]);
                }
            } else if (lockMode == 2) {
                simulatePress(heldKey);
                markPendingRelease(heldKey);
            }
        }
        // These devices never deliver a release, so one is generated after a few ticks
        if (platformName.indexOf("f480l") != -1 || platformName.indexOf("b3410") != -1) {
            // Counting starts from 0 after a press or drag: ticks give 1, 2, 3, and on the third
            // releaseAt replays the last point, which the switch below handles in this same tick.
            // -1 parks the count until the next press.
            if (repeatCount >= 0) {
                repeatCount++;
            }
            if (repeatCount >= 3) {
                releaseAt(lastTouchX, lastTouchY);
                repeatCount = -1;
            }
        }
        // Sends the releases queued on an earlier tick and sets touchMode to -1 so the released
        // touch is not handled again below.
        for (int i = 0; i < 14; i++) {
            if (pendingRelease[i]) {
                simulateRelease(buttonTable[i][4]);
                touchMode = -1;
                pendingRelease[i] = false;
            }
        }
        boolean changed = false;
        int state = ColorSetter.state;
        // A new ColorSetter.state, or a subState or menuId other than -1, marks the tick as a
        // change.
        if (state != lastState) {
            lastState = state;
            changed = true;
        }
        if (-1 != subState) {
            subState = -1;
            changed = true;
        }
        if (-1 != menuId) {
            menuId = -1;
            changed = true;
        }
        stateChanged = changed;
        if (stateChanged) {
            System.out.println("    Touch :: ------");
            System.out.println("    Touch :: .....Init touch for state "
                    + lastState + " substate " + subState + " MenuID " + menuId);
            // On a change everything from the previous screen is dropped: touch, regions, button
            // rectangles and states (key codes stay), the pending key, soft key flags and colours;
            // the case below then rebuilds the layout.
            resetTouch();
            resetRegions();
            clearButtonTable();
            pendingKey = 0;
            System.out.println("    Touch :: Reset key");
            ColorSetter.resetColors();
            setSoftKeys(false, false);
            clearAllButtons();
        } else {
            // Unchanged ticks only push idleFrames further below zero.
            idleFrames--;
        }
        // Each case builds its fixed layout on the change tick and, while idleFrames is below
        // zero, runs processTouch for buttons and hitRegion for regions. Cases that add regions or
        // activate buttons inside the idleFrames block redo that work on every tick.
        switch (lastState) {
            case 110: {
                int left = 0, top = 0, right = 320, bottom = 240;
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    // The full-screen button 5 leaves a strip on the right as wide as glyph 41's
                    // right edge plus 20; if that edge is 30, button 5 is 270 wide. The
                    // getGlyphBottom result is not used.
                    int removed = ColorSetter.fonts[43].getGlyphRight(41) + 20;
                    ColorSetter.fonts[43].getGlyphBottom(41);
                    int BTN_ID = 5;
                    int BTN_KIND = 0;
                    int w = right - removed;
                    int h = bottom;
                    activateButton(BTN_ID, left, top, w, h, BTN_KIND);
                    layoutSoftKeys();
                }
                // Button 13, from glyph 41 at x 280 with pad 20 and kind 1, is re-activated on
                // every tick, which puts its state back to 1 before processTouch runs.
                if (idleFrames < 0) {
                    int BTN_RIGHT = 13;
                    activateSpriteButton(BTN_RIGHT, ColorSetter.fonts[43],
                            41, 280, 0, 20, 1);
                    processTouch();
                }
                break;
            }
            case 84: {
                int COL_X = 0;
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    setSoftKeys(true, false);
                    // Five kind 0 buttons, 100 by 20, down the left edge; kind 0 presses its key
                    // while the finger is inside and releases it on lift or exit.
                    activateButton(7, COL_X, 45, 100, 20, 0);
                    activateButton(3, COL_X, 70, 100, 20, 0);
                    activateButton(9, COL_X, 95, 100, 20, 0);
                    activateButton(8, COL_X, 120, 100, 20, 0);
                    activateButton(11, COL_X, 140, 100, 20, 0);
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    processTouch();
                }
                break;
            }
            case 18: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    setSoftKeys(true, false);
                    layoutSoftKeys();
                    // Regions 0 to 3 form a two by two grid and region 4 is the wide bar at y 210;
                    // hoverMenuItem writes the index to cursor.
                    activateButton(11, 120, 0, 150, 30, 0);
                    addSpriteCentered(ColorSetter.fonts[27], 16, 10, 68);
                    addSpriteCentered(ColorSetter.fonts[27], 16, 169, 68);
                    addSpriteCentered(ColorSetter.fonts[27], 16, 10, 133);
                    addSpriteCentered(ColorSetter.fonts[27], 16, 169, 133);
                    addDefaultRegion(85, 210, 150, 20);
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    processTouch();
                    hitRegion();
                }
                break;
            }
            case 61: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    setSoftKeys(true, true);
                    layoutSoftKeys();
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    // The local named BTN_KIND is passed in the pad position, so these buttons get
                    // 32 extra pixels and kind 1, tap on release.
                    int LEFT_X = 90;
                    int RIGHT_X = 220;

                    int BTN_LEFT = 4;
                    int FONT_A = 28;
                    int ANIM_A = 2;
                    int BTN_Y = 149;
                    int BTN_KIND = 32;
                    // Button 4 exists only while itemCount is non-zero and button 6 only while it
                    // is below 2; clearButton sets the state to 0 so processTouch skips the row.
                    if (ColorSetter.itemCount != 0) {
                        activateSpriteButton(BTN_LEFT, ColorSetter.fonts[FONT_A],
                                ANIM_A, LEFT_X, BTN_Y, BTN_KIND, 1);
                    } else {
                        clearButton(BTN_LEFT);
                    }

                    int BTN_RIGHT = 6;
                    if (ColorSetter.itemCount < 2) {
                        activateSpriteButton(BTN_RIGHT,
                                ColorSetter.fonts[FONT_A], 8, RIGHT_X, BTN_Y,
                                BTN_KIND, 1);
                    } else {
                        clearButton(6);
                    }
                    processTouch();
                }
                break;
            }
            case 66: {
                int COL_X = 0;
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    setSoftKeys(true, false);
                    layoutSoftKeys();
                    // Two kind 0 buttons, 30 by 40, on the left and right edges at y 120.
                    activateButton(4, COL_X, 120, 30, 40, 0);
                    activateButton(6, COL_X + 290, 120, 30, 40, 0);
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    processTouch();
                }
                break;
            }
            case 68: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    setSoftKeys(true, false);
                    layoutSoftKeys();
                    // introFrames 0 makes the first four layoutStageIntro calls start from an
                    // empty region list.
                    introFrames = 0;
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    layoutStageIntro();
                    return;
                }
                break;
            }
            case 74: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    setSoftKeys(true, false);
                    layoutSoftKeys();
                    resetRegions();
                    introFrames = 0;
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                	updateIntro();
                    return;
                }
                break;
            }
            case 64: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    // layoutPanels resets regions itself before adding the six panel regions.
                    layoutPanels();
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    processTouch();
                    hitRegion();
                }
                break;
            }
            case 70: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {

                    // With extraInfo set, three sprite buttons are re-activated every tick: 2 at
                    // the top, 8 at the bottom and 5 from activateCenteredSprite at y 222;
                    // otherwise two regions at y 139 and 169 are appended each tick.
                    if (ColorSetter.extraInfo) {
                        activateSpriteButton(2, ColorSetter.fonts[28], 14,
                                155, 5, 20, 1);
                        activateSpriteButton(8, ColorSetter.fonts[28], 15,
                                155, 195, 20, 1);
                        activateCenteredSprite(5, ColorSetter.fonts[28], 19,
                                160, 222, 1);
                    } else {

                        int FONT_ID = 28;
                        int FRAME = 19;
                        int BASE_X = 160;
                        int BASE_Y = 139;
                        int STEP_Y = 30;
                        int i = 0;
                        while (i < 2) {
                            addSpriteCentered(ColorSetter.fonts[FONT_ID], FRAME,
                                    BASE_X, BASE_Y + i * STEP_Y);
                            ++i;
                        }
                    }

                    processTouch();
                    hitRegion();
                }
                break;
            }
            case 63: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    setSoftKeys(true, false);
                    layoutSoftKeys();
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    // Four regions from anim 1 at x 55, 125, 195 and 265 on y 160 are appended on
                    // every tick; hitRegion returns the first match, so the lowest copies set
                    // cursor.
                    int FONT_ID = 32;
                    int BASE_X = 55;
                    int DELTA_X = 70;
                    int BASE_Y = 160;
                    int ICON_INDEX = 1;
                    int TOTAL_ICONS = 4;
                    int k = 0;
                    while (k < TOTAL_ICONS) {
                        addSpriteCentered(ColorSetter.fonts[FONT_ID], ICON_INDEX,
                                BASE_X + k * DELTA_X, BASE_Y);
                        k++;
                    }
                    processTouch();
                    hitRegion();
                }
                break;
            }
            case 107: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    // Both layouts clear and refill the table every tick. Since clearButtonTable
                    // zeroes each state, a kind 0 button here enters processTouch in state 1, and
                    // simulatePress is called again on each tick the finger stays inside it.
                    if (!ColorSetter.wideLayout) {
                        clearButtonTable();
                        activateButton(7, 120, 0, 100, 30, 0); 
                        // Arguments are button, font, frame, x, y, pad and kind: button 4 gets a
                        // 70 pixel margin and kind 0.
                        activateSpriteButton(4, ColorSetter.fonts[43],
                                35, 10, 100, 70, 0); 
                        activateSpriteButton(6, ColorSetter.fonts[43],
                                47, 280, 100, 70, 0); 
                        activateSpriteButton(8, ColorSetter.fonts[43],
                                40, 10, 180, 20, 0);
                        activateSpriteButton(5, ColorSetter.fonts[43],
                                38, 295, 180, 20, 0); 
                        activateSpriteButton(13, ColorSetter.fonts[43],
                                41, 280, 0, 20, 1); 
                    } else {
                        int GL = 41;
                        clearButtonTable();
                        // Same sizing as state 110: button 5 covers the screen minus a strip as
                        // wide as glyph 41's right edge plus 20.
                        int removed = ColorSetter.fonts[43].getGlyphRight(GL) + 20;
                        ColorSetter.fonts[43].getGlyphBottom(GL);
                        int BTN_ID = 5;
                        int BTN_KIND = 0;
                        int w = 320 - removed;
                        activateButton(BTN_ID, 0, 0, w, 240, BTN_KIND); 
                        activateSpriteButton(13, ColorSetter.fonts[43], GL,
                        		280, 0, 20, 1); 
                    }
                    processTouch();
                }
                break;
            }
            case 105: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    // State 105 runs only hitRegion, so only its two regions respond to touch.
                    int COL_X = 160;
                    addSpriteCentered(ColorSetter.fonts[28], 19, COL_X, 120);
                    addSpriteCentered(ColorSetter.fonts[28], 19, COL_X, 155);
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    hitRegion();
                }
                break;
            }
            case 60: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    setSoftKeys(true, false);
                    layoutSoftKeys();
                    int ICON_INDEX = 1;
                    // Two regions at x 125 and 200; hovering one writes its index to columnB and
                    // plays the effect on change.
                    addSpriteCentered(ColorSetter.fonts[32], ICON_INDEX, 125, 155);
                    addSpriteCentered(ColorSetter.fonts[32], ICON_INDEX, 200, 155);
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    processTouch();
                    hitRegion();
                }
                break;
            }
            case 46: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    int COL_X = 160;
                    addSpriteCentered(ColorSetter.fonts[28], 19, COL_X, 120);
                    addSpriteCentered(ColorSetter.fonts[28], 19, COL_X, 150);
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    processTouch();
                    hitRegion();
                }
                break;
            }
            case 49: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    setSoftKeys(true, false);
                    layoutSoftKeys();
                    // Arrow buttons 4 and 6 from frames 2 and 8 at x 18 and 302, with 32 as pad
                    // and kind 1.
                    activateSpriteButton(4, ColorSetter.fonts[28], 2, 18, 109,
                            32, 1);
                    activateSpriteButton(6, ColorSetter.fonts[28], 8, 302, 109,
                            32, 1);
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    processTouch();
                }
                break;
            }
            case 54: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    int COL_X = 160;
                    // The two regions give indices 0 and 1, the only values hoverMenuItem acts on
                    // for state 54.
                    addSpriteCentered(ColorSetter.fonts[28], 19, COL_X, 114);
                    addSpriteCentered(ColorSetter.fonts[28], 19, COL_X, 144);
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    processTouch();
                    hitRegion();
                }
                break;
            }
            case 55: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    int COL_X = 160;
                    // Only hitRegion runs for state 55, and hovering writes the index to selIndex.
                    addSpriteCentered(ColorSetter.fonts[28], 19, COL_X, 123);
                    addSpriteCentered(ColorSetter.fonts[28], 19, COL_X, 153);
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    hitRegion();
                }
                break;
            }
            case 67: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    // In mode 1 the arrow and sprite buttons are cleared every tick and two
                    // regions are appended, placed 5 pixels higher when hasSubMenu also drops the
                    // soft keys. Other modes reset regions and re-activate tap-on-release buttons
                    // each tick: 4 and 6 as 50 by 40 edge boxes, 2 and 8 at the positions held in
                    // ColorSetter, and 5 from overlayFont when present.
                    if (ColorSetter.mode == 1) {
                        if (ColorSetter.hasSubMenu) {
                            setSoftKeys(false, false);
                            layoutSoftKeys();
                            clearButton(4);
                            clearButton(6);
                            clearButton(8);
                            clearButton(2);
                            if (ColorSetter.overlayFont != null) {
                                clearButton(5);
                            }
                            addSpriteCentered(ColorSetter.fonts[28], 19, 160, 113);
                            addSpriteCentered(ColorSetter.fonts[28], 19, 160, 143);
                            hitRegion();
                        } else {
                            clearButton(4);
                            clearButton(6);
                            clearButton(8);
                            clearButton(2);
                            if (ColorSetter.overlayFont != null) {
                                clearButton(5);
                            }
                            setSoftKeys(true, false);
                            layoutSoftKeys();
                            addSpriteCentered(ColorSetter.fonts[28], 19, 160, 118);
                            addSpriteCentered(ColorSetter.fonts[28], 19, 160, 148);
                            hitRegion();
                        }
                    } else {
                        resetRegions();
                        setSoftKeys(true, false);
                        layoutSoftKeys();
                        activateButton(4, 0, 153, 50, 40, 1);
                        activateButton(6, 270, 153, 50, 40, 1);
                        activateSpriteButton(2, ColorSetter.fonts[28], 14,
                                ColorSetter.iconX, ColorSetter.iconY, 32, 1);
                        activateSpriteButton(8, ColorSetter.fonts[28], 15,
                                ColorSetter.iconX, ColorSetter.iconY2, 32, 1);
                        if (ColorSetter.overlayFont != null) {
                            activateSpriteButton(5, ColorSetter.overlayFont, 0, 160,
                                    120, 16, 1);
                        }
                    }
                    processTouch();
                }
                break;
            }
            case 48: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    int COL_X = 160;
                    // Regions at y 150 and 180; only hitRegion runs, and hovering writes
                    // menuChoices[1].
                    addSpriteCentered(ColorSetter.fonts[28], 19, COL_X, 150);
                    addSpriteCentered(ColorSetter.fonts[28], 19, COL_X, 180);
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    hitRegion();
                }
                break;
            }
            case 100: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    // ColorSetter.state equals lastState inside this case, so only demoMode
                    // decides between the second soft key alone and the first alone.
                    if (ColorSetter.demoMode && ColorSetter.state == 100) {
                        setSoftKeys(false, true);
                    } else {
                        setSoftKeys(true, false);
                    }
                    layoutSoftKeys();
                    activateSpriteButton(8, ColorSetter.fonts[28], 14, 155, 213,
                            20, 1);
                    activateSpriteButton(2, ColorSetter.fonts[28], 15, 155, 58, 20,
                            1);
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    processTouch();
                }
                break;
            }
            case 47: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    int COL_X = 160;
                    addSpriteCentered(ColorSetter.fonts[28], 19, COL_X, 120);
                    addSpriteCentered(ColorSetter.fonts[28], 19, COL_X, 150);
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    processTouch();
                    hitRegion();
                }
                break;
            }
            case 8: {
                int left = 0, top = 0, right = 320, bottom = 240;
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    int BTN_ID = 5;
                    int BTN_KIND = 0;
                    int w = right - left;
                    int h = bottom - top;
                    // A single kind 0 button covers the whole 320 by 240 area, so any touch
                    // presses row 5's key while held and releases it on lift.
                    activateButton(BTN_ID, left, top, w, h, BTN_KIND);
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    processTouch();
                }
                break;
            }
            case 89: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    layoutStageSelect();
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    processTouch();
                    hitRegion();
                }
                break;
            }
            case 65: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    layoutGrid();
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    processTouch();
                    hitRegion();
                }
                break;
            }
            case 37: {
                int left = 0, top = 0, right = 320, bottom = 240;
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    int BTN_ID = 5;
                    int BTN_KIND = 0;
                    int w = right - left;
                    int h = bottom - top;
                    activateButton(BTN_ID, left, top, w, h, BTN_KIND);
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    processTouch();
                }
                break;
            }
            case 71: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    layoutRoster();
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    // Once codeText holds five characters both soft keys are shown; this runs
                    // every tick and nothing in this case turns them off again.
                    if (ColorSetter.codeText != null
                            && ColorSetter.codeText.length() == 5) {
                        setSoftKeys(true, true);
                        layoutSoftKeys();
                    }
                    processTouch();
                }
                break;
            }
            case 75: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    setSoftKeys(true, false);
                    layoutSoftKeys();
                    // Same arrow pair as state 49: frames 2 and 8 at x 18 and 302, with 32 as pad
                    // and kind 1.
                    activateSpriteButton(4, ColorSetter.fonts[28], 2, 18, 109,
                            32, 1);
                    activateSpriteButton(6, ColorSetter.fonts[28], 8, 302, 109,
                            32, 1);
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    processTouch();
                }
                break;
            }
            case 82: {
                int left = 0, top = 0, right = 320, bottom = 240;
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    int btnIndex = 5;
                    int BTN_KIND = 0;
                    int w = right - left;
                    int h = bottom - top;
                    activateButton(btnIndex, left, top, w, h, BTN_KIND);
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    processTouch();
                }
                break;
            }
            case 103: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    // hitRegion runs before processTouch and before this tick's regions are added,
                    // so it tests the regions left from earlier ticks. With a dialog open the
                    // regions are dropped and button 13 at the bottom left is activated instead.
                    hitRegion();
                    processTouch();
                    if (ColorSetter.dialogOpen) {
                        resetRegions();
                        activateButton(13, 0, 210, 50, 30, 0);
                    } else {
                        addSpriteCentered(ColorSetter.fonts[28], 19, 160, 139);
                        addSpriteCentered(ColorSetter.fonts[28], 19, 160, 169);
                    }
                }
                break;
            }
            case 92: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    setSoftKeys(true, true);
                    layoutSoftKeys();
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    // Same layout as state 67, except that the two mode 1 regions are 35 pixels
                    // apart instead of 30.
                    if (ColorSetter.mode == 1) {
                        if (ColorSetter.hasSubMenu) {
                            setSoftKeys(false, false);
                            layoutSoftKeys();
                            clearButton(4);
                            clearButton(6);
                            clearButton(8);
                            clearButton(2);
                            if (ColorSetter.overlayFont != null) {
                                clearButton(5);
                            }
                            addSpriteCentered(ColorSetter.fonts[28], 19, 160, 113);
                            addSpriteCentered(ColorSetter.fonts[28], 19, 160, 148);
                            hitRegion();
                        } else {
                            clearButton(4);
                            clearButton(6);
                            clearButton(8);
                            clearButton(2);
                            if (ColorSetter.overlayFont != null) {
                                clearButton(5);
                            }
                            setSoftKeys(true, false);
                            layoutSoftKeys();
                            addSpriteCentered(ColorSetter.fonts[28], 19, 160, 118);
                            addSpriteCentered(ColorSetter.fonts[28], 19, 160, 153);
                            hitRegion();
                        }
                    } else {
                        resetRegions();
                        setSoftKeys(true, false);
                        layoutSoftKeys();
                        activateButton(4, 0, 153, 50, 40, 1);
                        activateButton(6, 270, 153, 50, 40, 1);
                        activateSpriteButton(2, ColorSetter.fonts[28], 14,
                                ColorSetter.iconX, ColorSetter.iconY, 32, 1);
                        activateSpriteButton(8, ColorSetter.fonts[28], 15,
                                ColorSetter.iconX, ColorSetter.iconY2, 32, 1);
                        if (ColorSetter.overlayFont != null) {
                            activateSpriteButton(5, ColorSetter.overlayFont, 0, 160,
                                    120, 16, 1);
                        }
                    }
                    processTouch();
                }
                break;
            }
            case 7: {
                int left = 0, top = 0, right = 320, bottom = 240;
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    int BTN_ID = 5;
                    int BTN_KIND = 0;
                    int w = right - left;
                    int h = bottom - top;
                    // Same whole-screen kind 0 button 5 as states 8, 17, 37, 82 and 85.
                    activateButton(BTN_ID, left, top, w, h, BTN_KIND);
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    processTouch();
                }
                break;
            }
            case 45: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    // layoutOptions adds its regions once, on the change tick, so they are not
                    // duplicated.
                    layoutOptions();
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    processTouch();
                    hitRegion();
                }
                break;
            }
            case 85: {

                int left = 0, top = 0, right = 320, bottom = 240;
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    int BTN_ID = 5;
                    int BTN_KIND = 0;
                    int w = right - left;
                    int h = bottom - top;
                    activateButton(BTN_ID, left, top, w, h, BTN_KIND);
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    processTouch();
                }
                break;
            }
            case 17: {
                int left = 0, top = 0, right = 320, bottom = 240;
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    int BTN_ID = 5;
                    int BTN_KIND = 0;
                    int w = right - left;
                    int h = bottom - top;
                    activateButton(BTN_ID, left, top, w, h, BTN_KIND);
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    processTouch();
                }
                break;
            }
            case 73: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    setSoftKeys(false, false);
                    layoutSoftKeys();
                    // Button 5 becomes a kind 1 box around frame 19 at y 159, and both soft keys
                    // stay off for this state.
                    activateCenteredSprite(5, ColorSetter.fonts[28], 19, 160, 159,
                            1);
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    processTouch();
                }
                break;
            }
            case 106: {
                if (stateChanged) {
                    System.out.println("    Touch :: Init Touch ...");
                    inputBlocked = false;
                    setSoftKeys(true, false);
                    int COL_X = 160;
                    // Two regions at y 83 and 113; hovering stores the index in menuChoices[1] and
                    // flags choiceChanged[1].
                    addSpriteCentered(ColorSetter.fonts[28], 19, COL_X, 83);
                    addSpriteCentered(ColorSetter.fonts[28], 19, COL_X, 113);
                    layoutSoftKeys();
                }
                if (idleFrames < 0) {
                    processTouch();
                    hitRegion();
                }
                break;
            }
        }
    }

    /**
     * Queues a release for the first table row whose key code equals the given key. A key no row
     * holds, such as the -256 of the tab regions, queues nothing, and only one row is flagged even
     * if two rows share a code.
     */
    private void markPendingRelease(int hwKey) {
        for (int i = 0; i < 14; i++) {
            if (buttonTable[i][4] == hwKey) {
                pendingRelease[i] = true;
                return;
            }
        }
    }

    /**
     * State 0 turns the row off: processTouch skips it and isButtonPressed reports false, while
     * its rectangle and kind stay in place.
     */
    private static void clearButton(int b) {
        buttonTable[b][5] = 0;
    }

    /**
     * Stores a rectangle and kind for a row and sets its state to 1, active but not pressed;
     * re-activating a pressed row drops it back to 1. processTouch handles kind 0 while held, kind
     * 1 on release inside and kind 2 on touch-down, and skips other kinds.
     */
    private static void activateButton(int b, int x, int y, int w, int h, int kind) {
        System.out.println("    Touch :: Activate Button " + b);
        buttonTable[b][0] = x;
        buttonTable[b][1] = y;
        buttonTable[b][2] = w;
        buttonTable[b][3] = h;
        buttonTable[b][5] = 1;
        buttonTable[b][6] = kind;
    }

    /**
     * Sizes a button from a font frame's bounds. With pad 0 the box is the frame's exact bounds;
     * otherwise it grows by pad in each dimension, shifts left and up by half of pad, snaps at 0
     * and is pushed back inside 320 by 240.
     */
    private void activateSpriteButton(int b, BitmapFont font, int frame, int x, int y, int pad, int kind) {
        int[] data = new int[4];
        // The shift halves pad, rounding down for odd values.
        int half = pad >> 1;
        font.computeBounds(data, frame, x, y, 0);
        if (pad == 0) {
            data[2] = data[2] - data[0];
            data[3] = data[3] - data[1];
        } else {
            data[2] = data[2] - data[0] + pad;
            data[3] = data[3] - data[1] + pad;
            // Example with pad 20: bounds 150,30 to 170,50 give x 140, y 20 and a 40 by 40 box; a
            // left edge of 300 and right of 318 give width 38, x 290, an overflow of 8 and a final
            // x of 282.
            if (data[0] > half) {
                data[0] -= half;
            } else {
                data[0] = 0;
            }
            int overflowX = data[0] + data[2] - 320;
            if (overflowX > 0) {
                data[0] -= overflowX;
            }
            if (data[1] > half) {
                data[1] -= half;
            } else {
                data[1] = 0;
            }
            int overflowY = data[1] + data[3] - 240;
            if (overflowY > 0) {
                data[1] -= overflowY;
            }
        }
        activateButton(b, data[0], data[1], data[2], data[3], kind);
    }

    /**
     * Shortcut for a kind 1 button, used for the soft keys.
     */
    private void activateButtonDefault(int b, int x, int y, int w, int h) {
        activateButton(b, x, y, w, h, 1);
    }

    // Always measures frame 19 at x 160 and always activates button 5
    private void activateCenteredSprite(int BUTTON_ID, BitmapFont FONT, int FRAME,
            int CENTER_X, int BASE_Y, int WIDTH) {
        int[] bounds = new int[4];
        FONT.computeBounds(bounds, 19, 160, BASE_Y, 0);

        // Adding 1 counts the right and bottom edges as inside the frame, unlike
        // activateSpriteButton with pad 0, which only subtracts.
        bounds[2] = bounds[2] - bounds[0] + 1;
        bounds[3] = bounds[3] - bounds[1] + 1;

        // A negative origin snaps to 0; a positive one is kept.
        if (bounds[0] > 0) {
            bounds[0] = bounds[0];
        } else {
            bounds[0] = 0;
        }

        // Overflow past the right or bottom edge slides the box back inside rather than shrinking
        // it.
        int overflowX = bounds[0] + bounds[2] - 320;
        System.out.println("detal k" + overflowX);
        System.out.println("xxxxx" + bounds[0]);
        if (overflowX > 0) {
            bounds[0] -= overflowX;
        }

        if (bounds[1] > 0) {
            bounds[1] = bounds[1];
        } else {
            bounds[1] = 0;
        }

        int overflowY = bounds[1] + bounds[3] - 240;
        if (overflowY > 0) {
            bounds[1] -= overflowY;
        }

        activateButton(5, bounds[0], bounds[1], bounds[2], bounds[3], 1);
    }

    /**
     * Sets every row to state 0 while keeping its rectangle and kind.
     */
    private void clearAllButtons() {
        for (int i = 0; i < buttonTable.length; i++) {
            clearButton(i);
        }
    }

    /**
     * Tests the current point against every active row and turns the touch mode into key events
     * according to the row's kind. Every row is visited, so overlapping active rows can each react
     * to one touch, and a row that resets the touch leaves touchMode -1 for the rows after it.
     */
    private void processTouch() {
        int cx = touchX;
        int cy = touchY;
        int x = cx;
        // With no pending touch it resets colours, sends keyPressed with -9999 and clears the
        // touch; this runs on every tick a state calls processTouch while nothing is touched.
        if (touchMode == -1) {
            ColorSetter.resetColors();
            game.keyPressed(-9999);
            System.out.println("TOUCH_NONETOUCH_NONETOUCH_NONE");
            resetTouch();
            return;
        }
        for (int i = 0; i < buttonTable.length; i++) {
            int kind = buttonTable[i][6];
            boolean active = buttonTable[i][5] > 0;
            if (!active) {
                continue;
            }
            switch (kind) {
                case 0:
                    // Kind 0 bounds are inclusive on all four sides: a 320 wide box at x 0 accepts
                    // x 0 to 320.
                    if (x < buttonTable[i][0] || x > buttonTable[i][0] + buttonTable[i][2]
                            || cy < buttonTable[i][1] || cy > buttonTable[i][1] + buttonTable[i][3]) {
                        // Leaving a kind 0 button that was pressed (state 2) releases its key
                        // once, during a drag or otherwise.
                        if (touchMode == 0 && buttonTable[i][5] == 2) {
                            System.out.println("XXXXXXXXXXXX");
                            simulateRelease(buttonTable[i][4]);
                        } else if (buttonTable[i][5] == 2) {
                            simulateRelease(buttonTable[i][4]);
                        }
                        // Outside the box the row returns to state 1, so re-entering later presses
                        // the key again.
                        buttonTable[i][5] = 1;
                        break;
                    }
                    System.out.println("TTTTTTTTTTTTTT");
                    // Lifting inside sends the release, returns the row to state 1 and ends the
                    // touch.
                    if (touchMode == 1) {
                        simulateRelease(buttonTable[i][4]);
                        touchMode = -1;
                        buttonTable[i][5] = 1;
                        resetTouch();
                        break;
                    }
                    // Press or drag inside sends keyPressed once, on the move from state 1 to 2;
                    // later ticks inside only keep the state at 2.
                    if (touchMode == 2 || touchMode == 0) {
                        if (buttonTable[i][5] != 2) {
                            simulatePress(buttonTable[i][4]);
                        }
                        buttonTable[i][5] = 2;
                    }
                    break;
                case 2:
                    if (x < buttonTable[i][0] || x > buttonTable[i][0] + buttonTable[i][2]
                            || cy < buttonTable[i][1]
                            || cy > buttonTable[i][1] + buttonTable[i][3]) {
                        // Kind 2 outside the box just returns to state 1 without any key event.
                        buttonTable[i][5] = 1;
                        break;
                    }
                    // Kind 2 acts on touch-down: with a lock count in column 7 the press is
                    // deferred through tick's lock; otherwise it fires now, the touch is reset and
                    // the release is queued for the next tick.
                    if (touchMode == 2) {
                        if (buttonTable[i][7] > 0) {
                            locked = true;
                            lockMode = 1;
                            lockFrames = buttonTable[i][7];
                            activeButton = i;
                            pendingValue = 1;
                            lockFlags = (1 | 2) | 4;
                        } else {
                            simulatePress(buttonTable[i][4]);
                            resetTouch();
                            markPendingRelease(buttonTable[i][4]);
                            buttonTable[i][5] = 1;
                        }
                    }
                    // After the immediate path touchMode is already -1, so the row stays at 1; on
                    // the lock path touchMode is still 2, so the row shows 2 until the lock writes
                    // pendingValue 1 into it.
                    if (touchMode == 2 || touchMode == 0) {
                        buttonTable[i][5] = 2;
                    }
                    break;
                case 1:
                    // Kind 1 fires on a release inside the box, whether or not the press began
                    // there; a press or drag inside only marks the row as state 2, which
                    // isButtonPressed reads.
                    if (x >= buttonTable[i][0]
                            && x <= buttonTable[i][0] + buttonTable[i][2]
                            && cy >= buttonTable[i][1]
                            && cy <= buttonTable[i][1] + buttonTable[i][3]) {
                        if (touchMode == 1) {
                            if (buttonTable[i][7] > 0) {
                                locked = true;
                                lockMode = 1;
                                lockFrames = buttonTable[i][7];
                                activeButton = i;
                                pendingValue = 1;
                                lockFlags = (1 | 2) | 4;
                            } else {
                                simulatePress(buttonTable[i][4]);
                                resetTouch();
                                buttonTable[i][5] = 1;
                                markPendingRelease(buttonTable[i][4]);
                            }
                        } else if (touchMode == 2 || touchMode == 0) {
                            buttonTable[i][5] = 2;
                        }
                    } else {
                        // Moving out of a kind 1 box clears the highlight and sends no key event.
                        buttonTable[i][5] = 1;
                    }
                    break;
            }
        }
    }

    /**
     * True while the row's state is 2, which processTouch sets while a press or drag is inside the
     * row.
     */
    public static boolean isButtonPressed(int b) {
        if (buttonTable[b][5] == 2) {
            return true;
        }
        return false;
    }

    /**
     * Zeroes every column except the key code, so rectangles shrink to 0 by 0 at the origin, state
     * and kind become 0 and column 7 lock counts are cleared; the fixed key codes survive for
     * later activation and for markPendingRelease.
     */
    private static void clearButtonTable() {
        for (int i = 0; i < buttonTable.length; i++) {
            for (int j = 0; j < buttonTable[i].length; j++) {
                if (j != 4) {
                    buttonTable[i][j] = 0;
                }
            }
        }
    }

    /**
     * Empties the region list and forgets the hovered region; later adds overwrite the old values
     * in regionRects.
     */
    private void resetRegions() {
        regionCount = 0;
        hoverIndex = -1;
        regionFlag = 0;
    }

    /**
     * Appends a region at slot regionCount * 5; once 20 are stored further calls are ignored
     * without notice.
     */
    private void addRegion(int x, int y, int w, int h, int key) {
        if (regionCount < 20) {
            int i = regionCount * 5;
            regionRects[i] = x;
            regionRects[i + 1] = y;
            regionRects[i + 2] = w;
            regionRects[i + 3] = h;
            regionRects[i + 4] = key;
            regionCount++;
        }
    }

    private void addDefaultRegion(int x, int y, int w, int h) {
        addRegion(x, y, w, h, 53);
    }

    /**
     * Finds the first region containing the point using half-open bounds, so for x 80 and width
     * 100 the x range is 80 to 179. Press or drag records it as hoverIndex and passes it to
     * hoverMenuItem; release selects only when it lands in the region last hovered, pressing the
     * region's key and queuing its release. Returns the index or -1.
     */
    private int hitRegion() {
        int cx = touchX;
        int cy = touchY;
        int x = cx;
        if (touchMode == -1) {
            return -1;
        }
        int i = 0;
        int offset = 0;
        int idx = -1;
        while (i < regionCount) {
            int x0 = regionRects[offset];
            int y0 = regionRects[offset + 1];
            int w0 = regionRects[offset + 2];
            int h0 = regionRects[offset + 3];
            offset += 5;
            if (x >= x0 && cy >= y0 && x < x0 + w0 && cy < y0 + h0) {
                idx = i;
                break;
            }
            i++;
        }
        if (idx >= 0) {
            switch (touchMode) {
                case 0:
                case 2:
                    hoverIndex = idx;
                    hoverMenuItem(idx);
                    System.out.println("    Touch :: Hover option: " + idx);
                    break;
                case 1:
                    // A release inside a different region from the hovered one drops the touch
                    // without selecting.
                    if (hoverIndex == idx) {
                        int rx = regionRects[idx * 5];
                        int ry = regionRects[idx * 5 + 1];
                        int rw = regionRects[idx * 5 + 2];
                        int rh = regionRects[idx * 5 + 3];
                        // This check is strict on all sides, so a release exactly on a left or top
                        // edge, such as x 80 in a region starting at 80, is found by the loop
                        // above but selects nothing.
                        if (touchX > rx && touchY > ry && touchX < rx + rw
                                && touchY < ry + rh) {
                            int mid = idx;
                            System.out.println("    Touch ::  Select Menu Item ID "
                                    + mid);
                            System.out.println("    Touch :: Select option: " + idx);
                            simulatePress(regionRects[idx * 5 + 4]);
                            // Region key 53 matches button table row 5, so its release is queued
                            // there for the next tick.
                            markPendingRelease(regionRects[idx * 5 + 4]);
                        }
                    } else {
                        resetTouch();
                    }
                    break;
            }
        }
        return idx;
    }

    /**
     * Adds an unpadded region matching a font frame's bounds with the given key; right and bottom
     * become width and height.
     */
    private void addSpriteRegion(BitmapFont FONT_, int animNo, int baseX, int baseY,
            int key) {
        int[] dim1 = new int[4];
        FONT_.computeBounds(dim1, animNo, baseX, baseY, 0);
        int[] dim = new int[4];
        FONT_.computeBounds(dim, animNo, baseX, baseY, 0);

        dim[0] = dim[0];
        dim[1] = dim[1];
        dim[2] = dim[2] - dim[0];
        dim[3] = dim[3] - dim[1];
        System.out.println("aaa" + dim[0] + ", " + dim[1] + ", " + dim[2] + ", "
                + dim[3]);

        addRegion(dim[0], dim[1], dim[2], dim[3], key);
    }

    /**
     * Same as addSpriteRegion with the key fixed at 53, the key most menu regions use.
     */
    private void addSpriteCentered(BitmapFont FONT_, int animNo, int baseX, int baseY) {

        int[] dim1 = new int[4];
        FONT_.computeBounds(dim1, animNo, baseX, baseY, 0);
        int[] dim = new int[4];
        FONT_.computeBounds(dim, animNo, baseX, baseY, 0);

        dim[0] = dim[0];
        dim[1] = dim[1];
        dim[2] = dim[2] - dim[0];
        dim[3] = dim[3] - dim[1];

        final int BTN_IDX = 53;
        addRegion(dim[0], dim[1], dim[2], dim[3], BTN_IDX);
    }

    /**
     * Turns the soft key flags into rows 12 and 13 as kind 1 buttons: the first flag gives row 12
     * a 50 by 30 box in the bottom-right corner, the second gives row 13 the bottom-left one.
     * While softKeyChanged is set, row 12 gets a zero-size box at the origin instead, which
     * inclusive bounds match only at 0,0, a point pressAt discards.
     */
    private void layoutSoftKeys() {
        if (!softKeyChanged) {
            if (leftSoftKeyOn) {

                activateButtonDefault(12, 270, 210, 50, 30);
            } else {

                clearButton(12);
            }
        } else {
            if (leftSoftKeyOn) {

                activateButtonDefault(12, 0, 0, 0, 0);
            } else {

                clearButton(12);
                softKeyChanged = false;
            }

        }

        if (rightSoftKeyOn) {

            activateButtonDefault(13, 0, 210, 50, 30);
        } else {

            clearButton(13);
        }
    }

    /**
     * Only stores the two flags; layoutSoftKeys must run afterwards for them to reach the button
     * table.
     */
    private void setSoftKeys(boolean b1, boolean b2) {

        leftSoftKeyOn = b1;
        rightSoftKeyOn = b2;
    }

    /**
     * The game reference goes into a static field shared by every instance; touch coordinates
     * start at the -9999 sentinel that matches no button or region.
     */
    private TouchController(ColorSetter cs) {
        game = cs;
        touchX = -9999;
        touchY = -9999;
    }


    /**
     * Creates the instance on the first call; later calls return it and ignore their argument.
     */
    public static TouchController getInstance(ColorSetter cs) {
        if (instance == null) {
            instance = new TouchController(cs);
        }
        return instance;
    }


    /**
     * Current point as last stored by the pointer methods, or -9999 after resetTouch.
     */
    private int touchY;
    private int touchX;
}
