package recorder;

/**
 * Receives the running recording's elapsed time, in seconds, about once a second.
 */
public interface ContactLookup {
    void onRecordingTime(long seconds);

    /**
     * False lets the service drop this listener once its client unbinds.
     */
    boolean isPersistent();
}
