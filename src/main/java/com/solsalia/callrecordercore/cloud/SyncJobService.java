/*
 * Runs a background sync as a scheduled job. onStartJob moves the job service to the foreground
 * with an ongoing "processing" notification, then asks SyncService for action 1, the same action
 * requestSync uses. It returns false, so the job counts as finished at once. onStopJob drops the
 * foreground state and returns false, asking for no reschedule.
 */
package com.solsalia.callrecordercore.cloud;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.RecordingNotification;

public class SyncJobService extends JobService 
{
	private void showSyncNotification()
    {


        // Tapping the notification opens CallSettings.recorderClass; CLEAR_TOP with SINGLE_TOP
        // reuses an existing instance rather than stacking a new one.
        Intent intent = new Intent(this, CallSettings.recorderClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ChannelSyncing");
        // Notification channels exist only from Android O, so the channel is created only there;
        // earlier versions ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            RecordingNotification.createNotificationChannel(this, "ChannelSyncing");
        }

	    builder.setSmallIcon(R.drawable.foreground_icon);
	    builder.setContentTitle(getResources().getString(R.string.call_recorder));
	    builder.setWhen(System.currentTimeMillis());
	    builder.setContentIntent(pendingIntent);
	    builder.setContentText(getResources().getString(R.string.processing)); 
	    Notification notification = builder.build();
	
	    // FLAG_NO_CLEAR keeps "clear all" from removing the notification while the service is in
	    // the foreground.
	    notification.flags |= Notification.FLAG_NO_CLEAR;
	    startForeground(2025, notification);

    }
	
	@Override
    public boolean onStartJob(JobParameters params) 
	{
        
		showSyncNotification();
		
		SyncService.startSyncAction(getApplication(), 1);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) 
    {
        // Passing true removes the notification together with the foreground state.
        stopForeground(true);
        return false;
    }
}
