/*
 * Runs the menu-side screens of a game canvas whose state lives entirely in static fields shared
 * by every handler. A handler is chosen through screenState and counts its frames in frameCount3.
 * On frame 1 it composes static art into backBuffer; later frames copy background to
 * screenGraphics and overlay sprites and text, and setting frameCount3 back to 0 forces that
 * rebuild. startLoad stores the screen to return to in previousScreen and picks a loading, notice
 * or save state, whose handlers later restore screenState from it. drawInfoBar paints the bottom
 * status bar and the sliding black bands, calling updateKeyboard and drawCounters for the HUD
 * widgets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Main game canvas. */
public final class SoundBank extends Canvas implements Runnable {
	public static String version = "x.x.x";
	public static boolean musicEnabled;
	public static int screenState;
	public static int currentLevel2;
	public static int previousScreen;
	public static int frameDelay;

	public static int frameCount3 = 0;
	public static int idleTicks = 0;
	/**
	 * pressState latches a button mask across frames: the level-select screen stores 32768 here so
	 * a back press carries into the next frame, and -1 clears the latch.
	 */
	public static int pressState = 0;
	public static int actionType = 0;

	public static volatile boolean backgroundDrawn = false;
	public static SpriteSheet labelFont;
	public static SpriteSheet smallFont;
	public static SpriteSheet bannerSprite;
	public static SpriteSheet[] fontTable;
	public static SpriteSheet bannerImage;
	public static int[] levelIds;

	public static Sprite backSprite;
	public static Sprite frontSprite;
	public static Sprite cursorSprite;
	public static Sprite helpPanel;
	public static Sprite creditsButton;
	public static Sprite extraSprite;
	public static Sprite messageWidget;
	public static Sprite moveLeftArrow;
	public static Sprite moveRightArrow;
	public static Sprite saveWidget;
	public static Sprite cancelWidget;
	public static Sprite inputField;
	/**
	 * One button mask per step; cheatIndex counts how many steps have matched in a row on the
	 * level-select screen.
	 */
	private static int[] cheatSequence;
	private static int cheatIndex;
	public static boolean cheatEnabled;
	public static int redrawFlag;
	public static int dirtyFlags;
	public static Graphics screenGraphics;
	public static int selectedLevel;
	public static int[] currentMapData;
	public static int moveDirection;
	public static int hoverLevel;
	public static int visibleRow;
	public static int iconX;
	public static int iconY;
	public static int hudX1;
	public static int hudY;
	public static int hudX2;
	public static boolean canMove;
	/**
	 * False until the level-select screen has painted screenGraphics once after a rebuild, so its
	 * overlay block runs only on rebuild frames.
	 */
	private static boolean frameDrawn;
	public static int pageIndex;
	public static int cursorIndex;
	public static int shakeX;
	public static int shakeY;

	public static int menuOffset;
	public static int fadeLevel;
	public static int scoreLimit;
	public static int targetScore;

	public static boolean sfxEnabled;
	public static int startTicks;
	public static int bonusPoints;
	public static int comboCount;
	public static int firePoints;
	public static int maxHealth;
	public static int deathCount;
	public static byte[] lockFlags;
	public static int completionCount;
	public static byte[] costTable;
	public static int bonus;
	public static int countB;
	public static byte[] clearedFlags;

	public static final int[] levelCosts;
	public static final int[] nextLevelIndex;
	public static int coinCount2;
	public static int ammo2;
	public static int currentLine;
	public static int animCount;
	public static String[] textLines;

	/**
	 * On level select, 0 means browsing, 1 and 3 page through text laid out on frame 1, and 2
	 * waits for the 16416 mask to buy the selected level.
	 */
	public static byte menuMode;
	/**
	 * Both hold point totals divided by 20; a purchase is refused while displayBalance is below
	 * targetBalance.
	 */
	public static byte displayBalance;
	public static byte targetBalance;
	private static String loadingText;
	/**
	 * Milliseconds, or a negative sentinel chosen in startLoad; loadStart stays -1 until the load
	 * screen's first frame stamps it.
	 */
	private static long loadTimeout;
	private static long loadStart;
	public static int cursorRow;
	public static int cursorCol;
	public static int cameraMode;
	public static int gateCount;
	public static int animationStep;
	public static int animTimer;
	public static int lastElapsedTime;
	public static int bonusTime;
	public static int checkpointIndex;
	public static Sprite keyboardWidget;
	public static int coinCount;
	public static int cameraIndex;
	public static int bonusTimer;
	public static int resultIndex;
	public static int dirtyFlag;
	public static int hudBottom;

