/*
 * Declares the audio settings RecordingBuilder reads to set up an engine: source, channel count,
 * rates, sample size and bit rate.
 */
package v1;

/**
 * Parameters of an encoded recording.
 */
public interface AudioConfig {
    boolean isVoiceCallEnabled(String field);

    boolean isVariableBitRate();

    int getSampleRate();

    int getOutputSampleRate();

    int getFlags();

    int getChannels();

    int getBitsPerSample();

    int getBitRate();

    /**
     * A MediaRecorder.AudioSource value.
     */
    int getAudioSource();
}
