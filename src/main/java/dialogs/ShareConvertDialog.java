/*
 * Shows a two-item list dialog and passes the choice to the ShareConvertListener given to the
 * constructor.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solsalia.callrecorder.R;

/**
 * Asks whether to share a recording as it is or to cut it first.
 */
public class ShareConvertDialog extends DialogFragment {
    private ShareConvertListener listener;

    /**
     * The fragment framework needs a public no-argument constructor to recreate the dialog; one
     * made this way has no listener.
     */
    public ShareConvertDialog() {
    }

    public ShareConvertDialog(ShareConvertListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] items = {getString(R.string.share_recording), getString(R.string.cut_and_share)};
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.share)
                .setItems(items, (dialog, which) -> {
                    // A dialog restored after a configuration change has no listener.
                    if (listener == null)
                        return;
                    // Item 0 shares the recording as it is; item 1 asks for a cut first.
                    if (which == 0)
                        listener.onShareOriginal();
                    else
                        listener.onConvert();
                })
                .create();
    }
}
