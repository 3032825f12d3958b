/*
 * Runs several frame-by-frame screens of a MIDP game: a text reader that reveals pages gradually,
 * the level result and stage intro screens, an options/preview screen, the score table, and the
 * point bookkeeping behind unlocks. Each update routine is called once per frame and bumps
 * stateFrame. On frame 1 it does its one-time drawing, mostly into bufferGraphics, then draws
 * backgroundImage onto screenGraphics and reacts to the keyPressed or heldKeys bitmasks. Screens
 * change by assigning state and zeroing stateFrame, or through pushState/popState, so the new
 * screen repeats its setup on its next call. splitTextIntoLines cuts long texts into textPages and
 * sets lastPage and pageIndex for the reader and hint code; available points are getTotalPoints
 * plus sumCosts()/20 minus spentPoints.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoundState extends Canvas implements Runnable {
    public static boolean debugFlag = false;
    public static String version = "x.x.x";
    /**
     * Selects the active screen; the values tested or assigned here are 12, 19, 29, 30, 31, 32,
     * 36, 40, 41 and 44.
     */
    public static int state;
    public static int subState;
    /**
     * The state that beginLoadIfMissing saves before it switches to the loading state 36.
     */
    public static int returnState;
    public static int stateParam;
    /**
     * Counts update calls since the last screen change; every transition sets it to 0, so the next
     * call sees 1 and runs that screen's one-time setup.
     */
    public static int stateFrame = 0;
    /**
     * Counts presses of the 32768 key in the text reader; while it is nonzero the reader stops
     * advancing stateFrame.
     */
    public static int confirmStep = 0;
    /**
     * Holds 32768 so the reader's skip sequence continues on later frames without the key being
     * held; set to -1 when the reader exits.
     */
    public static int pendingKey = 0;
    /**
     * Set to 2 by the first skip press in the text reader.
     */
    public static int cancelMode = 0;
    public static int menuCursor;
    public static boolean paused = false;
    public static volatile boolean running = false;
    public static Sprite logoSheet;
    public static Sprite menuSheet;
    public static Sprite textFont;
    public static Sprite infoFont;
    public static Sprite iconSheet;
    public static Sprite[] spriteSheets;
    public static Sprite gameSheet;
    public static Sprite effectSheet;
    public static int[] colorTable;
    public static Sprite2 mainSprite;
    public static Sprite2 extraSprite;
    public static Sprite2 effectSprite;
    public static Sprite2 bonusSprite;
    public static Sprite2 overlaySprite;
    public static Sprite2 badgeSprite;
    public static Sprite2 playerSprite;
    public static Sprite2 enemySprite;
    public static Sprite2 itemSprite;
    public static Sprite2 cursorSprite;
    public static Sprite2 previewPartner;
    public static Sprite2 previewSprite;
    public static boolean[] levelAvailable;
    /**
     * Nonzero forces the text reader to redraw its side pair; the reader clears it every frame and
     * the result screens set it to -1.
     */
    public static int redrawRequest;
    /**
     * Bit 1 is set when the text reader finishes.
     */
    public static int eventFlags;
    public static int[] keyCodes;
    /**
     * One-shot guard: once set, the reader skips its full-text draw on all later calls.
     */
    private static boolean textDrawn;
    public static Graphics screenGraphics;
    public static int loadMode;
    /**
     * popState is called while this is 0 or more, so such a loop unwinds every pushed screen.
     */
    public static int stateDepth;
    public static int loadStep;
    public static int blinkTimer;
    public static int shakeTimer;
    public static int fadeLevel;
    public static int maxLevel;
    public static int scoreDisplay;
    public static int lastRating;
    /**
     * updateResults receives currentLevel - 1, and the auto-advance code wraps values of 9 or more
     * back to 0.
     */
    public static int currentLevel;
    public static int defaultStage;
    public static int nextLevel;
    public static int nextStage;
    public static boolean autoAdvance;
    public static int[] levelRatings;
    /**
     * Entries 0 to 8 hold per-level scores; the score screen recomputes entry 9 as their total.
     */
    public static int[] scores;
    /**
     * Entries 0 to 8 hold per-level grades; the score screen stores their minimum in entry 9.
     */
    public static byte[] levelGrades;
    /**
     * Stored in ticks; the result screen divides by 12 to get seconds.
     */
    public static int[] levelTimes;
    public static byte[] bonusItems;
    public static byte[] collectedItems;
    public static byte[] foundSecrets;
    public static byte[] extraFlags;
    public static byte[] optionFlags;
    public static byte[] rewardUnits;
    /**
     * Incremented on frame one of every stage intro.
     */
    public static byte introCount;
    /**
     * Subtracted in getAvailablePoints; the stage intro adds one each time it unlocks.
     */
    public static int spentPoints;
    /**
     * Entry 0 becomes 1 on unlock, and while it is still 0 the result screen may show the extra
     * reward text.
     */
    public static byte[] unlockFlags;
    public static final int[] rewardThresholds;
    public static final int[] introThresholds;
    public static int[] levelStages;
    /**
     * Starts at -1 after splitTextIntoLines, so the first increment selects page 0.
     */
    public static int pageIndex;
    /**
     * Index of the final page, or -1 when the result screen has no pages.
     */
    public static int lastPage;
    /**
     * Number of characters of currentText shown while state is 29.
     */
    public static int revealLength;
    /**
     * Frames a page needs to reveal; stateFrame beyond revealDuration + 60000 marks the page as
     * finished.
     */
    public static int revealDuration;
    public static String currentText;
    public static String[] textPages;
    public static byte textVariant;
    public static int messageTimer;
    public static int elapsedTicks;
    public static int extraSeconds;
    public static int highlightIndex;
    public static Image backgroundImage;
    public static Graphics bufferGraphics;
    /**
     * Tested by the stage intro and options screens, while the other screens test keyPressed.
     */
    public static int heldKeys;
    public static int keyPressed;

    /**
     * Advances the text reader one frame. On frame 1 it moves to the next page and derives its
     * reveal time; later keys either finish the reveal, end the reader, or start the two-step skip
     * through confirmStep and pendingKey.
     */
    private static void updateScrollingText() {
        if (confirmStep == 0) {
            stateFrame++;
        }

        // setClip replaces any clip left by another routine, and clipRect then intersects it with
        // the same rectangle, so drawing is limited to the full 176x204 area.
        screenGraphics.setClip(0, 0, 176, 204);
        screenGraphics.clipRect(0, 0, 176, 204);

        // The line spacing is set on the shared textFont on every frame, so other screens that
        // change it cannot affect this page's layout.
        textFont.lineSpacing = 5;

        // Frame 1 or a redraw request refreshes the side pair, but only frame 1 loads a new page.
        if (stateFrame == 1 || redrawRequest != 0) {
            if (stateFrame == 1) {
                pageIndex++;

                currentText = textPages[pageIndex];

                revealLength = 0;
                revealDuration = 0;
                textDrawn = false;

                // each word adds three frames to the reveal time
                int pos = revealLength;

                // Runs of spaces, dots and commas are skipped, then the next word is consumed, and
                // each pass costs 3 frames. Trailing separators add one more pass: "Hi, you." ends
                // with revealDuration 9, not 6.
                while (pos < currentText.length()) {
                    while (pos < currentText.length() && (currentText.charAt(pos) == ' ' || currentText.charAt(pos) == '.' || currentText.charAt(pos) == ',')) {
                        pos++;
                    }

                    while (pos < currentText.length() && currentText.charAt(pos) != ' ' && currentText.charAt(pos) != '.' && currentText.charAt(pos) != ',') {
                        pos++;
                    }

                    revealDuration += 3;
                }
            }

            // Side pair at 96 and 99, the same pair drawn below while a skip confirmation is
            // pending.
            drawSidePair(screenGraphics, 96, 99);
        }

        // Cleared every frame, so a redraw request is served at most once.
        redrawRequest = 0;

        if (!textDrawn) {
            // Sets stateFrame to half the text length and reveals the whole text, so the first
            // draw shows the complete page.
            stateFrame = currentText.length() >> 1;
            revealLength = currentText.length();

            // Anchor 20 is Graphics.TOP | LEFT, so the buffer image is placed at the top-left
            // corner.
            screenGraphics.drawImage(backgroundImage, 0, 0, 20);

            drawCurrentText();

            textDrawn = true;
        }

        // 16416 is 16384 | 32. The first such press while text is still revealing completes the
        // reveal and returns, and a press after that moves stateFrame past the finished mark.
        if ((keyPressed & 16416) != 0) {
            if (stateFrame < revealDuration) {
                stateFrame = revealDuration;
                revealLength = currentText.length();
                return;
            }

            // The +60000 offset puts stateFrame beyond any reveal time, which the exit check below
            // tests.
            stateFrame = revealDuration + 60000 + 1;
        } else if (pendingKey == 32768 || (keyPressed & 32768) != 0) {
            if (confirmStep == 0) {
                cancelMode = 2;
            }

            // The first press only arms the skip; on the next call pendingKey keeps this branch
            // active, confirmStep is 1, and the reader jumps to the last page marked finished.
            if (confirmStep < 1) {
                confirmStep++;
                pendingKey = 32768;
            } else {
                confirmStep = 0;
                stateFrame = revealDuration + 60000 + 1;
                pageIndex = lastPage;
            }
        }

        // 49184 is 32768 | 16384 | 32. The exit needs no pending confirmation, a finished page and
        // either the armed skip or one of these keys; a 16416 press that just finished the page
        // therefore exits in the same call.
        if (confirmStep == 0 && stateFrame > revealDuration + 60000 && (pendingKey == 32768 || (keyPressed & 49184) != 0)) {
            pendingKey = -1;
            currentText = null;
            resetGameState(4);
            eventFlags |= 1;
        }

        if (confirmStep > 0) {
            drawSidePair(screenGraphics, 96, 99);
        }
    }

    /**
     * Draws currentText into the 16,42 box 147 wide. In state 29 only the first revealLength
     * characters are drawn, with a blinking cursor and a bottom prompt; other states draw the
     * whole text.
     */
    private static void drawCurrentText() {
        screenGraphics.setClip(0, 0, 176, 204);
        screenGraphics.clipRect(0, 0, 176, 204);

        if (state == 29) {
            // The visible range is reset to -1 right after the box is drawn so later text drawing
            // on the shared Sprite class shows all characters.
            Sprite.visibleStart = 0;
            Sprite.visibleEnd = revealLength;

            textFont.drawTextBox(screenGraphics, currentText, 16, 42, 147, 20);

            Sprite.visibleStart = -1;
            Sprite.visibleEnd = -1;

            // The cursor shows on even frames and is placed at the position left in Sprite.cursorX
            // and Sprite.cursorY.
            if ((stateFrame & 1) == 0) {
                textFont.drawText(screenGraphics, "_", Sprite.cursorX, Sprite.cursorY + 3, 20);
            }

            // Text 335 is shown while more pages follow; text 336 appears on the last page once
            // stateFrame reaches half the text length.
            if (pageIndex < lastPage) {
                textFont.drawText(screenGraphics, getText(2, 335), 88, 178, 33);
            } else if (stateFrame >= currentText.length() >> 1) {
                textFont.drawText(screenGraphics, getText(2, 336), 88, 178, 33);
            }
        } else {
            textFont.drawTextBox(screenGraphics, currentText, 16, 42, 147, 20);
        }
    }

    /**
     * Paginates text (textGroup, textIndex) for a box maxWidth by maxHeight. It adds each word's
     * width, taken from Sprite.lastCharWidth after marking the word with Sprite.markStart/markEnd,
     * wraps lines, and records page starts in pageStarts. It then builds trimmed textPages and
     * resets the reader's page state.
     */
    private static void splitTextIntoLines(int textGroup, int textIndex, int maxWidth, int maxHeight) {
        String text = getText(textGroup, textIndex);

        int lineCount = 0;
        int pageCount = 1;
        // pageStarts[0] stays 0 as the first page start, and the final store at
        // pageStarts[pageCount++] needs pageCount below 20, so a text can produce at most 18
        // breaks.
        int[] pageStarts = new int[20];
        int length = text.length();
        int wordStart = 0;
        int lineWidth = 0;
        // Lines per page are maxHeight divided by line spacing plus the low byte of metrics[0];
        // with maxHeight 45, spacing 5 and a low byte of 10, a page holds 3 lines.
        int maxLines = maxHeight / (textFont.lineSpacing + (textFont.metrics[0] & 255));

        for (int i = 0; i < length; i++) {
            // The last character also closes a word, so its markEnd is i + 1 and the final word is
            // included.
            if (text.charAt(i) == ' ' || text.charAt(i) == '-' || i == length - 1) {
                Sprite.markStart = wordStart;

                if (i == length - 1) {
                    Sprite.markEnd = i + 1;
                } else {
                    Sprite.markEnd = i;
                }

                textFont.setText(text.substring(pageStarts[pageCount]));

                // When a word overflows, the line count grows and the new line starts with that
                // word's width; reaching maxLines starts a new page at the word.
                if ((lineWidth = lineWidth + Sprite.lastCharWidth) > maxWidth) {
                    lineCount++;
                    lineWidth = Sprite.lastCharWidth;

                    if (lineCount >= maxLines) {
                        pageStarts[pageCount] = wordStart;
                        pageCount++;
                        lineCount = 0;
                    }
                }

                wordStart = i;
            }

            // A newline counts a wrap caused by its word, then always ends the line, so it can
            // open a new page by itself.
            if (text.charAt(i) == '\n') {
                Sprite.markStart = wordStart;
                Sprite.markEnd = i + 1;

                textFont.setText(text.substring(pageStarts[pageCount]));

                if ((lineWidth = lineWidth + Sprite.lastCharWidth) > maxWidth) {
                    lineCount++;

                    if (lineCount >= maxLines) {
                        pageStarts[pageCount] = wordStart;
                        pageCount++;
                        lineCount = 0;
                    }
                }

                lineCount++;

                if (lineCount >= maxLines) {
                    pageStarts[pageCount] = wordStart;
                    pageCount++;
                    lineCount = 0;
                }

                lineWidth = 0;
                wordStart = i;
            }

            // '#' forces a page break
            if (text.charAt(i) == '#') {
                pageStarts[pageCount] = i;
                pageCount++;
                lineWidth = 0;
                wordStart = i;
                lineCount = 0;
            }
        }

        // Closing entry: page k spans pageStarts[k] to pageStarts[k + 1], giving pageCount - 1
        // pages.
        pageStarts[pageCount++] = length;
        textPages = new String[pageCount - 1];

        for (int i = 1; i < pageCount; i++) {
            int start = pageStarts[i - 1];
            int end = pageStarts[i];

            // Leading and trailing '#' and spaces are trimmed, so the break markers never appear
            // in a page.
            while (text.charAt(start) == '#' || text.charAt(start) == ' ') {
                start++;
            }

            while (text.charAt(end - 1) == '#' || text.charAt(end - 1) == ' ') {
                end--;
            }

            textPages[i - 1] = text.substring(start, end);
        }

        Sprite.markStart = -1;
        Sprite.markEnd = -1;

        lastPage = textPages.length - 1;
        // With pageIndex -1 and stateFrame 0, the reader's next frame advances to page 0.
        pageIndex = -1;
        stateFrame = 0;
    }

    /**
     * Label at x 18 and value at x 158 on the same row, the layout of the result lines.
     */
    private static void drawLabelPair(Graphics g, int y, String lS, String rS) {
        drawLabelPairAt(g, 18, 158, y, lS, rS);
    }

    private static void drawLabelPairAt(Graphics g, int leftX, int rightX, int y, String lS, String rS) {
        textFont.drawText(g, lS, leftX, y, 20);
        textFont.drawText(g, rS, rightX, y, 24);
    }

    /**
     * Redraws the title screen and prompt each frame; a 16416 key moves to state 19, draws the
     * menu title and stops the sound.
     */
    private static void updateStartPrompt() {
        stateFrame++;

        drawTitleScreen();
        textFont.drawText(screenGraphics, getText(1, 89), 88, 198, 3);

        if ((keyPressed & 16416) != 0) {
            state = 19;
            stateFrame = 0;
            drawMenuTitle(0);
            stopSound();
        }
    }

    /**
     * Prepares the result screen, then runs its first update with the 0-based index currentLevel -
     * 1.
     */
    private static void confirmSelection() {
        prepareResultScreen();

        updateResults(currentLevel - 1);
    }

    /**
     * Result and summary screen for states 19, 40, 41 and others. Frame 1 draws the time and
     * rating lines into the buffer and may paginate a reward text. Frame 2 releases preview
     * sprites, and later frames handle paging, leaving or advancing to the next level, then draw
     * the sprites and the current hint page.
     */
    private static void updateResults(int levelIndex) {
        stateFrame++;

        if (stateFrame == 1) {
            lastPage = -1;

            if (state != 40) {
                // If game assets are missing, the screen switches to loading and skips this frame.
                if (beginLoadIfMissing()) {
                    return;
                }
            }

            if (state != 40) {
                drawScreenFrame(state == 41 ? 92 : 70, state == 41 ? 99 : 95);
            }

            // Results are stored per level index, so the level argument selects the entry.
            int idx4 = levelIndex;

            // 900 stored ticks give 75 seconds, shown as 1:15.
            int seconds = levelTimes[idx4] / 12;
            int rating = levelRatings[idx4];

            if (state == 19) {
                // The reward text appears only once enough points are available and the unlock is
                // still unclaimed; its pages go into a 165x45 box.
                if (getAvailablePoints() >= rewardThresholds[0] && unlockFlags[0] == 0) {
                    splitTextIntoLines(2, 223 + textVariant, 165, 45);

                    // pageIndex 0 and stateFrame 1 make the first page current; the next call
                    // increments stateFrame to 2 and runs the release step.
                    pageIndex = 0;
                    stateFrame = 1;

                    bufferGraphics.setColor(1856407);
                    bufferGraphics.fillRect(0, 174, 176, 30);

                    drawSidePairDim(bufferGraphics, 99, 95);
                }

                // State 19 shows the run just played, using elapsedTicks and lastRating instead of
                // the stored slot.
                seconds = elapsedTicks / 12;
                rating = lastRating;
            }

            int secondPart = seconds % 60;
            int minutePart = seconds / 60;

            String secondText;

            // Seconds below 10 get a leading zero, so 65 seconds prints as 1:05.
            if (secondPart < 10) {
                secondText = new StringBuffer().append("0").append(secondPart).toString();
            } else {
                secondText = new StringBuffer().append(secondPart).append("").toString();
            }

            if (state == 19) {
                drawLabelPair(bufferGraphics, 59, getText(2, 197), new StringBuffer().append(minutePart).append(":").append(secondText).toString());
                drawLabelPair(bufferGraphics, 67, getText(2, 195), getText(2, 38 + rating));
                drawLabelPair(bufferGraphics, 75, getText(2, 196), new StringBuffer().append("").append(extraSeconds).toString());

                // The total line adds extraSeconds before splitting, so 75 + 50 seconds prints as
                // 2:05.
                int totalSecondPart = (seconds + extraSeconds) % 60;
                int totalMinutePart = (seconds + extraSeconds) / 60;

                String totalSecondText;

                if (totalSecondPart < 10) {
                    totalSecondText = new StringBuffer().append("0").append(totalSecondPart).toString();
                } else {
                    totalSecondText = new StringBuffer().append(totalSecondPart).append("").toString();
                }

                drawLabelPair(bufferGraphics, 83, getText(2, 162), new StringBuffer().append(totalMinutePart).append(":").append(totalSecondText).toString());
            } else {
                drawLabelPair(bufferGraphics, 67, getText(2, 195), getText(2, 38 + rating));
            }

            if (state != 40) {
                redrawRequest = -1;
            }
        }

        if (state != 40 && stateFrame == 2) {
            // Dropping these references and the shared frame tables before System.gc() lets the
            // collector free the preview graphics once the result screen has been drawn.
            previewSprite = null;
            Sprite2.sharedFrames = null;
            Sprite2.sharedMasks = null;
            Sprite2.sharedOffsets = null;
            previewPartner = null;

            System.gc();
        }

        if (state != 40) {
            redrawRequest = 0;

            screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        }

        if (state != 40 && state != 41) {
            // 81952 is 65536 | 16384 | 32. With pages present, these keys move to the next page,
            // clamped at lastPage; without pages they leave the screen.
            if ((keyPressed & 81952) != 0) {
                if (lastPage > -1) {
                    pageIndex++;

                    if (pageIndex > lastPage) {
                        pageIndex = lastPage;
                    }

                    if (pageIndex == lastPage) {
                        bufferGraphics.setColor(0);
                        bufferGraphics.fillRect(0, 174, 176, 30);

                        drawSidePair(bufferGraphics, 70, 99);
                    }
                } else {
                    if (state == 19) {
                        // After slot 8 every pushed screen is popped and a message is shown, with
                        // 48 or 6 as its last argument depending on PurchaseStore.isEnabled().
                        if (levelIndex == 8) {
                            while (stateDepth >= 0) {
                                popState();
                            }

                            if (PurchaseStore.isEnabled()) {
                                setMessage(getText(2, 215), -2L, 48);
                            } else {
                                setMessage(getText(2, 215), -2L, 6);
                            }
                        } else {
                            nextLevel = levelIndex + 1;
                            nextStage = defaultStage;

                            popState();

                            // Auto-advance skips unavailable levels from levelIndex + 1 upward, so
                            // some later entry of levelAvailable must be true or the index runs
                            // past the array. It then takes that level's stage, pushes a screen
                            // and returns before the sprite cleanup.
                            if (autoAdvance) {
                                bufferGraphics.setColor(0);
                                bufferGraphics.fillRect(0, 0, 176, 204);

                                if (currentLevel >= 9) {
                                    currentLevel = 0;
                                }

                                while (!levelAvailable[nextLevel]) {
                                    nextLevel++;
                                }

                                nextStage = levelStages[nextLevel];
                                confirmStep = 0;

                                pushState();

                                highlightIndex = -1;

                                drawFooter(bufferGraphics);
                                resetWord();

                                return;
                            }

                            state = 12;
                            stateFrame = 0;
                        }
                    } else {
                        popState();

                        redrawRequest = -1;
                    }

                    mainSprite = null;
                    extraSprite = null;
                    effectSprite = null;
                    bonusSprite = null;
                    overlaySprite = null;
                }
            }

            // The 32768 key calls initLevel only when there are no pages or the last page is
            // showing.
            if ((keyPressed & 32768) != 0 && (lastPage <= -1 || pageIndex >= lastPage)) {
                initLevel();
            }

            if (lastPage > -1 && pageIndex == lastPage) {
                drawSidePairDim(bufferGraphics, 70, 99);
            } else if (lastPage <= -1) {
                drawSidePairDim(bufferGraphics, 70, 95);
            }
        } else if (state == 41 && (keyPressed & 49184) != 0) {
            mainSprite = null;
            extraSprite = null;
            effectSprite = null;
            bonusSprite = null;
            overlaySprite = null;

            popState();

            redrawRequest = -1;
        } else if ((keyPressed & 1) != 0 && levelIndex == nextLevel && state == 41) {
            mainSprite = null;
            extraSprite = null;
            effectSprite = null;
            bonusSprite = null;
            overlaySprite = null;

            popState();

            redrawRequest = -1;
        }

        if (mainSprite != null) {
            mainSprite.draw(screenGraphics, true);
            mainSprite.update();
        }

        if (extraSprite != null) {
            extraSprite.draw(screenGraphics, true);
            extraSprite.update();
        }

        if (effectSprite != null) {
            effectSprite.draw(screenGraphics, true);
            effectSprite.update();
        }

        if (bonusSprite != null) {
            bonusSprite.draw(screenGraphics, true);
            bonusSprite.update();
        }

        if (overlaySprite != null) {
            overlaySprite.draw(screenGraphics, true);
            overlaySprite.update();
        }

        // The current page is drawn as a hint at 122 each frame once paging is active.
        if (lastPage > -1) {
            showHint(122, textPages[pageIndex]);
        }
    }

    /**
     * Stage intro screen. Frame 1 builds the intro sprites, counts the intro and saves. A held
     * 81952 key either claims the unlock (state 44) when introThresholds at the intro count
     * before this visit's increment allows it, or leaves like the result screen, including the same
     * auto-advance search.
     */
    private static void updateStageIntro() {
        stateFrame++;

        int idx = currentLevel - 1;

        if (stateFrame == 1) {
            mainSprite = new Sprite2(0, 0, spriteSheets[8]);
            mainSprite.setAnimation(2);
            effectSprite = new Sprite2(0, 0, effectSheet);
            effectSprite.setAnimation(16);

            switch (introCount) {
                case 0:
                    extraSprite = new Sprite2(0, 0, spriteSheets[63]);
                    extraSprite.setAnimation(175);
                    break;

                default:
                    break;
            }

            drawScreenFrame(99, 95);

            introCount++;

            // Saving right after the increment keeps the stored intro count in step with this
            // field.
            syncRecordStore(true);
        }

        if ((heldKeys & 81952) != 0) {
            mainSprite = null;
            extraSprite = null;
            effectSprite = null;
            bonusSprite = null;
            overlaySprite = null;
            badgeSprite = null;

            int totalPoints = getTotalPoints();

            // totalPoints here excludes the sumCosts and spentPoints adjustments used by
            // getAvailablePoints.
            if (introCount <= 1 && introThresholds[introCount - 1] <= totalPoints) {
                setInputLock(2);

                state = 44;
                stateFrame = 0;

                spentPoints++;

                // Marks the unlock claimed, so the result screen stops offering the reward text;
                // the record store is synced at once.
                unlockFlags[0] = 1;

                syncRecordStore(true);
            } else {
                if (idx == 8) {
                    while (stateDepth >= 0) {
                        popState();
                    }

                    setMessage(getText(2, 215), -2L, 48);
                } else {
                    nextLevel = idx + 1;
                    nextStage = defaultStage;

                    popState();

                    if (autoAdvance) {
                        bufferGraphics.setColor(0);
                        bufferGraphics.fillRect(0, 0, 176, 204);

                        if (currentLevel >= 9) {
                            currentLevel = 0;
                        }

                        while (!levelAvailable[nextLevel]) {
                            nextLevel++;
                        }

                        nextStage = levelStages[nextLevel];
                        confirmStep = 0;

                        pushState();

                        highlightIndex = -1;

                        drawFooter(bufferGraphics);
                        resetWord();

                        return;
                    }

                    state = 12;
                    stateFrame = 0;
                }
            }
        }

        screenGraphics.setClip(0, 0, 176, 204);
        screenGraphics.clipRect(0, 0, 176, 204);
        screenGraphics.drawImage(backgroundImage, 0, 0, 20);

        if (mainSprite != null) {
            mainSprite.draw(screenGraphics, true);
            mainSprite.update();
        }

        if (extraSprite != null) {
            extraSprite.draw(screenGraphics, true);
            extraSprite.update();
        }

        if (effectSprite != null) {
            effectSprite.draw(screenGraphics, true);
            effectSprite.update();

            // When effect animation 16 finishes, the sprite switches to 17 and keeps that
            // animation.
            if (effectSprite.isAnimationDone()) {
                effectSprite.setAnimation(17);
            }
        }

        if (bonusSprite != null) {
            bonusSprite.draw(screenGraphics, true);
            bonusSprite.update();
        }

        if (overlaySprite != null) {
            overlaySprite.draw(screenGraphics, true);
            overlaySprite.update();
        }

        if (badgeSprite != null) {
            badgeSprite.draw(screenGraphics, true);
            badgeSprite.update();
        }
    }

    /**
     * Options screen states 30, 31 and 32. Frame 1 draws a footer text (30), an info box (32) or
     * sets up the preview sprite (31), all chosen by currentLevel. A held key then steps level 1
     * through 31, 30 and 32 and sends every other case back to state 19.
     */
    private static void updateOptionsScreen() {
        stateFrame++;

        if (stateFrame == 1) {
            if (beginLoadIfMissing()) {
                return;
            }

            int animation = -1;
            int textIndex = -1;

            if (state == 30) {
                switch (currentLevel) {
                    case 1 :
                        textIndex = 0;
                        break;

                    case 2 :
                        textIndex = 1;
                        break;

                    case 3 :
                        textIndex = 3;
                        break;

                    default :
                        break;
                }

                // currentLevel 1, 2 and 3 select texts 50, 51 and 53; other levels use 49.
                drawFooterText(50 + textIndex);
            } else if (state == 32) {
                switch (currentLevel) {
                    case 0 :
                        textIndex = 146;
                        break;

                    case 1 :
                        textIndex = 145;
                        break;

                    default :
                        break;
                }

                drawScreenFrame(99, 95);

                infoFont.style = 0;
                infoFont.drawTextBox(bufferGraphics, getText(2, textIndex), 88, 160, 156, 3);
            } else {
                previewSprite.x = 0;
                previewSprite.y = 0;
                // Clears bits 0x18001 (bits 0, 15 and 16) of the preview flags before the
                // animation is chosen.
                previewSprite.flags &= ~0x18001;
                previewPartner.y = 0;

                // Levels 1, 4 and 5 choose an animation and a partner position; other levels pass
                // -1 to setAnimation.
                switch (currentLevel) {
                    case 1 :
                        animation = 17;

                        previewPartner.x = 5120;
                        previewPartner.y = 25600;
                        break;

                    case 4 :
                        animation = 17;

                        previewPartner.x = 22528;
                        previewPartner.y = 25600;
                        break;

                    case 5 :
                        animation = 18;

                        previewPartner.x = 28160;
                        previewPartner.y = 25600;
                        break;

                    default :
                        break;
                }

                previewSprite.setAnimation(animation);
            }
        }

        screenGraphics.setClip(0, 0, 176, 204);
        screenGraphics.clipRect(0, 0, 176, 204);
        screenGraphics.drawImage(backgroundImage, 0, 0, 20);

        if (state == 31) {
            // The preview is drawn clipped to the 156x84 window at 10,70.
            screenGraphics.setClip(10, 70, 156, 84);
            screenGraphics.clipRect(10, 70, 156, 84);

            // A preview with no speed is pinned back to the origin every frame.
            if (previewSprite.speedX == 0 && previewSprite.speedY == 0) {
                previewSprite.x = 0;
                previewSprite.y = 0;
            }

            // With animations disabled the preview stays on frame 0.
            if (!Sprite2.animationsEnabled()) {
                previewSprite.animation.frame = 0;
            }

            previewSprite.paint(screenGraphics);
            previewSprite.update();
        }

        if ((heldKeys & 81952) != 0) {
            setInputLock(2);

            if (state == 31 && currentLevel == 1) {
                state = 30;
            } else if (state == 30 && currentLevel == 1) {
                state = 32;
            } else {
                state = 19;
            }

            stateFrame = 0;
        }
    }

    /**
     * Score table. The 32768 key plays sound 34, pops the screen and fills the buffer with the
     * background colour. Frame 1 draws the per-level rows, the total and the separators into the
     * buffer.
     */
    private static void updateScoreScreen() {
        stateFrame++;

        if ((keyPressed & 32768) != 0) {
            playSound(34);
            popState();

            redrawRequest = -1;

            bufferGraphics.setClip(0, 0, 176, 204);
            bufferGraphics.clipRect(0, 0, 176, 204);
            bufferGraphics.setColor(1856407);
            bufferGraphics.fillRect(0, 0, 176, 204);

            return;
        }

        if (stateFrame == 1) {
            drawScreenFrame(92, 99);

            // The total is rebuilt from zero on each visit, so earlier totals are not added twice.
            scores[9] = 0;

            textFont.drawText(bufferGraphics, getText(2, 35), 12, 49, 20);
            textFont.drawText(bufferGraphics, getText(2, 36), 110, 49, 24);
            textFont.drawText(bufferGraphics, getText(2, 37), 163, 49, 24);

            for (int i = 0; i < 9; i++) {
                // Only levels below maxLevel add their score and print it; the rest show text 166
                // instead.
                if (i < maxLevel) {
                    scores[9] += scores[i];

                    // Rows are 13 units apart scaled by 204/320 with integer division: row 1 lands
                    // at 73 and row 8 at 131.
                    textFont.drawText(bufferGraphics, getText(2, 3 + i), 12, 65 + i * 13 * 204 / 320, 20);
                    textFont.drawText(bufferGraphics, new StringBuffer().append("").append(scores[i]).toString(), 110, 65 + i * 13 * 204 / 320, 24);
                } else {
                    textFont.drawText(bufferGraphics, getText(2, 3 + i), 12, 65 + i * 13 * 204 / 320, 20);
                    textFont.drawText(bufferGraphics, getText(2, 166), 110, 65 + i * 13 * 204 / 320, 17);
                }
            }

            // slot 9 holds the lowest grade of all levels
            levelGrades[9] = 3;

            // All nine grades are scanned regardless of maxLevel, so with grades 3, 2, 3 and so
            // on, slot 9 becomes 2.
            for (int i = 0; i < 9; i++) {
                if (levelGrades[i] < levelGrades[9]) {
                    levelGrades[9] = levelGrades[i];
                }
            }

            textFont.drawText(bufferGraphics, getText(2, 171), 12, 148, 20);
            textFont.drawText(bufferGraphics, new StringBuffer().append("").append(scores[9]).toString(), 110, 148, 24);
            bufferGraphics.setColor(6000848);
            bufferGraphics.drawLine(8, 57, 162, 57);
            bufferGraphics.drawLine(8, 145, 162, 145);
        }

        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
    }

    /**
     * Returns true after switching to loading state 36 when gameSheet is null; callers check it on
     * frame 1 and return at once. The current state is kept in returnState, and loadMode is reset
     * to 0 unless it is 5 or 6.
     */
    private static boolean beginLoadIfMissing() {
        if (gameSheet == null) {
            unloadGameAssets(true);
            clearSpriteSlots();

            returnState = state;

            if (loadMode != 6 && loadMode != 5) {
                loadMode = 0;
            }

            state = 36;

            return true;
        }

        return false;
    }

    private static void drawFooterText(int textIndex) {
        textFont.drawTextBox(bufferGraphics, getText(2, textIndex), 13, 247, 156, 36);

        bufferGraphics.setColor(6000848);
        // The separator sits 10 pixels above the text's line height measured back from 252; with a
        // line height of 12 it is drawn at y 230.
        bufferGraphics.drawLine(13, 252 - Sprite.lineHeight - 10, 163, 252 - Sprite.lineHeight - 10);
    }

    /**
     * Sets the first seven collected and secret slots and every extra, option and bonus flag to 1,
     * and fills rewardUnits.
     */
    private static void resetFlags() {
        for (int i = 0; i < 7; i++) {
            collectedItems[i] = 1;
            foundSecrets[i] = 1;
        }

        for (int i = 0; i < extraFlags.length; i++) {
            extraFlags[i] = 1;
        }

        for (int i = 0; i < optionFlags.length; i++) {
            optionFlags[i] = 1;
        }

        for (int i = 0; i < bonusItems.length; i++) {
            bonusItems[i] = 1;
        }

        // Each unit holding 40 adds 2 available points through sumCosts()/20.
        for (int i = 0; i < rewardUnits.length; i++) {
            if (3 == i % 3) {
                rewardUnits[i] = 0;
            } else {
                rewardUnits[i] = 40;
            }
        }
    }

    /**
     * Adds one slot's collected, secret and bonus values; idx must be valid in all three arrays.
     */
    private static int sumSlotPoints(int idx) {
        int sum = 0;

        sum += collectedItems[idx];
        sum += foundSecrets[idx];
        sum += bonusItems[idx];

        return sum;
    }

    /**
     * Only the first seven collected and secret slots count, but every bonusItems entry does;
     * after resetFlags the result is 14 plus bonusItems.length.
     */
    private static int getTotalPoints() {
        int sum = 0;

        for (int i = 0; i < 7; i++) {
            sum += collectedItems[i];
            sum += foundSecrets[i];
        }

        for (int i = 0; i < bonusItems.length; i++) {
            sum += bonusItems[i];
        }

        return sum;
    }

    /**
     * Truncating division: a total of 20, a cost sum of 219 (10 points) and 3 spent points give
     * 27.
     */
    private static int getAvailablePoints() {
        int points = 0;

        points += getTotalPoints();
        points += sumCosts() / 20;
        points -= spentPoints;

        return points;
    }

    /**
     * Byte entries are summed as signed values, so an entry above 127 would subtract.
     */
    private static int sumCosts() {
        int sum = 0;

        for (int i = 0; i < rewardUnits.length; i++) {
            sum += rewardUnits[i];
        }

        return sum;
    }
}
