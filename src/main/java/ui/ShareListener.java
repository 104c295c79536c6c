package ui;

import android.graphics.Bitmap;

/**
 * The player activity as its pages see it.
 */
public interface ShareListener {
    /**
     * The contact photo of the recording, or null.
     */
    Bitmap getArtwork();

    /**
     * Moves playback to a position in ms, such as a bookmark's.
     */
    void onSeekRequested(int position);
}
