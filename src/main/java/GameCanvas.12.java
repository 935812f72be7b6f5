/*
 * Runs four screens of a FullCanvas game: a priced list that switches between two item lists, a
 * car status screen with stat bars, a four-row menu and a three-cell card picker. Each run*Screen
 * method takes an event code: 0 sets the screen up, 1 reads one key from findActiveSlot and
 * updates state, and 2 repaints only while needRedraw or repaintPending is set. runSelectionScreen
 * also takes 3, which drops its lists. The screens pass values through shared static fields
 * instead of arguments. The menu screen's cursorRow and bitIndex pick the card row, the card
 * screen sets cardChoice, cardSelected and fallbackKey, and the status screen reads them to build
 * the chosen card and set difficulty. setHighlightIndex is how each screen hands control onward.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends FullCanvas
  implements Runnable
{
  private static int[] lookupTable;
  private static int[][] tileMap;
  private static int[] pickOrderA;
  private static int[] keyCodesA;
  private static int[] cornerIds;
  private static int[] colWidths;
  static Graphics screenGraphics = null;
  static Graphics backGraphics = null;
  private static DirectGraphics directGraphics = null;
  /**
   * A negative entry is treated as a press: index 13 confirms and index 14 leaves in the menu and
   * card screens.
   */
  static byte[] keyStates;
  private static byte[] dataBytes;
  private static boolean battleMode;
  private static boolean canSelect;
  private static boolean paused = false;
  private static boolean paused2 = false;
  private static int frameDelta = 0;
  private static long buttonState = 0L;
  private static int screenMode;
  private static int mode;
  private static boolean repaintPending;
  private static Graphics offscreenGraphics;
  private static Image backImage;
  private static Image backgroundImage;
  private static int[] scoreTable;
  private static int historyDepth;
  private static int currentLine;
  private static byte[] saveBuffer;
  static int difficulty;
  private static int optionCount;
  private static int pageIndex;
  private static boolean practiceMode;
  private static byte currentTab;
  private static int touchX;
  private static int touchY;
  private static int touchState;
  private static boolean firstRun = true;
  static int lastKey;
  private static long startTime;
  private static PngSprite[] activeSprites;
  static PngSprite[] textRenderers;
  static int stateCounter;
  private static int[] barHeights;
  private static int flagBits2;
  private static int[][] cardTable;
  private static int cardKind;
  private static int cardNameId;
  private static int cardIconId;
  private static int cardIndex;
  private static String cardName;
  private static String cardText;
  private static int cardCost;
  private static boolean cardPlayed;
  private static PngSprite[] buttonsD;
  private static boolean needRedraw;
  private static StringBuffer textBuffer2;
  private static PngSprite[] activeFonts;
  private static int[] cardRecords;
  private static int bonusValue;
  private static int clearedLevels;
  private static int selectedRow;
  private static int[] optionList;
  private static int[] animStates;
  private static int popupState;
  /**
   * Records of five ints per entry. Offset 0 is a text id, +1 the id passed to hasUnlock, +3 a
   * price, where -1 means no price is shown.
   */
  private static int[] carData;
  private static int[] itemSizes;
  private static int keyValue;
  private static String[] slotLabels;
  private static int[] enabledCars;
  private static int[] enabledOpponents;
  private static int menuMode;
  /**
   * barValue moves toward barTarget by barStep once per input tick; the bar is drawn from
   * barValue, not barTarget.
   */
  private static int barValue;
  private static int barTarget;
  private static int barStep;
  /**
   * Chooses the list: true reads enabledCars and carData, false reads enabledOpponents and
   * itemSizes.
   */
  private static boolean leftSide;
  private static int selectedOpponent;
  private static boolean selectionBlocked;
  private static boolean closeAllowed;
  private static int fallbackKey;
  /**
   * One saved value per car, each cycled through 0..3. It is created lazily in runStatusScreen.
   */
  private static int[] carStats;
  private static int[] statOrder;
  /**
   * Seven ints per car. statOrder chooses which three are drawn, and statMax gives each one's
   * full-bar value.
   */
  private static int[] carStats2;
  private static String[] statLabels;
  private static int[] statMax;
  private static int cellCount;
  private static int cursorRow;
  private static int bitIndex;
  private static boolean allLevelsOpen;
  private static boolean isRetired;
  private static int cardChoice;
  private static boolean leftPressed;
  private static boolean rightPressed;
  private static boolean upPressed;
  private static boolean downPressed;
  private static boolean cardSelected;

