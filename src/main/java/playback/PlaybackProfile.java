package playback;

/**
 * How the player service runs: in the foreground with a notification, and whether stopping keeps
 * the notification.
 */
public final class PlaybackProfile {
    private final boolean foregroundEnabled;
    private final boolean autoPlay;

    public PlaybackProfile(boolean foregroundEnabled, boolean autoPlay) {
        this.foregroundEnabled = foregroundEnabled;
        this.autoPlay = autoPlay;
    }

    public boolean isForegroundEnabled() {
        return foregroundEnabled;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }
}
