/*
 * Game canvas whose static fields hold all state, so its methods share data through fields rather
 * than parameters. Particle slots are respawned with level-dependent ranges, and a pool of bonus
 * ticks advances waves against per-wave delays. Unlocked rows and cells are kept as bit-packed
 * ints; cursor choices update them and then persist them through saveCareer. A pausable
 * millisecond timer, a card-driven goal set up before it is tested, and a progress bar that lazily
 * loads its image round out the code.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends FullCanvas
  implements Runnable {
  private static int[][] tileMap;
  private static int lanes = 3;
  static Graphics screenGraphics = null;
  private static long frameStart;
  private static byte[] byteBuffer;
  private static boolean battleMode;
  private static boolean paused = false;
  private static boolean paused2 = false;
  private static int frameDelta = 0;
  private static long buttonState = 0L;
  private static boolean needsRedraw;
  private static boolean repaintPending;
  private static Graphics bufferGraphics;
  private static Graphics offscreenGraphics = null;
  private static Image backImage;
  private static Image backgroundImage;
  private static Image logoImage;
  private static String statusText;
  private static boolean[] dirtyFlags;
  private static int[] historyLevel;
  private static int[] bonusValues = new int[3];
  private static boolean attacking;
  static boolean busy;
  private static boolean flagM;
  private static byte currentTab;
  private static int[] bulletX;
  private static int bonusTicks;
  private static int bonusCount;
  private static byte currentWave = 1;
  static PngSprite[] textRenderers;
  private static int[] barHeights;
  private static byte[] animData;
  private static int linkCount;
  private static int[] linkTo;
  static int lives;
  private static int boostPower;
  private static boolean hasHelp;
  private static boolean hasDetail;
  private static int[] fillColors;
  private static int[] lineColors;
  private static int[] particleX;
  private static int[] particleY;
  private static byte[] particleColorIndex;
  private static byte[] particleVelX;
  private static byte[] particleVelY;
  private static int groupOffset;
  private static int baseLevel;
  private static int surfaceDetail;
  private static byte[] waveDelays;
  /**
   * One bit per row, set by markRow once that row is unlocked.
   */
  private static int lapCount;
  /**
   * Three bits per row holding marked cells, indexed as row * 3 + column.
   */
  private static int bestTime;
  private static int flagCellBits;
  private static int flagBits2;
  private static int nextCell;
  private static long startTime;
  /**
   * Zero while the timer runs; otherwise the clock value at which it was frozen.
   */
  private static long pauseTime;
  private static int[][] cardTable;
  private static int highlightIndex;
  private static boolean menuDirty;
  private static int cardKind;
  private static int checkpointIndex;
  private static int bonusCount2;
  private static int cardIndex;
  private static String cardText;
  private static int[] bonusByCheckpoint;
  private static int checkpointStart;
  private static int checkpointEnd;
  private static int checkpointSpeed;
  private static int goalTarget;
  private static int goalMillis;
  private static int goalSeconds;
  private static boolean cardPlayed;
  private static Image[] images;
  private static int cellCount;
  private static int cursorRow;
  private static int cardChoice;

  /**
   * Respawns one particle slot: level 2 spreads x over ±1600 with a slow fall of 1 to 4, level 1
   * uses ±800 with a fast fall of 20 to 25 and leftward drift; other levels leave the slot as it
   * was.
   */
  private static void initSprite(int paramInt)
  {
    if (baseLevel == 2)
    {
      particleX[paramInt] = GameUtil.randomRange(-1600, 1600);
      particleY[paramInt] = GameUtil.randomRange(120, 1400);
      particleVelX[paramInt] = 0;
      // Rerolls until the drift is nonzero, so every level-2 particle moves sideways.
      while (particleVelX[paramInt] == 0)
        particleVelX[paramInt] = (byte)GameUtil.randomRange(-2, 2);
      particleVelY[paramInt] = (byte)GameUtil.randomRange(1, 4);
      particleColorIndex[paramInt] = (byte)GameUtil.randomRange(0, fillColors.length - 1);
    }
    else if (baseLevel == 1)
    {
      particleX[paramInt] = GameUtil.randomRange(-800, 800);
      particleY[paramInt] = GameUtil.randomRange(700, 1400);
      particleVelX[paramInt] = 0;
      while (particleVelX[paramInt] == 0)
        particleVelX[paramInt] = (byte)GameUtil.randomRange(-3, -1);
      particleVelY[paramInt] = (byte)GameUtil.randomRange(20, 25);
      particleColorIndex[paramInt] = (byte)GameUtil.randomRange(0, lineColors.length - 1);
    }
  }

  private static void initSpriteGroup(int paramInt)
  {
    // For non-negative sums the start is always 0, 3, 6, 9 or 12 (for example 1 gives 6), so slots
    // up to 14 are used. The count respawned is surfaceDetail * 3 / 4, capped at 3, so a detail of
    // 2 respawns one slot.
    int i = (paramInt + groupOffset) * 6 % 15;
    for (int j = 0; j < 3; j++)
      if (j < surfaceDetail * 3 / 4)
        initSprite(i + j);
  }

  private static void advanceWave()
  {
    if (currentWave > waveDelays.length)
      return;
    // Spends the bonus pool on the ticks the current wave still needs. With a delay of 5,
    // bonusTicks 2 and bonusCount 7, 3 are spent and the wave advances with 4 left. A remainder
    // smaller than the next need is banked in bonusTicks, and any pool left at the last wave stays
    // unspent.
    while ((currentWave < waveDelays.length) && (bonusCount > 0))
    {
      int i = waveDelays[currentWave] - bonusTicks;
      if (bonusCount >= i)
      {
        bonusCount -= i;
        currentWave = (byte)(currentWave + 1);
        bonusTicks = 0;
      }
      else
      {
        bonusTicks += bonusCount;
        bonusCount = 0;
      }
    }
  }

  private static boolean isRowMarked(int paramInt)
  {
    return (lapCount & 1 << paramInt) != 0;
  }

  /**
   * The first unlock of a row also marks its cells 0 and 1; cell 2 is marked only when the flag is
   * false.
   */
  private static void markRow(int paramInt, boolean paramBoolean)
  {
    if (!isRowMarked(paramInt))
    {
      lapCount |= 1 << paramInt;
      markCell(paramInt, 0);
      markCell(paramInt, 1);
    }
    if (!paramBoolean)
      markCell(paramInt, 2);
  }

  // Cell bitmasks hold three bits per row.
  private static boolean isFlagAt(int paramInt1, int paramInt2)
  {
    // Row 2, column 1 is bit 7, so rows 0 to 9 fit; Java uses only the low five bits of a shift
    // count, so higher rows reuse low bits.
    return (flagCellBits & 1 << paramInt1 * 3 + paramInt2) != 0;
  }

  private static boolean isCellMarked(int paramInt1, int paramInt2)
  {
    return (bestTime & 1 << paramInt1 * 3 + paramInt2) != 0;
  }

  private static void markCell(int paramInt1, int paramInt2)
  {
    if (!isCellMarked(paramInt1, paramInt2))
      bestTime |= 1 << paramInt1 * 3 + paramInt2;
  }

  private static void setFlagAt(int paramInt1, int paramInt2)
  {
    if (!isFlagAt(paramInt1, paramInt2))
      flagCellBits |= 1 << paramInt1 * 3 + paramInt2;
  }

  private static void setFlag(int paramInt)
  {
    flagBits2 |= 1 << paramInt;
  }

  private static boolean isFlagged(int paramInt)
  {
    return (flagBits2 & 1 << paramInt) != 0;
  }

  private static void onCursorMove(int paramInt)
  {
    // The argument only gates the call; the row and column come from cursorRow and cardChoice.
    if ((paramInt > 2) || (!cardPlayed))
      return;
    int i;
    if (cardChoice != 2)
    {
      setFlagAt(cursorRow, cardChoice);
      i = cursorRow;
      int j = 0;
      // Counts the leading set flags; reaching 2 means columns 0 and 1 are both flagged, which
      // unlocks cell 2 once.
      while ((j < 2) && (isFlagAt(i, j)))
        j++;
      if (j == 2)
      {
        if (!isCellMarked(cursorRow, 2))
        {
          hasDetail = true;
          markCell(cursorRow, 2);
        }
      }
    }
    else
    {
      setFlagAt(cursorRow, cardChoice);
      // Column 2 unlocks the following row, if it is in range, without its third cell.
      nextCell = cursorRow + 1;
      if ((!isRowMarked(nextCell)) && (nextCell < cellCount))
      {
        hasHelp = true;
        markRow(nextCell, true);
      }
    }
    // Runs on every accepted move, even when nothing new was unlocked.
    saveCareer();
  }

  static void resetTimer()
  {
    pauseTime = 0L;
    startTime = System.currentTimeMillis();
  }

  static int getElapsedMillis()
  {
    if (pauseTime != 0L)
      return (int)(pauseTime - startTime);
    return (int)(System.currentTimeMillis() - startTime);
  }

  private static void startTimer()
  {
    // Freezes the timer; repeated calls keep the first freeze moment.
    if (pauseTime == 0L)
      pauseTime = System.currentTimeMillis();
  }

  private static void stopTimer()
  {
    // Moves the start forward by the frozen span: a start at 1000, frozen at 4000 and resumed at
    // 6000 becomes 3000. It expects a preceding freeze, because with pauseTime 0 it adds the full
    // clock value.
    startTime += System.currentTimeMillis() - pauseTime;
    pauseTime = 0L;
  }

  private static void setupGoal()
  {
    bonusCount2 = 0;
    checkpointIndex = 0;
    attacking = false;
    // checkpointIndex is 0 here, so each kind reads the first entries of row cardIndex.
    switch (cardKind)
    {
    case 2:
      goalTarget = cardTable[cardIndex][checkpointIndex];
      cardText = fillTemplate(cardText, new String[] { goalTarget + "" });
      break;
    case 3:
      goalMillis = (cardTable[cardIndex][checkpointIndex] * 1000);
      cardText = fillTemplate(cardText, new String[] { goalMillis / 1000 + "" });
      break;
    case 4:
      checkpointSpeed = toScreenScale(cardTable[cardIndex][checkpointIndex]);
      checkpointStart = cardTable[cardIndex][(checkpointIndex + 1)];
      checkpointEnd = cardTable[cardIndex][(checkpointIndex + 2)];
      // One slot per triple of speed, start and end, so a row of 9 entries gives 3 checkpoints.
      bonusByCheckpoint = new int[cardTable[cardIndex].length / 3];
      boostPower = 0;
      cardText = fillTemplate(cardText, new String[] { cardTable[cardIndex][checkpointIndex] + "" });
      break;
    case 5:
      // Stored in milliseconds and shown in seconds.
      goalSeconds = (cardTable[cardIndex][checkpointIndex] * 1000);
      cardText = fillTemplate(cardText, new String[] { goalSeconds / 1000 + "" });
    }
    // Also clears an array left over from an earlier kind-4 card.
    if (bonusByCheckpoint != null)
      for (int i = 0; i < bonusByCheckpoint.length; i++)
        bonusByCheckpoint[i] = 0;
  }

  private static boolean isGoalMet()
  {
    // Kind 2 is true while bonusCount2 is below its target. Kind 4 is false while any checkpoint
    // holds zero and true only when lives is also 0. Every other kind is false. Kind 4 needs
    // setupGoal to have created bonusByCheckpoint.
    switch (cardKind)
    {
    case 2:
      if (bonusCount2 < goalTarget)
        return true; break;
    case 4:
      for (int i = 0; i < bonusByCheckpoint.length; i++)
        if (bonusByCheckpoint[i] == 0)
          return false;
      if (lives == 0)
        return true; break;
    }
    return false;
  }

  private static void finishGame()
  {
    if (!flagM)
      busy = true;
    updateAchievements();
  }

  /**
   * Linear search returning the first slot below linkCount that holds the value, or -1.
   */
  static int indexOfPoint(int paramInt)
  {
    int i = -1;
    for (int j = 0; j < linkCount; j++)
      if (linkTo[j] == paramInt)
      {
        i = j;
        break;
      }
    return i;
  }

  private static void drawProgressBar(int paramInt, boolean paramBoolean)
  {
    // The frame is redrawn only on an empty bar, a forced call or a pending repaint; otherwise
    // only the fill is drawn.
    if ((paramInt == 0) || (paramBoolean) || (repaintPending))
    {
      screenGraphics.setColor(16711680);
      screenGraphics.drawRect(0, 118, 127, 9);
      // Loads resource "/4" once; a failure is swallowed and leaves the slot null.
      if (images[4] == null)
        try
        {
          GameUtil.openResource("/" + 4);
          images[4] = GameUtil.readImage(4);
          GameUtil.closeStream();
        }
        catch (Exception localException)
        {
        }
      drawImage(images[4], 10, -4);
      textRenderers[0].runStep(0);
      drawString(statusText, 64, 113, 33);
    }
    if (paramInt > 0)
    {
      screenGraphics.setColor(16759552);
      // 26 is full width: 13 gives 64 pixels.
      fillClippedRect(1, 119, paramInt * 128 / 26, 8);
    }
  }

  private static int toScaledValue(int paramInt)
  {
    // Thousandths to 1/256 units: 500 gives 128.
    return paramInt * 256 / 1000;
  }

  private static int toScreenScale(int paramInt)
  {
    // Multiplies by 256 and divides by 3.6: 36 gives 2560.
    return (paramInt << 8) * 10 / 36;
  }

  private static void setHighlightIndex(int paramInt)
  {
    highlightIndex = paramInt;
    // Set before draw so the redraw sees the new index.
    menuDirty = true;
    draw();
  }

}
