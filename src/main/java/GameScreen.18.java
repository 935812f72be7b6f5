/**
 * Renders a pseudo-3D road made of segments, each drawn as seven quarter-segment strips. Each
 * frame, drawStage advances path-script effects on roadside objects and ages the cell marks. It
 * then projects the main road into strips 0-7 and, when a fork or merge is in view, a second road
 * into strips 8-15, and files the cars into per-strip draw lists. drawPerson then paints the sky
 * tiles, the strips and the sprite layers from that shared static state. Road topology lives in
 * forkTable and mergeTable, which the find helpers search linearly. Within a frame, updateRoad
 * must run before updateRotation and placeSprite, because both read the strip arrays and player
 * segment data it has just written.
 */
public final class GameScreen extends GameCanvas implements Renderable
{
	static int lateralShift;
	static final int FIXED_HUNDRED = MathUtil.toFixed(100);
	private static int idleTicks;
	static int gameState = -1;
	private static boolean sceneUpdated;
	private static int[] slotValues = new int[3];
	private static boolean optionEnabled;
	private static boolean resetRequested = false;
	static int markerStart;
	static int markerEnd;
	static int markerLow;
	static int markerHigh;
	private static boolean alternateMode;
	private static int pendingIndex;
	private static boolean readyFlag;
	private static boolean lockedFlag;
	private static boolean visibleFlag;
	private static boolean blockedFlag;
	private static boolean pendingFlag;
	// True while a second road (fork or merge branch) is in view.
	private static boolean forkVisible;
	private static boolean forkMirrored;
	private static int forkStartStrip;
	private static int forkSegment;
	private static int forkHeading;
	private static int forkX;
	private static int forkY;
	private static int forkZ;
	static int junctionIndex;
	private static int[] layerArgs;
	private static int[][] gridValues;
	static int carCount;
	private static String messageText;
	private static short[] primaryShorts;
	private static short[] secondaryShorts;
	private static short[] tertiaryShorts;
	static boolean paused;
	static int frameCount;
	static Sprite[] backgrounds;
	static int focalLength;
	static int cameraHeight;
	static int cameraHeading;
	private static int basePitch;
	private static int cameraSegment;
	private static int cameraDepth;
	private static int cameraX;
	static int heightOffset;
	static int horizonBase;
	static int horizonSway;
	static int horizonY;
	static int stageIndex;
	private static String statusText;
	static int roadHalfWidth;
	private static short[] extraShorts;
	static int segmentCount;
	static int cellsPerSegment;
	static int[] segmentCurve;
	static int[] segmentPitch;
	// Fork entries, four ints each: two split segments, then the left and right branch starts.
	static int[] forkTable;
	// Merge entries, four ints each: the left and right branch ends, then the merge targets.
	private static int[] mergeTable;
	/**
	 * Per-strip road state, indexed 0-6 for the main road and 8-14 for the second road; slots 7
	 * and 15 hold the far edge that closes each road.
	 */
	static int[] stripSegment;
	static int[] stripX;
	static int[] stripY;
	static int[] stripZ;
	static int[] stripDx;
	static int[] stripDy;
	static int[] stripDz;
	/**
	 * Zero when the strip lies wholly in front of the near plane at depth 200, which marks it as
	 * not drawn.
	 */
	private static int[] stripScale;
	private static short[] stripCarCount;
	/**
	 * Per-strip sprite lists kept in descending car depth; stripCarCount gives how many leading
	 * entries are live.
	 */
	private static Car[][] stripCars;
	private static int[] stripDetail;
	private static int[] stripScreenX;
	private static int[] stripScreenY;
	private static int[] stripScreenWidth;
	/**
	 * Indexed by the low 16 bits of objectScript; each command is a short array whose first
	 * element selects the action.
	 */
	private static short[][][] pathScripts;
	static int[] objectScript;
	static short[] objectMoveX;
	private static short[] objectMoveY;
	static int[] stripHeading;
	private static int backgroundIndex;
	static int qualityLevel;
	private static int skyBaseY;
	private static int skyScrollFar;
	private static int skyScrollNear;
	private static int skyY;
	private static int skyWidthFar;
	private static int skyWidthNear;
	private static int skySpeedFar;
	private static int skySpeedNear;
	private static int swayOffset;
	private static int swayAngle;
	private static int animTick;
	private static int swayPeriod;
	private static int swayFactor;
	static Car player;
	static Car[] cars;
	static int frameStep;
	private static boolean overlayActive;
	private static boolean overlayReset;
	/**
	 * Sixteen effect slots; element 0 marks a live slot, 1 is the object, 2 the segment at which
	 * it expires, 5 the script step and 6 the elapsed time.
	 */
	private static short[][] effects;
	/**
	 * Holds cellsPerSegment entries per segment; a non-zero mark grows by one each frame until its
	 * segment is cleared.
	 */
	private static byte[] cellMarks;