	public static Sprite counterWidgetA;
	public static Sprite counterWidgetB;

	public static int hitCount;
	public static int pendingEvent2;
	public static int lastEvent;
	public static Image background;

	public static Graphics backBuffer;

	public static int buttonsPressed;

	private static void updateUnlocks() {
		// map the cursor index onto the unlock slot 1..9
		int tmp = cursorIndex < 2 ? cursorIndex : cursorIndex - 1;
		// Indices 1 and 2 both give slot 1, and 4 and 5 both give slot 3. For example, cursorIndex
		// 6 gives tmp 5 and slot 4, so case 3 compares scoreLimit with targetScore and may set
		// lockFlags[3]. cursorIndex 0 gives slot 0, falls to default and changes nothing.
		int unlockSlot = cursorIndex >= 5 ? cursorIndex - 2 : tmp;
		// solved stays -1 unless the slot's own condition holds; each case tests one stat of the
		// finished run, and several divide lastElapsedTime by 12 before comparing.
		int solved = -1; switch (unlockSlot - 1) {
			case 0: if (maxHealth >= 9) solved = unlockSlot; break;
			case 1: if (deathCount == 0) solved = unlockSlot; break;
			case 2: if (lastElapsedTime / 12 + bonusTime < 50) solved = unlockSlot; break;
			case 3: if (scoreLimit >= targetScore) solved = unlockSlot; break;
			case 4: if (lastElapsedTime / 12 < 180) solved = unlockSlot; break;
			case 5: if (deathCount == 0) solved = unlockSlot; break;
			case 6: if (lastElapsedTime / 12 < 150) solved = unlockSlot; break;
			case 7: if (lastElapsedTime - startTicks < 240) solved = unlockSlot; break;
			case 8: if (sfxEnabled) solved = unlockSlot; break;
			default: break;
		}
		if (solved != -1) {
			// Flags are only set here, never cleared, so meeting a condition again changes
			// nothing.
			lockFlags[solved - 1] = 1;
		}
	}

	/**
	 * Prepares level-select state 46: creates the arrow and layer sprites, seeds both balance
	 * counters, and switches to text mode when the first level is affordable and not yet cleared.
	 */
	private static void setupStage() {
		enterMap(15);
		screenState = 46;
		backSprite = new Sprite(10000, 0, fontTable[8]);
		backSprite.setFrame(2);
		frontSprite = new Sprite(10000, 0, fontTable[8]);
		frontSprite.setFrame(5);
		moveLeftArrow = new Sprite(-10000, 15, bannerImage);
		moveLeftArrow.setFrame(10);
		moveRightArrow = new Sprite(-10000, 15, bannerImage);
		moveRightArrow.setFrame(11);
		canMove = true;
		// The byte cast keeps only the low 8 bits, so quotients above 127 wrap negative. For
		// example, countB 60 and sumPoints 100 give 3 and 5.
		displayBalance = (byte)(countB / 20);
		targetBalance = (byte)(sumPoints() / 20);
		if (computeRank() >= levelCosts[0] && clearedFlags[0] == 0) {
			menuMode = 1;
		}
	}

