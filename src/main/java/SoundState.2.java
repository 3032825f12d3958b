/*
 * Runs a full-screen game canvas whose state lives entirely in static fields, so methods pass data
 * through shared fields rather than parameters. Packed resource libraries are opened with openLib,
 * read block by block with readLibBlock and released with closeLib, and each library's offsets and
 * blocks stay cached by index after its first open. Sound data is read once from library "/s" into
 * byte streams, and playSound picks one by priority and hands it to a new MIDI Player. startGame
 * drives startup by loading first assets, stepping through logo, loading and credits screens via
 * screenId, reading game data and then opening level 6. Menu navigation wraps loadLevel with
 * pushState and popState, which save and restore screen, level and cursor on parallel stacks.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class SoundState
   extends Canvas implements Runnable {
  /**
   * Seeded from the low 32 bits of the clock, so each run starts a different sequence; nextRandom
   * overwrites it on every call.
   */
  public static int randomSeed = (int) System.currentTimeMillis();

  public static boolean debugFlag = false;

  /** <p>Holds the version read from the application properties.</p> */
  public static String version = "x.x.x";

  // Application property holding the version:
  public static String versionKey = "MIDlet-Version";

  public static int bannerIndex;

  public static boolean hasSaveData;

  /** <p>The current screen to be displayed.</p> */
  public static int screenId;

  public static int frameCount2;

  public static String[] menuTexts;
  public static int stepCounter = 0;
  public static int holdTicks = 0;
  public static int tickCount = 0;
  public static int idleTicks = 0;
  public static int keyState;

  // Sprites:
  public static Sprite smallFont;
  public static Sprite menuFont;
  public static Sprite textFont;
  public static Sprite counterSprite;
  public static Sprite splashSprite;
  public static Sprite boardSprite;
  public static Sprite backgroundSprite;

  public static int scrollX = 0;
  public static int scrollY = 0;
  public static int scrollStep;
  public static int[] frameTimes;
  public static Sprite[] buttonSprites;

  public static Sprite2 firstObject;
  public static Sprite2 secondObject;
  public static Sprite2 thirdObject;
  public static Sprite2 fourthObject;
  public static Sprite2 fifthObject;
  public static Sprite2 sixthObject;
  public static Sprite2 seventhObject;
  public static Sprite2 eighthObject;
  public static Sprite2 ninthObject;
  public static Sprite2 tenthObject;

  public static int pendingAction2;

  // Item lists of every level:
  public static int[][] levelItems;


  //////////////////////////////////////////////////////////////////////////////
  // State machine:                                                           //
  //////////////////////////////////////////////////////////////////////////////

  private static boolean menuInitialized;
  private static boolean isIntroDrawn;

  // Graphics of the screen:
  public static Graphics screenGraphics;

  // Loading progress counter:
  public static int focusRow;

  // Returning screens and levels stack to go backwards:
  public static int[] screenStack;
  public static int[] gridStack;
  public static int[] cursorStack;

  // Stack top pointer:
  public static int pendingTicks;

  // The current level within current screen:
  public static int levelId;

  // The current selected item within current level:
  public static int selectedIndex;

  // The items of the current level:
  public static int[] commandQueue;

  // Number of entries in the current level:
  public static int cellCount;

  // Number of entries in the current level that can be selected:
  public static int blankCount;

  // Current presentation logo:
  public static int creditsPageIndex;

  public static int maxLevel;
  public static int dropIndex;
  public static int comboCount;
  public static int cursorIndex;
  public static int lastIndex;
  public static int charIndex;
  public static int charCode;

  // Game data buffers:
  public static int[] slotA;
  public static int[] slotB;
  public static int[] slotC;
  public static int[] slotD;
  public static int[] levelIds;
  public static int[] scores;
  public static byte[] frameIndices;
  public static int[] durations;
  public static byte[] extraSaveData;
  public static byte[] bonusFlags;
  public static byte[] basePoints;
  public static byte[] bonusPoints;
  public static byte[] hintStates;
  public static byte[] mapRowsE;
  public static byte comboByte;
  public static byte[] codeTable;
  public static byte stage;
  public static int coins;
  public static int animStep;
  public static byte[] inputBuffer;

  public static int[] charTable;

  public static int animOffset2;
  public static int charPos;

  // Current text:
  public static String currentText;

  // Data blocks read at initGameData():
  public static byte[][] dataBlocks;

  // Background image:
  public static Image backgroundImage;

  // Graphics to draw in the background image:
  public static Graphics bufferGraphics;

  // Pressed keys:
  public static int keyPressed;


  /**
   * <p>Random number generator linear pseudo LCG (16 bit only).</p>
   *
   * @return  The next random number.
   */
  public static int nextRandom() {
    // Prepare next version (32 bit):
    randomSeed = (int) ( 1664525L * randomSeed + 1013904223L );
    // Only the top 16 bits are returned, so results lie in 0..65535. For example, seed 0 becomes
    // 1013904223, which shifted right by 16 gives 15470.
    return randomSeed >>> 16;
  }


  //////////////////////////////////////////////////////////////////////////////
  // Helper methods:                                                          //
  //////////////////////////////////////////////////////////////////////////////

  public static int abs(int a) {
    // Zero returns zero. Integer.MIN_VALUE has no positive counterpart, so negating it returns the
    // same negative value.
    return (a > 0) ? a : -a;
  }


  ////////////////////////////////////////////////
  // The Lib library system:                    //
  ////////////////////////////////////////////////

  // The current lib name:
  public static String currentLib;

  // The number of blocks in current Lib:
  public static int libEntryCount;

  // Next block to be read from the Lib stream:
  public static int cacheIndex;

  // Block offsets read from Lib:
  public static int[] highScores;

  // Blocks read from Lib file:
  public static byte[][] libBlocks;


  public static int libIndex;           ///< Current Lib index.
  public static int[] libSizes;         ///< Number of offsets per Lib.
  /**
   * Both caches are indexed by the value from libIndexOf, which reaches 0x1B, so they need at
   * least 28 slots. closeLib never clears them, so a reopened library is served from memory
   * without touching its stream.
   */
  public static int[][] libOffsetCache; ///< Caches each Lib block index.
  public static byte[][][] libCache;    ///< Caches each Lib block separately.
  public static InputStream libStream;  ///< InputStream to read only current Lib file.


  /**
   * Library layout read here: a 16-bit little-endian entry count, then that many 32-bit
   * little-endian offsets, then the block bytes in order. Block i spans offset[i] to offset[i+1],
   * so the last offset only marks the end and a library with n entries holds n-1 blocks. With
   * offsets {0, 10, 10, 25}, block 0 has 10 bytes, block 1 is empty and left null, and block 2 has
   * 15 bytes.
   */
  private static void openLib(String libName, boolean mustLoad) {
    // Closing first drops the previous library's offsets and blocks, so only one library is
    // current at a time.
    closeLib();
    int i, j, size;
    currentLib = libName;
    System.out.println("============================================Lib_Open(" + libName + ")");
    libIndex = libIndexOf(currentLib);
    // An unknown name leaves currentLib set but libEntryCount at 0 (from closeLib), so later
    // readLibBlock calls return null.
    if (libIndex == -1) return;
    if (libCache[libIndex] == null) {
      try {
        // Loads through String's class, which resolves absolute names beginning with "/" from the
        // application's root. A missing resource makes the following read throw, and the catch
        // below only prints it.
        libStream = "".getClass().getResourceAsStream(libName);
        libEntryCount = libStream.read() & 0xFF;
        libEntryCount += (libStream.read() & 0xFF) << 8;
        libSizes[libIndex] = libEntryCount;
        // Init offset entries:
        highScores = new int[libEntryCount];
        libOffsetCache[libIndex] = new int[libEntryCount];
        // Read offset entries:
        for (i = 0; i < libEntryCount; i++) {
          // Read 32 bit integer:
          highScores[i]  = libStream.read() & 0xFF;            // LSB
          highScores[i] += (libStream.read() & 0xFF) << 8;
          highScores[i] += (libStream.read() & 0xFF) << 16;
          highScores[i] += (libStream.read() & 0xFF) << 24;    // MSB
          libOffsetCache[libIndex][i] = highScores[i];
        }
        libCache[libIndex] = new byte[libEntryCount][];
        libBlocks = new byte[libEntryCount][];
        // Read blocks:
        for (i = 0; i < libEntryCount - 1; i++) {
          size = highScores[i + 1] - highScores[i];
          if (size > 0) {
            libBlocks[i] = new byte[size];
            libCache[libIndex][i] = new byte[size];
            // Fill block:
            for (j = 0; j < size; j++) {
              libBlocks[i][j] = (byte) libStream.read();
            }
            // A second copy goes into the per-library cache, so clearLibBlock can drop libBlocks
            // entries without losing the data for later opens.
            System.arraycopy(libBlocks[i], 0, libCache[libIndex][i], 0, size);
          }
        }
        libStream.close();
        libStream = null;
        Runtime.getRuntime().gc();
        // On a first open every block is loaded into libBlocks whatever mustLoad says. The flag
        // only decides whether the sequential read position is reset.
        if (!mustLoad) {
          cacheIndex = 0;
        }
      }
      catch (Exception exception) {
        System.out.println("DLMB EXCEPTION #329");
        System.out.println("Lib_Open(" + libName + ")");
        exception.printStackTrace();
      }
    }
    else {
      try {
        // Reopening a cached library rebuilds the offset table from the cache. With mustLoad it
        // also copies every block into libBlocks, which lets readLibBlock serve blocks in any
        // order.
        libEntryCount = libSizes[libIndex];
        // Init tmp buffer:
        highScores = new int[libEntryCount];
        // Retrieve offset entries from cache:
        for (i = 0; i < libEntryCount; i++) {
          highScores[i] = libOffsetCache[libIndex][i];
        }
        if (mustLoad) {
          libBlocks = new byte[libEntryCount][];
          // Read blocks:
          for (i = 0; i < libEntryCount - 1; i++) {
            size = highScores[i + 1] - highScores[i];
            if (size > 0) {
              libBlocks[i] = new byte[size];
              // Fill block from cache:
              System.arraycopy(libCache[libIndex][i], 0, libBlocks[i], 0, size);
            }
          }
        }
        else {
          // Without mustLoad, libBlocks stays null after closeLib, so readLibBlock works in
          // sequential mode starting from block 0.
          cacheIndex = 0;
        }
      }
      catch (Exception exception) {
        System.out.println("DLMB EXCEPTION #329");
        System.out.println("Read cached Lib_Open(" + libName + ")");
        exception.printStackTrace();
      }
    }
    Runtime.getRuntime().gc();
  }


  private static void closeLib() {
    if (libStream != null) {
      try {
        libStream.close();
        libStream = null;
      }
      catch (Exception exception) {
        System.out.println("Lib_Close()");
        exception.printStackTrace();
      }
    }
    currentLib = null;
    highScores = null;
    libBlocks = null;
    libEntryCount = 0;
    Runtime.getRuntime().gc();
  }


  private static void clearLibBlock(int offset) {
    // Only the libBlocks slot is dropped; the libCache copy remains. While this library stays
    // open, readLibBlock returns null for the cleared block because libBlocks is still non-null.
    if (offset < 0 || offset >= libEntryCount - 1 || libBlocks == null) {
      return;
    }
    libBlocks[offset] = null;
    Runtime.getRuntime().gc();
  }


  /**
   * When libBlocks is loaded, the returned array is the stored block itself, not a copy. Otherwise
   * blocks are served in ascending order only, and cacheIndex marks the next readable block. The
   * cache flag is used only in the error messages.
   */
  private static byte[] readLibBlock(int offset, boolean cache) {
    byte[] result = null;
    int i, size;

    // Not found, no lib loaded:
    if (libIndex == -1) return null;

    // Bounds check:
    if (offset < 0 || offset >= libEntryCount - 1) return null;

    // Get block size:
    size = highScores[offset + 1] - highScores[offset];
    // Empty blocks always come back as null, so callers must accept null for any block.
    if (size == 0) return null;

    if (libBlocks != null) {
      result = libBlocks[offset];
    }
    else {
      if (libCache[libIndex][offset] == null) {
        try {
          // Not available and not cached (we're asking for something read before):
          if (offset < cacheIndex) return null;

          // Skip all bytes that are before offset:
          size = highScores[offset] - highScores[cacheIndex];
          if (size > 0) {
            // After openLib the stream is always closed and set to null, so any read here that
            // needs to skip bytes returns null.
            if (libStream == null) return null;
            libStream.skip(size);
          }
          // Read required block:
          size = highScores[offset + 1] - highScores[offset];
          result = new byte[size];
          libCache[libIndex][offset] = new byte[size];
          // Fill block:
          for (i = 0; i < size; i++) {
            result[i] = (byte) libStream.read();
          }
          System.arraycopy(result, 0, libCache[libIndex][offset], 0, size); // Cache block
          cacheIndex = offset + 1;
        }
        catch (Exception exception) {
          System.out.println("Lib[" + currentLib + "]->GetData(" + offset + ", " + cache + ")");
          exception.printStackTrace();
        }
      }
      else // Cached, read from cache:
      {
        try {
          // Block before the read position:
          if (offset < cacheIndex) return null;
          // Get data from cache:
          result = new byte[size];
          // A fresh copy is returned here, unlike the libBlocks path, so callers cannot change the
          // cached bytes.
          System.arraycopy(libCache[libIndex][offset], 0, result, 0, size); // Read block from cache
          cacheIndex = offset + 1;
        }
        catch (Exception exception) {
          System.out.println("Lib[" + currentLib + "]->GetData(" + offset + ", " + cache + ")");
          exception.printStackTrace();
        }
      }
      Runtime.getRuntime().gc();
    }
    return result;
  }


  /**
   * <p>Determine current library index.</p>
   *
   * @param  lib The current lib name.
   * @return The lib index whose value to be used at <code>libIndex</code>.
   */
  private static int libIndexOf(String lib) {
    // Names up to "/s7" are compared by reference, so they match only when the caller passes the
    // same String instance, such as the same literal. Names from "/t0" on are compared by content.
    // The returned indexes do not follow the order of the checks.
    if (lib == "/d1") {
      return 0x00;
    }
    if (lib == "/d2") {
      return 0x01;
    }
    if (lib == "/l0a") {
      return 0x02;
    }
    if (lib == "/l0a1") {
      return 0x16;
    }
    if (lib == "/l0a2") {
      return 0x17;
    }
    if (lib == "/l0b") {
      return 0x03;
    }
    if (lib == "/l0c") {
      return 0x04;
    }
    if (lib == "/s") {
      return 0x05;
    }
    if (lib == "/s1") {
      return 0x06;
    }
    if (lib == "/s2") {
      return 0x07;
    }
    if (lib == "/s3") {
      return 0x08;
    }
    if (lib == "/s4") {
      return 0x09;
    }
    if (lib == "/s5") {
      return 0x0A;
    }
    if (lib == "/s6") {
      return 0x0B;
    }
    if (lib == "/s6a") {
      return 0x18;
    }
    if (lib == "/s6b") {
      return 0x19;
    }
    if (lib == "/s6c") {
      return 0x1A;
    }
    if (lib == "/s6d") {
      return 0x1B;
    }
    if (lib == "/s7") {
      return 0x0C;
    }
    if (lib.compareTo("/t0") == 0) {
      return 0x0D;
    }
    if (lib.compareTo("/t1") == 0) {
      return 0x0E;
    }
    if (lib.compareTo("/t2") == 0) {
      return 0x0F;
    }
    if (lib.compareTo("/t3") == 0) {
      return 0x10;
    }
    if (lib.compareTo("/t4") == 0) {
      return 0x11;
    }
    if (lib.compareTo("/t5") == 0) {
      return 0x12;
    }
    if (lib.compareTo("/t6") == 0) {
      return 0x13;
    }
    if (lib.compareTo("/t7") == 0) {
      return 0x14;
    }
    if (lib.compareTo("/t8") == 0) {
      return 0x15;
    }
    return -1;
  }


  ////////////////////////////////////////////////
  // MIDI control:                              //
  ////////////////////////////////////////////////

  // Index of current playing midi:
  public static int currentSoundId;

  // Index of last playing midi:
  public static int lastSoundId;

  // Tells whether sounds are enabled:
  public static boolean autoRepeat;

  private static int getCurrentSoundId() {
    return currentSoundId;
  }


  private static int getLastSoundId() {
    return lastSoundId;
  }

  ////////////////////////////////////////////////
  // MIDI build:                                //
  ////////////////////////////////////////////////

  // Stores all created InputStreams for MIDI sounds:
  public static ByteArrayInputStream[] soundData;

  // Stores current created Player:
  public static Player player;


  /**
   * Assumes loadSounds has already allocated all 42 slots. Only the reference to player is dropped
   * here; it is not stopped or closed.
   */
  private static void releaseSounds() {
    for (int i = 0; i < 42; i++) {
      soundData[i] = null;
    }
    player = null;
    Runtime.getRuntime().gc();
  }


  /**
   * With song set, only block 0 is loaded into slot 0. Otherwise slot 1 or 2 is filled depending
   * on Sprite2.isMidiEnabled(), followed by slots 4 to 41; slot 3 is never filled here. The
   * ascending block order matters because a cached reopen without mustLoad serves blocks
   * sequentially.
   */
  private static void loadSounds(boolean song) {
    soundData = new ByteArrayInputStream[42];
    openLib("/s", false);
    if (song) {
      soundData[0] = new ByteArrayInputStream(readLibBlock(0, false));
    }
    else {
      int phaseMode2 = Sprite2.isMidiEnabled() ? 1 : 2;
      soundData[phaseMode2] = new ByteArrayInputStream(readLibBlock(phaseMode2, false));
      // Load the remaining sound blocks:
      byte[] tmp;
      for (int i = 4; i < 42; i++) {
        // Empty blocks come back null and leave their slot null, which makes playSound ignore
        // those sound ids.
        if ((tmp = readLibBlock(i, false)) != null) {
          soundData[i] = new ByteArrayInputStream(tmp);
        }
      }
    }
    closeLib();
  }


  /**
   * Reports true only while the Player is in the STARTED state; a missing player or a state query
   * that throws counts as not playing.
   */
  private static boolean isSoundPlaying() {
    if (player != null) {
      try {
        if (player.getState() != Player.STARTED) {
          return false;
        }
        return true;
      }
      catch (Exception exception) {
        System.out.println("IsSoundPlaying()");
        exception.printStackTrace();
        return false;
      }
    }
    return false;
  }


  /**
   * A lower lookupTable value means higher priority. The new sound plays only if its level is not
   * above the level of the sound already playing. Looping sounds 1 and 2 are never cut off while
   * they play. Muting is done by clearing autoRepeat.
   */
  public static void playSound(int sfx) {
    // Ignore new sound when muted or out of range:
    if (autoRepeat == false || sfx < 0) return;


    // Out of range, ignore:
    if (sfx >= 42) {
      return;
    }

    int desiredLevel = 0;   // Level required by new sfx.
    // 666 is the sentinel for "nothing is playing". The sound-8 rule and the priority check both
    // rely on this value staying unchanged.
    int currentLevel = 666; // Level required by playing song.
    int index;

    desiredLevel = SoundPlayerThread.lookupTable[sfx];

    // Get sound level of current playing sound (if any):
    if ((index = getCurrentSoundId()) >= 0) {
      if (player != null) {
        if (player.getState() == Player.STARTED) {
          currentLevel = SoundPlayerThread.lookupTable[index];
        }
      }
    }

    // Every sixth request of sound 8 during playback gets top priority:
    if (sfx == 8 && currentLevel != 666) {
      // The counter only advances while something plays. From 5 it moves to 6, the request gets
      // level 0 so it always passes the check below, and the counter returns to 0.
      if (SoundPlayerThread.uniteTable < 6) {
        SoundPlayerThread.uniteTable++;
      }
      if (SoundPlayerThread.uniteTable == 6) {
        desiredLevel = 0;
        SoundPlayerThread.uniteTable = 0;
      }
    }

    // Do not play new song if its level is below playing song level:
    if (desiredLevel > currentLevel) {
      return;
    }

    // Do not interrupt a looping song that still plays:
    if (player != null) {
      // Uses lastSoundId because stopSound clears currentSoundId, and the player != null guard
      // ensures the check covers a live player.
      if (getLastSoundId() == 1 || getLastSoundId() == 2) {
        if (player.getState() == Player.STARTED) {
          return;
        }
      }
    }

    // Some sounds share the data of others:
    switch (sfx) {
      case 9:
        sfx = 17;
        break;
      case 10:
        sfx = 18;
        break;
    }

    // No data for this sound:
    if (soundData[sfx] == null) {
      return;
    }

    try {
      // Replaying the sound already loaded rewinds the existing Player instead of building a new
      // one.
      if (sfx == currentSoundId && player != null) {
        player.stop();
        player.setMediaTime(0);
        player.start();
      }
      else {
        stopSound();
        // Reset sound buffer:
        soundData[sfx].reset();
        // Create a new MIDI player:
        player = Manager.createPlayer(soundData[sfx], "audio/midi");
        // Assign song as loop or static:
        if (sfx == 1 || sfx == 2) {
          // A loop count of -1 makes the Player repeat indefinitely, which is what the
          // looping-song guard above depends on.
          player.setLoopCount( -1);
        }
        player.start();

        // Save last played sound:
        currentSoundId = sfx;
        lastSoundId = sfx;
      }
    }
    catch (Exception exception) {
      // On failure currentSoundId is cleared so the next request builds a new player. lastSoundId
      // keeps its old value.
      currentSoundId = -1;
      System.out.println("PlaySound(" + sfx + ")");
      exception.printStackTrace();
    }
  }


  private static void stopSound() {
    // Cleared even when no player exists, so the replay shortcut in playSound cannot match a stale
    // id.
    currentSoundId = -1;
    if (player != null) {
      try {
        player.stop();
        player.deallocate(); // Release internal sound buffers and other system resources.
        player.close();
        player = null;
        Runtime.getRuntime().gc();
      }
      catch (Exception exception) {
        System.out.println("StopSound-3()");
        exception.printStackTrace();
      }
    }
  }


  /**
   * Every block is read with "/d1" opened using mustLoad, which allows the out-of-order requests
   * below (0, 1, 4, 6, 7, 5, 8, 9). Failures are only printed, so fields set before the failure
   * stay set and the rest keep their old values.
   */
  private static void loadFirstAssets() {
    try {
      // Release previous image data:
      Sprite2.arrowSpriteC = null;
      Sprite.flags[0] = 0;
      Runtime.getRuntime().gc();


      // Make a background image buffer:
      backgroundImage = Image.createImage(192, 204);
      bufferGraphics = backgroundImage.getGraphics();

      openLib("/d1", true);

      Sprite.sharedData = readLibBlock(0, false);

      // Create the first logo:
      smallFont = new Sprite();
      smallFont.load(readLibBlock(1, false), 0);
      smallFont.setBounds(0, 0, -1, -1);
      smallFont.finish();

      // Create and draw the splash image:
      splashSprite = new Sprite();
      splashSprite.load(readLibBlock(4, false), 0);
      // The splash is drawn once into the background buffer and then discarded. Only its pixels
      // remain in backgroundImage.
      splashSprite.draw(bufferGraphics, 0, 88, 102, 0, 0, 3);
      splashSprite.finish();
      splashSprite = null;


      // Create the font:
      textFont = new Sprite();
      textFont.load(readLibBlock(6, false), 0);
      textFont.reset();
      textFont.setBounds(0, 0, -1, -1);
      textFont.mode = 0;
      textFont.finish();

      counterSprite = new Sprite();
      counterSprite.load(readLibBlock(7, false), 0);
      counterSprite.frameDelay = 10;

      // Loading bar sprite:
      menuFont = new Sprite();
      menuFont.load(readLibBlock(5, false), 0);
      // Load loading strings:
      loadStrings(0, readLibBlock(8, false), readLibBlock(9, false));
      closeLib();
    }
    catch (Exception exception) {
      System.out.println("init_first");
      exception.printStackTrace();
    }
  }

  /**
   * Startup runs in a fixed order: the first logo on screen 1, the loading screen on screen 2
   * while "/d2" strings load, three credits pages, game data on screen 4, then the menu on screen
   * 6.
   */
  private void startGame() {

    // Set full-screen mode:
    this.setFullScreenMode(true);

    // Read first assets:
    loadFirstAssets();

    screenId = 1;

    // Display first logo:
    System.currentTimeMillis();
    flushFrame();
    stepFrames(40, 100);
    // Clearing smallFont here and after each credits page makes drawPhase load the next logo block
    // (2, then 3) the first time it draws.
    smallFont = null;
    Runtime.getRuntime().gc();

    ///////////////////////////////////////////////////////////////////////////
    // Display loading:                                                      //
    ///////////////////////////////////////////////////////////////////////////
    screenId = 2;


    // Read more data:
    openLib("/d2", true);
    loadStrings(1, readLibBlock(1, false), readLibBlock(2, false));
    clearLibBlock(1);
    clearLibBlock(2);

    // Read more data:
    advanceIntro();
    loadStrings(2, readLibBlock(3, false), readLibBlock(4, false));
    clearLibBlock(3);
    clearLibBlock(4);
    closeLib();
    creditsPageIndex = 0;

    //////////////////////////////////////////////////////////////////////////
    // Display presentation logos:                                         //
    //////////////////////////////////////////////////////////////////////////
    System.currentTimeMillis();
    flushFrame();
    stepFrames(12, 100);
    smallFont = null;
    creditsPageIndex++;

    System.currentTimeMillis();
    flushFrame();
    stepFrames(12, 100);
    smallFont = null;
    creditsPageIndex++;

    System.currentTimeMillis();
    flushFrame();
    stepFrames(12, 100);

    Runtime.getRuntime().gc();
    System.currentTimeMillis();

    screenId = 4;
    initGameData();

    //////////////////////////////////////////////////////////////////////////
    // Start!!                                                             //
    //////////////////////////////////////////////////////////////////////////
    screenId = 6;
    // Level 6 opens with item 1 selected when sound was enabled and item 2 otherwise. Sound stays
    // muted until it is changed.
    int restore = autoRepeat ? 1 : 2;
    autoRepeat = false;
    loadLevel(6, restore);
    setInputLock(2);

  }


  private void initGameData() {

    // Buffers are zeroed before syncRecordStore(false), so any fields that call leaves untouched
    // start from zero.
    clearBuffers();

    syncRecordStore(false);

    version = ((MIDlet) GloftMYFI.instance).getAppProperty(versionKey);
    focusRow = 0;
    // Read additional data:
    openLib("/d2", true);
    advanceIntro();

    // Reads blocks 5 to 14 of "/d2" into the first ten slots, so dataBlocks must already hold at
    // least ten entries. Empty blocks are stored as null.
    for (int i = 0; i < 10; i++) {
      dataBlocks[i] = readLibBlock(5 + i, false);
    }

    advanceIntro();

    // Loading status texts:
    menuTexts = new String[5];
    // Entries 0 to 3 add one dot each, for a growing "loading" indicator; entry 4 comes from
    // string table 2.
    menuTexts[0] = "";
    menuTexts[1] = ".";
    menuTexts[2] = "..";
    menuTexts[3] = "...";
    menuTexts[4] = getString(2, 214);

    advanceIntro();

    closeLib();
    advanceIntro();
    advanceIntro();

    System.currentTimeMillis();
    Runtime.getRuntime().gc();
    stepFrames(4, 100);
  }


  /**
   * <p>Advances the loading progress and shows the next frame.</p>
   */
  private void advanceIntro() {
    // A negative focusRow turns progress updates off entirely.
    if (focusRow >= 0) {
      focusRow++;
      flushFrame();
    }
  }


  private static void renderFrame(boolean overlay, int index) {

    // When the menu is initialized, the early loading frames clear the background buffer to black
    // before blitting it. Anchor 20 is TOP|LEFT, so the image is placed at the clip origin.
    if (overlay && menuInitialized) {
      bufferGraphics.setClip(0, 0, 176, 204);
      bufferGraphics.clipRect(0, 0, 176, 204);
      bufferGraphics.setColor(0x000000);
      bufferGraphics.fillRect(0, 0, 176, 204);

      screenGraphics.setClip(0, 0, 176, 204);
      screenGraphics.clipRect(0, 0, 176, 204);
      screenGraphics.drawImage(backgroundImage, 0, 0, 20);

    }
    else {
      screenGraphics.setClip(0, 0, 176, 204);
      screenGraphics.clipRect(0, 0, 176, 204);
      screenGraphics.drawImage(backgroundImage, 0, 0, 20);
    }
    drawMenuTitle(index);


  }


  private static void drawTick() {
    drawIntroFrame();
  }


  private static void drawIntroFrame() {
    if (focusRow <= 1) {
      renderFrame(true, focusRow);
    }
    else {
      renderFrame(false, focusRow);
    }

    // Loading bar frame:
    int num = 10;
    // The bar frame scales progress from 0..20 down to 0..10 and stays at 10 beyond that. For
    // example, focusRow 7 gives 70/20 = 3.
    if (focusRow <= 20) {
      num = (10 * focusRow) / 20;
    }
    menuFont.draw(screenGraphics, num, 88, 185, 0, 0, 0);
  }


  private static void handleExit() {

    stepCounter++;


    screenGraphics.setClip(0, 0, 176, 204);
    screenGraphics.clipRect(0, 0, 176, 204);
    screenGraphics.drawImage(backgroundImage, 0, 0, 20);

    // Paint bottom text area:
    screenGraphics.setColor(0x000000);
    // The height runs past the bottom of the screen, but the clip set above keeps the fill inside
    // 176 by 204.
    screenGraphics.fillRect(0, 173, 176, 204);

    // Draw text:
    textFont.draw(screenGraphics, getString(1, 89), 176 / 2, 198, 3);

    // Only the key bits in 0x4020 leave this screen. The switch to screen 29 draws board frames
    // into the buffer, releases button and background sprites, and stops the MIDI player before
    // setting the input lock.
    if ( (keyPressed & 0x4020) != 0) {
      screenId = 29;
      drawScreenFrame(96, 99);

      // Draw Text:
      boardSprite.draw(bufferGraphics, 2, 176 / 2, 80, 0, 0, 0);
      boardSprite.draw(bufferGraphics, 3, 176 / 2, 163, 0, 0, 0);
      if (buttonSprites != null) {
        for (int i = 0; i < buttonSprites.length; i++) {
          buttonSprites[i] = null;
        }
      }
      buttonSprites = null;
      backgroundSprite = null;

      animOffset2 = 0;

      isIntroDrawn = false;

      splitTextIntoLines(3, 0, 147, 100);

      Thread.yield();

      // Stops current MIDI:
      stopSound();
      setInputLock(5);
      Runtime.getRuntime().gc();

    }
  }


  private static void resetWord() {
    // Restores the cursor and character from charIndex and charCode and starts with empty text, so
    // charPos is 0.
    cursorIndex = charIndex;
    lastIndex = charCode;
    currentText = "";
    charPos = currentText.length();

    screenId = 15;
    drawScreenFrame(99, 99);

    stepCounter = 0;
  }


  /**
   * Clears only extraSaveData along with the progress counters, unlike resetStageFull, which
   * clears every buffer. Both then persist the result through syncRecordStore(true).
   */
  private static void resetStage() {

    Sprite2.stateCode = 0;

    maxLevel = 1;
    dropIndex = 1;

    cursorIndex = 0;
    lastIndex = charTable[cursorIndex];
    comboCount = 0;

    for (int i = 0; i < extraSaveData.length; i++) {
      extraSaveData[i] = 0;
    }

    syncRecordStore(true);
  }


  private static void resetStageFull() {

    Sprite2.stateCode = 0;

    maxLevel = 1;
    dropIndex = 1;

    cursorIndex = 0;
    lastIndex = charTable[cursorIndex];
    comboCount = 0;

    // Reset all buffers:
    clearBuffers();

    syncRecordStore(true);
  }


  private static void clearBuffers() {
    // Only the first 9 entries of each fixed buffer are cleared, so these arrays must hold at
    // least 9 elements.
    for (int phaseMode2 = 0; phaseMode2 < 9; phaseMode2++) {
      slotA[phaseMode2] = 0;
    }

    for (int phaseMode2 = 0; phaseMode2 < 9; phaseMode2++) {
      slotB[phaseMode2] = 0;
    }

    for (int phaseMode2 = 0; phaseMode2 < 9; phaseMode2++) {
      slotC[phaseMode2] = 0;
    }

    for (int phaseMode2 = 0; phaseMode2 < 9; phaseMode2++) {
      slotD[phaseMode2] = 0;
    }

    for (int phaseMode2 = 0; phaseMode2 < 9; phaseMode2++) {
      levelIds[phaseMode2] = 0;
    }

    for (int phaseMode2 = 0; phaseMode2 < 9; phaseMode2++) {
      scores[phaseMode2] = 0;
    }

    for (int phaseMode2 = 0; phaseMode2 < 9; phaseMode2++) {
      frameIndices[phaseMode2] = 0;
    }

    for (int phaseMode2 = 0; phaseMode2 < 9; phaseMode2++) {
      durations[phaseMode2] = 0;
    }

    for (int i = 0; i < extraSaveData.length; i++) {
      extraSaveData[i] = 0;
    }

    for (int i = 0; i < bonusFlags.length; i++) {
      bonusFlags[i] = 0;
    }

    for (int i = 0; i < basePoints.length; i++) {
      basePoints[i] = 0;
    }

    for (int i = 0; i < bonusPoints.length; i++) {
      bonusPoints[i] = 0;
    }

    for (int i = 0; i < hintStates.length; i++) {
      hintStates[i] = 0;
    }

    for (int i = 0; i < mapRowsE.length; i++) {
      mapRowsE[i] = 0;
    }
    comboByte = 0;

    for (int i = 0; i < codeTable.length; i++) {
      codeTable[i] = 0;
    }

    stage = 0;

    coins = 0;
    animStep = 0;

    // A new 11-byte array replaces the old one, so other holders of the previous array keep its
    // contents.
    inputBuffer = new byte[11];
    // Clear input buffer:
    for (int i = 0; i < inputBuffer.length; i++) {
      inputBuffer[i] = 0;
    }
  }


  /**
   * <p>Draws the first logo on a white background.</p>
   */
  private static void drawTitle() {
    // Images not ready yet, ignore paint event:
    if (smallFont == null) {
      // A paint can arrive before loadFirstAssets has created the logo, so it is skipped until
      // then.
      return;
    }
    // Draw background:
    screenGraphics.setColor(0x00FFFFFF);
    screenGraphics.fillRect(0, 0, 176, 204);
    smallFont.draw(screenGraphics, 0, 88, 102, 0, 0, 0);
  }


  private static void drawPhase() {
    // Draw background:
    screenGraphics.setColor(0x00FFFFFF);
    screenGraphics.fillRect(0, 0, 176, 204);
    // Read and draw current logo image in use:
    if (creditsPageIndex == 0) {
      if (smallFont == null) {
        openLib("/d1", true);
        smallFont = new Sprite();
        smallFont.load(readLibBlock(2, false), 0);
        closeLib();
      }
      smallFont.draw(screenGraphics, 0, 88, 102, 0, 0, 0);
    }
    else if (creditsPageIndex == 1) {
      if (smallFont == null) {
        openLib("/d1", true);
        smallFont = new Sprite();
        smallFont.load(readLibBlock(3, false), 0);
        closeLib();
      }
      smallFont.draw(screenGraphics, 0, 88, 102, 0, 0, 0);
    }
    else if (creditsPageIndex == 2) {
      // Draw text string:
      textFont.draw(screenGraphics, getString(0, 0), 88, 102, 166, 3);
    }
  }


  ////////////////////////////////////////////////
  // Internal routines:                         //
  ////////////////////////////////////////////////

  private static void pushState() {
    // Save current state:
    pendingTicks++;
    // pendingTicks is incremented before writing, so slot 0 of each stack is never filled by a
    // push and the first push writes slot 1. There is no check against the stack length.
    screenStack[pendingTicks] = screenId;
    gridStack[pendingTicks] = levelId;
    cursorStack[pendingTicks] = selectedIndex;

    selectedIndex = 1;
    stepCounter = 0;

    // Re-calculate items to be drawn:
    if (screenId == 6 || screenId == 17) {
      // Menu flags are recomputed only for screens 6 and 17 here, but only for screen 6 in
      // popState.
      updateMenuFlags();
    }
  }


  private static void popState() {
    screenId = screenStack[pendingTicks];
    // The saved level is restored with its saved cursor. The top entry is removed only after
    // loadLevel has read it.
    loadLevel(gridStack[pendingTicks], cursorStack[pendingTicks]);
    pendingTicks--;
    stepCounter = 0;
    // Re-calculate items to be drawn:
    if (screenId == 6) {
      updateMenuFlags();
    }
  }


  private static void enterLevel(int level) {
    // Save current state:
    pushState();
    // Declare level as new state:
    loadLevel(level, 1);

    // Runs after loadLevel, so any pending action is cancelled for the new level.
    pendingAction2 = -1;
  }


  /**
   * The parameter shadows the field, so the field is written as SoundState.selectedIndex. Entries
   * 1 to length-3 of a level are items. Bit 0x20000 excludes an item from cellCount, and bit
   * 0x10000 keeps a counted item out of blankCount.
   */
  private static void loadLevel(int level, int selectedIndex) {
    levelId = level;
    SoundState.selectedIndex = selectedIndex;

    // Assign current level items buffer:
    commandQueue = levelItems[level];
    cellCount = 0;
    blankCount = 0;
    // Count level entries and selectable items:
    for (int i = 1; i <= commandQueue.length - 3; i++) {
      if ( (commandQueue[i] & 0x20000) == 0) {
        cellCount++;
        if ( (commandQueue[i] & 0x10000) == 0) {
          blankCount++;
        }
      }
    }

    // Search for the first selectable item:
    if (blankCount > 0) {
      while ( (commandQueue[SoundState.selectedIndex] & 0x30000) != 0) {
        SoundState.selectedIndex++;
        if (SoundState.selectedIndex > commandQueue.length - 3) {
          SoundState.selectedIndex = 1; // Rewind
        }
      }
    }
  }
}
