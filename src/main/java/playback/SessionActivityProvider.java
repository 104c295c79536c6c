package playback;

import android.app.PendingIntent;
import android.content.Context;

/**
 * Supplies the activity that the player's media session and notification open.
 */
public interface SessionActivityProvider {
    PendingIntent getSessionActivity(Context context);
}
