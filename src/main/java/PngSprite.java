/*
 * Renders sprites and a bitmap font from one packed binary resource. parseHeader must run first:
 * it reads frame sizes, the frame records that place frames inside each animation, tile layers,
 * palettes and per-frame indexed pixel data, or one embedded PNG with swappable palettes.
 * createFrameImages then turns a palette's frames into Images by decoding pixels and encoding them
 * as PNG. drawAnimation draws a built Image or a solid colour rectangle, or decodes pixels
 * straight to 4444 DirectGraphics pixels. Text is laid out by wrapText into static per-glyph
 * arrays, and drawText then draws each glyph as an animation.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite and bitmap-font renderer; indexed frames are rebuilt as PNG images or drawn as 4444 pixels
final class PngSprite {

    /**
     * DirectGraphics manipulation values, indexed by the 3-bit flip/rotate flags.
     */
    static int[] transformFlags = {
            0, 0x2000, 0x4000, 0x6000,
            0x010E, 0x205A, 0x405A, 0x005A
    };

    /**
     * Little-endian bit set from header bytes 2..5; the bits tested here are 0x2 (per-frame
     * origins), 0x1000 (animation table has no trailing block), 0x1000000 (palettes and pixel data
     * present), 0x2000000 (stored PNG checksums) and 0x20000000 (single embedded PNG).
     */
    private int flags;
    /**
     * Number of frames; every per-frame array below is this long, and a count of zero makes
     * parseHeader return before reading any palette or pixel block.
     */
    private int frameCount;

    /**
     * Origin of each frame inside its Image; allocated only under flag 0x2 and filled only for
     * frames whose kind byte is 0.
     */
    private byte[] originX;
    private byte[] originY;
    /**
     * A width byte of 0xFF marks a frame that drawAnimation never draws; its height stays 0 and
     * six header bytes are skipped instead.
     */
    private byte[] frameWidth;
    private byte[] frameHeight;

    /**
     * Null unless some frame has a non-zero kind byte; 2 means a solid rectangle in frameColors, 5
     * comes from a 0xFD byte, and 0 means indexed pixels.
     */
    private byte[] frameKinds;
    private int[] frameColors;

    /**
     * Per animation: how many 4-byte frame records it uses and the record index where they begin.
     */
    private byte[] animLengths;
    private short[] animStarts;

    /**
     * Lazily built by getBounds: four signed bytes (left, top, right, bottom) per animation plus a
     * flag byte saying the entry is filled.
     */
    private byte[] boundsCache;
    private byte[] boundsValid;

    /**
     * Four bytes per placed frame: frame index, signed x offset, signed y offset, flip bits (1
     * horizontal, 2 vertical).
     */
    private byte[] frameRecords;

    /**
     * Per layer: a flag byte and the index of the layer's first 5-byte tile record.
     */
    private byte[] layerFlags;
    private short[] tileStarts;

    /**
     * Five bytes per tile: animation index, a value returned by getTileIndex, signed x and y
     * offsets, and flip bits in the low nibble.
     */
    private byte[] tileData;

    /**
     * Per palette, encodePng writes xOffsets[p] as the PLTE chunk CRC and yOffsets[p] as the tRNS
     * chunk CRC instead of computing them.
     */
    private int[] xOffsets;
    private int[] yOffsets;
    /**
     * Per frame, encodePng uses these as the IHDR CRC, the zlib Adler-32 and the IDAT CRC.
     */
    private int[] frameCrcs;
    private int[] frameChecksums;
    private int[] frameDigests;

    /**
     * ARGB colours; the outer array always has 16 slots, so paletteCount above 16 fails inside
     * parseHeader's catch.
     */
    int[][] palettes;
    int paletteCount;
    int currentPalette;

    /**
     * Chooses how decodePixels and drawAnimation read pixelData: 0x27F1 run-length bytes, 0x1600
     * two 4-bit indices per byte, 0x400 four 2-bit indices per byte.
     */
    private short pixelFormat;
    private int indexMask;
    private int indexBits;
    /**
     * All frames' packed pixel bytes in frame order, or, under flag 0x20000000, the embedded PNG
     * bytes.
     */
    byte[] pixelData;
    /**
     * Start of each frame in pixelData, read back with & 0xFFFF so offsets up to 65535 work
     * despite the short type.
     */
    private short[] rowOffsets;
    /**
     * Indexed [palette][frame]; in embedded-PNG mode each palette row holds a single Image used
     * for every frame.
     */
    private Image[][] frameImages;
    /**
     * Scratch for drawAnimation's 4444 fallback; nothing here allocates it, so a caller must
     * assign one holding at least width*height entries of the largest frame.
     */
    static short[] shortPixels;

    // Shared scratch buffers
    private static int[] bounds = new int[4];
    /**
     * Shared by all instances; decodePixels overwrites it on each call, so a frame's width*height
     * must not exceed its length.
     */
    static byte[] decodeBuffer = new byte[40960];

    /**
     * Reads the whole resource in one pass; pos must point at the start of the 8-byte header,
     * because fields are also read at absolute offsets 2..7. All counts and multi-byte values are
     * little-endian. Any exception, such as running off the end of data, is swallowed, leaving
     * fields filled up to that point.
     */
    final void parseHeader(byte[] data, int pos) {
        try {
            // Header fields are read at fixed offsets 2..7; the cursor skips the 8-byte header
            flags = (data[2] & 0xFF) + ((data[3] & 0xFF) << 8)
                    + ((data[4] & 0xFF) << 16) + ((data[5] & 0xFF) << 24);
            frameCount = (data[6] & 0xFF) + ((data[7] & 0xFF) << 8);
            pos += 8;
            if (frameCount > 0) {
                // Origin arrays exist only under flag 0x2, but later reads are limited to frames
                // whose kind byte is 0.
                if ((flags & 0x2) != 0) {
                    originX = new byte[frameCount];
                    originY = new byte[frameCount];
                }
                frameWidth = new byte[frameCount];
                frameHeight = new byte[frameCount];
                int i = 0;
                while (i < frameCount) {
                    boolean isTransparent = false;
                    boolean hasColor = false;
                    // Kind byte 0 is an ordinary indexed frame; any non-zero value allocates
                    // frameKinds, though only 0xFE and 0xFD set a kind.
                    if ((data[pos] & 0xFF) == 0) {
                        isTransparent = true;
                    } else {
                        if (frameKinds == null) {
                            frameKinds = new byte[frameCount];
                            frameColors = new int[frameCount];
                        }
                        if ((data[pos] & 0xFF) == 0xFE) {
                            frameKinds[i] = 2;
                            hasColor = true;
                        }
                        if ((data[pos] & 0xFF) == 0xFD) {
                            frameKinds[i] = 5;
                        }
                    }
                    pos++;
                    // Solid-colour frames carry a 4-byte ARGB colour right after the kind byte.
                    if (hasColor) {
                        frameColors[i] = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)
                                + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
                    }
                    if ((flags & 0x2) != 0 && isTransparent) {
                        originX[i] = data[pos++];
                        originY[i] = data[pos++];
                    }
                    frameWidth[i] = data[pos++];
                    // A 0xFF width is followed by six bytes that are skipped without reading, so
                    // the frame keeps height 0.
                    if (frameWidth[i] == (byte) 0xFF) {
                        pos += 6;
                    } else {
                        frameHeight[i] = data[pos++];
                    }
                    i++;
                }
            }
            // Frame-record count; each record is 4 bytes, so 3 records copy 12 bytes.
            int len = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            if (len > 0) {
                frameRecords = new byte[len << 2];
                System.arraycopy(data, pos, frameRecords, 0, frameRecords.length);
                pos += frameRecords.length;
            }
            // Animation table: four bytes per entry (length, one skipped byte, 16-bit start
            // record).
            len = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            if (len > 0) {
                animLengths = new byte[len];
                animStarts = new short[len];
                int i = 0;
                while (i < len) {
                    animLengths[i] = data[pos++];
                    pos++;
                    animStarts[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    i++;
                }
                // Without flag 0x1000 a second block of four bytes per animation follows and is
                // skipped unread.
                if ((flags & 0x1000) == 0) {
                    pos += len << 2;
                }
            }
            // Tile count, five bytes per tile, copied verbatim.
            len = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            if (len > 0) {
                tileData = new byte[len * 5];
                System.arraycopy(data, pos, tileData, 0, tileData.length);
                pos += tileData.length;
            }
            // Layer table, laid out like the animation table: flag byte, skipped byte, 16-bit
            // first-tile index.
            len = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            if (len > 0) {
                layerFlags = new byte[len];
                tileStarts = new short[len];
                int i = 0;
                while (i < len) {
                    layerFlags[i] = data[pos++];
                    pos++;
                    tileStarts[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    i++;
                }
            }
            if (frameCount <= 0) {
                return;
            }
            // Palette and pixel block: a 16-bit palette format, palette count, colour count (0
            // means 256), the palettes, then the pixel format.
            if ((flags & 0x1000000) != 0) {
                short format = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                paletteCount = data[pos++] & 0xFF;
                int colorCount;
                if ((colorCount = data[pos++] & 0xFF) == 0) {
                    colorCount = 256;
                }
                palettes = new int[16][];
                int i = 0;
                while (i < paletteCount) {
                    palettes[i] = new int[colorCount];
                    // Only the 0x4444 format is decoded here; example 0xF80A expands to ARGB
                    // 0xFF8800AA, each nibble copied into both halves of its byte.
                    if (format == 0x4444) {
                        int j = 0;
                        while (j < colorCount) {
                            int val = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                            // Expand each 4-bit ARGB channel to 8 bits
                            palettes[i][j] = ((val & 0xF000) << 16)
                                    | ((val & 0xF000) << 12)
                                    | ((val & 0x0F00) << 12)
                                    | ((val & 0x0F00) << 8)
                                    | ((val & 0x00F0) << 8)
                                    | ((val & 0x00F0) << 4)
                                    | ((val & 0x000F) << 4)
                                    | (val & 0x000F);
                            j++;
                        }
                    }
                    i++;
                }
                pixelFormat = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                // Finds the bit width needed for colorCount indices: 16 colours gives count 15,
                // four shifts, indexMask 15 and indexBits 4; 256 colours gives 255 and 8.
                if (pixelFormat == 0x64F0) {
                    int count = colorCount - 1;
                    indexMask = 1;
                    indexBits = 0;
                    while (count != 0) {
                        count >>= 1;
                        indexMask <<= 1;
                        indexBits++;
                    }
                    indexMask--;
                }
                if (frameCount > 0) {
                    // Pass one walks the 2-byte length prefixes without moving pos to size
                    // pixelData and record each frame's offset; pass two copies the bytes.
                    rowOffsets = new short[frameCount];
                    int totalBytes = 0;
                    int savedPos = pos;
                    i = 0;
                    while (i < frameCount) {
                        int rowLen = (data[savedPos] & 0xFF) + ((data[savedPos + 1] & 0xFF) << 8);
                        savedPos += 2 + rowLen;
                        rowOffsets[i++] = (short) totalBytes;
                        totalBytes += rowLen;
                    }
                    while (i < frameCount) {
                        rowOffsets[i++] = -1;
                    }
                    // Frames with lengths 10 and 6 get offsets 0 and 10 and a 16-byte pixelData.
                    pixelData = new byte[totalBytes];
                    i = 0;
                    while (i < frameCount) {
                        int rowLen = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
                        pos += 2;
                        if (rowOffsets[i] != -1) {
                            System.arraycopy(data, pos,
                                    pixelData, rowOffsets[i] & 0xFFFF, rowLen);
                        }
                        pos += rowLen;
                        i++;
                    }
                    // Stored checksums: two per-palette tables, then three per-frame tables, each
                    // entry 4 bytes, read in this exact order.
                    if ((flags & 0x2000000) != 0) {
                        xOffsets = new int[paletteCount];
                        yOffsets = new int[paletteCount];
                        frameCrcs = new int[frameCount];
                        frameChecksums = new int[frameCount];
                        frameDigests = new int[frameCount];
                        i = 0;
                        while (i < paletteCount) {
                            xOffsets[i] = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)
                                    + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
                            i++;
                        }
                        i = 0;
                        while (i < paletteCount) {
                            yOffsets[i] = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)
                                    + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
                            i++;
                        }
                        i = 0;
                        while (i < frameCount) {
                            frameCrcs[i] = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)
                                    + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
                            i++;
                        }
                        i = 0;
                        while (i < frameCount) {
                            frameChecksums[i] = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)
                                    + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
                            i++;
                        }
                        i = 0;
                        while (i < frameCount) {
                            frameDigests[i] = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)
                                    + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
                            i++;
                        }
                    }
                }
            }
            // Embedded-PNG mode: one PNG of len bytes, followed by per-palette replacement PLTE
            // and tRNS chunk bodies, each with its 4-byte CRC.
            if ((flags & 0x20000000) != 0) {
                len = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                int chunkStart = pos;
                pixelData = new byte[len];
                System.arraycopy(data, pos, pixelData, 0, len);
                pos += len;
                paletteCount = data[pos++] & 0xFF;
                int colorCount;
                if ((colorCount = data[pos++] & 0xFF) == 0) {
                    colorCount = 256;
                }
                // For 16 colours a chunk is 16*3+4 = 52 PLTE bytes plus 16+4 = 20 tRNS bytes, 72
                // per palette.
                int chunkLen = colorCount * 3 + 4 + colorCount + 4;
                byte[] flags2 = new byte[paletteCount * chunkLen];
                System.arraycopy(data, pos, flags2, 0, paletteCount * chunkLen);
                int rgbLen = colorCount * 3 + 4;
                int alphaLen = colorCount + 4;
                frameImages = new Image[paletteCount][];
                int i = 0;
                // The PLTE body starts 41 bytes into the PNG: 8 signature bytes, 25 for the IHDR
                // chunk (4 length, 4 type, 13 data, 4 CRC), then 8 for PLTE's length and type. The
                // patch writes into the caller's data array.
                while (i < paletteCount) {
                    // Patch this palette's PLTE and tRNS bodies into the embedded PNG, then decode it
                    System.arraycopy(flags2, i * (rgbLen + alphaLen),
                            data, chunkStart + 41, rgbLen);
                    // The tRNS body sits after the PLTE body with its CRC (rgbLen) and the tRNS
                    // length and type (8 bytes), so the embedded PNG must have IHDR, PLTE and tRNS
                    // in that order and sizes.
                    System.arraycopy(flags2, i * (rgbLen + alphaLen) + rgbLen,
                            data, rgbLen + 41 + 8 + chunkStart, alphaLen);
                    frameImages[i] = new Image[1];
                    // Each palette's Image is decoded right after its patch, so later patches do
                    // not change earlier Images.
                    frameImages[i][0] = Image.createImage(data, chunkStart, len);
                    i++;
                }
            }
        } catch (Exception e) {
            // Silently ignore parsing errors
        }
    }

    /**
     * Builds one PNG-backed image per frame for the given palette.
     */
    final void createFrameImages(int palette, int reserved1, int reserved2, int reserved3) {
        // Embedded-PNG mode already built its Images in parseHeader, and a resource without frames
        // has nothing to encode.
        if ((flags & 0x20000000) != 0) {
            return;
        }
        if (frameCount == 0) {
            return;
        }
        int last = frameCount - 1;
        // palette must be below paletteCount, which sizes this array on first use.
        if (frameImages == null) {
            frameImages = new Image[paletteCount][];
        }
        if (frameImages[palette] == null) {
            frameImages[palette] = new Image[frameCount];
        }
        // currentPalette is switched while encoding and restored afterwards, so the caller's
        // drawing palette is unchanged.
        int previousPalette = currentPalette;
        currentPalette = palette;
        for (int i = 0; i <= last; i++) {
            // Only indexed frames with a non-zero size become Images; solid-colour frames stay
            // null and are filled as rectangles when drawn.
            if (frameKinds == null || frameKinds[i] == 0) {
                int w = frameWidth[i] & 0xFF;
                int h = frameHeight[i] & 0xFF;
                if (w > 0 && h > 0) {
                    byte[] pixels = decodePixels(i);
                    // decodePixels and encodePng both return shared static buffers, and
                    // createImage must consume outPos bytes before the next frame overwrites them.
                    // Stored checksums are used when loaded.
                    frameImages[palette][i] = Image.createImage(
                            encodePng(palettes[palette], false, palette, pixels, w, h, false, i), 0, outPos);
                }
            }
        }
        currentPalette = previousPalette;
    }

    /**
     * Drops the parse-time data; createFrameImages needs palettes and pixelData, so it must run
     * for every needed palette first. outBuffer is static, so this also frees the encoder buffer
     * for all instances; encodePng reallocates it lazily.
     */
    final void releaseData() {
        palettes = null;
        pixelData = null;
        rowOffsets = null;
        xOffsets = null;
        frameCrcs = null;
        frameDigests = null;
        frameChecksums = null;
        yOffsets = null;
        outBuffer = null;
    }

    /**
     * Returns byte 1 of the tile's 5-byte record, the tile found tileStarts[layer] records plus
     * tile into tileData.
     */
    final int getTileIndex(int layer, int tile) {
        return tileData[(tileStarts[layer] + tile) * 5 + 1] & 0xFF;
    }

    final int getLayerFlag(int layer) {
        return layerFlags[layer] & 0xFF;
    }

    /**
     * Later draws use this palette both for built Images and for the per-pixel fallback.
     */
    final void setPalette(int idx) {
        currentPalette = idx;
    }

    final void setCurrentPalette(int idx) {
        currentPalette = idx;
    }

    /**
     * Draws text at position (x, y) with specified alignment.
     */
    final void drawText(Graphics g, String text, int x, int y, int align) {
        // Fills the static glyph arrays, maxLineWidth and totalHeight; they are shared by all
        // instances, so measuring and drawing must not interleave with another text call.
        measureText(text, 0, text.length());
        // Alignment bits follow the MIDP Graphics anchors: 8 right and 1 horizontal centre shift
        // x; 32 bottom and 2 vertical centre shift y, otherwise left/top.
        if ((align & 0x8) != 0) {
            x -= maxLineWidth;
        } else if ((align & 0x1) != 0) {
            x -= maxLineWidth >> 1;
        }
        if ((align & 0x20) != 0) {
            y -= totalHeight;
        } else if ((align & 0x2) != 0) {
            y -= totalHeight >> 1;
        }
        int i = 0;
        while (i < charCount) {
            // A 0xFF entry is a palette escape whose next entry is the palette number: non-zero
            // remembers the current palette and switches, zero restores the remembered one.
            if ((charGlyphs[i] & 0xFF) == 0xFF) {
                i++;
                if (charGlyphs[i] != 0) {
                    savedPalette = currentPalette;
                    currentPalette = charGlyphs[i];
                } else {
                    currentPalette = savedPalette;
                }
            } else {
                // Each glyph is an animation index, drawn at its measured offset without flipping.
                drawAnimation(g, charGlyphs[i] & 0xFF, x + charX[i], y + charY[i], 0);
            }
            i++;
        }
    }

    /**
     * Results of the last wrapText call, static and therefore shared across instances.
     */
    static int maxLineWidth;
    static int totalHeight;

    /**
     * Draws multi-line text with alignment.
     * Wrapper around drawText() that handles newlines by splitting text.
     */
    final void drawMultilineText(Graphics g, String text, int x, int y, int align) {
        // Splits on '\n', draws each line with drawText, and aligns the whole block vertically
        // before the lines are placed.
        int lineCount = 0;
        int textLen = text.length();
        // Room for 100 line ends, so at most 99 newlines; one more raises
        // ArrayIndexOutOfBoundsException.
        int[] lineBreaks = new int[100];
        int pos = 0;
        while (pos < textLen) {
            if (text.charAt(pos) == '\n') {
                lineBreaks[lineCount++] = pos;
            }
            pos++;
        }
        lineBreaks[lineCount++] = textLen;
        short lineHeight = lineMetrics[2];
        short lineSpacing = lineMetrics[1];
        // Three lines of height 10 with spacing 2 give 3*10 + 2*2 = 34.
        int blockHeight = lineHeight * lineCount + lineSpacing * (lineCount - 1);
        if ((align & 0x20) != 0) {
            y -= blockHeight;
        } else if ((align & 0x2) != 0) {
            y -= blockHeight >> 1;
        }
        // Each line is drawn top-anchored (0x10) while keeping the caller's horizontal bits (mask
        // 0xD), so each line is aligned on its own width.
        int saveAlign = 0x10 | (align & 0xD);
        int i = 0;
        while (i < lineCount) {
            // lineStart and lineEnd hold the current line's range in text during the loop and are
            // reset to -1 afterwards.
            lineStart = i > 0 ? lineBreaks[i - 1] + 1 : 0;
            lineEnd = lineBreaks[i];
            drawText(g, text.substring(lineStart, lineEnd),
                    x, y + i * (lineHeight + lineSpacing),
                    saveAlign);
            i++;
        }
        lineStart = -1;
        lineEnd = -1;
    }

    final void drawAlignedText(Graphics g, String str, int x, int y, int align) {
        drawText(g, str, x, y, align);
    }

    /**
     * The tile's record supplies the animation, an offset added to x and y, and the flip bits
     * passed to drawAnimation.
     */
    final void drawTile(Graphics g, int layer, int tileIdx, int x, int y) {
        int base = (tileStarts[layer] + tileIdx) * 5;
        drawAnimation(g, tileData[base] & 0xFF,
                x + tileData[base + 2], y + tileData[base + 3],
                0 ^ (tileData[base + 4] & 0xF));
    }

    final void paintTile(Graphics g, int layer, int tileIdx, int x, int y) {
        drawTile(g, layer, tileIdx, x, y);
    }

    final void drawFrames(Graphics g, int anim, int x, int y) {
        drawAnimation(g, anim, x, y, 0);
    }

    /**
     * Draws animation frames with specified flip flags.
     */
    final void drawAnimation(Graphics g, int anim, int x, int y, int flipFlags) {
        // Draws every frame record of the animation in order with the current palette; flipFlags
        // bit 1 mirrors horizontally, bit 2 vertically.
        int count = animLengths[anim] & 0xFF;
        for (int i = 0; i < count; i++) {
            int pos = (animStarts[anim] + i) << 2;
            int flipBit = frameRecords[pos + 3] & 0xFF;
            int frameIdx = frameRecords[pos] & 0xFF;
            // Flipping mirrors the placement around x: with x 100, width 10 and offset 3, the
            // frame spans 103..112 unflipped and 87..96 flipped.
            int drawX = (flipFlags & 0x1) != 0
                    ? x - (frameWidth[frameIdx] & 0xFF) - frameRecords[pos + 1]
                    : x + frameRecords[pos + 1];
            int drawY = (flipFlags & 0x2) != 0
                    ? y - (frameHeight[frameIdx] & 0xFF) - frameRecords[pos + 2]
                    : y + frameRecords[pos + 2];
            // The record's own flip bits are XORed with the caller's, so a pre-mirrored record
            // flipped again is drawn unmirrored.
            int combinedFlip = flipFlags ^ (flipBit & 0xF);

            int frameW = frameWidth[frameIdx] & 0xFF;
            int frameH = frameHeight[frameIdx] & 0xFF;
            // Frames stored with width 0xFF are never drawn; the others are skipped when wholly
            // outside the clip rectangle, with touching edges still counted as overlap.
            if (frameW != 0xFF) {
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();
                if (drawX + frameW >= clipX && drawY + frameH >= clipY
                        && drawX < clipX + clipW && drawY < clipY + clipH) {
                    Image img = null;
                    // Embedded-PNG mode always uses the palette's one Image; otherwise an Image
                    // exists only after createFrameImages for this palette.
                    if ((flags & 0x20000000) != 0) {
                        img = frameImages[currentPalette][0];
                    } else if (frameImages != null && frameImages[currentPalette] != null) {
                        img = frameImages[currentPalette][frameIdx];
                    }
                    if (img == null) {
                        // Without an Image, solid-colour frames are filled, and indexed frames are
                        // decoded to 4444 pixels from pixelData when still loaded.
                        if (frameKinds != null && frameKinds[frameIdx] == 2) {
                            g.setColor(frameColors[frameIdx]);
                            g.fillRect(drawX, drawY, frameW, frameH);
                        } else {
                            short[] buf = shortPixels;
                            if (pixelData != null && rowOffsets != null) {
                                int w = frameWidth[frameIdx] & 0xFF;
                                int h = frameHeight[frameIdx] & 0xFF;
                                int[] pal = palettes[currentPalette];
                                if (pal != null) {
                                    byte[] rawData = pixelData;
                                    int srcPos = rowOffsets[frameIdx] & 0xFFFF;
                                    int dstPos = 0;
                                    int limit = dstPos + w * h;
                                    int count2;
                                    // Run-length format: a byte above 0x7F is a run of (byte -
                                    // 128) copies of the next byte's colour, so 0x83 0x05 gives
                                    // three pixels of index 5; smaller bytes are literal indices.
                                    if (pixelFormat == 0x27F1) {
                                        while (dstPos < limit) {
                                            if ((count2 = rawData[srcPos++] & 0xFF) > 0x7F) {
                                                short color = packColor(pal[rawData[srcPos++] & 0xFF]);
                                                count2 -= 128;
                                                while (count2-- > 0) {
                                                    buf[dstPos++] = color;
                                                }
                                            } else {
                                                buf[dstPos++] = packColor(pal[count2]);
                                            }
                                        }
                                    } else if (pixelFormat == 0x1600) {
                                        // Two pixels per byte, high nibble first.
                                        while (dstPos < limit) {
                                            buf[dstPos++] = packColor(pal[(rawData[srcPos] >> 4) & 0xF]);
                                            buf[dstPos++] = packColor(pal[rawData[srcPos] & 0xF]);
                                            srcPos++;
                                        }
                                    } else if (pixelFormat == 0x400) {
                                        // Four pixels per byte, most significant bit pair first.
                                        while (dstPos < limit) {
                                            buf[dstPos++] = packColor(pal[(rawData[srcPos] >> 6) & 0x3]);
                                            buf[dstPos++] = packColor(pal[(rawData[srcPos] >> 4) & 0x3]);
                                            buf[dstPos++] = packColor(pal[(rawData[srcPos] >> 2) & 0x3]);
                                            buf[dstPos++] = packColor(pal[rawData[srcPos] & 0x3]);
                                            srcPos++;
                                        }
                                    }
                                } else {
                                    buf = null;
                                }
                            } else {
                                buf = null;
                            }
                            if (buf != null) {
                                // drawPixels gets the frame width as scan length and uses
                                // transformFlags, indexed by the low three flip bits, for
                                // mirroring.
                                DirectUtils.getDirectGraphics(g).drawPixels(buf, true, 0,
                                        frameW, drawX, drawY, frameW, frameH,
                                        transformFlags[combinedFlip & 0x7], 4444);
                            }
                        }
                    } else {
                        int sX = 0;
                        int sY = 0;
                        int sW = 0;
                        int sH = 0;
                        // With origins, the Image is larger than the frame: the clip is narrowed
                        // to the frame rectangle and the Image is shifted back by the origin, then
                        // the clip is restored.
                        if ((flags & 0x2) != 0) {
                            int originXVal = originX[frameIdx];
                            int originYVal = originY[frameIdx];
                            int imgW = img.getWidth();
                            int imgH = img.getHeight();
                            // A flipped Image has its origin mirrored: Image width 64, origin 10
                            // and frame width 16 give 64 - 10 - 16 = 38.
                            if ((combinedFlip & 1) != 0) {
                                originXVal = imgW - originXVal - frameW;
                            }
                            if ((combinedFlip & 2) != 0) {
                                originYVal = imgH - originYVal - frameH;
                            }
                            sX = g.getClipX();
                            sY = g.getClipY();
                            sW = g.getClipWidth();
                            sH = g.getClipHeight();
                            g.clipRect(drawX, drawY, frameW, frameH);
                            drawX -= originXVal;
                            drawY -= originYVal;
                        }
                        DirectUtils.getDirectGraphics(g).drawImage(img, drawX, drawY, 0, transformFlags[combinedFlip]);
                        if ((flags & 0x2) != 0) {
                            g.setClip(sX, sY, sW, sH);
                        }
                    }
                }
            }
        }
    }

    final int getFrameHeight(int anim) {
        return getHeight(anim);
    }

    /**
     * Height of the animation's cached bounding box, computed into the shared static scratch
     * array.
     */
    final int getHeight(int anim) {
        getBounds(bounds, anim, 0, 0, 0);
        return bounds[3] - bounds[1];
    }

    final int getOffsetX(int anim, int idx) {
        int pos = (animStarts[anim] + idx) << 2;
        return frameRecords[pos + 1];
    }

    final int getOffsetY(int anim, int idx) {
        int pos = (animStarts[anim] + idx) << 2;
        return frameRecords[pos + 2];
    }

    /**
     * Unions the rectangles of every frame in the animation and caches them; the cache keeps each
     * edge as a signed byte, so results are exact only for edges within -128..127. An empty
     * animation yields all zeros.
     */
    final void getBounds(int[] out, int anim, int a, int b, int flip) {
        if (boundsCache == null) {
            boundsCache = new byte[animLengths.length << 2];
            boundsValid = new byte[animLengths.length];
            for (int i = 0; i < boundsValid.length; i++) {
                boundsValid[i] = (byte) 0;
            }
        }
        if (boundsValid[anim] == (byte) 0) {
            int count = animLengths[anim] & 0xFF;
            if (count == 0) {
                out[0] = out[1] = out[2] = out[3] = 0;
            } else {
                // Frames (0,0)-(10,8) then (-4,2)-(6,12): minX moves to -4 and width grows to 14,
                // height grows to 12, giving (-4,0)-(10,12).
                getFrameBounds(out, anim, 0, 0, 0);
                int minX = out[0], minY = out[1];
                int maxW = out[2] - out[0], maxH = out[3] - out[1];
                for (int i = 1; i < count; i++) {
                    getFrameBounds(out, anim, i, 0, 0);
                    if (out[0] < minX) {
                        maxW += minX - out[0];
                        minX = out[0];
                    }
                    if (out[1] < minY) {
                        maxH += minY - out[1];
                        minY = out[1];
                    }
                    if (out[2] > minX + maxW) {
                        maxW = out[2] - minX;
                    }
                    if (out[3] > minY + maxH) {
                        maxH = out[3] - minY;
                    }
                }
                out[0] = minX;
                out[1] = minY;
                out[2] = out[0] + maxW;
                out[3] = out[1] + maxH;
            }
            // The cache is filled on the first call and served from it afterwards; nothing here
            // clears it.
            boundsCache[anim << 2] = (byte) out[0];
            boundsCache[(anim << 2) + 1] = (byte) out[1];
            boundsCache[(anim << 2) + 2] = (byte) out[2];
            boundsCache[(anim << 2) + 3] = (byte) out[3];
            boundsValid[anim] = (byte) 1;
            out[0] = out[0];
            out[1] = out[1];
            out[2] = out[2];
            out[3] = out[3];
        } else {
            out[0] = boundsCache[anim << 2];
            out[1] = boundsCache[(anim << 2) + 1];
            out[2] = boundsCache[(anim << 2) + 2];
            out[3] = boundsCache[(anim << 2) + 3];
        }
    }

    /**
     * Offset of the frame record inside the animation plus the referenced frame's width and
     * height.
     */
    private void getFrameBounds(int[] out, int anim, int idx, int a, int b) {
        out[0] = getOffsetX(anim, idx);
        out[1] = getOffsetY(anim, idx);
        int pos = (animStarts[anim] + idx) << 2;
        int frameIdx = frameRecords[pos] & 0xFF;
        int w = frameWidth[frameIdx] & 0xFF;
        pos = (animStarts[anim] + idx) << 2;
        frameIdx = frameRecords[pos] & 0xFF;
        int h = frameHeight[frameIdx] & 0xFF;
        out[2] = out[0] + w;
        out[3] = out[1] + h;
    }

    final int getRawWidth(int idx) {
        return frameWidth[idx] & 0xFF;
    }

    /**
     * Uses frame 1's height, so the resource needs at least two frames.
     */
    final int getDefaultHeight() {
        return frameHeight[1] & 0xFF;
    }

    final int getWidth(int anim) {
        int[] b = bounds;
        getBounds(b, anim, 0, 0, 0);
        return b[2] - b[0];
    }

    /**
     * Byte 0 (the animation index) of the first tile record of the layer.
     */
    final int getTileType(int layer) {
        int base = tileStarts[layer] * 5;
        return tileData[base] & 0xFF;
    }

    final void measureText(String text) {
        measureText(text, -1, -1);
    }

    final void measureText(String text, int a, int b) {
        wrapText(text, a, b, -1);
    }

    final String wrapText(String text, int maxWidth) {
        return wrapText(text, -1, -1, maxWidth);
    }

    /**
     * Per-glyph layout from the last wrapText: x, y and animation index or escape byte; 260
     * entries shared by all instances.
     */
    private static int[] charX = new int[260];
    private static int[] charY = new int[260];
    private static byte[] charGlyphs = new byte[260];

    /**
     * charWidths maps a character code to the animation index that draws it; lineMetrics holds
     * extra glyph advance [0], line spacing [1], line height [2] and space width [3].
     */
    short[] charWidths;
    short[] lineMetrics;

    private static int charCount;

    final int getLineSpacing() { return lineMetrics[1]; }
    final int getLineHeight() { return lineMetrics[2]; }

    /**
     * Measures text dimensions without rendering.
     * Calculates character positions, width, height, and breaks lines at spaces
     * when a positive wrap width is given.
     */
    final String wrapText(String text, int a, int b, int wrapWidth) {
        // Lays out text[a..b) (negative a and b mean the whole string), recording each glyph's
        // position and animation and updating maxLineWidth and totalHeight. With wrapWidth above 0
        // it also replaces spaces by '\n' in the returned copy; glyph positions already recorded
        // keep their unbroken coordinates, so drawing goes through drawMultilineText, which
        // measures each line again.
        StringBuffer result = new StringBuffer(text);
        maxLineWidth = 0;
        totalHeight = 0;
        int lineWidth = 0;
        int charCnt = 0;
        int[] scratch = new int[4];
        int i = a < 0 ? 0 : a;
        b = b < 0 ? text.length() : b;
        int lastBreakPos = i;
        int nextLineStart = i;
        int prevLineWidth = 0;
        while (i < b) {
            char c = text.charAt(i);
            // Character 0xA5 is dropped completely: no glyph and no width.
            if ((c & 0xFFFF) != 0xA5) {
                if (c > 32) {
                    // Lowercase ASCII folds to uppercase, so charWidths needs only capital
                    // letters.
                    if (c >= 'a' && c <= 'z') {
                        c -= ' ';
                    }
                    // A few codes are remapped or kept before lookup; any other code past the end
                    // of charWidths becomes '?'.
                    if (c == 8482) {
                        c = '\244';
                    } else if (c != 1025 && (c < 1040 || c > 1071)) {
                        if (c == 8217) {
                            c = '\'';
                        } else if (c >= charWidths.length) {
                            c = '?';
                        }
                    }
                    int w = charWidths[c] & 0xFF;
                    // The glyph arrays hold 260 entries; on overflow the message is printed and
                    // measuring stops, keeping the glyphs already recorded.
                    if (charCnt >= charX.length) {
                        System.err.println("java.lang.ArrayIndexOutOfBoundsException: "
                                + charX.length);
                        System.err.println(text);
                        i = b;
                    } else {
                        charX[charCnt] = lineWidth;
                        charY[charCnt] = totalHeight;
                        charGlyphs[charCnt] = (byte) w;
                        charCnt++;
                        // A backslash and the following digit form a palette escape. It is stored
                        // as 0xFF followed by (digit - '0') and takes no width. A trailing
                        // backslash is an ordinary glyph.
                        if (text.charAt(i) == '\\' && i + 1 < b) {
                            // The escape entry replaces the glyph just stored, so a backslash and
                            // its digit use two slots and add no width.
                            charGlyphs[charCnt - 1] = (byte) -1;
                            i++;
                            charGlyphs[charCnt++] = (byte) (text.charAt(i) - '0');
                        } else if (fixedAdvance != -1) {
                            lineWidth += fixedAdvance + lineMetrics[0];
                        } else {
                            getBounds(scratch, w, 0, 0, 0);
                            lineWidth += scratch[2] - scratch[0] + lineMetrics[0];
                        }
                    }
                } else if (c == 32) {
                    // Without wrapping a space only adds the space width.
                    if (wrapWidth <= 0) {
                        lineWidth += lineMetrics[3];
                    } else {
                        // When the line has reached the wrap width at this space, the break goes
                        // at the previous space if one lies inside this line, otherwise at this
                        // space.
                        if (lineWidth + 1 >= wrapWidth) {
                            int brokenWidth;
                            // Example: wrap 50, space width 4; a space at width 30 leaves 34
                            // pending, the next word reaches 54, and the next space turns the
                            // earlier one into '\n', giving a broken line of 34 and a new line of
                            // 20.
                            if (lastBreakPos > nextLineStart) {
                                result.setCharAt(lastBreakPos, '\n');
                                nextLineStart = lastBreakPos;
                                lastBreakPos = i;
                                brokenWidth = prevLineWidth;
                                lineWidth -= brokenWidth;
                            } else {
                                lastBreakPos = i;
                                result.setCharAt(lastBreakPos, '\n');
                                nextLineStart = lastBreakPos;
                                brokenWidth = lineWidth;
                                lineWidth = 0;
                            }
                            if (brokenWidth > maxLineWidth) {
                                maxLineWidth = brokenWidth;
                            }
                            // Each break adds one line spacing plus one line height.
                            totalHeight += lineMetrics[1] + lineMetrics[2];
                        } else {
                            // Below the limit this space becomes the pending break point, and the
                            // width at it is kept in prevLineWidth.
                            lineWidth += lineMetrics[3];
                            nextLineStart = lastBreakPos;
                            lastBreakPos = i;
                        }
                        prevLineWidth = lineWidth;
                    }
                } else if (c == 10) {
                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }
                    lineWidth = 0;
                    totalHeight += lineMetrics[1] + lineMetrics[2];
                }
            }
            i++;
        }
        // The last line may overflow with no following space, so the pending space is broken here.
        if (wrapWidth > 0 && lineWidth > wrapWidth && lastBreakPos > nextLineStart) {
            result.setCharAt(lastBreakPos, '\n');
            lineWidth -= prevLineWidth;
            if (prevLineWidth > maxLineWidth) {
                maxLineWidth = prevLineWidth;
            }
            totalHeight += lineMetrics[1] + lineMetrics[2];
        }
        if (lineWidth > maxLineWidth) {
            maxLineWidth = lineWidth;
        }
        // The extra advance added after the last glyph of the widest line is removed.
        if (maxLineWidth > 0) {
            maxLineWidth -= lineMetrics[0];
        }
        // The last line adds its height without spacing: two lines of height 10 and spacing 2
        // measure 12 + 10 = 22.
        totalHeight += lineMetrics[2];
        charCount = charCnt;
        return result.toString();
    }

    /**
     * When not -1, a fixed advance for every glyph in wrapText instead of each glyph's measured
     * width.
     */
    static int fixedAdvance = -1;

    private static int lineStart = -1;
    private static int lineEnd = -1;

    /**
     * Palette remembered by the last non-zero escape in drawText and restored by a zero escape.
     */
    private int savedPalette;

    /**
     * Fills a triangle with one-pixel fillRect strips, scanning along the shorter extent to need
     * fewer calls: rows when the height is smaller, columns otherwise.
     */
    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        if (Math.max(Math.max(y1, y2), y3) - Math.min(Math.min(y1, y2), y3)
                < Math.max(Math.max(x1, x2), x3) - Math.min(Math.min(x1, x2), x3)) {
            // Three compare-and-swap steps order the vertices by y, keeping each vertex's x with
            // its y.
            if (y3 < y2) {
                int tmp = x2;
                x2 = x3;
                x3 = tmp;
                tmp = y2;
                y2 = y3;
                y3 = tmp;
            }
            if (y2 < y1) {
                int tmp = x1;
                x1 = x2;
                x2 = tmp;
                tmp = y1;
                y1 = y2;
                y2 = tmp;
            }
            if (y3 < y2) {
                int tmp = x2;
                x2 = x3;
                x3 = tmp;
                tmp = y2;
                y2 = y3;
                y3 = tmp;
            }
            int dy12 = y2 - y1;
            int dy23 = y3 - y2;
            int dy13 = y3 - y1;
            int dx12 = x2 - x1;
            int dx23 = x3 - x2;
            int dx13 = x3 - x1;
            // Upper part, y1 to y2: interpolates the 1-2 and 1-3 edges, using the far x when an
            // edge is horizontal to avoid dividing by zero.
            for (int y = y1; y <= y2; y++) {
                int dy = y - y1;
                int lx = dy12 == 0 ? x1 + dx12 : x1 + dy * dx12 / dy12;
                int rx = dy13 == 0 ? x1 + dx13 : x1 + dy * dx13 / dy13;
                // Spans include both end points, so left 3 and right 7 give width 5 starting at 3;
                // the integer division truncates toward zero.
                int w = Math.abs(lx - rx) + 1;
                lx = Math.min(lx, rx);
                rx = w;
                g.fillRect(lx, y, rx, 1);
            }
            // Lower part runs from y3 up to just below y2; it runs only when y3 > y2, so dy23 and
            // dy13 are positive.
            for (int y = y3; y > y2; y--) {
                int dy = y - y3;
                int lx = x3 + dy * dx23 / dy23;
                int rx = x3 + dy * dx13 / dy13;
                int w = Math.abs(lx - rx) + 1;
                lx = Math.min(lx, rx);
                rx = w;
                g.fillRect(lx, y, rx, 1);
            }
        } else {
            // Same method with x and y swapped, filling one-pixel columns.
            if (x3 < x2) {
                int tmp = x2;
                x2 = x3;
                x3 = tmp;
                tmp = y2;
                y2 = y3;
                y3 = tmp;
            }
            if (x2 < x1) {
                int tmp = x1;
                x1 = x2;
                x2 = tmp;
                tmp = y1;
                y1 = y2;
                y2 = tmp;
            }
            if (x3 < x2) {
                int tmp = x2;
                x2 = x3;
                x3 = tmp;
                tmp = y2;
                y2 = y3;
                y3 = tmp;
            }
            int dy12 = y2 - y1;
            int dy23 = y3 - y2;
            int dy13 = y3 - y1;
            int dx12 = x2 - x1;
            int dx23 = x3 - x2;
            int dx13 = x3 - x1;
            for (int x = x1; x <= x2; x++) {
                int dx = x - x1;
                int ly = dx12 == 0 ? y1 + dy12 : y1 + dx * dy12 / dx12;
                int ry = dx13 == 0 ? y1 + dy13 : y1 + dx * dy13 / dx13;
                int h = Math.abs(ly - ry) + 1;
                ly = Math.min(ly, ry);
                ry = h;
                g.fillRect(x, ly, 1, ry);
            }
            for (int x = x3; x > x2; x--) {
                int dx = x - x3;
                int ly = y3 + dx * dy23 / dx23;
                int ry = y3 + dx * dy13 / dx13;
                int h = Math.abs(ly - ry) + 1;
                ly = Math.min(ly, ry);
                ry = h;
                g.fillRect(x, ly, 1, ry);
            }
        }
    }

    /**
     * CRC-32 lookup table, built on the first encodePng call.
     */
    private static int[] crcTable = null;

    private static byte[] pngSignature = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};

    private static byte[] ihdrType = {73, 72, 68, 82};
    private static byte[] plteType = {80, 76, 84, 69};
    private static byte[] trnsType = {116, 82, 78, 83};
    private static byte[] idatType = {73, 68, 65, 84};
    private static byte[] iendType = {73, 69, 78, 68};

    /**
     * Fixed byte sequences of PNG chunks; the two 13-byte tables differ only in their ninth byte.
     */
    private static byte[] trns0 = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
    private static byte[] trnsFF = {0, 0, 0, 1, 116, 82, 78, 83, -1, 64, -26, -40, 102};

    private static byte[] ihdrSuffix = {8, 3, 0, 0, 0};
    private static byte[] iendChunk = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    /**
     * Encoder output shared by all instances; valid data runs from 0 to outPos after encodePng.
     */
    private static byte[] outBuffer;
    static int outPos;

    private static void writeBytes(byte[] src) {
        System.arraycopy(src, 0, outBuffer, outPos, src.length);
        outPos += src.length;
    }

    /**
     * PNG stores integers big-endian: 0x00000010 becomes 00 00 00 10.
     */
    private static void writeInt(int val) {
        outBuffer[outPos++] = (byte) (val >> 24);
        outBuffer[outPos++] = (byte) (val >> 16);
        outBuffer[outPos++] = (byte) (val >> 8);
        outBuffer[outPos++] = (byte) val;
    }

    private static int dataStart;

    /**
     * Writes the length and type and marks where the type starts, because the chunk CRC covers
     * type and data but not the length.
     */
    private static void writeChunk(byte[] type, int len) {
        writeInt(len);
        dataStart = outPos;
        writeBytes(type);
    }

    /**
     * Table-driven CRC-32 starting from all ones and inverted at the end, as PNG chunk CRCs
     * require.
     */
    private static int computeCrc(byte[] data, int pos, int len, int tableSelector) {
        int crc = -1;
        while (len-- != 0) {
            crc = crcTable[(crc ^ data[pos++]) & 0xFF] ^ (crc >>> 8);
        }
        return crc ^ -1;
    }

    /**
     * Generates PNG image data from raw pixel data.
     * Used to convert decoded pixel arrays back to PNG format for Image.createImage().
     * Stored chunk checksums are used unless forceChecksum is set or none were loaded.
     */
    public final byte[] encodePng(int[] palette, boolean forceCrc, int paletteIdx,
                                  byte[] pixels, int width, int height,
                                  boolean forceChecksum, int frameIdx) {
        // Builds an 8-bit indexed PNG with PLTE and tRNS from one byte per pixel, with the image
        // data in one uncompressed deflate block. Stored checksums are written instead of computed
        // when loaded, unless forceChecksum is set, so they must match this exact encoding of the
        // same palette and frame.
        if (outBuffer == null) {
            outBuffer = new byte[40960];
        }
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 8; k > 0; k--) {
                    if ((c & 1) == 1) {
                        c = 0xEDB88320 ^ (c >>> 1);
                    } else {
                        c >>>= 1;
                    }
                }
                crcTable[n] = c;
            }
        }
        // Every call restarts at offset 0, overwriting the PNG returned by the previous call.
        outPos = 0;
        writeBytes(pngSignature);
        writeChunk(ihdrType, 13);
        writeInt(width);
        writeInt(height);
        writeBytes(ihdrSuffix);
        if (!forceChecksum && frameCrcs != null) {
            writeInt(frameCrcs[frameIdx]);
        } else {
            writeInt(computeCrc(outBuffer, dataStart, outPos - dataStart, 0));
        }
        // PLTE gets each colour's RGB bytes and tRNS its alpha byte, one per palette entry.
        writeChunk(plteType, palette.length * 3);
        for (int k = 0; k < palette.length; k++) {
            int rgb = palette[k];
            outBuffer[outPos++] = (byte) (rgb >>> 16);
            outBuffer[outPos++] = (byte) (rgb >>> 8);
            outBuffer[outPos++] = (byte) rgb;
        }
        if (xOffsets != null && paletteIdx >= 0) {
            writeInt(xOffsets[paletteIdx]);
        } else {
            writeInt(computeCrc(outBuffer, dataStart, outPos - dataStart, 0));
        }
        writeChunk(trnsType, palette.length);
        for (int k = 0; k < palette.length; k++) {
            outBuffer[outPos++] = (byte) (palette[k] >> 24);
        }
        if (yOffsets != null && paletteIdx >= 0) {
            writeInt(yOffsets[paletteIdx]);
        } else {
            writeInt(computeCrc(outBuffer, dataStart, outPos - dataStart, 0));
        }
        // Every row is preceded by a filter byte 0: a 16x16 frame gives 256 + 16 = 272 raw bytes.
        int totalIdat = width * height + height;
        // IDAT length is the raw bytes plus 11: 2 zlib header bytes, 1 block header, 4 LEN/NLEN
        // bytes and the 4-byte Adler-32, so 283 for 16x16.
        writeChunk(idatType, totalIdat + 11);
        // zlib header followed by a single stored (uncompressed) deflate block
        outBuffer[outPos++] = 0x78;
        outBuffer[outPos++] = (byte) 0x9C;
        // A stored block's length field is 16 bits, so width*height+height must stay below 65536,
        // and the whole PNG must fit the 40960-byte buffer.
        outBuffer[outPos++] = 1;
        outBuffer[outPos++] = (byte) totalIdat;
        outBuffer[outPos++] = (byte) (totalIdat >>> 8);
        // NLEN is the one's complement of LEN, stored little-endian as deflate requires.
        outBuffer[outPos++] = (byte) ~totalIdat;
        outBuffer[outPos++] = (byte) (~totalIdat >>> 8);
        int scanlineStart = outPos;
        for (int row = 0; row < height; row++) {
            outBuffer[outPos++] = 0;
            System.arraycopy(pixels, row * width, outBuffer, outPos, width);
            outPos += width;
        }
        long adler;
        // Adler-32 over the raw scanlines: s1 starts at 1, s2 sums the running s1, both modulo
        // 65521.
        if (forceChecksum || frameChecksums == null) {
            byte[] data = outBuffer;
            int pos = scanlineStart;
            int len = totalIdat;
            long s1 = 1L;
            long s2 = 0L;
            while (len-- > 0) {
                s1 += data[pos++] & 0xFF;
                s2 += s1;
                s1 %= 65521L;
                s2 %= 65521L;
            }
            adler = s2 << 16 | s1;
        } else {
            adler = frameChecksums[frameIdx];
        }
        writeInt((int) adler);
        // The IDAT CRC covers the whole chunk just written, including the Adler-32 trailer.
        if (!forceChecksum && frameDigests != null) {
            writeInt(frameDigests[frameIdx]);
        } else {
            writeInt(computeCrc(outBuffer, dataStart, outPos - dataStart, 0));
        }
        writeBytes(iendChunk);
        // Gives other threads a chance to run between the encodes that createFrameImages makes for
        // each frame.
        Thread.yield();
        return outBuffer;
    }

    /**
     * Decodes a frame's palette indices into the shared decode buffer.
     * Returns null when no pixel data is loaded.
     */
    private byte[] decodePixels(int frameIdx) {
        // Expands one frame to one palette index per byte in decodeBuffer, in row-major order.
        if (decodeBuffer == null) {
            decodeBuffer = new byte[40960];
        }
        if (pixelData == null || rowOffsets == null) {
            return null;
        }
        int w = frameWidth[frameIdx] & 0xFF;
        int h = frameHeight[frameIdx] & 0xFF;
        byte[] pixels = decodeBuffer;
        byte[] srcData = pixelData;
        int srcPos = rowOffsets[frameIdx] & 0xFFFF;
        int dstPos = 0;
        int total = w * h;
        int count;
        byte value;
        if (pixelFormat == 0x27F1) {
            while (dstPos < total) {
                // Run-length form: a negative byte v is a run of v + 128 copies of the next byte;
                // 0x83 is -125, a run of 3; non-negative bytes are literal indices.
                if ((value = (byte) srcData[srcPos++]) < 0) {
                    byte repeatVal = (byte) srcData[srcPos++];
                    count = value + 128;
                    while (count-- > 0) {
                        pixels[dstPos++] = repeatVal;
                    }
                } else {
                    pixels[dstPos++] = value;
                }
            }
        } else if (pixelFormat == 0x1600) {
            while (dstPos < total) {
                pixels[dstPos++] = (byte) ((srcData[srcPos] >> 4) & 0xF);
                pixels[dstPos++] = (byte) (srcData[srcPos] & 0xF);
                srcPos++;
            }
        } else if (pixelFormat == 0x400) {
            while (dstPos < total) {
                pixels[dstPos++] = (byte) ((srcData[srcPos] >> 6) & 0x3);
                pixels[dstPos++] = (byte) ((srcData[srcPos] >> 4) & 0x3);
                pixels[dstPos++] = (byte) ((srcData[srcPos] >> 2) & 0x3);
                pixels[dstPos++] = (byte) (srcData[srcPos] & 0x3);
                srcPos++;
            }
        }
        // Returns the shared buffer, so the result is valid only until the next decode.
        return pixels;
    }

    /**
     * Copies the non-zero pixels of each frame of an animation into an indexed output buffer.
     */
    final void blitFrames(byte[] output, int width, int height, int anim, int x, int y) {
        // Writes each frame's indices into a width-wide byte image at (x, y) plus the record
        // offsets, with index 0 left as transparent. Only the horizontal flip bit is applied, by
        // reversing rows in the decode buffer; offsets are not mirrored.
        int count = animLengths[anim] & 0xFF;
        for (int i = 0; i < count; i++) {
            int pos = (animStarts[anim] + i) << 2;
            int flipBit = frameRecords[pos + 3] & 0xFF;
            int frameIdx = frameRecords[pos] & 0xFF;
            int drawX = x + frameRecords[pos + 1];
            int drawY = y + frameRecords[pos + 2];
            decodePixels(frameIdx);
            byte[] pixels = decodeBuffer;
            int w = frameWidth[frameIdx] & 0xFF;
            int h = frameHeight[frameIdx] & 0xFF;
            if ((flipBit & 1) != 0) {
                int total = w * h;
                int idx = 0;
                int mid = w / 2;
                while (idx < total) {
                    for (int k = 0; k < mid; k++) {
                        byte temp = pixels[idx + k];
                        pixels[idx + k] = pixels[idx + w - 1 - k];
                        pixels[idx + w - 1 - k] = temp;
                    }
                    idx += w;
                }
            }
            int row = 0;
            int col = 0;
            int endY = drawY + h;
            int endX = drawX + w;
            for (int sy = drawY; sy < endY; sy++) {
                for (int sx = drawX; sx < endX; sx++) {
                    try {
                        int rowBase = row * w;
                        // Pixels outside 0..width-1 horizontally are skipped; rows outside the
                        // output raise an exception that is caught, so those pixels are dropped.
                        if (pixels[rowBase + col] != 0 && sx >= 0 && sx < width) {
                            output[sy * width + sx] = pixels[rowBase + col];
                        }
                    } catch (Exception e) {
                    }
                    col++;
                }
                row++;
                col = 0;
            }
        }
    }

    // Converts 32-bit ARGB to 16-bit 4444
    private static short packColor(int c) {
        // Keeps the high nibble of each ARGB channel: 0xFF8800AA packs to 0xF80A, the inverse of
        // the palette expansion in parseHeader.
        return (short) (((c & 0xF0000000) >> 16) + ((c & 0x00F00000) >>> 12)
                + ((c & 0x0000F000) >>> 8) + ((c & 0x000000F0) >>> 4));
    }
}
