/**
 * Draws one cell's scripted geometry in perspective, plus two-segment shaded bands with optional
 * sloped edges. renderScript walks the op rows of blockData[layer] in order. It keeps a running
 * color, a gradient level and a skip gate, and draw ops use whatever the earlier ops left in them.
 * Every shape is placed by blending the cell's two rows (index and index+1) of cellOrder, depths
 * and height, then projected around screen x 120 and horizonY using focalLength. Shared static
 * state (player speed, mode, carrying, fallbackValue, fadeStart, alphaBuffer) steers which ops
 * draw and in what color, so it must be set before rendering.
 */
public final class GameScreen extends GameCanvas implements Renderable {
  private static boolean dynamicColor;
  private static byte[] byteBuffer;
  private static String effectName;
  static int elapsedTime;
  static int lapTotal;
  static final int scale = MathUtil.toFixed(100);
  private static boolean firstFrame;
  private static boolean toggleFlag;
  private static boolean active;
  /**
   * Lookup table for op 12: index 0 is used at or below the low speed and index colorRampSteps+1
   * at or above the high speed, so it needs at least colorRampSteps+2 entries.
   */
  private static int[] colorRamp;
  private static int colorRampSteps;
  private static String colonText;
  private static String cancelLabel;
  private static boolean flagD;
  static int fallbackValue;
  /**
   * Perspective scale: a point (x, y, z) lands at screen x 120 + x*focalLength/z and screen y
   * horizonY - y*focalLength/z.
   */
  static int focalLength;
  static int horizonY;
  /**
   * Depth at which colors start blending toward 0; the blend reaches full strength at depth 7168,
   * so this must stay below 7168.
   */
  private static int fadeStart;
  static int[]   lineIds;
  /**
   * cellOrder, depths and height are read at both index and index+1, so each must be longer than
   * the largest index rendered.
   */
  static int[]   cellOrder;
  static int[]   depths;
  static int[]   height;
  /**
   * X offset used when flag bit 0 is set; endX is used otherwise.
   */
  private static int[] faceColorA;
  private static int[] endX;
  /**
   * Number of op rows renderScript reads from blockData[layer].
   */
  private static int[]   counts;
  // Per-layer arrays
  private static short[][][]   blockData;
  /**
   * Only faceParams[layer][0] is read, as a sequence consumed by ops 0 and 7 through the blZ
   * cursor.
   */
  private static int[][][]     faceParams;
  // Car state
  static Car player;
  // Fog colors for the band edges
  private static int fogTopEdge;
  private static int fogBottomEdge;
  static int mode;
  static boolean carrying;
  /**
   * Read at alphaIndex and tested against the negated range of an op 11 row.
   */
  private static byte[] alphaBuffer;

