/*
 * Writes decoded PCM buffers into a WAV file through WavWriter, passing them through an
 * AudioProcessor first when one is set. The constructor derives bits per sample from the format
 * and opens the file at once, consume appends each buffer, and close or release closes the writer.
 * Pause, resume and the session id do nothing, as nothing is played.
 */
package audio.player;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import effects.AudioProcessor;
import recording.WavWriter;

@TargetApi(16)
public class FileDecoderConsumer implements SampleConsumer {
    private WavWriter writer;
    private String path;
    private MediaCodec codec;
    /**
     * Null means buffers are written unchanged.
     */
    private AudioProcessor processor;
    private int sampleRate, channelCount;
    private int encoding;
    private short bitsPerSample;

    public FileDecoderConsumer(MediaFormat format, String path) {
        this.path = path;
        this.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        this.channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // PCM encoding maps 8-bit to 8, 16-bit to 16 and float to 32 bits; an unknown or absent
        // encoding is treated as 16-bit.
        if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
            encoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING);
            switch (encoding) {
                case AudioFormat.ENCODING_PCM_8BIT:
                    bitsPerSample = 8;
                    break;
                case AudioFormat.ENCODING_PCM_16BIT:
                    bitsPerSample = 16;
                    break;
                case AudioFormat.ENCODING_PCM_FLOAT:
                    bitsPerSample = 32;
                    break;
                default:
                    bitsPerSample = 16;
            }
        } else {
            encoding = AudioFormat.ENCODING_PCM_16BIT;
            bitsPerSample = 16;
        }
        openWriter();
    }

    private void openWriter() {
        writer = new WavWriter(sampleRate, bitsPerSample, (short) channelCount);
        try {
            // An IOException from open is only logged, so the constructor does not throw it.
            writer.open(path, false);
        } catch (IOException ioe) {
            Log.e("FileDecoderConsumer", "Failed to open wav", ioe);
        }
    }

    @Override
    public void release() {
        // writer is cleared only after a successful close.
        if (writer != null) {
            try {
                writer.close();
                writer = null;
            } catch (IOException ignore) {
            }
        }
    }

    @Override
    public void setCodec(MediaCodec codec) {
        this.codec = codec;
    }

    @Override
    public void consume(ByteBuffer sample, MediaCodec.BufferInfo info) {
        AudioProcessor processor = this.processor;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop the buffer is bounded to the valid region first, so the short view
            // covers exactly info.size bytes.
            sample.position(info.offset);
            sample.limit(info.offset + info.size);
            ShortBuffer sb = sample.asShortBuffer();
            if (processor != null) {
                processor.processShorts(sb);
            }
            short[] shorts = new short[info.size / 2];
            sb.get(shorts);
            try {
                byte[] bytes = new byte[info.size];
                // The short view shares content but not position with sample, so this read still
                // starts at info.offset and picks up the processed samples.
                sample.get(bytes);
                writer.write(bytes, 0, info.size);
            } catch (IOException ioe) {
                Log.e("FileDecoderConsumer", "Failed to write sample", ioe);
            }
        } else {
            int size = info.size;
            byte[] buffer = new byte[size];
            // Copies info.size bytes from the buffer's current position, where getOutputBuffer
            // places the valid data on API 21 and later.
            sample.get(buffer);
            if (processor != null) {
                processor.processBytes(buffer);
            }

            try {
                writer.write(buffer, 0, size);
            } catch (IOException ioe) {
                Log.e("FileDecoderConsumer", "Failed to write sample", ioe);
            }
        }
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public void close() {
        try {
            writer.close();
        } catch (IOException ignore) {
        }
    }

    @Override
    public void setProcessor(AudioProcessor processor) {
        this.processor = processor;
    }
}
