package com.solsalia.audioservice;

import android.content.Context;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import com.solsalia.naudio.Conf;

import java.io.File;
import java.io.IOException;

import a2.DefaultRecording;

import v1.AudioConfig;
import v1.Recording;
import v1.RecordingBuilder;

import recorder.CallInfo;
import recorder.RecorderDelegate;
import recorder.RecordingInfo;
import recorder.RecordingSettings;
import recorder.RecordingTarget;

class Recorder {
    private static final String TAG = "RecorderServiceImpl";

    private static final int METHOD_DEFAULT = 0;
    private static final int METHOD_WITH_MUSIC = 1;
    private static final int METHOD_WITHOUT_MUSIC = 2;

    private Context context;

    private AudioInfoProvider audioInfoProvider;
    private Recording recorder;
    private int method;
    private int fileFormat;
    private int audioSource;
    private int sampleRate;
    private boolean forceVoiceCall;
    private String callParams;
    private boolean recording = false;
    private RecorderDelegate recordingListener;
    private RecordingInfo currentRecording;
    private Conf audioConf;

    public Recorder(Context context) {
        this.context = context;
    }

    private String getDefaultDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Recordings/Voice";
    }

    /**
     * setRecordingListener must be called first, because the settings are read through it. For a
     * method value other than 0, 1 or 2, the recorder keeps its previous value.
     */
    private void prepareRecorder() {
        loadCallSettings();
        if (method == METHOD_DEFAULT) {
            recorder = new DefaultRecording(audioSource, sampleRate, 16, 16, 1);
        } else if (method == METHOD_WITH_MUSIC) {
            // The two configs differ only in isVoiceCallEnabled. Both use 2 channels, 16 bits per
            // sample and 64000 bit/s, with the output rate equal to the input rate.
            AudioConfig config = new AudioConfig() {

                @Override
                public boolean isVoiceCallEnabled(String field) {
                    return true;
                }

                @Override
                public boolean isVariableBitRate() {
                    return false;
                }

                @Override
                public int getSampleRate() {
                    return sampleRate;
                }

                @Override
                public int getOutputSampleRate() {
                    return sampleRate;
                }

                @Override
                public int getFlags() {
                    return 0;
                }

                @Override
                public int getChannels() {
                    return 2;
                }

                @Override
                public int getBitsPerSample() {
                    return 16;
                }

                @Override
                public int getBitRate() {
                    return 64000;
                }

                @Override
                public int getAudioSource() {
                    return audioSource;
                }
            };
            // The extension comes from fileFormat, the same call startRecording uses to build the
            // file name.
            recorder = new RecordingBuilder(context, config).build(
                    MediaService.fileExtension(fileFormat));
        } else if (method == METHOD_WITHOUT_MUSIC) {
            AudioConfig config = new AudioConfig() {

                @Override
                public boolean isVoiceCallEnabled(String field) {
                    return false;
                }

                @Override
                public boolean isVariableBitRate() {
                    return false;
                }

                @Override
                public int getSampleRate() {
                    return sampleRate;
                }

                @Override
                public int getOutputSampleRate() {
                    return sampleRate;
                }

                @Override
                public int getFlags() {
                    return 0;
                }

                @Override
                public int getChannels() {
                    return 2;
                }

                @Override
                public int getBitsPerSample() {
                    return 16;
                }

                @Override
                public int getBitRate() {
                    return 64000;
                }

                @Override
                public int getAudioSource() {
                    return audioSource;
                }
            };
            recorder = new RecordingBuilder(context, config).build(
                    MediaService.fileExtension(fileFormat));

        }

    }

    /**
     * Settings are re-read on every start, so changes apply to the next recording only.
     */
    private void loadCallSettings() {
        RecordingSettings callSettings = recordingListener.getCallSettings();
        method = callSettings.getMethod();
        audioSource = callSettings.getAudioSource();
        fileFormat = callSettings.getFileFormat();
        sampleRate = callSettings.getSampleRate();
        forceVoiceCall = callSettings.isForceVoiceCall();
        callParams = callSettings.getParams();
        Log.d(TAG, String.format("AudioConf - AudioSource: %d, SampleRate: %d, force voice call: %s",
                audioSource, sampleRate, new Boolean(forceVoiceCall)));
    }

    /**
     * The returned policy writes to Recordings/Calls under external storage, and its getCallInfo
     * always returns null.
     */
    RecordingTarget createCallInfo(final String name, final CallInfo callInfo) {
        return new RecordingTarget() {
            @Override
            public String getFileName() {
                return name;
            }

            @Override
            public String getDirectory() {
                return Environment.getExternalStorageDirectory()
                        + "/Recordings/Calls";
            }

            @Override
            public CallInfo getCallInfo() {
                return null;
            }
        };
    }

    public long getDuration() {
        return recorder.getDuration();
    }

    public void handleMessage(Message msg) {
        int message = msg.what;
    }

    /**
     * When no Conf is available, the forced voice call steps in startRecording and stopRecording
     * are skipped.
     */
    public void setRecordingListener(RecorderDelegate recordingListener) {
        audioConf = Conf.getInstance();
        if (audioConf == null) {
            Log.d(TAG, "AudioConf: not available!!!");
        }
        this.recordingListener = recordingListener;
    }

    // Returns true if recording is active
    boolean isRecordingActive() {
        // False while paused, because the recorder itself is then inactive even though the
        // recording flag stays set.
        return recording && recorder != null && recorder.isActive();
    }

    // Returns true if the service is recording - including while paused
    public boolean isRecording() {
        return recording;
    }

    // Resume current recording - logs an illegal state if it is not paused
    public void resumeRecording() {
        // Acts only when the recording flag is set but the recorder is inactive, which is the
        // paused state.
        if (!isRecordingActive() && isRecording()) {
            if (recorder != null) {
                recorder.resume();
            }
        } else {
            Log.d(TAG, "Illegal state");
        }
    }

    // Pause current recording - shouldn't fail if it is not recording
    public void pauseRecording() {
        if (!isRecordingActive()) {
            return;
        } else {
            if (recorder != null) {
                recorder.pause();
            }
        }
    }

    public void setAudioInfoProvider(AudioInfoProvider audioInfoProvider) {
        this.audioInfoProvider = audioInfoProvider;
    }

    // Request an audio recorder a specified call
    public void startRecording(final RecordingTarget callInfo) {
        Log.d(TAG, "AudioConf - Start recording");
        // A second start is ignored while the flag is set, and that includes while paused.
        if (isRecording()) {
            Log.d(TAG, "Already recording");
            return;
        }

        prepareRecorder();

        if (forceVoiceCall && audioConf != null) {
            callInfo.getCallInfo();
        }

        try {
            String directory = callInfo.getDirectory();
            // A null directory from the policy falls back to Recordings/Voice.
            if (directory == null) {
                directory = getDefaultDirectory();
            }

            File dirPath = new File(directory);
            if (!dirPath.exists()) {
                dirPath.mkdirs();
            }
            // For example, directory "D" and file name "N" give "D/N.<extension for fileFormat>".
            final String filePath = String.format("%s/%s.%s", directory,
                    callInfo.getFileName(), MediaService.fileExtension(fileFormat));
            currentRecording = new RecordingInfo() {

                @Override
                public String getFilePath() {
                    return filePath;
                }
            };
            recorder.start(filePath);
        } catch (IOException e) {
            Log.e(TAG, "AudioConf - Failed to start recording", e);
            return;
        }

        if (forceVoiceCall && audioConf != null) {
            callInfo.getCallInfo();
        }

        recording = true;
    }

    /**
     * Requires a prior startRecording, since recorder is used without a null check. The listener
     * is told about the new recording even when it is empty.
     */
    public void stopRecording() {
        Log.d(TAG, "AudioConf - Stop recording");
        recorder.stop();
        // Uses the same condition as startRecording, so phase2 runs only when the start did the
        // forced voice call steps.
        if (forceVoiceCall && audioConf != null) {
            audioConf.phase2();
        }
        recording = false;
        if (recordingListener != null) {
            recordingListener.onNewRecording(currentRecording);
        }
        if (recorder.isEmpty()) {
            Log.i(TAG, "Zero recording!!!!!!");
        }

    }

    /**
     * Requires setAudioInfoProvider to have been called first.
     */
    public void publishAudioInfo() {
        audioInfoProvider.getAudioInfo();
    }

}
