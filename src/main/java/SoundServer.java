/*
 * Plays one sound at a time from a background loop. Another thread writes a slot number into
 * pendingIndex, and run, driven by a Thread, stops and frees the current player before starting
 * the requested one at full volume. The static fields are the state the threads share, so players
 * must be filled before any request.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundServer implements Runnable {

    public static int counter = 0;
    public static Player[] players;
    public static final int[] lookupTable = {0, 0, 0, 0, 0, 10, 5, 5, 9, 8, 7, 4, 2, 3, 3, 3, 10, 9, 8, 8, 2, 2, 2, 5, 4, 3, 8, 6, 5, 9, 1, 14, 9, 3, 3, 10, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
    /**
     * Minus one means no request; run resets it to minus one once taken.
     */
    public static int pendingIndex = -1;
    public static int currentIndex = -1;
    public static boolean running;

    static {
        String[] audioTypes = {"", "audio/x-wav", "audio/midi"};
    }

    /**
     * Stopping moves a started player to PREFETCHED, so the second check then deallocates it.
     * Errors are printed and ignored.
     */
    private static void stopPlayer(int i) {
        try {
            if (javax.microedition.media.Player.STARTED == players[i].getState()) {
                players[i].stop();
            }
            if (javax.microedition.media.Player.PREFETCHED == players[i].getState()) {
                players[i].deallocate();
            }
        } catch (Exception e) {
            System.out.println("Stop Safe Sound");
            e.printStackTrace();
        }
    }

    public final void run() {
        running = true;
        while (running) {
            if (pendingIndex != -1) {
                try {
                    if (currentIndex != -1 && players[currentIndex] != null) {
                        stopPlayer(currentIndex);
                    }

                    // Only this player stops next time.
                    currentIndex = pendingIndex;
                    pendingIndex = -1;

                    Player p;
                    if ((p = players[currentIndex]) != null) {

                        VolumeControl vc = (VolumeControl) ((Controllable) p).getControl("VolumeControl");
                        vc.setLevel(100);
                        p.start();
                    }
                } catch (Exception e) {
                    System.out.println("Sound Server Main Loop");
                    e.printStackTrace();
                }
            } else {
                // While idle the loop spins, yielding, until running becomes false.
                Thread.yield();
            }

        }
    }
}
