package com.solsalia.callrecordercore.preferences;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.y_2;
import androidx.preference.Preference;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ContactActivity;
import com.solsalia.callrecordercore.ContactAutoSaveCounter;
import com.solsalia.callrecordercore.RecordingsManager;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.Settings2;
import com.solsalia.callrecordercore.cloud.SyncService;

import app.calls.support.PermissionUtils;

/**
 * Screen for the contacts auto-save entry, plus the restore confirmation dialog.
 */
public class MoreOptionsPreferenceFragment extends BasePreferenceFragment {
    /**
     * Static, so every instance shares it. The dialog sets it each time it is created.
     */
    public static RestoreCallback onRestoreConfirmed;

    /**
     * The text changes only when the count is above zero. With zero, the entry keeps its current
     * summary.
     */
    private void updateContactsSummary() {
        RecordingsManager recordingsManager =
                new RecordingsManager(K());

        ContactAutoSaveCounter counter =
                ContactAutoSaveCounter.create(K(),
                        "contacts_to_autosave", recordingsManager);

        int allToSaveContacts = counter.getCount();
        Preference contactsToAutosavePreference =
                preferenceManager
                        .a("contacts_to_autosave");

        if (allToSaveContacts > 0) {
            // The format string takes the count as its one integer argument, for example 5.
            String text =
                    String.format(
                            n0(R.string.contacts_will_be_autosave),
                            allToSaveContacts);

            contactsToAutosavePreference.w0(text);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        super.onCreatePreferences(savedInstanceState, rootKey);
        Preference contactsPreference =
                g("contacts_to_autosave");

        // With pro active, the entry is registered with this listener. Without pro and key type 3,
        // A0 gets false. Otherwise it is left as is.
        if (Settings2.isProActive(C())) {
            contactsPreference.t0(this);
        } else if (Settings2.getAppInfo().getKeyType() == 3) {
            contactsPreference.A0(false);
        }

    }

    @Override
    public void h1() {
        super.h1();
        updateContactsSummary();
    }

    @Override
    public boolean onPreferenceChange(Preference param, Object newValue) {
        super.onPreferenceChange(param, newValue);
        // Every change is accepted.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference param) {
        super.onPreferenceClick(param);

        // ContactActivity receives the list type through the "type" extra.
        if (key.equals("contacts_to_autosave")) {
            currentIntent = new Intent(C(), ContactActivity.class);
            currentIntent.putExtra("type", "contacts_to_autosave");

            ServiceUtil.startActivitySafely(context,
                    currentIntent, "MoreOptionsPreferenceFragment");
        }


        return false;
    }


    public interface RestoreCallback {
        void onRestoreConfirmed();
    }

    public static class RestoreConfirmDialogFragment extends
            y_2 {
        private boolean replaceExisting = false;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The cast throws ClassCastException unless C() implements RestoreCallback.
            onRestoreConfirmed = (RestoreCallback) C();

            // Use the Builder class for convenient dialog construction
            androidx.appcompat.app.b_2.a_2 builder =
                    new androidx.appcompat.app.b_2.a_2(C());

            builder
                    .g(R.string.confirm_restore)
                    .o(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    // Without audio storage access, the rationale is shown instead
                                    // of starting the sync.
                                    if (!PermissionUtils
                                            .hasAudioStorageAccess(C())) {
                                        PermissionUtils
                                                .showBackupStorageRationale((androidx.appcompat.app.c_2) C());
                                    } else {
                                        // replaceExisting is only set where it is declared, so
                                        // this passes 7.
                                        SyncService.startSyncAction(C(),
                                                replaceExisting ? 8 : 7);

                                    }

                                    // This runs after either branch, even when the sync was not
                                    // started.
                                    onRestoreConfirmed.onRestoreConfirmed();
                                }
                            })
                    .j(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int id) {

                                }
                            });

            // Create the AlertDialog object and return it
            return builder.a();
        }
    }
}
