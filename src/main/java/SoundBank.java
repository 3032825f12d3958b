/*
 * Runs the game's main screen and frame loop. The constructor switches to full-screen mode, makes
 * the canvas the current display and starts a thread that executes run. run shows a startup screen
 * once, calls initialize, then paints frame after frame until gameState becomes 0, and finally
 * calls release and destroys the application. Almost all game data lives in public static fields
 * that the static initializer gives defaults and that every part of the program reads and writes.
 * hideNotify and showNotify set the hidden flag that idles the loop, stop and restart sound, and
 * move a running game into a paused state.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The canvas is also its own Runnable, so the thread started in the constructor drives painting
 * synchronously through paintNow. All state is static, so any second instance would share it and
 * start a second loop.
 */
public final class SoundBank extends Canvas implements Runnable {
    /**
     * Casting the millisecond clock to int keeps only its low 32 bits, which is enough for a seed
     * that differs between launches.
     */
    public static int randomSeed = (int) System.currentTimeMillis();
    public static boolean debugEnabled = false;
    public static String version = "x.x.x";
    /**
     * MIDlet-Version is the standard application attribute that holds a MIDlet suite's version.
     */
    public static String versionProperty = "MIDlet-Version";
    public static String gameCode = "XIII2";
    public static int pendingState;
    public static boolean stateChanged;
    public static int gameState;
    public static int stateFrame;
    public static int stateParam;
    public static int previousGameState;
    public static String[] texts;
    public static int animFrame = 0;
    public static int animTimer = 0;
    public static int scrollOffset = 0;
    public static int scrollTarget = 0;
    public static int selectedIndex;
    public static boolean paused = false;
    public static boolean hidden = false;
    /**
     * Declared volatile so that writes made on one thread are seen by the others.
     */
    public static volatile boolean busy = false;
    public static Sprite fontSprite;
    public static Sprite smallFontSprite;
    public static Sprite menuSprite;
    public static Sprite hudSprite;
    public static Sprite interfaceSprite;
    public static Sprite iconSprite;
    public static Sprite[] sprites;
    public static boolean[] spriteLoaded;
    public static Sprite playerSprite;
    public static Sprite enemySprite;
    public static Sprite weaponSprite;
    public static Sprite effectSprite;
    public static Sprite itemSprite;
    public static Sprite mapSprite;
    public static int level = 0;
    public static int mission = 0;
    public static int checkpoint = 0;
    public static int difficulty;
    public static int[] layoutValues;
    public static Sprite[] levelSprites;
    public static Sprite2 playerAnim;
    public static Sprite2 weaponAnim;
    public static Sprite2 crosshairAnim;
    public static Sprite2 cursorAnim;
    public static Sprite2 arrowAnim;
    public static Sprite2 loadingAnim;
    public static Sprite2 logoAnim;
    public static Sprite2 titleAnim;
    public static Sprite2 menuAnim;
    public static Sprite2 hudAnim;
    public static Sprite2 healthAnim;
    public static Sprite2 ammoAnim;
    public static Sprite2 radarAnim;
    public static Sprite2 mapAnim;
    public static Sprite2 doorAnim;
    public static Sprite2 explosionAnim;
    public static Sprite2 bloodAnim;
    public static Sprite2 muzzleAnim;
    public static Sprite2 smokeAnim;
    public static Sprite2 sparkAnim;
    public static Sprite2 bulletAnim;
    public static Sprite2 grenadeAnim;
    public static Sprite2 itemAnim;
    public static Sprite2 keyAnim;
    public static Sprite2 objectiveAnim;
    public static Sprite2 dialogAnim;
    public static Sprite2 portraitAnim;
    public static int missionProgress;
    /**
     * Five single-bit masks, stepped through by keyMaskIndex, which the static initializer starts
     * at 0.
     */
    private static int[] keyMasks;
    private static int keyMaskIndex;
    public static boolean soundEnabled;
    public static int transitionStep;
    public static int frameIndex;
    public static int frameScale;
    public static boolean musicEnabled;
    public static boolean vibrationEnabled;
    public static int volume;
    public static boolean popupOpen;
    public static boolean confirmOpen;
    public static boolean[] levelUnlocked;
    public static boolean[] optionsVisible;
    /**
     * Holds -1 when no sound is waiting. pause stores the playing sound here before stopping it.
     */
    public static int pausedSound;
    public static boolean startupShown;
    public static int queuedSound;
    public static int requestedSound;
    public static int soundLoops;
    /**
     * A jagged table: each row has its own length, so code reading it must check the row's length
     * rather than assume a fixed width.
     */
    public static int[][] menuItems;
    public static String message;
    public static int textWidth;
    public static int textHeight;
    public static int[] textOffsets;
    public static byte[][] resourceData;
    public static InputStream resourceStream;
    public static boolean resourceOpen;
    public static int resourceIndex;
    public static boolean firstLoad;
    /**
     * Holds 42 stream slots, filled elsewhere, one per sound index.
     */
    public static ByteArrayInputStream[] soundStreams;
    public static Player player;
    public static SoundPlayer soundPlayer;
    public static int currentSound;
    /**
     * Private flags. hideNotify never touches interruptedByCall, and showNotify clears it each
     * time the canvas becomes visible again.
     */
    private static boolean exitRequested;
    private static boolean interruptedByCall;
    public static int frameCounter;
    public static Graphics graphics;
    public static long lastFrameTime;
    public static int lastKey;
    /**
     * keyCodes, keyTimes and keyStates are parallel arrays of 15 entries, and the same index
     * refers to one key in all three.
     */
    public static int[] keyCodes;
    public static int[] keyTimes;
    public static int[] keyStates;
    public static int pressedKey;
    public static int gamePhase;
    public static int pauseMode;
    public static int[] playerFlags;
    public static int cameraX;
    public static int cameraY;
    public static boolean cameraLocked;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileSize;
    public static boolean mapLoaded;
    private static boolean keyHeld;
    public static long levelStartTime;
    public static int lives;
    public static int score;
    public static int[] inventory;
    public static int health;
    public static int armor;
    public static int ammo;
    public static int clips;
    public static int weapon;
    public static int weaponIndex;
    public static int weaponCount;
    public static int zoomLevel;
    public static int enemyCount;
    public static int stage;
    public static int stageLimit;
    public static int enemyKilled;
    public static int enemyTotal;
    public static boolean alarmOn;
    public static int alarmTimer;
    public static int objectiveIndex;
    public static int objectiveCount;
    public static int objectiveTimer;
    public static boolean objectiveDone;
    public static int targetX;
    public static int targetY;
    public static int targetAngle;
    public static int targetDistance;
    public static int aimX;
    public static int aimY;
    public static int aimSpeed;
    public static int aimTimer;
    /**
     * The bullet arrays are parallel pools of 10 slots, and an index is valid for all eight arrays
     * at once.
     */
    public static int[] bulletX;
    public static int[] bulletY;
    public static int[] bulletDx;
    public static int[] bulletDy;
    public static int[] bulletTimer;
    public static int[] bulletOwner;
    public static byte[] bulletType;
    public static int[] bulletDamage;
    public static int bulletCount;
    public static int bulletIndex;
    public static byte[] saveData;
    public static byte[] recordScores;
    public static byte[] recordTimes;
    public static byte[] recordKills;
    public static byte[] recordShots;
    public static byte[] recordHits;
    public static byte recordCount;
    public static int recordIndex;
    public static byte[] settingsData;
    public static byte settingsVersion;
    public static int settingsOffset;
    public static int settingsLength;
    public static byte[] recordBuffer;
    public static final int[] xpTable;
    public static final int[] rewardTable;
    public static final int[] weaponSlots;
    public static int maxHealth;
    public static int startLives;
    public static int[] rankThresholds;
    public static int[] stageLimits;
    public static int[] stageBonus;
    public static int[] tileFlags;
    public static int[] tileData;
    public static Sprite tileSprite;
    public static int scrollX;
    public static int scrollY;
    public static int scrollDx;
    public static int scrollDy;
    public static String dialogText;
    public static String[] dialogLines;
    public static byte dialogLine;
    public static byte dialogPage;
    public static byte dialogSpeaker;
    private static String dialogTitle;
    private static long dialogStart;
    private static long dialogEnd;
    public static int highlightedItem;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuScroll;
    public static int menuSelection;
    public static int menuCount;
    public static boolean menuVisible;
    public static int cursorX;
    public static int cursorY;
    public static int cursorFrame;
    public static int cursorTarget;
    public static Sprite2 pointerAnim;
    public static int lineSpacing;
    public static int fontHeight;
    public static int smallFontHeight;
    public static int bigFontHeight;
    public static int textOffsetX;
    public static int textOffsetY;
    public static Sprite2 fadeAnim;
    public static Sprite2 flashAnim;
    public static Sprite2[] enemyAnims;
    public static int enemyAnimCount;
    public static Sprite2[] civilianAnims;
    public static int civilianAnimCount;
    public static Sprite2[] projectileAnims;
    public static int projectileAnimCount;
    public static Sprite2[] pickupAnims;
    public static int pickupAnimCount;
    public static Sprite2[] effectAnims;
    public static int effectAnimCount;
    public static Sprite2[] decalAnims;
    public static Sprite2[] triggerAnims;
    public static int triggerAnimCount;
    public static Sprite2[] doorAnims;
    public static int doorAnimCount;
    public static Sprite2[] crateAnims;
    public static int crateAnimCount;
    public static Sprite2[] barrelAnims;
    public static int barrelAnimCount;
    public static Sprite2[] lightAnims;
    public static int lightAnimCount;
    public static Sprite2[] cameraAnims;
    public static int cameraAnimCount;
    public static Sprite2[] laserAnims;
    public static int laserAnimCount;
    public static Sprite2[] mineAnims;
    public static int mineAnimCount;
    public static Sprite2[] turretAnims;
    public static int turretAnimCount;
    public static Sprite2[] vehicleAnims;
    public static int vehicleAnimCount;
    public static Sprite2[] platformAnims;
    public static int platformAnimCount;
    public static Sprite2[] ladderAnims;
    public static int ladderAnimCount;
    public static Sprite2[] switchAnims;
    public static int switchAnimCount;
    public static Sprite2[] hintAnims;
    public static int hintAnimCount;
    public static Sprite2[] markerAnims;
    public static int markerAnimCount;
    public static Sprite2[] bonusAnims;
    public static int bonusAnimCount;
    public static boolean animsLoaded;
    public static int[] layerOffsets;
    public static int[] layerWidths;
    public static int[] layerHeights;
    public static short[][] layerTiles;
    public static byte[][] layerFlags;
    public static byte[] collisionMap;
    public static byte[][] moduleData;
    public static int mapColumns;
    public static int mapRows;
    public static int tileWidth;
    public static int tileHeight;
    public static int mapOriginX;
    public static int mapOriginY;
    public static short[] moduleIds;
    public static byte[] moduleWidths;
    public static byte[] moduleHeights;
    public static short[] frameIds;
    public static byte[] frameWidths;
    public static byte[] frameHeights;
    public static Image[] images;
    public static Image[] tileImages;
    public static int loadedLevel;
    public static int[] levelFileStart;
    public static int[] levelFileCount;
    public static String[] levelFiles;
    public static int levelFileTotal;
    public static int[][] levelObjects;
    public static int levelObjectCount;
    public static int activeObject;
    public static int objectTimer;
    public static int triggeredObject;
    public static int linkedObject;
    public static int objectState;
    public static boolean objectsReady;
    public static int spawnIndex;
    public static int[] spawnQueue;
    public static boolean spawnPending;
    public static int spawnX;
    public static int spawnY;
    public static int[] pathX;
    public static int pathLength;
    public static int[] pathY;
    public static int pathIndex;
    public static byte[] pathData;
    public static final int[] weaponDelays;
    public static final int[] weaponRanges;
    public static byte[] weaponData;
    public static boolean reloading;
    public static int reloadTimer;
    public static int fireTimer;
    public static int recoil;
    public static int spread;
    public static int shotCount;
    public static int hitCount;
    public static int killCount;
    public static boolean weaponSwitching;
    public static final int[] actionAnims;
    public static final int[] actionFrames;
    public static int speed;
    public static int velocityX;
    public static int velocityY;
    public static int jumpHeight;
    public static int fallDistance;
    public static int stepTimer;
    public static int stepIndex;
    public static Sprite2 shadowAnim;
    public static Sprite2 reflectionAnim;
    public static Sprite2 splashAnim;
    public static Sprite2 dustAnim;
    public static int[] particleData;
    public static int particleCount;
    public static int particleIndex;
    public static Sprite2[] particleAnims;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static boolean shaking;
    public static int flashColor;
    public static int flashTimer;
    public static boolean flashing;
    public static int fadeLevel;
    public static int fadeSpeed;
    public static int fadeTarget;
    public static int fadeColor;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean redrawAll;
    public static boolean redrawHud;
    public static int loadStep;
    public static int loadTotal;
    public static int loadProgress;
    public static int loadTarget;
    public static int loadTimer;
    public static int inputDelay;
    public static boolean inputBlocked;
    public static byte[][] fontData;
    public static short[][] fontOffsets;
    public static int fontIndex;
    public static int fontColor;
    public static int fontSpacing;
    /**
     * Index 0 holds 0, index 30 holds 8192 (half of 16384), and index 90 holds 16384, giving 91
     * entries in all.
     */
    public static int[] sinTable;

