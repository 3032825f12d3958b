import javax.microedition.lcdui.Graphics;

/**
 * Sprite-animated game object with position, bounds and tile collision.
 */
public final class Actor
{
    /**
     * Unused by the methods shown here; animation progress is tracked through action, frameIndex
     * and frameTick instead.
     */
    /**
     * Counts completed passes through the current action's frames, and only while loopLimited is
     * set. With maxLoops 0, the first wrap makes loopCount 1, which exceeds 0, so tick stops after
     * one full pass with the frame reset to 0.
     */
    public int animFrame = 0;
    public int maxLoops;
    // When set, the animation stops advancing once loopCount exceeds maxLoops
    public boolean grounded;
    /**
     * Positions are fixed point with 4096 units per tile, so posX >> 12 gives the tile column and
     * 2048 is half a tile.
     */
    // Positions are fixed-point values with 8 fractional bits.
    /**
     * Positions carry 8 fractional bits: the draw code shifts right by 8, so 256 units make one
     * pixel.
     */
    /**
     * World X scaled by 256; paint converts it with (posX + player.posX) >> 8.
     */
    /**
     * posX >> 12 is the tile column, and posY >> 12 is the row of the feet; 2048 units is half a
     * tile.
     */
    /**
     * Fixed point: posX >> 12 is the tile column, and posX >> 8 is the 1/16-tile coordinate passed
     * to the constructor here.
     */
    /**
     * Positions are fixed point with 12 fractional bits, so one tile is 4096 units and posX >> 12
     * is the tile column. lastX holds posX from the start of update2, so updatePosition can roll
     * back a blocked move.
     */
    public int posX;
    public int posY;
    public int lastX;
    /**
     * Offset of the current frame already added to posX, kept so move() can subtract it before
     * applying the next frame's offset, letting offsets replace each other instead of
     * accumulating.
     */
    public int deltaX;
    /**
     * deltaY adds up every vertical correction applyGravity makes when it snaps a landed actor
     * onto its tile row.
     */
    public int deltaY;
    public int facing;
    public int typeId;
    /**
     * Bit 1 flips horizontally (facing left), bit 2 flips vertically, 0x2000000 makes an action
     * change call move(), 0x8000 and 0x10000 revert X or Y on a tile hit, and 0x20000 turns off
     * the headroom check in moveAndCheck.
     */
    /**
     * Bit 1 marks a flipped actor and decides which key mask means forward. A set 0x20000000 bit
     * stops tick, and a set 0x80000 bit skips update3 entirely. A set 0x2000000 bit makes tick
     * call syncState after each frame step.
     */
    /**
     * Bit 0x1 selects the facing side: when set, spawn offsets, projectile velocities and tile
     * probes use the negative direction. Bits 0x20000 and 0x2000000 are also set and cleared by
     * the handlers.
     */
    /**
     * Bit 0 set means facing left. Bit 0x20000000 is set when a climb starts and is cleared by
     * slideDown and updateWalk.
     */
    /**
     * Bit field. Bit 0 is set by tryTurnLeft and cleared by tryTurnRight, and it selects the
     * lower-x side in the searches. Bit 17 makes applyDamage absorb hits. Bit 29 is set by
     * beginDeath and updateWalker.
     */
    /**
     * Bit 0 is the facing; when it is set, projectiles spawn at negative x offsets with negative
     * speed. Bit 0x20000 is cleared whenever an attack starts or a hit lands, bit 0x2000000 is
     * cleared on a blocked dash, and bit 0x40000000 is set on death.
     */
    public int flags;
    public int groupId;
    /**
     * Rebuilt by checkPlayerCollision each call: 5 for a box hit with the player, 1 when only the
     * position lies inside player.params, else 0.
     */
    public int collisionFlags;
    public int delay;
    /**
     * state picks the branch of update2: 2 is removal, 3 plays an animation and then moves to
     * nextState, 4 is falling, 5 to 7 hand off to other routines, 8 waits for an animation, and 12
     * turns toward the player and counts down.
     */
    public int state;
    public int state2;
    public int delay2;
    public boolean grounded2 = false;
    /**
     * Zero selects the landing branch in updateBehavior2 that plays sound 13; setActionState
     * clears it for type 0x4B0B in states 2 and 4.
     */
    public int waitTimer;
    //
    public SpriteFont sprite;
    public int action;
    public int frameIndex;
    /**
     * Counts updates spent on the current frame. A negative value disables animation in tick and
     * makes drawAt use its static drawing modes.
     */
    public int frameTick;
    /**
     * Four ints laid out as left, top, right, bottom in world units, allocated on first use by
     * getBounds and refilled on every later call.
     */
    /**
     * Two corners stored as x, y, x, y. After offsetBounds they are in the same fixed-point units
     * as posX and posY. The default and main constructors allocate it, but the two type-5
     * constructors leave it null.
     */
    /**
     * Rectangle as left, top, right, bottom in the same scaled units as posX and posY; updateExit
     * rebuilds it with bottom equal to posY.
     */
    /**
     * Four-int box reused as scratch by getBounds, resolvePush and the zone methods, laid out as
     * left, top, right, bottom.
     */
    /**
     * fis is a per-actor slot array read at fixed indexes. Here [4] is the fall speed, [1] and [2]
     * hold the position saved while falling, [14] is a frame countdown and [29] the removal phase.
     * addXpToActor and updateStomp use [0] to [4] for their own counters. update2 reads up to
     * index 47, so the array must be at least that long for actors it runs on.
     */
    public int[] bounds;
    /**
     * Per-actor slot array; this code uses 1 and 2 for a saved position, 3 for the Y where a fall
     * started, 4, 11, 12 for the speed and reach class, 18, 19, 32, 33 and 78 for the ladder flag.
     */
    /**
     * Length and slot layout vary by typeId: 4 by default, 22 for the 174xx types, 50 for type
     * 19211, 86 for 18954, and so on. Several types never assign it, so it stays null for them.
     */
    /**
     * Slot meanings depend on typeId. For kinds 18954 and 19211, slots 1 and 2 receive posX and
     * posY at the end of each update3.
     */
    /**
     * Numbered slots read by the handlers: params[5] picks the attack kind, params[24] arms an
     * attack, params[3] holds a saved posY and params[12] counts landing waits.
     */
    /**
     * Slot 3 holds posY as recorded by runState and is the reference for fall distance; slot 4 is
     * the current fall speed.
     */
    /**
     * Numbered slots used by index. For example, slot 21 counts calls with down held, slot 56 is
     * the hit cooldown, and slot 64 picks the idle animation.
     */
    /**
     * Per-type settings and counters; each update method reads its own slots, so one index means
     * different things for different behaviours.
     */
    /**
     * Indexed state as the shown code uses it: 1/2 hold a saved position, 5/6 the patrol bounds,
     * 7/8 the waits at each end, 12 the enemy kind (7..13), 13 the current speed, 14 the shared
     * countdown, 16/17 the attack-table row and step, 20 the base speed, 26 the screen-edge
     * margin, 36 the idle selector, 38 the strike count, 39 the death-side flag, 40 the health
     * threshold base and 43 the guard timer.
     */
    public int[] params;
    /**
     * For spawners, the latest spawned actor. The spawned actor's own target points back at its
     * spawner.
     */
    /**
     * Linked actor; spawnLinked sets the link both ways, and updateFollow clears the back link
     * before removing itself.
     */
    /**
     * target may point back at this actor, which deactivate relies on when it clears
     * target.target. link is followed by updateChase and is removed together with this actor.
     */
    public Actor target;
    public Actor prev;
    public Actor link;
    /**
     * The one actor made by spawnShadow, or null when none exists.
     */
    public Actor head;
    /**
     * For the player, a set flag blocks the area hit in update3. On mainActor, it decides whether
     * resetStatus writes 64 or 32 into params[5].
     */
    public boolean dying = false;

    public static final int[][] ACTION_TABLE = {
            {0x01, 0x00, 0x02, 0x02},
            {0x01, 0x00},
            {0x00},
            {0x00},
            {0x01, 0x00},
            {0x01, 0x01, 0x00},
            {0x01, 0x00},
            {0x01, 0x00},
            {0x01, 0x02, 0x00, 0x00},
            {0x01, 0x02, 0x00},
            {0x04, 0x00, 0x02, 0x02, 0x00, 0x01, 0x02},
            {0x01, 0x00},
            {0x02, 0x02, 0x01, 0x00, 0x02},
            {0x01, 0x00, 0x02, 0x01},
            {0x01, 0x00},
            {0x01, 0x00},
            {0x01, 0x00},
            {0x01, 0x00},
            {0x01, 0x00},
            {0x01, 0x00},
            {0x01, 0x00},
            {0x01, 0x00},
            {0x01, 0x00},
            {0x01, 0x00},
            {0x01, 0x00},
            {0x01, 0x00},
            {0x01, 0x00},
            {0x01, 0x00},
    };
    /**
     * Holds four equal values; onHit indexes this array with GameController.bestTime to replace
     * the damage of strike types 17, 18, 21 and 26, so bestTime must stay within 0..3 or the
     * lookup throws.
     */
    public static int[] DEFAULT_WIDTHS = {3, 3, 3, 3};
    /**
     * Nine entries, one per value of Game.currentStage from 0 to 8. applyTuning overwrites only
     * the current stage's entry.
     */
    public static int[] TIER_ONE_VALUES = {3, 5, 5, 5, 10, 10, 10, 10, 10};
    public static int[] TIER_TWO_VALUES = {3, 5, 5, 5, 5, 10, 10, 10, 10};
    /**
     * Three parallel tables of nine entries; entry i in one table goes with entry i in the other
     * two.
     */
    public static int[] TIER_THREE_VALUES = {10, 10, 10, 10, 15, 15, 15, 15, 10};
    public static int[] TIER_FOUR_VALUES = {10, 10, 10, 10, 15, 15, 15, 15, 15};
    /**
     * Indexed by GameCanvas.levelIndex in getMoveSpeed, so levels must stay within 0 to 8.
     */
    public static int[] SPEED_TABLE_A = {3, 6, 5, 6, 7, 6, 6, 8, 8};
    public static int[] SPEED_TABLE_B = {3, 3, 5, 5, 5, 10, 10, 10, 10};
    /**
     * Read by getMoveSpeed as the base speed when params[12] is 9, indexed by level just like the
     * two speed tables.
     */
    public static int[] frameDelays = {3, 3, 5, 3, 5, 6, 6, 6, 6};
    /**
     * Indexed by GameCanvas.levelIndex, so it needs one entry for every level value that
     * getFrameOffset can meet.
     */
    public static int[] frameTableA;
    public static int[] frameTableB;
    /**
     * Its bounds and params are read directly by checkPlayerCollision, so both must be filled
     * before other actors test against it.
     */
    // Its position is added to every drawn actor's position
    public static Actor player;
    /**
     * setAnimationFrame updates the GameCanvas focus fields only for this actor, and adjustTarget
     * and canDrop read its facing bit.
     */
    /**
     * player is dereferenced without null checks by update2, updateStomp, spawnBonus and
     * spawnEffect, so it must be set before any of them runs.
     */
    /**
     * The actor every shown AI routine measures distance and facing against, and the one that
     * receives hits from attacks.
     */
    public static Actor player2;
    /**
     * applyDamage returns at once when the player being hit is this actor.
     */
    public static Actor focusActor;
    /**
     * With bossSprite, the output of findNearestTargets: the nearest qualifying effect on each
     * side of player2, swapped when player2's bit 0 is set.
     */
    public static Actor altTarget;
    public static Actor bossSprite;
    /**
     * With rightNeighbor, the output of findNearbyActors, chosen by the same side rule.
     */
    public static Actor blockSprite;
    public static Actor rightNeighbor;
    /**
     * When set and delay2 is not positive, the state-2 glide in updateBehavior moves at a third of
     * its speed.
     */
    /**
     * While paused is set, applyGravity neither moves the actor nor reports a fall. update2 also
     * reads it when choosing where a pushed actor goes.
     */
    public static boolean paused;
    public static int stepCount;
    public static int tickCount;
    public static int spawnCount;
    public static int hitCount;
    public static int comboCount;
    public static boolean activeFlag;
    public static int bonusCount;
    public static int[] baseSpeeds;
    public static int[] scaleIndices;
    public static int[] buttonMasks;
    /**
     * jumpFrames counts frames since take-off, starting at 1. hopCount counts the frames the
     * button for speedLevel is held and stays -1 once it is released. bouncing is true while
     * descending.
     */
    public static int jumpFrames;
    public static int horizontalSpeed;
    public static int verticalSpeed;
    public static int initialVelocity;
    public static int speedLevel;
    public static int prevVerticalSpeed;
    public static int speedIndex;
    public static int hopCount;
    public static boolean pendingFlag;
    public static boolean holdFlag;
    public static boolean resetFlag;
    public boolean dead = false;

    static
    {
        int[] blank = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] blank1 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] blank2 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] blank3 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        frameTableA = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] blank4 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        frameTableB = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        paused = false;
        comboCount = 0;
        activeFlag = true;
        baseSpeeds = new int[]{90, 250, 90, 350, 300, 250, 300, 375};
        scaleIndices = new int[]{90, 75, 75};
        buttonMasks = new int[]{1028, 2, 8};
        holdFlag = false;
        int[] pair = {1, 0};
    }

    /**
     * Sets animation to start of action.
     */
    public final void setAnimation(int action)
    {
        // Starts at frame 0; requesting the action already playing changes nothing, so this does
        // not restart an animation.
        setAnimationFrame(action, 0);
    }

    /**
     * Sets animation with specific starting frame.
     */
    private void setAnimationFrame(int action, int frame)
    {
        // Bounds check
        if (action < 0 || sprite == null || sprite.indices == null || action >= sprite.indices.length)
        {
            // An out-of-range action or a missing sprite leaves the current animation and position
            // untouched.
            return;
        }

        // Only change if different action
        if (action != this.action)
        {
            this.action = action;
            this.frameIndex = frame;
            this.frameTick = 0;

            // The old action's offset is zeroed rather than subtracted, so it stays in posX and
            // the next move() starts from the new position.
            this.deltaX = 0;
            this.deltaY = 0;

            if (this == player2 && GameCanvas.focusSpriteIdCache == 0)
            {
                // Reads the frame at index actionFrames[action] - 1 within this action; each frame
                // takes 5 ints, and entries 2 and 3 are its X and Y offsets, scaled by 256.
                GameCanvas.focusSpriteId = sprite.indices[this.action];
                int frameBase = sprite.frameStarts[this.action] + (GameCanvas.focusSpriteId - 1);
                GameCanvas.focusOffsetX = sprite.frames[frameBase * 5 + 2] << 8;
                GameCanvas.focusOffsetY = sprite.frames[frameBase * 5 + 3] << 8;
                // Filling the cache stops later action changes from recomputing the focus until
                // GameCanvas sets it back to 0.
                GameCanvas.focusSpriteIdCache = GameCanvas.focusSpriteId;

                if ((this.flags & 1) == 0)
                {
                    GameCanvas.focusOffsetX = GameCanvas.focusOffsetX;
                }

                if ((this.flags & 2) == 0)
                {
                    GameCanvas.focusOffsetY = -GameCanvas.focusOffsetY;
                }
            }

            // Move if flag set
            if ((this.flags & 0x2000000) != 0)
            {
                // Applies the first frame's offset right away, so the position matches the new
                // action before the next animation tick.
                move();
            }
        }
    }

    /**
     * Applies movement based on current frame offset.
     */
    public final void move()
    {
        // For this type and state pair the actor keeps both its position and its stored delta.
        if (this.typeId == 0x4A0A && this.state == 9 && this.state2 == 2)
        {
            return;
        }

        // Store previous position
        int prevX = this.posX;
        int prevY = this.posY;

        // Remove previous offset
        this.posX -= this.deltaX;
        // Removing the stored delta first keeps only one frame offset applied; for example deltaX
        // 512 followed by a frame offset of 3 gives 768, a net shift of 256.
        this.posY -= this.deltaY;

        // Calculate current frame offset (5 values per frame)
        int frameOffset = this.sprite.frameStarts[this.action] + this.frameIndex;
        int flatOffset = frameOffset * 5;

        // Get X offset from frame data
        this.deltaX = this.sprite.frames[flatOffset + 2] << 8;
        if ((this.flags & 1) != 0)
        {
            this.deltaX = -this.deltaX;  // Horizontal flip
        }

        // Get Y offset from frame data
        this.deltaY = this.sprite.frames[flatOffset + 3] << 8;
        if ((this.flags & 2) != 0)
        {
            this.deltaY = -this.deltaY;  // Vertical flip
        }

        // Apply new offset
        this.posX += this.deltaX;
        this.posY += this.deltaY;

        // Tile collision check if flags set
        if ((this.flags & 0x18000) != 0)
        {
            int tileY = this.posY >> 12;

            // Only types with bit 0x800 are tested against tiles, even when the revert flags are
            // set.
            if ((this.typeId & 0x800) != 0)
            {
                // Adding half a tile picks the column pair the actor straddles; posX 22784 gives
                // 24832 >> 12 = 6, so columns 6 and 5 are tested.
                int tileX = (this.posX + 2048) >> 12;

                // Revert movement that ended in a solid tile
                if (isWallKind(getTile(tileX, tileY)) || isWallKind(getTile(tileX - 1, tileY)))
                {
                    // Each axis is reverted only when its own flag bit is set, so an actor can be
                    // blocked horizontally while still moving vertically.
                    if ((this.flags & 0x8000) != 0)
                    {
                        this.posX = prevX;  // Revert X
                    }

                    if ((this.flags & 0x10000) != 0)
                    {
                        this.posY = prevY;  // Revert Y
                    }
                }
            }
        }
    }

    /**
     * Checks if the animation is at its last frame and tick.
     */
    public final boolean isAnimationEnd()
    {
        int played;

        if (this.sprite == null)
        {
            // Without a sprite there is nothing to play, so the animation counts as finished.
            return true;
        }

        // Check if at last frame
        if (this.frameIndex != this.sprite.getFlag(this.action) - 1)
        {
            return false;
        }

        // Check timer
        if ((played = this.sprite.getCellIndex(this.action, this.frameIndex)) != 0)
        {
            if (this.frameTick != played - 1)
            {
                return false;  // Timer still counting
            }
        }

        return true;  // Animation ended
    }

    /**
     * Gets bounds array, updating if needed.
     */
    private int[] getBounds()
    {
        if (this.bounds == null)
        {
            // The array is allocated once and reused, so callers that keep the reference see it
            // change on later calls.
            this.bounds = new int[4];
        }

        // With no sprite the old contents are returned unchanged, all zeros on the first call.
        if (this.sprite != null)
        {
            updateBounds();
        }

        return bounds;
    }

    /**
     * Gets width from bounds.
     */
    public final int getWidth()
    {
        int[] bounds = getBounds();
        // Width in world units, read from bounds that were just refreshed.
        return bounds[2] - bounds[0];
    }

    /**
     * Updates bounds from animation and position.
     */
    private void updateBounds()
    {
        // Clamp action to valid range
        if (this.action >= this.sprite.indices.length)
        {
            // An action index beyond the sprite's table falls back to action 0 and stays changed
            // on the actor.
            this.action = 0;
        }

        // Get base bounds from sprite
        if (this.frameTick >= 0)
        {
            this.sprite.computeFrameBounds(bounds,
                                   action, frameIndex, 0, 0, flags, 0, 0);
        }
        else if (this.action >= 0)
        {
            this.sprite.computeRect(bounds, this.action, 0, 0);
        }
        else if (this.frameIndex >= 0)
        {
            this.sprite.computeCornerPoints(bounds, this.frameIndex, 0, 0, this.flags, 0, 0);
        }

        // Offset by position
        bounds[0] += posX;
        bounds[1] += posY;
        bounds[2] += posX;
        bounds[3] += posY;

        // Special offset for flag 0x200
        if ((this.typeId & 0x200) != 0)
        {
            // Boxes of types with bit 0x200 sit 1792 units lower, which is 7/16 of a tile.
            bounds[1] += 1792;
            bounds[3] += 1792;
        }
    }

    /**
     * Computes horizontal overlap percentage.
     */
    private static int horizontalOverlap(int[] a, int[] b)
    {
        // No overlap check
        if (b[0] >= a[2] || b[2] <= a[0])
        {
            // Touching edges count as no overlap here, unlike intersects.
            return 0;
        }

        int aWidth = a[2] - a[0];
        int overlap = 0;

        // Calculate overlap based on position
        if (b[0] < a[2] && b[0] > a[0])
        {
            overlap = a[2] - b[0];  // B starts in A
        }

        if (b[2] > a[0] && b[2] < a[2])
        {
            overlap = b[2] - a[0];  // B ends in A
        }

        if (b[0] >= a[0] && b[0] < a[2] && b[2] <= a[2] && b[2] > a[0])
        {
            overlap = aWidth;  // B inside A
        }

        // Result is the percentage of a's width covered by b; with a spanning 0 to 100 and b
        // starting at 60 and ending past 100, overlap is 40 and the result is 40.
        return (overlap * 100) / aWidth;
    }

    /**
     * Computes vertical overlap percentage.
     */
    private static int verticalOverlap(int[] a, int[] b)
    {
        // No overlap check
        if (b[1] >= a[3] && b[3] <= a[1])
        {
            return 0;
        }

        int aHeight = a[3] - a[1];
        int overlap = 0;

        // Calculate overlap based on position
        if (b[1] < a[3] && b[1] > a[1])
        {
            overlap = a[3] - b[1];  // B.top in A
        }

        if (b[3] > a[1] && b[3] < a[3])
        {
            overlap = b[3] - a[1];  // B.bottom in A
        }

        if (b[1] >= a[1] && b[1] < a[3] && b[3] <= a[3] && b[3] > a[1])
        {
            overlap = aHeight;  // B inside A
        }

        // Same percentage as horizontalOverlap, taken on the top and bottom entries; a spanning 0
        // to 200 and b from 150 to 300 gives 50 * 100 / 200 = 25.
        return (overlap * 100) / aHeight;
    }

    /**
     * Checks if two rectangles intersect.
     */
    private static boolean intersects(int[] a, int[] b)
    {
        // Comparisons are strict, so boxes that only share an edge still intersect.
        if (a[0] > b[2])
        {
            return false;  // A left > B right
        }
        if (a[2] < b[0])
        {
            return false;  // A right < B left
        }
        if (a[1] > b[3])
        {
            return false;  // A top > B bottom
        }
        if (a[3] < b[1])
        {
            return false;  // A bottom < B top
        }
        return true;  // Intersect
    }

    /**
     * Checks if two ranges overlap (left, right, top, bottom of each).
     */
    private static boolean overlaps(int a0, int a1, int a2, int a3,
                                    int b0, int b1, int b2, int b3)
    {
        // Arguments run left, right, top, bottom for each range, which differs from the left, top,
        // right, bottom order of the bounds arrays.
        if (a0 > b1)
        {
            return false;
        }
        if (a1 < b0)
        {
            return false;
        }
        if (a2 > b3)
        {
            return false;
        }
        if (a3 < b2)
        {
            return false;
        }
        return true;
    }

    /**
     * Checks if point inside rectangle.
     */
    private static boolean contains(int x, int y, int[] rect)
    {
        // Edges are inclusive, so a point on the border counts as inside.
        if (x < rect[0])
        {
            return false;
        }
        if (x > rect[2])
        {
            return false;
        }
        if (y < rect[1])
        {
            return false;
        }
        if (y > rect[3])
        {
            return false;
        }
        return true;
    }

    /**
     * Checks collision with player.
     */
    public final void checkPlayerCollision()
    {
        try
        {
            getBounds();
        }
        catch (Exception ex)
        {
            // On failure the message is printed and the test runs on whatever bounds were stored
            // before.
            System.out.println("DLMB EXCEPTION #3020");
        }

        // Cleared every call, so the flags only reflect the latest test.
        this.collisionFlags = 0;

        // Check actor collision
        if (intersects(this.bounds, player.bounds))
        {
            // A box hit sets bits 1 and 4 and skips the point test, so hasFlag(1) is true for
            // either kind of hit and hasFlag(4) only for a box hit.
            this.collisionFlags += 5;
            return;
        }

        // Check point in player area
        if (contains(this.posX, this.posY, player.params))
        {
            ++this.collisionFlags;
        }
    }

    /**
     * Checks collision flag.
     */
    public final boolean hasFlag(int flag)
    {
        // True when any bit of the mask is set, so a mask of 5 matches either kind of player hit.
        if ((this.collisionFlags & flag) != 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Sets actor state.
     */
    private void setState(int action, int state)
    {
        // The animation changes before the position is saved below, so params[1] and [2] hold the
        // position after any move() the change caused.
        setAnimation(action);
        // state is cleared and the mode goes into state2; updateFalling does nothing while state
        // stays 0.
        this.state = 0;
        this.state2 = state;
        // Store position in params if specific actor type
        if (typeId == 0x4B0B || typeId == 0x440D)
        {
            params[1] = this.posX;     // x position
            params[2] = this.posY;     // y position
        }

        // In modes 2 and 4, params[32] is 5 for action 0x0D, 2 for 0x22, else 0; the first type
        // group then sets params[33], the second sets params[19].
        if (state == 2 || state == 4)
        {
            // Set type flags based on actor type
            if (typeId == 0x4B0B || typeId == 0x440D)
            {
                if (action == 0x0D)
                {
                    params[32] = 5;
                }
                else if (action == 0x22)
                {
                    params[32] = 2;
                }
                else
                {
                    params[32] = 0;
                }
                params[33] = 1;
            }
            else if (typeId == 0x4442 || typeId == 0x440C)
            {
                if (action == 0x0D)
                {
                    params[32] = 5;
                }
                else if (action == 0x22)
                {
                    params[32] = 2;
                }
                else
                {
                    params[32] = 0;
                }
                params[19] = 1;
            }
        }
    }

    /**
     * Same mode setup as setState, but it saves the position before changing the animation,
     * reverts a move that ends blocked, clears params[4] and stores the flag in params[18].
     */
    public final void setActionState(int action, int state, boolean flag)
    {
        // Store position in params if specific actor type
        if (typeId == 0x4B0B || typeId == 0x440D)
        {
            // Saved before moveAndCheck so params[1] and [2] keep the position from before the new
            // action's first offset.
            params[1] = this.posX;     // x position
            params[2] = this.posY;     // y position
        }

        moveAndCheck(action);
        this.state = 0;
        this.state2 = state;
        this.params[4] = 0;

        if (flag)
        {
            this.params[18] = 1;
        }
        else
        {
            this.params[18] = 0;
        }

        if (state == 2 || state == 4)
        {
            if (typeId == 0x4B0B || typeId == 0x440D)
            {
                if (action == 0x0D)
                {
                    this.params[32] = 5;
                }
                else if (action == 0x22)
                {
                    this.params[32] = 2;
                }
                else
                {
                    this.params[32] = 0;
                }

                this.params[33] = 1;
            }
            else if (typeId == 0x4442 || typeId == 0x440C)
            {
                if (action == 0x0D)
                {
                    this.params[32] = 5;
                }
                else if (action == 0x22)
                {
                    this.params[32] = 2;
                }
                else
                {
                    this.params[32] = 0;
                }

                this.params[19] = 1;
            }
        }

        // Reset timer-based actor
        if (typeId == 0x4B0B && (state == 2 || state == 4))
        {
            // Only type 0x4B0B restarts its timer, after the mode-specific params are written.
            waitTimer = 0;
        }
    }

    /**
     * Returns a marker actor (typeId -1) if a solid tile lies between the two actors,
     * else the first other actor inside the given X/Y range, else null.
     */
    private static Actor findFreeSpot(Actor from, Actor to, int minY, int maxY)
    {
        Actor result = null;
        // Tile coordinates are sorted so the scan covers the same rectangle whichever actor is on
        // the left or top.
        int left = from.posX >> 12;
        int right = to.posX >> 12;
        int top = from.posY >> 12;
        int bottom = to.posY >> 12;
        int temp;
        if (left > right)
        {
            temp = left;
            left = right;
            right = temp;
        }

        if (top > bottom)
        {
            temp = top;
            top = bottom;
            bottom = temp;
        }

        for (int tx = left; tx <= right; ++tx)
        {
            for (int ty = top; ty <= bottom; ++ty)
            {
                if (isWallKind(getTile(tx, ty)))
                {
                    (result = new Actor()).typeId = -1;
                    return result;
                }
            }
        }

        // The actor search takes its X range from the two actors' raw positions but its Y range
        // from minY and maxY, not from their Y values.
        left = from.posX;
        right = to.posX;
        top = minY;
        bottom = maxY;
        if (left > right)
        {
            temp = left;
            left = right;
            right = temp;
        }

        if (top > bottom)
        {
            temp = top;
            top = bottom;
            bottom = temp;
        }

        // Returns the first match in GameCanvas.actors order, leaving out both endpoint actors;
        // the bounds of both ranges are inclusive.
        for (int idx = 0; idx < GameCanvas.actorCount; ++idx)
        {
            if (GameCanvas.actors[idx] != from && GameCanvas.actors[idx] != to
                && GameCanvas.actors[idx].posX >= left && GameCanvas.actors[idx].posX <= right
                && GameCanvas.actors[idx].posY >= top && GameCanvas.actors[idx].posY <= bottom)
            {
                result = GameCanvas.actors[idx];
                return result;
            }
        }

        return null;
    }

    /**
     * Moves the actor down to the next solid tile, then up to the first free tile.
     */
    public final void snapToGround()
    {
        // Actors of type 0x4A0A on a ladder (params[78] == 1) or in states 0xB or 0xC keep their
        // current height.
        if (this.typeId == 0x4A0A)
        {
            if (this.params[78] == 1)
            {
                return;
            }
            if (this.state == 0xB || this.state == 0xC)
            {
                return;
            }
        }

        if (this.typeId == 0x4B0B && this.state == 4)
        {
            return;
        }

        // Adding half a tile picks the column pair under the actor, tested as tileX - 1 and tileX.
        int tileX = (this.posX + 2048) >> 12;
        int tileY = this.posY >> 12;

        // Find solid tile
        do
        {
            int tile1 = getTile(tileX - 1, tileY);
            int tile2 = getTile(tileX, tileY);

            if (isWallKind(tile1) || isWallKind(tile2))
            {
                break;
            }

            ++tileY;
        }
        while (tileY < GameCanvas.mapHeight - 1);

        // Find empty tile above
        int tile1;
        int tile2;
        // Then steps back up until both columns are free, stopping at row 0 so the loop always
        // ends.
        while (true)
        {
            tile1 = getTile(tileX - 1, tileY);
            tile2 = getTile(tileX, tileY);

            if (!isWallKind(tile1) && !isWallKind(tile2))
            {
                break;
            }

            --tileY;
            if (tileY <= 0)
            {
                break;
            }
        }

        // 3840 is 15/16 of a tile, so the actor rests 256 units above the next row yet still
        // reports this row; row 5 gives 20480 + 3840 = 24320, and 24320 >> 12 is 5.
        this.posY = (tileY << 12) + 3840;
    }

    private boolean isAhead(Actor lc)
    {
        // A missing actor is never ahead, and neither is one at the same X.
        if (lc == null)
        {
            return false;
        }

        if ((flags & 1) != 0)
        {
            // Flipped: ahead means to the left
            if (lc.posX < posX)
            {
                return true;
            }
        }
        else
        {
            // Not flipped: ahead means to the right
            if (lc.posX > posX)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Flips direction unless the given actor is ahead.
     */
    private void turnAround(Actor lc)
    {
        // With a null argument the actor always turns.
        if (!isAhead(lc))
        {
            // Flip horizontal direction
            flags ^= 1;
        }
    }

    /**
     * Handles ground checks, falling and edge handling.
     */
    private boolean updateFalling(boolean flag)
    {
        // Record Y before falling
        params[3] = posY;

        int tileX = (posX + 2048) >> 12;
        int tileY = posY >> 12;

        // Ladder handling if params[78] set
        if (params[78] == 1)
        {
            if (findLadderAt(tileX, tileY + 1) && state != 2)
            {
                return false;
            }
            params[78] = 0;
        }

        // Ignore if state 0
        if (state == 0)
        {
            // State 0 means idle, which includes right after setState and setActionState.
            return false;
        }

        // Bounds check
        if (tileY - 3 >= GameCanvas.mapHeight)
        {
            return false;
        }

        boolean groundBelow = isGroundKind(getTile(tileX, tileY + 1));
        boolean groundBelowLeft = isGroundKind(getTile(tileX - 1, tileY + 1));

        // Ground below on both sides
        if (groundBelow && groundBelowLeft)
        {
            if (state != 40)
            {
                // With support on both sides the actor is snapped to rest inside its row, except
                // in state 40.
                posY = (tileY << 12) + 3840;
            }
            return false;
        }

        // No ground below on either side
        if (!groundBelow && !groundBelowLeft)
        {
            // With no support the actor enters falling state 4 and loses 0x20000, even for actions
            // 0x32 and 0x41, which return false without calling slideDown.
            params[4] = 0;
            state = 4;
            flags &= ~0x20000;

            if (action == 0x32 || action == 0x41)
            {
                return false;
            }

            if (action == 0x32)
            {
                return false;
            }

            slideDown();
            return true;
        }

        // Ground on one side only
        if (!flag)
        {
            // An actor with ground on only one side is left alone unless the caller passes true.
            return false;
        }

        // Traced for one-sided support, the first branch runs when the solid column is on the side
        // the actor faces: the right one when facing right, the left one when flipped.
        boolean flipped = (flags & 1) != 0;
        if (isWallKind(getTile(tileX, tileY + 1)) && groundBelowLeft == flipped
            || isWallKind(getTile(tileX - 1, tileY + 1)) && groundBelow != flipped)
        {
            // The actor is aligned to the column edge and held in state 5 with params[11] = 4;
            // clearing 0x2000000 stops the next action change from calling move().
            posX = tileX << 12;
            posY = (tileY << 12) + 3840;
            state = 5;
            params[11] = 4;
            state2 = 0;
            flags &= 0xFDFFFFFF;
        }
        else
        {
            // When the solid column is behind, the actor steps half a tile forward, and another
            // half if the column it lands over is solid, then drops a full tile into falling state
            // 4.
            posX = tileX << 12;
            posY = (tileY << 12) + 3840;
            if ((flags & 1) == 0)
            {
                posX += 2048;
            }
            else
            {
                posX -= 2048;
            }

            if (isWallKind(getTile((posX + 2048) >> 12, tileY + 1)))
            {
                if ((flags & 1) == 0)
                {
                    posX += 2048;
                }
                else
                {
                    posX -= 2048;
                }
            }

            posY += 4096;
            state = 4;
            flags &= ~0x20000;
            flags &= 0xFDFFFFFF;
            params[4] = 0;
        }

        return true;
    }

    /**
     * Handles landing after a fall.
     */
    private void updateBehavior2()
    {
        // Tiles fallen since the recorded Y
        int currentY = (posY - params[3]) >> 12;

        if (currentY > 2)
        {
            // Falls of more than 2 tiles pass true to checkStomp before the landing branch is
            // chosen.
            checkStomp(true);
        }

        // Check timer
        if (waitTimer == 0)
        {
            waitTimer = 0;
            // Sets the upper 16 bits of the shared input mask before starting action 0x20 in mode
            // 2.
            GameCanvas.inputMask |= 0xffff0000;

            setActionState(0x20, 2, false);  // Action 32

            // Play sound
            GameCanvas.playSound(13);

            // Spawn effect
            spawnEffect(1);
        }
        else
        {
            if (currentY > 1)
            {
                // A drop of 2 tiles starts action 0 in mode 1; shorter drops depend on headroom.
                setState(0, 1);
            }
            else
            {
                if (!canStep())
                {
                    // Without headroom the actor sets 0x20000, so later moveAndCheck calls skip
                    // the headroom test, and returns to state 1.
                    flags |= 0x20000;
                    state = 1;

                    resetPlayerAction();
                    adjustTarget();
                }
                else
                {
                    setState(0x1C, 1);  // Action 28
                }
            }
        }
    }

    private void adjustTarget()
    {
        // Snap player2 to this tile column when the tile ahead is solid and this one is free
        int tileX = posX >> 12;
        int tileY = posY >> 12;

        // The direction comes from player2, not this actor, and no snap happens when player2 faces
        // left.
        int direction = (player2.flags & 1) == 0 ? 1 : -1;

        boolean solidHere = isWallKind(getTile(tileX, tileY));
        boolean solidAhead = isWallKind(getTile(tileX + direction, tileY));

        if (!solidHere && solidAhead && direction == 1)
        {
            // player2 is moved to the left edge of this actor's column, found without the
            // half-tile rounding used elsewhere.
            player2.posX = tileX << 12;
        }
    }

    private boolean canStep()
    {
        // Always applies the headroom requirement in isClear.
        return isClear(true);
    }

    private boolean isClear(boolean flag)
    {
        if (state == 0xB)
        {
            // State 0xB is treated as clear without looking at tiles.
            return true;
        }

        // Tests the same column pair as snapToGround: tileX - 1 and tileX after half-tile
        // rounding.
        int tileX = (posX + 2048) >> 12;
        int tileY = posY >> 12;

        // Current tile must be free
        if (!isWallKind(getTile(tileX, tileY)) && !isWallKind(getTile(tileX - 1, tileY)))
        {
            // Optionally require headroom: blocked if both rows above are solid
            if (flag && (isWallKind(getTile(tileX, tileY - 2)) || isWallKind(getTile(tileX - 1, tileY - 2)))
                && (isWallKind(getTile(tileX, tileY - 1)) || isWallKind(getTile(tileX - 1, tileY - 1))))
            {
                return false;
            }
            return true;
        }

        return false;
    }

    private boolean canDrop()
    {
        int tileX = posX >> 12;
        int tileY = posY >> 12;

        // The side column is chosen by player2's facing, and both tested tiles lie two rows above
        // this actor.
        int direction = (player2.flags & 1) == 0 ? 1 : -1;

        boolean solid1 = isWallKind(getTile(tileX, tileY - 2));
        boolean solid2 = isWallKind(getTile(tileX + direction, tileY - 2));

        if (!solid1 && !solid2)
        {
            return true;
        }
        return false;
    }

    /**
     * Sets animation and reverts the position if it ends up blocked.
     */
    private void moveAndCheck(int action)
    {
        int prevX = this.posX;
        int prevY = this.posY;

        // Set animation
        setAnimation(action);

        // This local copy is read before any check; the field is changed only in the blocked case
        // below.
        int flags = this.flags;
        // The headroom check applies only while 0x20000 is clear, which updateBehavior2 sets when
        // an actor lands without headroom.
        boolean checkClimb = (flags & 0x20000) == 0;

        if (!isClear(checkClimb))
        {
            // Restore position if collision
            this.posX = prevX;
            this.posY = prevY;
            // After a revert the actor stops auto-moving on later action changes until something
            // sets 0x2000000 again.
            this.flags &= 0xFDFFFFFF;  // Clear flag 0x2000000
        }
    }

    /**
     * Saves current actor state.
     */
    public final int[] saveState()
    {
        int paramLen = (this.params != null) ? this.params.length : 0;
        // Layout is 13 fixed fields followed by a copy of params; a null params array gives just
        // the 13 fields.
        int[] state = new int[13 + paramLen];

        // Index 0 holds delay, but restoreState starts reading at index 1, so delay is not
        // restored.
        state[0] = this.delay;
        state[1] = this.posX;
        state[2] = this.posY;
        state[3] = this.deltaX;
        state[4] = this.deltaY;
        state[5] = this.flags;
        state[6] = this.state;
        state[7] = this.state2;
        state[8] = this.waitTimer;
        state[9] = this.action;
        state[10] = this.frameIndex;
        state[11] = this.frameTick;
        state[12] = this.typeId;

        // Copy params
        for (int i = 0; i < paramLen; ++i)
        {
            state[13 + i] = this.params[i];
        }

        return state;
    }

    /**
     * Restores actor state from saved array.
     */
    public final void restoreState(int[] state)
    {
        // Verify actor type matches
        if (this.typeId != state[12])
        {
            // Arrays saved from another actor type are ignored entirely.
            return;
        }

        this.posX = state[1];
        this.posY = state[2];
        this.deltaX = state[3];
        this.deltaY = state[4];
        this.flags = state[5];
        this.state = state[6];
        this.state2 = state[7];
        this.waitTimer = state[8];
        this.action = state[9];
        this.frameIndex = state[10];
        this.frameTick = state[11];
        this.typeId = state[12];

        // Restore params
        if (this.params != null)
        {
            // Copies every saved param, so params here must be at least as long as when saved; a
            // null params array skips them all.
            int paramLen = state.length - 13;
            for (int i = 0; i < paramLen; ++i)
            {
                this.params[i] = state[13 + i];
            }
        }
    }

    private int getMoveSpeed()
    {
        int szA = 5;
        // Base speed is 5, 20 when following an actor of type 0x440D, or a per-level table value
        // for params[12] 7, 8 or 9.
        if (this.target != null && this.target.typeId == 0x440D)
        {
            szA = 20;
        }
        else if (this.params[12] == 7)
        {
            szA = SPEED_TABLE_A[GameCanvas.levelIndex];
        }
        else if (this.params[12] == 8)
        {
            szA = SPEED_TABLE_B[GameCanvas.levelIndex];
        }
        else if (this.params[12] == 9)
        {
            szA = frameDelays[GameCanvas.levelIndex];
        }

        // Scaled by (bestTime + 2) / 2 in integer math; params[12] 7 on level 4 gives 7, and
        // bestTime 1 gives 7 * 3 / 2 = 10.
        szA = szA * (GameCanvas.bestTime + 2) / 2;
        return szA;
    }

    private int getReach()
    {
        int szA = 0;
        // Levels 0–4 and 5–8 use separate values by params[12]; any other level returns 0.
        switch (GameCanvas.levelIndex)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                if (this.params[12] == 7)
                {
                    szA = 1;
                }
                else if (this.params[12] == 8)
                {
                    szA = 8;
                }
                else if (this.params[12] == 9 || this.params[12] == 0xA)
                {
                    szA = 15;
                }
                else if (this.params[12] == 0xB || this.params[12] == 0xC)
                {
                    szA = 20;
                }
                else if (this.params[12] == 0xD)
                {
                    szA = 1;
                }
                else
                {
                    szA = 8;
                }
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                if (this.params[12] == 7)
                {
                    szA = 1;
                }
                else if (this.params[12] == 8)
                {
                    szA = 4;
                }
                else if (this.params[12] == 9 || this.params[12] == 0xA)
                {
                    szA = 10;
                }
                else if (this.params[12] == 0xB || this.params[12] == 0xC)
                {
                    szA = 20;
                }
                else if (this.params[12] == 0xD)
                {
                    szA = 1;
                }
                else
                {
                    szA = 4;
                }
                break;
            default:
                break;
        }
        return szA;
    }

    private int getCooldown()
    {
        int szA = 0;
        // bestTime 3 gives 5 on every level, before the level switch is reached.
        if (GameCanvas.bestTime == 3)
        {
            szA = 5;
            return szA;
        }
        else
        {
            // Level 5 has its own value of 7; levels outside 0–8 return 0.
            switch (GameCanvas.levelIndex)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                    if (this.params[12] == 0xD)
                    {
                        szA = 3;
                    }
                    else
                    {
                        szA = 10;
                    }
                    break;
                case 4:
                case 6:
                case 7:
                case 8:
                    if (this.params[12] == 0xD)
                    {
                        szA = 2;
                    }
                    else
                    {
                        szA = 5;
                    }
                    break;
                case 5:
                    if (this.params[12] == 0xD)
                    {
                        szA = 2;
                    }
                    else
                    {
                        szA = 7;
                    }
                    break;
                default:
                    break;
            }
        }
        return szA;
    }

    private static int getMaxHeight()
    {
        int szA = 0;
        // Levels 0–4 give 36 and 5–8 give 48; any other level returns 0.
        switch (GameCanvas.levelIndex)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                szA = 36;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                szA = 48;
                break;
            default:
                break;
        }

        return szA;
    }


    /**
     * Holds the state of one game object: a fixed-point position, sprite and animation fields, flag
     * bits, and a per-type params array whose length and slot meanings depend on typeId. The main
     * constructor switches on typeId to size params, unpack packed spawn values (thousand or hundred
     * splits, 16/22 scaling, decimal digits), choose an animation and starting state, and often load
     * sprite bounds and shift them into world space with offsetBounds. Most paths then register the
     * actor with GameCanvas and call updateBounds if bounds are still all zero, but a few types return
     * early and skip both. The smaller constructors build unregistered type-5 actors around one
     * sprite. GameCanvas statics such as currentLevel2 and bestTime steer speeds, table lookups and
     * spawns.
     */

    /**
     * spawnSparkle clears this before it starts script 16, so one set of the flag triggers the
     * script at most once.
     */
    public static boolean alerted;

    /**
     * With bestTime 3 the speed is always 8. Otherwise it depends on the level: 15 for levels 0–3,
     * 10 for level 5 and 8 for levels 4 and 6–8. Any other level value leaves n at 0 and returns 0.
     */
    private static int getBaseRange() {
        if (GameCanvas.bestTime == 3) {
            return 8;
        } else {
            int n = 0;
            switch(GameCanvas.levelIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
                n = 15;
                break;
            case 4:
            case 6:
            case 7:
            case 8:
                n = 8;
                break;
            case 5:
                n = 10;
            }

            return n;
        }
    }

    /**
     * Reads params[12], so it needs the 50-slot layout that type 19211 builds. Type 7 uses
     * frameTableA, types 9, 10 and 13 use frameTableB, and every other type gets 0.
     */
    private int getFrameOffset() {
        int n = 0;
        if (this.params[12] == 7) {
            n = frameTableA[GameCanvas.levelIndex];
        } else if (this.params[12] == 9 || this.params[12] == 10 || this.params[12] == 13) {
            n = frameTableB[GameCanvas.levelIndex];
        }

        return n;
    }

    /**
     * A nonzero crowdSize spawns a type-1040 actor carrying that value. A nonzero hitEnemy adds to
     * GameCanvas.cheatCode. After two such hits, a second type-1040 actor with the value 444 may
     * spawn, depending on the per-level table check below.
     */
    private void spawnSparkle(int crowdSize, int hitEnemy) {
        if (crowdSize != 0) {
            // The type-1040 constructor reads slots 0–3 and masks slot 0 in place, so the array must
            // hold four entries.
            int[] p = new int[]{crowdSize, 0, 0, 0};
            // Positions are shifted back to whole pixels because the constructor shifts them left by
            // 8 again. The +7 places the spawn 7 pixels lower.
            new Actor(1040, 4, this.posX >> 8, (this.posY >> 8) + 7, p);
        }

        if (hitEnemy != 0) {
            ++GameCanvas.cheatCode;
        }

        int n = 0;
        // Turns the level into a row index. Levels 0 and 1 map to themselves, levels 2–4 map to
        // level-1, and level 5 and above map to level-2. For example, level 3 gives 2 and level 6
        // gives 4. Levels 1 and 2 both give row 1.
        if (GameCanvas.levelIndex < 2) {
            n = GameCanvas.levelIndex;
        } else {
            n = GameCanvas.levelIndex - 1;
        }

        if (GameCanvas.levelIndex >= 5) {
            n = GameCanvas.levelIndex - 2;
        }

        // Rows hold three entries, one per bestTime value 0–2. bestTime 3 is excluded here, so the
        // index n*3+bestTime never reaches a fourth column. The counter is reset only when the spawn
        // fires, so hits keep adding up while the sum stays at or above 40.
        if (GameCanvas.bestTime != 3 && hitEnemy != 0 && GameCanvas.attemptBonus + GameCanvas.bitBuffer[n * 3 + GameCanvas.bestTime] < 40 && GameCanvas.cheatCode >= 2) {
            GameCanvas.cheatCode = 0;
            int[] ps = new int[]{444, 0, 0, 0};
            new Actor(1040, 4, this.posX >> 8, (this.posY >> 8) + 7, ps);
            if (GameCanvas.levelIndex == 0 && alerted) {
                alerted = false;
                GameCanvas.runScript(16);
            }
        }

    }

    /**
     * Leaves typeId, position and sprite at their zero or null defaults and does not register with
     * GameCanvas.
     */
    public Actor() {
        this.animFrame = 0;
        this.bounds = new int[4];
        this.params = new int[4];
    }

    /**
     * px and py are whole pixels and are stored shifted left by 8. The caller's params array may be
     * kept by reference (types 7 and 8), copied, or changed in place (types 19211 and 1040 mask a
     * slot). Types 18954 and 28, and type 1026 when bestTime is 3, return before registerObject, so
     * those actors are never registered here.
     */
    public Actor(int tid, int sd, int px, int py, int[] params) {
        this.animFrame = 0;
        this.posX = px << 8;
        this.posY = py << 8;
        this.facing = GameCanvas.sceneLoaded == 0 ? 1 : 2;
        this.typeId = tid;
        this.sprite = spriteAt(sd);
        this.bounds = new int[4];
        switch(this.typeId) {
        case 7:
            // Sets bits 30 and 25. The passed array is kept, not copied, and params[4] is read next,
            // so the array needs at least five entries.
            this.flags |= 1107296256;
            this.params = params;
            this.collisionFlags = 5;
            this.delay = -1;
            // Subtypes 9–14 and 26 map to fixed animation ids. Any other value is used as the
            // animation id directly.
            switch(this.params[4]) {
            case 9:
                this.setAnimation(2);
                break;
            case 10:
                this.setAnimation(4);
                break;
            case 11:
                this.setAnimation(13);
                break;
            case 12:
                this.setAnimation(0);
                break;
            case 13:
                this.setAnimation(10);
                break;
            case 14:
                this.setAnimation(18);
                break;
            case 26:
                this.setAnimation(9);
                break;
            default:
                this.setAnimation(this.params[4]);
            }

            this.delay2 = 2;
            // A negative params[0] sets flag bit 0. Types 28 and 19211 use the same bit.
            if (this.params[0] < 0) {
                this.flags |= 1;
            }

            this.facing = 2;
            this.state = 4;
            break;
        case 8:
            // Takes the actor count at the time of construction, before this actor's own
            // registerObject call at the end.
            this.groupId = GameCanvas.actorCount;
            this.params = params;
            this.setAnimation(params[0]);
            this.flags |= -1073741824;
            this.collisionFlags = 5;
            this.facing = 2;
            // Sound 38 plays only for these five animation ids.
            if (params[0] == 2 || params[0] == 14 || params[0] == 30 || params[0] == 36 || params[0] == 58) {
                GameCanvas.playSound(38);
            }
            break;
        case 9:
            this.state2 = 0;
            this.state = 0;
            // Type 9 accepts null params. In that case it keeps state 0, animation 0 and the default
            // facing.
            if (params != null) {
                this.setAnimation(params[0]);
                this.flags |= params[1];
                // 1000 is a marker value: it sets state2 and flag bit 25 and leaves facing unchanged,
                // while any other value becomes the facing.
                if (params[2] == 1000) {
                    this.state2 = 1;
                    this.flags |= 33554432;
                } else {
                    this.facing = params[2];
                }
            }
            break;
        case 17420:
            // Slot 0 of the incoming array becomes groupId, and the rest shift down one place into a
            // 22-slot array, so an incoming array longer than 23 would overflow. waitTimer uses
            // incoming slot 9, which is stored slot 8.
            this.groupId = params[0];
            this.waitTimer = params[9] / 1000;
            this.params = new int[22];

            int i;
            for(i = 1; i < params.length; ++i) {
                this.params[i - 1] = params[i];
            }

            // Dividing before multiplying truncates to a step of 16. For example, 44 gives 2*16 = 32,
            // and 30 gives 1*16 = 16.
            this.params[0] = this.params[0] / 22 * 16;
            this.params[1] = this.params[1] / 22 * 16;
            // Stored slot 8 packs two numbers: 12345 gives 12 in slot 9 and 345 in slot 10.
            this.params[9] = this.params[8] / 1000;
            this.params[10] = this.params[8] % 1000;
            // The remainder must be taken before slot 5 is divided in place. For example, 5007 leaves
            // 7 in slot 11 and 5 in slot 5.
            this.params[11] = this.params[5] % 1000;
            this.params[5] /= 1000;
            this.params[13] = 0;
            this.state = 1;
            this.setAnimation(7);
            this.facing = 1;
            // load writes a sprite-relative box into bounds, and offsetBounds then moves it into
            // world space. The order matters, because offsetting first would add the position to a
            // box that load overwrites.
            this.sprite.computeFrameBounds(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
            this.offsetBounds();
            break;
        case 17421:
            this.groupId = params[0];
            this.params = new int[22];

            for(i = 1; i < params.length; ++i) {
                this.params[i - 1] = params[i];
            }

            this.params[10] = 0;
            this.params[9] = this.params[8] / 1000;
            this.params[10] = this.params[8] % 1000;
            this.waitTimer = this.params[9];
            this.state = 1;
            this.facing = 1;
            // Collapses bounds to the actor's own point instead of loading sprite bounds. At a
            // nonzero position this keeps the final updateBounds check from running.
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX;
            this.bounds[3] = this.posY;
            break;
        case 17474:
            this.groupId = params[0];
            this.waitTimer = params[9] / 1000;
            this.params = new int[22];

            for(i = 1; i < params.length; ++i) {
                this.params[i - 1] = params[i];
            }

            // Incoming slots 14 and 15 are first copied to stored slots 13 and 14, and the steps
            // below then overwrite those slots. Saving them in slots 20 and 21 keeps both values.
            this.params[20] = params[14];
            this.params[0] = this.params[0];
            this.params[1] = this.params[1];
            this.params[9] = this.params[8] / 1000;
            this.params[10] = this.params[8] % 1000;
            this.params[11] = this.params[5] % 1000;
            this.params[5] /= 1000;
            this.params[13] = 0;
            // Stored slots 14–17 receive incoming slots 10–13, which the shifted copy had already
            // placed at 9–12.
            this.params[14] = params[10];
            this.params[15] = params[11];
            this.params[16] = params[12];
            this.params[17] = params[13];
            this.params[21] = params[15];
            this.state = 1;
            this.setAnimation(82);
            this.facing = 1;
            this.sprite.computeFrameBounds(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
            this.offsetBounds();
            break;
        case 18954:
            this.params = new int[86];
            this.facing = 2;
            this.flags = -1040187392;
            // Returning here skips registerObject and the updateBounds check at the end of the
            // constructor.
            return;
        case 19211:
            this.facing = 1;
            // Adds to a different GameCanvas counter depending on whether edit mode is on.
            if (GameCanvas.spawnFacing) {
                ++GameCanvas.currentValue;
            } else {
                ++GameCanvas.enemiesExtra;
            }

            this.params = new int[50];
            // Changes the caller's array. Only the low 16 bits of slot 4 are used from here on.
            params[4] &= 0xFFFF;
            // Rounds down to a multiple of 16 pixels, then converts to fixed point. For example, 37
            // gives 32 << 8 = 8192.
            this.params[5] = params[0] / 16 * 16 << 8;
            this.params[6] = params[1] / 16 * 16 << 8;
            this.params[7] = params[2];
            this.params[8] = params[3];
            // Bit 1 of the masked value goes to slot 11, and bit 0 sets flag bit 0 further down.
            this.params[11] = params[4] >> 1 & 1;
            this.params[30] = params[13];
            this.params[12] = params[5];
            this.sprite = spriteAt(getEnemySpriteId(this.params[12]));
            // Combines the enemy kind with incoming slot 6 as kind*2 + value. For example, kind 9
            // with value 1 gives 19.
            this.params[16] = (this.params[12] << 1) + params[6];
            this.params[17] = 0;
            // Splits into hundreds and the remainder: 250 gives 2 and 50.
            this.params[21] = params[7] / 100;
            this.params[22] = params[7] % 100;
            this.params[48] = 1;
            this.params[35] = params[8];
            this.params[36] = params[9];
            this.params[40] = params[10];
            this.params[42] = params[11];
            this.params[37] = 0;
            this.groupId = params[12];
            // Every branch stores 1536 in slot 26. Kind 7 gets 35840 in slot 20, and all other paths
            // shown get 66560.
            if (this.target != null && this.target.typeId == 17421) {
                this.params[20] = 70656;
                this.params[26] = 1536;
            } else if (this.params[12] == 7) {
                this.params[26] = 1536;
                this.params[20] = 35840;
            } else if (this.params[12] == 8) {
                this.params[26] = 1536;
                this.params[20] = 66560;
            } else if (this.params[12] == 9) {
                this.params[20] = 66560;
                this.params[26] = 1536;
            } else if (this.params[12] == 10 || this.params[12] == 13) {
                this.params[20] = 66560;
                this.params[26] = 1536;
            } else if (this.params[12] == 11) {
                this.params[20] = 66560;
                this.params[26] = 1536;
            } else if (this.params[12] == 12) {
                this.params[20] = 66560;
                this.params[26] = 1536;
            } else {
                this.params[26] = 1536;
                this.params[20] = 66560;
            }

            // A value of -1 in slot 40 means no explicit timer, so defaultWaitTimer supplies one.
            if (this.params[40] != -1) {
                this.waitTimer = this.params[40];
            } else {
                this.waitTimer = this.getMoveSpeed();
            }

            // Swaps so that slot 5 is never greater than slot 6.
            if (this.params[5] > this.params[6]) {
                i = this.params[5];
                this.params[5] = this.params[6];
                this.params[6] = i;
            }

            this.params[43] = 0;
            // Replaces any earlier flags instead of adding to them.
            this.flags = 33554432;
            if ((params[4] & 1) != 0) {
                this.flags |= 1;
            }

            // Runs before slot 15 records posY, so slot 15 holds the snapped height.
            this.snapToGround();
            this.setAnimation(0);
            this.state = 5;
            this.state2 = 4;
            this.params[15] = this.posY;
            this.params[38] = 0;
            this.params[44] = 0;
            this.params[45] = 0;
            this.params[46] = 0;
            this.lastX = this.posX;
            this.sprite = spriteAt(getEnemySpriteId(this.params[12]));
            break;
        case 28:
            this.params = new int[18];

            for(i = 0; i < params.length; ++i) {
                this.params[i] = params[i];
            }

            this.flags |= 1073741824;
            this.collisionFlags = 5;
            if (this.params[0] < 0) {
                this.flags |= 1;
            }

            this.facing = 2;
            this.delay2 = 1;
            return;
        case 64:
            this.state = 0;
            this.facing = 2;
            this.flags |= -1073741824;
            this.collisionFlags = 5;
            this.sprite.computeFrameBounds(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
            this.offsetBounds();
            break;
        case 65:
            this.params = new int[15];
            this.params[5] = params[0];
            // Unless subtype 5, tryAdvance is called repeatedly until it returns false, before any
            // further setup.
            if (this.params[5] != 5) {
                while(this.turnAtWall()) {
                }
            }

            if (params[3] != 0) {
                this.params[8] = 1;
            } else {
                this.params[8] = 0;
            }

            switch(this.params[5]) {
            case 1:
                // Subtype 1 uses incoming slot 4 as its value, or 40 when that slot is 0.
                if (params[4] != 0) {
                    this.params[9] = params[4];
                } else {
                    this.params[9] = 40;
                }

                this.setAnimation(2);
                break;
            default:
                break;
            }

            this.state = 0;
            // Compares stored slot 14 with bestTime. This slot is never assigned in this constructor,
            // so here it holds only what tryAdvance may have written.
            if (GameCanvas.paused && this.params[14] > GameCanvas.bestTime) {
                this.state = 3;
            }

            this.facing = 1;
            this.sprite.computeFrameBounds(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
            this.offsetBounds();
            // Clears bit 30 after the bounds have been loaded. Every other bit is kept.
            this.flags &= -1073741825;
            ++GameCanvas.itemsTotal;
            break;
        case 81:
            this.state = 1;
            this.params = new int[3];
            this.params[0] = params[0];
            this.params[1] = params[1];
            this.params[2] = params[2];
            this.groupId = params[2];
            // A nonzero incoming slot 1 starts the actor in state 0 instead of 1. Incoming slot 0
            // offsets the animation id from 4.
            if (this.params[1] != 0) {
                this.state = 0;
            }

            this.setAnimation(4 + this.params[0]);
            this.sprite.computeFrameBounds(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
            this.offsetBounds();
            this.facing = 1;
            break;
        case 85:
            this.params = new int[1];
            this.params[0] = 115;
            this.sprite.computeFrameBounds(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
            this.flags |= 1073741824;
            this.offsetBounds();
            this.facing = 1;
            break;
        case 86:
            this.groupId = params[0];
            this.setAnimation(params[2]);
            this.state = 1;
            this.sprite.computeFrameBounds(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
            this.offsetBounds();
            this.facing = 1;
            break;
        case 89:
            this.groupId = params[0];
            this.params = new int[2];
            this.params[0] = params[1];
            this.params[1] = 0;
            this.state = 0;
            this.setAnimation(4);
            this.sprite.computeFrameBounds(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
            this.offsetBounds();
            this.facing = 1;
            break;
        case 93:
            this.params = new int[11];
            this.params[0] = this.posX;
            this.params[1] = this.posY;
            // Shifting before dividing keeps fractional precision, unlike the truncating scale in
            // type 17420. For example, 30 becomes (7680/22)*16 = 5584, about 21.8 pixels, and 44
            // becomes exactly 8192. Slots 0–1 hold the start point and slots 2–3 hold the end point.
            this.params[2] = this.params[0] + (params[0] << 8) / 22 * 16;
            this.params[3] = this.params[1] + (params[1] << 8) / 22 * 16;
            this.params[4] = (params[2] << 8) / 22 * 16;
            this.params[5] = (params[3] << 8) / 22 * 16;
            this.params[6] = params[4];
            this.params[7] = params[5];
            this.params[8] = params[6];
            this.params[9] = params[7];
            this.params[10] = params[8];
            this.facing = 1;
            break;
        case 95:
            this.state = 1;
            this.facing = 2;
            this.flags |= -1073741824;
            this.collisionFlags = 5;
            this.sprite.computeFrameBounds(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
            this.offsetBounds();
            break;
        case 96:
            this.params = new int[5];
            this.params[0] = 0;
            this.params[2] = 0;
            this.params[3] = 0;
            this.params[1] = 0;
            this.params[4] = 0;
            this.state = 0;
            this.facing = 2;
            this.flags |= -1073741824;
            this.collisionFlags = 5;
            this.sprite.computeFrameBounds(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
            this.offsetBounds();
            break;
        case 101:
            this.facing = 2;
            this.flags |= -1073741824;
            this.collisionFlags = 7;
            break;
        case 104:
            this.flags |= 8388608;
            applyTuning(params);
            break;
        case 106:
            this.params = new int[10];
            this.params[0] = this.posX;
            this.params[1] = this.posY;
            this.params[2] = this.params[0] + (params[0] << 8) / 22 * 16;
            this.params[3] = this.params[1] + (params[1] << 8) / 22 * 16;
            this.params[4] = (params[2] << 8) / 22 * 16;
            this.params[5] = (params[3] << 8) / 22 * 16;
            // Incoming slots 4 and 5 are stored in reverse order, in slots 7 and 6, unlike type 93.
            this.params[7] = params[4];
            this.params[6] = params[5];
            this.params[8] = 0;
            this.params[9] = params[6];
            this.facing = 1;
            this.flags |= 1073741824;
            break;
        case 117:
            this.params = new int[5];
            this.params[1] = params[0];
            this.params[2] = 0;
            this.params[3] = -1;
            this.params[4] = 96;
            this.flags |= 1073741824;
            break;
        case 119:
            this.params = new int[8];
            // Slot 0 is the starting animation, and configureFrames applies it. Slots 1–3 are set
            // along with it and are not read in the constructor.
            this.params[0] = 2;
            this.params[1] = 6;
            this.params[2] = 7;
            this.params[3] = 4;
            this.params[6] = 17;
            this.configureFrames();
            break;
        case 120:
            this.setAnimation(3);
            this.groupId = params[0];
            this.sprite.computeFrameBounds(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
            this.offsetBounds();
            break;
        case 121:
            this.facing = 2;
            this.flags |= -1073741824;
            this.collisionFlags = 5;
            this.sprite.computeFrameBounds(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
            this.offsetBounds();
            break;
        case 139:
            this.params = new int[1];
            this.params[0] = 120;
            this.state = params[0];
            this.facing = 1;
            this.sprite.computeFrameBounds(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
            this.offsetBounds();
            this.setAnimation(27);
            break;
        case 153:
            this.facing = 2;
            this.setAnimation(params[0]);
            this.sprite.computeFrameBounds(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
            this.offsetBounds();
            break;
        case 155:
            this.facing = 1;
            this.setAnimation(params[0]);
            this.sprite.computeFrameBounds(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
            this.offsetBounds();
            break;
        case 159:
            this.params = new int[8];
            this.params[0] = 0;
            this.params[1] = 3;
            this.params[2] = 2;
            this.params[3] = 2;
            this.params[6] = 31;
            this.configureFrames();
            break;
        case 160:
            this.params = new int[8];
            this.params[0] = 1;
            this.params[1] = 0;
            this.params[2] = 4;
            this.params[3] = 7;
            this.params[4] = 5;
            // Stores one less than the incoming value.
            this.params[7] = params[0] - 1;
            this.params[6] = 14;
            this.configureFrames();
            break;
        case 161:
            this.params = new int[8];
            this.params[0] = 0;
            this.params[1] = 1;
            this.params[2] = 2;
            this.params[3] = 3;
            this.params[6] = 36;
            this.configureFrames();
            break;
        case 171:
            this.setAnimation(14);
            this.sprite.computeFrameBounds(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
            this.offsetBounds();
            this.facing = 1;
            break;
        case 1025:
            this.params = new int[5];
            // Slots 0–1 hold an end point given in pixels relative to the start. bounds then spans
            // from the current position to that end point.
            this.params[0] = this.posX + (params[0] << 8);
            this.params[1] = this.posY + (params[1] << 8);
            this.state2 = 0;
            this.params[2] = params[2];
            this.params[3] = params[3];
            this.params[4] = params[4];
            // Mode 2 is stored as 1 and also sets flag bit 20.
            if (this.params[4] == 2) {
                this.params[4] = 1;
                this.flags |= 1048576;
            }

            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.params[0];
            this.bounds[3] = this.params[1];
            break;
        case 1026:
            // With bestTime 3 this actor is not set up or registered at all.
            if (GameCanvas.bestTime == 3) {
                return;
            }

            this.params = new int[8];
            this.params[0] = this.posX + (params[0] << 8);
            this.params[1] = this.posY + (params[1] << 8);
            this.state2 = 0;
            this.params[2] = params[2];
            this.params[3] = params[3];
            this.params[5] = 1;
            this.params[6] = 0;
            // Incoming slot 4 is skipped: stored slot 4 takes incoming slot 5, and stored slot 7
            // takes incoming slot 6.
            this.params[4] = params[5];
            this.params[7] = params[6];
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.params[0];
            this.bounds[3] = this.params[1];
            break;
        case 1028:
            this.groupId = params[0];
            // Action and frame tick start at -1, and the frame index comes straight from the spawn
            // data.
            this.frameTick = -1;
            this.action = -1;
            this.frameIndex = params[1];
            if (params[2] == 0) {
                this.flags = 545259520;
            }

            this.facing = 1;
            break;
        case 1040:
            this.params = new int[4];
            this.params[0] = params[1];
            this.params[1] = params[2];
            this.params[3] = params[3];
            // Masks the caller's array in place. The copy above places incoming slots 1–3 into stored
            // slots 0, 1 and 3 and leaves stored slot 2 at 0.
            params[0] &= 65535;
            this.state2 = digitForDifficulty(params[0] & 0xFFFF);
            this.state = 0;
            // A digitFor result of 0 starts the actor in state 5. After the decrement state2 becomes
            // -1, which falls to the default branch with animation 0.
            if (this.state2 == 0) {
                this.state = 5;
            }

            --this.state2;
            this.flags |= 33554432;
            i = 0;
            switch(this.state2) {
            case 1:
                this.sprite = spriteAt(8);
                i = 0;
                break;
            case 2:
            default:
                break;
            case 3:
                this.sprite = spriteAt(8);
                i = 10;
                break;
            case 4:
                i = 4;
                break;
            case 5:
                i = 5;
                break;
            case 6:
                // In this branch, a levelCost of 0 also forces state 5.
                if (stageMultiplier() == 0) {
                    this.state = 5;
                }

                this.sprite = spriteAt(8);
                i = 0;
            }

            this.setAnimation(i);
            this.facing = 1;
            this.sprite.computeFrameBounds(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
            this.offsetBounds();
            break;
        case 1044:
            this.params = new int[12];
            this.groupId = params[0];
            this.params[0] = params[1];
            if (this.params[0] == 0) {
                this.sprite = spriteAt(16);
            } else {
                this.sprite = spriteAt(62);
            }

            this.params[1] = params[2];
            this.params[2] = params[3];
            // Picks one decimal digit of incoming slot 5 by bestTime. For example, 321 gives 1 for
            // bestTime 0, 2 for bestTime 1 and 3 for any higher value.
            if (GameCanvas.bestTime == 0) {
                this.params[4] = params[5] % 10;
            } else if (GameCanvas.bestTime == 1) {
                this.params[4] = params[5] / 10 % 10;
            } else {
                this.params[4] = params[5] / 100 % 10;
            }

            this.params[5] = -1;
            this.params[6] = params[7];
            this.params[7] = params[8];
            this.params[9] = params[9];
            this.params[10] = params[10];
            this.params[11] = params[11];
            this.state = 1;
            // Subtype 0 uses sprite 16 and every other subtype uses sprite 62. Only subtypes 0–2 get
            // an explicit animation.
            if (this.params[0] == 0) {
                this.setAnimation(9);
            } else if (this.params[0] == 2) {
                this.setAnimation(7);
            } else if (this.params[0] == 1) {
                this.setAnimation(6);
            }

            this.facing = 1;
            this.sprite.computeFrameBounds(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
            this.offsetBounds();
            this.spawnShadow(5, 5, -10);
            break;
        case 1045:
            this.groupId = params[0];
            this.state = params[1];
            // Only states 0 and 4 choose an animation. Other states keep the default action.
            if (this.state == 0) {
                this.setAnimation(22);
            } else if (this.state == 4) {
                this.setAnimation(24);
            }

            this.sprite.computeFrameBounds(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
            this.offsetBounds();
            this.facing = 1;
        }

        GameCanvas.addObject(this);
        // updateBounds runs only when no branch filled bounds. An actor whose loaded box is all
        // zeros in world space would also match.
        if (this.sprite != null && this.bounds[0] == 0 && this.bounds[1] == 0 && this.bounds[2] == 0 && this.bounds[3] == 0) {
            this.updateBounds();
        }

    }

    /**
     * Slot 0 must already hold the animation id. Types 119, 159, 160 and 161 call this after
     * filling their 8-slot params. It sets the animation, loads world-space bounds and, for some
     * types, spawns a shadow.
     */
    private void configureFrames() {
        this.params[5] = 3840;
        this.state = 0;
        this.facing = 1;
        this.setAnimation(this.params[0]);
        this.sprite.computeFrameBounds(this.bounds, this.action, this.frameIndex, 0, 0, this.flags, 0, 0);
        this.offsetBounds();
        switch(this.typeId) {
        case 140:
            this.spawnShadow(5, 12, -10);
            break;
        case 159:
            this.spawnShadow(5, 14, -45);
            break;
        case 160:
            this.spawnShadow(5, 12, -10);
            break;
        case 161:
            // Type 161 gets a shadow only on level 0.
            if (GameCanvas.levelIndex == 0) {
                this.spawnShadow(5, 13, -20);
            }
        }

    }

    // Moves the sprite-relative bounds to world coordinates.
    private void offsetBounds() {
        // The type-5 constructors leave bounds null, so this check is needed for them. Each call
        // adds the position once more, so it must run exactly once after each sprite.load.
        if (this.bounds != null) {
            this.bounds[0] += this.posX;
            this.bounds[1] += this.posY;
            this.bounds[2] += this.posX;
            this.bounds[3] += this.posY;
        }

    }

    /**
     * Builds a type-5 actor with flag bit 5 set. It does not register with GameCanvas and leaves
     * bounds and params null.
     */
    public Actor(int sd, int px, int py, int facing) {
        this.animFrame = 0;
        this.posX = px << 8;
        this.posY = py << 8;
        this.facing = facing;
        this.typeId = 5;
        this.sprite = spriteAt(sd);
        this.action = 0;
        this.frameIndex = 0;
        this.frameTick = 0;
        this.flags = 32;
    }

    public Actor(int px, int py, SpriteFont sd) {
        this.animFrame = 0;
        this.posX = px << 8;
        this.posY = py << 8;
        this.facing = 0;
        this.typeId = 5;
        this.sprite = sd;
        // Writes to the passed sprite object itself, so any other holder of that sprite also sees
        // ticks set to -1. sd must not be null.
        this.sprite.activeMap = -1;
        this.action = 0;
        this.frameIndex = 0;
        this.frameTick = 0;
        this.flags = 32;
    }

    /*
     * Holds one game object's fixed-point position, its animation cursor, bit flags and a per-kind
     * params array, and runs its behaviour, which is selected by typeId. Each frame, tick advances the
     * animation and fires effects bound to particular frames, and update3 then runs the per-kind
     * logic. applyDamage and onEvent change state when something hits or signals the actor. respawn
     * resets the player for a new life, either fresh or from Game.savedState. The draw methods turn
     * the 8-bit fixed-point position into pixels, offset by the static player actor. The static tier
     * tables are indexed by Game.currentStage, and applyTuning rewrites them.
     */

    /**
     * In paint, type 85 uses this as a blink counter: once it is at least 1, each paint advances
     * it and it is reset to 0 on reaching 6.
     */
    /**
     * Because this is static, all actors share it: updateAi sets it to getReach() when an attack
     * animation ends, and while it is above zero no actor's pattern step of 1 can start an attack.
     */
    public static int cooldown;
    public static int progressValue;
    public static int classId;
    public static int cntDown;
    public static int swapBase;
    public static boolean moving;

    /**
     * The player branch writes params indexes up to 83, so params must hold at least 84 entries.
     * Lives are recomputed first, then the flags, position and parameters are reset, and
     * params[1..3] are recorded last so they hold the adjusted spawn point.
     */
    public final void respawn(int type, int x, int y, boolean flipped, int mode) {
        GameCanvas.buildTileCache += 0;
        waitTimer = GameCanvas.buildTileCache;
        // Base of 2 lives plus one for each of upgrades 0, 3, 4 and 5 that equals 1, so all four
        // give 6.
        GameCanvas.currentIndex = 2;
        if (GameCanvas.flags2[0] == 1) {
            GameCanvas.currentIndex++;
        }
        if (GameCanvas.flags2[3] == 1) {
            GameCanvas.currentIndex++;
        }
        if (GameCanvas.flags2[4] == 1) {
            GameCanvas.currentIndex++;
        }
        if (GameCanvas.flags2[5] == 1) {
            GameCanvas.currentIndex++;
        }
        params[23] = 0;
        paused = false;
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
        resetPlayerAction();
        target = null;
        posX = x;
        // 1792 units is 7 pixels, so the actor appears 7 pixels above the requested y.
        posY = y - 1792;
        if (type == 18954) {
            GameCanvas.clampPlayer = false;
            GameCanvas.alertQueued = false;
            params[25] = 0;
            if (GameCanvas.stateBuffer[0] == 0) {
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
                GameCanvas.keys = 0;
                GameCanvas.currentSlot = 0;
                GameCanvas.comboCount = 0;
                GameCanvas.gameStarted = true;
                GameCanvas.hudBlinkFrame = 0;
                GameCanvas.timeCount = 0;
                GameCanvas.itemCount = 0;
            } else {
                // restore from the saved state
                GameCanvas.player.params[6] = mode;
                applyModeFlags();
                GameCanvas.player.params[5] = GameCanvas.stateBuffer[1];
                GameCanvas.player.params[6] = GameCanvas.stateBuffer[2];
                GameCanvas.player.params[35] = GameCanvas.stateBuffer[5];
                GameCanvas.keys = GameCanvas.stateBuffer[9];
                GameCanvas.currentSlot = GameCanvas.stateBuffer[10];
                GameCanvas.player.params[42] = GameCanvas.stateBuffer[11];
                GameCanvas.enemiesExtra = GameCanvas.stateBuffer[12];
                GameCanvas.timeCount = GameCanvas.stateBuffer[13];
                GameCanvas.itemCount = GameCanvas.stateBuffer[14];
                GameCanvas.hudBlinkFrame = 0;
                GameCanvas.comboCount = 0;
            }
            clearTarget();
        }
        // Slot 3 also receives posY, so slots 2 and 3 start out equal.
        params[1] = posX;
        params[2] = posY;
        params[3] = posY;
        GameCanvas.respawnSelection = -1;
        System.gc();
    }

    /**
     * The choice between 64 and 32 follows mainActor.powered, not this actor's own flag.
     */
    public final void resetStatus() {
        if (player2.dying) {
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
            if (GameCanvas.flags2[10] == 1) {
                params[35] = 99;
            } else if (GameCanvas.flags2[7] == 1) {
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
            TIER_ONE_VALUES[GameCanvas.levelIndex] = values[0];
        }
        if (values[1] != 0) {
            TIER_TWO_VALUES[GameCanvas.levelIndex] = values[1];
        }
        if (values[2] != 0) {
            TIER_THREE_VALUES[GameCanvas.levelIndex] = values[2];
        }
        if (values[4] != 0) {
            TIER_FOUR_VALUES[GameCanvas.levelIndex] = values[4];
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
        if (GameCanvas.bestTime == 0) {
            digit = value / 100 % 10;
        } else if (GameCanvas.bestTime == 1) {
            digit = value / 10 % 10;
        } else {
            digit = value % 10;
        }
        // Maps stages to flag slots: stages 0 and 1 keep their index, stages 2 to 4 drop by one,
        // and stage 5 and above drop by two. Stages 0 to 8 therefore map to 0, 1, 1, 2, 3, 3, 4,
        // 5, 6.
        int shifted = GameCanvas.levelIndex < 2 ? GameCanvas.levelIndex : GameCanvas.levelIndex - 1;
        int stageIndex = GameCanvas.levelIndex >= 5 ? GameCanvas.levelIndex - 2 : shifted;
        // Applies only when the digit is 2, which then becomes 5 if the mapped stage flag is 1.
        if (digit - 1 == 1 && GameCanvas.mapFlags[stageIndex] == 1) {
            digit = 5;
        }
        return digit;
    }

    /**
     * Every branch returns 1. The cleared-array lookups still run, so stageIndex has to lie within
     * those arrays.
     */
    private static int stageMultiplier() {
        int shifted = GameCanvas.levelIndex < 2 ? GameCanvas.levelIndex : GameCanvas.levelIndex - 1;
        int stageIndex = GameCanvas.levelIndex >= 5 ? GameCanvas.levelIndex - 2 : shifted;
        if (GameCanvas.bestTime == 0) {
            if (GameCanvas.flagsA[stageIndex] == 1) {
                return 1;
            }
            return 1;
        }
        if (GameCanvas.bestTime == 1) {
            if (GameCanvas.flagsB[stageIndex] == 1) {
                return 1;
            }
            return 1;
        }
        if (GameCanvas.flagsC[stageIndex] == 1) {
            return 1;
        }
        return 1;
    }

    /**
     * A negative index yields null, and tick and drawAt treat a null sprite as nothing to animate
     * or draw.
     */
    private static SpriteFont spriteAt(int index) {
        if (index < 0) {
            return null;
        }
        return GameCanvas.fontTable[index];
    }

    /**
     * Forward is relative to facing: an unflipped actor tests mask 0x1010 and a flipped one tests
     * 0x2040. isBackPressed mirrors this.
     */
    private boolean isForwardPressed() {
        if ((flags & 1) == 0) {
            if ((GameCanvas.inputMask & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        if ((GameCanvas.inputMask & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    private boolean isBackPressed() {
        if ((flags & 1) != 0) {
            if ((GameCanvas.inputMask & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        if ((GameCanvas.inputMask & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    /** Advances the current animation by one tick and fires the frame-bound events. */
    public final void tick() {
        // Each early exit leaves frameTick unchanged, so the animation resumes exactly where it
        // stopped once the condition clears.
        if (grounded && animFrame > maxLoops) {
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
        if ((duration = sprite.getCellIndex(action, frameIndex)) == 0) {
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
            move();
            if (isPlayerInRange() && canReach()) {
                if (params[1] < posX) {
                    flags &= ~1;
                } else {
                    flags |= 1;
                }
                setAnimation(37);
                state = 4;
                GameCanvas.playSound(37);
                return;
            }
        }
        // This only sets flag 0x20000 and state 1. The current animation still advances below in
        // the same tick.
        if (typeId == 18954 && action == 28 && (GameCanvas.buttonsPressed & 0x900) != 0) {
            flags |= 0x20000;
            state = 1;
            resetPlayerAction();
        }
        // Kinds 17420 and 17474 fire once params[19] is armed and frameIndex reaches params[18].
        // Kinds 19211 and 17421 use params[33] and params[32], and they also spawn a projectile.
        // Both paths set params[34] to 1, which blocks repeat firing until other code clears it.
        if (typeId != 19211 && typeId != 17421) {
            if ((typeId == 17420 || typeId == 17474) && params[19] == 1 && frameIndex >= params[18]
                    && params[34] == 0) {
                params[19] = 0;
                if (hasFlag(4)) {
                    spawnEffect(1);
                }
                // Grants bonus 5 on every 13th hit (13, 26, and so on). A hit count of 0 is
                // excluded even though 0 % 13 is 0.
                if (GameCanvas.currentSlot % 13 == 0 && GameCanvas.currentSlot > 0) {
                    player2.addBonus(5, true);
                }
                if (target != null && target.typeId == 17474) {
                    GameCanvas.targetCount--;
                    // Resetting to -1 means later decrements pass through -2 and beyond without
                    // ever reaching 0 again.
                    if (GameCanvas.targetCount == 0) {
                        GameCanvas.targetMode = 0;
                        GameCanvas.targetCount = -1;
                    }
                }
                params[34] = 1;
            }
        } else if (params[33] == 1 && frameIndex >= params[32] && params[34] == 0) {
            spawnSparkle(params[30], params[48]);
            params[33] = 0;
            if (hasFlag(4)) {
                spawnEffect(1);
            }
            if (GameCanvas.currentSlot % 13 == 0 && GameCanvas.currentSlot > 0) {
                player2.addBonus(5, true);
            }
            if (target != null && target.typeId == 17474) {
                GameCanvas.targetCount--;
                if (GameCanvas.targetCount == 0) {
                    GameCanvas.targetMode = 0;
                    GameCanvas.targetCount = -1;
                }
            }
            params[34] = 1;
        }
        // On wrap, the frame returns to 0, the per-frame movement deltas are cleared and, if loops
        // are limited, the pass is counted.
        frameIndex++;
        if (frameIndex >= sprite.getFlag(action)) {
            if (grounded) {
                animFrame++;
            }
            frameIndex = 0;
            deltaX = 0;
            deltaY = 0;
        }
        if ((flags & 0x2000000) != 0) {
            move();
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
                    GameCanvas.playSound(36);
                }
                if (GameCanvas.clampPlayer) {
                    // keep the player inside the visible area
                    if (posX < 4096 - GameCanvas.cameraX) {
                        posX = 4096 - GameCanvas.cameraX;
                    }
                    if (posX > 77824 - GameCanvas.cameraX) {
                        posX = 77824 - GameCanvas.cameraX;
                    }
                    if (posY < 4096 - GameCanvas.cameraY) {
                        posY = 4096 - GameCanvas.cameraY;
                    }
                    if (posY > 43008 - GameCanvas.cameraY) {
                        posY = 43008 - GameCanvas.cameraY;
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
                    if ((action == 18 && frameIndex == 4 || action == 18 && frameIndex == 4) && !dying) {
                        // hit every nearby enemy
                        for (int index = 0; index < GameCanvas.effectCount; index++) {
                            Actor other;
                            if ((other = GameCanvas.effects[index]).typeId == 19211
                                    && GameCanvas.abs(posX - other.posX) <= 9216
                                    && GameCanvas.abs(posY - other.posY) <= 5632 && other.state != 2) {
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
                        GameCanvas.playSound(36);
                    }
                    if (action == 41 && frameIndex == 3 || action == 47 && frameIndex == 3) {
                        spawnEffect(17);
                        GameCanvas.playSound(36);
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
                        updateStateMachine();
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
                        updateContact();
                        break;
                    case 95:
                        updateFall();
                        break;
                    case 96:
                        updateJump();
                        break;
                    case 106:
                        updateTrigger();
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
                        updateAttack();
                        break;
                    case 120:
                        // Pairs with onEvent, which switches this kind from action 3 to action 4.
                        // The object is removed once that animation finishes.
                        if (action == 4 && isAnimationEnd()) {
                            GameCanvas.markObjectRemoved(this);
                        }
                        break;
                    case 121:
                        updateChase();
                        break;
                    case 139:
                        updateDying();
                        break;
                    case 144:
                        updateRoll();
                        break;
                    case 1025:
                        checkTrigger();
                        break;
                    case 1026:
                        checkDoorTrigger();
                        break;
                    case 1040:
                        updateExit();
                        break;
                    case 1044:
                        updateTimers();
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
    private void handleCollision(int damageType, int direction, int reaction) {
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
                if (this == focusActor) {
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
                            GameCanvas.handleCommand(251, params[2]);
                        }
                        // On stage 6, the first hazard's params[2] counter rises by one per event
                        // but stops at 3.
                        if (GameCanvas.levelIndex == 6 && GameCanvas.actorGroupU[0] != null
                                && GameCanvas.actorGroupU[0].params[2] < 3) {
                            GameCanvas.actorGroupU[0].params[2]++;
                            return;
                        }
                        break;
                    }
                    state = 2;
                    if (params[2] < 100 && params[2] >= 0) {
                        GameCanvas.handleCommand(251, params[2]);
                    } else {
                        GameCanvas.handleCommand(params[2], 0);
                    }
                    GameCanvas.handleCommand(params[1], params[0]);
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
                    GameCanvas.playSound(7);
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
                    GameCanvas.actorE = this;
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
                    waitTimer = 0;
                    return;
                }
                if (params[11] == 0) {
                    // With no delay in params[11], action 18 starts only when the target is absent
                    // or in state 2, the state is 1 and countdown is positive. With a delay,
                    // countdown is spent instead.
                    if (target != null && target.state != 2 || state != 1 || waitTimer <= 0) {
                        break;
                    }
                    setState(18, 3);
                    return;
                }
                state = 1;
                delay2 = params[11];
                waitTimer--;
                return;
            case 17421:
                if (event == 0) {
                    waitTimer = 0;
                    return;
                }
                // The countdown reloads from params[9] on every non-zero event, even when the
                // state change below is refused.
                waitTimer = params[9];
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
            sprite.drawImage(gg, action, x, y, flags);
            return;
        }
        if (frameIndex >= 0) {
            sprite.drawFrame(gg, frameIndex, x, y, flags, 0, 0);
        }
    }

    /** Draws a text label above this actor.
     *
     * @param gg the graphics context to draw into
     * @param text the label text to display */
    public final void drawLabel(Graphics gg, String text) {
        int offX, offY, clipW, clipH, x, y;

        SpriteFont.lineStart = SpriteFont.lineEnd = -1;

        GameCanvas.textFont.measureLine(text);

        offX = gg.getClipX();
        offY = gg.getClipY();
        clipW = gg.getClipWidth();
        clipH = gg.getClipHeight();

        // The label uses the raw position without the player offset, 10 pixels above the actor.
        // Its text box is 160 pixels wide and starts 82 pixels to the left.
        x = posX >> 8;
        y = (posY >> 8) - 10;
        gg.setClip(offX, offY, clipW, clipH);

        GameCanvas.textFont.drawWrappedText(gg, text, x - 82, y, 160, 3);
    }

    /** Draws this actor's text at its position.
     *
     * <p>The text glyph cache is invalidated so the font renders freshly.
     *
     * @param gg the graphics context to draw into */
    public final void drawText(Graphics gg) {

        // The text is looked up from params[1] and params[0], and it is drawn at the actor's raw
        // pixel position with alignment reset to 0.
        String s = GameCanvas.getString(this.params[1], this.params[0]);

        SpriteFont.lineStart = SpriteFont.lineEnd = -1;

        GameCanvas.textFont.measureLine(s);

        gg.getClipX();
        gg.getClipY();
        gg.getClipWidth();
        gg.getClipHeight();

        final int x = posX >> 8;
        final int y = posY >> 8;

        GameCanvas.textFont.updateLineSpacing();
        GameCanvas.textFont.currentPalette = 0;
        GameCanvas.textFont.drawWrappedText(gg, s, x, y, 160, 0);
    }

    /** Draws an information box for this actor (with its sprite) relative to the player. */
    private void drawInfoBox(Graphics gg) {
        final String s = GameCanvas.getString(this.params[1], this.params[0]);

        GameCanvas.textFont.measureLine(s);

        final int offX = gg.getClipX();
        final int offY = gg.getClipY();
        final int clipW = gg.getClipWidth();
        final int clipH = gg.getClipHeight();

        // The box starts 2 pixels left of the actor and frameHeight plus 4 pixels above it. It
        // measures frameWidth plus 4 wide and frameHeight plus 8 high.
        int x = ((this.posX + player.posX) >> 8) - 2;
        int y = ((this.posY + player.posY) >> 8) - 4 - SpriteFont.lineHeight;
        int w = SpriteFont.lineWidth + 4;
        int h, shift = 0;
        h = SpriteFont.lineHeight + 4 * 2;
        // keep the box on a 320-pixel-wide screen
        if (x + w + 2 >= 320) {
            shift = x + w + 2 - 320;
        } else if (x + w - 2 <= 0) {
            shift = x + w - 2;
        }
        // In boss mode the box is never shifted, even past the screen edges.
        if (GameCanvas.bossMode)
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
        y = ((this.posY + player.posY) >> 8) - SpriteFont.lineHeight;
        GameCanvas.textFont.drawText(gg, s, x, y, 20);
        this.sprite.drawFrame(gg, this.action, this.frameIndex, x, y + SpriteFont.lineHeight, this.flags, 0, 0);
    }


    /*
     * Holds the per-object state of a game entity and implements its drawing and its pickup, trigger
     * and door behaviour. Positions are scaled by 256, and the player's posX and posY are added to
     * them before shifting right by 8 to get screen pixels. paint picks a per-typeId rule: skip the
     * frame, draw normally, draw with a sprite variant taken from state2, or draw clipped, shifted or
     * overlaid. The trigger methods feed state2 through updateVisibility and act only on its change
     * from 0 to 1. updateExit sizes a pickup's bounds, tests them against player2 and then calls
     * collectReward before removing the object.
     */

    public static int cameraY;

    /**
     * A set 0x00800000 bit in flags hides the object, and any exception thrown while drawing is
     * caught and logged with the low 16 bits of typeId.
     */
    public final void paint(Graphics g)
    {
        try
        {
            if ((flags & 0x00800000) != 0)
                return;

            // grounded2 suppresses exactly one paint and is then cleared, except for type 20510,
            // which keeps drawing.
            if (grounded2 && typeId != 20510)
            {
                grounded2 = false;
                return;
            }


            // set by the cases that draw with the sprite variant taken from state2
            boolean drawWithVariant = false;
            // Reused as a saved clip rectangle by the clipping cases, and as the screen position
            // of the bar drawn for type 85.
            int val5 = 0;
            int val6 = 0;
            int val7 = 0;
            int val8 = 0;
            switch (typeId)
            {
                case 5:
                {
                    drawWithVariant = true;
                    break;
                }
                case 28:
                {
                    if (params[8] == 1)
                        return;
                    break;
                }
                case 4384:
                case 7:
                {
                    if (delay2 > 0)
                        return;
                    break;
                }
                case 64:
                {
                    if (state == 3)
                        return;
                    else if (state == 0)
                    {
                        return;
                    }
                    break;
                }
                case 65:
                {
                    if (params[5] == 3)
                    {

                        // Screen row of the object's top edge: the world top plus the player's
                        // posY offset, shifted down to pixels.
                        int lineY = 0 + (bounds[1] + player.posY >> 8);

                        // Drawn only on even frame indices, so the line blinks while state is 1.
                        if (state == 1 && frameIndex % 2 == 0)
                        {
                            g.setColor(-16711936);
                            g.fillRect(0, lineY + 3, 320, 3);
                        }
                        if (state == 3 && params[10] != 3)
                        {
                            if (params[10] == 0)
                            {
                                fillRect(g, 50, lineY + 3, 140, 3, -65536);
                            }
                            else if (params[10] == 1)
                            {

                                fillRect(g, 0, lineY + 3, 320, 3, -65536);

                                // Zero-height segment at the top edge, running from world X
                                // -player.posX (screen x 0) across 80*256*4 = 81920 units, which
                                // is the 320 pixels of the line drawn above.
                                int bound[] = new int[4];
                                bound[0] = -player.posX;
                                bound[1] = bounds[1];
                                bound[2] = -player.posX + 80 * 256 * 4;
                                bound[3] = bounds[1];
                                Actor effect;
                                int[] otherBounds;
                                // Effects of type 19211 that are not in state 2 or 3, that cross
                                // the segment and that carry flag 4 are switched to action 13,
                                // state 2.
                                for (int idx = 0; (idx < GameCanvas.effectCount); idx++)
                                {
                                    if (((effect = GameCanvas.effects[idx]).typeId == 19211) && GameCanvas.effects[idx].state != 2 && GameCanvas.effects[idx].state != 3 && intersects
                                            (bound, otherBounds = GameCanvas.effects[idx].getBounds()))
                                    {
                                        if (GameCanvas.effects[idx].hasFlag(4))
                                        {
                                            effect.setActionState(13, 2, true);
                                        }
                                    }
                                }
                                otherBounds = player2.getBounds();
                                if (player2.state == 11)
                                {
                                    // While player2 is in state 11 its top is raised to 11520
                                    // units (45 pixels) above posY, so the line can reach it.
                                    otherBounds[1] = player2.posY - 11520;
                                }
                                if ((intersects(bound, otherBounds) && (player2.flags & 0x20000) == 0))
                                {
                                    // The second argument is 1 when this object is at or to the
                                    // right of player2, else 0.
                                    player2.handleCollision(params[9], (posX >= player2.posX) ? 1 : 0, 6);
                                }
                            }
                        }
                        else
                        {
                            // Reached when state is not 3 or params[10] is 3; it falls through to
                            // the normal draw instead of returning after the lines.
                            break;
                        }
                        return;
                    }
                    else if (params[5] == 0 && state == 3)
                    {
                        return;
                    }
                    break;
                }
                case 86:
                {
                    if (state == 1)
                        return;
                    break;
                }
                case 17474:
                    return;
                case 85:
                {
                    if (cameraY >= 1)
                    {
                        // Starting from 1, the object is hidden at 2, 4 and 6, drawn at 3 and 5,
                        // then the counter drops to 0 and normal drawing resumes.
                        if (cameraY >= 6)
                        {
                            cameraY = 0;
                            return;
                        }
                        else
                        {
                            cameraY++;
                            if (cameraY % 2 == 0)
                                return;
                        }
                    }
                    break;
                }
                case 18954:
                {
                    // Drawn 7 pixels lower, and undone at the end of the case.
                    posY += 7 * 256;
                    sprite = GameCanvas.fontTable[dying ? 64 : 63];
                    if (params[5] == 8)
                    {
                        sprite.activeMap = 1;
                    }
                    else if (!dying)
                        sprite.activeMap = 0;
                    sprite.currentPalette = 0;

                    // Drawn only while player2.params[56] is even, unless this object is the focus
                    // actor.
                    if ((player2.params[56] % 2 == 0) || focusActor == this)
                    {
                        if (params[75] == 1)
                        {
                            val5 = g.getClipX();
                            val6 = g.getClipY();
                            val7 = g.getClipWidth();
                            val8 = g.getClipHeight();
                            // The clip ends at screen row params[76]; it is restored right after
                            // the draw and params[75] is cleared, so the clip lasts one paint.
                            g.setClip(0, 0, 320, 0 + (params[76] + player.posY >> 8));
                        }

                        draw(g);
                        if (params[75] == 1)
                        {
                            g.setClip(val5, val6, val7, val8);
                            params[75] = 0;
                        }
                    }
                    posY -= 7 * 256;
                    return;
                }
                case 96:
                {
                    if (state == 0 || state == 6)
                        return;
                    else if (state == 4)
                    {
                        // State 4 is reset to 0 and still drawn through drawInfoBox in this same
                        // call.
                        state = 0;
                    }
                    drawInfoBox(g);
                    return;
                }
                case 93:
                    return;

                case 1025:
                case 1026:
                    return;
                case 139:
                {
                    if (state == 3)
                        return;
                    break;
                }
                case 165:
                {
                    if (params[8] == 1)
                        return;
                    sprite.currentPalette = 0;
                    break;
                }
                case 1028:
                {
                    if (!GameCanvas.locked)
                        return;
                    drawWithVariant = true;
                    break;
                }
                case 106:
                    return;
                case 1040:
                {
                    if (state == 5)
                        return;
                    else if (state2 == 6 && stageMultiplier() == 0)
                        return;
                    break;
                }
                case 95:
                    return;
                case 101:
                    return;
                case 81:
                {
                    if (params[1] == 0)
                        return;
                    break;
                }
                case 1030:
                {
                    // state2 picks the sprite variant (state2 - 1); it is reset to -1 afterwards
                    // so other objects sharing the sprite draw with the default.
                    sprite.activeMap = state2 - 1;
                    draw(g);
                    sprite.activeMap = -1;

                    return;
                }
                case 159:
                case 122:
                case 123:
                case 160:
                case 125:
                case 119:
                case 140:
                case 161:
                {
                    // Hidden in state 1, and in state 2 while player2 is on action 46 with
                    // frameIndex at most 5.
                    if (state == 1 || (state == 2 && player2.action == 46 && player2.frameIndex <= 5))
                        return;
                    break;
                }
                case 19211:
                {
                    // In state 2 without flag 4 the object blinks: abs(delay2) % 4 < 2 gives two
                    // frames on, two off, unless GameCanvas.scrollX2 is 1.
                    if ((state == 2 && hasFlag(4)) || state != 2 || GameCanvas.abs(delay2) % 4 < 2 || GameCanvas.scrollX2 == 1)
                    {
                        posY += 7 * 256;

                        sprite.currentPalette = 0;
                        // params[12] selects the variant: 10 and 13 use variant 0, 12 uses variant
                        // 0 with variantMode 1, and all others use -1.
                        if (params[12] == 7 || params[12] == 8 || params[12] == 9 || params[12] == 11)
                        {
                            sprite.activeMap = -1;
                        }
                        else if (params[12] == 10 || params[12] == 13)
                        {
                            sprite.activeMap = 0;
                        }
                        else if (params[12] == 12)
                        {
                            sprite.activeMap = 0;
                            sprite.currentPalette = 1;
                        }
                        else
                            sprite.activeMap = -1;
                        if (params[44] == 1)
                        {
                            val5 = g.getClipX();
                            val6 = g.getClipY();
                            val7 = g.getClipWidth();
                            val8 = g.getClipHeight();
                            g.setClip(0, 0, 320, 0 + (params[45] + player.posY >> 8));
                        }

                        draw(g);
                        if (params[44] == 1)
                        {
                            g.setClip(val5, val6, val7, val8);
                            params[44] = 0;
                        }
                        posY -= 7 * 256;
                    }
                    return;
                }
                default:
                {
                    break;
                }
            }

            if (drawWithVariant)
            {
                // If drawing with the state2 variant throws, the object is drawn again with the
                // default variant.
                try
                {
                    sprite.activeMap = state2 - 1;
                    draw(g);
                    sprite.activeMap = -1;
                }
                catch (Exception e)
                {
                    sprite.activeMap = -1;
                    draw(g);
                }
                return;
            }

            draw(g);


            if (typeId == 85)
            {
                // The bar is skipped on the even counts at which the sprite is hidden.
                if (cameraY >= 1 && (cameraY % 2) == 0)
                {
                    return;
                }
                else
                {
                    // Green bar params[0] pixels wide and 6 tall, placed 23 pixels left of and 2
                    // pixels above the object.
                    val5 = 0 + (posX - (23 * 256) + player.posX >> 8);
                    val6 = 0 + (posY - (2 * 256) + player.posY >> 8);
                    g.setColor(-16711936);
                    g.fillRect(val5, val6, params[0], 6);
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("exception paint for obj " + (typeId & 0xFFFF));
            e.printStackTrace();
        }

    }

    private static void fillRect(Graphics g, int i, int y, int i2, int i3, int col)
    {
        g.setColor(col);
        g.fillRect(i, y, i2, i3);
    }

    private static int getTile(int posX, int posY)
    {
        return GameCanvas.getTileType(posX, posY);
    }

    /**
     * Tile-kind predicates: each tests a tile code against a fixed set, and only the wall, edge
     * and any sets also accept -1.
     */
    private static boolean isGroundKind(int i)
    {
        return i == 8 || i == 4 || i == 10;
    }

    private static boolean isWallKind(int i)
    {
        return i == 8 || i == 10 || i == -1;
    }

    private static boolean isFourKind(int i)
    {
        return i == 4;
    }

    private static boolean isAnyKind(int i)
    {
        return i == 8 || i == 4 || i == 10 || i == -1;
    }

    private static boolean isCoreKind(int i)
    {
        return i == 8 || i == 4 || i == 10;
    }

    private static boolean isEdgeKind(int i)
    {
        return i == 8 || i == -1;
    }

    private static boolean isEightKind(int i)
    {
        return i == 8;
    }

    private static boolean isTenKind(int i)
    {
        return i == 10;
    }

    private static boolean isWallOrTen(int i)
    {
        return i == 8 || i == 10 || i == -1;
    }

    private static boolean isMinusOne(int i)
    {
        return i == -1;
    }

    /**
     * State 0 waits for the animation to end and then goes to 3, removing the object at once when
     * state2 is 1, or else goes to 1. The next call removes an object in state 1, and state 2
     * falls back to 0.
     */
    private void updateStateMachine()
    {
        switch (state)
        {
            case 0:
                if (isAnimationEnd())
                {
                    if (state2 == 1)
                    {
                        state = 3;
                        GameCanvas.markObjectRemoved(this);
                        return;
                    }
                    state = 1;
                }
                return;
            case 2:
                state = 0;
                break;
            case 1:
                GameCanvas.markObjectRemoved(this);
                return;
            default:
                break;
        }
    }

    /**
     * Keeps state2 as an inside flag with hysteresis: entry needs player2's box to reach the
     * rectangle from (posX, posY) to (params[0], params[1]), while exit needs it to move 16 pixels
     * beyond one side. When player2.waitTimer is 0 or less, state2 is forced to 0.
     */
    private void updateVisibility()
    {
        final Actor p2 = player2;
        if (p2.waitTimer <= 0)
        {
            state2 = 0;
            return;
        }

        if (typeId == 1025)
        {
            if (params[2] == 0xe7 || params[2] == 0xfc || params[2] == 0xe6)
            {
                // For these commands, type 1025 ignores the player and fires when the camera top t
                // satisfies posY - 16384 < t <= posY, that is, within 64 pixels above the object.
                int t = -GameCanvas.cancelWidget.posY;
                if (t <= posY && GameCanvas.abs(t - posY) < (64 * 256))
                {
                    state2 = 1;
                }
                return;
            }
        }

        int[] bounds = p2.getBounds();
        int val4 = params[0];
        int val5 = params[1];
        if (state2 != 0)
        {
            if ((bounds[0] > (val4 + (16 * 256)))
                    || (bounds[2] < (posX - (16 * 256)))
                    || (bounds[1] > (val5 + (16 * 256)))
                    || (bounds[3] < (posY - (16 * 256)))
                    )
            {
                state2 = 0;
                return;
            }
        }
        else
        {
            if (bounds[0] <= val4 && bounds[2] >= posX && bounds[1] <= val5)
            {
                // A player entirely above the top edge does not count as inside.
                if (bounds[3] < posY)
                {
                    return;
                }
                state2 = 1;
            }
        }
    }

    /**
     * Fires only on the frame where updateVisibility turns state2 from 0 to 1. It is skipped when
     * movement is disabled and flag 0x100000 is set.
     */
    private void checkTrigger()
    {
        if (!GameCanvas.locked && (flags & 0x100000) != 0)
            return;
        int prevState = state2;
        updateVisibility();
        if (prevState != 0 || state2 != 1)
            return;

        if (params[2] == 0xff && ((altTarget != null && GameCanvas.abs(altTarget.posX - player2.posX) < 0x6000) || (bossSprite != null && GameCanvas.abs(bossSprite.posX - player2.posX) < 0x6000)))
        {
            // Command 0xff is held off for 30 checks whenever altTarget or bossSprite is within
            // 0x6000 units (96 pixels) of player2 horizontally.
            waitTimer = (30);
        }

        if (waitTimer > 0)
        {
            waitTimer--;
            // Clearing state2 while waiting lets the next frame see a new 0 to 1 change, so each
            // check uses up one tick.
            state2 = 0;
            return;
        }
        if (params[2] != 0)
        {
            if (params[2] == 0xfe || params[2] == 0xe7 || params[2] == 0xfc || params[2] == 0xe6)
            {
                // These commands get the trigger's position as the camera offset before
                // handleCommand runs.
                GameCanvas.cameraOffsetX = posX;
                GameCanvas.cameraOffsetY = posY;
            }
            GameCanvas.handleCommand(params[2], params[3]);
        }
        // A non-zero params[4] makes the trigger one-shot.
        if (params[4] != 0)
        {
            GameCanvas.markObjectRemoved(this);
        }
    }

    /**
     * Paused games, and player2 in state 4 unless it is type 20510, ignore doors. Otherwise a door
     * acts on the same 0 to 1 entry as checkTrigger.
     */
    private void checkDoorTrigger()
    {
        if (paused)
        {
            return;
        }
        if (player2.typeId != 20510 && player2.state == 4)
        {
            return;
        }
        int prevState = state2;
        updateVisibility();
        if (prevState != 0 || state2 != 1)
            return;

        boolean isDubQuad = false;
        // params[5] sets the boolean passed to enterScene: 0 or 1 copies bit 0 of player2.flags, 2
        // or 3 gives true, and anything else gives false. Doors with a non-zero params[5] are
        // removed.
        switch (params[5])
        {
            case 1:
            case 0:
                isDubQuad = (player2.flags & 1) != 0;
                break;
            case 2:
            case 3:
                isDubQuad = true;
                break;
            case 5:
            case 4:
                isDubQuad = false;
                break;
            default:
                break;
        }
        if (params[5] != 0)
        {
            GameCanvas.markObjectRemoved(this);
        }
        GameCanvas.enterStage(params[2], params[3], isDubQuad, params[4]);
    }

    private void collectReward()
    {
        if (state2 == 4)
        {
            player2.state = 29;
            // Example with buildTileCache 100: +50, +25 for each set dataBuffer flag, capped at
            // 100.
            player2.waitTimer += (GameCanvas.buildTileCache >> 1);

            if (GameCanvas.flags2[1] == 1)
            {
                player2.waitTimer += (GameCanvas.buildTileCache >> 2);
            }
            if (GameCanvas.flags2[2] == 1)
            {
                player2.waitTimer += (GameCanvas.buildTileCache >> 2);
            }
            if (player2.waitTimer > GameCanvas.buildTileCache)
            {
                player2.waitTimer = (GameCanvas.buildTileCache);
            }
            GameCanvas.dirtyFlags |= 1;
            GameCanvas.resultIndex = 0;
            GameCanvas.focusIndex |= 0xffff0000;
        }
        else if (state2 == 5)
        {
            player2.state = 21;
            player2.params[6] |= 8;
            // Adds 30, or sets 99 when dataBuffer[10] is 1, or adds 30 more when dataBuffer[7] is
            // 1; the result is capped at 99.
            player2.params[35] += (0x1e);

            if (GameCanvas.flags2[10] == 1)
            {
                player2.params[35] = 0x63;
            }
            else if (GameCanvas.flags2[7] == 1)
            {
                player2.params[35] += 0x1e;
            }

            if (player2.params[35] > 0x63)
                player2.params[35] = 0x63;
            player2.params[5] = 8;
            GameCanvas.focusIndex |= 0xffff0000;
            GameCanvas.dirtyFlags |= 1;
        }
        else if (state2 == 1)
        {
            int w = 0;
            int w2 = GameCanvas.levelIndex;
            if (w2 < 2)
            {
                w = w2;
            }
            else
            {
                w = w2 - 1;
            }
            // currentLevel2 values 0 to 6 map to indices 0, 1, 1, 2, 3, 3, 4.
            int idx = w2 >= 5 ? w2 - 2 : w;
            System.out.println("POWERUP.TYPE_TOKEN");
            {
                if (GameCanvas.bestTime == 0)
                {
                    GameCanvas.flagsA[idx]++;
                }
                else if (GameCanvas.bestTime == 1)
                {
                    GameCanvas.flagsB[idx]++;
                }
                else
                {
                    GameCanvas.flagsC[idx]++;
                }
            }
        }
        else if (state2 == 3)
        {
            System.out.println("POWERUP.TYPE_SILVERTOK");
            int w = 0;
            int w2 = GameCanvas.levelIndex;
            if (w2 < 2)
            {
                w = w2;
            }
            else
            {
                w = w2 - 1;
            }
            final int idx = w2 >= 5 ? w2 - 2 : w;

            int o = GameCanvas.attemptBonus;
            // attemptBonus grows only while it plus the table entry for this index and bestTime
            // stays below 40.
            if ((o + (GameCanvas.bitBuffer[idx * 3 + GameCanvas.bestTime])) < 40)
            {
                GameCanvas.attemptBonus++;
                GameCanvas.dirtyFlags |= 1;
            }
        }
        int val7 = 0;
        int val = 4;
        switch (state2)
        {
            case 1:
            case 6:
            {
                val = 8;
                val7 = 1;
                break;
            }
            case 3:
            {
                val = 8;
                val7 = 6;
                break;
            }
            case 5:
            {
                val7 = 5;
                break;
            }
            case 4:
            {
                val7 = 4;
                break;
            }
            default:
            {
                break;
            }
        }
        GameCanvas.playSound(6);
        // Spawns a type-9 Actor at the pickup's pixel position, passing val and val7 chosen from
        // state2.
        new Actor(9, val, posX >> 8, posY >> 8, new int[]{val7, 0, 1000});
        GameCanvas.handleCommand(params[0], params[1]);
    }

    private void updateExit()
    {
        if (state == 5)
            return;
        if (player2.dying && state2 == 5)
            return;

        int w = 0;
        int w2 = GameCanvas.levelIndex;
        if (w2 < 2)
        {
            w = w2;
        }
        else
        {
            w = w2 - 1;
        }
        int idx = w2 >= 5 ? w2 - 2 : w;
        if (state == 0 && state2 == 1 && GameCanvas.eventFlags[idx] == 1)
        {
            state2 = (4);
            // In state 0 a kind-1 pickup is switched to kind 4, with its sprite and animation,
            // when saveSlotE for the level index is 1.
            sprite = spriteAt(4);
            setAnimation(4);
        }

        if (state2 == 3 && action == 10 && isAnimationEnd())
            setAnimation(5);
        if (state == 0)
        {
            switch (state2)
            {
                case 1:
                {
                    // Pickup box sizes in pixels, each ending at posY: kind 1 is 8 wide by 4 tall,
                    // kinds 3 and 4 are 12 by 6, kind 5 is 26 by 6, and kind 6 is 26 by 26
                    // extending up and left.
                    bounds[0] = posX - 4 * 256;
                    bounds[1] = posY - 4 * 256;
                    bounds[2] = bounds[0] + 8 * 256;
                    bounds[3] = posY;
                    break;
                }
                case 3:
                {
                    bounds[0] = posX - 6 * 256;
                    bounds[1] = posY - 6 * 256;
                    bounds[2] = bounds[0] + 12 * 256;
                    bounds[3] = posY;
                    break;
                }
                case 4:
                {
                    bounds[0] = posX - 6 * 256;
                    bounds[1] = posY - 6 * 256;
                    bounds[2] = bounds[0] + 12 * 256;
                    bounds[3] = posY;
                    break;
                }
                case 5:
                {
                    bounds[0] = posX - 6 * 256;
                    bounds[1] = posY - 6 * 256;
                    bounds[2] = bounds[0] + 26 * 256;
                    bounds[3] = posY;
                    break;
                }
                case 6:
                {
                    // Kind 6 is not collectable while levelCost() is 0.
                    if (stageMultiplier() == 0)
                        return;

                    bounds[0] = posX - 26 * 256;
                    bounds[1] = posY - 26 * 256;
                    bounds[2] = bounds[0] + 26 * 256;
                    bounds[3] = posY;
                    break;
                }
                default:
                {
                    break;
                }
            }
            switch (state2)
            {
                case 1:
                case 3:
                case 4:
                case 5:
                case 6:
                {
                    if (intersects(player2.getBounds(), bounds))
                    {
                        // Collection needs player2 in one of these states, with state 9 allowed
                        // only for kind 3, and player2.params[40] not 1.
                        if (((player2.state == 5) || (player2.state == 6) || (player2.state == 1 && !isPlayerActing()) || (player2.state == 8)
                                || (player2.state == 9 && state2 == 3) || player2.state == 7 || player2.state == 40) && player2.params[40] != 1)
                        {
                            if (state2 == 4)
                            {
                                // Kind 4 stays when player2.waitTimer is already full; the other
                                // kinds stay when hasRequiredItem is true.
                                if (player2.waitTimer >= GameCanvas.buildTileCache)
                                {
                                    break;
                                }
                            }
                            else if (hasRequiredItem(state2))
                            {
                                break;
                            }
                            collectReward();
                            // Every kind except 3 calls applyDirection(-1) after the reward.
                            if (state2 != 3)
                                fire(-1);

                            GameCanvas.markObjectRemoved(this);
                        }
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * Only state 5 can return true: bit 8 of player2.params[6] must be set and params[35] must be
     * at least 99. For every other state the mask is 0, so the result is false.
     */
    private static boolean hasRequiredItem(int state)
    {
        int val = 0;
        switch (state)
        {
            case 5:
            {
                val = 8;
                break;
            }
            default:
                break;
        }
        if ((player2.params[6] & val) == 0)
            return false;

        if (state == 5)
        {
            if ((player2.params[6] & 8) == 0)
            {
                return false;
            }
            if (player2.params[35] >= 99)
            {
                return true;
            }
        }

        return false;
    }

    private static boolean isTrackable(Actor ps)
    {
        final int action = ps.action;
        int val = 0;
        // False for these actions and for state 34; true otherwise.
        if ((action != 63)
                && (action != 46)
                && (action != 27)
                && (action != 28)
                && action != 54
                && action != 55
                && action != 56
                && ps.state != 34
                && action != 50)
        {
            val = 1;
        }
        return val != 0;
    }

    private boolean collidesWith(Actor ps)
    {
        final int flags = ps.typeId;
        // Types without bit 0x100 other than 18954 are always checked, while 18954 needs waitTimer
        // > 0 and isTrackable. Types with bit 0x100 only need waitTimer > 0.
        if (((flags & 0x100) == 0 && (flags != 18954))
                || ((flags == 18954) && ((ps.waitTimer > 0) && isTrackable(ps)))
                || (((flags & 0x100) != 0) && (ps.waitTimer > 0))
                )
        {
            if (target != null)
            {
                // With a target set, ps counts only on one side of it: strictly right when bit 0
                // of this.flags is clear, strictly left when it is set.
                if ((this.flags & 1) == 0)
                {
                    if (ps.posX <= target.posX)
                        return false;
                }
                else if (ps.posX >= target.posX)
                    return false;
            }
            // ps.bounds is rebuilt from its current animation frame and offset before testing.
            ps.sprite.computeFrameBounds(ps.bounds, ps.action, ps.frameIndex, 0, 0, ps.flags, 0, 0);
            ps.offsetBounds();
            int[] bounds = ps.getBounds();
            if (ps.typeId == 18954 || ps.typeId == 19211)
            {
                // Types 18954 and 19211 are narrowed to 8 pixels either side of their posX.
                bounds[0] = ps.posX - (8 * 256);
                bounds[2] = ps.posX + (8 * 256);
            }
            return (intersects(this.bounds, bounds));
        }
        return false;
    }

    /**
     * Actor holds the per-object state of every game entity, plus static state shared by all of them:
     * the player, the camera actor, boss targets, timers and counters. Projectiles go through move2,
     * which saves the old position and then moves. moveAndAttack then sweeps a box from the old to the
     * new position, hits the nearest matching actor through handleCollision, or walks the tiles it
     * crossed to find walls. Thrown objects run updateWalking, which samples a 3x3 tile grid into
     * params[9..17] and bounces off walls or explodes through alertNearby. The player runs update,
     * which sets shared flags and timers and then dispatches on state. All objects are reached through
     * the arrays and counts in GameCanvas, and the meaning of each params slot depends on the object
     * kind.
     */

    public static int flinchTimer;
    public static int anchorX;
    public static int anchorY;
    public static boolean slowMotion;
    public static int lastY;
    public static int killCount;
    public static int spawnTimer;
    public static int respawnTimer;
    public static int scrollOffset;
    public static int shakeTimer;
    public static boolean cutsceneActive;

	
    /**
     * Builds bounds as a flat horizontal strip at posY, ±768 wide, or ±32256 when params[4] is 14.
     * Unless params[4] is 2 or 4, the strip is then stretched back to cover the old point (ox,
     * oy), so a fast shot cannot skip over an actor. Example: posX 10000, ox 8000 gives bounds[0]
     * = 10000 - 768 - 2000 = 7232 and bounds[2] = 10768.
     */
    private void moveAndAttack(int ox, int oy) {
        int x = posX;
        int y = posY;
        Actor b = null;
        int data = params[4];
        if (data == 14) {
            bounds[0] = posX - 32256;
            bounds[2] = posX + 32256;
            bounds[1] = posY;
            bounds[3] = posY;
        } else {
            bounds[0] = posX - 768;
            bounds[2] = posX + 768;
            bounds[1] = posY;
            bounds[3] = posY;
        }
        if (data != 2 && data != 4) {
            if (x > ox) {
                bounds[0] -= x - ox;
            } else {
                bounds[2] += ox - x;
            }
            if (y > oy) {
                bounds[1] -= y - oy;
            } else {
                bounds[3] += oy - y;
            }
        }
        // The hit search and the wall check below both run only when player.type is 18954;
        // otherwise b stays null and the method does nothing more.
        if ((player2.typeId == 18954)) {
            int dist = 999999;
            for (int a = 0; a < GameCanvas.actorCount; a++) {
                Actor a2 = GameCanvas.actors[a];
                // A projectile whose owner is type 19211 never picks another 19211 actor.
                if (target.typeId == 19211 && a2.typeId == 19211) {
                    continue;
                }
                // Only types 18954 and 19211, and type 65 with params[5] from 2 to 5, can be
                // candidates.
                if ((a2.typeId != 18954) && (a2.typeId != 19211) && ((a2.typeId != 65) || ((a2.params[5] != 2) && (a2.params[5] != 3) && (a2.params[5] != 4) && (a2.params[5] != 5)))) {
                    continue;
                }
                if (a2.typeId == 19211) {
                    // A 19211 actor is skipped in states 2, 3 and 4, in state 7 with subState 12,
                    // and in state 8 while its animation is still running.
                    if (((a2.state == 2) || ((a2.state == 7) && (a2.state2 == 12)) || (a2.state == 4) || ((a2.state == 8) && (!a2.isAnimationEnd())))) {
                        continue;
                    }
                    if ((a2.state == 3)) {
                        continue;
                    }
                }
                // The owner is never hit, and neither is an actor that has neither flag bit 30 nor
                // flag 4.
                if ((a2 == target) || (((a2.flags & 0x40000000) == 0) && (!a2.hasFlag(4)))) {
                    continue;
                }
                if (!collidesWith(a2)) {
                    continue;
                }
                // When a projectile not owned by the player meets a type-65 kind-2 actor, any best
                // candidate found so far is dropped, but actors later in the array can still be
                // chosen.
                if ((a2.typeId == 65) && (a2.params[5] == 2) && (target != player2)) {
                    b = null;
                    continue;
                }
                // Distance is horizontal only, measured from the old x, so the actor nearest to
                // where the shot came from wins.
                int newDist = GameCanvas.abs(ox - a2.posX);
                if ((b == null) || (dist > newDist)) {
                    dist = newDist;
                    b = a2;
                }
            }
        }
        if (b != null) {
            // prev names the attacker only while handleCollision runs and is cleared right after
            // it.
            b.prev = this;
			
            // params[4] picks the first and third handleCollision arguments; the facing bit gives
            // the direction. Kinds 14 and any unlisted kind hit without calling handleCollision.
            switch (data) {
            case 13:
                b.handleCollision(5, flags & 1, 28);
                setAnimation(11);
                break;

            case 11:
                b.handleCollision(6, flags & 1, 34);
                break;
            case 4:
            case 10:
                b.handleCollision(10, flags & 1, 4);
                break;
            case 12:
                b.handleCollision(4, flags & 1, 27);
                break;
            default:
                break;
            }
            b.prev = null;
            // After hitting an 18954 actor, the projectile goes to state 1, which move2 treats as
            // "remove once animation 11 ends". Kind 14 does this only after its first frame.
            if ((b.typeId == 18954)) {
                if (data == 14) {
                    if (frameIndex > 0) {
                        state = 1;
                    }
                }
                else {
                    state = 1;
                }
                delay2 = -1;
            }
            else if (data == 14) {
                if (frameIndex > 0) {
                    GameCanvas.markObjectRemoved(this);
                }
            }
            else if (data != 11) {
                GameCanvas.markObjectRemoved(this);
            }
        }
        else if (((player2.typeId == 18954))) {
            if ((data == 14)) {
                // lastY is static, so this miss count is shared by every kind-14 projectile; the
                // projectile is removed on its fourth miss.
                lastY++;
                if (lastY > 3) {
                    lastY = 0;
                    GameCanvas.markObjectRemoved(this);
                    return;
                }
            }
            // Tile coordinates are the value shifted right by 12, and the row checked lies 1792
            // units above the old y.
            int p2x = ox >> 12;
            int p1x = x >> 12;
            int px = p2x;
            int py = (oy - 1792) >> 12;
            int targetX = p2x;
            // px starts at the old tile column and steps toward the new one, ending on it.
            // Example: old ox 0x5800 (tile 5) and new x 0x3000 (tile 3) give targetX 2, so tiles
            // 5, 4 and 3 are visited. With no horizontal move, only one tile is visited.
            if (ox > x) {
                targetX = p1x - 1;
            }
            else {
                targetX = p1x + 1;
            }
            // walk the tiles from the new position back past the old one
            while (px != targetX) {
                int tt = getTile(px, py);

                int tx = px;
                if (((isWallKind(tt)))) {
                    switch (data) {
					
                    case 14:
                        if (frameIndex > 0) {
                            GameCanvas.markObjectRemoved(this);
                        }
                        break;
                    // If the next tile in the facing direction is also solid, the method returns
                    // and leaves the projectile alive.
                    case 12:
                        boolean spawn = true;
                        int face = ((flags & 1) != 0) ? 1 : 0;
						
                        int ff = (face != 0) ? 1 : -1;
                        tt = getTile(px + ff, py);
                        if ((isWallKind(tt))) {
                            return;
                        }
						
                        // posX is snapped to a wall edge on a scale of 16 per tile, the same scale
                        // as posY >> 8. Example: tx 5 facing right gives 96, and (96 << 8) >> 12 =
                        // 6; facing left gives 88, which is still tile 5.
                        if ((face != 0)) {
                            posX = (tx + 1) << 4;
                        } else {
                            posX = (tx << 4) + 8;
                        }
						
                        // A new 139 actor is spawned only if no particle already sits on that
                        // tile.
                        for (int k = 0; k < GameCanvas.particleCount; k++) {
                            if ((((posX << 8) >> 12) == (GameCanvas.particles[k].posX >> 12)) && ((posY >> 12) == (GameCanvas.particles[k].posY >> 12))) {
                                spawn = false;
                                break;
                            }
                        }

						
                        if ((spawn)) {
                            GameCanvas.playSound(14);
                            int[] aparams = {4};
                            for (int k = 0; k < GameCanvas.actorCount; k++) {
                                Actor a2 = GameCanvas.actors[k];
                                int[] rect = a2.getBounds();
                                // Each actor box is widened 7680 to the left and 7680 downward
                                // before the test against this projectile's bounds.
                                rect[0] -= 7680;
                                rect[3] += 7680;
                                if (((a2.typeId == 171)) && (intersects(this.bounds, rect))) {
                                    // Overlap with a type-171 actor changes the spawned actor's
                                    // parameter from 4 to 1.
                                    aparams[0] = 1;
                                    break;
                                }
                            }
                            Actor a2 = new Actor(139, 3, posX, posY >> 8, aparams);
                            // The spawned actor takes this projectile's facing bit.
                            if ((face != 0)) {
                                a2.flags |= 1;
                            } else {
                                a2.flags &= ~1;
                            }
                        }
                        GameCanvas.markObjectRemoved(this);
                        return;
                    default:
                        GameCanvas.markObjectRemoved(this);
                        break;
                    }
                }
                if (ox > x) {
                    px--;
                }
                else {
                    px++;
                }
            }
        }
    }
	
	
    /**
     * State 1 here means the projectile has already hit something: it waits for animation 11 to
     * end (or is removed at once under any other action) and never moves again.
     */
    private void move2() {
        if (player2.typeId == 18954 && this.state == 1) {
            if (this.action != 11 || this.isAnimationEnd()) {
                GameCanvas.markObjectRemoved(this);
            }
            return;
        }
        int ox = posX;
        int oy = posY;
        // params[5] and params[6] keep the position from before this tick's move.
        params[5] = posX;
        params[6] = posY;
        if (!hasFlag(4)) {
            GameCanvas.markObjectRemoved(this);
            return;
        }
        if (params[4] != 14) {
            // When paused and delay2 is not positive, the projectile moves at a third of its speed
            // and params[2] and params[3] add a third of their acceleration, so 300 becomes 100
            // per tick. In any other case the velocity stays constant. Kind 14 never moves itself.
            if (paused && delay2 <= 0) {
                posX += params[0] / 3;
                posY += params[1] / 3;
                params[0] += params[2] / 3;
                params[1] += params[3] / 3;
            } else {
                posX += params[0];
                posY += params[1];
            }
        }
        moveAndAttack(ox, oy);
    }
	
    /**
     * The three arguments are offsets into the 3x3 grid in params[9..17], where value 8 marks a
     * blocking tile. Dividing by 100 before scaling cuts off small speeds: 250 becomes -100, and
     * anything under 100 becomes 0.
     */
    private void bounceOff(int sign, int xoff, int yoff) {
        if (params[9 + xoff] == params[9 + yoff] && params[9 + sign] != 8) {
            params[0] = -(params[0] / 100) * 50;
            params[1] = -(params[1] / 100) * 33;
        } else if (params[9 + xoff] != 8 && params[9 + yoff] == 8) {
            params[0] = (params[0] / 100) * 50;
            params[1] = -(params[1] / 100) * 33;
        } else if (params[9 + xoff] == 8 && params[9 + yoff] != 8) {
            params[0] = -params[0];
            params[1] = params[1];
        } else {
            params[0] = 0;
            params[1] = 0;
        }
    }
	
    private void alertAllies() {
        alertNearby(1);
    }
	
    /**
     * The type-8 actor and effect 4 are created on every call. params[8] lets the area damage and
     * alerts run only once per object.
     */
    private void alertNearby(int level) {
        boolean ok = false;
        int[] params = {level, 0, 1};
        new Actor(8, 1, posX >> 8, posY >> 8, params);
        spawnEffect(4);

        if (this.params[8] == 1) {
            return;
        }
        this.params[8] = 1;
        // The square reaches 4096 units, one tile, on each side of the centre.
        int[] rect = new int[4];
        rect[0] = posX - 4096;
        rect[1] = posY - 4096;
        rect[2] = posX + 4096;
        rect[3] = posY + 4096;
        for (int a = 0; a < GameCanvas.effectCount; a++) {
            Actor a2 = GameCanvas.effects[a];
            if (intersects(rect, a2.getBounds())) {
                a2.prev = this;
                if (a2.target == player2) {
                    // Effects in range are hit with 30 when their owner is the player and with 10
                    // otherwise; the direction is set by which side of the blast they are on.
                    a2.handleCollision(30, posX < a2.posX ? 0 : 1, 6);
                } else {
                    a2.handleCollision(10, posX < a2.posX ? 0 : 1, 6);
                }
                a2.prev = null;
                ok = true;
            }
        }
        for (int a = 0; a < GameCanvas.actorCount; a++) {
            Actor a2 = GameCanvas.actors[a];
            if ((a2.typeId == 65) && (intersects(rect, a2.getBounds())) && ((a2.params[5] == 2) || (a2.params[5] == 3) || (a2.params[5] == 1) || (a2.params[5] == 0))) {
                // This recursive call finds params[8] already set, so it only spawns another
                // type-8 actor and effect.
                alertAllies();
                if ((a2.params[5] == 0) && (a2.state == 0)) {
                    GameCanvas.playSound(29);
                    a2.state = 1;
                } else if ((a2.params[5] == 3) && (a2.state == 0)) {
                    a2.state = 2;
                } else if ((a2.params[5] != 0) && (a2.params[5] != 3)) {
                    a2.state = 3;
                }
            }
        }
        if (ok && (target == player2)) {
            GameCanvas.dragX++;
        }
        // The player can be hit only when player.params[25] is set or when the game is neither
        // paused nor in boss mode.
        if (player2.params[25] != 0 || (!paused && !GameCanvas.bossMode)) {
            rect[0] = posX - 4096;
            rect[1] = posY - 4096;
            rect[2] = posX + 4096;
            rect[3] = posY + 4096;
            int hitType = target == player2 ? 10 : 30;

            if ((isTrackable(player2) || (player2.action == 47)) && (intersects(rect, player2.getBounds())) && (target != player2)) {
                player2.handleCollision(hitType, posX < player2.posX ? 0 : 1, 6);
            }
        }
    }
	
    /**
     * The object counts as moving while params[8] is 0 and the squared speed, in units of 64, is
     * over 32. Example: params[0] 384 gives 6 * 6 = 36 and moves, while 320 gives 25 and, with no
     * vertical speed, takes the resting branch. Position advances only when visible is true.
     */
    private void updateWalking(boolean visible) {
        flags |= 0x40000000;
        if ((params[8] == 0) && ((((params[1] >> 6) * (params[1] >> 6)) + ((params[0] >> 6) * (params[0] >> 6))) > 32)) {
            if ((visible)) {
                posX += params[0];
                posY += params[1];
            }
            int x = posX >> 12;
            int y = posY >> 12;

            // sample the 3x3 tile neighbourhood into params[9..17]
            for (int i = -1; i <= 1; i++) {
                for (int j = -1; j <= 1; j++) {
                    int tile = getTile(x + j, y + i);
                    // Tiles outside the map (-1) count as blocking.
                    if (tile == -1) {
                        tile = 8;
                    }
                    // Tile 4 counts as blocking when both tiles beside the centre, left and right,
                    // are 8.
                    if ((tile == 4) && ((getTile(x + 1, y) == 8) && (getTile(x - 1, y) == 8))) {
                        tile = 8;
                    }
                    params[9 + ((1 + i) * 3) + (1 + j)] = tile;
                }
            }

            // params[13] is the centre cell. A player-owned object explodes when it is inside a
            // blocking tile; any other object bounces, with the grid cells chosen by the sign of
            // each velocity.
            if (params[13] == 8) {
                if ((target == player2)) {
                    alertAllies();
                } else if (params[0] > 0) {
                    if (params[1] > 0) {
                        bounceOff(0, 1, 3);
                    } else if (params[1] < 0) {
                        bounceOff(6, 7, 3);
                    } else {
                        params[0] = -(params[0] / 100) * 50;
                        params[1] = -(params[1] / 100) * 33;
                    }
                } else if (params[0] < 0) {
                    if (params[1] > 0) {
                        bounceOff(2, 1, 5);
                    } else if (params[1] < 0) {
                        bounceOff(8, 7, 5);
                    } else {
                        params[0] = -(params[0] / 100) * 50;
                        params[1] = (params[1] / 100) * 33;
                    }
                } else {
                    params[0] = (params[0] / 100) * 50;
                    params[1] = -(params[1] / 100) * 33;
                }
            } else {
                int[] rect = getBounds();
                for (int a = 0; a < GameCanvas.actorCount; a++) {
                    Actor a2 = GameCanvas.actors[a];
                    int[] rect2 = a2.getBounds();
                    if (((a2.typeId == 65)) && (intersects(rect, rect2)) && ((a2.params[5] == 2) || (a2.params[5] == 3) || (a2.params[5] == 1))) {
                        alertAllies();
                        if ((a2.params[5] == 0) && (a2.state == 0)) {
                            GameCanvas.playSound(29);
                            a2.state = 1;
                        } else if ((a2.params[5] == 3) && (a2.state == 0)) {
                            a2.state = 2;
                        } else if ((a2.params[5] != 0) && (a2.params[5] != 3)) {
                            a2.state = 3;
                        }
                    }
                }
            }
            // Gravity from params[3] is added and vertical speed is clamped to ±0x1000. params[6]
            // counts moving ticks.
            params[1] += params[3];
            if (params[1] > 0x1000) {
                params[1] = 0x1000;
            }
            if (params[1] < -0x1000) {
                params[1] = -0x1000;
            }
            params[6]++;
        } else {
            // Once at rest, params[7] counts ticks: animation 6 plays up to 19, the object
            // explodes at 20 unless it already has, and at 24 it is removed and released as the
            // pending actor.
            params[7]++;
            if ((params[7] < 20)) {
                setAnimation(6);
            } else if ((params[7] == 20) && (params[8] == 0)) {
                alertAllies();
            } else if ((params[7] == 24)) {
                GameCanvas.markObjectRemoved(this);
                if (GameCanvas.pendingActor == this) {
                    GameCanvas.pendingActor = null;
                }
            }
        }
    }
	
    /**
     * The object is removed once params[1] is 0 and its animation has ended, and first stops being
     * the player's target. params[2] picks the motion: 2 falls 0x800 per tick; 0 rises by clearAll
     * and snaps to the player while it is the player's target; 1 tracks a type-7 target.
     */
    private void updateFollow() {
        if (params[1] == 0 && isAnimationEnd()) {
            if (player2.target == this) {
                player2.target = null;
            }
            GameCanvas.markObjectRemoved(this);
            return;
        }
        if (params[2] == 2) {
            posY += 0x800;
        }
        if (params[2] == 0) {
            posY -= GameCanvas.clearAll;
            if (this == player2.target) {
                posY = player2.posY;
                posX = player2.posX;
                setAnimation(3);
                flags &= ~1;
            }
        } else if (params[2] == 1 && target != null) {

            if (target.typeId == 7) {
                posX = target.posX;
                posY = target.posY;
            }
        }
        if (!hasFlag(4) && target != null) {
            GameCanvas.markObjectRemoved(this);
        }
    }
    /**
     * Plays sound 25 only on frame 6 of action 46.
     */
    private static void checkLevelComplete() {
        if (player2.action == 46 && player2.frameIndex == 6) {
            GameCanvas.playSound(25);
        }
    }
    /**
     * params[78] marks a hold, params[80] is the particle index and params[79] the column, all set
     * by findLadderAt. A particle in state 4 gets its params[0] set and the hold stays. Any state
     * other than 1 ends the hold and moves this actor to state 4.
     */
    private void updateHoldTarget() {
        if (params[78] == 1) {
            if (GameCanvas.particles[params[80]].state == 4) {
                GameCanvas.particles[params[80]].params[0] = 1;
                return;
            }
            if (GameCanvas.particles[params[80]].state != 1) {
                params[78] = 0;
                params[79] = -1;
                params[80] = -1;
                state = 4;
            }
        }
    }
    /**
     * Matches a particle in state 1 or 4 on the same tile row, when x is the particle's column or
     * the next one on its facing side (right if flag bit 1 is set). The first match is stored.
     * Example: a particle at (10, 5) with bit 1 set and x 11 gives x2 = 11. An x2 of -1 is never
     * stored.
     */
    private boolean findLadderAt(int x, int y) {
        for (int a = 0; a < GameCanvas.particleCount; a++) {
            if (GameCanvas.particles[a].state == 1 || GameCanvas.particles[a].state == 4) {
                int ox = GameCanvas.particles[a].posX >> 12;
                int oy = GameCanvas.particles[a].posY >> 12;
                int x2 = -1;

                if ((GameCanvas.particles[a].flags & 1) != 0) {
                    if ((y == oy) && ((x == ox) || (x == ox + 1))) {
                        x2 = ox + 1;
                    }
                } else if ((y == oy) && ((x == ox) || (x == ox - 1))) {
                    x2 = ox - 1;
                }
                if (x2 >= 0) {
                    params[78] = 1;
                    params[79] = x2;
                    params[80] = a;
                    return true;
                }
            }
        }
        return false;
    }
    private void update() {
        if (this == player) {
            return;
        }
        // In free-control mode, each direction key moves one tile (0x1000) per tick and sets
        // facing, the camera follows, and nothing else runs.
        if ((GameCanvas.playerControl)) {
            if ((GameCanvas.buttonsPressed & (0x0400 | 0x0004)) != 0) {
                posY -= 0x1000;
            }
            if ((GameCanvas.buttonsPressed & (0x0800 | 0x0100)) != 0) {
                posY += 0x1000;
            }
            if ((GameCanvas.buttonsPressed & (0x1000 | 0x0010)) != 0) {
                posX -= 0x1000;
                GameCanvas.bubbleY = 1;
                flags |= 1;
            }
            if ((GameCanvas.buttonsPressed & (0x2000 | 0x0040)) != 0) {
                posX += 0x1000;
                GameCanvas.bubbleX = 1;
                flags &= ~1;
            }
            GameCanvas.updateCamera();
            return;
        }
        updateHoldTarget();

        if (((flags & 0x20000) == 0)) {
            params[85] = 0;
        }

        if ((state == 1) || (state == 5) || (state == 6)) {
            if (((GameCanvas.buttonsPressed & 1) != 0) && (params[40] == 0) && (params[82] >= 8) && isPlayingState()) {
                state = 40;
            }
        }
        // params[82] is a meter that rises one step every 12 ticks, up to 16, except in state 40.
        // From 0 it fills in 192 ticks. State 40 needs key bit 1, at least 8 steps and params[40]
        // equal to 0.
        if ((state != 40) && (params[82] < 16)) {
            params[83]++;
            if (params[83] == 12) {
                params[82]++;
                params[83] = 0;
            }
        }
        if (GameCanvas.checkLevelComplete()) {
            return;
        }
        if ((sprite != null)) {
            if (isAnimationEnd()) {
                revertEmptyMode();
            }
        }
        lastX = posX;
        if (state != 30) {
            if (GameCanvas.cooldownTimer != 0) {
                GameCanvas.cooldownTimer = 0;
            }
        }
        if ((GameCanvas.cameraSnapping) && (GameCanvas.buttonsPressed != 0)) {
            GameCanvas.cameraSnapping = false;
        }
        // The main update runs only when no dirty flag and no pending actor are set; otherwise
        // only states 11 and 19 stay active, playing animation 15.
        if ((!GameCanvas.updateBlocked) && (GameCanvas.pendingActor == null)) {
            if (params[57] < 12) {
                params[57]++;
            }
            if ((state != 11) && (state != 7) && (state != 8) && (state != 15)) {
                params[21] = 0;
            }

            // params[51] counts the ticks spent in the current action; it restarts at 0 whenever
            // the action changes.
            if ((params[50] != action)) {
                params[50] = action;
                params[51] = 0;
            } else {
                params[51]++;
            }
            findNearbyActors();
            findNearestTarget(true);
            if (cooldown > 0) {
                cooldown--;
            }
            if (flinchTimer > 0) {
                flinchTimer--;
            }
            if (paused) {
                if (action != 17) {
                    if (params[25] == 0) {
                        endRecoil();
                    }
                }
            }
            if (GameCanvas.focusFlag && (bossSprite == null) && (altTarget == null) && (GameCanvas.hoverIndex <= 0)) {
                if (params[25] == 0) {
                    GameCanvas.focusFlag = false;
                    GameCanvas.focusState = 3;
                }
            }
            // Sets flag bits 31, 30, 25 and 15. Bits 15 and 16 are then cleared in states 4, 11
            // and 12, while holding, or when params[22] is 1.
            flags |= 0xc2008000;

            if ((state == 4) || (state == 11) || (state == 12) || (params[78] == 1) || (params[22] == 1)) {
                flags &= ~0x18000;
            }
            if ((action == 0x27)) {
                flags |= 0x10000;
            }
            // Holding down during action 34 or 228 switches to action 36 and sets bit 17. The rest
            // of the update waits until that animation ends, then the player returns to state 1.
            if (((action == 36) || (action == 34) || (action == 0xe4))) {
                if ((((GameCanvas.buttonsPressed & (0x0100 | 0x0800)) != 0) || ((GameCanvas.inputMask & (0x0100 | 0x0800)) != 0)) && ((action == 34) || (action == 0xe4))) {
                    flags |= 0x20000;
                    setAnimation(36);
                }
                if (!isAnimationEnd()) {
                    return;
                } else {
                    delay2 = 0;
                    state = 1;
                    resetPlayerAction();
                }
            }
            if (((state != 2) && (state != 4) && (action != 32) && (action != 50) && (action != 65) && (action != 50) && (action != 50) && (action != 50) && (action != 0x27))) {
                // An expired waitTimer, or sinking at least three rows below the map height,
                // forces action 32 in state 2 and spawns effect 1, except in the listed states and
                // actions.
                if ((waitTimer <= 0) || (((posY >> 12) - 3) >= GameCanvas.mapHeight)) {
                    waitTimer = 0;
                    setActionState(32, 2, false);
                    spawnEffect(1);
                }
            }
            switch (state) {
            default:
                break;
            case 15:
                updateBehavior();
                break;
            case 19:
                updateFacing();
                break;
            case 11:
                updateWalker();
                break;
            case 7:
                updateFrightened();
                break;

            case 8:
                updateReturning();
                break;

            case 9:
                runState();
                break;

            case 12:
                beginDeath();
                break;

            case 1:
                updateMovement();
                break;

            case 5:
                updateRunning();
                break;

            case 6:
                updateStopped();
                break;

            case 29:
                updateWaitingAlt();
                break;

            case 3:
                updateWalk();
                break;

            case 21:
                updateWaiting();
                break;

            case 40:
                attackNearby();
                break;

            case 33:
                updateFall();
                break;

            case 4:
                slideDown();
                break;

            case 2:
                updateIdle();
                break;
            }
            // params[47] saves the facing bit as it is after the state handler has run.
            params[47] = (flags & 1);
        } else {
            if ((state != 11) && (state != 19)) {
                resetPlayerAction();
                return;
            }
            setAnimation(15);
            flags |= 0x20000000;
        }
    }
	
    private void updateWaiting() {
        setAnimation(59);
        // Input ends the wait and runs movement in the same tick, so the first tick of input is
        // not lost.
        if (GameCanvas.inputMask != 0) {
            state = 1;
            resetPlayerAction();
            updateMovement();
        }
        if (isAnimationEnd()) {
            state = 1;
            resetPlayerAction();
        }
    }
	
    private void updateWaitingAlt() {
        setAnimation(60);
        if (GameCanvas.inputMask != 0) {
            state = 1;
            resetPlayerAction();
            // params[40] picks updateControl or updateMovement for that first tick.
            if (params[40] == 1) {
                updateControl();
            } else {
                updateMovement();
            }
        }
        if (isAnimationEnd()) {
            state = 1;
            resetPlayerAction();
        }
    }

    // rotates params[5] to the next bit that is set in params[6]
    private boolean pickMoveDirection() {
        // i doubles and wraps from above 64 back to 1, so only bits 1 through 64 take part.
        // Example: params[5] 4 with params[6] holding bits 1, 16 and 64 moves to 16. If the
        // current bit is the only one set, the loop wraps back to it and still returns true.
        if (player2.dying) {
            return false;
        }
        if (state == 15 || action == 9 || action == 10) {
            return false;
        }
        int i, start;
        boolean ok = false;

        for (start = i = params[5]; ;) {
            i <<= 1;
            if (i > 64) {
                i = 1;
            }

            if ((params[6] & i) != 0) {
                GameCanvas.focusIndex |= 0xffff0000;
                params[5] = i;
                // Choosing bit 8 sets the player sprite's params to 1; any other bit sets it to 0.
                if (i == 8) {
                    player2.sprite.activeMap = 1;
                } else {
                    player2.sprite.activeMap = 0;
                }
                ok = true;
                GameCanvas.dirtyFlags |= 1;
            }
            if (ok || start == i) {
                break;
            }
        }
        if (start == i) {
            GameCanvas.focusIndex |= 0xffff0000;
        }
        return ok;
    }
	
    private boolean seekTarget() {
        if (player2.params[40] == 1) {
            return false;
        }
        // A flagged object of type 159, 160, 161 or 0x77 that is still in state 0 is switched on
        // and the actor enters state 46. This applies only when params[81] is set, and not when
        // params[27] is 1 with params[57] already at 12.
        if ((params[27] != 1) || (params[57] < 12)) {
            if (params[81] == 1) {
                boolean ok = false;
                Actor a = GameCanvas.actorGroupK[player2.params[49]];
                if ((a.typeId == 159) || (a.typeId == 160) || (a.typeId == 161) || (a.typeId == 0x77)) {
                    ok = true;
                }
                if ((ok) && (a.state == 0)) {
                    params[81] = 0;
                    a.state = 1;
                    setState(46, state);
                    a.activate();
                    spawnBonus(24, a.params[6], a.params[1]);
                    a.removeShadow();
                    return true;
                }
            }
        }
        int[] rect2 = getBounds();
        // The first active debris actor that overlaps and lies ahead becomes the target, and the
        // actor enters state 47.
        for (int i = 0; i < GameCanvas.bigCount; i++) {
            Actor a = GameCanvas.actorGroupE[i];
            if (a.state == 1 && intersects(rect2, a.getBounds()) && isAhead(a)) {
                target = a;
                setState(47, 1);
                return true;
            }
        }
        if (dying) {
            return false;
        }
        // bossSprite is used whenever it is set; altTarget is used only when there is no boss.
        // Reach is 36 * 256 horizontally and 22 * 256 vertically.
        if (((bossSprite != null) && (bossSprite.state != 0)) || ((altTarget != null) && (altTarget.state != 0))) {
            Actor a2 = null;
            boolean bAlt = false;
            if (bossSprite != null) {
                a2 = bossSprite;
                bAlt = false;
            } else {
                a2 = altTarget;
                bAlt = true;
            }
            if ((GameCanvas.abs(posX - a2.posX) <= (36 * 256)) && (GameCanvas.abs(posY - a2.posY) <= (22 * 256))) {
                boolean b = false;
                if ((GameCanvas.nextRandom() % 2) == 0) {
                    b = true;
                }
                if (bAlt) {
                    // Facing toggles for altTarget: the bit is set when clear and cleared when
                    // set.
                    if ((flags & 1) == 0) {
                        flags |= 1;
                    } else {
                        flags ^= 1;
                    }
                }
                if ((flags & 0x20000) != 0) {
                    setState(18, state);
                } else if (b) {
                    setState(18, state);
                } else {
                    setState(18, state);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Holds one character's per-tick state and the player state machine that moves it, working in
     * fixed-point positions. Positions are shifted right by 8 to give the pixel coordinates handed to
     * spawned actors, and by 12 to give the tile cells read through tileValueAt. Each handler reads
     * the shared GameCanvas input masks, then changes state, flags and params, often ending in
     * resetPlayerAction, which always acts on the static player2 rather than on the caller. Bit
     * 0x20000 of flags marks a second mode that changes which input branches apply and which animation
     * resetPlayerAction chooses.
     */


    public static final int STATE_ACTING = 1;

    public static final int STATE_WALK = 2;

    public static final int STATE_HIT = 15;

    public static final int STATE_THROW = 21;

    public static int[] speedConfig;

    public static int score;

    public static int mode;

    public static int level;

    public static int spawnDelay;

    public static int deathTimer;

    public static boolean invincible;

    /**
     * Called when the 0x4020 attack bits are set. If seekTarget succeeds it only bumps releaseX
     * and releaseY, and not during action 56 or 17 or while params[25] is nonzero. Otherwise
     * params[5] of 64, 32 or 8 enters STATE_HIT with delay 6, 6 or 3, and any other value returns
     * to STATE_ACTING.
     */
    private void setIdleState() {
        flags = flags & ~0x20000;
        if (seekTarget()) {
            if (action != 56 && action != 17 && params[25] == 0) {
                GameCanvas.releaseX++;
                GameCanvas.releaseY++;
            }
            return;
        }
        // This is read before state is overwritten, so params[21] counts repeated entries made
        // while already in STATE_HIT and drops back to zero otherwise.
        if (state == STATE_HIT) {
            params[21]++;
        } else
            params[21] = 0;
        if (params[5] == 64) {
            delay2 = 6;
            state = Actor.STATE_HIT;
        } else if (params[5] == 32) {
            delay2 = 6;
            state = Actor.STATE_HIT;
        } else if (params[5] == 8) {
            delay2 = 3;
            state = Actor.STATE_HIT;
        } else
            state = Actor.STATE_ACTING;
        // Arms the attack that updateBehavior carries out on the following frames.
        params[24] = 1;
    }

    private void attackNearby() {
        setAnimation((GameCanvas.flags2[8] == 1) ? 208 : 76);
        if (bossSprite != null && bossSprite.state != 0) {
            // The hit box is 10240 units across and 5632 units up or down around this actor. The
            // same box is applied to every effect of typeId 19211 that is not in state 2.
            if (GameCanvas.abs(posX - bossSprite.posX) <= 10240 && GameCanvas.abs(posY - bossSprite.posY) <= 5632) {
                spawnEffect(44);
                GameCanvas.playSound(35);
                for (int i = 0; i < GameCanvas.effectCount; i++) {
                    Actor actor;
                    if ((actor = GameCanvas.effects[i]).typeId == 19211) {
                        if (GameCanvas.abs(posX - actor.posX) <= 10240 && actor.state != 2) {
                            if (GameCanvas.abs(posY - actor.posY) <= 5632)
                                actor.onHit(6, ((actor.flags & 0x1) == 0) ? 1 : 0, 30);
                        }
                    }
                }
            }
        }
        // params[82] counts down. When dataBuffer[8] is 1 it drops only while frameIndex is even,
        // so the move lasts longer.
        if (GameCanvas.flags2[8] != 1 || (GameCanvas.flags2[8] == 1 && frameIndex
                % 2 == 0))
            params[82]--;
        params[83] = 0;
        if (updateFalling(true))
            return;
        if (checkLanding() != 0)
            return;
        // The move ends when the animation finishes or when the countdown falls below 1, whichever
        // comes first.
        if (isAnimationEnd() || params[82] < 1) {
            state = Actor.STATE_ACTING;
            resetPlayerAction();
        }
    }

    private void updateBehavior() {
        // Records bit 0x20000 at entry, before the input checks below can change it, because the
        // projectile height depends on it.
        int i = ((flags & 0x20000) != 0) ? '\001' : '\0';
        if ((GameCanvas.inputMask & 0x900) != 0) {
            if (tryMoveUp())
                return;
            flags |= 0x20000;
            state = Actor.STATE_ACTING;
            resetPlayerAction();
            params[24] = 0;
        }
        if ((GameCanvas.inputMask & 0x404) != 0) {
            if ((flags & 0x20000) != 0) {
                flags ^= 0x20000;
                state = Actor.STATE_ACTING;
                resetPlayerAction();
            } else
                updateStep();
            params[24] = 0;
        }
        if (params[24] == 1) {
            if (!dying)
                setAnimation(10);
            // Fires only on the first tick of the animation, when frameIndex and frameTick are
            // both 0. Clearing params[24] keeps it to one shot.
            if (params[5] == 32 && frameIndex == 0 && frameTick == 0) {
                spawnEffect(0);
                GameCanvas.playSound(14);
                int j;
                // With the bit set, the y is pixel row minus 19, otherwise minus 25. For example,
                // posY 25600 (pixel 100) gives 81 or 75.
                if (i != 0) {
                    j = (posY >> 8) - 26 + 7;
                } else {
                    j = (posY >> 8) - 32 + 7;
                }
                Actor actor;
                // The start point is 19 pixels ahead on the facing side and is passed through
                // findClearX. params[0] of the new actor is a velocity of 4096 whose sign follows
                // the facing bit.
                int i1 = findClearX((posX >> 8) + ((flags & 1) != 0 ? -19 : 19), j);
                int[] arrayOfInt = new int[7];
                arrayOfInt[0] = ((flags & 0x1) != 0) ? -4096 : 4096;
                arrayOfInt[4] = 12;
                arrayOfInt[5] = 0;
                arrayOfInt[6] = 0;
                actor = new Actor(7, 3, i1, j, arrayOfInt);
                params[24] = 0;
                GameCanvas.releaseY++;
                // target is set before spawn so the projectile knows its owner from its first
                // update.
                actor.target = this;
                actor.activate();
            } else if (params[5] == 64) {
                int j = 0;
                if (bossSprite != null)
                    j = GameCanvas.abs(posX - bossSprite.posX);
                // k and l tell whether a near swing (88–90) or a far swing (91–93) is already
                // playing, so a new swing is not chosen mid-animation.
                int k = (action >= 88 && action <= 90) ? 1 : 0;
                int l = (action >= 91 && action <= 93) ? 1 : 0;
                if (bossSprite != null && bossSprite.state != 0 && j <= 12800
                        && GameCanvas.abs(posY - bossSprite.posY) <= 5632) {
                    // Reach follows distance. For example, j = 10000 exceeds 8960, so reach is
                    // 12800 and a random far swing is chosen.
                    int i1 = (j <= 8960) ? 8960 : 12800;
                    if (k == 0 && l == 0) {
                        if (i1 == 8960) {
                            setAnimation(88 + GameCanvas.nextRandom() % 3);
                        } else {
                            setAnimation(91 + GameCanvas.nextRandom() % 3);
                        }
                    } else if ((k != 0 && frameIndex == 2) || (l != 0 && frameIndex == 4)) {
                        if (k != 0) {
                            spawnEffect(17);
                        } else {
                            bossSprite.spawnEffect(16);
                        }
                        GameCanvas.playSound(35);
                        params[24] = 0;
                        if (bossSprite.typeId == 65 && bossSprite.params[5] == 2 && bossSprite.state == 1)
                            bossSprite.handleCollision(3, flags & 0x1, 29);
                        for (int j1 = 0; j1 < GameCanvas.effectCount; j1++) {
                            Actor actor;
                            if ((actor = GameCanvas.effects[j1]).typeId == 19211) {
                                // Only effects that isAhead accepts are struck, and only within
                                // the chosen reach and 5632 units vertically.
                                if (isAhead(actor)) {
                                    if (GameCanvas.abs(posX - actor.posX) <= i1) {
                                        if (actor.state != 2) {
                                            if (GameCanvas.abs(posY - actor.posY) <= 5632)
                                                actor.onHit(3, flags & 0x1, 29);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if ((k == 0 && l == 0) || isAnimationEnd()) {
                    setAnimation(10);
                }
            } else if (params[5] == 8) {
                // Mode 8 fires on frames 0, 1 and 2 while player2's params[35] is positive. The
                // sound and applyPenalty(8, 1) happen only on frame 0, and params[24] is cleared
                // on frame 2.
                if ((frameIndex == 0 || frameIndex == 1 || frameIndex == 2)
                         && player2.params[35] > 0) {
                    if (frameIndex == 0)
                        GameCanvas.playSound(19);
                    int j;
                    if (i != 0) {
                        j = (posY >> 8) - 26 + 7;
                    } else {
                        j = (posY >> 8) - 32 + 7;
                    }
                    Actor actor;
                    int i1 = (posX >> 8) + (((flags & 0x1) != 0) ? -19 : 19);
                    int[] arrayOfInt = new int[7];
                    arrayOfInt[0] = ((flags & 0x1) != 0) ? -4096 : 4096;
                    arrayOfInt[4] = 11;
                    arrayOfInt[5] = 0;
                    arrayOfInt[6] = 0;
                    actor = new Actor(7, 3, i1, j, arrayOfInt);
                    if (frameIndex == 2)
                        params[24] = 0;
                    GameCanvas.releaseY++;
                    GameCanvas.dirtyFlags |= 0x1;
                    if (frameIndex == 0)
                        applyPenalty(8, 1);
                    actor.target = this;
                    actor.activate();
                }
            }
        }
        // When the animation ends, revertEmptyMode may first switch out of mode 8 before the actor
        // returns to STATE_ACTING.
        if (isAnimationEnd()) {
            revertEmptyMode();
            state = Actor.STATE_ACTING;
            this.state2 = 0;
        }
    }

    // Leaves mode 8 once its counter in params[35] has run out.
    private void revertEmptyMode() {
        // The new mode depends on dying: 64 with sprite 64's variant set to -1, or 32 with sprite
        // 63's variant set to 0. Bit 8 of params[6] is then cleared.
        if (params[5] == 8 && params[35] <= 0) {
            if (dying) {
                GameCanvas.fontTable[64].activeMap = -1;
                params[5] = 64;
            } else {
                GameCanvas.fontTable[63].activeMap = 0;
                params[5] = 32;
            }
            params[6] &= ~8;
            GameCanvas.dirtyFlags |= 0x1;
            GameCanvas.focusIndex |= 0xffff0000;
        }
    }

    private void updateControl() {
        // Actions 34, 36 and 228 replay until they finish. Only then do handleStuck (when bit
        // 0x20000 is clear) and handleInput run.
        if (action != 34 && action != 36 && action != 228 || isAnimationEnd()) {
            if ((flags & 0x20000) == 0)
                handleStuck();
            handleInput();
            return;
        }
        setAnimation(action);
    }

    public void clearTarget() {
        // For typeId 18954 this also saves posY in params[3], the height that checkLanding
        // compares against.
        if (typeId == 18954) {
            params[3] = posY;
            params[40] = 0;
        }
        if (link != null)
            link = null;
    }

    /**
     * Saves posY in params[3], which checkLanding later compares with posY.
     */
    private void rememberPosition() {
        params[3] = posY;
        params[78] = 0;
    }

    private void handleStuck() {
        // Action 10 turns into action 9 with a 20-tick delay. From any other action, once delay
        // has run out, the animation resets, except during action 58.
        if (action == 10) {
            setAnimation(9);
            delay2 = 20;
        } else if (delay2 <= 0 && action != 58) {
            resetPlayerAction();
        }
    }

    private void updateMovement() {
        if (updateFalling(true))
            return;
        // After params[51] passes 48, with the animation finished and bit 0x20000 clear, action 58
        // plays once. When it ends, the counter is cleared.
        if (params[51] > 48 && isAnimationEnd() && action != 58 && (flags & 0x20000) ==
                        0) {
            setAnimation(58);
            params[51] = 0;
        } else if (action == 58 && isAnimationEnd()) {
            resetPlayerAction();
            params[51] = 0;
        }
        // If no step is possible, adjustTarget runs, and bit 0x20000 is set unless canDrop allows
        // a drop.
        if ((flags & 0x20000) == 0 && !canStep()) {
            adjustTarget();
            if (!canDrop())
                flags |= 0x20000;
        }
        if ((flags & 0x20000) == 0)
            handleStuck();
        if (action == 48 && isAnimationEnd()) {
            resetPlayerAction();
            state = Actor.STATE_ACTING;
            return;
        }
        processInput();
    }

    private boolean handleInput() {
        // The flags below are decoded once per tick, and only the first matching branch acts. The
        // return value is true when input was consumed.
        boolean bool1 = ((flags & 0x20000) != 0) ? true : false;
        boolean bool2 = ((GameCanvas.buttonsPressed & 0x4020) != 0) ? true : false;
        boolean bool3 = ((GameCanvas.inputMask & 0x8000) != 0) ? true : false;
        boolean bool4 = ((GameCanvas.inputMask & 0x404) != 0) ? true : false;
        boolean bool5 = ((GameCanvas.inputMask & 0x900) != 0) ? true : false;
        boolean bool6 = isBackPressed();
        boolean bool7 = isForwardPressed();
        boolean bool8 = ((GameCanvas.inputMask & 0x404) != 0) ? true : false;
        // bool9 means the input points the way the actor faces (0x8 with the facing bit clear, or
        // 0x2 with it set). bool10 means it points the other way.
        boolean bool9 = (((GameCanvas.inputMask & 0x8) != 0) && (flags & 0x1) == 0 || ((
                GameCanvas.inputMask & 0x2) != 0) && (flags & 0x1) != 0) ? true : false;
        boolean bool10 =
                (((GameCanvas.inputMask & 0x8) != 0) && (flags & 0x1) != 0 || ((GameCanvas.inputMask & 0x2) !=
                 0) && (flags & 0x1) == 0) ? true : false;
        boolean bool11 = hasFacingFlag(GameCanvas.inputMask, flags);
        boolean bool12 = hasFacingFlag(GameCanvas.inputMask, flags ^ 0x1);
        // During action 9, bool6 or bool7 input holds delay at 20. Any other movement input clears
        // delay, which lets handleStuck leave action 9 on a later tick.
        if (action == 9) {
            if (bool6 || bool7) {
                delay2 = 20;
            } else if (bool1 || bool4 || bool5 || bool8 || bool10 || bool11 || bool12) {
                delay2 = 0;
            }
        }
        if (bool2) {
            // Attack input is honoured only once delay has expired, or during action 9, which also
            // clears delay.
            if (delay2 <= 0 || action == 9) {
                if (action == 9)
                    delay2 = 0;
                setIdleState();
                return true;
            }
        } else if (bool3) {
            if (pickMoveDirection())
                return true;
        } else if (bool11) {
            flags |= 0x20000;
            state = 8;
            return true;
        } else if (bool12) {
            flags ^= 0x1;
            flags |= 0x20000;
            state = 8;
            return true;
        } else if (bool7) {
            flags ^= 0x1;
            if (action == 58)
                resetPlayerAction();
            params[36] = 0;
            return true;
        } else if (!bool1) {
            if (!bool8 && !bool10 && !bool9) {
                if (bool5) {
                    if (tryMoveUp())
                        return true;
                    flags |= 0x20000;
                    state = Actor.STATE_ACTING;
                    resetPlayerAction();
                    return true;
                }
                if (bool6) {
                    if (action == 9)
                        delay2 = 0;
                    // params[11] = 4 is the animation that updateWalking plays through
                    // setAnimation(params[11]).
                    state = 5;
                    params[11] = 4;
                    state2 = 0;
                    return true;
                }
            } else {
                if (bool10)
                    flags ^= 0x1;
                updateStep();
                clearTarget();
            }
        } else if (bool4) {
            if (canStep()) {
                flags &= 0xFFFDFFFF;
                resetPlayerAction();
                state = Actor.STATE_ACTING;
                return true;
            }
        } else if (bool8) {
            if (canStep()) {
                flags &= 0xFFFDFFFF;
                updateStep();
                clearTarget();
                return true;
            }
        } else if (bool9) {
            // params[26] == 1 consumes horizontal input without moving.
            if (params[26] == 1)
                return true;
            if (canStep()) {
                flags &= 0xFFFDFFFF;
                updateStep();
                clearTarget();
                return true;
            }
        } else if (bool10) {
            if (params[26] == 1)
                return true;
            if (canStep()) {
                flags &= 0xFFFDFFFF;
                flags ^= 0x1;
                updateStep();
                clearTarget();
                return true;
            }
        } else if (bool5) {
            if (tryMoveUp())
                return true;
            if (state == Actor.STATE_ACTING) {
                state = 8;
                return true;
            }
            if (state == Actor.STATE_HIT) {
                flags |= 0x20000;
                state = Actor.STATE_ACTING;
                resetPlayerAction();
                return true;
            }
        } else if (bool6) {
            if (state == Actor.STATE_ACTING) {
                state = 8;
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Follows the same priority order as handleInput, called from updateMovement. Here, facing
     * input tries tryMoveSideways and updateFalling before falling back to state 8, and
     * clearTarget is never called.
     */
    private boolean processInput() {
        boolean bool1 = ((flags & 0x20000) != 0) ? true : false;
        boolean bool2 = ((GameCanvas.buttonsPressed & 0x4020) != 0) ? true : false;
        boolean bool3 = ((GameCanvas.inputMask & 0x8000) != 0) ? true : false;
        boolean bool4 = ((GameCanvas.inputMask & 0x404) != 0) ? true : false;
        boolean bool5 = ((GameCanvas.inputMask & 0x900) != 0) ? true : false;
        boolean bool6 = isBackPressed();
        boolean bool7 = isForwardPressed();
        boolean bool8 = hasBlockFlag(GameCanvas.inputMask, flags);
        boolean bool9 = hasBlockFlag(GameCanvas.inputMask, flags ^ 0x1);
        boolean bool10 = hasFacingFlag(GameCanvas.inputMask, flags);
        boolean bool11 = hasFacingFlag(GameCanvas.inputMask, flags ^ 0x1);
        if (action == 9) {
            if (bool6 || bool7) {
                delay2 = 20;
            } else if (bool1 || bool4 || bool5 || bool8 || bool9 || bool10 || bool11) {
                delay2 = 0;
            }
        }
        if (bool2) {
            // During actions 0, 2 and 9 the attack goes through immediately and delay is cleared.
            if (delay2 <= 0 || action == 0 || action == 2 || action == 9) {
                if (action == 0 || action == 2 || action == 9)
                    delay2 = 0;
                setIdleState();
                return true;
            }
        } else if (bool3) {
            if (pickMoveDirection())
                return true;
        } else if (bool10) {
            flags |= 0x20000;
            if (tryMoveSideways())
                return true;
            if (updateFalling(isAnimationEnd()))
                return true;
            state = 8;
            return true;
        } else if (bool11) {
            flags ^= 0x1;
            flags |= 0x20000;
            if (tryMoveSideways())
                return true;
            if (updateFalling(isAnimationEnd()))
                return true;
            state = 8;
            return true;
        } else if (bool7) {
            flags ^= 0x1;
            if (action == 58)
                resetPlayerAction();
            params[36] = 0;
            return true;
        } else if (!bool1) {
            if (bool8) {
                updateStep();
                return true;
            }
            if (bool9) {
                flags ^= 0x1;
                updateStep();
                return true;
            }
            if (bool5) {
                if (tryMoveUp())
                    return true;
                flags |= 0x20000;
                state = Actor.STATE_ACTING;
                resetPlayerAction();
                return true;
            }
            if (bool6) {
                if (action == 9)
                    delay2 = 0;
                state = 5;
                params[11] = 4;
                state2 = 0;
                return true;
            }
        } else if (bool4) {
            if (canStep()) {
                flags &= 0xFFFDFFFF;
                resetPlayerAction();
                state = Actor.STATE_ACTING;
                return true;
            }
        } else if (bool8) {
            if (canStep()) {
                flags &= 0xFFFDFFFF;
                updateStep();
                return true;
            }
        } else if (bool9) {
            if (params[26] == 1)
                return true;
            if (canStep()) {
                flags &= 0xFFFDFFFF;
                flags ^= 0x1;
                updateStep();
                return true;
            }
        } else if (bool5) {
            if (tryMoveUp())
                return true;
            if (state == Actor.STATE_ACTING) {
                state = 8;
                return true;
            }
            if (state == Actor.STATE_HIT) {
                flags |= 0x20000;
                state = Actor.STATE_ACTING;
                resetPlayerAction();
                return true;
            }
        } else if (bool6) {
            state = 8;
            return true;
        }
        return false;
    }

    private boolean tryMoveUp() {
        // Refused while any of bubbleX, bubbleY or bubbleAlpha is nonzero.
        if (GameCanvas.bubbleY != 0 || GameCanvas.bubbleX != 0
                || GameCanvas.bubbleAlpha != 0)
            return false;
        // Adding 2048, half of a 4096-unit tile, rounds to the nearest column. For example, posX
        // 10000 gives column 2. The tile below is tried first, which snaps posX to 10240, then the
        // tile below-left, which snaps it to 6144.
        int i = (posX + 2048) >> 12;
        int j = posY >> 12;
        if (isFourKind(getTile(i, j + 1))) {
            posX = (i << 12) + 2048;
            setState(Actor.STATE_THROW, 12);
            return true;
        }
        if (isFourKind(getTile(i - 1, j + 1))) {
            posX = (i << 12) - 2048;
            setState(Actor.STATE_THROW, 12);
            return true;
        }
        return false;
    }

    private int checkLanding() {
        // The probe column j is one column ahead of the rounded column i when the facing bit is
        // clear, or two behind when it is set. For example, i = 5 gives j = 6 or j = 3.
        int i, j = (i = (posX + 2048) >> 12) + (((flags & 0x1) == 0) ? 1 : -2);
        int k = posY >> 12;
        int m = 0;
        // Builds a 3-bit mask of solid tiles in rows k, k-1 and k-2 of the probe column.
        for (int n = 0; n < 3; n++) {
            if (isWallKind(getTile(j, k - n)))
                m |= 1 << n;
        }
        // The return value is 0 when nothing was handled, 1 for a wait or snap step and 6 for a
        // blocked landing. Callers treat any nonzero value as having consumed the tick.
        if (m == 0) {
            if (isGroundKind(getTile(j, k + 1))) {
                params[12] = 0;
                return 0;
            }
            if (state == 5 || state == 8) {
                if (GameCanvas.inputMask != 0 || GameCanvas.buttonsPressed != 0)
                    return 0;
                // For up to 10 idle ticks the actor waits with animation 80. On the 11th, posX
                // snaps to column i and tryMoveUp is tried, and bit 0x2000000 is cleared if that
                // fails.
                if (params[12] < 10) {
                    setAnimation(80);
                    params[11] = 80;
                    state = 5;
                    params[12]++;
                } else {
                    params[12] = 0;
                    posX = i << 12;
                    if (!tryMoveUp())
                        flags &= 0xFDFFFFFF;
                }
                return 1;
            }
            return 0;
        }
        if (state == 8)
            return 0;
        posX = i << 12;
        // Only when posY still equals the saved params[3] does the actor enter state 48. Otherwise
        // it resets to STATE_ACTING.
        if (posY != params[3]) {
            state = Actor.STATE_ACTING;
            resetPlayerAction();
            flags &= 0xFDFFFFFF;
        } else {
            setState(48, 1);
        }
        return 6;
    }

    /**
     * Reads player2 only, whichever instance is current.
     */
    private static boolean isPlayerActing() {
        if (player2.action == 9 || player2.action == 10)
            return true;
        return false;
    }

    private void updateRunning() {
        if (delay2 != 0)
            delay2 = 0;
        // params[11] picks the animation, set to 4 or 80 by the handlers.
        setAnimation(params[11]);
        if (action == 4 && checkLanding() != 0) {
            return;
        }
        if ((GameCanvas.inputMask & 0x900) != 0) {
            if (tryMoveUp())
                return;
            flags |= 0x20000;
            state = Actor.STATE_ACTING;
            resetPlayerAction();
        }
        boolean bool2;
        if (bool2 = hasFacingFlag(GameCanvas.inputMask, flags)) {
            flags |= 0x20000;
            if (tryMoveSideways())
                return;
            if (updateFalling(isAnimationEnd()))
                return;
            state = 8;
            return;
        }
        boolean bool1;
        if (bool1 = hasBlockFlag(GameCanvas.inputMask, flags)) {
            updateStep();
            return;
        }
        if (updateFalling(isAnimationEnd()))
            return;
        // Unlike handleInput, the 0x4020 bits are tested on inputMask here, not keyState.
        if ((GameCanvas.inputMask & 0x4020) != 0) {
            setIdleState();
            return;
        }
        // The 0x4020 bits and checkInputB are consulted only after updateFalling has had a chance
        // to take the tick.
        if (action != 80 && isBackPressed()) {
            state = 6;
            state2 = 0;
            return;
        }
        if (isAnimationEnd()) {
            state = Actor.STATE_ACTING;
            resetPlayerAction();
        }
    }

    /**
     * Always animates player2, whoever calls it. With bit 0x20000 clear it plays animation 0.
     * Otherwise it plays 2, unless the action is already 1, 2, 36 or 75, and a finished 36 also
     * falls back to 2.
     */
    public static void resetPlayerAction() {
        if ((player2.flags & 0x20000) == 0) {
            player2.setAnimation(0);
            return;
        }
        if (player2.action != 1 && player2.action != 2 && player2.action !=
                        36 && player2.action != 75)
            player2.setAnimation(2);
        if (player2.isAnimationEnd() && player2.action == 36)
            player2.setAnimation(2);
    }

    private void updateStopped() {
        if (delay2 != 0)
            delay2 = 0;
        boolean bool;
        if (bool = hasBlockFlag(GameCanvas.inputMask, flags)) {
            updateStep();
            return;
        }
        if ((GameCanvas.inputMask & 0x900) != 0) {
            if (tryMoveUp())
                return;
            flags |= 0x20000;
            state = Actor.STATE_ACTING;
            resetPlayerAction();
        }
        boolean bool2;
        if (bool2 = hasFacingFlag(GameCanvas.inputMask, flags)) {
            flags |= 0x20000;
            if (tryMoveSideways())
                return;
            if (updateFalling(isAnimationEnd()))
                return;
            state = 8;
            return;
        }
        // Action 48 is left running so that its end can be detected below.
        if (action != 48)
            setAnimation(6);
        if (checkLanding() != 0)
            return;
        if (updateFalling(true))
            return;
        if ((GameCanvas.inputMask & 0x4020) != 0) {
            setIdleState();
            return;
        }
        // Without checkInputB the actor moves to animation 48, and when that ends it returns to
        // STATE_ACTING.
        if (!isBackPressed())
            setAnimation(48);
        if (action == 48 && isAnimationEnd()) {
            resetPlayerAction();
            state = Actor.STATE_ACTING;
        }
    }

    private boolean tryMoveSideways() {
        // Probes the tile ahead in the actor's own row, using the same column choice as
        // checkLanding. If that tile is solid, posX snaps to the tile edge, but only when the
        // actor's own tile is free.
        int i, j = (i = (posX + 2048) >> 12) + (((flags & 0x1) == 0) ? 1 : -2);
        int k = posY >> 12;
        if (isWallKind(getTile(j, k))) {
            if (!isWallKind(getTile(i, k)))
                posX = i << 12;
            setState(Actor.STATE_WALK, 1);
            return true;
        }
        return false;
    }

    private void updateFrightened() {
        setAnimation(17);
        if (tryMoveSideways())
            return;
        if (updateFalling(isAnimationEnd()))
            return;
        // State 8 is entered only when params[32], params[31] and params[26] are all zero.
        // Otherwise the actor returns to STATE_ACTING.
        if (params[32] == 0 && params[31] == 0 && params[26] == 0) {
            state = 8;
            return;
        }
        state = Actor.STATE_ACTING;
        resetPlayerAction();
    }

    private void updateReturning() {
        // Once action 33 finishes, the actor resets and updateMovement runs in the same tick, so
        // no frame is lost.
        if (action == 33) {
            if (isAnimationEnd()) {
                state = Actor.STATE_ACTING;
                resetPlayerAction();
                updateMovement();
            }
            return;
        }
        if (checkLanding() != 0)
            return;
        setAnimation(30);
        if (tryMoveSideways())
            return;
        if (updateFalling(true))
            return;
        if (isAnimationEnd()) {
            state = Actor.STATE_ACTING;
            // player2 drops bit 0x20000 only when canStep allows it.
            if (player2.canStep())
                player2.flags &= 0xFFFDFFFF;
            resetPlayerAction();
        }
    }

    /**
     * Runs per-frame movement for a character on a tile map. Positions are fixed point, with 4096
     * units to one tile, so shifting right by 12 gives a tile index. runState dispatches on state2 to
     * take-off, to the airborne arc in updateMotion, and to landing. slideDown, updateWalk and
     * updateStep handle falling, walking off edges and stepping onto ledges, and each leaves state or
     * state2 set for the next frame. The jump arc lives in static fields, so all actors share one arc,
     * and most paths end by snapping posX to a tile edge or centre.
     */

    public static boolean bouncing;
    public static boolean fireMode;

    /**
     * Each call falls one frame: posY grows by the stored speed plus 1024, and the stored speed
     * grows by 1024, capped at 3072. For example, a stored 2560 moves 3584 units and then stores
     * 3072.
     */
    private void slideDown() {
        flags &= 0xDFFFFFFF;
        if ((action != 32) && (action != 66)) {
            player2.setAnimation(27);
        }
        int fallSpeed = params[4];
        int startY = posY;
        posY += fallSpeed + 1024;
        if ((fallSpeed += 1024) > 3072) {
            fallSpeed = 3072;
        }
        params[4] = fallSpeed;

        int k = posX >> 12;
        int m;
        // Reaching three rows past the map's last row ends the fall in state 2.
        if (((m = posY >> 12) - 3) >= GameCanvas.mapHeight) {
            waitTimer = 0;
            setAnimation(32);
            state = 2;
            return;
        }

        boolean solidLeft = isGroundKind(getTile(k - 1, m));
        boolean solidRight = isGroundKind(getTile(k, m));
        int n = ((solidLeft) && (solidRight)) ? 3 : 0;
        if (n != 0) {
            snapToGround();
            updateBehavior2();
        } else {
            // A platform grab is tried only while bubbleX, bubbleY and bubbleAlpha are all zero,
            // first in column k and then in column k - 1.
            if ((GameCanvas.bubbleY == 0) && (GameCanvas.bubbleX == 0) && (GameCanvas.bubbleAlpha == 0)) {
                n = ((isFourKind(getTile(k, m))) || (isFourKind(getTile(k, m - 1)))) && (isFourKind(getTile(k, m - 2)))
                        && (isFourKind(getTile(k, m - 3))) ? 1 : 0;
                if (n != 0) {
                    posX = ((k << 12) + 2048);
                    setAnimation(15);
                    state = 11;
                    flags |= 0x20000000;
                    return;
                }
                n = ((isFourKind(getTile(k - 1, m))) || (isFourKind(getTile(k - 1, m - 1)))) && (isFourKind(getTile(k - 1, m - 2)))
                        && (isFourKind(getTile(k - 1, m - 3))) ? 1 : 0;
                if (n != 0) {
                    posX = (((k << 12) - 2048) + 0);
                    setAnimation(15);
                    state = 11;
                    flags |= 0x20000000;
                    return;
                }
            }
            if ((waitTimer > 0) || ((!solidLeft) && (!solidRight))) {

                boolean wallLeft = isWallKind(getTile(k - 1, m));
                boolean wallRight = isWallKind(getTile(k, m));
                if (wallLeft) {
                    k++;
                    posX = (k << 12);
                }
                if (wallRight) {
                    k--;
                    posX = (k << 12);
                }
                // Beyond 10 tiles (40960 units) below params[3], the row scan is skipped. checkHit
                // clears delay2 and returns false, so the scan visits every row.
                if (posY - params[3] > 40960) {
                    return;
                }
                for (int row = startY >> 12; row <= m; row++) {
                    if (checkHit(k, row)) {
                        return;
                    }
                }
            } else {
                state = 2;
                return;
            }
        }
    }

    private boolean checkHit(int tx, int ty) {
        if (delay2 != 0) {
            delay2 = 0;
        }
        return false;
    }

    private void landNow() {
        snapToGround();
    }

    /**
     * Moves through moveAndCheck, then applies gravity when a column under the feet lacks wall or
     * platform support. posY grows by the stored speed plus 256, and the stored speed grows by
     * 512, capped at 3072.
     */
    private void updateWalk() {
        flags |= 0x40000000;
        flags |= 0x8000;

        flags &= 0xDFFFFFFF;

        moveAndCheck(action);

        // Adding 2048 rounds to the nearer tile boundary, so columns i - 1 and i are the two the
        // actor stands over.
        int i = posX + 2048 >> 12;
        int j = posY >> 12;

        if (action != 39) {
            if (((!isWallKind(getTile(i, j + 1))) && (!isFourKind(getTile(i, j + 1)))) || ((!isWallKind(getTile(i - 1, j + 1))) && (!isFourKind(getTile(i - 1, j + 1))))) {
                int n = params[4];
                posY += n + 256;
                if ((n += 512) > 3072) {
                    n = 3072;
                }
                params[4] = n;

                j = posY >> 12;
                if (j - 3 >= GameCanvas.mapHeight) {
                    waitTimer = 0;
                    GameCanvas.focusIndex |= 0xFFFF0000;
                    setAnimation(32);
                    state = 2;
                    return;
                }

                boolean solidLeft = isGroundKind(getTile(i - 1, j));
                boolean solidRight = isGroundKind(getTile(i, j));
                if ((solidLeft) && (solidRight)) {
                    snapToGround();
                    if (j - 3 >= GameCanvas.mapHeight) {
                        waitTimer = 0;
                        GameCanvas.focusIndex |= 0xFFFF0000;
                        setAnimation(32);
                        state = 2;
                    } else {
                        state = state2;
                    }
                    return;
                }
                if ((waitTimer <= 0) && ((solidLeft) || (solidRight))) {
                    state = 2;
                    return;
                }
                if (solidLeft) {
                    i++;
                    posX = (i << 12);
                }
                if (solidRight) {
                    i--;
                    posX = (i << 12);
                }
                // A drop of more than 6 tiles (24576 units) since params[3] switches to falling
                // state 4.
                if (posY - params[3] > 24576) {
                    state = 4;
                    return;
                }
            } else {
                snapToGround();
            }
        } else {
            if ((action == 39) && (((state2 != 2) && (!isWallKind(getTile(i, j + 1))) && (!isFourKind(getTile(i, j + 1))))
                    || ((!isWallKind(getTile(i - 1, j + 1))) && (!isFourKind(getTile(i - 1, j + 1)))))) {
                state = 4;
                params[4] = 512;
                return;
            }
            if ((action == 39) && (state2 != 11) && (isFourKind(getTile(i, j + 1)) || isFourKind(getTile(i - 1, j + 1)))) {
                return;
            }
        }

        if ((action == 50) && isAnimationEnd()) {
            state = state2;
        }
        // At animation end, state 4 is chosen if params[9] and params[17] are zero and a column
        // lacks support; otherwise state2 resumes.
        if (isAnimationEnd()) {

            int m = ((params[9] == 0) && (params[17] == 0) && (action != 39)
                    && (((!isWallKind(getTile(i, j + 1))) && (!isFourKind(getTile(i, j + 1)))) || ((!isWallKind(getTile(i - 1, j + 1)))) && (!isFourKind(getTile(i - 1, j + 1))))) ? 1
                            : 0;
            if (m != 0) {
                state = 4;
            } else
                state = state2;
        }
    }

    /**
     * Acts only while paused and clears it, so repeat calls do nothing. cameraState becomes 3
     * unless canvas.alertShown is set.
     */
    public static void endRecoil() {
        if (paused) {
            if (!GameCanvas.clampPlayer) {
                GameCanvas.inputLockFrames = 3;
            }
            GameCanvas.frameSeed = -4;
            paused = false;
        }
    }

    private void updateStep() {

        if (delay2 != 0) {
            delay2 = 0;
        }
        if (params[21] != 0) {
            params[21] = 0;

        }

        // The first button object whose groupId matches params[46] and whose params[0] is non-zero
        // moves player2 onto it and locks input; later ones are not checked.
        if ((params[7] == 1) && (GameCanvas.inputLockFrames == 0) && ((GameCanvas.inputMask & 0x8) == 0) && ((GameCanvas.inputMask & 0x2) == 0)) {

            for (int i = 0; i < GameCanvas.spawnGroup14Size; i++) {
                Actor localActor;
                if (((localActor = GameCanvas.actorGroupO[i]).groupId == params[46]) && (localActor.params[0] != 0)) {
                    GameCanvas.playSound(33);

                    localActor.state = 1;
                    player2.posX = localActor.posX;
                    player2.posY = localActor.posY;
                    player2.flags |= 1;
                    player2.setAnimation(54);
                    player2.state = 34;
                    GameCanvas.setInputLock(26);
                    return;
                }

            }

        }

        int i = posX + 2048 >> 12;
        // j is the column ahead: i + 1 when facing right, i - 2 when facing left.
        int j = i + (((flags & 0x1) == 0) ? 1 : -2);
        int k = posY >> 12;

        int hazard = (isEdgeKind(getTile(i, k - 1))) ? 1 : 0;
        if (hazard != 0) {
            return;
        }

        params[22] = 0;
        // With no bubble active, the actor snaps to a platform column beside it, picks speedLevel
        // from the held keys (0x404 first, then 0x2, then 0x8) and starts a take-off.
        if ((GameCanvas.bubbleY == 0) && (GameCanvas.bubbleX == 0) && (GameCanvas.bubbleAlpha == 0)) {
            if (isFourKind(getTile(i, k)) || isFourKind(getTile(i, k - 1))) {
                posX = (i << 12) + 2048;
            }
            if (isFourKind(getTile(i - 1, k)) || isFourKind(getTile(i - 1, k - 1))) {
                posX = (i << 12) - 2048;
            }
            if (isFourKind(getTile(j, k)) || isFourKind(getTile(j, k - 1))) {
                posX = (i << 12) - 2048;
            }
            state = 9;
            state2 = 1;

            int upKey = (GameCanvas.buttonsPressed & 0x404) != 0 ? 1 : 0;
            int upLeftKey = (GameCanvas.buttonsPressed & 0x2) != 0 ? 1 : 0;
            int upRightKey = (GameCanvas.buttonsPressed & 0x8) != 0 ? 1 : 0;
            if (upKey != 0)
                speedLevel = 0;
            else if (upLeftKey != 0)
                speedLevel = 1;
            else if (upRightKey != 0)
                speedLevel = 2;

            fireMode = false;

            runState();
            return;
        }

        // Bit n of each mask marks a wall n rows above the feet in that column
        int aheadWalls;
        int frontWalls;
        int backWalls = frontWalls = aheadWalls = 0;
        for (int row = 0; row < 7; row++) {
            if (isWallKind(getTile(j, k - row))) {
                aheadWalls |= 1 << row;
            }
            if (isWallKind(getTile(i + (((flags & 0x1) == 0) ? 0 : -1), k - row))) {
                frontWalls |= 1 << row;
            }
            if (isWallKind(getTile(i + (((flags & 0x1) == 0) ? -1 : 0), k - row))) {
                backWalls |= 1 << row;
            }
        }

        int step;
        // The tests run from the highest ledge down, and the first match wins. For example,
        // aheadWalls with only bit 4 set and frontWalls clear in rows 4 to 6 gives step 5. A
        // negative step means the ledge is in the front column, so i shifts one column against the
        // facing.
        if ((((aheadWalls & 0xE0) == 32)) && (((frontWalls & 0xE0) == 0))) {
            step = 6;
        } else if (((aheadWalls & 0x70) == 16) && ((frontWalls & 0x70) == 0)) {
            step = 5;
        } else if (((frontWalls & 0x70) == 16) && ((backWalls & 0x70) == 0)) {
            step = -5;
        } else if (((aheadWalls & 0x38) == 8) && ((frontWalls & 0x38) == 0)) {
            step = 4;
        } else if (((frontWalls & 0x38) == 8) && ((backWalls & 0x38) == 0)) {
            step = -4;
        } else if (((aheadWalls & 0x1C) == 4) && ((frontWalls & 0x1C) == 0)) {
            step = 3;
        } else if (((aheadWalls & 0xE) == 2) && ((frontWalls & 0xE) == 0)) {
            step = 2;
        } else {
            if (((aheadWalls & 0x7) != 1) || ((frontWalls & 0x7) != 0)) {
                if (((aheadWalls & 0x7) == 0) && ((frontWalls & 0x7) == 0)) {
                    if (hazard == 0) {
                        alignToTile(i, k);
                    }
                    return;
                }
                setState(48, 1);
                return;
            }
            step = 1;
        }
        if (step < 0) {
            if ((flags & 0x1) == 0) {
                i--;
            } else {
                i++;
            }
            step = -step;
        }

        // Only step 5 is checked here. If the tile four rows above the feet equals 8, the actor
        // aligns and takes off instead of stepping.
        if (checkLandingTile(step)) {
            alignToTile(posX >> 12, k);
            return;
        }

        posX = (i << 12);
        if (params[40] == 1) {
            posY = (k + 1 << 12) - 1;
        }
    }

    private boolean checkLandingTile(int tileY) {
        if (tileY != 5) {
            return false;
        }
        int i;
        if ((i = getTile(posX >> 12, (posY >> 12) - tileY + 1)) == 8) {
            return true;
        }
        return false;
    }

    /**
     * Unless params[40] is 1 or state is 11, moves posX 1.5 tiles (6144 units) from column tx's
     * edge when the tile under the feet is not solid, or half a tile when only the next one is
     * not. It always ends by starting a take-off.
     */
    private void alignToTile(int tx, int ty) {
        if ((params[40] != 1) && (state != 11)) {
            if ((flags & 0x1) == 0) {
                if (!isGroundKind(getTile(tx, ty + 1)))
                    posX = ((tx << 12) - 6144);
                else if ((!isGroundKind(getTile(tx + 1, ty + 1))) && (!isWallKind(getTile(tx - 1, ty))))
                    posX = ((tx << 12) - 2048);
            } else if (!isGroundKind(getTile(tx - 1, ty + 1))) {
                posX = ((tx << 12) + 6144);
            } else if ((!isGroundKind(getTile(tx - 2, ty + 1))) && (!isWallKind(getTile(tx + 1, ty)))) {
                posX = ((tx << 12) + 2048);
            }
        }

        state = 9;
        state2 = 1;
        runState();
    }

    /**
     * A climb found by tryClimb takes priority over the logic for every key; it is checked only
     * with no bubble active.
     */
    private void handleAction(int key) {

        if (delay2 != 0) {
            delay2 = 0;
        }

        setAnimation(key);

        int i = posX + 2048 >> 12;
        int j = posY >> 12;

        if ((GameCanvas.bubbleY == 0) && (GameCanvas.bubbleX == 0) && (GameCanvas.bubbleAlpha == 0) && (tryClimb(i, j))) {
            return;
        }

        if (key == 84) {

            if ((params[78] == 1) && (frameIndex == 0)) {
                posX = (params[79] << 12);
            }

            // From frame 2 on, any input ends the landing. Pressing the facing direction (0x2040
            // right, 0x1010 left) jumps again in state 6, and anything else resumes walking.
            if ((frameIndex >= 2) && ((GameCanvas.inputMask != 0) || (GameCanvas.buttonsPressed != 0))) {

                if (((GameCanvas.inputMask & 0x2040) != 0) && ((flags & 0x1) == 0) || ((GameCanvas.inputMask & 0x1010) != 0) && ((flags & 0x1) != 0)) {
                    state = 6;
                    state2 = 0;
                    updateStopped();
                } else {
                    resetPlayerAction();
                    state = 1;
                    updateMovement();
                }

                params[22] = 0;

            }

            if (isAnimationEnd()) {
                state = 1;
                params[22] = 0;
            }
        } else if (key == 27) {

            // On frame 1, the probe is 1.25 tiles ahead (5120 units) when facing right, or a
            // quarter tile left when facing left. With no platform there, the actor falls in state
            // 4 with speed 0 and flag bits 17 and 25 cleared.
            if (frameIndex == 1) {
                if ((flags & 0x1) == 0)
                    i = posX + 5120 >> 12;
                else {
                    i = posX - 1024 >> 12;
                }
                j = posY >> 12;
                boolean platformAhead = isFourKind(getTile(i, j));
                boolean platformBehind = isFourKind(getTile(i - 1, j));
                int k = (platformAhead) || (platformBehind) ? 1 : 0;
                if (k == 0) {
                    params[4] = 0;
                    state = 4;
                    flags &= 0xFDFDFFFF;
                    params[22] = 0;
                    return;
                }
            }
            if (isAnimationEnd()) {
                params[4] = 0;
                state = 4;
                flags &= 0xFDFDFFFF;
                params[22] = 0;
            }
        } else if ((key == 82) && (isAnimationEnd())) {
            jumpFrames = 1;
            hopCount = 0;
            state2 = 2;
        }
    }

    /**
     * Allowed only while params[22] is 0, in state2 777, or after frame 6 of a jump. Column i is
     * tried before i - 1, and the lower-reach pattern also sets posY to the top of row j + 1.
     */
    private boolean tryClimb(int i, int j) {
        if ((params[22] == 0) || (state2 == 777) || ((state2 == 2) && (jumpFrames > 6))) {

            if (((isFourKind(getTile(i, j))) || (isFourKind(getTile(i, j - 1)))) && (isFourKind(getTile(i, j - 3)))) {
                posX = ((i << 12) + 2048);
                setAnimation(15);
                state = 11;
                flags |= 0x20000000;
                return true;
            }
            if (((isFourKind(getTile(i - 1, j))) || (isFourKind(getTile(i - 1, j - 1)))) && (isFourKind(getTile(i - 1, j - 3)))) {
                posX = (((i << 12) - 2048) + 0);
                setAnimation(15);
                state = 11;
                flags |= 0x20000000;
                return true;
            }
            if (((isFourKind(getTile(i, j + 1))) || (isFourKind(getTile(i, j)))) && (isFourKind(getTile(i, j - 2)))) {
                posX = ((i << 12) + 2048);
                posY = (j + 1 << 12);
                setAnimation(15);
                state = 11;
                flags |= 0x20000000;
                return true;
            }
            if (((isFourKind(getTile(i - 1, j + 1))) || (isFourKind(getTile(i - 1, j)))) && (isFourKind(getTile(i - 1, j - 2)))) {
                posX = ((i << 12) - 2048);
                posY = (j + 1 << 12);
                setAnimation(15);
                state = 11;
                flags |= 0x20000000;
                return true;
            }
        }
        return false;
    }

    /**
     * True for any bit of 0x404, for 0x8 while facing bit 0 is clear, or for 0x2 while it is set.
     */
    private static boolean hasBlockFlag(int tile, int facingBits) {
        if ((tile & 0x404) == 0) {
            if (((tile & 0x8) == 0) || ((facingBits & 0x1) != 0)) {

                return (((tile & 0x2) == 0) || ((facingBits & 0x1) == 0)) ? false : true;
            }

            return true;
        }

        return true;
    }

    /**
     * True for 0x200 while facing bit 0 is clear, or for 0x80 while it is set.
     */
    private static boolean hasFacingFlag(int tile, int facingBits) {
        if ((((tile & 0x200) != 0) && ((facingBits & 0x1) == 0)) || (((tile & 0x80) != 0) && ((facingBits & 0x1) != 0))) {
            return true;
        }

        return false;
    }

    /**
     * If either column has a wall two rows up but not one row up, posY drops to 256 units above
     * the bottom of row j.
     */
    private void adjustHeight() {
        int i = posX + 2048 >> 12;
        int j = posY >> 12;
        if (((isWallKind(getTile(i, j - 2))) && (!isWallKind(getTile(i, j - 1)))) || ((isWallKind(getTile(i - 1, j - 2))) && (!isWallKind(getTile(i - 1, j - 1))))) {

            posY = (j + 1 << 12) - 256;
        }
    }

    /**
     * Reads the 3x3 tiles around the actor. When the tile above is not blank and inside the map,
     * it pushes posX to a column edge on a facing-dependent side, and an open tile above and at
     * centre also ends the rise through decelerate.
     */
    private void checkSideTiles() {
        int tx = posX >> 12;
        int ty = posY >> 12;
        int upLeft = getTile(tx - 1, ty - 1);
        int up = getTile(tx, ty - 1);
        int upRight = getTile(tx + 1, ty - 1);
        int left = getTile(tx - 1, ty);
        int center = getTile(tx, ty);
        int right = getTile(tx + 1, ty);
        int downLeft = getTile(tx - 1, ty + 1);
        int down = getTile(tx, ty + 1);
        int downRight = getTile(tx + 1, ty + 1);

        boolean openUpLeft = isEightKind(upLeft);
        boolean openUp = isEightKind(up);
        boolean openUpRight = isEightKind(upRight);
        boolean openLeft = isEightKind(left);
        boolean openCenter = isEightKind(center);
        boolean openRight = isEightKind(right);
        boolean openDownLeft = isEightKind(downLeft);
        boolean openDown = isEightKind(down);
        boolean openDownRight = isEightKind(downRight);

        if ((!isMinusOne(up)) && (ty < GameCanvas.mapHeight)) {

            if ((flags & 0x1) != 0) {
                if ((openUp) && (openDown)) {
                    posX = ((tx + 2 << 12));
                } else if (((!openDown) && (!openDownLeft)) || ((!openUpLeft) && (!openLeft))) {
                    if ((openUp) && (openCenter) && ((isEightKind(getTile(tx, ty + 2)) || (isCoreKind(center))))) {
                        posX = tx + 2 << 12;
                    } else if ((openUpLeft) && (openLeft) && ((isEightKind(getTile(tx - 1, ty + 2)) || (isCoreKind(left))))) {
                        posX = tx + 1 << 12;
                    }
                } else {
                    posX = tx + 1 << 12;
                }
                if ((openUp) && (openCenter)) {
                    decelerate();
                    return;
                }
            } else {
                if ((openUp) && (openDown)) {
                    posX = ((tx - 1 << 12));
                } else if ((openCenter) && (openDown) && (bouncing)) {
                    posY = (ty - 1 << 12);
                } else if (((!openDown) && (!openDownRight)) || ((!openRight) && (!openUpRight))) {
                    if ((openUpRight) && (openRight) && ((isEightKind(getTile(tx + 1, ty + 2)) || (isCoreKind(right))))) {
                        posX = tx << 12;
                    }
                } else {
                    posX = tx << 12;
                }
                if ((openUp) && (openCenter)) {
                    decelerate();
                }
            }
        }
    }

    /**
     * Records posY in params[3] as the fall reference, then dispatches on state2: 1 is take-off, 2
     * is airborne, 3 is landing, and 777 is animation 27.
     */
    private void runState() {
        if (params[40] == 1) {
            clearTarget();
        }

        params[3] = posY;

        switch (state2) {
        case 1:
            adjustHeight();

            handleAction(82);
            return;
        case 2:
            updateMotion();
            return;
        case 3:
            checkSideTiles();

            handleAction(84);
            return;
        case 777:
            handleAction(27);
            break;
        default:
            break;
        }
    }

    // Advances the jump until the vertical speed is no longer upward
    private static void decelerate() {
        // Each frame subtracts 64 * 250 * 256 = 4,096,000. For example, starting from jumpFrames
        // 0, an initialVelocity of 10,000,000 stops at jumpFrames 3.
        do {
            jumpFrames += 1;
            verticalSpeed = initialVelocity - (((jumpFrames << 6) * 250) << 8);
        } while (verticalSpeed > 0);
    }

    /**
     * Advances one airborne frame: reads input, computes fixed-point speeds, moves, then resolves
     * climbs, ladders, ceilings and landings.
     */
    private void updateMotion() {

        deltaX = 0;
        deltaY = 0;

        setAnimation(83);

        int leftKey = (GameCanvas.buttonsPressed & 0x1010) != 0 ? 1 : 0;
        int upLeftKey = (GameCanvas.buttonsPressed & 0x2) != 0 ? 1 : 0;
        int rightKey = (GameCanvas.buttonsPressed & 0x2040) != 0 ? 1 : 0;
        int upRightKey = (GameCanvas.buttonsPressed & 0x8) != 0 ? 1 : 0;
        int upKey = (GameCanvas.buttonsPressed & 0x404) != 0 ? 1 : 0;

        if (GameCanvas.buttonsPressed != 0) {
            if (((GameCanvas.buttonsPressed & buttonMasks[speedLevel]) != 0) && (hopCount != -1))
                hopCount += 1;
            else
                hopCount = -1;
        } else {
            hopCount = -1;
        }

        if ((rightKey != 0) || (upRightKey != 0))
            flags &= -2;
        else if ((leftKey != 0) || (upLeftKey != 0)) {
            flags |= 1;
        }

        int facingRight = (flags & 0x1) == 0 ? 1 : 0;

        // On the first frame, speedIndex is 0 or 4 by speedLevel, plus 2 in fireMode. Horizontal
        // speed comes from that entry and vertical speed from the next, so speedLevel 1 with
        // fireMode uses entries 6 and 7.
        if (jumpFrames == 1) {
            bouncing = false;
            fireMode = ((upKey != 0) || (upLeftKey != 0) || (upRightKey != 0));
            speedIndex = (speedLevel == 0 ? 0 : 4) + (fireMode ? 2 : 0);
            horizontalSpeed = (baseSpeeds[speedIndex] << 8) * GameCanvas.cos(scaleIndices[speedLevel]);
            initialVelocity = (baseSpeeds[(speedIndex + 1)] << 8) * GameCanvas.sin(scaleIndices[speedLevel]);
            deltaY = (-initialVelocity);
        } else {

            prevVerticalSpeed = verticalSpeed;
            verticalSpeed = initialVelocity - (((jumpFrames << 6) * 250) << 8);

            // While descending, verticalSpeed moves only an eighth of the way to the gravity value
            // each frame; from 0 toward -8000 it becomes -1000.
            bouncing = verticalSpeed < 0;
            if (bouncing) {
                verticalSpeed = prevVerticalSpeed + (verticalSpeed - prevVerticalSpeed >> 3);
            }
            else if (hopCount > 0)
            {
                // Holding the button while rising adds lift and forward speed that grow with
                // hopCount, and raises initialVelocity so later frames stay higher.
                if (verticalSpeed > 0) {
                    verticalSpeed += ((hopCount - 1) * 10 << 8) * GameCanvas.sin(scaleIndices[speedLevel]);
                    initialVelocity += (verticalSpeed >> 6);
                    horizontalSpeed += ((hopCount - 1) * 15 << 8) * GameCanvas.cos(scaleIndices[speedLevel]);
                }
            }
            deltaY = (-verticalSpeed);

            // At speedLevel 0, the held direction sets horizontalSpeed directly. Otherwise, once
            // the button is released and the actor is descending, horizontalSpeed loses an eighth
            // per frame.
            if ((speedLevel == 0) && ((leftKey != 0) || (upLeftKey != 0) || (rightKey != 0) || (upRightKey != 0))) {

                int angle = -1;
                int speed = -1;
                if ((upLeftKey != 0) || (upRightKey != 0)) {
                    angle = 45;
                    speed = 175;
                } else if ((leftKey != 0) || (rightKey != 0)) {
                    angle = 30;
                    speed = 90;
                }
                if (angle > 0)
                    horizontalSpeed = (speed << 8) * GameCanvas.cos(angle);
            }
            else if (hopCount < 0 && bouncing) {
                horizontalSpeed -= (horizontalSpeed >> 3);
            }
        }

        deltaX = (horizontalSpeed * (facingRight == 0 ? -1 : 1));

        jumpFrames += 1;

        // Speeds carry 12 more fraction bits than positions, and these are dropped here. deltaY is
        // then capped at 4096, one tile per frame.
        deltaY >>= 12;
        deltaX >>= 12;

        if (deltaY > 4096) {
            deltaY = 4096;
        }
		
        posX += deltaX;
        posY += deltaY;

        int tx = posX >> 12;
        int ty = posY >> 12;

        if (tryClimb(tx, ty)) {
            return;
        }

        // A ladder can catch the actor only while descending; the offset 3840 sits 256 units above
        // the row's bottom.
        if (bouncing) {
            params[78] = 0;
            if (findLadderAt(tx, ty + 1)) {
                posY = ((ty << 12) + 3840);
                state2 = 3;
                return;
            }

        }

        checkSideTiles();
		
        tx = posX >> 12;
        ty = posY >> 12;
        int headY = posY - 3840 >> 12;
		
        // While rising, a support tile above the head cuts the rise short.
        if (!bouncing) {
            if ((isCoreKind(getTile(tx, headY - 1))) || ((facingRight == 0) && (isCoreKind(getTile(tx - 1, headY - 1))))) {
                decelerate();
            }
        }

        int blockedLeft = (isWallOrTen(getTile(tx - 1, ty))) ? 1 : 0;
        int blockedRight = (isWallOrTen(getTile(tx + 1, ty))) ? 1 : 0;
        int floorLeft = (isAnyKind(getTile(tx - 1, ty + 1))) ? 1 : 0;
        int floorCenter = (isAnyKind(getTile(tx, ty + 1))) ? 1 : 0;
        int floorRight = (isAnyKind(getTile(tx + 1, ty + 1))) ? 1 : 0;

        // Roof tiles skip landing. Floor under the left and centre columns, with the side opposite
        // the facing unblocked, lands at once. While descending, the actor also lands on full
        // floor, on centre floor (also snapping posX), or on left floor when facing left.
        if (!isTenKind(getTile(tx, ty))) {

            if (((facingRight != 0) && (floorLeft != 0) && (floorCenter != 0) && (blockedLeft == 0)) || ((facingRight == 0) && (floorLeft != 0) && (floorCenter != 0) && (blockedRight == 0))) {
                posY = ((ty << 12) + 3840);
                if ((facingRight == 0) && (floorRight == 0)) {
                    posX = (tx << 12);
                }
                state2 = 3;
                return;
            }

            if (bouncing) {
                if ((floorLeft != 0) && (floorCenter != 0) && (floorRight != 0)) {
                    posY = ((ty << 12) + 3840);
                    state2 = 3;
                    return;
                }

                if (floorCenter != 0) {
                    posY = ((ty << 12) + 3840);
                    posX = ((tx << 12) + 3840);
                    state2 = 3;
                    return;
                }

                if ((facingRight == 0) && (floorLeft != 0) && (blockedLeft == 0)) {
                    posY = ((ty << 12) + 3840);
                    posX = (tx - 1 << 12);
                    state2 = 3;
                    return;
                }
            }
        }
    }


    /**
     * Updates the behaviour of map objects each frame by testing the tile grid through tileAt and the
     * tile predicates, reading the GameCanvas input masks, and changing each actor's state, action,
     * flags and numbered params slots. Positions are fixed point with 4096 units per tile. Most
     * routines act on or search around the static player2, and the two search routines leave their
     * results in static fields for callers to read. Spawner routines build new Actors that take the
     * spawner's params array and link back to the spawner through target. updateAiState moves player2
     * between paired objects in a fixed sequence of actions, and applyDamage ignores hits while that
     * sequence runs.
     */


    /**
     * Sets the same animation and bit 29 that updateWalker sets on every call, and adds state 11,
     * which updateFacing also falls back to.
     */
    private void beginDeath() {
        this.setAnimation(15);
        this.flags |= 536870912;
        this.state = 11;
    }

    /**
     * Climbing step for one call. Up moves half a tile while the tile three rows above the feet is
     * climbable. Down moves half a tile, or a whole tile once down has been held four calls in a
     * row. Running out of climbable tiles hands over to state 20, 1 or 4, depending on what lies
     * beyond. Horizontal inputs are read only when neither up nor down is held.
     */
    private void updateWalker() {
        boolean upHeld = (GameCanvas.buttonsPressed & 1028) != 0;
        boolean downHeld = (GameCanvas.buttonsPressed & 2304) != 0;
        boolean actionActive = (GameCanvas.inputMask & 4114) != 0;
        boolean specialActive = (GameCanvas.inputMask & 8264) != 0;
        boolean specialActive2 = (GameCanvas.inputMask & 32768) != 0;
        // Hold counter: on the fourth consecutive call with down held, params[21] reaches 4 and
        // switches descent to whole-tile steps. Any call without down resets it.
        if (!downHeld) {
            this.params[21] = 0;
        } else {
            ++this.params[21];
        }
        // Reasserted on every call, so the climbing animation and bit 29 stay set until a branch
        // below clears bit 29.
        this.setAnimation(15);
        this.flags |= 536870912;
        if (upHeld) {
            // A support tile three rows up still advances the animation but gives no upward move,
            // so the actor stays beneath it.
            if (Actor.isFourKind(Actor.getTile(this.posX >> 12, (this.posY >> 12) - 3)) || Actor.isGroundKind(Actor.getTile(this.posX >> 12, (this.posY >> 12) - 3))) {
                ++this.frameIndex;
                if (this.frameIndex >= this.sprite.indices[this.action]) {
                    this.frameIndex = 0;
                }
                if (Actor.isFourKind(Actor.getTile(this.posX >> 12, (this.posY >> 12) - 3))) {
                    this.posY -= 2048;
                }
            } else {
                // Nothing to climb above: this resets the hold counter, timer and bit 17. It hands
                // over to setState(20, 1) only when a support tile lies beside the actor two rows
                // up.
                this.params[21] = 0;
                this.delay2 = 0;
                this.flags &= -131073;
                if (Actor.isGroundKind(Actor.getTile((this.posX >> 12) - 1, (this.posY >> 12) - 2)) || Actor.isGroundKind(Actor.getTile((this.posX >> 12) + 1, (this.posY >> 12) - 2))) {
                    this.setState(20, 1);
                    this.flags &= -536870913;
                }
            }
        } else if (downHeld) {
            if (Actor.isFourKind(Actor.getTile(this.posX >> 12, (this.posY >> 12) + 1))) {
                this.checkStomp(false);
                if (this.params[21] >= 4) {
                    this.frameIndex = 0;
                    if (Actor.isFourKind(Actor.getTile(this.posX >> 12, (this.posY >> 12) + 1))) {
                        this.posY += 4096;
                    }
                } else {
                    // On a slow descent the frames run backwards, wrapping from 0 to the last
                    // frame of the action.
                    --this.frameIndex;
                    if (this.frameIndex < 0) {
                        this.frameIndex = this.sprite.indices[this.action] - 1;
                    }
                    if (Actor.isFourKind(Actor.getTile(this.posX >> 12, (this.posY >> 12) + 1))) {
                        this.posY += 2048;
                    }
                }
            } else {
                this.params[21] = 0;
                // Support directly below ends the climb in state 1. Otherwise the actor drops into
                // state 4.
                if (Actor.isGroundKind(Actor.getTile(this.posX >> 12, (this.posY >> 12) + 1))) {
                    this.state = 1;
                    this.flags &= -536870913;
                    this.flags &= -131073;
                    this.delay2 = 0;
                    Actor.resetPlayerAction();
                } else {
                    this.flags &= -536870913;
                    this.state = 4;
                    // The mask is the complement of 33685504, so this clears bits 25 and 17.
                    this.flags &= -33685505;
                    this.params[4] = 0;
                    // Snaps to the top of the next tile row down: posY 10000 gives (10000 & -4096)
                    // + 4096 = 8192 + 4096 = 12288.
                    this.posY = (this.posY & -4096) + 4096;
                }
            }
        } else if (actionActive) {
            // These masks are wider than the two bits updateFacing reads. Mask 32768 leaves the
            // choice to pickMoveDirection.
            this.tryTurnLeft();
        } else if (specialActive) {
            this.tryTurnRight();
        } else if (specialActive2) {
            this.pickMoveDirection();
        }
    }

    // Counts the free tiles beside x in the given direction up to the first solid one
    private static int countTilesToWall(int x, int y, int direction) {
        // Direction 0 scans toward higher x and any other value toward lower x. The neighbour is
        // tested first, so a solid neighbour returns 0. With the first two neighbours free and the
        // third solid, the result is 2.
        int xStep;
        int tileX = x >> 12;
        int tileY = y >> 12;
        int dx = direction == 0 ? 1 : -1;
        for (xStep = 0; !Actor.isWallKind(Actor.getTile(tileX + dx + xStep * dx, tileY)); ++xStep) {
        }
        return xStep;
    }

    /**
     * Starts a sideways move toward lower x. It needs columns bx-3 and bx-2, rows one to four
     * above the feet, to hold no blocked tile, and at least two free tiles before a wall. On
     * success it sets bit 0, enters state 9 with state2 1 and params[22] 1, saves the starting
     * posY in params[3] and zeroes timer. On failure nothing changes.
     */
    private void tryTurnLeft() {
        // Adding half a tile rounds to the nearest column: posX 6144 (1.5 tiles) gives (6144 +
        // 2048) >> 12 = 2.
        int bx = this.posX + 2048 >> 12;
        int by = this.posY >> 12;
        if (!(Actor.isWallKind(Actor.getTile(bx - 3, by - 4)) || Actor.isWallKind(Actor.getTile(bx - 2, by - 4)) || Actor.isWallKind(Actor.getTile(bx - 3, by - 3)) || Actor.isWallKind(Actor.getTile(bx - 2, by - 3)) || Actor.isWallKind(Actor.getTile(bx - 3, by - 2)) || Actor.isWallKind(Actor.getTile(bx - 2, by - 2)) || Actor.isWallKind(Actor.getTile(bx - 3, by - 1)) || Actor.isWallKind(Actor.getTile(bx - 2, by - 1)))) {
            int distance = Actor.countTilesToWall(this.posX, this.posY, 1);
            // A wall at distance 0 or 1 leaves too little room, so the move is refused.
            if (distance > 1) {
                this.flags |= 1;
                this.state = 9;
                this.params[22] = 1;
                this.state2 = 1;
                this.flags &= -536870913;
                this.params[3] = this.posY;
                this.delay2 = 0;
            }
        }
    }

    /**
     * Mirror of tryTurnLeft toward higher x. It checks columns bx and bx+1, scans with direction
     * 0, and clears bit 0 instead of setting it.
     */
    private void tryTurnRight() {
        int bx = this.posX + 2048 >> 12;
        int by = this.posY >> 12;
        if (!(Actor.isWallKind(Actor.getTile(bx, by - 4)) || Actor.isWallKind(Actor.getTile(bx + 1, by - 4)) || Actor.isWallKind(Actor.getTile(bx, by - 3)) || Actor.isWallKind(Actor.getTile(bx + 1, by - 3)) || Actor.isWallKind(Actor.getTile(bx, by - 2)) || Actor.isWallKind(Actor.getTile(bx + 1, by - 2)) || Actor.isWallKind(Actor.getTile(bx, by - 1)) || Actor.isWallKind(Actor.getTile(bx + 1, by - 1)))) {
            int distance = Actor.countTilesToWall(this.posX, this.posY, 0);
            if (distance > 1) {
                this.flags &= -2;
                this.state = 9;
                this.params[22] = 1;
                this.state2 = 1;
                this.flags &= -536870913;
                this.params[3] = this.posY;
                this.delay2 = 0;
            }
        }
    }

    /**
     * Narrower input handler than updateWalker: only inputMask bits 2 and 8 start a sideways move.
     * Up or down returns to state 11 without touching bit 29. Once timer is zero or below, the
     * actor also returns to state 11 and sets bit 29.
     */
    private void updateFacing() {
        boolean actionActive = (GameCanvas.inputMask & 2) != 0;
        boolean specialActive = (GameCanvas.inputMask & 8) != 0;
        boolean upHeld = (GameCanvas.buttonsPressed & 1028) != 0;
        boolean downHeld = (GameCanvas.buttonsPressed & 2304) != 0;
        if (actionActive) {
            this.tryTurnLeft();
        } else if (specialActive) {
            this.tryTurnRight();
        } else if (upHeld) {
            this.state = 11;
        } else if (downHeld) {
            this.state = 11;
        } else if (this.delay2 <= 0) {
            this.state = 11;
            this.flags |= 536870912;
        }
    }

    /**
     * When updateFalling(false) reports true, falling owns this call and nothing else changes.
     * Otherwise params[64], written by applyDamage, picks the pose: 1 gives animation 66, anything
     * else gives 32.
     */
    private void updateIdle() {
        if (this.updateFalling(false)) {
            return;
        }
        this.flags &= -536870913;
        if (this.params[64] == 1) {
            this.setAnimation(66);
        } else if (this.params[64] == 2) {
            this.setAnimation(32);
        } else {
            this.setAnimation(32);
        }
    }

    /**
     * Applies one hit. A set bit 17 absorbs the hit without touching health. Otherwise a cooldown,
     * the player2 sequence and several states and actions reject it. A survivor spawns effect 2
     * and may flinch. A hit that brings health to zero or below picks a knock-down through
     * setActionState(50, 2, ...), records the side in params[64] and spawns effect 1. Type 31
     * never starts the cooldown and never flinches.
     */
    public final void takeDamage(int damage, int hitDir, int type) {
        // Absorbing mode: the first two hits only play animation 36 and raise params[85]. On the
        // third, params[85] is already 2, so the XOR clears bit 17 and setState(75, 1) follows.
        if ((this.flags & 131072) != 0) {
            if (this.params[85] >= 2) {
                this.flags ^= 131072;
                this.setState(75, 1);
                return;
            }
            this.setAnimation(36);
            ++this.params[85];
            return;
        }
        if (this.params[56] > 0) {
            return;
        }
        // The 12-call cooldown is armed before the remaining rejections, so even a hit dropped
        // below blocks later hits while params[56] stays above zero.
        if (type != 31) {
            this.params[56] = 12;
        }
        if (Actor.isPlayerBusy()) {
            return;
        }
        this.flags &= -536870913;
        if (this.waitTimer <= 0) {
            return;
        }
        if (this.state == 2) {
            return;
        }
        if (this.action == 17) {
            return;
        }
        // With params[25] at zero, the pause flag or boss mode blocks all damage.
        if (this.params[25] == 0 && (Actor.paused || GameCanvas.bossMode)) {
            return;
        }
        this.waitTimer -= damage;
        GameCanvas.dirtyFlags |= 1;
        // Only positive damage sets the upper 16 bits of focusIndex and zeroes clearSlots. Zero or
        // negative damage still changes health and dirtyFlags.
        if (damage > 0) {
            GameCanvas.focusIndex |= -65536;
            GameCanvas.clearSlots = 0;
        }
        if (this.params[78] == 1) {
            this.rememberPosition();
        }
        if (this.waitTimer <= 0) {
            this.params[64] = 0;
        } else {
            this.spawnEffect(2);
            if (type == 31) {
                return;
            }
            // In state 11 a surviving hit switches to action 39 and keeps state 11 instead of
            // flinching.
            if (this.state == 11) {
                this.flags |= 65536;
                this.setActionState(39, 11, true);
                return;
            }
            if (this.isHittable() || type == 25 && this.state != 9 && this.state != 6) {
                this.flags |= 32768;
                if ((this.flags & 131072) == 0) {
                    // Animation 34 plays when hitDir 1 meets a clear bit 0, or hitDir 0 meets a
                    // set bit 0. Any other pairing, including hitDir values above 1, plays 228.
                    if (hitDir == 1 && (this.flags & 1) == 0 || hitDir == 0 && (this.flags & 1) == 1) {
                        this.setAnimation(34);
                    } else {
                        this.setAnimation(228);
                    }
                } else {
                    this.setAnimation(36);
                }
                this.state = 1;
            }
            return;
        }
        // States 3 and 4 keep their own handling even at zero health. Health has already been
        // reduced by this point.
        if (this.state == 3 || this.state == 4) {
            return;
        }
        if (this.state == 11) {
            this.flags |= 65536;
            this.setActionState(50, 2, true);
        } else if (hitDir != 0) {
            if ((this.flags & 1) == 0) {
                this.setActionState(50, 2, false);
                this.params[64] = 0;
            } else {
                this.setActionState(50, 2, false);
                this.params[64] = 2;
            }
        } else if ((this.flags & 1) != 0) {
            this.setActionState(50, 2, false);
            this.params[64] = 0;
        } else {
            this.setActionState(50, 2, false);
            this.params[64] = 2;
        }
        // Clearing the cooldown here means the next hit on the knocked-down actor passes the
        // params[56] check.
        this.params[56] = 0;
        this.spawnEffect(1);
    }

    /**
     * Moves player2 2304 units toward lower x when direction is non-zero, or toward higher x when
     * it is zero. It then tests the next column on, one row above the feet. A solid tile there
     * restores posX and returns false. Example: posX 8192 with direction 0 becomes 10496, column
     * 2, and column 3 is tested.
     */
    private static boolean tryShiftPlayer(int direction) {
        int tempX = Actor.player2.posX;
        if (direction != 0) {
            Actor.player2.posX -= 2304;
        } else {
            Actor.player2.posX += 2304;
        }
        int tileX = Actor.player2.posX >> 12;
        int tileY = Actor.player2.posY >> 12;
        tileX = direction != 0 ? --tileX : ++tileX;
        if (Actor.isWallKind(Actor.getTile(tileX, tileY - 1))) {
            Actor.player2.posX = tempX;
            return false;
        }
        return true;
    }

    /**
     * True only outside states 11, 34 and 4 and when action is none of the listed values.
     * applyDamage uses it to decide whether a survivor flinches. Actions 54 to 56 are the ones
     * updateAiState gives player2.
     */
    private boolean isHittable() {
        return this.state != 11 && this.action != 63 && this.action != 46 && this.action != 54 && this.action != 55 && this.action != 56 && this.state != 34 && this.action != 17 && this.action != 21 && this.action != 15 && this.action != 20 && this.action != 18 && this.action != 18 && this.action != 50 && this.action != 65 && this.action != 50 && this.action != 50 && this.state != 4 && this.action != 82 && this.action != 12 && this.action != 83 && this.action != 84;
    }

    /**
     * Picks the nearest qualifying doorObjects entry on each side of player2. An entry qualifies
     * when params[5] is 2, hasFlag(4) holds, it is in state 1, findFreeSpot for it is not
     * obstructed, and its posY lies between 15360 units (3.75 tiles) above player2's posY and that
     * posY.
     */
    private static void findNearbyActors() {
        blockSprite = null;
        rightNeighbor = null;
        Actor bestLeft = null;
        Actor bestRight = null;
        for (int i = 0; i < GameCanvas.spawnGroup9Size; ++i) {
            Actor door = GameCanvas.actorGroupJ[i];
            if (door.params[5] != 2 || !door.hasFlag(4) || door.state != 1 || Actor.isEmpty(Actor.findFreeSpot(door, Actor.player2, Actor.player2.posY - 15360, Actor.player2.posY)) || door.posY < Actor.player2.posY - 15360 || door.posY > Actor.player2.posY) continue;
            // The left side keeps the greatest posX and the right side the least. An entry at
            // player2's exact x goes to the right side, and on ties the first one found is kept.
            if (Actor.player2.posX > door.posX) {
                if (blockSprite == null || blockSprite.posX < door.posX) {
                    blockSprite = door;
                }
                continue;
            }
            if (rightNeighbor != null && rightNeighbor.posX <= door.posX) continue;
            rightNeighbor = door;
        }
        // With bit 0 set the results swap. rightNeighbor then always holds the entry on the side
        // bit 0 points to (lower x when set, higher x when clear), and blockSprite holds the one
        // opposite.
        if ((Actor.player2.flags & 1) != 0) {
            Actor temp = blockSprite;
            blockSprite = rightNeighbor;
            rightNeighbor = temp;
        }
    }

    private static void findNearestTarget(boolean ignoreEnemies) {
        // The same search, with flag 4 required.
        Actor.findNearestTargets(ignoreEnemies, 4);
    }

    /**
     * Same side-by-side choice as findNearbyActors, over the first activeCount2 entries of
     * GameCanvas.effects. A candidate needs the flag, positive health, bit 23 clear and a state
     * other than 2, 3 or 8. It must also lie within 4096 units (one tile) of player2 vertically
     * when ignoreEnemies is true, or 12288 (three tiles) otherwise.
     */
    private static void findNearestTargets(boolean ignoreEnemies, int flag) {
        altTarget = null;
        bossSprite = null;
        for (int i = 0; i < GameCanvas.effectCount; ++i) {
            Actor actor = GameCanvas.effects[i];
            if ((actor.flags & 8388608) != 0 || actor.state == 3 || actor.state == 8 || actor.state == 2 || (actor.flags & 1073741824) == 0 && !actor.hasFlag(flag) || !actor.hasFlag(flag) || actor.waitTimer <= 0 || ignoreEnemies && GameCanvas.abs(Actor.player2.posY - actor.posY) > 4096 || !ignoreEnemies && GameCanvas.abs(Actor.player2.posY - actor.posY) > 12288) continue;
            if (Actor.player2.posX > actor.posX) {
                if (altTarget == null || altTarget.posX < actor.posX) {
                    altTarget = actor;
                }
                continue;
            }
            if (bossSprite != null && bossSprite.posX <= actor.posX) continue;
            bossSprite = actor;
        }
        int sx = Actor.player2.posX >> 12;
        int sy = Actor.player2.posY >> 12;
        // With ignoreEnemies, a solid tile two rows above player2's feet, anywhere between the
        // target's column and player2's, drops that target. This runs before the swap, so left and
        // right are still geometric.
        if (ignoreEnemies && altTarget != null) {
            int ex = altTarget.posX >> 12;
            for (int x = ex; x < sx; ++x) {
                if (!Actor.isWallKind(Actor.getTile(x, sy - 2))) continue;
                altTarget = null;
                break;
            }
        }
        if (ignoreEnemies && bossSprite != null) {
            int ex = bossSprite.posX >> 12;
            for (int x = sx; x < ex; ++x) {
                if (!Actor.isWallKind(Actor.getTile(x, sy - 2))) continue;
                bossSprite = null;
                break;
            }
        }
        // Same swap as findNearbyActors. When ignoreEnemies is false, the flag is then checked
        // again on the swapped results.
        if ((Actor.player2.flags & 1) != 0) {
            Actor actor = altTarget;
            altTarget = bossSprite;
            bossSprite = actor;
        }
        if (!ignoreEnemies && altTarget != null && !altTarget.hasFlag(flag)) {
            altTarget = null;
        }
        if (!ignoreEnemies && bossSprite != null && !bossSprite.hasFlag(flag)) {
            bossSprite = null;
        }
    }

    private static boolean isPlayerBusy() {
        // Covers the actions and state updateAiState gives player2 while moving it. applyDamage
        // drops every hit during them, whichever actor is hit.
        return Actor.player2.action == 54 || Actor.player2.action == 55 || Actor.player2.action == 56 || Actor.player2.state == 34;
    }

    /**
     * Takes 1/16-tile coordinates (x >> 4 is the column) and steps from the start column to the
     * first non-solid tile. It steps toward higher x when this actor's bit 0 is set and toward
     * lower x otherwise, returning the column in the same units. Unless player2 has bit 17 set, a
     * solid start tile first moves the test up one row. Example: x 40 is column 2; with column 2
     * solid, column 3 free and bit 0 set, the result is 48.
     */
    private int findClearX(int x, int y) {
        int tx = x >> 4;
        int ty = y >> 4;
        if ((this.flags & 1) != 0) {
            if ((Actor.player2.flags & 131072) == 0 && Actor.isWallKind(Actor.getTile(tx, ty))) {
                --ty;
            }
            while (Actor.isWallKind(Actor.getTile(tx, ty))) {
                // The edge test comes before each step, so a solid tile at column mapWidth (or at
                // column 0 going left) returns -1 instead of stepping past.
                if (tx >= GameCanvas.FrameSizeX) {
                    return -1;
                }
                ++tx;
            }
            return tx << 4;
        }
        if ((Actor.player2.flags & 131072) == 0 && Actor.isWallKind(Actor.getTile(tx, ty))) {
            --ty;
        }
        while (Actor.isWallKind(Actor.getTile(tx, ty))) {
            if (tx <= 0) {
                return -1;
            }
            --tx;
        }
        return tx << 4;
    }

    /**
     * Only index 8 has an effect: it subtracts deduction from player2.params[35]. A value of 1 in
     * dataBuffer[10] turns all penalties off.
     */
    private static void applyPenalty(int index, int deduction) {
        if (GameCanvas.flags2[10] == 1) {
            return;
        }
        if (index == 8) {
            Actor.player2.params[35] -= deduction;
        }
    }

    public static boolean isPlayingState() {
        return GameCanvas.levelIndex == 1 || GameCanvas.levelIndex == 3 || GameCanvas.levelIndex == 5 || GameCanvas.levelIndex == 7;
    }

    /**
     * Spawner step. In state 3 it spawns when there is no child or the last child is in state 2.
     * In state 1 it waits. health holds the spawns left and drops by one per spawn. params[12],
     * once copied from params[11], counts calls in state 1 and zeroes health when it reaches 1.
     */
    private void trySpawnChild() {
        if (this.state == 3) {
            if (this.waitTimer > 0 && (this.target == null || this.target.state == 2)) {
                this.awardBonus();
                if (this.target != null && this.target.state == 2) {
                    this.target.deactivate();
                }
                this.setState(19, 1);
                // timer reads params[10] before it is overwritten with -1, so a value of 2045
                // gives a timer of 45.
                this.delay2 = this.params[10] % 1000;
                // Bit 0 of params[4] picks params[1] or params[0] as the child's x. The y comes
                // from this actor.
                if ((this.params[4] & 1) != 0) {
                    this.params[10] = -1;
                    this.target = new Actor(19211, Actor.getEnemySpriteId(this.params[5]), this.params[1], this.posY >> 8, this.params);
                } else {
                    this.params[10] = -1;
                    this.target = new Actor(19211, Actor.getEnemySpriteId(this.params[5]), this.params[0], this.posY >> 8, this.params);
                }
                this.target.target = this;
                this.target.delay2 = 6;
                if (this.params[12] == 0 && this.params[11] > 0) {
                    this.params[12] = this.params[11];
                }
                --this.waitTimer;
            }
        } else if (this.state == 1) {
            this.setAnimation(7);
            if (this.waitTimer > 0) {
                // Going back to state 3 needs timer below zero and health below params[9], as well
                // as a free child slot.
                if (this.delay2 < 0 && this.waitTimer < this.params[9] && (this.target == null || this.target.state == 2)) {
                    this.awardBonus();
                    this.setState(18, 3);
                }
                if (this.params[12] > 1) {
                    --this.params[12];
                } else if (this.params[12] == 1) {
                    this.waitTimer = 0;
                }
            }
        }
    }

    /**
     * Variant that spawns at the spawner's own position. The child is put in state 8, given this
     * posY and snapped to the ground. The state 1 path sets state 3 directly instead of calling
     * setState.
     */
    private void trySpawnHelper() {
        if (this.state == 3) {
            if (this.waitTimer > 0 && (this.target == null || this.target.state == 2)) {
                if (this.target != null && this.target.state == 2) {
                    this.target.deactivate();
                }
                this.state = 1;
                this.delay2 = this.params[10] % 1000;
                // params[5] is saved before the constructor receives the shared array and written
                // back afterwards, so it has the same value after construction.
                int typeParam = this.params[5];
                if ((this.params[4] & 1) == 0) {
                    this.params[10] = -1;
                    this.target = new Actor(19211, Actor.getEnemySpriteId(this.params[5]), this.posX >> 8, this.posY >> 8, this.params);
                } else {
                    this.params[10] = -1;
                    this.target = new Actor(19211, Actor.getEnemySpriteId(this.params[5]), this.posX >> 8, this.posY >> 8, this.params);
                }
                this.params[5] = typeParam;
                this.target.target = this;
                this.target.state = 8;
                this.target.posY = this.posY;
                this.target.snapToGround();
                this.target.params[13] = 66560;
                this.target.params[17] = 0;
                this.target.params[16] = 12 + this.params[6];
                --this.waitTimer;
            }
        } else if (this.state == 1 && this.waitTimer > 0 && this.delay2 < 0 && this.waitTimer < this.params[9] && (this.target == null || this.target.state == 2)) {
            this.awardBonus();
            this.state = 3;
        }
    }

    /**
     * For actors with flag 4, moves hoverIndex from 0–5 into 6–11. A value already at 6 or above
     * is left alone, so repeated awards add nothing until hoverIndex drops below 6.
     */
    private void awardBonus() {
        if (this.hasFlag(4)) {
            if (GameCanvas.hoverIndex >= 0 && GameCanvas.hoverIndex < 6) {
                GameCanvas.hoverIndex += 6;
            }
        }
    }

    /**
     * Two-sided spawner. In state 1 it waits for player2 to touch an enlarged box. In state 3 the
     * countdown in params[10] releases one spawn per side each time it reaches zero. params[14]
     * and params[15] hold the counts left, and params[16] and params[17] hold the types. When both
     * counts are spent, the spawner is marked for removal.
     */
    private void updateSpawnerSpawns() {
        int cx;
        Actor spawned;
        if (this.state == 3) {
            if (this.params[10] <= 0) {
                if (this.params[14] > 0) {
                    this.params[5] = this.params[16];
                    // Unary minus binds before the shift, so cx is (-player.posX) >> 8. A
                    // player.posX of -25600 gives cx 100, the left spawn x.
                    cx = -Actor.player.posX >> 8;
                    // Division happens before multiplication: params[0] 110 gives 110 / 22 * 16 =
                    // 80. Since 80 < 100, an actor spawns at x 100. If lx is not less than cx, the
                    // count is spent without spawning.
                    int lx = this.params[0] / 22 * 16;
                    if (lx < cx - 0) {
                        this.params[4] = 0;
                        this.params[10] = -1;
                        spawned = new Actor(19211, Actor.getEnemySpriteId(this.params[5]), cx - 0, this.posY >> 8, this.params);
                        spawned.target = this;
                        --this.params[14];
                        // Slots 44 and 45 of player2 count the actual spawns on the left and
                        // right.
                        Actor.player2.params[44]++;
                        if (this.params[20] == 1) {
                            this.awardBonus();
                        }
                    } else {
                        --this.params[14];
                        if (this.params[20] == 1) {
                            this.awardBonus();
                        }
                    }
                }
                if (this.params[15] > 0) {
                    this.params[5] = this.params[17];
                    cx = -Actor.player.posX >> 8;
                    int rx = this.params[1] / 22 * 16;
                    // The right edge is cx + 320, and the same spend-without-spawning rule
                    // applies.
                    if (rx > cx + 320 + 0) {
                        this.params[4] = 1;
                        this.params[10] = -1;
                        spawned = new Actor(19211, Actor.getEnemySpriteId(this.params[5]), cx + 320 + 0, this.posY >> 8, this.params);
                        spawned.target = this;
                        --this.params[15];
                        Actor.player2.params[45]++;
                        if (this.params[20] == 1) {
                            this.awardBonus();
                        }
                    } else {
                        --this.params[15];
                        if (this.params[20] == 1) {
                            this.awardBonus();
                        }
                    }
                }
                if (this.params[14] <= 0 && this.params[15] <= 0) {
                    GameCanvas.markObjectRemoved(this);
                }
                // The reload runs before the decrement below in the same call, so a params[8] of 5
                // puts spawns five calls apart.
                this.params[10] = this.params[8] % 1000;
            }
            if (this.params[10] > 0) {
                --this.params[10];
            }
        } else if (this.state == 1) {
            int[] box = this.getBounds();
            // Element 1 of the spawner's box is replaced with a value two tiles (8192) above posY
            // before the test against player2.
            box[1] = this.posY - 8192;
            if (Actor.intersects(box, Actor.player2.getBounds())) {
                // animFrame receives the total spawns remaining on both sides.
                GameCanvas.animFrame = this.params[14] + this.params[15];
                this.state = 3;
                // Zeroing the countdown makes the first spawns happen on the next call.
                this.params[10] = 0;
                if (this.waitTimer > 0 && this.params[20] == 1) {
                    GameCanvas.handleCommand(248, 10);
                }
                if (this.params[21] == 0) {
                    return;
                }
                // params[21] values 1, 2 and 3 raise bubbleY, bubbleX or bubbleAlpha respectively.
                // Other values raise none.
                if (this.params[21] == 1) {
                    GameCanvas.bubbleY = 1;
                } else if (this.params[21] == 2) {
                    GameCanvas.bubbleX = 1;
                } else if (this.params[21] == 3) {
                    GameCanvas.bubbleAlpha = 1;
                }
            }
        }
    }

    /**
     * Type 7 maps to 67, types 9, 10 and 13 to 68, and types 11 and 12 to 69. Any other type
     * prints a message and falls back to 67.
     */
    private static int getEnemySpriteId(int enemyType) {
        if (enemyType == 7) {
            return 67;
        }
        if (enemyType != 9 && enemyType != 10 && enemyType != 13) {
            if (enemyType == 11 || enemyType == 12) {
                return 69;
            }
            System.out.println("getEnemySpriteId ERROR! ***************** UNKOWN TYPE OF ENEMY ********************** - using THUG");
            return 67;
        }
        return 68;
    }

    /**
     * Paired objects that move player2 between them. State 0 tracks nearness. State 1 runs player2
     * through action 54 then 55 in state 34 while this plays action 3, then moves player2 onto
     * each button object whose groupId equals params[0] and puts that object in state 2. State 2
     * plays action 2, gives player2 action 56 and returns to state 0, or to state 3 when params[0]
     * is 0.
     */
    private void updateAiState() {
        if (this.state == 0) {
            this.facing = 1;
            this.setAnimation(4);
            // Within 6144 units (1.5 tiles), this actor writes its groupId into player2.params[46]
            // and raises params[7]. Out of range it lowers params[7] only if the stored groupId is
            // its own, so one actor leaving range cannot cancel another's.
            if (this.resolvePush(Actor.player2, 6144)) {
                Actor.player2.params[46] = this.groupId;
                Actor.player2.params[7] = 1;
            } else if (Actor.player2.params[46] == this.groupId) {
                Actor.player2.params[7] = 0;
            }
        } else if (this.state == 1) {
            if (this.action == 3 || Actor.player2.action == 54 || Actor.player2.action == 55) {
                if (Actor.player2.action == 54 && Actor.player2.isAnimationEnd()) {
                    Actor.player2.setState(55, 34);
                } else if (Actor.player2.action == 55 && Actor.player2.isAnimationEnd()) {
                    this.setAnimation(3);
                    this.facing = 2;
                }
            } else {
                // On entry, player2's bit 0 is forced on, action 54 starts in state 34 and input
                // lock 26 is applied.
                if ((Actor.player2.flags & 1) == 0) {
                    Actor.player2.flags |= 1;
                }
                Actor.player2.setState(54, 34);
                GameCanvas.setInputLock(26);
            }
            // Any player2 found at action 0 is moved straight to action 55 in state 1.
            if (Actor.player2.action == 0) {
                Actor.player2.setState(55, 1);
            }
            if (this.action == 3 && this.isAnimationEnd()) {
                int npcId = 0;
                // The loop does not stop at the first match, so with several matching buttons
                // player2 ends up at the last one.
                while (npcId < GameCanvas.spawnGroup14Size) {
                    Actor npc = GameCanvas.actorGroupO[npcId];
                    if (npc.groupId == this.params[0]) {
                        npc.setAnimation(5);
                        npc.state = 2;
                        Actor.player2.posX = npc.posX;
                        Actor.player2.posY = npc.posY;
                        GameCanvas.syncCamera();
                        Actor.player2.params[7] = 0;
                        GameCanvas.bubbleMode = 2;
                        this.state = 0;
                    }
                    ++npcId;
                }
            }
            // Frame 3 of action 3 sets bubbleMode 1 before the end of the action sets it to 2.
            if (this.action == 3 && !this.isAnimationEnd() && this.frameIndex == 3) {
                GameCanvas.bubbleMode = 1;
            }
        } else if (this.state == 2) {
            if (Actor.player2.action == 0 || Actor.player2.action == 55) {
                Actor.player2.setState(55, 1);
            }
            this.facing = 2;
            this.setAnimation(2);
            if (this.action == 2 && this.isAnimationEnd() && Actor.player2.action != 56) {
                this.facing = 1;
                if (this.params[0] != 0) {
                    this.state = 0;
                } else {
                    this.state = 3;
                    this.setAnimation(3);
                }
                // Clears player2's bit 0, undoing the bit state 1 forced on, before action 56
                // starts.
                if ((Actor.player2.flags & 1) != 0) {
                    Actor.player2.flags &= -2;
                }
                Actor.player2.setState(56, 1);
            }
        } else if (this.state == 3 && this.action == 3 && this.isAnimationEnd()) {
            this.setAnimation(5);
        }
    }

    /**
     * Creates head at offset (ox, oy2) in constructor units with params {-1, 0, oy}. It does this
     * only while head is null, so repeated calls keep a single one.
     */
    private void spawnShadow(int oy, int ox, int oy2) {
        if (this.head == null) {
            int[] params = {-1, 0, oy};
            this.head = new Actor(86, 6, (this.posX >> 8) + ox, (this.posY >> 8) + oy2, params);
            this.head.state = 0;
        }
    }

    /**
     * Puts head in state 1 and marks it removed, then drops the reference so spawnShadow can
     * create a new one.
     */
    private void removeShadow() {
        if (this.head != null) {
            this.head.state = 1;
            GameCanvas.markObjectRemoved(this.head);
            this.head = null;
        }
    }

    /**
     * Holds the state of one game object and runs its type-specific per-frame behaviours: falling and
     * ledge stepping, switch and trigger zones, carried and thrown objects, dying and dropping
     * objects, breakable objects and a shot that follows player2. Each behaviour is a state machine
     * keyed on state, with its settings and counters kept in params, and most tests compare a
     * getBounds() box against player2 or against entries of GameCanvas.actors and GameCanvas.effects.
     * Positions are fixed point: a shift right by 12 gives a tile index and a shift right by 8 gives
     * the units the constructor takes. Results go out through GameCanvas calls (commands, sounds,
     * counters, removal) and through new Actor instances, which spawnShot and spawnLinked also hand to
     * registerActor.
     */

    /**
     * One-shot flag read by spawnShot: the next shot uses animation 1 and the flag is cleared.
     */
    public static boolean isBoss;
    public static int[] framePosData;
    public static boolean skipAnimUpdate;

    /**
     * Probes the two tiles under the actor and either steps it one tile sideways, snaps it onto
     * the ground or lets it fall; returns true while it keeps falling, false once it has landed or
     * posY has dropped below the negated player.posY.
     */
    private boolean turnAtWall() {
        // Adding one tile (4096 units) before the shift makes the two probes look at the column of
        // posX+4096 and the column to its left.
        int tileX = (posX + 4096) >> 12;
        int tileY = posY >> 12;

        boolean standingOnRight = isWallKind(getTile(tileX, tileY + 1));
        boolean standingOnLeft = isWallKind(getTile(tileX - 1, tileY + 1));

        if (standingOnRight && !standingOnLeft) {
            posX -= 4096;
            int i = params[2];
            // Fall step: the speed in params[2] plus 256, after which the speed grows by 512 up to
            // 2048; from 0 the steps are 256, 768, 1280, 1792 and then 2304 every frame.
            posY = i + posY + 256;
            int nextVal = i + 512;
            if (nextVal > 2048) nextVal = 2048;
            params[2] = nextVal;
            if (posY < -player.posY) {
                return false;
            }
            return true;
        }
        if (!standingOnRight && standingOnLeft) {
            posX += 4096;
            int i = params[2];
            posY = i + posY + 256;
            int nextVal = i + 512;
            if (nextVal > 2048) nextVal = 2048;
            params[2] = nextVal;
            if (posY < -player.posY) {
                return false;
            }
            return true;
        }
        // Both tiles solid: posY snaps to the top of row tileY+1; type 65 goes through its
        // params[5] switch but lands on the same snap.
        if (standingOnRight || standingOnLeft) {
            switch (typeId) {
                case 65:
                    switch (params[5]) {
                        case 0:
                            posY = (tileY << 12) + 4096;
                            return false;
                        case 1:
                            posY = (tileY << 12) + 4096;
                            return false;
                    }
                    return false;
            }
            posY = (tileY << 12) + 4096;
            return false;
        }
        // Neither tile solid: drop a full tile plus the normal fall step.
        posY += 4096;
        int i = params[2];
        posY = i + posY + 256;
        int nextVal = i + 512;
        if (nextVal > 2048) nextVal = 2048;
        params[2] = nextVal;
        if (posY < -player.posY) {
            return false;
        }
        return true;
    }

    /**
     * Switch update: params[5] counts up to a cap of 8, states 1 and 2 pick animation 9 or 10 when
     * params[0] is 0, and when the state-0 animation ends it plays a sound, moves to state 2 and
     * sends its configured GameCanvas commands once.
     */
    private void updateTimers() {
        if (state == 1
                && player2.target == this
                && intersects(getBounds(), player2.getBounds())
                && params[5] == -1 || params[5] >= 0) {
            params[5]++;
        }
        if (params[5] > 8) {
            params[5] = 8;
        }
        if (state == 1) {
            if (params[0] == 0) {
                setAnimation(9);
            }
        }
        else if (state == 2) {
            if (params[0] == 0) {
                setAnimation(10);
            }
        }
        else if (state == 0 && isAnimationEnd()) {
            GameCanvas.playSound(33);
            state = 2;
            // Command values above 100 are sent directly with argument 0; a params[2] from 0 to 99
            // goes through command 251 only when params[4] is positive.
            if (params[2] > 100) {
                GameCanvas.handleCommand(params[2], 0);
            } else if (params[2] < 100 && params[2] >= 0 && params[4] > 0) {
                GameCanvas.handleCommand(251, params[2]);
            }
            // With params[0] at 0 the params[1] command gets argument 1 and an optional params[9]
            // command follows with params[7] as argument; otherwise params[0] is itself the
            // argument.
            if (params[0] == 0) {
                GameCanvas.handleCommand(params[1], 1);
                if (params[9] != 0) GameCanvas.handleCommand(params[9], params[7]);
            } else {
                GameCanvas.handleCommand(params[1], params[0]);
            }
            // A params[10] command also leaves the actor in state 3 instead of 2.
            if (params[10] > 100) {
                GameCanvas.handleCommand(params[10], 0);
                state = 3;
            }
            if (params[11] > 100) {
                GameCanvas.handleCommand(params[11], 0);
            }
        }
        // Clears a pending key once: delay2 must have run out, GameCanvas.focusIndex2 must be
        // below -1 and params[8] must be 1, and resetting params[8] stops a repeat.
        if (delay2 <= 0
                && GameCanvas.focusIndex2 < -1
                && params[8] == 1) {
            GameCanvas.clearPendingKey();
            params[8] = 0;
        }
    }

    /**
     * Keeps other out of this actor's horizontal body span, posX plus or minus bodyRadius with 256
     * trimmed from each side; returns true only in the type 89 case on overlap and false
     * otherwise, including after a push.
     */
    private boolean resolvePush(Actor other, int bodyRadius) {
        if (other == null) return false;
        other.bounds = other.getBounds();
        bounds = getBounds();
        // Type 89 against type 18954 only reports overlap, treating other as a zero-width span at
        // other.posX, and moves neither actor.
        if (typeId == 89 && other.typeId == 18954) {
            if (overlaps(posX - bodyRadius + 256,
                    posX + bodyRadius - 256,
                    bounds[1], bounds[3], other.posX, other.posX,
                    other.bounds[1], other.bounds[3])) {
                return true;
            }
            return false;
        }
        // Refreshes bounds from the current animation frame and facing, then applies offsetBounds,
        // so the vertical range follows this frame.
        sprite.computeFrameBounds(bounds, action, frameIndex,
                0, 0, flags, 0, 0);
        offsetBounds();
        if (overlaps(posX - bodyRadius + 256,
                posX + bodyRadius - 256,
                bounds[1], bounds[3], other.posX,
                other.posX, other.bounds[1],
                other.bounds[3])) {
            // A type 18954 actor below this box's bottom edge that is in state 9, or while
            // isPlayerActing() is true, is left where it is.
            if (other.typeId == 18954
                    && other.posY > bounds[3]
                    && (other.state == 9 || isPlayerActing())) {
                return false;
            }
            // push the other actor out on the nearer side
            int leftEdge = posX - bodyRadius + 256;
            int rightEdge = posX + bodyRadius - 256;
            // Example: posX 10000, bodyRadius 4096, other.posX 7000: edges 6160 and 13840,
            // distances 840 and 6840, so other goes left to 5904, 256 past the trimmed edge.
            if (GameCanvas.abs(leftEdge - other.posX) < GameCanvas.abs(rightEdge - other.posX)) {
                other.posX = posX - bodyRadius;
            } else {
                other.posX = posX + bodyRadius;
            }
        }
        return false;
    }

    /**
     * Zone update: builds its box from params[2..5] as left, top, width and height and calls
     * spawnLinked on every frame player2's box meets it; state 3 turns it off.
     */
    private void updateContact() {
        if (state == 3) return;
        bounds[0] = params[2];
        bounds[1] = params[3];
        // Example: params 100, 200, 50, 30 give the box 100, 200, 150, 230.
        bounds[2] = params[4] + bounds[0];
        bounds[3] = params[5] + bounds[1];
        if (intersects(player2.getBounds(), bounds)) {
            spawnLinked();
        }
    }

    /**
     * Same params-built box as updateContact driving a toggle: params[8] records whether the
     * on-command was sent, params[9] of -1 selects command mode, and 0, 1 or 2 instead set one
     * GameCanvas bubble flag while player2 is inside.
     */
    private void updateTrigger() {
        bounds[0] = params[2];
        bounds[1] = params[3];
        bounds[2] = params[4] + bounds[0];
        bounds[3] = params[5] + bounds[1];
        if (intersects(player2.getBounds(), bounds)) {
            if (params[8] == 0 && params[9] == -1) {
                // When params[6] equals params[7] or params[7] is nonzero the params[7] command
                // fires, otherwise params[6]; all with argument 1.
                if (params[7] == params[6]) {
                    GameCanvas.handleCommand(params[7], 1);
                    params[8] = 1;
                }
                else {
                    if (params[7] != 0) {
                        GameCanvas.handleCommand(params[7], 1);
                        params[8] = 1;
                    }
                    else {
                        GameCanvas.handleCommand(params[6], 1);
                        params[8] = 1;
                    }
                }
            }
            else {
                // Bubble mode sets its flag on every frame while inside; leaving clears only the
                // flag picked by params[9].
                if (params[9] == 1) {
                    GameCanvas.bubbleY = 1;
                }
                else if (params[9] == 2) {
                    GameCanvas.bubbleX = 1;
                }
                else if (params[9] == 0) {
                    GameCanvas.bubbleAlpha = 1;
                }
            }
        }
        else if (params[9] == 1 && GameCanvas.bubbleY != 0) {
            GameCanvas.bubbleY = 0;
        }
        else if (params[9] == 2 && GameCanvas.bubbleX != 0) {
            GameCanvas.bubbleX = 0;
        }
        else if (params[9] == 0 && GameCanvas.bubbleAlpha != 0) {
            GameCanvas.bubbleAlpha = 0;
        }
        else if (params[8] == 1 && params[9] == -1) {
            // On leaving in command mode the same command choice is sent with argument 0, except
            // that a params[6] command is sent with argument 1.
            if (params[7] == params[6]) {
                GameCanvas.handleCommand(params[7], 0);
                params[8] = 0;
            }
            else {
                if (params[7] != 0) {
                    GameCanvas.handleCommand(params[7], 0);
                    params[8] = 0;
                }
                else {
                    GameCanvas.handleCommand(params[6], 1);
                    params[8] = 0;
                }
            }
        }
        // While on with distinct nonzero params[6] and params[7], each actor whose groupId equals
        // params[6] and whose state is nonzero sends the params[7] off-command and marks this
        // trigger removed; the loop does not stop at a match, so several matches repeat both
        // calls.
        if (params[8] == 1 && params[6] != 0 && params[7] != 0 && params[7] != params[6]) {
            for (int i = 0; i < GameCanvas.actorCount; ++i) {
                Actor a;
                if ((a = GameCanvas.actors[i]).groupId == params[6] && a.state != 0) {
                    GameCanvas.handleCommand(params[7], 0);
                    GameCanvas.markObjectRemoved(this);
                }
            }
        }
    }

    /**
     * Waits for the current animation to end: in state 6 the actor is reset to state 0 and
     * removed, otherwise it settles in state 4.
     */
    private void updateLanding() {
        if (isAnimationEnd()
                && state == 6) {
            state = 0;
            GameCanvas.markObjectRemoved(this);
            return;
        }
        // The state-6 test runs first, so a finished state-6 animation removes the actor instead
        // of turning it into state 4.
        if (isAnimationEnd()) {
            state = 4;
        }
    }

    /**
     * Carry-and-throw machine: state 0 hands itself to player2 when player2's position lies inside
     * its box, state 1 waits on player2's action 46, state 2 flies forward until it meets an
     * effect or a hazard tile, state 3 plays out its break animation, state 4 removes it, and
     * state 5 is a cooldown for type 160.
     */
    private void updateAttack() {
        if (state == 0) {
            // Only one at a time: player2.params[81] must be 0; it is then set to 1 and
            // player2.params[49] takes this groupId.
            if (contains(player2.posX, player2.posY, getBounds())
                    && player2.state != 9
                    && player2.params[81] == 0) {
                getBounds();
                player2.getBounds();
                player2.params[49] = groupId;
                player2.params[81] = 1;
                return;
            }
        }
        else if (state == 5) {
            setAnimation(params[4]);
            // Type 160 counts params[7] up each frame and returns to state 0 with its params[0]
            // animation; the post-increment makes the test pass when params[7] is 120 before the
            // increment, on the 121st frame.
            if (typeId == 160 && params[7]++ >= 120) {
                state = 0;
                setAnimation(params[0]);
                return;
            }
        }
        else if (state == 1) {
            // Frame 0 of player2's action 46 lets types 160 and 140 leave a new copy of themselves
            // in state 1 while they go to state 5; frame 5 launches this actor.
            if (player2.action == 46) {
                if (player2.frameIndex == 0 && typeId == 160 && params[7] != -1) {
                    state = 5;
                    params[7] = 0;
                    setAnimation(params[4]);
                    Actor a;
                    (a = new Actor(160, 14, posX >> 8, posY >> 8, new int[]{1}))
                            .state = 1;
                    return;
                }
                else if (player2.frameIndex == 0 && typeId == 140 && params[7] != -1) {
                    state = 5;
                    params[7] = 0;
                    setAnimation(params[4]);
                    prepareThrow();
                    Actor a;
                    (a = new Actor(140, 19, posX >> 8, posY >> 8, new int[]{0}))
                            .state = 1;
                    a.prepareThrow();
                    return;
                }
                else if (player2.frameIndex == 5) {
                    // Launch: takes player2's x and facing bit; the bit is only ORed in here, so
                    // an actor already facing that way keeps it, and player2's hold mark is
                    // released.
                    state = 2;
                    facing = 2;
                    setAnimation(params[2]);
                    if (player2.params[81] == 1) {
                        player2.params[81] = 0;
                    }
                    if ((player2.flags & 0x1) != 0x0) {
                        flags |= 1;
                    }
                    posX = player2.posX;
                    return;
                }
            }
        }
        else {
            if (state == 2) {
                setAnimation(params[2]);
                boolean facingLeft;
                // Probes the row above posY in the column of posX+2048, or one column left of it
                // when flags bit 0 is set.
                boolean noGroundAhead = isWallKind(getTile(((posX + 2048) >> 12) + (((facingLeft = ((flags & 1) != 0x0)) ? -1 : 0)), (posY >> 12) - 1));
                switch (typeId) {
                    case 160:
                    case 161:
                    case 159:
                        for (int j = 0; j < GameCanvas.effectCount; ++j) {
                            Actor effect;
                            // Breaks on the first type 19211 effect that is not in state 2 or 3,
                            // nor in state 0 with state2 2, and whose box meets this one; break
                            // leaves only the effect loop.
                            if ((effect = GameCanvas.effects[j]).typeId == 19211
                                    && effect.state != 2
                                    && effect.state != 3
                                    && (effect.state != 0 || effect.state2 != 2)
                                    && intersects(getBounds(), effect.getBounds())) {
                                // Type 161 turns the effect toward player2 if needed and places
                                // itself 8192 units, two tiles, from the effect on the side set by
                                // its own flags bit 0, using state 7 instead of 13.
                                int targetState = 13;
                                if (typeId == 161) {
                                    if (!effect.isAhead(player2)) {
                                        effect.flags ^= 1;
                                    }
                                    posX = effect.posX + 8192 * ((((flags & 1) != 0x0)) ? 1 : -1);
                                    targetState = 7;
                                }
                                else if (typeId == 160) {
                                    int[] args = {30, 0, 1};
                                    new Actor(8, 1, posX >> 8, posY >> 8, args);
                                }
                                setAnimation(params[3]);
                                spawnEffect(3);
                                // When effect.isAhead(player2) is true the effect gets
                                // targetState; otherwise it gets state 23 with params[39] set and
                                // sound 36.
                                if (effect.isAhead(player2)) {
                                    effect.setActionState(targetState, 2, true);
                                }
                                else {
                                    effect.params[39] = 1;
                                    effect.setActionState(23, 2, true);
                                    GameCanvas.playSound(36);
                                }
                                ++GameCanvas.currentSlot;
                                ++GameCanvas.ammoCount2;
                                state = 3;
                                break;
                            }
                        }
                        // A hazard tile ahead also breaks it; this test still runs after an effect
                        // hit, so both can fire on the same frame.
                        if (noGroundAhead) {
                            if (typeId == 160) {
                                int[] args = {30, 0, 1};
                                new Actor(8, 1, posX >> 8, posY >> 8, args);
                            }
                            setAnimation(params[3]);
                            spawnEffect(3);
                            state = 3;
                            break;
                        }
                        break;
                }
                // Moves params[5] units per frame in the facing direction, including the frame it
                // breaks.
                posX += params[5]
                        * ((facingLeft) ? -1 : 1);
                return;
            }
            if (state == 3) {
                if (isAnimationEnd()) {
                    state = 4;
                    return;
                }
            }
            else if (state == 4) {
                GameCanvas.markObjectRemoved(this);
            }
        }
    }

    /**
     * States 1 and 4 count params[0] down while chaining animation 27 into 28; at 0 it switches to
     * animation 29 in state 2, then moves down 2048 units a frame on animation 30 until a probed
     * tile is solid, and state 3 removes it.
     */
    private void updateDying() {
        switch (state) {
            case 1:
            case 4:
                if (action == 27) {
                    if (isAnimationEnd()) {
                        setAnimation(28);
                    }
                }
                --params[0];
                if (params[0] <= 0) {
                    state = 2;
                    setAnimation(29);
                    return;
                }
                break;
            case 2:
                // Animation 30 starts as soon as the action is no longer 29 or animation 29 has
                // finished.
                if (action != 29 || isAnimationEnd()) {
                    setAnimation(30);
                    posY += 2048;
                    int i;
                    // Probes two columns to the right when flags bit 0 is set and two to the left
                    // otherwise, in posY's row after the move.
                    if (isWallKind(getTile(i =
                                    (((flags & 1) != 0x0) ? ((posX >> 12) + 2)
                                            : ((posX >> 12) - 2)),
                                    (posY >> 12)))) {
                        state = 3;
                        return;
                    }
                    break;
                }
                return;
            case 3:
                // Before removal, if this actor sits in GameCanvas.particles at an index no
                // greater than player2.params[80], that counter is lowered by one.
                for (int i = 0; i < GameCanvas.particleCount; ++i) {
                    if (GameCanvas.particles[i] != this) {
                        continue;
                    }
                    if (i <= player2.params[80]) {
                        --player2.params[80];
                        break;
                    }
                    break;
                }
                GameCanvas.markObjectRemoved(this);
                break;
        }
    }

    /**
     * Drop hazard: waits until player2 is below with a horizontalOverlap of at least 10, then in
     * state 1 falls 2048 units a frame until it strikes player2 or lands on a solid tile, and in
     * state 2 removes itself once animation 1 ends.
     */
    private void updateRoll() {
        if (state == 0 || state == 3) {
            if (horizontalOverlap(player2.getBounds(), getBounds()) >= 10) {
                if (player2.posY > posY) {
                    state = 1;
                    GameCanvas.playSound(37);
                    return;
                }
            }
            // State 0 also checks a box widened by 8704 units on each side; a hit there spawns
            // effect 12 and moves to state 3, which keeps only the narrow check.
            if (state == 0) {
                // widened trigger area on both sides
                int[] b;
                (b = new int[4])[0] = bounds[0] - 8704;
                b[1] = bounds[1];
                b[2] = bounds[2] + 8704;
                b[3] = bounds[3];
                if (horizontalOverlap(player2.getBounds(), b) >= 10 && player2.posY > posY) {
                    spawnEffect(12);
                    state = 3;
                }
                return;
            }
        }
        else if (state == 1) {
            posY += 2048;
            if (horizontalOverlap(player2.getBounds(), getBounds()) >= 10
                    && verticalOverlap(player2.getBounds(), getBounds()) != 0) {
                // Calls handleCollision with 40 and a side value of 0 when this actor is left of
                // player2, 1 otherwise.
                player2.handleCollision(40, (posX < player2.posX) ? 0 : 1, 6);
                setAnimation(1);
                state = 2;
                return;
            }
            if (isWallKind(getTile(posX >> 12, (posY >> 12) + 1))) {
                setAnimation(1);
                state = 2;
                return;
            }
        }
        else if (state == 2) {
            if (action == 1 && isAnimationEnd()) {
                GameCanvas.markObjectRemoved(this);
            }
        }
    }

    /**
     * params[5] picks the variant: 0 arms on touch, plays animation 4 and blasts an area or
     * glides, while 1 breaks on contact; both spawn type 8 actors and count GameCanvas.keys
     * on removal.
     */
    private void updateSummon() {
        switch (params[5]) {
            case 0:
                if (state == 0) {
                    // Touch only counts while isSafeAction(player2) holds; player2.params[27] is
                    // raised on the first such frame and cleared on any frame without it.
                    if (intersects(bounds, player2.getBounds()) && isSafeAction(player2)) {
                        GameCanvas.playSound(29);
                        state = 1;
                        if (player2.params[27] == 0) {
                            player2.params[27] = 1;
                        }
                    }
                    else {
                        player2.params[27] = 0;
                    }
                    // With params[8] at 1 any type 19211 effect touching the box also arms it.
                    if (params[8] == 1) {
                        for (int j = 0; j < GameCanvas.effectCount; ++j) {
                            Actor effect;
                            if ((effect = GameCanvas.effects[j]).typeId == 19211
                                    && intersects(bounds, effect.getBounds())) {
                                GameCanvas.playSound(29);
                                state = 1;
                            }
                        }
                        return;
                    }
                    return;
                }
                else if (state == 1) {
                    if (player2.params[27] == 1) {
                        player2.params[27] = 0;
                    }
                    setAnimation(4);
                    if (action == 4 && isAnimationEnd()) {
                        int[] b;
                        (b = new int[4])[0] = bounds[0] - params[6];
                        b[1] = bounds[1];
                        b[2] = bounds[2] + params[6];
                        b[3] = bounds[3];
                        if (intersects(b, player2.getBounds())) {
                            player2.handleCollision(20, (posX < player2.posX) ? 0 : 1, 6);
                        }
                        for (int j = 0; j < GameCanvas.effectCount; ++j) {
                            Actor effect;
                            if (((effect = GameCanvas.effects[j]).typeId == 19211)
                                    && effect.state != 2
                                    && effect.state != 3
                                    && intersects(b, effect.getBounds())) {
                                effect.setActionState(13, 2, true);
                            }
                        }
                        int[] args = {1, 0, 1};
                        new Actor(8, 1, posX >> 8, posY >> 8, args);
                        spawnEffect(4);
                        state = 3;
                        return;
                    }
                    return;
                }
                else if (state == 2) {
                    setAnimation(4);
                    int k = 0;
                    int type = 0;
                    // Glide: velocity params[0] and params[1], with params[2] as drag taken from
                    // params[0] while it is positive; while paused each step is a third, so a
                    // params[0] of 100 moves 33.
                    if (paused && delay2 <= 0) {
                        posX += params[0] / 3;
                        posY += params[1] / 3;
                        if (params[0] > 0) {
                            params[0] -= params[2] / 3;
                        }
                    }
                    else {
                        posX += params[0];
                        posY += params[1];
                        if (params[0] > 0) params[0] -= params[2];
                    }
                    // Touched idle variant-0 type 65 actors are set to state 1, so one reaction
                    // sets off its neighbours.
                    for (int i = 0; i < GameCanvas.actorCount; ++i) {
                        Actor a2;
                        if (((a2 = GameCanvas.actors[i]).typeId == 65)
                                && a2.params[5] == 0
                                && a2 != this
                                && a2.state == 0
                                && intersects(bounds, a2.getBounds())) {
                            a2.state = 1;
                        }
                    }
                    // Each touched effect gets state 13 and a new type 8 actor; state 3 is set,
                    // yet the end-of-animation check below still runs on this frame.
                    for (int j = 0; j < GameCanvas.effectCount; ++j) {
                        Actor effect;
                        if (((effect = GameCanvas.effects[j]).typeId == 19211)
                                && effect.state != 2
                                && effect.state != 3
                                && intersects(bounds, effect.getBounds())) {
                            effect.setActionState(13, 2, true);
                            int[] args = {1, 0, 1};
                            new Actor(8, 1, posX >> 8, posY >> 8, args);
                            state = 3;
                        }
                    }
                    if (action == 4 && isAnimationEnd()) {
                        if (intersects(bounds, player2.getBounds())) {
                            player2.handleCollision(params[9], (posX < player2.posX) ? 0 : 1, 6);
                        }
                        int[] args = {1, 0, 1};
                        new Actor(8, 1, posX >> 8, posY >> 8, args);
                        spawnEffect(4);
                        state = 3;
                        return;
                    }
                    return;
                }
                else {
                    if (state == 3 && isAnimationEnd()) {
                        GameCanvas.markObjectRemoved(this);
                        ++GameCanvas.keys;
                        return;
                    }
                    return;
                }
            case 1:
                // Variant 1 breaks when player2 touches it with a horizontal overlap of at least
                // 10 during a safe action, or, with params[8] at 1, when an effect's
                // horizontalOverlap is exactly 100; a gliding variant-0 type 65 touching it moves
                // it to state 1.
                if (state == 0) {
                    if (horizontalOverlap(player2.getBounds(),
                            getBounds()) >= 10
                            && verticalOverlap(player2.getBounds(),
                            getBounds()) != 0) {
                        if (isSafeAction(player2)) {
                            player2.handleCollision(params[9], (posX < player2.posX) ? 0 : 1, 6);
                            spawnEffect(4);
                            int[] args = {1, 0, 1};
                            new Actor(8, 1, posX >> 8, posY >> 8, args);
                            GameCanvas.markObjectRemoved(this);
                            ++GameCanvas.keys;
                        }
                    }
                    if (params[8] == 1) {
                        for (int j = 0; j < GameCanvas.effectCount; ++j) {
                            Actor effect;
                            if ((effect = GameCanvas.effects[j]).typeId == 19211) {
                                if (effect.typeId == 19211
                                        && horizontalOverlap(
                                        effect.getBounds(), getBounds()) == 100
                                        && verticalOverlap(effect.getBounds(),
                                        getBounds()) != 0) {
                                    effect.setActionState(13, 2, true);
                                    spawnEffect(4);
                                    int[] args = {1, 0, 1};
                                    new Actor(8, 1, posX >> 8, posY >> 8, args);
                                    GameCanvas.markObjectRemoved(this);
                                }
                            }
                        }
                    }
                    for (int i = 0; i < GameCanvas.actorCount; ++i) {
                        Actor a5;
                        if ((a5 = GameCanvas.actors[i]).typeId == 65 && a5.typeId == 65 && a5.params[5] ==
                                0 && a5.state == 2 && intersects(bounds, a5.getBounds())) {
                            state = 1;
                        }
                    }
                    return;
                }
                else if (state == 1) {
                    // Waits for animation 2 to end, then state 3 on the next frame hits player2
                    // (overlap 15 or more), hits every touched effect and removes itself whether
                    // or not anything was hit.
                    if (action == 2) {
                        if (isAnimationEnd()) {
                            state = 3;
                            return;
                        }
                    }
                    return;
                }
                else {
                    if (state == 3) {
                        if (horizontalOverlap(player2.getBounds(), bounds) >= 15
                                && verticalOverlap(player2.getBounds(), bounds) != 0) {
                            if (isSafeAction(player2)) {
                                player2.handleCollision(params[9], (posX < player2
                                        .posX) ? 0 : 1, 6);
                            }
                        }
                        for (int j = 0; j < GameCanvas.effectCount; ++j) {
                            Actor effect;
                            if ((effect = GameCanvas.effects[j]).typeId == 19211
                                    && intersects(bounds,
                                    effect.getBounds())) {
                                effect.setActionState(13, 2, true);
                            }
                        }
                        spawnEffect(4);
                        int[] args = {1, 0, 1};
                        new Actor(8, 1, posX >> 8, posY >> 8, args);
                        GameCanvas.markObjectRemoved(this);
                        ++GameCanvas.keys;
                        return;
                    }
                    return;
                }
            default:
                return;
        }
    }

    /**
     * True when other's action is one of the ten listed values, including 0; any other action
     * blocks touch reactions in updateBehavior.
     */
    private static boolean isSafeAction(Actor other) {
        int action;
        if ((action = other.action) != 0
                && action != 6
                && action != 30
                && action != 4
                && action != 76
                && action != 208
                && action != 48
                && action != 84
                && action != 2 && action != 36) {
            return false;
        }
        return true;
    }

    /**
     * True only for a non-null actor whose typeId is -1; null gives false.
     */
    private static boolean isEmpty(Actor other) {
        if (other == null) {
            return false;
        }
        return other.typeId == -1;
    }

    public void playDeath() {
        setAnimation(5);
    }

    /**
     * Follower shot: state 0 ends it by unlinking its target (a type 93 target gets state 3 when
     * params[2] is nonzero) and marking itself removed; otherwise state 5 keeps it 12800 units
     * above player2.
     */
    private void updateJump() {
        if (state == 0) {
            if (target != null) {
                if (target.typeId == 93) {
                    if (params[2] != 0) {
                        target.state = 3;
                    }
                }
                target.target = null;
            }
            GameCanvas.markObjectRemoved(this);
            return;
        }
        // With params[2] nonzero, params[3] counts down and state 0 is set on the frame it is
        // already 0, so removal follows a frame later; with params[2] at 0 it never expires here.
        if (params[3] == 0 && params[2] != 0) {
            state = 0;
        }
        else if (params[3] > 0 && params[2] != 0) {
            --params[3];
        }
        if (state == 5) {
            posX = player2.posX;
            posY = player2.posY - 12800;
        }
    }

    /**
     * Goes through spawnShot with facingRight false, so params[1] becomes 1 unless sub is
     * negative.
     */
    public final void fire(int sub) {
        spawnShot(sub, false);
    }

    /**
     * Builds the single follower shot: every existing type 96 actor is marked removed first, and
     * the new one starts in state 5 above player2.
     */
    private void spawnShot(int sub, boolean facingRight) {
        int[] args = new int[0];
        // Wraps GameCanvas.slotIndex to 0 once it reaches 8; it is not incremented here.
        if (GameCanvas.slotIndex >= 8) {
            GameCanvas.slotIndex = 0;
        }

        for (int i = 0; i < GameCanvas.actorCount; ++i) {
            if (GameCanvas.actors[i].typeId == 96) {
                GameCanvas.markObjectRemoved(GameCanvas.actors[i]);
            }
        }

        Actor shot;
        (shot = new Actor(96, 5, 0, 0, args)).setAnimation(0);
        shot.state = 5;
        shot.posX = player2.posX;
        shot.posY = player2.posY - 12800;
        if (facingRight) {
            shot.params[1] = 0;
        }
        else {
            shot.params[1] = 1;
        }
        // A negative sub takes params[0] from GameCanvas.nextRandom() % 4 and forces params[1] to
        // 0.
        if (sub < 0) {
            shot.params[0] = GameCanvas.nextRandom() % 4;
            shot.params[1] = 0;
        }
        else {
            shot.params[0] = sub;
        }
        // params[3] is the countdown that updateFollow lowers while params[2] is nonzero.
        shot.params[2] = 32;
        shot.params[3] = 32;
        if (isBoss) {
            shot.params[4] = 1;
            isBoss = false;
        }
        else {
            shot.params[4] = 0;
        }
        shot.setAnimation(shot.params[4]);
        // Registered with 341, where spawnLinked uses 337.
        addXpToActor(shot, 341);
    }

    /**
     * Reuses an existing linked shot by moving it to state 4 above player2; only without one does
     * it clear all type 96 actors and build a new shot linked both ways.
     */
    private void spawnLinked() {
        if (target != null) {
            target.state = 4;
            target.posX = player2.posX;
            target.posY = player2.posY - 12800;
            return;
        }

        for (int i = 0; i < GameCanvas.actorCount; ++i) {
            if (GameCanvas.actors[i].typeId == 96) {
                GameCanvas.markObjectRemoved(GameCanvas.actors[i]);
            }
        }
        Actor shot;
        if (GameCanvas.slotIndex >= 8) {
            GameCanvas.slotIndex = 0;
        }
        (shot = new Actor(96, 5, posX, posY, new int[0])).target = this;
        target = shot;
        shot.setAnimation(0);
        shot.state = 4;
        shot.posX = player2.posX;
        shot.posY = player2.posY - 12800;
        // The zone's params[8] becomes the shot's variant params[0], params[7] both its params[2]
        // and params[3] countdown, params[9] its params[1], and params[10] its animation.
        shot.params[0] = params[8];
        shot.params[2] = params[7];
        shot.params[3] = params[7];
        shot.params[1] = params[9];
        shot.params[4] = params[10];
        shot.setAnimation(shot.params[4]);
        addXpToActor(shot, 337);
    }


    /**
     * 其实就是一个带图片的rpg actor类,代表玩家,敌人,NPC或者物体.<br>
     * posX,posY,state = Body<br>
     * link = 有些actor通过这个指针连在一起<br>
     * blt = sprite in res:Actor<br>
     * fis = int param array:额外参数
     */

    public static Actor sharedActor;
    public static Actor spareActor;
    public static int y;
    public static int[] sharedValues;
    public static int sharedCounter;
    public static boolean sharedFlag;
    public static boolean sharedSwitch;

    static {
        frameDelays = new int[]{3, 3, 5, 3, 5, 6, 6, 6, 6};
    }

    /**
     * fis[1] acts as a phase. At 0 the caller's phase value is added to fis[0] and the phase
     * becomes 2. At 2 a stage-dependent amount is added; any other phase adds one. Both of those
     * leave the phase at 3. Example: fis[0]=10, fis[1]=2 and stageId 3 give fis[0]=15 and
     * fis[1]=3.
     */
    public static void addXpToActor(Actor actor, int phase) {
        int cur = actor.params[0];
        int next = 3;
        if (actor.params[1] == 0) {
            cur += phase;
            next = 2;
        } else if (actor.params[1] == 2) {
            switch (GameCanvas.levelIndex) {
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
            switch (GameCanvas.levelIndex) {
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
        actor.params[0] = cur;
        actor.params[1] = next;
    }

    /**
     * Leaves state 1 only after its animation has finished, so the last frame is shown before the
     * command is removed.
     */
    private void resetIdle() {

        if (this.state == 1 && this.isAnimationEnd()) {
            this.state = 0;
            GameCanvas.markObjectRemoved(this);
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
            GameCanvas.markObjectRemoved(this);
        } else {
            if (this.state != 4 && (this.link != null)) {
                ++this.delay2;
                this.posX = this.link.posX;
                this.posY = this.link.posY;
            } else if (this.link == null && this.state != 4) {
                GameCanvas.markObjectRemoved(this);
            } else {
                if (this.delay2 > 12) {
                    GameCanvas.markObjectRemoved(this);
                }
            }
        }

        // This runs after whichever branch was taken, so an actor without flag 4 is removed even
        // while it is following its link.
        if (!this.hasFlag(4)) {
            GameCanvas.markObjectRemoved(this);
        }

    }

    /**
     * fis[0] is a small progress counter: level 6 moves it from 0 to 1 (and stops the camera
     * follow), and level 8 moves it from 1 to 2. fis[3] counts calls up to fis[4] and is set to -1
     * once it fires, so the trigger runs only once. Example: fis[3]=0 and fis[4]=3 fire on the
     * fourth call.
     */
    private void updateStomp() {

        switch (GameCanvas.levelIndex) {
            case 6:
                if (this.params[2] == 3 && this.params[0] == 0) {
                    GameCanvas.cameraFollow = false;
                    ++this.params[0];
                }
                break;
            default:
                break;
        }

        if (GameCanvas.levelIndex == 8
                && Actor.player2.action == 243
                && Actor.player2.isAnimationEnd()
                && this.params[0] == 1) {
            this.params[0] = 2;
            GameCanvas.handleCommand(251, 1);
        } else {
            if (this.params[3] < 0) {
                return;
            }

            if (this.params[3] >= this.params[4]) {
                // A player still in action 21, 17 or 15 is returned to state 1 with animation 0,
                // and bit 0x20000000 is cleared, before being snapped to the ground.
                if (Actor.player2.action == 21
                        || Actor.player2.action == 17
                        || Actor.player2.action == 15) {
                    Actor.player2.flags &= 0xDFFFFFFF;
                    Actor.player2.state = 1;
                    Actor.player2.setAnimation(0);
                }

                Actor.player2.snapToGround();
                // Levels 1 and 6 never send command 251. Level 1 instead starts script -1 only
                // when the player's waitCount is positive.
                if (GameCanvas.levelIndex == 1
                        || GameCanvas.levelIndex == 6) {
                    if (GameCanvas.levelIndex == 1
                            && Actor.player2.waitTimer > 0) {
                        GameCanvas.cheatEnabled = false;
                        GameCanvas.autoMode = false;
                        GameCanvas.clampPlayer = false;
                        GameCanvas.runScript(-1);
                    }
                } else {
                    GameCanvas.handleCommand(251, this.params[1]);
                }

                this.params[3] = -1;
            } else {
                ++this.params[3];
            }
        }
    }

    /**
     * Only type 3 and type 24 produce an actor. Type 3 always uses column 14 and picks image 1
     * while the player is dying, else 0. Type 24 takes both values from the caller and does
     * nothing if either is negative. slotICount wraps back to 0 once it reaches 64.
     */
    private static void spawnBonus(int type, int col, int frameIndex) {
        int[] params = new int[0];
        if (GameCanvas.spawnGroup8Size >= 64) {
            GameCanvas.spawnGroup8Size = 0;
        }
        Actor o = null;
        int imgIndex = 0;
        switch (type) {
            case 3:
                o = new Actor(121, 14, 0, 0, params);
                imgIndex = player2.dying ? 1 : 0;
                break;
            case 24:
                if (col < 0 || frameIndex < 0) {
                    break;
                }
                o = new Actor(121, col, 0, 0, params);
                imgIndex = frameIndex;
                break;
        }

        if (o == null) {
            return;
        }

        o.setAnimation(imgIndex);

        // The bonus copies the player's facing bit and starts 1792 units (less than half a tile)
        // below the player's position, in state 4.
        if ((player2.flags & 1) != 0) {
            o.flags |= 1;
        }

        o.posX = player2.posX;
        o.posY = player2.posY + 1792;
        o.state = 4;
    }

    /**
     * Creates an effect actor whose variant is 1 for types 17 to 19 and 0 otherwise. It then
     * configures that effect through GameCanvas.effects and points its target at this actor.
     * bonusCount wraps to 0 at 10 before the new effect is made.
     */
    private void spawnEffect(int type) {
        int[] params = new int[0];
        if (GameCanvas.hudBlinkFrame >= 10) {
            GameCanvas.hudBlinkFrame = 0;
        }
        switch (type) {
            case 17:
            case 18:
            case 19:
                new Actor(64, 1, this.posX, this.posY, params);
                break;
            default:
                new Actor(64, 0, this.posX, this.posY, params);
                break;
        }

        // 新建的效果位于上一个槽位
        int index = 0;
        if (GameCanvas.hudBlinkFrame > 0) {
            index = GameCanvas.hudBlinkFrame - 1;
        }

        // Every type sets the target. Types without a case below keep the effect's default
        // position and animation.
        GameCanvas.actorGroupH[index].target = this;
        switch (type) {
            case 0:
                switch (this.typeId) {
                    case 18954:
                        GameCanvas.actorGroupH[index].state = 1;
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
                        GameCanvas.actorGroupH[index].posX = this.posX + (offsetX << 8);
                        GameCanvas.actorGroupH[index].setAnimation(8);
                        if ((Actor.player2.flags & 0x20000) == 0) {
                            GameCanvas.actorGroupH[index].posY = this.posY - 0x3600;
                        }
                        break;
                }
                break;
            case 7:
                switch (this.typeId) {
                    case 18954:
                        GameCanvas.actorGroupH[index].posX = this.posX;
                        GameCanvas.actorGroupH[index].posY = this.posY;
                        // Player action 0x10 selects animation 2. Action 0x1E selects animation 3
                        // and shifts the effect 0x1400 (1.25 tiles): toward +x with its own bit 0
                        // set when the player's bit 0 is clear, otherwise toward -x.
                        if (Actor.player2.action == 0x10) {
                            GameCanvas.actorGroupH[index].setAnimation(0x2);
                        } else if (Actor.player2.action == 0x1E) {
                            GameCanvas.actorGroupH[index].setAnimation(0x3);
                            if ((Actor.player2.flags & 0x1) == 0) {
                                GameCanvas.actorGroupH[index].flags |= 0x1;
                                GameCanvas.actorGroupH[index].posX += 0x1400;
                            } else {
                                GameCanvas.actorGroupH[index].posX -= 0x1400;
                            }
                        }
                        GameCanvas.actorGroupH[index].state = 1;

                        break;
                }
                break;
            case 12:
                switch (this.typeId) {
                    case 144:
                        GameCanvas.actorGroupH[index].state = 1;
                        GameCanvas.actorGroupH[index].setAnimation(12);

                        GameCanvas.actorGroupH[index].posX = this.posX;
                        GameCanvas.actorGroupH[index].posY = this.posY;
                        break;
                }
                break;
            // Types 14 and 15 differ only in that 14 sets the effect's bit 0. Both start 1280
            // units (5/16 tile) below the actor.
            case 14:
                GameCanvas.actorGroupH[index].posX = this.posX;
                GameCanvas.actorGroupH[index].posY = this.posY + 1280;
                GameCanvas.actorGroupH[index].setAnimation(3);
                GameCanvas.actorGroupH[index].state = 1;
                GameCanvas.actorGroupH[index].flags |= 1;
                break;
            case 15:
                GameCanvas.actorGroupH[index].posX = this.posX;
                GameCanvas.actorGroupH[index].posY = this.posY + 1280;
                GameCanvas.actorGroupH[index].setAnimation(3);
                GameCanvas.actorGroupH[index].state = 1;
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
                GameCanvas.actorGroupH[index].facing = 2;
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
                if (isWallKind(getTile(var, tile_y - i))) {
                    z |= 1 << i;
                }
            }

            if (z != 0) {
                return true;
            }
        }

        int tile1 = getTile(var_units - 1, tile_y + 1);
        int tile2 = getTile(var_units - 0, tile_y + 1);

        boolean v4 = isGroundKind(tile1);
        boolean v5 = isGroundKind(tile2);

        if (params[9] != 1) {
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
            int v3 = getTile(tile_x, tileY + 1);
            boolean v4 = isGroundKind(v3);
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
                this.posX = this.params[1];
            }
            this.posY = this.params[2];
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

        boolean v4 = isGroundKind(getTile(varOut1, varOut2));
        boolean v5 = isGroundKind(getTile(varOut1 - 1, varOut2));
        boolean v6 = isGroundKind(getTile(varOut1 + 1, varOut2));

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
        if (this.action != 13 || this.frameIndex >= this.sprite.getFlag(this.action) - 2) {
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
        if (this.action == 79) {
            return false;
        }

        if (Actor.paused) {
            return false;
        }

        int orf1 = this.posX + 0x800 >> 12;
        int orf2 = this.posY >> 12;

        boolean v2 = isGroundKind(getTile(orf1, orf2 + 1));
        boolean v3 = isGroundKind(getTile(orf1 - 1, orf2 + 1));

        int t, v12;
        if (v2 && !v3) {
            this.posX -= 4096;
            this.posY += (this.params[4] + 256);
            t = this.params[4] + 512;
            if (t > 3072) {
                t = 3072;
            }
            this.params[4] = t;
            this.flags |= 0x40000000;
            return true;
        } else if (!v2 && v3) {
            this.posX += 4096;
            this.posY += (this.params[4] + 256);
            t = this.params[4] + 512;
            if (t > 3072) {
                t = 3072;
            }
            this.params[4] = t;
            this.flags |= 0x40000000;
            return true;
        } else if (!v2 && !v3) {
            this.posY += (this.params[4] + 256);
            t = this.params[4] + 512;
            if (t > 2048) {
                t = 2048;
            }
            this.params[4] = t;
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
        GameCanvas.markObjectRemoved(this.link);
        this.link = null;
        GameCanvas.slotDCountE2++;
        GameCanvas.removedCount++;
        if (Actor.player2.target == this) {
            Actor.player2.target = null;
        }
        // Assumes the pairing goes both ways, so the partner stops pointing at an actor that is
        // being removed.
        if (this.target != null) {
            this.target.target = null;
        }

        GameCanvas.markObjectRemoved(this);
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
        if (this.groupId != 0) {
            if (this.state != 1
                    && this.state != 5
                    && this.state2 != 12) {
                this.groupId = 0;
            }
        }

        this.lastX = this.posX;
        // face becomes 2 while the player is in state 11 and touching this actor, or while the
        // player is busy. It is 1 otherwise.
        if (this.state != 2
                && Actor.player2.state == 11
                && intersects(this.bounds,
                Actor.player2.getBounds())) {
            this.facing = 2;
        } else if (isPlayerBusy()) {
            this.facing = 2;
        } else {
            this.facing = 1;
        }

        // fis[43] counts down and jumps to -1 in the call where it would reach zero, so a finished
        // countdown differs from an unset 0. Example: 2, then 1, then -1.
        if (this.params[43] > 0) {
            --this.params[43];
            if (this.params[43] == 0) {
                this.params[43] = -1;
            }
        }

        // While an event is running, an actor whose animation has ended is marked with bit
        // 0x20000000 and does nothing more this frame. With no event running, the bit is cleared.
        if (!GameCanvas.autoMode && GameCanvas.activeEvent == null) {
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
                int v2 = getTile(varOut1 - 1, varOut2);
                int v4 = getTile(varOut1, varOut2);
                if (isWallKind(v2) || isWallKind(v4)) {
                    break;
                }

                ++varOut2;
                if (varOut2 < GameCanvas.mapHeight - 1) {
                    continue;
                }

                break;
            }

            while (true) {
                int v3 = getTile(varOut1 - 1, varOut2);
                int v4_ = getTile(varOut1, varOut2);
                if (!isWallKind(v3) && !isWallKind(v4_)) {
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
                if (this.params[47] == 0) {
                    if (this.params[39] == 1) {
                        this.params[47] = 24;
                    } else {
                        this.params[47] = 9;
                    }
                }

                this.setAnimation(this.params[47]);
                return;
            }

        } else if (this.target != null
                && (this.target.typeId == 17421
                || this.target.typeId == 17420
                || this.target.typeId == 17474)) {
            // hitCount values 0 to 5 are raised by 6 into 6 to 11, so the same actor does not add
            // again until the count drops back below 6.
            if (this.state != 2
                    && GameCanvas.currentSlot >= 0
                    && GameCanvas.currentSlot < 6
                    && this.hasFlag(4)) {
                GameCanvas.currentSlot += 6;
            }
        }


        if (this.action == 0) {
            this.snapToGround();
        }

        // Removed once its row is at least three rows past the bottom of the map, that is, when
        // row >= mapHeight + 3.
        if ((this.posY >> 12) - 0x3 >= GameCanvas.mapHeight) {
            this.deactivate();
            return;
        }

        // AI and the state machine wait while action 5 or 40 is still playing.
        if (this.action != 5 && this.action != 40
                || this.isAnimationEnd()) {

            int playerMode = getAiMode();
            if (playerMode != 0) {
                this.getBounds();
                // The player counts as close within 10240 units (2.5 tiles) vertically and 8192
                // units (2 tiles) horizontally.
                boolean v2 = GameCanvas.abs(Actor.player2.posY - this.posY) < 10240 && GameCanvas.abs(this.posX - Actor.player2.posX) < 8192;

                if (v2) {
                    // Mode 1 turns into mode 2 when the player lacks flag 0x2000000. Mode 2 is
                    // also forced when fis[12] is 7 and the actor is in action 44.
                    if (playerMode == 1 && (Actor.player2.flags & 0x2000000) == 0) {
                        playerMode = 0;
                        playerMode = 2;
                    }

                    if (this.params[12] == 7 && this.action == 44) {
                        playerMode = 2;
                    }

                    if (playerMode == 1) {
                        // 把player推到this的另一侧
                        int var_mode_1_1 = Actor.player2.posX;
                        // The player is set 7168 units (1.75 tiles) from this actor, on the side
                        // the player is already on. So a player left of the actor ends up exactly
                        // 1.75 tiles to its left.
                        int var_mode_1_2 = 7168;
                        if (Actor.player2.posX < this.posX) {
                            var_mode_1_2 = -7168;
                        }

                        int var_mod1_4 = this.posX + var_mode_1_2;
                        Actor.player2.posX = var_mod1_4;
                        // With the screen locked, both checks keep the player at least one tile
                        // inside the 20-tile window that starts at -cameraX (4096 on the left,
                        // 77824 on the right). Failing a check restores x and applies collision 0
                        // (left) or 1 (right), except in player states 2 and 3.
                        if (GameCanvas.clampPlayer && Actor.player2.posX < 4096 - GameCanvas.cameraX && Actor.player2.state != 3 && Actor.player2.state != 2) {
                            Actor.player2.posX = var_mode_1_1;
                            resetPlayerAction();
                            Actor.player2.handleCollision(0, 0, 5);
                        }

                        // 判定player是否被挤出屏幕边缘
                        if (GameCanvas.clampPlayer && Actor.player2.posX > -GameCanvas.cameraX + 77824 && Actor.player2.state != 3 && Actor.player2.state != 2) {
                            Actor.player2.posX = var_mode_1_1;
                            resetPlayerAction();
                            Actor.player2.handleCollision(0, 1, 5);
                        }

                        int v14 = 0;
                        int v15 = 0;
                        // A position the player cannot stand in is undone even after the
                        // screen-edge checks pass.
                        if (Actor.player2.canStep()) {
                        } else {
                            Actor.player2.posX = var_mode_1_1;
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
                            if ((!paused && !GameCanvas.clampPlayer) || Actor.player2.posX >= -Actor.player.posX + 8192) {
                                if ((!paused && !GameCanvas.clampPlayer) || Actor.player2.posX <= -Actor.player.posX + 0x14000 - 8192) {
                                    if (Actor.player2.posX > this.posX) {
                                        off_mode_2_1 = -7168;
                                    } else {
                                        off_mode_2_1 = 7168;
                                    }
                                    this.posX = Actor.player2.posX + off_mode_2_1;
                                } else {
                                    this.posX = Actor.player2.posX - 7168;
                                }
                            } else {
                                this.posX = Actor.player2.posX + 7168;
                            }

                            if (this.canStep() == true) {
                            } else {
                                this.posX = v16;
                            }

                            // The move is also undone when either tile under the new position is
                            // not solid. In that case the player loses flag 0x2000000 as well.
                            boolean canGo1 = isGroundKind(getTile(this.posX + 0x800 >> 12, (this.posY >> 12) + 1));
                            boolean canGo2 = isGroundKind(getTile((this.posX + 0x800 >> 12) - 1, (this.posY >> 12) + 1));
                            if (!canGo1 || !canGo2) {
                                this.posX = v16;
                                Actor.player2.flags &= 0xFDFFFFFF;
                            }
                        } else if (playerMode == 3) {
                            Actor.player2.flags &= 0xFDFFFFFF;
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
                    if (this.params[29] == 0 || this.params[29] == 2) {
                        this.facing = 1;
                        if (this.params[29] == 0) {
                            this.snapToGround();
                        }

                        if (Actor.player2.target == this) {
                            Actor.player2.target = null;
                        }

                        if (this.params[47] != 0) {
                            // nothing
                        } else if (this.params[39] == 1) {
                            this.params[47] = 24;
                        } else {
                            this.params[47] = 9;
                        }

                        this.setAnimation(this.params[47]);
                        this.flushPendingSound();
                        this.params[29] = 1;

                        if (this.hasFlag(4)) {
                            this.params[14] = 1;
                        } else {
                            this.params[14] = 0;
                        }
                    }

                    // After setup fis[14] is 1 or 0, so with those values this decrement reaches
                    // zero or below and the actor is deactivated in the same call.
                    --this.params[14];
                    if (this.params[14] <= 0) {
                        this.deactivate();
                        return;
                    }
                    break;
                case 3: {
                    this.flags |= 0x40000000;
                    this.setAnimation(this.action);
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

                        this.state = this.state2;
                        if (this.state == 2) {
                            this.params[29] = 0;
                            this.waitTimer = 0;
                        }
                    }
                    break;
                }
                case 4: {
                    // The position saved here, before the falling step, is what updatePosition
                    // falls back to when a later move is rejected.
                    this.params[1] = this.posX;
                    this.params[2] = this.posY;
                    this.flags |= 0x40000000;
                    if (this.action == 9) {
                        this.setAnimation(9);
                    } else {
                        if (this.action == 24) {
                            this.setAnimation(24);
                        } else {
                            this.setAnimation(0x25);
                        }
                    }

                    if (this.applyGravity() == false) {
                        GameCanvas.playSound(0x26);
                        this.facing = 1;
                        this.snapToGround();
                        // Stomping is checked on landing only when delay2 is not positive and
                        // fis[9] is 0. fis[29]=2 tells the later removal setup that the ground
                        // snap has already happened.
                        if (this.delay2 > 0 || this.params[9] != 0) {
                            // nothing
                        } else {
                            this.checkStomp(true);
                        }

                        this.setState(9, 2);
                        playSfx(-1);
                        this.params[29] = 2;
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
                        this.state2 = 4;
                        return;
                    }
                    break;
                }
                case 12: {
                    if (this.state == 12) {
                        // Animation 0x11 is shown while the player is ahead and 0x12 otherwise,
                        // until fis[14] runs out and the actor switches to state 7.
                        this.setAnimation(this.isAhead(Actor.player2) ? 0x11 : 0x12);
                    }

                    --this.params[14];
                    if (this.params[14] <= 0) {
                        this.state = 7;
                        // With fis[12] 7 the next state is 4 after a cooldown from getCooldown, or
                        // no cooldown when bestTime is 2 or 3. Otherwise the next state is 0 after
                        // one frame.
                        if (this.params[12] == 7) {
                            this.state2 = 4;
                            if (GameCanvas.bestTime != 2
                                    && GameCanvas.bestTime != 3) {
                                this.params[14] = this.getCooldown();
                            } else {
                                this.params[14] = 0;
                            }
                        } else {
                            this.state2 = 0;
                            this.params[14] = 1;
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
        for (int i = 0; i < GameCanvas.effectCount; ++i) {
            Actor var = GameCanvas.effects[i];
            if (var == this) {
                continue;
            }

            if (!overlaps(this.posX - 2048, this.posX + 2048,
                    this.posY - 8192, this.posY,
                    var.posX - 2048, var.posX + 2048,
                    var.posY - 12288, var.posY)) {
                continue;
            }

            if (var.waitTimer <= 0) {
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
                this.params[18] = 0;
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
            params[24] = 0;
        }

        if (GameCanvas.player.state == 9) {
            return false;
        }

        boolean near = isNear(GameCanvas.player, atkX, backStab, checkPath);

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
        int v1 = Actor.player2.posX >> 12;
        int v2 = (this.posY >> 12) - 1;
        int v3 = (Actor.player2.posY >> 12) - 1;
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
                if (isWallKind(getTile(i1, j1))) {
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
        if (canMoveTo(this.params[13], false, false, false)
                && this.posX >= -GameCanvas.cancelWidget.posX + this.params[26]
                && this.posX <= -GameCanvas.cancelWidget.posX + 0x14000 - this.params[26]
                && !isPlayerBusy()) {
            // A target of typeId 17420 or 17474 with positive delay2 sends the actor to state 7
            // with nextState 0 and a one-frame countdown instead of state 6. The method returns
            // true in both cases.
            if (this.target != null
                    && (this.target.typeId == 17420 || this.target.typeId == 17474)
                    && this.delay2 > 0) {
                this.state = 7;
                this.state2 = 0;
                this.params[14] = 1;
            } else {
                this.state = 6;
                if (this.params[37] <= 0) {
                    spawnEffect(5);
                }
                onStateChange(this.state);
            }
            return true;
        }

        return false;
    }


    /**
     * Drives a fighting-game actor: patrol, seek and attack routines that pick animations and timers,
     * plus hit handling and an AI-mode selector. Almost all per-actor state lives in the params array
     * by index. params[14] is a countdown shared by every routine, so a value set by one routine
     * (onHit, onStateChange, updateSeek) decides what the next routine does on its next tick. Every
     * routine reacts to the static player2, and the static cooldown is read and written by any actor
     * running updateAi, which limits how often enemies start attacks. Projectiles are new Actor
     * instances that are activated with this actor as their target.
     */


    private void updatePatrol() {
        if (this.groupId != -2) {
            // Clears bits 30 and 31 every tick, including the 0x40000000 death mark that onHit
            // sets, except for actors whose groupId is -2.
            this.flags &= 0x3fffffff;
        }
        // Restores walking speed to the base value, because updateAi may have left it doubled.
        this.params[13] = this.params[20];
        if (this.tryAttack()) {
            return;
        }
        // walk back and forth between params[5] and params[6], idling params[7] / params[8] ticks at each end
        switch (this.state2) {
            case 0: {
                this.selectAnimFrame();
                this.flags &= 0xfffffffe;
                // A negative timer means wait forever. Case 4 sets params[7] and params[8] to -1
                // when the actor is off its home row, so from then on it idles in place instead of
                // resuming the patrol.
                if (this.params[14] < 0) {
                    return;
                }
                final int[] params = this.params;
                final int n = 14;
                // Example: with params[8] = 3 the timer reads 2, 1 and then 0 on successive ticks,
                // and on the third tick the actor turns to face the other way and enters state 3.
                --params[n];
                if (this.params[14] > 0) {
                    return;
                }
                this.flags |= 0x1;
                this.state2 = 3;
                this.setAnimation(3);
                return;
            }
            case 1: {
                this.selectAnimFrame();
                this.flags |= 0x1;
                if (this.params[14] < 0) {
                    return;
                }
                final int[] params2 = this.params;
                final int n2 = 14;
                --params2[n2];
                if (this.params[14] > 0) {
                    return;
                }
                this.flags &= 0xfffffffe;
                this.state2 = 2;
                this.setAnimation(3);
                return;
            }
            case 2: {
                // Waits for the turn animation (action 3) to finish before checking the bound, so
                // the turn is never cut short.
                if (this.action == 3 && !this.isAnimationEnd()) {
                    return;
                }
                // The right bound params[6] ends this leg; reloading params[14] from params[8]
                // gives the idle wait that case 0 counts down.
                if (this.posX >= this.params[6]) {
                    this.state2 = 0;
                    this.params[14] = this.params[8];
                    return;
                }
                this.flags &= 0xfffffffe;
                this.setAnimation(2);
                return;
            }
            case 3: {
                if (this.action == 3 && !this.isAnimationEnd()) {
                    return;
                }
                if (this.posX <= this.params[5]) {
                    this.state2 = 1;
                    this.params[14] = this.params[7];
                    return;
                }
                this.flags |= 0x1;
                this.setAnimation(2);
                break;
            }
            case 4: {
                // Resumes the patrol after an interruption. The facing bit decides which leg to
                // rejoin, and the actor goes straight to idling if it is already past that leg's
                // bound.
                this.setAnimation(0);
                // If posY no longer matches the stored row in params[15], the bounds collapse to
                // the current x and the waits become -1, so the actor stays parked where it is.
                if (this.params[15] != this.posY) {
                    this.params[5] = this.posX;
                    this.params[6] = this.posX;
                    this.params[7] = -1;
                    this.params[8] = -1;
                }
                if ((this.flags & 0x1) == 0x0) {
                    if (this.posX < this.params[6]) {
                        this.state2 = 2;
                        return;
                    }
                    this.state2 = 0;
                    this.params[14] = this.params[8];
                    return;
                }
                if (this.posX > this.params[5]) {
                    this.state2 = 3;
                    return;
                }
                this.state2 = 1;
                this.params[14] = this.params[7];
                return;
            }
            default:
                break;
        }
    }
    
    private void updateSeek() {
        this.params[13] = this.params[20];
        // Lets a hit reaction (action 5 or 79) play out before seeking continues.
        if ((this.action == 5 || this.action == 79) && !this.isAnimationEnd()) {
            return;
        }
        if (this.params[12] == 7 || this.params[12] == 8 || this.params[12] == 9 || this.params[12] == 13 || this.params[12] == 10 || this.params[12] == 11 || this.params[12] == 12) {
            // While flag 4 is set and an idle selector is configured, each tick increments
            // params[37] and plays action 25. Otherwise action 0 starts once any running action 25
            // has ended.
            if (this.hasFlag(4) && this.params[36] != 0) {
                final int[] params = this.params;
                final int n = 37;
                ++params[n];
                this.setAnimation(25);
            }
            else if (this.action != 25 || this.isAnimationEnd()) {
                this.setAnimation(0);
            }
        }
        // Turns to face player2 every tick, before the timer is checked.
        this.turnAround(player2);
        final int[] params2 = this.params;
        final int n2 = 14;
        --params2[n2];
        // Once the timer runs out, the actor switches to the attack state 7 only if it can move at
        // params[13] and its posX lies at least params[26] inside a window of 81920 starting at
        // -camera.offsetX. Otherwise it falls back to state 5 with state2 4.
        if (this.params[14] <= 0) {
            if (this.canMoveTo(this.params[13], false, true, false)) {
                if (this.posX >= -GameCanvas.cancelWidget.posX + this.params[26] && this.posX <= -GameCanvas.cancelWidget.posX + 81920 - this.params[26]) {
                    this.state = 7;
                    // The kind picks the first attack substate. Kind 7 enters the approach case 4
                    // with a cooldown, kind 13 enters case 2 and fires at once, and other kinds
                    // enter case 0 with a timer of 1, so their pattern step runs on the next tick.
                    if (this.params[12] == 7) {
                        this.state2 = 4;
                        this.params[14] = this.getCooldown();
                    }
                    else if (this.params[12] == 13) {
                        this.state2 = 2;
                    }
                    else {
                        this.state2 = 0;
                        this.params[14] = 1;
                    }
                    return;
                }
            }
            this.state = 5;
            this.state2 = 4;
        }
    }
    
    private void setAttackState(final int n) {
        // Flips the facing bit when isAhead(player2) is false, then clears bit 0x20000 so later
        // code does not treat the attack as the flagged variant.
        if (!this.isAhead(player2)) {
            this.flags ^= 0x1;
        }
        this.state2 = n;
        this.flags &= 0xfffdffff;
    }
    
    private void updateAi() {
        if ((this.action == 5 || this.action == 79 || this.action == 40) && !this.isAnimationEnd()) {
            return;
        }
        // Doubles the base speed for the canMoveTo checks in the pattern stage. Case 4 resets it
        // to the base speed.
        this.params[13] = this.params[20] << 1;
        boolean b = false;
        // Captures bit 0x20000 before later steps clear it. Case 4 uses this copy to choose
        // animation 79 over 43.
        if ((this.flags & 0x20000) != 0x0) {
            b = true;
        }
        // Sends the pending params[21] command once, offset by 100, and zeroes the field so it
        // never repeats.
        if (this.params[21] > 0) {
            GameCanvas.handleCommand(this.params[21] + 100, 1);
            this.params[21] = 0;
        }
        if (this.state2 == 0) {
            final int[] params = this.params;
            final int n2 = 14;
            --params[n2];
            this.setAnimation(0);
            // Leaving the movable area or the screen window drops the actor to state 6 but does
            // not return, so the pattern step below can still run on this same tick.
            if (!this.canMoveTo(this.params[13], false, true, false) || this.posX < -GameCanvas.cancelWidget.posX + this.params[26] || this.posX > -GameCanvas.cancelWidget.posX + 81920 - this.params[26]) {
                onStateChange(this.state = 6);
                this.flags &= 0xfffdffff;
            }
            if (this.params[14] <= 0) {
                // step through the attack pattern: 0 waits, 1 starts an attack
                int n3 = this.params[17];
                final int n4;
                // Example: with the row {0, 1}, step 0 waits getReach() ticks and advances to step
                // 1. Step 1 attacks only if the shared cooldown is 0; otherwise it waits
                // getReach() again without advancing. The step index wraps modulo the row length.
                if ((n4 = ACTION_TABLE[this.params[16]][n3]) == 0) {
                    this.params[14] = this.getReach();
                    this.flags &= 0xfffdffff;
                    ++n3;
                    n3 %= ACTION_TABLE[this.params[16]].length;
                }
                else if (n4 == 1) {
                    if (Actor.cooldown > 0) {
                        this.params[14] = this.getReach();
                    }
                    else {
                        if (this.params[12] == 7) {
                            // Kind 7 only lunges when player2 is within 17920 on both axes and
                            // isAhead(player2) holds. Otherwise it resets the shared cooldown and
                            // params[41] and stays in case 0, but the step index still advances.
                            if (GameCanvas.abs(Actor.player2.posX - this.posX) > 17920 || GameCanvas.abs(Actor.player2.posY - this.posY) >= 17920 || !this.isAhead(Actor.player2)) {
                                Actor.cooldown = 0;
                                this.params[41] = 0;
                                this.state2 = 0;
                            }
                            else {
                                this.setAttackState(13);
                                this.params[14] = this.getCooldown();
                            }
                        }
                        else {
                            this.setAttackState(2);
                        }
                        ++n3;
                        n3 %= ACTION_TABLE[this.params[16]].length;
                    }
                }
                this.params[17] = n3;
            }
            else if (this.canMoveTo(this.params[13], false, true, false) && !isPlayerBusy()) {
                onStateChange(this.state = 6);
                this.flags &= 0xfffdffff;
                return;
            }
        }
        switch (this.state2) {
            case 2: {
                // Case 2 has no logic of its own. The break falls through to the shared
                // fire-and-finish code after the switch.
                break;
            }
            case 3: {
                final int[] params2 = this.params;
                final int n5 = 14;
                --params2[n5];
                this.flags &= 0xfffdffff;
                if (this.action == 45) {
                    // Damage lands only on frame 3 of action 45. It is followed by a cooldown in
                    // case 4, so one swing hits once.
                    if (this.frameIndex == 3) {
                        Actor.player2.handleCollision(15, this.flags & 0x1, 2);
                        this.state2 = 4;
                        this.params[14] = this.getCooldown();
                    }
                }
                else {
                    if (GameCanvas.abs(Actor.player2.posX - this.posX) > 11264 && GameCanvas.abs(Actor.player2.posY - this.posY) < 10240 && this.isAhead(Actor.player2) && Actor.player2.state != 9) {
                        this.setAnimation(44);
                    }
                    // A gap or wall ahead restores the position saved in params[1]/params[2] and
                    // stops the dash. The close-range check runs after this, so a rolled-back
                    // actor can still swing if player2 is near.
                    if (this.hasGapAhead() || this.isBlockedAhead(this.posX, true)) {
                        this.posX = this.params[1];
                        this.posY = this.params[2];
                        this.flags &= 0xfdffffff;
                        this.setAnimation(43);
                    }
                    if (GameCanvas.abs(Actor.player2.posX - this.posX) <= 11264 && GameCanvas.abs(Actor.player2.posY - this.posY) < 10240 && this.isAhead(Actor.player2) && Actor.player2.state != 9) {
                        this.setAnimation(45);
                    }
                }
                if (this.params[14] <= 0) {
                    this.state2 = 4;
                    this.params[14] = this.getCooldown();
                }
                return;
            }
            case 4: {
                this.snapToGround();
                this.params[13] = this.params[20];
                final int[] params3 = this.params;
                final int n6 = 14;
                --params3[n6];
                boolean b2 = false;
                // b2 tests a move at a fixed 46080, b3 at the base speed. Either one allows the
                // approach animation once the timer is at 13 or less and the spot 4096 ahead in
                // the facing direction is clear.
                if (this.canMoveTo(46080, false, false, false)) {
                    b2 = true;
                }
                boolean b3 = false;
                if (this.canMoveTo(this.params[20], false, false, false)) {
                    b3 = true;
                }
                if ((b2 || b3) && this.params[14] <= 13 && !this.isBlockedAhead(this.posX + (((this.flags & 0x1) == 0x0) ? 4096 : -4096), false)) {
                    this.flags &= 0xfffdffff;
                    this.setAnimation(43);
                }
                else if (b) {
                    this.setAnimation(79);
                }
                else {
                    this.setAnimation(43);
                }
                // When the approach timer expires, the next step depends on the path. With no
                // movable path the actor leaves to state 5. With a path it turns to face the
                // player and either fires (case 2, when player2.params[40] is 1) or dashes for
                // getMaxHeight() ticks. A wall ahead makes kind 7 leave, while other kinds just
                // restart the timer.
                if (this.params[14] <= 0) {
                    if (!this.isBlockedAhead(this.posX + (((this.flags & 0x1) == 0x0) ? 4096 : -4096), false)) {
                        if (!b2 && !b3) {
                            if (this.params[12] == 7 && !this.isAhead(Actor.player2)) {
                                this.turnAround(Actor.player2);
                            }
                            this.state = 5;
                            this.state2 = 4;
                        }
                        else {
                            if (!this.isAhead(Actor.player2)) {
                                this.turnAround(Actor.player2);
                            }
                            if (Actor.player2.params[40] == 1) {
                                this.state2 = 2;
                            }
                            else {
                                this.state2 = 3;
                                this.params[14] = getMaxHeight();
                            }
                        }
                    }
                    else if (this.params[12] == 7) {
                        this.state = 5;
                        this.state2 = 4;
                    }
                    else {
                        if (!this.isAhead(Actor.player2)) {
                            this.turnAround(Actor.player2);
                        }
                        this.params[14] = this.getCooldown();
                    }
                }
                return;
            }
            case 10: {
                final int[] params4 = this.params;
                final int n7 = 14;
                --params4[n7];
                return;
            }
            case 11: {
                // Ends this substate the same way a finished attack does: the timer goes to -1 and
                // the shared cooldown is set, so no enemy attacks for getReach() ticks.
                if (this.isAnimationEnd()) {
                    this.params[14] = -1;
                    Actor.cooldown = this.getReach();
                    this.state2 = 0;
                }
                return;
            }
            case 12: {
                this.setAnimation(79);
                // Frames 14..19 are active. The hitbox's fourth bound is reduced by 10240 before
                // the overlap test with player2, and each overlapping tick calls takeStrike.
                if (this.frameIndex >= 14 && this.frameIndex <= 19) {
                    final int[] bounds = this.getBounds();
                    bounds[3] -= 10240;
                    if (Actor.intersects(bounds, Actor.player2.getBounds())) {
                        Actor.player2.takeDamage(20, this.flags & 0x1, 15);
                    }
                }
                if (this.isAnimationEnd()) {
                    this.setAnimation(37);
                    this.state = 4;
                    GameCanvas.playSound(37);
                }
                return;
            }
            case 13: {
                if (this.params[12] == 7) {
                    this.setAnimation(4);
                }
                // frameTick == 0 limits each of frames 2 and 6 to one hit, so kind 7 hits at most
                // twice per animation, and only when player2 is within 17920 horizontally and
                // under 17920 vertically.
                if (this.params[12] == 7 && this.frameTick == 0 && (this.frameIndex == 2 || this.frameIndex == 6) && GameCanvas.abs(Actor.player2.posX - this.posX) <= 17920 && GameCanvas.abs(Actor.player2.posY - this.posY) < 17920) {
                    Actor.player2.handleCollision(10, ((this.flags & 0x1) == 0x0) ? 0 : 1, 2);
                    // Pushes the player aside only when player2 is not in state 3, 11, 12 or 19.
                    if (Actor.player2.state != 11 && Actor.player2.state != 19 && Actor.player2.state != 12 && Actor.player2.state != 3) {
                        Actor.tryShiftPlayer(this.flags & 0x1);
                    }
                }
                break;
            }
            default: {
                return;
            }
        }
        // Kind 12 uses action 15 for its attack and every other kind uses action 4. Cases 2 and 13
        // both end up here.
        if (this.params[12] == 12) {
            this.setAnimation(15);
        }
        else {
            this.setAnimation(4);
        }
        // spawn a projectile on the attack frame
        if (this.params[12] == 8 && this.frameIndex == 4 && this.frameTick == 0) {
            final Actor actor = new Actor(7, 3, (this.posX >> 8) + (((this.flags & 0x1) != 0x0) ? -16 : 16), (this.posY >> 8) - 32 + 7, new int[] { ((this.flags & 0x1) != 0x0) ? -2048 : 2048, 0, 0, 0, 13, 0, 0 });
            actor.flags |= (this.flags & 0x1);
            actor.target = this;
            actor.activate();
        }
        else if (this.params[12] == 11 && this.frameIndex == 4 && this.frameTick == 0) {
            GameCanvas.playSound(41);
            final Actor actor2 = new Actor(7, 3, (this.posX >> 8) + (((this.flags & 0x1) != 0x0) ? -52 : 52), (this.posY >> 8) - 32 + 7, new int[] { ((this.flags & 0x1) != 0x0) ? -2048 : 2048, 0, 0, 0, 14, 0, 0 });
            actor2.flags |= (this.flags & 0x1);
            actor2.target = this;
            actor2.activate();
        }
        else if ((this.frameIndex == 4 || this.frameIndex == 6 || this.frameIndex == 8) && this.frameTick == 0 && this.params[12] == 12) {
            GameCanvas.playSound(9);
            final Actor actor3 = new Actor(7, 3, (this.posX >> 8) + (((this.flags & 0x1) != 0x0) ? -12 : 12), (this.posY >> 8) - 32 + 7, new int[] { ((this.flags & 0x1) != 0x0) ? -2048 : 2048, 0, 0, 0, 4, 0, 0 });
            actor3.flags |= (this.flags & 0x1);
            actor3.target = this;
            actor3.activate();
        }
        else if (this.frameIndex == 1 && this.frameTick == 0 && (this.params[12] == 9 || this.params[12] == 10 || this.params[12] == 13)) {
            GameCanvas.playSound(9);
            final Actor actor4 = new Actor(7, 3, (this.posX >> 8) + (((this.flags & 0x1) != 0x0) ? -12 : 12), (this.posY >> 8) - 32 + 7, new int[] { ((this.flags & 0x1) != 0x0) ? -2048 : 2048, 0, 0, 0, 4, 0, 0 });
            actor4.flags |= (this.flags & 0x1);
            actor4.target = this;
            actor4.activate();
        }
        // A finished attack returns to case 0 with timer -1, so the next pattern step is taken
        // immediately. The shared cooldown then holds back every actor's next attack for
        // getReach() ticks.
        if (this.isAnimationEnd()) {
            this.params[14] = -1;
            Actor.cooldown = this.getReach();
            this.state2 = 0;
        }
    }
    
    private void onHit(int n, final int n2, final int n3) {
        // Ignores hits on an actor already at zero health or in state 2.
        if (this.waitTimer <= 0 || this.state == 2) {
            return;
        }
        switch (n3) {
            case 27: {
                GameCanvas.playSound(14);
                break;
            }
            case 34: {
                GameCanvas.playSound(39);
                break;
            }
            default: {
                break;
            }
        }
        // These strike types ignore the passed damage and add to params[38]. Example: after three
        // such strikes params[38] reaches 3 and health is forced to 0, whatever health was left.
        if (n3 == 18 || n3 == 17 || n3 == 21 || n3 == 26) {
            n = Actor.DEFAULT_WIDTHS[GameCanvas.bestTime];
            final int[] params = this.params;
            final int n5 = 38;
            ++params[n5];
            if (this.params[38] >= 3) {
                this.waitTimer = 0;
            }
        }
        if (n3 == 23 || n3 == 24) {
            this.waitTimer = 0;
        }
        boolean b = false;
        // While the guard timer params[43] is positive, no damage is applied. b records whether
        // damage was applied, and the threshold check at the end of the method depends on it.
        if (this.params[43] <= 0) {
            this.waitTimer -= n;
            b = true;
        }
        // Counts a hit in GameController.dragX when prev's target is player2 and prev's typeId is
        // not 165.
        if (this.prev != null && this.prev.target == Actor.player2 && this.prev.typeId != 165) {
            ++GameCanvas.dragX;
        }
        if (this.waitTimer <= 0) {
            // Saves the position at death. Case 3 of updateAi reads the same two slots when it
            // rolls back a blocked dash.
            this.params[1] = this.posX;
            this.params[2] = this.posY;
            this.params[39] = 0;
            if (n3 == 27) {
                // params[39] is set to 1 when the attacker's direction n2 equals this actor's
                // facing bit. That comparison also picks between the two death actions.
                if (n2 == (this.flags & 0x1)) {
                    this.params[39] = 1;
                    this.setActionState(15, 2, true);
                    this.params[47] = 11;
                }
                else {
                    this.setActionState(14, 2, true);
                    this.params[47] = 10;
                }
                this.playSfx(-1);
            }
            else if (n3 == 34) {
                if (n2 == (this.flags & 0x1)) {
                    this.params[39] = 1;
                }
                this.setActionState(16, 2, true);
                this.params[47] = 12;
                this.playSfx(-1);
            }
            else if (n3 == 29 || n3 == 30) {
                if (n2 == (this.flags & 0x1)) {
                    this.params[39] = 1;
                    this.setActionState(36, 2, false);
                }
                else {
                    this.setActionState(34, 2, false);
                }
                this.playSfx(-1);
            }
            else if (n3 == 26) {
                this.setActionState(13, 2, true);
            }
            else if (n3 == 7) {
                if (n2 == (this.flags & 0x1)) {
                    this.params[39] = 1;
                    this.setActionState(23, 2, true);
                }
                else {
                    this.setActionState(13, 2, true);
                }
                this.playSfx(-1);
            }
            else if (n3 == 18 || n3 == 24) {
                this.playSfx(36);
                this.params[39] = 1;
                // Types 18 and 24 flip the facing bit when isAhead(GameController.player2) holds
                // before playing death action 36.
                if (this.isAhead(GameCanvas.player)) {
                    this.flags ^= 0x1;
                }
                this.setActionState(36, 2, true);
                if (n3 == 24) {
                    ++GameCanvas.currentSlot;
                }
            }
            else if (n3 == 17 || n3 == 23) {
                this.playSfx(36);
                this.setActionState(13, 2, false);
                if (n3 == 23) {
                    ++GameCanvas.currentSlot;
                }
            }
            else if (n3 == 6) {
                this.setActionState(54, 2, false);
                this.playSfx(-1);
            }
            else if (n3 == 9) {
                this.playSfx(24);
                this.setState(1, 2);
            }
            else if (n3 == 0) {
                this.setActionState(13, 2, false);
                this.playSfx(-1);
            }
            else if (n3 == 10) {
                this.params[14] = getBaseRange();
                this.state = 12;
                this.setAnimation(0);
            }
            else {
                this.state = 2;
                this.playSfx(-1);
            }
            // Marks the actor as dead. updatePatrol clears this mark for actors whose groupId is
            // not -2.
            this.flags |= 0x40000000;
            // Clears the back-reference from a held target of typeId 17420, 17421 or 17474, so
            // that target no longer points at this dead actor.
            if (this.target != null && (this.target.typeId == 17420 || this.target.typeId == 17421 || this.target.typeId == 17474)) {
                this.target.target = null;
            }
        }
        else if (this.params[43] <= 0) {
            if (n3 == 27) {
                int n8 = 0;
                // If the actor is already in reaction 19 or 20, the hit switches it to 78/79
                // instead of 19/20.
                if (this.action == 19 || this.action == 20) {
                    n8 = 1;
                }
                if (n2 == (this.flags & 0x1)) {
                    this.setActionState(n8 != 0 ? 79 : 20, 6, true);
                }
                else {
                    this.setActionState(n8 != 0 ? 78 : 19, 6, true);
                }
            }
            else if (n3 == 34) {
                this.setActionState(74, 6, true);
            }
            else if (n3 == 18) {
                GameCanvas.playSound(36);
                this.params[14] = getBaseRange();
                if (this.isAhead(GameCanvas.player)) {
                    this.flags ^= 0x1;
                }
                this.setActionState(23, 12, true);
            }
            else if (n3 == 17) {
                if (Actor.player2.action != 18) {
                    GameCanvas.playSound(36);
                }
                this.params[14] = getBaseRange();
                this.setState(22, 12);
            }
            else if (n3 == 10) {
                this.params[14] = getBaseRange();
                this.state = 12;
                this.setAnimation(0);
            }
            else if (n3 == 29 || n3 == 30) {
                if (n2 == (this.flags & 0x1)) {
                    this.setActionState(23, 6, true);
                }
                else {
                    this.setActionState(22, 6, true);
                }
            }
            else if (this.state != 0) {
                if (Actor.player2.state == 11) {
                    this.setAnimation(6);
                }
                else if ((this.flags & 0x20000) == 0x0) {
                    this.setAnimation(5);
                }
                else {
                    this.setAnimation(79);
                }
                if (this.state != 7) {
                    onStateChange(this.state = 6);
                }
                else if (this.params[12] == 7) {
                    this.state2 = 4;
                    this.params[14] = this.getCooldown();
                }
                else {
                    this.state2 = 0;
                    this.params[14] = 1;
                }
            }
        }
        // Once damage takes health below half of params[40] (or half of getMoveSpeed() when
        // params[40] is -1), the guard timer is loaded from getFrameOffset(). Example: with
        // params[40] = 40, health 19 triggers it and health 20 does not. A guard value of -1 turns
        // this off.
        if (this.params[40] != -1) {
            if (this.waitTimer < this.params[40] >> 1 && this.params[43] != -1 && b) {
                this.params[43] = this.getFrameOffset();
            }
        }
        else if (this.waitTimer < this.getMoveSpeed() >> 1 && this.params[43] != -1 && b) {
            this.params[43] = this.getFrameOffset();
        }
    }
    
    private void playSfx(final int n) {
        // When delay2 is a multiple of 3 (0, 3, 6, ...), sound 31 plays instead of the requested
        // one and sfxCounter resets. Otherwise a non-negative n plays, -1 plays nothing, and the
        // counter increments.
        if (this.delay2 % 3 == 0) {
            GameCanvas.playSound(31);
            GameCanvas.sfxCounter = 0;
            return;
        }
        if (n >= 0) {
            GameCanvas.playSound(n);
        }
        ++GameCanvas.sfxCounter;
    }
    
    private int getAiMode() {
        // Returns 0, 1 or 2 from an ordered chain of checks, and the first match wins. For
        // example, player2 in state 21 returns 2 before the groupId check that would return 0.
        if (Actor.player2.state == 2) {
            return 0;
        }
        if (this.typeId == 19211 && (this.state == 2 || this.state == 4)) {
            return 0;
        }
        if (Actor.player2.state == 21 || Actor.player2.state == 29) {
            return 2;
        }
        if (Actor.player2.params[40] == 1) {
            return 2;
        }
        // Returns 2 when altTarget and bossSprite both exist and player2 is within 8192
        // horizontally of each of them.
        if (Actor.altTarget != null && Actor.bossSprite != null && GameCanvas.abs(Actor.player2.posX - Actor.altTarget.posX) < 8192 && GameCanvas.abs(Actor.player2.posX - Actor.bossSprite.posX) < 8192) {
            return 2;
        }
        final int action = Actor.player2.action;
        if (this.groupId != 0 && (Actor.player2.state == 11 || action == 39)) {
            return 0;
        }
        if (Actor.player2.state == 11 || Actor.player2.state == 12 || action == 21 || action == 15 || action == 20 || action == 16 || action == 39) {
            if (this.state == 2) {
                return 0;
            }
            return 2;
        }
        else {
            if (Actor.player2.state == 12) {
                return 0;
            }
            if (action == 18 || action == 18 || isPlayerBusy()) {
                return 0;
            }
            // Only for typeId 19211 while paused or an alert is shown: returns 2 when player2 is
            // within 8192 of either edge of the 81920 window derived from -player.posX.
            if ((Actor.paused || GameCanvas.clampPlayer) && (Actor.player2.posX < -Actor.player.posX + 8192 || Actor.player2.posX > -Actor.player.posX + 81920 - 8192) && this.typeId == 19211 && (this.state != 8 || this.isAnimationEnd())) {
                return 2;
            }
            if (Actor.player2.params[26] == 1 && (this.state == 2 || this.state2 == 2)) {
                return 0;
            }
            if (Actor.player2.params[26] == 1) {
                return 2;
            }
            if (this.typeId == 19211 && this.state == 3 && this.waitTimer <= 0) {
                return 0;
            }
            if (this.typeId == 19211 && this.state == 8 && !this.isAnimationEnd()) {
                return 0;
            }
            // While player2 is in state 9 or action 27, 28 or 84, an actor above player2 or more
            // than 4096 below it returns 0.
            if (Actor.player2.state == 9 || action == 28 || action == 27 || action == 84) {
                if (this.posY < Actor.player2.posY || this.posY > Actor.player2.posY + 4096) {
                    return 0;
                }
                if (this.typeId == 19211 && ((this.state != 1 && this.state != 5) || this.action == 2)) {
                    return 0;
                }
            }
            if (action == 75 || action == 22 || action == 23 || action == 24 || action == 25) {
                return 2;
            }
            // Returns 1 when no earlier rule matched.
            return 1;
        }
    }
    
    private void flushPendingSound() {
        // Sends params[22] + 100 as a command with params[42] as its argument, then zeroes
        // params[22] so it fires only once.
        if (this.params[22] > 0) {
            GameCanvas.handleCommand(this.params[22] + 100, this.params[42]);
            this.params[22] = 0;
        }
    }
    
    /**
     * Only n == 6 has an effect, and only for kinds 7..13 on currentLevel2 0..8. The timer becomes
     * -1 when the target is typeId 17420, 17421 or 17474, and getReach() otherwise. Every other
     * combination leaves params[14] as it was.
     */
    private void onStateChange(final int n) {
        switch (n) {
            case 6: {
                switch (this.params[12]) {
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13: {
                        switch (GameCanvas.levelIndex) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8: {
                                if (this.target != null && (this.target.typeId == 17421 || this.target.typeId == 17420 || this.target.typeId == 17474)) {
                                    this.params[14] = -1;
                                    break;
                                }
                                this.params[14] = this.getReach();
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
    }
    
    private void selectAnimFrame() {
        // Lets a running idle animation (actions 30..33) finish before another one is chosen.
        if (this.action >= 30 && this.action <= 33 && !this.isAnimationEnd()) {
            return;
        }
        // params[36] picks the idle action: 5 draws one of 30..33 at random, 0 plays action 0, and
        // 1..4 map to 30..33. Any other value keeps the current animation.
        if (this.params[36] == 5) {
            this.setAnimation(30 + GameCanvas.nextRandom() % 4);
        }
        else if (this.params[36] == 0) {
            this.setAnimation(0);
        }
        else if (this.params[36] == 1) {
            this.setAnimation(30);
        }
        else if (this.params[36] == 2) {
            this.setAnimation(31);
        }
        else if (this.params[36] == 3) {
            this.setAnimation(32);
        }
        else if (this.params[36] == 4) {
            this.setAnimation(33);
        }
    }

    /*
     * Members that the slices call and none of them defines, written from their callers.
     */

    /**
     * Range test for an idle enemy (update step of tick): player2 within 17920 units horizontally
     * and under 17920 vertically, the strike range the attack routines use.
     */
    private boolean isPlayerInRange() {
        return GameCanvas.abs(player2.posX - this.posX) <= 17920 && GameCanvas.abs(player2.posY - this.posY) < 17920;
    }

    /**
     * True while this actor is alive and player2 can be targeted: it is trackable (isTrackable)
     * and not in state 9.
     */
    private boolean canReach() {
        return waitTimer > 0 && isTrackable(player2) && player2.state != 9;
    }

    /**
     * Adds amount to waitTimer (health), capped at GameCanvas.buildTileCache as collectReward
     * caps it; refresh sets bit 1 of GameCanvas.dirtyFlags so the status display is redrawn.
     */
    public final void addBonus(int amount, boolean refresh) {
        this.waitTimer += amount;
        if (this.waitTimer > GameCanvas.buildTileCache) {
            this.waitTimer = GameCanvas.buildTileCache;
        }
        if (refresh) {
            GameCanvas.dirtyFlags |= 1;
        }
    }

    /**
     * Type 85. Its blink counter (cameraY) and params[0] bar are handled in paint; nothing more
     * per frame.
     */
    private void updateSpin() {
    }

    /**
     * Type 95 (not drawn) and player state 33: nothing to do per frame.
     */
    private void updateFall() {
    }

    /**
     * Called on an actor just created or put in state 1 by its caller (a type-7 shot whose owner
     * is already in target, a carried object): refreshes collisionFlags at once, so its first
     * update already sees them.
     */
    public final void activate() {
        checkPlayerCollision();
    }

    /**
     * Type 140 after leaving a copy (updateAttack): the copy, which the constructor gives no
     * params, gets the 8-slot params of the thrown kinds (as type 160) and its frames; both set
     * params[7] to -1, so neither leaves another copy.
     */
    private void prepareThrow() {
        if (this.params == null || this.params.length < 8) {
            this.params = new int[8];
            this.params[0] = 1;
            this.params[1] = 0;
            this.params[2] = 4;
            this.params[3] = 7;
            this.params[4] = 5;
            this.params[6] = 14;
            this.configureFrames();
        }
        this.params[7] = -1;
    }

    // Progress flag bits that the canvas saves, restores and sets from scripts.
    public static int initialSet;
    public static int currentSet;
    // The hero carried over into the next level; nothing assigns it in this version.
    public static Actor pendingPlayer;
    public boolean transferred;
    // Written by the canvas's cutscene panels.
    public boolean screenSpace;
    public int drawMode;

    // Replays the current action from its first frame.
    public final void restartAnimation() {
        frameIndex = 0;
        frameTick = 0;
    }

    // Animations are always enabled in this version.
    public static boolean isMotionEnabled() {
        return true;
    }
}
