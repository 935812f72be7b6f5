/*
 * Keeps the state of a game on a Nokia full-screen canvas almost entirely in static fields, so
 * every instance of the class reads and writes the same road, camera, driving, menu, shop, garage,
 * rival and code data. The static initializer fills the lookup tables. These are flat int arrays
 * packed as fixed-size records, jagged rule rows, parallel arrays for weather flakes, and PNG
 * signature and chunk bytes. Field initializers declared above the static block run first, in
 * textual order, so their values are already set when the block runs. A handful of instance fields
 * hold per-object text-entry state.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends the Nokia FullCanvas and implements Runnable. Apart from the instance fields starting at
 * playerDescr, all state is static, so a second canvas shares that state rather than getting its
 * own copy.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
	private static int[] roadCurveTable;
	private static int[] roadHillTable;
	private static int[] roadWidthTable;
	private static int[] roadColorTable;
	private static int[] roadObjectTable;
	private static int[][] roadCurves;
	private static int[] segmentStartTable;
	private static int[] segmentEndTable;
	/**
	 * laneCount and maxGears get their values from these field initializers, which run before the
	 * static block because they are declared above it.
	 */
	private static int laneCount = 3;
	private static int[][] laneOffsets;
	private static int maxGears = 5;
	private static int[][] gearRatios;
	private static int[][] gearSpeeds;
	private static int[] speedTable;
	private static int[] accelTable;
	private static int[] brakeTable;

	// Graphics
	static Graphics g = null;
	static Graphics offscreenGraphics = null;
	private static DirectGraphics directGraphics = null;
	private static long lastFrameTime;
	static byte[] resourceData;
	private static byte[] imageBuffer;
	private static byte[] paletteBuffer;
	private static boolean running;
	private static boolean paused;
	private static boolean soundOn = false;
	private static long pauseTime;
	private static boolean vibrationOn = false;
	private static int frameCount = 0;
	private static int tickCount = 0;
	private static long startTime = 0L;
	private static long elapsedTime = 0L;
	private static int screenWidth;
	private static int screenHeight;
	private static int halfWidth;
	private static int halfHeight;
	private static byte gameState;
	private static boolean keyHeld;
	private static boolean keyReleased;
	static int currentKey;
	private static Graphics bufferGraphics;
	private static Image bufferImage;
	private static Graphics overlayGraphics = null;
	private static long loadStartTime;
	private static Image backgroundImage;
	private static Image logoImage;
	private static Image splashImage;
	private static String statusText;
	private static int[] keyStates;
	private static boolean keyRepeat;
	private static boolean[] keysDown;
	private static int[] keyBuffer;
	private static int keyBufferHead;
	private static int keyBufferTail;
	private static byte[] settingsData;
	static int language;
	/**
	 * Allocated at class load with three int slots, all zero.
	 */
	private static int[] colorComponents = new int[3];

	// Menu
	private static int menuSelection;
	private static boolean menuActive;
	static boolean menuChanged;
	static int[] menuItems;
	private static String menuTitle;
	private static int menuScroll;
	private static int menuTop;
	private static int menuItemHeight;
	private static boolean dialogVisible;
	private static byte dialogType;
	private static int dialogWidth;
	private static int dialogHeight;

	// Font
	private static byte[][][] fontGlyphs;
	private static int[][][] fontMetrics;
	private static int fontHeight;
	private static int[] charWidths;
	private static int textScroll = 0;
	/**
	 * Starts at -1, which lies outside any array index range, so it must be checked before being
	 * used as an index.
	 */
	private static int selectedIndex = -1;

	// Game state
	private static boolean loading;
	private static boolean loaded;
	static boolean gameOver;
	static int score;
	private static boolean firstRun = true;
	private static int loadStep;
	private static int loadTotal;
	/**
	 * A byte that starts at 1 rather than the default 0.
	 */
	private static byte difficulty = 1;
	static int level;
	static int lap;
	private static long raceStartTime;
	static int raceTime;
	private static int bestLapTime;
	private static int lastLapTime;
	static KartCar[] cars;
	private static KartCar[] opponents;
	private static byte[][] trackData;
	private static Image[][] spriteFrames;
	private static int spriteCount;
	private static Image hudImage;
	private static Graphics hudGraphics;
	private static int hudOffset;
	static int position;
	static KartCar[] racers;
	private static KartCar playerCar;
	private static int playerIndex;
	private static boolean playerFinished;
	private static short[][] trackPoints;
	private static short[][] trackNormals;
	private static String trackName;

	// Camera and road projection
	static int cameraX;
	private static int cameraY;
	private static int cameraZ;
	static int cameraAngle;
	private static int horizonY;
	private static int roadTop;
	private static int roadBottom;
	private static int roadLeft;
	private static int roadRight;
	private static int roadCenter;
	static int viewX;
	static int viewY;
	static int viewWidth;
	static int viewHeight;
	private static int[] projectionTable;
	private static Image roadImage;
	private static int skyOffset;
	private static int groundOffset;
	private static int stripePhase;
	private static int curveAccum;
	private static int hillAccum;
	private static int drawDistance;
	private static int segmentIndex;
	private static int segmentOffset;

	// Driving
	static int speed;
	static int maxSpeed;
	static byte gear;
	static int rpm;
	static int steering;
	private static int acceleration;
	private static int braking;
	static int distance;
	static int[] opponentX;
	static int[] opponentZ;
	static byte[] opponentLanes;
	static int opponentCount;
	private static int collisionTimer;

	// Scenery and sprites
	private static byte[] sceneryTypes;
	private static short[][][] sceneryFrames;
	static short[][] sceneryPositions;
	private static int sceneryCount;
	private static int[] sceneryOffsets;
	private static int[][] sceneryBounds;
	private static byte[] sceneryFlags;
	private static short[][] spriteRects;
	static short[][] spriteAnchors;
	private static int[] spriteWidths;
	static int[] spriteHeights;
	private static int spriteSheetIndex;
	static int[] imageIds;
	private static int[] imageWidths;
	private static int[] imageHeights;
	private static int imageCount;
	static byte[] moduleData;
	static short[] moduleX;
	private static byte[] moduleFlags;
	private static short[] moduleY;
	private static short[] moduleWidth;
	static short[] moduleHeight;
	static byte[] frameModuleCounts;
	static int[] frameOffsets;
	static int[] frameModuleX;
	static int[] frameModuleY;
	static int[] frameModuleIds;
	static int[] animFrames;
	static int[] animDurations;
	static int[] animOffsets;
	static int[] animLengths;
	private static int[] particleX;
	private static int[] particleY;
	private static int[] particleVX;
	private static int[] particleVY;
	private static short[] effectIds;
	private static GameObject[][] effectLayers;
	private static short[] objectIds;
	private static GameObject[][] objectLayers;
	private static int objectCount;
	private static int[] objectX;
	private static int[] objectY;
	private static int[] objectZ;
	private static int objectMinZ;
	private static int objectMaxZ;
	private static int visibleStart;
	private static int visibleEnd;
	private static int[] drawOrder;
	private static short[] drawX;
	private static short[] drawY;
	private static int drawCount;
	private static int clipLeft;
	private static int clipTop;
	private static int clipRight;
	private static int[] shakeOffsets;
	private static int[] flashColors;
	private static int[] fadeSteps;
	private static int fadeLevel;
	private static int fadeDirection;
	static GameObject mainObject;
	static GameObject shadowObject;
	private static GameObject[] trafficObjects;
	static int trafficCount;
	private static int trafficSpawnTimer;
	static int money;
	static int reward;
	/**
	 * A five-by-two table allocated at class load, with every entry zero.
	 */
	private static int[][] standings = new int[5][2];
	private static int countdown;
	private static int countdownTimer;
	private static boolean raceStarted;
	static int raceMode;
	private static Image carImage;
	private static int carFrame;

	// Text input
	private static boolean upperCase;
	private static boolean inputActive;
	private static int[] symbolOrder;
	private static boolean symbolMode;
	private static char[] textBuffer;
	private static boolean[] charAvailable;
	private static boolean useCustomFont;
	private static int textWidth;
	private static int textHeight;
	private static int[][] fontColors;
	static int fontColorIndex;
	private static boolean textShadow;
	private static String currentText;
	private static long textTimer;
	private static int textLength;
	private static String pendingMessage;
	private static boolean messageShown;
	private static boolean confirmPending;
	public static boolean exitRequested;
	private static boolean leftPressed;
	private static boolean rightPressed;
	private static boolean upPressed;
	private static boolean downPressed;
	/**
	 * Unlike the surrounding fields these belong to each instance, so every GameCanvas object
	 * keeps its own name, description, their lengths and its input cursor.
	 */
	private String playerDescr = "";
	private String playerName = "";
	private int playerNameLen = 0;
	private int playerDescrLen = 0;
	private int inputPosition = 0;
	private int inputTimer;
	private static boolean firePressed;
	private Image screenshot = null;
	static boolean softKeysVisible;
	private static int softKeyLeft;
	private static int softKeyRight;
	private static boolean menuOpen;
	private static int menuAnim;
	private static boolean showHelp;
	private static boolean showCredits;
	private static boolean showOptions;
	private static int[][][] carFrameData;
	private static int[][] carColors;
	private static int[] skyColors;
	private static int[] groundColors;

	// Weather flakes
	private static int[] flakeX;
	private static int[] flakeY;
	private static byte[] flakeSpeed;
	private static byte[] flakeSize;
	private static byte[] flakeType;
	private static int weatherType;
	private static int weatherTimer;
	private static int windStrength;
	private static int flakeCount;
	private static int flakeSpawnTimer;

	// Upgrades and challenges
	private static byte[] partCosts;
	private static int upgradeEngine;
	private static int upgradeTyres;
	private static int upgradeBrakes;
	private static int upgradeNitro;
	private static int upgradeWeight;
	private static long sessionStart;
	private static long playTime;
	static int totalRaces;
	private static int[][] challengeRules;
	private static int challengeIndex;
	private static boolean challengeActive;
	private static boolean challengeWon;
	private static int statSpeed;
	private static int statAccel;
	private static int statHandling;
	private static int statBrake;
	private static int statTuning;
	private static int statGear;
	private static int statWeight;
	private static int statPower;
	private static String carName;
	private static String carDescription;
	private static int[] carStats;

	// Shop
	private static int shopIndex;
	private static int shopScroll;
	private static int shopPrice;
	private static int shopItemCount;
	private static int shopCategory;
	private static int shopCursor;
	private static int shopTimer;
	private static boolean shopOpen;
	private static Image[] iconImages;
	private static KartCar[] menuCars;
	private static boolean textDirty;
	private static StringBuffer textBuilder;
	private static KartCar[] displayedRacers;
	private static RecordStore recordStore;
	private static int marginX;
	private static int marginY;
	private static int rowHeight;

	// Events
	private static int[] raceSchedule;
	private static int[] unlockOrder;
	private static int[] eventDefinitions;
	private static int[] eventTitleIds;
	private static int eventIndex;
	private static int eventStage;
	private static int eventCount;
	private static int eventResult;
	private static int eventPrize;
	private static int eventLaps;
	private static int eventOpponents;
	private static String eventName;
	private static int resultPosition;
	private static int resultTime;
	private static int resultBestLap;
	private static int resultMoney;
	private static int resultBonus;
	private static int resultScroll;
	private static int resultTimer;
	private static int resultState;
	private static int pitStopTimer;
	private static int nitroAmount;
	private static int nitroTimer;
	private static int damage;
	private static boolean nitroActive;
	private static int boostTimer;
	private static boolean boostActive;
	private static int[] lapTimes;
	private static boolean newRecord;
	private static boolean recordSaved;
	private static boolean ghostEnabled;
	private static boolean tutorialShown;
	private static boolean tutorialActive;
	private static boolean tutorialDone;
	private static int tutorialStep;
	private static int[] tutorialTextIds;
	private static int[] sponsorData;
	private static int[] sponsorStatus;
	private static boolean sponsorSigned;
	private static GradientTile gradientTile;
	private static int[] modeTextIds;
	private static int[] difficultyTextIds;
	private static GradientTile[] gradientTiles;
	private static int[] helpTextIds;
	private static int[] aboutTextIds;
	private static int[] exitTextIds;
	private static int[] creditsTextIds;
	private static int[] optionValues;

	// Options
	private static int optionIndex;
	private static int volume;
	private static int brightness;
	private static int controlScheme;
	private static int unitSystem;
	private static int cameraMode;
	private static boolean vibrationEnabled;
	/**
	 * A blank final: the static block must assign it exactly once, and it cannot change
	 * afterwards.
	 */
	private static final int baseScale;
	private static int[] highscores;
	private static long lastSaveTime;
	private static int selectedSlot;

	// Garage
	private static int garageIndex;
	private static int garageScroll;
	private static int paintIndex;
	private static int paintColor;
	private static int wheelIndex;
	private static int spoilerIndex;
	private static int decalIndex;
	private static int garageTimer;
	private static String garageTitle;
	private static String garageHint;
	private static int dealerIndex;
	private static int dealerScroll;
	private static int dealerPrice;
	private static int dealerTimer;
	private static int[] listValues;
	private static String[] listLabels;
	private static int listIndex;
	private static int listScroll;
	private static int listCount;
	private static int listVisible;
	public static int playerLevel;
	static int experience;
	static int reputation;
	private static int reputationTimer;
	private static int[] carCatalog;
	private static int[] partCatalog;
	private static int catalogIndex;
	private static int[] paintColors;
	private static String paintName;
	private static String[] paintNames;
	private static int paintCount;
	private static int[] garageTextIds;
	private static int[] tuningTextIds;
	private static int tuningIndex;
	private static int tuningLevel;

	// Rivals
	private static int[] rivalData;
	private static int rivalIndex;
	/**
	 * Also a blank final, so its single assignment in the static block fixes it for the life of
	 * the class.
	 */
	private static final int panelColor;
	private static int[] rivalWins;
	private static int[] rivalLosses;
	private static int rivalTimer;
	private static int rivalState;
	private static int rivalPrize;
	private static int rivalTrack;
	private static boolean rivalAvailable;
	private static int rivalSelected;
	private static boolean rivalDefeated;
	private static boolean rivalChallenged;
	private static boolean rivalVisible;
	private static int rivalScroll;
	private static int rivalCursor;

	// Car specifications
	private static int[] specValues;
	private static int[] specDigits;
	private static int[] carSpecs;
	private static String[] statLabels;
	private static int[] statMaximums;
	private static int statIndex;
	private static int statBarWidth;
	private static int statBarTimer;

	// Codes
	private static StringBuffer codeBuffer;
	private static StringBuffer nameBuffer;
	private static int codeSeed;
	private static int codeLength;
	private static int codeIndex;
	private static int codeChecksum;
	private static boolean codeValid;
	private static boolean codeEntered;
	private static int codeAttempts;
	private static boolean cheatMoney;
	private static boolean cheatCars;
	private static boolean cheatTracks;
	private static boolean cheatNitro;
	private static boolean cheatsEnabled;

	static {
		// Letters on the phone keypad keys
		char[][] keypadLetters = {{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
				{'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
		// The keypadLetters table above has nine rows; rows 6 and 8 hold four letters and the rest
		// three, so any code cycling through a key must use that row's own length. Text entry
		// starts in upper case with input inactive.
		upperCase = true;
		inputActive = false;
		// Character codes are stored as ints rather than chars or bytes; several exceed 255 and
		// would be lost in a byte. The table is not in numeric order, so lookups must go by
		// position, not by binary search.
		symbolOrder = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 33, 35, 38, 37, 39, 34, 96, 180, 171, 187, 40, 41, 60,
				62, 42, 43, 44, 45, 46, 47, 92, 124, 58, 59, 61, 63, 186, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74,
				75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 105, 114, 192, 224, 193, 225, 194, 226,
				195, 227, 196, 228, 197, 229, 199, 231, 200, 232, 201, 233, 202, 234, 203, 235, 204, 236, 205, 237, 206,
				238, 207, 239, 209, 241, 210, 242, 211, 243, 212, 244, 213, 245, 214, 246, 217, 249, 218, 250, 219, 251,
				220, 252, 169, 95, 304, 161, 191, 223, 286, 287, 285, 346, 347, 260, 261, 280, 281, 262, 263, 321, 322,
				323, 324, 377, 378, 379, 380, 268, 269, 344, 345, 352, 353, 381, 382, 350, 351, 270, 271, 282, 283, 327,
				328, 356, 357, 366, 367, 367, 221, 253, 1040, 1072, 1041, 1073, 1042, 1074, 1043, 1075, 1044, 1076,
				1045, 1077, 1025, 1105, 1046, 1078, 1047, 1079, 1048, 1080, 1049, 1081, 1050, 1082, 1051, 1083, 1052,
				1084, 1053, 1085, 1054, 1086, 1055, 1087, 1056, 1088, 1057, 1089, 1058, 1090, 1059, 1091, 1060, 1092,
				1061, 1093, 1062, 1094, 1063, 1095, 1064, 1096, 1065, 1097, 1066, 1098, 1067, 1099, 1068, 1100, 1069,
				1101, 1070, 1102, 1071, 1103, 305, 170, 8364, 36, 163, 8363, 8211};
		// Holds at most 15 characters; any write index must stay within 0..14.
		textBuffer = new char[15];
		// PNG signature and chunk tags
		byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
		// Each tag is the four ASCII bytes of a PNG chunk type, listed in the order the chunks
		// appear in a file: header, palette, transparency, data, end.
		byte[] ihdrTag = {73, 72, 68, 82};
		byte[] plteTag = {80, 76, 84, 69};
		byte[] trnsTag = {116, 82, 78, 83};
		byte[] idatTag = {73, 68, 65, 84};
		byte[] iendTag = {73, 69, 78, 68};
		// In an IHDR chunk these five bytes follow width and height. They are bit depth 8, then
		// colour type (6 is truecolour with alpha, 3 on the next line is indexed), then zero
		// compression, filter and interlace methods.
		byte[] truecolorAlphaHeader = {8, 6, 0, 0, 0};
		byte[] indexedHeader = {8, 3, 0, 0, 0};
		// Each is a complete tRNS chunk: a four-byte length of 1, the tag, one data byte, then
		// four trailing bytes. The two arrays differ only in that data byte, 0 versus -1 (0xFF).
		byte[] transparentTrns = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
		byte[] opaqueTrns = {0, 0, 0, 1, 116, 82, 78, 83, -1, 64, -26, -40, 102};
		// A whole IEND chunk: zero length, the tag, then the four CRC bytes the PNG format
		// requires.
		byte[] iendChunk = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
		// Starts null, so it must be allocated before any element is read.
		charAvailable = null;
		// Ten pairs over the digits 0..9, each with its mirror, such as (2,7) and (7,2) or (3,5)
		// and (5,3). Applying the mapping twice therefore returns the starting value.
		byte[] keyPairs = {0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};
		useCustomFont = true;
		// Four rows of four identical colour ints; fontColorIndex 0 picks the first row.
		fontColors = new int[][]{{0, 0, 0, 0}, {15267864, 15267864, 15267864, 15267864},
				{16293912, 16293912, 16293912, 16293912}, {16259104, 16259104, 16259104, 16259104}};
		fontColorIndex = 0;
		textShadow = false;
		pendingMessage = null;
		messageShown = false;
		// Twenty-seven values forming nine triples. The middle value of each triple is -20 or -24,
		// and the outer triples (-15,-20,15) and (14,-20,15) are near mirror images.
		int[] hudOffsets = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5, 14,
				-20, 15};
		// Eight rows of ascending indices within 0..8, with lengths from two to five.
		int[][] segmentGroups = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
		confirmPending = false;
		leftPressed = false;
		rightPressed = false;
		upPressed = false;
		downPressed = false;
		firePressed = false;
		// softKeyRight starts at 1, while softKeyLeft keeps the default 0.
		softKeyRight = 1;
		menuOpen = false;
		showHelp = false;
		showCredits = false;
		showOptions = false;
		// skyColors and groundColors each hold three colour ints, so any index into them must be
		// 0..2.
		skyColors = new int[]{16777215, 13434879, 10092543};
		groundColors = new int[]{13619151, 9408399, 12566463};
		// The five flake arrays are parallel, with one flake per shared index, and each is sized
		// 18. flakeCount starts at 0, and any flake index must stay below 18.
		flakeX = new int[18];
		flakeY = new int[18];
		flakeSpeed = new byte[18];
		flakeSize = new byte[18];
		flakeType = new byte[18];
		flakeCount = 0;
		// Six groups of three pairs, where both values in every pair are equal. As bytes, entries
		// must stay within -128..127.
		byte[][][] tierValues = {{{30, 30}, {20, 20}, {10, 10}}, {{40, 40}, {60, 60}, {80, 80}},
				{{20, 20}, {30, 30}, {50, 50}}, {{20, 20}, {40, 40}, {60, 60}}, {{20, 20}, {30, 30}, {40, 40}},
				{{60, 60}, {80, 80}, {100, 100}}};
		// Twenty costs stored as bytes, so each must fit in -128..127; the largest here is 60, and
		// index 0 costs nothing.
		partCosts = new byte[]{0, 10, 30, 40, 20, 60, 30, 30, 30, 50, 40, 50, 30, 40, 40, 50, 50, 50, 50, 50};
		// Sixteen rising amounts from 5 to 50000, beyond byte range, so they are ints.
		int[] prizeAmounts = {5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
		// Rows differ in length: one value, three values or twelve. Code reading a row must check
		// its length before taking index 1 or 2. The twelve-value rows carry -1 at positions 6 and
		// 7.
		challengeRules = new int[][]{{2}, {5}, {7}, {37, 0, 300}, {2}, {39, 0, 300}, {150, 0, 300}, {11}, {5}, {150, 0, 300}, {2},
				{19}, {40, 89, 100, 300, 90, 139, -1, -1, 140, 179, 150, 290}, {39, 0, 300}, {2}, {43, 0, 300},
				{200, 0, 300}, {27}, {5}, {200, 0, 300}, {2}, {35},
				{40, 89, 100, 300, 90, 139, -1, -1, 140, 179, 150, 290}, {42, 0, 300}, {95, 0, 300}, {5}, {300, 0, 300},
				{95, 0, 300}};
		shopOpen = false;
		// Five Image slots, all null until assigned.
		iconImages = new Image[5];
		textDirty = false;
		textBuilder = new StringBuffer();
		// racers has not been assigned at this point in class loading, so displayedRacers starts
		// null. A later assignment to racers does not change displayedRacers, which must be set
		// separately.
		displayedRacers = racers;
		marginX = 10;
		marginY = 10;
		// Six records of nine ints, each beginning with its own index 0..5, with -1 filling unused
		// trailing slots. For example, the record at offset 27 is 3,0,2,80 followed by five -1
		// values.
		raceSchedule = new int[]{0, 0, 2, 20, 2, 1, -1, -1, -1, 1, 0, 0, 30, 0, 1, -1, -1, -1, 2, 0, 1, 50, 2, 1, 3, 4, -1, 3, 0,
				2, 80, -1, -1, -1, -1, -1, 4, 0, 0, 60, 3, 4, -1, -1, -1, 5, 0, 1, 90, 2, -1, -1, -1, -1};
		// -1 marks an empty slot, as in the triple 0,-1,-1 starting at offset 12.
		unlockOrder = new int[]{2, 7, -1, 4, 8, -1, 0, 7, -1, 4, 8, -1, 0, -1, -1, 3, 7, -1, 3, 8, -1, 1, 7, -1, 1, 8, -1, 5, 7,
				-1, 2};
		// Twelve records of six ints. In each record the fourth and fifth values fall in 410..417,
		// and the first record is 1,2,1,415,410,4.
		eventDefinitions = new int[]{1, 2, 1, 415, 410, 4, 1, 5, 2, 416, 416, 7, 5, 4, 0, 417, 417, 6, 1, 3, 2, 415, 415, 5, 5, 4, 1,
				417, 417, 9, 1, 5, 0, 416, 416, 11, 1, 3, 0, 415, 415, 18, 1, 5, 1, 416, 416, 17, 5, 2, 2, 417, 417, 14,
				1, 2, 1, 415, 415, 20, 1, 5, 0, 416, 416, 21, 5, 2, 2, 417, 417, 20};
		// Read in pairs, so a key at an even index has its value at the next index: 1 with 363, 2
		// with 364, 0 with 370.
		eventTitleIds = new int[]{1, 363, 2, 364, 0, 370};
		recordSaved = false;
		tutorialShown = false;
		tutorialActive = false;
		tutorialDone = false;
		// Seven entries, all the same text id, 266.
		tutorialTextIds = new int[]{266, 266, 266, 266, 266, 266, 266};
		// Three records of nine ints starting at offsets 0, 9 and 18, whose first values are 370,
		// 371 and 372.
		sponsorData = new int[]{370, 0, 0, 0, 374, 3, 2950, 0, 0, 371, 1, 0, 1, 373, 3, 2860, 2705603, -50, 372, 2, 0, 2, 375,
				3, 3080, 13910000, -770};
		// modeTextIds and difficultyTextIds alternate a key with a text id. The difficulty keys
		// skip 3, going 0, 1, 2, 4.
		modeTextIds = new int[]{0, 273, 1, 274, 2, 276};
		difficultyTextIds = new int[]{0, 426, 1, 427, 2, 429, 4, 430};
		helpTextIds = new int[]{376};
		aboutTextIds = new int[]{377};
		exitTextIds = new int[]{383};
		creditsTextIds = new int[]{382};
		// scale runs during class initialization, so it sees default zero or null in every static
		// field this block assigns after this line.
		baseScale = scale(500);
		lastSaveTime = 0L;
		// Starts at -1, outside any slot index, like rivalSelected further down.
		selectedSlot = -1;
		listValues = null;
		listLabels = null;
		experience = 0;
		reputation = 0;
		reputationTimer = 0;
		// Five records of five ints with the second value running 0..4. The first record has -1 in
		// its last two slots, where the others hold amounts such as 200000 and 150000.
		carCatalog = new int[]{392, 0, 2, -1, -1, 390, 1, 3, 200000, 150000, 391, 2, 4, 250000, 700000, 394, 3, 5, 200000,
				150000, 393, 4, 5, 200000, 150000};
		// Three records of three: an index 0..2, a text id, then an amount.
		partCatalog = new int[]{0, 397, 300000, 1, 395, 300000, 2, 396, 75000};
		// Four colour ints; paintCount is not set here and stays 0 until assigned.
		paintColors = new int[]{16711680, 16773632, 15197926, 4478276};
		garageTextIds = new int[]{268, 269, 270, 271, 272};
		tuningTextIds = new int[]{426, 427, 428, 429, 430};
		// Five records of eight ints starting at offsets 0, 8, 16, 24 and 32, and the last value
		// of every record is 0.
		rivalData = new int[]{0, 387, 25, 373, 362, 0, 0, 0, 1, 384, 22, 375, 364, 3, 20, 0, 2, 388, 27, 373, 362, 1, 70, 0,
				1, 385, 25, 374, 363, 3, 30, 0, 2, 389, 22, 375, 364, 1, 70, 0};
		panelColor = 13568;
		rivalAvailable = true;
		rivalSelected = -1;
		rivalDefeated = false;
		rivalChallenged = false;
		rivalVisible = true;
		rivalScroll = 0;
		rivalCursor = 0;
		// specDigits, statLabels and statMaximums are parallel arrays of three, so statIndex,
		// which starts at 0, must stay within 0..2.
		specDigits = new int[]{2, 6, 4};
		// Five records of seven ints, so car n starts at offset 7*n. For example, the fourth car
		// (n = 3) begins at offset 21 with 1962.
		carSpecs = new int[]{2008, 1340, 315, 4936, 37, 6, 20, 2011, 1380, 320, 4843, 35, 7, 18, 2009, 1380, 325, 5998, 34,
				7, 30, 1962, 880, 280, 2953, 53, 6, 22, 1964, 1100, 258, 4037, 58, 6, 22};
		statLabels = new String[]{"SPD", "TUNING", "GEAR"};
		statMaximums = new int[]{400, 35, 65};
		statIndex = 0;
		// Thirty-six strings: the 26 letters, then the ten digits, so index 26 is "0" and index 35
		// is "9".
		String[] alphanumerics = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
				"T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
		// Code entry starts with codeLength 4, codeIndex and codeAttempts at 0, and every code and
		// cheat flag false.
		codeSeed = 8739;
		codeLength = 4;
		codeIndex = 0;
		codeValid = false;
		codeEntered = false;
		codeAttempts = 0;
		cheatsEnabled = false;
	}
}
