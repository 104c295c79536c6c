/*
 * Thin factory that only constructs a NotificationChannel from id, name and importance, with no
 * other settings applied.
 */
package alarm;

import android.app.NotificationChannel;

/**
 * Builds notification channels. The caller sets the remaining properties and registers the
 * channel with the NotificationManager (API 26 and later).
 */
public final class NotificationChannels {

    private NotificationChannels() {
    }

    public static NotificationChannel createChannel(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
