/**
 * Drives a fighting-game actor: patrol, seek and attack routines that pick animations and timers,
 * plus hit handling and an AI-mode selector. Almost all per-actor state lives in the params array
 * by index. params[14] is a countdown shared by every routine, so a value set by one routine
 * (onHit, onStateChange, updateSeek) decides what the next routine does on its next tick. Every
 * routine reacts to the static player2, and the static cooldown is read and written by any actor
 * running updateAi, which limits how often enemies start attacks. Projectiles are new Actor
 * instances that are activated with this actor as their target.
 */
public final class Actor {
    /**
     * Holds four equal values; onHit indexes this array with GameController.bestTime to replace
     * the damage of strike types 17, 18, 21 and 26, so bestTime must stay within 0..3 or the
     * lookup throws.
     */
    public static int[] DEFAULT_WIDTHS = { 3, 3, 3, 3 };
    public static int[] TIER_FOUR_VALUES = { 10, 10, 10, 10, 15, 15, 15, 15, 15 };
    public static Actor player;
    /**
     * The actor every shown AI routine measures distance and facing against, and the one that
     * receives hits from attacks.
     */
    public static Actor player2;
    public static Actor altTarget;
    public static Actor bossSprite;
    public static Actor blockSprite;
    public static boolean paused;
    /**
     * Because this is static, all actors share it: updateAi sets it to getReach() when an attack
     * animation ends, and while it is above zero no actor's pattern step of 1 can start an attack.
     */
    public static int cooldown;
    public static int cameraY;
    public static int lastY;
    public static int[] buttonMasks;
    public static boolean isBoss;
    public int typeId;
    public int posX;
    public int posY;
    /**
     * Bit 0 is the facing; when it is set, projectiles spawn at negative x offsets with negative
     * speed. Bit 0x20000 is cleared whenever an attack starts or a hit lands, bit 0x2000000 is
     * cleared on a blocked dash, and bit 0x40000000 is set on death.
     */
    public int flags;
    /**
     * Indexed state as the shown code uses it: 1/2 hold a saved position, 5/6 the patrol bounds,
     * 7/8 the waits at each end, 12 the enemy kind (7..13), 13 the current speed, 14 the shared
     * countdown, 16/17 the attack-table row and step, 20 the base speed, 26 the screen-edge
     * margin, 36 the idle selector, 38 the strike count, 39 the death-side flag, 40 the health
     * threshold base and 43 the guard timer.
     */
    public int[] params;
    public int[] attributes;
    public Sprite sprite;
    public Actor target;
    public Actor prev;
    public Actor head;
    public boolean dying = false;
    public boolean dead = false;
    public int deltaX;
    public int deltaY;
    public int layer;
    public int groupId;
    public int state;
    public int state2;
    public int delay2;
    public int health;
    public int action;
    public int frameIndex;
    public int frameTick;
    public boolean grounded;
    public int animFrame = 0;

