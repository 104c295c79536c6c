package playback;

/**
 * Receives the player service's state (0 stopped, 1 playing, 2 paused) and progress.
 */
public interface PlaybackListener {
    void onPlayerStateChanged(int state);

    void onPlaybackInfo(PlaybackInfo info);

    /**
     * Progress is sent only while this is true.
     */
    boolean isAttached();
}
