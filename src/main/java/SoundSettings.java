/*
 * Holds nearly all of the program's state as static fields on one full-screen canvas: graphics
 * handles, key and menu state, career and shop values, track and geometry tables, audio tables and
 * HUD layouts. The static initializer runs once at class load and fills the fixed lookup tables
 * and starting flags. The constructor then resets the per-session event and cursor fields and
 * calls setState(1). hideNotify pauses the canvas once when it leaves the screen. Because almost
 * every field is static, all instances and all package code see and change one shared copy.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * FullCanvas gives a canvas that covers the whole screen with no command area. Runnable means an
 * instance can be passed to a Thread, which will then call this class's run method.
 */
public final class SoundSettings extends FullCanvas implements Runnable {
    /**
     * These eight int buffers start null. Neither the static initializer nor the constructor
     * allocates them, so any read before they are assigned throws NullPointerException.
     */
    private static int[] xBuffer;
    private static int[] yBuffer;
    private static int[] zBuffer;
    private static int[] colorBuffer;
    private static int[] depthBuffer;
    private static int[][] polygonBuffer;
    private static int[] indexBuffer;
    private static int[] orderBuffer;
    /**
     * Field initializers such as this one run in textual order before the static block below, so
     * lives is already 3 when that block starts.
     */
    private static int lives = 3;
    private static int[][] vertexTable;
    /**
     * actorCount starts at 5 through its field initializer, not through the static block.
     */
    private static int actorCount = 5;
    private static int[][] actorResourceIds;
    private static int[][] mapFlags;
    private static int[] offsetX;
    private static int[] hitCounts;
    private static int[] frameTimers;
    /**
     * screenGraphics and backBuffer have package access, so other classes in the package can read
     * or replace them directly. All three graphics handles start null.
     */
    static Graphics screenGraphics = null;
    static Graphics backBuffer = null;
    private static DirectGraphics directGraphics = null;
    /**
     * A static long that defaults to 0 until assigned.
     */
    private static long animTime;
    /**
     * Every constructor call replaces dataBytes with a new 15-byte array. Any code still holding
     * the earlier array keeps that old copy.
     */
    static byte[] dataBytes;
    private static byte[] byteBuffer;
    private static byte[] flags2;
    private static boolean confirmPressed;
    private static boolean paused;
    /**
     * Acts as hideNotify's latch: once it is true, further hideNotify calls return at once.
     */
    private static boolean paused2 = false;
    private static long frameTimer;
    /**
     * Starts false explicitly, which matches the Java default for a boolean.
     */
    private static boolean loaded = false;
    private static int frameCount = 0;
    private static int frameCounter = 0;
    /**
     * keyState is a 64-bit long, so up to 64 separate bit flags fit in it.
     */
    private static long lastInputTime = 0L;
    private static long keyState = 0L;
    private static int lastKey;
    private static int cursorY;
    private static int nextState;
    private static int heldKey;
    /**
     * Declared as a byte, so it can only hold values from -128 to 127.
     */
    private static byte currentState;
    private static boolean needsRedraw2;
    private static boolean forceRedraw;
    static int frameDelta;
    private static Graphics offscreenGraphics;
    private static Image logoImage;
    private static Graphics hudGraphics = null;
    private static long elapsedMillis;
    private static Image bufferImage;
    private static Image overlayImage;
    private static Image panelImage;
    private static String infoText;
    private static int[] cursorStack;
    private static boolean menuActive2;
    private static boolean[] flags;
    private static int[] counters;
    private static int stackDepth;
    private static int countdownTicks;
    private static byte[] saveBuffer;
    static int gameMode;
    /**
     * Three ints, all zero when the class loads.
     */
    private static int[] lastScores = new int[3];
    private static int menuSize;
    private static boolean loaded2;
    static boolean gameOver;
    static int[] carStats;
    private static String creditText;
    private static int careerWins;
    private static int careerLosses;
    private static int menuCount;
    private static boolean soundOn;
    private static byte currentMode;
    private static int cursorPos;
    private static int rowIndex;
    private static byte[][][] eventData;
    private static int[][][] eventTable;
    private static int accumTime;
    private static int[] cycleSteps;
    private static int animTimer = 0;
    /**
     * Starts at -1 rather than at the default 0, so a first comparison against any non-negative
     * value fails.
     */
    private static int animPhase = -1;
    private static boolean sfxReady;
    private static boolean hasVariantB;
    static boolean hardMode;
    static int difficulty2;
    /**
     * True only until some code clears it, because class loading sets it just once.
     */
    private static boolean firstRun = true;
    private static int carryOver;
    private static int availableUnits;
    /**
     * Starts at 1 even though byte fields default to 0.
     */
    private static byte difficulty3 = 1;
    static int crowdNoise;
    static int canvasHeight;
    private static long startTime;
    static int difficulty4;
    private static int cameraZoom;
    private static int angleTicks;
    static Actor2[] sprites;
    private static Actor2[] panels;
    private static byte[][] animFrames;
    private static Image[][] tileImages;
    private static int fadeStep;
    private static Image backgroundImage;
    private static Graphics flashGraphics;
    private static int lapIndex;
    static int coinCount;
    static Actor2[] bgLayers;
    private static Actor2 focusLayer;
    private static int selectIndex;
    private static boolean dirtyFlag;
    private static short[][] shapeTable;
    private static short[][] carFaces;
    private static String statusText;
    static int horizonY;
    private static int cameraHeight;
    private static int cameraX;
    static int activeSlot;
    private static int angleOffset;
    private static int hudY2;
    private static int fuelLevel;
    private static int boostTimer;
    private static int bonusTimer2;
    private static int brakeTimer;
    static int bonus;
    static int lineCount2;
    static int blockCount;
    static int checkpointCount;
    private static int[] cellTypes;
    private static Image hudImage2;
    private static int cellSize;
    private static int cameraZ;
    private static int colorFg;
    private static int colorBorder;
    private static int chaseDistance;
    private static int countA;
    private static int colorShadow;
    private static int colorText;
    static int halfWidth;
    static int gearIndex;
    static byte dashLength;
    static int clutchState;
    static int brakeForce;
    private static int bitCount;
    private static int shiftCount;
    static int driftAmount;
    static int[] pitLaneX;
    static int[] cosTable;
    static byte[] rawData;
    static int lapCount;
    private static int rainLevel;
    private static byte[] byteTable;
    private static short[][][] shapeGroups;
    static short[][] sprites2;
    private static int arcCount;
    private static int[] arcIds;
    private static int[][] arcColors;
    private static byte[] bodyTable;
    private static short[][] bodyShapes;
    static short[][] edgeB;
    private static int[] nodeX;
    static int[] nodeY;
    private static int linkCount;
    static int[] linkStart;
    private static int[] linkEnd;
    private static int[] linkFlags;
    private static int cellCount;
    static byte[] audioSamples;
    static short[] audioFreqs;
    private static byte[] audioVolumes;
    private static short[] pendingIds;
    private static short[] pendingExtra;
    static short[] cellLinks;
    static byte[] cellFlags;
    static int[] gridIndices;
    static int[] edgeIndices;
    static int[] pathZ;
    static int[] faceIndices;
    static int[] lineB;
    static int[] lineC;
    static int[] lineD;
    static int[] depthKeys;
    private static int[] cacheG;
    private static int[] cacheH;
    private static int[] cacheI;
    private static int[] bottomBounds;
    private static short[] gearRatios;
    private static Actor3[][] actorGrid;
    private static short[] edgeIndex;
    private static Actor3[][] dashSprites;
    private static int roadBottom;
    private static int[] laneOffsets;
    private static int[] laneSpeeds;
    private static int[] laneDirs;
    private static int dragCoefficient;
    private static int liftCoefficient;
    private static int bonusTimer;
    private static int fruitCount;
    private static int[] fruitColors;
    private static short[] frameIndexA;
    private static short[] frameIndexB;
    private static int colorPrimary;
    private static int colorSecondary;
    private static int colorTertiary;
    private static int colorQuaternary;
    private static int[] hudX;
    private static int[] hudY;
    private static int[] hudOffset;
    private static int lapTimer;
    private static int activeIndex;
    static Actor3 player;
    static Actor3 activeMenuItem;
    private static Actor3[] activeEntities;
    static int currentPlace;
    private static int elapsedMs;
    static int highlightIndex;
    static int lapLimit;
    /**
     * Fixed at five rows of two ints, all zero. Any index of 5 or more, or a second index of 2 or
     * more, throws ArrayIndexOutOfBoundsException.
     */
    private static int[][] buttonRects = new int[5][2];
    private static int buttonCount;
    private static int buttonHover;
    private static boolean dialogOpen;
    static int bonusMs;
    private static Image titleImage;
    private static int msgRow;
    private static boolean hasBoss;
    private static boolean creditsVisible;
    private static int[] keyCodes;
    private static boolean hasAltMenu;
    private static char[] glyphChars;
    private static boolean[] dirtyFlags;
    private static boolean fontReady;
    private static int fontWidth;
    private static int fontHeight;
    private static int[][] colorTable2;
    static int colorIndex;
    private static boolean gaugeFull;
    private static String messageText;
    private static long messageTime;
    private static int messageId;
    private static String pendingMessage;
    private static boolean messagePending;
    private static boolean pauseRequested;
    /**
     * exitRequested and distance are the only public static fields, so code outside the package
     * can read and write them directly.
     */
    public static boolean exitRequested;
    private static boolean skipRequested;
    private static boolean backRequested;
    private static boolean selectRequested;
    private static boolean refreshRequested;
    /**
     * Unlike the static fields, titleText through scrollStep and backgroundImage2 belong to each
     * instance and are set whenever one is constructed.
     */
    private String titleText = "";
    private String subtitleText = "";
    private int focusIndex = 0;
    private int line2Height = 0;
    private int scrollLimit = 0;
    /**
     * With no initializer, scrollStep starts at 0 in every new instance.
     */
    private int scrollStep;
    private static boolean dialogShown;
    private Image backgroundImage2 = null;
    static boolean hasSaveData;
    private static int saveSlot;
    private static int animPhase2;
    private static boolean menuClosed;
    private static int deathCount;
    private static boolean hasWeapon;
    private static boolean hasArmor;
    private static boolean inMenu;
    private static int[][][] trackData;
    private static int[][] frameCounts;
    private static int[] fillPalette;
    private static int[] altShapeTypes;
    private static int[] particleX;
    private static int[] particleY;
    private static byte[] bodyAlpha;
    private static byte[] particleDirX;
    private static byte[] glassAlpha;
    private static int bodyTint;
    private static int lastSegment;
    private static int glassTint;
    private static int difficulty;
    private static int activeCount;
    private static byte[] levelUnlockCosts;
    private static int careerMoney;
    private static int carWear;
    private static int carTuning;
    private static int careerStage;
    private static int nextIndex;
    private static long startTimeMillis;
    private static long bestTime;
    static int statusCode;
    private static int[][] bonusTable;
    private static int eventIndex;
    private static boolean gameStarted;
    private static boolean trackLoaded;
    private static int eventPhase;
    private static int elapsed;
    private static int bonusType;
    private static int bonusIndex;
    private static int bonusCount;
    private static int eventTrigger;
    private static int eventPriority;
    private static int bonusRow;
    private static String descriptionText;
    private static String footerText;
    private static int[] bonusHits;
    private static int bonusFrom;
    private static int bonusTo;
    private static int bonusSpeed;
    private static int recordFlags;
    private static int bonusScore;
    private static int recordMark;
    private static int itemIndex2;
    private static boolean imagesLoaded;
    private static Image[] iconImages;
    private static Actor2[] menuLayers;
    private static boolean recordOpen;
    private static StringBuffer textBuffer;
    private static Actor2[] currentLayers;
    private static RecordStore recordStore;
    private static int gridCols;
    private static int gridRows;
    private static int careerVersion;
    private static int[] itemTable;
    private static int[] itemSlots;
    private static int[] eventIds;
    private static int[] itemDefaults;
    private static int itemIndex;
    private static int flagsA;
    private static int completedRaces;
    private static int itemPrice;
    private static int itemOwned;
    private static int achievements;
    private static int itemCursor;
    private static String cacheKey;
    private static int carColor;
    private static int carPaint;
    private static int carModel;
    private static int bonusDisplay;
    private static int fanRating;
    private static int crashCount;
    private static int currentEventIndex;
    private static int bonusTimer3;
    private static int bonusPoints;
    private static int inputLimit;
    private static int inputMax;
    private static int careerYear;
    private static boolean lastResultWon;
    private static int dialogTextId;
    private static boolean flagN;
    private static int[] eventSlots;
    private static boolean touchEnabled;
    private static boolean enterFlag;
    private static boolean introShown;
    private static boolean autoAdvance;
    private static boolean musicPlaying;
    private static boolean hasPrevious;
    private static int cursorIndex;
    private static int[] colorTable;
    private static int[] itemTable2;
    private static int[] carList;
    private static boolean menuActive;
    private static Actor focusActor;
    private static int[] layoutA;
    private static int[] layoutB;
    private static Actor[] actors;
    private static int[] layoutC;
    private static int[] layoutD;
    private static int[] animFrames2;
    private static int[] iconCodes;
    private static int[] emptyTable;
    private static int labelIndex;
    private static int labelCount;
    private static int labelWidth;
    private static int labelHeight;
    private static int labelOffset;
    private static int labelFlags;
    private static boolean labelVisible;
    /**
     * A blank final: the static block must assign it exactly once, and it cannot change after
     * class initialization.
     */
    private static final int maxLevels;
    private static int[] animStates;
    private static long animTimer2;
    private static int activeAnim;
    private static int levelScore;
    private static int levelBonus;
    private static int centerX;
    private static int centerY;
    private static int continueCount;
    private static int continueCost;
    private static int creditCount;
    private static int creditTimer;
    private static String inputName;
    private static String footerText2;
    private static int clipCount;
    private static int effectVolume;
    private static int lc;
    private static int entryCount;
    private static int[] clipState;
    private static String[] entryTexts;
    private static int inputMode;
    private static int flagsMask;
    private static int newFlags;
    private static int optionHover;
    public static int distance;
    static int launchCount;
    static int resetCounter;
    private static int pageStart;
    private static int[] menuItemData;
    private static int[] choiceData;
    private static int currentSlot;
    private static int[] carColors;
    private static String caption;
    private static String[] carNames;
    private static int carIndex;
    private static int[] carPrices;
    private static int[] carSpeeds;
    private static int carHandling;
    private static int carDurability;
    private static int[] pageLayout;
    private static int countdown;
    /**
     * Also a blank final, so the static block gives it its only value.
     */
    private static final int bitmaskFlags;
    private static int[] freeSlots;
    private static int[] freeOptions;
    private static int menuState;
    private static int currentValue;
    private static int currentPos;
    private static int raceResult;
    private static boolean isLeftSide;
    private static int cameraMode;
    private static boolean cameraLocked;
    private static boolean cameraShake;
    private static boolean cameraFollow;
    private static int cameraX2;
    private static int cameraY;
    private static int[] cameraOffsets;
    private static int[] cameraLimits;
    private static int[] hudLayout;
    private static String[] modeNames;
    private static int[] statLimits;
    private static int cursorStart;
    private static int cursorEnd;
    private static int cursorLength;
    private static StringBuffer textBuilder;
    private static StringBuffer timeBuffer;
    private static int difficultyLevel;
    private static int columnCount;
    private static int cursorRow;
    private static int currentBit;
    private static boolean allUnlocked;
    private static boolean careerOver;
    private static int cursorCol;
    private static boolean hasLeftArrow;
    private static boolean effectsMuted;
    private static boolean showIncrease;
    private static boolean controlsInverted;
    private static boolean debugOverlay;

