/*
 * Holds the per-object state of a game entity and implements its drawing and its pickup, trigger
 * and door behaviour. Positions are scaled by 256, and the player's posX and posY are added to
 * them before shifting right by 8 to get screen pixels. paint picks a per-typeId rule: skip the
 * frame, draw normally, draw with a sprite variant taken from state2, or draw clipped, shifted or
 * overlaid. The trigger methods feed state2 through updateVisibility and act only on its change
 * from 0 to 1. updateExit sizes a pickup's bounds, tests them against player2 and then calls
 * collectReward before removing the object.
 */
import javax.microedition.lcdui.Graphics;

final public class Actor
{

	/**
	 * World X scaled by 256; paint converts it with (posX + player.posX) >> 8.
	 */
	public int posX;
	public int lastX;
	public int posY;
	public int deltaX;
	public int deltaY;
	public int facing;
	public int typeId;
	public int flags;
	public int groupId;
	public int collisionFlags;
	public boolean grounded;
	public boolean grounded2 = false;
	public int animFrame = 0;
	public int state;
	public int state2;
	public int delay2;
	public int waitTimer;
	public Sprite sprite;
	public int action;
	public int frameIndex;
	public int frameTick;

	/**
	 * Rectangle as left, top, right, bottom in the same scaled units as posX and posY; updateExit
	 * rebuilds it with bottom equal to posY.
	 */
	public int[] bounds;
	public int[] params;
	public static int[] TIER_TWO_VALUES = {3, 5, 5, 5, 5, 10, 10, 10, 10};
	public static int[] frameTableB;

	public static Actor player;
	public static Actor player2;
	public static Actor focusActor;
	public static Actor altTarget;
	public Actor prev;
	public Actor target;
	public static Actor bossSprite;
	public boolean dying = false;

	public static boolean paused;
	/**
	 * In paint, type 85 uses this as a blink counter: once it is at least 1, each paint advances
	 * it and it is reset to 0 on reaching 6.
	 */
	public static int cooldown;
	public static int cameraY;
	public static boolean alerted;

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
								for (int idx = 0; (idx < GameCanvas.MAX_EFFECTS); idx++)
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
					sprite = GameCanvas.sprites[dying ? 64 : 63];
					if (params[5] == 8)
					{
						sprite.frameVariant = 1;
					}
					else if (!dying)
						sprite.frameVariant = 0;
					sprite.variantMode = 0;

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
					sprite.variantMode = 0;
					break;
				}
				case 1028:
				{
					if (!GameCanvas.canMove)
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
					else if (state2 == 6 && levelCost() == 0)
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
					sprite.frameVariant = state2 - 1;
					draw(g);
					sprite.frameVariant = -1;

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

						sprite.variantMode = 0;
						// params[12] selects the variant: 10 and 13 use variant 0, 12 uses variant
						// 0 with variantMode 1, and all others use -1.
						if (params[12] == 7 || params[12] == 8 || params[12] == 9 || params[12] == 11)
						{
							sprite.frameVariant = -1;
						}
						else if (params[12] == 10 || params[12] == 13)
						{
							sprite.frameVariant = 0;
						}
						else if (params[12] == 12)
						{
							sprite.frameVariant = 0;
							sprite.variantMode = 1;
						}
						else
							sprite.frameVariant = -1;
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
					sprite.frameVariant = state2 - 1;
					draw(g);
					sprite.frameVariant = -1;
				}
				catch (Exception e)
				{
					sprite.frameVariant = -1;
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
		return GameCanvas.tileAt(posX, posY);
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
				int t = -GameCanvas.camera.posY;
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
		if (!GameCanvas.canMove && (flags & 0x100000) != 0)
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
		GameCanvas.enterScene(params[2], params[3], isDubQuad, params[4]);
	}

	private void collectReward()
	{
		if (state2 == 4)
		{
			player2.state = 29;
			// Example with buildTileCache 100: +50, +25 for each set dataBuffer flag, capped at
			// 100.
			player2.waitTimer += (GameCanvas.buildTileCache >> 1);

			if (GameCanvas.dataBuffer[1] == 1)
			{
				player2.waitTimer += (GameCanvas.buildTileCache >> 2);
			}
			if (GameCanvas.dataBuffer[2] == 1)
			{
				player2.waitTimer += (GameCanvas.buildTileCache >> 2);
			}
			if (player2.waitTimer > GameCanvas.buildTileCache)
			{
				player2.waitTimer = (GameCanvas.buildTileCache);
			}
			GameCanvas.dirtyFlags |= 1;
			GameCanvas.lastPageIndex = 0;
			GameCanvas.focusIndex |= 0xffff0000;
		}
		else if (state2 == 5)
		{
			player2.state = 21;
			player2.params[6] |= 8;
			// Adds 30, or sets 99 when dataBuffer[10] is 1, or adds 30 more when dataBuffer[7] is
			// 1; the result is capped at 99.
			player2.params[35] += (0x1e);

			if (GameCanvas.dataBuffer[10] == 1)
			{
				player2.params[35] = 0x63;
			}
			else if (GameCanvas.dataBuffer[7] == 1)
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
			int w2 = GameCanvas.currentLevel2;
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
					GameCanvas.bonusCosts[idx]++;
				}
				else if (GameCanvas.bestTime == 1)
				{
					GameCanvas.baseCosts[idx]++;
				}
				else
				{
					GameCanvas.extraCosts[idx]++;
				}
			}
		}
		else if (state2 == 3)
		{
			System.out.println("POWERUP.TYPE_SILVERTOK");
			int w = 0;
			int w2 = GameCanvas.currentLevel2;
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
			if ((o + (GameCanvas.assetValues[idx * 3 + GameCanvas.bestTime])) < 40)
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
		int w2 = GameCanvas.currentLevel2;
		if (w2 < 2)
		{
			w = w2;
		}
		else
		{
			w = w2 - 1;
		}
		int idx = w2 >= 5 ? w2 - 2 : w;
		if (state == 0 && state2 == 1 && GameCanvas.saveSlotE[idx] == 1)
		{
			state2 = (4);
			// In state 0 a kind-1 pickup is switched to kind 4, with its sprite and animation,
			// when saveSlotE for the level index is 1.
			sprite = getSprite(4);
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
					if (levelCost() == 0)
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
								applyDirection(-1);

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
}
