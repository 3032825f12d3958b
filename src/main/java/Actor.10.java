/**
 * 其实就是一个带图片的rpg actor类,代表玩家,敌人,NPC或者物体.<br>
 * posX,posY,state = Body<br>
 * link = 有些actor通过这个指针连在一起<br>
 * blt = sprite in res:Actor<br>
 * fis = int param array:额外参数
 */
public final class Actor {

    public int typeId, flags;
    public int sprite_action;
    public int sprite_image;
    public boolean loopFlag;
    public int delay2;
    /**
     * Positions are fixed point with 12 fractional bits, so one tile is 4096 units and posX >> 12
     * is the tile column. lastX holds posX from the start of update2, so updatePosition can roll
     * back a blocked move.
     */
    public int posX, posY, lastX;
    /**
     * deltaY adds up every vertical correction applyGravity makes when it snaps a landed actor
     * onto its tile row.
     */
    public int deltaY;
    /**
     * fis is a per-actor slot array read at fixed indexes. Here [4] is the fall speed, [1] and [2]
     * hold the position saved while falling, [14] is a frame countdown and [29] the removal phase.
     * addXpToActor and updateStomp use [0] to [4] for their own counters. update2 reads up to
     * index 47, so the array must be at least that long for actors it runs on.
     */
    public int[] bounds, fis;
    /**
     * state picks the branch of update2: 2 is removal, 3 plays an animation and then moves to
     * nextState, 4 is falling, 5 to 7 hand off to other routines, 8 waits for an animation, and 12
     * turns toward the player and counts down.
     */
    public int state, nextState, waitCount;
    public int group;
    public int face;
    //
    public Sprite blt;
    /**
     * target may point back at this actor, which deactivate relies on when it clears
     * target.target. link is followed by updateChase and is removed together with this actor.
     */
    public Actor target, after, link, before;
    public int aniFrame = 0;
    public boolean dying = false;
    public boolean dead = false;
    public static int[] fps;
    public static Actor viewport;
    /**
     * player is dereferenced without null checks by update2, updateStomp, spawnBonus and
     * spawnEffect, so it must be set before any of them runs.
     */
    public static Actor player;
    public static Actor sharedActor;
    public static Actor spareActor;
    /**
     * While paused is set, applyGravity neither moves the actor nor reports a fall. update2 also
     * reads it when choosing where a pushed actor goes.
     */
    public static boolean paused;
    public static int y;
    public static int[] sharedValues;
    public static int sharedCounter;
    public static boolean sharedFlag;
    public static boolean sharedSwitch;

    static {
        fps = new int[]{3, 3, 5, 3, 5, 6, 6, 6, 6};
    }

    /**
     * fis[1] acts as a phase. At 0 the caller's phase value is added to fis[0] and the phase
     * becomes 2. At 2 a stage-dependent amount is added; any other phase adds one. Both of those
     * leave the phase at 3. Example: fis[0]=10, fis[1]=2 and stageId 3 give fis[0]=15 and
     * fis[1]=3.
     */
    public static void addXpToActor(Actor actor, int phase) {
        int cur = actor.fis[0];
        int next = 3;
        if (actor.fis[1] == 0) {
            cur += phase;
            next = 2;
        } else if (actor.fis[1] == 2) {
            switch (GameCanvas.stageId) {
                case 0:
                    cur += 14;
                    break;
                case 1:
                    cur += 6;
                    break;
                case 2:
                    cur += 3;
                    break;
                case 3:
                    cur += 5;
                    break;
                case 4:
                    cur += 6;
                    break;
                case 5:
                    cur += 4;
                    break;
                case 6:
                    cur += 6;
                    break;
                case 7:
                    cur += 2;
                    break;
                case 8:
                    cur += 3;
                    break;
            }
        } else {
            // Every listed stage adds exactly one. A stageId outside 0 to 8 adds nothing in either
            // table, but fis[1] is still set to 3.
            switch (GameCanvas.stageId) {
                case 0:
                    ++cur;
                    break;
                case 1:
                    ++cur;
                    break;
                case 2:
                    ++cur;
                    break;
                case 3:
                    ++cur;
                    break;
                case 4:
                    ++cur;
                    break;
                case 5:
                    ++cur;
                    break;
                case 6:
                    ++cur;
                    break;
                case 7:
                    ++cur;
                    break;
                case 8:
                    ++cur;
                    break;
            }
        }
        actor.fis[0] = cur;
        actor.fis[1] = next;
    }

    /**
     * Leaves state 1 only after its animation has finished, so the last frame is shown before the
     * command is removed.
     */
    private void resetIdle() {

        if (this.state == 1 && this.isAnimationEnd()) {
            this.state = 0;
            GameCanvas.remove_command(this);
        }

    }