	/**
	 * Level-select screen: the selected level can be bought with the collected points.
	 * menuMode drives the text overlays shown before and after a purchase.
	 */
	private static void runLevelSelect() {
		// frameCount3 == 1 marks a rebuild frame; any branch below that needs the list repainted
		// sets it back to 0.
		frameCount3++;
		// Keeps the selection from the start of the frame, so a change made by the navigation code
		// is detected at the end and triggers a rebuild and sound 33.
		int scissorX = selectedLevel;
		if (frameCount3 == 1) {
			animCount = -1;
			if (menuMode == 1) {
				layoutText(2, 224, 165, 45);
				currentLine = 0;
				frameCount3 = 1;
			} else if (menuMode == 3) {
				layoutText(2, 225, 165, 45);
				currentLine = 0;
				frameCount3 = 1;
			}
			// -1 sets every bit, so every redrawFlag test sees a pending redraw.
			redrawFlag = -1;
			backBuffer.setClip(0, 0, 208, 204);
			backBuffer.clipRect(0, 0, 208, 204);
			backBuffer.setColor(1856407);
			backBuffer.fillRect(0, 0, 208, 204);
			if (selectedLevel == 1) {
				visibleRow = 1;
			}
			bannerImage.paint(backBuffer, 93, 104, 80, 0, 0, 0);
			bannerImage.paint(backBuffer, 94, 104, 163, 0, 0, 0);
			if (menuMode <= 0) {
				// Entries 1..length-3 of currentMapData are the selectable levels; the entry at
				// length-2 goes to drawSlots.
				drawSlots(backBuffer, currentMapData[currentMapData.length - 2], 99);
			}
			// i counts drawn rows, so rows land at y 33, 54 and 75 in level order, and a skipped
			// neighbour leaves no gap.
			int i = 1;
			for (int i2 = 1; i2 <= currentMapData.length - 3; i2++) {
				hoverLevel = i2;
				if (i2 == selectedLevel) {
					bannerImage.paint(backBuffer, 92, 104, 12 + (i * 21), 0, 0, 0);
					// A selected level that is uncleared and unlocked gets image 96 plus the
					// fontTable[8] glyph; a cleared one gets 95 and 97; a locked one gets 95 and
					// 98.
					if (clearedFlags[selectedLevel - 1] == 0 && !isLevelLocked(selectedLevel - 1)) {
						bannerImage.paint(backBuffer, 96, iconX, iconY, 0, 0, 0);
					} else {
						bannerImage.paint(backBuffer, 95, iconX, iconY, 0, 0, 0);
					}
					if (clearedFlags[selectedLevel - 1] == 0 && !isLevelLocked(selectedLevel - 1)) {
						fontTable[8].paint(backBuffer, 0, iconX, iconY, 0, 0, 0);
					} else if (!isLevelLocked(selectedLevel - 1)) {
						bannerImage.paint(backBuffer, 97, iconX, iconY, 0, 0, 0);
					} else {
						bannerImage.paint(backBuffer, 98, iconX, iconY, 0, 0, 0);
					}
					i++;
				} else {
					int i3;
					// visibleRow (1..3) is the selected row's position, which decides the
					// neighbours shown: row 1 shows the next two, row 2 one on each side, and row
					// 3 the previous two. For example, selectedLevel 4 with visibleRow 2 draws
					// levels 3, 4 and 5.
					if ((i2 == selectedLevel - 1 && visibleRow >= 2) || ((i2 == selectedLevel - 2 && visibleRow >= 3) || ((i2 == selectedLevel + 1 && visibleRow < 3) || (i2 == selectedLevel + 2 && visibleRow < 2)))) {
						// Neighbours with bit 131072 in their map entry are not drawn and take no
						// row.
						if (((131072 & (i3 = currentMapData[i2])) == 0)) {
							bannerImage.paint(backBuffer, 91, 104, 12 + (i * 21), 0, 0, 0);
							bannerImage.paint(backBuffer, 95, iconX, iconY, 0, 0, 0);
							if (clearedFlags[i2 - 1] == 0) {
								bannerImage.paint(backBuffer, 98, iconX, iconY, 0, 0, 0);
							} else {
								bannerImage.paint(backBuffer, 97, iconX, iconY, 0, 0, 0);
							}
							i++;
						}
					}
				}
			}
			frameDrawn = false;
		}
		if (moveDirection > 0 && menuMode <= 0) {
			// Navigation skips every entry with any bit of 196608 set and wraps at either end; at
			// least one entry must lack those bits, or the loop never ends.
			if (((buttonsPressed & 1028) != 0) && selectedLevel > 1) {
				do {
					selectedLevel--;
					if (selectedLevel <= 0) {
						selectedLevel = currentMapData.length - 3;
					}
				} while ((196608 & currentMapData[selectedLevel]) != 0);
				// visibleRow follows the cursor but is clamped to 1..3, so the list scrolls once
				// the cursor sits in the top or bottom row.
				visibleRow--;
				if (visibleRow < 1) {
					visibleRow = 1;
				}
			} else if (((buttonsPressed & 2304) != 0) && selectedLevel < currentMapData.length - 3) {
				do {
					selectedLevel++;
					if (selectedLevel > currentMapData.length - 3) {
						selectedLevel = 1;
					}
				} while ((196608 & currentMapData[selectedLevel]) != 0);
				visibleRow++;
				if (visibleRow > 3) {
					visibleRow = 3;
				}
			}
		}
		if (!frameDrawn) {
			// Anchor 20 is Graphics.TOP | LEFT, so background is copied with its corner at the
			// origin.
			screenGraphics.drawImage(background, 0, 0, 20);
			if (fontTable[8] != null) {
				fontTable[8].paint(screenGraphics, 0, 119, 109, 0, 0, 0);
				fontTable[8].paint(screenGraphics, 26, 159, 109, 0, 0, 0);
			}
			if (menuMode <= 0) {
				if (cursorSprite != null) {
					cursorSprite.alpha = 40960;
					cursorSprite.paint(screenGraphics, true);
				}
				if (helpPanel != null) {
					helpPanel.paint(screenGraphics, true);
				}
				if (creditsButton != null) {
					creditsButton.paint(screenGraphics, true);
				}
			}
			screenGraphics.setClip(0, 0, 208, 204);
			screenGraphics.clipRect(0, 0, 208, 204);
			if (moveLeftArrow != null && menuMode <= 0 && selectedLevel > 1) {
				moveLeftArrow.paint(screenGraphics, true);
			}
			if (moveRightArrow != null && menuMode <= 0 && selectedLevel < currentMapData.length - 3) {
				moveRightArrow.paint(screenGraphics, true);
			}
			if (!isLevelLocked(selectedLevel - 1)) {
				bannerImage.paint(screenGraphics, 99, 104, 163, 0, 0, 0);
			}
			drawHud();
		}
		// Each press that matches the next cheatSequence mask advances cheatIndex, and any other
		// press restarts it. Completion resets the counters, snaps the balance and rounds countB
		// down to a multiple of 20: sumPoints 87 gives 80.
		if ((buttonsPressed & cheatSequence[cheatIndex]) != 0 && cheatEnabled) {
			cheatIndex++;
			if (cheatIndex == cheatSequence.length) {
				resetCounters();
				frameCount3 = 0;
				cheatIndex = 0;
				displayBalance = targetBalance;
				countB = sumPoints();
				countB -= countB % 20;
			}
		} else if (buttonsPressed != 0) {
			cheatIndex = 0;
		}
		if (menuMode > 0) {
			// In modes 1 and 3, a press first jumps currentLine to the last line, animCount, and
			// the next press steps past it. Mode 1 turns into 2 as soon as the last line is
			// reached and clears the bottom band of backBuffer; mode 3 returns to browsing with a
			// rebuild.
			if ((pressState == 65536 || (buttonsPressed & 65536) != 0 || ((buttonsPressed & 16416) != 0 && menuMode != 2)) && menuMode != 2) {
				currentLine = currentLine < animCount ? animCount : currentLine + 1;
				pressState = -1;
				idleTicks = 0;
				if (currentLine > animCount) {
					currentLine = animCount;
					if (menuMode == 3) {
						menuMode = 0;
						frameCount3 = 0;
					}
				}
				if (currentLine == animCount && menuMode == 1) {
					menuMode++;
					backBuffer.setColor(-16777216);
					backBuffer.fillRect(0, 153, 208, 51);
				}
			} else if ((buttonsPressed & 16416) != 0 && menuMode == 2) {
				// Buying marks the level cleared and adds its cost to bonus, which drawHud
				// subtracts from the shown total, then saves.
				frameCount3 = 0;
				clearedFlags[selectedLevel - 1] = 1;
				bonus += levelCosts[selectedLevel - 1];
				menuMode++;
				playSound(6);
				syncRecordStore(true);
			}
		} else if (pressState == 32768 || (buttonsPressed & 32768) != 0) {
			if (idleTicks == 0) {
				actionType = 2;
			}
			if (idleTicks >= 1) {
				moveLeftArrow = null;
				moveRightArrow = null;
				backSprite = null;
				frontSprite = null;
				cursorSprite = null;
				helpPanel = null;
				creditsButton = null;
				idleTicks = 0;
				requestExit();
				redrawFlag = -1;
				pressState = -1;
				menuMode = 0;
				playSound(18);
				frameDrawn = false;
				return;
			}
			idleTicks++;
			pressState = 32768;
		} else if ((buttonsPressed & 16416) != 0 && clearedFlags[selectedLevel - 1] == 0 && computeRank() >= levelCosts[selectedLevel - 1] && !isLevelLocked(selectedLevel - 1) && displayBalance >= targetBalance) {
			frameCount3 = 0;
			clearedFlags[selectedLevel - 1] = 1;
			bonus += levelCosts[selectedLevel - 1];
			playSound(6);
			syncRecordStore(true);
		} else if ((buttonsPressed & 16416) != 0 && displayBalance < targetBalance) {
			displayBalance = targetBalance;
			countB = sumPoints();
			countB -= countB % 20;
		} else if (scissorX != selectedLevel) {
			frameCount3 = 0;
			playSound(33);
		}
		if (!frameDrawn) {
			if (idleTicks > 0) {
				if (menuMode <= 0) {
					drawSlots(screenGraphics, currentMapData[currentMapData.length - 2], canMove ? 87 : 88);
				} else {
					drawSlots(screenGraphics, 99, menuMode == 2 ? 99 : 95);
				}
			}
			if (animCount > -1 && menuMode > 0) {
				showMessage(128, textLines[currentLine]);
			}
		}
		frameDrawn = true;
	}

