import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Dying leads to the fail/retry overlay within the retry limit. The hero
 * stands at the start of level 0; the first enemy comes into range, shoots (updateAi, a type-7
 * shot) and each hit takes 10 of his 100 health until he is knocked down (state 2). When that
 * animation ends checkLevelComplete sets animTick to 1 and updateInGame shows the overlay.
 */
public class LevelFailTest {

    @BeforeClass
    public static void toLevel() throws Exception {
        Nav.toMainMenu(false);
        LevelNav.newGame(63);
    }

    static int hero(String name) throws Exception {
        return LevelPlayTest.hero(name);
    }

    /**
     * Beaten, the overlay, retry with the left soft key: play again (state 16) from the level
     * start with full health, still within the retry limit. The mistake: fire on the overlay (only the soft keys act)
     * changes nothing.
     */
    @Test
    public void dieAndRetry() throws Exception {
        assertEquals("fresh level: no retry used", 0, Nav.num("missCount"));
        assertTrue("retries allowed", Nav.num("currentIndex") > 0);
        final int health = hero("waitTimer");
        final int x0 = hero("posX");
        assertEquals("full health", Nav.num("buildTileCache"), health);
        assertTrue("hit by the enemy", Nav.until(15000, new Nav.Cond() {
            public boolean ok() throws Exception { return hero("waitTimer") < health; }
        }));
        assertTrue("beaten: overlay", Nav.until(60000, new Nav.Cond() {
            public boolean ok() throws Exception { return Nav.num("animTick") == 1; }
        }));
        assertEquals("no health left", 0, Math.max(0, hero("waitTimer")));
        assertEquals("knocked down", 2, hero("state"));
        assertEquals(16, Nav.num("screenState"));

        Nav.key(Nav.FIRE);
        Nav.key('5');
        Thread.sleep(500);
        assertEquals("overlay stays", 1, Nav.num("animTick"));
        assertEquals(16, Nav.num("screenState"));
        assertEquals("no retry counted", 0, Nav.num("missCount"));

        // Retry (missCount < currentIndex): updateInGame counts it and reloads the level.
        Nav.key(Nav.SOFT_LEFT);
        assertTrue("overlay gone", Nav.until(3000, new Nav.Cond() {
            public boolean ok() throws Exception { return Nav.num("animTick") == 0; }
        }));
        assertTrue("level 0's script ran again", Nav.flag("autoMode"));
        LevelNav.expectPlay(5000);
        assertEquals("one retry counted", 1, Nav.num("missCount"));
        assertEquals("at the level start", x0, hero("posX"));
        assertEquals("full health again", health, hero("waitTimer"));
        assertEquals("two enemies again", 2, Nav.num("effectCount"));
        final int t = Nav.num("elapsedTicks");
        assertTrue("level time runs", Nav.until(3000, new Nav.Cond() {
            public boolean ok() throws Exception { return Nav.num("elapsedTicks") > t; }
        }));
        LevelNav.quitToMainMenu();
    }
}
