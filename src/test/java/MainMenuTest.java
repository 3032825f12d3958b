import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Options, help, about, the hidden links and pause/resume on the main menu, one start (sound
 * on). Each test starts and ends on the main menu (menu 0).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Nav.toMainMenu(true);
        assertTrue("sound on", Nav.flag("canContinue"));
    }

    /** Options, sound off and on; reset progress asks first, then clears memory and store. */
    @Test
    public void optionsSoundAndReset() throws Exception {
        Nav.select(6);
        Nav.expectMenu(2, 3000);

        int m = EmuHarness.mark();
        Nav.select(13); // sound off
        assertTrue(Nav.until(3000, new Nav.Cond() {
            public boolean ok() throws Exception { return !Nav.flag("canContinue"); }
        }));
        assertTrue("sound stopped", EmuHarness.waitForOutput("before stop", 3000, m));
        // the menu replays its music every 5 s while none plays; playSound now refuses it
        m = EmuHarness.mark();
        Thread.sleep(6000);
        assertFalse("no sound requested while off", EmuHarness.waitForOutput("m_pendingSnd", 10, m));
        m = EmuHarness.mark();
        Nav.key(Nav.FIRE); // sound on again
        assertTrue("music requested", EmuHarness.waitForOutput("m_pendingSnd:0", 3000, m));
        assertTrue(Nav.flag("canContinue"));
        Nav.expectMenu(2, 3000);

        // reset progress: progress exists (cheat), "no" keeps it
        Nav.key(Nav.SOFT_RIGHT); // back to the main menu
        Nav.expectMenu(0, 3000);
        Nav.unlockAll();
        assertEquals(9, Nav.savedByte(Nav.SAVED_UNLOCKED));
        Nav.select(6);
        Nav.expectMenu(2, 3000);
        Nav.select(27);
        Nav.expectMenu(14, 3000);
        Nav.key(Nav.FIRE); // the question has no items: fire does nothing
        Thread.sleep(300);
        assertEquals(14, Nav.num("gamePhase"));
        Nav.key(Nav.SOFT_RIGHT); // no
        Nav.expectMenu(0, 3000);
        assertEquals(9, Nav.num("unlockedLevels"));
        // "yes" clears it in memory and in the record store
        Nav.select(6);
        Nav.expectMenu(2, 3000);
        Nav.select(27);
        Nav.expectMenu(14, 3000);
        Nav.key(Nav.SOFT_LEFT); // yes
        Nav.expectMenu(0, 3000);
        assertEquals(1, Nav.num("unlockedLevels"));
        assertEquals(1, Nav.savedByte(Nav.SAVED_UNLOCKED));
        assertEquals("Continue hidden again", Nav.indexOf(2), Nav.num("cursorPos"));
    }

    /** Help pages, right and left turn (and wrap), back returns. */
    @Test
    public void helpPagesTurnAndReturn() throws Exception {
        Nav.select(8);
        Nav.expect("screenState", 9, 3000);
        assertEquals(0, Nav.num("page"));
        Nav.key(Nav.UP); // does nothing on the help
        Thread.sleep(300);
        assertEquals(9, Nav.num("screenState"));
        assertEquals(0, Nav.num("page"));
        Nav.key(Nav.RIGHT);
        Nav.expect("page", 1, 2000);
        Nav.key('6');
        Nav.expect("page", 0, 2000);
        Nav.key(Nav.LEFT); // back from the first page wraps to the last
        Nav.expect("page", Nav.num("maxPage"), 2000);
        Nav.key('4');
        Nav.expect("page", 0, 2000);
        Nav.key(Nav.SOFT_RIGHT);
        Nav.expectMenu(0, 3000);
        assertEquals("cursor back on Help", Nav.indexOf(8), Nav.num("cursorPos"));
    }

    /** The credits scroll runs and back returns. */
    @Test
    public void aboutCreditsScroll() throws Exception {
        Nav.select(11);
        Nav.expect("screenState", 10, 3000);
        final int row = Nav.num("lastRow");
        assertTrue("scrolls", Nav.until(5000, new Nav.Cond() {
            public boolean ok() throws Exception { return Nav.num("lastRow") > row + 2; }
        }));
        Nav.key(Nav.FIRE); // does nothing here
        Thread.sleep(300);
        assertEquals(10, Nav.num("screenState"));
        Nav.key(Nav.SOFT_RIGHT);
        Nav.expectMenu(0, 3000);
        assertEquals("cursor back on About", Nav.indexOf(11), Nav.num("cursorPos"));
    }

    /** The two link items (9, 10) are hidden: the cursor never reaches them. */
    @Test
    public void linkItemsHidden() throws Exception {
        int[] menu = Nav.menu();
        int i9 = Nav.indexOf(9), i10 = Nav.indexOf(10);
        assertTrue((menu[i9] & 0x20000) != 0);
        assertTrue((menu[i10] & 0x20000) != 0);
        for (int n = 0; n < menu.length; n++) {
            Nav.key(Nav.DOWN);
            Thread.sleep(100);
            assertNotEquals(i9, Nav.num("cursorPos"));
            assertNotEquals(i10, Nav.num("cursorPos"));
        }
        Nav.expectMenu(0, 3000);
    }

    /** pauseApp / startApp stop and restart the sound and bring back the same screen. */
    @Test
    public void pauseAndResume() throws Exception {
        MIDletAccess app = MIDletBridge.getMIDletAccess();
        // on the main menu
        int m = EmuHarness.mark();
        app.pauseApp();
        assertTrue(Nav.flag("hidden"));
        assertTrue("sound stopped", EmuHarness.waitForOutput("before stop", 3000, m));
        m = EmuHarness.mark();
        app.startApp();
        assertTrue("music again", EmuHarness.waitForOutput("m_pendingSnd:0", 3000, m));
        Thread.sleep(1000);
        assertFalse("shown again after startApp", Nav.flag("hidden"));
        Nav.expectMenu(0, 3000);

        // on the second help page
        Nav.select(8);
        Nav.expect("screenState", 9, 3000);
        Nav.key(Nav.RIGHT);
        Nav.expect("page", 1, 2000);
        app.pauseApp();
        Thread.sleep(500);
        app.startApp();
        Thread.sleep(1000);
        assertFalse(Nav.flag("hidden"));
        assertEquals(9, Nav.num("screenState"));
        assertEquals(1, Nav.num("page"));
        Nav.key(Nav.SOFT_RIGHT);
        Nav.expectMenu(0, 3000);
    }
}
