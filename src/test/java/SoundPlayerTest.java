/*
 * Drives SoundPlayer through play, pause and resume with sounds 7, 11 and 12 loaded, and checks
 * which index it reports as current and what state its private Player is in. Any other index
 * counts as unloaded. Each winning request puts a new Player in the field, and a losing request
 * leaves the old one in place, so comparing the field's object before and after a call shows
 * whether the request took effect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;

import org.junit.Before;
import org.junit.Test;

/** SoundPlayer with the real Resources and MicroEmulator's silent audio/midi player. */
public class SoundPlayerTest {
    private SoundPlayer sound;

    @Before
    public void setUp() {
        this.sound = new SoundPlayer();
        this.sound.initialize(0);
        this.sound.loadSound(7);
        this.sound.loadSound(11);
        this.sound.loadSound(12);
    }

    /**
     * Reads the private player field by reflection, returning whatever it holds at the time of the
     * call, so a test must fetch it again after each request.
     */
    private Player player() throws Exception {
        Field f = SoundPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        return (Player) f.get(this.sound);
    }

    @Test
    public void requestIsTakenOrDroppedByPriorityWhileASoundPlays() {
        // Against sound 7 at priority 5, requests at priority 5 and 9 are dropped and one at 3 is
        // taken, so in these calls only a lower number outranks.
        this.sound.play(7, 1, 5);
        assertEquals(7, this.sound.getCurrentIndex());
        this.sound.play(11, 1, 5);
        this.sound.play(11, 1, 9);
        assertEquals(7, this.sound.getCurrentIndex());
        this.sound.play(12, 1, 3);
        assertEquals(12, this.sound.getCurrentIndex());
    }

    @Test
    public void loopCountZeroPlaysOnce() throws Exception {
        this.sound.play(7, 0, 5);
        Player p = this.player();
        assertEquals(Player.STARTED, p.getState());
        // the end of the track: a sound played once closes and no longer blocks others
        ((MetaEventListener) p).meta(new MetaMessage(47, new byte[0], 0));
        assertEquals(Player.CLOSED, p.getState());
        this.sound.play(11, 1, 9);
        assertEquals(11, this.sound.getCurrentIndex());
    }

    @Test
    public void soundNeverLoadedIsSkipped() throws Exception {
        this.sound.loadSound(5); // no file: stays unloaded
        this.sound.play(5, 1, 1);
        assertEquals(-1, this.sound.getCurrentIndex());
        this.sound.play(7, -1, 5);
        Player p = this.player();
        this.sound.play(21, 1, 1); // outranks 7 but was never loaded: 7 keeps playing
        assertEquals(7, this.sound.getCurrentIndex());
        assertSame(p, this.player());
        assertEquals(Player.STARTED, p.getState());
    }

    @Test
    public void pauseStopsAndResumeRestarts() throws Exception {
        this.sound.play(7, -1, 5);
        this.sound.pause();
        assertEquals(Player.PREFETCHED, this.player().getState());
        this.sound.resume();
        assertEquals(Player.STARTED, this.player().getState());
        this.sound.play(11, 1, 9);
        assertEquals(7, this.sound.getCurrentIndex());
        this.sound.pause();
        // Once paused, sound 7 no longer blocks the priority 9 request it dropped while playing.
        this.sound.play(11, 1, 9);
        assertEquals(11, this.sound.getCurrentIndex());
    }
}
