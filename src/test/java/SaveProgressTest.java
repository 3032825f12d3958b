import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Progress goes to the record store and is read back after a restart of the
 * MIDlet (record store in files, kept across restart). Sound off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveProgressTest {

    @BeforeClass
    public static void toMainMenu() throws Exception {
        EmuHarness.startKeepingRms();
        ExtrasNav.toMainMenu(false);
    }

    private static void restart() throws Exception {
        EmuHarness.restart(15000);
        ExtrasNav.toMainMenu(false);
    }

    private static boolean mainMenuHidesLevelSelect() throws Exception {
        return (((int[][]) ExtrasNav.get("levelMaps"))[0][3] & 0x20000) != 0;
    }

    /** Buys shop item 1 with the points the shop's cheat gives; the purchase saves. */
    private static void buyFirstShopItem() throws Exception {
        ExtrasNav.toExtras();
        ExtrasNav.select(50);
        ExtrasNav.expect("screenState", 46, 3000);
        ExtrasNav.cheat();
        assertTrue(ExtrasNav.until(3000, new ExtrasNav.Cond() {
            public boolean ok() throws Exception { return ExtrasNav.bytes("flagsB")[0] == 1; }
        }));
        Thread.sleep(300);
        ExtrasNav.key(ExtrasNav.FIRE);
        assertTrue("bought", ExtrasNav.until(3000, new ExtrasNav.Cond() {
            public boolean ok() throws Exception { return ExtrasNav.bytes("flags2")[0] == 1; }
        }));
        ExtrasNav.key(ExtrasNav.SOFT_RIGHT);
        ExtrasNav.expectMenu(8, 3000);
        ExtrasNav.key(ExtrasNav.SOFT_RIGHT);
        ExtrasNav.expectMenu(0, 3000);
    }

    /** Options → reset progress → the question (menu 14). */
    private static void askReset() throws Exception {
        ExtrasNav.select(6);
        ExtrasNav.expectMenu(2, 3000);
        ExtrasNav.select(27);
        ExtrasNav.expectMenu(14, 3000);
    }

    /**
     * Unlocked levels (main-menu cheat), a shop purchase and the collectibles survive a restart;
     * answering "no" to the reset question keeps them; "yes" clears them, also after a restart.
     */
    @Test
    public void progressSurvivesRestart() throws Exception {
        assertTrue("fresh store: no levels unlocked", ExtrasNav.num("unlockedLevels") <= 1);
        assertTrue(mainMenuHidesLevelSelect());
        ExtrasNav.cheat();
        ExtrasNav.expect("unlockedLevels", 9, 3000);
        ExtrasNav.expectMenu(0, 3000);
        buyFirstShopItem();
        assertEquals(1, ExtrasNav.num("bonus"));

        // the mistake: reset progress, then "no"
        askReset();
        ExtrasNav.key(ExtrasNav.SOFT_RIGHT);
        ExtrasNav.expectMenu(0, 3000);
        assertEquals(9, ExtrasNav.num("unlockedLevels"));

        restart();
        assertEquals("unlocked levels read back", 9, ExtrasNav.num("unlockedLevels"));
        assertEquals("purchase read back", 1, ExtrasNav.bytes("flags2")[0]);
        assertEquals("points spent read back", 1, ExtrasNav.num("bonus"));
        assertEquals("collectibles read back", 1, ExtrasNav.bytes("flagsB")[0]);
        assertTrue("level select offered", !mainMenuHidesLevelSelect());

        // reset progress: "yes"
        askReset();
        ExtrasNav.key(ExtrasNav.SOFT_LEFT);
        ExtrasNav.expectMenu(0, 3000);
        assertEquals(1, ExtrasNav.num("unlockedLevels"));
        restart();
        assertEquals("reset read back", 1, ExtrasNav.num("unlockedLevels"));
        assertEquals(0, ExtrasNav.bytes("flags2")[0]);
        assertEquals(0, ExtrasNav.num("bonus"));
        assertEquals(0, ExtrasNav.bytes("flagsB")[0]);
        assertTrue(mainMenuHidesLevelSelect());
    }

    /** Viewing the about/credits screen (item 11) leaves the progress as it was, also once saved. */
    @Test
    public void progressUntouchedByAbout() throws Exception {
        ExtrasNav.cheat();
        ExtrasNav.expect("unlockedLevels", 9, 3000);
        ExtrasNav.expectMenu(0, 3000);
        ExtrasNav.select(11);
        ExtrasNav.expect("screenState", 10, 3000);
        Thread.sleep(1500);
        ExtrasNav.key(ExtrasNav.SOFT_RIGHT);
        ExtrasNav.expectMenu(0, 3000);
        assertEquals("unlocked levels after the credits", 9, ExtrasNav.num("unlockedLevels"));
        restart();
        assertEquals("unlocked levels after the credits and a restart", 9, ExtrasNav.num("unlockedLevels"));
    }
}
