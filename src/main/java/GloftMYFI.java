import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftMYFI
    extends MIDlet
{

    public GloftMYFI()
    {
    }

    public final void startApp()
    {
        // A null screen marks the first start; later calls are resumes.
        if(screen == null)
        {
            instance = this;
            // The canvas makes itself current in its constructor; setting it again here would
            // queue a hide notification after its show and leave the game idle.
            screen = new GameCanvas();
        } else
        {
            Display display = Display.getDisplay(this);
            // Setting the canvas that is already current again would queue a hide notification
            // after the show below and leave the game idle.
            if (display.getCurrent() != screen)
                display.setCurrent(screen);
            // On resume the canvas already exists, so it is reshown and its show notification is
            // called to undo the hide done in pauseApp.
            screen.showNotify();
        }
    }

    public final void pauseApp()
    {
        if(screen != null)
            screen.hideNotify();
    }

    public final void destroyApp(boolean p_unused_boolean)
    {
        GameCanvas.exit();
        notifyDestroyed();
    }

    public static GloftMYFI instance = null;
    public static GameCanvas screen = null;
}