	private static void drawStage() {
		if (!paused) {
			frameCount++;
		}
		// Segments at or before this point count as passed: ten behind the player, or three behind
		// the camera in state 39, wrapped to the end of the track.
		int clearSegment = player.segment - 10;
		if (gameState == 39) {
			clearSegment = cameraSegment - 3;
		}
		if (clearSegment < 0) {
			clearSegment += segmentCount;
		}
		for (int slot = 0; slot < 16; slot++) {
			if (effects[slot][0] != 0) {
				short[] effect = effects[slot];
				if (clearSegment >= effect[2]) {
					removeEffect(slot);
				} else {
					short target = effect[1];
					short step = effect[5];
					short elapsed = effect[6];
					int scriptId = objectScript[target] & 0xffff;
					short[][] script = pathScripts[scriptId];
					short[] command = script[step];
					int length = script.length;
					switch (command[0]) {
					case 0: {
						short moveX = command[1];
						short moveY = command[2];
						short duration = command[4];
						boolean finished = false;
						// Clamping elapsed to the duration makes the final frame apply the whole
						// move and marks the command as done.
						if (elapsed > duration) {
							elapsed = effect[6] = duration;
							finished = true;
						}
						// Adds the share of the move that elapsed time covers, e.g. a move of 40
						// over duration 10 at elapsed 5 adds 20.
						objectMoveX[target] += (short) (elapsed * moveX / duration);
						objectMoveY[target] += (short) (elapsed * moveY / duration);
						if (finished) {
							effect[5]++;
							// At the end of the script the step stays on the last command, and
							// continue skips the time advance, so that command repeats its full
							// move every frame.
							if (effect[5] >= length) {
								effect[5]--;
								continue;
							}
							effect[6] = 0;
						}
						break;
					}
					default:
						break;
					}
					// Time advances by frameStep rather than by one, so script speed follows the
					// frame step.
					effect[6] += frameStep;
				}
			}
		}
		int firstCell = clearSegment * cellsPerSegment;
		int lastCell = firstCell + cellsPerSegment;
		for (int cell = firstCell; cell < lastCell; cell++) {
			cellMarks[cell] = 0;
		}
		for (int cell = 0; cell < cellMarks.length; cell++) {
			if (cellMarks[cell] > 0) {
				cellMarks[cell]++;
			}
		}
		// Reset each frame so the rejoin pass below runs only when updateRoad finds a merge this
		// frame.
		forkStartStrip = -1;
		// The camera position is negated so that strip coordinates are relative to the camera.
		updateRoad(true, cameraSegment, cameraHeading, -cameraX, -cameraDepth, -cameraHeight);
		if (forkVisible) {
			updateRoad(false, forkSegment, forkHeading, forkX, forkY, forkZ);
			if (forkStartStrip != -1) {
				// Walk the second road back from the junction so it joins the main road.
				int source = forkStartStrip + 1;
				// The second road's strips sit eight slots above the main ones; for forkStartStrip
				// 2, strip 11 copies strip 3's screen edge and the loop refills strips 10, 9 and 8
				// backwards, a quarter step each.
				int target = forkStartStrip + 1 + 8;
				stripScreenX[target] = stripScreenX[source];
				stripScreenY[target] = stripScreenY[source];
				stripScreenWidth[target] = stripScreenWidth[source];
				int x = stripX[source];
				int y = stripY[source];
				int z = stripZ[source];
				int pitch = basePitch;
				for (int strip = 8 + forkStartStrip; strip >= 8; strip--) {
					int nearX = x - roadHalfWidth;
					int nearY = y;
					int nearZ = z;
					int dx = -cos(stripHeading[strip]);
					int dy = GameCanvas.sin(pitch);
					int dz = cos(pitch);
					x -= dx >> 2;
					y -= dy >> 2;
					z -= dz >> 2;
					updateStrip(strip, y, dy, x - roadHalfWidth, y, z, nearX, nearY, nearZ);
					stripX[strip] = x;
					stripY[strip] = y;
					stripZ[strip] = z;
					stripDx[strip] = dx;
					stripDy[strip] = dy;
					stripDz[strip] = dz;
				}
			}
		}
		// Must follow updateRoad, since the sky angle reads the player segment data the road pass
		// has just used.
		updateRotation();
		for (int i = 0; i < carCount; i++) {
			cars[i].drawn = false;
		}
		// Every car is tried against both roads; placeSprite finds which one holds its segment.
		for (int i = 0; i < cars.length; i++) {
			placeSprite(cars[i], true);
			if (forkVisible) {
				placeSprite(cars[i], false);
			}
		}
		buildDrawLists();
		sceneUpdated = true;
		if (overlayActive) {
			// A reset clears pendingIndex before one refresh and skips the normal refresh for this
			// frame.
			if (overlayReset) {
				pendingIndex = -1;
				refreshOverlay();
				overlayReset = false;
				return;
			}
			if (sceneUpdated) {
				refreshOverlay();
			}
		}
	}

