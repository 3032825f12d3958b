/**
 * Runs per-frame movement for a character on a tile map. Positions are fixed point, with 4096
 * units to one tile, so shifting right by 12 gives a tile index. runState dispatches on state2 to
 * take-off, to the airborne arc in updateMotion, and to landing. slideDown, updateWalk and
 * updateStep handle falling, walking off edges and stepping onto ledges, and each leaves state or
 * state2 set for the next frame. The jump arc lives in static fields, so all actors share one arc,
 * and most paths end by snapping posX to a tile edge or centre.
 */
public final class Actor {

	public static int[] DEFAULT_WIDTHS = { 3, 3, 3, 3 };
	public static Actor player2;
	public static Actor altTarget;
	public static Actor bossSprite;

	public static boolean paused;

	public Sprite sprite;
	public int action;
	public int frameIndex;
	/**
	 * posX >> 12 is the tile column, and posY >> 12 is the row of the feet; 2048 units is half a
	 * tile.
	 */
	public int posX;
	public int posY;
	public int deltaX;
	public int deltaY;
	/**
	 * Bit 0 set means facing left. Bit 0x20000000 is set when a climb starts and is cleared by
	 * slideDown and updateWalk.
	 */
	public int flags;
	public int state;
	public int state2;
	public int delay;
	public int delay2;
	public int waitTimer;
	public int groupId;
	/**
	 * Slot 3 holds posY as recorded by runState and is the reference for fall distance; slot 4 is
	 * the current fall speed.
	 */
	public int[] params;

	public int lastX;
	public int facing;
	public int animFrame = 0;
	public int collisionFlags;
	public Actor prev;

	public boolean grounded;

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
		if (((m = posY >> 12) - 3) >= canvas.mapHeight) {
			waitTimer = 0;
			setAnimation(32);
			state = 2;
			return;
		}

