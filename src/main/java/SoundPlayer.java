/*
 * Plays one sound at a time on a background thread, picking between requests by priority.
 * requestSound compares the new sound's priority with the one playing and leaves a single pending
 * index. run polls every 20 ms, takes that index under the class lock, tears down the current
 * Player and builds a new one from the cached stream in GameCanvas.streams. All state is shared
 * through static fields here and in GameCanvas, and the loop ends once running is cleared by
 * requestStop or stopAll.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {

    /**
     * Slot 0 is never picked: run uses 2 (MIDI) for sound indices below 14 and 1 (WAV) for the
     * rest.
     */
    public static String[] mimeTypes = {"", "audio/x-wav", "audio/midi"};
    /**
     * Counts requests for sound 8 made while another sound plays, wrapping back to 0 at 6.
     */
    public static int cycleCount = 0;

    // Priority per sound index; a lower value wins over a higher one
    public static final int m_soundProperties[] = {
            0, 0, 0, 0, 0, 10, 5, 5,    //0-7
            9, 8, 7, 4, 2, 0, 8, 1,        //8-15
            10, 9, 8, 8, 2, 2, 2, 5,    //16-23
            4, 3, 8, 6, 5, 9, 1, 14,    //24-31
            9, 0, 0, 0,                    //32-35
                0, 0, 0, 0, 0, 0,          //36-41
    };

    public static boolean running = false;

    // Only one sound can be pending per cycle
    public static int m_pendingSnd = -1;
    /**
     * Index run is starting or last started, set to -1 by unload.
     */
    public static int m_player;
    // Set by the canvas when the thread starts; nothing reads it.
    public static int ERROR_NO_ERROR;

    public SoundPlayer() {
    }

    /**
     * Clears the pending request and all 42 stream slots, so later requests stop at the
     * null-stream check until streams are filled again; the current player is not stopped here.
     */
    public static void unload() {
        m_pendingSnd = -1;
        m_player = -1;
        for (int i = 0; i < 42; i++) {
            GameCanvas.streams[i] = null;
        }
        System.out.println("===================unload========_player = null============");
        System.gc();

    }

    /**
     * A getState failure is printed and reported as not playing.
     */
    public static boolean isSoundPlaying() {
        if (GameCanvas.mediaPlayer != null) {
            try {
                if (GameCanvas.mediaPlayer.getState() == Player.STARTED) {
                    return true;
                } else
                    return false;
            } catch (Exception Ex) {
                System.out.println("IsSoundPlaying()");
                Ex.printStackTrace();
            }
        }

        return false;
    }

    public static void requestSound(int sndIdx) {
        int pnew = m_soundProperties[sndIdx];
        int curPlayingIdx = GameCanvas.resourceIndex;
        // 666 is above every table value, so when nothing is playing any request passes the
        // priority check.
        int pold = 666;

        Player curPlayer = GameCanvas.mediaPlayer;
        if (curPlayingIdx >= 0 && curPlayer != null && curPlayer.getState() == Player.STARTED) {
            pold = m_soundProperties[curPlayingIdx];
        }

        switch (sndIdx) {
            case 8: {
                // every sixth request of sound 8 over a playing sound gets top priority
                if (pold != 666) {
                    if (cycleCount < 6) cycleCount++;
                    if (cycleCount == 6) {
                        pnew = 0;
                        cycleCount = 0;
                    }
                }
            }
        }

        // Equal priority replaces the playing sound: a new 8 over a playing 5 is dropped, while a
        // new 5 over a playing 8 goes ahead.
        if (pnew > pold) return;


        // Sounds 9 and 10 are played from streams 17 and 18, but their priority comes from their
        // own table entries.
        switch (sndIdx) {
            case 9:
                sndIdx = 17;
                break;
            case 10:
                sndIdx = 18;
                break;
        }

        // A request whose stream is not loaded leaves any earlier pending sound untouched.
        if (GameCanvas.streams[sndIdx] == null) return;

        // A later request overwrites one run has not picked up yet.
        synchronized (SoundPlayer.class) {
            m_pendingSnd = sndIdx;
        }

        System.out.println("====================================m_pendingSnd:" + m_pendingSnd);
    }

    private static void stopPlayer() {
        System.out.println("====================================Stop sound in sound sever");
        // Cleared before stopping so that, even if stopping throws, requestSound no longer treats
        // anything as playing.
        GameCanvas.resourceIndex = -1;
        try {

            System.out.println("===========Stop sound in sound sever (cGame._player != null):" + (GameCanvas.mediaPlayer != null));
            if (GameCanvas.mediaPlayer != null) {
                GameCanvas.mediaPlayer.stop();
                GameCanvas.mediaPlayer.deallocate();
                GameCanvas.mediaPlayer.close();
                GameCanvas.mediaPlayer = null;

                System.out.println("Stop sound server");
            }

        } catch (Exception _ex) {
            System.out.println("Exception Stop sound server");
        }
        System.gc();
        Thread.yield();
    }

    // Stops the playing sound and ends the thread's loop.
    public static void stopAll() {
        stopPlayer();
        requestStop();
    }

    public static void requestStop() {
        running = false;
    }

    public final void run() {
        running = true;

        System.out.println("============================: ");
        do
            if (running) {
                try {
                    // The exit command is handled before any pending sound in the same pass.
                    if (GameCanvas.bExitCmd) {
                        System.out.println("========CALL===============on while=====:before stop ");
                        stopPlayer();
                        System.out.println("========CALL===============on while=====:after stop ");
                        GameCanvas.bExitCmd = false;
                    }

                    if (m_pendingSnd != -1) {
                        // Read and cleared under the lock requestSound uses, so a request arriving
                        // between the check and the swap is played, not lost.
                        synchronized (SoundPlayer.class) {
                            m_player = m_pendingSnd;
                            m_pendingSnd = -1;
                        }

                        stopPlayer();

                        int mime = (m_player < 14) ? 2 : 1;

                        // Rewinding lets the same cached stream be played again from its start.
                        GameCanvas.streams[m_player].reset();
                        GameCanvas.mediaPlayer = Manager.createPlayer(GameCanvas.streams[m_player], mimeTypes[mime]);
                        GameCanvas.mediaPlayer.realize();
                        GameCanvas.mediaPlayer.prefetch();

                        System.currentTimeMillis();
                        System.out.println("=======================on while=====: get time");

                        System.out.println("=======================on while=====: setvolume");
                        GameCanvas.mediaPlayer.start();
                        System.out.println("=======================on while=====: start");

                        // Set only after start returns; any earlier failure jumps to the catch,
                        // which sets -1.
                        GameCanvas.resourceIndex = m_player;
                        GameCanvas.currentSound = GameCanvas.resourceIndex;

                        // Skipping the sleep lets a request made during startup be picked up at
                        // once.
                        continue;
                    }

                    Thread.sleep(20L);
                } catch (Exception Ex) {
                    GameCanvas.resourceIndex = -1;
                    System.out.println("ERR3 SND: " + Ex);
                }
            } else {

                System.out.println("============================: end while");
                return;
            }
        while (true);
    }


}
