/*
 * Drives a Canvas-based game's screen state, its staged loading sequence and its level teardown,
 * all through static fields shared by every method. runIntroStep advances introFrame by one step
 * per call: it fills fontTable from the packs /s1 to /s6d, allocates the actor arrays and the
 * player, loads the level and tiles, resets counters, and at step 156 hands over to screenState
 * 42. resetState and unloadLevel both clear shared counters and call clearSpawnGroups, which in
 * turn ends with resetCursor. Resource reads follow the order openResource, readResource,
 * releaseResource, closeResource, and each pack is read while it is the open one.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every method here reads and writes the same fields, whichever instance
 * the Canvas is.
 */
public final class SoundBank extends Canvas implements Runnable {
	public static String version = "x.x.x";
	public static int screenState;
	public static int nextScreenState;
	public static int stateArg;
	public static int introFrame = 0;
	public static int fadeDelay = 0;
	public static int scrollOffset = 0;
	public static int keyTimer;
	public static boolean loaded = false;
	public static Sprite background2;
	public static Sprite buttonSprite;
	public static Sprite baseLayer;
	public static Sprite[] fontTable;
	public static boolean[] bankLoaded;
	public static Sprite buttonSprite2;
	public static int menuOffset = 0;
	public static Sprite[] hudSprites;
	public static Sprite2 creditsButton;
	public static Sprite2 extraSprite;
	public static Sprite2 actorA;
	public static Sprite2 actorB;
	public static Sprite2 camera;
	public static Sprite2 player;
	public static Sprite2 focusTarget;
	/**
	 * Cleared to 0 by resetState.
	 */
	private static int stepCounter;
	public static int fadeFrameDelay;
	public static int stepSize;
	public static boolean inputLocked;
	public static boolean isDirty;
	public static int redrawFlag;
	public static int dirtyFlags;
	public static int[] colorTable;
	public static Graphics screenGraphics;
	public static int dragX;
	/**
	 * Set false by resetState along with the dirty bits, so the background is treated as not yet
	 * drawn.
	 */
	private static boolean backgroundDrawn;
	public static int dragY;
	public static int levelIndex;
	public static int currentLevel;
	public static int frame;
	public static int actionTimer;
	public static int ammo;
	public static boolean needsRefresh;
	public static int cameraX;
	public static int bonusEnemyCount;
	public static int hitsLanded;
	public static int deathCount;
	public static int comboCount;
	public static int completionCount;
	public static int fadeLevel;
	public static int levelScore;
	public static int animStep;
	public static int animStep2;
	public static byte drawMapIndex;
	public static int itemsCollected;
	public static int bonus;
	public static int countB;
	public static int coinCount2;
	public static int ammo2;
	public static int[] tileIds;
	public static int[] stateFlagsTable;
	public static Sprite diceSprite;
	public static int currentLine;
	public static int animCount;
	public static int exitX;
	public static int levelMarker;
	public static int cursorRow;
	public static int cursorCol;
	public static int cameraMode;
	public static int gateCount;
	public static int hudMode;
	public static int animationStep;
	public static int animTimer;
	public static boolean inGameActive;
	public static int elapsedTicks;
	public static int checkpointIndex;
	public static Sprite2 currentActor;
	public static Sprite2 nextActor;
	public static Sprite2[] actorGroupA;
	public static int spawnGroup0Size;
	public static Sprite2[] actorGroupB;
	public static int spawnGroup1Size;
	public static Sprite2[] actorGroupC;
	public static int allCount;
	public static Sprite2[] effects;
	public static int effectCount;
	public static Sprite2[] actorGroupE;
	public static int bigCount;
	public static Sprite2[] actorGroupF;
	public static Sprite2[] actorGroupG;
	public static int particleCount;
	public static Sprite2[] actorGroupH;
	public static int spawnGroup7Size;
	public static Sprite2[] actorGroupI;
	public static int spawnGroup8Size;
	public static Sprite2[] actorGroupJ;
	public static int spawnGroup9Size;
	public static Sprite2[] actorGroupK;
	public static int effectCount2;
	public static Sprite2[] actorGroupL;
	public static int spawnGroup11Size;
	public static Sprite2[] actorGroupM;
	public static int spawnGroup12Size;
	public static Sprite2[] actorGroupN;
	public static int spawnGroup13Size;
	public static Sprite2[] actorGroupO;
	public static int spawnGroup14Size;
	public static Sprite2[] actorGroupP;
	public static int spawnGroup15Size;
	public static Sprite2[] actorGroupQ;
	public static int spawnGroup16Size;
	public static Sprite2[] actorGroupR;
	public static int slotIndex;
	public static Sprite2[] actorGroupS;
	public static int menuSlot;
	public static Sprite2[] objectsType106;
	public static int spawnGroup19Size;
	public static Sprite2[] actorGroupU;
	public static int spawnGroup20Size;
	public static Sprite2[] actorGroupV;
	public static int spawnGroup21Size;
	public static int[] layerWidths;
	public static int[] tileHeights;
	public static int[] layerFlags;
	public static short[][] layerTileMaps;
	public static byte[][] layerAttrMaps;
	public static byte[] paletteData;
	public static byte[][] pageData;
	public static short[] collisionMap;
	public static byte[] frameBytes;
	public static short[] entityMap;
	public static byte[] frame2Bytes;
	public static Image[] images;
	public static Image[] imageCache;
	public static int loadedLevel;
	public static int[] frameOffsets;
	public static int[] frameSizes;
	public static String[] resourceNames;
	public static int frameCount2;
	public static int cachedLevel;
	public static int[] stateBuffer;
	public static byte[] objectData;
	public static byte[] loadBuffer;
	public static boolean pointerActive;
	public static boolean pointerMoved;
	public static Sprite2 dialogA;
	public static Sprite2 dialogB;
	public static Sprite2 dialogC;
	public static Sprite2 dialogD;
	public static int selectedIndex;
	public static int pendingY;
	public static int pendingX;
	public static int pendingCount;
	public static boolean popupVisible;
	public static boolean popupPending;
	public static int lastHighlight;
	public static int lastAction2;
	public static int dragStartX;
	public static int dragStartY;
	public static int viewX;
	public static int viewY;
	public static int pointerState;

