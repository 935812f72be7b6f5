/*
 * Holds the shared state and start-up loading for the game screen, all kept in static fields
 * seeded once by the static initializer. runStateMachine is called repeatedly and does one loading
 * step per call, chosen by the bits of fadeStep and the value of fadeCounter. It loads strings,
 * requests sprites, builds grayscale frames, loads a font and sounds, and finally opens screen 12.
 * loadSprite builds a Sprite from resource data and then post-processes it using short tables laid
 * out as four-value records. setFrames, copyFrames and makeGrayFrame share or copy frame arrays
 * between sprites while loading.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Nearly every field here is static, so all instances and callers see one set of values, and the
 * loading routines below work on that shared state.
 */
public final class GameScreen extends GameCanvas implements Renderable {
    static final int lapLimit = MathUtil.toFixed(100);
    private static boolean[] boolFlags;
    private static int cashCount;
    private static int budgetA;
    private static int budgetB;
    private static int animFrame2;
    private static boolean toggleFlag;
    private static int maxBudget;
    private static int countdownReset;
    private static int countdownTicks;
    private static boolean allCleared;
    private static int[] bonusIds;
    private static byte[] indexTableBytes;
    private static int[] rowLimits;
    private static byte[] purchaseData;
    private static byte[] markFlags;
    private static int columnCount;
    private static short[] tileData2;
    private static int rowCount2;
    private static int pageIndex2;
    private static int colIndex;
    private static int colIndex2;
    private static int cashPrice;
    private static boolean advanced;
    private static int hasItems2;
    private static int priceColumn;
    private static final int[] batchC;
    private static final int[] batchD;
    private static String[] formatTokens;
    private static String[] labelKeysB;
    private static boolean hasWon;
    static boolean brakeLight;
    private static boolean hintPending;
    private static boolean fadeIn;
    private static boolean clipEnabled;
    private static int restDelay;
    private static int moveDelay;
    private static int pauseDelay;
    private static int spinA;
    private static int spinB;
    private static int timeout;
    private static int panelOffsetY;
    private static int[] alternateMap;
    private static int[] angleTable;
    static boolean nearFinish;
    private static int rowWidth;
    public static int activeIndex;
    private static int cullDepth;
    private static int[] rewardCounts;
    private static boolean cancelKey;
    private static boolean chaseFlag;
    private static int focusIndex;
    public static Image[] images;
    private static long lastPrice;
    private static int gameMode;
    private static boolean boostFlag;
    private static int enemyCount;
    private static int[] checkpointTimes;
    private static int lastIndex;
    private static int[] pool;
    private static int[] colorRamp;
    private static int colorRampSteps;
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
    static final int stageHeight;
    static final int stageMode;
    static final int stageDepth;
    static final int stageFlags;
    private static int volLow;
    private static int volMid;
    private static int volHigh;
    private static int volSoft;
    private static int volMute;
    private static int fadeRate;
    static final int[] barWidths;
    static int levelCount;
    private static int[] bonusTable;
    private static int delayLimit;
    private static int countLimit;
    private static int currentLap;
    static int killCount;
    static int bossHealth;
    private static int coinCount;
    static int energy;
    static int ammo;
    static int bombs;
    static int keys;
    static int gems;
    static int idleTimer;
    private static int menuIndex;
    private static int menuOffset;
    private static int nitroCounter;
    private static int nitroSaved;
    private static int nitroMax;
    private static long[] lapTimes;
    private static int[] gaps;
    private static int blinkPeriod;
    private static int fadeDuration;
    private static int slideLen;
    private static int sinkLen;
    private static int cellDelay;
    private static int barMax2;
    private static final int moveDelay2;
    private static final int slideEndX;
    private static final int slideEndY;
    static boolean autoAdvance;
    private static int transitionType;
    private static final int maxValue;
    private static final int secondMax;
    private static int bossDefeatedCount;
    private static int transitionProgress;
    static int overlayState;
    private static int overlayHeight;
    private static int overlayDelay;
    private static short[] menuRecords;
    private static short[] itemNameTable;
    private static short[] menuRecordsB;
    private static short[] compactCodes;
    private static boolean flagD;
    private static short[] codesA;
    private static short[] codesB;
    private static boolean altMode;
    private static short[] codesC;
    private static short[] codesD;
    private static int pageSize;
    private static boolean hudVisible;
    private static boolean radarVisible;
    private static int pendingScreen;
    private static boolean firstFrame;
    private static long startTime;
    private static boolean timerRunning;
    private static int[] keyCodes;
    public static int[] keyStates;
    private static int[] keyTimes;
    private static int keyCount;
    private static int speedFactor;
    private static int scrollOffset;
    private static boolean scrolling;
    private static int scrollTarget;
    static int selectedItem;
    private static int previousItem;
    private static int hoverItem;
    private static int hoverTime;
    private static boolean touchActive;
    private static int[] difficultyScale;
    private static int frames;
    private static int hits;
    private static int maxStreak;
    private static boolean showBackground;
    private static boolean overlayShown;
    private static SoundPlayer musicPlayer;
    private static int needleMax;
    private static int animState;
    private static int animSpeed;
    private static int animTarget;
    private static int fadeLevel;
    private static int targetFadeLevel;
    private static boolean fading;
    private static int fadeSpeed;
    private static int panelWidth;
    private static boolean panelOpen;
    private static boolean panelEnabled;
    private static int panelDelay;
    private static int prevStatus;
    private static int nowStatus;
    private static boolean confirmBound;
    private static boolean hasPendingRedraw;
    private static boolean redrawAll;
    private static String[] stringTable;
    private static short[][][] screenLayouts;
    private static short[] cursorSprite;
    private static boolean layoutLoaded;
    private static int id;
    private static byte[] cmdBytes11;
    private static byte[] cmdBytes21;
    private static byte[] cmdBytes31;
    private static byte[] cmdBytes41;
    private static byte[] cmdBytes100;
    private static short animState2;
    private static short[] argBuffer;
    private static short[] resultBuffer;
    private static int rankIndex;
    private static short[] rankThresholds;
    private static short[] rankRewards;
    private static int maxRank;
    private static int[] eventQueue;
    private static int[] scores;
    private static int[] timerValue;
    private static int[] timerElapsed;
    private static int[] timerKind;
    private static int[] timerIcon;
    private static boolean cheatActive;
    private static InputStream inputStream;
    private static byte[] dataBuffer;
    private static int bufferPos;
    private static int bufferLimit;
    private static byte[][] byteBlocks;
    private static byte[][] byteBlocks2;
    private static byte[][] byteBlocks3;
    private static byte[][] byteBlocks4;
    private static boolean streamOpen;
    private static int readOffset;
    private static int readLength;
    private static int blockIndex;
    private static int blockCount;
    private static boolean streamFailed;
    private static boolean streamReady;
    private static long lastTick;

