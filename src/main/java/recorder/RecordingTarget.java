package recorder;

/**
 * Where a new recording goes: the file name without extension and the folder.
 */
public interface RecordingTarget {
    String getFileName();

    /**
     * Null means the recorder's default folder.
     */
    String getDirectory();

    CallInfo getCallInfo();
}
