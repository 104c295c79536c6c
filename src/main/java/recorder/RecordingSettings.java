package recorder;

/**
 * Settings the recorder reads at each start. The method picks the engine: 0 plain PCM (WAV),
 * 1 and 2 the platform encoder.
 */
public interface RecordingSettings {
    int getMethod();

    /**
     * A MediaRecorder.AudioSource value.
     */
    int getAudioSource();

    /**
     * See MediaService.fileExtension.
     */
    int getFileFormat();

    int getSampleRate();

    boolean isForceVoiceCall();

    String getParams();
}
