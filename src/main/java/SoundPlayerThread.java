/*
 * Runs a polling loop on a background thread that serves stop and play requests posted through
 * shared static fields. Other code sets SoundState.stopRequested or requestedSound. Each pass
 * first handles a stop. It then either plays a pending sound or sleeps 20 ms. Playing first
 * releases the current SoundState.player, then builds, prepares and starts a new one from
 * SoundState.sources. SoundState.activeSound holds the playing index, or -1 when nothing plays.
 */
import javax.microedition.media.Manager;

// Background thread that stops and starts the shared sound player on request.
public final class SoundPlayerThread implements Runnable {

    /**
     * Index 0 is never picked by run, which uses 1 for wav or 2 for midi.
     */
    public static String mimeTypes[] = {"", "audio/x-wav", "audio/midi"};

    public static int stateFlag = 0;

    public static final int lookupTable[] = {
            0,0,0,0,0,
            10, 5, 5, 9, 8,
            7,  4, 2, 0, 8,
            1, 10, 9, 8, 8,
            2,  2, 2, 5, 4,
            3,  8, 6, 5, 9,
            1, 14, 9, 0, 0,
            0,  0, 0, 0, 0,
            0,0
    };


    public static boolean running = false;
    /**
     * Set to a sound index to request playback, where -1 means no request is pending.
     */
    public static int requestedSound = -1;
    public static int currentSound ;

    /**
     * Clears activeSound first. It then releases the player in stop, deallocate, close order and
     * nulls it, so the next play creates a fresh player. Failures are printed and swallowed.
     */
    private static void stopPlayer() {
        System.out.println("====================================Stop sound in sound sever");
        SoundState.activeSound = -1;
        try {
            System.out.println("===========Stop sound in sound sever (cGame._player != null):"+(SoundState.player != null));
            if (SoundState.player != null) {
                SoundState.player.stop();
                SoundState.player.deallocate();
                SoundState.player.close();
                SoundState.player = null;
                System.out.println("Stop sound server");
            }
        } catch (Exception e2) {
            System.out.println("Exception Stop sound server");
        }
        System.gc();
        Thread.yield();
    }

    // ////////////////////////////////////////////////////////////////////
    // sound loop: handles stop and play requests
    // ////////////////////////////////////////////////////////////////////
    public final void run() {
        // Setting running to false elsewhere ends the loop after the current pass.
        running = true;
        System.out.println("============================: ");
        while (running)
        {
            try {
                if(SoundState.stopRequested){
                    System.out.println("========CALL===============on while=====:before stop ");
                    stopPlayer();
                    System.out.println("========CALL===============on while=====:after stop ");
                    SoundState.stopRequested = false;

                }
                if (requestedSound != -1) {
                    currentSound = requestedSound;
                    // Cleared before the player is built, so a request made while this one loads
                    // is kept for the next pass.
                    requestedSound = -1;
                    stopPlayer();
                    // mimeTypes index: 1 - wav, 2 - midi
                    int formatIndex = 0;
                    // Indexes below 14 play as midi, and 14 and up as wav. For example, sound 14
                    // uses mimeTypes[1], "audio/x-wav".
                    if(currentSound < 14){
                        formatIndex = 2;
                    }
                    else{
                        formatIndex = 1;
                    }
                    // Rewinds the stream, so a sound played before starts again from its
                    // beginning.
                    SoundState.sources[currentSound].reset();
                    SoundState.player = Manager.createPlayer(SoundState.sources[currentSound],
                     mimeTypes[formatIndex]);
                    SoundState.player.realize();
                    SoundState.player.prefetch();

                    System.currentTimeMillis();
                    System.out.println("=======================on while=====: get time" );
                    System.out.println("=======================on while=====: setvolume");
                    SoundState.player.start();
                    System.out.println("=======================on while=====: start");
                    // Set only once start returns without throwing.
                    SoundState.activeSound = currentSound;
                    SoundState.lastSound = SoundState.activeSound;
                } else {
                    Thread.sleep(20);
                }
            } catch (Exception re) {
                // A failure while building or starting leaves nothing marked as playing, and the
                // loop keeps polling.
                SoundState.activeSound = -1;
                System.out.println("ERR3 SND: " + re);
            }
        }
        System.out.println("============================: end while");
    }


}
