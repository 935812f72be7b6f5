/*
 * Loads and tears down level data for a full-screen game canvas, reading numbered resource streams
 * through Resources into static tables. loadStage is called with successive step numbers and
 * returns true at step 26, and some steps depend on earlier ones: step 5 opens "/11" and step 11
 * closes it, and step 10 needs cycleSteps from steps 1 and 2. loadLevelInfo fills an Actor3 and
 * the shared Actor3 track tables from "/12". releaseLevel drops most of what loading built but
 * first copies the chosen level's scores out of levelTable.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas.
 */
public final class SoundSettings extends FullCanvas implements Runnable {

	private static int[][] levelGrid;

	/**
	 * Number of level groups that step 18 reads from "/2", one per row of resourceIds.
	 */
	private static int boss = 3;

	private static int[][] resourceIds;

	/**
	 * Number of entries in cycleSteps, each read from an offset in actorResourceIds.
	 */
	private static int world = 5;

	private static int[][] actorResourceIds;

	static Graphics myGraphics = null;

	static byte[] dataBytes;

	private static boolean boss2 = false;

	private static boolean needsRedraw2;

	private static boolean forceRedraw;

	static int frameDelta;

	private static byte[] saveBuffer;

	static int gameMode;

	/**
	 * Three score values copied from levelTable slots 6 to 8 by releaseLevel.
	 */
	private static int[] lastScores = new int[3];

	private static byte[][][] eventData;

	private static int[][][] levelTable;

	private static int[] cycleSteps;

	static Actor2[] sprites;

	private static Actor2[] panels;

	static Actor2[] bgLayers;

	private static short[][] carVertices;

	private static short[][] carFaces;

	private static String statusText;

	private static short[][] bodyShapes;

	static short[][] edgeB;

	private static Image titleImage;

	private static int[] keyCodes;

	private static boolean[] dirtyFlags;

	private static boolean fontReady;

	private static int[][][] frameData;

	private static int[][] frameCounts;

	private static Image[] images;

	private static Actor2[] buttonSprites;

	private static Actor2[] activeSprites;

	private static Actor[] actors;

	private static int[] animStates;

	private static void drawText2(String text, int x, int y, int color) {
		bgLayers[0].drawText(myGraphics, text, x, y, color);
	}