	private static void drawPerson() {
		int skyTop;
		// The sky is never drawn above the closing edge of the main road, strip 7.
		if ((skyTop = skyY) < stripScreenY[7]) {
			skyTop = stripScreenY[7];
		}
		int variant = 0;
		if (backgroundIndex == 13 && qualityLevel == 3) {
			variant = 2;
		}
		int layer = backgroundIndex;
		int scrollX = skyScrollNear;
		int tileWidth = skyWidthNear;
		drawBackgroundLayer(layer, variant, (long) frameCount, scrollX, skyTop, 0);
		int nextX;
		// The scroll offset is in (-width, 0], so a second tile fills any gap; with offset -100
		// and width 240 the next tile starts at 140, inside the 240-pixel screen.
		if ((nextX = scrollX + tileWidth) < GameCanvas.screenWidth()) {
			drawBackgroundLayer(layer, variant, (long) frameCount, nextX, skyTop, 0);
		}
		backgrounds[backgroundIndex].draw(variant, layerArgs);
		GameCanvas.setClip(0, 0, 240, 320);
		// In these states only the background is drawn.
		switch (gameState) {
		case 36:
		case 37:
		case 40:
		case 41:
			return;
		default:
			// Strip i's road is drawn before the sprite layer of strip i-1, so those sprites
			// overlap the road behind them; with a fork, the branch chosen by !forkMirrored is
			// drawn first.
			for (int i1 = 0; i1 < 7; i1++) {
				lineTo(GameCanvas.screenWidth(), GameCanvas.screenHeight());
				if (forkVisible) {
					drawSegmentEdges(!forkMirrored, i1);
					drawSegmentEdges(forkMirrored, i1);
					drawRoadSegment(!forkMirrored, i1);
					drawRoadSegment(forkMirrored, i1);
					drawCell(!forkMirrored, i1);
					drawCell(forkMirrored, i1);
				} else {
					drawSegmentEdges(true, i1);
					drawRoadSegment(true, i1);
					drawCell(true, i1);
				}
				if (i1 > 0) {
					drawLayer(true, i1 - 1);
					if (forkVisible)
						drawLayer(false, i1 - 1);
				}
			}
			drawLayer(true, 6);
			if (forkVisible)
				drawLayer(false, 6);
			lineTo(GameCanvas.screenWidth(), GameCanvas.screenHeight());
			return;
		}
	}

