/**
 * One car of a race. A car moves along the track of the loaded level: segment counts 1024-unit
 * segments from the start line (segment 0), offset is the position inside the segment and
 * lateral the sideways position, 0 on the centre line and laneWidth at either road edge. speed
 * is in metres per second in 12-bit fixed point (4096 = 1 m/s) and a segment is 16 m long, so
 * scaleBy(speed, ticks) gives the track units covered. The player's car follows the keys, the
 * others drive by their AI mode. GameScreen.sortCars ranks the cars; lap counts from 1 and passes
 * GameScreen.currentLevel when the car has finished.
 *
 * Several fields repeat another under the name one part of GameScreen reads: currentSegment is
 * segment, posX is lap, segmentOffset, progress and depth are offset, distance and roadSpeed are
 * speed, checkpoints is speedTable and checkpoint the current step of it.
 */
final class Car {

	// Key bits of input: held slots 1 UP (throttle), 2 DOWN (brake), 3 LEFT, 4 RIGHT, 5 FIRE (nitro).
	static final int KEY_UP = 1 << 1;
	static final int KEY_DOWN = 1 << 2;
	static final int KEY_LEFT = 1 << 3;
	static final int KEY_RIGHT = 1 << 4;
	static final int KEY_FIRE = 1 << 5;

	// Track units between two grid places.
	private static final int GRID_GAP = 512;

	// AI pace: the ratio applied to a car's own top speed (4096 = 1.0), blended by difficulty in
	// GameScreen.resetLevel and scaled there by the player's car.
	static int aiSpeed;
	static int accel;
	static int aiGrip;
	static int speedEasy = 3482;
	static int speedHard = 4096;
	static int accelEasy = 3277;
	static int accelHard = 4096;
	static int gripEasy = 3277;
	static int gripHard = 4096;

	// Nitro: energy fills while drifting, and a third of maxEnergy buys one boost of BOOST_TIME.
	static int energy;
	static int maxEnergy;
	// The HUD bar is energy * speedFactor / bar width: (64 << 12)^2 / 409600 fills a 64-pixel bar
	// at an energy of 100.0.
	static int speedFactor = 167772;
	// When the energy last reached a third of maxEnergy, for the bar's blink.
	static long startTime;
	// Boost ticks left on the player's car, and of the view's pull-back at its start.
	static int actionCount;
	static int effectTime;
	private static final int BOOST_TIME = 8192;

	static int resultTimer;
	static int countdown;
	static int eventCount;
	static int boostLevel;
	static int driftX;
	static int viewShift;
	static int paletteIndex;
	static int selectedIndex;
	static int hoverIndex;
	static int lockedIndex;
	static int leaderIndex;
	static int globalCounter;
	static int globalOffset;
	static int globalFrame;

	// Hit box: [0] right and [1] left edge in pixels of the body sprite, [2] back and [3] front in
	// sixteenths of track units.
	static int[] hitBounds = new int[4];
	static BitmapFont bodyLayer;
	static BitmapFont hudLayer;
	static BitmapFont frontLayer;
	static AnimationPlayer engineSound;

	int id;
	int index;
	int slotIndex;
	int slot;
	int gridSlot;
	int rank;
	int previousRank;
	int position;
	int kind;
	int typeId;
	int stage;
	int phase;
	int level;
	int input;
	private int lastInput;
	int aiMode;
	int collision;
	int comboState;
	int driftState;
	int damage;
	int power;
	int points;
	int checkpoint;
	int[] checkpoints;
	int lap;
	int lastLap;
	int lapCount;
	int posX;
	int segment;
	int lastSegment;
	int currentSegment;
	int offset;
	int segmentOffset;
	int progress;
	int depth;
	int lateral;
	int distance;
	int startDistance;
	int trackLength;
	int speed;
	int driveSpeed;
	int roadSpeed;
	int boostTime;
	int slowTime;
	int throttle;
	int height;
	int screenX;
	int screenY;
	int strip;
	int labelOffset;
	int animFrame;
	int modelIndex;
	int paletteId;
	int variant;
	int bodySpriteId;
	int extraSpriteId;

