/*
 * Holds the game's global state in static fields and drives it as a full-screen MIDP Canvas with
 * its own thread. The constructor makes the canvas current and starts run(), which does one-time
 * setup and then loops, forcing one synchronous paint per pass and sleeping to keep a fixed frame
 * period. paint() turns the raw key bitmasks into per-frame presses and dispatches on screenId, so
 * assigning screenId is how screens switch, and setting it to 0 ends the loop and the application.
 * hideNotify() and showNotify() flip isLoaded, which freezes the loop and paint while the canvas
 * is hidden, and stop or restore sound. pauseGame() and resumeDisplay() are paired through the
 * busy flag.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class SoundState extends Canvas implements Runnable {

    /**
     * Seeded from the clock at class load; the long millisecond count is truncated to its low 32
     * bits by the cast.
     */
    public static int randomSeed = (int) System.currentTimeMillis();

    public static boolean debugFlag = false;

    public static String version = "x.x.x";

    /**
     * Holds the standard MIDlet attribute key name, kept apart from the version string itself.
     */
    public static String versionKey = "MIDlet-Version";

    public static String recordStoreName = "XIII2";

    public static int bannerIndex;

    public static boolean hasSaveData;

    /**
     * Selects the handler that paint() calls each frame; the value 0 is the exit condition of the
     * run() loop.
     */
    public static int screenId;

    public static int frameCount2;

    public static int nextScreen;

    /**
     * Set by hideNotify() to the screen being left before it switches to screen 17.
     */
    public static int previousState;

    public static String[] menuTexts;

    public static int stepCounter = 0;

    public static int holdTicks = 0;

    public static int keyHoldState = 0;

    public static int flashTicks = 0;

    public static int levelIndex2;

    /**
     * Set by pauseGame() and cleared by resumeDisplay(), which only re-sets the current
     * Displayable when this is true.
     */
    public static boolean busy = false;

    /**
     * True while the canvas is hidden: set in hideNotify(), cleared in showNotify(). While it is
     * set, run(), stepFrames() and paint() do no frame work.
     */
    public static boolean isLoaded = false;

    /**
     * Re-entrance guard for paint(); volatile because it is read and written from the game thread
     * and the system paint thread.
     */
    public static volatile boolean isRunning = false;

    public static Sprite smallFont;

    public static Sprite menuFont;

    public static Sprite textFont;

    public static Sprite counterSprite;

    public static Sprite iconFont;

    public static Sprite cursorItem;

    public static Sprite[] spriteSheets;

    public static boolean[] spriteLoaded;

    public static Sprite splashSprite;

    public static Sprite bgSprite;

    public static Sprite spriteSheet;

    public static Sprite boardSprite;

    public static Sprite cursorSprite2;

    public static Sprite backgroundSprite;

    public static int cameraX = 0;

    public static int cameraY = 0;

    public static int menuCount = 0;

    public static int levelIndex3;

    public static int[] stringOffsets;

    public static Sprite[] buttonSprites;

    public static Sprite2 bonusSprite;

    public static Sprite2 cursorSprite;

    public static Sprite2 optionsMenu;

    public static Sprite2 arrowSpriteA;

    public static Sprite2 arrowSpriteB;

    public static Sprite2 arrowSpriteC;

    public static Sprite2 extraSprite;

    public static Sprite2 confirmMenu;

    public static Sprite2 extraSpriteC;

    public static Sprite2 headerPanel;

    public static Sprite2 footerPanel;

    public static Sprite2 panelActorThree;

    public static Sprite2 panelActorFour;

    public static Sprite2 infoMenu;

    public static Sprite2 hintPanel;

    public static Sprite2 dialogPanel;

    public static Sprite2 cursorActor;

    public static Sprite2 dialogMenu;

    public static Sprite2 arrowSprite;

    public static Sprite2 bannerSprite;

    public static Sprite2 attackSprite;

    public static Sprite2 buttonV;

    public static Sprite2 buttonW;

    public static Sprite2 activeActor;

    public static Sprite2 buttonY;

    public static Sprite2 playerActor;

    public static Sprite2 bossActor;

    public static int flashFrames;

    /**
     * Five key values checked in order, with comboIndex as the position reached so far; both are
     * set in the static initializer.
     */
    private static int[] comboKeys;

    private static int comboIndex;

    public static boolean comboEnabled;

    public static int battleResult;

    public static int statusCode;

    /**
     * Frame-period multiplier used by run(): the target period is scale * 1000 / 12 ms, so the
     * default 1 gives 83 ms and 2 gives 166 ms.
     */
    public static int scale;

    public static boolean reverseMode;

    public static boolean expertMode;

    /**
     * Incremented once at the end of every paint() that gets past the hidden check.
     */
    public static int paintCount;

    public static boolean paused;

    public static boolean paused2;

    public static boolean[] pickedFlags;

    public static boolean[] unlockedFlags;

    /**
     * Holds the sound id saved by pauseGame() when a sound was playing; -1 means none.
     */
    public static int pendingAction;

    /**
     * Guards the one-time CanvasSetup.init call in run(), so a second run() does not repeat it.
     */
    public static boolean resourcesLoaded;

    /**
     * Screen id seen by the previous paint(); starting at -1 makes the first paint always log its
     * state.
     */
    public static int lastState;

    /**
     * Reset to -1 by hideNotify() together with queuedSound.
     */
    public static int pendingAction2;

    public static int redrawFlags;

    public static int[][] items;

    public static String currentLib;

    public static int libEntryCount;

    public static int cacheIndex;

    public static int[] highScores;

    public static byte[][] libBlocks;

    public static int libIndex;

    public static int[] libSizes;

    public static int[][] libOffsetCache;

    public static byte[][][] libCache;

    public static InputStream libStream;

    public static boolean autoRepeat;

    public static int currentSoundId;

    public static boolean hintsEnabled;

    public static ByteArrayInputStream[] soundData;

    public static Player player;

    /**
     * Passed to playSound() by showNotify() when returning to screen 16 or 6.
     */
    public static int lastKey;

    private static boolean menuInitialized;

    private static boolean isIntroDrawn;

    public static int frameCounter;

    /**
     * Valid only during paint(); it is set at the start and nulled at the end, so code outside
     * paint must not draw through it.
     */
    public static Graphics screenGraphics;

    /**
     * Wall-clock time in milliseconds taken at the start of each paint(), after the hidden check.
     */
    public static long frameTime;

    public static int focusRow;

    /**
     * These three stacks share a fixed depth of 15 entries each, set in the static initializer.
     */
    public static int[] screenStack;

    public static int[] gridStack;

    public static int[] cursorStack;

    public static int pendingTicks;

    public static int levelId;

    public static int selectedIndex;

    /**
     * hideNotify() tests bits 0x30000 of element 1 to choose selectedIndex on screens 6 and 17.
     */
    public static int[] commandQueue;

    public static int cellCount;

    public static int blankCount;

    public static boolean isExiting;

    public static int currentRow;

    public static int visibleRank;

    public static int arrowX;

    public static int arrowY;

    public static int errorCount;

    public static int gridColumns;

    public static int dragStart;

    public static boolean levelPlayable;

    private static boolean frameDrawn;

    public static int phaseCount;

    public static int creditsPageIndex;

    public static int[] stateValues;

    public static int scrollX;

    public static int scrollY;

    public static int scrollTargetX;

    public static int scrollTargetY;

    public static int viewWidth;

    public static int viewTop;

    public static int zoomLevel;

    public static int pageSize;

    public static int pageCount;

    public static int modeIndex;

    public static int modeLength;

    public static int lastIndex;

    public static int resultValue;

    public static boolean resultShown;

    public static int timerStart;

    public static int timerValue;

    public static int timerLimit;

    public static int timerStep;

    public static boolean timerActive;

    public static int targetX;

    public static int targetY;

    public static int targetWidth;

    public static int targetHeight;

    public static int hitX;

    public static int hitY;

    public static int hitWidth;

    public static int hitHeight;

    public static int[] objectX;

    public static int[] objectY;

    public static int[] objectSpeedX;

    public static int[] objectSpeedY;

    public static int[] objectTimers;

    public static int[] objectFrames;

    public static byte[] objectTypes;

    public static int[] objectStates;

    public static int objectCount;

    public static int activeObject;

    public static byte[] levelFlags;

    public static byte[] slotTypes;

    public static byte[] slotLevels;

    public static byte[] slotCounts;

    public static byte[] slotStates;

    public static byte[] slotOrder;

    public static byte slotCursor;

    public static int slotScroll;

    public static byte[] bonusFlags;

    public static byte bonusCursor;

    public static int bonusScore;

    public static int bonusTotal;

    public static byte[] rewardFlags;

    public static final int[] levelRewards;

    public static final int[] scoreSteps;

    public static final int[] modeLinks;

    public static int maxHealth;

    public static int difficulty;

    public static int[] modeOrder;

    public static int[] modeLengths;

    public static int[] modeExtras;

    public static int[] tileMasks;

    public static int[] tileData;

    public static Sprite overlaySprite;

    public static int overlayX;

    public static int overlayY;

    public static int overlayFrame;

    public static int overlayTimer;

    public static String messageText;

    public static String[] messageLines;

    public static byte messageType;

    public static byte messageStyle;

    public static byte messageAlign;

    private static String pendingText;

    private static long sessionStart;

    private static long pauseStart;

    public static int queuedSound;

    public static int effectX;

    public static int effectY;

    public static int effectFrame;

    public static int effectTimer;

    public static int effectType;

    public static int selectedItem;

    public static int itemCount;

    public static boolean itemsVisible;

    public static int menuX;

    public static int menuY;

    public static int menuWidth;

    public static int menuSelection;

    public static Sprite2 menuActor;

    public static int menuRows;

    public static int menuLineHeight;

    public static int menuPadding;

    public static int menuSpacing;

    public static int menuScroll;

    public static int menuTimer;

    public static Sprite2 popupActor;

    public static Sprite2 popupIcon;

    public static Sprite2[] enemies;

    public static int enemyCount;

    public static Sprite2[] bullets;

    public static int bulletCount;

    public static Sprite2[] enemyBullets;

    public static int enemyBulletCount;

    public static Sprite2[] explosions;

    public static int explosionCount;

    public static Sprite2[] pickups;

    public static int pickupCount;

    public static Sprite2[] pickupIcons;

    public static Sprite2[] doors;

    public static int doorCount;

    public static Sprite2[] switches;

    public static int switchCount;

    public static Sprite2[] platforms;

    public static int platformCount;

    public static Sprite2[] ladders;

    public static int ladderCount;

    public static Sprite2[] crates;

    public static int crateCount;

    public static Sprite2[] barrels;

    public static int barrelCount;

    public static Sprite2[] lights;

    public static int lightCount;

    public static Sprite2[] particles;

    public static int particleCount;

    public static Sprite2[] decals;

    public static int decalCount;

    public static Sprite2[] markers;

    public static int markerCount;

    public static Sprite2[] triggers;

    public static int triggerCount;

    public static Sprite2[] hostages;

    public static int hostageCount;

    public static Sprite2[] turrets;

    public static int turretCount;

    public static Sprite2[] vehicles;

    public static int vehicleCount;

    public static Sprite2[] effects;

    public static int effectCount;

    public static Sprite2[] projectiles;

    public static int projectileCount;

    public static boolean actorsReady;

    public static int[] layerX;

    public static int[] layerY;

    public static int[] layerSpeed;

    public static short[][] mapTiles;

    public static byte[][] mapFlags;

    public static byte[] mapRow;

    public static byte[][] levelChunks;

    public static int mapWidth;

    public static int mapHeight;

    public static int mapTileWidth;

    public static int mapTileHeight;

    public static int mapOffsetX;

    public static int mapOffsetY;

    public static short[] frameOffsets;

    public static byte[] frameWidths;

    public static byte[] frameHeights;

    public static short[] moduleOffsets;

    public static byte[] moduleWidths;

    public static byte[] moduleHeights;

    public static Image[] tileImages;

    public static Image[] flippedImages;

    public static int loadedPack;

    public static int[] packFirstIndex;

    public static int[] packSizes;

    public static String[] packNames;

    public static int packCount;

    public static int[][] packOffsets;

    public static int loadStep;

    public static int loadTarget;

    public static int loadProgress;

    public static int loadedLevel;

    public static int loadedMusic;

    public static int loadTimer;

    public static boolean loadDone;

    public static int waveIndex;

    public static int[] waveTimers;

    public static boolean waveActive;

    public static int spawnX;

    public static int spawnY;

    public static int[] pathX;

    public static int pathLength;

    public static int[] pathY;

    public static int pathIndex;

    public static byte[] pathFlags;

    public static final int[] modeScores;

    public static final int[] modeTimes;

    public static byte[] bonusData;

    public static boolean bonusActive;

    public static int bonusX;

    public static int bonusY;

    public static int bonusFrame;

    public static int bonusTimer;

    public static int bonusType;

    public static int bonusValue;

    public static int bonusLife;

    public static boolean bonusVisible;

    public static final int[] hudIcons;

    public static final int[] hudFrames;

    public static int hudMode;

    public static int hudX;

    public static int hudY;

    public static int hudValue;

    public static int hudTarget;

    public static int hudBlink;

    public static int hudTimer;

    public static Sprite2 hudActor;

    public static Sprite2 healthActor;

    public static Sprite2 ammoActor;

    public static Sprite2 scoreActor;

    public static int[] hudValues;

    public static int crosshairX;

    public static int crosshairY;

    public static Sprite2[] crosshairActors;

    public static int shakeX;

    public static int shakeY;

    public static int shakeTimer;

    public static boolean shaking;

    public static int fadeLevel;

    public static int fadeStep;

    public static boolean fading;

    public static int clipX;

    public static int clipY;

    public static int clipWidth;

    public static int clipHeight;

    public static Image bufferImage;

    public static Graphics bufferGraphics;

    public static int bufferX;

    public static int bufferY;

    public static int bufferWidth;

    public static int bufferHeight;

    private static int scrollStartX;

    private static int scrollStartY;

    private static int scrollEndX;

    private static int scrollEndY;

    public static int softKeyLeft;

    public static int softKeyRight;

    public static boolean softKeysVisible;

    public static boolean vibrationEnabled;

    public static int keyRepeat;

    /**
     * Key bits as they were at the previous paint(); compared with lastKeys to find new presses.
     */
    public static int heldKeys;

    /**
     * Bits that went down since the previous paint, computed as ~heldKeys & lastKeys at the top of
     * paint().
     */
    public static int keyPressed;

    /**
     * Current raw key bitmask; bits in releasedKeys are removed from it only after the frame's
     * handler has run.
     */
    public static int lastKeys;

    public static int releasedKeys;

    /**
     * Counted down by one per run() loop pass while above zero, so it expires after that many
     * frames.
     */
    public static int inputLocked;

    public static boolean keyBlocked;

    public static byte[][] fontWidths;

    public static short[][] fontOffsets;

    public static int textX;

    public static int textY;

    public static int textWidth;

    // Sine of 0..90 degrees, scaled by 16384
    public static int[] sinTable;

    static {
        int[] xOffsets = {-344, 0, -695};
        int[] leftOffsets = {-12, -12, -12, 0, 0, 0, 0};
        // Several locals here are built and never read afterwards; only assignments to static
        // fields affect state.
        levelIndex3 = 0;
        stringOffsets = new int[]{57, 72, 109, 0, 0, 0};
        int[] rightOffsets = {0, -12, -12, 0, 0, 0, 0};
        // The combo sequence has five entries; comboIndex starts at its first element.
        comboKeys = new int[]{262144, 2, 8, 128, 512};
        comboIndex = 0;
        comboEnabled = true;
        battleResult = 0;
        statusCode = 0;
        scale = 1;
        reverseMode = true;
        expertMode = true;
        paintCount = 0;
        paused = false;
        paused2 = false;
        // Nine flags, all initially set.
        unlockedFlags = new boolean[]{true, true, true, true, true, true, true, true, true};
        pendingAction = -1;
        resourcesLoaded = false;
        lastState = -1;
        pendingAction2 = -1;
        redrawFlags = 0;
        // A jagged table of 17 rows of differing length; its values are read elsewhere and not
        // interpreted here.
        items = new int[][]{{0, 1, 2, 4, 3, 9, 10, 6, 8, 11, 12, 99, 93}, {5, 6, 8, 7, 11, 92, 93}, {6, 13, 27, 92, 93},
                {30, 32, 13, 8, 33, 34, 12, 92, 93}, {41, 42, 43, 92, 93}, {38, 39, 40, 92, 93}, {44, 45, 46, 99, 93},
                {99, 32, 13, 15, 34, 12, 92, 93}, {47, 52, 50, 48, 49, 51, 92, 93}, {53, 55, 54}, {89, 99, 99},
                {56, 58, 57}, {62, 63, 64, 65, 68, 67}, {90, 99, 99}, {59, 61, 60},
                {69, 82, 80, 81, 83, 84, 85, 72, 92, 88}, {35, 36, 37, 92, 93}};
        libIndex = -1;
        // The library tables hold 28 slots each: sizes, per-entry offset tables and cached byte
        // blocks share the same index, with libIndex -1 meaning none is selected.
        libSizes = new int[28];
        libOffsetCache = new int[28][];
        libCache = new byte[28][][];
        autoRepeat = false;
        currentSoundId = -1;
        hintsEnabled = true;
        // Room for 42 sound streams, indexed by sound id.
        soundData = new ByteArrayInputStream[42];
        menuInitialized = false;
        isIntroDrawn = false;
        frameTime = 0L;
        focusRow = -1;
        // All three stacks are sized 15, so at most 15 nested entries can be held at once.
        screenStack = new int[15];
        gridStack = new int[15];
        cursorStack = new int[15];
        pendingTicks = -1;
        isExiting = false;
        frameDrawn = false;
        phaseCount = 2;
        viewTop = 0;
        zoomLevel = 1;
        pageSize = 27;
        // The object arrays are parallel with 10 slots each; an object's fields live at the same
        // index in every array.
        objectX = new int[10];
        objectY = new int[10];
        objectSpeedX = new int[10];
        objectSpeedY = new int[10];
        objectTimers = new int[10];
        objectFrames = new int[10];
        objectTypes = new byte[10];
        objectStates = new int[10];
        levelFlags = new byte[27];
        // The slot arrays are parallel with 7 entries each, one per slot.
        slotTypes = new byte[7];
        slotLevels = new byte[7];
        slotCounts = new byte[7];
        slotStates = new byte[7];
        slotOrder = new byte[7];
        slotCursor = 0;
        slotScroll = 0;
        bonusFlags = new byte[21];
        bonusCursor = 0;
        bonusScore = 0;
        bonusTotal = 0;
        // Fifteen rewards in non-decreasing order, from 1 up to 29.
        levelRewards = new int[]{1, 2, 3, 3, 3, 5, 5, 5, 5, 8, 8, 10, 15, 25, 29};
        scoreSteps = new int[]{1, 5, 10, 15, 20, 25, 30, 35, 40, 50, 100, 200};
        // Seven entries; -1 marks an entry with no link, and the others hold small indices.
        modeLinks = new int[]{-1, -1, -1, 0, 3, 4, -1};
        maxHealth = 100;
        difficulty = 2;
        // Each value indexes the nine-entry mode tables below, so all must stay below 9.
        modeOrder = new int[]{5, 4, 3, 6, 7};
        // modeLengths, modeExtras, modeScores and modeTimes all have nine entries and share the
        // same mode index.
        modeLengths = new int[]{3, 3, 3, 6, 6, 7, 6, 4, 4};
        modeExtras = new int[]{5, 5, 5, -1, -1, -1, -1, -1, -1};
        tileMasks = new int[]{511, 511, 0, 337, 1023, 1023, 1, 0, 1023, 256, 0, 0, 0, 0, 1023, 0, 472, 0, 0, 0, 0, 0, 0, 1, 0,
                0, 259, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 512, 0, 512, 512, 512, 512, 0, 512, 0, 32, 0, 0,
                0, 32, 0, 0, 0, 0, 0, 504, 337, 170, 0, 0, 170, 337, 0};
        tileData = new int[]{0, 4918084, 0, 4459581, 4459774, 4459774, 4460031, 0, 0, 266244, 263935, 262655, 262911, 255,
                267280, 267774, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 277757, 0, 0,
                0, 16384, 16656, 0, 0, 279614, 0, 0, 0, 0, 0, 0, 0, 0, 0, 19982, 0, 0, 20736, 0, 0, 0, 22022, 0, 22794,
                0, 0, 0, 0, 24063, 41784, 24324, 24581, 0, 0, 0, 0, 26110, 0, 0, 26879, 0, 27391, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 30207, 0, 0, 30734, 31038, 0, 0, 0, 32016, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 35587, 0, 0,
                0, 36630, 36887, 0, 0, 0, 37916, 0, 38429, 0, 0, 39455, 0, 0, 0, 0, 0, 40974, 41252, 0, 0, 0, 0, 0, 0,
                43776, 4918083, 0, 4918084, 41521, 4918085};
        // This later assignment overrides the earlier value, so pageSize is 1 once the initializer
        // finishes.
        pageSize = 1;
        modeIndex = 0;
        // Derived from the mode table: modeIndex 0 gives modeLengths[0], so modeLength starts at
        // 3.
        modeLength = modeLengths[modeIndex];
        overlayX = 0;
        overlayY = 0;
        overlayFrame = 0;
        overlayTimer = 0;
        messageText = null;
        messageLines = null;
        messageType = 0;
        messageStyle = 0;
        messageAlign = 0;
        queuedSound = -1;
        effectX = 0;
        effectY = 0;
        effectFrame = 0;
        effectTimer = 0;
        effectType = 0;
        selectedItem = -1;
        itemsVisible = true;
        menuSelection = -1;
        menuRows = 6;
        menuLineHeight = 12;
        menuPadding = 12;
        menuSpacing = 12;
        menuScroll = 0;
        levelChunks = new byte[10][];
        loadedPack = -1;
        // Each pack's first index is the previous first index plus the previous size: 0 + 2 = 2, 2
        // + 4 = 6, and 6 + 3 = 9 entries over all three packs.
        packFirstIndex = new int[]{0, 2, 6};
        packSizes = new int[]{2, 4, 3};
        packNames = new String[]{"/l0a", "/l0a1", "/l0a2"};
        // Derived from the table length, so it stays 3 unless packFirstIndex, packSizes and
        // packNames are all extended together.
        packCount = packFirstIndex.length;
        loadTarget = -1;
        loadedLevel = -1;
        loadedMusic = -1;
        loadTimer = 0;
        loadDone = false;
        waveIndex = 0;
        waveTimers = new int[15];
        pathX = new int[100];
        pathY = new int[100];
        pathIndex = 0;
        pathFlags = null;
        // Nine scores and nine times, parallel to modeLengths.
        modeScores = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        modeTimes = new int[]{120, 160, 200, 300, 260, 250, 250, 300, 400};
        int[][] sizeRanges = {{35, 50}, {50, 60}};
        bonusVisible = false;
        // hudIcons and hudFrames are parallel with 11 entries each.
        hudIcons = new int[]{4, 46, 4, 44, 45, 43, 47, 48, 4, 4, 46};
        hudFrames = new int[]{18, 3, 31, 1, 2, 1, 1, 1, 74, 75, 4};
        hudMode = 1;
        hudTimer = 0;
        shakeX = 0;
        shakeY = 0;
        shakeTimer = 0;
        softKeysVisible = true;
        vibrationEnabled = false;
        keyRepeat = 0;
        int[] soundIds = {14, 33, 34, 35, 36, 37, 38, 39, 40, 41};
        fontWidths = new byte[5][];
        fontOffsets = new short[5][];
        // Indexed directly by whole degrees with 91 entries; for example, index 30 gives 8192,
        // which is 0.5 * 16384, and index 90 gives the full 16384.
        sinTable = new int[]{0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240, 4516,
                4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438, 8682, 8923,
                9162, 9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982, 12176,
                12365, 12551, 12733, 12911, 13085, 13255, 13421, 13583, 13741, 13894, 14044, 14189, 14330, 14466, 14598,
                14726, 14849, 14968, 15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749, 15826, 15897, 15964, 16026,
                16083, 16135, 16182, 16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382, 16384};
    }

    /**
     * Construction has side effects: the canvas becomes current and the game thread starts at
     * once, running run() while the caller continues.
     */
    public SoundState() {
        setFullScreenMode(true);
        Display.getDisplay(GloftMYFI.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Only a pause through pauseGame() makes it re-set the current Displayable; a repaint is
     * always requested, even when not paused.
     */
    public final void resumeDisplay() {
        if (busy) {
            busy = false;
            Display.getDisplay(GloftMYFI.instance).setCurrent(this);
        }
        repaint();
    }

    /**
     * The current sound id is saved in pendingAction before stopping, so it can be picked up on
     * resume; busy is set first so resumeDisplay() knows a pause happened.
     */
    public static void pauseGame() {
        busy = true;
        if (isSoundPlaying()) {
            pendingAction = getCurrentSoundId();
        }
        stopSound();
    }

    /**
     * Stops sound before clearing the current Displayable, so nothing keeps playing once the
     * canvas is released.
     */
    public static void releaseDisplay() {
        stopSound();
        Display.getDisplay(GloftMYFI.instance).setCurrent(null);
    }

    /**
     * Called by the system when the canvas leaves the screen. Setting isLoaded stops frame work in
     * run() and paint(), sound is stopped, and queued sound requests are cleared so nothing plays
     * on return.
     */
    public final void hideNotify() {
        Thread.yield();
        isLoaded = true;
        stopSound();
        System.out.println("------------------ stop sound hide notify");
        pendingAction2 = -1;
        queuedSound = -1;
        // Input is locked as well, so key bits do not act on the frozen screen.
        setInputLock(1);
        switch (screenId) {
            case 6:
            case 17:
                // Levels 5, 4, 16, 6 and 14 always get selectedIndex 2. For others, bits 0x30000
                // set in commandQueue[1] also give 2; otherwise 1, except level 2, which keeps its
                // current value. For example, level 3 with commandQueue[1] = 0x10000 gives 2, and
                // level 3 with 0 gives 1.
                if (levelId != 5 && levelId != 4 && levelId != 16 && levelId != 6 && levelId != 14) {
                    if ((commandQueue[1] & 0x30000) != 0) {
                        selectedIndex = 2;
                    } else if (levelId != 2) {
                        selectedIndex = 1;
                    }
                } else {
                    selectedIndex = 2;
                }
                System.out.println("------------------ stop sound hide notify 2");
                // Level 8 also resets stepCounter and returns at once, skipping the shared break
                // path.
                if (levelId == 8) {
                    stepCounter = 0;
                    return;
                }
                break;
            case 16:
                // Screen 16 is only left when battleResult is 0; otherwise the screen stays as it
                // is.
                if (battleResult != 0) {
                    return;
                }
                // The current screen is pushed and recorded in previousState before switching to
                // screen 17, so the state can be restored later; loadLevel(3, 1) then prepares
                // that screen.
                pushState();
                previousState = screenId;
                screenId = 17;
                stopSound();
                loadLevel(3, 1);
                return;
            case 42:
                stepCounter = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Called when the canvas returns to the screen; clearing isLoaded restarts frame work, and
     * clearing the drawn flags forces the next frames to redraw fully rather than assume their
     * earlier output is still visible.
     */
    public final void showNotify() {
        Thread.yield();
        frameDrawn = false;
        isIntroDrawn = false;
        isLoaded = false;
        // A longer input lock than in hideNotify(), so keys held while returning do not act on the
        // first frames.
        setInputLock(5);
        // Only screens 16 and 6 restart sound, using lastKey as the sound argument.
        if (screenId == 16 || screenId == 6) {
            playSound(lastKey);
        }
    }

    /**
     * Paints frames + 1 times, because count starts at -1: with frames = 2 it paints as count goes
     * -1 to 0, 0 to 1 and 1 to 2, then stops. Each frame busy-waits until delayMs has passed since
     * the previous frame's start, so drawing time is counted inside the delay.
     */
    private void stepFrames(int frames, int delayMs) {
        long startTime = System.currentTimeMillis();
        long count = -1L;

        while (count < frames) {
            Thread.yield();

            // While the canvas is hidden it spins without counting, so hidden time does not use up
            // frames.
            if (isLoaded) {
                continue;
            }

            flushFrame();
            count += 1L;

            long elapsed;
            do {
                Thread.yield();
            } while ((elapsed = System.currentTimeMillis() - startTime) < delayMs && elapsed >= 0L);

            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Game thread body: one-time setup, startGame(), then one frame per pass until screenId
     * becomes 0, after which save data is written and the MIDlet is destroyed.
     */
    public final void run() {
        if (!resourcesLoaded) {
            // Sets up the canvas for a 176 by 204 game area, matching the clip used in paint().
            CanvasSetup.init(GloftMYFI.instance, this, 176, 204);
            resourcesLoaded = true;
        }
        Thread.yield();
        startGame();
        long frameStart = 0L;
        frameCounter = 0;
        while (screenId != 0) {
            Thread.yield();
            // While hidden, neither input-lock countdown nor painting happens.
            if (isLoaded) {
                continue;
            }
            if (inputLocked > 0) {
                inputLocked--;
            }
            long startTime = System.currentTimeMillis();
            flushFrame();
            long elapsed;
            // Screens 15, 36 and 37 are not throttled and run their steps as fast as paint allows;
            // all others sleep for what remains of the frame period. At scale 1 a 30 ms frame
            // sleeps 83 - 30 = 53 ms; the elapsed >= 0 check skips the sleep if the clock went
            // backwards.
            if (screenId != 15 && screenId != 36 && screenId != 37
                    && ((elapsed = System.currentTimeMillis() - startTime) >= 0L && elapsed < scale * 1000 / 12)) {
                try {
                    Thread.sleep(scale * 1000 / 12 - elapsed);
                } catch (Exception ex) {
                    Exception copy = ex;
                    ex.printStackTrace();
                }
            }
        }
        // The record store is synced before the MIDlet is destroyed, so state is written while the
        // application is still alive.
        syncRecordStore(true);
        GloftMYFI.instance.destroyApp(true);
    }

    /**
     * serviceRepaints() blocks until the pending paint has run, so each call completes exactly one
     * paint() before the caller goes on to timing.
     */
    private void flushFrame() {
        repaint();
        serviceRepaints();
    }

    /**
     * Frame body: derives key edges, clips to the game area, runs the handler for screenId, then
     * applies deferred key releases and blacks out the strip below the game area.
     */
    public final void paint(Graphics graphics) {
        // A paint arriving while another is in progress returns at once, so two threads never run
        // the same handler together.
        if (isRunning) {
            return;
        }
        isRunning = true;
        // Key edges are taken before the hidden check, so presses during a hidden frame are
        // consumed. For example, heldKeys 0b01 and lastKeys 0b11 give keyPressed 0b10.
        keyPressed = ~heldKeys & lastKeys;
        heldKeys = lastKeys;
        if (isLoaded) {
            isRunning = false;
            return;
        }
        screenGraphics = graphics;
        // Everything the handlers draw is clipped to the 176 by 204 game area.
        screenGraphics.setClip(0, 0, 176, 204);
        screenGraphics.clipRect(0, 0, 176, 204);
        frameTime = System.currentTimeMillis();
        // Logs only on a change of screen, not every frame.
        if (lastState != screenId) {
            System.out.println(new StringBuffer().append("State= ").append(screenId).toString());
        }
        lastState = screenId;
        switch (screenId) {
            case 1:
                drawTitle();
                break;
            case 2:
                drawPhase();
                break;
            case 4:
                drawTick();
                break;
            case 6:
                drawMenuFrame();
                break;
            case 7:
                updateScoreScreen();
                break;
            case 9:
                updateMenuScreen();
                break;
            case 10:
                updateCreditsScroll();
                break;
            case 12:
                updateLevelSelect();
                break;
            case 15:
                advanceLoadStep();
                break;
            case 16:
                updateGameScreen();
                break;
            case 17:
                updateLoadingScreen();
                break;
            case 19:
                confirmSelection();
                break;
            case 20:
                updateTimedScreen();
                break;
            case 21:
                updateInfoScreen();
                break;
            case 29:
                updateScrollingText();
                break;
            case 30:
            case 31:
            case 32:
                updateOptionsScreen();
                break;
            case 33:
                updateLevelSelectSkip();
                break;
            case 36:
                loadSpritesPhase1();
                break;
            case 37:
                loadSpritesPhase2();
                break;
            case 38:
                updatePhaseScreen();
                break;
            case 40:
                updateMenu();
                break;
            case 41:
                updateResults(lastIndex);
                break;
            case 42:
                handleExit();
                break;
            case 44:
                updateStageIntro();
                break;
            case 45:
                updateStartPrompt();
                break;
            case 46:
                runLevelSelect();
                break;
            case 47:
                handleKeyInput();
                break;
            case 48:
                showLoadingScreen();
                break;
            case 49:
            case 50:
                drawPopupScreen();
                break;
            // Screen ids with no case draw nothing but still get key-release handling and the
            // bottom strip.
            default:
                break;
        }
        // Releases are applied only after the handler has run, so a key pressed and released
        // between two paints still shows in lastKeys and keyPressed for one frame.
        if (releasedKeys != 0) {
            lastKeys &= ~releasedKeys;
        }
        releasedKeys = 0;
        // The guard is dropped before the bottom strip is drawn; only the handler part of paint is
        // guarded.
        isRunning = false;
        paintCount++;
        // Fills a 4-pixel strip from y 204 to 207 in black, below the game area, on every frame
        // that reaches this point.
        screenGraphics.setClip(0, 204, 176, 4);
        screenGraphics.clipRect(0, 204, 176, 4);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 204, 176, 4);
        screenGraphics = null;
    }
}
