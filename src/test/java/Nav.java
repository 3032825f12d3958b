import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;

/**
 * Navigation for the main-menu tests: reads GameCanvas fields of the running game (kept after the
 * MIDlet is destroyed) and presses keys the way a player does, waiting out the game's input lock.
 */
public class Nav {

    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** The game's MIDlet and canvas class (MicroEmulator's class loader). */
    static MIDlet midlet;
    static Class<?> canvas;

    interface Cond {
        boolean ok() throws Exception;
    }

    /** Starts the game and remembers its MIDlet and canvas class. */
    static void start() throws Exception {
        EmuHarness.start();
        attach();
    }

    /** Starts the game with record stores in files, kept by restart(). */
    static void startKeepingRms() throws Exception {
        EmuHarness.startKeepingRms();
        attach();
    }

    /** A new start of the game (fresh classes), record stores kept. */
    static void restart() throws Exception {
        EmuHarness.restart(10000);
        attach();
    }

    private static void attach() throws Exception {
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = Class.forName("GameCanvas", true, midlet.getClass().getClassLoader());
    }

    static Object get(String name) throws Exception {
        Field f = canvas.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int num(String name) throws Exception {
        Object v = get(name);
        if (v instanceof Boolean) return ((Boolean) v).booleanValue() ? 1 : 0;
        return ((Number) v).intValue();
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    /** The menu shown (currentMapData): [0] title, items, last two the soft-key actions. */
    static int[] menu() throws Exception {
        return (int[]) get("currentMapData");
    }

    static boolean until(long ms, Cond c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
        return true;
    }

    /** Waits until the field has the value, fails otherwise. */
    static void expect(final String name, final int value, long ms) throws Exception {
        until(ms, new Cond() {
            public boolean ok() throws Exception { return num(name) == value; }
        });
        assertEquals(name, value, num(name));
    }

    /** Waits until menu id is shown (state 6, menu sprites loaded) and takes keys. */
    static void expectMenu(final int id, long ms) throws Exception {
        boolean ok = until(ms, new Cond() {
            public boolean ok() throws Exception {
                return num("screenState") == 6 && num("gamePhase") == id && get("bannerImage") != null
                        && num("blinkTick") == 0 && num("inputLockFrames") == 0;
            }
        });
        assertTrue("menu " + id + " expected, state " + num("screenState") + " menu " + num("gamePhase"), ok);
    }

    /** Presses a key once the game takes keys again (no input lock, no pending menu action). */
    static void key(int... codes) throws Exception {
        for (int code : codes) {
            until(3000, new Cond() {
                public boolean ok() throws Exception { return num("inputLockFrames") == 0 && num("blinkTick") == 0; }
            });
            EmuHarness.key(code);
            Thread.sleep(150);
        }
    }

    /** Index of the menu item with this id, 0 if none. */
    static int indexOf(int id) throws Exception {
        int[] m = menu();
        for (int i = 1; i <= m.length - 3; i++) {
            if ((m[i] & 0xffff) == id) return i;
        }
        return 0;
    }

    /** Moves the cursor down to the item with this id and presses fire. */
    static void select(int id) throws Exception {
        final int idx = indexOf(id);
        assertTrue("item " + id + " in menu " + num("gamePhase"), idx > 0);
        for (int n = 0; n < 16 && num("cursorPos") != idx; n++) {
            final int before = num("cursorPos");
            key(DOWN);
            until(1500, new Cond() {
                public boolean ok() throws Exception { return num("cursorPos") != before; }
            });
        }
        assertEquals("cursor on item " + id, idx, num("cursorPos"));
        key(FIRE);
    }

    /** From the start: answers the sound prompt, confirms the title, waits for the main menu. */
    static void toMainMenu(boolean sound) throws Exception {
        start();
        answerToMainMenu(sound);
    }

    /** From the sound prompt (after a start): answers it, confirms the title, waits for the main menu. */
    static void answerToMainMenu(boolean sound) throws Exception {
        expectMenu(6, 40000);
        select(sound ? 45 : 46);
        expectMenu(10, 5000);
        key(FIRE);
        expectMenu(0, 5000);
    }

    /** The cheat *1379 on the main menu: unlocks all levels (progress exists) and saves. */
    static void unlockAll() throws Exception {
        key('*', '1', '3', '7', '9');
        expect("unlockedLevels", 9, 3000);
        expectMenu(0, 3000);
    }

    /** Byte at offset of the game's saved record (the first record of its store), -1 if none. */
    static int savedByte(int offset) throws Exception {
        RecordStore rs = RecordStore.openRecordStore((String) get("recordStoreName"), true);
        try {
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (!re.hasNextElement()) return -1;
            return rs.getRecord(re.nextRecordId())[offset] & 0xff;
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Writes a byte of the game's saved record. */
    static void setSavedByte(int offset, int value) throws Exception {
        RecordStore rs = RecordStore.openRecordStore((String) get("recordStoreName"), true);
        try {
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            int id = re.nextRecordId();
            byte[] data = rs.getRecord(id);
            data[offset] = (byte) value;
            rs.setRecord(id, data, 0, data.length);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Offset of unlockedLevels in the saved record (syncRecordStore). */
    static final int SAVED_UNLOCKED = 10;
}