  /**
   * Runs the op list for one layer. Flag bit 0 mirrors the local x offsets and picks faceColorA
   * over endX; bit 1 is passed on as the light argument of SpriteSheet.fillSpan. Op 12 with
   * dynamicColor off, and op 14 with a different mode, return at once, so no later op in the list
   * is drawn.
   */
  private static void renderScript(int layer, int index, int baseX, int baseY, int flags, int alphaIndex) {
    setPhase(index);
    boolean hidden = isHidden(index);
    int baseColor = 0;
    int clipType = (flags & 1) != 0 ? 1 : 0;
    int useLight = (flags & 2) != 0 ? 1 : 0;
    // Corner sources: the row at index is the value at weight 0 and the row at index+1 is the
    // value at weight 1024. Depth blends bcX to tlZ, x blends tlX to tlY, and y blends bcY to trY.
    int tlX = cellOrder[index];
    int bcX = depths[index];
    int bcY = height[index];
    int tlY = cellOrder[index + 1];
    int tlZ = depths[index + 1];
    int trY = height[index + 1];
    // Cursor into faceParams[layer][0]; it persists across ops, so the order of ops 0 and 7
    // decides which parameter each one gets.
    int blZ = 0;
    int brX = counts[layer];
    short gradientLow = 0;
    int gradientHigh = 0;
    int texturedItoM = 0;
    int spriteColor = 0;
    int level = 0;
    // Set only by op 11 rows. While non-zero, every other op is skipped until a later op 11 clears
    // it.
    int groupSkip = 0;
    for (int i = 0; i < brX; i++) {
      short[] op;
      if ((op = blockData[layer][i])[0] == 11) {
        // Positive op[1] hides the group for higher indices: with op[1]=5, index 7 skips and index
        // 5 draws.
        if (op[1] > 0) groupSkip = index > op[1] ? 1 : 0;
        else if (op[1] == 0 && op[2] > 0) {
          // op[1]=0 with positive op[2] leaves the gate unchanged and only sets active when op[2]
          // is 1024.
          if (op[2] == 1024) { active = true; continue; }
          continue;
        }
        else {
          // The range is stored negated: op[1]=-2, op[2]=-6 draws only when the alpha byte is
          // between 2 and 6.
          int low = -op[1];
          int high = -op[2];
          byte alpha = alphaBuffer[alphaIndex];
          groupSkip = low <= alpha && alpha <= high ? 0 : 1;
        }
      } else {
        if (groupSkip != 0) continue;
        if (op[0] == 0) {
          // Packs op[1..3] as red, green and blue bytes, for example 1, 2, 3 gives 0x010203; parts
          // outside 0..255 would spill into neighbouring bytes.
          baseColor = op[3] + (op[2] << 8) + (op[1] << 16);
          if (faceParams[layer].length > 0) baseColor = applyLighting(baseColor, faceParams[layer][0][blZ++]);
          // Hidden cells override the color after lighting, so the lighting parameter is still
          // consumed.
          if (hidden) baseColor = 8421504;
        } else if (op[0] == 12) {
          if (!dynamicColor) {
            return;
          }
          short speedLo = op[1];
          short speedHi = op[2];
          int v = fromTenths(player.speed);
          // Maps speed onto the inner ramp entries. With speedLo 0, speedHi 100, four steps and v
          // 50, the index is 50*4/100+1 = 3. Equal bounds never reach the division, because one of
          // the first two tests always holds.
          if (v <= speedLo) baseColor = colorRamp[0];
          else if (v >= speedHi) baseColor = colorRamp[colorRampSteps + 1];
          else {
            baseColor = colorRamp[(v - speedLo) * colorRampSteps / (speedHi - speedLo) + 1];
          }
          if (hidden) baseColor = 8421504;
        } else if (op[0] == 13) {
          // One of two fixed colors, chosen by carrying.
          baseColor = carrying ? 65280 : 16711680;
          if (hidden) baseColor = 8421504;
        } else if (op[0] == 14) {
          int l = op[1];
          if (mode != l) {
            return;
          }
        } else if (op[0] == 5) {
          // Picks the first gradient pair when the last decimal digit of fallbackValue is 0 to 4,
          // or when the value is negative. The resulting level, frame and sprite color feed later
          // op 2 rows flagged 0x1000 and op 8 rows.
          if (fallbackValue % 10 < 5) {
            gradientLow = op[1];
            gradientHigh = op[2];
          } else {
            gradientLow = op[3];
            gradientHigh = op[4];
          }
          level = selectLevel(gradientLow, gradientHigh);
          texturedItoM = frameOf(level);
          spriteColor = toColor(level);
        } else if (op[0] == 7) {
          baseColor = op[3] + (op[2] << 8) + (op[1] << 16);
          if (faceParams[layer].length > 0) {
            // Op 7 consumes two parameters per row but lights with only the first.
            int j = faceParams[layer][0][blZ++];
            // the entry after it is skipped
            blZ++;
            baseColor = applyLighting(baseColor, j);
          }
          if (hidden) {
            baseColor = 8421504;
          }
        } else if (op[0] == 2) {
          // Quad op: three corners come from the row, and the fourth completes a parallelogram (w3
          // = w0+w2-w1, px3 = px0+px2-px1). Example depth: tlZ 2000, bcX 1000 and w0 512 give z0 =
          // 1000+500 = 1500.
          if (isSpecialCell(op[11], index)) continue;
          // Interpolation weights of the four corners (fixed point, 1024 = 1.0)
          short w0 = op[3];
          short w1 = op[6];
          short w2 = op[9];
          int w3 = w0 + w2 - w1;
          int inv0 = 1024 - w0;
          int inv1 = 1024 - w1;
          int inv2 = 1024 - w2;
          int inv3 = 1024 - w3;
          int z0 = (tlZ * w0 >> 10) + (bcX * inv0 >> 10);
          int z1 = (tlZ * w1 >> 10) + (bcX * inv1 >> 10);
          int z2 = (tlZ * w2 >> 10) + (bcX * inv2 >> 10);
          int z3 = (tlZ * w3 >> 10) + (bcX * inv3 >> 10);
          int nearZ = z0 > z1 ? z0 : z1;
          // Culls only when the first three corners all lie nearer than depth 100; z3 is not
          // tested.
          if ((nearZ > z2 ? nearZ : z2) < 100) continue;
          // The per-cell x offset applies only when bit 0x4000 is set on the quad.
          int offset = (op[1] & 0x4000) != 0 ? (clipType != 0 ? faceColorA[index] : endX[index]) : 0;
          int px0 = op[2] + baseX;
          int px1 = op[5] + baseX;
          int px2 = op[8] + baseX;
          int px3 = px0 + px2 - px1;
          int py0 = op[4] + baseY;
          int py1 = op[7] + baseY;
          int py2 = op[10] + baseY;
          int x0;
          int x1;
          int x2;
          int x3;
          // Mirroring negates only the row's local x, not the blended cell position.
          if (clipType != 0) {
            x0 = offset + (-px0 + ((tlY * w0 >> 10) + (tlX * inv0 >> 10)));
            x1 = offset + (-px1 + ((tlY * w1 >> 10) + (tlX * inv1 >> 10)));
            x2 = offset + (-px2 + ((tlY * w2 >> 10) + (tlX * inv2 >> 10)));
            x3 = offset + (-px3 + ((tlY * w3 >> 10) + (tlX * inv3 >> 10)));
          } else {
            x0 = offset + (px0 + ((tlY * w0 >> 10) + (tlX * inv0 >> 10)));
            x1 = offset + (px1 + ((tlY * w1 >> 10) + (tlX * inv1 >> 10)));
            x2 = offset + (px2 + ((tlY * w2 >> 10) + (tlX * inv2 >> 10)));
            x3 = offset + (px3 + ((tlY * w3 >> 10) + (tlX * inv3 >> 10)));
          }
          int y0 = py0 + ((trY * w0 >> 10) + (bcY * inv0 >> 10));
          int y1 = py1 + ((trY * w1 >> 10) + (bcY * inv1 >> 10));
          int y2 = py2 + ((trY * w2 >> 10) + (bcY * inv2 >> 10));
          int y3 = py2 + ((trY * w3 >> 10) + (bcY * inv3 >> 10));
          int polyFlags = op[1];
          int polyColor;
          // Bit 0x1000 colors the quad with the gradient level. A hidden cell also gets a
          // reversed-order draw with that bit cleared.
          if ((polyFlags & 0x1000) != 0) {
            polyColor = level;
            if (hidden) {
              polyColor = 8421504;
              polyFlags &= ~0x1000;
              drawTexturedPolygon(x0, z0, y0, x3, z3, y3, x2, z2, y2, x1, z1, y1, 8421504, polyFlags, flags);
            }
          } else {
            int fade = 0;
            if (z0 > fadeStart) {
              // (z0 - fadeStart) is shifted before dividing, giving a 0..256 blend weight. With
              // fadeStart 3072 and z0 5120, fade = 2048*256/4096 = 128. Only the first corner's
              // depth sets the fade.
              fade = (z0 - fadeStart << 8) / (7168 - fadeStart);
            }
            polyColor = baseColor;
            if (fade != 0) {
              polyColor = blendColor(0, baseColor, fade);
            }
          }
          drawTexturedPolygon(x0, z0, y0, x1, z1, y1, x2, z2, y2, x3, z3, y3, polyColor, polyFlags, flags);
        } else if (op[0] == 1) {
          // Axis-aligned rectangle between two projected points; only the first end is tested
          // against the near plane.
          if (isSpecialCell(op[8], index)) continue;
          short w0 = op[3];
          short w1 = op[6];
          int inv0 = 1024 - w0;
          int inv1 = 1024 - w1;
          int z0 = (tlZ * w0 >> 10) + (bcX * inv0 >> 10);
          if (z0 < 100) continue;
          int z1 = (tlZ * w1 >> 10) + (bcX * inv1 >> 10);
          int offset = clipType != 0 ? faceColorA[index] : endX[index];
          int px0 = op[2] + baseX;
          int px1 = op[5] + baseX;
          int py0 = op[4] + baseY;
          int py1 = op[7] + baseY;
          int x0;
          int x1;
          if (clipType != 0) {
            x0 = offset + (-px0 + ((tlY * w0 >> 10) + (tlX * inv0 >> 10)));
            x1 = offset + (-px1 + ((tlY * w1 >> 10) + (tlX * inv1 >> 10)));
          } else {
            x0 = offset + (px0 + ((tlY * w0 >> 10) + (tlX * inv0 >> 10)));
            x1 = offset + (px1 + ((tlY * w1 >> 10) + (tlX * inv1 >> 10)));
          }
          int y0 = py0 + ((trY * w0 >> 10) + (bcY * inv0 >> 10));
          int y1 = py1 + ((trY * w1 >> 10) + (bcY * inv1 >> 10));
          // Example projection: x0 50, focalLength 200 and z0 1000 give left = 120 + 10 = 130.
          int left = 120 + x0 * focalLength / z0;
          int right = 120 + x1 * focalLength / z1;
          int top = horizonY - y0 * focalLength / z0;
          int bottom = horizonY - y1 * focalLength / z1;
          // Zero-size results are skipped, and the swaps below make width and height non-negative
          // for fillClippedRect.
          if (left != right || top != bottom) {
            if (left > right) {
              int swap = left;
              left = right;
              right = swap;
            }
            if (top > bottom) {
              int swap = top;
              top = bottom;
              bottom = swap;
            }
            int fade = 0;
            if (z0 > fadeStart) {
              fade = (z0 - fadeStart << 8) / (7168 - fadeStart);
            }
            int color = baseColor;
            if (fade != 0) {
              color = blendColor(0, baseColor, fade);
            }
            if (hidden) {
              color = 8421504;
            }
            GameCanvas.setColor(color);
            fillClippedRect(left, top, right - left, bottom - top);
          }
        } else if (op[0] == 3) {
          // Line op: it is drawn when either end is at depth 100 or more, and the nearer end is
          // slid along the line to depth 100. Example: z0 50, z1 150, x0 0, x1 100 gives x0 = 100
          // - 100*50/100 = 50.
          if (isSpecialCell(op[8], index)) continue;
          short w0 = op[3];
          short w1 = op[6];
          int inv0 = 1024 - w0;
          int inv1 = 1024 - w1;
          int z0 = (tlZ * w0 >> 10) + (bcX * inv0 >> 10);
          int z1 = (tlZ * w1 >> 10) + (bcX * inv1 >> 10);
          if (z0 >= 100 || z1 >= 100) {
            int offset = clipType != 0 ? faceColorA[index] : endX[index];
            int px0 = op[2] + baseX;
            int px1 = op[5] + baseX;
            int py0 = op[4] + baseY;
            int py1 = op[7] + baseY;
            int y0 = py0 + ((trY * w0 >> 10) + (bcY * inv0 >> 10));
            int y1 = py1 + ((trY * w1 >> 10) + (bcY * inv1 >> 10));
            int x0;
            int x1;
            if (clipType != 0) {
              x0 = offset + (-px0 + ((tlY * w0 >> 10) + (tlX * inv0 >> 10)));
              x1 = offset + (-px1 + ((tlY * w1 >> 10) + (tlX * inv1 >> 10)));
            } else {
              x0 = offset + (px0 + ((tlY * w0 >> 10) + (tlX * inv0 >> 10)));
              x1 = offset + (px1 + ((tlY * w1 >> 10) + (tlX * inv1 >> 10)));
            }
            // Clip the line against the near plane
            if (z0 < 100) {
              x0 = x1 - (x1 - x0) * (z1 - 100) / (z1 - z0);
              y0 = y1 - (y1 - y0) * (z1 - 100) / (z1 - z0);
              z0 = 100;
            } else if (z1 < 100) {
              x1 = x0 - (x0 - x1) * (z0 - 100) / (z0 - z1);
              y1 = y0 - (y0 - y1) * (z0 - 100) / (z0 - z1);
              z1 = 100;
            }
            int left = 120 + x0 * focalLength / z0;
            int right = 120 + x1 * focalLength / z1;
            int top = horizonY - y0 * focalLength / z0;
            int bottom = horizonY - y1 * focalLength / z1;
            // Lines keep their endpoint order, so unlike the rectangle ops there is no swap.
            if (left != right || top != bottom) {
              int fade = 0;
              int color = baseColor;
              if (z0 > fadeStart) {
                fade = (z0 - fadeStart << 8) / (7168 - fadeStart);
              }
              if (fade != 0) {
                color = blendColor(0, baseColor, fade);
              }
              if (hidden) {
                color = 8421504;
              }
              GameCanvas.setColor(color);
              GameCanvas.drawSpan(left, top, right, bottom);
            }
          }
        } else if (op[0] == 8) {
          // Sprite rectangle drawn with the gradient value, frame and color left by the most
          // recent op 5.
          if (isSpecialCell(op[8], index)) continue;
          short w0 = op[3];
          short w1 = op[6];
          int inv0 = 1024 - w0;
          int inv1 = 1024 - w1;
          int z0 = (tlZ * w0 >> 10) + (bcX * inv0 >> 10);
          if (z0 < 100) continue;
          int z1 = (tlZ * w1 >> 10) + (bcX * inv1 >> 10);
          int offset = clipType != 0 ? faceColorA[index] : endX[index];
          int px0 = op[2] + baseX;
          int px1 = op[5] + baseX;
          int py0 = op[4] + baseY;
          int py1 = op[7] + baseY;
          int x0;
          int x1;
          if (clipType != 0) {
            x0 = offset + (-px0 + ((tlY * w0 >> 10) + (tlX * inv0 >> 10)));
            x1 = offset + (-px1 + ((tlY * w1 >> 10) + (tlX * inv1 >> 10)));
          } else {
            x0 = offset + (px0 + ((tlY * w0 >> 10) + (tlX * inv0 >> 10)));
            x1 = offset + (px1 + ((tlY * w1 >> 10) + (tlX * inv1 >> 10)));
          }
          int y0 = py0 + ((trY * w0 >> 10) + (bcY * inv0 >> 10));
          int y1 = py1 + ((trY * w1 >> 10) + (bcY * inv1 >> 10));
          int left = 120 + x0 * focalLength / z0;
          int right = 120 + x1 * focalLength / z1;
          int top = horizonY - y0 * focalLength / z0;
          int bottom = horizonY - y1 * focalLength / z1;
          if (left != right || top != bottom) {
            if (left > right) {
              int swap = left;
              left = right;
              right = swap;
            }
            if (top > bottom) {
              int swap = top;
              top = bottom;
              bottom = swap;
            }
            if (hidden) {
              drawGrayRect(GameCanvas.graphics, left, top, right - left, bottom - top);
            } else {
              // Exceptions from SpriteSheet are swallowed so that one failed sprite does not stop
              // the remaining ops.
              try {
                SpriteSheet.setPaintColor(spriteColor);
                SpriteSheet.fillSpan(gradientLow, texturedItoM, right - left, bottom - top, left, top, useLight != 0 ? 1 : 0);
              } catch (Exception exception) {
              }
            }
          }
        } else {
          short minIndex;
          // Op 10 queues an effect when op[1] is 0 or at least index. Any other opcode falls
          // through and is ignored.
          if (op[0] == 10 && ((minIndex = op[1]) == 0 || minIndex >= index)) {
            addEffect(alphaIndex, lineIds[index]);
          }
        }
      }
    }
  }

