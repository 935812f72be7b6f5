/*
 * Renders data-driven GUI screens: loadScreens reads 36 screens of layout commands into
 * screenLayouts, and drawScreen walks one screen's commands, drawing visible ones through
 * drawCommand and passing hidden ones to handleAction. Each command is a short array whose slot 0
 * is its type, slots 2 and 3 its position and slot 4 its visibility, followed by type-specific
 * fields. Text goes through drawAlignedText, which handles blinking and alignment and chooses
 * single-line, wrapped or digit-glyph drawing; $ codes in text are filled from stringTable. While
 * a screen animates, override values from parallel arrays replace position, alpha, frame and
 * scale, and cursorSprite is shared scratch for loading and for text commands.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Renderable {

    /**
     * Holds 100 in MathUtil's fixed-point form.
     */
    static final int lapLimit = MathUtil.toFixed(100);
    private static int frameCounter2;
    private static int progress;
    private static int[] gridCells;
    private static int[] colors = new int[6];
    private static int[] anchorOffsets = {52, 54};
    private static int[] optionValues;
    private static short[] fontOffsets;
    private static int currentComboX2;
    private static int frameIndex2;
    private static boolean[] flagged;
    static int currentScreen = -1;
    private static int coinCount2;
    private static int cashCount;
    private static int totalDamage2;
    private static int barValue;
    private static int barMax;
    private static short[] tileData;
    private static boolean advanced;
    private static int categoryIndex;
    private static boolean drawn;
    static int fallbackValue;
    private static Sprite[] fonts; // 字体
    static Sprite[] sprites; // 精灵
    static byte bankLevels;
    private static short[] accumulatorValues;
    private static short[] paramsC2;
    private static short[] paramsC;
    private static Image backImage;
    private static int pageMode;
    private static String[] stringTable;
    private static boolean stringsDirty;
    /**
     * Indexed as [screen][command][field]; the outer array needs 36 slots before loadScreens fills
     * it, and field 4 is the visibility flag that setSpriteVisible writes.
     */
    private static short[][][] screenLayouts;
    /**
     * Scratch command buffer reused by loadScreens and the text cases of drawCommand; it must hold
     * 4 plus the longest record's field count, because loading writes into it without a bounds
     * check.
     */
    private static short[] cursorSprite;
    private static boolean hasCursorExt;
    /**
     * Current override values for the command being drawn, copied from the animXs-style arrays in
     * drawScreen and read by drawCommand while hasCursorExt is set.
     */
    private static short animX;
    private static short animY;
    private static short animAlpha;
    private static short animTint;
    private static short animScaleX;
    private static short animScaleY;
    private static short animSpeed;
    private static int animBlend;
    private static short animFrame3;
    private static String[][] screenTexts;
    /**
     * Set whenever a type 1 divider command is drawn.
     */
    private static boolean hasPendingRedraw;
    private static int itemIndex2;
    private static int selectedIndex;
    private static byte[] currentBlob;
    /**
     * Command indices that have animation overrides; drawScreen searches it linearly for each
     * command.
     */
    private static short[] animTargets;
    private static short[] animXs;
    private static short[] animYs;
    private static short[] animAlphas;
    private static short[] animTints;
    private static short[] animScaleXs;
    private static short[] animScaleYs;
    private static short[] animSpeeds;
    private static short[] animFrames;
    /**
     * Per-command override flags: the low 3 bits give the palette, bit 8388608 suppresses drawing,
     * and bit 536870912 stops the frame counter from advancing.
     */
    private static int[] animFlags;
    private static int[] recordValues;

    /**
     * Rewrites the alpha byte of every pixel in each layer of the sprite's first frame set as the
     * source alpha scaled by alphaValue/256, keeping RGB; only the shorter of each layer pair is
     * processed, so alphaData needs at least layerCount rows.
     */
    private static void applyLayerAlpha(int spriteIndex, byte[][] alphaData, int alphaValue) {
        if(spriteIndex < 0){
            return ;
        }
        // Clamps to a byte range so the shifted result stays in the top 8 bits.
        if (alphaValue < 0) {
            alphaValue = 0;
        } else if (alphaValue > 255) {
            alphaValue = 255;
        }
        Sprite sprite = sprites[spriteIndex];
        for (int layerIndex = 0; layerIndex < sprite.layerCount; ++layerIndex) {
            int[] dstLayer = sprite.pixels[0][layerIndex];
            byte[] srcLayer = alphaData[layerIndex];
            int pixelCount = GameCanvas.min(srcLayer.length, dstLayer.length);
            for (int i = 0; i < pixelCount; ++i) {
                // Example: source alpha 255 and alphaValue 128 give (255*128)>>8 = 127 as the new
                // alpha, OR-ed over the RGB kept by the low 24-bit mask.
                dstLayer[i] = (dstLayer[i] & 16777215)
                        | ((((srcLayer[i] & 255) * alphaValue) >> 8) << 24);
            }
        }
    }

    /**
     * Marking the table dirty makes the next drawText or drawWrappedText call expand $ codes.
     */
    private static void setStringEntry(int index, String value) {
        stringTable[index] = value;
        stringsDirty = true;
    }

    // "$0".."$9" and "$A".."$Z" (or lower case) insert string table entries, "$$" inserts a '$'.
    private static String expandStringCodes(String s) {
        // Example: with stringTable[1] = "Bob", "$1x" becomes "Bobx", and "$B" reads entry 11; a $
        // followed by any other character is dropped along with that character, and a $ at the
        // very end is dropped.
        StringBuffer result = new StringBuffer();
        int length = s.length();
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if ('$' == c) {
                if (i >= length - 1) {
                    break;
                }
                c = s.charAt(i + 1);
                if (c == '$') {
                    result.append('$');
                } else if (c >= '0' && c <= '9') {
                    // A null entry is appended as the text "null" by StringBuffer.
                    result.append(stringTable[c - '0']);
                } else if (c >= 'A' && c <= 'Z') {
                    result.append(stringTable[c - 'A' + 10]);
                } else if (c >= 'a' && c <= 'z') {
                    result.append(stringTable[c - 'a' + 10]);
                }
                // Skips the code character already consumed after the $.
                i++;
            } else {
                result.append(s.charAt(i));
            }
        }
        return result.toString();
    }

    /**
     * Codes are expanded only while stringsDirty is set, and the flag is cleared after the first
     * draw, so later calls draw their text as given until setStringEntry runs again.
     */
    private static void drawText(int font, String text, int x, int y, int anchor) {
        if (stringsDirty) {
            text = expandStringCodes(text);
            stringsDirty = false;
        }
        fonts[font].drawString(GameCanvas.graphics, text, x, y, anchor);
    }

    /**
     * Draws string 718 in font 1, wrapped to 200 pixels at (120, 120) with anchor 3.
     */
    private static void drawTitle() {
        drawWrappedText(1, getString(718), 120,
                120, 200, 3);
    }

    /**
     * Turns wrapLines' result into one newline-separated string: slot 0 holds the line count and
     * the odd slots 1, 3, 5... hold the end offset of each line, so each line is the trimmed text
     * from the previous end to its own.
     */
    private static void drawWrappedText(int font, String text, int x, int y, int width, int anchor) {
        if (stringsDirty) {
            text = expandStringCodes(text);
            stringsDirty = false;
        }

        Sprite sf = fonts[font];
        String str = "";
        short start = 0;
        short lines[] = sf.wrapLines(text, width);

        for (int i = 0; i < lines[0]; i++) {
            // Skips break entries that do not move past the current start, so no empty line is
            // emitted.
            while (lines[(i << 1) + 1] <= start) {
                i++;
            }
            // A newline goes before every line but the first, which is the only one starting at
            // offset 0.
            if (start != 0) {
                str += "\n";
            }
            // Example: for 20 characters with ends 10 and 20, the result is the trimmed characters
            // 0 to 9, a newline, then the trimmed characters 10 to 19.
            str += text.substring(start, lines[(i << 1) + 1]).trim();
            start = lines[(i << 1) + 1];
        }
        fonts[font].drawMultiline(GameCanvas.graphics, str, x, y, anchor);
    }

    private static int getSpriteX(int n, int m) {
        return screenLayouts[n][m][2];
    }

    private static int getSpriteY(int n, int m) {
        return screenLayouts[n][m][3];
    }

    /**
     * Writes only the x field of command n on screen 31.
     */
    private static void setDialogX(int n, int value) {
        screenLayouts[31][n][2] = (short) value;
    }

    private static void setScreenText(int n, int m, String text) {
        screenTexts[n][m] = text;
    }

    /**
     * Field 4 is 1 for visible and 0 for hidden; drawScreen draws visible commands and sends
     * hidden ones to handleAction.
     */
    private static void setSpriteVisible(int n, int m, boolean v) {
        if (n == 31 && m == 3 && !v) {
            new Exception("Set gui visible ");
        }
        screenLayouts[n][m][4] = (short) (v ? 1 : 0);
    }

    /**
     * Each screen's bytes are a run of records: four shorts for fields 0 to 3, a count byte, then
     * that many shorts for fields 4 onward. Records collect in a growing array, then go into an
     * exact-size array per screen. The resource must be loaded before readScreenData and is
     * released after all 36 screens.
     */
    private static void loadScreens() {
        screenTexts = new String[36][13];
        GameCanvas.loadResource("/4");
        // Reused for every screen; numCommands is reset once each screen's records are copied out.
        short commands[][] = new short[16][];
        int numCommands = 0;

        for (int nScreen = 0; nScreen < 36; nScreen++) {
            byte[] screen = GameCanvas.readScreenData(nScreen);
            for (int ofs = 0, len = screen.length; ofs < len;) {
                for (int i = 0; i < 4; i++) {
                    cursorSprite[i] = GameCanvas.readShort(screen, ofs);
                    ofs += 2;
                }
                byte textLen = GameCanvas.readByte(screen, ofs++);
                for (int i = 0; i < textLen; i++) {
                    cursorSprite[i + 4] = GameCanvas.readShort(screen, ofs);
                    ofs += 2;
                }
                // Doubles capacity when full, 16 to 32 to 64, keeping the records read so far.
                if (numCommands == commands.length) {
                    short nCommands[][] = new short[numCommands << 1][];
                    System.arraycopy(commands, 0, nCommands, 0, numCommands);
                    commands = nCommands;
                }
                int commandLength = textLen + 4;
                short[] command = new short[commandLength];
                // Copies the record out of the shared scratch so the next record can overwrite
                // cursorSprite.
                System.arraycopy(cursorSprite, 0, command, 0,
                        GameCanvas.min(commandLength, cursorSprite.length));
                commands[numCommands++] = command;
            }
            screenLayouts[nScreen] = new short[numCommands][];
            System.arraycopy(commands, 0, screenLayouts[nScreen], 0,
                    numCommands);
            numCommands = 0;

        }

        GameCanvas.releaseResources();
    }

    /**
     * Forces page mode 0 so the whole screen is drawn regardless of dividers, then restores the
     * caller's mode.
     */
    private static void drawScreenPlain(int n) {
        int tempPageMode = pageMode;
        pageMode = 0;
        drawScreen(n);
        pageMode = tempPageMode;
    }

    private static void drawScreen(int n) {
        // Overrides apply only while animating and only to the screen whose index equals
        // selectedIndex.
        boolean cmdAnim = isAnimating() && selectedIndex == n;
        hasCursorExt = false;
        int i = 0;
        int nCommands = screenLayouts[n].length;
        // A command of type 1 splits the screen: page mode 1 draws the part above it, 2 the part below it.
        if (backImage != null && pageMode != 0) {
            short[][] cmds = screenLayouts[n];
            boolean divisor = false;
            while (i < nCommands) {
                if (cmds[i][0] != 1) {
                    i++;
                    continue;
                }
                if (pageMode == 1) {
                    nCommands = i;
                    i = 0;
                } else if (pageMode == 2) {
                    i++;
                }
                divisor = true;
                break;
            }

            // Example: with a divider at index 3 of 8 commands, mode 1 draws 0 to 2 and mode 2
            // draws 4 to 7; without a divider, mode 1 returns here and mode 2 has already moved i
            // past the end, so neither draws anything.
            if (!divisor && pageMode == 1) {
                return;
            }
        }
        // hasCursorExt stays false for all commands when cmdAnim is false, because it was cleared
        // above and is set only inside this branch.
        for (; i < nCommands; i++) {
            if (cmdAnim) {
                int idx = -1;
                for (int k = 0; k < animTargets.length; k++) {
                    if (animTargets[k] == i) {
                        idx = k;
                        break;
                    }
                }
                hasCursorExt = idx >= 0;
                if (hasCursorExt) {
                    animX = animXs[i];
                    animY = animYs[i];
                    animAlpha = animAlphas[i];
                    animTint = animTints[i];
                    animSpeed = animSpeeds[i];
                    animScaleX = animScaleXs[i];
                    animScaleY = animScaleYs[i];
                    animFrame3 = animFrames[i];
                    animBlend = animFlags[i] & 7;
                }
            }
            // itemIndex2 records which command is being drawn, which case 12 of drawCommand
            // checks.
            if (!hasCursorExt || !testFlag(animFlags[i], 8388608)) {
                itemIndex2 = i;
                short[] command = screenLayouts[n][i];
                if (command[4] == 1) {
                    drawCommand(n, command);
                } else {
                    handleAction(n, i);
                }
                // Reads the stored layout again, so divider detection uses field 0 of the command
                // itself.
                if (screenLayouts[n][i][0] == 1) {
                    hasPendingRedraw = true;
                }
            }
            // Advances the override frame once per draw of this command unless bit 536870912
            // freezes it.
            if (hasCursorExt && !testFlag(animFlags[i], 536870912)) {
                animFrames[i]++;
            }
        }
    }

    private static void drawItem(int n, int command) {
        copyShorts(screenLayouts[n][command], cursorSprite);
    }

    /**
     * Dispatches on field 0; the position comes from fields 2 and 3, or from animX and animY while
     * an override is active.
     */
    private static void drawCommand(int nScreen, short command[]) {
        int nLeft = command[2], nTop = command[3];
        if (hasCursorExt) {
            nLeft = animX;
            nTop = animY;
        }
        switch (command[0]) {
            case 2: {
                short nWidth = command[5], nHeight = command[6], nAlpha = command[7];
                if (hasCursorExt) {
                    nAlpha = animAlpha;
                }
                // Packs ARGB from fields 7 to 10: alpha 128 with red 255, green 0, blue 0 gives
                // 0x80FF0000; field 11 at 0 draws an outline, anything else a translucent fill.
                int nColor = nAlpha << 24 | command[8] << 16 | command[9] << 8 | command[10];
                if (command[11] == 0) {
                    GameCanvas.setColor(nColor);
                    GameCanvas.drawRect(nLeft, nTop, nWidth, nHeight);
                } else {
                    fillTranslucentRect(GameCanvas.graphics, nLeft, nTop, nWidth, nHeight,
                            nColor);
                }
                return;
            }

            case 3: {
                int nWidth = command[5], nHeight = command[6];
                if (hasCursorExt) {
                    // Override scale is a percentage: width 50 at animScaleX 200 gives 100.
                    nWidth = nWidth * animScaleX / 100;
                    nHeight = nHeight * animScaleY / 100;
                }
                GameCanvas.fillRect(nLeft, nTop, nWidth, nHeight);
                return;
            }
            case 4: {
                // Clears the whole 240 by 320 area in the current colour.
                GameCanvas.fillRect(0, 0, 240, 320);
                return;
            }
            case 5: {
                int plot;
                short nWidth = command[5], nHeight = command[6], t = command[8];
                int nAlpha1 = command[9], r1 = command[10], g1 = command[11], b1 = command[12], nAlpha2 = command[13], r2 = command[14], g2 = command[15], b2 = command[16];
                // Turns the end colour fields into deltas so each strip's channel is start + delta
                // * i / nr.
                nAlpha2 -= nAlpha1;
                r2 -= r1;
                g2 -= g1;
                b2 -= b1;
                switch (command[7]) {
                    case 0: {
                        // Example: width 41 and strip size 10 give nr = 4 strips at fractions 0,
                        // 1/4, 2/4 and 3/4 of the way, then the remaining 1 pixel is filled in the
                        // end colour; when nr is 0 only that final end-colour fill runs, so no
                        // division by nr happens.
                        int nr = (nWidth - 1) / t, right = nLeft + nWidth;
                        for (int i = 0; i < nr; i++) {
                            plot = (nAlpha1 + nAlpha2 * i / nr) << 24
                                    | (r1 + r2 * i / nr) << 16
                                    | (g1 + g2 * i / nr) << 8
                                    | (b1 + b2 * i / nr);
                            fillTranslucentRect(GameCanvas.graphics, nLeft, nTop, t, nHeight,
                                    plot);
                            nLeft += t;
                        }
                        fillTranslucentRect(GameCanvas.graphics, nLeft, nTop, right - nLeft,
                                nHeight, (nAlpha1 + nAlpha2) << 24
                                | (r1 + r2) << 16 | (g1 + g2) << 8
                                | (b1 + b2));
                        break;
                    }
                    case 1: {
                        // Same stepping as the horizontal case, with strips t pixels high stacked
                        // downward.
                        int nr = (nHeight - 1) / t, bottom = nTop
                                + nHeight;
                        for (int i = 0; i < nr; i++) {
                            plot = (nAlpha1 + nAlpha2 * i / nr) << 24
                                    | (r1 + r2 * i / nr) << 16
                                    | (g1 + g2 * i / nr) << 8
                                    | (b1 + b2 * i / nr);
                            fillTranslucentRect(GameCanvas.graphics, nLeft, nTop, nWidth, t,
                                    plot);
                            nTop += t;
                        }
                        fillTranslucentRect(GameCanvas.graphics, nLeft, nTop, nWidth, bottom
                                - nTop, (nAlpha1 + nAlpha2) << 24
                                | (r1 + r2) << 16 | (g1 + g2) << 8
                                | (b1 + b2));
                        break;
                    }
                    default:
                        break;
                }
                return;
            }

            case 6:
                if (command[8] < 0) {
                    break;
                }
                // Field 7 packs font and colour index, fields 5 and 6 the box, 9 alignment, 10
                // wrapping and 11 blinking.
                short nGlobalStringID = command[8];
                int textBounds = command[7];
                short srcGfontID = (short) textBounds;
                short nW = command[5];
                short nH = command[6];
                short nAlign = command[9];
                short nEffect = command[10];
                short nBlinkFrame = command[11];
                // The bits of the string id above the low 10 are checked with isValidTile before
                // the text is drawn.
                int off = nGlobalStringID >> 10;
                if (GameCanvas.isValidTile(off)) {
                    drawAlignedText(srcGfontID, getString(nGlobalStringID), nLeft, nTop, nW,
                            nH, nAlign, nEffect, nBlinkFrame);
                }
                return;
            case 7: {
                if (command[5] < 0 || command[7] < 0) {
                    return;
                }
                // Field 5 is the sprite index, 6 the frame selection, 7 the animation, 8 a start
                // time where -1 means the current tick and -2 fallbackValue, and 9 the palette.
                int i = command[5];
                if (sprites == null || sprites.length <= i || sprites[i] == null) {
                    break;
                }
                short nFrameID = command[7];
                int startTime = command[8], nPalette = command[9];
                short alpha = 100;
                if (hasCursorExt) {
                    nFrameID = animSpeed;
                    startTime = animFrame3;
                    nPalette = animBlend;
                    alpha = animTint;
                } else if (startTime == -1) {
                    startTime = GameCanvas.tickStampMs;
                } else if (startTime == -2) {
                    startTime = fallbackValue;
                }
                sprites[i].selectFrames(command[6]);
                // At alpha 100 the normal path draws the frame; any other override alpha picks the
                // frame from the start time modulo the animation's duration and draws it with that
                // alpha.
                if (alpha == 100) {
                    drawSpriteAt(i, (int) nFrameID, (long) startTime, nLeft, nTop, nPalette);
                    return;
                }
                Sprite sprite = sprites[i];
                if (sprite != null) {
                    int frame = getAnimFrameAt(sprite, nFrameID,
                            (int) ((long) startTime % getAnimDuration(sprite, nFrameID)));
                    sprite.drawScaledFrame(GameCanvas.graphics, nFrameID, frame, nLeft, nTop, nPalette, alpha);
                }
                return;
            }
            case 8: {
                // Reuses this command's layout fields for the text and sets type 6 in the scratch
                // copy.
                copyShorts(command, cursorSprite);
                cursorSprite[0] = 6;
                drawCommandText(getString(315) + " " + totalDamage2, cursorSprite);
                return;
            }
            case 9: {
                copyShorts(command, cursorSprite);
                int trueFrame = 0;
                String text;
                int xOffs;
                // Screens 49 and 51 show cashCount with icon frame 32; all others show coinCount2
                // with frame 27.
                if (currentScreen != 49 && currentScreen != 51) {
                    text = "\\3" + GameCanvas.formatNumber(coinCount2);
                    xOffs = sprites[35].frameWidth(27);
                } else {
                    text = "\\3" + GameCanvas.formatNumber(cashCount);
                    xOffs = sprites[35].frameWidth(32);
                }
                // Total width is the text plus the icon plus a 5-pixel gap; alignment bit 8
                // right-aligns it in the box, bit 1 centres it and bit 4 left-aligns it, and with
                // none of these x stays 0. Example: box at 10, width 100 and total 60 centred
                // gives 30.
                int nWidth = measureStringWidth(1, text) + xOffs + 5;
                short nHeight = command[6];
                int textAlign = command[9];
                if (
                        ( textAlign & 8) != 0)
                {
                    trueFrame = nLeft + command[5] - nWidth;
                }
                else {
                    if (( textAlign & 1) != 0) {
                        trueFrame = nLeft + (command[5] - nWidth) / 2;
                    }
                    else {
                        if (( textAlign & 4) != 0) {
                            trueFrame = nLeft;
                        }
                    }
                }
                if (currentScreen != 49 && currentScreen != 51) {
                    if (currentScreen != 49) {
                        sprites[35].drawFrame(GameCanvas.graphics, 27, trueFrame, nTop + 5, 0);
                        drawText(1, text, trueFrame + xOffs + 5, nTop + nHeight / 2, 6);
                    }
                } else {
                    sprites[35].drawFrame(GameCanvas.graphics, 32, trueFrame, nTop + 3, 0);
                    drawText(1, text, trueFrame + xOffs + 5, nTop + nHeight / 2, 6);
                }
                cursorSprite[0] = 6;
                return;
            }
            case 10:
                // Pieces are drawn before markers, so markers appear on top.
                drawPieces();
                drawMarkers();
                return;

            case 11: {
                copyShorts(command, cursorSprite);
                cursorSprite[0] = 6;
                drawCommandText(GameCanvas.formatNumber(recordValues[getCurrentRecordId()]), cursorSprite);
                return;
            }
            case 12: {
                copyShorts(command, cursorSprite);
                if (hasCursorExt) {
                    cursorSprite[2] = (short) nLeft;
                    cursorSprite[3] = (short) nTop;
                }
                cursorSprite[0] = 6;
                // Field 8 selects the entry in this screen's screenTexts row; a null entry draws
                // nothing.
                String text = screenTexts[nScreen][cursorSprite[8]];
                // On screen 31 with category 2, commands 27 to 30 drop the space from the first "
                // ," in their text, so "A ,B" becomes "A,B".
                if (nScreen == 31 && categoryIndex == 2 && itemIndex2 >= 0x1b && itemIndex2 <= 0x1e && text != null) {
                    int nIndex = text.indexOf(" ,");
                    if (nIndex >= 0) {
                        text = text.substring(0, nIndex) + text.substring(nIndex + 1);
                    }
                }
                drawCommandText(text, cursorSprite);
                return;
            }
            case 13: {
                short nWidth = command[5], nHeight = command[6];
                // Both parts are scaled by width/20: width 100 with barMax 20 and barValue 5 gives
                // a 75-pixel yellow part followed by a 25-pixel blue part, then a yellow outline
                // over the whole box.
                int win, lose = nWidth * (barMax - barValue) / 20;
                win = nWidth * barValue / 20;
                GameCanvas.setColor(0xffff00);
                GameCanvas.fillBar(nLeft, nTop, lose, nHeight);
                GameCanvas.setColor(0x9f);
                GameCanvas.fillBar(nLeft + lose, nTop, win, nHeight);
                GameCanvas.setColor(0xffff00);
                GameCanvas.drawRect(nLeft, nTop, nWidth, nHeight);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Field values from a text command: srcGfontID packs the font in bits 4 and up and a colour
     * index in the low 4 bits; nEffect 0 draws one line and anything else wraps to nWidth.
     */
    private static void drawAlignedText(int srcGfontID, String text,
            int nLeft, int nTop, int nWidth, int nHeight, int nAlign, int nEffect,
            int blinkFrame) {
        // Blinking shows text for the first blinkFrame ticks of every 2*blinkFrame; a value of 1
        // means 5, so text shows while tickStampMs % 10 is 0 to 4.
        if (blinkFrame > 0) {
            if (blinkFrame == 1) {
                blinkFrame = 5;
            }
            if (GameCanvas.tickStampMs % (blinkFrame << 1) >= blinkFrame) {
                return;
            }
        }

        if (fonts == null) {
            return;
        }

        // Font 3 passes even with no sprite font, since it is drawn from glyphs.
        if (fonts[srcGfontID >> 4] == null
                && (srcGfontID >> 4) != 3) {
            return;
        }

        if (text == null) {
            return;
        }

        // The bits match the MIDP Graphics anchors: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM; the
        // point moves into the box so the anchor lands right, e.g. left 10 and width 100 centred
        // gives 60.
        int textAlign = nAlign & 9;
        int vAlign = nAlign & 0x22;

        if (textAlign == 1) {
            nLeft += nWidth / 2;
        } else if (textAlign == 8) {
            nLeft += nWidth;
        }

        if (vAlign == 2) {
            nTop += nHeight / 2;
        } else if (vAlign == 32) {
            nTop += nHeight;
        }

        int index = srcGfontID & 15;
        int font = srcGfontID >> 4;
        // Font 3 is drawn from the digit glyphs of sprite 183.
        if (font == 3) {
            // One character is placed 17 pixels left of the point; two characters are split about
            // it, the first right-anchored and the second left-anchored.
            if (text.length() == 1) {
                drawGlyph(text.charAt(0), nLeft - 17, nTop + 28, 0);
            } else {
                // left.
                drawGlyph(text.charAt(0), nLeft - 2, nTop + 28, 8);
                // right.
                drawGlyph(text.charAt(1), nLeft + 2, nTop + 28, 4);
            }
        } else {
            setFontIndex(font, index);
            if (nEffect == 0) {
                drawText(font, text, nLeft, nTop, nAlign);
            } else {
                drawWrappedText(font, text, nLeft, nTop, nWidth, nAlign);
            }
        }
    }

    /**
     * '+' uses frame 27 and each digit frame 28 plus its value, so '5' uses 33; anchor 8 shifts x
     * left by the glyph width so the glyph ends at x.
     */
    private static void drawGlyph(char c, int x, int y, int anchor) {
        int index = 0;
        if (c == '+') {
            index = 27;
        } else {
            index += 28 + (c - '0');
        }

        if (anchor == 8) {
            x -= sprites[183].frameWidth(index);
        }
        sprites[183].drawFrame(GameCanvas.graphics, index, x, y, 0);
    }

    /**
     * Maps layout fields to text arguments: 7 font, 2 and 3 position, 5 and 6 box size, 9
     * alignment, 10 wrapping and 11 blinking.
     */
    private static void drawCommandText(String text, short[] command) {
        drawAlignedText(command[7], text, command[2], command[3],
                command[5], command[6], command[9], command[10], command[11]);
    }
}