    static {
        // Runs once, when the class is first initialised, and gives each blank static final field
        // its one required assignment; a final field read here, such as maxLevel below, must
        // already have been assigned earlier in the block.
        int[] reservedIds = {2234, 2235, 2064, 2063, 2051};
        boolFlags = new boolean[14];
        cashCount = 0;
        budgetA = MathUtil.toTicks(800);
        budgetB = MathUtil.toTicks(800);
        animFrame2 = 0;
        toggleFlag = false;
        maxBudget = MathUtil.toTicks(1000);
        countdownReset = MathUtil.toTicks(7000);
        countdownTicks = -1;
        allCleared = false;
        bonusIds = new int[75];
        indexTableBytes = new byte[75];
        rowLimits = new int[15];
        purchaseData = new byte[15];
        markFlags = new byte[15];
        columnCount = 3;
        tileData2 = new short[]{321, 322};
        rowCount2 = 0;
        pageIndex2 = 0;
        colIndex = 0;
        colIndex2 = 0;
        cashPrice = 0;
        advanced = false;
        hasItems2 = 0;
        priceColumn = 0;
        batchC = new int[]{1, 2, 3};
        batchD = new int[]{5, 6, 7};
        formatTokens = new String[]{"<price><currency>", "<currency><price>", "<price> <currency>", "<currency> <price>"};
        labelKeysB = new String[]{"<support_number>", "<support number>"};
        hasWon = false;
        brakeLight = false;
        hintPending = false;
        fadeIn = true;
        clipEnabled = false;
        restDelay = MathUtil.toTicks(300);
        moveDelay = MathUtil.toTicks(200);
        pauseDelay = MathUtil.toTicks(200);
        spinA = MathUtil.toRate(400);
        spinB = MathUtil.toRate(100);
        timeout = MathUtil.toTicks(400);
        panelOffsetY = 0;
        alternateMap = new int[]{10, 0, 11, 1, 12, 2, 13, 3, 14, 4, 15, 5, 16, 6, 17, 7, 18, 8};
        angleTable = new int[]{5, 6, 1, 22, 2, 8, 4, 10, 3, 14, 0, -1, 6, 16, 7, 18, 8, 20, 11, 12};
        nearFinish = true;
        rowWidth = MathUtil.toTicks(600);
        activeIndex = -1;
        cullDepth = GameCanvas.scale(120);
        rewardCounts = new int[2];
        new SoundPlayer();
        cancelKey = false;
        chaseFlag = false;
        focusIndex = 0;
        images = new Image[5];
        lastPrice = 0L;
        gameMode = -1;
        boostFlag = true;
        enemyCount = 5;
        checkpointTimes = new int[5];
        lastIndex = -1;
        pool = new int[]{3, 4, 5, 6, 7};
        // Stores the five-entry ramp and, in the same expression, sets colorRampSteps to its
        // length minus two, which is 5 - 2 = 3.
        colorRampSteps = (colorRamp = new int[]{65280, 8388352, 16776960, 16744960, 16711680}).length - 2;
        maxLaps = GameCanvas.scale(20);
        maxLevel = GameCanvas.scale(15);
        highlightRowA = GameCanvas.scale(10);
        // Derived from two scaled finals, so it only holds the right value because both were
        // assigned on the lines just above.
        highlightRowB = maxLevel - highlightRowA;
        highlightRowC = 8192;
        KEY_DOWN = GameCanvas.scale(12);
        KEY_FIRE = GameCanvas.scale(25);
        endDelay = GameCanvas.scale(25);
        keyFire = GameCanvas.scale(3);
        colCount = GameCanvas.scale(3);
        TYPE_U8 = GameCanvas.scale(2);
        TYPE_S8 = MathUtil.toFixed(300);
        TYPE_S16 = MathUtil.toFixed(80);
        // Integer division, so any fractional part of the scaled value divided by 25734 is
        // dropped.
        TYPE_S32 = GameCanvas.scaleFixed(2048) / 25734;
        MAX_LIVES = MathUtil.toFixed(140);
        MAX_SHOTS = MathUtil.toFixed(300);
        CHECK_START = MathUtil.toFixed(120);
        CHECK_END = MathUtil.toFixed(240);
        stageWidth = MathUtil.toFixed(80);
        stageHeight = GameCanvas.scale(19);
        stageMode = GameCanvas.scale(11);
        stageDepth = GameCanvas.scale(11);
        stageFlags = GameCanvas.scale(1);
        volLow = 1024;
        volMid = 128;
        volHigh = 512;
        volSoft = 256;
        volMute = 256;
        fadeRate = 512;
        // Three tick durations, converted from 400, 300 and 200 through MathUtil.toTicks, in
        // decreasing order.
        barWidths = new int[]{MathUtil.toTicks(400), MathUtil.toTicks(300), MathUtil.toTicks(200)};
        levelCount = 6;
        bonusTable = new int[]{0, 1, 2, 3, 9, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18};
        delayLimit = 8000;
        countLimit = 59;
        currentLap = MathUtil.toTicks(4000);
        killCount = 0;
        bossHealth = 0;
        coinCount = 0;
        energy = 0;
        ammo = 0;
        bombs = 0;
        keys = 0;
        gems = 0;
        idleTimer = 0;
        menuIndex = 0;
        menuOffset = 0;
        nitroCounter = -1;
        nitroSaved = -1;
        nitroMax = MathUtil.toRate(2);
        lapTimes = new long[5];
        gaps = new int[3];
        blinkPeriod = 500;
        fadeDuration = MathUtil.toTicks(1000);
        slideLen = MathUtil.toTicks(300);
        sinkLen = MathUtil.toTicks(2000);
        cellDelay = MathUtil.toTicks(200);
        barMax2 = MathUtil.toTicks(200);
        moveDelay2 = MathUtil.toTicks(3000);
        slideEndX = MathUtil.toTicks(700);
        slideEndY = MathUtil.toTicks(400);
        autoAdvance = true;
        transitionType = 0;
        maxValue = MathUtil.toTicks(400);
        secondMax = MathUtil.toTicks(800);
        bossDefeatedCount = 0;
        transitionProgress = -1;
        overlayState = 0;
        overlayHeight = 0;
        overlayDelay = MathUtil.toTicks(200);
        int[] columnOrder = {0, 2, 1};
        int[] columnWeights = {3, 2, 1};
        // loadSprite reads this table in groups of four shorts from the position indexOfKey
        // returns: a key, then start, end and the value passed to applyTransform; 60 entries make
        // 15 such groups.
        menuRecords = new short[]{16, 0, -1, 0, 183, 0, 4, 0, 39, 0, -1, 0, 230, 0, -1, 0, 232, 0, -1, 0, 222, 0, -1, 0, 221, 0,
                -1, 0, 2, 0, 0, 0, 45, 0, -1, 0, 1, 0, -1, 0, 7, 0, -1, 0, 28, 0, -1, 0, 219, 0, -1, 0, 223, 0, -1, 0,
                220, 0, -1, 0};
        itemNameTable = new short[0];
        // Same four-short layout as menuRecords, but loadSprite passes the fourth value to
        // applyFlip instead.
        menuRecordsB = new short[]{223, 0, 3, 0, 10, 0, 10, 0, 13, 1, -1, 0, 15, 2, 2, 0, 16, 11, 12, 0, 17, 2, -1, 0, 18, 2, -1,
                0, 19, 0, -1, 0, 20, 2, -1, 0, 21, 1, -1, 0, 24, 2, -1, 0, 22, 2, -1, 0, 229, 0, -1, 0};
        // loadSprite calls compact on a sprite only when indexOfKey finds its id in this list.
        compactCodes = new short[]{13, 15, 16, 17, 18, 19, 20, 22, 21, 24, 28, 219, 223, 220};
        flagD = true;
        codesA = new short[]{40, 37, 31, 33, 34, 35, 43, 32};
        codesB = new short[]{29, 9, 223};
        altMode = true;
        // Case 3 of runStateMachine requests this set of sprites unless nextState is 15 or 22 or
        // the paused and allFilled condition holds; codesD is requested in those cases instead.
        codesC = new short[]{43, 42, 40, 31, 33, 34, 35, 32};
        codesD = new short[]{29, 27};
        pageSize = 4;
        hudVisible = true;
        radarVisible = true;
        pendingScreen = -1;
        firstFrame = true;
        startTime = -1L;
        timerRunning = false;
        // keyCodes, keyStates and keyTimes are all sized 32, so any shared index into them must
        // stay below 32.
        keyCodes = new int[32];
        keyStates = new int[32];
        keyTimes = new int[32];
        keyCount = 0;
        speedFactor = 1;
        scrollOffset = 0;
        scrolling = false;
        scrollTarget = 0;
        selectedItem = -1;
        previousItem = -1;
        hoverItem = -1;
        hoverTime = 0;
        touchActive = false;
        difficultyScale = new int[]{300, 200, 100};
        frames = 0;
        hits = 0;
        maxStreak = 0;
        showBackground = true;
        overlayShown = false;
        musicPlayer = new SoundPlayer();
        needleMax = 0;
        animState = 0;
        animSpeed = 1;
        animTarget = -1;
        fadeLevel = Renderable.DEFAULT_LEVEL;
        targetFadeLevel = Renderable.DEFAULT_LEVEL;
        fading = false;
        fadeSpeed = MathUtil.toRate(400);
        panelWidth = 160;
        panelOpen = false;
        panelEnabled = true;
        panelDelay = MathUtil.toTicks(300);
        prevStatus = -1;
        nowStatus = -1;
        confirmBound = false;
        hasPendingRedraw = false;
        redrawAll = true;
        stringTable = new String[64];
        screenLayouts = new short[36][][];
        cursorSprite = new short[17];
        layoutLoaded = false;
        id = -1;
        cmdBytes11 = new byte[]{4, 4, 6};
        cmdBytes21 = new byte[]{4, 2, 4, 4};
        cmdBytes31 = new byte[]{4, 2, 4, 4, 6, 8, 2, 4, 6};
        cmdBytes41 = new byte[]{4, 2, 4, 4};
        cmdBytes100 = new byte[]{2, 2, 2, 2, 2, 2, 2, 2, 2};
        animState2 = -1;
        argBuffer = new short[4];
        resultBuffer = new short[4];
        rankIndex = -1;
        // rankThresholds and rankRewards both have six entries, so one rank index fits both;
        // maxRank below is 6 - 1 = 5, the last valid index.
        rankThresholds = new short[]{0, 5, 15, 35, 70, 70};
        rankRewards = new short[]{0, 0, 1, 4, 9, 15};
        maxRank = rankThresholds.length - 1;
        eventQueue = new int[8];
        scores = new int[]{0, 800, 4000, 800};
        timerValue = new int[4];
        timerElapsed = new int[4];
        timerKind = new int[4];
        timerIcon = new int[4];
        cheatActive = false;
        cheatStep = 0;
        counters = new int[]{0, 0, 0};
        codeEntered = false;
        counters2 = new int[]{0, 0, 0};
        isBusy = false;
        codeIndex = 0;
        codeChecked = false;
        codePos = 0;
        codeStrings = new String[]{"12437#", "12347#", "37412#", "*3179#", "*#7139", "*#7193", "*1023#", "*#1133"};
        leftRequested = false;
        rightRequested = false;
        leftTriggered = false;
        rightTriggered = false;
        logBuffer = new StringBuffer(13);
        sourceType = -1;
        byteBlocks = new byte[0][];
        byteBlocks2 = new byte[0][];
        byteBlocks3 = new byte[0][];
        byteBlocks4 = new byte[0][];
        streamOpen = false;
        streamReady = false;
        lastTick = 0L;
    }

