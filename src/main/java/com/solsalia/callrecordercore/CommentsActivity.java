/*
 * Edits the subject and body of one recording's comment; the recording is chosen by the id extra.
 * onResume loads the recording and any saved text, onPause writes changed text through
 * CallSettings.updateRecordingMetadata, and both back and the home button run handleExit.
 * handleExit leaves at once when the recording already counts as saved or nothing has changed;
 * otherwise the stored save-on-exit mode decides (0 ask, 1 always, 2 never), and the ask dialog
 * can store the user's answer as the new mode. When back-to-details was set, leaving opens the
 * recording's details screen again.
 */
package com.solsalia.callrecordercore;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.solsalia.callrecorder.R;

import app.ads.AdFactory;
import ads.AdController;
import app.calls.support.AdLog;
import app.calls.support.DisplayUtils;
import app.calls.support.MuteConfirmDialog;

/**
 * Activity responsible for adding comment to a recording.
 */
public class CommentsActivity extends AppCompatActivity
{
    /**
     * 0 means no recording has been loaded yet; loadRecording fetches again only when the intent
     * id differs from this value.
     */
    private int recordingId = 0;
    private int separatorColorRes;
    private EditText subjectEditText = null;
    private EditText bodyEditText = null;
    /**
     * A new instance is made in each loadRecording, and every use opens and closes it around its
     * own queries.
     */
    private CallDatabase database = null;
    private RecordingEntry recording;

    /**
     * Storing values to know if there are any changes to save
     */
    private String savedSubject = "";
    private String savedBody = "";
    /**
     * 0 ask, 1 always save, 2 never save; read from the preferences on every resume.
     */
    private int saveOnExitMode;
    private AdController adManager = null;
    /**
     * Taken from the back-to-details extra; it decides whether leaving reopens the details screen.
     */
    private boolean backToDetails = false;

    /**
     * With back-to-details set, looks up the current recording and opens its details screen with
     * back-to-main set. If there is no details intent, or no activity can handle it, the screen
     * just finishes. The database is closed in finally even if the lookup throws.
     */
    private void leaveActivity()
    {
        if (backToDetails)
        {
                try
                {
                    database.openReadable();
                    RecordingEntry recording = database.getRecording(recordingId);

                    Intent intent = RecordingDetailsActivity.buildDetailsIntent(this, recording);
                    if (intent != null)
                    {
                        intent.putExtra("back-to-main", true);
                        try
                        {
                            startActivity(intent);
                        }
                        catch (ActivityNotFoundException ex)
                        {
                            AdLog.e("CommentsActivity",
                                    "Failed to start activity", ex);
                            this.finish();
                        }
                    }
                    else // No details intent - just leave.
                    {
                        this.finish();
                    }
                }
                finally
                {
                    database.closeDb();
                }
        }
        finish();
    }

    /**
     * Check if we already saved a comment for this recording.
     */
    private boolean hasSavedComment()
    {
            try
            {
                database.openReadable();
                RecordingEntry recording = database.getRecording(recordingId);
                return (recording != null) ? recording.isKindOne() : false;
            }
            finally
            {
                database.closeDb();
            }
    }

    /**
     * Compares trimmed text, so " note " against a saved "note" is not a change. Until
     * loadRecording has bound the fields, it reports no changes.
     */
    private boolean hasUnsavedChanges()
    {
        if (subjectEditText != null && bodyEditText != null)
        {
            return((!subjectEditText.getText().toString().trim().equals(savedSubject.trim())) ||
                    (!bodyEditText.getText().toString().trim().equals(savedBody.trim())));
        }
        return(false);
    }

