package effects;

import java.nio.ShortBuffer;

/**
 * Changes decoded PCM samples in place.
 */
public interface AudioProcessor {
    /**
     * Processes the samples from the buffer's position to its limit; the position is left as it
     * was.
     */
    void processShorts(ShortBuffer samples);

    /**
     * Processes little-endian PCM bytes.
     */
    void processBytes(byte[] samples);
}
