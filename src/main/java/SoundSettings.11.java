/*
 * Keeps a Nokia full-screen canvas's game state in static fields and draws menu screens into the
 * backBuffer graphics. It covers a notification box, a list of entries with read and unread marks
 * and scrollable text, an achievement bitmask with its page of icons, a vehicle detail page, and a
 * shop where buying an item takes its cost off a value and rebuilds the lists of items still for
 * sale. The number formatters all write into the shared textBuffer, and the drawing code reads
 * textBuffer straight after them. The notification is set up by resetPopup or showPopup before
 * updatePopup and drawPopup read its fields.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoundSettings extends FullCanvas implements Runnable
{
    private static int[] primaryTable;

    private static int[] secondaryTable;

    private static int[] tertiaryTable;

    private static int[][] dataGrid;

    private static int[] auxTable;

    private static int[] extraTable;

    private static int[][] featureTable;

    static Graphics screenGraphics = null;

    static Graphics backBuffer = null;

    static byte[] dataBytes;

    private static byte[] packedData;

    private static boolean paused;

    private static boolean pendingExit;

    private static boolean loaded = false;

    private static boolean initialized = false;

    private static int frameCounter = 0;

    private static long keyState = 0L;

    private static boolean suspended;

    private static Image logoImage;

    private static boolean imageLoaded;

    static int gameMode;

    private static int careerWins;

    private static int careerLosses;

    private static int careerRaces;

    private static boolean menuActive;

    private static byte currentMode;

    private static int menuRow;

    private static int menuColumn;

    private static int menuOffset;

    private static boolean HD_MODE;

    static int screenState;

    private static Actor2[] panels;

    private static Image[][] tileImages;

    static int activeSlot;

    static Actor2[] bgLayers;

    static int coinCount;

    static int levelNumber;

    private static byte[] saveData;

    static int[] lineBuffer;

    static int currentPlace;

    public static boolean debugMode;

    private static int careerMoney;

    private static int carWear;

    private static boolean canSelect;

    private static Actor2[] buttonSprites;

    private static boolean needsRedraw;

    /**
     * Scratch buffer shared by formatDate, formatNumber, appendPadded3 and appendFormatted; each
     * formatter clears it first, so its contents are valid only until the next call.
     */
    private static StringBuffer textBuffer;

    private static Actor2[] activeSprites;

    /**
     * Bitmask of shop items already bought, indexed by choiceData ids, so an id must lie in 0..31.
     */
    private static int flagsA;

    private static String cacheKey;

    private static int bonusDisplay;

    private static boolean markRead;

    private static boolean hasPrevious;

    private static int cursorIndex;

    /**
     * Phase of the notification box: 0 hides it, 1 means it is still opening, and 2 means it is
     * fully open with text shown.
     */
    private static int levelScore;

    /**
     * Opening countdown that runs from 50 down to 0 while levelScore is 1.
     */
    private static int levelBonus;

    private static int centerX;

    private static int centerY;

    private static int continueCount;

    private static int continueCost;

    private static int creditCount;

    private static int creditTimer;

    private static String inputName;

    private static String footerText2;

    /**
     * Number of entries not yet marked read; addEntry raises it and showEntryText lowers it once
     * per entry.
     */
    private static int clipCount;

    /**
     * Index of the first visible line of the entry text; scrollHelp keeps it between 0 and
     * lineCount - 4.
     */
    private static int effectVolume;

    private static int lineCount;

    private static int entryCount;

    /**
     * Four ints per entry: read mark (0 or 1), selectable flag, option code and id.
     */
    private static int[] clipState;

    /**
     * Two strings per entry, title then content, in the same order as clipState.
     */
    private static String[] entryTexts;

    /**
     * Achievements already earned, one bit each; bits 1..9 are the ones earned through play, and
     * bit 0 is awarded once all of them are set.
     */
    private static int flagsMask;

    /**
     * Bits earned by the latest checkAchievements call, after any bit already in flagsMask has
     * been removed.
     */
    private static int newFlags;

    private static int optionHover;

    public static int distance;

    private static int pageStart;

    /**
     * Five ints per unlock entry: offset 1 is the feature id, offset 2 the sprite index and offset
     * 3 the price.
     */
    private static int[] menuItemData;

    /**
     * Three ints per shop item: offset 0 is the flagsA bit, offset 1 the effect code and offset 2
     * the price.
     */
    private static int[] choiceData;

    private static int currentSlot;

    private static int[] carColors;

    private static String caption;

    private static String[] carNames;

    private static int carIndex;

    private static final int bitmaskFlags;

    /**
     * Offsets into menuItemData (multiples of 5) of the entries still for sale, rebuilt by
     * buildFreeSlots.
     */
    private static int[] freeSlots;

    /**
     * Offsets into choiceData (multiples of 3) of the shop items still for sale, rebuilt by
     * buildFreeOptions.
     */
    private static int[] freeOptions;

    private static int menuState;

    private static int currentValue;

    private static int currentPos;

    private static int raceResult;

    /**
     * Picks which list the shop works on: true uses freeSlots and menuItemData, false uses
     * freeOptions and choiceData.
     */
    private static boolean isLeftSide;

    private static int cameraMode;

    private static boolean cameraLocked;

    private static boolean cameraFollow;

    private static int cameraY;

    /**
     * Selected colour index for each slot, which is applied to the slot's sprite as its palette.
     */
    private static int[] cameraOffsets;

    /**
     * Seven ints per slot of stats text, read at offsets 0 to 4 by drawVehicleDetail.
     */
    private static int[] hudLayout;

    private static int columnCount;

    private static int currentBit;

    private static boolean debugOverlay;

    /**
     * Opens the notification box at the given vertical centre with the given size.
     */
    private static void resetPopup(int y, int width, int height)
    {
        // Starts in phase 1, but the resetPopupTimer call at the end switches to phase 2 at full
        // size, so the box appears at once; only a later change of levelScore back to 1 brings the
        // animation into play.
        levelScore = 1;
        levelBonus = 50;
        // Fixed horizontal centre of 64, and x is never passed in.
        centerX = 64;
        centerY = y;
        continueCount = 0;
        continueCost = 0;
        creditCount = width;
        creditTimer = height;
        // Clears any old text, so a box set up here alone draws without a message until showPopup
        // fills inputName.
        inputName = null;
        resetPopupTimer();
    }

    /**
     * Displays a notification of the given height with wrapped text.
     */
    private static void showPopup(int height, String text)
    {
        // The box is centred at y 80 and is 110 wide, and its text is wrapped to 102 so it fits
        // inside the box.
        resetPopup(80, 110, height);
        inputName = activeSprites[0].formatLines(text, 102);
    }

    /**
     * Updates the notification opening animation.
     *
     * @returns true while the opening animation is running.
     */
    private static boolean updatePopup(int i)
    {
        int v;
        switch(levelScore)
        {
        case 1:
            // The parameter is the time step; the countdown is clamped at 0, and reaching 0 ends
            // the animation.
            levelBonus -= i;
            if(levelBonus <= 0)
            {
                levelBonus = 0;
                levelScore = 2;
            }
            // The size grows linearly with progress; for example a target width of 110 with
            // levelBonus at 25 gives v = 25 and a width of 55.
            v = 50 - levelBonus;
            continueCount = v * creditCount / 50;
            continueCost = v * creditTimer / 50;
            return true;

        case 2:
        default:
            return false;
        }
    }

    /**
     * Shows the notification at full size at once.
     */
    private static void resetPopupTimer()
    {
        continueCount = creditCount;
        continueCost = creditTimer;
        levelBonus = 0;
        levelScore = 2;
    }

    /**
     * Draws the notification box and its text.
     */
    private static void drawPopup()
    {
        // Nothing is drawn in phase 0, or while the width is still 0 at the very start of opening.
        if(levelScore == 0)
            return;
        // The box is centred on (centerX, centerY) by subtracting half of the current size.
        int x = centerX - (continueCount >> 1);
        int y = centerY - (continueCost >> 1);
        if(continueCount == 0)
            return;
        backBuffer.setColor(0);
        // The black outline sits one pixel outside the red fill on every side.
        drawRect(x - 1, y - 1, continueCount + 1, continueCost + 1);
        backBuffer.setColor(0xe03c35);
        fillRect(x, y, continueCount, continueCost);
        // Text appears only once the box is fully open, so it never overflows a box that is still
        // growing.
        if(levelScore == 2 && inputName != null)
        {
            activeSprites[0].setPalette(0);
            drawText2(inputName, centerX - 4, centerY, 3);
        }
    }

    /**
     * Adds a selectable entry.
     */
    private static int addOption(int id, String title, String content)
    {
        // Selectable entries are stored with option code 314 and return their index in the list.
        return addEntry(id, title, content, 1, 314);
    }

    /**
     * Adds a section title or information line.
     */
    private static void addTitledOption(String title, String content, boolean selectable)
    {
        // Title entries get id -1 and are never selectable; the option code is 315 when the flag
        // is set, otherwise -1.
        addEntry(-1, title, content, 0, !selectable ? -1 : 315);
    }

    /**
     * Stores an entry and its texts.
     */
    private static int addEntry(int id, String title, String content, int selectable, int option)
    {
        // The storage is allocated on first use with room for five entries, and later calls reuse
        // it.
        if(clipState == null)
        {
            clipState = new int[20];
            entryTexts = new String[10];
        }
        int stateIndex = entryCount << 2;
        // An entry starts out read only when both hasPrevious and markRead are set; markRead is
        // cleared whenever hasPrevious is false.
        clipState[stateIndex] = !hasPrevious || !markRead ? 0 : 1;
        if(!hasPrevious)
            markRead = false;
        clipState[stateIndex + 1] = selectable;
        clipState[stateIndex + 3] = id;
        clipState[stateIndex + 2] = option;
        int textIndex = entryCount << 1;
        entryTexts[textIndex] = title;
        entryTexts[textIndex + 1] = content;
        entryCount++;
        clipCount++;
        // Returns the index just used, so the first entry added gets 0.
        return entryCount - 1;
    }

    /**
     * Returns whether the current entry can be selected.
     */
    private static boolean isEntrySelected()
    {
        // Returns false before any entry has been added.
        if(clipState == null)
            return false;
        int index = cursorIndex << 2;
        return clipState[index + 1] == 1;
    }

    /**
     * Prepares paginated text for the selected menu entry and marks it as read.
     */
    private static void showEntryText(int i)
    {
        // Doubling gives the title's index in entryTexts, and doubling again at the state step
        // gives the clipState index; for example, entry 2 uses text index 4 and state index 8.
        i <<= 1;
        if(entryTexts == null)
            return;
        String s = entryTexts[i];
        footerText2 = activeSprites[0].formatLines(s, 90);
        // Counts wrapped lines as newlines plus one, and scrollHelp uses this count to limit
        // scrolling.
        lineCount = 1;
        for(int i1 = 0; i1 < footerText2.length(); i1++)
            if(footerText2.charAt(i1) == '\n')
                lineCount++;

        i <<= 1;
        // Marks the entry read only the first time, so clipCount drops just once per entry.
        if(clipState[i] == 0)
        {
            clipState[i] = 1;
            clipCount--;
        }
        // Every newly shown text starts scrolled to its top.
        effectVolume = 0;
    }

    private static boolean scrollHelp(int key)
    {
        // Key 3 scrolls up and key 9 scrolls down; with 7 lines, for example, the offset can go
        // from 0 to 3. Returns true only when the offset actually changed.
        if(key == 3 || key == 3)
        {
            if(effectVolume > 0)
            {
                effectVolume--;
                setAnimState(0);
                return true;
            }
        } else
        if((key == 9 || key == 9) && effectVolume < lineCount - 4)
        {
            effectVolume++;
            setAnimState(1);
            return true;
        }
        return false;
    }

    /**
     * Maps a menu entry index to its text id.
     */
    private static int getHintCode(int i)
    {
        // Only indices 0..9 have a text id; any other index gives 0.
        switch(i)
        {
        case 0:
            return 459;

        case 1:
            return 460;

        case 2:
            return 462;

        case 3:
            return 463;

        case 4:
            return 465;

        case 5:
            return 466;

        case 6:
            return 467;

        case 7:
            return 468;

        case 8:
            return 469;

        case 9:
            return 470;
        }
        return 0;
    }

    /**
     * Maps a menu entry index to its icon slot.
     */
    private static int getMenuIconIndex(int index)
    {
        // Only indices 0..9 have an icon; any other index gives -1, which drawUnlockSlots skips.
        switch(index)
        {
        case 0:
            return 23;

        case 1:
            return 38;

        case 2:
            return 42;

        case 3:
            return 5;

        case 4:
            return 44;

        case 5:
            return 14;

        case 6:
            return 7;

        case 7:
            return 50;

        case 8:
            return 3;

        case 9:
            return 54;
        }
        return -1;
    }

    /**
     * Writes the three values as two-digit, zero-padded fields separated by slashes; for example
     * (5, 9, 12) gives "05/09/12".
     */
    private static void formatDate(int hour, int minute, int second)
    {
        textBuffer.delete(0, textBuffer.length());
        if(hour < 10)
            textBuffer.append("0");
        textBuffer.append(hour);
        textBuffer.append("/");
        if(minute < 10)
            textBuffer.append("0");
        textBuffer.append(minute);
        textBuffer.append("/");
        if(second < 10)
            textBuffer.append("0");
        textBuffer.append(second);
    }

    /**
     * Draws visible achievement slots and their unlock state.
     */
    private static void drawUnlockSlots(int x, int y)
    {
        int u2 = 35;
        // Draws four rows starting at pageStart, 24 pixels apart from y 35; slots past index 9 are
        // left blank.
        for(int slot = pageStart; slot < pageStart + 4; slot++)
        {
            int icon;
            if((icon = getMenuIconIndex(slot)) == -1)
                continue;
            int s0 = buttonSprites[10].getFrameWidth(icon);
            int s1 = buttonSprites[10].getFrameHeight(icon) + 7;
            // An earned slot shows its own icon and an unearned one shows frame 24; the frame's
            // vertical centre is lined up on the row.
            if((flagsMask >> slot & 1) == 1)
                buttonSprites[10].drawFrame(backBuffer, getMenuIconIndex(slot), (26 - s0) + 5, (u2 + 15) - (s1 >> 1) - -5);
            else
                buttonSprites[10].drawFrame(backBuffer, 24, (26 - s0) + 5, (u2 + 15) - (s1 >> 1) - -5);
            drawText2(activeSprites[0].formatLines(SoundManager.getSoundString(getHintCode(slot)), 108), (26 - (s0 >> 1)) + 10, ((u2 + 15) - (s1 >> 1)) + 3, 2);
            u2 += 24;
        }

    }

    /**
     * Calculates and stores newly unlocked achievements.
     */
    private static boolean checkAchievements()
    {
        int type = currentPlace;
        if(debugMode)
        {
            if(gameMode == 3 && canSelect)
            {
                if(type == 0)
                {
                    // Records the current column in optionHover, and bit 4 is awarded once every
                    // column up to columnCount has been recorded.
                    if((optionHover & 1 << currentBit) == 0)
                        optionHover |= 1 << currentBit;
                    newFlags |= 8;
                    int tmp = 1;
                    for(int l = 0; l < columnCount; l++)
                        if((optionHover & 1 << l) == 0)
                        {
                            tmp = 0;
                            break;
                        }

                    if(tmp != 0)
                        newFlags |= 4;
                } else
                if(type == 1)
                    newFlags |= 16;
                else
                if(type == 2)
                    newFlags |= 512;
            }
            if(distance >= 245760)
                newFlags |= 32;
            if(gameMode == 4 && canSelect)
                newFlags |= 64;
        }
        int k = 1;
        for(int i1 = 0; i1 < columnCount; i1++)
            if(!isSlotFilled(i1))
            {
                k = 0;
                break;
            }

        if(k != 0)
            newFlags |= 256;
        k = 1;
        for(int j1 = 0; j1 < 5; j1++)
            if(!isFeatureUnlocked(j1))
            {
                k = 0;
                break;
            }

        if(k != 0)
            newFlags |= 128;
        k = 1;
        for(int k1 = 0; k1 < 5; k1++)
            if(!isFlagSet(k1))
            {
                k = 0;
                break;
            }

        if(k != 0)
            newFlags |= 2;
        // keep only the flags that were not unlocked before
        int tmp = newFlags;
        tmp ^= flagsMask;
        newFlags = tmp & newFlags;
        flagsMask |= newFlags;
        // Bit 0 is a meta achievement, granted once bits 1 to 9 are all set and bit 0 is not yet
        // set.
        if((flagsMask & 0x3fe) == 1022 && (flagsMask & 1) == 0)
        {
            newFlags |= 1;
            flagsMask |= newFlags;
        }
        // The career is saved on every call, even when nothing new was earned.
        saveCareer();
        return newFlags != 0;
    }

    private static void drawVehicleDetail(boolean flag)
    {
        // Stride 5 into menuItemData; j is the feature id and param picks the sprite.
        int i = currentSlot * 5;
        int j = menuItemData[i + 1];
        int param = menuItemData[i + 2];
        Actor2 actor = buttonSprites[param];
        // The colour swatches are drawn only for a feature that is both unlocked and flagged; the
        // selected one gets a 9x5 backing rectangle.
        if(isFeatureUnlocked(j) && isFlagSet(j))
        {
            panels[13].drawPart(screenGraphics, 4, 113, 60, 0);
            for(int row = 0; row < actor.paletteCount; row++)
            {
                if(row == cameraOffsets[currentSlot])
                {
                    backBuffer.setColor(255);
                    backBuffer.fillRect(109, 66 + row * 6, 9, 5);
                }
                backBuffer.setColor(carColors[row]);
                backBuffer.fillRect(110, 67 + row * 6, 7, 3);
            }

            panels[13].drawPart(screenGraphics, 6, 113, 66 + actor.paletteCount * 6 + 3 + 3, 0);
        }
        // Applies the slot's saved palette before the car sprite is drawn, so the preview shows
        // the chosen colour.
        cameraY = cameraOffsets[currentSlot];
        actor.setPalette(cameraY);
        if(currentSlot == 4)
            actor.drawFrame(backBuffer, 1, 64, 100);
        else
            actor.drawFrame(backBuffer, 0, 64, 100);
        // Locked features get an overlay frame drawn over the car.
        if(!isFeatureUnlocked(j))
            buttonSprites[12].drawFrame(backBuffer, 0, 64, 91);
        // The stats use stride 7 into hudLayout.
        i = currentSlot * 7;
        if(flag)
        {
            int k = i;
            backBuffer.setColor(0);
            backBuffer.fillRect(73, 20, 54, 33);
            backBuffer.fillRect(0, 113, 128, 37);
            backBuffer.setColor(0xff0000);
            backBuffer.drawLine(0, 113, 128, 113);
            backBuffer.drawLine(0, 134, 128, 134);
            activeSprites[0].setPalette(0);
            activeSprites[0].drawString(backBuffer, carNames[0], 64, 116, 3);
            activeSprites[0].setTextColor(2);
            activeSprites[0].drawString(backBuffer, (new StringBuffer()).append(" ").append(hudLayout[k]).toString(), 64, 126, 3);
            activeSprites[0].setPalette(0);
            activeSprites[0].drawString(backBuffer, (new StringBuffer()).append(SoundManager.getSoundString(300)).append(" ").append(hudLayout[k + 1]).append(" ").append(SoundManager.getSoundString(306)).toString(), 64, 141, 3);
            // speed is converted to miles when HD_MODE is off
            activeSprites[0].drawString(backBuffer, (new StringBuffer()).append("").append(!HD_MODE ? (hudLayout[k + 2] * 6214) / 10000 : hudLayout[k + 2]).append(" ").append(SoundManager.getSoundString(!HD_MODE ? 23 : 22)).toString(), 98, 36, 3);
            Actor2 font = activeSprites[0];
            Graphics g = backBuffer;
            StringBuffer s = (new StringBuffer()).append(" ");
            String s1;
            // The label is picked from a fixed set of stored values; any other value falls to the
            // default text.
            switch(hudLayout[k + 3])
            {
            case 5998: 
            case 4843: 
            case 4936: 
                s1 = "V8";
                break;

            case 2953: 
            case 4037: 
                s1 = "V12";
                break;

            default:
                s1 = "Unknow";
                break;
            }
            font.drawString(g, s.append(s1).toString(), 98, 26, 3);
            // The value is kept in tenths; for example 45 prints as "4.5".
            activeSprites[0].drawString(backBuffer, (new StringBuffer()).append(!HD_MODE ? SoundManager.getSoundString(304) : SoundManager.getSoundString(303)).append(" ").append(hudLayout[k + 4] / 10).append(".").append(hudLayout[k + 4] % 10).append(" ").append(SoundManager.getSoundString(309)).toString(), 98, 46, 3);
        }
        // The first arrow flag is true only when the overlay is on and the feature is both
        // unlocked and flagged.
        drawArrows(debugOverlay && isFeatureUnlocked(j) && isFlagSet(j), true);
    }

    private static void showMessageWithValue(int index, int id1, int id2)
    {
        // Wraps a single text id in a one-element array for showMessage.
        showMessage(index, id1, new int[] {
            id2
        });
    }

    private static void showMessage(int index, int value, int filter[])
    {
        carIndex = index;
        caption = SoundManager.getSoundString(value);
        activeSprites[0].prepareText(caption);
        if(carIndex != -1)
        {
            buttonSprites[6].getFrameWidth(carIndex);
        }
        // Builds one string per id in filter; an empty array gives no lines.
        carNames = new String[filter.length];
        for(int k1 = 0; k1 < carNames.length; k1++)
            carNames[k1] = SoundManager.getSoundString(filter[k1]);

    }

    private static void drawHeaderBar(int x, int y, int s)
    {
        // The header panel is loaded from resource "/11" on first use; a loading exception is
        // caught and ignored.
        if(panels[13] == null)
            try
            {
                SoundManager.openResource("/11");
                loadSpriteSlot(13, false);
                SoundManager.closeStream();
            }
            catch(Exception exception) { }
        int w = panels[13].getPartWidth(6);
        backBuffer.setColor(0xff0000);
        panels[13].drawPart(screenGraphics, 18, w / 2, 0, 0);
        // The middle of the bar spans from 1.5 part widths to 128 minus 1.5 part widths, with the
        // end parts drawn at either side.
        backBuffer.fillRect((w * 3) / 2, 0, 128 - w * 3, 6);
        fillGradient(backBuffer, (w * 3) / 2, 6, 128 - w * 3, 6, 0xfff88870, 0xffff0000, 2);
        panels[13].drawPart(screenGraphics, 19, 128 - (w * 3) / 2, 0, 0);
        activeSprites[0].setPalette(1);
        drawStringById(x, y, 1, 17);
        activeSprites[0].setPalette(0);
    }

    private static void drawTimeLine()
    {
        activeSprites[0].drawString(backBuffer, cacheKey, 127, 5, 24);
        // The bonus value goes through the shared textBuffer with comma grouping and the unit
        // text, and is drawn under cacheKey at the right edge.
        appendFormatted(bonusDisplay, ',');
        activeSprites[0].drawString(backBuffer, textBuffer.toString(), 127, 14, 24);
    }

    private static void drawFooterBar()
    {
        backBuffer.setColor(0x840000);
        backBuffer.fillRect(0, 150, 128, 10);
    }

    private static void appendPadded3(int num)
    {
        // Left-pads with zeros to three digits; for example 7 becomes "007" and 45 becomes "045".
        if(num < 100)
            textBuffer.append(0);
        if(num < 10)
            textBuffer.append(0);
        textBuffer.append(num);
    }

    private static void formatNumber(int number, char seperator)
    {
        textBuffer.delete(0, textBuffer.length());
        // Groups by millions and thousands; for example 1234567 with ',' gives "1,234,567", 5007
        // gives "5,007" and 42 gives "42".
        int num1 = number / 0xf4240;
        if(num1 != 0)
        {
            textBuffer.append(num1);
            textBuffer.append(seperator);
            number -= num1 * 0xf4240;
        }
        int num2 = number / 1000;
        if(num2 != 0 || num1 != 0)
        {
            // Only groups after the leading one are padded to three digits, so the first group has
            // no leading zeros.
            if(num1 != 0)
                appendPadded3(num2);
            else
                textBuffer.append(num2);
            textBuffer.append(seperator);
            number -= num2 * 1000;
        }
        if(num2 == 0 && num1 == 0)
            textBuffer.append(number);
        else
            appendPadded3(number);
    }

    private static void appendFormatted(int num, char separator)
    {
        formatNumber(num, separator);
        String str = textBuffer.toString();
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(str);
        // Adds a space and text 262 after the grouped number, and textBuffer then holds the full
        // string.
        textBuffer.append((new StringBuffer()).append(" ").append(SoundManager.getSoundString(262)).toString());
    }

    private static void handleCommand(int command)
    {
        // delta comes from frameCounter and later divides bitmaskFlags to set the size of
        // raceResult.
        int delta = scaleMilli(frameCounter);
        int type = 10;
        switch(command)
        {
        case 0:
            // Command 0 restores the shown value, hides the notification and uses view 294 only
            // when the current side still has items to buy, otherwise 10.
            currentValue = currentPos;
            levelScore = 0;
            if(freeSlots.length > 0 && isLeftSide || freeOptions.length > 0 && !isLeftSide)
                type = 294;
            cameraFollow = true;
            break;

        case 1:
            // Command 1 shows the confirmation text for the current side.
            showPopup(40, !isLeftSide ? SoundManager.getSoundString(292) : SoundManager.getSoundString(291));
            type = 258;
            cameraFollow = true;
            break;

        // Command 2 buys the item under the cursor: it deducts the cost, records ownership,
        // rebuilds the list so the item disappears, and applies any special effect.
        case 2:
            int entryId;
            int cost;
            if(isLeftSide)
            {
                int slot = freeSlots[cursorIndex];
                entryId = menuItemData[slot + 1];
                cost = menuItemData[slot + 3];
                showPopup(40, SoundManager.getSoundString(286));
            } else
            {
                int index = freeOptions[cursorIndex];
                entryId = choiceData[index];
                cost = choiceData[index + 2];
                showPopup(40, SoundManager.getSoundString(287));
            }
            // Sound errors are ignored so that a failed sound never stops the purchase.
            try
            {
                SoundManager.stopAll();
                SoundManager.playSound(15);
            }
            catch(Exception exception) { }
            int newValue = currentValue - cost;
            setBonusDisplay(newValue);
            if(isLeftSide)
            {
                setFlag(entryId);
                buildFreeSlots();
            } else
            {
                flagsA |= 1 << entryId;
                saveCareer();
                buildFreeOptions();
                // cameraMode holds a choiceData offset, and the item's effect code at offset 1
                // chooses the extra action; it is reset to -1 afterwards.
                if(cameraMode >= 0)
                    switch(choiceData[cameraMode + 1])
                    {
                    case 395: 
                        careerMoney = -1;
                        carWear = -1;
                        saveCareer();
                        break;

                    case 396: 
                        cameraLocked = true;
                        saveCareer();
                        break;

                    case 397: 
                        // unlock every feature that is still locked
                        for(int row = 0; row < featureTable.length; row++)
                            if(!isFeatureUnlocked(featureTable[row][0]))
                                unlockFeature(featureTable[row][0]);
                        saveCareer();
                        break;

                    default:
                        break;
                    }
                cameraMode = -1;
            }
            checkAchievements();
            // raceResult is made negative when the value went down.
            raceResult = bitmaskFlags / delta;
            if(newValue < currentValue)
                raceResult = -raceResult;
            currentPos = newValue;
            // The cursor returns to the top because the rebuilt list is shorter and the old index
            // could point past its end.
            cursorIndex = 0;
            type = 257;
            cameraFollow = false;
            break;

        case 3:
            showPopup(40, SoundManager.getSoundString(289));
            type = 257;
            cameraFollow = false;
            break;

        case 4:
            // Command 4 reads freeSlots; a locked feature on the left side gets text 293, while an
            // unlocked one runs command 1 first, after which this call still ends with its own
            // setView and menuState of 4.
            int index = freeSlots[cursorIndex];
            index = menuItemData[index + 1];
            if(isLeftSide && !isFeatureUnlocked(index))
            {
                showPopup(40, SoundManager.getSoundString(293));
                cameraFollow = false;
                break;
            }
            if(isLeftSide && isFeatureUnlocked(index))
                handleCommand(1);
            break;

        default:
            break;
        }
        // Every command ends by switching the view and asking for a redraw.
        setView(51, type);
        menuState = command;
        needsRedraw = true;
    }

    private static void drawOptionRow(int i, int y, int itemId, int textId, int price, boolean highlighted)
    {
        // The highlight box is 26 tall on the right side and 22 on the left, where locked features
        // are filled grey instead of pink.
        if(highlighted)
        {
            backBuffer.setColor(0xff0000);
            if(!isLeftSide)
            {
                backBuffer.drawRect(0, y - 1, 127, 25);
                backBuffer.setColor(0xff8a8a);
                fillRect(1, y, 126, 24);
            } else
            {
                backBuffer.drawRect(0, y, 127, 21);
                if(isFeatureUnlocked(itemId))
                    backBuffer.setColor(0xff8a8a);
                else
                    backBuffer.setColor(0x7e7e7e);
                fillRect(1, y + 1, 126, 20);
            }
        }
        drawText2(wrapText(SoundManager.getSoundString(textId), 0, 128), 0, y, 20);
        // A price of -1 means the row shows no price.
        if(price != -1)
        {
            appendFormatted(price, ',');
            if(highlighted)
            {
                // The price is drawn in text colour 1 when it can be bought and in 2 otherwise,
                // and the colour is reset to 0 afterwards so later text is not affected.
                if(isFeatureUnlocked(itemId) && isLeftSide || !isLeftSide)
                    bgLayers[0].setTextColor(1);
                else
                    bgLayers[0].setTextColor(2);
            } else
            {
                bgLayers[0].setTextColor(2);
            }
            if(!isLeftSide)
                activeSprites[0].drawString(backBuffer, textBuffer.toString(), 118, y + 9 + 2, 24);
            else
                activeSprites[0].drawString(backBuffer, textBuffer.toString(), 118, y + 9, 24);
            bgLayers[0].setTextColor(0);
        }
    }

    private static void buildFreeOptions()
    {
        // Fills a scratch array of the largest possible size, then copies out exactly count
        // entries; for example, with items at offsets 0, 3 and 6 where the second is owned, the
        // result is {0, 6}.
        int numbers[] = new int[choiceData.length / 3];
        int count = 0;
        // Items with a price of 0 or less are never offered.
        for(int index = 0; index < choiceData.length; index += 3)
            if(choiceData[index + 2] > 0)
            {
                int id = choiceData[index];
                if((flagsA & 1 << id) == 0)
                    numbers[count++] = index;
            }

        freeOptions = new int[count];
        System.arraycopy(numbers, 0, freeOptions, 0, count);
    }

    /**
     * Rebuilds the list of unlock entries that can still be purchased.
     */
    private static void buildFreeSlots()
    {
        int numbers[] = new int[menuItemData.length / 5];
        int count = 0;
        // Keeps entries with a positive price at offset 3 whose feature flag is not yet set, and
        // stores their menuItemData offsets.
        for(int index = 0; index < menuItemData.length; index += 5)
            if(menuItemData[index + 3] > 0 && !isFlagSet(menuItemData[index + 1]))
                numbers[count++] = index;

        freeSlots = new int[count];
        System.arraycopy(numbers, 0, freeSlots, 0, count);
    }
}
