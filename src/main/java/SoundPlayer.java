/*
 * Stores up to 46 sound slots, each holding raw bytes and a MIME type fetched from Resources, and
 * plays one of them at a time through a single MIDP Player. initialize must run first, because it
 * allocates the per-slot arrays. loadSound then fills a slot once. play creates a new Player from
 * a slot's bytes only when the index differs from the open one, and reuses the open Player
 * otherwise. reset closes the Player, while clearAll empties every slot and leaves any open Player
 * in place.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {


    /* ═══════════════════════════════════════
     *  Instance state
     * ═══════════════════════════════════════ */
    private Player[] players = null;
    private byte[][] data = null;
    private String[] mimeTypes = null;
    private short[] volumes = null;
    /**
     * A slot is marked loaded on its first loadSound call even when it is disabled, so a disabled
     * slot counts as loaded but keeps null data.
     */
    private boolean[] loaded = null;
    private boolean[] disabled = null;
    private int count;
    private boolean initialized = false;
    /**
     * Index of the slot whose Player is open, or -1 when none.
     */
    private int currentIndex = -1;
    /**
     * The single shared Player; it is null after releasePlayer.
     */
    private Player player;
    private boolean enabled = true;
    private int lastPriority = -1;       // priority of the last accepted play request; lower values preempt
    private int pendingIndex = -1;    // pending playback index
    private int pendingLoops = 0;     // pending loop count
    private boolean paused = false;
    private long lastUpdate = 0;
    private long elapsed = 0;


    /**
     * The initialized guard makes repeated calls keep already loaded slots; the argument is
     * ignored.
     */
    public final void initialize(int unused) {
        if (!this.initialized) {
            this.count = 46;
            this.loaded = new boolean[this.count];
            this.disabled = new boolean[this.count];
            this.volumes = new short[this.count];
            for (int i = 0; i < this.count; i++) {
                this.loaded[i] = false;
                this.disabled[i] = false;
                this.volumes[i] = 0;
            }
            this.data = new byte[this.count][];
            this.mimeTypes = new String[this.count];
            this.initialized = true;
        }
    }

    public final int getCurrentIndex() {
        return this.currentIndex;
    }

    /**
     * A request is accepted when nothing is playing or its priority is lower than the last accepted
     * one; otherwise it is dropped, not queued. lastPriority is never reset here, so once set it keeps
     * outranking equal or higher values while a sound plays.
     */
    public final void play(int idx, int loops, int priority) {


        // For example, while a priority-3 sound plays, a request with priority 2 is accepted, and
        // one with 3 or 5 is dropped.
        if (!this.isCurrentPlaying() || priority < this.lastPriority) {
            this.lastPriority = priority;
            this.pendingIndex = idx;
            this.pendingLoops = loops;
            if (this.pendingIndex >= 0) {
                int index = this.pendingIndex;
                int loopCount =this.pendingLoops;
                if (index >= 0 && index < this.count && this.loaded[index] && this.enabled) {
                    // When the same slot is requested and its Player is no longer started, the
                    // existing Player is restarted instead of being recreated.
                    if (index != this.currentIndex) {
                        this.openPlayer(index);
                    } else if (this.isCurrentPlaying()) {
                        this.pendingIndex = -1;
                        return;
                    }
                    // MIDP rejects a loop count of 0, so 0 becomes one playthrough; -1 still means
                    // loop forever.
                    if (loopCount == 0) {
                        loopCount = 1;
                    }
                    // If openPlayer failed and left player null, the resulting exception also
                    // lands in this catch.
                    try {
                        this.player.setLoopCount(loopCount);
                        this.player.start();
                    } catch (Exception e) {
                        this.releasePlayer();
                    }
                }
                this.pendingIndex = -1;

            }
        }
    }

    private boolean isCurrentPlaying() {
        // Only the STARTED state counts, so a stopped or finished Player lets any priority
        // through.
        return this.currentIndex >= 0 && this.currentIndex < this.count && this.loaded[this.currentIndex] && this.player != null && this.player.getState() == Player.STARTED;
    }

    private void releasePlayer() {
        if (this.player != null) {
            // Only a started Player needs stopping before it is deallocated and closed.
            if (this.player.getState() == Player.STARTED) {
                try {
                    this.player.stop();
                } catch (Exception ignored) {
                }
            }
            this.player.deallocate();
            this.player.close();
            this.player = null;
        }
    }

    public final void reset() {
        this.releasePlayer();
        this.clearState();
    }

    private void clearState() {
        this.pendingIndex = -1;
        this.currentIndex = -1;
    }

    public final void pause() {
        if (this.enabled) {
            if (!this.isCurrentPlaying()) {
                return;
            }
            if (this.player != null) {
                try {
                    this.player.stop();
                    return;
                } catch (Exception e) {
                    this.player = null;
                    return;
                }
            }
        }
    }

    public final void resume() {
        if (this.enabled) {
            if (this.player == null) {
                return;
            }
            try {
                // In MIDP, start after stop continues from the media time where playback stopped.
                this.player.start();
            } catch (Exception ignored) {

            }
        }
    }

    private void openPlayer(int index) {
        // Releasing first means at most one Player exists at a time.
        this.releasePlayer();
        if (!this.disabled[index]) {
            try {
                // currentIndex changes only when creation succeeds; on failure it keeps its old
                // value while player stays null.
                this.player = Manager.createPlayer(new ByteArrayInputStream(this.data[index]), mimeTypes[index]);
                this.currentIndex = index;
            } catch (Exception ignored) {
            }
        }
    }

    public final void loadSound(int index) {
        if (index >= 0 && index < this.count) {
            String mime;
            byte[] bytes = Resources.getSoundData(index);
            mime = Resources.getString(Resources.soundContentTypeId);
            if (bytes != null && bytes.length != 0) {
                if (index < 0 || index >= this.count) {
                    return;
                }
                // Only the first load of a slot stores data; later calls are ignored until
                // clearAll resets the flag.
                if (!this.loaded[index]) {
                    this.loaded[index] = true;
                    try {
                        if (!this.disabled[index]) {
                            this.data[index] = bytes;
                            this.mimeTypes[index] = mime;
                        }
                    } catch (Exception ignored) {

                    }
                }
            }
        }
    }

    public final void clearAll() {
        for (int i = 0; i < this.count; i++) {
            this.data[i] = null;
            this.mimeTypes[i] = null;
            this.loaded[i] = false;
            this.disabled[i] = false;
        }
        // Pending and current indices are cleared, but the Player itself is not released here.
        this.clearState();
    }

    /**
     * Does nothing; all playback work happens synchronously in play.
     */
    public final void run() {
    }
}
