/*
 * Runs one background task per incoming intent, picked by its integer "action" extra: a widget
 * refresh, a comment edit from a notification reply, saving a recording, database upgrades,
 * recomputing durations, or handing on a caller name. IntentService handles the intents one at a
 * time on a worker thread. Every case uses the CallDatabase built in onCreate and opens and closes
 * it itself. On Oreo or later a "processing" notification is put in the foreground before the
 * switch and is removed in onDestroy. The save logic is a static method, so other code can call it
 * with its own database.
 */
package com.solsalia.callrecordercore;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.solsalia.callrecorder.R;

import app.cloud.CloudService;
import app.cloud.CloudServiceFactory;

import java.util.ArrayList;

public class UtilsIntentService extends IntentService {

    /**
     * Id of this service's foreground notification; the Veldelin service uses 1004, so the two
     * notifications stay separate.
     */
    private static int foregroundNotificationId = 1003;
    
    /**
     * Set from each intent as it is handled; it is only read inside onHandleIntent.
     */
    private int action;
    private CallDatabase database;
	private Context appContext = null;


	public UtilsIntentService() {
		super("WidgetService");
	}

    /**
     * Returns true only when auto-save to the cloud is on and the cloud service, connected first,
     * is logged in or can log in. A missing service counts as not active.
     */
    private static boolean isRecordingActive(Context context) {
        // Checked first so that no cloud service is created or initialized while auto-save is off.
        boolean enabled = CallSettings.isAutoSaveToCloud(context);


        if (!enabled) {
            return false;
        }

        CloudService state = new CloudServiceFactory(context).createService();
        if (state != null) {
            state.initialize();
        }

        return state != null && (state.isLoggedIn() || state.needsRelogin());
    }

    /**
     * Builds the ongoing "processing" notification on the "ChannelSyncing" channel and makes the
     * service foreground; from API 26 the channel must exist before the notification is posted.
     */
    private void startForegroundNotification(){
        Intent intent = new Intent(this, CallSettings.recorderClass);
        // Tapping the notification brings back an existing recorder activity instead of stacking a
        // new one.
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
        // FLAG_NO_CLEAR stops the user from swiping the notification away while work is running.
        notif.flags |= Notification.FLAG_NO_CLEAR;

        startForeground(foregroundNotificationId, notif);

    }

    /**
     * Only receivers registered with this process's LocalBroadcastManager for this action hear it;
     * case 10 sends it after durations change.
     */
    public static void sendRefreshBroadcast(Context context) {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

        Intent i = new Intent();
        i.setAction("com.solsalia.broadcast.refresh_recording_list");
        // Send broadcast
        broadcastManager.sendBroadcast(i);

    }

    /**
     * Returns the inline reply text stored under "extra_voice_note", or null when the intent
     * carries no RemoteInput results; case 9 treats null as no new comment.
     */
    private CharSequence getVoiceNote(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence("extra_voice_note");
        }