    private void updatePatrol() {
        if (this.groupId != -2) {
            // Clears bits 30 and 31 every tick, including the 0x40000000 death mark that onHit
            // sets, except for actors whose groupId is -2.
            this.flags &= 0x3fffffff;
        }
        // Restores walking speed to the base value, because updateAi may have left it doubled.
        this.params[13] = this.params[20];
        if (this.isInterrupted()) {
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
                if (this.posX >= -GameController.camera.offsetX + this.params[26] && this.posX <= -GameController.camera.offsetX + 81920 - this.params[26]) {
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
    
    private void setState(final int n) {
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
            GameController.handleCommand(this.params[21] + 100, 1);
            this.params[21] = 0;
        }
        if (this.state2 == 0) {
            final int[] params = this.params;
            final int n2 = 14;
            --params[n2];
            this.setAnimation(0);
            // Leaving the movable area or the screen window drops the actor to state 6 but does
            // not return, so the pattern step below can still run on this same tick.
            if (!this.canMoveTo(this.params[13], false, true, false) || this.posX < -GameController.camera.offsetX + this.params[26] || this.posX > -GameController.camera.offsetX + 81920 - this.params[26]) {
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
                            if (GameController.abs(Actor.player2.posX - this.posX) > 17920 || GameController.abs(Actor.player2.posY - this.posY) >= 17920 || !this.isAhead(Actor.player2)) {
                                Actor.cooldown = 0;
                                this.params[41] = 0;
                                this.state2 = 0;
                            }
                            else {
                                this.setState(13);
                                this.params[14] = this.getCooldown();
                            }
                        }
                        else {
                            this.setState(2);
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
                        Actor.player2.takeHit(15, this.flags & 0x1, 2);
                        this.state2 = 4;
                        this.params[14] = this.getCooldown();
                    }
                }
                else {
                    if (GameController.abs(Actor.player2.posX - this.posX) > 11264 && GameController.abs(Actor.player2.posY - this.posY) < 10240 && this.isAhead(Actor.player2) && Actor.player2.state != 9) {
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
                    if (GameController.abs(Actor.player2.posX - this.posX) <= 11264 && GameController.abs(Actor.player2.posY - this.posY) < 10240 && this.isAhead(Actor.player2) && Actor.player2.state != 9) {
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
                        Actor.player2.takeStrike(20, this.flags & 0x1, 15);
                    }
                }
                if (this.isAnimationEnd()) {
                    this.setAnimation(37);
                    this.state = 4;
                    GameController.playSound(37);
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
                if (this.params[12] == 7 && this.frameTick == 0 && (this.frameIndex == 2 || this.frameIndex == 6) && GameController.abs(Actor.player2.posX - this.posX) <= 17920 && GameController.abs(Actor.player2.posY - this.posY) < 17920) {
                    Actor.player2.takeHit(10, ((this.flags & 0x1) == 0x0) ? 0 : 1, 2);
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
            GameController.playSound(41);
            final Actor actor2 = new Actor(7, 3, (this.posX >> 8) + (((this.flags & 0x1) != 0x0) ? -52 : 52), (this.posY >> 8) - 32 + 7, new int[] { ((this.flags & 0x1) != 0x0) ? -2048 : 2048, 0, 0, 0, 14, 0, 0 });
            actor2.flags |= (this.flags & 0x1);
            actor2.target = this;
            actor2.activate();
        }
        else if ((this.frameIndex == 4 || this.frameIndex == 6 || this.frameIndex == 8) && this.frameTick == 0 && this.params[12] == 12) {
            GameController.playSound(9);
            final Actor actor3 = new Actor(7, 3, (this.posX >> 8) + (((this.flags & 0x1) != 0x0) ? -12 : 12), (this.posY >> 8) - 32 + 7, new int[] { ((this.flags & 0x1) != 0x0) ? -2048 : 2048, 0, 0, 0, 4, 0, 0 });
            actor3.flags |= (this.flags & 0x1);
            actor3.target = this;
            actor3.activate();
        }
        else if (this.frameIndex == 1 && this.frameTick == 0 && (this.params[12] == 9 || this.params[12] == 10 || this.params[12] == 13)) {
            GameController.playSound(9);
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
        if (this.health <= 0 || this.state == 2) {
            return;
        }
        switch (n3) {
            case 27: {
                GameController.playSound(14);
                break;
            }
            case 34: {
                GameController.playSound(39);
                break;
            }
            default: {
                break;
            }
        }
        // These strike types ignore the passed damage and add to params[38]. Example: after three
        // such strikes params[38] reaches 3 and health is forced to 0, whatever health was left.
        if (n3 == 18 || n3 == 17 || n3 == 21 || n3 == 26) {
            n = Actor.DEFAULT_WIDTHS[GameController.bestTime];
            final int[] params = this.params;
            final int n5 = 38;
            ++params[n5];
            if (this.params[38] >= 3) {
                this.health = 0;
            }
        }
        if (n3 == 23 || n3 == 24) {
            this.health = 0;
        }
        boolean b = false;
        // While the guard timer params[43] is positive, no damage is applied. b records whether
        // damage was applied, and the threshold check at the end of the method depends on it.
        if (this.params[43] <= 0) {
            this.health -= n;
            b = true;
        }
        // Counts a hit in GameController.dragX when prev's target is player2 and prev's typeId is
        // not 165.
        if (this.prev != null && this.prev.target == Actor.player2 && this.prev.typeId != 165) {
            ++GameController.dragX;
        }
        if (this.health <= 0) {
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
                if (this.isAhead(GameController.player2)) {
                    this.flags ^= 0x1;
                }
                this.setActionState(36, 2, true);
                if (n3 == 24) {
                    ++GameController.bonusTimer;
                }
            }
            else if (n3 == 17 || n3 == 23) {
                this.playSfx(36);
                this.setActionState(13, 2, false);
                if (n3 == 23) {
                    ++GameController.bonusTimer;
                }
            }
            else if (n3 == 6) {
                this.setActionState(54, 2, false);
                this.playSfx(-1);
            }
            else if (n3 == 9) {
                this.playSfx(24);
                this.setActionAndState(1, 2);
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
                GameController.playSound(36);
                this.params[14] = getBaseRange();
                if (this.isAhead(GameController.player2)) {
                    this.flags ^= 0x1;
                }
                this.setActionState(23, 12, true);
            }
            else if (n3 == 17) {
                if (Actor.player2.action != 18) {
                    GameController.playSound(36);
                }
                this.params[14] = getBaseRange();
                this.setActionAndState(22, 12);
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
            if (this.health < this.params[40] >> 1 && this.params[43] != -1 && b) {
                this.params[43] = this.getFrameOffset();
            }
        }
        else if (this.health < this.getMoveSpeed() >> 1 && this.params[43] != -1 && b) {
            this.params[43] = this.getFrameOffset();
        }
    }
    
    private void playSfx(final int n) {
        // When delay2 is a multiple of 3 (0, 3, 6, ...), sound 31 plays instead of the requested
        // one and sfxCounter resets. Otherwise a non-negative n plays, -1 plays nothing, and the
        // counter increments.
        if (this.delay2 % 3 == 0) {
            GameController.playSound(31);
            GameController.sfxCounter = 0;
            return;
        }
        if (n >= 0) {
            GameController.playSound(n);
        }
        ++GameController.sfxCounter;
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
        if (Actor.altTarget != null && Actor.bossSprite != null && GameController.abs(Actor.player2.posX - Actor.altTarget.posX) < 8192 && GameController.abs(Actor.player2.posX - Actor.bossSprite.posX) < 8192) {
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
            if ((Actor.paused || GameController.alertShown) && (Actor.player2.posX < -Actor.player.posX + 8192 || Actor.player2.posX > -Actor.player.posX + 81920 - 8192) && this.typeId == 19211 && (this.state != 8 || this.isAnimationEnd())) {
                return 2;
            }
            if (Actor.player2.params[26] == 1 && (this.state == 2 || this.state2 == 2)) {
                return 0;
            }
            if (Actor.player2.params[26] == 1) {
                return 2;
            }
            if (this.typeId == 19211 && this.state == 3 && this.health <= 0) {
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
            GameController.handleCommand(this.params[22] + 100, this.params[42]);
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
                        switch (GameController.currentLevel2) {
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
            this.setAnimation(30 + GameController.nextRandom() % 4);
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
}