/**
 * Event 0 does no setup when clearedLevels is below 2: it sets selectionBlocked and hands control
 * to highlight 45. While setup runs, barTarget is set equal to barValue so the bar does not
 * animate on entry.
 */
private void runSelectionScreen(int event)
  {

    if (event == 0) {
      if (clearedLevels < 2)
      {
        selectionBlocked = true;
        setHighlightIndex(45);
        return;
      }
      showTextWithValue(7, 282, 283);
      setCursor2(51, 50);
      animStates[0] = 2;
      animStates[1] = 2;
      selectedRow = 0;
      resetSelection();
      buildSelectableCars();
      barValue = bonusValue;
      barTarget = barValue;
      leftSide = true;
      setMenuMode(0);
      startMessage(4, optionList);
      closeAllowed = true;
      needRedraw = true;
      backgroundImage = null;
    }

    if (event == 3)
    {
      enabledCars = null;
      enabledOpponents = null;
    }
    if (event == 1)
    {
      int key = findActiveSlot();
      // dt is handed to handleMessageKey and stepPopup; while handleMessageKey returns false, the
      // rest of the tick is skipped.
      int dt = toScaledValue(frameDelta);

      int[] list = leftSide ? enabledCars : enabledOpponents;

      if (!handleMessageKey(key, dt)) {
        needRedraw = true;
        return;
      }

      boolean anim = tickAnimation();

      if (anim) {
        needRedraw = true;
      }

      boolean stepped = false;
      // Steps the bar and clamps it at the target. Example: value 100, target 70, step -8 gives
      // 92, 84, 76, 68, and the 68 is clamped to 70.
      if (barValue != barTarget) {
        barValue += barStep;

        if ((barStep < 0) && (barValue <= barTarget) || ((barStep > 0) && (barValue >= barTarget)))
        {
          barValue = barTarget;
        }

        stepped = true;
      }

      if (stepped) {
        needRedraw = true;
      }

      // Key 3 and key 9 move the row within the current list and stop at its ends rather than
      // wrapping. Keys 5 and 7 switch lists and reset the row to 0. All four only work in menuMode
      // 0.
      if (key == 3)
      {
        if ((menuMode == 0) && (list != null) && (selectedRow > 0)) {
          selectedRow -= 1;
          needRedraw = true;
        }
      } else if (key == 9)
      {
        if ((menuMode == 0) && (list != null) && (selectedRow < list.length - 1)) {
          selectedRow += 1;
          needRedraw = true;
        }
      } else if (key == 5) {
        if (menuMode == 0) {
          selectedRow = 0;
          setAnimState(0);
          leftSide = (!leftSide);
          needRedraw = true;
        }
      } else if (key == 7) {
        if (menuMode == 0) {
          selectedRow = 0;
          setAnimState(1);
          leftSide = (!leftSide);
          needRedraw = true;
        }
      } else if (key == 14) {
        // In menuMode 0, back goes to highlight 43 when mode is 24. Otherwise it calls
        // setScreen(14) and clears the history: depth 0, scoreTable[0] 0 and currentLine 0. In
        // modes 1–4 it only closes the popup, and only while closeAllowed is set.
        switch (menuMode) {
        case 0:
          if (mode == 24) {
            setHighlightIndex(43);
          } else {
            setScreen(14);
            historyDepth = 0;
            scoreTable[historyDepth] = 0;
            currentLine = 0;
          }

          break;
        case 1:
        case 2:
        case 3:
        case 4:
          if (closeAllowed)
            setMenuMode(0);

          break;
        }

      } else if ((key == 13) || (key == 6)) {
        switch (menuMode) {
        case 0:
          // Opens popup mode 1 only if the current side's list has entries; both list fields are
          // dereferenced here without a null check.
          if (
            ((enabledCars.length > 0) && (leftSide)) || (
            (enabledOpponents.length > 0) && (!leftSide)))
          {
            setMenuMode(1);
          }

          break;
        case 4:
          setMenuMode(0);

          break;
        case 3:
          setMenuMode(0);
          break;
        case 2:
          setMenuMode(0);

          break;
        case 1:
          // The popup only accepts a choice once popupState reaches 2. A locked car gives mode 4.
          // Otherwise the price picks the mode: mode 2 if it fits in barValue, else mode 3.
          // Example: price 500 with barValue 480 gives mode 3. Opponents skip the lock check and
          // are recorded in selectedOpponent.
          if (popupState == 2)
          {
            int index;
            int price;
            if (leftSide) {
              index = enabledCars[selectedRow];
              price = carData[(index + 3)];
            } else {
              index = enabledOpponents[selectedRow];
              price = itemSizes[(index + 2)];
              selectedOpponent = index;
            }

            if ((hasUnlock(carData[(index + 1)])) || (!leftSide))
              setMenuMode(price <= barValue ? 2 : 3);
            else
              setMenuMode(4);
          }
        }

      }

      // The popup animates in every mode except 0, and needRedraw is set only when stepPopup
      // reports a change.
      switch (menuMode) {
      case 1:
      case 2:
      case 3:
      case 4:
        if (stepPopup(dt))
          needRedraw = true;
        break;
      }
    }

    if ((event == 2) && (
      (needRedraw) | (repaintPending)))
    {
      // Upper half gets a gradient and the lower half a black fill, then the header, bottom bar
      // and HUD are drawn. The HUD's second flag follows closeAllowed.
      fillGradientRect(backGraphics, 0, 0, 128, 64, -16777216, -7204848, 2);

      screenGraphics.setColor(0);
      fillClippedRect(0, 64, 128, 64);
      drawHeader(450, 62, 1);

      drawBottomBar();

      if (closeAllowed)
        drawHudLayer(true, true);
      else {
        drawHudLayer(true, false);
      }

      activeFonts[0].setPalette(0);
      drawTimeLabel();
      // Shows barValue as formatted text, right-aligned near the top edge.
      appendFormattedTime(barValue, '.');
      activeFonts[0].drawText(backGraphics, textBuffer2.toString(), 128, 8, 24);

      if (!leftSide) {
        activeFonts[0].drawText(backGraphics, ResourceManager.entryAsString(285), 64, 22, 17);

        buttonsD[11].drawFrames(backGraphics, 4, 42, 24);

        buttonsD[11].drawFrames(backGraphics, 2, 86, 24);

        int y2 = 37;

        if (enabledOpponents != null) {
          activeFonts[0].setPalette(0);

          // Opponent rows start at y 37 with 26 px between them, so row 2 is at y 89.
          for (int i2 = 0; i2 < enabledOpponents.length; i2++) {
            int index = enabledOpponents[i2];

            drawOptionRow(0, y2, index, itemSizes[(index + 1)], itemSizes[(index + 2)], selectedRow == i2);

            y2 += 26;
          }
        }

      }

      else
      {
        activeFonts[0].drawText(backGraphics, ResourceManager.entryAsString(284), 62, 22, 17);

        buttonsD[11].drawFrames(backGraphics, 4, 42, 24);

        buttonsD[11].drawFrames(backGraphics, 2, 86, 24);

        int y2 = 33;

        if (enabledCars != null) {
          activeFonts[0].setPalette(0);

          // Car rows start at y 33 with 21 px between them. They pass the unlock id, value and
          // price fields of each carData record.
          for (int i2 = 0; i2 < enabledCars.length; i2++) {
            int index = enabledCars[i2];

            int value = carData[index];
            int threshold = carData[(index + 3)];

            drawOptionRow(0, y2, carData[(index + 1)], value, threshold, selectedRow == i2);

            y2 += 21;
          }
        }
      }

      // The popup is painted last, over the list, in every mode except 0.
      switch (menuMode) {
      case 1:
      case 2:
      case 3:
      case 4:
        drawPopup();

        break;
      }

      activeFonts[0].setPalette(0);
      finishMessage();

      needRedraw = false;
    }
  }

