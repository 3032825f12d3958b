/*
 * Menus here are int arrays loaded into currentMapData: entry 0 is the title id, later entries
 * carry an id in the low 16 bits plus flag bits, and bit 0x10000 makes dispatchAction ignore an
 * entry. drawMenu paints the current array, while handleKeys2 and handleNavigation move cursorPos
 * over the items and pass chosen ids to dispatchAction. dispatchAction switches screens through
 * pushState/popState, enterMap, loadMap and similar calls, and it only runs an action on its
 * second call, using blinkTick as the gate. updateMenuFlags rewrites flag bits in levelMaps from
 * saved progress, so drawing and navigation skip locked entries. All state is static and shared by
 * every method.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	public static String version = "x.x.x";
	public static int screenState;
	public static int currentLevel2;
	public static int previousScreen;
	public static int frameDelay;
	public static String[] messageTable;
	public static int frameCount3 = 0;
	public static int blinkTick = 0;
	public static int idleTicks = 0;
	public static int actionType = 0;
	public static int stateTimer;
	public static boolean suspended = false;
	public static boolean resumePending = false;
	public static Sprite mainFont;
	public static Sprite smallFont;
	public static Sprite bannerSprite;
	public static Sprite[] sprites;
	public static Sprite cursorSprite2;
	public static Sprite bannerImage;
	public static Sprite bulletSheet;
	public static int[] valueTable;
	public static Entity cursor;
	public static Entity backSprite;
	public static Entity frontSprite;
	public static Entity cursorSprite;
	public static Entity helpPanel;
	public static Entity creditsButton;
	public static Entity extraSprite;
	public static Entity markerD;
	public static Entity markerE;
	public static Entity hudPanel;
	public static Entity nextButton;
	public static Entity energyBar;
	public static Entity redoButton;
	public static Entity bottomPanel;
	public static Entity centerPanel;
	public static Entity menuCursor;
	public static Entity gamePanel;
	public static Entity titleObject;
	public static Entity doorSprite;
	public static Entity buttonPanel;
	public static Entity choiceB;
	public static Entity choiceC;
	public static Entity actorA;
	public static Entity actorB;
	public static Entity effectObject;
	public static Entity popupObject;
	public static Entity overlayObject;
	/**
	 * Key masks that must be pressed in this order; cheatIndex is the position of the next
	 * expected mask.
	 */
	private static int[] cheatSequence;
	private static int cheatIndex;
	public static boolean cheatEnabled;
	public static boolean awaitingLevel;
	public static boolean hasBonusB;
	public static boolean[] unlocked;
	public static int redrawFlag;
	public static int dirtyFlags;
	/**
	 * Menu arrays indexed by map number; updateMenuFlags sets and clears flag bits in maps 0 and
	 * 12 in place.
	 */
	public static int[][] levelMaps;
	public static int[] menuValues;
	public static boolean canContinue;
	public static boolean optionFlagC;
	public static int scrollOffset;
	private static boolean busy;
	public static int frameCount;
	public static Graphics screenGraphics;
	public static int dialogStep;
	/**
	 * Depth of the state stack; callers unwind completely by calling popState until this drops
	 * below 0.
	 */
	public static int cursorDepth;
	/**
	 * Index into currentMapData of the selected item, kept between 1 and length-3 by the
	 * navigation loops.
	 */
	public static int cursorPos;
	public static int[] currentMapData;
	public static int cursorX;
	public static int cursorY;
	public static boolean menuNeedsSetup;
	private static boolean backgroundDrawn;
	public static int maxPage;
	public static int menuRow;
	public static int cursorY2;
	public static int unlockedLevels;
	public static int bestTime;
	public static int levelIndex;
	public static int storedValue;
	public static int currentSlot;
	public static int currentValue;
	public static boolean gameStarted;
	public static int dialogResult;
	public static int deathCount;
	/**
	 * Three bytes per level, indexed as level*3 + difficulty; a value of 1 is read as done by case
	 * 1 of dispatchAction and by drawMenu.
	 */
	public static byte[] bytesH;
	public static byte[] flagsA;
	public static byte[] flagsB;
	public static byte[] flagsC;
	public static byte[] flags2;
	public static int[] levelIds2;
	public static int cursorRow;
	public static int scriptValue;
	public static int highlight;
	public static Graphics backBuffer;
	public static int buttonsPressed;


	/**
	 * Rows are 10 pixels high, or 13 on map 44, and row i of the visible list is drawn at yo +
	 * i*h. The selected row uses bannerSprite and every other row uses smallFont or bulletSheet.
	 */
	private static void drawMenu(Graphics g, int y) {
		int h = 0;
		int yo = 0;

		// Both calls use the same 208x204 rectangle, so drawing is limited to that area whatever
		// clip the caller left.
		g.setClip(0, 0, 208, 204);
		g.clipRect(0, 0, 208, 204);

		h = 10;

		if (currentMapData[0] == 62) {
			h = 10;
		} else if (currentMapData[0] == 44) {
			h = 10 + 3;
		}

		// Centres the list on y 102, for example with cursorX 4 and h 10 this gives 102 - (20 + 5)
		// = 77. Map 0 centres on the y argument instead, and any other map outside screen 17
		// starts at y with no centering.
		yo = 102 - ((cursorX * h)/2 + h/2);
		if (currentMapData[0] == 0) {
			yo = (y - ((cursorX * h)/2 + h/2));
		} else if (screenState != 17) {
			yo = y;
		}

		// Map 99 and screen 17 draw no title, and screen 6 chooses a title layout based on the map
		// id.
		if ((currentMapData[0] & 0xffff) == 99 || screenState == 17) {
		} else {
			bannerSprite.frameDrawn = 0;
			if (screenState != 6) {
				bannerSprite.drawText(g, getMessage(currentMapData[0] & 0xffff), 104, yo - 12, 17);
			} else {
				if (currentMapData[0] == 44) {
					smallFont.drawText(screenGraphics, getMessage(currentMapData[0] & 0xffff), 104, 130, 3);
					drawSlots(screenGraphics, 99, 93);
				} else if (currentMapData[0] == 53 || currentMapData[0] == 59) {
					smallFont.drawTextAt(g, getMessage(currentMapData[0] & 0xffff), 104, y, 156, 3);
				} else if (currentMapData[0] != 99 && currentMapData[0] != 62) {
					bannerImage.drawFrame(g, 52, 104, 80, 0, 0, 0);
					if (currentMapData[0] == 38 || currentMapData[0] == 6) {
						bannerSprite.drawText(g, getMessage(currentMapData[0] & 0xffff), 104, 2, 17);
					}
				}
			}
		}

		if (currentMapData[0] == 38 && screenState != 17) {
			yo += -12;
		}

		if (currentMapData[0] == 44) {
			yo += -15;
		}

		// Entries flagged with 0x20000 are hidden; the last two entries hold the soft-key actions.
		for (int mapIndex = 1, i = 1; mapIndex <= currentMapData.length - 3; mapIndex++) {

			if (mapIndex == cursorPos) {
				frameCount++;
				if ((currentMapData[mapIndex] & 0xffff) == 9) {
					bannerSprite.frameDrawn = 1;
				} else if ((currentMapData[mapIndex] & 0xffff) == 10) {
					bannerSprite.frameDrawn = 1;
				} else {
					bannerSprite.frameDrawn = 0;
				}

				// An item stored as exactly 19, with no flag bits, shows message 23 while it is
				// selected. It is restored at 203 before continue, so the array is unchanged when
				// the method returns.
				if (currentMapData[cursorPos] == 19) {
					currentMapData[cursorPos] = 23;
				}

				if (currentMapData[0] == 44) {
					bannerSprite.frameDrawn = 1;
					// The frame 105 highlight shows only on even blinkTick values.
					if ((blinkTick % 2) == 0) {
						bannerImage.drawFrame(g, 105, 104, yo + i * h, 0, 0, 0);
					}
				} else if (currentMapData[0] == 0) {
				} else {
					bannerSprite.frameDrawn = 0;
				}
				// While dispatchAction holds a pending action (blinkTick above 0), the selected
				// text is left out unless the map is 44 or actionType is neither 0 nor 1.
				if (blinkTick <= 0) {
					bannerSprite.drawText(g, getMessage(currentMapData[cursorPos] & 0xffff), 104, yo + i * h, 3);
				} else if (currentMapData[0] == 44 || (actionType != 0 && actionType != 1)) {
					bannerSprite.drawText(g, getMessage(currentMapData[cursorPos] & 0xffff), 104, yo + i * h, 3);
				}
				if (currentMapData[0] == 62) {
					bannerSprite.setText(getMessage(currentMapData[mapIndex] & 0xffff));
					// Reads the progress byte for slot currentSlot and this item, for example slot
					// 2 and item 3 read index 2*3 + 2 = 8.
					if (bytesH[(currentSlot * 3) + mapIndex - 1] == 1) {
						bannerImage.drawFrame(g, 111, 104 - (Sprite.height >> 1) - 8, (yo + i * h) + 4, 0, 0, 0);
					}
				}
				if ((currentMapData[mapIndex] & 0xffff) == 9) {
					if (!Extras.isSeenA()) {
						bannerImage.drawFrame(g, 100, 155, yo + i * h, 0, 0, 0);
						smallFont.drawText(g, "NEW", 160, yo + i * h, 6);
					}
				}
				if ((currentMapData[mapIndex] & 0xffff) == 10) {
					if (!Extras.isSeenB()) {
						bannerImage.drawFrame(g, 100, 155, yo + i * h, 0, 0, 0);
						smallFont.drawText(g, "NEW", 160, yo + i * h, 6);
					}
				}
				if (currentMapData[cursorPos] == 23) {
					currentMapData[cursorPos] = 19;
				}

				i++;
				continue;
			}
			if ((currentMapData[mapIndex] & 0x0002_0000) == 0) {
				if ((currentMapData[mapIndex] & 0xffff) == 10) {
					bulletSheet.drawFrame(g, 1, 104, yo + i * h, 0, 0, 0);
				} else if ((currentMapData[mapIndex] & 0xffff) == 9) {
					bulletSheet.drawFrame(g, 0, 104, yo + i * h, 0, 0, 0);
				} else {
					smallFont.drawText(g, getMessage(currentMapData[mapIndex] & 0xffff), 104, yo + i * h, 3);
				}
				if (currentMapData[0] == 62) {
					smallFont.setText(getMessage(currentMapData[mapIndex] & 0xffff));

					// On map 62, frame 79 marks a disabled item whose byte is 0, and frame 111
					// marks an enabled item whose byte is 1.
					if (bytesH[currentSlot * 3 + 0 + (mapIndex - 1)] == 0 && (currentMapData[mapIndex] & 0x1_0000) != 0) {
						bannerImage.drawFrame(g, 79, 104 - (Sprite.height >> 1) - 8, (yo + i * h) + 4, 0, 0, 0);
					}
					else if ((currentMapData[mapIndex] & 0x1_0000) == 0
						 && bytesH[currentSlot * 3 + 0 + (mapIndex - 1)] == 1) {
						bannerImage.drawFrame(g, 111, 104 - (Sprite.height >> 1) - 8, (yo + i * h) + 4, 0, 0, 0);
					}
				}
				if ((currentMapData[mapIndex] & 0xffff) == 9) {
					if (!Extras.isSeenA()) {
						bannerImage.drawFrame(g, 100, 155, yo + i * h, 0, 0, 0);
						smallFont.drawText(g, "NEW", 160, yo + i * h, 6);
					}
				}
				if ((currentMapData[mapIndex] & 0xffff) == 10) {
					if (!Extras.isSeenB()) {
						bannerImage.drawFrame(g, 100, 155, yo + i * h, 0, 0, 0);
						smallFont.drawText(g, "NEW", 160, yo + i * h, 6);
					}
				}
				i++;
				continue;
			}
		}
	}


	/**
	 * Handles the cheat sequence, cursor movement and the three action keys on menus whose first
	 * entry is 0, in that order.
	 */
	private static void handleKeys2() {

		if (redrawFlag != 0) {
			redrawFlag = 0;
		}
		// Key sequence on the main menu that unlocks all levels
		if ((currentMapData[0] & 0xffff) == 0 && (buttonsPressed & cheatSequence[cheatIndex]) != 0 && cheatEnabled) {
			cheatIndex++;
			if (cheatIndex == cheatSequence.length) {
				unlockedLevels = 9;
				syncRecordStore(true);
				updateMenuFlags();
				loadMap(0, 1);
				frameCount3 = 0;
				cheatIndex = 0;
			}
		} else if (buttonsPressed != 0) {
			cheatIndex = 0;
		}

		if (cursorY > 0) {
			int tempCursorPos = cursorPos;
			if ((buttonsPressed & 0x404) != 0) {
				// Steps up with wraparound, so from item 1 it goes to index 0 and then wraps to
				// length-3. It keeps stepping while either flag bit is set, so at least one item
				// must have neither bit set or the loop never ends.
				do {
					if (--cursorPos <= 0) {
						cursorPos = currentMapData.length-3;
					}
				} while ((currentMapData[cursorPos] & 0x0003_0000) != 0);
			} else if ((buttonsPressed & 0x900) != 0) {
				do {
					if (++cursorPos > currentMapData.length-3) {
						cursorPos = 1;
					}
				} while ((currentMapData[cursorPos] & 0x0003_0000) != 0);
			}
			if (tempCursorPos != cursorPos) {
				playSound(33);
				backgroundDrawn = false;
			}
		}

		// The three key groups are tested in this order, so one call triggers at most one action.
		// The value 99 in a soft-key slot means that key does nothing.
		if ((buttonsPressed & 0x8000) != 0) {
			if (currentMapData[currentMapData.length-2] != 99) {
				playSound(34);
				actionType = 2;
				dispatchAction(currentMapData[currentMapData.length-2]);
				playSound(18);
			}
		} else if ((buttonsPressed & 0x1_0000) != 0) {
			if (currentMapData[currentMapData.length-1] != 99) {
				// Item 13 on maps 6 and 30 skips sound 34, because case 13 of dispatchAction plays
				// its own sound.
				if ((currentMapData[0] != 6 || currentMapData[cursorPos] != 13)
					 && (currentMapData[0] != 30 || currentMapData[cursorPos] != 13)) {
					playSound(34);
				}
				actionType = 1;
				dispatchAction(currentMapData[currentMapData.length-1]);
				playSound(18);
			}
		} else if ((buttonsPressed & 0x4020) != 0) {
			if (cursorY > 0) {
				if (screenState == 17 || (currentMapData[0] == 6 && currentMapData[cursorPos] == 13)) {
				} else {
					playSound(34);
				}
				actionType = 1;
				dispatchAction(currentMapData[cursorPos]);
				playSound(18);
			}
		}
	}


	/**
	 * When a key in 0x4020 is pressed, returns to screen 6, with map 0 if the current title is 89
	 * and map 10 otherwise. It then forces a redraw and locks input for 2.
	 */
	private static void openMenu() {
		if ((buttonsPressed & 0x4020) != 0) {
			screenState = 6;

			updateMenuFlags();
			if ((currentMapData[0] & 0xffff) == 89) {
				loadMap(0, 1);
			} else {
				loadMap(10, 1);
			}
			frameCount3 = 0;
			redrawFlag = -1;
			setInputLock(2);
		}

	}


	/**
	 * Same navigation and action rules as handleKeys2, without the cheat check. Here the move
	 * sound and the frameCount3 reset happen only when no action key was pressed in the same call.
	 */
	private static void handleNavigation() {
		int previousPos = 0;
		previousPos = cursorPos;
		if (cursorY > 0) {
			if ((buttonsPressed & 0x404) != 0) {
				do {
					if (--cursorPos <= 0) {
						cursorPos = currentMapData.length-3;
					}
				} while ((currentMapData[cursorPos] & 0x0003_0000) != 0);
			} else if ((buttonsPressed & 0x900) != 0) {
				do {
					if (++cursorPos > currentMapData.length-3) {
						cursorPos = 1;
					}
				} while ((currentMapData[cursorPos] & 0x0003_0000) != 0);
			}
		}

		if ((buttonsPressed & 0x8000) != 0) {
			if (currentMapData[currentMapData.length-2] != 99) {
				playSound(34);
				actionType = 2;
				dispatchAction(currentMapData[currentMapData.length-2]);
				playSound(18);
			}
		} else if ((buttonsPressed & 0x1_0000) != 0) {
			if (currentMapData[currentMapData.length-1] != 99) {
				playSound(34);
				actionType = 1;
				dispatchAction(currentMapData[currentMapData.length-1]);
				playSound(18);
			}
		} else if ((buttonsPressed & 0x4020) != 0) {
			if (cursorY > 0) {
				if (screenState != 17) {
					playSound(34);
				}
				actionType = 1;
				dispatchAction(currentMapData[cursorPos]);
				playSound(18);
			}
		} else if (previousPos != cursorPos) {
			frameCount3 = 0;
			playSound(33);
			backgroundDrawn = false;
		}
	}


	private static void dispatchAction(int action) {
		// Disabled entries do nothing
		if ((action & 0x1_0000) != 0) {
			return;
		}
		action &= 0xffff;
		backgroundDrawn = false;
		dirtyFlags |= 1;
		dirtyFlags |= 2;
		// The first call only records the action; it runs on the next call
		if (blinkTick < 1) {
			blinkTick++;
			idleTicks = action;
			return;
		}

		// Every screen entity is dropped before the switch, so a new screen starts without old
		// panels. Case 58 rebuilds four of them.
		cursor = null;
		backSprite = null;
		frontSprite = null;
		cursorSprite = null;
		helpPanel = null;
		creditsButton = null;
		extraSprite = null;
		markerD = null;
		markerE = null;
		doorSprite = null;
		buttonPanel = null;
		choiceB = null;
		choiceC = null;
		actorA = null;
		actorB  = null;
		hudPanel = null;
		nextButton = null;
		energyBar = null;
		redoButton = null;
		bottomPanel = null;
		centerPanel = null;
		menuCursor = null;
		gamePanel = null;
		blinkTick = 0;

		// Cases that return finish here. Case 4, and case 68 when currentLevel2 is 4, break to the
		// shared level-select code after the switch.
		switch (action) {

			case 0 :
			case 97 : {
				enterMap(0);
				return;
			}
			case 4 : {
				break;
			}
			case 6 : {
				enterMap(2);
				return;
			}
			case 13 : {
				// Switching canContinue off calls requestExit. Switching it on plays sound 14,
				// then a sound that depends on the screen.
				canContinue = !canContinue;
				if (canContinue) {
					playSound(14);
				}
				if (!canContinue) {
					requestExit();
				} else if (screenState == 17) {
					playSound(Entity.isSoundOn() ? 1 : 2);
				} else {
					playSound(0);
				}
				frameCount3 = 0;
				return;
			}

			case 5 : {
				enterMap(1);
				return;
			}
			case 3 : {
				enterMap(8);
				return;
			}
			case 8 : {
				pushState();
				screenState = 9;
				maxPage = 1;
				menuRow = 0;
				return;
			}
			case 9 : {
				pushState();
				if (Extras.hasSlotOne()) {
					screenState = 47;
					optionFlagC = false;
					String value = getString(2, 207);
					int parsed = 0;
					// Integer.parseInt throws NumberFormatException on text that is not a number.
					// Resources are unloaded and the record started only for values of 0 or more,
					// and requestExit runs in every case before that check.
					parsed = Integer.parseInt(value);
					requestExit();
					if (parsed >= 0) {
						unloadResources(true);
						Extras.startRecord(getString(2, 216), 0);
					}
				}
				return;
			}
			case 10 : {
				pushState();
				if (Extras.hasSlotTwo()) {
					screenState = 47;
					String value = getString(2, 207);
					int parsed = 0;
					parsed = Integer.parseInt(value);
					requestExit();
					if (parsed >= 0) {
						unloadResources(true);
						Extras.openRecord(getString(2, 216), 0);
					}
				}
				return;
			}
			case 45 :
			case 46 : {
				canContinue = action == 45;
				playSound(0);
				screenState = 6;
				updateMenuFlags();
				loadMap(10, 1);
				frameCount3 = 0;
				redrawFlag = -1;
				setInputLock(2);
				return;
			}
			case 32 : {
				playSound(Entity.isSoundOn() ? 1 : 2);
				setInputLock(2);
				redrawFlag = -1;
				cursorRow = -1;
				popState();
				return;
			}
			// Cases 63 to 66 fall through. Each sets bestTime to 0 through 3 only when it is the
			// case entered, then all of them run the body of case 66. For example, entering at 64
			// sets bestTime to 1 and skips the later assignments.
			case 63 : {
				bestTime = 0;
			}
			case 64 : {
				if (action == 64) {
					bestTime = 1;
				}
			}
			case 65 : {
				if (action == 65) {
					bestTime = 2;
				}
			}
			case 66 : {
				if (action == 66) {
					bestTime = 3;
				}
				idleTicks = -1;
				blinkTick = 0;
				pushState();
				highlight = -1;
				drawHint(backBuffer);
				resetBattle();
				return;
			}
			case 40 :
			case 43 :
			case 37 :
			case 92 : {
				popState();
				return;
			}
			case 7 : {
				pushState();
				screenState = 7;
				return;
			}
			case 11 : {
				pushState();
				resetView();
				return;
			}
			case 12 : {
				enterMap(5);
				cursorPos = 2;
				return;
			}
			case 15 : {
				awaitingLevel = !awaitingLevel;
				frameCount3 = 0;
				if (!awaitingLevel) {
					stopSound();
				}
				return;
			}
			case 17 : {
				hasBonusB = !hasBonusB;
				frameCount3 = 0;
				return;
			}
			case 19 : {
				if (screenState != 17) {
					if (flags2[6] == 1) {
						cursorY2 = 2;
					} else {
						cursorY2 = 1;
					}
					// Cycles bestTime through 0..cursorY2, so with cursorY2 at 2 it goes 0, 1, 2,
					// 0.
					bestTime++;
					bestTime %= cursorY2 + 1;
				}
				frameCount3 = 0;
				return;
			}
			case 27 : {
				enterMap(14);
				return;
			}
			case 33 : {
				enterMap(16);
				cursorPos = 2;
				return;
			}
			case 34 : {
				if (screenState == 16) {
					pushState();
					frameDelay = screenState;
					screenState = 17;
					loadMap(4, 2);
					redrawFlag = -1;
				} else {
					enterMap(4);
					cursorPos = 2;
				}
				return;
			}
			case 42 : {
				if (levelIndex == levelIndex) {
					// Maps levelIndex to a flag index that leaves out 2 and 5, for example 4 gives
					// 3 and 7 gives 5. Index 2 shares the slot of 1.
					int shifted = levelIndex < 2 ? levelIndex : levelIndex - 1;
					int flagIndex = levelIndex >= 5 ? levelIndex - 2 : shifted;
					if (bestTime == 0) {
						flagsA[flagIndex] = 0;
					} else if (bestTime == 1) {
						flagsB[flagIndex] = 0;
					} else {
						flagsC[flagIndex] = 0;
					}
				}
				endScript();
				// Unwinds the whole state stack before showing the new screen.
				while (cursorDepth >= 0) {
					popState();
				}
				setInputLock(2);
				showScreen(getString(2, 216), 0L, screenState);
				menuNeedsSetup = true;
				return;
			}
			case 36 : {
				setInputLock(2);
				popState();
				popState();
				if (levelIndex == levelIndex) {
					int shifted = levelIndex < 2 ? levelIndex : levelIndex - 1;
					int flagIndex = levelIndex >= 5 ? levelIndex - 2 : shifted;
					if (bestTime == 0) {
						flagsA[flagIndex] = 0;
					} else if (bestTime == 1) {
						flagsB[flagIndex] = 0;
					} else {
						flagsC[flagIndex] = 0;
					}
				}
				resetState(255);
				deathCount = 0;
				return;
			}
			case 39 : {
				screenState = 0;
				return;
			}

			case 48 : {
				pushState();
				// Uses the same mapping as cases 42 and 36 applied to unlockedLevels, so 6
				// unlocked levels gives screen level 4.
				int level = unlockedLevels + 1 > 2 ? unlockedLevels - 1 : unlockedLevels;
				int screenLevel = unlockedLevels + 1 > 5 ? unlockedLevels - 2 : level;
				initScreen(0, screenLevel, 48);
				return;
			}
			case 49 : {
				pushState();
				initScreen(1, 1, 49);
				return;
			}
			case 50 : {
				openDialog();
				return;
			}
			case 51 : {
				pushState();
				syncRecordStore(false);
				initScreen(4, 1, 51);
				return;
			}
			case 52 : {
				pushState();
				initScreen(3, 5, 52);
				return;
			}

			case 93 :
			case 67 : {
				if (cursorY > 0) {
					// Setting blinkTick to 7 lets the selected item run at once instead of only
					// being recorded. The nested call resets blinkTick to 0 unless the item is
					// disabled.
					blinkTick = 7;
					dispatchAction(currentMapData[cursorPos]);
				}
				return;
			}

			case 54 : {
				gameStarted = true;
				resetAll();
				resetLevel();
				currentSlot = levelIndex;
				// Moves forward to the first unlocked slot. There must be one at or after
				// levelIndex, or the index runs past the end of unlocked.
				while (!unlocked[currentSlot]) {
					currentSlot++;
				}
				currentValue = levelIds2[currentSlot];
				screenState = 6;
				updateMenuFlags();
				loadMap(12, 1 + bestTime);
				frameCount3 = 0;
				blinkTick = 0;
				redrawFlag = -1;
				setInputLock(2);
				currentLevel2 = -1;
				return;
			}
			case 55 : {
				popState();
				return;
			}

			case 58 : {

				buttonPanel = new Entity(-256000, 80, bannerImage);
				buttonPanel.setFrame(10);
				choiceB = new Entity(-256000, 80, bannerImage);
				choiceB.setFrame(11);
				choiceC = new Entity(-256000, 80, bannerImage);
				choiceC.setFrame(12);
				actorA = new Entity(-256000, 80, bannerImage);
				actorA.setFrame(13);
				popState();
				return;
			}
			case 1 : {
				gameStarted = true;
				pushState();
				// Skip levels already completed, moving on to the next unlocked set
				boolean advance = true;
				if (levelIndex >= 9) {
					if (isStateUnlocked(bestTime + 1)) {
						bestTime++;
						levelIndex = 0;
					} else {
						levelIndex = 8;
						advance = false;
					}
				}
				while (advance) {
					advance = bytesH[(levelIndex * 3) + bestTime] == 1;
					if (advance) {
						levelIndex++;
					}

					if (levelIndex == 2 || levelIndex == 5) {
						levelIndex++;
					}
					if (levelIndex >= 9) {
						if (isStateUnlocked(bestTime + 1)) {
							bestTime++;
							levelIndex = 0;
						} else {
							levelIndex = 8;
							advance = false;
						}
					}
				}
				if (levelIndex >= 9) {
					levelIndex = 0;
				}
				currentSlot = levelIndex;
				while (!unlocked[currentSlot]) {
					currentSlot++;
				}
				currentValue = levelIds2[currentSlot];
				blinkTick = 0;
				pushState();
				highlight = -1;
				drawHint(backBuffer);
				resetBattle();
				return;
			}
			// Case 61 unwinds to an empty stack and shows map 0. Case 60 does the same after
			// resetAll and also forces a redraw.
			case 61 : {
				while (cursorDepth >= 0) {
					popState();
				}
				frameCount3 = 0;
				loadMap(0, 1);
				return;
			}
			case 60 : {
				resetAll();
				frameCount3 = 0;
				while (cursorDepth >= 0) {
					popState();
				}
				loadMap(0, 1);
				redrawFlag = -1;
				return;
			}
			case 2 : {
				// With fewer than two unlocked levels, the selection map is bypassed and case 54
				// runs immediately.
				if (unlockedLevels < 2) {
					blinkTick = 7;
					pushState();
					dispatchAction(54);
					return;
				}
				enterMap(9);
				return;
			}
			case 68 :
				popState();
				if (currentLevel2 != 4) {
					currentLevel2 = -1;
					return;
				}
				break;
			default :
				return;
		}

		// Shared tail for the level-select screen 12. It takes currentSlot and currentValue from
		// levelIndex and storedValue.
		pushState();
		if (unlockedLevels < 2) {
			highlight = -1;
			screenState = 12;
			frameCount3 = 0;
		} else {
			screenState = 12;
		}
		currentSlot = levelIndex;
		currentValue = storedValue;
	}

	/**
	 * Callers run this before loadMap, so the menu loaded afterwards reflects current progress and
	 * slot availability.
	 */
	private static void updateMenuFlags() {
		// cursorY2 is always 1 or 2 here. That makes the test at 850 false, so entry 2 of map 12
		// always ends up enabled.
		if (flags2[6] == 1) {
			cursorY2 = 2;
		} else {
			cursorY2 = 1;
		}

		if (cursorY2 < 2) {
			levelMaps[12][3] |= 0x1_0000;
		} else {
			levelMaps[12][3] &= ~0x1_0000;
		}
		if (cursorY2 < 1) {
			levelMaps[12][2] |= 0x1_0000;
		} else {
			levelMaps[12][2] &= ~0x1_0000;
		}

		// With fewer than two unlocked levels, entries 1 and 3 of map 0 are hidden. Entries 5 and
		// 6 are hidden when Extras reports the matching slot as absent.
		if (unlockedLevels < 2) {
			levelMaps[0][1] |= 0x2_0000;
			levelMaps[0][3] |= 0x2_0000;
		} else {
			levelMaps[0][1] &= ~0x2_0000;
			levelMaps[0][3] &= ~0x2_0000;
		}

		if (!Extras.hasSlotOne()) {
			levelMaps[0][5] |= 0x2_0000;
		} else {
			levelMaps[0][5] &= ~0x2_0000;
		}
		if (!Extras.hasSlotTwo()) {
			levelMaps[0][6] |= 0x2_0000;
		} else {
			levelMaps[0][6] &= ~0x2_0000;
		}
	}

	/**
	 * When either sprite is not loaded, saves the current screen in previousScreen, switches to
	 * screen 36 and returns true. dialogStep is reset to 0 unless it is 5 or 6.
	 */
	private static boolean assetsMissing() {
		if (cursorSprite2 == null || bannerImage == null) {
			previousScreen = screenState;
			if (dialogStep != 6 && dialogStep != 5) {
				dialogStep = 0;
			}
			screenState = 36;
			return true;
		}
		return false;
	}


}
