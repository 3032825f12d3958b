/*
 * Runs a staged resource loader and the menu and level-select screens on a MIDP Canvas, with all
 * state held in static fields. The two loaders do one step per call, chosen by dialogStep, and
 * then return to previousScreen. renderFrame reads the low 16 bits of currentMapData[0] to pick a
 * layout. It paints the static layers once, on the frame where frameCount3 is 1, and copies
 * background to the screen every frame. The selection handlers move currentSlot, redraw the wheel
 * and scene, and use blinkTick with idleTicks to hold a chosen action for a few frames before
 * switching screens.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the loaders, frame painters and input handlers all share one set of
 * fields; the order in which they set and read those fields is what ties them together.
 */
public final class SoundBank extends Canvas implements Runnable {
    public static String version = "x.x.x";

    public static int bonusCount = 0;
    /**
     * Id of the active screen; the loaders set it from previousScreen when they finish, and the
     * selection handlers switch it to 6 or 41.
     */
    public static int screenState = 0;

    public static int currentLevel2 = 0;
    /**
     * Screen that the loaders restore once their last step has run.
     */
    public static int previousScreen = 0;
    public static int frameDelay = 0;
    /**
     * Needs at least five entries: drawMenuLabels always draws index 4 and then cycles through
     * indices 0 to 3.
     */
    public static String[] labels = null;

    /**
     * Frames since the current screen was entered; setting it to 0 makes the next call see 1 and
     * repaint the static layers.
     */
    public static int frameCount3 = 0;
    /**
     * Counts the frames of a held confirm or back action; while it is above 0 input is locked and
     * the matching label is drawn pressed.
     */
    public static int blinkTick = 0;
    /**
     * Holds the pending action code (65536, 32768 or 1) so a branch runs again on later frames
     * without the button; -1 clears it.
     */
    public static int idleTicks = 0;
    /**
     * 1 or 2, naming which label frame drawSlots leaves out while blinkTick is above 0.
     */
    public static int actionType = 0;


    public static boolean loaded = false;
    public static Sprite background2;
    public static Sprite smallFont;
    public static Sprite bannerSprite;
    /**
     * Created with 70 entries at loading step 7, and only if it is still null, so entries from an
     * earlier load are kept.
     */
    public static Sprite[] fontTable;
    public static boolean[] bankLoaded;

    public static Sprite cursorSprite2;
    public static Sprite bannerImage;
    public static Sprite frameSprite;
    public static Sprite bulletSheet;
    public static Sprite buttonSprite2;

    /**
     * Derived from currentSlot in drawWheel; only its negation is used, as the map's x offset.
     */
    public static int wheelAngle = 0;
    public static int menuSelection = 0;

    public static int animTicks = 0;

    public static int activeIndex = 0;
    /**
     * Indexed by activeIndex; renderFrame repaints labels once animTicks passes the entry's value.
     */
    public static int[] levelIds;
    public static Sprite[] hudSprites;
    public static Sprite2 cursor;
    public static Sprite2 hudPanel;
    public static Sprite2 nextButton;
    public static Sprite2 energyBar;
    public static Sprite2 redoButton;
    public static Sprite2 bottomPanel;
    public static Sprite2 centerPanel;
    public static Sprite2 menuCursor;
    public static Sprite2 gamePanel;
    public static Sprite2 detailPanel;
    public static Sprite2 actorB;
    public static Sprite2 camera;
    public static Sprite2 player;
    public static Sprite2 focusTarget;

    private static int[] cheatSequence = null;

    /**
     * One flag per slot, indexed by currentSlot; it gates confirmation and the locked overlay.
     */
    public static boolean[] unlocked = null;
    /**
     * Any nonzero value forces a wheel redraw (handlers set -1 or 16777215); loadIntroSprites also
     * treats it as a repaint-only frame.
     */
    public static int redrawFlag = 0;
    public static int audioVolume = 0;
    private static boolean loadingDone;
    private static boolean inBattle;


    public static Graphics screenGraphics;
    /**
     * Loading step counter; both loaders increment it after every call, even when the step threw.
     */
    public static int dialogStep = 0;
    /**
     * popCursorLevel is called until this drops below 0.
     */
    public static int cursorDepth = 0;
    public static int currentMap = 0;
    public static int cursorPos2;
    /**
     * Element 0 (low 16 bits) chooses the layout; the last two elements are the label ids passed
     * to drawSlots.
     */
    public static int[] currentMapData = null;
    public static int cursorX = 0;
    public static int cursorY = 0;