        return null;
    }

	private void saveRecording(int recordingId){
        saveRecordingWithDatabase(this, database, recordingId);
	}

    /**
     * When database is null a new one is made from context. The finally block closes it on every
     * path, including the early return.
     */
    public static void saveRecordingWithDatabase(Context context, CallDatabase database, int recordingId) {
        if (database == null) {
            database = new CallDatabase(context);
        }

        try {

            database.openWritable();

            RecordingEntry recording = database.getRecording(recordingId);

            // An unknown id, such as the -1 default from case 5 or 9, gives null, and kind-one
            // recordings are skipped, so neither is moved nor synced.
            if (recording == null || recording.isKindOne()) {
                return;
            }

            // The move to the inbox happens whatever the cloud state; only the cloud location and
            // sync request below depend on it.
            database.moveToInboxRecording(recording);

            // The cloud location and whether all or one recording is synced depend on whether the
            // cloud can sync. Without it, only a source-two recording gets a location.
            if (isRecordingActive(context)) {
                // Cloud sync available
                if (recording.isSourceTwo()) {
                    // Example: with the cloud active, a source-two recording gets location 10 and
                    // a sync of all; any other recording gets 3 and a single sync.
                    database.setCloudLocation(recording, 10);
                    database.requestCloudSyncAll();
                } else {
                    database.setCloudLocation(recording, 3);
                    database.requestCloudSync();
                }
            } else {
                // No cloud sync
                if (recording.isSourceTwo()) {
                    database.setCloudLocation(recording, 9);
                    database.requestCloudSyncAll();
                }
            }
        } finally {
            database.closeDb();
        }
    }


	
	/**
	 * A SQLException from the rename is only logged; the notification is refreshed either way, so
	 * it shows the stored state.
	 */
	private void updateComment(int id, String comment) {
		try{
	        CallSettings.renameRecording(this, database, id, comment);
		} catch (SQLException e) {
			Log.d("UtilsIntentService", "Failed to update comment");
		}	
		
		RecordingNotification.getInstance().update(appContext);		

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
        int id;

		// An intent without an "action" extra runs case 1, the widget refresh.
		action = intent.getIntExtra("action", 1);
		
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (ServiceUtil.isOreoOrLater()) {
            startForegroundNotification();
        }

		switch (action) {
			case 1 :
					try {
						database.openReadable();
					} catch (SQLiteException e) {
						Log.e("Sync Service", "Failed to open database file for read only", e);
						return;
					}
					database.updateWidget();
					database.closeDb();
				break;
			case 9 :
				// A comment is applied only when the reply text exists and an id was sent; the
				// default -1 blocks the rename.
				id = intent.getIntExtra("id", -1);
                CharSequence charSequenceComment = getVoiceNote(intent);
                if (charSequenceComment != null && id > -1) {
                    String newComment = charSequenceComment.toString();
                    Log.d("UtilsIntentService", newComment);
                    updateComment(id, newComment);
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                // The preference is stored as a string, so it is parsed; only "1" triggers a save,
                // and a non-numeric value would throw here.
                int commentChangeSavesValue = Integer.parseInt(prefs.getString("save_on_comment_edit_exit", "0"));
                if (commentChangeSavesValue == 1) {
                    // This save runs even when no reply text arrived.
                    saveRecordingWithDatabase(this, database, id);
                }
				
				break;
			case 5 :
				// Notification 1235 is dismissed before the save starts.
				manager.cancel(1235);
				id = intent.getIntExtra("rec-id", -1);
				Log.d("UtilsIntentService", String.format("Saving recording with id = %s", id));
				saveRecording(id);
				break;
			case 6 :
				// Unlike case 8, a failed open here is not caught and leaves onHandleIntent as an
				// exception.
				database.openWritable();
				database.updateFileLocations();
				database.closeDb();
				break;
			case 8 :
				try {
					database.openWritable();
					database.upgradeToContactKey();
					database.closeDb();
				} catch (SQLException e) {
					Log.e("UtilsIntentService", "Failed to upgrade to contact key", e);
				}

				break;
                case 10:
                    database.openWritable();
                    ArrayList<RecordingEntry> recs = (ArrayList<RecordingEntry>) database.getUploadableRecordings();
                    for (RecordingEntry rec : recs) {
                        // Only entries with status -1 and a non-empty note are changed: the note
                        // is parsed as a time into milliseconds and stored as the duration.
                        if (rec.getStatusCode() == -1) {
                            String comment = rec.getNote();
                            if (comment != null && !comment.isEmpty()) {

                                int commentLogID= ServiceUtil.parseTimeToMillis(comment);
                                database.updateDuration(rec.getId(), commentLogID);
                            }
                        }
                    }
                    database.closeDb();
                    sendRefreshBroadcast(this);
                    break;
                case 11:
                    String phoneNumber = intent.getStringExtra("name");
                    // No database work; the name is only handed to RecordingService.
                    RecordingService.setPendingCallerName(phoneNumber);
                    break;
		}
		
        // On Oreo and later the notification stays until onDestroy, which IntentService reaches
        // once its queue is empty.
        if (!ServiceUtil.isOreoOrLater()) {
            this.stopForeground(true);
        }


	}

}
