/*
 * Parses a packed binary resource into glyph, part and group tables and draws from them with MIDP
 * Graphics. Drawing runs from group to frame to parts to glyph, and each level XORs its own mirror
 * bits into the caller's flags. Regular glyphs are decoded from run-length or bit-packed pixel
 * data through the palette that currentFrame selects. They are decoded either on the fly into the
 * shared pixelBuffer or ahead of time into frameImages. Text uses group 0 as a character table
 * installed by setData. layoutText fills static per-character arrays that the drawText overloads
 * then read, so a layout must be followed by its draw before any other layout runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
  /**
   * Maps the flag pairs used here (0x01 mirrors x, 0x02 mirrors y) to Sprite transform constants:
   * 1 gives TRANS_MIRROR (2), 2 gives TRANS_MIRROR_ROT180 (1), and 3 gives TRANS_ROT180 (3).
   */
  static int[] transformTable = {0, 2, 1, 3};
  /**
   * Every decodeGlyph call writes into and returns this one array, so its contents are only valid
   * until the next decode.
   */
  static int[] pixelBuffer;
  private int glyphCount;
  private byte[] originX, originY;
  private byte[] glyphWidth, glyphHeight;
  /**
   * Number of glyphs whose marker byte was not 253, 254 or 255; only these have pixel data, row
   * offsets and cached Images.
   */
  private int regularCount;
  /**
   * Colour and size of each special glyph, indexed by glyph index minus regularCount, so they line
   * up only when all regular glyphs precede the special ones.
   */
  private int[] specialColors;
  private byte[] specialWidths, specialHeights;
  /**
   * 0 is regular, 1 is a colour glyph (marker 255), 2 is a fill glyph (marker 254) and 3 is an
   * empty glyph (marker 253).
   */
  byte[] glyphType;
  byte[] partCount;
  /**
   * Per frame, the first 4-byte record of that frame in partData; partCount gives how many records
   * follow.
   */
  short[] partStart;
  /**
   * Records of four bytes: source glyph, signed x offset, signed y offset, transform bits.
   */
  byte[] partData;
  private byte[] groupIndexes;
  /**
   * Per group, the first 5-byte record in groupData; records are frame index, extra byte, signed
   * x, signed y, transform bits.
   */
  short[] groupStart;
  byte[] groupData;
  /**
   * Sixteen slots, of which load fills only the first frameCount; currentFrame picks the slot that
   * decodeGlyph reads.
   */
  int[][] pixelPalettes;
  int frameCount;
  /**
   * Index of the active palette, used both by decodeGlyph and as the first index into frameImages.
   */
  int currentFrame;
  /**
   * Set once any palette entry lacks its 0x8000 bit, which forces Image creation when drawing
   * uncached glyphs.
   */
  private boolean hasAlpha;
  /**
   * Bit 0x02 means every glyph record starts with two origin bytes; bit 0x01000000 means a palette
   * and pixel section follows.
   */
  private int flags;
  short pixelFormat;
  /**
   * Split each byte of the run-length pixel format into a palette index (low bits) and a run
   * length (high bits).
   */
  int indexMask, indexShift;
  byte[] pixelData;
  /**
   * Per regular glyph, its start in pixelData, or -1 when load skipped it because it was outside
   * the requested range.
   */
  short[] rowOffsets;
  /**
   * First index is the palette, second the glyph; null entries are decoded on demand.
   */
  Image[][] frameImages;
  private static int[] tempBounds = null;
  /**
   * Colour left by a 1x1 colour glyph for the next fill glyph to use; -1 means none is pending.
   */
  private int pendingColor = -1;
  private static int[] colors = {0xFFFFFF, 0x404040, 0xF89000};
  private static boolean shadow = false;
  /**
   * Size of the last layoutText result; many methods overwrite these, so they must be read right
   * after the layout.
   */
  static int textWidth;
  private static int textHeight;
  private static int charCount;
  /**
   * Per placed character, its offset from the text origin and its group 0 record; capacity 400, so
   * a single layout can place at most 400 visible characters.
   */
  private static int[] charX = new int[400];
  private static int[] charY = new int[400];
  private static byte[] charGlyph = new byte[400];
  /**
   * Indexed by character code and giving a record number in group 0.
   */
  short[] charIndex;
  short[] metrics;
  /**
   * Text range that the next drawText call lays out; -1 means the whole string, and drawMultiline
   * and the line-array drawText restore that value when done.
   */
  static int rangeStart = -1;
  static int rangeEnd = -1;

  /**
   * Reads in a fixed order: glyph records, part records, the per-frame part table, group records,
   * the per-group table, then palettes and pixels. Only pixel data of regular glyphs startIndex
   * through endIndex is kept, where endIndex -1 means through the last glyph. Any exception during
   * parsing ends loading silently and leaves the tables built so far. The pos argument only grows
   * from its start value, while header fields come from absolute offsets.
   */
  final void load(byte[] data, int pos, int startIndex, int endIndex) {
    try {
      System.gc();
      pos++;
      pos++;
      pos++;
      // the header fields are read from fixed offsets 2..7
      flags = data[2] & 0xFF
          | (data[3] & 0xFF) << 8
          | (data[4] & 0xFF) << 16
          | (data[5] & 0xFF) << 24;
      pos += 4;
      // A 16-bit little-endian count; a count of zero skips the glyph section entirely.
      glyphCount = data[6] & 0xFF
          | (data[7] & 0xFF) << 8;
      pos++;
      // The clamp below later lowers this to regularCount - 1, so -1 ends up covering every
      // regular glyph.
      if (endIndex == -1) endIndex = glyphCount - 1;
      if (glyphCount > 0) {
        if ((flags & 0x02) != 0) {
          originX = new byte[glyphCount];
          originY = new byte[glyphCount];
        }
        glyphWidth = new byte[glyphCount];
        glyphHeight = new byte[glyphCount];
        glyphType = new byte[glyphCount];
        regularCount = 0;
        for (int i = 0; i < glyphCount; i++) {
          if ((flags & 0x02) != 0) {
            originX[i] = data[pos++];
            originY[i] = data[pos++];
          }
          // Marker 254 or 255 opens a 7-byte special record: marker, a little-endian 32-bit
          // colour, width, height.
          if ((data[pos] & 0xFF) == 254 || (data[pos] & 0xFF) == 255) {
            glyphType[i] = (byte) (((data[pos] & 0xFF) == 254) ? 2 : 1);
            if (specialColors == null) {
              // The tables are sized on the first special glyph to hold all the glyphs that
              // remain, since every later record is taken to be special as well.
              int size = glyphCount - regularCount;
              specialColors = new int[size];
              specialWidths = new byte[size];
              specialHeights = new byte[size];
            }
            int idx = i - regularCount;
            pos++;
            specialColors[idx] = (data[pos++] & 0xFF)
                              | (data[pos++] & 0xFF) << 8
                              | (data[pos++] & 0xFF) << 16
                              | (data[pos++] & 0xFF) << 24;
            specialWidths[idx] = data[pos++];
            specialHeights[idx] = data[pos++];
            glyphWidth[i] = specialWidths[idx];
            glyphHeight[i] = specialHeights[idx];
          } else if ((data[pos] & 0xFF) == 253) {
            // A marker of 253 is followed by three bytes that are skipped; the glyph keeps a zero
            // size and is never drawn.
            glyphType[i] = 3;
            pos += 3;
            glyphWidth[i] = 0;
            glyphHeight[i] = 0;
          } else {
            // A regular glyph stores its width and then its height, each in one byte.
            glyphType[i] = 0;
            glyphWidth[i] = data[pos++];
            // A width byte of 0xFF is followed by 6 skipped bytes instead of a height; drawGlyph
            // and prepareFrame skip such glyphs.
            if (glyphWidth[i] == -1) {
              pos += 6;
            } else {
              glyphHeight[i] = data[pos++];
            }
            regularCount++;
          }
        }
        // Keeps the pixel range within the regular glyphs that actually have row offsets.
        if (endIndex > regularCount - 1) endIndex = regularCount - 1;
      }
      // The length counts 4-byte records, so a length of 3 copies 12 bytes.
      int partDataSize = data[pos++] & 0xFF | (data[pos++] & 0xFF) << 8;
      if (partDataSize > 0) {
        partData = new byte[partDataSize << 2];
        System.arraycopy(data, pos, partData, 0, partData.length);
        pos += partData.length;
      }
      // Each entry holds a part count byte, a skipped byte and a 16-bit first record; a block of 4
      // bytes per entry after the table is then stepped over.
      int partCountTotal = data[pos++] & 0xFF | (data[pos++] & 0xFF) << 8;
      if (partCountTotal > 0) {
        partCount = new byte[partCountTotal];
        partStart = new short[partCountTotal];
        for (int i = 0; i < partCountTotal; i++) {
          partCount[i] = data[pos++];
          pos++;
          partStart[i] = (short)((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8);
        }
        if (tempBounds == null) tempBounds = new int[4];
        // tempBounds is shared by all instances and is created only when some frame exists, which
        // the bounds getters rely on.
        pos += partCountTotal << 2;
      }
      // The length counts 5-byte records, so a length of 2 copies 10 bytes.
      int groupDataSize = data[pos++] & 0xFF | (data[pos++] & 0xFF) << 8;
      if (groupDataSize > 0) {
        groupData = new byte[groupDataSize * 5];
        System.arraycopy(data, pos, groupData, 0, groupData.length);
        pos += groupData.length;
      }
      // Same layout as the part table: index byte, skipped byte, 16-bit first record.
      int groupCountTotal = data[pos++] & 0xFF | (data[pos++] & 0xFF) << 8;
      if (groupCountTotal > 0) {
        groupIndexes = new byte[groupCountTotal];
        groupStart = new short[groupCountTotal];
        for (int i = 0; i < groupCountTotal; i++) {
          groupIndexes[i] = data[pos++];
          pos++;
          groupStart[i] = (short)((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8);
        }
      }
      // Without regular glyphs there is no pixel section to read.
      if (regularCount <= 0) {
        System.gc();
        return;
      }
      int gc = regularCount;
      // Without this flag load stops before pixels, so pixelData stays null and decodeGlyph
      // returns null for every glyph.
      if ((flags & 0x01000000) == 0) {
        return;
      } else {
        // Palette entries are read only when this tag matches; otherwise each palette slot stays
        // zero-filled and the pixel section is read at the same position.
        short magic = (short)(data[pos++] & 0xFF | (data[pos++] & 0xFF) << 8);
        frameCount = data[pos++] & 0xFF;
        int colorsPerFrame = data[pos++] & 0xFF;
        pixelPalettes = new int[16][];
        for (int f = 0; f < frameCount; f++) {
          pixelPalettes[f] = new int[colorsPerFrame];
          if (magic == 0x5515) {
            for (int c = 0; c < colorsPerFrame; c++) {
              int r = ((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8);
              int a;
              // Entries with the 0x8000 bit set are opaque and the rest are fully transparent.
              if ((r & 0x8000) == 0x8000) {
                a = -0x01000000;
              } else {
                a = 0;
                hasAlpha = true;
              }
              // Moves each 5-bit channel into the top of its 8-bit byte: 0xFFFF gives 0xFFF8F8F8
              // and 0x001F gives 0x00F8 before alpha.
              pixelPalettes[f][c] = a | ((r & 0x7C00) << 9) | ((r & 0x03E0) << 6) | ((r & 0x001F) << 3);
            }
          }
        }
        // Selects one of the four decoders in decodeGlyph; any other value leaves the output
        // buffer unwritten.
        pixelFormat = (short)((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8);
        if (pixelFormat == 0x64F0) {
          int v = colorsPerFrame - 1;
          indexShift = 0;
          indexMask = 1;
          // Counts the bits of colorsPerFrame - 1: 16 colours give v = 15, so four passes yield
          // indexShift 4 and indexMask 15.
          for (; v != 0; v >>= 1) { indexMask <<= 1; indexShift++; }
          indexMask--;
        }
      }
      // Each glyph's pixels are a 16-bit length and a blob; this pass records packed offsets for
      // kept glyphs and -1 for the rest. Lengths 10, 20 and 30 with range 1..1 give offsets {-1,
      // 0, -1} and 20 bytes of pixelData.
      if (gc > 0) {
        rowOffsets = new short[gc];
        int offsetAccum = 0;
        int p = pos;
        int ri = 0;
        for (; ri < startIndex;) {
          int len = (data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8;
          p += 2;
          p += len;
          rowOffsets[ri++] = (short) -1;
        }
        for (; ri <= endIndex;) {
          int len = (data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8;
          p += 2;
          rowOffsets[ri++] = (short) offsetAccum;
          p += len;
          offsetAccum += len;
        }
        for (; ri < gc;) {
          rowOffsets[ri++] = (short) -1;
        }
        // The second pass walks the same blobs from the start and copies only the kept ones to
        // their recorded offsets.
        pixelData = new byte[offsetAccum];
        for (ri = 0; ri < gc; ri++) {
          int len = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
          pos += 2;
          if (rowOffsets[ri] != -1) {
            System.arraycopy(data, pos, pixelData, rowOffsets[ri] & 0xFFFF, len);
          }
          pos += len;
        }
      }
      System.gc();
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Decodes regular glyphs startGlyph through endGlyph with palette groupIndex and stores them as
   * Images in frameImages[groupIndex]. currentFrame is switched for the decode and restored at the
   * end. Glyphs with no size, a 0xFF width or no pixel data get no Image.
   */
  final void prepareFrame(int groupIndex, int startGlyph, int endGlyph, int frameIndex) {
    if (regularCount == 0) return;
    if (endGlyph == -1) endGlyph = regularCount - 1;
    // frameImages has room for 16 palettes, as pixelPalettes has, since palettes can be added
    // after load.
    if (frameImages == null) frameImages = new Image[16][];
    if (frameImages[groupIndex] == null) frameImages[groupIndex] = new Image[regularCount];

    int prevFrame = currentFrame;
    currentFrame = groupIndex;
    System.gc();
    for (int i = startGlyph; i <= endGlyph; i++) {
      if (glyphWidth[i] == -1) continue;
      int w = glyphWidth[i] & 0xFF;
      int h = glyphHeight[i] & 0xFF;
      if (w == 0 || h == 0) continue;
      int[] pixels = decodeGlyph(i, 0);
      if (pixels == null) continue;
      boolean hasTransparency = false;
      int pixelCount = w * h;
      for (int j = 0; j < pixelCount; j++) {
        // An Image is created with alpha processing only if some pixel is not fully opaque.
        if ((pixels[j] & 0xFF000000) != 0xFF000000) { hasTransparency = true; break; }
      }
      frameImages[groupIndex][i] = Image.createRGBImage(pixels, w, h, hasTransparency);
    }
    System.gc();
    currentFrame = prevFrame;
    System.gc();
  }

  /**
   * Drops the decode tables, after which uncached glyphs no longer draw, while Images already in
   * frameImages still do.
   */
  final void clearPixelData() {
    pixelPalettes = null;
    pixelData = null;
    rowOffsets = null;
    System.gc();
  }

  final void releaseAll() {
    if (frameImages != null) frameImages = null;
    clearPixelData();
  }

  /**
   * Byte 1 of the group's sub-th 5-byte record.
   */
  final int getGroupExtra(int groupIndex, int sub) {
    return groupData[(groupStart[groupIndex] + sub) * 5 + 1] & 0xFF;
  }

  final int getGroupIndex(int groupIndex) {
    return groupIndexes[groupIndex] & 0xFF;
  }

  final int getGlyphWidth(int glyphIndex) {
    return glyphWidth[glyphIndex] & 0xFF;
  }

  final int getGlyphHeight(int glyphIndex) {
    return glyphHeight[glyphIndex] & 0xFF;
  }

  final int getLeading() {
    return metrics[2];
  }

  final int getLineGap() {
    return metrics[1];
  }

  /**
   * Bounds are taken at reference point 0,0 unflipped, so this is the right edge, not the width,
   * when the left offset is non-zero.
   */
  final int getGlyphRight(int glyphIndex) {
    computeBounds(tempBounds, glyphIndex, 0, 0, 0);
    return tempBounds[2] & 0xFF;
  }

  final int getGlyphBottom(int glyphIndex) {
    computeBounds(tempBounds, glyphIndex, 0, 0, 0);
    return tempBounds[3] & 0xFF;
  }

  /**
   * Size and top-left corner of a frame's bounds, relative to the point it is drawn at. Unlike
   * getGlyphRight and getGlyphBottom these do not assume the bounds start at that point.
   */
  final int getFrameWidth(int frame) {
    computeBounds(tempBounds, frame, 0, 0, 0);
    return tempBounds[2] - tempBounds[0];
  }

  final int getFrameHeight(int frame) {
    computeBounds(tempBounds, frame, 0, 0, 0);
    return tempBounds[3] - tempBounds[1];
  }

  final int frameOffsetX(int frame) {
    computeBounds(tempBounds, frame, 0, 0, 0);
    return tempBounds[0];
  }

  final int frameOffsetY(int frame) {
    computeBounds(tempBounds, frame, 0, 0, 0);
    return tempBounds[1];
  }

  /**
   * Fills out with {left, top, width, height} of the frame in 12-bit fixed point.
   */
  final void getFrameRect(int[] out, int frame) {
    computeBounds(out, frame, 0, 0, 0);
    // Shift binds more loosely than subtraction, so this is (right - left) << 12; a width of 8
    // becomes 32768.
    out[2] = out[2] - out[0] << 12;
    out[3] = out[3] - out[1] << 12;
    out[0] <<= 12;
    out[1] <<= 12;
  }

  final int partCount() {
    return partCount.length;
  }

  final int getPartX(int groupIndex, int sub) {
    int i = (partStart[groupIndex] + sub) << 2;
    return partData[i + 1];
  }

  final int getPartY(int groupIndex, int sub) {
    int i = (partStart[groupIndex] + sub) << 2;
    return partData[i + 2];
  }

  final int getGroupGlyph(int groupIndex, int sub) {
    int i = (groupStart[groupIndex] + sub) * 5;
    return groupData[i] & 0xFF;
  }

  /**
   * Unions the rectangles of all parts of frame subIndex, then places the union relative to refX,
   * refY, mirrored by flag bits 0x01 and 0x02. The result is {left, top, right, bottom}. The flags
   * parameter hides the flags field.
   */
  final void computeBounds(int[] out, int subIndex, int refX, int refY, int flags) {
    computePartBounds(out, subIndex, 0);
    int count = partCount[subIndex] & 0xFF;
    int x1 = out[0], y1 = out[1];
    int x2 = out[2] - out[0], y2 = out[3] - out[1];
    for (int i = 1; i < count; i++) {
      computePartBounds(out, subIndex, i);
      if (out[0] < x1) { x2 += x1 - out[0]; x1 = out[0]; }
      if (out[1] < y1) { y2 += y1 - out[1]; y1 = out[1]; }
      if (out[2] > x1 + x2) x2 = out[2] - x1;
      if (out[3] > y1 + y2) y2 = out[3] - y1;
    }
    int cx, cy;
    // With parts spanning x from -3 to 5 (x1 = -3, x2 = 8), refX 0 gives 0 - 3 = -3 unflipped, and
    // mirrored gives 0 - 5 = -5, so the box becomes -5..3.
    if ((flags & 0x01) != 0) cx = refX - (x1 + x2); else cx = refX + x1;
    if ((flags & 0x02) != 0) cy = refY - (y1 + y2); else cy = refY + y1;
    out[0] = cx;
    out[1] = cy;
    out[2] = out[0] + x2;
    out[3] = out[1] + y2;
  }

  /**
   * One part's rectangle at its stored offset, sized by its source glyph; it ignores the part's
   * transform bits.
   */
  private void computePartBounds(int[] out, int subIndex, int partIndex) {
    out[0] = getPartX(subIndex, partIndex);
    out[1] = getPartY(subIndex, partIndex);
    int idx = (partStart[subIndex] + partIndex) << 2;
    out[2] = out[0] + (glyphWidth[partData[idx] & 0xFF] & 0xFF);
    out[3] = out[1] + (glyphHeight[partData[idx] & 0xFF] & 0xFF);
  }

  /**
   * Places the frame named by group record subIndex at the record's offset, negating the offset on
   * a mirrored axis, then draws it with the record's transform bits XORed into flags.
   */
  final void drawGroup(Graphics g, int groupIndex, final int subIndex, int refX, int refY, int flags) {
    final int base = (groupStart[groupIndex] + subIndex) * 5;
    int glyphIdx = groupData[base] & 0xFF;
    int x;
    if ((flags & 0x01) != 0) x = refX - groupData[base + 2]; else x = refX + groupData[base + 2];
    int y;
    if ((flags & 0x02) != 0) y = refY - groupData[base + 3]; else y = refY + groupData[base + 3];
    drawGlyphParts(g, glyphIdx, x, y, flags ^ (groupData[base + 4] & 0x0F));
  }

  /**
   * Draws every part of frame glyphIndex. On a mirrored axis a part is moved to the opposite side
   * of the reference point, and its own transform is combined with flags by XOR.
   */
  final void drawGlyphParts(Graphics g, int glyphIndex, int px, int py, int flags) {
    int count = partCount[glyphIndex] & 0xFF;
    for (int i = 0; i < count; i++) {
      final int offset = (partStart[glyphIndex] + i) << 2;
      int transform = partData[offset + 3] & 0xFF;
      int srcGlyph = partData[offset] & 0xFF;
      int dx, dy;
      // A part at x offset 2 and width 10 covers px+2..px+12 normally and px-12..px-2 when
      // mirrored.
      if ((flags & 0x01) != 0) dx = px - ((glyphWidth[srcGlyph] & 0xFF) + partData[offset + 1]); else dx = px + partData[offset + 1];
      if ((flags & 0x02) != 0) dy = py - ((glyphHeight[srcGlyph] & 0xFF) + partData[offset + 2]); else dy = py + partData[offset + 2];
      drawGlyph(g, srcGlyph, dx, dy, flags ^ (transform & 0x0F));
    }
  }

  /**
   * Special glyphs draw as colours, while regular glyphs use the cached Image for the current
   * palette or are decoded on the spot. transform is a 0..3 index into transformTable.
   */
  final void drawGlyph(Graphics g, int glyphIndex, int px, int py, int transform) {
    int w = glyphWidth[glyphIndex] & 0xFF;
    int h = glyphHeight[glyphIndex] & 0xFF;
    // A 0xFF width byte marks a glyph record without a height.
    if (w == 255) return;
    // Glyphs at or past regularCount are special and use the tables indexed from regularCount;
    // empty and colour glyphs of other sizes draw nothing.
    if (glyphIndex >= regularCount) {
      int k = glyphIndex - regularCount;
      if (glyphType[glyphIndex] == 1) {
        // A 1x1 colour glyph draws nothing itself and only arms the next fill glyph.
        if (w == 1 && h == 1) {
          pendingColor = specialColors[k];
          return;
        }
      } else if (glyphType[glyphIndex] == 2) {
        if (pendingColor != -1) {
          int[] rgb = new int[w * h];
          // Two-colour checkerboard, in phase with the screen grid.
          for (int i = 0; i < rgb.length; i++) {
            // The parity of screen x + y picks the colour: at px = py = 0 and w = 2, pixel 0 takes
            // the glyph's own colour, while pixels 1 and 2 (the second column and the start of the
            // next row) take the pending one.
            rgb[i] = ((px + i % w + py + i / w) & 1) == 0 ? specialColors[k] : pendingColor;
          }
          g.drawRGB(rgb, 0, w, px, py, w, h, false);
          pendingColor = -1;
        } else {
          // Without a pending colour the glyph is a solid rectangle of its own colour and size.
          g.setColor(specialColors[k]);
          g.fillRect(px, py, specialWidths[k] & 0xFF, specialHeights[k] & 0xFF);
        }
      }
      return;
    }
    // A cached Image already holds the current palette's colours, so it is preferred over
    // decoding.
    Image img = null;
    if (frameImages != null && frameImages[currentFrame] != null) {
      img = frameImages[currentFrame][glyphIndex];
    }
    if (img == null) {
      int[] pixels = decodeGlyph(glyphIndex, 0);
      if (pixels == null) return;
      // The untransformed path draws straight from the shared buffer, and only transformed glyphs
      // pay for creating an Image. Glyphs with transparency take the Image path too, since
      // MicroEmulator's drawRGB ignores alpha.
      if (transform == 0 && !hasAlpha) {
        try {
          g.drawRGB(pixels, 0, w, px, py, w, h, hasAlpha);
        } catch (Exception e) {
          // ignore
        }
        return;
      }
      img = Image.createRGBImage(pixels, w, h, hasAlpha);
    }
    // Draws untransformed regions and transformed ones alike, with anchor 0 so px, py is the
    // top-left corner.
    g.drawRegion(img, 0, 0, w, h, transformTable[transform], px, py, 0);
  }

  /**
   * Pre-renders the regular glyphs a frame is built from, for the current palette, with one
   * prepareFrame call over the span of those that have no Image yet.
   */
  final void loadFrame(int frame) {
    // {regularCount, -1} is an empty span; if nothing is missing span[1] stays -1 and nothing is
    // decoded. The span may include glyphs the frame does not use, which prepareFrame decodes as
    // well.
    int[] span = {regularCount, -1};
    addMissingGlyphs(span, frame);
    if (span[1] >= 0) prepareFrame(currentFrame, span[0], span[1], 0);
  }

  /**
   * Widens span {first, last} to the frame's regular glyphs that have no Image for the current
   * palette. Glyphs prepareFrame leaves without one (no size, or no pixel data) are left out.
   */
  private void addMissingGlyphs(int[] span, int frame) {
    // Only the frame's direct parts are examined.
    int count = partCount[frame] & 0xFF;
    for (int i = 0; i < count; i++) {
      int glyph = partData[(partStart[frame] + i) << 2] & 0xFF;
      if (glyph < regularCount && pixelData != null && glyphWidth[glyph] != 0
          && glyphHeight[glyph] != 0 && (frameImages == null || frameImages[currentFrame] == null
          || frameImages[currentFrame][glyph] == null)) {
        if (glyph < span[0]) span[0] = glyph;
        if (glyph > span[1]) span[1] = glyph;
      }
    }
  }

  /**
   * Renders a whole frame in the given palette into a new Image the size of its bounds, mirrored
   * by flags bits 0x01 and 0x02. It is drawn over opaque magenta, which is then keyed out to
   * transparent, as Sprite2 does for its composites.
   */
  final Image getImage(int frame, int palette, int flags) {
    int[] b = new int[4];
    computeBounds(b, frame, 0, 0, flags);
    int w = b[2] - b[0];
    int h = b[3] - b[1];
    Image img = Image.createImage(w, h);
    Graphics g = img.getGraphics();
    g.setColor(0xFF00FF);
    g.fillRect(0, 0, w, h);
    int prevFrame = currentFrame;
    // setFrame ignores an out-of-range palette, so the current one is used instead.
    setFrame(palette);
    drawGlyphParts(g, frame, -b[0], -b[1], flags);
    currentFrame = prevFrame;
    int[] rgb = new int[w * h];
    img.getRGB(rgb, 0, w, 0, 0, w, h);
    for (int i = 0; i < rgb.length; i++) {
      // Only the exact opaque background colour becomes transparent, so glyph pixels of that
      // colour are keyed out too.
      if (rgb[i] == 0xFFFF00FF) rgb[i] = 0x00FF00FF;
    }
    return Image.createRGBImage(rgb, w, h, true);
  }

  /**
   * Draws a frame scaled by scale percent (100 = actual size) about its reference point, with
   * nearest-neighbour sampling.
   */
  final void drawScaled(Graphics g, int frame, int x, int y, int scale) {
    int[] b = new int[4];
    computeBounds(b, frame, 0, 0, 0);
    int w = b[2] - b[0];
    int h = b[3] - b[1];
    // A 10-pixel-wide frame at scale 150 becomes 15 wide; any result of zero width or height draws
    // nothing.
    int sw = w * scale / 100;
    int sh = h * scale / 100;
    if (sw <= 0 || sh <= 0) return;
    int[] src = new int[w * h];
    getImage(frame, currentFrame, 0).getRGB(src, 0, w, 0, 0, w, h);
    int[] dst = new int[sw * sh];
    for (int i = 0; i < dst.length; i++) {
      // Destination column c reads source column c * w / sw: with w = 10 and sw = 20, column 5
      // reads column 2, and rows are handled the same way.
      dst[i] = src[(i / sw) * h / sh * w + (i % sw) * w / sw];
    }
    g.drawImage(Image.createRGBImage(dst, sw, sh, true), x + b[0] * scale / 100, y + b[1] * scale / 100, 0);
  }

  /**
   * drawGroup with the frame's alpha scaled by alpha percent (100 = unchanged).
   */
  final void drawScaledFrame(Graphics g, int groupIndex, int subIndex, int refX, int refY, int flags, int alpha) {
    final int base = (groupStart[groupIndex] + subIndex) * 5;
    int frame = groupData[base] & 0xFF;
    if ((flags & 0x01) != 0) refX -= groupData[base + 2]; else refX += groupData[base + 2];
    if ((flags & 0x02) != 0) refY -= groupData[base + 3]; else refY += groupData[base + 3];
    flags ^= groupData[base + 4] & 0x0F;
    int[] b = new int[4];
    computeBounds(b, frame, refX, refY, flags);
    int w = b[2] - b[0];
    int h = b[3] - b[1];
    int[] rgb = new int[w * h];
    getImage(frame, currentFrame, flags).getRGB(rgb, 0, w, 0, 0, w, h);
    for (int i = 0; i < rgb.length; i++) {
      // Multiplies each pixel's alpha by alpha percent; at 50 an opaque pixel gets 255 * 50 / 100
      // = 127 and keyed-out pixels stay at 0.
      rgb[i] = (rgb[i] & 0xFFFFFF) | ((rgb[i] >>> 24) * alpha / 100) << 24;
    }
    g.drawImage(Image.createRGBImage(rgb, w, h, true), b[0], b[1], 0);
  }

  /**
   * Expands the pixel blob of one regular glyph into w * h ARGB values using the current palette.
   * It returns null when load kept no pixel data or row offsets, or when that palette slot is
   * empty.
   */
  private int[] decodeGlyph(int glyphIndex, int unused) {
    if (pixelData == null || rowOffsets == null) return null;
    int w = glyphWidth[glyphIndex] & 0xFF;
    int h = glyphHeight[glyphIndex] & 0xFF;
    // The output is the shared static buffer, which must already be large enough for the glyph.
    int[] out = pixelBuffer;
    int[] palette = pixelPalettes[currentFrame];
    if (palette == null) return null;
    byte[] data = pixelData;
    int src = rowOffsets[glyphIndex] & 0xFFFF;
    int dst = 0;
    int dstEnd = dst + w * h;
    // Run-length bytes: the low bits index the palette, and the high bits give the extra repeats.
    // With shift 4, byte 0x35 gives colour 5 for four pixels.
    if (pixelFormat == 0x64F0) {
      String maskStr = Integer.toBinaryString(indexMask);
      for (; maskStr.length() < 8;) {
        maskStr = 0 + maskStr;
      }
      for (; dst < dstEnd;) {
        int b = data[src++] & 0xFF;
        String binStr = Integer.toBinaryString(b);
        for (; binStr.length() < 8;) {
          binStr = 0 + binStr;
        }
        String hexStr = Integer.toHexString(palette[b & indexMask]);
        for (; hexStr.length() < 8;) {
          hexStr = 0 + hexStr;
        }
        final int color = palette[b & indexMask];
        int repeat = b >> indexShift;
        for (; repeat-- >= 0;) out[dst++] = color;
      }
    } else if (pixelFormat == 0x27F1) {
      for (; dst < dstEnd;) {
        // Bytes above 127 start a run whose length is the byte minus 128 and whose colour index is
        // the next byte: 0x83 0x07 gives three pixels of colour 7. Smaller bytes are a single
        // pixel.
        int be = data[src++] & 0xFF;
        if (be > 127) {
          int c = palette[data[src++] & 0xFF];
          be -= 128;
          for (; be-- > 0;) out[dst++] = c;
        } else {
          out[dst++] = palette[be];
        }
      }
    } else if (pixelFormat == 0x1600) {
      // Two 4-bit palette indices per byte, high nibble first; a whole byte is always written, so
      // an odd pixel count writes one more entry than w * h.
      for (; dst < dstEnd;) {
        out[dst++] = palette[(data[src] >> 4) & 0x0F];
        out[dst++] = palette[data[src] & 0x0F];
        src++;
      }
    } else if (pixelFormat == 0x0200) {
      // Eight 1-bit indices per byte, most significant bit first, so output again advances in
      // steps of eight.
      for (; dst < dstEnd;) {
        out[dst++] = palette[(data[src] >> 7) & 0x01];
        out[dst++] = palette[(data[src] >> 6) & 0x01];
        out[dst++] = palette[(data[src] >> 5) & 0x01];
        out[dst++] = palette[(data[src] >> 4) & 0x01];
        out[dst++] = palette[(data[src] >> 3) & 0x01];
        out[dst++] = palette[(data[src] >> 2) & 0x01];
        out[dst++] = palette[(data[src] >> 1) & 0x01];
        out[dst++] = palette[data[src] & 0x01];
        src++;
      }
    }
    return out;
  }

  /**
   * Palette index changes outside 0 to frameCount - 1 are ignored.
   */
  final void setFrame(int frame) {
    if (frame < frameCount && frame >= 0) currentFrame = frame;
  }

  /**
   * Measures text from start to end (-1 means whole string) and stores each visible character's
   * group 0 record and position in the static arrays. Size goes to textWidth and textHeight.
   * Nothing is drawn here.
   */
  final void layoutText(String text, int start, int end) {
    textWidth = 0;
    textHeight = 0;
    int y = 0;
    int[] bounds = new int[4];
    int s = start >= 0 ? start : 0;
    int e = end >= 0 ? end : text.length();
    int charIdx = 0;
    for (int i = s; i < e; i++) {
      int ch = text.charAt(i);
      // A backslash followed by 0 to 4 is a palette escape and takes no room; drawText applies it.
      if (ch == 92 && i + 1 < e
          && (text.charAt(i + 1) == '4' || text.charAt(i + 1) == '3' || text.charAt(i + 1) == '2'
           || text.charAt(i + 1) == '0' || text.charAt(i + 1) == '1')) {
        i++;
        continue;
      }
      if (ch > 32) {
        // Lowercase a-z is folded to uppercase before lookup.
        if (ch >= 97 && ch <= 122) ch -= 32;
        if (ch == 8482) ch = 164;
        else if (ch != 1025 && (ch < 1040 || ch > 1071) && ch >= charIndex.length) {
          // Codes beyond charIndex fall back to '?'; code 1025 and 1040-1071 skip that check, so
          // charIndex must reach 1072 entries for them.
          ch = 63;
        }
        // The character's charIndex entry names a record in group 0, whose frame is then measured
        // with that record's transform bits.
        int glyph = charIndex[ch] & 0xFF;
        // Despite its name, y here is the horizontal pen position and textHeight the top of the
        // current line.
        charX[charIdx] = y;
        charY[charIdx] = textHeight;
        charGlyph[charIdx] = (byte) glyph;
        charIdx++;
        int base = (groupStart[0] + glyph) * 5;
        computeBounds(bounds, groupData[base] & 0xFF, 0, 0, 0 ^ (groupData[base + 4] & 0x0F));
        // Advance is bounds width minus left offset plus tracking metrics[0]: bounds 1..7 with
        // tracking 1 add 6 - 1 + 1 = 6, plus 1 more with shadow.
        y += bounds[2] - bounds[0] - bounds[0] + metrics[0];
        y += shadow ? 1 : 0;
      } else if (ch == 32) {
        // A space advances by metrics[3] but subtracts the tracking, as no glyph follows it on
        // this pass.
        y += metrics[3] - metrics[0];
      } else if (ch == 10) {
        if (y > textWidth) textWidth = y;
        y = 0;
        // Line pitch is line gap plus line height; other control characters are skipped without
        // effect.
        textHeight += metrics[1] + metrics[2];
      }
    }
    if (y > textWidth) textWidth = y;
    // The last character's tracking is not part of the width.
    if (textWidth > 0) textWidth -= metrics[0];
    textHeight += metrics[2];
    charCount = charIdx;
  }

  final void drawText(Graphics g, String text, int x, int y, int align) {
    drawText(g, text, x, y, align, false);
  }

  /**
   * Aligns the laid-out block with MIDP anchor bits: RIGHT (0x08) or HCENTER (0x01) move x, and
   * BOTTOM (0x20) or VCENTER (0x02) move y. Otherwise x, y is the top-left corner. useShadow draws
   * a second copy one pixel to the right.
   */
  final void drawText(Graphics g, String text, int x, int y, int align, boolean useShadow) {
    if (text == null) return;
    shadow = useShadow;
    layoutText(text, rangeStart, rangeEnd);
    if ((align & 0x08) != 0) x -= textWidth;
    else if ((align & 0x01) != 0) x -= textWidth >> 1;
    if ((align & 0x20) != 0) y -= textHeight;
    else if ((align & 0x02) != 0) y -= textHeight >> 1;
    int s = rangeStart >= 0 ? rangeStart : 0;
    int e = rangeEnd >= 0 ? rangeEnd : text.length();
    // Walks the text index ti and placed-character index ci together, skipping spaces and control
    // characters that layoutText gave no slot to.
    for (int ci = 0, ti = s; ci < charCount || ti < e; ci++, ti++) {
      for (; ti < e && (text.charAt(ti) == ' ' || text.charAt(ti) < 32); ti++) {
      }
      // A backslash is an escape only when a digit follows it within the range.
      if (ti + 1 < e && text.charAt(ti) == '\\' && text.charAt(ti + 1) >= '0' && text.charAt(ti + 1) <= '4') {
        setFrame(text.charAt(ti + 1) - '0');
        ti++;
        ci--;
        continue;
      }
      // Each character is its group 0 record drawn with flags 0, so its own transform bits apply
      // unchanged.
      if (ci < charCount) drawGroup(g, 0, charGlyph[ci] & 0xFF, x + charX[ci], y + charY[ci], 0);
      if (useShadow && ci < charCount) {
        // Resetting shadow here does not affect the finished layout, since shadow is read only by
        // layoutText.
        drawGroup(g, 0, charGlyph[ci] & 0xFF, x + charX[ci] + 1, y + charY[ci], 0);
        shadow = false;
      }
    }
  }

  /**
   * Draws each newline-separated line through drawText by setting rangeStart and rangeEnd, and
   * returns the block height. The vertical anchor applies to the whole block.
   */
  final int drawMultiline(Graphics g, String text, int x, int y, int align) {
    int lineCount = 0;
    int len = text.length();
    // Room for 150 line ends, meaning at most 149 newlines.
    int[] lineEnds = new int[150];
    for (int i = 0; i < len; i++) {
      if (text.charAt(i) == '\n') lineEnds[lineCount++] = i;
    }
    lineEnds[lineCount++] = len;
    short leading = metrics[2];
    short spacing = metrics[1];
    // With line height 10, gap 2 and three lines this is 34, and lines are drawn at y, y+12 and
    // y+24.
    int totalH = leading * lineCount + spacing * (lineCount - 1);
    if ((align & 0x20) != 0) y -= totalH;
    else if ((align & 0x02) != 0) y -= totalH >> 1;
    // Keeps the horizontal bits and forces TOP (0x10), since the block's vertical alignment is
    // already applied to y.
    int a = align & 0xD;
    a |= 0x10;
    for (int i = 0; i < lineCount; i++) {
      rangeStart = i > 0 ? lineEnds[i - 1] + 1 : 0;
      rangeEnd = lineEnds[i];
      drawText(g, text, x, y + i * (leading + spacing), a, false);
    }
    // Restored so later drawText and layoutText calls cover whole strings again.
    rangeStart = -1;
    rangeEnd = -1;
    return totalH;
  }

  /**
   * Sets the font tables from one int array: entries 0 to 3 are the metrics (tracking, line gap,
   * line height, space advance) and entry 4 + c is charIndex[c], the anim 0 record of char c.
   */
  final void setData(int[] data) {
    metrics = new short[4];
    charIndex = new short[data.length - 4];
    for (int i = 0; i < data.length; i++) {
      if (i < 4) metrics[i] = (short) data[i]; else charIndex[i - 4] = (short) data[i];
    }
  }

  /**
   * Greedy word wrap measured with layoutText. A line ends at the last space that keeps it within
   * width, at a newline or at the end of the text; a word wider than width gets a line of its own.
   * Returns {lineCount, end0, width0, end1, width1, ...}: each end is the text offset where the
   * line stops, and the space or newline there belongs to no line.
   */
  final short[] wrapLines(String text, int width) {
    int len = text.length();
    // Each line moves start past at least one character, so there are at most len lines, each
    // needing two entries after the count.
    short[] lines = new short[len * 2 + 3];
    int count = 0;
    int start = 0;
    while (start < len) {
      int end = -1;
      int lineWidth = 0;
      // Candidate breaks are every space, every newline and the end of the text, each measured
      // from start with layoutText.
      for (int i = start; i <= len; i++) {
        if (i < len && text.charAt(i) != ' ' && text.charAt(i) != '\n') continue;
        layoutText(text, start, i);
        // The first candidate is always accepted, which gives an overlong word a line of its own.
        if (end >= 0 && textWidth > width) break;
        end = i;
        lineWidth = textWidth;
        if (i == len || text.charAt(i) == '\n') break;
      }
      lines[(count << 1) + 1] = (short) end;
      lines[(count << 1) + 2] = (short) lineWidth;
      count++;
      // Skips the separator at end; textWidth is left holding the last measurement, not this
      // line's width.
      start = end + 1;
    }
    lines[0] = (short) count;
    return lines;
  }

  /**
   * The wrapLines lines joined by newlines, each one trimmed.
   */
  final String wrapText(String text, int width) {
    short[] lines = wrapLines(text, width);
    StringBuffer sb = new StringBuffer();
    int start = 0;
    for (int i = 0; i < lines[0]; i++) {
      if (i > 0) sb.append('\n');
      // Each slice begins at the previous separator, which trim then removes along with other
      // outer spaces.
      sb.append(text.substring(start, lines[(i << 1) + 1]).trim());
      start = lines[(i << 1) + 1];
    }
    return sb.toString();
  }

  /**
   * Draws text broken into the lines that wrapLines returned, with the line pitch and alignment
   * of drawMultiline.
   */
  final void drawText(Graphics g, String text, short[] lines, int x, int y, int align) {
    int lineCount = lines[0];
    short leading = metrics[2];
    short spacing = metrics[1];
    int totalH = leading * lineCount + spacing * (lineCount - 1);
    if ((align & 0x20) != 0) y -= totalH;
    else if ((align & 0x02) != 0) y -= totalH >> 1;
    int a = align & 0xD;
    a |= 0x10;
    int start = 0;
    for (int i = 0; i < lineCount; i++) {
      int end = lines[(i << 1) + 1];
      // Leading spaces and newlines of each line are skipped before its range is set.
      for (; start < end && (text.charAt(start) == ' ' || text.charAt(start) == '\n'); start++) {
      }
      rangeStart = start;
      rangeEnd = end;
      drawText(g, text, x, y + i * (leading + spacing), a, false);
      start = end;
    }
    rangeStart = -1;
    rangeEnd = -1;
  }

  /**
   * Pre-renders the glyphs of every character of text for the current palette, like loadFrame.
   */
  final void cacheGlyphs(String text) {
    // Lays out the whole string first to fill charGlyph; each character's group 0 record is then
    // mapped to its frame.
    layoutText(text, -1, -1);
    int[] span = {regularCount, -1};
    for (int i = 0; i < charCount; i++) {
      addMissingGlyphs(span, groupData[(groupStart[0] + (charGlyph[i] & 0xFF)) * 5] & 0xFF);
    }
    if (span[1] >= 0) prepareFrame(currentFrame, span[0], span[1], 0);
  }

  // Frame playback over a range of frames, for sprites that GameScreen plays as one strip.
  private int playFirst, playLast, playFrame;
  private boolean playing;
  byte[][] tables;

  final void stop() {
    playing = false;
  }

  final void setRange(int first, int last) {
    playFirst = first;
    playLast = last;
  }

  final void play() {
    playFrom(playFirst);
  }

  final void playFrom(int frame) {
    // A start outside the range falls back to its first frame: with range 3..7, playFrom(9) starts
    // at 3.
    playFrame = frame < playFirst || frame > playLast ? playFirst : frame;
    playing = true;
  }

  final int currentFrame() {
    return playFrame;
  }

  // Draws one frame at every (x, y) pair of positions on the frame's Graphics.
  final void draw(int frame, int[] positions) {
    // Reads positions as x, y pairs, ignores a trailing odd value and treats null as no positions.
    for (int i = 0; positions != null && i + 1 < positions.length; i += 2)
      drawGlyphParts(BaseCanvas.graphics, frame, positions[i], positions[i + 1], 0);
  }

  public static void setClip(Graphics g, int x, int y, int w, int h) {
    g.setClip(x, y, w, h);
  }

  /**
   * Lines spanning more than 240 in x are drawn as two segments, split 80 before x2 at the
   * interpolated y. From (0,0) to (300,30) this gives ym = 30 * 220 / 300 = 22, so the segments
   * are (0,0)-(220,22) and (220,22)-(300,30).
   */
  public static void drawClampedLine(Graphics g, int x1, int y1, int x2, int y2) {
    if (x2 - x1 > 240) {
      int ym = y1 + (y2 - y1) * (x2 - 80 - x1) / (x2 - x1);
      g.drawLine(x1, y1, x2 - 80, ym);
      g.drawLine(x2 - 80, ym, x2, y2);
    } else {
      g.drawLine(x1, y1, x2, y2);
    }
  }

  public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
    g.fillTriangle(x1, y1, x2, y2, x3, y3);
  }

  /**
   * Widths over 240 are filled as two rectangles, the last one 80 wide: w = 300 fills 220 and then
   * 80 starting at x + 220.
   */
  public static void fillRectClamped(Graphics g, int x, int y, int w, int h) {
    if (w > 240) {
      g.fillRect(x, y, w - 80, h);
      g.fillRect(x + (w - 80), y, 80, h);
    } else {
      g.fillRect(x, y, w, h);
    }
  }

  /**
   * Same split as fillRectClamped, so a wide outline shows an extra edge at the join.
   */
  public static void drawRectClamped(Graphics g, int x, int y, int w, int h) {
    if (w > 240) {
      g.drawRect(x, y, w - 80, h);
      g.drawRect(x + (w - 80), y, 80, h);
    } else {
      g.drawRect(x, y, w, h);
    }
  }

  public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
    g.drawImage(img, x, y, anchor);
  }

  public static void drawImageRegion(Graphics g, Image src, int xSrc, int ySrc, int width, int height,
      int transform, int x, int y, int anchor) {
    g.drawRegion(src, xSrc, ySrc, width, height, transform, x, y, 20);
  }

  public static void clipRect(Graphics g, int x, int y, int width, int height) {
    g.clipRect(x, y, width, height);
  }
}
