/*
 * Shows a ten-second Snackbar offering to edit call details. Tapping its action runs
 * EditClickListener, which reads this task's activity, record list and recording to open the
 * contact picker. ServiceUtil.showEditSnackbar posts an instance to the UI thread.
 */
package com.solsalia.callrecordercore;

import android.app.Activity;
import android.view.View;

import com.solsalia.callrecorder.R;
import com.google.android.material.snackbar.Snackbar;

import app.calls.support.RecordListFragment;

class EditSnackbarTask implements Runnable {

    final View view;
    final Activity activity;
    final RecordListFragment recordList;
    final RecordingEntry recording;

    EditSnackbarTask( View view, Activity activity, RecordListFragment recordList, RecordingEntry recording) {
        this.view = view;
        this.activity = activity;
        this.recordList = recordList;
        this.recording = recording;
    }
    @Override
    public void run() {
        // Snackbar.make takes a custom duration in milliseconds, so this stays up ten seconds.
        Snackbar snackbar = Snackbar.make(view, activity.getString(R.string.edit_call_details), 10000);
        snackbar.setAction(R.string.edit, new
                EditClickListener(this));
        snackbar.show();
    }
}
