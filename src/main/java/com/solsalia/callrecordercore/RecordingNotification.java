/*
 * Builds and posts the call recorder's notifications. It handles an ongoing status notification
 * under id 1234, drawn from a custom layout that shows whether a call is being recorded and offers
 * a record button. Under id 1235 it posts either a "new call recorded" notice, with add-note,
 * inline-reply and optional save actions, or a warning notice. The static active flag decides
 * whether updates redraw the status notification or only clear the new-call notice. The start
 * methods set that flag before calling updateRecordingNotification, and every builder creates its
 * channel on API 26+ before posting.
 */
package com.solsalia.callrecordercore;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.introscreen.IntroductionActivity;

import alarm.NotificationChannels;
import app.calls.support.DisplayUtils;
import app.calls.support.PermissionUtils;
import app.device.rules.DeviceInfo;

public class RecordingNotification {
	/**
	 * Static, so it is shared by the singleton and by every object from newInstance; the start
	 * methods set it and cancelOngoing and resetState clear it.
	 */
	public static boolean active = false;
	/**
	 * Created lazily by getInstance.
	 */
	private static RecordingNotification _this;

	/**
	 * Last notification shown by this object; builders set it after posting, and the cancel
	 * methods reset it to EMPTY.
	 */
	private NotificationState notificationState = NotificationState.EMPTY;
	private Resources resources = null;

	public enum NotificationState {
		EMPTY, ICON_ONGOING, ICON_TEXT, ICON_TEXT_ONGOING, RECORDING, NOT_RECORDING
	}

	private RecordingNotification() {
	}

	/**
	 * Maps the channel id to its title and description strings, then registers the channel with
	 * low importance, no launcher badge and full visibility on the lock screen. Callers invoke it
	 * only on API 26+, where NotificationChannel exists.
	 */
	public static void createNotificationChannel(Context context, String channel) {

		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		android.app.NotificationChannel notificationChannel;

		String name = "";
		String description = "";
		switch (channel) {
			case "ChannelNewClip":
				name = context.getResources().getString(R.string.converted_notification_title);
				description = context.getResources().getString(R.string.converted_notification_title);
				break;
			case "ChannelNewCall":
				name = context.getResources().getString(R.string.notification_channel_new_recording_name);
				description = context.getResources().getString(R.string.notification_channel_new_recording_desc);
				break;
			case "ChannelSyncing":
				name = context.getResources().getString(R.string.notification_channel_sync_name);
				description = context.getResources().getString(R.string.notification_channel_sync_desc);
				break;
			case "ChannelRecording":
				name = context.getResources().getString(R.string.notification_channel_call_recording_name);
				description = context.getResources().getString(R.string.notification_channel_call_recording_desc);
				break;
		}



		notificationChannel = NotificationChannels.createChannel(channel, name, NotificationManager.IMPORTANCE_LOW);
		notificationChannel.setDescription(description);
		notificationChannel.setShowBadge(false);
		notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		mNotificationManager.createNotificationChannel(notificationChannel);
	}

	/**
	 * Synchronized so two threads making the first call get the same object.
	 */
	public synchronized static RecordingNotification getInstance() {
		if (_this == null) {
			_this = new RecordingNotification();
		}

		return _this;
	}

	/**
	 * Unlike getInstance, returns a fresh object whose notificationState starts at EMPTY, though
	 * it still shares the static active flag.
	 */
	public static RecordingNotification newInstance() {
		return new RecordingNotification();
	}

