/*
 * A full-screen canvas that runs the game's frame loop, turns key events into per-frame counters
 * and offers shared drawing helpers. run repaints about every 125 ms until lastKey turns negative
 * and then destroys the app. Each paint measures elapsed time, copies the counters filled by
 * keyPressed and keyReleased into the dataBytes snapshot, and hands the frame's Graphics to
 * updateScreen. setState and its wrappers switch the state id held in lastKey and remember the
 * previous state and a queued one. initTables allocates the tables and actor arrays the other
 * members index, and the helpers draw banners, scaled sprites, times, numbers and wrapped text
 * through bgLayers[0].
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SoundSettings extends FullCanvas implements Runnable {

   private static int[] menuIds;
   private static int[] horizonBuffer;
   private static int[] lineBuffer;
   private static int[] colorTable3;
   private static int[] codeIds;
   private static int[][] levelGrid;
   private static int[] scoreBonuses;
   private static int[] carStats2;
   private static int[][] resourceIds;
   private static int[][] actorResourceIds;
   private static int[][] mapFlags;
   private static int[] offsetX;
   private static int[] hitCounts;
   private static int[] frameTimers;
   static Graphics screenGraphics = null;
   static Graphics backBuffer = null;
   private static DirectGraphics directGraphics = null;
   /**
    * Start time of the current run pass, used to pace each pass to 125 ms.
    */
   private static long animTime;
   private static long frameTimer;
   /**
    * Per-frame snapshot of the key counters, copied at the start of each paint and read by
    * anyKeyHeld.
    */
   static byte[] dataBytes;
   /**
    * Live key counters indexed by mapKey: a positive value counts frames held, capped at 126, and
    * a negative value marks a release that paint has not yet seen.
    */
   private static byte[] keyState2;
   private static byte[] flags2;
   /**
    * True during the frame after a setState call.
    */
   private static boolean confirmPressed;
   private static boolean paused;
   private static boolean paused2 = false;
   private static boolean loaded = false;
   private static int frameCount = 0;
   /**
    * Milliseconds between the last two paints.
    */
   private static int frameCounter = 0;
   /**
    * Time of the previous paint; showNotify resets it.
    */
   private static long lastInputTime = 0L;
   /**
    * Running total of elapsed milliseconds, advanced on every paint.
    */
   private static long keyState = 0L;
   /**
    * Current state id set by setState; run keeps looping only while it is non-negative.
    */
   private static int lastKey;
   /**
    * State id that was current before the last setState.
    */
   private static int cursorY;
   /**
    * State queued by pushState for restoreSavedState.
    */
   private static int nextState;
   private static byte currentState;
   private static boolean needsRedraw2;
   private static boolean forceRedraw;
   private static int[] cursorStack;
   private static boolean menuActive2;
   private static boolean[] flags;
   private static int[] counters;
   private static byte[] saveBuffer;
   private static boolean loaded2;
   static boolean gameOver;
   static int[] carStats;
   private static boolean sfxReady;
   private static boolean hasVariantB;
   static int difficulty2;
   static Actor2[] sprites;
   private static Actor2[] panels;
   /**
    * Per-slot draw offsets and three scaled images, both built by buildSpriteImages.
    */
   private static byte[][] animFrames;
   private static Image[][] tileImages;
   private static int fadeStep;
   private static Graphics flashGraphics;
   /**
    * Banner step counter for updateMessage: it counts down from 2, and a value below 0 means no
    * step is pending.
    */
   private static int lapIndex;
   static Actor2[] bgLayers;
   private static int selectIndex;
   private static boolean dirtyFlag;
   private static int buttonCount;
   private static int buttonHover;
   /**
    * Scratch buffer that drawTime and drawNumber fill from its end.
    */
   private static char[] glyphChars;
   private static String languageCode;
   private static long idleTime;
   private static boolean inMenu;
   private static int careerMoney;
   private static int carWear;
   private static int carTuning;
   private static boolean eventRepeat;
   private static boolean dialogOpen;
   private static boolean hasAltMenu;


   /**
    * Clears the key counters and resets lastInputTime, so the first paint after the canvas returns
    * measures a short interval rather than the whole time the canvas was hidden.
    */
   public final void showNotify() {
      clearKeys();
      needsRedraw2 = true;
      forceRedraw = true;
      clearKeys();
      lastInputTime = System.currentTimeMillis();
      if(paused2) {
         paused2 = false;
      }
   }

   static void stop() {
      lastKey = -1;
   }

   /**
    * Runs on its own thread while lastKey is non-negative. stop or any exception sets it to -1,
    * which ends the loop and destroys the app. Each pass requests a repaint unless paused2, then
    * yields until 125 ms have passed since the pass began, which caps painting at about eight
    * frames per second.
    */
   public final void run() {
      try {
         loaded = true;
         while(lastKey >= 0) {
            animTime = System.currentTimeMillis();
            if(!paused2) {
               this.repaint();
            }

            while(System.currentTimeMillis() - animTime < 125L) {
               Thread.yield();
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         lastKey = -1;
      }

      GloftFGT3.instance.destroyApp(true);
   }

   public final void paint(Graphics graphics) {
      if(loaded && !paused2) {
         // frameCounter becomes the milliseconds since the previous paint, and keyState adds that
         // interval to its running total.
         frameCounter = (int)((frameTimer = System.currentTimeMillis()) - lastInputTime);
         lastInputTime = frameTimer;
         keyState += (long)frameCounter;
         // frameCount advances on every frame except while the state id is 34 or 38.
         if(lastKey != 34 && lastKey != 38) {
            ++frameCount;
         }

         // positive values count frames a key is held, negative values mark a release
         for(int key = 0; key < 15; ++key) {
            // The snapshot takes the counter before it advances, so updateScreen sees 1 on the
            // first frame of a press and a negative value on the frame after a release. A negative
            // counter is then cleared, so a release shows for exactly one frame.
            dataBytes[key] = keyState2[key];
            if(keyState2[key] != 0) {
               if(keyState2[key] < 0) {
                  keyState2[key] = 0;
               } else if(keyState2[key] < 126) {
                  ++keyState2[key];
                  // Indices 13 and 14 turn negative right after their first counted frame. A press
                  // on them therefore reaches the snapshot as one positive frame followed by one
                  // release frame, even while the key is still held.
                  if(key >= 13) {
                     keyState2[key] = (byte)(-keyState2[key]);
                  }
               }
            }
         }

         try {
            // The static drawing helpers draw through screenGraphics and directGraphics, which are
            // refreshed here from each paint's Graphics.
            screenGraphics = backBuffer = graphics;
            directGraphics = DirectUtils.getDirectGraphics(graphics);
            this.updateScreen();
         } catch (Throwable e) {
            e.printStackTrace();
            lastKey = -1;
         }

         forceRedraw = false;
         // setState sets paused, so confirmPressed tells the next frame whether a state change
         // happened since the previous paint; paused is then cleared.
         confirmPressed = paused;
         paused = false;
      }
   }

   /**
    * Starts a press only when the key is not already counted as held: a pending release is reset
    * to 0 and the counter set to 1. Further press events for a held key change nothing.
    */
   protected final void keyPressed(int keyCode) {
      byte key = mapKey(keyCode);
      if(keyState2[key] <= 0) {
         if(keyState2[key] < 0) {
            keyState2[key] = 0;
         }

         if(keyState2[key] < 126) {
            ++keyState2[key];
         }
      }
   }

   /**
    * Negating the held count marks the release for the next snapshot and keeps how long the key
    * was held, e.g. a key held 5 frames becomes -5. A release for a key not counted as held
    * changes nothing.
    */
   protected final void keyReleased(int keyCode) {
      byte key = mapKey(keyCode);
      if(keyState2[key] > 0) {
         keyState2[key] = (byte)(-keyState2[key]);
      }
   }

   // Maps a key code to an index into the key state arrays.
   private static byte mapKey(int keyCode) {
      // Code -10 and every unmatched code map to index 0, which anyKeyHeld skips.
      if(keyCode == -10) {
         return 0;
      } else {
         // stays 0 if the game action cannot be read, so only the raw key codes are checked
         int gameAction = 0;
         try {
            // Game actions are checked first. UP, LEFT, RIGHT, DOWN and FIRE map to 3, 5, 7, 9 and
            // 6, the same indices as the digits 2, 4, 6, 8 and 5 below, so arrow and digit keys
            // share a counter.
            if((gameAction = ((Canvas)GloftFGT3.canvas).getGameAction(keyCode)) == 1) {
               return 3;
            }
         } catch (Exception e) {
            ;
         }

         if(gameAction == 2) {
            return 5;
         } else if(gameAction == 5) {
            return 7;
         } else if(gameAction == 6) {
            return 9;
         } else if(gameAction == 8) {
            return 6;
         } else if(keyCode == 1) {
            return 3;
         } else if(keyCode == 2) {
            return 5;
         } else if(keyCode == 5) {
            return 7;
         } else if(keyCode == 6) {
            return 9;
         } else if(keyCode == 35) {
            return 12;
         } else if(keyCode == 42) {
            return 11;
         } else if(keyCode == 48) {
            return 1;
         } else if(keyCode == 49) {
            return 2;
         } else if(keyCode == 50) {
            return 3;
         } else if(keyCode == 51) {
            return 4;
         } else if(keyCode == 52) {
            return 5;
         } else if(keyCode == 53) {
            return 6;
         } else if(keyCode == 54) {
            return 7;
         } else if(keyCode == 55) {
            return 8;
         } else if(keyCode == 56) {
            return 9;
         } else if(keyCode == 57) {
            return 10;
         } else if(keyCode == -6) {
            return 13;
         } else if(keyCode == -7) {
            return 14;
         } else if(keyCode == -6) {
            return 13;
         } else if(keyCode == -7) {
            return 14;
         } else {
            return 0;
         }
      }
   }

   /**
    * Drops every press and pending release from both the live counters and the snapshot.
    */
   private static void clearKeys() {
      for(int key = 0; key < 15; ++key) {
         dataBytes[key] = 0;
         keyState2[key] = 0;
      }

   }

   /**
    * True when the current snapshot holds a negative count, i.e. a key went up this frame, for any
    * index from 1 to 14. Index 0, where unmatched keys land, never counts.
    */
   private static boolean anyKeyHeld() {
      for(int key = 1; key < 15; ++key) {
         if(dataBytes[key] < 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Moves the current state id into cursorY and makes state current in lastKey. currentState
    * restarts at 0 unless inMenu. A negative state ends the run loop.
    */
   private static void setState(int state) {
      cursorY = lastKey;
      lastKey = state;
      if(!inMenu) {
         currentState = 0;
      }

      needsRedraw2 = true;
      paused = true;
      eventRepeat = true;
   }

   /**
    * Switches to state and queues following for a later restoreSavedState.
    */
   static void pushState(int state, int following) {
      setState(state);
      nextState = following;
   }

   private static void restoreSavedState() {
      setState(nextState);
   }

   /**
    * Only one previous state is kept, because setState overwrites cursorY. Going from 5 to 9 and
    * calling this returns to 5, and a second call returns to 9.
    */
   private static void restorePreviousState() {
      setState(cursorY);
   }

   /**
    * True unless URL-SUPPORT equals "0". When the property is absent, getAppProperty returns null
    * and the resulting exception is caught, so a missing property gives false.
    */
   private static boolean isUrlSupported() {
      try {
         if(!((MIDlet)GloftFGT3.instance).getAppProperty("URL-SUPPORT").equals("0")) {
            return true;
         }
      } catch (Exception e) {
         ;
      }

      return false;
   }

   /**
    * Builds the id tables and resets game-wide values. It also allocates sprites, panels, bgLayers
    * and the other per-game buffers, so it has to run before anything indexes them.
    */
   private static void initTables() {
      if(InputHandler.hasExtraMenuItem()) {
         // With the extra menu item, 8 is inserted at position 4, making seven entries instead of
         // six.
         menuIds = new int[7];
         menuIds[0] = 3;
         menuIds[1] = 4;
         menuIds[2] = 450;
         menuIds[3] = 5;
         menuIds[4] = 8;
         menuIds[5] = 6;
         menuIds[6] = 7;
      } else {
         menuIds = new int[6];
         menuIds[0] = 3;
         menuIds[1] = 4;
         menuIds[2] = 450;
         menuIds[3] = 5;
         menuIds[4] = 6;
         menuIds[5] = 7;
      }

      horizonBuffer = new int[4];
      horizonBuffer[0] = 14;
      horizonBuffer[1] = 437;
      horizonBuffer[2] = 15;
      horizonBuffer[3] = 16;
      // hasAltMenu keeps the result of the URL check; when it is true, lineBuffer gains a leading
      // 2 and has seven entries.
      if(hasAltMenu = isUrlSupported()) {
         lineBuffer = new int[7];
         lineBuffer[0] = 2;
         lineBuffer[1] = 3;
         lineBuffer[2] = 4;
         lineBuffer[3] = 5;
         lineBuffer[4] = 9;
         lineBuffer[5] = 8;
         lineBuffer[6] = 10;
      } else {
         lineBuffer = new int[6];
         lineBuffer[0] = 3;
         lineBuffer[1] = 4;
         lineBuffer[2] = 5;
         lineBuffer[3] = 9;
         lineBuffer[4] = 8;
         lineBuffer[5] = 10;
      }

      colorTable3 = new int[2];
      colorTable3[0] = 43;
      colorTable3[1] = 46;
      codeIds = new int[11];
      codeIds[0] = 24;
      codeIds[1] = 25;
      codeIds[2] = 26;
      codeIds[3] = 27;
      codeIds[4] = 28;
      codeIds[5] = 29;
      codeIds[6] = 30;
      codeIds[7] = 31;
      codeIds[8] = 32;
      codeIds[9] = 33;
      codeIds[10] = 34;
      if(InputHandler.hasExtraMenuItem()) {
         // The extra menu item adds row 18 and inserts 18 at position 7 of row 0. The other branch
         // fills only ten of row 0's eleven slots, leaving the last at 0.
         levelGrid = new int[19][];
         levelGrid[0] = new int[11];
         levelGrid[0][0] = 14;
         levelGrid[0][1] = 10;
         levelGrid[0][2] = 50;
         levelGrid[0][3] = 0;
         levelGrid[0][4] = 16;
         levelGrid[0][5] = 15;
         levelGrid[0][6] = 8;
         levelGrid[0][7] = 18;
         levelGrid[0][8] = 9;
         levelGrid[0][9] = 10;
         levelGrid[0][10] = 12;
         levelGrid[18] = new int[1];
         levelGrid[18][0] = 4;
      } else {
         levelGrid = new int[18][];
         levelGrid[0] = new int[11];
         levelGrid[0][0] = 14;
         levelGrid[0][1] = 10;
         levelGrid[0][2] = 50;
         levelGrid[0][3] = 0;
         levelGrid[0][4] = 16;
         levelGrid[0][5] = 15;
         levelGrid[0][6] = 8;
         levelGrid[0][7] = 9;
         levelGrid[0][8] = 10;
         levelGrid[0][9] = 12;
      }

      // Rows 1 to 5, 11, 13 and 17 are never assigned and stay null, and row 16 has only the first
      // of its four entries set.
      levelGrid[15] = new int[1];
      levelGrid[15][0] = 42;
      levelGrid[6] = new int[1];
      levelGrid[6][0] = 44;
      levelGrid[7] = new int[1];
      levelGrid[7][0] = -1;
      levelGrid[8] = new int[6];
      levelGrid[8][0] = 17;
      levelGrid[8][1] = 51;
      levelGrid[8][2] = 50;
      levelGrid[8][3] = 8;
      levelGrid[8][4] = 777;
      levelGrid[8][5] = 12;
      levelGrid[9] = new int[3];
      levelGrid[9][0] = 18;
      levelGrid[9][1] = 51;
      levelGrid[9][2] = 10;
      levelGrid[10] = new int[3];
      levelGrid[10][0] = 19;
      levelGrid[10][1] = 51;
      levelGrid[10][2] = 10;
      levelGrid[12] = new int[6];
      levelGrid[12][0] = 15;
      levelGrid[12][1] = 10;
      levelGrid[12][2] = 50;
      levelGrid[12][3] = 8;
      levelGrid[12][4] = 7;
      levelGrid[12][5] = 14;
      levelGrid[14] = new int[3];
      levelGrid[14][0] = 21;
      levelGrid[14][1] = 10;
      levelGrid[14][2] = 10;
      levelGrid[16] = new int[4];
      levelGrid[16][0] = 45;
      scoreBonuses = new int[3];
      scoreBonuses[0] = 5000;
      scoreBonuses[1] = 2500;
      scoreBonuses[2] = 1000;
      carStats2 = new int[3];
      carStats2[0] = 10000;
      carStats2[1] = 20000;
      carStats2[2] = 50000;
      resourceIds = new int[3][6];
      resourceIds[0][0] = 0;
      resourceIds[0][1] = 370;
      resourceIds[0][2] = 19;
      resourceIds[0][3] = 374;
      resourceIds[0][4] = -25;
      resourceIds[0][5] = 18;
      resourceIds[1][0] = 2;
      resourceIds[1][1] = 371;
      resourceIds[1][2] = 20;
      resourceIds[1][3] = 375;
      resourceIds[1][4] = 0;
      resourceIds[1][5] = 15;
      resourceIds[2][0] = 1;
      resourceIds[2][1] = 372;
      resourceIds[2][2] = 21;
      resourceIds[2][3] = 374;
      resourceIds[2][4] = 32;
      resourceIds[2][5] = 21;
      actorResourceIds = new int[5][3];
      actorResourceIds[0][0] = 0;
      actorResourceIds[1][0] = 1;
      actorResourceIds[2][0] = 2;
      actorResourceIds[3][0] = 3;
      actorResourceIds[4][0] = 4;
      mapFlags = new int[4][3];
      mapFlags[0][0] = 39;
      mapFlags[0][1] = -1;
      mapFlags[0][2] = 0;
      mapFlags[1][0] = 43;
      mapFlags[1][1] = 10;
      mapFlags[1][2] = 9;
      mapFlags[2][0] = 44;
      mapFlags[2][1] = 2;
      mapFlags[2][2] = 1;
      mapFlags[3][0] = 45;
      mapFlags[3][1] = -1;
      mapFlags[3][2] = 14;
      offsetX = new int[6];
      offsetX[0] = 11;
      offsetX[1] = 3;
      offsetX[2] = 2;
      offsetX[3] = 7;
      offsetX[4] = 9;
      offsetX[5] = 12;
      hitCounts = new int[2];
      hitCounts[0] = 11;
      hitCounts[1] = 4;
      frameTimers = new int[2];
      frameTimers[0] = 11;
      frameTimers[1] = 10;
      Actor3.activeData = null;
      selectIndex = 0;
      dirtyFlag = false;
      loaded2 = false;
      gameOver = true;
      sprites = new Actor2[7];
      panels = new Actor2[15];
      bgLayers = new Actor2[1];
      Actor2.workBuffer = new short[4096];
      saveBuffer = new byte[4];
      sfxReady = true;
      hasVariantB = true;
      difficulty2 = 1;
      carStats = new int[21];
      cursorStack = new int[10];
      flags = new boolean[10];
      counters = new int[10];
      menuActive2 = true;
      careerMoney = 0;
      carWear = 0;
      carTuning = 0;
      fillSlot(0, true);
      buttonCount = 0;
      buttonHover = 0;
      dialogOpen = false;
      SoundManager.initSlots(16);
   }

   /**
    * Starts the three-step banner run by updateMessage. duration is later copied into fadeStep,
    * and a value of 0 or less is replaced by 16000.
    */
   static void showMessage(String message, int duration) {
      fadeStep = 0;
      lapIndex = 2;
      languageCode = message;
      idleTime = (long)duration;
   }

   /**
    * Advances the banner one step per call while lapIndex is non-negative. Step 2 fills a 110 by
    * 20 box and draws a white border. Step 1 draws the message at (55, 7) with anchor 3 after
    * setting palette 0. Step 0 moves the duration into fadeStep and clears the message. Further
    * calls then do nothing.
    */
   private static void updateMessage() {
      if(lapIndex >= 0) {
         switch(lapIndex) {
         case 0:
            // e.g. after showMessage(text, 0), fadeStep is 16000 once the third call has run.
            fadeStep = idleTime > 0L?(int)idleTime:16000;
            idleTime = 0L;
            languageCode = null;
            break;
         case 1:
            bgLayers[0].setPalette(0);
            bgLayers[0].drawString(flashGraphics, languageCode, 55, 7, 3);
            break;
         case 2:
            flashGraphics.setColor(11404826);
            flashGraphics.fillRect(0, 0, 110, 20);
            flashGraphics.setColor(16777215);
            flashGraphics.drawRect(1, 1, 107, 17);
         }

         --lapIndex;
      }
   }

   // Renders a sprite frame once and builds three scaled copies of it (1/3, 2/3 and full size).
   private static void buildSpriteImages(int slot, int spriteIndex, int frame, int extra) {
      int[] bounds = new int[4];
      byte[] pixels = Actor2.pixelBuffer;
      Actor2 sprite;
      (sprite = sprites[spriteIndex]).getFrameBounds(bounds, frame, 0, 0, 0);
      int width = bounds[2] - bounds[0];
      int height = bounds[3] - bounds[1];
      byte[] source = new byte[width * height];

      for(int i = 0; i < source.length; ++i) {
         source[i] = 0;
      }

      // The frame is rendered shifted by minus the bounds origin, so its top-left extent lands at
      // (0, 0) of source.
      sprite.renderFrame(source, width, height, frame, -bounds[0], -bounds[1]);
      byte[] offsets = new byte[6];
      Image[] images = new Image[3];

      for(int step = 0; step < 3; ++step) {
         // scale is 12-bit fixed point: 1365, 2730 and 4096 for steps 0 to 2. A 30-pixel-wide
         // frame gives widths 9, 19 and 30, and no width or height drops below 1.
         int scale = (step + 1 << 12) / 3;
         int scaledWidth = width * scale >> 12;
         int scaledHeight = height * scale >> 12;
         if(scaledWidth < 1) {
            scaledWidth = 1;
         }

         if(scaledHeight < 1) {
            scaledHeight = 1;
         }

         // The scaled bounds origin for each step is stored as signed bytes, so it must stay
         // within -128 to 127 to survive the cast.
         offsets[step << 1] = (byte)(bounds[0] * scale >> 12);
         offsets[(step << 1) + 1] = (byte)(bounds[1] * scale >> 12);

         for(int y = 0; y < scaledHeight; ++y) {
            for(int x = 0; x < scaledWidth; ++x) {
               // Each target pixel is sampled from the nearest source pixel: its distance from the
               // scaled centre is divided by scale, added to the source centre, and clamped into
               // the source.
               int srcX = (x - (scaledWidth >> 1) << 12) / scale + (width >> 1);
               int srcY = (y - (scaledHeight >> 1) << 12) / scale + (height >> 1);
               if(srcX < 0) {
                  srcX = 0;
               }

               if(srcX >= width) {
                  srcX = width - 1;
               }

               if(srcY < 0) {
                  srcY = 0;
               }

               if(srcY >= height) {
                  srcY = height - 1;
               }

               // Actor2.pixelBuffer is shared scratch, written with the scaled width as stride. It
               // must hold at least width times height bytes, and each step's image is created
               // before the next step overwrites the buffer.
               pixels[x + y * scaledWidth] = source[srcX + srcY * width];
            }
         }

         images[step] = Image.createImage(sprite.buildImageData(sprite.palettes[sprite.paletteIndex], false, sprite.paletteIndex, pixels, scaledWidth, scaledHeight, true, 0), 0, Actor2.imageDataLength);
      }

      // Offsets and images are stored under the same slot, which is how drawSpriteFrame pairs
      // them.
      animFrames[slot] = offsets;
      tileImages[slot] = images;
   }

   /**
    * Picks an image from progress, a 12-bit fraction clamped to 4096. With three images, 1 to 1365
    * picks step 0, 1366 to 2730 picks step 1, and up to 4096 picks step 2. progress must be above
    * zero, since 0 gives step -1. The image is drawn at its stored offset plus 2 pixels down, with
    * the transform taken from Actor2.transforms, and the step is returned.
    */
   static int drawSpriteFrame(int slot, int progress, int x, int y, int transform) {
      Image[] images;
      int count = (images = tileImages[slot]).length;
      if(progress > 4096) {
         progress = 4096;
      }

      int step = count * progress - 1 >> 12;
      int offsetIndex = step << 1;
      byte[] offsets = animFrames[slot];
      x += offsets[offsetIndex];
      y += offsets[offsetIndex + 1] + 2;
      Image image = images[step];
      directGraphics.drawImage(image, x, y, 0, Actor2.transforms[transform]);
      return step;
   }

   /**
    * Trims the rectangle to the current clip before filling and draws nothing when it lies wholly
    * outside. For example, with a clip spanning x 0 to 176, x = -10 with width 30 becomes x 0 with
    * width 20.
    */
   private static void fillRectClipped(int x, int y, int width, int height) {
      int clipX;
      int clipRight = (clipX = screenGraphics.getClipX()) + screenGraphics.getClipWidth();
      int clipY;
      int clipBottom = (clipY = screenGraphics.getClipY()) + screenGraphics.getClipHeight();
      if(x < clipRight && x + width >= clipX && y < clipBottom && y + height >= clipY) {
         if(x < clipX) {
            int cut = clipX - x;
            x += cut;
            width -= cut;
         }

         if(x + width >= clipRight) {
            width -= x + width - clipRight;
         }

         if(y < clipY) {
            int cut = clipY - y;
            y += cut;
            height -= cut;
         }

         if(y + height >= clipBottom) {
            height -= y + height - clipBottom;
         }

         screenGraphics.fillRect(x, y, width, height);
      }
   }

   static void drawTile(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {
      Actor2.drawTile(screenGraphics, arg0, arg1, arg2, arg3, arg4, arg5);
   }

   // Draws a time in milliseconds as mm:ss:hh on a filled box.
   private static void drawTime(int time, int left, int top, int y, int anchor, boolean flag, int color) {
      // Minutes are clamped to 0..99 so they fit two digits, and seconds and hundredths come from
      // the remainders; 83456 ms gives 01:23:45.
      int minutes = Math.min(Math.max(time / 60000, 0), 99);
      int seconds = time % 60000 / 1000;
      int hundredths = time % 1000 / 10;
      // Characters are written backwards from the end of glyphChars, which must hold at least
      // eight.
      int pos = glyphChars.length - 1;
      glyphChars[pos--] = (char)(hundredths % 10 + 48);
      glyphChars[pos--] = (char)(hundredths / 10 + 48);
      glyphChars[pos--] = ':';
      glyphChars[pos--] = (char)(seconds % 10 + 48);
      glyphChars[pos--] = (char)(seconds / 10 + 48);
      glyphChars[pos--] = ':';
      glyphChars[pos--] = (char)(minutes % 10 + 48);
      glyphChars[pos--] = (char)(minutes / 10 + 48);
      // A fixed 6-pixel character width gives every digit the same width; it is reset to -1 after
      // drawing.
      Actor2.fixedCharWidth = 6;
      screenGraphics.setColor(color);
      int boxX = 2;
      int boxY = y;
      // The 42 by 9 box follows the Graphics anchor bits relative to the text x of 2. RIGHT (8)
      // puts it at -40, HCENTER (1) at -19, and otherwise it starts at 2. BOTTOM (32) raises it 9
      // pixels and VCENTER (2) raises it 4.
      if((anchor & 8) != 0) {
         boxX = -40;
      } else if((anchor & 1) != 0) {
         boxX = -19;
      }

      if((anchor & 32) != 0) {
         boxY = y - 9;
      } else if((anchor & 2) != 0) {
         boxY = y - 4;
      }

      fillRectClipped(left + boxX, top + boxY, 42, 9);
      drawText(new String(glyphChars, pos + 1, glyphChars.length - pos - 1), left + 2, top + y, anchor);
      Actor2.fixedCharWidth = -1;
   }

   // Draws a number with an optional suffix string; returns the drawn width.
   private static int drawNumber(int value, int suffixId, int unusedA, int unusedB, int x, int y, int anchor) {
      int digits = 0;
      boolean negative = value < 0;
      int remaining = Math.abs(value);
      int pos = glyphChars.length - 1;
      // The suffix goes at the very end with a space before it, and the digits are then written
      // leftwards in front of it.
      if(suffixId >= 0) {
         char[] suffix = SoundManager.getSoundString(suffixId).toCharArray();
         pos -= suffix.length;
         System.arraycopy(suffix, 0, glyphChars, pos + 1, suffix.length);
         glyphChars[pos--] = ' ';
      }

      // The do-while makes a value of 0 still write one digit.
      do {
         ++digits;
         glyphChars[pos--] = (char)(remaining % 10 + 48);
         remaining /= 10;
         if(digits == 0) {
            glyphChars[pos--] = '.';
         }

         // Suffix ids 262 and 32 add thousands separators, e.g. 1234567 becomes 1,234,567 followed
         // by the suffix.
         if((suffixId == 262 || suffixId == 32) && digits % 3 == 0 && remaining != 0) {
            glyphChars[pos--] = ',';
         }
      } while(pos >= 0 && remaining > 0);

      if(negative) {
         glyphChars[pos--] = '-';
      }

      // Only the filled tail of glyphChars, from pos + 1, is drawn, and the returned width is
      // whatever Actor2.lastTextWidth holds after drawing.
      drawText(new String(glyphChars, pos + 1, glyphChars.length - pos - 1), x, y, anchor);
      return Actor2.lastTextWidth;
   }

   // Returns the index at which the text starting at start must be broken to fit maxWidth.
   private static int findWrapIndex(String text, int unused, int start, int maxWidth) {
      int pos = start;
      int length = text.length();
      // inWord is 1 while scanning a word that began at start. width adds each finished word's
      // measured width plus 4 pixels for every space between words.
      int inWord = 1;
      int width = 0;
      int lastBreak = start;

      while(width < maxWidth) {
         if(pos != length && text.charAt(pos) != '\n') {
            if(inWord != 0) {
               if(text.charAt(pos) == ' ') {
                  // A word ending at a space is measured from start to pos. If the total reaches
                  // maxWidth, the last space that still fitted is returned.
                  bgLayers[0].measureText(text, start, pos);
                  if((width += Actor2.lastTextWidth) >= maxWidth) {
                     return lastBreak;
                  }

                  lastBreak = pos;
                  inWord = 0;
                  continue;
               }

               ++pos;
               continue;
            }

            if(text.charAt(pos) == ' ') {
               width += 4;
               ++pos;
               continue;
            }

            start = pos;
            inWord = 1;
            continue;
         }

         // At a newline or the end of the text, the last word is added. If everything fits, that
         // position is returned; otherwise the previous break is returned.
         if(inWord != 0) {
            bgLayers[0].measureText(text, start, pos);
            width += Actor2.lastTextWidth;
         }

         if(width < maxWidth) {
            return pos;
         }

         return lastBreak;
      }

      return lastBreak;
   }

   /**
    * Asks findWrapIndex where each line breaks and replaces that character with a newline. The
    * replacement keeps the length, so indices into text stay valid for wrapped. With three
    * 40-pixel words in "aaa bbb ccc" and maxWidth 100, the totals 40, 84 and 128 put the break at
    * the space at 7, giving "aaa bbb" and "ccc" on two lines.
    */
   private static String wrapText(String text, int unused, int maxWidth) {
      int length = text.length();
      String wrapped = new String(text);

      int breakIndex;
      for(int start = 0; start < length; start = breakIndex + 1) {
         // A break equal to start means no space fitted, as with a single word wider than
         // maxWidth. breakIndex is then set to length, which ends the loop and leaves that text
         // unbroken.
         if((breakIndex = findWrapIndex(text, 0, start, maxWidth)) == start && text.charAt(breakIndex) != '\n') {
            breakIndex = length;
         }

         if(breakIndex < length) {
            wrapped = (new StringBuffer()).append(wrapped.substring(0, breakIndex)).append('\n').append(wrapped.substring(breakIndex + 1)).toString();
         }
      }

      return wrapped;
   }

   private static void drawStringById(int stringId, int x, int y, int anchor) {
      drawText(SoundManager.getSoundString(stringId), x, y, anchor);
   }

   /**
    * All text goes through bgLayers[0], so whatever palette was last set on it applies.
    */
   private static void drawText(String text, int x, int y, int anchor) {
      bgLayers[0].drawString(screenGraphics, text, x, y, anchor);
   }
}
