/*
 * Attaches the reset behaviour to the delay dialog's negative button once the dialog is shown,
 * because an AlertDialog's buttons exist only after show. It keeps the fragment, the dialog and
 * the seek bar layout so that ResetClickListener can reach them.
 */
package com.solsalia.callrecordercore.preferences;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

class DelayDialogShowListener implements DialogInterface.OnShowListener {
    /**
     * ResetClickListener reads this field to rerun setupSeekBar and to reach the fragment's
     * context.
     */
    final RecordingPreferenceFragment fragment;
    final androidx.appcompat.app.AlertDialog dialog;
    final View view;

    DelayDialogShowListener(RecordingPreferenceFragment fragment,
                            androidx.appcompat.app.AlertDialog dialog,
                            View view) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.view = view;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // The negative button resets the delays without closing the dialog
        final Button b = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        b.setOnClickListener(new ResetClickListener(this));
    }
}