    /**
     * Sets carCount and nextState together; nextState is later read by case 3 of runStateMachine
     * to choose which menu sprites to request.
     */
    private static void setNextState(int i, int nextState2) {
        carCount = i;
        nextState = nextState2;
    }

    // Number of loading steps for the lowest pending loading flag
    private static int flagsToDelay(int flags) {
        // Tests bit 2, then bit 4, then bit 8, so when several are set the first in that order
        // decides the result; for example flags 12 (bits 4 and 8) gives 16, and no bits gives 0.
        // The result becomes frameCounter, the number of steps the next phase runs.
        if ((flags & 2) != 0) {
            return 162;
        }
        if ((flags & 4) != 0) {
            return 16;
        }
        if ((flags & 8) != 0) {
            return 162;
        }
        return 0;
    }

    // Runs one step of the incremental loading sequence
    private static void runStateMachine() {
        // Dispatch order is bit 2, then bit 8, then bit 4; only the bit-4 phase runs the numbered
        // steps below, while the other two hand each step to loadStep.
        if ((fadeStep & 2) != 0) {
            loadStep(false);
        } else if ((fadeStep & 8) != 0) {
            loadStep(true);
        } else if ((fadeStep & 4) != 0) {
            inSpecialScreen = false;

            // Each call runs one case and then the block at the end raises fadeCounter by one, so
            // the cases run 0, 1, 2 and so on across successive calls; cases 4 and 14 lower
            // fadeCounter first so that they repeat.
            switch (fadeCounter) {
                // Releases the previous mode's sounds before anything new is loaded, then puts
                // gameMode back to -1, the same value the static initializer gives it.
                case 0:
                    unloadStep(true);
                    ensureBuffer();
                    SoundPlayer.free(gameMode);
                    gameMode = -1;
                    break;
                case 1:
                    // The labels below are only looked up after loadStrings has filled the string
                    // table from resourcePath.
                    GameCanvas.loadStrings(resourcePath, 0);
                    getString(83);
                    labelText = getString(76);
                    menuTextB = getString(77);
                    label = getString(78);
                    colonText = getString(80);
                    // okLabel and cancelLabel keep any value they already hold; if the lookup also
                    // returns null they become a single space, so this step never leaves them
                    // null.
                    if (okLabel == null && (okLabel = getString(85)) == null) {
                        okLabel = " ";
                    }
                    if (cancelLabel == null && (cancelLabel = getString(84)) == null) {
                        cancelLabel = " ";
                    }
                    // Built only once; a later pass through this step keeps the existing header.
                    if (headerText == null) {
                        headerText = new StringBuffer().append(getString(357)).append("?").append(getString(358)).toString();
                    }
                    break;
                case 2:
                    // Writes one constant value into the first 14 * screen-width entries of
                    // overlayPixels, so the array must hold at least that many entries.
                    for (int index = 0; index < 14 * GameCanvas.getScreenWidth(); index++) {
                        overlayPixels[index] = -872415232;
                    }
                    break;
                case 3:
                    requestSprite(45);
                    requestSprite(39);
                    if (paused) {
                        requestSprite(32);
                    }
                    if (sprites[1] == null) {
                        requestSprite(1);
                    }
                    // Sprite 28 is requested for the listed next states, or in paused mode when
                    // allFilled is true and the end-game screen has not been shown yet.
                    if (nextState == 52 || nextState == 15 || nextState == 22 || nextState == 44 || nextState == 28 || paused && allFilled() && !endGameShown) {
                        requestSprite(28);
                    }
                    // The paused-mode test here is the opposite of the one above, so in paused
                    // mode exactly one of sprites 28 and 40 is requested through this pair.
                    if (paused && (!allFilled() || endGameShown)) {
                        requestSprite(40);
                    }
                    if (nextState == 15) {
                        requestSprite(29);
                    }
                    requestSprite(27);
                    requestSprite(30);
                    requestSprite(34);
                    new StringBuffer().append("loading_NextState = ").append(nextState);
                    new StringBuffer().append("s_isCareer = ").append(paused);
                    new StringBuffer().append("s_isCareer = ").append(paused);
                    new StringBuffer().append("isAllEventsWon() = ").append(allFilled());
                    new StringBuffer().append("!s_is_showed_end_game_igp() = ").append(!endGameShown);
                    if (nextState != 15 && nextState != 22 && (!paused || !allFilled())) {
                        for (int index = 0; index < codesC.length; index++) {
                            requestSprite(codesC[index]);
                        }
                    } else {
                        for (int index = 0; index < codesD.length; index++) {
                            requestSprite(codesD[index]);
                        }
                    }
                    requestSprite(35);
                    requestSprite(38);
                    requestSprite(9);
                    requestSprite(7);
                    requestSprite(41);
                    requestSprite(11);
                    // itemTable is read as records of 14 ints; for each record, slots 5 and 3 are
                    // always requested, and slot 4 only when it is not -1.
                    for (int index = 0; index < itemTable.length; index += 14) {
                        requestSprite(itemTable[index + 5]);
                        requestSprite(itemTable[index + 3]);
                        if (itemTable[index + 4] != -1) {
                            requestSprite(itemTable[index + 4]);
                        }
                    }
                    // blinkTimer is the cursor that case 4 walks from 0 towards 237.
                    blinkTimer = 0;

                    // This pack stays open through the repeated case 4 steps and is only closed in
                    // case 6.
                    GameCanvas.openPack("/8");

                    // Both arrays are sized 237 to match the cursor bound in case 4 and are used
                    // as scratch storage until case 7 releases them.
                    frameCounts = new int[237];
                    frameData = new int[237][][];
                    break;
                case 4:
                    // Skips every id whose frameLoaded flag is false, counting each skip in
                    // progress, so progress still advances for ids that need no work.
                    while (blinkTimer < 237 && !frameLoaded[blinkTimer]) {
                        blinkTimer++;
                        progress++;
                    }
                    // Loads one sprite per call; lowering fadeCounter cancels the increment at the
                    // end of the call, so case 4 runs again. For example, with three flagged ids
                    // case 4 runs four times: three loads and a final pass that finds the cursor
                    // at 237.
                    if (blinkTimer < 237) {
                        ensureSpriteLoaded(blinkTimer);
                        if (blinkTimer == 42) {
                            makeGrayFrame(42, 0);
                        }
                        // Clearing the flag marks the id as handled, so a later scan skips it.
                        frameLoaded[blinkTimer] = false;
                        // For ids that have a record, the frame count and frame array are kept in
                        // frameCounts and frameData before the sprite is freed, because case 7
                        // hands those frames to other sprites.
                        if (hasRecordWithId(blinkTimer)) {
                            frameCounts[blinkTimer] = sprites[blinkTimer].frameCount;
                            frameData[blinkTimer] = sprites[blinkTimer].frames[0];
                            freeSprite(blinkTimer);
                        }
                        blinkTimer++;
                        fadeCounter--;
                    } else {
                        // Reaching 237 resets the cursor and does not lower fadeCounter, so the
                        // next call moves on to case 5.
                        blinkTimer = 0;
                    }
                    break;
                case 5:
                    blinkTimer = 0;
                    break;
                case 6:
                    GameCanvas.closePack();
                    break;
                case 7:
                    // For each item whose frame id is not negative, the stored frames are
                    // installed into the sprite at slot 3 and, when present, the one at slot 4,
                    // and each then gets a grayscale frame at brightness 32 appended. This needs
                    // case 4 to have filled frameCounts and frameData first.
                    for (int index = 0; index < itemTable.length; index += 14) {
                        int frameId = itemTable[index + 5];
                        int spriteA = itemTable[index + 3];
                        int spriteB = itemTable[index + 4];
                        if (frameId >= 0) {
                            Sprite sprite = (spriteA >= 0) ? sprites[spriteA] : null;
                            Sprite altSprite = (spriteB >= 0) ? sprites[spriteB] : null;
                            setFrames(frameCounts[frameId], frameData[frameId], sprite);
                            if (altSprite != null) {
                                setFrames(frameCounts[frameId], frameData[frameId], altSprite);
                            }

                            new StringBuffer().append("menuSprite=").append(spriteA);

                            makeGrayFrame(spriteA, 32);
                            if (altSprite != null) {
                                makeGrayFrame(spriteB, 32);
                            }
                        }
                    }
                    // Second pass frees the sprites that only supplied frames; a frame id equal to
                    // the item's own sprite is kept, because that sprite was just given its
                    // frames.
                    for (int index = 0; index < itemTable.length; index += 14) {
                        int frameId = itemTable[index + 5];
                        int spriteA = itemTable[index + 3];
                        if (frameId < 0 || frameId == spriteA) {
                            continue;
                        }
                        freeSprite(frameId);
                    }
                    // The scratch arrays are only needed between cases 3 and 7 and are dropped
                    // here.
                    frameCounts = null;
                    frameData = null;
                    loadRecords();
                    break;
                case 8:
                    prepareMenus();
                    break;
                case 9:
                    // Cases 9 to 12 must run in this order: open the pack, load sprite 4 into
                    // fonts[4], set its palette from object 9, then close the pack.
                    GameCanvas.openPack("/3");
                    break;
                case 10:
                    fonts[4] = loadSprite(4);
                    break;
                case 11:
                    fonts[4].setPalette((int[]) GameCanvas.loadObject(9));
                    break;
                case 12:
                    GameCanvas.closePack();
                    break;
                case 13:
                    itemDone = null;
                    // A fresh array of 29 flags, all false, is made before selectSounds(0) runs,
                    // and case 14 then scans these flags.
                    itemDone = new boolean[29];
                    selectSounds(0);
                    GameCanvas.openPack("/7");
                    break;
                case 14:
                    // Same repeat pattern as case 4: skipped entries add to progress, each load
                    // lowers fadeCounter so this case runs again, and reaching 29 resets the
                    // cursor and moves on.
                    while (blinkTimer < 29 && !itemDone[blinkTimer]) {
                        blinkTimer++;
                        progress++;
                    }
                    if (blinkTimer < 29) {
                        loadSound(blinkTimer);
                        blinkTimer++;
                        fadeCounter--;
                    } else {
                        blinkTimer = 0;
                    }
                    break;
                case 15:
                    // Sound 0 is played only after all sounds have been loaded and their pack
                    // closed.
                    GameCanvas.closePack();
                    playSound(0);
                    break;
            }
        }
        // Runs only while dirty4 is false; once loading ends it is set to true, so later calls
        // make no more progress changes.
        if (!dirty4) {
            progress++;
            // True once fadeCounter, after its increment, reaches frameCounter. For example, with
            // fadeStep 4 and frameCounter 16, cases 0 to 15 each run, and after case 15
            // fadeCounter becomes 16 and the phase ends.
            if ((++fadeCounter >= frameCounter ? 1 : 0) != 0) {
                // At the end of each phase progress snaps to frameCounter2, whatever the per-step
                // increments added up to.
                progress = frameCounter2;
                // Only one phase bit is cleared per completed phase, checking bit 2, then 4, then
                // 8.
                if ((fadeStep & 2) != 0) {
                    fadeStep &= ~2;
                } else if ((fadeStep & 4) != 0) {
                    fadeStep &= ~4;
                } else if ((fadeStep & 8) != 0) {
                    fadeStep &= ~8;
                }
                // With no phase bits left, loading is finished and screen 12 is opened; otherwise
                // the counter restarts and flagsToDelay sets the step count for the next phase.
                if (fadeStep == 0) {
                    dirty4 = true;
                    openScreen(12, 0, defaultState);
                    // Writing here needs screenLayouts[12] to hold at least 17 rows, of which row
                    // 16 has at least 12 entries, by the time openScreen returns.
                    screenLayouts[12][16][11] = 1;
                } else {
                    fadeCounter = 0;
                    frameCounter = flagsToDelay(fadeStep);
                }
            }
        }
    }