	/**
	 * Reads the entry at the given offset of resource "/12" into info.
	 *
	 * @return the first value byte of the entry, or -1 on error
	 */
	private static int loadLevelInfo(int stage, Actor3 info) {
		// Stays -1 only if reading fails before the first value byte; a later failure returns that
		// byte with info partly filled.
		int result = -1;

		try {

			Resources.openResource("/12");
			Resources.seekTo(stage);
			info.reset(0, 0, 0, 0);
			Resources.skipBytes(1);
			result = Resources.readUnsignedByte();
			info.reversed = (Resources.readUnsignedByte() != 0);
			info.baseLength = Resources.readUnsignedShort() << 12;
			info.scale = Resources.shiftLeft4(Resources.readUnsignedShort());
			for (int i = 0; i < 4; i++) {
				int v = Resources.readUnsignedShort();
				// 20.12 fixed point, scaled by 10/36
				info.speeds[i] = (((v << 12) * 10) / 36);
			}
			// Slot 2 always ends up equal to slot 1, whatever was read for it.
			info.speeds[2] = info.speeds[1];
			int n3 = Resources.readUnsignedByte();
			// Slot 0 is fixed at 0, so a count of 0 still gives a one-element array.
			info.segments = new int[n3 + 1];
			info.segments[0] = 0;
			for (int i = 0; i < n3; i++) {
				int v = Resources.readUnsignedShort();
				info.segments[i + 1] = ((v << 12) * 10) / 36;
			}
			info.params = new short[9];
			// Multiplication binds before the shift, so this is the byte times 40; a byte of 3
			// gives 120.
			int p0 = Resources.readUnsignedByte() * 10 << 2;
			info.params[0] = (short) p0;
			int p1 = (Resources.readUnsignedByte() * 10) << 2;
			info.params[1] = (short) p1;
			info.params[2] = (short) (Resources.readUnsignedByte() * 100);
			info.maxSpeed = info.params[2];
			info.params[3] = (short) Resources.readUnsignedByte();
			info.params[4] = (short) (Resources.readUnsignedByte() * 10);
			info.params[5] = (short) (Resources.readUnsignedByte() * 10);
			info.params[6] = (short) Resources.readUnsignedByte();
			info.params[7] = (short) Resources.readUnsignedByte();
			info.params[8] = (short) Resources.readUnsignedByte();

			int trackTotal = Resources.readUnsignedByte();
			// Only variant 0 fills the shared Actor3 tables; other variants skip the same data,
			// two 6-byte blocks per record, so the stream position stays aligned.
			if (info.variant == 0) {
				Actor3.trackCount = trackTotal;
				Actor3.trackPoints = new byte[Actor3.trackCount * 6];
				Actor3.trackBounds = new byte[Actor3.trackCount * 6];
				Actor3.segmentTypes = new byte[Actor3.trackCount * 6];
				Actor3.segmentFlags = new byte[Actor3.trackCount * 6];
				for (int i = 0; i < Actor3.trackCount; i++) {
					Resources.readBytes(Actor3.trackPoints, i * 6, 6);
					Resources.readBytes(Actor3.trackBounds, i * 6, 6);
				}

				if (info.reversed) {
					for (int i = 0; i < 6; i++) {
						Actor3.segmentTypes[i] = 13;
					}

				} else {
					// Writes reach index 11, so this branch needs at least two track records; the
					// reversed branch needs at least one.
					Actor3.segmentTypes[0] = 13;
					Actor3.segmentFlags[0] = 0;
					Actor3.segmentTypes[0 + 6] = 13;
					Actor3.segmentFlags[0 + 6] = 0;
					Actor3.segmentTypes[1] = 13;
					Actor3.segmentFlags[1] = 0;
					Actor3.segmentTypes[1 + 6] = 13;
					Actor3.segmentFlags[1 + 6] = 0;
					Actor3.segmentTypes[2] = 13;
					Actor3.segmentFlags[2] = 1;
					Actor3.segmentTypes[2 + 6] = 13;
					Actor3.segmentFlags[2 + 6] = 0;
					Actor3.segmentTypes[3] = 13;
					Actor3.segmentFlags[3] = 1;
					Actor3.segmentTypes[3 + 6] = 13;
					Actor3.segmentFlags[3 + 6] = 1;
					Actor3.segmentTypes[4] = 13;
					Actor3.segmentFlags[4] = 1;
					Actor3.segmentTypes[4 + 6] = 13;
					Actor3.segmentFlags[4 + 6] = 1;
					Actor3.segmentTypes[5] = 15;
					Actor3.segmentFlags[5] = 0;
					Actor3.segmentTypes[5 + 6] = 13;
					Actor3.segmentFlags[5 + 6] = 0;
				}
			} else {
				Resources.skipBytes((trackTotal * 6) << 1);
			}
			Resources.skipBytes(4);

			info.laps = 4;

			Resources.closeStream();
		} catch (Exception e) {
		}
		return result;
	}

	private static void initCharMap() {
		// Sized so any key code from 0 to 8364 can index it directly; keyCodes must be set before
		// this runs.
		carVertices = new short[1][8365];
		carFaces = new short[1][4];
		try {
			for (int i = 0; i < 1; i++) {

				carFaces[i][0] = -1;
				carFaces[i][1] = 4;
				carFaces[i][2] = 7;
				carFaces[i][3] = 2;

				int len = keyCodes.length;
				for (int j = 0; j < carVertices[i].length; j++) {
					carVertices[i][j] = 0;
				}
				// map each key code to its index
				for (int j = 0; j < len; j++) {
					// Stores each index cast to byte, so indices above 127 wrap negative, and
					// unmapped codes read 0, the same as keyCodes[0]. A code outside the table
					// throws and stops the mapping, and the exception is ignored.
					carVertices[i][keyCodes[j]] = (byte) j;
				}
			}
		} catch (Exception e) {
		}
	}

	private static void initLayers(int stage) {

		bgLayers[0] = new Actor2();

		// Reads entry 0 from whichever resource is open, and relies on initCharMap having filled
		// carVertices and carFaces.
		bgLayers[0].load(Resources.readEntry(0), 0);

		bgLayers[0].vertexIndex = carVertices[0];
		bgLayers[0].faceIndex = carFaces[0];
		// Every cell except the last is reset.
		for (int i = 0; i < bgLayers[0].count - 1; i++) {
			bgLayers[0].setCell(i, 0, -1, -1);
		}
		// Shares the same array, so later writes through either name affect both.
		activeSprites = bgLayers;

	}

