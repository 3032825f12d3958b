/*
 * Runs a whole game on one canvas. A worker thread started by the constructor runs initGame once,
 * then each call of run paints one frame synchronously, throttles play frames and hands
 * GloftMYFI.tickTask to callSerially. paint dispatches on the integer gameState to the update
 * routine of the current screen. Almost all state is held in public static fields shared with
 * Actor and SpriteFont: a menu stack, resource archives read through loadResource and readEntry,
 * string tables, a tile map cached in the wrapping off-screen frameImage, actor lists, a cutscene
 * bytecode and one progress record in RMS. Long loads are split into one step per frame, driven by
 * loadProgress or stateTimer, so the progress bar repaints between steps.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Every screen draws for a 128 by 160 pixel canvas. paint sets that clip before it dispatches, and
 * the off-screen buffer is sized to match.
 */
public final class ByteReader extends Canvas implements Runnable {
    /**
     * Guards initGame so that only the first call of run performs the blocking title, help and
     * menu-loading sequence.
     */
    private boolean initialized;
    /**
     * Seeded from the clock when the class loads, so nextRandom gives a different sequence on each
     * launch.
     */
    public static int randomSeed = (int)System.currentTimeMillis();
    public static String appVersion = "x.x.x";
    /**
     * Property name passed to getAppProperty in loadMenus. The value found replaces appVersion and
     * is appended to the second line of the credits list.
     */
    public static String versionKey = "MIDlet-Version";
    /**
     * Name of the record store that syncRecords opens, creating it when absent. Only its first
     * record is ever read or written.
     */
    public static String recordStoreName = "XIII2";
    /**
     * Selects the routine paint runs each frame. Once it reads 0, which handleKey sets for code
     * 36, run saves the record and destroys the MIDlet.
     */
    public static int gameState = 0;
    /**
     * The state that was current when showMessage was last called. handleKey's case 52 continues
     * into stage selection only when this equals 4.
     */
    public static int savedState;
    /**
     * The state that a timed message, a key dialog or an on-demand load switches back to once it
     * finishes.
     */
    public static int returnState;
    /**
     * The state that was current just before the pause menu (state 17) opened. updateIntro treats
     * the value 16 as coming from play.
     */
    public static int lastState;
    /**
     * Filled by loadMenus: entries 0 to 3 hold zero to three dots and entry 4 holds string 67 of
     * table 2. drawTitleText shows only entry 4.
     */
    public static String[] menuLabels;
    /**
     * Frames since the current screen began. Most screens draw their static parts when it equals
     * 1, so setting it back to 0 or 1 forces that redraw.
     */
    public static int stateTimer = 0;
    /**
     * Handshake for handleKey: 0 means nothing is queued, and 1 means pendingKey waits to be
     * executed by the next handleKey call.
     */
    public static int pendingKeyCount = 0;
    public static int pendingKey = 0;
    /**
     * Records which soft key queued the pending action, 1 or 2. drawSoftKeys reads it together
     * with pendingKeyCount.
     */
    public static int softKey = 0;
    /**
     * Set by hideNotify and cleared by showNotify. While it is set, paint returns right after
     * sampling keys and runFrames yields without counting frames.
     */
    public static boolean paused = false;
    /**
     * Re-entry guard: a paint that arrives while another is still running returns without touching
     * any state.
     */
    public static volatile boolean painting = false;
    public static SpriteFont titleSprite;
    public static Actor mapView;
    public static SpriteFont textSprite;
    public static SpriteFont fontSprite;
    public static SpriteFont overlaySprite;
    public static SpriteFont stageSprite;
    public static SpriteFont[] spriteBank;
    public static SpriteFont[] introSprites;
    public static SpriteFont specialSprite;
    public static Actor cameraObj;
    public static Actor playerObj;
    public static Actor targetObj;
    /**
     * Holds 0 during normal play. It becomes 1 once the player is in state 2 with its animation
     * finished, and updatePlay then shows the retry prompt. resetFlags sets it back to 0.
     */
    public static int dialogState = 0;
    /**
     * Read by run's throttle: each play frame lasts at least frameDelay * 1000 / 9 milliseconds.
     * The value 1 gives 111 ms.
     */
    public static int frameDelay = 1;
    public static boolean optionSeen = true;
    public static boolean altControls = true;
    public static int frameCount = 0;
    public static boolean skipWait = false;
    /**
     * The last state painted. paint compares against it only to log state changes to the console.
     */
    public static int lastPaintState = -1;
    /**
     * Redraw request. -1 sets every bit and forces a full redraw, and 0 means the screen is up to
     * date. updateMessage and drawActorsOverlay2 test bits 1 and 2 separately for the parts they
     * draw.
     */
    public static int pendingRedraw = -1;
    /**
     * Each row is one menu. Element 0 is the header label, elements 1 to length-3 are items, and
     * the second-to-last and last entries are the labels drawn on the right and left soft keys. 63
     * means no label. Bit 0x10000 disables an entry and 0x20000 hides it. updateFlags toggles
     * these bits in place, so the changes persist.
     */
    public static int[][] levelTable = new int[][]{{63, 2, 4, 6, 8, 11, 12, 63, 57}, {5, 6, 8, 7, 11, 56, 57}, {6, 13, 19, 56, 57}, {30, 32, 6, 8, 33, 34, 12, 56, 57}, {38, 39, 40, 56, 57}, {35, 36, 37, 56, 57}, 
    				{41, 43, 42}, {63, 32, 13, 15, 34, 12, 56, 57}, {44, 46, 45}, {47, 48, 49, 50, 52, 51}, {55, 63, 63}, {27, 28, 29, 56, 57}};
    /**
     * Number of offsets in the open archive. This is one more than the number of readable entries,
     * because the last offset only marks where the final entry ends.
     */
    public static int entryCount;
    /**
     * In streaming mode, the index of the first entry not yet read. readEntry can only move
     * forward from here.
     */
    public static int lastLoadedIndex;
    public static int[] offsets;
    /**
     * Entry bytes of an archive read in buffered mode. It is null in streaming mode, and readEntry
     * uses that null to tell the two modes apart.
     */
    public static byte[][] entryData;
    /**
     * The open archive stream. It is kept only in streaming mode and is closed by releaseResource.
     */
    public static InputStream resourceStream;
    public static boolean soundOn = true;
    /**
     * Index of the song the player holds, or -1 when none. stopSong clears it before it releases
     * the player.
     */
    public static int currentSong = -1;
    public static Player player;
    /**
     * MIDI data for up to 51 songs, indexed by song number. An entry that loadBank left null makes
     * playSong return without any change.
     */
    public static byte[][] soundData;
    public static int drawCounter;
    public static Graphics currentGraphics;
    /**
     * Holds -1 while no loader is counting, and tickLoad advances it only when it is non-negative.
     * updateLoad also uses it as its step counter.
     */
    public static int loadProgress = -1;
    /**
     * Menu stack of up to 8 levels. Each push records the state, the menu row and the cursor, so
     * popState can restore all three. stackTop is -1 when the stack is empty.
     */
    public static int[] stateStack = new int[8];
    public static int[] selStack = new int[8];
    public static int[] cursorStack = new int[8];
    public static int stackTop = -1;
    /**
     * Row of levelTable shown by the menu. currentLevelFlags is that same row array, so flag
     * changes made through either name are shared.
     */
    public static int selectedLevel;
    public static int cursorIndex;
    public static int[] currentLevelFlags;
    /**
     * Count of non-hidden items in the current menu. selectableCount also leaves out disabled
     * items, and it is 0 when no item can take the cursor.
     */
    public static int itemCount;
    public static int selectableCount;
    /**
     * Set when a session is quit or a dialog closes. The next on-demand load then unloads the
     * level completely instead of only its sprites.
     */
    public static boolean gameFinished = false;
    /**
     * Page of the help pictures during start-up, and the page of the credits text in state 9.
     */
    public static int helpPage;
    /**
     * Number of stages opened so far, from 1 to 7. While it is below 2, the menus hide item 2 of
     * row 0 and skip the stage list.
     */
    public static int levelCount = 1;
    /**
     * Highest difficulty unlocked, from 0 to 2. updateFlags disables the difficulty items above
     * it.
     */
    public static int maxLevel = 0;
    public static int unlockedLevel = 1;
    public static int difficulty;
    /**
     * The stage being played or about to load. currentStageIndex always mirrors
     * stageSlots[currentStage] and picks the tileset, the tile attributes and the sound set.
     */
    public static int currentStage = 0;
    public static int currentStageIndex;
    /**
     * The stage highlighted on the stage list. selectStageCommit copies this field and
     * cursorStageIdx into currentStage and currentStageIndex.
     */
    public static int cursorStage;
    public static int cursorStageIdx;
    /**
     * Counters for the stage being played. startCutscene bit 2 resets them, and finishLevel
     * combines them into the score.
     */
    public static int hitCount;
    public static int shotCount;
    public static int shotsFired;
    public static int bulletsFired;
    public static int bulletsHit;
    public static int killCount;
    public static int deathCount;
    /**
     * Best results per stage, stored by syncRecords for indices 0 to 6. Index 7 is scratch space
     * that updateOptions uses for the page total and the lowest rank.
     */
    public static int[] stagePercent = new int[8];
    public static int[] stageHitRatio = new int[8];
    public static int[] stageKills = new int[8];
    public static int[] stageDeaths = new int[8];
    public static int[] stageDifficulty = new int[8];
    public static int[] stageScore = new int[8];
    public static byte[] stageRank = new byte[8];
    /**
     * Set by finishLevel. Rank 0 is the best and 3 the worst.
     */
    public static int score;
    public static int rank;
    /**
     * Tutorial progress for updateHud. phaseIndex goes from 0 to 4 as the player passes set
     * positions, hintIndex is the hint on screen (-1 for none), and bossFlag marks the current
     * hint as already dismissed.
     */
    public static int phaseIndex;
    public static int hintIndex;
    public static boolean bossFlag;
    public static int titleIndex;
    /**
     * Maps each of the 7 stages to a slot number. The slot names the tileset file "/t" + slot,
     * picks the tile attributes in levelAssets and selects the songs in loadBank.
     */
    public static int[] stageSlots = new int[]{3, 3, 3, 5, 5, 5, 5};
    /**
     * Per stage, -1 when the map has a single tile layer. Otherwise it is the tileset number used
     * to draw the second layer, tileLayerB.
     */
    public static int[] stageFlags = new int[]{6, 6, 6, -1, -1, -1, -1};
    /**
     * Per sprite slot n, a mask with one bit for each stage number that needs spriteBank[n].
     * updateLoadScreen tests bit currentStage of entry n.
     */
    public static int[] unlockMasks = new int[]{130175, 130175, 130175, 130175, 130175, 0, 0, 0, 0, 0, 0, 0, 0, 0, 130175, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * One packed entry per object type of the stage script. Bits 8 to 23 give the actor kind and
     * the low byte gives its variant, where 254 means stageVariant and 255 means none.
     */
    public static int[] tileMap = new int[]{0, 4918017, 4921344, 0, 0, 0, 0, 0, 0, 266242, 263935, 262655, 262911, 262921, 267519, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 277757, 0, 0, 0, 0, 0, 4473598, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            26879, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Three feature flags set by loadStageSprites from the object records of the current stage.
     */
    public static boolean[] availableFlags = null;
    /**
     * Set by startCutscene bit 4. The next play frame blanks the screen once and clears this flag.
     */
    public static boolean clearScreen = false;
    public static int animStep = 0;
    public static int animCount = 0;
    /**
     * updateResult accepts keys only once stateTimer has passed animLimit + 30 and animStep has
     * reached animCount.
     */
    public static int animLimit = 0;
    /**
     * Wrapped text that drawResultTitle shows in any state other than 29.
     */
    public static String hintText = null;
    /**
     * Page of the records screen, 1 or 2, with six stages per page.
     */
    public static byte pageIndex = 1;
    /**
     * Text, timeout and first-frame time of the current message. startTime stays -1 until
     * updateMessage first runs.
     */
    private static String messageText;
    private static long timeoutMs;
    private static long startTime;
    /**
     * HUD redraw request bits: 0x10000 repaints the weapon panel, 0x20000 the energy bar, and the
     * low 16 bits the top strip. -1 requests everything, and updateHud sets it to 0 after drawing.
     */
    public static int pendingInput = -1;
    /**
     * hudFade runs from 0 to 4 and sets the height of the black bars in steps of 8 pixels.
     * hudFadeMode 1 grows the bars, 2 holds them, 3 shrinks them and 0 means idle.
     */
    public static int hudFade = 0;
    public static int hudFadeMode = 0;
    /**
     * updateCamera follows targetObj only while this is negative. resetFlags sets it to -1, and
     * events 247 and 248 set a positive count.
     */
    public static int pickupTimer;
    public static SpriteFont shopSprite = null;
    public static int animTick = 3;
    /**
     * Actor lists filled by addActor. bgObjects (48 slots) and objects (232 slots) are packed
     * prefixes counted by bgCount and objectCount. mapObjects is a 48-slot ring that overwrites
     * its oldest entry.
     */
    public static Actor[] bgObjects;
    public static int bgCount;
    public static Actor[] mapObjects;
    public static int mapObjectCount;
    public static Actor[] objects;
    public static int objectCount;
    /**
     * Actors whose kind has bit 0x100. They are added alongside objects and compacted with them in
     * updateActors.
     */
    public static Actor[] rewardObjects;
    public static int rewardCount;
    public static Actor[] slotObjects;
    public static Actor[] trackedObjects;
    public static int trackedCount;
    /**
     * Set by removeActor, so that updateActors compacts the lists only after every actor has
     * updated.
     */
    public static boolean dirty;
    /**
     * Attribute byte per tile of the current tileset, taken from levelAssets. getTileAttribute
     * indexes it through tileIndexA.
     */
    public static byte[] tileAttributes;
    /**
     * Tile attributes for 8 tileset slots, read from entries 5 to 12 of "/d2" during loadMenus.
     */
    public static byte[][] levelAssets = new byte[8][];
    /**
     * Map size in tiles. Each tile spans 16 world units but is drawn 11 pixels wide.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static int mapTileCount;
    public static int layerWidth;
    public static int layerHeight;
    public static int layerTileCount;
    /**
     * tileLayerA holds one byte per map cell in row order. tileIndexA maps each byte to a sprite
     * group of stageSprite, and a negative entry marks an empty cell. The B arrays work the same
     * way for the second layer.
     */
    public static short[] tileIndexA;
    public static byte[] tileLayerA;
    public static short[] tileIndexB;
    public static byte[] tileLayerB;
    public static Image[] tileImagesA;
    public static Image[] tileImagesB;
    /**
     * The stage whose map and scripts are loaded, or -1 after releaseStage.
     */
    public static int loadedStage = -1;
    /**
     * Rows of saved actor state, each with the actor id in element 0. restoreObjects applies them
     * only when savedStage equals currentStage.
     */
    public static int[][] savedObjects;
    public static int savedCount;
    public static int savedStage = -1;
    /**
     * Player start position in 8-bit fixed point. It is taken from the first player record of the
     * script and reused on every respawn until resetStageData sets it back to -1.
     */
    public static int spawnX = -1;
    public static int spawnY = -1;
    public static boolean spawnFlag = false;
    /**
     * When non-zero, the event that spawnObjects fires with value 1 once all actors exist.
     */
    public static int pendingSound = 0;
    /**
     * While element 0 is 0 on stage 0, startCutscene plays scene 1 of the scene script.
     */
    public static int[] actorFlags = new int[12];
    /**
     * While this is true, addActor numbers actors in spawn order and drops any whose id appears in
     * restoredIds.
     */
    public static boolean restoringObjects;
    public static int restoreIdSeq;
    public static int removedCount;
    /**
     * Ids of restorable actors removed during the stage. At most 232 are kept.
     */
    public static int[] removedIds = new int[232];
    public static int restoredCount;
    public static int[] restoredIds = new int[232];
    public static int hasPlayerEntry = 0;
    /**
     * stageScript holds the object records read by spawnObjects. sceneScript holds the cutscene
     * bytecode run by updateScript.
     */
    public static byte[] stageScript = null;
    public static byte[] sceneScript;
    /**
     * cutsceneWait counts down from 19 while the letterbox animates, and updateScript runs no
     * opcodes while it is 9 or more. cutsceneStep is the scene number, or -1 for a scene without a
     * script.
     */
    public static boolean cutsceneActive;
    public static int cutsceneWait;
    public static int cutsceneStep;
    /**
     * scriptPos and scriptEnd bound the bytes of the current scene. scriptIndex is the next opcode
     * and scriptDelay is the number of frames still to wait.
     */
    public static int scriptPos;
    public static int scriptEnd;
    public static int scriptIndex;
    public static int scriptCount;
    public static int scriptDelay;
    /**
     * Set by event 210 to pause the scene script. updateScript runs no opcodes until a select key
     * clears the flag, and that press does nothing else.
     */
    public static boolean skipRequested = false;
    /**
     * Camera during cutscenes: panTarget is where the camera is, panStep is the destination and
     * panFrames is the number of frames left to reach it. Event 222 sets panSpeed.
     */
    public static int panTargetX;
    public static int panTargetY;
    public static int panStepX;
    public static int panStepY;
    public static int panFrames;
    public static int panSpeed = 0;
    /**
     * cutsceneActors has 16 slots filled by scene opcodes. actorVars has 32 variables that opcode
     * 46 sets and opcode 27 adds to actions.
     */
    public static Actor[] cutsceneActors;
    public static int[] actorVars;
    /**
     * When one of these locks is 1, updateCamera puts the player at a fixed horizontal place in
     * the view instead of the usual look-ahead.
     */
    public static int leftLock = 0;
    public static int rightLock = 0;
    public static int centerLock = 0;
    /**
     * While autoMove is set, updateCamera moves the camera target toward the negated moveTarget by
     * 4 world units per frame.
     */
    public static boolean autoMove;
    public static int moveTargetX;
    public static int moveTargetY;
    public static int moveDivisor;
    /**
     * While pushFrames is positive, pushX and pushY divided by moveDivisor are added to the camera
     * target each frame.
     */
    public static int pushX;
    public static int pushY;
    public static int pushFrames;
    /**
     * A 143 by 160 image. During play its top 143 by 121 pixels serve as a wrapping tile cache,
     * and menus use the whole image as a background they prepare once.
     */
    public static Image frameImage;
    public static Graphics backGraphics;
    /**
     * Last tile position and scroll drawn into the cache, in world units. The value -1 makes
     * drawMap2 repaint the whole cache.
     */
    public static int lastTileY;
    public static int lastTileX;
    public static int lastScrollY;
    public static int lastScrollX;
    /**
     * Play-area clip computed by computeClip. drawWorld2 and drawTileRegion both apply it.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    /**
     * Camera target in 8-bit fixed-point world units, stored negated: cameraX is minus the left
     * edge of the view. 0 shows the left edge of the map, and more negative values look further
     * right.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * True when the view moved since the last tile update. Background and map actors tick only
     * then.
     */
    public static boolean scrolled = true;
    /**
     * In arcade mode, most actors update and animate only when the absolute value of this is a
     * multiple of 3. drawActorsOverlay advances it.
     */
    public static int animPhase = 0;
    /**
     * keysHeld holds the bits held at the last paint and keysPressed the bits newly down this
     * frame. keysNew is the latest value from key events, and keysReleased holds releases deferred
     * until paint has seen the press.
     */
    public static int keysHeld;
    public static int keysPressed;
    public static int keysNew;
    public static int keysReleased;
    /**
     * Number of frames during which keyPressed and keyRepeated ignore input. run decrements it
     * once per frame.
     */
    public static int inputDelay;
    /**
     * Five string tables: slot 0 comes from "/d1", slots 1 and 2 from "/d2", and slot 3 from
     * "/l0b" for the current stage. stringOffsets holds the end offset of each string.
     */
    public static byte[][] stringData = new byte[5][];
    public static short[][] stringOffsets = new short[5][];

    static {
        // Derives the slot of the default stage 0 before any record has been loaded.
        currentStageIndex = stageSlots[currentStage];
    }
	
    /**
     * Prepares SpriteFont's CRC table, makes this canvas current and starts a thread on run. That
     * first run performs initGame before it schedules anything.
     */
    public ByteReader() {
        SpriteFont.initCrcTable();
        Display display = Display.getDisplay(GloftMYFI.midlet);
        display.setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Stops the music and clears the current Displayable of the display.
     */
    public static void shutdown() {
        stopSong();
        Display.getDisplay(GloftMYFI.midlet).setCurrent(null);
    }
    
    /**
     * When the canvas is hidden, music stops, key state is cleared through setDelay(1) and full
     * redraws are requested. In menus the cursor is repositioned, and during play the pause menu
     * opens, so the game is paused on return.
     */
    public final void hideNotify() {
        paused = true;
        stopSong();
        
		// -1 on both requests makes the current screen and the HUD repaint fully when the canvas
		// is shown again.
		pendingRedraw = -1;
		pendingInput = -1;
		setDelay(1);
		switch(gameState)
		{
			case 6: 
			{
				// Menu rows 5, 4 and 11, and rows whose item 1 is disabled or hidden, put the
				// cursor on item 2. All others put it on item 1.
				if ((selectedLevel == 5) || (selectedLevel == 4) || (selectedLevel == 11))
					cursorIndex = 2;
				else
				{
					if ((currentLevelFlags[1] & 0x30000) != 0)
						cursorIndex = 2;
					else
						cursorIndex = 1;
				}
				break;
			}
            case 17:
            {
                if ((selectedLevel == 5) || (selectedLevel == 4) || (selectedLevel == 11))
					cursorIndex = 2;
				else
				{
					if ((currentLevelFlags[1] & 0x30000) != 0)
						cursorIndex = 2;
					else
						cursorIndex = 1;
				}
                break;
            }
                
            case 16:
			{
				// open the pause menu, unless the game-over dialog is shown
				if (dialogState != 0)
					return;
				// Does the same as the right soft key in updatePlay: it saves the play entry on
				// the stack and shows pause row 3.
				pushState();
				lastState = gameState;
				gameState = 17;
				setLevel(3, 1);
				break;
			}
        }
    }
    
    public final void showNotify() {
        paused = false;
    }
    
    /**
     * Paints frames + 1 frames, each at least ms milliseconds apart, so runFrames(40, 100) lasts
     * about 4.1 seconds. While paused it only yields, so time spent hidden is not counted.
     */
    private void runFrames(int frames, int ms) {
    	int count = -1;
    	long ms2 = System.currentTimeMillis();
    	while (count < frames)
    	{
    		Thread.yield();
    		if (paused == true)
    			continue;
    		repaintNow();
    		count++;
    		while(true)
			{
    			Thread.yield();
			   long ms4 = System.currentTimeMillis();
				// A negative elapsed time, such as after the clock is set back, also ends the
				// wait, so the loop cannot hang.
				if((ms4 - ms2) >= ms || (ms4 - ms2) < 0L)
				{
				    ms2 = System.currentTimeMillis();
				    break;
				}
			}
    	}
    }
    
    /**
     * Handles one frame per call: it paints synchronously, stretches play frames to the frame
     * time, then queues GloftMYFI.tickTask on the event thread.
     */
    public final void run() {
    	// The first call performs the whole start-up sequence, which paints its own frames through
    	// runFrames before it returns.
    	if (initialized == false)
    	{
    		Thread.yield();
    		initGame();
    		initialized = true;
    	}
    	long ms = 0L;
    	drawCounter = 0;
    	if (gameState != 0)
    	{
	    	// Counting down here, once per frame, is what makes setDelay(n) ignore key presses for
	    	// n frames.
	    	if (inputDelay > 0)
	    		inputDelay--;
            long ms3 = System.currentTimeMillis();
    		repaintNow();
			// Only play frames set skipWait. They are stretched to frameDelay * 1000 / 9 ms, while
			// menu frames run as fast as callSerially delivers them.
			if (skipWait == true)
			{
				// throttle the frame rate
				long ms2;
				do
				{
					ms2 = System.currentTimeMillis() - ms3;
					Thread.yield();
				}
				while (ms2 >= 0L && ms2 < (long)(frameDelay * 1000 / 9));
				skipWait = false;
			}
            // Queues the next tick on the event thread after this frame has been painted.
            Display.getDisplay(GloftMYFI.midlet).callSerially(GloftMYFI.tickTask);
        }
        // Checked after the frame, so a quit chosen during this paint is saved and ends the MIDlet
        // within the same call.
        if (gameState == 0)
        {
            syncRecords(true);
            GloftMYFI.midlet.destroyApp(true);
        }
    }
    
    /**
     * repaint followed by serviceRepaints makes paint run before this returns, so callers can
     * count on the frame having been drawn.
     */
    private void repaintNow() {
	    ((Canvas)this).repaint();
	    ((Canvas)this).serviceRepaints();
    }
    
    public final void paint(Graphics g) {
        if (painting == true) return;
        painting = true;
		// Edge detection: a bit counts as pressed only if it is in keysNew and was not held at the
		// last paint. For example, held 0x20 with new 0x24 gives pressed 0x04.
		keysPressed = ~keysHeld & keysNew;
		keysHeld = keysNew;
        // Keys are still sampled while paused, so a key held across the pause does not count as
        // new after resuming.
        if (paused)
        {
            painting = false;
            return;
        }
        currentGraphics = g;
		currentGraphics.setClip(0, 0, 128, 160);
        System.currentTimeMillis();
        // Logs every change of state once, on the first frame painted in the new state.
        if (gameState != lastPaintState) {
            System.out.println("_nGameState : "+gameState);
        }
        lastPaintState = gameState;
        switch (gameState)
        {
        case 1: {
        	drawTitle();
            break;
        }
        case 2: {
        	drawHelp();
        	break;
        }
        case 4: {
        	drawLoading();
        	break;
        }
        case 6:
        {
            updateMenu();
        	break;
        }
        case 7:
        {
            updateOptions();
        	break;
        }
        case 9: {
        	drawCredits();
        	break;
        }
        case 10: {
        	updateCredits();
        	break;
        }
        case 12:
        {
            updateStageSelect();
        	break;
        }
        case 15:
        {
            updateLoadScreen();
        	break;
        }
        case 16:
        {
       		updatePlay();
            break;
        }
        case 17:
        {
       		updateIntro();
            break;
        }
        case 19:
        {
       		updateInfo();
            break;
        }
        case 20:
        {
            updateMessage();
        	break;
        }
        case 21:
        {
            updateDialog();
        	break;
        }
        case 29:
        {
       		updateResult();
            break;
        }
        case 30:
        case 31:
        case 32: {
         setStateTo19();
        	 break;
		}
        case 36: {
       		updateLoad();
            break;
        }
        case 37: {
       		updateLoadSecond();
            break;
        }
        case 38: {
        	finishLevel();
            break;
        }
        case 41: {
        	updateStats(cursorStage);
            break;
        }
        }
        // Releases that arrived before paint had seen the press are applied only now. A short tap
        // therefore still yields one frame of keysPressed.
        if (keysReleased != 0)
        	keysNew &= ~keysReleased;
        keysReleased = 0;
        currentGraphics = null;
        painting = false;
		frameCount++;
        // Soft keys are one-shot. After any frame in which one was pressed, all key state is
        // cleared, so holding the key never repeats an action.
        if ((keysPressed & 0x8000) != 0 || (keysPressed & 0x10000) != 0)
        {
            // clear keys immediately
            keysHeld = keysPressed = keysNew = 0;
        }
    }
    
    /**
     * Linear congruential step: the seed shifted left by 20 is added to the seed itself and an
     * odd constant is added, wrapping in 32 bits. The top 16 bits are returned, so results range
     * from 0 to 65535.
     */
    public static int nextRandom() {
        randomSeed = (randomSeed << 20) + randomSeed + 1013904223;
        return randomSeed >>> 16;
    }
    
    /**
     * Returns the magnitude. Zero and negative inputs take the negating branch.
     */
    public static int abs(int a) {
    	if (a > 0)
    		return a;
    	return -a;
    }
    
    /**
     * Archive layout: a 2-byte little-endian entry count N, then N 4-byte little-endian offsets,
     * then the data. Entry k spans offsets[k] up to offsets[k+1], so N-1 entries exist. With b
     * true every entry is read into entryData and the stream closed; otherwise the stream stays
     * open for forward-only readEntry calls. Any exception is caught, leaving the fields as far as
     * they got.
     */
    private static void loadResource(String filename, boolean b) {
        releaseResource();
        try
        {
	        // getClass on a String gives String.class, so the name is resolved against the root of
	        // the JAR. That is why every name starts with "/".
	        resourceStream = filename.getClass().getResourceAsStream(filename);
	        entryCount = resourceStream.read() & 0xff;
	        entryCount += (resourceStream.read() & 0xff) << 8;
	        offsets = new int[entryCount];
	        for (int k = 0; k < entryCount; ++k) {
	            offsets[k] = (resourceStream.read() & 0xFF);
	            offsets[k] += (resourceStream.read() & 0xFF) << 8;
	            offsets[k] += (resourceStream.read() & 0xFF) << 16;
	            offsets[k] += (resourceStream.read() & 0xFF) << 24;
	        }
	        if (b) {
	            entryData = new byte[entryCount][];
	            // Entries are read back to back in index order. A zero-length entry stays null and
	            // consumes no bytes.
	            for (int k = 0; k < entryCount - 1; ++k) {
	                final int n;
	                if ((n = offsets[k + 1] - offsets[k]) > 0) {
	                    entryData[k] = new byte[n];
	                    readFully(entryData[k]);
	                }
	            }
	            resourceStream.close();
	            resourceStream = null;
	            System.gc();
	        }
	        else {
	            // Streaming starts right after the offset table, which is where offsets[0] points.
	            lastLoadedIndex = 0;
	        }
        }
        catch(Exception e)
        {
        	
        }
        System.gc();
    }
    
    /**
     * Closes any open stream and drops the table and buffered entries. loadResource calls it
     * first, so only one archive is ever open.
     */
    private static void releaseResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            }
            catch (Exception ex) {}
        }
        offsets = null;
        entryData = (byte[][])null;
        entryCount = 0;
        System.gc();
    }
    