/**
 * needRedraw is forced on every call, so event 2 repaints the full screen each frame. index and
 * secondIndex are computed from keyValue at entry, so a car change made during event 1 only shows
 * up on the next call.
 */
private static void runStatusScreen(int event)
  {
    needRedraw = true;

    int index = keyValue * 5;
    int secondIndex = carData[(index + 1)];

    if (carStats == null)
    {
      carStats = new int[4];
      for (int i = 0; i < 4; i += 1) {
        carStats[i] = 0;
      }
      saveCareer();
    }

    boolean flag = true;

    // flag is true only when a card was chosen on the card screen or practiceMode is on. It gates
    // the confirm action and picks the soft-key label.
    if ((cardSelected == false) && (practiceMode == false)) {
      flag = false;
    }

    if (event == 0) {
      showTextWithValue(2, 296, 297);
      keyValue = (index = 0);
      secondIndex = carData[(index + 1)];

      needRedraw = true;
    }

    if (event == 1) {
      int key = findActiveSlot();

      leftPressed = false;
      rightPressed = false;
      upPressed = false;
      downPressed = false;

      // Keys 3 and 9 cycle the current car's saved value through 0..3 and save it; they only work
      // if the car is unlocked. Example: 0 minus 1 becomes (0 - 1 + 4) % 4 = 3.
      if ((key == 3) &&
        (hasUnlock(secondIndex)))
          {
            carStats[keyValue] = (carStats[keyValue] - 1 + 4) % 4;
            saveCareer();

            upPressed = true;
            needRedraw = true;
      }
      else if ((key == 9) &&
        (hasUnlock(secondIndex)))
          {
            carStats[keyValue] = ((carStats[keyValue] + 1) % 4);
            saveCareer();

            downPressed = true;
            needRedraw = true;
      }
      else if (key == 5)
      {
        // Keys 5 and 7 cycle keyValue through the four cars with wraparound, using the same +4
        // modulo.
        keyValue = ((keyValue - 1 + 4) % 4);
        leftPressed = true;
        needRedraw = true;
      }
      else if (key == 7)
      {
        keyValue = ((keyValue + 1) % 4);
        rightPressed = true;
        needRedraw = true;
      } else if (key == 14) {
        // In practice, back goes to highlight 44; otherwise it goes to fallbackKey, which the card
        // screen sets to 70.
        setHighlightIndex(practiceMode ? 44 : fallbackKey);

        cardSelected = false;
      } else if ((key == 13) || (key == 6))
      {
        if ((flag) && (hasUnlock(secondIndex)) && (isFlagged(secondIndex)))
        {
          saveBuffer[0] = (byte)keyValue;

          if (practiceMode)
          {
            difficulty = 0;
          } else {
            cardText = null;
            cardName = null;

            // Six ints per card and three cards per row. Example: cursorRow 2 and cardChoice 1
            // give 6 × 7 = 42, so the card uses cardRecords[42..47].
            int idx = 6 * ((3 * cursorRow) + cardChoice);

            cardKind = cardRecords[(idx + 1)];
            cardCost = cardRecords[(idx + 2)];

            cardIconId = cardRecords[(idx + 4)];
            cardNameId = cardRecords[(idx + 3)];

            cardIndex = cardRecords[(idx + 5)];

            cardText = ResourceManager.entryAsString(cardIconId);
            cardName = ResourceManager.entryAsString(cardNameId);

            int type;
            // Card type 5–8 or kind 4 gives difficulty 4, and kind 5 gives 2. For kind 5, the
            // first cardTable value for cardIndex is also filled into the name template. Any other
            // card gives 3. runCardScreen uses the same rule to choose its label.
            if (((type = cardRecords[idx]) >= 5) && (type <= 8) || (cardKind == 4))
            {
              difficulty = 4;
            } else if (cardKind == 5)
            {
              difficulty = 2;
              cardName = fillTemplate(cardName, new String[]{"" + cardTable[cardIndex][0]});
            } else {
              difficulty = 3;
            }

            setupGoal();

            // setupGoal runs before cardText is cleared. The text is cleared for types 5–8, or
            // when clearedLevels is 2.
            if ((type >= 5) && (type <= 8) || (clearedLevels == 2)) {
              cardText = null;
            }

            setMessage(cardName);
          }

          cardPlayed = false;

          setHighlightIndex(30);

          cardSelected = false;
        }
        else if ((key != 13) && ((!hasUnlock(secondIndex)) || (!isFlagged(secondIndex))))
        {

          setHighlightIndex(24);
        }
      }

    }

    if ((event == 2))
    {
      if (
        ((needRedraw) | (repaintPending))) {
        slotLabels[0] = ResourceManager.entryAsString(carData[(keyValue * 5)]);

        setCursor2(51, flag ? 298 : 10);

        int w = activeSprites[14].getRawWidth(1);
        int h = activeSprites[14].getDefaultHeight();

        fillGradientRect(screenGraphics, 0, 0, w, h, 3481874, -9619936, 2);

        fillGradientRect(screenGraphics, 128 - w, 0, w, h, 3481874, -9619936, 2);

        int wz = activeSprites[14].getRawWidth(2);
        // The middle band is centered because the subtraction binds tighter than the shift.
        // Example: wz 40 gives x (128 - 40) >> 1 = 44.
        fillGradientRect(screenGraphics, 128 - wz >> 1, 0, wz, h, 5851715, 9988693, 2);

        fillGradientRect(screenGraphics, 0, h, 128, 94 - activeSprites[14].getHeight(1), -3826328, -9619936, 2);

        activeSprites[14].drawSprite(screenGraphics, 0, 64, -4, 0);

        drawHeader(296, 62, 1);

        drawBottomBar();

        int v;
        // Prices are formatted with ',' here, and only for cars that are not yet flagged.
        if ((v = carData[(index + 3)]) != -1) {
          if (!isFlagged(secondIndex)) {
            appendFormattedTime(v, ',');
            activeFonts[0].setCurrentPalette(2);
            activeFonts[0].drawText(backGraphics, textBuffer2.toString(), 64, 120, 3);
          }
        }

        drawCarDetails(true);

        if (!leftPressed) {
          buttonsD[1].drawFrames(backGraphics, 2, 10, 94);
        }

        if (!rightPressed) {
          buttonsD[1].drawFrames(backGraphics, 5, 118, 94);
        }

        int barColor = 16711680;
        int y2 = 13;
        int barWidth = 56;
        int barHeight = 11;
        int borderColor = 16777215;

        backGraphics.setColor(0);
        // Three bars of 56 × 11 px are stacked from y 13. Each fill is the stat times 56 divided
        // by its statMax value. Example: stat 5 with max 10 gives 28 px.
        fillRect(0 + 1, y2, barWidth, barHeight * 3);
        int base = keyValue * 7;

        for (int i3 = 0; i3 < 3; i3++) {
          int fill = carStats2[(base + statOrder[i3])] * barWidth / statMax[i3];

          backGraphics.setColor(barColor);

          fillRect(0 + 1, y2, fill, barHeight);

          activeFonts[0].setCurrentPalette(0);
          textRenderers[0].drawAlignedText(screenGraphics, statLabels[i3], 3, y2 + (barHeight - 2) / 2, 2);

          backGraphics.setColor(borderColor);
          drawRect(0 + 1, y2, barWidth, barHeight);

          y2 += barHeight;
        }

        needRedraw = false;
      }

      // This text is shown only while the low nine bits of buttonState are at most 255, which is
      // half of each 512-count cycle, so it blinks.
      if ((buttonState & 0x1FF) <= 255L)
      {
        int idx = (flagBits2 & 1 << secondIndex) == 0 ? 453 : 454;

        if (!hasUnlock(secondIndex)) {
          textRenderers[0].setCurrentPalette(0);
          textRenderers[0].drawText(backGraphics, ResourceManager.entryAsString(456), 64, 83, 3);
        }
        else if ((idx == 454) && (screenMode == 43) && (!hasUnlock(secondIndex))) {
          textRenderers[0].setCurrentPalette(0);
          textRenderers[0].drawText(backGraphics, ResourceManager.entryAsString(idx), 64, 83, 3);
        }
        else if ((screenMode == 43) && (hasUnlock(secondIndex))) {
          textRenderers[0].setCurrentPalette(0);
          textRenderers[0].drawText(backGraphics, ResourceManager.entryAsString(idx), 64, 83, 3);
        }

      }
      // A pressed arrow forces another repaint on the next frame, so the unpressed frame returns
      // after the key is released.
      if ((leftPressed) || (rightPressed) || (upPressed) || (downPressed)) {
        needRedraw = true;
      }

      if (leftPressed) {
        buttonsD[1].drawFrames(backGraphics, 1, 10, 94);
      }

      if (rightPressed) {
        buttonsD[1].drawFrames(backGraphics, 4, 118, 94);
      }

    }
  }

