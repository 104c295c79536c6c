package r1;

/**
 * What the editor's seek bar knows of the audio: its length in the seek bar's unit (ms).
 */
public class AudioInfo {
    private int duration;

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