    private static void copyFrames(Sprite sprite, Sprite other) {
        // Only the first frame set of sprite is passed on, along with its frame count, so other
        // then shows the same frames.
        int[][] frames = sprite.frames[0];
        setFrames(sprite.frameCount, frames, other);
    }

    // Shares the frames when they fit, otherwise copies each into a wider buffer
    private static void setFrames(int count, int[][] frames, Sprite sprite) {
        sprite.frameCount = count;

        // Compares the first source frame's length with the first destination frame's length. If
        // the destination is no wider, the source array is stored by reference, so both sprites
        // share it and any later change shows in both.
        int width = frames[0].length;
        int newWidth = sprite.frames[0][0].length;

        if (newWidth <= width) {
            sprite.frames[0] = frames;
        } else {
            // Otherwise each of the first count frames is copied into a new array of the
            // destination width. Extra positions stay zero and longer sources are cut off by min;
            // for example, a 100-value source in a 120-wide destination copies 100 values and
            // leaves 20 zeros.
            for (int index = 0; index < count; index++) {
                int[][] dst = sprite.frames[0];
                int[] src = frames[index];
                int[] copy = new int[newWidth];
                System.arraycopy(src, 0, copy, 0, GameCanvas.min(newWidth, src.length));
                dst[index] = copy;
            }
        }

    }

