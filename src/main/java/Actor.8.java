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
public final class Actor {
    public int counter = 0;
    public boolean enabled;
    /**
     * Fixed point: posX >> 12 is the tile column, and posX >> 8 is the 1/16-tile coordinate passed
     * to the constructor here.
     */
    public int posX;
    public int posY;
    public int speed;
    public int deltaX;
    public int deltaY;
    public int facing;
    public int typeId;
    /**
     * Bit field. Bit 0 is set by tryTurnLeft and cleared by tryTurnRight, and it selects the
     * lower-x side in the searches. Bit 17 makes applyDamage absorb hits. Bit 29 is set by
     * beginDeath and updateWalker.
     */
    public int flags;
    public int groupId;
    public int state;
    public int state2;
    public int timer;
    public int health;
    public Sprite sprite;
    public int action;
    public int frameIndex;
    public int[] bounds;
    /**
     * Numbered slots used by index. For example, slot 21 counts calls with down held, slot 56 is
     * the hit cooldown, and slot 64 picks the idle animation.
     */
    public int[] params;
    /**
     * For spawners, the latest spawned actor. The spawned actor's own target points back at its
     * spawner.
     */
    public Actor target;
    public Actor linkedActor;
    /**
     * The one actor made by spawnShadow, or null when none exists.
     */
    public Actor head;
    public static int[] frameDelays = new int[]{3, 3, 5, 3, 5, 6, 6, 6, 6};
    public static Actor player;
    public static Actor player2;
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
    public static boolean paused;
    public static int[] scaleIndices;
    public static int[] buttonMasks;
    public static boolean fireMode;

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
        boolean upHeld = (GameCanvas.keyState & 1028) != 0;
        boolean downHeld = (GameCanvas.keyState & 2304) != 0;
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
            if (Actor.isClimbable(Actor.tileAt(this.posX >> 12, (this.posY >> 12) - 3)) || Actor.isSupport(Actor.tileAt(this.posX >> 12, (this.posY >> 12) - 3))) {
                ++this.frameIndex;
                if (this.frameIndex >= this.sprite.frameCounts[this.action]) {
                    this.frameIndex = 0;
                }
                if (Actor.isClimbable(Actor.tileAt(this.posX >> 12, (this.posY >> 12) - 3))) {
                    this.posY -= 2048;
                }
            } else {
                // Nothing to climb above: this resets the hold counter, timer and bit 17. It hands
                // over to setState(20, 1) only when a support tile lies beside the actor two rows
                // up.
                this.params[21] = 0;
                this.timer = 0;
                this.flags &= -131073;
                if (Actor.isSupport(Actor.tileAt((this.posX >> 12) - 1, (this.posY >> 12) - 2)) || Actor.isSupport(Actor.tileAt((this.posX >> 12) + 1, (this.posY >> 12) - 2))) {
                    this.setState(20, 1);
                    this.flags &= -536870913;
                }
            }
        } else if (downHeld) {
            if (Actor.isClimbable(Actor.tileAt(this.posX >> 12, (this.posY >> 12) + 1))) {
                this.checkStomp(false);
                if (this.params[21] >= 4) {
                    this.frameIndex = 0;
                    if (Actor.isClimbable(Actor.tileAt(this.posX >> 12, (this.posY >> 12) + 1))) {
                        this.posY += 4096;
                    }
                } else {
                    // On a slow descent the frames run backwards, wrapping from 0 to the last
                    // frame of the action.
                    --this.frameIndex;
                    if (this.frameIndex < 0) {
                        this.frameIndex = this.sprite.frameCounts[this.action] - 1;
                    }
                    if (Actor.isClimbable(Actor.tileAt(this.posX >> 12, (this.posY >> 12) + 1))) {
                        this.posY += 2048;
                    }
                }
            } else {
                this.params[21] = 0;
                // Support directly below ends the climb in state 1. Otherwise the actor drops into
                // state 4.
                if (Actor.isSupport(Actor.tileAt(this.posX >> 12, (this.posY >> 12) + 1))) {
                    this.state = 1;
                    this.flags &= -536870913;
                    this.flags &= -131073;
                    this.timer = 0;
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
        for (xStep = 0; !Actor.isSolid(Actor.tileAt(tileX + dx + xStep * dx, tileY)); ++xStep) {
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
        if (!(Actor.isBlocked(Actor.tileAt(bx - 3, by - 4)) || Actor.isBlocked(Actor.tileAt(bx - 2, by - 4)) || Actor.isBlocked(Actor.tileAt(bx - 3, by - 3)) || Actor.isBlocked(Actor.tileAt(bx - 2, by - 3)) || Actor.isBlocked(Actor.tileAt(bx - 3, by - 2)) || Actor.isBlocked(Actor.tileAt(bx - 2, by - 2)) || Actor.isBlocked(Actor.tileAt(bx - 3, by - 1)) || Actor.isBlocked(Actor.tileAt(bx - 2, by - 1)))) {
            int distance = Actor.countTilesToWall(this.posX, this.posY, 1);
            // A wall at distance 0 or 1 leaves too little room, so the move is refused.
            if (distance > 1) {
                this.flags |= 1;
                this.state = 9;
                this.params[22] = 1;
                this.state2 = 1;
                this.flags &= -536870913;
                this.params[3] = this.posY;
                this.timer = 0;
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
        if (!(Actor.isBlocked(Actor.tileAt(bx, by - 4)) || Actor.isBlocked(Actor.tileAt(bx + 1, by - 4)) || Actor.isBlocked(Actor.tileAt(bx, by - 3)) || Actor.isBlocked(Actor.tileAt(bx + 1, by - 3)) || Actor.isBlocked(Actor.tileAt(bx, by - 2)) || Actor.isBlocked(Actor.tileAt(bx + 1, by - 2)) || Actor.isBlocked(Actor.tileAt(bx, by - 1)) || Actor.isBlocked(Actor.tileAt(bx + 1, by - 1)))) {
            int distance = Actor.countTilesToWall(this.posX, this.posY, 0);
            if (distance > 1) {
                this.flags &= -2;
                this.state = 9;
                this.params[22] = 1;
                this.state2 = 1;
                this.flags &= -536870913;
                this.params[3] = this.posY;
                this.timer = 0;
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
        boolean upHeld = (GameCanvas.keyState & 1028) != 0;
        boolean downHeld = (GameCanvas.keyState & 2304) != 0;
        if (actionActive) {
            this.tryTurnLeft();
        } else if (specialActive) {
            this.tryTurnRight();
        } else if (upHeld) {
            this.state = 11;
        } else if (downHeld) {
            this.state = 11;
        } else if (this.timer <= 0) {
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
    public final void applyDamage(int damage, int hitDir, int type) {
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
        if (this.health <= 0) {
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
        this.health -= damage;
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
        if (this.health <= 0) {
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
        if (Actor.isSolid(Actor.tileAt(tileX, tileY - 1))) {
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
        for (int i = 0; i < GameCanvas.doorCount; ++i) {
            Actor door = GameCanvas.doorObjects[i];
            if (door.params[5] != 2 || !door.hasFlag(4) || door.state != 1 || Actor.isObstructed(Actor.findFreeSpot(door, Actor.player2, Actor.player2.posY - 15360, Actor.player2.posY)) || door.posY < Actor.player2.posY - 15360 || door.posY > Actor.player2.posY) continue;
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
        for (int i = 0; i < GameCanvas.activeCount2; ++i) {
            Actor actor = GameCanvas.effects[i];
            if ((actor.flags & 8388608) != 0 || actor.state == 3 || actor.state == 8 || actor.state == 2 || (actor.flags & 1073741824) == 0 && !actor.hasFlag(flag) || !actor.hasFlag(flag) || actor.health <= 0 || ignoreEnemies && GameCanvas.abs(Actor.player2.posY - actor.posY) > 4096 || !ignoreEnemies && GameCanvas.abs(Actor.player2.posY - actor.posY) > 12288) continue;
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
                if (!Actor.isSolid(Actor.tileAt(x, sy - 2))) continue;
                altTarget = null;
                break;
            }
        }
        if (ignoreEnemies && bossSprite != null) {
            int ex = bossSprite.posX >> 12;
            for (int x = sx; x < ex; ++x) {
                if (!Actor.isSolid(Actor.tileAt(x, sy - 2))) continue;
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
            if ((Actor.player2.flags & 131072) == 0 && Actor.isSolid(Actor.tileAt(tx, ty))) {
                --ty;
            }
            while (Actor.isSolid(Actor.tileAt(tx, ty))) {
                // The edge test comes before each step, so a solid tile at column mapWidth (or at
                // column 0 going left) returns -1 instead of stepping past.
                if (tx >= GameCanvas.mapWidth) {
                    return -1;
                }
                ++tx;
            }
            return tx << 4;
        }
        if ((Actor.player2.flags & 131072) == 0 && Actor.isSolid(Actor.tileAt(tx, ty))) {
            --ty;
        }
        while (Actor.isSolid(Actor.tileAt(tx, ty))) {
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
        if (GameCanvas.dataBuffer[10] == 1) {
            return;
        }
        if (index == 8) {
            Actor.player2.params[35] -= deduction;
        }
    }

    public static boolean isPlayingState() {
        return GameCanvas.currentLevel2 == 1 || GameCanvas.currentLevel2 == 3 || GameCanvas.currentLevel2 == 5 || GameCanvas.currentLevel2 == 7;
    }

    /**
     * Spawner step. In state 3 it spawns when there is no child or the last child is in state 2.
     * In state 1 it waits. health holds the spawns left and drops by one per spawn. params[12],
     * once copied from params[11], counts calls in state 1 and zeroes health when it reaches 1.
     */
    private void trySpawnChild() {
        if (this.state == 3) {
            if (this.health > 0 && (this.target == null || this.target.state == 2)) {
                this.awardBonus();
                if (this.target != null && this.target.state == 2) {
                    this.target.deactivate();
                }
                this.setState(19, 1);
                // timer reads params[10] before it is overwritten with -1, so a value of 2045
                // gives a timer of 45.
                this.timer = this.params[10] % 1000;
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
                this.target.timer = 6;
                if (this.params[12] == 0 && this.params[11] > 0) {
                    this.params[12] = this.params[11];
                }
                --this.health;
            }
        } else if (this.state == 1) {
            this.setAnimation(7);
            if (this.health > 0) {
                // Going back to state 3 needs timer below zero and health below params[9], as well
                // as a free child slot.
                if (this.timer < 0 && this.health < this.params[9] && (this.target == null || this.target.state == 2)) {
                    this.awardBonus();
                    this.setState(18, 3);
                }
                if (this.params[12] > 1) {
                    --this.params[12];
                } else if (this.params[12] == 1) {
                    this.health = 0;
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
            if (this.health > 0 && (this.target == null || this.target.state == 2)) {
                if (this.target != null && this.target.state == 2) {
                    this.target.deactivate();
                }
                this.state = 1;
                this.timer = this.params[10] % 1000;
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
                --this.health;
            }
        } else if (this.state == 1 && this.health > 0 && this.timer < 0 && this.health < this.params[9] && (this.target == null || this.target.state == 2)) {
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
                if (this.health > 0 && this.params[20] == 1) {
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
            if (this.isWithin(Actor.player2, 6144)) {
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
                while (npcId < GameCanvas.buttonCount) {
                    Actor npc = GameCanvas.buttonObjects[npcId];
                    if (npc.groupId == this.params[0]) {
                        npc.setAnimation(5);
                        npc.state = 2;
                        Actor.player2.posX = npc.posX;
                        Actor.player2.posY = npc.posY;
                        GameCanvas.snapCameraToPlayer();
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
}