	private static void updateSprites(boolean p) {

		// Each bodyShapes row holds a slot and an index. With p set, images are built into slot
		// loop + 6; otherwise the slot, and any non-negative edgeB slot, is marked in dirtyFlags.
		// edgeB must have at least as many rows as bodyShapes.
		for (int loop = 0; loop < bodyShapes.length; loop++) {
			if (bodyShapes[loop] != null) {
				short slot = bodyShapes[loop][0];
				short aIndex = bodyShapes[loop][1];
				if (p) {
					buildSpriteImages(loop + 6, slot, aIndex, 3);
				} else {
					dirtyFlags[slot] = true;
				}

				short slotB;
				if (edgeB[loop] != null && (slotB = edgeB[loop][0]) >= 0) {
					if (!p) {
						dirtyFlags[slotB] = true;
					}
				}

			}
		}

		if (p) {
			// A second pass resets and releases edgeB sprites that have an animation loaded.
			for (int loop = 0; loop < bodyShapes.length; loop++) {
				if (edgeB[loop] != null && edgeB[loop][0] >= 0) {
					Actor2 lb = sprites[edgeB[loop][0]];
					if (lb.animation != null) {
						lb.setCell(0, 0, -1, -1);
						lb.release();
					}
				}
			}
		}

	}

	/**
	 * Blends two RGB colours channel by channel; alpha runs from 0 (to) to
	 * 256 (from). The blended result is fully opaque.
	 */
	private static int blendColor(int from, int to, int alpha) {
		// At 256 or more, from is returned with its own top byte untouched; only blended values
		// are forced opaque.
		if (alpha <= 0) {
			return to;
		}
		if (alpha >= 0x100) {
			return from;
		}

		int d = 0xFF0000;
		int r = 0xFF000000;

		for (; d > 0; d >>= 8) {
			// Red lands in bits 16 to 23 after the shift, and the mask clears any sign bits from
			// the arithmetic shift. Example: from 0xFF0000, to 0x0000FF, alpha 128 gives red
			// 0x7F0000 and blue 0x7F, so 0xFF7F007F.
			r |= (((from & d) * alpha + (to & d) * (0x100 - alpha)) >> 8) & d;
		}

		return r;
	}

	static Actor2 loadSprite(int slot, boolean preserveAnim) {
		Actor2 lb = new Actor2();
		lb.load(Resources.readEntry(slot), 0);
		// When set, every cell is reset and the sprite released before it is returned.
		if (preserveAnim) {
			for (int loop = 0; loop < lb.count; loop++) {
				lb.setCell(loop, 0, -1, -1);
			}
			lb.release();
		}
		return lb;
	}

	private static void loadSpriteSlot(int index, boolean flag) {
		panels[index] = loadSprite(index, flag);
	}