    // Appends a grayscale copy of the first frame, leaving magenta pixels transparent
    private static void makeGrayFrame(int index, int brightness) {
        Sprite sprite = sprites[index];
        // The count is raised first, so the new frame goes in slot frameCount - 1, and the frame
        // array must already have a spare slot there.
        sprite.frameCount++;

        // The new frame has the same length as the first frame; pixels skipped below keep Java's
        // default of 0.
        int[] gray = new int[sprite.frames[0][0].length];
        for (int pixel = 0; pixel < gray.length; pixel++) {
            int argb;
            // Masking off the top byte means the 0xFF00FF key test ignores alpha.
            if ((argb = sprite.frames[0][0][pixel] & 0x00ffffff) != 0x00FF00FF) {
                // Uses weighted channel percentages 30, 59 and 11. For example, pure red 0xFF0000
                // gives 255 * 30 / 100 = 76, so the pixel becomes 0xFF4C4C4C before
                // adjustBrightness is applied.
                int lum = ((((argb >> 16) & 0xff) * 30 + ((argb >> 8) & 0xff) * 59 + (argb & 0xff) * 11) / 100) & 0xff;
                gray[pixel] = adjustBrightness((0xFF << 24) | (lum << 16) | (lum << 8) | lum, brightness);
            }
        }
        sprite.frames[0][sprite.frameCount - 1] = gray;
    }

