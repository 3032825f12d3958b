/*
 * A Canvas-based game screen whose behaviour lives in static methods that share global static
 * state. Each method draws or updates one screen: the title, the level-select menu, paged help, a
 * scrolling text list, the in-game frame and the loading screen. Most screens paint their
 * unchanging parts into backBuffer once, when the per-screen counter frameCount3 is 1 or
 * frameDrawn is still false. On every frame they copy backgroundImage to screenGraphics and draw
 * the moving parts over it. Input comes from the buttonsPressed and buttonsNow bit masks, and
 * screens change by updating screenState or calling popState/pushState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoundBank extends Canvas implements Runnable {
    /**
     * Appended after the "V" line when updateScrollList draws the scrolling text.
     */
    public static String version = "x.x.x";
    public static int stateValue;
    public static boolean stateFlag;
    public static int screenState;
    public static int subState;
    public static int frameDelay;
    public static String[] messages;
    /**
     * Per-screen frame counter. A value of 1 triggers one-time drawing, and updateSelection sets
     * it back to 1 to force a repaint after a page change.
     */
    public static int frameCount3 = 0;
    public static int lastAction3 = 0;
    public static int idleTicks = 0;
    public static int actionType = 0;
    public static int blinkTick;
    public static Sprite labelFont;
    public static Sprite smallFont;
    public static Sprite bannerSprite;
    public static Sprite buttonSprite;
    public static Sprite baseLayer;
    public static Sprite[] fonts;
    public static boolean[] fontsLoaded;
    public static Sprite cursorSprite2;
    public static Sprite bannerImage;
    public static Sprite frameSprite;
    public static Sprite buttonSprite2;
    public static int[] levelIds;
    public static Sprite[] hudSprites;
    public static Sprite2 cursor;
    public static Sprite2 backSprite;
    public static Sprite2 frontSprite;
    public static Sprite2 cursorSprite;
    public static Sprite2 helpPanel;
    public static Sprite2 creditsButton;
    public static Sprite2 hudPanel;
    public static Sprite2 nextButton;
    public static Sprite2 energyBar;
    public static Sprite2 redoButton;
    public static Sprite2 bottomPanel;
    public static Sprite2 centerPanel;
    public static Sprite2 menuCursor;
    public static Sprite2 gamePanel;
    public static Sprite2 moveLeftArrow;
    public static Sprite2 moveRightArrow;
    public static Sprite2 cancelWidget;
    public static Sprite2 saveWidget;
    public static Sprite2 inputField;
    public static Sprite2 focusTarget;
    private static int[] cheatSequence;
    public static int animTick;
    public static int pendingAction;
    public static int transitionFlags;
    public static int dirtyFlags;
    public static boolean canContinue;
    /**
     * Set to true at the start of every loadLibraryElements pass.
     */
    private static boolean loadingDone;
    public static int frameCount;
    public static Graphics screenGraphics;
    public static int selectedLevel;
    public static int[] levelFlags;
    public static int hoverLevel;
    public static int iconX;
    public static int iconY;
    public static int hudX1;
    public static int hudY;
    public static int hudX2;
    /**
     * Once true, initLevelSelect and updateLoading skip all of their drawing, so those screens are
     * painted only once until something else clears it.
     */
    private static boolean frameDrawn;
    public static int maxPage;
    public static int page;
    /**
     * Y position of each text line in the scroll list's virtual space, or -1 for lines that only
     * add spacing. Built by initScrollList and set to null when the scroll screen is left.
     */
    public static int[] scrollOffsets;
    public static int scrollLength;
    public static int scrollPos;
    public static int lastRow;
    public static int blinkFrame;
    public static int cursorX2;
    public static int pageIndex;
    public static int cursorIndex;
    public static int actionTimer;
    public static int targetScore;
    public static int startTicks;
    public static int comboCount;
    public static int hitCount;
    public static int hudY2;
    public static int missCount;
    public static byte[] clearedFlags;
    public static int barWidth;
    public static int totalCoins;
    public static int[] stateFlagsTable;
    public static int exitX;
    public static int comboCount2;
    public static int cursorRow;
    public static int touchedRow;
    public static boolean inGameActive;
    public static int elapsedTicks;
    public static Sprite2 keyboardWidget;
    public static int animTicks;
    public static int meterPhase;
    public static Sprite2 counterWidgetA;
    public static Sprite2 counterWidgetB;
    public static Sprite2[] actorGroupA;
    public static Sprite2[] actorGroupB;
    public static Sprite2[] actorGroupC;
    public static Sprite2[] effects;
    public static int effectCount;
    public static Sprite2[] actorGroupE;
    public static Sprite2[] actorGroupF;
    public static Sprite2[] actorGroupG;
    public static Sprite2[] actorGroupH;
    public static Sprite2[] actorGroupI;
    public static Sprite2[] actorGroupJ;
    public static Sprite2[] actorGroupK;
    public static Sprite2[] actorGroupL;
    public static Sprite2[] actorGroupM;
    public static Sprite2[] actorGroupN;
    public static Sprite2[] actorGroupO;
    public static Sprite2[] actorGroupP;
    public static Sprite2[] actorGroupQ;
    public static Sprite2[] actorGroupR;
    public static Sprite2[] actorGroupS;
    public static Sprite2[] actorGroupU;
    public static Sprite2[] actorGroupV;
    public static int bestCount;
    /**
     * Indexed by cursorIndex; in updateInGame a nonzero entry is compared with elapsedTicks / 12,
     * and reaching it ends the run on time.
     */
    public static final int[] requiredTicks;
    /**
     * Indexed by cursorIndex; only consulted when pageIndex is 3, where exceeding it sets
     * inputField.state to 2.
     */
    public static final int[] requiredLevels;
    public static boolean autoMode;
    public static Sprite2 dialogA;
    public static Sprite2 dialogB;
    public static Sprite2 dialogD;
    public static Image backgroundImage;
    public static Graphics backBuffer;
    public static int lastHighlight;
    public static int lastAction2;
    public static int buttonsNow;
    public static int buttonsPressed;

    /**
     * Clears the 208x204 area used throughout this class and draws two banner frames centred at x
     * 104, at y 163 and y 80.
     */
    private static void drawTitleFrame() {
        backBuffer.setColor(1856407);
        backBuffer.fillRect(0, 0, 208, 204);
        bannerImage.drawFrame(backBuffer, 75, 104, 163, 0, 0, 0);
        bannerImage.drawFrame(backBuffer, 74, 104, 80, 0, 0, 0);
    }

    /**
     * Creates five new Sprite2 wrappers on every call, even when nothing is drawn. While
     * frameDrawn is false, it draws the static menu into backBuffer on the first frame, then blits
     * backgroundImage to the screen and overlays the selected entry and the labels of the visible
     * entries.
     */
    private static void initLevelSelect() {
        backBuffer.setColor(1856407);
        backBuffer.fillRect(0, 0, 208, 204);
        backSprite = new Sprite2(10000, 0, fonts[46]);
        frontSprite = new Sprite2(10000, 0, fonts[8]);
        cursorSprite = new Sprite2(10000, 0, buttonSprite2);
        helpPanel = new Sprite2(10000, 0, fonts[4]);
        creditsButton = new Sprite2(10000, 0, fonts[8]);
        if (!frameDrawn) {
            if (frameCount3 == 1) {
                backBuffer.setColor(1856407);
                backBuffer.fillRect(0, 0, 208, 204);
                bannerImage.drawFrame(backBuffer, 87, 104, 80, 0, 0, 0);
                // Menu entries are levelFlags[1] to levelFlags[length - 3]; the two trailing
                // values are passed to drawSlots. Entry slots sit 33 px apart starting at y 43, so
                // slot 2 is at y 76.
                for (int slot = 1; slot <= levelFlags.length - 3; ++slot)
                    bannerImage.drawFrame(backBuffer, 89, 104, 10 + slot * 33, 0, 0, 0);
                backSprite.sprite.drawFrame(backBuffer, 3, 184, 43, 0, 0, 0);
                frontSprite.sprite.drawFrame(backBuffer, 0, 184, 82, 0, 0, 0);
                cursorSprite.sprite.drawFrame(backBuffer, 28, 184, 109, 0, 0, 0);
                helpPanel.sprite.drawFrame(backBuffer, 23, 184, 142, 0, 0, 0);
                creditsButton.sprite.drawFrame(backBuffer, 0, 184, 181, 0, 0, 0);
                // The last two levelFlags values choose what drawSlots shows.
                drawSlots(backBuffer, levelFlags[levelFlags.length - 2], levelFlags[levelFlags.length - 1]);
            }
            screenGraphics.setClip(0, 0, 208, 204);
            screenGraphics.drawImage(backgroundImage, 0, 0, 20);
            // row advances only for entries that are drawn, so hidden entries leave no gap. For
            // example, if entry 2 is hidden, entry 3 takes the second slot.
            int row = 1;
            for (int index = 1; index <= levelFlags.length - 3; ++index) {
                hoverLevel = row;
                if (index == selectedLevel) {
                    // The highlight frame sits on the row, with frames 20 and 21 drawn 10 px above
                    // and 14 px below it. Row 1 gives y 43, 33 and 57.
                    bannerImage.drawFrame(screenGraphics, 88, 104, 10 + row * 33, 0, 0, 0);
                    bannerImage.drawFrame(screenGraphics, 20, 104, 10 + row * 33 - 10, 0, 0, 0);
                    bannerImage.drawFrame(screenGraphics, 21, 104, 10 + row * 33 + 14, 0, 0, 0);
                    // Only the icon of the selected entry (1 to 5) is redrawn on the live screen;
                    // the others stay as painted into backBuffer.
                    if (selectedLevel == 1)
                        backSprite.sprite.drawFrame(screenGraphics, 3, 184, 43, 0, 0, 0);
                    else if (selectedLevel == 2)
                        frontSprite.sprite.drawFrame(screenGraphics, 0, 184, 82, 0, 0, 0);
                    else if (selectedLevel == 3)
                        cursorSprite.sprite.drawFrame(screenGraphics, 28, 184, 109, 0, 0, 0);
                    else if (selectedLevel == 4)
                        helpPanel.sprite.drawFrame(screenGraphics, 23, 184, 142, 0, 0, 0);
                    else if (selectedLevel == 5)
                        creditsButton.sprite.drawFrame(screenGraphics, 0, 184, 181, 0, 0, 0);
                    ++row;
                } else {
                    int flag;
                    // entries flagged 0x20000 are hidden
                    if (((flag = levelFlags[index]) & 0x20000) == 0) {
                        // The low 16 bits of a levelFlags value are used as the message id.
                        smallFont.drawString(screenGraphics, getMessage(levelFlags[row] & 0xffff), 23, 10 + row * 33, 6);
                        ++row;
                    }
                }
            }
            // Later calls draw nothing, so the highlight does not follow selection changes unless
            // frameDrawn is reset.
            frameDrawn = true;
        }
    }

    private static void showHelpText() {
        // Shows entry 206 of string table 2 with the fixed arguments -3 and 47.
        showTextBox(getString(2, 206), -3L, 47);
    }

    /**
     * Turns the buttonsPressed bits into one action code for LinkConfig. The second if-chain runs
     * after the first and overrides it. For example, with 0x400 and 0x1000 both set the action is
     * 23, not 21. When no bit matches, action stays 0.
     */
    private static void handleKeys() {
        int action = 0;
        if ((buttonsPressed & 0x400) != 0)
            action = 21;
        else if ((buttonsPressed & 0x800) != 0)
            action = 32;
        if ((buttonsPressed & 0x1000) != 0)
            action = 23;
        else if ((buttonsPressed & 0x2000) != 0)
            action = 24;
        else if ((buttonsPressed & 0x8000) != 0)
            action = 26;
        else if ((buttonsPressed & 0x14020) != 0)
            action = 25;
        else if ((buttonsPressed & 16) != 0)
            action = 23;
        else if ((buttonsPressed & 64) != 0)
            action = 24;
        else if ((buttonsPressed & 4) != 0)
            action = 21;
        else if ((buttonsPressed & 256) != 0)
            action = 32;
        boolean handled;
        // Only a true result leaves this screen: the state is popped and redirectIfNotLoaded runs.
        if (handled = LinkConfig.handleKey(action)) {
            popState();
            redirectIfNotLoaded();
        }
        // LinkConfig paints every frame, whether or not the key was handled.
        LinkConfig.paint(screenGraphics);
    }

    /**
     * Reloads the flagged library elements first, then, if fonts[51] is still null, loads entry 9
     * of pack /s3 into fonts[50]. Pack /s3 starts at index 41, so entry 9 matches index 50.
     */
    private static void loadMenuBackground() {
        loadLibraryElements();
        if (fonts[51] == null) {
            System.out.println("SPR_MENU_BACKGROUND");
            openResource("/s3", false);
            fonts[50] = new Sprite();
            fonts[50].load(readResource(9, false), 0);
            releaseResource(9);
            closeResource();
        }
    }

    /**
     * Walks element indices 0 to 69 across six packs: /s1 holds 0–8, /s2 9–40, /s3 41–51, /s4
     * 52–57, /s5 58–62 and /s6 63–69. The index within a pack is i minus the pack's first index,
     * so i = 45 reads entry 4 of /s3. Each pack must be opened before its first index and closed
     * before the next one opens.
     */
    private static void loadLibraryElements() {
        loadingDone = true;
        int total = 0;
        for (int i = 0; i < 70; ++i) {
            // Cleared for every index, then set to true only for elements loaded in this pass.
            fontsLoaded[i] = false;
            // each resource pack holds a consecutive range of elements
            if (i == 0)
                openResource("/s1", false);
            else if (i == 9) {
                closeResource();
                openResource("/s2", false);
            } else if (i == 41) {
                closeResource();
                openResource("/s3", false);
            } else if (i == 52) {
                closeResource();
                openResource("/s4", false);
            } else if (i == 58) {
                closeResource();
                openResource("/s5", false);
            } else if (i == 63) {
                closeResource();
                openResource("/s6", false);
            }
            // Bit 0x200 of stateFlagsTable[i] marks an element as needed; unmarked elements are
            // set to null.
            if ((stateFlagsTable[i] & 0x200) != 0) {
                System.gc();
                // Elements already in memory are kept, except indices 63 and above, which are
                // always reloaded.
                if (fonts[i] == null || i >= 63) {
                    fontsLoaded[i] = true;
                    int local;
                    if (i < 9)
                        local = i;
                    else if (i < 41)
                        local = i - 9;
                    else if (i < 52)
                        local = i - 41;
                    else if (i < 58)
                        local = i - 52;
                    else if (i < 63)
                        local = i - 58;
                    else
                        local = i - 63;
                    fonts[i] = new Sprite();
                    System.out.println(new StringBuffer().append("libraryElement=").append(local).toString());
                    fonts[i].load(readResource(local, false), 0);
                    releaseResource(local);
                }
            } else
                fonts[i] = null;
        }
        // Closes the last pack opened (/s6); the loop leaves it open.
        closeResource();
        System.gc();
    }

    /**
     * For index 4, if it falls in [from, to) and fonts[4] is not null, resets its region to (0, 0,
     * -1, -1) and refreshes it.
     */
    private static void releaseElements(int from, int to) {
        for (int idx = from; idx < to; ++idx) {
            if (idx != 63 && idx != 4 || fonts[idx] == null) continue;
            if (idx == 4) {
                fonts[idx].setRegion(0, 0, -1, -1);
                fonts[idx].refresh();
                continue;
            }
        }
    }

    /**
     * States 0 and 1 are always open. State 2 needs clearedFlags[6] to equal 1, and every other
     * value returns false.
     */
    private static boolean isStateUnlocked(int state) {
        if (state == 0)
            return true;
        if (state == 1)
            return true;
        if (state == 2 && clearedFlags[6] == 1)
            return true;
        return false;
    }

    /**
     * Paged text screen showing string table 2 entries 220 + page, with a page counter and arrows.
     * Bit 0x8000 of buttonsPressed leaves the screen and clears both arrows.
     */
    private static void updateSelection() {

        ++frameCount3;
        smallFont.resetCache();
        if ((buttonsPressed & 0x8000) != 0) {
            playSound(34);
            popState();
            transitionFlags = -1;
            moveLeftArrow = null;
            moveRightArrow = null;
            return;
        }
        // Paging wraps modulo maxPage + 1. Adding maxPage steps back one page, so with maxPage 2
        // page 0 goes to 2, and going forward page 2 goes to 0.
        if ((buttonsPressed & 0x2040) != 0) {
            ++page;
            page %= maxPage + 1;
            frameCount3 = 1;
        } else if ((buttonsPressed & 0x1010) != 0) {
            page += maxPage;
            page %= maxPage + 1;
            frameCount3 = 1;
        }
        // When inputField is null the page is composed once into backBuffer and later blitted.
        // When it is set, the same content is drawn straight to the screen on every frame.
        if (frameCount3 == 1) {
            if (inputField == null) {
                backBuffer.setClip(0, 0, 208, 204);
                backBuffer.clipRect(0, 0, 208, 204);
                backBuffer.setColor(-16777216);
                backBuffer.fillRect(0, 0, 208, 204);
                drawGradient(backBuffer, 38);
                drawGradient(backBuffer, 183);
                smallFont.drawString(backBuffer, getString(1, 8), 104, 28, 17);
                // Both highlight bounds are set to -1 before the paragraph is drawn.
                Sprite.highlightStart = -1;
                Sprite.highlightEnd = -1;
                smallFont.drawParagraph(backBuffer, getString(2, 220 + page), 104, 102, 198, 3);
                backBuffer.setColor(-16777216);
                backBuffer.fillRect(84, 194, 41, 10);
                // Shows a one-based counter; page 0 of maxPage 2 reads "1/3".
                smallFont.drawString(backBuffer, new StringBuffer().append("").append(page + 1).append("/").append(maxPage + 1).toString(), 37, 200, 33);
                drawSlots(backBuffer, 92, 99);
            }
            // moveLeftArrow is rebuilt on each repaint; moveRightArrow is only ever set to null
            // here.
            moveLeftArrow = new Sprite2(104, 30, frameSprite);
            moveLeftArrow.setFrame(0);
        }
        if (inputField != null) {
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 208, 204);
            drawGradient(screenGraphics, 38);
            drawGradient(screenGraphics, 183);
            smallFont.drawString(screenGraphics, getString(1, 8), 104, 28, 17);
            Sprite.highlightStart = -1;
            Sprite.highlightEnd = -1;
            smallFont.drawParagraph(screenGraphics, getString(2, 220 + page), 104, 102, 198, 3);
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(84, 194, 41, 10);
            smallFont.drawString(screenGraphics, new StringBuffer().append("").append(page + 1).append("/").append(maxPage + 1).toString(), 37, 200, 33);
            drawSlots(screenGraphics, 92, 99);
        } else
            screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        // The arrows are drawn and advanced only when there is more than one page.
        if (maxPage + 1 > 1) {
            if (moveLeftArrow != null) {
                moveLeftArrow.draw(screenGraphics, true);
                moveLeftArrow.update();
            }
            if (moveRightArrow != null) {
                moveRightArrow.draw(screenGraphics, true);
                moveRightArrow.update();
            }
        }
    }

    /**
     * Lays out the 108 lines of string table 2 starting at entry 226 and resets the scroll state,
     * then switches screenState to 10. An empty line adds 7 px, '*' adds 30 and '-' adds 2,
     * without recording a position. Any other line records the current offset and then adds 7. For
     * example, "A", "", "*x", "B" place A at 7 and B at 51.
     */
    private static void initScrollList() {
        scrollOffsets = new int[108];
        int offset = 7;
        // lay out the scrolling lines: '*' lines get extra space, '-' lines almost none
        for (int row = 0; row < 108; ++row) {
            scrollOffsets[row] = -1;
            String text;
            if ((text = getString(2, 226 + row)).length() == 0)
                offset += 7;
            else if (text.charAt(0) == '*')
                offset += 30;
            else if (text.charAt(0) == '-')
                offset += 2;
            else {
                scrollOffsets[row] = offset;
                offset += 7;
            }
        }
        // Addition binds tighter than &, so (offset + 100) is rounded down to a multiple of 16. An
        // end offset of 58 gives 158, which becomes 144.
        scrollLength = offset + 100 & ~0xF;
        scrollPos = 0;
        lastRow = -1;
        blinkFrame = 0;
        // The speed is fixed-point with 8 fractional bits; 512 moves 2 px per frame.
        cursorX2 = 512;
        frameCount3 = 0;
        transitionFlags = -1;
        screenState = 10;
        backBuffer.setClip(0, 0, 208, 204);
        backBuffer.clipRect(0, 0, 208, 204);
        backBuffer.setColor(-16777216);
        backBuffer.fillRect(0, 0, 208, 204);
    }

    /**
     * Smoothly scrolls the list laid out by initScrollList. It reads buttonsNow for speed, wraps
     * back to the top at scrollLength, renders each new 12 px row into a 15-row ring in
     * backBuffer, and shows the ring through a 144 px window at y 39. Bit 0x8000 of buttonsPressed
     * frees scrollOffsets, leaves the screen and clears backBuffer.
     */
    private static void updateScrollList() {


        ++frameCount3;
        if ((buttonsPressed & 0x8000) != 0) {
            scrollOffsets = null;
            playSound(34);
            popState();
            backBuffer.setClip(0, 0, 208, 204);
            backBuffer.clipRect(0, 0, 208, 204);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 208, 204);
            return;
        }
        // The frame and static decorations are repainted only on the first frame after
        // transitionFlags is set.
        if (transitionFlags != 0) {
            transitionFlags = 0;
            screenGraphics.setClip(0, 0, 208, 204);
            screenGraphics.clipRect(0, 0, 208, 204);
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 208, 204);
            drawGradient(screenGraphics, 38);
            drawGradient(screenGraphics, 183);
            drawSlots(screenGraphics, 92, 99);
        }
        int speed;
        if ((buttonsNow & 0x900) != 0)
            speed = 2048;
        else if ((buttonsNow & 0x404) != 0)
            speed = 0;
        else
            speed = cursorX2;
        // Moves the speed a quarter of the way toward the target. From 512 toward 2048 it becomes
        // 896, which is 3 px per frame. With no key held the target equals the current speed, so
        // the speed stays as it is.
        cursorX2 = (3 * cursorX2 + speed) / 4;
        scrollPos += cursorX2 >> 8;
        // Wrapping resets lastRow so the top rows are drawn again.
        if (scrollPos >= scrollLength) {
            lastRow = -1;
            scrollPos = 0;
        }
        // With scrollPos 100, the row is 8 and the 4 px remainder becomes the sub-row shift.
        int row = scrollPos / 12;
        int sub = scrollPos % 12;
        // the back buffer is a ring of 15 rows; redraw only the row that just scrolled in
        if (row != lastRow) {
            lastRow = row;
            ++blinkFrame;
            if (blinkFrame == 15)
                blinkFrame = 0;
            int lineY;
            if ((lineY = (blinkFrame - 1) * 12) < 0)
                lineY += 180;
            backBuffer.setClip(0, lineY, 208, 12);
            backBuffer.clipRect(0, lineY, 208, 12);
            backBuffer.setColor(-16777216);
            backBuffer.fillRect(0, lineY, 208, 12);
            int rowTop = row * 12;
            int drawn = 0;
            // A line is drawn when its 7 px band overlaps the 12 px row. Recorded offsets only
            // increase, so the loop stops at the first line below the row.
            for (int idx = 0; idx < 108; ++idx) {
                int itemY;
                if ((itemY = scrollOffsets[idx]) >= 0)
                    if (itemY + 7 >= rowTop)
                        if (itemY > rowTop + 12)
                            break;
                        else {
                            String text;
                            if ((text = getString(2, 226 + idx)).equals("V"))
                                text = new StringBuffer().append(text).append(" ").append(version).toString();
                            smallFont.drawString(backBuffer, text, 104, lineY + itemY - rowTop, 17);
                        }
            }
        }
        // The ring is shown in two pieces. The first starts at ring y base + sub and runs to the
        // ring's end; the second starts at ring y 0 just below it. For example, blinkFrame 10 and
        // sub 4 give 56 px from ring y 124, then 88 px from ring y 0 at screen y 95.
        int base = blinkFrame * 12;
        int above;
        int clipH;
        if ((clipH = (above = 180 - base) - sub) > 0) {
            if (clipH > 144)
                clipH = 144;
            screenGraphics.setClip(0, 39, 208, clipH);
            screenGraphics.clipRect(0, 39, 208, clipH);
            screenGraphics.drawImage(backgroundImage, 0, 39 - sub - base, 20);
        }
        if (clipH < 144) {
            screenGraphics.setClip(0, 39 + clipH, 208, 144 - clipH);
            screenGraphics.clipRect(0, 39 + clipH, 208, 144 - clipH);
            screenGraphics.drawImage(backgroundImage, 0, 39 + clipH, 20);
        }
        screenGraphics.setClip(0, 0, 208, 204);
        screenGraphics.clipRect(0, 0, 208, 204);
        // The title from table 1 entry 11 is drawn last, over the full-screen clip.
        smallFont.drawString(screenGraphics, getString(1, 11), 104, 28, 17);
    }

    /**
     * Drops the references held by screen sprites, actors, dialogs and level data, and runs
     * unloadLevel and resetState between two garbage collections. When full is true it also calls
     * requestExit and freeSounds, and clears the session objects: inputField, the Sprite2 session
     * tables and saveWidget.
     */
    private static void unloadResources(boolean full) {
        fonts[4] = null;
        fonts[58] = null;
        cursorSprite2 = null;
        dialogD = null;
        keyboardWidget = null;
        bannerImage = null;
        cursor = null;
        if (hudSprites != null) {
            for (int idx = 0; idx < hudSprites.length; ++idx)
                hudSprites[idx] = null;
            hudSprites = null;
        }
        hudPanel = null;
        nextButton = null;
        energyBar = null;
        redoButton = null;
        bottomPanel = null;
        centerPanel = null;
        menuCursor = null;
        gamePanel = null;
        buttonSprite2 = null;
        if (full) {
            requestExit();
            freeSounds();
        }
        System.gc();
        unloadLevel();
        resetState();
        actorGroupA = null;
        actorGroupB = null;
        actorGroupC = null;
        actorGroupG = null;
        actorGroupJ = null;
        actorGroupH = null;
        actorGroupI = null;
        effects = null;
        actorGroupE = null;
        actorGroupK = null;
        actorGroupL = null;
        actorGroupN = null;
        actorGroupO = null;
        actorGroupP = null;
        actorGroupQ = null;
        actorGroupR = null;
        actorGroupS = null;
        actorGroupM = null;
        actorGroupU = null;
        actorGroupV = null;
        dialogA = null;
        dialogB = null;
        dialogD = null;
        keyboardWidget = null;
        counterWidgetA = null;
        counterWidgetB = null;
        actorGroupF = null;
        Sprite2.levelData = null;
        Sprite2.levelExtras = null;
        baseLayer = null;
        buttonSprite = null;
        focusTarget = null;
        if (full) {
            inputField = null;
            Sprite2.sessionSprites = null;
            Sprite2.sessionFrames = null;
            Sprite2.sessionData = null;
            saveWidget = null;
        }
        System.gc();
    }

    /**
     * Sets every library element to null except fonts[5].
     */
    private static void clearLibraryCache() {
        for (int idx = 0; idx < fonts.length; ++idx)
            if (idx != 5)
                fonts[idx] = null;
    }

    /**
     * One in-game frame. It handles pending music, counts elapsedTicks, runs the sprite updates
     * and drawing, enforces the level's time limit, detects completion, and then drives the
     * overlay shown after completion. Any exception is printed and the rest of the frame is
     * skipped.
     */
    private static void updateInGame() {


        if (pendingAction != -1)
            switch (pendingAction) {
                case 1:
                case 2:
                    // A pending value of 1 or 2 stays pending while getAudioVolume() returns -1
                    // and canContinue is true, so playSound is tried again on later frames.
                    playSound(Sprite2.isFirstTheme() ? 1 : 2);
                    if (getAudioVolume() == -1 && canContinue)
                        break;
                    pendingAction = -1;
                    break;
                default:
                    break;
            }
        // Time counts only while not in autoMode, while inputField.health is positive and while
        // inGameActive is true.
        if (!autoMode && inputField.health > 0 && inGameActive)
            ++elapsedTicks;

        try {
            if (inputField.timers[56] > 0)
                inputField.timers[56]--;
            // Bit 0x10000 before completion saves the current screen in frameDelay, switches to
            // state 17 and loads map (3, 1). The key code is stored as pendingAction only if audio
            // is running.
            if (animTick == 0 && (buttonsPressed & 0x10000) != 0) {
                pushState();
                frameDelay = screenState;
                screenState = 17;
                if (isAudioRunning())
                    pendingAction = getKeyCode();
                requestExit();
                loadMap(3, 1);
                requestExit();
                transitionFlags = -1;
                return;
            }

            updateSprites2();
            // updateSprites2 can change screenState; the rest of the frame runs only while it is
            // still 16.
            if (screenState != 16)
                return;
            updateCamera();
            paintScene();
            if (autoMode)
                paintHud();
            else
                updateAnimation();
            updateSprites3();

            // Both limits are compared in units of 12 ticks. With requiredTicks 30, the limit is
            // reached once elapsedTicks is 360 or more.
            if (pageIndex == 3 && requiredLevels[cursorIndex] != 0 && startTicks <= 0 && requiredLevels[cursorIndex] < elapsedTicks / 12)
                inputField.state = 2;
            else if (requiredTicks[cursorIndex] != 0 && requiredTicks[cursorIndex] <= elapsedTicks / 12) {
                // time limit reached
                for (int index = 0; index < effectCount; ++index) {
                    Sprite2 effect;
                    // Effects with flag 1 that are not in state 2 or 3 are moved to state 13.
                    if ((effect = effects[index]).hasFlag(1) && effect.state != 2 && effect.state != 3)
                        effect.changeState(13, 2, true);
                }
                if (inputField.health >= 0)
                    inputField.applyEffect(barWidth + 1, 0, 6);
            }

            // The overlay below appears only after checkLevelComplete has set animTick to 1.
            checkLevelComplete();
            if (animTick != 1)
                return;
            // Paints the bottom panel from y 154 to 204 black and draws three lines at y 154, 155
            // and 156.
            screenGraphics.setClip(0, 0, 208, 204);
            screenGraphics.clipRect(0, 0, 208, 204);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 154, 208, 50);
            screenGraphics.setColor(10039808);
            screenGraphics.drawLine(0, 155, 208, 155);
            screenGraphics.setColor(10039808);
            screenGraphics.drawLine(0, 154, 208, 154);
            screenGraphics.setColor(10039808);
            screenGraphics.drawLine(0, 156, 208, 156);
            frameSprite.drawFrame(screenGraphics, 7, 104, 80, 0, 0, 0);
            if (lastAction3 > 0)
                dispatchAction(idleTicks);
            // The second drawSlots value switches from 98 to 33 once missCount reaches totalCoins.
            drawSlots(screenGraphics, 34, missCount >= totalCoins ? 33 : 98);
            if ((buttonsPressed & 0x8000) != 0) {
                playSound(34);
                actionType = 2;
                dispatchAction(34);
                return;
            }
            if ((buttonsPressed & 0x10000) != 0) {
                // Once the retries are used up, or on pageIndex 3, bit 0x10000 goes to menu state
                // 255 and resets missCount. Otherwise it counts a retry, reloads the objects and
                // restarts the timer. A timed level restarts from 0; any other level restarts from
                // bestCount.
                if (missCount >= totalCoins || pageIndex == 3) {
                    setMenuState(255);
                    missCount = 0;
                    return;
                }
                ++missCount;
                actionTimer = 0;
                targetScore = 0;
                clearSpawnGroups();
                loadObjects();
                setMenuState(4);
                syncCamera();
                cursorRow = -1;
                if (requiredTicks[cursorIndex] != 0)
                    elapsedTicks = 0;
                else
                    elapsedTicks = bestCount;

                // Bit 1 of dirtyFlags is set so the restart is noticed elsewhere.
                dirtyFlags |= 1;
            }
        } catch (Exception ex) {
            System.out.println("InGame()");
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Returns true only on the frame completion is first detected. Completion needs animTick 0 and
     * either inputField in state 2 with its animation done, or a tileType of 32 or 66. Setting
     * animTick to 1 makes every later call return false.
     */
    public static boolean checkLevelComplete() {
        if (animTick == 0 && inputField.state == 2 && inputField.isAnimationDone() || animTick == 0 && (inputField.tileType == 32 || inputField.tileType == 66)) {
            animTick = 1;
            playSound(4);
            return true;
        }
        return false;
    }

    /**
     * Loading screen. On its first frame after state 16 (frameDelay 16), it refreshes the menu
     * flags and composes a banner in backBuffer: the title from the low 16 bits of levelFlags[0].
     * Each frame it either finishes a pending action or handles keys. When screenState becomes 16
     * it clears the row and highlight trackers and starts the theme music.
     */
    private static void updateLoading() {
        ++frameCount3;
        if (frameCount3 == 1 && frameDelay == 16) {
            updateMenuFlags();
            // selectedLevel is saved and restored around a temporary -1, so its value is unchanged
            // on exit.
            int saved = selectedLevel;
            selectedLevel = -1;
            selectedLevel = saved;
            transitionFlags = 0;
        }
        screenGraphics.setClip(0, 0, 208, 204);
        screenGraphics.clipRect(0, 0, 208, 204);
        if (!frameDrawn) {
            if (frameCount3 == 1 && frameDelay == 16) {
                backBuffer.setClip(0, 0, 208, 204);
                backBuffer.clipRect(0, 0, 208, 204);
                backBuffer.setColor(0);
                backBuffer.fillRect(0, 0, 208, 204);
                updateCamera();
                paintWorld(backBuffer);
                paintSprites(backBuffer);
                System.gc();
                backBuffer.setClip(0, 0, 208, 204);
                backBuffer.clipRect(0, 0, 208, 204);
                backBuffer.setColor(0);
                backBuffer.fillRect(0, 0, 208, 204);
                frameSprite.drawFrame(backBuffer, 6, 104, 80, 0, 0, 0);
                // bannerSprite.style is set to 1 only for the title and back to 0 on every frame
                // afterwards.
                bannerSprite.style = 1;
                bannerSprite.drawString(backBuffer, getMessage(levelFlags[0] & 0xFFFF), 104, 12, 3);
                frameSprite.drawFrame(backBuffer, 8, 104, 102, 0, 0, 0);
            }
            drawSlots(backBuffer, levelFlags[levelFlags.length - 2], levelFlags[levelFlags.length - 1]);
            screenGraphics.setClip(0, 0, 208, 204);
            screenGraphics.clipRect(0, 0, 208, 204);
            screenGraphics.drawImage(backgroundImage, 0, 0, 20);
            drawMenu(screenGraphics, 62);
            frameDrawn = true;
        }
        ++frameCount;
        bannerSprite.style = 0;
        // While an action is pending, input is locked and the action runs; keys are read only once
        // lastAction3 is 0 or less.
        if (lastAction3 > 0) {
            setInputLock(1);
            drawSlots(screenGraphics, levelFlags[levelFlags.length - 2], levelFlags[levelFlags.length - 1]);
            dispatchAction(idleTicks);
        }
        if (lastAction3 <= 0)
            handleKeys2();
        // The tracker resets let the next screen treat its first frame as a fresh start.
        if (screenState == 16) {
            lastAction2 = -1;
            lastHighlight = -1;
            cursorRow = -1;
            transitionFlags = -1;
            playSound(Sprite2.isFirstTheme() ? 1 : 2);
        }
    }
}
