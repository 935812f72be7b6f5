/*
 * Keeps the game's menu, sprite and save-progress state in static fields and works on it through
 * static helpers. loadResources fills GameCanvas.packData, either from the preloaded pack or by
 * reading length-prefixed blocks from the "/0" resource. ensureSprite creates sprites on demand
 * and binds a palette chosen by the current fadeCounter range. handleMenuInput, updateSelection
 * and drawItemList move and draw two cursors over the menu rows and the command list, and replay
 * the drawer animation. Per-car progress lives in flat id/value arrays (carIds, cameraData,
 * carData) that resetProgress clears or fills.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Renderable {

	static int level;
	static int car;
	static final int karlamLimit = MathUtil.scale(100);
	private static int fadeCounter;
	private static int carCount;
	private static int bonusDelay;
	private static int bonusTimer;
	/**
	 * Holds the saved highlighted row per menu; initLayout reads it at its start index.
	 */
	private static int[] boardCells;
	/**
	 * Row entries; a row whose high bit is set is never selected by handleMenuInput.
	 */
	private static int[] menuItems;
	private static int[] menuValues;
	/**
	 * Highlighted menu row, an index into menuItems.
	 */
	private static int frameCounter4;
	/**
	 * Index of the first visible row, kept so that frameCounter4 stays inside the visible window.
	 */
	private static int scrollOffset;
	/**
	 * Number of menu rows, taken from the lengths passed to initLayout.
	 */
	private static int bonusStep;
	private static int visibleRows;
	private static int[] colors = new int[6];
	private static int[] anchorOffsets = { 52, 54 };
	private static int[] optionValues;
	private static short[] fontOffsets;
	private static int[] commandIds;
	/**
	 * Selected index into commandIds, moved by updateSelection and highlighted by drawItemList.
	 */
	private static int cursorIndex;
	/**
	 * After replaceTokens, tells whether any token was replaced.
	 */
	private static boolean paused2 = false;
	/**
	 * Pairs of (car id, bitmask); even slots are ids and odd slots are values.
	 */
	private static int[] carIds;
	/**
	 * Triples of (car id, bits, flags), updated by setCarBit and setCarFlag.
	 */
	private static int carData[];
	/**
	 * Pairs of (car id, bitmask), kept in step with carIds by markCarSeen.
	 */
	private static int cameraData[];
	private static boolean raceStarted;
	private static boolean hasSelection;
	private static boolean canPrevious;
	private static boolean dynamicColor;
	private static byte[] tileData;
	private static byte[] saveKeyB;
	private static byte[] saveBlobA;
	private static byte[] bytes;
	private static byte[] byteBuffer;
	private static int[] unlockedIds;
	/**
	 * Counts down by frameDelta each updateSelection call; when it drops below zero, the drawer
	 * animation restarts.
	 */
	private static int cooldown;
	/**
	 * Reload value for cooldown: 2000 converted by MathUtil.toTicks.
	 */
	private static int startDelay = MathUtil.toTicks(2000);
	private static SoundPlayer drawer;
	private static int currentRoad;
	private static int[] cellState;
	private static boolean[] flagged;
	static int currentScreen = -1;
	private static int currentKey;
	private static boolean fuelWarn;
	private static int chainCount;
	private static boolean isConfirming;
	private static String statusText;
	private static int coinCount2;
	private static int cashCount;
	private static byte[] purchaseData;
	private static byte[] markFlags;
	private static short[] tileData2;
	private static int[][] animFrames2;
	private static int[][] categoryItems;
	private static int[][] altGrid;
	private static int[][] altPriceTable;
	private static String currencyName;
	static boolean debugMode;
	private static int[][] noteGrid;
	public static boolean eventFlag;
	private static int[][] durationGrid;
	static final int stageWidth;
	private static Sprite[] fonts;
	static Sprite[] sprites;
	static Sprite[] obstacles;
	private static boolean needsRedraw;
	private static int[][] frameAnchorX;
	static int frameDelta;
	private static boolean[] frameLoaded;
	private static boolean[] itemDone;
	/**
	 * Two slots per level: the even slot is the unlock flag and the odd one is cleared with it.
	 */
	private static boolean[] stageUnlocked;
	static Image carImage;
	static Sprite currentSprite;
	private static boolean menuSettingOn;
	private static boolean menuSwitchOn;
	private static boolean inSpecialScreen;
	private static GameScreen screen;
	private static boolean stringsDirty;
	private static int[] cellHp;
	private static int sourceType;
	private static int byteOrder;
	private static InputStream inputStream;
	/**
	 * Palette tables whose entries carry a key found by findIndexByKey and a palette value at [1];
	 * ensureSprite treats them as one list in this order.
	 */
	private static byte[][] byteBlocks, byteBlocks2, byteBlocks3, byteBlocks4;

	/**
	 * Any exception, including one thrown while reading, is swallowed, and the SoundPlayer.init
	 * call after it is then skipped.
	 */
	private static void loadResources() {
		try {
			GameCanvas.preloadPack("/0");
			if ((GameCanvas.packData == null)
					|| (GameCanvas.packData.length == 0)) {
				InputStream is = ((Object) screen).getClass()
						.getResourceAsStream("/0");
				// readByte and readBytes take no stream argument, so the stream and its settings
				// go into static fields before the first read.
				sourceType = 1;
				inputStream = is;
				byteOrder = 0;
				// The stream starts with the block count, and each block follows as its length and
				// then its bytes.
				GameCanvas.packData = new byte[readByte()][];
				for (int idx = 0; idx < GameCanvas.packData.length; idx++) {
					int len = readByte();
					GameCanvas.packData[idx] = new byte[len];
					readBytes(GameCanvas.packData[idx]);
				}
				closeStream();
			}
			SoundPlayer.init();
		} catch (Exception ex) {
		}
	}

	/**
	 * Level n uses slots 2n and 2n+1; for example level 3 sets slot 6 and clears slot 7.
	 */
	private static void unlockStage(int level12) {
		stageUnlocked[level12 << 1] = true;
		stageUnlocked[(level12 << 1) + 1] = false;
	}

	private static void loadObstacle(int id) {
		obstacles[id] = createSprite(id);
	}

	private static void clearObstacle(int id) {
		obstacles[id] = null;
	}

	private static void queueFrame(int frame) {
		setFrameLoaded(frame);
	}

	private static void queueFrameAlt(int value) {
		setFrameLoaded(value);
	}

	/**
	 * Negative frame ids are ignored, so callers can pass -1 for "none".
	 */
	private static void setFrameLoaded(int frame) {
		if (frame < 0) {
			return;
		}
		frameLoaded[frame] = true;
	}

	/**
	 * Builds a new Sprite from the pack data for spriteId; the caller decides where it is cached.
	 */
	private static Sprite createSprite(int spriteId) {
		new StringBuffer().append("LOAD SPRITE ").append(spriteId);
		Sprite model = new Sprite();
		model.load(GameCanvas.getSpriteData(spriteId));
		new StringBuffer().append("LOAD SPRITE ").append(spriteId);
		return model;
	}

	/**
	 * Creates the sprite if its slot is empty, then binds a palette unless applyEvents(id) reports
	 * true; any exception leaves the slot as it is.
	 */
	private static void ensureSprite(int id) {
		byte idx;
		new StringBuffer().append("Load sprite ").append(id);
		try {
			if (sprites[id] == null) {
				sprites[id] = createSprite(id);
			}
			if (!applyEvents(id)) {
				int pal;
				// fadeCounter picks the table: 133–149 uses byteBlocks4, 121–122 byteBlocks3, 2–4
				// byteBlocks2, and anything else byteBlocks.
				if (fadeCounter >= 133 && fadeCounter <= 149) {
					pal = findIndexByKey(byteBlocks4, (byte) id);
					// Adds the lengths of the earlier tables to make one global index; with
					// byteBlocks of 5 and a match at 1 in byteBlocks2, idx becomes 6.
					idx = (byte) (pal + byteBlocks3.length
							+ byteBlocks2.length + byteBlocks.length);
				} else if (fadeCounter >= 121 && fadeCounter <= 122) {
					pal = findIndexByKey(byteBlocks3, (byte) id);
					idx = (byte) (pal + byteBlocks2.length + byteBlocks.length);
				} else if (fadeCounter >= 2 && fadeCounter <= 4) {
					pal = findIndexByKey(byteBlocks2, (byte) id);
					idx = (byte) (pal + byteBlocks.length);
				} else {
					idx = (byte) findIndexByKey(byteBlocks, (byte) id);
				}
				// A sprite that failed to load, or an index of -1, stops here before any palette
				// binding.
				if ((sprites[id] == null) || (idx == -1)) {
					return;
				}
				byte ppd;
				// Maps the global index back to its table; idx 6 with byteBlocks of 5 and
				// byteBlocks2 of 3 reads byteBlocks2[1][1].
				if (idx < byteBlocks.length) {
					ppd = byteBlocks[idx][1];
				} else if (idx < byteBlocks.length + byteBlocks2.length) {
					ppd = byteBlocks2[(idx - byteBlocks.length)][1];
				} else if (idx < byteBlocks.length + byteBlocks2.length
						+ byteBlocks3.length) {
					ppd = byteBlocks3[(idx - byteBlocks.length - byteBlocks2.length)][1];
				} else {
					ppd = byteBlocks4[(idx - byteBlocks.length
							- byteBlocks2.length - byteBlocks3.length)][1];
				}
				Sprite.bindPalette(idx, ppd);
				sprites[id].applyPalette(idx);
			}
		} catch (Exception ex) {
			new StringBuffer().append("Error when load sprite id ").append(id);
		}
	}

	/**
	 * Clearing the slot makes the next ensureSprite call rebuild the sprite; negative ids are
	 * ignored.
	 */
	private static void releaseSprite(int spriteId) {
		if (spriteId < 0) {
			return;
		}
		sprites[spriteId] = null;
	}

	private static void markItemDone(int id) {
		if (id < 0) {
			return;
		}
		itemDone[id] = true;
	}

	/**
	 * Loads the sound from "/7" only if it is not loaded yet, so repeated calls cost nothing.
	 */
	private static void playSoundOnce(int id_sound) {
		if (SoundPlayer.isLoaded(id_sound)) {
			return;
		}
		SoundPlayer.load("/7", id_sound);
	}

	/**
	 * Either value may be -1, which hides that marker in drawBonusMarkers.
	 */
	private static void setBonusTimers(int timer1, int timer2) {
		bonusTimer = timer1;
		bonusDelay = timer2;
	}

	/**
	 * Draws nothing on screens 56 and 57 or before sprites[2] exists; bonusTimer's frame goes at
	 * the bottom-left and bonusDelay's at the bottom-right.
	 */
	private static void drawBonusMarkers(Graphics g) {
		if (currentScreen == 56 || currentScreen == 57) {
			return;
		}
		if (sprites[2] == null) {
			return;
		}
		if (bonusTimer != -1) {
			sprites[2].drawFrame(g, bonusTimer, 2, GameCanvas.screenHeight() - 1,
					0);
		}
		int X = GameCanvas.screenWidth() - 2;
		if (bonusDelay != -1) {
			sprites[2].drawFrame(g, bonusDelay, X,
					GameCanvas.screenHeight() - 2, 0);
		}
	}

	/**
	 * fontOffsets stores six shorts per entry and this reads field 4; entry 2 reads index 16.
	 */
	private static short getFontOffset(int idx) {
		return fontOffsets[(idx * 6) + 4];
	}

	/**
	 * Reads field 1 of the six-short entry; entry 2 reads index 13.
	 */
	private static int getFontIndex(int idx) {
		return fontOffsets[(idx * 6) + 1];
	}

	/**
	 * offsets must be at least as long as lengths, since both arrays are copied index by index.
	 */
	private static void initLayout(int start, int[] lengths, int size,
			int[] offsets) {
		bonusStep = lengths.length;
		menuItems = new int[(lengths.length)];
		menuValues = new int[(lengths.length)];
		for (int i = 0; i < lengths.length; i++) {
			menuItems[i] = lengths[i];
			menuValues[i] = offsets[i];
		}
		visibleRows = size;
		// Restores the saved row from boardCells[start], or uses 0 when start is negative; values
		// above the row count fall back to 0.
		if ((frameCounter4 = (start < 0) ? 0 : boardCells[start]) > bonusStep) {
			frameCounter4 = 0;
		}
		scrollOffset = 0;
		// Scrolls so the restored row is the last visible one; with 4 visible rows and row 6,
		// scrollOffset becomes 3 and rows 3–6 show.
		if (frameCounter4 > visibleRows - 1) {
			scrollOffset = frameCounter4 - (visibleRows - 1);
		}
	}

	private static void handleMenuInput(boolean move, int flags) {
		int action = GameCanvas.getAction();
		boolean moveKey;
		// While a select key (18, 5 or 11) is held, up and down moves are ignored.
		if (GameCanvas.isKeyDown(18) || GameCanvas.isKeyDown(5)
				|| GameCanvas.isKeyDown(11)) {
			moveKey = true;
		} else {
			moveKey = false;
		}
		if (move && moveKey == false) {
			// Moves up with wraparound. At least one row must have its high bit clear, or this
			// loop never ends.
			if (action == 1 || (action == 8)) {
				needsRedraw = true;
				// entries with the high bit set are skipped
				do {
					// From row 0 with 7 rows and 4 visible, the index goes to -1 and the wrap
					// below resets it to row 6 with scrollOffset max(0, 3) = 3.
					if (--frameCounter4 < scrollOffset) {
						scrollOffset--;
					}
					if (frameCounter4 < 0) {
						frameCounter4 = bonusStep - 1;
						scrollOffset = GameCanvas.max(0,
								bonusStep - visibleRows);
					}
				} while ((menuItems[frameCounter4] & 0x80000000) == 0x80000000);
				if (needsRedraw && (flags & 2) != 0) {
					requestSound(1, 17);
				}
			} else if (action == 2 || (action == 14)) {
				needsRedraw = true;
				do {
					// Moving down past the last row wraps to row 0 and resets scrollOffset to 0.
					if (++frameCounter4 > scrollOffset + visibleRows - 1) {
						scrollOffset++;
					}
					if (frameCounter4 >= bonusStep) {
						frameCounter4 = 0;
						scrollOffset = 0;
					}
				} while ((menuItems[frameCounter4] & 0x80000000) == 0x80000000);
				if (needsRedraw && (flags & 2) != 0) {
					requestSound(1, 17);
				}
			}
		}
		// Flag bits choose the sounds: 2 for moves, 4 for confirm actions (18, 5, 11) and 1 for
		// action 19.
		if (action == 18 || (action == 5) || (action == 11)) {
			if ((flags & 4) != 0) {
				requestSound(1, 18);
			}
		} else if (action == 19) {
			if ((flags & 1) != 0) {
				requestSound(1, 26);
			}
		}
	}

	private static void updateSelection(int flags) {
		int action = GameCanvas.getAction();

		if (GameCanvas.screenChanged) {
			// On entering a screen, the cursor goes back to a default; some screens start on the
			// second command.
			if (commandIds.length > 1) {
				if (currentScreen == 24
						&& commandIds[0] == 2238) {
					if (cursorIndex == 0) {
						drawer.play(5, 1);
					}
					cursorIndex = 1;
				} else if (currentScreen == 18
						&& chainCount != 3
						|| currentScreen == 51
						|| currentScreen == 53
						&& commandIds[1] == 38) {
					cursorIndex = 1;
				} else {
					cursorIndex = 0;
				}
			} else {
				cursorIndex = 0;
			}
		}

		// With no commands the cursor stays put; otherwise it wraps, for example up from 0 with
		// three commands goes to 2.
		if (commandIds.length != 0) {
			if (action == 1 || (action == 8)) {
				if (--cursorIndex < 0) {
					cursorIndex = commandIds.length - 1;
				}
				if ((flags & 2) != 0) {
					requestSound(1, 17);
				}
				needsRedraw = true;
			}
			if (action == 2 || (action == 14)) {
				if (++cursorIndex >= commandIds.length) {
					cursorIndex = 0;
				}
				if ((flags & 2) != 0) {
					requestSound(1, 17);
				}
				needsRedraw = true;
			}
		}
		if (action == 18 || (action == 5) || (action == 11)) {
			if ((flags & 4) != 0) {
				requestSound(1, 18);
			}
		} else if (action == 19) {
			if ((flags & 1) != 0) {
				requestSound(1, 26);
			}
		}

		cooldown -= frameDelta;

		// Each branch restarts the highlight animation when the cooldown runs out, and most also
		// restart it when the cursor moves; the reload to startDelay keeps a replay from happening
		// every frame.
		if (inSpecialScreen) {
			if (cooldown < 0 || action == 1 || action == 8 || action == 2
					|| action == 14) {
				cooldown = startDelay;
				drawer.reset();
				drawer.setSprite(sprites[7]);
				if (currentScreen == 24
						&& cursorIndex == 0 && commandIds[0] == 2238) {
					drawer.play(7, 1);
				} else {
					drawer.play(5, 1);
				}
			}
		} else {
			if (currentScreen == 51) {
				if (cooldown < 0 || action == 1 || action == 8 || action == 2
						|| action == 14) {
					cooldown = startDelay;
					drawer.reset();
					drawer.setSprite(sprites[7]);
					drawer.play(5, 1);
				}
			} else if (currentScreen == 18
					|| currentScreen == 53
					|| currentScreen == 55) {
				// On screens 18, 53 and 55, chainCount 6, or 5 outside debugMode, restarts the
				// animation on the timer alone.
				if (chainCount == 5 && !debugMode || chainCount == 6) {
					if (cooldown < 0) {
						cooldown = startDelay;
						drawer.reset();
						drawer.setSprite(sprites[7]);
						drawer.play(5, 1);
					}
				} else {
					if (cooldown < 0 || action == 1 || action == 8
							|| action == 2 || action == 14) {
						cooldown = startDelay;
						drawer.reset();
						drawer.setSprite(sprites[7]);
						drawer.play(5, 1);
					}
				}
			} else if (currentScreen == 20) {
				// While confirming, only the timer restarts the animation.
				if (isConfirming) {
					if (cooldown < 0) {
						cooldown = startDelay;
						drawer.reset();
						drawer.setSprite(sprites[7]);
						drawer.play(5, 1);
					}
				} else {
					if (cooldown < 0 || action == 1 || action == 8
							|| action == 2 || action == 14) {
						cooldown = startDelay;
						drawer.reset();
						drawer.setSprite(sprites[7]);
						drawer.play(5, 1);
					}
				}
			}
		}
		// Integer division, so a frameDelta below 15 advances the drawer by 0.
		drawer.update(frameDelta / 15);
	}

	/**
	 * Draws each command label with anchor 3 at (left, top), stepping top down for each row; the
	 * selected row also gets the drawer animation.
	 */
	private static void drawItemList(int left, int top) {
		for (int i = 0; i < commandIds.length; i++) {
			if (currentScreen == 18) {
				if (i == cursorIndex) {
					fonts[1].setStyle(3);
				} else {
					fonts[1].setStyle(2);
				}
			} else {
				fonts[1].setStyle(0);
			}
			int textId = -1;

			// For toggle commands, textId picks the state text appended after the label; it stays
			// -1 for plain labels.
			if (inSpecialScreen) {
				if (commandIds[i] == 2234) {
					textId = canPrevious ? 2069 : 2068;
				} else if (commandIds[i] == 2235) {
					textId = hasSelection ? 2069 : 2068;
				} else if (commandIds[i] == 2063) {
					textId = fuelWarn ? 2069 : 2068;
				} else if (commandIds[i] == 2056) {
					textId = menuSwitchOn ? 38 : 39;
				} else if (commandIds[i] == 2064) {
					textId = menuSettingOn ? 2069 : 2068;
				} else if (commandIds[i] == 2065) {
					textId = dynamicColor ? 2069 : 2068;
				} else if (commandIds[i] == 2053) {
					textId = 2054;
				}
			} else {
				if (commandIds[i] == 55) {
					textId = raceStarted ? 50 : 51;
				} else if (commandIds[i] == 59) {
					textId = menuSwitchOn ? 38 : 39;
				} else if (commandIds[i] == 146) {
					textId = menuSettingOn ? 50 : 51;
				}
			}

			if ((i == cursorIndex)) {
				// The highlight is centred across the screen, 5 pixels above the row's text
				// position.
				drawer.setPosition(GameCanvas.screenWidth() >> 1, top - 5);
				drawer.render();
			}

			if (textId == -1) {
				fonts[1].prepareText(getText(commandIds[i]));
				fonts[1].drawString(GameCanvas.screenGraphics,
						getText(commandIds[i]), left, top, 3);
			} else {
				fonts[1].prepareText(getText(commandIds[i]));
				fonts[1].drawString(GameCanvas.screenGraphics,
						new StringBuffer().append(getText(commandIds[i]))
								.append(" ").append(getText(textId))
								.toString(), left, top, 3);
			}
			// Row pitch is 20 or 25 pixels, reduced on some screens; screen 18 outside the special
			// screen steps 25 - 7 = 18.
			top += (inSpecialScreen ? 20 : 25);
			if (currentScreen == 18) {
				top -= 7;
			} else if (currentScreen == 53
					|| currentScreen == 55) {
				top -= 8;
			}
		}
		// Resets the style so that later text drawn with fonts[1] is not affected.
		fonts[1].setStyle(0);
	}

	/**
	 * Replaces only the first occurrence of each token, in array order, on the running text, so
	 * later tokens see the earlier results.
	 */
	private static String replaceTokens(String text, String[] from, String to) {
		boolean replaced = false;
		for (int i = 0; i < from.length; i++) {
			String from_i = from[i];
			int FromPosition;
			String result = null;
			paused2 = false;
			// Null or empty tokens leave the text unchanged; a null replacement removes the token.
			if (from_i == null || from_i.length() == 0) {
				result = text;
			} else if ((FromPosition = text.indexOf(from_i)) < 0) {
				result = text;
			} else {
				String TO;

				if (to == null) {
					TO = "";
				} else {
					TO = to;
				}
				paused2 = true;
				// For example "A#B" with the token "#" and "x" gives "AxB".
				result = new StringBuffer().append(
						text.substring(0, FromPosition)).append(TO).append(
						text.substring(FromPosition + from_i.length()))
						.toString();
			}
			text = result;
			replaced |= paused2;
		}
		paused2 = replaced;
		return text;
	}

	/**
	 * Returns null when no string exists; a pending stringsDirty expands codes only in the next
	 * string fetched, then clears.
	 */
	private static String getText(int id) {
		String original;
		if ((original = GameCanvas.getString(id)) == null) {
			return null;
		}
		if (stringsDirty) {
			original = expandStringCodes(original);
			stringsDirty = false;
		}
		return original;

	}

	/**
	 * Converts a world coordinate k to screen space by subtracting the camera offset first.
	 */
	static final int screenOffset(int k) {
		return GameCanvas.toScreen(k - GameCanvas.cameraOffset);
	}

	/**
	 * Tests segment POINT1→POINT12 against POINT2→POINT22, writing the crossing point into
	 * hitPoint[0..1] only when it returns true.
	 */
	public static boolean segmentsIntersect(int[] POINT1, int[] POINT12, int[] POINT2,
			int[] POINT22, int[] hitPoint) {
		// Expanded cross product of the two direction vectors.
		int denom = POINT1[0] * (POINT22[1] - POINT2[1])
				+ POINT12[0] * (POINT2[1] - POINT22[1])
				+ POINT22[0] * (POINT12[1] - POINT1[1])
				+ POINT2[0] * (POINT1[1] - POINT12[1]);
		// If denom is zero, there is no intersection
		if (denom == 0)
			return false;

		// Positions along both segments, where 4096 is the segment's end
		int r = GameCanvas.toFixed(POINT1[0] * (POINT22[1] - POINT2[1])
				+ POINT2[0] * (POINT1[1] - POINT22[1])
				+ POINT22[0] * (POINT2[1] - POINT1[1])) / denom;
		// r is the position along the first segment and num the position along the second, both in
		// the same fixed-point scale.
		int num = GameCanvas.toFixed(-(POINT1[0] * (POINT2[1] - POINT12[1])
				+ POINT12[0] * (POINT1[1] - POINT2[1])
				+ POINT2[0] * (POINT12[1] - POINT1[1]))) / denom;

		// For (0,0)-(10,0) against (5,-5)-(5,5): denom is -100, both numerators are -50, so each
		// position is half of 4096 and the hit is (5,0).
		if (r >= 0 && r <= 4096 && num >= 0 && num <= 4096) {
			// Find the intersection point
			hitPoint[0] = GameCanvas.fromFixed(
					GameCanvas.toFixed(POINT1[0]) + r * (POINT12[0] - POINT1[0]));
			hitPoint[1] = GameCanvas.fromFixed(
					GameCanvas.toFixed(POINT1[1]) + r * (POINT12[1] - POINT1[1]));
			return true;
		}
		return false;
	}

	/**
	 * Moves x toward y by scaleStep(move) without passing it; x=10, y=12 and a step of 5 give 12.
	 */
	public static int approach(int x, int move, int y) {
		int temp = GameCanvas.scaleStep(move);
		if (x < y) {
			x = GameCanvas.min((x + temp), y);
		} else if (x > y) {
			x = GameCanvas.max((x - temp), y);
		}
		return x;
	}

	private static boolean hasBit(int value, int flag) {
		if ((value & flag) != 0x00000000) {
			return true;
		}
		return false;
	}

	/**
	 * Checks every span-th entry from start for key; offset and start are positions inside the
	 * same record, so with span 3, start 1 and offset 2, a key at arr[4] returns arr[5].
	 */
	private static int lookupValue(int[] arr, int span, int start, int key,
			int offset) {
		for (int i = start; i < arr.length; i = i + span) {
			if (arr[i] == key) {
				return arr[i + offset - start];
			}
		}
		// A missing key throws rather than returning a default.
		throw new RuntimeException(new StringBuffer().append("Cant find ")
				.append(key).toString());
	}

	/**
	 * x & -x keeps only the lowest set bit, so it equals x only when one bit is set; zero is
	 * excluded.
	 */
	public static boolean isPowerOfTwo(int x) {
		if (x != 0 && (x & -x) == x) {
			return true;
		}
		return false;
	}

	private static boolean isClear(int cellId) {
		if (tileData[cellId] == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the value of the first pair whose id matches; unknown ids change nothing.
	 */
	private static void setCarValue(int carId, int value) {
		for (int carIndex = 0; carIndex < carIds.length / 2; carIndex++) {
			if (carIds[(carIndex << 1)] != carId) {
				continue;
			}

			carIds[(carIndex << 1) + 1] = value;
			break;
		}
	}

	/**
	 * Sets the bit only once, mirrors it into cameraData, and marks the car in saveKeyB and
	 * tileData, which are indexed by carId directly.
	 */
	private static void markCarSeen(int carId, int flag) {
		if (!hasCarBit(carId, flag)) {
			for (int carIndex = 0; carIndex < carIds.length / 2; carIndex++) {
				if (carIds[(carIndex << 1)] != carId) {
					continue;
				}

				carIds[(carIndex << 1) + 1] |= 1 << flag;
				break;
			}
			setCameraBit(carId, flag, true);
			saveKeyB[carId] = 1;
			tileData[carId] = 1;
		}

		// Marks completion 17 once every car's value in carIds is non-zero; the check runs even
		// when the bit was already set.
		for (int i = 0; i < carIds.length; i += 2) {
			if (carIds[i + 1] != 0) {
				continue;
			}

			return;
		}

		markDone(17);
	}

	/**
	 * Sets or clears one bit in the first matching cameraData pair; unknown ids are ignored.
	 */
	private static void setCameraBit(int carId, int flag, boolean Is) {
		for (int cameraIndex = 0; cameraIndex < cameraData.length / 2; cameraIndex++) {
			if (cameraData[(cameraIndex << 1)] != carId) {
				continue;
			}

			if (Is) {
				cameraData[(cameraIndex << 1) + 1] = cameraData[(cameraIndex << 1) + 1]
						| (1 << flag);
			} else {
				cameraData[(cameraIndex << 1) + 1] = (cameraData[(cameraIndex << 1) + 1] & (~(1 << flag)));
			}
			return;
		}
	}

	/**
	 * Changes the bits slot (second of three) for the first matching record.
	 */
	private static void setCarBit(int carId, int flag, boolean Is) {
		for (int carIndex = 0; carIndex < carData.length / 3; carIndex++) {
			if (carData[(carIndex * 3)] != carId) {
				continue;
			}

			if (Is) {
				carData[(carIndex * 3) + 1] = carData[(carIndex * 3) + 1]
						| (1 << flag);
			} else {
				carData[(carIndex * 3) + 1] = (carData[(carIndex * 3) + 1] & (~(1 << flag)));
			}
			return;
		}
	}

	/**
	 * Same as setCarBit but on the flags slot, the third of the three.
	 */
	private static void setCarFlag(int carId, int flag, boolean Is) {
		for (int carIndex = 0; carIndex < carData.length / 3; carIndex++) {
			if (carData[(carIndex * 3)] != carId) {
				continue;
			}

			if (Is) {
				carData[(carIndex * 3) + 2] = carData[(carIndex * 3) + 2]
						| (1 << flag);
			} else {
				carData[(carIndex * 3) + 2] = (carData[(carIndex * 3) + 2] & (~(1 << flag)));
			}
			return;
		}
	}

	/**
	 * Reports false for unknown ids as well as for a cleared bit.
	 */
	private static boolean hasCarBit(int carId, int flag) {
		boolean found = false;
		for (int carIndex = 0; carIndex < carIds.length / 2; carIndex++) {
			if (carIds[(carIndex << 1)] != carId) {
				continue;
			}

			if ((carIds[(carIndex << 1) + 1] & (1 << flag)) != 0) {
				found = true;
			}
			return found;
		}
		return found;
	}

	private static boolean hasCarRecordBit(int carId, int flag) {
		boolean found = false;
		for (int carIndex = 0; carIndex < carData.length / 3; carIndex++) {
			if (carData[(carIndex * 3)] != carId) {
				continue;
			}

			if ((carData[(carIndex * 3) + 1] & (1 << flag)) != 0) {
				found = true;
			}
			return found;
		}
		return found;
	}

	private static boolean hasCameraBit(int carId, int flag) {
		boolean found = false;
		for (int cameraIndex = 0; cameraIndex < cameraData.length / 2; cameraIndex++) {
			if (cameraData[(cameraIndex << 1)] != carId) {
				continue;
			}

			if ((cameraData[(cameraIndex << 1) + 1] & (1 << flag)) != 0) {
				found = true;
			}
			return found;
		}
		return found;
	}

	/**
	 * Indexes from 39 up are ignored; once every saveBlobA entry is set, completion 16 is marked.
	 */
	private static void markBlob(int blobIndex) {
		if (blobIndex >= 39) {
			return;
		}

		saveBlobA[blobIndex] = 1;
		for (int i = 0; i < saveBlobA.length; i++) {
			if (!isBlobSet(i)) {
				return;
			}
		}
		markDone(16);
	}

	private static boolean isBlobSet(int blobIndex) {
		if (blobIndex >= 39) {
			return false;
		}

		if (saveBlobA[blobIndex] == 1) {
			return true;
		}
		return false;
	}

	private static boolean isByteFlag(int valueIndex) {
		if (byteBuffer[valueIndex] == 1) {
			return true;
		}
		return false;
	}

	private static void setByteFlag(int valueIndex, boolean Is) {
		if (Is) {
			byteBuffer[valueIndex] = 1;
		} else {
			byteBuffer[valueIndex] = 0;
		}
	}

	private static void setBytesFlag(int valueIndex, boolean Is) {
		if (Is) {
			bytes[valueIndex] = 1;
		} else {
			bytes[valueIndex] = 0;
		}
	}

	/**
	 * Indexes from 39 up always report false instead of reading the array.
	 */
	private static boolean isBytesFlag(int flagIndex) {
		if (flagIndex >= 39) {
			return false;
		}

		if (bytes[flagIndex] == 1) {
			return true;
		}
		return false;
	}

	/**
	 * The price comes from getRecordCount; alt-priced items are checked against cashCount and
	 * others against coinCount2.
	 */
	private static boolean canAfford(int itemIndex) {
		int itemPrice = getRecordCount();
		boolean chain, value = false;
		if (isAltPriced(itemIndex)) {
			if (cashCount >= itemPrice) {
				chain = true;
			} else {
				chain = false;
			}
			value = chain;
		} else {
			if (coinCount2 >= itemPrice) {
				chain = true;
			} else {
				chain = false;
			}
			value = chain;
		}
		return value;
	}

	/**
	 * Outside debugMode nothing is alt-priced; otherwise the even slots of unlockedIds list the
	 * ids that are.
	 */
	private static boolean isAltPriced(int itemIndex) {
		if (!debugMode) {
			return false;
		}

		boolean flag = false;
		for (int i = 0; i < unlockedIds.length; i += 2) {
			if (itemIndex != unlockedIds[i]) {
				continue;
			}

			flag = true;
			return flag;
		}
		return flag;
	}

	/**
	 * In debugMode the ids listed in unlockedIds report as unavailable, whatever their bytes flag
	 * is.
	 */
	private static boolean isAvailable(int itemIndex) {
		if (debugMode) {
			for (int i = 0; i < unlockedIds.length; i += 2) {
				if (itemIndex != unlockedIds[i]) {
					continue;
				}

				return false;
			}
		}
		return isBytesFlag(itemIndex);
	}

	/**
	 * Clears all progress; with Is true it then sets everything as unlocked and fills coins and
	 * cellHp.
	 */
	private static void resetProgress(boolean Is) {
		int i;
		int j;
		for (i = 0; i < (carIds.length / 2); ++i) {
			saveKeyB[i] = 0;
			tileData[i] = 0;
			// Uses the loop index as the car id and clears bits 0–4 in all three tables.
			setCarValue(i, 0);
			for (j = 0; j < 5; ++j) {
				setCameraBit(i, j, false);
				setCarBit(i, j, false);
				setCarFlag(i, j, false);
			}
		}
		i = 0;

		while (i < 39) {
			saveBlobA[i] = 0;
			setBytesFlag(i, false);
			setByteFlag(i, false);
			++i;
		}

		// In debugMode the ids in unlockedIds are marked again after the reset, so they stay
		// unlocked.
		applyActions(0);
		if (debugMode) {
			i = 0;
			while (i < unlockedIds.length) {
				if (isBlobSet(j = unlockedIds[i])) {
					i += 2;
					continue;
				}

				markBlob(j);
				setByteFlag(j, true);
				i += 2;
			}
		}
		if (Is) {
			i = 0;
			while (i < tileData.length) {
				tileData[i] = 1;
				saveKeyB[i] = 1;
				++i;
			}
			i = 0;
			while (i < 39) {
				markBlob(i);
				bytes[i] = 1;
				setByteFlag(i, true);
				++i;
			}
			for (i = 0; i < 9; ++i) {
				// A value of -1 sets every bit, so cars 0–8 count as having every flag.
				setCarValue(i, -1);
				j = 0;
				while (j < cameraData.length / 2) {
					if (cameraData[(j << 1)] != i) {
						++j;
						continue;
					}

					cameraData[(j << 1) + 1] = -1;
					++j;
				}
			}
			coinCount2 = 49999999;
			fillBytes(purchaseData, 0);
			for (i = 0; i < purchaseData.length; ++i) {
				if (purchaseData[i] != 1) {
					continue;
				}

				purchaseData[i] = 0;
				markFlags[i] = 1;
			}
			// Every cellHp entry is set to 70.
			fillInts(cellHp, 70);
		}

		for (i = 0; i < cellState.length; ++i) {
			cellState[i] = 0;
		}
		// Runs in both cases, so the cell states and current road are always reset.
		currentRoad = findRecordIndex(27);
	}

	/**
	 * Calls saveGame(false).
	 */
	private static void resetSave() {
		saveGame(false);
	}

}
