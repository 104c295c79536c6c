package playback;

/**
 * Progress of the current item, in milliseconds.
 */
public final class PlaybackInfo {
    private final int duration;
    private final int position;

    public PlaybackInfo(int duration, int position) {
        this.duration = duration;
        this.position = position;
    }

    public int getDuration() {
        return duration;
    }

    public int getPosition() {
        return position;
    }
}
