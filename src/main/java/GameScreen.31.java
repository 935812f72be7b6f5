/**
 * Draws single elements of the menu, garage and prize screens, each described by a short array in
 * layouts[screen][index] that holds a kind code, position, size, frame, id and alignment bits.
 * drawElement loads the element and applies any position override. It then draws the garage price
 * label for kind-9 elements and switches on screen and index, to change frames, positions or text
 * before handing the element to drawCommand or drawCommandText, or to draw custom graphics itself.
 * All state is static: the menu state, cursor, selected garage slot, slide mode and held keys
 * decide what each element shows on a given frame.
 */
public final class GameScreen extends GameCanvas implements Renderable {
    /**
     * Holds 100 converted with MathUtil.toFixed, so the constant is in fixed-point units rather
     * than a plain count.
     */
    static final int lapLimit = MathUtil.toFixed(100);
    private static int introTimer;
    private static int[] carSpecs;
    /**
     * drawElement reads only the length of this array: in state 22 it places the down arrow of
     * screen 16 below the last row, at 146 + 20 * (2 - 1) = 166 with the two ids given here.
     */
    private static int[] extraModeIds = {52, 54};
    private static int[] trackOrder;
    private static int[] paintColors;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean musicOn;
    private static boolean autoSaveOn;
    private static byte[] saveData;
    private static int[] carPrices;
    private static int[] carAccels;
    private static int[] valueTable = new int[256];
    private static Animation loadingAnim;
    private static int[] paintPalette;
    /**
     * Garage slots stored as consecutive records of 14 ints, so slot s starts at s * 14.
     * drawElement reads offset 2 as the car id handed to hasCar, isPremium, isTuned and
     * canUpgrade, offset 10 as the slot's base into paintPalette, and offset 11 as the value given
     * to formatRecord.
     */
    private static int[] garageData;
    private static int garageCount;
    /**
     * Index of the current garage slot; it selects the record in garageData and the entry in
     * selectedColors, and it is the starting point for prevSlot and nextSlot.
     */
    private static int selectedSlot;
    /**
     * Per-slot color number, compared in the swatch list against each color index, so a swatch
     * shows as selected only if its bit is also set in colorMask.
     */
    private static int[] selectedColors;
    /**
     * First position in slotOrder covered by the row of slot indicators on screen 1; the
     * indicators read slotOrder[slot + slotScroll] for slot 0 up to 6.
     */
    private static int slotScroll;
    private static int previewFrame;
    /**
     * Flat list of value pairs; pair recordIndex sits at positions recordIndex * 2 and recordIndex
     * * 2 + 1 and is shown by garage elements 34 and 35.
     */
    private static int[] recordPairs;
    private static int recordIndex = 0;
    private static String[] engineNames = {"", "V8", "V12"};
    /**
     * Current menu state, starting at -1. drawElement compares it with fixed numbers to pick
     * strings, positions and visibility. For example, state 18 hides most garage controls, and
     * state 26 swaps the vertical arrows of screen 11 for horizontal ones.
     */
    static int state = -1;
    private static boolean showSpinner;
    private static int[] tipIds = {2071, 2072};
    private static String speedLabel;
    private static boolean altLayout;
    /**
     * Cursor on the current screen. Screens 8 and 15 treat it as a column that moves markers by
     * layout offsets. Screen 18 treats it as a list item and also scales it by 195 / 18 for its
     * scroll bar.
     */
    private static int cursor;
    /**
     * List geometry for screen 18. listRowHeight times listScroll shifts elements 10 to 12, and
     * listTop is the item in the first of the three visible rows. scrollOffset moves the first
     * group during scroll directions 3 or 4 and the rows during directions 1 or 2.
     */
    private static int listRowHeight;
    private static int listScroll;
    private static int listTop;
    private static int scrollDir;
    private static int scrollOffset;
    /**
     * Pixel distance the garage up arrow is raised, and the down arrow lowered, while neither
     * direction is active.
     */
    private static int arrowOffset;
    private static short[] buttonFrames;
    private static short[] tabFrames;
    /**
     * Three entries per option column: the normal frame, the frame used when optionToggled is set,
     * and the id for the column marker.
     */
    private static short[] optionFrames;
    private static boolean showHintRight;
    private static boolean showHintLeft;
    private static int optionIcon;
    private static boolean optionToggled;
    private static boolean costShown = false;
    private static int garageMode;
    private static int[] barLimits = new int[3];
    /**
     * Filled widths of the three garage bars drawn for elements 10, 13 and 16. A zero width for
     * the second or third bar is drawn as 35 pixels, while the first bar is drawn as stored.
     */
    private static int[] barWidths = new int[3];
    /**
     * While set, screen 24 draws the color swatch list and hides the slot arrows and the vertical
     * scroll arrows.
     */
    private static boolean paintMode = false;
    /**
     * While set, the garage arrows keep their normal frames and the action button (element 33) is
     * hidden.
     */
    private static boolean inputLocked = false;
    /**
     * Number of modes. In state 19 the screen 16 down arrow is placed for modeCount - 1 rows, at y
     * = 146 + 20 * (modeCount - 2).
     */
    private static int modeCount;
    /**
     * Added to id 357 for element 4 of screen 9.
     */
    private static int titleOffset = 0;
    /**
     * Amounts shown in the kind-9 price label: priceLarge for cars that isPremium reports,
     * priceSmall for the rest.
     */
    private static int priceSmall;
    private static int priceLarge;
    /**
     * One bit per screen 18 list item; a clear bit draws the item with its locked frame and its
     * icon with frame 18.
     */
    private static int unlockMask;
    /**
     * When the list holds a single item, the screen 18 arrows never switch to their pressed
     * frames.
     */
    private static int listSize;
    private static int raceCount;
    private static int[] borderColors;
    private static int cupIndex;
    /**
     * Row of the screen 2 table drawn with the highlight lines and a highlighted divider.
     */
    private static int highlightRow;
    /**
     * Id per cursor column of screen 8, put on element 8 as it follows the cursor.
     */
    private static short[] difficultyIcons;
    /**
     * Track selection index on screen 21. Divided by 6 it gives the page, and pages 0 and 8 hide
     * the left and right page arrows.
     */
    private static int trackCursor;
    private static int[][] trackGrid;
    private static int tabIndex;
    private static boolean mapReady;
    /**
     * prizeType picks the prize title string (776 + prizeType) and the row of prizeValues.
     * prizeState 0 shows arrows 43 and 44 and element 42, while a nonzero value shows element 40
     * instead.
     */
    private static int prizeType;
    private static int prizeState;
    private static int[][] prizeValues;
    private static int[][] upgradeTable;
    private static boolean markersReady;
    private static boolean backdropReady;
    static boolean showBonus;
    /**
     * Horizontal scroll added to the best-lap value on screen 14; the value is clipped to its
     * element box.
     */
    private static int scrollX;
    private static int[] nextLinks;
    private static int[][] premiumTable;
    private static int[] prevLinks;
    public static boolean demoMode;
    private static int[] lineWidths;
    private static int[] tuneLevels;
    static final int speedLimit;
    static final int timeLimit;
    private static String helpText;
    /**
     * Vertical scroll of the help text. At 59 the up arrow is hidden, and at 219 minus the wrapped
     * text height the down arrow is hidden.
     */
    private static int helpScroll;
    /**
     * Shared scratch buffer that formatRecord and formatPower leave their text in and drawElement
     * reads right away, so its contents last only until the next such call.
     */
    private static StringBuffer textBuffer;
    private static int currentTrack;
    /**
     * Length of the screen 1 car transition; the middle car is interpolated at half this time.
     */
    private static int transitionTime;
    /**
     * Duration and progress of the slideMode 4 preview reveal; the revealed width is interpolated
     * from revealTime - revealElapsed out of revealTime.
     */
    private static int revealTime;
    private static int revealElapsed;
    /**
     * Garage carousel mode. Mode 0 moves the side cars by +slideY and the middle car by -slideY,
     * and mode 1 does the reverse. Modes 2 and 3 hide most overlays and draw the cars at y 185.
     * Mode 4 draws a clipped preview over the middle car.
     */
    private static int slideMode;
    private static int slideX;
    private static int slideY;
    /**
     * Slot numbers in display order, slotCount of them; screen 1 compares each shown entry with
     * selectedSlot to pick the lit indicator frame.
     */
    private static int[] slotOrder;
    private static int slotCount;
    private static Sprite[] fonts;
    static Sprite[] sprites;
    static int rankValue;
    static byte fontStyle;
    private static int[][] menuRows;
    private static int[][] menuCols;
    private static int[][] menuLinks;
    private static int[][] menuTargets;
    private static int[][][] trackPaths;
    private static int[] recordTimes;
    /**
     * Angle for the gauge needle on screen 12, passed to GameCanvas.cos and sin.
     */
    private static int needleAngle;
    static boolean showPrices;
    /**
     * Selects the unit texts: string 66 or 68 after top speed, 72 or 73 after power, and the
     * acceleration label 0-100 or 0-62.
     */
    private static boolean metricUnits;
    private static String statusText;
    private static short[] elementBuffer;
    /**
     * When set, garage element 50 shows a progress bar instead of the speed and tune text.
     */
    private static boolean showGauge;
    /**
     * Layout arrays indexed by screen and element index. Position 0 is a kind code, 2 and 3 are x
     * and y, and 5 and 6 are width and height. Position 7 is a frame and 8 an id, except that kind
     * 7 keeps a second point there. Position 9 holds alignment bits: 8 for right, 1 for centred
     * and 4 for left.
     */
    private static short[][][] layouts;
    /**
     * Working element that loadElement prepares and drawCommand receives. drawElement edits it in
     * between, and a later loadElement call starts again from the layout values.
     */
    private static short[] element;
    /**
     * When set, drawElement replaces the loaded position with overrideX and overrideY, and for
     * kind-7 elements also entries 7 and 8 with overrideX2 and overrideY2.
     */
    private static boolean overridePos;
    private static short overrideX;
    private static short overrideY;
    private static short overrideX2;
    private static short overrideY2;
    private static byte[] unlockFlags;
    /**
     * Per-car values indexed by car id. Screen 17 shows the current car's value minus baseValue,
     * and a value of 70 gives garage mode 7 its own action icon.
     */
    private static int[] carValues;
    private static int baseValue;

