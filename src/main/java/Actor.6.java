/**
 * Holds one character's per-tick state and the player state machine that moves it, working in
 * fixed-point positions. Positions are shifted right by 8 to give the pixel coordinates handed to
 * spawned actors, and by 12 to give the tile cells read through tileValueAt. Each handler reads
 * the shared GameCanvas input masks, then changes state, flags and params, often ending in
 * resetPlayerAction, which always acts on the static player2 rather than on the caller. Bit
 * 0x20000 of flags marks a second mode that changes which input branches apply and which animation
 * resetPlayerAction chooses.
 */
public final class Actor {
	public int animFrame = 0;

	public boolean active;

	public int posX;

	public int posY;

	public int deltaX;

	public int typeId;

	/**
	 * Bit 0x1 selects the facing side: when set, spawn offsets, projectile velocities and tile
	 * probes use the negative direction. Bits 0x20000 and 0x2000000 are also set and cleared by
	 * the handlers.
	 */
	public int flags;

	public int deltaY;

	public int state;

	public int state2;

	public int delay;

	public Sprite sprite;

	public int action;

	public int frameIndex;

	public int frameTick;

	/**
	 * Numbered slots read by the handlers: params[5] picks the attack kind, params[24] arms an
	 * attack, params[3] holds a saved posY and params[12] counts landing waits.
	 */
	public int[] params;

	public Actor target;

	public Actor prev;

	public Actor link;

	public boolean dying = false;

	public static final int STATE_ACTING = 1;

	public static final int STATE_WALK = 2;

	public static final int STATE_HIT = 15;

	public static final int STATE_THROW = 21;

	public static int[] SPAWN_DELAY_PER_LEVEL = { 10, 10, 10, 10, 15, 15, 15, 15, 10 };

	public static int[] SPAWN_DELAY_PER_LEVEL_50 = { 10, 10, 10, 10, 15, 15, 15, 15, 15 };

	public static int[] SPEED_CONFIG_A = { 3, 6, 5, 6, 7, 6, 6, 8, 8 };

	public static int[] SPEED_CONFIG_B = { 3, 3, 5, 5, 5, 10, 10, 10, 10 };

	public static int[] frameTableA;

	public static int[] frameTableB;

	public static Actor player;

	public static Actor player2;

	public static Actor focusActor;

	public static Actor sampleChar;

	public static Actor refChar;

