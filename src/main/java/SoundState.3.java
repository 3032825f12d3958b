/*
 * Runs the loading, menu-preparation and level-selection screens through static per-frame methods
 * that all share global static state. Each loader does one step per call, chosen by loadProgress,
 * draws as it goes, and moves to nextState when its last step runs. updatePrepare builds a screen
 * into the offscreen bufferImage on its first frame, using the low 16 bits of screenInfo[0] to
 * pick the screen, then copies it to the display. The level selectors read keyState every frame,
 * move levelIndex and run short transitions counted by transitionStep before they change
 * gameState. All of them share the soft-key drawing and the full 176×204 clip.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose shown members are all static, so every frame method reads and writes the same
 * single set of screen, input and sprite fields below.
 */
public final class SoundState extends Canvas implements Runnable {
    
    public static String versionText = "x.x.x";
    /**
     * Current state code; the loaders and selectors assign nextState, 6 or 41 to it, and
     * drawMenuBackground and drawLevelSelect branch on it.
     */
    public static int gameState;
    public static int menuMode;
    /**
     * Target state taken over by gameState when the last loading step runs (27 in the full loader,
     * 22 in the short one).
     */
    public static int nextState;
    public static int stateParam;
    public static String[] loadingTexts;
    public static int frameCounter = 0;
    /**
     * Frame count of the running soft-key transition; 0 means no transition, and drawSoftkeysAt
     * uses it to decide whether arrows are drawn.
     */
    public static int transitionStep = 0;
    /**
     * Marker for the transition in progress: 65536 and 32768 tag the two key-driven transitions, 1
     * a confirm, and -1 is stored once a transition ends.
     */
    public static int selectedAction = 0;
    /**
     * Side whose arrow is hidden during a transition: 1 hides the left arrow, 2 the right one.
     */
    public static int pressedSide = 0;
    public static boolean stateFlag = false;

    // GRAPHICS
    
    public static Sprite[] blockSprites;
    public static boolean[] blockFlags;
	
	public static Sprite placeholderSprite,
                         interfaceSprite,
                         arrowSprite,
                         panelSprite,
                         backgroundSprite;
	
	public static int mapOffsetX = 0,
                      mapOffsetY = 0,
                      tickCount = 0;
	/**
	 * Index into gridTimings; updatePrepare compares gridTimings[gridStep] with tickCount to
	 * decide when to redraw the soft keys again.
	 */
	public static int gridStep;

	public static int[] gridTimings;
	
	public static Sprite[] menuSprites;
	public static Sprite2 titleObject,
                          menuLayerBack,
                          menuLayerMid,
                          blockLayer,
                          mainMenuLayer,
                          menuLayerFront,
                          introLayer,
                          particleLayer,
                          particleLayerTop,
                          particleLayerBack,
                          frontBlock,
                          midBlock,
                          backBlock,
                          logoObject;
	
    private static int[] mapData;
    /**
     * Indexed by levelIndex like levelIds; a false entry draws the lock overlay and blocks
     * starting that level.
     */
    public static boolean[] levelUnlocked;

    /**
     * Any nonzero value forces a redraw: the loader repaints its background and skips the step for
     * that call, and the level selector repaints the preview.
     */
    public static int redrawRequest;
    public static int menuCursor;
    public static int menuCursorMax;
    private static boolean pendingFlag;

	public static Graphics screenGraphics;

    /**
     * Loading step counter; both loaders act on it and then increase it by one, so every call
     * moves to the next step.
     */
    public static int loadProgress;
    /**
     * Top of the screen stack; the selectors call popScreen until it drops below 0, which empties
     * the stack.
     */
    public static int stateStackTop;
    public static int auxCounter;
    public static int auxLimit;
    /**
     * Element 0 holds the screen id in its low 16 bits, and the last two elements are the right
     * and left soft-key text ids passed to drawSoftkeys.
     */
    public static int[] screenInfo;
    public static int layoutX;
    public static int layoutY;

    public static boolean menuResourcesLoaded;

    public static int extraValue;
    public static int extraLimit;
    /**
     * Set to true after updatePrepare first copies the composed buffer to the display; while it is
     * false the frame-1 composition code runs.
     */
    private static boolean screenPrepared;
    public static int levelCount;
    public static int selectedSlot;
    /**
     * Position in the level list; it indexes levelIds and levelUnlocked, so it must stay within 0
     * to levelCount-1.
     */
    public static int levelIndex;
    public static int levelId;

    public static boolean menuActive;

    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static int[] levelIds;
    
    public static Sprite statusSprite;

    public static int menuTimer;
    public static int returnFlag;

    /**
     * Offscreen image; screens are composed on bufferGraphics and copied to screenGraphics with
     * drawImage, so one copy refreshes the whole background.
     */
    public static Image bufferImage;

	public static Graphics bufferGraphics;

