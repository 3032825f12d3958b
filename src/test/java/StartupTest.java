import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** From the MIDlet's start to the main menu, answering "no" to the sound prompt. */
public class StartupTest {

    @Test
    public void startupReachesMainMenu() throws Exception {
        Nav.start();
        // logo, intro pages, loading with the saved progress, then the menu screen
        assertTrue("logo", EmuHarness.waitForOutput("State= 1", 15000));
        assertTrue("intro", EmuHarness.waitForOutput("State= 2", 10000));
        assertTrue("loading", EmuHarness.waitForOutput("State= 4", 10000));
        assertTrue("menu screen", EmuHarness.waitForOutput("State= 6", 10000));
        // the menu sheets are loaded on the way (state 36), which returns to the menu screen
        assertTrue("menu loader", EmuHarness.waitForOutput("State= 36", 5000));
        int m = EmuHarness.mark();
        assertTrue("back from the loader", EmuHarness.waitForOutput("State= 6", 10000, m));
        Nav.expectMenu(6, 5000); // "enable sound?"

        // the right soft key has no action on the prompt (99)
        Nav.key(Nav.SOFT_RIGHT);
        Thread.sleep(300);
        assertEquals(6, Nav.num("gamePhase"));
        assertEquals(6, Nav.num("screenState"));

        Nav.select(46); // no
        Nav.expectMenu(10, 5000); // title, "press 5"
        assertFalse("sound off", Nav.flag("canContinue"));
        Nav.key(Nav.DOWN); // only 5/fire leaves the title
        Thread.sleep(300);
        assertEquals(10, Nav.num("gamePhase"));
        Nav.key('5');
        Nav.expectMenu(0, 5000);
        assertEquals("cursor on New game (no progress)", Nav.indexOf(2), Nav.num("cursorPos"));
    }
}
