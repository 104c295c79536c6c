/*
 * Decodes the first audio track of a file with MediaExtractor and MediaCodec on a background
 * thread, passing each decoded buffer to a SampleConsumer: an AudioTrack, or a WAV writer when
 * outputPath is set. Calls go setDataSource2, then prepare, which starts the decoder, then start,
 * which launches run. run builds the consumer, feeds and drains the decoder until end of stream,
 * endPositionMs or stop, then closes the consumer and fires the completion listener. Extractor
 * reads and seeks lock on this.
 */
package audio.player;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import effects.AudioProcessor;
import effects.VolumeProcessor;

@TargetApi(16)
class CustomPlayer implements AudioPlayer, Runnable {
    private MediaExtractor extractor;
    private MediaFormat format;
    private MediaCodec decoder;

    /**
     * Used only below Lollipop, where fetchBuffers fills them.
     */
    private ByteBuffer[] inputBuffers, outputBuffers;
    private SampleConsumer consumer;
    private String outputPath;
    private Thread thread;
    /**
     * Written by caller threads and polled by run's loop: clearing running ends the loop, and
     * paused makes it sleep.
     */
    private boolean running, paused;

    /**
     * Microseconds; volatile so getPosition on other threads sees the decoding thread's writes.
     */
    private volatile long position;
    /**
     * Stays set after run ends, so the next run flushes the decoder first.
     */
    private boolean outputDone;
    private final long timeoutUs = 120000;
    private int streamType = AudioManager.STREAM_MUSIC;
    private int duration = -1;

    /**
     * Indicates the position to begin decoding,
     * or -1 to begin where MediaExtractor defines
     */
    private long startPositionMs = -1;
    /**
     * Indicates the position to stop decoding,
     * or -1 for end of stream
     */
    private long endPositionMs = -1;

    private MediaPlayer.OnCompletionListener completionListener;
    private VolumeProcessor volume;

    /**
     * Prepares a throwaway MediaPlayer only to read the duration in milliseconds, so getDuration
     * works before prepare.
     */
    private void prepareDuration() throws IOException {
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(dataSource);
        mp.prepare();
        duration = mp.getDuration();
        mp.release();
    }

    private String dataSource;