    /**
     * Key bit mask tested against fixed masks such as 0x1010, 0x2040, 0x8000, 0x14020 and 1 by the
     * level selectors.
     */
    public static int keyState; // keypad
	

    /**
     * Full loader: one call runs one of steps 7 to 27, and any other value of loadProgress only
     * counts up. Because loadProgress is increased after the catch, a step that throws is logged
     * and skipped, not retried.
     */
    private static void loadAllMenuSprites() {
        beginLoadStep();
        try {
            
            switch (loadProgress) {
            case 7:
                // Sound resources are switched only when the menu set was loaded, and the flag is
                // cleared so a second pass through step 7 does not switch them again.
                if(menuResourcesLoaded) {
                    switchSoundResources(true);
                    menuResourcesLoaded = false;
                }
                
                // The block arrays are allocated only once; on a later load the existing sprites
                // are reused and prepareBlockSprites runs again.
                if (blockSprites == null) {
                    blockSprites = new Sprite[70];
                    blockFlags = new boolean[70];
                }
                prepareBlockSprites();
                break;
            case 8:
                // The 70 block sprites are split over four frames as 17, 17, 17 and 19 entries
                // (0–17, 17–34, 34–51, 51–70), which keeps each call short.
                loadBlockSprites(0, 17);
                break;
            case 9:
                loadBlockSprites(17, 34);
                break;
            case 10:
                loadBlockSprites(34, 51);
                break;
            case 11:
                loadBlockSprites(51, 70);
                // /s7 is opened at the end of this step, ahead of the readResource calls for
                // entries 1 to 5 in step 12.
                openResource("/s7", true);
                break;
            case 12:
                placeholderSprite = new Sprite();
                interfaceSprite = new Sprite();
                interfaceSprite.load(readResource(1, false), 0);
                backgroundSprite = new Sprite();
                backgroundSprite.load(readResource(2, false), 0);
                arrowSprite = new Sprite();
                arrowSprite.load(readResource(3, false), 0);
                
                statusSprite = new Sprite();
                statusSprite.load(readResource(4, false), 0);
                
                panelSprite = new Sprite();
                panelSprite.load(readResource(5, false), 0);
                // Only the panel sprite gets setRegion and prepareFrames right after loading; the
                // short loader does the same to the background in its step 18.
                panelSprite.setRegion(0, 0, -1, -1);
                panelSprite.prepareFrames();

                finishSpriteSetup();
                break;
            case 13:
                loadSharedResources();
                break;
                
            case 14:
                // The five menu sprites are loaded one per step, 14 to 18, into this fresh array.
                menuSprites = new Sprite[5];
                
                loadMenuSprites(0, 1);
                break;
            case 15:
                loadMenuSprites(1, 2);
                break;
            case 16:
                loadMenuSprites(2, 3);
                break;
            case 17:
                loadMenuSprites(3, 4);
                break;
            case 18:
                loadMenuSprites(4, 5);
                break;
            case 19:
                // Steps 19 and 26 only request garbage collection, one between the menu and game
                // sprite batches and one after completeLoading.
                System.gc();
                break;
            case 20:
                loadGameSprites(0,1);
                break;
            case 21:
                loadGameSprites(1,2);
                break;
            case 22:
                loadGameSprites(2,3);
                break;
            case 23:
                loadGameSprites(3,4);
                break;
            case 24:
                loadGameSprites(4,5);
                break;
                
            case 25:
                completeLoading(true);
                break;
            case 26:
                System.gc();
                break;
            case 27:
                // Last step: the loader hands over to nextState, and frameCounter is reset so the
                // next screen sees its first frame as 1.
                gameState = nextState;
                frameCounter = 0;
                
                setScreen(5);
                break;
                
            default:
                break;
            }
            
        } catch (Exception e) {
            System.out.println("LoadAllMenuSprites() / CATCH loading sprites 5 / _progress=" + loadProgress);
            e.printStackTrace();
        }
        // Runs whether or not the step threw, so loading always moves forward; the yield lets
        // other threads run between steps.
        loadProgress++;
        java.lang.Thread.yield();
    } // end of loadAllMenuSprites()
    
    // graphical part -------------------------------------------------------
    
