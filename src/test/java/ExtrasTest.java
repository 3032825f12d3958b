import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Extras pages, bonus shop and scores table: one start with sound on.
 * Each test starts on the main menu (menu 0) with all levels unlocked by the game's own cheat.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtrasTest {

    @BeforeClass
    public static void toMainMenu() throws Exception {
        EmuHarness.start();
        ExtrasNav.toMainMenu(true);
        ExtrasNav.cheat(); // *1379 on the main menu: all 9 levels
        ExtrasNav.expect("unlockedLevels", 9, 3000);
        ExtrasNav.expectMenu(0, 3000);
    }

    /** Opens an extras item and checks the paged screen it starts (state 40). */
    private static void openPages(int item, int type, int pages) throws Exception {
        int m = EmuHarness.mark();
        ExtrasNav.select(item);
        ExtrasNav.expect("screenState", 40, 3000);
        assertEquals("page type of item " + item, type, ExtrasNav.num("_nPageType"));
        assertEquals("pages of item " + item, pages, ExtrasNav.num("_nPageCount"));
        assertEquals(0, ExtrasNav.num("_nCurrentIndex"));
        assertTrue("page drawn", EmuHarness.waitForOutput("_nPageByPageType=" + type, 3000, m));
    }

    /** Leaves a paged screen with the back key: the extras menu again. */
    private static void back() throws Exception {
        ExtrasNav.key(ExtrasNav.SOFT_RIGHT);
        ExtrasNav.expectMenu(8, 3000);
    }

    private static void turn(int key, int page) throws Exception {
        int m = EmuHarness.mark();
        ExtrasNav.key(key);
        ExtrasNav.expect("_nCurrentIndex", page, 3000);
        assertTrue("page " + page + " drawn", EmuHarness.waitForOutput("_nPageByPageType=", 3000, m));
        assertEquals(40, ExtrasNav.num("screenState"));
    }

    /** Records, story, gallery and stats as paged screens; pages turn and wrap, back returns. */
    @Test
    public void extrasPagesTurnAndReturn() throws Exception {
        ExtrasNav.toExtras();

        // records: one page per level reached, levels 3 and 6 have none (9 unlocked → 7 pages)
        openPages(48, 0, 7);
        turn(ExtrasNav.RIGHT, 1);
        turn('6', 2);
        turn(ExtrasNav.LEFT, 1);
        turn('4', 0);
        turn(ExtrasNav.LEFT, 6); // before the first page comes the last
        turn(ExtrasNav.RIGHT, 0);
        back();

        // story: one page; the mistake: "next" on a single page stays on it
        openPages(49, 1, 1);
        ExtrasNav.key(ExtrasNav.RIGHT);
        Thread.sleep(400);
        assertEquals(0, ExtrasNav.num("_nCurrentIndex"));
        assertEquals(40, ExtrasNav.num("screenState"));
        back();

        // gallery: five pictures
        openPages(52, 3, 5);
        turn(ExtrasNav.RIGHT, 1);
        turn(ExtrasNav.RIGHT, 2);
        turn(ExtrasNav.RIGHT, 3);
        turn(ExtrasNav.RIGHT, 4);
        turn(ExtrasNav.RIGHT, 0);
        back();

        // collectible stats: one page, read from the record store first
        openPages(51, 4, 1);
        back();

        ExtrasNav.key(ExtrasNav.SOFT_RIGHT); // extras → main menu
        ExtrasNav.expectMenu(0, 3000);
    }

    /** Points the shop shows: collectibles + energy / 20 - points spent (computeRank). */
    private static int points() throws Exception {
        int total = 0;
        byte[] b = ExtrasNav.bytes("flagsB"), c = ExtrasNav.bytes("flagsC"), a = ExtrasNav.bytes("flagsA");
        for (int i = 0; i < 7; i++) total += b[i] + c[i];
        for (int i = 0; i < a.length; i++) total += a[i];
        int energy = 0;
        for (byte e : ExtrasNav.bytes("bitBuffer")) energy += e;
        return total + energy / 20 - ExtrasNav.num("bonus");
    }

    /**
     * The bonus shop (extras item 50, state 46). Without points nothing can be bought; the
     * collectibles (here filled by the shop's own cheat *1379) give points that buy items, the
     * price is spent, and the last item unlocks the third difficulty.
     */
    @Test
    public void shopBuysWithCollectedPoints() throws Exception {
        ExtrasNav.toExtras();
        ExtrasNav.select(50);
        ExtrasNav.expect("screenState", 46, 3000);
        assertEquals("shop items (menu 15)", 15, ExtrasNav.num("gamePhase"));
        assertEquals(1, ExtrasNav.num("cursorPos"));
        assertEquals("no points yet", 0, points());
        byte[] bought = ExtrasNav.bytes("flags2");

        // the mistake: buying without points does nothing
        ExtrasNav.key(ExtrasNav.FIRE);
        Thread.sleep(500);
        assertEquals(0, ExtrasNav.bytes("flags2")[0]);
        assertEquals(0, ExtrasNav.num("bonus"));
        assertEquals(46, ExtrasNav.num("screenState"));

        // points from collectibles: 7 levels x 2 + 7 bonus items, 21 x 40 energy / 20
        ExtrasNav.cheat();
        assertTrue("collectibles filled", ExtrasNav.until(3000, new ExtrasNav.Cond() {
            public boolean ok() throws Exception { return ExtrasNav.bytes("flagsB")[0] == 1; }
        }));
        Thread.sleep(300);
        assertEquals(21 + 21 * 40 / 20, points());

        // item 1 costs 1 point
        ExtrasNav.key(ExtrasNav.FIRE);
        assertTrue("item 1 bought", ExtrasNav.until(3000, new ExtrasNav.Cond() {
            public boolean ok() throws Exception { return ExtrasNav.bytes("flags2")[0] == 1; }
        }));
        assertEquals(1, ExtrasNav.num("bonus"));
        assertEquals(62, points());

        // item 7 (the third difficulty) costs 5
        for (int n = 0; n < 10 && ExtrasNav.num("cursorPos") < 7; n++) {
            ExtrasNav.key(ExtrasNav.DOWN);
            Thread.sleep(200);
        }
        assertEquals(7, ExtrasNav.num("cursorPos"));
        ExtrasNav.key(ExtrasNav.FIRE);
        assertTrue("item 7 bought", ExtrasNav.until(3000, new ExtrasNav.Cond() {
            public boolean ok() throws Exception { return ExtrasNav.bytes("flags2")[6] == 1; }
        }));
        assertEquals(6, ExtrasNav.num("bonus"));
        assertEquals(57, points());
        // bought once only
        ExtrasNav.key(ExtrasNav.FIRE);
        Thread.sleep(500);
        assertEquals(6, ExtrasNav.num("bonus"));

        // back (takes two frames): extras, then the main menu
        ExtrasNav.key(ExtrasNav.SOFT_RIGHT);
        ExtrasNav.expectMenu(8, 3000);
        ExtrasNav.key(ExtrasNav.SOFT_RIGHT);
        ExtrasNav.expectMenu(0, 3000);

        // what was bought unlocks: level select → difficulty menu offers the third difficulty
        ExtrasNav.select(4);
        ExtrasNav.expect("screenState", 12, 3000);
        Thread.sleep(500);
        ExtrasNav.key(ExtrasNav.FIRE);
        ExtrasNav.expectMenu(12, 5000);
        ExtrasNav.moveTo(65);
        assertEquals(3, ExtrasNav.num("cursorPos"));
    }
}
