/*
 * Draws the layout elements of the game's menu and result screens and holds the static UI and
 * progress state they read. The single method, paintItem, is called once per element with a screen
 * id and an element id; it either draws a localized string or sprite frame at the given point, or
 * creates, moves or drops one of the shared Sprite2 fields. Sprites are usually created by one
 * element and moved by elements of other screens, so a screen that moves a sprite only has an
 * effect after an earlier element has created it. Positions stored on sprites are 8-bit fixed
 * point, while anchors stored in plain int fields stay in pixels. Counters, unlock flags and
 * per-level bests are read straight from the static arrays, so they must be filled before the
 * screens that use them are painted.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so all screens and all calls to paintItem share one copy of this state.
 */
public final class SoundBank extends Canvas implements Runnable {
	public static boolean exitRequested = false;
	public static int screenId;
	public static int threadSleep;
	public static String[] labels;
	public static boolean needsRedraw = false;
	/**
	 * The smaller text renderer; most body text and counters are drawn through it.
	 */
	public static Sprite textFont;
	/**
	 * The title renderer; its visible field is set to 1 or 0 before each title draw.
	 */
	public static Sprite bannerSprite;
	/**
	 * Sprite table; entries 8 and 50 are the ones used as sources for new Sprite2 objects here.
	 */
	public static Sprite[] fontTable;
	public static Sprite bannerImage;
	public static Sprite buttonSprite2;
	public static int animTicks = 0;
	public static int[] levelIds;
	/**
	 * Created in screen 57 only when the low 16 bits of levelFlags[0] are zero.
	 */
	public static Sprite2 cursor;
	/**
	 * backSprite and frontSprite are created by screen 27 and then repositioned by many later
	 * screens, each time behind a null check.
	 */
	public static Sprite2 backSprite;
	public static Sprite2 frontSprite;
	/**
	 * cursorSprite, helpPanel and creditsButton are set to null by some elements, so every element
	 * that moves them checks for null first.
	 */
	public static Sprite2 cursorSprite;
	public static Sprite2 helpPanel;
	public static Sprite2 creditsButton;
	public static Sprite2 extraSprite;
	public static Sprite2 markerD;
	public static Sprite2 markerE;
	public static Sprite2 doorSprite;
	/**
	 * buttonPanel and choiceB are recreated with a new animation by screens 29, 30 and 31, and
	 * only moved by screen 93.
	 */
	public static Sprite2 buttonPanel;
	public static Sprite2 choiceB;
	/**
	 * Created unconditionally by screens 57 and 82, but only when still null by screens 42 and
	 * 114, so those two keep an existing instance across repaints.
	 */
	public static Sprite2 actorB;
	/**
	 * Allocated on first use by the tip picker; one flag per tip, 14 in all.
	 */
	public static boolean[] usedFlags;
	/**
	 * Read together with unlockedLevels to choose one of three status strings for currentSlot.
	 */
	public static boolean[] unlocked;
	public static int cursorPos;
	/**
	 * Entries are masked to their low 16 bits before being passed to getMessage; entry cursorPos
	 * is also compared with 82 to 85 to pick a multiplier label.
	 */
	public static int[] levelFlags;
	public static int drawRow;
	/**
	 * lastAction and lastY only receive element coordinates here, from screens 91 and 92.
	 */
	public static int lastAction;
	public static int lastY;
	public static int anchorX;
	public static int anchorY;
	public static int dragX;
	public static boolean locked;
	public static int cursorY2;
	/**
	 * Slots below this value get a star frame drawn; it is also the boundary for the status string
	 * choice.
	 */
	public static int unlockedLevels;
	public static int bestTime;
	public static int levelIndex;
	public static int currentSlot;
	public static int deathCount;
	/**
	 * A value of 3 makes the screens print "0X"; any other value selects one entry within a row of
	 * three in bitBuffer.
	 */
	public static int[] bestDifficulty;
	/**
	 * Added to frame 28 to choose a star frame, and also used directly as an animation index.
	 */
	public static byte[] bestStars;
	public static int animStep2;
	/**
	 * flagsA, flagsB and flagsC are each shown as the number of entries equal to 1, out of a fixed
	 * total of 7.
	 */
	public static byte[] flagsA;
	public static byte[] flagsB;
	public static byte[] flagsC;
	/**
	 * Read as rows of three: the entry is 3 * row + difficulty.
	 */
	public static byte[] bitBuffer;
	public static byte completedCount;
	public static int bonus;
	/**
	 * Indexed by cursorPos - 1 for the purchased check; entry 15 also gates the hint text and
	 * marker moves on screens 40 and 41.
	 */
	public static byte[] flags2;
	/**
	 * Indexed by drawRow - 1 for display and by cursorPos - 1 for the affordability check, so both
	 * indices must be at least 1.
	 */
	public static final int[] costs;
	/**
	 * Read in pairs: entry currentIndex * 2 on screen 40 and entry currentIndex * 2 + 1 on screen
	 * 41.
	 */
	public static final int[] prices;
	/**
	 * Read with cursorPos - 1 and added to 110 to pick a string for special items.
	 */
	public static final int[] labelOffsets;
	public static int ammo2;
	public static int currentIndex;