    /**
     * State 4 waits for its animation and then moves to 5, and state 5 removes the command on the
     * next call. In any other state the actor copies its link's position each frame and counts
     * those frames in delay2. Without a link it is removed. A state-4 actor still animating is
     * removed once delay2 is above 12.
     */
    private void updateChase() {

        if (this.state == 4 && this.isAnimationEnd()) {
            this.state = 5;
        } else if (this.state == 5) {
            GameCanvas.remove_command(this);
        } else {
            if (this.state != 4 && (this.link != null)) {
                ++this.delay2;
                this.posX = this.link.posX;
                this.posY = this.link.posY;
            } else if (this.link == null && this.state != 4) {
                GameCanvas.remove_command(this);
            } else {
                if (this.delay2 > 12) {
                    GameCanvas.remove_command(this);
                }
            }
        }

        // This runs after whichever branch was taken, so an actor without flag 4 is removed even
        // while it is following its link.
        if (!this.hasFlag(4)) {
            GameCanvas.remove_command(this);
        }

    }

    /**
     * fis[0] is a small progress counter: level 6 moves it from 0 to 1 (and stops the camera
     * follow), and level 8 moves it from 1 to 2. fis[3] counts calls up to fis[4] and is set to -1
     * once it fires, so the trigger runs only once. Example: fis[3]=0 and fis[4]=3 fire on the
     * fourth call.
     */
    private void updateStomp() {

        switch (GameCanvas.currentLevel2) {
            case 6:
                if (this.fis[2] == 3 && this.fis[0] == 0) {
                    GameCanvas.cameraFollow = false;
                    ++this.fis[0];
                }
                break;
            default:
                break;
        }

        if (GameCanvas.currentLevel2 == 8
                && Actor.player.sprite_action == 243
                && Actor.player.isAnimationEnd()
                && this.fis[0] == 1) {
            this.fis[0] = 2;
            GameCanvas.handleCommand(251, 1);
        } else {
            if (this.fis[3] < 0) {
                return;
            }

            if (this.fis[3] >= this.fis[4]) {
                // A player still in action 21, 17 or 15 is returned to state 1 with animation 0,
                // and bit 0x20000000 is cleared, before being snapped to the ground.
                if (Actor.player.sprite_action == 21
                        || Actor.player.sprite_action == 17
                        || Actor.player.sprite_action == 15) {
                    Actor.player.flags &= 0xDFFFFFFF;
                    Actor.player.state = 1;
                    Actor.player.setAnimation(0);
                }

                Actor.player.snapToGround();
                // Levels 1 and 6 never send command 251. Level 1 instead starts script -1 only
                // when the player's waitCount is positive.
                if (GameCanvas.currentLevel2 == 1
                        || GameCanvas.currentLevel2 == 6) {
                    if (GameCanvas.currentLevel2 == 1
                            && Actor.player.waitCount > 0) {
                        GameCanvas.enableTouch = false;
                        GameCanvas.isActorB = false;
                        GameCanvas.screenLocked = false;
                        GameCanvas.startScript(-1);
                    }
                } else {
                    GameCanvas.handleCommand(251, this.fis[1]);
                }

                this.fis[3] = -1;
            } else {
                ++this.fis[3];
            }
        }
    }

    /**
     * Only type 3 and type 24 produce an actor. Type 3 always uses column 14 and picks image 1
     * while the player is dying, else 0. Type 24 takes both values from the caller and does
     * nothing if either is negative. slotICount wraps back to 0 once it reaches 64.
     */
    private static void spawnBonus(int type, int col, int sprite_image) {
        int[] fis = new int[0];
        if (GameCanvas.slotICount >= 64) {
            GameCanvas.slotICount = 0;
        }
        Actor o = null;
        int imgIndex = 0;
        switch (type) {
            case 3:
                o = new Actor(121, 14, 0, 0, fis);
                imgIndex = player.dying ? 1 : 0;
                break;
            case 24:
                if (col < 0 || sprite_image < 0) {
                    break;
                }
                o = new Actor(121, col, 0, 0, fis);
                imgIndex = sprite_image;
                break;
        }

        if (o == null) {
            return;
        }

        o.setAnimation(imgIndex);

        // The bonus copies the player's facing bit and starts 1792 units (less than half a tile)
        // below the player's position, in state 4.
        if ((player.flags & 1) != 0) {
            o.flags |= 1;
        }

        o.posX = player.posX;
        o.posY = player.posY + 1792;
        o.state = 4;
    }

