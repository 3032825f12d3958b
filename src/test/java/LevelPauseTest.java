import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The pause menu (state 17, menu 3) in level 0, opened by the left soft key and
 * by pauseApp (hideNotify). One start, sound off; each test starts and ends in play (16), the
 * last two leave it (quit to the main menu, exit).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelPauseTest {

    @BeforeClass
    public static void toPlay() throws Exception {
        Nav.toMainMenu(false);
        LevelNav.newGame(63);
    }

    /** Left soft key pauses; sound on and off; help and back; fire on "resume" plays on. */
    @Test
    public void pauseMenuResumeSoundAndHelp() throws Exception {
        LevelNav.expectPlay(3000);
        LevelNav.pause();
        assertEquals("state saved", 16, Nav.num("frameDelay"));
        assertEquals("resume preselected", Nav.indexOf(32), Nav.num("cursorPos"));
        final int t = Nav.num("elapsedTicks");
        Thread.sleep(500);
        assertEquals("time stands while paused", t, Nav.num("elapsedTicks"));

        Nav.select(13); // sound on
        assertTrue(Nav.until(3000, new Nav.Cond() {
            public boolean ok() throws Exception { return Nav.flag("canContinue"); }
        }));
        LevelNav.expectPauseMenu(3, 3000);
        Nav.key(Nav.FIRE); // and off again
        assertTrue(Nav.until(3000, new Nav.Cond() {
            public boolean ok() throws Exception { return !Nav.flag("canContinue"); }
        }));
        LevelNav.expectPauseMenu(3, 3000);

        Nav.select(8); // help
        Nav.expect("screenState", 9, 3000);
        Nav.key(Nav.RIGHT);
        Nav.expect("page", 1, 2000);
        Nav.key(Nav.SOFT_RIGHT); // back to the pause menu
        LevelNav.expectPauseMenu(3, 3000);
        assertEquals("cursor back on help", Nav.indexOf(8), Nav.num("cursorPos"));

        Nav.select(32); // resume
        LevelNav.expectPlay(3000);
        assertEquals(0, Nav.num("levelIndex"));
        assertTrue("time runs again", Nav.until(3000, new Nav.Cond() {
            public boolean ok() throws Exception { return Nav.num("elapsedTicks") > t; }
        }));
    }

    /**
     * pauseApp in play (hideNotify) opens the pause menu; startApp shows it again. pauseApp on
     * the pause menu puts the cursor back on "resume". The right soft key resumes.
     */
    @Test
    public void pauseAppOpensThePauseMenu() throws Exception {
        LevelNav.expectPlay(3000);
        MIDletAccess app = MIDletBridge.getMIDletAccess();
        app.pauseApp();
        assertTrue(Nav.flag("hidden"));
        assertEquals(17, Nav.num("screenState"));
        assertEquals(3, Nav.num("gamePhase"));
        assertEquals(16, Nav.num("frameDelay"));
        app.startApp();
        assertFalse(Nav.flag("hidden"));
        LevelNav.expectPauseMenu(3, 3000);

        Nav.key(Nav.DOWN, Nav.DOWN);
        Nav.expect("cursorPos", 3, 2000);
        app.pauseApp();
        assertEquals("cursor back on resume", 1, Nav.num("cursorPos"));
        app.startApp();
        LevelNav.expectPauseMenu(3, 3000);

        Nav.key(Nav.SOFT_RIGHT);
        LevelNav.expectPlay(3000);
    }

    /** Restart asks (menu 16, "no" preselected); the mistake: "no" returns; "yes" restarts the level. */
    @Test
    public void pauseMenuRestartAsksFirst() throws Exception {
        LevelNav.expectPlay(3000);
        assertTrue("time counted", Nav.until(5000, new Nav.Cond() {
            public boolean ok() throws Exception { return Nav.num("elapsedTicks") > 40; }
        }));
        LevelNav.pause();
        Nav.select(33);
        LevelNav.expectPauseMenu(16, 3000);
        assertEquals("\"no\" preselected", Nav.indexOf(37), Nav.num("cursorPos"));
        Nav.key(Nav.FIRE); // no
        LevelNav.expectPauseMenu(3, 3000);
        assertTrue(Nav.num("elapsedTicks") > 40);

        Nav.select(33);
        LevelNav.expectPauseMenu(16, 3000);
        Nav.key(Nav.UP);
        Nav.expect("cursorPos", Nav.indexOf(36), 2000);
        LevelNav.record();
        Nav.key(Nav.FIRE); // yes
        LevelNav.expectPlay(3000);
        LevelNav.stopRecording();
        assertEquals(0, Nav.num("levelIndex"));
        assertTrue("level 0's script ran again", LevelNav.autoModeIn(16, true));
        // resetState(255) sets elapsedTicks to 0; a HUD redraw (drawInfoBar) must not change it
        int ticks = Nav.num("elapsedTicks");
        assertTrue("level time starts over, but elapsedTicks is " + ticks, ticks < 20);
    }

    /** Quit asks (menu 4, "no" preselected); the mistake: "no" returns; "yes" goes to the main menu. */
    @Test
    public void quitAsksThenLeavesToTheMainMenu() throws Exception {
        LevelNav.expectPlay(3000);
        LevelNav.pause();
        Nav.select(34);
        LevelNav.expectPauseMenu(4, 3000);
        assertEquals("\"no\" preselected", Nav.indexOf(43), Nav.num("cursorPos"));
        Nav.key(Nav.FIRE); // no
        LevelNav.expectPauseMenu(3, 3000);
        Nav.key(Nav.SOFT_RIGHT);
        LevelNav.expectPlay(3000);

        LevelNav.quitToMainMenu();
        assertEquals("menu stack unwound", -1, Nav.num("nStackTop"));
    }

    /** From the main menu into level 0 again; exit in the pause menu asks, "yes" ends the MIDlet. */
    @Test
    public void replayThenExitEndsTheGame() throws Exception {
        LevelNav.newGame(63);
        LevelNav.pause();
        Nav.select(12);
        LevelNav.expectPauseMenu(5, 3000);
        assertEquals("\"no\" preselected", Nav.indexOf(40), Nav.num("cursorPos"));
        Nav.key(Nav.UP);
        Nav.expect("cursorPos", Nav.indexOf(39), 2000);
        Nav.key(Nav.FIRE); // yes
        Nav.expect("screenState", 0, 3000);
        assertTrue("MIDlet destroyed", Nav.until(5000, new Nav.Cond() {
            public boolean ok() { return MIDletBridge.getCurrentMIDlet() != Nav.midlet; }
        }));
    }
}