	/*
	 * Check if the recording service is running.
	 * @return
	 */
	private boolean isServiceRunning(Context cntext) {
		// Scans the running services for one whose class name equals the edition's service class;
		// the public entry points that call this do nothing when it returns false.
		ActivityManager manager = (ActivityManager) cntext.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (CallSettings.getEdition().getServiceClass().getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private void showRecordingNotification(Context context, boolean isRecording) {
		buildNotification(context, false, isRecording);
	}

	/**
	 * Fills the status layout from two flags. Not recording and not on a call gives
	 * not_recording_ignored with the record button shown when hideRecordButton is false, or
	 * not_recording with the button gone when it is true. Not recording but on a call gives
	 * "built_in_mode - ignoring", or plain built_in_mode when hidden. Recording always hides the
	 * button and shows "recording" only when no call is active.
	 */
	private void buildNotification(Context context, boolean hideRecordButton, boolean isRecording) {
		String recordingText = "";
		Intent openAppIntent = null;
		// Without a recorder activity to open, only a toast appears, nothing is posted and
		// notificationState keeps its old value.
		if (CallSettings.recorderClass == null) {
			Toast.makeText(context, context.getResources().getString(R.string.recording), Toast.LENGTH_SHORT).show();
			return;
		}

		resources = context.getResources();

		recordingText = String.format(resources.getString(R.string.built_in_mode));
		openAppIntent = new Intent(context, CallSettings.recorderClass);


		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "ChannelRecording");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			RecordingNotification.createNotificationChannel(context, "ChannelRecording");
		}

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.recording_in_prgress_notification);


