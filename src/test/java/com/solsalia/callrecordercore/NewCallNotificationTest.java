/*
 * Drives the new-call notification end to end under Robolectric: a call is placed through AppRun,
 * the notification posted for it is fetched, its wearable reply action is fired with a typed note,
 * and its last action is fired as Save. settle() pumps the main looper so the broadcasts and the
 * work they queue finish before the database is read. The note is checked through a fresh
 * CallDatabase connection, and the save through the latest recording's kind.
 */
package com.solsalia.callrecordercore;

import static com.solsalia.callrecordercore.AutomaticRecordingTest.NUMBER;
import static com.solsalia.callrecordercore.AutomaticRecordingTest.latest;
import static com.solsalia.callrecordercore.AutomaticRecordingTest.notification;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.solsalia.callrecorder.AppRun;
import com.solsalia.callrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The actions of the new-call notification: a typed note and save. */
@RunWith(RobolectricTestRunner.class)
public class NewCallNotificationTest {

    @Before
    public void setUp() {
        // WorkManager must be set up for tests before any code enqueues work, and the
        // SynchronousExecutor runs queued work on the calling thread rather than a pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(AppRun.app(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Granted up front so the permission checks in the recording and notification paths pass.
        shadowOf(AppRun.app()).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE",
                "android.permission.READ_CALL_LOG", "android.permission.READ_MEDIA_AUDIO", "android.permission.POST_NOTIFICATIONS");
        AppRun.pastIntroduction();
        // Every source the shadow MediaPlayer opens reports a 3000 ms duration and no preparation
        // delay, so the fake recording files have a length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /**
     * Twenty rounds of a 25 ms sleep followed by running the main looper's queue, about half a
     * second in all, so work posted from other threads reaches the main thread and runs.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void noteActionStoresTheTypedNoteAndSaveActionSaves() throws Exception {
        AppRun.call(NUMBER);
        // The id is captured before any action so that the later check reads this exact row.
        int id = latest().getId();

        // the reply action (with its text field) that the notification carries for watches
        Notification n = notification(1235);
        // The WearableExtender reads the actions kept for watches, and the first of them is the
        // reply action that carries the RemoteInput.
        NotificationCompat.Action reply = new NotificationCompat.WearableExtender(n).getActions().get(0);
        RemoteInput[] inputs = reply.getRemoteInputs();
        Bundle typed = new Bundle();
        // The text is stored under the input's own result key, as a watch's reply field would
        // store it.
        typed.putCharSequence(inputs[0].getResultKey(), "Call back on Tuesday");
        Intent filled = new Intent();
        RemoteInput.addResultsToIntent(inputs, filled, typed);
        // Sending with a fill-in intent merges the typed results into the PendingIntent's own
        // intent.
        reply.getActionIntent().send(AppRun.app(), 0, filled);
        settle();
        CallDatabase db = new CallDatabase(AppRun.app());
        db.openReadable();
        assertEquals("Call back on Tuesday", db.getCommentSubject(id));
        db.closeDb();

        // Save is taken as the last phone action, and its title is checked so that a reordering of
        // the actions fails here rather than firing the wrong action.
        Notification.Action save = n.actions[n.actions.length - 1];
        assertEquals(AppRun.app().getString(R.string.save), save.title.toString());
        save.actionIntent.send();
        settle();
        // Kind 1 is what the save action must leave on the row.
        assertEquals(1, latest().getKind());
    }
}
