package playback;

/**
 * The player service's controls as a bound client sees them. The "position" carries the loudness
 * level the service applies to its player.
 */
public interface PlaybackController {
    String getFilePath();

    void setProfile(PlaybackProfile profile);

    /**
     * True plays through the simple (MediaPlayer) player.
     */
    void setBoostEnabled(boolean enabled);

    /**
     * Plays the item, or pauses it when it is playing.
     */
    void setPlayItem(PlayItem item);

    void play(PlayItem item);

    void setPosition(int position);

    int getPosition();

    void pause();

    void resume();

    void stop();

    void seekTo(int positionMs);

    boolean isPlaying();
}
