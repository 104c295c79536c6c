package transcript;

/**
 * State of the speech-to-text model. The ordinal travels in the TRANSCRIPT broadcast's
 * "model_state" extra, so the order must not change.
 */
public enum ModelState {
    INITIAL, NOT_DOWNLOADED, DOWNLOADING, DOWNLOADED, READY
}