	/**
	 * Projects one road strip to the screen: its near edge gives the screen position and width,
	 * and the strip depth gives the sprite scale.
	 */
	private static void updateStrip(int strip, int depth, int depthStep, int nearX, int nearDepth, int nearHeight, int farX, int farDepth, int farHeight) {
		stripScreenWidth[strip] = 0;
		stripScale[strip] = 0;
		// A strip whose far edge is in front of depth 200 gets no screen data, leaving width and
		// scale at zero.
		if (farDepth >= 200) {
			// Clip the near edge to the near plane.
			if (nearDepth < 200) {
				// Linear clip to depth 200; for near depth 100, far depth 300, near x 0 and far x
				// 400, the clipped x is 200.
				nearX = (farX - nearX) * (200 - nearDepth) / (farDepth - nearDepth) + nearX;
				nearHeight = (farHeight - nearHeight) * (200 - nearDepth) / (farDepth - nearDepth) + nearHeight;
				nearDepth = 200;
			}
			// Scale is inverse to depth, so halving the depth doubles the projected size.
			int scale = GameCanvas.projectionScale(focalLength) / nearDepth;
			int screenY = horizonY - GameCanvas.fromFixed(nearHeight * scale);
			int screenX = 120 + GameCanvas.fromFixed(nearX * scale);
			int width;
			// Narrow roads are widened to 40 pixels about their centre; a width of 20 moves
			// screenX left by 10.
			if ((width = GameCanvas.fromFixed((roadHalfWidth << 1) * scale)) < 40) {
				screenX += width - 40 >> 1;
				width = 40;
			} else if (width > 2400) {
				int excess = width - 2400;
				screenX += (excess >> 1) + excess * cameraX / (roadHalfWidth << 1);
				width = 2400;
			}
			stripScreenX[strip] = screenX;
			stripScreenY[strip] = screenY;
			stripScreenWidth[strip] = width;
		}
		if (farDepth >= 200) {
			int spriteDepth;
			// The sprite depth lies a quarter step before the far edge and is floored at 100 for
			// detail but at 200 for scale, so detail can reach closer than the scale does.
			if ((spriteDepth = depth - (depthStep >> 2)) < 100) {
				spriteDepth = 100;
			}
			stripDetail[strip] = GameCanvas.detailFor(GameCanvas.projectionScale(focalLength) / spriteDepth);
			if (spriteDepth < 200) {
				spriteDepth = 200;
			}
			stripScale[strip] = GameCanvas.projectionScale(focalLength) / spriteDepth;
		}
	}

