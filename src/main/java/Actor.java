/**
 * Sprite-animated game object with position, bounds and tile collision.
 */
public final class Actor
{
    /**
     * Unused by the methods shown here; animation progress is tracked through action, frameIndex
     * and frameTick instead.
     */
    public int animFrame = 0;
    public int cycleLimit;
    public boolean grounded;
    /**
     * Positions are fixed point with 4096 units per tile, so posX >> 12 gives the tile column and
     * 2048 is half a tile.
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
    public int deltaY;
    public int facing;
    public int typeId;
    /**
     * Bit 1 flips horizontally (facing left), bit 2 flips vertically, 0x2000000 makes an action
     * change call move(), 0x8000 and 0x10000 revert X or Y on a tile hit, and 0x20000 turns off
     * the headroom check in moveAndCheck.
     */
    public int flags;
    public int groupId;
    /**
     * Rebuilt by checkPlayerCollision each call: 5 for a box hit with the player, 1 when only the
     * position lies inside player.params, else 0.
     */
    public int collisionFlags;
    public int delay;
    public int state;
    public int state2;
    public int delay2;
    public boolean grounded2 = false;
    /**
     * Zero selects the landing branch in updateBehavior2 that plays sound 13; setActionState
     * clears it for type 0x4B0B in states 2 and 4.
     */
    public int waitTimer;
    public Sprite sprite;
    public int action;
    public int frameIndex;
    public int frameTick;
    /**
     * Four ints laid out as left, top, right, bottom in world units, allocated on first use by
     * getBounds and refilled on every later call.
     */
    public int[] bounds;
    /**
     * Per-actor slot array; this code uses 1 and 2 for a saved position, 3 for the Y where a fall
     * started, 4, 11, 12 for the speed and reach class, 18, 19, 32, 33 and 78 for the ladder flag.
     */
    public int[] params;
    public Actor target;
    public Actor prev;
    public Actor link;
    public Actor head;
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
    public static int[] baseCounts = {3, 3, 3, 3};
    public static int[] minLevelValues = {3, 5, 5, 5, 10, 10, 10, 10, 10};
    public static int[] minLevelValuesAlt = {3, 5, 5, 5, 5, 10, 10, 10, 10};
    public static int[] maxLevelValues = {10, 10, 10, 10, 15, 15, 15, 15, 10};
    public static int[] maxLevelValuesAlt = {10, 10, 10, 10, 15, 15, 15, 15, 15};
    /**
     * Indexed by GameCanvas.currentLevel2 in getMoveSpeed, so levels must stay within 0 to 8.
     */
    public static int[] SPEED_TABLE_A = {3, 6, 5, 6, 7, 6, 6, 8, 8};
    public static int[] SPEED_TABLE_B = {3, 3, 5, 5, 5, 10, 10, 10, 10};
    /**
     * Read by getMoveSpeed as the base speed when params[12] is 9, indexed by level just like the
     * two speed tables.
     */
    public static int[] frameDelays = {3, 3, 5, 3, 5, 6, 6, 6, 6};
    public static int[] levelCounters;
    public static int[] levelTotals;
    /**
     * Its bounds and params are read directly by checkPlayerCollision, so both must be filled
     * before other actors test against it.
     */
    public static Actor player;
    /**
     * setAnimationFrame updates the GameCanvas focus fields only for this actor, and adjustTarget
     * and canDrop read its facing bit.
     */
    public static Actor player2;
    public static Actor cachedActor;
    public static Actor pendingActor;
    public static Actor selectedActor;
    public static Actor activeActor;
    public static Actor spareActor;
    public static boolean stateFlag;
    public static int stepCount;
    public static int tickCount;
    public static int spawnCount;
    public static int hitCount;
    public static int comboCount;
    public static boolean activeFlag;
    public static int bonusCount;
    public static int[] positions;
    public static int[] sizes;
    public static int[] typeCodes;
    public static int rangeStart;
    public static int rangeEnd;
    public static int limitLow;
    public static int limitHigh;
    public static int boundLeft;
    public static int boundRight;
    public static int boundTop;
    public static int boundBottom;
    public static boolean pendingFlag;
    public static boolean holdFlag;
    public static boolean resetFlag;
    public boolean marked = false;