    /**
     * Below Lollipop this needs fetchBuffers to have run after decoder.start, as prepare does.
     */
    private ByteBuffer getInputBuffer(MediaCodec codec, int index) {
        ByteBuffer byteBuffer;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            byteBuffer = inputBuffers[index];
        } else {
            byteBuffer = codec.getInputBuffer(index);
        }
        return byteBuffer;
    }

    private ByteBuffer getOutputBuffer(MediaCodec codec, int index) {
        ByteBuffer byteBuffer;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            byteBuffer = outputBuffers[index];
        } else {
            byteBuffer = codec.getOutputBuffer(index);
        }
        return byteBuffer;
    }

    private void fetchBuffers() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            inputBuffers = decoder.getInputBuffers();
            outputBuffers = decoder.getOutputBuffers();
        }
    }

    @Override
    public void release() {
        // For an AudioTrackSink, consumer.release also stops and releases the decoder, since run
        // hands the sink the codec.
        if (extractor != null) extractor.release();
        if (consumer != null) consumer.release();
        extractor = null;
        consumer = null;
    }

    @Override
    public void setVolume(int gainDb) {
        // Zero or a negative gain removes the processor, so samples pass through unchanged.
        if (gainDb < 1) {
            volume = null;
        } else {
            if (volume == null) {
                volume = new VolumeProcessor(gainDb, 16);
            } else {
                volume.setVolume(gainDb);
            }
        }

        // Applies the change to a live consumer; otherwise run attaches volume when it builds one.
        if (consumer != null) {
            consumer.setProcessor(volume);
        }
    }

    @Override
    public void setDataSource2(String path) throws IOException {
        dataSource = path;
        prepareDuration();
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        synchronized (this) {
            completionListener = listener;
        }
    }

    public void drainOutputBuffer() {
        // Waits up to timeoutUs (120 ms) for one decoded buffer, hands it to the consumer, then
        // returns it to the codec unrendered since no surface is configured.
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int index = decoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
        if (index >= 0) {
            ByteBuffer dst = getOutputBuffer(decoder, index);
            consumer.consume(dst, bufferInfo);
            decoder.releaseOutputBuffer(index, false);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                outputDone = true;
            }
        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // Media format changed, a new one is available through the
            // getOutputFormat() method
            MediaFormat format = decoder.getOutputFormat();
            // Only logged; consumers keep the rate and channels of the track format from prepare.
            Log.i("CustomPlayer", "Media format is "+format.toString());
        } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // Other negative codes, such as a timeout, do nothing.
            outputBuffers = decoder.getOutputBuffers();
        }
    }

    /**
     * MediaExtractor.seekTo takes microseconds, so the milliseconds are multiplied by 1000. It
     * snaps to the closest sync sample, so position may land away from the request.
     */
    public void seekToMs(long posMs) {
        if (extractor == null) throw new IllegalStateException("Media Extractor is null");
        // Shares the lock with run's read block, so a seek never falls between readSampleData and
        // advance.
        synchronized (this) {
            extractor.seekTo(posMs * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            position = extractor.getSampleTime();
        }
    }

    @Override
    public void pause() {
        if (consumer == null) throw new IllegalStateException("Uninitialized");
        paused = true;
        consumer.pause();
    }

    @Override
    public boolean prepare() throws IOException {
        extractor = new MediaExtractor();
        extractor.setDataSource(dataSource);
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            // The first track whose MIME type starts with "audio" is used; with none, false is
            // returned and no decoder is created.
            if (mime.startsWith("audio")) {
                extractor.selectTrack(i);
                this.format = format;
                decoder = MediaCodec.createDecoderByType(mime);
                decoder.configure(format, null, null, 0);
                decoder.start();
                fetchBuffers();
                return true;
            }
        }
        return false;
    }

    @Override
    public void run() {
        // Only end of input or reaching endPositionMs set eos, so stop ends without a completion
        // callback.
        boolean eos = false;
        boolean inputDone = false;
        if (outputDone) {
            // A decoder that reached end of stream accepts no more input until flushed.
            decoder.flush();
            outputDone = false;
        }
        if (startPositionMs > -1) {
            seekToMs(startPositionMs);
        }

        // Clearing the old sink's codec first makes release stop only its AudioTrack, keeping the
        // decoder this run reuses.
        if (consumer instanceof AudioTrackSink) {
            consumer.setCodec(null);
            consumer.release();
        }
        if (outputPath != null) {
            consumer = new FileDecoderConsumer(format, outputPath);
        } else {
            consumer = new AudioTrackSink(format);
        }

        consumer.setProcessor(volume);
        consumer.setCodec(decoder);

        running = true;
        paused = false;

        // input loop
        while (running) {
            // Polls every 100 ms without touching the codec, so stop still ends the loop.
            if (paused) {
                // Sleep for a bit and try again
                try {
                    Thread.sleep(100);
                } catch (Throwable ignore) {
                }
                continue;
            }

            // Without an input slot within the timeout, nothing is read or drained in this pass.
            int index = decoder.dequeueInputBuffer(timeoutUs);
            ByteBuffer src;
            if (index >= 0) {
                src = getInputBuffer(decoder, index);
                synchronized (this) {
                    int size = extractor.readSampleData(src, 0);
                    // readSampleData returns -1 past the last sample: an empty end-of-stream
                    // buffer is queued and input stops.
                    if (size > -1) {
                        extractor.getSampleTrackIndex();
                        position = extractor.getSampleTime();
                        decoder.queueInputBuffer(index, 0, size, position, 0);
                        extractor.advance();
                    } else {
                        decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                        running = false;
                        eos = true;
                    }
                }
                drainOutputBuffer();
            }

            // endPositionMs is compared in microseconds: with 5000, decoding stops once position
            // reaches 5,000,000, and inputDone stays false, skipping the tail drain.
            if (endPositionMs > -1 && position >= endPositionMs * 1000) {
                running = false;
                eos = true;
            }
        }
        // Drains until the decoder emits its own end-of-stream buffer, so the last decoded audio
        // reaches the consumer.
        while (inputDone && !outputDone) {
            drainOutputBuffer();
        }
        consumer.close();
        // Read once so a concurrent setter cannot change it between check and call; null is passed
        // since no MediaPlayer exists.
        MediaPlayer.OnCompletionListener listener = completionListener;
        if (eos && listener != null) {
            listener.onCompletion(null);
        }
    }

    @Override
    public void start() {
        // A live thread is only resumed if paused; otherwise a new thread runs run, which rebuilds
        // the consumer.
        if (thread != null && thread.isAlive()) {
            if (paused) {
                paused = false;
                consumer.resume();
            }
        } else {
            thread = new Thread(this);
            thread.start();
        }
    }

    @Override
    public void stop() {
        // Clearing running ends run's loop; join then waits for it to finish.
        running = false;
        Thread t = thread;
        Thread current = Thread.currentThread();
        if (t != null) {
            // Joining from the decoding thread itself, such as in the completion listener, would
            // wait forever.
            if (t.equals(current)) {
                throw new IllegalThreadStateException("Cannot be called from the same thread");
            } else if (thread.isAlive()) {
                try {
                    t.join();
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    @Override
    public int getAudioSessionId() {
        return consumer.getAudioSessionId();
    }

    @Override
    public boolean isCustomDecoder() {
        return true;
    }

    @Override
    public int getPosition() {
        // Truncating: 2,345,678 µs becomes 2345 ms.
        return (int) (position / 1000);
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public void seekTo(int posMs) {
        seekToMs(posMs);
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean isPlaying() {
        return running && !paused;
    }

    /**
     * Plays decoded 16-bit PCM through a streaming AudioTrack and, via setCodec, owns the decoder
     * it stops and releases in release.
     */
    private class AudioTrackSink implements SampleConsumer {
        private AudioProcessor processor;
        private MediaCodec codec;

        private AudioTrack track;
        private int sampleRate;
        private int channelCount;

        public AudioTrackSink(MediaFormat format) {
            this.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            this.channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            initTrack();
        }

        private void initTrack() {
            // Exactly two channels map to stereo; any other count plays as mono.
            int channelConfig = channelCount == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
            // Minimum buffer for 16-bit PCM at this rate; play starts at once so writes are heard
            // as they arrive.
            this.track = new AudioTrack(streamType, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT,
                    AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT),
                    AudioTrack.MODE_STREAM);
            track.play();
        }

        @Override
        public void release() {
            if (codec != null) {
                codec.stop();
                codec.release();
                codec = null;
            }
            if (track != null) {
                track.stop();
                track.release();
                track = null;
            }
        }

        @Override
        public void consume(ByteBuffer src, MediaCodec.BufferInfo info) {
            AudioProcessor processor = this.processor;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // The processor edits the short view in place, then info.size / 2 shorts are
                // written: 4096 bytes become 2048 samples.
                ShortBuffer sb = src.asShortBuffer();
                if (processor != null) {
                    processor.processShorts(sb);
                }
                short[] shorts = new short[info.size / 2];
                sb.get(shorts);
                track.write(shorts, 0, shorts.length);
            } else {
                // A processor needs the bytes copied to an array; otherwise the buffer is written
                // directly, the final 0 being AudioTrack.WRITE_BLOCKING.
                if (processor != null) {
                    byte[] buffer = new byte[info.size];
                    src.get(buffer);
                    processor.processBytes(buffer);
                    track.write(buffer, 0, info.size);
                } else {
                    track.write(src, info.size, 0);
                }
            }
        }

        @Override
        public void pause() {
            if (track != null) {
                track.pause();
            }
        }

        @Override
        public void resume() {
            if (track != null) {
                track.play();
            }
        }

        @Override
        public int getAudioSessionId() {
            AudioTrack track = this.track;
            return track != null ? track.getAudioSessionId() : 0;
        }

        @Override
        public void setCodec(MediaCodec codec) {
            this.codec = codec;
        }

        @Override
        public void close() {

        }

        @Override
        public void setProcessor(AudioProcessor processor) {
            this.processor = processor;
        }
    }

}