	/**
	 * Runs one loading step.
	 *
	 * @return true once loading is finished
	 */
	private static boolean loadStage(int stage) {
		// Step numbers not listed do nothing and return false.
		switch (stage) {
		case 5:

			Resources.openResource("/11");

			loadSpriteSlot(0, true);
			loadSpriteSlot(1, true);

			break;

		case 11:

			// Reads from the "/11" stream opened in step 5, which must still be open.
			loadSpriteSlot(6, false);
			loadSpriteSlot(13, false);
			loadSpriteSlot(14, true);
			loadSpriteSlot(7, true);
			loadSpriteSlot(8, true);
			loadSpriteSlot(10, false);
			loadSpriteSlot(11, true);
			loadSpriteSlot(12, true);

			buttonSprites = panels;
			animStates = new int[6];

			actors = new Actor[2];
			for (int i = 0; i < actors.length; i++) {
				// Every actor shares slot 8, which is loaded just above.
				actors[i] = new Actor(buttonSprites[8]);
				actors[i].init(i, -1);
			}

			Resources.closeStream();
			break;

		case 12:
			if (fontReady) {
				bgLayers[0].release();
			}
			break;

		case 1:
			cycleSteps = new int[world];

			System.gc();
			break;

		case 2:

			Resources.openResource("/12");
			// Each value read becomes a panel slot that step 10 loads if it is still empty.
			for (int i = 0; i < world; i++) {
				int idx = i;
				Resources.seekTo(actorResourceIds[idx][0]);
				cycleSteps[idx] = Resources.readUnsignedByte();
			}

			Resources.closeStream();

			break;
		case 3:
			if (!fontReady) {
				Resources.openResource("/6");
				Resources.loadSoundBank(1, 0);
				Resources.closeStream();
			}
			break;

		case 10:
			for (int loop = 0; loop < cycleSteps.length; loop++) {
				if (panels[cycleSteps[loop]] == null) {
					loadSpriteSlot(cycleSteps[loop], false);
				}
			}
			break;

		case 4:
			Resources.openResource("/4");
			titleImage = Resources.loadImage(3);
			images[4] = Resources.loadImage(4);
			Resources.closeStream();

			break;

		case 15:
			Resources.openResource("/1");
			if (fontReady) {
				Resources.loadSineTable(1);
			}
			Resources.closeStream();

			break;

		case 18:
			// Each record read below holds a byte, three shorts for slots 6 to 8, two bytes, a
			// short for slot 3, three bytes for slots 4, 5 and 9, then a point count with triples
			// of short, byte and short.
			eventData = new byte[boss][][];
			levelTable = new int[boss][][];
			frameData = new int[boss][][];
			frameCounts = new int[boss][];

			Resources.openResource("/2");
			for (int i = 0; i < boss; i++) {
				Resources.seekTo(resourceIds[i][0]);
				int entryCount = Resources.readUnsignedByte();

				eventData[i] = new byte[entryCount][1];
				levelTable[i] = new int[entryCount][10];
				frameData[i] = new int[entryCount][];
				frameCounts[i] = new int[entryCount];
				for (int j = 0; j < entryCount; j++) {

					levelTable[i][j][0] = Resources.readUnsignedByte();

					levelTable[i][j][6] = Resources.readUnsignedShort();
					levelTable[i][j][7] = Resources.readUnsignedShort();
					levelTable[i][j][8] = Resources.readUnsignedShort();

					levelTable[i][j][1] = Resources.readUnsignedByte();
					levelTable[i][j][2] = Resources.readUnsignedByte();
					levelTable[i][j][3] = Resources.readUnsignedShort();

					levelTable[i][j][4] = Resources.readUnsignedByte();
					levelTable[i][j][5] = Resources.readUnsignedByte();
					levelTable[i][j][9] = Resources.readUnsignedByte();
					// Same scaling as loadLevelInfo: a byte of 36 gives 40960, which is 10 in
					// 20.12 fixed point.
					levelTable[i][j][9] = (((levelTable[i][j][9] << 12) * 10) / 36);

					int pointCount = Resources.readUnsignedByte();

					frameCounts[i][j] = pointCount;
					frameData[i][j] = new int[pointCount * 3];
					for (int p = 0; p < pointCount; p++) {
						frameData[i][j][p * 3] = Resources.readUnsignedShort();
						frameData[i][j][p * 3 + 1] = Resources.readUnsignedByte();
						frameData[i][j][p * 3 + 2] = Resources
								.readUnsignedShort();
					}

					// skip the trailing 4-byte records
					int po = Resources.readUnsignedShort();
					Resources.skipBytes(po << 2);
				}
			}
			Resources.closeStream();

			break;

		case 23:
			Resources.openResource("/10");
			Resources.cacheSound(0);
			Resources.cacheSound(5);
			if (fontReady) {
				Resources.cacheSound(9);
				Resources.cacheSound(15);
				Resources.cacheSound(12);
			}
			Resources.cacheSound(10);
			Resources.closeStream();
			break;

		case 26:
			// Cleared here, so a later pass through these steps skips the branches that test
			// fontReady.
			fontReady = false;
			return true;
		}
		return false;
	}

	private static void releaseLevel() {
		actors = null;

		titleImage = null;
		for (int loop = 0; loop < images.length; loop++) {
			images[loop] = null;
		}

		for (int loop = 0; loop < 7; loop++) {
			sprites[loop] = null;
		}
		for (int loop = 0; loop < 15; loop++) {
			// Slot 13 is kept across levels.
			if (loop != 13) {
				panels[loop] = null;
			}
		}
		animStates = null;

		Resources.stopPlayer();
		Resources.releasePlayer();
		Resources.uncacheSound(0);

		// saveBuffer[1] and saveBuffer[2] select the level group and entry; this must happen
		// before levelTable is set to null below.
		Actor3.scoreBonus = levelTable[saveBuffer[1]][saveBuffer[2]][5];

		int multi = 1;
		// Modes 1 and 2 store these values in units 1000 times smaller, so they are scaled up
		// here.
		if (gameMode == 1 || gameMode == 2) {
			multi = 1000;
		}

		lastScores[0] = levelTable[saveBuffer[1]][saveBuffer[2]][6] * multi;
		lastScores[1] = levelTable[saveBuffer[1]][saveBuffer[2]][7] * multi;
		lastScores[2] = levelTable[saveBuffer[1]][saveBuffer[2]][8] * multi;

		eventData = null;
		levelTable = null;

		cycleSteps = null;

		// pick one of five texts at random
		statusText = Resources.getSoundString(419
				+ Resources.randomInRange(0, 5));

		// Runs after the status text is fetched, since getSoundString is called first.
		Resources.clearSounds();
	}
}
