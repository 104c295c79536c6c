package recorder;

import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * The app's side of the recorder service, installed through MediaService.setHandlerClasses.
 */
public interface RecorderDelegate {
    void init(Context context);

    void destroy();

    RecordingSettings getCallSettings();

    String getRecordedCallFileName(CallInfo callInfo);

    void onNewRecording(RecordingInfo recording);

    /**
     * A null builder lets the service build the notification from getNotificationInfo.
     */
    NotificationCompat.Builder getNotificationBuilder(boolean ongoing);

    NotificationInfo getNotificationInfo();
}
