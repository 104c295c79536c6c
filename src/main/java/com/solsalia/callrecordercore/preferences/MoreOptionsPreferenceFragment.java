/*
 * Manages the "more options" screen: it shows how many contacts are set to be saved automatically
 * and opens the contact picker for that list. It also defines the restore confirmation dialog,
 * which hands the confirmed restore to SyncService and then notifies the host activity through the
 * static onRestoreConfirmed callback. The contact entry is wired up in onCreatePreferences. Its
 * summary is refreshed in onResume, so it reflects changes made in ContactActivity once the user
 * comes back.
 */
package com.solsalia.callrecordercore.preferences;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.preference.Preference;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ContactActivity;
import com.solsalia.callrecordercore.ContactAutoSaveCounter;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.cloud.SyncService;

import app.calls.support.PermissionUtils;

public class MoreOptionsPreferenceFragment extends BasePreferenceFragment {
    /**
     * Static, so it is shared by every instance. It is set only when RestoreConfirmDialogFragment
     * creates its dialog, and is read in that dialog's OK handler.
     */
    public static RestoreCallback onRestoreConfirmed;

    /**
     * Counts the contacts stored under contacts_to_autosave through a fresh CallDatabase on each
     * call. The summary is only written when the count is above zero. Example: a count of 3 gives
     * contacts_will_be_autosave formatted with 3. A count of 0 leaves whatever summary the entry
     * already had.
     */
    private void updateContactsSummary() {
        CallDatabase recordingsManager =
                new CallDatabase(getContext());

        ContactAutoSaveCounter counter =
                ContactAutoSaveCounter.create(getContext(),
                        "contacts_to_autosave", recordingsManager);

        int allToSaveContacts = counter.getCount();
        Preference contactsToAutosavePreference =
                preferenceManager
                        .findPreference("contacts_to_autosave");

        if (allToSaveContacts > 0) {
            String text =
                    String.format(
                            getString(R.string.contacts_will_be_autosave),
                            allToSaveContacts);

            contactsToAutosavePreference.setSummary(text);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        super.onCreatePreferences(savedInstanceState, rootKey);
        Preference contactsPreference =
                findPreference("contacts_to_autosave");

        // With pro active, the entry is registered with this listener. Without pro and key type 3,
        // it is hidden. Otherwise it is left as is.
        if (CallSettings.getEdition().isProVersion(getActivity())) {
            contactsPreference.setOnPreferenceClickListener(this);
        } else if (CallSettings.getEdition().getPriority() == 3) {
            contactsPreference.setVisible(false);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        updateContactsSummary();
    }

    /**
     * Always accepts the change, so the preference library stores every new value.
     */
    @Override
    public boolean onPreferenceChange(Preference param, Object newValue) {
        super.onPreferenceChange(param, newValue);
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference param) {
        super.onPreferenceClick(param);

        // Opens ContactActivity with type contacts_to_autosave. Returning false afterwards lets
        // the library also run its default click handling.
        if (key.equals("contacts_to_autosave")) {
            currentIntent = new Intent(getActivity(), ContactActivity.class);
            currentIntent.putExtra("type", "contacts_to_autosave");

            ServiceUtil.startActivitySafely(context,
                    currentIntent, "MoreOptionsPreferenceFragment");
        }


        return false;
    }


    /**
     * Implemented by the activity that hosts RestoreConfirmDialogFragment, so that the activity is
     * told when OK is pressed.
     */
    public interface RestoreCallback {
        void onRestoreConfirmed();
    }

    public static class RestoreConfirmDialogFragment extends
            AppCompatDialogFragment {
        /**
         * Selects which of two sync action codes OK sends. It is only ever assigned false here.
         */
        private boolean replaceExisting = false;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The cast throws ClassCastException unless getActivity() implements RestoreCallback.
            onRestoreConfirmed = (RestoreCallback) getActivity();

            // Use the Builder class for convenient dialog construction
            androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(getActivity());

            builder
                    .setMessage(R.string.confirm_restore)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    // Without audio storage access the restore is not started and
                                    // the backup storage rationale is shown instead. The host
                                    // callback below runs in both cases.
                                    if (!PermissionUtils
                                            .hasAudioStorageAccess(getActivity())) {
                                        PermissionUtils
                                                .showBackupStorageRationale((AppCompatActivity) getActivity());
                                    } else {
                                        SyncService.startSyncAction(getActivity(),
                                                replaceExisting ? 8 : 7);

                                    }

                                    onRestoreConfirmed.onRestoreConfirmed();
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                // Cancel does nothing, so neither SyncService nor the host
                                // callback is reached.
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int id) {

                                }
                            });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
