/*
 * Holds the shared state of the game screen as static fields: counters, timers, flags, lookup
 * tables, text-id lists, sprite and image arrays, and camera and racer values. Because every field
 * is static, all GameScreen objects and every class that can reach the package-private or public
 * fields read and write one common copy, so a change made in one place is seen everywhere. A few
 * fields get their values at class initialisation from MathUtil and GameCanvas helpers or from
 * literal tables. Non-final fields without an initializer start at Java's defaults of zero, false
 * or null, so the arrays among them must be allocated before they are indexed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Final, so nothing can subclass it. Although it is a GameCanvas and a Renderable, the state below
 * is static, so separate GameScreen objects share it rather than keeping their own; parentScreen
 * keeps one instance reference inside that shared state.
 */
public final class GameScreen extends GameCanvas implements Renderable
{
    /**
     * Package-private, like the other non-private statics here, so classes in the same package can
     * read and change it directly without going through this class.
     */
    static boolean boostActive;
    static int boostTimer;
    /**
     * gamePaused, paused2 and paused are three independent flags; setting one leaves the other two
     * unchanged.
     */
    private static boolean gamePaused = false;
    static int menuIndex2;
    static int lastSlot;
    /**
     * Evaluated once when the class is initialised, so the value is whatever MathUtil.scale
     * returns for 110, not the raw 110, and being final it cannot be changed afterwards.
     */
    static final int keyN = MathUtil.scale(110);
    /**
     * Same one-time MathUtil.scale derivation as keyN but from 100, so the two constants differ
     * only in their argument.
     */
    static final int lapLimit = MathUtil.scale(100);
    /**
     * Not final, so any change made later is seen by every later reader; the starting 128 is
     * exactly half of 256.
     */
    private static int baseAlpha = 128; // 0x80
    private static int fadeStep;
    private static int fadeCounter;
    private static int blinkTimer;
    /**
     * frameCounter, frameCounter2, frameCounter3, frameCounter4 and frameCounter5 are separate
     * ints, each starting at zero and changing only when assigned.
     */
    private static int frameCounter;
    private static int frameCounter2;
    private static int progress;
    private static int carCount;
    private static int nextState;
    private static boolean dirty4;
    private static int bonusDelay;
    private static int bonusTimer;
    private static int[] boardCells;
    private static int[] gridCells;
    private static int[] ints;
    private static int bonusStep;
    private static int frameCounter4;
    private static int scrollOffset;
    private static int menuCursor;
    /**
     * Six slots, indices 0 to 5, all zero until assigned; index 6 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int[] colors = new int[6];
    /**
     * A mutable array despite its literal contents, so writing an element changes the value for
     * every reader of the shared array.
     */
    private static int[] anchorOffsets = { 52, 54 };
    private static int[] optionValues;
    /**
     * Both entries start at -1, which cannot be a valid array index, unlike the zero that
     * unassigned int array entries default to.
     */
    private static int[] cursorPos = { -1, -1 };
    private static short[] fontOffsets;
    private static int[] commandIds;
    private static int cursorIndex;
    private static boolean paused2 = false;
    private static int[] carIds;
    private static int[] carData;
    private static int[] cameraData;
    private static boolean raceStarted;
    private static boolean hasSelection;
    private static boolean canPrevious;
    private static boolean dynamicColor;
    private static byte[] tileData;
    private static byte[] saveKeyB;
    private static byte[] saveBlobA;
    private static byte[] bytes;
    private static byte[] byteBuffer;
    private static int[] cellIndex;
    private static int[] altItemIds;
    private static int[] colOffsets;
    private static boolean dirty5;
    private static boolean backupValid = false;
    private static boolean endGameShown;
    private static int battleMode;
    /**
     * A byte holds -128 to 127, so adding 1 to 127 wraps it to -128 rather than reaching 128.
     */
    private static byte comboCount = 0;
    private static int bonusLevel;
    private static byte[] primaryData;
    private static byte[] deviceKey;
    private static int backupOffset = 0;
    private static int menuTimer = 0;
    /**
     * Allocated with 256 zeroed counters, indices 0 to 255. A byte masked with 0xFF always falls
     * in that range, whereas a raw signed byte such as -1 would throw
     * ArrayIndexOutOfBoundsException.
     */
    private static int[] cellHistogram = new int[256];
    private static int cooldown;
    /**
     * Computed once by MathUtil.toTicks(2000) but not final, so unlike resetDelay it can be
     * reassigned later.
     */
    private static int startDelay = MathUtil.toTicks(2000);
    private static Animation drawer;
    private static int[] rowsA;
    private static int[] itemTable;
    private static int currentRoad;
    private static int currentSlot2;
    private static int frameIndex2;
    private static int[] cellState;
    private static int frameCount;
    private static int rowSlot;
    private static int animPhase;
    private static int[] bestTimes;
    private static int groupIndex = 0;
    private static int[][] stats;
    private static boolean[] flagged;
    private static int[] listOffsets;
    /**
     * Index 1 and 2 hold the two engine labels and index 0 is empty; any index above 2 throws.
     */
    private static String[] engineNames = { "", "V8", "V12" };
    private static int flashTimer;
    private static int hudY;
    private static boolean countdownLock;
    /**
     * Set from MathUtil.toTicks(500) at class load and, being non-final, open to reassignment.
     */
    private static int levelLimit = MathUtil.toTicks(500);
    private static int menuState;
    /**
     * Starts at -1 rather than the default 0, and being package-private it is visible to other
     * classes in the package.
     */
    static int currentScreen = -1;
    private static int currentKey;
    private static boolean isFinished2;
    private static boolean pressedStart;
    private static int stepIndex;
    private static int elapsedMs;
    /**
     * All 58 rows of 5 ints are allocated up front, 290 zeros in total, so any index with a row
     * below 58 and a column below 5 can be read without a null check.
     */
    private static int[][] opponentStats = new int[58][5];
    private static boolean loadingDone;
    private static int countdownMs;
    private static String hudLabel;
    private static String platformName;
    private static boolean flagPrimed;
    /**
     * Small literal tables of ids. They are mutable, so an element write affects every later
     * lookup.
     */
    private static int[] indexPair = { 39, 38 };
    private static int[] backMenuIds = { 41 };
    /**
     * A zero-length array rather than null, so its length is 0 and a loop over it runs no times
     * without needing a null check.
     */
    private static int[] emptyIds = new int[0];
    private static int[] codeList = { 2071, 2072 };
    private static String profileName;
    private static String defaultState;
    /**
     * Fixed capacity of 320 chars; writing at index 320 or beyond throws, so any text placed in it
     * has to fit in that length.
     */
    private static char[] charBuffer = new char[320];
    /**
     * Computed once through GameCanvas.scaleCoord(-225) when the class loads, while textXA and
     * textXB start at zero.
     */
    private static int baseX = GameCanvas.scaleCoord(-225);
    private static int textXA = 0;
    private static int textXB = 0;
    private static int retryCount;
    private static boolean fuelWarn;
    private static int startIndex;
    private static boolean isMuted;
    private static int frameCounter3;
    private static boolean paused;
    private static boolean inPlayMode;
    private static int cursorSide;
    private static int itemStepX;
    private static int dragThreshold;
    private static int columnCounter;
    private static int layoutMode;
    private static int layoutPad;
    private static int rowRemain;
    private static int[] linkTable;
    private static short[] fontWidths;
    private static short[] itemAttrs;
    private static short[] fontHeights;
    /**
     * Nineteen string keys. The first ten are base track keys. The next nine repeat the first nine
     * in the same order with a _RACE suffix but leave out FIORANO, so for index i from 10 to 18
     * the entry pairs with entry i - 10, and index 9 has no race counterpart.
     */
    private static String[] trackNames = { "TRACK_PARIS", "TRACK_MOSCOW", "TRACK_MONACO_VILLE", "TRACK_ABU_DHABI",
            "TRACK_TOKYO", "TRACK_BEVERLY_HILL", "TRACK_MIAMI", "TRACK_HONGKONG", "TRACK_SYDNEY", "TRACK_FIORANO",
            "TRACK_PARIS_RACE", "TRACK_MOSCOW_RACE", "TRACK_MONACO_VILLE_RACE", "TRACK_ABU_DHABI_RACE",
            "TRACK_TOKYO_RACE", "TRACK_BEVERLY_HILL_RACE", "TRACK_MIAMI_RACE", "TRACK_HONGKONG_RACE",
            "TRACK_SYDNEY_RACE" };
    /**
     * The explicit zero here and on the nearby fields matches the default and is applied once, at
     * class initialisation.
     */
    private static int spawnCount = 0;
    private static short[] iconTable;
    private static boolean gearFlag;
    private static boolean hardMode;
    private static int iconBase;
    private static boolean autoPlay;
    private static boolean cursorDrawn = false;
    private static int animFrame = 0;
    /**
     * Final and set once through MathUtil.toTicks(700), so unlike startDelay and levelLimit it
     * never changes after class load.
     */
    private static final int resetDelay = MathUtil.toTicks(700);
    private static int chainCount;
    private static int currentSlot = 0;
    /**
     * barWidths and rowSpans each hold three zeroed ints, indices 0 to 2.
     */
    private static int[] barWidths = new int[3];
    private static int[] rowSpans = new int[3];
    private static boolean holding = false;
    private static boolean autoPlay2 = false;
    private static int[][] comboTable;
    private static int lastEvent;
    private static boolean forcedMove = false;
    /**
     * Starts at -1 rather than zero, so its first value cannot match index 0.
     */
    private static int lastHovered = -1;
    private static byte[][] graphicsA;
    private static byte[][] graphicsB;
    private static byte[][] frameData2;
    private static byte[][] carNames;
    private static boolean coinsAwarded = false;
    private static boolean isFinished = false;
    private static int itemCount;
    private static int cursorIndex2;
    private static boolean isConfirming;
    private static int pageIndex = 0;
    private static int pageCount;
    /**
     * Seven text ids. The extended list holds the same ids in the same order with 2236 inserted at
     * index 3, and the short list drops 2057. So 2050 sits at index 3 here, at 4 in the extended
     * list and at 2 in the short list, and an index taken from one list names a different id in
     * another.
     */
    private static int[] menuTextIds = { 2238, 2049, 2057, 2050, 2051, 2058, 2062 };
    private static int[] menuTextIdsExtended = { 2238, 2049, 2057, 2236, 2050, 2051, 2058, 2062 };
    private static int[] menuTextIdsShort = { 2238, 2049, 2050, 2051, 2058, 2062 };
    private static int lastKey;
    private static boolean isAdvanced = false;
    /**
     * Four text ids; 2051 also appears in all three main menu lists.
     */
    private static int[] subMenuTextIds = { 2234, 2235, 2064, 2051 };
    private static String effectName;
    private static String statusText;
    static int baseScore;
    static int columnCount2;
    private static int hitCount2;
    static int elapsedTime;
    static int tickCount;
    private static int leftBonus;
    private static int rightBonus;
    static int penalty;
    static int fuel;
    static int lapTotal;
    private static int roundScore;
    private static int slot1Level;
    private static int chainBonus;
    private static int slot4Level;
    private static int shieldBonus;
    private static int deltaScore;
    private static int slot6Level;
    private static int bonusLeft;
    private static int bonusRight;
    private static int damageTotal;
    private static int rewardTotal;
    private static int clearBonus;
    private static int partialScore;
    private static int slot13Level;
    private static boolean[] stageFlags2;
    private static int coinCount2;
    private static int cashCount;
    private static int currentPitch;
    private static boolean pendingRedraw;
    private static boolean firstFrame;
    private static int remainingBudget;
    private static int budgetA;
    private static int budgetB;
    private static int currentSlot3;
    private static int difficulty2;
    private static int moneySpent;
    private static int pageOffset;
    private static int filledMaskA;
    private static int filledMaskB;
    private static int animFrame2;
    private static boolean toggleFlag;
    private static int subState;
    private static int visibleLines;
    private static int lineCount;
    private static int scrollY;
    private static int contentTop;
    private static int textStyle;
    private static int contentHeight;
    private static int scrollDirection;
    private static int imageOffset;
    private static int maxBudget;
    private static int budgetSpent;
    private static int counter;
    private static boolean finishFlag;
    private static int cooldown2;
    private static int endTimer;
    private static int countdownReset;
    private static int countdownTicks;
    private static int barValue;
    private static int barMax;
    private static int targetRpm;
    private static int gearScore;
    private static int gearIndex;
    private static boolean isBusy;
    private static int[] itemCosts;
    private static int[] bonusIds;
    private static byte[] indexTableBytes;
    private static int[] rowLimits;
    private static int[] columnPositions;
    private static byte[] purchaseData;
    private static byte[] markFlags;
    private static int curBlock;
    private static int columnOffset;
    private static int columnCount;
    private static int pendingScore;
    private static int hotItem;
    private static short[] tileData2;
    private static int gearState;
    private static int pageIndex2;
    private static int[] cellValues;
    private static int[][] animFrames2;
    private static int colIndex;
    private static int colIndex2;
    private static int cashPrice;
    private static int coinPrice;
    private static boolean gameOver;
    private static int bonusCount;
    private static boolean flagA;
    private static boolean flagB;
    private static boolean flagC;
    private static boolean flagA2;
    private static boolean advanced;
    private static int itemCount2;
    private static int categoryIndex;
    private static int itemIndex;
    private static int hasItems2;
    private static int[][] categoryItems;
    private static byte[][] assetBlobs;
    private static int[][] altGrid;
    private static int[][] altPriceTable;
    private static boolean drawn;
    private static boolean crashFlag;
    private static int mode2;
    private static int priceColumn;
    private static String currencyName;
    private static int[] batchA;
    private static int[] batchB;
    /**
     * Final array references can never be reassigned, but their elements can still be written.
     */
    private static final int[] batchC;
    private static final int[] batchD;
    private static String[] formatTokens;
    private static String[] labelKeysB;
    private static boolean hasWon;
    /**
     * StringBuffer methods are synchronized; outputBuffer, textBuffer and logBuffer are three
     * separate buffers.
     */
    private static StringBuffer outputBuffer;
    private static int defaultCommand;
    static boolean debugMode;
    private static boolean brakeLight;
    private static int iapTestMode;
    private static boolean fadeIn;
    private static boolean engineFlag;
    private static int cashLabelId;
    private static int coinLabelId;
    private static int startX;
    private static int startY;
    private static int anchorX;
    private static int anchorY;
    private static int labelBaseX;
    private static int laneOffset;
    private static int frameCounter5;
    private static int direction;
    private static boolean fireKey;
    private static int restDelay;
    private static int moveDelay;
    private static int pauseDelay;
    private static int spinA;
    private static int spinB;
    private static int timeout;
    private static boolean clipEnabled;
    private static int lastTime;
    private static int lastRowIndex;
    private static int frameTimer;
    private static boolean menuRight;
    private static int[] aliasTable;
    private static int[][] noteGrid;
    private static int[] moveTable;
    private static int panelOffsetY;
    private static int[] alternateMap;
    private static int[] angleTable;
    private static int[][][] frameLayouts;
    static boolean nearFinish;
    private static int rowWidth;
    static int rotationAngle;
    private static int normAngle;
    public static boolean isReversed;
    public static boolean eventFlag;
    private static boolean brakeKey;
    public static int score2;
    private static boolean hasHighlight;
    private static boolean dirty2;
    private static int pickIndex;
    private static int pickX;
    private static int pickY;
    private static int pickZ;
    private static int pickW;
    private static int pickV;
    private static int cullDepth;
    static int pitTimer;
    private static int[] rewardCounts;
    private static boolean active;
    private static int[][] durationGrid;
    private static boolean cancelKey;
    private static boolean chaseFlag;
    private static int focusIndex;
    private static short[][] faceTable;
    private static int[][] cellTable;
    private static int[][][] recordCurves;
    private static int maxPower;
    private static int maxGrip;
    private static int maxSpan;
    private static int bonusValue;
    /**
     * Public, so any class can read the array or replace it outright.
     */
    public static Image[] images;
    private static Animation mainView;
    private static long lastPrice;
    private static int gameMode;
    private static String[] names;
    private static boolean boostFlag;
    private static int enemyCount;
    private static int[] checkpointTimes;
    private static int lastIndex;
    private static int[] pool;
    private static int[] frameCounts;
    private static int[][][] frameData;
    private static int[] colorRamp;
    private static int colorRampSteps;
    /**
     * These static finals have no initializer here, so the language requires each to be assigned
     * exactly once during class initialisation and never changed after.
     */
    static final int maxLaps;
    static final int maxLevel;
    static final int highlightRowA;
    static final int highlightRowB;
    static final int highlightRowC;
    static final int KEY_DOWN;
    static final int KEY_FIRE;
    static final int endDelay;
    static final int keyFire;
    static final int colCount;
    static final int TYPE_U8;
    static final int TYPE_S8;
    static final int TYPE_S16;
    static final int TYPE_S32;
    static final int MAX_LIVES;
    static final int MAX_SHOTS;
    static final int CHECK_START;
    static final int CHECK_END;
    static final int stageWidth;
    static int[][] tileRows;
    static final int stageHeight;
    static final int stageDepth;
    static final int stageMode;
    static final int stageFlags;
    static int[] palette;
    private static int volLow;
    private static int volMid;
    private static int volHigh;
    private static int volSoft;
    private static int volMute;
    private static int fadeRate;
    /**
     * The final reference always points to the same array, but its elements remain writable.
     */
    static final int[] soundIds;
    static int levelCount;
    private static int volumeLevel;
    private static int volumeStep;
    private static int soundIndex;
    private static int soundCount;
    private static int volumeTarget;
    private static int imageWidth;
    private static int imageHeight;
    private static int[] rowValues;
    private static int[] entityData;
    private static String currentName;
    private static int[] itemCodes;
    private static int listY2;
    private static int[] choiceSlots;
    private static boolean pointerActive;
    private static int delayLimit2;
    private static int cursorX2;
    private static int currentLap;
    public static int difficulty;
    public static int levelHeight;
    public static int hitCount;
    static int killCount;
    static int coinCount;
    private static int idleTimer;
    static int bossHealth;
    static int energy;
    static int ammo;
    static int bombs;
    static int keys;
    static int gems;
    private static boolean levelChanged;
    private static int exitCode;
    private static int penaltyTimer;
    private static boolean lapStarted;
    private static int menuIndex;
    private static int nitroCounter;
    private static int nitroSaved;
    private static int nitroMax;
    /**
     * Elements are long, unlike the int bestLapTime and minLapTime, so moving a value from here
     * into those fields needs a narrowing cast that drops the upper 32 bits.
     */
    private static long[] lapTimes;
    private static int[] gaps;
    static int sectionIndex;
    private static int[] cooldowns;
    private static boolean rotating;
    private static StringBuffer textBuffer;
    private static boolean animActive;
    private static int warnTimer;
    private static int phaseTimer;
    private static int gearWindow;
    private static int lapCounter;
    private static int carsAhead;
    private static int racerIndex;
    private static short[][] bgTiles;
    private static int segmentIndex;
    private static int pathIndex;
    private static boolean confirmed;
    private static boolean cursorVisible;
    private static int[] spawnOrder;
    private static boolean lineShown;
    private static String headerText;
    private static String labelText;
    private static String menuTextB;
    private static String label;
    private static String colonText;
    private static String okLabel;
    private static String cancelLabel;
    private static String lastTitle;
    private static int stepCount;
    private static int stepLimit;
    private static int slideLen;
    private static int sinkLen;
    private static int cellDelay;
    private static int barMax2;
    /**
     * A private final, so its single value is visible only inside this class.
     */
    private static final int moveDelay2;
    private static int remainDelay;
    private static int animLeft;
    private static int animKind;
    private static int offsetX;
    private static int offsetY;
    private static int[] orderList;
    private static int freeSlots;
    private static int freeCount;
    private static int pendingDraw2;
    private static int fadeLeft;
    private static int hintCount;
    private static int tempCount;
    private static final int fxLevel;
    private static final int flags2;
    private static int screenState2;
    private static int animStart;
    private static int lastScore;
    private static int boostLeft;
    private static int cameraHeight;
    private static int labelX;
    private static int labelTopY;
    private static int rowStart;
    private static int labelBottomY;
    private static int cursorX3;
    private static int cursorY;
    private static int timerBase;
    private static int barWidth;
    private static int listY;
    private static int delayLimit;
    private static int cursorX;
    static boolean bossActive;
    private static int pendingCount;
    private static int displayedValue;
    private static int ringIndex;
    private static int pendingDraw;
    static int dashCount;
    static int timer;
    static int sectionCount;
    private static int stepTotal;
    static int zoneIndex;
    private static int lastCell;
    private static int fadeLevel;
    private static boolean exitRequested;
    private static boolean busy;
    /**
     * maxValue and maxFrames are private finals, assigned once and readable only here.
     */
    private static final int maxValue;
    private static final int maxFrames;
    private static int transitionType;
    private static int transitionProgress;
    private static String titleText;
    static int screenParam;
    private static int overlayHeight;
    private static int barMaxB;
    private static short[] carMask;
    static int screenState;
    private static int outX;
    private static int outIndex;
    private static int tempPos;
    private static int tempSpeed;
    private static short[] menuRecords;
    private static short[] itemNameTable;
    private static short[] menuRecordsB;
    private static short[] compactCodes;
    private static boolean colorSelected;
    private static short[] codesA;
    private static short[] codesB;
    private static boolean altMode;
    private static short[] codesC;
    private static short[] codesD;
    static boolean quitRequested;
    private static boolean dirty;
    static int fallbackValue;
    private static String resourcePath;
    private static Sprite[] fonts;
    static Sprite[] sprites;
    static Sprite[] obstacles;
    private static int[] obstacleCount;
    private static String helpText;
    private static boolean needsRedraw;
    static int focalLength;
    static int cameraTilt;
    static int rowIndex;
    private static int lastRow;
    static int cameraPan;
    private static int bankAngle;
    private static int playerLane;
    private static int finishLine;
    private static int distance;
    private static int depthLimit;
    static int horizonOffset;
    static int baseAngle;
    static int mapHeight;
    static int horizonY;
    private static int leftBound;
    static int cameraOffset;
    static int currentLevel;
    static int[] rowOffsets;
    private static int[] bankTable;
    static int stageIndex;
    private static String levelName;
    private static String dateText;
    private static int[] colorTable;
    private static int[][] gridA;
    private static Image[] roadImages;
    private static int cameraDepth;
    private static int fadeStart;
    private static Image[] carImages;
    static int laneWidth;
    static int slopeB;
    /**
     * A byte, so any value stored in it must stay between -128 and 127.
     */
    static byte bankLevels;
    private static short[] blendTable;
    static int bankStep;
    static int columns;
    private static int spriteCount;
    static int columns2;
    static int[] blockFlags;
    static boolean[] flags;
    static int[] laneOffsets;
    static byte[] flagBytes;
    private static int[] colorIndex;
    private static int[] spriteStates;
    static int[] hitMap;
    static boolean[] visited;
    private static int[] slotOrder;
    static int cameraBase;
    static int lapCount;
    private static int[][] frameOffsetX;
    private static int[][] frameOffsetY;
    private static int[][] frameDuration;
    private static int[][] carStats;
    private static int[][] carBases;
    private static int[][] carPerformance;
    private static int[][] frameAnchorX;
    private static int[][] sectorBuffer;
    private static int[][] frameDelay;
    private static int[][] boardCounts;
    private static int tileStep;
    /**
     * Jagged three-level arrays such as this one are null at every level until each level is
     * allocated, so indexing an inner level before it is created throws NullPointerException.
     */
    private static int[][][] frameAttributes;
    private static int[][][] frameHitBoxes;
    private static int[][] frameHitCounts;
    private static int[][][] frameRects;
    private static int[][] frameRectCounts;
    private static int[][][] frameLinks;
    private static int[][] frameLinkCounts;
    private static int[][][] frameSlots;
    static int[] lineIds;
    static int[] cellOrder;
    static int[] depths;
    static int[] height;
    static int[] colorTable2;
    static int[] sectorLimits;
    static int[] angle;
    private static int[] hpA;
    private static int[] clipRight;
    private static int[] ammoA;
    private static int[] ammoB;
    private static short[] spriteWidths;
    /**
     * A two-level Racer grid whose rows and entries are null until filled.
     */
    private static Racer[][] carGrid;
    private static int endX;
    private static int[] faceColorA;
    private static int[] faceColorB;
    private static int[] gridX;
    private static int[] gridY;
    private static int[] edgeColors;
    private static int[] edgeWidths;
    private static int endY;
    private static int[] counts;
    private static short[][][] blockData;
    static short[][] frameIndex;
    private static short[][][] animData;
    private static int[][][] faceParams;
    private static boolean[] keyPressed;
    private static int posBase;
    private static int[] bgOffsets;
    private static int[][] pathPoints;
    private static byte[] byteKeyMap;
    private static int dropDelay;
    private static int[] cosTable;
    private static int[] gridD;
    private static int[] cellHeights;
    private static int trailCount;
    private static byte[] soundBuffer;
    private static short[] colliders;
    static int[] cellFlags;
    static short[] cellShapes;
    private static short[] accumulatorValues;
    private static short[] paramsC;
    private static byte[] carShapes;
    private static byte[] flipY;
    static int[] ammo2;
    static byte[] explosion;
    private static int qualityLevel;
    static int sceneBaseX;
    private static int pointerX;
    private static int pointerY;
    private static int bgTop;
    private static int startAngle;
    private static int endAngle;
    private static int maxSpeed;
    private static int minSpeed;
    private static int lastSave;
    private static int dragX;
    private static int baseAngle2;
    private static int dragStart;
    private static int rank;
    private static int ranking;
    private static int rankLimit;
    private static int[] currentValues;
    private static int[][] spawnTable;
    private static int cameraDist;
    private static int cameraX;
    private static int cameraY;
    private static int cameraZ;
    /**
     * player, cars and boxes are static Racer references shared by every reader of the class.
     */
    static Racer player;
    static Racer[] cars;
    private static Racer[] boxes;
    private static int activeLayer;
    private static int bgLayer;
    private static int fgLayer;
    private static int hudLayer;
    static int playerRoad;
    static boolean hintShown;
    private static boolean bossFlag;
    private static int rangeStart;
    private static int rangeEnd;
    private static boolean canRetry;
    static int frameDelta;
    static int frameTicks;
    private static boolean[] frameLoaded;
    private static boolean[] itemDone;
    private static boolean[] stageUnlocked;
    static int[] lineBuffer;
    static Image carImage;
    static Sprite currentSprite;
    private static int[] racerPositions;
    static int difficultyPercent;
    private static int timerStart;
    private static int lastTimerValue;
    /**
     * Held as a long, so values beyond the int limit of 2147483647 fit without overflow.
     */
    private static long seedTime;
    private static boolean playChecked;
    private static boolean iconSent;
    private static int engineNote;
    private static int pendingLen;
    private static int actorIndex;
    private static int pendingDx;
    private static int pendingDy;
    private static int pendingSign;
    private static int pendingMax;
    private static int cameraOffset2;
    private static int penY;
    private static int baseY;
    static boolean introDone;
    private static boolean layerSwapped;
    private static int[] lapMarks;
    private static int[] lapHistory;
    private static int bestLapTime;
    private static boolean swapPending;
    private static int lapTimeIndex;
    private static int minLapTime;
    private static boolean inSpecialScreen;
    /**
     * A static field holding a GameScreen, so one instance is reachable from the shared state no
     * matter which object reads it.
     */
    private static GameScreen parentScreen;
    private static int sideIndex;
    private static int sideOffset;
    private static int sideLimit;
    private static int[][] slopeTable;
    private static short[][] bgA;
    private static byte[] bgB;
    private static int fogTopEdge;
    private static int fogBottomEdge;
    private static int tempX;
    private static int tempY;
    private static boolean pendingResume;
    private static boolean resetRequested;
    /**
     * timeStamp, lastSaveTime, lastLoadTime and lastSyncTime are longs, so values beyond the int
     * range fit without wrapping.
     */
    private static long timeStamp;
    private static boolean saveDirty;
    private static long lastSaveTime;
    private static long lastLoadTime;
    private static long lastSyncTime;
    private static boolean soundToggle;
    private static int limitIndex;
    private static int[] limits;
    public static int[] counters3;
    private static int[] costs;
    private static int costIndex;
    private static short[][] scriptTable;
    private static int scriptIndex;
    private static int scriptPos;
    private static boolean firstRun;
    private static int prevOffset;
    private static int prevLeft;
    private static int prevRight;
    private static boolean waitedLong;
    private static int waitTicks;
    static int mode;
    private static int timeScale;
    private static int initAngle;
    private static int drawSpeed;
    private static boolean selectPending;
    private static int[][] gridBonus;
    private static int[] difficultyScale;
    private static boolean warned;
    private static int gearMax;
    private static boolean stepEntered;
    private static int pressCount;
    private static int delay;
    private static boolean pressHandled;
    private static int frames;
    private static int hits;
    private static int maxStreak;
    private static boolean pendingWarn;
    private static boolean hasItems;
    private static Animation overlayAnim;
    static boolean carrying;
    static int savedCoins;
    static boolean dead;
    private static int animFrame4;
    private static int needleMax;
    private static int animState;
    private static int inputBits;
    private static int animCount;
    private static String inputText;
    private static String buyButtonLabel;
    private static int fastMode;
    private static short[] pointerPos;
    private static int selectCount;
    private static int selectX;
    private static int selectY;
    private static int selectW;
    private static int selectH;
    private static int creditCount;
    private static int creditValue;
    private static short[] hudRows;
    private static int repairIndex;
    private static int repairStep;
    private static int repairLimit;
    private static boolean hasAnchor;
    private static int duration;
    private static String hintText;
    private static int prevPieceId;
    private static int frameNumber;
    private static int runId;
    private static int runStep;
    private static int pulseRate;
    private static boolean pendingUpdate;
    private static boolean slowMode;
    private static int boxY;
    private static int nextX;
    private static int sendIndex;
    private static int textWidth;
    private static int shareState;
    private static int warnIndex;
    private static int memoryLimit;
    private static int readTime;
    private static int readCount;
    private static int gameIndex;
    private static int cameraMax;
    private static short[][] hudTiles;
    private static int cameraTarget;
    private static byte[] alphaBuffer;
    private static Image backImage;
    /**
     * backGraphics and backImage are separate fields, so one can be reassigned without the other
     * changing.
     */
    private static Graphics backGraphics;
    private static boolean pendingRestart;
    private static boolean resetFlag;
    private static int pageMode;
    private static boolean isDrawn;
    private static String[] stringTable;
    private static boolean stringsDirty;
    private static short[][][] screenLayouts;
    private static short[] cursorSprite;
    private static boolean hasCursorExt;
    /**
     * These are shorts, so an int assigned into them needs a cast that keeps only the low 16 bits;
     * for example 40000 becomes -25536.
     */
    private static short animX;
    private static short animY;
    private static short animAlpha;
    private static short animTint;
    private static short animScaleX;
    private static short animScaleY;
    private static short animSpeed;
    private static int countIndex;
    /**
     * A short, holding -32768 to 32767; going past 32767 wraps to the negative end.
     */
    private static short animFrame3;
    private static String[][] screenTexts;
    private static boolean hasPendingRedraw;
    private static int itemIndex2;
    private static byte[] cmdBytes11;
    private static byte[] cmdBytes21;
    private static byte[] cmdBytes31;
    private static byte[] cmdBytes41;
    private static byte[] cmdBytes100;
    private static int spriteSet;
    private static int frameCount2;
    private static int selectedIndex;
    private static byte[][] spriteBlobs;
    private static byte[] currentBlob;
    private static int blobPos;
    private static short[] animTargets;
    private static short animState2;
    private static int[] cacheA;
    private static int[] cacheB;
    private static int[] cacheC;
    private static byte[] sourceBytes;
    private static short[] animXs;
    private static short[] animYs;
    private static short[] alpha;
    private static short[] animTints;
    private static short[] animScaleXs;
    private static short[] animScaleYs;
    private static short[] animSpeeds;
    private static short[] animFrames;
    private static int[] argOffsets;
    private static short[] argBuffer;
    private static int tempIndex;
    private static short[] resultBuffer;
    private static short targetSprite;
    private static boolean dirtyScreen;
    private static int pairValue;
    private static int pairLimit;
    private static int[] cellHp;
    private static short[] levelThresholds;
    private static short[] levelBonuses;
    private static int defenseX;
    private static int defenseY;
    private static boolean attractMode;
    private static int useTime;
    private static int continueY;
    public static int buttonX;
    public static int buttonY;
    public static int buttonW;
    private static int buttonH;
    private static int lifeMax;
    private static int historyMax;
    private static boolean dirty3;
    private static int landAngle;
    private static int paintOffset;
    /**
     * queueHead and queueSize are plain ints next to eventQueue; none of the three changes unless
     * code assigns it.
     */
    private static int[] eventQueue;
    private static int queueHead;
    private static int queueSize;
    private static boolean pendingFlush;
    private static boolean idleFlag;
    private static boolean readyFlag;
    private static int[] statBases;
    private static int[] timerKind;
    private static int[] timerIcon;
    private static int[] timerValue;
    private static int[] timerElapsed;
    private static int[] iconMap;
    private static int[][] recordTable;
    private static byte[][] bestStats;
    private static boolean confirmOpen;
    private static int firedCount;
    private static int[] counters;
    private static boolean taskListening;
    private static int[] counters2;
    private static boolean exitPending;
    private static int category;
    private static boolean teamChanged;
    private static int rowCount2;
    private static String[] codeStrings;
    private static boolean leftHeld;
    private static boolean allCleared;
    private static boolean rightHeld;
    private static boolean leftRequested;
    /**
     * Another separate StringBuffer, independent of outputBuffer and textBuffer.
     */
    private static StringBuffer logBuffer;
    private static int readOffset;
    /**
     * Like readOffset above, it starts at zero until assigned.
     */
    private static int byteOrder;
}
