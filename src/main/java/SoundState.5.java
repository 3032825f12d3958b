/*
 * Runs the game's screen states on a static Canvas: the main menu, paged help, scrolling credits,
 * the in-game frame with its win and retry panel, and the level menu, plus loading and releasing
 * of sprite libraries. All screens share static state. stepCounter counts frames since a screen
 * was entered, and value 1 triggers its one-time paint. frameDrawn stops repeat paints. keyPressed
 * and heldKeys are key bitmasks. Screens draw static parts once through bufferGraphics, then copy
 * backgroundImage to screenGraphics every frame and overlay the parts that change. commandQueue
 * holds a title word at index 0, entry words after it, and two soft-key label ids at the end.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoundState extends Canvas
  implements Runnable
{
  /**
   * Appended after a credits line that reads exactly "V".
   */
  public static String version = "x.x.x";
  public static int storedValue;
  public static boolean optionFlag;
  public static int screenId;
  public static int displayValue;
  public static int previousState;
  public static String[] textEntries;
  /**
   * Reset to 1 by the help screen's paging so the next frame repaints; initCredits sets it to 0.
   */
  public static int stepCounter = 0;
  public static int holdTicks = 0;
  public static int keyHoldState = 0;
  public static int flashTicks = 0;
  public static int keyState;
  public static Sprite extraSprite;
  public static Sprite textFont;
  public static Sprite counterSprite;
  public static Sprite effectSprite;
  public static Sprite bannerSprite;
  public static Sprite[] spriteSheets;
  public static boolean[] spriteLoaded;
  public static Sprite bgSprite;
  public static Sprite spriteSheet;
  public static Sprite boardSprite;
  public static Sprite backgroundSprite;
  public static int[] valueTable;
  public static Sprite[] buttonSprites;
  public static Sprite2 bonusSprite;
  public static Sprite2 cursorSprite;
  public static Sprite2 optionsMenu;
  public static Sprite2 arrowSpriteA;
  public static Sprite2 arrowSpriteB;
  public static Sprite2 arrowSpriteC;
  public static Sprite2 headerPanel;
  public static Sprite2 footerPanel;
  public static Sprite2 panelActorThree;
  public static Sprite2 panelActorFour;
  public static Sprite2 infoMenu;
  public static Sprite2 hintPanel;
  public static Sprite2 dialogPanel;
  public static Sprite2 menuPanel;
  public static Sprite2 cursorActor;
  public static Sprite2 attackSprite;
  public static Sprite2 spareActor;
  public static Sprite2 buttonY;
  public static Sprite2 playerActor;
  public static Sprite2 targetActor;
  private static int[] stringOffsets;
  public static int battleResult;
  /**
   * Sound id to restart after a pause. updateInGame only acts on ids 1 and 2, and clears the field
   * to -1 once playback is reported or autoRepeat is off.
   */
  public static int pendingAction;
  public static int pendingAction2;
  public static int redrawFlags;
  public static boolean autoRepeat;
  public static int menuCounter;
  private static boolean menuInitialized;
  public static int frameCounter;
  public static Graphics screenGraphics;
  public static int selectedIndex;
  /**
   * Layout read by the menus: [0] title (text id in the low 16 bits), [1..length-3] entries (low
   * 16 bits text id, bit 0x20000 hides the entry), last two are soft-key label ids.
   */
  public static int[] commandQueue;
  public static int currentRow;
  public static int layoutLeft;
  public static int layoutTop;
  public static int layoutWidth;
  public static int layoutHeight;
  public static int layoutStep;
  /**
   * Once true, drawMainMenu and updateLevelMenu skip their whole paint block until the flag is
   * cleared again.
   */
  private static boolean frameDrawn;
  public static int maxPage;
  public static int creditsPageIndex;
  /**
   * Y position of each credit line in the scrolling strip, or -1 for spacer lines; entries rise in
   * order, which updateCredits relies on to stop its scan early.
   */
  public static int[] creditsLineY;
  public static int creditsTotalHeight;
  public static int creditsScrollPos;
  public static int creditsLastLine;
  public static int creditsLineCount;
  /**
   * Reused by the credits screen as scroll speed with 8 fraction bits: 512 moves 2 pixels a frame
   * and 2048 moves 8.
   */
  public static int cursorBlink;
  public static int activeUnitCount;
  public static int focusedObject;
  public static int comboCount;
  public static int attackTimer;
  public static int cooldownTimer;
  public static int levelTimer;
  public static int scoreValue;
  public static int bonusValue;
  public static int comboValue;
  public static int animOffset;
  public static byte[] inputBuffer;
  public static int animTarget2;
  public static int animTarget;
  public static int[] spriteFlags;
  public static int cameraOffsetX;
  public static int cameraOffsetY;
  public static int counterD;
  public static int hitCounter;
  public static boolean needsRedraw;
  /**
   * Frame count compared as counterL / 12 against unlockThresholds and rewardThresholds, so a
   * threshold of 5 is met at 60 frames.
   */
  public static int counterL;
  public static int actorCounter;
  public static Sprite2 hudActor;
  public static int hitValue;
  public static Sprite2 hoverObject;
  public static Sprite2 focusActor;
  public static Sprite2[] actorSlotsA;
  public static Sprite2[] actorSlotsB;
  public static Sprite2[] actorSlotsC;
  public static Sprite2[] activeUnits;
  public static int unitCount;
  public static Sprite2[] actorSlotsE;
  public static Sprite2[] actorSlotsF;
  public static Sprite2[] actorSlotsG;
  public static Sprite2[] actorSlotsH;
  public static Sprite2[] actorSlotsI;
  public static Sprite2[] actorSlotsJ;
  public static Sprite2[] actorSlotsK;
  public static Sprite2[] actorSlotsL;
  public static Sprite2[] actorSlotsM;
  public static Sprite2[] actorSlotsN;
  public static Sprite2[] actorSlotsO;
  public static Sprite2[] actorSlotsP;
  public static Sprite2[] actorSlotsQ;
  public static Sprite2[] actorSlotsR;
  public static Sprite2[] actorSlotsS;
  public static Sprite2[] actorSlotsU;
  public static Sprite2[] actorSlotsV;
  public static int bestTime;
  public static final int[] unlockThresholds;
  public static final int[] rewardThresholds;
  public static boolean inCutscene;
  public static Sprite2 messageA;
  public static Sprite2 hoverTower;
  public static Sprite2 messageD;
  /**
   * Copied to the screen by every screen state after it has been painted through bufferGraphics.
   */
  public static Image backgroundImage;
  public static Graphics bufferGraphics;
  public static int lastCameraX;
  public static int lastCameraY;
  public static int heldKeys;
  public static int keyPressed;

  /**
   * Paints the fill and two frames of spriteSheet into the off-screen buffer.
   */
  private static void drawLoadingBackground()
  {
    bufferGraphics.setColor(1856407);
    bufferGraphics.fillRect(0, 0, 176, 204);
    spriteSheet.drawFrame(bufferGraphics, 75, 88, 163, 0, 0, 0);
    spriteSheet.drawFrame(bufferGraphics, 74, 88, 80, 0, 0, 0);
  }

  /**
   * The five icon actors are rebuilt on every call at x 10000 and are only used for their sprite's
   * drawFrame, never drawn as actors.
   */
  private static void drawMainMenu()
  {
    bufferGraphics.setColor(1856407);
    bufferGraphics.fillRect(0, 0, 176, 204);

    cursorSprite = new Sprite2(10000, 0, spriteSheets[46]);
    optionsMenu = new Sprite2(10000, 0, spriteSheets[8]);
    arrowSpriteA = new Sprite2(10000, 0, backgroundSprite);
    arrowSpriteB = new Sprite2(10000, 0, spriteSheets[4]);
    arrowSpriteC = new Sprite2(10000, 0, spriteSheets[8]);

    // Everything below runs once until frameDrawn is cleared, so keys that change selectedIndex
    // must also reset that flag for the highlight to move.
    if (!frameDrawn)
    {
      // Only on the first frame is the static part put into the buffer: title, one slot frame per
      // entry (length minus 3 skips the title and the two soft-key words) and all five icons.
      if (stepCounter == 1)
      {
        bufferGraphics.setColor(1856407);
        bufferGraphics.fillRect(0, 0, 176, 204);

        spriteSheet.drawFrame(bufferGraphics, 87, 88, 80, 0, 0, 0);
        for (int idx = 1; idx <= commandQueue.length - 3; idx++)
        {
          // Slot y is 10 + idx * 33, so entry 1 sits at 43 and entry 2 at 76.
          spriteSheet.drawFrame(bufferGraphics, 89, 88, 10 + idx * 33, 0, 0, 0);
        }

        cursorSprite.sprite.drawFrame(bufferGraphics, 3, 152, 43, 0, 0, 0);
        optionsMenu.sprite.drawFrame(bufferGraphics, 0, 152, 82, 0, 0, 0);
        arrowSpriteA.sprite.drawFrame(bufferGraphics, 28, 152, 109, 0, 0, 0);
        arrowSpriteB.sprite.drawFrame(bufferGraphics, 23, 152, 142, 0, 0, 0);
        arrowSpriteC.sprite.drawFrame(bufferGraphics, 0, 152, 181, 0, 0, 0);

        drawSoftKeys(bufferGraphics, commandQueue[commandQueue.length - 2], commandQueue[commandQueue.length - 1]);
      }

      // The buffer copy erases the previous highlight before the selected row is redrawn over it.
      screenGraphics.setClip(0, 0, 176, 204);
      screenGraphics.drawImage(backgroundImage, 0, 0, 20);
      // row counts only the visible entries, index walks the whole list
      int row = 1;
      for (int index = 1; index <= commandQueue.length - 3; index++)
      {
        currentRow = row;

        // The selected entry gets a highlighted slot with frames 10 pixels above and 14 below,
        // plus its icon at a fixed y per index, whether or not it is hidden.
        if (index == selectedIndex)
        {
          spriteSheet.drawFrame(screenGraphics, 88, 88, 10 + row * 33, 0, 0, 0);
          spriteSheet.drawFrame(screenGraphics, 20, 88, 10 + row * 33 - 10, 0, 0, 0);
          spriteSheet.drawFrame(screenGraphics, 21, 88, 10 + row * 33 + 14, 0, 0, 0);


          if (selectedIndex == 1)
          {
            cursorSprite.sprite.drawFrame(screenGraphics, 3, 152, 43, 0, 0, 0);
          }
          else
          {
            if (selectedIndex == 2)
            {
              optionsMenu.sprite.drawFrame(screenGraphics, 0, 152, 82, 0, 0, 0);
            }
            else
            {
              if (selectedIndex == 3)
              {
                arrowSpriteA.sprite.drawFrame(screenGraphics, 28, 152, 109, 0, 0, 0);
              }
              else {
                if (selectedIndex == 4)
                {
                  arrowSpriteB.sprite.drawFrame(screenGraphics, 23, 152, 142, 0, 0, 0);
                }
                else
                {
                  if (selectedIndex == 5)
                  {
                    arrowSpriteC.sprite.drawFrame(screenGraphics, 0, 152, 181, 0, 0, 0);
                  }
                }
              }
            }
          }row++;
        }
        else
        {
          // Unselected entries are labelled only when bit 0x20000 is clear; hidden ones take no
          // row, so later labels move up.
          int itemInfo = commandQueue[index];
          boolean hidden = (itemInfo & 0x20000) != 0;
          if (!hidden)
          {
            int textId = itemInfo & 0xFFFF;
            textFont.drawString(screenGraphics, labelFor(textId), 23, 10 + row * 33, 6);row++;
          }
        }
      }

      frameDrawn = true;
    }
  }

  private static void showMessage()
  {
    // Shows string 206 of group 2 through setMessage.
    setMessage(getString(2, 206), -3L, 47);
  }

  /**
   * Turns the pressed key bits into a code for PurchaseStore.handleKey; the second chain runs
   * after the first and overrides it when both match.
   */
  private static void updateMessageBox()
  {
    int cursorX = 0;
    if ((keyPressed & 0x400) != 0)
      cursorX = 21;
    else
      if ((keyPressed & 0x800) != 0)
      cursorX = 32;
    if ((keyPressed & 0x1000) != 0)
      cursorX = 23;
    else
      if ((keyPressed & 0x2000) != 0)
      cursorX = 24;
    else
      if ((keyPressed & 0x8000) != 0)
      cursorX = 26;
    else
      if ((keyPressed & 0x14020) != 0)
      cursorX = 25;
    else
      if ((keyPressed & 0x10) != 0)
      cursorX = 23;
    else
      if ((keyPressed & 0x40) != 0)
      cursorX = 24;
    else
      if ((keyPressed & 0x4) != 0)
      cursorX = 21;
    else if ((keyPressed & 0x100) != 0) {
      cursorX = 32;
    }
    boolean confirmed;
    // A true return ends the store screen: the previous state is restored and loading starts if
    // something is missing.
    if (confirmed = PurchaseStore.handleKey(cursorX)){
      popState();
      beginLoadIfMissing();
    }
    // Repainted every frame even after popState, so the final store frame is still drawn.
    PurchaseStore.paint(screenGraphics);
  }

  /**
   * Runs the normal flagged load, then loads block 9 of library /s3 into sheet 50 when sheet 51 is
   * still empty.
   */
  private static void loadMenuSprites()
  {
    loadSprites();
    if (spriteSheets[51] == null)
    {
      System.out.println("SPR_MENU_BACKGROUND");
      openLib("/s3", false);
      spriteSheets[50] = new Sprite();
      spriteSheets[50].load(readLibBlock(9, false), 0);
      clearLibBlock(9);
      closeLib();
    }
  }

  /**
   * Loads every sheet whose spriteFlags entry has bit 0x200 and nulls the rest. spriteLoaded marks
   * the sheets loaded on this pass.
   */
  private static void loadSprites()
  {
    menuInitialized = true;
    int file = 0;
    // the sprites are spread over six resource libraries
    for (int i = 0; i < 70; i++)
    {
      spriteLoaded[i] = false;
      // Library bounds: /s1 holds sheets 0-8, /s2 9-40, /s3 41-51, /s4 52-57, /s5 58-62 and /s6
      // 63-69. Each switch closes the previous library first.
      if (i == 0)
      {
        openLib("/s1", false);
      }
      else if (i == 9)
      {
        closeLib();
        openLib("/s2", false);
      }
      else if (i == 41)
      {
        closeLib();
        openLib("/s3", false);
      }
      else if (i == 52)
      {
        closeLib();
        openLib("/s4", false);
      }
      else if (i == 58)
      {
        closeLib();
        openLib("/s5", false);
      }
      else if (i == 63)
      {
        closeLib();
        openLib("/s6", false);
      }if ((spriteFlags[i] & 0x200) != 0)
      {
        // Garbage is collected before each flagged sheet so the new data has room.
        System.gc();
        // Sheets already in memory are kept, except 63 and above, which are always reloaded.
        if ((spriteSheets[i] == null) || (i >= 63))
        {
          spriteLoaded[i] = true;

          int blockIndex;
          // The block index is the sheet index minus its library's first sheet; sheet 45 is block
          // 4 of /s3.
          if (i < 9)
            blockIndex = i;
          else if (i < 41)
            blockIndex = i - 9 ;
          else if (i < 52)
            blockIndex = i - 41;
          else if (i < 58)
            blockIndex = i - 52;
          else if (i < 63)
            blockIndex = i - 58;
          else {
            blockIndex = i - 63 ;
          }
          spriteSheets[i] = new Sprite();
          System.out.println(new StringBuffer().append("libraryElement=").append(blockIndex).toString());
          spriteSheets[i].load(readLibBlock(blockIndex, false), 0);
          clearLibBlock(blockIndex);
        }
      }
      else {
        // Unflagged sheets are dropped even if an earlier pass loaded them.
        spriteSheets[i] = null;
      }
    }
    // Closes /s6, which the loop leaves open after sheet 69.
    closeLib();
    System.gc();
  }
  /**
   * Of the range from (inclusive) to to (exclusive), only sheet 4 is reset, and only when it is
   * loaded: its area is set to 0, 0, -1, -1 and refreshed.
   */
  private static void resetSprites(int from, int to)
  {
    for (int i = from; i < to; i++)
      if ((i == 63) || (i == 4))
      {
        if ((spriteSheets[i] != null) && (i == 4))
        {
          spriteSheets[i].setArea(0, 0, -1, -1);
          spriteSheets[i].refresh();
        }
      }
  }
  /**
   * Items 0 and 1 are always available; item 2 only when inputBuffer[6] is 1; any other id is not.
   */
  private static boolean isItemAvailable(int itemId)
  {
    if (itemId == 0)
      return true;
    if (itemId == 1)
      return true;
    if ((itemId == 2) && (inputBuffer[6] == 1))
      return true;
    return false;
  }

  /**
   * Paged help: keys step through pages 0..maxPage with wrap-around, and each page change sets
   * stepCounter back to 1 to repaint.
   */
  private static void updateHelpScreen()
  {
    stepCounter += 1;

    textFont.reset();
    // Exit plays sound 34, restores the previous state and drops both arrow actors, so they are
    // not drawn on the next screen.
    if ((keyPressed & 0x8000) != 0)
    {
      playSound(34);
      popState();
      pendingAction2 = -1;
      cursorActor = null;
      attackSprite = null;
      return;
    }

    // Next page wraps past maxPage to 0.
    if ((keyPressed & 0x2040) != 0)
    {
      if (++creditsPageIndex > maxPage) {
        creditsPageIndex = 0;
      }
      stepCounter = 1;
    }
    else if ((keyPressed & 0x1010) != 0)
    {
      // Previous page without a negative index: with maxPage 3, page 0 becomes (0 + 3) % 4 = 3.
      creditsPageIndex += maxPage;
      creditsPageIndex %= (maxPage + 1);
      stepCounter = 1;
    }

    if (stepCounter == 1)
    {
      // Without a player actor the page is painted into the buffer once and then copied; with one,
      // the same page is drawn straight to the screen every frame below.
      if (playerActor == null)
      {
        bufferGraphics.setClip(0, 0, 176, 204);
        bufferGraphics.clipRect(0, 0, 176, 204);
        bufferGraphics.setColor(-16777216);
        bufferGraphics.fillRect(0, 0, 176, 204);
        drawDivider(bufferGraphics, 38);
        drawDivider(bufferGraphics, 183);
        textFont.drawString(bufferGraphics, getString(1, 8), 88, 28, 17);

        // Both wrap markers are reset before the block is laid out, so no wrap state is left from
        // earlier text.
        Sprite.wrapStart = -1;
        Sprite.wrapEnd = -1;
        textFont.drawTextBlock(bufferGraphics, getString(2, 220 + creditsPageIndex), 88, 102, 166, 3);

        bufferGraphics.setColor(-16777216);
        bufferGraphics.fillRect(68, 194, 41, 10);
        // Page counter is one-based: page index 2 of maxPage 4 shows "3/5".
        textFont.drawString(bufferGraphics, new StringBuffer().append("").append(creditsPageIndex + 1).append("/").append(maxPage + 1).toString(), 31, 200, 33);

        drawSoftKeys(bufferGraphics, 92, 99);
      }

      // A fresh arrow actor is made on every page change, which also restarts its animation.
      cursorActor = new Sprite2(88, 30, boardSprite);
      cursorActor.setAnimation(0);
    }

    if (playerActor != null)
    {
      screenGraphics.setColor(-16777216);
      screenGraphics.fillRect(0, 0, 176, 204);
      drawDivider(screenGraphics, 38);
      drawDivider(screenGraphics, 183);
      textFont.drawString(screenGraphics, getString(1, 8), 88, 28, 17);

      Sprite.wrapStart = -1;
      Sprite.wrapEnd = -1;
      textFont.drawTextBlock(screenGraphics, getString(2, 220 + creditsPageIndex), 88, 102, 166, 3);

      screenGraphics.setColor(-16777216);
      screenGraphics.fillRect(68, 194, 41, 10);
      textFont.drawString(screenGraphics, new StringBuffer().append("").append(creditsPageIndex + 1).append("/").append(maxPage + 1).toString(), 31, 200, 33);

      drawSoftKeys(screenGraphics, 92, 99);
    }
    else
    {
      screenGraphics.drawImage(backgroundImage, 0, 0, 20);
    }

    // Arrows are drawn only when there is more than one page.
    if (maxPage + 1 > 1)
    {
      if (cursorActor != null) {
        cursorActor.draw(screenGraphics, true);
        cursorActor.update();
      }
      if (attackSprite != null) {
        attackSprite.draw(screenGraphics, true);
        attackSprite.update();
      }
    }
  }

  /**
   * Lays out up to 108 credit lines from string ids 226 onward and resets the scroll state; the
   * strip is painted later by updateCredits.
   */
  private static void initCredits()
  {
    creditsLineY = new int[108];

    int textY = 7;
    for (int i = 0; i < 108; i++)
    {
      creditsLineY[i] = -1;
      String str = getString(2, 226 + i);
      // Empty strings add a 7-pixel gap, "*" lines add 30 and "-" lines add 2; none of these is
      // drawn. Lines "A", "", "*x", "B" put A at 7 and B at 51.
      if (str.length() == 0)
      {
        textY += 7;
      }
      else
      {
        char ch = str.charAt(0);
        if (ch == '*')
          textY += 30;
        else if (ch == '-')
          textY += 2;
        else {
          creditsLineY[i] = textY;
          textY += 7;
        }
      }
    }

    // Height is rounded down to a multiple of 16 after 100 pixels of padding: textY 500 gives 600
    // & ~15 = 592.
    creditsTotalHeight = (textY + 100 & 0xFFFFFFF0);
    creditsScrollPos = 0;
    creditsLastLine = -1;
    creditsLineCount = 0;
    // Starting speed 512 scrolls 2 pixels a frame.
    cursorBlink = 512;

    stepCounter = 0;
    // A nonzero value makes the first updateCredits frame paint the frame, dividers and soft keys.
    pendingAction2 = -1;
    screenId = 10;

    bufferGraphics.setClip(0, 0, 176, 204);
    bufferGraphics.clipRect(0, 0, 176, 204);
    bufferGraphics.setColor(-16777216);
    bufferGraphics.fillRect(0, 0, 176, 204);
  }

  /**
   * Scrolls the credits through a 180-pixel back buffer used as a ring of 15 bands, each 12 pixels
   * high. Only the band for a newly reached line is painted, and the ring is copied into the
   * 144-pixel window between the dividers.
   */
  private static void updateCredits()
  {
    stepCounter += 1;

    // Exit frees the line table and clears the buffer so the next screen starts from black.
    if ((keyPressed & 0x8000) != 0) {
      creditsLineY = null;
      playSound(34);
      popState();
      bufferGraphics.setClip(0, 0, 176, 204);
      bufferGraphics.clipRect(0, 0, 176, 204);
      bufferGraphics.setColor(0);
      bufferGraphics.fillRect(0, 0, 176, 204);

      return;
    }
    if (pendingAction2 != 0)
    {
      pendingAction2 = 0;
      screenGraphics.setClip(0, 0, 176, 204);
      screenGraphics.clipRect(0, 0, 176, 204);
      screenGraphics.setColor(-16777216);
      screenGraphics.fillRect(0, 0, 176, 204);
      drawDivider(screenGraphics, 38);
      drawDivider(screenGraphics, 183);
      drawSoftKeys(screenGraphics, 92, 99);
    }

    // the scroll speed eases toward the speed chosen by the keys
    int targetSpeed = cursorBlink;
    // Keys in 0x900 speed up and keys in 0x404 stop; with no key the current speed is kept. From
    // 512 toward 2048, the next speed is (1536 + 2048) / 4 = 896, which scrolls 3 pixels.
    if ((heldKeys & 0x900) != 0) {
      targetSpeed = 2048;
    } else if ((heldKeys & 0x404) != 0) {
      targetSpeed = 0;
    }cursorBlink = (cursorBlink * 3 + targetSpeed) / 4;
    creditsScrollPos += (cursorBlink >> 8);

    // Past the end the scroll restarts at 0, and creditsLastLine is cleared so the first line is
    // painted again.
    if (creditsScrollPos >= creditsTotalHeight)
    {
      creditsLastLine = -1;
      creditsScrollPos = 0;
    }

    int line = creditsScrollPos / 12;
    int lineOffset = creditsScrollPos % 12;
    // A new 12-pixel line moves the ring to its next band; band y is (count - 1) * 12, so count 0
    // uses the last band at 168.
    if (line != creditsLastLine)
    {
      creditsLastLine = line;
      creditsLineCount += 1;
      if (creditsLineCount == 15)
        creditsLineCount = 0;
      int bandY;
      if ((bandY = (creditsLineCount - 1) * 12) < 0) {
        bandY += 180;
      }
      bufferGraphics.setClip(0, bandY, 176, 12);
      bufferGraphics.clipRect(0, bandY, 176, 12);
      bufferGraphics.setColor(-16777216);
      bufferGraphics.fillRect(0, bandY, 176, 12);
      int lineTop = line * 12;

      // Draws every line that overlaps lineTop..lineTop+12. Because y values rise, the scan stops
      // at the first line below the band.
      for (int i = 0; i < 108; i++)
      {
        int lineY = creditsLineY[i];
        if (lineY >= 0)
        {
          if (lineY + 7 >= lineTop)
          {
            if (lineY > lineTop + 12) {
              break;
            }
            String text = getString(2, 226 + i);
            if (text.equals("V"))
              text = new StringBuffer().append(text).append(" ").append(version).toString();
            textFont.drawString(bufferGraphics, text, 88, bandY + lineY - lineTop, 17);
          }
        }
      }

    }

    int visibleHeight;
    // First part: from ring offset count * 12 + lineOffset down to the ring's end, at most 144
    // pixels. With count 10 and offset 5, 55 pixels start at buffer y 125.
    if ((visibleHeight = (180 - creditsLineCount * 12 - lineOffset)) > 0)
    {
      if (visibleHeight > 144)
        visibleHeight = 144;
      screenGraphics.setClip(0, 39, 176, visibleHeight);
      screenGraphics.clipRect(0, 39, 176, visibleHeight);
      screenGraphics.drawImage(backgroundImage, 0, 39 - lineOffset - (creditsLineCount * 12), 20);
    }
    // Rest of the window comes from the top of the ring; in the example, 89 pixels from buffer y 0
    // at screen y 94.
    if (visibleHeight < 144)
    {
      screenGraphics.setClip(0, 39 + visibleHeight, 176, 144 - visibleHeight);
      screenGraphics.clipRect(0, 39 + visibleHeight, 176, 144 - visibleHeight);
      screenGraphics.drawImage(backgroundImage, 0, 39 + visibleHeight, 20);
    }
    // Clip is restored to the full screen before the title is drawn, or the title would be clipped
    // away.
    screenGraphics.setClip(0, 0, 176, 204);
    screenGraphics.clipRect(0, 0, 176, 204);
    textFont.drawString(screenGraphics, getString(1, 11), 88, 28, 17);
  }

  /**
   * Drops references to level sprites, panels and actor pools so they can be collected. With
   * releaseAll it also stops and frees sounds and drops the player and the shared Sprite2 tables.
   */
  private static void releaseLevel(boolean releaseAll)
  {
    spriteSheets[4] = null;
    spriteSheets[58] = null;
    bgSprite = null;
    messageD = null;
    hudActor = null;
    spriteSheet = null;
    bonusSprite = null;
    if (buttonSprites != null)
      for (int i = 0; i < buttonSprites.length; i++)
        buttonSprites[i] = null;
    buttonSprites = null;
    headerPanel = null;
    footerPanel = null;
    panelActorThree = null;
    panelActorFour = null;
    infoMenu = null;
    hintPanel = null;
    dialogPanel = null;
    menuPanel = null;
    backgroundSprite = null;

    if (releaseAll)
    {
      stopSound();
      releaseSounds();
    }

    // The first collection runs after the sheet and panel references are dropped and before
    // releaseResources and resetLevelState.
    System.gc();
    releaseResources();
    resetLevelState();

    actorSlotsA = null;
    actorSlotsB = null;
    actorSlotsC = null;
    actorSlotsG = null;
    actorSlotsJ = null;
    actorSlotsH = null;
    actorSlotsI = null;
    activeUnits = null;
    actorSlotsE = null;
    actorSlotsK = null;
    actorSlotsL = null;
    actorSlotsN = null;
    actorSlotsO = null;
    actorSlotsP = null;
    actorSlotsQ = null;
    actorSlotsR = null;
    actorSlotsS = null;
    actorSlotsM = null;
    actorSlotsU = null;
    actorSlotsV = null;

    messageA = null;
    hoverTower = null;
    messageD = null;
    hudActor = null;
    hoverObject = null;
    focusActor = null;
    actorSlotsF = null;
    Sprite2.collisionData = null;
    Sprite2.pathData = null;
    bannerSprite = null;
    effectSprite = null;
    targetActor = null;

    // Player and animation tables survive a partial release, so a level retry can reuse them.
    if (releaseAll)
    {
      playerActor = null;
      Sprite2.animData = null;
      Sprite2.frameData = null;
      Sprite2.typeData = null;
      buttonY = null;
    }
    System.gc();
  }

  /**
   * Sheet 5 is the only one kept.
   */
  private static void clearSprites()
  {
    for (int i = 0; i < spriteSheets.length; i++)
      if (i != 5)
        spriteSheets[i] = null;
  }

  /**
   * One in-game frame: restarts pending music, advances the timer, handles pause, updates actors,
   * checks the thresholds and defeat, and runs the end panel with its retry and quit keys.
   * Exceptions are printed and the frame is dropped rather than passed on.
   */
  private static void updateInGame()
  {
    if (pendingAction != -1)
    {
      switch (pendingAction)
      {
      case 1:
      case 2:
        playSound(Sprite2.useFirstTheme() ? 1 : 2);
        // Stays pending and is retried each frame until a sound id is reported, unless autoRepeat
        // is off.
        if ((getLastSoundId() != -1) || (!autoRepeat))
          pendingAction = -1;
        break;
      }

    }

    // Counts only while the player is alive, no cutscene runs and needsRedraw is set.
    if ((!inCutscene) && (playerActor.health > 0) && (needsRedraw))
      counterL += 1;
    try
    {
      if (playerActor.timers[56] > 0)
        playerActor.timers[56] -= 1;

      // Pause is blocked once battleResult is set. The playing sound id goes into pendingAction so
      // it can be restarted on return.
      if ((battleResult == 0) && ((keyPressed & 0x10000) != 0))
      {
        pushState();
        previousState = screenId;
        screenId = 17;
        if (isSoundPlaying())
        {
          pendingAction = getCurrentSoundId();
        }
        stopSound();

        loadLevel(3, 1);
        stopSound();

        pendingAction2 = -1;
        return;
      }

      updateActors();

      // Leaves early if updateActors switched the screen away from state 16.
      if (screenId != 16)
        return;

      refreshHud();
      repaintScene();
      if (inCutscene)
      {
        paintHud();
      }
      else {
        drawHud();
      }updateHits();

      // With 3 active units, a nonzero reward threshold exceeded (strictly) and no cooldown, the
      // player is put in state 2, which checkDefeat treats as the end once its animation finishes.
      if ((activeUnitCount == 3) && (rewardThresholds[focusedObject] != 0) && (cooldownTimer <= 0) && (rewardThresholds[focusedObject] < counterL / 12))
      {
        playerActor.state = 2;
      }
      else if (unlockThresholds[focusedObject] != 0)
      {
        // When the unlock threshold is reached (equal counts), every flag-1 unit not in state 2 or
        // 3 changes to state 13 on each frame that follows.
        if (unlockThresholds[focusedObject] <= counterL / 12)
        {
          for (int i = 0; i < unitCount; i++)
          {
            Sprite2 unit;
            if (((unit = activeUnits[i]).hasFlag(1)) && (unit.state != 2) && (unit.state != 3))
              unit.changeState(13, 2, true);
          }
          if (playerActor.health >= 0)
            playerActor.triggerEvent(animTarget2 + 1, 0, 6);
        }
      }
      // Runs before the panel check, so the panel shows on the same frame the result is set.
      checkDefeat();

      // End panel: a bar from y 154 with a three-line rule on top, frame 7, and soft keys. The
      // right key label switches to 33 once animOffset reaches animTarget.
      if (battleResult == 1)
      {
        screenGraphics.setClip(0, 0, 176, 204);
        screenGraphics.clipRect(0, 0, 176, 204);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 154, 176, 50);
        screenGraphics.setColor(10039808);
        screenGraphics.drawLine(0, 155, 176, 155);
        screenGraphics.setColor(10039808);
        screenGraphics.drawLine(0, 154, 176, 154);
        screenGraphics.setColor(10039808);
        screenGraphics.drawLine(0, 156, 176, 156);
        boardSprite.drawFrame(screenGraphics, 7, 88, 80, 0, 0, 0);
        if (holdTicks > 0)
          applyCommand(keyHoldState);

        drawSoftKeys(screenGraphics, 34, animOffset >= animTarget ? 33 : 98);
        if ((keyPressed & 0x8000) != 0)
        {
          playSound(34);
          flashTicks = 2;
          applyCommand(34);
          return;
        }if ((keyPressed & 0x10000) != 0)
        {
          // Out of retries, or with 3 active units, confirm quits through resetGameState(255) and
          // clears animOffset.
          if ((animOffset >= animTarget) || (activeUnitCount == 3))
          {
            resetGameState(255);
            animOffset = 0;
            return;
          }

          // Otherwise the level is rebuilt for another try and the retry count goes up.
          animOffset += 1;
          comboCount = 0;
          attackTimer = 0;
          clearActorPools();
          loadLevelObjects();
          resetGameState(4);
          resetLevelView();
          counterD = -1;
          // The timer restarts at 0 for unlock-timed levels, otherwise at bestTime.
          if (unlockThresholds[focusedObject] != 0)
            counterL = 0;
          else {
            counterL = bestTime;
          }
          redrawFlags |= 1;
        }
      }
    }
    catch (Exception e) {
      System.out.println( "InGame()");
      e.printStackTrace();
    }
  }

  /**
   * Sets battleResult to 1 and plays sound 4 when the player's state-2 animation has finished or
   * its action is 32 or 66. It returns true only on that change, since it requires battleResult to
   * be 0.
   */
  public static boolean checkDefeat()
  {
    if (((battleResult == 0) && (playerActor.state == 2) && (playerActor.isAnimationDone())) || ((battleResult == 0) && ((playerActor.actionId == 32) || (playerActor.actionId == 66))))
    {
      battleResult = 1;
      playSound(4);
      return true;
    }
    return false;
  }

  /**
   * Level menu shown over the game. On its first frame after the game state (16) it prepares
   * loading and paints the title panel into the buffer; each later frame runs the held command or
   * the menu logic.
   */
  private static void updateLevelMenu()
  {
    stepCounter += 1;

    // Resets pendingAction2 to 0, so the credits-style repaint flag is not left at -1.
    if ((stepCounter == 1) && (previousState == 16))
    {
      prepareLoad();
      int savedIndex = selectedIndex;
      selectedIndex = -1;
      selectedIndex = savedIndex;
      pendingAction2 = 0;
    }
    screenGraphics.setClip(0, 0, 176, 204);
    screenGraphics.clipRect(0, 0, 176, 204);

    if (!frameDrawn)
    {
      if ((stepCounter == 1) && (previousState == 16))
      {
        bufferGraphics.setClip(0, 0, 176, 204);
        bufferGraphics.clipRect(0, 0, 176, 204);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 176, 204);

        refreshHud();
        paintScene(bufferGraphics);
        paintActors(bufferGraphics);

        System.gc();

        bufferGraphics.setClip(0, 0, 176, 204);
        bufferGraphics.clipRect(0, 0, 176, 204);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 176, 204);
        boardSprite.drawFrame(bufferGraphics, 6, 88, 80, 0, 0, 0);
        // Style 1 is only for the title; it is set back to 0 every frame below.
        counterSprite.styleIndex = 1;
        counterSprite.drawString(bufferGraphics, labelFor(commandQueue[0] & 0xFFFF), 88, 12, 3);
        boardSprite.drawFrame(bufferGraphics, 8, 88, 102, 0, 0, 0);
      }

      // Soft keys go into the buffer on every repaint, not just the first, so label changes show
      // after frameDrawn is cleared.
      drawSoftKeys(bufferGraphics, commandQueue[commandQueue.length - 2], commandQueue[commandQueue.length - 1]);
      screenGraphics.setClip(0, 0, 176, 204);
      screenGraphics.clipRect(0, 0, 176, 204);
      screenGraphics.drawImage(backgroundImage, 0, 0, 20);

      // Entries are listed from y 62.
      drawItemList(screenGraphics, 62);

      frameDrawn = true;
    }
    frameCounter += 1;
    counterSprite.styleIndex = 0;
    // While a command is held, input is locked and the command is applied instead of the menu
    // logic.
    if (holdTicks > 0)
    {
      setInputLock(1);
      drawSoftKeys(screenGraphics, commandQueue[commandQueue.length - 2], commandQueue[commandQueue.length - 1]);

      applyCommand(keyHoldState);
    }
    if (holdTicks <= 0)
      updateIntro();
    // Returning to the game sets the cached camera to -1 and counterD and pendingAction2 to -1,
    // and restarts the theme.
    if (screenId == 16)
    {
      lastCameraX = (lastCameraY = -1);
      counterD = -1;
      pendingAction2 = -1;
      playSound(Sprite2.useFirstTheme() ? 1 : 2);
    }
  }
}