    /**
     * Frees one buffered entry after its bytes have been consumed. It does nothing in streaming
     * mode or for an index outside 0 to entryCount-2.
     */
    private static void clearEntry(int entry) {
        if (entry < 0 || entry >= (entryCount - 1))
            return;
        if (entryData == null) {
            return;
        }
        entryData[entry] = null;
        System.gc();
    }
    
    /**
     * Fills buf from resourceStream; one read may return fewer bytes than asked, so it reads until
     * buf is full or the stream ends.
     */
    private static void readFully(byte[] buf) throws java.io.IOException {
        int got = 0;
        while (got < buf.length) {
            final int r = resourceStream.read(buf, got, buf.length - got);
            if (r < 0)
                break;
            got += r;
        }
    }
    
    /**
     * Returns null for out-of-range or empty entries. In streaming mode it skips forward from
     * lastLoadedIndex: after entry 3 has been read, lastLoadedIndex is 4, so a request for entry 6
     * skips offsets[6] - offsets[4] bytes. An entry below lastLoadedIndex returns null, so callers
     * must read in ascending order.
     */
    private static byte[] readEntry(int entry) {
        byte[] buf = null;
        
        if (entry < 0 || entry >= (entryCount - 1))
            return null;
        
        int length;
        if ((length = offsets[entry + 1] - offsets[entry]) == 0)
            return null;
        
        if (entryData == null) {
            try {
                if (entry < lastLoadedIndex)
                    return null;
                
                int n;
                if ((n = offsets[entry] - offsets[lastLoadedIndex]) > 0)
                    resourceStream.skip(n);
                
                buf = new byte[length];
                readFully(buf);
                lastLoadedIndex = entry + 1;
            }
            catch (Exception ex) {}
            
            System.gc();
        }
        else {
            buf = entryData[entry];
        }
        return buf;
    }
    
    /**
     * Drops all 51 songs. Called when the level is fully unloaded.
     */
    private static void clearBank() {
    	for (int i = 0; i < 51; i++)
    		soundData[i] = null;
    	System.gc();
    }
    
    /**
     * Streams the sound archive "/s". With b true only song 0 is loaded, which is all the menus
     * play. Otherwise the songs of the current stage slot are read, in ascending index order as
     * streaming requires.
     */
    private static void loadBank(boolean b) {
        loadResource("/s", false);
        soundData = new byte[51][];
        try {
            if (b == true) {
                soundData[0] = readEntry(0);
            }
            else {
            	soundData[0] = readEntry(0);
         		for (int i = 1; i < 51; i++)
         		{
         			// Song 38 is kept only for stage slot 2. Slot 1 leaves out six songs, and
         			// every other slot leaves out song 12.
         			if (i == 38 && currentStageIndex != 2)
         				continue;
        			if (currentStageIndex == 1)
        			{
        				if (i == 39 || i == 13 || i == 20 || i == 21 || i == 36 || i == 43)
        					continue;
        			}
        			else
        			{
        				if (i == 12)
        					continue;
        			}
        			soundData[i] = readEntry(i);
         		}
            }
        }
        catch (Exception ex) {}
        releaseResource();
    }
    
    /**
     * True only while a song is recorded and the player reports state 400, which MMAPI defines as
     * STARTED. Menus use this to restart their music once it has ended.
     */
    private static boolean isPlayerReady() {
        if (currentSong < 0) {
            return false;
        }
        if (player == null) {
            return false;
        }
        try {
            if (player.getState() != 400) {
                return false;
            }
        }
        catch (Exception ex) {
            return false;
        }
        return true;
    }
    
    /**
     * Some song numbers share data: 41 plays 5, 42 plays 6, 27 to 29 play 43, 35 plays 34 and 37
     * plays 36. When sound is off, the number is out of range or the data was not loaded, the
     * current song keeps playing.
     */
    public static void playSong(int song)
    {
        if (soundOn == false)
            return;
        if (song < 0 || song >= 51)
            return;
        switch (song) 
        {
	        case 41:
	        	song = 5;
	        	break;
	        case 42:
	        	song = 6;
	        	break;
	        case 27:
	        case 28:
	        case 29:
	        	song = 43;
	        	break;
	        case 35:
	        	song = 34;
	        	break;
	        case 37:
	        	song = 36;
  	  	}
  	  	// The alias is resolved before this check, so an alias plays only if its target's data is
  	  	// loaded.
  	  	if (soundData[song] == null)
  	  		return;
        try
        {
    		stopSong();
    		player = Manager.createPlayer(new ByteArrayInputStream(soundData[song]), "audio/midi");
    		player.prefetch();
    		player.start();
    		currentSong = song;
        }
        catch (Exception ex) {
            // Resetting to -1 makes isPlayerReady report false, so menus call playSong again on
            // their next frame.
            if (player != null) {
                try {
                    player.close();
                }
                catch (Exception ex2) {}
                player = null;
            }
            currentSong = -1;
        }
    }
    
