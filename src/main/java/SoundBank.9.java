/*
 * Loads a level's map layers, tile sheets and object list from packed resources, carries player
 * stats and actor states across stage changes, and runs the byte-coded cutscene scripts held in
 * loadBuffer. A level comes up in order: loadLevel reads object, script and map data; loadTiles
 * loads the sheets; drawLayers builds images only for the modules the map uses; loadObjects then
 * spawns actors and restores saved ones. All of these pass data through the shared static fields.
 * A cutscene is picked by jumpScript and stepped once per tick by runScript, and endScript hands
 * control back to the player.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field is static and shared by all the methods below, so the load and script routines pass
 * data through these fields rather than through parameters or return values.
 */
public final class SoundBank extends Canvas implements Runnable {
	public static int gameState;
	public static int frameCounter = 0;
	public static Sprite background2;
	public static Sprite buttonSprite;
	public static Sprite baseLayer;
	public static Sprite[] spriteSheets;
	public static Sprite farLayer;
	public static Sprite cursorSprite2;
	public static Sprite buttonSprite2;
	public static Sprite2 mainActor;
	public static Sprite2 camera;
	public static Sprite2 player;
	public static boolean cutsceneMode;
	public static int eventFlags;
	public static int dirtyFlags;
	/**
	 * Scroll position, stored in savedScroll by saveSprites and put back by restoreSprites when
	 * the same level is re-entered.
	 */
	public static int scrollOffset;
	public static Graphics screenGraphics;
	public static int levelIndex;
	public static int currentLevel;
	public static int ammo;
	public static int bonusEnemyCount;
	public static int maxHealth;
	public static int completionCount;
	public static int keys;
	public static int bonus;
	public static int actionTimer;
	public static int frame;
	public static int[] stageTable;
	public static int[] objectTypeTable;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int selectedIndex;
	public static int menuIndex;
	public static int menuCount;
	public static int menuOffset;
	public static int scrollX;
	public static int scrollY;
	public static int elapsedTime;
	public static int stageTime;
	/**
	 * saveSprites and restoreSprites walk only the first actorCount entries.
	 */
	public static Sprite2[] actors;
	public static int actorCount;
	public static Sprite2[] effects;
	public static int effectCount;
	public static int cellX;
	public static int cellY;
	public static int frameArea;
	public static int frame2Width;
	public static int frame2Height;
	public static int frame2Area;
	/**
	 * Maps a base-layer cell byte to a frame index of baseLayer; filled from the level header in
	 * loadLevel.
	 */
	public static short[] collisionMap;
	public static byte[] frameBytes;
	public static byte[] frameFlags;
	/**
	 * Same mapping for the second layer; it is filled only when that layer's header and cells were
	 * read.
	 */
	public static short[] entityMap;
	public static byte[] frame2Bytes;
	public static byte[] frame2Flags;
	public static int loadedLevel;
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
	public static int objectCounter;
	public static int flagCount;
	public static int[] levelFlags;
	public static int savedFlagCount;
	public static int[] backupFlags;
	public static int playerStartFound;
	public static byte[] objectData;
	/**
	 * Script block: byte 0 is skipped, then each script is a 2-byte little-endian length followed
	 * by that many opcode bytes.
	 */
	public static byte[] loadBuffer;
	public static boolean scriptRunning;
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
	public static int scriptCameraX;
	public static int scriptCameraY;
	public static int targetCameraX;
	public static int targetCameraY;
	/**
	 * Ticks left in the camera ease toward targetCameraX/Y; 0 means the camera is not moving.
	 */
	public static int cameraSteps;
	public static Sprite2 dialogA;
	public static Sprite2 dialogB;
	public static Sprite2 dialogC;
	public static Sprite2 dialogD;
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
	public static Sprite2[] scriptSprites;
	public static int cameraCellX;
	public static int cameraCellY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int keyState;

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
		loadPageData(3, readResource(18 + level, false), readResource(27 + level, false));
		closeResource();
		// Header layout: width and height as little-endian 16-bit values, then a count byte, then
		// that many little-endian 16-bit frame indices.
		byte[] header = readFrame(0 + level, false);
		frameBytes = readFrame(9 + level, false);
		frameFlags = readFrame(18 + level, false);
		// Example: header bytes 20, 0, 10, 0 give cellX 20, cellY 10 and frameArea 200 cells.
		cellX = (short) (header[0] & 0xFF | (header[1] & 0xFF) << 8);
		cellY = (short) (header[2] & 0xFF | (header[3] & 0xFF) << 8);
		frameArea = cellX * cellY;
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
			frame2Width = (short) (header2[0] & 0xFF | (header2[1] & 0xFF) << 8);
			frame2Height = (short) (header2[2] & 0xFF | (header2[3] & 0xFF) << 8);
			frame2Area = frame2Width * frame2Height;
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
		camera.x = 0;
		camera.y = 0;
	}

	/**
	 * The base sheet comes from "/t" plus currentLevel. A second sheet is loaded only when
	 * stageTable has an entry other than -1 for levelIndex.
	 */
	private static void loadTiles() {
		openResource(new StringBuffer().append("/t").append(currentLevel).toString(), false);
		baseLayer = new Sprite();
		baseLayer.load(readResource(0, false), 0);
		releaseResource(0);
		closeResource();
		int tile;
		if ((tile = stageTable[levelIndex]) != -1) {
			openResource(new StringBuffer().append("/t").append(tile).toString(), false);
			buttonSprite = new Sprite();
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
		baseLayer.build();
		if (entityMap != null && buttonSprite != null) {
			markVisibleTiles(buttonSprite, frame2Area, frame2Bytes, entityMap);
			buttonSprite.build();
		}
		System.gc();
	}

	// Builds images only for the modules used by tiles that appear in the map.
	private static void markVisibleTiles(Sprite sprite, int count, byte[] cells, short[] map) {
		int[] marks = new int[sprite.frameParts.length];
		int[] visible = new int[sprite.moduleCount];
		for (int i = 0; i < sprite.frameParts.length; ++i) {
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
				int n = sprite.frameParts[i] & 0xFF;
				for (int j = 0; j < n; ++j) {
					// Each frame part is 4 bytes of frameData, and the first byte of a part is its
					// module index; the addition happens before the shift.
					int k = sprite.frameOffsets[i] + j << 2;
					visible[sprite.frameData[k] & 0xFF] = 1;
				}
			}
		}
		int palette = sprite.paletteIndex;
		for (int i = 0; i < visible.length; ++i) {
			if (visible[i] == 1) {
				sprite.createImages(palette, i, i, -1);
			}
		}
	}

	/**
	 * objectData is a list of records: a field-count byte, then that many signed little-endian
	 * 16-bit fields. Field 0 is the kind, fields 1 and 2 are the tile position, and fields 3 to 22
	 * are passed to the object as values.
	 */
	private static void loadObjects() {
		objectCounter = 0;
		loadingObjects = true;
		int objectIndex = 0;
		int pos = 0;
		bonusEnemyCount = 0;
		completionCount = 0;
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
					if (levelIndex == 8 && Sprite2.pendingPlayer != null && player.transferred) {
						player = Sprite2.pendingPlayer;
						player.transferred = false;
						Sprite2.currentPlayer = player;
					}
					Sprite2.pendingPlayer = null;
					System.gc();
					addObject(player);
					player.init(18954, spawnX, spawnY, spawnFacing, values[1]);
					updateCamera();
					// The camera is snapped to its computed target so the stage does not open with
					// a scroll.
					camera.x = cameraTargetX;
					camera.y = cameraTargetY;
					cameraCellY = -1;
					cameraCellX = -1;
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
					new Sprite2(objectType, variant, tileX, tileY, values);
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
		savedSprites = (int[][]) null;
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
			if ((actors[i].type == 19211 && (actors[i].state == 3 || actors[i].state == 2) || actors[i].type != 19211) && actors[i].type != 18954) {
				savedSprites[savedCount] = actors[i].saveState();
				++savedCount;
			}
		}
		for (int i = 0; i < flagCount; ++i) {
			backupFlags[i] = levelFlags[i];
		}
		savedFlagCount = flagCount;
		savedScroll = scrollOffset;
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
			levelFlags[i] = backupFlags[i];
		}
		flagCount = savedFlagCount;
		for (int i = 0; i < actorCount; ++i) {
			for (int j = 0; j < savedCount; ++j) {
				if (savedSprites[j][0] == actors[i].id) {
					actors[i].restoreState(savedSprites[j]);
				}
			}
		}
		scrollOffset = savedScroll;
	}

	private static void updateSprites() {
		for (int i = 0; i < effectCount; ++i) {
			Sprite2 sprite;
			(sprite = effects[i]).update();
			// An effect that fails the bounds check is either clamped back into range or, if it is
			// already in state or subState 2, forced fully into state 2 with bit 30 of its flags
			// cleared.
			if (sprite.checkBounds(1)) {
				if (sprite.state != 2 && sprite.subState != 2) {
					clampToBounds(sprite);
				} else {
					sprite.state = 2;
					sprite.subState = 2;
					sprite.attrs[29] = -1;
					sprite.attrs[14] = -1;
					sprite.resetPose();
					sprite.flags &= 0xBFFFFFFF;
				}
			}
		}
	}

	/**
	 * Affects only types 19211 and 17420. attrs[5] and attrs[6] are the allowed x range, and a
	 * sprite outside it is put at the end farther from the player. Example: range 1000 to 5000
	 * with player.x 4000 gives distances 3000 and 1000, so x becomes 1000.
	 */
	private static void clampToBounds(Sprite2 sprite) {
		if (sprite.type != 19211 && sprite.type != 17420) {
			return;
		}
		if (sprite.x < sprite.attrs[5] || sprite.x > sprite.attrs[6]) {
			if (abs(player.x - sprite.attrs[5]) > abs(player.x - sprite.attrs[6])) {
				sprite.x = sprite.attrs[5];
				return;
			}
			sprite.x = sprite.attrs[6];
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
		stateBuffer[1] = player.attrs[5];
		stateBuffer[2] = player.attrs[6];
		stateBuffer[5] = player.attrs[35];
		stateBuffer[7] = player.energy;
		stateBuffer[8] = player.attrs[23];
		stateBuffer[9] = keys;
		stateBuffer[10] = ammo;
		stateBuffer[11] = player.attrs[42];
		stateBuffer[12] = maxHealth;
		stateBuffer[13] = bonus;
		stateBuffer[14] = actionTimer;
		saveSprites();
	}

	public static void jumpScript(int steps) {
		scriptPaused = false;
		// When a script is already running, the mode is kept and only the script position is
		// replaced.
		if (!scriptRunning) {
			cutsceneMode = true;
			scriptRunning = true;
			scriptMode = 19;
		}
		// A negative argument selects the title exit: runScript sees scriptIndex -1 and returns to
		// the menu.
		if (steps < 0) {
			scriptIndex = -1;
			player.flags |= 0x20000000;
			// Masking the low 8 bits rounds the camera down to a whole unit of the 8.8 position.
			scriptCameraX = camera.x & ~0xFF;
			scriptCameraY = camera.y & ~0xFF;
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
		scriptCameraX = camera.x & ~0xFF;
		scriptCameraY = camera.y & ~0xFF;
		targetCameraX = 0;
		targetCameraY = 0;
		cameraSteps = 0;
		scriptSprites = new Sprite2[16];
		registers = new int[32];
		selectedIndex = -1;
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
		if (!scriptRunning) {
			return;
		}
		cutsceneMode = false;
		scriptRunning = false;
		bannerTextIndex = -1;
		player.flags |= 0x80000000;
		player.flags &= 0xdfffffff;
		player.flags &= ~0x800000;
		player.state = 1;
		Sprite2.removeDead();
		Sprite2.removeDead();
		for (int i = 0; i < effectCount; ++i) {
			effects[i].flags &= ~0x800000;
		}
		if (scriptSprites != null && scriptSprites[0] != null) {
			if ((scriptSprites[0].flags & 1) != 0) {
				player.flags |= 1;
			} else {
				player.flags &= ~1;
			}
			player.x = scriptSprites[0].x;
			player.y = scriptSprites[0].y;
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
				returnToMenu();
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
				eventFlags |= 1;
			}
		}
		if (scriptPc == scriptEnd && waitTicks == 0) {
			endScript();
			dirtyFlags |= 1;
			cameraTargetX = scriptCameraX;
			cameraTargetY = scriptCameraY;
			camera.x = scriptCameraX;
			camera.y = scriptCameraY;
			return;
		}
		// skip the whole script
		if ((keyState & 0x8000) != 0) {
			bannerTextIndex = -1;
			scriptPaused = false;
			dialogA = null;
			dialogB = null;
			dialogC = null;
			dialogD = null;
			setInputLock(2);
			while (scriptPc != scriptEnd || waitTicks != 0) {
				runScript();
				scriptPaused = false;
				cameraTargetX = scriptCameraX;
				cameraTargetY = scriptCameraY;
				camera.x = scriptCameraX;
				camera.y = scriptCameraY;
			}
			return;
		}
		// skip to the next pause or banner
		if ((keyState & 0x4020) != 0) {
			dirtyFlags |= 2;
			if (scriptPaused) {
				scriptPaused = false;
				return;
			}
			bannerTextIndex = -1;
			setInputLock(2);
			while ((scriptPc != scriptEnd || waitTicks != 0) && bannerTextIndex == -1 && !scriptPaused) {
				runScript();
				cameraTargetX = scriptCameraX;
				cameraTargetY = scriptCameraY;
				camera.x = scriptCameraX;
				camera.y = scriptCameraY;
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
			Sprite2 sprite;
			if ((sprite = scriptSprites[i]) != null && (sprite.flags & 0x20000000) == 0) {
				if ((sprite.flags & 0x8000000) != 0 && sprite.isAnimationDone()) {
					sprite.endAction();
					sprite.velX = 0;
					sprite.velY = 0;
				}
				sprite.animate();
				// A script sprite drawn with the player's sheet makes the player follow slot 0.
				if (sprite.sheet == player.sheet) {
					player.x = scriptSprites[0].x;
					player.y = scriptSprites[0].y;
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
				if (spriteSheets[kind] == null) {
					break;
				}
				scriptSprites[slot] = new Sprite2(kind, 0, 0, param);
				scriptSprites[slot].x = posX;
				if (kind == 58 && levelIndex == 4) {
					final Sprite2 spawned = scriptSprites[slot];
					spawned.x = posX + 19200;
				}
				scriptSprites[slot].y = posY;
				// Kinds 63 and 64 get flag 0x4000000, and subState 2 when player.attrs[5] is 8,
				// otherwise subState 1.
				if (kind == 63 || kind == 64) {
					final Sprite2 spawned2 = scriptSprites[slot];
					spawned2.flags |= 0x4000000;
					if (player.attrs[5] == 8) {
						final Sprite2 spawned3 = scriptSprites[slot];
						spawned3.subState = 2;
						break;
					}
					final Sprite2 spawned4 = scriptSprites[slot];
					spawned4.subState = 1;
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
				final Sprite2 target = scriptSprites[slot];
				target.flags |= mask;
				break;
			}
			case 24: {
				int slot = loadBuffer[scriptPc++] & 0xFF;
				int mask = readInt(loadBuffer, scriptPc);
				scriptPc += 4;
				final Sprite2 target = scriptSprites[slot];
				target.flags &= ~mask;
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
					scriptSprites[slot].targetMode = 0;
					break;
				}
				scriptSprites[slot].targetX = waypointX;
				scriptSprites[slot].targetY = waypointY;
				scriptSprites[slot].targetMode = -1;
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
				scriptSprites[slot].endAction();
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
				scriptSprites[slot].x = posX << 8;
				scriptSprites[slot].y = posY << 8;
				break;
			}
			case 33: {
				int slot = loadBuffer[scriptPc++] & 0xFF;
				int palette = loadBuffer[scriptPc++] & 0xFF;
				// The palette is set on the sheet object, so anything drawn with that sheet uses
				// it.
				scriptSprites[slot].sheet.paletteIndex = palette;
				break;
			}
			case 41: {
				// wait until the sprite's animation ends
				int slot = loadBuffer[scriptPc++] & 0xFF;
				if (!scriptSprites[slot].isAnimationDone()) {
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
}
