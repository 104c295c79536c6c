package recorder;

/**
 * The call a recording belongs to; none for voice recordings.
 */
public interface CallInfo {
}
