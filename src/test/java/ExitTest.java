import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit asks (menu 5); "no" returns, "yes" ends the run loop, saves (release(true)) and
 * destroys the MIDlet. The next start reads the saved progress while loading (state 4).
 */
public class ExitTest {

    @Test
    public void exitAsksThenEndsAndSaves() throws Exception {
        Nav.startKeepingRms();
        Nav.answerToMainMenu(false);
        Nav.select(12);
        Nav.expectMenu(5, 3000);
        assertEquals("\"no\" preselected", Nav.indexOf(40), Nav.num("cursorPos"));
        Nav.key(Nav.LEFT); // does nothing on a menu
        Thread.sleep(300);
        assertEquals(5, Nav.num("gamePhase"));
        Nav.key(Nav.FIRE); // no
        Nav.expectMenu(0, 3000);
        assertEquals(Nav.indexOf(12), Nav.num("cursorPos"));

        Nav.unlockAll(); // progress 9, saved
        Nav.setSavedByte(Nav.SAVED_UNLOCKED, 5); // stale store: only the exit save can bring back 9
        Nav.select(12);
        Nav.expectMenu(5, 3000);
        Nav.key(Nav.UP);
        Nav.expect("cursorPos", Nav.indexOf(39), 2000);
        Nav.key(Nav.FIRE); // yes
        Nav.expect("screenState", 0, 3000);
        assertTrue("MIDlet destroyed", Nav.until(5000, new Nav.Cond() {
            public boolean ok() { return MIDletBridge.getCurrentMIDlet() != Nav.midlet; }
        }));
        assertEquals("progress saved on the way out", 9, Nav.savedByte(Nav.SAVED_UNLOCKED));

        // next start: the loading screen reads the progress, the main menu offers Continue
        Nav.restart();
        Nav.answerToMainMenu(false);
        assertEquals(9, Nav.num("unlockedLevels"));
        assertEquals("cursor on Continue", Nav.indexOf(1), Nav.num("cursorPos"));
    }
}