	// Tuning from the car record, filled by GameScreen.initRecord: speedTable[k] is the speed
	// reached ratioTable[k] ticks after a standing start.
	int acceleration;
	int grip;
	int baseGrip;
	int weight;
	int turnRate;
	int topSpeed;
	int shiftSpeed;
	int[] ratioTable;
	int[] baseSpeedTable;
	int[] speedTable;
	int[] attributes;
	int[] stats = new int[12];

	String name;
	String modelName;
	String driverName;
	Object frameSet;

	boolean active;
	boolean visible;
	boolean drawn;
	boolean enabled;
	boolean collided;
	boolean stopped;
	boolean isRival;
	boolean medal;

	/**
	 * Returns car i of the ranked array, or null outside it.
	 */
	static Car at(int i) {
		if (i < 0 || i >= GameScreen.cars.length) {
			return null;
		}
		return GameScreen.cars[i];
	}

	/**
	 * True once every car still in the race has passed the last lap.
	 */
	static boolean allFinished() {
		for (int i = 0; i < GameScreen.cars.length; i++) {
			Car car = GameScreen.cars[i];
			if (car.active && car.lap <= GameScreen.currentLevel) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Lines the cars up in array order: car 0 at the front of the grid, each next car GRID_GAP
	 * further back, in two columns, all on lap 1. A car's index in this order is its id for the
	 * race (GameScreen keeps race times by it).
	 */
	static void resetAll() {
		Car[] cars = GameScreen.cars;
		for (int i = 0; i < cars.length; i++) {
			Car car = cars[i];
			int back = (cars.length - 1 - i) * GRID_GAP;
			car.reset(back >> 10, back & 1023, (i & 1) == 0 ? -GameScreen.laneWidth / 2 : GameScreen.laneWidth / 2, 1, 0);
			car.id = car.index = car.slot = car.gridSlot = i;
			car.rank = car.previousRank = car.position = i;
			car.startDistance = car.offset;
			car.kind = car == GameScreen.player ? 0 : 1;
			car.isRival = car.kind != 0 && car.modelIndex == GameScreen.player.modelIndex;
			car.active = true;
			car.setAiMode(1);
		}
	}

	/**
	 * Clears the race-wide timers and counters at the start of a race.
	 */
	static void resetRaceState() {
		resultTimer = 0;
		countdown = 0;
		effectTime = 0;
		actionCount = 0;
		startTime = 0L;
	}

	/**
	 * Index of a segment along one lap: segments that a route of GameScreen.hitMap skips are not
	 * counted, the same count that gives GameScreen.cameraBase.
	 */
	static int trackIndex(int segment) {
		int index = segment;
		int[] routes = GameScreen.hitMap;
		for (int r = 0; r + 1 < routes.length; r += 4) {
			if (segment > routes[r + 1]) {
				index -= BaseCanvas.span(routes[r], routes[r + 1]);
			} else if (segment > routes[r]) {
				index -= segment - routes[r];
			}
		}
		return index;
	}

	/**
	 * Track distance of the first position ahead of the second, in track units; with a zero
	 * second position it is the sort key of the first.
	 */
	static int trackPosition(int lap, int segment, int offset, int lap2, int segment2, int offset2) {
		int lapLength = GameScreen.cameraBase;
		return ((lap - lap2) * lapLength + trackIndex(segment) - trackIndex(segment2) << 10) + offset - offset2;
	}

	/**
	 * Track units covered in ticks at speed.
	 */
	static int scaleBy(int speed, int ticks) {
		return (int) ((long) speed * ticks >> 18);
	}

	int ahead() {
		return rank - 1;
	}

	int behind() {
		return rank + 1;
	}

	/**
	 * Track units this car is ahead of other (negative when behind).
	 */
	int distanceTo(Car other) {
		return trackPosition(lap, segment, offset, other.lap, other.segment, other.offset);
	}

	/**
	 * -1 or 1 when the car is on the left or right branch of a fork, 0 elsewhere.
	 */
	int junctionSide() {
		return GameScreen.findBranchSide(segment);
	}

	/**
	 * True when the strip has a screen projection; a car it accepts counts as drawn until draw()
	 * paints it, so a segment seen on both roads files it once.
	 */
	boolean isVisibleIn(int row) {
		if (GameScreen.gridY[row] <= 0) {
			return false;
		}
		drawn = true;
		return true;
	}

	void assignSlot(int i) {
		slotIndex = i;
	}

	/**
	 * Picks the car's colour variant after its frame set is known; its name is the driver's.
	 */
	void prepare() {
		variant = BaseCanvas.randomRange(0, 2);
		name = driverName != null ? driverName : modelName;
	}

	void setState(int state) {
		stage = state;
	}

	void setAiMode(int mode) {
		aiMode = mode;
	}

	/**
	 * Stops the car where it is and clears its driving state.
	 */
	void reset() {
		reset(segment, offset, lateral, lap, 0);
	}

	/**
	 * Puts the car at segment, offset and lateral on the given lap with the given speed, with
	 * no input, boost, drift or damage.
	 */
	void reset(int segment, int offset, int lateral, int lap, int speed) {
		this.segment = lastSegment = segment;
		this.offset = offset;
		this.lateral = lateral;
		this.lap = lastLap = lap;
		this.speed = speed;
		trackLength = topSpeed;
		input = lastInput = throttle = 0;
		boostTime = slowTime = 0;
		driftState = comboState = power = 0;
		collision = damage = 0;
		collided = false;
		medal = true;
		enabled = true;
		for (int i = 0; i < stats.length; i++) {
			stats[i] = 0;
		}
		copyState();
	}

	/**
	 * Held keys as input bits, from the arrows or the 2, 4, 6, 8 and 5 keys.
	 */
	static int heldKeys() {
		int keys = 0;
		if (BaseCanvas.isKeyDown(1) || BaseCanvas.isKeyDown(8)) {
			keys |= KEY_UP;
		}
		if (BaseCanvas.isKeyDown(2) || BaseCanvas.isKeyDown(14)) {
			keys |= KEY_DOWN;
		}
		if (BaseCanvas.isKeyDown(3) || BaseCanvas.isKeyDown(10)) {
			keys |= KEY_LEFT;
		}
		if (BaseCanvas.isKeyDown(4) || BaseCanvas.isKeyDown(12)) {
			keys |= KEY_RIGHT;
		}
		if (BaseCanvas.isKeyDown(5) || BaseCanvas.isKeyDown(11)) {
			keys |= KEY_FIRE;
		}
		return keys;
	}

	/**
	 * The player's car before the start: the keys are taken, and the car only moves when moving
	 * is set; frameTime is in milliseconds.
	 */
	void update(int frameTime, int keyState, boolean moving) {
		input = keyState;
		if (moving) {
			drive(MathUtil.toTicks(frameTime));
		} else {
			throttle = (keyState & KEY_UP) != 0 ? 1 : 0;
			speed = 0;
			copyState();
		}
	}

	/**
	 * One physics step of ticks: the player's car takes the held keys until it has finished,
	 * the others drive by their AI mode.
	 */
	void update(int ticks) {
		if (!active) {
			return;
		}
		if (this == GameScreen.player) {
			input = enabled && lap <= GameScreen.currentLevel ? heldKeys() : 0;
		} else {
			input = steerAi(ticks);
		}
		drive(ticks);
	}

	/**
	 * AI input: the throttle up to the pace of its mode, steering against the curve's push by its
	 * grip share and towards its lane.
	 */
	private int steerAi(int ticks) {
		int pace = aiMode == 2 ? 3482 : aiMode == 3 ? 4710 : aiMode == 1 ? 3686 : aiMode == 5 ? 3277 : 4096;
		if (lap > GameScreen.currentLevel) {
			pace = 3277;
		}
		int target = (int) ((long) topSpeed * aiSpeed >> 12) * pace >> 12;
		int keys = speed < target ? KEY_UP : speed > target + (target >> 3) ? KEY_DOWN : 0;
		int lane = (id % 3 - 1) * GameScreen.laneWidth / 2;
		int drift = curvePush(ticks) * aiGrip >> 12;
		if (lateral - drift < lane - 64) {
			keys |= KEY_RIGHT;
		} else if (lateral - drift > lane + 64) {
			keys |= KEY_LEFT;
		}
		return keys;
	}

	/**
	 * Sideways push of the curve under the car over ticks, towards the outside of the curve.
	 */
	private int curvePush(int ticks) {
		return (int) ((long) GameScreen.blockFlags[segment] * (speed >> 12) * 8 * ticks >> 24);
	}

	/**
	 * Moves the car by ticks from input: speed along its acceleration curve, braking, nitro,
	 * steering against the curve's push, the road edges, the track's segments and laps, and
	 * contact with the other cars.
	 */
	private void drive(int ticks) {
		lastSegment = segment;
		lastLap = lap;
		collision = 0;
		throttle = (input & KEY_UP) != 0 ? 1 : 0;
		int pressed = input & ~lastInput;
		lastInput = input;
		int top = topSpeed;
		if (boostTime > 0) {
			top += top / 5;
			if ((boostTime -= ticks) < 0) {
				boostTime = 0;
			}
		} else if (this == GameScreen.player && (pressed & KEY_FIRE) != 0 && energy >= maxEnergy / 3) {
			energy -= maxEnergy / 3;
			boostTime = BOOST_TIME;
			effectTime = BOOST_TIME >> 2;
			boostLevel++;
		}
		if (slowTime > 0) {
			top -= top / 5;
			slowTime -= ticks;
		}
		int edge = GameScreen.laneWidth;
		boolean offRoad = lateral < -edge || lateral > edge;
		if (offRoad) {
			top >>= 1;
		}
		if (throttle != 0 && speed < top) {
			int gain = accelerationAt(speed) * ticks >> 12;
			if (this != GameScreen.player) {
				gain = gain * accel >> 12;
			}
			if (boostTime > 0) {
				gain <<= 1;
			}
			speed = Math.min(speed + gain, top);
		} else if ((input & KEY_DOWN) != 0) {
			speed -= (int) ((long) topSpeed * ticks >> 13);
		} else {
			speed -= (int) ((long) topSpeed * ticks >> 16);
		}
		if (speed > top) {
			speed -= (int) ((long) (speed - top) * ticks >> 12);
		}
		if (speed < 0) {
			speed = 0;
		}
		driveSpeed = offRoad && throttle != 0 ? speed + (speed >> 3) : speed;

		// Steering, and the curve pushing the car outwards.
		int steer = ((input & KEY_RIGHT) != 0 ? 1 : 0) - ((input & KEY_LEFT) != 0 ? 1 : 0);
		int push = curvePush(ticks);
		int turn = (int) ((long) (edge << 1) * turnRate * ticks >> 24);
		int curve = GameScreen.blockFlags[segment];
		driftState = steer != 0 && (curve > 0) == (steer > 0) && curve != 0 && speed > shiftSpeed ? 1 : 0;
		comboState = driftState;
		power = driftState != 0 ? speed : 0;
		if (driftState != 0 && this == GameScreen.player) {
			GameScreen.timer += ticks;
			int filled = Math.min(energy + (maxEnergy >> 4) * ticks / 4096, maxEnergy);
			if (energy < maxEnergy / 3 && filled >= maxEnergy / 3) {
				startTime = System.currentTimeMillis();
			}
			energy = filled;
		}
		int wall = edge + GameScreen.slopeB;
		boolean inside = lateral > -wall && lateral < wall;
		lateral += steer * turn - push;
		if (lateral < -wall || lateral > wall) {
			lateral = lateral < 0 ? -wall : wall;
			collision = 4;
			if (inside) {
				speed -= speed >> 2;
				hit(1024);
			}
		}

		// Along the track.
		offset += scaleBy(speed, ticks);
		while (offset >= 1024) {
			offset -= 1024;
			segment = nextSegment(segment);
			if (segment == 0) {
				lap++;
				GameScreen.checkFinish(rank);
			}
		}
		// The placing follows the rank until the car finishes, then stays; finishing scores one
		// point for each car it placed ahead of, and one more.
		if (lastLap <= GameScreen.currentLevel) {
			position = rank;
			if (lap > GameScreen.currentLevel) {
				points += GameScreen.cars.length - rank;
			}
		}
		bump();
		copyState();
	}

	/**
	 * Acceleration at speed from the car's curve: the speed gained between the two curve points
	 * around speed, over the time between them.
	 */
	private int accelerationAt(int speed) {
		int k = 1;
		while (k < speedTable.length - 1 && speedTable[k] <= speed) {
			k++;
		}
		int time = ratioTable[k] - ratioTable[k - 1];
		return time <= 0 ? speedTable[k] : (int) ((long) (speedTable[k] - speedTable[k - 1] << 12) / time);
	}

	/**
	 * The segment after segment: the branch start at a fork (the player by its side of the road,
	 * the others by id), the merge target at a branch end, else the next one around the track.
	 */
	private int nextSegment(int segment) {
		int fork = GameScreen.findForkAt(segment);
		if (fork != -1) {
			boolean left = this == GameScreen.player ? lateral < 0 : (id & 1) == 0;
			return left ? GameScreen.forkLeftStart(fork) : GameScreen.forkRightStart(fork);
		}
		int merge = GameScreen.findMergeAt(segment);
		if (merge != -1) {
			return GameScreen.mergeTargetSegment(merge);
		}
		return segment + 1 >= GameScreen.columns ? 0 : segment + 1;
	}

	/**
	 * Contact with a car close ahead: this car drops to that car's speed less a knock, and both
	 * are pushed apart sideways.
	 */
	private void bump() {
		Car[] cars = GameScreen.cars;
		int reach = hitBounds[3] - hitBounds[2] << 4;
		int width = (hitBounds[0] - hitBounds[1]) * (GameScreen.laneWidth << 1) / 240;
		for (int i = 0; i < cars.length; i++) {
			Car other = cars[i];
			if (other == this || !other.active) {
				continue;
			}
			int gap = other.distanceTo(this);
			int side = lateral - other.lateral;
			if (gap > 0 && gap < reach && side > -width && side < width && speed > other.speed) {
				speed = other.speed - (other.speed >> 3);
				lateral += side < 0 ? -(width >> 3) : width >> 3;
				other.lateral -= side < 0 ? -(width >> 3) : width >> 3;
				collision = 2;
				hit(512);
				if (other == GameScreen.player) {
					other.collided = true;
					other.damage++;
				}
			}
		}
	}

	/**
	 * Marks a hit on this car; the player's view shakes for ticks and its car is slowed for a
	 * second.
	 */
	private void hit(int ticks) {
		collided = true;
		if (this == GameScreen.player) {
			damage++;
			slowTime = 4096;
			GameScreen.setPending(ticks, 3, 2, 1);
		}
	}

	/**
	 * Copies the state into the names other parts of GameScreen read.
	 */
	private void copyState() {
		currentSegment = segment;
		posX = lap;
		lapCount = lap - 1;
		segmentOffset = progress = depth = offset;
		distance = roadSpeed = speed;
		if (driveSpeed < speed) {
			driveSpeed = speed;
		}
		stopped = speed == 0;
		checkpoints = speedTable;
		checkpoint = 1;
		while (checkpoint < speedTable.length - 1 && speedTable[checkpoint] <= speed) {
			checkpoint++;
		}
		if (this == GameScreen.player) {
			actionCount = boostTime;
		}
		int next = segment + 1 >= GameScreen.columns ? 0 : segment + 1;
		height = GameScreen.laneOffsets[segment] + ((GameScreen.laneOffsets[next] - GameScreen.laneOffsets[segment]) * offset >> 10);
	}

	/**
	 * Draws the car on its road strip: its place between the strip's near and far edge by offset,
	 * across the road by lateral, scaled with the road width (the full screen width is 1.0). The
	 * car can be filed in a draw list again on the next frame.
	 */
	void draw() {
		drawn = false;
		int row = strip;
		int width = GameScreen.gridY[row];
		visible = width > 0;
		if (!visible) {
			return;
		}
		int x = GameScreen.faceColorB[row];
		int y = GameScreen.gridX[row];
		if (GameScreen.gridY[row + 1] > 0) {
			x += (GameScreen.faceColorB[row + 1] - x) * offset >> 10;
			y += (GameScreen.gridX[row + 1] - y) * offset >> 10;
			width += (GameScreen.gridY[row + 1] - width) * offset >> 10;
		}
		screenX = x + (lateral + GameScreen.laneWidth) * width / (GameScreen.laneWidth << 1);
		screenY = y;
		Sprite2.drawRegion(bodySpriteId, animFrame, (width << 12) / 240, screenX, screenY, 0, false);
	}
}
