/*
 * Runs the game's screen states as static handlers that each take an event code: in the handlers
 * shown, event 0 sets up the screen, 2 reads input and advances by frameDelta, 3 paints, and 1
 * clears state on exit. All handlers share one set of static fields: the menu cursor (cursorIndex,
 * commandIds), the animated pointer (drawer with cooldown), needsRedraw, and the screenLayouts
 * tables that drawScreen renders. A handler moves to another screen through enterState with a
 * state number, sometimes after setNextState has queued a follow-on pair. The loading screen turns
 * loadProgress into a camera scroll and a progress bar, and formats the stage clock for its
 * labels.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas implements Renderable {
  static final int BASE_UNIT = Units.scaleSmall(100);
  /**
   * Loader bookkeeping, all reset together in event 0 of updateLoadingScreen from loadMode;
   * tickLoading advances it, and loadProgress over loadTotal drives the camera and the bar.
   */
  private static int loadFlags;
  private static int loadStep;
  private static int loadSubStep;
  private static int loadStepCount;
  private static int loadTotal;
  private static int loadProgress;
  private static int loadMode;
  private static int loadNextState;
  private static boolean loadDone;
  private static int selectionIndex;
  private static int[] rowData;
  private static int[] tableData;
  private static int[] anchorOffsets = new int[] {52, 54};
  /**
   * Six shorts per stage: offset 1 is the level-name string id, and offset 2 is the starting clock
   * in minutes, which startStage reads.
   */
  private static short[] stageTable;
  private static int[] commandIds;
  private static int cursorIndex;
  private static boolean dirty = false;
  private static int[] flagTable;
  private static boolean dynamicColor;
  private static byte[] currentBlob;
  private static boolean promptActive;
  private static boolean timerFlag = false;
  private static boolean endGameShown;
  private static int resultType;
  private static int pendingCount = 0;
  /**
   * Countdown in frameDelta units. When it drops below zero, the pointer animation restarts and
   * the countdown reloads from startDelay.
   */
  private static int cooldown;
  private static int startDelay = Units.scaleLarge(2000);
  /**
   * Animated menu pointer. Every handler restarts it the same way (reset, sprites[7], animation
   * 5,1) and places it at y 185 or 157 depending on the current choice.
   */
  private static SoundPlayer drawer;
  private static int[] primaryList;
  private static int[] secondaryList;
  private static int currentSlot;
  private static int[] cellState;
  private static int[] cellLimits;
  private static int animCounter = 0;
  private static int[] cellValues;
  private static int menuState;
  private static int nextState;
  private static boolean clockDirty;
  private static int spriteTick;
  private static int[][] frameAttributes = new int[58][5];
  private static String hudLabel;
  private static boolean flagPrimed;
  private static int[] indexPair = new int[] {39, 38};
  private static int[] singleOption = new int[] {41};
  /**
   * Command ids placed in the two-entry menus; handlers compare commandIds[cursorIndex] against
   * them after masking off the top four bits.
   */
  private static int[] codeList = new int[] {2071, 2072};
  private static String titleText;
  private static String subtitleText;
  /**
   * Scratch space for drawBuffer, so any StringBuffer drawn through it must hold at most 320
   * characters or getChars throws.
   */
  private static char[] charBuffer = new char[320];
  /**
   * Camera x at zero progress. The loading and cutscene screens move cameraX linearly from here to
   * 0.
   */
  private static int cameraStartX = GameCanvas.hash(-225);
  private static int leftIconX = 0;
  private static int rightIconX = 0;
  private static boolean dialogOpen;
  private static int progressStart;
  private static boolean isMuted;
  private static boolean paused;
  private static boolean quickExit;
  private static short[] timeTable;
  private static boolean holdFlag;
  private static byte[][] blobTable;
  private static int animFrame2;
  private static int counter;
  private static int[] keyMap;
  private static short[] textIds;
  private static int[] stageData;
  private static int labelBaseX;
  private static int cashLabelId;
  private static int baseX;
  private static boolean clipEnabled;
  private static int coinLabelId;
  static int activeScreen;
  private static int[] widthTable;
  static final int maxLaps;
  static final int maxLevel;
  private static int[] choiceSlots;
  private static boolean sendCommand;
  private static boolean stageInitialized;
  private static boolean promptVisible;
  private static StringBuffer textBuffer;
  private static boolean use24Hour;
  private static boolean showAmPm;
  private static String amText;
  private static String pmText;
  private static String hourSuffix;
  private static String colonText;
  private static String promptText;
  private static boolean altMode;
  private static boolean exitRequested;
  private static short[] optionTable;
  static boolean quitRequested;
  private static boolean paintFlag;
  static int lapCount;
  private static String resourcePath;
  private static Sprite[] fonts;
  static Sprite[] sprites;
  private static String helpText;
  private static boolean needsRedraw;
  static int stageIndex;
  private static String levelName;
  private static String tipText;
  private static int stageVariant;
  private static int[][][] stageTables;
  private static int cameraX;
  private static boolean bonusActive;
  private static boolean isFinished2;
  static int frameDelta;
  private static int gameMode2;
  /**
   * Stage clock in minutes: clock / 60 gives the hour and clock % 60 the minute when the loading
   * screen formats it.
   */
  private static int clock;
  private static boolean raceStarted;
  /**
   * Read in pairs: element 0 of an even row is a mode key, and the following row is the script for
   * that mode.
   */
  private static short[][] scriptTable;
  private static boolean stageSkipped;
  private static int groupIndex2;
  private static int comboStreak;
  static int mode;
  private static String modeAText;
  private static String modeBText;
  private static boolean showTip;
  /**
   * Indexed [screen][item][field]. The loader writes field 2 as an x position, field 3 as a top y
   * and field 6 as a height, and toggles field 4 between 0 and 1 for the result rows.
   */
  private static short[][][] screenLayouts;
  private static byte[] animData;
  private static short animState2;
  private static boolean attractMode;
  private static boolean done;
  private static int progressTotal;
  private static int progressDone;

  /**
   * Two-choice prompt. When flagPrimed is true, the choice drawn at y 190 is selected and the
   * pointer sits at 185; when it is false, the choice at 162 is selected and the pointer sits at
   * 157. Keys 18, 5 or 11 act on the selected choice.
   */
  private static void updateTitleScreen(int event) {
    switch (event) {
      case 0:
        GameCanvas.loadAsset(resourcePath, 0);
        hudLabel = fonts[1].wrapText(getString(53), 240);
        resetLayer(0, -1);
        cooldown = startDelay;
        drawer.reset();
        drawer.setSprite(sprites[7]);
        drawer.setAnimation(5, 1);
        animFrame2 = 0;
        flagPrimed = true;
        needsRedraw = true;
        promptActive = true;
        refreshScreen();
        break;
      case 2:
        int key = GameCanvas.pollKey();
        // A fired key forces the choice back to the one drawn at y 162.
        if (GameCanvas.keyFired) {
          flagPrimed = false;
        }
        // Expiry of the countdown or keys 1, 8, 2 or 14 restart the pointer so it restarts its
        // cycle after a move. For example, with cooldown 120 and frameDelta 50, the third frame
        // takes it to -30 and triggers a restart.
        if (((cooldown -= frameDelta) < 0) || (key == 1) || (key == 8) || (key == 2)
            || (key == 14)) {
          cooldown = startDelay;
          drawer.reset();
          drawer.setSprite(sprites[7]);
          drawer.setAnimation(5, 1);
        }
        // Integer division, so a frameDelta below 15 advances the pointer by zero steps that
        // frame.
        drawer.advance(frameDelta / 15);
        // up and down switch between the two choices
        if (key == 1 || key == 2) {
          flagPrimed = !flagPrimed;
          needsRedraw = true;
          requestSound(1, 17);
        }
        if (key == 18 || key == 5 || key == 11) {
          setBusy(false);
          // When quickExit is set, this choice resumes the game directly; otherwise it records
          // exitRequested and goes to state 57 paused.
          if (!flagPrimed) {
            requestSound(1, 26);
            if (quickExit) {
              paused = false;
              resumeGame();
            } else {
              exitRequested = true;
              enterState(57, true);
              paused = true;
            }
          } else {
            requestSound(1, 18);
            // mode and stageVariant must be reset before startStage, because startStage uses
            // stageVariant to pick stageData and uses mode to set dynamicColor.
            mode = 0;
            stageVariant = 0;
            promptVisible = true;
            stageSkipped = false;
            paused = true;
            startStage();
          }
        }
        break;
      case 3:
        GameCanvas.setDrawMode(0);
        // Clip widened to the whole screen so the fade covers everything.
        GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        drawFade(2, (long) animFrame2, 160);
        // animFrame2 counts up once per paint until it equals frameLimit(8, 2). From then on the
        // else branch runs on every paint, so the labels and pointer appear only after the fade
        // has finished.
        if (animFrame2 < frameLimit(8, 2)) {
          animFrame2++;
        } else if (animFrame2 == frameLimit(8, 2)) {
          if (flagPrimed) {
            drawer.setPosition(120, 185);
          } else {
            drawer.setPosition(120, 157);
          }
          drawer.play();
          fonts[1].setColor(1);
          fonts[1].drawString(GameCanvas.graphics, hudLabel, GameCanvas.screenWidth() >> 1, 125, 17);
          fonts[1].setColor(0);
          fonts[1].drawString(GameCanvas.graphics, getString(38), GameCanvas.screenWidth() >> 1, 190, 3);
          fonts[1].drawString(GameCanvas.graphics, getString(39), GameCanvas.screenWidth() >> 1, 162, 3);
          needsRedraw = false;
        }
        break;
      case 1:
        // Drops the wrapped label, and ignores any exception from setBusy so that exit always
        // completes.
        hudLabel = null;
        try {
          setBusy(false);
        } catch (Exception ex) {
        }
        break;
    }
  }

  /**
   * Menu with the codeList choices: 2071 goes to state 24, and 2072 starts a scripted run in state
   * 32 after patching two item y values on screen 11.
   */
  private static void updateItemList(int event) {
    switch (event) {
      case 0:
        showLocalizedMenu(2237, 2070, codeList);
        resetLayer(0, -1);
        // Allocated on first use and shared with the shop and result menus; each entry resets slot
        // 2 to 156.
        if (choiceSlots == null) {
          choiceSlots = new int[3];
        }
        sendCommand = false;
        choiceSlots[2] = 156;
        markDirty();
        break;
      case 2:
        // A fired key resets the cursor to the first entry before updateMenu processes input.
        if (GameCanvas.keyFired) {
          cursorIndex = 0;
        }
        updateMenu();
        int key = GameCanvas.pollKey();
        if (key == 18 || key == 5 || key == 11) {
          // The mask keeps the low 28 bits, so flag bits above them do not affect the match. For
          // example, 0x10000817 masks to 0x817, which is 2071.
          if ((commandIds[cursorIndex] & 0xfffffff) == 2071) {
            enterState(24, true);
            requestSound(1, 26);
          } else if ((commandIds[cursorIndex] & 0xfffffff) == 2072) {
            GameData.screenIndex = 0;
            comboStreak = 3;
            // The script is installed before resetProgress and the screen-11 layout patch, and all
            // three happen before entering state 32.
            setScript(new short[] {1, 2208, 1, 2209});
            resetProgress();
            quitRequested = false;
            screenLayouts[11][2][3] = 261;
            screenLayouts[11][9][3] = 243;
            enterState(32, true);
            requestSound(1, 18);
          }
        }
        break;
      case 3:
        handleSelectedAction();
        paintMenu();
        break;
    }
  }

  /**
   * Two variants chosen by quitRequested. When it is set, the menu shows the codeList pair without
   * the pointer animation; otherwise it shows the indexPair pair with the animated pointer.
   */
  private static void updateShop(int event) {
    switch (event) {
      case 0:
        if (quitRequested) {
          showLocalizedMenu(2061, 2070, codeList);
          if (choiceSlots == null) {
            choiceSlots = new int[3];
          }
          sendCommand = false;
          choiceSlots[2] = 156;
        } else {
          showLocalizedMenu(90, 91, indexPair);
          cooldown = startDelay;
          drawer.reset();
          drawer.setSprite(sprites[7]);
          drawer.setAnimation(5, 1);
        }
        resetLayer(0, -1);
        markDirty();
        break;
      case 2:
        if (GameCanvas.keyFired) {
          cursorIndex = 0;
        }
        updateMenu();
        int key = GameCanvas.pollKey();
        // The pointer is only animated in the indexPair variant, because the quit variant never
        // starts it in event 0.
        if (!quitRequested) {
          if (((cooldown -= frameDelta) < 0) || (key == 1) || (key == 8) || (key == 2)
              || (key == 14)) {
            cooldown = startDelay;
            drawer.reset();
            drawer.setSprite(sprites[7]);
            drawer.setAnimation(5, 1);
          }
          drawer.advance(frameDelta / 15);
        }
        // Forced every frame because the pointer animates continuously.
        needsRedraw = true;
        if (key == 18 || key == 5 || key == 11) {
          // Each test accepts either variant's id, so one branch serves both menus: 2071 or 39,
          // and 2072 or 38.
          if ((commandIds[cursorIndex] & 0xfffffff) == 2071
              || (commandIds[cursorIndex] & 0xfffffff) == 39) {
            if (quitRequested) {
              enterState(24, true);
            } else {
              altMode = false;
              enterState(56, true);
            }
            requestSound(1, 26);
          } else if ((commandIds[cursorIndex] & 0xfffffff) == 2072
              || (commandIds[cursorIndex] & 0xfffffff) == 38) {
            // This choice only stops sounds and clears input; it does not change state.
            SoundPlayer.stopAll();
            GameCanvas.resetInput();
          }
        }
        break;
      case 3:
        if (isModeA()) {
          if (quitRequested) {
            handleSelectedAction();
          } else {
            drawScreen(13);
          }
        }
        if (isModeB() && !quitRequested) {
          // The pointer's y follows whether the current entry is id 38 (185) or not (157).
          if ((commandIds[cursorIndex] & 0xfffffff) == 38) {
            drawer.setPosition(120, 185);
          } else {
            drawer.setPosition(120, 157);
          }
          drawer.play();
        }
        paintMenu();
        break;
    }
  }

  /**
   * Same two-choice menu; the 2072 choice queues states 4 and 15 with setNextState and then enters
   * state 9.
   */
  private static void updateBattleResult(int event) {
    switch (event) {
      case 0:
        showLocalizedMenu(2059, 2070, codeList);
        resetLayer(0, -1);
        if (choiceSlots == null) {
          choiceSlots = new int[3];
        }
        sendCommand = false;
        choiceSlots[2] = 156;
        markDirty();
        break;
      case 2:
        if (GameCanvas.keyFired) {
          cursorIndex = 0;
        }
        updateMenu();
        int key = GameCanvas.pollKey();
        if (key == 18 || key == 5 || key == 11) {
          if ((commandIds[cursorIndex] & 0xfffffff) == 2071) {
            enterState(24, true);
            requestSound(1, 26);
          } else if ((commandIds[cursorIndex] & 0xfffffff) == 2072) {
            setNextState(4, 15);
            enterState(9, true);
            quitRequested = false;
            requestSound(1, 18);
          }
        }
        break;
      case 3:
        handleSelectedAction();
        paintMenu();
        break;
      case 1:
        // On exit toward state 9 from menuState 24, the same two screen-11 item y values that
        // updateItemList sets are written here.
        if (menuState == 24 && nextState == 9) {
          screenLayouts[11][2][3] = 261;
          screenLayouts[11][9][3] = 243;
        }
    }
  }

  private static void updateResultScreen(int event) {
    switch (event) {
      case 0:
        showLocalizedMenu(2060, 2070, codeList);
        resetLayer(0, -1);
        if (choiceSlots == null) {
          choiceSlots = new int[3];
        }
        sendCommand = false;
        choiceSlots[2] = 156;
        // The cursor is reset unconditionally on entry, unlike the other menus, which reset it
        // only when a key fires.
        cursorIndex = 0;
        markDirty();
        break;
      case 2:
        if (GameCanvas.keyFired) {
          cursorIndex = 0;
        }
        updateMenu();
        needsRedraw = true;
        int key = GameCanvas.pollKey();
        if (key == 18 || key == 5 || key == 11) {
          if ((commandIds[cursorIndex] & 0xfffffff) == 2071
              || (commandIds[cursorIndex] & 0xfffffff) == 39) {
            enterState(24, true);
            requestSound(1, 26);
          } else if ((commandIds[cursorIndex] & 0xfffffff) == 2072
              || (commandIds[cursorIndex] & 0xfffffff) == 38) {
            // Moves to the next group before restarting. When the game is neither paused nor in
            // attract mode, state 34 takes over; otherwise cars and the mode script are reset here
            // and state 31 follows.
            groupIndex2++;
            isFinished2 = false;
            SoundPlayer.stopAll();
            if (!paused && !attractMode) {
              enterState(34, true);
            } else {
              resetCars();
              loadStageScript();
              enterState(31, true);
            }
            requestSound(1, 18);
          }
        }
        break;
      case 3:
        handleSelectedAction();
        paintMenu();
        break;
    }
  }

  /**
   * Copies a StringBuffer into the shared char array and draws it with font 1.
   */
  private static void drawBuffer(Graphics g, StringBuffer sb, int x, int y, int tag) {
    // Zeroing first ensures that characters left over from a longer earlier string do not follow
    // the new text in the array.
    for (int i = 0; i < charBuffer.length; i++) {
      charBuffer[i] = 0;
    }
    sb.getChars(0, sb.length(), charBuffer, 0);
    fonts[1].drawText(g, charBuffer, x, y, tag);
  }

  private static void updateLoadingScreen(int event) {
    switch (event) {
      case 0:
        // Race counters and the script are reset on every load. The paused or attract path also
        // rebuilds cars and reloads the mode script.
        raceStarted = false;
        quitRequested = false;
        lapCount = 0;
        groupIndex2 = 0;
        if (!paused && !attractMode) {
          bonusActive = false;
          setScript((short[]) null);
        } else {
          resetCars();
          setScript((short[]) null);
          loadStageScript();
        }
        resetLayer(-1, -1);
        GameCanvas.loadData("/8");
        if ((loadMode & 2) != 0 || (loadMode & 8) != 0) {
          // Stage numbers above 9 reuse the first ten stageTable rows. For example, stageIndex 13
          // uses row 3, so the name id comes from stageTable[19].
          int stage = stageIndex;
          if (stage > 9) {
            stage -= 10;
          }
          levelName = getString(stageTable[stage * 6 + 1]);
        }
        GameCanvas.flush();
        GameCanvas.loadAsset(resourcePath, 1);
        // pick a random hint from one of three groups
        int tipKind = GameCanvas.randomInt(0, 3);
        // Each group draws from its own string-id range; if tipKind is none of 0, 1 or 2, tipText
        // keeps its previous value.
        if (tipKind == 0) {
          tipText = getString(GameCanvas.randomInt(0, 20) + 1026);
        } else if (tipKind == 1) {
          tipText = getString(GameCanvas.randomInt(0, 3) + 1048);
        } else if (tipKind == 2) {
          tipText = getString(GameCanvas.randomInt(0, 51) + 1053);
        }
        titleText = getString(1024);
        subtitleText = getString(1025);
        // Font 1 is loaded with its width table only when absent, so later loads reuse it.
        if (fonts[1] == null) {
          GameCanvas.loadData("/3");
          fonts[1] = loadFont(1);
          int[] widths = (int[]) GameCanvas.loadIntTable(6);
          fonts[1].setWidths(widths);
          GameCanvas.flush();
        }
        int flags = loadMode;
        loadDone = false;
        loadProgress = 0;
        loadStep = 0;
        loadSubStep = 0;
        loadFlags = flags;
        loadStepCount = countLoadSteps(flags);
        int activeFlags = loadFlags;
        // Bit 2 is tested first, so flags 6 give 564, not 282. A zero total is treated as 100 in
        // the progress math in event 2.
        loadTotal = (activeFlags & 2) != 0 ? 564 : (activeFlags & 4) != 0 ? 282 : (activeFlags & 8) != 0 ? 564 : 0;
        initTimer();
        resetState();
        needsRedraw = true;
        short[][] layout = screenLayouts[12];
        setLabel(12, 0, titleText);
        layout[16][11] = 0;
        // Items 3 to 19 are hidden, and then only item 16 is shown again, so the stage branch
        // below must turn on each item it needs.
        for (int i = 3; i < 20; i++) {
          setItemVisible(12, i, false);
        }
        setItemVisible(12, 16, true);
        showTip = true;
        if ((loadMode & 2) != 0 || (loadMode & 8) != 0) {
          showTip = false;
          layout[4][4] = 1;
          layout[5][4] = 1;
          layout[6][4] = 1;
          layout[3][4] = 1;
          layout[3][7] = stageIconId(stageIndex);
          setLabel(12, 1, levelName);
          // Example: clock 815 gives hours 13 and minutes 35. The 24-hour form is "13", colonText,
          // "35"; the 12-hour form is "1", colonText, "35" followed by pmText when showAmPm is
          // set.
          int time = clock;
          int hours = time / 60;
          int minutes = time % 60;
          textBuffer.delete(0, textBuffer.length());
          if (use24Hour) {
            textBuffer.append(hours);
          } else {
            int shownHour = hours % 12;
            // Hour 0 or 12 in 12-hour form is shown as 12.
            if (shownHour == 0) {
              shownHour = 12;
            }
            textBuffer.append(shownHour);
          }
          textBuffer.append(colonText);
          int shownMinutes = minutes % 60;
          // Single-digit minutes get a leading zero, so 5 is written as "05".
          if (shownMinutes < 10) {
            textBuffer.append(0);
          }
          textBuffer.append(shownMinutes);
          if (showAmPm) {
            if (use24Hour) {
              textBuffer.append(hourSuffix);
            } else if (hours >= 12 && hours < 24) {
              textBuffer.append(pmText);
            } else {
              textBuffer.append(amText);
            }
          }
          setLabel(12, 2, textBuffer.toString());
          switch (resultType) {
            case 0:
              {
                int width = textWidth(1112);
                // Centres an icon-plus-label row on x 120, where 33 is the combined width of icon
                // and gap. For example, a label width of 100 gives leftIconX 120 - 66 + 28 = 82
                // and label x 87.
                leftIconX = 120 - (width + 33) / 2 + 28;
                layout[12][2] = (short) (120 - (width + 33) / 2 + 28 + 5);
                int width2 = textWidth(1113);
                rightIconX = 120 - (width2 + 33) / 2 + 28;
                layout[13][2] = (short) (120 - (width2 + 33) / 2 + 28 + 5);
                layout[6][4] = 0;
                layout[10][4] = 1;
                layout[11][4] = 1;
                layout[12][4] = 1;
                layout[13][4] = 1;
                setLabel(12, 4, getString(1108));
                setLabel(12, 5, getString(1109));
                setLabel(12, 6, getString(1112));
                setLabel(12, 7, getString(1113));
                break;
              }
            case 1:
              {
                int width = textWidth(1114);
                leftIconX = 120 - (width + 33) / 2 + 28;
                layout[12][2] = (short) (120 - (width + 33) / 2 + 28 + 5);
                int width2 = textWidth(1111);
                rightIconX = 120 - (width2 + 33) / 2 + 28;
                layout[13][2] = (short) (120 - (width2 + 33) / 2 + 28 + 5);
                layout[6][4] = 0;
                layout[10][4] = 1;
                layout[11][4] = 1;
                layout[12][4] = 1;
                layout[13][4] = 1;
                setLabel(12, 4, getString(1110));
                setLabel(12, 5, getString(1107));
                setLabel(12, 6, getString(1114));
                setLabel(12, 7, getString(1111));
                break;
              }
            default:
              // With no result type, the tip row is shown and the four icon rows are hidden.
              layout[6][4] = 1;
              layout[10][4] = 0;
              layout[11][4] = 0;
              layout[12][4] = 0;
              layout[13][4] = 0;
              setLabel(12, 3, tipText);
              break;
          }
        }
        // Called after every layout and label edit above, so it sees the final state.
        finishLayout();
        break;
      case 1:
        // Clearing loadMode here means the next load must set it again before entering this
        // screen.
        loadMode = 0;
        titleText = null;
        subtitleText = null;
        GameCanvas.clearData();
        break;
      case 2:
        tickLoading();
        if (loadDone) {
          // With bit 2 set, the state switch waits for isTransitionDone, which is checked again
          // each frame while loadDone stays true; other loads leave at once and hide item 16
          // first.
          if ((loadMode & 2) != 0) {
            needsRedraw = true;
            if (isTransitionDone()) {
              enterState(loadNextState, true);
              requestSound(1, 18);
              // Entering state 12 requests sound 0,0 and clears gameMode2, and this is done on
              // both exit paths.
              if (loadNextState == 12) {
                requestSound(0, 0);
                gameMode2 = 0;
              }
            }
          } else {
            setItemVisible(12, 16, false);
            enterState(loadNextState, true);
            if (loadNextState == 12) {
              requestSound(0, 0);
              gameMode2 = 0;
            }
            if ((loadMode & 4) != 0) {
              SoundPlayer.stopAll();
              gameMode2 = 0;
            }
          }
        }
        // scroll the camera and fill the progress bar as loading advances
        int span = 0 - cameraStartX;
        int total = loadTotal == 0 ? 100 : loadTotal;
        // Multiplying before dividing keeps integer precision. At half progress (282 of 564),
        // cameraX lies halfway between cameraStartX and 0.
        cameraX = cameraStartX + span * loadProgress / total;
        // The bar grows upward from y 198. For example, 282 of 564 gives height 48 with its top at
        // 150.
        int barHeight = 96 * loadProgress / total;
        screenLayouts[12][17][6] = (short) barHeight;
        screenLayouts[12][17][3] = (short) (198 - barHeight);
        break;
      case 3:
        drawScreen(12);
        if (isModeA() && ((loadMode & 2) != 0 || (loadMode & 8) != 0)) {
          switch (resultType) {
            case 0:
              {
                // Icons are drawn next to their label rows at the x values computed in event 0;
                // result type 0 uses frames 0 and 1, and type 1 uses frames 3 and 4.
                int y1 = itemY(12, 8);
                sprites[10].drawFrame(GameCanvas.graphics, 0, leftIconX, y1, 0);
                int y2 = itemY(12, 9);
                sprites[10].drawFrame(GameCanvas.graphics, 1, rightIconX, y2, 0);
                return;
              }
            case 1:
              {
                int y1 = itemY(12, 8);
                sprites[10].drawFrame(GameCanvas.graphics, 3, leftIconX, y1, 0);
                int y2 = itemY(12, 9);
                sprites[10].drawFrame(GameCanvas.graphics, 4, rightIconX, y2, 0);
                break;
              }
            default:
              break;
          }
        }
        break;
    }
  }

  /**
   * Picks the script for the current mode. In paused mode 11, stages 1, 3, 7 and 8 get fixed
   * single-entry scripts instead.
   */
  private static void loadStageScript() {
    if (paused && mode == 11) {
      int t = -1;
      switch (stageIndex) {
        case 1:
          t = 2158;
          break;
        case 3:
          t = 2156;
          break;
        case 7:
          t = 2157;
          break;
        case 8:
          t = 2155;
          break;
      }
      if (t >= 0) {
        setScript(new short[] {1, (short) t});
      } else {
        // Scans the key rows in steps of two; if no key matches mode, the current script is left
        // unchanged.
        for (int i = 0; i < scriptTable.length; i += 2) {
          if (scriptTable[i][0] == mode) {
            setScript(scriptTable[i + 1]);
            break;
          }
        }
      }
    } else {
      for (int i = 0; i < scriptTable.length; i += 2) {
        if (scriptTable[i][0] == mode) {
          setScript(scriptTable[i + 1]);
          break;
        }
      }
    }
  }

  private static void updateCutscene(int event) {
    switch (event) {
      case 0:
        resetLayer(-1, -1);
        // Progress already done at entry is the baseline, so the camera sweep covers only the work
        // done on this screen.
        progressStart = progressDone;
        // If loading already finished, state 3 is entered right away and its timer reset.
        if (done) {
          enterState(3, true);
          resetTimerFor(3);
        }
        setLabel(12, 0, titleText);
        break;
      case 1:
        resetTimerFor(3);
        break;
      case 2:
        updateSprites();
        if (done) {
          enterState(3, true);
        }
        // progressTotal must exceed progressStart whenever this runs, because the difference is
        // used as a divisor.
        int total = progressTotal - progressStart;
        int elapsed = progressDone - progressStart;
        int span = 0 - cameraStartX;
        cameraX = cameraStartX + span * elapsed / total;
        break;
      case 3:
        drawScreen(12);
        break;
    }
  }

  private static void updateSettings(int event) {
    switch (event) {
      case 0:
        requestSound(0, 0);
        gameMode2 = 0;
        try {
          // If wrapping or setText throws, the previous helpText is kept.
          helpText = fonts[1].wrapText(getString(356), 212);
          fonts[1].setText(helpText);
        } catch (Exception e) {
        }
        initSprites(35, 7, 0);
        animState2 = 0;
        initTimer();
        resetLayer(-1, -1);
        break;
      case 1:
        resetTimerFor(26);
        resetTimerFor(6);
        break;
      case 2:
        // While an animation runs, only the animation advances and input is ignored.
        if (isAnimating()) {
          updateAnimation();
          return;
        }
        int key = GameCanvas.pollKey();
        consumeTime(mapKey(GameCanvas.keyCode));
        // isMuted tracks hasTimeRemaining(), and a redraw is requested only on the frame where
        // they first differ.
        if (isMuted != hasTimeRemaining()) {
          isMuted = !isMuted;
          needsRedraw = true;
        }
        if (key == 5 || key == 11) {
          requestSound(1, 18);
          enterState(54, true);
        }
        break;
      case 3:
        drawScreen(35);
        // The help text is drawn only while isMuted is set and no animation is running.
        if (isMuted && !isAnimating()) {
          fonts[1].setColor(0);
          fonts[1].drawString(GameCanvas.graphics, helpText,
              GameCanvas.screenWidth() >> 1, 285, 33);
        }
        needsRedraw = false;
        break;
    }
  }

  private static void updateIntroMovie(int event) {
    switch (event) {
      case 0:
        labelBaseX = 120;
        cashLabelId = 125;
        coinLabelId = 0;
        // Set together with the label ids and clipEnabled before the layer is reset, so the first
        // advanceLayer sees them.
        baseX = 1638400;
        clipEnabled = true;
        paused = false;
        endGameShown = true;
        resetLayer(-1, -1);
        cooldown = startDelay;
        drawer.reset();
        drawer.setSprite(sprites[7]);
        drawer.setAnimation(5, 1);
        flagPrimed = true;
        needsRedraw = true;
        break;
      case 1:
        // Entry clears paused and exit sets it again, so screens entered afterwards see paused as
        // true.
        paused = true;
        break;
      case 2:
        advanceLayer(false, 0);
        int key = GameCanvas.pollKey();
        // Unlike the menus, only expiry of the countdown restarts the pointer here; keys do not.
        if ((cooldown -= frameDelta) < 0) {
          cooldown = startDelay;
          drawer.reset();
          drawer.setSprite(sprites[7]);
          drawer.setAnimation(5, 1);
        }
        drawer.advance(frameDelta / 15);
        if (key == 5 || key == 11) {
          enterState(30, true);
          requestSound(1, 18);
          return;
        }
        break;
      case 3:
        drawScreen(3);
        break;
    }
  }

  private static void updateEnding(int event) {
    switch (event) {
      case 0:
        hudLabel = fonts[1].wrapText(getString(624), 240);
        resetLayer(-1, -1);
        animFrame2 = 0;
        cooldown = startDelay;
        drawer.reset();
        drawer.setSprite(sprites[7]);
        drawer.setAnimation(5, 1);
        flagPrimed = true;
        break;
      case 1:
        paused = true;
        break;
      case 2:
        advanceLayer(false, 0);
        int key = GameCanvas.pollKey();
        if ((cooldown -= frameDelta) < 0) {
          cooldown = startDelay;
          drawer.reset();
          drawer.setSprite(sprites[7]);
          drawer.setAnimation(5, 1);
        }
        drawer.advance(frameDelta / 15);
        if (key == 5 || key == 11) {
          // State is reset before entering state 23 so it starts from defaults.
          resetState();
          enterState(23, true);
          requestSound(1, 18);
        }
        break;
      case 3:
        drawScreen(28);
        break;
    }
  }

  /**
   * Reads the stage row at stageIndex * 6 without folding indices above 9, and picks stageData by
   * stageIndex and stageVariant, so both must already be valid.
   */
  private static void startStage() {
    promptText = getString(104);
    promptVisible = true;
    clock = stageTable[stageIndex * 6 + 2];
    fixColonPosition();
    stageData = stageTables[stageIndex][stageVariant];
    counter = 33;
    // The follow-on pair is queued before entering state 9.
    setNextState(2, 31);
    enterState(9, true);
    stageInitialized = false;
    dynamicColor = false;
    // dynamicColor is cleared first, so it ends true only in mode 0.
    if (mode == 0) {
      dynamicColor = true;
    }
  }

  // next available frame after the current one, wrapping to 0
  private static int findNextIndex() {
    int flags = isBitSetCheck();
    // The last frame is excluded from the search.
    int count = sprites[frameOwner()].frameCount - 1;
    int seen = cellState[currentSlot];
    int result = -1;
    // Takes the first index above the current cell value where isBitSet holds. For example, if it
    // holds for 2 and 5, current 2 gives 5 and current 5 gives 0.
    for (int i = 0; i < count; i++) {
      if (isBitSet(flags, i) && i > seen) {
        result = i;
        break;
      }
    }
    // Wraps to 0 even if isBitSet does not hold for index 0.
    if (result == -1) {
      result = 0;
    }
    return result;
  }

  // previous available frame before the current one, wrapping to the last available
  private static int findPrevIndex() {
    int flags = isBitSetCheck();
    int count = sprites[frameOwner()].frameCount - 1;
    int current = cellState[currentSlot];
    int result = -1;
    int lastFound = -1;
    // Scans downward. The first qualifying index met is the highest one and is kept for wrapping;
    // the first qualifying index below current is the result.
    for (int i = count - 1; i >= 0; i--) {
      if (isBitSet(flags, i)) {
        if (lastFound == -1) {
          lastFound = i;
        }
        if (i < current) {
          result = i;
          break;
        }
      }
    }
    // For example, if isBitSet holds for 2 and 5, current 2 wraps to 5. If no index qualifies, the
    // result is -1.
    if (result == -1) {
      result = lastFound;
    }
    return result;
  }

}
