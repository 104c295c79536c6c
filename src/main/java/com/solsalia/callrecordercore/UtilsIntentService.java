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
import androidx.preference.PreferenceManager;

import com.solsalia.callrecorder.R;

import storage.StoragePathFixer;

import java.util.ArrayList;

/**
 * Runs maintenance and save jobs chosen by the int "action" extra. As an IntentService it handles
 * one intent at a time on a single worker thread.
 */
public class UtilsIntentService extends IntentService {

    private static int foregroundNotificationId = 1003;
    
    private int action;
    private CallRecordingDatabase database;
	private Context appContext = null;


	public UtilsIntentService() {
		super("WidgetService");
	}

    /**
     * Returns true only when recording is enabled and the stored state, refreshed first, shows a
     * recording that is running or paused. A missing state counts as not active.
     */
    private static boolean isRecordingActive(Context context) {
        boolean enabled = CallRecorderUtils.isRecordingEnabled(context);


        if (!enabled) {
            return false;
        }

        recordingstate.RecordingState state = new recordingstate.RecordingStateReader(context).read();
        if (state != null) {
            state.refresh();
        }

        return state != null && (state.isRecording() || state.isPaused());
    }

    /**
     * Puts the service in the foreground under a fixed id so the job can keep running. On Android
     * O and later the channel is created first, because a notification there must name an existing
     * channel.
     */
    private void startForegroundNotification(){
        Intent intent = new Intent(this, CallRecorderUtils.mainActivityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ChannelSyncing");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.createChannel(this, "ChannelSyncing");
        }

        builder.v(R.drawable.foreground_icon);
        builder.n(getResources().getString(CallRecorderUtils.getAppConfig().getAppNameResId()));
        builder.z(System.currentTimeMillis());
        builder.l(contentIntent);
        builder.m(getResources().getString(R.string.processing));

        Notification notif = builder.c();
        // FLAG_NO_CLEAR stops the user from dismissing the notification while work is in progress.
        notif.flags |= Notification.FLAG_NO_CLEAR;

        startForeground(foregroundNotificationId, notif);

    }

    public static void sendRefreshBroadcast(Context context) {
		localbroadcast.LocalBroadcaster broadcastManager = localbroadcast.LocalBroadcaster.getInstance(context);

        Intent i = new Intent();
        i.setAction("com.solsalia.broadcast.refresh_recording_list");
        // Send broadcast
        broadcastManager.sendBroadcast(i);

    }

    /**
     * Returns null when the intent has no remote input results or no "extra_voice_note" entry.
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
     * This is static so callers without a service instance can use it, and it opens its own
     * database when passed null. Unknown or already-saved recordings return early. The finally
     * block closes the database on every path.
     */
    public static void saveRecordingWithDatabase(Context context, CallRecordingDatabase database, int recordingId) {
        if (database == null) {
            database = new CallRecordingDatabase(context);
        }

        try {

            database.open();

            Recording recording = database.getRecording(recordingId);

            if (recording == null || recording.isSaved()) {
                return;
            }

            database.markSaved(recording);

            // The save state code and whether the save is committed or deferred depend on whether
            // a recording is still in progress. A finished recording with no pending save is only
            // marked saved.
            if (isRecordingActive(context)) {
                // Still recording
                if (recording.isSavePending()) {
                    database.setSaveState(recording, 10);
                    database.commitSave();
                } else {
                    database.setSaveState(recording, 3);
                    database.deferSave();
                }
            } else {
                // Recording already finished
                if (recording.isSavePending()) {
                    database.setSaveState(recording, 9);
                    database.commitSave();
                }
            }
        } finally {
            database.close();
        }
    }


	
	private void updateComment(int id, String comment) {
		try{
	        CallRecorderUtils.updateComment(this, database, id, comment);
		} catch (SQLException e) {
			Log.d("UtilsIntentService", "Failed to update comment");
		}	
		
		// The notification is refreshed even when the comment update failed.
		NotificationHelper.getInstance().refresh(appContext);		

	}
	
	@Override
	public void onCreate() {

		super.onCreate();
		appContext = getApplicationContext();
		database = new CallRecordingDatabase(appContext);
	}

    @Override
    public void onDestroy(){
        stopForeground(true);
        super.onDestroy();
    }


    @Override
	protected void onHandleIntent(Intent intent) {
        int id;

		// When the "action" extra is missing, the default of 1 runs the cleanup job.
		action = intent.getIntExtra("action", 1);
		
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Foreground is entered before the switch and is left after it only if it is no longer
        // required then.
        if (AppUtils.isForegroundRequired()) {
            startForegroundNotification();
        }

		switch (action) {
			case 1 :
					try {
						database.openReadOnly();
					} catch (SQLiteException e) {
						Log.e("Sync Service", "Failed to open database file for read only", e);
						// Returning here skips the stopForeground call below, but onDestroy still
						// removes the notification.
						return;
					}
					database.cleanUp();
					database.close();
				break;
			case 9 :
				id = intent.getIntExtra("id", -1);
                CharSequence charSequenceComment = getVoiceNote(intent);
                if (charSequenceComment != null && id > -1) {
                    String newComment = charSequenceComment.toString();
                    Log.d("UtilsIntentService", newComment);
                    updateComment(id, newComment);
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                // The preference is stored as a string, and only the value "1" saves the recording
                // after a comment edit.
                int commentChangeSavesValue = Integer.parseInt(prefs.getString("save_on_comment_edit_exit", "0"));
                if (commentChangeSavesValue == 1) {
                    saveRecordingWithDatabase(this, database, id);
                }
				
				break;
			case 5 :
				manager.cancel(1235);
				id = intent.getIntExtra("rec-id", -1);
				Log.d("UtilsIntentService", String.format("Saving recording with id = %s", id));
				saveRecording(id);
				break;
			case 6 :
				StoragePathFixer.fixPaths(this);
				break;
			case 8 :
				try {
					database.open();
					database.upgradeToContactKey();
					database.close();
				} catch (SQLException e) {
					Log.e("UtilsIntentService", "Failed to upgrade to contact key", e);
				}

				break;
                case 10:
                    database.open();
                    ArrayList<Recording> recs = (ArrayList<Recording>) database.getAllRecordings();
                    for (Recording rec : recs) {
                        // Only recordings whose call log id is still -1 and whose comment is
                        // non-empty get an id parsed from that comment.
                        if (rec.getCallLogId() == -1) {
                            String comment = rec.getComment();
                            if (comment != null && !comment.isEmpty()) {

                                int commentLogID= AppUtils.parseCallLogId(comment);
                                database.updateCallLogId(rec.getId(), commentLogID);
                            }
                        }
                    }
                    database.close();
                    // Tells listeners to reload the recording list after the call log ids change.
                    sendRefreshBroadcast(this);
                    break;
                case 11:
                    String phoneNumber = intent.getStringExtra("name");
                    ContactNameStore.save(phoneNumber);
                    break;
		}
		
        if (!AppUtils.isForegroundRequired()) {
            this.stopForeground(true);
        }


	}

}
