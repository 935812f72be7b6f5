/**
 * Models one car on a track split into segments, with its position held as lap, segment and a
 * progress of 0 to 1023 within the segment, plus a lateral offset. Behaviour follows id: id 0 is
 * driven by keys in update, id 1 is a rival steered by updateAI with health in rivalHealth, and id
 * 2 is traffic moved by updateTraffic. update and updateAI both call move, which snapshots the
 * last position, integrates speed, steering, curve push and jumps, advances through
 * advancePlatform and recomputes the off-road state. checkSegmentEvents and InputHandler then
 * sweep from the last position to the new one and resolve events and collisions through applyHit,
 * and updateCrash counts the stun timers down. project caches the screen coordinates that draw and
 * drawShadow read, while the nitro, cue, spark, skid and boost fields are static and so shared by
 * every instance.
 */
final class Racer {

	/**
	 * Truncated to a byte by the constructor; 0 reads input and drives the shared nitro, cue and
	 * drift state, 1 uses rivalHealth and the rival markers, and 2 is drawn with the traffic
	 * models.
	 */
	int id;
	boolean active;
	/**
	 * Set to -1 by GridPositionCheck; updateAI uses 0 to 3, and in updateTraffic any value other
	 * than 0 makes the car pull over to one side.
	 */
	int aiState;
	/**
	 * Row in rivalHealth and the rival's rank in the swap order; restoreHealth turns -1 into 0.
	 */
	int rivalIndex;
	/**
	 * Twelve entries: 6 + dir and 6 - dir are the left and right half-widths for the current lean,
	 * so dir from -2 to 2 reads entries 4 to 8. Entry 9 is the car's length, 0 and 1 divide the
	 * steering response, and 10 and 11 are the spark flags read by draw.
	 */
	short[] laneMargins;
	int variant;
	int acceleration;
	int deceleration;
	/**
	 * Target speed for each of gear 0 to 3; the constructor allocates it and GridChance copies
	 * values into it.
	 */
	int[] gearSpeeds;
	/**
	 * Speed thresholds that move the shared displayGear up and down.
	 */
	int[] gearShiftSpeeds;
	int gear;
	int speed;
	private int targetSpeed;
	/**
	 * Speed change from the acceleration easing in the last move call.
	 */
	private int speedChange;
	/**
	 * Progress advanced in the last frame; collisions use it as forward motion and take-off uses
	 * it to derive vertical speed.
	 */
	private int travelStep;
	int maxSpeed;
	int steerSpeed;
	int lateralSpeed;
	/**
	 * Lean from -2 to 2, also used to index laneMargins and flamePoints.
	 */
	int dir;
	private int previousDir;
	/**
	 * 0 while not drifting, 1 drifting left (dir negative), 2 drifting right.
	 */
	int drift;
	private boolean driftStarting;
	private boolean driftEnding;
	private int sparkX1;
	private int sparkY1;
	private int sparkX2;
	private int sparkY2;
	/**
	 * The last* fields below hold the position from before the latest move, so collision and event
	 * checks can sweep across one frame's motion.
	 */
	int segment;
	private int lastSegment;
	int offset;
	private int lastOffset;
	int segmentProgress;
	private int lastSegmentProgress;
	/**
	 * Height above the road; 0 means grounded, and code sets 1 to mark a car as airborne before
	 * integrating.
	 */
	int altitude;
	private int peakAltitude;
	int lap;
	int lastLap;
	/**
	 * Cached by project and read by draw, so they keep old values when project returns false.
	 */
	private int screenX;
	private int screenY;
	private int groundY;
	private int screenScale;
	private int slope;
	private int laneOffset;
	/**
	 * Vertical velocity shifted left by 12 bits; gravity takes it down in move.
	 */
	private int verticalSpeed;
	/**
	 * True only during the move call in which altitude drops to 0 or below.
	 */
	private boolean landed;
	/**
	 * 0 on the road, 1 partly past an open-lane edge, 2 fully past it; offRoadSide records 1 for
	 * left and 2 for right.
	 */
	private int offRoad;
	private int offRoadSide;
	/**
	 * A short stun has stunTimer 409, a crash has 12288 with crashed set; updateCrash counts both
	 * down.
	 */
	boolean stunned;
	int stunTimer;
	boolean crashed;
	private boolean closeBehind;
	/**
	 * Rows 0 to 4 are picked by dir + 2 and row 5 is used while laneOffset is non-zero; each row
	 * holds triples of dx, dy and flags.
	 */
	static byte[][] flamePoints;
	private static int startCount;
	/**
	 * Braking sets it to 3276; values above 2048 make the coasting car lay skid marks after the
	 * race.
	 */
	static int brakeTimer;
	static int flashTimer;
	private static int flashSprite;
	private static int flashAnim;
	private static int flashXOffset;
	/**
	 * Computed only in the id 0 move call and subtracted twice over from the travel of every other
	 * car.
	 */
	private static int speedExcess;
	static int displayGear;
	/**
	 * Current overlay animation: cueId -1 means none, and a new cue replaces it only when its
	 * priority value is lower than cueOverplayLevel.
	 */
	private static int cueId;
	private static int cueTimeElapsed;
	private static int cueDuration;
	private static boolean cueLoop;
	private static int cueOverplayLevel;
	/**
	 * -1 when no sparks are shown, otherwise 11 or 13; draw divides it by 13 to pick two spark
	 * animations.
	 */
	static int sparkAnim;
	private static int sparkTimer;
	/**
	 * Indexed by rivalIndex; column 0 is current health and column 1 the value restoreHealth
	 * refills to.
	 */
	static int[][] rivalHealth;
	static BitmapFont carSprite = null;
	static BitmapFont shadowSprite = null;
	static BitmapFont effectSprite = null;
	static BitmapFont cueSprite = null;
	/**
	 * Lateral shift from the road curve last computed by move; static, so it is shared by all
	 * cars.
	 */
	private static int curveDrift;
	static int boostTimer;
	/**
	 * Flag that multiplies the nitro reward for an overtake when no target rival is set.
	 */
	private static byte boost = 0;
	/**
	 * Set at a lap wrap in advancePlatform and consumed by updateAI, which then swaps the rival
	 * ahead.
	 */
	private static boolean rivalSwapPending = false;
	static final int nitroBase;
	/**
	 * nitroBase is assigned inside this same initialiser, so both start from one Util.scale(100)
	 * value.
	 */
	static int nitroMax = nitroBase = Util.scale(100);
	/**
	 * Values loaded into nitroTimer by a partial and a full nitro tank respectively.
	 */
	private static int shortBoostTime = Util.scale(3);
	private static int longBoostTime = Util.scale(9);
	static int nitro = 0;
	static int nitroSaved = 0;
	static int nitroTimer = -1;
	/**
	 * Ring buffer of five skid marks with fade, alpha and screen position, filled in turn through
	 * skidIndex.
	 */
	private static int[] skidFade = new int[5];
	private static int[] skidAlpha = new int[5];
	private static int[] skidX = new int[5];
	private static int[] skidY = new int[5];
	private static int skidSpawnTimer = 0;
	private static int skidIndex = 0;
	private static int previousOffRoad;

	/**
	 * Only gearSpeeds is allocated here; GridChance fills it and builds the other tuning arrays.
	 */
	Racer(int lapId) {
		id = (byte) lapId;
		gearSpeeds = new int[4];
	}

	/**
	 * Resets the car with GridPositionCheck, then copies the tuning of other; gearShiftSpeeds and
	 * laneMargins are rebuilt, so other needs at least twelve laneMargins entries.
	 */
	final void GridChance(Racer other) {
		GridPositionCheck(0, 0, 0, 0);
		deceleration = other.deceleration;
		acceleration = other.acceleration;
		for (int idx = 0; idx < 4; idx++) {
			gearSpeeds[idx] = other.gearSpeeds[idx];
		}
		gearShiftSpeeds = new int[other.gearShiftSpeeds.length];
		for (int idx = 0; idx < other.gearShiftSpeeds.length; idx++) {
			gearShiftSpeeds[idx] = other.gearShiftSpeeds[idx];
		}
		laneMargins = new short[12];
		for (int idx = 0; idx < 12; idx++) {
			laneMargins[idx] = other.laneMargins[idx];
		}
		steerSpeed = other.steerSpeed;
		variant = other.variant;
	}