    static {
        int[] originOffsets = {-344, 0, -695};
        int[] leftOffsets = {-12, -12, -12, 0, 0, 0, 0};
        // The static initializer runs once when the class loads, before the constructor starts the
        // frame thread. Every default the loop and the callbacks rely on is therefore in place
        // before run can read it.
        difficulty = 0;
        layoutValues = new int[]{57, 72, 109, 0, 0, 0};
        int[] rightOffsets = {0, -12, -12, 0, 0, 0, 0};
        keyMasks = new int[]{262144, 2, 8, 128, 512};
        keyMaskIndex = 0;
        soundEnabled = true;
        transitionStep = 0;
        frameIndex = 0;
        frameScale = 1;
        musicEnabled = true;
        vibrationEnabled = true;
        volume = 0;
        popupOpen = false;
        confirmOpen = false;
        optionsVisible = new boolean[]{true, true, true, true, true, true, true, true, true};
        // Setting pausedSound, queuedSound and requestedSound to -1 is the marker meaning no
        // sound. hideNotify resets requestedSound to this value.
        pausedSound = -1;
        startupShown = false;
        queuedSound = -1;
        requestedSound = -1;
        soundLoops = 0;
        menuItems = new int[][]{{0, 1, 2, 4, 3, 9, 10, 6, 8, 11, 12, 99, 93}, {5, 6, 8, 7, 11, 92, 93}, {6, 13, 27, 92, 93},
                {30, 32, 13, 8, 33, 34, 12, 92, 93}, {41, 42, 43, 92, 93}, {38, 39, 40, 92, 93}, {44, 45, 46, 99, 93},
                {99, 32, 13, 15, 34, 12, 92, 93}, {47, 52, 50, 48, 49, 51, 92, 93}, {53, 55, 54}, {89, 99, 99},
                {56, 58, 57}, {62, 63, 64, 65, 68, 67}, {90, 99, 99}, {59, 61, 60},
                {69, 82, 80, 81, 83, 84, 85, 72, 92, 88}, {35, 36, 37, 92, 93}};
        resourceOpen = false;
        // resourceIndex and loadedLevel start at -1, so no index is current until one is assigned.
        resourceIndex = -1;
        firstLoad = true;
        soundStreams = new ByteArrayInputStream[42];
        exitRequested = false;
        interruptedByCall = false;
        lastFrameTime = 0L;
        lastKey = -1;
        keyCodes = new int[15];
        keyTimes = new int[15];
        keyStates = new int[15];
        pressedKey = -1;
        cameraLocked = false;
        keyHeld = false;
        lives = 2;
        weaponIndex = 0;
        weaponCount = 1;
        zoomLevel = 27;
        bulletX = new int[10];
        bulletY = new int[10];
        bulletDx = new int[10];
        bulletDy = new int[10];
        bulletTimer = new int[10];
        bulletOwner = new int[10];
        bulletType = new byte[10];
        bulletDamage = new int[10];
        saveData = new byte[27];
        recordScores = new byte[7];
        recordTimes = new byte[7];
        recordKills = new byte[7];
        recordShots = new byte[7];
        recordHits = new byte[7];
        recordCount = 0;
        recordIndex = 0;
        settingsData = new byte[21];
        settingsVersion = 0;
        settingsOffset = 0;
        settingsLength = 0;
        xpTable = new int[]{1, 2, 3, 3, 3, 5, 5, 5, 5, 8, 8, 10, 15, 25, 29};
        rewardTable = new int[]{1, 5, 10, 15, 20, 25, 30, 35, 40, 50, 100, 200};
        weaponSlots = new int[]{-1, -1, -1, 0, 3, 4, -1};
        maxHealth = 100;
        startLives = 2;
        // stageLimits and stageBonus have nine entries each, and stageBonus holds -1 in every slot
        // from index 3 on.
        rankThresholds = new int[]{5, 4, 3, 6, 7};
        stageLimits = new int[]{3, 3, 3, 6, 6, 7, 6, 4, 4};
        stageBonus = new int[]{5, 5, 5, -1, -1, -1, -1, -1, -1};
        tileFlags = new int[]{511, 511, 0, 337, 1023, 1023, 1, 0, 1023, 256, 0, 0, 0, 0, 1023, 0, 472, 0, 0, 0, 0, 0, 0, 1, 0,
                0, 259, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 512, 0, 512, 512, 512, 512, 0, 512, 0, 32, 0, 0,
                0, 32, 0, 0, 0, 0, 0, 504, 337, 170, 0, 0, 170, 337, 0};
        tileData = new int[]{0, 4918084, 0, 4459581, 4459774, 4459774, 4460031, 0, 0, 266244, 263935, 262655, 262911, 255,
                267280, 267774, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 277757, 0, 0,
                0, 16384, 16656, 0, 0, 279614, 0, 0, 0, 0, 0, 0, 0, 0, 0, 19982, 0, 0, 20736, 0, 0, 0, 22022, 0, 22794,
                0, 0, 0, 0, 24063, 41784, 24324, 24581, 0, 0, 0, 0, 26110, 0, 0, 26879, 0, 27391, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 30207, 0, 0, 30734, 31038, 0, 0, 0, 32016, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 35587, 0, 0,
                0, 36630, 36887, 0, 0, 0, 37916, 0, 38429, 0, 0, 39455, 0, 0, 0, 0, 0, 40974, 41252, 0, 0, 0, 0, 0, 0,
                43776, 4918083, 0, 4918084, 41521, 4918085};
        zoomLevel = 1;
        stage = 0;
        // This line must come after stageLimits is built. With stage 0 it reads stageLimits[0], so
        // stageLimit starts at 3.
        stageLimit = stageLimits[stage];
        scrollX = 0;
        scrollY = 0;
        scrollDx = 0;
        scrollDy = 0;
        dialogText = null;
        dialogLines = null;
        dialogLine = 0;
        dialogPage = 0;
        dialogSpeaker = 0;
        highlightedItem = -1;
        menuX = 0;
        menuY = 0;
        menuWidth = 0;
        menuHeight = 0;
        menuScroll = 0;
        menuSelection = -1;
        menuVisible = true;
        cursorTarget = -1;
        lineSpacing = 6;
        fontHeight = 12;
        smallFontHeight = 12;
        bigFontHeight = 12;
        textOffsetX = 0;
        moduleData = new byte[10][];
        loadedLevel = -1;
        // Each start equals the previous start plus the previous count: 0 + 2 = 2 and 2 + 4 = 6.
        // levelFileTotal takes its value from levelFileStart's length, which is 3.
        levelFileStart = new int[]{0, 2, 6};
        levelFileCount = new int[]{2, 4, 3};
        levelFiles = new String[]{"/l0a", "/l0a1", "/l0a2"};
        levelFileTotal = levelFileStart.length;
        activeObject = -1;
        triggeredObject = -1;
        linkedObject = -1;
        objectState = 0;
        objectsReady = false;
        spawnIndex = 0;
        // Allocates 15 spawn queue entries and 100 path points per axis. pathX and pathY are
        // indexed together by pathIndex.
        spawnQueue = new int[15];
        pathX = new int[100];
        pathY = new int[100];
        pathIndex = 0;
        pathData = null;
        weaponDelays = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        // There are nine weapon ranges, and all nine delays in weaponDelays start at 0.
        weaponRanges = new int[]{120, 160, 200, 300, 260, 250, 250, 300, 400};
        int[][] ranges = {{35, 50}, {50, 60}};
        weaponSwitching = false;
        // actionAnims and actionFrames both have 11 entries, so one index selects a pair of
        // values.
        actionAnims = new int[]{4, 46, 4, 44, 45, 43, 47, 48, 4, 4, 46};
        actionFrames = new int[]{18, 3, 31, 1, 2, 1, 1, 1, 74, 75, 4};
        speed = 1;
        stepIndex = 0;
        shakeX = 0;
        shakeY = 0;
        shakeTimer = 0;
        redrawAll = true;
        redrawHud = false;
        loadStep = 0;
        int[] soundList = {14, 33, 34, 35, 36, 37, 38, 39, 40, 41};
        fontData = new byte[5][];
        fontOffsets = new short[5][];
        // sine of 0..90 degrees, scaled to 16384
        sinTable = new int[]{0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240, 4516,
                4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438, 8682, 8923,
                9162, 9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982, 12176,
                12365, 12551, 12733, 12911, 13085, 13255, 13421, 13583, 13741, 13894, 14044, 14189, 14330, 14466, 14598,
                14726, 14849, 14968, 15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749, 15826, 15897, 15964, 16026,
                16083, 16135, 16182, 16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382, 16384};
    }

