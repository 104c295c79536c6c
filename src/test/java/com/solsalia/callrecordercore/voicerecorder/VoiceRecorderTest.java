/*
 * Drives the Voice tab's recorder through its toolbar buttons and advances the main looper's clock
 * to move the elapsed-time display, then checks icons, visibility, the stored row, the voice list
 * and the sheet shown after a stop. Work that finishes after a stop is awaited by settle, which
 * polls a condition while idling the looper. The last test binds MediaService directly to show
 * that stop and pause with nothing recording leave state, database and notifications untouched.
 * Helpers read the newest saved row from the database and collect the visible texts of the
 * laid-out list.
 */
package com.solsalia.callrecordercore.voicerecorder;

import static com.solsalia.callrecorder.AppRun.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalia.audioservice.MediaService;
import com.solsalia.audioservice.MediaServiceConnection;
import com.solsalia.callrecorder.AppRun;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.ServiceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import playback.PlaybackInfo;
import recorder.PlaybackListener;

/**
 * The voice recorder of the main screen's Voice tab. Robolectric's MediaRecorder shadow
 * stands in for the microphone and encoder; it writes no bytes, so the recorded file is checked by
 * its name and folder.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {

    @Test
    public void recordStartsARecordingAndTheToolbarShowsTheElapsedTime() throws Exception {
        Activity main = voiceTab();
        main.findViewById(R.id.recordButton).performClick();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, main.findViewById(R.id.timeTextView).getVisibility());
        // The shown time trails the idled span by one second: five seconds idled reads 0:04.
        assertEquals("0:04", text(main, R.id.timeTextView));
        assertEquals(R.drawable.ic_baseline_stop_24, icon(main, R.id.recordButton));
        assertEquals(View.VISIBLE, main.findViewById(R.id.pauseButton).getVisibility());
    }

    @Test
    public void pauseHoldsTheTimeAndResumeGoesOn() throws Exception {
        Activity main = voiceTab();
        main.findViewById(R.id.recordButton).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        main.findViewById(R.id.pauseButton).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(R.drawable.ic_baseline_fiber_manual_record_24, icon(main, R.id.pauseButton));
        String paused = text(main, R.id.timeTextView);
        // Ten more seconds while paused must leave the text unchanged.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(paused, text(main, R.id.timeTextView));

        main.findViewById(R.id.pauseButton).performClick();
        assertEquals(R.drawable.ic_baseline_pause_24, icon(main, R.id.pauseButton));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Only recording time counts: 3 s before the pause and 3 s after give 0:05, with the same
        // one-second lag as above.
        assertEquals("0:05", text(main, R.id.timeTextView));
    }

    @Test
    public void stopLeavesAVoiceRecordingInTheVoiceList() throws Exception {
        FragmentActivity main = voiceTab();
        RecordingEntry recording = recordAndStop(main);
        assertEquals(View.GONE, main.findViewById(R.id.timeTextView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.pauseButton).getVisibility());
        assertEquals(R.drawable.ic_keyboard_voice_grey600_24dp, icon(main, R.id.recordButton));
        File file = new File(recording.getPath());
        // The file lands directly in the voice directory, and that folder has to exist.
        assertEquals(ServiceUtil.getVoiceDirectory(main), file.getParent());
        assertTrue(file.getParentFile().isDirectory());
        assertTrue(file.getName().endsWith("." + MediaService.fileExtension(1)));
        assertTrue(voiceList(main).contains(main.getString(R.string.voice_recording)));
        // The sheet the stop opens is still showing at this point.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theSheetRenamesTheNewRecording() throws Exception {
        FragmentActivity main = voiceTab();
        RecordingEntry recording = recordAndStop(main);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.nameText)).setText("Shopping list");
        sheet.findViewById(R.id.okButton).performClick();
        // The rename reaches the list only after background work, so the test waits for it before
        // checking.
        settle(() -> voiceList(main).contains("Shopping list"));
        assertFalse(sheet.isShowing());
        assertTrue(voiceList(main).contains("Shopping list"));
        assertEquals("Shopping list", row(recording.getId()).getExtraInfo());
    }

    @Test
    public void theSheetDeletesTheNewRecording() throws Exception {
        FragmentActivity main = voiceTab();
        RecordingEntry recording = recordAndStop(main);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.deleteButton).performClick();
        // Delete first shows a confirmation message inside the sheet; OK then confirms it.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.messageLayout).getVisibility());
        sheet.findViewById(R.id.okButton).performClick();
        settle(() -> !voiceList(main).contains(main.getString(R.string.voice_recording)));
        assertFalse(voiceList(main).contains(main.getString(R.string.voice_recording)));
        // To the trash
        assertEquals(2, row(recording.getId()).getKind());
    }

    @Test
    public void stopAndPauseWhenNothingRecordsDoNothing() throws Exception {
        AppRun.bindServices();
        List<Integer> states = new ArrayList<>();
        MediaServiceConnection connection = new MediaServiceConnection();
        connection.setListener(new PlaybackListener() {
            @Override
            public void onStateChanged(int state) {
                states.add(state);
            }

            @Override
            public void onInfoChanged(PlaybackInfo info) {
            }
        });
        // Bound directly, and the looper idled, so the connection is set before getControls is
        // called.
        AppRun.app().bindService(new Intent(AppRun.app(), MediaService.class), connection, Context.BIND_AUTO_CREATE);
        ShadowLooper.idleMainLooper();
        connection.getControls().stop();
        connection.getControls().pause();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(connection.getControls().isRecording());
        // allMatch is also true for an empty list, so the check passes when no state callback came
        // at all.
        assertTrue(states.stream().allMatch(state -> state == 0));
        assertNull(newest());
        // No foreground notification means the calls didn't start the service's recording state.
        assertNull(Shadows.shadowOf(connection.getService()).getLastForegroundNotification());
    }

    /** The main screen with its Voice tab selected. */
    private static FragmentActivity voiceTab() throws Exception {
        FragmentActivity main = AppRun.launch().get();
        // Clicks the bottom bar item's view directly; the idle then lets the tab's fragment
        // commit.
        main.findViewById(R.id.bottom_menu_voice).performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Records three seconds; returns the voice recording the stop stored. */
    private static RecordingEntry recordAndStop(FragmentActivity main) throws Exception {
        main.findViewById(R.id.recordButton).performClick();
        // Three seconds of recording time before the second press stops it.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        main.findViewById(R.id.recordButton).performClick();
        settle(() -> voiceList(main).contains(main.getString(R.string.voice_recording)));
        RecordingEntry recording = newest();
        assertNotNull(recording);
        return recording;
    }

    private static RecordingEntry newest() {
        CallDatabase db = new CallDatabase(AppRun.app());
        db.openReadable();
        try {
            // Returns null when nothing is saved, which the test for idle controls relies on; the
            // connection is closed either way.
            return db.getLatestSavedMode3();
        } finally {
            db.closeDb();
        }
    }


    /** The texts of the rows the Voice tab's list shows. */
    private static List<String> voiceList(FragmentActivity main) {
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            // The voice list fragment is found by its "type" argument of 7, and only once its view
            // exists.
            if (page.getArguments() != null && page.getArguments().getInt("type") == 7 && page.getView() != null) {
                RecyclerView list = page.getView().findViewById(R.id.rec_list);
                // Measured and laid out at 480 by 800 so the RecyclerView binds rows; without a
                // layout it would have no children to read.
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                List<String> out = new ArrayList<>();
                collect(list, out);
                return out;
            }
        }
        throw new AssertionError("no Voice tab");
    }

    private static void collect(View view, List<String> out) {
        // Hidden views, together with all their children, are left out, so only what the user
        // would see is collected.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms each, about five seconds; on timeout it returns quietly and
        // the caller's assertion reports the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int icon(Activity activity, int id) {
        // The shadow keeps the resource id the drawable was loaded from, so it can be compared
        // with R.drawable ids.
        return Shadows.shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
