package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Only one instance is current at a time. suspendCount makes suspend/resume nest.
 */
public final class MediaPlayer implements PlayerListener {

    /**
     * Player that is to be started.
     */
    public volatile Player player;
    /**
     * MIME-type.
     */
    public String mimeType;
    /**
     * Source name.
     */
    public String source;
    /**
     * Current player.
     */
    public static MediaPlayer current;
    /**
     * Flag: do not play.
     */
    public static boolean disabled;
    /**
     * Number of repetitions for player that is to be started.
     */
    public int loops;
    /**
     * Nesting counter of suspensions.
     */
    private static int suspendCount;

    /**
     * Initialize.
     */
    private MediaPlayer() {
    }

    public static MediaPlayer open(String source) throws IOException {
        return create(source, null);
    }

    private static MediaPlayer create(String source, String type) throws IOException {
        MediaPlayer player = new MediaPlayer();
        player.mimeType = ((type == null) ? "audio/midi" : type);
        InputStream stream = null;

        try {
            try {
                player.source = source;
                player.player = Manager.createPlayer(stream = RecordStorage.openResource(source), player.mimeType);
            } catch (MediaException ex) {
                // Retries once with video/3gpp, or with audio/3gpp if the first try was
                // video/3gpp. The first stream is closed and the resource reopened for the retry.
                stream.close();
                player.mimeType = (player.mimeType.equals("video/3gpp") ? "audio/3gpp" : "video/3gpp");
                player.source = source;
                player.player = Manager.createPlayer(RecordStorage.openResource(source), player.mimeType);
            }

            // Any failure is swallowed, so the returned object may hold a null or unrealized
            // player.
            player.player.realize();
            player.player.addPlayerListener(player);
        } catch (Throwable ex) {
        }
        return player;
    }

    /**
     * Play track. Deactivate current if one exists.
     *
     * @param loopCount Number of repetitions (0 - infinitely).
     */
    public final void play(int loopCount) {
        try {
            if (!disabled) {
                if ((current != null) && (current.player != null)) {
                    // The previous track is stopped and deallocated first, even when it is this
                    // same instance.
                    if (current.player.getState() == Player.STARTED) {
                        current.player.stop();
                    }

                    current.player.deallocate();
                }

                if (player != null) {
                    if (player.getState() < Player.PREFETCHED) {
                        player.prefetch();
                    }

                    // 0 becomes -1, which Player treats as looping indefinitely.
                    player.setLoopCount((loopCount == 0) ? -1 : loopCount);
                    player.start();
                }
            }
        } catch (Throwable ex) {
        }

        // Set even when disabled or when starting failed, so resume() knows what to restart.
        current = this;
        loops = loopCount;
    }

    /**
     * Deactivate player. and reset current player.
     */
    public static void stopCurrent() {
        if (current != null) {
            try {
                if (current.player != null) {
                    if (current.player.getState() == Player.STARTED) {
                        current.player.stop();

                        // While suspended, the media time is not rewound.
                        if (suspendCount == 0) {
                            current.player.setMediaTime(0);
                        }
                    }

                    current.player.deallocate();
                }
            } catch (Throwable ex) {
                // Dropping the player makes later calls skip it.
                current.player = null;
            }
            current = null;
        }
    }

    /**
     * Suspend application (music will stops).
     */
    public static void suspend() {
        // Every suspend() must be paired with one resume().
        ++suspendCount;

        if (MediaPlayer.current != null) {
            MediaPlayer savePlayer = MediaPlayer.current;

            stopCurrent();

            // current is put back after stopCurrent cleared it, so resume() can restart it.
            MediaPlayer.current = savePlayer;
        }
    }

    /**
     * Restore application (music will continue playing).
     */
    public static void resume() {
        // Restarts only when the last suspension ends, and only for tracks that loop indefinitely
        // (loops == 0).
        if ((--suspendCount == 0) && !disabled && (current != null) && (current.loops == 0)) {
            current.play(0);
        }
    }

    /**
     * Registered as listener in create(), but events are ignored.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
    }
}
