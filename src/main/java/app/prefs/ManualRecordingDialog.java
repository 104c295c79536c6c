/*
 * Keeps a single shared dialog for manual recording with three buttons: toggle recording, edit the
 * comment of the latest recording, and close. show() stores the context and resources, hides any
 * earlier dialog and builds a new one unless the recorder state suppresses UI. The button only
 * asks for a toggle by local broadcast; the start/stop label changes only when setRecording is
 * called. A sync-finished broadcast is sent on hide, on close and when stop is tapped.
 */
package app.prefs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CommentsActivity;
import com.solsalia.callrecordercore.RecorderState;
import com.solsalia.callrecordercore.RecorderUtils;
import com.solsalia.callrecordercore.RecordingDatabase;

import j0.a_2;

public class ManualRecordingDialog {

    private Context context;
    private Resources resources = null;
    private Dialog dialog;
    private static ManualRecordingDialog instance;
    /**
     * Static and replaced on every showDialog, so it always refers to the button of the most
     * recently built dialog.
     */
    public static Button recordButton;
    /**
     * Changed only through setRecording, never by the toggle button itself; it picks the label and
     * whether a stop click also sends sync-finished.
     */
    private boolean recording = false;

    public static ManualRecordingDialog getInstance() {
        if (instance == null) {
            instance = new ManualRecordingDialog();
        }

        return instance;
    }

    private ManualRecordingDialog() {
    }

    /**
     * Recording is not started or stopped here; the request goes out as a local broadcast.
     */
    public static void sendToggleRecording(Context context) {
        Intent i = new Intent();
        i.setAction("solsalia.callrecorder.custom.intent.START.STOP.RECORDING");
        RecorderUtils.sendLocalBroadcast(context, i);
    }

    private void broadcastSyncFinished() {
        // Before the first show the context is null, and nothing is broadcast.
        if (context != null) {
            a_2 broadcastManager = a_2.b(context);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.solsalia.broadcast.sync.finished");
            broadcastManager.d(broadcastIntent);
        }
    }

    public void show(Context context) {
        // showDialog reads these resources and only show() sets them, so the first dialog must be
        // opened through show().
        resources = context.getResources();
        this.context = context;

        // Any previous dialog is hidden first; hide() also sends the sync-finished broadcast
        // whenever a dialog object already exists.
        hide();

        // When UI is suppressed the old dialog is still hidden but no new one is built.
        if (!RecorderState.getInstance().isUiSuppressed()) {
            showDialog(context);
        }
    }

    public void hide() {
        if (dialog != null) {
            broadcastSyncFinished();
            if (dialog.isShowing()) {
                dialog.hide();
            }
        }
    }

    public void showDialog(final Context context) {
        this.context = context;
        dialog = new Dialog(context);

        dialog.setTitle(resources.getString(R.string.manual_recording));

        LinearLayout ll = new LinearLayout(context);

        ll.setOrientation(LinearLayout.VERTICAL);

        String btnText;
        recordButton = new Button(context);

        // The label reflects the state at build time; later changes arrive through setRecording.
        if (recording) {
            btnText = resources.getString(R.string.manual_recording_stop_record);
        } else {
            btnText = resources.getString(R.string.manual_recording_start_record);
        }

        recordButton.setText(btnText);

        recordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                sendToggleRecording(context);

                // recording is read at click time, so a tap while recording (a stop request) also
                // reports the sync as finished.
                if (recording) {
                    broadcastSyncFinished();
                }
            }
        });
        ll.addView(recordButton);

        Button editButton = new Button(context);
        editButton.setText(resources.getString(R.string.edit_comment));

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, CommentsActivity.class);

                // The last recording id is looked up at click time, not when the dialog was built,
                // and the database is closed before the activity starts.
                RecordingDatabase db = new RecordingDatabase(context);

                db.openRead();
                int id = db.getLastRecordingId();
                db.close();

                i.putExtra("id", id);
                RecorderUtils.startActivitySafe(context, i, "ManualRecording");
                dialog.dismiss();
            }

        });
        ll.addView(editButton);

        Button closeButton = new Button(context);
        closeButton.setText(resources.getString(R.string.close));
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                broadcastSyncFinished();
                dialog.dismiss();
            }
        });
        ll.addView(closeButton);
        dialog.setContentView(ll);

        // Showing can throw a RuntimeException, for example when the window token is invalid; the
        // failure is only logged and the dialog stays unshown.
        try {
            dialog.show();
        } catch (RuntimeException e) {
            AppLog.d("ManualRecording", "Can't show dialog");
        }
    }

    /**
     * The flag is stored even without a context, so the next built dialog picks the right label;
     * the live button updates only once a context exists.
     */
    public void setRecording(boolean recording) {
        this.recording = recording;

        if (context != null) {
            String btnText;
            if (recording) {
                btnText = context.getResources().getString(R.string.manual_recording_stop_record);
            } else {
                btnText = context.getResources().getString(R.string.manual_recording_start_record);
            }

            if (recordButton != null) {
                recordButton.setText(btnText);
            }
        }
    }

}
