/*
 * Hands call-recording scan requests to the VeldeLin singleton from a background IntentService,
 * picked by the intent's integer "action" extra. Action 1 schedules a scan with no call details.
 * Action 2 first stores the ended call's number, type and times, then schedules a scan with those
 * values. On Oreo or later the same kind of "ChannelSyncing" foreground notification as
 * UtilsIntentService is shown while an intent is handled, and onDestroy removes it.
 */
package com.solsalia.callrecordercore.veldelin;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.RecordingNotification;
import com.solsalia.callrecordercore.ServiceUtil;

import app.veldelin.VeldeLin;

public class VeldeLinIntentService extends IntentService {

    /**
     * Kept separate from UtilsIntentService's 1003 so each service has its own foreground
     * notification.
     */
    private static int foregroundNotificationId = 1004;

    private int action;
    private CallDatabase database;
    private Context appContext = null;


    public VeldeLinIntentService() {
        super("WidgetService");
    }


    /**
     * Same notification as in UtilsIntentService: channel created on API 26 and later, tap reopens
     * the recorder activity, and FLAG_NO_CLEAR keeps it from being swiped away.
     */
    private void startForegroundNotification(){
        Intent intent = new Intent(this, CallSettings.recorderClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ChannelSyncing");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            RecordingNotification.createNotificationChannel(this, "ChannelSyncing");
        }

        builder.setSmallIcon(R.drawable.foreground_icon);
        builder.setContentTitle(getResources().getString(CallSettings.getEdition().getAppNameResId()));
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(contentIntent);
        builder.setContentText(getResources().getString(R.string.processing));

        Notification notif = builder.build();
        notif.flags |= Notification.FLAG_NO_CLEAR;

        startForeground(foregroundNotificationId, notif);

    }

    @Override
    public void onCreate() {

        super.onCreate();
        appContext = getApplicationContext();
        database = new CallDatabase(appContext);
    }

    @Override
    public void onDestroy(){
        stopForeground(true);
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        // A missing "action" extra defaults to 0, which only shows the foreground notification and
        // does nothing else.
        action = intent.getIntExtra("action", 0);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (ServiceUtil.isOreoOrLater()) {
            startForegroundNotification();
        }



        switch (action) {
            case 0:
                // Do nothing
                break;

            case 1:
                // No call is described here, so call type 0 and start time 0L are passed, with the
                // current time as the end.
                VeldeLin.getInstance(appContext).scheduleScanWithRetry(1, 500, true, 0, 0L, System.currentTimeMillis(), false, true);
                break;
            case 2:
                // Absent extras arrive as null, 0 or 0L and are passed on unchecked.
                String phoneNumber = intent.getStringExtra("phoneNumber");
                int currentCallType = intent.getIntExtra("currentCallType", 0);
                long startOfCallCurrentTimeMillis = intent.getLongExtra("startOfCallCurrentTimeMillis", 0L);
                long endOfCallCurrentTimeMillis = intent.getLongExtra("endOfCallCurrentTimeMillis", 0L);
                // The call details are stored before the scan of the built-in recorder folder is
                // scheduled.
                VeldeLin.getInstance(appContext).setCallDetails(phoneNumber, currentCallType, startOfCallCurrentTimeMillis, endOfCallCurrentTimeMillis);
                // The scan gets the same type and times that setCallDetails just stored.
                VeldeLin.getInstance(appContext).scheduleScanWithRetry(8, 500, false, currentCallType, startOfCallCurrentTimeMillis, endOfCallCurrentTimeMillis, false, false);
                break;
        }

        // On Oreo and later the notification is removed only in onDestroy, after the queue of
        // intents is empty.
        if (!ServiceUtil.isOreoOrLater()) {
            this.stopForeground(true);
        }


    }

}
