/*
 * Loads and keeps the static data of a game screen: car sprite ids, track tables, images, sprites,
 * fonts and sounds. It also draws text with a bitmap font. wrapText asks findWrapPoint for each
 * line break, and findWrapPoint measures words with fonts[0], so initHuffmanTables and then
 * initFont must run before any text is wrapped. runLoadStep reads numbered resources through
 * ResourceManager into the static fields, and its steps depend on the earlier ones in rising
 * order. loadCarData fills one KartCar from the car resource. unloadLevel drops level data but
 * first keeps the chosen track's three target values.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends FullCanvas
  implements Runnable
{
  private static int[][] tableData;

  /**
   * Number of track groups that step 18 reads; the entry of group g is trackGroupEntries[g][0].
   */
  private static int trackGroupCount = 3;

  private static int[][] trackGroupEntries;

  /**
   * Number of cars whose sprite ids step 2 reads, one from each carEntries[i][0].
   */
  private static int carCount = 5;

  private static int[][] carEntries;

  static Graphics graphics = null;

  private static long timeStamp;

  static byte[] buffer;

  private static boolean started = false;

  private static boolean paused;

  private static boolean repaintPending;

  static int gameState;

  /**
   * unloadLevel reads index 1 as the track group and index 2 as the track within that group.
   */
  private static byte[] selection;

  static int gameMode;

  /**
   * Filled by unloadLevel from trackInfo fields 6 to 8, so these values remain after trackInfo is
   * set to null.
   */
  private static int[] trackTargets = new int[3];

  private static byte[][][] trackStates;

  /**
   * Per group and per track, ten ints in the order step 18 reads them; field 9 is stored already
   * converted to 12-bit fixed point times 10/36.
   */
  private static int[][][] trackInfo;

  private static int[] carSpriteIds;

  static PngSprite[] sprites;

  /**
   * Filled by storeSprite, with the entry number as the slot; step 11 makes activeSprites refer to
   * this same array.
   */
  private static PngSprite[] loadedSprites;

  static PngSprite[] fonts;

  /**
   * A reverse lookup built by initHuffmanTables: the slot at a symbol value holds that symbol's
   * position in symbolOrder.
   */
  private static short[][] huffmanCodes;

  private static short[][] huffmanLengths;

  private static String randomHint;

  private static short[][] spriteRanges;

  static short[][] linkedSprites;

  private static Image backgroundImage;

  private static int[] symbolOrder;

  /**
   * Marked by preloadSprites when it runs without caching.
   */
  private static boolean[] spriteNeeded;

  /**
   * Decides which first-load work runs in runLoadStep; step 26 clears it.
   */
  private static boolean firstLoad;

  private static int[][][] trackPoints;

  private static int[][] trackPointCounts;

  private static Image[] images;

  private static PngSprite[] activeSprites;

  private static PngSprite[] activeFonts;

  private static AnimationPlayer[] animations;

  private static int[] animationData;

  /* Returns the index at which the line starting at "from" has to be broken to fit "width" */
  private static int findWrapPoint(String s, int param2, int from, int width) {
    int i = from;
    int length = s.length();
    boolean inWord = true;
    int lineWidth = 0;
    int lastBreakAt = from;
    // Goes through the line one word at a time. A word is measured when a space, a newline or the
    // end closes it, each space adds 4, and lastBreakAt keeps the last space that still fit. With
    // width 50, words of 20 and 30 joined by one space give 20, then 24, then 54, so the index of
    // that space is returned.
    while (lineWidth < width) {
      boolean atEnd = i == length;
      if (!atEnd && s.charAt(i) != '\n') {
        if (inWord) {
          if (s.charAt(i) == ' ') {
            // measureString leaves its result in the static PngSprite.maxLineWidth, which is read
            // on the next line.
            fonts[0].measureString(s, from, i);
            if ((lineWidth += PngSprite.maxLineWidth) >= width) {
              // The word that overflows is left out, so the break falls on the space before it; if
              // it is the first word, lastBreakAt still equals the start index.
              return lastBreakAt;
            }
            lastBreakAt = i;
            inWord = false;
          } else {
            i++;
          }
        } else if (s.charAt(i) == ' ') {
          lineWidth += 4;
          i++;
        } else {
          from = i;
          inWord = true;
        }
      } else {
        // A newline or the end of the text closes the last word; if the line still fits, the index
        // of the newline, or the length at the end, is returned.
        if (inWord) {
          fonts[0].measureString(s, from, i);
          lineWidth += PngSprite.maxLineWidth;
        }
        if (lineWidth < width) {
          return i;
        }
        return lastBreakAt;
      }
    }
    return lastBreakAt;
  }

  /* Replaces the break points of the text by line feeds */
  private static String wrapText(String s, int maxLines, int width) {
    int length = s.length();
    // Each break swaps one character for a newline, so wrapped keeps the length of s and indexes
    // found in s still point to the same place in wrapped.
    String wrapped = new String(s);
    int i2;
    for (int i = 0; i < length; i = i2 + 1) {
      i2 = findWrapPoint(s, 0, i, width);
      // When the break equals the start, the first word is wider than the line; the rest of the
      // text is then left as it is and the loop ends.
      if (i2 == i && s.charAt(i2) != '\n') {
        i2 = length;
      }
      if (i2 < length) {
        wrapped = wrapped.substring(0, i2) + '\n' + wrapped.substring(i2 + 1);
      }
    }
    return wrapped;
  }

  /* Display String id*/
  private static void drawStringById(int entry, int x, int y, int anchor) {
    drawString(ResourceManager.entryAsString(entry), x, y, anchor);
  }

  private static void drawString(String text, int x, int y, int anchor) {
    fonts[0].drawText(graphics, text, x, y, anchor);
  }

  private static void drawStringShadow(String text, int x, int y, int anchor) {
    fonts[0].drawTextShadow(graphics, text, x, y, anchor);
  }

  /**
   * Reads one car record at entry resId of resource /12 into car. It returns the byte that follows
   * the first byte, or -1 if reading fails before that byte. Every exception is caught, so a
   * failure can leave car only partly filled.
   */
  private static int loadCarData(int resId, KartCar car) {
    int bVal;
    int sVal;
    int b = -1;
    try {
      ResourceManager.openResource("/12");
      ResourceManager.seekEntry(resId);
      car.reset(0, 0, 0, 0);
      ResourceManager.skipBytes(1);
      b = ResourceManager.readByte();
      bVal = ResourceManager.readByte();
      car.flagged = (bVal != 0);
      sVal = ResourceManager.readShort();
      // Drag goes into 12-bit fixed point, and acceleration is scaled by
      // ResourceManager.shiftLeft4.
      car.drag = sVal << 12;
      sVal = ResourceManager.readShort();
      car.accel = ResourceManager.shiftLeft4(sVal);
      for (int i = 0; i < 4; i++) {
        sVal = ResourceManager.readShort();
        // Each limit is shifted into 12-bit fixed point and then multiplied by 10/36; a stored 36
        // gives (36 << 12) * 10 / 36 = 40960.
        car.speedLimits[i] = (sVal << 12) * 10 / 36;
      }
      // The third limit is replaced by the second, so the value read for it is thrown away.
      car.speedLimits[2] = car.speedLimits[1];
      bVal = ResourceManager.readByte();
      // There is one slot more than the gear count, and slot 0 stays 0; a count of 4 gives five
      // entries.
      car.gearSpeeds = new int[bVal + 1];
      car.gearSpeeds[0] = 0;
      for (int i = 0; i < bVal; i++) {
        sVal = ResourceManager.readShort();
        car.gearSpeeds[i + 1] = (sVal << 12) * 10 / 36;
      }
      car.params = new short[9];
      bVal = ResourceManager.readByte();
      car.params[0] = (short) (bVal * 10 << 2);
      bVal = ResourceManager.readByte();
      car.params[1] = (short) (bVal * 10 << 2);
      bVal = ResourceManager.readByte();
      car.params[2] = (short) (bVal * 100);
      // halfWidth takes the same value as params[2], which is the stored byte times 100.
      car.halfWidth = car.params[2];
      bVal = ResourceManager.readByte();
      car.params[3] = (short) bVal;
      bVal = ResourceManager.readByte();
      car.params[4] = (short) (bVal * 10);
      bVal = ResourceManager.readByte();
      car.params[5] = (short) (bVal * 10);
      bVal = ResourceManager.readByte();
      car.params[6] = (short) bVal;
      bVal = ResourceManager.readByte();
      car.params[7] = (short) bVal;
      bVal = ResourceManager.readByte();
      car.params[8] = (short) bVal;
      bVal = ResourceManager.readByte();
      // The frame tables are static on KartCar, so only a kind 0 car fills them and all cars share
      // them; each table holds six bytes per frame.
      if (car.kind == 0) {
        int fn = KartCar.frameCount = bVal;
        KartCar.bitmapBytes = new byte[fn * 6];
        KartCar.paletteBytes = new byte[KartCar.frameCount * 6];
        KartCar.colorBytes = new byte[KartCar.frameCount * 6];
        KartCar.maskBytes = new byte[KartCar.frameCount * 6];
        for (int i = 0; i < KartCar.frameCount; i++) {
          // In the file, the six bitmap bytes and the six palette bytes of each frame come one
          // after the other.
          ResourceManager.readBytes(KartCar.bitmapBytes, i * 6, 6);
          ResourceManager.readBytes(KartCar.paletteBytes, i * 6, 6);
        }
        if (car.flagged) {
          // A flagged car gets colour values for the first frame only, and all of its mask bytes
          // stay 0.
          for (int i = 0; i < 6; i++) {
            KartCar.colorBytes[i] = 13;
          }
        } else {
          // Only the first two frames, indexes 0 to 11, get colour and mask values; the other
          // entries stay 0.
          KartCar.colorBytes[0] = 13;
          KartCar.maskBytes[0] = 0;
          KartCar.colorBytes[6] = 13;
          KartCar.maskBytes[6] = 0;
          KartCar.colorBytes[1] = 13;
          KartCar.maskBytes[1] = 0;
          KartCar.colorBytes[7] = 13;
          KartCar.maskBytes[7] = 0;
          KartCar.colorBytes[2] = 13;
          KartCar.maskBytes[2] = 1;
          KartCar.colorBytes[8] = 13;
          KartCar.maskBytes[8] = 0;
          KartCar.colorBytes[3] = 13;
          KartCar.maskBytes[3] = 1;
          KartCar.colorBytes[9] = 13;
          KartCar.maskBytes[9] = 1;
          KartCar.colorBytes[4] = 13;
          KartCar.maskBytes[4] = 1;
          KartCar.colorBytes[10] = 13;
          KartCar.maskBytes[10] = 1;
          KartCar.colorBytes[5] = 15;
          KartCar.maskBytes[5] = 0;
          KartCar.colorBytes[11] = 13;
          KartCar.maskBytes[11] = 0;
        }
      } else {
        // Other kinds skip both frame tables at 12 bytes a frame, so three frames skip 36 bytes.
        ResourceManager.skipBytes(bVal * 6 << 1);
      }
      ResourceManager.skipBytes(4);
      car.rank = 4;
      ResourceManager.closeStream();
    } catch (Exception ex) {
    }
    return b;
  }

  private static void initHuffmanTables() {
    // For each position j in symbolOrder, the slot at that symbol's value gets j. This means
    // symbolOrder must already be set, and all its values must be below 8365.
    huffmanCodes = new short[1][8365];
    huffmanLengths = new short[1][4];
    try {
      for (int i = 0; i < 1; i++) {
        huffmanLengths[i][0] = -1;
        huffmanLengths[i][1] = 4;
        huffmanLengths[i][2] = 7;
        huffmanLengths[i][3] = 2;
        int n = symbolOrder.length;
        for (int j = 0; j < huffmanCodes[i].length; j++) {
          huffmanCodes[i][j] = 0;
        }
        for (int j = 0; j < n; j++) {
          // Because of the byte cast, positions above 127 come out negative; slots with no symbol
          // stay 0, the same value as position 0.
          huffmanCodes[i][symbolOrder[j]] = (byte) j;
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Builds fonts[0] from entry 0, not from resId, and uses the first rows of the initHuffmanTables
   * arrays, so those arrays must already exist. Frames are built for every palette except the
   * last.
   */
  private static void initFont(int resId) {
    fonts[0] = new PngSprite();
    fonts[0].load(ResourceManager.readEntry(0), 0);
    fonts[0].charWidths = huffmanCodes[0];
    fonts[0].lineMetrics = huffmanLengths[0];
    for (int i = 0; i < fonts[0].paletteCount - 1; i++)
      fonts[0].buildFrames(i, 0, -1, -1);
    activeFonts = fonts;
  }

  /**
   * With cacheAll false, it only marks in spriteNeeded the first sprite of each range and each
   * non-negative linked sprite. With cacheAll true, it passes each range to loadSpriteFrames with
   * slot i + 6, then builds frame 0 of each linked sprite that still has pixel data and releases
   * its buffers. linkedSprites must be at least as long as spriteRanges.
   */
  private static void preloadSprites(boolean cacheAll) {
    for (int i = 0; i < spriteRanges.length; i++) {
      if (spriteRanges[i] != null) {
        short s1 = spriteRanges[i][0], s2 = spriteRanges[i][1];
        if (cacheAll) {
          loadSpriteFrames(i + 6, s1, s2, 3);
        } else
          spriteNeeded[s1] = true;

        if (linkedSprites[i] != null) {
          s1 = linkedSprites[i][0];
          if ((s1 >= 0) && (!cacheAll))
            spriteNeeded[s1] = true;
        }
      }
    }

    // A separate pass, run only after every range has been passed on.
    if (cacheAll)
      for (int i = 0; i < spriteRanges.length; i++)
        if (linkedSprites[i] != null && linkedSprites[i][0] >= 0) {
          PngSprite spr = sprites[linkedSprites[i][0]];
          if (spr.pixelData != null) {
            spr.buildFrames(0, 0, -1, -1);
            spr.releaseBuffers();
          }
        }
  }

  /* Blends two colours channel by channel; alpha runs from 0 (second colour) to 256 (first colour) */
  private static int blendColor(int color1, int color2, int alpha) {
    int mask = 0xFF0000;
    int result = 0xFF000000;
    // An alpha outside 1 to 255 returns one input unchanged, including its alpha byte.
    if (alpha <= 0) {
      return color2;
    }
    if (alpha >= 256) {
      return color1;
    }
    // Works on red, green and blue in turn as the mask moves right by 8 bits; a blended result
    // always has alpha byte 0xFF. For example, 0xFFFF0000 and 0xFF0000FF at alpha 128 give
    // 0xFF7F007F. For red, the sum can pass the int sign bit, but the arithmetic shift and the
    // mask still leave the correct channel.
    for (; mask > 0; mask >>= 8) {
      result |= (color1 & mask) * alpha + (color2 & mask) * (256 - alpha) >> 8 & mask;
    }
    return result;
  }

  /**
   * Reads entry resId through ResourceManager; runLoadStep calls it while resource /11 is open. A
   * background sprite gets frames built for every palette and its buffers released, while other
   * sprites keep their buffers.
   */
  static PngSprite loadSprite(int resId, boolean isBackground) {
    PngSprite spriteN = new PngSprite();
    spriteN.load(ResourceManager.readEntry(resId), 0);
    if (isBackground) {
      for (int i=0; i<spriteN.paletteCount; i++)
        spriteN.buildFrames(i, 0, -1, -1);
      spriteN.releaseBuffers();
    }
    return spriteN;
  }

  private static void storeSprite(int msgId, boolean b) {
    loadedSprites[msgId] = loadSprite(msgId, b);
  }
  
  /* Runs one step of the loading sequence; returns true once loading is finished */
  private static boolean runLoadStep(int step) {
    // A step without a case does nothing and returns false, so a caller counting up passes through
    // the gaps; only step 26 returns true. Step 10 needs the array made in step 1 and filled in
    // step 2.
    switch (step) {
    case 1:
      carSpriteIds = new int[carCount];
      System.gc();
      break;
    case 2:
      ResourceManager.openResource("/12");
      for (int i = 0; i < carCount; i++) {
        int index = i;
        ResourceManager.seekEntry(carEntries[index][0]);
        // Step 10 later uses each of these bytes as a sprite entry number.
        carSpriteIds[index] = ResourceManager.readByte();
      }
      ResourceManager.closeStream();
      break;
    case 3:
      if (!firstLoad) {
        ResourceManager.openResource("/6");
        ResourceManager.loadEntryTable(1, 0);
        ResourceManager.closeStream();
      }
      break;
    case 4:
      ResourceManager.openResource("/4");
      backgroundImage = ResourceManager.readImage(3);
      images[4] = ResourceManager.readImage(4);
      ResourceManager.closeStream();   
      break;
    case 5:
      // Resource /11 stays open until step 11 closes it, so steps 10 and 11 also read their
      // sprites from it.
      ResourceManager.openResource("/11");
      storeSprite(0, true);
      storeSprite(1, true);
      break;
    case 10:
      // Cars that share a sprite id load it only once, because slots already filled are skipped.
      for (int i = 0; i < carSpriteIds.length; i++)
        if (loadedSprites[carSpriteIds[i]] == null)
          storeSprite(carSpriteIds[i], false);
      break;
    case 11:
      storeSprite(6, false);
      storeSprite(13, false);
      storeSprite(14, true);
      storeSprite(7, true);
      storeSprite(8, true);
      storeSprite(10, false);
      storeSprite(11, true);
      storeSprite(12, true);

      // activeSprites now refers to the same array as loadedSprites, and both players are built on
      // its slot 8, with sequences 0 and 1.
      activeSprites = loadedSprites;
      animationData = new int[6];

      animations = new AnimationPlayer[2];
      for (int i = 0; i < animations.length; i++) {
        animations[i] = new AnimationPlayer(activeSprites[8]);
        animations[i].setSequence(i, -1);
      }
      ResourceManager.closeStream();
      break;
    case 12:
      if (firstLoad)
        fonts[0].releaseBuffers();
      break;
    case 15:
      ResourceManager.openResource("/1");
      if (firstLoad)
        ResourceManager.loadSineTable(1);
      ResourceManager.closeStream();
      break;
    case 18:
      trackStates = new byte[trackGroupCount][][];
      trackInfo = new int[trackGroupCount][][];
      trackPoints = new int[trackGroupCount][][];
      trackPointCounts = new int[trackGroupCount][];
      ResourceManager.openResource("/2");
      // Each group has a track count byte and then, for each track, ten fields, a point list and a
      // block that is skipped. The fields are not stored in index order, so the reads must stay in
      // exactly this order.
      for (int i1 = 0; i1 < trackGroupCount; i1++) {
        int count;
        ResourceManager.seekEntry(trackGroupEntries[i1][0]);
        count = ResourceManager.readByte();
        trackStates[i1] = new byte[count][1];
        trackInfo[i1] = new int[count][10];
        trackPoints[i1] = new int[count][];
        trackPointCounts[i1] = new int[count];
        for (int i2 = 0; i2 < count; i2++) {
          trackInfo[i1][i2][0] = ResourceManager.readByte();
          trackInfo[i1][i2][6] = ResourceManager.readShort();
          trackInfo[i1][i2][7] = ResourceManager.readShort();
          trackInfo[i1][i2][8] = ResourceManager.readShort();

          trackInfo[i1][i2][1] = ResourceManager.readByte();
          trackInfo[i1][i2][2] = ResourceManager.readByte();
          trackInfo[i1][i2][3] = ResourceManager.readShort();
          trackInfo[i1][i2][4] = ResourceManager.readByte();
          trackInfo[i1][i2][5] = ResourceManager.readByte();
          trackInfo[i1][i2][9] = ResourceManager.readByte();
          // Converted in the same way as car speeds: a stored 36 becomes 40960.
          trackInfo[i1][i2][9] = (trackInfo[i1][i2][9] << 12) * 10 / 36;

          int pointCount = ResourceManager.readByte();
          trackPointCounts[i1][i2] = pointCount;
          // Points are stored flat, three ints each (short, byte, short); trackPointCounts keeps
          // the number of points.
          trackPoints[i1][i2] = new int[pointCount * 3];
          for (int i3 = 0; i3 < pointCount; i3++) {
            trackPoints[i1][i2][i3 * 3] = ResourceManager.readShort();
            trackPoints[i1][i2][i3 * 3 + 1] = ResourceManager.readByte();
            trackPoints[i1][i2][i3 * 3 + 2] = ResourceManager.readShort();
          }

          // The trailing short counts 4-byte items that are skipped; a value of 5 skips 20 bytes.
          ResourceManager.skipBytes(ResourceManager.readShort() << 2);
        }
      }
      ResourceManager.closeStream();
      break;
    case 23:
      ResourceManager.openResource("/10");
      ResourceManager.loadSound(0);
      ResourceManager.loadSound(3);
      if (firstLoad) {
        ResourceManager.loadSound(5);
        ResourceManager.loadSound(10);
        ResourceManager.loadSound(7);
      }
      ResourceManager.loadSound(-1);
      ResourceManager.closeStream();
      break;
    case 26:
      // Cleared so that later loads skip the first-load work and run step 3.
      firstLoad = false;
      return true;
    default:
      break;
    }
    return false;
  }

  /**
   * Drops the animations, the images, sprite slots 0 to 6 and loaded sprites 0 to 14 except 13,
   * then stops sounds and releases sound 0. It then keeps what the chosen track still needs before
   * the track tables are discarded.
   */
  private static void unloadLevel() {
    animations = null;
    backgroundImage = null;
    for (int i = 0; i < images.length; i++)
      images[i] = null;
    for (int i = 0; i < 7; i++)
      sprites[i] = null;
    for (int i = 0; i < 15; i++)
      if (i != 13)
        loadedSprites[i] = null;
    animationData = null;
    ResourceManager.stopSounds();
    ResourceManager.releaseSound(0);
    // selection must be valid and trackInfo must still be loaded here, so these reads must come
    // before the tables are set to null below.
    KartCar.sceneId = trackInfo[selection[1]][selection[2]][5];

    int scale = 1;
    // Modes 1 and 2 multiply the three targets by 1000, so a stored 90 becomes 90000.
    if (gameMode == 1 || gameMode == 2) {
      scale = 1000;
    }
    trackTargets[0] = trackInfo[selection[1]][selection[2]][6] * scale;
    trackTargets[1] = trackInfo[selection[1]][selection[2]][7] * scale;
    trackTargets[2] = trackInfo[selection[1]][selection[2]][8] * scale;
    trackStates = null;
    trackInfo = null;
    carSpriteIds = null;
    // The hint is picked from entry 419 plus ResourceManager.randomRange(0, 5), before
    // clearEntries runs.
    randomHint = ResourceManager.entryAsString(419 + ResourceManager.randomRange(0, 5));
    ResourceManager.clearEntries();
  }
  
}
