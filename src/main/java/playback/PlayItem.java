package playback;

import android.app.PendingIntent;
import android.graphics.Bitmap;

/**
 * One item for the player service: the file and what the media session shows for it.
 */
public interface PlayItem {
    String getFilePath();

    PendingIntent getContentIntent();

    String getTitle();

    String getSubtitle();

    Bitmap getIcon();
}