/**
 * Only the 0xRRGGBB bits of each color are used; the masks drop any alpha byte, so negative ints
 * such as -16777216 are valid. height must be at least 2, because steps = height - 1 is a divisor.
 */
private static void fillGradientRect(Graphics graphics, int x, int y, int width, int height, int startColor, int endColor, int direction)
  {
    int ar = startColor >> 16 & 0xFF;
    int ag = startColor >> 8 & 0xFF;
    int ab = startColor & 0xFF;

    int br = endColor >> 16 & 0xFF;
    int bg = endColor >> 8 & 0xFF;
    int bb = endColor & 0xFF;

    int dr = br - ar;
    int dg = bg - ag;
    int db = bb - ab;

    int right = x + width - 1;
    int bottom = y + height - 1;

    // colour channels in 16.16 fixed point
    int red = ar << 16;
    int green = ag << 16;
    int blue = ab << 16;

    int steps = bottom - y;
    // Steps are truncated, so the far row can stop short of endColor. Example: a red channel going
    // 0 to 255 over 63 steps gives 16711680 / 63 = 265264, and 63 steps reach 16711632 >> 16 =
    // 254.
    int stepRed = (dr << 16) / steps;
    int stepGreen = (dg << 16) / steps;
    int stepBlue = (db << 16) / steps;

    // drawn from the bottom row upwards, starting with startColor
    for (int line = bottom; line >= y; line--) {
      graphics.setColor(0xff000000 | red >> 16 << 16 | green >> 16 << 8 | blue >> 16);
      graphics.drawLine(x, line, right, line);
      red += stepRed;
      green += stepGreen;
      blue += stepBlue;
    }
  }