  private static int applyLighting(int colorA, int colorB) {
    // The weight follows a sine of a 32-step phase taken from the low five bits of fallbackValue,
    // so the blend cycles as fallbackValue advances. << 8 >> 4 multiplies by 16 for values that do
    // not overflow.
    return blendColor(colorA, colorB, GameCanvas.sineOf(16 - (fallbackValue & 31)) << 8 >> 4);
  }

  // Draws a filled band in two segments; bits 6 and 7 of the flags enable the sloped
  // edges of each segment, bits 0-5 give the slope angle
  private static void drawShadedBand(int surfaceIndex, int aTop, int aBot, int tod, int tof,
                                     int bTop, int bBot, int crossX, int farX, int colorA, int colorB,
                                     int flagsA, int flagsB) {
    // Flag bit 6 in either argument gives the first segment sloped edges, and bit 7 does the same
    // for the second. Slope angles come from flagsA for the top edges and flagsB for the bottom
    // edges.
    int aFlag1 = (flagsA & 64) != 0 ? 1 : 0;
    int aFlag2 = (flagsA & 128) != 0 ? 1 : 0;
    int bFlag1 = (flagsB & 64) != 0 ? 1 : 0;
    int bFlag2 = (flagsB & 128) != 0 ? 1 : 0;
    // The 6-bit angle is doubled before it is passed to cosineOf.
    int surfA  = (flagsA & 63) << 1;
    int surfB  = (flagsB & 63) << 1;
    // Right end of the first segment: at least 16 past the smaller of aTop and aBot, and never
    // short of farX. For example aTop 40, aBot 60 and farX 30 give 56.
    int fadeEnd   = GameCanvas.maxOf(GameCanvas.minOf(aTop, aBot) + 16, farX);
    int heightA   = getTableEntry(1, surfaceIndex, 13); // visual layer height A
    // Both rows are moved by the table height; fill heights are drawATop - drawABot.
    int drawATop = bTop + heightA;
    int drawABot = bBot + heightA;
    // Nothing is drawn for the first segment unless crossX lies left of fadeEnd.
    if (crossX < fadeEnd) {
      GameCanvas.setColor(colorA);
      if (aFlag1 == 0 && bFlag1 == 0) {
        fillClippedRect(crossX, drawABot, fadeEnd - crossX, drawATop - drawABot);
      } else if (surfA != 0 && aTop > crossX) {
        // Surface A leading edge: road rising at angle surfA
        int leadY = drawATop - GameCanvas.toPixel(GameCanvas.cosineOf(surfA) * (aTop - crossX + 16));
        // When the base is at or below row 320 and the peak rises above it, a triangle in
        // fogTopEdge is drawn first; the colorA triangle then paints over it.
        if (drawATop >= 320 && leadY < 320) {
          GameCanvas.setColor(fogTopEdge);
          drawTriangle(crossX, leadY, crossX, drawATop, aTop, drawATop);
        }
        GameCanvas.setColor(colorA);
        drawTriangle(crossX, leadY, aTop, drawATop, aBot, drawABot);
        if (surfB != 0) {
          int leadYBot = drawABot - GameCanvas.toPixel(GameCanvas.cosineOf(surfB) * (aBot - crossX + 16));
          // The lower slope adds a triangle only when its point rises higher than the upper one.
          if (leadYBot < leadY) {
            drawTriangle(crossX, leadY, aBot, drawABot, crossX, leadYBot);
          }
        } else if (drawABot < leadY) {
          drawTriangle(crossX, drawABot, crossX, leadY, aBot, drawABot);
        }
      } else {
        fillClippedRect(crossX, drawABot, fadeEnd - crossX, drawATop - drawABot);
        if (surfB != 0) {
          int leadYBot = drawABot - GameCanvas.toPixel(GameCanvas.cosineOf(surfB) * (aBot - crossX + 16));
          drawTriangle(crossX, leadYBot, crossX, drawABot, aBot, drawABot);
        }
      }
    }
    // The second segment is offset by tod and tof. Its left edge is 16 before the larger of
    // crossX2 and farX2, but never right of crossX: aTop 40 + 20 and aBot 60 + 10 give 70 - 16 =
    // 54, which a crossX of 50 caps to 50.
    int crossX2  = aTop + tod;
    int farX2   = aBot + tof;
    int fadeEndB = GameCanvas.minOf(GameCanvas.maxOf(crossX2, farX2) - 16, crossX);
    int heightB = getTableEntry(2, surfaceIndex, 13); // visual layer height B
    // The second segment's heights are added on top of the first segment's already shifted rows.
    int drawBTop = drawATop + heightB;
    int drawBBot = drawABot + heightB;
    // The second segment is drawn only when farX extends right of its left edge.
    if (farX > fadeEndB) {
      GameCanvas.setColor(colorB);
      if (aFlag2 == 0 && bFlag2 == 0) {
        fillClippedRect(fadeEndB, drawBBot, farX - fadeEndB, drawBTop - drawBBot);
      } else if (surfA != 0 && crossX2 < farX) {
        int leadYFarTop = drawBTop - GameCanvas.toPixel(GameCanvas.cosineOf(surfA) * (farX - crossX2 + 16));
        GameCanvas.setColor(colorB);
        if (drawBTop >= 320 && leadYFarTop < 320) {
          GameCanvas.setColor(fogBottomEdge);
          drawTriangle(crossX2, drawBTop, farX, drawBTop, farX, leadYFarTop);
        }
        drawTriangle(crossX2, drawBTop, farX, leadYFarTop, farX2, drawBBot);
        if (surfB != 0) {
          if (farX > farX2) {
            int leadYFarBot = drawBBot - GameCanvas.toPixel(GameCanvas.cosineOf(surfB) * (farX - farX2 + 16));
            if (leadYFarBot < leadYFarTop) {
              drawTriangle(farX2, drawBBot, farX, leadYFarTop, farX, leadYFarBot);
            }
          }
        } else if (drawBBot < leadYFarTop) {
          drawTriangle(farX2, drawBBot, farX, leadYFarTop, farX, drawBBot);
        }
      } else {
        fillClippedRect(fadeEndB, drawBBot, farX - fadeEndB, drawBTop - drawBBot);
        // The bottom slope is drawn only when the segment reaches past farX2.
        if (surfB != 0 && farX > farX2) {
          int leadYFarBot = drawBBot - GameCanvas.toPixel(GameCanvas.cosineOf(surfB) * (farX - farX2 + 16));
          drawTriangle(farX, leadYFarBot, farX2, drawBBot, farX, drawBBot);
        }
      }
    }
  }
}