		// Request code 0 with FLAG_UPDATE_CURRENT means each rebuild replaces the extras of the
		// same pending intent rather than adding a new one.
		PendingIntent pendingOpenIntent = PendingIntent.getActivity(context, 0, openAppIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		if (!isRecording) {
			Intent recordintent = new Intent(context, AppActionBroadcastReceiver.class);
			recordintent.setAction(AppActionBroadcastReceiver.getRecordAction());
			// Request code 7001 keeps this record broadcast apart from other broadcasts to the
			// same receiver.
			PendingIntent recordPendingIntent = PendingIntent.getBroadcast(context, 7001, (recordintent), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			remoteViews.setOnClickPendingIntent(R.id.recordAction, recordPendingIntent);

			// Shown first and hidden again below when hideRecordButton is true, so the separator
			// always follows the button.
			remoteViews.setViewVisibility(R.id.recordAction, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.separator, View.VISIBLE);

			if (RecordingService.getInstance().isOnCall()) {
				if (!hideRecordButton) {
					recordingText = String.format("%s - %s", resources.getString(R.string.built_in_mode), resources.getString(R.string.ignoring));
				}
			} else {
				recordingText = resources.getString(hideRecordButton ? R.string.not_recording : R.string.not_recording_ignored);
			}

			if (hideRecordButton) {
				remoteViews.setViewVisibility(R.id.recordAction, View.GONE);
				remoteViews.setViewVisibility(R.id.separator, View.GONE);
			}
		} else {
			remoteViews.setViewVisibility(R.id.recordAction, View.GONE);
			remoteViews.setViewVisibility(R.id.separator, View.GONE);
			if (!RecordingService.getInstance().isOnCall()) {
				recordingText = resources.getString(R.string.recording);
			}
		}

		remoteViews.setTextViewText(R.id.notificationText, recordingText);
		remoteViews.setImageViewResource(R.id.appImage, CallSettings.proEnabled ? R.drawable.iconpro : R.drawable.icon);
		// Three icons: recording during a call, recording outside a call, and not recording.
		mBuilder.setSmallIcon(isRecording ? (RecordingService.getInstance().isOnCall() ? R.drawable.ic_built_in_recording_notification : R.drawable.ic_recording_notification) : R.drawable.ic_not_recording_notification);

		mBuilder.setContentTitle(resources.getString(CallSettings.getEdition().getAppNameResId()));

		mBuilder.setColor(context.getColor(R.color.appthemePrimaryColorDark));
		mBuilder.setContentText(recordingText);
		mBuilder.setContentIntent(pendingOpenIntent);
		mBuilder.setContent(remoteViews);
		mBuilder.setOngoing(true);
		// Uses a higher priority while not recording.
		mBuilder.setPriority(isRecording ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_HIGH);

		Notification notification = mBuilder.build();

		// When the service exists, the notification goes through it as its foreground
		// notification; otherwise it is posted directly under id 1234.
		if (RecordingService.getInstance() != null) {
			RecordingService.getInstance().startForegroundNotification(notification);
		} else {
			postNotification(context, notification, 1234);
		}
		notificationState = isRecording ? NotificationState.RECORDING : NotificationState.NOT_RECORDING;

	}

	/*
	 * Cancel an Android notification by its id.
	 * @param context
	 * @param notificationId
	 */
	public void cancelNotification(Context context, int notificationId) {

		// Asks the service to refresh its foreground notification before cancelling the id. Any
		// exception is printed and swallowed, and in that case notificationState is not reset.
		NotificationManager mNM = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);

		try {

			if (RecordingService.getInstance() != null) {
				RecordingService.getInstance().updateForegroundNotification();
			}
			if (mNM != null)
				mNM.cancel(notificationId);
			notificationState = NotificationState.EMPTY;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/*
	 * Post a 'new call' notification to the Android system.
	 * @param context
	 */

	public void showNewCallNotification(Context context) {
		// Shows nothing unless the recording service is running.
		if (context == null || !isServiceRunning(context)) {
			return;
		}
		// An unset preference counts as on; when off, any existing new-call notice is removed
		// instead.
		boolean showNewCall = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("newcall_status_notification", true);
		if (!showNewCall) {
			cancelNotification(context, 1235);
			return;
		}
		resources = context.getResources();

		// The status notification is removed before the new-call notice is built.
		cancelNotification(context, 1234);

		if (CallSettings.recorderClass != null) {

			CallDatabase mDb = new CallDatabase(context);

			Intent viewIntent = new Intent(context, RecordingDetailsActivity.class);
			viewIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			viewIntent.putExtra("load-last", true);

			RecordingEntry rout = null;

			mDb.openReadable();
			mDb.countInbox();
			// Set before the query, so the large-icon branch further down is taken for this
			// notice.
			notificationState = NotificationState.ICON_TEXT;  /*Text only*/

			rout = mDb.getLatestUnsaved();

			mDb.closeDb();

			// With no unsaved recording, the status notification stays cancelled and nothing new
			// is posted.
			if (rout == null) {
				return;
			}


			String snippetText;
			rout.resolveDisplayNameFor(context);
			String title = rout.getDisplayName();

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "ChannelNewCall");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				RecordingNotification.createNotificationChannel(context, "ChannelNewCall");
			}

			mBuilder.setSmallIcon((rout.isSourceThree() ? R.drawable.notification_icon_voice : R.drawable.notification_icon));
			mBuilder.setContentTitle(rout.isSourceThree() ? resources.getString(R.string.new_recording) : resources.getString(R.string.new_call_recorded));
			mBuilder.setColor(ContextCompat.getColor(context, R.color.appthemePrimaryColorDark));
			if (rout.isSourceThree()) {
				snippetText = null;
			} else {
				// With the caller-image preference on (default), the resolved display name is
				// used, falling back to the direction label when the name is null; with it off,
				// only the direction label is shown.
				snippetText = (ServiceUtil.getBooleanPref(context, "newcall_notification_caller_image", true)) ? (title == null ? ServiceUtil.getDirectionLabel(context, rout.getNameType()) : title) : ServiceUtil.getDirectionLabel(context, rout.getNameType());
				mBuilder.setContentText(snippetText);
			}

			// The recording id is the request code, so each recording gets its own pending intent
			// instead of overwriting the last one's extras.
			PendingIntent viewPendingIntent = PendingIntent.getActivity(context, rout.getId(), viewIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			mBuilder.setContentIntent(viewPendingIntent);

			mBuilder.setAutoCancel(true);
			String replyLabel = context.getResources().getString(R.string.add_notes);
			RemoteInput remoteInput = new RemoteInput.Builder("extra_voice_note")
					.setLabel(replyLabel)
					.build();

			Intent commentIntent = new Intent(context, CommentsActivity.class);
			commentIntent.putExtra("id", rout.getId());
			commentIntent.putExtra("back-to-details", true);
			commentIntent.putExtra("recordingmode", rout.getSourceType());
			commentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			// Request code 4001 is reused for the reply broadcast below, but activity and
			// broadcast pending intents are kept apart by the system, so they do not replace each
			// other.
			PendingIntent commentPendingIntent = PendingIntent.getActivity(context, 4001, commentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			mBuilder.addAction(R.drawable.ic_action_edit_dark, context.getString(R.string.add_notes), commentPendingIntent);

			Intent inputRemoteIntent = new Intent(context, AppActionBroadcastReceiver.class);
			inputRemoteIntent.putExtra("id", rout.getId());
			inputRemoteIntent.setAction(AppActionBroadcastReceiver.getAddNoteAction());
			// Mutable, so the typed note can be filled in
			PendingIntent replyActionPendingIntent = PendingIntent.getBroadcast(context, 4001, inputRemoteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

			// Create the reply action and add the remote input.
			NotificationCompat.Action mReplyAction = new NotificationCompat.Action.Builder(R.drawable.ic_action_edit_dark, context.getString(R.string.add_notes), replyActionPendingIntent)
					.addRemoteInput(remoteInput)
					.build();

			// The reply action with the text field goes only to the wearable extender, while the
			// phone gets the plain add-notes action that opens the comments screen.
			NotificationCompat.WearableExtender wearableExtender =
					new NotificationCompat.WearableExtender().addAction(mReplyAction);

			// The save action is added only in the pro edition and for entries that are not
			// isKindOne, on both the phone and the wearable.
			if (CallSettings.proEnabled && !rout.isKindOne()) {

				Intent actionIntent = new Intent(context, AppActionBroadcastReceiver.class);
				actionIntent.setAction(AppActionBroadcastReceiver.getSaveAction());
				actionIntent.putExtra("rec-id", rout.getId());

				actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 4003, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				mBuilder.addAction(R.drawable.ic_action_save_dark, context.getString(R.string.save), actionPendingIntent);
				NotificationCompat.Action mAction = new NotificationCompat.Action.Builder(R.drawable.ic_action_save_dark, context.getString(R.string.save), actionPendingIntent)
						.build();
				wearableExtender.addAction(mAction);
			}

			mBuilder.extend(wearableExtender);

			if (notificationState == NotificationState.ICON_TEXT) {
				Bitmap largeIcon = null;
				if (rout.isSourceThree()) {
					largeIcon = DisplayUtils.getBitmapFromDrawable(context, R.drawable.ic_voice_recording_64dp);
				} else {
					boolean showPic = ServiceUtil.getBooleanPref(context, "newcall_notification_caller_image", true);
					// The value from getFormattedDuration is passed as the photo key; an empty
					// value skips the lookup and falls through to the default person icon.
					if (showPic && !rout.getFormattedDuration().isEmpty()) {
						String thumbnailurl = rout.getFormattedDuration();
						largeIcon = RecordingEntry.getRoundedContactPhotoCached(thumbnailurl, context, 64, false);
					}

					if (largeIcon == null) {
						// Devices below API 21 get the dark variant of the fallback icon.
						if (DeviceInfo.getSdkInt() < 21) {
							largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_person_dark);
						} else {
							largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_person);
						}
					}
				}
				mBuilder.setLargeIcon(largeIcon);

			} else {
				mBuilder.setOngoing(true);
			}

			Notification nn = mBuilder.build();
			postNotification(context, nn, 1235);
		}


	}

	/**
	 * Shares id 1235 with the new-call notice, so it replaces any shown one. Tapping it opens the
	 * introduction screen with set type 3, and the body text depends on whether the primary
	 * feature is enabled.
	 */
	public void showWarningNotification(Context context) {
		resources = context.getResources();
		Intent viewIntent = new Intent(context, IntroductionActivity.class);
		viewIntent.putExtra("intro_set_type", 3);
		viewIntent.putExtra("sender", "RecordingNotification");
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "ChannelNewCall");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			RecordingNotification.createNotificationChannel(context, "ChannelNewCall");
		}