    /**
     * Loads the sprite's data, then applies three passes of per-id records (remap, flip,
     * transform), and only then compacts the sprite if its id is listed in compactCodes.
     */
    private static Sprite loadSprite(int id) {
        new StringBuffer().append("Load sprite ").append(id);
        Sprite sprite;
        (sprite = new Sprite()).load(GameCanvas.getResourceData(id));
        int pos = 0;

        // Each pass repeats indexOfKey from the last position; after a match it reads the three
        // following shorts and moves past that four-value record. The loop ends once indexOfKey
        // returns a negative position.
        do {
            if ((pos = indexOfKey(itemNameTable, id, pos)) >= 0) {
                short start = itemNameTable[pos + 1];
                short end = itemNameTable[pos + 2];
                short value = itemNameTable[pos + 3];

                // A record whose start equals its end remaps a single frame; otherwise the whole
                // range from start to end is remapped.
                if (start == end) {
                    sprite.remapFrame(value, start);
                } else {
                    sprite.remapFrames(value, start, end);
                }

                pos += 4;
            }
        } while (pos >= 0);

        int pos2 = 0;

        do {
            if ((pos2 = indexOfKey(menuRecordsB, id, pos2)) >= 0) {
                short start = menuRecordsB[pos2 + 1];
                short end = menuRecordsB[pos2 + 2];
                sprite.applyFlip(menuRecordsB[pos2 + 3], start, end);
                pos2 += 4;
            }
        } while (pos2 >= 0);

        int pos3 = 0;

        do {
            if ((pos3 = indexOfKey(menuRecords, id, pos3)) >= 0) {
                short start = menuRecords[pos3 + 1];
                short end = menuRecords[pos3 + 2];
                sprite.applyTransform(menuRecords[pos3 + 3], start, end);
                pos3 += 4;
            }
        } while (pos3 >= 0);

        // Compaction runs after all three record passes, so those passes work on the sprite as it
        // was before compacting.
        if (indexOfKey(compactCodes, id, 0) >= 0) {
            sprite.compact();
        }
        return sprite;
    }
}
