/*
 * Chooses a recording engine by file extension and sets it up from an AudioConfig. For "wav" it
 * hands the config's source, rate, channel layout and sample size to DefaultRecording. Every other
 * extension gets the inner EncodedRecording, which drives a MediaRecorder and keeps its own clock
 * so that the duration leaves out pauses. The engine comes back unstarted; callers call start
 * first, then pause, resume and stop.
 */
package v1;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import a2.DefaultRecording;

/**
 * Builds the recording engine for a file extension: WAV records plain PCM, the others go through
 * the platform encoder (MediaRecorder).
 */
public class RecordingBuilder {
    private final Context context;
    private final AudioConfig config;

    public RecordingBuilder(Context context, AudioConfig config) {
        this.context = context;
        this.config = config;
    }

    public Recording build(String extension) {
        if ("wav".equals(extension)) {
            // Any channel count other than 2 records mono, so 1 and also values such as 0 or 6
            // select CHANNEL_IN_MONO.
            int channelConfig = config.getChannels() == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            return new DefaultRecording(config.getAudioSource(), config.getSampleRate(), channelConfig,
                    config.getBitsPerSample(), config.getChannels());
        }
        return new EncodedRecording(extension);
    }

    private class EncodedRecording implements Recording {
        private final String extension;
        private MediaRecorder recorder;
        private String path;
        /**
         * empty starts true, so an engine that never completed a stop reports that no audio was
         * captured.
         */
        private boolean active, empty = true;
        private long startTime, pauseTime, pausedTotal, stopTime;

        EncodedRecording(String extension) {
            this.extension = extension;
        }

        @Override
        public void start(String path) throws IOException {
            this.path = path;
            // The Context constructor exists from API 31 (S); older devices use the no-argument
            // one.
            recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(context) : new MediaRecorder();
            try {
                recorder.setAudioSource(config.getAudioSource());
                // 3gp and amr ignore the config's channels, rate and bit rate. Any other
                // extension, not only aac, gets AAC with the config's values: an ADTS stream for
                // "aac" and MPEG-4 otherwise.
                if ("3gp".equals(extension) || "amr".equals(extension)) {
                    // AMR-NB encodes only 8 kHz mono
                    recorder.setOutputFormat("amr".equals(extension) ? MediaRecorder.OutputFormat.AMR_NB
                            : MediaRecorder.OutputFormat.THREE_GPP);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    recorder.setAudioChannels(1);
                    recorder.setAudioSamplingRate(8000);
                } else {
                    recorder.setOutputFormat("aac".equals(extension) ? MediaRecorder.OutputFormat.AAC_ADTS
                            : MediaRecorder.OutputFormat.MPEG_4);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    recorder.setAudioChannels(config.getChannels());
                    recorder.setAudioSamplingRate(config.getOutputSampleRate());
                    recorder.setAudioEncodingBitRate(config.getBitRate());
                }
                recorder.setOutputFile(path);
                recorder.prepare();
                recorder.start();
            } catch (RuntimeException e) {
                recorder.release();
                recorder = null;
                throw new IOException("Failed to start the encoder", e);
            }
            // Timing starts only after recorder.start succeeded, so a first start that fails
            // leaves startTime at 0 and getDuration returning 0.
            startTime = SystemClock.elapsedRealtime();
            pausedTotal = 0;
            stopTime = 0;
            active = true;
        }

        @Override
        public void pause() {
            if (!active) return;
            recorder.pause();
            pauseTime = SystemClock.elapsedRealtime();
            active = false;
        }

        @Override
        public void resume() {
            if (active || recorder == null) return;
            recorder.resume();
            // Adds this pause's length: paused at 10,000 ms and resumed at 13,000 ms adds 3,000 ms
            // to pausedTotal.
            pausedTotal += SystemClock.elapsedRealtime() - pauseTime;
            active = true;
        }

        @Override
        public void stop() {
            if (recorder == null) return;
            // While paused, the stop time is the pause time, so the paused tail is not counted.
            stopTime = active ? SystemClock.elapsedRealtime() : pauseTime;
            try {
                recorder.stop();
                // A zero-byte file after a normal stop also counts as empty.
                empty = new File(path).length() == 0;
            } catch (RuntimeException e) {
                // Thrown when nothing was captured
                Log.e("RecordingBuilder", "Empty recording", e);
                empty = true;
            }
            recorder.release();
            recorder = null;
            active = false;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public boolean isEmpty() {
            return empty;
        }

        @Override
        public long getDuration() {
            if (startTime == 0) return 0;
            // End is the stop time once stopped, the current clock while active and the pause time
            // while paused. Example: start at 1,000, pause from 4,000 to 6,000, stop at 9,000
            // gives 9,000 − 1,000 − 2,000 = 6,000 ms.
            long end = stopTime != 0 ? stopTime : (active ? SystemClock.elapsedRealtime() : pauseTime);
            return end - startTime - pausedTotal;
        }
    }
}
