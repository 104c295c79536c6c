package com.solsalia.callrecordercore;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecorder.R;

import app.calls.support.ContactUtils;
import app.calls.support.RecordListFragment;

/**
 * Popup that assigns a contact to the recording the list selected (RecordListFragment's
 * selected recording): one of the contact set, another contact from a picker, or playing the
 * recording instead. The result's "result" extra tells ContactUtils.onContactPicked which:
 * 14 with "contact_id", 0 with the picker's data, 12 to play. "activity_type" is the caller's
 * call type: 2 when opened after a call to edit its details.
 */
public class ContactSetPopActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new LayoutResolver(this).getLayoutResId(LayoutResolver.LayoutKey.CONTACT_SET));

        int activityType = getIntent().getIntExtra("activity_type", 1);
        setTitle(activityType == 2 ? R.string.edit_call_details : R.string.contact_set_title);
        RecordingEntry recording = RecordListFragment.getSelectedRecording();
        if (recording != null)
            ((TextView) findViewById(R.id.contact_set_name)).setText(recording.getDisplayName());

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.contact_set_list, new ContactSetFragment()).commit();
        }

        findViewById(R.id.button_other_contact).setOnClickListener(v ->
                ContactUtils.pickContact(this, null, recording, null, activityType));
        findViewById(R.id.button_play).setOnClickListener(v -> finishWithResult(new Intent(), 12));
    }

    void onContactSelected(long contactId) {
        Intent data = new Intent();
        data.putExtra("contact_id", contactId);
        finishWithResult(data, 14);
    }

    private void finishWithResult(Intent data, int result) {
        data.putExtra("result", result);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The picker's answer (request code 11) goes back to the caller as it came.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11 && resultCode == RESULT_OK && data != null)
            finishWithResult(data, 0);
    }
}
