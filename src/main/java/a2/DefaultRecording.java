/*
 * Captures raw PCM from AudioRecord and streams it into a WavWriter on a background thread until
 * stop is called. start builds and checks the recorder, opens the writer and launches the read
 * loop. pause and resume stop and restart capture while the loop idles. stop ends the loop, joins
 * the thread, then releases the recorder and closes the file. The volatile flags and bytesWritten
 * are shared between the caller's thread and the loop, and bytesWritten also drives isEmpty and
 * getDuration.
 */
package a2;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import java.io.IOException;

import recording.WavWriter;
import v1.Recording;

/**
 * Records plain PCM with AudioRecord into a WAV file, on its own thread.
 */
public class DefaultRecording implements Recording {
    private static final String TAG = "DefaultRecording";

    private final int audioSource;
    private final int sampleRate;
    private final int channelConfig;
    private final int bitsPerSample;
    private final int channels;

    private AudioRecord audioRecord;
    private WavWriter writer;
    private Thread thread;
    /**
     * The caller writes both flags and the loop reads them: running ends the loop, and paused
     * makes it sleep instead of reading.
     */
    private volatile boolean running, paused;
    /**
     * Only the loop adds to this, after each successful write; start resets it to 0.
     */
    private volatile long bytesWritten;

    /**
     * channelConfig is an AudioFormat.CHANNEL_IN_* mask matching channels.
     */
    public DefaultRecording(int audioSource, int sampleRate, int channelConfig, int bitsPerSample, int channels) {
        this.audioSource = audioSource;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.bitsPerSample = bitsPerSample;
        this.channels = channels;
    }

    @Override
    public void start(String path) throws IOException {
        // Any bitsPerSample other than 8 selects 16-bit PCM.
        int encoding = bitsPerSample == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding);
        if (bufferSize <= 0) {
            throw new IOException("Unsupported recording format");
        }
        // The recorder gets twice the minimum buffer while each read asks for one minimum-sized
        // chunk, so the loop can fall behind briefly without losing samples.
        AudioRecord record = new AudioRecord(audioSource, sampleRate, channelConfig, encoding, bufferSize * 2);
        // A recorder that fails to initialize is released before throwing. No other field has been
        // set yet, so the object stays unstarted.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IOException("AudioRecord not initialized");
        }
        writer = new WavWriter(sampleRate, (short) bitsPerSample, (short) channels);
        writer.open(path, false);
        audioRecord = record;
        bytesWritten = 0;
        paused = false;
        // running must be true before the thread starts, or the loop's first check would end it at
        // once.
        running = true;
        audioRecord.startRecording();
        final byte[] buffer = new byte[bufferSize];
        thread = new Thread(() -> {
            while (running) {
                // While paused the recorder is stopped, so the loop polls the flag every 50 ms
                // instead of reading.
                if (paused) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ignore) {
                    }
                    continue;
                }
                int read = audioRecord.read(buffer, 0, buffer.length);
                // paused is checked again because pause may arrive during the blocking read;
                // samples read at that moment are dropped.
                if (read > 0 && !paused) {
                    try {
                        writer.write(buffer, 0, read);
                        bytesWritten += read;
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to write samples", e);
                        // A write failure ends the loop, but stop is still needed to release the
                        // recorder and close the file.
                        running = false;
                    }
                }
            }
        }, TAG);
        thread.start();
    }

    @Override
    public void pause() {
        // Only a running, unpaused recording can be paused.
        if (!isActive()) return;
        paused = true;
        audioRecord.stop();
    }

    @Override
    public void resume() {
        if (!running || !paused) return;
        audioRecord.startRecording();
        paused = false;
    }

    @Override
    public void stop() {
        // audioRecord is cleared below, so this returns at once when start never succeeded or stop
        // has already run.
        if (audioRecord == null) return;
        running = false;
        try {
            // The loop must end before the recorder is released and the writer closed, since the
            // loop uses both.
            thread.join();
        } catch (InterruptedException ignore) {
        }
        // A paused recorder was already stopped by pause.
        if (!paused) {
            audioRecord.stop();
        }
        audioRecord.release();
        audioRecord = null;
        try {
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "Failed to close the file", e);
        }
    }

    @Override
    public boolean isActive() {
        return running && !paused;
    }

    @Override
    public boolean isEmpty() {
        return bytesWritten == 0;
    }

    @Override
    public long getDuration() {
        // Bytes per second is sampleRate × channels × bitsPerSample / 8. For example, 44100 Hz
        // mono 16-bit gives 88200 bytes/s, so 176400 bytes written give 2000 ms.
        return bytesWritten * 1000 / ((long) sampleRate * channels * bitsPerSample / 8);
    }
}
