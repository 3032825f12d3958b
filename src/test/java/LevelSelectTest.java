import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The level-select wheel (state 12) and Continue once two levels are unlocked.
 * One start, sound off. The progress: the game's cheat *1379 (9 levels, saved), then the saved
 * record is set to 4 unlocked levels and read back by the game's own load (Extras → stats), so
 * the wheel has locked levels.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelSelectTest {

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Nav.toMainMenu(false);
        Nav.unlockAll();
        Nav.setSavedByte(Nav.SAVED_UNLOCKED, 4); // a saved game with levels 0..3 open
        Nav.select(3);
        Nav.expectMenu(8, 3000);
        Nav.select(51); // collectible stats: syncRecordStore(false) reads the record
        Nav.expect("screenState", 40, 3000);
        Nav.expect("unlockedLevels", 4, 3000);
        Nav.key(Nav.SOFT_RIGHT);
        Nav.expectMenu(8, 3000);
        Nav.key(Nav.SOFT_RIGHT);
        Nav.expectMenu(0, 3000);
    }

    private static void wheel(int key, int slot) throws Exception {
        Nav.key(key);
        Nav.expect("currentSlot", slot, 2000);
        Thread.sleep(200);
        assertEquals(slot, Nav.num("currentSlot"));
        assertEquals(12, Nav.num("screenState"));
    }

    /**
     * The wheel starts on the current level (1); right steps over slot 2 (no level) to 3 and stops
     * there (4 and later are locked); left steps back over 2. The mistake: left on slot 0 and
     * right on the last open slot do nothing. Fire → difficulty menu → the chosen level starts.
     */
    @Test
    public void chooseLevelOnTheWheel() throws Exception {
        int[] main = Nav.menu();
        assertEquals("Continue shown", 0, main[Nav.indexOf(1)] & 0x20000);
        assertEquals("Level select shown", 0, main[Nav.indexOf(4)] & 0x20000);
        int current = Nav.num("levelIndex"); // 1 on a fresh store (GameCanvas static init)
        Nav.select(4);
        Nav.expect("screenState", 12, 3000);
        assertTrue("wheel drawn", Nav.until(5000, new Nav.Cond() {
            public boolean ok() throws Exception { return Nav.num("screenState") == 12 && Nav.num("frameCount3") > 3; }
        }));
        assertEquals("wheel on the current level", current, Nav.num("currentSlot"));
        assertEquals(1, current);
        wheel(Nav.LEFT, 0);
        wheel(Nav.LEFT, 0); // already the first
        wheel(Nav.RIGHT, 1);
        wheel(Nav.RIGHT, 3); // slot 2 skipped
        wheel(Nav.RIGHT, 3); // level 4 locked
        wheel(Nav.LEFT, 1);
        wheel(Nav.RIGHT, 3);

        Nav.key(Nav.FIRE);
        Nav.expectMenu(12, 5000);
        assertEquals("from the wheel", 4, Nav.num("currentLevel2"));
        LevelNav.record();
        LevelNav.chooseDifficulty(64);
        assertEquals("level", 3, Nav.num("levelIndex"));
        assertEquals("difficulty", 1, Nav.num("bestTime"));
        LevelNav.loadToPlay();
        LevelNav.stopRecording();
        assertEquals(3, Nav.num("levelIndex"));
        assertEquals(3, Nav.num("loadedLevel"));
        assertEquals(1, Nav.num("bestTime"));
        LevelNav.quitToMainMenu();
    }

    /** Continue (main-menu item 1) starts the last level played (3) on its difficulty (1). */
    @Test
    public void continueStartsTheLastLevelPlayed() throws Exception {
        Nav.expectMenu(0, 5000);
        assertEquals("cursor back on Level select", Nav.indexOf(4), Nav.num("cursorPos"));
        Nav.select(1);
        Nav.expect("screenState", 15, 3000);
        assertEquals("level", 3, Nav.num("levelIndex"));
        assertEquals("difficulty", 1, Nav.num("bestTime"));
        LevelNav.loadToPlay();
        assertEquals(3, Nav.num("loadedLevel"));
        LevelNav.quitToMainMenu();
    }
}
