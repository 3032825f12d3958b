/*
 * Keeps the game's shared state in static fields and loads a level in small steps, one per call,
 * so the loading screen keeps redrawing. advanceLoadStep is called repeatedly and uses stepCounter
 * to choose its work: it frees old assets, loads sprite sheets from a series of libraries
 * according to per-sheet flag bits, allocates the actor pools, decodes the layout tables and
 * builds image caches, then switches screenId to 42 at step 156. releaseResources, clearActorPools
 * and resetState undo this by dropping tables, emptying the pools and restoring default counters.
 * Every read goes through openLib, readLibBlock and closeLib, so each block read must happen while
 * the matching library is open.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoundState extends Canvas
  implements Runnable
{
  public static String version = "x.x.x";

  public static int screenId;

  public static int frameCount2;

  public static int previousState;

  /**
   * Drives advanceLoadStep: the value is tested before and after that method increments it, and it
   * is set back to 0 once step 156 completes.
   */
  public static int stepCounter = 0;

  public static int holdTicks = 0;

  public static int flashTicks = 0;

  public static int levelIndex2;

  public static boolean busy = false;

  public static Sprite menuFont;

  public static Sprite iconFont;

  public static Sprite cursorItem;

  /**
   * Holds 70 entries, allocated once at load step 3 and reused on later loads; a null entry means
   * the sheet is not loaded.
   */
  public static Sprite[] spriteSheets;

  public static boolean[] spriteLoaded;

  public static Sprite backgroundSprite;

  public static int cameraY = 0;

  public static Sprite[] buttonSprites;

  public static Sprite2 arrowSpriteC;

  public static Sprite2 extraSprite;

  public static Sprite2 buttonW;

  public static Sprite2 activeActor;

  public static Sprite2 buttonY;

  public static Sprite2 playerActor;

  public static Sprite2 bossActor;

  public static int battleResult;

  public static int scale;

  public static boolean paused2;

  public static int pendingAction2;

  public static int[] highScores;

  public static Graphics screenGraphics;

  public static int gridColumns;

  public static int cursorBlink;

  public static int cursorIndex;

  public static int lastIndex;

  public static int bonusCount;

  public static int lastFrameTime;

  public static int bonusCount2;

  public static int lastTouchY;

  public static int frameDelay;

  public static int keyFlagD;

  public static int coins;

  public static int animStep;

  public static int animTarget2;

  public static int animOffset;

  public static int[] tileIds;

  public static int[] stageTrack;

  /**
   * Bitmask per sheet: bit cursorIndex marks a sheet needed for the current layout, and bit 0x200
   * lets an already-loaded sheet stay in place during a reload.
   */
  public static int[] spriteFlags;

  public static Sprite helpSprite;

  public static int animOffset2;

  public static int charPos;

  public static int counterD;

  public static int borderWidth;

  public static int counterF;

  public static int animTick;

  public static int counterK;

  public static boolean needsRedraw;

  public static int counterL;

  public static int focusedObject;

  public static Sprite2[] actorSlotsA;

  public static int actorSlotsACount;

  public static Sprite2[] actorSlotsB;

  public static int actorSlotsBCount;

  public static Sprite2[] actorSlotsC;

  public static int actorSlotsCCount;

  public static Sprite2[] activeUnits;

  public static int activeUnitCount;

  public static Sprite2[] actorSlotsE;

  public static int actorSlotsECount;

  public static Sprite2[] actorSlotsF;

  public static Sprite2[] actorSlotsG;

  public static int actorSlotsGCount;

  public static Sprite2[] actorSlotsH;

  public static int actorSlotsHCount;

  public static Sprite2[] actorSlotsI;

  public static int actorSlotsICount;

  public static Sprite2[] actorSlotsJ;

  public static int actorSlotsJCount;

  public static Sprite2[] actorSlotsK;

  public static int actorSlotsKCount;

  public static Sprite2[] actorSlotsL;

  public static int actorSlotsLCount;

  public static Sprite2[] actorSlotsM;

  public static int actorSlotsMCount;

  public static Sprite2[] actorSlotsN;

  public static int actorSlotsNCount;

  public static Sprite2[] actorSlotsO;

  public static int actorSlotsOCount;

  public static Sprite2[] actorSlotsP;

  public static int actorSlotsPCount;

  public static Sprite2[] actorSlotsQ;

  public static int actorSlotsQCount;

  public static Sprite2[] actorSlotsR;

  public static int actorSlotsRCount;

  public static Sprite2[] actorSlotsS;

  public static int actorSlotsSCount;

  public static Sprite2[] actorSlotsT;

  public static int actorSlotsTCount;

  public static Sprite2[] actorSlotsU;

  public static int actorSlotsUCount;

  public static Sprite2[] actorSlotsV;

  public static int actorSlotsVCount;

  public static int[] mapOffsetX;

  public static int[] heights;

  public static int[] areas;

  public static short[][] convTables;

  public static byte[][] convData;

  public static byte[] stageData;

  public static byte[][] imageBlobs;

  public static int layer2Width;

  public static int layer2Height;

  public static int layer2TileIndex;

  public static int layer1Width;

  public static int layer1Height;

  public static int layer1TileIndex;

  public static short[] tableA;

  public static byte[] indexA;

  public static byte[] indexB;

  public static short[] tableB;

  public static byte[] indexC;

  public static byte[] indexD;

  public static Image[] imagesA;

  public static Image[] imagesB;

  /**
   * Holds -1 when no layout is loaded; loadLayout sets it and releaseResources sets it back to -1.
   */
  public static int layoutIndex;

  /**
   * frameStarts, frameSteps and framePaths are indexed in parallel by the result of
   * findFrameIndex, with frameCount entries in use.
   */
  public static int[] frameStarts;

  public static int[] frameSteps;

  public static String[] framePaths;

  public static int frameCount;

  public static int hoverIndex;

  public static byte[] levelData;

  public static byte[] spriteDataB;

  public static boolean inCutscene;

  public static boolean loadingDone;

  public static Sprite2 messageA;

  public static Sprite2 hoverTower;

  public static Sprite2 messageC;

  public static Sprite2 messageD;

  public static int highlightId;

  public static boolean interactive;

  public static boolean animating;

  public static int lastCameraX;

  public static int lastCameraY;

  public static int playerCellY;

  public static int playerCellX;

  public static int cameraTargetX;

  public static int cameraTargetY;

  public static int resetToken;

  /**
   * Drops the per-level tables so the collector can reclaim them, then empties the actor pools
   * through clearActorPools, which ends by calling resetState.
   */
  private static void releaseResources()
  {
    // buttonY is first created at load step 80, so it can still be null when this runs before any
    // level has loaded.
    if (buttonY != null) {
      buttonY.offsetX = 0;
      buttonY.offsetY = 0;
    }
    cameraTargetX = 0;
    cameraTargetY = 0;
    tableA = null;
    indexA = null;
    imagesA = null;
    tableB = null;
    indexC = null;
    imagesB = null;
    spriteDataB = null;
    levelData = null;
    unloadStrings(3);

    layoutIndex = -1;

    // resetLevelState runs only when hoverIndex differs from cursorIndex.
    if (hoverIndex != cursorIndex) {
      resetLevelState();
    }

    System.gc();
    clearActorPools();

    // counterL keeps its value only while screenId is 37.
    if (screenId != 37)
      counterL = 0;
  }

  /**
   * Nulls every slot of each pool and zeroes its count, but keeps the arrays themselves. Each loop
   * bound matches the capacity that load step 80 allocates for that pool.
   */
  private static void clearActorPools()
  {
    if (actorSlotsA != null) {
      for (int i = 0; i < 48; i++) {
        actorSlotsA[i] = null;
      }
    }
    actorSlotsACount = 0;

    if (actorSlotsB != null) {
      for (int j = 0; j < 48; j++) {
        actorSlotsB[j] = null;
      }
    }
    actorSlotsBCount = 0;

    if (actorSlotsC != null) {
      for (int k = 0; k < 100; k++) {
        actorSlotsC[k] = null;
      }
    }
    actorSlotsCCount = 0;

    // Unlike the other pools, this one is cleared only up to its current count and not over its
    // full capacity of 20.
    if (actorSlotsG != null) {
      for (int i = 0; i < actorSlotsGCount; i++) {
        actorSlotsG[i] = null;
      }
    }
    actorSlotsGCount = 0;

    if (actorSlotsH != null) {
      for (int i = 0; i < 10; i++) {
        actorSlotsH[i] = null;
      }
    }
    actorSlotsHCount = 0;

    if (actorSlotsI != null) {
      for (int i = 0; i < 64; i++) {
        actorSlotsI[i] = null;
      }
    }
    actorSlotsICount = 0;

    if (actorSlotsJ != null) {
      for (int i = 0; i < 75; i++) {
        actorSlotsJ[i] = null;
      }
    }
    actorSlotsJCount = 0;

    if (actorSlotsK != null) {
      for (int i = 0; i < 32; i++) {
        actorSlotsK[i] = null;
      }
    }
    actorSlotsKCount = 0;

    if (actorSlotsL != null) {
      for (int i = 0; i < 40; i++) {
        actorSlotsL[i] = null;
      }
    }
    actorSlotsLCount = 0;

    if (actorSlotsM != null) {
      for (int i = 0; i < 1; i++) {
        actorSlotsM[i] = null;
      }
    }
    actorSlotsMCount = 0;

    if (actorSlotsN != null) {
      for (int i = 0; i < 5; i++) {
        actorSlotsN[i] = null;
      }
    }
    actorSlotsNCount = 0;

    if (actorSlotsO != null) {
      for (int i = 0; i < 8; i++) {
        actorSlotsO[i] = null;
      }
    }
    actorSlotsOCount = 0;

    if (actorSlotsP != null) {
      for (int i = 0; i < 8; i++) {
        actorSlotsP[i] = null;
      }
    }
    actorSlotsPCount = 0;

    if (actorSlotsQ != null) {
      for (int i = 0; i < 4; i++) {
        actorSlotsQ[i] = null;
      }
    }
    actorSlotsQCount = 0;

    if (actorSlotsR != null) {
      for (int i = 0; i < 8; i++) {
        actorSlotsR[i] = null;
      }
    }
    actorSlotsRCount = 0;

    if (actorSlotsS != null) {
      for (int i = 0; i < 2; i++) {
        actorSlotsS[i] = null;
      }
    }
    actorSlotsSCount = 0;

    if (actorSlotsT != null) {
      for (int i = 0; i < 30; i++) {
        actorSlotsT[i] = null;
      }
    }
    actorSlotsTCount = 0;

    if (actorSlotsU != null) {
      for (int i = 0; i < 1; i++) {
        actorSlotsU[i] = null;
      }
    }
    actorSlotsUCount = 0;

    if (actorSlotsV != null) {
      for (int i = 0; i < 16; i++) {
        actorSlotsV[i] = null;
      }
    }
    actorSlotsVCount = 0;

    if (activeUnits != null) {
      for (int i = 0; i < 50; i++) {
        activeUnits[i] = null;
      }
    }
    activeUnitCount = 0;

    if (actorSlotsE != null) {
      for (int i = 0; i < 16; i++) {
        actorSlotsE[i] = null;
      }
    }
    actorSlotsECount = 0;

    // This pool has no count field, so only its slots are cleared.
    if (actorSlotsF != null) {
      for (int i = 0; i < 20; i++) {
        actorSlotsF[i] = null;
      }
    }
    resetState();
  }

  /**
   * Restores the counters and flags a freshly loaded level starts with. Several positions and ids
   * are set to -1 rather than 0, and the message and boss references are dropped so the collector
   * can free them.
   */
  private static void resetState()
  {
    battleResult = 0;
    counterK = -1;

    scale = 1;
    borderWidth = 0;

    counterF = 0;

    counterD = -1;
    lastCameraY = -1;
    lastCameraX = -1;
    playerCellX = -1;
    playerCellY = -1;

    inCutscene = false;
    paused2 = false;

    loadingDone = false;
    messageA = null;
    hoverTower = null;
    messageC = null;
    messageD = null;

    highlightId = -1;
    animTick = -1;
    interactive = false;
    animating = false;

    resetToken = 0;
    needsRedraw = true;

    bossActor = null;
    System.gc();
  }

  /**
   * Takes the sprite's position inside its group of nine (spriteId % 9) and returns the last frame
   * index whose frameStarts entry does not exceed it. Because the scan begins at 1, index 0 is the
   * result whenever frameStarts[1] already exceeds that position. If no later entry does, the
   * result is frameCount - 1. Example: frameStarts {0,3,6}, frameCount 3, spriteId 22 gives
   * position 4; 3 is not greater than 4 but 6 is, so the result is 1.
   */
  private static int findFrameIndex(int spriteId)
  {
    int indexMod = spriteId % 9;
    System.out.println(new StringBuffer().append("============================================spriteID:").append(spriteId).toString());
    System.out.println(new StringBuffer().append("============================================index_mod:").append(indexMod).toString());
    for (int i = 1; i < frameCount; i++) {
      if (frameStarts[i] > indexMod) {
        System.out.println(new StringBuffer().append("============================================i - 1:").append(i - 1).toString());
        return i - 1;
      }
    }
    return frameCount - 1;
  }

  /**
   * Opens the library chosen by findFrameIndex and reads the block at (spriteId % 9 -
   * frameStarts[f]) + (spriteId / 9) * frameSteps[f], leaving the library open for the caller to
   * close. Example: with f = 1, frameStarts[1] = 3 and frameSteps[1] = 3, spriteId 22 reads block
   * 4 - 3 + 2 * 3 = 7.
   */
  private static byte[] loadFrameData(int spriteId, boolean keep)
  {
    int frameIndex = findFrameIndex(spriteId);
    openLib(framePaths[frameIndex], false);

    return readLibBlock(spriteId % 9 - frameStarts[frameIndex] + spriteId / 9 * frameSteps[frameIndex], keep);
  }

  // Loads one resource per call while drawing the progress bar; step 156 finishes loading.
  private static void advanceLoadStep()
  {
    // This runs before the increment, so it happens on the call made while stepCounter is still 1.
    if (stepCounter == 1) {
      stopSound();
      Sprite2.currentSetting = Sprite2.defaultSetting;
    }

    renderFrame(false, stepCounter);
    drawCurrentText();

    // Steps 0 to 78 map to frames 0 to 2, since 9 * 78 / 312 = 2. Steps 79 to 156 rise from frame
    // 2 to frame 11. For example, step 117 gives 9 * (234 - 156) / 156 = 4, plus 2, which is frame
    // 6.
    int progress = 9;
    if (stepCounter <= 78) {
      progress = 9 * stepCounter / 312;
    }
    else if (stepCounter <= 156) {
      progress = 9 * ((stepCounter << 1) - 156) / 156;
      progress += 2;
    }

    menuFont.drawFrame(screenGraphics, progress, 88, 185, 0, 0, 0);
    // A pending action uses up this call without advancing, so the same step is drawn again on the
    // next call.
    if (pendingAction2 != 0) {
      pendingAction2 = 0;
      return;
    }

    // The counter is incremented before the step is dispatched, so the work chosen below belongs
    // to the new value. The first step that does work is step 2.
    stepCounter += 1;

    if (stepCounter == 2) {
      unloadGameAssets(true);
    }
    else
    {
      int sheet;
      if (stepCounter == 155) {
        System.gc();
        loadSounds(false);
      }
      else if (stepCounter == 3) {
        System.gc();
        // These arrays are allocated only once and are kept across later loads.
        if (spriteSheets == null) {
          spriteSheets = new Sprite[70];
          spriteLoaded = new boolean[70];
        }

        loadAllSprites();
        openLib("/s1", false);
      } else if ((stepCounter >= 4) && (stepCounter <= 12)) {
        // Steps 4 to 12 load sheets 0 to 8 from blocks 0 to 8 of /s1. A sheet is loaded only if
        // its flag has bit cursorIndex set; for example, cursorIndex 2 tests the value 4. Every
        // other sheet in this range is nulled.
        sheet = stepCounter - 4;
        int resource = stepCounter - 4;
        if ((spriteFlags[sheet] & 1 << cursorIndex) != 0) {
          System.gc();
          spriteSheets[sheet] = new Sprite();
          spriteSheets[sheet].load(readLibBlock(resource, false), 0);
          clearLibBlock(resource);
        }
        else {
          spriteSheets[sheet] = null;
        }
      }
      else if (stepCounter == 13) {
        closeLib();
        System.gc();
        openLib("/s2", false);
      } else if ((stepCounter >= 14) && (stepCounter <= 45)) {
        // Steps 14 to 45 cover sheets 9 to 40, using blocks 0 to 31 of /s2. A sheet whose flags
        // have both 0x200 and the layout bit set is left untouched. Any other sheet is loaded only
        // when its slot is empty and its layout bit is set; in every other case it is nulled.
        sheet = stepCounter - 4 - 1;
        int resource = stepCounter - 14;
        if ((spriteFlags[sheet] & 0x200) == 0 || (spriteFlags[sheet] & 1 << cursorIndex) == 0)
        {
          if ((spriteSheets[sheet] != null) || ((spriteFlags[sheet] & 1 << cursorIndex) == 0))
          {
            spriteSheets[sheet] = null;
          } else {
            System.gc();
            spriteSheets[sheet] = new Sprite();
            spriteSheets[sheet].load(readLibBlock(resource, false), 0);
            clearLibBlock(resource);
          }
        }
      }
      else if (stepCounter == 46) {
        closeLib();
        System.gc();
        openLib("/s3", false);
      } else if ((stepCounter >= 47) && (stepCounter <= 57)) {
        // Steps 47 to 57 cover sheets 41 to 51 from blocks 0 to 10 of /s3, following the same
        // keep, load or null rule as the steps for /s2.
        sheet = stepCounter - 4 - 2;
        int resource = stepCounter - 47;
        if ((spriteFlags[sheet] & 0x200) == 0 || (spriteFlags[sheet] & 1 << cursorIndex) == 0)
        {
          if ((spriteSheets[sheet] != null) || ((spriteFlags[sheet] & 1 << cursorIndex) == 0))
          {
            spriteSheets[sheet] = null;
          } else {
            System.gc();
            spriteSheets[sheet] = new Sprite();
            spriteSheets[sheet].load(readLibBlock(resource, false), 0);
            clearLibBlock(resource);
          }
        }
      }
      else if (stepCounter == 58) {
        closeLib();
        System.gc();
        openLib("/s4", false);
      } else if ((stepCounter >= 59) && (stepCounter <= 64)) {
        // Steps 59 to 64 cover sheets 52 to 57 from blocks 0 to 5 of /s4, following the same rule.
        sheet = stepCounter - 4 - 3;
        int resource = stepCounter - 59;
        if ((spriteFlags[sheet] & 0x200) == 0 || (spriteFlags[sheet] & 1 << cursorIndex) == 0)
        {
          if ((spriteSheets[sheet] != null) || ((spriteFlags[sheet] & 1 << cursorIndex) == 0))
          {
            spriteSheets[sheet] = null;
          } else {
            System.gc();
            spriteSheets[sheet] = new Sprite();
            spriteSheets[sheet].load(readLibBlock(resource, false), 0);
            clearLibBlock(resource);
          }
        }
      }
      else if (stepCounter == 65) {
        closeLib();
        System.gc();
        openLib("/s5", false);
      } else if ((stepCounter >= 66) && (stepCounter <= 70)) {
        // Steps 66 to 70 cover sheets 58 to 62 from /s5. Sheet 58 skips the 0x200 test, so it is
        // never kept from an earlier load.
        sheet = stepCounter - 4 - 4;
        int resource = stepCounter - 66;
        if (sheet == 58 || (spriteFlags[sheet] & 0x200) == 0 || (spriteFlags[sheet] & 1 << cursorIndex) == 0)
        {
          if ((spriteSheets[sheet] != null) || ((spriteFlags[sheet] & 1 << cursorIndex) == 0))
          {
            spriteSheets[sheet] = null;
          } else {
            System.gc();
            spriteSheets[sheet] = new Sprite();
            spriteSheets[sheet].load(readLibBlock(resource, false), 0);
            clearLibBlock(resource);
          }
        }
      }
      else if (stepCounter == 71) {
        closeLib();
        System.gc();
      } else if ((stepCounter >= 72) && (stepCounter <= 78)) {
        // Steps 72 to 78 cover sheets 63 to 69 and ignore bit 0x200. Only sheets 63, 64, 67 and 68
        // switch libraries first; sheets 65, 66 and 69 read from whatever library is open at that
        // point.
        sheet = stepCounter - 4 - 5;
        int resource = stepCounter - 72;
        if ((spriteFlags[sheet] & 1 << cursorIndex) != 0)
        {
          if (sheet == 63)
            openLib("/s6", false);
          else if (sheet == 64)
            openLib("/s6a", false);
          else if (sheet == 67)
            openLib("/s6b", false);
          else if (sheet == 68) {
            openLib("/s6c", false);
          }
          System.gc();
          spriteSheets[sheet] = new Sprite();
          spriteSheets[sheet].load(readLibBlock(resource, false), 0);
          clearLibBlock(resource);
        } else {
          spriteSheets[sheet] = null;
        }
      }
      else if (stepCounter == 79) {
        // Adds extra parts from /s6d to the sheets already loaded: blocks 7 to 10 go to sheet 63
        // and block 17 goes to sheet 68. The level table is parsed after the library is closed.
        openLib("/s6d", false);
        if (spriteSheets[63] != null) {
          for (int i = 0; i < 4; i++) {
            spriteSheets[63].loadPart(i, readLibBlock(7 + i, false));
            clearLibBlock(7 + i);
            System.gc();
          }
        }
        if (spriteSheets[68] != null) {
          for (int i = 0; i < 1; i++) {
            spriteSheets[68].loadPart(i, readLibBlock(17 + i, false));
            clearLibBlock(17 + i);
            System.gc();
          }
        }
        closeLib();
        parseLevelTable();
      } else if ((stepCounter >= 85) && (stepCounter <= 154)) {
        sheet = stepCounter - 85;
        if (spriteSheets[sheet] != null) {
          if ((sheet == 63) || (sheet == 64))
          {
            spriteSheets[sheet].prepareFrames(0, 0, -1, -1);
            spriteSheets[sheet].cacheImages();
            System.gc();
          }
          else if ((sheet == 67) || (sheet == 68))
          {
            spriteSheets[sheet].prepareFrames(0, 0, -1, -1);
            spriteSheets[sheet].cacheImages();
          }
          else if ((sheet == 0) || (sheet == 52) || (sheet == 8) || (sheet == 36) || (sheet == 23) || (sheet == 3) || (sheet == 6) || (sheet == 16) || (sheet == 4))
          {
            spriteSheets[sheet].prepareFrames(0, 0, -1, -1);
            spriteSheets[sheet].cacheImages();
          } else if (sheet == 66)
          {
            // Which frame sets of sheet 66 are prepared depends on the layout: 3 prepares set 0, 5
            // and 7 prepare sets 0 and 1, and 4, 6 and 8 prepare set 1. For any other layout no
            // frames are prepared, but cacheImages still runs.
            switch (cursorIndex)
            {
            case 3:
              spriteSheets[sheet].prepareFrames(0, 0, -1, -1);
              break;
            case 4:
            case 6:
            case 8:
              spriteSheets[sheet].prepareFrames(1, 0, -1, -1);
              break;
            case 5:
            case 7:
              spriteSheets[sheet].prepareFrames(0, 0, -1, -1);
              spriteSheets[sheet].prepareFrames(1, 0, -1, -1);
            }

            spriteSheets[sheet].cacheImages();
          }
        }
      } else if (stepCounter == 80) {
        // Step 80 is tested after the later ranges, but the tests cannot overlap, so the order of
        // these branches does not matter. The capacities allocated here are the ones
        // clearActorPools assumes when it clears the pools.
        stageData = imageBlobs[(lastIndex - 0)];
        actorSlotsA = new Sprite2[48];
        actorSlotsB = new Sprite2[48];
        actorSlotsC = new Sprite2[100];
        actorSlotsG = new Sprite2[20];
        actorSlotsH = new Sprite2[10];
        actorSlotsI = new Sprite2[64];
        actorSlotsJ = new Sprite2[75];
        activeUnits = new Sprite2[50];
        actorSlotsE = new Sprite2[16];
        actorSlotsK = new Sprite2[32];
        actorSlotsL = new Sprite2[40];
        actorSlotsN = new Sprite2[5];
        actorSlotsO = new Sprite2[8];
        actorSlotsP = new Sprite2[8];
        actorSlotsQ = new Sprite2[4];
        focusedObject = -1;

        actorSlotsR = new Sprite2[8];
        actorSlotsS = new Sprite2[2];
        actorSlotsM = new Sprite2[1];
        actorSlotsT = new Sprite2[30];
        actorSlotsU = new Sprite2[1];
        actorSlotsV = new Sprite2[16];

        buttonY = new Sprite2();
        Sprite2.viewActor = buttonY;

        // The player takes sheet 64 or sheet 63, which steps 72 to 78 load only if that sheet's
        // layout bit is set.
        if (Sprite2.isAltPlayer()) {
          playerActor = new Sprite2(18954, 64, 0, 0, null);
          playerActor.sprite = spriteSheets[64];
          playerActor.altPlayer = true;
        } else {
          playerActor = new Sprite2(18954, 63, 0, 0, null);
          playerActor.sprite = spriteSheets[63];
          playerActor.altPlayer = false;
        }
        Sprite2.player = playerActor;

        if (Sprite2.targetActor != null) {
          Sprite2.targetActor = null;
        }

        System.gc();
      }
      else if (stepCounter == 81) {
        // Steps 81 to 84 must run in this order: buildStageCaches at step 84 needs the tables from
        // loadLayout and the sprites from loadStageSprites.
        loadLayout(cursorIndex);
        System.gc();
      }
      else if (stepCounter == 82) {
        loadStageSprites();
        System.gc();
      } else if (stepCounter == 84) {
        buildStageCaches();
      } else if (stepCounter == 83)
      {
        resetGameState(3);
        syncRecordStore(true);
        System.gc();
      }
      else if (stepCounter == 156)
      {
        // Loading ends here: the counter returns to 0 and screen 42 takes over.
        stepCounter = 0;
        screenId = 42;
      }
    }
    Thread.yield();
    setInputLock(5);
  }

  /**
   * Reads block cursorIndex of /l0b as a run of records. Each record is a count byte followed by
   * that many little-endian 16-bit values, which the short cast sign-extends. A record may hold at
   * most 23 values, and values 3 to 22 are copied into a second array. Example: the bytes 02 34 12
   * FF FF give a count of 2, then 4660, then -1.
   */
  private static void parseLevelTable()
  {
    System.gc();

    int pos = 0;
    int[] fields = new int[23];
    int[] values = new int[20];
    openLib("/l0b", false);

    byte[] data = readLibBlock(0 + cursorIndex, false);
    while (pos < data.length) {
      // Clearing all 23 fields means that fields beyond this record's count read as 0 rather than
      // as values left over from the previous record.
      for (int i = 0; i < 23; i++) {
        fields[i] = 0;
      }
      int count = data[(pos++)] & 0xFF;
      for (int j = 0; j < count; j++) {
        fields[j] = (short)((data[(pos++)] & 0xFF) + 
          ((data[(pos++)] & 0xFF) << 8));
      }
      try {
        for (int k = 0; k < 20; k++)
          values[k] = fields[(k + 3)];

        int index = 0;
      } catch (Exception e) {
        System.out.println("error for object #1");
        e.printStackTrace();
      }
    }
    closeLib();
  }

  /**
   * Drops the tile tables, the help sprite and sheets 43, 45, 46 and 48. loadLayout calls it
   * first, before reading the new layout.
   */
  private static void releaseTables()
  {
    convData = (byte[][])null;
    mapOffsetX = null;
    heights = null;
    areas = null;
    convTables = (short[][])null;
    helpSprite = null;
    spriteSheets[46] = null;
    spriteSheets[45] = null;
    spriteSheets[43] = null;
    spriteSheets[48] = null;
  }

  /**
   * Reads five tile sets from /l0c, each with its header at block 2i and its data at block 2i + 1.
   * The header holds the width as a little-endian 16-bit value at offset 0, the height at offset 2
   * and an entry count at offset 4, followed by that many 16-bit entries starting at offset 5.
   * Example: a header starting 10 00 08 00 gives width 16, height 8 and area 128.
   */
  private static void loadConvTables()
  {
    openLib("/l0c", false);

    convData = new byte[5][];
    mapOffsetX = new int[5];
    heights = new int[5];
    areas = new int[5];
    convTables = new short[5][];
    byte[] header;
    for (int i = 0; i < 5; i++) {
      header = readLibBlock(i << 1, false);
      convData[i] = readLibBlock((i << 1) + 1, false);

      mapOffsetX[i] = (short)((header[0] & 0xFF) | 
        (header[1] & 0xFF) << 8);
      heights[i] = (short)((header[2] & 0xFF) | 
        (header[3] & 0xFF) << 8);
      areas[i] = (mapOffsetX[i] * heights[i]);
      // If a header is too short for its count, the exception is printed and the loop moves on to
      // the next tile set.
      try {
        int count = header[4] & 0xFF;
        convTables[i] = new short[count];
        int j = 0; for (int offset = 5; j < count; offset += 2) {
          convTables[i][j] = (short)((header[offset] & 0xFF) | 
            (header[(offset + 1)] & 0xFF) << 8);
          j++;
        }
        System.gc();
      } catch (Exception e) {
        System.out.println("conv tables");
        e.printStackTrace();
      }
    }
    closeLib();
  }

  private static void loadTileSprites() {
    loadTileRange(0, 5);
  }

  /**
   * Loads block 0 of /t<tileIds[i]> into buttonSprites[i] for each i from from up to but not
   * including to, opening and closing one library per sprite. buttonSprites and tileIds must have
   * at least to entries.
   */
  private static void loadTileRange(int from, int to)
  {
    for (int i = from; i < to; i++) {
      openLib(new StringBuffer().append("/t").append(tileIds[i]).toString(), false);
      buttonSprites[i] = new Sprite();
      buttonSprites[i].load(readLibBlock(0, false), 0);
      clearLibBlock(0);
      closeLib();
    }
  }

  private static void buildTileCaches()
  {
    buildTileCacheRange(0, 5);
  }

  /**
   * Needs loadConvTables and loadTileRange to have run for the same indices, because each sprite's
   * frames are marked using that set's area, data and table before its images are cached. An
   * exception stops the remaining indices and is only printed.
   */
  private static void buildTileCacheRange(int from, int to)
  {
    try {
      for (int i = from; i < to; i++) {
        markSpriteFrames(buttonSprites[i], areas[i], convData[i], 
          convTables[i]);
        buttonSprites[i].cacheImages();
      }

      System.gc(); } catch (Exception e) {
      System.out.println("CacheTyles()");
      e.printStackTrace();
    }
  }

  /**
   * Each layout reads blocks layout, 9 + layout, 18 + layout and 27 + layout of /l0b, so the
   * layouts sit in groups of nine. The layer header uses the same format as in loadConvTables.
   * Only layouts 0 and 1 read a second layer; for other layouts tableB, indexC and indexD keep
   * their earlier values, which releaseResources nulls.
   */
  private static void loadLayout(int layout)
  {
    layoutIndex = layout;
    releaseTables();
    System.gc();

    openLib("/l0b", false);
    levelData = readLibBlock(0 + layout, false);
    spriteDataB = readLibBlock(9 + layout, false);
    loadStrings(3, readLibBlock(18 + layout, false), 
      readLibBlock(27 + layout, false));
    closeLib();

    byte[] header = loadFrameData(0 + layout, false);
    indexA = loadFrameData(9 + layout, false);
    indexB = loadFrameData(18 + layout, false);

    layer2Width = (short)((header[0] & 0xFF) | 
      (header[1] & 0xFF) << 8);
    layer2Height = (short)((header[2] & 0xFF) | 
      (header[3] & 0xFF) << 8);
    // Holds the tile count of the layer, width times height; buildStageCaches passes it to
    // markSpriteFrames.
    layer2TileIndex = (layer2Width * layer2Height);
    try {
      int i = 0; int k = 5;
      int count;
      tableA = new short[count = header[4] & 0xFF];
      while (i < count) {
        tableA[i] = (short)((header[k] & 0xFF) | 
          (header[(k + 1)] & 0xFF) << 8);
        i++;
        k += 2;
      }
      System.gc(); } catch (Exception e) {
      System.out.println("conv tables");
      e.printStackTrace();
    }
    byte[] header2 = null;
    if (layoutIndex < 2) {
      header2 = loadFrameData(27 + layout, false);
      indexC = loadFrameData(36 + layout, false);
      indexD = loadFrameData(45 + layout, false);
    }

    if ((header2 != null) && (indexC != null)) {
      layer1Width = (short)((header2[0] & 0xFF) | 
        (header2[1] & 0xFF) << 8);
      layer1Height = (short)((header2[2] & 0xFF) | 
        (header2[3] & 0xFF) << 8);
      layer1TileIndex = (layer1Width * layer1Height);
      try {
        int i = 0; int k = 5;
        int count;
        tableB = new short[count = header2[4] & 0xFF];
        while (i < count) {
          tableB[i] = (short)((header2[k] & 0xFF) | 
            (header2[(k + 1)] & 0xFF) << 8);
          i++;
          k += 2;
        }
        System.gc(); } catch (Exception e) {
        System.out.println("conv tables");
        e.printStackTrace();
      }
    }
    // This one close follows several loadFrameData calls, each of which opened a library.
    closeLib();
    // buttonY is created at load step 80, which runs before this method is called at step 81.
    buttonY.offsetX = 0;
    buttonY.offsetY = 0;
  }

  /**
   * The main tile sprite comes from /t<lastIndex>. The second sprite comes from the track that
   * stageTrack gives for the current layout; when that track is -1, nothing is loaded and iconFont
   * keeps its previous value.
   */
  private static void loadStageSprites()
  {
    openLib(new StringBuffer().append("/t").append(lastIndex).toString(), false);
    cursorItem = new Sprite();
    cursorItem.load(readLibBlock(0, false), 0);
    clearLibBlock(0);
    closeLib();
    int track;
    if ((track = stageTrack[cursorIndex]) != -1) {
      openLib(new StringBuffer().append("/t").append(track).toString(), false);
      iconFont = new Sprite();
      iconFont.load(readLibBlock(0, false), 0);
      clearLibBlock(0);
      closeLib();
    }
  }

  /**
   * The first layer is always cached. The second layer is cached only when loadLayout produced
   * tableB and loadStageSprites produced iconFont.
   */
  private static void buildStageCaches()
  {
    markSpriteFrames(cursorItem, layer2TileIndex, indexA, tableA);
    cursorItem.cacheImages();

    if ((tableB != null) && (iconFont != null)) {
      markSpriteFrames(iconFont, layer1TileIndex, indexC, 
        tableB);
      iconFont.cacheImages();
    }

    System.gc();
  }
}