	// Resolves a collision between this car and the player's car
	final boolean InputHandler() {
		if (stunned) {
			return false;
		}
		Racer player = EngineSetter.player;
		if (EngineSetter.raceOver) {
			return false;
		}
		// Cars more than 100 apart in altitude pass over each other without contact.
		if (Math.abs(altitude - player.altitude) > 100) {
			return false;
		}
		// Half-widths follow the lean, so a leaning car covers a wider or shifted span.
		short leftMargin = laneMargins[6 + dir];
		short rightMargin = laneMargins[6 - dir];
		short length = laneMargins[9];
		short playerLeftMargin = player.laneMargins[6 + player.dir];
		short playerRightMargin = player.laneMargins[6 - player.dir];
		short playerLength = player.laneMargins[9];
		int distance = distanceTo(player);
		int previousDistance;
		int minDistance;
		int maxDistance;
		// Swept test along the track: the range runs from the earlier to the later of last frame's
		// and this frame's gap, extended by this car's length. From a gap of 300 to -200 with
		// length 400, min is -200 and max 700, so cars that crossed within one frame still touch.
		if ((previousDistance = DistanceContainer(lastLap, lastSegment, lastSegmentProgress, player.lastLap,
				player.lastSegment, player.lastSegmentProgress)) > distance) {
			minDistance = distance;
			maxDistance = previousDistance + length;
		} else {
			minDistance = previousDistance;
			maxDistance = distance + length;
		}
		// Contact needs playerLength >= minDistance and maxDistance >= 0, meaning the swept ranges
		// overlap.
		if (playerLength >= minDistance && maxDistance >= 0) {
			int left = offset - leftMargin;
			int right = offset + rightMargin;
			int playerLeft;
			int playerRight;
			// The player's lateral span covers both lastOffset and offset so a fast sideways pass
			// is not missed.
			if (player.offset < player.lastOffset) {
				playerLeft = player.offset - playerLeftMargin;
				playerRight = player.lastOffset + playerRightMargin;
			} else {
				playerLeft = player.lastOffset - playerLeftMargin;
				playerRight = player.offset + playerRightMargin;
			}
			if (playerRight >= left && right >= playerLeft) {
				// Oncoming traffic wrecks the player outright
				if (targetSpeed < 0) {
					player.applyHit(0);
					return true;
				}
				// Relative motion of the two cars in this frame; x is lateral and z is along the
				// track.
				int moveX = offset - lastOffset;
				int moveZ = travelStep;
				int playerMoveX = player.offset - player.lastOffset;
				int playerMoveZ = player.travelStep;
				int dx = moveX - playerMoveX;
				int dz = moveZ - playerMoveZ;
				int distanceSquared;
				// With no relative motion the hit is treated as purely longitudinal, which also
				// avoids dividing by zero.
				if ((distanceSquared = dx * dx + dz * dz) == 0) {
					dz = 1;
					distanceSquared = 1;
				}
				// Share of the relative motion per axis, out of 4096. For dx 3 and dz 4,
				// distanceSquared is 25, so weightX is 1474 and weightZ 2621.
				int weightX = (dx * dx << 12) / distanceSquared;
				int weightZ = (dz * dz << 12) / distanceSquared;
				int pushX;
				// Lateral push is half the relative lateral speed weighted by weightX, at least
				// 500, with its sign taken from dx.
				if ((pushX = (Math.abs(lateralSpeed - (player.lateralSpeed + curveDrift)) * weightX >> 12) << 11 >> 12) < 500) {
					pushX = 500;
				}
				if (dx < 0) {
					pushX = -pushX;
				}
				// Longitudinal push is the relative speed weighted by weightZ, at least 11377 when
				// dz is non-zero, and clamped below at -79644 after the sign is applied.
				int pushZ = (Math.abs(speed - player.speed) * weightZ >> 12) << 12 >> 12;
				if (dz != 0 && pushZ < 11377) {
					pushZ = 11377;
				}
				if (dz < 0) {
					pushZ = -pushZ;
				}
				if (pushZ < -79644) {
					pushZ = -79644;
				}
				// The push is applied equal and opposite, so the two cars trade momentum.
				lateralSpeed -= pushX;
				player.lateralSpeed += pushX;
				speed -= pushZ;
				player.speed += pushZ;
				// When this car is pushed forward but the player is still faster, it is set 22755
				// above the player so the cars separate.
				if (pushZ < 0 && player.speed > speed) {
					speed = player.speed + 22755;
				}
				boolean sideHit = false;
				// weightZ above 1024 means more than a quarter of the relative motion was along
				// the track. If this car was ahead and is now inside the player's length it is
				// moved to a gap of playerLength, and if it has just passed through it is moved
				// back to a gap of 0.
				if (weightZ > 1024) {
					// Mostly a rear or front impact: separate the cars along the track
					if (offset + rightMargin > player.offset - playerLeftMargin
							&& offset - leftMargin < player.offset + playerRightMargin) {
						if (previousDistance > 0 && distance < playerLength) {
							advancePlatform(playerLength - distance);
						} else if (previousDistance < 0 && distance > 0) {
							advancePlatform(-distance);
						}
					}
				} else if (distance >= 0 && distance <= playerLength) {
					// Side impact: push this car out beside the player
					if (lastOffset < player.lastOffset) {
						// A side impact places this car flush against the player on the side it
						// came from.
						offset = player.offset - playerLeftMargin - rightMargin;
					} else {
						offset = player.offset + playerRightMargin + leftMargin;
					}
					sideHit = true;
				}
				// Damage grows with the player's gear: 3, 6 at gear 2 and 9 at gear 3; damage only
				// affects id 1 cars that are not already stunned.
				if (player.gear == 2) {
					damage(6);
				} else if (player.gear == 3) {
					damage(9);
				} else {
					damage(3);
				}
				// Cars other than id 1 count as having 100 health, so these hits can never wreck
				// them.
				int health = this.id == 1 ? rivalHealth[rivalIndex][0] : 100;
				// The car on the left takes side 2 and the one on the right side 1, which pushes
				// them apart; a car with no health left crashes, and a hit from the front or rear
				// (side 3) only stuns.
				if (offset < player.offset) {
					if (health <= 0) {
						applyHit(0);
					} else if (sideHit) {
						applyHit(2);
					} else {
						applyHit(3);
					}
					player.applyHit(1);
				} else {
					if (health <= 0) {
						applyHit(0);
					} else if (sideHit) {
						applyHit(1);
					} else {
						applyHit(3);
					}
					player.applyHit(2);
				}
				return true;
			}
			return false;
		}
		return false;
	}

	// Handles jumps, obstacles, hazards and traffic triggers on the segments passed this frame
	final void checkSegmentEvents() {
		if (EngineSetter.raceOver) {
			return;
		}
		if (crashed) {
			return;
		}
		// Lateral span under the current lean, used by the obstacle overlap test.
		short leftMargin = laneMargins[6 + dir];
		short rightMargin = laneMargins[6 - dir];
		int left = offset - leftMargin;
		int right = offset + rightMargin;
		int index = lastSegment;
		// Every segment entered since the last frame is visited in order, so a fast car cannot
		// skip an event; if the segment has not changed the loop does nothing.
		while (index != segment) {
			index = (index + 1) % EngineSetter.segmentCount;
			short event;
			int type;
			// The top four bits of an event give its type and the low twelve bits its value. A
			// ramp launches a grounded car with the full strength at speed 227555 or above, and
			// scales it by speed below that, so speed 113777 gives about half.
			if ((type = (event = EngineSetter.segmentEvents[index]) & 0xf000) == 28672 && altitude == 0) {
				int strength = event & 0xfff;
				if (speed < 227555) {
					verticalSpeed = strength * speed / 227555 << 12;
				} else {
					verticalSpeed = strength << 12;
				}
				altitude = 1;
			}
			// The rest of the events only affect the id 0 car.
			if (id == 0) {
				// Entering a segment whose type byte is 208 while off the road and faster than
				// 79644 wrecks the car and stops it.
				if ((EngineSetter.segmentTypes[index] & 0xff) == 208 && offRoad != 0 && speed > 79644) {
					applyHit(0);
					speed = 0;
				}
				// The low eleven bits select a table of left and right span pairs, and bit 0x800
				// mirrors them about the centre.
				if (type == 12288) {
					short[] spans;
					// A missing table ends the whole method, so later segments and the wall test
					// below are skipped for this frame.
					if ((spans = EngineSetter.obstacleSpans[event & 0x7ff]) == null) {
						return;
					}
					int mirrored = event & 0x800;
					int length = spans.length;
					for (int idx = 0; idx < length; idx += 2) {
						int spanLeft = spans[idx];
						int spanRight = spans[idx + 1];
						if (mirrored != 0) {
							int swap = spanLeft;
							spanLeft = -spanRight;
							spanRight = -swap;
						}
						int overlapLeft = spanRight - left;
						int overlapRight = right - spanLeft;
						if (overlapLeft > 0 && overlapRight > 0) {
							// An overlap under 50 on one edge slides the car out beside the span
							// and counts as a glancing hit; a deeper overlap crashes it.
							if (overlapLeft < 50) {
								offset = spanRight + leftMargin;
								lastOffset = offset;
								applyHit(1);
							} else if (overlapRight < 50) {
								offset = spanLeft - rightMargin;
								lastOffset = offset;
								applyHit(2);
							} else {
								// Moves the car back to progress 0 of the obstacle's segment: a
								// car one segment further on at progress 300 goes back 300 + 1024.
								advancePlatform(-segmentProgress
										- ((segment - index + EngineSetter.segmentCount) % EngineSetter.segmentCount << 10));
								applyHit(0);
							}
						}
					}
					continue;
				}
				// A hazard only triggers a fall for a car on the ground, so jumping clears it.
				if (type == 32768) {
					if (altitude == 0) {
						applyHit(4);
					}
					continue;
				}
				// A value of 4095 stops traffic spawning; any other value sets the spawn interval
				// to value × 3000.
				if (EngineSetter.trafficMode && type == 36864) {
					int rate;
					if ((rate = event & 0xfff) == 4095) {
						EngineSetter.trafficActive = false;
					} else {
						EngineSetter.trafficActive = true;
						EngineSetter.trafficInterval = rate * 3000;
					}
					EngineSetter.trafficSpawning = EngineSetter.trafficActive;
				}
			}
		}
		// Bits 0 and 1 of segmentLanes mark a wall on the left (1), the right (2) or both (3); an
		// off-road car that meets a wall is put back at the open edge and takes a glancing hit.
		if (!crashed && offRoad != 0) {
			int walls;
			int leftWall = (walls = EngineSetter.segmentLanes[segment] & 3) != 3 && walls != 1 ? 0 : 1;
			int rightWall = walls != 3 && walls != 2 ? 0 : 1;
			if (id == 0) {
				if (offRoadSide == 1 && leftWall != 0) {
					offset = leftEdge() + leftMargin;
					applyHit(1);
				}
				if (offRoadSide == 2 && rightWall != 0) {
					offset = rightEdge() - rightMargin;
					applyHit(2);
				}
			}
		}
	}

