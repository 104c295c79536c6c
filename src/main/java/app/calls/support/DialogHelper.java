/*
 * Thin wrapper that calls show or dismiss on whichever Dialog the caller passes in, keeping the
 * Activity given at construction.
 */
package app.calls.support;

import android.app.Activity;
import android.app.Dialog;

public class DialogHelper {
    private Activity activity;

    public DialogHelper(Activity activity) {
        this.activity = activity;
    }

    public void showDialog(Dialog dialog) {
        // Show the dialog
        dialog.show();
    }

    public void dismissDialog(Dialog dialog) {

        // Dismiss the dialog
        dialog.dismiss();
    }
}