		mBuilder.setSmallIcon(R.drawable.ic_warning_24dp);
		mBuilder.setContentTitle(resources.getString( R.string.new_call_recorded));
		mBuilder.setColor(ContextCompat.getColor(context, R.color.appthemePrimaryColorDark));
		if (PermissionUtils.isPrimaryFeatureEnabled()) {
			mBuilder.setContentText(resources.getString( R.string.permission_to_fix_recording_issue));
		} else {
			mBuilder.setContentText(resources.getString( R.string.unable_to_record));
		}

		PendingIntent viewPendingIntent = PendingIntent.getActivity(context, 0, viewIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		mBuilder.setContentIntent(viewPendingIntent);
		mBuilder.setAutoCancel(true);
		Notification nn = mBuilder.build();
		postNotification(context, nn, 1235);
	}

	/*
	 * Post the not-recording notification without the record button.
	 * @param context
	 */
	public void showBuiltInNotification(Context context) {
		// hideRecordButton true and isRecording false select the not_recording or built_in_mode
		// text with the record button hidden.
		buildNotification(context, true, false);
	}

	public void cancelOngoing(Context context) {

		// Does nothing, not even clear active, when CallSettings reports the service as not
		// running.
		if (!CallSettings.isServiceRun(context)) {
			return;
		}
		active = false;
		cancelNotification(context, 1234);

	}