    static
    {
        int[] blank = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] blank1 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] blank2 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] blank3 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        levelCounters = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] blank4 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        levelTotals = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        stateFlag = false;
        comboCount = 0;
        activeFlag = true;
        positions = new int[]{90, 250, 90, 350, 300, 250, 300, 375};
        sizes = new int[]{90, 75, 75};
        typeCodes = new int[]{1028, 2, 8};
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
        if (action < 0 || sprite == null || sprite.actionFrames == null || action >= sprite.actionFrames.length)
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
                GameCanvas.focusSpriteId = sprite.actionFrames[this.action];
                int frameBase = sprite.actionOffsets[this.action] + (GameCanvas.focusSpriteId - 1);
                GameCanvas.focusOffsetX = sprite.frameData[frameBase * 5 + 2] << 8;
                GameCanvas.focusOffsetY = sprite.frameData[frameBase * 5 + 3] << 8;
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
        int frameOffset = this.sprite.actionOffsets[this.action] + this.frameIndex;
        int flatOffset = frameOffset * 5;

        // Get X offset from frame data
        this.deltaX = this.sprite.frameData[flatOffset + 2] << 8;
        if ((this.flags & 1) != 0)
        {
            this.deltaX = -this.deltaX;  // Horizontal flip
        }

        // Get Y offset from frame data
        this.deltaY = this.sprite.frameData[flatOffset + 3] << 8;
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
                if (isSolid(tileAt(tileX, tileY)) || isSolid(tileAt(tileX - 1, tileY)))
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
        if (this.frameIndex != this.sprite.frameCount(this.action) - 1)
        {
            return false;
        }

        // Check timer
        if ((played = this.sprite.frameDuration(this.action, this.frameIndex)) != 0)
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
        if (this.action >= this.sprite.actionFrames.length)
        {
            // An action index beyond the sprite's table falls back to action 0 and stays changed
            // on the actor.
            this.action = 0;
        }

        // Get base bounds from sprite
        if (this.frameTick >= 0)
        {
            this.sprite.fillBounds(bounds,
                                   action, frameIndex, 0, 0, flags, 0, 0);
        }
        else if (this.action >= 0)
        {
            this.sprite.fillFrameBounds(bounds, this.action, 0, 0);
        }
        else if (this.frameIndex >= 0)
        {
            this.sprite.fillBoundsFlags(bounds, this.frameIndex, 0, 0, this.flags, 0, 0);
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
                if (isSolid(tileAt(tx, ty)))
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
            int tile1 = tileAt(tileX - 1, tileY);
            int tile2 = tileAt(tileX, tileY);

            if (isSolid(tile1) || isSolid(tile2))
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
            tile1 = tileAt(tileX - 1, tileY);
            tile2 = tileAt(tileX, tileY);

            if (!isSolid(tile1) && !isSolid(tile2))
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

        boolean groundBelow = isSolidTile(tileAt(tileX, tileY + 1));
        boolean groundBelowLeft = isSolidTile(tileAt(tileX - 1, tileY + 1));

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
        if (isSolid(tileAt(tileX, tileY + 1)) && groundBelowLeft == flipped
            || isSolid(tileAt(tileX - 1, tileY + 1)) && groundBelow != flipped)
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

            if (isSolid(tileAt((posX + 2048) >> 12, tileY + 1)))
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

        boolean solidHere = isSolid(tileAt(tileX, tileY));
        boolean solidAhead = isSolid(tileAt(tileX + direction, tileY));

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
        if (!isSolid(tileAt(tileX, tileY)) && !isSolid(tileAt(tileX - 1, tileY)))
        {
            // Optionally require headroom: blocked if both rows above are solid
            if (flag && (isSolid(tileAt(tileX, tileY - 2)) || isSolid(tileAt(tileX - 1, tileY - 2)))
                && (isSolid(tileAt(tileX, tileY - 1)) || isSolid(tileAt(tileX - 1, tileY - 1))))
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

        boolean solid1 = isSolid(tileAt(tileX, tileY - 2));
        boolean solid2 = isSolid(tileAt(tileX + direction, tileY - 2));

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
            szA = SPEED_TABLE_A[GameCanvas.currentLevel2];
        }
        else if (this.params[12] == 8)
        {
            szA = SPEED_TABLE_B[GameCanvas.currentLevel2];
        }
        else if (this.params[12] == 9)
        {
            szA = frameDelays[GameCanvas.currentLevel2];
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
        switch (GameCanvas.currentLevel2)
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
            switch (GameCanvas.currentLevel2)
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
        switch (GameCanvas.currentLevel2)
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

}
