/*
 * Holds one game object's fixed-point position, its animation cursor, bit flags and a per-kind
 * params array, and runs its behaviour, which is selected by typeId. Each frame, tick advances the
 * animation and fires effects bound to particular frames, and update3 then runs the per-kind
 * logic. applyDamage and onEvent change state when something hits or signals the actor. respawn
 * resets the player for a new life, either fresh or from Game.savedState. The draw methods turn
 * the 8-bit fixed-point position into pixels, offset by the static player actor. The static tier
 * tables are indexed by Game.currentStage, and applyTuning rewrites them.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * Counts completed passes through the current action's frames, and only while loopLimited is
     * set. With maxLoops 0, the first wrap makes loopCount 1, which exceeds 0, so tick stops after
     * one full pass with the frame reset to 0.
     */
    public int loopCount = 0;
    public int maxLoops;
    // When set, the animation stops advancing once loopCount exceeds maxLoops
    public boolean loopLimited;
    /**
     * Positions carry 8 fractional bits: the draw code shifts right by 8, so 256 units make one
     * pixel.
     */
    public int posX;
    public int posY;
    public int lastX;
    public int deltaX;
    public int deltaY;
    public int facing;
    public int typeId;
    /**
     * Bit 1 marks a flipped actor and decides which key mask means forward. A set 0x20000000 bit
     * stops tick, and a set 0x80000 bit skips update3 entirely. A set 0x2000000 bit makes tick
     * call syncState after each frame step.
     */
    public int flags;
    public int groupId;
    public int state;
    public int state2;
    public int delay2;
    public int countdown;
    public Sprite sprite;
    public int action;
    public int frameIndex;
    /**
     * Counts updates spent on the current frame. A negative value disables animation in tick and
     * makes drawAt use its static drawing modes.
     */
    public int frameTick;
    public int[] bounds;
    /**
     * Slot meanings depend on typeId. For kinds 18954 and 19211, slots 1 and 2 receive posX and
     * posY at the end of each update3.
     */
    public int[] params;
    public Actor target;
    /**
     * For the player, a set flag blocks the area hit in update3. On mainActor, it decides whether
     * resetStatus writes 64 or 32 into params[5].
     */
    public boolean powered = false;

    public static int[] DEFAULT_WIDTHS = { 3, 3, 3, 3 };

    /**
     * Nine entries, one per value of Game.currentStage from 0 to 8. applyTuning overwrites only
     * the current stage's entry.
     */
    public static int[] TIER_ONE_VALUES = { 3, 5, 5, 5, 10, 10, 10, 10, 10 };

    public static int[] TIER_TWO_VALUES = { 3, 5, 5, 5, 5, 10, 10, 10, 10 };

    public static int[] TIER_THREE_VALUES = { 10, 10, 10, 10, 15, 15, 15, 15, 10 };

    public static int[] TIER_FOUR_VALUES = { 10, 10, 10, 10, 15, 15, 15, 15, 15 };

    public static int[] SPEED_TABLE_A = { 3, 6, 5, 6, 7, 6, 6, 8, 8 };

    public static int[] SPEED_TABLE_B = { 3, 3, 5, 5, 5, 10, 10, 10, 10 };

    // Its position is added to every drawn actor's position
    public static Actor player;
    public static Actor mainActor;
    /**
     * applyDamage returns at once when the player being hit is this actor.
     */
    public static Actor shieldedActor;
    public static Actor extraActor;
    public static boolean pendingFlag;
    public static int cooldown;
    public static int progressValue;
    public static int classId;
    public static int focusActor;
    public static int cntDown;
    public static int swapBase;
    public static boolean moving;

    /**
     * The player branch writes params indexes up to 83, so params must hold at least 84 entries.
     * Lives are recomputed first, then the flags, position and parameters are reset, and
     * params[1..3] are recorded last so they hold the adjusted spawn point.
     */
    public final void respawn(int type, int x, int y, boolean flipped, int mode) {
        Game.startCountdown += 0;
        countdown = Game.startCountdown;
        // Base of 2 lives plus one for each of upgrades 0, 3, 4 and 5 that equals 1, so all four
        // give 6.
        Game.maxLives = 2;
        if (Game.upgrades[0] == 1) {
            Game.maxLives++;
        }
        if (Game.upgrades[3] == 1) {
            Game.maxLives++;
        }
        if (Game.upgrades[4] == 1) {
            Game.maxLives++;
        }
        if (Game.upgrades[5] == 1) {
            Game.maxLives++;
        }
        params[23] = 0;
        pendingFlag = false;
        state = 1;
        state2 = 0;
        if (flipped) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
        // The third mask clears bit 0x20000000, which would otherwise keep tick from advancing the
        // respawned actor's animation.
        flags &= ~0x20000;
        flags &= 0xdfffffff;
        flags &= ~0x800000;
        resetInput();
        target = null;
        posX = x;
        // 1792 units is 7 pixels, so the actor appears 7 pixels above the requested y.
        posY = y - 1792;
        if (type == 18954) {
            Game.alertShown = false;
            Game.alertQueued = false;
            params[25] = 0;
            if (Game.savedState[0] == 0) {
                // fresh start: clear the player's parameters
                params[4] = 0;
                params[77] = 0;
                params[78] = 0;
                params[79] = -1;
                params[80] = -1;
                params[82] = 16;
                params[83] = 0;
                params[49] = -1;
                params[59] = -1;
                params[63] = -1;
                params[62] = -1;
                params[31] = 0;
                params[66] = -1;
                params[32] = 0;
                params[73] = -1;
                params[21] = 0;
                params[22] = 0;
                params[50] = -1;
                params[51] = 0;
                params[74] = 0;
                params[75] = 0;
                params[76] = 0;
                params[41] = 0;
                // The mode must be stored before applyModeFlags, because that method reads
                // params[6].
                params[6] = mode;
                applyModeFlags();
                Game.score = 0;
                Game.hitCount = 0;
                Game.comboCount = 0;
                Game.freshStart = true;
                Game.bonusCount = 0;
                Game.timeCount = 0;
                Game.itemCount = 0;
            } else {
                // restore from the saved state
                Game.playerActor.params[6] = mode;
                applyModeFlags();
                Game.playerActor.params[5] = Game.savedState[1];
                Game.playerActor.params[6] = Game.savedState[2];
                Game.playerActor.params[35] = Game.savedState[5];
                Game.score = Game.savedState[9];
                Game.hitCount = Game.savedState[10];
                Game.playerActor.params[42] = Game.savedState[11];
                Game.levelProgress = Game.savedState[12];
                Game.timeCount = Game.savedState[13];
                Game.itemCount = Game.savedState[14];
                Game.bonusCount = 0;
                Game.comboCount = 0;
            }
            resetPhysics();
        }
        // Slot 3 also receives posY, so slots 2 and 3 start out equal.
        params[1] = posX;
        params[2] = posY;
        params[3] = posY;
        Game.selectedIndex = -1;
        System.gc();
    }

    /**
     * The choice between 64 and 32 follows mainActor.powered, not this actor's own flag.
     */
    public final void resetStatus() {
        if (mainActor.powered) {
            params[5] = 64;
        } else {
            params[5] = 32;
        }
        params[42] = 0;
        params[35] = 0;
    }

    /**
     * Later checks win. With both 0x40 and 0x20 set, params[5] ends as 32. Bit 8 overrides both
     * with 8 and returns early, keeping its params[35]. For example, mode 0x48 with no upgrades
     * gives params[5] 8 and params[35] 30, while a mode without bit 8 zeroes params[35].
     */
    public final void applyModeFlags() {
        int mode;
        if (((mode = params[6]) & 0x40) != 0) {
            params[5] = 64;
        }
        if ((mode & 0x20) != 0) {
            params[5] = 32;
        }
        if ((mode & 8) != 0) {
            if (Game.upgrades[10] == 1) {
                params[35] = 99;
            } else if (Game.upgrades[7] == 1) {
                params[35] = 60;
            } else {
                params[35] = 30;
            }
            params[5] = 8;
            return;
        }
        params[35] = 0;
    }

    /**
     * A zero entry means the current value is kept. The array needs at least 8 entries, and only
     * the slot for Game.currentStage changes in each tier table.
     */
    private static void applyTuning(int[] values) {
        if (values[0] != 0) {
            TIER_ONE_VALUES[Game.currentStage] = values[0];
        }
        if (values[1] != 0) {
            TIER_TWO_VALUES[Game.currentStage] = values[1];
        }
        if (values[2] != 0) {
            TIER_THREE_VALUES[Game.currentStage] = values[2];
        }
        if (values[4] != 0) {
            TIER_FOUR_VALUES[Game.currentStage] = values[4];
        }
        if (values[5] != 0) {
            DEFAULT_WIDTHS[0] = values[5];
        }
        if (values[6] != 0) {
            DEFAULT_WIDTHS[1] = values[6];
        }
        if (values[7] != 0) {
            DEFAULT_WIDTHS[2] = values[7];
        }
        DEFAULT_WIDTHS[3] = values[7];
    }

    // Picks the hundreds, tens or ones digit of the value by difficulty
    private static int digitForDifficulty(int value) {
        int digit;
        if (Game.difficulty == 0) {
            digit = value / 100 % 10;
        } else if (Game.difficulty == 1) {
            digit = value / 10 % 10;
        } else {
            digit = value % 10;
        }
        // Maps stages to flag slots: stages 0 and 1 keep their index, stages 2 to 4 drop by one,
        // and stage 5 and above drop by two. Stages 0 to 8 therefore map to 0, 1, 1, 2, 3, 3, 4,
        // 5, 6.
        int shifted = Game.currentStage < 2 ? Game.currentStage : Game.currentStage - 1;
        int stageIndex = Game.currentStage >= 5 ? Game.currentStage - 2 : shifted;
        // Applies only when the digit is 2, which then becomes 5 if the mapped stage flag is 1.
        if (digit - 1 == 1 && Game.stageFlags[stageIndex] == 1) {
            digit = 5;
        }
        return digit;
    }

    /**
     * Every branch returns 1. The cleared-array lookups still run, so stageIndex has to lie within
     * those arrays.
     */
    private static int stageMultiplier() {
        int shifted = Game.currentStage < 2 ? Game.currentStage : Game.currentStage - 1;
        int stageIndex = Game.currentStage >= 5 ? Game.currentStage - 2 : shifted;
        if (Game.difficulty == 0) {
            if (Game.easyCleared[stageIndex] == 1) {
                return 1;
            }
            return 1;
        }
        if (Game.difficulty == 1) {
            if (Game.normalCleared[stageIndex] == 1) {
                return 1;
            }
            return 1;
        }
        if (Game.hardCleared[stageIndex] == 1) {
            return 1;
        }
        return 1;
    }

    /**
     * A negative index yields null, and tick and drawAt treat a null sprite as nothing to animate
     * or draw.
     */
    private static Sprite spriteAt(int index) {
        if (index < 0) {
            return null;
        }
        return Game.sprites[index];
    }

    /**
     * Forward is relative to facing: an unflipped actor tests mask 0x1010 and a flipped one tests
     * 0x2040. isBackPressed mirrors this.
     */
    private boolean isForwardPressed() {
        if ((flags & 1) == 0) {
            if ((Game.keyState & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        if ((Game.keyState & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    private boolean isBackPressed() {
        if ((flags & 1) != 0) {
            if ((Game.keyState & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        if ((Game.keyState & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    /** Advances the current animation by one tick and fires the frame-bound events. */
    public final void tick() {
        // Each early exit leaves frameTick unchanged, so the animation resumes exactly where it
        // stopped once the condition clears.
        if (loopLimited && loopCount > maxLoops) {
            return;
        }
        if (sprite == null) {
            return;
        }
        if (frameTick < 0) {
            return;
        }
        if ((flags & 0x20000000) != 0) {
            return;
        }
        int duration;
        // A duration of 0 holds the current frame indefinitely.
        if ((duration = sprite.frameDuration(action, frameIndex)) == 0) {
            return;
        }
        // With a duration of 3, the first two calls raise frameTick to 1 and 2 and return. The
        // third reaches 3, which is no longer below the duration, so the frame advances and the
        // counter restarts at 0.
        frameTick++;
        if (duration > frameTick) {
            return;
        }
        frameTick = 0;
        // Idle enemies recheck on every frame step. If the player is in range and reachable, the
        // enemy turns toward the x stored in params[1] and starts action 37. It returns before
        // frameIndex moves, so the new animation starts cleanly.
        if (typeId == 19211 && (state == 0 || state == 3 || state == 12)) {
            syncState();
            if (isPlayerInRange() && canReach()) {
                if (params[1] < posX) {
                    flags &= ~1;
                } else {
                    flags |= 1;
                }
                setAnimation(37);
                state = 4;
                Game.playSound(37);
                return;
            }
        }
        // This only sets flag 0x20000 and state 1. The current animation still advances below in
        // the same tick.
        if (typeId == 18954 && action == 28 && (Game.keyPressed & 0x900) != 0) {
            flags |= 0x20000;
            state = 1;
            resetInput();
        }
        // Kinds 17420 and 17474 fire once params[19] is armed and frameIndex reaches params[18].
        // Kinds 19211 and 17421 use params[33] and params[32], and they also spawn a projectile.
        // Both paths set params[34] to 1, which blocks repeat firing until other code clears it.
        if (typeId != 19211 && typeId != 17421) {
            if ((typeId == 17420 || typeId == 17474) && params[19] == 1 && frameIndex >= params[18]
                    && params[34] == 0) {
                params[19] = 0;
                if (testFlag(4)) {
                    spawnEffect(1);
                }
                // Grants bonus 5 on every 13th hit (13, 26, and so on). A hit count of 0 is
                // excluded even though 0 % 13 is 0.
                if (Game.hitCount % 13 == 0 && Game.hitCount > 0) {
                    mainActor.addBonus(5, true);
                }
                if (target != null && target.typeId == 17474) {
                    Game.targetCount--;
                    // Resetting to -1 means later decrements pass through -2 and beyond without
                    // ever reaching 0 again.
                    if (Game.targetCount == 0) {
                        Game.targetMode = 0;
                        Game.targetCount = -1;
                    }
                }
                params[34] = 1;
            }
        } else if (params[33] == 1 && frameIndex >= params[32] && params[34] == 0) {
            spawnProjectile(params[30], params[48]);
            params[33] = 0;
            if (testFlag(4)) {
                spawnEffect(1);
            }
            if (Game.hitCount % 13 == 0 && Game.hitCount > 0) {
                mainActor.addBonus(5, true);
            }
            if (target != null && target.typeId == 17474) {
                Game.targetCount--;
                if (Game.targetCount == 0) {
                    Game.targetMode = 0;
                    Game.targetCount = -1;
                }
            }
            params[34] = 1;
        }
        // On wrap, the frame returns to 0, the per-frame movement deltas are cleared and, if loops
        // are limited, the pass is counted.
        frameIndex++;
        if (frameIndex >= sprite.frameCount(action)) {
            if (loopLimited) {
                loopCount++;
            }
            frameIndex = 0;
            deltaX = 0;
            deltaY = 0;
        }
        if ((flags & 0x2000000) != 0) {
            syncState();
        }
    }

    /** Runs this actor's per-frame logic. */
    public final void update3() {
        // A thrown exception is printed with the low byte of typeId and then swallowed, so it ends
        // only this actor's update for the frame.
        try {
            if ((flags & 0x80000) != 0) {
                return;
            }
            delay2--;
            // These two bits last one update: they are cleared here, and only the state-0 branch
            // below sets them again.
            flags &= ~0x18000;
            if (this.typeId == 18954) {
                // On frame 2 of action 47, a held 1044 actor receives event 1 and loses its
                // shadow, and the player drops the reference.
                if (target != null && target.typeId == 1044 && action == 47 && frameIndex == 2) {
                    target.onEvent(1);
                    target.removeShadow();
                    target = null;
                    Game.playSound(36);
                }
                if (Game.alertShown) {
                    // keep the player inside the visible area
                    if (posX < 4096 - Game.cameraX) {
                        posX = 4096 - Game.cameraX;
                    }
                    if (posX > 77824 - Game.cameraX) {
                        posX = 77824 - Game.cameraX;
                    }
                    if (posY < 4096 - Game.cameraY) {
                        posY = 4096 - Game.cameraY;
                    }
                    if (posY > 43008 - Game.cameraY) {
                        posY = 43008 - Game.cameraY;
                    }
                }
            }
            // Kinds 17420, 17421, 17474, 18954 and 19211 all have bit 0x4000 set, so in state 0
            // they run this shared path instead of the switch below.
            if ((this.typeId & 0x4000) != 0 && state == 0) {
                checkLevelComplete();
                // tick resets frameTick to 0 when it moves to a new frame, so these effects fire
                // once per frame rather than on every update.
                if (frameTick == 0 && this.typeId == 18954) {
                    if ((action == 18 && frameIndex == 4 || action == 18 && frameIndex == 4) && !powered) {
                        // hit every nearby enemy
                        for (int index = 0; index < Game.activeCount2; index++) {
                            Actor other;
                            if ((other = Game.effects[index]).typeId == 19211
                                    && Game.abs(posX - other.posX) <= 9216
                                    && Game.abs(posY - other.posY) <= 5632 && other.state != 2) {
                                if (other.isAhead(this)) {
                                    other.onHit(3, other.flags & 1, action == 18 ? 17 : 21);
                                } else {
                                    other.onHit(3, other.flags & 1, 18);
                                }
                            }
                        }
                    }
                    if (action == 18 && frameIndex == 4) {
                        spawnEffect(16);
                        Game.playSound(36);
                    }
                    if (action == 41 && frameIndex == 3 || action == 47 && frameIndex == 3) {
                        spawnEffect(17);
                        Game.playSound(36);
                    }
                }
                if (this.typeId == 18954) {
                    if (action != 21 && action != 20 && action != 23 && action != 24 && action != 25
                            && action != 22) {
                        // Actions 20 to 25 receive only bit 0x2000000, so tick still calls
                        // syncState for them. Every other action also sets the high bits and the
                        // 0x18000 bits.
                        flags |= 0xc2018000;
                    } else {
                        flags |= 0x2000000;
                    }
                }
                if (this.typeId == 19211) {
                    flags |= 0x2018000;
                }
                // When the animation ends, the queued state2 becomes the current state and the
                // queue is cleared.
                if (isAnimationEnd()) {
                    state = state2;
                    state2 = 0;
                }
            } else {
                // Kinds without a case do nothing here, though their position mirroring below
                // still applies.
                switch (this.typeId) {
                    case 7:
                        move2();
                        break;
                    case 8:
                        updateFollow();
                        break;
                    case 9:
                        updateIdle();
                        break;
                    case 28:
                        updateWalking(true);
                        break;
                    case 64:
                        resetIdle();
                        break;
                    case 65:
                        updateSummon();
                        break;
                    case 85:
                        updateSpin();
                        break;
                    case 89:
                        updateAiState();
                        break;
                    case 93:
                        updateMarker();
                        break;
                    case 95:
                        updateFall();
                        break;
                    case 96:
                        updateJump();
                        break;
                    case 106:
                        updatePatrol();
                        break;
                    case 117:
                        updateStomp();
                        break;
                    case 119:
                    case 122:
                    case 123:
                    case 125:
                    case 140:
                    case 159:
                    case 160:
                    case 161:
                        updateDefault();
                        break;
                    case 120:
                        // Pairs with onEvent, which switches this kind from action 3 to action 4.
                        // The object is removed once that animation finishes.
                        if (action == 4 && isAnimationEnd()) {
                            Game.markObjectRemoved(this);
                        }
                        break;
                    case 121:
                        updateChase();
                        break;
                    case 139:
                        updateSwing();
                        break;
                    case 144:
                        updateRoll();
                        break;
                    case 1025:
                        updateShot();
                        break;
                    case 1026:
                        updateBurst();
                        break;
                    case 1040:
                        updateLaunch();
                        break;
                    case 1044:
                        updateRespawn();
                        break;
                    case 17420:
                        trySpawnChild();
                        break;
                    case 17421:
                        trySpawnHelper();
                        break;
                    case 17474:
                        updateSpawnerSpawns();
                        break;
                    case 18954:
                        update();
                        // Cleared right after the player's update, so these slots act as signals
                        // that last a single frame.
                        params[77] = 0;
                        params[37] = 0;
                        params[81] = 0;
                        params[84] = 0;
                        params[71] = 0;
                        params[32] = 0;
                        params[73] = -1;
                        break;
                    case 19211:
                        update2();
                        if (groupId == 0) {
                            updatePosition();
                        }
                        break;
                    default:
                        break;
                }
            }
            if (this.typeId == 18954 || this.typeId == 19211) {
                params[1] = posX;
                params[2] = posY;
            }
            if (this.typeId == 19211 && state == 3) {
                params[1] = posX;
                params[2] = posY;
            }
            return;
        } catch (Exception e) {
            System.out.println("exception update for obj " + (this.typeId & 0xFF));
            e.printStackTrace();
            return;
        }
    }

    /**
     * Dispatches by typeId. Kinds 1045 and 1092 ignore damage, the player ignores it while it is
     * the shielded actor, and kind 19211 ignores it while params[43] is positive.
     */
    private void applyDamage(int damageType, int direction, int reaction) {
        int[] effectData = { 14, 0, 1 };
        switch (this.typeId) {
            case 65:
                switch (params[5]) {
                    // Spawns two new actors at this actor's pixel position, one at the y taken
                    // from bounds[1], and then moves to state 3.
                    case 2: {
                        int[] shotData = { 1, 0, 1 };
                        new Actor(8, 1, posX >> 8, bounds[1] >> 8, shotData);
                        state = 3;
                        new Actor(125, 16, posX >> 8, posY >> 8, null);
                        return;
                    }
                    case 3:
                        if (params[5] == 3 && state == 0) {
                            state = 2;
                            return;
                        }
                        return;
                    case 4:
                        state = 1;
                        params[7] = 0;
                        return;
                    case 5:
                        state = 3;
                        return;
                    default:
                        return;
                }
            case 1045:
            case 1092:
                return;
            case 18954:
                if (this == shieldedActor) {
                    return;
                }
                takeDamage(damageType, direction, reaction);
                return;
            case 19211:
                // still within the hit cooldown
                if (params[43] > 0) {
                    return;
                }
                onHit(damageType, direction, reaction);
                return;
            default:
                break;
        }
    }

    /**
     * Reacts to a signal by typeId, and the event value matters only for some kinds. Kind 81
     * toggles params[1] between 0 and 1 regardless of the event, leaving other values unchanged.
     */
    public final void onEvent(int event) {
        switch (this.typeId) {
            case 81:
                if (params[1] == 0) {
                    params[1] = 1;
                    return;
                }
                if (params[1] == 1) {
                    params[1] = 0;
                }
                break;
            case 86:
                if (event == 0) {
                    state = 1;
                    return;
                }
                if (event == 1) {
                    state = 0;
                    return;
                }
                break;
            case 120:
                if (action == 3) {
                    setAnimation(4);
                    return;
                }
                break;
            case 1028:
                if (event == 0) {
                    // respawn also clears this bit.
                    flags |= 0x800000;
                    return;
                }
                flags &= ~0x800000;
                return;
            case 1044:
                // A positive event resets the actor when params[4] is set. Otherwise, with
                // params[0] at 0, it collects params[2] if it lies in 0 to 99. Any other case sets
                // state 2 and collects two targets.
                if (event > 0) {
                    if (params[4] > 0) {
                        setAnimation(10);
                        state = 0;
                        params[5] = -2;
                        return;
                    }
                    if (params[0] == 0) {
                        params[5] = -2;
                        setAnimation(10);
                        state = 0;
                        if (params[2] < 100 && params[2] >= 0) {
                            Game.collectTarget(251, params[2]);
                        }
                        // On stage 6, the first hazard's params[2] counter rises by one per event
                        // but stops at 3.
                        if (Game.currentStage == 6 && Game.hazardObjects[0] != null
                                && Game.hazardObjects[0].params[2] < 3) {
                            Game.hazardObjects[0].params[2]++;
                            return;
                        }
                        break;
                    }
                    state = 2;
                    if (params[2] < 100 && params[2] >= 0) {
                        Game.collectTarget(251, params[2]);
                    } else {
                        Game.collectTarget(params[2], 0);
                    }
                    Game.collectTarget(params[1], params[0]);
                    return;
                }
                params[5] = -2;
                if (params[0] == 0) {
                    setAnimation(10);
                    state = 0;
                    return;
                }
                state = 2;
                return;
            case 1045:
                if (state == 0) {
                    Game.playSound(7);
                    setAnimation(23);
                    state = 3;
                    flags |= 0x40000000;
                    return;
                }
                if (state == 4) {
                    setAnimation(23);
                    state = 5;
                    flags |= 0x40000000;
                    return;
                }
                break;
            case 1092:
                if (state == 0) {
                    state = 3;
                    Game.actorE = this;
                    return;
                }
                if (state == 4) {
                    if (state2 == 0) {
                        setAnimation(23);
                    } else {
                        setAnimation(12);
                    }
                    state = 5;
                    return;
                }
                break;
            case 17420:
                if (event == 0) {
                    countdown = 0;
                    return;
                }
                if (params[11] == 0) {
                    // With no delay in params[11], action 18 starts only when the target is absent
                    // or in state 2, the state is 1 and countdown is positive. With a delay,
                    // countdown is spent instead.
                    if (target != null && target.state != 2 || state != 1 || countdown <= 0) {
                        break;
                    }
                    startAction(18, 3);
                    return;
                }
                state = 1;
                delay2 = params[11];
                countdown--;
                return;
            case 17421:
                if (event == 0) {
                    countdown = 0;
                    return;
                }
                // The countdown reloads from params[9] on every non-zero event, even when the
                // state change below is refused.
                countdown = params[9];
                if (target != null && target.state != 2 || state != 1) {
                    break;
                }
                state = 3;
                return;
            case 17474:
                return;
            case 19211:
                // Any event moves the enemy to state 7 and queues state 12, which update3 switches
                // to when the animation ends.
                state = 7;
                state2 = 12;
                facing = 2;
                return;
            default:
                break;
        }
    }

    /**
     * Uses world coordinates, so the player's position is added as an offset.
     */
    public final void draw(Graphics gg) {
        drawAt(gg, false);
    }

    /** Draws the actor; unless screenCoords is set, the player's position is added as an offset. */
    public final void drawAt(Graphics gg, boolean screenCoords) {
        if (sprite == null) {
            return;
        }

        int x = posX >> 8;
        int y = posY >> 8;
        if (!screenCoords) {
            // The offsets are added before the shift so that fractional parts combine before
            // rounding to pixels.
            x = (posX + player.posX) >> 8;
            y = (posY + player.posY) >> 8;
        }

        if (this.typeId == 162) {
            x = 0;
        }

        // There are three drawing modes. A non-negative frameTick draws the animated frame.
        // Otherwise, a non-negative action draws a simple image. Otherwise, a non-negative
        // frameIndex draws a layer. When all three are negative, nothing is drawn.
        if (frameTick >= 0) {
            sprite.drawFrame(gg, action, frameIndex, x, y, flags, 0, 0);
            return;
        }
        if (action >= 0) {
            sprite.drawSimple(gg, action, x, y, flags);
            return;
        }
        if (frameIndex >= 0) {
            sprite.drawLayer(gg, frameIndex, x, y, flags, 0, 0);
        }
    }

    /** Draws a text label above this actor.
     *
     * @param gg the graphics context to draw into
     * @param text the label text to display */
    public final void drawLabel(Graphics gg, String text) {
        int offX, offY, clipW, clipH, x, y;

        Sprite.cacheX = Sprite.cacheY = -1;

        Game.fontText.setText(text);

        offX = gg.getClipX();
        offY = gg.getClipY();
        clipW = gg.getClipWidth();
        clipH = gg.getClipHeight();

        // The label uses the raw position without the player offset, 10 pixels above the actor.
        // Its text box is 160 pixels wide and starts 82 pixels to the left.
        x = posX >> 8;
        y = (posY >> 8) - 10;
        gg.setClip(offX, offY, clipW, clipH);

        Game.fontText.drawString(gg, text, x - 82, y, 160, 3);
    }

    /** Draws this actor's text at its position.
     *
     * <p>The text glyph cache is invalidated so the font renders freshly.
     *
     * @param gg the graphics context to draw into */
    public final void drawText(Graphics gg) {

        // The text is looked up from params[1] and params[0], and it is drawn at the actor's raw
        // pixel position with alignment reset to 0.
        String s = Game.getString(this.params[1], this.params[0]);

        Sprite.cacheX = Sprite.cacheY = -1;

        Game.fontText.setText(s);

        gg.getClipX();
        gg.getClipY();
        gg.getClipWidth();
        gg.getClipHeight();

        final int x = posX >> 8;
        final int y = posY >> 8;

        Game.fontText.clearText();
        Game.fontText.alignment = 0;
        Game.fontText.drawString(gg, s, x, y, 160, 0);
    }

    /** Draws an information box for this actor (with its sprite) relative to the player. */
    private void drawInfoBox(Graphics gg) {
        final String s = Game.getString(this.params[1], this.params[0]);

        Game.fontText.setText(s);

        final int offX = gg.getClipX();
        final int offY = gg.getClipY();
        final int clipW = gg.getClipWidth();
        final int clipH = gg.getClipHeight();

        // The box starts 2 pixels left of the actor and frameHeight plus 4 pixels above it. It
        // measures frameWidth plus 4 wide and frameHeight plus 8 high.
        int x = ((this.posX + player.posX) >> 8) - 2;
        int y = ((this.posY + player.posY) >> 8) - 4 - Sprite.frameHeight;
        int w = Sprite.frameWidth + 4;
        int h, shift = 0;
        h = Sprite.frameHeight + 4 * 2;
        // keep the box on a 320-pixel-wide screen
        if (x + w + 2 >= 320) {
            shift = x + w + 2 - 320;
        } else if (x + w - 2 <= 0) {
            shift = x + w - 2;
        }
        // In boss mode the box is never shifted, even past the screen edges.
        if (Game.bossMode)
            shift = 0;
        x -= shift;

        // The clip is narrowed only to paint the box and is restored before the text and sprite
        // draw. Those reuse the same shift, so they stay aligned with the box.
        gg.clipRect(x, y, w + 1, h + 1);

        gg.setColor(0xFFFFFF);
        gg.fillRect(x, y, w, h);
        gg.setColor(0x000000);
        gg.drawRect(x, y, w, h);

        gg.setClip(offX, offY, clipW, clipH);

        x = ((this.posX + player.posX) >> 8) - shift;
        y = ((this.posY + player.posY) >> 8) - Sprite.frameHeight;
        Game.fontText.drawAnchored(gg, s, x, y, 20);
        this.sprite.drawFrame(gg, this.action, this.frameIndex, x, y + Sprite.frameHeight, this.flags, 0, 0);
    }

}
