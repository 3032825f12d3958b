/*
 * Runs a level and its scripted cutscenes on a 176x204 MIDP canvas, with all state kept in static
 * fields that the methods share. Level loading parses levelData records into actors and places the
 * player either at a stored entry point or at the level's start object. If the same level is
 * entered again, it reapplies the per-object state saved on leaving. seekTimeline locates a
 * cutscene script inside spriteDataB, and stepTimeline then runs once per tick: it eases the
 * camera, steps timeline actors and interprets opcodes until a wait, a blocking op or the end,
 * where stopPlayback returns control to the player. The paint methods draw HUD panels, timeline
 * actors and a backdrop, and redrawFlags decides when the panels are repainted.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SoundState extends Canvas implements Runnable {

    static public int mainState;

    // Sprite sheets and fonts
    static public Sprite baseSprite;
    static public Sprite textFont;
    static public Sprite counterSprite;
    static public Sprite[] spriteSheets;
    static public Sprite overlaySheet;
    static public Sprite iconSheet;
    static public int[] valueTable;

    static public Sprite2 focusActor;
    static public Sprite2 buttonY;
    static public Sprite2 playerActor;

    static public boolean paused2;
    static public int pendingAction2;
    /**
     * Bit 2 makes paintHud repaint both panels; paintHud zeroes every bit once it has repainted,
     * and stepTimeline sets bit 1 when playback ends.
     */
    static public int redrawFlags;
    static public int frameCounter;
    static public Graphics screenGraphics;

    // State & selection
    static public int cursorIndex;
    static public int inventoryCountA;
    static public int cursorIndex2;
    static public int keyFlagA;
    static public int levelCursorIndex;
    static public int comboCount2;
    static public int bonusCount;
    static public int keyFlagD;

    /**
     * Indexed by level object id; bits 8 to 23 hold the type id and the low byte holds the slot,
     * where 253, 254 and 255 are special slot codes.
     */
    static public int[] objectDefs;

    static public int globalCounter;
    static public int globalTimer;
    static public int globalMode;
    static public int animTarget;
    static public int globalStep;
    static public int globalIndex;
    static public int globalLimit;
    static public int globalTotal;
    static public int globalOffset;
    static public int globalPhase;
    static public int globalMark;
    static public int levelTime;

    // Overworld Collections
    static public Sprite2[] actorSlotsC;
    static public int actorSlotsCCount;

    static public Sprite2[] activeUnits;
    static public int activeUnitCount;

    static public int layoutIndex;

    // Persisted object states
    static public int[][] savedObjectStates;
    static public int savedObjectCount;
    static public int hoverIndex;
    /**
     * Copy of frameCounter taken on save and written back on restore.
     */
    static public int savedScrollY;

    // Level Runtime Variables
    static public int startX;
    static public int startY;
    static public int bestTime;
    static public boolean startFacingRight;
    static public int exitTarget;
    /**
     * Index 0 is set to 1 by enterLevel and to 0 by resetLevelState; indices 1, 2, 5 and 7 to 14
     * hold a snapshot of player and inventory values.
     */
    static public int[] stateValues;
    static public boolean loadingLevel;
    static public int levelLoadState;

    // Keep track of removed object ids in level
    static public int removedIdCount;
    /**
     * Ids removed in the current level; reservedIds holds the copy taken on save, and
     * removedIdLimit is its length.
     */
    static public int[] removedIds;
    static public int removedIdLimit;
    static public int[] reservedIds;

    static public int levelCompleteFlag;

    static public byte[] levelData;
    static public byte[] spriteDataB;

    // CUTSCENE
    static public boolean inCutscene;
    static public int cutsceneStep;
    /**
     * -1 means backdrop-only playback with no script; 0 or more means a script from spriteDataB is
     * active.
     */
    static public int timelineIndex;
    /**
     * Absolute byte offsets into spriteDataB after seekTimeline: the first opcode byte and one
     * past the last one.
     */
    static public int timelineStart;
    static public int timelineEnd;
    static public int timelinePos;
    static public int timelineOpCount;
    /**
     * Remaining ticks before the next opcode runs.
     */
    static public int timelineWait;
    static public boolean loadingDone;

    /**
     * Camera position eased toward cameraDeltaX/Y over cameraSteps ticks; seekTimeline first
     * rounds it down to a multiple of 256.
     */
    static public int cameraBaseX;
    static public int cameraBaseY;
    static public int cameraDeltaX;
    static public int cameraDeltaY;
    static public int cameraSteps;

    static public Sprite2 messageA;
    static public Sprite2 hoverTower;
    static public Sprite2 messageC;
    static public Sprite2 messageD;

    static public int[] timelineVars;
    static public int pendingCountdown;
    static public int highlightId;

    /**
     * Sixteen actor slots addressed by opcode slot bytes; slot 0 is the one copied back onto the
     * player.
     */
    static public Sprite2[] timelineActors;

    static public int cameraLockX;
    static public int cameraLockY;
    static public int cameraTargetX;
    static public int cameraTargetY;
    /**
     * Bit 0x8000 skips the whole timeline and bits 0x4020 advance to the next highlighted line.
     */
    static public int keyPressed;

    /**
     * Finds every tile used by the listed animations and remaps just those tiles of the sprite
     * with its current paletteBase; usedFrames holds frameCount animation indices, and
     * frameAnimMap turns each one into a frame index, where negative entries are ignored.
     */
    private static void markSpriteFrames(Sprite sprite, int frameCount, byte[] usedFrames, short[] frameAnimMap) {
        int[] visibleFrames = new int[sprite.frameSizes.length];
        int[] visibleTiles = new int[sprite.frameTotal];
        for (int frameIndex = 0; frameIndex < sprite.frameSizes.length; frameIndex++) {
            visibleFrames[frameIndex] = 0;
        }
        for (int usedIndex = 0; usedIndex < frameCount; usedIndex++) {
            int animIndex = usedFrames[usedIndex] & 255;
            short rawMapValue = frameAnimMap[animIndex];
            if (rawMapValue >= 0 && rawMapValue != 65535) {
                visibleFrames[rawMapValue] = 1;
            }
        }
        // Every tile referenced by a visible frame gets marked
        for (int frameIndex = 0; frameIndex < visibleFrames.length; frameIndex++) {
            if (visibleFrames[frameIndex] == 1) {
                int tileCount = sprite.frameSizes[frameIndex] & 255;
                for (int tileIndex = 0; tileIndex < tileCount; tileIndex++) {
                    // Addition binds tighter than the shift, so each tile entry is four bytes long
                    // and its first byte is the tile index; for frameStart 3 and tileIndex 1 the
                    // offset is (3+1)<<2 = 16.
                    int tileOffset = sprite.frameStart[frameIndex] + tileIndex << 2;
                    int tileIndexValue = sprite.frameIndices[tileOffset] & 255;
                    visibleTiles[tileIndexValue] = 1;
                }
            }
        }
        int paletteBase = sprite.paletteBase;
        for (int tileIndex = 0; tileIndex < visibleTiles.length; tileIndex++) {
            // A tile is remapped once however many visible frames share it, because visibleTiles
            // only marks it.
            if (visibleTiles[tileIndex] == 1) 
                sprite.remap(paletteBase, tileIndex, tileIndex, -1);
        }
    }

    /**
     * Turns levelData into actors, sets up the player, then reapplies saved object state and an
     * exit jump if one was stored; while it runs, loadingLevel is true.
     */
    static private void loadLevelObjects() {

        // Level loading primary state
        levelLoadState = 0;
        loadingLevel = true;

        int dataPtr = 0;
        cursorIndex2 = levelCursorIndex = 0;
        int[] levelObject = new int[23];
        int[] properties = new int[20];
        byte[] levelFile = levelData;
        levelCompleteFlag = 0;

        // Each record is a count byte followed by that many 16-bit little-endian signed values:
        // value 0 is the id, 1 and 2 the position, and 3 to 22 the properties, so a record may
        // hold at most 23 values.
        while (dataPtr < levelFile.length) {

            for (int i = 0; i < 23; i++)
                levelObject[i] = 0;
            int propCount = levelFile[dataPtr++] & 0xff; // how many properties this scene object has

            for (int i = 0; i < propCount; i++) {
                // The short cast sign-extends, so the bytes FF FF give -1 rather than 65535.
                levelObject[i] = (short)((levelFile[dataPtr++] & 0xff) + ((levelFile[dataPtr++] & 0xff) << 8));
            }

            int id = levelObject[0];

            // dataPtr has already moved past the record, so an exception here only drops this one
            // object and loading goes on with the next record.
            try {
                int posX = levelObject[0x1] * 16 / 16;
                int posY = levelObject[0x2] * 16 / 16;
                for (int i = 0; i < properties.length; i++)
                    properties[i] = levelObject[i + 3];
                int typeId = -1, slot = -1;

                if (id == 0) {
                    // Player start
                    levelCompleteFlag = 1;
                    // An entry point stored by enterLevel takes priority over the start object;
                    // only after resetLevelState is the start object's position used.
                    if (startX == -1 && startY == -1) {
                        startX = posX << 8;
                        startY = posY << 8;
                        startFacingRight = properties[0] != 0;
                    }

                    // On cursorIndex 8 a stashed actor replaces a busy player; the stash is always
                    // cleared afterwards.
                    if (cursorIndex == 8 && Sprite2.stashedActor != null && playerActor.busy) {
                        playerActor = Sprite2.stashedActor;

                        playerActor.busy = false;
                        Sprite2.activeActor = playerActor;
                    }

                    Sprite2.stashedActor = null;

                    System.gc();
                    registerObject(playerActor);
                    playerActor.init(18954, startX, startY, startFacingRight, properties[1]);
                    updateCameraTarget();
                    // The camera anchor is snapped straight to the computed target, and both
                    // camera locks are released.
                    buttonY.posX = cameraTargetX;
                    buttonY.posY = cameraTargetY;
                    cameraLockY = -1;
                    cameraLockX = -1;

                } else {
                    // High bits hold the type, the low byte the slot
                    slot = objectDefs[id];
                    typeId = slot >> 8 & 65535;
                    slot = slot & 255;
                    if (slot == 254)
                        slot = getNoneIndex();
                    else if (slot == 255)
                        slot = -1;
                    else if (slot == 253)
                        slot = getDefaultIndex();
                }

                // typeId stays -1 on the player path, so the player start never creates a Sprite2
                // here.
                if (typeId >= 0) {

                    new Sprite2(typeId, slot, posX, posY, properties);
                }
            } catch (Exception ex) {
                System.out.println("error for object #" + 2);
                ex.printStackTrace();
            }
        }

        loadingLevel = false;
        // Runs after every object exists, so saved states can be matched to the fresh actors by
        // objectId.
        restoreLevelState();
        
        // A nonzero exit stored by enterLevel sends the player straight on, with 1 as the second
        // argument.
        if (exitTarget != 0)
            jumpToLevel(exitTarget, 1);
        levelTime = bestTime;

        System.gc();
    }
    private static int getNoneIndex() {
        return -1;
    }
    /**
     * Slot 53 for cursorIndex 3, 4 or 6, slot 62 for any other.
     */
    private static int getDefaultIndex() {
        return (cursorIndex == 3 || cursorIndex == 4 || cursorIndex == 6)
            ? 53 : 62;
    }
    /**
     * Clears the entry point and the saved snapshot, so the next load starts fresh from the
     * level's own start object.
     */
    private static void resetLevelState() {
        startX = startY = -1;
        bestTime = 0;
        startFacingRight = false;
        exitTarget = 0;
        savedObjectStates = null;
        removedIdCount = savedObjectCount = removedIdLimit = 0;
        stateValues[0] = 0;
    }
    /**
     * Snapshots actors and removed ids for the level now in cursorIndex, tagging the snapshot with
     * that index in hoverIndex.
     */
    private static void saveLevelState() {
        hoverIndex = cursorIndex;
        savedObjectCount = 0;

        // Fixed capacity: at most 100 actors can be saved.
        savedObjectStates = new int[100][];

        System.gc();

        for (int i = 0; i < actorSlotsCCount; i++) {

            // Actors of type 19211 are saved only in state 2 or 3, any other type always; type
            // 18954 is never saved.
            if (actorSlotsC[i].typeId == 19211
                && (actorSlotsC[i].state == 3 || actorSlotsC[i].state == 2)
                || actorSlotsC[i].typeId != 19211) {

                if (actorSlotsC[i].typeId != 18954) {
                    savedObjectStates[savedObjectCount] = actorSlotsC[i].saveState();
                    savedObjectCount++;
                }
            }
        }
        for (int i = 0; i < removedIdCount; i++) {
            reservedIds[i] = removedIds[i];
        }
        removedIdLimit = removedIdCount;
        savedScrollY = frameCounter;
    }
    /**
     * Only applies when the loaded level is the one that was saved; otherwise the snapshot stays
     * untouched.
     */
    private static void restoreLevelState() {

        if (hoverIndex != cursorIndex) {
            return;
        }

        for (int i = 0; i < removedIdLimit; i++) {
            removedIds[i] = reservedIds[i];
        }
        removedIdCount = removedIdLimit;

        for (int i = 0; i < actorSlotsCCount; i++) {
            for (int j = 0; j < savedObjectCount; j++) {
                // The first element of each saved array must equal the actor's objectId; every
                // match is applied, so a duplicated id is applied more than once.
                if (savedObjectStates[j][0] == actorSlotsC[i].objectId) {
                    actorSlotsC[i].applyState(savedObjectStates[j]);
                }
            }
        }

        frameCounter = savedScrollY;
    }
    /**
     * Updates each active unit, then either forces units that reached state or subState 2 into a
     * fixed end state or clamps them to their range; both apply only to units where hasFlag(1) is
     * true.
     */
    private static void updateLiveObjects() {

        for (int slot = 0; slot < activeUnitCount; slot++) {

            Sprite2 obj = activeUnits[slot];
            obj.update();

            if (obj.hasFlag(1)) {

                // Both fields are set to 2, data 29 and 14 become -1, the animation restarts, and
                // bit 0x40000000 is cleared.
                if (obj.state == 2 || obj.subState == 2) {

                    obj.state = 2; 
                    obj.subState = 2;
                    obj.data[29] = -1;
                    obj.data[14] = -1;
                    obj.resetAnim();
                    obj.flags = obj.flags & 0xbfffffff; 
                } else {
                    clampActorToBounds(obj);
                }
            }
        }
    }

    // Keep specific enemies inside range
    private static void clampActorToBounds(Sprite2 enemy) {

        // Only types 19211 and 17420 are clamped; their range is [data[5], data[6]].
        if (enemy.typeId != 19211 && enemy.typeId != 17420) {
            return;
        }
        int boundMin = enemy.data[5];
        int boundMax = enemy.data[6];
        int posX = enemy.posX;
        // The out-of-range actor goes to the bound farther from the player: with bounds 100 and
        // 500 and the player at 450, toMin 350 exceeds toMax 50, so posX becomes 100; when both
        // distances are equal it goes to boundMax.
        if (posX < boundMin || posX > boundMax) {
            int toMin = abs(playerActor.posX - boundMin);
            int toMax = abs(playerActor.posX - boundMax);
            if (toMin > toMax) {
                enemy.posX = boundMin;
                return;
            }
            enemy.posX = boundMax;
        }
    }

    /**
     * Stores the entry point and exit for the next load, copies player and inventory values into
     * stateValues, then snapshots the current level.
     */
    public static void enterLevel(int posX, int posY, boolean facingRight, int exit) {

        startX = posX << 8;
        startY = posY << 8;
        bestTime = levelTime;
        startFacingRight = facingRight;
        exitTarget = exit;
        // Indices 3, 4 and 6 are not written here.
        stateValues[0] = 1;
        stateValues[1] = playerActor.data[5];
        stateValues[2] = playerActor.data[6];
        stateValues[5] = playerActor.data[35];
        stateValues[7] = playerActor.speed;
        stateValues[8] = playerActor.data[23];
        stateValues[9] = comboCount2;
        stateValues[10] = inventoryCountA;
        stateValues[11] = playerActor.data[42];
        stateValues[12] = keyFlagA;
        stateValues[13] = bonusCount;
        stateValues[14] = keyFlagD;

        saveLevelState();
    }

    // Enter a timeline by offset position
    public static void seekTimeline(int index) {

        // A cutscene already running keeps its cutsceneStep; only a fresh start pauses play and
        // sets it to 19.
        loadingDone = false;

        if (inCutscene == false) {
            paused2 = true;
            inCutscene = true;
            cutsceneStep = 19;
        }

        // A negative index plays no script: stepTimeline then only paints the backdrop and
        // overlay.
        if (index < 0) {
            timelineIndex = -1;

            playerActor.flags = playerActor.flags | 536870912;

            // Clearing the low 8 bits rounds the camera position down to a whole multiple of 256.
            cameraBaseX = buttonY.posX & 0xffffff00;
            cameraBaseY = buttonY.posY & 0xffffff00;
            cameraDeltaX = 0;
            cameraDeltaY = 0;
            cameraSteps = 0;
        } else {

            timelineIndex = 0;

            // Skip the leading byte; each timeline is a 16-bit little-endian length followed by its data.
            timelineStart = 1;
            timelineEnd = (short)(spriteDataB[timelineStart] & 0xff | (spriteDataB[timelineStart + 1] & 0xff) << 8);
            // For index 2, the 16-bit lengths of timelines 0 and 1 are each skipped along with
            // their 2-byte headers, so timelineStart lands on the length of timeline 2.
            while (timelineIndex < index) {
                timelineIndex++;
                timelineStart += 2 + timelineEnd;
                timelineEnd = (short)(spriteDataB[timelineStart] & 0xff | (spriteDataB[timelineStart + 1] & 0xff) << 8);
            }
            timelineStart += 2;
            // The length becomes an absolute end offset; a length of 0 makes start equal end, so
            // the next tick ends playback.
            timelineEnd += timelineStart;
            timelinePos = timelineStart;

            timelineOpCount = 0;
            timelineWait = 0;

            playerActor.flags = playerActor.flags | 536870912;

            cameraBaseX = buttonY.posX & 0xffffff00;
            cameraBaseY = buttonY.posY & 0xffffff00;
            cameraDeltaX = 0;
            cameraDeltaY = 0;
            cameraSteps = 0;
            timelineActors = new Sprite2[16];   // timeline objects
            timelineVars = new int[32];
            animTarget = -1;

            if (index == 1 && layoutIndex == 0) {
                cutsceneStep = 3;
                stepTimeline();

                // Runs one playback tick at once, before the first frame is painted.
                cutsceneStep = 2;
                stepTimeline();
            }
        }
    }

    /**
     * Ends playback and returns control to the player; a second call does nothing because
     * inCutscene is already false.
     */
    private static void stopPlayback() {
        if (inCutscene == false) {
            return;
        }

        paused2 = false;
        inCutscene = false;

        highlightId = -1;

        // Undoes what stepTimeline does to the player at cutsceneStep 0: bit 0x80000000 is set
        // again and bits 0x20000000 and 0x00800000 are cleared.
        playerActor.flags = playerActor.flags | 0x80000000;
        playerActor.flags = playerActor.flags & 0xdfffffff;
        playerActor.flags = playerActor.flags & 0xff7fffff;

        playerActor.state = 1;

        Sprite2.clearAll();
        Sprite2.clearAll();

        // Bit 0x00800000 is cleared on every active unit as well.
        for (int i = 0; i < activeUnitCount; i++) {
            activeUnits[i].flags = activeUnits[i].flags & 0xff7fffff;
        }

        // Copy facing and position back from timeline slot 0
        if (timelineActors != null && timelineActors[0] != null) {

            // Facing bit 0 and the position of timeline slot 0 become the player's.
            if ((timelineActors[0].flags & 0x1) != 0) {
                playerActor.flags = playerActor.flags | 0x1;
            } else {
                playerActor.flags = playerActor.flags & 0xfffffffe;
            }
            playerActor.posX = timelineActors[0].posX;
            playerActor.posY = timelineActors[0].posY;
        }

        // Dropping both arrays also stops paintActors and the HUD's bottom text from drawing
        // timeline content.
        timelineActors = null;
        timelineVars = null;
        setInputLock(2);
    }

    /**
     * One playback tick: it eases the camera, steps the timeline actors, then interprets opcodes
     * until a wait, a blocking opcode, loadingDone or the end of the script.
     */
    private static void stepTimeline() {

        if (cutsceneStep == 0) {
            playerActor.flags = playerActor.flags & 0x7fffffff;
            playerActor.flags = playerActor.flags | 0x800000;
        }
        
        if (timelineIndex == -1) {
            if (cutsceneStep <= 3) {
                paintBackdrop();
                paintOverlay();
            }
            return;
        }


        // At step 3 or above no script runs, though bit 0x80000000 of the player may already have
        // been cleared above.
        if(cutsceneStep >= 3)
            return;
    
        if (cutsceneStep == 0 && pendingCountdown > 0) {
            pendingCountdown--;
            if (pendingCountdown == 0) {
                highlightId = -1;
                pendingAction2 |= 0x1;
            }
        }

        // The script has ended only when every byte is consumed and no wait remains.
        if (timelinePos == timelineEnd && timelineWait == 0) {
            stopPlayback();
            redrawFlags |= 1;
            cameraTargetX = cameraBaseX;
            cameraTargetY = cameraBaseY;
            buttonY.posX = cameraBaseX;
            buttonY.posY = cameraBaseY;
            return;
        }

        // Skip the whole timeline
        if ((keyPressed & 0x8000) != 0) {

            highlightId = -1;
            loadingDone = false;

            messageA = null;
            hoverTower = null;
            messageC = null;
            messageD = null;

            setInputLock(2);
            // Calls stepTimeline again until the script is consumed, putting the camera back to
            // its base after each pass so it ends at the final eased position.
            while (timelinePos != timelineEnd || timelineWait != 0) {
                stepTimeline();
                loadingDone = false;

                cameraTargetX = cameraBaseX;
                cameraTargetY = cameraBaseY;
                buttonY.posX = cameraBaseX;
                buttonY.posY = cameraBaseY;
            }
            return;
        }

        // Advance to the next highlighted line
        if ((keyPressed & 16416) != 0) {
            // A keypress while loadingDone is set only clears that flag, so the line on screen
            // stays one more press.
            redrawFlags |= 2;

            if (loadingDone) {
                loadingDone = false;
                return;
            }

            highlightId = -1;
            setInputLock(2);
            // Runs ticks until a new highlight appears, loadingDone is set or the script ends.
            while ((timelinePos != timelineEnd || timelineWait != 0) && highlightId == -1 && !loadingDone) {
                stepTimeline();
                cameraTargetX = cameraBaseX;
                cameraTargetY = cameraBaseY;
                buttonY.posX = cameraBaseX;
                buttonY.posY = cameraBaseY;
            }
            return;
        }

        // Moves 1/cameraSteps of the way each tick and lands exactly on the delta: base 0, delta
        // 400, steps 4 gives 100, then 200, 300 and 400.
        if (cameraSteps > 0) {
            cameraBaseX = ((cameraSteps - 1) * cameraBaseX + cameraDeltaX) / cameraSteps;
            cameraBaseY = ((cameraSteps - 1) * cameraBaseY + cameraDeltaY) / cameraSteps;
            cameraSteps--;
        }
        
        for (int i = 0; i < 16; i++) {
            Sprite2 timelineUnit;
            // Actors with bit 0x20000000 set are skipped; with bit 0x08000000 set, an actor that
            // has finished is reset and its counters zeroed before stepping.
            if ((timelineUnit = timelineActors[i]) != null && (timelineUnit.flags & 536870912) == 0) {            

                if ((timelineUnit.flags & 134217728) != 0 && timelineUnit.isDone()) {
                    timelineUnit.reset();
                    timelineUnit.counterA = 0;
                    timelineUnit.counterB = 0;
                }

                timelineUnit.step();
                // Any actor that shares the player's sprite makes the player follow slot 0, not
                // that actor.
                if (timelineUnit.spriteRef == playerActor.spriteRef) {
                    playerActor.posX = timelineActors[0].posX;
                    playerActor.posY = timelineActors[0].posY;
                }
            }
        }

        do {
            if (loadingDone) {
                return;
            }

            // A wait of 3 set in this call leaves 2 ticks, then 1, then 0, so opcodes run again on
            // the fourth call.
            if(timelineWait > 0) {
                timelineWait--;
                return;
            }

            if(timelinePos >= timelineEnd)
                return;

            int opStart = timelinePos;
            byte opcode = spriteDataB[timelinePos++];
            timelineOpCount++;
            switch (opcode) {
                case 42: {
                    int wait;
                    timelineWait = wait = spriteDataB[timelinePos++] & 0xff;
                    break;
                }
                case 11: {
                    int i1, y, steps; // steps = tick count
                    i1 = (short)(spriteDataB[timelinePos] & 0xff | (spriteDataB[timelinePos + 1] & 0xff) << 8);
                    i1 = i1 << 8;
                    // Script coordinates are converted by shifting left 8, dividing by 22, then
                    // multiplying by 16: 22 becomes 5632, then 256, then 4096.
                    y = (i1 / 22) * 16;
                    timelinePos += 2;

                    i1 = (short)(spriteDataB[timelinePos] & 0xff | (spriteDataB[timelinePos + 1] & 0xff) << 8);
                    i1 = i1 << 8;
                    i1 = (i1 / 22) * 16;
                    timelinePos += 2;

                    steps = spriteDataB[timelinePos++] & 255;

                    // The deltas are negated script values; a step count of 0 jumps the camera
                    // there at once.
                    cameraDeltaX = -y;
                    cameraDeltaY = -i1;
                    if (steps == 0) {
                        cameraBaseX = cameraDeltaX;
                        cameraBaseY = cameraDeltaY;
                    }
                    cameraSteps = steps;
                    break;
                }    
                case 21: {

                    // Spawn op: slot, an ignored byte, sprite id, x and y as 16-bit values, and a
                    // facing byte, all nine bytes consumed even if nothing spawns.
                    int slot = spriteDataB[timelinePos++] & 255;
                    timelinePos++; // skipped byte
                    int spriteId = spriteDataB[timelinePos++] & 255;

                    int posX, posY, facing;
                    posX = (short)(spriteDataB[timelinePos] & 0xff | (spriteDataB[timelinePos + 1] & 0xff) << 8);
                    posX = posX << 8;
                    posX = (posX / 22) * 16;

                    timelinePos += 2;
                    posY = (short)(spriteDataB[timelinePos] & 0xff | (spriteDataB[timelinePos + 1] & 0xff) << 8);
                    posY = posY << 8;
                    posY = (posY / 22) * 16;

                    timelinePos += 2;
                    facing = spriteDataB[timelinePos++] & 255;

                    // Map timeline sprite ids to sprite sheet indices
                    switch (spriteId) {
                        // Script sprite ids not listed pass through unchanged as sheet indices.
                        case 1: spriteId = 1; break;
                        case 17: spriteId = 14; break;
                        case 29: spriteId = 66; break;
                        case 30: spriteId = 42; break;
                        case 35: spriteId = 52; break;
                        case 40: spriteId = 58; break;
                        case 42: spriteId = 61; break;
                        case 49: spriteId = 63; break;
                        case 51: spriteId = 64; break;
                        case 52: spriteId = 59; break;
                        default: break;
                    }

                    // No actor is created when the sheet is not loaded, so later opcodes for this
                    // slot find it empty.
                    if (spriteSheets[spriteId] == null) {
                        break;
                    }

                    timelineActors[slot] = new Sprite2(spriteId, 0, 0, facing);
                    timelineActors[slot].posX = posX;
                    // Sheet 58 on cursorIndex 4 is shifted by 75 units of 256.
                    if (spriteId == 58 && cursorIndex == 4) {
                        timelineActors[slot].posX = posX + 75 * 256;
                    }
                    timelineActors[slot].posY = posY;

                    // Sheets 63 and 64 get bit 0x04000000 and subState 2 when player data[5] is 8,
                    // and subState 1 otherwise.
                    if (spriteId == 63 || spriteId == 64) {
                        timelineActors[slot].flags = timelineActors[slot].flags | 67108864;
                        if (playerActor.data[5] == 8) {
                            timelineActors[slot].subState = 2;
                            break;
                        }

                        timelineActors[slot].subState = 1;
                    }
                }
                break;
                
                case 22: {
                    int slot = spriteDataB[timelinePos++] & 0xff;
                    timelineActors[slot] = null;
                    break;
                }
                
                
                case 25: {
                    int slot = spriteDataB[timelinePos++] & 0xff;

                    int ltrigger, rtrigger;
                    // A byte of 255 means no bound; rangeMode becomes -1 if either bound is given,
                    // else 0.
                    if ((ltrigger = spriteDataB[timelinePos++] & 0xff) == 255) {
                        ltrigger = -1;
                    }

                    if ((rtrigger = spriteDataB[timelinePos++] & 0xff) == 255) {
                        rtrigger = -1;
                    }
                    if(ltrigger >= 0 || rtrigger >= 0) {    
                        timelineActors[slot].rangeMin = ltrigger;
                        timelineActors[slot].rangeMax = rtrigger;
                        timelineActors[slot].rangeMode = -1;
                    }else {
                        timelineActors[slot].rangeMode = 0;
                    }
                    break;
                }

                
                case 29: {

                    int slot = spriteDataB[timelinePos++] & 255;
                    timelineActors[slot].reset();
                    break;
                }
                
                // Wait until the object is done, then retry this op
                case 41: {

                    int slot = spriteDataB[timelinePos++] & 255;
                    // Rewinds to this opcode and undoes the count, so it is tried again on the
                    // next tick until the actor has finished.
                    if (!timelineActors[slot].isDone()) {
                        timelinePos = opStart;
                        timelineOpCount--;
                        return;
                    }

                    break;
                }
                
                
                case 33: {
                    int slot = spriteDataB[timelinePos++] & 0xff;
                    int paletteIndex = spriteDataB[timelinePos++] & 0xff;
                    timelineActors[slot].spriteRef.paletteBase = paletteIndex;
                    break;
                }
                
                // ADD FLAG TO OBJECT
                case 23: {
                    int slot = spriteDataB[timelinePos++] & 0xff;
                    int mask;
                    // The flag mask is four bytes read by readInt; opcode 24 clears the same kind
                    // of mask.
                    mask = readInt(spriteDataB, timelinePos);
                    timelinePos += 4;
                    timelineActors[slot].flags = timelineActors[slot].flags | mask;
                }
                    break;
                // REMOVE FLAG FROM OBJECT
                case 24: {
                    int slot = spriteDataB[timelinePos++] & 255;
                    int mask;
                    mask = readInt(spriteDataB, timelinePos);
                    timelinePos += 4;
                    timelineActors[slot].flags = timelineActors[slot].flags & ~mask;
                }
                    break;

                case 26: {
                    int slot = spriteDataB[timelinePos++] & 255;
                    int animIndex = spriteDataB[timelinePos++] & 255;
                    timelineActors[slot].setAnim(animIndex);
                }
                    break;
                // set animation for object
                
                case 27: {
                    int slot = spriteDataB[timelinePos++] & 0xff;
                    int baseAnimIndex = spriteDataB[timelinePos++] & 0xff;
                    int tileIndex = spriteDataB[timelinePos++] & 0xff;
                    // The third byte picks an entry of timelineVars, which is added to the base
                    // animation index.
                    int animIndex = timelineVars[tileIndex];
                    timelineActors[slot].setAnim(baseAnimIndex + animIndex);
                }
                    break;
                // SET TIMELINE VARIABLE
                case 46: {
                    int destSlot = spriteDataB[timelinePos++] & 255;
                    int srcSlot = spriteDataB[timelinePos++] & 255;
                    // The second byte is stored as a literal value and is not read as an index.
                    timelineVars[destSlot] = srcSlot;
                }
                    break;
                case 30: {
                    int slot = spriteDataB[timelinePos++] & 255;
                    short i1 = (short)(spriteDataB[timelinePos] & 0xff | (spriteDataB[timelinePos + 1] & 0xff) << 8);
                    timelinePos += 2;
                    short i2 = (short)(spriteDataB[timelinePos] & 0xff | (spriteDataB[timelinePos + 1] & 0xff) << 8);
                    timelinePos += 2;
                    // Unlike opcode 21, these coordinates are only shifted left by 8, with no
                    // divide by 22 and multiply by 16.
                    timelineActors[slot].posX = i1 << 8;
                    timelineActors[slot].posY = i2 << 8;
                }
                    break;
                
                case 43: // JUMP TO LEVEL
                    // Java evaluates arguments left to right, so the first byte is the level and
                    // the second the entry value.
                    jumpToLevel(spriteDataB[timelinePos++] & 255, spriteDataB[timelinePos++] & 255);
                    redrawFlags |= 2;
                    break;

                // An unknown opcode consumes only its own byte, so any bytes meant as its operands
                // are read as the next opcodes.
                default:
                    break;
            }
        } while (timelinePos != timelineEnd);

    }

    static private void paintObjects() {
        paintActors(screenGraphics);
    }

    private static void paintActors(Graphics g) {

        // Nothing is drawn at cutsceneStep 3 or above, nor when no script has set up
        // timelineActors.
        if(cutsceneStep >= 3)
            return;
            
        try {
            if (timelineActors == null) {
                return;
            }

            
        // Drawing goes from slot 15 down to slot 0, so slot 0 is painted last.
        for (int i = 15; i >= 0; i--) {
            if (timelineActors[i] != null) {
                // Each actor is drawn 1792 units lower and then put back, so its stored position
                // stays unchanged.
                timelineActors[i].posY += 28 * 64;
                timelineActors[i].draw(g);
                timelineActors[i].posY -= 28 * 64;
            }
        }
        } catch (Exception ex) {
            System.out.println("PaintTaskObjects()");
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Repaints the top panel with the highlighted text line and the bottom panel with the timeline
     * prompt and message overlays, but only when bit 2 of redrawFlags is set.
     */
    static private void paintHud() {

        Sprite backdrop = spriteSheets[4];
        
        screenGraphics.setClip(0, 0, 176, 204);
        screenGraphics.clipRect(0, 0, 176, 204);

        // Any nonzero cutsceneStep is dropped to 0 here and forces a full panel repaint.
        if (cutsceneStep > 0) {
            cutsceneStep = 0;
            redrawFlags |= 2;
        }

        if ((redrawFlags & 2) != 0) {

            // Top panel
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 49);
            screenGraphics.setColor(0x993200);
            screenGraphics.drawLine(0, 48, 176, 48);
            screenGraphics.setColor(0x993200);
            screenGraphics.fillRect(0, 46, 176, 2);

            // The text for the highlighted line comes from string group 3, wrapped into the top
            // panel.
            if (highlightId != -1) {
            screenGraphics.setColor(0x4A84AD);
                textFont.resetTextState();
                textFont.drawWrappedText(screenGraphics, getString(3, highlightId), 38, 22, 138, 6);
            }
            
            // Bottom panel
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 161, 176, 43);
            screenGraphics.setColor(0x993200);
            screenGraphics.drawLine(0, 161, 176, 161);
            screenGraphics.setColor(0x993200);
            screenGraphics.fillRect(0, 162, 176, 2);

            if (timelineActors != null) {
                textFont.drawText(screenGraphics, getString(2, 335), 88, 177, 33);
                drawSidePair(screenGraphics, 96, 99);
                backdrop.drawFrame(screenGraphics, 4, 10, 202, 1, 0, 0);
            }

            if (messageA != null) {
                messageA.drawOverlay(screenGraphics);
                
            }

            if(hoverTower != null) {
                hoverTower.drawOverlay(screenGraphics);
            }

            // Clears every request bit, not just bit 2, so all pending redraw requests are
            // consumed by one repaint.
            redrawFlags = 0;
        }
    }
    /**
     * Fills the 176x204 screen black and draws an orange band from row 92 to row 114, framed by
     * double lines at rows 90 and 91 and at 115 and 116.
     */
    static private void paintBackdrop() {
        screenGraphics.setClip(0, 0, 176, 204);
        screenGraphics.clipRect(0, 0, 176, 204);

        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 204);

        screenGraphics.setColor(0x993200);
        screenGraphics.drawLine(0, 91, 176, 91);

        screenGraphics.drawLine(0, 90, 176, 90);

        screenGraphics.drawLine(0, 115, 176, 115);

        screenGraphics.drawLine(0, 116, 176, 116);
        screenGraphics.setColor(0xEC8B00);
        screenGraphics.fillRect(0, 92, 176, 23);

        counterSprite.paletteBase = 1;
        // Text from string group 2 is drawn at x 88, the middle of the 176-pixel width, inside the
        // band.
        counterSprite.drawText(screenGraphics, getString(2, 149), 88, 102, 3);
    }
}
