// Stand-in for the maker's startup-screen library (not available). The game calls
// show(midlet, canvas, width, height) once at the start of its run loop; this stand-in
// shows nothing and returns at once.
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public class StartupScreen {

    public static void show(MIDlet midlet, Canvas canvas, int width, int height) {
    }
}
