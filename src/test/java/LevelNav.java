import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigation for the level tests: starts a level the way a player does, from the
 * difficulty menu through loading (15), "press 5" (42) and the briefing (29) to play (16), and
 * records what the game's fields show on the way. Uses Nav for reading fields and pressing keys.
 */
public class LevelNav {

    /** One sample: screenState, autoMode, levelIndex, bestTime, opCount, scriptPc == scriptEnd, bannerTextIndex. */
    static final List<int[]> samples = new ArrayList<int[]>();
    private static volatile Thread recorder;

    /** Starts recording a sample every 2 ms, kept only when it differs from the last one. */
    static void record() {
        stopRecording();
        synchronized (samples) { samples.clear(); }
        Thread t = new Thread() {
            public void run() {
                int[] last = null;
                while (recorder == this) {
                    try {
                        int[] s = {Nav.num("screenState"), Nav.num("autoMode"), Nav.num("levelIndex"), Nav.num("bestTime"),
                                Nav.num("opCount"), Nav.num("scriptPc") == Nav.num("scriptEnd") ? 1 : 0, Nav.num("bannerTextIndex")};
                        if (last == null || !java.util.Arrays.equals(s, last)) {
                            synchronized (samples) { samples.add(s); }
                            last = s;
                        }
                        Thread.sleep(2);
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        recorder = t;
        t.start();
    }

    static void stopRecording() {
        recorder = null;
    }

    /** The screen states recorded, each once per run of equal states. */
    static List<Integer> states() {
        List<Integer> out = new ArrayList<Integer>();
        synchronized (samples) {
            for (int[] s : samples) {
                if (out.isEmpty() || out.get(out.size() - 1) != s[0]) out.add(s[0]);
            }
        }
        return out;
    }

    /** Whether some sample in state st had autoMode set (true) or clear (false). */
    static boolean autoModeIn(int st, boolean on) {
        synchronized (samples) {
            for (int[] s : samples) {
                if (s[0] == st && s[1] == (on ? 1 : 0)) return true;
            }
        }
        return false;
    }

    /** Waits until the in-game pause menu (state 17) shows menu id and takes keys. */
    static void expectPauseMenu(final int id, long ms) throws Exception {
        boolean ok = Nav.until(ms, new Nav.Cond() {
            public boolean ok() throws Exception {
                return Nav.num("screenState") == 17 && Nav.num("gamePhase") == id
                        && Nav.num("blinkTick") == 0 && Nav.num("inputLockFrames") == 0;
            }
        });
        assertTrue("pause menu " + id + " expected, state " + Nav.num("screenState") + " menu " + Nav.num("gamePhase"), ok);
    }

    /** Waits until play (state 16) runs with the script done and takes keys. */
    static void expectPlay(long ms) throws Exception {
        boolean ok = Nav.until(ms, new Nav.Cond() {
            public boolean ok() throws Exception {
                return Nav.num("screenState") == 16 && !Nav.flag("autoMode") && Nav.num("inputLockFrames") == 0;
            }
        });
        assertTrue("play expected, state " + Nav.num("screenState") + " autoMode " + Nav.num("autoMode"), ok);
    }

    /** On the difficulty menu (12): picks item id (63, 64, 65) and waits for the level loading (15). */
    static void chooseDifficulty(int id) throws Exception {
        Nav.expectMenu(12, 5000);
        Nav.select(id);
        Nav.expect("screenState", 15, 3000);
    }

    /** From the level loading (15): "press 5" (42), then the briefing (29) page by page to play (16). */
    static void loadToPlay() throws Exception {
        Nav.expect("screenState", 42, 30000);
        Nav.key('5');
        Nav.expect("screenState", 29, 3000);
        for (int n = 0; n < 20 && Nav.num("screenState") == 29; n++) {
            Thread.sleep(300);
            Nav.key(Nav.FIRE);
        }
        expectPlay(5000);
    }

    /** Main menu (no progress) → new game → difficulty id → play. */
    static void newGame(int difficulty) throws Exception {
        Nav.expectMenu(0, 10000);
        Nav.select(2);
        chooseDifficulty(difficulty);
        loadToPlay();
    }

    /** In play: the left soft key opens the pause menu (state 17, menu 3). */
    static void pause() throws Exception {
        assertEquals(16, Nav.num("screenState"));
        Nav.key(Nav.SOFT_LEFT);
        expectPauseMenu(3, 3000);
    }

    /** In play: pause, quit, yes: the main menu. */
    static void quitToMainMenu() throws Exception {
        pause();
        Nav.select(34);
        expectPauseMenu(4, 3000);
        Nav.key(Nav.UP);
        Nav.expect("cursorPos", Nav.indexOf(42), 2000);
        Nav.key(Nav.FIRE);
        Nav.expectMenu(0, 15000);
    }
}
