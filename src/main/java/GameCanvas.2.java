/*
 * Runs the game's menu and result screens one frame per call, with shared game state kept in
 * static fields. Each screen handler counts frames in stateFrame and does its one-time setup when
 * stateFrame reaches 1, usually painting into bufferImage through bufferGraphics. After that it
 * copies the buffer to graphics (anchor 20, top-left) every frame and acts on the key bit masks in
 * activeKeys or pressedKeys. Screens change by setting screenState and resetting stateFrame to 0,
 * or through popScreen and finishScreen. splitTextPages fills textPages, lastPage and pageIndex,
 * which the intro and result screens then page through. The item and energy tallies at the end
 * feed availablePoints, which decides whether unlock text is offered.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean initDone = false;
    public static String versionText = "x.x.x";
    /**
     * Id of the active screen; the handlers here branch on values such as 19, 29, 30, 31, 32, 36,
     * 40, 41 and 44.
     */
    public static int screenState;
    public static int previousState;
    public static int returnState;
    public static int pendingState;
    /**
     * Frames spent in the current screen state; handlers treat 1 as the setup frame, so setting it
     * to 0 makes the next call redo setup.
     */
    public static int stateFrame = 0;
    /**
     * In the intro it counts back presses being confirmed; while it is nonzero the intro frame
     * counter is frozen.
     */
    public static int subStep = 0;
    /**
     * Holds 32768 to replay a back press on the next frame, and is set to -1 when the intro is
     * left so the press is not handled again.
     */
    public static int queuedKey = 0;
    public static int exitMode = 0;
    public static int tickCount;
    public static boolean paused = false;
    public static volatile boolean threadRunning = false;
    public static SpriteSheet hudSheet;
    public static SpriteSheet menuSheet;
    public static SpriteSheet font;
    public static SpriteSheet titleFont;
    public static SpriteSheet iconSheet;
    public static SpriteSheet[] sheets;
    public static SpriteSheet stageSheet;
    public static SpriteSheet effectSheet;
    public static int[] colorTable;
    public static Sprite bannerSprite;
    public static Sprite bonusSprite;
    public static Sprite effectSprite;
    public static Sprite extraSprite;
    public static Sprite overlaySprite;
    public static Sprite badgeSprite;
    public static Sprite playerSprite;
    public static Sprite cursorSprite;
    public static Sprite arrowSprite;
    public static Sprite shadowSprite;
    public static Sprite demoTarget;
    public static Sprite demoSprite;
    public static boolean[] stageUnlocked;
    /**
     * Nonzero forces the intro to redraw its softkeys; it is cleared right after use, and the
     * result screen sets it to -1.
     */
    public static int redrawFlags;
    public static int updateFlags;
    public static int[] stageValues;
    /**
     * Guards the intro's full-page paint so it runs only while this is false.
     */
    private static boolean pageDrawn;
    public static Graphics graphics;
    public static int loadMode;
    public static int menuDepth;
    public static int timerValue;
    public static int scrollX;
    public static int scrollY;
    public static int levelsReached;
    public static int bestRank;
    public static int lastRank;
    public static int currentLevel;
    public static int currentArea;
    public static int nextLevel;
    public static int nextArea;
    public static boolean autoAdvance;
    public static int bonusCount;
    public static int[] levelRanks;
    public static int[] levelScores;
    public static byte[] levelGrades;
    public static int[] levelTimes;
    public static byte[] bonusItems;
    public static byte[] gemItems;
    public static byte[] starItems;
    public static byte[] keyItems;
    public static byte[] coinItems;
    public static byte[] energyValues;
    public static byte bonusStage;
    public static int pointsSpent;
    public static byte[] unlockFlags;
    public static final int[] unlockThresholds;
    public static final int[] bonusThresholds;
    public static int[] levelAreas;
    public static int pageIndex;
    public static int lastPage;
    /**
     * Count of leading characters of pageText the intro draws, read by drawIntroText through
     * SpriteSheet.visibleTo.
     */
    public static int visibleChars;
    /**
     * Frames a page stays up, three per word; the intro adds 60000 + 1 to it to mark a page as
     * finished.
     */
    public static int pageDelay;
    public static String pageText;
    public static String[] textPages;
    public static byte unlockTextOffset;
    public static int idleTimer;
    public static int totalTime;
    public static int penaltySeconds;
    public static int menuSelection;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int pressedKeys;
    public static int activeKeys;

    /**
     * Shows one page of textPages per pass, sets how long the page stays up, and leaves through
     * finishScreen(4). It expects splitTextPages to have run first, so that pageIndex starts at -1
     * and the first setup frame moves it to 0.
     */
    private static void runIntroScreen() {
        // The frame counter stops while a back press is pending, so the page timing does not
        // advance during the two-frame exit.
        if (subStep == 0) {
            stateFrame++;
        }
        graphics.setClip(0, 0, 208, 204);
        graphics.clipRect(0, 0, 208, 204);
        font.lineSpacing = 5;
        if (stateFrame == 1 || redrawFlags != 0) {
            // Setup for a new page: it moves to the next page and counts its words. Trace for "Go,
            // now.": "Go" adds 3, ", now" adds 3, and the trailing "." counts as one more word,
            // giving pageDelay 9.
            if (stateFrame == 1) {
                pageIndex++;
                pageText = textPages[pageIndex];
                visibleChars = 0;
                pageDelay = 0;
                int pos = visibleChars;
                // the page stays up three frames per word
                while (pos < pageText.length()) {
                    // Skips the separators (space, period, comma) before the next word.
                    for (; pos < pageText.length()
                            && (pageText.charAt(pos) == ' ' || pageText.charAt(pos) == '.'
                                    || pageText.charAt(pos) == ','); pos++) {}
                    // Skips the word itself; each pass of the outer loop therefore adds 3 even
                    // when only separators were left.
                    for (; pos < pageText.length() && pageText.charAt(pos) != ' ' && pageText.charAt(pos) != '.'
                            && pageText.charAt(pos) != ','; pos++) {}
                    pageDelay += 3;
                }
            }
            drawSoftkeys(graphics, 96, 99);
        }
        redrawFlags = 0;
        if (!pageDrawn) {
            // The one-time paint reveals the whole page and sets stateFrame to half the text
            // length, which is the point at which drawIntroText shows the closing prompt.
            stateFrame = pageText.length() >> 1;
            visibleChars = pageText.length();
            graphics.drawImage(bufferImage, 0, 0, 20);
            drawIntroText();
            pageDrawn = true;
        }
        // A confirm key (0x4020) first cuts the page timing short and reveals all characters; a
        // second press pushes stateFrame past pageDelay + 60000, the finished mark tested below.
        if ((activeKeys & 0x4020) != 0) {
            if (stateFrame < pageDelay) {
                stateFrame = pageDelay;
                visibleChars = pageText.length();
                return;
            }
            stateFrame = pageDelay + 60000 + 1;
        } else if (queuedKey == 32768 || (activeKeys & 0x8000) != 0) {
            if (subStep == 0) {
                exitMode = 2;
            }
            if (subStep < 1) {
                subStep++;
                queuedKey = 32768;
            } else {
                subStep = 0;
                stateFrame = pageDelay + 60000 + 1;
                pageIndex = lastPage;
            }
        }
        // The intro is left only when no back press is pending, the page is finished, and a
        // confirm, a back or a queued back key is present; clearing pageText and queuedKey stops
        // both from being reused.
        if (subStep == 0 && stateFrame > pageDelay + 60000 && (queuedKey == 32768 || (activeKeys & 0xc020) != 0)) {
            queuedKey = -1;
            pageText = null;
            finishScreen(4);
            updateFlags |= 1;
        }
        // Keeps the softkeys visible while a back press is still being confirmed.
        if (subStep > 0) {
            drawSoftkeys(graphics, 96, 99);
        }
    }

    /**
     * Draws the current page into the 208x204 area. Only screen 29 gets the typewriter window, the
     * blinking cursor and the footer prompt.
     */
    private static void drawIntroText() {
        graphics.setClip(0, 0, 208, 204);
        graphics.clipRect(0, 0, 208, 204);
        if (screenState == 29) {
            // only the characters revealed so far are drawn
            SpriteSheet.visibleFrom = 0;
            SpriteSheet.visibleTo = visibleChars;
            font.drawWrapped(graphics, pageText, 19, 42, 174, 20);
            // Resetting the window to -1 keeps later text drawn with the shared font from being
            // cut off.
            SpriteSheet.visibleFrom = -1;
            SpriteSheet.visibleTo = -1;
            // The underscore cursor blinks by appearing on even frames only, placed where
            // SpriteSheet.cursorX/cursorY point after the wrapped draw.
            if ((stateFrame & 1) == 0) {
                font.drawString(graphics, "_", SpriteSheet.cursorX, SpriteSheet.cursorY + 3, 20);
            }
            // Text 335 is shown while more pages follow; text 336 is shown on the last page once
            // stateFrame has reached half the text length.
            if (pageIndex < lastPage) {
                font.drawString(graphics, getText(2, 335), 104, 178, 33);
                return;
            }
            if (stateFrame >= pageText.length() >> 1) {
                font.drawString(graphics, getText(2, 336), 104, 178, 33);
                return;
            }
        } else {
            font.drawWrapped(graphics, pageText, 19, 42, 174, 20);
        }
    }

    /**
     * Breaks one text into pages that fit maxWidth by maxHeight. It measures each word through the
     * SpriteSheet.measureFrom/measureTo window, counts wrapped lines, and records a page start
     * whenever the line count reaches the page limit. It writes textPages and lastPage, and sets
     * pageIndex to -1 and stateFrame to 0.
     */
    private static void splitTextPages(int textGroup, int textId, int maxWidth, int maxHeight) {
        String text = getText(textGroup, textId);
        int lineCount = 0;
        int pageCount = 1;
        // Page boundary offsets; slot 0 stays 0 as the first page start, and at most 20 boundaries
        // fit, the end sentinel included.
        int[] pageStarts = new int[20];
        int length = text.length();
        int wordStart = 0;
        int lineWidth = 0;
        // Lines per page comes from integer division. For example, maxHeight 45 with lineSpacing 5
        // and a glyph height of 10 gives 45 / 15 = 3 lines.
        int linesPerPage = maxHeight / (font.lineSpacing + (font.glyphHeights[0] & 0xff));
        for (int pos = 0; pos < length; pos++) {
            // A space, a hyphen or the last character ends a word, and the span from the previous
            // boundary up to here is measured.
            if (text.charAt(pos) == ' ' || text.charAt(pos) == '-' || pos == length - 1) {
                SpriteSheet.measureFrom = wordStart;
                if (pos == length - 1) {
                    SpriteSheet.measureTo = pos + 1;
                } else {
                    SpriteSheet.measureTo = pos;
                }
                // pageStarts[pageCount] is written only right before pageCount grows, so during
                // the loop this slot is still 0. The string measured is therefore the whole text,
                // and measureFrom/measureTo index it directly.
                font.measure(text.substring(pageStarts[pageCount]));
                // If adding the word overflows the line, the word starts a new line with its own
                // width; a full page then begins at that word.
                if ((lineWidth += SpriteSheet.measuredWidth) > maxWidth) {
                    lineCount++;
                    lineWidth = SpriteSheet.measuredWidth;
                    if (lineCount >= linesPerPage) {
                        pageStarts[pageCount] = wordStart;
                        pageCount++;
                        lineCount = 0;
                    }
                }
                wordStart = pos;
            }
            // A newline can first count a wrapped line if its last word overflowed, and then
            // always counts the line it ends; either count can start a new page.
            if (text.charAt(pos) == '\n') {
                SpriteSheet.measureFrom = wordStart;
                SpriteSheet.measureTo = pos + 1;
                font.measure(text.substring(pageStarts[pageCount]));
                if (lineWidth + SpriteSheet.measuredWidth > maxWidth && ++lineCount >= linesPerPage) {
                    pageStarts[pageCount] = wordStart;
                    pageCount++;
                    lineCount = 0;
                }
                if (++lineCount >= linesPerPage) {
                    pageStarts[pageCount] = wordStart;
                    pageCount++;
                    lineCount = 0;
                }
                wordStart = pos;
                lineWidth = 0;
            }
            // '#' forces a new page
            if (text.charAt(pos) == '#') {
                pageStarts[pageCount] = pos;
                pageCount++;
                wordStart = pos;
                lineWidth = 0;
                lineCount = 0;
            }
        }
        // Stores the text end as a final boundary, so n recorded starts produce n pages.
        pageStarts[pageCount++] = length;
        textPages = new String[pageCount - 1];
        for (int page = 1; page < pageCount; page++) {
            int start = pageStarts[page - 1];
            int end = pageStarts[page];
            // Strips leading and trailing '#' and spaces from each page so the page-break marks
            // are not shown.
            for (; text.charAt(start) == '#' || text.charAt(start) == ' '; start++) {}
            for (; text.charAt(end - 1) == '#' || text.charAt(end - 1) == ' '; end--) {}
            textPages[page - 1] = text.substring(start, end);
        }
        SpriteSheet.measureFrom = -1;
        SpriteSheet.measureTo = -1;
        lastPage = textPages.length - 1;
        pageIndex = -1;
        stateFrame = 0;
    }

    /**
     * Draws a label in the left column at x 18 and its value in the right column at x 190.
     */
    private static void drawLabelValue(Graphics g2, int y, String label, String value) {
        drawLabelValueAt(g2, 18, 190, y, label, value);
    }

    private static void drawLabelValueAt(Graphics g2, int labelX, int valueX, int y, String label, String value) {
        font.drawString(g2, label, labelX, y, 20);
        font.drawString(g2, value, valueX, y, 24);
    }

    /**
     * Shows the splash with prompt text 89 every frame until a confirm key is pressed, then moves
     * to screen 19 with menu item 0 selected and input cleared.
     */
    private static void runLoadingScreen() {
        stateFrame++;
        drawSplash();
        font.drawString(graphics, getText(1, 89), 104, 198, 3);
        if ((activeKeys & 0x4020) != 0) {
            screenState = 19;
            stateFrame = 0;
            selectMenuItem(0);
            clearInput();
        }
    }

    /**
     * Prepares the result and shows it for the level just finished, one below currentLevel.
     */
    private static void runSelectionScreen() {
        prepareResult();
        runTimeResultScreen(currentLevel - 1);
    }

    /**
     * Draws a level result, as a time summary on screen 19 or a rank line on screen 41. Screen 40
     * only paints into the buffer and skips the blit, sprite cleanup and key handling. Leaving the
     * screen can chain straight into the next unlocked level when autoAdvance is set.
     */
    private static void runTimeResultScreen(int level) {
        stateFrame++;
        if (stateFrame == 1) {
            lastPage = -1;
            // If the stage sheet has to be loaded, the screen switches to the loading state and
            // this setup frame is abandoned.
            if (screenState != 40 && ensureStageLoaded()) {
                return;
            }
            if (screenState != 40) {
                drawTitleCard(screenState == 41 ? 92 : 70, screenState == 41 ? 99 : 95);
            }
            // levels 2, 5 and 8 share the table entry of the level before them
            int index1 = currentLevel < 2 ? currentLevel : currentLevel - 1;
            // Maps the level to its table slot; for example currentLevel 9 gives 9 - 3 = 6 and
            // currentLevel 6 gives 6 - 2 = 4.
            int index2 = currentLevel >= 5 ? currentLevel - 2 : index1;
            int tableIndex = currentLevel >= 8 ? currentLevel - 3 : index2;
            // Stored times are divided by 12 to get seconds.
            int seconds = levelTimes[tableIndex] / 12;
            int rank = levelRanks[tableIndex];
            if (screenState == 19) {
                // Offers the unlock text once the available points reach the first threshold and
                // the unlock has not been taken. The text is paged into a 165x45 box starting at
                // page 0; stateFrame is set back to 1 because splitTextPages reset it to 0.
                if (availablePoints() >= unlockThresholds[0] && unlockFlags[0] == 0) {
                    splitTextPages(2, 223 + unlockTextOffset, 165, 45);
                    pageIndex = 0;
                    stateFrame = 1;
                    bufferGraphics.setColor(1856407);
                    bufferGraphics.fillRect(0, 174, 208, 30);
                    drawBufferSoftkeys(bufferGraphics, 99, 95);
                }
                // On screen 19 the shown time and rank are the totals for the run rather than the
                // table entries.
                seconds = totalTime / 12;
                rank = lastRank;
            }
            // Formats as minutes:seconds with two-digit seconds; 65 seconds becomes "1:05" and 75
            // becomes "1:15".
            int secs = seconds % 60;
            int minutes = seconds / 60;
            String side;
            if (secs < 10) {
                side = "0" + secs;
            } else {
                side = secs + "";
            }
            if (screenState == 19) {
                drawLabelValue(bufferGraphics, 59, getText(2, 197), minutes + ":" + side);
                drawLabelValue(bufferGraphics, 67, getText(2, 195), getText(2, 38 + rank));
                drawLabelValue(bufferGraphics, 75, getText(2, 196), "" + penaltySeconds);
                // The total line adds the penalty seconds; 75 seconds plus a 30-second penalty
                // gives "1:45".
                int totalSecs = (seconds + penaltySeconds) % 60;
                int totalMinutes = (seconds + penaltySeconds) / 60;
                String side2;
                if (totalSecs < 10) {
                    side2 = "0" + totalSecs;
                } else {
                    side2 = totalSecs + "";
                }
                drawLabelValue(bufferGraphics, 83, getText(2, 162), totalMinutes + ":" + side2);
            } else {
                drawLabelValue(bufferGraphics, 67, getText(2, 195), getText(2, 38 + rank));
            }
            if (screenState != 40) {
                redrawFlags = -1;
            }
        }
        // On the second frame the demo sprites and the shared Sprite data are released and a
        // collection is requested; screen 40 keeps them.
        if (screenState != 40 && stateFrame == 2) {
            demoSprite = null;
            Sprite.sharedFrames = null;
            Sprite.sharedImages = null;
            Sprite.sharedData = null;
            demoTarget = null;
            System.gc();
        }
        if (screenState != 40) {
            redrawFlags = 0;
            graphics.drawImage(bufferImage, 0, 0, 20);
        }
        if (screenState != 40 && screenState != 41) {
            if ((activeKeys & 0x14020) != 0) {
                // While unlock pages are showing, a confirm key turns the page, stopping at the
                // last one. Reaching the last page repaints the footer strip with the closing
                // softkeys.
                if (lastPage > -1) {
                    pageIndex++;
                    if (pageIndex > lastPage) {
                        pageIndex = lastPage;
                    }
                    if (pageIndex == lastPage) {
                        bufferGraphics.setColor(0);
                        bufferGraphics.fillRect(0, 174, 208, 30);
                        drawSoftkeys(bufferGraphics, 70, 99);
                    }
                } else {
                    if (screenState == 19) {
                        // Level 8 is the last level: every open screen is popped and the final
                        // dialog opens, with 48 or 6 passed depending on whether the full version
                        // is running.
                        if (level == 8) {
                            while (menuDepth >= 0) {
                                popScreen();
                            }
                            if (GameApp.isFullVersion()) {
                                showDialog(getText(2, 215), -2L, 48);
                            } else {
                                showDialog(getText(2, 215), -2L, 6);
                            }
                        } else {
                            nextLevel = level + 1;
                            nextArea = currentArea;
                            popScreen();
                            if (autoAdvance) {
                                bufferGraphics.setColor(0);
                                bufferGraphics.fillRect(0, 0, 208, 204);
                                if (currentLevel >= 9) {
                                    currentLevel = 0;
                                }
                                // Moves forward to the first unlocked stage at or after level + 1;
                                // at least one such entry must exist in stageUnlocked.
                                while (!stageUnlocked[nextLevel]) {
                                    nextLevel++;
                                }
                                nextArea = levelAreas[nextLevel];
                                subStep = 0;
                                startLevel();
                                menuSelection = -1;
                                drawLevelIntro(bufferGraphics);
                                resumeGame();
                                return;
                            }
                            screenState = 12;
                            stateFrame = 0;
                        }
                    } else {
                        popScreen();
                        redrawFlags = -1;
                    }
                    bannerSprite = null;
                    bonusSprite = null;
                    effectSprite = null;
                    extraSprite = null;
                    overlaySprite = null;
                }
            }
            // Back opens the pause menu only when no unread unlock pages remain.
            if ((activeKeys & 0x8000) != 0 && (lastPage <= -1 || pageIndex >= lastPage)) {
                openPauseMenu();
            }
            if (lastPage > -1 && pageIndex == lastPage) {
                drawBufferSoftkeys(bufferGraphics, 70, 99);
            } else if (lastPage <= -1) {
                drawBufferSoftkeys(bufferGraphics, 70, 95);
            }
        } else if (screenState == 41 && (activeKeys & 0xc020) != 0) {
            bannerSprite = null;
            bonusSprite = null;
            effectSprite = null;
            extraSprite = null;
            overlaySprite = null;
            popScreen();
            redrawFlags = -1;
        } else if ((activeKeys & 1) != 0 && level == nextLevel && screenState == 41) {
            bannerSprite = null;
            bonusSprite = null;
            effectSprite = null;
            extraSprite = null;
            overlaySprite = null;
            popScreen();
            redrawFlags = -1;
        }
        // Animated sprites are drawn over the buffer copy every frame, and each one is skipped
        // when null; setting a field to null is what hides it.
        if (bannerSprite != null) {
            bannerSprite.draw(graphics, true);
            bannerSprite.update();
        }
        if (bonusSprite != null) {
            bonusSprite.draw(graphics, true);
            bonusSprite.update();
        }
        if (effectSprite != null) {
            effectSprite.draw(graphics, true);
            effectSprite.update();
        }
        if (extraSprite != null) {
            extraSprite.draw(graphics, true);
            extraSprite.update();
        }
        if (overlaySprite != null) {
            overlaySprite.draw(graphics, true);
            overlaySprite.update();
        }
        if (lastPage > -1) {
            drawCaption(122, textPages[pageIndex]);
        }
    }

    /**
     * Celebrates a bonus stage. Its first frame builds the sprites, advances bonusStage and saves.
     * A confirm key then either unlocks the first extra, ends the game after level 8, or moves on
     * to the next level the way the result screen does.
     */
    private static void runBonusScreen() {
        stateFrame++;
        int level = currentLevel - 1;
        if (stateFrame == 1) {
            bannerSprite = new Sprite(0, 0, sheets[8]);
            bannerSprite.setAnimation(2);
            effectSprite = new Sprite(0, 0, effectSheet);
            effectSprite.setAnimation(16);
            switch (bonusStage) {
                case 0:
                    bonusSprite = new Sprite(0, 0, sheets[63]);
                    bonusSprite.setAnimation(175);
                    break;
                default:
                    break;
            }
            drawTitleCard(99, 95);
            // bonusStage is advanced here, so the threshold checked on exit is indexed one past
            // the stage the screen was entered with.
            bonusStage++;
            saveGame(true);
        }
        if ((pressedKeys & 0x14020) != 0) {
            bannerSprite = null;
            bonusSprite = null;
            effectSprite = null;
            extraSprite = null;
            overlaySprite = null;
            badgeSprite = null;
            int items = totalItems();
            // Taking the unlock spends a point, sets unlockFlags[0] and saves before moving to
            // screen 44.
            if (bonusThresholds[bonusStage] <= items && bonusStage < 1) {
                playSound(2);
                screenState = 44;
                stateFrame = 0;
                pointsSpent++;
                unlockFlags[0] = 1;
                saveGame(true);
            } else if (level == 8) {
                while (menuDepth >= 0) {
                    popScreen();
                }
                showDialog(getText(2, 215), -2L, 48);
            } else {
                nextLevel = level + 1;
                nextArea = currentArea;
                popScreen();
                if (autoAdvance) {
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(0, 0, 208, 204);
                    if (currentLevel >= 9) {
                        currentLevel = 0;
                    }
                    while (!stageUnlocked[nextLevel]) {
                        nextLevel++;
                    }
                    nextArea = levelAreas[nextLevel];
                    subStep = 0;
                    startLevel();
                    menuSelection = -1;
                    drawLevelIntro(bufferGraphics);
                    resumeGame();
                    return;
                }
                screenState = 12;
                stateFrame = 0;
            }
        }
        graphics.setClip(0, 0, 208, 204);
        graphics.clipRect(0, 0, 208, 204);
        graphics.drawImage(bufferImage, 0, 0, 20);
        if (bannerSprite != null) {
            bannerSprite.draw(graphics, true);
            bannerSprite.update();
        }
        if (bonusSprite != null) {
            bonusSprite.draw(graphics, true);
            bonusSprite.update();
        }
        if (effectSprite != null) {
            effectSprite.draw(graphics, true);
            effectSprite.update();
            // When the effect's animation 16 finishes, it switches to animation 17 and keeps
            // playing.
            if (effectSprite.isAnimationDone()) {
                effectSprite.setAnimation(17);
            }
        }
        if (extraSprite != null) {
            extraSprite.draw(graphics, true);
            extraSprite.update();
        }
        if (overlaySprite != null) {
            overlaySprite.draw(graphics, true);
            overlaySprite.update();
        }
        if (badgeSprite != null) {
            badgeSprite.draw(graphics, true);
            badgeSprite.update();
        }
    }

    /**
     * Shows level information: wrapped text on screen 30, a title card with caption on screen 32,
     * and an animated demo in a clipped window on any other screen (31). For level 1 a confirm key
     * leads from 31 to 30 and then to 32; everything else returns to screen 19.
     */
    private static void runMenuScreen() {
        stateFrame++;
        if (stateFrame == 1) {
            if (ensureStageLoaded()) {
                return;
            }
            int animation = -1;
            int textId = -1;
            // Levels 1, 2 and 3 select texts 50, 51 and 53; any other level leaves textId at -1,
            // so text 49 is used.
            if (screenState == 30) {
                switch (currentLevel) {
                    case 1:
                        textId = 0;
                        break;
                    case 2:
                        textId = 1;
                        break;
                    case 3:
                        textId = 3;
                        break;
                    default:
                        break;
                }
                drawInfoText(50 + textId);
            } else if (screenState == 32) {
                switch (currentLevel) {
                    case 0:
                        textId = 146;
                        break;
                    case 1:
                        textId = 145;
                        break;
                    default:
                        break;
                }
                drawTitleCard(99, 95);
                titleFont.paletteIndex = 0;
                titleFont.drawWrapped(bufferGraphics, getText(2, textId), 104, 160, 188, 3);
            } else {
                demoSprite.posX = 0;
                demoSprite.posY = 0;
                // The demo restarts at the origin with flag bits 0x18001 cleared. Levels not
                // listed keep animation -1 and target posY 0.
                demoSprite.flags &= ~0x18001;
                demoTarget.posY = 0;
                switch (currentLevel) {
                    case 1:
                        animation = 17;
                        demoTarget.posX = 5120;
                        demoTarget.posY = 25600;
                        break;
                    case 4:
                        animation = 17;
                        demoTarget.posX = 22528;
                        demoTarget.posY = 25600;
                        break;
                    case 5:
                        animation = 18;
                        demoTarget.posX = 28160;
                        demoTarget.posY = 25600;
                        break;
                    default:
                        break;
                }
                demoSprite.setAnimation(animation);
            }
        }
        graphics.setClip(0, 0, 208, 204);
        graphics.clipRect(0, 0, 208, 204);
        graphics.drawImage(bufferImage, 0, 0, 20);
        if (screenState == 31) {
            graphics.setClip(10, 70, 188, 84);
            graphics.clipRect(10, 70, 188, 84);
            // A demo sprite that has stopped moving is snapped back to the origin, so the demo
            // repeats.
            if (demoSprite.velocityX == 0 && demoSprite.velocityY == 0) {
                demoSprite.posX = 0;
                demoSprite.posY = 0;
            }
            if (!Sprite.isMotionEnabled()) {
                demoSprite.motion.speed = 0;
            }
            demoSprite.paint(graphics);
            demoSprite.update();
        }
        if ((pressedKeys & 0x14020) != 0) {
            playSound(2);
            if (screenState == 31 && currentLevel == 1) {
                screenState = 30;
            } else if (screenState == 30 && currentLevel == 1) {
                screenState = 32;
            } else {
                screenState = 19;
            }
            stateFrame = 0;
        }
    }

    /**
     * Draws the per-level score table once on its setup frame and then only copies the buffer.
     * Back shows menu 34, pops this screen and repaints the buffer with the background color.
     */
    private static void runScoreScreen() {
        stateFrame++;
        if ((activeKeys & 0x8000) != 0) {
            showMenu(34);
            popScreen();
            redrawFlags = -1;
            bufferGraphics.setClip(0, 0, 208, 204);
            bufferGraphics.clipRect(0, 0, 208, 204);
            bufferGraphics.setColor(1856407);
            bufferGraphics.fillRect(0, 0, 208, 204);
            return;
        }
        if (stateFrame == 1) {
            drawTitleCard(92, 99);
            levelScores[9] = 0;
            font.drawString(bufferGraphics, getText(2, 35), 14, 49, 20);
            font.drawString(bufferGraphics, getText(2, 36), 130, 49, 24);
            font.drawString(bufferGraphics, getText(2, 37), 193, 49, 24);
            // Levels reached add to the total in slot 9 and show their score; the others show text
            // 166. Rows are 13 pixels scaled by 204/320, with the multiply done first: level 3
            // gives 3*13*204/320 = 24, so y 89.
            for (int level = 0; level < 9; level++) {
                if (level < levelsReached) {
                    levelScores[9] += levelScores[level];
                    font.drawString(bufferGraphics, getText(2, 3 + level), 14, 65 + level * 13 * 204 / 320, 20);
                    font.drawString(bufferGraphics, "" + levelScores[level], 130, 65 + level * 13 * 204 / 320, 24);
                } else {
                    font.drawString(bufferGraphics, getText(2, 3 + level), 14, 65 + level * 13 * 204 / 320, 20);
                    font.drawString(bufferGraphics, getText(2, 166), 130, 65 + level * 13 * 204 / 320, 17);
                }
            }
            // slot 9 holds the lowest grade of all levels
            levelGrades[9] = 3;
            for (int level = 0; level < 9; level++) {
                if (levelGrades[level] < levelGrades[9]) {
                    levelGrades[9] = levelGrades[level];
                }
            }
            font.drawString(bufferGraphics, getText(2, 171), 14, 148, 20);
            font.drawString(bufferGraphics, "" + levelScores[9], 130, 148, 24);
            bufferGraphics.setColor(6000848);
            bufferGraphics.drawLine(8, 57, 194, 57);
            bufferGraphics.drawLine(8, 145, 194, 145);
        }
        graphics.drawImage(bufferImage, 0, 0, 20);
    }

    /**
     * Returns true after starting a resource load and switching to screen 36, with the caller's
     * screen saved in returnState. Load modes 5 and 6 are kept and every other mode is reset to 0.
     */
    private static boolean ensureStageLoaded() {
        if (stageSheet == null) {
            setLoading(true);
            loadResources();
            returnState = screenState;
            if (loadMode != 6 && loadMode != 5) {
                loadMode = 0;
            }
            screenState = 36;
            return true;
        }
        return false;
    }

    private static void drawInfoText(int textId) {
        font.drawWrapped(bufferGraphics, getText(2, textId), 13, 247, 188, 36);
        bufferGraphics.setColor(6000848);
        // The divider is drawn 10 pixels above the text block height measured by the wrapped draw,
        // counted up from y 252.
        bufferGraphics.drawLine(13, 252 - SpriteSheet.textBlockHeight - 10, 195, 252 - SpriteSheet.textBlockHeight - 10);
    }

    /**
     * Sets every collectible slot to 1 and refills the energy slots. Gems and stars are set only
     * for the first 7 entries, the same range totalItems counts.
     */
    private static void resetCollectibles() {
        for (int index = 0; index < 7; index++) {
            gemItems[index] = 1;
            starItems[index] = 1;
        }
        for (int index = 0; index < keyItems.length; index++) {
            keyItems[index] = 1;
        }
        for (int index = 0; index < coinItems.length; index++) {
            coinItems[index] = 1;
        }
        for (int index = 0; index < bonusItems.length; index++) {
            bonusItems[index] = 1;
        }
        for (int index = 0; index < energyValues.length; index++) {
            if (3 == index % 3) {
                energyValues[index] = 0;
            } else {
                energyValues[index] = 40;
            }
        }
    }

    /**
     * Counts one level's gems, stars and bonus item; the level must be a valid index into all
     * three arrays.
     */
    private static int levelItemTotal(int level) {
        return gemItems[level] + starItems[level] + bonusItems[level];
    }

    /**
     * Sums gems and stars over the first 7 levels and every bonus item slot.
     */
    private static int totalItems() {
        int total = 0;
        for (int level = 0; level < 7; level++) {
            total = total + gemItems[level] + starItems[level];
        }
        for (int index = 0; index < bonusItems.length; index++) {
            total += bonusItems[index];
        }
        return total;
    }

    /**
     * Each 20 units of energy is worth one point, rounded down, and points already spent are
     * subtracted. For example, 10 items with 120 energy and 1 spent gives 10 + 6 - 1 = 15.
     */
    private static int availablePoints() {
        return totalItems() + totalEnergy() / 20 - pointsSpent;
    }

    /**
     * Adds the energy bytes as Java's signed values.
     */
    private static int totalEnergy() {
        int total = 0;
        for (int index = 0; index < energyValues.length; index++) {
            total += energyValues[index];
        }
        return total;
    }
}
