/*
 * Runs a MIDP canvas game from one class whose static fields hold all shared state: screen state,
 * key bits, menus, progress arrays, loaded sprites and resource data. paint runs one frame: it
 * turns the key bits into a newly-pressed mask, then calls the handler for gameState, which draws
 * through the static g that is only set while paint runs. Resource libraries are packed files that
 * are read either fully into memory or as a forward-only stream. Menus are int arrays in menus,
 * opened and closed through a small stack of state, menu id and selection. Startup loads resources
 * in a fixed order, starts the sound thread and steps the screen states from 1 to 6.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SoundBank extends Canvas implements Runnable
{
	/**
	 * Seeded from the clock, so nextRand gives a different sequence on each run.
	 */
	public static int nRand = (int)System.currentTimeMillis();

	public static boolean bExitCmd = false;

	public static String strVersion = "x.x.x";

	public static String strVersionKey = "MIDlet-Version";

	public static int nTicks;

	public static boolean bPaused;

	public static int gameState;

	public static int nDelay;

	public static String[] CurrentLine;

	public static int nMenuFrame = 0;

	public static int nScrollX = 0;

	public static int nScrollY = 0;

	public static int nScrollSpeed = 0;

	public static int nTimer;

	public static boolean fDrawReq = false;

	/**
	 * Set for the length of paint's frame work so that a paint call arriving during a frame
	 * returns at once instead of running a second handler on the same shared state.
	 */
	public static volatile boolean bBusy = false;

	public static Sprite farLayer;

	public static Sprite animist;

	public static Sprite textFont;

	public static Sprite buttonSprite;

	public static Sprite buttonSprite3;

	public static Sprite frameSprite;

	public static Sprite levelSprite;

	public static int nCursorX = 0;

	public static int nCursorY = 0;

	public static int nCursorMax;

	public static int[] scoreTable;

	public static Sprite[] levelSprites;

	public static Sprite2 heroObj;

	public static Sprite2 partnerObj;

	public static Sprite2 enemyObj;

	public static Sprite2 bossObj;

	public static Sprite2 itemObj;

	public static Sprite2 cursorObj;

	public static Sprite2 cameraObj;

	public static Sprite2 effectObj;

	public static Sprite2 shadowObj;

	public static Sprite2 markerObj;

	public static boolean bVibration;

	public static boolean bBacklight;

	public static int nAnim;

	public static int lastGameState;

	public static int nMenuScroll;

	/**
	 * Each entry is one menu: indexes 1 to length-3 are item codes, and bits 0x10000 and 0x20000
	 * on an item are read by loadMap.
	 */
	public static int[][] menus;

	public static String currentLib;

	public static int nLibCount;

	/**
	 * In streamed mode, the index of the entry whose data starts at the stream's current position.
	 */
	public static int nLibPrevIndex;

	/**
	 * Start of each entry in the open library, measured from the first byte after the offset
	 * table. Entry i spans offsets[i] to offsets[i+1], so the last offset only marks an end and
	 * nLibCount-1 entries can be read.
	 */
	public static int[] octOffsets;

	/**
	 * Every entry of a library opened with bLoadAll; null in streamed mode and after Lib_Close.
	 */
	public static byte[][] octData;

	public static InputStream iLibInputStream;

	public static boolean bCanContinue;

	public static int nKeyCode;

	public static ByteArrayInputStream[] streams;

	public static SoundPlayer sndPlayer;

	public static int nVolume;

	private static boolean bClearBackBuffer;

	private static boolean bMapActive;

	/**
	 * Non-null only inside paint. Any drawing helper called outside a frame would find it null.
	 */
	public static Graphics g;

	public static long nTimeStart;

	public static int nDialogStep;

	public static int[] stateStack;

	public static int[] menuStack;

	public static int[] selStack;

	/**
	 * Index of the top filled slot of the three parallel stacks. pushMenu increments it before
	 * writing.
	 */
	public static int nStackTop;

	public static int nMenuId;

	public static int nMenuSel;

	public static int[] menuItems;

	public static int nMenuCount;

	public static int nMenuEnabled;

	public static int nLives;

	public static int nBonus;

	public static int nCombo;

	public static int nIntroStep;

	public static int nHits;

	public static int nMisses;

	public static int nLevelTime;

	public static int nBestTime;

	public static int nLevel;

	public static int nUnlockedLevel;

	public static int nOptionIndex;

	public static int nSelIndex;

	public static int nSelValue;

	public static int nCurrentID;

	public static int nCurrentValue;

	public static int nTarget;

	public static int nRank;

	public static int nPoints;

	public static int nRecord;

	public static int[] levelScores;

	public static int[] levelTimes;

	public static int[] levelBest;

	public static int[] levelTries;

	public static int[] levelStars;

	public static int[] levelBonus;

	public static byte[] levelFlags;

	public static int[] levelRecords;

	public static int nGoalCount;

	public static byte[] unlockFlags;

	public static byte[] itemFlags;

	public static byte[] trophyFlags;

	public static byte[] questFlags;

	public static byte[] mapFlags;

	public static byte[] eventFlags;

	public static byte nUnlockCount;

	public static byte[] bonusFlags;

	public static byte nTrophyCount;

	public static int nTotalScore;

	public static int nTotalTime;

	public static byte[] extraFlags;

	public static int[] optionDefaults;

	public static int nSpriteCount;

	public static int inputLength;

	public static String inputText;

	public static int nLoadStep;

	public static int nLoadTotal;

	public static byte[][] body_palettes;

	/**
	 * Off-screen image copied to the 208x204 play area each frame. export draws into it.
	 */
	public static Image imgBackBuffer;

	public static Graphics export;

	/**
	 * Key bits as they stood at the previous frame, compared against nBtnsProcessed to find new
	 * presses.
	 */
	public static int nBtns;

	public static int nBtnsNew;

	/**
	 * Key bits currently held. Bits listed in nBtnsReleased are removed from it at the end of each
	 * drawn frame.
	 */
	public static int nBtnsProcessed;

	public static int nBtnsReleased;

	public final void paint(final Graphics graphics)
	{
		if (SoundBank.bBusy)
		{
			return;
		}
		SoundBank.bBusy = true;
		// Bits held now but not at the last frame: nBtns 0b0100 and processed 0b0110 give nBtnsNew
		// 0b0010.
		SoundBank.nBtnsNew = ~SoundBank.nBtns & SoundBank.nBtnsProcessed;
		SoundBank.nBtns = SoundBank.nBtnsProcessed;
		// With a draw request pending, only the key snapshot is taken and nothing is drawn.
		if (SoundBank.fDrawReq)
		{
			SoundBank.bBusy = false;
		}
		else
		{
			SoundBank.g = graphics;
			// All handlers assume the clip is the 208x204 play area. The 4-pixel strip below it is
			// blacked out after the handler returns.
			SoundBank.g.setClip(0, 0, 208, 204);
			SoundBank.g.clipRect(0, 0, 208, 204);
			SoundBank.nTimeStart = System.currentTimeMillis();
			if (SoundBank.lastGameState != SoundBank.gameState)
			{
				System.out.println("State= " + SoundBank.gameState);
			}
			SoundBank.lastGameState = SoundBank.gameState;

			switch (SoundBank.gameState)
			{
			case 1:
				drawTitle();
				break;
			case 2:
				drawIntro();
				break;
			case 4:
				drawDialog();
				break;
			case 6:
				runState6();
				break;
			case 7:
				runState7();
				break;
			case 9:
				runState9();
				break;
			case 10:
				runState10();
				break;
			case 12:
				runState12();
				break;
			case 15:
				runIntroStep();
				break;
			case 16:
				runState16();
				break;
			case 17:
				runState17();
				break;
			case 19:
				runSelectionScreen();
				break;
			case 20:
				runState20();
				break;
			case 21:
				runState21();
				break;
			case 29:
				runIntroScreen();
				break;
			case 30:
			case 31:
			case 32:
				runMenuScreen();
				break;
			case 33:
				runState33();
				break;
			case 36:
				runState36();
				break;
			case 37:
				runState37();
				break;
			case 38:
				runState38();
				break;
			case 40:
				runScoreScreen();
				break;
			case 41:
				runTimeResultScreen(SoundBank.nCurrentID);
				break;
			case 42:
				runStageScreen();
				break;
			case 44:
				runState44();
				break;
			case 45:
				runLoadingScreen();
				break;
			case 46:
				runState46();
				break;
			case 47:
				runState47();
				break;
			case 48:
				updateMenuSelection();
				break;
			case 49:
			case 50:
				updateMenu();
				break;
			default:
				break;
			}
			// keys released during this frame stop counting as held
			if (SoundBank.nBtnsReleased != 0)
			{
				SoundBank.nBtnsProcessed &= ~SoundBank.nBtnsReleased;
			}
			SoundBank.nBtnsReleased = 0;
			SoundBank.bBusy = false;
			SoundBank.nAnim++;
			SoundBank.g.setClip(0, 204, 208, 4);
			SoundBank.g.clipRect(0, 204, 208, 4);
			SoundBank.g.setColor(0);
			SoundBank.g.fillRect(0, 204, 208, 4);

			// Dropping the reference marks g as valid only for this frame.
			SoundBank.g = null;
		}
	}

	public static int nextRand()
	{
		// Linear congruential step on the 32-bit seed. The unsigned shift keeps the top 16 bits,
		// so results lie in 0..65535; a seed of 0 becomes 1013904223, which returns 15470.
		return (nRand = nRand * 1664525 + 1013904223) >>> 16;
	}

	public static int abs(final int n)
	{
		// Integer.MIN_VALUE comes back unchanged, because negating it overflows to itself.
		if (n <= 0)
		{
			return -n;
		}
		return n;
	}

	private static void Lib_Open(final String strLibPath, final boolean bLoadAll)
	{
		// Any library that is already open is closed first, so only one library is open at a time
		// and earlier offsets and data are discarded.
		Lib_Close();
		SoundBank.currentLib = strLibPath;
		System.out.println("============================================Lib_Open(" + strLibPath + ")");
		try
		{
			// The path is resolved from the jar root when it starts with a slash. A missing
			// resource gives null, and the read below then throws into the catch.
			SoundBank.iLibInputStream = "".getClass().getResourceAsStream(strLibPath);
			// The header is a 2-byte little-endian entry count followed by that many 4-byte
			// little-endian offsets.
			SoundBank.nLibCount = (SoundBank.iLibInputStream.read() & 0xFF);
			SoundBank.nLibCount += (SoundBank.iLibInputStream.read() & 0xFF) << 8;
			SoundBank.octOffsets = new int[SoundBank.nLibCount];
			for (int i = 0; i < SoundBank.nLibCount; ++i)
			{
				SoundBank.octOffsets[i] = (SoundBank.iLibInputStream.read() & 0xFF);
				SoundBank.octOffsets[i] += (SoundBank.iLibInputStream.read() & 0xFF) << 8;
				SoundBank.octOffsets[i] += (SoundBank.iLibInputStream.read() & 0xFF) << 16;
				SoundBank.octOffsets[i] += (SoundBank.iLibInputStream.read() & 0xFF) << 24;
			}
			if (bLoadAll)
			{
				SoundBank.octData = new byte[SoundBank.nLibCount][];
				// Entries are read in order, straight after the offset table. With offsets 0, 10
				// and 25, entry 0 gets 10 bytes and entry 1 gets 15. Zero-length entries stay
				// null.
				for (int j = 0; j < SoundBank.nLibCount - 1; ++j)
				{
					final int n6;
					if ((n6 = SoundBank.octOffsets[j + 1] - SoundBank.octOffsets[j]) > 0)
					{
						SoundBank.octData[j] = new byte[n6];
						for (int k = 0; k < n6; ++k)
						{
							SoundBank.octData[j][k] = (byte)SoundBank.iLibInputStream.read();
						}
					}
				}
				SoundBank.iLibInputStream.close();
				SoundBank.iLibInputStream = null;
				System.gc();
			}
			else
			{
				// entries are read from the open stream on demand
				SoundBank.nLibPrevIndex = 0;
			}
		}
		catch (Exception ex)
		{
			// On any failure the library is left half set up and callers get null or stale data
			// from Lib_GetData.
			System.out.println("DLMB EXCEPTION #329");
			System.out.println("Lib_Open(" + strLibPath + ")");
			ex.printStackTrace();
		}
		System.gc();
	}

	private static void Lib_Close()
	{
		if (SoundBank.iLibInputStream != null)
		{
			try
			{
				SoundBank.iLibInputStream.close();
				SoundBank.iLibInputStream = null;
			}
			catch (Exception ex)
			{
				System.out.println("Lib_Close()");
				ex.printStackTrace();
			}
		}
		SoundBank.currentLib = null;
		SoundBank.octOffsets = null;
		SoundBank.octData = null;
		SoundBank.nLibCount = 0;
		System.gc();
	}

	private static void Lib_Purge(final int n)
	{
		// Frees one cached entry for the collector. Only meaningful for libraries opened with
		// bLoadAll; out-of-range indexes are ignored.
		if (n >= 0 && n < SoundBank.nLibCount - 1 && SoundBank.octData != null)
		{
			SoundBank.octData[n] = null;
			System.gc();
		}
	}

	private static byte[] Lib_GetData(final int n, final boolean bKeep)
	{
		byte[] array = null;
		// Out-of-range indexes and zero-length entries return null.
		if (n >= 0 && n < SoundBank.nLibCount - 1)
		{
			final int n2;
			if ((n2 = SoundBank.octOffsets[n + 1] - SoundBank.octOffsets[n]) == 0)
			{
				return null;
			}
			if (SoundBank.octData == null)
			{
				try
				{
					// streamed libraries can only be read forward
					if (n < SoundBank.nLibPrevIndex)
					{
						return null;
					}
					final int n3;
					// Skips from the current entry to the requested one: after entry 1 is read,
					// nLibPrevIndex is 2, and asking for entry 4 skips offsets[4]-offsets[2]
					// bytes.
					if ((n3 = SoundBank.octOffsets[n] - SoundBank.octOffsets[SoundBank.nLibPrevIndex]) > 0)
					{
						if (SoundBank.iLibInputStream == null)
						{
							return null;
						}
						SoundBank.iLibInputStream.skip((long)n3);
					}
					array = new byte[n2];
					for (int i = 0; i < n2; ++i)
					{
						array[i] = (byte)SoundBank.iLibInputStream.read();
					}
					// The next request must be for this index or a later one.
					SoundBank.nLibPrevIndex = n + 1;
				}
				catch (Exception ex)
				{
					System.out.println("Lib[" + SoundBank.currentLib + "]->GetData(" + n + ", " + bKeep + ")");
					ex.printStackTrace();
				}
				System.gc();
				return array;
			}
			// Returns the cached array itself, so purging or closing the library does not take it
			// away from the caller.
			array = SoundBank.octData[n];
		}
		return array;
	}

	private static void Snd_Release()
	{
		if (SoundBank.sndPlayer != null)
		{
			SoundPlayer.unload();
		}
	}

	private static void Snd_InitMultiTracks(final boolean bTitleOnly)
	{
		// One slot per sound id used by Snd_Play. Slots that are not filled stay null.
		SoundBank.streams = new ByteArrayInputStream[42];
		// Opened in streamed mode, so the entries below are requested in rising order: 1 or 2
		// first, then 4 to 41.
		Lib_Open("/s", false);
		if (bTitleOnly)
		{
			SoundBank.streams[0] = new ByteArrayInputStream(Lib_GetData(0, false));
		}
		else
		{
			int n;
			if (Sprite2.isWideScreen())
			{
				n = 1;
			}
			else
			{
				n = 2;
			}
			SoundBank.streams[n] = new ByteArrayInputStream(Lib_GetData(n, false));
			for (int n2 = 4; n2 < 42; ++n2)
			{
				final byte[] data;
				if ((data = Lib_GetData(n2, false)) != null)
				{
					SoundBank.streams[n2] = new ByteArrayInputStream(data);
				}
			}
		}
		// The byte arrays stay alive through the streams after the library is closed.
		Lib_Close();
	}

	public static void Snd_Play(final int nNewSnd)
	{
		// Negative ids are ignored, and so are all requests while bCanContinue is false.
		if (!SoundBank.bCanContinue || nNewSnd < 0)
		{
			return;
		}
		if (SoundBank.sndPlayer != null)
		{
			SoundPlayer.requestSound(nNewSnd);
		}
	}

	private static void Snd_MPlayer()
	{
		if (SoundBank.sndPlayer != null)
		{
			SoundBank.bExitCmd = true;
		}
	}

	private static boolean Snd_TonePlaying()
	{
		return SoundBank.sndPlayer != null && SoundPlayer.isSoundPlaying();
	}

	private static int GetKeyStates()
	{
		return SoundBank.nKeyCode;
	}

	private static int getVolume()
	{
		return SoundBank.nVolume;
	}

	private static void initFirst()
	{
		try
		{
			Sprite2.octSprite = null;
			Sprite.nUseSprites_nUConfig[0] = 0;
			SoundPlayer.ERROR_NO_ERROR = -1;
			SoundBank.sndPlayer = new SoundPlayer();
			// The player runs on its own thread at minimum priority, so the frame loop keeps
			// precedence over it.
			final Thread thread = new Thread(SoundBank.sndPlayer);
			thread.setPriority(1);
			thread.start();

			System.gc();
			// Back buffer is 224 wide while only 208 columns are copied to the screen.
			SoundBank.imgBackBuffer = Image.createImage(224, 204);
			SoundBank.export = SoundBank.imgBackBuffer.getGraphics();
			// Loaded whole, so entries 0 to 9 below may be fetched in any order before Lib_Close
			// releases the cache.
			Lib_Open("/d1", true);
			Sprite.spriteData = Lib_GetData(0, false);
			SoundBank.farLayer = new Sprite();
			SoundBank.farLayer.load(Lib_GetData(1, false), 0);
			SoundBank.farLayer.setBounds(0, 0, -1, -1);
			SoundBank.farLayer.prepare();
			SoundBank.buttonSprite3 = new Sprite();
			SoundBank.buttonSprite3.load(Lib_GetData(4, false), 0);
			// The button art is rendered once into the back buffer, and the sprite is then dropped
			// to save memory.
			SoundBank.buttonSprite3.draw(SoundBank.export, 0, 104, 102, 0, 0, 3);
			SoundBank.buttonSprite3.prepare();
			SoundBank.buttonSprite3 = null;
			SoundBank.textFont = new Sprite();
			SoundBank.textFont.load(Lib_GetData(6, false), 0);
			SoundBank.textFont.reset();
			SoundBank.textFont.setBounds(0, 0, -1, -1);
			SoundBank.textFont.mode = 0;
			SoundBank.textFont.prepare();
			SoundBank.buttonSprite = new Sprite();
			SoundBank.buttonSprite.load(Lib_GetData(7, false), 0);
			SoundBank.buttonSprite.delay = 10;
			SoundBank.animist = new Sprite();
			SoundBank.animist.load(Lib_GetData(5, false), 0);
			initPalette(0, Lib_GetData(8, false), Lib_GetData(9, false));
			Lib_Close();
		}
		catch (Exception ex3)
		{
			System.out.println("init_first");
			ex3.printStackTrace();
		}
	}

	private void runStartup()
	{
		setFullScreenMode(true);
		initFirst();
		// State 1 makes paint show the title from farLayer. Releasing farLayer afterwards both
		// frees it and lets drawIntro load the next image.
		SoundBank.gameState = 1;
		System.currentTimeMillis();
		flushGraphics();
		runTransition(40, 100);
		SoundBank.farLayer = null;
		System.gc();
		SoundBank.gameState = 2;
		Lib_Open("/d2", true);
		initPalette(1, Lib_GetData(1, false), Lib_GetData(2, false));
		// Raw palette data is purged once initPalette has consumed it.
		Lib_Purge(1);
		Lib_Purge(2);
		advanceDialog();
		initPalette(2, Lib_GetData(3, false), Lib_GetData(4, false));
		Lib_Purge(3);
		Lib_Purge(4);
		Lib_Close();
		SoundBank.nIntroStep = 0;
		System.currentTimeMillis();
		flushGraphics();
		runTransition(12, 100);
		// Clearing farLayer between intro steps makes drawIntro load the image for the next
		// nIntroStep.
		SoundBank.farLayer = null;
		SoundBank.nIntroStep++;

		System.currentTimeMillis();
		flushGraphics();
		runTransition(12, 100);
		SoundBank.farLayer = null;
		SoundBank.nIntroStep++;

		System.currentTimeMillis();
		flushGraphics();
		runTransition(12, 100);

		System.gc();
		System.currentTimeMillis();
		SoundBank.gameState = 4;
		loadMenu();
		SoundBank.gameState = 6;
		// The continue choice is read before bCanContinue is cleared, and it sets the first
		// selection of menu 6.
		final int nSel = bCanContinue ? 1 : 2;
		bCanContinue = false;
		loadMap(6, nSel);
		setInputLock(2);
	}

	private void loadMenu()
	{
		clearBuffers();
		// Progress arrays are zeroed before syncRecordStore(false) runs.
		syncRecordStore(false);
		SoundBank.strVersion = ((MIDlet)GloftMYFI.GameInstance).getAppProperty(SoundBank.strVersionKey);
		SoundBank.nDialogStep = 0;
		Lib_Open("/d2", true);
		advanceDialog();
		for (int i = 0; i < 10; ++i)
		{
			// Entries 5 to 14 are kept by reference, so they survive the Lib_Close below.
			SoundBank.body_palettes[i] = Lib_GetData(5 + i, false);
		}
		advanceDialog();
		CurrentLine = new String[5];
		CurrentLine[0] = "";
		CurrentLine[1] = ".";
		CurrentLine[2] = "..";
		CurrentLine[3] = "...";
		CurrentLine[4] = getString(2, 214);
		advanceDialog();
		Lib_Close();
		advanceDialog();
		advanceDialog();
		System.currentTimeMillis();
		System.gc();
		runTransition(4, 100);
	}

	private void advanceDialog()
	{
		// A negative nDialogStep turns the step counter and its screen flush off.
		if (SoundBank.nDialogStep >= 0)
		{
			SoundBank.nDialogStep++;
			flushGraphics();
		}
	}

	private static void drawScreen(final boolean b, final int n)
	{
		// The back buffer is cleared to black only when the caller asks and bClearBackBuffer is
		// set. Either way it is copied to the screen at top-left (anchor 20 is TOP|LEFT).
		if (b && SoundBank.bClearBackBuffer)
		{
			SoundBank.export.setClip(0, 0, 208, 204);
			SoundBank.export.clipRect(0, 0, 208, 204);
			SoundBank.export.setColor(0);
			SoundBank.export.fillRect(0, 0, 208, 204);
			SoundBank.g.setClip(0, 0, 208, 204);
			SoundBank.g.clipRect(0, 0, 208, 204);
			SoundBank.g.drawImage(SoundBank.imgBackBuffer, 0, 0, 20);
		}
		else
		{
			SoundBank.g.setClip(0, 0, 208, 204);
			SoundBank.g.clipRect(0, 0, 208, 204);
			SoundBank.g.drawImage(SoundBank.imgBackBuffer, 0, 0, 20);
		}
		drawMenuLabels(n);
	}

	private static void drawDialog()
	{
		drawDialogFrame();
	}

	private static void drawDialogFrame()
	{
		if (SoundBank.nDialogStep <= 1)
		{
			drawScreen(true, SoundBank.nDialogStep);
		}
		else
		{
			drawScreen(false, SoundBank.nDialogStep);
		}
		int n = 10;
		// Frame index is half the step, capped at 10: step 7 draws frame 3, and step 25 draws
		// frame 10.
		if (SoundBank.nDialogStep <= 20)
		{
			n = SoundBank.nDialogStep * 10 / 20;
		}
		SoundBank.animist.draw(SoundBank.g, n, 104, 185, 0, 0, 0);
	}

	private static void runStageScreen()
	{
		SoundBank.nMenuFrame++;
		SoundBank.g.setClip(0, 0, 208, 204);
		SoundBank.g.clipRect(0, 0, 208, 204);
		SoundBank.g.drawImage(SoundBank.imgBackBuffer, 0, 0, 20);
		SoundBank.g.setColor(0);
		SoundBank.g.fillRect(0, 173, 208, 204);
		SoundBank.textFont.drawString(SoundBank.g, getString(1, 89), 104, 198, 3);
		// Leaving this screen draws the next screen's frames into the back buffer, releases every
		// level sprite and starts a loading screen.
		if ((SoundBank.nBtnsNew & 0x4020) != 0)
		{
			SoundBank.gameState = 29;
			setSoftkeys(96, 99);
			SoundBank.frameSprite.draw(SoundBank.export, 2, 104, 80, 0, 0, 0);
			SoundBank.frameSprite.draw(SoundBank.export, 3, 104, 163, 0, 0, 0);
			if (SoundBank.levelSprites != null)
			{
				for (int i = 0; i < SoundBank.levelSprites.length; ++i)
				{
					SoundBank.levelSprites[i] = null;
				}
			}
			SoundBank.levelSprites = null;
			SoundBank.levelSprite = null;
			SoundBank.nSpriteCount = 0;
			SoundBank.bMapActive = false;
			prepareLoading(3, 0, 174, 100);
			Thread.yield();
			Snd_MPlayer();
			setInputLock(5);
			System.gc();
		}
	}

	private static void startTextInput()
	{
		// The text entry screen starts from the currently selected id and value, with an empty
		// input string.
		SoundBank.nSelIndex = SoundBank.nCurrentID;
		SoundBank.nSelValue = SoundBank.nCurrentValue;
		SoundBank.inputText = "";
		SoundBank.inputLength = SoundBank.inputText.length();
		SoundBank.gameState = 15;
		setSoftkeys(99, 99);
		SoundBank.nMenuFrame = 0;
	}

	private static void resetProgress()
	{
		Sprite2.nCounter = 0;
		SoundBank.nLevel = 1;
		SoundBank.nUnlockedLevel = 1;
		SoundBank.nSelIndex = 0;
		// Restarts at level 1 and the first option, and clears only the unlock flags, keeping
		// scores and the other flags before the save.
		SoundBank.nSelValue = SoundBank.optionDefaults[SoundBank.nSelIndex];
		SoundBank.nOptionIndex = 0;
		for (int i = 0; i < SoundBank.unlockFlags.length; ++i)
		{
			SoundBank.unlockFlags[i] = 0;
		}
		syncRecordStore(true);
	}

	private static void resetAllProgress()
	{
		Sprite2.nCounter = 0;
		SoundBank.nLevel = 1;
		SoundBank.nUnlockedLevel = 1;
		SoundBank.nSelIndex = 0;
		SoundBank.nSelValue = SoundBank.optionDefaults[SoundBank.nSelIndex];
		SoundBank.nOptionIndex = 0;
		// Unlike resetProgress, this also wipes every score, time and flag array before the save.
		clearBuffers();
		syncRecordStore(true);
	}

	private static void clearBuffers()
	{
		// The per-level arrays must already exist and hold at least 9 entries each.
		for (int i = 0; i < 9; ++i)
		{
			SoundBank.levelScores[i] = 0;
		}
		for (int i = 0; i < 9; ++i)
		{
			SoundBank.levelTimes[i] = 0;
		}
		for (int i = 0; i < 9; ++i)
		{
			SoundBank.levelBest[i] = 0;
		}
		for (int i = 0; i < 9; ++i)
		{
			SoundBank.levelTries[i] = 0;
		}
		for (int i = 0; i < 9; ++i)
		{
			SoundBank.levelStars[i] = 0;
		}
		for (int i = 0; i < 9; ++i)
		{
			SoundBank.levelBonus[i] = 0;
		}
		for (int i = 0; i < 9; ++i)
		{
			SoundBank.levelFlags[i] = 0;
		}
		for (int i = 0; i < 9; ++i)
		{
			SoundBank.levelRecords[i] = 0;
		}
		for (int i = 0; i < SoundBank.unlockFlags.length; ++i)
		{
			SoundBank.unlockFlags[i] = 0;
		}
		for (int i = 0; i < SoundBank.itemFlags.length; ++i)
		{
			SoundBank.itemFlags[i] = 0;
		}
		for (int i = 0; i < SoundBank.trophyFlags.length; ++i)
		{
			SoundBank.trophyFlags[i] = 0;
		}
		for (int i = 0; i < SoundBank.questFlags.length; ++i)
		{
			SoundBank.questFlags[i] = 0;
		}
		for (int i = 0; i < SoundBank.mapFlags.length; ++i)
		{
			SoundBank.mapFlags[i] = 0;
		}
		for (int i = 0; i < SoundBank.eventFlags.length; ++i)
		{
			SoundBank.eventFlags[i] = 0;
		}
		for (int i = 0; i < SoundBank.bonusFlags.length; ++i)
		{
			SoundBank.bonusFlags[i] = 0;
		}
		SoundBank.nUnlockCount = 0;
		SoundBank.nTrophyCount = 0;
		SoundBank.nTotalScore = 0;
		SoundBank.nTotalTime = 0;
		// extraFlags is replaced by a new 11-byte array rather than cleared in place.
		SoundBank.extraFlags = new byte[11];
		for (int i = 0; i < SoundBank.extraFlags.length; ++i)
		{
			SoundBank.extraFlags[i] = 0;
		}
	}

	private static void drawTitle()
	{
		// Nothing is drawn once runStartup has released farLayer.
		if (SoundBank.farLayer == null)
		{
			return;
		}
		SoundBank.g.setColor(16777215);
		SoundBank.g.fillRect(0, 0, 208, 204);
		SoundBank.farLayer.draw(SoundBank.g, 0, 104, 102, 0, 0, 0);
	}

	private static void drawIntro()
	{
		SoundBank.g.setColor(16777215);
		SoundBank.g.fillRect(0, 0, 208, 204);
		if (SoundBank.nIntroStep == 0)
		{
			// Steps 0 and 1 each load their own image from /d1 the first time they are drawn, and
			// close the library straight after.
			if (SoundBank.farLayer == null)
			{
				Lib_Open("/d1", true);
				SoundBank.farLayer = new Sprite();
				SoundBank.farLayer.load(Lib_GetData(2, false), 0);
				Lib_Close();
			}
			SoundBank.farLayer.draw(SoundBank.g, 0, 104, 102, 0, 0, 0);
			return;
		}
		if (SoundBank.nIntroStep == 1)
		{
			if (SoundBank.farLayer == null)
			{
				Lib_Open("/d1", true);
				SoundBank.farLayer = new Sprite();
				SoundBank.farLayer.load(Lib_GetData(3, false), 0);
				Lib_Close();
			}
			SoundBank.farLayer.draw(SoundBank.g, 0, 104, 102, 0, 0, 0);
			return;
		}
		if (SoundBank.nIntroStep == 2)
		{
			SoundBank.textFont.drawTextBox(SoundBank.g, getString(0, 0), 104, 102, 198, 3);
		}
	}

	private static void pushMenu()
	{
		// Saves the current state, menu and selection on the stacks, then resets the selection to
		// the first item. States 6 and 17 also redraw their background.
		SoundBank.nStackTop++;
		SoundBank.stateStack[SoundBank.nStackTop] = SoundBank.gameState;
		SoundBank.menuStack[SoundBank.nStackTop] = SoundBank.nMenuId;
		SoundBank.selStack[SoundBank.nStackTop] = SoundBank.nMenuSel;
		SoundBank.nMenuSel = 1;
		SoundBank.nMenuFrame = 0;
		if (SoundBank.gameState == 6 || SoundBank.gameState == 17)
		{
			redrawBackground();
		}
	}

	private static void popMenu()
	{
		SoundBank.gameState = SoundBank.stateStack[SoundBank.nStackTop];
		// loadMap is run again, so the restored selection is still moved past items that became
		// hidden or disabled while the menu was covered.
		loadMap(SoundBank.menuStack[SoundBank.nStackTop], SoundBank.selStack[SoundBank.nStackTop]);
		SoundBank.nStackTop--;
		SoundBank.nMenuFrame = 0;
		if (SoundBank.gameState == 6)
		{
			redrawBackground();
		}
	}

	private static void openMenu(final int nMenu)
	{
		pushMenu();
		loadMap(nMenu, 1);
		// Set to -1 on every newly opened menu.
		SoundBank.nMenuScroll = -1;
	}

	private static void loadMap(final int nMenu, final int nSel)
	{
		SoundBank.nMenuId = nMenu;
		SoundBank.nMenuSel = nSel;
		SoundBank.menuItems = SoundBank.menus[nMenu];
		SoundBank.nMenuCount = 0;
		SoundBank.nMenuEnabled = 0;
		// 0x20000 marks a hidden item, 0x10000 a disabled one
		for (int i = 1; i <= SoundBank.menuItems.length - 3; ++i)
		{
			if ((SoundBank.menuItems[i] & 0x20000) == 0)
			{
				SoundBank.nMenuCount++;
				if ((SoundBank.menuItems[i] & 0x10000) == 0)
				{
					SoundBank.nMenuEnabled++;
				}
			}
		}
		// The skip loop runs only if some item is enabled; with none it would never stop. Starting
		// at selection 1 with item 1 disabled and item 2 plain, the selection ends on 2.
		if (SoundBank.nMenuEnabled > 0)
		{
			while ((SoundBank.menuItems[SoundBank.nMenuSel] & 0x30000) != 0)
			{
				SoundBank.nMenuSel++;
				if (SoundBank.nMenuSel > SoundBank.menuItems.length - 3)
				{
					SoundBank.nMenuSel = 1;
				}
			}
		}
	}

	private static String getMenuItemText(final int nItem)
	{
		// On/off items show string nItem when the flag is set and nItem+1 when it is not. Items 19
		// and 23 shift by nOptionIndex.
		if (nItem == 13)
		{
			return getString(1, SoundBank.bCanContinue ? nItem : nItem + 1);
		}
		if (nItem == 15)
		{
			return getString(1, SoundBank.bVibration ? nItem : nItem + 1);
		}
		if (nItem == 17)
		{
			return getString(1, SoundBank.bBacklight ? nItem : nItem + 1);
		}
		if (nItem == 23)
		{
			return getString(1, nItem + SoundBank.nOptionIndex);
		}
		if (nItem == 19)
		{
			return getString(1, nItem + SoundBank.nOptionIndex);
		}
		return getString(1, nItem);
	}

	private static void drawGradientLine(final Graphics graphics, final int y)
	{
		// Sixteen lines are drawn over each other on the same row, each narrower and lighter than
		// the last. i=0 spans all 208 pixels at shade 15, and i=8 spans 104 pixels at shade 143,
		// so the row is brightest in the centre and darkest at the ends.
		for (int i = 0; i < 16; ++i)
		{
			final int shade = 15 + (i << 4);
			graphics.setColor(shade, shade, shade);
			final int halfWidth = 104 - (i * 104 >> 4);
			graphics.drawLine(104 - halfWidth, y, 104 + halfWidth - 1, y);
		}
	}
}