    /**
     * Creates an effect actor whose variant is 1 for types 17 to 19 and 0 otherwise. It then
     * configures that effect through GameCanvas.effects and points its target at this actor.
     * bonusCount wraps to 0 at 10 before the new effect is made.
     */
    private void spawnEffect(int type) {
        int[] fis = new int[0];
        if (GameCanvas.bonusCount >= 10) {
            GameCanvas.bonusCount = 0;
        }
        switch (type) {
            case 17:
            case 18:
            case 19:
                new Actor(64, 1, this.posX, this.posY, fis);
                break;
            default:
                new Actor(64, 0, this.posX, this.posY, fis);
                break;
        }

        // 新建的效果位于上一个槽位
        int index = 0;
        if (GameCanvas.bonusCount > 0) {
            index = GameCanvas.bonusCount - 1;
        }

        // Every type sets the target. Types without a case below keep the effect's default
        // position and animation.
        GameCanvas.effects[index].target = this;
        switch (type) {
            case 0:
                switch (this.typeId) {
                    case 18954:
                        GameCanvas.effects[index].state = 1;
                        // For typeId 18954 the offset is in 1/256 tiles after the shift: 20 << 8 =
                        // 5120 puts the effect 1.25 tiles toward +x, and -40 << 8 = -10240 puts it
                        // 2.5 tiles toward -x. It is raised by 0x3600 (3.375 tiles) unless the
                        // player has flag 0x20000.
                        int offsetX = 0;
                        if ((this.flags & 1) != 0) {
                            offsetX = -40;
                        } else {
                            offsetX = 20;
                        }
                        GameCanvas.effects[index].posX = this.posX + (offsetX << 8);
                        GameCanvas.effects[index].setAnimation(8);
                        if ((Actor.player.flags & 0x20000) == 0) {
                            GameCanvas.effects[index].posY = this.posY - 0x3600;
                        }
                        break;
                }
                break;
            case 7:
                switch (this.typeId) {
                    case 18954:
                        GameCanvas.effects[index].posX = this.posX;
                        GameCanvas.effects[index].posY = this.posY;
                        // Player action 0x10 selects animation 2. Action 0x1E selects animation 3
                        // and shifts the effect 0x1400 (1.25 tiles): toward +x with its own bit 0
                        // set when the player's bit 0 is clear, otherwise toward -x.
                        if (Actor.player.sprite_action == 0x10) {
                            GameCanvas.effects[index].setAnimation(0x2);
                        } else if (Actor.player.sprite_action == 0x1E) {
                            GameCanvas.effects[index].setAnimation(0x3);
                            if ((Actor.player.flags & 0x1) == 0) {
                                GameCanvas.effects[index].flags |= 0x1;
                                GameCanvas.effects[index].posX += 0x1400;
                            } else {
                                GameCanvas.effects[index].posX -= 0x1400;
                            }
                        }
                        GameCanvas.effects[index].state = 1;

                        break;
                }
                break;
            case 12:
                switch (this.typeId) {
                    case 144:
                        GameCanvas.effects[index].state = 1;
                        GameCanvas.effects[index].setAnimation(12);

                        GameCanvas.effects[index].posX = this.posX;
                        GameCanvas.effects[index].posY = this.posY;
                        break;
                }
                break;
            // Types 14 and 15 differ only in that 14 sets the effect's bit 0. Both start 1280
            // units (5/16 tile) below the actor.
            case 14:
                GameCanvas.effects[index].posX = this.posX;
                GameCanvas.effects[index].posY = this.posY + 1280;
                GameCanvas.effects[index].setAnimation(3);
                GameCanvas.effects[index].state = 1;
                GameCanvas.effects[index].flags |= 1;
                break;
            case 15:
                GameCanvas.effects[index].posX = this.posX;
                GameCanvas.effects[index].posY = this.posY + 1280;
                GameCanvas.effects[index].setAnimation(3);
                GameCanvas.effects[index].state = 1;
                break;
        }

        // Types 0 to 7 get face 2 even if the switch above left them otherwise untouched.
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                GameCanvas.effects[index].face = 2;
                break;
        }
    }


    /**
     * x is rounded to the nearest column by adding half a tile. The look-ahead column is one to
     * the right when bit 0 is clear, or two to the left when it is set. Example: x=0x5000 gives
     * column 5, so the look column is 6 or 3. With checkTop, a hazard tile in that column at the
     * actor's row or either of the two rows above counts as blocked. After that, unless fis[9] is
     * 1, a missing solid tile under either of the two columns beneath the actor also counts as
     * blocked.
     */
    private boolean isBlockedAhead(int x, boolean checkTop) {
        int var_units = x + 2048 >> 12;
        int var_tens = (this.flags & 1) == 0 ? 1 : -2;
        int var = var_units + var_tens;

        int tile_y = this.posY >> 12;
        int z = 0;
        if (checkTop) {  // 检测前方3个tile是否阻挡
            for (int i = 0; i < 3; ++i) {
                if (isHazardTile(tileAt(var, tile_y - i))) {
                    z |= 1 << i;
                }
            }

            if (z != 0) {
                return true;
            }
        }

        int tile1 = tileAt(var_units - 1, tile_y + 1);
        int tile2 = tileAt(var_units - 0, tile_y + 1);

        boolean v4 = isSolidTile(tile1);
        boolean v5 = isSolidTile(tile2);

        if (fis[9] != 1) {
            if (!v4 || !v5) {
                return true;
            }
        }

        return false;
    }

    /**
     * The three tiles checked below the actor are the current column and the next two when bit 0
     * is clear. When bit 0 is set they are the three columns to the left (v1-1 to v1-3). Any one
     * that is not solid reports a gap.
     */
    private boolean hasGapAhead() {
        // 检测前方3格是否有洞
        int v1 = this.posX + 2048 >> 12;
        int tileY = this.posY >> 12;

        int ret = 0;
        for (int i = 0; i < 3; ++i) {
            int tile_x = v1 + (((this.flags & 1) == 0) ? i : -1 - i);
            int v3 = tileAt(tile_x, tileY + 1);
            boolean v4 = isSolidTile(v3);
            if (!v4) {
                ret |= (1 << i);
            }
        }

        if (ret != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * States 8, 4 and 2 are left untouched. In other states a position that canStep rejects is
     * replaced. The x goes back to lastX, or, if x has not changed since then, to fis[1]. The y is
     * taken from fis[2]. Both come from the last frame spent in state 4.
     */
    private void updatePosition() {
        if (this.state == 8) {
            return;
        }

        if (this.state == 4) {
            return;
        }

        if (this.state == 2) {
            return;
        }

        if (!this.canStep()) {
            if (this.posX != this.lastX) {
                this.posX = this.lastX;
            } else {
                this.posX = this.fis[1];
            }
            this.posY = this.fis[2];
            this.flags |= 0x40000000;
        }
    }

    /**
     * Looks only at the actor's own cell and its two neighbours in the same row. A solid left
     * neighbour clears bit 0 and a solid right neighbour sets it, and only while the own cell is
     * open. If both neighbours are solid, the right one wins because it is applied last.
     */
    private void turnAtEdges() {
        int varOut1 = this.posX >> 12;
        int varOut2 = this.posY >> 12;

        boolean v4 = isSolidTile(tileAt(varOut1, varOut2));
        boolean v5 = isSolidTile(tileAt(varOut1 - 1, varOut2));
        boolean v6 = isSolidTile(tileAt(varOut1 + 1, varOut2));

        if (v5 && !v4) {
            this.flags &= ~1;
        }

        if (v6 && !v4) {
            this.flags |= 1;
        }
    }

    /**
     * Returns false only while action 13 is still before its last two frames. Example: with 8
     * frames, images 6 and 7 return true.
     */
    private boolean canContinue() {
        if (this.sprite_action != 13 || this.sprite_image >= this.blt.getFrameCount(this.sprite_action) - 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests the two tiles beneath the feet, in columns orf1 and orf1-1. If exactly one is solid,
     * the actor moves one tile sideways while falling. If neither is, it falls straight down. If
     * both are, it lands. Each falling step moves it down by fis[4]+256 and raises fis[4] by 512,
     * capped at 3072 for the sideways cases and 2048 for the straight fall. Example: starting from
     * 0, the steps are 256, 768, 1280, and so on. Returns true while falling.
     */
    private boolean applyGravity() {
        if (this.sprite_action == 79) {
            return false;
        }

        if (Actor.paused) {
            return false;
        }

        int orf1 = this.posX + 0x800 >> 12;
        int orf2 = this.posY >> 12;

        boolean v2 = isSolidTile(tileAt(orf1, orf2 + 1));
        boolean v3 = isSolidTile(tileAt(orf1 - 1, orf2 + 1));

        int t, v12;
        if (v2 && !v3) {
            this.posX -= 4096;
            this.posY += (this.fis[4] + 256);
            t = this.fis[4] + 512;
            if (t > 3072) {
                t = 3072;
            }
            this.fis[4] = t;
            this.flags |= 0x40000000;
            return true;
        } else if (!v2 && v3) {
            this.posX += 4096;
            this.posY += (this.fis[4] + 256);
            t = this.fis[4] + 512;
            if (t > 3072) {
                t = 3072;
            }
            this.fis[4] = t;
            this.flags |= 0x40000000;
            return true;
        } else if (!v2 && !v3) {
            this.posY += (this.fis[4] + 256);
            t = this.fis[4] + 512;
            if (t > 2048) {
                t = 2048;
            }
            this.fis[4] = t;
            this.flags |= 0x40000000;
            return true;
        } else {
            // On landing, y is set to 3840 units (15/16 tile) into the current row, and the size
            // of that correction is added to deltaY. fis[4] is not reset here.
            v12 = this.posY;
            this.posY = (orf2 << 12) + 3840;
            this.deltaY += (this.posY - v12);
            return false;
        }
    }

    // 移除自己和link,并解除与其他actor的关联(只执行一次)
    public final void deactivate() {

        if (this.dead) {
            return;
        }

        // The link is removed before the reference is cleared, because afterwards it could no
        // longer be reached.
        GameCanvas.remove_command(this.link);
        this.link = null;
        GameCanvas.slotDCountE2++;
        GameCanvas.removedCount++;
        if (Actor.player.target == this) {
            Actor.player.target = null;
        }
        // Assumes the pairing goes both ways, so the partner stops pointing at an actor that is
        // being removed.
        if (this.target != null) {
            this.target.target = null;
        }

        GameCanvas.remove_command(this);
        this.dead = true;
    }

    /**
     * Per-frame update for an actor driven by this class. It records lastX, settles face and
     * flags, applies gravity, handles the ground-search mode, pushes against the player, and
     * finally runs the state machine. Several branches return early, so later steps are skipped in
     * those frames.
     */
    private void update2() {
        // group is kept only while state is 1 or 5, or nextState is 12. Otherwise it is cleared
        // each frame.
        if (this.group != 0) {
            if (this.state != 1
                    && this.state != 5
                    && this.nextState != 12) {
                this.group = 0;
            }
        }

        this.lastX = this.posX;
        // face becomes 2 while the player is in state 11 and touching this actor, or while the
        // player is busy. It is 1 otherwise.
        if (this.state != 2
                && Actor.player.state == 11
                && intersects(this.bounds,
                Actor.player.getBounds())) {
            this.face = 2;
        } else if (isPlayerBusy()) {
            this.face = 2;
        } else {
            this.face = 1;
        }

        // fis[43] counts down and jumps to -1 in the call where it would reach zero, so a finished
        // countdown differs from an unset 0. Example: 2, then 1, then -1.
        if (this.fis[43] > 0) {
            --this.fis[43];
            if (this.fis[43] == 0) {
                this.fis[43] = -1;
            }
        }

        // While an event is running, an actor whose animation has ended is marked with bit
        // 0x20000000 and does nothing more this frame. With no event running, the bit is cleared.
        if (!GameCanvas.isActorB && GameCanvas.activeEvent == null) {
            this.flags &= 0xDFFFFFFF;
        } else {
            if (this.isAnimationEnd()) {
                this.flags |= 0x20000000;
                return;
            }
        }

        // Gravity is skipped while the target has typeId 17421. A fall that starts outside state 4
        // switches to state 4 with sound and animation 0x25, and the actor turns according to the
        // walls beside it.
        if (this.target == null
                || (this.target != null && this.target.typeId != 17421)) {
            if (this.applyGravity()
                    && this.state != 4) {
                this.flags |= 0x40000000;
                this.state = 4;
                GameCanvas.playSound(0x25);
                this.setAnimation(0x25);
                this.turnAtEdges();
            }
        }

        this.flags |= 0x18000;
        this.flags |= 0x2000000;

        // The downward scan stops at mapHeight-1 and the upward scan at row 0, so both loops end
        // even on a map with no hazard tiles. In this mode the actor ends each frame here: states
        // 2, 3, 4 and 13 show animation fis[47] (defaulting to 24 or 9 by fis[39]), and all other
        // states show animation 0.
        if (GameCanvas.scrollX2 == 1) {
            // 先向下找到地面,再向上退出地面
            int varOut1 = this.posX + 2048 >> 12;
            int varOut2 = this.posY >> 12;
            while (true) {
                int v2 = tileAt(varOut1 - 1, varOut2);
                int v4 = tileAt(varOut1, varOut2);
                if (isHazardTile(v2) || isHazardTile(v4)) {
                    break;
                }

                ++varOut2;
                if (varOut2 < GameCanvas.mapHeight - 1) {
                    continue;
                }

                break;
            }

            while (true) {
                int v3 = tileAt(varOut1 - 1, varOut2);
                int v4_ = tileAt(varOut1, varOut2);
                if (!isHazardTile(v3) && !isHazardTile(v4_)) {
                    break;
                }

                if ((--varOut2) <= 0) {
                    break;
                }
            }

            this.posY = (varOut2 << 12) + 3840;
            if (this.state != 2
                    && this.state != 3
                    && this.state != 4
                    && this.state != 13) {
                this.setAnimation(0);
                return;
            } else {
                if (this.fis[47] == 0) {
                    if (this.fis[39] == 1) {
                        this.fis[47] = 24;
                    } else {
                        this.fis[47] = 9;
                    }
                }

                this.setAnimation(this.fis[47]);
                return;
            }

        } else if (this.target != null
                && (this.target.typeId == 17421
                || this.target.typeId == 17420
                || this.target.typeId == 17474)) {
            // hitCount values 0 to 5 are raised by 6 into 6 to 11, so the same actor does not add
            // again until the count drops back below 6.
            if (this.state != 2
                    && GameCanvas.hitCount >= 0
                    && GameCanvas.hitCount < 6
                    && this.hasFlag(4)) {
                GameCanvas.hitCount += 6;
            }
        }


        if (this.sprite_action == 0) {
            this.snapToGround();
        }

        // Removed once its row is at least three rows past the bottom of the map, that is, when
        // row >= mapHeight + 3.
        if ((this.posY >> 12) - 0x3 >= GameCanvas.mapHeight) {
            this.deactivate();
            return;
        }

        // AI and the state machine wait while action 5 or 40 is still playing.
        if (this.sprite_action != 5 && this.sprite_action != 40
                || this.isAnimationEnd()) {

            int playerMode = getAiMode();
            if (playerMode != 0) {
                this.getBounds();
                // The player counts as close within 10240 units (2.5 tiles) vertically and 8192
                // units (2 tiles) horizontally.
                boolean v2 = GameCanvas.abs(Actor.player.posY - this.posY) < 10240 && GameCanvas.abs(this.posX - Actor.player.posX) < 8192;

                if (v2) {
                    // Mode 1 turns into mode 2 when the player lacks flag 0x2000000. Mode 2 is
                    // also forced when fis[12] is 7 and the actor is in action 44.
                    if (playerMode == 1 && (Actor.player.flags & 0x2000000) == 0) {
                        playerMode = 0;
                        playerMode = 2;
                    }

                    if (this.fis[12] == 7 && this.sprite_action == 44) {
                        playerMode = 2;
                    }

                    if (playerMode == 1) {
                        // 把player推到this的另一侧
                        int var_mode_1_1 = Actor.player.posX;
                        // The player is set 7168 units (1.75 tiles) from this actor, on the side
                        // the player is already on. So a player left of the actor ends up exactly
                        // 1.75 tiles to its left.
                        int var_mode_1_2 = 7168;
                        if (Actor.player.posX < this.posX) {
                            var_mode_1_2 = -7168;
                        }

                        int var_mod1_4 = this.posX + var_mode_1_2;
                        Actor.player.posX = var_mod1_4;
                        // With the screen locked, both checks keep the player at least one tile
                        // inside the 20-tile window that starts at -cameraX (4096 on the left,
                        // 77824 on the right). Failing a check restores x and applies collision 0
                        // (left) or 1 (right), except in player states 2 and 3.
                        if (GameCanvas.screenLocked && Actor.player.posX < 4096 - GameCanvas.cameraX && Actor.player.state != 3 && Actor.player.state != 2) {
                            Actor.player.posX = var_mode_1_1;
                            resetPlayerAction();
                            Actor.player.handleCollision(0, 0, 5);
                        }

                        // 判定player是否被挤出屏幕边缘
                        if (GameCanvas.screenLocked && Actor.player.posX > -GameCanvas.cameraX + 77824 && Actor.player.state != 3 && Actor.player.state != 2) {
                            Actor.player.posX = var_mode_1_1;
                            resetPlayerAction();
                            Actor.player.handleCollision(0, 1, 5);
                        }

                        int v14 = 0;
                        int v15 = 0;
                        // A position the player cannot stand in is undone even after the
                        // screen-edge checks pass.
                        if (Actor.player.canStep()) {
                        } else {
                            Actor.player.posX = var_mode_1_1;
                        }
                    } else {
                        // This actor is moved to 1.75 tiles from the player, on its current side.
                        // While paused or with the screen locked, a player within 2 tiles of the
                        // left edge of the viewport gets the actor on its right, and one within 2
                        // tiles of the right edge gets it on its left.
                        if (playerMode == 2) {
                            // this移到player的另一侧
                            int v16 = this.posX;
                            int off_mode_2_1 = 7168;
                            if ((!paused && !GameCanvas.screenLocked) || Actor.player.posX >= -Actor.viewport.posX + 8192) {
                                if ((!paused && !GameCanvas.screenLocked) || Actor.player.posX <= -Actor.viewport.posX + 0x14000 - 8192) {
                                    if (Actor.player.posX > this.posX) {
                                        off_mode_2_1 = -7168;
                                    } else {
                                        off_mode_2_1 = 7168;
                                    }
                                    this.posX = Actor.player.posX + off_mode_2_1;
                                } else {
                                    this.posX = Actor.player.posX - 7168;
                                }
                            } else {
                                this.posX = Actor.player.posX + 7168;
                            }

                            if (this.canStep() == true) {
                            } else {
                                this.posX = v16;
                            }

                            // The move is also undone when either tile under the new position is
                            // not solid. In that case the player loses flag 0x2000000 as well.
                            boolean canGo1 = isSolidTile(tileAt(this.posX + 0x800 >> 12, (this.posY >> 12) + 1));
                            boolean canGo2 = isSolidTile(tileAt((this.posX + 0x800 >> 12) - 1, (this.posY >> 12) + 1));
                            if (!canGo1 || !canGo2) {
                                this.posX = v16;
                                Actor.player.flags &= 0xFDFFFFFF;
                            }
                        } else if (playerMode == 3) {
                            Actor.player.flags &= 0xFDFFFFFF;
                            this.flags &= 0xFDFFFFFF;
                        }
                    }
                }
            }

            switch (this.state) {
                case 2:
                    this.flags |= 0x40000000;
                    this.applyGravity();

                    // fis[29] at 0 or 2 means the removal setup has not run yet. Only 0 snaps to
                    // the ground, because a state-4 landing, which sets 2, has already snapped.
                    // The setup chooses fis[47], flushes any pending sound and sets fis[29] to 1
                    // so it runs once.
                    if (this.fis[29] == 0 || this.fis[29] == 2) {
                        this.face = 1;
                        if (this.fis[29] == 0) {
                            this.snapToGround();
                        }

                        if (Actor.player.target == this) {
                            Actor.player.target = null;
                        }

                        if (this.fis[47] != 0) {
                            // nothing
                        } else if (this.fis[39] == 1) {
                            this.fis[47] = 24;
                        } else {
                            this.fis[47] = 9;
                        }

                        this.setAnimation(this.fis[47]);
                        this.flushPendingSound();
                        this.fis[29] = 1;

                        if (this.hasFlag(4)) {
                            this.fis[14] = 1;
                        } else {
                            this.fis[14] = 0;
                        }
                    }

                    // After setup fis[14] is 1 or 0, so with those values this decrement reaches
                    // zero or below and the actor is deactivated in the same call.
                    --this.fis[14];
                    if (this.fis[14] <= 0) {
                        this.deactivate();
                        return;
                    }
                    break;
                case 3: {
                    this.flags |= 0x40000000;
                    this.setAnimation(this.sprite_action);
                    // At the end of the animation an actor that is falling switches to state 4
                    // instead of nextState. Entering state 2 resets fis[29] and waitCount so the
                    // removal setup runs.
                    boolean res = this.applyGravity();
                    if (this.isAnimationEnd()) {
                        if (res) {
                            this.setAnimation(0x25);
                            this.state = 4;
                            GameCanvas.playSound(0x25);
                            this.turnAtEdges();
                            return;
                        }

                        this.state = this.nextState;
                        if (this.state == 2) {
                            this.fis[29] = 0;
                            this.waitCount = 0;
                        }
                    }
                    break;
                }
                case 4: {
                    // The position saved here, before the falling step, is what updatePosition
                    // falls back to when a later move is rejected.
                    this.fis[1] = this.posX;
                    this.fis[2] = this.posY;
                    this.flags |= 0x40000000;
                    if (this.sprite_action == 9) {
                        this.setAnimation(9);
                    } else {
                        if (this.sprite_action == 24) {
                            this.setAnimation(24);
                        } else {
                            this.setAnimation(0x25);
                        }
                    }

                    if (this.applyGravity() == false) {
                        GameCanvas.playSound(0x26);
                        this.face = 1;
                        this.snapToGround();
                        // Stomping is checked on landing only when delay2 is not positive and
                        // fis[9] is 0. fis[29]=2 tells the later removal setup that the ground
                        // snap has already happened.
                        if (this.delay2 > 0 || this.fis[9] != 0) {
                            // nothing
                        } else {
                            this.checkStomp(true);
                        }

                        this.setState(9, 2);
                        playSfx(-1);
                        this.fis[29] = 2;
                        ++GameCanvas.landCount;
                        return;
                    }
                    break;
                }
                case 5:
                    this.updatePatrol();
                    return;
                case 6:
                    this.updateSeek();
                    return;
                case 7:
                    this.updateAi();
                    return;
                case 8: {
                    // 需要动画播放完成之后再执行
                    if (this.isAnimationEnd()) {
                        this.setAnimation(0);
                        this.state = 5;
                        this.nextState = 4;
                        return;
                    }
                    break;
                }
                case 12: {
                    if (this.state == 12) {
                        // Animation 0x11 is shown while the player is ahead and 0x12 otherwise,
                        // until fis[14] runs out and the actor switches to state 7.
                        this.setAnimation(this.isAhead(Actor.player) ? 0x11 : 0x12);
                    }

                    --this.fis[14];
                    if (this.fis[14] <= 0) {
                        this.state = 7;
                        // With fis[12] 7 the next state is 4 after a cooldown from getCooldown, or
                        // no cooldown when bestTime is 2 or 3. Otherwise the next state is 0 after
                        // one frame.
                        if (this.fis[12] == 7) {
                            this.nextState = 4;
                            if (GameCanvas.bestTime != 2
                                    && GameCanvas.bestTime != 3) {
                                this.fis[14] = this.getCooldown();
                            } else {
                                this.fis[14] = 0;
                            }
                        } else {
                            this.nextState = 0;
                            this.fis[14] = 1;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Only the first enemy that passes every test is hit. This actor's box is one tile wide and
     * two tiles tall above its feet, and the other's is one tile wide and three tiles tall.
     * Enemies with no waitCount, in state 2 or 3, or with positive delay2 are skipped. With the
     * argument false, the victim's feet must also be at least one tile lower. Collision type 0
     * means the victim is to the left of this actor, 1 to the right.
     */
    private void checkStomp(boolean boolNullable) {
        for (int i = 0; i < GameCanvas.enemyCount; ++i) {
            Actor var = GameCanvas.enemies[i];
            if (var == this) {
                continue;
            }

            if (!overlaps(this.posX - 2048, this.posX + 2048,
                    this.posY - 8192, this.posY,
                    var.posX - 2048, var.posX + 2048,
                    var.posY - 12288, var.posY)) {
                continue;
            }

            if (var.waitCount <= 0) {
                continue;
            }

            if (var.state == 2
                    || var.state == 3) {
                continue;
            }

            if (var.delay2 > 0) {
                continue;
            }

            if (!boolNullable) {
                if (var.posY < this.posY + 4096) {
                    continue;
                }
            }

            int type = 0;
            if (var.posX < this.posX) {
                type = 0;
            } else {
                type = 1;
            }
            var.handleCollision(0, type, 0);

            if (this.typeId == 19211) {
                this.fis[18] = 0;
                return;
            }

            return;
        }
    }

    // 判断两个Actor已经足够接近，以允许其中一个actor可以对另一个actor施加攻击
    private boolean isNear(Actor target, int atkX, boolean backStab, boolean alignY) {
        // atkX is in position units, so 4096 is one tile of horizontal reach.
        if (GameCanvas.abs(this.posX - target.posX) > atkX) {
            return false;
        }

        // 判断依据2：x轴接近的2物体的y轴距离不能太远
        if (GameCanvas.abs(this.posY - target.posY) > 12288) {
            return false;
        }

        if (alignY) {
            if (GameCanvas.abs(this.posY - target.posY) > 38400) {
                return false;
            }
        }

        // Without backStab the target must be on the facing side given by bit 0. A target at
        // exactly the same x always passes.
        if (!backStab) {
            if ((this.flags & 1) == 0) {
                if (target.posX < this.posX) { // 侧边伤害判定判定
                    return false;
                }
            } else {
                if (target.posX > this.posX) {  // 侧边伤害判定判定
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 判定this是否足够接近player2,且两者之间没有阻挡
     */
    private boolean canMoveTo(int atkX, boolean backStab, boolean alignY, boolean checkPath) {
        // fis[24] is cleared on every check that is not a backstab, whether or not the check
        // succeeds.
        if (!backStab) {
            fis[24] = 0;
        }

        if (GameCanvas.player2.state == 9) {
            return false;
        }

        boolean near = isNear(GameCanvas.player2, atkX, backStab, checkPath);

        if (near && isPathClear()) {
            return true;
        } else {
            return false;
        }
    }

    // 检查this与player之间的矩形区域内是否有阻挡的tile
    private boolean isPathClear() {
        // Scans the rectangle of tiles between the two actors, one row above each one's feet, with
        // both ends included. Example: columns 3 and 7 on the same row check five tiles. Any
        // hazard tile blocks the path.
        int v0 = this.posX >> 12;
        int v1 = Actor.player.posX >> 12;
        int v2 = (this.posY >> 12) - 1;
        int v3 = (Actor.player.posY >> 12) - 1;
        if (v0 > v1) {
            int tmp = v0;
            v0 = v1;
            v1 = tmp;
        }
        if (v2 > v3) {
            int tmp = v2;
            v2 = v3;
            v3 = tmp;
        }

        for (int i1 = v0; i1 <= v1; ++i1) {
            for (int j1 = v2; j1 <= v3; ++j1) {
                if (isHazardTile(tileAt(i1, j1))) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 判定this是否足够接近player，如果足够，则引发一次攻击
     */
    private boolean tryAttack() {
        // The attack also needs this actor to be at least fis[26] units inside both edges of the
        // 0x14000-wide window starting at -camera.posX, and needs the player not to be busy.
        if (canMoveTo(this.fis[13], false, false, false)
                && this.posX >= -GameCanvas.camera.posX + this.fis[26]
                && this.posX <= -GameCanvas.camera.posX + 0x14000 - this.fis[26]
                && !isPlayerBusy()) {
            // A target of typeId 17420 or 17474 with positive delay2 sends the actor to state 7
            // with nextState 0 and a one-frame countdown instead of state 6. The method returns
            // true in both cases.
            if (this.target != null
                    && (this.target.typeId == 17420 || this.target.typeId == 17474)
                    && this.delay2 > 0) {
                this.state = 7;
                this.nextState = 0;
                this.fis[14] = 1;
            } else {
                this.state = 6;
                if (this.fis[37] <= 0) {
                    spawnEffect(5);
                }
                onStateChange(this.state);
            }
            return true;
        }

        return false;
    }

}