private static void runMenuScreen(int event)
  {
    if (event == 0) {
      needRedraw = true;

      if (!isRetired) {
        showMessage(64, 64, ResourceManager.entryAsString(433));

        // allLevelsOpen is true only if isFlagAt holds for all 4 × 3 cells. The scan stops at the
        // first cell where it does not.
        allLevelsOpen = true;
        for (int i = 0; i < 4; i++) {
          for (int j = 0; j < 3; j++) {
            if (!isFlagAt(i, j)) {
              allLevelsOpen = false;
              break;
            }
          }
          if (!allLevelsOpen) {
            break;
          }
        }
      }
      firstRun = false;
    }

    if (event == 1) {
      int key = findActiveSlot();

      // Let A be allLevelsOpen with isRetired false. When A holds, keys 3 and 9 are ignored and
      // only confirm is checked, which leads to highlight 19. Without A, a press on keyStates[14]
      // resets the cursor and leaves via highlight 39.
      if ((allLevelsOpen) && (!isRetired) || (keyStates[14] >= 0))
      {
        if ((allLevelsOpen) && (!isRetired) || (key != 3))
        {
          if ((allLevelsOpen) && (!isRetired) || (key != 9))
          {
            // Confirm only works on a row where isRowMarked is true. Outside A it opens the card
            // screen through highlight 70, stores the row in bitIndex and starts at cell 0.
            if (((keyStates[13] < 0) || (key == 13) || (key == 6)) && (isRowMarked(cursorRow))) {
              if ((allLevelsOpen) && (!isRetired)) {
                setHighlightIndex(19);
              } else {
                setHighlightIndex(70);
                bitIndex = (cursorRow);
                cardChoice = 0;
              }
            }
          }
          else
          {
            cursorRow += 1;
            // The cursor wraps at both ends of cellCount. Example: with cellCount 4, moving up
            // from row 0 gives row 3.
            if (cursorRow > cellCount - 1) {
              cursorRow = 0;
            }
            needRedraw = true;
          }
        }
        else
        {
          cursorRow -= 1;
          if (cursorRow < 0) {
            cursorRow = (cellCount - 1);
          }
          needRedraw = true;
        }
      }
      else
      {
        cursorRow = 0;
        setHighlightIndex(39);
      }
    }

    if ((event == 2) && 
      (
      (needRedraw) || (repaintPending)))
    {
      backGraphics.setColor(528432);
      fillClippedRect(0, 64, 128, 64);

      fillGradientRect(backGraphics, 0, 0, 128, 64, -16248784, -16433267, 2);

      drawHeader(448, 62, 1);

      drawBottomBar();

      drawHudLayer(isRowMarked(cursorRow) ? true : false, true);

      // Rows are 22 px apart from y 30. The cursor row gets two 7 px color bands starting 6 px
      // above it, so row 2 (y 74) fills y 68 to 81. Its sprite frame shows whether the row is
      // marked.
      for (int i = 0; i < 4; i++) {
        if (cursorRow == i) {
          if (!isRowMarked(cursorRow)) {
            screenGraphics.setColor(8289918);
            screenGraphics.fillRect(18, 30 + i * 22 - 6 + 0, 109, 7);
            screenGraphics.setColor(6643808);
            screenGraphics.fillRect(18, 30 + i * 22 - 6 + 0 + 7, 109, 7);

            activeSprites[13].drawSprite(screenGraphics, 15, 10, 30 + i * 22, 0);
          }
          else
          {
            screenGraphics.setColor(154619);
            screenGraphics.fillRect(18, 30 + i * 22 - 6 + 0, 109, 7);
            screenGraphics.setColor(2511264);
            screenGraphics.fillRect(18, 30 + i * 22 - 6 + 0 + 7, 109, 7);
            activeSprites[13].drawSprite(screenGraphics, 14, 10, 30 + i * 22, 0);
          }

        }
        else if (isRowMarked(i)) {
          activeSprites[13].drawSprite(screenGraphics, 17, 10, 30 + i * 22, 0);
        } else {
          activeSprites[13].drawSprite(screenGraphics, 16, 10, 30 + i * 22, 0);
        }

        textRenderers[0].drawAlignedText(screenGraphics, ResourceManager.entryAsString(i + 439), 20, 28 + i * 22, 6);
      }

      // When A holds, the popup, bottom bar and HUD are drawn again over the list.
      if ((allLevelsOpen) && (!isRetired))
      {
        drawPopup();

        drawBottomBar();

        drawHudLayer(true, false);
      }

      needRedraw = false;
    }
  }