    public static boolean menuNeedsSetup;
    public static int drawRow = 0;
    public static int lastAction = 0;
    public static int anchorY = 0;
    /**
     * Once true, renderFrame stops compositing the static layers for this screen.
     */
    private static boolean backgroundDrawn;

    /**
     * Time of the last audio check; renderFrame and updateMenuSelection compare it against a 5000
     * ms window.
     */
    public static long lastTick;
    /**
     * Upper bound on currentSlot: slots run from 0 to unlockedLevels - 1.
     */
    public static int unlockedLevels;
    public static int bestTime;
    /**
     * Selected slot, kept between 0 and 8 by the mod-9 steps in updateMenuSelection.
     */
    public static int currentSlot = 0;
    public static int currentValue;
    public static boolean gameStarted;
    public static int countB = 0;
    public static int coinCount2 = 0;
    public static int ammo2;
    public static int[] levelIds2;
    public static Sprite diceSprite;
    public static int animTimer = 0;
    public static int highlight;

    public static Image background;
    public static Graphics backBuffer;
    /**
     * Bit mask of pressed keys, tested against fixed masks in the selection handlers.
     */
    public static int buttonsPressed = 0;

    // Loads the menu resources one step per call, using dialogStep as progress.
    private static void loadMenuSprites() {
        // Runs on every call, before the step itself and whatever step comes next.
        prepareStep();

        try {
            switch (dialogStep) {
                // First step: if a reload was flagged, release the earlier resources before the
                // font arrays are allocated.
                case 7:
                    if (menuNeedsSetup)
                        unloadResources(true);

                    menuNeedsSetup = false;

                    if (fontTable == null) {
                        fontTable = new Sprite[70];
                        bankLoaded = new boolean[70];
                    }

                    loadMenuBackground();
                    break;
                case 8:
                    // The 70 font entries are split over four calls of about 17 each, so no single
                    // frame has to do all the work.
                    releaseElements(0, 17);
                    break;
                case 9:
                    releaseElements(17, 34);
                    break;
                case 10:
                    releaseElements(34, 51);
                    break;
                case 11:
                    releaseElements(51, 70);
                    // The resource opened here stays open for step 12's readResource calls and is
                    // closed at the end of that step.
                    openResource("/s7", true);
                    break;
                case 12:
                    cursorSprite2 = new Sprite();
                    bannerImage = new Sprite();
                    bannerImage.load(readResource(1, false), 0);
                    buttonSprite2 = new Sprite();
                    buttonSprite2.load(readResource(2, false), 0);
                    frameSprite = new Sprite();
                    frameSprite.load(readResource(3, false), 0);
                    diceSprite = new Sprite();
                    diceSprite.load(readResource(4, false), 0);
                    bulletSheet = new Sprite();
                    bulletSheet.load(readResource(5, false), 0);
                    // The -1, -1 extents are passed as given; commit follows so the bounds take
                    // effect before use.
                    bulletSheet.setBounds(0, 0, -1, -1);
                    bulletSheet.commit();
                    closeResource();
                    break;
                case 13:
                    loadTileData();
                    break;
                case 14:
                    // Five HUD slots, loaded one per call in steps 14 to 18 and built one per call
                    // in steps 20 to 24; building starts only after all are loaded.
                    hudSprites = new Sprite[5];
                    loadTileSpriteRange(0, 1);
                    break;
                case 15:
                    loadTileSpriteRange(1, 2);
                    break;
                case 16:
                    loadTileSpriteRange(2, 3);
                    break;
                case 17:
                    loadTileSpriteRange(3, 4);
                    break;
                case 18:
                    loadTileSpriteRange(4, 5);
                    break;
                case 19:
                    // A garbage-collection step between loading and building frees memory from the
                    // load steps.
                    System.gc();
                    break;
                case 20:
                    buildTileSpriteRange(0, 1);
                    break;
                case 21:
                    buildTileSpriteRange(1, 2);
                    break;
                case 22:
                    buildTileSpriteRange(2, 3);
                    break;
                case 23:
                    buildTileSpriteRange(3, 4);
                    break;
                case 24:
                    buildTileSpriteRange(4, 5);
                    break;
                case 25:
                    loadStages(true);
                    break;
                case 26:
                    System.gc();
                    break;
                case 27:
                    // Final step: returns to the saved screen and resets frameCount3 so that
                    // screen paints its first frame.
                    screenState = previousScreen;
                    frameCount3 = 0;
                    setInputLock(5);
            }
        } catch (Exception displayable) {
            System.out
                    .println((new StringBuffer()).append("LoadAllMenuSprites() / CATCH loading sprites 5 / _progress=")
                            .append(dialogStep).toString());
            displayable.printStackTrace();
        }

        dialogStep++;
        Thread.yield();
    }