	/** A level stays locked while its prerequisite level hasn't been cleared. */
	private static boolean isLevelLocked(int i) {
		// nextLevelIndex[i] names the level whose clearedFlags entry must be 1, and a negative
		// value means no prerequisite. For example, nextLevelIndex[3] = 2 keeps index 3 locked
		// until clearedFlags[2] is 1.
		int i2;
		if ((i2 = nextLevelIndex[i]) < 0) {
			return false;
		}
		if (clearedFlags[i2] != 1) {
			return true;
		}
		return false;
	}

	private static void showMessage(int i, String text) {
		// Built once with the first call's i; later calls reuse it and only update alpha, so 128
		// gives 32768.
		if (messageWidget == null) {
			messageWidget = new Sprite(185, i, fontTable[5]);
			messageWidget.setFrame(2);
		}
		messageWidget.alpha = i << 8;
		bannerImage.paint(screenGraphics, 112, 104, i, 0, 0, 0);
		messageWidget.drawText(screenGraphics, text);
	}

	private static void drawHud() {
		// Splits sumPoints() into whole units of 20 and a remainder. For example, sumPoints 87,
		// totalCounters 3 and bonus 2 show X5 and X7; the first value is clamped at 0. The local
		// pendingEvent2 hides the static field of that name.
		int computeRank = sumPoints();
		int computeRank2 = totalCounters() + (computeRank / 20) - bonus;
		int pendingEvent2 = computeRank % 20;
		smallFont.drawString(screenGraphics, new StringBuffer().append("X").append(computeRank2 < 0 ? 0 : computeRank2).toString(), hudX1, hudY, 6);
		smallFont.drawString(screenGraphics, new StringBuffer().append("X").append(pendingEvent2).toString(), hudX2, hudY, 6);
	}