	/**
	 * Walks seven segments ahead from the given start and fills the strip arrays, the main road
	 * into strips 0-7 and the second road into strips 8-15. On the main road it also detects
	 * forks and merges in view and sets up the second road's start.
	 */
	private static void updateRoad(boolean mainRoad, int startSegment, int startHeading, int startX, int startDepth, int startHeight) {
		int lastX = 0;
		int lastDepth = 0;
		int lastHeight = 0;
		int segment = startSegment;
		int heading = startHeading;
		// Pitch is always taken relative to basePitch, so a flat track at the base pitch projects
		// level.
		int pitch = segmentPitch[startSegment] - basePitch;
		int x = startX;
		int depth = startDepth;
		int height = startHeight;
		if (mainRoad) {
			forkVisible = false;
			// A fork's branch start up to six segments behind the camera still puts the other
			// branch in view; both positions are walked from the split segment at the same
			// distance back.
			for (int back = 0; back < 7; back++) {
				int candidate;
				if ((candidate = startSegment - back) < 0) {
					candidate += segmentCount;
				}
				int fork;
				if ((fork = findForkByBranchStart(candidate)) != -1) {
					forkVisible = true;
					forkMirrored = candidate == forkTable[fork + 2];
					placeSegment(startX, startDepth, startHeight, startHeading, startSegment, forkTable[fork], basePitch, forkMirrored);
					int otherSegment = forkMirrored ? forkTable[fork + 3] + back : forkTable[fork + 2] + back;
					placeSegment(forkX, forkY, forkZ, forkHeading, forkTable[fork], otherSegment, basePitch, !forkMirrored);
					forkSegment = otherSegment;
					// With the camera on the right branch the roads swap, so strips 0-7 always
					// follow the left branch.
					if (!forkMirrored) {
						// Swap so that the main strips follow the other branch.
						segment = forkSegment;
						heading = forkHeading;
						pitch = segmentPitch[segment] - basePitch;
						x = forkX;
						depth = forkY;
						height = forkZ;
						forkSegment = startSegment;
						forkHeading = startHeading;
						forkX = startX;
						forkY = startDepth;
						forkZ = startHeight;
					}
					break;
				}
			}
		}
		// The player's depth along its segment, plus one whole segment when the player is already
		// past the camera segment, lowers the road below the camera.
		int offset = GameCanvas.fromFixed(player.depth * cos(pitch));
		if (player.segment != cameraSegment) {
			offset += GameCanvas.fromFixed(cos(segmentPitch[cameraSegment] - basePitch) << 10);
		}
		int z = height - (offset + heightOffset);
		int dy = 0;
		int first;
		int strip;
		for (strip = first = mainRoad ? 0 : 8; strip < first + 7; strip++) {
			stripCarCount[strip] = 0;
			stripHeading[strip] = heading;
			int dx = -cos(heading);
			dy = GameCanvas.sin(pitch);
			int dz = cos(pitch);
			stripSegment[strip] = segment;
			stripX[strip] = x;
			stripY[strip] = depth;
			stripZ[strip] = z;
			stripDx[strip] = dx;
			stripDy[strip] = dy;
			stripDz[strip] = dz;
			int nearX = x - roadHalfWidth;
			int nearDepth = depth;
			int nearHeight = z;
			x += dx >> 2;
			depth += dy >> 2;
			z += dz >> 2;
			lastX = x - roadHalfWidth;
			lastDepth = depth;
			lastHeight = z;
			updateStrip(strip, depth, dy, nearX, nearDepth, nearHeight, lastX, lastDepth, lastHeight);
			int fork;
			// At a split the main road turns onto the left branch start and the second road onto
			// the right; the decrement offsets the nextSegment call below.
			if ((fork = findForkAt(segment)) != -1) {
				if (mainRoad) {
					forkVisible = true;
					forkSegment = startSegment;
					forkHeading = startHeading;
					forkX = startX;
					forkY = startDepth;
					forkZ = startHeight;
				}
				if (mainRoad) {
					segment = forkTable[fork + 2];
				} else {
					segment = forkTable[fork + 3];
				}
				segment--;
			} else {
				int merge;
				if ((merge = findMergeAt(segment)) != -1) {
					// A merge needs at least one more strip on the main road; forkStartStrip then
					// tells drawStage where to join the second road back.
					if (mainRoad && strip + 1 < 7) {
						forkVisible = true;
						forkMirrored = segment == mergeTable[merge];
						forkStartStrip = strip;
						placeSegment(startX, startDepth, startHeight, startHeading, startSegment, mergeTable[merge + 2], basePitch, forkMirrored);
						int otherSegment = forkMirrored ? mergeTable[merge + 1] - strip : mergeTable[merge] - strip;
						placeSegment(forkX, forkY, forkZ, forkHeading, mergeTable[merge + 2], otherSegment, basePitch, !forkMirrored);
						forkSegment = otherSegment;
					}
					segment = mergeTable[merge + 2];
					segment--;
				}
			}
			segment = nextSegment(segment);
			heading += segmentCurve[segment];
			pitch = segmentPitch[segment] - basePitch;
		}
		// The closing slot gets the far edge of the last strip only when it is far enough and the
		// road rises; unlike updateStrip, it has no 2400 cap.
		stripScreenWidth[strip] = 0;
		stripScale[strip] = 0;
		if (lastDepth >= 200 && dy > 0) {
			int scale = GameCanvas.projectionScale(focalLength) / lastDepth;
			int screenY = horizonY - GameCanvas.fromFixed(lastHeight * scale);
			int screenX = 120 + GameCanvas.fromFixed(lastX * scale);
			int width = GameCanvas.fromFixed((roadHalfWidth << 1) * scale);
			stripX[strip] = x;
			stripY[strip] = depth;
			stripZ[strip] = z;
			if (width < 40) {
				screenX += width - 40 >> 1;
				width = 40;
			}
			stripScreenX[strip] = screenX;
			stripScreenY[strip] = screenY;
			stripScreenWidth[strip] = width;
			stripScale[strip] = scale;
		}
	}

