/*
 * Links recordings to contacts and keeps the list screen up to date. onRecordingStored requests a
 * contact assignment through SyncService. Unless the call is silent, it then applies the user's
 * remembered save choice or asks with a dialog. saveRecording writes the contact's number and id
 * onto the recording, removeRecording clears them, and both schedule a sync. Changes are announced
 * with a local refresh broadcast, which is received by list screens listening in this process.
 */
package app.calls.support;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.cloud.SyncService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class RecordingActions
{
    private Context context = null;

    public RecordingActions (Context context)
    {
        this.context=context;
    }

    /**
     * Opens the database for writing and closes it in the finally block, even if the lookup or the
     * update throws.
     */
    private void saveForNumber (String number,int recordingId, boolean shouldCreate)
    {
        CallDatabase recordingsManager = CallDatabase.create(context,shouldCreate);
        try
        {
            recordingsManager.openWritable();
            // Keeps only digits and '*', so "+1 (555) 010-2000" becomes "15550102000". The number
            // must be non-null, or replaceAll throws.
            number = number.replaceAll("[^*0-9]","");
            StringBuilder contactIdBuilder = new StringBuilder ();
            StringBuilder contactNameBuilder = new StringBuilder ();
            String contactId = ContactUtils.lookupContactByNumber(context, number, contactIdBuilder,contactNameBuilder);
            recordingsManager.updateContactAndNumber(recordingId,number,contactId);

            // This runs before closeDb because it is given the open database.
            CallSettings.scheduleSyncIfNeeded(context,recordingsManager,recordingId);
        }finally {
            recordingsManager.closeDb();
        }
    }

    private void showSaveDialog(long contactId,int recordingId)
    {
        final MuteConfirmDialog dialog = new MuteConfirmDialog(context);
        dialog.setCheckBoxText(context.getString(R.string.remember_my_decision));
        dialog.setMessage(context.getString(R.string.save_this_recording));
        dialog.setTitle(context.getString(R.string.save));

        dialog.setOkButton(context.getString(R.string.yes), new View.OnClickListener() {
                                   @Override
                                   public void onClick(View v)
                                   {
                                           // When "remember my decision" is checked, yes is stored
                                           // as "1", so later calls skip the dialog and save
                                           // directly.
                                           if (dialog.isMuted())
                                               ServiceUtil.putStringPref(context,"save_when_set_contact",String.valueOf(1));

                                           RecordingUploadService.updateRecordingStatus(context,null,recordingId);
                                           sendRefreshBroadcast();
                                   }
                               }
        );

        dialog.setCancelButton(context.getString(R.string.no), new View.OnClickListener() {
                                   @Override
                                   public void onClick(View v)
                                   {
                                       // A remembered no is stored as "2", after which
                                       // onRecordingStored does nothing beyond the contact
                                       // assignment.
                                       if (dialog.isMuted())
                                           ServiceUtil.putStringPref(context,"save_when_set_contact",String.valueOf(2));
                                   }
                               }
        );

        dialog.setMuteChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        dialog.show();
    }

    public void onRecordingStored(long contactId, int recordingId, boolean isSilent, boolean shouldCreate)
    {
        // A contact id of zero or less means there is no contact, so nothing is assigned and no
        // dialog is shown.
        if (0>=contactId)
            return;

        SyncService.requestContactAssignment(context, contactId, recordingId, shouldCreate);

        if (!isSilent)
        {
            // The stored choice is a string, and a missing value counts as "0" (ask). A value that
            // does not parse as an integer makes Integer.valueOf throw NumberFormatException.
            int action = Integer.valueOf(ServiceUtil.getStringPref(context, "save_when_set_contact", String.valueOf(0)));
            switch (action)
            {
                case 0:
                    showSaveDialog(contactId,recordingId);
                    break;
                case 1:
                    RecordingUploadService.updateRecordingStatus(context,null,recordingId);
                    break;
                case 2:
                default:
                    break;


            }
        }
    }

    public void saveRecording (long contactId,int recordingId, boolean shouldCreate)
    {
        // The contact's number is resolved first and must not be null, since saveForNumber
        // normalises it with replaceAll.
        String contactNumber = ContactUtils.getPhoneNumberForContactId(context,contactId);
        saveForNumber(contactNumber, recordingId, shouldCreate);
        sendRefreshBroadcast();
    }

    public void removeRecording (int recordingId)
    {
        CallDatabase recordingsManager = new CallDatabase(context);
        try
        {
            recordingsManager.openWritable();
            recordingsManager.clearContactInfo(recordingId);
            // As in saveForNumber, the sync is scheduled while the database is still open.
            CallSettings.scheduleSyncIfNeeded(context,recordingsManager,recordingId);
        }finally {
            recordingsManager.closeDb();
        }
    }

    public void sendRefreshBroadcast()
    {
        // LocalBroadcastManager delivers only to receivers registered with it in this process, and
        // only those filtering on this action react.
        LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(context);
        Intent refreshIntent = new Intent();
        refreshIntent.setAction("com.solsalia.broadcast.refresh_recording_list");
        localBroadcast.sendBroadcast(refreshIntent);
    }
}