	public static boolean paused;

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
			delay = 6;
			state = Actor.STATE_HIT;
		} else if (params[5] == 32) {
			delay = 6;
			state = Actor.STATE_HIT;
		} else if (params[5] == 8) {
			delay = 3;
			state = Actor.STATE_HIT;
		} else
			state = Actor.STATE_ACTING;
		// Arms the attack that updateBehavior carries out on the following frames.
		params[24] = 1;
	}

	private void attackNearby() {
		setAnimation((GameCanvas.dataBuffer[8] == 1) ? 208 : 76);
		if (refChar != null && refChar.state != 0) {
			// The hit box is 10240 units across and 5632 units up or down around this actor. The
			// same box is applied to every effect of typeId 19211 that is not in state 2.
			if (GameCanvas.abs(posX - refChar.posX) <= 10240 && GameCanvas.abs(posY - refChar.posY) <= 5632) {
				spawnEffect(44);
				GameCanvas.playSound(35);
				for (int i = 0; i < GameCanvas.activeCount2; i++) {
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
		if (GameCanvas.dataBuffer[8] != 1 || (GameCanvas.dataBuffer[8] == 1 && frameIndex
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
				actor.spawn();
			} else if (params[5] == 64) {
				int j = 0;
				if (refChar != null)
					j = GameCanvas.abs(posX - refChar.posX);
				// k and l tell whether a near swing (88–90) or a far swing (91–93) is already
				// playing, so a new swing is not chosen mid-animation.
				int k = (action >= 88 && action <= 90) ? 1 : 0;
				int l = (action >= 91 && action <= 93) ? 1 : 0;
				if (refChar != null && refChar.state != 0 && j <= 12800
						&& GameCanvas.abs(posY - refChar.posY) <= 5632) {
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
							refChar.spawnEffect(16);
						}
						GameCanvas.playSound(35);
						params[24] = 0;
						if (refChar.typeId == 65 && refChar.params[5] == 2 && refChar.state == 1)
							refChar.handleCollision(3, flags & 0x1, 29);
						for (int j1 = 0; j1 < GameCanvas.activeCount2; j1++) {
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
					actor.spawn();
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
				GameCanvas.sprites[64].variant = -1;
				params[5] = 64;
			} else {
				GameCanvas.sprites[63].variant = 0;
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

	private void clearTarget() {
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
			delay = 20;
		} else if (delay <= 0 && action != 58) {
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
		boolean bool2 = ((GameCanvas.keyState & 0x4020) != 0) ? true : false;
		boolean bool3 = ((GameCanvas.inputMask & 0x8000) != 0) ? true : false;
		boolean bool4 = ((GameCanvas.inputMask & 0x404) != 0) ? true : false;
		boolean bool5 = ((GameCanvas.inputMask & 0x900) != 0) ? true : false;
		boolean bool6 = checkInputB();
		boolean bool7 = checkInputA();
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
				delay = 20;
			} else if (bool1 || bool4 || bool5 || bool8 || bool10 || bool11 || bool12) {
				delay = 0;
			}
		}
		if (bool2) {
			// Attack input is honoured only once delay has expired, or during action 9, which also
			// clears delay.
			if (delay <= 0 || action == 9) {
				if (action == 9)
					delay = 0;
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
						delay = 0;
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
		boolean bool2 = ((GameCanvas.keyState & 0x4020) != 0) ? true : false;
		boolean bool3 = ((GameCanvas.inputMask & 0x8000) != 0) ? true : false;
		boolean bool4 = ((GameCanvas.inputMask & 0x404) != 0) ? true : false;
		boolean bool5 = ((GameCanvas.inputMask & 0x900) != 0) ? true : false;
		boolean bool6 = checkInputB();
		boolean bool7 = checkInputA();
		boolean bool8 = hasBlockFlag(GameCanvas.inputMask, flags);
		boolean bool9 = hasBlockFlag(GameCanvas.inputMask, flags ^ 0x1);
		boolean bool10 = hasFacingFlag(GameCanvas.inputMask, flags);
		boolean bool11 = hasFacingFlag(GameCanvas.inputMask, flags ^ 0x1);
		if (action == 9) {
			if (bool6 || bool7) {
				delay = 20;
			} else if (bool1 || bool4 || bool5 || bool8 || bool9 || bool10 || bool11) {
				delay = 0;
			}
		}
		if (bool2) {
			// During actions 0, 2 and 9 the attack goes through immediately and delay is cleared.
			if (delay <= 0 || action == 0 || action == 2 || action == 9) {
				if (action == 0 || action == 2 || action == 9)
					delay = 0;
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
					delay = 0;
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
		if (isWalkableTile(tileValueAt(i, j + 1))) {
			posX = (i << 12) + 2048;
			setState(Actor.STATE_THROW, 12);
			return true;
		}
		if (isWalkableTile(tileValueAt(i - 1, j + 1))) {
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
			if (isSolidTile(tileValueAt(j, k - n)))
				m |= 1 << n;
		}
		// The return value is 0 when nothing was handled, 1 for a wait or snap step and 6 for a
		// blocked landing. Callers treat any nonzero value as having consumed the tick.
		if (m == 0) {
			if (isGroundTile(tileValueAt(j, k + 1))) {
				params[12] = 0;
				return 0;
			}
			if (state == 5 || state == 8) {
				if (GameCanvas.inputMask != 0 || GameCanvas.keyState != 0)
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

	private void updateWalking() {
		if (delay != 0)
			delay = 0;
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
		if (action != 80 && checkInputB()) {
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
		if (delay != 0)
			delay = 0;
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
		if (!checkInputB())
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
		if (isSolidTile(tileValueAt(j, k))) {
			if (!isSolidTile(tileValueAt(i, k)))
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
}