    /**
     * Yes queues a save and leaves, and No leaves without saving. If the checkbox is ticked, the
     * answer is also stored as mode 1 or 2, so later exits skip the dialog once the mode is
     * reloaded on resume.
     */
    private void showSaveDialog()
    {
        final MuteConfirmDialog dialog = new MuteConfirmDialog(this);

        dialog.setCheckBoxText(getString(R.string.remember_my_decision));
        dialog.setMessage(getString(R.string.save_this_recording));
        dialog.setTitle(getString(R.string.save));

        dialog.setOkButton(getString(R.string.yes), new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (dialog.isMuted())
                {
                    saveExitChoice(1); // Always save
                }

                queueRecordingUpdate();
                leaveActivity();
            }
        });
        dialog.setCancelButton(getString(R.string.no), new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (dialog.isMuted())
                {
                    saveExitChoice(2); // Never save
                }

                leaveActivity();
            }
        });
        dialog.setMuteChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
            }
        });
        dialog.show();
    }

    /**
     * The preference is stored as a string, and a missing value gives 0 (ask); a value that is not
     * a number makes parseInt throw.
     */
    private void loadSaveOnExitMode()
    {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        saveOnExitMode = Integer.parseInt(
                preferences.getString("save_on_comment_edit_exit", "0"));
    }

    /**
     * Runs on every resume. The recording is fetched only when the intent id differs from
     * recordingId: the first resume with id 7 loads it, and later resumes with 7 skip the lookup.
     * An unknown id finishes the activity and returns before the fields are touched. The saved
     * subject and body are read each time, and the contact photo is blurred into the body's
     * background when the recording has a lookup key.
     */
    private void loadRecording()
    {
        database = new CallDatabase(this);
        Intent intent = getIntent();

        if(intent.getIntExtra("id", 0) != recordingId)
        {
            recording = null;
            recordingId = intent.getIntExtra("id", 0);

            try
            {
                database.openWritable();
                recording = database.getRecording(recordingId);

                if (recording == null) // No matching recording
                {
                    finish();
                    return;
                }

                recording.resolveDisplayNameFor(this);
            }
            finally
            {
                database.closeDb();
            }
        }

        backToDetails = intent.getBooleanExtra("back-to-details", false);

        subjectEditText =
                (EditText) findViewById(R.id.editTextCommentSubject);
        bodyEditText = (EditText) findViewById(R.id.editTextCommentBody);
        // The body field itself is the view whose background receives the photo.
        View background = findViewById(R.id.editTextCommentBody);

        // Check if there is previously saved text and load it.
        database.openReadable();
        savedSubject = database.getCommentSubject(recordingId);
        savedBody = database.getComment(recordingId);
        database.closeDb();
        if ("" != savedSubject)
        {
            subjectEditText.setText(savedSubject);
        }
        if ("" != savedBody)
        {
            bodyEditText.setText(savedBody);
        }

        subjectEditText.requestFocus();

        // Use the recording's picture as the comment background
        if (recording != null && (!recording.getLookupKey().isEmpty()))
        {
            Bitmap scaledBackground = RecordingEntry.getContactPhotoCached(
                    recording.getLookupKey(), getBaseContext(), 2, false);

            if (scaledBackground != null)
            {
                DisplayUtils.setBackground(this, background, DisplayUtils.blur(scaledBackground, 50));
            }
        }
    }

    /**
     * Called from both back and the home button, so both paths go through the same save-on-exit
     * rules.
     */
    private void handleExit()
    {
        // Save was already performed.
        if (hasSavedComment() || !hasUnsavedChanges())
        {
            leaveActivity();
            return;
        }

        // Save on exit if requested.
        switch (saveOnExitMode)
        {
            case 2: // Never save
                leaveActivity();
                break;

            case 1: // Always save
                queueRecordingUpdate();
                leaveActivity();
                break;

            case 0: // Ask - show the dialog.
                showSaveDialog();
                break;
        }
    }

    /**
     * commit writes synchronously before the screen is left; the value is stored as a string to
     * match loadSaveOnExitMode.
     */
    private void saveExitChoice(int choice)
    {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("save_on_comment_edit_exit", String.valueOf(choice));
        editor.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (CallSettings.RESIZE_FOR_KEYBOARD)
        {
            // Resize the window when the keyboard appears.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        TypedArray attributes = getTheme().obtainStyledAttributes(
                new int[] { R.attr.separatorBackgroundColor });
        separatorColorRes = attributes.getResourceId(0, 0);

        setContentView(R.layout.comments);
        ServiceUtil.applyToolbarDefault(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(
                        this);

        Intent intent = getIntent();
        // -1 when the extra is missing; isKindThree decides between the recording-name hint and
        // the comment-subject hint.
        int recordingMode = intent.getIntExtra("recordingmode", -1);

        // Setup subject
        EditText subjectEditText =
                (EditText) findViewById(R.id.editTextCommentSubject);

        if (RecordingEntry.isKindThree(recordingMode))
        {
            subjectEditText.setHint(R.string.recording_name);
        }
        else
        {
            subjectEditText.setHint(R.string.comment_subject);
        }

        // Built here, before any lifecycle call, so onPause, onResume and onDestroy can use it
        // without null checks.
        adManager = AdFactory.createBannerAd(this, preferences,
                (ViewGroup) findViewById(R.id.adMobView));
        adManager.load();

        // Back goes through handleExit, so unsaved text is dealt with before the screen closes.
        getOnBackPressedDispatcher().addCallback(
                new OnBackPressedCallback(
                        true)
                {
                    @Override
                    public void handleOnBackPressed()
                    {
                        handleExit();
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getSupportActionBar().setTitle(R.string.comment);
        return (super.onCreateOptionsMenu(menu));
    }

    @Override
    protected void onDestroy()
    {
        adManager.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Handle the back action bar hit.
            case android.R.id.home:
                handleExit();
                break;
        }
        return (super.onOptionsItemSelected(item));
    }

    // The onPause method should save the comment if possible.
    @Override
    protected void onPause()
    {
        adManager.pause();
        super.onPause();

        // Compares against the text loaded on the last resume and writes it through CallSettings
        // with the current database and id.
        if (hasUnsavedChanges())
        {
            CallSettings.updateRecordingMetadata(getBaseContext(),
                    database, recordingId, subjectEditText.getText().toString(),
                    bodyEditText.getText().toString());
        }
    }

    // The onResume method should display the saved comment.
    @Override
    protected void onResume()
    {
        // Clears the new-call notification and reloads the exit mode each time the screen returns;
        // loadRecording then refills the fields from storage.
        RecordingNotification.getInstance().cancelNewCallNotification(this);
        adManager.resume();

        loadSaveOnExitMode();
        super.onResume();
        loadRecording();
    }

    /**
     * Passes the save to UtilsIntentService together with this activity's database object and the
     * current recording id.
     */
    private void queueRecordingUpdate()
    {
        UtilsIntentService.saveRecordingWithDatabase(
                this, database, recordingId);
    }
}
