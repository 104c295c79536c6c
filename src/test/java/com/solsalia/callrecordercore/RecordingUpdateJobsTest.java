/*
 * Checks that the notification actions and UtilsIntentService, given a recording id, lead to the
 * recording being saved or to a typed note being stored as its title through RecordingUpdateWorker
 * jobs. The intents are built by hand as the notification's PendingIntents and reply field would
 * deliver them, and are sent as broadcasts or service commands. The test then polls until every
 * work item tagged with the worker's class name has finished, or until the expected change to the
 * row appears. The save_on_comment_edit_exit setting is set per test and decides whether a note
 * also saves the recording.
 */
package com.solsalia.callrecordercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;
import androidx.preference.PreferenceManager;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.solsalia.callrecorder.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** The background jobs that save a recording or set its title. */
@RunWith(RobolectricTestRunner.class)
public class RecordingUpdateJobsTest {
    @Before
    public void workManager() {
        // Test WorkManager must be in place before any job is enqueued; the SynchronousExecutor
        // runs work on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(AppRun.app(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /**
     * commit() writes synchronously, so the job sees the value when it runs.
     */
    static void saveOnCommentEdit(String value) {
        PreferenceManager.getDefaultSharedPreferences(AppRun.app()).edit()
                .putString("save_on_comment_edit_exit", value).commit();
    }

    /** The note typed into a notification's reply field. */
    static Intent withNote(Intent intent, String note) {
        Bundle results = new Bundle();
        results.putCharSequence("extra_voice_note", note);
        // addResultsToIntent packs the bundle into the intent keyed by this RemoteInput, as a
        // notification reply field would.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("extra_voice_note").build()},
                intent, results);
        return intent;
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 400 rounds of 25 ms, about 10 s, with a main-looper pass each round; the final
        // assertion fails if the condition still does not hold.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Blocks on the WorkManager query; an empty list of tagged work also counts as done.
     */
    static boolean workDone() {
        try {
            for (WorkInfo info : WorkManager.getInstance(AppRun.app())
                    .getWorkInfosByTag(RecordingUpdateWorker.class.getName()).get())
                if (!info.getState().isFinished()) return false;
            return true;
        } catch (Exception e) {
            // Checked exceptions from the future are rethrown as test failures.
            throw new AssertionError(e);
        }
    }

    /** The new-call notification's actions, as its PendingIntents deliver them. */
    static void notificationAction(String action, String idExtra, int id, String note) throws Exception {
        // The explicit component sends the broadcast straight to the receiver. The id extra is
        // named "id" for the note action and "rec-id" for save.
        Intent intent = new Intent(AppRun.app(), AppActionBroadcastReceiver.class).setAction(action).putExtra(idExtra, id);
        AppRun.app().sendBroadcast(note == null ? intent : withNote(intent, note));
        // Running the main looper delivers the broadcast to onReceive, which enqueues the job.
        ShadowLooper.idleMainLooper();
        waitFor(RecordingUpdateJobsTest::workDone);
    }

    @Test
    public void theNotificationsNoteSetsTheTitle() throws Exception {
        int id = RecordingDetailsTest.insertCall("5550100", 0, 65000);
        // With the setting "1", a note also saves the recording.
        saveOnCommentEdit("1");
        notificationAction(AppActionBroadcastReceiver.getAddNoteAction(), "id", id, "Call back on Tuesday");

        assertEquals("Call back on Tuesday", AppRun.row(id).getExtraInfo());
        // The setting saves a recording whose comment is edited
        assertTrue(AppRun.row(id).isKindOne());
    }

    @Test
    public void theNotificationsSaveSavesTheRecording() throws Exception {
        int id = RecordingDetailsTest.insertCall("5550100", 0, 65000);
        // No note is attached here: the save action only needs the id.
        notificationAction(AppActionBroadcastReceiver.getSaveAction(), "rec-id", id, null);

        assertTrue(AppRun.row(id).isKindOne());
    }

    @Test
    public void theUtilsServiceSavesAndSetsTheTitle() throws Exception {
        int saved = RecordingDetailsTest.insertCall("5550100", 0, 65000);
        int titled = RecordingDetailsTest.insertCall("5550101", 1, 5000);
        // With the setting "2", a note must leave the recording unsaved, which the last assertion
        // checks.
        saveOnCommentEdit("2");

        // Action 5 with rec-id is expected to save the recording.
        Intent save = new Intent(AppRun.app(), UtilsIntentService.class).putExtra("action", 5).putExtra("rec-id", saved);
        Robolectric.buildService(UtilsIntentService.class, save).create().startCommand(0, 1);
        waitFor(() -> AppRun.row(saved).isKindOne());

        // Action 9 with id and a note is expected to set the title; startId 2 marks it as a second
        // command.
        Intent note = withNote(new Intent(AppRun.app(), UtilsIntentService.class).putExtra("action", 9).putExtra("id", titled), "Quote");
        Robolectric.buildService(UtilsIntentService.class, note).create().startCommand(0, 2);
        waitFor(() -> "Quote".equals(AppRun.row(titled).getExtraInfo()));
        assertFalse(AppRun.row(titled).isKindOne());
    }
}
