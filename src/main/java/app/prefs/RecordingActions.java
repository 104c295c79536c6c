/*
 * Performs follow-up work on stored recordings: reacting to a new recording, rewriting its phone
 * number, marking it saved and asking the recording list to refresh. The "save_when_set_contact"
 * preference holds "0" to ask (the default), "1" to save automatically or "2" to do nothing; the
 * save dialog writes 1 or 2 when its checkbox is ticked. Database writes open a connection, apply
 * the change, notify listeners and close the connection in a finally block.
 */
package app.prefs;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallRecorderUtils;
import com.solsalia.callrecordercore.RecorderUtils;
import com.solsalia.callrecordercore.RecordingDatabase;
import com.solsalia.callrecordercore.UtilsIntentService;
import com.solsalia.callrecordercore.cloud.SyncService;

import j0.a_2;

public class RecordingActions {
    private Context context;

    public RecordingActions(Context context) {
        this.context = context;
    }

    private void applyNumber(String number, int id, boolean demoMode) {
        int contactId;
        RecordingDatabase db = RecordingDatabase.create(context, demoMode);
        try {
            db.openWrite();
            // Keeps only digits and '*', so "+1 (555) 123-4567" becomes "15551234567".
            number = number.replaceAll("[^*0-9]", "");
            // Only the returned contact id is used; the two builders are discarded.
            contactId = EditDialogLauncher.findContactId(context, number, new StringBuilder(), new StringBuilder());
            db.setNumber(id, number, contactId);
            CallRecorderUtils.notifyRecordingChanged(context, db, id);
        } finally {
            // The connection is closed even when the lookup or update throws.
            db.close();
        }
    }

    //Save this recording?
    private void showSaveDialog(long date, int id) {
        final MutableDialog dialog = new MutableDialog(context);

        dialog.setMuteText(context.getString(R.string.remember_my_decision));
        dialog.setMessage(context.getString(R.string.save_this_recording));
        dialog.setTitle(context.getString(R.string.save));
        dialog.setOkButton(context.getString(R.string.yes), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ticking the checkbox stores 1, so later recordings are saved without asking.
                if (dialog.isMuteChecked()) {
                    RecorderUtils.setStringPref(context, "save_when_set_contact", String.valueOf(1));
                }
                UtilsIntentService.saveRecording(context, null, id);
                sendRefreshBroadcast();
            }
        });
        dialog.setCancelButton(context.getString(R.string.no), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining with the checkbox ticked stores 2, which handleNewRecording treats as
                // neither asking nor saving.
                if (dialog.isMuteChecked()) {
                    RecorderUtils.setStringPref(context, "save_when_set_contact", String.valueOf(2));
                }
            }
        });
        dialog.setMuteListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
        dialog.show();
    }

    public void handleNewRecording(long date, int id, boolean demoMode, boolean delSuppressed) {
        // A non-positive date skips everything, including the sync notification.
        if (date <= 0) return;

        // The sync service is told about the recording in demo mode as well.
        SyncService.onRecordingAdded(context, date, id, delSuppressed);

        //only if no demo
        if (!demoMode) {
            int SAVE_THIS_RECORDING_IGNORE = 0;
            int SAVE_THIS_RECORDING_SAVE = 1;

            // A stored value that is not an integer makes Integer.valueOf throw
            // NumberFormatException; any value other than 0 or 1 does nothing.
            int performAction = Integer.valueOf(RecorderUtils.getStringPref(context, "save_when_set_contact", String.valueOf(SAVE_THIS_RECORDING_IGNORE)));

            //save depending on the set state
            if (performAction == SAVE_THIS_RECORDING_IGNORE) {
                showSaveDialog(date, id);
            } else if (performAction == SAVE_THIS_RECORDING_SAVE) {
                UtilsIntentService.saveRecording(context, null, id);
            }
        }
    }

    public void updateNumber(long date, int id, boolean demoMode) {
        // set the number in the database
        String number = EditDialogLauncher.getPhoneNumber(context, date);
        // The refresh is broadcast only after applyNumber has closed the database.
        applyNumber(number, id, demoMode);
        sendRefreshBroadcast();
    }

    /**
     * Unlike updateNumber, no refresh broadcast is sent here; callers that need the list redrawn
     * must call sendRefreshBroadcast.
     */
    public void markAsSaved(int id) {
        RecordingDatabase db = new RecordingDatabase(context);

        try {
            db.openWrite();
            db.setSaved(id);
            CallRecorderUtils.notifyRecordingChanged(context, db, id);
        } finally {
            db.close();
        }
    }

    public void sendRefreshBroadcast() {
        a_2 broadcastManager = a_2.b(context);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.solsalia.broadcast.refresh_recording_list");
        broadcastManager.d(broadcastIntent);
    }
}
