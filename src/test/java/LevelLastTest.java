import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The end of the campaign: the last level (8), chosen on the wheel after the
 * game's own unlock cheat, played to its exit; its results lead to the end message (49) and,
 * as this is not the full version, back to the main menu.
 */
public class LevelLastTest {

    @Test
    public void lastLevelEndsTheCampaign() throws Exception {
        Nav.toMainMenu(false);
        Nav.unlockAll();
        // The same cheat in the shop fills the collectibles; buying the first bonus keeps the
        // results free of the pages that offer it.
        Nav.select(3);
        Nav.expectMenu(8, 5000);
        Nav.select(50);
        Nav.expect("screenState", 46, 3000);
        Nav.key('*', '1', '3', '7', '9');
        Thread.sleep(500);
        Nav.key(Nav.FIRE);
        assertTrue("first bonus bought", Nav.until(3000, new Nav.Cond() {
            public boolean ok() throws Exception { return ((byte[]) Nav.get("flags2"))[0] == 1; }
        }));
        Nav.key(Nav.SOFT_RIGHT);
        Nav.expectMenu(8, 5000);
        Nav.key(Nav.SOFT_RIGHT);
        Nav.expectMenu(0, 5000);
        Nav.select(4);
        Nav.expect("screenState", 12, 5000);
        for (int i = 0; i < 10 && Nav.num("currentSlot") != 8; i++) {
            Nav.key(Nav.RIGHT);
            Thread.sleep(300);
        }
        Nav.key(Nav.RIGHT); // the mistake: right on the last slot stays there
        Thread.sleep(300);
        assertEquals(8, Nav.num("currentSlot"));
        Nav.key(Nav.FIRE);
        LevelNav.chooseDifficulty(63);
        LevelNav.loadToPlay();
        assertEquals(8, Nav.num("levelIndex"));

        LevelPlayTest.hold(Nav.RIGHT, 5000);
        LevelPlayTest.kickUntilFewer(2);
        LevelPlayTest.hold(Nav.RIGHT, 4000);
        LevelPlayTest.kickUntilFewer(1);
        EmuHarness.press(Nav.RIGHT);
        Nav.expect("screenState", 45, 20000);
        EmuHarness.release(Nav.RIGHT);
        for (int i = 0; i < 30 && Nav.num("screenState") != 49; i++) {
            Nav.key('5');
            Thread.sleep(400);
        }
        Nav.expect("screenState", 49, 5000);
        Nav.key('5');
        Nav.expect("screenState", 6, 5000);
        Nav.expectMenu(0, 10000);
    }
}