    public SoundBank() {
        // The display is set only after full-screen mode is on, so the canvas is never shown at
        // the smaller size. The thread starts last, once the canvas is current.
        setFullScreenMode(true);
        Display.getDisplay(GloftMYFI.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Resume always repaints, but only when paused is set does it clear the flag and make the
     * canvas current again.
     */
    public final void resume() {
        if (paused) {
            paused = false;
            Display.getDisplay(GloftMYFI.instance).setCurrent(this);
        }
        repaint();
    }

    public static void pause() {
        // The sound index must be read before stopSound runs. The order matters because
        // pausedSound keeps only what isSoundPlaying reported at this moment.
        paused = true;
        // remember the playing sound so it can be restarted later
        if (isSoundPlaying()) {
            pausedSound = getCurrentSound();
        }
        stopSound();
    }

    public static void exit() {
        stopSound();
        // SoundPlayer.stopAll is static, yet it runs only when a soundPlayer instance exists.
        if (soundPlayer != null) {
            SoundPlayer.stopAll();
        }
        // In MIDP, passing null to Display.setCurrent asks for the application to be moved to the
        // background.
        Display.getDisplay(GloftMYFI.instance).setCurrent(null);
    }

    /**
     * This is the system callback for when the canvas leaves the screen. Setting hidden makes run
     * and paintFrames spin without painting until showNotify clears it.
     */
    public final void hideNotify() {
        Thread.yield();
        hidden = true;
        stopSound();
        System.out.println("------------------ stop sound hide notify");
        requestedSound = -1;
        highlightedItem = -1;
        // A delay of 1 here, against 5 in showNotify, so the longer delay applies when the canvas
        // comes back.
        setInputDelay(1);
        switch (gameState) {
            case 6:
            case 17:
                // In phases 4, 5, 6, 14 and 16, pauseMode always becomes 2. In the other phases it
                // becomes 2 if either bit of 0x30000 is set in playerFlags[1], and otherwise 1,
                // except that phase 2 with neither bit set leaves pauseMode unchanged. For
                // example, phase 3 with playerFlags[1] = 0x10000 gives 2. playerFlags must be
                // allocated whenever this branch runs.
                if (gamePhase != 5 && gamePhase != 4 && gamePhase != 16 && gamePhase != 6 && gamePhase != 14) {
                    if ((playerFlags[1] & 0x30000) != 0) {
                        pauseMode = 2;
                    } else if (gamePhase != 2) {
                        pauseMode = 1;
                    }
                } else {
                    pauseMode = 2;
                }
                System.out.println("------------------ stop sound hide notify 2");
                // Both return and break end the method here. The only extra effect in phase 8 is
                // that animFrame is reset to 0.
                if (gamePhase == 8) {
                    animFrame = 0;
                    return;
                }
                break;
            case 16:
                // While a transition is in progress (transitionStep not 0), state 16 is left as it
                // is. That is also the only way state 16 can still hold when showNotify runs.
                if (transitionStep != 0) {
                    return;
                }
                enterPause();
                // The old state is saved before it is overwritten, so previousGameState records
                // 16. Once gameState is 17, showNotify will not restart sound, because it replays
                // only in states 16 and 6.
                previousGameState = gameState;
                gameState = 17;
                stopSound();
                initMenu(3, 1);
                return;
            case 42:
                animFrame = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Clearing hidden lets run paint again on its next pass. The five-frame input delay counts
     * down once per painted frame in run.
     */
    public final void showNotify() {
        Thread.yield();
        keyHeld = false;
        interruptedByCall = false;
        hidden = false;
        setInputDelay(5);
        if (gameState == 16 || gameState == 6) {
            // Replays currentSound rather than pausedSound.
            playSound(currentSound);
        }
    }

    // paints frames + 1 frames, waiting interval ms between them
    private void paintFrames(int frames, int interval) {
        long currentTimeMillis = System.currentTimeMillis();
        long painted = -1L;
        while (painted < frames) {
            Thread.yield();
            // While hidden, the loop only yields and does not count, so the call returns only
            // after enough frames have actually been painted once the canvas is visible again.
            if (hidden) {
                continue;
            }
            paintNow();
            painted += 1L;
            long elapsed;
            do {
                Thread.yield();
            } while ((elapsed = System.currentTimeMillis() - currentTimeMillis) < interval && elapsed >= 0L);
            currentTimeMillis = System.currentTimeMillis();
        }
    }

    public final void run() {
        if (!startupShown) {
            // Because startupShown is static, the startup screen appears only once per class load,
            // even if run is entered again.
            StartupScreen.show(GloftMYFI.instance, this, 208, 204);
            startupShown = true;
        }
        Thread.yield();
        initialize();
        long frameStart = 0L;
        frameCounter = 0;
        // gameState 0 is the only way out of the loop. Whatever sets it causes release(true) and
        // destroyApp(true) on the next pass.
        while (gameState != 0) {
            Thread.yield();
            if (hidden) {
                continue;
            }
            // inputDelay drops by one per painted frame and stops at 0, so a delay of 5 lasts five
            // frames.
            if (inputDelay > 0) {
                inputDelay--;
            }
            long currentTimeMillis = System.currentTimeMillis();
            paintNow();
            long elapsed;
            // limit to 12 frames per second, scaled by frameScale
            if (gameState != 15 && gameState != 36 && gameState != 37
                    && ((elapsed = System.currentTimeMillis() - currentTimeMillis) >= 0L && elapsed < frameScale * 1000 / 12)) {
                try {
                    Thread.sleep(frameScale * 1000 / 12 - elapsed);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        release(true);
        GloftMYFI.instance.destroyApp(true);
    }

    /**
     * serviceRepaints blocks until the pending paint has been delivered, so each call finishes
     * drawing before the caller times or counts the frame.
     */
    private void paintNow() {
        repaint();
        serviceRepaints();
    }
}
