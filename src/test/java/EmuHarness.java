import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import org.microemu.*;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: runs the MIDlet in MicroEmulator (headless) inside the test JVM, on the 208x208
 * device, with the JAD properties. MicroEmulator's own class loader loads the game (it serves the
 * game's resource reads), so game classes are reached by reflection only: field(), intField().
 */
public class EmuHarness {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static final List<String> lines = new ArrayList<String>();
    private static final StringBuilder partial = new StringBuilder();
    private static String[] lastArgs;
    static { // copies stdout into lines, one entry per line
        final PrintStream real = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                real.write(b);
                synchronized (lines) {
                    if (b != '\n') {
                        partial.append((char) b);
                        return;
                    }
                    lines.add(partial.toString().replace("\r", ""));
                    partial.setLength(0);
                    lines.notifyAll();
                }
            }
        }, true));
    }

    /** Starts GloftMYFI (record stores in memory) and waits until it shows a screen. */
    public static void start() throws Exception {
        start("GloftMYFI", 10000);
    }

    /** Starts GloftMYFI with record stores in files (a new directory in target/), kept by restart(). */
    public static void startKeepingRms() throws Exception {
        System.setProperty("user.home", new File("target/emu-rms-" + System.nanoTime()).getAbsolutePath());
        start("GloftMYFI", 10000, "--rms", "file");
    }

    /** Starts a MIDlet class (emulator options before it) and waits until it shows a screen. */
    public static synchronized void start(String midlet, long ms, String... options) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList("--logCallLocation", "false", "-d", "n208/device.xml"));
        args.addAll(Arrays.asList(options));
        args.addAll(Arrays.asList(midlet, "--propertiesjad", "game.jad"));
        lastArgs = args.toArray(new String[0]);
        Headless.main(lastArgs);
        waitForScreen(null, ms);
    }

    /** destroyApp(true), then a new start with the same arguments: new classes, fresh statics. */
    public static synchronized void restart(long ms) throws Exception {
        Object old = MIDletBridge.getCurrentMIDlet();
        MIDletBridge.getMIDletAccess().destroyApp(true);
        Headless.main(lastArgs);
        waitForScreen(old, ms);
    }

    private static void waitForScreen(Object old, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (MIDletBridge.getCurrentMIDlet() == old || current() == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no displayable after " + ms + " ms");
            Thread.sleep(20);
        }
    }

    public static DisplayAccess display() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }

    /** The MIDlet's current screen, or null. */
    public static Displayable current() {
        DisplayAccess da = display();
        return da == null ? null : da.getCurrent();
    }

    public static void press(int code) { display().keyPressed(code); }

    public static void release(int code) { display().keyReleased(code); }

    /** Press and release each raw key code (-1..-7, '0'..'9'), 120 ms after each event. */
    public static void key(int... codes) throws InterruptedException {
        for (int code : codes) {
            press(code);
            Thread.sleep(120);
            release(code);
            Thread.sleep(120);
        }
    }

    /** A static field of a game class, read by reflection. */
    public static Object field(String cls, String name) throws Exception {
        ClassLoader cl = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        java.lang.reflect.Field f = Class.forName(cls, true, cl).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** An int (or byte/short) static field of GameCanvas. */
    public static int intField(String name) throws Exception {
        return ((Number) field("GameCanvas", name)).intValue();
    }

    /** Waits until the GameCanvas int field has the value; false on timeout. */
    public static boolean waitFor(String name, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (intField(name) != value) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    /** Number of complete stdout lines so far (a start point for waitForOutput). */
    public static int mark() {
        synchronized (lines) { return lines.size(); }
    }

    /** Waits until a stdout line contains the text; false on timeout. */
    public static boolean waitForOutput(String text, long ms) throws InterruptedException {
        return waitForOutput(text, ms, 0);
    }

    /** Waits until a stdout line numbered 'from' or later contains the text; false on timeout. */
    public static boolean waitForOutput(String text, long ms, int from) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (lines) {
            for (int seen = from;; seen++) {
                while (seen >= lines.size()) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) return false;
                    lines.wait(left);
                }
                if (lines.get(seen).contains(text)) return true;
            }
        }
    }

    /** The whole emulated display (208x208). */
    public static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage()).getImage();
    }

    public static void screenshot(File png) throws IOException {
        png.getAbsoluteFile().getParentFile().mkdirs();
        ImageIO.write(screen(), "png", png);
    }
}