    /**
     * currentSong is cleared before anything else, so the state reads as stopped even if releasing
     * the player throws. A player is released only when a song was recorded.
     */
    private static void stopSong() {
        final int currentSong2 = currentSong;
        currentSong = -1;
        if (currentSong2 < 0 || player == null) {
            return;
        }
        try {
            player.stop();
            player.deallocate();
            player.close();
            player = null;
            System.gc();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Creates the 143 by 160 back buffer and reads the title archive "/d1" in buffered mode. Entry
     * 1 is the character map, 2 the title animation, 7 the font, and 8 and 9 the data and header
     * of string table 0.
     */
    private static void loadTitle() {
        // Drops any player from an earlier session before memory is gathered for the title.
        Actor.playerActor = null;
        SpriteFont.scratch[0] = 0;
        System.gc();
        frameImage = Image.createImage(143, 160);
        backGraphics = frameImage.getGraphics();
        loadResource("/d1", true);
        SpriteFont.charMap = ByteReader.readEntry(1);
        titleSprite = new SpriteFont();
        titleSprite.load(readEntry(2), 0);
        // The title animation is wrapped in an Actor at 64, 80, so drawTitle can draw it and
        // advance it each frame.
        mapView = new Actor(64, 80, titleSprite);
        // load the font
        fontSprite = new SpriteFont();
        fontSprite.load(readEntry(7), 0);
        fontSprite.updateLineSpacing();
        // textSprite and fontSprite start out as the same object, so a palette set through one
        // also applies to the other.
        textSprite = fontSprite;
        // load the first string table
        loadStrings(0, readEntry(8), readEntry(9));
        releaseResource();
    }
    
    /**
     * Runs on the worker thread before the first scheduled frame. It shows the title for 41
     * frames, then three help pages of 14 frames each at 100 ms, loads the menus behind the
     * loading screen and ends in menu row 6.
     */
    private void initGame() {
        setFullScreenMode(true);
        loadTitle();
        long ms = 0L;
        gameState = 1; // set title state
        ms = System.currentTimeMillis();
        repaintNow();
    	runFrames(40, 100);
        // Nulling titleSprite before each help page makes drawHelp load that page's picture from
        // "/d1" on its first frame.
        titleSprite = null;
        mapView = null;
        System.gc();
		// draw help screens
		gameState = 2;
		helpPage = 0;
		ms = System.currentTimeMillis();
    	repaintNow();
    	runFrames(13, 100);
    	titleSprite = null;
    	helpPage++;
    	ms = System.currentTimeMillis();
    	repaintNow();
    	runFrames(13, 100);
    	titleSprite = null;
    	helpPage++;
    	ms = System.currentTimeMillis();
    	repaintNow();
    	runFrames(13, 100);
    	titleSprite = null;
        mapView = null;
        System.gc();
    	ms = System.currentTimeMillis();
        // State 4 makes the repaints issued by tickLoad draw the progress bar while loadMenus
        // runs.
        gameState = 4; // loading state
        loadMenus();
        gameState = 6;
        // The cursor starts on the item that matches the saved sound setting. soundOn is held
        // false until the player answers, so updateMenu's playSong(0) stays silent meanwhile;
        // codes 42 and 43 then set it.
        int pos = soundOn?1:2;
        soundOn = false;
        setLevel(6, pos);
        setDelay(2);
    }
    
    /**
     * Reads the saved record first, so appVersion, sound and progress are known. It then loads
     * "/d2" in buffered mode, taking the tile attributes of 8 slots from entries 5 to 12 and
     * string tables 1 and 2. The five intro sprites come from "/s2", streamed in order. Each
     * tickLoad repaints the bar one step further.
     */
    private void loadMenus() {
        syncRecords(false);
        appVersion = ((MIDlet)GloftMYFI.midlet).getAppProperty(versionKey);
        
        loadProgress = 0;
        loadResource("/d2", true);
        tickLoad();
        for (int i = 0; i < 8; i++)
            levelAssets[i] = readEntry(5 + i);
        tickLoad();
        
        loadStrings(1, readEntry(1), readEntry(2));
        // Entries are freed as soon as they have been copied into a string table.
        clearEntry(1);
        clearEntry(2);
        tickLoad();
        loadStrings(2, readEntry(3), readEntry(4));
        clearEntry(3);
        clearEntry(4);
        
        // Labels with zero to three dots, plus one string from table 2 that drawTitleText shows
        // under loading screens.
        menuLabels = new String[5];
        menuLabels[0] = "";
        menuLabels[1] = ".";
        menuLabels[2] = "..";
        menuLabels[3] = "...";
        menuLabels[4] = getString(2, 67);
        
        fontSprite = textSprite;
        releaseResource();
        
        tickLoad();
        loadResource("/s2", false);
        introSprites = new SpriteFont[5];
        for (int i = 0; i < 5; ++i) {
            introSprites[i] = new SpriteFont();
            // Sprite 3 alone gets alphaFlag 1. Sprite 0 is loaded without setBounds or
            // createImages.
            if (i == 3)
                introSprites[i].alphaFlag = 1;
            introSprites[i].hasAlpha = true;
            introSprites[i].load(readEntry(i), 0);
            if (i != 0)
            	introSprites[i].setBounds(0, 0, -1, -1);
            if (i != 0)
            	introSprites[i].createImages();
            tickLoad();
        }
        releaseResource();
        System.currentTimeMillis();
        System.gc();
    	runFrames(4, 100);
    }
    
    /**
     * Advances the load counter and repaints at once, so each call shows one more bar step.
     */
    private void tickLoad() {
        if (loadProgress < 0)
            return;
        loadProgress++;
        repaintNow();
    }
    
    /**
     * With b true the back buffer is blanked to black first. Either way the back buffer is copied
     * to the screen at 0, 0 (anchor 20 is TOP | LEFT) and the label is drawn over it.
     */
    private static void drawLoadingScreen(boolean b, int screenIndex) {
        if (b) {
            final Graphics graphics = ByteReader.backGraphics;
            graphics.setClip(0, 0, 128, 160);
            ByteReader.backGraphics.setColor(0);
            ByteReader.backGraphics.fillRect(0, 0, 128, 160);
            ByteReader.currentGraphics.setClip(0, 0, 128, 160);
            ByteReader.currentGraphics.drawImage(ByteReader.frameImage, 0, 0, 20);
        }
        else {
            ByteReader.currentGraphics.setClip(0, 0, 128, 160);
            ByteReader.currentGraphics.drawImage(ByteReader.frameImage, 0, 0, 20);
        }
        ByteReader.textSprite.currentPalette = 0;
        drawTitleText();
    }
    
    private static void drawLoading()
    {
        drawLoadingProgress();
    }
    
    private static void drawLoadingProgress()
    {
    	drawLoadingScreen(true, loadProgress);
    	drawProgressBar();
    }
    
    /**
     * The bar has 20 steps of 6 pixels inside a 116-pixel track. For loadProgress 10 it fills x 6
     * to 61 and draws marker lines at x 62 and 64. From 20 on the bar stays full, and at 0 or
     * below nothing is filled.
     */
    private static void drawProgressBar()
    {
        int width = 20;
        if (loadProgress <= width)
            width = width * loadProgress / width;
        currentGraphics.setColor(2008517);
        currentGraphics.fillRect(5, 140, 118, 10);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(6, 141, 116, 8);
        if (width > 0) {
            currentGraphics.setColor(15793920);
            currentGraphics.fillRect(6, 141, width * 6 - 4, 8);
            currentGraphics.setColor(13409026);
            currentGraphics.drawLine(width * 6 + 64 - 58 - 2, 141, width * 6 + 64 - 58 - 2, 148);
            currentGraphics.drawLine(width * 6 + 64 - 58 - 4, 141, width * 6 + 64 - 58 - 4, 148);
        }
    }
    
    /**
     * Makes the highlighted stage current and starts the stage loader, state 15, with stateTimer
     * at 0.
     */
    private static void selectStageCommit()
    {
        currentStage = cursorStage;
        currentStageIndex = cursorStageIdx;
        hintText = "";
        hintText.length();
        gameState = 15;
        stateTimer = 0;
    }
    
    /**
     * Returns progress to one open stage at stage 0 and difficulty 0, then saves at once. The
     * per-stage bests and maxLevel are kept.
     */
    private static void resetGame()
    {
        Actor.baseFlags = 0;
        levelCount = 1;
        unlockedLevel = 1;
        currentStage = 0;
        currentStageIndex = stageSlots[currentStage];
        difficulty = 0;
        syncRecords(true);
    }
    
    /**
     * Runs only while titleSprite is set; initGame nulls it after the title frames.
     */
    private static void drawTitle()
    {
        if (titleSprite == null)
            return;
        currentGraphics.setColor(16777215);
        currentGraphics.fillRect(0, 0, 128, 160);
        mapView.draw(ByteReader.currentGraphics, true);
        mapView.animate();
        drawSoftKeys(ByteReader.currentGraphics, 63, 63);
    }
    
    /**
     * Pages 0 and 1 draw a picture from "/d1" entries 3 and 4, each loaded on the page's first
     * frame. Page 2 draws string 0 of table 0 as wrapped text on black.
     */
    private static void drawHelp()
    {
        System.out.println("_help_page "+helpPage);
    	if (helpPage == 2)
            currentGraphics.setColor(0);
        else
            currentGraphics.setColor(16777215);
        currentGraphics.fillRect(0, 0, 128, 160);
	    if (helpPage == 0)
	    {
	        if (titleSprite == null)
	        {
	            loadResource("/d1", true); 
	            titleSprite = new SpriteFont();
	            titleSprite.load(readEntry(3), 0);
	            releaseResource();
	        }
	        titleSprite.drawGroup(ByteReader.currentGraphics, 0, 64, 80, 0, 0, 0);
	    }
	    else if (helpPage == 1)
	    {
	        if (titleSprite == null)
	        {
	            loadResource("/d1", true);
	            titleSprite = new SpriteFont();
	            titleSprite.load(readEntry(4), 0);
	            releaseResource();
	        }
	        titleSprite.drawGroup(ByteReader.currentGraphics, 0, 64, 80, 0, 0, 0);
	    }
	    else if (helpPage == 2)
	    {
	    	textSprite.currentPalette = 0;
	    	textSprite.drawWrappedText(currentGraphics, getString(0, 0), 64, 80, 118, 3);
	    }
    }
    
    /**
     * Saves the state, menu row and cursor. The stack holds 8 levels, so every push must be
     * matched by a popState. Leaving the main menu (6) or the pause menu (17) refreshes the
     * availability flags.
     */
    private static void pushState() {
        ++stackTop;
        stateStack[stackTop] = gameState;
        selStack[stackTop] = selectedLevel;
        cursorStack[stackTop] = cursorIndex;
        cursorIndex = 1;
        stateTimer = 0;
        if (gameState == 6 || gameState == 17)
        	updateFlags();
    }
    
    /**
     * Calls setLevel, which re-applies the current flags, so a restored cursor on an item that has
     * become unavailable moves on to the next available one.
     */
    private static void popState() {
        gameState = stateStack[stackTop];
        setLevel(selStack[stackTop], cursorStack[stackTop]);
        --stackTop;
        stateTimer = 0;
        if (gameState == 6)
        	updateFlags();
    }
    
    /**
     * Opens menu row level as a submenu that popState can leave, and forces a redraw.
     */
    private static void enterLevel(int level) {
        pushState();
        setLevel(level, 1);
        pendingRedraw = -1;
    }
    
    /**
     * Counts items 1 to length-3 and moves the cursor forward, wrapping to 1, past hidden or
     * disabled items. For row 9 with maxLevel 0, updateFlags has disabled items 2 and 3, so
     * setLevel(9, 3) wraps the cursor from 3 to 1.
     */
    private static void setLevel(int levelIndex, int cursor) {
    	selectedLevel = levelIndex;
        cursorIndex = cursor;
        currentLevelFlags = levelTable[selectedLevel];
        itemCount = 0;
        selectableCount = 0;
        for (int i = 1; i <= currentLevelFlags.length - 3; i++)
        {
            if ((currentLevelFlags[i] & 0x20000) != 0)
                continue;
            itemCount++;
            if ((currentLevelFlags[i] & 0x10000) == 0)
                selectableCount++;
        }
        // The cursor search runs only when at least one item is selectable; otherwise it would
        // never end.
        if (selectableCount > 0)
        {
            // make sure we select an available option next
            while((currentLevelFlags[cursorIndex] & 0x30000) != 0)
            {
                cursorIndex++;
                if (cursorIndex > currentLevelFlags.length - 3)
                    cursorIndex = 1;
            }
        }
    }
    
    /**
     * Toggle items pick between neighbouring strings of table 1. Codes 13 and 17 show index or
     * index + 1 depending on the sound or control setting. Codes 19 and 22 add the difficulty, so
     * 19 at difficulty 2 shows string 21.
     */
    private static String getLabel(int index)
    {
        if (index == 13)
        	return getString(1, soundOn ? index : index + 1);
        if (index == 17)
        	return getString(1, altControls ? index : index + 1);
        if (index == 22)
            return getString(1, index + difficulty);
        if (index == 19)
       	{
       	    return getString(1, index + difficulty);
        }
        return getString(1, index);
    }
    
    /**
     * Rows are 10 pixels apart starting below y (20 * 160 / 320 = 10), and only visible items take
     * a row. Where the header goes depends on the state: at y 12 in the pause menu, 10 above the
     * box in other non-main states, and in state 6 only for headers 41 and 44.
     */
    private static void drawLevelMenu(Graphics g, int y)
    {
        g.setClip(0, 0, 128, 160);
        int top = y;
        // menu background box
        if (currentLevelFlags.length > 4)
        {
	        g.setColor(16512);
	        // Box height is one 10-pixel row per menu slot plus 11 pixels of margin. Rows with
	        // only one item get no box.
	        g.fillRect(15, top, 98, 2+(10 * (currentLevelFlags.length - 3)) + 9);
	        g.setColor(8404992);
	        g.drawRect(15, top, 98, 2+(10 * (currentLevelFlags.length - 3)) + 9);
        }
        // draw menu header
        if ((currentLevelFlags[0] & 0xFFFF) != 63)
        {
        	// The pause menu always draws its header near the top, above the world picture.
        	if (gameState == 17)
        	{
        	    fontSprite.currentPalette = 1;
        	    fontSprite.drawText(g, getLabel(currentLevelFlags[0] & 0xFFFF), 64, 12, 17);
        	}
        	else
        	{
        		fontSprite.currentPalette = 1;
				if (gameState != 6)
	        		fontSprite.drawText(g, getLabel(currentLevelFlags[0] & 0xFFFF), 64, top - 10, 17);
				else
				{
				    if (currentLevelFlags[0] == 41)
				    	fontSprite.drawText(g, getLabel(currentLevelFlags[0] & 0xFFFF), 64, 81, 17);
					else if (currentLevelFlags[0] == 44)
					{
						textSprite.currentPalette = 0;
						textSprite.drawWrappedText(g, getLabel(currentLevelFlags[0] & 0xFFFF), 64, 120, 128, 17);
					}
				}
        	}
        }
        int menuIndex = 1;
        for (int i = 1; i <= currentLevelFlags.length - 3; i++)
        {
            // The highlighted item is drawn even if its flags would hide it, and it takes the next
            // row.
            if (i == cursorIndex)
            {
		        drawCounter++;
            	if (currentLevelFlags.length > 4)
            	{
	            	g.setColor(13057);
	            	g.fillRect(16, top + (menuIndex * 20 * 160 / 320) - 5, 97, 11);
            	}
            	fontSprite.currentPalette = 0;
            	// While highlighted, item 19 is shown through code 22, so getLabel reads the
            	// selected difficulty from the strings after 22. The table entry is set back right
            	// after drawing.
            	if (currentLevelFlags[cursorIndex] == 19)
            		currentLevelFlags[cursorIndex] = 22;
            	fontSprite.drawText(g, getLabel(currentLevelFlags[cursorIndex] & 0xFFFF), 62, top + (menuIndex * 20 * 160 / 320), 3);
            	if (currentLevelFlags[cursorIndex] == 22)
            		currentLevelFlags[cursorIndex] = 19;
                menuIndex++;
            }
            else
            {
            	int flags;
                if (((flags = currentLevelFlags[i]) & 0x20000) != 0) // hidden
                    continue;
                // Disabled items get a small lock drawn to the left of their label, except in the
                // pause menu.
                if ((flags & 0x10000) != 0 && gameState != 17) // disabled: draw a lock
                {
                    int y2 = top + (menuIndex * 20 * 160 / 320) - 5 + 1;
	                g.setColor(16777215);
	                g.drawRect(23, y2, 3, 2);
	                g.fillRect(22, y2 + 2, 6, 3);
				}
                textSprite.currentPalette = 0;
                if (gameState == 17)
					textSprite.currentPalette = 0;
				textSprite.drawText(g, getLabel(flags & 0xFFFF), 62, top + (menuIndex * 20 * 160 / 320), 3);
                menuIndex++;
            }
        }
    }
    
    /**
     * 0x404 (mapKey code -1 or KEY_NUM2) moves the cursor up and 0x900 (code -6 or KEY_NUM8) moves
     * it down, wrapping and skipping unavailable items. 0x8000 triggers the right soft-key label
     * and 0x10000 the left one, unless that label is 63. 0x4020 (code -20 or KEY_NUM5) triggers
     * the highlighted item. Every action is only queued through handleKey.
     */
    private static void handleInput()
    {
        if (selectableCount > 0)
        {
            if ((keysPressed & 0x404) != 0) {
                do
                {
                	cursorIndex--;
                	if (cursorIndex <= 0)
                		cursorIndex = currentLevelFlags.length - 3;
                }
                while ((currentLevelFlags[cursorIndex] & 0x30000) != 0);
            }
            else if ((keysPressed & 0x900) != 0) {
                do
                {
                	cursorIndex++;
	                if (cursorIndex > currentLevelFlags.length - 3)
	                    cursorIndex = 1;
                }
                while ((currentLevelFlags[cursorIndex] & 0x30000) != 0);
            }
        }
        if ((keysPressed & 0x8000) != 0) {
	        // The second-to-last row entry belongs to the key whose label drawSoftKeys puts on the
	        // right.
	        if (currentLevelFlags[currentLevelFlags.length - 2] != 63)
	        {
	            softKey = 2;
	            handleKey(currentLevelFlags[currentLevelFlags.length - 2]);
	            return;
	        }
        } else if ((keysPressed & 0x10000) != 0) {
	        if (currentLevelFlags[currentLevelFlags.length - 1] != 63)
	        {
	            softKey = 1;
	            handleKey(currentLevelFlags[currentLevelFlags.length - 1]);
	            return;
	        }
        } else if ((keysPressed & 0x4020) != 0)
        {
            if (selectableCount > 0)
            {
            	softKey = 1;
	            handleKey(currentLevelFlags[cursorIndex]);
            }
        }
    }
    
    /**
     * On the title row (header 55), a select key opens the main menu with the cursor on item 1, or
     * on item 2 once levelCount reaches 2.
     */
    private static void handleStart()
    {
   		if ((keysPressed & 0x4020) != 0)
		{
            gameState = 6;
            if (levelCount < 2)
            	setLevel(0, 1); // new game
            else
            	setLevel(0, 2); // continue
            stateTimer = 0;
            pendingRedraw = -1;
            setDelay(2);
        }
    }
    
    /**
     * Codes with bit 0x10000 are ignored. The first call only stores the key. The screen's update
     * routine sees pendingKeyCount in the same frame, redraws the soft keys and calls again with
     * pendingKey, which runs the action and resets the count. Callers that need the action at once
     * set pendingKeyCount to 1 first.
     */
    private static void handleKey(int key)
    {
        if ((key & 0x10000) != 0)
            return;
    	key &= 0xFFFF;
        // the first call only queues the key, the next one runs it
        if (pendingKeyCount < 1)
        {
        	pendingKeyCount++;
        	pendingKey = key;
        	return;
        }
        pendingKeyCount = 0;
        switch (key)
        {
        case 0:
        case 61:
        {
        	enterLevel(0);
        	return;
        }
        case 1:
        {
            pushState();
            cursorStage = currentStage;
            cursorStageIdx = stageSlots[cursorStage];
            gameState = 33;
            stateTimer = 0;
        	return;
        }
        case 2:
        {
            // Before a second stage opens, this choice goes straight to a new game. The counter
            // was just reset, so the nested call only queues 45 for the next pass.
            if (levelCount < 2)
            {
                pushState();
                handleKey(45);
                return;
            }
            enterLevel(8);
            return;
        }
        // Returns from a message. When that message was raised in state 4, it continues into stage
        // selection like case 4.
        case 52:
        {
        	popState();
            if (savedState != 4)
            {
            	savedState = -1;
            	return;
            }
        }
        // falls through
        case 4:
        {
            pushState();
            // With one stage open, savedStage is cleared and state 33 is set. Otherwise the stage
            // list, state 12, opens on the current stage.
            if (levelCount < 2)
            {
                savedStage = -1;
                gameState = 33;
                stateTimer = 0;
            }
            else
            	gameState = 12;
            cursorStage = currentStage;
            cursorStageIdx = currentStageIndex;
        	return;
        }
        case 5:
        {
        	enterLevel(1);
        	return;
        }
        // Codes 0 and 61, 5, 6, 12, 33 and 34 open menu rows 0, 1, 2, 5, 11 and 4 as submenus.
        // Some of them force the cursor onto item 2 without checking its flags.
        case 6:
        {
        	enterLevel(2);
        	return;
        }
        // Opens the records screen, state 7, drawn by updateOptions.
        case 7:
        {
        	pushState();
			gameState = 7;
        	return;
        }
        // Opens the text page of state 9, starting at page 0 of the strings from 72.
        case 8:
        {
            pushState();
            gameState = 9;
            helpPage = 0;
            pendingRedraw = -1;
            return;
        }
        // Opens the credits list, state 10, through goCredits, which forces its first redraw.
        case 11:
        {
            pushState();
            goCredits();
            return;
        }
        case 12:
        {
        	enterLevel(5);
            cursorIndex = 2;
        	return;
        }
        case 13:
        {
            // Toggling sound stops the music at once, or restarts song 0 when it is switched back
            // on.
            soundOn = !soundOn;
            if (!soundOn)
            {
            	stopSong();
            	return;
            }
            if (gameState == 17)
            {
            	ByteReader.playSong(0);
            	return;
            }
            ByteReader.playSong(0);
        	return;
        }
        case 17:
        {
        	altControls = !altControls;
        	stateTimer = 0;
        	return;
        }
        case 19:
        {
            if (gameState != 17)
            {
    			// Difficulty cycles through 0 to maxLevel, so with maxLevel 1 it alternates 0, 1,
    			// 0. In the pause menu the value does not change.
    			difficulty++;
    			difficulty %= (maxLevel + 1);
            }
        	stateTimer = 0;
        	return;
        }
        // Pops two menu levels, then startCutscene(255) clears the stage, respawns and re-enters
        // play with the counters reset. Flag 255 leaves deathCount alone, so it is zeroed here,
        // and the hint state is reset so tutorial hints can show again.
        case 28:
		{
			setDelay(2);
	        popState();
	        popState();
	        startCutscene(255);
			if (playerObj != null)
				playerObj.setAction(0);
			deathCount = 0;
			hintIndex = -1;
			bossFlag = false;
			return;
		}
        case 29:
        case 37:
        case 40:
        case 56:
        {
            // Back actions. In the pause menu, song 1 restarts before the previous level is
            // restored.
            if (gameState == 17)
            	ByteReader.playSong(1);
	        popState();
	        return;
        }
        // Returns to the previous level with song 1, a cleared HUD request and a two-frame key
        // delay.
        case 32:
        {
        	setDelay(2);
			pendingRedraw = -1;
			pendingInput = -1;
			playSong(1);
			popState();
			return;
		}
		case 33:
		{
		    enterLevel(11);
		    cursorIndex = 2;
            return;
		}
		// From play, where the retry prompt queues this code, it opens pause row 4 with the cursor
		// on item 2. Elsewhere it enters row 4 as an ordinary submenu.
		case 34:
		{
		    if (gameState == 16)
		    {
		        pushState();
		        lastState = gameState;
		        gameState = 17;
		        setLevel(4, 2);
		        pendingRedraw = -1;
		        return;
		    }
		    enterLevel(4);
		    cursorIndex = 2;
            return;
		}
	    // Setting state 0 makes run save the record and destroy the MIDlet after this frame.
	    case 36:
	    {
	    	gameState = 0;
            return;
	    }
	    // Unwinds the whole stack and shows string 69 of table 2 with a zero timeout, which
	    // returns on its first frame. It also marks the session finished, so the next load unloads
	    // the level fully.
	    case 39:
	    {
	        // quit to the main menu
	        endCutscene();
	        while (stackTop >= 0)
	            popState();
	        setDelay(2);
	        showMessage(getString(2, 69), 0L, gameState);
	        gameFinished = true;
            return;
	    }
        // Answer to the sound question: 42 turns sound on and 43 leaves it off. The menu then
        // opens on row 10, whose header 55 makes updateMenu treat it as the title screen.
        case 42:
        case 43:
        {
       		soundOn = (key == 42);
            playSong(0);
        	gameState = 6;
        	updateFlags();
        	setLevel(10, 1);
            stateTimer = 0;
            pendingRedraw = -1;
            setDelay(2);
        	return;
        }
        // Resets progress and opens difficulty row 9 with the cursor on 1 + difficulty. difficulty
        // was just reset, so the cursor lands on item 1.
        case 45:
        {
            // start a new game
            resetGame();
            cursorStage = currentStage;
            cursorStageIdx = stageSlots[cursorStage];
            gameState = 6;
            updateFlags();
            setLevel(9, 1 + difficulty);
            stateTimer = 0;
            pendingKeyCount = 0;
            pendingRedraw = -1;
            setDelay(2);
            savedState = -1;
            return;
        }
        // Plain back action that restores the previous menu level.
        case 46:
        {
            popState();
            return;
        }
        // Codes 48 to 50 fall through to set difficulty 0, 1 or 2, then start loading the stage
        // under the cursor with no saved objects.
        case 48:
            difficulty = 0;
        case 49:
		{
            if (key == 49)
            	difficulty = 1;
		}
        case 50:
		{
    		if (key == 50)
    			difficulty = 2;
    		pendingKey = -1;
    		pendingKeyCount = 0;
        	pushState();
        	savedStage = -1;
            selectStageCommit();
            break;
		}
        // Runs the highlighted item at once: pendingKeyCount 1 makes the nested call execute the
        // action instead of queuing it.
        case 51:
        case 57:
        {
	        if (selectableCount > 0)
	        {
		        pendingKeyCount = 1;
		        handleKey(currentLevelFlags[cursorIndex]);
		        return;
	        }
        	break;
        }
        }
    }
    
    /**
     * Difficulty items 2 and 3 of row 9 stay disabled until maxLevel reaches 1 and 2. Item 2 of
     * row 0 stays hidden until a second stage is open. Item 2 of row 2 is disabled in the pause
     * menu. Each mask clears only the bit that was set.
     */
    private static void updateFlags()
    {
        if (maxLevel < 2)
            levelTable[9][3] |= 0x10000;
        else
            levelTable[9][3] &= 0xFFFEFFFF;
        if (maxLevel < 1)
            levelTable[9][2] |= 0x10000;
        else
            levelTable[9][2] &= 0xFFFEFFFF;
        if (levelCount < 2)
            levelTable[0][2] |= 0x20000;
        else
            levelTable[0][2] &= 0xFFFDFFFF;
        if (gameState == 17)
        	levelTable[2][2] |= 0x10000;
        else
        	levelTable[2][2] &= 0xFFFEFFFF;
    }
    
    /**
     * specialSprite is null after unloadLevel, so its absence means the menu graphics must be
     * reloaded. The current state is kept in returnState and loader state 36 runs first. A
     * loadProgress of 8 or 9 is kept instead of being restarted at 0.
     */
    private static boolean needsLoad()
    {
        boolean b = false;
        if (specialSprite == null)
        {
            returnState = gameState;
            if (loadProgress != 9 && loadProgress != 8)
            	loadProgress = 0;
            gameState = 36;
            b = true; // we need load
        }
        return b;
    }
    
    /**
     * Performs one step per frame, chosen by loadProgress, which is incremented at the end. Step
     * 10 frees level sprites, 11 to 17 rebuild specialSprite from "/s5", 20 loads the menu music,
     * 23 builds its images and 28 returns to returnState. Values with no case only advance the
     * bar, which is full from 20 on.
     */
    private static void updateLoad()
    {
        drawLoadingProgress();
        switch (loadProgress)
        {
        // When a session was finished, everything is unloaded, including the player and the sound
        // bank. Otherwise only the sprite bank is dropped.
        case 10:
        	drawSoftKeys(backGraphics, 63, 63);
        	if (gameFinished)
        	{
	            unloadLevel(true);
		        gameFinished = false;
            }
			if (spriteBank != null)
			{
				for (int i = 1; i < 50; i++)
				{
					if (spriteBank[i] != null) 
					{
						spriteBank[i] = null;
					}
					System.gc();
				}
			}
        	spriteBank = null;
            System.gc();
            break;
        // "/s5" is read in buffered mode, so entry 1 can be fetched on a later frame.
        case 11:
            loadResource("/s5", true);
            break;
        case 13:
            specialSprite = new SpriteFont();
            specialSprite.load(readEntry(1), 0);
            break;
        case 17:
            releaseResource();
            break;
        case 18:
            loadResource("/s2", true);
            break;
        // Only song 0 is loaded, so menus play song 0 once isPlayerReady turns false.
        case 20:
            releaseResource();
            loadBank(true);
            break;
        case 21:
        	ByteReader.backGraphics.setClip(0, 0, 128, 160);
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, 128, 160);
            break;
        case 22:
            System.gc();
            break;
        // Images are built last, after the archives are released, to keep peak memory lower.
        case 23:
        	specialSprite.setBounds(0, 0, -1, -1);
	        specialSprite.createImages();
            System.gc();
            break;
        case 25:
            System.gc();
            break;
        case 26:
            System.gc();
            break;
        // Back to the screen that asked for the load, with keys ignored for five frames.
        case 28:
            gameState = returnState;
            stateTimer = 0;
            setDelay(5);
            break;
        }
        loadProgress++;
        Thread.yield();
    }
    
    /**
     * Runs the same kind of step list as updateLoad, but unloads only the level's extra sprites at
     * step 10 and returns at step 22. A frame with a pending redraw request only draws the banner
     * and bar.
     */
    private static void updateLoadSecond()
    {
		currentGraphics.setClip(0, 0, 128, 160);
		if (pendingRedraw != 0)
		{
			drawSoftKeyLabelsBlock();
		}
		textSprite.currentPalette = 0;
		drawTitleText();
        drawProgressBar();
		if (pendingRedraw != 0)
		{
			pendingRedraw = 0;
			return;
		}
        switch (loadProgress)
        {
        case 10:
         	unloadLevel(false);
            break;
        case 11:
            loadResource("/s5", true);
            break;
        case 13:
            releaseResource();
            break;
        case 14:
            loadResource("/s2", true);
            break;
        case 16:
            releaseResource();
            break;
        case 17:
            System.gc();
            break;
        case 22:
        {
        	gameState = returnState;
			stateTimer = 0;
            setDelay(5);
            break;
    	}
        }
        loadProgress++;
        Thread.yield();
    }
    
    /**
     * Each menu frame reloads the menu graphics if needed, keeps song 0 playing, paints the static
     * background into the back buffer on the first frame and copies it to the screen. It then
     * draws the menu and handles input. The title row, header 55, only waits for a select key.
     */
    private static void updateMenu()
    {
        stateTimer++;
        if (needsLoad())
            return;
        if (!isPlayerReady())
            playSong(0);
        backGraphics.setClip(0, 0, 128, 160);
        currentGraphics.setClip(0, 0, 128, 160);
        // The first frame prepares the background according to the header. Headers 41, 47 and 35
        // get a plain black page, 47 and 35 with a heading, while 55 and all others get the logo
        // picture from specialSprite.
        if (stateTimer == 1 && (currentLevelFlags[0] & 0xFFFF) == 41)
        {
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, 128, 160);
            drawSoftKeys(backGraphics, currentLevelFlags[currentLevelFlags.length - 2], currentLevelFlags[currentLevelFlags.length - 1]);
        } else if (stateTimer == 1 && (currentLevelFlags[0] & 0xFFFF) == 55)
        {
            backGraphics.setColor(0);
	        backGraphics.fillRect(0, 0, 128, 160);
	        String lang = "";
	        specialSprite.drawGroup(backGraphics, 2, 64, 156, 0, 0, 0);
	        lang = getString(1, 53);
	        // String 53 of table 1 chooses between logo groups 0 and 1.
	        if (lang.compareTo("0") == 0)
	        	specialSprite.drawGroup(backGraphics, 0, 64, 28, 0, 0, 0);
	        else
	            specialSprite.drawGroup(backGraphics, 1, 64, 28, 0, 0, 0);
	        drawSoftKeys(backGraphics, 63, 63);
        } else if (stateTimer == 1 && (currentLevelFlags[0] & 0xFFFF) == 47)
        {
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, 128, 160);
            fontSprite.drawText(backGraphics, getString(1, 47), 64, 12, 17);
            drawSoftKeys(backGraphics, currentLevelFlags[currentLevelFlags.length - 2], currentLevelFlags[currentLevelFlags.length - 1]);
        } else if (stateTimer == 1 && (currentLevelFlags[0] & 0xFFFF) == 35)
        {
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, 128, 160);
         	fontSprite.drawText(backGraphics, getString(1, 35), 64, 12, 17);
            drawSoftKeys(backGraphics, currentLevelFlags[currentLevelFlags.length - 2], currentLevelFlags[currentLevelFlags.length - 1]);
        } else if (stateTimer == 1)
        {
            backGraphics.setColor(0);
	        backGraphics.fillRect(0, 0, 128, 160);
	        String lang = "";
	        specialSprite.drawGroup(backGraphics, 2, 64, 156, 0, 0, 0);
	        lang = getString(1, 53);
	        if (lang.compareTo("0") == 0)
	        	specialSprite.drawGroup(backGraphics, 0, 64, 28, 0, 0, 0);
	        else
	            specialSprite.drawGroup(backGraphics, 1, 64, 28, 0, 0, 0);
	      	drawSoftKeys(backGraphics, currentLevelFlags[currentLevelFlags.length - 2], currentLevelFlags[currentLevelFlags.length - 1]);
        }
		// The prepared background is copied every frame, so only the menu and the blinking prompt
		// are redrawn on top.
		currentGraphics.drawImage(frameImage, 0, 0, 20);
		if (currentLevelFlags[0] == 55)
		{
			fontSprite.currentPalette = 0;
			// The prompt is skipped on one frame in three, which makes it blink.
			if ((stateTimer % 3) != 0)
			    fontSprite.drawText(currentGraphics, getString(1, 55), 64, 110, 3);
		}
        if ((currentLevelFlags[0] & 0xFFFF) == 55)
        {
            if (pendingKeyCount == 0)
            	handleStart();
        }
        else
        {
            if (pendingKeyCount == 0)
            	handleInput();
            drawLevelMenu(ByteReader.currentGraphics, 59);
        }
        // A key queued by handleInput or handleStart in this frame runs now, after the soft keys
        // are redrawn.
        if (pendingKeyCount > 0)
        {
            drawSoftKeys(ByteReader.currentGraphics, currentLevelFlags[currentLevelFlags.length - 2], currentLevelFlags[currentLevelFlags.length - 1]);
            handleKey(pendingKey);
        }
    }
    
    /**
     * The list of open stages is redrawn only on the first frame or on request. Moving the cursor
     * sets pendingRedraw to a non-zero value, so the next frame redraws the list.
     */
    private static void updateStageSelect() {
        if (!isPlayerReady()) {
            playSong(0);
        }
        ++stateTimer;
        // Clamps the cursor to the open stages, 0 to levelCount - 1.
        if (stateTimer == 1) {
            if (cursorStage < 0)
                cursorStage = 0;
            if (cursorStage > levelCount - 1)
                cursorStage = levelCount - 1;
        }
        // Stage names are strings 4 onward of table 2, one per stage, in 10-pixel rows from y 60.
        if (stateTimer == 1 || pendingRedraw != 0) {
            currentGraphics.setClip(0, 0, 128, 160);
            // draw background box
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, 160);
            currentGraphics.setColor(16512);
            currentGraphics.fillRect(15, 50, 98, 80);
            currentGraphics.setColor(8404992);
            currentGraphics.drawRect(15, 50, 98, 80);
            // draw menu header
            fontSprite.currentPalette = 1;
            fontSprite.drawText(currentGraphics, getString(2, 0), 64, 16, 17);
            fontSprite.currentPalette = 0;
            for (int j = 0; j < levelCount; j++) {
                if (cursorStage == j) {
                	currentGraphics.setColor(13057);
                	currentGraphics.fillRect(16, 60 + 10 * j - 5, 97, 11);
                    fontSprite.drawText(currentGraphics, getString(2, 4 + j), 64, 60 + 10 * j, 3);
                } else {
                	fontSprite.currentPalette = 0;
                    textSprite.drawText(currentGraphics, getString(2, 4 + j), 64, 60 + 10 * j, 3);
                }
            }
            pendingRedraw = 0;
        }
        // pendingKey 65536 or 32768 lets a soft key queued elsewhere act here like a fresh press.
        // 0x14020 covers the select keys and the left soft key.
        if (pendingKey == 65536 || (keysPressed & 0x14020) != 0)
        {
            pendingKey = -1;
            pushState();
            savedStage = -1;
            selectStageCommit();
        }
        else if (pendingKey == 32768 || (keysPressed & 0x8000) != 0)
        {
            // Leaving the list unwinds every menu level and shows string 69 of table 2 for one
            // frame.
            pendingKey = -1;
			while (stackTop >= 0)
				popState();
        	showMessage(getString(2, 69), 0L, gameState);
        	setDelay(2);
            pendingRedraw = -1;
        }
        else if ((keysPressed & 0x404) != 0)
        {
	        // Moving up adds levelCount - 1 modulo levelCount, which wraps without negatives: with
	        // 4 stages, 0 becomes 3.
	        cursorStage += levelCount - 1;
	        cursorStage %= levelCount;
	        cursorStageIdx = stageSlots[cursorStage];
            pendingRedraw = 16777215;
        }
        else if ((keysPressed & 0x900) != 0)
        {
            cursorStage += 1;
            cursorStage %= levelCount;
            cursorStageIdx = stageSlots[cursorStage];
            pendingRedraw = 16777215;
        }
        drawSoftKeys(currentGraphics, 56, 57);
    }
    
    /**
     * Uses 24 pixels from the edge as the place where a blank label is drawn.
     */
    private static void drawSoftKeys(Graphics g, int a, int s)
    {
    	drawSoftKeys(g, a, s, 24);
    }
    
    // the second label goes on the left, the first one on the right
    private static void drawSoftKeys(Graphics g, int aa, int bb, int yy)
    {
        // Labels are strings of table 1 drawn at y 154. Code 63 draws a single space yy pixels
        // from the edge instead of a label.
        final int x1 = 1;
    	final int x2 = 128;
		int k1 = aa;
	    int k2 = bb;
	    int k = k2;
	    if (k != 63)
	    {
	        if (pendingKeyCount % 2 == 1 && softKey == 1)
	        {
	        	fontSprite.currentPalette = 0;
	        }
	        else
	        {
	        	fontSprite.currentPalette = 0;
	        }
	        fontSprite.drawText(g, getString(1, k), x1, 154, 36);
	    }
	    else
	    {
	        fontSprite.drawText(g, " ", yy, 154, 33);
	    }
	    k = k1;
        if (k != 63)
        {
            if (pendingKeyCount % 2 == 1 && softKey == 2)
            {
        		fontSprite.currentPalette = 0;
            }
            else
            {
        		fontSprite.currentPalette = 0;
            }
            fontSprite.drawText(g, getString(1, k), x2 - 1, 154, 40);
        }
        else
        {
            fontSprite.drawText(g, " ", 128 - yy, 154, 33);
        }
    }
    
    /**
     * Does nothing until loadMenus has built menuLabels, so loading screens drawn before then show
     * no label.
     */
    private static void drawTitleText()
    {
        if (menuLabels == null)
            return;
        textSprite.drawText(currentGraphics, menuLabels[4], 64, 135, 33);
    }
    
    /**
     * Clears the screen, draws the two soft-key labels and the heading, string title of table 2,
     * at the top.
     */
    private static void drawTitleBoxAt(int title, int left, int right)
    {
       // draw background box
       currentGraphics.setColor(0);
       currentGraphics.fillRect(0, 0, 128, 160);
       drawSoftKeys(currentGraphics, left, right);
       fontSprite.currentPalette = 1;
       fontSprite.drawText(currentGraphics, getString(2, title), 64, 6, 3);
    }
    
    /**
     * Shows page helpPage of the text starting at string 72 of table 2. It is drawn into the back
     * buffer only on request and copied to the screen every frame. The right soft key returns.
     */
    private static void drawCredits()
    {
        if ((keysPressed & 0x8000) != 0) {
			popState();
			pendingRedraw = -1;
            return;
        }
        if (pendingRedraw != 0)
        {
       		pendingRedraw = 0;
			backGraphics.setClip(0, 0, 128, 160);
			backGraphics.setColor(0);
			backGraphics.fillRect(0, 0, 128, 160);
	        String text = getString(2, 72 + helpPage);
	        textSprite.currentPalette = 0;
	        textSprite.drawWrappedText(backGraphics, text, 64, 70, 128, 3);
			drawSoftKeys(backGraphics, 56, 63);
        }
		currentGraphics.drawImage(frameImage, 0, 0, 20);
    }
    
    /**
     * Forces the first redraw of state 10.
     */
    private static void goCredits()
    {
        pendingRedraw = -1;
        gameState = 10;
    }
    
    /**
     * Draws eleven lines, strings 73 to 83 of table 2, into the back buffer once per redraw
     * request, under a heading from table 1.
     */
    private static void updateCredits()
    {
        if ((keysPressed & 0x8000) != 0) {
			pendingRedraw = -1;
            popState();
			backGraphics.setClip(0, 0, 128, 160);
			backGraphics.setColor(0);
        	backGraphics.fillRect(0, 0, 128, 160);
            return;
        }
        if (pendingRedraw != 0)
        {
       		pendingRedraw = 0;
        	currentGraphics.setClip(0, 0, 128, 160);
			backGraphics.setColor(0);
        	backGraphics.fillRect(0, 0, 128, 160);
        	fontSprite.currentPalette = 0;
        	fontSprite.drawText(backGraphics, getString(1, 11), 64, 5, 17);
            int j = 0;
            for (int i = 0; i < 11; i++)
            {
                int y0 = 65+(((i+1)-5)*9);
                String text = getString(2, 73+i);
				if (i == 1) // version line
					text += appVersion;
				textSprite.currentPalette = 1;
				textSprite.drawText(backGraphics, text, 64, y0, 17);
            }
			drawSoftKeys(backGraphics, 56, 63);
        }
		currentGraphics.drawImage(frameImage, 0, 0, 20);
    }
    
    /**
     * With full true it drops everything from the session: all sprites, music, the sound bank, the
     * player and the camera. With false, finishLevel's form, the player, camera, spriteBank[0] and
     * the array survive. Both forms free the map through releaseStage and clear the actor lists.
     */
    private static void unloadLevel(boolean full)
    {
        specialSprite = null;
        shopSprite = null;
        if (full)
        {
            spriteBank = null;
            stopSong();
            clearBank();
        }
        else
        {
            // Only the per-stage entries are cleared; slot 0 and the array stay.
            for (int i = 1; i < 50; i++)
                spriteBank[i] = null;
        }
        stageSprite = null;
        overlaySprite = null;
        System.gc();
        releaseStage();
        resetStageData();
        bgObjects = null;
        mapObjects = null;
        objects = null;
        rewardObjects = null;
        trackedObjects = null;
        slotObjects = null;
        Actor.enemyActor = null;
        Actor.bossActor = null;
        if (full)
        {
            playerObj = null;
            Actor.playerActor = null;
            Actor.cameraActor = null;
            cameraObj = null;
        }
        System.gc();
    }
    
    /**
     * Order within the frame matters. Input that leaves play returns first, then actors update
     * unless a hint is shown, then the camera and world are drawn, then the HUD or cutscene bars,
     * then animations advance, and last the retry prompt is handled.
     */
    private static void updatePlay() {
	    // vars[57] of the player counts down by one per frame while positive.
	    if (playerObj.vars[57] > 0)
	        playerObj.vars[57]--;
	    // 0x40000 comes from key code 42, Canvas.KEY_STAR. It switches to state 38, which paint
	    // handles with finishLevel.
	    if (dialogState == 0 && (keysPressed & 0x40000) != 0) {
	    	beginGameOver();
	        return;
	    }
	    // Marks this as a play frame, so run stretches it to the frame time.
	    skipWait = true;
	    if (dialogState == 0 && (keysPressed & 0x10000) != 0) // right softkey opens the pause menu
	    {
            pushState();
            lastState = gameState;
            gameState = 17;
            setLevel(3, 1);
            pendingRedraw = -1;
            return;
	    }
        // While a hint is shown actors do not update. The keys 0x20, 0x4000 or 0x8000 close it,
        // and bossFlag keeps the same hint from showing again until the next phase.
        if (hintIndex == -1)
        {
            updateActors();
        }
        else if ((keysPressed & 0x20) != 0 || (keysPressed & 0x4000) != 0 || (keysPressed & 0x8000) != 0)
        {
            // dismiss the hint
            hintIndex = -1;
            bossFlag = true;
            pendingInput = -1;
            drawSoftKeys(currentGraphics, 63, 61);
        }
        // The handlers above may already have left state 16; nothing more is drawn in that case.
        if (gameState != 16)
            return;
		updateCamera();
		drawWorld();
		if (cutsceneActive)
		   drawActorsOverlay2();
		else
		   updateHud();
        if (hintIndex == -1)
        	animateActors();
        if (clearScreen) {
        	clearScreen = false;
        	currentGraphics.setColor(0);
			currentGraphics.fillRect(0, 0, 128, 160);
            pendingInput = -1;
        }
        // When the player reaches state 2 with its animation finished, the retry prompt opens
        // once, switching to song 2.
        if (dialogState == 0 && playerObj.state == 2 && playerObj.isIdle() == true) {
            dialogState = 1;
            stopSong();
            ByteReader.playSong(2);
        }
        if (dialogState == 1) {
            currentGraphics.setClip(0, 0, 128, 160);
         	currentGraphics.setColor(0);
        	currentGraphics.fillRect(0, 70, 128, 19);
            currentGraphics.fillRect(0, 130, 128, 30);
      		currentGraphics.setColor(10039808);
      		currentGraphics.drawLine(0, 71, 128, 71);
      		currentGraphics.drawLine(0, 70, 128, 70);
      		currentGraphics.drawLine(0, 89, 128, 89);
      		currentGraphics.drawLine(0, 90, 128, 90);
            fontSprite.currentPalette = 1;
            fontSprite.drawWrappedText(currentGraphics, getString(2, 70), 64, 80, 98, 3);
            // A key queued on an earlier frame, such as 34 below, runs here.
            if (pendingKeyCount > 0) {
                handleKey(pendingKey);
            }
            drawSoftKeys(currentGraphics, 34, 62);
            // The first handleKey(34) only queues the code. It runs on the next frame through the
            // check above and opens the pause menu.
            if ((keysPressed & 0x8000) != 0) {
            	handleKey(34);
            	gameFinished = true;
                return;
            }
            // Retrying counts a death, respawns at the stored spawn point and re-enters play
            // through startCutscene(4). clearObjects also sets dialogState back to 0 through
            // resetFlags.
            if ((keysPressed & 0x10000) != 0) {
                // restart the stage
                deathCount++;
        		shotCount = 0;
                clearObjects();
	            spawnObjects();
	        	startCutscene(4);
	            resetCamera();
                pendingInput = -1;
            }
            return;
        }
    }
    
    /**
     * Pause menu, state 17: it copies the back buffer, draws the menu and soft keys and handles
     * input like the main menu.
     */
    private static void updateIntro()
    {
        stateTimer++;
        // Only when the menu was opened from play: music stops and the back buffer is cleared, so
        // the menu draws over black.
        if (stateTimer == 1 && lastState == 16) {
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, 128, 160);
            updateCamera();
            drawWorld2(backGraphics);
            drawActorLayer(backGraphics);
		    stopSong();
            System.gc();
            backGraphics.setClip(0, 0, 128, 160);
			backGraphics.setColor(0);
       		backGraphics.fillRect(0, 0, 128, 160);
			pendingRedraw = 0;
        }
        currentGraphics.setClip(0, 0, 128, 160);
        currentGraphics.drawImage(frameImage, 0, 0, 0);
        drawLevelMenu(currentGraphics, 49);
        drawSoftKeys(currentGraphics, currentLevelFlags[currentLevelFlags.length - 2], currentLevelFlags[currentLevelFlags.length - 1]);
            
        drawCounter++;
        fontSprite.currentPalette = 1;
        if (pendingKeyCount <= 0)
            handleInput();
        if (pendingKeyCount > 0) {
            drawSoftKeys(currentGraphics, currentLevelFlags[currentLevelFlags.length - 2], currentLevelFlags[currentLevelFlags.length - 1]);
            handleKey(pendingKey);
        }
        // A choice that resumes play resets the cache markers to -1 because the menu overwrote
        // frameImage, so drawMap2 then repaints every tile.
        if (gameState == 16)
        {
        	lastTileX = -1;
        	lastTileY = -1;
            pendingInput = -1;
            pendingRedraw = -1;
        }
    }
    
    /**
     * Stage intro, state 29. The timer stops while a key is queued. Once it passes animLimit + 30
     * frames and animStep has reached animCount, the keys 0x8000, 0x4000 or 0x20 start play
     * through startCutscene(4). With all three fields at 0, that happens from the 31st frame.
     */
    private static void updateResult()
    {
        if (pendingKeyCount == 0)
			stateTimer++;
        currentGraphics.setClip(0, 0, 128, 160);
		if (stateTimer == 1 || pendingRedraw != 0)
			drawSoftKeys(currentGraphics, 60, 61);
		pendingRedraw = 0;
		currentGraphics.setColor(0);
		currentGraphics.fillRect(0, 0, 128, 160);
	    drawResultTitle();
        // While either soft key is pressed or queued, nothing else is checked this frame.
        if (pendingKey != 32768 && (keysPressed & 0x8000) == 0)
		{
            if (pendingKey != 65536 && (keysPressed & 0x10000) == 0)
            {
                if (pendingKeyCount == 0 && stateTimer > animLimit + 30)
                {
                    if (animStep < animCount)
                        stateTimer = 0;
                    else if (pendingKey == 32768 || (keysPressed & 0xC020) != 0) {
                	    pendingKey = -1;
            	        hintText = null;
   		                drawSoftKeys(currentGraphics, 63, 61);
        	            startCutscene(4);
                    }
   		        }
                if (pendingKeyCount > 0)
        	        drawSoftKeys(currentGraphics, 60, 61);
            }
        }
    }
    
    /**
     * In state 29 it draws the heading, the stage name, stage text 0 from table 3 and a prompt. In
     * other states it shows hintText.
     */
    private static void drawResultTitle()
    {
        currentGraphics.setClip(0, 0, 128, 160);
        textSprite.currentPalette = 0;
        if (gameState == 29)
        {
            fontSprite.currentPalette = 1;
            fontSprite.drawText(currentGraphics, getString(2, 21), 64, 6, 3);
            fontSprite.currentPalette = 0;
            // Stage names are strings 4 to 10 of table 2, one per stage number.
            fontSprite.drawText(currentGraphics, getString(2, 4 + loadedStage), 64, 10, 17);
            if (currentStage == 5)
            	textSprite.drawWrappedText(currentGraphics, getString(3, 0), 64, 81, 128, 3);
            else
            	textSprite.drawWrappedText(currentGraphics, getString(3, 0), 64, 70, 128, 3);
            textSprite.currentPalette = 0;
            textSprite.drawText(currentGraphics, getString(2, 86), 64, 152, 33);
            return;
        }
        textSprite.drawWrappedText(currentGraphics, hintText, 17, 70, 107, 20);
    }
    
    /**
     * Draws the label starting at x 4 and the value at x 124 on the same row.
     */
    private static void drawTwoLabels(Graphics g, int yy, String s0, String s1)
    {
    	drawLabelPair(g, 4, 124, yy, s0, s1);
    }
    
    private static void drawLabelPair(Graphics g, int x1, int x2, int yy, String s0, String s1)
    {
		textSprite.drawText(g, s0, x1, yy, 20);
		textSprite.drawText(g, s1, x2, yy, 24);
    }
    
    /**
     * finishLevel has already advanced currentStage, so currentStage - 1 is the stage just
     * finished. After the last stage the value wrapped to 0, so this gives -1, which updateStats
     * maps to 6.
     */
    private static void updateInfo()
    {
        updateStats(currentStage - 1);
    }
    
    /**
     * Shows the stored stats of stage pageId and its difficulty name. A select key either loads
     * the next stage or, after stage 6, returns to the main menu.
     */
    private static void updateStats(int pageId)
    {
        int stg = pageId;
        if (stg == -1)
            stg = 6;
		stateTimer++;
		drawTitleBoxAt(29, 63, 59);
		textSprite.currentPalette = 0;
		drawTwoLabels(currentGraphics, 39, getString(2, 40), stagePercent[stg] + "%");
		// bulletsFired counts the stage just played, so "100%" is shown when no bullets were fired
		// in it.
		if (bulletsFired > 0)
	        drawTwoLabels(currentGraphics, 51, getString(2, 41), stageHitRatio[stg] + "%");
		else
	        drawTwoLabels(currentGraphics, 51, getString(2, 41), "100%");
		drawTwoLabels(currentGraphics, 63, getString(2, 42), stageKills[stg] + "");
		drawTwoLabels(currentGraphics, 75, getString(2, 37), stageDeaths[stg] + "");
		textSprite.drawText(currentGraphics, getString(2, 18 + difficulty), 4, 99, 20);
        // On the second frame, the sprite bank, player and camera that the partial unload kept are
        // released. The stage loader builds them again.
        if (stateTimer == 2)
        {
	        spriteBank = null;
	        playerObj = null;
	        Actor.playerActor = null;
	        Actor.cameraActor = null;
            cameraObj = null;
            System.gc();
        }
        // 0x14020 covers the select keys and the left soft key.
        if ((keysPressed & 0x14020) != 0)
        {
            if (gameState == 19 || gameState == 41)
            {
            	// After stage 6, the menu stack is unwound, one more difficulty is unlocked up to
            	// 2, and string 68 of table 2 shows as a dialog that waits for a key before state
            	// 6.
            	if (stg == 6)
            	{
				    while (stackTop >= 0)
			            popState();
                    if (maxLevel < 2)
                    {
	            		maxLevel++;
	            	}
	            	showMessage(getString(2, 68), -1, 6);
            	}
            	else
            	{
            	    // Otherwise the next stage loads directly, without passing through the menus.
            	    cursorStage = stg + 1;
            	    cursorStageIdx = currentStageIndex;
            	    selectStageCommit();
            	    stateTimer = 0;
            	}
            }
            else
            {
            	popState();
                pendingRedraw = -1;
            }
        }
        else if ((keysPressed & 1) != 0
        && stg == cursorStage && gameState == 41)
        {
		    popState();
            pendingRedraw = -1;
        }
    }
    
    /**
     * States 30 to 32 are redirected to the stats screen, state 19.
     */
    private static void setStateTo19()
    {
        gameState = 19;
    }
    
    /**
     * Records screen, state 7. Page 1 lists stages 0 to 5 and page 2 only stage 6. Keys 0x2000 and
     * 0x40 (KEY_NUM6) turn to the next page and 0x1000 and 0x10 (KEY_NUM4) to the previous one.
     * Each page is drawn once and then kept by copying.
     */
    private static void updateOptions()
    {
        stateTimer++;
        if ((keysPressed & 0x8000) != 0) {
            popState();
            pendingRedraw = -1;
			backGraphics.setClip(0, 0, 128, 160);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, 160);
            return;
        }
        // Setting stateTimer to 1 redraws the page below in this same frame.
        if (((keysPressed & 0x2000) != 0 || (keysPressed & 0x40) != 0) && pageIndex < 2) {
            pageIndex++;
            stateTimer = 1;
        }
        if (((keysPressed & 0x1000) != 0 || (keysPressed & 0x10) != 0) && pageIndex > 1) {
            pageIndex--;
            stateTimer = 1;
        }
        if (stateTimer == 1)
        {
        	// The page is drawn into the back buffer, which is copied to the screen below.
        	final Graphics screen = currentGraphics;
        	currentGraphics = backGraphics;
        	backGraphics.setClip(0, 0, 128, 160);
        	drawTitleBoxAt(30, 56, 63);
        	// stageScore[7] gathers the page total, and stageRank[7] gets the lowest rank value on
        	// the page, starting from 4.
        	stageScore[7] = 0;
        	textSprite.currentPalette = 0;
        	textSprite.drawText(currentGraphics, getString(2, 15), 4, 8, 20);
        	textSprite.drawText(currentGraphics, getString(2, 16), 150, 8, 24);
            int j = 0;
            int sl = (pageIndex - 1) * 6;
            int el = sl + 6;
            // el is capped at 7, so page 2 covers only index 6 and never the scratch slot.
            if (el > 7)
                el = 7;
            for (int i = sl; i < el; i++)
            {
                // Opened stages show their score and their rank label, string 52 + rank of table
                // 2. Other stages show string 47 instead of a score.
                if (i < levelCount)
                {
		     		stageScore[7] += stageScore[i];
		            textSprite.currentPalette = 0;
	            	textSprite.drawText(currentGraphics, getString(2, i + 4), 4, 26+j*13, 20);
	            	textSprite.drawText(currentGraphics, ""+stageScore[i], 150, 26+j*13, 24);
	            	j++;
	            	textSprite.drawText(currentGraphics, getString(2, 17), 85, 26+j*13, 24);
	            	textSprite.drawText(currentGraphics, getString(2, 52+stageRank[i]), 165, 26+j*13, 24);
                }
                else
                {
		            textSprite.currentPalette = 0;
	            	textSprite.drawText(currentGraphics, getString(2, i + 4), 4, 26+j*13, 20);
	            	textSprite.drawText(currentGraphics, getString(2, 47), 150, 26+j*13, 17);
                }
                j++;
            }
            stageRank[7] = 4;
            for (int i = sl; i < el; i++)
            {
            	if (stageRank[i] < stageRank[7])
            		stageRank[7] = stageRank[i];
            }
            textSprite.currentPalette = 0;
        	textSprite.drawText(currentGraphics, getString(2, 51), 4, 123, 20);
        	textSprite.drawText(currentGraphics, ""+stageScore[7], 150, 123, 24);
        	textSprite.drawText(currentGraphics, getString(2, 52+stageRank[7]), 165, 123, 24);
        	currentGraphics.setColor(6000848);
        	currentGraphics.drawLine(14, 18, 114, 18);
        	currentGraphics.drawLine(14, 120, 114, 120);
        	currentGraphics = screen;
        }
		currentGraphics.drawImage(frameImage, 0, 0, 20);
    }
    
    /**
     * A negative time opens dialog state 21, which waits for a select key. Otherwise state 20 ends
     * after time milliseconds, or on a key once a second has passed. A time of 0 returns on the
     * very first frame.
     */
    private static void showMessage(String message, long time, int returnState2) {
        messageText = message;
        timeoutMs = time;
        startTime = -1;
        savedState = gameState;
        returnState = returnState2;
        stateTimer = 0;
        if (time < 0)
        {
            gameState = 21;
            pendingRedraw = -1;
            return;
        }
        gameState = 20;
        pendingRedraw = 1;
    }
    
    /**
     * Runs state 20: it repaints according to pendingRedraw and returns to returnState once the
     * time or key condition holds.
     */
    private static void updateMessage()
    {
        int flags = pendingRedraw;
        if ((flags & 2) != 0)
        {
        	pendingRedraw &= ~2;
            drawLoadingScreen(true, stateTimer);
        }
        if (startTime < 0)
        {
		    currentGraphics.setColor(11154227);
		    for(int x = -160; x < 128; x += 2)
		    {
		        currentGraphics.drawLine(x, 0, x + 160, 160);
		    }
        }
        flags = pendingRedraw;
        if ((flags & 1) != 0)
        {
            drawLoadingScreen(true, stateTimer);
        }
	    long ms = System.currentTimeMillis();
        if (startTime < 0)
            startTime = ms;
        // Keys close the message only after 1000 ms, while the timeout closes it regardless.
        // showMessage(text, 0L, s) returns to s on the first frame, since 0 >= 0.
        if ((keysPressed != 0 && ms - startTime >= 1000) || ms - startTime >= timeoutMs)
        {
            gameState = returnState;
            pendingRedraw = -1;
        }
    }
    
    /**
     * Shows messageText in a titled box. Any of 0x14020 returns to returnState and sets
     * gameFinished, so the next load unloads the level fully.
     */
    private static void updateDialog()
    {
        stateTimer++;
        if (stateTimer == 1 || pendingRedraw != 0)
        {
	        backGraphics.setClip(0, 0, 128, 160);
        	drawTitleBoxAt(31, 63, 59);
	        fontSprite.currentPalette = 0;
	        fontSprite.drawWrappedText(currentGraphics, messageText, 64, 80, 108, 3);
	        drawSoftKeys(currentGraphics, 63, 59);
			pendingRedraw = 0;
        }
        if ((keysPressed & 0x14020) != 0)
        {
	        gameState = returnState;
	        gameFinished = true;
	        pendingRedraw = -1;
            stateTimer = 0;
        }
    }
    
    /**
     * Draws the tutorial hint, or else the HUD fade bars and the requested HUD parts.
     */
    private static void updateHud()
    {
        currentGraphics.setClip(0, 0, 128, 160);
        int x, y;
	    // Tutorial hints run only until phaseIndex reaches 4 and only while a single stage is
	    // open.
	    if (phaseIndex < 4 && levelCount < 2)
	    {
			x = playerObj.x >> 8;
			y = playerObj.y >> 8;
			hintIndex = -1;
	        if (currentStage == 0)
	        {
				// show hints when entering areas
				if (x < 200 && phaseIndex < 1 && !bossFlag)
					hintIndex = 1;
				else
				{
					// Phases advance with the player's x in world units: hint 1 below 200, hint 2
					// between 380 and 480, hint 3 between 590 and 650, and hint 4 in a small box
					// near x 1570, y 288. Passing 1800 ends the hints. Each phase change clears
					// bossFlag so the next hint can show.
					if (phaseIndex == 0)
					{
						phaseIndex = 1;
						bossFlag = false;
					}
				    if (x > 380 && x < 480 && phaseIndex < 2 && !bossFlag)
						hintIndex = 2;
					else
					{
						if (phaseIndex == 1 && x > 500)
						{
					        phaseIndex = 2;
							bossFlag = false;
						}
					    if (x > 590 && x < 650 && phaseIndex < 3 && !bossFlag)
							hintIndex = 3;
						else
						{
							if (phaseIndex == 2 && x > 650)
							{
						        phaseIndex = 3;
								bossFlag = false;
							}
						    if (x > 1560 && x < 1580 && y < 295 && y > 280 && phaseIndex < 4 && !bossFlag)
								hintIndex = 4;
							else if (x > 1800)
								phaseIndex = 4;
						}
					}
				}
	        }
	        else if (currentStage == 1)
	        {
				if (x < 250 && phaseIndex < 4 && !bossFlag)
					hintIndex = 1;
				else
					phaseIndex = 4;
	        }
	        else
		    	phaseIndex = 4;
	        // A hint covers the screen outside the middle band with two panels, shows hint text
	        // from table 3 and returns before the HUD is drawn.
	        if (hintIndex > -1)
	        {
		        currentGraphics.setColor(2826511);
		        currentGraphics.fillRect(0, 0, 128, 55);
		        currentGraphics.fillRect(0, 105, 128, 55);
		        // draw separator lines
		        currentGraphics.setColor(6112796);
		        currentGraphics.drawLine(0, 53, 128, 53);
		        currentGraphics.drawLine(0, 103, 128, 103);
		        currentGraphics.setColor(0);
		        currentGraphics.drawLine(0, 54, 128, 54);
		        currentGraphics.drawLine(0, 104, 128, 104);
		        // draw text
		        textSprite.currentPalette = 0;
		        textSprite.lineSpacing = 2;
		        textSprite.drawWrappedText(currentGraphics, getString(3, hintIndex), 64, 27, 124, 3);
		        textSprite.drawText(currentGraphics, getString(2, 85), 64, 138, 3);
		        drawSoftKeys(currentGraphics, 60, 61);
		        return;
	        }
		}
        // Each step is 8 pixels, so at 4 the bars are 32 pixels tall and cover y 20 to 52 and 98
        // to 130.
        if (hudFadeMode != 0)
        {
			if (hudFadeMode == 1)
        	{
        	    hudFade++;
        	    if (hudFade >= 4)
        		    hudFadeMode = 2;
        	}
			if (hudFadeMode == 3)
        	{
        	    hudFade--;
        	    if (hudFade <= 0)
        		    hudFadeMode = 0;
        	    // While the bars shrink, the high request bits are set so the HUD panels repaint
        	    // over the uncovered strips.
        	    pendingInput |= 0xffff0000;
        	}
		    if (hudFade > 0)
		    {
		    	y = hudFade << 3;
		        currentGraphics.setColor(0);
		        currentGraphics.fillRect(0, 130 - y, 128, y);
		    	if (y > 0)
		    		currentGraphics.fillRect(0, 20, 128, y);
		    }
		}
		// The HUD is drawn only while the player has kind 18954, the kind updateLoadScreen creates
		// it with.
		if (playerObj.kind == 18954)
		{
	        pickupTimer--;
            // Each HUD part is drawn only on request. It stays on screen because the world is
            // clipped to y 20 to 130 and never paints over it.
            if ((pendingInput & 0x10000) != 0)
            {
            	// draw the weapon icon and ammo
            	currentGraphics.setColor(0);
            	currentGraphics.fillRect(0, 0, 128, 20);
		        currentGraphics.fillRect(0, 130, 128, 30);
            	textSprite.currentPalette = 0;
				drawItem(playerObj.vars[5]);
            	int max = 0;
            	// vars[5] selects the weapon. Ammo comes from vars[13] for weapon 4 and vars[35]
            	// for weapon 8, clamped at 0, and weapon 1 shows a single glyph instead of a
            	// count.
            	if (playerObj.vars[5] == 4)
            		max = playerObj.vars[13];
            	else if (playerObj.vars[5] == 8)
            		max = playerObj.vars[35];
            	if (playerObj.vars[5] == 1)
            		textSprite.drawText(currentGraphics, "\u00fb", 115, 152, 36);
            	else
            	{
            	    if (max < 0)
            		    max = 0;
	                textSprite.drawText(currentGraphics, ""+max, 115, 152, 36);
            	}
                spriteBank[2].drawGroup(currentGraphics, 38, 1, 155, 0, 0, 0);
            }
            // Energy: health is scaled to 0 to 15 and num + 2 four-pixel segments are drawn.
            // Health 100 gives num 15, so 17 segments fill x 10 to 78, the whole inner bar. Below
            // health 40 (num 5 or less) the other colour is used, and at num 0 nothing is drawn.
            if ((pendingInput & 0x20000) != 0)
            {
                spriteBank[2].drawGroup(currentGraphics, 33, 1, 144, 0, 0, 0);
                // draw energy
				int num = playerObj.health * 15 / 100;
			    currentGraphics.setColor(16777215);
			    currentGraphics.fillRect(9, 144, 70, 7);
			    currentGraphics.setColor(0);
			    currentGraphics.fillRect(10, 145, 68, 5);
            	if (num > 5)
            		currentGraphics.setColor(1038336);
            	else
            		currentGraphics.setColor(11862016);
	            for (int i = 0; i <= num + 1 && num > 0; i++)
	            {
				    currentGraphics.fillRect(10 + i * 4, 145, 4, 5);
	            }
                animTick++;
            }
            if ((pendingInput & 0xffff) != 0)
            {
            	currentGraphics.setColor(0);
            	currentGraphics.fillRect(0, 0, 128, 20);
            }
            // All requests are consumed, so the next frame redraws nothing until a new request
            // arrives.
            pendingInput = 0;
		}
    }
    
    /**
     * Loads shopSprite on first use through Actor.loadSprite(2). Weapons 1 and 4 share frame 10,
     * weapon 8 uses frame 12, and others use their own number.
     */
    private static void drawItem(int id)
    {
        if (shopSprite == null)
            shopSprite = Actor.loadSprite(2);
        if (id == 1)
            id = 10;
        else if (id == 4)
            id = 10;
        else if (id == 8)
	        id = 12;
        currentGraphics.setColor(0);
        currentGraphics.fillRect(93, 130, 35, 30);
        shopSprite.drawFrame(ByteReader.currentGraphics, id, 0, 93, 143, 0, 0, 0);
    }
    
    /**
     * tileX is a cell index in row order. The layer's byte for that cell selects an entry of its
     * index table. Layer A draws with stageSprite; layer B draws with overlaySprite, and only for
     * stages with a second layer.
     */
    private static void drawTile(Graphics g, int tileX, int drawX, int drawY, byte[] layer, int mapWidth2) {
        if (tileX < 0 || tileX > mapWidth2) {
            return;
        }
        short tile;
        if (layer == tileLayerA)
        	tile = tileIndexA[tileLayerA[tileX] & 255];
        else if (tileLayerB != null)
        	tile = tileIndexB[tileLayerB[tileX] & 255];
        else
        	tile = tileIndexA[tileLayerA[tileX] & 255];
        // Negative index entries mark empty cells.
        if (tile < 0 || tile == 65535)
            return;
        if (layer == tileLayerA)
        {
        	stageSprite.drawGroup(g, tile, drawX, drawY, 0, 0, 0);
            return;
        }
        if (tileLayerB != null && layer == tileLayerB && stageFlags[currentStage] != -1)
        {
		    overlaySprite.drawGroup(g, tile, drawX, drawY, 0, 0, 0);
        }
    }
    
    /**
     * Full redraw straight into g, used behind the pause menu. It fills the sky colour, then draws
     * both layers tile by tile at 11 pixels per tile over a window 186 by 160 world units in size.
     */
    private static void drawMap(Graphics g, int drawOffsetX, int drawOffsetY, int offsetX, int offsetY) {
        final int drawX2 = drawOffsetX - (offsetX & 0xF);
        final int drawY2 = drawOffsetY - (offsetY & 0xF);
        final int tileX = offsetX >> 4;
        final int tileY = offsetY >> 4;
        // 186 world units is the 128-pixel view width scaled by 16/11.
        final int tileXEnd = (offsetX + 186 - 1 >> 4) - tileX;
        final int tileYEnd = (offsetY + 160 - 1 >> 4) - tileY;
        g.setColor(7192575);
        g.fillRect(0, 0, 128, 160);
        for (int y = 0; y <= tileYEnd; ++y) {
            int tileIndexA2 = tileX + (tileY + y) * mapWidth;
            int tileIndexB2 = tileX + (tileY + y) * layerWidth;
            // (y << 3) + (y << 1) + y equals 11 * y, the pixel size of a tile.
            int drawY3 = drawY2 + (y << 3) + (y << 1) + y;
            for (int x = 0; x <= tileXEnd; ++x) {
                final int drawX3 = drawX2 + (x << 3) + (x << 1) + x;
                if (tileLayerB != null && stageFlags[currentStage] != -1) {
					drawTile(g, tileIndexB2, drawX3, drawY3, tileLayerB, layerTileCount - 1);
                    if (tileIndexB2 < layerTileCount)
                    	tileIndexB2++;
                }
                drawTile(g, tileIndexA2, drawX3, drawY3, tileLayerA, mapTileCount);
                ++tileIndexA2;
            }
        }
    }
    
    /**
     * The world is drawn between y 20 and 130 (height 110), which leaves the HUD strips free.
     * During a settled cutscene it shrinks to y 52 to 108, between the letterbox bars.
     */
    private static void computeClip()
    {
        int y = 20;
        int yy = 110;
        if (cutsceneActive && cutsceneWait == 0)
        {
        	y = 52;
            yy = 56;
        }
		if (hudFade > 0)
		{
			if (clipY < (20+(hudFade<<3)))
			    clipY = (20+(hudFade<<3));
			if ((clipY+clipH) > (130-(hudFade<<3)))
			    clipH = (130-(hudFade<<3)) - clipY;
		}
        clipX = 0;
        clipY = y;
        clipW = 128;
        clipH = yy;
    }
    
    /**
     * Draws the world straight to the screen.
     */
    private static void drawWorld()
    {
        drawWorld2(currentGraphics);
    }
    
    /**
     * Eases the camera actor toward the target, snaps it to whole pixels and clamps it to the map.
     * It then updates the view boxes, ticks the actors that depend on scrolling, and draws tiles
     * and actors from back to front.
     */
    private static void drawWorld2(Graphics g)
    {
        // How far the camera can go. For a map 100 tiles wide this is -((1600 - 186) << 8) =
        // -361984, which puts the right edge of the map at the right edge of the view.
        final int boundsLeft = -(((mapWidth << 4) - 186) << 8);
        final int boundsTop = -(((mapHeight << 4) - 160) << 8);
        // During cutscenes the camera follows the scene's pan target directly.
        if (cutsceneActive)
		{
	        cameraObj.x = panTargetX;
	        cameraObj.y = panTargetY;
		}
		else
		{
	        // The target is clamped to the map before it is followed.
	        if (cameraX > 0)
	            cameraX = 0;
	        if (cameraX < boundsLeft)
	            cameraX = boundsLeft;
	        if (cameraY > 0)
	            cameraY = 0;
	        if (cameraY < boundsTop)
	            cameraY = boundsTop;
		    // When locked, or while the player is in state 6, the camera closes a sixth of the gap
		    // per frame: (5 * old + target) / 6.
		    if (rightLock == 1 || leftLock == 1 || centerLock == 1 || playerObj.state == 6)
		    {
		        cameraObj.x = (cameraObj.x << 2) + cameraObj.x + cameraX;
		        cameraObj.x /= 6;
		        cameraObj.y = (cameraObj.y << 2) + cameraObj.y + cameraY;
		        cameraObj.y /= 6;
		    }
	        else
	        {
			    if (playerObj.animId == 22 || playerObj.animId == 23 || playerObj.animId == 24 || playerObj.animId == 17
					|| playerObj.animId == 25 || playerObj.animId == 26 || playerObj.animId == 27 || playerObj.animId == 0
					|| playerObj.animId == 9 || playerObj.animId == 10 || playerObj.animId == 11
					|| playerObj.animId == 9 || playerObj.animId == 10 || playerObj.animId == 11 || playerObj.animId == 0
					|| playerObj.animId == 2)
			    {
			        // Otherwise it closes a quarter of the gap, (3 * old + target) >> 2, so from 0
			        // toward -4096 the first step gives -1024. Animations 9 to 11 move it
			        // horizontally only, and animation 11 when idle does not move it at all.
			        if (playerObj.animId == 11 && playerObj.isIdle())
			        {
				    }
					else
					{
						if (playerObj.animId == 9 || playerObj.animId == 10 || playerObj.animId == 11
					 	|| playerObj.animId == 9 || playerObj.animId == 10 || playerObj.animId == 11)
						{
							if (playerObj.animId == 9 || playerObj.animId == 10 ||  playerObj.animId == 11
					 		|| playerObj.animId == 9 || playerObj.animId == 10 ||  playerObj.animId == 11)
							{
								// follow horizontally only
								cameraObj.x = (cameraObj.x << 1) + cameraObj.x + cameraX;
								cameraObj.x >>= 2;
							}
						}
						else
						{
							cameraObj.x = (cameraObj.x << 1) + cameraObj.x + cameraX;
							cameraObj.x >>= 2;
							cameraObj.y = (cameraObj.y << 1) + cameraObj.y + cameraY;
							cameraObj.y >>= 2;
						}
					}
			    }
				else
				{
					// ease the camera towards its target
					cameraObj.x = (cameraObj.x << 1) + cameraObj.x + cameraX;
					cameraObj.x >>= 2;
					cameraObj.y = (cameraObj.y << 1) + cameraObj.y + cameraY;
					cameraObj.y >>= 2;
				}
	        }
		}
        // snap to pixel target
        cameraObj.x = (cameraObj.x << 3) + (cameraObj.x << 1) + cameraObj.x; //*11
        cameraObj.x >>= 4; // /16
        // Scaling by 11/16, clearing the 8 fraction bits and scaling back puts the camera on a
        // whole screen pixel. For example, x = -10000 becomes -6875, then -6912, then -10053.
        cameraObj.x &= 0xffffff00;
        cameraObj.x = (cameraObj.x << 4) / 11; //*16 / 11
        cameraObj.y = (cameraObj.y << 3) + (cameraObj.y << 1) + cameraObj.y; //*11
        cameraObj.y >>= 4; // /16
        cameraObj.y &= 0xffffff00;
        cameraObj.y = (cameraObj.y << 4) / 11; //*16 / 11
        int minX;
        int minY;
        // The bounds are snapped the same way, so the clamp below does not undo the snapping.
        minX = ((boundsLeft << 3) + (boundsLeft << 1) + boundsLeft)>>4;
		minX &= ~0xff;
		minX = (minX << 4) / 11;
        minY = ((boundsTop << 3) + (boundsTop << 1) + boundsTop)>>4;
		minY &= ~0xff;
		minY = (minY << 4) / 11;
        if (cameraObj.x > 0)
            cameraObj.x = 0;
        if (cameraObj.x < minX)
            cameraObj.x = minX;
        if (cameraObj.y > 0)
            cameraObj.y = 0;
        if (cameraObj.y < minY)
            cameraObj.y = minY;
        computeClip();
		// viewMin holds the visible window in world units, 186 by 160 (47616 and 40960 in 8-bit
		// fixed point). Camera vars 0 to 3 hold a box 186 units to either side and 80 above and
		// below the player.
		cameraObj.viewMin[0] = -cameraObj.x;
		cameraObj.viewMin[1] = -cameraObj.y;
		cameraObj.viewMin[2] = -cameraObj.x + 47616;
		cameraObj.viewMin[3] = -cameraObj.y + 40960;
		cameraObj.vars[0] = playerObj.x - 47616;
		cameraObj.vars[1] = playerObj.y - 20480;
		cameraObj.vars[2] = playerObj.x + 47616;
		cameraObj.vars[3] = playerObj.y + 20480;
		// lastScrollX and lastScrollY still hold the previous frame's values here, because
		// drawMap2 updates them later in this method.
		scrolled = ((cameraObj.x >> 8) != -lastScrollX || (cameraObj.y >> 8) != -lastScrollY);
        // tick background objects only when the view moved
        if (scrolled)
        {
            // Background and map actors only need a tick when the view moved.
            for (int i = 0; i < bgCount; i++)
            {
                Actor a1;
                (a1 = bgObjects[i]).tick();
            }
        }
        if (scrolled)
        {
	        for (int i = 0; i < 48; i++)
	        {
	            Actor a1;
	            if ((a1 = mapObjects[i]) != null)
	            	a1.tick();
	        }
        }
        // Objects tick on every frame, unlike background and map actors.
        for (int i = 0; i < objectCount; i++)
        {
            Actor a1 = objects[i];
            a1.tick();
        }
       	// The tile cache is brought up to date first. In the pause menu the full drawMap is used
       	// instead of copying the cache.
       	drawMap2(-(cameraObj.x >> 8), -(cameraObj.y >> 8));
		if (gameState != 17)
			drawBackground();
		else
	        drawMap(g, 0, 0, -(cameraObj.x >> 8), -(cameraObj.y >> 8));
		// Actors are clipped to the play area chosen by computeClip.
		g.setClip(clipX, clipY, clipW, clipH);
        for (int i = 0; i < bgCount; i++)
        {
            Actor middle;
            if ((middle = bgObjects[i]).isActive(4))
            {
                middle.draw(g);
            }
        }
        for (int i = 0; i < 48; i++)
        {
            Actor a2;
            if ((a2 = mapObjects[i]) == null)
                continue;
            // Negative flags (bit 31 set) draw regardless of isActive(4). Map actors are not drawn
            // during cutscenes.
            if (a2.flags < 0 || a2.isActive(4))
            {
                if (!cutsceneActive)
                	a2.draw(g);
            }
        }
        for (int layer = 1; layer <= 2; layer++)
        {
            for (int i = 0; i < objectCount; i++)
            {
                Actor a1;
                if ((a1 = objects[i]).layer == layer)
                {
                    if (a1.flags < 0 || a1.isActive(4))
                    {
                    	// In arcade mode these kinds are skipped here and drawn on top by
                    	// drawActorsOverlay.
                    	if (Actor.arcadeMode && (a1.kind == 18954 || a1.kind == 19211 || a1.kind == 7 || a1.kind == 8 || a1.kind == 19224))
                        	continue;
                    	a1.draw(g);
                    }
                }
            }
        }
		// cutscene actors
		if (cutsceneActive)
			drawActors();
		if (animPhase != 0)
			drawActorsOverlay();
    }
    
    /**
     * Runs while animPhase is non-zero. In arcade mode it draws the kinds that drawWorld2 held
     * back over everything else, then advances animPhase.
     */
    private static void drawActorsOverlay()
    {
        final int n = 0;
		if (Actor.arcadeMode)
		{
		    for (int layer = 1; layer <= 2; layer++)
		    {
		        for (int i = 0; i < objectCount; i++)
		        {
		            Actor a2;
		            if ((a2 = objects[i]).layer == layer)
		            {
		                if (a2.flags >= 0)
		                {
		                    if (!a2.isActive(4))
		                        continue;
		                }
		            	if (a2.kind == 18954 || a2.kind == 19211 || a2.kind == 19224 || a2.kind == 7)
		            		a2.draw(ByteReader.currentGraphics);
		            }
		        }
		    }
		}

        animPhase++;
        if (animPhase == 0)
	        pendingInput = -1;
    }
    
    /**
     * With autoModify, progress is packed into a 595-byte buffer and written over the first
     * record, or added when the store is empty. Otherwise the first record, if any, is read back.
     * Layout: five bytes (sound, levelCount, currentStage, unlockedLevel, difficulty), six blocks
     * of seven little-endian ints, seven rank bytes, and maxLevel at offset 180. The rest stays
     * zero. An exception ends the transfer silently, and the store is closed either way.
     */
    private static void syncRecords(boolean autoModify)
    {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            // Only the first record found is used, whether for reading or for overwriting.
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (autoModify) {
                final byte[] data = new byte[595];
                int pos = 0;
                data[pos++] = (byte)(soundOn ? 1 : 0);
                data[pos++] = (byte)levelCount;
                data[pos++] = (byte)currentStage;
                data[pos++] = (byte)unlockedLevel;
                data[pos++] = (byte)difficulty;
                for (int i = 0; i < 7; ++i)
                    pos = writeInt(data, pos, stagePercent[i]);
                for (int i = 0; i < 7; ++i)
                    pos = writeInt(data, pos, stageHitRatio[i]);
                for (int i = 0; i < 7; ++i)
                    pos = writeInt(data, pos, stageKills[i]);
                for (int i = 0; i < 7; ++i)
                    pos = writeInt(data, pos, stageDeaths[i]);
                for (int i = 0; i < 7; ++i)
                    pos = writeInt(data, pos, stageDifficulty[i]);
                for (int i = 0; i < 7; ++i)
                    pos = writeInt(data, pos, stageScore[i]);
                for (int i = 0; i < 7; ++i)
                    data[pos++] = stageRank[i];
                data[pos] = (byte)maxLevel;
                // Overwriting the existing record keeps the store at a single record.
                if (re.hasNextElement()) {
                    final int nextRecordId = re.nextRecordId();
                    rs.setRecord(nextRecordId, data, 0, data.length);
                }
                else
                    rs.addRecord(data, 0, data.length);
            }
            else if (re.hasNextElement()) {
                final byte[] data = rs.getRecord(re.nextRecordId());
                int pos = 0;
                soundOn = (data[pos++] != 0);
                levelCount = (data[pos++] & 0xFF);
                currentStage = (data[pos++] & 0xFF);
                unlockedLevel = (data[pos++] & 0xFF);
                difficulty = (data[pos++] & 0xFF);
                // A stored stage of 7 or more is clamped to 6, which keeps stageSlots in range.
                if (currentStage >= 7)
                {
                    currentStage = 6;
                }
                currentStageIndex = stageSlots[currentStage];
                for (int i = 0; i < 7; ++i)
                {
                    stagePercent[i] = readInt(data, pos);
                    pos += 4;
                }
                for (int i = 0; i < 7; ++i)
                {
                    stageHitRatio[i] = readInt(data, pos);
                    pos += 4;
                }
                for (int i = 0; i < 7; ++i)
                {
                    stageKills[i] = readInt(data, pos);
                    pos += 4;
                }
                for (int i = 0; i < 7; ++i)
                {
                    stageDeaths[i] = readInt(data, pos);
                    pos += 4;
                }
                for (int i = 0; i < 7; ++i)
                {
                    stageDifficulty[i] = readInt(data, pos);
                    pos += 4;
                }
                for (int i = 0; i < 7; ++i)
                {
                    stageScore[i] = readInt(data, pos);
                    pos += 4;
                }
                for (int i = 0; i < 7; ++i)
                {
                    stageRank[i] = data[pos++];
                }
                maxLevel = data[pos];
            }
            re.destroy();
        }
        catch (Exception ex) {}
        try {
            if (rs != null)
                rs.closeRecordStore();
        }
        catch (Exception ex2) {}
        System.gc();
    }
    
    /**
     * In restore mode, ids follow the spawn order of the stage script, so the same script gives
     * the same ids on every respawn; an id found in restoredIds is not added again. Other actors
     * get id -1. Layer -1 goes to bgObjects (dropped beyond 48), layer 0 to the mapObjects ring,
     * and the rest to objects (dropped beyond 232).
     */
    public static void addActor(Actor actor)
    {
        if (restoringObjects)
        {
            actor.id = restoreIdSeq++;
            for (int i = 0; i < restoredCount; i++)
            {
                if (actor.id == restoredIds[i])
                    return;
            }
        }
        else
            actor.id = -1;
	    if (actor.layer == -1)
	    {
	        if (bgCount < 48)
	        {
	            bgObjects[bgCount] = actor;
	            bgCount++;
	        }
	    }
		else if (actor.layer == 0)
		{
		    // The map list is a ring: the 49th map actor replaces the first.
		    mapObjects[mapObjectCount % 48] = actor;
		    mapObjectCount++;
		}
	    else
	    {
	        if (objectCount < 232)
	        {
	        	objects[objectCount] = actor;
        		objectCount++;
        		// Reward actors are also listed separately; updateActors compacts both lists.
        		if ((actor.kind & 0x100) != 0)
        		{
        			rewardObjects[rewardCount] = actor;
			    	rewardCount++;
        		}
	        	if (restoringObjects == true && actor.kind == 104)
	        	{
			    	trackedObjects[trackedCount] = actor;
			    	trackedCount++;
			    }
	        }
	    }
    }
    
    /**
     * Removal is deferred. The actor gets flag 0x80000 and dirty is set, and updateActors drops
     * flagged entries after all updates, so list indices stay valid during iteration. Restorable
     * ids are recorded in removedIds.
     */
    public static void removeActor(Actor actor) {
        if (actor == null)
            return;
        if (actor.id != -1) {
        	if (removedCount < removedIds.length)
        		removedIds[removedCount++] = actor.id;
        }
        actor.flags |= 0x80000;
        dirty = true;
    }
    
    /**
     * Bits of flags: 1 clears stage data and all actors; 2 zeroes the counters, and deathCount too
     * unless flags is 255, then spawns the script's actors; 4 enters play with song 1. The loader
     * uses 3, the stage intro and the retry use 4, and the pause-menu restart uses 255.
     */
    private static void startCutscene(int flags)
    {
		if ((flags & 0x01) != 0)
		{
		    resetStageData();
		    clearObjects();
		}
		if ((flags & 0x02) != 0)
		{
        	shotCount = 0;
        	shotsFired = 0;
        	hitCount = 0;
        	bulletsHit = 0;
        	bulletsFired = 0;
        	killCount = 0;
			if (flags != 0xFF)
        		deathCount = 0;
			spawnObjects();
		}
        if ((flags & 0x04) != 0)
		{
        	setDelay(2);
			lastTileX = -1;
			lastTileY = -1;
			clearScreen = true;
			gameState = 16;
			stopSong();
			playSong(1);
		}
		// On stage 0, while actorFlags[0] is 0, opening scene 1 starts. The camera is always reset
		// on the player afterwards.
		if (currentStage == 0 && actorFlags[0] == 0)
		    stageSkip(1);
        if (playerObj.carried != null)
            playerObj.carried = null;
		applyPowerups();
	    resetCamera();
    }
	
	private static void applyPowerups()
	{
		playerObj.vars[5] = 1;
		if ((playerObj.vars[6] & 0x10) != 0 && playerObj.vars[35] > 0)
		{
			playerObj.vars[35] = 60;
			playerObj.vars[5] = 16;
		}
		else if ((playerObj.vars[6] & 0x08) != 0 && playerObj.vars[35] > 0)
		{
			playerObj.vars[35] = 30;
			playerObj.vars[5] = 8;
		}
		else
			playerObj.vars[35] = 0;
		if ((playerObj.vars[6] & 0x04) != 0 && playerObj.vars[13] > 0)
		{
			playerObj.vars[13] = 20;
			playerObj.vars[5] = 4;
		}
	}
	
    /**
     * Frees the map, scripts and stage strings and resets the camera. Saved objects survive only
     * when savedStage matches currentStage.
     */
    private static void releaseStage()
    {
    	if (cameraObj != null)
    	{
		    cameraObj.x = 0;
		    cameraObj.y = 0;
    	}
        cameraX = 0;
        cameraY = 0;
        tileIndexA = null;
        tileLayerA = null;
        tileImagesA = null;
        tileIndexB = null;
        tileLayerB = null;
        tileImagesB = null;
        sceneScript = null;
        stageScript = null;
        releaseStrings(3);
        loadedStage = -1;
        if (savedStage != currentStage)
        {
        	resetStageData();
        }
        System.gc();
        clearObjects();
    }
    
    // clears all object lists
    private static void clearObjects()
    {
		// Each list is nulled up to its allocated size, so the collector can free the actors; the
		// sizes match those updateLoadScreen allocates.
		if (bgObjects != null)
		{
		    for (int i = 0; i < 48; i++)
		        bgObjects[i] = null;
		}
        bgCount = 0;
		if (mapObjects != null)
		{
		    for (int i = 0; i < 48; i++)
		        mapObjects[i] = null;
		}
		mapObjectCount = 0;
        if (objects != null)
        {
	        for (int i = 0; i < 232; i++)
	        {
	            objects[i] = null;
	        }
        }
        objectCount = 0;
        if (trackedObjects != null) {
	        for (int i = 0; i < 1; i++)
	        {
	            trackedObjects[i] = null;
	        }
        }
		trackedCount = 0;
        if (rewardObjects != null) {
	        for (int i = 0; i < 192; i++)
	        {
	            rewardObjects[i] = null;
	        }
        }
        rewardCount = 0;
        if (slotObjects != null) {
	        for (int i = 0; i < 20; i++)
	        {
	            slotObjects[i] = null;
	        }
	    }
        resetFlags();
    }
    
    /**
     * Returns per-play state to its defaults: no dialog, no HUD fade, a full HUD request (-1), an
     * invalidated tile cache, and no cutscene or auto-move.
     */
    private static void resetFlags() {
		dialogState = 0;
		pickupTimer = -1;
        frameDelay = 1;
        hudFade = 0;
		hudFadeMode = 0;
        pendingInput = -1;
    	lastTileX = -1;
    	lastTileY = -1;
    	lastScrollX = -1;
    	lastScrollY = -1;
		cutsceneActive = false;
		skipRequested = false;
		autoMove = false;
		animPhase = 0;
		System.gc();
    }
    
    /**
     * currentStage % 4 picks one of four texts, strings 22 to 25 of table 2, so stage 5 uses
     * string 23.
     */
    private static void drawStageIntro(Graphics g) {
        {
        	titleIndex = currentStage % 4;
            textSprite.currentPalette = 1;
            textSprite.drawText(g, getString(2, 66), 64, 10, 3);
            textSprite.currentPalette = 0;
            textSprite.drawWrappedText(g, getString(2, 22 + titleIndex), 64, 80, 128, 3);
        }
    }
    
    // loads the stage a bit more on every frame
    private static void updateLoadScreen()
    {
        // The stateTimer 1 branch runs on this state's second frame, since selectStageCommit
        // starts the timer at 0. It resets the tutorial state and stops the music.
        if (stateTimer == 1) {
            phaseIndex = 0;
            hintIndex = -1;
            bossFlag = false;
   			drawSoftKeys(backGraphics, 63, 63);
            stopSong();
        	Actor.flagBits = Actor.baseFlags;
        }
        drawLoadingScreen(true, stateTimer);
        drawStageIntro(ByteReader.currentGraphics);
        // draw progress bar
        int width = 20;
        // The bar has 20 steps over 111 frames, with at least one step shown. At stateTimer 55 it
        // is 20 * 55 / 111 = 9 steps, 50 pixels.
        if (stateTimer <= 111)
            width = 20 * stateTimer / 111;
        currentGraphics.setColor(2008517);
        currentGraphics.fillRect(5, 140, 118, 10);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(6, 141, 116, 8);
        if (width < 1)
        	width = 1;
        if (width > 0) {
            currentGraphics.setColor(15793920);
            currentGraphics.fillRect(6, 141, width * 6 - 4, 8);
            currentGraphics.setColor(13409026);
            currentGraphics.drawLine(width * 6 + 64 - 58 - 2, 141, width * 6 + 64 - 58 - 2, 148);
            currentGraphics.drawLine(width * 6 + 64 - 58 - 4, 141, width * 6 + 64 - 58 - 4, 148);
        }
        // A pending redraw request only repaints this frame; the load does not advance.
        if (pendingRedraw != 0)
        {
            pendingRedraw = 0;
            return;
        }
        // The steps below are keyed to stateTimer and run in numeric order, not in the order
        // written: 2 full unload, 3 camera and map, 4 tilesets, 5 open sprite archive, 6 to 55
        // sprites, 56 index maps and feature scan, 57 actor lists and player, 58 spawn and save,
        // 59 tile images, 60 to 109 sprite images, 110 sound bank, 111 stage intro.
        stateTimer++;
        if (stateTimer == 2)
        	unloadLevel(true);
        else if (stateTimer == 110)
        {
		    System.gc();
		    textSprite.setBounds(0,0,-1,-1);
            textSprite.setBounds(0, 0, -1, -1);
            loadBank(false);
		}
		else if (stateTimer == 5)
		{
			System.gc();
            spriteBank = new SpriteFont[50];
            loadResource("/s2", false);
		}
		else if (stateTimer >= 6 && stateTimer <= 55)
		{
		    // Sprite slot n = stateTimer - 6 loads only when unlockMasks[n] has bit currentStage
		    // set. Slots 0 to 4 reuse the intro sprites, and the rest are read from "/s2" in
		    // ascending order, as streaming requires.
		    int n = stateTimer - 6;
            if ((unlockMasks[n] & 1 << currentStage) != 0)
            {
				System.gc();
				if (n <= 4)
				{
					spriteBank[n] = introSprites[n];
				}
				else
				{
					spriteBank[n] = new SpriteFont();
					spriteBank[n].load(readEntry(n), 0);
					clearEntry(n);
				}
            }
		}
		else if (stateTimer == 56)
		{
			// The index maps for slots 0 and 1 come from entries 50 to 52 and 58 to 60, which are
			// still ascending after the sprite entries.
			if (spriteBank[0] != null)
			{
	   			for (int i = 0; i < 3; i++)
	    		{
	    			spriteBank[0].setIndexMap(i, readEntry(50+i));
		        	clearEntry(50+i);
					System.gc();
	    		}
			}
			if (spriteBank[1] != null)
			{
	    		for (int i = 0; i < 3; i++)
	    		{
	        		spriteBank[1].setIndexMap(i, readEntry(58+i));
		         	clearEntry(58+i);
					System.gc();
	    		}
			}
	        releaseResource();
	       	loadStageSprites();
		}
		else if (stateTimer >= 60 && stateTimer <= 109)
		{
		    // n = stateTimer - 60 walks the same 50 slots. Slot 0 is reloaded fresh from "/s2"
		    // with bounds that depend on whether the stage number is even, and slots above 4 build
		    // their images.
		    int n = stateTimer - 60;
            if (spriteBank[n] != null)
            {
				if (n == 0)
				{
					loadResource("/s2", false);
					spriteBank[n] = new SpriteFont();
					spriteBank[n].load(readEntry(n), 0);
					if ((currentStage % 2) == 0)
						spriteBank[n].setBounds(1, 0, -1, -1);
					else
						spriteBank[n].setBounds(0, 0, -1, -1);
					releaseResource();
		            System.gc();
				}
				else if (n == 1)
				{
				    System.gc();
				}
				else if (n > 4)
				{
					spriteBank[n].setBounds(0, 0, -1, -1);
                	spriteBank[n].createImages();
		            System.gc();
				}
            }
		}
		else if (stateTimer == 57)
		{
			// Tile attributes come from the levelAssets entry for this stage's slot.
			tileAttributes = levelAssets[currentStageIndex - 0];
            bgObjects = new Actor[48];
            mapObjects = new Actor[48];
            objects = new Actor[232];
            rewardObjects = new Actor[192];
            trackedObjects = new Actor[1];
            // The player is created at 0, 0. spawnObjects moves it to the script's start position
            // in step 58.
            playerObj = new Actor(18954, 0, 0, 0, null);
            playerObj.vars[59] = 0;
			Actor.playerActor = playerObj;
            System.gc();
		}
        else if (stateTimer == 3)
		{
			cameraObj = new Actor();
			Actor.cameraActor = cameraObj;
            loadStage(currentStage);
		    System.gc();
        }
        else if (stateTimer == 4)
		{
            loadSprites2();
            if ((currentStageIndex == 1 && currentStage != 2))
            	stageSprite.currentPalette = 1;
		    System.gc();
        }
		else if (stateTimer == 59)
		{
            spawnObjects2();
       	}
		else if (stateTimer == 58)
		{
            // Bits 1 and 2 clear and spawn without entering play. The record is saved so the stage
            // reached is kept.
            startCutscene(3);
			syncRecords(true);
		    System.gc();
		}
        else if (stateTimer == 111)
		{
            // Last step: the stage intro (state 29) with song 16. That screen's keys start play.
            drawTitleBoxAt(21, 60, 61);
            gameState = 29;
            animStep = 0;
            Thread.yield();
          	stopSong();
          	playSong(16);
            setDelay(5);
            System.gc();
		}
       	Thread.yield();
    }
    
    // scans the stage objects and marks which extra features the stage needs
    private static void loadStageSprites()
    {
        System.gc();
        int pos = 0;
        int[] params = new int[23];
        int[] args = new int[20];
        loadResource("/l0b", false);
        byte[] data = readEntry(0 + currentStage);
        availableFlags = new boolean[3];
        for (int i = 0; i < 3; i++)
            availableFlags[i] = false;
        // Records use the stage-script layout: a count byte, then count little-endian shorts
        // giving type, x, y and up to 20 arguments. Only type 1 records set flags: flag 0 when
        // argument 5 is 0 on the listed stages, otherwise flag 2 on the stages listed second.
        while (pos < data.length)
        {
            for (int i = 0; i < 23; i++)
                params[i] = 0;
            int count = data[pos++] & 0xff;
            for (int i = 0; i < count; i++)
                params[i] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            int type = params[0];
            for (int i = 0; i < 20; i++)
                args[i] = params[i + 3];
            if (type == 0 || type != 1)
                continue;
            if (args[5] == 0)
            {
                switch (currentStage)
                {
                    case 5:
                    case 6:
                    case 10:
                    case 14:
                    case 15:
                        availableFlags[0] = true;
                        continue;
                    default:
                        continue;
                }
            }
            switch (currentStage)
            {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 13:
                case 14:
                case 15:
                case 16:
                    availableFlags[2] = true;
                    continue;
                default:
                    continue;
            }
        }
        releaseResource();
    }
    
    /**
     * "/l0b" holds four blocks of 7 entries indexed by stage: object script, scene script, string
     * data and string header. "/l0a" holds the layer A header and cells, then the layer B header
     * and cells. Each header is a width and a height as shorts, a count byte, and then that many
     * shorts of tile index table from offset 5. All reads go in ascending entry order, as
     * streaming requires.
     */
    private static void loadStage(int n) {
        loadedStage = n;
        System.gc();
    	loadResource("/l0b", false);
        // Entry numbers are block * 7 + n, so for stage 2 the scripts are entries 2 and 9 and the
        // strings 16 and 23.
        stageScript = readEntry(0*7+n);
        sceneScript = readEntry(1*7+n);
        loadStrings(3, readEntry(2*7+n), readEntry(3*7+n));
        releaseResource();
        loadResource("/l0a", false);
        byte[] low = readEntry(0*7+n);
        tileLayerA = readEntry(1*7+n);
        mapWidth = readShort(low, 0);
        mapHeight = readShort(low, 2);
        mapTileCount = mapWidth * mapHeight;
        tileIndexA = new short[(low[4] &0xFF)];
        int i = 0;
        int n3 = 5;
        while (i < tileIndexA.length) {
            tileIndexA[i] = readShort(low, n3);
            ++i;
            n3 += 2;
        }
        System.gc();
        low = readEntry((2*7+n));
        tileLayerB = readEntry((3*7+n));
        // The second layer is set up only when both its entries exist and the stage has one;
        // otherwise tileIndexB stays null.
        if (low != null && tileLayerB != null && stageFlags[currentStage] != -1)
        {
	        layerWidth = readShort(low, 0);
	        layerHeight = readShort(low, 2);
	        layerTileCount = layerWidth * layerHeight;
	        tileIndexB = new short[low[4] & 0xff];
	        i = 0;
	        n3 = 5;
	        while (i < tileIndexB.length)
	        {
	            tileIndexB[i] = readShort(low, n3);
	            ++i;
	            n3 += 2;
	        }
		    System.gc();
        }
        releaseResource();
        // set camera to start
        cameraObj.x = 0;
        cameraObj.y = 0;
    }
    
    /**
     * Loads the tileset "/t" + stage slot, and for stages with a second layer the tileset named by
     * stageFlags.
     */
    private static void loadSprites2()
    {
        loadResource("/t"+currentStageIndex, false);
        stageSprite = new SpriteFont();
        stageSprite.hasAlpha = true;
        stageSprite.load(readEntry(0), 0);
        clearEntry(0);
        releaseResource();
        final int overlay = stageFlags[currentStage];
        if (overlay != -1)
        {
	        loadResource("/t"+overlay, false);
	        overlaySprite = new SpriteFont();
	        overlaySprite.hasAlpha = true;
	        overlaySprite.load(readEntry(0), 0);
	        clearEntry(0);
	        releaseResource();
        }
    }
    
    /**
     * Builds the images of the tilesets. The second one is built only when the stage has a second
     * layer.
     */
    private static void spawnObjects2() {
       	drawSpriteCell(stageSprite);
       	stageSprite.createImages();
       	if (tileIndexB != null)
       	{
	       	drawSpriteCell(overlaySprite);
	       	overlaySprite.createImages();
       	}
        System.gc();
    }
    
    private static void drawSpriteCell(SpriteFont sheet)
    {
		sheet.setBounds(0, 0, -1, -1);
    }
    
    // creates the actors listed in the stage script
    private static void spawnObjects()
    {
        // Restore mode stays on for the whole scan, so actors get ids in script order.
        restoreIdSeq = 0;
        restoringObjects = true;
        int pos = 0;
        shotCount = 0;
        int[] params = new int[23];
        int[] args = new int[20];
        byte[] script = stageScript;
        hasPlayerEntry = 0;
        // Each record is a count byte followed by that many little-endian shorts, each
        // sign-extended by the (short) cast: type, x, y and arguments. Parameters not given stay
        // 0.
        while (pos < script.length)
        {
            for (int i = 0; i < 23; i++)
                params[i] = 0;
            int count = script[pos++] & 0xff;
            for (int i = 0; i < count; i++)
                params[i] = (short)((script[pos++] & 0xff) + ((script[pos++] & 0xff) << 8));
            int type = params[0];
            int tx = params[1];
            int ty = params[2];
            // Script positions are scaled by 16/11 into world units, so 110 becomes 160. The << 8
            // below adds the fixed-point fraction.
            int px = (tx << 4) / 11;
            int py = (ty << 4) / 11;
            for (int i = 0; i < 20; i++)
                args[i] = params[i + 3];
            int kind = -1;
            int variant = -1;
            // Type 0 places the player. The first spawn of a stage records the position, and later
            // respawns reuse it until resetStageData clears it.
            if (type == 0)
            {
                hasPlayerEntry = 1;
                if (spawnX == -1 && spawnY == -1)
                {
                    spawnX = px << 8;
                    spawnY = py << 8;
                    spawnFlag = args[0] != 0;
                }
                // The player joins the object list again on each respawn, since clearObjects
                // emptied it. The camera is set on it at once, so the first frame does not glide
                // from the old place.
                addActor(playerObj);
                playerObj.init(18954, spawnX, spawnY, spawnFlag, args[1]);
                updateCamera();
                cameraObj.x = cameraX;
                cameraObj.y = cameraY;
                lastTileX = -1;
                lastTileY = -1;
            }
            else
            {
                // Other types look up kind and variant in tileMap. Variant 254 depends on the
                // stage slot and 255 means none.
                kind = tileMap[type] >> 8 & 0xffff;
                if ((variant = tileMap[type] & 0xff) == 254)
                    variant = stageVariant();
                else if (variant == 255)
                    variant = -1;
            }
            if (kind >= 0)
            {
                System.out.println("aaaaaaaaa");
                new Actor(kind, variant, px, py, args);
            }
        }
        // Restore mode ends before saved states are applied and the pending event is fired.
        restoringObjects = false;
        restoreObjects();
        if (pendingSound != 0)
            triggerEvent(pendingSound, 1);
        System.gc();
    }
    
    /**
     * Returns 12 for stage slot 0 and 14 for any other slot.
     */
    private static int stageVariant()
    {
        if (currentStageIndex == 0)
            return 12;
        return 14;
    }
    
    /**
     * Forgets the spawn point, saved objects and removal lists, so the next spawn starts the stage
     * fresh.
     */
    private static void resetStageData()
    {
        spawnX = -1;
        spawnY = -1;
        spawnFlag = false;
        pendingSound = 0;
        savedObjects = (int[][])null;
        removedCount = 0;
        savedCount = 0;
        restoredCount = 0;
        actorFlags[0] = 0;
    }
    
    /**
     * Applies only to the stage the saved data belongs to. The removed ids are reset to those of
     * the save, and every actor whose id matches a saved row takes that row's state.
     */
    private static void restoreObjects()
    {
        if (savedStage != currentStage)
            return;
        for (int i = 0; i < restoredCount; i++)
            removedIds[i] = restoredIds[i];
        removedCount = restoredCount;
        for (int i = 0; i < objectCount; i++)
        {
            for (int j = 0; j < savedCount; j++)
            {
                if (savedObjects[j][0] == objects[i].id)
                    objects[i].restore(savedObjects[j]);
            }
        }
    }
    
    // starts scene number 'scene' of the scene script, or a camera-only scene when negative
    private static void stageSkip(int scene)
    {
        skipRequested = false;
        // A scene that starts while another is running keeps the bars as they are instead of
        // animating them again.
        if (!cutsceneActive)
        {
            cutsceneActive = true;
            cutsceneWait = 19;
        }
        // A negative scene runs no script. cutsceneStep -1 makes updateScript end the stage
        // through beginGameOver once cutsceneWait falls to 9.
        if (scene < 0)
        {
            cutsceneStep = -1;
            playerObj.flags |= 0x20000000;
            panTargetX = cameraObj.x & ~0xff;
            panTargetY = cameraObj.y & ~0xff;
            panStepX = 0;
            panStepY = 0;
            panFrames = 0;
            return;
        }
        // Scene script layout: byte 0 is skipped, then scenes follow as a 2-byte length and that
        // many bytes. For scene 1 with a first length L0, the second length is read at 3 + L0 and
        // its body starts at 5 + L0.
        cutsceneStep = 0;
        scriptPos = 1;
        scriptEnd = readShort(sceneScript, scriptPos);
        while (cutsceneStep < scene)
        {
            cutsceneStep++;
            scriptPos += 2 + scriptEnd;
            scriptEnd = readShort(sceneScript, scriptPos);
        }
        scriptPos += 2;
        scriptEnd += scriptPos;
        scriptIndex = scriptPos;
        scriptCount = 0;
        scriptDelay = 0;
        // Bit 0x20000000 on the player is set for the scene and cleared by endCutscene. The pan
        // starts from the current camera with nothing queued.
        playerObj.flags |= 0x20000000;
        panTargetX = cameraObj.x & ~0xff;
        panTargetY = cameraObj.y & ~0xff;
        panStepX = 0;
        panStepY = 0;
        panFrames = 0;
        cutsceneActors = new Actor[16];
        actorVars = new int[32];
        pendingInput = -1;
        // updateScript runs opcodes only once cutsceneWait is below 9, so in the stage 0 opening
        // the second call executes the first opcodes at once, up to the first wait.
        if (scene == 1 && loadedStage == 0)
        {
            cutsceneWait = 9;
            updateScript();
            cutsceneWait = 8;
            updateScript();
        }
    }
    
    /**
     * Hands control back to the player: its flag bits are restored, state is 1 and action 0.
     * Position and facing are taken from cutscene actor 0 when present, placed 1792 (7 units)
     * above that actor's y. Reward actors lose bit 0x800000 as well.
     */
    private static void endCutscene()
    {
        if (!cutsceneActive)
            return;
        cutsceneActive = false;
        playerObj.flags |= 0x80000000;
        playerObj.flags &= 0xdfffffff;
        playerObj.flags &= ~0x800000;
        playerObj.state = 1;
        playerObj.setAction(0);
        for (int i = 0; i < rewardCount; i++)
            rewardObjects[i].flags &= ~0x800000;
        // Facing follows bit 1 of actor 0's flags.
        if (cutsceneActors != null && cutsceneActors[0] != null)
        {
            if ((cutsceneActors[0].flags & 1) != 0)
                playerObj.flags |= 1;
            else
                playerObj.flags &= ~1;
            playerObj.x = cutsceneActors[0].x;
            playerObj.y = cutsceneActors[0].y - 1792;
        }
        cutsceneActors = null;
        actorVars = null;
        setDelay(2);
    }
    
    // runs the scene script until it waits or ends
    private static void updateScript()
    {
        // A scene without a script only waits for the bars, then ends the stage.
        if (cutsceneStep == -1)
        {
            if (cutsceneWait <= 9)
            {
                drawSoftKeyLabelsBlock();
                drawTitleText();
                beginGameOver();
            }
            return;
        }
        // Nothing runs while the letterbox is still closing (cutsceneWait 9 or more).
        if (cutsceneWait >= 9)
            return;
        // At the end of the scene the camera takes the pan target, so play resumes where the scene
        // was looking.
        if (scriptIndex == scriptEnd && scriptDelay == 0)
        {
            endCutscene();
            cameraX = panTargetX;
            cameraY = panTargetY;
            cameraObj.x = panTargetX;
            cameraObj.y = panTargetY;
            return;
        }
        // The right soft key runs the whole rest of the scene in this frame by calling
        // updateScript repeatedly. Each call also animates the actors, so waits for idle
        // animations end too.
        if ((keysPressed & 0x8000) != 0)
        {
            // skip the whole scene
            skipRequested = false;
            setDelay(2);
            while (scriptIndex != scriptEnd || scriptDelay != 0)
            {
                updateScript();
                skipRequested = false;
            }
            return;
        }
        // The select keys do the same and also snap the camera. If event 210 paused the script,
        // the press only resumes it.
        if ((keysPressed & 0x4020) != 0)
        {
            if (skipRequested)
            {
                skipRequested = false;
                return;
            }
            setDelay(2);
            while (scriptIndex != scriptEnd || scriptDelay != 0)
            {
                updateScript();
                skipRequested = false;
                cameraX = panTargetX;
                cameraY = panTargetY;
                cameraObj.x = panTargetX;
                cameraObj.y = panTargetY;
            }
            return;
        }
        if (panFrames > 0)
        {
            // Linear pan: each frame the target moves 1/panFrames of the remaining distance to
            // panStep. From 0 to -3000 over 3 frames it goes -1000, -2000, -3000.
            panTargetX = ((panFrames - 1) * panTargetX + panStepX) / panFrames;
            panTargetY = ((panFrames - 1) * panTargetY + panStepY) / panFrames;
            panFrames--;
        }
        // Scene actors animate once per call, unless bit 0x20000000 holds them still.
        for (int i = 0; i < 16; i++)
        {
            Actor actor;
            if ((actor = cutsceneActors[i]) != null && (actor.flags & 0x20000000) == 0)
            {
                // Actors with bit 0x8000000 loop: when their animation ends it restarts from frame
                // 0.
                if ((actor.flags & 0x8000000) != 0 && actor.isIdle())
                {
                    actor.restartAnim();
                    actor.animFrame = 0;
                    actor.animTimer = 0;
                }
                actor.animate();
            }
        }
        // Opcodes run until a wait, a delay or the end of the scene. Each one reads its operands
        // from scriptIndex onward.
        do
        {
            if (skipRequested)
                return;
            if (scriptDelay > 0)
            {
                scriptDelay--;
                return;
            }
            if (scriptIndex >= scriptEnd)
                return;
            int start = scriptIndex;
            byte op = sceneScript[scriptIndex++];
            scriptCount++;
            switch (op)
            {
                // Opcode 11 pans to x, y (shorts scaled by 16/11 into fixed-point world units,
                // negated for the camera) over a given number of frames. A count of 0 jumps there
                // at once.
                case 11:
                {
                    // pan the camera
                    int px = (readShort(sceneScript, scriptIndex) << 8) / 11 << 4;
                    scriptIndex += 2;
                    int py = (readShort(sceneScript, scriptIndex) << 8) / 11 << 4;
                    scriptIndex += 2;
                    int frames = sceneScript[scriptIndex++] & 0xff;
                    panStepX = -px;
                    panStepY = -py;
                    if (frames == 0)
                    {
                        panTargetX = panStepX;
                        panTargetY = panStepY;
                    }
                    panFrames = frames;
                    break;
                }
                // Opcode 21 takes a slot, one skipped byte, kind, x, y and action, and fills the
                // slot with a new actor. Kind 0 actors get bit 0x4000000.
                case 21:
                {
                    // create an actor
                    int slot = sceneScript[scriptIndex++] & 0xff;
                    scriptIndex++;
                    int kind = sceneScript[scriptIndex++] & 0xff;
                    int px = (readShort(sceneScript, scriptIndex) << 8) / 11 << 4;
                    scriptIndex += 2;
                    int py = (readShort(sceneScript, scriptIndex) << 8) / 11 << 4;
                    scriptIndex += 2;
                    int action = sceneScript[scriptIndex++] & 0xff;
                    cutsceneActors[slot] = new Actor(kind, 0, 0, action);
                    cutsceneActors[slot].x = px;
                    cutsceneActors[slot].y = py;
                    if (kind == 0)
                        cutsceneActors[slot].flags |= 0x4000000;
                    break;
                }
                case 22:
                {
                    int slot = sceneScript[scriptIndex++] & 0xff;
                    cutsceneActors[slot] = null;
                    break;
                }
                // Opcodes 23 and 24 set and clear the flag bits given as a 4-byte little-endian
                // mask.
                case 23:
                {
                    int slot = sceneScript[scriptIndex++] & 0xff;
                    int mask = readInt(sceneScript, scriptIndex);
                    scriptIndex += 4;
                    cutsceneActors[slot].flags |= mask;
                    break;
                }
                case 24:
                {
                    int slot = sceneScript[scriptIndex++] & 0xff;
                    int mask = readInt(sceneScript, scriptIndex);
                    scriptIndex += 4;
                    cutsceneActors[slot].flags &= ~mask;
                    break;
                }
                case 25:
                {
                    int slot = sceneScript[scriptIndex++] & 0xff;
                    int first;
                    // Opcode 25 takes two animation ids, where 255 means none. With both none, the
                    // actor goes back to animMode 0.
                    if ((first = sceneScript[scriptIndex++] & 0xff) == 255)
                        first = -1;
                    int second;
                    if ((second = sceneScript[scriptIndex++] & 0xff) == 255)
                        second = -1;
                    if (first < 0 && second < 0)
                    {
                        cutsceneActors[slot].animMode = 0;
                        break;
                    }
                    cutsceneActors[slot].animId = first;
                    cutsceneActors[slot].nextAnimId = second;
                    cutsceneActors[slot].animMode = -1;
                    break;
                }
                case 26:
                {
                    int slot = sceneScript[scriptIndex++] & 0xff;
                    int action = sceneScript[scriptIndex++] & 0xff;
                    cutsceneActors[slot].setAction(action);
                    break;
                }
                case 27:
                {
                    int slot = sceneScript[scriptIndex++] & 0xff;
                    int action = sceneScript[scriptIndex++] & 0xff;
                    // Opcode 27 adds script variable var to the action number.
                    int var = sceneScript[scriptIndex++] & 0xff;
                    cutsceneActors[slot].setAction(action + actorVars[var]);
                    break;
                }
                case 29:
                {
                    int slot = sceneScript[scriptIndex++] & 0xff;
                    cutsceneActors[slot].restartAnim();
                    break;
                }
                case 30:
                {
                    int slot = sceneScript[scriptIndex++] & 0xff;
                    // Opcode 30 positions the actor in whole world units (<< 8), without the 16/11
                    // scaling that opcodes 11 and 21 apply.
                    short px = readShort(sceneScript, scriptIndex);
                    scriptIndex += 2;
                    short py = readShort(sceneScript, scriptIndex);
                    scriptIndex += 2;
                    cutsceneActors[slot].x = px << 8;
                    cutsceneActors[slot].y = py << 8;
                    break;
                }
                case 33:
                {
                    int slot = sceneScript[scriptIndex++] & 0xff;
                    int value = sceneScript[scriptIndex++] & 0xff;
                    cutsceneActors[slot].param = value;
                    break;
                }
                case 41:
                {
                    // wait until the actor's animation ends
                    int slot = sceneScript[scriptIndex++] & 0xff;
                    if (!cutsceneActors[slot].isIdle())
                    {
                        // Rewinding to the start of the opcode makes the same wait run again next
                        // frame; scriptCount is undone to match.
                        scriptIndex = start;
                        scriptCount--;
                        return;
                    }
                    break;
                }
                case 42:
                {
                    int frames;
                    // Opcode 42 waits the given number of frames, counted down at the start of
                    // later calls.
                    scriptDelay = frames = sceneScript[scriptIndex++] & 0xff;
                    break;
                }
                case 43:
                    // Opcode 43 passes an event and a value to triggerEvent. Java evaluates the
                    // operands left to right, so the first byte is the event.
                    triggerEvent(sceneScript[scriptIndex++] & 0xff, sceneScript[scriptIndex++] & 0xff);
                    break;
                case 46:
                {
                    int var = sceneScript[scriptIndex++] & 0xff;
                    int value = sceneScript[scriptIndex++] & 0xff;
                    actorVars[var] = value;
                    break;
                }
                // Unknown opcodes take no operands.
                default:
                    break;
            }
        } while (scriptIndex != scriptEnd);
    }
    
    private static void drawActors()
    {
        drawActorLayer(currentGraphics);
    }
    
    /**
     * Slots are drawn from 15 down to 0, so slot 0 ends up on top. Each actor is drawn 1792 (7
     * world units) lower and then moved back.
     */
    private static void drawActorLayer(Graphics g)
    {
        if (cutsceneWait >= 9)
            return;
        if (cutsceneActors == null)
            return;
        for (int i = 15; i >= 0; i--)
        {
            if (cutsceneActors[i] != null)
            {
                cutsceneActors[i].y += 1792;
                cutsceneActors[i].draw(g);
                cutsceneActors[i].y -= 1792;
            }
        }
    }
    
    // letterbox bars during cutscenes
    private static void drawActorsOverlay2()
    {
        currentGraphics.setClip(0, 0, 128, 160);
        int top = 52;
        int bottom = 52;
        // cutsceneWait falls by 2 per frame from 19. While it is 9 or more, the bars grow as 80 *
        // (20 - wait) / 11: 21 pixels at 17 and 80 at 9, covering the screen. Below 9 they shrink
        // as 80 * (wait + 2) / 11, never below 52: 65 at 7, then 52.
        if (cutsceneWait > 0)
        {
            cutsceneWait -= 2;
            if (cutsceneWait < 0)
                cutsceneWait = 0;
            int size = 80 * (cutsceneWait >= 9 ? 20 - cutsceneWait : cutsceneWait + 2) / 11;
            if (cutsceneWait >= 9)
            {
                top = size;
                bottom = size;
            }
            else
            {
                if (size > 52)
                    top = size;
                if (size > 52)
                    bottom = size;
            }
            // Both bar bits are requested while the bars animate. Once settled they are left
            // alone, since the world is clipped to y 52 to 108 between them.
            pendingRedraw |= 3;
        }
        if ((pendingRedraw & 1) != 0)
        {
            pendingRedraw &= ~1;
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, 0 + top);
            currentGraphics.setColor(10039808);
            currentGraphics.drawLine(0, -1 + top, 128, -1 + top);
            currentGraphics.setColor(10039808);
            currentGraphics.fillRect(0, -3 + top, 128, 2);
        }
        if ((pendingRedraw & 2) != 0)
        {
            pendingRedraw &= ~2;
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 160 - bottom, 128, bottom + 0);
            currentGraphics.setColor(10039808);
            currentGraphics.drawLine(0, 160 - bottom, 128, 160 - bottom);
            currentGraphics.setColor(10039808);
            currentGraphics.fillRect(0, 161 - bottom, 128, 2);
        }
        if (cutsceneActors != null)
        {
            textSprite.currentPalette = 0;
            textSprite.drawText(currentGraphics, getString(2, 85), 64, 125, 33);
            drawSoftKeys(currentGraphics, 60, 61);
        }
    }
    
    /**
     * Blanks the screen and draws a banner with string 31 of table 2 between two lines.
     */
    private static void drawSoftKeyLabelsBlock()
    {
        drawSoftKeys(currentGraphics, 63, 63);
        currentGraphics.setClip(0, 0, 128, 160);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 128, 160);
        currentGraphics.setColor(-16777012);
        currentGraphics.drawLine(0, 69, 128, 69);
        currentGraphics.drawLine(0, 93, 128, 93);
        currentGraphics.setColor(15502080);
        currentGraphics.fillRect(0, 70, 128, 23);
        fontSprite.currentPalette = 0;
        fontSprite.drawText(currentGraphics, getString(2, 31), 64, 80, 3);
        textSprite.currentPalette = 0;
    }
    
    /**
     * Events 100 to 199 go to every object whose triggerId matches. Other numbers are fixed
     * commands handled below.
     */
    public static void triggerEvent(int event, int value)
    {
        // Only objects still in the packed list receive the event.
        if (event >= 100 && event <= 199)
        {
            for (int i = 0; i < objectCount; i++)
            {
                if (objects[i].triggerId == event)
                    objects[i].trigger(value);
            }
        }
        else
        {
            // Event 241 damages the player by value. Only 100 can kill; any other amount leaves at
            // least 1 health and plays action 34. The energy bar is then flagged for redraw.
            if (event == 241)
            {
                // damage the player
                if (value != 100)
                {
                    playerObj.health -= value;
                    if (playerObj.health <= 0)
                        playerObj.health = 1;
                    playerObj.startAction(34, 1, false);
                }
                else
                {
                    playerObj.health -= value;
                    if (playerObj.health <= 0)
                        playerObj.health = 0;
                }
                pendingInput |= 0x20000;
                return;
            }
            // Event 250 plays song value.
            if (event == 250)
            {
                playSong(value);
                return;
            }
            // Event 255 starts the stage-ending scene, but only outside arcade mode and auto-move,
            // and with no active enemy or boss.
            if (event == 255)
            {
                if (!Actor.arcadeMode && !autoMove && (Actor.enemyActor == null || !Actor.enemyActor.isActive(4)) && (Actor.bossActor == null || !Actor.bossActor.isActive(4)))
                {
                    stageSkip(-1);
                    return;
                }
                return;
            }
            // Event 254 starts the auto-move with the current view as target.
            if (event == 254)
            {
                startAutoMove();
                return;
            }
            // Events 247 and 248 do nothing while the player's vars[16] is 1. Otherwise they leave
            // arcade mode. 247 starts an auto-move, sets pickupTimer to 80 and chains event value.
            // 248 starts one with pickupTimer set to value, or stops auto-move when value is 0.
            if (event == 247)
            {
                if (playerObj.vars[16] == 1)
                    return;
                exitArcade();
                startAutoMove();
                pickupTimer = 80;
                triggerEvent(value, 1);
                return;
            }
            if (event == 248)
            {
                if (playerObj.vars[16] == 1)
                    return;
                exitArcade();
                if (value >= 1)
                {
                    startAutoMove();
                    pickupTimer = value;
                    return;
                }
                autoMove = false;
                return;
            }
            // Event 249 ORs value into Actor.flagBits. Event 210 pauses the scene script. Event
            // 214 replaces cutscene actor 0 with one at the player's position, which needs a
            // running scene for the arrays to exist.
            if (event == 249)
            {
                Actor.flagBits |= value;
                return;
            }
            if (event == 210)
            {
                skipRequested = true;
                return;
            }
            if (event == 214)
            {
                playerObj.resetMotion();
                int px = playerObj.x >> 8;
                int py = playerObj.y >> 8;
                cutsceneActors[0] = new Actor(0, px, py, 0);
                cutsceneActors[0].flags |= 0x4000000;
                cutsceneActors[0].setAction(0 + actorVars[0]);
                return;
            }
            if (event == 220)
            {
                panStepX = cameraObj.x - ((value << 8) / 11 << 4);
                panStepY = cameraObj.y - 1;
                panFrames = panSpeed;
                return;
            }
            if (event == 221)
            {
                panStepX = cameraObj.x - 1;
                panStepY = cameraObj.y - ((value << 8) / 11 << 4);
                panFrames = panSpeed;
                return;
            }
            // Event 222 sets panSpeed.
            if (event == 222)
            {
                panSpeed = value;
            }
        }
    }
    
    /**
     * Ends any cutscene, starts song 3 and switches to state 38, which paint handles with
     * finishLevel.
     */
    private static void beginGameOver()
    {
        if (cutsceneActive)
            endCutscene();
        stopSong();
        playSong(3);
        gameState = 38;
        stateTimer = 0;
    }
    
    // computes the stage score, stores records and moves on to the next stage
    private static void finishLevel()
    {
        // Example: 20 shots, 15 hits, 10 kills, 1 death, 30 of 40 bullets, difficulty 1. The
        // target is (30000 + 3000) * 2 = 66000. The score is 7500 + 3000 - 2000 + 15000 = 23500,
        // times 3/2 = 35250. Rank 3 applies below 60% of target, 2 below 80% and 1 below 90%;
        // 35250 is 53%, so rank 3.
        int target = (30000 + 300 * ((shotCount + shotsFired) / 2)) * 2;
        score = 10000 * hitCount / Math.max(1, shotCount + shotsFired) + 300 * killCount - 2000 * deathCount;
        if (bulletsFired > 0)
            score += 20000 * bulletsHit / bulletsFired;
        else
            score += 20000;
        if (score < 0)
            score = 0;
        // Difficulty scales the score by 1, 1.5 or 2.
        score = score * (difficulty + 2) / 2;
        if (score * 100 / 60 < target)
            rank = 3;
        else if (score * 100 / 80 < target)
            rank = 2;
        else if (score * 100 / 90 < target)
            rank = 1;
        else
            rank = 0;
        // Only a better score replaces the stage's stored stats and rank.
        if (score > stageScore[currentStage])
        {
            stageScore[currentStage] = score;
            stageRank[currentStage] = (byte)rank;
            // Uses the same shot total as the score, so it is a whole percentage of hits over
            // shots.
            stagePercent[currentStage] = 100 * hitCount / Math.max(1, shotCount + shotsFired);
            System.out.println("_nAdventureBulletsHit = " + bulletsHit);
            System.out.println("_nAdventureBulletsFired = " + bulletsFired);
            if (bulletsFired > 0)
                stageHitRatio[currentStage] = 100 * bulletsHit / bulletsFired;
            else
                stageHitRatio[currentStage] = 100;
            stageKills[currentStage] = killCount;
            stageDeaths[currentStage] = deathCount;
            stageDifficulty[currentStage] = difficulty;
        }
        // Finishing stage s opens stage s + 1, up to 7 stages.
        if (levelCount <= currentStage + 1)
            levelCount = currentStage + 2;
        if (levelCount > 7)
            levelCount = 7;
        // After the last stage, play wraps to stage 0 and unlockedLevel is raised to 21. It is
        // raised to 14 on first reaching stage 1.
        if (currentStage == 6)
        {
            currentStage = 0;
            if (unlockedLevel < 21)
                unlockedLevel = 21;
        }
        else
        {
            currentStage++;
            if (currentStage == 1 && unlockedLevel < 14)
                unlockedLevel = 14;
        }
        currentStageIndex = stageSlots[currentStage];
        syncRecords(true);
        try
        {
            // Holds the finished frame for half a second before the stats screen.
            Thread.sleep(500L);
        }
        catch (Exception ex) {}
        gameState = 19;
        unloadLevel(false);
        gameState = 19;
        stateTimer = 0;
    }
    
    private static void exitArcade()
    {
        if (Actor.arcadeMode)
        {
            Actor.exitArcadeMode();
            playerObj.resetMotion();
            playerObj.setAction(0);
            playerObj.state = 1;
        }
    }
    
    /**
     * Players in animations 16, 15, 0 or 12 are put into state 4 with action 29. The HUD bars
     * start growing, and the camera is given its current position as target, so updateCamera holds
     * it there while the locks may still move it horizontally.
     */
    private static void startAutoMove()
    {
        if (playerObj.animId == 16 || playerObj.animId == 15 || playerObj.animId == 0 || playerObj.animId == 12)
        {
            playerObj.state = 4;
            playerObj.setAction(29);
            playerObj.vars[4] = 0;
        }
        playerObj.flags &= 0xdfffffff;
        if (hudFadeMode == 0 || hudFadeMode == 3)
            hudFadeMode = 1;
        moveTargetX = -cameraObj.x;
        moveTargetY = -cameraObj.y;
        cameraObj.y = -moveTargetY;
        autoMove = true;
    }
    
    /**
     * Kinds 7 and 28 update in a first pass and everything else in a second. Removed actors
     * (0x80000) are skipped, and actors outside the active area update only with bit 0x40000000.
     * In arcade mode most others update on one frame in three, and the player does not update
     * during cutscenes.
     */
    private static void updateActors()
    {
        dirty = false;
        if (!Actor.arcadeMode && cutsceneActive)
            updateScript();
        for (int i = 0; i < objectCount; i++)
        {
            Actor actor;
            if (((actor = objects[i]).kind == 7 || actor.kind == 28) && (actor.flags & 0x80000) == 0
                    && ((actor.flags & 0x40000000) != 0 || actor.isActive(1)))
                actor.update();
        }
        for (int i = 0; i < objectCount; i++)
        {
            Actor actor;
            if ((actor = objects[i]).kind != 7 && actor.kind != 28 && (actor.flags & 0x80000) == 0 && (!Actor.arcadeMode || abs(animPhase) % 3 == 0
                    || actor.kind == 18954 || actor.kind == 19211 && (actor.state == 3 || actor.state == 2 || actor.state == 0))
                    && (!cutsceneActive || actor.kind != 18954) && ((actor.flags & 0x40000000) != 0 || actor.isActive(1)))
                actor.update();
        }
        if (dirty)
        {
            // compact the lists, dropping removed actors
            int count = 0;
            // Compaction keeps the order: [A, B, C] with B removed becomes [A, C], and the freed
            // slots are nulled.
            for (int i = 0; i < objectCount; i++)
            {
                if ((objects[i].flags & 0x80000) != 0)
                    objects[i] = null;
                else
                {
                    if (count != i)
                    {
                        objects[count] = objects[i];
                        objects[i] = null;
                    }
                    count++;
                }
            }
            objectCount = count;
            int count2 = 0;
            for (int i = 0; i < rewardCount; i++)
            {
                if ((rewardObjects[i].flags & 0x80000) != 0)
                    rewardObjects[i] = null;
                else
                {
                    if (count2 != i)
                    {
                        rewardObjects[count2] = rewardObjects[i];
                        rewardObjects[i] = null;
                    }
                    count2++;
                }
            }
            rewardCount = count2;
        }
    }
    
    /**
     * Places the player 72 world units from the left edge when facing bit 1 is clear and 120 when
     * it is set, and 106 units from the top, or 80 on stage 1 past x 895. Both the target and the
     * camera actor are set, so there is no glide.
     */
    private static void resetCamera()
    {
        cameraX = -playerObj.x + ((playerObj.flags & 1) == 0 ? 18432 : 30720);
        playerObj.vars[36] = 0;
        if (currentStage != 0 && (currentStage != 1 || -cameraX >> 8 >= 895))
        {
            if (-cameraX >> 8 > 895 && currentStage == 1)
                cameraY = -playerObj.y + 20480;
            else
                cameraY = -playerObj.y + 27136;
        }
        else
            cameraY = -playerObj.y + 27136;
        cameraObj.x = panTargetX = cameraX;
        cameraObj.y = panTargetY = cameraY;
    }
    
    /**
     * Sets only the target, cameraX and cameraY; drawWorld2 eases the camera actor toward it.
     * Auto-move steps 1024 (4 units) per frame toward its target and snaps once within 4 units.
     * Cutscenes leave the target alone.
     */
    private static void updateCamera()
    {
        if (autoMove)
        {
            if (abs(cameraX + moveTargetX) > 1024)
            {
                if (cameraX < -moveTargetX)
                    cameraX += 1024;
                else
                    cameraX -= 1024;
            }
            else
                cameraX = -moveTargetX;
            if (abs(cameraY + moveTargetY) > 1024)
            {
                if (cameraY < -moveTargetY)
                    cameraY += 1024;
                else
                    cameraY -= 1024;
            }
            else
                cameraY = -moveTargetY;
            // During auto-move, a lock still overrides the horizontal position relative to the
            // player.
            if (rightLock == 1)
            {
                cameraX = -playerObj.x + 18432;
                return;
            }
            if (leftLock == 1)
            {
                cameraX = -playerObj.x + 29184 + 1536;
                return;
            }
            if (centerLock == 1)
                cameraX = -playerObj.x + 23808;
            return;
        }
        if (cutsceneActive)
            return;
        // With a target actor and no pickup timer, the view centres on that actor: 23808 and 20480
        // are half of the 186 by 160 unit view.
        if (!autoMove && targetObj != null && pickupTimer < 0)
        {
            if (abs(targetObj.x - (-cameraX + 23808)) > 0)
            {
                if (targetObj.x < -cameraX + 23808)
                    cameraX = -(targetObj.x - 23808);
                else
                    cameraX = -(targetObj.x + 23808 - 47616);
            }
            if (abs(targetObj.y - (-cameraY + 20480)) > 0)
            {
                cameraY = -(targetObj.y - 20480);
                return;
            }
        }
        else
        {
            // Otherwise the horizontal offset depends on the player's lock, animation and state,
            // and looks further ahead in states 6 and 9.
            Actor p = playerObj;
            if (rightLock == 1)
                cameraX = -p.x + 9216;
            else if (leftLock == 1)
                cameraX = -p.x + 38400 + 1536;
            else if (centerLock == 1)
                cameraX = -p.x + 23808;
            else if (playerObj.animId == 0)
                cameraX = -p.x + ((p.flags & 1) == 0 ? 18432 : 30720);
            else if (playerObj.animId == 90)
            {
                if (playerObj.vars[36] == 0)
                {
                    cameraX = -p.x + 23808;
                    if (playerObj.isIdle())
                        playerObj.vars[36] = 1;
                }
                else
                    cameraX = -p.x + ((p.flags & 1) == 0 ? 18432 : 30720);
            }
            else if (p.state == 11)
                cameraX = -p.x + ((p.flags & 1) == 0 ? 18432 : 30720);
            else if (p.state == 6 && p.animId != 89)
            {
                if (playerObj.vars[36] == 0)
                    playerObj.vars[36] = 1;
                cameraX = -p.x + ((p.flags & 1) == 0 ? 6144 : 43264);
            }
            else if (p.state == 9)
            {
                playerObj.vars[36] = 1;
                cameraX = -p.x + ((p.flags & 1) == 0 ? 9984 : 39424);
            }
            else
            {
                if (playerObj.animId != 0 && playerObj.animId != 2 && playerObj.animId != 0 && playerObj.animId != 0)
                    cameraX = -p.x + ((p.flags & 1) == 0 ? 18432 : 30720);
                if (playerObj.animId == 78)
                    cameraX = -p.x + 23808;
            }
            if (playerObj.animId != 9 && playerObj.animId != 10 && playerObj.animId != 11 && playerObj.animId != 9 && playerObj.animId != 10 && playerObj.animId != 11 && (p.viewMin[1]
                    < -cameraY + 10240 || p.y > -cameraY + 30720 || playerObj.animId == 16 || playerObj.animId == 12 || playerObj.animId == 15 || playerObj.animId == 13))
            {
                if (currentStage != 0 && (currentStage != 1 || -cameraX >> 8 >= 895))
                {
                    if (-cameraX >> 8 > 895 && currentStage == 1)
                        cameraY = -p.y + 20480;
                    else
                        cameraY = -playerObj.y + 27136;
                }
                else
                    cameraY = -p.y + 27136;
            }
            // Vertically the player is kept 106 units from the top, or 80 on stage 1 beyond x 895.
            if (currentStage != 0 && (currentStage != 1 || -cameraX >> 8 >= 895))
            {
                if (-cameraX >> 8 > 895 && currentStage == 1)
                    cameraY = -playerObj.y + 20480;
                else
                    cameraY = -playerObj.y + 27136;
            }
            else
                cameraY = -playerObj.y + 27136;
            if (!autoMove && playerObj.health <= 0)
                cameraX = -p.x + 23808;
            if (pushFrames > 0)
            {
                pushFrames--;
                if (pushX != 0)
                    cameraX += pushX / moveDivisor;
                if (pushY != 0)
                {
                    cameraY += pushY / moveDivisor;
                    if (-cameraX >> 8 > 895 && currentStage == 1)
                    {
                        if (cameraY < -p.y + 20480)
                        {
                            cameraY = -p.y + 20480;
                            return;
                        }
                    }
                    else if (cameraY < -p.y + 27136)
                        cameraY = -p.y + 27136;
                }
            }
        }
    }
    
    private static void animateActors()
    {
        for (int i = 0; i < 48; i++)
        {
            Actor actor;
            if ((actor = mapObjects[i]) != null && actor.isActive(1))
                actor.animate();
        }
        for (int i = 0; i < objectCount; i++)
        {
            Actor actor;
            if ((((actor = objects[i]).flags & 0x40000000) != 0 || actor.isActive(1) || cutsceneActive) && (!Actor.arcadeMode || (actor.kind != 19211
                    || (!actor.isIdle() || objects[i].state != 0) && (abs(animPhase) % 3 == 0 || actor.state == 3 || actor.state == 2 || actor.state == 0))
                    && !actor.isIdle() && abs(animPhase) % 3 == 0 && !actor.isIdle() && abs(animPhase) % 3 == 0
                    && (actor.kind != 19224 || actor.state == 0 || actor.state == 7 || abs(animPhase) % 3 == 0)))
                actor.animate();
        }
    }
    
    public static int getTileAttribute(int tileX, int tileY)
    {
        if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight)
        {
            short tile;
            if ((tile = tileIndexA[tileLayerA[tileX + tileY * mapWidth] & 0xff]) < 0)
                return 0;
            return tileAttributes[tile];
        }
        return -1;
    }
    
    // redraws only the tile rows and columns that scrolled into view
    private static void drawMap2(int scrollX, int scrollY)
    {
        int tileX = scrollX >> 4;
        int tileY = scrollY >> 4;
        int oldTileX = lastScrollX >> 4;
        int oldTileY = lastScrollY >> 4;
        if (tileX == lastTileX && tileY == lastTileY)
        {
            lastScrollX = scrollX;
            lastScrollY = scrollY;
            return;
        }
        if (lastTileX == -1 && lastTileY == -1 || abs(tileX - oldTileX) >= 13 || abs(tileY - oldTileY) >= 11)
        {
            drawTileRect(tileX, tileY, tileX + 13, tileY + 11);
        }
        else
        {
            int minX = scrollX >= lastScrollX ? oldTileX : tileX;
            int minY = scrollY >= lastScrollY ? oldTileY : tileY;
            int maxX = tileX + oldTileX - minX;
            int maxY = tileY + oldTileY - minY;
            int colStart;
            int colEnd = (colStart = lastScrollX < scrollX ? minX + 13 : minX) - minX + maxX;
            if (colStart == colEnd)
            {
                if (scrollX > lastScrollX)
                    colStart--;
                else if (scrollX < lastScrollX)
                    colEnd++;
            }
            int rowStart;
            int rowTop = rowStart = lastScrollY <= scrollY ? maxY : minY;
            drawTileRect(colStart, rowStart, colEnd, rowTop + 11);
            int left = maxX;
            int right = minX + 13;
            int top = lastScrollY < scrollY ? minY + 11 : minY;
            int bottom = lastScrollY < scrollY ? maxY + 11 : maxY;
            if (top == bottom)
            {
                if (scrollY > lastScrollY)
                    top--;
                else if (scrollY < lastScrollY)
                    bottom++;
            }
            drawTileRect(left, top, right, bottom);
        }
        lastTileX = tileX;
        lastTileY = tileY;
        lastScrollX = scrollX;
        lastScrollY = scrollY;
    }
    
    // draws tiles [x1, x2) x [y1, y2) into the wrapping back buffer
    private static void drawTileRect(int x1, int y1, int x2, int y2)
    {
        int origX2 = x2;
        int origY2 = y2;
        if (tileLayerB != null && stageFlags[currentStage] != -1)
        {
            if (origX2 > layerWidth)
                x2 = layerWidth;
            if (origY2 > layerHeight)
                y2 = layerHeight;
            if (x1 != x2 && y1 != y2)
            {
                backGraphics.setClip(0, 0, 143, 121);
                for (int tx = x1; tx < x2; tx++)
                {
                    for (int ty = y1; ty < y2; ty++)
                    {
                        int index = tx + ty * layerWidth;
                        int drawX = tx * 11 % 143;
                        int drawY = ty * 11 % 121;
                        if (Actor.arcadeMode && !Actor.isVisibleTile(getTileAttribute(tx, ty)))
                        {
                            if (Actor.arcadeMode)
                            {
                                backGraphics.setColor(0);
                                backGraphics.fillRect(drawX, drawY, 11, 11);
                            }
                        }
                        else
                            drawTile(backGraphics, index, drawX, drawY, tileLayerB, layerTileCount);
                    }
                }
            }
        }
        int endX = origX2;
        int endY = origY2;
        if (endX > mapWidth)
            endX = mapWidth;
        if (endY > mapHeight)
            endY = mapHeight;
        if (x1 != endX && y1 != endY)
        {
            backGraphics.setClip(0, 0, 143, 121);
            for (int tx = x1; tx < endX; tx++)
            {
                for (int ty = y1; ty < endY; ty++)
                {
                    int index = tx + ty * mapWidth;
                    int drawX = tx * 11 % 143;
                    int drawY = ty * 11 % 121;
                    if (Actor.arcadeMode && !Actor.isVisibleTile(getTileAttribute(tx, ty)))
                    {
                        if (Actor.arcadeMode)
                        {
                            backGraphics.setColor(0);
                            backGraphics.fillRect(drawX, drawY, 11, 11);
                        }
                    }
                    else
                        drawTile(backGraphics, index, drawX, drawY, tileLayerA, mapTileCount);
                }
            }
            return;
        }
    }
    
    // copies the wrapping back buffer to the screen in four parts
    private static void drawBackground()
    {
        int offX = -((cameraObj.x << 3) + (cameraObj.x << 1) + cameraObj.x >> 4 >> 8) % 143;
        int offY = -((cameraObj.y << 3) + (cameraObj.y << 1) + cameraObj.y >> 4 >> 8) % 121;
        int w1 = 143 - offX;
        int w2 = 143 - w1;
        int h1 = 121 - offY;
        int h2 = 121 - h1;
        drawTileRegion(0, 20, w1, h1, 0 - offX, 20 - offY);
        drawTileRegion(0 + w1, 20, w2, h1, 0 + w1, 20 - offY);
        drawTileRegion(0, 20 + h1, w1, h2, 0 - offX, 20 + h1);
        drawTileRegion(0 + w1, 20 + h1, w2, h2, 0 + w1, 20 + h1);
    }
    
    private static void drawTileRegion(int a1, int a2, int left, int top, int right, int bottom)
    {
        if (a1 < ByteReader.clipX) {
            left = left - ByteReader.clipX + a1;
            a1 = ByteReader.clipX;
        }
        if (a2 < ByteReader.clipY) {
            top = top - ByteReader.clipY + a2;
            a2 = ByteReader.clipY;
        }
        if (a1 + left > ByteReader.clipX + ByteReader.clipW) {
            left = ByteReader.clipX + ByteReader.clipW - a1;
        }
        if (a2 + top > ByteReader.clipY + ByteReader.clipH) {
            top = ByteReader.clipY + ByteReader.clipH - a2;
        }
        if (left <= 0 || top <= 0) {
            return;
        }
        ByteReader.currentGraphics.setClip(a1, a2, left, top);
        ByteReader.currentGraphics.drawImage(ByteReader.frameImage, right, bottom, 20);
    }
    
    //////////////////////////
    // keys
    //////////////////////////
    private static void setDelay(int ms)
    {
        inputDelay = ms;
        keysHeld = keysPressed = keysNew = 0; // reset keys
    }
    
    public final void keyPressed(int keyCode) {
		if (inputDelay > 0)
			return;
        final int map = mapKey(keyCode);
        keysNew = map;
    }
    
    public final void keyRepeated(int keyCode) {
		if (inputDelay > 0)
			return;
        final int map = mapKey(keyCode);
		keysNew = map;
    }
    
    public final void keyReleased(int keyCode)
    {
        final int tempKey = mapKey(keyCode);
	    if ((keysHeld & tempKey) != 0)
        {
	    	keysNew &= ~tempKey;
	    	return;
	    }
    	keysReleased |= tempKey;
    }
    
    private static int mapKey(int keyCode)
    {
        switch (keyCode)
        {
            case -22: {
                return 32768;
            }
            case -21: {
                return 65536;
            }
            case -20: {
                return 16384;
            }
            case -5: {
                return 8192;
            }
            case -6: {
                return 2048;
            }
            case -1: {
                return 1024;
            }
            case -2: {
                return 4096;
            }
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
            case 35: {
                return 524288;
            }
            case 42: {
                return 262144;
            }
            case 10: {
                return 1048576;
            }
            case 11: {
                return 2097152;
            }
        }
        return 0;
    }
	
    private static void loadStrings(int i, byte[] data, byte[] header) {
        stringData[i] = data;
        final short entries = readShort(header, 0);
        stringOffsets[i] = new short[entries];
        for (int j = 0; j < entries; ++j) {
            stringOffsets[i][j] = readShort(header, j + 1 << 1);
        }
    }
    
    private static void releaseStrings(int index) {
        stringOffsets[index] = null;
        stringData[index] = null;
        System.gc();
    }
    
    private static String getString(int stringIndex, int entryIndex) {
        if (stringIndex < 0 || stringIndex >= 5 || stringData[stringIndex] == null) {
            return "";
        }
        if (entryIndex < 0 || entryIndex >= stringOffsets[stringIndex].length) {
            return "";
        }
        final int start = (entryIndex == 0) ? 0 : (stringOffsets[stringIndex][entryIndex - 1] & 0xFFFF);
        int length;
        if ((length = (stringOffsets[stringIndex][entryIndex] & 0xFFFF) - start - 1) == 0)
        {
            return "";
        }
        return new String(stringData[stringIndex], start, length);
    }
    
    private static int writeInt(byte[] data, int o, int i) {
        data[o++] = (byte)(i & 0xFF);
        data[o++] = (byte)(i >>> 8 & 0xFF);
        data[o++] = (byte)(i >>> 16 & 0xFF);
        data[o++] = (byte)(i >>> 24 & 0xFF);
        return o;
    }
    
    public static short readShort(byte[] data, int i) {
        return (short)((data[i++] & 0xFF) | (data[i] & 0xFF) << 8);
    }
    
    public static int readInt(byte[] data, int i) {
        return (data[i++] & 0xFF) | (data[i++] & 0xFF) << 8 | (data[i++] & 0xFF) << 16 | (data[i] & 0xFF) << 24;
    }
}