    static {
        // letter groups of the phone keypad keys
        char[][] keypadLetters = {{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        // The static block runs once when the class is first initialized, after all field
        // initializers. Its assignments happen top to bottom, and later lines see the values set
        // by earlier ones.
        hasBoss = true;
        creditsVisible = false;
        // This table of int codes is built once at class load. Its order and length are fixed from
        // then on, so any lookup by position depends on this exact order.
        keyCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 33, 35, 38, 37, 39, 34, 96, 180, 171, 187, 40, 41, 60,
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
        glyphChars = new char[15];
        // PNG signature, chunk tags and chunk fragments
        byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
        byte[] ihdrTag = {73, 72, 68, 82};
        byte[] plteTag = {80, 76, 84, 69};
        byte[] trnsTag = {116, 82, 78, 83};
        byte[] idatTag = {73, 68, 65, 84};
        byte[] iendTag = {73, 69, 78, 68};
        byte[] rgbaHeader = {8, 6, 0, 0, 0};
        byte[] paletteHeader = {8, 3, 0, 0, 0};
        byte[] trnsTransparent = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
        byte[] trnsOpaque = {0, 0, 0, 1, 116, 82, 78, 83, -1, 64, -26, -40, 102};
        byte[] iendChunk = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        // dirtyFlags stays null after class load, so code must assign it before indexing into it.
        dirtyFlags = null;
        byte[] indexPairs = {0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};
        fontReady = true;
        // Four rows of four ints, with all four values in a row the same. Row 0 holds only zeros.
        colorTable2 = new int[][]{{0, 0, 0, 0}, {15267864, 15267864, 15267864, 15267864},
                {16293912, 16293912, 16293912, 16293912}, {16259104, 16259104, 16259104, 16259104}};
        colorIndex = 0;
        gaugeFull = false;
        // pendingMessage and messagePending start cleared together, so no message is queued at
        // startup.
        pendingMessage = null;
        messagePending = false;
        int[] offsets = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5, 14,
                -20, 15};
        int[][] segmentGroups = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        // These request flags start false, so no pause, skip, back, select or refresh request is
        // waiting when the class loads.
        pauseRequested = false;
        skipRequested = false;
        backRequested = false;
        selectRequested = false;
        refreshRequested = false;
        dialogShown = false;
        // animPhase2 starts at 1, not at the default 0.
        animPhase2 = 1;
        menuClosed = false;
        hasWeapon = false;
        hasArmor = false;
        inMenu = false;
        // fillPalette and altShapeTypes each hold three ints, so any index into them must be 0, 1
        // or 2.
        fillPalette = new int[]{16777215, 13434879, 10092543};
        altShapeTypes = new int[]{13619151, 9408399, 12566463};
        // These five arrays all have 18 entries, so one index from 0 to 17 addresses the same slot
        // in each. The byte arrays start at 0.
        particleX = new int[18];
        particleY = new int[18];
        bodyAlpha = new byte[18];
        particleDirX = new byte[18];
        glassAlpha = new byte[18];
        difficulty = 0;
        byte[][][] levelThresholds = {{{30, 30}, {20, 20}, {10, 10}}, {{40, 40}, {60, 60}, {80, 80}},
                {{20, 20}, {30, 30}, {50, 50}}, {{20, 20}, {40, 40}, {60, 60}}, {{20, 20}, {30, 30}, {40, 40}},
                {{60, 60}, {80, 80}, {100, 100}}};
        // Twenty byte entries with the first one 0. Every value here fits in a signed byte.
        levelUnlockCosts = new byte[]{0, 10, 30, 40, 20, 60, 30, 30, 30, 50, 40, 50, 30, 40, 40, 50, 50, 50, 50, 50};
        int[] rewardSteps = {5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        // A jagged table: rows have one, three or twelve entries, and some contain -1. Any reader
        // must check each row's length before indexing past element 0.
        bonusTable = new int[][]{{2}, {5}, {7}, {37, 0, 300}, {2}, {39, 0, 300}, {150, 0, 300}, {11}, {5}, {150, 0, 300}, {2},
                {19}, {40, 89, 100, 300, 90, 139, -1, -1, 140, 179, 150, 290}, {39, 0, 300}, {2}, {43, 0, 300},
                {200, 0, 300}, {27}, {5}, {200, 0, 300}, {2}, {35},
                {40, 89, 100, 300, 90, 139, -1, -1, 140, 179, 150, 290}, {42, 0, 300}, {95, 0, 300}, {5}, {300, 0, 300},
                {95, 0, 300}};
        // imagesLoaded starts false while iconImages gets five empty slots. Every Image reference
        // in iconImages is null until loaded.
        imagesLoaded = false;
        iconImages = new Image[5];
        recordOpen = false;
        textBuffer = new StringBuffer();
        // bgLayers has not been assigned at this point, so currentLayers receives null. Because
        // this copies a reference, a later assignment to bgLayers does not change currentLayers.
        currentLayers = bgLayers;
        // gridCols and gridRows both start at 10.
        gridCols = 10;
        gridRows = 10;
        // Laid out as six records of nine ints whose first values run 0 to 5. The records end in
        // runs of -1.
        itemTable = new int[]{0, 0, 2, 20, 2, 1, -1, -1, -1, 1, 0, 0, 30, 0, 1, -1, -1, -1, 2, 0, 1, 50, 2, 1, 3, 4, -1, 3, 0,
                2, 80, -1, -1, -1, -1, -1, 4, 0, 0, 60, 3, 4, -1, -1, -1, 5, 0, 1, 90, 2, -1, -1, -1, -1};
        itemSlots = new int[]{2, 7, -1, 4, 8, -1, 0, 7, -1, 4, 8, -1, 0, -1, -1, 3, 7, -1, 3, 8, -1, 1, 7, -1, 1, 8, -1, 5, 7,
                -1, 2};
        // Laid out as twelve records of six ints. The fourth and fifth values in each record fall
        // between 410 and 417.
        eventIds = new int[]{1, 2, 1, 415, 410, 4, 1, 5, 2, 416, 416, 7, 5, 4, 0, 417, 417, 6, 1, 3, 2, 415, 415, 5, 5, 4, 1,
                417, 417, 9, 1, 5, 0, 416, 416, 11, 1, 3, 0, 415, 415, 18, 1, 5, 1, 416, 416, 17, 5, 2, 2, 417, 417, 14,
                1, 2, 1, 415, 415, 20, 1, 5, 0, 416, 416, 21, 5, 2, 2, 417, 417, 20};
        // Three pairs of ints.
        itemDefaults = new int[]{1, 363, 2, 364, 0, 370};
        enterFlag = false;
        autoAdvance = false;
        musicPlaying = false;
        hasPrevious = false;
        // All seven entries hold the same value, 266.
        colorTable = new int[]{266, 266, 266, 266, 266, 266, 266};
        // Three records of nine ints whose second values are 0, 1 and 2.
        itemTable2 = new int[]{370, 0, 0, 0, 374, 3, 2950, 0, 0, 371, 1, 0, 1, 373, 3, 2860, 2705603, -50, 372, 2, 0, 2, 375,
                3, 3080, 13910000, -770};
        // layoutA holds three pairs and layoutB holds four, each pair starting with a small index.
        layoutA = new int[]{0, 273, 1, 274, 2, 276};
        layoutB = new int[]{0, 426, 1, 427, 2, 429, 4, 430};
        // layoutC, layoutD, animFrames2 and iconCodes each hold exactly one element, so index 0 is
        // the only valid one.
        layoutC = new int[]{376};
        layoutD = new int[]{377};
        animFrames2 = new int[]{383};
        iconCodes = new int[]{382};
        // scaleMilli runs during class initialization. Any static it reads that is assigned later
        // in this block still holds its default value at that moment.
        maxLevels = scaleMilli(500);
        animTimer2 = 0L;
        activeAnim = -1;
        clipState = null;
        entryTexts = null;
        launchCount = 0;
        resetCounter = 0;
        pageStart = 0;
        // Five records of five ints whose second values run 0 to 4. The first record uses -1 in
        // the last two positions.
        menuItemData = new int[]{392, 0, 2, -1, -1, 390, 1, 3, 200000, 150000, 391, 2, 4, 250000, 700000, 394, 3, 5, 200000,
                150000, 393, 4, 5, 200000, 150000};
        // Three triples whose first values are 0, 1 and 2.
        choiceData = new int[]{0, 397, 300000, 1, 395, 300000, 2, 396, 75000};
        // carColors has four entries, but carPrices and carSpeeds have five each, so indexes valid
        // for the latter two can overrun carColors.
        carColors = new int[]{16711680, 16773632, 15197926, 4478276};
        carPrices = new int[]{268, 269, 270, 271, 272};
        carSpeeds = new int[]{426, 427, 428, 429, 430};
        // Five records of eight ints.
        pageLayout = new int[]{0, 387, 25, 373, 362, 0, 0, 0, 1, 384, 22, 375, 364, 3, 20, 0, 2, 388, 27, 373, 362, 1, 70, 0,
                1, 385, 25, 374, 363, 3, 30, 0, 2, 389, 22, 375, 364, 1, 70, 0};
        // This is the blank final's single assignment, so the value cannot change afterwards.
        bitmaskFlags = 13568;
        isLeftSide = true;
        // cameraMode starts at -1, and among the camera flags only cameraFollow starts true.
        cameraMode = -1;
        cameraLocked = false;
        cameraShake = false;
        cameraFollow = true;
        cameraX2 = 0;
        cameraY = 0;
        // Three ints.
        cameraLimits = new int[]{2, 6, 4};
        // Five records of seven ints.
        hudLayout = new int[]{2008, 1340, 315, 4936, 37, 6, 20, 2011, 1380, 320, 4843, 35, 7, 18, 2009, 1380, 325, 5998, 34,
                7, 30, 1962, 880, 280, 2953, 53, 6, 22, 1964, 1100, 258, 4037, 58, 6, 22};
        // modeNames and statLimits both hold three entries.
        modeNames = new String[]{"SPEED", "TUNING", "GEAR"};
        statLimits = new int[]{400, 35, 65};
        cursorStart = 0;
        String[] alphabet = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
                "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        // difficultyLevel and columnCount get their starting values here. The cursor and unlock
        // flags that follow are set explicitly to their defaults.
        difficultyLevel = 8739;
        columnCount = 4;
        cursorRow = 0;
        allUnlocked = false;
        careerOver = false;
        cursorCol = 0;
        debugOverlay = false;
    }

    /**
     * Package-private, so only code in the same package can create an instance. The work it does
     * is mostly on static fields, so each new instance resets state that all instances share.
     */
    SoundSettings() {
        // Both 15-byte buffers are replaced, so bytes written through a previous instance are
        // lost.
        dataBytes = new byte[15];
        byteBuffer = new byte[15];
        // eventIndex -1 together with gameStarted false marks that no event has begun, and
        // trackLoaded starts true.
        eventIndex = -1;
        gameStarted = false;
        trackLoaded = true;
        eventPhase = 0;
        elapsed = 0;
        // setState(1) runs before cursorY, nextState and heldKey are set to -1. If setState writes
        // any of those three fields, those values are overwritten just after.
        setState(1);
        cursorY = -1;
        nextState = -1;
        heldKey = -1;
        // Setting needsRedraw2 ensures the first frame after construction is drawn.
        needsRedraw2 = true;
    }

    /**
     * The platform calls this Canvas callback when the canvas leaves the screen. Being final,
     * subclasses cannot change this pause path.
     */
    public final void hideNotify() {
        // While paused2 is true, every later call returns here, so pauseTimer, clearKeys and
        // stopAll each run once per pause.
        if (paused2) {
            return;
        }
        if (!paused2) {
            // paused2 is set only after pauseTimer returns. If pauseTimer throws, the latch stays
            // false and a later hideNotify will try again.
            pauseTimer();
            paused2 = true;
            needsRedraw2 = true;
            // clearKeys runs outside the try block, so an exception from it escapes hideNotify.
            // The pause flag and redraw request stay set in that case.
            clearKeys();
            // Any Exception from stopAll is caught and dropped, so a sound failure never undoes
            // the pause recorded above. Both paths simply return.
            try {
                SoundManager.stopAll();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }
}
