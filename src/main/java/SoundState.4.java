/*
 * Keeps the game's shared state in public static fields and renders screen layouts one element at
 * a time. A caller passes a layout id, an element id and the element's position, and
 * drawLayoutElement either draws text or sprite frames there or creates and places Actor objects.
 * Text comes from getText by group and id, and many ids are offset by progress fields such as
 * stageIndex, levelIndex, challengeProgress and selectedSlot, so one layout shows different
 * content as those fields change. Some elements only record a position, either in Actor x and y or
 * in anchorX, anchorY, panelX, panelY and columnX. Elements that create actors must be handled
 * before the elements that move them: every move checks for null, and a few elements clear actor
 * references so that stale actors are skipped.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so every screen and helper reads and writes the same fonts, actors and
 * progress values, and a value left by one layout is still there when the next layout is drawn.
 */
public final class SoundState extends Canvas implements Runnable {
    public static boolean activeFlag = false;
    /**
     * Compared with 40 and 19 to choose the source of the stage heading, multiplier and icon. With
     * 40 they come from levelIndex, with 19 from chosenStage, selectedMode and currentIcon, and
     * with any other value from stageIndex.
     */
    public static int gameState;
    public static int subState;
    public static String[] textLines;
    public static boolean toggleFlag = false;
    public static SpriteSheet bodyFont;
    public static SpriteSheet titleFont;
    /**
     * Read by fixed positions only: entry 8 backs the marker and pointer actors, and entry 50
     * backs the banner actor.
     */
    public static SpriteSheet[] sheets;
    public static SpriteSheet iconSheet;
    public static SpriteSheet itemSheet;
    public static int frameCounter = 0;
    public static int[] valueTable;
    /**
     * The actor references below are set by some layout elements and only repositioned by others.
     * Each repositioning step checks for null, so if an element moves an actor that no element has
     * created yet, nothing happens.
     */
    public static Actor bannerActor;
    public static Actor primaryMarker;
    public static Actor secondaryMarker;
    public static Actor slotActorA;
    public static Actor slotActorB;
    public static Actor itemActor;
    public static Actor slotActorC;
    public static Actor slotActorD;
    public static Actor slotActorE;
    public static Actor pointerActor;
    public static Actor leftArrow;
    public static Actor rightArrow;
    public static Actor cursorActor;
    /**
     * Created on first use with 14 entries by the tip element of layout 67; true marks a tip
     * already picked in the current round.
     */
    public static boolean[] shownTips;
    /**
     * Read together with unlockedStage in layout 13, and only for stage indices that are not above
     * unlockedStage.
     */
    public static boolean[] stageAvailable;
    public static int selectedSlot;
    /**
     * Index 0 is read on its own by layouts 42, 57 and 114, while selectedSlot and focusedSlot
     * index the other entries. Item names always use only the low 16 bits of an entry.
     */
    public static int[] itemCodes;
    public static int focusedSlot;
    /**
     * Written by layouts 91 and 92, as panelX, panelY and columnX are by layout 94. These elements
     * draw nothing and only hand a layout-chosen position to whichever code reads these fields.
     */
    public static int anchorX;
    public static int anchorY;
    public static int panelX;
    public static int panelY;
    public static int columnX;
    public static boolean slotUsed;
    public static int hintIndex;
    public static int unlockedStage;
    public static int selectedMode;
    public static int chosenStage;
    public static int stageIndex;
    public static int usedCount;
    /**
     * Per-level mode. Values 0 to 2 select one of the three multiplier entries for that level, and
     * 3 makes layout 27 show "0X" without reading multipliers.
     */
    public static int[] stageModes;
    /**
     * Per-stage icon value, used as an itemSheet animation number or added to 28 to give a frame
     * number.
     */
    public static byte[] stageIcons;
    public static int currentIcon;
    /**
     * In each of these three arrays an entry equal to 1 counts as found, and layout 74 shows the
     * count against a fixed total of 7.
     */
    public static byte[] firstSetFound;
    public static byte[] secondSetFound;
    public static byte[] thirdSetFound;
    /**
     * Three entries per level at index level * 3 + mode; for example level 2 with mode 1 reads
     * entry 7.
     */
    public static byte[] multipliers;
    /**
     * Challenges are numbered levelIndex * 2 and levelIndex * 2 + 1. Challenge n counts as done
     * when challengeProgress is greater than n, so the value acts as the number of challenges
     * finished in order, and layouts 76 and 77 use it directly as the id of the next challenge.
     */
    public static byte challengeProgress;
    public static int bonusCount;
    /**
     * Indexed by slot number minus one. Entry 15 equal to 1 enables the challenge hint texts and
     * marker placement in layouts 40 and 41.
     */
    public static byte[] purchased;
    /**
     * Read at selectedSlot - 1 or focusedSlot - 1, so slot numbers that reach these arrays start
     * at 1.
     */
    public static final int[] prices;
    /**
     * Two rewards per level, at levelIndex * 2 for the first challenge and levelIndex * 2 + 1 for
     * the second.
     */
    public static final int[] challengeRewards;
    /**
     * Each entry is added to text id 110 to pick the message shown for a locked slot.
     */
    public static final int[] lockReasons;
    public static int totalCount;
    public static int levelIndex;