    /**
     * Lighter loader: draws its own progress display each call, then does one step; steps with no
     * case (11 to 13, 17, 19 to 21) only advance the counter.
     */
    private static void loadIntroSprites() {
        screenGraphics.setClip(0, 0, 208, 204);
        screenGraphics.clipRect(0, 0, 208, 204);

        // A repaint frame redraws the title screen first; the return further down then skips the
        // loading step.
        if (redrawFlag != 0)
            paintTitleScreen();
        drawMenuLabels(dialogStep);

        // Frame index grows with progress and is capped at 10, e.g. dialogStep 10 gives 10*10/20 =
        // 5; from step 21 on it stays 10.
        int i = 10;

        if (dialogStep <= 20)
            i = (10 * dialogStep) / 20;
        background2.draw(screenGraphics, i, 104, 185, 0, 0, 0);

        if (fontTable != null && fontTable[14] != null)
            fontTable[14].draw(screenGraphics, i + 26, 104, 185, 0, 0, 0);

        if (fontTable != null && fontTable[0] != null)
            fontTable[0].draw(screenGraphics, i + 87, 104, 185, 0, 0, 0);

        // On a repaint frame dialogStep is not advanced, so loading pauses for one call.
        if (redrawFlag != 0) {
            redrawFlag = 0;
            return;
        }
        try {
            switch (dialogStep) {
                case 7:
                    unloadResources(false);
                    break;
                case 8:
                    // Opened here and read in step 10, which closes it; step 9 in between reads
                    // nothing.
                    openResource("/s7", true);
                    break;
                case 9:
                    cursorSprite2 = new Sprite();
                    break;
                case 10:
                    buttonSprite2 = new Sprite();
                    buttonSprite2.load(readResource(2, false), 0);
                    closeResource();
                    break;
                case 14:
                    loadTileData();
                    break;
                case 15:
                    hudSprites = new Sprite[5];
                    loadTileSprites();
                    break;
                case 16:
                    buildTileSprites();
                    break;
                case 18:
                    // The button sprite's bounds are committed several steps after it was loaded
                    // in step 10.
                    buttonSprite2.setBounds(0, 0, -1, -1);
                    buttonSprite2.commit();
                    System.gc();
                    break;
                case 22:
                    screenState = previousScreen;
                    frameCount3 = 0;
                    setInputLock(5);
            }
        } catch (Exception displayable) {
            System.out.println("loading sprites 1");
            displayable.printStackTrace();
        }

        dialogStep++;
        Thread.yield();

    }

