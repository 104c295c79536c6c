package com.solsalia.callrecordercore;

import android.view.View;

import app.calls.support.ContactUtils;

/**
 * Passes the task's recording to the contact picker with ContactSetFragment.contactSet and
 * 2.
 */
class EditClickListener implements View.OnClickListener {

    final EditSnackbarTask task;
    EditClickListener(EditSnackbarTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        ContactUtils.pickContact(task.activity, task.recordList, task.recording, ContactSetFragment.contactSet, 2);
    }
}