	public void release() {
	}

	/*
	* Dismiss a 'New call recorded' notification if the status notification setting is off
	* */
	public void cancelNewCallIfDisabled(Context context) {
		if (!isServiceRunning(context)) {
			return;
		}
		// An unset preference counts as on here, so the notice is kept.
		boolean showNewCall = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("newcall_status_notification", true);
		if (!showNewCall) {
			cancelNotification(context, 1235);
		}
	}

	public void startRecordingNotification(Context context) {

		// Setting the flag first makes updateRecordingNotification take the refresh branch; false
		// draws the not-recording layout with its record button.
		RecordingNotification.active = true;/*recording in-ongoing*/
		updateRecordingNotification(context, false);
	}

	/*
	 * Cancel the call recorded notification.
	 */
	public void clearNewCallAndRefresh(Context context) {
		// The status notification is redrawn only while active; otherwise this only cancels id
		// 1235.
		cancelNotification(context, 1235);
		if (active) {
			/*Refresh recording state message*/
			updateRecordingNotification(context, false);
		}

	}

	public void update(Context context) {
		updateRecordingNotification(context, false);
	}

	public void updateRecordingNotification(Context context, boolean isRecording) {

		// Whole seconds since the epoch, stored on every call before branching, whether or not
		// anything is redrawn.
		long now = System.currentTimeMillis() / 1000;



		ServiceUtil.putLongPref(context, "last-recording-notification-time-stamp", now);

		// Inactive clears the new-call notice and, since active is false, draws nothing else.
		if (active) {
			refreshIfActive(context, isRecording);
		} else if (!active) {
			clearNewCallAndRefresh(context);
		}

	}

	/*
	 * Remove the ongoing recording notification.
	 * @param context
	 */
	public void cancelRecordingNotification(Context context) {
		cancelNotification(context, 1234);
	}

	public void startBuiltInNotification(Context context) {
		// Same as startRecordingNotification but passes true, so the layout shows the recording
		// state.
		active = true;/*recording in-ongoing*/
		updateRecordingNotification(context, true);
	}

	/**
	 * Only resets flags; no notification is cancelled and this object's notificationState is left
	 * unchanged.
	 */
	public void resetState() {
		active = false;
		CallSettings.recordingState = NotificationState.EMPTY;
	}

	public void cancelNewCallNotification(Context context) {
		// Unlike cancelNotification, removes id 1235 without asking the service to refresh its
		// foreground notification.
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			if (mNM != null)
				mNM.cancel(1235);
			notificationState = NotificationState.EMPTY;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void postNotification(Context context, Notification notification, int id) {


		NotificationManager mNM = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);
		try {
			// A SecurityException from notify is logged and the notification is dropped; any other
			// exception reaches the caller.
			mNM.notify(id, notification);
		} catch (SecurityException se) {
			Log.e("RecordingNotification", "SecurityException when notify");
		}

	}

	private void refreshIfActive(Context context, boolean isRecording) {
		// Checks both the running service and the static flag again before redrawing, since the
		// flag may have been cleared after the caller checked it.
		if (!isServiceRunning(context)) {
			return;
		}
		/*Refresh recording state message*/
		if (RecordingNotification.active) {
			showRecordingNotification(context, isRecording);
		}

	}

}