    /** Draws one element of a screen layout, adding the extras that some elements need. */
    private static void drawElement(int screen, int index) {
        // Everything below edits element, while the kind switch and the price label read the
        // untouched layout entry.
        loadElement(screen, index);
        // The override comes before any per-screen offsets, so cursor and scroll shifts add onto
        // the overridden position. Branches that call loadElement again, such as the slot row on
        // screen 1 and the swatch list, start from the layout values instead.
        if (overridePos) {
            element[2] = overrideX;
            element[3] = overrideY;
            if (element[0] == 7) {
                element[7] = overrideX2;
                element[8] = overrideY2;
            }
        }
        short[] layout;
        // The kind is taken from the layout table, and the kind-9 price label reads its x and y
        // from there too, so overridePos does not move it.
        switch ((layout = layouts[screen][index])[0]) {
            case 9:
                // The label is skipped in states 49 and 51 to 53 and outside garage modes 1 to 5,
                // and it is shown only when hasCar reports a car for the selected slot.
                if (state != 49 && state != 51 && state != 52 && state != 53) {
                    switch (garageMode) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            {
                                short x = layout[2];
                                short y = layout[3];
                                int carId;
                                if (hasCar(carId = garageData[selectedSlot * 14 + 2])) {
                                    drawElementFrame(layout, element);
                                    int textX = 0;
                                    String priceText;
                                    int iconWidth;
                                    if (isPremium(carId)) {
                                        priceText = new StringBuffer().append("\\3").append(GameCanvas.numberText(priceLarge)).toString();
                                        iconWidth = sprites[35].frameWidth(32);
                                    } else {
                                        priceText = new StringBuffer().append("\\3").append(GameCanvas.numberText(priceSmall)).toString();
                                        iconWidth = sprites[35].frameWidth(27);
                                    }
                                    // Total width is text plus icon plus a 5-pixel gap, and the
                                    // alignment bits place it in the layout width. For a box 100
                                    // wide and a total of 60, bit 8 starts it at x + 40, bit 1 at
                                    // x + 20 and bit 4 at x. With none of these bits, textX stays
                                    // 0.
                                    int totalWidth = textWidth(1, priceText) + iconWidth + 5;
                                    short height = layout[6];
                                    short align;
                                    if (((align = layout[9]) & 8) != 0) {
                                        textX = x + layout[5] - totalWidth;
                                    } else if ((align & 1) != 0) {
                                        textX = x + (layout[5] - totalWidth) / 2;
                                    } else if ((align & 4) != 0) {
                                        textX = x;
                                    }
                                    // The two icon frames sit at different heights, 3 and 5 pixels
                                    // below the top of the box.
                                    if (isPremium(carId)) {
                                        sprites[35].drawFrame(GameCanvas.graphics, 32, textX, y + 3, 0);
                                    } else {
                                        sprites[35].drawFrame(GameCanvas.graphics, 27, textX, y + 5, 0);
                                    }
                                    // The loaded element's kind becomes 6 here, so anything that
                                    // reads element later in this call sees kind 6 rather than 9.
                                    element[0] = 6;
                                    // The text is anchored at the vertical middle of the box,
                                    // after the icon and the same 5-pixel gap counted in the
                                    // width.
                                    drawText(1, priceText, textX + iconWidth + 5, y + height / 2, 6);
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        // Second dispatch, by screen and index. A branch that returns has drawn the element; a
        // break ends the call with nothing more drawn for it, which is how conditional elements
        // are hidden.
        switch (screen) {
            case 0:
                if (index == 5) {
                    // Scroll arrows switch to their pressed frames 45 and 46 while the matching
                    // direction is held.
                    if (upPressed()) {
                        element[7] = 45;
                    }
                    drawCommand(screen, element);
                    return;
                }
                if (index == 6) {
                    if (downPressed()) {
                        element[7] = 46;
                    }
                    drawCommand(screen, element);
                    return;
                }
                break;
            case 1:
                if (index == 3) {
                    // A side car is drawn only when prevSlot or nextSlot returns a slot other than
                    // -1 and other than the current one, so a single-slot garage shows just the
                    // middle car.
                    int prev;
                    if ((prev = prevSlot(selectedSlot)) != -1 && prev != selectedSlot) {
                        drawCar(prev, -30 + slideX, 218 + slideY);
                        return;
                    }
                    break;
                }
                if (index == 4) {
                    // The middle car is interpolated between the previous car's spot (-30, 218)
                    // and the next car's (270, 231) at half of transitionTime, and slideX and
                    // slideY shift all three cars together.
                    int carX = interpolate(-30, 270, transitionTime / 2, transitionTime, false);
                    int carY = interpolate(218, 231, transitionTime / 2, transitionTime, false);
                    drawCar(selectedSlot, carX + slideX, carY + slideY);
                    return;
                }
                if (index == 5) {
                    int next;
                    if ((next = nextSlot(selectedSlot)) != -1 && next != selectedSlot) {
                        drawCar(next, 270 + slideX, 231 + slideY);
                        return;
                    }
                    break;
                }
                if (index == 9) {
                    int prev;
                    if ((prev = prevSlot(selectedSlot)) != -1 && prev != selectedSlot) {
                        drawCommand(screen, element);
                    }
                    return;
                }
                if (index == 10) {
                    int next;
                    if ((next = nextSlot(selectedSlot)) != -1 && next != selectedSlot) {
                        drawCommand(screen, element);
                    }
                    return;
                }
                if (index == 11) {
                    // Draws up to seven slot indicators from consecutive layout entries starting
                    // at 11. With fewer slots, the start entry moves on by (7 - slotCount) / 2,
                    // and an odd difference adds 13 pixels. For example, 4 slots use entries 12 to
                    // 15, each shifted 13 pixels.
                    int visibleCount = 7;
                    int shift = 0;
                    if (slotCount < 7) {
                        index += (7 - slotCount) / 2;
                        visibleCount = slotCount;
                        if ((7 - slotCount) % 2 == 1) {
                            shift = 13;
                        }
                    }
                    int slot = 0;
                    while (slot < visibleCount) {
                        // Each indicator reloads its own entry, so the shift added to one does not
                        // carry over to the next.
                        loadElement(screen, index);
                        element[2] += shift;
                        if (slotOrder[slot + slotScroll] == selectedSlot) {
                            element[7] = 28;
                        } else {
                            element[7] = 27;
                        }
                        drawCommand(screen, element);
                        slot++;
                        index++;
                    }
                    return;
                }
                if (index == 18) {
                    // Offset 11 of the slot record is formatted into textBuffer and drawn from
                    // there.
                    formatRecord(garageData[selectedSlot * 14 + 11]);
                    drawCommandText(textBuffer.toString(), element);
                    return;
                }
                if (index == 19) {
                    setParam(0, carNumberText());
                    drawCommand(screen, element);
                    return;
                }
                if (index == 20) {
                    // A band across the full 240-pixel width: a translucent fill over the
                    // element's height, a progress bar at its vertical middle and a line on each
                    // edge. With y 200 and height 20, the bar is centred at 210.
                    short top;
                    int bottom = (top = element[3]) + element[6];
                    fillTranslucent(GameCanvas.graphics, 0, top, 240, bottom - top, 1073741824);
                    drawProgressBar((top + bottom) / 2);
                    GameCanvas.setColor(-65536);
                    GameCanvas.drawLine(0, top, 240, top);
                    GameCanvas.drawLine(0, bottom, 240, bottom);
                    return;
                }
                if (index == 24) {
                    // A zero power, acceleration or top speed is shown as a dash instead of a
                    // number and unit.
                    if (enginePower() != 0) {
                        formatPower(enginePower(), true);
                    } else {
                        textBuffer.setLength(0);
                        textBuffer.append('-');
                    }
                    drawCommandText(textBuffer.toString(), element);
                    return;
                }
                if (index == 25) {
                    String accelText;
                    if (accelTime() != 0) {
                        accelText = new StringBuffer().append("0-100=").append(accelTimeText()).append(" ").append(getString(65)).toString();
                    } else {
                        accelText = "-";
                    }
                    drawCommandText(accelText, element);
                    return;
                }
                if (index == 26) {
                    String speedText;
                    if (topSpeed() != 0) {
                        speedText = new StringBuffer().append(topSpeedText()).append(" ").append(getString(66)).toString();
                    } else {
                        speedText = "-";
                    }
                    drawCommandText(speedText, element);
                    return;
                }
                break;
            case 2:
                if (index == 10) {
                    // Six table rows, each 84 by 19 pixels at x 75, placed 2 pixels below the y of
                    // layout entries 17 to 22. Ordinary rows get a top line and a divider at x 99.
                    // The highlighted row and row 5 get a double top line in other colors, and of
                    // these only the highlighted row keeps a divider.
                    for (int row = 0; row <= 5; row++) {
                        int rowY = 76 + layouts[screen][row + 17][3] - 74;
                        fillTranslucent(GameCanvas.graphics, 75, rowY, 84, 19, 1080321636);
                        if (row != highlightRow && row != 5) {
                            drawColoredLine(GameCanvas.graphics, 75, rowY, 158, rowY, 10789540);
                            drawColoredLine(GameCanvas.graphics, 99, rowY, 99, rowY + 19 - 1, 10789540);
                        } else if (row == 5) {
                            drawColoredLine(GameCanvas.graphics, 75, rowY, 158, rowY, 16776960);
                            drawColoredLine(GameCanvas.graphics, 75, rowY + 1, 158, rowY + 1, 16711680);
                        } else {
                            drawColoredLine(GameCanvas.graphics, 75, rowY, 158, rowY, 16776960);
                            drawColoredLine(GameCanvas.graphics, 75, rowY + 1, 158, rowY + 1, 16711680);
                            drawColoredLine(GameCanvas.graphics, 99, rowY, 99, rowY + 19 - 1, 16776960);
                        }
                    }
                    return;
                }
                break;
            case 3:
                if (index == 6) {
                    // The map and markers are clipped to the 240 by 160 area from y 18, then the
                    // clip returns to the full screen before the element is drawn over them. This
                    // branch does not return; it ends at the break below.
                    GameCanvas.setClip(0, 18, 240, 160);
                    drawTrackMap();
                    drawTrackMarkers();
                    GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                    drawCommand(screen, element);
                }
                if (index == 10) {
                    // The loading animation is repositioned before each draw.
                    loadingAnim.setPosition(120, 235);
                    loadingAnim.draw();
                    drawCommand(screen, element);
                    return;
                }
                break;
            case 6:
                if (index == 12) {
                    setParam(0, String.valueOf(raceCount));
                    drawCommand(screen, element);
                    return;
                }
                break;
            case 8:
                if (index >= 3 && index <= 4) {
                    // Of the two buttons, the one at the cursor gets frame 1 and the other frame
                    // 0. For entries 5 and 6, the one away from the cursor instead moves one frame
                    // past its layout frame.
                    if (index - 3 == cursor) {
                        element[7] = 1;
                    } else {
                        element[7] = 0;
                    }
                    drawCommand(screen, element);
                    return;
                }
                if (index >= 5 && index <= 6) {
                    if (index - 5 != cursor) {
                        element[7]++;
                    }
                    drawCommand(screen, element);
                    return;
                }
                if (index == 10) {
                    // Entries 10 and 8 follow the cursor by the horizontal distance between entry
                    // 5 and entry 5 + cursor. If entry 6 sits 40 pixels right of entry 5, cursor 1
                    // moves them 40 pixels.
                    element[2] += layouts[screen][5 + cursor][2] - layouts[screen][5][2];
                    drawCommand(screen, element);
                    return;
                }
                if (index == 11) {
                    // Left and right arrows take frames 43 and 44 while either of their two key
                    // codes is held.
                    if (GameCanvas.isKeyDown(10) || GameCanvas.isKeyDown(3)) {
                        element[7] = 43;
                    }
                    drawCommand(screen, element);
                    return;
                }
                if (index == 12) {
                    if (GameCanvas.isKeyDown(12) || GameCanvas.isKeyDown(4)) {
                        element[7] = 44;
                    }
                    drawCommand(screen, element);
                    return;
                }
                if (index == 8) {
                    element[2] += layouts[screen][5 + cursor][2] - layouts[screen][5][2];
                    element[8] = difficultyIcons[cursor];
                    drawCommand(screen, element);
                    return;
                }
                break;
            case 9:
                if (index == 4) {
                    // Cast back to short because the element stores shorts.
                    element[8] = (short) (357 + titleOffset);
                    drawCommand(screen, element);
                    return;
                }
                if (index == 7) {
                    if (GameCanvas.isKeyDown(10) || GameCanvas.isKeyDown(3)) {
                        element[7] = 43;
                    }
                    drawCommand(screen, element);
                    return;
                }
                if (index == 8) {
                    if (GameCanvas.isKeyDown(12) || GameCanvas.isKeyDown(4)) {
                        element[7] = 44;
                    }
                    drawCommand(screen, element);
                    return;
                }
                break;
            case 11:
                if (index == 3) {
                    // The state picks the string id shown by element 3; states not listed keep the
                    // id from the layout.
                    switch (state) {
                        case 5:
                            element[8] = 2237;
                            break;
                        case 6:
                            element[8] = 2061;
                            break;
                        case 7:
                            element[8] = 2059;
                            break;
                        case 8:
                            element[8] = 2060;
                            break;
                        case 24:
                            element[8] = 2048;
                            break;
                        case 25:
                            element[8] = 2050;
                            break;
                        case 26:
                            element[8] = 2051;
                            break;
                        case 37:
                            element[8] = 2060;
                            break;
                        case 38:
                            element[8] = 2239;
                            break;
                        default:
                            break;
                    }
                    drawCommand(screen, element);
                    return;
                }
                if (index == 4) {
                    // Element 4 is drawn only in state 38.
                    if (state == 38) {
                        drawCommand(screen, element);
                        return;
                    }
                    break;
                }
                // Vertical arrows use the pressed frame while held and get a y per state group. In
                // state 26 they are hidden, and elements 10 and 11 show horizontal arrows instead.
                if (index == 8) {
                    if (GameCanvas.isKeyDown(8) || GameCanvas.isKeyDown(1)) {
                        element[7] = 45;
                    }
                    switch (state) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 37:
                            // Arrow pair positions: 140 and 193 for states 5 to 8 and 37, 115 and
                            // 218 for state 25, and 150 and 203 for state 38.
                            element[3] = 140;
                            break;
                        case 25:
                            element[3] = 115;
                            break;
                        case 38:
                            element[3] = 150;
                            break;
                        default:
                            break;
                    }
                    if (state != 26) {
                        drawCommand(screen, element);
                        return;
                    }
                    break;
                }
                if (index == 9) {
                    if (GameCanvas.isKeyDown(14) || GameCanvas.isKeyDown(2)) {
                        element[7] = 46;
                    }
                    switch (state) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 37:
                            element[3] = 193;
                            break;
                        case 25:
                            element[3] = 218;
                            break;
                        case 38:
                            element[3] = 203;
                            break;
                        default:
                            break;
                    }
                    if (state != 26) {
                        drawCommand(screen, element);
                        return;
                    }
                    break;
                }
                if (index == 10) {
                    if (state == 26) {
                        if (GameCanvas.isKeyDown(10) || GameCanvas.isKeyDown(3)) {
                            element[7] = 43;
                        }
                        drawCommand(screen, element);
                        return;
                    }
                    break;
                }
                if (index == 11 && state == 26) {
                    if (GameCanvas.isKeyDown(12) || GameCanvas.isKeyDown(4)) {
                        element[7] = 44;
                    }
                    drawCommand(screen, element);
                    return;
                }
                break;
            case 12:
                if (index == 15) {
                    // The needle runs 19 pixels from the element's x and y along needleAngle: cos
                    // and sin are multiplied by 19 in fixed point and brought back with fromFixed.
                    // Four lines from the centre and its right, lower and diagonal neighbours make
                    // the needle two pixels thick at the hub.
                    short centerX = element[2];
                    short centerY = element[3];
                    int tipX = centerX + GameCanvas.fromFixed(GameCanvas.cos(needleAngle) * 19);
                    int tipY = centerY + GameCanvas.fromFixed(GameCanvas.sin(needleAngle) * 19);
                    GameCanvas.setColor(16711680);
                    GameCanvas.drawLine(centerX, centerY, tipX, tipY);
                    GameCanvas.drawLine(centerX, centerY + 1, tipX, tipY);
                    GameCanvas.drawLine(centerX + 1, centerY, tipX, tipY);
                    GameCanvas.drawLine(centerX + 1, centerY + 1, tipX, tipY);
                    return;
                }
                break;
            case 14:
                if (index == 2) {
                    // Elements 2 and 3 are alternatives: altLayout shows 3 and hides 2, and
                    // element 13 is also skipped under altLayout.
                    if (!altLayout) {
                        drawCommand(screen, element);
                        return;
                    }
                    break;
                }
                if (index == 3) {
                    if (altLayout) {
                        drawCommand(screen, element);
                        return;
                    }
                    break;
                }
                if (index == 6) {
                    // Element 6 is replaced by the backdrop and its border instead of a command.
                    drawBackdrop();
                    drawBorder();
                    return;
                }
                if (index == 9) {
                    // Draws the box, then the best-lap value clipped to the box, placed 33 pixels
                    // left of it plus scrollX. A locked track gets a translucent cover and frame 0
                    // of sprite 38 at the box centre.
                    drawCommand(screen, element);
                    short x = element[2];
                    short y = element[3];
                    short width = element[5];
                    short height = element[6];
                    GameCanvas.setClip(x, y, width, height);
                    int valueX = x - 33 + scrollX;
                    drawValue(42, bestLapTime(), 0L, valueX, y, 0);
                    resetClip();
                    if (isLocked(currentTrack)) {
                        short lockX = element[2];
                        fillTranslucent(GameCanvas.graphics, lockX, y, width, height, 2130706432);
                        drawSprite(38, 0, lockX + width / 2, y + height / 2, 0);
                    }
                    return;
                }
                if (index == 12) {
                    if (isLocked(currentTrack)) {
                        drawCommand(screen, element);
                        return;
                    }
                    break;
                }
                if (index == 13 && !altLayout) {
                    short top;
                    int bottom = (top = element[3]) + element[6];
                    fillTranslucent(GameCanvas.graphics, 0, top, 240, bottom - top, 1073741824);
                    // Same band as screen 1 element 20, except that track 9 gets no progress bar.
                    if (currentTrack != 9) {
                        drawProgressBar((top + bottom) / 2);
                    }
                    GameCanvas.setColor(-65536);
                    GameCanvas.drawLine(0, top, 240, top);
                    GameCanvas.drawLine(0, bottom, 240, bottom);
                    return;
                }
                break;
            case 15:
                if (index == 16) {
                    // The frame is optionFrames[cursor * 3], plus one when optionToggled is set;
                    // cursor 2 toggled reads entry 7.
                    int frame = cursor * 3;
                    if (optionToggled) {
                        frame++;
                    }
                    element[7] = optionFrames[frame];
                    element[8] = (short) optionIcon;
                    drawCommand(screen, element);
                    return;
                }
                if (index >= 5 && index <= 8) {
                    // Entries 5 to 8 light the one at the cursor with frame 1, and entries 9 to 12
                    // step the others one frame past their layout frame.
                    if (index - 5 == cursor) {
                        element[7] = 1;
                    }
                    drawCommand(screen, element);
                    return;
                }
                if (index >= 9 && index <= 12) {
                    if (index - 9 != cursor) {
                        element[7]++;
                    }
                    drawCommand(screen, element);
                    return;
                }
                if (index == 15) {
                    // Entries 15 and 13 follow the cursor by the offset between entry 9 and entry
                    // 9 + cursor. Entry 13 also takes the third optionFrames entry of that column
                    // as its id.
                    element[2] += layouts[screen][9 + cursor][2] - layouts[screen][9][2];
                    drawCommand(screen, element);
                    return;
                }
                if (index == 13) {
                    element[2] += layouts[screen][9 + cursor][2] - layouts[screen][9][2];
                    element[8] = optionFrames[cursor * 3 + 2];
                    drawCommand(screen, element);
                    return;
                }
                if (index == 17) {
                    if (GameCanvas.isKeyDown(10) || GameCanvas.isKeyDown(3)) {
                        element[7] = 43;
                    }
                    drawCommand(screen, element);
                    return;
                }
                if (index == 18) {
                    if (GameCanvas.isKeyDown(12) || GameCanvas.isKeyDown(4)) {
                        element[7] = 44;
                    }
                    drawCommand(screen, element);
                    return;
                }
                if (index == 20) {
                    // Hint arrows and the extra option are drawn only when their flags or
                    // hasExtraOption allow it.
                    if (showHintLeft) {
                        drawCommand(screen, element);
                        return;
                    }
                    break;
                }
                if (index == 21) {
                    if (showHintRight) {
                        drawCommand(screen, element);
                        return;
                    }
                    break;
                }
                if (index == 22 && hasExtraOption()) {
                    drawCommand(screen, element);
                    return;
                }
                break;
            case 16:
                if (index == 3) {
                    if (state == 19 || state == 20) {
                        // States 19 and 20 replace the id of element 3 with 60.
                        element[8] = 60;
                    }
                    drawCommand(screen, element);
                    return;
                }
                if (index == 7) {
                    if (upPressed()) {
                        element[7] = 45;
                    }
                    drawCommand(screen, element);
                    return;
                }
                if (index == 8) {
                    if (downPressed()) {
                        element[7] = 46;
                    }
                    // The down arrow sits 20 pixels lower than 146 for each row after the first.
                    // State 19 with modeCount 4 gives 3 rows and y 186, while state 22 counts the
                    // rows from the length of extraModeIds.
                    if (state == 19) {
                        int lastMode = modeCount - 1;
                        element[3] = (short) (146 + 20 * (lastMode - 1));
                    } else if (state == 22) {
                        element[3] = (short) (146 + 20 * (extraModeIds.length - 1));
                    }
                    drawCommand(screen, element);
                    return;
                }
                break;
            case 17:
                if (index == 11) {
                    // Parameter 0 shows the current car's value above baseValue.
                    setParam(0, GameCanvas.numberText(carValues[currentCarId()] - baseValue));
                    drawCommand(screen, element);
                    return;
                }
                break;
            case 18:
                if (index >= 10 && index <= 12) {
                    // Elements 10 to 12 move with the list by listRowHeight per scroll step, and
                    // upward by scrollOffset during scroll directions 3 and 4.
                    element[3] += listRowHeight * listScroll;
                    if (scrollDir == 4 || scrollDir == 3) {
                        element[3] -= scrollOffset;
                    }
                    drawCommand(screen, element);
                    return;
                }
                if (index >= 14 && index <= 16) {
                    if (scrollDir == 2 || scrollDir == 1) {
                        element[3] += scrollOffset;
                    }
                    // Item frames come in groups of three: item * 3 normally, +1 at the cursor and
                    // +2 when the unlock bit is clear, and the locked case wins over the cursor.
                    // Item 4 locked gives frame 14; unlocked at the cursor it gives 13.
                    int item = listTop + index - 14;
                    element[7] = (short) (item * 3);
                    if (!isBitSet(unlockMask, item)) {
                        element[7] += 2;
                    } else if (item == cursor) {
                        element[7]++;
                    }
                    drawCommand(screen, element);
                    return;
                }
                if (index >= 17 && index <= 19) {
                    if (scrollDir == 2 || scrollDir == 1) {
                        element[3] += scrollOffset;
                    }
                    int item = listTop + index - 17;
                    // Item icons come from itemIcon and switch to frame 18 while the item is
                    // locked.
                    element[8] = (short) itemIcon(listTop + index - 17);
                    if (!isBitSet(unlockMask, item)) {
                        element[7] = 18;
                    }
                    drawCommand(screen, element);
                    return;
                }
                if (index == 22) {
                    // The clip height grows with the cursor as 195 * cursor / 18 + 50 in integer
                    // arithmetic, so cursor 9 reveals 147 pixels of element 22, and element 25
                    // moves down 97 pixels with it.
                    GameCanvas.setClip(0, 0, 240, 195 * cursor / 18 + 50);
                    drawCommand(screen, element);
                    resetClip();
                    return;
                }
                if (index == 23) {
                    // With a one-item list the arrows stay in their normal frames.
                    if ((GameCanvas.isKeyDown(8) || GameCanvas.isKeyDown(1)) && listSize != 1) {
                        element[7] = 45;
                    }
                    drawCommand(screen, element);
                    return;
                }
                if (index == 24) {
                    if ((GameCanvas.isKeyDown(14) || GameCanvas.isKeyDown(2)) && listSize != 1) {
                        element[7] = 46;
                    }
                    drawCommand(screen, element);
                    return;
                }
                if (index == 25) {
                    int barOffset = 195 * cursor / 18;
                    element[3] += barOffset;
                    drawCommand(screen, element);
                    return;
                }
                break;
            case 20:
                if (index == 25) {
                    drawBackdrop();
                    drawBorder();
                    return;
                }
                if (index == 33) {
                    // The tab marker moves by the distance from tab entry 15 to entry 15 +
                    // tabIndex and sits 2 pixels lower than its layout.
                    element[2] += layouts[screen][15 + tabIndex][2] - layouts[screen][15][2];
                    element[3] += 2;
                    drawCommand(screen, element);
                    return;
                }
                if (index == 45) {
                    // The left tab arrow is hidden at tab 0 and the right one at tab 4.
                    if (tabIndex != 0) {
                        if (GameCanvas.isKeyDown(10) || GameCanvas.isKeyDown(3)) {
                            element[7] = 43;
                        }
                        drawCommand(screen, element);
                        return;
                    }
                    break;
                }
                if (index == 46 && tabIndex != 4) {
                    if (GameCanvas.isKeyDown(12) || GameCanvas.isKeyDown(4)) {
                        element[7] = 44;
                    }
                    drawCommand(screen, element);
                    return;
                }
                break;
            case 21:
                if (index == 2) {
                    if (altLayout) {
                        drawCommand(screen, element);
                        return;
                    }
                    break;
                }
                if (index == 17) {
                    // trackCursor / 6 is the page: cursor 13 is page 2 and shows both arrows. Page
                    // 0 hides the left arrow and page 8 the right. Both branches return, so a
                    // hidden arrow draws nothing.
                    if (trackCursor / 6 != 0) {
                        if (GameCanvas.isKeyDown(10) || GameCanvas.isKeyDown(3)) {
                            element[7] = 43;
                        }
                        drawCommand(screen, element);
                    }
                    return;
                }
                if (index == 18) {
                    if (trackCursor / 6 != 8) {
                        if (GameCanvas.isKeyDown(12) || GameCanvas.isKeyDown(4)) {
                            element[7] = 44;
                        }
                        drawCommand(screen, element);
                    }
                    return;
                }
                if (index == 8) {
                    // Draws the element, then two full-width lines at its top and bottom edges.
                    short top = element[3];
                    int bottom = element[3] + element[6];
                    drawCommand(screen, element);
                    GameCanvas.setColor(-4868683);
                    GameCanvas.drawLine(0, top, 240, top);
                    GameCanvas.drawLine(0, bottom, 240, bottom);
                    return;
                }
                break;
            case 22:
                // Award badges 23 to 27 each depend on isAwarded for index - 23; the case ends at
                // a break, so a badge that is not awarded draws nothing.
                for (int award = 0; award <= 4; award++) {
                    if (index == award + 23 && isAwarded(award)) {
                        drawCommand(screen, element);
                    }
                }
                break;
            case 23:
                if (index == 34) {
                    // The rank is drawn at fixed coordinates instead of the element. The code then
                    // reaches the element 35 check, which does not match index 34.
                    drawRank(rankValue, 182, 98);
                }
                if (index == 35 && isCompleted(cupIndex)) {
                    drawCommand(screen, element);
                    return;
                }
                break;
            case 24:
                if (index == 24) {
                    // Element 24 is drawn in every slide mode and state.
                    drawCommand(screen, element);
                    return;
                }
                if (index == 40) {
                    // Side cars stand at x -45 and 285 and the middle car at 120, all moved by
                    // slideX. Modes 0 and 1 add the vertical slide described for slideMode; the
                    // other modes keep y 185.
                    if (slideMode != 3 && slideMode != 2) {
                        int prev;
                        if ((prev = prevSlot(selectedSlot)) != -1 && prev != selectedSlot) {
                            int offset = 0;
                            if (slideMode == 0) {
                                offset = -slideY;
                            } else if (slideMode == 1) {
                                offset = slideY;
                            }
                            drawCar(prev, -45 + slideX, 185 - offset);
                            return;
                        }
                        break;
                    }
                    int prev;
                    if ((prev = prevSlot(selectedSlot)) != -1 && prev != selectedSlot) {
                        drawCar(prev, -45 + slideX, 185);
                        return;
                    }
                    break;
                }
                if (index == 41) {
                    if (slideMode != 3 && slideMode != 2) {
                        int offset = 0;
                        if (slideMode == 0) {
                            offset = -slideY;
                        } else if (slideMode == 1) {
                            offset = slideY;
                        }
                        drawCar(selectedSlot, 120 + slideX, offset + 185);
                        // The badge is drawn only outside modes 2 and 3.
                        drawCarBadge(selectedSlot);
                    } else {
                        drawCar(selectedSlot, 120 + slideX, 185);
                    }
                    // In mode 4, the preview frame is drawn over the car, clipped to the bounds of
                    // sprite frame 0. Its width is interpolated between 0 and the full frame width
                    // from revealTime - revealElapsed out of revealTime.
                    if (slideMode == 4) {
                        int offsetX = sprites[carSpriteIndex()].frameOffsetX(0);
                        int offsetY = sprites[carSpriteIndex()].frameOffsetY(0);
                        int width = sprites[carSpriteIndex()].frameWidth(0);
                        int height = sprites[carSpriteIndex()].frameHeight(0);
                        int revealWidth = interpolate(0, width, revealTime - revealElapsed, revealTime, false);
                        GameCanvas.setClip(offsetX + 120 + slideX, offsetY + 185 + slideY, revealWidth, height);
                        drawCarPreview(selectedSlot, previewFrame, 120 + slideX, 185 + slideY);
                        resetClip();
                        return;
                    }
                    break;
                }
                if (index == 42) {
                    if (slideMode != 3 && slideMode != 2) {
                        int next;
                        if ((next = nextSlot(selectedSlot)) != -1 && next != selectedSlot) {
                            int offset = 0;
                            if (slideMode == 0) {
                                offset = slideY;
                            } else if (slideMode == 1) {
                                offset = -slideY;
                            }
                            drawCar(next, 285 + slideX, offset + 185);
                            return;
                        }
                        break;
                    }
                    int next;
                    if ((next = nextSlot(selectedSlot)) != -1 && next != selectedSlot) {
                        drawCar(next, 285 + slideX, 185);
                        return;
                    }
                    break;
                }
                if (index == 43) {
                    int prev;
                    if ((prev = prevSlot(selectedSlot)) != -1 && prev != selectedSlot) {
                        // Slot arrows show pressed frames 16 and 18 while held, except in state
                        // 18, in paint mode or with input locked. They are hidden in slide modes 2
                        // and 3, in paint mode and in state 18, and with no other slot in that
                        // direction they are not drawn at all.
                        if ((GameCanvas.isKeyDown(10) || GameCanvas.isKeyDown(3)) && state != 18 && !paintMode && !inputLocked) {
                            element[7] = 16;
                        }
                        if (slideMode != 3 && slideMode != 2 && !paintMode && state != 18) {
                            drawCommand(screen, element);
                        }
                    }
                    return;
                }
                if (index == 46) {
                    int next;
                    if ((next = nextSlot(selectedSlot)) != -1 && next != selectedSlot) {
                        if ((GameCanvas.isKeyDown(12) || GameCanvas.isKeyDown(4)) && state != 18 && !paintMode && !inputLocked) {
                            element[7] = 18;
                        }
                        if (slideMode != 3 && slideMode != 2 && !paintMode && state != 18) {
                            drawCommand(screen, element);
                        }
                    }
                    return;
                }
                if (index == 44) {
                    int prev;
                    if ((prev = prevSlot(selectedSlot)) != -1 && prev != selectedSlot) {
                        // The digit labels beside the slot arrows follow the same conditions as
                        // the arrows but have no pressed frame.
                        String label = "4";
                        if (slideMode != 3 && slideMode != 2 && !paintMode && state != 18) {
                            drawCommandText(label, element);
                        }
                    }
                    return;
                }
                if (index == 45) {
                    int next;
                    if ((next = nextSlot(selectedSlot)) != -1 && next != selectedSlot) {
                        String label = "6";
                        if (slideMode != 3 && slideMode != 2 && !paintMode && state != 18) {
                            drawCommandText(label, element);
                        }
                    }
                    return;
                }
                if (index == 47) {
                    int carId = garageData[selectedSlot * 14 + 2];
                    // The upgrade marker needs a slide mode outside 0 to 3 and canUpgrade for the
                    // slot's car.
                    if (slideMode != 3 && slideMode != 2 && slideMode != 0 && slideMode != 1 && canUpgrade(carId)) {
                        drawCommand(screen, element);
                    }
                    return;
                }
                if (index == 48) {
                    // statusIcon supplies the id before the visibility check.
                    element[8] = (short) statusIcon();
                    if (slideMode != 3 && slideMode != 2 && state != 18) {
                        drawCommand(screen, element);
                        return;
                    }
                    break;
                }
                if (index == 49) {
                    if (slideMode != 3 && slideMode != 2) {
                        String numberText = new StringBuffer().append("").append(carNumberText()).toString();
                        if (state != 18) {
                            drawCommandText(numberText, element);
                        }
                        return;
                    }
                    break;
                }
                if (index == 50) {
                    if (slideMode != 3 && slideMode != 2 && state != 18) {
                        // With showGauge, the element becomes a progress bar centred in its box.
                        // Otherwise parameter 0 gets the top speed with its unit, or a dash for
                        // zero speed. Parameter 1 gets the tune level, or a dash when the slot has
                        // no car or the car is not tuned.
                        if (showGauge) {
                            short top;
                            int bottom = (top = element[3]) + element[6];
                            drawProgressBar((top + bottom) / 2);
                            return;
                        }
                        String speedText;
                        if (topSpeed() != 0) {
                            String valueText = new StringBuffer().append(GameCanvas.numberText(topSpeed())).append(" ").toString();
                            if (metricUnits) {
                                speedText = new StringBuffer().append(valueText).append(getString(66)).toString();
                            } else {
                                speedText = new StringBuffer().append(valueText).append(getString(68)).toString();
                            }
                        } else {
                            speedText = "-";
                        }
                        setParam(0, speedText);
                        int carId;
                        String tuneText;
                        if (hasCar(carId = garageData[selectedSlot * 14 + 2]) && isTuned(carId)) {
                            tuneText = new StringBuffer().append("").append(tuneLevel(carId)).toString();
                        } else {
                            tuneText = "-";
                        }
                        setParam(1, tuneText);
                        drawCommand(screen, element);
                        return;
                    }
                    break;
                }
                if (index == 32) {
                    if (hasCar(garageData[selectedSlot * 14 + 2]) && state != 18) {
                        drawCommand(screen, element);
                    }
                    return;
                }
                if (index == 33) {
                    // Action icon per garage mode. Modes 0, 1 and 4 use 352 for an untuned car and
                    // 354 in paint mode. Mode 2 uses 337 or 352, and mode 3 uses 336 or 353. Mode
                    // 7 uses 336 for an untuned car, 338 when carValues is 70, and 354 otherwise.
                    // Other modes keep the layout id.
                    switch (garageMode) {
                        case 0:
                        case 1:
                        case 4:
                            if (!isTuned(garageData[selectedSlot * 14 + 2])) {
                                element[8] = 352;
                                break;
                            }
                            if (paintMode) {
                                element[8] = 354;
                            }
                            break;
                        case 2:
                            if (isTuned(garageData[selectedSlot * 14 + 2])) {
                                element[8] = 337;
                                break;
                            }
                            element[8] = 352;
                            break;
                        case 3:
                            if (!isTuned(garageData[selectedSlot * 14 + 2])) {
                                element[8] = 336;
                                break;
                            }
                            element[8] = 353;
                            break;
                        case 7:
                            {
                                int carId;
                                if (!isTuned(carId = garageData[selectedSlot * 14 + 2])) {
                                    element[8] = 336;
                                    break;
                                }
                                if (carValues[carId] == 70) {
                                    element[8] = 338;
                                    break;
                                }
                                element[8] = 354;
                                break;
                            }
                        default:
                            break;
                    }
                    int carId = garageData[selectedSlot * 14 + 2];
                    // The button is hidden in slide modes 2 and 3, with input locked, for an empty
                    // slot, in state 18 and in garage mode 5.
                    if (slideMode != 3 && slideMode != 2 && !inputLocked && hasCar(carId) && state != 18 && garageMode != 5) {
                        drawCommand(screen, element);
                    }
                    return;
                }
                if (index == 37) {
                    int carId = garageData[selectedSlot * 14 + 2];
                    // Cost line for a slot without a car. Its width is the icon (6 plus frame 35
                    // of sprite 36) plus the money text and string 719. With showBonus it adds a
                    // separator, the bonus icon, a 5-pixel gap and the bonus amount. It starts at
                    // x = 6 + (240 - width) / 2, so a 140-pixel line starts at 56. The note is
                    // drawn even in state 18.
                    if (slideMode != 3 && slideMode != 2 && !hasCar(carId)) {
                        int iconWidth = 6 + sprites[36].frameWidth(35);
                        int cost = costOf(1);
                        int lineWidth = iconWidth
                                + textWidth(1, new StringBuffer().append(formatMoney(cost)).append(" ").append(getString(719)).toString());
                        if (showBonus) {
                            int bonusIconWidth = sprites[35].frameWidth(32);
                            lineWidth = lineWidth + textWidth(1, "    /") + bonusIconWidth + 5 + textWidth(1, formatMoney(5));
                        }
                        if (state != 18) {
                            drawCost(6 + (240 - lineWidth >> 1));
                        }
                        drawCostNote();
                    }
                    return;
                }
                // Entries 3, 9, 11, 12, 14, 15, 17, 18 and 19 skip every special case and reach
                // the generic draw at the end, shown outside slide modes 2 and 3. Any other entry
                // must match one of the branches below, or it is not drawn.
                if (index != 9 && index != 11 && index != 12 && index != 14 && index != 15 && index != 17 && index != 18 && index != 19
                        && index != 3) {
                    // Entries 27 to 31 are shown except in state 18.
                    if (index >= 27 && index <= 31) {
                        if (state != 18) {
                            drawCommand(screen, element);
                            return;
                        }
                        break;
                    }
                    // Entries 10, 13 and 16 skip this block and are drawn as the bars below.
                    if (index != 13 && index != 16 && index != 10) {
                        if (index == 20) {
                            if (slideMode != 3 && slideMode != 2) {
                                textBuffer.setLength(0);
                                String nameText;
                                // A null or empty name is shown as a dash.
                                if (carName() != null && carName().length() != 0) {
                                    nameText = carName();
                                } else {
                                    nameText = "-";
                                }
                                textBuffer.append(nameText);
                                drawCommandText(textBuffer.toString(), element);
                                return;
                            }
                            break;
                        }
                        if (index == 21) {
                            if (slideMode != 3 && slideMode != 2) {
                                if (enginePower() != 0) {
                                    formatPower(enginePower(), false);
                                    setParam(0, textBuffer.toString());
                                    // The unit string id follows metricUnits.
                                    setParam(1, new StringBuffer().append(" ").append(getString(metricUnits ? 72 : 73)).toString());
                                } else {
                                    textBuffer.setLength(0);
                                    textBuffer.append(" -");
                                    setParam(0, textBuffer.toString());
                                    setParam(1, "");
                                }
                                drawCommand(screen, element);
                                return;
                            }
                            break;
                        }
                        if (index == 22) {
                            if (slideMode != 3 && slideMode != 2) {
                                if (accelTime() != 0) {
                                    setParam(0, metricUnits ? "0-100" : "0-62");
                                    // Car id 13 uses the alternative acceleration text.
                                    setParam(1, new StringBuffer().append(" ").append(currentCarId() == 13 ? accelTimeAltText() : accelTimeText()).toString());
                                    setParam(2, new StringBuffer().append(" ").append(getString(65)).toString());
                                } else {
                                    setParam(0, " -");
                                    setParam(1, "");
                                }
                                drawCommand(screen, element);
                                return;
                            }
                            break;
                        }
                        // Swatch list with one entry per frame of the car sprite except the last,
                        // kept only when the color's bit is set in colorMask, and stacked 6 pixels
                        // apart from y 70. The selected color is a 12 by 7 block with marker entry
                        // 56 moved to its row. Other colors get a 10 by 5 block with an outline.
                        if (paintMode && index == 54) {
                            int carId;
                            if (hasCar(carId = garageData[selectedSlot * 14 + 2]) && isTuned(carId)) {
                                int paletteBase = garageData[selectedSlot * 14 + 10];
                                int mask = colorMask();
                                int selectedY = 0;
                                int colorTotal = sprites[carSpriteIndex()].frameTotal - 1;
                                int row = 0;
                                if (colorTotal > 0) {
                                    for (int color = 0; color < colorTotal; color++) {
                                        if (isBitSet(mask, color)) {
                                            GameCanvas.setColor(paintPalette[paletteBase + color]);
                                            if (color == selectedColors[selectedSlot]) {
                                                GameCanvas.fillRect(113, 70 + row * 6 - 1, 12, 7);
                                                loadElement(screen, 56);
                                                element[3] += row * 6;
                                                drawCommand(screen, element);
                                            } else {
                                                GameCanvas.fillRect(114, 70 + row * 6, 10, 5);
                                            }
                                            if (color == selectedColors[selectedSlot]) {
                                                selectedY = 70 + row * 6;
                                            } else {
                                                GameCanvas.setColor(0);
                                                GameCanvas.drawRect(114, 70 + row * 6, 10, 5);
                                            }
                                            row++;
                                        }
                                    }
                                    // A frame goes around the selected swatch after the loop,
                                    // using the y recorded while that swatch was drawn.
                                    GameCanvas.setColor(16181253);
                                    GameCanvas.drawRect(113, selectedY - 1, 12, 7);
                                    int rows = row;
                                    // Scroll arrows 53 and 55 appear only with two or more
                                    // swatches, and 55 moves down to the last one; three swatches
                                    // shift it 12 pixels.
                                    if (row > 1) {
                                        loadElement(screen, 53);
                                        if (GameCanvas.isKeyDown(8) || GameCanvas.isKeyDown(1)) {
                                            element[7] = 45;
                                        }
                                        drawCommand(screen, element);
                                        loadElement(screen, 55);
                                        if (GameCanvas.isKeyDown(14) || GameCanvas.isKeyDown(2)) {
                                            element[7] = 46;
                                        }
                                        element[3] += (rows - 1) * 6;
                                        drawCommand(screen, element);
                                    }
                                }
                            }
                            return;
                        }
                        if (index == 51) {
                            // Outside paint mode, the up arrow takes frame 45 while up is held and
                            // input is accepted, except in slide modes 2 and 3. It is raised by
                            // arrowOffset only while neither direction is active. The down arrow
                            // below mirrors this.
                            if (!paintMode) {
                                if (!GameCanvas.isKeyDown(8) && !GameCanvas.isKeyDown(1) || state == 18 || inputLocked) {
                                    if (!GameCanvas.isKeyDown(14) && !GameCanvas.isKeyDown(2) || state == 18 || inputLocked) {
                                        element[3] -= arrowOffset;
                                    }
                                } else if (slideMode != 3 && slideMode != 2) {
                                    element[7] = 45;
                                }
                                if (state != 18) {
                                    drawCommand(screen, element);
                                    return;
                                }
                            }
                            break;
                        }
                        if (index == 52) {
                            if (!paintMode) {
                                if (!GameCanvas.isKeyDown(14) && !GameCanvas.isKeyDown(2) || state == 18 || inputLocked) {
                                    if (!GameCanvas.isKeyDown(8) && !GameCanvas.isKeyDown(1) || state == 18 || inputLocked) {
                                        element[3] += arrowOffset;
                                    }
                                } else if (slideMode != 3 && slideMode != 2) {
                                    element[7] = 46;
                                }
                                if (state != 18) {
                                    drawCommand(screen, element);
                                    return;
                                }
                            }
                            break;
                        }
                        if (index == 34) {
                            // The two values of pair recordIndex are drawn as plain numbers.
                            drawCommandText(new StringBuffer().append("").append(recordPairs[recordIndex << 1]).toString(), element);
                            return;
                        }
                        if (index == 35) {
                            drawCommandText(new StringBuffer().append("").append(recordPairs[(recordIndex << 1) + 1]).toString(), element);
                            return;
                        }
                        break;
                    }
                    // Each bar fills the whole box with color 0, then draws the fill clipped to
                    // the bar width. Element 10 uses barWidths[0] as stored, while 13 and 16
                    // replace a zero width with 35.
                    if (slideMode != 3 && slideMode != 2) {
                        short x = element[2];
                        short y = element[3];
                        int width = element[5];
                        short height = element[6];
                        GameCanvas.setColor(0);
                        GameCanvas.fillRect(x, y, width, height);
                        if (index == 10) {
                            width = barWidths[0];
                        } else if (index == 13) {
                            if ((width = barWidths[1]) == 0) {
                                width = 35;
                            }
                        } else if (index == 16 && (width = barWidths[2]) == 0) {
                            width = 35;
                        }
                        GameCanvas.setClip(x, y, width, height);
                        GameCanvas.setColor(16711680);
                        GameCanvas.fillRect(x, y, width, height);
                        resetClip();
                        return;
                    }
                    break;
                }
                if (slideMode != 3 && slideMode != 2) {
                    drawCommand(screen, element);
                    return;
                }
                break;
            case 26:
            case 27:
                // Striped backdrop clipped to element 3, made of 16 by 16 tiles from 4 pixels
                // below its top to 4 pixels above its bottom. Even columns start at 220 and odd
                // ones at 145, swapped on odd rows. Each tile loses (bright - dark) / 8 per column
                // for the first eight columns, and the shift of 16 puts the value in the red byte.
                // Column 3 of row 0 gets 145 - 3 * 13 = 106.
                if (screen == 26 && index == 3 || screen == 27 && index == 3) {
                    short x = layouts[screen][3][2];
                    short y = layouts[screen][3][3];
                    short width = layouts[screen][3][5];
                    short height = layouts[screen][3][6];
                    int top = y + 4;
                    int bottom = y + height - 4;
                    GameCanvas.setClip(x, y, width, height);
                    int row = 0;
                    for (int tileY = top; tileY < bottom; tileY += 16) {
                        int column = 0;
                        for (int tileX = 0; tileX < 240; tileX += 16) {
                            int bright = column % 2 == 0 ? 220 : 145;
                            int dark = column % 2 == 0 ? 74 : 39;
                            if (row % 2 == 1) {
                                if (bright == 220) {
                                    bright = 145;
                                    dark = 39;
                                } else {
                                    bright = 220;
                                    dark = 74;
                                }
                            }
                            int step = (bright - dark) / 8;
                            GameCanvas.setColor(bright - Math.min(column, 8) * step << 16);
                            GameCanvas.fillRect(tileX, tileY, 16, 16);
                            column++;
                        }
                        row++;
                    }
                    // Edge strips 4 pixels high run along the top and bottom, starting at 128 and
                    // losing 16 per 16-pixel column, so they reach 0 from the ninth column on.
                    int shade = 0;
                    for (int stripX = 0; stripX < 240; stripX += 16) {
                        GameCanvas.setColor(128 - (Math.min(shade, 8) << 4) << 16);
                        GameCanvas.fillRect(stripX, y, 16, 4);
                        GameCanvas.fillRect(stripX, bottom, 240, 4);
                        shade++;
                    }
                    // The clip is reset to a fixed 240 by 320 area.
                    GameCanvas.setClip(0, 0, 240, 320);
                    return;
                }
                // The prompt blinks through blink(1000) and is hidden while a popup is open;
                // screen 26 uses entry 9 and screen 27 entry 10.
                if ((screen == 26 && index == 9 || screen == 27 && index == 10) && !hasPopup() && blink(1000)) {
                    drawCommand(screen, element);
                    return;
                }
                break;
            case 28:
                if (index == 7) {
                    // The animation is moved only when showSpinner is set; otherwise it draws
                    // where it was last placed.
                    if (showSpinner) {
                        loadingAnim.setPosition(120, 163);
                    }
                    loadingAnim.draw();
                    drawCommand(screen, element);
                    return;
                }
                break;
            case 31:
                {
                    // State 52 is the only state where this screen's arrows can light and where
                    // elements 40 and 42 are drawn.
                    int prizeScreen = state == 52 ? 1 : 0;
                    if (index == 18) {
                        // Element 18 shows in state 52 with a nonzero prizeState, or when
                        // prizeState is 0 and prizeType is 2.
                        if (state == 52 && prizeState != 0 || prizeState == 0 && prizeType == 2) {
                            drawCommand(screen, element);
                            return;
                        }
                        break;
                    }
                    if (index == 16) {
                        drawCommandText(getString(776 + prizeType), element);
                        return;
                    }
                    // Arrows 43 and 44 are drawn while prizeState is 0, then continue to the
                    // visibility code below, which draws nothing more for them.
                    if (index == 43) {
                        if (leftPressed() && prizeScreen != 0) {
                            element[7] = 43;
                        }
                        if (prizeState == 0) {
                            drawCommand(screen, element);
                        }
                    } else if (index == 44) {
                        if (rightPressed() && prizeScreen != 0) {
                            element[7] = 44;
                        }
                        if (prizeState == 0) {
                            drawCommand(screen, element);
                        }
                    } else if (index >= 47 && index <= 50 && prizeType == 2) {
                        short x = element[2];
                        short y = element[3];
                        String valueText = null;
                        int textX = 0;
                        int iconWidth = 0;
                        int slot = 0;
                        while (slot < prizeValues[prizeType].length) {
                            if (index != slot + 47) {
                                slot++;
                                continue;
                            }
                            int value = prizeValues[prizeType][slot];
                            valueText = new StringBuffer().append("\\3").append(GameCanvas.numberText(value)).toString();
                            switch (value) {
                                case 30:
                                    iconWidth = sprites[35].frameWidth(32);
                                    break;
                                case 70:
                                    iconWidth = sprites[35].frameWidth(32);
                                    break;
                                case 1500000:
                                case 4000000:
                                    iconWidth = sprites[35].frameWidth(27);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        int totalWidth = textWidth(1, valueText) + iconWidth + 5;
                        short height = layout[6];
                        short align;
                        if (((align = layout[9]) & 8) != 0) {
                            textX = x + layout[5] - totalWidth;
                        } else if ((align & 1) != 0) {
                            textX = x + (layout[5] - totalWidth) / 2;
                        } else if ((align & 4) != 0) {
                            textX = x;
                        }
                        for (int prize = 0; prize < prizeValues[prizeType].length; prize++) {
                            if (index == prize + 47) {
                                switch (prizeValues[prizeType][prize]) {
                                    case 30:
                                    case 70:
                                        sprites[35].drawFrame(GameCanvas.graphics, 32, textX, y + 3, 0);
                                        drawText(1, valueText, textX + iconWidth + 5, y + height / 2, 6);
                                        break;
                                    case 1500000:
                                    case 4000000:
                                        sprites[35].drawFrame(GameCanvas.graphics, 27, textX, y + 5, 0);
                                        drawText(1, valueText, textX + iconWidth + 5, y + height / 2, 6);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                        }
                    }
                    // Element 40 is visible for a nonzero prizeState and element 42 for zero, and
                    // both only in state 52. Outside that state, entry 8 of the element is
                    // cleared.
                    int visible = 0;
                    switch (index) {
                        case 40:
                            visible = prizeState != 0 ? 1 : 0;
                            break;
                        case 42:
                            visible = prizeState == 0 ? 1 : 0;
                            break;
                        default:
                            break;
                    }
                    if (prizeScreen == 0) {
                        element[8] = 0;
                    }
                    if (visible != 0 && prizeScreen != 0) {
                        drawCommand(screen, element);
                        return;
                    }
                    break;
                }
            case 32:
                if (index == 6) {
                    // At helpScroll 59 the up arrow is not drawn at all.
                    if (helpScroll != 59) {
                        if (upPressed()) {
                            element[7] = 45;
                        }
                        drawCommand(screen, element);
                        return;
                    }
                    break;
                }
                if (index == 7) {
                    // The down arrow's limit is 219 minus the height of helpText wrapped to the
                    // screen width less 10 pixels; with a 300-pixel text it disappears at
                    // helpScroll -81. The text is wrapped again on every draw to get this height.
                    int textHeight = linesHeight(fonts[1].wrapText(helpText, GameCanvas.screenWidth() - 10)[0]);
                    if (helpScroll != 219 - textHeight) {
                        if (downPressed()) {
                            element[7] = 46;
                        }
                        drawCommand(screen, element);
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }
}
