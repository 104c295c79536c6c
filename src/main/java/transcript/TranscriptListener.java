package transcript;

/**
 * Receives the model state from a TranscriptManager each time it changes.
 */
public interface TranscriptListener {
    void broadcastModelState(ModelState modelState);
}