	/**
	 * Moves the second road's position from the given segment to the target segment, walking
	 * backwards or forwards through the branch chosen by {@code mirrored}.
	 */
	private static void placeSegment(int startX, int startDepth, int startHeight, int startHeading, int segment, int targetSegment, int pitchBase, boolean mirrored) {
		forkX = startX;
		forkY = startDepth;
		forkZ = startHeight;
		forkSegment = segment;
		forkHeading = startHeading;
		// Walking backwards leaves a branch start for the split segment and a merge target for a
		// branch end; mirrored picks the first of each pair, the other case the second. Equal
		// segments leave the start position unchanged.
		if (segment > targetSegment) {
			while (segment > targetSegment) {
				int fork = findForkByBranchStart(segment);
				int merge = -1;
				for (int i = 0; i < mergeTable.length; i += 4) {
					if (mergeTable[i + 2] == segment || mergeTable[i + 3] == segment) {
						merge = i;
						break;
					}
				}
				if (fork != -1) {
					segment = mirrored ? forkTable[fork] : forkTable[fork + 1];
				} else if (merge != -1) {
					segment = mirrored ? mergeTable[merge] : mergeTable[merge + 1];
				} else {
					segment--;
				}
				int pitch = segmentPitch[segment] - pitchBase;
				forkHeading -= segmentCurve[segment];
				forkX += cos(forkHeading) >> 2;
				forkY -= GameCanvas.sin(pitch) >> 2;
				forkZ -= cos(pitch) >> 2;
			}
		} else if (segment < targetSegment) {
			// Forwards, splits lead to a branch start and branch ends to a merge target, with
			// mirrored again picking the first of each pair.
			while (segment < targetSegment) {
				int fork = findForkAt(segment);
				int merge = findMergeAt(segment);
				if (fork != -1) {
					segment = mirrored ? forkTable[fork + 2] : forkTable[fork + 3];
				} else if (merge != -1) {
					segment = mirrored ? mergeTable[merge + 2] : mergeTable[merge + 3];
				} else {
					segment++;
				}
				int pitch = segmentPitch[segment] - pitchBase;
				forkHeading += segmentCurve[segment];
				forkX -= cos(forkHeading) >> 2;
				forkY += GameCanvas.sin(pitch) >> 2;
				forkZ += cos(pitch) >> 2;
			}
		}
	}

