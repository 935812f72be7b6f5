/*
 * Builds and caches drawable versions of sprite frames read from the BitmapFont tables in
 * GameScreen, then draws them scaled, mirrored or stretched onto BaseCanvas.graphics. The prepare
 * calls (prepareSprite through draw, drawAt and drawWithPaletteAt; buildFrames through
 * prepareScaled and prepareCached; loadSprite) compose a frame's modules into a canvas of palette
 * indices or ARGB pixels, or into a set of pre-scaled Images. Each result is stored in a small
 * key/value cache under encodeKey. The render calls look the entry up again, choose a palette from
 * the sprite or from rgbCache/indexCache, resample into the shared BitmapFont.pixelBuffer and pass
 * it to BaseCanvas.drawRgb. The static currentFrame selects the palette or image set for every
 * call, so setFrame must come before preparing and drawing. A render call that finds no cache
 * entry returns without drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2 {
	/**
	 * Index of the skew image the ARGB canvas was read from, or -1 when prepareSprite created the
	 * sprite. When indexedPixels also exists, the ARGB pixels are used only while currentFrame
	 * equals this value.
	 */
	private int lastFrame;
	/**
	 * ARGB canvas, stored when the last composed module was not indexed; width * height entries,
	 * row-major.
	 */
	private int[] pixels;
	/**
	 * Canvas as one byte per pixel; readers mask with 255, so each byte is a palette index from 0
	 * to 255.
	 */
	private byte[] indexedPixels;
	/**
	 * Only allocated when the frame has type-1 modules: palettesLength rows of 256 colours, where
	 * row 0 receives the remapped palette 1.
	 */
	private int[][] framePalettes;
	/**
	 * frameCount + palettesLength rows of 256 colours; the leading rows are copies of the cached
	 * palettes padded with magenta, and new slots are written into them.
	 */
	private int[][] palettes;
	/**
	 * For each palette slot claimed during remapping, the number of the type-1 part that claimed
	 * it.
	 */
	private int[] paletteSlots;
	/**
	 * Palette copies per sprite id, then per palette index; texture ids are stored 237 higher so
	 * they share these arrays with plain sprites.
	 */
	public static int[][][] rgbCache;
	private static int[][][] indexCache;
	/**
	 * Pre-scaled images indexed by currentFrame, then by scale step; only buildFrames fills it.
	 */
	private Image[][] images;
	/**
	 * Set by buildFrames; the draw and metric paths branch on it to choose between
	 * images/frameMetrics and bounds/pixels.
	 */
	private boolean prepared = false;
	/**
	 * Four shorts per scale step: width, height, x offset and y offset of that step's image.
	 */
	private short[] frameMetrics;
	/**
	 * Per currentFrame, the first scale step that buildFrames built; lower steps are left empty
	 * and drawFrame skips them.
	 */
	private int[] preparedFrom;
	/**
	 * Slot-indexed store for prepareCached, separate from the keyed cache and sized by
	 * GameScreen.cars.length on first use.
	 */
	private static Sprite2[] spriteCache;
	/**
	 * Width, height, left and top of the composed canvas, in that order, relative to the frame
	 * origin.
	 */
	private short[] bounds;
	/**
	 * Five shorts per animation frame, filled by loadSprite; entry 4 is the frame id that
	 * releaseAnimation uses to remove each frame.
	 */
	private short[] frameData;
	private int frameCount;
	private int spriteId;
	private int frameId;
	private boolean texture;
	/**
	 * Entries in use in the two parallel arrays below; the capacity stays at 200 entries.
	 */
	private static int cacheSize = 0;
	private static int[] cacheKeys = new int[200];
	private static Sprite2[] cacheValues = new Sprite2[200];
	/**
	 * Frame selector shared by every call: it indexes images, preparedFrom and the palette rows.
	 */
	private static int currentFrame;
	private static boolean dirty;
	private static int currentSprite;
	/**
	 * Number of type-1 modules counted while composing; a non-zero count starts the palette
	 * remapping in prepareSprite.
	 */
	private int animCount = 0;
	/**
	 * Palette index that fills the empty canvas and marks skipped pixels when modules are
	 * composed.
	 */
	private int transparentIndex;
	private static boolean ready = true;

	/**
	 * Only the identity is stored here; bounds, pixels and palettes come from prepareSprite or
	 * buildFrames, and the index argument is not kept.
	 */
	private Sprite2(int spriteId, int frameId, int index, boolean isTexture) {
		this.spriteId = spriteId;
		this.texture = isTexture;
		this.frameId = frameId;
	}

	/**
	 * Both palette caches get 355 sprite-id slots whatever spriteCount is. Texture ids, shifted by
	 * 237, index the same arrays. This must run before any prepare call, because
	 * findTransparentIndex indexes these arrays directly. Keys are not cleared here, only the
	 * count.
	 */
	public static void initCaches(int spriteCount) {
		rgbCache = new int[355][][];
		indexCache = new int[355][][];
		cacheSize = 0;
	}

	/**
	 * Marks every key slot with -1 and drops both stores' references, but keeps the spriteCache
	 * array and leaves the palette caches untouched; releaseSprite clears those.
	 */
	public static void clearCache() {
		for (int i = 0; i < cacheKeys.length; ++i) {
			cacheKeys[i] = -1;
			cacheValues[i] = null;
		}

		cacheSize = 0;
		if (spriteCache != null) {
			for (int i = 0; i < spriteCache.length; ++i) {
				spriteCache[i] = null;
			}

		}
	}

	/**
	 * Scans from position 0 to last, so first is not read. It returns the first match, or 0 when
	 * the key is absent, and callers must compare cacheKeys[index] with key to tell a miss from a
	 * hit at 0.
	 */
	private static int findIndex(int[] array, int first, int last, int key) {
		for (int i = 0; i <= last; ++i) {
			if (array[i] == key) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * Adds or replaces one entry. A missing key array or a null value only builds a log message
	 * and stores nothing.
	 */
	private static void putCache(int key, Sprite2 value) {
		if (cacheKeys == null) {
			logError(-1, 0);
			return;
		}

		if (value == null) {
			logError(key, 1);
			return;
		}

		if (cacheSize > 0) {
			// On a miss findIndex yields 0, so the insertion point below is always 0 or 1.
			int index = findIndex(cacheKeys, 0, cacheSize - 1, key);

			// Verifica se a chave já existe
			if (cacheKeys[index] != key) {
				// Ajusta o índice se necessário
				if (cacheKeys[index] < key) {
					// The new key goes after entry 0 when that entry is smaller. For example,
					// inserting 3 into keys [5, 9] keeps index 0, shifts both entries up and gives
					// [3, 5, 9].
					++index;
				}

				// Move elementos para abrir espaço
				for (int j = cacheSize; j > index; --j) {
					// Copies from the top down so each entry moves up one slot without overwriting
					// the next one to be moved; this needs cacheSize to be below 200.
					cacheKeys[j] = cacheKeys[j - 1];
					cacheValues[j] = cacheValues[j - 1];
				}

				// Insere o novo elemento
				cacheKeys[index] = key;
				cacheValues[index] = value;
				// The count grows only on a real insertion; a replaced key keeps it as it was.
				++cacheSize;
				return;
			}

			// Chave já existe, apenas atualiza o valor
			logError(key, 2);
			// A duplicate key replaces the stored sprite in place after the message is built, so a
			// re-prepared frame overwrites its old entry.
			cacheValues[index] = value;
		} else {
			// Cache vazio, adiciona o primeiro elemento
			cacheKeys[0] = key;
			// The first entry goes to slot 0 with no search, since findIndex needs at least one
			// live entry.
			cacheValues[0] = value;
			++cacheSize;
		}
	}

	/**
	 * Returns null for an empty cache or a key that is absent. The equality check is needed
	 * because findIndex returns 0 on a miss.
	 */
	private static Sprite2 getCache(int key) {
		if (cacheSize > 0) {
			int index = findIndex(cacheKeys, 0, cacheSize - 1, key);
			if (cacheKeys[index] != key) {
				return null;
			} else {
				return cacheValues[index];
			}
		} else {
			return null;
		}
	}

	private static Sprite2 removeCache(int key) {
		if (cacheSize > 0) {
			int index = findIndex(cacheKeys, 0, cacheSize - 1, key);
			if (cacheKeys[index] != key) {
				return null;
			} else {
				// The entries after the removed one move down one slot, keeping the used slots
				// contiguous from 0.
				Sprite2 removed = cacheValues[index];

				for (int j = index; j < cacheSize; ++j) {
					cacheKeys[j] = cacheKeys[j + 1];
					cacheValues[j] = cacheValues[j + 1];
				}

				// The removed sprite is returned to the caller, and the store no longer references
				// it.
				--cacheSize;
				return removed;
			}
		} else {
			return null;
		}
	}

	private static int encodeKey(int spriteId, int frameId, boolean isAnim, boolean isTexture) {
		// Packs frameId into bits 0-9, spriteId from bit 10, the animation flag into bit 30 and
		// the texture flag into bit 31. Example: sprite 3, frame 4, texture gives 3072 + 4 + (1 <<
		// 31) = -2147480572. logError splits keys with 10-bit masks, so ids above 1023 do not come
		// back out unchanged.
		return (spriteId << 10) + frameId + ((isAnim ? 1 : 0) << 30) + ((isTexture ? 1 : 0) << 31);
	}

	/**
	 * Reverses encodeKey's bit layout to describe a key; -1 leaves every field at -1. The codes
	 * select the message: 0 none, 1 null value, 2 duplicate key.
	 */
	private static void logError(int key, int code) {
		int spriteId = -1;
		int frameId = -1;
		int isAnim = -1;
		int isTexture = -1;

		if (key != -1) {
			spriteId = key >> 10 & 1023;
			frameId = key & 1023;
			isAnim = key >> 30 & 1;
			isTexture = key >> 31 & 1;
		}

		switch(code) {
			case 0:
				return;
			case 1:
				new StringBuffer().append("sprite:").append(spriteId).append(" frame:").append(frameId).append(" isAnim:").append(isAnim).append(" isTexture:").append(isTexture).append(" value == null");
				return;
			case 2:
				new StringBuffer().append("sprite:").append(spriteId).append(" frame:").append(frameId).append(" isAnim:").append(isAnim).append(" isTexture:").append(isTexture).append(" already in the hashtable!");
				return;
			default:
				return;
		}
	}

	// Copies the frame palette into both caches and returns the first fully transparent entry
	private static int findTransparentIndex(int spriteId, int frameId, boolean isTexture) {
		// For textures the caller passes spriteId already raised by 237, which indexes the palette
		// caches directly and is lowered only to find the obstacle.
		BitmapFont source;
		if (isTexture) {
			// Texture ids arrive offset by 237, so obstacles are indexed with the original id.
			source = GameScreen.obstacles[spriteId - 237];
		} else {
			source = GameScreen.sprites[spriteId];
		}

		// Each sprite's row arrays are sized by the source's frameCount on first use, so every
		// later frameId must be below that count.
		if (indexCache[spriteId] == null) {
			indexCache[spriteId] = new int[source.frameCount][];
		}

		if (rgbCache[spriteId] == null) {
			rgbCache[spriteId] = new int[source.frameCount][];
		}

		// Only the one palette group (pixelPalettes) is read. The result is 0 when no entry has zero
		// alpha.
		int result = 0;
		int i;
		// The copy into indexCache happens only once per palette. Both branches scan the same way,
		// so the returned index does not depend on the cache state.
		if (indexCache[spriteId][frameId] == null) {
			indexCache[spriteId][frameId] = new int[source.pixelPalettes[frameId].length];
			System.arraycopy(source.pixelPalettes[frameId], 0, indexCache[spriteId][frameId], 0, source.pixelPalettes[frameId].length);

			for (i = 0; i < source.pixelPalettes[frameId].length; ++i) {
				// The mask keeps the top (alpha) byte of each ARGB entry. With a palette of
				// [0xFF000000, 0x00FF00FF, ...] the scan stops at index 1.
				if ((source.pixelPalettes[frameId][i] & -16777216) == 0) {
					result = i;
					break;
				}
			}
		} else {
			for (i = 0; i < source.pixelPalettes[frameId].length; ++i) {
				if ((source.pixelPalettes[frameId][i] & -16777216) == 0) {
					result = i;
					break;
				}
			}
		}

		// The length check keeps rgbCache from being written past the row array built for this
		// sprite.
		if (rgbCache[spriteId].length > frameId && rgbCache[spriteId][frameId] == null) {
			rgbCache[spriteId][frameId] = new int[source.pixelPalettes[frameId].length];
			System.arraycopy(source.pixelPalettes[frameId], 0, rgbCache[spriteId][frameId], 0, source.pixelPalettes[frameId].length);
		}

		return result;
	}

	/**
	 * Composes frame frameId of a sprite, or of an obstacle when texture is set, into one canvas
	 * and caches it under (spriteId, frameId, not anim, texture). pixels lists the palette indices
	 * to cache, with null meaning every palette. palettesLength sizes framePalettes when the frame
	 * has type-1 modules.
	 */
	private static void prepareSprite(int spriteId, int frameId, int[] pixels, boolean texture, int palettesLength) {
		Sprite2 sprite;
		// An entry that is already cached is reused, so preparing the same frame again keeps
		// earlier fields such as indexedPixels and animCount.
		if ((sprite = getCache(encodeKey(spriteId, frameId, false, texture))) == null) {
			sprite = new Sprite2(spriteId, frameId, -1, texture);
			sprite.lastFrame = -1;
		}

		BitmapFont source;
		if (texture) {
			// The source is looked up with the plain id; only the palette caches use the
			// 237-shifted id set just below.
			source = GameScreen.obstacles[spriteId];
		} else {
			source = GameScreen.sprites[spriteId];
		}

		if (texture) {
			spriteId += 237;
		}

		// After these loops transparentIndex holds the result for the last palette scanned, and
		// that one value is used for the whole frame.
		sprite.transparentIndex = 0;
		if (pixels == null) {
			for (int i = 0; i < source.frameCount; ++i) {
				sprite.transparentIndex = findTransparentIndex(spriteId, i, texture);
			}
		} else {
			for (int i = 0; i < pixels.length; ++i) {
				sprite.transparentIndex = findTransparentIndex(spriteId, pixels[i], texture);
			}
		}

		boolean indexed = false;
		int[] rect = new int[4];
		// rect receives left, top, right and bottom of the frame, so the canvas is right - left by
		// bottom - top, and part positions are shifted by -left and -top.
		source.computeBounds(rect, frameId, 0, 0, 0);
		int left = rect[0];
		int top = rect[1];
		int width = rect[2] - rect[0];
		int height = rect[3] - rect[1];
		// Collects garbage before the width * height allocation, which can be large.
		System.gc();
		int[] canvas = new int[width * height];

		for (int i = 0; i < canvas.length; ++i) {
			// Filling with the transparent index leaves every pixel that no module covers
			// transparent in the indexed form.
			canvas[i] = sprite.transparentIndex;
		}

		// BitmapFont.load reads the layer counts as unsigned bytes.
		int layerCount = source.partCount[frameId] & 255;

		// layer starts equal to partStart[frameId] and stays equal to partStart + l, so it
		// addresses the same part record as l does.
		int layer = source.partStart[frameId];

		for (int l = 0; l < layerCount; ++l) {
			// Part records are four bytes each: byte 0 is the module number, read as unsigned, and
			// byte 3 holds the transform.
			int module = (source.partData[(source.partStart[frameId] + l) << 2] & 255);
			int dx = source.getPartX(frameId, l) - left;
			int dy = source.getPartY(frameId, l) - top;
			int layerTransform = source.partData[(layer << 2) + 3];
			int moduleWidth = source.getGlyphWidth(module);
			int moduleHeight = source.getGlyphHeight(module);
			byte[] data;
			// Only type-0 modules are drawn into the canvas. Type-1 modules are just counted and
			// handled in the remapping pass. indexed reflects the last module drawn, and it
			// decides how the whole canvas is stored.
			if (source.glyphType[module] == 0) {
				// Indexed module data is decoded into pixelBuffer as palette indices. Otherwise a skew
				// image's ARGB pixels are read there, and lastFrame records which skew image the
				// canvas came from.
				if ((data = source.pixelData) != null && source.rowOffsets[module] != -1) {
					// decodeFrame leaves moduleWidth * moduleHeight palette indices in
					// BitmapFont.pixelBuffer, row-major.
					decodeFrame(source, module, data);
					indexed = true;
				} else if (source.frameImages != null && source.frameImages[source.currentFrame] != null && source.frameImages[source.currentFrame][module] != null) {
					source.frameImages[source.currentFrame][module].getRGB(BitmapFont.pixelBuffer, 0, moduleWidth, 0, 0, moduleWidth, moduleHeight);
					indexed = false;
					sprite.lastFrame = source.currentFrame;
				} else {
					new StringBuffer().append("PrepareZoomedSprite: module data not avaible spriteID=").append(spriteId).append(" frameID=").append(frameId).append(" isTexture=").append(texture);
				}

				// Lower three bits select the flip/rotation of the module
				switch(layerTransform & 7) {
					// Plain copy: source (row, col) lands at (dx + col, dy + row). Indexed pixels
					// equal to transparentIndex and ARGB pixels with alpha 0 are skipped, so later
					// parts show through only where they have colour.
					case 0:
						for (int row = 0; row < moduleHeight; ++row) {
							for (int col = 0; col < moduleWidth; ++col) {
								int srcIndex = row * moduleWidth + col;
								int dstIndex = (dy + row) * width + dx + col;
								if (indexed) {
									if (BitmapFont.pixelBuffer[srcIndex] != sprite.transparentIndex) {
										canvas[dstIndex] = BitmapFont.pixelBuffer[srcIndex];
									}
								} else if ((BitmapFont.pixelBuffer[srcIndex] & -16777216) != 0) {
									canvas[dstIndex] = BitmapFont.pixelBuffer[srcIndex];
								}
							}
						}
						break;
					// Mirrored left to right: with moduleWidth 4, column 0 lands at dx + 3.
					case 1:
						for (int row = 0; row < moduleHeight; ++row) {
							for (int col = 0; col < moduleWidth; ++col) {
								int srcIndex = row * moduleWidth + col;
								int dstIndex = (dy + row) * width + dx + (moduleWidth - col - 1);
								if (indexed) {
									if (BitmapFont.pixelBuffer[srcIndex] != sprite.transparentIndex) {
										canvas[dstIndex] = BitmapFont.pixelBuffer[srcIndex];
									}
								} else if ((BitmapFont.pixelBuffer[srcIndex] & -16777216) != 0) {
									canvas[dstIndex] = BitmapFont.pixelBuffer[srcIndex];
								}
							}
						}
						break;
					// Mirrored top to bottom: source row r lands on canvas row dy + moduleHeight -
					// 1 - r.
					case 2:
						for (int row = 0; row < moduleHeight; ++row) {
							for (int col = 0; col < moduleWidth; ++col) {
								int srcIndex = row * moduleWidth + col;
								int dstIndex = (dy + (moduleHeight - row - 1)) * width + dx + col;
								if (indexed) {
									if (BitmapFont.pixelBuffer[srcIndex] != sprite.transparentIndex) {
										canvas[dstIndex] = BitmapFont.pixelBuffer[srcIndex];
									}
								} else if ((BitmapFont.pixelBuffer[srcIndex] & -16777216) != 0) {
									canvas[dstIndex] = BitmapFont.pixelBuffer[srcIndex];
								}
							}
						}
						break;
					// Mirrored both ways, which is a half turn: source (0, 0) lands at the far
					// corner (dx + moduleWidth - 1, dy + moduleHeight - 1).
					case 3:
						for (int row = 0; row < moduleHeight; ++row) {
							for (int col = 0; col < moduleWidth; ++col) {
								int srcIndex = row * moduleWidth + col;
								int dstIndex = (dy + (moduleHeight - row - 1)) * width + dx + (moduleWidth - col - 1);
								if (indexed) {
									if (BitmapFont.pixelBuffer[srcIndex] != sprite.transparentIndex) {
										canvas[dstIndex] = BitmapFont.pixelBuffer[srcIndex];
									}
								} else if ((BitmapFont.pixelBuffer[srcIndex] & -16777216) != 0) {
									canvas[dstIndex] = BitmapFont.pixelBuffer[srcIndex];
								}
							}
						}
						break;
					// Quarter turn: source (row, col) lands at x = dx + moduleHeight - 1 - row, y
					// = dy + col. With width 3 and height 2, source (0, 2) lands at (dx + 1, dy +
					// 2), so the footprint becomes moduleHeight wide and moduleWidth tall.
					case 4:
						for (int row = 0; row < moduleHeight; ++row) {
							for (int col = 0; col < moduleWidth; ++col) {
								int srcIndex = row * moduleWidth + col;
								int dstIndex = (dy + col) * width + dx + (moduleHeight - row - 1);
								if (indexed) {
									if (BitmapFont.pixelBuffer[srcIndex] != sprite.transparentIndex) {
										canvas[dstIndex] = BitmapFont.pixelBuffer[srcIndex];
									}
								} else if ((BitmapFont.pixelBuffer[srcIndex] & -16777216) != 0) {
									canvas[dstIndex] = BitmapFont.pixelBuffer[srcIndex];
								}
							}
						}
						break;
					// Transpose: source (row, col) lands at x = dx + row, y = dy + col.
					case 5:
						for (int row = 0; row < moduleHeight; ++row) {
							for (int col = 0; col < moduleWidth; ++col) {
								int srcIndex = row * moduleWidth + col;
								int dstIndex = (dy + col) * width + dx + row;
								if (indexed) {
									if (BitmapFont.pixelBuffer[srcIndex] != sprite.transparentIndex) {
										canvas[dstIndex] = BitmapFont.pixelBuffer[srcIndex];
									}
								} else if ((BitmapFont.pixelBuffer[srcIndex] & -16777216) != 0) {
									canvas[dstIndex] = BitmapFont.pixelBuffer[srcIndex];
								}
							}
						}
						break;
					// Rotated the other way with a mirror: x = dx + moduleHeight - 1 - row, y = dy
					// + moduleWidth - 1 - col.
					case 6:
						for (int row = 0; row < moduleHeight; ++row) {
							for (int col = 0; col < moduleWidth; ++col) {
								int srcIndex = row * moduleWidth + col;
								int dstIndex = (dy + (moduleWidth - col - 1)) * width + dx + (moduleHeight - row - 1);
								if (indexed) {
									if (BitmapFont.pixelBuffer[srcIndex] != sprite.transparentIndex) {
										canvas[dstIndex] = BitmapFont.pixelBuffer[srcIndex];
									}
								} else if ((BitmapFont.pixelBuffer[srcIndex] & -16777216) != 0) {
									canvas[dstIndex] = BitmapFont.pixelBuffer[srcIndex];
								}
							}
						}
						break;
					// Quarter turn the other way: x = dx + row, y = dy + moduleWidth - 1 - col.
					case 7:
						for (int row = 0; row < moduleHeight; ++row) {
							for (int col = 0; col < moduleWidth; ++col) {
								int srcIndex = row * moduleWidth + col;
								int dstIndex = (dy + (moduleWidth - col - 1)) * width + dx + row;
								if (indexed) {
									if (BitmapFont.pixelBuffer[srcIndex] != sprite.transparentIndex) {
										canvas[dstIndex] = BitmapFont.pixelBuffer[srcIndex];
									}
								} else if ((BitmapFont.pixelBuffer[srcIndex] & -16777216) != 0) {
									canvas[dstIndex] = BitmapFont.pixelBuffer[srcIndex];
								}
							}
						}
						break;
					default:
						break;
				}
			} else if (source.glyphType[module] == 1) {
				// Type-1 modules are only counted here; any non-zero count starts the palette
				// remapping after the canvas is built.
				++sprite.animCount;
			}

			++layer;
		}

		// Narrowing each canvas entry to a byte keeps its low 8 bits, which matches the & 255 used
		// by every reader. The bytes are built only when none exist yet.
		if (indexed) {
			if (sprite.indexedPixels == null) {
				byte[] indexBytes = new byte[canvas.length];

				for (int i = 0; i < canvas.length; ++i) {
					indexBytes[i] = (byte)canvas[i];
				}

				sprite.indexedPixels = indexBytes;
			}

			// Runs the same palette pass again so both caches hold every requested palette once
			// the canvas is stored.
			if (pixels == null) {
				for (int i = 0; i < source.frameCount; ++i) {
					findTransparentIndex(spriteId, i, texture);
				}
			} else {
				for (int i = 0; i < pixels.length; ++i) {
					findTransparentIndex(spriteId, pixels[i], texture);
				}
			}
		} else {
			// When the last drawn module was not indexed, the canvas is kept as ARGB pixels and
			// the palette steps are skipped.
			sprite.pixels = canvas;
		}

		if (sprite.animCount > 0) {
			// framePalettes gets palettesLength rows and palettes gets frameCount + palettesLength
			// rows, each of 256 colours, so any byte index has an entry.
			sprite.framePalettes = new int[palettesLength][256];
			sprite.paletteSlots = new int[256];
			sprite.palettes = new int[source.frameCount + palettesLength][256];

			// Every cached palette row of this sprite is read here, so all of them must already be
			// present; that holds only when pixels was null or listed every palette. Entries past
			// a palette's length are padded with magenta and serve as free slots.
			for (int p = 0; p < indexCache[spriteId].length; ++p) {
				System.arraycopy(indexCache[spriteId][p], 0, sprite.palettes[p], 0, indexCache[spriteId][p].length);

				for (int c = indexCache[spriteId][p].length; c < sprite.palettes[0].length; ++c) {
					sprite.palettes[p][c] = 16711935;
				}
			}

			// New colours are placed after palette 1's own entries, so the sprite needs at least
			// two palettes.
			int nextSlot = indexCache[spriteId][1].length + 1;
			int layerIndex = source.partStart[frameId];
			int group = 0;
			int maskStart = 0;

			// maskStart is the first palette-1 entry whose RGB, ignoring alpha, is magenta. If
			// there is none it stays 0, and the claim test below never passes.
			for (int c = 0; c < source.pixelPalettes[1].length; ++c) {
				if ((source.pixelPalettes[1][c] & 16777215) == 16711935) {
					maskStart = c;
					break;
				}
			}

			for (int l = 0; l < layerCount; ++l) {
				int module = (source.partData[(source.partStart[frameId] + l) << 2] & 255);
				boolean alternate;
				// One coin flip per part, made even for type-0 parts, decides whether a type-1
				// part takes its colours from palette 1 or palette 0.
				if (BaseCanvas.randomRange(0, 100) < 50) {
					alternate = true;
				} else {
					alternate = false;
				}

				if (source.glyphType[module] == 1) {
					int moduleX = source.getPartX(frameId, l) - left;
					int moduleY = source.getPartY(frameId, l) - top;
					int moduleWidth = source.getGlyphWidth(module);
					int moduleHeight = source.getGlyphHeight(module);
					int searchStart = nextSlot;

					// Walks the module's rectangle column by column and reads the canvas index
					// that the type-0 parts left there.
					for (int x = moduleX; x < moduleX + moduleWidth; ++x) {
						for (int y = moduleY; y < moduleY + moduleHeight; ++y) {
							int colorIndex = canvas[y * width + x];
							int color;
							if (alternate) {
								color = sprite.palettes[1][colorIndex];
							} else {
								color = sprite.palettes[0][colorIndex];
							}

							// Find the colour in palette 1 or claim the next free (magenta) slot for it
							int slot = searchStart;
							// Starting at searchStart: a slot already holding the colour is
							// reused; a slot holding any other non-magenta colour is passed over;
							// the first magenta slot is claimed only when the original index lies
							// below maskStart, otherwise the pixel keeps its index.
							while (slot < sprite.palettes[1].length) {
								if (sprite.palettes[1][slot] == color) {
									canvas[y * width + x] = slot;
									break;
								}

								if (sprite.palettes[1][slot] != 16711935) {
									++slot;
									continue;
								}

								if (colorIndex < maskStart) {
									sprite.palettes[1][slot] = color;

									// Every other palette gets the original entry at the new slot,
									// so switching palettes keeps showing the pixel's own colour
									// while palette 1 shows the chosen one.
									for (int p = 0; p < sprite.palettes.length; ++p) {
										if (p != 1) {
											sprite.palettes[p][slot] = sprite.palettes[p][colorIndex];
										}
									}

									// Records which type-1 part claimed the slot; the count rises
									// once per type-1 part.
									sprite.paletteSlots[slot] = group;
									canvas[y * width + x] = slot;
									nextSlot = slot;
								}
								break;
							}
						}
					}

					// The next part starts two past the last claimed slot. Example: palette 1 with
					// 20 entries starts at 21; a part claiming 21 and 22 leaves nextSlot 22, so
					// the next part begins at 24.
					nextSlot += 2;
					++group;
				}

				++layerIndex;
			}

			for (int c = 0; c < sprite.palettes[0].length; ++c) {
				// Row 2 becomes a darker copy of row 0, which needs at least three rows
				// (frameCount + palettesLength >= 3).
				sprite.palettes[2][c] = GameScreen.adjustBrightness(sprite.palettes[0][c], -50);
			}

			System.arraycopy(sprite.palettes[1], 0, sprite.framePalettes[0], 0, sprite.palettes[0].length);
			// The remapped canvas replaces any earlier bytes, since pixel indices may now point at
			// the new slots.
			sprite.indexedPixels = new byte[canvas.length];

			for (int i = 0; i < canvas.length; ++i) {
				sprite.indexedPixels[i] = (byte)canvas[i];
			}
		}

		// Width and height are read back masked with 0xFFFF; left and top stay signed offsets from
		// the frame origin.
		sprite.bounds = new short[4];
		sprite.bounds[0] = (short)width;
		sprite.bounds[1] = (short)height;
		sprite.bounds[2] = (short)left;
		sprite.bounds[3] = (short)top;
		if (texture) {
			// The id goes back to its plain value so the cache key matches what the draw calls
			// pass.
			spriteId -= 237;
		}

		putCache(encodeKey(spriteId, frameId, false, texture), sprite);
	}

	/**
	 * Only spriteId is read: frame 4 is always built with eight scale steps and full source
	 * colours, and cached under the non-texture key.
	 */
	static void prepareScaled(int spriteId, int count, int frame, int color) {
		int frameId = 4;
		Sprite2 sprite;
		if ((sprite = getCache(encodeKey(spriteId, frameId, false, false))) == null) {
			sprite = new Sprite2(spriteId, frameId, -1, false);
		}

		buildFrames(sprite, 8, 0, -1);
		putCache(encodeKey(spriteId, frameId, false, false), sprite);
	}

	private static void buildFrames(Sprite2 sprite, int count, int start, int color) {
		// Builds the scale-step images for currentFrame only. Textures get one extra step at 1.5x.
		int spriteId = sprite.spriteId;
		int frameId = sprite.frameId;

		int frames = count;
		if (sprite.texture) {
			frames++;
		}
		BitmapFont chunk;
		if (sprite.texture) {
			chunk = GameScreen.obstacles[spriteId];
		} else {
			chunk = GameScreen.sprites[spriteId];
		}

		int frameCount = chunk.frameCount;

		// The arrays are allocated only on the first build. images and preparedFrom are sized by
		// the source's frameCount, so currentFrame must be below it.
		if (sprite == null || !sprite.prepared) {
			sprite.frameMetrics = new short[frames << 2];
			sprite.images = new Image[frameCount][];
			sprite.preparedFrom = new int[frameCount];
		}

		sprite.prepared = true;
		short[] metrics = sprite.frameMetrics;
		Image[][] imagesArr = sprite.images;

		// Returns when this frame's images exist and were built from a step no later than start,
		// so repeated calls cost nothing.
		if (imagesArr[currentFrame] != null && start >= sprite.preparedFrom[currentFrame]) {
			return;
		}

		sprite.preparedFrom[currentFrame] = start;
		int[] rect = new int[4];
		chunk.computeBounds(rect, frameId, 0, 0, 0);

		int rw = rect[2] - rect[0];
		int rh = rect[3] - rect[1];

		// The frame image for currentFrame is read into pixelBuffer with row stride rw, and every
		// step samples from it.
		chunk.getImage(frameId, currentFrame, 0).getRGB(BitmapFont.pixelBuffer, 0, rw, 0, 0, rw, rh);
		System.gc();

		int[] pixels;
		if (sprite.texture) {
			// Textures need room for the 1.5x step, about 2.25 * rw * rh pixels, so 3 * rw * rh
			// suffices. Other sprites never exceed scale 1 and need only rw * rh.
			pixels = new int[rw * 3 * rh];
		} else {
			pixels = new int[rw * rh];
		}

		imagesArr[currentFrame] = new Image[frames];
		for (int k = start; k < frames; k++) {
			if ((start > 0) && (k < start)) {
				continue;
			}

			// Step k has scale (k + 1) / count in 12-bit fixed point: with count 8, step 0 is 512
			// (one eighth) and step 7 is 4096 (full size).
			int scale = BaseCanvas.toFixed(k + 1) / count;

			if (k == count) {
				// k reaches count only for textures: with count 8, toFixed(12) / 8 gives 6144,
				// which is 1.5.
				scale = BaseCanvas.toFixed(count * 3 >> 1) / count; // 1.5f
			}

			int bw = BaseCanvas.fromFixed(rw * scale);
			int bh = BaseCanvas.fromFixed(rh * scale);

			// Very small steps are kept at least 1 by 1 pixel so createRGBImage gets a valid size.
			if (bw <= 0) {
				bw = 1;
			}
			if (bh <= 0) {
				bh = 1;
			}

			metrics[(k << 2)] = (short) bw;
			metrics[(k << 2) + 1] = (short) bh;
			// Offsets are the frame's left and top scaled by the same factor, so each step is
			// placed around the same origin.
			metrics[(k << 2) + 2] = (short) BaseCanvas.fromFixed(rect[0] * scale);
			metrics[(k << 2) + 3] = (short) BaseCanvas.fromFixed(rect[1] * scale);
			for (int y = 0; y < bh; y++) {
				for (int x = 0; x < bw; x++) {
					// Nearest-neighbour sampling about the centre. With rw 40, bw 20 and scale
					// 2048, x 0 gives -40960 / 2048 + 20 = 0 and x 19 gives 18 + 20 = 38. The
					// clamps below keep samples inside the source.
					int sx = BaseCanvas.toFixed(x - (bw >> 1)) / scale + (rw >> 1);
					int sy = BaseCanvas.toFixed(y - (bh >> 1)) / scale + (rh >> 1);

					if (sx < 0) {
						sx = 0;
					}
					if (sx >= rw) {
						sx = rw - 1;
					}
					if (sy < 0) {
						sy = 0;
					}
					if (sy >= rh) {
						sy = rh - 1;
					}

					int pixel = BitmapFont.pixelBuffer[sx + sy * rw];
					if (color != -1) {
						// A colour other than -1 replaces every pixel with that one value; each
						// call shown passes -1.
						pixel = color;
					}
					pixels[x + (y * bw)] = pixel;
				}
			}
			// The one pixels array is reused for every step, so each image is made before the next
			// step overwrites it.
			Image image = Image.createRGBImage(pixels, bw, bh, true);
			imagesArr[currentFrame][k] = image;
		}
		System.gc();
	}

	/**
	 * Builds slot's eight-step image set on first use, optionally with a second sprite drawn over
	 * each step. x, y and anchor are not read.
	 */
	public static void prepareCached(int slot, int spriteId, int overlayId, int x, int y, int anchor) {
		int count = 8;
		int frameId = 4;
		if (spriteCache == null) {
			spriteCache = new Sprite2[GameScreen.cars.length];
		}

		if (spriteCache[slot] == null) {
			Sprite2 base = new Sprite2(spriteId, frameId, -1, false);
			buildFrames(base, count, 0, -1);
			if (overlayId >= 0) {
				Sprite2 overlay = new Sprite2(overlayId, frameId, -1, false);
				buildFrames(overlay, count, 0, -1);
				for (int k = 0; k < count; ++k) {
					// Each step's composite is as large as the bigger of the two images. The
					// overlay is offset by the difference of the two x and y offsets so both keep
					// the same origin.
					Image image = Image.createImage(Math.max(base.images[currentFrame][k].getWidth(), overlay.images[currentFrame][k].getWidth()), Math.max(base.images[currentFrame][k].getHeight(), overlay.images[currentFrame][k].getHeight()));
					Graphics g = image.getGraphics();
					g.setColor(16711935);
					g.fillRect(0, 0, image.getWidth(), image.getHeight());
					g.drawImage(base.images[currentFrame][k], 0, 0, 0);
					g.drawImage(overlay.images[currentFrame][k], overlay.frameMetrics[(k << 2) + 2] - base.frameMetrics[(k << 2) + 2], overlay.frameMetrics[(k << 2) + 3] - base.frameMetrics[(k << 2) + 3], Graphics.TOP | Graphics.LEFT);
					int[] rgb = new int[image.getWidth() * image.getHeight()];
					image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

					// Opaque magenta background becomes the transparent key colour
					for (int row = 0; row < image.getHeight(); ++row) {
						for (int col = 0; col < image.getWidth(); ++col) {
							// -65281 is opaque magenta, the fill colour used above; it becomes
							// 16711935, the same colour with alpha 0.
							if (rgb[row * image.getWidth() + col] == -65281) {
								rgb[row * image.getWidth() + col] = 16711935;
							}
						}
					}
					// The composite replaces the base step, while the base's frameMetrics stay, so
					// drawing places it by the base offsets.
					base.images[currentFrame][k] = Image.createRGBImage(rgb, image.getWidth(), image.getHeight(), true);
				}
			}

			spriteCache[slot] = base;
		}
	}

	static void drawCached(int slot, int scale, int x, int y, int anchor) {
		// drawFrame picks the step nearest scale, a 12-bit fixed-point value, and returns when the
		// slot is empty.
		drawFrame(spriteCache[slot], scale, x, y);
	}

	public static int[] getPixels(int sprite, int frame, int scale, int x, int y, int clipWidth, int clipHeight, int transform, boolean texture, boolean returnPixels, boolean toImage) {
		// Apart from the clip size, no argument is read: sprite 213, frame 4 is rendered at
		// toImage, and every path of renderSprite with toImage set returns null, so this always
		// returns null.
		return renderSprite(213, 4, scale, 0, 0, clipWidth, clipHeight, 0, false, true, null, true);
	}

	/**
	 * Scales a prepared frame by scale, in 12-bit fixed point, placed so (x, y) is the frame
	 * origin, clipped to clipWidth by clipHeight. The result is drawn, returned as pixelBuffer, or
	 * stored as GameScreen.carImage.
	 */
	private static int[] renderSprite(int spriteId, int frameId, int scale, int x, int y, int clipWidth, int clipHeight, int transform, boolean texture, boolean returnPixels, int[] outputPixels, boolean toImage) {
		Sprite2 sprite;
		if ((sprite = getCache(encodeKey(spriteId, frameId, false, texture))) == null) {
			new StringBuffer().append("Not prepare spriteID:").append(spriteId).append(" frameID:").append(frameId).append(" yet!");
			return null;
		}

		// Frames built by buildFrames are drawn as pre-scaled images instead. They are looked up
		// again with the non-texture key.
		if (sprite.prepared && sprite.images[currentFrame] != null) {
			drawFrame(getCache(encodeKey(spriteId, frameId, false, false)), scale, x, y);
			return null;
		}

		if (texture) {
			spriteId += 237;
		}

		int frame = currentFrame;
		int[] palette = null;
		byte[] indices = null;
		int[] argbPixels = null;
		// The indexed form is used unless ARGB pixels exist and currentFrame matches the image
		// they came from.
		if (sprite.indexedPixels != null && (sprite.pixels == null || frame != sprite.lastFrame)) {
			if (rgbCache[spriteId] != null) {
				if (rgbCache[spriteId] != null) {
					palette = rgbCache[spriteId][frame];
				} else {
					palette = indexCache[spriteId][frame];
				}
			}

			indices = sprite.indexedPixels;
		} else {
			argbPixels = sprite.pixels;
		}

		int width = sprite.bounds[0] & '\uffff';
		int height = sprite.bounds[1] & '\uffff';
		short offsetX = sprite.bounds[2];
		short offsetY = sprite.bounds[3];
		int trimLeft = 0;
		int trimTop = 0;
		int trimRight = 0;
		int trimBottom = 0;
		// Each edge is the frame edge scaled from the origin. Example: offset -10, width 40 and
		// scale 2048 give left -5, right 15 and 20 output columns.
		int left = BaseCanvas.fromFixed(offsetX * scale);
		int top = BaseCanvas.fromFixed(offsetY * scale);
		int right = BaseCanvas.fromFixed((width + offsetX) * scale);
		int bottom = BaseCanvas.fromFixed((height + offsetY) * scale);
		int scaledWidth = right - left;
		int scaledHeight = bottom - top;
		if (scaledWidth == 0) {
			return null;
		}
		if (scaledHeight == 0) {
			return null;
		}

		int startX;
		int endX;
		int stepX;
		int destX;
		// Bit 0 mirrors horizontally. trimLeft and trimRight count output columns cut off by the
		// clip, and startX, endX and stepX walk the remaining columns backwards when mirrored.
		if ((transform & 1) == 0) {
			if (x + right > clipWidth) {
				trimRight = x + right - clipWidth;
			}

			if (x + left < 0) {
				trimLeft = -(x + left);
				x += trimLeft;
			}

			startX = trimLeft;
			endX = scaledWidth - trimRight;
			stepX = 1;
			destX = x + left;
		} else {
			if (x - left > clipWidth) {
				trimLeft = x - left - clipWidth;
			}

			if (x - right < 0) {
				trimRight = -(x - right);
				x += trimRight;
			}

			startX = scaledWidth - 1 - trimRight;
			endX = trimLeft - 1;
			stepX = -1;
			destX = x - right;
		}

		int startY;
		int endY;
		int stepY;
		int destY;
		// Bit 1 mirrors vertically with the same trimming scheme applied to rows.
		if ((transform & 2) == 0) {
			if (y + bottom > clipHeight) {
				trimBottom = y + bottom - clipHeight;
			}

			if (y + top < 0) {
				trimTop = -(y + top);
				y += trimTop;
			}

			startY = trimTop;
			endY = scaledHeight - trimBottom;
			stepY = 1;
			destY = y + top;
		} else {
			if (y - top > clipHeight) {
				trimTop = y - top - clipHeight;
			}

			if (y - bottom < 0) {
				trimBottom = -(y - bottom);
				y += trimBottom;
			}

			startY = scaledHeight - 1 - trimBottom;
			endY = trimTop - 1;
			stepY = -1;
			destY = y - bottom;
		}

		// Every render goes through the shared BitmapFont.pixelBuffer, so a clipped result that would
		// not fit is dropped instead of drawn.
		if ((scaledWidth - trimLeft - trimRight) * (scaledHeight - trimTop - trimBottom) >= BitmapFont.pixelBuffer.length) {
			return null;
		}

		if (scaledWidth - trimLeft - trimRight > 0 && scaledHeight - trimTop - trimBottom > 0) {
			// 8.12 fixed-point source steps
			int inverseScale = 16777216 / scale;
			int srcXStart;
			if (stepX > 0) {
				srcXStart = startX * inverseScale;
			} else {
				// A mirrored walk starts at the last source column; adding 4095 rounds up so the
				// first sample does not fall one column short.
				srcXStart = BaseCanvas.toFixed(width - 1) - trimRight * inverseScale + 4096 - 1;
			}

			int srcY;
			if (stepY > 0) {
				srcY = startY * inverseScale;
			} else {
				srcY = BaseCanvas.toFixed(height - 1) - trimBottom * inverseScale + 4096 - 1;
			}

			int srcXStep = inverseScale * stepX;
			int srcYStep = inverseScale * stepY;
			int destIndex = 0;
			int rowLength = scaledWidth - trimLeft - trimRight;
			int[] dstPixels = BitmapFont.pixelBuffer;
			int skippedRows = 0;
			if (indices != null) {
				// Source rows outside the frame write nothing. Those below height are counted so
				// the drawn height shrinks, and destIndex still moves to the next row start so
				// rows stay aligned.
				for (int row = startY; row != endY; row += stepY) {
					int srcRow = BaseCanvas.fromFixed(srcY);
					int srcX = srcXStart;
					int rowOffset = srcRow * width;
					int lineStart = destIndex;
					if (srcRow >= 0 && srcRow < height) {
						for (int col = startX; col != endX; col += stepX) {
							// Each byte is masked to 0-255 and mapped through the palette chosen
							// above to an ARGB colour.
							dstPixels[destIndex] = palette[indices[(srcX >> 12) + rowOffset] & 255];
							++destIndex;
							srcX += srcXStep;
						}
					} else if (srcRow >= 0) {
						++skippedRows;
					}

					destIndex = lineStart + rowLength;
					srcY += srcYStep;
				}
			} else {
				for (int row = startY; row != endY; row += stepY) {
					int srcRow = BaseCanvas.fromFixed(srcY);
					int srcX = srcXStart;
					int rowOffset = srcRow * width;
					int lineStart = destIndex;
					if (srcRow >= 0 && srcRow < height) {
						for (int col = startX; col != endX; col += stepX) {
							dstPixels[destIndex] = argbPixels[(srcX >> 12) + rowOffset];
							++destIndex;
							srcX += srcXStep;
						}
					} else if (srcRow >= 0) {
						++skippedRows;
					}

					destIndex = lineStart + rowLength;
					srcY += srcYStep;
				}
			}

			if (toImage) {
				// The clipped block becomes an image in GameScreen.carImage instead of being
				// drawn, and the method returns null.
				GameScreen.carImage = Image.createRGBImage(BitmapFont.pixelBuffer, scaledWidth - trimLeft - trimRight, scaledHeight - trimTop - trimBottom - skippedRows, true);
				return null;
			}

			if (returnPixels) {
				// Returns the shared scratch buffer itself, and the next render into pixelBuffer
				// overwrites it.
				return BitmapFont.pixelBuffer;
			}

			// The block is drawn with a row stride equal to its width, at the clipped destination,
			// with alpha processing on.
			BaseCanvas.drawRgb(BaseCanvas.graphics, BitmapFont.pixelBuffer, scaledWidth - trimLeft - trimRight, destX, destY, scaledWidth - trimLeft - trimRight, scaledHeight - trimTop - trimBottom - skippedRows, true);
			return null;
		}

		return null;
	}

	/**
	 * Scale factors are the smaller of the target size and the sprite size, divided by the sprite
	 * size, in fixed point. The clip is 640 by 360. Sprites built by buildFrames are not drawn here.
	 */
	public static void drawSprite(int spriteId, int frameId, int targetWidth, int targetHeight, int x, int y, int transform) {
		Sprite2 sprite;
		// The lookup always uses the texture key, and the id is then raised by 237 for the palette
		// caches.
		if ((sprite = getCache(encodeKey(spriteId, frameId, false, true))) == null) {
			new StringBuffer().append("Not prepare spriteID:").append(spriteId).append(" frameID:").append(frameId).append(" yet!");
			return;
		}

		spriteId += 237;
		int chunkFrame = currentFrame;
		int width = 0;
		int height = 0;
		short offsetX = 0;
		short offsetY = 0;
		int[] palette = null;
		byte[] pixels = null;
		int[] argbPixels = null;
		// Palette order: the sprite's own framePalettes (or its remapped palettes for frames past
		// them), then rgbCache, then indexCache.
		if (sprite.indexedPixels != null && (sprite.pixels == null || chunkFrame != sprite.lastFrame)) {
			if (sprite.framePalettes != null) {
				palette = chunkFrame < sprite.framePalettes.length ? sprite.framePalettes[chunkFrame] : sprite.palettes[chunkFrame];
			} else if (rgbCache[spriteId] != null) {
				palette = rgbCache[spriteId][chunkFrame];
			} else {
				palette = indexCache[spriteId][chunkFrame];
			}

			pixels = sprite.indexedPixels;
		} else {
			argbPixels = sprite.pixels;
		}

		// A sprite built by buildFrames keeps width and height at 0, so scaledWidth becomes 0 and
		// the method returns without drawing.
		if (!sprite.prepared) {
			width = sprite.bounds[0] & '\uffff';
			height = sprite.bounds[1] & '\uffff';
			offsetX = sprite.bounds[2];
			offsetY = sprite.bounds[3];
		}

		int trimLeft = 0;
		int trimTop = 0;
		int trimRight = 0;
		int trimBottom = 0;
		// Example: width 40 and targetWidth 20 give min(81920, 163840) / 40 = 2048, half size. A
		// target larger than the sprite caps at 4096, so the sprite is never enlarged.
		int scaleX = Math.min(BaseCanvas.toFixed(targetWidth), BaseCanvas.toFixed(width)) / Math.max(width, 1);
		int scaleY = Math.min(BaseCanvas.toFixed(targetHeight), BaseCanvas.toFixed(height)) / Math.max(height, 1);
		int left = BaseCanvas.fromFixed(offsetX * scaleX);
		int top = BaseCanvas.fromFixed(offsetY * scaleY);
		int right = BaseCanvas.fromFixed((width + offsetX) * scaleX);
		int bottom = BaseCanvas.fromFixed((height + offsetY) * scaleY);
		int scaledWidth = right - left;
		int scaledHeight = bottom - top;
		if (scaledWidth == 0) {
			return;
		}
		if (scaledHeight == 0) {
			return;
		}

		int startX;
		int endX;
		int destXStep;
		int destX;
		if ((transform & 1) == 0) {
			// Unlike renderSprite, the frame starts at x itself; the left offset only changes how
			// wide the output is, not where it is drawn.
			if (x + right > 640) {
				trimRight = x + right - 640;
			}

			if (x < 0) {
				trimLeft = -x;
				x += trimLeft;
			}

			startX = trimLeft;
			endX = scaledWidth - trimRight;
			destXStep = 1;
			destX = x;
		} else {
			int rightEdge;
			// When mirrored, the right edge x + right is compared with the clip and the walk runs
			// from the last column backwards.
			if ((rightEdge = x + right) > 640) {
				trimLeft = rightEdge - 640;
			}

			if (rightEdge - right < 0) {
				trimRight = -(rightEdge - right);
				rightEdge += trimRight;
			}

			startX = scaledWidth - 1 - trimRight;
			endX = trimLeft - 1;
			destXStep = -1;
			destX = rightEdge - right;
		}

		int startY;
		int endY;
		int destYStep;
		int destY;
		if ((transform & 2) == 0) {
			if (y + bottom > 360) {
				trimBottom = y + bottom - 360;
			}

			if (y < 0) {
				trimTop = -y;
				y += trimTop;
			}

			startY = trimTop;
			endY = scaledHeight - trimBottom;
			destYStep = 1;
			destY = y;
		} else {
			if (y > 360) {
				trimTop = y - 360;
			}

			if (y - bottom < 0) {
				trimBottom = -(y - bottom);
				y += trimBottom;
			}

			startY = scaledHeight - 1 - trimBottom;
			endY = trimTop - 1;
			destYStep = -1;
			destY = y - bottom;
		}

		// The clipped block must fit in the shared pixelBuffer, or nothing is drawn.
		if ((scaledWidth - trimLeft - trimRight) * (scaledHeight - trimTop - trimBottom) >= BitmapFont.pixelBuffer.length) {
			return;
		}

		if (scaledWidth - trimLeft - trimRight > 0 && scaledHeight - trimTop - trimBottom > 0) {
			// The axes get separate inverse steps because scaleX and scaleY can differ.
			int scaleXInv = 16777216 / scaleX;
			int scaleYInv = 16777216 / scaleY;
			int srcXStart;
			if (destXStep > 0) {
				srcXStart = startX * scaleXInv;
			} else {
				srcXStart = BaseCanvas.toFixed(width - 1) - (trimRight * scaleXInv) + 4096 - 1;
			}

			int srcYStart;
			if (destYStep > 0) {
				srcYStart = startY * scaleYInv;
			} else {
				srcYStart = BaseCanvas.toFixed(height - 1) - (trimBottom * scaleYInv) + 4096 - 1;
			}

			int srcXStep = scaleXInv * destXStep;
			int srcYStep = scaleYInv * destYStep;
			int destIndex = 0;
			int rowLength = scaledWidth - trimLeft - trimRight;
			int[] dstPixels = BitmapFont.pixelBuffer;
			int trimmedLines = 0;
			// The row loops match renderSprite's, one for indexed pixels and one for ARGB, and run
			// only for sprites that prepareSprite built.
			if (!sprite.prepared) {
				if (pixels != null) {
					for (int row = startY; row != endY; row += destYStep) {
						int srcRow = BaseCanvas.fromFixed(srcYStart);
						int srcX = srcXStart;
						int rowOffset = srcRow * width;
						int lineStart = destIndex;
						if (srcRow >= 0 && srcRow < height) {
							for (int col = startX; col != endX; col += destXStep) {
								dstPixels[destIndex] = palette[pixels[(srcX >> 12) + rowOffset] & 255];
								++destIndex;
								srcX += srcXStep;
							}
						} else if (srcRow >= 0) {
							++trimmedLines;
						}

						destIndex = lineStart + rowLength;
						srcYStart += srcYStep;
					}
				} else {
					for (int row = startY; row != endY; row += destYStep) {
						int srcRow = BaseCanvas.fromFixed(srcYStart);
						int srcX = srcXStart;
						int rowOffset = srcRow * width;
						int lineStart = destIndex;
						if (srcRow >= 0 && srcRow < height) {
							for (int col = startX; col != endX; col += destXStep) {
								dstPixels[destIndex] = argbPixels[(srcX >> 12) + rowOffset];
								++destIndex;
								srcX += srcXStep;
							}
						} else if (srcRow >= 0) {
							++trimmedLines;
						}

						destIndex = lineStart + rowLength;
						srcYStart += srcYStep;
					}
				}

				BaseCanvas.drawRgb(BaseCanvas.graphics, BitmapFont.pixelBuffer, scaledWidth - trimLeft - trimRight, destX, destY, scaledWidth - trimLeft - trimRight, scaledHeight - trimTop - trimBottom - trimmedLines, true);
			}
		}
	}

	private static void drawFrame(Sprite2 sprite, int scale, int x, int y) {
		if (sprite == null) {
			return;
		}

		// Returns when no image set was built for currentFrame.
		if (sprite.images[currentFrame] == null) {
			return;
		}

		Image[] frames;
		int count = (frames = sprite.images[currentFrame]).length;
		// Scale is capped at 1.0 since no step above full size exists for plain sprites.
		if (scale > 4096) {
			scale = 4096;
		}

		// Pick the pre-scaled image closest to the requested scale
		int index = BaseCanvas.fromFixed(count * scale - 2048 - 1);
		// Steps below preparedFrom were never built, so such a request draws nothing. Example:
		// with count 8, scale 4096 gives fromFixed(30719) = 7 and scale 2048 gives 3; scale must
		// be at least 2049 / count for the index to reach 0.
		if (sprite.preparedFrom[currentFrame] > 0 && index < sprite.preparedFrom[currentFrame]) {
			return;
		}

		int offset = index << 2;
		short[] metrics = sprite.frameMetrics;
		// The step's own offsets place its top-left corner relative to (x, y).
		int drawX = x + metrics[offset + 2];
		int drawY = y + metrics[offset + 3];
		Image image = frames[index];
		BaseCanvas.graphics.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Decodes one module's palette indices into BitmapFont.pixelBuffer, w * h entries, in the sprite's
	 * encoding.
	 */
	private static void decodeFrame(BitmapFont source, int frame, byte[] data) {
		// The low 16 bits of the module's entry give the byte offset of its pixel data.
		int pos = source.rowOffsets[frame] & 65535;

		int w = source.getGlyphWidth(frame);
		int h = source.getGlyphHeight(frame);
		int outPos = 0;
		int total;
		// An oversized module only builds a message; decoding goes on below.
		if ((total = w * h) > BitmapFont.pixelBuffer.length) {
			StringBuffer toAppend = new StringBuffer().append("ERROR: sizeX x sizeY > s_rgbTemp.length (");
			StringBuffer toAppend2 = toAppend.append(w).append(" x ");
			StringBuffer toAppend3 = toAppend2.append(h).append(" = ");
			StringBuffer toAppend4 = toAppend3.append(total).append(" > ");
			toAppend4.append(BitmapFont.pixelBuffer.length).append(") !!!");
		}

		int[] out = BitmapFont.pixelBuffer;
		if (source.pixelFormat == 25840) {
			// Each byte holds a value in the indexMask bits and a run count above indexShift, and
			// the value is written run + 1 times. Example: with shift 5 and mask 31, the byte 67
			// writes index 3 three times.
			while (outPos < total) {
				int value;
				int v = (value = data[pos++] & 255) & source.indexMask;
				int run = value >> source.indexShift;
				while (run-- >= 0) {
					out[outPos++] = v;
				}
			}
		} else if (source.pixelFormat == 10225) {
			while (outPos < total) {
				int value;
				// A byte above 127 is a run: the next byte's value is written (byte - 128) times,
				// so 131 then 5 writes three 5s. Smaller bytes are single indices.
				if ((value = data[pos++] & 255) > 127) {
					int v = data[pos++] & 255;
					value -= 128;
					while (value-- > 0) {
						out[outPos++] = v;
					}
				} else {
					out[outPos++] = value;
				}
			}
		} else if (source.pixelFormat == 22258) {
			while (outPos < total) {
				int value;
				// A byte above 127 is followed by (byte - 128) literal indices. A smaller byte is
				// a run count for the single value that follows.
				if ((value = data[pos++] & 255) > 127) {
					value -= 128;
					while (value-- > 0) {
						out[outPos++] = data[pos++] & 255;
					}
				} else {
					int v = data[pos++] & 255;
					while (value-- > 0) {
						out[outPos++] = v;
					}
				}
			}
		} else if (source.pixelFormat == 5632) {
			while (outPos < total) {
				byte b = data[pos++];
				// Two 4-bit indices per byte, high nibble first. Writing whole bytes rounds total
				// up to an even count.
				out[outPos++] = b >> 4 & 15;
				out[outPos++] = b & 15;
			}
		} else if (source.pixelFormat == 1024) {
			while (outPos < total) {
				byte b = data[pos++];
				// Four 2-bit indices per byte, highest pair first.
				out[outPos++] = b >> 6 & 3;
				out[outPos++] = b >> 4 & 3;
				out[outPos++] = b >> 2 & 3;
				out[outPos++] = b & 3;
			}
		} else if (source.pixelFormat == 512) {
			while (outPos < total) {
				byte b = data[pos++];
				// Eight 1-bit indices per byte, highest bit first.
				out[outPos++] = b >> 7 & 1;
				out[outPos++] = b >> 6 & 1;
				out[outPos++] = b >> 5 & 1;
				out[outPos++] = b >> 4 & 1;
				out[outPos++] = b >> 3 & 1;
				out[outPos++] = b >> 2 & 1;
				out[outPos++] = b >> 1 & 1;
				out[outPos++] = b & 1;
			}
		} else if (source.pixelFormat == 22018) {
			while (outPos < total) {
				// One byte per pixel, masked to 0-255.
				out[outPos++] = data[pos++] & 255;
			}
		} else {
			StringBuffer toAppend = new StringBuffer();
			StringBuffer toAppend2 = toAppend.append("ERROR : sprite encoding Not Enabled, look at your configuration. Encoding requested : ");
			toAppend2.append(source.pixelFormat);
		}
	}

	public static void draw(int spriteId, int frameId) {
		// Only prepares and caches the frame; nothing is drawn here.
		drawDefault(spriteId, frameId, null, false);
	}

	public static void drawAt(int spriteId, int frameId, int transform) {
		// The transform is not read; this prepares the frame the same way as draw.
		drawDefault(spriteId, frameId, null, false);
	}

	private static void drawDefault(int spriteId, int frameId, int[] pixels, boolean texture) {
		// One extra palette row is requested for the remapping path.
		prepareSprite(spriteId, frameId, pixels, texture, 1);
	}

	public static void drawWithPaletteAt(int spriteId, int frameId, int[] pixels, boolean texture, int transform) {
		// Always prepares as a texture with every palette, and passes transform through as the
		// palette row count.
		prepareSprite(spriteId, frameId, null, true, transform);
	}

	public static void loadSprite(int spriteId, int frameId, int[] pixels, boolean texture) {
		// Prepares each frame of group 0 as a texture and stores five shorts per frame: x, dx, dy,
		// y and the frame index. BitmapFont's animation records hold no dx and dy, so those stay 0.
		Sprite2 sprite2 = new Sprite2(spriteId, -1, 0, true);
		// Obstacles are indexed with the plain id here. drawDefault applies the 237 shift for the
		// palette caches.
		BitmapFont source = GameScreen.obstacles[spriteId];
		// getGroupIndex(0) is used as the number of frames in group 0.
		int count = source.getGroupIndex(0);
		sprite2.frameCount = count;
		sprite2.frameData = new short[count * 5];

		for (int k = 0; k < count; ++k) {
			int frame = source.getGroupGlyph(0, k);
			// Each group frame is prepared and cached as its own texture entry before its record
			// is copied.
			drawDefault(spriteId, frame, null, true);
			// Each group record is five shorts; entries 2 and 3 go to slots 0 and 3, slot 4 gets
			// the frame id, and slots 1 and 2 stay 0.
			sprite2.frameData[k * 5] = source.groupData[(source.groupStart[0] + k) * 5 + 2];
			sprite2.frameData[k * 5 + 3] = source.groupData[(source.groupStart[0] + k) * 5 + 3];
			sprite2.frameData[k * 5 + 4] = (short)frame;
		}

		// The animation record is cached under frame 0 with both flag bits set, which is where
		// releaseAnimation looks for it.
		putCache(encodeKey(spriteId, 0, true, true), sprite2);
	}

	public static void release(int spriteId, int frameId) {
		releaseFrame(spriteId, frameId, false);
	}

	public static void releaseFrame(int spriteId, int frameId, boolean texture) {
		// Removes only the keyed entry. The palette caches stay until releaseSprite is called for
		// the same id.
		removeCache(encodeKey(spriteId, frameId, false, texture));
	}

	public static void releaseSprite(int spriteId) {
		// The id indexes the palette caches directly, so texture palettes need the 237-shifted id.
		// Every row is cleared, then the sprite's arrays are dropped.
		if (indexCache[spriteId] != null) {
			for (int i = 0; i < indexCache[spriteId].length; ++i) {
				indexCache[spriteId][i] = null;
			}
		}

		if (rgbCache[spriteId] != null) {
			for (int i = 0; i < rgbCache[spriteId].length; ++i) {
				rgbCache[spriteId][i] = null;
			}
		}

		indexCache[spriteId] = null;
		rgbCache[spriteId] = null;
	}

	public static void releaseAnimation(int spriteId, int frameId, boolean texture) {
		Sprite2 sprite;
		// frameId and texture are not read. The record is always looked up under frame 0 with both
		// flags set.
		if ((sprite = getCache(encodeKey(spriteId, 0, true, true))) == null) {
			new StringBuffer().append("Not prepare spriteID:").append(spriteId).append(" frameID:").append(0).append(" yet!");
		} else {
			for (int i = 0; i < sprite.frameCount; ++i) {
				// Each frame that loadSprite prepared is removed by the id stored in slot 4 of its
				// record, then the record itself is removed.
				removeCache(encodeKey(spriteId, sprite.frameData[i * 5 + 4], false, true));
			}

			removeCache(encodeKey(spriteId, 0, true, true));
		}
	}

	public static void releaseWithRect(int spriteId, int frameId, int scale, int x, int y, int transform) {
		// Draws rather than releases: it renders the non-texture entry with no mirroring of its
		// own beyond transform.
		drawRegion(spriteId, frameId, scale, x, y, transform, false);
	}

	public static void drawRegion(int spriteId, int frameId, int scale, int x, int y, int transform, boolean texture) {
		// Renders to the 640 by 360 screen and draws the result.
		renderSprite(spriteId, frameId, scale, x, y, 640, 360, transform, texture, false, null, false);
	}

	/**
	 * Fills a trapezoid from row top to row bottom with the frame: the left edge moves from
	 * topLeft to bottomLeft and the right edge from topRight to bottomRight, and each row
	 * resamples one source row across that span.
	 */
	public static void drawStretchedV(int spriteId, int frameId, int top, int bottom, int topLeft, int topRight, int bottomLeft, int bottomRight, int transform, boolean texture) {
		// Nothing is drawn for an empty or inverted shape, or one wholly above or below the
		// 360-row screen.
		if (top < bottom && topLeft <= topRight && bottomLeft <= bottomRight) {
			if (bottom > 0 && top < 360) {
				Sprite2 sprite;
				if ((sprite = getCache(encodeKey(spriteId, frameId, false, true))) == null) {
					new StringBuffer().append("Not prepare spriteID:").append(spriteId).append(" frameID:").append(frameId).append(" yet!");
					return;
				}

				spriteId += 237;
				int frame = currentFrame;
				boolean flipX = (transform & 1) != 0;
				boolean flipY = (transform & 2) != 0;
				int width = sprite.bounds[0] & '\uffff';
				int height = sprite.bounds[1] & '\uffff';
				int rows = bottom - top;
				int heightFixed = BaseCanvas.toFixed(height);
				// Source rows advance by height / rows per screen row. Example: height 32 over 64
				// rows gives 2048, half a source row per screen row.
				int srcYStep = heightFixed / rows;
				int srcY = 0;
				if (flipY) {
					// A vertical flip starts one step before the bottom of the source and walks
					// upwards.
					srcY = heightFixed - srcYStep;
					srcYStep = -srcYStep;
				}

				int widthFixed = BaseCanvas.toFixed(width);
				int leftStep = BaseCanvas.toFixed(bottomLeft - topLeft) / rows;
				int rightStep = BaseCanvas.toFixed(bottomRight - topRight) / rows;
				int leftFixed = BaseCanvas.toFixed(topLeft);
				int rightFixed = BaseCanvas.toFixed(topRight);
				if (top < 0) {
					// Rows above the screen are skipped by advancing the source row and both edges
					// by the same count, then drawing starts at row 0.
					int skip = 0 - top;
					if ((rows -= skip) <= 0) {
						return;
					}

					if ((srcY += srcYStep * skip) < 0 || srcY >= heightFixed) {
						return;
					}

					leftFixed += leftStep * skip;
					rightFixed += rightStep * skip;
					topLeft = BaseCanvas.fromFixed(leftFixed);
					topRight = BaseCanvas.fromFixed(rightFixed);
					top = 0;
				}

				int srcRow;
				// Nothing is drawn unless the first visible row maps inside the source.
				if ((srcRow = BaseCanvas.fromFixed(srcY)) >= 0 && srcRow < height) {
					if (bottom > 360) {
						int skip = bottom - 360;
						if ((rows -= skip) <= 0) {
							return;
						}

						// Rows below the screen are dropped, and the bottom edge ends are pulled
						// back to where row 360 falls.
						bottomLeft = BaseCanvas.fromFixed(BaseCanvas.toFixed(bottomLeft) - leftStep * skip);
						bottomRight = BaseCanvas.fromFixed(BaseCanvas.toFixed(bottomRight) - rightStep * skip);
						bottom = 360;
					}

					int min;
					// min and max bound every row's span and are clamped to the 640-column screen;
					// they set the width of the buffer block.
					if ((min = Math.min(topLeft, bottomLeft)) < 0) {
						min = 0;
					}

					int max;
					if ((max = Math.max(topRight, bottomRight)) > 640) {
						max = 640;
					}

					int span;
					if ((span = max - min) <= 0) {
						return;
					}

					int total;
					if ((total = span * rows) >= BitmapFont.pixelBuffer.length) {
						return;
					}

					// The whole block is cleared to 0, fully transparent, so pixels outside the
					// trapezoid draw nothing.
					for (int i = 0; i < total; ++i) {
						BitmapFont.pixelBuffer[i] = 0;
					}
					int[] palette = null;
					byte[] indices = null;
					int[] argbPixels = null;
					// Palette choice here ignores framePalettes and lastFrame: cached palettes for
					// indexed sprites, otherwise ARGB pixels.
					if (sprite.indexedPixels != null) {
						if (rgbCache[spriteId] != null) {
							palette = rgbCache[spriteId][frame];
						} else {
							palette = indexCache[spriteId][frame];
						}

						indices = sprite.indexedPixels;
					} else {
						argbPixels = sprite.pixels;
					}

					int x0 = BaseCanvas.fromFixed(leftFixed);
					int x1 = BaseCanvas.fromFixed(rightFixed);
					int rowLength = span;
					int rowStart = 0;
					int[] dstPixels = BitmapFont.pixelBuffer;
					if (palette != null) {
						for (int row = top; row < bottom; ++row) {
							// Rows whose span is empty or lies wholly off screen are skipped, but
							// the edges still advance.
							if (x0 < x1 && x0 < max && x1 > min) {
								int srcX = 0;
								int lastCol = 0;
								int destIndex = rowStart;
								int srcIndex = srcRow * width;
								// Each row stretches the full source width over its own span, so
								// narrow rows sample more sparsely.
								int srcXStep = BaseCanvas.toFixed(width) / (x1 - x0);
								if (flipX) {
									srcX = widthFixed - srcXStep;
									srcXStep = -srcXStep;
								}

								// Columns left of the screen advance the source position;
								// otherwise the output starts x0 - min into the row.
								if (x0 < min) {
									srcX += srcXStep * (min - x0);
									x0 = min;
								} else {
									destIndex += x0 - min;
								}

								if (x1 > max) {
									x1 = max;
								}

								// The colour is fetched again only when the source column changes;
								// srcIndex moves by the column difference.
								int color = palette[indices[srcIndex] & 255];
								for (; x0 < x1; ++x0) {
									int col = srcX >> 12;
									if (lastCol != col) {
										srcIndex += col - lastCol;
										color = palette[indices[srcIndex] & 255];
										lastCol = col;
									}

									dstPixels[destIndex] = color;
									++destIndex;
									srcX += srcXStep;
								}
							}

							// Each row occupies rowLength entries of the block whether or not it
							// drew anything, matching the stride given to drawRgb.
							rowStart += rowLength;
							leftFixed += leftStep;
							rightFixed += rightStep;
							srcY += srcYStep;
							x0 = leftFixed >> 12;
							x1 = rightFixed >> 12;
							srcRow = srcY >> 12;
						}
					} else {
						for (int row = top; row < bottom; ++row) {
							if (x0 < x1 && x0 < max && x1 > min) {
								int srcX = 0;
								int lastCol = 0;
								int destIndex = rowStart;
								int srcIndex = srcRow * width;
								int srcXStep = BaseCanvas.toFixed(width) / (x1 - x0);
								if (flipX) {
									srcX = widthFixed - srcXStep;
									srcXStep = -srcXStep;
								}

								if (x0 < min) {
									srcX += srcXStep * (min - x0);
									x0 = min;
								} else {
									destIndex += x0 - min;
								}

								if (x1 > max) {
									x1 = max;
								}

								int color = argbPixels[srcIndex];
								for (; x0 < x1; ++x0) {
									int col = srcX >> 12;
									if (lastCol != col) {
										srcIndex += col - lastCol;
										color = argbPixels[srcIndex];
										lastCol = col;
									}

									dstPixels[destIndex] = color;
									++destIndex;
									srcX += srcXStep;
								}
							}

							rowStart += rowLength;
							leftFixed += leftStep;
							rightFixed += rightStep;
							srcY += srcYStep;
							x0 = leftFixed >> 12;
							x1 = rightFixed >> 12;
							srcRow = srcY >> 12;
						}
					}

					// The block is drawn at (min, top), rows high, with alpha processing on.
					BaseCanvas.drawRgb(BaseCanvas.graphics, dstPixels, rowLength, min, top, rowLength, rows, true);
					return;
				}
				return;
			}
			return;
		}
	}

	/**
	 * Column-wise version of drawStretchedV: the frame fills columns left to right, the top edge
	 * moving from leftTop to rightTop and the bottom edge from leftBottom to rightBottom, and each
	 * column resamples one source column.
	 */
	public static void drawStretchedH(int spriteId, int frameId, int left, int right, int leftTop, int rightTop, int rightBottom, int leftBottom, int transform, boolean texture) {
		if (right > left && leftBottom >= leftTop && rightBottom >= rightTop) {
			if (right > 0 && left < 640) {
				Sprite2 sprite;
				if ((sprite = getCache(encodeKey(spriteId, frameId, false, true))) == null) {
					new StringBuffer().append("Not prepare spriteID:").append(spriteId).append(" frameID:").append(frameId).append(" yet!");
					return;
				}

				spriteId += 237;
				int frame = currentFrame;
				boolean flipX = (transform & 1) != 0;
				int width = sprite.bounds[0] & '\uffff';
				int height = sprite.bounds[1] & '\uffff';
				int cols = right - left;
				int widthFixed = BaseCanvas.toFixed(width);
				// Source columns advance by width / cols per screen column, in 12-bit fixed point.
				int srcXStep = widthFixed / cols;
				int srcX = 0;
				int topStep = BaseCanvas.toFixed(rightTop - leftTop) / cols;
				int bottomStep = BaseCanvas.toFixed(rightBottom - leftBottom) / cols;
				// Columns per pixel of top-edge slope, used to clip rows past the bottom of the screen
				int colsPerRow = 0;
				if (rightTop != leftTop) {
					// Example: 100 columns with a 20-pixel drop along the top edge give
					// toFixed(100) / 20 = 20480, five columns per row.
					colsPerRow = BaseCanvas.toFixed(cols) / Math.abs(rightTop - leftTop);
				}

				int topFixed = BaseCanvas.toFixed(leftTop);
				int bottomFixed = BaseCanvas.toFixed(leftBottom);
				if (left < 0) {
					// Columns left of the screen move the source column and both edges forward
					// before drawing starts at column 0.
					int skip = 0 - left;
					cols -= skip;
					if ((srcX = 0 + srcXStep * skip) < 0 || srcX >= widthFixed) {
						return;
					}

					topFixed += topStep * skip;
					bottomFixed += bottomStep * skip;
					leftTop = BaseCanvas.fromFixed(topFixed);
					leftBottom = BaseCanvas.fromFixed(bottomFixed);
					left = 0;
				}

				int srcCol;
				if ((srcCol = BaseCanvas.fromFixed(srcX)) >= 0 && srcCol < width && cols > 0) {
					if (right > 640) {
						// Columns past 640 are dropped, and the right edge ends are moved back to
						// that column.
						int skip = right - 640;
						cols -= skip;
						rightTop = BaseCanvas.fromFixed(BaseCanvas.toFixed(rightTop) - topStep * skip);
						rightBottom = BaseCanvas.fromFixed(BaseCanvas.toFixed(rightBottom) - bottomStep * skip);
						right = 640;
					}

					// A top edge starting at or below the screen bottom skips the columns it
					// needs, at colsPerRow per row, to rise back to row 359.
					if (leftTop >= 360) {
						int skip = BaseCanvas.fromFixed((leftTop - 360 + 1) * colsPerRow);
						cols -= skip;
						left += skip;
						if ((srcX += srcXStep * skip) < 0 || srcX >= widthFixed) {
							return;
						}

						leftBottom = BaseCanvas.fromFixed(bottomFixed += bottomStep * skip);
						leftTop = 359;
						topFixed = BaseCanvas.toFixed(359);
					}

					// The same trim from the right side shortens cols and resets right to left +
					// cols.
					if (rightTop >= 360) {
						int skip = BaseCanvas.fromFixed((rightTop - 360 + 1) * colsPerRow);
						cols -= skip;
						right = left + cols;
						rightBottom = BaseCanvas.fromFixed(BaseCanvas.toFixed(rightBottom) - bottomStep * skip);
						rightTop = 359;
					}

					if (cols <= 0) {
						return;
					}

					int min;
					if ((min = Math.min(leftTop, rightTop)) < 0) {
						min = 0;
					}

					int max;
					// min and max bound every column's span and are clamped to the 360-row screen;
					// together with cols they size the block.
					if ((max = Math.max(rightBottom, leftBottom)) > 360) {
						max = 360;
					}

					int span;
					if ((span = max - min) <= 0) {
						return;
					}

					if (span * cols >= BitmapFont.pixelBuffer.length) {
						return;
					}

					int[] palette = null;
					byte[] indices = null;
					int[] argbPixels = null;
					if (sprite.indexedPixels != null) {
						// Unlike drawStretchedV, the sprite's own palette rows take priority here,
						// then rgbCache, then indexCache.
						if (sprite.framePalettes != null) {
							palette = frame < sprite.framePalettes.length ? sprite.framePalettes[frame] : sprite.palettes[frame];
						} else if (rgbCache[spriteId] != null) {
							palette = rgbCache[spriteId][frame];
						} else {
							palette = indexCache[spriteId][frame];
						}

						indices = sprite.indexedPixels;
					} else {
						argbPixels = sprite.pixels;
					}

					int y0 = BaseCanvas.fromFixed(topFixed);
					int y1 = BaseCanvas.fromFixed(bottomFixed);
					int[] dstPixels = BitmapFont.pixelBuffer;
					if (palette != null) {
						for (int col = left; col < right; ++col) {
							if (y1 >= min && y0 < max) {
								int clearIndex = col - left;
								// The block is not cleared first, so each visible column clears
								// its cells above y0 and below y1 itself.
								for (int k = y0 - min - 1; k >= 0; --k) {
									dstPixels[clearIndex] = 0;
									clearIndex += cols;
								}

								int clearBottom = (span - 1) * cols + col - left;
								for (int k = max - y1 - 1; k >= 0; --k) {
									dstPixels[clearBottom] = 0;
									clearBottom -= cols;
								}

								if (y0 < y1) {
									int destIndex = col - left;
									int srcY = 0;
									int lastRow = 0;
									int srcIndex = srcCol;
									// A horizontal flip reads the mirrored source column.
									if (flipX) {
										srcIndex = width - 1 - srcCol;
									}

									// Each column stretches the full source height over its own
									// span.
									int srcYStep = BaseCanvas.toFixed(height) / (y1 - y0);
									// Cells above the block advance the source row; otherwise
									// output starts y0 - min rows down, each row being cols
									// entries apart.
									if (y0 < min) {
										srcY = srcYStep * (min - y0) + 0;
										y0 = min;
									} else {
										destIndex += cols * (y0 - min);
									}

									if (y1 > max) {
										y1 = max;
									}

									int color = palette[indices[srcIndex] & 255];
									for (; y0 < y1; ++y0) {
										int row = srcY >> 12;
										if (lastRow != row) {
											// The source index moves by whole rows, width entries
											// each, only when the sampled row changes.
											srcIndex += (row - lastRow) * width;
											color = palette[indices[srcIndex] & 255];
											lastRow = row;
										}

										dstPixels[destIndex] = color;
										destIndex += cols;
										srcY += srcYStep;
									}
								}

							} else {
								// Columns wholly outside the block are cleared from top to bottom.
								for (int k = 0; k < span; ++k) {
									dstPixels[k * cols + col - left] = 0;
								}
							}

							topFixed += topStep;
							bottomFixed += bottomStep;
							srcX += srcXStep;
							y0 = topFixed >> 12;
							y1 = bottomFixed >> 12;
							srcCol = srcX >> 12;
						}
					} else {
						for (int col = left; col < right; ++col) {
							if (y1 >= min && y0 < max) {
								int clearIndex = col - left;
								for (int k = y0 - min - 1; k >= 0; --k) {
									dstPixels[clearIndex] = 0;
									clearIndex += cols;
								}

								int clearBottom = (span - 1) * cols + col - left;
								for (int k = max - y1 - 1; k >= 0; --k) {
									dstPixels[clearBottom] = 0;
									clearBottom -= cols;
								}

								if (y0 < y1) {
									int destIndex = col - left;
									int srcY = 0;
									int lastRow = 0;
									int srcIndex = srcCol;
									if (flipX) {
										srcIndex = width - 1 - srcCol;
									}

									int srcYStep = BaseCanvas.toFixed(height) / (y1 - y0);
									if (y0 < min) {
										srcY = srcYStep * (min - y0) + 0;
										y0 = min;
									} else {
										destIndex += cols * (y0 - min);
									}

									if (y1 > max) {
										y1 = max;
									}

									int color = argbPixels[srcIndex];
									for (; y0 < y1; ++y0) {
										int row = srcY >> 12;
										if (lastRow != row) {
											srcIndex += (row - lastRow) * width;
											color = argbPixels[srcIndex];
											lastRow = row;
										}

										dstPixels[destIndex] = color;
										destIndex += cols;
										srcY += srcYStep;
									}
								}

							} else {
								for (int k = 0; k < span; ++k) {
									dstPixels[k * cols + col - left] = 0;
								}
							}

							topFixed += topStep;
							bottomFixed += bottomStep;
							srcX += srcXStep;
							y0 = topFixed >> 12;
							y1 = bottomFixed >> 12;
							srcCol = srcX >> 12;
						}
					}

					// The block is drawn at (left, min) with stride cols, span rows high.
					BaseCanvas.drawRgb(BaseCanvas.graphics, dstPixels, cols, left, min, cols, span, true);
					return;
				}
				return;
			}
			return;
		}
	}

	public static int getMetric(int spriteId, int frameId, int index, int scale) {
		// index and texture are fixed: this always returns entry 1, the height, for the
		// non-texture entry.
		return getMetricAt(spriteId, frameId, 1, scale, false);
	}

	/**
	 * index 0 to 3 selects width, height, x offset or y offset. Returns 0 when the frame is not
	 * cached.
	 */
	public static int getMetricAt(int spriteId, int frameId, int index, int scale, boolean texture) {
		Sprite2 sprite;
		if ((sprite = getCache(encodeKey(spriteId, frameId, false, texture))) == null) {
			new StringBuffer().append("Not prepare spriteID:").append(spriteId).append(" frameID:").append(frameId).append(" yet!");
			return 0;
		}

		int result;
		if (sprite.prepared) {
			int count = sprite.frameMetrics.length >> 2;
			if (scale > 4096) {
				scale = 4096;
			}

			// Chooses the step the same way drawFrame does, so the metric matches the drawn image.
			// With count 8 and scale 4096 it reads step 7.
			int frame = BaseCanvas.fromFixed(count * scale - 2048 - 1);
			result = sprite.frameMetrics[(frame << 2) + index];
		} else {
			// Plain sprites scale their stored bounds instead. Example: width 40 at scale 2048
			// gives 20.
			result = BaseCanvas.fromFixed(sprite.bounds[index] * scale);
		}
		return result;
	}

	public static int getFrameOffset(int slot, int frameId, int scale) {
		short result = 0;
		Sprite2 sprite;
		// The slot must already hold a sprite. Only built sprites return a value: entry 0, the
		// width of the chosen step; otherwise 0.
		if ((sprite = spriteCache[slot]).prepared) {
			int count = sprite.frameMetrics.length >> 2;
			if (scale > 4096) {
				scale = 4096;
			}

			int frame = BaseCanvas.fromFixed(count * scale - 2048 - 1);
			result = sprite.frameMetrics[frame << 2];
		}
		return result;
	}

	public static void reset() {
		// Frame 0 becomes current again, and the other two statics get their start values.
		currentFrame = 0;
		dirty = false;
		currentSprite = -1;
	}

	public static void setFrame(int frameId) {
		// No range check: images, preparedFrom and the palette rows are all indexed by this value.
		currentFrame = frameId;
	}
}
