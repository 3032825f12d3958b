// Stand-in for the maker's in-game promotion/link library (not available; its ad service is
// not rebuilt). It offers no links: every query answers that there is none, actions do nothing.
import javax.microedition.lcdui.Graphics;

public class Extras {

    public static boolean isSeenA() {
        return true;
    }

    public static boolean isSeenB() {
        return true;
    }

    public static boolean hasSlotOne() {
        return false;
    }

    public static boolean hasSlotTwo() {
        return false;
    }

    public static void startRecord(String url, int mode) {
    }

    public static void openRecord(String url, int mode) {
    }

    public static boolean handleKey(int action) {
        return false;
    }

    public static void paint(Graphics g) {
    }
}
