/*
 * Holds one preset's audio source, audio method and loudness level, set once in the constructor
 * and never changed. That lets the shared PRESETS table hand the same objects to every caller.
 */
package config;

/**
 * One predefined recording configuration: a MediaRecorder.AudioSource value, the audio method
 * and the loudness level.
 */
public class PresetConfig {
    private final int audioSource;
    private final int audioMethod;
    private final int loudnessLevel;

    public PresetConfig(int audioSource, int audioMethod, int loudnessLevel) {
        this.audioSource = audioSource;
        this.audioMethod = audioMethod;
        this.loudnessLevel = loudnessLevel;
    }

    public int getAudioSource() {
        return audioSource;
    }

    public int getAudioMethod() {
        return audioMethod;
    }

    public int getLoudnessLevel() {
        return loudnessLevel;
    }
}
