import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play and level complete (through the exit, state 38, results, next level): one new game on
 * the first difficulty, played with the keys from the start of level 0 to the start of level 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelPlayTest {

    @BeforeClass
    public static void toLevel() throws Exception {
        Nav.toMainMenu(false);
        LevelNav.newGame(63);
    }

    static int hero(String name) throws Exception {
        Object hero = Nav.get("player");
        java.lang.reflect.Field f = hero.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(hero)).intValue();
    }

    static void hold(int code, long ms) throws Exception {
        EmuHarness.press(code);
        Thread.sleep(ms);
        EmuHarness.release(code);
        Thread.sleep(300);
    }

    /** Kicks (key 5) until the enemy count drops below n, at most 8 kicks. */
    static void kickUntilFewer(int n) throws Exception {
        for (int i = 0; i < 8 && Nav.num("effectCount") >= n; i++) {
            Nav.key('5');
            Thread.sleep(500);
        }
        Nav.expect("effectCount", n - 1, 3000);
    }

    /**
     * The hero runs, jumps and kicks under the keys, the camera follows, an enemy from the
     * object list is killed and removed, and a token is collected and counted. The mistake:
     * running into the wall at the left edge of the map does not take him through it.
     */
    @Test
    public void heroRunsJumpsKicksAndCollects() throws Exception {
        int x0 = hero("posX"), y0 = hero("posY");
        hold(Nav.LEFT, 1500);
        assertTrue("the left wall stops the hero", hero("posX") >= 16 << 8);

        EmuHarness.press(Nav.UP);
        int top = y0;
        for (int i = 0; i < 40; i++) {
            top = Math.min(top, hero("posY"));
            Thread.sleep(25);
        }
        EmuHarness.release(Nav.UP);
        assertTrue("jumped", top < y0 - (8 << 8));
        Nav.until(3000, new Nav.Cond() {
            public boolean ok() throws Exception { return hero("state") == 1; }
        });
        assertEquals("landed", y0, hero("posY"));

        int camera = Nav.num("cameraX");
        assertEquals("two enemies", 2, Nav.num("effectCount"));
        hold(Nav.RIGHT, 5000); // runs until the first enemy stands in the way
        assertTrue("ran right", hero("posX") > x0 + (100 << 8));
        assertTrue("the camera follows", Nav.num("cameraX") != camera);

        kickUntilFewer(2);
        String counter = new String[] {"flagsA", "flagsB", "flagsC"}[Nav.num("bestTime")];
        int tokens = ((byte[]) Nav.get(counter))[0];
        hold(Nav.RIGHT, 2500); // over the token at x 280
        assertEquals("token counted, hero at x " + (hero("posX") >> 8), tokens + 1, ((byte[]) Nav.get(counter))[0]);
    }

    /**
     * Past the second enemy to the exit trigger, which ends the level through the
     * level-exit state 38: the title (45), the results (19); Continue then loads the next level.
     */
    @Test
    public void levelEndsAtTheExit() throws Exception {
        hold(Nav.RIGHT, 3000);
        kickUntilFewer(1);
        LevelNav.record();
        EmuHarness.press(Nav.RIGHT);
        Nav.expect("screenState", 45, 20000);
        EmuHarness.release(Nav.RIGHT);
        assertEquals("level 1 unlocked", 2, Nav.num("unlockedLevels"));
        assertEquals("level 0 done on the first difficulty", 1, ((byte[]) Nav.get("bytesH"))[0]);
        for (int i = 0; i < 20 && Nav.num("screenState") != 19; i++) {
            Nav.key('5');
            Thread.sleep(400);
        }
        Nav.expect("screenState", 19, 5000);
        // The token's points pay for an unlock, so the results end with pages about it: 5 turns
        // them, and on the last page the right soft key leaves through the pause menu.
        for (int i = 0; i < 10 && Nav.num("pageIndex") < Nav.num("lastPage"); i++) {
            Nav.key('5');
            Thread.sleep(400);
        }
        Nav.key(Nav.SOFT_RIGHT);
        LevelNav.expectPauseMenu(7, 5000);
        Nav.select(34);
        LevelNav.expectPauseMenu(4, 3000);
        Nav.key(Nav.UP, Nav.FIRE);
        Nav.expectMenu(0, 15000);
        Nav.select(1); // Continue: the next level
        Nav.expect("screenState", 15, 5000);
        LevelNav.stopRecording();
        List<Integer> states = LevelNav.states();
        assertTrue("exit, title, results: " + states, states.indexOf(38) >= 0
                && states.indexOf(38) < states.indexOf(45) && states.indexOf(45) < states.indexOf(19));
        assertEquals("next level", 1, Nav.num("levelIndex"));
    }
}
