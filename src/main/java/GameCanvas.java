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
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is also its own Runnable, so the thread started in the constructor drives painting
 * synchronously through paintNow. All state is static, so any second instance would share it and
 * start a second loop.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Casting the millisecond clock to int keeps only its low 32 bits, which is enough for a seed
     * that differs between launches.
     */
	/**
	 * Seeded from the clock, so nextRand gives a different sequence on each run.
	 */
    public static int nRand = (int) System.currentTimeMillis();
    public static boolean bExitCmd = false;
    /**
     * Appended after the "V" line when updateScrollList draws the scrolling text.
     */
    public static String version = "x.x.x";
    /**
     * MIDlet-Version is the standard application attribute that holds a MIDlet suite's version.
     */
    public static String strVersionKey = "MIDlet-Version";
	/**
	 * Opened with createIfNecessary set to true, so the first save creates the store and a read on
	 * an empty store leaves every field unchanged.
	 */
    public static String recordStoreName = "XIII2";
    public static int bonusCount;
    public static boolean musicEnabled;
    /**
     * Id of the active screen; the loaders set it from previousScreen when they finish, and the
     * selection handlers switch it to 6 or 41.
     */
    /**
     * Id of the active screen; the handlers here branch on values such as 19, 29, 30, 31, 32, 36,
     * 40, 41 and 44.
     */
    /**
     * exitLevel and completeLevel set this together with stateTimer = 0, so a new state always
     * starts its timer from zero.
     */
	/**
	 * initScreen sets this to 40 when a paged screen starts.
	 */
    public static int screenState;
    public static int currentLevel2;
    /**
     * Screen that the loaders restore once their last step has run.
     */
    public static int previousScreen;
    public static int frameDelay;
    /**
     * Needs at least five entries: drawMenuLabels always draws index 4 and then cycles through
     * indices 0 to 3.
     */
    public static String[] CurrentLine;
    /**
     * Frames since the current screen was entered; setting it to 0 makes the next call see 1 and
     * repaint the static layers.
     */
    /**
     * Per-screen frame counter. A value of 1 triggers one-time drawing, and updateSelection sets
     * it back to 1 to force a repaint after a page change.
     */
    /**
     * Frames spent in the current screen state; handlers treat 1 as the setup frame, so setting it
     * to 0 makes the next call redo setup.
     */
	/**
	 * Counts updateMenu calls on the current page; renderMenu repaints the static frame only when
	 * this equals 1, and a page change resets it to 1.
	 */
    public static int frameCount3 = 0;
    /**
     * Counts the frames of a held confirm or back action; while it is above 0 input is locked and
     * the matching label is drawn pressed.
     */
    /**
     * In the intro it counts back presses being confirmed; while it is nonzero the intro frame
     * counter is frozen.
     */
    public static int blinkTick = 0;
    /**
     * Holds the pending action code (65536, 32768 or 1) so a branch runs again on later frames
     * without the button; -1 clears it.
     */
    /**
     * Holds 32768 to replay a back press on the next frame, and is set to -1 when the intro is
     * left so the press is not handled again.
     */
	/**
	 * pressState latches a button mask across frames: the level-select screen stores 32768 here so
	 * a back press carries into the next frame, and -1 clears the latch.
	 */
    public static int idleTicks = 0;
    /**
     * 1 or 2, naming which label frame drawSlots leaves out while blinkTick is above 0.
     */
    public static int actionType = 0;
    public static int selectedIndex;
    public static boolean paused = false;
    public static boolean hidden = false;
    /**
     * Declared volatile so that writes made on one thread are seen by the others.
     */
	/**
	 * Set for the length of paint's frame work so that a paint call arriving during a frame
	 * returns at once instead of running a second handler on the same shared state.
	 */
    public static volatile boolean bBusy = false;
    public static SpriteFont farLayer;
    public static SpriteFont background2;
	/**
	 * The smaller text renderer; most body text and counters are drawn through it.
	 */
    public static SpriteFont textFont;
	/**
	 * The title renderer; its visible field is set to 1 or 0 before each title draw.
	 */
    public static SpriteFont bannerSprite;
    public static SpriteFont buttonSprite;
    public static SpriteFont baseLayer;
    /**
     * Created with 70 entries at loading step 7, and only if it is still null, so entries from an
     * earlier load are kept.
     */
	/**
	 * Sprite table; entries 8 and 50 are the ones used as sources for new Actor objects here.
	 */
    /**
     * paintHud takes index 4 as the frame sprite for the lower panel, so this needs at least five
     * entries.
     */
	/**
	 * Indexed by number in renderMenu, for example entries 4, 8, 14, 43, 45, 46, 63 and 66; those
	 * entries must be loaded before the matching page is shown.
	 */
    public static SpriteFont[] fontTable;
    public static boolean[] bankLoaded;
    public static SpriteFont levelSprite;
    public static SpriteFont cursorSprite2;
    public static SpriteFont bannerImage;
    public static SpriteFont frameSprite;
    public static SpriteFont bulletSheet;
    public static SpriteFont buttonSprite2;
    /**
     * Derived from currentSlot in drawWheel; only its negation is used, as the map's x offset.
     */
    public static int wheelAngle = 0;
    public static int menuSelection = 0;
    public static int animTicks;
    public static int activeIndex = 0;
    /**
     * Indexed by activeIndex; renderFrame repaints labels once animTicks passes the entry's value.
     */
    public static int[] levelIds;
    public static SpriteFont[] hudSprites;
	/**
	 * Created in screen 57 only when the low 16 bits of levelFlags[0] are zero.
	 */
    public static Actor cursor;
	/**
	 * backSprite and frontSprite are created by screen 27 and then repositioned by many later
	 * screens, each time behind a null check.
	 */
	/**
	 * Page sprites that renderMenu creates and draws; updateMenu clears them when the paged screen
	 * is left.
	 */
    public static Actor backSprite;
    public static Actor frontSprite;
	/**
	 * cursorSprite, helpPanel and creditsButton are set to null by some elements, so every element
	 * that moves them checks for null first.
	 */
    public static Actor cursorSprite;
    public static Actor helpPanel;
    public static Actor creditsButton;
    public static Actor extraSprite;
    public static Actor markerD;
    public static Actor markerE;
    public static Actor hudPanel;
    public static Actor nextButton;
    public static Actor energyBar;
    public static Actor redoButton;
    public static Actor bottomPanel;
    public static Actor centerPanel;
    public static Actor menuCursor;
    public static Actor gamePanel;
    public static Actor moveLeftArrow;
    public static Actor moveRightArrow;
	/**
	 * buttonPanel and choiceB are recreated with a new animation by screens 29, 30 and 31, and
	 * only moved by screen 93.
	 */
    public static Actor buttonPanel;
    public static Actor choiceB;
    public static Actor choiceC;
    public static Actor actorA;
	/**
	 * Created unconditionally by screens 57 and 82, but only when still null by screens 42 and
	 * 114, so those two keep an existing instance across repaints.
	 */
    public static Actor actorB;
    public static Actor cancelWidget;
    public static Actor player;
    public static Actor cameraTarget;
    public static int flashCounter;
    /**
     * Five single-bit masks, stepped through by keyMaskIndex, which the static initializer starts
     * at 0.
     */
	/**
	 * Key masks that must be pressed in this order; cheatIndex is the position of the next
	 * expected mask.
	 */
	/**
	 * One button mask per step; cheatIndex counts how many steps have matched in a row on the
	 * level-select screen.
	 */
    private static int[] cheatSequence;
	/**
	 * Cleared to 0 by resetState.
	 */
	/**
	 * Position in cheatSequence of the next expected key bits; it goes back to 0 on any other key
	 * press or once the whole sequence has been entered.
	 */
    private static int cheatIndex;
    public static boolean cheatEnabled;
    public static int animTick;
    /**
     * Bit 2 asks paintHud for a full redraw of both panels; paintHud clears every bit once it has
     * drawn.
     */
    public static int pendingAction;
    public static int frameScale;
    public static boolean awaitingLevel;
    public static boolean hasBonusB;
    public static int volume;
    public static boolean popupOpen;
    public static boolean confirmOpen;
	/**
	 * Allocated on first use by the tip picker; one flag per tip, 14 in all.
	 */
    public static boolean[] usedFlags;
    /**
     * One flag per slot, indexed by currentSlot; it gates confirmation and the locked overlay.
     */
	/**
	 * Read together with unlockedLevels to choose one of three status strings for currentSlot.
	 */
    public static boolean[] unlocked;
    /**
     * Holds -1 when no sound is waiting. pause stores the playing sound here before stopping it.
     */
    /**
     * Any nonzero value forces a wheel redraw (handlers set -1 or 16777215); loadIntroSprites also
     * treats it as a repaint-only frame.
     */
    /**
     * Nonzero forces the intro to redraw its softkeys; it is cleared right after use, and the
     * result screen sets it to -1.
     */
	/**
	 * Set to -1 by initScreen and when the paged screen is left.
	 */
    public static int redrawFlag;
    public static boolean startupShown;
    public static int dirtyFlags;
    public static int requestedSound;
    public static int nMenuScroll;
    /**
     * A jagged table: each row has its own length, so code reading it must check the row's length
     * rather than assume a fixed width.
     */
	/**
	 * Each entry is one menu: indexes 1 to length-3 are item codes, and bits 0x10000 and 0x20000
	 * on an item are read by loadMap.
	 */
	/**
	 * Menu arrays indexed by map number; updateMenuFlags sets and clears flag bits in maps 0 and
	 * 12 in place.
	 */
    public static int[][] levelMaps;
    public static String currentLib;
    public static int nLibCount;
	/**
	 * In streamed mode, the index of the entry whose data starts at the stream's current position.
	 */
    public static int nLibPrevIndex;
	/**
	 * Start of each entry in the open library, measured from the first byte after the offset
	 * table. Entry i spans offsets[i] to offsets[i+1], so the last offset only marks an end and
	 * nLibCount-1 entries can be read.
	 */
    public static int[] octOffsets;
	/**
	 * Every entry of a library opened with bLoadAll; null in streamed mode and after Lib_Close.
	 */
    public static byte[][] octData;
    public static InputStream iLibInputStream;
    public static boolean canContinue;
    public static int resourceIndex;
    public static boolean optionFlagC;
    /**
     * Holds 42 stream slots, filled elsewhere, one per sound index.
     */
    public static ByteArrayInputStream[] streams;
    public static Player mediaPlayer;
    public static SoundPlayer sndPlayer;
    public static int currentSound;
    /**
     * Private flags. hideNotify never touches interruptedByCall, and showNotify clears it each
     * time the canvas becomes visible again.
     */
    /**
     * Set to true at the start of every loadLibraryElements pass.
     */
    /**
     * Guards the intro's full-page paint so it runs only while this is false.
     */
    private static boolean loadingDone;
    private static boolean interruptedByCall;
	/**
	 * Scroll position, stored in savedScroll by saveSprites and put back by restoreSprites when
	 * the same level is re-entered.
	 */
    public static int frameCount;
	/**
	 * Non-null only inside paint. Any drawing helper called outside a frame would find it null.
	 */
    public static Graphics screenGraphics;
    public static long lastFrameTime;
    /**
     * Loading step counter; both loaders increment it after every call, even when the step threw.
     */
    public static int dialogStep;
    /**
     * keyCodes, keyTimes and keyStates are parallel arrays of 15 entries, and the same index
     * refers to one key in all three.
     */
    public static int[] stateStack;
    public static int[] menuStack;
    public static int[] selStack;
	/**
	 * Index of the top filled slot of the three parallel stacks. pushMenu increments it before
	 * writing.
	 */
	/**
	 * Depth of the state stack; callers unwind completely by calling popState until this drops
	 * below 0.
	 */
    /**
     * popCursorLevel is called until this drops below 0.
     */
    public static int nStackTop;
    public static int gamePhase;
	/**
	 * Index into currentMapData of the selected item, kept between 1 and length-3 by the
	 * navigation loops.
	 */
    public static int cursorPos;
    /**
     * Element 0 (low 16 bits) chooses the layout; the last two elements are the label ids passed
     * to drawSlots.
     */
	/**
	 * Entries are masked to their low 16 bits before being passed to getMessage; entry cursorPos
	 * is also compared with 82 to 85 to pick a multiplier label.
	 */
    public static int[] currentMapData;
    public static int cursorX;
	/**
	 * lastAction and lastY only receive element coordinates here, from screens 91 and 92.
	 */
    public static int cursorY;
    public static boolean menuNeedsSetup;
    public static int visibleRow;
    public static int iconX;
    public static int iconY;
    public static int nIntroStep;
    public static int hudY;
    public static int hudX2;
    public static int tileSize;
    public static boolean locked;
    /**
     * Once true, renderFrame stops compositing the static layers for this screen.
     */
    /**
     * Once true, initLevelSelect and updateLoading skip all of their drawing, so those screens are
     * painted only once until something else clears it.
     */
	/**
	 * False until the level-select screen has painted screenGraphics once after a rebuild, so its
	 * overlay block runs only on rebuild frames.
	 */
	/**
	 * Set false by resetState along with the dirty bits, so the background is treated as not yet
	 * drawn.
	 */
	/** true once the current page has been drawn. */
    private static boolean frameDrawn;
    /**
     * Time of the last audio check; renderFrame and updateMenuSelection compare it against a 5000
     * ms window.
     */
    public static long lastTick;
	/**
	 * Only printed by updateMenu in this code.
	 */
    public static int maxPage;
    public static int page;
    /**
     * Y position of each text line in the scroll list's virtual space, or -1 for lines that only
     * add spacing. Built by initScrollList and set to null when the scroll screen is left.
     */
    public static int[] scrollOffsets;
    public static int cursorY2;
    /**
     * Upper bound on currentSlot: slots run from 0 to unlockedLevels - 1.
     */
	/**
	 * Slots below this value get a star frame drawn; it is also the boundary for the status string
	 * choice.
	 */
    public static int unlockedLevels;
    public static int lastRow;
    public static int blinkFrame;
    public static int cursorX2;
    public static int bestTime;
    public static int weaponCount;
    public static int levelIndex;
    public static int currentLevel;
    /**
     * Selected slot, kept between 0 and 8 by the mod-9 steps in updateMenuSelection.
     */
    public static int currentSlot;
    public static int currentValue;
    public static int enemiesExtra;
    public static int itemsTotal;
    public static boolean gameStarted;
    public static int keys;
    public static int missCount;
    public static int itemCount;
    public static int deaths;
    public static boolean sfxEnabled;
    public static int comboCount;
    public static int completionCount;
    public static int fadeLevel;
    public static int levelScore;
    public static int maxHealth;
    public static int deathCount;
    public static int scrollLength;
    public static int scrollPos;
    /**
     * The bullet arrays are parallel pools of 10 slots, and an index is valid for all eight arrays
     * at once.
     */
	/**
	 * This and the following per-level arrays are saved and loaded as exactly nine entries each,
	 * so each array needs at least nine elements.
	 */
    /**
     * These best-result arrays are indexed by currentLevel and written together by completeLevel
     * only when a score beats bestScores for that level.
     */
    public static int[] bestAccuracy;
    public static int[] bestHitRate;
    public static int[] bestItems;
    public static int[] bestDeaths;
	/**
	 * A value of 3 makes the screens print "0X"; any other value selects one entry within a row of
	 * three in bitBuffer.
	 */
    public static int[] bestDifficulty;
    public static int[] bestScores;
	/**
	 * Added to frame 28 to choose a star frame, and also used directly as an animation index.
	 */
    public static byte[] bestStars;
    public static int[] bestTimes;
    public static int score;
    public static int rank;
	/**
	 * Three bytes per level, indexed as level*3 + difficulty; a value of 1 is read as done by case
	 * 1 of dispatchAction and by drawMenu.
	 */
    /**
     * Indexed by currentLevel * 3 + difficulty, one entry per level and difficulty; completeLevel
     * stores 1 there.
     */
    public static byte[] bytesH;
	/**
	 * flagsA, flagsB and flagsC are each shown as the number of entries equal to 1, out of a fixed
	 * total of 7.
	 */
    public static byte[] flagsA;
    public static byte[] flagsB;
    public static byte[] flagsC;
    public static byte[] mapFlags;
    public static byte[] eventFlags;
	/**
	 * Number of unlocked slots on page type 2: page i shows its back slot when this is above 2*i
	 * and its front slot when it is above 2*i+1; the cheat adds one.
	 */
    public static byte _ucNumCompletedGuysA;
    public static int attemptBonus;
	/**
	 * Read as rows of three: the entry is 3 * row + difficulty.
	 */
    /**
     * Indexed by slot * 3 + difficulty, where the slot skips levels 2 and 5; see completeLevel.
     */
    public static byte[] bitBuffer;
    public static byte completedCount;
    public static int bonus;
    public static int countB;
	/**
	 * Indexed by cursorPos - 1 for the purchased check; entry 15 also gates the hint text and
	 * marker moves on screens 40 and 41.
	 */
    public static byte[] flags2;
	/**
	 * Indexed by drawRow - 1 for display and by cursorPos - 1 for the affordability check, so both
	 * indices must be at least 1.
	 */
    public static final int[] levelCosts;
	/**
	 * Read in pairs: entry currentIndex * 2 on screen 40 and entry currentIndex * 2 + 1 on screen
	 * 41.
	 */
    public static final int[] prices;
	/**
	 * Read with cursorPos - 1 and added to 110 to pick a string for special items.
	 */
    public static final int[] weaponSlots;
    public static int buildTileCache;
    public static int currentIndex;
    public static int[] rankThresholds;
    public static int[] levelIds2;
    public static int[] stageTable;
    public static int[] stateFlagsTable;
    public static int[] objectTypeTable;
    public static SpriteFont diceSprite;
    public static int pageIndex;
    public static int lastPage;
    /**
     * Count of leading characters of pageText the intro draws, read by drawIntroText through
     * SpriteFont.clipEnd.
     */
    public static int visibleChars;
    /**
     * Frames a page stays up, three per word; the intro adds 60000 + 1 to it to mark a page as
     * finished.
     */
    public static int pageDelay;
    public static String pageText;
    public static String[] textPages;
	/**
	 * On level select, 0 means browsing, 1 and 3 page through text laid out on frame 1, and 2
	 * waits for the 16416 mask to buy the selected level.
	 */
    public static byte menuMode;
	/**
	 * Both hold point totals divided by 20; a purchase is refused while displayBalance is below
	 * targetBalance.
	 */
    public static byte displayBalance;
    public static byte targetBalance;
    private static String loadingText;
	/**
	 * Milliseconds, or a negative sentinel chosen in startLoad; loadStart stays -1 until the load
	 * screen's first frame stamps it.
	 */
    private static long loadTimeout;
    private static long loadStart;
    public static int focusIndex;
    public static int cursorCol;
    public static int cameraMode;
    public static int gateCount;
    public static int menuHeight;
    public static int animationStep;
    public static int animTimer;
    public static int menuCount;
    public static boolean inGameActive;
    public static int elapsedTicks;
    public static int checkpointIndex;
    public static int lastElapsedTime;
    public static int penaltySeconds;
    public static Actor keyboardWidget;
    public static int stageTime;
    public static int cameraIndex;
    public static int bonusTimer;
    public static int resultIndex;
    public static int dirtyFlag;
    public static int hudBottom;
    public static Actor counterWidgetA;
    public static Actor counterWidgetB;
    public static Actor[] actorGroupA;
    public static int spawnGroup0Size;
	/**
	 * actorGroupB always has 48 slots, and updateSprites3 skips the null ones; the first allCount
	 * entries of actorGroupC are used without a null check.
	 */
    public static Actor[] actorGroupB;
    public static int spawnGroup1Size;
	/**
	 * saveSprites and restoreSprites walk only the first actorCount entries.
	 */
    /**
     * Only the first actorCount entries are live, and updateLevel shifts survivors down over
     * removed ones, so an index into this array can change between frames; solidActors and
     * triggerActors follow the same rule.
     */
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] effects;
    public static int effectCount;
    public static Actor[] actorGroupE;
    public static int bigCount;
    public static Actor[] actorGroupF;
    public static Actor[] particles;
    public static int particleCount;
    public static Actor[] actorGroupH;
    public static int hudBlinkFrame;
    public static Actor[] actorGroupI;
    public static int spawnGroup8Size;
    public static Actor[] actorGroupJ;
    public static int spawnGroup9Size;
    public static Actor[] actorGroupK;
    public static int effectCount2;
    public static Actor[] actorGroupL;
    public static int spawnGroup11Size;
    public static Actor[] actorGroupM;
    public static int spawnGroup12Size;
    public static Actor[] actorGroupN;
    public static int spawnGroup13Size;
    public static Actor[] actorGroupO;
    public static int spawnGroup14Size;
    public static Actor[] actorGroupP;
    public static int spawnGroup15Size;
    public static Actor[] actorGroupQ;
    public static int spawnGroup16Size;
    public static Actor[] actorGroupR;
    public static int slotIndex;
    public static Actor[] actorGroupS;
    public static int menuSlot;
    public static Actor[] objectsType106;
    public static int spawnGroup19Size;
    public static Actor[] actorGroupU;
    public static int spawnGroup20Size;
    public static Actor[] actorGroupV;
    public static int spawnGroup21Size;
    public static boolean hasDeadActors;
    public static int[] layerWidths;
    public static int[] tileHeights;
    public static int[] layerFlags;
    public static short[][] layerTileMaps;
    public static byte[][] layerAttrMaps;
	/**
	 * Tile type per palette index, read by getTileType as a signed byte.
	 */
    public static byte[] paletteData;
    public static byte[][] moduleData;
	/**
	 * Map sizes in 16-pixel tiles; the Size values are passed to drawCell together with the
	 * matching map bytes.
	 */
    public static int FrameSizeX;
    public static int mapHeight;
    public static int frameArea;
    public static int FrameSize2X;
    public static int FrameSize2Y;
    public static int frame2Area;
	/**
	 * Maps a base-layer cell byte to a frame index of baseLayer; filled from the level header in
	 * loadLevel.
	 */
	/**
	 * Maps a map byte (0..255 after masking) to a palette index; a negative entry means the tile
	 * has no type data.
	 */
    public static short[] collisionMap;
	/**
	 * frameBytes is the main tile layer, indexed x + y * FrameSizeX; frame2Bytes is an optional
	 * second layer that redrawRegion paints first, so the main layer covers it.
	 */
    public static byte[] frameBytes;
    public static byte[] frameFlags;
	/**
	 * Same mapping for the second layer; it is filled only when that layer's header and cells were
	 * read.
	 */
    public static short[] entityMap;
    public static byte[] frame2Bytes;
    public static byte[] frame2Flags;
    public static Image[] images;
    public static Image[] imageCache;
    public static int loadedLevel;
    public static int[] frameOffsets;
    public static int[] frameSizes;
    public static String[] resourceNames;
    public static int frameCount2;
	/**
	 * Up to 100 rows from saveState; restoreSprites matches element 0 of each row against an actor
	 * id.
	 */
    public static int[][] savedSprites;
    public static int savedCount;
    public static int savedLevel;
    public static int savedScroll;
	/**
	 * A value of -1 in both spawnX and spawnY (set by resetState) makes loadObjects take the
	 * player start from the map. enterStage stores 8.8 fixed-point coordinates here instead.
	 */
    public static int spawnX;
    public static int spawnY;
    public static int savedStageTime;
    public static boolean spawnFacing;
    public static int pendingEvent;
	/**
	 * Element 0 is 1 once enterStage has stored player stats (slots 1, 2, 5 and 7 to 14), and 0
	 * after resetState.
	 */
    public static int[] stateBuffer;
    public static boolean loadingObjects;
    public static int hiddenCount;
    public static int flagCount;
	/**
	 * Ids of objects passed to removeObject; in edit mode addObject refuses any new object whose
	 * id appears here.
	 */
    public static int[] flags;
    public static int savedFlagCount;
    public static int[] backupFlags;
    public static int playerStartFound;
    public static byte[] objectData;
    /**
     * Indexed by cursorIndex; in updateInGame a nonzero entry is compared with elapsedTicks / 12,
     * and reaching it ends the run on time.
     */
    public static final int[] requiredTicks;
    /**
     * Indexed by cursorIndex; only consulted when pageIndex is 3, where exceeding it sets
     * inputField.state to 2.
     */
    public static final int[] weaponRanges;
	/**
	 * Script block: byte 0 is skipped, then each script is a 2-byte little-endian length followed
	 * by that many opcode bytes.
	 */
    public static byte[] loadBuffer;
	/**
	 * When true, updateSprites3 considers every actor in actorGroupC, whether or not it is active.
	 */
    public static boolean autoMode;
    public static int scriptMode;
    public static int scriptIndex;
	/**
	 * scriptStart and scriptEnd bound the current script body, with scriptEnd exclusive. scriptPc
	 * is the read position inside that range.
	 */
    public static int scriptStart;
    public static int scriptEnd;
    public static int scriptPc;
    public static int opCount;
	/**
	 * Ticks still to sleep before the next op is read; the end-of-script check also waits for this
	 * to reach 0.
	 */
    public static int waitTicks;
    public static boolean scriptPaused;
    /**
     * Both arrays are indexed by portraitIndex, which command 219 sets, so the value given there
     * must be a valid index into each.
     */
    public static final int[] portraitFrames;
    public static final int[] portraitAnims;
    public static int portraitIndex;
    public static int scriptCameraX;
    public static int scriptCameraY;
    public static int targetCameraX;
    public static int targetCameraY;
	/**
	 * Ticks left in the camera ease toward targetCameraX/Y; 0 means the camera is not moving.
	 */
    public static int cameraSteps;
    public static int scrollDuration;
    public static Actor leftDialog;
    public static Actor rightDialog;
    public static Actor leftPortrait;
    public static Actor rightPortrait;
	/**
	 * 32 script registers, written by op 46 and added to an animation number by op 27.
	 */
    public static int[] registers;
    public static int countdown;
    public static int bannerTextIndex;
	/**
	 * 16 actor slots addressed by the script's slot bytes; slot 0's position and facing are copied
	 * to the player when the script ends.
	 */
    /**
     * When non-null this needs at least 16 entries, because paintTaskObjects walks indexes 15 down
     * to 0; command 214 writes slot 0.
     */
    public static Actor[] scriptSprites;
    public static int bubbleY;
    public static int bubbleX;
    public static int bubbleAlpha;
    /**
     * While true, updateCamera eases towards the negated scriptCameraX and scriptCameraY instead
     * of following the player, and commands 251 and 239 with value -1 and command 255 are ignored.
     */
    public static boolean cameraScripted;
    public static int flashColor;
    public static int flashTimer;
    public static boolean clampPlayer;
    public static int lastHighlight;
    public static int lastAction2;
    public static int fadeTarget;
    public static int fadeColor;
	/**
	 * Off-screen image copied to the 208x204 play area each frame. export draws into it.
	 */
	/**
	 * redrawRegion paints tiles through backBuffer; drawBackground and renderMenu draw background
	 * to the screen.
	 */
    public static Image background;
    public static Graphics backBuffer;
	/**
	 * Tile column (_nOldTile1) and row (_nOldTile2) of the last scroll position; -1 for both
	 * forces scrollTo to redraw the full view.
	 */
    public static int _nOldTile2;
    public static int _nOldTile1;
	/**
	 * Pixel position passed to the previous scrollTo call, used to find which way the view moved.
	 */
    public static int dragStartY;
    public static int dragStartX;
	/**
	 * Screen rectangle that drawImageClipped keeps every background piece inside.
	 */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    /**
     * Stored negated: cameraX = -player.x + 24576 puts the player 96 pixels (24576 >> 8) right of
     * the view's left edge, so -cameraX >> 8 is that left edge.
     */
    public static int cameraX;
    public static int cameraY;
    public static boolean scrollChanged;
    public static boolean recentering;
    public static int frameNumber;
	/**
	 * Key bits as they stood at the previous frame, compared against nBtnsProcessed to find new
	 * presses.
	 */
    public static int inputMask;
    /**
     * Bit mask of pressed keys, tested against fixed masks in the selection handlers.
     */
	/**
	 * keyPressed and keyRepeated replace buttonsHeld with a single key bit, so a second key press
	 * drops the first; buttonsReleased gathers the bits of keys released while not in buttonsNow.
	 */
    public static int buttonsPressed;
	/**
	 * Key bits currently held. Bits listed in nBtnsReleased are removed from it at the end of each
	 * drawn frame.
	 */
    public static int buttonsHeld;
    public static int nBtnsReleased;
	/** time period to lock the key state. */
    public static int inputLockFrames;
    public static boolean inputBlocked;
    public static byte[][] stringData;
	/**
	 * Per table, the end offset of each string in the matching stringData array.
	 */
    public static short[][] stringOffsets;
    public static int _nCurrentIndex;
    public static int _nPageCount;
    public static int _nPageType;
    /**
     * Index 0 holds 0, index 30 holds 8192 (half of 16384), and index 90 holds 16384, giving 91
     * entries in all.
     */
	/** sine table, scaled */
    public static int[] sinTable;

    static {
        int[] originOffsets = {-344, 0, -695};
        int[] leftOffsets = {-12, -12, -12, 0, 0, 0, 0};
        // The static initializer runs once when the class loads, before the constructor starts the
        // frame thread. Every default the loop and the callbacks rely on is therefore in place
        // before run can read it.
        activeIndex = 0;
        levelIds = new int[]{57, 72, 109, 0, 0, 0};
        int[] rightOffsets = {0, -12, -12, 0, 0, 0, 0};
        cheatSequence = new int[]{262144, 2, 8, 128, 512};
        cheatIndex = 0;
        cheatEnabled = true;
        animTick = 0;
        pendingAction = 0;
        frameScale = 1;
        awaitingLevel = true;
        hasBonusB = true;
        volume = 0;
        popupOpen = false;
        confirmOpen = false;
        unlocked = new boolean[]{true, true, true, true, true, true, true, true, true};
        // Setting pausedSound, queuedSound and requestedSound to -1 is the marker meaning no
        // sound. hideNotify resets requestedSound to this value.
        redrawFlag = -1;
        startupShown = false;
        dirtyFlags = -1;
        requestedSound = -1;
        nMenuScroll = 0;
        levelMaps = new int[][]{{0, 1, 2, 4, 3, 9, 10, 6, 8, 11, 12, 99, 93}, {5, 6, 8, 7, 11, 92, 93}, {6, 13, 27, 92, 93},
                {30, 32, 13, 8, 33, 34, 12, 92, 93}, {41, 42, 43, 92, 93}, {38, 39, 40, 92, 93}, {44, 45, 46, 99, 93},
                {99, 32, 13, 15, 34, 12, 92, 93}, {47, 52, 50, 48, 49, 51, 92, 93}, {53, 55, 54}, {89, 99, 99},
                {56, 58, 57}, {62, 63, 64, 65, 68, 67}, {90, 99, 99}, {59, 61, 60},
                {69, 82, 80, 81, 83, 84, 85, 72, 92, 88}, {35, 36, 37, 92, 93}};
        canContinue = false;
        // resourceIndex and loadedLevel start at -1, so no index is current until one is assigned.
        resourceIndex = -1;
        optionFlagC = true;
        streams = new ByteArrayInputStream[42];
        loadingDone = false;
        interruptedByCall = false;
        lastFrameTime = 0L;
        dialogStep = -1;
        stateStack = new int[15];
        menuStack = new int[15];
        selStack = new int[15];
        nStackTop = -1;
        menuNeedsSetup = false;
        frameDrawn = false;
        maxPage = 2;
        bestTime = 0;
        weaponCount = 1;
        levelIndex = 27;
        bestAccuracy = new int[10];
        bestHitRate = new int[10];
        bestItems = new int[10];
        bestDeaths = new int[10];
        bestDifficulty = new int[10];
        bestScores = new int[10];
        bestStars = new byte[10];
        bestTimes = new int[10];
        bytesH = new byte[27];
        flagsA = new byte[7];
        flagsB = new byte[7];
        flagsC = new byte[7];
        mapFlags = new byte[7];
        eventFlags = new byte[7];
        _ucNumCompletedGuysA = 0;
        attemptBonus = 0;
        bitBuffer = new byte[21];
        completedCount = 0;
        bonus = 0;
        countB = 0;
        levelCosts = new int[]{1, 2, 3, 3, 3, 5, 5, 5, 5, 8, 8, 10, 15, 25, 29};
        prices = new int[]{1, 5, 10, 15, 20, 25, 30, 35, 40, 50, 100, 200};
        weaponSlots = new int[]{-1, -1, -1, 0, 3, 4, -1};
        buildTileCache = 100;
        currentIndex = 2;
        // stageLimits and stageBonus have nine entries each, and stageBonus holds -1 in every slot
        // from index 3 on.
        rankThresholds = new int[]{5, 4, 3, 6, 7};
        levelIds2 = new int[]{3, 3, 3, 6, 6, 7, 6, 4, 4};
        stageTable = new int[]{5, 5, 5, -1, -1, -1, -1, -1, -1};
        stateFlagsTable = new int[]{511, 511, 0, 337, 1023, 1023, 1, 0, 1023, 256, 0, 0, 0, 0, 1023, 0, 472, 0, 0, 0, 0, 0, 0, 1, 0,
                0, 259, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 512, 0, 512, 512, 512, 512, 0, 512, 0, 32, 0, 0,
                0, 32, 0, 0, 0, 0, 0, 504, 337, 170, 0, 0, 170, 337, 0};
        objectTypeTable = new int[]{0, 4918084, 0, 4459581, 4459774, 4459774, 4460031, 0, 0, 266244, 263935, 262655, 262911, 255,
                267280, 267774, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 277757, 0, 0,
                0, 16384, 16656, 0, 0, 279614, 0, 0, 0, 0, 0, 0, 0, 0, 0, 19982, 0, 0, 20736, 0, 0, 0, 22022, 0, 22794,
                0, 0, 0, 0, 24063, 41784, 24324, 24581, 0, 0, 0, 0, 26110, 0, 0, 26879, 0, 27391, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 30207, 0, 0, 30734, 31038, 0, 0, 0, 32016, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 35587, 0, 0,
                0, 36630, 36887, 0, 0, 0, 37916, 0, 38429, 0, 0, 39455, 0, 0, 0, 0, 0, 40974, 41252, 0, 0, 0, 0, 0, 0,
                43776, 4918083, 0, 4918084, 41521, 4918085};
        levelIndex = 1;
        currentSlot = 0;
        // This line must come after stageLimits is built. With stage 0 it reads stageLimits[0], so
        // stageLimit starts at 3.
        currentValue = levelIds2[currentSlot];
        pageIndex = 0;
        lastPage = 0;
        visibleChars = 0;
        pageDelay = 0;
        pageText = null;
        textPages = null;
        menuMode = 0;
        displayBalance = 0;
        targetBalance = 0;
        focusIndex = -1;
        cursorCol = 0;
        cameraMode = 0;
        gateCount = 0;
        menuHeight = 0;
        animationStep = 0;
        animTimer = -1;
        inGameActive = true;
        penaltySeconds = -1;
        stageTime = 6;
        cameraIndex = 12;
        bonusTimer = 12;
        resultIndex = 12;
        dirtyFlag = 0;
        moduleData = new byte[10][];
        loadedLevel = -1;
        // Each start equals the previous start plus the previous count: 0 + 2 = 2 and 2 + 4 = 6.
        // levelFileTotal takes its value from levelFileStart's length, which is 3.
        frameOffsets = new int[]{0, 2, 6};
        frameSizes = new int[]{2, 4, 3};
        resourceNames = new String[]{"/l0a", "/l0a1", "/l0a2"};
        frameCount2 = frameOffsets.length;
        savedLevel = -1;
        spawnX = -1;
        spawnY = -1;
        savedStageTime = 0;
        spawnFacing = false;
        pendingEvent = 0;
        // Allocates 15 spawn queue entries and 100 path points per axis. pathX and pathY are
        // indexed together by pathIndex.
        stateBuffer = new int[15];
        flags = new int[100];
        backupFlags = new int[100];
        playerStartFound = 0;
        objectData = null;
        requiredTicks = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        // There are nine weapon ranges, and all nine delays in weaponDelays start at 0.
        weaponRanges = new int[]{120, 160, 200, 300, 260, 250, 250, 300, 400};
        int[][] ranges = {{35, 50}, {50, 60}};
        scriptPaused = false;
        // actionAnims and actionFrames both have 11 entries, so one index selects a pair of
        // values.
        portraitFrames = new int[]{4, 46, 4, 44, 45, 43, 47, 48, 4, 4, 46};
        portraitAnims = new int[]{18, 3, 31, 1, 2, 1, 1, 1, 74, 75, 4};
        portraitIndex = 1;
        scrollDuration = 0;
        bubbleY = 0;
        bubbleX = 0;
        bubbleAlpha = 0;
        scrollChanged = true;
        recentering = false;
        frameNumber = 0;
        int[] soundList = {14, 33, 34, 35, 36, 37, 38, 39, 40, 41};
        stringData = new byte[5][];
        stringOffsets = new short[5][];
        // sine of 0..90 degrees, scaled to 16384
        sinTable = new int[]{0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240, 4516,
                4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438, 8682, 8923,
                9162, 9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982, 12176,
                12365, 12551, 12733, 12911, 13085, 13255, 13421, 13583, 13741, 13894, 14044, 14189, 14330, 14466, 14598,
                14726, 14849, 14968, 15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749, 15826, 15897, 15964, 16026,
                16083, 16135, 16182, 16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382, 16384};
    }

    public GameCanvas() {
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
        if (isAudioRunning()) {
            redrawFlag = getVolume();
        }
        stopSound();
    }

    public static void exit() {
        stopSound();
        // SoundPlayer.stopAll is static, yet it runs only when a soundPlayer instance exists.
        if (sndPlayer != null) {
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
        focusIndex = -1;
        // A delay of 1 here, against 5 in showNotify, so the longer delay applies when the canvas
        // comes back.
        setInputLock(1);
        switch (screenState) {
            case 6:
            case 17:
                // In phases 4, 5, 6, 14 and 16, pauseMode always becomes 2. In the other phases it
                // becomes 2 if either bit of 0x30000 is set in playerFlags[1], and otherwise 1,
                // except that phase 2 with neither bit set leaves pauseMode unchanged. For
                // example, phase 3 with playerFlags[1] = 0x10000 gives 2. playerFlags must be
                // allocated whenever this branch runs.
                if (gamePhase != 5 && gamePhase != 4 && gamePhase != 16 && gamePhase != 6 && gamePhase != 14) {
                    if ((currentMapData[1] & 0x30000) != 0) {
                        cursorPos = 2;
                    } else if (gamePhase != 2) {
                        cursorPos = 1;
                    }
                } else {
                    cursorPos = 2;
                }
                System.out.println("------------------ stop sound hide notify 2");
                // Both return and break end the method here. The only extra effect in phase 8 is
                // that animFrame is reset to 0.
                if (gamePhase == 8) {
                    frameCount3 = 0;
                    return;
                }
                break;
            case 16:
                // While a transition is in progress (transitionStep not 0), state 16 is left as it
                // is. That is also the only way state 16 can still hold when showNotify runs.
                if (animTick != 0) {
                    return;
                }
                pushState();
                // The old state is saved before it is overwritten, so previousGameState records
                // 16. Once gameState is 17, showNotify will not restart sound, because it replays
                // only in states 16 and 6.
                frameDelay = screenState;
                screenState = 17;
                stopSound();
                loadMap(3, 1);
                return;
            case 42:
                frameCount3 = 0;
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
        frameDrawn = false;
        interruptedByCall = false;
        hidden = false;
        setInputLock(5);
        if (screenState == 16 || screenState == 6) {
            // Replays currentSound rather than pausedSound.
            playSound(currentSound);
        }
    }

    // paints frames + 1 frames, waiting interval ms between them
    private void runTransition(int frames, int interval) {
        long currentTimeMillis = System.currentTimeMillis();
        long painted = -1L;
        while (painted < frames) {
            Thread.yield();
            // While hidden, the loop only yields and does not count, so the call returns only
            // after enough frames have actually been painted once the canvas is visible again.
            if (hidden) {
                continue;
            }
            flushGraphics();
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
        runStartup();
        long frameStart = 0L;
        frameCount = 0;
        // gameState 0 is the only way out of the loop. Whatever sets it causes release(true) and
        // destroyApp(true) on the next pass.
        while (screenState != 0) {
            Thread.yield();
            if (hidden) {
                continue;
            }
            // inputDelay drops by one per painted frame and stops at 0, so a delay of 5 lasts five
            // frames.
            if (inputLockFrames > 0) {
                inputLockFrames--;
            }
            long currentTimeMillis = System.currentTimeMillis();
            flushGraphics();
            long elapsed;
            // limit to 12 frames per second, scaled by frameScale
            if (screenState != 15 && screenState != 36 && screenState != 37
                    && ((elapsed = System.currentTimeMillis() - currentTimeMillis) >= 0L && elapsed < frameScale * 1000 / 12)) {
                try {
                    Thread.sleep(frameScale * 1000 / 12 - elapsed);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        syncRecordStore(true);
        GloftMYFI.instance.destroyApp(true);
    }

    /**
     * serviceRepaints blocks until the pending paint has been delivered, so each call finishes
     * drawing before the caller times or counts the frame.
     */
    private void flushGraphics() {
        repaint();
        serviceRepaints();
    }


/*
 * Runs a MIDP canvas game from one class whose static fields hold all shared state: screen state,
 * key bits, menus, progress arrays, loaded sprites and resource data. paint runs one frame: it
 * turns the key bits into a newly-pressed mask, then calls the handler for gameState, which draws
 * through the static g that is only set while paint runs. Resource libraries are packed files that
 * are read either fully into memory or as a forward-only stream. Menus are int arrays in menus,
 * opened and closed through a small stack of state, menu id and selection. Startup loads resources
 * in a fixed order, starts the sound thread and steps the screen states from 1 to 6.
 */



























































































































	public final void paint(final Graphics graphics)
	{
		if (GameCanvas.bBusy)
		{
			return;
		}
		GameCanvas.bBusy = true;
		// Bits held now but not at the last frame: nBtns 0b0100 and processed 0b0110 give nBtnsNew
		// 0b0010.
		GameCanvas.buttonsPressed = ~GameCanvas.inputMask & GameCanvas.buttonsHeld;
		GameCanvas.inputMask = GameCanvas.buttonsHeld;
		// With a draw request pending, only the key snapshot is taken and nothing is drawn.
		if (GameCanvas.paused)
		{
			GameCanvas.bBusy = false;
		}
		else
		{
			GameCanvas.screenGraphics = graphics;
			// All handlers assume the clip is the 208x204 play area. The 4-pixel strip below it is
			// blacked out after the handler returns.
			GameCanvas.screenGraphics.setClip(0, 0, 208, 204);
			GameCanvas.screenGraphics.clipRect(0, 0, 208, 204);
			GameCanvas.lastFrameTime = System.currentTimeMillis();
			if (GameCanvas.requestedSound != GameCanvas.screenState)
			{
				System.out.println("State= " + GameCanvas.screenState);
			}
			GameCanvas.requestedSound = GameCanvas.screenState;

			switch (GameCanvas.screenState)
			{
			case 1:
				drawTitle();
				break;
			case 2:
				drawIntro();
				break;
			case 4:
				drawDialog();
				break;
			case 6:
				renderFrame();
				break;
			case 7:
				runScoreScreen();
				break;
			case 9:
				updateSelection();
				break;
			case 10:
				updateScrollList();
				break;
			case 12:
				updateMenuSelection();
				break;
			case 15:
				runIntroStep();
				break;
			case 16:
				updateInGame();
				break;
			case 17:
				updateLoading();
				break;
			case 19:
				runSelectionScreen();
				break;
			case 20:
				runLoadScreen();
				break;
			case 21:
				runNoticeScreen();
				break;
			case 29:
				runIntroScreen();
				break;
			case 30:
			case 31:
			case 32:
				runMenuScreen();
				break;
			case 33:
				updateLockedSelection();
				break;
			case 36:
				loadMenuSprites();
				break;
			case 37:
				loadIntroSprites();
				break;
			case 38:
				completeLevel();
				break;
			case 40:
				updateMenu();
				break;
			case 41:
				runTimeResultScreen(GameCanvas.currentSlot);
				break;
			case 42:
				runStageScreen();
				break;
			case 44:
				runBonusScreen();
				break;
			case 45:
				runLoadingScreen();
				break;
			case 46:
				runLevelSelect();
				break;
			case 47:
				handleKeys();
				break;
			case 48:
				showEndOffer();
				break;
			case 49:
			case 50:
				runSaveScreen();
				break;
			default:
				break;
			}
			// keys released during this frame stop counting as held
			if (GameCanvas.nBtnsReleased != 0)
			{
				GameCanvas.buttonsHeld &= ~GameCanvas.nBtnsReleased;
			}
			GameCanvas.nBtnsReleased = 0;
			GameCanvas.bBusy = false;
			GameCanvas.volume++;
			GameCanvas.screenGraphics.setClip(0, 204, 208, 4);
			GameCanvas.screenGraphics.clipRect(0, 204, 208, 4);
			GameCanvas.screenGraphics.setColor(0);
			GameCanvas.screenGraphics.fillRect(0, 204, 208, 4);

			// Dropping the reference marks g as valid only for this frame.
			GameCanvas.screenGraphics = null;
		}
	}

	public static int nextRandom()
	{
		// Linear congruential step on the 32-bit seed. The unsigned shift keeps the top 16 bits,
		// so results lie in 0..65535; a seed of 0 becomes 1013904223, which returns 15470.
		return (nRand = nRand * 1664525 + 1013904223) >>> 16;
	}

	public static int abs(final int n)
	{
		// Integer.MIN_VALUE comes back unchanged, because negating it overflows to itself.
		if (n <= 0)
		{
			return -n;
		}
		return n;
	}

	private static void openResource(final String strLibPath, final boolean bLoadAll)
	{
		// Any library that is already open is closed first, so only one library is open at a time
		// and earlier offsets and data are discarded.
		closeResource();
		GameCanvas.currentLib = strLibPath;
		System.out.println("============================================Lib_Open(" + strLibPath + ")");
		try
		{
			// The path is resolved from the jar root when it starts with a slash. A missing
			// resource gives null, and the read below then throws into the catch.
			GameCanvas.iLibInputStream = "".getClass().getResourceAsStream(strLibPath);
			// The header is a 2-byte little-endian entry count followed by that many 4-byte
			// little-endian offsets.
			GameCanvas.nLibCount = (GameCanvas.iLibInputStream.read() & 0xFF);
			GameCanvas.nLibCount += (GameCanvas.iLibInputStream.read() & 0xFF) << 8;
			GameCanvas.octOffsets = new int[GameCanvas.nLibCount];
			for (int i = 0; i < GameCanvas.nLibCount; ++i)
			{
				GameCanvas.octOffsets[i] = (GameCanvas.iLibInputStream.read() & 0xFF);
				GameCanvas.octOffsets[i] += (GameCanvas.iLibInputStream.read() & 0xFF) << 8;
				GameCanvas.octOffsets[i] += (GameCanvas.iLibInputStream.read() & 0xFF) << 16;
				GameCanvas.octOffsets[i] += (GameCanvas.iLibInputStream.read() & 0xFF) << 24;
			}
			if (bLoadAll)
			{
				GameCanvas.octData = new byte[GameCanvas.nLibCount][];
				// Entries are read in order, straight after the offset table. With offsets 0, 10
				// and 25, entry 0 gets 10 bytes and entry 1 gets 15. Zero-length entries stay
				// null.
				for (int j = 0; j < GameCanvas.nLibCount - 1; ++j)
				{
					final int n6;
					if ((n6 = GameCanvas.octOffsets[j + 1] - GameCanvas.octOffsets[j]) > 0)
					{
						GameCanvas.octData[j] = new byte[n6];
						for (int k = 0; k < n6; ++k)
						{
							GameCanvas.octData[j][k] = (byte)GameCanvas.iLibInputStream.read();
						}
					}
				}
				GameCanvas.iLibInputStream.close();
				GameCanvas.iLibInputStream = null;
				System.gc();
			}
			else
			{
				// entries are read from the open stream on demand
				GameCanvas.nLibPrevIndex = 0;
			}
		}
		catch (Exception ex)
		{
			// On any failure the library is left half set up and callers get null or stale data
			// from Lib_GetData.
			System.out.println("DLMB EXCEPTION #329");
			System.out.println("Lib_Open(" + strLibPath + ")");
			ex.printStackTrace();
		}
		System.gc();
	}

	private static void closeResource()
	{
		if (GameCanvas.iLibInputStream != null)
		{
			try
			{
				GameCanvas.iLibInputStream.close();
				GameCanvas.iLibInputStream = null;
			}
			catch (Exception ex)
			{
				System.out.println("Lib_Close()");
				ex.printStackTrace();
			}
		}
		GameCanvas.currentLib = null;
		GameCanvas.octOffsets = null;
		GameCanvas.octData = null;
		GameCanvas.nLibCount = 0;
		System.gc();
	}

	private static void releaseResource(final int n)
	{
		// Frees one cached entry for the collector. Only meaningful for libraries opened with
		// bLoadAll; out-of-range indexes are ignored.
		if (n >= 0 && n < GameCanvas.nLibCount - 1 && GameCanvas.octData != null)
		{
			GameCanvas.octData[n] = null;
			System.gc();
		}
	}

	private static byte[] readResource(final int n, final boolean bKeep)
	{
		byte[] array = null;
		// Out-of-range indexes and zero-length entries return null.
		if (n >= 0 && n < GameCanvas.nLibCount - 1)
		{
			final int n2;
			if ((n2 = GameCanvas.octOffsets[n + 1] - GameCanvas.octOffsets[n]) == 0)
			{
				return null;
			}
			if (GameCanvas.octData == null)
			{
				try
				{
					// streamed libraries can only be read forward
					if (n < GameCanvas.nLibPrevIndex)
					{
						return null;
					}
					final int n3;
					// Skips from the current entry to the requested one: after entry 1 is read,
					// nLibPrevIndex is 2, and asking for entry 4 skips offsets[4]-offsets[2]
					// bytes.
					if ((n3 = GameCanvas.octOffsets[n] - GameCanvas.octOffsets[GameCanvas.nLibPrevIndex]) > 0)
					{
						if (GameCanvas.iLibInputStream == null)
						{
							return null;
						}
						GameCanvas.iLibInputStream.skip(n3);
					}
					array = new byte[n2];
					for (int i = 0; i < n2; ++i)
					{
						array[i] = (byte)GameCanvas.iLibInputStream.read();
					}
					// The next request must be for this index or a later one.
					GameCanvas.nLibPrevIndex = n + 1;
				}
				catch (Exception ex)
				{
					System.out.println("Lib[" + GameCanvas.currentLib + "]->GetData(" + n + ", " + bKeep + ")");
					ex.printStackTrace();
				}
				System.gc();
				return array;
			}
			// Returns the cached array itself, so purging or closing the library does not take it
			// away from the caller.
			array = GameCanvas.octData[n];
		}
		return array;
	}

	private static void Snd_Release()
	{
		if (GameCanvas.sndPlayer != null)
		{
			SoundPlayer.unload();
		}
	}

	private static void loadStages(final boolean bTitleOnly)
	{
		// One slot per sound id used by Snd_Play. Slots that are not filled stay null.
		GameCanvas.streams = new ByteArrayInputStream[42];
		// Opened in streamed mode, so the entries below are requested in rising order: 1 or 2
		// first, then 4 to 41.
		openResource("/s", false);
		if (bTitleOnly)
		{
			GameCanvas.streams[0] = new ByteArrayInputStream(readResource(0, false));
		}
		else
		{
			int n;
			if (Actor.isPlayingState())
			{
				n = 1;
			}
			else
			{
				n = 2;
			}
			GameCanvas.streams[n] = new ByteArrayInputStream(readResource(n, false));
			for (int n2 = 4; n2 < 42; ++n2)
			{
				final byte[] data;
				if ((data = readResource(n2, false)) != null)
				{
					GameCanvas.streams[n2] = new ByteArrayInputStream(data);
				}
			}
		}
		// The byte arrays stay alive through the streams after the library is closed.
		closeResource();
	}

	public static void playSound(final int nNewSnd)
	{
		// Negative ids are ignored, and so are all requests while bCanContinue is false.
		if (!GameCanvas.canContinue || nNewSnd < 0)
		{
			return;
		}
		if (GameCanvas.sndPlayer != null)
		{
			SoundPlayer.requestSound(nNewSnd);
		}
	}

	private static void stopSound()
	{
		if (GameCanvas.sndPlayer != null)
		{
			GameCanvas.bExitCmd = true;
		}
	}

	private static boolean isAudioRunning()
	{
		return GameCanvas.sndPlayer != null && SoundPlayer.isSoundPlaying();
	}

	private static int GetKeyStates()
	{
		return GameCanvas.resourceIndex;
	}

	private static int getVolume()
	{
		return GameCanvas.currentSound;
	}

	private static void initFirst()
	{
		try
		{
			Actor.player2 = null;
			SpriteFont.scratch[0] = 0;
			SoundPlayer.ERROR_NO_ERROR = -1;
			GameCanvas.sndPlayer = new SoundPlayer();
			// The player runs on its own thread at minimum priority, so the frame loop keeps
			// precedence over it.
			final Thread thread = new Thread(GameCanvas.sndPlayer);
			thread.setPriority(1);
			thread.start();

			System.gc();
			// Back buffer is 224 wide while only 208 columns are copied to the screen.
			GameCanvas.background = Image.createImage(224, 204);
			GameCanvas.backBuffer = GameCanvas.background.getGraphics();
			// Loaded whole, so entries 0 to 9 below may be fetched in any order before Lib_Close
			// releases the cache.
			openResource("/d1", true);
			SpriteFont.charMap = readResource(0, false);
			GameCanvas.farLayer = new SpriteFont();
			GameCanvas.farLayer.load(readResource(1, false), 0);
			GameCanvas.farLayer.buildImages(0, 0, -1, -1);
			GameCanvas.farLayer.release();
			GameCanvas.buttonSprite = new SpriteFont();
			GameCanvas.buttonSprite.load(readResource(4, false), 0);
			// The button art is rendered once into the back buffer, and the sprite is then dropped
			// to save memory.
			GameCanvas.buttonSprite.drawFrame(GameCanvas.backBuffer, 0, 104, 102, 0, 0, 3);
			GameCanvas.buttonSprite.release();
			GameCanvas.buttonSprite = null;
			GameCanvas.textFont = new SpriteFont();
			GameCanvas.textFont.load(readResource(6, false), 0);
			GameCanvas.textFont.updateLineSpacing();
			GameCanvas.textFont.buildImages(0, 0, -1, -1);
			GameCanvas.textFont.currentPalette = 0;
			GameCanvas.textFont.release();
			GameCanvas.bannerSprite = new SpriteFont();
			GameCanvas.bannerSprite.load(readResource(7, false), 0);
			GameCanvas.bannerSprite.lineSpacing = 10;
			GameCanvas.background2 = new SpriteFont();
			GameCanvas.background2.load(readResource(5, false), 0);
			initPalette(0, readResource(8, false), readResource(9, false));
			closeResource();
		}
		catch (Exception ex3)
		{
			System.out.println("init_first");
			ex3.printStackTrace();
		}
	}

	private void runStartup()
	{
		setFullScreenMode(true);
		initFirst();
		// State 1 makes paint show the title from farLayer. Releasing farLayer afterwards both
		// frees it and lets drawIntro load the next image.
		GameCanvas.screenState = 1;
		System.currentTimeMillis();
		flushGraphics();
		runTransition(40, 100);
		GameCanvas.farLayer = null;
		System.gc();
		GameCanvas.screenState = 2;
		openResource("/d2", true);
		initPalette(1, readResource(1, false), readResource(2, false));
		// Raw palette data is purged once initPalette has consumed it.
		releaseResource(1);
		releaseResource(2);
		advanceDialog();
		initPalette(2, readResource(3, false), readResource(4, false));
		releaseResource(3);
		releaseResource(4);
		closeResource();
		GameCanvas.nIntroStep = 0;
		System.currentTimeMillis();
		flushGraphics();
		runTransition(12, 100);
		// Clearing farLayer between intro steps makes drawIntro load the image for the next
		// nIntroStep.
		GameCanvas.farLayer = null;
		GameCanvas.nIntroStep++;

		System.currentTimeMillis();
		flushGraphics();
		runTransition(12, 100);
		GameCanvas.farLayer = null;
		GameCanvas.nIntroStep++;

		System.currentTimeMillis();
		flushGraphics();
		runTransition(12, 100);

		System.gc();
		System.currentTimeMillis();
		GameCanvas.screenState = 4;
		loadMenu();
		GameCanvas.screenState = 6;
		// The continue choice is read before bCanContinue is cleared, and it sets the first
		// selection of menu 6.
		final int nSel = canContinue ? 1 : 2;
		canContinue = false;
		loadMap(6, nSel);
		setInputLock(2);
	}

	private void loadMenu()
	{
		clearBuffers();
		// Progress arrays are zeroed before syncRecordStore(false) runs.
		syncRecordStore(false);
		GameCanvas.version = ((MIDlet)GloftMYFI.instance).getAppProperty(GameCanvas.strVersionKey);
		GameCanvas.dialogStep = 0;
		openResource("/d2", true);
		advanceDialog();
		for (int i = 0; i < 10; ++i)
		{
			// Entries 5 to 14 are kept by reference, so they survive the Lib_Close below.
			GameCanvas.moduleData[i] = readResource(5 + i, false);
		}
		advanceDialog();
		CurrentLine = new String[5];
		CurrentLine[0] = "";
		CurrentLine[1] = ".";
		CurrentLine[2] = "..";
		CurrentLine[3] = "...";
		CurrentLine[4] = getString(2, 214);
		advanceDialog();
		closeResource();
		advanceDialog();
		advanceDialog();
		System.currentTimeMillis();
		System.gc();
		runTransition(4, 100);
	}

	private void advanceDialog()
	{
		// A negative nDialogStep turns the step counter and its screen flush off.
		if (GameCanvas.dialogStep >= 0)
		{
			GameCanvas.dialogStep++;
			flushGraphics();
		}
	}

	private static void drawScreen(final boolean b, final int n)
	{
		// The back buffer is cleared to black only when the caller asks and bClearBackBuffer is
		// set. Either way it is copied to the screen at top-left (anchor 20 is TOP|LEFT).
		if (b && GameCanvas.loadingDone)
		{
			GameCanvas.backBuffer.setClip(0, 0, 208, 204);
			GameCanvas.backBuffer.clipRect(0, 0, 208, 204);
			GameCanvas.backBuffer.setColor(0);
			GameCanvas.backBuffer.fillRect(0, 0, 208, 204);
			GameCanvas.screenGraphics.setClip(0, 0, 208, 204);
			GameCanvas.screenGraphics.clipRect(0, 0, 208, 204);
			GameCanvas.screenGraphics.drawImage(GameCanvas.background, 0, 0, 20);
		}
		else
		{
			GameCanvas.screenGraphics.setClip(0, 0, 208, 204);
			GameCanvas.screenGraphics.clipRect(0, 0, 208, 204);
			GameCanvas.screenGraphics.drawImage(GameCanvas.background, 0, 0, 20);
		}
		drawMenuLabels(n);
	}

	private static void drawDialog()
	{
		drawDialogFrame();
	}

	private static void drawDialogFrame()
	{
		if (GameCanvas.dialogStep <= 1)
		{
			drawScreen(true, GameCanvas.dialogStep);
		}
		else
		{
			drawScreen(false, GameCanvas.dialogStep);
		}
		int n = 10;
		// Frame index is half the step, capped at 10: step 7 draws frame 3, and step 25 draws
		// frame 10.
		if (GameCanvas.dialogStep <= 20)
		{
			n = GameCanvas.dialogStep * 10 / 20;
		}
		GameCanvas.background2.drawFrame(GameCanvas.screenGraphics, n, 104, 185, 0, 0, 0);
	}

	private static void runStageScreen()
	{
		GameCanvas.frameCount3++;
		GameCanvas.screenGraphics.setClip(0, 0, 208, 204);
		GameCanvas.screenGraphics.clipRect(0, 0, 208, 204);
		GameCanvas.screenGraphics.drawImage(GameCanvas.background, 0, 0, 20);
		GameCanvas.screenGraphics.setColor(0);
		GameCanvas.screenGraphics.fillRect(0, 173, 208, 204);
		GameCanvas.textFont.drawText(GameCanvas.screenGraphics, getString(1, 89), 104, 198, 3);
		// Leaving this screen draws the next screen's frames into the back buffer, releases every
		// level sprite and starts a loading screen.
		if ((GameCanvas.buttonsPressed & 0x4020) != 0)
		{
			GameCanvas.screenState = 29;
			drawTitleCard(96, 99);
			GameCanvas.baseLayer.drawFrame(GameCanvas.backBuffer, 2, 104, 80, 0, 0, 0);
			GameCanvas.baseLayer.drawFrame(GameCanvas.backBuffer, 3, 104, 163, 0, 0, 0);
			if (GameCanvas.hudSprites != null)
			{
				for (int i = 0; i < GameCanvas.hudSprites.length; ++i)
				{
					GameCanvas.hudSprites[i] = null;
				}
			}
			GameCanvas.hudSprites = null;
			GameCanvas.levelSprite = null;
			GameCanvas.pageIndex = 0;
			GameCanvas.interruptedByCall = false;
			splitTextPages(3, 0, 174, 100);
			Thread.yield();
			stopSound();
			setInputLock(5);
			System.gc();
		}
	}

	private static void resetBattle()
	{
		// The text entry screen starts from the currently selected id and value, with an empty
		// input string.
		GameCanvas.levelIndex = GameCanvas.currentSlot;
		GameCanvas.currentLevel = GameCanvas.currentValue;
		GameCanvas.pageText = "";
		GameCanvas.lastPage = GameCanvas.pageText.length();
		GameCanvas.screenState = 15;
		drawTitleCard(99, 99);
		GameCanvas.frameCount3 = 0;
	}

	private static void resetProgress()
	{
		Actor.initialSet = 0;
		GameCanvas.cursorY2 = 1;
		GameCanvas.unlockedLevels = 1;
		GameCanvas.levelIndex = 0;
		// Restarts at level 1 and the first option, and clears only the unlock flags, keeping
		// scores and the other flags before the save.
		GameCanvas.currentLevel = GameCanvas.levelIds2[GameCanvas.levelIndex];
		GameCanvas.bestTime = 0;
		for (int i = 0; i < GameCanvas.bytesH.length; ++i)
		{
			GameCanvas.bytesH[i] = 0;
		}
		syncRecordStore(true);
	}

	private static void resetAll()
	{
		Actor.initialSet = 0;
		GameCanvas.cursorY2 = 1;
		GameCanvas.unlockedLevels = 1;
		GameCanvas.levelIndex = 0;
		GameCanvas.currentLevel = GameCanvas.levelIds2[GameCanvas.levelIndex];
		GameCanvas.bestTime = 0;
		// Unlike resetProgress, this also wipes every score, time and flag array before the save.
		clearBuffers();
		syncRecordStore(true);
	}

	private static void clearBuffers()
	{
		// The per-level arrays must already exist and hold at least 9 entries each.
		for (int i = 0; i < 9; ++i)
		{
			GameCanvas.bestAccuracy[i] = 0;
		}
		for (int i = 0; i < 9; ++i)
		{
			GameCanvas.bestHitRate[i] = 0;
		}
		for (int i = 0; i < 9; ++i)
		{
			GameCanvas.bestItems[i] = 0;
		}
		for (int i = 0; i < 9; ++i)
		{
			GameCanvas.bestDeaths[i] = 0;
		}
		for (int i = 0; i < 9; ++i)
		{
			GameCanvas.bestDifficulty[i] = 0;
		}
		for (int i = 0; i < 9; ++i)
		{
			GameCanvas.bestScores[i] = 0;
		}
		for (int i = 0; i < 9; ++i)
		{
			GameCanvas.bestStars[i] = 0;
		}
		for (int i = 0; i < 9; ++i)
		{
			GameCanvas.bestTimes[i] = 0;
		}
		for (int i = 0; i < GameCanvas.bytesH.length; ++i)
		{
			GameCanvas.bytesH[i] = 0;
		}
		for (int i = 0; i < GameCanvas.flagsA.length; ++i)
		{
			GameCanvas.flagsA[i] = 0;
		}
		for (int i = 0; i < GameCanvas.flagsB.length; ++i)
		{
			GameCanvas.flagsB[i] = 0;
		}
		for (int i = 0; i < GameCanvas.flagsC.length; ++i)
		{
			GameCanvas.flagsC[i] = 0;
		}
		for (int i = 0; i < GameCanvas.mapFlags.length; ++i)
		{
			GameCanvas.mapFlags[i] = 0;
		}
		for (int i = 0; i < GameCanvas.eventFlags.length; ++i)
		{
			GameCanvas.eventFlags[i] = 0;
		}
		for (int i = 0; i < GameCanvas.bitBuffer.length; ++i)
		{
			GameCanvas.bitBuffer[i] = 0;
		}
		GameCanvas._ucNumCompletedGuysA = 0;
		GameCanvas.completedCount = 0;
		GameCanvas.bonus = 0;
		GameCanvas.countB = 0;
		// extraFlags is replaced by a new 11-byte array rather than cleared in place.
		GameCanvas.flags2 = new byte[11];
		for (int i = 0; i < GameCanvas.flags2.length; ++i)
		{
			GameCanvas.flags2[i] = 0;
		}
	}

	private static void drawTitle()
	{
		// Nothing is drawn once runStartup has released farLayer.
		if (GameCanvas.farLayer == null)
		{
			return;
		}
		GameCanvas.screenGraphics.setColor(16777215);
		GameCanvas.screenGraphics.fillRect(0, 0, 208, 204);
		GameCanvas.farLayer.drawFrame(GameCanvas.screenGraphics, 0, 104, 102, 0, 0, 0);
	}

	private static void drawIntro()
	{
		GameCanvas.screenGraphics.setColor(16777215);
		GameCanvas.screenGraphics.fillRect(0, 0, 208, 204);
		if (GameCanvas.nIntroStep == 0)
		{
			// Steps 0 and 1 each load their own image from /d1 the first time they are drawn, and
			// close the library straight after.
			if (GameCanvas.farLayer == null)
			{
				openResource("/d1", true);
				GameCanvas.farLayer = new SpriteFont();
				GameCanvas.farLayer.load(readResource(2, false), 0);
				closeResource();
			}
			GameCanvas.farLayer.drawFrame(GameCanvas.screenGraphics, 0, 104, 102, 0, 0, 0);
			return;
		}
		if (GameCanvas.nIntroStep == 1)
		{
			if (GameCanvas.farLayer == null)
			{
				openResource("/d1", true);
				GameCanvas.farLayer = new SpriteFont();
				GameCanvas.farLayer.load(readResource(3, false), 0);
				closeResource();
			}
			GameCanvas.farLayer.drawFrame(GameCanvas.screenGraphics, 0, 104, 102, 0, 0, 0);
			return;
		}
		if (GameCanvas.nIntroStep == 2)
		{
			GameCanvas.textFont.drawWrappedText(GameCanvas.screenGraphics, getString(0, 0), 104, 102, 198, 3);
		}
	}

	private static void pushState()
	{
		// Saves the current state, menu and selection on the stacks, then resets the selection to
		// the first item. States 6 and 17 also redraw their background.
		GameCanvas.nStackTop++;
		GameCanvas.stateStack[GameCanvas.nStackTop] = GameCanvas.screenState;
		GameCanvas.menuStack[GameCanvas.nStackTop] = GameCanvas.gamePhase;
		GameCanvas.selStack[GameCanvas.nStackTop] = GameCanvas.cursorPos;
		GameCanvas.cursorPos = 1;
		GameCanvas.frameCount3 = 0;
		if (GameCanvas.screenState == 6 || GameCanvas.screenState == 17)
		{
			updateMenuFlags();
		}
	}

	private static void popState()
	{
		GameCanvas.screenState = GameCanvas.stateStack[GameCanvas.nStackTop];
		// loadMap is run again, so the restored selection is still moved past items that became
		// hidden or disabled while the menu was covered.
		loadMap(GameCanvas.menuStack[GameCanvas.nStackTop], GameCanvas.selStack[GameCanvas.nStackTop]);
		GameCanvas.nStackTop--;
		GameCanvas.frameCount3 = 0;
		if (GameCanvas.screenState == 6)
		{
			updateMenuFlags();
		}
	}

	private static void enterMap(final int nMenu)
	{
		pushState();
		loadMap(nMenu, 1);
		// Set to -1 on every newly opened menu.
		GameCanvas.nMenuScroll = -1;
	}

	private static void loadMap(final int nMenu, final int nSel)
	{
		GameCanvas.gamePhase = nMenu;
		GameCanvas.cursorPos = nSel;
		GameCanvas.currentMapData = GameCanvas.levelMaps[nMenu];
		GameCanvas.cursorX = 0;
		GameCanvas.cursorY = 0;
		// 0x20000 marks a hidden item, 0x10000 a disabled one
		for (int i = 1; i <= GameCanvas.currentMapData.length - 3; ++i)
		{
			if ((GameCanvas.currentMapData[i] & 0x20000) == 0)
			{
				GameCanvas.cursorX++;
				if ((GameCanvas.currentMapData[i] & 0x10000) == 0)
				{
					GameCanvas.cursorY++;
				}
			}
		}
		// The skip loop runs only if some item is enabled; with none it would never stop. Starting
		// at selection 1 with item 1 disabled and item 2 plain, the selection ends on 2.
		if (GameCanvas.cursorY > 0)
		{
			while ((GameCanvas.currentMapData[GameCanvas.cursorPos] & 0x30000) != 0)
			{
				GameCanvas.cursorPos++;
				if (GameCanvas.cursorPos > GameCanvas.currentMapData.length - 3)
				{
					GameCanvas.cursorPos = 1;
				}
			}
		}
	}

	private static String getMessage(final int nItem)
	{
		// On/off items show string nItem when the flag is set and nItem+1 when it is not. Items 19
		// and 23 shift by nOptionIndex.
		if (nItem == 13)
		{
			return getString(1, GameCanvas.canContinue ? nItem : nItem + 1);
		}
		if (nItem == 15)
		{
			return getString(1, GameCanvas.awaitingLevel ? nItem : nItem + 1);
		}
		if (nItem == 17)
		{
			return getString(1, GameCanvas.hasBonusB ? nItem : nItem + 1);
		}
		if (nItem == 23)
		{
			return getString(1, nItem + GameCanvas.bestTime);
		}
		if (nItem == 19)
		{
			return getString(1, nItem + GameCanvas.bestTime);
		}
		return getString(1, nItem);
	}

	private static void drawGradient(final Graphics graphics, final int y)
	{
		// Sixteen lines are drawn over each other on the same row, each narrower and lighter than
		// the last. i=0 spans all 208 pixels at shade 15, and i=8 spans 104 pixels at shade 143,
		// so the row is brightest in the centre and darkest at the ends.
		for (int i = 0; i < 16; ++i)
		{
			final int shade = 15 + (i << 4);
			graphics.setColor(shade, shade, shade);
			final int halfWidth = 104 - (i * 104 >> 4);
			graphics.drawLine(104 - halfWidth, y, 104 + halfWidth - 1, y);
		}
	}


/*
 * Menus here are int arrays loaded into currentMapData: entry 0 is the title id, later entries
 * carry an id in the low 16 bits plus flag bits, and bit 0x10000 makes dispatchAction ignore an
 * entry. drawMenu paints the current array, while handleKeys2 and handleNavigation move cursorPos
 * over the items and pass chosen ids to dispatchAction. dispatchAction switches screens through
 * pushState/popState, enterMap, loadMap and similar calls, and it only runs an action on its
 * second call, using blinkTick as the gate. updateMenuFlags rewrites flag bits in levelMaps from
 * saved progress, so drawing and navigation skip locked entries. All state is static and shared by
 * every method.
 */




	/**
	 * Rows are 10 pixels high, or 13 on map 44, and row i of the visible list is drawn at yo +
	 * i*h. The selected row uses bannerSprite and every other row uses smallFont or bulletSheet.
	 */
	private static void drawMenu(Graphics g, int y) {
		int h = 0;
		int yo = 0;

		// Both calls use the same 208x204 rectangle, so drawing is limited to that area whatever
		// clip the caller left.
		g.setClip(0, 0, 208, 204);
		g.clipRect(0, 0, 208, 204);

		h = 10;

		if (currentMapData[0] == 62) {
			h = 10;
		} else if (currentMapData[0] == 44) {
			h = 10 + 3;
		}

		// Centres the list on y 102, for example with cursorX 4 and h 10 this gives 102 - (20 + 5)
		// = 77. Map 0 centres on the y argument instead, and any other map outside screen 17
		// starts at y with no centering.
		yo = 102 - ((cursorX * h)/2 + h/2);
		if (currentMapData[0] == 0) {
			yo = (y - ((cursorX * h)/2 + h/2));
		} else if (screenState != 17) {
			yo = y;
		}

		// Map 99 and screen 17 draw no title, and screen 6 chooses a title layout based on the map
		// id.
		if ((currentMapData[0] & 0xffff) == 99 || screenState == 17) {
		} else {
			bannerSprite.currentPalette = 0;
			if (screenState != 6) {
				bannerSprite.drawText(g, getMessage(currentMapData[0] & 0xffff), 104, yo - 12, 17);
			} else {
				if (currentMapData[0] == 44) {
					textFont.drawText(screenGraphics, getMessage(currentMapData[0] & 0xffff), 104, 130, 3);
					drawSlots(screenGraphics, 99, 93);
				} else if (currentMapData[0] == 53 || currentMapData[0] == 59) {
					textFont.drawWrappedText(g, getMessage(currentMapData[0] & 0xffff), 104, y, 156, 3);
				} else if (currentMapData[0] != 99 && currentMapData[0] != 62) {
					bannerImage.drawFrame(g, 52, 104, 80, 0, 0, 0);
					if (currentMapData[0] == 38 || currentMapData[0] == 6) {
						bannerSprite.drawText(g, getMessage(currentMapData[0] & 0xffff), 104, 2, 17);
					}
				}
			}
		}

		if (currentMapData[0] == 38 && screenState != 17) {
			yo += -12;
		}

		if (currentMapData[0] == 44) {
			yo += -15;
		}

		// Entries flagged with 0x20000 are hidden; the last two entries hold the soft-key actions.
		for (int mapIndex = 1, i = 1; mapIndex <= currentMapData.length - 3; mapIndex++) {

			if (mapIndex == cursorPos) {
				frameCount++;
				if ((currentMapData[mapIndex] & 0xffff) == 9) {
					bannerSprite.currentPalette = 1;
				} else if ((currentMapData[mapIndex] & 0xffff) == 10) {
					bannerSprite.currentPalette = 1;
				} else {
					bannerSprite.currentPalette = 0;
				}

				// An item stored as exactly 19, with no flag bits, shows message 23 while it is
				// selected. It is restored at 203 before continue, so the array is unchanged when
				// the method returns.
				if (currentMapData[cursorPos] == 19) {
					currentMapData[cursorPos] = 23;
				}

				if (currentMapData[0] == 44) {
					bannerSprite.currentPalette = 1;
					// The frame 105 highlight shows only on even blinkTick values.
					if ((blinkTick % 2) == 0) {
						bannerImage.drawFrame(g, 105, 104, yo + i * h, 0, 0, 0);
					}
				} else if (currentMapData[0] == 0) {
				} else {
					bannerSprite.currentPalette = 0;
				}
				// While dispatchAction holds a pending action (blinkTick above 0), the selected
				// text is left out unless the map is 44 or actionType is neither 0 nor 1.
				if (blinkTick <= 0) {
					bannerSprite.drawText(g, getMessage(currentMapData[cursorPos] & 0xffff), 104, yo + i * h, 3);
				} else if (currentMapData[0] == 44 || (actionType != 0 && actionType != 1)) {
					bannerSprite.drawText(g, getMessage(currentMapData[cursorPos] & 0xffff), 104, yo + i * h, 3);
				}
				if (currentMapData[0] == 62) {
					bannerSprite.measureLine(getMessage(currentMapData[mapIndex] & 0xffff));
					// Reads the progress byte for slot currentSlot and this item, for example slot
					// 2 and item 3 read index 2*3 + 2 = 8.
					if (bytesH[(currentSlot * 3) + mapIndex - 1] == 1) {
						bannerImage.drawFrame(g, 111, 104 - (SpriteFont.lineWidth >> 1) - 8, (yo + i * h) + 4, 0, 0, 0);
					}
				}
				if ((currentMapData[mapIndex] & 0xffff) == 9) {
					if (!Extras.isSeenA()) {
						bannerImage.drawFrame(g, 100, 155, yo + i * h, 0, 0, 0);
						textFont.drawText(g, "NEW", 160, yo + i * h, 6);
					}
				}
				if ((currentMapData[mapIndex] & 0xffff) == 10) {
					if (!Extras.isSeenB()) {
						bannerImage.drawFrame(g, 100, 155, yo + i * h, 0, 0, 0);
						textFont.drawText(g, "NEW", 160, yo + i * h, 6);
					}
				}
				if (currentMapData[cursorPos] == 23) {
					currentMapData[cursorPos] = 19;
				}

				i++;
				continue;
			}
			if ((currentMapData[mapIndex] & 0x0002_0000) == 0) {
				if ((currentMapData[mapIndex] & 0xffff) == 10) {
					bulletSheet.drawFrame(g, 1, 104, yo + i * h, 0, 0, 0);
				} else if ((currentMapData[mapIndex] & 0xffff) == 9) {
					bulletSheet.drawFrame(g, 0, 104, yo + i * h, 0, 0, 0);
				} else {
					textFont.drawText(g, getMessage(currentMapData[mapIndex] & 0xffff), 104, yo + i * h, 3);
				}
				if (currentMapData[0] == 62) {
					textFont.measureLine(getMessage(currentMapData[mapIndex] & 0xffff));

					// On map 62, frame 79 marks a disabled item whose byte is 0, and frame 111
					// marks an enabled item whose byte is 1.
					if (bytesH[currentSlot * 3 + 0 + (mapIndex - 1)] == 0 && (currentMapData[mapIndex] & 0x1_0000) != 0) {
						bannerImage.drawFrame(g, 79, 104 - (SpriteFont.lineWidth >> 1) - 8, (yo + i * h) + 4, 0, 0, 0);
					}
					else if ((currentMapData[mapIndex] & 0x1_0000) == 0
						 && bytesH[currentSlot * 3 + 0 + (mapIndex - 1)] == 1) {
						bannerImage.drawFrame(g, 111, 104 - (SpriteFont.lineWidth >> 1) - 8, (yo + i * h) + 4, 0, 0, 0);
					}
				}
				if ((currentMapData[mapIndex] & 0xffff) == 9) {
					if (!Extras.isSeenA()) {
						bannerImage.drawFrame(g, 100, 155, yo + i * h, 0, 0, 0);
						textFont.drawText(g, "NEW", 160, yo + i * h, 6);
					}
				}
				if ((currentMapData[mapIndex] & 0xffff) == 10) {
					if (!Extras.isSeenB()) {
						bannerImage.drawFrame(g, 100, 155, yo + i * h, 0, 0, 0);
						textFont.drawText(g, "NEW", 160, yo + i * h, 6);
					}
				}
				i++;
				continue;
			}
		}
	}


	/**
	 * Handles the cheat sequence, cursor movement and the three action keys on menus whose first
	 * entry is 0, in that order.
	 */
	private static void handleKeys2() {

		if (redrawFlag != 0) {
			redrawFlag = 0;
		}
		// Key sequence on the main menu that unlocks all levels
		if ((currentMapData[0] & 0xffff) == 0 && (buttonsPressed & cheatSequence[cheatIndex]) != 0 && cheatEnabled) {
			cheatIndex++;
			if (cheatIndex == cheatSequence.length) {
				unlockedLevels = 9;
				syncRecordStore(true);
				updateMenuFlags();
				loadMap(0, 1);
				frameCount3 = 0;
				cheatIndex = 0;
			}
		} else if (buttonsPressed != 0) {
			cheatIndex = 0;
		}

		if (cursorY > 0) {
			int tempCursorPos = cursorPos;
			if ((buttonsPressed & 0x404) != 0) {
				// Steps up with wraparound, so from item 1 it goes to index 0 and then wraps to
				// length-3. It keeps stepping while either flag bit is set, so at least one item
				// must have neither bit set or the loop never ends.
				do {
					if (--cursorPos <= 0) {
						cursorPos = currentMapData.length-3;
					}
				} while ((currentMapData[cursorPos] & 0x0003_0000) != 0);
			} else if ((buttonsPressed & 0x900) != 0) {
				do {
					if (++cursorPos > currentMapData.length-3) {
						cursorPos = 1;
					}
				} while ((currentMapData[cursorPos] & 0x0003_0000) != 0);
			}
			if (tempCursorPos != cursorPos) {
				playSound(33);
				frameDrawn = false;
			}
		}

		// The three key groups are tested in this order, so one call triggers at most one action.
		// The value 99 in a soft-key slot means that key does nothing.
		if ((buttonsPressed & 0x8000) != 0) {
			if (currentMapData[currentMapData.length-2] != 99) {
				playSound(34);
				actionType = 2;
				dispatchAction(currentMapData[currentMapData.length-2]);
				playSound(18);
			}
		} else if ((buttonsPressed & 0x1_0000) != 0) {
			if (currentMapData[currentMapData.length-1] != 99) {
				// Item 13 on maps 6 and 30 skips sound 34, because case 13 of dispatchAction plays
				// its own sound.
				if ((currentMapData[0] != 6 || currentMapData[cursorPos] != 13)
					 && (currentMapData[0] != 30 || currentMapData[cursorPos] != 13)) {
					playSound(34);
				}
				actionType = 1;
				dispatchAction(currentMapData[currentMapData.length-1]);
				playSound(18);
			}
		} else if ((buttonsPressed & 0x4020) != 0) {
			if (cursorY > 0) {
				if (screenState == 17 || (currentMapData[0] == 6 && currentMapData[cursorPos] == 13)) {
				} else {
					playSound(34);
				}
				actionType = 1;
				dispatchAction(currentMapData[cursorPos]);
				playSound(18);
			}
		}
	}


	/**
	 * When a key in 0x4020 is pressed, returns to screen 6, with map 0 if the current title is 89
	 * and map 10 otherwise. It then forces a redraw and locks input for 2.
	 */
	private static void openMenu() {
		if ((buttonsPressed & 0x4020) != 0) {
			screenState = 6;

			updateMenuFlags();
			if ((currentMapData[0] & 0xffff) == 89) {
				loadMap(0, 1);
			} else {
				loadMap(10, 1);
			}
			frameCount3 = 0;
			redrawFlag = -1;
			setInputLock(2);
		}

	}


	/**
	 * Same navigation and action rules as handleKeys2, without the cheat check. Here the move
	 * sound and the frameCount3 reset happen only when no action key was pressed in the same call.
	 */
	private static void handleNavigation() {
		int previousPos = 0;
		previousPos = cursorPos;
		if (cursorY > 0) {
			if ((buttonsPressed & 0x404) != 0) {
				do {
					if (--cursorPos <= 0) {
						cursorPos = currentMapData.length-3;
					}
				} while ((currentMapData[cursorPos] & 0x0003_0000) != 0);
			} else if ((buttonsPressed & 0x900) != 0) {
				do {
					if (++cursorPos > currentMapData.length-3) {
						cursorPos = 1;
					}
				} while ((currentMapData[cursorPos] & 0x0003_0000) != 0);
			}
		}

		if ((buttonsPressed & 0x8000) != 0) {
			if (currentMapData[currentMapData.length-2] != 99) {
				playSound(34);
				actionType = 2;
				dispatchAction(currentMapData[currentMapData.length-2]);
				playSound(18);
			}
		} else if ((buttonsPressed & 0x1_0000) != 0) {
			if (currentMapData[currentMapData.length-1] != 99) {
				playSound(34);
				actionType = 1;
				dispatchAction(currentMapData[currentMapData.length-1]);
				playSound(18);
			}
		} else if ((buttonsPressed & 0x4020) != 0) {
			if (cursorY > 0) {
				if (screenState != 17) {
					playSound(34);
				}
				actionType = 1;
				dispatchAction(currentMapData[cursorPos]);
				playSound(18);
			}
		} else if (previousPos != cursorPos) {
			frameCount3 = 0;
			playSound(33);
			frameDrawn = false;
		}
	}


	private static void dispatchAction(int action) {
		// Disabled entries do nothing
		if ((action & 0x1_0000) != 0) {
			return;
		}
		action &= 0xffff;
		frameDrawn = false;
		dirtyFlags |= 1;
		dirtyFlags |= 2;
		// The first call only records the action; it runs on the next call
		if (blinkTick < 1) {
			blinkTick++;
			idleTicks = action;
			return;
		}

		// Every screen entity is dropped before the switch, so a new screen starts without old
		// panels. Case 58 rebuilds four of them.
		cursor = null;
		backSprite = null;
		frontSprite = null;
		cursorSprite = null;
		helpPanel = null;
		creditsButton = null;
		extraSprite = null;
		markerD = null;
		markerE = null;
		moveRightArrow = null;
		buttonPanel = null;
		choiceB = null;
		choiceC = null;
		actorA = null;
		actorB  = null;
		hudPanel = null;
		nextButton = null;
		energyBar = null;
		redoButton = null;
		bottomPanel = null;
		centerPanel = null;
		menuCursor = null;
		gamePanel = null;
		blinkTick = 0;

		// Cases that return finish here. Case 4, and case 68 when currentLevel2 is 4, break to the
		// shared level-select code after the switch.
		switch (action) {

			case 0 :
			case 97 : {
				enterMap(0);
				return;
			}
			case 4 : {
				break;
			}
			case 6 : {
				enterMap(2);
				return;
			}
			case 13 : {
				// Switching canContinue off calls requestExit. Switching it on plays sound 14,
				// then a sound that depends on the screen.
				canContinue = !canContinue;
				if (canContinue) {
					playSound(14);
				}
				if (!canContinue) {
					stopSound();
				} else if (screenState == 17) {
					playSound(Actor.isPlayingState() ? 1 : 2);
				} else {
					playSound(0);
				}
				frameCount3 = 0;
				return;
			}

			case 5 : {
				enterMap(1);
				return;
			}
			case 3 : {
				enterMap(8);
				return;
			}
			case 8 : {
				pushState();
				screenState = 9;
				maxPage = 1;
				page = 0;
				return;
			}
			case 9 : {
				pushState();
				if (Extras.hasSlotOne()) {
					screenState = 47;
					optionFlagC = false;
					String value = getString(2, 207);
					int parsed = 0;
					// Integer.parseInt throws NumberFormatException on text that is not a number.
					// Resources are unloaded and the record started only for values of 0 or more,
					// and requestExit runs in every case before that check.
					parsed = Integer.parseInt(value);
					stopSound();
					if (parsed >= 0) {
						unloadResources(true);
						Extras.startRecord(getString(2, 216), 0);
					}
				}
				return;
			}
			case 10 : {
				pushState();
				if (Extras.hasSlotTwo()) {
					screenState = 47;
					String value = getString(2, 207);
					int parsed = 0;
					parsed = Integer.parseInt(value);
					stopSound();
					if (parsed >= 0) {
						unloadResources(true);
						Extras.openRecord(getString(2, 216), 0);
					}
				}
				return;
			}
			case 45 :
			case 46 : {
				canContinue = action == 45;
				playSound(0);
				screenState = 6;
				updateMenuFlags();
				loadMap(10, 1);
				frameCount3 = 0;
				redrawFlag = -1;
				setInputLock(2);
				return;
			}
			case 32 : {
				playSound(Actor.isPlayingState() ? 1 : 2);
				setInputLock(2);
				redrawFlag = -1;
				pageIndex = -1;
				popState();
				return;
			}
			// Cases 63 to 66 fall through. Each sets bestTime to 0 through 3 only when it is the
			// case entered, then all of them run the body of case 66. For example, entering at 64
			// sets bestTime to 1 and skips the later assignments.
			case 63 : {
				bestTime = 0;
			}
			case 64 : {
				if (action == 64) {
					bestTime = 1;
				}
			}
			case 65 : {
				if (action == 65) {
					bestTime = 2;
				}
			}
			case 66 : {
				if (action == 66) {
					bestTime = 3;
				}
				idleTicks = -1;
				blinkTick = 0;
				pushState();
				visibleChars = -1;
				drawHint(backBuffer);
				resetBattle();
				return;
			}
			case 40 :
			case 43 :
			case 37 :
			case 92 : {
				popState();
				return;
			}
			case 7 : {
				pushState();
				screenState = 7;
				return;
			}
			case 11 : {
				pushState();
				initScrollList();
				return;
			}
			case 12 : {
				enterMap(5);
				cursorPos = 2;
				return;
			}
			case 15 : {
				awaitingLevel = !awaitingLevel;
				frameCount3 = 0;
				if (!awaitingLevel) {
					stopSound();
				}
				return;
			}
			case 17 : {
				hasBonusB = !hasBonusB;
				frameCount3 = 0;
				return;
			}
			case 19 : {
				if (screenState != 17) {
					if (flags2[6] == 1) {
						cursorY2 = 2;
					} else {
						cursorY2 = 1;
					}
					// Cycles bestTime through 0..cursorY2, so with cursorY2 at 2 it goes 0, 1, 2,
					// 0.
					bestTime++;
					bestTime %= cursorY2 + 1;
				}
				frameCount3 = 0;
				return;
			}
			case 27 : {
				enterMap(14);
				return;
			}
			case 33 : {
				enterMap(16);
				cursorPos = 2;
				return;
			}
			case 34 : {
				if (screenState == 16) {
					pushState();
					frameDelay = screenState;
					screenState = 17;
					loadMap(4, 2);
					redrawFlag = -1;
				} else {
					enterMap(4);
					cursorPos = 2;
				}
				return;
			}
			case 42 : {
				if (levelIndex == levelIndex) {
					// Maps levelIndex to a flag index that leaves out 2 and 5, for example 4 gives
					// 3 and 7 gives 5. Index 2 shares the slot of 1.
					int shifted = levelIndex < 2 ? levelIndex : levelIndex - 1;
					int flagIndex = levelIndex >= 5 ? levelIndex - 2 : shifted;
					if (bestTime == 0) {
						flagsA[flagIndex] = 0;
					} else if (bestTime == 1) {
						flagsB[flagIndex] = 0;
					} else {
						flagsC[flagIndex] = 0;
					}
				}
				endScript();
				// Unwinds the whole state stack before showing the new screen.
				while (nStackTop >= 0) {
					popState();
				}
				setInputLock(2);
				showDialog(getString(2, 216), 0L, screenState);
				menuNeedsSetup = true;
				return;
			}
			case 36 : {
				setInputLock(2);
				popState();
				popState();
				if (levelIndex == levelIndex) {
					int shifted = levelIndex < 2 ? levelIndex : levelIndex - 1;
					int flagIndex = levelIndex >= 5 ? levelIndex - 2 : shifted;
					if (bestTime == 0) {
						flagsA[flagIndex] = 0;
					} else if (bestTime == 1) {
						flagsB[flagIndex] = 0;
					} else {
						flagsC[flagIndex] = 0;
					}
				}
				resetState(255);
				missCount = 0;
				return;
			}
			case 39 : {
				screenState = 0;
				return;
			}

			case 48 : {
				pushState();
				// Uses the same mapping as cases 42 and 36 applied to unlockedLevels, so 6
				// unlocked levels gives screen level 4.
				int level = unlockedLevels + 1 > 2 ? unlockedLevels - 1 : unlockedLevels;
				int screenLevel = unlockedLevels + 1 > 5 ? unlockedLevels - 2 : level;
				initScreen(0, screenLevel, 48);
				return;
			}
			case 49 : {
				pushState();
				initScreen(1, 1, 49);
				return;
			}
			case 50 : {
				setupStage();
				return;
			}
			case 51 : {
				pushState();
				syncRecordStore(false);
				initScreen(4, 1, 51);
				return;
			}
			case 52 : {
				pushState();
				initScreen(3, 5, 52);
				return;
			}

			case 93 :
			case 67 : {
				if (cursorY > 0) {
					// Setting blinkTick to 7 lets the selected item run at once instead of only
					// being recorded. The nested call resets blinkTick to 0 unless the item is
					// disabled.
					blinkTick = 7;
					dispatchAction(currentMapData[cursorPos]);
				}
				return;
			}

			case 54 : {
				gameStarted = true;
				resetAll();
				resetProgress();
				currentSlot = levelIndex;
				// Moves forward to the first unlocked slot. There must be one at or after
				// levelIndex, or the index runs past the end of unlocked.
				while (!unlocked[currentSlot]) {
					currentSlot++;
				}
				currentValue = levelIds2[currentSlot];
				screenState = 6;
				updateMenuFlags();
				loadMap(12, 1 + bestTime);
				frameCount3 = 0;
				blinkTick = 0;
				redrawFlag = -1;
				setInputLock(2);
				currentLevel2 = -1;
				return;
			}
			case 55 : {
				popState();
				return;
			}

			case 58 : {

				buttonPanel = new Actor(-256000, 80, bannerImage);
				buttonPanel.setAnimation(10);
				choiceB = new Actor(-256000, 80, bannerImage);
				choiceB.setAnimation(11);
				choiceC = new Actor(-256000, 80, bannerImage);
				choiceC.setAnimation(12);
				actorA = new Actor(-256000, 80, bannerImage);
				actorA.setAnimation(13);
				popState();
				return;
			}
			case 1 : {
				gameStarted = true;
				pushState();
				// Skip levels already completed, moving on to the next unlocked set
				boolean advance = true;
				if (levelIndex >= 9) {
					if (isStateUnlocked(bestTime + 1)) {
						bestTime++;
						levelIndex = 0;
					} else {
						levelIndex = 8;
						advance = false;
					}
				}
				while (advance) {
					advance = bytesH[(levelIndex * 3) + bestTime] == 1;
					if (advance) {
						levelIndex++;
					}

					if (levelIndex == 2 || levelIndex == 5) {
						levelIndex++;
					}
					if (levelIndex >= 9) {
						if (isStateUnlocked(bestTime + 1)) {
							bestTime++;
							levelIndex = 0;
						} else {
							levelIndex = 8;
							advance = false;
						}
					}
				}
				if (levelIndex >= 9) {
					levelIndex = 0;
				}
				currentSlot = levelIndex;
				while (!unlocked[currentSlot]) {
					currentSlot++;
				}
				currentValue = levelIds2[currentSlot];
				blinkTick = 0;
				pushState();
				visibleChars = -1;
				drawHint(backBuffer);
				resetBattle();
				return;
			}
			// Case 61 unwinds to an empty stack and shows map 0. Case 60 does the same after
			// resetAll and also forces a redraw.
			case 61 : {
				while (nStackTop >= 0) {
					popState();
				}
				frameCount3 = 0;
				loadMap(0, 1);
				return;
			}
			case 60 : {
				resetAll();
				frameCount3 = 0;
				while (nStackTop >= 0) {
					popState();
				}
				loadMap(0, 1);
				redrawFlag = -1;
				return;
			}
			case 2 : {
				// With fewer than two unlocked levels, the selection map is bypassed and case 54
				// runs immediately.
				if (unlockedLevels < 2) {
					blinkTick = 7;
					pushState();
					dispatchAction(54);
					return;
				}
				enterMap(9);
				return;
			}
			case 68 :
				popState();
				if (currentLevel2 != 4) {
					currentLevel2 = -1;
					return;
				}
				break;
			default :
				return;
		}

		// Shared tail for the level-select screen 12. It takes currentSlot and currentValue from
		// levelIndex and storedValue.
		pushState();
		if (unlockedLevels < 2) {
			visibleChars = -1;
			screenState = 12;
			frameCount3 = 0;
		} else {
			screenState = 12;
		}
		currentSlot = levelIndex;
		currentValue = currentLevel;
	}

	/**
	 * Callers run this before loadMap, so the menu loaded afterwards reflects current progress and
	 * slot availability.
	 */
	private static void updateMenuFlags() {
		// cursorY2 is always 1 or 2 here. That makes the test at 850 false, so entry 2 of map 12
		// always ends up enabled.
		if (flags2[6] == 1) {
			cursorY2 = 2;
		} else {
			cursorY2 = 1;
		}

		if (cursorY2 < 2) {
			levelMaps[12][3] |= 0x1_0000;
		} else {
			levelMaps[12][3] &= ~0x1_0000;
		}
		if (cursorY2 < 1) {
			levelMaps[12][2] |= 0x1_0000;
		} else {
			levelMaps[12][2] &= ~0x1_0000;
		}

		// With fewer than two unlocked levels, entries 1 and 3 of map 0 are hidden. Entries 5 and
		// 6 are hidden when Extras reports the matching slot as absent.
		if (unlockedLevels < 2) {
			levelMaps[0][1] |= 0x2_0000;
			levelMaps[0][3] |= 0x2_0000;
		} else {
			levelMaps[0][1] &= ~0x2_0000;
			levelMaps[0][3] &= ~0x2_0000;
		}

		if (!Extras.hasSlotOne()) {
			levelMaps[0][5] |= 0x2_0000;
		} else {
			levelMaps[0][5] &= ~0x2_0000;
		}
		if (!Extras.hasSlotTwo()) {
			levelMaps[0][6] |= 0x2_0000;
		} else {
			levelMaps[0][6] &= ~0x2_0000;
		}
	}

	/**
	 * When either sprite is not loaded, saves the current screen in previousScreen, switches to
	 * screen 36 and returns true. dialogStep is reset to 0 unless it is 5 or 6.
	 */
	private static boolean assetsMissing() {
		if (cursorSprite2 == null || bannerImage == null) {
			previousScreen = screenState;
			if (dialogStep != 6 && dialogStep != 5) {
				dialogStep = 0;
			}
			screenState = 36;
			return true;
		}
		return false;
	}




/*
 * Runs a staged resource loader and the menu and level-select screens on a MIDP Canvas, with all
 * state held in static fields. The two loaders do one step per call, chosen by dialogStep, and
 * then return to previousScreen. renderFrame reads the low 16 bits of currentMapData[0] to pick a
 * layout. It paints the static layers once, on the frame where frameCount3 is 1, and copies
 * background to the screen every frame. The selection handlers move currentSlot, redraw the wheel
 * and scene, and use blinkTick with idleTicks to hold a chosen action for a few frames before
 * switching screens.
 */

/**
 * Every member is static, so the loaders, frame painters and input handlers all share one set of
 * fields; the order in which they set and read those fields is what ties them together.
 */


















    // Loads the menu resources one step per call, using dialogStep as progress.
    private static void loadMenuSprites() {
        // Runs on every call, before the step itself and whatever step comes next.
        drawDialogFrame();

        try {
            switch (dialogStep) {
                // First step: if a reload was flagged, release the earlier resources before the
                // font arrays are allocated.
                case 7:
                    if (menuNeedsSetup)
                        unloadResources(true);

                    menuNeedsSetup = false;

                    if (fontTable == null) {
                        fontTable = new SpriteFont[70];
                        bankLoaded = new boolean[70];
                    }

                    loadMenuBackground();
                    break;
                case 8:
                    // The 70 font entries are split over four calls of about 17 each, so no single
                    // frame has to do all the work.
                    releaseElements(0, 17);
                    break;
                case 9:
                    releaseElements(17, 34);
                    break;
                case 10:
                    releaseElements(34, 51);
                    break;
                case 11:
                    releaseElements(51, 70);
                    // The resource opened here stays open for step 12's readResource calls and is
                    // closed at the end of that step.
                    openResource("/s7", true);
                    break;
                case 12:
                    cursorSprite2 = new SpriteFont();
                    bannerImage = new SpriteFont();
                    bannerImage.load(readResource(1, false), 0);
                    buttonSprite2 = new SpriteFont();
                    buttonSprite2.load(readResource(2, false), 0);
                    frameSprite = new SpriteFont();
                    frameSprite.load(readResource(3, false), 0);
                    diceSprite = new SpriteFont();
                    diceSprite.load(readResource(4, false), 0);
                    bulletSheet = new SpriteFont();
                    bulletSheet.load(readResource(5, false), 0);
                    // The -1, -1 extents are passed as given; commit follows so the bounds take
                    // effect before use.
                    bulletSheet.buildImages(0, 0, -1, -1);
                    bulletSheet.release();
                    closeResource();
                    break;
                case 13:
                    loadTileData();
                    break;
                case 14:
                    // Five HUD slots, loaded one per call in steps 14 to 18 and built one per call
                    // in steps 20 to 24; building starts only after all are loaded.
                    hudSprites = new SpriteFont[5];
                    loadTileSpriteRange(0, 1);
                    break;
                case 15:
                    loadTileSpriteRange(1, 2);
                    break;
                case 16:
                    loadTileSpriteRange(2, 3);
                    break;
                case 17:
                    loadTileSpriteRange(3, 4);
                    break;
                case 18:
                    loadTileSpriteRange(4, 5);
                    break;
                case 19:
                    // A garbage-collection step between loading and building frees memory from the
                    // load steps.
                    System.gc();
                    break;
                case 20:
                    buildTileSpriteRange(0, 1);
                    break;
                case 21:
                    buildTileSpriteRange(1, 2);
                    break;
                case 22:
                    buildTileSpriteRange(2, 3);
                    break;
                case 23:
                    buildTileSpriteRange(3, 4);
                    break;
                case 24:
                    buildTileSpriteRange(4, 5);
                    break;
                case 25:
                    loadStages(true);
                    break;
                case 26:
                    System.gc();
                    break;
                case 27:
                    // Final step: returns to the saved screen and resets frameCount3 so that
                    // screen paints its first frame.
                    screenState = previousScreen;
                    frameCount3 = 0;
                    setInputLock(5);
            }
        } catch (Exception displayable) {
            System.out
                    .println((new StringBuffer()).append("LoadAllMenuSprites() / CATCH loading sprites 5 / _progress=")
                            .append(dialogStep).toString());
            displayable.printStackTrace();
        }

        dialogStep++;
        Thread.yield();
    }

    /**
     * Lighter loader: draws its own progress display each call, then does one step; steps with no
     * case (11 to 13, 17, 19 to 21) only advance the counter.
     */
    private static void loadIntroSprites() {
        screenGraphics.setClip(0, 0, 208, 204);
        screenGraphics.clipRect(0, 0, 208, 204);

        // A repaint frame redraws the title screen first; the return further down then skips the
        // loading step.
        if (redrawFlag != 0)
            paintTitleScreen();
        drawMenuLabels(dialogStep);

        // Frame index grows with progress and is capped at 10, e.g. dialogStep 10 gives 10*10/20 =
        // 5; from step 21 on it stays 10.
        int i = 10;

        if (dialogStep <= 20)
            i = (10 * dialogStep) / 20;
        background2.drawFrame(screenGraphics, i, 104, 185, 0, 0, 0);

        if (fontTable != null && fontTable[14] != null)
            fontTable[14].drawFrame(screenGraphics, i + 26, 104, 185, 0, 0, 0);

        if (fontTable != null && fontTable[0] != null)
            fontTable[0].drawFrame(screenGraphics, i + 87, 104, 185, 0, 0, 0);

        // On a repaint frame dialogStep is not advanced, so loading pauses for one call.
        if (redrawFlag != 0) {
            redrawFlag = 0;
            return;
        }
        try {
            switch (dialogStep) {
                case 7:
                    unloadResources(false);
                    break;
                case 8:
                    // Opened here and read in step 10, which closes it; step 9 in between reads
                    // nothing.
                    openResource("/s7", true);
                    break;
                case 9:
                    cursorSprite2 = new SpriteFont();
                    break;
                case 10:
                    buttonSprite2 = new SpriteFont();
                    buttonSprite2.load(readResource(2, false), 0);
                    closeResource();
                    break;
                case 14:
                    loadTileData();
                    break;
                case 15:
                    hudSprites = new SpriteFont[5];
                    loadTileSprites();
                    break;
                case 16:
                    buildTileSprites();
                    break;
                case 18:
                    // The button sprite's bounds are committed several steps after it was loaded
                    // in step 10.
                    buttonSprite2.buildImages(0, 0, -1, -1);
                    buttonSprite2.release();
                    System.gc();
                    break;
                case 22:
                    screenState = previousScreen;
                    frameCount3 = 0;
                    setInputLock(5);
            }
        } catch (Exception displayable) {
            System.out.println("loading sprites 1");
            displayable.printStackTrace();
        }

        dialogStep++;
        Thread.yield();

    }

    private static void renderFrame() {
        frameCount3++;
        animTicks++;

        // Counters are already advanced, so frames keep counting while assets are absent; nothing
        // is painted.
        if (assetsMissing())
            return;

        long l;
        // Plays sound 0 again once more than 5000 ms have passed, or if the clock went backwards
        // (negative difference), and only while no audio is running.
        if ((((l = System.currentTimeMillis() - lastTick) < 0L || l > 5000L)) && !isAudioRunning()) {
            lastTick = System.currentTimeMillis();
            playSound(0);
        }

        backBuffer.setClip(0, 0, 208, 204);
        backBuffer.clipRect(0, 0, 208, 204);
        screenGraphics.setClip(0, 0, 208, 204);
        screenGraphics.clipRect(0, 0, 208, 204);

        // Static layers are composited only until backgroundDrawn is set; each layout id gets its
        // own first-frame treatment.
        if (!frameDrawn) {
            if (frameCount3 == 1 && (currentMapData[0] & 0xffff) == 44) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 208, 204);
                drawSlots(screenGraphics, currentMapData[currentMapData.length - 2],
                        currentMapData[currentMapData.length - 1]);
            } else if (frameCount3 == 1 && (currentMapData[0] & 0xffff) == 47)
                initLevelSelect();
            else if (frameCount3 == 1 && (currentMapData[0] & 0xffff) == 56) {
                drawTitleFrame();
                drawSlots(backBuffer, currentMapData[currentMapData.length - 2], currentMapData[currentMapData.length - 1]);
            } else if (frameCount3 == 1 && (currentMapData[0] & 0xffff) == 89) {
                screenGraphics.drawImage(background, 0, 0, 20);
                drawSlots(screenGraphics, currentMapData[currentMapData.length - 2],
                        currentMapData[currentMapData.length - 1]);
            } else if (frameCount3 == 1 && (currentMapData[0] & 0xffff) == 62) {
                backBuffer.setColor(1856407);
                backBuffer.fillRect(0, 0, 208, 204);
                bannerImage.drawFrame(backBuffer, 82, 104, 89, 0, 0, 0);
                drawSlots(backBuffer, currentMapData[currentMapData.length - 2],
                        currentMapData[currentMapData.length - 1]);
            } else if (frameCount3 == 1 || levelIds[activeIndex] < animTicks
                    && ((currentMapData[0] & 0xffff) == 0
                    || (currentMapData[0] & 0xffff) == 6
                    || (currentMapData[0] & 0xffff) == 59
                    || (currentMapData[0] & 0xffff) == 53
                    || (currentMapData[0] & 0xffff) == 38
                    || (currentMapData[0] & 0xffff) == 35)) {

                if (frameCount3 == 1) {
                    backBuffer.setColor(1856407);
                    backBuffer.fillRect(0, 0, 208, 204);
                }

                backBuffer.setClip(0, 0, 208, 204);
                backBuffer.clipRect(0, 0, 208, 204);

                if (frameCount3 == 1) {
                    if ((currentMapData[0] & 0xffff) != 30)
                        bannerImage.drawFrame(backBuffer, 57, 104, 80, 0, 0, 0);
                    else
                        bannerImage.drawFrame(backBuffer, 57, 104, 80, 0, 0, 0);
                }

                drawSlots(backBuffer, currentMapData[currentMapData.length - 2],
                        currentMapData[currentMapData.length - 1]);
            }
        }

        screenGraphics.setClip(0, 0, 208, 204);
        screenGraphics.clipRect(0, 0, 208, 204);

        // Compares the whole value rather than the low 16 bits, so high bits set in element 0 stop
        // these overlays.
        if (currentMapData[0] == 89) {
            screenGraphics.drawImage(background, 0, 0, 20);

            // frameCount3 % 3 != 0 shows the text on two frames of every three, e.g. frames 1 and
            // 2 but not 3.
            if (frameCount3 % 3 != 0)
                textFont.drawText(screenGraphics, getString(1, 89), 104, 194, 3);
        }

        if (currentMapData[0] == 90) {
            screenGraphics.drawImage(background, 0, 0, 20);
            textFont.drawText(screenGraphics, getString(1, 91), 104, 194, 3);

            if (frameCount3 % 3 != 0)
                textFont.drawText(screenGraphics, getString(1, 90), 104, 154, 3);
        }

        // Input is handled only while no action is being held; the handler used depends on the
        // layout.
        if ((currentMapData[0] & 0xffff) == 47) {
            if (blinkTick == 0)
                handleNavigation();
        } else if ((currentMapData[0] & 0xffff) == 89 || (currentMapData[0] & 0xffff) == 90) {
            if (blinkTick == 0)
                openMenu();
        } else if ((currentMapData[0] & 0xffff) == 56) {
            if (blinkTick == 0)
                handleKeys2();
        } else {
            if (blinkTick == 0)
                handleKeys2();
            // Offset handed to drawMenu: 76 by default, with other values for layouts 38, 35, 6,
            // 62 and 44.
            int i = 76;

            if ((currentMapData[0] & 0xffff) == 38 || (currentMapData[0] & 0xffff) == 35)
                i = 73;
            else if ((currentMapData[0] & 0xffff) == 6)
                i = 59;
            else if ((currentMapData[0] & 0xffff) == 62)
                i = 63;
            else if ((currentMapData[0] & 0xffff) == 44)
                i = 150;

            if (!frameDrawn) {
                if (frameCount3 == 1) {
                    // The cursor image is drawn once and then released, so it appears only in the
                    // first composite after it is set.
                    if ((currentMapData[0] & 0xffff) == 0 && cursor != null) {
                        backBuffer.setColor(16646098);
                        backBuffer.fillRect(0, 0, 208, 204);
                        cursor.sprite.drawFrame(backBuffer, 0, 104, 102, 0, 0, 3);
                        cursor = null;
                        drawSlots(backBuffer, currentMapData[currentMapData.length - 2],
                                currentMapData[currentMapData.length - 1]);
                    }

                    if (currentMapData[0] == 99 || currentMapData[0] == 59 || currentMapData[0] == 6
                            || currentMapData[0] == 38 || currentMapData[0] == 53 || currentMapData[0] == 35)
                        bannerImage.drawFrame(backBuffer, 66, 104, 92, 0, 0, 0);

                    if (actorB != null) {
                        if (currentMapData[0] == 0 || currentMapData[0] == 38)
                            actorB.sprite.drawFrame(backBuffer, 85, 104, 60, 0, 0, 0);
                        else
                            actorB.sprite.drawFrame(backBuffer, 56, 104, 84, 0, 0, 0);
                    }

                    if (currentMapData[0] == 0) {
                        bannerSprite.currentPalette = 1;
                        bannerSprite.drawText(backBuffer, getMessage(currentMapData[0] & 0xffff), 104, 10, 3);
                    }
                }

                // Copies the composed background to the screen and marks it done, so later frames
                // only overlay dynamic content.
                screenGraphics.drawImage(background, 0, 0, 20);
                drawMenu(screenGraphics, i);
                frameDrawn = true;
            }
        }

        // While an action is held, input stays locked, the labels are redrawn in their pressed
        // state (except on layout 44), and the pending action is dispatched.
        if (blinkTick > 0) {
            setInputLock(2);

            if ((currentMapData[0] & 0xffff) != 44)
                drawSlots(screenGraphics, currentMapData[currentMapData.length - 2], currentMapData[currentMapData.length - 1]);
            dispatchAction(idleTicks);
        }
    }

    private static void updateMenuSelection() {
        long l;
        // Only refreshes lastTick; unlike renderFrame, no sound is started here.
        if ((((l = System.currentTimeMillis() - lastTick) < 0L || l > 5000L)) && !isAudioRunning()) {
            lastTick = System.currentTimeMillis();
        }

        frameCount3++;
        if (frameCount3 == 1) {
            if (currentSlot < 0)
                currentSlot = 0;

            // Runs at most once: a single assignment clamps the slot to the last unlocked one.
            while (currentSlot > unlockedLevels - 1) {
                currentSlot = unlockedLevels - 1;
            }

            // slots 2 and 5 are skipped
            if (currentSlot == 2 || currentSlot == 5) {
                currentSlot++;
            }

            if (assetsMissing())
                return;
            drawTitleCard(97, 93);
        }

        if (frameCount3 == 1 || redrawFlag != 0) {
            drawWheel();
            redrawFlag = 0;
        }

        drawScene();

        // Grouped as idleTicks == 65536 || (keys && unlocked), so a pending confirm goes on even
        // without the key. The first call sets blinkTick to 1; the second loads map 12 with 1 +
        // bestTime.
        if (idleTicks == 65536 || (buttonsPressed & 81952) != 0 && unlocked[currentSlot]) {

            if (blinkTick == 0) {
                playSound(34);
                actionType = 1;
            }

            if (blinkTick < 1) {
                blinkTick++;
                idleTicks = 65536;
            } else {
                screenState = 6;
                updateMenuFlags();
                loadMap(12, 1 + bestTime);
                frameCount3 = 0;
                blinkTick = 0;
                redrawFlag = -1;
                setInputLock(2);
                currentLevel2 = 4;
                gameStarted = false;
                playSound(18);
            }
        } else if (idleTicks == 32768 || (buttonsPressed & 32768) != 0) {
            if (blinkTick == 0) {
                playSound(34);
                actionType = 2;
            }
            if (blinkTick < 7) {
                blinkTick++;
                idleTicks = 32768;
            } else {

                idleTicks = -1;
                blinkTick = 0;

                // Unwinds every cursor level before the exit dialog opens.
                while (nStackTop >= 0)
                    popState();
                showDialog(getString(2, 216), 0L, screenState);
                setInputLock(2);
                redrawFlag = -1;
                playSound(18);
            }
        } else if ((buttonsPressed & 4112) != 0 && currentSlot > 0) {
            // Adding 8 then taking mod 9 steps back one with wraparound, e.g. slot 3 gives 11 % 9
            // = 2, which is skipped down to 1.
            currentSlot += 8;
            currentSlot %= 9;
            if (currentSlot == 2 || currentSlot == 5) {
                currentSlot--;
            }
            currentValue = levelIds2[currentSlot];
            redrawFlag = 16777215;
            playSound(33);
        } else if ((buttonsPressed & 8256) != 0 && currentSlot < unlockedLevels - 1) {
            // Steps forward one, e.g. slot 1 gives 2, which is skipped up to 3; the guard above
            // keeps the slot below unlockedLevels.
            currentSlot++;
            currentSlot %= 9;
            if (currentSlot == 2 || currentSlot == 5) {
                currentSlot++;
            }
            currentValue = levelIds2[currentSlot];
            redrawFlag = 16777215;
            playSound(33);
        } else if (currentSlot < unlockedLevels - 1 || currentSlot == 8) {
            if (idleTicks == 1 || (buttonsPressed & 1) != 0) {
                idleTicks = -1;
                blinkTick = 0;
                popState();
                frameCount3 = 0;
                redrawFlag = -1;
                screenState = 41;
            }
        }
        // While an action is held, input is locked and the labels are redrawn with the held side
        // pressed.
        if (blinkTick > 0) {
            setInputLock(1);
            drawSlots(screenGraphics, 97, 93);
        }
    }

    /**
     * Variant for screens that may start on a locked slot: it first moves forward to the next
     * unlocked slot.
     */
    private static void updateLockedSelection() {
        while (!unlocked[currentSlot]) {
            currentSlot++;
        }

        currentValue = levelIds2[currentSlot];
        frameCount3++;
        if (frameCount3 == 1) {
            if (currentSlot < 0)
                currentSlot = 0;
            while (currentSlot > unlockedLevels - 1) {
                currentSlot = unlockedLevels - 1;
            }
            drawTitleCard(97, 93);
        }

        if (frameCount3 == 1 || redrawFlag != 0) {
            drawWheel();
            redrawFlag = 0;
        }

        drawScene();

        // No unlocked check is needed here, because the loop at the top already landed on an
        // unlocked slot.
        if (idleTicks == 65536 || (buttonsPressed & 81952) != 0) {
            if (blinkTick == 0)
                actionType = 1;
            if (blinkTick < 1) {
                blinkTick++;
                idleTicks = 65536;
            } else {
                idleTicks = -1;
                blinkTick = 0;
                // Confirming leaves this screen: the highlight is cleared, the hint is drawn into
                // the back buffer, and the battle state is reset.
                popState();
                lastPage = -1;
                drawHint(backBuffer);
                resetBattle();
                gameStarted = false;
            }
        } else if (idleTicks == 32768 || (buttonsPressed & 32768) != 0) {
            // Sound 34 plays on every call of this branch, the held frame included, not just the
            // first.
            playSound(34);
            if (blinkTick == 0)
                actionType = 2;
            if (blinkTick < 1) {
                blinkTick++;
                idleTicks = 32768;
            } else {
                idleTicks = -1;
                blinkTick = 0;
                while (nStackTop >= 0)
                    popState();
                showDialog(getString(2, 216), 0L, screenState);
                setInputLock(2);
                redrawFlag = -1;
            }
        } else {
            // Exit takes two calls: the first sets idleTicks to 1 so the second goes on without
            // the key.
            if (currentSlot < unlockedLevels - 1)
                if (idleTicks == 1 || (buttonsPressed & 1) != 0) {
                    if (blinkTick < 1) {
                        blinkTick++;
                        idleTicks = 1;
                    } else {
                        idleTicks = -1;
                        blinkTick = 0;
                        popState();
                        frameCount3 = 0;
                        redrawFlag = -1;
                        screenState = 41;
                    }
                }
        }
        if (blinkTick > 0) {
            setInputLock(1);
            drawSlots(screenGraphics, 97, 93);
        }
    }

    /**
     * Uses the default 36-pixel inset for the label text.
     */
    private static void drawSlots(Graphics g, int idL, int idR) {
        drawSlots(g, idL, idR, 36);
    }


    private static void drawBufferSoftkeys(Graphics g, int idL, int idR) {
        drawSlotsPlain(g, idL, idR, 36);
    }

    /**
     * Draws the idR label at x = off and the idL label mirrored at 208 - off (172 with the
     * default); the id 99 means no label on that side.
     */
    private static void drawSlots(Graphics g, int idL, int idR, int off) {
        int i = idR;
        int j = idL;
        int k = i;

        if (i != 99) {
            // During a hold, the frame for the side named by actionType is left out, which shows
            // that side as pressed.
            if (blinkTick <= 0)
                frameSprite.drawFrame(g, 0, 104, 163, 0, 0, 0);
            else if (actionType != 1)
                frameSprite.drawFrame(g, 0, 104, 163, 0, 0, 0);
            bannerSprite.currentPalette = 0;
            bannerSprite.drawText(g, getString(1, k), off, 197, 33);
        }
        if (j != 99) {
            if (blinkTick <= 0)
                frameSprite.drawFrame(g, 1, 104, 163, 0, 0, 0);
            else if (actionType != 2)
                frameSprite.drawFrame(g, 1, 104, 163, 0, 0, 0);
            bannerSprite.currentPalette = 0;
            bannerSprite.drawText(g, getString(1, j), 208 - off, 197, 33);
        }

    }

    /**
     * Same layout using bannerImage frames 1 and 2 and alignMode 1; while an action is held only
     * the text is drawn.
     */
    private static void drawSlotsPlain(Graphics g, int idL, int idR, int off) {
        int i = idR;
        int j = idL;
        int k = i;

        if (i != 99) {
            if (blinkTick <= 0)
                bannerImage.drawFrame(g, 1, 104, 163, 0, 0, 0);
            bannerSprite.currentPalette = 1;
            bannerSprite.drawText(g, getString(1, k), off, 197, 33);
        }
        if (j != 99) {
            if (blinkTick <= 0)
                bannerImage.drawFrame(g, 2, 104, 163, 0, 0, 0);
            bannerSprite.currentPalette = 1;
            bannerSprite.drawText(g, getString(1, j), 208 - off, 197, 33);
        }

    }

    /**
     * Clears the back buffer and draws two bannerImage frames chosen by screenState, then adds the
     * labels. Screen 15 uses a black fill and has no second frame (j is -1).
     */
    private static void drawTitleCard(int idL, int idR) {
        backBuffer.setClip(0, 0, 208, 204);
        backBuffer.clipRect(0, 0, 208, 204);
        backBuffer.setColor(1856407);

        int k = 0;
        int j = 0;

        switch (screenState) {
            case 41:
            case 19:
                k = 26;
                j = 27;
                break;
            case 44:
                k = 76;
                j = 77;
                break;
            case 49:
            case 50:
                k = 103;
                j = 104;
                break;
            case 15:
                k = 67;
                j = -1;
                backBuffer.setColor(0);
                break;
        }

        // States not listed keep k and j at 0, so they get only the fill and the labels.
        backBuffer.fillRect(0, 0, 208, 204);

        switch (screenState) {
            case 41:
            case 19:
            case 44:
                if (k > 0)
                    bannerImage.drawFrame(backBuffer, k, 104, 80, 0, 0, 0);

                if (j > 0)
                    bannerImage.drawFrame(backBuffer, j, 104, 153, 0, 0, 0);
                break;
            case 15:
                if (j > 0)
                    bannerImage.drawFrame(backBuffer, j, 104, 163, 0, 0, 0);

                if (k > 0)
                    bannerImage.drawFrame(backBuffer, k, 104, 80, 0, 0, 0);
                break;
            case 49:
            case 50:
                if (k > 0)
                    bannerImage.drawFrame(backBuffer, k, 104, 130, 0, 0, 0);
                break;
        }

        drawSlots(backBuffer, idL, idR);
    }

    /**
     * Redraws the wheel frame and scrolls the map window to the current slot.
     */
    private static void drawWheel() {
        backBuffer.setClip(0, 0, 208, 204);
        backBuffer.clipRect(0, 0, 208, 204);
        bannerImage.drawFrame(backBuffer, 12, 104, 80, 0, 0, 0);
        bannerImage.drawFrame(backBuffer, 13, 104, 163, 0, 0, 0);
        // Integer math runs left to right, e.g. slot 1 gives -40 - 2112/22 = -136 and slot 3 gives
        // -40 - 6336/22 = -328, about 96 pixels per slot.
        wheelAngle = -40 - currentSlot * 132 * 16 / 22;
        menuSelection = -220;
        // The map is drawn clipped to an 85 by 73 window at (61, 89), and the full clip is
        // restored before the overlay.
        backBuffer.setClip(61, 89, 85, 73);
        backBuffer.clipRect(61, 89, 85, 73);
        drawMap(backBuffer, 0, 0, -wheelAngle, -menuSelection);
        backBuffer.setClip(0, 0, 208, 204);
        backBuffer.clipRect(0, 0, 208, 204);
        bannerImage.drawFrame(backBuffer, 64, 104, 80, 0, 0, 0);
    }

    private static void drawScene() {
        screenGraphics.setClip(0, 0, 208, 204);
        screenGraphics.clipRect(0, 0, 208, 204);
        screenGraphics.drawImage(background, 0, 0, 20);
        int k = 0;
        // Picks frame 14, 15 or 16 in turn, one per frame, to animate the side markers.
        switch (frameCount3 % 3) {
            case 0:
                k = 14;
                break;
            case 1:
                k = 15;
                break;
            case 2:
                k = 16;
                break;
        }

        screenGraphics.setClip(0, 0, 208, 204);
        screenGraphics.clipRect(0, 0, 208, 204);
        // Each panel is optional; the ones present are drawn and then have their camera updated.
        if (hudPanel != null) {
            hudPanel.drawAt(screenGraphics, true);
            hudPanel.tick();
        }
        if (nextButton != null) {
            nextButton.drawAt(screenGraphics, true);
            nextButton.tick();
        }
        if (energyBar != null) {
            energyBar.drawAt(screenGraphics, true);
            energyBar.tick();
        }
        if (redoButton != null) {
            redoButton.drawAt(screenGraphics, true);
            redoButton.tick();
        }
        if (bottomPanel != null) {
            bottomPanel.drawAt(screenGraphics, true);
            bottomPanel.tick();
        }
        if (centerPanel != null) {
            centerPanel.drawAt(screenGraphics, true);
            centerPanel.tick();
        }
        if (menuCursor != null) {
            menuCursor.drawAt(screenGraphics, true);
            menuCursor.tick();
        }
        if (gamePanel != null) {
            gamePanel.drawAt(screenGraphics, true);
            gamePanel.tick();
        }

        // Frame k at x = 149 is left out at the last unlocked slot, and frame k + 3 at x = 59 at
        // slot 0; screen 33 shows neither.
        if (screenState != 33)
            if (currentSlot == 0) {
                bannerImage.drawFrame(screenGraphics, k, 149, 110, 0, 0, 0);
            } else if (currentSlot == unlockedLevels - 1) {
                bannerImage.drawFrame(screenGraphics, k + 3, 59, 110, 0, 0, 0);
            } else {
                bannerImage.drawFrame(screenGraphics, k, 149, 110, 0, 0, 0);
                bannerImage.drawFrame(screenGraphics, k + 3, 59, 110, 0, 0, 0);
            }
        // Locked slots get an extra overlay frame over the wheel.
        if (!unlocked[currentSlot])
            bannerImage.drawFrame(screenGraphics, 68, 104, 80, 0, 0, 0);
        drawHint(screenGraphics);
    }

    private static void drawHint(Graphics g) {
        g.setClip(0, 0, 208, 204);
        g.clipRect(0, 0, 208, 204);
        // Shown under the same slot condition that allows leaving to screen 41 in
        // updateMenuSelection.
        if (currentSlot < unlockedLevels - 1 || currentSlot == 8)
            textFont.drawWrappedText(g, getString(2, 175), 104, 169, 208, 3);
    }

    private static void drawMenuLabels(int idx) {
        if (CurrentLine != null) {
            SpriteFont.lineStart = -1;
            SpriteFont.lineEnd = -1;
            // Draws labels[4], then places the cycling labels[idx % 4] at the centre plus half of
            // Sprite.lastTextWidth, which is read right after the first draw.
            textFont.drawText(screenGraphics, CurrentLine[4], 104, 180, 33);
            textFont.drawText(screenGraphics, CurrentLine[idx % 4], 104 + (SpriteFont.lineWidth >> 1), 180, 36);
        }
    }




/*
 * Draws the layout elements of the game's menu and result screens and holds the static UI and
 * progress state they read. The single method, paintItem, is called once per element with a screen
 * id and an element id; it either draws a localized string or sprite frame at the given point, or
 * creates, moves or drops one of the shared Actor fields. Sprites are usually created by one
 * element and moved by elements of other screens, so a screen that moves a sprite only has an
 * effect after an earlier element has created it. Positions stored on sprites are 8-bit fixed
 * point, while anchors stored in plain int fields stay in pixels. Counters, unlock flags and
 * per-level bests are read straight from the static arrays, so they must be filled before the
 * screens that use them are painted.
 */

/**
 * Every field is static, so all screens and all calls to paintItem share one copy of this state.
 */


	// Draws or positions one layout element of a screen; sprite positions are kept as 8-bit fixed point.
	public static void paintItem(Graphics graphics, int element, int screen, int x, int y) {
		// An unknown screen id, or an element id a screen does not list, does nothing.
		switch (screen) {
			case 2:
				switch (element) {
					case 21:
						textFont.drawText(graphics, getString(2, 177), x, y, 3);
						break;
					case 22:
						bannerSprite.currentPalette = 1;
						// slot index to displayed level number
						int shifted = currentSlot < 2 ? currentSlot + 1 : currentSlot;
						// Slots 1 and 2 both map to 2, and from slot 5 on the number is one less
						// than the slot; for example slot 0 gives 1, slot 4 gives 4, and slot 6
						// gives 5.
						int levelNumber = currentSlot >= 5 ? shifted - 1 : shifted;
						bannerSprite.drawText(graphics, getString(2, 179) + " " + levelNumber, x, y, 3);
				}
				break;
			case 7:
				if (element == 2) {
					bannerSprite.currentPalette = 0;
					// The two strings depend on whether ammo2 still exceeds deathCount; a
					// difference of zero or less chooses 219.
					if (buildTileCache - currentValue <= 0) {
						bannerSprite.drawText(graphics, getString(2, 219), x, y, 3);
					} else {
						bannerSprite.drawText(graphics, getString(2, 217), x, y, 3);
					}
				}
				break;
			case 12:
				switch (element) {
					case 10:
						bannerSprite.currentPalette = 1;
						// String ids from 3 upward are laid out per slot, so this title and the
						// text in element 11 (from 17) follow currentSlot.
						bannerSprite.drawText(graphics, getString(2, 3 + currentSlot), x, y, 3);
						break;
					case 11:
						textFont.drawWrappedText(graphics, getString(2, 17 + currentSlot), x, y, 188, 3);
				}
				break;
			case 13:
				switch (element) {
					case 6:
						// Together the three conditions cover every case, so exactly one string is
						// drawn; each one reads unlocked[currentSlot], so currentSlot must be a
						// valid index.
						if (currentSlot < unlockedLevels && unlocked[currentSlot]) {
							textFont.drawText(graphics, getString(2, 180), x, y, 6);
						} else if (currentSlot == unlockedLevels && unlocked[currentSlot]) {
							textFont.drawText(graphics, getString(2, 181), x, y, 6);
						} else if (currentSlot > unlockedLevels || !unlocked[currentSlot]) {
							textFont.drawText(graphics, getString(2, 2), x, y, 6);
						}
						break;
					case 7:
						if (currentSlot < unlockedLevels) {
							// Frame 28 plus the slot's star count, so a star value of 2 draws
							// frame 30; locked slots get no frame.
							buttonSprite2.drawFrame(graphics, 28 + bestStars[currentSlot], x, y, 0, 0, 0);
						}
				}
				break;
			case 26:
				switch (element) {
					case 15:
						bannerSprite.currentPalette = 1;
						// Screen 40 numbers from currentIndex + 1, while the other callers map
						// currentSlot with the same slot-to-number rule used in screen 2; screen
						// 19 maps levelIndex, already moved to the next level, and takes one off.
						if (screenState == 40) {
							bannerSprite.drawText(graphics, getString(2, 179) + " " + (currentIndex + 1) + ": " + getString(2, 36), x, y, 3);
						} else {
							if (screenState == 19) {
								int shifted = levelIndex < 2 ? levelIndex + 1 : levelIndex;
								int levelNumber = levelIndex >= 5 ? shifted - 1 : shifted;
								bannerSprite.drawText(graphics, getString(2, 179) + " " + (levelNumber - 1) + ": " + getString(2, 36), x, y, 3);
							} else {
								int shifted = currentSlot < 2 ? currentSlot + 1 : currentSlot;
								int levelNumber = currentSlot >= 5 ? shifted - 1 : shifted;
								bannerSprite.drawText(graphics, getString(2, 179) + " " + levelNumber + ": " + getString(2, 36), x, y, 3);
							}
						}
				}
				break;
			case 27:
				switch (element) {
					case 15:
						// Each branch drops cursorSprite and helpPanel, so any later element that
						// would move them is skipped until they are created again.
						if (screenState == 40) {
							cursorSprite = null;
							helpPanel = null;
							textFont.drawText(graphics, sumCounters(currentIndex) + "X", x, y, 3);
						} else if (screenState == 19) {
							// levelIndex maps to a row in two steps: for example levelIndex 3
							// gives index 2 and shifted 2, and sumCounters then gets 1; levelIndex
							// 6 gives shifted 4, and sumCounters gets 3.
							int index = levelIndex < 2 ? levelIndex : levelIndex - 1;
							int shifted = levelIndex >= 5 ? levelIndex - 2 : index;
							cursorSprite = null;
							helpPanel = null;
							textFont.drawText(graphics, sumCounters(shifted - 1) + "X", x, y, 3);
						} else {
							cursorSprite = null;
							helpPanel = null;
							// For example slot 3 gives index 2 and shifted 2, while slot 6 gives
							// index 5 and shifted 4; the result is passed to sumCounters without
							// the extra minus one used in the screenId 19 branch.
							int index = currentSlot < 2 ? currentSlot : currentSlot - 1;
							int shifted = currentSlot >= 5 ? currentSlot - 2 : index;
							textFont.drawText(graphics, sumCounters(shifted) + "X", x, y, 3);
						}
						break;
					case 16:
						// A new sprite is made on every paint of this element, replacing any
						// earlier backSprite and resetting its position to this element's point.
						backSprite = new Actor(x, y, fontTable[8]);
						backSprite.setAnimation(2);
						break;
					case 17:
						if (screenState == 40) {
							if (bestDifficulty[currentIndex] != 3) {
								// With bestDifficulty 1 at index 2, this reads bitBuffer[7], the
								// middle entry of the third row.
								textFont.drawText(graphics, bitBuffer[3 * currentIndex + bestDifficulty[currentIndex]] + "X", x, y, 3);
							} else {
								textFont.drawText(graphics, "0X", x, y, 3);
							}
						} else if (screenState == 19) {
							// This branch tests bestTime and uses it as the column, instead of a
							// bestDifficulty entry.
							if (bestTime != 3) {
								int index = levelIndex < 2 ? levelIndex : levelIndex - 1;
								int shifted = levelIndex >= 5 ? levelIndex - 2 : index;
								textFont.drawText(graphics, bitBuffer[3 * (shifted - 1) + bestTime] + "X", x, y, 3);
							} else {
								textFont.drawText(graphics, "0X", x, y, 3);
							}
						} else {
							if (bestDifficulty[currentSlot] != 3) {
								int index = currentSlot < 2 ? currentSlot : currentSlot - 1;
								int shifted = currentSlot >= 5 ? currentSlot - 2 : index;
								textFont.drawText(graphics, bitBuffer[3 * shifted + bestDifficulty[currentSlot]] + "X", x, y, 3);
							} else {
								textFont.drawText(graphics, "0X", x, y, 3);
							}
						}
						break;
					case 18:
						frontSprite = new Actor(x, y, fontTable[8]);
						frontSprite.setAnimation(5);
						break;
					case 19:
						// The animation index comes from the star count, or from animStep2 when
						// screenId is 19.
						creditsButton = new Actor(x, y, buttonSprite2);
						if (screenState == 40) {
							creditsButton.setAnimation(bestStars[currentIndex]);
						} else if (screenState == 19) {
							creditsButton.setAnimation(score);
						} else {
							creditsButton.setAnimation(bestStars[currentSlot]);
						}
				}
				break;
			case 28:
				switch (element) {
					case 33:
						bannerSprite.currentPalette = 1;
						bannerSprite.drawText(graphics, getString(2, 208), x, y, 3);
						break;
					case 34:
						textFont.drawText(graphics, getString(1, 52), x, y, 3);
						break;
					case 35:
						textFont.drawText(graphics, getString(1, 50), x, y, 3);
				}
				break;
			case 29:
				switch (element) {
					case 18:
						bannerSprite.currentPalette = 1;
						bannerSprite.drawText(graphics, getString(2, 208), x, y, 3);
						break;
					case 19:
						textFont.drawText(graphics, getString(2, 212), x, y, 3);
						break;
					case 20:
						textFont.drawText(graphics, getString(2, 211), x, y, 3);
						break;
					case 21:
						if (frontSprite != null) {
							// Shifting left by 8 turns pixel coordinates into the 8-bit fixed
							// point the sprites keep, so x = 10 is stored as 2560.
							frontSprite.posX = x << 8;
							frontSprite.posY = y << 8;
						}
						break;
					case 22:
						// Screens 29, 30 and 31 each create buttonPanel and choiceB with their own
						// animation numbers; screen 93 only moves whatever was made last.
						buttonPanel = new Actor(x, y, bannerImage);
						buttonPanel.setAnimation(12);
						break;
					case 23:
						choiceB = new Actor(x, y, bannerImage);
						choiceB.setAnimation(11);
						break;
					case 24:
						if (backSprite != null) {
							backSprite.posX = x << 8;
							backSprite.posY = y << 8;
						}
						break;
					default:
						break;
				}
				break;
			case 30:
				switch (element) {
					case 16:
						textFont.drawText(graphics, getString(2, 209), x, y, 3);
						break;
					case 17:
						textFont.drawText(graphics, getString(2, 213), x, y, 3);
						break;
					case 18:
						buttonPanel = new Actor(x, y, bannerImage);
						buttonPanel.setAnimation(13);
						break;
					case 19:
						choiceB = new Actor(x, y, bannerImage);
						choiceB.setAnimation(10);
						break;
					case 20:
						moveRightArrow = new Actor(x, y, fontTable[8]);
						moveRightArrow.setAnimation(4);
						break;
					case 21:
						buttonSprite2.drawFrame(graphics, 32, x, y, 0, 0, 0);
				}
				break;
			case 31:
				switch (element) {
					case 16:
						textFont.drawText(graphics, getString(2, 209), x, y, 3);
						break;
					case 17:
						textFont.drawText(graphics, getString(2, 213), x, y, 3);
						break;
					case 18:
						buttonPanel = new Actor(x, y, bannerImage);
						buttonPanel.setAnimation(12);
						break;
					case 19:
						choiceB = new Actor(x, y, bannerImage);
						choiceB.setAnimation(10);
						break;
					case 20:
						moveRightArrow = new Actor(x, y, fontTable[8]);
						moveRightArrow.setAnimation(4);
						break;
					case 21:
						buttonSprite2.drawFrame(graphics, 32, x, y, 0, 0, 0);
						break;
					default:
						break;
				}
				break;
			case 32:
				switch (element) {
					case 18:
						bannerSprite.currentPalette = 1;
						bannerSprite.drawText(graphics, getString(2, 208), x, y, 3);
						break;
					case 19:
						textFont.drawText(graphics, getString(2, 212), x, y, 3);
						break;
					case 20:
						textFont.drawText(graphics, getString(2, 211), x, y, 3);
						break;
					case 21:
						if (frontSprite != null) {
							frontSprite.posX = x << 8;
							frontSprite.posY = y << 8;
						}
						break;
					case 22:
						if (backSprite != null) {
							backSprite.posX = x << 8;
							backSprite.posY = y << 8;
						}
				}
				break;
			case 33:
				switch (element) {
					case 16:
						textFont.drawText(graphics, getString(2, 209), x, y, 3);
						break;
					case 17:
						textFont.drawText(graphics, getString(2, 213), x, y, 3);
						break;
					case 18:
						moveRightArrow = new Actor(x, y, fontTable[8]);
						moveRightArrow.setAnimation(4);
						break;
					case 19:
						buttonSprite2.drawFrame(graphics, 32, x, y, 0, 0, 0);
				}
				break;
			case 34:
				if (element == 6) {
					bannerSprite.currentPalette = 1;
					bannerSprite.drawText(graphics, getString(2, 210), x, y, 3);
				}
				break;
			case 36:
				switch (element) {
					case 17:
						bannerSprite.currentPalette = 1;
						bannerSprite.drawText(graphics, getString(2, 211), x, y, 3);
						break;
					case 18:
						bannerSprite.currentPalette = 1;
						bannerSprite.drawText(graphics, getString(2, 74 + currentIndex), x, y, 3);
						break;
					case 19:
						// Both layer fields are set to -1 and the font is cleared before the
						// wrapped text is drawn; the tip picker in screen 67 makes the same layer
						// reset.
						SpriteFont.clipStart = SpriteFont.clipEnd = -1;
						textFont.updateLineSpacing();
						// The extra argument, 0x46 (70), and the other width-like arguments in
						// this method are passed on to drawText unchanged.
						textFont.drawWrappedText(graphics, getString(2, 68 + currentIndex), x, y, '\u0046', 3);
						break;
					case 20:
						if (backSprite != null) {
							backSprite.posX = x << 8;
							backSprite.posY = y << 8;
						}
				}
				break;
			case 37:
				if (element == 8) {
					textFont.updateLineSpacing();
					textFont.drawWrappedText(graphics, getString(2, 62 + currentIndex), x, y, '\u008c', 3);
				}
				break;
			case 38:
				switch (element) {
					case 6:
						bannerSprite.currentPalette = 1;
						bannerSprite.drawText(graphics, getString(2, 212), x, y, 3);
						break;
					case 7:
						bannerSprite.currentPalette = 1;
						bannerSprite.drawText(graphics, getString(2, 57), x, y, 3);
						break;
					case 8:
						if (backSprite != null) {
							backSprite.posX = x << 8;
							// Addition binds tighter than the shift, so this stores (y + 20) << 8,
							// a point 20 pixels below y.
							backSprite.posY = y + 20 << 8;
						}
						break;
					case 9:
						textFont.drawWrappedText(graphics, getString(2, 51), x, y, 'y', 3);
						break;
					default:
						break;
				}
				break;
			case 39:
				switch (element) {
					case 4:
						bannerSprite.currentPalette = 1;
						bannerSprite.drawText(graphics, getString(2, 59), x, y, 3);
						break;
					case 5:
						textFont.drawWrappedText(graphics, getString(2, 53), x, y, 'y', 3);
						break;
					case 6:
						if (frontSprite != null) {
							frontSprite.posX = x << 8;
							frontSprite.posY = y + 20 << 8;
						}
						break;
					default:
				}
				break;
			case 40:
				switch (element) {
					case 37:
						bannerSprite.currentPalette = 1;
						bannerSprite.drawText(graphics, getString(2, 213), x, y, 3);
						break;
					case 38:
						textFont.drawText(graphics, getString(2, 189), x, y, 10);
						break;
					case 39:
						if (cursorSprite != null) {
							cursorSprite.posX = x << 8;
							cursorSprite.posY = y << 8;
						}
						break;
					case 40:
						// Shown against a fixed total of 21.
						textFont.drawText(graphics, totalCounters() + "/" + 21, x, y, 6);
						break;
					case 41:
						// Item currentIndex * 2 uses string 98 + item; for example currentIndex 2
						// shows string 102 here and string 103 on screen 41.
						textFont.drawText(graphics, getString(2, 98 + (currentIndex << 1)), x, y, 3);
						break;
					case 42:
						textFont.drawText(graphics, prices[currentIndex << 1] + "", x, y, 10);
						break;
					case 43:
						if (helpPanel != null) {
							helpPanel.posX = x << 8;
							helpPanel.posY = y << 8;
						}
						break;
					case 44:
						textFont.drawText(graphics, getString(2, 190), x, y, 6);
						break;
					case 45:
						if (backSprite != null) {
							backSprite.posX = x << 8;
							backSprite.posY = y << 8;
						}

						if (markerD != null) {
							markerD.posX = x << 8;
							markerD.posY = y << 8;
						}

						if (markerE != null) {
							markerE.posX = x << 8;
							markerE.posY = y << 8;
						}

						// The hint string is drawn only while the even item of the pair is not yet
						// completed and flags2[15] is 1.
						if (completedCount <= currentIndex << 1 && 1 == flags2[15]) {
							textFont.drawWrappedText(graphics, getString(2, 125 + (currentIndex << 1)), x, y, 177, 3);
						}
						break;
					case 46:
						// Once completedCount passes the item index, frame 72 replaces the sprite;
						// for example completedCount 5 with currentIndex 2 (item 4) draws the
						// frame. This case then falls through to default, which only breaks.
						if (completedCount > currentIndex << 1) {
							bannerImage.drawFrame(graphics, 72, x, y, 0, 0, 0);
						} else if (1 == flags2[15] && backSprite != null) {
							backSprite.posX = x << 8;
							backSprite.posY = y << 8;
						}
					default:
						break;
				}
				break;
			case 41:
				switch (element) {
					case 28:
						textFont.drawText(graphics, getString(2, 98 + (currentIndex << 1) + 1), x, y, 3);
						break;
					case 29:
						textFont.drawText(graphics, prices[(currentIndex << 1) + 1] + "", x, y, 10);
						break;
					case 30:
						if (creditsButton != null) {
							creditsButton.posX = x << 8;
							creditsButton.posY = y << 8;
						}
						break;
					case 31:
						textFont.drawText(graphics, getString(2, 190), x, y, 6);
						break;
					case 32:
						if (frontSprite != null) {
							frontSprite.posX = x << 8;
							frontSprite.posY = y << 8;
						}

						if (extraSprite != null) {
							extraSprite.posX = x << 8;
							extraSprite.posY = y << 8;
						}

						// Same rule as screen 40, applied to the odd item of the pair:
						// currentIndex 2 tests completedCount against 5.
						if (completedCount <= (currentIndex << 1) + 1 && 1 == flags2[15]) {
							textFont.drawWrappedText(graphics, getString(2, 125 + (currentIndex << 1) + 1), x, y, 177, 3);
						}
						break;
					case 33:
						if (completedCount > (currentIndex << 1) + 1) {
							bannerImage.drawFrame(graphics, 72, x, y, 0, 0, 0);
						} else if (1 == flags2[15] && frontSprite != null) {
							frontSprite.posX = x << 8;
							frontSprite.posY = y << 8;
						}
				}
				break;
			case 42:
				switch (element) {
					case 20:
						bannerSprite.currentPalette = 1;
						// The char 0xFFFF widens to the int 65535, so only the low 16 bits of the
						// entry select the message, read as an unsigned number.
						bannerSprite.drawText(graphics, getMessage(currentMapData[0] & '\uffff'), x, y, 3);
						break;
					case 21:
						if (actorB == null) {
							// These coordinates are fixed and ignore the element's point.
							actorB = new Actor(104, 80, bannerImage);
						}
				}
				break;
			case 57:
				switch (element) {
					case 0:
						// Three specific flag values skip creating the actor; animTicks is reset
						// in every case.
						if (currentMapData[0] != 53 && currentMapData[0] != 89 && currentMapData[0] != 59) {
							actorB = new Actor(x, y, bannerImage);
						}

						wheelAngle = 0;
						break;
					case 1:
						if ((currentMapData[0] & '\uffff') == 0) {
							cursor = new Actor(104, 62, fontTable[50]);
						}
				}
				break;
			case 67:
				switch (element) {
					case 0:
						textFont.drawText(graphics, getString(2, 186), x, y, 3);
						break;
					case 1:
						// pick a tip not shown yet; once all were shown, start over
						boolean allUsed = true;
						int tip;
						// On first use all flags start cleared; allUsed is then set to false so
						// the reset below is skipped.
						if (usedFlags == null) {
							usedFlags = new boolean[14];

							for (tip = 0; tip < 14; ++tip) {
								usedFlags[tip] = false;
							}

							allUsed = false;
						} else {
							for (tip = 0; tip < 14; ++tip) {
								if (!usedFlags[tip]) {
									allUsed = false;
								}
							}
						}

						// Clearing every flag once all 14 were shown makes sure the draw loop
						// below can always find a free tip and end.
						if (allUsed) {
							for (tip = 0; tip < 14; ++tip) {
								usedFlags[tip] = false;
							}
						}

						tip = 0;

						boolean taken;
						// Rejection sampling: draws repeat until an unused tip comes up, and the
						// loop's update step marks it used. With only one tip left, this takes 14
						// draws on average.
						for (taken = true; taken; usedFlags[tip] = true) {
							// The remainder stays in 0..13 only when nextRandom() returns a
							// non-negative value.
							tip = nextRandom() % 14;
							taken = usedFlags[tip];
						}

						SpriteFont.clipStart = -1;
						SpriteFont.clipEnd = -1;
						// Tip strings start at 84, so tip 5 shows string 89.
						textFont.drawWrappedText(graphics, getString(2, 84 + tip), x, y, 173, 3);
						break;
					case 2:
						// Elements 2 and 3 both draw the gradient at their y and ignore x.
						drawGradient(graphics, y);
						break;
					case 3:
						drawGradient(graphics, y);
				}
				break;
			case 68:
				if (element == 4) {
					bannerSprite.currentPalette = 0;
					bannerSprite.drawText(graphics, getString(2, 2), x, y, 3);
				}
				break;
			case 74:
				switch (element) {
					case 21:
						bannerSprite.currentPalette = 1;
						bannerSprite.drawText(graphics, getString(2, 199), x, y, 3);
						break;
					case 22:
						textFont.drawText(graphics, getString(2, 187), x, y, 6);
						break;
					case 23:
						if (cursorSprite != null) {
							cursorSprite.posX = x << 8;
							cursorSprite.posY = y << 8;
						}
						break;
					case 24:
						textFont.drawText(graphics, getString(2, 167), x, y, 6);
						break;
					case 25:
						textFont.drawText(graphics, getString(2, 168), x, y, 6);
						break;
					case 26:
						textFont.drawText(graphics, getString(2, 169), x, y, 6);
						break;
					case 28: {
						int count = 0;

						// Counts only entries exactly equal to 1; the fixed total of 7 is printed
						// whatever the array length is.
						for (int i = 0; i < flagsA.length; ++i) {
							if (1 == flagsA[i]) {
								++count;
							}
						}

						textFont.drawText(graphics, count + "/" + 7, x, y, 10);
						break;
					}
					case 29: {
						int count = 0;

						for (int i = 0; i < flagsB.length; ++i) {
							if (1 == flagsB[i]) {
								++count;
							}
						}

						textFont.drawText(graphics, count + "/" + 7, x, y, 10);
						break;
					}
					case 30: {
						int count = 0;

						for (int i = 0; i < flagsC.length; ++i) {
							if (1 == flagsC[i]) {
								++count;
							}
						}

						textFont.drawText(graphics, count + "/" + 7, x, y, 10);
						break;
					}
					case 32:
						textFont.drawText(graphics, getString(2, 198), x, y, 6);
						break;
					case 33:
						if (creditsButton != null) {
							creditsButton.posX = x << 8;
							creditsButton.posY = y << 8;
						}
						break;
					case 34:
						// Uses the same total as screen 40 element 40, against the same 21.
						textFont.drawText(graphics, totalCounters() + "/" + 21, x, y, 10);
						break;
					default:
						break;
				}
				break;
			case 75:
				switch (element) {
					case 14:
						if (helpPanel != null) {
							helpPanel.posX = x << 8;
							helpPanel.posY = y << 8;
						}
						break;
					case 16:
						textFont.drawWrappedText(graphics, getString(2, 205), x, y, 138, 6);
						break;
					case 17:
						if (frontSprite != null) {
							frontSprite.posX = x << 8;
							frontSprite.posY = y << 8;
						}
						break;
					case 18:
						// String concatenation formats the int as decimal text.
						textFont.drawText(graphics, bonus + "", x, y, 10);
				}
				break;
			case 76:
				switch (element) {
					case 40:
						bannerSprite.currentPalette = 1;
						bannerSprite.drawText(graphics, getString(2, 191), x, y, 3);
						break;
					case 41:
						textFont.drawText(graphics, getString(2, 189), x, y, 10);
						break;
					case 42:
						if (backSprite != null) {
							backSprite.posX = x << 8;
							backSprite.posY = y << 8;
						}
						break;
					case 43:
						textFont.drawText(graphics, totalCounters() + "/" + 21, x, y, 6);
						break;
					case 44:
						// completedCount picks the string directly, so the item shown moves
						// forward as items are completed.
						textFont.drawText(graphics, getString(2, 98 + completedCount), x, y, 3);
						break;
					case 45:
						if (frontSprite != null) {
							frontSprite.posX = x << 8;
							frontSprite.posY = y << 8;
						}

						if (helpPanel != null) {
							helpPanel.posX = x << 8;
							helpPanel.posY = y << 8;
						}

						if (extraSprite != null) {
							extraSprite.posX = x << 8;
							extraSprite.posY = y << 8;
						}

						if (creditsButton != null) {
							creditsButton.posX = x << 8;
							creditsButton.posY = y << 8;
						}
						break;
					case 46:
						// After moving the cursor, this case falls through to default, which only
						// breaks.
						if (cursorSprite != null) {
							cursorSprite.posX = x << 8;
							cursorSprite.posY = y << 8;
						}
					default:
						break;
				}
				break;
			case 77:
				if (element == 6) {
					textFont.drawWrappedText(graphics, getString(2, 125 + completedCount), x, y, 145, 3);
				}
				break;
			case 82:
				switch (element) {
					case 22:
						bannerSprite.currentPalette = 1;
						bannerSprite.drawText(graphics, getString(1, 62), x, y, 3);
						break;
					case 23:
						textFont.updateLineSpacing();
						// Only values 0 to 2 draw a string (141 to 143); the element's y is
						// replaced by the fixed 160.
						if (cursorY2 < 3) {
							textFont.drawWrappedText(graphics, getString(2, 141 + cursorY2), x, 160, 160, 3);
						}
						break;
					case 24:
						actorB = new Actor(104, y, bannerImage);
				}
				break;
			case 87:
				if (element == 6) {
					bannerSprite.currentPalette = 1;
					bannerSprite.drawText(graphics, getString(2, 208), x, y, 3);
				}
				break;
			case 88:
				if (element == 11) {
					// Shows the message for the entry at cursorPos; screen 91 uses drawRow
					// instead.
					textFont.drawText(graphics, getMessage(currentMapData[cursorPos] & '\uffff'), x, y, 6);
				}
				break;
			case 91:
				switch (element) {
					case 2:
						textFont.drawText(graphics, getMessage(currentMapData[cursorX] & '\uffff'), x, y, 6);
						break;
					case 3:
						// Nothing is drawn; the element's point is only saved in lastAction and
						// lastY.
						cursorY = x;
						visibleRow = y;
				}
				break;
			case 92:
				switch (element) {
					case 2:
						textFont.drawText(graphics, getMessage(currentMapData[cursorPos] & '\uffff'), x, y, 6);
						break;
					case 3:
						cursorY = x;
						visibleRow = y;
				}
				break;
			case 93:
				switch (element) {
					case 6:
						bannerSprite.currentPalette = 1;
						bannerSprite.drawText(graphics, getString(1, 69), x, y, 3);
						break;
					case 7:
						if (buttonPanel != null) {
							buttonPanel.posX = x << 8;
							buttonPanel.posY = y << 8;
						}
						break;
					case 8:
						if (choiceB != null) {
							choiceB.posX = x << 8;
							choiceB.posY = y << 8;
						}
				}
				break;
			case 94:
				switch (element) {
					case 10:
						textFont.drawText(graphics, getString(2, 199), x, y, 6);
						break;
					case 11:
						if (backSprite != null) {
							backSprite.posX = x << 8;
							backSprite.posY = y << 8;
						}
						break;
					case 12:
						// Anchors and dragX stay in pixels, unlike the shifted sprite positions.
						iconX = x;
						iconY = y;
						break;
					case 13:
						if (frontSprite != null) {
							frontSprite.posX = x << 8;
							frontSprite.posY = y << 8;
						}
						break;
					case 14:
						nIntroStep = x;
						break;
					case 15:
						// When the item is neither locked nor special, the three sprites are moved
						// here. When it is special, its label is drawn instead and the sprites are
						// dropped, so later elements in this frame skip them.
						if (!locked && !isItemSpecial(cursorPos - 1)) {
							if (cursorSprite != null) {
								cursorSprite.posX = x << 8;
								cursorSprite.posY = y << 8;
							}

							if (helpPanel != null) {
								helpPanel.posX = x << 8;
								helpPanel.posY = y << 8;
							}

							if (creditsButton != null) {
								creditsButton.posX = x << 8;
								creditsButton.posY = y << 8;
							}
						} else if (isItemSpecial(cursorPos - 1)) {
							// The label id is 110 plus the item's offset from labelOffsets.
							textFont.drawWrappedText(graphics, getString(2, 110 + weaponSlots[cursorPos - 1]), x, y, 200, 3);
							cursorSprite = null;
							helpPanel = null;
							creditsButton = null;
						}
						break;
					case 16:
						if (locked && !isItemSpecial(cursorPos - 1)) {
							// Locked, non-special items show string 125 + (cursorPos - 1) and also
							// drop the three sprites.
							textFont.drawWrappedText(graphics, getString(2, 125 + (cursorPos - 1)), x, y, 173, 3);
							cursorSprite = null;
							helpPanel = null;
							creditsButton = null;
						}
						break;
					case 17:
						bannerSprite.currentPalette = 0;
						// Only unlocked, non-special items get a label: levelFlags 82 draws "X3"
						// and 83 to 85 draw "X4" to "X6"; any other value draws nothing.
						if (currentMapData[cursorPos] != 82 || locked || isItemSpecial(cursorPos - 1)) {
							if (currentMapData[cursorPos] == 83 && !locked && !isItemSpecial(cursorPos - 1)) {
								bannerSprite.drawText(graphics, "X4", x, y, 6);
							} else if (currentMapData[cursorPos] == 84 && !locked && !isItemSpecial(cursorPos - 1)) {
								bannerSprite.drawText(graphics, "X5", x, y, 6);
							} else if (currentMapData[cursorPos] == 85 && !locked && !isItemSpecial(cursorPos - 1)) {
								bannerSprite.drawText(graphics, "X6", x, y, 6);
							}
						} else {
							bannerSprite.drawText(graphics, "X3", x, y, 6);
						}
				}
				break;
			case 96:
				if (element == 40) {
					// drawRow must be at least 1; drawRow 1 shows costs[0].
					textFont.drawText(graphics, levelCosts[cursorX - 1] + "X", x, y, 10);
				}
				break;
			case 99:
				if (element == 3) {
					// The check order matters: an item whose flag is already 1 shows string 202
					// even if its cost is still met; otherwise computeRank() decides between 200
					// and 201.
					if (flags2[cursorPos - 1] == 1) {
						textFont.drawText(graphics, getString(2, 202), x, y, 3);
					} else if (computeRank() >= levelCosts[cursorPos - 1]) {
						textFont.drawText(graphics, getString(2, 200), x, y, 3);
					} else {
						textFont.drawText(graphics, getString(2, 201), x, y, 3);
					}
				}
				break;
			case 103:
				if (element == 8) {
					bannerSprite.currentPalette = 1;
					// Screen 50 uses string 206 and all others use 215; the same string is passed
					// to textFont before the banner draws it.
					if (screenState == 50) {
						textFont.measureLine(getString(2, 206));
						bannerSprite.drawWrappedText(graphics, getString(2, 206), x, y, 188, 3);
					} else {
						textFont.measureLine(getString(2, 215));
						bannerSprite.drawWrappedText(graphics, getString(2, 215), x, y, 188, 3);
					}
				}
				break;
			case 114:
				switch (element) {
					case 12:
						bannerSprite.currentPalette = 1;
						bannerSprite.drawText(graphics, getMessage(currentMapData[0] & '\uffff'), x, y, 3);
						break;
					case 13:
						// Same lazy creation as screen 42, so an actor made earlier, at any
						// position, is kept.
						if (actorB == null) {
							actorB = new Actor(104, 80, bannerImage);
						}
				}
		}

	}


/*
 * A Canvas-based game screen whose behaviour lives in static methods that share global static
 * state. Each method draws or updates one screen: the title, the level-select menu, paged help, a
 * scrolling text list, the in-game frame and the loading screen. Most screens paint their
 * unchanging parts into backBuffer once, when the per-screen counter frameCount3 is 1 or
 * frameDrawn is still false. On every frame they copy backgroundImage to screenGraphics and draw
 * the moving parts over it. Input comes from the buttonsPressed and buttonsNow bit masks, and
 * screens change by updating screenState or calling popState/pushState.
 */


    /**
     * Clears the 208x204 area used throughout this class and draws two banner frames centred at x
     * 104, at y 163 and y 80.
     */
    private static void drawTitleFrame() {
        backBuffer.setColor(1856407);
        backBuffer.fillRect(0, 0, 208, 204);
        bannerImage.drawFrame(backBuffer, 75, 104, 163, 0, 0, 0);
        bannerImage.drawFrame(backBuffer, 74, 104, 80, 0, 0, 0);
    }

    /**
     * Creates five new Actor wrappers on every call, even when nothing is drawn. While
     * frameDrawn is false, it draws the static menu into backBuffer on the first frame, then blits
     * backgroundImage to the screen and overlays the selected entry and the labels of the visible
     * entries.
     */
    private static void initLevelSelect() {
        backBuffer.setColor(1856407);
        backBuffer.fillRect(0, 0, 208, 204);
        backSprite = new Actor(10000, 0, fontTable[46]);
        frontSprite = new Actor(10000, 0, fontTable[8]);
        cursorSprite = new Actor(10000, 0, buttonSprite2);
        helpPanel = new Actor(10000, 0, fontTable[4]);
        creditsButton = new Actor(10000, 0, fontTable[8]);
        if (!frameDrawn) {
            if (frameCount3 == 1) {
                backBuffer.setColor(1856407);
                backBuffer.fillRect(0, 0, 208, 204);
                bannerImage.drawFrame(backBuffer, 87, 104, 80, 0, 0, 0);
                // Menu entries are levelFlags[1] to levelFlags[length - 3]; the two trailing
                // values are passed to drawSlots. Entry slots sit 33 px apart starting at y 43, so
                // slot 2 is at y 76.
                for (int slot = 1; slot <= currentMapData.length - 3; ++slot)
                    bannerImage.drawFrame(backBuffer, 89, 104, 10 + slot * 33, 0, 0, 0);
                backSprite.sprite.drawFrame(backBuffer, 3, 184, 43, 0, 0, 0);
                frontSprite.sprite.drawFrame(backBuffer, 0, 184, 82, 0, 0, 0);
                cursorSprite.sprite.drawFrame(backBuffer, 28, 184, 109, 0, 0, 0);
                helpPanel.sprite.drawFrame(backBuffer, 23, 184, 142, 0, 0, 0);
                creditsButton.sprite.drawFrame(backBuffer, 0, 184, 181, 0, 0, 0);
                // The last two levelFlags values choose what drawSlots shows.
                drawSlots(backBuffer, currentMapData[currentMapData.length - 2], currentMapData[currentMapData.length - 1]);
            }
            screenGraphics.setClip(0, 0, 208, 204);
            screenGraphics.drawImage(background, 0, 0, 20);
            // row advances only for entries that are drawn, so hidden entries leave no gap. For
            // example, if entry 2 is hidden, entry 3 takes the second slot.
            int row = 1;
            for (int index = 1; index <= currentMapData.length - 3; ++index) {
                cursorX = row;
                if (index == cursorPos) {
                    // The highlight frame sits on the row, with frames 20 and 21 drawn 10 px above
                    // and 14 px below it. Row 1 gives y 43, 33 and 57.
                    bannerImage.drawFrame(screenGraphics, 88, 104, 10 + row * 33, 0, 0, 0);
                    bannerImage.drawFrame(screenGraphics, 20, 104, 10 + row * 33 - 10, 0, 0, 0);
                    bannerImage.drawFrame(screenGraphics, 21, 104, 10 + row * 33 + 14, 0, 0, 0);
                    // Only the icon of the selected entry (1 to 5) is redrawn on the live screen;
                    // the others stay as painted into backBuffer.
                    if (cursorPos == 1)
                        backSprite.sprite.drawFrame(screenGraphics, 3, 184, 43, 0, 0, 0);
                    else if (cursorPos == 2)
                        frontSprite.sprite.drawFrame(screenGraphics, 0, 184, 82, 0, 0, 0);
                    else if (cursorPos == 3)
                        cursorSprite.sprite.drawFrame(screenGraphics, 28, 184, 109, 0, 0, 0);
                    else if (cursorPos == 4)
                        helpPanel.sprite.drawFrame(screenGraphics, 23, 184, 142, 0, 0, 0);
                    else if (cursorPos == 5)
                        creditsButton.sprite.drawFrame(screenGraphics, 0, 184, 181, 0, 0, 0);
                    ++row;
                } else {
                    int flag;
                    // entries flagged 0x20000 are hidden
                    if (((flag = currentMapData[index]) & 0x20000) == 0) {
                        // The low 16 bits of a levelFlags value are used as the message id.
                        textFont.drawText(screenGraphics, getMessage(currentMapData[row] & 0xffff), 23, 10 + row * 33, 6);
                        ++row;
                    }
                }
            }
            // Later calls draw nothing, so the highlight does not follow selection changes unless
            // frameDrawn is reset.
            frameDrawn = true;
        }
    }

    private static void showHelpText() {
        // Shows entry 206 of string table 2 with the fixed arguments -3 and 47.
        showDialog(getString(2, 206), -3L, 47);
    }

    /**
     * Turns the buttonsPressed bits into one action code for Extras. The second if-chain runs
     * after the first and overrides it. For example, with 0x400 and 0x1000 both set the action is
     * 23, not 21. When no bit matches, action stays 0.
     */
    private static void handleKeys() {
        int action = 0;
        if ((buttonsPressed & 0x400) != 0)
            action = 21;
        else if ((buttonsPressed & 0x800) != 0)
            action = 32;
        if ((buttonsPressed & 0x1000) != 0)
            action = 23;
        else if ((buttonsPressed & 0x2000) != 0)
            action = 24;
        else if ((buttonsPressed & 0x8000) != 0)
            action = 26;
        else if ((buttonsPressed & 0x14020) != 0)
            action = 25;
        else if ((buttonsPressed & 16) != 0)
            action = 23;
        else if ((buttonsPressed & 64) != 0)
            action = 24;
        else if ((buttonsPressed & 4) != 0)
            action = 21;
        else if ((buttonsPressed & 256) != 0)
            action = 32;
        boolean handled;
        // Only a true result leaves this screen: the state is popped and redirectIfNotLoaded runs.
        if (handled = Extras.handleKey(action)) {
            popState();
            assetsMissing();
        }
        // LinkConfig paints every frame, whether or not the key was handled.
        Extras.paint(screenGraphics);
    }

    /**
     * Reloads the flagged library elements first, then, if fonts[51] is still null, loads entry 9
     * of pack /s3 into fonts[50]. Pack /s3 starts at index 41, so entry 9 matches index 50.
     */
    private static void loadMenuBackground() {
        loadLibraryElements();
        if (fontTable[51] == null) {
            System.out.println("SPR_MENU_BACKGROUND");
            openResource("/s3", false);
            fontTable[50] = new SpriteFont();
            fontTable[50].load(readResource(9, false), 0);
            releaseResource(9);
            closeResource();
        }
    }

    /**
     * Walks element indices 0 to 69 across six packs: /s1 holds 0–8, /s2 9–40, /s3 41–51, /s4
     * 52–57, /s5 58–62 and /s6 63–69. The index within a pack is i minus the pack's first index,
     * so i = 45 reads entry 4 of /s3. Each pack must be opened before its first index and closed
     * before the next one opens.
     */
    private static void loadLibraryElements() {
        loadingDone = true;
        int total = 0;
        for (int i = 0; i < 70; ++i) {
            // Cleared for every index, then set to true only for elements loaded in this pass.
            bankLoaded[i] = false;
            // each resource pack holds a consecutive range of elements
            if (i == 0)
                openResource("/s1", false);
            else if (i == 9) {
                closeResource();
                openResource("/s2", false);
            } else if (i == 41) {
                closeResource();
                openResource("/s3", false);
            } else if (i == 52) {
                closeResource();
                openResource("/s4", false);
            } else if (i == 58) {
                closeResource();
                openResource("/s5", false);
            } else if (i == 63) {
                closeResource();
                openResource("/s6", false);
            }
            // Bit 0x200 of stateFlagsTable[i] marks an element as needed; unmarked elements are
            // set to null.
            if ((stateFlagsTable[i] & 0x200) != 0) {
                System.gc();
                // Elements already in memory are kept, except indices 63 and above, which are
                // always reloaded.
                if (fontTable[i] == null || i >= 63) {
                    bankLoaded[i] = true;
                    int local;
                    if (i < 9)
                        local = i;
                    else if (i < 41)
                        local = i - 9;
                    else if (i < 52)
                        local = i - 41;
                    else if (i < 58)
                        local = i - 52;
                    else if (i < 63)
                        local = i - 58;
                    else
                        local = i - 63;
                    fontTable[i] = new SpriteFont();
                    System.out.println(new StringBuffer().append("libraryElement=").append(local).toString());
                    fontTable[i].load(readResource(local, false), 0);
                    releaseResource(local);
                }
            } else
                fontTable[i] = null;
        }
        // Closes the last pack opened (/s6); the loop leaves it open.
        closeResource();
        System.gc();
    }

    /**
     * For index 4, if it falls in [from, to) and fonts[4] is not null, resets its region to (0, 0,
     * -1, -1) and refreshes it.
     */
    private static void releaseElements(int from, int to) {
        for (int idx = from; idx < to; ++idx) {
            if (idx != 63 && idx != 4 || fontTable[idx] == null) continue;
            if (idx == 4) {
                fontTable[idx].buildImages(0, 0, -1, -1);
                fontTable[idx].release();
                continue;
            }
        }
    }

    /**
     * States 0 and 1 are always open. State 2 needs clearedFlags[6] to equal 1, and every other
     * value returns false.
     */
    private static boolean isStateUnlocked(int state) {
        if (state == 0)
            return true;
        if (state == 1)
            return true;
        if (state == 2 && flags2[6] == 1)
            return true;
        return false;
    }

    /**
     * Paged text screen showing string table 2 entries 220 + page, with a page counter and arrows.
     * Bit 0x8000 of buttonsPressed leaves the screen and clears both arrows.
     */
    private static void updateSelection() {

        ++frameCount3;
        textFont.updateLineSpacing();
        if ((buttonsPressed & 0x8000) != 0) {
            playSound(34);
            popState();
            redrawFlag = -1;
            moveLeftArrow = null;
            moveRightArrow = null;
            return;
        }
        // Paging wraps modulo maxPage + 1. Adding maxPage steps back one page, so with maxPage 2
        // page 0 goes to 2, and going forward page 2 goes to 0.
        if ((buttonsPressed & 0x2040) != 0) {
            ++page;
            page %= maxPage + 1;
            frameCount3 = 1;
        } else if ((buttonsPressed & 0x1010) != 0) {
            page += maxPage;
            page %= maxPage + 1;
            frameCount3 = 1;
        }
        // When inputField is null the page is composed once into backBuffer and later blitted.
        // When it is set, the same content is drawn straight to the screen on every frame.
        if (frameCount3 == 1) {
            if (player == null) {
                backBuffer.setClip(0, 0, 208, 204);
                backBuffer.clipRect(0, 0, 208, 204);
                backBuffer.setColor(-16777216);
                backBuffer.fillRect(0, 0, 208, 204);
                drawGradient(backBuffer, 38);
                drawGradient(backBuffer, 183);
                textFont.drawText(backBuffer, getString(1, 8), 104, 28, 17);
                // Both highlight bounds are set to -1 before the paragraph is drawn.
                SpriteFont.clipStart = -1;
                SpriteFont.clipEnd = -1;
                textFont.drawWrappedText(backBuffer, getString(2, 220 + page), 104, 102, 198, 3);
                backBuffer.setColor(-16777216);
                backBuffer.fillRect(84, 194, 41, 10);
                // Shows a one-based counter; page 0 of maxPage 2 reads "1/3".
                textFont.drawText(backBuffer, new StringBuffer().append("").append(page + 1).append("/").append(maxPage + 1).toString(), 37, 200, 33);
                drawSlots(backBuffer, 92, 99);
            }
            // moveLeftArrow is rebuilt on each repaint; moveRightArrow is only ever set to null
            // here.
            moveLeftArrow = new Actor(104, 30, frameSprite);
            moveLeftArrow.setAnimation(0);
        }
        if (player != null) {
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 208, 204);
            drawGradient(screenGraphics, 38);
            drawGradient(screenGraphics, 183);
            textFont.drawText(screenGraphics, getString(1, 8), 104, 28, 17);
            SpriteFont.clipStart = -1;
            SpriteFont.clipEnd = -1;
            textFont.drawWrappedText(screenGraphics, getString(2, 220 + page), 104, 102, 198, 3);
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(84, 194, 41, 10);
            textFont.drawText(screenGraphics, new StringBuffer().append("").append(page + 1).append("/").append(maxPage + 1).toString(), 37, 200, 33);
            drawSlots(screenGraphics, 92, 99);
        } else
            screenGraphics.drawImage(background, 0, 0, 20);
        // The arrows are drawn and advanced only when there is more than one page.
        if (maxPage + 1 > 1) {
            if (moveLeftArrow != null) {
                moveLeftArrow.drawAt(screenGraphics, true);
                moveLeftArrow.tick();
            }
            if (moveRightArrow != null) {
                moveRightArrow.drawAt(screenGraphics, true);
                moveRightArrow.tick();
            }
        }
    }

    /**
     * Lays out the 108 lines of string table 2 starting at entry 226 and resets the scroll state,
     * then switches screenState to 10. An empty line adds 7 px, '*' adds 30 and '-' adds 2,
     * without recording a position. Any other line records the current offset and then adds 7. For
     * example, "A", "", "*x", "B" place A at 7 and B at 51.
     */
    private static void initScrollList() {
        scrollOffsets = new int[108];
        int offset = 7;
        // lay out the scrolling lines: '*' lines get extra space, '-' lines almost none
        for (int row = 0; row < 108; ++row) {
            scrollOffsets[row] = -1;
            String text;
            if ((text = getString(2, 226 + row)).length() == 0)
                offset += 7;
            else if (text.charAt(0) == '*')
                offset += 30;
            else if (text.charAt(0) == '-')
                offset += 2;
            else {
                scrollOffsets[row] = offset;
                offset += 7;
            }
        }
        // Addition binds tighter than &, so (offset + 100) is rounded down to a multiple of 16. An
        // end offset of 58 gives 158, which becomes 144.
        scrollLength = offset + 100 & ~0xF;
        scrollPos = 0;
        lastRow = -1;
        blinkFrame = 0;
        // The speed is fixed-point with 8 fractional bits; 512 moves 2 px per frame.
        cursorX2 = 512;
        frameCount3 = 0;
        redrawFlag = -1;
        screenState = 10;
        backBuffer.setClip(0, 0, 208, 204);
        backBuffer.clipRect(0, 0, 208, 204);
        backBuffer.setColor(-16777216);
        backBuffer.fillRect(0, 0, 208, 204);
    }

    /**
     * Smoothly scrolls the list laid out by initScrollList. It reads buttonsNow for speed, wraps
     * back to the top at scrollLength, renders each new 12 px row into a 15-row ring in
     * backBuffer, and shows the ring through a 144 px window at y 39. Bit 0x8000 of buttonsPressed
     * frees scrollOffsets, leaves the screen and clears backBuffer.
     */
    private static void updateScrollList() {


        ++frameCount3;
        if ((buttonsPressed & 0x8000) != 0) {
            scrollOffsets = null;
            playSound(34);
            popState();
            backBuffer.setClip(0, 0, 208, 204);
            backBuffer.clipRect(0, 0, 208, 204);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 208, 204);
            return;
        }
        // The frame and static decorations are repainted only on the first frame after
        // transitionFlags is set.
        if (redrawFlag != 0) {
            redrawFlag = 0;
            screenGraphics.setClip(0, 0, 208, 204);
            screenGraphics.clipRect(0, 0, 208, 204);
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 208, 204);
            drawGradient(screenGraphics, 38);
            drawGradient(screenGraphics, 183);
            drawSlots(screenGraphics, 92, 99);
        }
        int speed;
        if ((inputMask & 0x900) != 0)
            speed = 2048;
        else if ((inputMask & 0x404) != 0)
            speed = 0;
        else
            speed = cursorX2;
        // Moves the speed a quarter of the way toward the target. From 512 toward 2048 it becomes
        // 896, which is 3 px per frame. With no key held the target equals the current speed, so
        // the speed stays as it is.
        cursorX2 = (3 * cursorX2 + speed) / 4;
        scrollPos += cursorX2 >> 8;
        // Wrapping resets lastRow so the top rows are drawn again.
        if (scrollPos >= scrollLength) {
            lastRow = -1;
            scrollPos = 0;
        }
        // With scrollPos 100, the row is 8 and the 4 px remainder becomes the sub-row shift.
        int row = scrollPos / 12;
        int sub = scrollPos % 12;
        // the back buffer is a ring of 15 rows; redraw only the row that just scrolled in
        if (row != lastRow) {
            lastRow = row;
            ++blinkFrame;
            if (blinkFrame == 15)
                blinkFrame = 0;
            int lineY;
            if ((lineY = (blinkFrame - 1) * 12) < 0)
                lineY += 180;
            backBuffer.setClip(0, lineY, 208, 12);
            backBuffer.clipRect(0, lineY, 208, 12);
            backBuffer.setColor(-16777216);
            backBuffer.fillRect(0, lineY, 208, 12);
            int rowTop = row * 12;
            int drawn = 0;
            // A line is drawn when its 7 px band overlaps the 12 px row. Recorded offsets only
            // increase, so the loop stops at the first line below the row.
            for (int idx = 0; idx < 108; ++idx) {
                int itemY;
                if ((itemY = scrollOffsets[idx]) >= 0)
                    if (itemY + 7 >= rowTop)
                        if (itemY > rowTop + 12)
                            break;
                        else {
                            String text;
                            if ((text = getString(2, 226 + idx)).equals("V"))
                                text = new StringBuffer().append(text).append(" ").append(version).toString();
                            textFont.drawText(backBuffer, text, 104, lineY + itemY - rowTop, 17);
                        }
            }
        }
        // The ring is shown in two pieces. The first starts at ring y base + sub and runs to the
        // ring's end; the second starts at ring y 0 just below it. For example, blinkFrame 10 and
        // sub 4 give 56 px from ring y 124, then 88 px from ring y 0 at screen y 95.
        int base = blinkFrame * 12;
        int above;
        int clipH;
        if ((clipH = (above = 180 - base) - sub) > 0) {
            if (clipH > 144)
                clipH = 144;
            screenGraphics.setClip(0, 39, 208, clipH);
            screenGraphics.clipRect(0, 39, 208, clipH);
            screenGraphics.drawImage(background, 0, 39 - sub - base, 20);
        }
        if (clipH < 144) {
            screenGraphics.setClip(0, 39 + clipH, 208, 144 - clipH);
            screenGraphics.clipRect(0, 39 + clipH, 208, 144 - clipH);
            screenGraphics.drawImage(background, 0, 39 + clipH, 20);
        }
        screenGraphics.setClip(0, 0, 208, 204);
        screenGraphics.clipRect(0, 0, 208, 204);
        // The title from table 1 entry 11 is drawn last, over the full-screen clip.
        textFont.drawText(screenGraphics, getString(1, 11), 104, 28, 17);
    }

    /**
     * Drops the references held by screen sprites, actors, dialogs and level data, and runs
     * unloadLevel and resetState between two garbage collections. When full is true it also calls
     * requestExit and freeSounds, and clears the session objects: inputField, the Actor session
     * tables and saveWidget.
     */
    private static void unloadResources(boolean full) {
        fontTable[4] = null;
        fontTable[58] = null;
        cursorSprite2 = null;
        rightPortrait = null;
        keyboardWidget = null;
        bannerImage = null;
        cursor = null;
        if (hudSprites != null) {
            for (int idx = 0; idx < hudSprites.length; ++idx)
                hudSprites[idx] = null;
            hudSprites = null;
        }
        hudPanel = null;
        nextButton = null;
        energyBar = null;
        redoButton = null;
        bottomPanel = null;
        centerPanel = null;
        menuCursor = null;
        gamePanel = null;
        buttonSprite2 = null;
        if (full) {
            stopSound();
            Snd_Release();
        }
        System.gc();
        unloadLevel();
        resetState();
        actorGroupA = null;
        actorGroupB = null;
        actors = null;
        particles = null;
        actorGroupJ = null;
        actorGroupH = null;
        actorGroupI = null;
        effects = null;
        actorGroupE = null;
        actorGroupK = null;
        actorGroupL = null;
        actorGroupN = null;
        actorGroupO = null;
        actorGroupP = null;
        actorGroupQ = null;
        actorGroupR = null;
        actorGroupS = null;
        actorGroupM = null;
        objectsType106 = null;
        actorGroupU = null;
        leftDialog = null;
        rightDialog = null;
        rightPortrait = null;
        keyboardWidget = null;
        counterWidgetA = null;
        counterWidgetB = null;
        actorGroupF = null;
        Actor.altTarget = null;
        Actor.bossSprite = null;
        baseLayer = null;
        buttonSprite = null;
        cameraTarget = null;
        if (full) {
            player = null;
            Actor.player2 = null;
            Actor.player = null;
            Actor.focusActor = null;
            cancelWidget = null;
        }
        System.gc();
    }

    /**
     * Sets every library element to null except fonts[5].
     */
    private static void clearLibraryCache() {
        for (int idx = 0; idx < fontTable.length; ++idx)
            if (idx != 5)
                fontTable[idx] = null;
    }

    /**
     * One in-game frame. It handles pending music, counts elapsedTicks, runs the sprite updates
     * and drawing, enforces the level's time limit, detects completion, and then drives the
     * overlay shown after completion. Any exception is printed and the rest of the frame is
     * skipped.
     */
    private static void updateInGame() {


        if (pendingAction != -1)
            switch (pendingAction) {
                case 1:
                case 2:
                    // A pending value of 1 or 2 stays pending while getAudioVolume() returns -1
                    // and canContinue is true, so playSound is tried again on later frames.
                    playSound(Actor.isPlayingState() ? 1 : 2);
                    if (getVolume() == -1 && canContinue)
                        break;
                    pendingAction = -1;
                    break;
                default:
                    break;
            }
        // Time counts only while not in autoMode, while inputField.health is positive and while
        // inGameActive is true.
        if (!autoMode && player.waitTimer > 0 && inGameActive)
            ++elapsedTicks;

        try {
            if (player.params[56] > 0)
                player.params[56]--;
            // Bit 0x10000 before completion saves the current screen in frameDelay, switches to
            // state 17 and loads map (3, 1). The key code is stored as pendingAction only if audio
            // is running.
            if (animTick == 0 && (buttonsPressed & 0x10000) != 0) {
                pushState();
                frameDelay = screenState;
                screenState = 17;
                if (isAudioRunning())
                    pendingAction = GetKeyStates();
                stopSound();
                loadMap(3, 1);
                stopSound();
                redrawFlag = -1;
                return;
            }

            updateLevel();
            // updateSprites2 can change screenState; the rest of the frame runs only while it is
            // still 16.
            if (screenState != 16)
                return;
            updateCamera();
            paintScene();
            if (autoMode)
                paintHud();
            else
                drawInfoBar();
            updateSprites3();

            // Both limits are compared in units of 12 ticks. With requiredTicks 30, the limit is
            // reached once elapsedTicks is 360 or more.
            if (bestTime == 3 && weaponRanges[levelIndex] != 0 && currentValue <= 0 && weaponRanges[levelIndex] < elapsedTicks / 12)
                player.state = 2;
            else if (requiredTicks[levelIndex] != 0 && requiredTicks[levelIndex] <= elapsedTicks / 12) {
                // time limit reached
                for (int index = 0; index < effectCount; ++index) {
                    Actor effect;
                    // Effects with flag 1 that are not in state 2 or 3 are moved to state 13.
                    if ((effect = effects[index]).hasFlag(1) && effect.state != 2 && effect.state != 3)
                        effect.setActionState(13, 2, true);
                }
                if (player.waitTimer >= 0)
                    player.takeDamage(buildTileCache + 1, 0, 6);
            }

            // The overlay below appears only after checkLevelComplete has set animTick to 1.
            checkLevelComplete();
            if (animTick != 1)
                return;
            // Paints the bottom panel from y 154 to 204 black and draws three lines at y 154, 155
            // and 156.
            screenGraphics.setClip(0, 0, 208, 204);
            screenGraphics.clipRect(0, 0, 208, 204);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 154, 208, 50);
            screenGraphics.setColor(10039808);
            screenGraphics.drawLine(0, 155, 208, 155);
            screenGraphics.setColor(10039808);
            screenGraphics.drawLine(0, 154, 208, 154);
            screenGraphics.setColor(10039808);
            screenGraphics.drawLine(0, 156, 208, 156);
            frameSprite.drawFrame(screenGraphics, 7, 104, 80, 0, 0, 0);
            if (blinkTick > 0)
                dispatchAction(idleTicks);
            // The second drawSlots value switches from 98 to 33 once missCount reaches totalCoins.
            drawSlots(screenGraphics, 34, missCount >= currentIndex ? 33 : 98);
            if ((buttonsPressed & 0x8000) != 0) {
                playSound(34);
                actionType = 2;
                dispatchAction(34);
                return;
            }
            if ((buttonsPressed & 0x10000) != 0) {
                // Once the retries are used up, or on pageIndex 3, bit 0x10000 goes to menu state
                // 255 and resets missCount. Otherwise it counts a retry, reloads the objects and
                // restarts the timer. A timed level restarts from 0; any other level restarts from
                // bestCount.
                if (missCount >= currentIndex || bestTime == 3) {
                    resetState(255);
                    missCount = 0;
                    return;
                }
                ++missCount;
                currentLevel = 0;
                currentSlot = 0;
                clearSpawnGroups();
                loadObjects();
                resetState(4);
                syncCamera();
                visibleChars = -1;
                if (requiredTicks[levelIndex] != 0)
                    elapsedTicks = 0;
                else
                    elapsedTicks = spawnGroup20Size;

                // Bit 1 of dirtyFlags is set so the restart is noticed elsewhere.
                dirtyFlags |= 1;
            }
        } catch (Exception ex) {
            System.out.println("InGame()");
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Returns true only on the frame completion is first detected. Completion needs animTick 0 and
     * either inputField in state 2 with its animation done, or a tileType of 32 or 66. Setting
     * animTick to 1 makes every later call return false.
     */
    public static boolean checkLevelComplete() {
        if (animTick == 0 && player.state == 2 && player.isAnimationEnd() || animTick == 0 && (player.action == 32 || player.action == 66)) {
            animTick = 1;
            playSound(4);
            return true;
        }
        return false;
    }

    /**
     * Loading screen. On its first frame after state 16 (frameDelay 16), it refreshes the menu
     * flags and composes a banner in backBuffer: the title from the low 16 bits of levelFlags[0].
     * Each frame it either finishes a pending action or handles keys. When screenState becomes 16
     * it clears the row and highlight trackers and starts the theme music.
     */
    private static void updateLoading() {
        ++frameCount3;
        if (frameCount3 == 1 && frameDelay == 16) {
            updateMenuFlags();
            // selectedLevel is saved and restored around a temporary -1, so its value is unchanged
            // on exit.
            int saved = cursorPos;
            cursorPos = -1;
            cursorPos = saved;
            redrawFlag = 0;
        }
        screenGraphics.setClip(0, 0, 208, 204);
        screenGraphics.clipRect(0, 0, 208, 204);
        if (!frameDrawn) {
            if (frameCount3 == 1 && frameDelay == 16) {
                backBuffer.setClip(0, 0, 208, 204);
                backBuffer.clipRect(0, 0, 208, 204);
                backBuffer.setColor(0);
                backBuffer.fillRect(0, 0, 208, 204);
                updateCamera();
                paintWorld(backBuffer);
                paintSprites(backBuffer);
                System.gc();
                backBuffer.setClip(0, 0, 208, 204);
                backBuffer.clipRect(0, 0, 208, 204);
                backBuffer.setColor(0);
                backBuffer.fillRect(0, 0, 208, 204);
                frameSprite.drawFrame(backBuffer, 6, 104, 80, 0, 0, 0);
                // bannerSprite.style is set to 1 only for the title and back to 0 on every frame
                // afterwards.
                bannerSprite.currentPalette = 1;
                bannerSprite.drawText(backBuffer, getMessage(currentMapData[0] & 0xFFFF), 104, 12, 3);
                frameSprite.drawFrame(backBuffer, 8, 104, 102, 0, 0, 0);
            }
            drawSlots(backBuffer, currentMapData[currentMapData.length - 2], currentMapData[currentMapData.length - 1]);
            screenGraphics.setClip(0, 0, 208, 204);
            screenGraphics.clipRect(0, 0, 208, 204);
            screenGraphics.drawImage(background, 0, 0, 20);
            drawMenu(screenGraphics, 62);
            frameDrawn = true;
        }
        ++frameCount;
        bannerSprite.currentPalette = 0;
        // While an action is pending, input is locked and the action runs; keys are read only once
        // lastAction3 is 0 or less.
        if (blinkTick > 0) {
            setInputLock(1);
            drawSlots(screenGraphics, currentMapData[currentMapData.length - 2], currentMapData[currentMapData.length - 1]);
            dispatchAction(idleTicks);
        }
        if (blinkTick <= 0)
            handleKeys2();
        // The tracker resets let the next screen treat its first frame as a fresh start.
        if (screenState == 16) {
            _nOldTile1 = -1;
            _nOldTile2 = -1;
            visibleChars = -1;
            redrawFlag = -1;
            playSound(Actor.isPlayingState() ? 1 : 2);
        }
    }


/*
 * Runs the game's menu and result screens one frame per call, with shared game state kept in
 * static fields. Each screen handler counts frames in stateFrame and does its one-time setup when
 * stateFrame reaches 1, usually painting into bufferImage through bufferGraphics. After that it
 * copies the buffer to graphics (anchor 20, top-left) every frame and acts on the key bit masks in
 * activeKeys or pressedKeys. Screens change by setting screenState and resetting stateFrame to 0,
 * or through popScreen and finishScreen. splitTextPages fills textPages, lastPage and pageIndex,
 * which the intro and result screens then page through. The item and energy tallies at the end
 * feed availablePoints, which decides whether unlock text is offered.
 */


    /**
     * Shows one page of textPages per pass, sets how long the page stays up, and leaves through
     * finishScreen(4). It expects splitTextPages to have run first, so that pageIndex starts at -1
     * and the first setup frame moves it to 0.
     */
    private static void runIntroScreen() {
        // The frame counter stops while a back press is pending, so the page timing does not
        // advance during the two-frame exit.
        if (blinkTick == 0) {
            frameCount3++;
        }
        screenGraphics.setClip(0, 0, 208, 204);
        screenGraphics.clipRect(0, 0, 208, 204);
        textFont.lineSpacing = 5;
        if (frameCount3 == 1 || redrawFlag != 0) {
            // Setup for a new page: it moves to the next page and counts its words. Trace for "Go,
            // now.": "Go" adds 3, ", now" adds 3, and the trailing "." counts as one more word,
            // giving pageDelay 9.
            if (frameCount3 == 1) {
                pageIndex++;
                pageText = textPages[pageIndex];
                visibleChars = 0;
                pageDelay = 0;
                loadingDone = false;
                int pos = visibleChars;
                // the page stays up three frames per word
                while (pos < pageText.length()) {
                    // Skips the separators (space, period, comma) before the next word.
                    for (; pos < pageText.length()
                            && (pageText.charAt(pos) == ' ' || pageText.charAt(pos) == '.'
                                    || pageText.charAt(pos) == ','); pos++) {}
                    // Skips the word itself; each pass of the outer loop therefore adds 3 even
                    // when only separators were left.
                    for (; pos < pageText.length() && pageText.charAt(pos) != ' ' && pageText.charAt(pos) != '.'
                            && pageText.charAt(pos) != ','; pos++) {}
                    pageDelay += 3;
                }
            }
            drawSlots(screenGraphics, 96, 99);
        }
        redrawFlag = 0;
        if (!loadingDone) {
            // The one-time paint reveals the whole page and sets stateFrame to half the text
            // length, which is the point at which drawIntroText shows the closing prompt.
            frameCount3 = pageText.length() >> 1;
            visibleChars = pageText.length();
            screenGraphics.drawImage(background, 0, 0, 20);
            drawIntroText();
            loadingDone = true;
        }
        // A confirm key (0x4020) first cuts the page timing short and reveals all characters; a
        // second press pushes stateFrame past pageDelay + 60000, the finished mark tested below.
        if ((buttonsPressed & 0x4020) != 0) {
            if (frameCount3 < pageDelay) {
                frameCount3 = pageDelay;
                visibleChars = pageText.length();
                return;
            }
            frameCount3 = pageDelay + 60000 + 1;
        } else if (idleTicks == 32768 || (buttonsPressed & 0x8000) != 0) {
            if (blinkTick == 0) {
                actionType = 2;
            }
            if (blinkTick < 1) {
                blinkTick++;
                idleTicks = 32768;
            } else {
                blinkTick = 0;
                frameCount3 = pageDelay + 60000 + 1;
                pageIndex = lastPage;
            }
        }
        // The intro is left only when no back press is pending, the page is finished, and a
        // confirm, a back or a queued back key is present; clearing pageText and queuedKey stops
        // both from being reused.
        if (blinkTick == 0 && frameCount3 > pageDelay + 60000 && (idleTicks == 32768 || (buttonsPressed & 0xc020) != 0)) {
            idleTicks = -1;
            pageText = null;
            resetState(4);
            dirtyFlags |= 1;
        }
        // Keeps the softkeys visible while a back press is still being confirmed.
        if (blinkTick > 0) {
            drawSlots(screenGraphics, 96, 99);
        }
    }

    /**
     * Draws the current page into the 208x204 area. Only screen 29 gets the typewriter window, the
     * blinking cursor and the footer prompt.
     */
    private static void drawIntroText() {
        screenGraphics.setClip(0, 0, 208, 204);
        screenGraphics.clipRect(0, 0, 208, 204);
        if (screenState == 29) {
            // only the characters revealed so far are drawn
            SpriteFont.clipStart = 0;
            SpriteFont.clipEnd = visibleChars;
            textFont.drawWrappedText(screenGraphics, pageText, 19, 42, 174, 20);
            // Resetting the window to -1 keeps later text drawn with the shared font from being
            // cut off.
            SpriteFont.clipStart = -1;
            SpriteFont.clipEnd = -1;
            // The underscore cursor blinks by appearing on even frames only, placed where
            // SpriteFont.cursorX/cursorY point after the wrapped draw.
            if ((frameCount3 & 1) == 0) {
                textFont.drawText(screenGraphics, "_", SpriteFont.cursorX, SpriteFont.cursorY + 3, 20);
            }
            // Text 335 is shown while more pages follow; text 336 is shown on the last page once
            // stateFrame has reached half the text length.
            if (pageIndex < lastPage) {
                textFont.drawText(screenGraphics, getString(2, 335), 104, 178, 33);
                return;
            }
            if (frameCount3 >= pageText.length() >> 1) {
                textFont.drawText(screenGraphics, getString(2, 336), 104, 178, 33);
                return;
            }
        } else {
            textFont.drawWrappedText(screenGraphics, pageText, 19, 42, 174, 20);
        }
    }

    /**
     * Breaks one text into pages that fit maxWidth by maxHeight. It measures each word through the
     * SpriteFont.lineStart/lineEnd window, counts wrapped lines, and records a page start
     * whenever the line count reaches the page limit. It writes textPages and lastPage, and sets
     * pageIndex to -1 and stateFrame to 0.
     */
    private static void splitTextPages(int textGroup, int textId, int maxWidth, int maxHeight) {
        String text = getString(textGroup, textId);
        int lineCount = 0;
        int pageCount = 1;
        // Page boundary offsets; slot 0 stays 0 as the first page start, and at most 20 boundaries
        // fit, the end sentinel included.
        int[] pageStarts = new int[20];
        int length = text.length();
        int wordStart = 0;
        int lineWidth = 0;
        // Lines per page comes from integer division. For example, maxHeight 45 with lineSpacing 5
        // and a glyph height of 10 gives 45 / 15 = 3 lines.
        int linesPerPage = maxHeight / (textFont.lineSpacing + (textFont.heights[0] & 0xff));
        for (int pos = 0; pos < length; pos++) {
            // A space, a hyphen or the last character ends a word, and the span from the previous
            // boundary up to here is measured.
            if (text.charAt(pos) == ' ' || text.charAt(pos) == '-' || pos == length - 1) {
                SpriteFont.lineStart = wordStart;
                if (pos == length - 1) {
                    SpriteFont.lineEnd = pos + 1;
                } else {
                    SpriteFont.lineEnd = pos;
                }
                // pageStarts[pageCount] is written only right before pageCount grows, so during
                // the loop this slot is still 0. The string measured is therefore the whole text,
                // and measureFrom/measureTo index it directly.
                textFont.measureLine(text.substring(pageStarts[pageCount]));
                // If adding the word overflows the line, the word starts a new line with its own
                // width; a full page then begins at that word.
                if ((lineWidth += SpriteFont.lineWidth) > maxWidth) {
                    lineCount++;
                    lineWidth = SpriteFont.lineWidth;
                    if (lineCount >= linesPerPage) {
                        pageStarts[pageCount] = wordStart;
                        pageCount++;
                        lineCount = 0;
                    }
                }
                wordStart = pos;
            }
            // A newline can first count a wrapped line if its last word overflowed, and then
            // always counts the line it ends; either count can start a new page.
            if (text.charAt(pos) == '\n') {
                SpriteFont.lineStart = wordStart;
                SpriteFont.lineEnd = pos + 1;
                textFont.measureLine(text.substring(pageStarts[pageCount]));
                if (lineWidth + SpriteFont.lineWidth > maxWidth && ++lineCount >= linesPerPage) {
                    pageStarts[pageCount] = wordStart;
                    pageCount++;
                    lineCount = 0;
                }
                if (++lineCount >= linesPerPage) {
                    pageStarts[pageCount] = wordStart;
                    pageCount++;
                    lineCount = 0;
                }
                wordStart = pos;
                lineWidth = 0;
            }
            // '#' forces a new page
            if (text.charAt(pos) == '#') {
                pageStarts[pageCount] = pos;
                pageCount++;
                wordStart = pos;
                lineWidth = 0;
                lineCount = 0;
            }
        }
        // Stores the text end as a final boundary, so n recorded starts produce n pages.
        pageStarts[pageCount++] = length;
        textPages = new String[pageCount - 1];
        for (int page = 1; page < pageCount; page++) {
            int start = pageStarts[page - 1];
            int end = pageStarts[page];
            // Strips leading and trailing '#' and spaces from each page so the page-break marks
            // are not shown.
            for (; text.charAt(start) == '#' || text.charAt(start) == ' '; start++) {}
            for (; text.charAt(end - 1) == '#' || text.charAt(end - 1) == ' '; end--) {}
            textPages[page - 1] = text.substring(start, end);
        }
        SpriteFont.lineStart = -1;
        SpriteFont.lineEnd = -1;
        lastPage = textPages.length - 1;
        pageIndex = -1;
        frameCount3 = 0;
    }

    /**
     * Draws a label in the left column at x 18 and its value in the right column at x 190.
     */
    private static void drawLabelValue(Graphics g2, int y, String label, String value) {
        drawLabelValueAt(g2, 18, 190, y, label, value);
    }

    private static void drawLabelValueAt(Graphics g2, int labelX, int valueX, int y, String label, String value) {
        textFont.drawText(g2, label, labelX, y, 20);
        textFont.drawText(g2, value, valueX, y, 24);
    }

    /**
     * Shows the splash with prompt text 89 every frame until a confirm key is pressed, then moves
     * to screen 19 with menu item 0 selected and input cleared.
     */
    private static void runLoadingScreen() {
        frameCount3++;
        paintTitleScreen();
        textFont.drawText(screenGraphics, getString(1, 89), 104, 198, 3);
        if ((buttonsPressed & 0x4020) != 0) {
            screenState = 19;
            frameCount3 = 0;
            drawMenuLabels(0);
            stopSound();
        }
    }

    /**
     * Prepares the result and shows it for the level just finished, one below currentLevel.
     */
    private static void runSelectionScreen() {
        updateUnlocks();
        runTimeResultScreen(levelIndex - 1);
    }

    /**
     * Draws a level result, as a time summary on screen 19 or a rank line on screen 41. Screen 40
     * only paints into the buffer and skips the blit, sprite cleanup and key handling. Leaving the
     * screen can chain straight into the next unlocked level when autoAdvance is set.
     */
    private static void runTimeResultScreen(int level) {
        frameCount3++;
        if (frameCount3 == 1) {
            lastPage = -1;
            // If the stage sheet has to be loaded, the screen switches to the loading state and
            // this setup frame is abandoned.
            if (screenState != 40 && ensureStageLoaded()) {
                return;
            }
            if (screenState != 40) {
                drawTitleCard(screenState == 41 ? 92 : 70, screenState == 41 ? 99 : 95);
            }
            // Best results are stored per level index, so the level argument selects the entry
            // directly.
            int tableIndex = level;
            // Stored times are divided by 12 to get seconds.
            int seconds = bestTimes[tableIndex] / 12;
            int rank = bestDifficulty[tableIndex];
            if (screenState == 19) {
                // Offers the unlock text once the available points reach the first threshold and
                // the unlock has not been taken. The text is paged into a 165x45 box starting at
                // page 0; stateFrame is set back to 1 because splitTextPages reset it to 0.
                if (computeRank() >= levelCosts[0] && flags2[0] == 0) {
                    splitTextPages(2, 223 + menuMode, 165, 45);
                    pageIndex = 0;
                    frameCount3 = 1;
                    backBuffer.setColor(1856407);
                    backBuffer.fillRect(0, 174, 208, 30);
                    drawBufferSoftkeys(backBuffer, 99, 95);
                }
                // On screen 19 the shown time and rank are the totals for the run rather than the
                // table entries.
                seconds = lastElapsedTime / 12;
                rank = weaponCount;
            }
            // Formats as minutes:seconds with two-digit seconds; 65 seconds becomes "1:05" and 75
            // becomes "1:15".
            int secs = seconds % 60;
            int minutes = seconds / 60;
            String side;
            if (secs < 10) {
                side = "0" + secs;
            } else {
                side = secs + "";
            }
            if (screenState == 19) {
                drawLabelValue(backBuffer, 59, getString(2, 197), minutes + ":" + side);
                drawLabelValue(backBuffer, 67, getString(2, 195), getString(2, 38 + rank));
                drawLabelValue(backBuffer, 75, getString(2, 196), "" + penaltySeconds);
                // The total line adds the penalty seconds; 75 seconds plus a 30-second penalty
                // gives "1:45".
                int totalSecs = (seconds + penaltySeconds) % 60;
                int totalMinutes = (seconds + penaltySeconds) / 60;
                String side2;
                if (totalSecs < 10) {
                    side2 = "0" + totalSecs;
                } else {
                    side2 = totalSecs + "";
                }
                drawLabelValue(backBuffer, 83, getString(2, 162), totalMinutes + ":" + side2);
            } else {
                drawLabelValue(backBuffer, 67, getString(2, 195), getString(2, 38 + rank));
            }
            if (screenState != 40) {
                redrawFlag = -1;
            }
        }
        // On the second frame the demo sprites and the shared Sprite data are released and a
        // collection is requested; screen 40 keeps them.
        if (screenState != 40 && frameCount3 == 2) {
            player = null;
            Actor.player2 = null;
            Actor.player = null;
            Actor.focusActor = null;
            cancelWidget = null;
            System.gc();
        }
        if (screenState != 40) {
            redrawFlag = 0;
            screenGraphics.drawImage(background, 0, 0, 20);
        }
        if (screenState != 40 && screenState != 41) {
            if ((buttonsPressed & 0x14020) != 0) {
                // While unlock pages are showing, a confirm key turns the page, stopping at the
                // last one. Reaching the last page repaints the footer strip with the closing
                // softkeys.
                if (lastPage > -1) {
                    pageIndex++;
                    if (pageIndex > lastPage) {
                        pageIndex = lastPage;
                    }
                    if (pageIndex == lastPage) {
                        backBuffer.setColor(0);
                        backBuffer.fillRect(0, 174, 208, 30);
                        drawSlots(backBuffer, 70, 99);
                    }
                } else {
                    if (screenState == 19) {
                        // Level 8 is the last level: every open screen is popped and the final
                        // dialog opens, with 48 or 6 passed depending on whether the full version
                        // is running.
                        if (level == 8) {
                            while (nStackTop >= 0) {
                                popState();
                            }
                            if (GameApp.isFullVersion()) {
                                showDialog(getString(2, 215), -2L, 48);
                            } else {
                                showDialog(getString(2, 215), -2L, 6);
                            }
                        } else {
                            currentSlot = level + 1;
                            currentValue = currentLevel;
                            popState();
                            if (gameStarted) {
                                backBuffer.setColor(0);
                                backBuffer.fillRect(0, 0, 208, 204);
                                if (levelIndex >= 9) {
                                    levelIndex = 0;
                                }
                                // Moves forward to the first unlocked stage at or after level + 1;
                                // at least one such entry must exist in stageUnlocked.
                                while (!unlocked[currentSlot]) {
                                    currentSlot++;
                                }
                                currentValue = levelIds2[currentSlot];
                                blinkTick = 0;
                                pushState();
                                animTimer = -1;
                                drawHint(backBuffer);
                                resetBattle();
                                return;
                            }
                            screenState = 12;
                            frameCount3 = 0;
                        }
                    } else {
                        popState();
                        redrawFlag = -1;
                    }
                    backSprite = null;
                    frontSprite = null;
                    cursorSprite = null;
                    helpPanel = null;
                    creditsButton = null;
                }
            }
            // Back opens the pause menu only when no unread unlock pages remain.
            if ((buttonsPressed & 0x8000) != 0 && (lastPage <= -1 || pageIndex >= lastPage)) {
                openPauseMenu();
            }
            if (lastPage > -1 && pageIndex == lastPage) {
                drawBufferSoftkeys(backBuffer, 70, 99);
            } else if (lastPage <= -1) {
                drawBufferSoftkeys(backBuffer, 70, 95);
            }
        } else if (screenState == 41 && (buttonsPressed & 0xc020) != 0) {
            backSprite = null;
            frontSprite = null;
            cursorSprite = null;
            helpPanel = null;
            creditsButton = null;
            popState();
            redrawFlag = -1;
        } else if ((buttonsPressed & 1) != 0 && level == currentSlot && screenState == 41) {
            backSprite = null;
            frontSprite = null;
            cursorSprite = null;
            helpPanel = null;
            creditsButton = null;
            popState();
            redrawFlag = -1;
        }
        // Animated sprites are drawn over the buffer copy every frame, and each one is skipped
        // when null; setting a field to null is what hides it.
        if (backSprite != null) {
            backSprite.drawAt(screenGraphics, true);
            backSprite.tick();
        }
        if (frontSprite != null) {
            frontSprite.drawAt(screenGraphics, true);
            frontSprite.tick();
        }
        if (cursorSprite != null) {
            cursorSprite.drawAt(screenGraphics, true);
            cursorSprite.tick();
        }
        if (helpPanel != null) {
            helpPanel.drawAt(screenGraphics, true);
            helpPanel.tick();
        }
        if (creditsButton != null) {
            creditsButton.drawAt(screenGraphics, true);
            creditsButton.tick();
        }
        if (lastPage > -1) {
            showMessage(122, textPages[pageIndex]);
        }
    }

    /**
     * Celebrates a bonus stage. Its first frame builds the sprites, advances bonusStage and saves.
     * A confirm key then either unlocks the first extra, ends the game after level 8, or moves on
     * to the next level the way the result screen does.
     */
    private static void runBonusScreen() {
        frameCount3++;
        int level = levelIndex - 1;
        if (frameCount3 == 1) {
            backSprite = new Actor(0, 0, fontTable[8]);
            backSprite.setAnimation(2);
            cursorSprite = new Actor(0, 0, bannerImage);
            cursorSprite.setAnimation(16);
            switch (completedCount) {
                case 0:
                    frontSprite = new Actor(0, 0, fontTable[63]);
                    frontSprite.setAnimation(175);
                    break;
                default:
                    break;
            }
            drawTitleCard(99, 95);
            // completedCount is advanced here, so the check on exit uses the count this screen
            // was entered with.
            completedCount++;
            syncRecordStore(true);
        }
        if ((inputMask & 0x14020) != 0) {
            backSprite = null;
            frontSprite = null;
            cursorSprite = null;
            helpPanel = null;
            creditsButton = null;
            extraSprite = null;
            int items = totalCounters();
            // Taking the unlock spends a point, sets unlockFlags[0] and saves before moving to
            // screen 44.
            if (completedCount <= 1 && prices[completedCount - 1] <= items) {
                playSound(2);
                screenState = 44;
                frameCount3 = 0;
                bonus++;
                flags2[0] = 1;
                syncRecordStore(true);
            } else if (level == 8) {
                while (nStackTop >= 0) {
                    popState();
                }
                showDialog(getString(2, 215), -2L, 48);
            } else {
                currentSlot = level + 1;
                currentValue = currentLevel;
                popState();
                if (gameStarted) {
                    backBuffer.setColor(0);
                    backBuffer.fillRect(0, 0, 208, 204);
                    if (levelIndex >= 9) {
                        levelIndex = 0;
                    }
                    while (!unlocked[currentSlot]) {
                        currentSlot++;
                    }
                    currentValue = levelIds2[currentSlot];
                    blinkTick = 0;
                    pushState();
                    animTimer = -1;
                    drawHint(backBuffer);
                    resetBattle();
                    return;
                }
                screenState = 12;
                frameCount3 = 0;
            }
        }
        screenGraphics.setClip(0, 0, 208, 204);
        screenGraphics.clipRect(0, 0, 208, 204);
        screenGraphics.drawImage(background, 0, 0, 20);
        if (backSprite != null) {
            backSprite.drawAt(screenGraphics, true);
            backSprite.tick();
        }
        if (frontSprite != null) {
            frontSprite.drawAt(screenGraphics, true);
            frontSprite.tick();
        }
        if (cursorSprite != null) {
            cursorSprite.drawAt(screenGraphics, true);
            cursorSprite.tick();
            // When the effect's animation 16 finishes, it switches to animation 17 and keeps
            // playing.
            if (cursorSprite.isAnimationEnd()) {
                cursorSprite.setAnimation(17);
            }
        }
        if (helpPanel != null) {
            helpPanel.drawAt(screenGraphics, true);
            helpPanel.tick();
        }
        if (creditsButton != null) {
            creditsButton.drawAt(screenGraphics, true);
            creditsButton.tick();
        }
        if (extraSprite != null) {
            extraSprite.drawAt(screenGraphics, true);
            extraSprite.tick();
        }
    }

    /**
     * Shows level information: wrapped text on screen 30, a title card with caption on screen 32,
     * and an animated demo in a clipped window on any other screen (31). For level 1 a confirm key
     * leads from 31 to 30 and then to 32; everything else returns to screen 19.
     */
    private static void runMenuScreen() {
        frameCount3++;
        if (frameCount3 == 1) {
            if (ensureStageLoaded()) {
                return;
            }
            int animation = -1;
            int textId = -1;
            // Levels 1, 2 and 3 select texts 50, 51 and 53; any other level leaves textId at -1,
            // so text 49 is used.
            if (screenState == 30) {
                switch (levelIndex) {
                    case 1:
                        textId = 0;
                        break;
                    case 2:
                        textId = 1;
                        break;
                    case 3:
                        textId = 3;
                        break;
                    default:
                        break;
                }
                drawInfoText(50 + textId);
            } else if (screenState == 32) {
                switch (levelIndex) {
                    case 0:
                        textId = 146;
                        break;
                    case 1:
                        textId = 145;
                        break;
                    default:
                        break;
                }
                drawTitleCard(99, 95);
                bannerSprite.currentPalette = 0;
                bannerSprite.drawWrappedText(backBuffer, getString(2, textId), 104, 160, 188, 3);
            } else {
                player.posX = 0;
                player.posY = 0;
                // The demo restarts at the origin with flag bits 0x18001 cleared. Levels not
                // listed keep animation -1 and target posY 0.
                player.flags &= ~0x18001;
                cancelWidget.posY = 0;
                switch (levelIndex) {
                    case 1:
                        animation = 17;
                        cancelWidget.posX = 5120;
                        cancelWidget.posY = 25600;
                        break;
                    case 4:
                        animation = 17;
                        cancelWidget.posX = 22528;
                        cancelWidget.posY = 25600;
                        break;
                    case 5:
                        animation = 18;
                        cancelWidget.posX = 28160;
                        cancelWidget.posY = 25600;
                        break;
                    default:
                        break;
                }
                player.setAnimation(animation);
            }
        }
        screenGraphics.setClip(0, 0, 208, 204);
        screenGraphics.clipRect(0, 0, 208, 204);
        screenGraphics.drawImage(background, 0, 0, 20);
        if (screenState == 31) {
            screenGraphics.setClip(10, 70, 188, 84);
            screenGraphics.clipRect(10, 70, 188, 84);
            // A demo sprite that has stopped moving is snapped back to the origin, so the demo
            // repeats.
            if (player.deltaX == 0 && player.deltaY == 0) {
                player.posX = 0;
                player.posY = 0;
            }
            if (!Actor.isMotionEnabled()) {
                player.frameIndex = 0;
            }
            player.paint(screenGraphics);
            player.tick();
        }
        if ((inputMask & 0x14020) != 0) {
            playSound(2);
            if (screenState == 31 && levelIndex == 1) {
                screenState = 30;
            } else if (screenState == 30 && levelIndex == 1) {
                screenState = 32;
            } else {
                screenState = 19;
            }
            frameCount3 = 0;
        }
    }

    /**
     * Draws the per-level score table once on its setup frame and then only copies the buffer.
     * Back shows menu 34, pops this screen and repaints the buffer with the background color.
     */
    private static void runScoreScreen() {
        frameCount3++;
        if ((buttonsPressed & 0x8000) != 0) {
            playSound(34);
            popState();
            redrawFlag = -1;
            backBuffer.setClip(0, 0, 208, 204);
            backBuffer.clipRect(0, 0, 208, 204);
            backBuffer.setColor(1856407);
            backBuffer.fillRect(0, 0, 208, 204);
            return;
        }
        if (frameCount3 == 1) {
            drawTitleCard(92, 99);
            bestScores[9] = 0;
            textFont.drawText(backBuffer, getString(2, 35), 14, 49, 20);
            textFont.drawText(backBuffer, getString(2, 36), 130, 49, 24);
            textFont.drawText(backBuffer, getString(2, 37), 193, 49, 24);
            // Levels reached add to the total in slot 9 and show their score; the others show text
            // 166. Rows are 13 pixels scaled by 204/320, with the multiply done first: level 3
            // gives 3*13*204/320 = 24, so y 89.
            for (int level = 0; level < 9; level++) {
                if (level < unlockedLevels) {
                    bestScores[9] += bestScores[level];
                    textFont.drawText(backBuffer, getString(2, 3 + level), 14, 65 + level * 13 * 204 / 320, 20);
                    textFont.drawText(backBuffer, "" + bestScores[level], 130, 65 + level * 13 * 204 / 320, 24);
                } else {
                    textFont.drawText(backBuffer, getString(2, 3 + level), 14, 65 + level * 13 * 204 / 320, 20);
                    textFont.drawText(backBuffer, getString(2, 166), 130, 65 + level * 13 * 204 / 320, 17);
                }
            }
            // slot 9 holds the lowest grade of all levels
            bestStars[9] = 3;
            for (int level = 0; level < 9; level++) {
                if (bestStars[level] < bestStars[9]) {
                    bestStars[9] = bestStars[level];
                }
            }
            textFont.drawText(backBuffer, getString(2, 171), 14, 148, 20);
            textFont.drawText(backBuffer, "" + bestScores[9], 130, 148, 24);
            backBuffer.setColor(6000848);
            backBuffer.drawLine(8, 57, 194, 57);
            backBuffer.drawLine(8, 145, 194, 145);
        }
        screenGraphics.drawImage(background, 0, 0, 20);
    }

    /**
     * Returns true after starting a resource load and switching to screen 36, with the caller's
     * screen saved in returnState. Load modes 5 and 6 are kept and every other mode is reset to 0.
     */
    private static boolean ensureStageLoaded() {
        if (cursorSprite2 == null) {
            unloadResources(true);
            clearLibraryCache();
            previousScreen = screenState;
            if (dialogStep != 6 && dialogStep != 5) {
                dialogStep = 0;
            }
            screenState = 36;
            return true;
        }
        return false;
    }

    private static void drawInfoText(int textId) {
        textFont.drawWrappedText(backBuffer, getString(2, textId), 13, 247, 188, 36);
        backBuffer.setColor(6000848);
        // The divider is drawn 10 pixels above the text block height measured by the wrapped draw,
        // counted up from y 252.
        backBuffer.drawLine(13, 252 - SpriteFont.lineHeight - 10, 195, 252 - SpriteFont.lineHeight - 10);
    }

    /**
     * Sets every collectible slot to 1 and refills the energy slots. Gems and stars are set only
     * for the first 7 entries, the same range totalItems counts.
     */
    private static void resetCollectibles() {
        for (int index = 0; index < 7; index++) {
            flagsB[index] = 1;
            flagsC[index] = 1;
        }
        for (int index = 0; index < mapFlags.length; index++) {
            mapFlags[index] = 1;
        }
        for (int index = 0; index < eventFlags.length; index++) {
            eventFlags[index] = 1;
        }
        for (int index = 0; index < flagsA.length; index++) {
            flagsA[index] = 1;
        }
        for (int index = 0; index < bitBuffer.length; index++) {
            if (3 == index % 3) {
                bitBuffer[index] = 0;
            } else {
                bitBuffer[index] = 40;
            }
        }
    }

    /**
     * Counts one level's gems, stars and bonus item; the level must be a valid index into all
     * three arrays.
     */
    private static int sumCounters(int level) {
        return flagsB[level] + flagsC[level] + flagsA[level];
    }

    /**
     * Sums gems and stars over the first 7 levels and every bonus item slot.
     */
    private static int totalCounters() {
        int total = 0;
        for (int level = 0; level < 7; level++) {
            total = total + flagsB[level] + flagsC[level];
        }
        for (int index = 0; index < flagsA.length; index++) {
            total += flagsA[index];
        }
        return total;
    }

    /**
     * Each 20 units of energy is worth one point, rounded down, and points already spent are
     * subtracted. For example, 10 items with 120 energy and 1 spent gives 10 + 6 - 1 = 15.
     */
    private static int computeRank() {
        return totalCounters() + sumPoints() / 20 - bonus;
    }

    /**
     * Adds the energy bytes as Java's signed values.
     */
    private static int sumPoints() {
        int total = 0;
        for (int index = 0; index < bitBuffer.length; index++) {
            total += bitBuffer[index];
        }
        return total;
    }


/*
 * Runs the menu-side screens of a game canvas whose state lives entirely in static fields shared
 * by every handler. A handler is chosen through screenState and counts its frames in frameCount3.
 * On frame 1 it composes static art into backBuffer; later frames copy background to
 * screenGraphics and overlay sprites and text, and setting frameCount3 back to 0 forces that
 * rebuild. startLoad stores the screen to return to in previousScreen and picks a loading, notice
 * or save state, whose handlers later restore screenState from it. drawInfoBar paints the bottom
 * status bar and the sliding black bands, calling updateKeyboard and drawCounters for the HUD
 * widgets.
 */

/** Main game canvas. */













	private static void updateUnlocks() {
		// map the cursor index onto the unlock slot 1..9
		int tmp = levelIndex < 2 ? levelIndex : levelIndex - 1;
		// Indices 1 and 2 both give slot 1, and 4 and 5 both give slot 3. For example, cursorIndex
		// 6 gives tmp 5 and slot 4, so case 3 compares scoreLimit with targetScore and may set
		// lockFlags[3]. cursorIndex 0 gives slot 0, falls to default and changes nothing.
		int unlockSlot = levelIndex >= 5 ? levelIndex - 2 : tmp;
		// solved stays -1 unless the slot's own condition holds; each case tests one stat of the
		// finished run, and several divide lastElapsedTime by 12 before comparing.
		int solved = -1; switch (unlockSlot - 1) {
			case 0: if (maxHealth >= 9) solved = unlockSlot; break;
			case 1: if (deathCount == 0) solved = unlockSlot; break;
			case 2: if (lastElapsedTime / 12 + penaltySeconds < 50) solved = unlockSlot; break;
			case 3: if (itemsTotal >= keys) solved = unlockSlot; break;
			case 4: if (lastElapsedTime / 12 < 180) solved = unlockSlot; break;
			case 5: if (deathCount == 0) solved = unlockSlot; break;
			case 6: if (lastElapsedTime / 12 < 150) solved = unlockSlot; break;
			case 7: if (lastElapsedTime - comboCount < 240) solved = unlockSlot; break;
			case 8: if (sfxEnabled) solved = unlockSlot; break;
			default: break;
		}
		if (solved != -1) {
			// Flags are only set here, never cleared, so meeting a condition again changes
			// nothing.
			bestStars[solved - 1] = 1;
		}
	}

	/**
	 * Prepares level-select state 46: creates the arrow and layer sprites, seeds both balance
	 * counters, and switches to text mode when the first level is affordable and not yet cleared.
	 */
	private static void setupStage() {
		enterMap(15);
		screenState = 46;
		backSprite = new Actor(10000, 0, fontTable[8]);
		backSprite.setAnimation(2);
		frontSprite = new Actor(10000, 0, fontTable[8]);
		frontSprite.setAnimation(5);
		moveLeftArrow = new Actor(-10000, 15, bannerImage);
		moveLeftArrow.setAnimation(10);
		moveRightArrow = new Actor(-10000, 15, bannerImage);
		moveRightArrow.setAnimation(11);
		locked = true;
		// The byte cast keeps only the low 8 bits, so quotients above 127 wrap negative. For
		// example, countB 60 and sumPoints 100 give 3 and 5.
		displayBalance = (byte)(countB / 20);
		targetBalance = (byte)(sumPoints() / 20);
		if (computeRank() >= levelCosts[0] && flags2[0] == 0) {
			menuMode = 1;
		}
	}

	/**
	 * Level-select screen: the selected level can be bought with the collected points.
	 * menuMode drives the text overlays shown before and after a purchase.
	 */
	private static void runLevelSelect() {
		// frameCount3 == 1 marks a rebuild frame; any branch below that needs the list repainted
		// sets it back to 0.
		frameCount3++;
		// Keeps the selection from the start of the frame, so a change made by the navigation code
		// is detected at the end and triggers a rebuild and sound 33.
		int scissorX = cursorPos;
		if (frameCount3 == 1) {
			lastPage = -1;
			if (menuMode == 1) {
				splitTextPages(2, 224, 165, 45);
				pageIndex = 0;
				frameCount3 = 1;
			} else if (menuMode == 3) {
				splitTextPages(2, 225, 165, 45);
				pageIndex = 0;
				frameCount3 = 1;
			}
			// -1 sets every bit, so every redrawFlag test sees a pending redraw.
			redrawFlag = -1;
			backBuffer.setClip(0, 0, 208, 204);
			backBuffer.clipRect(0, 0, 208, 204);
			backBuffer.setColor(1856407);
			backBuffer.fillRect(0, 0, 208, 204);
			if (cursorPos == 1) {
				visibleRow = 1;
			}
			bannerImage.drawFrame(backBuffer, 93, 104, 80, 0, 0, 0);
			bannerImage.drawFrame(backBuffer, 94, 104, 163, 0, 0, 0);
			if (menuMode <= 0) {
				// Entries 1..length-3 of currentMapData are the selectable levels; the entry at
				// length-2 goes to drawSlots.
				drawSlots(backBuffer, currentMapData[currentMapData.length - 2], 99);
			}
			// i counts drawn rows, so rows land at y 33, 54 and 75 in level order, and a skipped
			// neighbour leaves no gap.
			int i = 1;
			for (int i2 = 1; i2 <= currentMapData.length - 3; i2++) {
				cursorY = i2;
				if (i2 == cursorPos) {
					bannerImage.drawFrame(backBuffer, 92, 104, 12 + (i * 21), 0, 0, 0);
					// A selected level that is uncleared and unlocked gets image 96 plus the
					// fontTable[8] glyph; a cleared one gets 95 and 97; a locked one gets 95 and
					// 98.
					if (flags2[cursorPos - 1] == 0 && !isItemSpecial(cursorPos - 1)) {
						bannerImage.drawFrame(backBuffer, 96, iconX, iconY, 0, 0, 0);
					} else {
						bannerImage.drawFrame(backBuffer, 95, iconX, iconY, 0, 0, 0);
					}
					if (flags2[cursorPos - 1] == 0 && !isItemSpecial(cursorPos - 1)) {
						fontTable[8].drawFrame(backBuffer, 0, iconX, iconY, 0, 0, 0);
					} else if (!isItemSpecial(cursorPos - 1)) {
						bannerImage.drawFrame(backBuffer, 97, iconX, iconY, 0, 0, 0);
					} else {
						bannerImage.drawFrame(backBuffer, 98, iconX, iconY, 0, 0, 0);
					}
					i++;
				} else {
					int i3;
					// visibleRow (1..3) is the selected row's position, which decides the
					// neighbours shown: row 1 shows the next two, row 2 one on each side, and row
					// 3 the previous two. For example, selectedLevel 4 with visibleRow 2 draws
					// levels 3, 4 and 5.
					if ((i2 == cursorPos - 1 && visibleRow >= 2) || ((i2 == cursorPos - 2 && visibleRow >= 3) || ((i2 == cursorPos + 1 && visibleRow < 3) || (i2 == cursorPos + 2 && visibleRow < 2)))) {
						// Neighbours with bit 131072 in their map entry are not drawn and take no
						// row.
						if (((131072 & (i3 = currentMapData[i2])) == 0)) {
							bannerImage.drawFrame(backBuffer, 91, 104, 12 + (i * 21), 0, 0, 0);
							bannerImage.drawFrame(backBuffer, 95, iconX, iconY, 0, 0, 0);
							if (flags2[i2 - 1] == 0) {
								bannerImage.drawFrame(backBuffer, 98, iconX, iconY, 0, 0, 0);
							} else {
								bannerImage.drawFrame(backBuffer, 97, iconX, iconY, 0, 0, 0);
							}
							i++;
						}
					}
				}
			}
			frameDrawn = false;
		}
		if (cursorX > 0 && menuMode <= 0) {
			// Navigation skips every entry with any bit of 196608 set and wraps at either end; at
			// least one entry must lack those bits, or the loop never ends.
			if (((buttonsPressed & 1028) != 0) && cursorPos > 1) {
				do {
					cursorPos--;
					if (cursorPos <= 0) {
						cursorPos = currentMapData.length - 3;
					}
				} while ((196608 & currentMapData[cursorPos]) != 0);
				// visibleRow follows the cursor but is clamped to 1..3, so the list scrolls once
				// the cursor sits in the top or bottom row.
				visibleRow--;
				if (visibleRow < 1) {
					visibleRow = 1;
				}
			} else if (((buttonsPressed & 2304) != 0) && cursorPos < currentMapData.length - 3) {
				do {
					cursorPos++;
					if (cursorPos > currentMapData.length - 3) {
						cursorPos = 1;
					}
				} while ((196608 & currentMapData[cursorPos]) != 0);
				visibleRow++;
				if (visibleRow > 3) {
					visibleRow = 3;
				}
			}
		}
		if (!frameDrawn) {
			// Anchor 20 is Graphics.TOP | LEFT, so background is copied with its corner at the
			// origin.
			screenGraphics.drawImage(background, 0, 0, 20);
			if (fontTable[8] != null) {
				fontTable[8].drawFrame(screenGraphics, 0, 119, 109, 0, 0, 0);
				fontTable[8].drawFrame(screenGraphics, 26, 159, 109, 0, 0, 0);
			}
			if (menuMode <= 0) {
				if (cursorSprite != null) {
					cursorSprite.posY = 40960;
					cursorSprite.drawAt(screenGraphics, true);
				}
				if (helpPanel != null) {
					helpPanel.drawAt(screenGraphics, true);
				}
				if (creditsButton != null) {
					creditsButton.drawAt(screenGraphics, true);
				}
			}
			screenGraphics.setClip(0, 0, 208, 204);
			screenGraphics.clipRect(0, 0, 208, 204);
			if (moveLeftArrow != null && menuMode <= 0 && cursorPos > 1) {
				moveLeftArrow.drawAt(screenGraphics, true);
			}
			if (moveRightArrow != null && menuMode <= 0 && cursorPos < currentMapData.length - 3) {
				moveRightArrow.drawAt(screenGraphics, true);
			}
			if (!isItemSpecial(cursorPos - 1)) {
				bannerImage.drawFrame(screenGraphics, 99, 104, 163, 0, 0, 0);
			}
			drawHud();
		}
		// Each press that matches the next cheatSequence mask advances cheatIndex, and any other
		// press restarts it. Completion resets the counters, snaps the balance and rounds countB
		// down to a multiple of 20: sumPoints 87 gives 80.
		if ((buttonsPressed & cheatSequence[cheatIndex]) != 0 && cheatEnabled) {
			cheatIndex++;
			if (cheatIndex == cheatSequence.length) {
				resetCollectibles();
				frameCount3 = 0;
				cheatIndex = 0;
				displayBalance = targetBalance;
				countB = sumPoints();
				countB -= countB % 20;
			}
		} else if (buttonsPressed != 0) {
			cheatIndex = 0;
		}
		if (menuMode > 0) {
			// In modes 1 and 3, a press first jumps currentLine to the last line, animCount, and
			// the next press steps past it. Mode 1 turns into 2 as soon as the last line is
			// reached and clears the bottom band of backBuffer; mode 3 returns to browsing with a
			// rebuild.
			if ((idleTicks == 65536 || (buttonsPressed & 65536) != 0 || ((buttonsPressed & 16416) != 0 && menuMode != 2)) && menuMode != 2) {
				pageIndex = pageIndex < lastPage ? lastPage : pageIndex + 1;
				idleTicks = -1;
				blinkTick = 0;
				if (pageIndex > lastPage) {
					pageIndex = lastPage;
					if (menuMode == 3) {
						menuMode = 0;
						frameCount3 = 0;
					}
				}
				if (pageIndex == lastPage && menuMode == 1) {
					menuMode++;
					backBuffer.setColor(-16777216);
					backBuffer.fillRect(0, 153, 208, 51);
				}
			} else if ((buttonsPressed & 16416) != 0 && menuMode == 2) {
				// Buying marks the level cleared and adds its cost to bonus, which drawHud
				// subtracts from the shown total, then saves.
				frameCount3 = 0;
				flags2[cursorPos - 1] = 1;
				bonus += levelCosts[cursorPos - 1];
				menuMode++;
				playSound(6);
				syncRecordStore(true);
			}
		} else if (idleTicks == 32768 || (buttonsPressed & 32768) != 0) {
			if (blinkTick == 0) {
				actionType = 2;
			}
			if (blinkTick >= 1) {
				moveLeftArrow = null;
				moveRightArrow = null;
				backSprite = null;
				frontSprite = null;
				cursorSprite = null;
				helpPanel = null;
				creditsButton = null;
				blinkTick = 0;
				popState();
				redrawFlag = -1;
				idleTicks = -1;
				menuMode = 0;
				playSound(18);
				frameDrawn = false;
				return;
			}
			blinkTick++;
			idleTicks = 32768;
		} else if ((buttonsPressed & 16416) != 0 && flags2[cursorPos - 1] == 0 && computeRank() >= levelCosts[cursorPos - 1] && !isItemSpecial(cursorPos - 1) && displayBalance >= targetBalance) {
			frameCount3 = 0;
			flags2[cursorPos - 1] = 1;
			bonus += levelCosts[cursorPos - 1];
			playSound(6);
			syncRecordStore(true);
		} else if ((buttonsPressed & 16416) != 0 && displayBalance < targetBalance) {
			displayBalance = targetBalance;
			countB = sumPoints();
			countB -= countB % 20;
		} else if (scissorX != cursorPos) {
			frameCount3 = 0;
			playSound(33);
		}
		if (!frameDrawn) {
			if (blinkTick > 0) {
				if (menuMode <= 0) {
					drawSlots(screenGraphics, currentMapData[currentMapData.length - 2], locked ? 87 : 88);
				} else {
					drawSlots(screenGraphics, 99, menuMode == 2 ? 99 : 95);
				}
			}
			if (lastPage > -1 && menuMode > 0) {
				showMessage(128, textPages[pageIndex]);
			}
		}
		frameDrawn = true;
	}

	/** A level stays locked while its prerequisite level hasn't been cleared. */
	private static boolean isItemSpecial(int i) {
		// nextLevelIndex[i] names the level whose clearedFlags entry must be 1, and a negative
		// value means no prerequisite. For example, nextLevelIndex[3] = 2 keeps index 3 locked
		// until clearedFlags[2] is 1.
		int i2;
		if ((i2 = weaponSlots[i]) < 0) {
			return false;
		}
		if (flags2[i2] != 1) {
			return true;
		}
		return false;
	}

	private static void showMessage(int i, String text) {
		// Built once with the first call's i; later calls reuse it and only update alpha, so 128
		// gives 32768.
		if (markerD == null) {
			markerD = new Actor(185, i, fontTable[5]);
			markerD.setAnimation(2);
		}
		markerD.posY = i << 8;
		bannerImage.drawFrame(screenGraphics, 112, 104, i, 0, 0, 0);
		markerD.drawLabel(screenGraphics, text);
	}

	private static void drawHud() {
		// Splits sumPoints() into whole units of 20 and a remainder. For example, sumPoints 87,
		// totalCounters 3 and bonus 2 show X5 and X7; the first value is clamped at 0. The local
		// pendingEvent2 hides the static field of that name.
		int computeRank = sumPoints();
		int computeRank2 = totalCounters() + (computeRank / 20) - bonus;
		int pendingEvent2 = computeRank % 20;
		textFont.drawText(screenGraphics, new StringBuffer().append("X").append(computeRank2 < 0 ? 0 : computeRank2).toString(), nIntroStep, hudY, 6);
		textFont.drawText(screenGraphics, new StringBuffer().append("X").append(pendingEvent2).toString(), hudX2, hudY, 6);
	}

	private static void showDialog(String i, long i2, int nextStateId) {
		loadingText = i;
		loadTimeout = i2;
		loadStart = -1;
		previousScreen = nextStateId;
		frameCount3 = 0;
		// Negative timeouts act as sentinels: -2 selects state 49, -3 selects state 50 (which
		// runSaveScreen checks on dismiss), and other negatives select 21. A non-negative timeout
		// selects 20 with redrawFlag 1, the bit runLoadScreen redraws on every frame.
		if (loadTimeout == -2) {
			screenState = 49;
			redrawFlag = -1;
			return;
		}
		if (loadTimeout == -3) {
			screenState = 50;
			redrawFlag = -1;
			return;
		}
		if (loadTimeout < 0) {
			screenState = 21;
			redrawFlag = -1;
			return;
		}
		screenState = 20;
		redrawFlag = 1;
	}

	private static void runLoadScreen() {
		// Bit 2 asks for a single drawScreen call and is cleared at once; bit 1 stays set and
		// redraws on every frame.
		if ((redrawFlag & 2) != 0) {
			redrawFlag &= -3;
			drawScreen(true, frameCount3);
		}
		// loadStart < 0 marks the first frame: the screen is blanked here, and the start time is
		// stamped below.
		if (loadStart < 0) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 208, 204);
		}
		if ((redrawFlag & 1) != 0) {
			drawScreen(true, frameCount3);
		}
		long currentTimeMillis = System.currentTimeMillis();
		if (loadStart < 0) {
			loadStart = currentTimeMillis;
		}
		// Returns to previousScreen on a key press once 1000 ms have passed, or when loadTimeout
		// ms have elapsed; with timeout 3000, a key at 1500 ms leaves at once. A negative timeout
		// passes the elapsed test immediately.
		if (((buttonsPressed != 0 && currentTimeMillis - loadStart >= 1000) || currentTimeMillis - loadStart >= loadTimeout)) {
			screenState = previousScreen;
			redrawFlag = -1;
		}
	}

	private static void runNoticeScreen() {
		// Frame 1 composes the notice into backBuffer; later frames repaint background only while
		// redrawFlag is nonzero.
		frameCount3++;
		if (frameCount3 == 1) {
			backBuffer.setClip(0, 0, 208, 204);
			backBuffer.clipRect(0, 0, 208, 204);
			drawTitleCard(99, 95);
			bannerSprite.currentPalette = 0;
			bannerSprite.drawWrappedText(backBuffer, loadingText, 104, 102, 188, 3);
			drawSlots(backBuffer, 99, 95);
			screenGraphics.drawImage(background, 0, 0, 20);
		}
		if (redrawFlag != 0) {
			screenGraphics.drawImage(background, 0, 0, 20);
			redrawFlag = 0;
		}
		// 81952 equals 65536 | 16416, the union of two masks tested on level select.
		if ((buttonsPressed & 81952) != 0) {
			screenState = previousScreen;
			redrawFlag = -1;
			frameCount3 = 0;
			playSound(34);
		}
	}

	private static void runSaveScreen() {
		frameCount3++;
		if (frameCount3 == 1) {
			backBuffer.setClip(0, 0, 208, 204);
			backBuffer.clipRect(0, 0, 208, 204);
			drawTitleCard(99, 95);
			drawSlots(backBuffer, 99, 95);
			playSound(0);
			frameCount3++;
		}
		screenGraphics.drawImage(background, 0, 0, 20);
		screenGraphics.setClip(0, 70, 208, 104);
		screenGraphics.clipRect(0, 70, 208, 104);
		screenGraphics.setClip(0, 0, 208, 204);
		screenGraphics.clipRect(0, 0, 208, 204);
		if ((buttonsPressed & 81952) != 0) {
			redrawFlag = -1;
			frameCount3 = 0;
			// Screen sprites survive only when returning to state 48.
			if (previousScreen != 48) {
				backSprite = null;
				frontSprite = null;
				cursorSprite = null;
				helpPanel = null;
				creditsButton = null;
				extraSprite = null;
			}
			// On dismiss, state 50 pops state; if Extras.hasSlotOne() returns true, it switches to
			// 47 and parses getString(2, 207) with Integer.parseInt, which throws
			// NumberFormatException on non-numeric text.
			if (screenState == 50) {
				playSound(34);
				screenState = 6;
				popState();
				if (Extras.hasSlotOne()) {
					screenState = 47;
					String readRecord = getString(2, 207);
					int i = 0;
					int parseInt = Integer.parseInt(readRecord);
					stopSound();
					if (parseInt >= 0) {
						unloadResources(true);
						Extras.startRecord(getString(2, 216), 0);
					}
				}
			} else {
				screenState = previousScreen;
			}
		}
		screenGraphics.setClip(0, 70, 208, 104);
		screenGraphics.clipRect(0, 70, 208, 104);
		screenGraphics.setClip(0, 0, 208, 204);
		screenGraphics.clipRect(0, 0, 208, 204);
	}

	public static void requestRedraw() {
		// drawInfoBar reads animationStep -1 as no top banner, and it clears cursorRow again after
		// each HUD pass.
		animationStep = -1;
		focusIndex |= 65535;
	}

	private static void drawInfoBar() {
		screenGraphics.setClip(0, 0, 208, 204);
		screenGraphics.clipRect(0, 0, 208, 204);
		// cameraMode steps through 1 (bands grow each call until cursorCol reaches 4), 2 (held), 3
		// (bands shrink to 0, then event counters reset) and 0 (no bands).
		if (cameraMode != 0) {
			if (cameraMode == 1) {
				cursorCol++;
				if (cursorCol >= 4) {
					cameraMode = 2;
				}
			}
			if (cameraMode == 3) {
				cursorCol--;
				if (cursorCol <= 0) {
					cameraMode = 0;
					waitTicks = 0;
					opCount = 0;
					portraitIndex = 0;
				}
				focusIndex |= -65536;
			}
			if (cursorCol > 0) {
				// Bands are cursorCol * 8 pixels high: the bottom one ends at y 170 and the top
				// one starts at y 0. While a banner is up, the top height loses 56 and starts at y
				// 56; for cursorCol 4 that gives -24, so no top band is drawn.
				int i2 = cursorCol * 8;
				int i3 = 0;
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 170 - i2, 208, i2);
				if (animationStep != -1) {
					i2 -= 56;
					i3 = 56;
				}
				if (i2 > 0) {
					screenGraphics.fillRect(0, i3, 208, i2);
				}
			}
		}
		// Bit 1 requests a status bar repaint; dirtyFlags is cleared afterwards even when
		// inputField.kind is not 18954 and nothing is drawn.
		if ((dirtyFlags & 1) != 0) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 170, 208, 34);
			// Shifts HUD items 5 pixels right when musicEnabled is false.
			hudBottom = musicEnabled ? 0 : 5;
			if (player.typeId == 18954) {
				animTimer--;
				int i4 = 0;
				// Remembers the stats[5] value last seen, starting from any negative value, so the
				// keyboard frame is refreshed when that value changes.
				if (checkpointIndex < 0) {
					checkpointIndex = player.params[5];
					updateKeyboard(checkpointIndex);
				} else if (checkpointIndex != player.params[5]) {
					updateKeyboard(checkpointIndex);
					checkpointIndex = player.params[5];
				}
				if (player.params[5] == 32) {
					updateKeyboard(player.params[5]);
				} else if (player.params[5] == 8) {
					updateKeyboard(player.params[5]);
					i4 = player.params[35];
				}
				if (!player.dying) {
					fontTable[4].drawFrame(screenGraphics, 0, 0, 194, 0, 0, 0);
					keyboardWidget.drawAt(screenGraphics, true);
				} else {
					fontTable[4].drawFrame(screenGraphics, 5, 0, 194, 0, 0, 0);
				}
				if (player.params[5] != 64) {
					if (player.params[5] != 32 && flags2[10] != 1) {
						if (i4 < 0) {
							i4 = 0;
						}
						textFont.drawText(screenGraphics, new StringBuffer().append("").append(i4).toString(), 186, 189, 36);
					} else {
						textFont.drawText(screenGraphics, "\u00fb", 186, 189, 36);
					}
				}
				fontTable[4].drawFrame(screenGraphics, 4, 10, 202, 1, 0, 0);
				int clipX = screenGraphics.getClipX();
				int clipY = screenGraphics.getClipY();
				int clipWidth = screenGraphics.getClipWidth();
				int clipHeight = screenGraphics.getClipHeight();
				// red is the bar width in 8.8 fixed point, at 17664 / coinCount2 per energy unit:
				// coinCount2 100 and energy 50 give 176 * 50 = 8800, or 34 pixels after >> 8.
				// coinCount2 must be nonzero. red2 is energy as a percentage.
				int red = (17664 / buildTileCache) * player.waitTimer;
				int red2 = (player.waitTimer * 100) / buildTileCache;
				if (resultIndex >= 12) {
					dirtyFlag = player.waitTimer;
				} else if (resultIndex == 0) {
					dirtyFlag = (17664 / buildTileCache) * (player.waitTimer - dirtyFlag);
				}
				// Any nonzero energy shows at least 1280 >> 8 = 5 pixels.
				if (red == 0 && player.waitTimer != 0) {
					red = 1280;
				}
				// Narrowing the clip to hudBottom plus the bar width makes frame 3 draw only the
				// filled part.
				screenGraphics.setClip(0, 0, 0 + hudBottom + (red >> 8), 204);
				screenGraphics.clipRect(0, 0, 0 + hudBottom + (red >> 8), 204);
				if (cameraMode == 0 && gateCount == 0) {
					fontTable[4].drawFrame(screenGraphics, 3, 0, 194, 0, 0, 0);
				}
				screenGraphics.setClip(0, 0, 208, 204);
				screenGraphics.clipRect(0, 0, 208, 204);
				if (bestTime != 3) {
					drawCounters();
				}
				if (cameraIndex < 12) {
					bonusTimer++;
					cameraIndex++;
				}
				if (resultIndex < 12) {
					resultIndex++;
				}
				// At or below 30 percent energy, cameraIndex alternates between 0 and 1 at frame
				// end instead of rising to 12.
				if (red2 <= 30 && cameraIndex >= 2) {
					cameraIndex = 0;
				}
				// Restores the clip saved before the bar, so later drawing keeps the caller's
				// clip.
				screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
				screenGraphics.clipRect(clipX, clipY, clipWidth, clipHeight);
				stageTime++;
				if (animationStep != -1) {
					if ((focusIndex & 1) != 0) {
						screenGraphics.setColor(2826511);
						screenGraphics.fillRect(0, 0, 208, 56);
						screenGraphics.setColor(6112796);
						screenGraphics.drawLine(0, 54, 208, 54);
						screenGraphics.setColor(0);
						screenGraphics.drawLine(0, 55, 208, 55);
						// Non-negative steps read getString(3, animationStep); negative steps
						// other than -1 read getString(2, -animationStep).
						if (animationStep >= 0) {
							textFont.drawWrappedText(screenGraphics, getString(3, animationStep), 48, 28, 156, 6);
						} else {
							textFont.drawWrappedText(screenGraphics, getString(2, -animationStep), 48, 28, 156, 6);
						}
					}
				}
				focusIndex = 0;
			}
			dirtyFlags = 0;
		}
	}

	private static void updateKeyboard(int i) {
		// Built once on first use; later calls only change its frame through mapKeyCode.
		if (keyboardWidget == null) {
			int[] iArr = new int[0];
			keyboardWidget = new Actor(95, 4, 152, 196, iArr);
		}
		keyboardWidget.setAnimation(mapKeyCode(i));
	}

	private static int mapKeyCode(int i) {
		// Maps 32 to frame 3, 8 to frame 2, 64 to frame 50 and every other value to 0.
		if (i == 32) {
			return 3;
		}
		if (i == 8) {
			return 2;
		}
		if (i == 64) {
			return 50;
		}
		return 0;
	}

	private static void drawCounters() {
		// Both widgets are built once with the hudBottom of that moment, so later changes to
		// hudBottom move the text but not the widgets.
		if (counterWidgetA == null) {
			int[] iArr = new int[0];
			counterWidgetA = new Actor(95, 8, 61 + hudBottom, 194, iArr);
			counterWidgetA.facing = 1;
			counterWidgetA.setAnimation(7);
			counterWidgetB = new Actor(95, 4, 0 + hudBottom, 194, iArr);
			counterWidgetB.facing = 1;
			counterWidgetB.setAnimation(72);
		}
		if (counterWidgetA != null) {
			counterWidgetA.drawAt(screenGraphics, true);
		}
		bannerSprite.currentPalette = 0;
		textFont.drawText(screenGraphics, "X", 16 + hudBottom, 179, 10);
		// Uses the same slot mapping as updateUnlocks. costTable holds three byte entries per
		// slot, picked by pageIndex (drawInfoBar skips this method when pageIndex is 3), so
		// cursorIndex 6 with pageIndex 1 reads costTable[13].
		int i = levelIndex < 2 ? levelIndex : levelIndex - 1;
		// Shows ammo2 minus deathCount, which goes negative once deaths exceed ammo2.
		bannerSprite.drawText(screenGraphics, new StringBuffer().append("").append(currentIndex - deathCount).toString(), 16 + hudBottom, 179, 6);
		textFont.drawText(screenGraphics, "X", 74 + hudBottom, 194, 10);
		int i2 = levelIndex >= 5 ? levelIndex - 2 : i;
		int i3 = bitBuffer[(i2 * 3) + bestTime];
		bannerSprite.drawText(screenGraphics, new StringBuffer().append("").append(i3 + attemptBonus).toString(), 74 + hudBottom, 194, 6);
	}



/*
 * Holds the game's shared state in static fields and renders one frame of the world: a five-layer
 * tile map and several object groups, seen through a scrolling camera kept in 8-bit fixed point.
 * paintWorld moves the camera (cancelWidget's position) toward its goal, clamps it to the map and
 * sets the clip. It then refreshes visibility flags, scrolls the background and draws objects in a
 * fixed back-to-front order. addObject files each Actor into a general list and into lists by
 * type. removeObject only flags an object, so drawing and slot reuse must check the removal bit.
 * syncRecordStore saves or restores progress as one record, and its write and read sequences must
 * stay in step.
 */



























































































































	/**
	 * Draws one tile of one of the two frame maps; the attr argument picks the map by reference
	 * identity, not by content, so callers must pass frameBytes or frame2Bytes itself.
	 */
	private static void drawCell(Graphics g, int j, int x, int y,
			byte attr[], int maxIndex) {

		// Unlike drawLayerTile, maxIndex is inclusive here.
		if (j < 0 || j > maxIndex) {
			return;
		}

		short tile;
		byte flag;

		if (attr == frameBytes) {
			// The cell byte is masked with 0xFF so values 128 to 255 index the tile table instead
			// of going negative.
			tile = collisionMap[frameBytes[j] & 0xFF];
			flag = frameFlags[j];
		} else {
			tile = entityMap[frame2Bytes[j] & 0xFF];
			flag = frame2Flags[j];
		}

		if (tile < 0 || tile == 65535) {
			return;
		}

		if (attr == frameBytes) {
			// flipped tiles are drawn shifted by one tile size
			if ((flag & 1) != 0) {
				x += 16;
			}

			// Bit 2 shifts the same way vertically; with both bits set the tile lands one tile
			// right and one tile down.
			if ((flag & 2) != 0) {
				y += 16;
			}

			baseLayer.drawFrame(g, tile, x, y, flag, 0, 0);
			return;
		}

		if (attr == frame2Bytes) {
			// The second frame map is skipped entirely while its sprite sheet is not loaded.
			if (buttonSprite == null) {
				return;
			}

			if ((flag & 1) != 0) {
				x += 16;
			}

			if ((flag & 2) != 0) {
				y += 16;
			}

			buttonSprite.drawFrame(g, tile, x, y, flag, 0, 0);
		}
	}

	/**
	 * Draws one cell of a map layer: the cell's byte, masked to 0..255, selects an entry of
	 * tileMap, and a negative entry means an empty cell. Here maxIndex is an exclusive bound on
	 * the cell index.
	 */
	private static void drawLayerTile(Graphics g, int j, int x, int y,
			byte attr[], int maxIndex, short tileMap[], SpriteFont layer) {
		if (j < 0 || j >= maxIndex) {
			return;
		}

		short tile;

		if ((tile = tileMap[attr[j] & 0xFF]) < 0 || tile == 65535) {
			return;
		}

		layer.drawFrame(g, tile, x, y, 0, 0, 0);
	}

	/**
	 * Draws all five map layers in order 0 to 4, so higher layers paint over lower ones. For
	 * cameraX 37 the origin moves left by 37 % 16 = 5 pixels, startTileX is 2 and cols is (37 +
	 * 207) / 16 - 2 = 13, so 14 columns are drawn to cover the 208-pixel width plus the 5-pixel
	 * offset.
	 */
	private static void drawMap(Graphics g, int x, int y, int cameraX,
			int cameraY) {
		x = x - cameraX % 16;
		y = y - cameraY % 16;

		int startTileX = cameraX / 16;
		int startTileY = cameraY / 16;
		int cols = (cameraX + 208 - 1) / 16 - startTileX;
		int rows = (cameraY + 170 - 1) / 16 - startTileY;

		for (int layer = 0; layer < 5; layer++) {
			for (int row = 0; row <= rows; row++) {
				// k is the row-major cell index and runs through the row one cell at a time; each
				// layer uses its own width, so layers of different sizes share the same camera.
				int k = startTileX + (startTileY + row) * layerWidths[layer];

				int tileY = y + row * 16;

				for (int col = 0; col <= cols; col++) {
					drawLayerTile(g, k, x + col * 16, tileY,
							layerAttrMaps[layer], layerFlags[layer],
							layerTileMaps[layer], hudSprites[layer]);

					k++;
				}
			}
		}
	}

	/**
	 * Derives the clip rectangle from the HUD state: i is the top edge and limitY the height.
	 */
	private static void setupViewport() {
		int i = 0;

		int limitY = 170;

		if (autoMode && scriptMode == 0) {
			// In auto mode with no pending HUD change the view shrinks to a band starting 49
			// pixels down and 112 pixels tall.
			i = 49;
			limitY = 112;
		}

		if (visibleChars != -1 && i < 56) {
			// Pushes the top edge down to 56 and shortens the height by the same amount: from the
			// full screen, 170 becomes 114; from the auto band, 112 becomes 105.
			limitY = limitY + i - 56;
			i = 56;
		}

		if (pageIndex > 0) {
			if (clipY < pageIndex * 8) {
				clipY = pageIndex * 8;
			}

			if (clipY + clipH > 170 - pageIndex * 8) {
				clipH = 170 - pageIndex * 8 - clipY;
			}
		}

		clipX = 0;
		clipY = i;
		clipW = 208;
		clipH = limitY;
	}

	private static void paintScene() {
		paintWorld(screenGraphics);
	}

	/**
	 * World size in pixels comes from the map's cell counts at 16 pixels per cell. The camera
	 * position is stored negated, so it ranges from minX up to 0. For example, cellX 20 gives
	 * worldW 320 and minX = -((320 - 208) << 8) = -28672.
	 */
	private static void paintWorld(Graphics g) {
		int screenW = 208;
		int screenH = 170;

		int worldW = FrameSizeX * 16;
		int worldH = mapHeight * 16;

		// camera coordinates are 8-bit fixed point
		int minX = -(worldW - screenW << 8);
		int minY = -(worldH - screenH << 8);
		int maxX = 0;

		int maxY = 0;

		// Three camera modes: auto mode snaps to a fixed target; recentering halves the distance
		// to the goal each frame; otherwise the camera moves one sixth of the way toward the goal
		// each frame.
		if (autoMode) {
			cancelWidget.posX = scriptCameraX;
			cancelWidget.posY = scriptCameraY;
		} else if (recentering) {
			updateCamera();

			cancelWidget.posX = cancelWidget.posX + cameraX >> 1;
			cancelWidget.posY = cancelWidget.posY + cameraY >> 1;

			// Within 5 whole pixels of the goal the camera snaps onto it, so the halving step
			// finishes instead of creeping by shrinking fractions.
			if (cancelWidget.posX >> 8 >= (cameraX >> 8) - 5
					&& cancelWidget.posX >> 8 <= (cameraX >> 8) + 5) {
				cancelWidget.posX = cameraX;
			}

			if (cancelWidget.posY >> 8 >= (cameraY >> 8) - 5
					&& cancelWidget.posY >> 8 <= (cameraY >> 8) + 5) {
				cancelWidget.posY = cameraY;
			}

			// Recentering ends only once both axes sit on the goal at pixel precision.
			if (cancelWidget.posX >> 8 == cameraX >> 8
					&& cancelWidget.posY >> 8 == cameraY >> 8) {
				recentering = false;
			}

		} else {
			cancelWidget.posX = (5 * cancelWidget.posX + cameraX) / 6;
			cancelWidget.posY = (5 * cancelWidget.posY + cameraY) / 6;
		}

		cancelWidget.posX = cancelWidget.posX;
		// Clearing the low 8 bits rounds the fixed-point position down to a whole pixel, so the
		// map and sprites never draw at fractional offsets.
		cancelWidget.posX &= ~0xff;
		cancelWidget.posX = cancelWidget.posX;

		cancelWidget.posY = cancelWidget.posY;
		cancelWidget.posY &= ~0xff;
		cancelWidget.posY = cancelWidget.posY;

		cancelWidget.posX = cancelWidget.posX;
		cancelWidget.posX &= ~0xff;
		cancelWidget.posX = cancelWidget.posX;

		cancelWidget.posY = cancelWidget.posY;
		cancelWidget.posY &= ~0xff;
		cancelWidget.posY = cancelWidget.posY;

		int alignedX = minX & ~0xff;
		int alignedY = minY & ~0xff;

		// Clamping keeps the view inside the map: 0 is the left or top edge and the aligned
		// minimum is the far edge.
		if (cancelWidget.posX > maxX) {
			cancelWidget.posX = maxX;
		}

		if (cancelWidget.posX < alignedX) {
			cancelWidget.posX = alignedX;
		}

		if (cancelWidget.posY > maxY) {
			cancelWidget.posY = maxY;
		}

		if (cancelWidget.posY < alignedY) {
			cancelWidget.posY = alignedY;
		}

		setupViewport();

		// The visible rectangle in fixed point, with 53248 = 208 << 8 and 43520 = 170 << 8, the
		// screen size.
		cancelWidget.bounds[0] = -cancelWidget.posX;
		cancelWidget.bounds[1] = -cancelWidget.posY;
		cancelWidget.bounds[2] = -cancelWidget.posX + 53248;
		cancelWidget.bounds[3] = -cancelWidget.posY + 43520;

		// A box of 208 pixels either side of the hero horizontally and 85 pixels (21760 = 85 << 8)
		// either side vertically.
		cancelWidget.params[0] = player.posX - 53248;
		cancelWidget.params[1] = player.posY - 21760;
		cancelWidget.params[2] = player.posX + 53248;
		cancelWidget.params[3] = player.posY + 21760;

		scrollChanged = cancelWidget.posX >> 8 != -dragStartX
				|| cancelWidget.posY >> 8 != -dragStartY;
		try {
			Actor o;
			// Groups A and B get fresh visibility flags only when the view has scrolled, while
			// group C is refreshed every frame.
			if (scrollChanged) {
				for (int j = 0; j < spawnGroup0Size; j++) {
					o = j <= actorGroupA.length ? actorGroupA[j] : null;
					if (o != null) {
						o.checkPlayerCollision();
					}
				}
			}

			if (scrollChanged) {
				for (int i = 0; i < 48; i++) {
					o = i <= actorGroupB.length ? actorGroupB[i] : null;
					if (o != null) {
						o.checkPlayerCollision();
					}
				}
			}

			for (int j = 0; j < actorCount; j++) {
				o = j <= actors.length ? actors[j] : null;
				if (o != null) {
					o.checkPlayerCollision();
				}
			}
		} catch (Exception ex) {
			System.out.println("Update Visibility Flags");
			ex.printStackTrace();
		}

		try {

			// bonusCount, also in fixed point, adds a vertical offset to the background scroll.
			scrollTo(-(cancelWidget.posX >> 8),
					-(cancelWidget.posY >> 8) - (bonusCount >> 8));
			drawBackground();

		} catch (Exception _ex) {
			System.out.println("CDB");
			_ex.printStackTrace();
		}

		g.setClip(clipX, clipY, clipW, clipH);
		g.clipRect(clipX, clipY, clipW, clipH);
		// While flashCounter counts down, the clip area is filled white and no objects are drawn;
		// each painted frame uses up one count.
		if (flashCounter > 0) {
			flashCounter--;

			g.setColor(0xffffff);
			g.fillRect(clipX, clipY, clipW, clipH);
			return;
		}

		try {

			for (int j = 0; j < spawnGroup0Size; j++) {
				Actor o = actorGroupA[j];
				if (o.hasFlag(4)) {
					o.paint(g);
				}
			}

			for (int i = 0; i < 48; i++) {
				Actor o = actorGroupB[i];
				// Bit 0x80000000 forces drawing regardless of visibility; group B is hidden
				// altogether in auto mode.
				if (o != null
						&& (((o.flags & 0x80000000) != 0 || o.hasFlag(4))) && !autoMode) {
					o.paint(g);
				}
			}

			for (int j = 0; j < spawnGroup13Size; j++) {
				Actor o = actorGroupN[j];
				if (o != null) {

					// 0x80000: object is marked for removal
					if ((o.flags & 0x80000) != 0) {
						// The slot is cleared, but the object is still drawn this one last frame.
						actorGroupN[j] = null;
					}

					if (((o.flags & 0x80000000) != 0 || o.hasFlag(4))) {
						o.paint(g);
					}
				}
			}

			// an object of type 96 is drawn last, after the hero
			int lastIndex = -1;

			// The loop runs downward, so lastIndex ends on the lowest index holding a visible
			// type-96 object.
			for (int j = actorCount - 1; j >= 0; j--) {
				Actor o = actors[j];
				// Objects flagged for removal keep their slots until addObject reuses them, so
				// they must be skipped here.
				if (((o.flags & 0x80000) != 0)) {
					continue;
				}

				if (((o.flags & 0x80000000) != 0 || o.hasFlag(1))
						&& o != player) {
					if (o.typeId == 96) {
						lastIndex = j;
					} else {
						o.paint(g);
					}
				}
			}

			player.paint(g);

			if (lastIndex != -1) {
				actors[lastIndex].paint(g);
			}

			// In auto mode the second frame layer is painted over everything else.
			if (autoMode) {
				renderFrame2();
			}

		} catch (Exception ex) {
			System.out.println("Paint Objects");
			ex.printStackTrace();
		}
	}

	// z: true writes the progress record, false reads it back
	private static void syncRecordStore(boolean z) {
		byte record[] = null;
		RecordStore r = null;
		try {
			r = RecordStore.openRecordStore(recordStoreName, true);
			RecordEnumeration re = r.enumerateRecords(null, null, false);
			if (z) {
				// Fixed part of the layout: 1 + 3 flag bytes, 4 for the saved value, 4 index
				// bytes, 6 x 9 ints, 9 star bytes, 9 time ints and 5 x 7 bytes make 308 bytes. The
				// 9 bytes of bonus, countB and completedCount bring it to 317, leaving 555 bytes
				// of the 872 for bitBuffer, flags2 and bytesH. An overrun throws inside the try,
				// so nothing is written.
				byte[] data = new byte[872];

				int k = 0;
				// byte 0 is always written as 0
				data[k++] = 0;
				data[k++] = awaitingLevel ? (byte) 1 : (byte) 0;
				data[k++] = hasBonusB ? (byte) 1 : (byte) 0;
				data[k++] = optionFlagC ? (byte) 1 : (byte) 0;
				// The read side advances four bytes after each readInt, so the fields written
				// after this one only line up if writeInt also advances k by four.
				k = writeInt(data, k, (short) Actor.initialSet);
				data[k++] = (byte) cursorY2;
				data[k++] = (byte) levelIndex;
				data[k++] = (byte) unlockedLevels;
				data[k++] = (byte) bestTime;
				for (int l = 0; l < 9; l++) {
					k = writeInt(data, k, bestAccuracy[l]);
				}
				for (int l = 0; l < 9; l++) {
					k = writeInt(data, k, bestHitRate[l]);
				}
				for (int l = 0; l < 9; l++) {
					k = writeInt(data, k, bestItems[l]);
				}
				for (int l = 0; l < 9; l++) {
					k = writeInt(data, k, bestDeaths[l]);
				}
				for (int l = 0; l < 9; l++) {
					k = writeInt(data, k, bestDifficulty[l]);
				}
				for (int l = 0; l < 9; l++) {
					k = writeInt(data, k, bestScores[l]);
				}
				for (int l = 0; l < 9; l++) {
					data[k++] = bestStars[l];
				}
				for (int l = 0; l < 9; l++) {
					k = writeInt(data, k, bestTimes[l]);
				}
				for (int l = 0; l < 7; l++) {
					data[k++] = flagsA[l];
				}
				for (int l = 0; l < 7; l++) {
					data[k++] = flagsB[l];
				}
				for (int l = 0; l < 7; l++) {
					data[k++] = flagsC[l];
				}
				for (int l = 0; l < 7; l++) {
					data[k++] = mapFlags[l];
				}
				for (int l = 0; l < 7; l++) {
					data[k++] = eventFlags[l];
				}
				for (int l = 0; l < bitBuffer.length; l++) {
					data[k++] = bitBuffer[l];
				}
				for (int l = 0; l < flags2.length; l++) {
					data[k++] = flags2[l];
				}
				k = writeInt(data, k, bonus);
				k = writeInt(data, k, countB);
				data[k++] = completedCount;
				for (int l = 0; l < bytesH.length; l++) {
					data[k++] = bytesH[l];
				}
				// Only the first record is ever used: an existing store is overwritten in place
				// and an empty one gets its first record.
				if (re.hasNextElement()) {
					r.setRecord(re.nextRecordId(), data, 0, data.length);
				} else {
					r.addRecord(data, 0, data.length);
				}

			} else if (re.hasNextElement()) {
				record = r.getRecord(re.nextRecordId());
				int offset = 0;
				// Skips byte 0, which the writer always sets to zero.
				offset++;
				awaitingLevel = record[offset++] != 0;
				hasBonusB = record[offset++] != 0;
				optionFlagC = record[offset++] != 0;
				Actor.initialSet = readInt(record, offset);
				offset += 4;
				cursorY2 = record[offset++] & 0xff;
				levelIndex = record[offset++] & 0xff;
				unlockedLevels = record[offset++] & 0xff;
				bestTime = record[offset++] & 0xff;
				// A saved cursor of 9 or more maps to the last entry of levelIds2, keeping the
				// lookup in range.
				if (levelIndex >= 9) {
					currentLevel = levelIds2[8];
				} else {
					currentLevel = levelIds2[levelIndex];
				}
				for (int i = 0; i < 9; i++) {
					bestAccuracy[i] = readInt(record, offset);
					offset += 4;
				}
				for (int i = 0; i < 9; i++) {
					bestHitRate[i] = readInt(record, offset);
					offset += 4;
				}
				for (int i = 0; i < 9; i++) {
					bestItems[i] = readInt(record, offset);
					offset += 4;
				}
				for (int i = 0; i < 9; i++) {
					bestDeaths[i] = readInt(record, offset);
					offset += 4;
				}
				for (int i = 0; i < 9; i++) {
					bestDifficulty[i] = readInt(record, offset);
					offset += 4;
				}
				for (int i = 0; i < 9; i++) {
					bestScores[i] = readInt(record, offset);
					offset += 4;
				}
				for (int i = 0; i < 9; i++) {
					bestStars[i] = record[offset++];
				}
				for (int i = 0; i < 9; i++) {
					bestTimes[i] = readInt(record, offset);
					offset += 4;
				}
				for (int i = 0; i < 7; i++) {
					flagsA[i] = record[offset++];
				}
				for (int i = 0; i < 7; i++) {
					flagsB[i] = record[offset++];
				}
				for (int i = 0; i < 7; i++) {
					flagsC[i] = record[offset++];
				}
				for (int i = 0; i < 7; i++) {
					mapFlags[i] = record[offset++];
				}
				for (int i = 0; i < 7; i++) {
					eventFlags[i] = record[offset++];
				}
				for (int i = 0; i < bitBuffer.length; i++) {
					bitBuffer[i] = record[offset++];
				}
				for (int i = 0; i < flags2.length; i++) {
					flags2[i] = record[offset++];
				}
				bonus = readInt(record, offset);
				offset += 4;
				countB = readInt(record, offset);
				offset += 4;
				completedCount = record[offset++];
				for (int i = 0; i < bytesH.length; i++) {
					bytesH[i] = record[offset++];
				}
			}
			// The store is closed in its own try so a failure while reading or writing still
			// releases it.
			re.destroy();
		} catch (Exception ex) {
			System.out.println("error 1 in recordstore");
			ex.printStackTrace();
		}
		try {
			if (r != null) {
				r.closeRecordStore();
			}
		} catch (Exception ex2) {
			System.out.println("error 2 in recordstore");
			ex2.printStackTrace();
		}
		System.gc();
	}

	/**
	 * In edit mode every call takes the next id, even when the object is then rejected. So ids
	 * depend only on how many objects were added before it, and the order of addObject calls must
	 * be the same on every load for recorded removals to match.
	 */
	public static void addObject(Actor obj) {
		if (spawnFacing) {
			obj.delay = pendingEvent++;

			// Only the first backupFlagCount entries of both lists are compared, so removals
			// recorded beyond that count never block an object.
			for (int i = 0; i < savedFlagCount; i++) {
				if (obj.delay == backupFlags[i] || obj.delay == flags[i]) {
					return;
				}
			}
		} else {
			// Id -1 makes removeObject leave no record, so this object is not blocked when it is
			// added again.
			obj.delay = -1;
		}

		if (obj.facing == -1) {
			if (spawnGroup0Size < 48) {
				actorGroupA[spawnGroup0Size] = obj;
				spawnGroup0Size++;
			} else {
				actorGroupA[spawnGroup0Size] = null;
				spawnGroup0Size--;
			}

			return;
		}

		if (obj.facing == 0) {
			// Group B is a ring of 48 slots: the 49th object (count 48) overwrites slot 0, the
			// oldest entry.
			actorGroupB[spawnGroup1Size % 48] = obj;
			spawnGroup1Size++;
			return;
		}

		// Group C holds at most 100 objects. When full, the slot of the first object flagged for
		// removal is taken over.
		if (actorCount >= 100) {
			// reuse the slot of an object marked for removal
			int i = 0;
			while (i < actorCount) {
				if ((actors[i].flags & 0x80000) != 0) {
					System.out
							.println("iobjects[j]._flags & DEF.FLAG_TO_BE_REMOVE");
					actors[i] = obj;
					break;
				}
				i++;
			}

			int j = i;
			// If no slot was free, every type 139, 7 or 64 object is flagged for removal to make
			// room later; the new object itself is not put in group C on this call.
			if (j == actorCount) {
				i = 0;
				while (i < actorCount) {
					if (actors[i].typeId == 139
							|| actors[i].typeId == 7
							|| actors[i].typeId == 64) {
						markObjectRemoved(actors[i]);
					}
					i++;
				}
			}
		} else {
			actors[actorCount] = obj;
			actorCount++;
		}

		// Type bit 0x100 also lists the object in effects, independent of the group C outcome
		// above.
		if ((obj.typeId & 0x100) != 0) {
			effects[effectCount] = obj;
			effectCount++;
		}

		if (spawnFacing) {
			if (obj.typeId == 1044) {
				actorGroupE[bigCount] = obj;
				bigCount++;
			}
			if (obj.typeId == 65) {
				actorGroupJ[spawnGroup9Size] = obj;
				spawnGroup9Size++;
			}
			if (obj.typeId == 159 || obj.typeId == 160 || obj.typeId == 161 || obj.typeId == 123
					|| obj.typeId == 122 || obj.typeId == 125 || obj.typeId == 140
					|| obj.typeId == 119) {
				// groupIndex records the object's position in actorGroupK so the object can locate
				// its own entry.
				obj.groupId = effectCount2;
				actorGroupK[effectCount2] = obj;
				effectCount2++;
			}
			if (obj.typeId == 81) {
				actorGroupL[spawnGroup11Size] = obj;
				spawnGroup11Size++;
			}
			if (obj.typeId == 104) {
				actorGroupM[spawnGroup12Size] = obj;
				spawnGroup12Size++;
			}
			if (obj.typeId == 86) {
				actorGroupN[spawnGroup13Size] = obj;
				spawnGroup13Size++;
			}
			if (obj.typeId == 89) {
				actorGroupO[spawnGroup14Size] = obj;
				spawnGroup14Size++;
			}
			if (obj.typeId == 93) {
				actorGroupP[spawnGroup15Size] = obj;
				spawnGroup15Size++;
			}
			if (obj.typeId == 106) {
				objectsType106[spawnGroup19Size] = obj;
				spawnGroup19Size++;
			}
			if (obj.typeId == 117) {
				actorGroupU[spawnGroup20Size] = obj;
				spawnGroup20Size++;
			}
			if (obj.typeId == 120) {
				actorGroupV[spawnGroup21Size] = obj;
				spawnGroup21Size++;
			}
		} else {
			if (obj.typeId == 86) {
				actorGroupN[spawnGroup13Size] = obj;
				spawnGroup13Size++;
			}
			if (obj.typeId == 119 || obj.typeId == 122 || obj.typeId == 125 || obj.typeId == 140
					|| obj.typeId == 123) {
				obj.groupId = effectCount2;
				actorGroupK[effectCount2] = obj;
				effectCount2++;
			}
			if (obj.typeId == 139) {
				System.out.println("obj._type == OBJTYPE.PLUNGER 518");
				// Group G caps at index 19: once 19 entries exist, every further object of this
				// type overwrites slot 19.
				if (particleCount > 19) {
					particleCount = 19;
				}
				particles[particleCount] = obj;
				if (particleCount < 19) {
					particleCount++;
				}
			}
			if (obj.typeId == 64) {
				actorGroupH[hudBlinkFrame] = obj;
				hudBlinkFrame++;
			}
			if (obj.typeId == 121) {
				actorGroupI[spawnGroup8Size] = obj;
				spawnGroup8Size++;
			}
			if (obj.typeId == 95) {
				actorGroupQ[spawnGroup16Size] = obj;
				spawnGroup16Size++;
				// Type 95 objects cycle through four slots, so the fifth replaces the first.
				if (spawnGroup16Size >= 4) {
					spawnGroup16Size = 0;
				}
			}
			if (obj.typeId == 96) {
				actorGroupR[slotIndex] = obj;
				slotIndex++;
			}
			if (obj.typeId == 101) {
				actorGroupS[menuSlot] = obj;
				menuSlot++;
			}
		}
	}

	/**
	 * Nothing is removed from any array; the 0x80000 bit makes drawing skip the object and lets
	 * addObject reuse its group C slot. Ids of objects placed in edit mode go into flags, but only
	 * while there is room, so extra removals are not remembered. Null is ignored.
	 */
	public static void markObjectRemoved(Actor obj) {
		if (obj == null) {
			return;
		}

		if (obj.delay != -1) {
			if (hiddenCount < flags.length) {
				flags[hiddenCount++] = obj.delay;
			}
		}

		obj.flags |= 0x80000;
		hasDeadActors = true;
	}



/*
 * Drives a Canvas-based game's screen state, its staged loading sequence and its level teardown,
 * all through static fields shared by every method. runIntroStep advances introFrame by one step
 * per call: it fills fontTable from the packs /s1 to /s6d, allocates the actor arrays and the
 * player, loads the level and tiles, resets counters, and at step 156 hands over to screenState
 * 42. resetState and unloadLevel both clear shared counters and call clearSpawnGroups, which in
 * turn ends with resetCursor. Resource reads follow the order openResource, readResource,
 * releaseResource, closeResource, and each pack is read while it is the open one.
 */

/**
 * All state is static, so every method here reads and writes the same fields, whichever instance
 * the Canvas is.
 */


	/**
	 * The mode is a bit mask: bit 1 clears level state, spawn groups and elapsedTicks; bit 2
	 * zeroes the run counters and reloads objects; bit 4 locks input, sets screenState 16 and
	 * restarts music. For example, runIntroStep passes 3, which sets bits 1 and 2 and so leaves
	 * the screen state and sound alone.
	 */
	private static void resetState(int mode) {
		frameDrawn = false;
		// Marks both dirty bits 1 and 2, so two separate redraw paths see the reset.
		dirtyFlags |= 1;
		dirtyFlags |= 2;
		cheatIndex = 0;
		_ucNumCompletedGuysA = 0;
		gateCount = 0;
		menuHeight = 0;
		bubbleY = 0;
		bannerTextIndex = 0;
		bubbleX = 0;
		clampPlayer = false;
		keyboardWidget = null;
		counterWidgetA = null;
		if ((mode & 1) != 0) {
			resetState();
			clearSpawnGroups();
			elapsedTicks = 0;
		}
		if ((mode & 2) != 0) {
			currentValue = 0;
			enemiesExtra = 0;
			missCount = 0;
			currentSlot = 0;
			keys = 0;
			gameStarted = true;
			fadeLevel = 0;
			deaths = 0;
			itemCount = 0;
			comboCount = 0;
			attemptBonus = 0;
			completionCount = 0;
			// Mode 255 also has bit 2 set, but the score is kept for it, so a full reset carries
			// levelScore across.
			if (mode != 255) {
				levelScore = 0;
			}
			loadObjects();
		}
		if ((mode & 4) != 0) {
			setInputLock(2);
			lastAction2 = -1;
			lastHighlight = -1;
			screenState = 16;
			stopSound();
			// Level 2 gets track 3; any other level gets track 1 or 2, depending on whether the
			// alternate player is in use.
			if (levelIndex == 2) {
				playSound(3);
			} else {
				playSound(Actor.isPlayingState() ? 1 : 2);
			}
		}
		// This check runs for every mode, so re-entering level 0 with stateBuffer[0] still 0
		// always jumps to script 1.
		if (levelIndex == 0 && stateBuffer[0] == 0) {
			runScript(1);
		}
		player.params[40] = 0;
		if (player.link != null) {
			player.link = null;
		}
		// Tested for exact equality, so mode 255 runs resetAll but not resetForLevel, even though
		// 255 contains bit 4.
		if (mode == 255) {
			player.resetStatus();
		}
		if (mode == 4) {
			player.applyModeFlags();
		}
		awaitingLevel = false;
		hasBonusB = false;
		inGameActive = true;
		checkpointIndex = -1;
		// The camera is synced after the player and the flags are reset, so it follows the
		// player's reset position.
		syncCamera();
		if (mode == 4) {
			updateSprites();
		}
	}

	/**
	 * Drops every reference to per-level data so that System.gc can reclaim it; loadedLevel set to
	 * -1 marks that no level is loaded.
	 */
	private static void unloadLevel() {
		if (cancelWidget != null) {
			cancelWidget.posX = 0;
			cancelWidget.posY = 0;
		}
		_nOldTile2 = 0;
		_nOldTile1 = 0;
		collisionMap = null;
		frameBytes = null;
		images = null;
		entityMap = null;
		frame2Bytes = null;
		imageCache = null;
		loadBuffer = null;
		objectData = null;
		unloadPageData(3);
		loadedLevel = -1;
		// Level state is kept when the level being left is the cached one, so returning to the
		// same level keeps its progress.
		if (savedLevel != levelIndex) {
			resetState();
		}
		System.gc();
		clearSpawnGroups();
		// Under screenState 37 the tick count survives the unload.
		if (screenState != 37) {
			elapsedTicks = 0;
		}
	}

	/**
	 * Nulls each actor array up to the capacity runIntroStep gives it at step 80 (48, 48, 100 and
	 * so on), then zeroes its counter; each counter is zeroed even when its array is null.
	 */
	private static void clearSpawnGroups() {
		if (actorGroupA != null) {
			for (int i = 0; i < 48; i++) {
				actorGroupA[i] = null;
			}
		}
		spawnGroup0Size = 0;
		if (actorGroupB != null) {
			for (int i = 0; i < 48; i++) {
				actorGroupB[i] = null;
			}
		}
		spawnGroup1Size = 0;
		if (actors != null) {
			for (int i = 0; i < 100; i++) {
				actors[i] = null;
			}
		}
		actorCount = 0;
		// This group is cleared only up to particleCount, so the loop has to run before that
		// counter is zeroed below it.
		if (particles != null) {
			for (int i = 0; i < particleCount; i++) {
				particles[i] = null;
			}
		}
		particleCount = 0;
		if (actorGroupH != null) {
			for (int i = 0; i < 10; i++) {
				actorGroupH[i] = null;
			}
		}
		hudBlinkFrame = 0;
		if (actorGroupI != null) {
			for (int i = 0; i < 64; i++) {
				actorGroupI[i] = null;
			}
		}
		spawnGroup8Size = 0;
		if (actorGroupJ != null) {
			for (int i = 0; i < 75; i++) {
				actorGroupJ[i] = null;
			}
		}
		spawnGroup9Size = 0;
		if (actorGroupK != null) {
			for (int i = 0; i < 32; i++) {
				actorGroupK[i] = null;
			}
		}
		effectCount2 = 0;
		if (actorGroupL != null) {
			for (int i = 0; i < 40; i++) {
				actorGroupL[i] = null;
			}
		}
		spawnGroup11Size = 0;
		if (actorGroupM != null) {
			for (int i = 0; i < 1; i++) {
				actorGroupM[i] = null;
			}
		}
		spawnGroup12Size = 0;
		if (actorGroupN != null) {
			for (int i = 0; i < 5; i++) {
				actorGroupN[i] = null;
			}
		}
		spawnGroup13Size = 0;
		if (actorGroupO != null) {
			for (int i = 0; i < 8; i++) {
				actorGroupO[i] = null;
			}
		}
		spawnGroup14Size = 0;
		if (actorGroupP != null) {
			for (int i = 0; i < 8; i++) {
				actorGroupP[i] = null;
			}
		}
		spawnGroup15Size = 0;
		if (actorGroupQ != null) {
			for (int i = 0; i < 4; i++) {
				actorGroupQ[i] = null;
			}
		}
		spawnGroup16Size = 0;
		if (actorGroupR != null) {
			for (int i = 0; i < 8; i++) {
				actorGroupR[i] = null;
			}
		}
		slotIndex = 0;
		if (actorGroupS != null) {
			for (int i = 0; i < 2; i++) {
				actorGroupS[i] = null;
			}
		}
		menuSlot = 0;
		if (objectsType106 != null) {
			for (int i = 0; i < 30; i++) {
				objectsType106[i] = null;
			}
		}
		spawnGroup19Size = 0;
		if (actorGroupU != null) {
			for (int i = 0; i < 1; i++) {
				actorGroupU[i] = null;
			}
		}
		spawnGroup20Size = 0;
		if (actorGroupV != null) {
			for (int i = 0; i < 16; i++) {
				actorGroupV[i] = null;
			}
		}
		spawnGroup21Size = 0;
		if (effects != null) {
			for (int i = 0; i < 50; i++) {
				effects[i] = null;
			}
		}
		effectCount = 0;
		if (actorGroupE != null) {
			for (int i = 0; i < 16; i++) {
				actorGroupE[i] = null;
			}
		}
		bigCount = 0;
		if (actorGroupF != null) {
			for (int i = 0; i < 20; i++) {
				actorGroupF[i] = null;
			}
		}
		// Every clear of the spawn groups also resets pointer, dialog and selection state.
		resetCursor();
	}

	/**
	 * Puts the pointer, the dialogs and the selection into their "none" values: -1 for indices and
	 * positions, null for the dialogs and the focus target, and stepSize back to 1.
	 */
	private static void resetCursor() {
		animTick = 0;
		animTimer = -1;
		pendingAction = 1;
		cursorCol = 0;
		cameraMode = 0;
		focusIndex = -1;
		lastAction2 = -1;
		lastHighlight = -1;
		fadeColor = -1;
		fadeTarget = -1;
		autoMode = false;
		hasBonusB = false;
		scriptPaused = false;
		leftDialog = null;
		rightDialog = null;
		leftPortrait = null;
		rightPortrait = null;
		countdown = -1;
		animationStep = -1;
		cameraScripted = false;
		clampPlayer = false;
		dragStartY = 0;
		inGameActive = true;
		cameraTarget = null;
		System.gc();
	}

	// Finds the resource pack that holds the given sprite id.
	private static int findFrameIndex(int spriteId) {
		// spriteId % 9 is the column; frameOffsets holds each pack's first column in ascending
		// order, so the pack before the first offset greater than the column is chosen. Example:
		// frameOffsets {0,3,6}, frameCount2 3, spriteId 22 gives column 4; offset 3 is not
		// greater, offset 6 is, so pack 1 is returned. If no offset is greater, the last pack is
		// returned.
		int indexMod = spriteId % 9;
		System.out.println(
				new StringBuffer().append("============================================spriteID:").append(spriteId).toString());
		System.out.println(
				new StringBuffer().append("============================================index_mod:").append(indexMod).toString());
		for (int i = 1; i < frameCount2; i++) {
			if (frameOffsets[i] > indexMod) {
				System.out
						.println(new StringBuffer().append("============================================i - 1:").append(i - 1).toString());
				return i - 1;
			}
		}
		return frameCount2 - 1;
	}

	/**
	 * Entry index = column minus the pack's first column, plus row times frameSizes[index].
	 * Continuing the example with frameSizes[1] = 3: 4 - 3 + (22 / 9) * 3 = 1 + 6 = 7. The pack is
	 * opened here but not closed.
	 */
	private static byte[] readFrame(int spriteId, boolean keep) {
		int index = findFrameIndex(spriteId);
		openResource(resourceNames[index], false);
		return readResource(spriteId % 9 - frameOffsets[index] + spriteId / 9 * frameSizes[index], keep);
	}

	// Runs one loading step per call and draws the loading progress.
	private static void runIntroStep() {
		// Step 1 stops the sound and restores the initial sprite set before any loading starts.
		if (frameCount3 == 1) {
			stopSound();
			Actor.currentSet = Actor.initialSet;
		}
		drawScreen(false, frameCount3);
		drawIntroText();

		// Progress frame for background2: up to step 78 it is 9*f/312, so it rises 0 to 2; from 79
		// to 156 it is 9*(2f-156)/156+2, for example 2 at step 79, 6 at 117 and 10 at 155. Any
		// larger step falls back to 9.
		int alpha = 9;

		if (frameCount3 <= 78) {
			alpha = 9 * frameCount3 / 312;
		} else if (frameCount3 <= 156) {
			alpha = 9 * (frameCount3 * 2 - 156) / 156;
			alpha += 2;
		}

		background2.drawFrame(screenGraphics, alpha, 104, 185, 0, 0, 0);

		// While redrawFlag is set, the step is drawn but introFrame is not advanced, so the same
		// step runs again on the next call; the yield and the input lock at the end are skipped as
		// well.
		if (redrawFlag != 0) {
			redrawFlag = 0;
			return;
		}

		frameCount3++;

		// Each branch matches one step value or one disjoint range, so the order of the chain
		// doesn't change which step runs.
		if (frameCount3 == 2) {
			unloadResources(true);
		} else if (frameCount3 == 155) {
			System.gc();
			loadStages(false);
		} else if (frameCount3 == 3) {
			System.gc();
			// The 70-slot table and its flags are allocated once and kept across later loads,
			// which the 0x200 rule below relies on.
			if (fontTable == null) {
				fontTable = new SpriteFont[70];
				bankLoaded = new boolean[70];
			}

			loadLibraryElements();
			openResource("/s1", false);
		} else if (frameCount3 >= 4 && frameCount3 <= 12) {
			// Steps 4 to 12 map to slots 0 to 8 and entries 0 to 8 of /s1; a slot is loaded only
			// when its flag word has the bit for levelIndex, and is cleared otherwise.
			int slot = frameCount3 - 4;
			int resource = frameCount3 - 4;

			if ((stateFlagsTable[slot] & 1 << levelIndex) != 0) {
				System.gc();
				fontTable[slot] = new SpriteFont();
				fontTable[slot].load(readResource(resource, false), 0);
				releaseResource(resource);
			} else {
				fontTable[slot] = null;
			}
		} else if (frameCount3 == 13) {
			closeResource();
			System.gc();
			openResource("/s2", false);
		} else if (frameCount3 >= 14 && frameCount3 <= 45) {
			// Steps 14 to 45 map to slots 9 to 40 and entries 0 to 31 of /s2. With flag 0x200 and
			// the level bit both set, the slot is left as it is; otherwise it is loaded only when
			// empty and needed for this level, and cleared in every other case.
			int slot = frameCount3 - 4 - 1;
			int resource = frameCount3 - 14;

			if ((stateFlagsTable[slot] & 0x200) != 0 && (stateFlagsTable[slot] & 1 << levelIndex) != 0) {
			} else if (fontTable[slot] == null && (stateFlagsTable[slot] & 1 << levelIndex) != 0) {
				System.gc();
				fontTable[slot] = new SpriteFont();
				fontTable[slot].load(readResource(resource, false), 0);
				releaseResource(resource);
			} else {
				fontTable[slot] = null;
			}
		} else if (frameCount3 == 46) {
			closeResource();
			System.gc();
			openResource("/s3", false);
		} else if (frameCount3 >= 47 && frameCount3 <= 57) {
			// Steps 47 to 57 map to slots 41 to 51 and entries 0 to 10 of /s3, under the same
			// keep, load or clear rule.
			int slot = frameCount3 - 4 - 2;
			int resource = frameCount3 - 47;

			if ((stateFlagsTable[slot] & 0x200) != 0 && (stateFlagsTable[slot] & 1 << levelIndex) != 0) {
			} else if (fontTable[slot] == null && (stateFlagsTable[slot] & 1 << levelIndex) != 0) {
				System.gc();
				fontTable[slot] = new SpriteFont();
				fontTable[slot].load(readResource(resource, false), 0);
				releaseResource(resource);
			} else {
				fontTable[slot] = null;
			}
		} else if (frameCount3 == 58) {
			closeResource();
			System.gc();
			openResource("/s4", false);
		} else if (frameCount3 >= 59 && frameCount3 <= 64) {
			// Steps 59 to 64 map to slots 52 to 57 and entries 0 to 5 of /s4.
			int slot = frameCount3 - 4 - 3;
			int resource = frameCount3 - 59;

			if ((stateFlagsTable[slot] & 0x200) != 0 && (stateFlagsTable[slot] & 1 << levelIndex) != 0) {
			} else if (fontTable[slot] == null && (stateFlagsTable[slot] & 1 << levelIndex) != 0) {
				System.gc();
				fontTable[slot] = new SpriteFont();
				fontTable[slot].load(readResource(resource, false), 0);
				releaseResource(resource);
			} else {
				fontTable[slot] = null;
			}
		} else if (frameCount3 == 65) {
			closeResource();
			System.gc();
			openResource("/s5", false);
		} else if (frameCount3 >= 66 && frameCount3 <= 70) {
			// Steps 66 to 70 map to slots 58 to 62 and entries 0 to 4 of /s5. Slot 58 is excluded
			// from the 0x200 keep rule, so an existing sprite there is cleared rather than kept.
			int slot = frameCount3 - 4 - 4;
			int resource = frameCount3 - 66;

			if (slot != 58 && (stateFlagsTable[slot] & 0x200) != 0 && (stateFlagsTable[slot] & 1 << levelIndex) != 0) {
			} else if (fontTable[slot] == null && (stateFlagsTable[slot] & 1 << levelIndex) != 0) {
				System.gc();
				fontTable[slot] = new SpriteFont();
				fontTable[slot].load(readResource(resource, false), 0);
				releaseResource(resource);
			} else {
				fontTable[slot] = null;
			}
		} else if (frameCount3 == 71) {
			closeResource();
			System.gc();
		} else if (frameCount3 >= 72 && frameCount3 <= 78) {
			// Steps 72 to 78 map to slots 63 to 69 and entries 0 to 6. Slots 63, 64, 67 and 68
			// each open their own pack first; the other slots read from whichever pack was opened
			// last.
			int slot = frameCount3 - 4 - 5;
			int resource = frameCount3 - 72;

			if ((stateFlagsTable[slot] & 1 << levelIndex) != 0) {
				if (slot == 63) {
					openResource("/s6", false);
				} else if (slot == 64) {
					openResource("/s6a", false);
				} else if (slot == 67) {
					openResource("/s6b", false);
				} else if (slot == 68) {
					openResource("/s6c", false);
				}

				System.gc();
				fontTable[slot] = new SpriteFont();
				fontTable[slot].load(readResource(resource, false), 0);
				releaseResource(resource);
			} else {
				fontTable[slot] = null;
			}
		} else if (frameCount3 == 79) {
			// Step 79 adds extra parts to the sprites in slots 63 (entries 7 to 10 as parts 0 to
			// 3) and 68 (entry 17 as part 0), but only when those slots were loaded.
			openResource("/s6d", false);

			if (fontTable[63] != null) {
				for (int i = 0; i < 4; i++) {
					fontTable[63].setIndexMap(i, readResource(7 + i, false));
					releaseResource(7 + i);
					System.gc();
				}
			}

			if (fontTable[68] != null) {
				for (int i = 0; i < 1; i++) {
					fontTable[68].setIndexMap(i, readResource(17 + i, false));
					releaseResource(17 + i);
					System.gc();
				}
			}

			closeResource();
			loadObjectTable();
		} else if (frameCount3 >= 85 && frameCount3 <= 154) {
			// Steps 85 to 154 map to slots 0 to 69. Only the listed slots build their cache and
			// then free their raw data; every other slot keeps its raw data.
			int slot = frameCount3 - 85;

			if (fontTable[slot] != null) {
				if (slot == 63 || slot == 64) {
					fontTable[slot].buildImages(0, 0, -1, -1);
					fontTable[slot].release();
					System.gc();
				} else if (slot == 67 || slot == 68) {
					fontTable[slot].buildImages(0, 0, -1, -1);
					fontTable[slot].release();
				} else if (slot == 0 || slot == 52) {
					fontTable[slot].buildImages(0, 0, -1, -1);
					fontTable[slot].release();
				} else if (slot == 8 || slot == 36) {
					fontTable[slot].buildImages(0, 0, -1, -1);
					fontTable[slot].release();
				} else if (slot == 23) {
					fontTable[slot].buildImages(0, 0, -1, -1);
					fontTable[slot].release();
				} else if (slot == 3) {
					fontTable[slot].buildImages(0, 0, -1, -1);
					fontTable[slot].release();
				} else if (slot == 6 || slot == 16) {
					fontTable[slot].buildImages(0, 0, -1, -1);
					fontTable[slot].release();
				} else if (slot == 4) {
					fontTable[slot].buildImages(0, 0, -1, -1);
					fontTable[slot].release();
				} else if (slot == 66) {
					// For slot 66 the first argument to buildCache depends on the level: level 3
					// uses 0, levels 4, 6 and 8 use 1, and levels 5 and 7 use both. Any other
					// level builds no cache, yet the data is still freed.
					switch (levelIndex) {
					case 3: {
						fontTable[slot].buildImages(0, 0, -1, -1);
						break;
					}
					case 4:
					case 6:
					case 8: {
						fontTable[slot].buildImages(1, 0, -1, -1);
						break;
					}
					case 5:
					case 7: {
						fontTable[slot].buildImages(0, 0, -1, -1);
						fontTable[slot].buildImages(1, 0, -1, -1);
						break;
					}
					default:
						break;
					}
					fontTable[slot].release();
				}
			}
		} else if (frameCount3 == 80) {
			// Step 80 runs before the cache steps 85 to 154, so the player takes its sprite
			// reference from slot 63 or 64 before that slot's cache is built at step 148 or 149.
			paletteData = moduleData[currentLevel - 0];
			actorGroupA = new Actor[48];
			actorGroupB = new Actor[48];
			actors = new Actor[100];
			particles = new Actor[20];
			actorGroupH = new Actor[10];
			actorGroupI = new Actor[64];
			actorGroupJ = new Actor[75];
			effects = new Actor[50];
			actorGroupE = new Actor[16];
			actorGroupK = new Actor[32];
			actorGroupL = new Actor[40];
			actorGroupN = new Actor[5];
			actorGroupO = new Actor[8];
			actorGroupP = new Actor[8];
			actorGroupQ = new Actor[4];
			checkpointIndex = -1;
			actorGroupR = new Actor[8];
			actorGroupS = new Actor[2];
			actorGroupM = new Actor[1];
			objectsType106 = new Actor[30];
			actorGroupU = new Actor[1];
			actorGroupV = new Actor[16];
			cancelWidget = new Actor();
			Actor.player = cancelWidget;

			if (Actor.isPlayingState()) {
				player = new Actor(18954, 64, 0, 0, null);
				player.sprite = fontTable[64];
				player.dying = true;
			} else {
				player = new Actor(18954, 63, 0, 0, null);
				player.sprite = fontTable[63];
				player.dying = false;
			}

			Actor.player2 = player;

			if (Actor.focusActor != null) {
				Actor.focusActor = null;
			}

			System.gc();
		} else if (frameCount3 == 81) {
			// Steps 81 to 84 load the level, then the tiles, then reset with mode 3 and sync the
			// record store, and only then draw the layers. Step 83 therefore runs before 84, even
			// though it is written after it.
			loadLevel(levelIndex);
			System.gc();
		} else if (frameCount3 == 82) {
			loadTiles();
			System.gc();
		} else if (frameCount3 == 84) {
			drawLayers();
		} else if (frameCount3 == 83) {
			resetState(3);
			syncRecordStore(true);
			System.gc();
		} else if (frameCount3 == 156) {
			// Step 155 has already loaded the stages, so step 156 only rewinds introFrame to 0 and
			// switches to screen 42.
			frameCount3 = 0;
			screenState = 42;
		}

		Thread.yield();
		// Input stays locked after every step that advances introFrame.
		setInputLock(5);
	}

	/**
	 * Entry levelIndex of /l0b is read as a run of records. Each record is one count byte followed
	 * by that many little-endian 16-bit values, which are sign-extended through the short cast.
	 * Example: bytes 02 34 12 FF FF give count 2, slots[0] = 4660 and slots[1] = -1.
	 */
	private static void loadObjectTable() {
		System.gc();
		int pos = 0;
		int[] slots = new int[23];
		int[] cells = new int[20];

		openResource("/l0b", false);
		byte[] data = readResource(0 + levelIndex, false);

		while (pos < data.length) {
			// Slots are zeroed for each record, so values a short record doesn't supply read as 0.
			for (int i = 0; i < slots.length; i++) {
				slots[i] = 0;
			}

			int count = data[pos++] & 0xFF;

			// A record can hold at most 23 values, the length of slots.
			for (int k = 0; k < count; k++) {
				slots[k] = (short) ((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8));
			}

			try {
				for (int k = 0; k < cells.length; k++) {
					// The cells take slots 3 to 22, which skips the first three values of the
					// record.
					cells[k] = slots[k + 3];
				}
				int k = 0;
			} catch (Exception e) {
				System.out.println("error for object #1");
				e.printStackTrace();
			}
		}

		closeResource();
	}

	/**
	 * Drops the tables that loadTileData built, the dice sprite, and fontTable slots 43, 45, 46
	 * and 48.
	 */
	private static void releaseTileData() {
		layerAttrMaps = (byte[][]) null;
		layerWidths = null;
		tileHeights = null;
		layerFlags = null;
		layerTileMaps = (short[][]) null;
		diceSprite = null;
		fontTable[46] = null;
		fontTable[45] = null;
		fontTable[43] = null;
		fontTable[48] = null;
	}

	/**
	 * /l0c holds two entries for each of the five layers: entry 2L is a header and entry 2L+1 is
	 * the attribute map.
	 */
	private static void loadTileData() {
		openResource("/l0c", false);
		layerAttrMaps = new byte[5][];
		layerWidths = new int[5];
		tileHeights = new int[5];
		layerFlags = new int[5];
		layerTileMaps = new short[5][];

		for (int level = 0; level < 5; level++) {
			byte[] header = readResource(level << 1, false);
			layerAttrMaps[level] = readResource((level << 1) + 1, false);
			// Header bytes 0 and 1 hold the width and bytes 2 and 3 the height, both
			// little-endian. For example, 10 00 08 00 gives width 16 and height 8, so layerFlags
			// is 128 cells.
			layerWidths[level] = (short) ((header[0] & 0xFF) | (header[1] & 0xFF) << 8);
			tileHeights[level] = (short) ((header[2] & 0xFF) | (header[3] & 0xFF) << 8);
			layerFlags[level] = layerWidths[level] * tileHeights[level];
			try {
				// Byte 4 is the tile count, followed by that many little-endian shorts starting at
				// byte 5. A header too short for them is caught, and that layer's map is left
				// partly filled while the next layer still loads.
				int count = header[4] & 0xFF;

				layerTileMaps[level] = new short[count];

				int n = 0;

				for (int offset = 5; n < count; offset += 2) {
					layerTileMaps[level][n] = (short) ((header[offset] & 0xFF) | (header[(offset + 1)] & 0xFF) << 8);
					n++;
				}

				System.gc();
			} catch (Exception e) {
				System.out.println("conv tables");
				e.printStackTrace();
			}
		}

		closeResource();
	}

	private static void loadTileSprites() {
		loadTileSpriteRange(0, 5);
	}

	private static void loadTileSpriteRange(int from,
			int to) {
		for (int i = from; i < to; i++) {
			// Each sprite comes from entry 0 of its own pack, named from tileIds; for example,
			// tileIds[i] = 3 opens "/t3". hudSprites must already hold at least `to` slots.
			openResource(new StringBuffer().append("/t").append(rankThresholds[i]).toString(), false);
			hudSprites[i] = new SpriteFont();
			hudSprites[i].load(readResource(0, false), 0);
			releaseResource(0);
			closeResource();
		}
	}

	private static void buildTileSprites() {
		buildTileSpriteRange(0, 5);
	}

	/**
	 * Needs loadTileData and loadTileSpriteRange to have run first over the same range. Each
	 * layer's sprite is marked against its cell count, attribute map and tile map, and its raw
	 * data is freed afterwards; an exception stops the loop, and the layers after it are left
	 * unprocessed.
	 */
	private static void buildTileSpriteRange(int from,
			int to) {
		try {
			for (int i = from; i < to; i++) {
				markVisibleTiles(hudSprites[i], layerFlags[i], layerAttrMaps[i], layerTileMaps[i]);
				hudSprites[i].release();
			}
			System.gc();
		} catch (Exception e) {
			System.out.println("CacheTyles()");
			e.printStackTrace();
		}
	}



/*
 * Loads a level's map layers, tile sheets and object list from packed resources, carries player
 * stats and actor states across stage changes, and runs the byte-coded cutscene scripts held in
 * loadBuffer. A level comes up in order: loadLevel reads object, script and map data; loadTiles
 * loads the sheets; drawLayers builds images only for the modules the map uses; loadObjects then
 * spawns actors and restores saved ones. All of these pass data through the shared static fields.
 * A cutscene is picked by jumpScript and stepped once per tick by runScript, and endScript hands
 * control back to the player.
 */

/**
 * Every field is static and shared by all the methods below, so the load and script routines pass
 * data through these fields rather than through parameters or return values.
 */


	/**
	 * Reads each table at index base + level with bases 0, 9, 18, 27, and so on, so each resource
	 * appears to hold one entry per level in blocks of nine.
	 */
	private static void loadLevel(int level) {
		loadedLevel = level;
		loadObjectTable();
		System.gc();
		openResource("/l0b", false);
		objectData = readResource(0 + level, false);
		loadBuffer = readResource(9 + level, false);
		initPalette(3, readResource(18 + level, false), readResource(27 + level, false));
		closeResource();
		// Header layout: width and height as little-endian 16-bit values, then a count byte, then
		// that many little-endian 16-bit frame indices.
		byte[] header = readFrame(0 + level, false);
		frameBytes = readFrame(9 + level, false);
		frameFlags = readFrame(18 + level, false);
		// Example: header bytes 20, 0, 10, 0 give cellX 20, cellY 10 and frameArea 200 cells.
		FrameSizeX = (short) (header[0] & 0xFF | (header[1] & 0xFF) << 8);
		mapHeight = (short) (header[2] & 0xFF | (header[3] & 0xFF) << 8);
		frameArea = FrameSizeX * mapHeight;
		try {
			int count;
			collisionMap = new short[count = header[4] & 0xFF];
			int index = 0;
			int offset = 5;
			while (index < count) {
				collisionMap[index] = (short) (header[offset] & 0xFF | (header[offset + 1] & 0xFF) << 8);
				++index;
				offset += 2;
			}
			System.gc();
		} catch (Exception ex) {
			System.out.println("conv tables");
			ex.printStackTrace();
		}
		byte[] header2 = null;
		// The second layer is read only for loadedLevel 0 and 1; for other levels header2 stays
		// null and the block below is skipped.
		if (loadedLevel < 2) {
			header2 = readFrame(27 + level, false);
			frame2Bytes = readFrame(36 + level, false);
			frame2Flags = readFrame(45 + level, false);
		}
		if (header2 != null && frame2Bytes != null) {
			FrameSize2X = (short) (header2[0] & 0xFF | (header2[1] & 0xFF) << 8);
			FrameSize2Y = (short) (header2[2] & 0xFF | (header2[3] & 0xFF) << 8);
			frame2Area = FrameSize2X * FrameSize2Y;
			try {
				int count;
				entityMap = new short[count = header2[4] & 0xFF];
				int index = 0;
				int offset = 5;
				while (index < count) {
					entityMap[index] = (short) (header2[offset] & 0xFF | (header2[offset + 1] & 0xFF) << 8);
					++index;
					offset += 2;
				}
				System.gc();
			} catch (Exception ex) {
				System.out.println("conv tables");
				ex.printStackTrace();
			}
		}
		closeResource();
		// The camera restarts at the origin; loadObjects moves it to the player's start later.
		cancelWidget.posX = 0;
		cancelWidget.posY = 0;
	}

	/**
	 * The base sheet comes from "/t" plus currentLevel. A second sheet is loaded only when
	 * stageTable has an entry other than -1 for levelIndex.
	 */
	private static void loadTiles() {
		openResource(new StringBuffer().append("/t").append(currentLevel).toString(), false);
		baseLayer = new SpriteFont();
		baseLayer.load(readResource(0, false), 0);
		releaseResource(0);
		closeResource();
		int tile;
		if ((tile = stageTable[levelIndex]) != -1) {
			openResource(new StringBuffer().append("/t").append(tile).toString(), false);
			buttonSprite = new SpriteFont();
			buttonSprite.load(readResource(0, false), 0);
			releaseResource(0);
			closeResource();
		}
	}

	/**
	 * Needs frameBytes and collisionMap from loadLevel and the sheets from loadTiles, so it must
	 * run after both.
	 */
	private static void drawLayers() {
		markVisibleTiles(baseLayer, frameArea, frameBytes, collisionMap);
		baseLayer.release();
		if (entityMap != null && buttonSprite != null) {
			markVisibleTiles(buttonSprite, frame2Area, frame2Bytes, entityMap);
			buttonSprite.release();
		}
		System.gc();
	}

	// Builds images only for the modules used by tiles that appear in the map.
	private static void markVisibleTiles(SpriteFont sprite, int count, byte[] cells, short[] map) {
		int[] marks = new int[sprite.groupSizes.length];
		int[] visible = new int[sprite.pageCount];
		for (int i = 0; i < sprite.groupSizes.length; ++i) {
			marks[i] = 0;
		}
		// Example: cell byte 3 with map[3] = 7 marks frame 7. If frameParts[7] is 2 and
		// frameOffsets[7] is 10, then k is 40 and 44, and frameData at those offsets gives the
		// modules.
		for (int i = 0; i < count; ++i) {
			short mapped;
			if ((mapped = map[cells[i] & 0xFF]) >= 0 && mapped != 65535) {
				marks[mapped] = 1;
			}
		}
		for (int i = 0; i < marks.length; ++i) {
			if (marks[i] == 1) {
				int n = sprite.groupSizes[i] & 0xFF;
				for (int j = 0; j < n; ++j) {
					// Each frame part is 4 bytes of frameData, and the first byte of a part is its
					// module index; the addition happens before the shift.
					int k = sprite.groupOffsets[i] + j << 2;
					visible[sprite.parts[k] & 0xFF] = 1;
				}
			}
		}
		int palette = sprite.currentPalette;
		for (int i = 0; i < visible.length; ++i) {
			if (visible[i] == 1) {
				sprite.buildImages(palette, i, i, -1);
			}
		}
	}

	/**
	 * objectData is a list of records: a field-count byte, then that many signed little-endian
	 * 16-bit fields. Field 0 is the kind, fields 1 and 2 are the tile position, and fields 3 to 22
	 * are passed to the object as values.
	 */
	private static void loadObjects() {
		hiddenCount = 0;
		loadingObjects = true;
		int objectIndex = 0;
		int pos = 0;
		currentValue = 0;
		itemsTotal = 0;
		int[] fields = new int[23];
		int[] values = new int[20];
		byte[] data = objectData;
		playerStartFound = 0;
		while (pos < data.length) {
			// Fields are cleared for every record, so a short record reads zeros for the fields it
			// omits.
			for (int j = 0; j < 23; ++j) {
				fields[j] = 0;
			}
			int fieldCount = data[pos++] & 0xFF;
			for (int j = 0; j < fieldCount; ++j) {
				fields[j] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
			}
			int kind = fields[0];
			try {
				int rawX = fields[1];
				int rawY = fields[2];
				int scaledX;
				int tileX = (scaledX = rawX * 16) / 16;
				int scaledY;
				int tileY = (scaledY = rawY * 16) / 16;
				for (int j = 0; j < 20; ++j) {
					values[j] = fields[j + 3];
				}
				int objectType = -1;
				int variant = -1;
				if (kind == 0) {
					// player start
					playerStartFound = 1;
					// A spawn point saved by enterStage takes priority over the map's start; the
					// map's start is used only after resetState.
					if (spawnX == -1 && spawnY == -1) {
						spawnX = tileX << 8;
						spawnY = tileY << 8;
						spawnFacing = values[0] != 0;
					}
					// On level 8, a player object carried over from the previous stage replaces
					// the current one before it is added and initialised.
					if (levelIndex == 8 && Actor.pendingPlayer != null && player.transferred) {
						player = Actor.pendingPlayer;
						player.transferred = false;
						Actor.player2 = player;
					}
					Actor.pendingPlayer = null;
					System.gc();
					addObject(player);
					player.respawn(18954, spawnX, spawnY, spawnFacing, values[1]);
					updateCamera();
					// The camera is snapped to its computed target so the stage does not open with
					// a scroll.
					cancelWidget.posX = cameraX;
					cancelWidget.posY = cameraY;
					_nOldTile1 = -1;
					_nOldTile2 = -1;
				} else {
					// A table entry packs the object type in bits 8 to 23 and a variant in the low
					// byte. Example: 0x001A05 gives type 26 and variant 5.
					objectType = objectTypeTable[kind] >> 8 & 0xFFFF;
					// Variant codes: 254 becomes noTargetIndex(), 255 becomes -1, and 253 becomes
					// defaultSpriteType(). Kind 0 never reaches this branch and leaves objectType
					// at -1, so no extra object is built for the player start.
					if ((variant = objectTypeTable[kind] & 0xFF) == 254) {
						variant = noTargetIndex();
					} else if (variant == 255) {
						variant = -1;
					} else if (variant == 253) {
						variant = defaultSpriteType();
					}
				}
				if (objectType >= 0) {
					new Actor(objectType, variant, tileX, tileY, values);
				}
			} catch (Exception ex) {
				System.out.println("error for object #2");
				ex.printStackTrace();
			}
		}
		loadingObjects = false;
		// Saved states are applied only after every object exists, because restoreSprites matches
		// them by actor id.
		restoreSprites();
		if (pendingEvent != 0) {
			handleCommand(pendingEvent, 1);
		}
		stageTime = savedStageTime;
		System.gc();
	}

	private static int noTargetIndex() {
		return -1;
	}

	private static int defaultSpriteType() {
		// Returns 53 on levels 3, 4 and 6, and 62 on every other level.
		if (levelIndex != 3 && levelIndex != 4 && levelIndex != 6) {
			return 62;
		}
		return 53;
	}

	/**
	 * Clears everything enterStage carries, so the next loadObjects uses the map's start point and
	 * restoreSprites restores nothing.
	 */
	private static void resetState() {
		spawnX = -1;
		spawnY = -1;
		savedStageTime = 0;
		spawnFacing = false;
		pendingEvent = 0;
		savedSprites = null;
		flagCount = 0;
		savedCount = 0;
		savedFlagCount = 0;
		stateBuffer[0] = 0;
	}

	private static void saveSprites() {
		savedLevel = levelIndex;
		savedCount = 0;
		savedSprites = new int[100][];
		System.gc();
		for (int i = 0; i < actorCount; ++i) {
			// Skips the player type 18954, and saves type 19211 actors only while they are in
			// state 2 or 3. Every other actor is saved.
			if ((actors[i].typeId == 19211 && (actors[i].state == 3 || actors[i].state == 2) || actors[i].typeId != 19211) && actors[i].typeId != 18954) {
				savedSprites[savedCount] = actors[i].saveState();
				++savedCount;
			}
		}
		for (int i = 0; i < hiddenCount; ++i) {
			backupFlags[i] = flags[i];
		}
		savedFlagCount = hiddenCount;
		savedScroll = frameCount;
	}

	/**
	 * Runs only when the stage being loaded is the one saveSprites last recorded; otherwise the
	 * fresh map state stands.
	 */
	private static void restoreSprites() {
		if (savedLevel != levelIndex) {
			return;
		}
		for (int i = 0; i < savedFlagCount; ++i) {
			flags[i] = backupFlags[i];
		}
		flagCount = hiddenCount = savedFlagCount;
		for (int i = 0; i < actorCount; ++i) {
			for (int j = 0; j < savedCount; ++j) {
				if (savedSprites[j][0] == actors[i].delay) {
					actors[i].restoreState(savedSprites[j]);
				}
			}
		}
		frameCount = savedScroll;
	}

	private static void updateSprites() {
		for (int i = 0; i < effectCount; ++i) {
			Actor sprite;
			(sprite = effects[i]).update3();
			// An effect that fails the bounds check is either clamped back into range or, if it is
			// already in state or subState 2, forced fully into state 2 with bit 30 of its flags
			// cleared.
			if (sprite.hasFlag(1)) {
				if (sprite.state != 2 && sprite.state2 != 2) {
					clampToBounds(sprite);
				} else {
					sprite.state = 2;
					sprite.state2 = 2;
					sprite.params[29] = -1;
					sprite.params[14] = -1;
					sprite.playDeath();
					sprite.flags &= 0xBFFFFFFF;
				}
			}
		}
	}

	/**
	 * Affects only types 19211 and 17420. params[5] and params[6] are the allowed x range, and a
	 * sprite outside it is put at the end farther from the player. Example: range 1000 to 5000
	 * with player.x 4000 gives distances 3000 and 1000, so x becomes 1000.
	 */
	private static void clampToBounds(Actor sprite) {
		if (sprite.typeId != 19211 && sprite.typeId != 17420) {
			return;
		}
		if (sprite.posX < sprite.params[5] || sprite.posX > sprite.params[6]) {
			if (abs(player.posX - sprite.params[5]) > abs(player.posX - sprite.params[6])) {
				sprite.posX = sprite.params[5];
				return;
			}
			sprite.posX = sprite.params[6];
		}
	}

	/**
	 * x and y are tile units, stored as 8.8 fixed point. The current level's actors are saved
	 * before leaving so they can be restored if the player comes back.
	 */
	public static void enterStage(int x, int y, boolean flag, int event) {
		spawnX = x << 8;
		spawnY = y << 8;
		savedStageTime = stageTime;
		spawnFacing = flag;
		pendingEvent = event;
		stateBuffer[0] = 1;
		stateBuffer[1] = player.params[5];
		stateBuffer[2] = player.params[6];
		stateBuffer[5] = player.params[35];
		stateBuffer[7] = player.waitTimer;
		stateBuffer[8] = player.params[23];
		stateBuffer[9] = keys;
		stateBuffer[10] = currentSlot;
		stateBuffer[11] = player.params[42];
		stateBuffer[12] = enemiesExtra;
		stateBuffer[13] = timeCount;
		stateBuffer[14] = itemCount;
		saveSprites();
	}

	public static void runScript(int steps) {
		scriptPaused = false;
		// When a script is already running, the mode is kept and only the script position is
		// replaced.
		if (!autoMode) {
			cheatEnabled = true;
			autoMode = true;
			scriptMode = 19;
		}
		// A negative argument selects the title exit: runScript sees scriptIndex -1 and returns to
		// the menu.
		if (steps < 0) {
			scriptIndex = -1;
			player.flags |= 0x20000000;
			// Masking the low 8 bits rounds the camera down to a whole unit of the 8.8 position.
			scriptCameraX = cancelWidget.posX & ~0xFF;
			scriptCameraY = cancelWidget.posY & ~0xFF;
			targetCameraX = 0;
			targetCameraY = 0;
			cameraSteps = 0;
			return;
		}
		// skip length-prefixed scripts until the requested one
		scriptIndex = 0;
		scriptStart = 1;
		scriptEnd = (short) (loadBuffer[scriptStart] & 0xFF | (loadBuffer[scriptStart + 1] & 0xFF) << 8);
		// Example: if script 0's length at offset 1 is 10, then script 1's length is read at
		// offset 1 + 2 + 10 = 13.
		while (scriptIndex < steps) {
			++scriptIndex;
			scriptStart += 2 + scriptEnd;
			scriptEnd = (short) (loadBuffer[scriptStart] & 0xFF | (loadBuffer[scriptStart + 1] & 0xFF) << 8);
		}
		scriptStart += 2;
		scriptEnd += scriptStart;
		scriptPc = scriptStart;
		opCount = 0;
		waitTicks = 0;
		player.flags |= 0x20000000;
		scriptCameraX = cancelWidget.posX & ~0xFF;
		scriptCameraY = cancelWidget.posY & ~0xFF;
		targetCameraX = 0;
		targetCameraY = 0;
		cameraSteps = 0;
		scriptSprites = new Actor[16];
		registers = new int[32];
		countB = -1;
		// With mode 3, runScript returns right after its index check, so the mode-2 call is the
		// one that runs the first ops at once.
		if (steps == 1 && loadedLevel == 0) {
			scriptMode = 3;
			runScript();
			scriptMode = 2;
			runScript();
		}
	}

	/**
	 * Undoes the player flag changes made by jumpScript and runScript, clears the sleep bit on
	 * effects, and puts the player where slot 0 ended.
	 */
	private static void endScript() {
		if (!autoMode) {
			return;
		}
		cheatEnabled = false;
		autoMode = false;
		bannerTextIndex = -1;
		player.flags |= 0x80000000;
		player.flags &= 0xdfffffff;
		player.flags &= ~0x800000;
		player.state = 1;
		Actor.resetPlayerAction();
		Actor.resetPlayerAction();
		for (int i = 0; i < effectCount; ++i) {
			effects[i].flags &= ~0x800000;
		}
		if (scriptSprites != null && scriptSprites[0] != null) {
			if ((scriptSprites[0].flags & 1) != 0) {
				player.flags |= 1;
			} else {
				player.flags &= ~1;
			}
			player.posX = scriptSprites[0].posX;
			player.posY = scriptSprites[0].posY;
		}
		scriptSprites = null;
		registers = null;
		setInputLock(2);
	}

	/**
	 * Called once per tick. It eases the camera, animates the script sprites, then runs ops until
	 * a wait, a pause, a blocking op or the script's end.
	 */
	private static void runScript() {
		if (scriptMode == 0) {
			player.flags &= 0x7fffffff;
			player.flags |= 0x800000;
		}
		if (scriptIndex == -1) {
			if (scriptMode <= 3) {
				paintTitleScreen();
				exitLevel();
			}
			return;
		}
		if (scriptMode >= 3) {
			return;
		}
		if (scriptMode == 0 && countdown > 0) {
			--countdown;
			if (countdown == 0) {
				bannerTextIndex = -1;
				panelDirtyFlags |= 1;
			}
		}
		if (scriptPc == scriptEnd && waitTicks == 0) {
			endScript();
			dirtyFlags |= 1;
			cameraX = scriptCameraX;
			cameraY = scriptCameraY;
			cancelWidget.posX = scriptCameraX;
			cancelWidget.posY = scriptCameraY;
			return;
		}
		// skip the whole script
		if ((buttonsPressed & 0x8000) != 0) {
			bannerTextIndex = -1;
			scriptPaused = false;
			leftDialog = null;
			rightDialog = null;
			leftPortrait = null;
			rightPortrait = null;
			setInputLock(2);
			while (scriptPc != scriptEnd || waitTicks != 0) {
				runScript();
				scriptPaused = false;
				cameraX = scriptCameraX;
				cameraY = scriptCameraY;
				cancelWidget.posX = scriptCameraX;
				cancelWidget.posY = scriptCameraY;
			}
			return;
		}
		// skip to the next pause or banner
		if ((buttonsPressed & 0x4020) != 0) {
			dirtyFlags |= 2;
			if (scriptPaused) {
				scriptPaused = false;
				return;
			}
			bannerTextIndex = -1;
			setInputLock(2);
			while ((scriptPc != scriptEnd || waitTicks != 0) && bannerTextIndex == -1 && !scriptPaused) {
				runScript();
				cameraX = scriptCameraX;
				cameraY = scriptCameraY;
				cancelWidget.posX = scriptCameraX;
				cancelWidget.posY = scriptCameraY;
			}
			return;
		}
		if (cameraSteps > 0) {
			// Moves 1/cameraSteps of the remaining distance each tick. Example: from 0 toward 3000
			// in 3 steps gives 1000, 2000, then exactly 3000.
			scriptCameraX = ((cameraSteps - 1) * scriptCameraX + targetCameraX) / cameraSteps;
			scriptCameraY = ((cameraSteps - 1) * scriptCameraY + targetCameraY) / cameraSteps;
			--cameraSteps;
		}
		for (int i = 0; i < 16; ++i) {
			Actor sprite;
			if ((sprite = scriptSprites[i]) != null && (sprite.flags & 0x20000000) == 0) {
				if ((sprite.flags & 0x8000000) != 0 && sprite.isAnimationEnd()) {
					sprite.restartAnimation();
					sprite.deltaX = 0;
					sprite.deltaY = 0;
				}
				sprite.tick();
				// A script sprite drawn with the player's sheet makes the player follow slot 0.
				if (sprite.sprite == player.sprite) {
					player.posX = scriptSprites[0].posX;
					player.posY = scriptSprites[0].posY;
				}
			}
		}
		do {
			if (scriptPaused) {
				return;
			}
			if (waitTicks > 0) {
				--waitTicks;
				return;
			}
			if (scriptPc >= scriptEnd) {
				return;
			}
			int opStart = scriptPc;
			byte op = loadBuffer[scriptPc++];
			++opCount;
			switch (op) {
			case 11: {
				// move camera
				short rawX;
				// Script coordinates are converted by shifting left 8, dividing by 22, then
				// multiplying by 16. Example: raw 44 gives 11264 / 22 * 16 = 8192.
				int moveX = ((rawX = (short) (loadBuffer[scriptPc] & 0xFF | (loadBuffer[scriptPc + 1] & 0xFF) << 8)) << 8) / 22 * 16;
				scriptPc += 2;
				short rawY;
				int moveY = ((rawY = (short) (loadBuffer[scriptPc] & 0xFF | (loadBuffer[scriptPc + 1] & 0xFF) << 8)) << 8) / 22 * 16;
				scriptPc += 2;
				int steps = loadBuffer[scriptPc++] & 0xFF;
				// The camera target is the negated position. A step count of 0 jumps there at
				// once.
				targetCameraX = -moveX;
				targetCameraY = -moveY;
				if (steps == 0) {
					scriptCameraX = targetCameraX;
					scriptCameraY = targetCameraY;
				}
				cameraSteps = steps;
				break;
			}
			case 21: {
				// spawn sprite
				int slot = loadBuffer[scriptPc++] & 0xFF;
				// One byte of this op is skipped and never used.
				scriptPc++;
				int kind = loadBuffer[scriptPc++] & 0xFF;
				short rawX;
				int posX = ((rawX = (short) (loadBuffer[scriptPc] & 0xFF | (loadBuffer[scriptPc + 1] & 0xFF) << 8)) << 8) / 22 * 16;
				scriptPc += 2;
				short rawY;
				int posY = ((rawY = (short) (loadBuffer[scriptPc] & 0xFF | (loadBuffer[scriptPc + 1] & 0xFF) << 8)) << 8) / 22 * 16;
				scriptPc += 2;
				int param = loadBuffer[scriptPc++] & 0xFF;
				// Script kinds are remapped to sprite sheet indices; kinds not listed are used
				// unchanged.
				switch (kind) {
				case 1:
					kind = 1;
					break;
				case 17:
					kind = 14;
					break;
				case 29:
					kind = 66;
					break;
				case 30:
					kind = 42;
					break;
				case 35:
					kind = 52;
					break;
				case 40:
					kind = 58;
					break;
				case 42:
					kind = 61;
					break;
				case 49:
					kind = 63;
					break;
				case 51:
					kind = 64;
					break;
				case 52:
					kind = 59;
					break;
				default:
					break;
				}
				// If the sheet is not loaded, the op's bytes are still consumed and no sprite is
				// made.
				if (fontTable[kind] == null) {
					break;
				}
				scriptSprites[slot] = new Actor(kind, 0, 0, param);
				scriptSprites[slot].posX = posX;
				if (kind == 58 && levelIndex == 4) {
					scriptSprites[slot].posX = posX + 19200;
				}
				scriptSprites[slot].posY = posY;
				// Kinds 63 and 64 get flag 0x4000000, and subState 2 when player.params[5] is 8,
				// otherwise subState 1.
				if (kind == 63 || kind == 64) {
					scriptSprites[slot].flags |= 0x4000000;
					if (player.params[5] == 8) {
						scriptSprites[slot].state2 = 2;
						break;
					}
					scriptSprites[slot].state2 = 1;
					break;
				}
				break;
			}
			case 22: {
				int slot = loadBuffer[scriptPc++] & 0xFF;
				scriptSprites[slot] = null;
				break;
			}
			case 23: {
				int slot = loadBuffer[scriptPc++] & 0xFF;
				int mask = readInt(loadBuffer, scriptPc);
				scriptPc += 4;
				scriptSprites[slot].flags |= mask;
				break;
			}
			case 24: {
				int slot = loadBuffer[scriptPc++] & 0xFF;
				int mask = readInt(loadBuffer, scriptPc);
				scriptPc += 4;
				scriptSprites[slot].flags &= ~mask;
				break;
			}
			case 25: {
				int slot = loadBuffer[scriptPc++] & 0xFF;
				int waypointX;
				// 255 in either byte means "no value", and both missing turns targeting off for
				// the slot.
				if ((waypointX = loadBuffer[scriptPc++] & 0xFF) == 255) {
					waypointX = -1;
				}
				int waypointY;
				if ((waypointY = loadBuffer[scriptPc++] & 0xFF) == 255) {
					waypointY = -1;
				}
				if (waypointX < 0 && waypointY < 0) {
					scriptSprites[slot].frameTick = 0;
					break;
				}
				scriptSprites[slot].action = waypointX;
				scriptSprites[slot].frameIndex = waypointY;
				scriptSprites[slot].frameTick = -1;
				break;
			}
			case 26: {
				int slot = loadBuffer[scriptPc++] & 0xFF;
				int animation = loadBuffer[scriptPc++] & 0xFF;
				scriptSprites[slot].setAnimation(animation);
				break;
			}
			case 27: {
				int slot = loadBuffer[scriptPc++] & 0xFF;
				int animation = loadBuffer[scriptPc++] & 0xFF;
				int register = loadBuffer[scriptPc++] & 0xFF;
				scriptSprites[slot].setAnimation(animation + registers[register]);
				break;
			}
			case 29: {
				int slot = loadBuffer[scriptPc++] & 0xFF;
				scriptSprites[slot].restartAnimation();
				break;
			}
			case 30: {
				int slot = loadBuffer[scriptPc++] & 0xFF;
				short posX = (short) (loadBuffer[scriptPc] & 0xFF | (loadBuffer[scriptPc + 1] & 0xFF) << 8);
				scriptPc += 2;
				short posY = (short) (loadBuffer[scriptPc] & 0xFF | (loadBuffer[scriptPc + 1] & 0xFF) << 8);
				scriptPc += 2;
				// Unlike ops 11 and 21, this op only shifts left 8 and does not apply the /22*16
				// conversion.
				scriptSprites[slot].posX = posX << 8;
				scriptSprites[slot].posY = posY << 8;
				break;
			}
			case 33: {
				int slot = loadBuffer[scriptPc++] & 0xFF;
				int palette = loadBuffer[scriptPc++] & 0xFF;
				// The palette is set on the sheet object, so anything drawn with that sheet uses
				// it.
				scriptSprites[slot].sprite.currentPalette = palette;
				break;
			}
			case 41: {
				// wait until the sprite's animation ends
				int slot = loadBuffer[scriptPc++] & 0xFF;
				if (!scriptSprites[slot].isAnimationEnd()) {
					// Rewinding to the opcode and undoing the count makes this op re-run next tick
					// until the animation is done.
					scriptPc = opStart;
					--opCount;
					return;
				}
				break;
			}
			case 42: {
				int ticks;
				// The loop's next pass decrements and returns. Example: a byte of 3 stalls this
				// call and the next two, and ops resume on the fourth call.
				waitTicks = (ticks = loadBuffer[scriptPc++] & 0xFF);
				break;
			}
			case 43:
				handleCommand(loadBuffer[scriptPc++] & 0xFF, loadBuffer[scriptPc++] & 0xFF);
				dirtyFlags |= 2;
				break;
			case 46: {
				int register = loadBuffer[scriptPc++] & 0xFF;
				int value = loadBuffer[scriptPc++] & 0xFF;
				registers[register] = value;
				break;
			}
			// An unknown op consumes only its opcode byte.
			default:
				break;
			}
		} while (scriptPc != scriptEnd);
	}

	private static void renderFrame2() {
		// Draws the sprites onto the shared screenGraphics, which must be set before this is
		// called.
		paintSprites(screenGraphics);
	}


/*
 * Holds the game's shared state in static fields and runs a level from it. runCommand takes
 * numbered commands and routes them to scripts, dialog panels, sounds, player damage and camera
 * scrolling. updateLevel advances the actors and then compacts the actor lists, and completeLevel
 * scores a finished level, stores best results and moves to the next one. The camera methods keep
 * cameraX and cameraY as negated world offsets that follow the player, a target actor or a
 * scripted position. Most methods read player, camera, screenGraphics and the actor arrays
 * directly, so these must be set before any method here is called.
 */


    /**
     * Paints the task icons into the lower panel, highest slot first so lower slots end up drawn
     * on top. Painting is skipped entirely once hudRefreshCount reaches 3.
     */
    private static void paintSprites(Graphics graphics) {
        if (scriptMode >= 3) {
            return;
        }
        if (scriptSprites == null) {
            return;
        }
        try {
            for (int index = 15; index >= 0; index--) {
                if (scriptSprites[index] != null) {
                    // shift down into the lower panel while painting
                    scriptSprites[index].posY += 1792;
                    scriptSprites[index].paint(graphics);
                    // The shift is taken back right after painting so it never builds up from
                    // frame to frame; 1792 >> 8 is 7 pixels.
                    scriptSprites[index].posY -= 1792;
                }
            }
            return;
        } catch (Exception e) {
            System.out.println("PaintTaskObjects()");
            e.printStackTrace();
            return;
        }
    }

    /**
     * Redraws the top panel (rows 0 to 48, objective text) and the bottom panel (rows 161 to 203,
     * task label, slots, frame and dialog panels) only when a redraw is requested, leaving the
     * play area between them untouched.
     */
    private static void paintHud() {
        SpriteFont frameSprite = fontTable[4];
        // Clips to the full 208 by 204 area that every painter here uses.
        screenGraphics.setClip(0, 0, 208, 204);
        screenGraphics.clipRect(0, 0, 208, 204);
        // A pending hudRefreshCount becomes a full redraw request and is consumed here, so each
        // refresh causes exactly one repaint.
        if (scriptMode > 0) {
            scriptMode = 0;
            pendingAction |= 2;
        }
        if ((pendingAction & 2) != 0) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 208, 49);
            screenGraphics.setColor(10039808);
            screenGraphics.drawLine(0, 48, 208, 48);
            screenGraphics.setColor(10039808);
            screenGraphics.fillRect(0, 46, 208, 2);
            // -1 means no objective; otherwise the text comes from string group 3, wrapped inside
            // 170 pixels starting at x 38.
            if (bannerTextIndex != -1) {
                screenGraphics.setColor(4883629);
                textFont.updateLineSpacing();
                textFont.drawWrappedText(screenGraphics, getString(3, bannerTextIndex), 38, 22, 170, 6);
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 161, 208, 43);
            screenGraphics.setColor(10039808);
            screenGraphics.drawLine(0, 161, 208, 161);
            screenGraphics.setColor(10039808);
            screenGraphics.fillRect(0, 162, 208, 2);
            // The task label and slots appear only while a task list exists; 104 is the horizontal
            // centre of the 208-pixel width.
            if (scriptSprites != null) {
                textFont.drawText(screenGraphics, getString(2, 335), 104, 177, 33);
                drawSlots(screenGraphics, 96, 99);
                frameSprite.drawFrame(screenGraphics, 4, 10, 202, 1, 0, 0);
            }
            // Dialog panels created by commands 211 and 215 are drawn over the bottom panel;
            // commands 212 and 216 null them so they stop appearing.
            if (leftDialog != null) {
                leftDialog.drawText(screenGraphics);
            }
            if (rightDialog != null) {
                rightDialog.drawText(screenGraphics);
            }
            // Every flag is cleared, not just bit 2, so any other bits set before this call are
            // dropped as well.
            pendingAction = 0;
        }
    }

    /**
     * Clears the whole 208 by 204 area and draws a band over rows 92 to 114, framed by double
     * lines at rows 90 and 91 and at 115 and 116, with string 149 of group 2 placed at x 104, y
     * 102, the band's middle.
     */
    private static void paintTitleScreen() {
        screenGraphics.setClip(0, 0, 208, 204);
        screenGraphics.clipRect(0, 0, 208, 204);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 208, 204);
        screenGraphics.setColor(10039808);
        screenGraphics.drawLine(0, 91, 208, 91);
        screenGraphics.drawLine(0, 90, 208, 90);
        screenGraphics.drawLine(0, 115, 208, 115);
        screenGraphics.drawLine(0, 116, 208, 116);
        screenGraphics.setColor(15502080);
        screenGraphics.fillRect(0, 92, 208, 23);
        // The palette change stays on titleFont after this call, so later titleFont text also uses
        // palette 1 unless something resets it.
        bannerSprite.currentPalette = 1;
        bannerSprite.drawText(screenGraphics, getString(2, 149), 104, 102, 3);
    }

    /**
     * Dispatches one command: the first matching branch handles it, and unknown commands do
     * nothing. Depending on the command, value is a sound id, text id, damage amount, script id,
     * duration or scroll distance.
     */
    public static void handleCommand(int command, int value) {
        if (command == 45) {
            playSound(3);
            return;
        }
        if (command == 2) {
            countdown = value;
            return;
        }
        // Changes the objective text and marks panel bit 1 dirty; -1 hides the objective in
        // paintHud.
        if (command == 3) {
            bannerTextIndex = value;
            panelDirtyFlags |= 1;
            return;
        }
        // commands 100..199 go to actors tagged with that id
        if (command >= 100 && command <= 199) {
            // Every matching actor is triggered, so several actors may share one id; when nothing
            // matches, the command is dropped.
            for (int index = 0; index < actorCount; index++) {
                if (actors[index].groupId == command) {
                    actors[index].onEvent(value);
                }
            }
            return;
        }
        // Any damage other than exactly 100 leaves the player at least 1 health and plays
        // animation 34, while 100 may bring health to 0. Example: health 30 and value 50 give -20,
        // clamped to 1; value 100 gives 0. Either way the combo resets.
        if (command == 241) {
            if (value != 100) {
                player.waitTimer -= value;
                if (player.waitTimer <= 0) {
                    player.waitTimer = 1;
                }
                player.setActionState(34, 1, false);
            } else {
                player.waitTimer -= value;
                if (player.waitTimer <= 0) {
                    player.waitTimer = 0;
                }
            }
            pageIndex |= 0x20000;
            itemCount = 0;
            return;
        }
        // Remaps some sound ids before playing them; values not listed, such as 7, pass through
        // unchanged, and 53 and 55 map to the same sound.
        if (command == 250) {
            switch (value) {
                case 1:
                    value = 31;
                    break;
                case 40:
                    value = 38;
                    break;
                case 41:
                    value = 6;
                    break;
                case 42:
                    value = 17;
                    break;
                case 43:
                    value = 18;
                    break;
                case 44:
                    value = 19;
                    break;
                case 45:
                    value = 20;
                    break;
                case 46:
                    value = 21;
                    break;
                case 47:
                    value = 22;
                    break;
                case 48:
                    value = 23;
                    break;
                case 49:
                    value = 24;
                    break;
                case 50:
                    value = 25;
                    break;
                case 51:
                    value = 36;
                    break;
                case 52:
                    value = 27;
                    break;
                case 53:
                    value = 33;
                    break;
                case 54:
                    value = 29;
                    break;
                case 55:
                    value = 33;
                    break;
                case 56:
                    value = 30;
                    break;
                default:
                    break;
            }
            playSound(value);
            return;
        }
        // Runs script value after releasing actor control. Value -1 is dropped while control is
        // locked, while the camera is scripted, or while either target has status 4.
        if (command == 251) {
            if (value == -1 && (Actor.paused || cameraScripted || Actor.altTarget != null && Actor.altTarget.hasFlag(4) || Actor.bossSprite != null && Actor.bossSprite.hasFlag(4))) {
                return;
            }
            endActorControl();
            runScript(value);
            return;
        }
        // Behaves like 251, but only on difficulty 0; on other difficulties command 239 fails
        // every test below and does nothing.
        if (command == 239 && bestTime == 0) {
            if (value == -1 && (Actor.paused || cameraScripted || Actor.altTarget != null && Actor.altTarget.hasFlag(4) || Actor.bossSprite != null && Actor.bossSprite.hasFlag(4))) {
                return;
            }
            endActorControl();
            runScript(value);
            return;
        }
        // Runs only while scriptEnabled is set; otherwise command 246 is ignored, because the else
        // chain below is skipped.
        if (command == 246) {
            if (cheatEnabled) {
                endActorControl();
                runScript(value);
                return;
            }
        } else {
            // Runs the -1 script only when control is not locked and the camera is not scripted.
            if (command == 255) {
                if (!Actor.paused && !cameraScripted) {
                    runScript(-1);
                    return;
                }
                return;
            }
            // Starts the scripted camera; any nonzero value also sets cameraLockTimer to 30,
            // whatever the value is.
            if (command == 254) {
                if (value == 0) {
                    startScriptedCamera();
                    return;
                }
                startScriptedCamera();
                cameraLockTimer = 30;
                return;
            }
            // Ignored while player.data[16] is 1. A value of 1 or more starts the scripted camera
            // and uses the value as cameraLockTimer; 0 or less ends scripted mode without moving
            // cameraX or cameraY.
            if (command == 248) {
                if (player.params[16] == 1) {
                    return;
                }
                endActorControl();
                if (value >= 1) {
                    startScriptedCamera();
                    cameraLockTimer = value;
                    return;
                }
                cameraScripted = false;
                return;
            }
            // This command only ever adds bits to Actor.globalFlags.
            if (command == 249) {
                Actor.currentSet |= value;
                return;
            }
            if (command == 210) {
                scriptPaused = true;
                return;
            }
            // Opens the left dialog panel for the given value, with its portrait chosen by
            // portraitIndex. hudAnimFrame wraps at 8 and hudBlinkFrame at 2 before the panel is
            // built.
            if (command == 211) {
                int[] noParams = new int[0];
                if (particleCount == 8) {
                    particleCount = 0;
                }
                leftDialog = new Actor(96, 5, 23, 5, noParams);
                if (hudBlinkFrame == 2) {
                    hudBlinkFrame = 0;
                }
                leftPortrait = new Actor(101, portraitFrames[portraitIndex], 121, 20, noParams);
                leftPortrait.screenSpace = true;
                leftPortrait.drawMode = 2;
                leftDialog.state = 6;
                leftDialog.params[0] = value;
                leftDialog.params[2] = 0;
                leftDialog.params[3] = 0;
                leftDialog.params[1] = 2;
                leftDialog.params[4] = 0;
                leftDialog.setAnimation(2);
                Actor.addXpToActor(leftDialog, 342);
                panelDirtyFlags |= 1;
                return;
            }
            if (command == 212) {
                leftDialog = null;
                panelDirtyFlags |= 1;
                leftPortrait = null;
                return;
            }
            // Mirrors 211 for the right side; the portrait also gets animation
            // portraitAnims[portraitIndex] and flag bit 1, and panel bit 2 is marked dirty.
            if (command == 215) {
                int[] noParams = new int[0];
                if (particleCount == 8) {
                    particleCount = 0;
                }
                rightDialog = new Actor(96, 5, 23, 5, noParams);
                if (hudBlinkFrame == 2) {
                    hudBlinkFrame = 0;
                }
                rightPortrait = new Actor(101, portraitFrames[portraitIndex], 121, 20, noParams);
                rightPortrait.screenSpace = true;
                rightPortrait.drawMode = 2;
                rightPortrait.setAnimation(portraitAnims[portraitIndex]);
                rightPortrait.flags |= 1;
                rightDialog.state = 6;
                rightDialog.params[0] = value;
                rightDialog.params[2] = 0;
                rightDialog.params[3] = 0;
                rightDialog.params[1] = 2;
                rightDialog.params[4] = 0;
                rightDialog.setAnimation(3);
                Actor.addXpToActor(rightDialog, 342);
                panelDirtyFlags |= 2;
                return;
            }
            if (command == 216) {
                rightDialog = null;
                panelDirtyFlags |= 2;
                rightPortrait = null;
                return;
            }
            // Replaces only the left portrait, using the animation one below the one the right
            // portrait gets for the same portraitIndex; no dialog panel is created.
            if (command == 217) {
                int[] noParams = new int[0];
                if (hudBlinkFrame == 2) {
                    hudBlinkFrame = 0;
                }
                leftPortrait = new Actor(101, portraitFrames[portraitIndex], 121, 20, noParams);
                leftPortrait.setAnimation(portraitAnims[portraitIndex] - 1);
                return;
            }
            // Replaces the right portrait with fixed frame 4 and animation 18, ignoring both
            // portraitIndex and value.
            if (command == 218) {
                int[] noParams = new int[0];
                if (hudBlinkFrame == 2) {
                    hudBlinkFrame = 0;
                }
                rightPortrait = new Actor(101, 4, 121, 20, noParams);
                rightPortrait.setAnimation(18);
                return;
            }
            // 50 sets Actor.forcedAction before the player performs action value; 213 performs the
            // same action without setting that flag.
            if (command == 50) {
                Actor.isBoss = true;
                player.fire(value);
                return;
            }
            if (command == 213) {
                player.fire(value);
                return;
            }
            if (command == 219) {
                portraitIndex = value;
                return;
            }
            // Places a task icon at the player's position in slot 0, replacing whatever was there,
            // so taskObjects must already exist. The position is synced first and shifted right by
            // 8 for the constructor, so x 25600 gives 100. The variant is 2 when player.params[5] is
            // 8 and 1 otherwise.
            if (command == 214) {
                int unusedX = 0;
                int unusedY = 0;
                int objectType;
                if (player.dying) {
                    objectType = 64;
                } else {
                    objectType = 63;
                }
                player.clearTarget();
                int tileX = player.posX >> 8;
                int tileY = player.posY >> 8;
                scriptSprites[0] = new Actor(objectType, tileX, tileY, 0);
                if (objectType == 63 || objectType == 64) {
                    scriptSprites[0].flags |= 0x4000000;
                }
                scriptSprites[0].setAnimation(0 + registers[0]);
                if (player.params[5] == 8) {
                    scriptSprites[0].state2 = 2;
                } else {
                    scriptSprites[0].state2 = 1;
                }
                return;
            }
            // The distance is value << 8, divided by 22 with integer division and then multiplied
            // by 16. Example: value 11 gives 2816 / 22 = 128, times 16 = 2048, while value 1 gives
            // 11 * 16 = 176. scrollTimer restarts at scrollDuration, so command 222 must come
            // first for a new duration to apply.
            if (command == 220) {
                targetCameraX = cancelWidget.posX - (value << 8) / 22 * 16;
                targetCameraY = cancelWidget.posY - 1;
                cameraSteps = scrollDuration;
                return;
            }
            // Same as 220 with the two axes swapped.
            if (command == 221) {
                targetCameraX = cancelWidget.posX - 1;
                targetCameraY = cancelWidget.posY - (value << 8) / 22 * 16;
                cameraSteps = scrollDuration;
                return;
            }
            if (command == 222) {
                scrollDuration = value;
            }
        }
    }

    /**
     * Leaves the level. A running cinematic is stopped before the level is cleared, then a sound
     * plays and the thread sleeps 50 ms before the switch to state 38; an interrupted sleep is
     * only logged and the switch still happens.
     */
    private static void exitLevel() {
        if (autoMode) {
            endScript();
        }
        stopSound();
        playSound(5);
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
            System.out.println("DLMB EXCEPTION #357");
        }
        screenState = 38;
        frameCount3 = 0;
    }

    private static void completeLevel() {
        int counter = 0;
        penaltySeconds = 0;
        int killPercent;
        // Kills are counted against enemiesTotal + enemiesExtra and capped at 100, and with no
        // enemies the percentage is 0. Example: 18 kills out of 15 + 5 gives 90.
        if (currentValue + enemiesExtra > 0) {
            killPercent = 100 * currentSlot / (currentValue + enemiesExtra);
        } else {
            killPercent = 0;
        }
        if (killPercent > 100) {
            killPercent = 100;
        }
        int targetScore;
        // Target is 100 plus 3 per pair of enemies, times (difficulty + 1) * 10000. Score is the
        // kill percentage plus 3 per secret, minus 20 per death. Without enemies both the kill
        // part and its base drop out. Example: 20 enemies on difficulty 0 gives (100 + 30) * 10000
        // = 1300000.
        if (currentValue + enemiesExtra > 0) {
            targetScore = (100 + 3 * ((currentValue + enemiesExtra) / 2)) * ((bestTime + 1) * 10000);
            score = killPercent + 3 * missCount - 20 * deaths;
        } else {
            targetScore = 100 * ((bestTime + 1) * 10000);
            score = 3 * missCount - 20 * deaths;
        }
        // levels 2 and 5 have no collectible slot
        int slotIndex = levelIndex < 2 ? levelIndex : levelIndex - 1;
        // Examples: level 3 maps to slot 2, level 6 to slot 4, and level 8 to slot 6, so seven
        // levels fill slots 0 to 6.
        int slot = levelIndex >= 5 ? levelIndex - 2 : slotIndex;
        bitBuffer[slot * 3 + bestTime] += attemptBonus;
        // A negative score is raised to 0 before scaling, so 0 is the lowest score stored.
        if (score < 0) {
            score = 0;
        }
        score = score * (bestTime + 1) * 10000;
        // Rank is 0 below 60 percent of the target, 1 from 60 up to 80 percent, and 2 at 80
        // percent or more, then raised by 3 per difficulty. Example: 90 kills, 2 secrets and 1
        // death give 76, scaled to 760000; 760000 * 100 / 60 = 1266666 is below 1300000, so rank
        // 0.
        if (score * 100 / 60 < targetScore) {
            rank = 0;
        } else if (score * 100 / 80 < targetScore) {
            rank = 1;
        } else {
            rank = 2;
        }
        rank += bestTime * 3;
        bytesH[levelIndex * 3 + bestTime] = 1;
        // Best results are replaced as a group only on a strictly higher score, so a tie keeps the
        // older record. bestTimes equals levelTime here because timePenalty was zeroed above.
        if (score > bestScores[levelIndex]) {
            bestScores[levelIndex] = score;
            bestStars[levelIndex] = (byte) rank;
            if (currentSlot != 0) {
                bestAccuracy[levelIndex] = 100 * currentSlot / (currentValue + enemiesExtra);
            } else {
                bestAccuracy[levelIndex] = 0;
            }
            if (itemsTotal != 0) {
                bestHitRate[levelIndex] = 100 * keys / itemsTotal;
            } else {
                bestHitRate[levelIndex] = 0;
            }
            bestItems[levelIndex] = missCount;
            bestDeaths[levelIndex] = deaths;
            bestDifficulty[levelIndex] = bestTime;
            bestTimes[levelIndex] = elapsedTicks + penaltySeconds * 12;
        }
        lastElapsedTime = elapsedTicks;
        // Unlocks the following level, capped at 9.
        if (unlockedLevels <= levelIndex + 1) {
            unlockedLevels = levelIndex + 2;
        }
        if (unlockedLevels > 9) {
            unlockedLevels = 9;
        }
        System.out.println(new StringBuffer().append("EL _nUnlockedLevels = ").append(unlockedLevels).toString());
        // Steps past levels 2 and 5, the same levels that have no collectible slot. levelStartId
        // is only updated while the new level is below 9, and progress is saved before the switch
        // to state 45.
        levelIndex++;
        if (levelIndex == 2 || levelIndex == 5) {
            levelIndex++;
        }
        if (levelIndex < 9) {
            currentLevel = levelIds2[levelIndex];
        }
        syncRecordStore(true);
        screenState = 45;
        frameCount3 = 0;
    }

    /**
     * Does nothing unless control is locked. Otherwise the player's position is synced before the
     * targets are cleared, and the player returns to state 1; runCommand calls this before running
     * a script or starting a scripted camera.
     */
    private static void endActorControl() {
        if (Actor.paused) {
            Actor.endRecoil();
            player.clearTarget();
            Actor.resetPlayerAction();
            player.state = 1;
        }
    }

    private static void startScriptedCamera() {
        // Animations 21, 20 and 15 are replaced by state 4 with animation 27 before scripted mode
        // starts.
        if (player.action == 21 || player.action == 20 || player.action == 15) {
            player.state = 4;
            player.setAnimation(27);
            player.params[4] = 0;
        }
        // Clears flag bit 0x20000000 on the player, the same bit resetPlayerForPan clears.
        player.flags &= 0xdfffffff;
        if (lastPage == 0 || lastPage == 3) {
            lastPage = 1;
        }
        // A pending cameraTarget is dropped, updateCamera runs once without it, and that result is
        // copied to the camera actor before the position is captured below.
        if (cameraTarget != null) {
            cameraTarget = null;
            updateCamera();
            cancelWidget.posX = cameraX;
            cancelWidget.posY = cameraY;
        }
        // Stored negated, so updateCamera's -scriptCameraX is the current camera.x and the easing
        // holds the camera where it stands.
        flashColor = -cancelWidget.posX;
        flashTimer = -cancelWidget.posY;
        cancelWidget.posY = -flashTimer;
        cameraScripted = true;
    }

    private static void updateLevel() {
        try {
            hasDeadActors = false;
            // levelTicks stops counting while actor control is locked.
            if (!Actor.paused) {
                frameCount++;
            }
            if (autoMode) {
                runScript();
            }
            for (int index = 0; index < actorCount; index++) {
                Actor actor;
                // Actors flagged 0x80000 are never updated; hasDeadActors is set only for types
                // 19211 and 17420, so other flagged actors stay in the lists until one of those
                // two types is flagged.
                if (((actor = actors[index]).flags & 0x80000) != 0) {
                    if (actor.typeId == 19211 || actor.typeId == 17420) {
                        hasDeadActors = true;
                    }
                } else if (actor.typeId != 7 && actor.typeId != 28 && actor.typeId != 165) {
                    // While control is locked, most actors update only when frameTick is a
                    // multiple of 3. Types 18954 and 8, and type 19211 in states 0, 2 or 3, update
                    // every frame. Type 18954 is held still during cinematics, and type 161
                    // updates without the activity flag or status.
                    if ((!Actor.paused || abs(frameNumber) % 3 == 0 || actor.typeId == 18954 || actor.typeId == 8
                            || actor.typeId == 19211 && (actor.state == 3 || actor.state == 2 || actor.state == 0)) && (!autoMode || actor.typeId != 18954)
                            && ((actor.flags & 0x40000000) != 0 || actor.hasFlag(1) || actor.typeId == 161)) {
                        actor.update3();
                    }
                } else if ((actor.flags & 0x40000000) != 0 || actor.hasFlag(1)) {
                    actor.update3();
                }
            }
            // compact the actor lists, dropping actors flagged as removed
            if (hasDeadActors) {
                // Stable in-place compaction: survivors keep their order and the slots past the
                // new count are nulled. Example: with entries 1 and 3 of five flagged, entries 0,
                // 2 and 4 end up at indexes 0, 1 and 2, and actorCount becomes 3.
                int kept = 0;
                for (int index = 0; index < actorCount; index++) {
                    if ((actors[index].flags & 0x80000) != 0) {
                        actors[index] = null;
                    } else {
                        if (kept != index) {
                            actors[kept] = actors[index];
                            actors[index] = null;
                        }
                        kept++;
                    }
                }
                actorCount = kept;
                int solidKept = 0;
                for (int index = 0; index < effectCount; index++) {
                    if ((effects[index].flags & 0x80000) != 0) {
                        effects[index] = null;
                    } else {
                        if (solidKept != index) {
                            effects[solidKept] = effects[index];
                            effects[index] = null;
                        }
                        solidKept++;
                    }
                }
                effectCount = solidKept;
                int triggerKept = 0;
                for (int index = 0; index < bigCount; index++) {
                    if ((actorGroupE[index].flags & 0x80000) != 0) {
                        actorGroupE[index] = null;
                    } else {
                        if (triggerKept != index) {
                            actorGroupE[triggerKept] = actorGroupE[index];
                            actorGroupE[index] = null;
                        }
                        triggerKept++;
                    }
                }
                bigCount = triggerKept;
            }
            return;
        } catch (Exception e) {
            System.out.println("UpdateLevel");
            e.printStackTrace();
            return;
        }
    }

    /**
     * Puts the camera on the player with no easing: 96 pixels (24576) from the left edge when flag
     * bit 1 is clear, 118 pixels (30208) when it is set. The player sits 113 pixels (28928) down,
     * except on level 1 past column 895, which uses 85 pixels (21760). The result also becomes the
     * saved position, and player.data[36] is cleared.
     */
    private static void resetCamera() {
        cameraX = -player.posX + ((player.flags & 1) == 0 ? 24576 : 30208);
        player.params[36] = 0;
        if (levelIndex != 0 && (levelIndex != 1 || -cameraX >> 8 >= 895)) {
            if (-cameraX >> 8 > 895 && levelIndex == 1) {
                cameraY = -player.posY + 21760;
            } else {
                cameraY = -player.posY + 28928;
            }
        } else {
            cameraY = -player.posY + 28928;
        }
        scriptCameraX = cameraX;
        scriptCameraY = cameraY;
    }

    /**
     * Uses the same calculation as resetCamera, but also moves the camera actor there at once.
     */
    public static void syncCamera() {
        cameraX = -player.posX + ((player.flags & 1) == 0 ? 24576 : 30208);
        player.params[36] = 0;
        if (levelIndex != 0 && (levelIndex != 1 || -cameraX >> 8 >= 895)) {
            if (-cameraX >> 8 > 895 && levelIndex == 1) {
                cameraY = -player.posY + 21760;
            } else {
                cameraY = -player.posY + 28928;
            }
        } else {
            cameraY = -player.posY + 28928;
        }
        cancelWidget.posX = scriptCameraX = cameraX;
        cancelWidget.posY = scriptCameraY = cameraY;
    }

    /**
     * When any pan flag is 1 and the player is in animation 21 or 15, this returns the player to
     * state 1 and animation 0 and clears flag bit 0x20000000 before the pan offset is applied.
     */
    private static void resetPlayerForPan() {
        if ((bubbleX == 1 || bubbleY == 1 || bubbleAlpha == 1) && (player.action == 21 || player.action == 15)) {
            player.flags &= 0xdfffffff;
            player.state = 1;
            player.setAnimation(0);
        }
    }

    /**
     * Computes cameraX and cameraY for this frame in one of three modes: scripted easing,
     * following cameraTarget, or following the player with an offset chosen by pan flags,
     * animation and state. The camera actor itself is not moved here.
     */
    public static void updateCamera() {
        if (cameraScripted) {
            // ease towards the scripted position in steps of 1024
            if (abs(cameraX + flashColor) > 1024) {
                // Example: cameraX moving from 5000 towards 2000 goes to 3976, then 2952, then
                // snaps to 2000 once the gap is 952.
                if (cameraX < -flashColor) {
                    cameraX += 1024;
                } else {
                    cameraX -= 1024;
                }
            } else {
                cameraX = -flashColor;
            }
            if (abs(cameraY + flashTimer) > 1024) {
                if (cameraY < -flashTimer) {
                    cameraY += 1024;
                } else {
                    cameraY -= 1024;
                }
            } else {
                cameraY = -flashTimer;
            }
            // A pan flag overrides the eased X with a fixed player offset of 96, 118 or 104 pixels
            // and returns, while the eased Y still applies.
            if (bubbleX == 1) {
                resetPlayerForPan();
                cameraX = -player.posX + 24576;
                return;
            }
            if (bubbleY == 1) {
                resetPlayerForPan();
                cameraX = -player.posX + 28672 + 1536;
                return;
            }
            if (bubbleAlpha == 1) {
                resetPlayerForPan();
                cameraX = -player.posX + 26624;
            }
            return;
        }
        // Cinematics leave both values untouched.
        if (autoMode) {
            return;
        }
        // Follows cameraTarget only after cameraLockTimer has gone negative. Both branches put the
        // target 26624 (104 pixels, the middle of the 208-wide view) from the left edge, and Y
        // puts it 85 pixels (21760) down.
        if (!cameraScripted && cameraTarget != null && cameraLockTimer < 0) {
            if (abs(cameraTarget.posX - (-cameraX + 26624)) > 0) {
                if (cameraTarget.posX < -cameraX + 26624) {
                    cameraX = -(cameraTarget.posX - 26624);
                } else {
                    cameraX = -(cameraTarget.posX + 26624 - 53248);
                }
            }
            if (abs(cameraTarget.posY - (-cameraY + 21760)) > 0) {
                cameraY = -(cameraTarget.posY - 21760);
                return;
            }
        } else {
            // Pans use offsets of 48, 166 and 104 pixels. Animation 17, finished animation 4,
            // state 11 and any animation other than 0, 2 and 58 use the facing offset of 96 or
            // 118. State 6 (except with animation 48) and state 40 use 48 or 167. Animations 0, 2
            // and 58 with no other case keep the previous cameraX.
            Actor target = player;
            if (bubbleX == 1) {
                resetPlayerForPan();
                cameraX = -target.posX + 12288;
            } else if (bubbleY == 1) {
                resetPlayerForPan();
                cameraX = -target.posX + 40960 + 1536;
            } else if (bubbleAlpha == 1) {
                resetPlayerForPan();
                cameraX = -target.posX + 26624;
            } else if (player.action == 17) {
                cameraX = -target.posX + ((target.flags & 1) == 0 ? 24576 : 30208);
            } else if (player.action == 4) {
                // Animation 4 centres the player until it finishes, then data[36] latches to 1 and
                // the facing offset takes over until resetCamera or snapCamera clears it.
                if (player.params[36] == 0) {
                    cameraX = -target.posX + 26624;
                    if (player.isAnimationEnd()) {
                        player.params[36] = 1;
                    }
                } else {
                    cameraX = -target.posX + ((target.flags & 1) == 0 ? 24576 : 30208);
                }
            } else if (target.state == 11) {
                cameraX = -target.posX + ((target.flags & 1) == 0 ? 24576 : 30208);
            } else if (target.state == 6 && target.action != 48 || target.state == 40) {
                if (player.params[36] == 0) {
                    player.params[36] = 1;
                }
                cameraX = -target.posX + ((target.flags & 1) == 0 ? 12288 : 42752);
            } else if (player.action != 0 && player.action != 2 && player.action != 58) {
                cameraX = -target.posX + ((target.flags & 1) == 0 ? 24576 : 30208);
            }
            if (levelIndex != 0 && (levelIndex != 1 || -cameraX >> 8 >= 895)) {
                if (-cameraX >> 8 > 895 && levelIndex == 1) {
                    cameraY = -player.posY + 21760;
                } else {
                    cameraY = -player.posY + 28928;
                }
            } else {
                cameraY = -player.posY + 28928;
            }
            // While player.data[40] is 1, the camera centres on linkedActor's middle plus data[17]
            // pixels, negated when data[22] is nonzero and data[2] differs from data[3]; data[18]
            // adds a vertical pixel shift. target stays the linked actor for the health check
            // below.
            if (player.params[40] == 1) {
                target = player.link;
                int unusedOffset = 0;
                int offset;
                if (target.params[2] == target.params[3]) {
                    offset = target.params[17];
                } else {
                    offset = target.params[22] == 0 ? target.params[17] : -target.params[17];
                }
                cameraX = -(target.posX + (target.getWidth() >> 1) + (offset << 8)) + 26624;
                if (target.params[18] != 0) {
                    cameraY += target.params[18] << 8;
                }
            }
            // When the player has no health left, the current target is centred at 104 pixels.
            if (!cameraScripted && player.waitTimer <= 0) {
                cameraX = -target.posX + 26624;
            }
            if (clampPlayer) {
                clampPlayer = false;
            }
            if (clampPlayer && player.posX < 4096 - cameraX) {
                player.posX = 4096 - cameraX;
            }
            if (clampPlayer && player.posX > -cameraX + 49152) {
                player.posX = -cameraX + 49152;
            }
        }
    }


/*
 * Runs the game's MIDP canvas and keeps almost all shared state in static fields that every method
 * reads and writes. Key events become bit flags in buttonsHeld and buttonsReleased, and updateMenu
 * reads buttonsPressed to turn pages, feed a cheat sequence or leave a paged screen. A paged
 * screen starts with initScreen; after that, each updateMenu call lets renderMenu repaint once per
 * page change. Tile maps are painted into a 224x192 wrapping buffer by scrollTo and redrawRegion,
 * and drawBackground draws the background image to the screen in four clipped pieces set by the
 * camera. String tables are filled by loadPageData and read by getString, and sin and cos use a
 * table indexed by degrees.
 */

// main canvas of the game: key input, paged screens, tile background and string tables



	// vertical offset added to the camera position when drawing the background









	// cheat mode variables


	// graphics object of the screen














	// frame counter

	// key buffers


	// string tables and their end offsets

	//current page.

	// total page count

	// page type



	/**
	 * Updates actors by calling rightHud. Every active actor in actorGroupB is updated. An actor
	 * in actorGroupC qualifies when bit 30 of idleCounter is set, when it is active, or when
	 * autoMode is on; the throttle test then limits type 19211, and type 95 in mode 4 is never
	 * updated.
	 */
	private static void updateSprites3() {
		Actor actor;

		for (int i = 0; i < 48; i++) {
			if ((actor = actorGroupB[i]) != null) {
				if (actor.hasFlag(1)) {
					actor.tick();
				}
			}
		}

		for (int i = 0; i < actorCount; i++) {
			actor = actors[i];

			// active actors
			if ((actor.flags & 0x40000000) != 0 || actor.hasFlag(1) || autoMode) {
				// With throttleUpdates on, a type 19211 actor updates only if it is not done or
				// its mode is not 0, and then only when mode is 0, 2 or 3 or the frame number is a
				// multiple of 3; for example, a mode 1 actor skips frame 7 because 7 % 3 = 1.
				if (!Actor.paused || actor.typeId != 19211
						|| ((!actor.isAnimationEnd() || actors[i].state != 0)
								&& (abs(frameNumber) % 3 == 0 || actor.state == 3
										|| actor.state == 2 || actor.state == 0))) {

					if (actor.typeId != 95 || actor.state != 4) {
						actor.tick();
					}
				}
			}
		}
	}

	/** Get tile type at the given tile position, -1 outside the map */
	public static int getTileType(int x, int y) {

		// The local frameNumber shadows the static frame counter and holds a palette index, not a
		// frame.
		short frameNumber;

		if ((x < 0) || (x >= FrameSizeX) || (y < 0) || (y >= mapHeight)) {
			return -1;
		}

		// Map bytes are masked to 0..255 before the lookup; for example x=3, y=2 with
		// FrameSizeX=10 reads frameBytes[23].
		frameNumber = collisionMap[frameBytes[(x) + (y) * FrameSizeX] & 0xFF];

		// no data for this tile
		if (frameNumber < 0) {
			return 0;
		}
		return paletteData[frameNumber];
	}

	/**
	 * Keeps the tile view in step with pixel position (x, y), where >> 4 gives 16-pixel tiles and
	 * the view is 14 by 12 tiles (224/16, 192/16). It repaints everything on the first call or
	 * after a jump of a whole view, and otherwise repaints only the strips of newly exposed
	 * columns and rows.
	 */
	private static void scrollTo(int x, int y) {
		int tile1x = x >> 4;
		int tile1y = y >> 4;
		int tile2x = dragStartX >> 4;
		int tile2y = dragStartY >> 4;

		// check if the tile has already been drawn
		if (tile1x == _nOldTile1 && tile1y == _nOldTile2) {
			dragStartX = x;
			dragStartY = y;
			return;
		}

		if (_nOldTile1 == -1 && _nOldTile2 == -1 || abs(tile1x - tile2x) >= 14 || abs(tile1y - tile2y) >= 12) {
			redrawRegion(tile1x, tile1y, tile1x + 14, tile1y + 12);
		} else {
			// minX and minY are the smaller of the old and new tile coordinates, and maxX and maxY
			// the larger, so ranges are always built from low to high.
			int minX = (x >= dragStartX) ? tile2x : tile1x;
			int minY = (y >= dragStartY) ? tile2y : tile1y;
			int maxX = tile1x + tile2x - minX;
			int maxY = tile1y + tile2y - minY;
			int x0, y0;
			int x1, y1;
			// horizontal
			x0 = (dragStartX < x) ? minX + 14 : minX;
			x1 = x0 - minX + maxX;
			// Equal bounds mean an empty strip because the tile column did not change; the range
			// is widened by one column on the side the pixel position moved to.
			if (x0 == x1) // very very very very rare case
			{
				if (x > dragStartX) {
					x0--;
				} else if (x < dragStartX) {
					x1++;
				}
			}
			y0 = (dragStartY <= y) ? maxY : minY;
			redrawRegion(x0, y0, x1, y0 + 12);
			// vertical
			x0 = maxX;
			x1 = minX + 14;
			y0 = (dragStartY < y) ? minY + 12 : minY;
			y1 = (dragStartY < y) ? maxY + 12 : maxY;
			if (y0 == y1) // rare case
			{
				if (y > dragStartY) {
					y0--;
				} else if (y < dragStartY) {
					y1++;
				}
			}
			redrawRegion(x0, y0, x1, y1);
		}
		// The stored tile position is what the early return above compares against on the next
		// call.
		_nOldTile1 = tile1x;
		_nOldTile2 = tile1y;
		dragStartX = x;
		dragStartY = y;
	}



	/**
	 * Paints the tiles in the half-open tile range [x1, x2) by [y1, y2), clamping only the upper
	 * bounds to each layer's map size. Each tile goes to its wrapped spot in the 224x192 buffer,
	 * so tile column 15 lands at 240 % 224 = 16 pixels.
	 */
	private static void redrawRegion(int x1, int y1, int x2, int y2) {
		int x3 = x2;
		int y3 = y2;
		if (frame2Bytes != null) {
			if (x3 > FrameSize2X) {
				x3 = FrameSize2X;
			}
			if (y3 > FrameSize2Y) {
				y3 = FrameSize2Y;
			}
			// The second layer is painted only when its clamped range has a non-zero span on both
			// axes.
			if (x1 != x3 && y1 != y3) {

				// clip drawing on background
				backBuffer.setClip(0, 0, 224, 192);
				backBuffer.clipRect(0, 0, 224, 192);
				for (int x = x1; x < x3; x++) {
					for (int y = y1; y < y3; y++) {
						// index of the tile in the map
						final int n = x + y * FrameSize2X;

						// position of the tile in the wrapping background buffer
						final int scrX = x * 16 % 224;
						final int scrY = y * 16 % 192;
						drawCell(backBuffer, n, scrX, scrY, frame2Bytes, frame2Area);
					}
				}
			}
		}

		x3 = x2;
		y3 = y2;
		if (x3 > FrameSizeX) {
			x3 = FrameSizeX;
		}
		if (y3 > mapHeight) {
			y3 = mapHeight;
		}
		// The main layer returns early when its clamped range is empty on either axis.
		if (x1 == x3 || y1 == y3) {
			return;
		}

		// clip drawing on background
		backBuffer.setClip(0, 0, 224, 192);
		backBuffer.clipRect(0, 0, 224, 192);
		for (int x = x1; x < x3; x++) {
			for (int y = y1; y < y3; y++) {
				// index of the tile in the map
				final int n = x + y * FrameSizeX;

				// position of the tile in the wrapping background buffer
				final int scrX = x * 16 % 224;
				final int scrY = y * 16 % 192;
				drawCell(backBuffer, n, scrX, scrY, frameBytes, frameArea);
			}
		}

	}


	/**
	 * Camera positions are in 1/256-pixel units: bonusCount is added to posY before the shift, and
	 * the results are wrapped by the buffer size. The screen is then cut at the wrap point into
	 * four pieces, each drawn with its own offset; a piece whose width or height is not positive
	 * is dropped by drawImageClipped.
	 */
	private static void drawBackground() {
		int x = -(cancelWidget.posX >> 8) % 224;
		int y = -(cancelWidget.posY + bonusCount >> 8) % 192;
		// These will hold the width/height of the region
		// of the stage to draw in each "corner"
		int fgDrawWidth;
		int bgDrawWidth;
		int fgDrawHeight;
		int bgDrawHeight;
		fgDrawWidth = 224 - x;
		bgDrawWidth = 224 - fgDrawWidth;
		fgDrawHeight = 192 - y;
		bgDrawHeight = 192 - fgDrawHeight;

		// Draw the four sections
		drawImageClipped(0, 0, fgDrawWidth, fgDrawHeight, 0 - x, 0 - y);
		drawImageClipped(0 + fgDrawWidth, 0, bgDrawWidth, fgDrawHeight, 0 + fgDrawWidth, 0 - y);
		drawImageClipped(0, 0 + fgDrawHeight, fgDrawWidth, bgDrawHeight, 0 - x, 0 + fgDrawHeight);
		drawImageClipped(0 + fgDrawWidth, 0 + fgDrawHeight, bgDrawWidth, bgDrawHeight, 0 + fgDrawWidth, 0 + fgDrawHeight);

	}
	/**
	 * Crops the rectangle to the clip box, sets the screen clip to it and draws the whole
	 * background image at (_x, _y) with anchor 20 (TOP | LEFT). For example, x=-10 and w=50 with
	 * clipX=0 become x=0 and w=40; nothing is drawn once the width or height is not positive.
	 */
	private static void drawImageClipped(int x, int y, int w, int h, int _x, int _y) {
		// update x, w, if necessary
		if (x < clipX) {
			w = w - clipX + x;
			x = clipX;
		}
		// update y, h, if necessary
		if (y < clipY) {
			h = h - clipY + y;
			y = clipY;
		}
		// update w if necessary
		if (x + w > clipX + clipW) {
			w = clipX + clipW - x;
		}
		// update h if necessary
		if (y + h > clipY + clipH) {
			h = clipY + clipH - y;
		}
		if (w > 0 && h > 0) {
			// set clip regions
			screenGraphics.setClip(x, y, w, h);
			screenGraphics.clipRect(x, y, w, h);
			screenGraphics.drawImage(background, _x, _y, 20);
		}
	}

	/**
	 * Locks the key input for the given number of frames and clears the key state.
	 * 
	 * @param period
	 *            time doing not to receive the key input.
	 */
	public static void setInputLock(final int period) {
		// buttonsReleased is not cleared here, so releases gathered before the lock stay set.
		inputLockFrames = period;
		inputMask = buttonsPressed = buttonsHeld = 0;
	}

	/**
	 * While inputLockFrames is positive, presses are ignored. A key that keyToFlag does not map
	 * gives 0 and so clears buttonsHeld.
	 */
	public final void keyPressed(int keyCode) {

		// ignores key input
		if (inputLockFrames > 0) {
			return;
		}

		// sets up pressed button
		buttonsHeld = keyToFlag(keyCode);
	}

	public final void keyRepeated(int keyCode) {

		// ignores key input
		if (inputLockFrames > 0) {
			return;
		}

		// sets up pressed button
		buttonsHeld = keyToFlag(keyCode);
	}

	/**
	 * Releases are handled even during an input lock. A key already in buttonsNow loses its held
	 * bit; otherwise its bit is gathered into buttonsReleased.
	 */
	public final void keyReleased(int keyCode) {

		// gets the status of the button to release
		final int buttonState = keyToFlag(keyCode);

		// if the key is in the current state, clears its held flag
		if ((inputMask & buttonState) != 0) {
			buttonsHeld &= ~buttonState;
		} else {
			// otherwise sets the released flag
			nBtnsReleased |= buttonState;
		}
	}


	/** Maps a key code to its bit in the key state. */
	private static int keyToFlag(final int keyCode) {

		// Each key gets its own bit; updateMenu tests 0x1010 (KEY_NUM4 or code -3) for the
		// previous page, 0x2040 (KEY_NUM6 or code -4) for the next page and 0x8000 (code -7) to
		// leave.
		switch (keyCode) {
		case Canvas.KEY_NUM0:
			return 0x0001;
		case Canvas.KEY_NUM1:
			return 0x0002;
		case Canvas.KEY_NUM2:
			return 0x0004;
		case Canvas.KEY_NUM3:
			return 0x0008;
		case Canvas.KEY_NUM4:
			return 0x0010;
		case Canvas.KEY_NUM5:
			return 0x0020;
		case Canvas.KEY_NUM6:
			return 0x0040;
		case Canvas.KEY_NUM7:
			return 0x0080;
		case Canvas.KEY_NUM8:
			return 0x0100;
		case Canvas.KEY_NUM9:
			return 0x0200;

		case Canvas.KEY_STAR:
			return 0x40000;
		case Canvas.KEY_POUND:
			return 0x80000;

		// device specific key codes
		case -1:
			return 0x0400;
		case -2:
			return 0x0800;
		case -3:
			return 0x1000;
		case -4:
			return 0x2000;
		case -5:
			return 0x4000;
		case -6:
			return 0x10000;
		case -7:
			return 0x8000;
		case -8:
			return 0x200000;
		case -11:
			return 0x100000;
		default:
			return 0x0000;
		}
	}


	/**
	 * dataO starts with a 16-bit little-endian string count, followed by that many 16-bit
	 * little-endian end offsets; string i's offset sits at bytes 2(i+1) and 2(i+1)+1, so string 0
	 * is read from bytes 2 and 3.
	 */
	private static void initPalette(final int id, final byte[] data, byte[] dataO) {
		// loads the string data into memory
		stringData[id] = data;

		// fetches the number of strings to store in the current string buffer
		final short nStrings = (short) ((dataO[0] & 0xFF) | ((dataO[1] & 0xFF) << 8));

		// creates the array we use to store string offsets
		stringOffsets[id] = new short[nStrings];

		// reads the string offsets from the data buffer
		for (int i = 0; i < nStrings; ++i) {
			stringOffsets[id][i] = (short) ((dataO[(i + 1) << 1] & 0xFF) | ((dataO[((i + 1) << 1) + 1] & 0xFF) << 8));
		}
	}

	/**
	 * Both arrays are set to null, so getString returns "" for this table afterwards.
	 */
	private static void unloadPageData(final int id) {
		// releases the memory used by the string data
		stringOffsets[id] = null;
		stringData[id] = null;

		// gives the gc a chance to do it's stuff
		System.gc();
	}

	/** Get a string from a loaded string table, empty if missing */
	public static String getString(int id, int id2) {
		// Table ids 0..4 and string indices inside the offset array are accepted; anything else,
		// or an unloaded table, gives "".
		if(id <0 || id > 4 ||stringData[id] ==null ||id2 >= stringOffsets[id].length || id2 < 0){
			return "";
		}

		int offset;
		int length;

		// A string runs from the previous end offset (0 for the first string) up to its own end
		// offset, leaving out the last byte. For example, offsets [6, 12] give string 1 offset 6
		// and length 12-6-1 = 5. The bytes are decoded with the platform's default charset.
		offset = (id2 == 0 ? 0 : (stringOffsets[id][id2 - 1] & 0xffff));
		length = (stringOffsets[id][id2] & 0xffff) - offset -1; 
		if(length == 0) return "";

		return new String(stringData[id], offset, length);
	}


	/** Write Integer (little endian). return value is the offset after adding 4 */
	private static int writeInt(byte b[], int id, int n) {
		// Stores the lowest byte first, so 0x12345678 becomes 78 56 34 12; the returned offset
		// lets calls be chained.
		b[id]   = ( byte )(n & 0xFF);
		b[id + 1] = ( byte )((n >>> 8) & 0xFF);
		b[id + 2] = ( byte )((n >>> 16) & 0xFF);
		b[id + 3] = ( byte )((n >>> 24) & 0xFF);
		return id + 4;
	}
	/** Read Integer (little endian) at the given offset */
	private static int readInt(final byte b[], int id) { 
		// Reverses writeInt, putting byte id in the lowest 8 bits and byte id+3 in the highest.
		return ((b[id++]& 0xFF)) | 
		    ((b[id++]& 0xFF) << 8) | 
		    ((b[id++]& 0xFF) << 16) | 
		    ((b[id]& 0xFF) << 24);
	}

	/** initialize screen */
	private static void initScreen(int nPageType, int nPageCount, int _nFrmColorOrg) {
		// Starts a paged screen on its first page. frameCount3 = 0 makes the next updateMenu call
		// count up to 1, which makes renderMenu paint the frame.
		_nCurrentIndex = 0;
		_nPageCount = nPageCount;
		_nPageType = nPageType;
		frameCount3 = 0;
		redrawFlag = -1;
		screenState = 40;

		backBuffer.setClip(0, 0, 208, 204);
		backBuffer.clipRect(0, 0, 208, 204);
		//Fist fill it with black
		backBuffer.setColor(0xFF000000);
		backBuffer.fillRect(0, 0, 208, 204);
	}

	/**
	 * Handles one frame of a paged screen. The previous and next keys wrap the page index around
	 * _nPageCount and force a repaint. The cheat check runs before the next-page check, so the
	 * same press can do both. The leave key resets the page sprites, calls popState and returns
	 * before anything is drawn.
	 */
	private static void updateMenu() {
		System.out.println("PBP _nUnlockedLevels = " + maxPage);

		frameCount3++;

		// previous page
		if ((buttonsPressed & 0x1010) != 0) {
			frameCount3 = 1;
			_nCurrentIndex--;
			if (_nCurrentIndex < 0) {
				_nCurrentIndex = _nPageCount - 1;
			}
			frameDrawn = false;
		}


		// Only page type 2 with cheatEnabled accepts the sequence. Each press that has any bit of
		// the expected entry advances, and completing it adds one unlocked slot and calls
		// syncRecordStore(true).
		if (_nPageType == 2 && (buttonsPressed & cheatSequence[cheatIndex]) != 0 && cheatEnabled) {
			cheatIndex++;
			if( cheatIndex == cheatSequence.length ) {
				_ucNumCompletedGuysA++;
				syncRecordStore(true);
				frameCount3 = 1;
				frameDrawn = false;
				cheatIndex = 0;
			}
		} else if (buttonsPressed != 0) {
			cheatIndex = 0;
		}


		// next page  
		if ((buttonsPressed & 0x2040) != 0) {
			frameCount3 = 1;
			_nCurrentIndex++;
			if (_nCurrentIndex >= _nPageCount) {
				_nCurrentIndex = 0;
			}
			frameDrawn = false;
		}


		// leaves the paged screen
		if ((buttonsPressed & 0x8000) != 0) {
			backSprite = null;
			frontSprite = null;
			cursorSprite = null;
			helpPanel = null;
			creditsButton = null;
			extraSprite = null;
			markerD = null;
			markerE = null;
			buttonPanel = null;
			choiceB = null;
			choiceC = null;
			actorA = null;
			frameDrawn = false;
			// Four banner sprites with frames 10 to 13 are recreated at x = -256000 after the page
			// sprites are cleared.
			buttonPanel = new Actor(-256000, 80, bannerImage);
			buttonPanel.setAnimation(10);
			choiceB = new Actor(-256000, 80, bannerImage);
			choiceB.setAnimation(11);
			choiceC = new Actor(-256000, 80, bannerImage);
			choiceC.setAnimation(12);
			actorA = new Actor(-256000, 80, bannerImage);
			actorA.setAnimation(13);

			popState();
			redrawFlag = -1;
			return;
		}

		// only renders the first time, otherwise, keeps the image in memory
		if (!frameDrawn) {

			// renders the current page
			renderMenu(backBuffer);
			frameDrawn = true;
		}


	}

	/**
	 * Paints the static frame only when frameCount3 is 1. That paint fills the back buffer,
	 * creates this page's sprites, draws the title and footer frames, page arrows, page counter
	 * and slots. It then always draws background to the screen and places the page sprites on top,
	 * with clips applied on page type 2.
	 */
	private static void renderMenu(Graphics g) {
		int nFrame = 0;
		int nFrame2 = 0;
		int y = 163;
		final int menuTitleY = 80;
		final int FrmCordOfX = 104;


		// draw frame
		if (frameCount3 == 1) {
			backBuffer.setClip(0, 0, 208, 204);
			backBuffer.clipRect(0, 0, 208, 204);
			backBuffer.setColor( 0x1C5397 );
			backBuffer.fillRect(0, 0, 208, 204);			

			// selects which page to draw
			System.out.println("_nPageByPageType="+_nPageType);
			// Page type chooses the bannerImage frames for the footer (nFrame2, drawn at y) and
			// the title (nFrame, drawn at y 80), plus the sprites for each page index.
			switch (_nPageType) {

				case 0:
					nFrame = 26;
					nFrame2 = 27;
					y = 153;
					break;

				case 1:
					nFrame = 38;
					nFrame2 = 39;
					/** intro background and sprite render */
					switch (_nCurrentIndex) {
					case 0:
					    backSprite = new Actor( 0, 0, fontTable[ 4 ] );
					    backSprite.setAnimation( 9 );
                        frontSprite = new Actor( 0, 0, fontTable[ 14 ] );
                        frontSprite.setAnimation( 1 ); 
						break;
					default:
						break;
					}					
					break;

				case 2:

					nFrame = 40;
					nFrame2 = 41;

					extraSprite = null;
					markerD = null;
					markerE = null;
					switch (_nCurrentIndex) {
					case 0:
						// A slot is shown unlocked only when enough slots have been completed; for
						// example, with 3 completed on page 1, 3 > 2 unlocks the back slot, but 3
						// > 3 fails, so the front slot shows bannerImage frame 18.
						if (_ucNumCompletedGuysA > _nCurrentIndex * 2) {
                            backSprite = new Actor(0 , 0, fontTable[63]);
                            backSprite.setAnimation(10 * 16 + 15);
                        } else {
                            backSprite = new Actor(0 , 0, bannerImage );
                            backSprite.setAnimation(18);                        }
                        if (_ucNumCompletedGuysA > _nCurrentIndex * 2 + 1) {
                            frontSprite = new Actor(0 , 0, fontTable[63]);
                            frontSprite.setAnimation(11 * 16 + 2);
                            extraSprite = new Actor(0 , 0, fontTable[66]);
                            extraSprite.setAnimation(8 * 16 + 7);
                        }
                        else {
                            frontSprite = new Actor(0 , 0, bannerImage );
                            frontSprite.setAnimation(18);                        }

						break;
					case 1:
						if (_ucNumCompletedGuysA > _nCurrentIndex * 2) {
                            backSprite = new Actor(0 , 0, fontTable[63]);
                            backSprite.sprite.currentPalette = 0;
                            backSprite.setAnimation(10 * 16 + 15);
                        }
						else 
						{
                            backSprite = new Actor(0 , 0, bannerImage );
                            backSprite.setAnimation(18);                        }
                        if (_ucNumCompletedGuysA > _nCurrentIndex * 2 + 1) {
                            frontSprite = new Actor(0 , 0, fontTable[4]);
                            frontSprite.setAnimation(4 * 16 + 7);
                            }
                        else {
                            frontSprite = new Actor(0 , 0, bannerImage );
                            frontSprite.setAnimation(18);
                            }

						break;
					case 2:
						if (_ucNumCompletedGuysA > _nCurrentIndex * 2) {
                            backSprite = new Actor(0 , 0, fontTable[63]);
                            backSprite.setAnimation(11 * 16 + 4);
                            markerD = new Actor(0, 0, fontTable[66]);
                            markerD.setAnimation(8 * 16 + 9);
                            markerE = new Actor(0, 0, fontTable[66]);
                            markerE.setAnimation(8 * 16 + 10);

                        } else {
                            backSprite = new Actor(0 , 0, bannerImage );
                            backSprite.setAnimation(18);                        }
                        if (_ucNumCompletedGuysA > _nCurrentIndex * 2 + 1) {
                            frontSprite = new Actor(0 , 0, fontTable[4]);
                            frontSprite.setAnimation(3 * 16 + 9);
                        }
                        else {
                            frontSprite = new Actor(0 , 0, bannerImage );
                            frontSprite.setAnimation(18);                        }                        
						break;
					case 3:
						if (_ucNumCompletedGuysA > _nCurrentIndex * 2) {
                            backSprite = new Actor(0 , 0, fontTable[63]);
                            backSprite.setAnimation(11 * 16 + 7);
                        }
						else 
						{
                            backSprite = new Actor(0 , 0, bannerImage );
                            backSprite.setAnimation(18);                        }
                        if (_ucNumCompletedGuysA > _nCurrentIndex * 2 + 1) {
                            frontSprite = new Actor(0 , 0, fontTable[63]);
                            frontSprite.sprite.currentPalette = 1;
                            frontSprite.setAnimation(10 * 16 + 15);
                        }
						else
						{
                            frontSprite = new Actor(0 , 0, bannerImage );
                            frontSprite.setAnimation(18);                        }                        
						break;
					case 4:
						if (_ucNumCompletedGuysA > _nCurrentIndex * 2) {
                            backSprite = new Actor(0 , 0, fontTable[63]);
                            backSprite.setAnimation(12 * 16 + 5);
                            markerD = new Actor(0, 0, fontTable[66]);
                            markerD.setAnimation(8 * 16 + 11);
                            markerE = new Actor(0, 0, fontTable[66]);
                            markerE.setAnimation(8 * 16 + 12);

                        } else {
                            backSprite = new Actor(0 , 0, bannerImage );
                            backSprite.setAnimation(18);                        }
                        frontSprite = new Actor(0 , 0, bannerImage );
                        frontSprite.setAnimation(18);
						break;
					default:
						break;
					}

					cursorSprite = new Actor(0, 0, fontTable[8]);
					cursorSprite.setAnimation( 2 );

					helpPanel = new Actor(0, 0, fontTable[8]);
					helpPanel.setAnimation( 2 );

					creditsButton = new Actor(0, 0, fontTable[8]);
					creditsButton.setAnimation( 2 );


					break;

				case 3:
					{
						nFrame = 36;
						nFrame2 = 37;

						frontSprite = null;
						y = 153;

						switch (_nCurrentIndex) {
						case 0:
							backSprite = new Actor( 0, 0, diceSprite );
							backSprite.setAnimation( 0 ); 							
							break;		
						case 1:
							backSprite= new Actor( 0, 0, diceSprite );
							backSprite.setAnimation( 1 ); 	
							break;		
						case 2:
							backSprite = new Actor( 0, 0, fontTable[ 46 ] );
							backSprite.setAnimation( 0 ); 						
							break;		
						case 3:
							backSprite = new Actor( 0, 0, fontTable[ 45 ] );
							backSprite.setAnimation( 0 );
							break;		
						case 4:
							backSprite = new Actor( 0, 0, fontTable[ 43 ] );
							backSprite.setAnimation( 0 ); 
							break;		
						default:
							break;
						}
					}
					break;
				case 4:
					cursorSprite = null;
					helpPanel = null;
					creditsButton = null;
					// Only page 0 of type 4 creates sprites, all at x = -256000; other pages of
					// this type set no title or footer frame, so both stay 0.
					if(_nCurrentIndex == 0 ){

						cursorSprite = new Actor(-256000, 0, fontTable[8]);
						cursorSprite.setAnimation( 2 );

						creditsButton = new Actor(-256000, 0, fontTable[8]);
						creditsButton.setAnimation( 2 );

						frontSprite = new Actor(-256000, 0, fontTable[8]);
						frontSprite.setAnimation( 2 );

						nFrame = 74;
						nFrame2 = 75;
					  }

					break;				

				default:
					break;
			}

			bannerImage.drawFrame(backBuffer, nFrame2, FrmCordOfX, y, 0, 0, 0);
			bannerImage.drawFrame(backBuffer, nFrame, FrmCordOfX, menuTitleY, 0, 0, 0);

			switch (_nPageType) {
				case 0:
					// frameCount3 is lowered before runTimeResultScreen, so it is 0 during that
					// call.
					frameCount3--;
					runTimeResultScreen(_nCurrentIndex);
					break;
				default:
					break;
			}

			// arrows and page numbers
			if (_nPageCount> 1) {
				bannerImage.drawFrame(backBuffer, 17, 10, -2, 0, 0, 0);
				bannerImage.drawFrame(backBuffer, 16, 196, -2, 0, 0, 0);
                // Sprite.cacheX and cacheY are reset to -1 before the page counter text is set,
                // which reads like "< 2/5 >" on page 2 of 5.
                SpriteFont.lineStart=-1;
                SpriteFont.lineEnd = -1;
				textFont.measureLine("< " + (_nCurrentIndex + 1) + "/" + _nPageCount + " >"); 
				textFont.drawText(g, "< " + (_nCurrentIndex + 1) + "/" + _nPageCount + " >", 37, 200, 0x21); 
			}		

			///////////////////////
			// draws text and star
			///////////////////////
			drawSlots(backBuffer, 92, 99);

		}

		screenGraphics.drawImage(background, 0, 0, 20);

		// Unlocked slot sprites on page type 2 are clipped to their panel: the back slot to
		// 17,43,176,58 and the front slot to 17,117,176,65; the full 208x204 clip is restored
		// after each.
		if (_nPageType == 2 && (_ucNumCompletedGuysA > (_nCurrentIndex<<1))) {
			screenGraphics.setClip(17, 43, 176, 58);
			screenGraphics.clipRect(17, 43, 176, 58);			
		}
		if (backSprite != null) {
		    backSprite.drawAt( screenGraphics, true );
		}

        if (markerD != null) {
            markerD.drawAt( screenGraphics, true );
        }
		if (markerE != null) {
            markerE.drawAt( screenGraphics, true );
        }
		screenGraphics.setClip(0, 0, 208, 204);
		screenGraphics.clipRect(0, 0, 208, 204);
		if (_nPageType == 2 &&  _ucNumCompletedGuysA > ( 1 +(_nCurrentIndex<<1) )) {
			screenGraphics.setClip(17, 117, 176, 65);
			screenGraphics.clipRect(17, 117, 176, 65);
		}
		if (frontSprite != null) {
		    frontSprite.drawAt( screenGraphics, true );
		}
		if (extraSprite != null) {
		    extraSprite.drawAt( screenGraphics, true );
		}
		screenGraphics.setClip(0, 0, 208, 204);
		screenGraphics.clipRect(0, 0, 208, 204);
		if (cursorSprite != null) {
		    cursorSprite.drawAt( screenGraphics, true );
		}
		if (helpPanel != null) {
		    helpPanel.drawAt( screenGraphics, true );
		}
		if (creditsButton != null) {
		    creditsButton.drawAt( screenGraphics, true );
		}
		// buttonPanel and choiceB are drawn only when there is more than one page; choiceC and
		// actorA are not drawn here.
		if (_nPageCount> 1) {
			if (buttonPanel != null) {
				buttonPanel.drawAt( screenGraphics, true );
			}
			if (choiceB != null) {
				choiceB.drawAt( screenGraphics, true );
			}
		}

	}

	/** sine of an angle in degrees, from the lookup table */
	public static int sin(final int angle) {

		// returns the sin value depending on the angle
		if (angle >= 360) {
			// Recursion brings the angle into 0..90: one full turn is removed per step, angles
			// above 180 flip sign and angles above 90 mirror. For example, sin(-30) becomes
			// sin(330), then -sin(150), then -sin(30). Table values are shifted right by 6.
			return sin(angle - 360);
		} else if (angle < 0) {
			return sin(angle + 360);
		} else if (angle > 180) {
			return -sin(angle - 180);
		} else {
			return (angle > 90) ? sin(180 - angle) : (sinTable[angle] >> 6);
		}
	}

	/** cosine of an angle in degrees */
	public static int cos(final int angle) {
		// A 90-degree phase shift, so cos(0) is sin(90).
		return sin(angle + 90);
	}

	// Right soft key on the results screen: the pause menu without help and restart.
	private static void openPauseMenu() {
		pushState();
		frameDelay = screenState;
		screenState = 17;
		loadMap(7, 1);
		frameDrawn = false;
	}

	// State 48, after the last level: the offer message (state 50), which then leads to the main
	// menu or the link screen.
	private static void showEndOffer() {
		screenState = 6;
		pushState();
		showHelpText();
	}

	// Called by Actor on a key it has consumed; nothing is queued in this version.
	public static void clearPendingKey() { }

	// State of the game objects that only Actor reads and writes.
	public static Actor activeEvent;
	public static Actor actorE;
	public static boolean alertQueued;
	public static int ammoCount2;
	public static int animFrame;
	public static boolean bossMode;
	public static int bubbleMode;
	public static boolean cameraFollow = true;
	public static int cameraOffsetX;
	public static int cameraOffsetY;
	public static boolean cameraSnapping;
	public static int cheatCode;
	public static int clearAll;
	public static int clearSlots;
	public static int cooldownTimer;
	public static int dragX;
	public static boolean focusFlag;
	public static int focusIndex2;
	public static int focusOffsetX;
	public static int focusOffsetY;
	public static int focusSpriteId;
	public static int focusSpriteIdCache;
	public static int focusState;
	public static int frameSeed;
	public static int hoverIndex;
	public static int landCount;
	public static Actor pendingActor;
	public static boolean playerControl;
	public static int releaseX;
	public static int releaseY;
	public static int removedCount;
	public static int sceneLoaded;
	public static int scrollX2;
	public static int respawnSelection;
	public static int sfxCounter;
	public static int slotDCountE2;
	public static int targetCount;
	public static int targetMode;
	public static boolean updateBlocked;

	// Panel flags that the cutscene commands set.
	public static int panelDirtyFlags;

	/**
	 * updateCamera follows cameraTarget only while this is negative; commands 254 and 248 set it
	 * to a positive count.
	 */
	public static int cameraLockTimer;

	// Carried over at a checkpoint and restored when the hero respawns there.
	public static int timeCount;
}