    private static void loadAllPreSprites() {
        // setClip followed by clipRect on the same rectangle leaves the clip at the full 176×204
        // area, whatever clip was set before.
        screenGraphics.setClip(0, 0, 176, 204);
        screenGraphics.clipRect(0, 0, 176, 204);
        
        if (redrawRequest != 0) {
            restoreLoadingBackground();
        }
        drawLoadingText(loadProgress);

        // progress bar frame grows during the first 20 steps
        int scaleBar = 10;
        if (loadProgress <= 20) {
            scaleBar = (10 * loadProgress / 20);
        }

        loadingBarSprite.drawFrame(screenGraphics, scaleBar, 88, 185, 0, 0, 0);
        // blockSprites may still be null or unloaded on this path, so both block frames are drawn
        // only if present, offset from the bar frame by 26 and 87.
        if(blockSprites != null && blockSprites[14] != null) blockSprites[14].drawFrame(screenGraphics, scaleBar + 26, 88, 185, 0, 0, 0);
        if(blockSprites != null && blockSprites[0] != null) blockSprites[0].drawFrame(screenGraphics, scaleBar + 87, 88, 185, 0, 0, 0);
        
        // A redraw call repaints and returns before the switch and before loadProgress++, so that
        // call does no loading step and the bar does not move.
        if (redrawRequest != 0) {
            redrawRequest = 0;
            return;
        }

        try {
            
            switch (loadProgress) {
            case 7:
                switchSoundResources(false);
                break;
                
            case 8:
                openResource("/s7", true);
                break;
            case 9:
                placeholderSprite = new Sprite();
                break;
            case 10:
                backgroundSprite = new Sprite();
                backgroundSprite.load(readResource(2, false), 0);
                finishSpriteSetup();   
                break;
                
            case 14:
                loadSharedResources();
                break;
                
            case 15:
                menuSprites = new Sprite[5];
                
                loadMenuGraphics();
                break;
            case 16:
                loadMenuAnimations();
                break;
            case 18:
                // The background read in step 10 is prepared for drawing only here in step 18, so
                // it should not be drawn before this step has run.
                backgroundSprite.setRegion(0, 0, -1, -1);
                backgroundSprite.prepareFrames();

                System.gc();
                break;
            case 22:
                gameState = nextState;
                frameCounter = 0;
                
                setScreen(5);
                break;
            default:
                break;
            }
        } catch (Exception e) {
            System.out.println("loading sprites 1");
            e.printStackTrace();
        }
        loadProgress++;
        java.lang.Thread.yield();
    } // end of loadAllPreSprites()

    
    /**
     * Per-frame update of a prepared menu screen. On frame 1 it composes the background for the
     * screen id into the buffer, copies it once, then starts or draws the soft-key transition.
     */
    private static void updatePrepare() {
        frameCounter++;
        tickCount++;
        // frameCounter and tickCount are already increased, so a low-memory return still counts as
        // a frame; screen 1's composition then never runs and screenPrepared stays false.
        if (checkLowMemory()) {
            return;
        }

        bufferGraphics.setClip(0, 0, 176, 204);
        bufferGraphics.clipRect(0, 0, 176, 204);

        screenGraphics.setClip(0, 0, 176, 204);
        screenGraphics.clipRect(0, 0, 176, 204);

        if(!screenPrepared) {
            // All these first-frame cases are tested only until screenPrepared is set, and only on
            // frameCounter 1, so each screen is composed once after frameCounter is reset.
            if (frameCounter == 1 && (screenInfo[0] & 0xffff) == 44) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 204);
                // Screen 44 is drawn straight to the display in black, not into the buffer; the
                // last two screenInfo entries are the right and left labels.
                drawSoftkeys(screenGraphics, (screenInfo[screenInfo.length-2]), (screenInfo[screenInfo.length-1]));
            } else if (frameCounter == 1 && (screenInfo[0] & 0xffff) == 47) {
                prepareOverlayScreen();
            } else if (frameCounter == 1 && (screenInfo[0] & 0xffff) == 56) {
                prepareSceneScreen();
                drawSoftkeys(bufferGraphics, (screenInfo[screenInfo.length-2]), (screenInfo[screenInfo.length-1]));
            } else if (frameCounter == 1 && (screenInfo[0] & 0xffff) == 89) {
                screenGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawSoftkeys(screenGraphics, (screenInfo[screenInfo.length-2]), (screenInfo[screenInfo.length-1]));
            } else if (frameCounter == 1 && (screenInfo[0] & 0xffff) == 62) {
                bufferGraphics.setColor(0x1c5397);
                bufferGraphics.fillRect(0, 0, 176, 204);
                interfaceSprite.drawFrame(bufferGraphics, 82, 88, 89, 0, 0, 0);
                drawSoftkeys(bufferGraphics, (screenInfo[screenInfo.length-2]), (screenInfo[screenInfo.length-1]));
            } else if (frameCounter == 1 || 
                       (gridTimings[gridStep] < tickCount &&
                        (((screenInfo[0] & 0xffff) == 0) ||
                         ((screenInfo[0] & 0xffff) == 6) ||
                         ((screenInfo[0] & 0xffff) == 59) ||
                         ((screenInfo[0] & 0xffff) == 53) ||
                         ((screenInfo[0] & 0xffff) == 38) ||
                         ((screenInfo[0] & 0xffff) == 35)))) {
                // draw bg
                if (frameCounter == 1) {
                    bufferGraphics.setColor(0x1c5397);
                    bufferGraphics.fillRect(0, 0, 176, 204);
                }
                bufferGraphics.setClip(0, 0, 176, 204);
                bufferGraphics.clipRect(0, 0, 176, 204);

                if (frameCounter == 1) {
                    if ((screenInfo[0] & 0xffff) != 30) {
                        interfaceSprite.drawFrame(bufferGraphics, 57, 88, 80, 0, 0, 0);
                    } 
                    else {
                        interfaceSprite.drawFrame(bufferGraphics, 57, 88, 80, 0, 0, 0);
                    }
                }

                drawSoftkeys(bufferGraphics, (screenInfo[screenInfo.length-2]), (screenInfo[screenInfo.length-1]));
            }
        }
        screenGraphics.setClip(0, 0, 176, 204);
        screenGraphics.clipRect(0, 0, 176, 204);            
        
        // Screens 89 and 90 compare the full screenInfo[0] value, not the masked id, so they match
        // only when the upper 16 bits are zero.
        if(screenInfo[0] == 89) {
            screenGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // frameCounter % 3 != 0 shows the text on two frames of every three, giving a blink;
            // the id works out to 1*1 + 1*88 = 89.
            if(frameCounter % 3 != 0) {
                textFont.drawString(screenGraphics, getText(1, 
                                1*1 + 1*88), 88, 194, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if(screenInfo[0] == 90) {
            screenGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            textFont.drawString(screenGraphics, getText(1, 
                            91), 88, 194, Graphics.HCENTER | Graphics.VCENTER);
            if(frameCounter % 3 != 0) {
                textFont.drawString(screenGraphics, getText(1, 
                                90), 88, 154, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        
        // Each screen kind starts its own animation only while no transition is running
        // (transitionStep 0).
        if ((screenInfo[0] & 0xffff) == 47) {
            if (transitionStep == 0) {
                startSubmenuAnimation();
            }
        } else if ((screenInfo[0] & 0xffff) == 89 || (screenInfo[0] & 0xffff) == 90) {
            if (transitionStep == 0) {
                startHelpAnimation();
            }
        } else if ((screenInfo[0] & 0xffff) == 56) {
            if (transitionStep == 0) {
                startMenuAnimation();
            }
        } else {

            if (transitionStep == 0) {
                startMenuAnimation();
            }

            // Lock frame drawn over the composed screen: 73 for ids 38 and 35, 59 for 6, 63 for
            // 62, 150 for 44, otherwise 76.
            int lockBlockID = 76; // default lock frame
            if ((screenInfo[0] & 0xffff) == 38 ||
                (screenInfo[0] & 0xffff) == 35) {
                lockBlockID = 73;
            } else if((screenInfo[0] & 0xffff) == 6) {
                lockBlockID = 59;
            } else if((screenInfo[0] & 0xffff) == 62) {
                lockBlockID = 63;
            } else if((screenInfo[0] & 0xffff) == 44) {
                lockBlockID = 150;
            }
            if (!screenPrepared) {
                if (frameCounter == 1) {
                    // The title is drawn into the buffer only once, since titleObject is set to
                    // null right after, and a later frame-1 pass skips it.
                    if((screenInfo[0] & 0xffff) == 0 && titleObject != null) {
                        bufferGraphics.setColor(0xfdffd2);
                        bufferGraphics.fillRect(0, 0, 176, 204);
                        titleObject.sprite.drawFrame(bufferGraphics, 0, 88, 102, 0, 0, 3);
                        titleObject = null;

                        drawSoftkeys(bufferGraphics, (screenInfo[screenInfo.length-2]), (screenInfo[screenInfo.length-1]));
                    }
                    if (screenInfo[0] == 99 ||
                                 screenInfo[0] == 59 ||
                                 screenInfo[0] == 6 || 
                                 screenInfo[0] == 38 ||
                                 screenInfo[0] == 53 ||
                                 screenInfo[0] == 35) {
                        interfaceSprite.drawFrame(bufferGraphics, 66, 88, 92, 0, 0, 0);
                    }

                    if(frontBlock != null) {
                        if(screenInfo[0] == 0 || screenInfo[0] == 38) {
                            frontBlock.sprite.drawFrame(bufferGraphics, 85, 88, 60, 0, 0, 0);
                        } else {
                            frontBlock.sprite.drawFrame(bufferGraphics, 56, 88, 84, 0, 0, 0);
                        }
                    }
                    if(screenInfo[0] == 0) {
                        softkeyFont.fontStyle = 1;
                        softkeyFont.drawString(bufferGraphics, getScreenTitle((screenInfo[0] & 0xffff)), 88, 10, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }

                // The copy to the display and the lock block happen once, in the same frame that
                // sets screenPrepared, so later frames only draw the animation and transition.
                screenGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawLockBlock(screenGraphics, lockBlockID);
                screenPrepared = true;
            }
        }
       
        // During a transition, setScreen(2) is called and the soft keys are drawn on every frame
        // (except for screen 44) so drawTransition can animate over them.
        if (transitionStep > 0) {

            setScreen(2);
                        
            if ((screenInfo[0] & 0xffff) != 44) {
                drawSoftkeys(screenGraphics, (screenInfo[screenInfo.length-2]), (screenInfo[screenInfo.length-1]));
            }            
            drawTransition(selectedAction);
        }
    }

    // level select that skips over entries 2 and 5
    private static void updateLevelSelect() {
        frameCounter++; // animation cycle

        // Frame 1 clamps levelIndex to 0..levelCount-1 and moves off 2 or 5 before painting the
        // background, so the rest of the method sees a usable index.
        if(frameCounter == 1) {
            if(levelIndex < 0) {
                levelIndex = 0;
            }
            if(levelIndex > levelCount - 1) {
                levelIndex = levelCount - 1;
            }
            if(levelIndex == 2 || levelIndex == 5) {
                levelIndex++;
            }
            if (checkLowMemory()) {
                return;
            }
            drawMenuBackground(97, 
              93);
        }

        // The map preview in the buffer is redrawn only on the first frame or after a move set
        // redrawRequest; drawLevelSelect then copies the buffer and adds the animated parts every
        // frame.
        if(frameCounter == 1 || redrawRequest != 0) {
            drawLevelPreview();
            redrawRequest = 0;
        }
        drawLevelSelect();

        // The navigation branch runs unless the confirm transition (65536) is running or a key in
        // 0x14020 is pressed on an unlocked level; a locked level sends those keys into navigation
        // instead.
        if ((selectedAction != 65536) && 
            (((keyState & 0x14020) == 0) || !levelUnlocked[levelIndex])) {
            // Bit 0x8000, or a transition already tagged 32768, takes the else branch: a
            // seven-frame transition that empties the screen stack and shows text 216.
            if (selectedAction != 32768 && (keyState & 0x8000) == 0) {
                if ((keyState & 0x1010) != 0 && levelIndex > 0) { // <-
                    // Adding 8 modulo 9 steps back by one and wraps: from 3, 11 % 9 = 2, which is
                    // then moved down to 1; the levelIndex > 0 guard keeps it from wrapping from 0
                    // to 8.
                    levelIndex += 8;
                    levelIndex %= 9;
                    if (levelIndex == 2 || levelIndex == 5) {
                        levelIndex--;
                    }
                    
                    levelId = levelIds[levelIndex]; // update level ID

                    // Any nonzero value works; it makes the next frame redraw the preview for the
                    // new level.
                    redrawRequest = 0xffffff;

                    playSound(33);
                } else if ((keyState & 0x2040) != 0 && levelIndex < levelCount - 1) { // ->
                    levelIndex++;
                    // Stepping forward: from 4, 5 % 9 = 5, which is moved up to 6; the guard
                    // levelIndex < levelCount - 1 stops at the last entry.
                    levelIndex %= 9;
                    if (levelIndex == 2 || levelIndex == 5) {
                        levelIndex++;
                    }
                    
                    levelId = levelIds[levelIndex]; // update level ID

                    redrawRequest = 0xffffff;

                    playSound(33);
                } else if ((levelIndex < levelCount - 1 || levelIndex == 8) &&
                           (selectedAction == 1 || (keyState & 1) != 0)) {
                    selectedAction = -1; 
                    transitionStep = 0;
                    closeLevelSelect();
                    frameCounter = 0;
                    
                    redrawRequest = 0xffffffff;
                    gameState = 41;
                }
            } else {
                if (transitionStep == 0) {
                    playSound(34);
                    pressedSide = 2;
                }
                // The 32768 transition runs frames 1 to 7 before acting, and keeps selectedAction
                // at 32768 so the branch is taken again even after the key is released.
                if(transitionStep < 7) {
                    transitionStep++;
                    selectedAction = 32768;
                } else {
                    selectedAction = -1;
                    transitionStep = 0;
                    // popScreen is called until stateStackTop drops below 0, so no screen stays on
                    // the stack before the message is shown.
                    while (stateStackTop >= 0) {
                        popScreen();
                    }
                    showMessage(getText(2, 216), 0L, gameState);
                    setScreen(2);
                    redrawRequest = 0xffffffff;
                    playSound(18);
                }
            }
        } else {
            if (transitionStep == 0) {
                playSound(34);
                pressedSide = 1;
            }
            // The confirm transition lasts a single frame (transitionStep 0 → 1), then starts the
            // level on the next call.
            if (transitionStep < 1) {
                transitionStep++;
                selectedAction = 65536;
            } else {
                // jump to level
                gameState = 6;
                prepareLevelStart();
                
                // Slot ids are 1-based here: selectedSlot 0 starts screen 12 with 1.
                startScreen(12, 1+selectedSlot);
                frameCounter = 0;
                transitionStep = 0;

                redrawRequest = 0xffffffff;
                setScreen(2);
                menuMode = 4;
                menuActive = false;

                playSound(18);
            }
        }
        
        // While a transition runs the soft keys are drawn again on every frame so drawSoftkeysAt
        // can hide the arrow of pressedSide.
        if (transitionStep > 0) {
            setScreen(1);
            drawSoftkeys(screenGraphics, 97, 93);
        }
    }

    // level select that only stops on unlocked entries
    private static void updateLevelSelectSimple() {
        // Needs an unlocked entry at or after levelIndex; the loop only moves forward and has no
        // end bound of its own.
        while(levelUnlocked[levelIndex] == false) { // just find valid one
            levelIndex++;
        }
        levelId = levelIds[levelIndex]; // update level ID

        frameCounter++; // animation cycle

        if(frameCounter == 1) {
            if(levelIndex < 0) {
                levelIndex = 0;
            }
            if(levelIndex > levelCount - 1) {
                levelIndex = levelCount - 1;
            }
            drawMenuBackground(97, 
              93);
        }
        
        if(frameCounter == 1 || redrawRequest != 0) {
            drawLevelPreview();
            redrawRequest = 0;
        }
        drawLevelSelect();
        if ((selectedAction != 65536) && 
            ((keyState & 0x14020) == 0)) {
            if (selectedAction != 32768 && (keyState & 0x8000) == 0) {
                // The confirm needs two calls: the first sets transitionStep 1 and selectedAction
                // 1, which keeps this branch taken, and the second closes the selector and moves
                // to state 41.
                if (levelIndex < levelCount - 1 && (selectedAction == 1 || (keyState & 1) != 0)) {
                    if (transitionStep < 1) {
                        transitionStep++;
                        selectedAction = 1;
                    } else {
                        selectedAction = -1;
                        transitionStep = 0;
                        closeLevelSelect();
                        frameCounter = 0;
                        
                        redrawRequest = 0xffffffff;
                        gameState = 41;
                    }
                }
            } else { // ->
                // playSound(34) sits outside the transitionStep check, so it plays on both frames
                // of this transition.
                playSound(34);
                if (transitionStep == 0) {
                    pressedSide = 2;
                }
                if(transitionStep < 1) {
                    transitionStep++;
                    selectedAction = 32768;
                } else {
                    selectedAction = -1;
                    transitionStep = 0;
                    while (stateStackTop >= 0) {
                        popScreen();
                    }
                    showMessage(getText(2, 216), 0L, gameState);
                    setScreen(2);
                    
                    redrawRequest = 0xffffffff;
                }
            }
        } else { // <-
            if (transitionStep == 0) {
                pressedSide = 1;
            }
            if (transitionStep < 1) {
                transitionStep++;
                selectedAction = 65536;
            } else {
                selectedAction = -1;
                transitionStep = 0;
                closeLevelSelect();                

                // Returning needs the hint drawn into the buffer before returnFromSelect, with
                // returnFlag set to all bits.
                returnFlag = 0xffffffff;
                drawSelectHint(bufferGraphics);
                returnFromSelect();
                menuActive = false;
            }
        }
        
        if (transitionStep > 0) {
            setScreen(1);
            drawSoftkeys(screenGraphics, 97, 93);
        }
    }

    /**
     * Soft keys with labels 36 pixels in from each edge; the second argument is the right label
     * and the third is the left label.
     */
    private static void drawSoftkeys(Graphics g, int rightLabel, int leftLabel) {
        drawSoftkeysAt(g, rightLabel, leftLabel, 36);
    }

    /**
     * Variant that uses interfaceSprite frames and bold text, with the same label inset of 36.
     */
    private static void drawSoftkeysFramed(Graphics g, int rightLabel, int leftLabel) {
        drawSoftkeysFramedAt(g, rightLabel, leftLabel, 36);
    }

    // 99 means no label
    private static void drawSoftkeysAt(Graphics g, int rightLabel, int leftLabel, int x) {
        // left
        if(leftLabel != 99) {
            // With no transition both arrows are drawn; during a transition only the side not
            // named by pressedSide keeps its arrow.
            if (transitionStep <= 0) {
                // draw arrow bg
                arrowSprite.drawFrame(g, 
                      0, 
                      88, 163, 
                      0, 0, 0);
            } else if(pressedSide != 1) {
                arrowSprite.drawFrame(g, 
                      0, 
                      88, 163, 
                      0, 0, 0);
            }
            // draw label text
            softkeyFont.fontStyle = 0;
            softkeyFont.drawString(g, getText(1, 
                         leftLabel), x, 197, Graphics.BOTTOM | Graphics.HCENTER);
        }
        
        // right
        if(rightLabel != 99) {
            if (transitionStep <= 0) {
                arrowSprite.drawFrame(g, 
                      1, 
                      88, 163, 
                      0, 0, 0);
            } else if(pressedSide != 2) {
                // draw arrow bg
                arrowSprite.drawFrame(g, 
                      1, 
                      88, 163, 
                      0, 0, 0);
            }
            // draw label text
            softkeyFont.fontStyle = 0;
            softkeyFont.drawString(g, getText(1, 
                         rightLabel), (176-x), 197, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private static void drawSoftkeysFramedAt(Graphics g, int rightLabel, int leftLabel, int x) {
        // left
        if(leftLabel != 99) {
            // Unlike drawSoftkeysAt, any running transition hides both frames, whatever
            // pressedSide is.
            if (transitionStep <= 0) {
                // draw arrow bg
                interfaceSprite.drawFrame(g, 
                      1, 
                      88, 163, 
                      0, 0, 0);
            }
            // draw label text
            softkeyFont.fontStyle = 1;
            softkeyFont.drawString(g, getText(1, 
                         leftLabel), x, 197, Graphics.BOTTOM | Graphics.HCENTER);
        }
        
        // right
        if(rightLabel != 99) {
            if (transitionStep <= 0) {
                // draw arrow bg
                interfaceSprite.drawFrame(g, 
                      2, 
                      88, 163, 
                      0, 0, 0);
            }

            // draw label text
            softkeyFont.fontStyle = 1;
            softkeyFont.drawString(g, getText(1, 
                         rightLabel), (176-x), 197, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Fills the buffer and adds the upper and lower panel frames chosen by gameState, then the
     * soft keys. x and y are passed on as the right and left label ids, not as positions.
     */
    private static void drawMenuBackground(int x, 
                          int y) {
        bufferGraphics.setClip(0, 0, 176, 204);
        bufferGraphics.clipRect(0, 0, 176, 204);
        
        bufferGraphics.setColor(0x1c5397);
        int upScreen = 0;
        int downScreen = 0;

        // Frame ids are chosen first, because the fill colour also depends on the state: 15 fills
        // black and the others use the default blue.
        switch(gameState) {
        case 15:
            bufferGraphics.setColor(0);
            upScreen = 67;
            downScreen = -1;
            break;
        case 19:
        case 41:
            upScreen = 26;
            downScreen = 27;
            break;
        case 44:
            upScreen = 76;
            downScreen = 77;
            break;
        case 49:
        case 50:
            upScreen = 103;
            downScreen = 104;
            break;
        default:
            break;
        }

        // BG
        bufferGraphics.fillRect(0, 0, 176, 204);

        switch(gameState) {
        case 15:
            // A frame id of 0 or below is skipped, so state 15's -1 draws only the upper panel.
            if(downScreen > 0) {
                interfaceSprite.drawFrame(bufferGraphics, 
                      downScreen, 
                      88, 163, 0, 0, 0);
            }
            if(upScreen > 0) {
                interfaceSprite.drawFrame(bufferGraphics, 
                      upScreen, 
                      88, 80, 0, 0, 0);
            }
            break;
        case 19:
        case 41:
        case 44:
            
            if(upScreen > 0) {
                interfaceSprite.drawFrame(bufferGraphics, 
                      upScreen, 
                      88, 80, 0, 0, 0);
            }
            if(downScreen > 0) {
                // States 19, 41 and 44 put the lower panel at y 153, while state 15 puts it at
                // 163.
                interfaceSprite.drawFrame(bufferGraphics, 
                      downScreen, 
                      88, 153, 0, 0, 0);
            }
            break;
        case 49:
        case 50:
            if(upScreen > 0) {
                // States 49 and 50 draw only the upper frame, lower down at y 130.
                interfaceSprite.drawFrame(bufferGraphics, 
                      upScreen, 
                      88, 130, 0, 0, 0);
            }
            break;
        default:
            break;
        }

        drawSoftkeys(bufferGraphics, x, y);
    }

    /**
     * Paints the preview panel for levelIndex into the buffer: frames 12 and 13, the clipped map
     * window, then frame 64 over it.
     */
    private static void drawLevelPreview() {
        bufferGraphics.setClip(0, 0, 176, 204);
        bufferGraphics.clipRect(0, 0, 176, 204);
        interfaceSprite.drawFrame(bufferGraphics, 12, 88, 80, 0, 0, 0);
        interfaceSprite.drawFrame(bufferGraphics, 13, 88, 163, 0, 0, 0);
        // 132*16/22 = 96 exactly, so each level shifts the map 96 pixels; levelIndex 3 gives -56 -
        // 288 = -344.
        mapOffsetX = -56 - levelIndex * 132 * 16 / 22;
        mapOffsetY = -220;
        // map window of the preview
        bufferGraphics.setClip(45, 89, 85, 73);
        bufferGraphics.clipRect(45, 89, 85, 73);
        drawMap(bufferGraphics, 0, 0, -mapOffsetX, -mapOffsetY);
        bufferGraphics.setClip(0, 0, 176, 204);
        bufferGraphics.clipRect(0, 0, 176, 204);
        interfaceSprite.drawFrame(bufferGraphics, 64, 88, 80, 0, 0, 0);
    }

    /**
     * Per-frame display pass: copies the buffer, then draws and advances each menu layer that
     * exists, then the arrows, the lock overlay and the hint.
     */
    private static void drawLevelSelect() {
        screenGraphics.setClip(0, 0, 176, 204);
        screenGraphics.clipRect(0, 0, 176, 204);
        screenGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // arrow animation frame
        int arrowFrame = 0;
        // Arrow frames cycle 14, 15, 16 with frameCounter; the left arrow uses the same frame plus
        // 3 (17–19).
        switch (frameCounter % 3) {
        case 0:
            arrowFrame = 14;
            break;
        case 1:
            arrowFrame = 15;
            break;
        case 2:
            arrowFrame = 16;
            break;
        default:
            break;
        }
        screenGraphics.setClip(0, 0, 176, 204);
        screenGraphics.clipRect(0, 0, 176, 204);
        // Layers are drawn back to front in a fixed order, and each one's update runs right after
        // its draw so it advances one tick per frame.
        if (menuLayerBack != null) {
            menuLayerBack.draw(screenGraphics, true);
            menuLayerBack.update();
        }
        if (menuLayerMid != null) {
            menuLayerMid.draw(screenGraphics, true);
            menuLayerMid.update();
        }
        if (blockLayer != null) {
            blockLayer.draw(screenGraphics, true);
            blockLayer.update();
        }
        if (mainMenuLayer != null) {
            mainMenuLayer.draw(screenGraphics, true);
            mainMenuLayer.update();
        }
        if (menuLayerFront != null) {
            menuLayerFront.draw(screenGraphics, true);
            menuLayerFront.update();
        }
        if (introLayer != null) {
            introLayer.draw(screenGraphics, true);
            introLayer.update();
        }
        if (particleLayer != null) {
            particleLayer.draw(screenGraphics, true);
            particleLayer.update();
        }
        if (particleLayerTop != null) {
            particleLayerTop.draw(screenGraphics, true);
            particleLayerTop.update();
        }
        if (gameState != 33) {
            // The first entry shows only the arrow at x 126, the last only the one at x 50, and
            // middle entries both; state 33 shows neither.
            if (levelIndex == 0) {
                interfaceSprite.drawFrame(screenGraphics, arrowFrame, 126, 110, 0, 0, 0);
            } else if (levelIndex == levelCount - 1) {
                interfaceSprite.drawFrame(screenGraphics, arrowFrame + 3, 50, 110, 0, 0, 0);
            } else {
                interfaceSprite.drawFrame(screenGraphics, arrowFrame, 126, 110, 0, 0, 0);
                interfaceSprite.drawFrame(screenGraphics, arrowFrame + 3, 50, 110, 0, 0, 0);
            }
        }
        if (!levelUnlocked[levelIndex]) {
            // lock overlay
            interfaceSprite.drawFrame(screenGraphics, 68, 88, 80, 0, 0, 0);
        }
        drawSelectHint(screenGraphics);
    }

    /**
     * Draws text 216's neighbour entry 175 boxed at the bottom whenever confirming is allowed,
     * under the same condition that updateLevelSelect tests.
     */
    private static void drawSelectHint(Graphics graphics) {
        graphics.setClip(0, 0, 176, 204);
        graphics.clipRect(0, 0, 176, 204);
        if (levelIndex < levelCount - 1 || levelIndex == 8) {
            textFont.drawStringBox(graphics, getText(2, 175), 88, 169, 176, 3);
        }
    }

    /**
     * Draws loadingTexts[4] centred at 88, then the rotating entry step % 4 (step 9 gives entry 1)
     * left-aligned at 88 plus half of Sprite.lastTextWidth as read right after entry 4. The array
     * needs at least five entries.
     */
    private static void drawLoadingText(int step) {
        if (loadingTexts != null) {
            // Both cursor fields are reset to -1 before drawing the loading text.
            Sprite.cursorX = -1;
            Sprite.cursorY = -1;
            textFont.drawString(screenGraphics, loadingTexts[4],
                   88, 180, Graphics.BOTTOM | Graphics.HCENTER);
            textFont.drawString(screenGraphics, loadingTexts[step % 4],
                   88 + (Sprite.lastTextWidth >> 1), 180, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Frame index scaleBar (0–10) picks the frame drawn by the short loader.
     */
    public static Sprite loadingBarSprite;
    public static Sprite textFont;
    /**
     * Shared by all soft-key drawing; callers set fontStyle before each use because the value
     * stays from the last call.
     */
    public static Sprite softkeyFont;
} // end of Canvas class
