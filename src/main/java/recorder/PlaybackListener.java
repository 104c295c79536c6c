package recorder;

import playback.PlaybackInfo;

/**
 * Receives the voice recorder's state: 0 idle, 1 recording, 2 paused; and its progress.
 */
public interface PlaybackListener {
    void onStateChanged(int state);

    void onInfoChanged(PlaybackInfo info);
}
