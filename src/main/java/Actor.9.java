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
public final class Actor {

    public int typeId;
    public int flags;
    public Sprite sprite;
    public Actor prev;
    public int posX;
    public int posY;
    public int lastX;
    /**
     * Per-type settings and counters; each update method reads its own slots, so one index means
     * different things for different behaviours.
     */
    public int[] params;
    /**
     * Linked actor; spawnLinked sets the link both ways, and updateFollow clears the back link
     * before removing itself.
     */
    public Actor target;
    public int state;
    public int state2;
    public int groupId;
    public int action;
    public int delay2;
    public int moveMode;
    /**
     * Four-int box reused as scratch by getBounds, resolvePush and the zone methods, laid out as
     * left, top, right, bottom.
     */
    public int[] bounds;
    public int animFrame = 0;
    public int frameIndex;
    public boolean grounded;

    public static Actor player;
    public static Actor player2;
    /**
     * When set and delay2 is not positive, the state-2 glide in updateBehavior moves at a third of
     * its speed.
     */
    public static boolean paused;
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

        boolean standingOnRight = isSolid(tileAt(tileX, tileY + 1));
        boolean standingOnLeft = isSolid(tileAt(tileX - 1, tileY + 1));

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
        sprite.getFrameBounds(bounds, action, frameIndex,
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
                    moveMode = 2;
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
                boolean noGroundAhead = isHazard(tileAt(((posX + 2048) >> 12) + (((facingLeft = ((flags & 1) != 0x0)) ? -1 : 0)), (posY >> 12) - 1));
                switch (typeId) {
                    case 160:
                    case 161:
                    case 159:
                        for (int j = 0; j < GameCanvas.activeCount2; ++j) {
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
                                ++GameCanvas.bonusTimer;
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
                    if (isSolid(tileAt(i =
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
    private void updateChase() {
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
            if (isSolid(tileAt(posX >> 12, (posY >> 12) + 1))) {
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
     * glides, while 1 breaks on contact; both spawn type 8 actors and count GameCanvas.coinCount
     * on removal.
     */
    private void updateBehavior() {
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
                        for (int j = 0; j < GameCanvas.activeCount2; ++j) {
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
                        for (int j = 0; j < GameCanvas.activeCount2; ++j) {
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
                    for (int j = 0; j < GameCanvas.activeCount2; ++j) {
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
                        ++GameCanvas.coinCount;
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
                            ++GameCanvas.coinCount;
                        }
                    }
                    if (params[8] == 1) {
                        for (int j = 0; j < GameCanvas.activeCount2; ++j) {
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
                        for (int j = 0; j < GameCanvas.activeCount2; ++j) {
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
                        ++GameCanvas.coinCount;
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

    private void playDeath() {
        setAnimation(5);
    }

    /**
     * Follower shot: state 0 ends it by unlinking its target (a type 93 target gets state 3 when
     * params[2] is nonzero) and marking itself removed; otherwise state 5 keeps it 12800 units
     * above player2.
     */
    private void updateFollow() {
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
        // Wraps GameCanvas.shotCount to 0 once it reaches 8; it is not incremented here.
        if (GameCanvas.shotCount >= 8) {
            GameCanvas.shotCount = 0;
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
        registerActor(shot, 341);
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
        if (GameCanvas.shotCount >= 8) {
            GameCanvas.shotCount = 0;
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
        registerActor(shot, 337);
    }

}