	/**
	 * The mode is a bit mask: bit 1 clears level state, spawn groups and elapsedTicks; bit 2
	 * zeroes the run counters and reloads objects; bit 4 locks input, sets screenState 16 and
	 * restarts music. For example, runIntroStep passes 3, which sets bits 1 and 2 and so leaves
	 * the screen state and sound alone.
	 */
	private static void resetState(int mode) {
		backgroundDrawn = false;
		// Marks both dirty bits 1 and 2, so two separate redraw paths see the reset.
		dirtyFlags |= 1;
		dirtyFlags |= 2;
		stepCounter = 0;
		drawMapIndex = 0;
		gateCount = 0;
		hudMode = 0;
		pendingX = 0;
		pendingY = 0;
		pendingCount = 0;
		popupPending = false;
		currentActor = null;
		nextActor = null;
		if ((mode & 1) != 0) {
			resetLevelState();
			clearSpawnGroups();
			elapsedTicks = 0;
		}
		if ((mode & 2) != 0) {
			actionTimer = 0;
			ammo = 0;
			bonusEnemyCount = 0;
			frame = 0;
			cameraX = 0;
			needsRefresh = true;
			fadeLevel = 0;
			deathCount = 0;
			hitsLanded = 0;
			comboCount = 0;
			itemsCollected = 0;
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
				playSound(Sprite2.useAltPlayer() ? 1 : 2);
			}
		}
		// This check runs for every mode, so re-entering level 0 with stateBuffer[0] still 0
		// always jumps to script 1.
		if (levelIndex == 0 && stateBuffer[0] == 0) {
			jumpScript(1);
		}
		player.vars[40] = 0;
		if (player.linked != null) {
			player.linked = null;
		}
		// Tested for exact equality, so mode 255 runs resetAll but not resetForLevel, even though
		// 255 contains bit 4.
		if (mode == 255) {
			player.resetAll();
		}
		if (mode == 4) {
			player.resetForLevel();
		}
		inputLocked = false;
		isDirty = false;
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
		if (camera != null) {
			camera.offsetX = 0;
			camera.offsetY = 0;
		}
		viewX = 0;
		viewY = 0;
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
		if (cachedLevel != levelIndex) {
			resetLevelState();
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
		if (actorGroupC != null) {
			for (int i = 0; i < 100; i++) {
				actorGroupC[i] = null;
			}
		}
		allCount = 0;
		// This group is cleared only up to particleCount, so the loop has to run before that
		// counter is zeroed below it.
		if (actorGroupG != null) {
			for (int i = 0; i < particleCount; i++) {
				actorGroupG[i] = null;
			}
		}
		particleCount = 0;
		if (actorGroupH != null) {
			for (int i = 0; i < 10; i++) {
				actorGroupH[i] = null;
			}
		}
		spawnGroup7Size = 0;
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
		fadeFrameDelay = 0;
		animTimer = -1;
		stepSize = 1;
		cursorCol = 0;
		cameraMode = 0;
		cursorRow = -1;
		lastAction2 = -1;
		lastHighlight = -1;
		dragStartY = -1;
		dragStartX = -1;
		pointerActive = false;
		isDirty = false;
		pointerMoved = false;
		dialogA = null;
		dialogB = null;
		dialogC = null;
		dialogD = null;
		selectedIndex = -1;
		animationStep = -1;
		popupVisible = false;
		popupPending = false;
		pointerState = 0;
		inGameActive = true;
		focusTarget = null;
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
		if (introFrame == 1) {
			stopSound();
			Sprite2.currentSet = Sprite2.initialSet;
		}
		drawScreen(false, introFrame);
		drawStoryText();

		// Progress frame for background2: up to step 78 it is 9*f/312, so it rises 0 to 2; from 79
		// to 156 it is 9*(2f-156)/156+2, for example 2 at step 79, 6 at 117 and 10 at 155. Any
		// larger step falls back to 9.
		int alpha = 9;

		if (introFrame <= 78) {
			alpha = 9 * introFrame / 312;
		} else if (introFrame <= 156) {
			alpha = 9 * (introFrame * 2 - 156) / 156;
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

		introFrame++;

		// Each branch matches one step value or one disjoint range, so the order of the chain
		// doesn't change which step runs.
		if (introFrame == 2) {
			unloadResources(true);
		} else if (introFrame == 155) {
			System.gc();
			loadStages(false);
		} else if (introFrame == 3) {
			System.gc();
			// The 70-slot table and its flags are allocated once and kept across later loads,
			// which the 0x200 rule below relies on.
			if (fontTable == null) {
				fontTable = new Sprite[70];
				bankLoaded = new boolean[70];
			}

			loadLibraryElements();
			openResource("/s1", false);
		} else if (introFrame >= 4 && introFrame <= 12) {
			// Steps 4 to 12 map to slots 0 to 8 and entries 0 to 8 of /s1; a slot is loaded only
			// when its flag word has the bit for levelIndex, and is cleared otherwise.
			int slot = introFrame - 4;
			int resource = introFrame - 4;

			if ((stateFlagsTable[slot] & 1 << levelIndex) != 0) {
				System.gc();
				fontTable[slot] = new Sprite();
				fontTable[slot].load(readResource(resource, false), 0);
				releaseResource(resource);
			} else {
				fontTable[slot] = null;
			}
		} else if (introFrame == 13) {
			closeResource();
			System.gc();
			openResource("/s2", false);
		} else if (introFrame >= 14 && introFrame <= 45) {
			// Steps 14 to 45 map to slots 9 to 40 and entries 0 to 31 of /s2. With flag 0x200 and
			// the level bit both set, the slot is left as it is; otherwise it is loaded only when
			// empty and needed for this level, and cleared in every other case.
			int slot = introFrame - 4 - 1;
			int resource = introFrame - 14;

			if ((stateFlagsTable[slot] & 0x200) != 0 && (stateFlagsTable[slot] & 1 << levelIndex) != 0) {
			} else if (fontTable[slot] == null && (stateFlagsTable[slot] & 1 << levelIndex) != 0) {
				System.gc();
				fontTable[slot] = new Sprite();
				fontTable[slot].load(readResource(resource, false), 0);
				releaseResource(resource);
			} else {
				fontTable[slot] = null;
			}
		} else if (introFrame == 46) {
			closeResource();
			System.gc();
			openResource("/s3", false);
		} else if (introFrame >= 47 && introFrame <= 57) {
			// Steps 47 to 57 map to slots 41 to 51 and entries 0 to 10 of /s3, under the same
			// keep, load or clear rule.
			int slot = introFrame - 4 - 2;
			int resource = introFrame - 47;

			if ((stateFlagsTable[slot] & 0x200) != 0 && (stateFlagsTable[slot] & 1 << levelIndex) != 0) {
			} else if (fontTable[slot] == null && (stateFlagsTable[slot] & 1 << levelIndex) != 0) {
				System.gc();
				fontTable[slot] = new Sprite();
				fontTable[slot].load(readResource(resource, false), 0);
				releaseResource(resource);
			} else {
				fontTable[slot] = null;
			}
		} else if (introFrame == 58) {
			closeResource();
			System.gc();
			openResource("/s4", false);
		} else if (introFrame >= 59 && introFrame <= 64) {
			// Steps 59 to 64 map to slots 52 to 57 and entries 0 to 5 of /s4.
			int slot = introFrame - 4 - 3;
			int resource = introFrame - 59;

			if ((stateFlagsTable[slot] & 0x200) != 0 && (stateFlagsTable[slot] & 1 << levelIndex) != 0) {
			} else if (fontTable[slot] == null && (stateFlagsTable[slot] & 1 << levelIndex) != 0) {
				System.gc();
				fontTable[slot] = new Sprite();
				fontTable[slot].load(readResource(resource, false), 0);
				releaseResource(resource);
			} else {
				fontTable[slot] = null;
			}
		} else if (introFrame == 65) {
			closeResource();
			System.gc();
			openResource("/s5", false);
		} else if (introFrame >= 66 && introFrame <= 70) {
			// Steps 66 to 70 map to slots 58 to 62 and entries 0 to 4 of /s5. Slot 58 is excluded
			// from the 0x200 keep rule, so an existing sprite there is cleared rather than kept.
			int slot = introFrame - 4 - 4;
			int resource = introFrame - 66;

			if (slot != 58 && (stateFlagsTable[slot] & 0x200) != 0 && (stateFlagsTable[slot] & 1 << levelIndex) != 0) {
			} else if (fontTable[slot] == null && (stateFlagsTable[slot] & 1 << levelIndex) != 0) {
				System.gc();
				fontTable[slot] = new Sprite();
				fontTable[slot].load(readResource(resource, false), 0);
				releaseResource(resource);
			} else {
				fontTable[slot] = null;
			}
		} else if (introFrame == 71) {
			closeResource();
			System.gc();
		} else if (introFrame >= 72 && introFrame <= 78) {
			// Steps 72 to 78 map to slots 63 to 69 and entries 0 to 6. Slots 63, 64, 67 and 68
			// each open their own pack first; the other slots read from whichever pack was opened
			// last.
			int slot = introFrame - 4 - 5;
			int resource = introFrame - 72;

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
				fontTable[slot] = new Sprite();
				fontTable[slot].load(readResource(resource, false), 0);
				releaseResource(resource);
			} else {
				fontTable[slot] = null;
			}
		} else if (introFrame == 79) {
			// Step 79 adds extra parts to the sprites in slots 63 (entries 7 to 10 as parts 0 to
			// 3) and 68 (entry 17 as part 0), but only when those slots were loaded.
			openResource("/s6d", false);

			if (fontTable[63] != null) {
				for (int i = 0; i < 4; i++) {
					fontTable[63].loadPart(i, readResource(7 + i, false));
					releaseResource(7 + i);
					System.gc();
				}
			}

			if (fontTable[68] != null) {
				for (int i = 0; i < 1; i++) {
					fontTable[68].loadPart(i, readResource(17 + i, false));
					releaseResource(17 + i);
					System.gc();
				}
			}

			closeResource();
			loadObjectTable();
		} else if (introFrame >= 85 && introFrame <= 154) {
			// Steps 85 to 154 map to slots 0 to 69. Only the listed slots build their cache and
			// then free their raw data; every other slot keeps its raw data.
			int slot = introFrame - 85;

			if (fontTable[slot] != null) {
				if (slot == 63 || slot == 64) {
					fontTable[slot].buildCache(0, 0, -1, -1);
					fontTable[slot].freeData();
					System.gc();
				} else if (slot == 67 || slot == 68) {
					fontTable[slot].buildCache(0, 0, -1, -1);
					fontTable[slot].freeData();
				} else if (slot == 0 || slot == 52) {
					fontTable[slot].buildCache(0, 0, -1, -1);
					fontTable[slot].freeData();
				} else if (slot == 8 || slot == 36) {
					fontTable[slot].buildCache(0, 0, -1, -1);
					fontTable[slot].freeData();
				} else if (slot == 23) {
					fontTable[slot].buildCache(0, 0, -1, -1);
					fontTable[slot].freeData();
				} else if (slot == 3) {
					fontTable[slot].buildCache(0, 0, -1, -1);
					fontTable[slot].freeData();
				} else if (slot == 6 || slot == 16) {
					fontTable[slot].buildCache(0, 0, -1, -1);
					fontTable[slot].freeData();
				} else if (slot == 4) {
					fontTable[slot].buildCache(0, 0, -1, -1);
					fontTable[slot].freeData();
				} else if (slot == 66) {
					// For slot 66 the first argument to buildCache depends on the level: level 3
					// uses 0, levels 4, 6 and 8 use 1, and levels 5 and 7 use both. Any other
					// level builds no cache, yet the data is still freed.
					switch (levelIndex) {
					case 3: {
						fontTable[slot].buildCache(0, 0, -1, -1);
						break;
					}
					case 4:
					case 6:
					case 8: {
						fontTable[slot].buildCache(1, 0, -1, -1);
						break;
					}
					case 5:
					case 7: {
						fontTable[slot].buildCache(0, 0, -1, -1);
						fontTable[slot].buildCache(1, 0, -1, -1);
						break;
					}
					default:
						break;
					}
					fontTable[slot].freeData();
				}
			}
		} else if (introFrame == 80) {
			// Step 80 runs before the cache steps 85 to 154, so the player takes its sprite
			// reference from slot 63 or 64 before that slot's cache is built at step 148 or 149.
			paletteData = pageData[currentLevel - 0];
			actorGroupA = new Sprite2[48];
			actorGroupB = new Sprite2[48];
			actorGroupC = new Sprite2[100];
			actorGroupG = new Sprite2[20];
			actorGroupH = new Sprite2[10];
			actorGroupI = new Sprite2[64];
			actorGroupJ = new Sprite2[75];
			effects = new Sprite2[50];
			actorGroupE = new Sprite2[16];
			actorGroupK = new Sprite2[32];
			actorGroupL = new Sprite2[40];
			actorGroupN = new Sprite2[5];
			actorGroupO = new Sprite2[8];
			actorGroupP = new Sprite2[8];
			actorGroupQ = new Sprite2[4];
			checkpointIndex = -1;
			actorGroupR = new Sprite2[8];
			actorGroupS = new Sprite2[2];
			actorGroupM = new Sprite2[1];
			objectsType106 = new Sprite2[30];
			actorGroupU = new Sprite2[1];
			actorGroupV = new Sprite2[16];
			camera = new Sprite2();
			Sprite2.cameraActor = camera;

			if (Sprite2.useAltPlayer()) {
				player = new Sprite2(18954, 64, 0, 0, null);
				player.sprite = fontTable[64];
				player.altSkin = true;
			} else {
				player = new Sprite2(18954, 63, 0, 0, null);
				player.sprite = fontTable[63];
				player.altSkin = false;
			}

			Sprite2.playerActor = player;

			if (Sprite2.targetActor != null) {
				Sprite2.targetActor = null;
			}

			System.gc();
		} else if (introFrame == 81) {
			// Steps 81 to 84 load the level, then the tiles, then reset with mode 3 and sync the
			// record store, and only then draw the layers. Step 83 therefore runs before 84, even
			// though it is written after it.
			loadLevel(levelIndex);
			System.gc();
		} else if (introFrame == 82) {
			loadTiles();
			System.gc();
		} else if (introFrame == 84) {
			drawLayers();
		} else if (introFrame == 83) {
			resetState(3);
			syncRecordStore(true);
			System.gc();
		} else if (introFrame == 156) {
			// Step 155 has already loaded the stages, so step 156 only rewinds introFrame to 0 and
			// switches to screen 42.
			introFrame = 0;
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
			openResource(new StringBuffer().append("/t").append(tileIds[i]).toString(), false);
			hudSprites[i] = new Sprite();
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
				hudSprites[i].freeData();
			}
			System.gc();
		} catch (Exception e) {
			System.out.println("CacheTyles()");
			e.printStackTrace();
		}
	}

}
