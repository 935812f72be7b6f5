/*
 * Runs a fixed-rate game loop on a Nokia full-screen canvas. The run thread requests a repaint
 * about every 125 ms until screenMode turns negative. Each paint advances the frame timers, copies
 * the live key counters into a per-frame snapshot, and calls updateState with the current
 * Graphics. Key callbacks map device codes to 15 slots: a positive count means the key has been
 * held that many ticks, and a negative count means it was released. Screens change through
 * setScreen, which keeps one previous screen. initGameData builds the static tables, and the
 * helpers draw prescaled sprite frames, clipped fills, times and numbers.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All fields are static, so the canvas state is shared across the program, and other code reads
 * keyStates, busy and spriteSets directly.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

   private static int[] cellIndexes;

   private static int[] cellValues;

   private static int[] buttonIds;

   private static int[] cellStates;

   private static int[] helpIds;

   private static int[][] tileMap;

   private static int[] rewardTable;

   private static int[] pickOrderA;

   private static int[][] itemTable;

   private static int[][] levelGrid;

   private static int[][] modeTable;

   private static int[] keyCodesA;

   private static int[] cornerIds;

   private static int[] colWidths;

   static Graphics screenGraphics = null;

   static Graphics backGraphics = null;

   private static DirectGraphics directGraphics = null;

   private static long frameStart;

   /**
    * Per-frame copy of keyHeldTicks that game logic reads. 0 means idle, a positive value is the
    * number of frames held, and a negative value means the key was released this frame.
    */
   static byte[] keyStates;

   /**
    * Live counters written by the key callbacks and advanced by paint; they are capped at 126 so
    * they stay within a byte.
    */
   private static byte[] keyHeldTicks;

   private static byte[] byteBuffer;

   private static boolean battleMode;

   private static boolean canSelect;

   /**
    * Set by hideNotify and cleared by showNotify; while set, run stops requesting repaints and
    * paint skips its body.
    */
   private static boolean paused = false;

   private static long currentTime;

   /**
    * Becomes true when run enters its loop, so paint does nothing before the loop thread starts.
    */
   private static boolean paused2 = false;

   private static int frameCounter = 0;

   private static int frameDelta = 0;

   private static long frameTime = 0L;

   /**
    * Adds up every frameDelta, giving the total milliseconds spent painting while not paused.
    */
   private static long buttonState = 0L;

   /**
    * Current screen id. Any negative value ends the run loop and shuts the application down.
    */
   private static int screenMode;

   /**
    * The screen that was active before the last setScreen call; goBack returns to it.
    */
   private static int mode;

   /**
    * Target screen stored by setScreenQueued for restoreQueuedScreen.
    */
   private static int colSize;

   private static int flagJ;

   private static byte frameCounter2;

   private static boolean needsRedraw;

   private static boolean repaintPending;

   private static int[] scoreTable;

   private static boolean needsRedraw2;

   private static boolean[] dirtyFlags;

   private static int[] historyLevel;

   private static byte[] saveBuffer;

   private static int[] bonusValues = new int[3];

   private static boolean attacking;

   static boolean busy;

   static int[] cooldownTimers;

   private static boolean bitmapLoaded;

   private static boolean flagO;

   static int difficulty2;

   static PngSprite[] spriteSets;

   private static PngSprite[] activeSprites;

   private static byte[][] animFrames;

   private static Image[][] carImages;

   private static int flashTimer;

   private static Graphics cacheGraphics;

   /**
    * Step counter for updateMessage: 2, 1 and 0 are pending steps, and a negative value means no
    * message is being built.
    */
   private static int lastIndex;

   static PngSprite[] textRenderers;

   private static int pageIndex;

   private static boolean dialogOpen;

   private static int cursorX2;

   private static int cursorY;

   private static boolean menuOpen;

   private static boolean hasExtra;

   private static char[] textBuffer;

   private static String pendingMessage;

   private static long messageTime;

   private static boolean inLevelSelect;

   private static int lapCount;

   private static int bestTime;

   private static int flagCellBits;

   private static int highlightIndex;

   private static boolean menuDirty;

   private static boolean stateChanged;

   private static int queueHead;

   private static int queueTail;

   GameCanvas() {
      // 15 slots match the 0..14 range that mapKeyToAction returns.
      keyStates = new byte[15];
      keyHeldTicks = new byte[15];
      highlightIndex = -1;
      menuDirty = false;
      stateChanged = true;
      queueHead = queueTail = 0;

      setScreen(1);
      // Runs after setScreen(1), which had copied the old screenMode into mode, so the start
      // screen has no previous or queued screen.
      mode = colSize = flagJ = -1;
      needsRedraw = true;
   }

   public final void hideNotify() {
      if (paused) {
         return;
      } else {
         if (!paused) {
            startTimer();
            paused = true;
            needsRedraw = true;
            // Drops keys that were down when the canvas was hidden, so none stays latched after
            // resuming.
            clearInput();

            try {
               // Any failure while stopping sounds is ignored, so pausing always completes.
               Resources.stopAll();
            } catch (Exception e) {
            }

            return;
         }

      }
   }

   public final void showNotify() {
      clearInput();
      needsRedraw = true;
      repaintPending = true;
      clearInput();
      // Resets the frame clock so the time spent hidden is not counted in the next frameDelta;
      // otherwise a 10 s absence would produce a single delta of about 10000.
      frameTime = System.currentTimeMillis();
      if (paused) {
         paused = false;
      }
   }

   static void stopGame() {
      screenMode = -1;
   }

   public final void run() {
      try {
         // The loop continues until stopGame or an error sets screenMode below zero.
         for (paused2 = true; screenMode >= 0; ) {
            frameStart = System.currentTimeMillis();
            if (!paused) {
               // repaint only queues a paint; the frame work runs in paint on the UI thread.
               repaint();
            }

            // Yields until 125 ms have passed since the frame started, which caps the loop at
            // about 8 frames a second.
            while (System.currentTimeMillis() - frameStart < 125L) {
               Thread.yield();
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         screenMode = -1;
      }

      // Reached on every exit from the loop, whether normal or caused by an exception.
      GloftFGT3.instance.destroyApp(true);
   }

   public final void paint(Graphics g) {
      if (paused2 && !paused) {
         currentTime = System.currentTimeMillis();
         frameDelta = (int)(currentTime - frameTime);
         frameTime = currentTime;
         buttonState += frameDelta;
         // frameCounter does not advance on screens 34 and 38.
         if (screenMode != 34 && screenMode != 38) {
            frameCounter++;
         }

         for (int i = 0; i < 15; i++) {
            // The snapshot is taken before the counter is advanced, so game logic sees 1 on the
            // first frame of a press.
            keyStates[i] = keyHeldTicks[i];
            if (keyHeldTicks[i] != 0) {
               // A released key shows its negative count for exactly one frame and is then
               // cleared.
               if (keyHeldTicks[i] < 0) {
                  keyHeldTicks[i] = 0;
               } else if (keyHeldTicks[i] < 126) {
                  keyHeldTicks[i]++;
                  // Slots 13 and 14 are flipped negative after their first tick. After a press
                  // (held = 1), the next frame sees 1 and stores -2; the frame after sees -2 and
                  // clears it. These slots therefore report press then release even while the key
                  // is still down.
                  if (i >= 13) {
                     keyHeldTicks[i] = (byte)(-keyHeldTicks[i]);
                  }
               }
            }
         }

         try {
            final Graphics screenGraphics = g;
            GameCanvas.screenGraphics = screenGraphics;
            backGraphics = screenGraphics;
            // The DirectGraphics wrapper is rebuilt every frame because the Graphics passed to
            // paint can differ between calls.
            directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
            updateState();
         } catch (Throwable e) {
            e.printStackTrace();
            // Any Throwable from the frame stops the run loop instead of being shown again on the
            // next frame.
            screenMode = -1;
         }

         repaintPending = false;
         // canSelect is set by setScreen, so battleMode is true for the one frame after a screen
         // change and false otherwise.
         battleMode = canSelect;
         canSelect = false;
      }
   }

   protected final void keyPressed(int keyCode) {
      int keyCode2 = mapKeyToAction(keyCode);
      // A positive count means the key is already down, so auto-repeat events are ignored.
      if (keyHeldTicks[keyCode2] > 0) {
         return;
      }
      // A release that paint has not yet consumed is discarded, so a quick release and re-press
      // reads as a fresh press with count 1.
      if (keyHeldTicks[keyCode2] < 0) {
         keyHeldTicks[keyCode2] = 0;
      }
      if (keyHeldTicks[keyCode2] < 126) {
         keyHeldTicks[keyCode2]++;
      }
   }

   protected final void keyReleased(int keyCode) {
      int keyCode2 = mapKeyToAction(keyCode);
      // Negating keeps the held length for the frame that observes the release. Slots already at 0
      // or below are left alone, which covers 13 and 14 after their automatic flip.
      if (keyHeldTicks[keyCode2] > 0) {
         keyHeldTicks[keyCode2] = (byte)(-keyHeldTicks[keyCode2]);
      }
   }

   /**
    * Returns a slot from 0 to 14; unmatched codes fall into slot 0. Digit characters 48..57 map to
    * slots 1..10, '*' maps to 11 and '#' to 12.
    */
   private static byte mapKeyToAction(int keyCode) {
      byte keyCode2 = 0;

      if (keyCode == -10) {
         keyCode2 = 0;
      } else {
         // a matching game action wins over the raw key code
         try {
            int action;
            // The game-action results match the digit layout: UP and the 2 key share slot 3, LEFT
            // and 4 share 5, RIGHT and 6 share 7, DOWN and 8 share 9, FIRE and 5 share 6.
            // getGameAction throws for codes it does not accept, and the catch lets those codes
            // fall through to the raw checks.
            if ((action = ((Canvas) GloftFGT3.gameScreen).getGameAction(keyCode)) == 1) {
               return 3;
            } else if (action == 2) {
               return 5;
            } else if (action == 5) {
               return 7;
            } else if (action == 6) {
               return 9;
            } else if (action == 8) {
               return 6;
            }
         } catch (Exception e) {}

         // Raw codes 1, 2, 5 and 6 equal the game-action values, so they map to the same slots as
         // above.
         if (keyCode == 1) {
            keyCode2 = 3;
         } else if (keyCode == 2) {
            keyCode2 = 5;
         } else if (keyCode == 5) {
            keyCode2 = 7;
         } else if (keyCode == 6) {
            keyCode2 = 9;
         } else if (keyCode == 35) {
            keyCode2 = 12;
         } else if (keyCode == 42) {
            keyCode2 = 11;
         } else if (keyCode == 48) {
            keyCode2 = 1;
         } else if (keyCode == 49) {
            keyCode2 = 2;
         } else if (keyCode == 50) {
            keyCode2 = 3;
         } else if (keyCode == 51) {
            keyCode2 = 4;
         } else if (keyCode == 52) {
            keyCode2 = 5;
         } else if (keyCode == 53) {
            keyCode2 = 6;
         } else if (keyCode == 54) {
            keyCode2 = 7;
         } else if (keyCode == 55) {
            keyCode2 = 8;
         } else if (keyCode == 56) {
            keyCode2 = 9;
         } else if (keyCode == 57) {
            keyCode2 = 10;
         } else if (keyCode == -6) {
            // Slots 13 and 14 receive the one-frame press handling in paint.
            keyCode2 = 13;
         } else if (keyCode == -7) {
            keyCode2 = 14;
         } else if (keyCode == -6) {
            keyCode2 = 13;
         } else if (keyCode == -7) {
            keyCode2 = 14;
         }
      }

      return keyCode2;
   }

   private static void clearInput() {
      // Both arrays are zeroed, so neither the current snapshot nor the live state keeps any key.
      for (int i = 0; i < 15; i++) {
         keyStates[i] = 0;
         keyHeldTicks[i] = 0;
      }
   }

   private static boolean hasHeldKey() {
      // Slot 0 is skipped. The method returns true only when some snapshot is negative, meaning a
      // key was released this frame or slot 13/14 is on its second frame.
      for (int i = 1; i < 15; i++) {
         if (keyStates[i] < 0) {
            return true;
         }
      }

      return false;
   }

   private static void setScreen(int screen) {
      mode = screenMode;
      screenMode = screen;
      // frameCounter2 is kept across screen changes while inLevelSelect is set.
      if (!inLevelSelect) {
         frameCounter2 = 0;
      }

      needsRedraw = true;
      canSelect = true;
      stateChanged = true;
   }

   /**
    * Example: on screen 5, setScreenQueued(7, 9) leaves mode 5, shows 7 and stores 9;
    * restoreQueuedScreen then shows 9 with mode 7.
    */
   static void setScreenQueued(int screen, int next) {
      setScreen(screen);
      colSize = next;
   }

   private static void restoreQueuedScreen() {
      setScreen(colSize);
   }

   /**
    * Only one level of history is kept, so two goBack calls in a row switch between the same two
    * screens.
    */
   private static void goBack() {
      setScreen(mode);
   }

   private static boolean isUrlSupported() {
      boolean support = true;
      try {
         // A missing property makes getAppProperty return null, and the catch turns that into
         // false. Only the value "0" disables support; any other value enables it.
         support = ((MIDlet) GloftFGT3.instance).getAppProperty("URL-SUPPORT").equals("0") ? false : true;
      } catch (Exception e) {
         support = false;
      }
      return support;
   }

   private static void initGameData() {
      // The extra entry inserts id 8 into cellIndexes, and the same flag sizes tileMap below.
      if (Config.hasExtraEntries()) {
         cellIndexes = new int[7];
         cellIndexes[0] = 3;
         cellIndexes[1] = 4;
         cellIndexes[2] = 450;
         cellIndexes[3] = 5;
         cellIndexes[4] = 8;
         cellIndexes[5] = 6;
         cellIndexes[6] = 7;
      } else {
         cellIndexes = new int[6];
         cellIndexes[0] = 3;
         cellIndexes[1] = 4;
         cellIndexes[2] = 450;
         cellIndexes[3] = 5;
         cellIndexes[4] = 6;
         cellIndexes[5] = 7;
      }

      cellValues = new int[4];
      cellValues[0] = 14;
      cellValues[1] = 437;
      cellValues[2] = 15;
      cellValues[3] = 16;
      // hasExtra keeps the result, and support adds a leading button id 2.
      if (hasExtra = isUrlSupported()) {
         buttonIds = new int[7];
         buttonIds[0] = 2;
         buttonIds[1] = 3;
         buttonIds[2] = 4;
         buttonIds[3] = 5;
         buttonIds[4] = 9;
         buttonIds[5] = 8;
         buttonIds[6] = 10;
      } else {
         buttonIds = new int[6];
         buttonIds[0] = 3;
         buttonIds[1] = 4;
         buttonIds[2] = 5;
         buttonIds[3] = 9;
         buttonIds[4] = 8;
         buttonIds[5] = 10;
      }

      cellStates = new int[2];
      cellStates[0] = 43;
      cellStates[1] = 46;
      helpIds = new int[11];
      helpIds[0] = 24;
      helpIds[1] = 25;
      helpIds[2] = 26;
      helpIds[3] = 27;
      helpIds[4] = 28;
      helpIds[5] = 29;
      helpIds[6] = 30;
      helpIds[7] = 31;
      helpIds[8] = 32;
      helpIds[9] = 33;
      helpIds[10] = 34;
      if (Config.hasExtraEntries()) {
         tileMap = new int[19][];
         // Rows of tileMap that are not assigned here stay null.
         tileMap[0] = new int[11];
         tileMap[0][0] = 14;
         tileMap[0][1] = 10;
         tileMap[0][2] = 50;
         tileMap[0][3] = 0;
         tileMap[0][4] = 16;
         tileMap[0][5] = 15;
         tileMap[0][6] = 8;
         tileMap[0][7] = 18;
         tileMap[0][8] = 9;
         tileMap[0][9] = 10;
         tileMap[0][10] = 12;
         tileMap[18] = new int[1];
         tileMap[18][0] = 4;
      } else {
         // In this branch row 0 has 11 slots but only 10 are written, so the last slot stays 0.
         tileMap = new int[18][];
         tileMap[0] = new int[11];
         tileMap[0][0] = 14;
         tileMap[0][1] = 10;
         tileMap[0][2] = 50;
         tileMap[0][3] = 0;
         tileMap[0][4] = 16;
         tileMap[0][5] = 15;
         tileMap[0][6] = 8;
         tileMap[0][7] = 9;
         tileMap[0][8] = 10;
         tileMap[0][9] = 12;
      }

      // These rows are set in both layouts, while row 18 exists only in the extra layout.
      tileMap[15] = new int[1];
      tileMap[15][0] = 42;
      tileMap[6] = new int[1];
      tileMap[6][0] = 44;
      tileMap[7] = new int[1];
      tileMap[7][0] = -1;
      tileMap[8] = new int[]{17, 51, 50, 8, 777, 12};
      tileMap[9] = new int[]{18, 51, 10};
      tileMap[10] = new int[]{19, 51, 10};
      tileMap[12] = new int[]{15, 10, 50, 8, 7, 14};
      tileMap[14] = new int[]{21, 10, 10};
      tileMap[16] = new int[4];
      tileMap[16][0] = 45;
      rewardTable = new int[3];
      rewardTable[0] = 5000;
      rewardTable[1] = 2500;
      rewardTable[2] = 1000;
      pickOrderA = new int[3];
      pickOrderA[0] = 10000;
      pickOrderA[1] = 20000;
      pickOrderA[2] = 50000;
      itemTable = new int[3][6];
      itemTable[0][0] = 0;
      itemTable[0][1] = 370;
      itemTable[0][2] = 19;
      itemTable[0][3] = 374;
      itemTable[0][4] = -25;
      itemTable[0][5] = 18;
      itemTable[1][0] = 2;
      itemTable[1][1] = 371;
      itemTable[1][2] = 20;
      itemTable[1][3] = 375;
      itemTable[1][4] = 0;
      itemTable[1][5] = 15;
      itemTable[2][0] = 1;
      itemTable[2][1] = 372;
      itemTable[2][2] = 21;
      itemTable[2][3] = 374;
      itemTable[2][4] = 32;
      itemTable[2][5] = 21;
      levelGrid = new int[5][3];
      levelGrid[0][0] = 0;
      levelGrid[1][0] = 1;
      levelGrid[2][0] = 2;
      levelGrid[3][0] = 3;
      levelGrid[4][0] = 4;
      modeTable = new int[4][3];
      modeTable[0][0] = 39;
      modeTable[0][1] = -1;
      modeTable[0][2] = 0;
      modeTable[1][0] = 43;
      modeTable[1][1] = 10;
      modeTable[1][2] = 9;
      modeTable[2][0] = 44;
      modeTable[2][1] = 2;
      modeTable[2][2] = 1;
      modeTable[3][0] = 45;
      modeTable[3][1] = -1;
      modeTable[3][2] = 14;
      keyCodesA = new int[]{11, 3, 2, 7, 9, 12};
      cornerIds = new int[]{11, 4};
      colWidths = new int[]{11, 10};
      Scene.current = null;
      pageIndex = 0;
      dialogOpen = false;
      attacking = false;
      busy = true;
      spriteSets = new PngSprite[7];
      activeSprites = new PngSprite[15];
      textRenderers = new PngSprite[1];
      // One shared pixel buffer of 4096 entries is allocated for all sprites.
      PngSprite.shortPixels = new short[4096];
      saveBuffer = new byte[4];
      bitmapLoaded = true;
      flagO = true;
      difficulty2 = 1;
      cooldownTimers = new int[21];
      scoreTable = new int[10];
      dirtyFlags = new boolean[10];
      historyLevel = new int[10];
      needsRedraw2 = true;
      lapCount = bestTime = flagCellBits = 0;
      markRow(0, true);
      cursorX2 = 0;
      cursorY = 0;
      menuOpen = false;
      Resources.initSounds();
   }

   static void showMessage(String msg, int duration) {
      // lastIndex 2 starts the three-step build in updateMessage, one step per call, so the box is
      // ready after three calls.
      flashTimer = 0;
      lastIndex = 2;
      pendingMessage = msg;
      messageTime = duration;
   }

   private static void updateMessage() {
      if (lastIndex < 0) {
         return;
      } else {
         // builds the message box over three calls: frame, text, then timer start
         switch (lastIndex) {
            case 0:
               // A duration of zero or less falls back to 16000.
               flashTimer = messageTime > 0L ? (int) messageTime : 16000;
               messageTime = 0L;
               pendingMessage = null;
               break;
            case 1:
               textRenderers[0].setCurrentPalette(0);
               textRenderers[0].drawAlignedText(cacheGraphics, pendingMessage, 55, 7, 3);
               break;
            case 2:
               cacheGraphics.setColor(11404826);
               cacheGraphics.fillRect(0, 0, 110, 20);
               cacheGraphics.setColor(16777215);
               cacheGraphics.drawRect(1, 1, 107, 17);
            // Case 2 falls into the empty default, so it does only the box drawing.
            default:
         }

         // After step 0 the counter drops to -1, and later calls return at once.
         --lastIndex;
         return;
      }
   }

   /**
    * Renders a sprite's frames into a byte buffer, then builds nearest-neighbour copies at three
    * zoom levels as PNG images. animFrames and carImages must already be allocated. The shared
    * PngSprite.decodeBuffer must hold at least w*h bytes for the full-size pass.
    */
   private static void loadSpriteFrames(int mode, int which, int zoom, int zoomF) {
      PngSprite sprite = null;
      byte[] copyBuffer = PngSprite.decodeBuffer;

      int[] bounds = new int[4];
      sprite = spriteSets[which];
      sprite.getBounds(bounds, zoom, 0, 0, 0);
      int w = bounds[2] - bounds[0];
      int h = bounds[3] - bounds[1];
      byte[] frameBuffer = new byte[w * h];
      for (int i = 0; i < frameBuffer.length; i++) {
         frameBuffer[i] = 0;
      }
      sprite.blitFrames(frameBuffer, w, h, zoom, -bounds[0], -bounds[1]);
      byte[] coords = new byte[6];
      Image[] zoomFrames = new Image[3];

      // prescale the sprite to 1/3, 2/3 and full size (12-bit fixed point)
      for (int frame = 0; frame < 3; frame++) {
         // z is the scale in 12-bit fixed point: 1365, 2730 and 4096. For w = 30, the smallest
         // copy is 30*1365>>12 = 9 pixels wide.
         int z = ((frame + 1) << 12) / 3;
         int sw = w * z >> 12;
         int sh = h * z >> 12;
         if (sw < 1) {
            sw = 1;
         }
         if (sh < 1) {
            sh = 1;
         }
         // Bounding offsets are scaled by the same factor and stored as bytes, so they must fit in
         // -128..127.
         coords[(frame << 1)] = (byte) ((bounds[0] * z) >> 12);
         coords[(frame << 1) + 1] = (byte) ((bounds[1] * z) >> 12);

         for (int y = 0; y < sh; y++) {
            for (int x = 0; x < sw; x++) {
               // Each target pixel is mapped back from its offset to the centre. For w = 30, sw =
               // 9 and x = 0, srcX = (-16384/1365)+15 = 3; the clamps keep rounding inside the
               // source.
               int srcX = ((x - (sw >> 1)) << 12) / z + (w >> 1);
               int srcY = ((y - (sh >> 1)) << 12) / z + (h >> 1);
               if (srcX < 0) srcX = 0;
               if (srcX >= w) srcX = w - 1;
               if (srcY < 0) srcY = 0;
               if (srcY >= h) srcY = h - 1;
               copyBuffer[x + (y * sw)] = frameBuffer[srcX + (srcY * w)];
            }
         }

         // The encoded PNG occupies the buffer up to PngSprite.outPos.
         zoomFrames[frame] = Image.createImage(sprite.encodePng(sprite.palettes[sprite.currentPalette], false, sprite.currentPalette, copyBuffer, sw, sh, true, 0), 0,
               PngSprite.outPos);
      }

      animFrames[mode] = coords;
      carImages[mode] = zoomFrames;
   }

   /**
    * pos is a 12-bit fraction that selects the zoom frame: 4096 gives (12287>>12) = 2, 1365 gives
    * 0 and 1366 gives 1. Values above 4096 are clamped. The frame index is returned.
    */
   static int drawSpriteFrame(int mode, int pos, int posX, int posY, int flags) {
      Image[] zoomFrames = carImages[mode];
      int numFrames = zoomFrames.length;

      if (pos > 4096)
         pos = 4096;
      int index = (pos * numFrames - 1) >> 12;
      byte[] coords = animFrames[mode];
      int x = posX + coords[index << 1];
      // Adds the frame's stored offset, plus 2 pixels lower, so smaller frames stay aligned with
      // the full-size one.
      int y = posY + coords[(index << 1) + 1] + 2;
      Image frame = zoomFrames[index];

      // flags selects an entry in PngSprite.transformFlags.
      directGraphics.drawImage(frame, x, y, 0, PngSprite.transformFlags[flags]);

      return index;
   }

   /**
    * Trims the rectangle to the current clip and draws nothing when it lies fully outside.
    * Example: with the clip starting at x = 0, x = -10 and w = 42 become x = 0 and w = 32.
    */
   private static void fillClippedRect(int x, int y, int w, int h) {
      int clipXEnd, clipX, clipYEnd, clipY;
      clipXEnd = (clipX = screenGraphics.getClipX()) + screenGraphics.getClipWidth();
      clipYEnd = (clipY = screenGraphics.getClipY()) + screenGraphics.getClipHeight();
      if (x >= clipXEnd || x + w < clipX || y >= clipYEnd || y + h < clipY) {
         return;
      }

      if (x < clipX) {
         w -= clipX - x;
         x += clipX - x;
      }

      if (x + w >= clipXEnd) {
         w -= x + w - clipXEnd;
      }

      if (y < clipY) {
         h -= clipY - y;
         y += clipY - y;
      }

      if (y + h >= clipYEnd) {
         h -= y + h - clipYEnd;
      }

      screenGraphics.fillRect(x, y, w, h);
   }

   /**
    * Fills the triangle with these three corners through PngSprite.fillTriangle.
    */
   static void drawSpriteAt(int x1, int y1, int x2, int y2, int x3, int y3) {
      PngSprite.fillTriangle(screenGraphics, x1, y1, x2, y2, x3, y3);
   }

   private static void drawTime(int msIn, int x, int y, int textY, int align, boolean showMs, int textColor) {
      // Minutes are clamped to 0..99. Example: 83456 ms gives 1 min, 23 s and 45 hundredths,
      // written as "01:23:45".
      int min = Math.min(Math.max(msIn / 60000, 0), 99);
      msIn %= 60000;
      int sec = msIn / 1000;
      msIn %= 1000;
      int ms = msIn / 10;
      // written right to left as mm:ss:cc
      int idx = textBuffer.length - 1;
      textBuffer[idx--] = (char)(ms % 10 + 48);
      textBuffer[idx--] = (char)(ms / 10 + 48);
      textBuffer[idx--] = ':';
      textBuffer[idx--] = (char)(sec % 10 + 48);
      textBuffer[idx--] = (char)(sec / 10 + 48);
      textBuffer[idx--] = ':';
      textBuffer[idx--] = (char)(min % 10 + 48);
      textBuffer[idx--] = (char)(min / 10 + 48);
      // A fixed 6-pixel advance keeps the digits from shifting width as they change, and the value
      // is set back to -1 afterwards.
      PngSprite.fixedAdvance = 6;
      screenGraphics.setColor(textColor);
      int paddingX = 2;
      int paddingY = textY;
      // Alignment bits 8 and 1 move the 42x9 background box left, and bits 32 and 2 raise it, so
      // the box stays under the text in textColor.
      if ((align & 8) != 0) {
         paddingX = -40;
      } else if ((align & 1) != 0) {
         paddingX = -19;
      }

      if ((align & 32) != 0) {
         paddingY -= 9;
      } else if ((align & 2) != 0) {
         paddingY -= 4;
      }

      fillClippedRect(x + paddingX, y + paddingY, 42, 9);
      drawString(new String(textBuffer, idx + 1, textBuffer.length - idx - 1), x + 2, y + textY, align);
      PngSprite.fixedAdvance = -1;
   }

   private static int drawNumber(int num, int suffixId, int textColor, int flags, int x, int y, int align) {
      int idx = 0;
      boolean isNegative = num < 0;
      num = Math.abs(num);
      // The text is built backwards from the end of textBuffer; the suffix word goes first,
      // followed by a space.
      idx = textBuffer.length - 1;
      if (suffixId >= 0) {
         char[] word = Resources.entryAsString(suffixId).toCharArray();
         int startIdx = idx - word.length;
         System.arraycopy(word, 0, textBuffer, startIdx + 1, word.length);
         textBuffer[startIdx] = ' ';
         idx = startIdx - 1;
      }

      int digitCount = 0;

      do {
         ++digitCount;
         textBuffer[idx--] = (char)(num % 10 + 48);
         num /= 10;
         if (digitCount == 0) {
            textBuffer[idx--] = '.';
         }

         // Only suffix ids 262 and 32 get separators. For example, 1234567 becomes "1,234,567"
         // followed by the word.
         if ((suffixId == 262 || suffixId == 32) && digitCount % 3 == 0 && num != 0) {
            textBuffer[idx--] = ',';
         }
      } while (idx >= 0 && num > 0);

      if (isNegative) {
         textBuffer[idx--] = '-';
      }

      drawString(new String(textBuffer, idx + 1, textBuffer.length - idx - 1), x, y, align);

      // Returns PngSprite.maxLineWidth as it is after the drawString call.
      return PngSprite.maxLineWidth;
   }

}
