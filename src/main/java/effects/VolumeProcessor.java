/*
 * Scales each sample by a factor computed from the gain, rounds it and clamps it to the sample
 * range, on a ShortBuffer or on raw bytes.
 */
package effects;

import java.nio.ShortBuffer;

/**
 * Amplifies PCM samples by a gain in dB (6 dB about doubles them), clipping at the sample range.
 * Handles 16-bit signed and 8-bit unsigned samples.
 */
public class VolumeProcessor implements AudioProcessor {
    private final int bitsPerSample;
    private volatile double factor;

    public VolumeProcessor(int gainDb, int bitsPerSample) {
        this.bitsPerSample = bitsPerSample;
        setVolume(gainDb);
    }

    public void setVolume(int gainDb) {
        // 10^(dB/20): 6 dB gives about 1.995, 0 dB gives 1, -6 dB about 0.501.
        factor = Math.pow(10, gainDb / 20.0);
    }

    private static int scale(int sample, double factor, int min, int max) {
        long value = Math.round(sample * factor);
        // Example: 20000 at 6 dB gives 39905, clamped to 32767.
        return (int) (value < min ? min : (value > max ? max : value));
    }

    @Override
    public void processShorts(ShortBuffer samples) {
        // Read once per call, so a concurrent setVolume never mixes two factors in one buffer.
        double factor = this.factor;
        for (int i = samples.position(); i < samples.limit(); i++) {
            samples.put(i, (short) scale(samples.get(i), factor, Short.MIN_VALUE, Short.MAX_VALUE));
        }
    }

    @Override
    public void processBytes(byte[] samples) {
        double factor = this.factor;
        if (bitsPerSample == 8) {
            for (int i = 0; i < samples.length; i++) {
                // Unsigned around 128: 192 becomes 64, at 6 dB 128, clamped to 127, stored as 255.
                samples[i] = (byte) (scale((samples[i] & 0xff) - 128, factor, -128, 127) + 128);
            }
            return;
        }
        for (int i = 0; i + 1 < samples.length; i += 2) {
            // The shift sign-extends the high byte, giving the signed value; an odd trailing byte
            // is left as it is.
            int value = scale((samples[i] & 0xff) | (samples[i + 1] << 8), factor, Short.MIN_VALUE, Short.MAX_VALUE);
            samples[i] = (byte) value;
            samples[i + 1] = (byte) (value >> 8);
        }
    }
}