	private static int nextSegment(int segment) {
		segment++;
		// Wraps past the last segment to 0, so the track is a loop.
		if (segment >= segmentCount) {
			segment = 0;
		}
		return segment;
	}

	private static int previousSegment(int segment) {
		int fork;
		// From a branch start it steps back to the fork's first split segment rather than to the
		// segment before it.
		if ((fork = findForkByBranchStart(segment)) != -1) {
			return forkTable[fork];
		}
		if (--segment < 0) {
			segment = segmentCount - 1;
		}
		return segment;
	}

	/**
	 * Finds the fork whose split segment is {@code segment}; returns its index or -1.
	 */
	static int findForkAt(int segment) {
		// Returns the entry's base index, a multiple of four; when entries share a segment the
		// first one wins.
		for (int i = 0; i < forkTable.length; i += 4) {
			if (forkTable[i] == segment || forkTable[i + 1] == segment) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Finds the fork whose left or right branch starts at {@code segment}; returns its index or -1.
	 */
	private static int findForkByBranchStart(int segment) {
		for (int i = 0; i < forkTable.length; i += 4) {
			if (forkTable[i + 2] == segment || forkTable[i + 3] == segment) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns -1 or 1 if {@code segment} lies on the left or right branch of a fork, 0 otherwise,
	 * and stores the matching junction in {@link #junctionIndex}.
	 */
	static int findBranchSide(int segment) {
		// Reset first so callers see -1 when no branch holds the segment.
		junctionIndex = -1;
		for (int i = 0; i < forkTable.length; i += 4) {
			if (forkTable[i + 2] <= segment && mergeTable[i] >= segment) {
				junctionIndex = i << 2;
				return -1;
			}
			if (forkTable[i + 3] <= segment && mergeTable[i + 1] >= segment) {
				junctionIndex = i << 2;
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Finds the merge whose left or right branch ends at {@code segment}; returns its index or -1.
	 */
	static int findMergeAt(int segment) {
		for (int i = 0; i < mergeTable.length; i += 4) {
			if (mergeTable[i] == segment || mergeTable[i + 1] == segment) {
				return i;
			}
		}
		return -1;
	}

	static int forkSplitSegment(int index) {
		return forkTable[index];
	}

	static int forkLeftStart(int index) {
		return forkTable[index + 2];
	}

	static int forkRightStart(int index) {
		return forkTable[index + 3];
	}

	static int mergeLeftEnd(int index) {
		return mergeTable[index];
	}

	static int mergeRightEnd(int index) {
		return mergeTable[index + 1];
	}

	static int mergeTargetSegment(int index) {
		return mergeTable[index + 2];
	}

	static int leftBranchLength(int index) {
		// Branch lengths include both ends, e.g. start 10 and end 14 give 5 segments.
		return mergeTable[index] - forkTable[index + 2] + 1;
	}

	static int rightBranchLength(int index) {
		return mergeTable[index + 1] - forkTable[index + 3] + 1;
	}

	/**
	 * Finds the strip that holds the car and inserts the car into that strip's draw list,
	 * sorted by depth.
	 */
	private static void placeSprite(Car car, boolean mainRoad) {
		// Reset first so a car outside this road's strips ends with no strip.
		car.strip = -1;
		if (!car.active) {
			return;
		}
		int first = mainRoad ? 0 : 8;
		int row = -1;
		for (int strip = first; strip < first + 7; strip++) {
			if (car.segment == stripSegment[strip]) {
				row = strip;
				break;
			}
		}
		if (row < 0) {
			return;
		}
		int playerSide;
		int carSide;
		// Only a car on the opposite branch from the player is checked; with a branch from 20 to
		// 30, segments 24 to 26 are hidden.
		if (car != player && (playerSide = player.junctionSide()) != 0 && (carSide = car.junctionSide()) != 0 && carSide != playerSide) {
			// Cars deep inside the other branch are hidden.
			int branchStart;
			int branchEnd;
			if (carSide < 0) {
				branchStart = forkTable[junctionIndex + 2];
				branchEnd = mergeTable[junctionIndex];
			} else {
				branchStart = forkTable[junctionIndex + 3];
				branchEnd = mergeTable[junctionIndex + 1];
			}
			if (car.segment > branchStart + 3 && car.segment < branchEnd - 3) {
				return;
			}
		}
		car.strip = row;
		// The last strip of a road takes a car only when its depth is below cameraDepth.
		if ((row < first + 7 - 1 || row == first + 7 - 1 && car.depth < cameraDepth) && !car.drawn && car.isVisibleIn(row)) {
			int count = stripCarCount[row];
			Car[] list = stripCars[row];
			int insert = 0;
			// A car is dropped when the list is full; otherwise an insertion sort keeps depths
			// descending, with equal depths staying ahead of the newcomer.
			if (count < list.length) {
				for (; insert < count && list[insert].depth >= car.depth; insert++) {}
				for (; count > insert; count--) {
					list[count] = list[count - 1];
				}
				list[insert] = car;
				stripCarCount[row]++;
			}
		}
	}

	/**
	 * Updates the background scroll offsets, the sky height and the sway values from the
	 * player's heading.
	 */
	private static void updateRotation() {
		int angle;
		// The sky angle combines horizonBase, the current curve scaled by the player's depth and
		// twice lateralShift; a positive offset moves into (-width, 0], e.g. 100 with width 240
		// becomes -140.
		if ((skyScrollFar = GameCanvas.fromFixed(GameCanvas.normalizeAngle(angle = horizonBase + (segmentCurve[player.segment] * player.depth >> 10) - (lateralShift << 1)) * skySpeedFar) % skyWidthFar) > 0) {
			skyScrollFar -= skyWidthFar;
		}
		if ((skyScrollNear = GameCanvas.fromFixed(GameCanvas.normalizeAngle(angle) * skySpeedNear) % skyWidthNear) > 0) {
			skyScrollNear -= skyWidthNear;
		}
		// The horizon sway moves the sky by a sixty-fourth of its normalized value.
		int sway = GameCanvas.normalizeAngle(horizonSway) >> 2;
		skyY = skyBaseY + (sway >> 4);
		// swayOffset is brought into [-swayPeriod/2, 0] and swayAngle into [-360, 0].
		swayAngle = swayOffset = GameCanvas.fromFixed(GameCanvas.scaleAngle(angle << 1, swayFactor));
		if (swayOffset > 0) {
			while (swayOffset > 0) {
				swayOffset -= swayPeriod / 2;
			}
		} else if (swayOffset < -swayPeriod / 2) {
			while (swayOffset < -swayPeriod / 2) {
				swayOffset += swayPeriod / 2;
			}
		}
		if (swayAngle > 0) {
			while (swayAngle > 0) {
				swayAngle -= 360;
			}
		} else if (swayAngle < -360) {
			while (swayAngle < -360) {
				swayAngle += 360;
			}
		}
		// The animation tick advances on every fifth frame.
		if (frameCount % 5 == 0) {
			animTick++;
		}
		if (animTick == 0) {
			animTick = 0;
		}
	}

	private static void updateQuality() {
		// Stage 15 gets quality 2; every other stage gets 1.
		qualityLevel = 1;
		if (stageIndex == 15) {
			qualityLevel = 2;
		}
	}

	/**
	 * Scales {@code value} by {@code scaler / dividend} in 12-bit fixed point.
	 */
	private static int scaleFixed2(int value, int dividend, int scaler) {
		// For value 3, dividend 4 and scaler 100: 3<<12 is 12288, divided by 4 gives 3072, times
		// 100 gives 307200, and shifting right by 12 gives 75. The value must stay below 2^19 in
		// size, or the shift overflows.
		return (value << 12) / dividend * scaler >> 12;
	}
}