    private static void renderFrame() {
        frameCount3++;
        animTicks++;

        // Counters are already advanced, so frames keep counting while assets are absent; nothing
        // is painted.
        if (assetsMissing())
            return;

        long l;
        // Plays sound 0 again once more than 5000 ms have passed, or if the clock went backwards
        // (negative difference), and only while no audio is running.
        if ((((l = System.currentTimeMillis() - lastTick) < 0L || l > 5000L)) && !isAudioRunning()) {
            lastTick = System.currentTimeMillis();
            playSound(0);
        }

        backBuffer.setClip(0, 0, 208, 204);
        backBuffer.clipRect(0, 0, 208, 204);
        screenGraphics.setClip(0, 0, 208, 204);
        screenGraphics.clipRect(0, 0, 208, 204);

        // Static layers are composited only until backgroundDrawn is set; each layout id gets its
        // own first-frame treatment.
        if (!backgroundDrawn) {
            if (frameCount3 == 1 && (currentMapData[0] & 0xffff) == 44) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 208, 204);
                drawSlots(screenGraphics, currentMapData[currentMapData.length - 2],
                        currentMapData[currentMapData.length - 1]);
            } else if (frameCount3 == 1 && (currentMapData[0] & 0xffff) == 47)
                initLevelSelect();
            else if (frameCount3 == 1 && (currentMapData[0] & 0xffff) == 56) {
                drawTitleFrame();
                drawSlots(backBuffer, currentMapData[currentMapData.length - 2], currentMapData[currentMapData.length - 1]);
            } else if (frameCount3 == 1 && (currentMapData[0] & 0xffff) == 89) {
                screenGraphics.drawImage(background, 0, 0, 20);
                drawSlots(screenGraphics, currentMapData[currentMapData.length - 2],
                        currentMapData[currentMapData.length - 1]);
            } else if (frameCount3 == 1 && (currentMapData[0] & 0xffff) == 62) {
                backBuffer.setColor(1856407);
                backBuffer.fillRect(0, 0, 208, 204);
                bannerImage.draw(backBuffer, 82, 104, 89, 0, 0, 0);
                drawSlots(backBuffer, currentMapData[currentMapData.length - 2],
                        currentMapData[currentMapData.length - 1]);
            } else if (frameCount3 == 1 || levelIds[activeIndex] < animTicks
                    && ((currentMapData[0] & 0xffff) == 0
                    || (currentMapData[0] & 0xffff) == 6
                    || (currentMapData[0] & 0xffff) == 59
                    || (currentMapData[0] & 0xffff) == 53
                    || (currentMapData[0] & 0xffff) == 38
                    || (currentMapData[0] & 0xffff) == 35)) {

                if (frameCount3 == 1) {
                    backBuffer.setColor(1856407);
                    backBuffer.fillRect(0, 0, 208, 204);
                }

                backBuffer.setClip(0, 0, 208, 204);
                backBuffer.clipRect(0, 0, 208, 204);

                if (frameCount3 == 1) {
                    if ((currentMapData[0] & 0xffff) != 30)
                        bannerImage.draw(backBuffer, 57, 104, 80, 0, 0, 0);
                    else
                        bannerImage.draw(backBuffer, 57, 104, 80, 0, 0, 0);
                }

                drawSlots(backBuffer, currentMapData[currentMapData.length - 2],
                        currentMapData[currentMapData.length - 1]);
            }
        }

        screenGraphics.setClip(0, 0, 208, 204);
        screenGraphics.clipRect(0, 0, 208, 204);

        // Compares the whole value rather than the low 16 bits, so high bits set in element 0 stop
        // these overlays.
        if (currentMapData[0] == 89) {
            screenGraphics.drawImage(background, 0, 0, 20);

            // frameCount3 % 3 != 0 shows the text on two frames of every three, e.g. frames 1 and
            // 2 but not 3.
            if (frameCount3 % 3 != 0)
                smallFont.draw(screenGraphics, getString(1, 89), 104, 194, 3);
        }

        if (currentMapData[0] == 90) {
            screenGraphics.drawImage(background, 0, 0, 20);
            smallFont.draw(screenGraphics, getString(1, 91), 104, 194, 3);

            if (frameCount3 % 3 != 0)
                smallFont.draw(screenGraphics, getString(1, 90), 104, 154, 3);
        }

        // Input is handled only while no action is being held; the handler used depends on the
        // layout.
        if ((currentMapData[0] & 0xffff) == 47) {
            if (blinkTick == 0)
                handleNavigation();
        } else if ((currentMapData[0] & 0xffff) == 89 || (currentMapData[0] & 0xffff) == 90) {
            if (blinkTick == 0)
                drawLevelCards();
        } else if ((currentMapData[0] & 0xffff) == 56) {
            if (blinkTick == 0)
                handleKeys2();
        } else {
            if (blinkTick == 0)
                handleKeys2();
            // Offset handed to drawMenu: 76 by default, with other values for layouts 38, 35, 6,
            // 62 and 44.
            int i = 76;

            if ((currentMapData[0] & 0xffff) == 38 || (currentMapData[0] & 0xffff) == 35)
                i = 73;
            else if ((currentMapData[0] & 0xffff) == 6)
                i = 59;
            else if ((currentMapData[0] & 0xffff) == 62)
                i = 63;
            else if ((currentMapData[0] & 0xffff) == 44)
                i = 150;

            if (!backgroundDrawn) {
                if (frameCount3 == 1) {
                    // The cursor image is drawn once and then released, so it appears only in the
                    // first composite after it is set.
                    if ((currentMapData[0] & 0xffff) == 0 && cursor != null) {
                        backBuffer.setColor(16646098);
                        backBuffer.fillRect(0, 0, 208, 204);
                        cursor.sprite.draw(backBuffer, 0, 104, 102, 0, 0, 3);
                        cursor = null;
                        drawSlots(backBuffer, currentMapData[currentMapData.length - 2],
                                currentMapData[currentMapData.length - 1]);
                    }

                    if (currentMapData[0] == 99 || currentMapData[0] == 59 || currentMapData[0] == 6
                            || currentMapData[0] == 38 || currentMapData[0] == 53 || currentMapData[0] == 35)
                        bannerImage.draw(backBuffer, 66, 104, 92, 0, 0, 0);

                    if (actorB != null) {
                        if (currentMapData[0] == 0 || currentMapData[0] == 38)
                            actorB.sprite.draw(backBuffer, 85, 104, 60, 0, 0, 0);
                        else
                            actorB.sprite.draw(backBuffer, 56, 104, 84, 0, 0, 0);
                    }

                    if (currentMapData[0] == 0) {
                        bannerSprite.alignMode = 1;
                        bannerSprite.draw(backBuffer, getMessage(currentMapData[0] & 0xffff), 104, 10, 3);
                    }
                }

                // Copies the composed background to the screen and marks it done, so later frames
                // only overlay dynamic content.
                screenGraphics.drawImage(background, 0, 0, 20);
                drawMenu(screenGraphics, i);
                backgroundDrawn = true;
            }
        }

        // While an action is held, input stays locked, the labels are redrawn in their pressed
        // state (except on layout 44), and the pending action is dispatched.
        if (blinkTick > 0) {
            setInputLock(2);

            if ((currentMapData[0] & 0xffff) != 44)
                drawSlots(screenGraphics, currentMapData[currentMapData.length - 2], currentMapData[currentMapData.length - 1]);
            dispatchAction(idleTicks);
        }
    }

    private static void updateMenuSelection() {
        long l;
        // Only refreshes lastTick; unlike renderFrame, no sound is started here.
        if ((((l = System.currentTimeMillis() - lastTick) < 0L || l > 5000L)) && !isAudioRunning()) {
            lastTick = System.currentTimeMillis();
        }

        frameCount3++;
        if (frameCount3 == 1) {
            if (currentSlot < 0)
                currentSlot = 0;

            // Runs at most once: a single assignment clamps the slot to the last unlocked one.
            while (currentSlot > unlockedLevels - 1) {
                currentSlot = unlockedLevels - 1;
            }

            // slots 2 and 5 are skipped
            if (currentSlot == 2 || currentSlot == 5) {
                currentSlot++;
            }

            if (assetsMissing())
                return;
            drawTitleCard(97, 93);
        }

        if (frameCount3 == 1 || redrawFlag != 0) {
            drawWheel();
            redrawFlag = 0;
        }

        drawScene();

        // Grouped as idleTicks == 65536 || (keys && unlocked), so a pending confirm goes on even
        // without the key. The first call sets blinkTick to 1; the second loads map 12 with 1 +
        // bestTime.
        if (idleTicks == 65536 || (buttonsPressed & 81952) != 0 && unlocked[currentSlot]) {

            if (blinkTick == 0) {
                playSound(34);
                actionType = 1;
            }

            if (blinkTick < 1) {
                blinkTick++;
                idleTicks = 65536;
            } else {
                screenState = 6;
                updateMenuFlags();
                loadMap(12, 1 + bestTime);
                frameCount3 = 0;
                blinkTick = 0;
                redrawFlag = -1;
                setInputLock(2);
                currentLevel2 = 4;
                gameStarted = false;
                playSound(18);
            }
        } else if (idleTicks == 32768 || (buttonsPressed & 32768) != 0) {
            if (blinkTick == 0) {
                playSound(34);
                actionType = 2;
            }
            if (blinkTick < 7) {
                blinkTick++;
                idleTicks = 32768;
            } else {

                idleTicks = -1;
                blinkTick = 0;

                // Unwinds every cursor level before the exit dialog opens.
                while (cursorDepth >= 0)
                    popCursorLevel();
                startDialog(getString(2, 216), 0L, screenState);
                setInputLock(2);
                redrawFlag = -1;
                playSound(18);
            }
        } else if ((buttonsPressed & 4112) != 0 && currentSlot > 0) {
            // Adding 8 then taking mod 9 steps back one with wraparound, e.g. slot 3 gives 11 % 9
            // = 2, which is skipped down to 1.
            currentSlot += 8;
            currentSlot %= 9;
            if (currentSlot == 2 || currentSlot == 5) {
                currentSlot--;
            }
            currentValue = levelIds2[currentSlot];
            redrawFlag = 16777215;
            playSound(33);
        } else if ((buttonsPressed & 8256) != 0 && currentSlot < unlockedLevels - 1) {
            // Steps forward one, e.g. slot 1 gives 2, which is skipped up to 3; the guard above
            // keeps the slot below unlockedLevels.
            currentSlot++;
            currentSlot %= 9;
            if (currentSlot == 2 || currentSlot == 5) {
                currentSlot++;
            }
            currentValue = levelIds2[currentSlot];
            redrawFlag = 16777215;
            playSound(33);
        } else if (currentSlot < unlockedLevels - 1 || currentSlot == 8) {
            if (idleTicks == 1 || (buttonsPressed & 1) != 0) {
                idleTicks = -1;
                blinkTick = 0;
                popState();
                frameCount3 = 0;
                redrawFlag = -1;
                screenState = 41;
            }
        }
        // While an action is held, input is locked and the labels are redrawn with the held side
        // pressed.
        if (blinkTick > 0) {
            setInputLock(1);
            drawSlots(screenGraphics, 97, 93);
        }
    }

    /**
     * Variant for screens that may start on a locked slot: it first moves forward to the next
     * unlocked slot.
     */
    private static void updateLockedSelection() {
        while (!unlocked[currentSlot]) {
            currentSlot++;
        }

        currentValue = levelIds2[currentSlot];
        frameCount3++;
        if (frameCount3 == 1) {
            if (currentSlot < 0)
                currentSlot = 0;
            while (currentSlot > unlockedLevels - 1) {
                currentSlot = unlockedLevels - 1;
            }
            drawTitleCard(97, 93);
        }

        if (frameCount3 == 1 || redrawFlag != 0) {
            drawWheel();
            redrawFlag = 0;
        }

        drawScene();

        // No unlocked check is needed here, because the loop at the top already landed on an
        // unlocked slot.
        if (idleTicks == 65536 || (buttonsPressed & 81952) != 0) {
            if (blinkTick == 0)
                actionType = 1;
            if (blinkTick < 1) {
                blinkTick++;
                idleTicks = 65536;
            } else {
                idleTicks = -1;
                blinkTick = 0;
                // Confirming leaves this screen: the highlight is cleared, the hint is drawn into
                // the back buffer, and the battle state is reset.
                popState();
                highlight = -1;
                drawHint(backBuffer);
                resetBattle();
                gameStarted = false;
            }
        } else if (idleTicks == 32768 || (buttonsPressed & 32768) != 0) {
            // Sound 34 plays on every call of this branch, the held frame included, not just the
            // first.
            playSound(34);
            if (blinkTick == 0)
                actionType = 2;
            if (blinkTick < 1) {
                blinkTick++;
                idleTicks = 32768;
            } else {
                idleTicks = -1;
                blinkTick = 0;
                while (cursorDepth >= 0)
                    popCursorLevel();
                startDialog(getString(2, 216), 0L, screenState);
                setInputLock(2);
                redrawFlag = -1;
            }
        } else {
            // Exit takes two calls: the first sets idleTicks to 1 so the second goes on without
            // the key.
            if (currentSlot < unlockedLevels - 1)
                if (idleTicks == 1 || (buttonsPressed & 1) != 0) {
                    if (blinkTick < 1) {
                        blinkTick++;
                        idleTicks = 1;
                    } else {
                        idleTicks = -1;
                        blinkTick = 0;
                        popState();
                        frameCount3 = 0;
                        redrawFlag = -1;
                        screenState = 41;
                    }
                }
        }
        if (blinkTick > 0) {
            setInputLock(1);
            drawSlots(screenGraphics, 97, 93);
        }
    }

    /**
     * Uses the default 36-pixel inset for the label text.
     */
    private static void drawSlots(Graphics g, int idL, int idR) {
        drawSlots(g, idL, idR, 36);
    }


    private static void drawSlotsDimmed(Graphics g, int idL, int idR) {
        drawSlotsPlain(g, idL, idR, 36);
    }

    /**
     * Draws the idR label at x = off and the idL label mirrored at 208 - off (172 with the
     * default); the id 99 means no label on that side.
     */
    private static void drawSlots(Graphics g, int idL, int idR, int off) {
        int i = idR;
        int j = idL;
        int k = i;

        if (i != 99) {
            // During a hold, the frame for the side named by actionType is left out, which shows
            // that side as pressed.
            if (blinkTick <= 0)
                frameSprite.draw(g, 0, 104, 163, 0, 0, 0);
            else if (actionType != 1)
                frameSprite.draw(g, 0, 104, 163, 0, 0, 0);
            bannerSprite.alignMode = 0;
            bannerSprite.draw(g, getString(1, k), off, 197, 33);
        }
        if (j != 99) {
            if (blinkTick <= 0)
                frameSprite.draw(g, 1, 104, 163, 0, 0, 0);
            else if (actionType != 2)
                frameSprite.draw(g, 1, 104, 163, 0, 0, 0);
            bannerSprite.alignMode = 0;
            bannerSprite.draw(g, getString(1, j), 208 - off, 197, 33);
        }

    }

    /**
     * Same layout using bannerImage frames 1 and 2 and alignMode 1; while an action is held only
     * the text is drawn.
     */
    private static void drawSlotsPlain(Graphics g, int idL, int idR, int off) {
        int i = idR;
        int j = idL;
        int k = i;

        if (i != 99) {
            if (blinkTick <= 0)
                bannerImage.draw(g, 1, 104, 163, 0, 0, 0);
            bannerSprite.alignMode = 1;
            bannerSprite.draw(g, getString(1, k), off, 197, 33);
        }
        if (j != 99) {
            if (blinkTick <= 0)
                bannerImage.draw(g, 2, 104, 163, 0, 0, 0);
            bannerSprite.alignMode = 1;
            bannerSprite.draw(g, getString(1, j), 208 - off, 197, 33);
        }

    }

    /**
     * Clears the back buffer and draws two bannerImage frames chosen by screenState, then adds the
     * labels. Screen 15 uses a black fill and has no second frame (j is -1).
     */
    private static void drawTitleCard(int idL, int idR) {
        backBuffer.setClip(0, 0, 208, 204);
        backBuffer.clipRect(0, 0, 208, 204);
        backBuffer.setColor(1856407);

        int k = 0;
        int j = 0;

        switch (screenState) {
            case 41:
            case 19:
                k = 26;
                j = 27;
                break;
            case 44:
                k = 76;
                j = 77;
                break;
            case 49:
            case 50:
                k = 103;
                j = 104;
                break;
            case 15:
                k = 67;
                j = -1;
                backBuffer.setColor(0);
                break;
        }

        // States not listed keep k and j at 0, so they get only the fill and the labels.
        backBuffer.fillRect(0, 0, 208, 204);

        switch (screenState) {
            case 41:
            case 19:
            case 44:
                if (k > 0)
                    bannerImage.draw(backBuffer, k, 104, 80, 0, 0, 0);

                if (j > 0)
                    bannerImage.draw(backBuffer, j, 104, 153, 0, 0, 0);
                break;
            case 15:
                if (j > 0)
                    bannerImage.draw(backBuffer, j, 104, 163, 0, 0, 0);

                if (k > 0)
                    bannerImage.draw(backBuffer, k, 104, 80, 0, 0, 0);
                break;
            case 49:
            case 50:
                if (k > 0)
                    bannerImage.draw(backBuffer, k, 104, 130, 0, 0, 0);
                break;
        }

        drawSlots(backBuffer, idL, idR);
    }

    /**
     * Redraws the wheel frame and scrolls the map window to the current slot.
     */
    private static void drawWheel() {
        backBuffer.setClip(0, 0, 208, 204);
        backBuffer.clipRect(0, 0, 208, 204);
        bannerImage.draw(backBuffer, 12, 104, 80, 0, 0, 0);
        bannerImage.draw(backBuffer, 13, 104, 163, 0, 0, 0);
        // Integer math runs left to right, e.g. slot 1 gives -40 - 2112/22 = -136 and slot 3 gives
        // -40 - 6336/22 = -328, about 96 pixels per slot.
        wheelAngle = -40 - currentSlot * 132 * 16 / 22;
        menuSelection = -220;
        // The map is drawn clipped to an 85 by 73 window at (61, 89), and the full clip is
        // restored before the overlay.
        backBuffer.setClip(61, 89, 85, 73);
        backBuffer.clipRect(61, 89, 85, 73);
        drawMap(backBuffer, 0, 0, -wheelAngle, -menuSelection);
        backBuffer.setClip(0, 0, 208, 204);
        backBuffer.clipRect(0, 0, 208, 204);
        bannerImage.draw(backBuffer, 64, 104, 80, 0, 0, 0);
    }

    private static void drawScene() {
        screenGraphics.setClip(0, 0, 208, 204);
        screenGraphics.clipRect(0, 0, 208, 204);
        screenGraphics.drawImage(background, 0, 0, 20);
        int k = 0;
        // Picks frame 14, 15 or 16 in turn, one per frame, to animate the side markers.
        switch (frameCount3 % 3) {
            case 0:
                k = 14;
                break;
            case 1:
                k = 15;
                break;
            case 2:
                k = 16;
                break;
        }

        screenGraphics.setClip(0, 0, 208, 204);
        screenGraphics.clipRect(0, 0, 208, 204);
        // Each panel is optional; the ones present are drawn and then have their camera updated.
        if (hudPanel != null) {
            hudPanel.draw(screenGraphics, true);
            hudPanel.updateCamera();
        }
        if (nextButton != null) {
            nextButton.draw(screenGraphics, true);
            nextButton.updateCamera();
        }
        if (energyBar != null) {
            energyBar.draw(screenGraphics, true);
            energyBar.updateCamera();
        }
        if (redoButton != null) {
            redoButton.draw(screenGraphics, true);
            redoButton.updateCamera();
        }
        if (bottomPanel != null) {
            bottomPanel.draw(screenGraphics, true);
            bottomPanel.updateCamera();
        }
        if (centerPanel != null) {
            centerPanel.draw(screenGraphics, true);
            centerPanel.updateCamera();
        }
        if (menuCursor != null) {
            menuCursor.draw(screenGraphics, true);
            menuCursor.updateCamera();
        }
        if (gamePanel != null) {
            gamePanel.draw(screenGraphics, true);
            gamePanel.updateCamera();
        }

        // Frame k at x = 149 is left out at the last unlocked slot, and frame k + 3 at x = 59 at
        // slot 0; screen 33 shows neither.
        if (screenState != 33)
            if (currentSlot == 0) {
                bannerImage.draw(screenGraphics, k, 149, 110, 0, 0, 0);
            } else if (currentSlot == unlockedLevels - 1) {
                bannerImage.draw(screenGraphics, k + 3, 59, 110, 0, 0, 0);
            } else {
                bannerImage.draw(screenGraphics, k, 149, 110, 0, 0, 0);
                bannerImage.draw(screenGraphics, k + 3, 59, 110, 0, 0, 0);
            }
        // Locked slots get an extra overlay frame over the wheel.
        if (!unlocked[currentSlot])
            bannerImage.draw(screenGraphics, 68, 104, 80, 0, 0, 0);
        drawHint(screenGraphics);
    }

    private static void drawHint(Graphics g) {
        g.setClip(0, 0, 208, 204);
        g.clipRect(0, 0, 208, 204);
        // Shown under the same slot condition that allows leaving to screen 41 in
        // updateMenuSelection.
        if (currentSlot < unlockedLevels - 1 || currentSlot == 8)
            smallFont.draw(g, getString(2, 175), 104, 169, 208, 3);
    }

    private static void drawMenuLabels(int idx) {
        if (labels != null) {
            Sprite.maxWidth = -1;
            Sprite.maxHeight = -1;
            // Draws labels[4], then places the cycling labels[idx % 4] at the centre plus half of
            // Sprite.lastTextWidth, which is read right after the first draw.
            smallFont.draw(screenGraphics, labels[4], 104, 180, 33);
            smallFont.draw(screenGraphics, labels[idx % 4], 104 + (Sprite.lastTextWidth >> 1), 180, 36);
        }
    }


}
