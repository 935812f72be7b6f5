/*
 * Builds shaded, fogged strip images from a source image, loads per-animation part and frame
 * tables from a packed resource, and opens, scrolls and paints a text menu over an animated panel.
 * All state is static and shared. setMenuItems must run before updateMenu or paintMenu, because
 * they read the items, text and menuTop it sets. updateCursor stores its scroll offset in
 * screenLayouts entry 32, the same index paintMenu passes to drawScreenPlain in mode 4.
 * loadSpriteTables fills parallel arrays indexed by animation id, and prepareFrame turns one of
 * sourceImages into the cached stripImages and stripWidths.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Renderable {
  static final int SCALED_STEP = Units.scale(100);
  private static int offsetX;
  private static int offsetY;
  private static int[] valueTable;
  private static int menuCursor;
  private static int[] slots = new int[6];
  private static int[] menuItems;
  private static int menuScroll;
  private static boolean ready;
  private static int popupTimer;
  /**
   * Copied into popupTimer each time setMenuItems opens a menu on screen 18 or on the special
   * screen.
   */
  private static int popupDuration = Units.toTicks(2000);
  private static SoundPlayer player;
  private static int menuContext;
  static int currentScreen = -1;
  private static int chainCount;
  private static boolean coinsAwarded = false;
  private static boolean altHintShown = false;
  private static boolean compactLayout;
  private static int animFrame;
  private static int scrollSpeed;
  private static short[] textOffsets;
  private static int mode;
  static boolean debugMode;
  private static boolean confirmShown;
  private static int[] rowHeights;
  static final int BYTE_FIELD;
  static final int SIGNED_BYTE_FIELD;
  static final int SHORT_FIELD;
  static final int INT_FIELD;
  private static int imageWidth;
  private static int imageHeight;
  private static int[] animationIds;
  private static int[] frameHeaders;
  private static String messageText;
  private static int[] indexTable;
  private static int menuTop;
  private static boolean menuActive;
  private static int scrollDelay;
  private static int legacyScroll;
  private static boolean loaded;
  private static short[] shadeTable;
  private static boolean fading;
  static boolean inputLocked;
  private static boolean visible;
  private static Sprite[] fonts;
  static Sprite[] sprites;
  private static boolean dirty;
  private static int[] levelParams;
  private static int[][] pixelBuffers;
  private static Image[] sourceImages;
  private static Image[] stripImages;
  static byte stripScale;
  private static short[] stripWidths;
  private static int[][] partX;
  private static int[][] partY;
  private static int[][] partZ;
  private static int[][] partType;
  private static int[][] partValue;
  private static int[][] partShiftX;
  private static int[][] partShiftY;
  private static int[][] partLayer;
  private static int[][] partFlags;
  private static int[][] partColor;
  /**
   * Each frame row has 56 int slots, filled by loadSpriteTables in stream order rather than slot
   * order.
   */
  private static int[][][] frameData;
  private static int[][][] frameEvents;
  private static int[][] frameEventCounts;
  private static int[][][] frameLinks;
  private static int[][] frameLinkCounts;
  private static int[][][] frameSounds;
  private static int[][] frameSoundCounts;
  private static int[][][] frameExtras;
  static int frameTicks;
  /**
   * Scratch pixels for one strip row; prepareFrame writes up to 1192 entries into it (its widest
   * strip), so it must be at least that long.
   */
  static int[] rowBuffer;
  private static boolean inSpecialScreen;
  private static String titleText;
  private static String subtitleText;
  private static short[][][] screenLayouts;

  /**
   * Valid indices are 0 and 1 only, since pixelBuffers is created with two slots; the source image
   * at that index must not be null.
   */
  private static void prepareFrame(int index) {
    imageWidth = sourceImages[index].getWidth();
    imageHeight = sourceImages[index].getHeight();
    if (pixelBuffers == null)
    {
      pixelBuffers = new int[2][];
    }
    // The buffer is sized to the full image and handed with the image to scrollPixels; the loop
    // below reads it as 128-texel rows.
    pixelBuffers[index] = new int[imageWidth * imageHeight];
    GameCanvas.scrollPixels(
      sourceImages[index], pixelBuffers[index], imageWidth, imageWidth,
      imageHeight
    );
    // Drops the image reference once its pixels are in the buffer; this frame cannot be prepared
    // again from the same slot.
    sourceImages[index] = null;
    int[] pixels = pixelBuffers[index];
    Image[] inputImages = stripImages;
    // Used as a divisor below, so levelParams[6] must be nonzero.
    int divisor = levelParams[6];
    // Builds one single-row image per strip width, shaded and fogged by distance
    if (inputImages == null || inputImages.length <= 0 || inputImages[0] == null) {
      int count = 0;
      // Widths 40, 72, ... 1192 give exactly 37 strips (40 + 32 * 36 = 1192), matching the 37
      // slots of stripWidths.
      for (int width = 40; width <= 1200; width += 32) {
        int fog = 0;
        // Fog rises linearly from 0 at width 400 toward 256 at 1200; width 1192 gives (792 << 8) /
        // 800 = 253.
        if (width >= 400) {
          fog = (width - 400 << 8) / 800;
        }
        int shade = 0;
        // Widths of 400 and above get a negative shade down to -126 at 1192, widths of 100 and
        // below a positive one up to 64 at 40, and widths in between get 0.
        if (width >= 400) {
          shade = -((width - 400 << 7) / 800);
        } else if (width <= 100) {
          shade = (width - 100 << 6) / -60;
        }
        // Chooses which 32-row band of the source this strip samples; width 40 gives 256000 / 40 =
        // 6400, times 31 = 198400, then divided by divisor and reduced mod 32.
        int offset = 256000 / width * 31 / divisor % 32;
        // Fixed-point step with 8 fraction bits, so width pixels advance about 128 texels in
        // total; width 40 steps by 819, reaching 32760 / 256, about 127.97.
        int step = 32768 / width;
        for (int row = 0; row <= 0; row++) {
          int column;
          // Keeps column below 32 so the start position stays inside the first 32 rows of 128
          // texels.
          for (column = offset + row; column >= 32; column -= 32) {}
          // Starts at texel column * 128 in 24.8 fixed point, which is the first texel of source
          // row number column.
          int position = column << 7 << 8;
          int base = row * width;
          for (int x = 0; x < width; x++) {
            int color = pixels[position >> 8];
            // Blends with the next texel by the fractional byte, but not at the last texel of a
            // 128-texel row, so sampling never bleeds into the following row.
            if (((position >> 8) + 1) % 128 != 0) {
              color = blendColor(pixels[(position >> 8) + 1], color, position & 0xff);
            }
            int shaded = shadeColor(color, shade);
            if (fog != 0) {
              // Fog mixes the shaded colour toward a fixed colour by the fog weight computed
              // above.
              shaded = blendColor(4411213, shaded, fog);
            }
            rowBuffer[base + x] = shaded;
            position += step;
          }
        }
        // Creates a 1-pixel-high opaque image per width, and the stored order is the width order,
        // so index i has width 40 + 32 * i.
        inputImages[count++] = Image.createRGBImage(rowBuffer, width, 1, false);
      }
    }
    if (stripWidths == null) {
      stripWidths = new short[37];
    }
    for (int i = 0; i < 37; i++) {
      if (stripImages[i] != null) {
        // Stored widths are in stripScale units, so stripScale must be nonzero; null slots keep
        // their previous value.
        stripWidths[i] = (short)(stripImages[i].getWidth() / stripScale);
      }
    }
    pixelBuffers[index] = null;
    // Buffer released only after every strip has been made, since the loop above reads from it.
    GameCanvas.releaseMemory();
  }

  /**
   * Allocates 45 slots per table, so each entry of animationIds must be -1 or below 45. For every
   * other id it seeks that entry in the opened resource and reads part records, then frame
   * records, in a fixed byte order that must match the resource exactly, because every field is
   * read positionally. Each frame also appends a 17-int header to frameHeaders, whose 1904 ints
   * allow at most 112 frames across all loaded animations. The resource is closed only after every
   * id has been read.
   */
  private static void loadSpriteTables() {
    frameData = new int[45][][];
    frameEvents = new int[45][][];
    frameEventCounts = new int[45][];
    frameLinks = new int[45][][];
    frameLinkCounts = new int[45][];
    frameSounds = new int[45][][];
    frameSoundCounts = new int[45][];
    frameExtras = new int[45][][];
    partX = new int[45][];
    partY = new int[45][];
    partZ = new int[45][];
    partType = new int[45][];
    partValue = new int[45][];
    partShiftX = new int[45][];
    partShiftY = new int[45][];
    partLayer = new int[45][];
    partFlags = new int[45][];
    partColor = new int[45][];
    frameHeaders = new int[1904];
    int index = 0;

    GameCanvas.openResource("/12");

    // Slots for ids that are not loaded stay null in every table, so callers must not index
    // animations that were skipped here.
    for (int f = 0; f < animationIds.length; f++) {
      int currentAnimationIndex;
      if ((currentAnimationIndex = animationIds[f]) == -1) {
        continue;
      }
      GameCanvas.seekEntry(currentAnimationIndex);
      // Count of part records for this animation; one unsigned byte, so 0 to 255.
      int numAnimations = readUnsignedByte();

      partX[currentAnimationIndex] = new int[numAnimations];
      partY[currentAnimationIndex] = new int[numAnimations];
      partZ[currentAnimationIndex] = new int[numAnimations];
      partType[currentAnimationIndex] = new int[numAnimations];
      partValue[currentAnimationIndex] = new int[numAnimations];
      partShiftX[currentAnimationIndex] = new int[numAnimations];
      partShiftY[currentAnimationIndex] = new int[numAnimations];
      partLayer[currentAnimationIndex] = new int[numAnimations];
      partFlags[currentAnimationIndex] = new int[numAnimations];
      partColor[currentAnimationIndex] = new int[numAnimations];

      // Each part is three words, a type byte, a number, two signed shift bytes and three unsigned
      // bytes, read in exactly this order.
      for (int j = 0; j < numAnimations; j++) {
        partX[currentAnimationIndex][j] = GameCanvas.readWord();
        partY[currentAnimationIndex][j] = GameCanvas.readWord();
        partZ[currentAnimationIndex][j] = GameCanvas.readWord();
        partType[currentAnimationIndex][j] = readUnsignedByte();
        partValue[currentAnimationIndex][j] = GameCanvas.readNumber();
        partShiftX[currentAnimationIndex][j] = readSignedByte();

        partShiftY[currentAnimationIndex][j] = readSignedByte();
        partLayer[currentAnimationIndex][j] = readUnsignedByte();
        partFlags[currentAnimationIndex][j] = readUnsignedByte();
        partColor[currentAnimationIndex][j] = readUnsignedByte();
      }
      int numFrames = readUnsignedByte();

      // Slots are filled in stream order, not numeric order: 0, then 1 to 3 and 39 to 49 as ints,
      // then 4 to 38 with 53 and 54 placed mid-sequence, then 55, and finally 50 to 52 copied from
      // the header.
      frameData[currentAnimationIndex] = new int[numFrames][56];
      frameEvents[currentAnimationIndex] = new int[numFrames][];
      frameEventCounts[currentAnimationIndex] = new int[numFrames];
      frameLinks[currentAnimationIndex] = new int[numFrames][];
      frameLinkCounts[currentAnimationIndex] = new int[numFrames];
      frameSounds[currentAnimationIndex] = new int[numFrames][];
      frameSoundCounts[currentAnimationIndex] = new int[numFrames];
      frameExtras[currentAnimationIndex] = new int[numFrames][];

      for (int i = 0; i < numFrames; i++) {
        frameData[currentAnimationIndex][i][0] = readUnsignedByte();

        frameData[currentAnimationIndex][i][1] = readInt();
        frameData[currentAnimationIndex][i][2] = readInt();
        frameData[currentAnimationIndex][i][3] = readInt();

        frameData[currentAnimationIndex][i][39] = readInt();
        frameData[currentAnimationIndex][i][40] = readInt();
        frameData[currentAnimationIndex][i][41] = readInt();
        frameData[currentAnimationIndex][i][42] = readInt();
        frameData[currentAnimationIndex][i][43] = readInt();
        frameData[currentAnimationIndex][i][44] = readInt();
        frameData[currentAnimationIndex][i][45] = readInt();
        frameData[currentAnimationIndex][i][46] = readInt();
        frameData[currentAnimationIndex][i][47] = readInt();
        frameData[currentAnimationIndex][i][48] = readInt();
        frameData[currentAnimationIndex][i][49] = readInt();

        frameData[currentAnimationIndex][i][4] = readUnsignedByte();
        frameData[currentAnimationIndex][i][5] = readUnsignedByte();
        frameData[currentAnimationIndex][i][6] = readSignedShort();
        frameData[currentAnimationIndex][i][7] = readSignedShort();
        frameData[currentAnimationIndex][i][8] = readSignedByte();
        frameData[currentAnimationIndex][i][9] = readSignedByte();

        frameData[currentAnimationIndex][i][10] = readSignedShort();
        frameData[currentAnimationIndex][i][11] = readSignedShort();
        frameData[currentAnimationIndex][i][12] = readSignedShort();
        frameData[currentAnimationIndex][i][13] = readSignedShort();
        frameData[currentAnimationIndex][i][14] = readSignedShort();
        frameData[currentAnimationIndex][i][15] = readSignedShort();
        frameData[currentAnimationIndex][i][53] = readSignedShort();
        frameData[currentAnimationIndex][i][16] = readSignedShort();
        frameData[currentAnimationIndex][i][17] = readSignedShort();
        frameData[currentAnimationIndex][i][18] = readSignedShort();
        frameData[currentAnimationIndex][i][19] = readSignedShort();
        frameData[currentAnimationIndex][i][20] = readSignedShort();
        frameData[currentAnimationIndex][i][21] = readSignedShort();
        frameData[currentAnimationIndex][i][22] = readSignedShort();
        frameData[currentAnimationIndex][i][23] = readSignedShort();
        frameData[currentAnimationIndex][i][24] = readSignedShort();
        frameData[currentAnimationIndex][i][25] = readSignedShort();
        frameData[currentAnimationIndex][i][26] = readSignedShort();
        frameData[currentAnimationIndex][i][27] = readSignedShort();
        frameData[currentAnimationIndex][i][28] = readSignedShort();
        frameData[currentAnimationIndex][i][29] = readSignedShort();
        frameData[currentAnimationIndex][i][30] = readSignedShort();
        frameData[currentAnimationIndex][i][54] = readSignedShort();
        frameData[currentAnimationIndex][i][31] = readSignedShort();
        frameData[currentAnimationIndex][i][32] = readSignedShort();
        frameData[currentAnimationIndex][i][33] = readSignedShort();

        // Slots 31 to 33 are read twice; the second three shorts are the values kept, while the
        // first three only advance the stream.
        frameData[currentAnimationIndex][i][31] = readSignedShort();
        frameData[currentAnimationIndex][i][32] = readSignedShort();
        frameData[currentAnimationIndex][i][33] = readSignedShort();

        frameData[currentAnimationIndex][i][34] = readSignedByte();
        frameData[currentAnimationIndex][i][35] = readSignedByte();
        frameData[currentAnimationIndex][i][36] = GameCanvas.readWord();
        frameData[currentAnimationIndex][i][37] = readSignedByte();
        frameData[currentAnimationIndex][i][38] = readSignedByte();
        frameData[currentAnimationIndex][i][55] = readSignedByte();
        // Header layout per frame: animation id, the frame's first byte, seven signed bytes, then
        // eight signed shorts at offsets 9 to 16.
        frameHeaders[index] = currentAnimationIndex;
        frameHeaders[index + 1] = frameData[currentAnimationIndex][i][0];
        frameHeaders[index + 2] = readSignedByte();
        frameHeaders[index + 3] = readSignedByte();
        frameHeaders[index + 4] = readSignedByte();
        frameHeaders[index + 5] = readSignedByte();
        frameHeaders[index + 6] = readSignedByte();
        frameHeaders[index + 7] = readSignedByte();
        frameHeaders[index + 8] = readSignedByte();
        frameHeaders[index + 9] = readSignedShort();
        frameHeaders[index + 10] = readSignedShort();
        frameHeaders[index + 11] = readSignedShort();
        frameHeaders[index + 12] = readSignedShort();
        // Slots 50 to 52 mirror header offsets 9 to 11 so the same values are reachable from the
        // per-frame row.
        frameData[currentAnimationIndex][i][50] = frameHeaders[index + 9];
        frameData[currentAnimationIndex][i][51] = frameHeaders[index + 10];
        frameData[currentAnimationIndex][i][52] = frameHeaders[index + 11];
        frameHeaders[index + 13] = readSignedShort();
        frameHeaders[index + 14] = readSignedShort();
        frameHeaders[index + 15] = readSignedShort();
        frameHeaders[index + 16] = readSignedShort();
        index += 17;
        int eventCount = readUnsignedByte();

        frameEventCounts[currentAnimationIndex][i] = eventCount;
        // Events are stored flat in triples of word, unsigned byte, word; a count of zero gives an
        // empty array, not null.
        frameEvents[currentAnimationIndex][i] = new int[eventCount * 3];

        for (int n = 0; n < eventCount; n++) {
          frameEvents[currentAnimationIndex][i][n * 3] = GameCanvas.readWord();
          frameEvents[currentAnimationIndex][i][n * 3 + 1] = readUnsignedByte();
          frameEvents[currentAnimationIndex][i][n * 3 + 2] = GameCanvas.readWord();
        }
        int linkCount = readUnsignedByte();

        frameLinkCounts[currentAnimationIndex][i] = linkCount;
        // Links are stored in groups of six ints; five are read, with the words cast to short so
        // values are sign-extended from 16 bits, and the sixth is set to zero.
        frameLinks[currentAnimationIndex][i] = new int[linkCount * 6];

        for (int m = 0; m < linkCount; m++) {
          frameLinks[currentAnimationIndex][i][m * 6] =
            readUnsignedByte();

          frameLinks[currentAnimationIndex][i][m * 6 + 1] =
            (short)GameCanvas.readWord();

          frameLinks[currentAnimationIndex][i][m * 6 + 2] =
            readUnsignedByte();

          frameLinks[currentAnimationIndex][i][m * 6 + 3] =
            (short)GameCanvas.readWord();

          frameLinks[currentAnimationIndex][i][m * 6 + 4] =
            (short)GameCanvas.readWord();

          frameLinks[currentAnimationIndex][i][m * 6 + 5] = 0;
        }
        // These records are read only to skip over them
        int skipCount;
        if ((skipCount = readUnsignedByte()) > 0) {
          for (int o = 0; o < skipCount; o++) {
            readUnsignedByte();
            GameCanvas.readWord();
            GameCanvas.readWord();
            GameCanvas.readWord();
          }
        }

        int soundCount;
        // With no sounds, frameSounds stays null for this frame and its count stays 0, so readers
        // must check the count first. Of each sound record only the leading number is kept; the
        // two words and the byte after it are read and discarded.
        if ((soundCount = readUnsignedByte()) > 0) {
          frameSoundCounts[currentAnimationIndex][i] = soundCount;
          frameSounds[currentAnimationIndex][i] = new int[soundCount];

          for (int k = 0; k < soundCount; k++) {
            frameSounds[currentAnimationIndex][i][k] = GameCanvas.readNumber();
            GameCanvas.readWord();
            GameCanvas.readWord();
            readUnsignedByte();
          }
        }
        // Length comes from one unsigned byte and may be zero.
        frameExtras[currentAnimationIndex][i] =
          new int[readUnsignedByte()];

        for (int s = 0; s < frameExtras[currentAnimationIndex][i].length; s++) {
          frameExtras[currentAnimationIndex][i][s] = GameCanvas.readWord();
        }
      }
    }
    GameCanvas.closeResource();
  }

  /**
   * A textId of -1 gives the menu no title; otherwise the title is looked up with getString.
   */
  private static void showLocalizedMenu(int textId, int extra, int[] items) {
    String title = null;
    if (textId != -1) {
      title = getString(textId);
    }
    setMenuItems(title, items);
  }

  /**
   * Replaces the whole menu state. The cursor and scroll are reset, the items are taken from
   * indices, and menuTop is recomputed from the item count, so this must run before updateMenu or
   * paintMenu use the new items.
   */
  private static void setMenuItems(String text, int[] indices) {
    // The open animation restarts from frame 0 except in modes 4 and 5, where animFrame keeps its
    // current value.
    if (mode != 4 && mode != 5) {
      animFrame = 0;
    }
    sprites[8].setPalette(0);
    messageText = text;
    // On screen 18 or the special screen, opening a menu also resets the popup timer and restarts
    // the sound player on sprites[7].
    if (inSpecialScreen || currentScreen == 18) {
      popupTimer = popupDuration;
      player.stop();
      player.setSource(sprites[7]);
      player.play(5, 1);
    }
    indexTable = indices;
    for (int i = 0; i < indexTable.length; i++) {
      // Glyphs for every item label are cached before the menu is drawn.
      fonts[1].cacheGlyphs(getString(indexTable[i]));
    }
    menuActive = true;
    menuCursor = 0;
    menuScroll = 0;
    menuItems = indices;
    for (int i = 0; i < menuItems.length; i++) {
      fonts[1].cacheGlyphs(getString(menuItems[i]));
    }
    // Centres the rows, 20 pixels each, in a 134-pixel band starting at 102; 3 items give 102 +
    // (74 >> 1) = 139, and more than 6 items start above 102.
    menuTop = 102 + (134 - 20 * menuItems.length >> 1);
  }

  /**
   * Sets menu mode 0 when there are fewer than two items outside mode 3, and 2 otherwise, then
   * steps text scrolling in mode 4. It always returns true.
   */
  private static boolean updateMenu() {
    int menuMode = 2;
    if (menuItems.length < 2 && mode != 3) {
      menuMode = 0;
    }
    setMenuMode(menuMode);
    if (mode == 4) {
      updateCursor();
    }
    return true;
  }

  private static void updateCursor() {
    // scrollDelay counts down by the frame time; pressing any of keys 2, 14, 1 or 8 forces a step
    // on this call.
    scrollDelay -= frameTicks;
    if (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(14) ||
      GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(8)) {
      scrollDelay = -1;
    }
    if (scrollDelay < 0) {
      scrollDelay = -1;
      // Keys 2 and 14 accelerate toward speed -2 and keys 1 and 8 toward 2; pressing against the
      // current direction first stops at 0. From rest, two presses reach full speed.
      if (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(14)) {
        if (scrollSpeed > 0) {
          scrollSpeed = 0;
        } else if (scrollSpeed > -2) {
          --scrollSpeed;
        }
      } else if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(8)) {
        if (scrollSpeed < 0) {
          scrollSpeed = 0;
        } else if (scrollSpeed < 2) {
          ++scrollSpeed;
        }
      }
      legacyScroll += scrollSpeed;
      // The first element of the wrap result for the screen width minus 10 (the same width
      // paintMenu uses in mode 4) is turned into a pixel extent by rowY.
      int len = fonts[1].wrapText(
        messageText,
        GameCanvas.getScreenWidth() - 10
      )[0];
      len = rowY(len);
      // Clamps the offset between 59 at the top and 219 - len at the bottom, and only in the
      // direction of travel; with len 300 the lowest offset is -81. Hitting either end stops
      // scrolling.
      if (scrollSpeed > 0) {
        if (legacyScroll > 59) {
          scrollSpeed = 0;
          legacyScroll = 59;
        }
      } else if (scrollSpeed < 0) {
        if (legacyScroll + len < 219) {
          scrollSpeed = 0;
          legacyScroll = 219 - len;
        }
      }
    }
    // The offset is written into screenLayouts after setScreenText, so the stored value is the
    // current scroll.
    GameScreen.setScreenText(32, 0, messageText);
    screenLayouts[32][2][3] = (short) legacyScroll;
  }

  private static void paintMenu() {
    String text;
    // Horizontal centre used for every label drawn below.
    int screenX = GameCanvas.getScreenWidth() >> 1;
    if (currentScreen != 18 && !inSpecialScreen) {
      // The full-screen fill is skipped on screen 18 and the special screen, which paint their own
      // backgrounds.
      if (isModeA()) {
        GameCanvas.setColor(-1728053248);
        GameCanvas.fillRect(GameCanvas.graphics, 0, 0,
          GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
      }
    }
    // The special screen draws layout 11 and, if isModeB holds, only a label: 20 below menuTop on
    // screen 38 and 10 below elsewhere, both plus one.
    if (inSpecialScreen) {
      GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
      drawScreen(11);
      if (isModeB()) {
        fonts[2].setPalette(0);
        if (currentScreen == 38) {
          drawLabelAt(screenX, menuTop + 20 + 1);
        } else {
          drawLabelAt(screenX, menuTop + 10 + 1);
        }
      }
    } else {
      sprites[8].setPalette(0);
      if (currentScreen == 18) {

        // A chain count of 5 switches the panel sprite to palette 1 for this paint only;
        // setMenuItems and the branch below reset it to 0.
        if (chainCount == 5) {
          sprites[8].setPalette(1);
        }
        drawClampedFrame(4, (long) animFrame, 267);
      } else if (currentScreen == 20 || currentScreen == 51) {
        boolean shouldUseSmallAnim = false;
        // Screen 51 always uses the larger animation; the compact one is used only on screen 20
        // with compactLayout set.
        if (compactLayout && currentScreen != 51) {
          shouldUseSmallAnim = true;
        }

        if (shouldUseSmallAnim) {
          drawClampedFrame(2, (long) animFrame, 160);
        } else {
          drawClampedFrame(8, (long) animFrame, 160);
        }
      } else {
        sprites[8].setPalette(0);
        if (mode == 4) {
          drawScreenPlain(32);
        } else if (mode == 9) {
          drawClampedFrame(8, (long) animFrame, 160);
        } else {
          drawClampedFrame(2, (long) animFrame, 160);
        }
      }
      // The panel animation advances one frame per paint until it reaches getSpriteLength(8, 2);
      // text and labels are drawn only while animFrame equals that length. With a length of 10,
      // paints 1 to 10 only animate and text appears from paint 11.
      if (animFrame < getSpriteLength(8, 2)) {
        ++animFrame;
      } else if (animFrame == getSpriteLength(8, 2)) {
        fonts[2].setPalette(0);
        if (messageText != null) {
          text = messageText;
          short[] wrappedLines;
          // The wrap width depends on the screen. Screen 53 in mode 4 uses the screen width minus
          // 10 to match updateCursor's scroll length. Screen 53 otherwise, and screens other than
          // 20 and 51, use minus 60; compact screen 20 uses 180 and the rest use minus 70.
          if (currentScreen == 53) {
            if (mode == 4) {
              wrappedLines = fonts[1].wrapText(text, GameCanvas.getScreenWidth() - 10);
            } else {
              wrappedLines = fonts[1].wrapText(text,
                GameCanvas.getScreenWidth() - 60);
            }
          } else if (currentScreen != 20 && currentScreen != 51) {
            wrappedLines = fonts[2].wrapText(text,
              GameCanvas.getScreenWidth() - 60);
          } else if (compactLayout && currentScreen != 51) {
            wrappedLines = fonts[1].wrapText(text, 180);
          } else {
            wrappedLines = fonts[1].wrapText(
              text,
              GameCanvas.getScreenWidth() - 70
            );
          }

          if (currentScreen == 18) {
            // Screen 18 draws the message with fonts[2]; all other screens use fonts[1].
            fonts[2].drawText(GameCanvas.graphics, text, wrappedLines, 120, 100, 17);
          } else if (currentScreen != 53 && currentScreen != 55) {
            if (currentScreen != 20 && currentScreen != 51) {
              fonts[1].setPalette(1);
              fonts[1].drawText(GameCanvas.graphics, text, 120, 115, 17);
            } else if (compactLayout && currentScreen != 51) {
              fonts[1].drawText(
                GameCanvas.graphics, text, wrappedLines, 120, 115, 17
              );
            } else {
              fonts[1].drawText(
                GameCanvas.graphics, text, wrappedLines, 120, 90, 17
              );
            }
          } else {
            fonts[1].setPalette(0);
            if (mode != 4) {
              if (mode == 9) {
                fonts[1].drawText(
                  GameCanvas.graphics, text, wrappedLines, 120, 85, 17
                );
              } else {
                fonts[1].drawText(
                  GameCanvas.graphics, text, wrappedLines, 120, 111, 17
                );
                // The extra line from string 760 is drawn only when menuContext is 17 and mode is
                // 1.
                if (menuContext == 17 && mode == 1) {
                  fonts[2].setPalette(1);
                  fonts[2].drawText(GameCanvas.graphics, getString(760), 120, 85, 3);
                }
              }
            }
          }
        }
        fonts[2].setPalette(0);
        if (currentScreen == 18) {
          fonts[1].setPalette(1);
          // The record-type label is drawn twice, once with palette 1 one pixel right and one up,
          // then with palette 3, so the second copy overlaps the first.
          fonts[1].drawText(GameCanvas.graphics, getString(getCurrentRecordType()), 121, 223, 3);
          fonts[1].setPalette(3);
          fonts[1].drawText(GameCanvas.graphics, getString(getCurrentRecordType()), 120, 224, 3);
          fonts[1].setPalette(0);
          // The hint under the panel depends on chainCount: 3, 2 (string 820 instead of 348 once
          // altHintShown is set), 6 (string 819 only when both coinsAwarded and debugMode hold),
          // and 5; other counts show no hint.
          if (chainCount == 3) {
            fonts[1].drawText(GameCanvas.graphics, getString(349), 120, 244, 3);
          } else if (chainCount == 2) {
            if (!altHintShown) {
              fonts[1].drawText(GameCanvas.graphics, getString(348), 120, 244, 3);
            } else {
              short[] hintLines = fonts[1].wrapText(getString(820), 142, false);
              fonts[1].setPalette(0);
              fonts[1].drawText(GameCanvas.graphics,
                getString(820), hintLines,
                120, 244, 3);
            }
          } else if (chainCount == 6) {
            if (coinsAwarded && debugMode) {
              short[] hintLines = fonts[1].wrapText(getString(819), 180, false);
              fonts[1].setPalette(0);
              fonts[1].drawText(GameCanvas.graphics, getString(819), hintLines, 120, 244,
                17);
            } else {
              short[] hintLines = fonts[1].wrapText(getString(814), 180, false);
              fonts[1].setPalette(0);
              fonts[1].drawText(GameCanvas.graphics, getString(814), hintLines, 120, 244, 17);
            }
          } else if (chainCount == 5) {
            fonts[1].setPalette(1);
            // In debug mode, chain 5 shows a second line at 256, so the title moves up to 242.
            if (debugMode) {
              fonts[1].drawText(GameCanvas.graphics, getString(350), 120, 242, 3);
              fonts[1].setPalette(0);
              fonts[1].drawText(GameCanvas.graphics, getString(98), 120, 256, 3);
            } else {
              fonts[1].drawText(GameCanvas.graphics, getString(350), 120, 244, 3);
            }
          }
          // Chains 6 and 5 outside debug mode put the label at 289, below the taller hint; every
          // other case uses 271.
          if (chainCount == 5 && !debugMode || chainCount == 6) {
            drawLabelAt(screenX, 289);
          } else {
            drawLabelAt(screenX, 271);
          }
        } else {
          // On screens other than 53 and 55 the label sits 30, 50 or 20 below menuTop, matching
          // the layout chosen above.
          if (currentScreen != 53 && currentScreen != 55) {
            if (currentScreen == 20 || currentScreen == 51) {
              if (compactLayout && currentScreen != 51) {
                drawLabelAt(screenX, menuTop + 30);
              } else {
                drawLabelAt(screenX, menuTop + 50);
              }
            } else {
              drawLabelAt(screenX, menuTop + 20);
            }
          } else {
            // Mode 4 fixes the label at 280 whatever the item count, because the scrolling text
            // area is independent of menuTop.
            if (mode == 4) {
              drawLabelAt(screenX, 280);
              return;
            }
            if (mode == 9) {
              drawLabelAt(screenX, menuTop + 70);
              return;
            }
            // Both remaining paths place the label 40 below menuTop; each return ends the paint
            // after its label.
            if (debugMode && menuItems.length == 1 && !confirmShown) {
              drawLabelAt(screenX, menuTop + 40);
              return;
            }
            drawLabelAt(screenX, menuTop + 40);
          }
        }
      }
    }
  }
}
