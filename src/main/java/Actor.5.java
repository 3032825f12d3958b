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
public final class Actor {
	public int slot = 0;
	public boolean active;
	public int posX;
	public int posY;
	public int lastX;
	public int type;
	public int flags;
	public int groupId;
	public int state;
	public int subState;
	public int delay2;
	public int waitTimer;
	public Sprite sprite;
	public int action;
	public int frameIndex;
	public int[] bounds;
	public int[] params;
	public Actor target;
	public Actor prev;
	public boolean dying = false;
	/**
	 * Three parallel tables of nine entries; entry i in one table goes with entry i in the other
	 * two.
	 */
	public static int[] hitWidths = {10, 10, 10, 10, 15, 15, 15, 15, 10};
	public static int[] hitHeights = {10, 10, 10, 10, 15, 15, 15, 15, 15};
	public static int[] frameCounts = {3, 6, 5, 6, 7, 6, 6, 8, 8};
	public static Actor player;
	public static Actor actorCamera;
	public static Actor altTarget;
	public static Actor bossSprite;
	public static boolean paused;
	public static int cooldown;
	public static int flinchTimer;
	public static int frameTick;
	public static int anchorX;
	public static int anchorY;
	public static boolean slowMotion;
	public static int lastY;
	public static int comboCount;
	public static int hitCount;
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
		if ((player.type == 18954)) {
			int dist = 999999;
			for (int a = 0; a < GameCanvas.actorCount; a++) {
				Actor a2 = GameCanvas.actors[a];
				// A projectile whose owner is type 19211 never picks another 19211 actor.
				if (target.type == 19211 && a2.type == 19211) {
					continue;
				}
				// Only types 18954 and 19211, and type 65 with params[5] from 2 to 5, can be
				// candidates.
				if ((a2.type != 18954) && (a2.type != 19211) && ((a2.type != 65) || ((a2.params[5] != 2) && (a2.params[5] != 3) && (a2.params[5] != 4) && (a2.params[5] != 5)))) {
					continue;
				}
				if (a2.type == 19211) {
					// A 19211 actor is skipped in states 2, 3 and 4, in state 7 with subState 12,
					// and in state 8 while its animation is still running.
					if (((a2.state == 2) || ((a2.state == 7) && (a2.subState == 12)) || (a2.state == 4) || ((a2.state == 8) && (!a2.isAnimationEnd())))) {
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
				if (!isValidTarget(a2)) {
					continue;
				}
				// When a projectile not owned by the player meets a type-65 kind-2 actor, any best
				// candidate found so far is dropped, but actors later in the array can still be
				// chosen.
				if ((a2.type == 65) && (a2.params[5] == 2) && (target != player)) {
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
			if ((b.type == 18954)) {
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
		else if (((player.type == 18954))) {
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
				if (((isSolid(tt)))) {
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
						if ((isSolid(tt))) {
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
								if (((a2.type == 171)) && (intersects(this.bounds, rect))) {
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
		if (player.type == 18954 && this.state == 1) {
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
				if (a2.target == player) {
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
			if ((a2.type == 65) && (intersects(rect, a2.getBounds())) && ((a2.params[5] == 2) || (a2.params[5] == 3) || (a2.params[5] == 1) || (a2.params[5] == 0))) {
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
		if (ok && (target == player)) {
			GameCanvas.dragX++;
		}
		// The player can be hit only when player.params[25] is set or when the game is neither
		// paused nor in boss mode.
		if (player.params[25] != 0 || (!paused && !GameCanvas.bossMode)) {
			rect[0] = posX - 4096;
			rect[1] = posY - 4096;
			rect[2] = posX + 4096;
			rect[3] = posY + 4096;
			int hitType = target == player ? 10 : 30;

			if ((isReachable(player) || (player.action == 47)) && (intersects(rect, player.getBounds())) && (target != player)) {
				player.handleCollision(hitType, posX < player.posX ? 0 : 1, 6);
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
				if ((target == player)) {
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
					if (((a2.type == 65)) && (intersects(rect, rect2)) && ((a2.params[5] == 2) || (a2.params[5] == 3) || (a2.params[5] == 1))) {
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
			if (player.target == this) {
				player.target = null;
			}
			GameCanvas.markObjectRemoved(this);
			return;
		}
		if (params[2] == 2) {
			posY += 0x800;
		}
		if (params[2] == 0) {
			posY -= GameCanvas.clearAll;
			if (this == player.target) {
				posY = player.posY;
				posX = player.posX;
				setAnimation(3);
				flags &= ~1;
			}
		} else if (params[2] == 1 && target != null) {

			if (target.type == 7) {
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
		if (player.action == 46 && player.frameIndex == 6) {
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
		if (this == actorCamera) {
			return;
		}
		// In free-control mode, each direction key moves one tile (0x1000) per tick and sets
		// facing, the camera follows, and nothing else runs.
		if ((GameCanvas.playerControl)) {
			if ((GameCanvas.keyState & (0x0400 | 0x0004)) != 0) {
				posY -= 0x1000;
			}
			if ((GameCanvas.keyState & (0x0800 | 0x0100)) != 0) {
				posY += 0x1000;
			}
			if ((GameCanvas.keyState & (0x1000 | 0x0010)) != 0) {
				posX -= 0x1000;
				GameCanvas.bubbleY = 1;
				flags |= 1;
			}
			if ((GameCanvas.keyState & (0x2000 | 0x0040)) != 0) {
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
			if (((GameCanvas.keyState & 1) != 0) && (params[40] == 0) && (params[82] >= 8) && isPlayingState()) {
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
		if (GameCanvas.checkLevelEnd()) {
			return;
		}
		if ((sprite != null)) {
			if (isAnimationEnd()) {
				endPowerMode();
			}
		}
		lastX = posX;
		if (state != 30) {
			if (GameCanvas.cooldownTimer != 0) {
				GameCanvas.cooldownTimer = 0;
			}
		}
		if ((GameCanvas.cameraSnapping) && (GameCanvas.keyState != 0)) {
			GameCanvas.cameraSnapping = false;
		}
		// The main update runs only when no dirty flag and no pending actor are set; otherwise
		// only states 11 and 19 stay active, playing animation 15.
		if ((!GameCanvas.dirtyFlag) && (GameCanvas.pendingActor == null)) {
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
				if ((((GameCanvas.keyState & (0x0100 | 0x0800)) != 0) || ((GameCanvas.inputMask & (0x0100 | 0x0800)) != 0)) && ((action == 34) || (action == 0xe4))) {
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
				updateLanding();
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
		if (player.dying) {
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
					player.sprite.params = 1;
				} else {
					player.sprite.params = 0;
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
		if (player.params[40] == 1) {
			return false;
		}
		// A flagged object of type 159, 160, 161 or 0x77 that is still in state 0 is switched on
		// and the actor enters state 46. This applies only when params[81] is set, and not when
		// params[27] is 1 with params[57] already at 12.
		if ((params[27] != 1) || (params[57] < 12)) {
			if (params[81] == 1) {
				boolean ok = false;
				Actor a = GameCanvas.flaggedObjects[player.params[49]];
				if ((a.type == 159) || (a.type == 160) || (a.type == 161) || (a.type == 0x77)) {
					ok = true;
				}
				if ((ok) && (a.state == 0)) {
					params[81] = 0;
					a.state = 1;
					setState(46, state);
					a.activate();
					playEffect(24, a.params[6], a.params[1]);
					a.removeShadow();
					return true;
				}
			}
		}
		int[] rect2 = getBounds();
		// The first active debris actor that overlaps and lies ahead becomes the target, and the
		// actor enters state 47.
		for (int i = 0; i < GameCanvas.projectileCount; i++) {
			Actor a = GameCanvas.debrisActors[i];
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
}
