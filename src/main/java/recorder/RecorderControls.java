package recorder;

/**
 * The voice recorder service's controls as a bound client sees them.
 */
public interface RecorderControls {
    void start(RecordingTarget target);

    /**
     * Pauses a running recording, or resumes a paused one.
     */
    void pause();

    void stop();

    /**
     * True while a recording is running or paused.
     */
    boolean isRecording();
}