	private static void startLoad(String i, long i2, int nextStateId) {
		loadingText = i;
		loadTimeout = i2;
		loadStart = -1;
		previousScreen = nextStateId;
		frameCount3 = 0;
		// Negative timeouts act as sentinels: -2 selects state 49, -3 selects state 50 (which
		// runSaveScreen checks on dismiss), and other negatives select 21. A non-negative timeout
		// selects 20 with redrawFlag 1, the bit runLoadScreen redraws on every frame.
		if (loadTimeout == -2) {
			screenState = 49;
			redrawFlag = -1;
			return;
		}
		if (loadTimeout == -3) {
			screenState = 50;
			redrawFlag = -1;
			return;
		}
		if (loadTimeout < 0) {
			screenState = 21;
			redrawFlag = -1;
			return;
		}
		screenState = 20;
		redrawFlag = 1;
	}

	private static void runLoadScreen() {
		// Bit 2 asks for a single drawScreen call and is cleared at once; bit 1 stays set and
		// redraws on every frame.
		if ((redrawFlag & 2) != 0) {
			redrawFlag &= -3;
			drawScreen(true, frameCount3);
		}
		// loadStart < 0 marks the first frame: the screen is blanked here, and the start time is
		// stamped below.
		if (loadStart < 0) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 208, 204);
		}
		if ((redrawFlag & 1) != 0) {
			drawScreen(true, frameCount3);
		}
		long currentTimeMillis = System.currentTimeMillis();
		if (loadStart < 0) {
			loadStart = currentTimeMillis;
		}
		// Returns to previousScreen on a key press once 1000 ms have passed, or when loadTimeout
		// ms have elapsed; with timeout 3000, a key at 1500 ms leaves at once. A negative timeout
		// passes the elapsed test immediately.
		if (((buttonsPressed != 0 && currentTimeMillis - loadStart >= 1000) || currentTimeMillis - loadStart >= loadTimeout)) {
			screenState = previousScreen;
			redrawFlag = -1;
		}
	}

	private static void runNoticeScreen() {
		// Frame 1 composes the notice into backBuffer; later frames repaint background only while
		// redrawFlag is nonzero.
		frameCount3++;
		if (frameCount3 == 1) {
			backBuffer.setClip(0, 0, 208, 204);
			backBuffer.clipRect(0, 0, 208, 204);
			drawTitleCard(99, 95);
			bannerSprite.anchorMode = 0;
			bannerSprite.drawString(backBuffer, loadingText, 104, 102, 188, 3);
			drawSlots(backBuffer, 99, 95);
			screenGraphics.drawImage(background, 0, 0, 20);
		}
		if (redrawFlag != 0) {
			screenGraphics.drawImage(background, 0, 0, 20);
			redrawFlag = 0;
		}
		// 81952 equals 65536 | 16416, the union of two masks tested on level select.
		if ((buttonsPressed & 81952) != 0) {
			screenState = previousScreen;
			redrawFlag = -1;
			frameCount3 = 0;
			playSound(34);
		}
	}

	private static void runSaveScreen() {
		frameCount3++;
		if (frameCount3 == 1) {
			backBuffer.setClip(0, 0, 208, 204);
			backBuffer.clipRect(0, 0, 208, 204);
			drawTitleCard(99, 95);
			drawSlots(backBuffer, 99, 95);
			playSound(0);
			frameCount3++;
		}
		screenGraphics.drawImage(background, 0, 0, 20);
		screenGraphics.setClip(0, 70, 208, 104);
		screenGraphics.clipRect(0, 70, 208, 104);
		screenGraphics.setClip(0, 0, 208, 204);
		screenGraphics.clipRect(0, 0, 208, 204);
		if ((buttonsPressed & 81952) != 0) {
			redrawFlag = -1;
			frameCount3 = 0;
			// Screen sprites survive only when returning to state 48.
			if (previousScreen != 48) {
				backSprite = null;
				frontSprite = null;
				cursorSprite = null;
				helpPanel = null;
				creditsButton = null;
				extraSprite = null;
			}
			// On dismiss, state 50 pops state; if GameData.Storage() returns true, it switches to
			// 47 and parses getString(2, 207) with Integer.parseInt, which throws
			// NumberFormatException on non-numeric text.
			if (screenState == 50) {
				playSound(34);
				screenState = 6;
				popState();
				if (GameData.Storage()) {
					screenState = 47;
					String readRecord = getString(2, 207);
					int i = 0;
					int parseInt = Integer.parseInt(readRecord);
					reloadState();
					if (parseInt >= 0) {
						unloadResources(true);
						GameData.writeRecord(getString(2, 216), 0);
					}
				}
			} else {
				screenState = previousScreen;
			}
		}
		screenGraphics.setClip(0, 70, 208, 104);
		screenGraphics.clipRect(0, 70, 208, 104);
		screenGraphics.setClip(0, 0, 208, 204);
		screenGraphics.clipRect(0, 0, 208, 204);
	}

	public static void requestRedraw() {
		// drawInfoBar reads animationStep -1 as no top banner, and it clears cursorRow again after
		// each HUD pass.
		animationStep = -1;
		cursorRow |= 65535;
	}

	private static void drawInfoBar() {
		screenGraphics.setClip(0, 0, 208, 204);
		screenGraphics.clipRect(0, 0, 208, 204);
		// cameraMode steps through 1 (bands grow each call until cursorCol reaches 4), 2 (held), 3
		// (bands shrink to 0, then event counters reset) and 0 (no bands).
		if (cameraMode != 0) {
			if (cameraMode == 1) {
				cursorCol++;
				if (cursorCol >= 4) {
					cameraMode = 2;
				}
			}
			if (cameraMode == 3) {
				cursorCol--;
				if (cursorCol <= 0) {
					cameraMode = 0;
					pendingEvent2 = 0;
					hitCount = 0;
					lastEvent = 0;
				}
				cursorRow |= -65536;
			}
			if (cursorCol > 0) {
				// Bands are cursorCol * 8 pixels high: the bottom one ends at y 170 and the top
				// one starts at y 0. While a banner is up, the top height loses 56 and starts at y
				// 56; for cursorCol 4 that gives -24, so no top band is drawn.
				int i2 = cursorCol * 8;
				int i3 = 0;
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 170 - i2, 208, i2);
				if (animationStep != -1) {
					i2 -= 56;
					i3 = 56;
				}
				if (i2 > 0) {
					screenGraphics.fillRect(0, i3, 208, i2);
				}
			}
		}
		// Bit 1 requests a status bar repaint; dirtyFlags is cleared afterwards even when
		// inputField.kind is not 18954 and nothing is drawn.
		if ((dirtyFlags & 1) != 0) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 170, 208, 34);
			// Shifts HUD items 5 pixels right when musicEnabled is false.
			hudBottom = musicEnabled ? 0 : 5;
			if (inputField.kind == 18954) {
				animTimer--;
				int i4 = 0;
				// Remembers the stats[5] value last seen, starting from any negative value, so the
				// keyboard frame is refreshed when that value changes.
				if (checkpointIndex < 0) {
					checkpointIndex = inputField.stats[5];
					updateKeyboard(checkpointIndex);
				} else if (checkpointIndex != inputField.stats[5]) {
					updateKeyboard(checkpointIndex);
					checkpointIndex = inputField.stats[5];
				}
				if (inputField.stats[5] == 32) {
					updateKeyboard(inputField.stats[5]);
				} else if (inputField.stats[5] == 8) {
					updateKeyboard(inputField.stats[5]);
					i4 = inputField.stats[35];
				}
				if (!inputField.locked) {
					fontTable[4].paint(screenGraphics, 0, 0, 194, 0, 0, 0);
					keyboardWidget.paint(screenGraphics, true);
				} else {
					fontTable[4].paint(screenGraphics, 5, 0, 194, 0, 0, 0);
				}
				if (inputField.stats[5] != 64) {
					if (inputField.stats[5] != 32 && clearedFlags[10] != 1) {
						if (i4 < 0) {
							i4 = 0;
						}
						smallFont.drawString(screenGraphics, new StringBuffer().append("").append(i4).toString(), 186, 189, 36);
					} else {
						smallFont.drawString(screenGraphics, "\u00fb", 186, 189, 36);
					}
				}
				fontTable[4].paint(screenGraphics, 4, 10, 202, 1, 0, 0);
				int clipX = screenGraphics.getClipX();
				int clipY = screenGraphics.getClipY();
				int clipWidth = screenGraphics.getClipWidth();
				int clipHeight = screenGraphics.getClipHeight();
				// red is the bar width in 8.8 fixed point, at 17664 / coinCount2 per energy unit:
				// coinCount2 100 and energy 50 give 176 * 50 = 8800, or 34 pixels after >> 8.
				// coinCount2 must be nonzero. red2 is energy as a percentage.
				int red = (17664 / coinCount2) * inputField.energy;
				int red2 = (inputField.energy * 100) / coinCount2;
				if (resultIndex >= 12) {
					dirtyFlag = inputField.energy;
				} else if (resultIndex == 0) {
					dirtyFlag = (17664 / coinCount2) * (inputField.energy - dirtyFlag);
				}
				// Any nonzero energy shows at least 1280 >> 8 = 5 pixels.
				if (red == 0 && inputField.energy != 0) {
					red = 1280;
				}
				// Narrowing the clip to hudBottom plus the bar width makes frame 3 draw only the
				// filled part.
				screenGraphics.setClip(0, 0, 0 + hudBottom + (red >> 8), 204);
				screenGraphics.clipRect(0, 0, 0 + hudBottom + (red >> 8), 204);
				if (cameraMode == 0 && gateCount == 0) {
					fontTable[4].paint(screenGraphics, 3, 0, 194, 0, 0, 0);
				}
				screenGraphics.setClip(0, 0, 208, 204);
				screenGraphics.clipRect(0, 0, 208, 204);
				if (pageIndex != 3) {
					drawCounters();
				}
				if (cameraIndex < 12) {
					bonusTimer++;
					cameraIndex++;
				}
				if (resultIndex < 12) {
					resultIndex++;
				}
				// At or below 30 percent energy, cameraIndex alternates between 0 and 1 at frame
				// end instead of rising to 12.
				if (red2 <= 30 && cameraIndex >= 2) {
					cameraIndex = 0;
				}
				// Restores the clip saved before the bar, so later drawing keeps the caller's
				// clip.
				screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
				screenGraphics.clipRect(clipX, clipY, clipWidth, clipHeight);
				coinCount++;
				if (animationStep != -1) {
					if ((cursorRow & 1) != 0) {
						screenGraphics.setColor(2826511);
						screenGraphics.fillRect(0, 0, 208, 56);
						screenGraphics.setColor(6112796);
						screenGraphics.drawLine(0, 54, 208, 54);
						screenGraphics.setColor(0);
						screenGraphics.drawLine(0, 55, 208, 55);
						// Non-negative steps read getString(3, animationStep); negative steps
						// other than -1 read getString(2, -animationStep).
						if (animationStep >= 0) {
							smallFont.drawString(screenGraphics, getString(3, animationStep), 48, 28, 156, 6);
						} else {
							smallFont.drawString(screenGraphics, getString(2, -animationStep), 48, 28, 156, 6);
						}
					}
				}
				cursorRow = 0;
			}
			dirtyFlags = 0;
		}
	}

	private static void updateKeyboard(int i) {
		// Built once on first use; later calls only change its frame through mapKeyCode.
		if (keyboardWidget == null) {
			int[] iArr = new int[0];
			keyboardWidget = new Sprite(95, 4, 152, 196, iArr);
		}
		keyboardWidget.setFrame(mapKeyCode(i));
	}

	private static int mapKeyCode(int i) {
		// Maps 32 to frame 3, 8 to frame 2, 64 to frame 50 and every other value to 0.
		if (i == 32) {
			return 3;
		}
		if (i == 8) {
			return 2;
		}
		if (i == 64) {
			return 50;
		}
		return 0;
	}

	private static void drawCounters() {
		// Both widgets are built once with the hudBottom of that moment, so later changes to
		// hudBottom move the text but not the widgets.
		if (counterWidgetA == null) {
			int[] iArr = new int[0];
			counterWidgetA = new Sprite(95, 8, 61 + hudBottom, 194, iArr);
			counterWidgetA.depth = 1;
			counterWidgetA.setFrame(7);
			counterWidgetB = new Sprite(95, 4, 0 + hudBottom, 194, iArr);
			counterWidgetB.depth = 1;
			counterWidgetB.setFrame(72);
		}
		if (counterWidgetA != null) {
			counterWidgetA.paint(screenGraphics, true);
		}
		bannerSprite.anchorMode = 0;
		smallFont.drawString(screenGraphics, "X", 16 + hudBottom, 179, 10);
		// Uses the same slot mapping as updateUnlocks. costTable holds three byte entries per
		// slot, picked by pageIndex (drawInfoBar skips this method when pageIndex is 3), so
		// cursorIndex 6 with pageIndex 1 reads costTable[13].
		int i = cursorIndex < 2 ? cursorIndex : cursorIndex - 1;
		// Shows ammo2 minus deathCount, which goes negative once deaths exceed ammo2.
		bannerSprite.drawString(screenGraphics, new StringBuffer().append("").append(ammo2 - deathCount).toString(), 16 + hudBottom, 179, 6);
		smallFont.drawString(screenGraphics, "X", 74 + hudBottom, 194, 10);
		int i2 = cursorIndex >= 5 ? cursorIndex - 2 : i;
		int i3 = costTable[(i2 * 3) + pageIndex];
		bannerSprite.drawString(screenGraphics, new StringBuffer().append("").append(i3 + completionCount).toString(), 74 + hudBottom, 194, 6);
	}

}
