/*
 * Binds a recording's extra info and group key to two text fields and writes edits back to the
 * call database. showRecording and onPause both call save first, so edits reach the database
 * before the page swaps recordings or leaves the screen. fill then loads the new recording's
 * values. shownSubject and shownBody remember what fill or the last save put in the fields. That
 * lets save skip the write when only surrounding whitespace changed.
 */
package ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.RecordingEntry;

/**
 * The player's comment page: the recording's comment subject (a voice recording's title) and
 * comment, saved when the page pauses or shows another recording.
 */
public class Contacts extends Fragment {
    /**
     * The subject field of the page last created; the players hide the keyboard through it.
     */
    public static EditText editView;
    private EditText bodyView;
    private RecordingEntry recording;
    private String shownSubject = "";
    private String shownBody = "";

    public static String getDisplayTitle() {
        // Reads the static field, so it reports the page created most recently, and an empty
        // string before any page exists.
        return editView == null ? "" : editView.getText().toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.player_comment, container, false);
        editView = view.findViewById(R.id.commentSubject);
        bodyView = view.findViewById(R.id.commentBody);
        fill();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        save();
    }

    public void showRecording(RecordingEntry recording) {
        save();
        this.recording = recording;
        fill();
    }

    private void fill() {
        // Returns early until the view exists and a recording is set; a recording given before
        // onCreateView is shown when onCreateView calls fill.
        if (bodyView == null || recording == null) return;
        shownSubject = recording.getExtraInfo() == null ? "" : recording.getExtraInfo();
        shownBody = recording.getGroupKey() == null ? "" : recording.getGroupKey();
        editView.setText(shownSubject);
        bodyView.setText(shownBody);
    }

    private void save() {
        // Same guard as fill: with no view or no recording there is nothing to read or write.
        if (bodyView == null || recording == null) return;
        String subject = editView.getText().toString();
        String body = bodyView.getText().toString();
        // Compared after trimming: changing only leading or trailing spaces, as "Call" to "Call ",
        // writes nothing.
        if (subject.trim().equals(shownSubject.trim()) && body.trim().equals(shownBody.trim())) return;
        CallSettings.updateRecordingMetadata(getContext(), CallDatabase.create(getContext(), recording.isRanked()),
                recording.getId(), subject, body);
        recording.setExtraInfo(subject.trim());
        shownSubject = subject;
        shownBody = body;
    }
}
