/*
 * Records one call and registers it in the database. The constructor fixes the output path from
 * the current file-type setting and the direction. start creates the folder, records through
 * DefaultRecording for WAV or MediaRecorder for the other types, stores the audio source used and
 * inserts the row. stop ends whichever recorder is active. setZeroRecording must be called before
 * start for amplitude polling to begin; soundDetected, fed by that polling and by stop, then
 * decides isZeroRecording.
 */
package app.calls.support;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.ServiceUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

import a2.DefaultRecording;
import v1.Recording;

/**
 * Records one call with MediaRecorder (WAV as plain PCM), with the audio source and file type of
 * the settings, and adds the recording's row. With the zero-recording check on, the amplitude is
 * sampled while recording; isZeroRecording then tells whether only silence was captured.
 */
public class AudioRecorder {
    /**
     * Interval, in milliseconds, between amplitude polls.
     */
    private static final int AMPLITUDE_CHECK_MS = 1000;

    private final Context context;
    private final CallDatabase callDatabase;
    private final String phoneNumber;
    private final String path;
    /**
     * A successful start sets exactly one of recorder (compressed types) and pcmRecording (WAV).
     */
    private MediaRecorder recorder;
    /**
     * Kept open for the whole recording because MediaRecorder writes through its file descriptor.
     * stop closes it, and so does a failed setup.
     */
    private RandomAccessFile output;
    private Recording pcmRecording;
    private boolean zeroRecording = false;
    private boolean soundDetected = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable amplitudeCheck = new Runnable() {
        @Override
        public void run() {
            // Polling stops by itself once a non-zero amplitude is seen or the recorder is gone.
            // getMaxAmplitude reports the peak since its previous call, so each tick covers the
            // last second.
            if (recorder != null && !soundDetected) {
                soundDetected = recorder.getMaxAmplitude() > 0;
                handler.postDelayed(this, AMPLITUDE_CHECK_MS);
            }
        }
    };

    public AudioRecorder(Context context, CallDatabase callDatabase, String phoneNumber, int direction) {
        this.context = context;
        this.callDatabase = callDatabase;
        // A null number becomes "" so that neither the path nor the database row carries null.
        this.phoneNumber = phoneNumber == null ? "" : phoneNumber;
        this.path = getRecordingFilePath(context, this.phoneNumber, direction);
    }

    /**
     * The file_type setting: 0 3GP, 1 AMR, 2 WAV, 3 AAC, 4 MP4.
     */
    private static String getExtension(int fileType) {
        switch (fileType) {
            case 0:
                return "3gp";
            case 1:
                return "amr";
            case 2:
                return "wav";
            case 3:
                return "aac";
            default:
                return "m4a";
        }
    }

    /**
     * Direction 0 incoming, 1 outgoing, 2 a voice recording (in the voice folder).
     */
    public static String getRecordingFilePath(Context context, String phoneNumber, int direction) {
        // For example, file type 2 with direction 2 gives a .wav path in the voice folder.
        String extension = getExtension(ServiceUtil.getFileType(context));
        return RecordingPathBuilder.buildFilePath(context, phoneNumber, direction, extension, new Date(), false, direction == 2);
    }

    public void setZeroRecording(boolean zeroRecording) {
        this.zeroRecording = zeroRecording;
    }

    public boolean isZeroRecording() {
        // True only when the check was requested and no sound was seen; on the WAV path, any
        // written byte counts as sound.
        return zeroRecording && !soundDetected;
    }

    /**
     * Starts recording and inserts the row, whose id is returned. A recorder that fails to start
     * throws IOException with the platform's message (for example "start failed.").
     */
    public int start(int callDirection) throws IOException {
        File directory = new File(path).getParentFile();
        // mkdirs is tried only when the folder is missing. An existing folder, or a path with no
        // parent, passes straight on.
        if (directory != null && !directory.exists() && !directory.mkdirs()) {
            throw new IOException("Path to file could not be created.");
        }
        int audioSource = ServiceUtil.getAudioSourceValue(context);
        int fileType = ServiceUtil.getFileType(context);
        if (fileType == 2) {
            // WAV bypasses MediaRecorder and records 44.1 kHz mono 16-bit PCM through
            // DefaultRecording, whose failures already arrive as IOException.
            pcmRecording = new DefaultRecording(audioSource, 44100, AudioFormat.CHANNEL_IN_MONO, 16, 1);
            pcmRecording.start(path);
        } else {
            // From API 31 the constructor takes a Context; older releases only have the
            // no-argument one.
            recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(context) : new MediaRecorder();
            try {
                recorder.setAudioSource(audioSource);
                // MediaRecorder needs source, then output format, then encoder, then output file,
                // then prepare before start; any other order throws IllegalStateException.
                switch (fileType) {
                    // Types 0 and 1 both encode AMR-NB, in 3GP or raw AMR. Type 3 is AAC in ADTS.
                    // Anything else, 4 included, is AAC in MPEG-4.
                    case 0:
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                        break;
                    case 1:
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                        break;
                    case 3:
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        break;
                    default:
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        break;
                }
                // The recording's file is made here, so it is there whatever the recorder writes
                output = new RandomAccessFile(path, "rw");
                recorder.setOutputFile(output.getFD());
                recorder.prepare();
                recorder.start();
            } catch (RuntimeException e) {
                recorder.release();
                recorder = null;
                if (output != null) output.close();
                throw new IOException(String.valueOf(e.getMessage()), e);
            }
            if (zeroRecording) {
                // Polling starts one second after recording begins, and only on this path; the WAV
                // path judges sound at stop from the bytes written.
                handler.postDelayed(amplitudeCheck, AMPLITUDE_CHECK_MS);
            }
        }
        // The source is saved as last-audio-source only after recording has actually started.
        ServiceUtil.putIntPref(context, "last-audio-source", audioSource);
        int recordingMode = ServiceUtil.getIntPref(context, "recording_mode", 1);
        // The row's date is taken after the recorder has started. recording_mode falls back to 1
        // when it is unset, and the returned id is the one insertRecordingRow gives.
        return callDatabase.insertRecordingRow("", path, phoneNumber, new Date().getTime(), callDirection, "", 0, recordingMode, 2, null);
    }

    /**
     * Stopping twice does nothing. A recorder that captured nothing throws IOException.
     */
    public void stop() throws IOException {
        // The pending poll is removed first so it cannot touch a recorder that is being released.
        handler.removeCallbacks(amplitudeCheck);
        if (pcmRecording != null) {
            pcmRecording.stop();
            // For WAV, any byte written counts as sound.
            soundDetected = !pcmRecording.isEmpty();
            pcmRecording = null;
        }
        if (recorder != null) {
            try {
                // This final read covers the time since the last poll, so sound that arrived after
                // the last tick still counts.
                soundDetected |= recorder.getMaxAmplitude() > 0;
                recorder.stop();
            } catch (RuntimeException e) {
                throw new IOException(String.valueOf(e.getMessage()), e);
            } finally {
                recorder.release();
                recorder = null;
                output.close();
            }
        }
    }
}
