import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 8, jobs 1 (starting a level) and 3 (the level's script runs and hands control back), one
 * start with sound off. Each test starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelStartTest {

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Nav.toMainMenu(false);
    }

    /**
     * Job 1: new game → difficulty menu 12 → second difficulty → loading (15) → "press 5" (42) →
     * briefing (29) → play (16) in level 0 with difficulty 1. The mistake: the third difficulty
     * is locked (nothing bought), so the cursor skips it.
     */
    @Test
    public void job1StartLevel() throws Exception {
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
     * Job 3: level 0 starts its script 1 while loading (autoMode on in 42 and 29); the script is
     * one op, 43 = command 3 (objective text 0), run at once. On the first tick of play the script
     * ends (endScript): autoMode off, objective cleared, control back to the player. The mistake:
     * the script's skip keys (right soft key, fire) pressed in play with no script running change
     * nothing.
     */
    @Test
    public void job3LevelScript() throws Exception {
        Nav.expectMenu(0, 5000);
        Nav.select(2);
        Nav.expectMenu(12, 5000);
        LevelNav.record();
        Nav.select(63);
        Nav.expect("screenState", 42, 30000);
        assertTrue("script running in 42", Nav.flag("autoMode"));
        byte[] code = (byte[]) Nav.get("loadBuffer");
        int start = Nav.num("scriptStart");
        assertEquals("script 1: 3 bytes", 3, Nav.num("scriptEnd") - start);
        assertEquals("op 43 (command)", 43, code[start]);
        assertEquals("command 3 (objective)", 3, code[start + 1]);
        assertEquals("objective text id", code[start + 2], Nav.num("bannerTextIndex"));
        assertEquals("the op ran", 1, Nav.num("opCount"));
        assertEquals("script at its end", Nav.num("scriptEnd"), Nav.num("scriptPc"));
        LevelNav.loadToPlay();
        Thread.sleep(300);
        LevelNav.stopRecording();
        assertTrue(LevelNav.autoModeIn(29, true));
        assertFalse("script still on in play", Nav.flag("autoMode"));
        assertEquals("objective cleared by endScript", -1, Nav.num("bannerTextIndex"));
        assertFalse(Nav.flag("cheatEnabled")); // the script flag (one field with the cheat switch)

        Nav.key(Nav.SOFT_RIGHT, Nav.FIRE);
        Thread.sleep(500);
        assertEquals(16, Nav.num("screenState"));
        assertFalse(Nav.flag("autoMode"));
        assertEquals(1, Nav.num("opCount"));
        LevelNav.quitToMainMenu();
    }
}
