package recorder;

/**
 * A recording the recorder has finished.
 */
public interface RecordingInfo {
    String getFilePath();
}