    // Draws or positions one element of a screen layout; element ids are relative to each layout.
    public static void drawLayoutElement(Graphics graphics, int element, int layout, int x, int y) {
        switch (layout) {
            case 2:
                switch (element - 21) {
                    case 0:
                        bodyFont.drawString(graphics, getText(2, 177), x, y, 3);
                        break;
                    case 1:
                        {
                            // colorIndex is a field of the shared font object, so it is set before
                            // each title draw; otherwise the colour left by the previous element
                            // would carry over.
                            titleFont.colorIndex = 1;
                            // Stage indices 2 and 5 are skipped in the displayed numbering
                            int shifted = stageIndex < 2 ? stageIndex + 1 : stageIndex;
                            // Traced mapping from stageIndex to the displayed number: 0 gives 1, 1
                            // and 2 both give 2, 3 gives 3, 4 and 5 both give 4, and 6 gives 5.
                            int stageNumber = stageIndex >= 5 ? shifted - 1 : shifted;
                            titleFont.drawString(graphics, new StringBuffer().append(getText(2, 179)).append(" ").append(stageNumber).toString(),
                                    x, y, 3);
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 7:
                switch (element - 2) {
                    case 0:
                        titleFont.colorIndex = 0;
                        // Text 219 is chosen when totalCount - usedCount is zero or negative, and
                        // 217 otherwise. For example, total 5 with 5 used picks 219, and total 5
                        // with 3 used picks 217.
                        if (totalCount - usedCount <= 0) {
                            titleFont.drawString(graphics, getText(2, 219), x, y, 3);
                            break;
                        }
                        titleFont.drawString(graphics, getText(2, 217), x, y, 3);
                        break;
                    default:
                        break;
                }
                return;
            case 12:
                switch (element - 10) {
                    case 0:
                        titleFont.colorIndex = 1;
                        // Both texts are offset by stageIndex: stage 0 uses titles from 3 and
                        // descriptions from 17, and stage 4 uses 7 and 21. The description wraps
                        // at width 156.
                        titleFont.drawString(graphics, getText(2, 3 + stageIndex), x, y, 3);
                        break;
                    case 1:
                        bodyFont.drawWrappedString(graphics, getText(2, 17 + stageIndex), x, y, 156, 3);
                        break;
                    default:
                        break;
                }
                return;
            case 13:
                switch (element - 6) {
                    case 0:
                        // Stages before unlockedStage show text 180 and the stage equal to
                        // unlockedStage shows 181, in each case only if it is available. Every
                        // other stage shows text 2. Because && stops at the first false operand,
                        // stageAvailable is never read for an index above unlockedStage.
                        if (stageIndex < unlockedStage && stageAvailable[stageIndex]) {
                            bodyFont.drawString(graphics, getText(2, 180), x, y, 6);
                            break;
                        }
                        if (stageIndex == unlockedStage && stageAvailable[stageIndex]) {
                            bodyFont.drawString(graphics, getText(2, 181), x, y, 6);
                            break;
                        }
                        if (stageIndex <= unlockedStage && stageAvailable[stageIndex]) {
                            break;
                        }
                        bodyFont.drawString(graphics, getText(2, 2), x, y, 6);
                        break;
                    case 1:
                        // An icon is drawn only for stages strictly before unlockedStage. The
                        // frame is 28 plus the stored icon value, so icon value 2 draws frame 30.
                        if (stageIndex < unlockedStage) {
                            itemSheet.drawFrame(graphics, 28 + stageIcons[stageIndex], x, y, 0, 0, 0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 26:
                switch (element - 15) {
                    case 0:
                        {
                            titleFont.colorIndex = 1;
                            // levelIndex is zero-based, so 1 is added for display: levelIndex 0
                            // shows "1".
                            if (gameState == 40) {
                                titleFont.drawString(graphics,
                                        new StringBuffer().append(getText(2, 179)).append(" ").append(levelIndex + 1).append(": ")
                                        .append(getText(2, 36)).toString(), x, y, 3);
                                break;
                            }
                            // State 19 produces the heading from chosenStage, already moved to
                            // the next stage, so one is taken off; the fallback uses stageIndex.
                            // Both use the same mapping as layout 2.
                            if (gameState == 19) {
                                int shifted = chosenStage < 2 ? chosenStage + 1 : chosenStage;
                                int stageNumber = chosenStage >= 5 ? shifted - 1 : shifted;
                                titleFont.drawString(graphics,
                                        new StringBuffer().append(getText(2, 179)).append(" ").append(stageNumber - 1).append(": ")
                                        .append(getText(2, 36)).toString(), x, y, 3);
                                break;
                            }
                            int shifted = stageIndex < 2 ? stageIndex + 1 : stageIndex;
                            int stageNumber = stageIndex >= 5 ? shifted - 1 : shifted;
                            titleFont.drawString(graphics,
                                    new StringBuffer().append(getText(2, 179)).append(" ").append(stageNumber).append(": ")
                                    .append(getText(2, 36)).toString(), x, y, 3);
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 27:
                switch (element - 15) {
                    case 0:
                        {
                            // Drops any slotActorA and slotActorB left from an earlier layout, so
                            // the null-checked moves in layouts 40, 74, 76 and 94 skip them until
                            // something assigns them again.
                            slotActorA = null;
                            slotActorB = null;
                            if (gameState == 40) {
                                // In state 40, levelIndex is passed to getLevelMultiplier
                                // unchanged.
                                bodyFont.drawString(graphics, new StringBuffer().append(getLevelMultiplier(levelIndex)).append("X").toString(), x, y, 3);
                                break;
                            }
                            if (gameState == 19) {
                                // In state 19 the level comes from chosenStage and 1 is subtracted
                                // when calling. For example, chosenStage 3 gives shifted 2 and
                                // level 2, so index 1 is requested; chosenStage 6 gives level 4,
                                // so index 3 is requested.
                                int shifted = chosenStage < 2 ? chosenStage : chosenStage - 1;
                                int level = chosenStage >= 5 ? chosenStage - 2 : shifted;
                                bodyFont.drawString(graphics, new StringBuffer().append(getLevelMultiplier(level - 1)).append("X").toString(), x, y,
                                        3);
                                break;
                            }
                            // Fallback mapping traced: stageIndex 0 gives 0, 1 and 2 give 1, 3
                            // gives 2, 4 and 5 give 3, and 6 gives 4.
                            int shifted = stageIndex < 2 ? stageIndex : stageIndex - 1;
                            int level = stageIndex >= 5 ? stageIndex - 2 : shifted;
                            bodyFont.drawString(graphics, new StringBuffer().append(getLevelMultiplier(level)).append("X").toString(), x, y, 3);
                            break;
                        }
                    case 1:
                        // primaryMarker is created here at the element's own position with
                        // animation 2 from sheets[8]. Layouts 29, 32, 36, 38, 40, 76 and 94 only
                        // move it afterwards.
                        primaryMarker = new Actor(x, y, sheets[8]);
                        primaryMarker.setAnimation(2);
                        break;
                    case 2:
                        if (gameState == 40) {
                            // Mode 3 prints "0X" without reading multipliers. Any other mode reads
                            // index levelIndex * 3 + mode; for example levelIndex 1 with mode 2
                            // reads entry 5.
                            if (stageModes[levelIndex] != 3) {
                                bodyFont.drawString(graphics, new StringBuffer().append(multipliers[levelIndex * 3 + stageModes[levelIndex]]).append("X").toString(),
                                        x, y, 3);
                                break;
                            }
                            bodyFont.drawString(graphics, "0X", x, y, 3);
                            break;
                        }
                        if (gameState == 19) {
                            // Here the mode comes from selectedMode instead of stageModes, and
                            // level - 1 is used as in the multiplier above. For example,
                            // chosenStage 3 with mode 0 reads (2 - 1) * 3 + 0 = 3.
                            if (selectedMode != 3) {
                                int shifted = chosenStage < 2 ? chosenStage : chosenStage - 1;
                                int level = chosenStage >= 5 ? chosenStage - 2 : shifted;
                                bodyFont.drawString(graphics,
                                        new StringBuffer().append(multipliers[(level - 1) * 3 + selectedMode]).append("X").toString(), x,
                                        y, 3);
                                break;
                            }
                            bodyFont.drawString(graphics, "0X", x, y, 3);
                            break;
                        }
                        // Uses the fallback mapping; for example stageIndex 4 gives level 3, and
                        // mode 1 then reads entry 3 * 3 + 1 = 10.
                        if (stageModes[stageIndex] != 3) {
                            int shifted = stageIndex < 2 ? stageIndex : stageIndex - 1;
                            int level = stageIndex >= 5 ? stageIndex - 2 : shifted;
                            bodyFont.drawString(graphics, new StringBuffer().append(multipliers[level * 3 + stageModes[stageIndex]]).append("X").toString(), x,
                                    y, 3);
                            break;
                        }
                        bodyFont.drawString(graphics, "0X", x, y, 3);
                        break;
                    case 3:
                        // secondaryMarker is made the same way as primaryMarker, but with
                        // animation 5.
                        secondaryMarker = new Actor(x, y, sheets[8]);
                        secondaryMarker.setAnimation(5);
                        break;
                    case 4:
                        // itemActor takes its animation from stageIcons[levelIndex] in state 40,
                        // from currentIcon in state 19, and from stageIcons[stageIndex] otherwise.
                        itemActor = new Actor(x, y, itemSheet);
                        if (gameState == 40) {
                            itemActor.setAnimation(stageIcons[levelIndex]);
                            break;
                        }
                        if (gameState == 19) {
                            itemActor.setAnimation(currentIcon);
                            break;
                        }
                        itemActor.setAnimation(stageIcons[stageIndex]);
                        break;
                    default:
                        break;
                }
                return;
            case 28:
                switch (element - 33) {
                    case 0:
                        titleFont.colorIndex = 1;
                        titleFont.drawString(graphics, getText(2, 208), x, y, 3);
                        break;
                    case 1:
                        // The two body lines of this layout are read from text group 1, while the
                        // heading is read from group 2.
                        bodyFont.drawString(graphics, getText(1, 52), x, y, 3);
                        break;
                    case 2:
                        bodyFont.drawString(graphics, getText(1, 50), x, y, 3);
                        break;
                    default:
                        break;
                }
                return;
            case 29:
                switch (element - 18) {
                    case 0:
                        titleFont.colorIndex = 1;
                        titleFont.drawString(graphics, getText(2, 208), x, y, 3);
                        break;
                    case 1:
                        bodyFont.drawString(graphics, getText(2, 212), x, y, 3);
                        break;
                    case 2:
                        bodyFont.drawString(graphics, getText(2, 211), x, y, 3);
                        break;
                    case 3:
                        if (secondaryMarker != null) {
                            // Actor x and y are written as the pixel position shifted left by 8,
                            // i.e. times 256, while the constructor calls in this method pass
                            // plain x and y. For example, x = 40 stores 10240.
                            secondaryMarker.x = x << 8;
                            secondaryMarker.y = y << 8;
                        }
                        break;
                    case 4:
                        // Arrow animations depend on the layout: 12 and 11 in layout 29, 13 and 10
                        // in layout 30, and 12 and 10 in layout 31. Layout 93 only moves the
                        // arrows that exist.
                        leftArrow = new Actor(x, y, iconSheet);
                        leftArrow.setAnimation(12);
                        break;
                    case 5:
                        rightArrow = new Actor(x, y, iconSheet);
                        rightArrow.setAnimation(11);
                        break;
                    case 6:
                        if (primaryMarker != null) {
                            primaryMarker.x = x << 8;
                            primaryMarker.y = y << 8;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 30:
                // Layouts 30 and 31 handle the same element ids and differ only in the left
                // arrow's animation.
                switch (element - 16) {
                    case 0:
                        bodyFont.drawString(graphics, getText(2, 209), x, y, 3);
                        break;
                    case 1:
                        bodyFont.drawString(graphics, getText(2, 213), x, y, 3);
                        break;
                    case 2:
                        leftArrow = new Actor(x, y, iconSheet);
                        leftArrow.setAnimation(13);
                        break;
                    case 3:
                        rightArrow = new Actor(x, y, iconSheet);
                        rightArrow.setAnimation(10);
                        break;
                    case 4:
                        pointerActor = new Actor(x, y, sheets[8]);
                        pointerActor.setAnimation(4);
                        break;
                    case 5:
                        // Frame 32 is drawn straight to graphics rather than held in an actor, so
                        // it appears only on a call that handles this element.
                        itemSheet.drawFrame(graphics, 32, x, y, 0, 0, 0);
                        break;
                    default:
                        break;
                }
                return;
            case 31:
                switch (element - 16) {
                    case 0:
                        bodyFont.drawString(graphics, getText(2, 209), x, y, 3);
                        break;
                    case 1:
                        bodyFont.drawString(graphics, getText(2, 213), x, y, 3);
                        break;
                    case 2:
                        leftArrow = new Actor(x, y, iconSheet);
                        leftArrow.setAnimation(12);
                        break;
                    case 3:
                        rightArrow = new Actor(x, y, iconSheet);
                        rightArrow.setAnimation(10);
                        break;
                    case 4:
                        pointerActor = new Actor(x, y, sheets[8]);
                        pointerActor.setAnimation(4);
                        break;
                    case 5:
                        itemSheet.drawFrame(graphics, 32, x, y, 0, 0, 0);
                        break;
                    default:
                        break;
                }
                return;
            case 32:
                switch (element - 18) {
                    case 0:
                        titleFont.colorIndex = 1;
                        titleFont.drawString(graphics, getText(2, 208), x, y, 3);
                        break;
                    case 1:
                        bodyFont.drawString(graphics, getText(2, 212), x, y, 3);
                        break;
                    case 2:
                        bodyFont.drawString(graphics, getText(2, 211), x, y, 3);
                        break;
                    case 3:
                        if (secondaryMarker != null) {
                            secondaryMarker.x = x << 8;
                            secondaryMarker.y = y << 8;
                        }
                        break;
                    case 4:
                        if (primaryMarker != null) {
                            primaryMarker.x = x << 8;
                            primaryMarker.y = y << 8;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 33:
                // Same texts as layouts 30 and 31 but without arrows, so element 18 creates the
                // pointer and element 19 draws frame 32.
                switch (element - 16) {
                    case 0:
                        bodyFont.drawString(graphics, getText(2, 209), x, y, 3);
                        break;
                    case 1:
                        bodyFont.drawString(graphics, getText(2, 213), x, y, 3);
                        break;
                    case 2:
                        pointerActor = new Actor(x, y, sheets[8]);
                        pointerActor.setAnimation(4);
                        break;
                    case 3:
                        itemSheet.drawFrame(graphics, 32, x, y, 0, 0, 0);
                        break;
                    default:
                        break;
                }
                return;
            case 34:
                switch (element - 6) {
                    case 0:
                        titleFont.colorIndex = 1;
                        titleFont.drawString(graphics, getText(2, 210), x, y, 3);
                        break;
                    default:
                        break;
                }
                return;
            case 36:
                switch (element - 17) {
                    case 0:
                        titleFont.colorIndex = 1;
                        titleFont.drawString(graphics, getText(2, 211), x, y, 3);
                        break;
                    case 1:
                        titleFont.colorIndex = 1;
                        // Title and description are both offset by levelIndex: titles start at
                        // text 74 and descriptions at text 68.
                        titleFont.drawString(graphics, getText(2, 74 + levelIndex), x, y, 3);
                        break;
                    case 2:
                        // wrapFirstLine and wrapLastLine are static on SpriteSheet and shared by
                        // every sheet, so both are set to -1 and bodyFont's wrap is reset before
                        // the level description is wrapped at width 70.
                        SpriteSheet.wrapFirstLine = -1;
                        SpriteSheet.wrapLastLine = -1;
                        bodyFont.resetWrap();
                        bodyFont.drawWrappedString(graphics, getText(2, 68 + levelIndex), x, y, 70, 3);
                        break;
                    case 3:
                        if (primaryMarker != null) {
                            primaryMarker.x = x << 8;
                            primaryMarker.y = y << 8;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 37:
                switch (element - 8) {
                    case 0:
                        // The wrap is reset before text 62 + levelIndex is wrapped at width 140;
                        // levelIndex 0 uses text 62.
                        bodyFont.resetWrap();
                        bodyFont.drawWrappedString(graphics, getText(2, 62 + levelIndex), x, y, 140, 3);
                        break;
                    default:
                        break;
                }
                return;
            case 38:
                switch (element - 6) {
                    case 0:
                        titleFont.colorIndex = 1;
                        titleFont.drawString(graphics, getText(2, 212), x, y, 3);
                        break;
                    case 1:
                        titleFont.colorIndex = 1;
                        titleFont.drawString(graphics, getText(2, 57), x, y, 3);
                        break;
                    case 2:
                        if (primaryMarker != null) {
                            primaryMarker.x = x << 8;
                            // Addition binds tighter than shift, so this stores (y + 20) << 8. For
                            // example, y = 100 stores 30720, placing the marker 20 pixels below
                            // the element.
                            primaryMarker.y = y + 20 << 8;
                        }
                        break;
                    case 3:
                        bodyFont.drawWrappedString(graphics, getText(2, 51), x, y, 102, 3);
                        break;
                    default:
                        break;
                }
                return;
            case 39:
                switch (element - 4) {
                    case 0:
                        titleFont.colorIndex = 1;
                        titleFont.drawString(graphics, getText(2, 59), x, y, 3);
                        break;
                    case 1:
                        bodyFont.drawWrappedString(graphics, getText(2, 53), x, y, 102, 3);
                        break;
                    case 2:
                        if (secondaryMarker != null) {
                            secondaryMarker.x = x << 8;
                            // Same 20-pixel downward offset as layout 38, applied here to
                            // secondaryMarker.
                            secondaryMarker.y = y + 20 << 8;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 40:
                // Layout 40 shows a level's first challenge, number levelIndex << 1 (twice
                // levelIndex), and layout 41 shows the second one, number (levelIndex << 1) + 1.
                switch (element - 37) {
                    case 0:
                        titleFont.colorIndex = 1;
                        titleFont.drawString(graphics, getText(2, 213), x, y, 3);
                        break;
                    case 1:
                        bodyFont.drawString(graphics, getText(2, 189), x, y, 10);
                        break;
                    case 2:
                        if (slotActorA != null) {
                            slotActorA.x = x << 8;
                            slotActorA.y = y << 8;
                        }
                        break;
                    case 3:
                        // The completed count from countCompletedChallenges is shown over a fixed
                        // 21.
                        bodyFont.drawString(graphics, new StringBuffer().append(countCompletedChallenges()).append("/").append(21).toString(), x, y, 6);
                        break;
                    case 4:
                        // The challenge title is text 98 plus the challenge number; for example
                        // levelIndex 2 gives text 102.
                        bodyFont.drawString(graphics, getText(2, 98 + (levelIndex << 1)), x, y, 3);
                        break;
                    case 5:
                        bodyFont.drawString(graphics, new StringBuffer().append(challengeRewards[levelIndex << 1]).append("").toString(), x, y, 10);
                        break;
                    case 6:
                        if (slotActorB != null) {
                            slotActorB.x = x << 8;
                            slotActorB.y = y << 8;
                        }
                        break;
                    case 7:
                        bodyFont.drawString(graphics, getText(2, 190), x, y, 6);
                        break;
                    case 8:
                        // primaryMarker, slotActorD and slotActorE are all moved to this one
                        // point. The hint is drawn only while the challenge is not yet done and
                        // purchased[15] is 1.
                        if (primaryMarker != null) {
                            primaryMarker.x = x << 8;
                            primaryMarker.y = y << 8;
                        }
                        if (slotActorD != null) {
                            slotActorD.x = x << 8;
                            slotActorD.y = y << 8;
                        }
                        if (slotActorE != null) {
                            slotActorE.x = x << 8;
                            slotActorE.y = y << 8;
                        }
                        // For example, with levelIndex 2 the challenge number is 4. With
                        // challengeProgress 4 the challenge is not done, so hint text 129 is drawn
                        // if purchased[15] is 1.
                        if (challengeProgress <= levelIndex << 1 && purchased[15] == 1) {
                            bodyFont.drawWrappedString(graphics, getText(2, 125 + (levelIndex << 1)), x, y, 150, 3);
                        }
                        break;
                    case 9:
                        // A done challenge draws iconSheet frame 72. Otherwise the marker is moved
                        // here only when purchased[15] is 1, so without that purchase the marker
                        // keeps its earlier place.
                        if (challengeProgress > levelIndex << 1) {
                            iconSheet.drawFrame(graphics, 72, x, y, 0, 0, 0);
                            break;
                        }
                        if (purchased[15] == 1 && primaryMarker != null) {
                            primaryMarker.x = x << 8;
                            primaryMarker.y = y << 8;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 41:
                switch (element - 28) {
                    case 0:
                        // For example, levelIndex 2 gives challenge 5, title text 103 and reward
                        // entry 5.
                        bodyFont.drawString(graphics, getText(2, 98 + (levelIndex << 1) + 1), x, y, 3);
                        break;
                    case 1:
                        bodyFont.drawString(graphics, new StringBuffer().append(challengeRewards[(levelIndex << 1) + 1]).append("").toString(), x, y, 10);
                        break;
                    case 2:
                        if (itemActor != null) {
                            itemActor.x = x << 8;
                            itemActor.y = y << 8;
                        }
                        break;
                    case 3:
                        bodyFont.drawString(graphics, getText(2, 190), x, y, 6);
                        break;
                    case 4:
                        if (secondaryMarker != null) {
                            secondaryMarker.x = x << 8;
                            secondaryMarker.y = y << 8;
                        }
                        if (slotActorC != null) {
                            slotActorC.x = x << 8;
                            slotActorC.y = y << 8;
                        }
                        // For example, with levelIndex 2 and challengeProgress 5 the second
                        // challenge is not done, so hint text 130 is drawn if purchased[15] is 1.
                        if (challengeProgress <= (levelIndex << 1) + 1 && purchased[15] == 1) {
                            bodyFont.drawWrappedString(graphics, getText(2, 125 + (levelIndex << 1) + 1), x, y, 150, 3);
                        }
                        break;
                    case 5:
                        if (challengeProgress > (levelIndex << 1) + 1) {
                            iconSheet.drawFrame(graphics, 72, x, y, 0, 0, 0);
                            break;
                        }
                        if (purchased[15] == 1 && secondaryMarker != null) {
                            secondaryMarker.x = x << 8;
                            secondaryMarker.y = y << 8;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 42:
                switch (element - 20) {
                    case 0:
                        titleFont.colorIndex = 1;
                        // Only the low 16 bits choose the name; for example 0x10005 & 0xffff gives
                        // 5.
                        titleFont.drawString(graphics, getItemName(itemCodes[0] & 0xffff), x, y, 3);
                        break;
                    case 1:
                        // The cursor is created only once, at fixed (88, 80), ignoring x and y.
                        // Later calls keep the existing actor and its position.
                        if (cursorActor == null) {
                            cursorActor = new Actor(88, 80, iconSheet);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 57:
                switch (element - 0) {
                    case 0:
                        // The full unmasked entry is compared here, so codes 53, 89 and 59 get no
                        // cursor actor. frameCounter is reset to 0 in every case.
                        if (itemCodes[0] != 53 && itemCodes[0] != 89 && itemCodes[0] != 59) {
                            cursorActor = new Actor(x, y, iconSheet);
                        }
                        frameCounter = 0;
                        break;
                    case 1:
                        // The banner is created at fixed (88, 62), ignoring x and y, and only when
                        // the low 16 bits of entry 0 are zero.
                        if ((itemCodes[0] & 0xffff) == 0) {
                            bannerActor = new Actor(88, 62, sheets[50]);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 67:
                switch (element - 0) {
                    case 0:
                        bodyFont.drawString(graphics, getText(2, 186), x, y, 3);
                        break;
                    case 1:
                        {
                            // Pick a random tip that has not been shown yet; start over once all have been shown
                            int allShown = 1;
                            // On the first call the array is created and the round is treated as
                            // not complete.
                            if (shownTips == null) {
                                shownTips = new boolean[14];
                                for (int i = 0; i < 14; i++) {
                                    shownTips[i] = false;
                                }
                                allShown = 0;
                            } else {
                                // Any entry still false means at least one tip is left in this
                                // round.
                                for (int i = 0; i < 14; i++) {
                                    if (!shownTips[i]) {
                                        allShown = 0;
                                    }
                                }
                            }
                            // When every tip has been shown, all flags are cleared. This
                            // guarantees that the loop below finds an unseen tip and stops.
                            if (allShown != 0) {
                                for (int i = 0; i < 14; i++) {
                                    shownTips[i] = false;
                                }
                            }
                            int tip = 0;
                            boolean alreadyShown = true;
                            // Random values are drawn until one hits an unseen tip. Each draw
                            // marks its result, and the loop ends on the first tip that was false
                            // before being marked; for example, if tips 0 to 12 are already shown,
                            // only a draw of 13 ends the loop.
                            while (alreadyShown) {
                                tip = nextRandom() % 14;
                                alreadyShown = shownTips[tip];
                                shownTips[tip] = true;
                            }
                            // The shared wrap range is reset before text 84 + tip is wrapped at
                            // width 146, so tip 0 uses text 84 and tip 13 uses text 97.
                            SpriteSheet.wrapFirstLine = -1;
                            SpriteSheet.wrapLastLine = -1;
                            bodyFont.drawWrappedString(graphics, getText(2, 84 + tip), x, y, 146, 3);
                            break;
                        }
                    case 2:
                        // Elements 2 and 3 both call drawFooter, which receives only y and not x.
                        drawFooter(graphics, y);
                        break;
                    case 3:
                        drawFooter(graphics, y);
                        break;
                    default:
                        break;
                }
                return;
            case 68:
                switch (element - 4) {
                    case 0:
                        titleFont.colorIndex = 0;
                        titleFont.drawString(graphics, getText(2, 2), x, y, 3);
                        break;
                    default:
                        break;
                }
                return;
            case 74:
                {
                    int spare = 0;
                    // The inner cases run from 0 to 13, but 6 and 10 have no branch, so elements
                    // 27 and 31 draw nothing.
                    switch (element - 21) {
                        case 0:
                            titleFont.colorIndex = 1;
                            titleFont.drawString(graphics, getText(2, 199), x, y, 3);
                            break;
                        case 1:
                            bodyFont.drawString(graphics, getText(2, 187), x, y, 6);
                            break;
                        case 2:
                            if (slotActorA != null) {
                                slotActorA.x = x << 8;
                                slotActorA.y = y << 8;
                            }
                            break;
                        case 3:
                            bodyFont.drawString(graphics, getText(2, 167), x, y, 6);
                            break;
                        case 4:
                            bodyFont.drawString(graphics, getText(2, 168), x, y, 6);
                            break;
                        case 5:
                            bodyFont.drawString(graphics, getText(2, 169), x, y, 6);
                            break;
                        case 7:
                            {
                                int found = 0;
                                // Counts entries equal to 1 and prints "count/7"; the 7 is fixed
                                // and does not come from the array length.
                                for (int i = 0; i < firstSetFound.length; i++) {
                                    if (firstSetFound[i] == 1) {
                                        found++;
                                    }
                                }
                                bodyFont.drawString(graphics, new StringBuffer().append(found).append("/").append(7).toString(), x, y,
                                        10);
                                break;
                            }
                        case 8:
                            {
                                int found = 0;
                                for (int i = 0; i < secondSetFound.length; i++) {
                                    if (secondSetFound[i] == 1) {
                                        found++;
                                    }
                                }
                                bodyFont.drawString(graphics, new StringBuffer().append(found).append("/").append(7).toString(), x, y,
                                        10);
                                break;
                            }
                        case 9:
                            {
                                int found = 0;
                                for (int i = 0; i < thirdSetFound.length; i++) {
                                    if (thirdSetFound[i] == 1) {
                                        found++;
                                    }
                                }
                                bodyFont.drawString(graphics, new StringBuffer().append(found).append("/").append(7).toString(), x, y,
                                        10);
                                break;
                            }
                        case 11:
                            bodyFont.drawString(graphics, getText(2, 198), x, y, 6);
                            break;
                        case 12:
                            if (itemActor != null) {
                                itemActor.x = x << 8;
                                itemActor.y = y << 8;
                            }
                            break;
                        case 13:
                            bodyFont.drawString(graphics, new StringBuffer().append(countCompletedChallenges()).append("/").append(21).toString(), x, y,
                                    10);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 75:
                {
                    int spare = 0;
                    // element - 19 + 6 is element - 13, so element 14 becomes case 1 and element
                    // 18 becomes case 5.
                    switch (element - 19 + 6) {
                        case 1:
                            if (slotActorB != null) {
                                slotActorB.x = x << 8;
                                slotActorB.y = y << 8;
                            }
                            break;
                        case 2:
                            {
                                int found = 0;
                                break;
                            }
                        case 3:
                            // Text 205 wraps at width 117, with the same last argument 6 that this
                            // method passes to its other status lines.
                            bodyFont.drawWrappedString(graphics, getText(2, 205), x, y, 117, 6);
                            break;
                        case 4:
                            if (secondaryMarker != null) {
                                secondaryMarker.x = x << 8;
                                secondaryMarker.y = y << 8;
                            }
                            break;
                        case 5:
                            bodyFont.drawString(graphics, new StringBuffer().append(bonusCount).append("").toString(), x, y, 10);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 76:
                // Layout 76 shows the next challenge rather than a level's pair. Its title is text
                // 98 + challengeProgress, so with challengeProgress 3 it shows text 101.
                switch (element - 40) {
                    case 0:
                        titleFont.colorIndex = 1;
                        titleFont.drawString(graphics, getText(2, 191), x, y, 3);
                        break;
                    case 1:
                        bodyFont.drawString(graphics, getText(2, 189), x, y, 10);
                        break;
                    case 2:
                        if (primaryMarker != null) {
                            primaryMarker.x = x << 8;
                            primaryMarker.y = y << 8;
                        }
                        break;
                    case 3:
                        bodyFont.drawString(graphics, new StringBuffer().append(countCompletedChallenges()).append("/").append(21).toString(), x, y, 6);
                        break;
                    case 4:
                        bodyFont.drawString(graphics, getText(2, 98 + challengeProgress), x, y, 3);
                        break;
                    case 5:
                        // secondaryMarker, slotActorB, slotActorC and itemActor are all moved to
                        // the same point, and each is checked for null separately.
                        if (secondaryMarker != null) {
                            secondaryMarker.x = x << 8;
                            secondaryMarker.y = y << 8;
                        }
                        if (slotActorB != null) {
                            slotActorB.x = x << 8;
                            slotActorB.y = y << 8;
                        }
                        if (slotActorC != null) {
                            slotActorC.x = x << 8;
                            slotActorC.y = y << 8;
                        }
                        if (itemActor != null) {
                            itemActor.x = x << 8;
                            itemActor.y = y << 8;
                        }
                        break;
                    case 6:
                        if (slotActorA != null) {
                            slotActorA.x = x << 8;
                            slotActorA.y = y << 8;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 77:
                switch (element - 6) {
                    case 0:
                        // The hint is text 125 + challengeProgress, which lines up with the hint
                        // ids used in layouts 40 and 41 for the same challenge number.
                        bodyFont.drawWrappedString(graphics, getText(2, 125 + challengeProgress), x, y, 145, 3);
                        break;
                    default:
                        break;
                }
                return;
            case 82:
                switch (element - 22) {
                    case 0:
                        titleFont.colorIndex = 1;
                        titleFont.drawString(graphics, getText(1, 62), x, y, 3);
                        break;
                    case 1:
                        bodyFont.resetWrap();
                        // Only hintIndex 0 to 2 draw text, using texts 141 to 143. The y argument
                        // is ignored; the text is drawn at fixed y 160 and wrapped at width 160.
                        if (hintIndex < 3) {
                            bodyFont.drawWrappedString(graphics, getText(2, 141 + hintIndex), x, 160, 160, 3);
                        }
                        break;
                    case 2:
                        // Unlike layouts 42 and 114, this replaces cursorActor on every call, at
                        // fixed x 88 and the element's y.
                        cursorActor = new Actor(88, y, iconSheet);
                        break;
                    default:
                        break;
                }
                return;
            case 87:
                switch (element - 6) {
                    case 0:
                        titleFont.colorIndex = 1;
                        titleFont.drawString(graphics, getText(2, 208), x, y, 3);
                        break;
                    default:
                        break;
                }
                return;
            case 88:
                switch (element - 11) {
                    case 0:
                        // Layout 88 names the item at selectedSlot, and layout 91 names the item
                        // at focusedSlot.
                        bodyFont.drawString(graphics, getItemName(itemCodes[selectedSlot] & 0xffff), x, y, 6);
                        break;
                    default:
                        break;
                }
                return;
            case 91:
                switch (element - 2) {
                    case 0:
                        bodyFont.drawString(graphics, getItemName(itemCodes[focusedSlot] & 0xffff), x, y, 6);
                        break;
                    case 1:
                        // Records the element position and draws nothing, so whatever reads
                        // anchorX and anchorY gets the position from the last layout 91 or 92
                        // handled.
                        anchorX = x;
                        anchorY = y;
                        break;
                    default:
                        break;
                }
                return;
            case 92:
                switch (element - 2) {
                    case 0:
                        bodyFont.drawString(graphics, getItemName(itemCodes[selectedSlot] & 0xffff), x, y, 6);
                        break;
                    case 1:
                        anchorX = x;
                        anchorY = y;
                        break;
                    default:
                        break;
                }
                return;
            case 93:
                switch (element - 6) {
                    case 0:
                        titleFont.colorIndex = 1;
                        titleFont.drawString(graphics, getText(1, 69), x, y, 3);
                        break;
                    case 1:
                        if (leftArrow != null) {
                            leftArrow.x = x << 8;
                            leftArrow.y = y << 8;
                        }
                        break;
                    case 2:
                        if (rightArrow != null) {
                            rightArrow.x = x << 8;
                            rightArrow.y = y << 8;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 94:
                switch (element - 10) {
                    case 0:
                        bodyFont.drawString(graphics, getText(2, 199), x, y, 6);
                        break;
                    case 1:
                        if (primaryMarker != null) {
                            primaryMarker.x = x << 8;
                            primaryMarker.y = y << 8;
                        }
                        break;
                    case 2:
                        // panelX and panelY store the full position, while columnX below stores
                        // only x.
                        panelX = x;
                        panelY = y;
                        break;
                    case 3:
                        if (secondaryMarker != null) {
                            secondaryMarker.x = x << 8;
                            secondaryMarker.y = y << 8;
                        }
                        break;
                    case 4:
                        columnX = x;
                        break;
                    case 5:
                        // An unused, unlocked slot moves slotActorA, slotActorB and itemActor
                        // here. A locked slot instead shows text 110 + lockReasons[selectedSlot -
                        // 1] at width 200 and drops those three actors; for example, reason 3
                        // shows text 113. A used, unlocked slot does neither and is handled by the
                        // next element.
                        if (!slotUsed && !isSlotLocked(selectedSlot - 1)) {
                            if (slotActorA != null) {
                                slotActorA.x = x << 8;
                                slotActorA.y = y << 8;
                            }
                            if (slotActorB != null) {
                                slotActorB.x = x << 8;
                                slotActorB.y = y << 8;
                            }
                            if (itemActor != null) {
                                itemActor.x = x << 8;
                                itemActor.y = y << 8;
                            }
                            break;
                        }
                        if (isSlotLocked(selectedSlot - 1)) {
                            bodyFont.drawWrappedString(graphics, getText(2, 110 + lockReasons[selectedSlot - 1]), x, y, 200, 3);
                            slotActorA = null;
                            slotActorB = null;
                            itemActor = null;
                        }
                        break;
                    case 6:
                        // A used, unlocked slot shows text 125 + (selectedSlot - 1), the same id
                        // range as the challenge hints, so slot 1 shows text 125. The three actors
                        // are dropped so that they are not drawn over this text.
                        if (slotUsed && !isSlotLocked(selectedSlot - 1)) {
                            bodyFont.drawWrappedString(graphics, getText(2, 125 + (selectedSlot - 1)), x, y, 146, 3);
                            slotActorA = null;
                            slotActorB = null;
                            itemActor = null;
                        }
                        break;
                    case 7:
                        titleFont.colorIndex = 0;
                        // Item codes 82 to 85 show X3 to X6 (the code minus 79), so code 83 shows
                        // "X4". The label appears only for unused, unlocked slots.
                        if (itemCodes[selectedSlot] == 82 && !slotUsed && !isSlotLocked(selectedSlot - 1)) {
                            titleFont.drawString(graphics, "X3", x, y, 6);
                            break;
                        }
                        if (itemCodes[selectedSlot] == 83 && !slotUsed && !isSlotLocked(selectedSlot - 1)) {
                            titleFont.drawString(graphics, "X4", x, y, 6);
                            break;
                        }
                        if (itemCodes[selectedSlot] == 84 && !slotUsed && !isSlotLocked(selectedSlot - 1)) {
                            titleFont.drawString(graphics, "X5", x, y, 6);
                            break;
                        }
                        if (itemCodes[selectedSlot] == 85 && !slotUsed && !isSlotLocked(selectedSlot - 1)) {
                            titleFont.drawString(graphics, "X6", x, y, 6);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 96:
                switch (element - 40) {
                    case 0:
                        // focusedSlot 1 reads prices[0], and the price is printed with an "X"
                        // suffix.
                        bodyFont.drawString(graphics, new StringBuffer().append(prices[focusedSlot - 1]).append("X").toString(), x, y, 10);
                        break;
                    default:
                        break;
                }
                return;
            case 99:
                switch (element - 3) {
                    case 0:
                        // Ownership is checked first, so text 202 shows for a bought slot whatever
                        // the coin count. Otherwise text 200 shows when getCoins() is at least the
                        // price and text 201 when it is not; for example, price 50 with 30 coins
                        // gives 201.
                        if (purchased[selectedSlot - 1] == 1) {
                            bodyFont.drawString(graphics, getText(2, 202), x, y, 3);
                            break;
                        }
                        if (getCoins() >= prices[selectedSlot - 1]) {
                            bodyFont.drawString(graphics, getText(2, 200), x, y, 3);
                            break;
                        }
                        bodyFont.drawString(graphics, getText(2, 201), x, y, 3);
                        break;
                    default:
                        break;
                }
                return;
            case 103:
                switch (element - 8) {
                    case 0:
                        titleFont.colorIndex = 1;
                        // gameState 50 selects text 206 and any other state selects 215. In both
                        // cases bodyFont.prepareText is given the same string before titleFont
                        // wraps it at width 156. These branches return directly instead of
                        // breaking.
                        if (gameState == 50) {
                            bodyFont.prepareText(getText(2, 206));
                            titleFont.drawWrappedString(graphics, getText(2, 206), x, y, 156, 3);
                            return;
                        }
                        bodyFont.prepareText(getText(2, 215));
                        titleFont.drawWrappedString(graphics, getText(2, 215), x, y, 156, 3);
                        return;
                    default:
                        return;
                }
            case 114:
                // Same behaviour as layout 42, but with element ids 12 and 13 instead of 20 and
                // 21.
                switch (element - 12) {
                    case 0:
                        titleFont.colorIndex = 1;
                        titleFont.drawString(graphics, getItemName(itemCodes[0] & 0xffff), x, y, 3);
                        break;
                    case 1:
                        if (cursorActor == null) {
                            cursorActor = new Actor(88, 80, iconSheet);
                        }
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }
}
