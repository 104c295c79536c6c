/*
 * Dispatches on the intent's action to one of four handlers: the record toggle, a note from the
 * notification's reply field, a save request, or a caller name. The static getters supply the
 * action strings, so senders and this receiver compare the same values.
 */
package com.solsalia.callrecordercore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import app.calls.support.ManualRecordingController;

/**
 * Handles the actions of the recording notifications (record, add a note, save) and the caller
 * name that AccessService reads from the in-call screen.
 */
public class AppActionBroadcastReceiver extends BroadcastReceiver {

    public static String getActionName() {
        return "solsalia.callrecorder.custom.intent.CALLER_NAME";
    }

    public static String getRecordAction() {
        return "solsalia.callrecorder.custom.intent.NOTIFICATION_RECORD";
    }

    public static String getAddNoteAction() {
        return "solsalia.callrecorder.custom.intent.NOTIFICATION_ADD_NOTE";
    }

    public static String getSaveAction() {
        return "solsalia.callrecorder.custom.intent.NOTIFICATION_SAVE";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action matches none of the branches, because equals is called on the constant.
        String action = intent.getAction();
        if (getRecordAction().equals(action)) {
            ManualRecordingController.toggleRecording(context);
        } else if (getAddNoteAction().equals(action)) {
            // The note typed into the notification's reply field becomes the comment.
            Bundle results = RemoteInput.getResultsFromIntent(intent);
            // A missing id defaults to 0, and the note is then dropped.
            int id = intent.getIntExtra("id", 0);
            if (results != null && id > 0) {
                // This key must match the RemoteInput key of the notification's reply action.
                CharSequence note = results.getCharSequence("extra_voice_note");
                if (note != null) {
                    // The update is queued on RecordingUpdateWorker instead of being done inside
                    // onReceive.
                    RecordingUpdateWorker.enqueueTitleUpdate(context, id, note.toString());
                }
            }
        } else if (getSaveAction().equals(action)) {
            // Save requests carry the recording id under rec-id, not id; without it nothing is
            // queued.
            int id = intent.getIntExtra("rec-id", 0);
            if (id > 0) {
                RecordingUpdateWorker.enqueueSave(context, id);
            }
        } else if (getActionName().equals(action)) {
            // Kept for the call in progress; RecordingService reads it when the call stops.
            RecordingService.setPendingCallerName(intent.getStringExtra("name"));
        }
    }
}