	// Draws or positions one layout element of a screen; sprite positions are kept as 8-bit fixed point.
	public static void paintItem(Graphics graphics, int element, int screen, int x, int y) {
		// An unknown screen id, or an element id a screen does not list, does nothing.
		switch (screen) {
			case 2:
				switch (element) {
					case 21:
						textFont.drawText(graphics, getString(2, 177), x, y, 3);
						break;
					case 22:
						bannerSprite.visible = 1;
						// slot index to displayed level number
						int shifted = currentSlot < 2 ? currentSlot + 1 : currentSlot;
						// Slots 1 and 2 both map to 2, and from slot 5 on the number is one less
						// than the slot; for example slot 0 gives 1, slot 4 gives 4, and slot 6
						// gives 5.
						int levelNumber = currentSlot >= 5 ? shifted - 1 : shifted;
						bannerSprite.drawText(graphics, getString(2, 179) + " " + levelNumber, x, y, 3);
				}
				break;
			case 7:
				if (element == 2) {
					bannerSprite.visible = 0;
					// The two strings depend on whether ammo2 still exceeds deathCount; a
					// difference of zero or less chooses 219.
					if (ammo2 - deathCount <= 0) {
						bannerSprite.drawText(graphics, getString(2, 219), x, y, 3);
					} else {
						bannerSprite.drawText(graphics, getString(2, 217), x, y, 3);
					}
				}
				break;
			case 12:
				switch (element) {
					case 10:
						bannerSprite.visible = 1;
						// String ids from 3 upward are laid out per slot, so this title and the
						// text in element 11 (from 17) follow currentSlot.
						bannerSprite.drawText(graphics, getString(2, 3 + currentSlot), x, y, 3);
						break;
					case 11:
						textFont.drawText(graphics, getString(2, 17 + currentSlot), x, y, 188, 3);
				}
				break;
			case 13:
				switch (element) {
					case 6:
						// Together the three conditions cover every case, so exactly one string is
						// drawn; each one reads unlocked[currentSlot], so currentSlot must be a
						// valid index.
						if (currentSlot < unlockedLevels && unlocked[currentSlot]) {
							textFont.drawText(graphics, getString(2, 180), x, y, 6);
						} else if (currentSlot == unlockedLevels && unlocked[currentSlot]) {
							textFont.drawText(graphics, getString(2, 181), x, y, 6);
						} else if (currentSlot > unlockedLevels || !unlocked[currentSlot]) {
							textFont.drawText(graphics, getString(2, 2), x, y, 6);
						}
						break;
					case 7:
						if (currentSlot < unlockedLevels) {
							// Frame 28 plus the slot's star count, so a star value of 2 draws
							// frame 30; locked slots get no frame.
							buttonSprite2.drawFrame(graphics, 28 + bestStars[currentSlot], x, y, 0, 0, 0);
						}
				}
				break;
			case 26:
				switch (element) {
					case 15:
						bannerSprite.visible = 1;
						// Screen 40 numbers from currentIndex + 1, while the other callers map
						// currentSlot with the same slot-to-number rule used in screen 2.
						if (screenId == 40) {
							bannerSprite.drawText(graphics, getString(2, 179) + " " + (currentIndex + 1) + ": " + getString(2, 36), x, y, 3);
						} else {
							if (screenId == 19) {
								int shifted = currentSlot < 2 ? currentSlot + 1 : currentSlot;
								int levelNumber = currentSlot >= 5 ? shifted - 1 : shifted;
								bannerSprite.drawText(graphics, getString(2, 179) + " " + levelNumber + ": " + getString(2, 36), x, y, 3);
							} else {
								int shifted = currentSlot < 2 ? currentSlot + 1 : currentSlot;
								int levelNumber = currentSlot >= 5 ? shifted - 1 : shifted;
								bannerSprite.drawText(graphics, getString(2, 179) + " " + levelNumber + ": " + getString(2, 36), x, y, 3);
							}
						}
				}
				break;
			case 27:
				switch (element) {
					case 15:
						// Each branch drops cursorSprite and helpPanel, so any later element that
						// would move them is skipped until they are created again.
						if (screenId == 40) {
							cursorSprite = null;
							helpPanel = null;
							textFont.drawText(graphics, sumCounters(currentIndex) + "X", x, y, 3);
						} else if (screenId == 19) {
							// levelIndex maps to a row in two steps: for example levelIndex 3
							// gives index 2 and shifted 2, and sumCounters then gets 1; levelIndex
							// 6 gives shifted 4, and sumCounters gets 3.
							int index = levelIndex < 2 ? levelIndex : levelIndex - 1;
							int shifted = levelIndex >= 5 ? levelIndex - 2 : index;
							cursorSprite = null;
							helpPanel = null;
							textFont.drawText(graphics, sumCounters(shifted - 1) + "X", x, y, 3);
						} else {
							cursorSprite = null;
							helpPanel = null;
							// For example slot 3 gives index 2 and shifted 2, while slot 6 gives
							// index 5 and shifted 3; the result is passed to sumCounters without
							// the extra minus one used in the screenId 19 branch.
							int index = currentSlot < 2 ? currentSlot : currentSlot - 1;
							int shifted = currentSlot >= 5 ? index - 2 : index;
							textFont.drawText(graphics, sumCounters(shifted) + "X", x, y, 3);
						}
						break;
					case 16:
						// A new sprite is made on every paint of this element, replacing any
						// earlier backSprite and resetting its position to this element's point.
						backSprite = new Sprite2(x, y, fontTable[8]);
						backSprite.setAnimation(2);
						break;
					case 17:
						if (screenId == 40) {
							if (bestDifficulty[currentIndex] != 3) {
								// With bestDifficulty 1 at index 2, this reads bitBuffer[7], the
								// middle entry of the third row.
								textFont.drawText(graphics, bitBuffer[3 * currentIndex + bestDifficulty[currentIndex]] + "X", x, y, 3);
							} else {
								textFont.drawText(graphics, "0X", x, y, 3);
							}
						} else if (screenId == 19) {
							// This branch tests bestTime and uses it as the column, instead of a
							// bestDifficulty entry.
							if (bestTime != 3) {
								int index = levelIndex < 2 ? levelIndex : levelIndex - 1;
								int shifted = levelIndex >= 5 ? levelIndex - 2 : index;
								textFont.drawText(graphics, bitBuffer[3 * (shifted - 1) + bestTime] + "X", x, y, 3);
							} else {
								textFont.drawText(graphics, "0X", x, y, 3);
							}
						} else {
							if (bestDifficulty[currentSlot] != 3) {
								int index = currentSlot < 2 ? currentSlot : currentSlot - 1;
								int shifted = currentSlot >= 5 ? index - 2 : index;
								textFont.drawText(graphics, bitBuffer[3 * shifted + bestDifficulty[currentSlot]] + "X", x, y, 3);
							} else {
								textFont.drawText(graphics, "0X", x, y, 3);
							}
						}
						break;
					case 18:
						frontSprite = new Sprite2(x, y, fontTable[8]);
						frontSprite.setAnimation(5);
						break;
					case 19:
						// The animation index comes from the star count, or from animStep2 when
						// screenId is 19.
						creditsButton = new Sprite2(x, y, buttonSprite2);
						if (screenId == 40) {
							creditsButton.setAnimation(bestStars[currentIndex]);
						} else if (screenId == 19) {
							creditsButton.setAnimation(animStep2);
						} else {
							creditsButton.setAnimation(bestStars[currentSlot]);
						}
				}
				break;
			case 28:
				switch (element) {
					case 33:
						bannerSprite.visible = 1;
						bannerSprite.drawText(graphics, getString(2, 208), x, y, 3);
						break;
					case 34:
						textFont.drawText(graphics, getString(1, 52), x, y, 3);
						break;
					case 35:
						textFont.drawText(graphics, getString(1, 50), x, y, 3);
				}
				break;
			case 29:
				switch (element) {
					case 18:
						bannerSprite.visible = 1;
						bannerSprite.drawText(graphics, getString(2, 208), x, y, 3);
						break;
					case 19:
						textFont.drawText(graphics, getString(2, 212), x, y, 3);
						break;
					case 20:
						textFont.drawText(graphics, getString(2, 211), x, y, 3);
						break;
					case 21:
						if (frontSprite != null) {
							// Shifting left by 8 turns pixel coordinates into the 8-bit fixed
							// point the sprites keep, so x = 10 is stored as 2560.
							frontSprite.posX = x << 8;
							frontSprite.posY = y << 8;
						}
						break;
					case 22:
						// Screens 29, 30 and 31 each create buttonPanel and choiceB with their own
						// animation numbers; screen 93 only moves whatever was made last.
						buttonPanel = new Sprite2(x, y, bannerImage);
						buttonPanel.setAnimation(12);
						break;
					case 23:
						choiceB = new Sprite2(x, y, bannerImage);
						choiceB.setAnimation(11);
						break;
					case 24:
						if (backSprite != null) {
							backSprite.posX = x << 8;
							backSprite.posY = y << 8;
						}
						break;
					default:
						break;
				}
				break;
			case 30:
				switch (element) {
					case 16:
						textFont.drawText(graphics, getString(2, 209), x, y, 3);
						break;
					case 17:
						textFont.drawText(graphics, getString(2, 213), x, y, 3);
						break;
					case 18:
						buttonPanel = new Sprite2(x, y, bannerImage);
						buttonPanel.setAnimation(13);
						break;
					case 19:
						choiceB = new Sprite2(x, y, bannerImage);
						choiceB.setAnimation(10);
						break;
					case 20:
						doorSprite = new Sprite2(x, y, fontTable[8]);
						doorSprite.setAnimation(4);
						break;
					case 21:
						buttonSprite2.drawFrame(graphics, 32, x, y, 0, 0, 0);
				}
				break;
			case 31:
				switch (element) {
					case 16:
						textFont.drawText(graphics, getString(2, 209), x, y, 3);
						break;
					case 17:
						textFont.drawText(graphics, getString(2, 213), x, y, 3);
						break;
					case 18:
						buttonPanel = new Sprite2(x, y, bannerImage);
						buttonPanel.setAnimation(12);
						break;
					case 19:
						choiceB = new Sprite2(x, y, bannerImage);
						choiceB.setAnimation(10);
						break;
					case 20:
						doorSprite = new Sprite2(x, y, fontTable[8]);
						doorSprite.setAnimation(4);
						break;
					case 21:
						buttonSprite2.drawFrame(graphics, 32, x, y, 0, 0, 0);
						break;
					default:
						break;
				}
				break;
			case 32:
				switch (element) {
					case 18:
						bannerSprite.visible = 1;
						bannerSprite.drawText(graphics, getString(2, 208), x, y, 3);
						break;
					case 19:
						textFont.drawText(graphics, getString(2, 212), x, y, 3);
						break;
					case 20:
						textFont.drawText(graphics, getString(2, 211), x, y, 3);
						break;
					case 21:
						if (frontSprite != null) {
							frontSprite.posX = x << 8;
							frontSprite.posY = y << 8;
						}
						break;
					case 22:
						if (backSprite != null) {
							backSprite.posX = x << 8;
							backSprite.posY = y << 8;
						}
				}
				break;
			case 33:
				switch (element) {
					case 16:
						textFont.drawText(graphics, getString(2, 209), x, y, 3);
						break;
					case 17:
						textFont.drawText(graphics, getString(2, 213), x, y, 3);
						break;
					case 18:
						doorSprite = new Sprite2(x, y, fontTable[8]);
						doorSprite.setAnimation(4);
						break;
					case 19:
						buttonSprite2.drawFrame(graphics, 32, x, y, 0, 0, 0);
				}
				break;
			case 34:
				if (element == 6) {
					bannerSprite.visible = 1;
					bannerSprite.drawText(graphics, getString(2, 210), x, y, 3);
				}
				break;
			case 36:
				switch (element) {
					case 17:
						bannerSprite.visible = 1;
						bannerSprite.drawText(graphics, getString(2, 211), x, y, 3);
						break;
					case 18:
						bannerSprite.visible = 1;
						bannerSprite.drawText(graphics, getString(2, 74 + currentIndex), x, y, 3);
						break;
					case 19:
						// Both layer fields are set to -1 and the font is cleared before the
						// wrapped text is drawn; the tip picker in screen 67 makes the same layer
						// reset.
						Sprite.baseLayer = Sprite.farLayer = -1;
						textFont.clear();
						// The extra argument, 0x46 (70), and the other width-like arguments in
						// this method are passed on to drawText unchanged.
						textFont.drawText(graphics, getString(2, 68 + currentIndex), x, y, '\u0046', 3);
						break;
					case 20:
						if (backSprite != null) {
							backSprite.posX = x << 8;
							backSprite.posY = y << 8;
						}
				}
				break;
			case 37:
				if (element == 8) {
					textFont.clear();
					textFont.drawText(graphics, getString(2, 62 + currentIndex), x, y, '\u008c', 3);
				}
				break;
			case 38:
				switch (element) {
					case 6:
						bannerSprite.visible = 1;
						bannerSprite.drawText(graphics, getString(2, 212), x, y, 3);
						break;
					case 7:
						bannerSprite.visible = 1;
						bannerSprite.drawText(graphics, getString(2, 57), x, y, 3);
						break;
					case 8:
						if (backSprite != null) {
							backSprite.posX = x << 8;
							// Addition binds tighter than the shift, so this stores (y + 20) << 8,
							// a point 20 pixels below y.
							backSprite.posY = y + 20 << 8;
						}
						break;
					case 9:
						textFont.drawText(graphics, getString(2, 51), x, y, 'y', 3);
						break;
					default:
						break;
				}
				break;
			case 39:
				switch (element) {
					case 4:
						bannerSprite.visible = 1;
						bannerSprite.drawText(graphics, getString(2, 59), x, y, 3);
						break;
					case 5:
						textFont.drawText(graphics, getString(2, 53), x, y, 'y', 3);
						break;
					case 6:
						if (frontSprite != null) {
							frontSprite.posX = x << 8;
							frontSprite.posY = y + 20 << 8;
						}
						break;
					default:
				}
				break;
			case 40:
				switch (element) {
					case 37:
						bannerSprite.visible = 1;
						bannerSprite.drawText(graphics, getString(2, 213), x, y, 3);
						break;
					case 38:
						textFont.drawText(graphics, getString(2, 189), x, y, 10);
						break;
					case 39:
						if (cursorSprite != null) {
							cursorSprite.posX = x << 8;
							cursorSprite.posY = y << 8;
						}
						break;
					case 40:
						// Shown against a fixed total of 21.
						textFont.drawText(graphics, totalCounters() + "/" + 21, x, y, 6);
						break;
					case 41:
						// Item currentIndex * 2 uses string 98 + item; for example currentIndex 2
						// shows string 102 here and string 103 on screen 41.
						textFont.drawText(graphics, getString(2, 98 + (currentIndex << 1)), x, y, 3);
						break;
					case 42:
						textFont.drawText(graphics, prices[currentIndex << 1] + "", x, y, 10);
						break;
					case 43:
						if (helpPanel != null) {
							helpPanel.posX = x << 8;
							helpPanel.posY = y << 8;
						}
						break;
					case 44:
						textFont.drawText(graphics, getString(2, 190), x, y, 6);
						break;
					case 45:
						if (backSprite != null) {
							backSprite.posX = x << 8;
							backSprite.posY = y << 8;
						}

						if (markerD != null) {
							markerD.posX = x << 8;
							markerD.posY = y << 8;
						}

						if (markerE != null) {
							markerE.posX = x << 8;
							markerE.posY = y << 8;
						}

						// The hint string is drawn only while the even item of the pair is not yet
						// completed and flags2[15] is 1.
						if (completedCount <= currentIndex << 1 && 1 == flags2[15]) {
							textFont.drawText(graphics, getString(2, 125 + (currentIndex << 1)), x, y, 177, 3);
						}
						break;
					case 46:
						// Once completedCount passes the item index, frame 72 replaces the sprite;
						// for example completedCount 5 with currentIndex 2 (item 4) draws the
						// frame. This case then falls through to default, which only breaks.
						if (completedCount > currentIndex << 1) {
							bannerImage.drawFrame(graphics, 72, x, y, 0, 0, 0);
						} else if (1 == flags2[15] && backSprite != null) {
							backSprite.posX = x << 8;
							backSprite.posY = y << 8;
						}
					default:
						break;
				}
				break;
			case 41:
				switch (element) {
					case 28:
						textFont.drawText(graphics, getString(2, 98 + (currentIndex << 1) + 1), x, y, 3);
						break;
					case 29:
						textFont.drawText(graphics, prices[(currentIndex << 1) + 1] + "", x, y, 10);
						break;
					case 30:
						if (creditsButton != null) {
							creditsButton.posX = x << 8;
							creditsButton.posY = y << 8;
						}
						break;
					case 31:
						textFont.drawText(graphics, getString(2, 190), x, y, 6);
						break;
					case 32:
						if (frontSprite != null) {
							frontSprite.posX = x << 8;
							frontSprite.posY = y << 8;
						}

						if (extraSprite != null) {
							extraSprite.posX = x << 8;
							extraSprite.posY = y << 8;
						}

						// Same rule as screen 40, applied to the odd item of the pair:
						// currentIndex 2 tests completedCount against 5.
						if (completedCount <= (currentIndex << 1) + 1 && 1 == flags2[15]) {
							textFont.drawText(graphics, getString(2, 125 + (currentIndex << 1) + 1), x, y, 177, 3);
						}
						break;
					case 33:
						if (completedCount > (currentIndex << 1) + 1) {
							bannerImage.drawFrame(graphics, 72, x, y, 0, 0, 0);
						} else if (1 == flags2[15] && frontSprite != null) {
							frontSprite.posX = x << 8;
							frontSprite.posY = y << 8;
						}
				}
				break;
			case 42:
				switch (element) {
					case 20:
						bannerSprite.visible = 1;
						// The char 0xFFFF widens to the int 65535, so only the low 16 bits of the
						// entry select the message, read as an unsigned number.
						bannerSprite.drawText(graphics, getMessage(levelFlags[0] & '\uffff'), x, y, 3);
						break;
					case 21:
						if (actorB == null) {
							// These coordinates are fixed and ignore the element's point.
							actorB = new Sprite2(104, 80, bannerImage);
						}
				}
				break;
			case 57:
				switch (element) {
					case 0:
						// Three specific flag values skip creating the actor; animTicks is reset
						// in every case.
						if (levelFlags[0] != 53 && levelFlags[0] != 89 && levelFlags[0] != 59) {
							actorB = new Sprite2(x, y, bannerImage);
						}

						animTicks = 0;
						break;
					case 1:
						if ((levelFlags[0] & '\uffff') == 0) {
							cursor = new Sprite2(104, 62, fontTable[50]);
						}
				}
				break;
			case 67:
				switch (element) {
					case 0:
						textFont.drawText(graphics, getString(2, 186), x, y, 3);
						break;
					case 1:
						// pick a tip not shown yet; once all were shown, start over
						boolean allUsed = true;
						int tip;
						// On first use all flags start cleared; allUsed is then set to false so
						// the reset below is skipped.
						if (usedFlags == null) {
							usedFlags = new boolean[14];

							for (tip = 0; tip < 14; ++tip) {
								usedFlags[tip] = false;
							}

							allUsed = false;
						} else {
							for (tip = 0; tip < 14; ++tip) {
								if (!usedFlags[tip]) {
									allUsed = false;
								}
							}
						}

						// Clearing every flag once all 14 were shown makes sure the draw loop
						// below can always find a free tip and end.
						if (allUsed) {
							for (tip = 0; tip < 14; ++tip) {
								usedFlags[tip] = false;
							}
						}

						tip = 0;

						boolean taken;
						// Rejection sampling: draws repeat until an unused tip comes up, and the
						// loop's update step marks it used. With only one tip left, this takes 14
						// draws on average.
						for (taken = true; taken; usedFlags[tip] = true) {
							// The remainder stays in 0..13 only when nextRandom() returns a
							// non-negative value.
							tip = nextRandom() % 14;
							taken = usedFlags[tip];
						}

						Sprite.baseLayer = -1;
						Sprite.farLayer = -1;
						// Tip strings start at 84, so tip 5 shows string 89.
						textFont.drawText(graphics, getString(2, 84 + tip), x, y, 173, 3);
						break;
					case 2:
						// Elements 2 and 3 both draw the gradient at their y and ignore x.
						drawGradient(graphics, y);
						break;
					case 3:
						drawGradient(graphics, y);
				}
				break;
			case 68:
				if (element == 4) {
					bannerSprite.visible = 0;
					bannerSprite.drawText(graphics, getString(2, 2), x, y, 3);
				}
				break;
			case 74:
				switch (element) {
					case 21:
						bannerSprite.visible = 1;
						bannerSprite.drawText(graphics, getString(2, 199), x, y, 3);
						break;
					case 22:
						textFont.drawText(graphics, getString(2, 187), x, y, 6);
						break;
					case 23:
						if (cursorSprite != null) {
							cursorSprite.posX = x << 8;
							cursorSprite.posY = y << 8;
						}
						break;
					case 24:
						textFont.drawText(graphics, getString(2, 167), x, y, 6);
						break;
					case 25:
						textFont.drawText(graphics, getString(2, 168), x, y, 6);
						break;
					case 26:
						textFont.drawText(graphics, getString(2, 169), x, y, 6);
						break;
					case 28: {
						int count = 0;

						// Counts only entries exactly equal to 1; the fixed total of 7 is printed
						// whatever the array length is.
						for (int i = 0; i < flagsA.length; ++i) {
							if (1 == flagsA[i]) {
								++count;
							}
						}

						textFont.drawText(graphics, count + "/" + 7, x, y, 10);
						break;
					}
					case 29: {
						int count = 0;

						for (int i = 0; i < flagsB.length; ++i) {
							if (1 == flagsB[i]) {
								++count;
							}
						}

						textFont.drawText(graphics, count + "/" + 7, x, y, 10);
						break;
					}
					case 30: {
						int count = 0;

						for (int i = 0; i < flagsC.length; ++i) {
							if (1 == flagsC[i]) {
								++count;
							}
						}

						textFont.drawText(graphics, count + "/" + 7, x, y, 10);
						break;
					}
					case 32:
						textFont.drawText(graphics, getString(2, 198), x, y, 6);
						break;
					case 33:
						if (creditsButton != null) {
							creditsButton.posX = x << 8;
							creditsButton.posY = y << 8;
						}
						break;
					case 34:
						// Uses the same total as screen 40 element 40, against the same 21.
						textFont.drawText(graphics, totalCounters() + "/" + 21, x, y, 10);
						break;
					default:
						break;
				}
				break;
			case 75:
				switch (element) {
					case 14:
						if (helpPanel != null) {
							helpPanel.posX = x << 8;
							helpPanel.posY = y << 8;
						}
						break;
					case 16:
						textFont.drawText(graphics, getString(2, 205), x, y, 138, 6);
						break;
					case 17:
						if (frontSprite != null) {
							frontSprite.posX = x << 8;
							frontSprite.posY = y << 8;
						}
						break;
					case 18:
						// String concatenation formats the int as decimal text.
						textFont.drawText(graphics, bonus + "", x, y, 10);
				}
				break;
			case 76:
				switch (element) {
					case 40:
						bannerSprite.visible = 1;
						bannerSprite.drawText(graphics, getString(2, 191), x, y, 3);
						break;
					case 41:
						textFont.drawText(graphics, getString(2, 189), x, y, 10);
						break;
					case 42:
						if (backSprite != null) {
							backSprite.posX = x << 8;
							backSprite.posY = y << 8;
						}
						break;
					case 43:
						textFont.drawText(graphics, totalCounters() + "/" + 21, x, y, 6);
						break;
					case 44:
						// completedCount picks the string directly, so the item shown moves
						// forward as items are completed.
						textFont.drawText(graphics, getString(2, 98 + completedCount), x, y, 3);
						break;
					case 45:
						if (frontSprite != null) {
							frontSprite.posX = x << 8;
							frontSprite.posY = y << 8;
						}

						if (helpPanel != null) {
							helpPanel.posX = x << 8;
							helpPanel.posY = y << 8;
						}

						if (extraSprite != null) {
							extraSprite.posX = x << 8;
							extraSprite.posY = y << 8;
						}

						if (creditsButton != null) {
							creditsButton.posX = x << 8;
							creditsButton.posY = y << 8;
						}
						break;
					case 46:
						// After moving the cursor, this case falls through to default, which only
						// breaks.
						if (cursorSprite != null) {
							cursorSprite.posX = x << 8;
							cursorSprite.posY = y << 8;
						}
					default:
						break;
				}
				break;
			case 77:
				if (element == 6) {
					textFont.drawText(graphics, getString(2, 125 + completedCount), x, y, 145, 3);
				}
				break;
			case 82:
				switch (element) {
					case 22:
						bannerSprite.visible = 1;
						bannerSprite.drawText(graphics, getString(1, 62), x, y, 3);
						break;
					case 23:
						textFont.clear();
						// Only values 0 to 2 draw a string (141 to 143); the element's y is
						// replaced by the fixed 160.
						if (cursorY2 < 3) {
							textFont.drawText(graphics, getString(2, 141 + cursorY2), x, 160, 160, 3);
						}
						break;
					case 24:
						actorB = new Sprite2(104, y, bannerImage);
				}
				break;
			case 87:
				if (element == 6) {
					bannerSprite.visible = 1;
					bannerSprite.drawText(graphics, getString(2, 208), x, y, 3);
				}
				break;
			case 88:
				if (element == 11) {
					// Shows the message for the entry at cursorPos; screen 91 uses drawRow
					// instead.
					textFont.drawText(graphics, getMessage(levelFlags[cursorPos] & '\uffff'), x, y, 6);
				}
				break;
			case 91:
				switch (element) {
					case 2:
						textFont.drawText(graphics, getMessage(levelFlags[drawRow] & '\uffff'), x, y, 6);
						break;
					case 3:
						// Nothing is drawn; the element's point is only saved in lastAction and
						// lastY.
						lastAction = x;
						lastY = y;
				}
				break;
			case 92:
				switch (element) {
					case 2:
						textFont.drawText(graphics, getMessage(levelFlags[cursorPos] & '\uffff'), x, y, 6);
						break;
					case 3:
						lastAction = x;
						lastY = y;
				}
				break;
			case 93:
				switch (element) {
					case 6:
						bannerSprite.visible = 1;
						bannerSprite.drawText(graphics, getString(1, 69), x, y, 3);
						break;
					case 7:
						if (buttonPanel != null) {
							buttonPanel.posX = x << 8;
							buttonPanel.posY = y << 8;
						}
						break;
					case 8:
						if (choiceB != null) {
							choiceB.posX = x << 8;
							choiceB.posY = y << 8;
						}
				}
				break;
			case 94:
				switch (element) {
					case 10:
						textFont.drawText(graphics, getString(2, 199), x, y, 6);
						break;
					case 11:
						if (backSprite != null) {
							backSprite.posX = x << 8;
							backSprite.posY = y << 8;
						}
						break;
					case 12:
						// Anchors and dragX stay in pixels, unlike the shifted sprite positions.
						anchorX = x;
						anchorY = y;
						break;
					case 13:
						if (frontSprite != null) {
							frontSprite.posX = x << 8;
							frontSprite.posY = y << 8;
						}
						break;
					case 14:
						dragX = x;
						break;
					case 15:
						// When the item is neither locked nor special, the three sprites are moved
						// here. When it is special, its label is drawn instead and the sprites are
						// dropped, so later elements in this frame skip them.
						if (!locked && !isItemSpecial(cursorPos - 1)) {
							if (cursorSprite != null) {
								cursorSprite.posX = x << 8;
								cursorSprite.posY = y << 8;
							}

							if (helpPanel != null) {
								helpPanel.posX = x << 8;
								helpPanel.posY = y << 8;
							}

							if (creditsButton != null) {
								creditsButton.posX = x << 8;
								creditsButton.posY = y << 8;
							}
						} else if (isItemSpecial(cursorPos - 1)) {
							// The label id is 110 plus the item's offset from labelOffsets.
							textFont.drawText(graphics, getString(2, 110 + labelOffsets[cursorPos - 1]), x, y, 200, 3);
							cursorSprite = null;
							helpPanel = null;
							creditsButton = null;
						}
						break;
					case 16:
						if (locked && !isItemSpecial(cursorPos - 1)) {
							// Locked, non-special items show string 125 + (cursorPos - 1) and also
							// drop the three sprites.
							textFont.drawText(graphics, getString(2, 125 + (cursorPos - 1)), x, y, 173, 3);
							cursorSprite = null;
							helpPanel = null;
							creditsButton = null;
						}
						break;
					case 17:
						bannerSprite.visible = 0;
						// Only unlocked, non-special items get a label: levelFlags 82 draws "X3"
						// and 83 to 85 draw "X4" to "X6"; any other value draws nothing.
						if (levelFlags[cursorPos] != 82 || locked || isItemSpecial(cursorPos - 1)) {
							if (levelFlags[cursorPos] == 83 && !locked && !isItemSpecial(cursorPos - 1)) {
								bannerSprite.drawText(graphics, "X4", x, y, 6);
							} else if (levelFlags[cursorPos] == 84 && !locked && !isItemSpecial(cursorPos - 1)) {
								bannerSprite.drawText(graphics, "X5", x, y, 6);
							} else if (levelFlags[cursorPos] == 85 && !locked && !isItemSpecial(cursorPos - 1)) {
								bannerSprite.drawText(graphics, "X6", x, y, 6);
							}
						} else {
							bannerSprite.drawText(graphics, "X3", x, y, 6);
						}
				}
				break;
			case 96:
				if (element == 40) {
					// drawRow must be at least 1; drawRow 1 shows costs[0].
					textFont.drawText(graphics, costs[drawRow - 1] + "X", x, y, 10);
				}
				break;
			case 99:
				if (element == 3) {
					// The check order matters: an item whose flag is already 1 shows string 202
					// even if its cost is still met; otherwise computeRank() decides between 200
					// and 201.
					if (flags2[cursorPos - 1] == 1) {
						textFont.drawText(graphics, getString(2, 202), x, y, 3);
					} else if (computeRank() >= costs[cursorPos - 1]) {
						textFont.drawText(graphics, getString(2, 200), x, y, 3);
					} else {
						textFont.drawText(graphics, getString(2, 201), x, y, 3);
					}
				}
				break;
			case 103:
				if (element == 8) {
					bannerSprite.visible = 1;
					// Screen 50 uses string 206 and all others use 215; the same string is passed
					// to textFont before the banner draws it.
					if (screenId == 50) {
						textFont.drawText(getString(2, 206));
						bannerSprite.drawText(graphics, getString(2, 206), x, y, 188, 3);
					} else {
						textFont.drawText(getString(2, 215));
						bannerSprite.drawText(graphics, getString(2, 215), x, y, 188, 3);
					}
				}
				break;
			case 114:
				switch (element) {
					case 12:
						bannerSprite.visible = 1;
						bannerSprite.drawText(graphics, getMessage(levelFlags[0] & '\uffff'), x, y, 3);
						break;
					case 13:
						// Same lazy creation as screen 42, so an actor made earlier, at any
						// position, is kept.
						if (actorB == null) {
							actorB = new Sprite2(104, 80, bannerImage);
						}
				}
		}

	}
}