private static void runCardScreen(int event)
  {
    if (event == 0) {
      setCursor2(51, 50);

      needRedraw = true;
      firstRun = false;
    }

    if (event == 1) {
      int key = findActiveSlot();

      leftPressed = false;
      rightPressed = false;

      // cardChoice cycles through the three cells 0..2 with wraparound.
      if (key == 5) {
        cardChoice -= 1;
        if (cardChoice < 0) {
          cardChoice = 2;
        }
        leftPressed = true;
        needRedraw = true;
      }
      else if (key == 7) {
        cardChoice += 1;
        if (cardChoice > 2) {
          cardChoice = 0;
        }
        rightPressed = true;
        needRedraw = true;
      }
      else if (((keyStates[13] < 0) || (key == 13) || (key == 6)) && (
        (isCellMarked(bitIndex, cardChoice) ? 1 : 0) != 0))
      {
        cardSelected = true;

        setHighlightIndex(43);

        fallbackKey = 70;
      }
      else if (keyStates[14] < 0) {
        setHighlightIndex(69);
      }
    }
    if (event == 2) {
      if (
        ((needRedraw) | (repaintPending)))
      {
        needRedraw = false;

        backGraphics.setColor(528432);
        fillClippedRect(0, 64, 128, 64);

        fillGradientRect(backGraphics, 0, 0, 128, 64, -16248784, -16433267, 2);

        drawHeader(449, 62, 1);

        drawBottomBar();

        drawHudLayer(isCellMarked(bitIndex, cardChoice) ? true : false, true);

        // The record is indexed with cursorRow, while cell marks use bitIndex. runMenuScreen sets
        // bitIndex to cursorRow before opening this screen, so the two match.
        int idx = 6 * ((3 * cursorRow) + cardChoice);
        cardKind = cardRecords[(idx + 1)];

        for (int i = 0; i < 3; i++) {
          if (cardChoice == i)
          {
            int type;
            int v;
            if (((type = cardRecords[idx]) >= 5) && (type <= 8) || (cardKind == 4))
            {
              v = 447;
            } else if (cardKind == 5) {
              v = 446;
            }
            else {
              v = 445;
            }
            textRenderers[0].drawAlignedText(screenGraphics, ResourceManager.entryAsString(v), 64, 35, 3);

            // The cost field maps 0, 1 and 2 to text 362, 363 and 364; any other value keeps the
            // default, 364.
            int id = 364;
            switch (cardRecords[(idx + 2)]) {
            case 0:
              id = 362;

              break;
            case 1:
              id = 363;

              break;
            case 2:
              id = 364;
            }

            textRenderers[0].drawAlignedText(screenGraphics, ResourceManager.entryAsString(id), 64, 50, 3);

            if (isFlagAt(bitIndex, cardChoice)) {
              textRenderers[0].drawAlignedText(screenGraphics, ResourceManager.entryAsString(483), 64, 100, 3);
            }

            if (!isCellMarked(bitIndex, cardChoice)) {
              // The three cells sit at x 39, 64 and 89. The selected cell uses frame 15 or 14
              // depending on whether it is marked, and the other cells use 17 or 16.
              activeSprites[13].drawSprite(screenGraphics, 15, 39 + i * 25, 80, 0);
              textRenderers[0].drawAlignedText(screenGraphics, ResourceManager.entryAsString(484), 64, 100, 3);
            }
            else {
              activeSprites[13].drawSprite(screenGraphics, 14, 39 + i * 25, 80, 0);
            }
          }
          else if (isCellMarked(bitIndex, i)) {
            activeSprites[13].drawSprite(screenGraphics, 17, 39 + i * 25, 80, 0);
          } else {
            activeSprites[13].drawSprite(screenGraphics, 16, 39 + i * 25, 80, 0);
          }

        }

        if (!leftPressed) {
          activeSprites[13].drawSprite(screenGraphics, 0, 14, 80, 0);
        }

        if (!rightPressed) {
          activeSprites[13].drawSprite(screenGraphics, 2, 114, 80, 0);
        }
      }

      if ((leftPressed) || (rightPressed)) {
        needRedraw = true;
      }

      if (leftPressed) {
        activeSprites[13].drawSprite(screenGraphics, 1, 14, 80, 0);
      }

      if (rightPressed)
        activeSprites[13].drawSprite(screenGraphics, 3, 114, 80, 0);
    }
  }
}
