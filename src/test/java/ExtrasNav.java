import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.microemu.MIDletBridge;

/**
 * Navigation for the extras, shop, scores, save and sound tests: reads static fields of the
 * running game by reflection and presses keys the way a player does, waiting out the input lock.
 */
public class ExtrasNav {

    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Cond {
        boolean ok() throws Exception;
    }

    /** A static field of a game class (the running MIDlet's class loader). */
    static Object get(String cls, String name) throws Exception {
        Class<?> c = Class.forName(cls, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static Object get(String name) throws Exception {
        return get("GameCanvas", name);
    }

    static int num(String name) throws Exception {
        Object v = get(name);
        if (v instanceof Boolean) return ((Boolean) v).booleanValue() ? 1 : 0;
        return ((Number) v).intValue();
    }

    static int[] ints(String name) throws Exception {
        return (int[]) get(name);
    }

    static byte[] bytes(String name) throws Exception {
        return (byte[]) get(name);
    }

    static boolean until(long ms, Cond c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
        return true;
    }

    static Cond is(final String name, final int value) {
        return new Cond() {
            public boolean ok() throws Exception { return num(name) == value; }
        };
    }

    /** Waits until the field has the value, fails otherwise. */
    static void expect(String name, int value, long ms) throws Exception {
        until(ms, is(name, value));
        assertEquals(name, value, num(name));
    }

    /** Waits until the game takes keys: no input lock and no pending menu action. */
    static void ready() throws Exception {
        until(3000, new Cond() {
            public boolean ok() throws Exception { return num("inputLockFrames") == 0 && num("blinkTick") == 0; }
        });
    }

    /** Presses keys, each once the game takes keys again. */
    static void key(int... codes) throws Exception {
        for (int code : codes) {
            ready();
            EmuHarness.key(code);
            Thread.sleep(100);
        }
    }

    /** Waits until menu id is shown on state 6 with its sprites loaded, ready for keys. */
    static void expectMenu(final int id, long ms) throws Exception {
        boolean ok = until(ms, new Cond() {
            public boolean ok() throws Exception {
                return num("screenState") == 6 && num("gamePhase") == id && get("bannerImage") != null
                        && num("blinkTick") == 0 && num("inputLockFrames") == 0;
            }
        });
        assertTrue("menu " + id + " expected, state " + num("screenState") + " menu " + num("gamePhase"), ok);
    }

    /** Waits until menu id is shown on the given state (17: paused game), ready for keys. */
    static void expectMenuIn(final int state, final int id, long ms) throws Exception {
        boolean ok = until(ms, new Cond() {
            public boolean ok() throws Exception {
                return num("screenState") == state && num("gamePhase") == id
                        && num("blinkTick") == 0 && num("inputLockFrames") == 0;
            }
        });
        assertTrue("menu " + id + " in state " + state + " expected, state " + num("screenState") + " menu " + num("gamePhase"), ok);
    }

    /** Index of the item with this action in the menu shown (currentMapData), 0 if none. */
    static int indexOf(int id) throws Exception {
        int[] m = ints("currentMapData");
        for (int i = 1; i <= m.length - 3; i++) {
            if ((m[i] & 0xffff) == id) return i;
        }
        return 0;
    }

    /** Moves the cursor (down key) onto the item with this action. */
    static void moveTo(int id) throws Exception {
        int idx = indexOf(id);
        assertTrue("item " + id + " in menu " + num("gamePhase"), idx > 0);
        for (int n = 0; n < 16 && num("cursorPos") != idx; n++) {
            final int before = num("cursorPos");
            key(DOWN);
            until(1500, new Cond() {
                public boolean ok() throws Exception { return num("cursorPos") != before; }
            });
        }
        assertEquals("cursor on item " + id, idx, num("cursorPos"));
    }

    /** Moves onto the item and presses fire. */
    static void select(int id) throws Exception {
        moveTo(id);
        key(FIRE);
    }

    /** From the start: answers the sound prompt, confirms the title, waits for the main menu. */
    static void toMainMenu(boolean sound) throws Exception {
        expectMenu(6, 40000);
        select(sound ? 45 : 46);
        expectMenu(10, 8000);
        key(FIRE);
        expectMenu(0, 8000);
    }

    /** The cheat *1379 (a key path of the game itself). */
    static void cheat() throws Exception {
        key('*', '1', '3', '7', '9');
    }

    /** Main menu → Extras (menu 8). */
    static void toExtras() throws Exception {
        expectMenu(0, 5000);
        select(3);
        expectMenu(8, 5000);
    }
}
