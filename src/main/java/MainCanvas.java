/*
 * Holds the game's shared state in static fields and runs a level from it. runCommand takes
 * numbered commands and routes them to scripts, dialog panels, sounds, player damage and camera
 * scrolling. updateLevel advances the actors and then compacts the actor lists, and completeLevel
 * scores a finished level, stores best results and moves to the next one. The camera methods keep
 * cameraX and cameraY as negated world offsets that follow the player, a target actor or a
 * scripted position. Most methods read player, camera, screenGraphics and the actor arrays
 * directly, so these must be set before any method here is called.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable {
    public static String version = "x.x.x";
    /**
     * exitLevel and completeLevel set this together with stateTimer = 0, so a new state always
     * starts its timer from zero.
     */
    public static int gameState;
    public static int nextGameState;
    public static int stateTimer = 0;
    public static int frameCounter = 0;
    public static SpriteFont smallFont;
    public static SpriteFont hudFont;
    public static SpriteFont titleFont;
    public static SpriteFont largeFont;
    /**
     * paintHud takes index 4 as the frame sprite for the lower panel, so this needs at least five
     * entries.
     */
    public static SpriteFont[] sprites;
    public static int[] valueTable;
    public static Actor levelActor;
    public static Actor camera;
    public static Actor player;
    public static Actor cameraTarget;
    public static boolean scriptEnabled;
    public static int panelDirtyFlags;
    /**
     * Bit 2 asks paintHud for a full redraw of both panels; paintHud clears every bit once it has
     * drawn.
     */
    public static int redrawFlags;
    public static int levelTicks;
    public static Graphics screenGraphics;
    public static int unlockedLevels;
    public static int difficulty;
    public static int currentLevel;
    public static int levelStartId;
    public static int enemiesKilled;
    public static int enemiesTotal;
    public static int enemiesExtra;
    public static int itemsTotal;
    public static int itemsCollected;
    public static int secretsFound;
    public static int comboCount;
    public static int deaths;
    /**
     * These best-result arrays are indexed by currentLevel and written together by completeLevel
     * only when a score beats bestScores for that level.
     */
    public static int[] bestKillPercent;
    public static int[] bestItemPercent;
    public static int[] bestSecrets;
    public static int[] bestDeaths;
    public static int[] bestDifficulty;
    public static int[] bestScores;
    public static byte[] bestRanks;
    public static int[] bestTimes;
    public static int score;
    public static int rank;
    /**
     * Indexed by currentLevel * 3 + difficulty, one entry per level and difficulty; completeLevel
     * stores 1 there.
     */
    public static byte[] levelCompleted;
    public static int collectedThisLevel;
    /**
     * Indexed by slot * 3 + difficulty, where the slot skips levels 2 and 5; see completeLevel.
     */
    public static byte[] levelCollectibles;
    public static int[] levelStartIds;
    public static int statusFlags;
    public static int cameraMode;
    public static int menuIndex;
    public static int menuOffset;
    public static int menuCount;
    /**
     * updateCamera follows cameraTarget only while this is negative; commands 254 and 248 set it
     * to a positive count.
     */
    public static int cameraLockTimer;
    public static int levelTime;
    public static int lastLevelTime;
    public static int timePenalty;
    public static int optionSound;
    public static int optionVibration;
    public static int optionLanguage;
    public static int optionSpeed;
    /**
     * Only the first actorCount entries are live, and updateLevel shifts survivors down over
     * removed ones, so an index into this array can change between frames; solidActors and
     * triggerActors follow the same rule.
     */
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] solidActors;
    public static int solidActorCount;
    public static Actor[] triggerActors;
    public static int triggerActorCount;
    public static int hudAnimFrame;
    public static int hudBlinkFrame;
    public static boolean hasDeadActors;
    public static boolean cinematicMode;
    public static int hudRefreshCount;
    public static boolean endTriggered;
    /**
     * Both arrays are indexed by portraitIndex, which command 219 sets, so the value given there
     * must be a valid index into each.
     */
    public static final int[] portraitFrames;
    public static final int[] portraitAnims;
    public static int portraitIndex;
    public static int savedCameraX;
    public static int savedCameraY;
    public static int scrollTargetX;
    public static int scrollTargetY;
    public static int scrollTimer;
    public static int scrollDuration;
    public static Actor leftDialog;
    public static Actor rightDialog;
    public static Actor leftPortrait;
    public static Actor rightPortrait;
    public static int[] taskIconFrames;
    public static int scriptValue;
    public static int objectiveTextId;
    /**
     * When non-null this needs at least 16 entries, because paintTaskObjects walks indexes 15 down
     * to 0; command 214 writes slot 0.
     */
    public static Actor[] taskObjects;
    public static int cameraPanRight;
    public static int cameraPanLeft;
    public static int cameraPanCenter;
    /**
     * While true, updateCamera eases towards the negated scriptCameraX and scriptCameraY instead
     * of following the player, and commands 251 and 239 with value -1 and command 255 are ignored.
     */
    public static boolean cameraScripted;
    public static int scriptCameraX;
    public static int scriptCameraY;
    public static boolean clampPlayer;
    /**
     * Stored negated: cameraX = -player.x + 24576 puts the player 96 pixels (24576 >> 8) right of
     * the view's left edge, so -cameraX >> 8 is that left edge.
     */
    public static int cameraX;
    public static int cameraY;
    public static int frameTick;

    /**
     * Paints the task icons into the lower panel, highest slot first so lower slots end up drawn
     * on top. Painting is skipped entirely once hudRefreshCount reaches 3.
     */
    private static void paintTaskObjects(Graphics graphics) {
        if (hudRefreshCount >= 3) {
            return;
        }
        if (taskObjects == null) {
            return;
        }
        try {
            for (int index = 15; index >= 0; index--) {
                if (taskObjects[index] != null) {
                    // shift down into the lower panel while painting
                    taskObjects[index].y += 1792;
                    taskObjects[index].paint(graphics);
                    // The shift is taken back right after painting so it never builds up from
                    // frame to frame; 1792 >> 8 is 7 pixels.
                    taskObjects[index].y -= 1792;
                }
            }
            return;
        } catch (Exception e) {
            System.out.println("PaintTaskObjects()");
            e.printStackTrace();
            return;
        }
    }

    /**
     * Redraws the top panel (rows 0 to 48, objective text) and the bottom panel (rows 161 to 203,
     * task label, slots, frame and dialog panels) only when a redraw is requested, leaving the
     * play area between them untouched.
     */
    private static void paintHud() {
        SpriteFont frameSprite = sprites[4];
        // Clips to the full 208 by 204 area that every painter here uses.
        screenGraphics.setClip(0, 0, 208, 204);
        screenGraphics.clipRect(0, 0, 208, 204);
        // A pending hudRefreshCount becomes a full redraw request and is consumed here, so each
        // refresh causes exactly one repaint.
        if (hudRefreshCount > 0) {
            hudRefreshCount = 0;
            redrawFlags |= 2;
        }
        if ((redrawFlags & 2) != 0) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 208, 49);
            screenGraphics.setColor(10039808);
            screenGraphics.drawLine(0, 48, 208, 48);
            screenGraphics.setColor(10039808);
            screenGraphics.fillRect(0, 46, 208, 2);
            // -1 means no objective; otherwise the text comes from string group 3, wrapped inside
            // 170 pixels starting at x 38.
            if (objectiveTextId != -1) {
                screenGraphics.setColor(4883629);
                hudFont.resetStyle();
                hudFont.drawWrapped(screenGraphics, getString(3, objectiveTextId), 38, 22, 170, 6);
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 161, 208, 43);
            screenGraphics.setColor(10039808);
            screenGraphics.drawLine(0, 161, 208, 161);
            screenGraphics.setColor(10039808);
            screenGraphics.fillRect(0, 162, 208, 2);
            // The task label and slots appear only while a task list exists; 104 is the horizontal
            // centre of the 208-pixel width.
            if (taskObjects != null) {
                hudFont.drawString(screenGraphics, getString(2, 335), 104, 177, 33);
                drawTaskSlots(screenGraphics, 96, 99);
                frameSprite.drawFrame(screenGraphics, 4, 10, 202, 1, 0, 0);
            }
            // Dialog panels created by commands 211 and 215 are drawn over the bottom panel;
            // commands 212 and 216 null them so they stop appearing.
            if (leftDialog != null) {
                leftDialog.paintFixed(screenGraphics);
            }
            if (rightDialog != null) {
                rightDialog.paintFixed(screenGraphics);
            }
            // Every flag is cleared, not just bit 2, so any other bits set before this call are
            // dropped as well.
            redrawFlags = 0;
        }
    }

    /**
     * Clears the whole 208 by 204 area and draws a band over rows 92 to 114, framed by double
     * lines at rows 90 and 91 and at 115 and 116, with string 149 of group 2 placed at x 104, y
     * 102, the band's middle.
     */
    private static void paintLoadingBanner() {
        screenGraphics.setClip(0, 0, 208, 204);
        screenGraphics.clipRect(0, 0, 208, 204);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 208, 204);
        screenGraphics.setColor(10039808);
        screenGraphics.drawLine(0, 91, 208, 91);
        screenGraphics.drawLine(0, 90, 208, 90);
        screenGraphics.drawLine(0, 115, 208, 115);
        screenGraphics.drawLine(0, 116, 208, 116);
        screenGraphics.setColor(15502080);
        screenGraphics.fillRect(0, 92, 208, 23);
        // The palette change stays on titleFont after this call, so later titleFont text also uses
        // palette 1 unless something resets it.
        titleFont.palette = 1;
        titleFont.drawString(screenGraphics, getString(2, 149), 104, 102, 3);
    }

    /**
     * Dispatches one command: the first matching branch handles it, and unknown commands do
     * nothing. Depending on the command, value is a sound id, text id, damage amount, script id,
     * duration or scroll distance.
     */
    public static void runCommand(int command, int value) {
        if (command == 45) {
            playSound(3);
            return;
        }
        if (command == 2) {
            scriptValue = value;
            return;
        }
        // Changes the objective text and marks panel bit 1 dirty; -1 hides the objective in
        // paintHud.
        if (command == 3) {
            objectiveTextId = value;
            panelDirtyFlags |= 1;
            return;
        }
        // commands 100..199 go to actors tagged with that id
        if (command >= 100 && command <= 199) {
            // Every matching actor is triggered, so several actors may share one id; when nothing
            // matches, the command is dropped.
            for (int index = 0; index < actorCount; index++) {
                if (actors[index].scriptId == command) {
                    actors[index].trigger(value);
                }
            }
            return;
        }
        // Any damage other than exactly 100 leaves the player at least 1 health and plays
        // animation 34, while 100 may bring health to 0. Example: health 30 and value 50 give -20,
        // clamped to 1; value 100 gives 0. Either way the combo resets.
        if (command == 241) {
            if (value != 100) {
                player.health -= value;
                if (player.health <= 0) {
                    player.health = 1;
                }
                player.playAnimation(34, 1, false);
            } else {
                player.health -= value;
                if (player.health <= 0) {
                    player.health = 0;
                }
            }
            statusFlags |= 0x20000;
            comboCount = 0;
            return;
        }
        // Remaps some sound ids before playing them; values not listed, such as 7, pass through
        // unchanged, and 53 and 55 map to the same sound.
        if (command == 250) {
            switch (value) {
                case 1:
                    value = 31;
                    break;
                case 40:
                    value = 38;
                    break;
                case 41:
                    value = 6;
                    break;
                case 42:
                    value = 17;
                    break;
                case 43:
                    value = 18;
                    break;
                case 44:
                    value = 19;
                    break;
                case 45:
                    value = 20;
                    break;
                case 46:
                    value = 21;
                    break;
                case 47:
                    value = 22;
                    break;
                case 48:
                    value = 23;
                    break;
                case 49:
                    value = 24;
                    break;
                case 50:
                    value = 25;
                    break;
                case 51:
                    value = 36;
                    break;
                case 52:
                    value = 27;
                    break;
                case 53:
                    value = 33;
                    break;
                case 54:
                    value = 29;
                    break;
                case 55:
                    value = 33;
                    break;
                case 56:
                    value = 30;
                    break;
                default:
                    break;
            }
            playSound(value);
            return;
        }
        // Runs script value after releasing actor control. Value -1 is dropped while control is
        // locked, while the camera is scripted, or while either target has status 4.
        if (command == 251) {
            if (value == -1 && (Actor.controlLocked || cameraScripted || Actor.primaryTarget != null && Actor.primaryTarget.hasStatus(4) || Actor.secondaryTarget != null && Actor.secondaryTarget.hasStatus(4))) {
                return;
            }
            endActorControl();
            runScript(value);
            return;
        }
        // Behaves like 251, but only on difficulty 0; on other difficulties command 239 fails
        // every test below and does nothing.
        if (command == 239 && difficulty == 0) {
            if (value == -1 && (Actor.controlLocked || cameraScripted || Actor.primaryTarget != null && Actor.primaryTarget.hasStatus(4) || Actor.secondaryTarget != null && Actor.secondaryTarget.hasStatus(4))) {
                return;
            }
            endActorControl();
            runScript(value);
            return;
        }
        // Runs only while scriptEnabled is set; otherwise command 246 is ignored, because the else
        // chain below is skipped.
        if (command == 246) {
            if (scriptEnabled) {
                endActorControl();
                runScript(value);
                return;
            }
        } else {
            // Runs the -1 script only when control is not locked and the camera is not scripted.
            if (command == 255) {
                if (!Actor.controlLocked && !cameraScripted) {
                    runScript(-1);
                    return;
                }
                return;
            }
            // Starts the scripted camera; any nonzero value also sets cameraLockTimer to 30,
            // whatever the value is.
            if (command == 254) {
                if (value == 0) {
                    startScriptedCamera();
                    return;
                }
                startScriptedCamera();
                cameraLockTimer = 30;
                return;
            }
            // Ignored while player.data[16] is 1. A value of 1 or more starts the scripted camera
            // and uses the value as cameraLockTimer; 0 or less ends scripted mode without moving
            // cameraX or cameraY.
            if (command == 248) {
                if (player.data[16] == 1) {
                    return;
                }
                endActorControl();
                if (value >= 1) {
                    startScriptedCamera();
                    cameraLockTimer = value;
                    return;
                }
                cameraScripted = false;
                return;
            }
            // This command only ever adds bits to Actor.globalFlags.
            if (command == 249) {
                Actor.globalFlags |= value;
                return;
            }
            if (command == 210) {
                endTriggered = true;
                return;
            }
            // Opens the left dialog panel for the given value, with its portrait chosen by
            // portraitIndex. hudAnimFrame wraps at 8 and hudBlinkFrame at 2 before the panel is
            // built.
            if (command == 211) {
                int[] noParams = new int[0];
                if (hudAnimFrame == 8) {
                    hudAnimFrame = 0;
                }
                leftDialog = new Actor(96, 5, 23, 5, noParams);
                if (hudBlinkFrame == 2) {
                    hudBlinkFrame = 0;
                }
                leftPortrait = new Actor(101, portraitFrames[portraitIndex], 121, 20, noParams);
                leftPortrait.screenSpace = true;
                leftPortrait.drawMode = 2;
                leftDialog.state = 6;
                leftDialog.data[0] = value;
                leftDialog.data[2] = 0;
                leftDialog.data[3] = 0;
                leftDialog.data[1] = 2;
                leftDialog.data[4] = 0;
                leftDialog.setAnimation(2);
                Actor.registerPanel(leftDialog, 342);
                panelDirtyFlags |= 1;
                return;
            }
            if (command == 212) {
                leftDialog = null;
                panelDirtyFlags |= 1;
                leftPortrait = null;
                return;
            }
            // Mirrors 211 for the right side; the portrait also gets animation
            // portraitAnims[portraitIndex] and flag bit 1, and panel bit 2 is marked dirty.
            if (command == 215) {
                int[] noParams = new int[0];
                if (hudAnimFrame == 8) {
                    hudAnimFrame = 0;
                }
                rightDialog = new Actor(96, 5, 23, 5, noParams);
                if (hudBlinkFrame == 2) {
                    hudBlinkFrame = 0;
                }
                rightPortrait = new Actor(101, portraitFrames[portraitIndex], 121, 20, noParams);
                rightPortrait.screenSpace = true;
                rightPortrait.drawMode = 2;
                rightPortrait.setAnimation(portraitAnims[portraitIndex]);
                rightPortrait.flags |= 1;
                rightDialog.state = 6;
                rightDialog.data[0] = value;
                rightDialog.data[2] = 0;
                rightDialog.data[3] = 0;
                rightDialog.data[1] = 2;
                rightDialog.data[4] = 0;
                rightDialog.setAnimation(3);
                Actor.registerPanel(rightDialog, 342);
                panelDirtyFlags |= 2;
                return;
            }
            if (command == 216) {
                rightDialog = null;
                panelDirtyFlags |= 2;
                rightPortrait = null;
                return;
            }
            // Replaces only the left portrait, using the animation one below the one the right
            // portrait gets for the same portraitIndex; no dialog panel is created.
            if (command == 217) {
                int[] noParams = new int[0];
                if (hudBlinkFrame == 2) {
                    hudBlinkFrame = 0;
                }
                leftPortrait = new Actor(101, portraitFrames[portraitIndex], 121, 20, noParams);
                leftPortrait.setAnimation(portraitAnims[portraitIndex] - 1);
                return;
            }
            // Replaces the right portrait with fixed frame 4 and animation 18, ignoring both
            // portraitIndex and value.
            if (command == 218) {
                int[] noParams = new int[0];
                if (hudBlinkFrame == 2) {
                    hudBlinkFrame = 0;
                }
                rightPortrait = new Actor(101, 4, 121, 20, noParams);
                rightPortrait.setAnimation(18);
                return;
            }
            // 50 sets Actor.forcedAction before the player performs action value; 213 performs the
            // same action without setting that flag.
            if (command == 50) {
                Actor.forcedAction = true;
                player.performAction(value);
                return;
            }
            if (command == 213) {
                player.performAction(value);
                return;
            }
            if (command == 219) {
                portraitIndex = value;
                return;
            }
            // Places a task icon at the player's position in slot 0, replacing whatever was there,
            // so taskObjects must already exist. The position is synced first and shifted right by
            // 8 for the constructor, so x 25600 gives 100. The variant is 2 when player.data[5] is
            // 8 and 1 otherwise.
            if (command == 214) {
                int unusedX = 0;
                int unusedY = 0;
                int objectType;
                if (player.mounted) {
                    objectType = 64;
                } else {
                    objectType = 63;
                }
                player.syncPosition();
                int tileX = player.x >> 8;
                int tileY = player.y >> 8;
                taskObjects[0] = new Actor(objectType, tileX, tileY, 0);
                if (objectType == 63 || objectType == 63) {
                    taskObjects[0].flags |= 0x4000000;
                }
                taskObjects[0].setAnimation(0 + taskIconFrames[0]);
                if (player.data[5] == 8) {
                    taskObjects[0].variant = 2;
                } else {
                    taskObjects[0].variant = 1;
                }
                return;
            }
            // The distance is value << 8, divided by 22 with integer division and then multiplied
            // by 16. Example: value 11 gives 2816 / 22 = 128, times 16 = 2048, while value 1 gives
            // 11 * 16 = 176. scrollTimer restarts at scrollDuration, so command 222 must come
            // first for a new duration to apply.
            if (command == 220) {
                scrollTargetX = camera.x - (value << 8) / 22 * 16;
                scrollTargetY = camera.y - 1;
                scrollTimer = scrollDuration;
                return;
            }
            // Same as 220 with the two axes swapped.
            if (command == 221) {
                scrollTargetX = camera.x - 1;
                scrollTargetY = camera.y - (value << 8) / 22 * 16;
                scrollTimer = scrollDuration;
                return;
            }
            if (command == 222) {
                scrollDuration = value;
            }
        }
    }

    /**
     * Leaves the level. A running cinematic is stopped before the level is cleared, then a sound
     * plays and the thread sleeps 50 ms before the switch to state 38; an interrupted sleep is
     * only logged and the switch still happens.
     */
    private static void exitLevel() {
        if (cinematicMode) {
            stopCinematic();
        }
        clearLevel();
        playSound(5);
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
            System.out.println("DLMB EXCEPTION #357");
        }
        gameState = 38;
        stateTimer = 0;
    }

    private static void completeLevel() {
        int counter = 0;
        timePenalty = 0;
        int killPercent;
        // Kills are counted against enemiesTotal + enemiesExtra and capped at 100, and with no
        // enemies the percentage is 0. Example: 18 kills out of 15 + 5 gives 90.
        if (enemiesTotal + enemiesExtra > 0) {
            killPercent = 100 * enemiesKilled / (enemiesTotal + enemiesExtra);
        } else {
            killPercent = 0;
        }
        if (killPercent > 100) {
            killPercent = 100;
        }
        int targetScore;
        // Target is 100 plus 3 per pair of enemies, times (difficulty + 1) * 10000. Score is the
        // kill percentage plus 3 per secret, minus 20 per death. Without enemies both the kill
        // part and its base drop out. Example: 20 enemies on difficulty 0 gives (100 + 30) * 10000
        // = 1300000.
        if (enemiesTotal + enemiesExtra > 0) {
            targetScore = (100 + 3 * ((enemiesTotal + enemiesExtra) / 2)) * ((difficulty + 1) * 10000);
            score = killPercent + 3 * secretsFound - 20 * deaths;
        } else {
            targetScore = 100 * ((difficulty + 1) * 10000);
            score = 3 * secretsFound - 20 * deaths;
        }
        // levels 2 and 5 have no collectible slot
        int slotIndex = currentLevel < 2 ? currentLevel : currentLevel - 1;
        // Examples: level 3 maps to slot 2, level 6 to slot 4, and level 8 to slot 6, so seven
        // levels fill slots 0 to 6.
        int slot = currentLevel >= 5 ? currentLevel - 2 : slotIndex;
        levelCollectibles[slot * 3 + difficulty] += collectedThisLevel;
        // A negative score is raised to 0 before scaling, so 0 is the lowest score stored.
        if (score < 0) {
            score = 0;
        }
        score = score * (difficulty + 1) * 10000;
        // Rank is 0 below 60 percent of the target, 1 from 60 up to 80 percent, and 2 at 80
        // percent or more, then raised by 3 per difficulty. Example: 90 kills, 2 secrets and 1
        // death give 76, scaled to 760000; 760000 * 100 / 60 = 1266666 is below 1300000, so rank
        // 0.
        if (score * 100 / 60 < targetScore) {
            rank = 0;
        } else if (score * 100 / 80 < targetScore) {
            rank = 1;
        } else {
            rank = 2;
        }
        rank += difficulty * 3;
        levelCompleted[currentLevel * 3 + difficulty] = 1;
        // Best results are replaced as a group only on a strictly higher score, so a tie keeps the
        // older record. bestTimes equals levelTime here because timePenalty was zeroed above.
        if (score > bestScores[currentLevel]) {
            bestScores[currentLevel] = score;
            bestRanks[currentLevel] = (byte) rank;
            if (enemiesKilled != 0) {
                bestKillPercent[currentLevel] = 100 * enemiesKilled / (enemiesTotal + enemiesExtra);
            } else {
                bestKillPercent[currentLevel] = 0;
            }
            if (itemsTotal != 0) {
                bestItemPercent[currentLevel] = 100 * itemsCollected / itemsTotal;
            } else {
                bestItemPercent[currentLevel] = 0;
            }
            bestSecrets[currentLevel] = secretsFound;
            bestDeaths[currentLevel] = deaths;
            bestDifficulty[currentLevel] = difficulty;
            bestTimes[currentLevel] = levelTime + timePenalty * 12;
        }
        lastLevelTime = levelTime;
        // Unlocks the following level, capped at 9.
        if (unlockedLevels <= currentLevel + 1) {
            unlockedLevels = currentLevel + 2;
        }
        if (unlockedLevels > 9) {
            unlockedLevels = 9;
        }
        System.out.println(new StringBuffer().append("EL _nUnlockedLevels = ").append(unlockedLevels).toString());
        // Steps past levels 2 and 5, the same levels that have no collectible slot. levelStartId
        // is only updated while the new level is below 9, and progress is saved before the switch
        // to state 45.
        currentLevel++;
        if (currentLevel == 2 || currentLevel == 5) {
            currentLevel++;
        }
        if (currentLevel < 9) {
            levelStartId = levelStartIds[currentLevel];
        }
        saveProgress(true);
        gameState = 45;
        stateTimer = 0;
    }

    /**
     * Does nothing unless control is locked. Otherwise the player's position is synced before the
     * targets are cleared, and the player returns to state 1; runCommand calls this before running
     * a script or starting a scripted camera.
     */
    private static void endActorControl() {
        if (Actor.controlLocked) {
            Actor.releaseControl();
            player.syncPosition();
            Actor.clearTargets();
            player.state = 1;
        }
    }

    private static void startScriptedCamera() {
        // Animations 21, 20 and 15 are replaced by state 4 with animation 27 before scripted mode
        // starts.
        if (player.animation == 21 || player.animation == 20 || player.animation == 15) {
            player.state = 4;
            player.setAnimation(27);
            player.data[4] = 0;
        }
        // Clears flag bit 0x20000000 on the player, the same bit resetPlayerForPan clears.
        player.flags &= 0xdfffffff;
        if (cameraMode == 0 || cameraMode == 3) {
            cameraMode = 1;
        }
        // A pending cameraTarget is dropped, updateCamera runs once without it, and that result is
        // copied to the camera actor before the position is captured below.
        if (cameraTarget != null) {
            cameraTarget = null;
            updateCamera();
            camera.x = cameraX;
            camera.y = cameraY;
        }
        // Stored negated, so updateCamera's -scriptCameraX is the current camera.x and the easing
        // holds the camera where it stands.
        scriptCameraX = -camera.x;
        scriptCameraY = -camera.y;
        camera.y = -scriptCameraY;
        cameraScripted = true;
    }

    private static void updateLevel() {
        try {
            hasDeadActors = false;
            // levelTicks stops counting while actor control is locked.
            if (!Actor.controlLocked) {
                levelTicks++;
            }
            if (cinematicMode) {
                updateCinematic();
            }
            for (int index = 0; index < actorCount; index++) {
                Actor actor;
                // Actors flagged 0x80000 are never updated; hasDeadActors is set only for types
                // 19211 and 17420, so other flagged actors stay in the lists until one of those
                // two types is flagged.
                if (((actor = actors[index]).flags & 0x80000) != 0) {
                    if (actor.type == 19211 || actor.type == 17420) {
                        hasDeadActors = true;
                    }
                } else if (actor.type != 7 && actor.type != 28 && actor.type != 165) {
                    // While control is locked, most actors update only when frameTick is a
                    // multiple of 3. Types 18954 and 8, and type 19211 in states 0, 2 or 3, update
                    // every frame. Type 18954 is held still during cinematics, and type 161
                    // updates without the activity flag or status.
                    if ((!Actor.controlLocked || abs(frameTick) % 3 == 0 || actor.type == 18954 || actor.type == 8
                            || actor.type == 19211 && (actor.state == 3 || actor.state == 2 || actor.state == 0)) && (!cinematicMode || actor.type != 18954)
                            && ((actor.flags & 0x40000000) != 0 || actor.hasStatus(1) || actor.type == 161)) {
                        actor.update();
                    }
                } else if ((actor.flags & 0x40000000) != 0 || actor.hasStatus(1)) {
                    actor.update();
                }
            }
            // compact the actor lists, dropping actors flagged as removed
            if (hasDeadActors) {
                // Stable in-place compaction: survivors keep their order and the slots past the
                // new count are nulled. Example: with entries 1 and 3 of five flagged, entries 0,
                // 2 and 4 end up at indexes 0, 1 and 2, and actorCount becomes 3.
                int kept = 0;
                for (int index = 0; index < actorCount; index++) {
                    if ((actors[index].flags & 0x80000) != 0) {
                        actors[index] = null;
                    } else {
                        if (kept != index) {
                            actors[kept] = actors[index];
                            actors[index] = null;
                        }
                        kept++;
                    }
                }
                actorCount = kept;
                int solidKept = 0;
                for (int index = 0; index < solidActorCount; index++) {
                    if ((solidActors[index].flags & 0x80000) != 0) {
                        solidActors[index] = null;
                    } else {
                        if (solidKept != index) {
                            solidActors[solidKept] = solidActors[index];
                            solidActors[index] = null;
                        }
                        solidKept++;
                    }
                }
                solidActorCount = solidKept;
                int triggerKept = 0;
                for (int index = 0; index < triggerActorCount; index++) {
                    if ((triggerActors[index].flags & 0x80000) != 0) {
                        triggerActors[index] = null;
                    } else {
                        if (triggerKept != index) {
                            triggerActors[triggerKept] = triggerActors[index];
                            triggerActors[index] = null;
                        }
                        triggerKept++;
                    }
                }
                triggerActorCount = triggerKept;
            }
            return;
        } catch (Exception e) {
            System.out.println("UpdateLevel");
            e.printStackTrace();
            return;
        }
    }

    /**
     * Puts the camera on the player with no easing: 96 pixels (24576) from the left edge when flag
     * bit 1 is clear, 118 pixels (30208) when it is set. The player sits 113 pixels (28928) down,
     * except on level 1 past column 895, which uses 85 pixels (21760). The result also becomes the
     * saved position, and player.data[36] is cleared.
     */
    private static void resetCamera() {
        cameraX = -player.x + ((player.flags & 1) == 0 ? 24576 : 30208);
        player.data[36] = 0;
        if (currentLevel != 0 && (currentLevel != 1 || -cameraX >> 8 >= 895)) {
            if (-cameraX >> 8 > 895 && currentLevel == 1) {
                cameraY = -player.y + 21760;
            } else {
                cameraY = -player.y + 28928;
            }
        } else {
            cameraY = -player.y + 28928;
        }
        savedCameraX = cameraX;
        savedCameraY = cameraY;
    }

    /**
     * Uses the same calculation as resetCamera, but also moves the camera actor there at once.
     */
    public static void snapCamera() {
        cameraX = -player.x + ((player.flags & 1) == 0 ? 24576 : 30208);
        player.data[36] = 0;
        if (currentLevel != 0 && (currentLevel != 1 || -cameraX >> 8 >= 895)) {
            if (-cameraX >> 8 > 895 && currentLevel == 1) {
                cameraY = -player.y + 21760;
            } else {
                cameraY = -player.y + 28928;
            }
        } else {
            cameraY = -player.y + 28928;
        }
        camera.x = savedCameraX = cameraX;
        camera.y = savedCameraY = cameraY;
    }

    /**
     * When any pan flag is 1 and the player is in animation 21 or 15, this returns the player to
     * state 1 and animation 0 and clears flag bit 0x20000000 before the pan offset is applied.
     */
    private static void resetPlayerForPan() {
        if ((cameraPanLeft == 1 || cameraPanRight == 1 || cameraPanCenter == 1) && (player.animation == 21 || player.animation == 15)) {
            player.flags &= 0xdfffffff;
            player.state = 1;
            player.setAnimation(0);
        }
    }

    /**
     * Computes cameraX and cameraY for this frame in one of three modes: scripted easing,
     * following cameraTarget, or following the player with an offset chosen by pan flags,
     * animation and state. The camera actor itself is not moved here.
     */
    public static void updateCamera() {
        if (cameraScripted) {
            // ease towards the scripted position in steps of 1024
            if (abs(cameraX + scriptCameraX) > 1024) {
                // Example: cameraX moving from 5000 towards 2000 goes to 3976, then 2952, then
                // snaps to 2000 once the gap is 952.
                if (cameraX < -scriptCameraX) {
                    cameraX += 1024;
                } else {
                    cameraX -= 1024;
                }
            } else {
                cameraX = -scriptCameraX;
            }
            if (abs(cameraY + scriptCameraY) > 1024) {
                if (cameraY < -scriptCameraY) {
                    cameraY += 1024;
                } else {
                    cameraY -= 1024;
                }
            } else {
                cameraY = -scriptCameraY;
            }
            // A pan flag overrides the eased X with a fixed player offset of 96, 118 or 104 pixels
            // and returns, while the eased Y still applies.
            if (cameraPanLeft == 1) {
                resetPlayerForPan();
                cameraX = -player.x + 24576;
                return;
            }
            if (cameraPanRight == 1) {
                resetPlayerForPan();
                cameraX = -player.x + 28672 + 1536;
                return;
            }
            if (cameraPanCenter == 1) {
                resetPlayerForPan();
                cameraX = -player.x + 26624;
            }
            return;
        }
        // Cinematics leave both values untouched.
        if (cinematicMode) {
            return;
        }
        // Follows cameraTarget only after cameraLockTimer has gone negative. Both branches put the
        // target 26624 (104 pixels, the middle of the 208-wide view) from the left edge, and Y
        // puts it 85 pixels (21760) down.
        if (!cameraScripted && cameraTarget != null && cameraLockTimer < 0) {
            if (abs(cameraTarget.x - (-cameraX + 26624)) > 0) {
                if (cameraTarget.x < -cameraX + 26624) {
                    cameraX = -(cameraTarget.x - 26624);
                } else {
                    cameraX = -(cameraTarget.x + 26624 - 53248);
                }
            }
            if (abs(cameraTarget.y - (-cameraY + 21760)) > 0) {
                cameraY = -(cameraTarget.y - 21760);
                return;
            }
        } else {
            // Pans use offsets of 48, 166 and 104 pixels. Animation 17, finished animation 4,
            // state 11 and any animation other than 0, 2 and 58 use the facing offset of 96 or
            // 118. State 6 (except with animation 48) and state 40 use 48 or 167. Animations 0, 2
            // and 58 with no other case keep the previous cameraX.
            Actor target = player;
            if (cameraPanLeft == 1) {
                resetPlayerForPan();
                cameraX = -target.x + 12288;
            } else if (cameraPanRight == 1) {
                resetPlayerForPan();
                cameraX = -target.x + 40960 + 1536;
            } else if (cameraPanCenter == 1) {
                resetPlayerForPan();
                cameraX = -target.x + 26624;
            } else if (player.animation == 17) {
                cameraX = -target.x + ((target.flags & 1) == 0 ? 24576 : 30208);
            } else if (player.animation == 4) {
                // Animation 4 centres the player until it finishes, then data[36] latches to 1 and
                // the facing offset takes over until resetCamera or snapCamera clears it.
                if (player.data[36] == 0) {
                    cameraX = -target.x + 26624;
                    if (player.isAnimationDone()) {
                        player.data[36] = 1;
                    }
                } else {
                    cameraX = -target.x + ((target.flags & 1) == 0 ? 24576 : 30208);
                }
            } else if (target.state == 11) {
                cameraX = -target.x + ((target.flags & 1) == 0 ? 24576 : 30208);
            } else if (target.state == 6 && target.animation != 48 || target.state == 40) {
                if (player.data[36] == 0) {
                    player.data[36] = 1;
                }
                cameraX = -target.x + ((target.flags & 1) == 0 ? 12288 : 42752);
            } else if (player.animation != 0 && player.animation != 2 && player.animation != 58) {
                cameraX = -target.x + ((target.flags & 1) == 0 ? 24576 : 30208);
            }
            if (currentLevel != 0 && (currentLevel != 1 || -cameraX >> 8 >= 895)) {
                if (-cameraX >> 8 > 895 && currentLevel == 1) {
                    cameraY = -player.y + 21760;
                } else {
                    cameraY = -player.y + 28928;
                }
            } else {
                cameraY = -player.y + 28928;
            }
            // While player.data[40] is 1, the camera centres on linkedActor's middle plus data[17]
            // pixels, negated when data[22] is nonzero and data[2] differs from data[3]; data[18]
            // adds a vertical pixel shift. target stays the linked actor for the health check
            // below.
            if (player.data[40] == 1) {
                target = player.linkedActor;
                int unusedOffset = 0;
                int offset;
                if (target.data[2] == target.data[3]) {
                    offset = target.data[17];
                } else {
                    offset = target.data[22] == 0 ? target.data[17] : -target.data[17];
                }
                cameraX = -(target.x + (target.getWidth() >> 1) + (offset << 8)) + 26624;
                if (target.data[18] != 0) {
                    cameraY += target.data[18] << 8;
                }
            }
            // When the player has no health left, the current target is centred at 104 pixels.
            if (!cameraScripted && player.health <= 0) {
                cameraX = -target.x + 26624;
            }
            if (clampPlayer) {
                clampPlayer = false;
            }
            if (clampPlayer && player.x < 4096 - cameraX) {
                player.x = 4096 - cameraX;
            }
            if (clampPlayer && player.x > -cameraX + 49152) {
                player.x = -cameraX + 49152;
            }
        }
    }
}
