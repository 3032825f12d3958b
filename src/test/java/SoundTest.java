import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;

/**
 * playSound requests go through SoundPlayer's thread, by priority, to MMAPI players
 * made from the /s streams (MIDI below index 14, WAV from 14 on); pause stops the sound; with sound
 * off nothing is requested. Observed through SoundPlayer's printed lines and GameCanvas.resourceIndex
 * (the index playing) / mediaPlayer.
 */
public class SoundTest {

    private static Player player() throws Exception {
        return (Player) ExtrasNav.get("mediaPlayer");
    }

    /** Waits until the thread plays this index with a MIDI player. */
    private static void expectMidi(final int index) throws Exception {
        assertTrue("playing " + index, ExtrasNav.until(5000, new ExtrasNav.Cond() {
            public boolean ok() throws Exception { return ExtrasNav.num("resourceIndex") == index && player() != null; }
        }));
        assertEquals("audio/midi", player().getContentType());
        assertEquals(Player.STARTED, player().getState());
    }

    /**
     * Waits until the thread made a WAV player for a request at or above 14: either it plays, or
     * the WAV player could not get an audio line (no sound device: MicroEmulator's sampled-audio
     * player asks for a Clip) and the sound counts as not playing.
     */
    private static void expectWav(final int index, final int from) throws Exception {
        assertTrue("WAV " + index, ExtrasNav.until(5000, new ExtrasNav.Cond() {
            public boolean ok() throws Exception {
                if (ExtrasNav.num("resourceIndex") == index && player() != null) {
                    return "audio/x-wav".equals(player().getContentType());
                }
                return EmuHarness.waitForOutput("interface Clip", 1, from);
            }
        }));
    }

    @Test
    public void soundGoesThroughThePlayerThread() throws Exception {
        int m = EmuHarness.mark();
        EmuHarness.start();
        ExtrasNav.toMainMenu(true);
        // "sound on" asks for the menu music, index 0: a MIDI player
        assertTrue(EmuHarness.waitForOutput("m_pendingSnd:0", 3000, m));
        expectMidi(0);
        // the mistake: the menu click (33) before any level loaded its sound is dropped, the
        // music goes on
        m = EmuHarness.mark();
        ExtrasNav.key(ExtrasNav.DOWN);
        Thread.sleep(800);
        assertFalse(EmuHarness.waitForOutput("m_pendingSnd:33", 10, m));
        expectMidi(0);

        // a level: its sounds are loaded from /s, the level music plays
        ExtrasNav.select(2);
        ExtrasNav.expectMenu(12, 5000);
        ExtrasNav.select(63);
        assertTrue("in the level", ExtrasNav.until(60000, new ExtrasNav.Cond() {
            public boolean ok() throws Exception {
                int s = ExtrasNav.num("screenState");
                if (s == 42 || s == 29 || s == 30 || s == 31 || s == 32) {
                    ExtrasNav.key(ExtrasNav.FIRE);
                    Thread.sleep(400);
                }
                return s == 16;
            }
        }));
        Object[] streams = (Object[]) ExtrasNav.get("streams");
        assertNotNull(streams[18]);
        assertNotNull(streams[33]);
        Thread.sleep(1500);
        final int music = ExtrasNav.num("resourceIndex");
        assertTrue("level music 1 or 2, was " + music, music == 1 || music == 2);
        expectMidi(music);

        // pause (left soft key) stops it
        m = EmuHarness.mark();
        ExtrasNav.key(ExtrasNav.SOFT_LEFT);
        ExtrasNav.expectMenuIn(17, 3, 3000);
        assertTrue(EmuHarness.waitForOutput("before stop", 3000, m));
        assertTrue(ExtrasNav.until(3000, ExtrasNav.is("resourceIndex", -1)));
        assertNull(player());

        // moving the cursor asks for sound 33: a WAV player
        m = EmuHarness.mark();
        ExtrasNav.moveTo(13);
        assertTrue(EmuHarness.waitForOutput("m_pendingSnd:33", 3000, m));
        expectWav(33, m);

        // sound off (item 13): stops, and from now on nothing is requested
        ExtrasNav.key(ExtrasNav.FIRE);
        assertTrue(ExtrasNav.until(3000, new ExtrasNav.Cond() {
            public boolean ok() throws Exception { return ExtrasNav.num("canContinue") == 0; }
        }));
        ExtrasNav.expectMenuIn(17, 3, 3000);
        m = EmuHarness.mark();
        ExtrasNav.key(ExtrasNav.DOWN, ExtrasNav.UP);
        Thread.sleep(1000);
        assertEquals(ExtrasNav.indexOf(13), ExtrasNav.num("cursorPos"));
        assertFalse("nothing requested with sound off", EmuHarness.waitForOutput("m_pendingSnd", 10, m));

        // sound on again while paused: it asks for 14, then the level music again
        m = EmuHarness.mark();
        ExtrasNav.key(ExtrasNav.FIRE);
        assertTrue(EmuHarness.waitForOutput("m_pendingSnd:14", 3000, m));
        expectMidi(music);
        ExtrasNav.expectMenuIn(17, 3, 3000);

        // priority: with the music (priority 0) playing, the menu click 18 (priority 8) is dropped
        m = EmuHarness.mark();
        ExtrasNav.key(ExtrasNav.FIRE); // sound off again
        assertTrue(EmuHarness.waitForOutput("before stop", 3000, m));
        assertFalse("18 dropped below the playing music", EmuHarness.waitForOutput("m_pendingSnd", 10, m));
    }
}