		boolean solidLeft = isSolid(tileAt(k - 1, m));
		boolean solidRight = isSolid(tileAt(k, m));
		int n = ((solidLeft) && (solidRight)) ? 3 : 0;
		if (n != 0) {
			snapToGround();
			updateBehavior2();
		} else {
			// A platform grab is tried only while bubbleX, bubbleY and bubbleAlpha are all zero,
			// first in column k and then in column k - 1.
			if ((canvas.bubbleY == 0) && (canvas.bubbleX == 0) && (canvas.bubbleAlpha == 0)) {
				n = ((isPlatform(tileAt(k, m))) || (isPlatform(tileAt(k, m - 1)))) && (isPlatform(tileAt(k, m - 2)))
						&& (isPlatform(tileAt(k, m - 3))) ? 1 : 0;
				if (n != 0) {
					posX = ((k << 12) + 2048);
					setAnimation(15);
					state = 11;
					flags |= 0x20000000;
					return;
				}
				n = ((isPlatform(tileAt(k - 1, m))) || (isPlatform(tileAt(k - 1, m - 1)))) && (isPlatform(tileAt(k - 1, m - 2)))
						&& (isPlatform(tileAt(k - 1, m - 3))) ? 1 : 0;
				if (n != 0) {
					posX = (((k << 12) - 2048) + 0);
					setAnimation(15);
					state = 11;
					flags |= 0x20000000;
					return;
				}
			}
			if ((waitTimer > 0) || ((!solidLeft) && (!solidRight))) {

				boolean wallLeft = isWall(tileAt(k - 1, m));
				boolean wallRight = isWall(tileAt(k, m));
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
			if (((!isWall(tileAt(i, j + 1))) && (!isPlatform(tileAt(i, j + 1)))) || ((!isWall(tileAt(i - 1, j + 1))) && (!isPlatform(tileAt(i - 1, j + 1))))) {
				int n = params[4];
				posY += n + 256;
				if ((n += 512) > 3072) {
					n = 3072;
				}
				params[4] = n;

				j = posY >> 12;
				if (j - 3 >= canvas.mapHeight) {
					waitTimer = 0;
					canvas.focusIndex |= 0xFFFF0000;
					setAnimation(32);
					state = 2;
					return;
				}

				boolean solidLeft = isSolid(tileAt(i - 1, j));
				boolean solidRight = isSolid(tileAt(i, j));
				if ((solidLeft) && (solidRight)) {
					snapToGround();
					if (j - 3 >= canvas.mapHeight) {
						waitTimer = 0;
						canvas.focusIndex |= 0xFFFF0000;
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
			if ((action == 39) && (((state2 != 2) && (!isWall(tileAt(i, j + 1))) && (!isPlatform(tileAt(i, j + 1))))
					|| ((!isWall(tileAt(i - 1, j + 1))) && (!isPlatform(tileAt(i - 1, j + 1)))))) {
				state = 4;
				params[4] = 512;
				return;
			}
			if ((action == 39) && (state2 != 11) && (isPlatform(tileAt(i, j + 1)) || isPlatform(tileAt(i - 1, j + 1)))) {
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
					&& (((!isWall(tileAt(i, j + 1))) && (!isPlatform(tileAt(i, j + 1)))) || ((!isWall(tileAt(i - 1, j + 1)))) && (!isPlatform(tileAt(i - 1, j + 1))))) ? 1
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
			if (!canvas.alertShown) {
				canvas.cameraState = 3;
			}
			canvas.frameSeed = -4;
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
		if ((params[7] == 1) && (canvas.cameraState == 0) && ((canvas.inputMask & 0x8) == 0) && ((canvas.inputMask & 0x2) == 0)) {

			for (int i = 0; i < canvas.buttonCount; i++) {
				Actor localActor;
				if (((localActor = canvas.buttonObjects[i]).groupId == params[46]) && (localActor.params[0] != 0)) {
					canvas.playSound(33);

					localActor.state = 1;
					player2.posX = localActor.posX;
					player2.posY = localActor.posY;
					player2.flags |= 1;
					player2.setAnimation(54);
					player2.state = 34;
					canvas.setInputLock(26);
					return;
				}

			}

		}

		int i = posX + 2048 >> 12;
		// j is the column ahead: i + 1 when facing right, i - 2 when facing left.
		int j = i + (((flags & 0x1) == 0) ? 1 : -2);
		int k = posY >> 12;

		int hazard = (isHazard(tileAt(i, k - 1))) ? 1 : 0;
		if (hazard != 0) {
			return;
		}

		params[22] = 0;
		// With no bubble active, the actor snaps to a platform column beside it, picks speedLevel
		// from the held keys (0x404 first, then 0x2, then 0x8) and starts a take-off.
		if ((canvas.bubbleY == 0) && (canvas.bubbleX == 0) && (canvas.bubbleAlpha == 0)) {
			if (isPlatform(tileAt(i, k)) || isPlatform(tileAt(i, k - 1))) {
				posX = (i << 12) + 2048;
			}
			if (isPlatform(tileAt(i - 1, k)) || isPlatform(tileAt(i - 1, k - 1))) {
				posX = (i << 12) - 2048;
			}
			if (isPlatform(tileAt(j, k)) || isPlatform(tileAt(j, k - 1))) {
				posX = (i << 12) - 2048;
			}
			state = 9;
			state2 = 1;

			int upKey = (canvas.keyState & 0x404) != 0 ? 1 : 0;
			int upLeftKey = (canvas.keyState & 0x2) != 0 ? 1 : 0;
			int upRightKey = (canvas.keyState & 0x8) != 0 ? 1 : 0;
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
			if (isWall(tileAt(j, k - row))) {
				aheadWalls |= 1 << row;
			}
			if (isWall(tileAt(i + (((flags & 0x1) == 0) ? 0 : -1), k - row))) {
				frontWalls |= 1 << row;
			}
			if (isWall(tileAt(i + (((flags & 0x1) == 0) ? -1 : 0), k - row))) {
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
		if ((i = tileAt(posX >> 12, (posY >> 12) - tileY + 1)) == 8) {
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
				if (!isSolid(tileAt(tx, ty + 1)))
					posX = ((tx << 12) - 6144);
				else if ((!isSolid(tileAt(tx + 1, ty + 1))) && (!isWall(tileAt(tx - 1, ty))))
					posX = ((tx << 12) - 2048);
			} else if (!isSolid(tileAt(tx - 1, ty + 1))) {
				posX = ((tx << 12) + 6144);
			} else if ((!isSolid(tileAt(tx - 2, ty + 1))) && (!isWall(tileAt(tx + 1, ty)))) {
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

		if ((canvas.bubbleY == 0) && (canvas.bubbleX == 0) && (canvas.bubbleAlpha == 0) && (tryClimb(i, j))) {
			return;
		}

		if (key == 84) {

			if ((params[78] == 1) && (frameIndex == 0)) {
				posX = (params[79] << 12);
			}

			// From frame 2 on, any input ends the landing. Pressing the facing direction (0x2040
			// right, 0x1010 left) jumps again in state 6, and anything else resumes walking.
			if ((frameIndex >= 2) && ((canvas.inputMask != 0) || (canvas.keyState != 0))) {

				if (((canvas.inputMask & 0x2040) != 0) && ((flags & 0x1) == 0) || ((canvas.inputMask & 0x1010) != 0) && ((flags & 0x1) != 0)) {
					state = 6;
					state2 = 0;
					startJump();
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
				boolean platformAhead = isPlatform(tileAt(i, j));
				boolean platformBehind = isPlatform(tileAt(i - 1, j));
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

			if (((isPlatform(tileAt(i, j))) || (isPlatform(tileAt(i, j - 1)))) && (isPlatform(tileAt(i, j - 3)))) {
				posX = ((i << 12) + 2048);
				setAnimation(15);
				state = 11;
				flags |= 0x20000000;
				return true;
			}
			if (((isPlatform(tileAt(i - 1, j))) || (isPlatform(tileAt(i - 1, j - 1)))) && (isPlatform(tileAt(i - 1, j - 3)))) {
				posX = (((i << 12) - 2048) + 0);
				setAnimation(15);
				state = 11;
				flags |= 0x20000000;
				return true;
			}
			if (((isPlatform(tileAt(i, j + 1))) || (isPlatform(tileAt(i, j)))) && (isPlatform(tileAt(i, j - 2)))) {
				posX = ((i << 12) + 2048);
				posY = (j + 1 << 12);
				setAnimation(15);
				state = 11;
				flags |= 0x20000000;
				return true;
			}
			if (((isPlatform(tileAt(i - 1, j + 1))) || (isPlatform(tileAt(i - 1, j)))) && (isPlatform(tileAt(i - 1, j - 2)))) {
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
		if (((isWall(tileAt(i, j - 2))) && (!isWall(tileAt(i, j - 1)))) || ((isWall(tileAt(i - 1, j - 2))) && (!isWall(tileAt(i - 1, j - 1))))) {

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
		int upLeft = tileAt(tx - 1, ty - 1);
		int up = tileAt(tx, ty - 1);
		int upRight = tileAt(tx + 1, ty - 1);
		int left = tileAt(tx - 1, ty);
		int center = tileAt(tx, ty);
		int right = tileAt(tx + 1, ty);
		int downLeft = tileAt(tx - 1, ty + 1);
		int down = tileAt(tx, ty + 1);
		int downRight = tileAt(tx + 1, ty + 1);

		boolean openUpLeft = isOpen(upLeft);
		boolean openUp = isOpen(up);
		boolean openUpRight = isOpen(upRight);
		boolean openLeft = isOpen(left);
		boolean openCenter = isOpen(center);
		boolean openRight = isOpen(right);
		boolean openDownLeft = isOpen(downLeft);
		boolean openDown = isOpen(down);
		boolean openDownRight = isOpen(downRight);

		if ((!isBlank(up)) && (ty < canvas.mapHeight)) {

			if ((flags & 0x1) != 0) {
				if ((openUp) && (openDown)) {
					posX = ((tx + 2 << 12));
				} else if (((!openDown) && (!openDownLeft)) || ((!openUpLeft) && (!openLeft))) {
					if ((openUp) && (openCenter) && ((isOpen(tileAt(tx, ty + 2)) || (isSupport(center))))) {
						posX = tx + 2 << 12;
					} else if ((openUpLeft) && (openLeft) && ((isOpen(tileAt(tx - 1, ty + 2)) || (isSupport(left))))) {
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
					if ((openUpRight) && (openRight) && ((isOpen(tileAt(tx + 1, ty + 2)) || (isSupport(right))))) {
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

		int leftKey = (canvas.keyState & 0x1010) != 0 ? 1 : 0;
		int upLeftKey = (canvas.keyState & 0x2) != 0 ? 1 : 0;
		int rightKey = (canvas.keyState & 0x2040) != 0 ? 1 : 0;
		int upRightKey = (canvas.keyState & 0x8) != 0 ? 1 : 0;
		int upKey = (canvas.keyState & 0x404) != 0 ? 1 : 0;

		if (canvas.keyState != 0) {
			if (((canvas.keyState & buttonMasks[speedLevel]) != 0) && (hopCount != -1))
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
			horizontalSpeed = (baseSpeeds[speedIndex] << 8) * canvas.cos(scaleIndices[speedLevel]);
			initialVelocity = (baseSpeeds[(speedIndex + 1)] << 8) * canvas.sin(scaleIndices[speedLevel]);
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
					verticalSpeed += ((hopCount - 1) * 10 << 8) * canvas.sin(scaleIndices[speedLevel]);
					initialVelocity += (verticalSpeed >> 6);
					horizontalSpeed += ((hopCount - 1) * 15 << 8) * canvas.cos(scaleIndices[speedLevel]);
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
					horizontalSpeed = (speed << 8) * canvas.cos(angle);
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
			if ((isSupport(tileAt(tx, headY - 1))) || ((facingRight == 0) && (isSupport(tileAt(tx - 1, headY - 1))))) {
				decelerate();
			}
		}

		int blockedLeft = (isBlockedSide(tileAt(tx - 1, ty))) ? 1 : 0;
		int blockedRight = (isBlockedSide(tileAt(tx + 1, ty))) ? 1 : 0;
		int floorLeft = (isFloorTile(tileAt(tx - 1, ty + 1))) ? 1 : 0;
		int floorCenter = (isFloorTile(tileAt(tx, ty + 1))) ? 1 : 0;
		int floorRight = (isFloorTile(tileAt(tx + 1, ty + 1))) ? 1 : 0;

		// Roof tiles skip landing. Floor under the left and centre columns, with the side opposite
		// the facing unblocked, lands at once. While descending, the actor also lands on full
		// floor, on centre floor (also snapping posX), or on left floor when facing left.
		if (!isRoofTile(tileAt(tx, ty))) {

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

}
