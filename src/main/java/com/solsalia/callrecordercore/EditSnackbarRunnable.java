/*
 * Builds and shows a snackbar that asks the user to edit a recording's call details. Its action
 * button passes the stored view, activity, list state and recording to an EditSnackbarTask wrapped
 * in an EditClickListener. RecorderUtils posts it through runOnUiThread.
 */
package com.solsalia.callrecordercore;

import android.app.Activity;
import android.view.View;

import com.solsalia.callrecorder.R;
import com.google.android.material.snackbar.Snackbar;

import app.calls.support.RecordListFragment;

class EditSnackbarRunnable implements Runnable {
    @Override
    public void run() {
        // The 10000 is a custom duration in milliseconds, so the snackbar stays up for about ten
        // seconds instead of using one of the preset lengths.
        final Snackbar snackbar = Snackbar.make(view, activity.getString(R.string.edit_call_details), 10000);
        snackbar.setAction(R.string.edit, new EditClickListener(new EditSnackbarTask(view, activity, recordingState, recording)));
        snackbar.show();
    }

    EditSnackbarRunnable(View view, Activity activity, RecordListFragment recordingState,RecordingEntry recording) {
        this.view = view;
        this.activity = activity;
        this.recordingState = recordingState;
        this.recording = recording;
    }

    final RecordListFragment recordingState;
    final RecordingEntry recording;
    final View view;
    final Activity activity;
}
