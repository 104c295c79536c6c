/*
 * Receives decoded buffers from CustomPlayer's decoding loop, with hooks to apply an
 * AudioProcessor, pause output, report a session id and release resources.
 */
package audio.player;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

import effects.AudioProcessor;

public interface SampleConsumer {
    void setCodec(MediaCodec codec);

    void consume(ByteBuffer sample, MediaCodec.BufferInfo info);
    void close();

    void setProcessor(AudioProcessor processor);

    void pause();
    void resume();

    int getAudioSessionId();
    void release();
}
