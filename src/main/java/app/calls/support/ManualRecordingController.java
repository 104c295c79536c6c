/*
 * Keeps one shared controller that shows a manual-recording dialog with buttons to toggle
 * recording, to edit the comment of the newest call record, and to close. open stores the context
 * and resources, hides any earlier dialog, and builds a new one only when RecordingService reports
 * no call in progress. The record button is a static field so updateRecordingState can relabel it
 * while the dialog is up, and the recording flag set there also picks the label the next time the
 * dialog is built. Toggling goes out as a local broadcast, and the closing paths send a
 * sync-finished local broadcast.
 */
package app.calls.support;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CommentsActivity;
import com.solsalia.callrecordercore.RecordingService;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.ServiceUtil;

public class ManualRecordingController {

	private static ManualRecordingController instance;

	/**
	 * Set only by open; showDialog reads it, so calling showDialog before open throws a
	 * NullPointerException.
	 */
	private Resources resources = null;

	/**
	 * Last state passed to updateRecordingState; it picks the record button label and decides
	 * whether a record click also sends the sync-finished broadcast.
	 */
	private boolean recording = false;
	private Context context;

	private Dialog dialog;

	private ManualRecordingController() {

	}

	public static ManualRecordingController getInstance() {
		if (instance == null)
			instance = new ManualRecordingController();

		return instance;

	}

	public static Button recordButton;

	/**
	 * Asks the recorder to start or stop a manual recording.
	 * 
	 * @param context
	 */
	public static void toggleRecording(final Context context) {
		Intent toggleRecordingIntent = new Intent();
		toggleRecordingIntent
				.setAction("solsalia.callrecorder.custom.intent.START.STOP.RECORDING");
		ServiceUtil.sendBroadcastLocal(context, toggleRecordingIntent);
	}

	private void sendSyncFinishedBroadcast() {
		if (context != null) {
			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
			Intent intent = new Intent();
			intent.setAction("com.solsalia.broadcast.sync.finished");
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Order matters: resources must be set before showDialog reads them, and dismiss hides the
	 * previous dialog before a new one replaces the field.
	 */
	public void open(Context context) {
		resources = context.getResources();
		this.context = context;
		dismiss();
		if (!RecordingService.getInstance().isOnCall()) {
			showDialog(context);
		}
	}

	/**
	 * Hides rather than dismisses, and sends sync-finished whenever a dialog has ever been built,
	 * even one that is no longer showing.
	 */
	public void dismiss() {
		if (dialog != null) {
			sendSyncFinishedBroadcast();
			if (dialog.isShowing())
				dialog.hide();
		}
	}

	public void showDialog(final Context context) {
		this.context = context;
		dialog = new Dialog(context);
		dialog.setTitle(resources.getString(R.string.manual_recording));

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.VERTICAL);

		recordButton = new Button(context);
		final String label = (recording ? resources
				.getString(R.string.manual_recording_stop_record) : resources
				.getString(R.string.manual_recording_start_record));
		recordButton.setText(label);

		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only broadcasts the request; the recording flag is unchanged here, so the label
				// changes only when updateRecordingState is called.
				toggleRecording(context);
				// A true flag means this click stops the recording, so the sync-finished broadcast
				// goes out as well.
				if (recording) {
					sendSyncFinishedBroadcast();
				}
			}
		});

		buttons.addView(recordButton);

		Button editCommentBtn = new Button(context);
		editCommentBtn.setText(resources
				.getString(R.string.edit_comment));
		editCommentBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent commentIntent = new Intent(context, CommentsActivity.class);
				// The comment target is the row with the largest id, read through a short-lived
				// readable connection that is closed before the activity starts.
				CallDatabase db = new CallDatabase(context);
				db.openReadable();
				int maxId = db.getMaxId();
				db.closeDb();
				commentIntent.putExtra("id", maxId);
				ServiceUtil.startActivitySafely(context, commentIntent, "ManualRecording");
				dialog.dismiss();
			}
		});
		buttons.addView(editCommentBtn);

		Button cancelBtn = new Button(context);
		cancelBtn.setText(resources.getString(R.string.close));
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendSyncFinishedBroadcast();
				dialog.dismiss();
			}
		});
		buttons.addView(cancelBtn);

		dialog.setContentView(buttons);
		// Dialog.show can throw at runtime when the window cannot be added; the failure is only
		// logged and the dialog stays hidden.
		try {
			dialog.show();
		} catch (RuntimeException e) {
			AdLog.d("ManualRecording", "Can't show dialog");
		}
	}

	/**
	 * Stores the recording state and updates the record button label.
	 */
	public void updateRecordingState(boolean started) {
		// The flag is stored even without a context so the next showDialog uses it; relabelling
		// needs both a context and the static button.
		recording = started;
		if (context != null) {
			String label = (started ? context.getResources().getString(
					R.string.manual_recording_stop_record) : context
					.getResources().getString(
							R.string.manual_recording_start_record));

			if (recordButton != null)
				recordButton.setText(label);
		}

	}
}
