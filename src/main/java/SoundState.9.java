/*
 * Holds the game's global state as static fields on a Canvas and runs scripted commands,
 * level-completion scoring, per-frame actor updates and camera tracking. handleCommand turns
 * numeric script codes into changes to player health, sounds, message panels, timeline seeks and
 * camera pans. updateActors and updateAllActors step and animate the actor lists and compact out
 * actors marked with flag bit 0x80000. updateCamera recomputes cameraTargetX/Y each frame from the
 * player, a focus actor or a free-camera offset, and moveCameraCell redraws tile regions as a
 * tracked position crosses 16-unit cells. Positions are fixed point with 8 fractional bits, so >>8
 * gives whole units.
 */
import javax.microedition.lcdui.Canvas;

public final class SoundState extends Canvas
		implements Runnable
{
	public static String version = "x.x.x";

	public static int screenId;
	public static int frameCount2;
	public static int stepCounter = 0;
	public static int flashTicks = 0;
	public static int holdTicks = 0;
	public static Sprite menuFont;
	public static Sprite iconFont;
	public static boolean spriteLoaded[];

	public static Sprite2 arrowSpriteC;
	public static Sprite2 cameraSprite;
	public static Sprite2 playerActor;
	public static Sprite2 cameraFocus;
	public static boolean reverseMode;

	public static int pendingAction2;
	public static int frameCounter;
	public static int maxLevel;
	public static int comboCount;
	public static int cursorIndex;
	public static int lastIndex;
	public static int inventoryCountA;
	public static int coinCount;
	public static int comboCount2;
	public static int lives;
	public static int questCountB;
	public static int coinCount2;
	public static int lastFrameTime;
	public static int bonusCount2;
	public static int[] slotA;
	public static int[] slotB;
	public static int[] slotC;
	public static int[] slotD;
	public static int[] levelIds;
	public static int[] scores;
	public static byte[] frameIndices;
	public static int[] durations;
	public static int lastTouchY;
	public static int frameDelay;
	public static byte[] extraSaveData;
	public static int keyFlagD;
	public static byte[] codeTable;
	public static int[] charTable;
	public static int counterD;
	public static int counterF;
	public static int counterG;
	public static int counterK;
	public static int counterL;
	public static int elapsedTime;
	public static int bonusTicks;
	public static int counterO;
	public static int counterP;
	public static int counterQ;
	public static int counterR;

	public static Sprite2 actorSlotsB[];
	public static Sprite2 actorSlotsC[];
	public static int actorSlotsCCount;
	public static Sprite2 activeUnits[];
	public static int activeUnitCount;
	public static Sprite2 actorSlotsG[];
	public static int actorSlotsGCount;
	public static int actorSlotsRCount;
	public static int actorSlotsSCount;
	public static boolean worldChanged;

	public static byte stageData[];
	public static int layer2Width;
	public static int layer2Height;
	public static short tableA[];
	public static byte indexA[];
	public static boolean inCutscene;
	public static boolean loadingDone;
	public static final int panelYs[];
	public static final int panelFrames[];
	public static int panelIndex;
	public static int cameraBaseX;
	public static int cameraBaseY;
	public static int cameraDeltaX;
	public static int cameraDeltaY;
	public static int cameraSteps;
	public static int cameraStepLimit;
	public static Sprite2 messageA;
	public static Sprite2 hoverTower;
	public static Sprite2 messageC;
	public static Sprite2 messageD;
	public static int timelineVars[];
	public static int pendingCountdown;
	public static int highlightId;
	public static Sprite2 timelineActors[];
	public static int messageTimer;
	public static int shakeAmount;
	public static int shakeTimer;
	public static boolean interactive;
	public static int cameraOffsetX;
	public static int cameraOffsetY;
	public static boolean animating;
	public static int lastCameraX;
	public static int lastCameraY;
	public static int playerCellY;
	public static int playerCellX;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int resetToken;

	/**
	 * Runs one scripted command: code selects the action and value is its argument, and codes
	 * matched by no branch have no effect. The label0 block lets guarded branches leave early
	 * without running the steps that follow.
	 */
	public static void handleCommand(int code, int value)
	{
		label0:
		{
			if (code == 45)
			{
				playSound(3);
			} else
			if (code == 2)
			{
				pendingCountdown = value;
			} else
			if (code == 3)
			{
				highlightId = value;
				pendingAction2 |= 1;
			} else
			if (code >= 100 && code <= 199)
			{
				// Scans every actor, so several actors sharing one triggerId all receive
				// onTrigger(value).
				for (int i = 0; i < actorSlotsCCount; i++)
					if (actorSlotsC[i].triggerId == code)
						actorSlotsC[i].onTrigger(value);

			} else
			if (code == 241)
			{
				// A hit of exactly 100 can drop health to 0, while any other amount leaves at
				// least 1 health and plays animation 34. Through this path only a 100-point hit
				// can bring the player to zero.
				if (value == 100)
				{
					playerActor.health -= value;
					if (playerActor.health <= 0)
						playerActor.health = 0;
				} else
				{
					playerActor.health -= value;
					if (playerActor.health <= 0)
						playerActor.health = 1;
					playerActor.playAnimation(34, 1, false);
				}
				// Both damage cases set bit 0x20000 in counterD and reset lastFrameTime.
				counterD |= 0x20000;
				lastFrameTime = 0;
			} else
			{
				if (code == 250)
				{
					// Maps script sound ids to the ids passed to playSound. Unlisted values such
					// as 7 pass through unchanged, and 53 and 55 both map to 33.
					switch (value)
					{
					default:
						break;

					case 1:
						value = 31;
						break;

					case 40:
						value = 38;
						break;

					case 41:
						value = 6;
						break;

					case 42:
						value = 17;
						break;

					case 43:
						value = 18;
						break;

					case 44:
						value = 19;
						break;

					case 45:
						value = 20;
						break;

					case 46:
						value = 21;
						break;

					case 47:
						value = 22;
						break;

					case 48:
						value = 23;
						break;

					case 49:
						value = 24;
						break;

					case 50:
						value = 25;
						break;

					case 52:
						value = 27;
						break;

					case 51:
						value = 36;
						break;

					case 53:
						value = 33;
						break;

					case 54:
						value = 29;
						break;

					case 55:
						value = 33;
						break;

					case 56:
						value = 30;
						break;
					}
					playSound(value);
				} else
				if (code == 251)
				{
					// A value of -1 is ignored while slow motion, free-camera mode or a focus
					// actor with flag 4 is active. Otherwise slow motion is ended before the
					// timeline is seeked.
					if (value == -1 && (Sprite2.slowMotion || interactive ||
							Sprite2.primaryFocus != null && Sprite2.primaryFocus.testFlag(4) ||
							Sprite2.secondaryFocus != null && Sprite2.secondaryFocus.testFlag(4)))
						break label0;
					
					stopCutsceneMode();
					seekTimeline(value);
				} else
				if (code == 239 && comboCount == 0)
				{
					// Works like code 251, but only while comboCount is 0.
					if (value == -1 && (Sprite2.slowMotion || interactive ||
							Sprite2.primaryFocus != null && Sprite2.primaryFocus.testFlag(4) ||
							Sprite2.secondaryFocus != null && Sprite2.secondaryFocus.testFlag(4)))
						break label0;
					
					stopCutsceneMode();
					seekTimeline(value);
				} else
				if (code == 246)
				{
					// Seeks only while reverseMode is set.
					if (reverseMode)
					{
						stopCutsceneMode();
						seekTimeline(value);
					}
				} else
				if (code == 255)
				{
					if (!Sprite2.slowMotion && !interactive)
						seekTimeline(-1);
				} else
				if (code == 254)
				{
					// Both values enter free camera; a nonzero value also sets counterK to 30.
					if (value == 0)
					{
						enterFreeCamera();
					} else
					{
						enterFreeCamera();
						counterK = 30;
					}
				} else
				if (code == 248)
				{
					// Skipped while playerActor.vars[16] is 1. A value of 1 or more enters free
					// camera with counterK set to that value, while 0 or less only clears
					// interactive after slow motion ends.
					if (playerActor.vars[16] == 1)
						break label0;
					
					stopCutsceneMode();
					if (value >= 1)
					{
						enterFreeCamera();
						counterK = value;
					} else
					{
						interactive = false;
					}
				} else
				if (code == 249)
					Sprite2.globalFlags |= value;
				else
				if (code == 210)
					loadingDone = true;
				else
				if (code == 211)
				{
					int rect[] = new int[0];
					// actorSlotsRCount and actorSlotsSCount are reset to 0 once they reach 8 and
					// 2.
					if (actorSlotsRCount == 8)
						actorSlotsRCount = 0;
					messageA = new Sprite2(96, 5, 5, 5, rect);
					if (actorSlotsSCount == 2)
						actorSlotsSCount = 0;
					// The panel's y comes from panelYs[panelIndex], and panelIndex is set by code
					// 219, so it must be a valid index into panelYs and panelFrames.
					messageC = new Sprite2(101, panelYs[panelIndex], 121, 20, rect);
					messageC.pinned = true;
					messageC.drawLayer = 2;
					// The message sprite gets state 6, carries the command value in vars[0] and
					// runs a 342 timer. pendingAction2 bit 1 marks a change to the
					// messageA/messageC pair, and codes 215 and 216 use bit 2 for the
					// hoverTower/messageD pair.
					messageA.state = 6;
					messageA.vars[0] = value;
					messageA.vars[2] = 0;
					messageA.vars[3] = 0;
					messageA.vars[1] = 2;
					messageA.vars[4] = 0;
					messageA.setAnimation(2);
					Sprite2.startTimer(messageA, 342);
					pendingAction2 |= 1;
				} else
				if (code == 212)
				{
					// Dropping both references and setting bit 1 undoes code 211.
					messageA = null;
					pendingAction2 |= 1;
					messageC = null;
				} else
				if (code == 215)
				{
					int rect[] = new int[0];
					if (actorSlotsRCount == 8)
						actorSlotsRCount = 0;
					hoverTower = new Sprite2(96, 5, 5, 5, rect);
					if (actorSlotsSCount == 2)
						actorSlotsSCount = 0;
					messageD = new Sprite2(101, panelYs[panelIndex], 121, 20, rect);
					messageD.pinned = true;
					messageD.drawLayer = 2;
					messageD.setAnimation(panelFrames[panelIndex]);
					messageD.flags |= 1;
					hoverTower.state = 6;
					hoverTower.vars[0] = value;
					hoverTower.vars[2] = 0;
					hoverTower.vars[3] = 0;
					hoverTower.vars[1] = 2;
					hoverTower.vars[4] = 0;
					hoverTower.setAnimation(3);
					Sprite2.startTimer(hoverTower, 342);
					pendingAction2 |= 2;
				} else
				if (code == 216)
				{
					hoverTower = null;
					pendingAction2 |= 2;
					messageD = null;
				} else
				if (code == 217)
				{
					int rect[] = new int[0];
					if (actorSlotsSCount == 2)
						actorSlotsSCount = 0;
					messageC = new Sprite2(101, panelYs[panelIndex], 121, 20, rect);
					// Unlike code 211, the replacement panel uses the frame one below
					// panelFrames[panelIndex] and is not pinned.
					messageC.setAnimation(panelFrames[panelIndex] - 1);
				} else
				if (code == 218)
				{
					int rect[] = new int[0];
					if (actorSlotsSCount == 2)
						actorSlotsSCount = 0;
					messageD = new Sprite2(101, 4, 121, 20, rect);
					messageD.setAnimation(18);
				} else
				if (code == 50)
				{
					Sprite2.scriptControl = true;
					playerActor.applyCommand(value);
				} else
				if (code == 213)
					playerActor.applyCommand(value);
				else
				if (code == 219)
					panelIndex = value;
				else
				if (code == 214)
				{
					int k2 = 0;
					int l = 0;
					int k;
					// Spawns timelineActors[0] at the player's whole-unit position as type 64 in
					// altForm, otherwise type 63. Its animation is offset by timelineVars[0], and
					// its variant is 2 when playerActor.vars[5] is 8, otherwise 1.
					if (playerActor.altForm)
						k = 64;
					else
						k = 63;
					// syncPosition runs first so posX/posY are current before they are copied.
					playerActor.syncPosition();
					int j = playerActor.posX >> 8;
					int l1 = playerActor.posY >> 8;
					timelineActors[0] = new Sprite2(k, j, l1, 0);
					if (k == 63 || k == 64)
						timelineActors[0].flags |= 0x4000000;
					timelineActors[0].setAnimation(0 + timelineVars[0]);
					if (playerActor.vars[5] == 8)
						timelineActors[0].variant = 2;
					else
						timelineActors[0].variant = 1;
				} else
				if (code == 220)
				{
					// Starts a horizontal pan measured from value converted to fixed point and
					// scaled by 16/22. The division comes first, so for value 11 the result is
					// 2816/22*16 = 128*16 = 2048. cameraSteps restarts from cameraStepLimit, which
					// code 222 sets.
					cameraDeltaX = cameraSprite.posX - (value << 8) / 22 * 16;
					cameraDeltaY = cameraSprite.posY - 1;
					cameraSteps = cameraStepLimit;
				} else
				if (code == 221)
				{
					cameraDeltaX = cameraSprite.posX - 1;
					// Mirrors code 220 on the vertical axis.
					cameraDeltaY = cameraSprite.posY - (value << 8) / 22 * 16;
					cameraSteps = cameraStepLimit;
				} else
				if (code == 222)
					cameraStepLimit = value;
			}
		}
	}

	// stops playback and sound, then switches to screen 38
	private static void restartScreen() {
		
		if (inCutscene)
		{
			stopPlayback();
		}
		// Current sound is stopped before sound 5 plays, so the two never overlap.
		stopSound();
		playSound(5);
		
		try
		{
			// Pauses the calling thread for 50 ms before the screen switch. Any exception is
			// printed and otherwise ignored.
			Thread.sleep(50L);
		}
		catch (Exception exception)
		{
			System.out.println("DLMB EXCEPTION #357");
		}
		
		screenId = 38;
		stepCounter = 0;
	}
	
	/**
	 * Scores the level at cursorIndex and keeps per-level records only when the new score beats
	 * the stored one. It then raises maxLevel, advances cursorIndex, calls syncRecordStore(true)
	 * and switches to screen 45. It reads the level counters, so it must run before they are
	 * reset.
	 */
	private static void completeLevel() {

		bonusTicks = 0;
		
		// score the finished level
		int completionPercentage = 0;
		// Completion is 100*inventoryCountA/(coinCount+comboCount2), capped at 100, and stays 0
		// when the denominator is 0. For example, 7 items against 8+2 gives 70.
		if (coinCount + comboCount2 > 0)
			completionPercentage = 100 * inventoryCountA / (coinCount + comboCount2);
		if (completionPercentage > 100)
			completionPercentage = 100;
		int totalCombos;
		int requiredThreshold;
		
		if (coinCount + comboCount2 > 0)
		{
			totalCombos = coinCount + comboCount2;
			
			// For 10 total and comboCount 0, the threshold is (100 + 3*5)*10000 = 1,150,000. The
			// raw score is completion plus 3 per coinCount2 minus 20 per bonusCount2.
			requiredThreshold = (100 + 3 * (totalCombos / 2)) * ((comboCount + 1) * 10000);
			int coinBonus = completionPercentage + 3 * coinCount2 - 20 * bonusCount2;
				
			lastTouchY = coinBonus;
		} else
		{
			requiredThreshold = 100 * ((comboCount + 1) * 10000);
				
			int coinBonus = 3 * coinCount2 - 20 * bonusCount2;
			lastTouchY = coinBonus;
		}
		
		// get level index	
		
		int levelIndex = 0;
		{
			// Maps cursorIndex to a dense level index that skips cursors 2 and 5: 0→0, 1→1, 3→2,
			// 4→3, and 5 or more subtract 2 (8→6).
			if (cursorIndex < 2)
			{
				levelIndex = cursorIndex;
			}
			else
			{
				levelIndex = cursorIndex - 1;
			}
			if (cursorIndex >= 5)
			{
				levelIndex = cursorIndex - 2;
			}
		}
		
		// codeTable holds three entries per level, one for each comboCount value.
		codeTable[levelIndex * 3 + comboCount] += keyFlagD;
			
		// A negative score is clamped to 0 and then scaled by (comboCount+1)*10000, the same
		// factor used in the threshold, so both are compared on one scale.
		if (lastTouchY < 0)
		{
			lastTouchY = 0;
		}
		lastTouchY = lastTouchY * (comboCount + 1) * 10000;
			
		// The grade is 0 below 60% of the threshold, 1 below 80%, and 2 otherwise. A score of 70
		// with comboCount 0 becomes 700,000, and 700,000*100/80 = 875,000 is below 1,150,000,
		// which gives grade 1.
		if (lastTouchY * 100 / 60 < requiredThreshold)
		{
			frameDelay = 0;
		} else
		if (lastTouchY * 100 / 80 < requiredThreshold)
		{
			frameDelay = 1;
		} else
		{
			frameDelay = 2;
		}
		
		// Each comboCount gets its own band of three grade values, for example 3..5 for comboCount
		// 1.
		frameDelay += comboCount * 3;
		
		extraSaveData[cursorIndex * 3 + comboCount] = (byte) 1;
		
		// save records
		if (lastTouchY > scores[cursorIndex])
		{
			// Records are replaced only on a strictly higher score, so a tie keeps the stored
			// ones. slotB divides by lives only when lives is nonzero.
			scores[cursorIndex] = lastTouchY;
			frameIndices[cursorIndex] = (byte) frameDelay;
			if (inventoryCountA != 0)
				slotA[cursorIndex] = 100 * inventoryCountA / (coinCount + comboCount2);
			else
				slotA[cursorIndex] = 0;
			if (lives != 0)
				slotB[cursorIndex] = 100 * questCountB / lives;
			else
				slotB[cursorIndex] = 0;
			slotC[cursorIndex] = coinCount2;
			slotD[cursorIndex] = bonusCount2;
			levelIds[cursorIndex] = comboCount;
			durations[cursorIndex] = counterL + bonusTicks * 12;
		}
		elapsedTime = counterL;
			
		// save unlocked levels
		if (maxLevel <= cursorIndex + 1)
			maxLevel = cursorIndex + 2;
		if (maxLevel > 9)
			maxLevel = 9;
		
		System.out.println("EL _nUnlockedLevels = " + maxLevel);

		// Advances the cursor past cursor indices 2 and 5, so 1→3 and 4→6. lastIndex reads
		// charTable only while the cursor is below 9.
		cursorIndex++;
		if (cursorIndex == 2 || cursorIndex == 5)
		{
			cursorIndex++;
		}
		
		if (cursorIndex < 9)
			lastIndex = charTable[cursorIndex];
		
		syncRecordStore(true);
		
		screenId = 45;
		stepCounter = 0;
	}
	
	private static void stopCutsceneMode() {
		
		// Acts only in slow motion. It leaves slow motion, resyncs the player's position, clears
		// slow motion and returns the player to state 1. Timeline seeks call it first so playback
		// never resumes in slow motion.
		if (Sprite2.slowMotion)
		{
			Sprite2.leaveSlowMotion();
			playerActor.syncPosition();
			Sprite2.clearSlowMotion();
			playerActor.state = 1;
		}
	}

	
	private static void enterFreeCamera()
	{
		// Interrupts player animations 21, 20 and 15 by switching to state 4 with animation 27.
		if (playerActor.currentAnim == 21 || playerActor.currentAnim == 20 || playerActor.currentAnim == 15)
		{
			playerActor.state = 4;
			playerActor.setAnimation(27);
			playerActor.vars[4] = 0;
		}
		// Clears flag bit 0x20000000, as clearCameraShake also does.
		playerActor.flags &= 0xdfffffff;
		if (counterF == 0 || counterF == 3)
			counterF = 1;
		// When a focus actor was tracked, it is dropped and updateCamera runs once before
		// interactive is set here, then the camera jumps to the computed target.
		if (cameraFocus != null)
		{
			cameraFocus = null;
			updateCamera();
			cameraSprite.posX = cameraTargetX;
			cameraSprite.posY = cameraTargetY;
		}
		// Stores the negated camera position as the offset. updateCamera's interactive branch
		// eases the target toward -cameraOffset, so the camera holds this spot.
		cameraOffsetX = -cameraSprite.posX;
		cameraOffsetY = -cameraSprite.posY;
		cameraSprite.posY = -cameraOffsetY;
		interactive = true;
	}
	
	// updates the level's actors and removes the ones flagged as deleted
	private static void updateActors()
	{
		try
		{
			
			worldChanged = false;
			// frameCounter advances only outside slow motion, and the timeline steps before any
			// actor update so actors see its new state.
			if (!Sprite2.slowMotion)
				frameCounter++;
			
			if (inCutscene)
				stepTimeline();
			
			for (int i = 0; i < actorSlotsCCount; i++)
			{
				Sprite2 _obj1 = actorSlotsC[i];
				// Actors marked with 0x80000 are not updated. Only removed actors of type 19211 or
				// 17420 set worldChanged, which triggers the compaction below.
				if ((_obj1.flags & 0x80000) != 0)
				{
					if (_obj1.type == 19211 || _obj1.type == 17420)
						worldChanged = true;
				} else
				if (_obj1.type != 7 && _obj1.type != 28 && _obj1.type != 165)
				{
					// in slow motion most actors only move every third frame
					if ((Sprite2.slowMotion && abs(resetToken)%3 != 0 && 
							_obj1.type != 18954 && 
							_obj1.type != 8 &&
							(_obj1.type != 19211 || 
							(_obj1.state != 3 && _obj1.state != 2 &&
							_obj1.state != 0)))
							|| (inCutscene && _obj1.type == 18954))
						continue;
					// Actors update when they have bit 0x40000000 or flag 1, or when they are type
					// 161. Types 7, 28 and 165 bypass the slow-motion throttling. Throttling
					// spares types 18954 and 8, and type 19211 in states 0, 2 and 3. Type 18954 is
					// always skipped during a cutscene.
					if ((_obj1.flags & 0x40000000) != 0 ||
							_obj1.testFlag(1) ||
							_obj1.type == 161)
						_obj1.update();
				} else
				if ((_obj1.flags & 0x40000000) != 0 || _obj1.testFlag(1))
					_obj1.update();
			}
			
			if (worldChanged)
			{
				// Stable in-place removal: j counts kept actors, each kept actor moves down to
				// slot j, and vacated or removed slots are nulled. For example, [A, x, B] becomes
				// [A, B, null] with a count of 2. The same pass runs over activeUnits and
				// actorSlotsG.
				int index;
				int j = 0;
				for (index = 0; index < actorSlotsCCount; index++)
					if ((actorSlotsC[index].flags & 0x80000) != 0)
					{
						actorSlotsC[index] = null;
					} else
					{
						if (j != index)
						{
							actorSlotsC[j] = actorSlotsC[index];
							actorSlotsC[index] = null;
						}
						j++;
					}
	
				actorSlotsCCount = j;

				j = 0;
				for (index = 0; index < activeUnitCount; index++)
					if ((activeUnits[index].flags & 0x80000) != 0)
					{
						activeUnits[index] = null;
					} else
					{
						if (j != index)
						{
							activeUnits[j] = activeUnits[index];
							activeUnits[index] = null;
						}
						j++;
					}
	
				activeUnitCount = j;
	
				j = 0;
				for (index = 0; index < actorSlotsGCount; index++)
					if ((actorSlotsG[index].flags & 0x80000) != 0)
					{
						actorSlotsG[index] = null;
					} else
					{
						if (j != index)
						{
							actorSlotsG[j] = actorSlotsG[index];
							actorSlotsG[index] = null;
						}
						j++;
					}
	
				actorSlotsGCount = j;
			}
		}
		catch (Exception exception)
		{
			// The exception is printed and swallowed, so a failing frame does not end the caller's
			// loop.
			System.out.println("UpdateLevel");
			exception.printStackTrace();
		}
	}

	private static void centerCameraOnPlayer()
	{
		// The X target keeps the player 96 units (24576) from the camera edge when flags bit 1 is
		// clear, or 86 units (22016) when it is set. vars[36] is reset for updateCamera's
		// animation-4 handling.
		cameraTargetX = -playerActor.posX + (((playerActor.flags & 1) == 0) ? 24576 : 22016);
		playerActor.vars[36] = 0;
		// The Y offset is 113 units (28928) except on cursorIndex 1 once the camera's X exceeds
		// 895 units, where it is 85 units (21760). Exactly 895 still uses 28928.
		if (cursorIndex != 0 && (cursorIndex != 1 || -cameraTargetX >> 8 >= 895))
		{
			if (-cameraTargetX >> 8 > 895 && cursorIndex == 1)
			{
				cameraTargetY = -playerActor.posY + 21760;
			} else
			{
				cameraTargetY = -playerActor.posY + 28928;
			}
		} else
		{
			cameraTargetY = -playerActor.posY + 28928;
		}
		// The targets are also kept as cameraBaseX/Y.
		cameraBaseX = cameraTargetX;
		cameraBaseY = cameraTargetY;
	}
	
	public static void snapCameraToPlayer()
	{
		cameraTargetX = -playerActor.posX + (((playerActor.flags & 1) == 0) ? 24576 : 22016);
		playerActor.vars[36] = 0;
		if (cursorIndex != 0 && (cursorIndex != 1 || -cameraTargetX >> 8 >= 895))
		{
			if (-cameraTargetX >> 8 > 895 && cursorIndex == 1)
			{
				cameraTargetY = -playerActor.posY + 21760;
			} else
			{
				cameraTargetY = -playerActor.posY + 28928;
			}
		} else
		{
			cameraTargetY = -playerActor.posY + 28928;
		}
		cameraBaseX = cameraTargetX;
		cameraBaseY = cameraTargetY;

		// Unlike centerCameraOnPlayer, this also moves cameraSprite at once, so no easing occurs.
		cameraSprite.posX = cameraTargetX;
		cameraSprite.posY = cameraTargetY;
	}
	
	private static void clearCameraShake()
	{
		// When any of the three timers equals 1 during player animation 21 or 15, the player
		// returns to state 1 with animation 0.
		if ((shakeAmount == 1 || messageTimer == 1 || shakeTimer == 1) && (playerActor.currentAnim == 21 || playerActor.currentAnim == 15))
		{
			playerActor.flags &= 0xdfffffff;
			playerActor.state = 1;
			playerActor.setAnimation(0);
		}
	}
	
	// moves the camera target toward the player or the focused actor
	public static void updateCamera()
	{
		// In free-camera mode the target moves toward -cameraOffset by at most 1024 (4 units) per
		// axis per call and snaps once within 1024. For example, a 3000 gap closes in two steps
		// and then a snap. A timer equal to 1 then overrides X relative to the player.
		if (interactive)
		{
			if (abs(cameraTargetX + cameraOffsetX) > 1024)
			{
				if (cameraTargetX < -cameraOffsetX)
					cameraTargetX += 1024;
				else
					cameraTargetX -= 1024;
			} else
			{
				cameraTargetX = -cameraOffsetX;
			}
			if (abs(cameraTargetY + cameraOffsetY) > 1024)
			{
				if (cameraTargetY < -cameraOffsetY)
					cameraTargetY += 1024;
				else
					cameraTargetY -= 1024;
			} else
			{
				cameraTargetY = -cameraOffsetY;
			}
			if (shakeAmount == 1)
			{
				clearCameraShake();
				cameraTargetX = -playerActor.posX + 24576;
				return;
			}
			if (messageTimer == 1)
			{
				clearCameraShake();
				cameraTargetX = (-playerActor.posX + 20480) + 1536;
				return;
			}
			if (shakeTimer == 1)
			{
				clearCameraShake();
				cameraTargetX = -playerActor.posX + 22528;
			}
			return;
		}
		// During a cutscene the target is left unchanged.
		if (inCutscene){
			return;
		}
		
		// While counterK is negative and a focus actor exists, X is snapped so the focus sits
		// 22528 from the camera edge and Y so it sits 21760.
		if (!interactive && cameraFocus != null && counterK < 0)
		{
			if (abs(cameraFocus.posX - (-cameraTargetX + 22528)) > 0)
			{
				if (cameraFocus.posX < -cameraTargetX + 22528)
					cameraTargetX = -(cameraFocus.posX - 22528);
				else
					cameraTargetX = -((cameraFocus.posX + 22528) - 45056);
			}
			if (abs(cameraFocus.posY - (-cameraTargetY + 21760)) > 0)
			{
				cameraTargetY = -(cameraFocus.posY - 21760);
				return;
			}
		} else
		{
			// The player's X offset is chosen in priority order: timers, then animation 17, then
			// animation 4, then state 11, then states 6 (except animation 48) and 40 with the
			// wider 12288/34560 offsets, then any other animation except 0, 2 and 58, which keep
			// the previous X.
			Sprite2 s = playerActor;
			if (shakeAmount == 1)
			{
				clearCameraShake();
				cameraTargetX = -s.posX + 12288;
			} else
			if (messageTimer == 1)
			{
				clearCameraShake();
				cameraTargetX = (-s.posX + 32768) + 1536;
			} else
			if (shakeTimer == 1)
			{
				clearCameraShake();
				cameraTargetX = -s.posX + 22528;
			} else
			if (playerActor.currentAnim == 17)
				cameraTargetX = -s.posX + (((s.flags & 1) == 0) ? 24576 : 22016);
			else
			if (playerActor.currentAnim == 4)
			{
				// During animation 4 the camera stays at 22528 until the animation finishes, then
				// vars[36] switches it to the facing-based offset.
				if (s.vars[36] == 0)
				{
					cameraTargetX = -s.posX + 22528;
					if (playerActor.animationFinished())
						s.vars[36] = 1;
				} else
				{
					cameraTargetX = -s.posX + (((s.flags & 1) == 0) ? 24576 : 22016);
				}
			} else
			if (s.state == 11)
				cameraTargetX = -s.posX + (((s.flags & 1) == 0) ? 24576 : 22016);
			else
			if (s.state == 6 && s.currentAnim != 48 || s.state == 40)
			{
				if (playerActor.vars[36] == 0)
					playerActor.vars[36] = 1;
				cameraTargetX = -s.posX + (((s.flags & 1) == 0) ? 12288 : 34560);
			} else
			if (playerActor.currentAnim != 0 && playerActor.currentAnim != 2 && playerActor.currentAnim != 58)
				cameraTargetX = -s.posX + (((s.flags & 1) == 0) ? 24576 : 22016);
			if (cursorIndex != 0 && (cursorIndex != 1 || -cameraTargetX >> 8 >= 895))
			{
				if (-cameraTargetX >> 8 > 895 && cursorIndex == 1)
				{
					cameraTargetY = -playerActor.posY + 21760;
				} else
				{
					cameraTargetY = -playerActor.posY + 28928;
				}
			} else
			{
				cameraTargetY = -playerActor.posY + 28928;
			}
			// While vars[40] is 1, X follows the centre of linkedActor shifted by vars[17] units.
			// The shift is negated when vars[22] is nonzero and vars[2] differs from vars[3], and
			// vars[18] adds a vertical offset in units.
			if (playerActor.vars[40] == 1)
			{
				s = playerActor.linkedActor;
				int k = 0;
				int i = 0;
				if (s.vars[2] == s.vars[3])
					i = s.vars[17];
				else
				if (s.vars[22] == 0)
					i = s.vars[17];
				else
					i = -s.vars[17];
				cameraTargetX = -(s.posX + (s.getWidth() >> 1) + (i << 8)) + 22528;
				if (s.vars[18] != 0)
					cameraTargetY += s.vars[18] << 8;
			}
			// s may be the linked actor here, so a dead player centres the camera on that actor
			// instead.
			if (!interactive && playerActor.health <= 0){
				cameraTargetX = -s.posX + 22528;
			}
			if (animating)
				animating = false;
			if (animating && playerActor.posX < 0x1000 - cameraTargetX)
				playerActor.posX = 0x1000 - cameraTargetX;
			if (animating && playerActor.posX > (-cameraTargetX + 40960))
				playerActor.posX = -cameraTargetX + 40960;
		}
	}
	
	// updates all active actors in the world
	private static void updateAllActors()
	{
		// Scans a fixed 48 entries of actorSlotsB, so that array must hold at least 48 slots. Null
		// entries and entries without flag 1 are skipped.
		for (int index = 0; index < 48; index++)
		{
			Sprite2 _obj1 = actorSlotsB[index];
			if (_obj1 != null){
				if(_obj1.testFlag(1) == true){
					
					if (_obj1 != null)
						_obj1.animate();
				}
			}
		}

		for (int j = 0; j < actorSlotsCCount; j++)
		{
			Sprite2 _obj1 = actorSlotsC[j];
			// During a cutscene every actorSlotsC entry is a candidate. In slow motion, type 19211
			// animates only if it is not finished in state 0, and only on every third resetToken
			// or in states 0, 2 and 3. Type 95 in state 4 is never animated here.
			if ((_obj1.flags & 0x40000000) != 0 || _obj1.testFlag(1) || inCutscene){
				
				if (!Sprite2.slowMotion || 
						_obj1.type != 19211 ||
						(!_obj1.animationFinished() || actorSlotsC[j].state != 0) &&
						(abs(resetToken)%3 == 0 || _obj1.state == 3 || _obj1.state == 2 ||
						_obj1.state == 0))
					if (_obj1.type != 95 || _obj1.state != 4)
						_obj1.animate();
			} 
		}
	}
	
	// return id of tile at x and y
	public static int stageTile(int x, int y)
	{
		// Coordinates are in tiles; any position off the layer returns -1.
		if (x < 0 || x >= layer2Width || y < 0 || y >= layer2Height)
			return -1;
		
		// look up the tile type through the index tables
		short tile = tableA[indexA[x + y * layer2Width ] & 0xff];
		
		// The index byte is masked to 0..255, and the map is row-major. A negative tableA entry
		// gives 0, otherwise the result is the signed stageData byte.
		if (tile < 0){
			return 0;
		}else{
			return stageData[tile];
		}
	}
	
	// refreshes the tile regions uncovered when the tracked position moves to x, y
	private static void moveCameraCell(int x, int y)
	{ 
		// The redrawn block is 12 by 12 cells, and a cell is 16 position units (x >> 4).
		int left = 12, top = 12;
		
		// get input x and y at tile level
		int newX = x >> 4; // new tile index x
		int newY = y >> 4; // new tile index y
		
		// get old tile x and y
		int oldX = playerCellX >> 4;
		int oldY = playerCellY >> 4;
		
		// tile not moved
		if (newX == lastCameraY && newY == lastCameraX)
		{
			playerCellX = x;
			playerCellY = y;
			return;
		}
		
		// tile moved
		
		if ((lastCameraY != -1 || lastCameraX != -1) && abs(newX - oldX) < left && abs(newY - oldY) < top)
		{
			int centerX2 = x >= playerCellX ? oldX : newX;
			int centerY2 = y >= playerCellY ? oldY : newY;

			int offsetX2 = (newX + oldX) - centerX2;
			int offsetY2 = (newY + oldY) - centerY2;

			// cell x start
			int cellX1 = centerX2;
			if (playerCellX < x) {
				cellX1 = centerX2 + left;
			}

			// cell x end
			int cellX2 = (cellX1 - centerX2) + offsetX2;
			// Equal start and end are widened by one cell on the side of motion. If x did not
			// change, they stay equal.
			if (cellX1 == cellX2) {
				if (x > playerCellX)
					cellX1--;
				else if (x < playerCellX)
					cellX2++;
			}

			// cell y start
			int cellY1 = centerY2;
			if (playerCellY <= y)
				cellY1 = offsetY2;

			drawTileRegion(cellX1, cellY1, cellX2, cellY1 + top);
			int cellX3 = offsetX2;
			int cellX4 = centerX2 + left;
			int cellY3 = centerY2;
			if (playerCellY < y)
				cellY3 = centerY2 + top;
			int cellY4 = offsetY2;
			if (playerCellY < y)
				cellY4 = offsetY2 + top;
			// The vertical strip gets the same one-cell widening when its bounds coincide.
			if (cellY3 == cellY4) {
				if (y > playerCellY)
					cellY3--;
				else if (y < playerCellY)
					cellY4++;
			}
			drawTileRegion(cellX3, cellY3, cellX4, cellY4);
			// The cell and raw position are recorded on both paths, so the next call measures
			// movement from here.
			lastCameraY = newX;
			lastCameraX = newY;
			playerCellX = x;
			playerCellY = y;
		} else
		{
			drawTileRegion(newX, newY, newX + left, newY + top);
			lastCameraY = newX;
			lastCameraX = newY;
			playerCellX = x;
			playerCellY = y;
			return;
		}

	}
}
