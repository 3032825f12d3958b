/*
 * Runs the game's MIDP canvas and keeps almost all shared state in static fields that every method
 * reads and writes. Key events become bit flags in buttonsHeld and buttonsReleased, and updateMenu
 * reads buttonsPressed to turn pages, feed a cheat sequence or leave a paged screen. A paged
 * screen starts with initScreen; after that, each updateMenu call lets renderMenu repaint once per
 * page change. Tile maps are painted into a 224x192 wrapping buffer by scrollTo and redrawRegion,
 * and drawBackground draws the background image to the screen in four clipped pieces set by the
 * camera. String tables are filled by loadPageData and read by getString, and sin and cos use a
 * table indexed by degrees.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// main canvas of the game: key input, paged screens, tile background and string tables
public final class SoundBank extends Canvas implements Runnable {

	public static String version = "x.x.x";

	// vertical offset added to the camera position when drawing the background
	public static int bonusCount;

	/**
	 * initScreen sets this to 40 when a paged screen starts.
	 */
	public static int gameState;

	public static int frame;

	/**
	 * Counts updateMenu calls on the current page; renderMenu repaints the static frame only when
	 * this equals 1, and a page change resets it to 1.
	 */
	public static int frameCount3 = 0;

	public static int effectFrame = 0;

	public static Sprite spriteSheet;
	public static Sprite smallFont;
	public static Sprite overlaySheet;
	/**
	 * Indexed by number in renderMenu, for example entries 4, 8, 14, 43, 45, 46, 63 and 66; those
	 * entries must be loaded before the matching page is shown.
	 */
	public static Sprite[] fontTable;
	public static boolean[] sheetFlags;
	public static Sprite iconSheet;
	public static Sprite bannerImage;

	public static int _nMenuSelection = 0;

	public static int[] levelIds;
	public static Sprite[] hudSprites;

	/**
	 * Page sprites that renderMenu creates and draws; updateMenu clears them when the paged screen
	 * is left.
	 */
	public static Sprite2
			backSprite,
			frontSprite,
			cursorSprite,
			helpPanel,
			creditsButton,
			extraSprite,
			markerD,
			markerE,
			buttonPanel,
			choiceB,
			choiceC,
			actorA,
			camera;

	// cheat mode variables
	private static int[] cheatSequence;
	/**
	 * Position in cheatSequence of the next expected key bits; it goes back to 0 on any other key
	 * press or once the whole sequence has been entered.
	 */
	private static int cheatIndex;
	public static boolean cheatEnabled = false;

	/**
	 * Set to -1 by initScreen and when the paged screen is left.
	 */
	public static int _nRedraw;

	// graphics object of the screen
	public static Graphics screenGraphics;

	/** true once the current page has been drawn. */
	private static boolean bGraphicDrawn = false;

	/**
	 * Only printed by updateMenu in this code.
	 */
	public static int _nUnlockedLevels;

	/**
	 * Number of unlocked slots on page type 2: page i shows its back slot when this is above 2*i
	 * and its front slot when it is above 2*i+1; the cheat adds one.
	 */
	public static byte _ucNumCompletedGuysA;

	public static Sprite diceSprite;

	public static int stateValue;
	public static int stateTimer;
	public static int stateStep;

	/**
	 * actorGroupB always has 48 slots, and updateSprites3 skips the null ones; the first allCount
	 * entries of actorGroupC are used without a null check.
	 */
	public static Sprite2[] actorGroupB;
	public static Sprite2[] actorGroupC;
	public static int allCount;

	/**
	 * Tile type per palette index, read by getTileType as a signed byte.
	 */
	public static byte paletteData[];

	/**
	 * Map sizes in 16-pixel tiles; the Size values are passed to drawCell together with the
	 * matching map bytes.
	 */
	public static int FrameSizeX, FrameSizeY;
	public static int FrameSizeSize;
	public static int FrameSize2X, FrameSize2Y;
	public static int FrameSize2Size;

	/**
	 * Maps a map byte (0..255 after masking) to a palette index; a negative entry means the tile
	 * has no type data.
	 */
	public static short[] tileDataIndices;

	/**
	 * frameBytes is the main tile layer, indexed x + y * FrameSizeX; frame2Bytes is an optional
	 * second layer that redrawRegion paints first, so the main layer covers it.
	 */
	public static byte[] frameBytes;
	public static byte[] frame2Bytes;

	/**
	 * When true, updateSprites3 considers every actor in actorGroupC, whether or not it is active.
	 */
	public static boolean autoMode = false;

	/**
	 * redrawRegion paints tiles through backBuffer; drawBackground and renderMenu draw background
	 * to the screen.
	 */
	public static Image background;
	public static Graphics backBuffer;

	/**
	 * Tile column (_nOldTile1) and row (_nOldTile2) of the last scroll position; -1 for both
	 * forces scrollTo to redraw the full view.
	 */
	public static int _nOldTile2;
	public static int _nOldTile1;
	/**
	 * Pixel position passed to the previous scrollTo call, used to find which way the view moved.
	 */
	public static int dragStartY;
	public static int dragStartX;
	/**
	 * Screen rectangle that drawImageClipped keeps every background piece inside.
	 */
	private static int clipX, clipY, clipW, clipH;

	// frame counter
	public static int frameNumber;

	// key buffers
	public static int buttonsNow;
	/**
	 * keyPressed and keyRepeated replace buttonsHeld with a single key bit, so a second key press
	 * drops the first; buttonsReleased gathers the bits of keys released while not in buttonsNow.
	 */
	public static int buttonsPressed;
	public static int buttonsHeld;
	public static int buttonsReleased;

	/** time period to lock the key state. */
	public static int inputLockFrames;

	// string tables and their end offsets
	public static byte[][] stringData;
	/**
	 * Per table, the end offset of each string in the matching stringData array.
	 */
	public static short[][] stringOffsets;

	//current page.
	public static int _nCurrentIndex;

	// total page count
	public static int _nPageCount;

	// page type
	public static int _nPageType;

	/** sine table, scaled */
	public static int[] sinTable;


	/**
	 * Updates actors by calling rightHud. Every active actor in actorGroupB is updated. An actor
	 * in actorGroupC qualifies when bit 30 of idleCounter is set, when it is active, or when
	 * autoMode is on; the throttle test then limits type 19211, and type 95 in mode 4 is never
	 * updated.
	 */
	private static void updateSprites3() {
		Sprite2 actor;

		for (int i = 0; i < 48; i++) {
			if ((actor = actorGroupB[i]) != null) {
				if (actor.isActive(1)) {
					actor.rightHud();
				}
			}
		}

		for (int i = 0; i < allCount; i++) {
			actor = actorGroupC[i];

			// active actors
			if ((actor.idleCounter & 0x40000000) != 0 || actor.isActive(1) || autoMode) {
				// With throttleUpdates on, a type 19211 actor updates only if it is not done or
				// its mode is not 0, and then only when mode is 0, 2 or 3 or the frame number is a
				// multiple of 3; for example, a mode 1 actor skips frame 7 because 7 % 3 = 1.
				if (!Sprite2.throttleUpdates || actor.typeId != 19211
						|| ((!actor.isDone() || actorGroupC[i].mode != 0)
								&& (abs(frameNumber) % 3 == 0 || actor.mode == 3
										|| actor.mode == 2 || actor.mode == 0))) {

					if (actor.typeId != 95 || actor.mode != 4) {
						actor.rightHud();
					}
				}
			}
		}
	}

	/** Get tile type at the given tile position, -1 outside the map */
	public static int getTileType(int x, int y) {

		// The local frameNumber shadows the static frame counter and holds a palette index, not a
		// frame.
		short frameNumber;

		if ((x < 0) || (x >= FrameSizeX) || (y < 0) || (y >= FrameSizeY)) {
			return -1;
		}

		// Map bytes are masked to 0..255 before the lookup; for example x=3, y=2 with
		// FrameSizeX=10 reads frameBytes[23].
		frameNumber = tileDataIndices[frameBytes[(x) + (y) * FrameSizeX] & 0xFF];

		// no data for this tile
		if (frameNumber < 0) {
			return 0;
		}
		return paletteData[frameNumber];
	}

	/**
	 * Keeps the tile view in step with pixel position (x, y), where >> 4 gives 16-pixel tiles and
	 * the view is 14 by 12 tiles (224/16, 192/16). It repaints everything on the first call or
	 * after a jump of a whole view, and otherwise repaints only the strips of newly exposed
	 * columns and rows.
	 */
	private static void scrollTo(int x, int y) {
		int tile1x = x >> 4;
		int tile1y = y >> 4;
		int tile2x = dragStartX >> 4;
		int tile2y = dragStartY >> 4;

		// check if the tile has already been drawn
		if (tile1x == _nOldTile1 && tile1y == _nOldTile2) {
			dragStartX = x;
			dragStartY = y;
			return;
		}

		if (_nOldTile1 == -1 && _nOldTile2 == -1 || abs(tile1x - tile2x) >= 14 || abs(tile1y - tile2y) >= 12) {
			redrawRegion(tile1x, tile1y, tile1x + 14, tile1y + 12);
		} else {
			// minX and minY are the smaller of the old and new tile coordinates, and maxX and maxY
			// the larger, so ranges are always built from low to high.
			int minX = (x >= dragStartX) ? tile2x : tile1x;
			int minY = (y >= dragStartY) ? tile2y : tile1y;
			int maxX = tile1x + tile2x - minX;
			int maxY = tile1y + tile2y - minY;
			int x0, y0;
			int x1, y1;
			// horizontal
			x0 = (dragStartX < x) ? minX + 14 : minX;
			x1 = x0 - minX + maxX;
			// Equal bounds mean an empty strip because the tile column did not change; the range
			// is widened by one column on the side the pixel position moved to.
			if (x0 == x1) // very very very very rare case
			{
				if (x > dragStartX) {
					x0--;
				} else if (x < dragStartX) {
					x1++;
				}
			}
			y0 = (dragStartY <= y) ? maxY : minY;
			redrawRegion(x0, y0, x1, y0 + 12);
			// vertical
			x0 = maxX;
			x1 = minX + 14;
			y0 = (dragStartY < y) ? minY + 12 : minY;
			y1 = (dragStartY < y) ? maxY + 12 : maxY;
			if (y0 == y1) // rare case
			{
				if (y > dragStartY) {
					y0--;
				} else if (y < dragStartY) {
					y1++;
				}
			}
			redrawRegion(x0, y0, x1, y1);
		}
		// The stored tile position is what the early return above compares against on the next
		// call.
		_nOldTile1 = tile1x;
		_nOldTile2 = tile1y;
		dragStartX = x;
		dragStartY = y;
	}



	/**
	 * Paints the tiles in the half-open tile range [x1, x2) by [y1, y2), clamping only the upper
	 * bounds to each layer's map size. Each tile goes to its wrapped spot in the 224x192 buffer,
	 * so tile column 15 lands at 240 % 224 = 16 pixels.
	 */
	private static void redrawRegion(int x1, int y1, int x2, int y2) {
		int x3 = x2;
		int y3 = y2;
		if (frame2Bytes != null) {
			if (x3 > FrameSize2X) {
				x3 = FrameSize2X;
			}
			if (y3 > FrameSize2Y) {
				y3 = FrameSize2Y;
			}
			// The second layer is painted only when its clamped range has a non-zero span on both
			// axes.
			if (x1 != x3 && y1 != y3) {

				// clip drawing on background
				backBuffer.setClip(0, 0, 224, 192);
				backBuffer.clipRect(0, 0, 224, 192);
				for (int x = x1; x < x3; x++) {
					for (int y = y1; y < y3; y++) {
						// index of the tile in the map
						final int n = x + y * FrameSize2X;

						// position of the tile in the wrapping background buffer
						final int scrX = x * 16 % 224;
						final int scrY = y * 16 % 192;
						drawCell(backBuffer, n, scrX, scrY, frame2Bytes, FrameSize2Size);
					}
				}
			}
		}

		x3 = x2;
		y3 = y2;
		if (x3 > FrameSizeX) {
			x3 = FrameSizeX;
		}
		if (y3 > FrameSizeY) {
			y3 = FrameSizeY;
		}
		// The main layer returns early when its clamped range is empty on either axis.
		if (x1 == x3 || y1 == y3) {
			return;
		}

		// clip drawing on background
		backBuffer.setClip(0, 0, 224, 192);
		backBuffer.clipRect(0, 0, 224, 192);
		for (int x = x1; x < x3; x++) {
			for (int y = y1; y < y3; y++) {
				// index of the tile in the map
				final int n = x + y * FrameSizeX;

				// position of the tile in the wrapping background buffer
				final int scrX = x * 16 % 224;
				final int scrY = y * 16 % 192;
				drawCell(backBuffer, n, scrX, scrY, frameBytes, FrameSizeSize);
			}
		}

	}


	/**
	 * Camera positions are in 1/256-pixel units: bonusCount is added to posY before the shift, and
	 * the results are wrapped by the buffer size. The screen is then cut at the wrap point into
	 * four pieces, each drawn with its own offset; a piece whose width or height is not positive
	 * is dropped by drawImageClipped.
	 */
	private static void drawBackground() {
		int x = -(camera.posX >> 8) % 224;
		int y = -(camera.posY + bonusCount >> 8) % 192;
		// These will hold the width/height of the region
		// of the stage to draw in each "corner"
		int fgDrawWidth;
		int bgDrawWidth;
		int fgDrawHeight;
		int bgDrawHeight;
		fgDrawWidth = 224 - x;
		bgDrawWidth = 224 - fgDrawWidth;
		fgDrawHeight = 192 - y;
		bgDrawHeight = 192 - fgDrawHeight;

		// Draw the four sections
		drawImageClipped(0, 0, fgDrawWidth, fgDrawHeight, 0 - x, 0 - y);
		drawImageClipped(0 + fgDrawWidth, 0, bgDrawWidth, fgDrawHeight, 0 + fgDrawWidth, 0 - y);
		drawImageClipped(0, 0 + fgDrawHeight, fgDrawWidth, bgDrawHeight, 0 - x, 0 + fgDrawHeight);
		drawImageClipped(0 + fgDrawWidth, 0 + fgDrawHeight, bgDrawWidth, bgDrawHeight, 0 + fgDrawWidth, 0 + fgDrawHeight);

	}
	/**
	 * Crops the rectangle to the clip box, sets the screen clip to it and draws the whole
	 * background image at (_x, _y) with anchor 20 (TOP | LEFT). For example, x=-10 and w=50 with
	 * clipX=0 become x=0 and w=40; nothing is drawn once the width or height is not positive.
	 */
	private static void drawImageClipped(int x, int y, int w, int h, int _x, int _y) {
		// update x, w, if necessary
		if (x < clipX) {
			w = w - clipX + x;
			x = clipX;
		}
		// update y, h, if necessary
		if (y < clipY) {
			h = h - clipY + y;
			y = clipY;
		}
		// update w if necessary
		if (x + w > clipX + clipW) {
			w = clipX + clipW - x;
		}
		// update h if necessary
		if (y + h > clipY + clipH) {
			h = clipY + clipH - y;
		}
		if (w > 0 && h > 0) {
			// set clip regions
			screenGraphics.setClip(x, y, w, h);
			screenGraphics.clipRect(x, y, w, h);
			screenGraphics.drawImage(background, _x, _y, 20);
		}
	}

	/**
	 * Locks the key input for the given number of frames and clears the key state.
	 * 
	 * @param period
	 *            time doing not to receive the key input.
	 */
	public static void setInputLock(final int period) {
		// buttonsReleased is not cleared here, so releases gathered before the lock stay set.
		inputLockFrames = period;
		buttonsNow = buttonsPressed = buttonsHeld = 0;
	}

	/**
	 * While inputLockFrames is positive, presses are ignored. A key that keyToFlag does not map
	 * gives 0 and so clears buttonsHeld.
	 */
	public final void keyPressed(int keyCode) {

		// ignores key input
		if (inputLockFrames > 0) {
			return;
		}

		// sets up pressed button
		buttonsHeld = keyToFlag(keyCode);
	}

	public final void keyRepeated(int keyCode) {

		// ignores key input
		if (inputLockFrames > 0) {
			return;
		}

		// sets up pressed button
		buttonsHeld = keyToFlag(keyCode);
	}

	/**
	 * Releases are handled even during an input lock. A key already in buttonsNow loses its held
	 * bit; otherwise its bit is gathered into buttonsReleased.
	 */
	public final void keyReleased(int keyCode) {

		// gets the status of the button to release
		final int buttonState = keyToFlag(keyCode);

		// if the key is in the current state, clears its held flag
		if ((buttonsNow & buttonState) != 0) {
			buttonsHeld &= ~buttonState;
		} else {
			// otherwise sets the released flag
			buttonsReleased |= buttonState;
		}
	}


	/** Maps a key code to its bit in the key state. */
	private static int keyToFlag(final int keyCode) {

		// Each key gets its own bit; updateMenu tests 0x1010 (KEY_NUM4 or code -3) for the
		// previous page, 0x2040 (KEY_NUM6 or code -4) for the next page and 0x8000 (code -7) to
		// leave.
		switch (keyCode) {
		case Canvas.KEY_NUM0:
			return 0x0001;
		case Canvas.KEY_NUM1:
			return 0x0002;
		case Canvas.KEY_NUM2:
			return 0x0004;
		case Canvas.KEY_NUM3:
			return 0x0008;
		case Canvas.KEY_NUM4:
			return 0x0010;
		case Canvas.KEY_NUM5:
			return 0x0020;
		case Canvas.KEY_NUM6:
			return 0x0040;
		case Canvas.KEY_NUM7:
			return 0x0080;
		case Canvas.KEY_NUM8:
			return 0x0100;
		case Canvas.KEY_NUM9:
			return 0x0200;

		case Canvas.KEY_STAR:
			return 0x40000;
		case Canvas.KEY_POUND:
			return 0x80000;

		// device specific key codes
		case -1:
			return 0x0400;
		case -2:
			return 0x0800;
		case -3:
			return 0x1000;
		case -4:
			return 0x2000;
		case -5:
			return 0x4000;
		case -6:
			return 0x10000;
		case -7:
			return 0x8000;
		case -8:
			return 0x200000;
		case -11:
			return 0x100000;
		default:
			return 0x0000;
		}
	}


	/**
	 * dataO starts with a 16-bit little-endian string count, followed by that many 16-bit
	 * little-endian end offsets; string i's offset sits at bytes 2(i+1) and 2(i+1)+1, so string 0
	 * is read from bytes 2 and 3.
	 */
	private static void loadPageData(final int id, final byte[] data, byte[] dataO) {
		// loads the string data into memory
		stringData[id] = data;

		// fetches the number of strings to store in the current string buffer
		final short nStrings = (short) ((dataO[0] & 0xFF) | ((dataO[1] & 0xFF) << 8));

		// creates the array we use to store string offsets
		stringOffsets[id] = new short[nStrings];

		// reads the string offsets from the data buffer
		for (int i = 0; i < nStrings; ++i) {
			stringOffsets[id][i] = (short) ((dataO[(i + 1) << 1] & 0xFF) | ((dataO[((i + 1) << 1) + 1] & 0xFF) << 8));
		}
	}

	/**
	 * Both arrays are set to null, so getString returns "" for this table afterwards.
	 */
	private static void unloadPageData(final int id) {
		// releases the memory used by the string data
		stringOffsets[id] = null;
		stringData[id] = null;

		// gives the gc a chance to do it's stuff
		System.gc();
	}

	/** Get a string from a loaded string table, empty if missing */
	public static String getString(int id, int id2) {
		// Table ids 0..4 and string indices inside the offset array are accepted; anything else,
		// or an unloaded table, gives "".
		if(id <0 || id > 4 ||stringData[id] ==null ||id2 >= stringOffsets[id].length || id2 < 0){
			return "";
		}

		int offset;
		int length;

		// A string runs from the previous end offset (0 for the first string) up to its own end
		// offset, leaving out the last byte. For example, offsets [6, 12] give string 1 offset 6
		// and length 12-6-1 = 5. The bytes are decoded with the platform's default charset.
		offset = (id2 == 0 ? 0 : (stringOffsets[id][id2 - 1] & 0xffff));
		length = (stringOffsets[id][id2] & 0xffff) - offset -1; 
		if(length == 0) return "";

		return new String(stringData[id], offset, length);
	}


	/** Write Integer (little endian). return value is the offset after adding 4 */
	private static int writeInt(byte b[], int id, int n) {
		// Stores the lowest byte first, so 0x12345678 becomes 78 56 34 12; the returned offset
		// lets calls be chained.
		b[id]   = ( byte )(n & 0xFF);
		b[id + 1] = ( byte )((n >>> 8) & 0xFF);
		b[id + 2] = ( byte )((n >>> 16) & 0xFF);
		b[id + 3] = ( byte )((n >>> 24) & 0xFF);
		return id + 4;
	}
	/** Read Integer (little endian) at the given offset */
	private static int readInt(final byte b[], int id) { 
		// Reverses writeInt, putting byte id in the lowest 8 bits and byte id+3 in the highest.
		return ((b[id++]& 0xFF)) | 
		    ((b[id++]& 0xFF) << 8) | 
		    ((b[id++]& 0xFF) << 16) | 
		    ((b[id]& 0xFF) << 24);
	}

	/** initialize screen */
	private static void initScreen(int nPageType, int nPageCount, int _nFrmColorOrg) {
		// Starts a paged screen on its first page. frameCount3 = 0 makes the next updateMenu call
		// count up to 1, which makes renderMenu paint the frame.
		_nCurrentIndex = 0;
		_nPageCount = nPageCount;
		_nPageType = nPageType;
		frameCount3 = 0;
		_nRedraw = -1;
		gameState = 40;

		backBuffer.setClip(0, 0, 208, 204);
		backBuffer.clipRect(0, 0, 208, 204);
		//Fist fill it with black
		backBuffer.setColor(0xFF000000);
		backBuffer.fillRect(0, 0, 208, 204);
	}

	/**
	 * Handles one frame of a paged screen. The previous and next keys wrap the page index around
	 * _nPageCount and force a repaint. The cheat check runs before the next-page check, so the
	 * same press can do both. The leave key resets the page sprites, calls popState and returns
	 * before anything is drawn.
	 */
	private static void updateMenu() {
		System.out.println("PBP _nUnlockedLevels = " + _nUnlockedLevels);

		frameCount3++;

		// previous page
		if ((buttonsPressed & 0x1010) != 0) {
			frameCount3 = 1;
			_nCurrentIndex--;
			if (_nCurrentIndex < 0) {
				_nCurrentIndex = _nPageCount - 1;
			}
			bGraphicDrawn = false;
		}


		// Only page type 2 with cheatEnabled accepts the sequence. Each press that has any bit of
		// the expected entry advances, and completing it adds one unlocked slot and calls
		// syncRecordStore(true).
		if (_nPageType == 2 && (buttonsPressed & cheatSequence[cheatIndex]) != 0 && cheatEnabled) {
			cheatIndex++;
			if( cheatIndex == cheatSequence.length ) {
				_ucNumCompletedGuysA++;
				syncRecordStore(true);
				frameCount3 = 1;
				cheatIndex = 0;
			}
		} else if (buttonsPressed != 0) {
			cheatIndex = 0;
		}


		// next page  
		if ((buttonsPressed & 0x2040) != 0) {
			frameCount3 = 1;
			_nCurrentIndex++;
			if (_nCurrentIndex >= _nPageCount) {
				_nCurrentIndex = 0;
			}
			bGraphicDrawn = false;
		}


		// leaves the paged screen
		if ((buttonsPressed & 0x8000) != 0) {
			backSprite = null;
			frontSprite = null;
			cursorSprite = null;
			helpPanel = null;
			creditsButton = null;
			extraSprite = null;
			markerD = null;
			markerE = null;
			buttonPanel = null;
			choiceB = null;
			choiceC = null;
			actorA = null;
			bGraphicDrawn = false;
			// Four banner sprites with frames 10 to 13 are recreated at x = -256000 after the page
			// sprites are cleared.
			buttonPanel = new Sprite2(-256000, 80, bannerImage);
			buttonPanel.setFrame(10);
			choiceB = new Sprite2(-256000, 80, bannerImage);
			choiceB.setFrame(11);
			choiceC = new Sprite2(-256000, 80, bannerImage);
			choiceC.setFrame(12);
			actorA = new Sprite2(-256000, 80, bannerImage);
			actorA.setFrame(13);

			popState();
			_nRedraw = -1;
			return;
		}

		// only renders the first time, otherwise, keeps the image in memory
		if (!bGraphicDrawn) {

			// renders the current page
			renderMenu(backBuffer);
			bGraphicDrawn = true;
		}


	}

	/**
	 * Paints the static frame only when frameCount3 is 1. That paint fills the back buffer,
	 * creates this page's sprites, draws the title and footer frames, page arrows, page counter
	 * and slots. It then always draws background to the screen and places the page sprites on top,
	 * with clips applied on page type 2.
	 */
	private static void renderMenu(Graphics g) {
		int nFrame = 0;
		int nFrame2 = 0;
		int y = 163;
		final int menuTitleY = 80;
		final int FrmCordOfX = 104;


		// draw frame
		if (frameCount3 == 1) {
			backBuffer.setClip(0, 0, 208, 204);
			backBuffer.clipRect(0, 0, 208, 204);
			backBuffer.setColor( 0x1C5397 );
			backBuffer.fillRect(0, 0, 208, 204);			

			// selects which page to draw
			System.out.println("_nPageByPageType="+_nPageType);
			// Page type chooses the bannerImage frames for the footer (nFrame2, drawn at y) and
			// the title (nFrame, drawn at y 80), plus the sprites for each page index.
			switch (_nPageType) {

				case 0:
					nFrame = 26;
					nFrame2 = 27;
					y = 153;
					break;

				case 1:
					nFrame = 38;
					nFrame2 = 39;
					/** intro background and sprite render */
					switch (_nCurrentIndex) {
					case 0:
					    backSprite = new Sprite2( 0, 0, fontTable[ 4 ] );
					    backSprite.setFrame( 9 );
                        frontSprite = new Sprite2( 0, 0, fontTable[ 14 ] );
                        frontSprite.setFrame( 1 ); 
						break;
					default:
						break;
					}					
					break;

				case 2:

					nFrame = 40;
					nFrame2 = 41;

					extraSprite = null;
					markerD = null;
					markerE = null;
					switch (_nCurrentIndex) {
					case 0:
						// A slot is shown unlocked only when enough slots have been completed; for
						// example, with 3 completed on page 1, 3 > 2 unlocks the back slot, but 3
						// > 3 fails, so the front slot shows bannerImage frame 18.
						if (_ucNumCompletedGuysA > _nCurrentIndex * 2) {
                            backSprite = new Sprite2(0 , 0, fontTable[63]);
                            backSprite.setFrame(10 * 16 + 15);
                        } else {
                            backSprite = new Sprite2(0 , 0, bannerImage );
                            backSprite.setFrame(18);                        }
                        if (_ucNumCompletedGuysA > _nCurrentIndex * 2 + 1) {
                            frontSprite = new Sprite2(0 , 0, fontTable[63]);
                            frontSprite.setFrame(11 * 16 + 2);
                            extraSprite = new Sprite2(0 , 0, fontTable[66]);
                            extraSprite.setFrame(8 * 16 + 7);
                        }
                        else {
                            frontSprite = new Sprite2(0 , 0, bannerImage );
                            frontSprite.setFrame(18);                        }

						break;
					case 1:
						if (_ucNumCompletedGuysA > _nCurrentIndex * 2) {
                            backSprite = new Sprite2(0 , 0, fontTable[63]);
                            backSprite.versionString.flipMode = 0;
                            backSprite.setFrame(10 * 16 + 15);
                        }
						else 
						{
                            backSprite = new Sprite2(0 , 0, bannerImage );
                            backSprite.setFrame(18);                        }
                        if (_ucNumCompletedGuysA > _nCurrentIndex * 2 + 1) {
                            frontSprite = new Sprite2(0 , 0, fontTable[4]);
                            frontSprite.setFrame(4 * 16 + 7);
                            }
                        else {
                            frontSprite = new Sprite2(0 , 0, bannerImage );
                            frontSprite.setFrame(18);
                            }

						break;
					case 2:
						if (_ucNumCompletedGuysA > _nCurrentIndex * 2) {
                            backSprite = new Sprite2(0 , 0, fontTable[63]);
                            backSprite.setFrame(11 * 16 + 4);
                            markerD = new Sprite2(0, 0, fontTable[66]);
                            markerD.setFrame(8 * 16 + 9);
                            markerE = new Sprite2(0, 0, fontTable[66]);
                            markerE.setFrame(8 * 16 + 10);

                        } else {
                            backSprite = new Sprite2(0 , 0, bannerImage );
                            backSprite.setFrame(18);                        }
                        if (_ucNumCompletedGuysA > _nCurrentIndex * 2 + 1) {
                            frontSprite = new Sprite2(0 , 0, fontTable[4]);
                            frontSprite.setFrame(3 * 16 + 9);
                        }
                        else {
                            frontSprite = new Sprite2(0 , 0, bannerImage );
                            frontSprite.setFrame(18);                        }                        
						break;
					case 3:
						if (_ucNumCompletedGuysA > _nCurrentIndex * 2) {
                            backSprite = new Sprite2(0 , 0, fontTable[63]);
                            backSprite.setFrame(11 * 16 + 7);
                        }
						else 
						{
                            backSprite = new Sprite2(0 , 0, bannerImage );
                            backSprite.setFrame(18);                        }
                        if (_ucNumCompletedGuysA > _nCurrentIndex * 2 + 1) {
                            frontSprite = new Sprite2(0 , 0, fontTable[63]);
                            frontSprite.versionString.flipMode = 1;
                            frontSprite.setFrame(10 * 16 + 15);
                        }
						else
						{
                            frontSprite = new Sprite2(0 , 0, bannerImage );
                            frontSprite.setFrame(18);                        }                        
						break;
					case 4:
						if (_ucNumCompletedGuysA > _nCurrentIndex * 2) {
                            backSprite = new Sprite2(0 , 0, fontTable[63]);
                            backSprite.setFrame(12 * 16 + 5);
                            markerD = new Sprite2(0, 0, fontTable[66]);
                            markerD.setFrame(8 * 16 + 11);
                            markerE = new Sprite2(0, 0, fontTable[66]);
                            markerE.setFrame(8 * 16 + 12);

                        } else {
                            backSprite = new Sprite2(0 , 0, bannerImage );
                            backSprite.setFrame(18);                        }
                        frontSprite = new Sprite2(0 , 0, bannerImage );
                        frontSprite.setFrame(18);
						break;
					default:
						break;
					}

					cursorSprite = new Sprite2(0, 0, fontTable[8]);
					cursorSprite.setFrame( 2 );

					helpPanel = new Sprite2(0, 0, fontTable[8]);
					helpPanel.setFrame( 2 );

					creditsButton = new Sprite2(0, 0, fontTable[8]);
					creditsButton.setFrame( 2 );


					break;

				case 3:
					{
						nFrame = 36;
						nFrame2 = 37;

						frontSprite = null;
						y = 153;

						switch (_nCurrentIndex) {
						case 0:
							backSprite = new Sprite2( 0, 0, diceSprite );
							backSprite.setFrame( 0 ); 							
							break;		
						case 1:
							backSprite= new Sprite2( 0, 0, diceSprite );
							backSprite.setFrame( 1 ); 	
							break;		
						case 2:
							backSprite = new Sprite2( 0, 0, fontTable[ 46 ] );
							backSprite.setFrame( 0 ); 						
							break;		
						case 3:
							backSprite = new Sprite2( 0, 0, fontTable[ 45 ] );
							backSprite.setFrame( 0 );
							break;		
						case 4:
							backSprite = new Sprite2( 0, 0, fontTable[ 43 ] );
							backSprite.setFrame( 0 ); 
							break;		
						default:
							break;
						}
					}
					break;
				case 4:
					cursorSprite = null;
					helpPanel = null;
					creditsButton = null;
					// Only page 0 of type 4 creates sprites, all at x = -256000; other pages of
					// this type set no title or footer frame, so both stay 0.
					if(_nCurrentIndex == 0 ){

						cursorSprite = new Sprite2(-256000, 0, fontTable[8]);
						cursorSprite.setFrame( 2 );

						creditsButton = new Sprite2(-256000, 0, fontTable[8]);
						creditsButton.setFrame( 2 );

						frontSprite = new Sprite2(-256000, 0, fontTable[8]);
						frontSprite.setFrame( 2 );

						nFrame = 74;
						nFrame2 = 75;
					  }

					break;				

				default:
					break;
			}

			bannerImage.drawFrame(backBuffer, nFrame2, FrmCordOfX, y, 0, 0, 0);
			bannerImage.drawFrame(backBuffer, nFrame, FrmCordOfX, menuTitleY, 0, 0, 0);

			switch (_nPageType) {
				case 0:
					// frameCount3 is lowered before runTimeResultScreen, so it is 0 during that
					// call.
					frameCount3--;
					runTimeResultScreen(_nCurrentIndex);
					break;
				default:
					break;
			}

			// arrows and page numbers
			if (_nPageCount> 1) {
				bannerImage.drawFrame(backBuffer, 17, 10, -2, 0, 0, 0);
				bannerImage.drawFrame(backBuffer, 16, 196, -2, 0, 0, 0);
                // Sprite.cacheX and cacheY are reset to -1 before the page counter text is set,
                // which reads like "< 2/5 >" on page 2 of 5.
                Sprite.cacheX=-1;
                Sprite.cacheY = -1;
				smallFont.setText("< " + (_nCurrentIndex + 1) + "/" + _nPageCount + " >"); 
				smallFont.drawText(g, "< " + (_nCurrentIndex + 1) + "/" + _nPageCount + " >", 37, 200, 0x21); 
			}		

			///////////////////////
			// draws text and star
			///////////////////////
			drawSlots(backBuffer, 92, 99);

		}

		screenGraphics.drawImage(background, 0, 0, 20);

		// Unlocked slot sprites on page type 2 are clipped to their panel: the back slot to
		// 17,43,176,58 and the front slot to 17,117,176,65; the full 208x204 clip is restored
		// after each.
		if (_nPageType == 2 && (_ucNumCompletedGuysA > (_nCurrentIndex<<1))) {
			screenGraphics.setClip(17, 43, 176, 58);
			screenGraphics.clipRect(17, 43, 176, 58);			
		}
		if (backSprite != null) {
		    backSprite.draw( screenGraphics, true );
		}

        if (markerD != null) {
            markerD.draw( screenGraphics, true );
        }
		if (markerE != null) {
            markerE.draw( screenGraphics, true );
        }
		screenGraphics.setClip(0, 0, 208, 204);
		screenGraphics.clipRect(0, 0, 208, 204);
		if (_nPageType == 2 &&  _ucNumCompletedGuysA > ( 1 +(_nCurrentIndex<<1) )) {
			screenGraphics.setClip(17, 117, 176, 65);
			screenGraphics.clipRect(17, 117, 176, 65);
		}
		if (frontSprite != null) {
		    frontSprite.draw( screenGraphics, true );
		}
		if (extraSprite != null) {
		    extraSprite.draw( screenGraphics, true );
		}
		screenGraphics.setClip(0, 0, 208, 204);
		screenGraphics.clipRect(0, 0, 208, 204);
		if (cursorSprite != null) {
		    cursorSprite.draw( screenGraphics, true );
		}
		if (helpPanel != null) {
		    helpPanel.draw( screenGraphics, true );
		}
		if (creditsButton != null) {
		    creditsButton.draw( screenGraphics, true );
		}
		// buttonPanel and choiceB are drawn only when there is more than one page; choiceC and
		// actorA are not drawn here.
		if (_nPageCount> 1) {
			if (buttonPanel != null) {
				buttonPanel.draw( screenGraphics, true );
			}
			if (choiceB != null) {
				choiceB.draw( screenGraphics, true );
			}
		}

	}

	/** sine of an angle in degrees, from the lookup table */
	public static int sin(final int angle) {

		// returns the sin value depending on the angle
		if (angle >= 360) {
			// Recursion brings the angle into 0..90: one full turn is removed per step, angles
			// above 180 flip sign and angles above 90 mirror. For example, sin(-30) becomes
			// sin(330), then -sin(150), then -sin(30). Table values are shifted right by 6.
			return sin(angle - 360);
		} else if (angle < 0) {
			return sin(angle + 360);
		} else if (angle > 180) {
			return -sin(angle - 180);
		} else {
			return (angle > 90) ? sin(180 - angle) : (sinTable[angle] >> 6);
		}
	}

	/** cosine of an angle in degrees */
	public static int cos(final int angle) {
		// A 90-degree phase shift, so cos(0) is sin(90).
		return sin(angle + 90);
	}


}