	// side: 0 crash, 1 hit on the left, 2 hit on the right, 4 fall
	private void applyHit(int side) {
		// A car that is already wrecked ignores further hits, so its crash timer is not restarted.
		if (crashed) {
			return;
		}
		stunned = true;
		crashed = false;
		if (id == 0) {
			stopDrift();
		}
		if (side == 1) {
			if (id == 0) {
				// Keeps the net lateral speed, curve drift included, at least 50 away from the
				// left contact.
				if (lateralSpeed + curveDrift < 50) {
					lateralSpeed = 50 - curveDrift;
				}
				playCue(4, 204, false, 10);
				EngineSetter.shake(1638, 1, 0, 2);
				try {
					Util.playSound(20, 0, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				dir = -1;
			}
			// Short stun; updateCrash clears stunned once the 409 have run down.
			stunTimer = 409;
			return;
		}
		if (side == 2) {
			if (id == 0) {
				if (lateralSpeed + curveDrift > -50) {
					lateralSpeed = -50 - curveDrift;
				}
				playCue(5, 204, false, 10);
				EngineSetter.shake(1638, 1, 0, 2);
				try {
					Util.playSound(20, 0, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				dir = 1;
			}
			stunTimer = 409;
			return;
		}
		if (side == 0) {
			crashed = true;
			EngineSetter.crashPoints -= 200;
			stunTimer = 12288;
			// Sends the wreck towards the road centre over the crash: offset 600 gives -(1200 <<
			// 12) / 12288 = -400.
			lateralSpeed = (-(offset << 1) << 12) / stunTimer;
			// A grounded wreck is thrown up with a random vertical speed; one already airborne
			// keeps its arc.
			if (altitude == 0) {
				verticalSpeed = Util.random(600, 1000) << 12;
				altitude = 1;
			}
			if (id == 0) {
				gear = 1;
				EngineSetter.effectTimer = 6144;
				boostTimer = 0;
				EngineSetter.shake(1638, 0, 1, 4);
				try {
					Util.playSound(18, 0, 1);
					return;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
			EngineSetter.shake(2457, Util.random(-1, 2), Util.random(-1, 2), 4);
			return;
		}
		// A fall wrecks the car without any sideways push or launch.
		if (side == 4) {
			crashed = true;
			EngineSetter.crashPoints -= 200;
			stunTimer = 12288;
			if (id == 0) {
				try {
					Util.playSound(18, 0, 1);
					return;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
		} else {
			stunTimer = 409;
		}
	}

	// Projects the car onto the screen relative to the given camera segment
	final boolean project(int index) {
		int depth;
		// Camera-relative depth is interpolated across the segment by progress; a car at or behind
		// the camera returns false, and its cached screen values stay from the earlier frame.
		if ((depth = (EngineSetter.projectionDz[index] * segmentProgress >> 12) + EngineSetter.projectionZ[index]) <= 0) {
			return false;
		}
		int x = (EngineSetter.projectionDx[index] * segmentProgress >> 12) + offset + EngineSetter.projectionX[index];
		int y = (EngineSetter.projectionDy[index] * segmentProgress >> 12) + EngineSetter.projectionY[index];
		// Perspective divide around x = 160 and horizonY; scale shrinks with depth and draw
		// compares it with 4096 to choose a detailed model.
		int projectedX = 160 + x * EngineSetter.focalLength / depth;
		int projectedGround = EngineSetter.horizonY - y * EngineSetter.focalLength / depth;
		int projectedY;
		// An airborne car is drawn raised by its altitude while groundY keeps the road point for
		// the shadow.
		if (altitude == 0) {
			projectedY = projectedGround;
		} else {
			int raisedY = y + altitude;
			projectedY = EngineSetter.horizonY - raisedY * EngineSetter.focalLength / depth;
		}
		int scale = 2785280 / depth;
		screenX = projectedX;
		screenY = projectedY;
		groundY = projectedGround;
		screenScale = scale;
		return true;
	}

	/**
	 * Uses the screen values cached by project, so project must succeed first in the same frame.
	 */
	final void draw() {
		switch (this.id) {
			case 0:
				{
					int x = screenX;
					int y = screenY;
					if (flashTimer > 0) {
						drawAnimation(EngineSetter.flashSprites[flashSprite], flashAnim, x + flashXOffset, y, 1638 - flashTimer, 1638);
					}
					if (crashed) {
						drawCrash(x, y);
					} else {
						int anim;
						short sparkFlag;
						// Upright uses animation 2 (5 in gear 0), a lean without drifting uses 1
						// or 3, and a drift uses 2 + dir with a spark flag so drawPlayerCar
						// records the wheel points.
						if (dir == 0) {
							anim = gear == 0 ? 5 : 2;
							sparkFlag = -1;
						} else if (drift == 0) {
							anim = 2 + (dir > 0 ? 1 : -1);
							sparkFlag = -1;
						} else {
							anim = 2 + dir;
							sparkFlag = laneMargins[(dir & 1) == 1 ? 10 : 11];
						}
						drawPlayerCar(x, y, anim, sparkFlag);
						// Sparks are drawn at the wheel points stored by drawPlayerCar: sparkAnim
						// 11 draws animations 2 and 0, and 13 draws 3 and 1.
						if (sparkAnim >= 0 && !EngineSetter.raceOver) {
							drawAnimation(cueSprite, sparkAnim / 13 + 2, sparkX1, sparkY1, sparkTimer & 0x3ff, 1024);
							drawAnimation(cueSprite, sparkAnim / 13, sparkX2, sparkY2, sparkTimer & 0x3ff, 1024);
							try {
								Util.playSound(17, 0, 1);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Flame entries flagged 0x20 are drawn only in a gear above 1 on the
						// ground; flag bit 0x80 mirrors the sprite.
						int flameMask = 0;
						if (gear > 1 && altitude == 0) {
							flameMask = 0x20;
						}
						byte[] points;
						if (laneOffset == 0) {
							points = flamePoints[dir + 2];
						} else {
							points = flamePoints[5];
						}
						if (points != null) {
							int length = points.length;
							int idx = 0;
							// Each entry is (dx, dy, flags)
							while (idx < length) {
								byte dx = points[idx++];
								int dy = points[idx++];
								byte flags;
								int flip = ((flags = points[idx++]) & 0x80) != 0 ? 1 : 0;
								if ((flags & flameMask & 0x20) != 0) {
									effectSprite.drawFrame(EngineSetter.graphics, 21, EngineSetter.frameCounter & 1, screenX + dx,
											screenY + dy, flip != 0 ? 1 : 0);
								}
							}
						}
					}
					// The cue overlay shows while airborne or in gear 1 or below, shifted 16
					// pixels against the lean.
					if (altitude != 0 || gear <= 1) {
						if (dir < 0) {
							drawCue(x + 16, y);
							return;
						}
						if (dir > 0) {
							drawCue(x - 16, y);
							return;
						}
						drawCue(x, y);
					}
					return;
				}
			case 1:
				{
					int x = screenX;
					int y = screenY;
					int scale = screenScale;
					if (crashed) {
						drawCrash(x, y);
						// For the first 819 of a 12288 crash timer an impact effect is laid over
						// the wreck.
						if (stunTimer > 11469) {
							drawAnimation(effectSprite, 19, x, y, 12288 - stunTimer, 819);
							return;
						}
					} else {
						int model;
						int flip;
						// A distant car (scale under 4096) is always drawn with the straight
						// model.
						if (scale < 4096) {
							model = 0;
							flip = 0;
						} else {
							model = dir == 0 ? 0 : 1;
							flip = dir < 0 ? 0 : 1;
						}
						EngineSetter.drawCar(model, scale, x, y, flip);
						// Rival id 1 is marked in red (0xFF0000) and other cars in blue.
						if (!EngineSetter.raceOver && rivalIndex >= 0) {
							int distance = distanceTo(EngineSetter.player);
							if (id == 1) {
								EngineSetter.graphics.setColor(16711680);
							} else {
								EngineSetter.graphics.setColor(255);
							}
							if (distance > -300) {
								int offScreen = 0;
								// A car less than 1000 ahead but off the screen is shown by an
								// arrow at the matching screen edge instead of its marker.
								if (distance < 1000) {
									if (x >= 320) {
										offScreen = 1;
										EngineSetter.fillTriangle(308, 186, 308, 174, 320, 180);
									} else if (x <= 0) {
										offScreen = 1;
										EngineSetter.fillTriangle(12, 186, 12, 174, 0, 180);
									}
								}
								// The floating marker is 5 + rivalIndex, one higher for the target
								// rival, and 13 in game mode 4; it sits above the car's scaled
								// height.
								if (offScreen == 0 && id == 1) {
									int marker = 5 + rivalIndex;
									if (EngineSetter.targetRival == rivalIndex) {
										marker++;
									}
									if (EngineSetter.gameMode == 4) {
										marker = 13;
									}
									int width = EngineSetter.markerFont.width(marker);
									int height = EngineSetter.markerFont.height(marker);
									int markerX = x - (width >> 1);
									int markerY = y + (scale * -32 >> 12) - height - 6;
									EngineSetter.markerFont.draw(EngineSetter.graphics, marker, markerX, markerY, 0);
									return;
								}
							} else {
								// Arrow at the bottom of the screen for a car behind the player
								if (scale > 8192) {
									// Cars more than 300 behind get an arrow at the bottom edge;
									// when near (scale above 8192) its x is pulled towards 0 by
									// 8192 / scale.
									x = (x << 13) / scale;
								}
								EngineSetter.fillTriangle(x, 240, x + 6, 234, x - 6, 234);
							}
						}
					}
					return;
				}
			case 2:
				{
					int x = screenX;
					int y = screenY;
					int scale = screenScale;
					if (targetSpeed < 0) {
						EngineSetter.drawCar(3, scale, x, y, 0);
						return;
					}
					EngineSetter.drawCar(2, scale, x, y, 0);
					return;
				}
			default:
				return;
		}
	}

	// Draws the frame of an animation for the elapsed time; true once the last frame is reached
	private static boolean drawAnimation(BitmapFont sprite, int anim, int x, int y, int elapsed, int duration) {
		// The frame is elapsed × frames / duration, clamped to the last frame; with 4 frames,
		// elapsed 600 and duration 1638 it draws frame 1.
		boolean finished = false;
		int frames = sprite.frameCount(anim);
		int frame;
		if ((frame = elapsed * frames / duration) > frames - 1) {
			frame = frames - 1;
			finished = true;
		}
		sprite.drawFrame(EngineSetter.graphics, anim, frame, x, y, 0);
		return finished;
	}

	/**
	 * Drawn at groundY so the shadow stays on the road during a jump; a lean without drifting is
	 * reduced to frames 3 or 5.
	 */
	final void drawShadow() {
		if (id == 0 && !crashed) {
			int frame;
			if (dir != 0 && drift == 0) {
				frame = dir > 0 ? 1 : -1;
			} else {
				frame = dir;
			}
			cueSprite.draw(EngineSetter.graphics, frame + 4, screenX, groundY, 0);
		}
	}

	// A cue with a lower priority value replaces the current one
	private static void playCue(int cue, int duration, boolean loop, int priority) {
		// Priority 0 and 1 are used for crash landings and 10 for the other cues; stopCue resets
		// the level to 100, and a cue of equal priority does not replace the current one.
		if (cueId == -1 || cueOverplayLevel > priority) {
			cueId = cue;
			cueTimeElapsed = 0;
			cueDuration = duration;
			cueLoop = false;
			cueOverplayLevel = priority;
		}
	}

	private static void drawCue(int x, int y) {
		if (cueId >= 0) {
			drawAnimation(effectSprite, cueId, x, y, cueTimeElapsed, cueDuration);
		}
	}

	static void updateCue(int dt) {
		// Once elapsed time passes the duration, a looping cue wraps and any other cue is cleared.
		if (cueId >= 0 && (cueTimeElapsed += dt) > cueDuration) {
			if (cueLoop) {
				cueTimeElapsed -= cueDuration;
				return;
			}
			stopCue();
		}
	}

	static void stopCue() {
		cueId = -1;
		cueTimeElapsed = 0;
		cueOverplayLevel = 100;
	}

	/**
	 * During the first 1536 of the crash timer the tumbling car is drawn, facing by the sign of
	 * offset; after that an effect animation plays over 4608.
	 */
	private void drawCrash(int x, int y) {
		int tumbling = 1;
		short margin = 0;
		int anim;
		if (stunTimer > 10752) {
			margin = laneMargins[11];
			if (offset < 0) {
				anim = 4;
			} else {
				anim = 0;
			}
		} else {
			anim = 2;
			if (offset < 0) {
				anim = 0;
			}
			tumbling = 0;
		}
		if (tumbling != 0) {
			if (this.id == 0) {
				drawPlayerCar(x, y, anim, margin);
				return;
			}
			int flip = 0;
			if (anim == 0) {
				flip = 1;
			}
			EngineSetter.drawCar(1, 4096, x, y, flip);
			return;
		}
		drawAnimation(effectSprite, anim, x, y, 10752 - stunTimer, 4608);
	}

	private void damage(int amount) {
		// Only rival cars lose health, and not while still stunned, so one collision cannot remove
		// health on consecutive frames; health stops at 0.
		if (id == 1 && stunTimer <= 0) {
			rivalHealth[rivalIndex][0] -= amount;
			if (rivalHealth[rivalIndex][0] < 0) {
				rivalHealth[rivalIndex][0] = 0;
			}
		}
	}

	final void restoreHealth() {
		if (rivalIndex == -1) {
			rivalIndex = 0;
		}
		// Refills current health from the stored maximum.
		rivalHealth[rivalIndex][0] = rivalHealth[rivalIndex][1];
	}

	/**
	 * Puts the last rival 2560 progress units, two and a half segments, ahead of the player at a
	 * standstill and with full health.
	 */
	static void respawnRival() {
		Racer rival;
		(rival = EngineSetter.rival).GridPositionCheck(EngineSetter.player.lap, EngineSetter.player.segment,
				EngineSetter.player.segmentProgress, 2560);
		rival.rivalIndex = EngineSetter.rivalCount - 1;
		rival.active = true;
		rival.offset = 0;
		rival.aiState = 0;
		rival.speed = 0;
		rival.restoreHealth();
	}

	/**
	 * Moving ahead lowers rivalIndex and places the car 5120 ahead of the player; moving behind
	 * raises it and places the car 1000 behind. After a crash rival 0 stays and drops behind,
	 * while any other rival steps down one and goes ahead.
	 */
	private void switchRival(boolean ahead, boolean afterCrash) {
		if (afterCrash) {
			if (rivalIndex != 0) {
				ahead = true;
				rivalIndex--;
			} else {
				ahead = false;
			}
		} else {
			rivalIndex += ahead ? -1 : 1;
		}
		GridPositionCheck(EngineSetter.player.lastLap, EngineSetter.player.lastSegment,
				EngineSetter.player.lastSegmentProgress, ahead ? 5120 : -1000);
		if (ahead) {
			aiState = 0;
		} else {
			aiState = 3;
		}
		offset = 0;
		active = true;
		speed = EngineSetter.player.speed >> 1;
		restoreHealth();
	}

	/**
	 * Shifts the target 1500 towards and past the centre: 800 becomes -700 and 0 becomes 1500.
	 */
	private static int avoidOffset(int target) {
		return target + (target > 0 ? -500 : 500) * 3;
	}

	final void updateAI(int dt) {
		// A lap wrap can leave rivalIndex above the laps remaining; the rival ahead is then
		// swapped in and nothing else runs this frame.
		if (rivalSwapPending && rivalIndex > EngineSetter.lapCount - EngineSetter.player.lap
				&& EngineSetter.targetRival != 0) {
			aiState = 3;
			switchRival(true, false);
			rivalSwapPending = false;
			return;
		}
		if (EngineSetter.targetRival != 0) {
			boost = 1;
		}
		if (!active) {
			return;
		}
		if (EngineSetter.raceOver) {
			speed = targetSpeed = EngineSetter.player.speed;
			lateralSpeed = 0;
			move(dt, 0, false);
			dir = 0;
			return;
		}
		if (crashed) {
			move(dt, 0, false);
			return;
		}
		Racer player;
		int playerOffset = (player = EngineSetter.player).offset;
		// Compares this car's current position with the player's last-frame one; positive means
		// this car is ahead.
		int distance = DistanceContainer(lap, segment, segmentProgress, player.lastLap, player.lastSegment,
				player.lastSegmentProgress);
		// Cruise speed is (75 - 2 × rivalIndex) / 32 of the player's gear 1 speed, so rival 2
		// cruises at 71/32 of it.
		int cruiseSpeed = EngineSetter.player.gearSpeeds[1] * (75 - (rivalIndex << 1)) >> 5;
		int target;
		// Near an active traffic car the rival aims between the player and that car, moving aside
		// when the two are under 1000 apart; behind the player it avoids the player's line, ahead
		// it blocks it.
		if (EngineSetter.trafficMode && EngineSetter.trafficCar.active
				&& Math.abs(EngineSetter.trafficCar.offset - this.offset) < 500) {
			int gap = Math.abs(playerOffset - EngineSetter.trafficCar.offset);
			int middle = playerOffset + EngineSetter.trafficCar.offset >> 1;
			if (gap < 1000) {
				target = avoidOffset(middle);
			} else {
				target = middle;
			}
		} else if (distance < 0) {
			target = avoidOffset(playerOffset);
		} else {
			target = playerOffset;
		}
		// Far ahead, the last rival waits at a sixteenth of cruise speed, and in the other modes
		// allowed the car swaps for the next rival back.
		if (distance > 5620) {
			if (rivalIndex == EngineSetter.rivalCount - 1) {
				aiState = 2;
				cruiseSpeed >>= 4;
			} else if (EngineSetter.gameMode != 4 && (EngineSetter.gameMode != 3
					|| EngineSetter.lapCount - EngineSetter.player.lap + 1 > EngineSetter.targetRival)) {
				switchRival(false, false);
			}
		} else if (distance > 2048) {
			closeBehind = false;
		} else if (distance > -1000) {
			aiState = 1;
		} else if (distance < -1500) {
			// The player has overtaken this car
			aiState = 3;
			if (rivalIndex == 0) {
				targetSpeed = player.speed >> 1;
				if (EngineSetter.gameMode == 4) {
					active = false;
				}
			} else {
				EngineSetter.overtakePoints += 200;
				switchRival(true, false);
			}
			if (EngineSetter.targetRival != 0) {
				nitro += nitroMax / 6;
			} else {
				nitro += boost * (nitroMax / 6);
				boost = 0;
			}
		}
		// The offset eases towards 0 by 12/16 of itself per 4096 of dt before move applies the
		// steering.
		if (!stunned) {
			this.offset += dt * (-this.offset * 12 >> 4) >> 12;
			targetSpeed = cruiseSpeed;
		}
		int steerTarget = target;
		// The target is kept inside the open lanes using the upright half-width.
		short margin = laneMargins[6];
		int minOffset = leftEdge() + margin;
		int maxOffset = rightEdge() - margin;
		if (steerTarget < minOffset) {
			steerTarget = minOffset;
		} else if (steerTarget > maxOffset) {
			steerTarget = maxOffset;
		}
		int steer = steerTarget - offset;
		// Steering speed grows with the distance to the target, one sixty-fourth of it.
		steerSpeed = steer >> 6;
		move(dt, steer, false);
	}

	final void GridPositionCheck(int lap, int segment, int prog, int gap) {
		// The position is set first and then moved by gap, which may be negative, so the car can
		// start behind the given point; copying last* afterwards means the first collision sweep
		// sees no motion.
		offset = 200;
		lastOffset = offset;
		this.lap = lap;
		this.segment = segment;
		segmentProgress = prog;
		advancePlatform(gap);
		lastLap = this.lap;
		lastSegmentProgress = segmentProgress;
		lastSegment = this.segment;
		altitude = 0;
		verticalSpeed = 0;
		slope = 0;
		laneOffset = 0;
		speed = 0;
		speedChange = 0;
		travelStep = 0;
		gear = 1;
		// Reads gearSpeeds, so the array must exist and hold values before this runs.
		targetSpeed = gearSpeeds[gear];
		stunned = false;
		stunTimer = 0;
		crashed = false;
		lateralSpeed = 0;
		dir = 0;
		previousDir = dir;
		if (id == 0) {
			startCount = 0;
			rivalIndex = 2;
		}
		aiState = -1;
		offRoad = 0;
	}

	/**
	 * After this, GridChance and any method that indexes gearSpeeds or laneMargins throws
	 * NullPointerException until the arrays are set again.
	 */
	final void releaseRaceData() {
		gearSpeeds = null;
		laneMargins = null;
		System.gc();
	}

	final void update(int dt) {
		// Stored before any change so the lean hysteresis and spark start can compare against the
		// previous frame.
		previousDir = dir;
		updateCue(dt);
		if (flashTimer > 0) {
			flashTimer -= dt;
		}
		if (EngineSetter.raceOver) {
			// Coast to a stop once the race is over
			EngineSetter.nitroActive = false;
			stopCue();
			this.lateralSpeed = 0;
			boostTimer = 0;
			speed -= dt * 113777 >> 12;
			if (speed < 0) {
				speed = 0;
			}
			targetSpeed = speed;
			move(dt, 0, false);
			sparkTimer += dt;
			if (!crashed) {
				gear = 1;
				// Above 68266 the car swings into a lean after 1228 and widens it one step every
				// 819 up to ±2. Skid marks are added every 409 while leaning or soon after
				// braking, and are cleared once the car slows below that speed.
				if (speed > 68266) {
					int anim;
					if (dir == 0) {
						if (sparkTimer > 1228) {
							if (offset > 0) {
								dir = -1;
							} else {
								dir = 1;
							}
							sparkTimer = 0;
						}
						anim = -1;
						sparkAnim = anim;
					} else if (sparkTimer > 819) {
						sparkTimer = 0;
						if (dir < 0) {
							if (dir > -2) {
								dir--;
							}
						} else if (dir > 0 && dir < 2) {
							dir++;
						}
						anim = dir < 0 ? 11 : 13;
						sparkAnim = anim;
					}
					if (altitude == 0) {
						int skidding = dir == 0 && brakeTimer <= 2048 ? 0 : 1;
						for (int idx = 0; idx < 5; idx++) {
							if (skidFade[idx] > 0) {
								skidFade[idx] -= dt;
							}
						}
						if (skidding != 0) {
							if (skidSpawnTimer > 0) {
								skidSpawnTimer -= dt;
							}
							if (skidSpawnTimer <= 0) {
								skidFade[skidIndex] = 2048;
								skidAlpha[skidIndex] = 2048;
								skidSpawnTimer = 409;
								skidX[skidIndex] = screenX + Util.random(-1, 2);
								skidY[skidIndex] = screenY;
								skidIndex = (skidIndex + 1) % 5;
							}
						}
					}
				} else {
					for (int idx = 0; idx < 5; idx++) {
						skidFade[idx] = 0;
					}
					skidSpawnTimer = 0;
					skidIndex = 0;
					sparkAnim = -1;
				}
			}
			EngineSetter.redrawFlags |= 0x1000;
			// After the race the displayed gear can only shift down.
			while (displayGear > 1 && speed < gearShiftSpeeds[displayGear - 1]) {
				displayGear--;
			}
			return;
		}
		if (EngineSetter.statsEnabled) {
			if (offRoad == 2) {
				EngineSetter.offRoadTime += dt;
			}
			EngineSetter.raceTime += dt;
			if (speed >= this.maxSpeed - 61440) {
				EngineSetter.fullSpeedTime += EngineSetter.frameTime;
			}
		}
		int grounded;
		int steer;
		// On the ground no steering carries over; in the air the lateral speed keeps going and
		// grows by a sixteenth per 4096 of dt.
		if ((grounded = altitude == 0 ? 1 : 0) != 0) {
			steer = 0;
		} else {
			steer = this.lateralSpeed + ((this.lateralSpeed >> 4) * dt >> 12);
		}
		byte nitroKey = EngineSetter.keys[15];
		byte nitroKeyAlt = EngineSetter.keys[6];
		// Nitro needs at least half a tank. A full tank gives the long boost and empties it;
		// otherwise the short boost costs a third of nitroMax, so with a maximum of 600 a level of
		// 400 leaves 200.
		if (nitro >= nitroMax / 2 && nitroTimer <= 0 && (nitroKey > 0 || nitroKeyAlt > 0) && !crashed) {
			if (nitro >= nitroMax) {
				nitroSaved = 0;
				nitroTimer = longBoostTime;
				nitro = 0;
			} else {
				nitroSaved = nitro;
				nitroTimer = shortBoostTime;
				nitro -= nitroMax / 3;
			}
			EngineSetter.nitroActive = true;
			EngineSetter.nitroPoints += 100;
			Util.playSound(16, 0, 1);
		}
		// While boosting, each frame adds 11377 unless sparks are showing, capped by entry 2 of
		// the selected car's row of eight in carStats.
		if (nitroTimer > 0 && !crashed) {
			nitroTimer -= dt;
			if (crashed) {
				speed = 0;
			} else if (sparkAnim < 0) {
				speed += 11377;
			}
			if (speed > (EngineSetter.carStats[(EngineSetter.selection[0] << 3) + 2] << 12) * 10 / 36) {
				speed = (EngineSetter.carStats[(EngineSetter.selection[0] << 3) + 2] << 12) * 10 / 36;
			}
		}
		if (!EngineSetter.nitroActive) {
			nitroTimer = 0;
		}
		if (EngineSetter.nitroActive && nitroTimer > 0) {
			sparkAnim = -1;
		}
		// When the boost ends the speed drops back to the current gear's target.
		if (nitroTimer <= 0 && EngineSetter.nitroActive) {
			EngineSetter.nitroActive = false;
			stopCue();
			if (speed > gearSpeeds[gear]) {
				speed = gearSpeeds[gear];
			}
		}
		// Nitro refills by 6 per unit of dt while sparks show and by 8 in the air, up to nitroMax;
		// a stun cancels the boost.
		if (!crashed && id == 0) {
			if (sparkAnim > 0) {
				nitro += dt * 6;
			}
			if (grounded == 0) {
				nitro += dt << 3;
			}
			if (nitro >= nitroMax) {
				nitro = nitroMax;
			}
			if (stunned) {
				nitroTimer = 0;
			}
		}
		// Keys 13 or 5 steer left and 14 or 7 right; with no key held, a drift keeps half the
		// steering towards its own side.
		if (!crashed && gear != -1) {
			int steerLeft = 0;
			if (EngineSetter.keys[13] > 0 || EngineSetter.keys[5] > 0) {
				steerLeft = 1;
			}
			if (steerLeft != 0) {
				steer = -steerSpeed;
			} else {
				int steerRight = 0;
				if (EngineSetter.keys[14] > 0 || EngineSetter.keys[7] > 0) {
					steerRight = 1;
				}
				if (steerRight != 0) {
					steer = steerSpeed;
				} else if (drift == 1) {
					steer = -steerSpeed >> 1;
				} else if (drift == 2) {
					steer = steerSpeed >> 1;
				}
			}
			// Without brake keys 12 or 9, holding overdrive selects gear 3 for 20480; otherwise
			// gear 1 returns once boostTimer has run out.
			if (EngineSetter.keys[12] <= 0 && EngineSetter.keys[9] <= 0) {
				if (EngineSetter.overdriveHeld() && displayGear != 0) {
					gear = 3;
					boostTimer = 20480;
				} else if (boostTimer <= 0) {
					gear = 1;
				}
			} else {
				// Braking
				brakeTimer = 3276;
				if (gear > 1) {
					boostTimer = 0;
				}
				nitroTimer = 0;
				speed -= 11377;
				if (speed < 0) {
					speed = 0;
					gear = 0;
				}
				EngineSetter.effectTimer = 6144;
				if (speed > this.maxSpeed >> 1) {
					Util.playSound(17, 0, 1);
				}
				playCue(23, 4096, false, 10);
			}
		}
		// An expiring boost renews while overdrive is held, otherwise the car returns to gear 1.
		if (boostTimer > 0 && (boostTimer -= dt) <= 0) {
			if (EngineSetter.overdriveHeld() && displayGear != 0) {
				boostTimer = 20480;
			} else {
				gear = 1;
				EngineSetter.effectTimer = 6144;
			}
		}
		// In the air the target equals the current speed, so move neither speeds up nor slows down
		// the car.
		if (gear != -1) {
			if (grounded == 0) {
				targetSpeed = speed;
			} else {
				targetSpeed = gearSpeeds[gear];
			}
		}
		// Off the road, gears 2 and up lose a quarter of their target, and gear 1 is held at
		// 136533 partly off or 56888 fully off.
		if (offRoad != 0 && gear != 0 && grounded != 0) {
			if (gear >= 2) {
				targetSpeed = targetSpeed * 3 >> 2;
			} else if (offRoad == 1) {
				targetSpeed = 136533;
			} else {
				targetSpeed = 56888;
			}
		}
		// Only the first frame off the road plays the sound and takes 1137 off a speed above a
		// quarter of maxSpeed.
		if (offRoad != 0 && previousOffRoad == 0 && !EngineSetter.raceOver) {
			if (grounded == 0 || !Util.isPlaying(0)) {
				Util.playSound(21, 0, 1);
			}
			if (speed > this.maxSpeed >> 2) {
				speed -= 1137;
			}
		}
		if (gear > 0 && speed == 0) {
			playCue(18, 4096, false, 10);
		}
		move(dt, steer, grounded != 0 && !crashed);
		if (lastLap != lap && (EngineSetter.optionFlags & 0x200) != 0) {
			EngineSetter.redrawFlags |= 0x200;
		}
		int onGround = altitude == 0 ? 1 : 0;
		if (speed > 0 && onGround != 0) {
			int cue;
			if (offRoad == 2) {
				cue = 17;
				playCue(cue, 2048, false, 10);
			} else if (offRoad == 1) {
				cue = offRoadSide == 1 ? 15 : 16;
				playCue(cue, 2048, false, 10);
			}
		}
		// A drift leans fully to ±2 except on its first and last frames, which use ±1; the last
		// frame also ends it.
		if (gear != 0 && speed != 0) {
			if (drift != 0) {
				if (drift == 1) {
					if (!driftStarting && !driftEnding) {
						dir = -2;
					} else {
						dir = -1;
					}
				} else if (!driftStarting && !driftEnding) {
					dir = 2;
				} else {
					dir = 1;
				}
				if (driftStarting) {
					driftStarting = false;
				}
				if (driftEnding) {
					stopDrift();
				}
			} else {
				// Lean from the lateral speed, with hysteresis against the previous lean
				int velocity = this.lateralSpeed;
				int leanThreshold = steerSpeed * 200 >> 10;
				int turnThreshold = steerSpeed * 800 >> 10;
				int leanHold = steerSpeed * 150 >> 10;
				int turnHold = steerSpeed * 700 >> 10;
				if (velocity > -turnThreshold && (velocity > -turnHold || previousDir != -2)) {
					if (velocity < turnThreshold && (velocity < turnHold || previousDir != 2)) {
						if (velocity > -leanThreshold && (velocity > -leanHold || previousDir != -1)) {
							if (velocity < leanThreshold && (velocity < leanHold || previousDir != 1)) {
								if (dir > 0) {
									dir--;
								} else if (dir < 0) {
									dir++;
								}
							} else {
								dir = 1;
							}
						} else {
							dir = -1;
						}
					} else {
						dir = 2;
					}
				} else {
					dir = -2;
				}
			}
		}
		// A non-crashed landing shakes the screen in proportion to peak height over 300, capped at
		// 4096: a peak of 150 gives impact 2048, a shake of 1638 and a count of 3.
		if (landed) {
			if (crashed) {
				if (altitude == 0) {
					playCue(20, 6144, false, 0);
				} else {
					playCue(19, 2457, false, 1);
				}
			} else {
				int impact;
				if ((impact = (peakAltitude << 12) / 300) > 4096) {
					impact = 4096;
				}
				EngineSetter.shake(819 + (impact * 1638 >> 12), 0, 1, impact * 6 >> 12);
				playCue(8, 2048, false, 10);
			}
		}
		EngineSetter.redrawFlags |= 0x1000;
		// The offset is clamped to the road plus its margin, and touching that limit ends a drift.
		if (offset >= EngineSetter.roadHalfWidth + EngineSetter.roadMargin) {
			offset = EngineSetter.roadHalfWidth + EngineSetter.roadMargin;
			if (drift != 0) {
				driftEnding = true;
			}
		} else if (offset <= -(EngineSetter.roadHalfWidth + EngineSetter.roadMargin)) {
			offset = -(EngineSetter.roadHalfWidth + EngineSetter.roadMargin);
			if (drift != 0) {
				driftEnding = true;
			}
		}
		// The displayed gear follows speed through gearShiftSpeeds, one step per pass, in both
		// directions.
		while (displayGear < gearShiftSpeeds.length - 1 && speed > gearShiftSpeeds[displayGear]) {
			displayGear++;
		}
		while (displayGear > 1 && speed < gearShiftSpeeds[displayGear - 1]) {
			displayGear--;
		}
		// Reaching lean ±2 on the ground, or landing at it, starts sparks and, when allowed, a
		// drift. Curve values above 0 block a right drift and values below 0 block a left one.
		if (onGround != 0) {
			if (previousDir != dir || landed) {
				if (Math.abs(dir) == 2) {
					sparkAnim = dir < 0 ? 11 : 13;
					sparkTimer = 0;
					int driftSide = dir < 0 ? 1 : 2;
					// A drift may not start against the direction of the curve
					if (speed >= 102400 && !stunned && EngineSetter.driftEnabled && altitude <= 0 && drift == 0
							&& (EngineSetter.segmentCurves[segment] <= 0 || driftSide != 2)
							&& (EngineSetter.segmentCurves[segment] >= 0 || driftSide != 1)) {
						drift = driftSide;
						driftStarting = true;
						driftEnding = false;
						lateralSpeed = 0;
					} else {
						sparkAnim = -1;
					}
					driftStarting = false;
				} else if (Math.abs(previousDir) == 2) {
					sparkAnim = -1;
				}
			}
		} else if (sparkAnim >= 0) {
			sparkAnim = -1;
		}
		// While sparks show, drift time builds up and speed bleeds 1137 per frame.
		if (sparkAnim >= 0) {
			sparkTimer += dt;
			EngineSetter.driftTime += dt;
			speed -= 1137;
		}
		// Whole thousands of drift time score 50 each, so 2999 gives 100.
		EngineSetter.driftPoints = EngineSetter.driftTime / 1000 * 50;
	}

	private void drawPlayerCar(int x, int y, int anim, int sparkFlag) {
		// Two frames alternate with frameCounter, and a stopped car stays on frame 0.
		int frame = EngineSetter.frameCounter & 1;
		if (speed == 0) {
			frame = 0;
		}
		if (sparkFlag >= 0) {
			// Remember where the drift sparks come out of the wheels
			int frameId = carSprite.frameId(anim, frame);
			// Animations below 2 face one way and add the sprite points; the others subtract them
			// to mirror the wheel positions.
			if (2 > anim) {
				sparkX1 = x + carSprite.pointX(frameId, 2);
				sparkX2 = x + carSprite.pointX(frameId, 3);
			} else {
				sparkX1 = x - carSprite.pointX(frameId, 2);
				sparkX2 = x - carSprite.pointX(frameId, 3);
			}
			sparkY1 = y + carSprite.pointY(frameId, 2);
			sparkY2 = y + carSprite.pointY(frameId, 3);
		}
		carSprite.drawFrame(EngineSetter.graphics, anim, frame, x, y, 0);
		if (shadowSprite != null) {
			shadowSprite.drawFrame(EngineSetter.graphics, anim, frame, x, y, 0);
		}
	}

	final void updateTraffic(int dt) {
		if (active) {
			// Traffic does not call move, so the last* snapshot for collision sweeps is taken
			// here.
			lastOffset = offset;
			lastSegment = segment;
			lastSegmentProgress = segmentProgress;
			lastLap = lap;
			// A hazard five segments ahead makes the car pull over.
			if ((EngineSetter.segmentEvents[(segment + 5) % EngineSetter.segmentCount] & 0xf000) == 32768) {
				this.aiState = 2;
			}
			if (stunned) {
				this.aiState = 1;
			} else {
				// Speed moves towards the target by 34133 per 4096 of dt without overshooting.
				if (speed != targetSpeed) {
					int step = dt * 34133 >> 12;
					if (speed < targetSpeed) {
						speed += step;
						if (speed > targetSpeed) {
							speed = targetSpeed;
						}
					} else {
						speed -= step;
						if (speed < targetSpeed) {
							speed = targetSpeed;
						}
					}
				}
				int steer;
				if (this.aiState != 0) {
					// Pull over to the side away from the player
					int walls = EngineSetter.segmentLanes[segment] & 3;
					int target;
					if (EngineSetter.player.offset - offset < 0) {
						int wall;
						if ((wall = walls != 3 && walls != 2 ? 0 : 1) != 0) {
							target = rightEdge() - laneMargins[6] - 50;
						} else {
							target = rightEdge() + 200;
						}
					} else {
						int wall;
						if ((wall = walls != 3 && walls != 1 ? 0 : 1) != 0) {
							target = leftEdge() + laneMargins[6] + 50;
						} else {
							target = leftEdge() - 200;
						}
					}
					if (targetSpeed < 0) {
						targetSpeed += 79644;
						if (targetSpeed > 0) {
							targetSpeed = 0;
						}
					} else if (targetSpeed > 0) {
						targetSpeed -= 79644;
						if (targetSpeed < 0) {
							targetSpeed = 0;
						}
					}
					steer = target - offset;
				} else {
					steer = laneOffset - offset;
				}
				// Lateral speed closes a share of the gap to the steer value equal to dt × 4 /
				// 4096, capped at all of it; dt 256 closes a quarter.
				lateralSpeed += Math.min(Math.max(dt << 2, 0), 4096) * (steer - lateralSpeed) >> 12;
			}
			offset += lateralSpeed * dt >> 12;
			// Traffic advances by speed × dt / 4096 / 60, against / 40 in move.
			travelStep = (speed * dt >> 12) / 60;
			advancePlatform(travelStep);
			int distance;
			// The car is dropped when more than 5620 behind or 11764 ahead of the player.
			if ((distance = distanceTo(EngineSetter.player)) < -5620 || distance > 11764) {
				active = false;
				return;
			}
		} else if (EngineSetter.trafficSpawning && (EngineSetter.trafficTimer -= dt) <= 0) {
			EngineSetter.trafficTimer = EngineSetter.trafficInterval;
			// One spawn in five is oncoming; it appears 6144 ahead if oncoming or if the player is
			// above a quarter of gear 1 speed, otherwise 1000 behind.
			int oncoming = Util.random(0, 100) < 20 ? 1 : 0;
			int playerFast = EngineSetter.player.speed > EngineSetter.player.gearSpeeds[1] >> 2 ? 1 : 0;
			if (!EngineSetter.raceOver) {
				lateralSpeed = 0;
				speedChange = 0;
				travelStep = 0;
				altitude = 0;
				stunned = false;
				stunTimer = 0;
				crashed = false;
				int gap = oncoming == 0 && playerFast == 0 ? -1000 : 6144;
				Racer player = EngineSetter.player;
				segment = player.segment;
				segmentProgress = player.segmentProgress;
				lap = player.lap;
				advancePlatform(gap);
				lastSegmentProgress = segmentProgress;
				lastSegment = segment;
				lastOffset = offset;
				lastLap = lap;
				int laneTotal;
				int laneMask;
				if (oncoming != 0) {
					laneTotal = EngineSetter.laneCount - EngineSetter.splitLane;
					laneMask = ~EngineSetter.laneMask;
				} else {
					laneTotal = EngineSetter.splitLane;
					laneMask = EngineSetter.laneMask;
				}
				int pick = Util.random(1, laneTotal + 1);
				// Higher picks are slower: with three lanes pick 1 gives 132741 and pick 3 gives
				// 102400. Oncoming cars drive at minus an eighth of that.
				speed = 147911 - pick * 45511 / laneTotal;
				if (oncoming != 0) {
					speed = -(speed >> 3);
				}
				targetSpeed = speed;
				int remaining = pick;
				byte laneCount = EngineSetter.laneCount;
				// Bits 2 and 3 count closed lanes on the left and bits 4 and 5 on the right, as in
				// leftEdge and rightEdge.
				int closedLeft = EngineSetter.segmentLanes[segment] >> 2 & 3;
				int closedRight = EngineSetter.segmentLanes[segment] >> 4 & 3;
				int lane = -1;
				int idx;
				// Pick the chosen open lane, or else the first open one
				for (idx = 0; idx < laneCount; idx++) {
					if ((laneMask >> laneCount - idx - 1 & 1) == 1) {
						remaining--;
					}
					if (remaining <= 0 && idx > closedLeft - 1 && idx < laneCount - closedRight) {
						lane = idx;
						break;
					}
				}
				// Only when the first pass finds nothing is the first matching open lane taken; if
				// none exists the car stays inactive until the next interval.
				if (idx >= laneCount) {
					for (int fallback = 0; fallback < EngineSetter.laneCount; fallback++) {
						if ((laneMask >> laneCount - fallback - 1 & 1) == 1 && fallback > closedLeft - 1
								&& fallback < laneCount - closedRight) {
							lane = fallback;
							break;
						}
					}
				}
				if (lane >= 0) {
					offset = EngineSetter.firstLaneOffset + EngineSetter.laneWidth * lane;
					laneOffset = offset;
					lateralSpeed = 0;
					aiState = 0;
					active = true;
				}
				return;
			}
		}
	}

	/**
	 * Positive when this car is ahead of other.
	 */
	final int distanceTo(Racer other) {
		return DistanceContainer(lap, segment, segmentProgress, other.lap, other.segment, other.segmentProgress);
	}

	// Track distance in segment units of 1024
	private static int DistanceContainer(int lap, int segment, int progress, int otherLap, int otherSegment,
			int otherProgress) {
		// With equal laps, segment 5 at progress 100 against segment 3 at 900 gives 2 × 1024 - 800
		// = 1248.
		int lapSegments;
		int segments;
		return ((segments = (lapSegments = (lap - otherLap) * EngineSetter.segmentCount) + (segment - otherSegment)) << 10)
				+ progress - otherProgress;
	}

	/**
	 * Carries progress over into whole segments in either direction, wrapping segment and lap. For
	 * id 0 each segment left behind adds its curve and slope to the running totals.
	 */
	final void advancePlatform(int distance) {
		segmentProgress += distance;
		while (segmentProgress >= 1024) {
			if (id == 0) {
				EngineSetter.curveTotal += EngineSetter.segmentCurves[segment];
				EngineSetter.slopeTotal += EngineSetter.segmentSlopes[segment];
			}
			segmentProgress -= 1024;
			segment++;
			if (segment == EngineSetter.segmentCount) {
				// In mode 3, completing a lap either finishes the race or queues a rival swap with
				// a message; the check runs before lap is incremented.
				if (EngineSetter.gameMode == 3 && id == 0) {
					if (EngineSetter.lapCount - lap + 1 == EngineSetter.targetRival) {
						EngineSetter.running = false;
						try {
							EngineSetter.finishRace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (lap != 0) {
						rivalSwapPending = true;
						String template;
						EngineSetter.showMessage(EngineSetter.insertParam(template = Util.getText(63),
								new StringBuffer().append("").append(EngineSetter.rivalCount - lap + 1).toString()), 8192, 0);
						EngineSetter.redrawFlags |= 1;
					}
				}
				lap++;
				segment = 0;
			}
		}
		while (segmentProgress < 0) {
			segmentProgress += 1024;
			segment--;
			if (segment < 0) {
				segment = EngineSetter.segmentCount - 1;
				lap--;
			}
		}
	}

	private void move(int dt, int steer, boolean followCurve) {
		// The snapshot must come before any change so the sweeps in InputHandler and
		// checkSegmentEvents see this frame's motion.
		lastOffset = offset;
		lastSegmentProgress = segmentProgress;
		lastSegment = segment;
		lastLap = lap;
		if (!stunned) {
			// With a zero target the speed falls by deceleration per 4096 of dt down to 0.
			// Otherwise it closes a share dt × acceleration / 4096 of the gap, capped at the whole
			// gap, plus a constant 2000 per 4096 of dt, and above maxSpeed without nitro it loses
			// a thirty-second of the excess.
			if (targetSpeed == 0) {
				speedChange = -(deceleration * dt >> 12);
				if (gear == -1) {
					speedChange = 0;
				}
				this.speed += speedChange;
				if (this.speed < 0) {
					this.speed = 0;
				}
			} else if (gear != -1) {
				int rate = this.acceleration;
				speedChange = this.speed;
				this.speed += Math.min(Math.max(dt * rate >> 12, 0), 4096) * (targetSpeed - this.speed) >> 12;
				speedChange = this.speed - speedChange;
				this.speed += dt * 2000 >> 12;
				if (this.speed > this.maxSpeed && !EngineSetter.nitroActive) {
					this.speed -= this.speed - this.maxSpeed >> 5;
				}
				// Below 102400 a drift is marked to end.
				if (drift != 0 && this.speed < 102400) {
					driftEnding = true;
				}
			}
			if (this.speed == 0) {
				lateralSpeed = 0;
				if (id == 0) {
					curveDrift = 0;
				}
			} else {
				if (drift != 0) {
					// A drift ends when the road straightens or the curve changes direction
					int previous;
					if ((previous = segment - 1) < 0) {
						previous += EngineSetter.segmentCount;
					}
					int curve = EngineSetter.segmentCurves[segment];
					int previousCurve = EngineSetter.segmentCurves[previous];
					if (curve == 0 || ((curve ^ previousCurve) & 0x80000000) != 0) {
						driftEnding = true;
					}
				}
				int change;
				// Without steering, lateral speed decays towards 0 by dt × steerSpeed /
				// laneMargins[1] and snaps to 0 when that step exceeds it.
				if (steer == 0) {
					if (Math.abs(change = dt * steerSpeed / laneMargins[1]) >= Math.abs(lateralSpeed)) {
						lateralSpeed = 0;
					} else if (lateralSpeed >= 0) {
						if (lateralSpeed > 0) {
							lateralSpeed -= change;
						}
					} else {
						lateralSpeed += change;
					}
				} else {
					// With steering it closes dt / laneMargins[0] of the gap, at least 1 so it
					// cannot stall short, and twice as fast in the air.
					change = dt * (steer - lateralSpeed) / laneMargins[0];
					if (lateralSpeed != steer && change == 0) {
						change = steer >= 0 ? 1 : -1;
					}
					if (altitude != 0) {
						change <<= 1;
					}
					lateralSpeed += change;
				}
			}
		}
		int speed = this.speed;
		// The excess is half the speed above 261688, rounded up: 300000 gives 19156. Other cars
		// lose twice that from this call's travel, not from their stored speed.
		if (id == 0) {
			if (speed > 261688) {
				speedExcess = speed - 261688 - (speed - 261688 >> 1);
			} else {
				speedExcess = 0;
			}
		}
		if (id != 0 && speedExcess > 0) {
			speed -= speedExcess << 1;
		}
		if (followCurve && drift == 0) {
			// Curves push the car towards the outside
			int curve = (EngineSetter.segmentCurves[segment] << 12) / 91;
			int scaledSpeed;
			int shift = (scaledSpeed = (speed << 12) / 91022 * 1100 >> 12) * curve >> 12;
			offset += shift * dt >> 12;
			curveDrift = shift;
		}
		// In the air only half the lateral speed moves the car.
		if (altitude == 0) {
			offset += lateralSpeed * dt >> 12;
		} else {
			offset += (lateralSpeed >> 1) * dt >> 12;
		}
		// Forward travel is speed × dt / 4096 / 40 progress units.
		travelStep = (speed * dt >> 12) / 40;
		int previousSlope = EngineSetter.segmentSlopes[segment];
		advancePlatform(travelStep);
		slope = EngineSetter.segmentSlopes[segment];
		landed = false;
		if (altitude == 0) {
			int slopeDrop;
			// A slope drop of more than 22 between segments throws a grounded car into the air,
			// with vertical speed from the previous slope's sine table entry times the travel.
			if ((slopeDrop = previousSlope - slope) > 22) {
				// Take off over a crest
				verticalSpeed = Util.sine[512 - previousSlope & 0x7ff] * travelStep / dt;
				altitude = (verticalSpeed >> 12) * dt >> 12;
				altitude -= Util.sine[512 - slope & 0x7ff] * segmentProgress >> 12;
				peakAltitude = altitude;
			}
		} else {
			// In the air the height follows vertical speed and the slope, gravity takes 2200 per
			// unit of dt, and the peak is kept for the landing shake.
			altitude += (verticalSpeed >> 12) * dt >> 12;
			altitude -= Util.sine[512 - slope & 0x7ff] * travelStep >> 12;
			if (altitude > peakAltitude) {
				peakAltitude = altitude;
			}
			verticalSpeed -= dt * 2200;
			if (altitude <= 0) {
				landed = true;
				// A hard landing below -4915200 bounces: a moving wreck keeps a quarter of the
				// vertical speed, and a car on flat road a third; any other landing settles on the
				// road.
				if (crashed && this.speed > 0 && verticalSpeed < -4915200) {
					verticalSpeed = -verticalSpeed / 4;
					altitude = 1;
				} else if (verticalSpeed < -4915200 && slope == 0) {
					verticalSpeed = -(verticalSpeed / 3);
					altitude = 1;
				} else {
					verticalSpeed = 0;
					altitude = 0;
				}
			}
		}
		// Off-road state is rebuilt from the lean-adjusted span; when both edges are crossed the
		// right side wins offRoadSide.
		previousOffRoad = offRoad;
		offRoad = 0;
		int left = offset - laneMargins[6 + dir];
		int right = offset + laneMargins[6 - dir];
		int leftLimit = leftEdge();
		if (left < leftLimit) {
			offRoadSide = 1;
			if (right < leftLimit) {
				offRoad = 2;
			} else {
				offRoad = 1;
			}
		}
		int rightLimit = rightEdge();
		if (right > rightLimit) {
			offRoadSide = 2;
			if (left > rightLimit) {
				offRoad = 2;
				return;
			}
			offRoad = 1;
		}
	}

	private int leftEdge() {
		// Each closed left lane moves the edge in by laneWidth: half-width 1000, lane width 500
		// and two closed lanes give an edge at 0.
		int closedLanes = EngineSetter.segmentLanes[segment] >> 2 & 3;
		return -EngineSetter.roadHalfWidth + closedLanes * EngineSetter.laneWidth;
	}

	private int rightEdge() {
		// Mirrors leftEdge using bits 4 and 5 for lanes closed on the right.
		int closedLanes = EngineSetter.segmentLanes[segment] >> 4 & 3;
		return EngineSetter.roadHalfWidth - closedLanes * EngineSetter.laneWidth;
	}

	private void stopDrift() {
		drift = 0;
		driftStarting = false;
		driftEnding = false;
	}

	final void updateCrash(int dt) {
		// A crash timer counts down to 0 and is never left negative.
		if (crashed) {
			if (stunTimer > dt) {
				stunTimer -= dt;
			} else {
				stunTimer = 0;
			}
			if (id == 0) {
				// The id 0 wreck loses 1.5 × dt / 4096 of its speed and lateral speed per call;
				// once almost still, grounded and timed out, it ends the crash and switches the
				// game state.
				speed += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - speed) >> 12;
				lateralSpeed += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - lateralSpeed) >> 12;
				if (speed < 11377 && Math.abs(lateralSpeed) < 50 && altitude == 0 && stunTimer == 0
						&& !EngineSetter.raceOver) {
					EngineSetter.crashOver = true;
					EngineSetter.crashDelay = 819;
					EngineSetter.setState(111, 107);
					return;
				}
			} else if (!EngineSetter.raceOver) {
				int limit;
				// Other wrecks are held below 28/32 of the player's speed minus 5688 so they fall
				// behind, and recover once more than 1024 behind; a rival then swaps through
				// switchRival.
				if ((limit = (EngineSetter.player.speed * 28 >> 5) - 5688) < speed) {
					speed = limit;
				}
				if (speed <= 0) {
					speed = 0;
					lateralSpeed = 0;
				}
				if (distanceTo(EngineSetter.player) < -1024) {
					stunned = false;
					crashed = false;
					if (id == 1) {
						switchRival(true, true);
						return;
					}
				}
			}
		} else if (stunTimer > 0) {
			// A stun without a crash clears when its timer runs out, and non-player cars
			// straighten up.
			stunTimer -= dt;
			if (stunTimer <= 0) {
				stunned = false;
				if (id != 0) {
					dir = 0;
				}
			}
		}
	}
}
