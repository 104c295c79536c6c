package com.solsalia.callrecordercore;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solsalia.callrecorder.R;

import app.calls.support.ContactUtils;
import app.calls.support.RecordingDetailsFragment;
import app.calls.support.RecordingEntryAdapter;
import app.calls.support.RecordingUploadService;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Details screen for one recording: the caller, time, duration and comment subject, and the
 * actions that apply to it. The recording is read by the "id" extra, or with "load-last" the latest
 * unsaved one. RecordingDetailsFragment holds the layout and calls initViews when it starts, so a
 * comment edited meanwhile shows on return. With "back-to-main" leaving opens the main screen.
 */
public class RecordingDetailsActivity extends AppCompatActivity {
    private RecordingDetailsFragment fragment;
    private RecordingEntry recording;
    private String subject = "";
    private String body = "";

    /**
     * Returns null for a null recording.
     */
    public static Intent buildDetailsIntent(Context context, RecordingEntry recording) {
        if (recording == null)
            return null;
        Intent intent = new Intent(context, RecordingDetailsActivity.class);
        intent.putExtra("id", recording.getId());
        intent.putExtra("recordingmode", recording.getSourceType());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            fragment = new RecordingDetailsFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        } else {
            fragment = (RecordingDetailsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                leave();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new-call notification reuses this screen (single top) for the latest recording.
        setIntent(intent);
        initViews();
    }

    private void leave() {
        if (getIntent().getBooleanExtra("back-to-main", false) && CallSettings.recorderClass != null) {
            Intent main = new Intent(this, CallSettings.recorderClass);
            main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ServiceUtil.startActivitySafely(this, main, "RecordingDetailsActivity");
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            leave();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the recording and fills the header and the action list. A recording that no longer
     * exists closes the screen.
     */
    public void initViews() {
        if (fragment == null || fragment.getView() == null)
            return;
        CallDatabase database = new CallDatabase(this);
        try {
            database.openReadable();
            if (getIntent().getBooleanExtra("load-last", false))
                recording = database.getLatestUnsaved();
            else
                recording = database.getRecording(getIntent().getIntExtra("id", -1));
            if (recording != null) {
                subject = database.getCommentSubject(recording.getId());
                body = database.getComment(recording.getId());
            }
        } finally {
            database.closeDb();
        }
        if (recording == null) {
            finish();
            return;
        }
        recording.resolveDisplayNameFor(this);

        Toolbar toolbar = (Toolbar) fragment.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) fragment.findViewById(R.id.android_caller_txt)).setText(recording.getDisplayName());
        // The number shows on its own line when a contact name stands above it
        TextView numberText = (TextView) fragment.findViewById(R.id.android_caller_number_txt);
        String number = recording.getLookupKey();
        numberText.setVisibility(number == null || number.isEmpty() || number.equals(recording.getDisplayName()) ? View.GONE : View.VISIBLE);
        numberText.setText(number);
        ((TextView) fragment.findViewById(R.id.android_call_direction_txt))
                .setText(ServiceUtil.getRecordingLabel(this, recording, recording.getNameType()));
        ((TextView) fragment.findViewById(R.id.android_call_time_txt)).setText(recording.getFormattedDate(this, true));
        ((TextView) fragment.findViewById(R.id.android_call_duration_txt)).setText(ServiceUtil.formatDuration(recording.getStatusCode()));
        TextView subjectText = (TextView) fragment.findViewById(R.id.android_call_subject);
        subjectText.setVisibility(subject == null || subject.isEmpty() ? View.GONE : View.VISIBLE);
        subjectText.setText(subject);
        Bitmap photo = RecordingEntry.getContactPhoto(recording.getFormattedDuration(), this, 1);
        if (photo != null)
            ((ImageView) fragment.findViewById(R.id.callerImageView)).setImageBitmap(photo);

        final ArrayList<String> titles = new ArrayList<>();
        ArrayList<Integer> icons = new ArrayList<>();
        titles.add(getString(R.string.details_play));
        icons.add(R.drawable.ic_player_play);
        titles.add(getString(R.string.share));
        icons.add(R.drawable.ic_action_share);
        // Only a recording still in the inbox can be saved
        if (!recording.isKindOne()) {
            titles.add(getString(R.string.save));
            icons.add(R.drawable.ic_action_save);
        }
        titles.add(getString(R.string.edit_comment));
        icons.add(R.drawable.ic_action_edit);
        boolean hasNumber = recording.getLookupKey() != null && recording.getLookupKey().matches("[0-9#*+]+");
        if (hasNumber) {
            titles.add(getString(R.string.details_call));
            icons.add(R.drawable.out_call_small);
            titles.add(getString(R.string.details_contact));
            icons.add(R.drawable.ic_action_contact);
        }
        titles.add(getString(R.string.delete));
        icons.add(R.drawable.ic_action_delete);

        ListView list = (ListView) fragment.findViewById(R.id.list);
        list.setAdapter(new RecordingEntryAdapter(this, R.layout.rec_details_entry, titles, icons));
        // Rows are optional, so a click is matched by its title, not its position.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onAction(titles.get(position));
            }
        });
    }

    private void onAction(String title) {
        if (title.equals(getString(R.string.details_play))) {
            ServiceUtil.openRecording(this, recording);
        } else if (title.equals(getString(R.string.share))) {
            ServiceUtil.shareRecordings(this, subject, body, Collections.singletonList(recording.getPath()));
        } else if (title.equals(getString(R.string.save))) {
            RecordingUploadService.updateRecordingStatus(this, null, recording.getId());
            RecordingUploadService.sendRefreshBroadcast(this);
            initViews();
        } else if (title.equals(getString(R.string.edit_comment))) {
            Intent intent = new Intent(this, CommentsActivity.class);
            intent.putExtra("id", recording.getId());
            intent.putExtra("recordingmode", recording.getSourceType());
            startActivity(intent);
        } else if (title.equals(getString(R.string.details_call))) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + recording.getLookupKey()));
            ServiceUtil.startActivitySafely(this, intent, "RecordingDetailsActivity");
        } else if (title.equals(getString(R.string.details_contact))) {
            openContact();
        } else if (title.equals(getString(R.string.delete))) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.details_delete_confirm)
                    .setPositiveButton(R.string.delete, (dialog, which) -> deleteRecording())
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Opens the caller's contact card, or a new contact with the number when there is none.
     */
    private void openContact() {
        StringBuilder lookupKey = new StringBuilder();
        String name = ContactUtils.lookupContactByNumber(this, recording.getLookupKey(), lookupKey, new StringBuilder());
        Intent intent;
        if (!name.isEmpty() && lookupKey.length() > 0) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey.toString()));
        } else {
            intent = new Intent(ContactsContract.Intents.Insert.ACTION);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, recording.getLookupKey());
        }
        ServiceUtil.startActivitySafely(this, intent, "RecordingDetailsActivity");
    }

    /**
     * Moves the recording to the trash and closes the screen.
     */
    private void deleteRecording() {
        CallDatabase database = new CallDatabase(this);
        try {
            database.openWritable();
            database.trashRecording(recording);
        } finally {
            database.closeDb();
        }
        RecordingUploadService.sendRefreshBroadcast(this);
        leave();
    }
}
