/*
 * Declares the playback contract shared by the MediaPlayer-backed and MediaCodec-decoding players:
 * source, preparation, transport, position, gain and completion callbacks.
 */
package audio.player;

import android.media.MediaPlayer;

import java.io.IOException;

public interface AudioPlayer {
    void setDataSource2(String path) throws IOException;

    void reset();
    void release();

    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

    boolean isCustomDecoder();

    int getAudioSessionId();

    int getPosition();
    int getDuration();

    boolean isPlaying();
    void pause();
    void stop();
    void start();

    void seekTo(int positionMs);
    /**
     * The loudness boost in dB; 0 plays unchanged.
     */
    void setVolume(int gainDb);
    /**
     * CustomPlayer returns false when the source has no audio track.
     */
    boolean prepare() throws IOException;
}
