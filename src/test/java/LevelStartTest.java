import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Starting a level, and the level's script running and handing control back: one start with
 * sound off. Each test starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelStartTest {

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Nav.toMainMenu(false);
    }

    /**
     * New game → difficulty menu 12 → second difficulty → loading (15) → "press 5" (42) →
     * briefing (29), its page painted, → play (16) in level 0 with difficulty 1. The mistake: the
     * third difficulty is locked (nothing bought), so the cursor skips it.
     */
    @Test
    public void newGameStartsLevelZero() throws Exception {
        Nav.expectMenu(0, 5000);
        Nav.select(2); // no progress: straight to the difficulty menu
        Nav.expectMenu(12, 5000);
        assertEquals("first difficulty preselected", Nav.indexOf(63), Nav.num("cursorPos"));
        Nav.key(Nav.DOWN);
        Nav.expect("cursorPos", Nav.indexOf(64), 2000);
        Nav.key(Nav.DOWN); // the locked third difficulty (65) is passed over: back to the first
        Nav.expect("cursorPos", Nav.indexOf(63), 2000);
        Nav.key(Nav.DOWN);
        Nav.expect("cursorPos", Nav.indexOf(64), 2000);

        LevelNav.record();
        Nav.key(Nav.FIRE);
        Nav.expect("screenState", 15, 3000);
        assertEquals("level", 0, Nav.num("levelIndex"));
        assertEquals("difficulty", 1, Nav.num("bestTime"));
        Nav.expect("screenState", 42, 30000);
        assertEquals(0, Nav.num("loadedLevel"));
        Nav.key('5');
        Nav.expect("screenState", 29, 3000);
        assertTrue("the briefing page is painted: its first line stands out at 19,42", Nav.until(3000, new Nav.Cond() {
            public boolean ok() { return EmuHarness.screen().getRGB(20, 43) != EmuHarness.screen().getRGB(5, 5); }
        }));
        for (int n = 0; n < 20 && Nav.num("screenState") == 29; n++) {
            Thread.sleep(300);
            Nav.key(Nav.FIRE);
        }
        LevelNav.expectPlay(5000);
        Thread.sleep(500);
        LevelNav.stopRecording();
        assertEquals("difficulty menu, loading, press 5, briefing, play", Arrays.asList(6, 15, 42, 29, 16), LevelNav.states());
        assertEquals(0, Nav.num("levelIndex"));
        assertEquals(1, Nav.num("bestTime"));
        assertEquals("fresh level: no retry used", 0, Nav.num("missCount"));
        final int t = Nav.num("elapsedTicks");
        assertTrue("level time runs", Nav.until(3000, new Nav.Cond() {
            public boolean ok() throws Exception { return Nav.num("elapsedTicks") > t; }
        }));
        LevelNav.quitToMainMenu();
    }

    /**
     * Level 0 starts its script 1 while loading (autoMode on in 42 and 29): objective text
     * 0, a wait (op 42), text 1, a wait. The first two ops run at once; in play the script ticks.
     * Fire during the first wait skips to the next text (text 1, in the second wait) before the
     * wait would have run out, and the right soft key then runs the rest at once: on the next tick
     * the script ends (endScript): autoMode off, objective cleared, control back to the player.
     * The mistake: the skip keys pressed in play with no script running change nothing.
     */
    @Test
    public void scriptRunsAndHandsBackControl() throws Exception {
        Nav.expectMenu(0, 5000);
        Nav.select(2);
        Nav.expectMenu(12, 5000);
        LevelNav.record();
        Nav.select(63);
        Nav.expect("screenState", 42, 30000);
        assertTrue("script running in 42", Nav.flag("autoMode"));
        byte[] code = (byte[]) Nav.get("loadBuffer");
        int start = Nav.num("scriptStart");
        assertEquals("script 1: 10 bytes", 10, Nav.num("scriptEnd") - start);
        assertEquals("op 43 (command)", 43, code[start]);
        assertEquals("command 3 (objective)", 3, code[start + 1]);
        assertEquals("objective text id", code[start + 2], Nav.num("bannerTextIndex"));
        assertEquals("op 42 (wait)", 42, code[start + 3]);
        assertEquals("text and wait ran", 2, Nav.num("opCount"));
        assertEquals("script in the wait", start + 5, Nav.num("scriptPc"));
        assertTrue("waiting", Nav.num("waitTicks") > 0);

        Nav.key('5');
        Nav.expect("screenState", 29, 3000);
        for (int n = 0; n < 20 && Nav.num("screenState") == 29; n++) {
            Thread.sleep(300);
            Nav.key(Nav.FIRE);
        }
        Nav.expect("screenState", 16, 3000);
        assertTrue("script on in play", Nav.flag("autoMode"));
        assertEquals("first text", code[start + 2], Nav.num("bannerTextIndex"));

        // Fire: the rest of the first wait is skipped up to the next text.
        int[] fw = pressInScript(Nav.FIRE);
        assertTrue("text 1 shown", Nav.until(2000, new Nav.Cond() {
            public boolean ok() throws Exception { return Nav.num("bannerTextIndex") == 1; }
        }));
        int skipped = Nav.num("frameCount");
        assertTrue("fire skipped the wait: frame " + skipped + ", wait ran out at " + (fw[0] + fw[1]), skipped < fw[0] + fw[1]);
        assertTrue("still running, in the second wait", Nav.flag("autoMode") && Nav.num("waitTicks") > 0);
        assertEquals(4, Nav.num("opCount"));

        // Right soft key: the rest of the script runs at once and it ends on the next tick.
        fw = pressInScript(Nav.SOFT_RIGHT);
        assertTrue("script ended", Nav.until(2000, new Nav.Cond() {
            public boolean ok() throws Exception { return !Nav.flag("autoMode"); }
        }));
        int ended = Nav.num("frameCount");
        assertTrue("skipped: frame " + ended + ", wait ran out at " + (fw[0] + fw[1]), ended <= fw[0] + fw[1]);
        LevelNav.expectPlay(3000);
        Thread.sleep(300);
        LevelNav.stopRecording();
        assertTrue(LevelNav.autoModeIn(29, true));
        assertEquals("objective cleared by endScript", -1, Nav.num("bannerTextIndex"));
        assertEquals("all ops ran", 4, Nav.num("opCount"));
        assertEquals(Nav.num("scriptEnd"), Nav.num("scriptPc"));
        assertFalse(Nav.flag("cheatEnabled")); // the script flag (one field with the cheat switch)

        Nav.key(Nav.SOFT_RIGHT, Nav.FIRE);
        Thread.sleep(500);
        assertEquals(16, Nav.num("screenState"));
        assertFalse(Nav.flag("autoMode"));
        assertEquals(4, Nav.num("opCount"));
        LevelNav.quitToMainMenu();
    }

    /**
     * Once the game takes keys, presses code while the script waits; returns the frame and the
     * wait left just before the press (the wait runs out at their sum).
     */
    static int[] pressInScript(int code) throws Exception {
        Nav.until(3000, new Nav.Cond() {
            public boolean ok() throws Exception { return Nav.num("inputLockFrames") == 0; }
        });
        int[] fw = {Nav.num("frameCount"), Nav.num("waitTicks")};
        assertTrue("the script still waits: " + fw[1], Nav.flag("autoMode") && fw[1] >= 3);
        EmuHarness.key(code);
        return fw;
    }
}
