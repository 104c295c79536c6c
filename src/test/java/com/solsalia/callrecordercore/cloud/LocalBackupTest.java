/*
 * Checks that recordings, with their comments and bookmarks, survive a round trip through the
 * local backup. The first test writes rows and audio files through CallDatabase and runs
 * SyncService with action 6 to write the backup. It then deletes the database while the files
 * stay, confirms the restore from the introduction's restore page and dialog, and reads the rows
 * back. The second test drives RecordingBackup and RecordingSerializer directly with compression
 * 2, once through the backup file and once through an in-memory cloud list stream.
 */
package com.solsalia.callrecordercore.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.solsalia.callrecorder.AppRun;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.LayoutResolver.LayoutKey;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.introscreen.IntroductionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.calls.support.RecordingPathBuilder;
import app.cloud.RecordingBackup;
import app.cloud.RecordingSerializer;

/** Local backup (recs.bak) and its restore from the introduction. */
@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {
    /**
     * Application context from AppRun, used for the database, the service actions, the file paths
     * and the preferences in both tests.
     */
    private final Context app = AppRun.app();

    @Test
    public void backupThenRestoreOnAFreshDatabaseBringsTheRecordingsBack() throws Exception {
        // Granted up front so the backup and restore run as they would for a user who allowed
        // access to audio files.
        shadowOf(AppRun.app()).grantPermissions("android.permission.READ_MEDIA_AUDIO");
        CallDatabase db = new CallDatabase(app);
        db.openWritable();
        // Two rows with different dates (1000000 and 2000000 ms) can be told apart after the
        // restore. Only the second one gets a comment and a bookmark.
        db.insertRecordingRow("", file("+15550200"), "+15550200", 1000000, 1, "", 0, 1, 2, null);
        int saved = db.insertRecordingRow("", file("+15550201"), "+15550201", 2000000, 0, "", 0, 1, 2, null);
        // The second row is moved to the inbox before the backup. After the restore it is still
        // read back among the saved recordings, as the assertions below check.
        db.moveToInboxRecording(db.getRecording(saved));
        // The body text passed here, "Two boxes", is what getGroupKey returns on the restored
        // entry.
        db.updateComments(saved, "Order", "Two boxes");
        // One bookmark at 1500 ms; after the restore, loadMatchingEntries must return exactly one
        // entry.
        db.insertBookmarkDefault(saved, 1500, "price");
        // Closed before the sync runs, so the service works on the database by itself and
        // deleteDatabase below can remove the file.
        db.closeDb();

        // Queues action 6; AppRun.sync on the bound service runs it, and the backup must exist
        // afterwards.
        SyncService.startSyncAction(app, 6);
        AppRun.sync(AppRun.bind(SyncService.class));
        assertTrue(RecordingBackup.backupExists());

        // a fresh database; the files stay
        assertTrue(app.deleteDatabase("recordings.db"));

        // the introduction offers the restore
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class,
                new Intent(app, IntroductionActivity.class).putExtra("intro_set_type", 0)).setup().get();
        ((ViewPager) intro.findViewById(R.id.view_pager)).setCurrentItem(
                intro.introPages.indexOfIntro(LayoutKey.RESTORE_RECORDING_LIST_INTRO), false);
        // Lets the page change settle before the restore button is looked up and clicked.
        shadowOf(Looper.getMainLooper()).idle();
        intro.findViewById(R.id.button_restore_recording_list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // AppRun.sync returns the intent the service handled. Its action extra must be 7, the
        // action the restore queues; the default 0 makes a missing extra fail.
        assertEquals(7, AppRun.sync(AppRun.bind(SyncService.class)).getIntExtra("action", 0));

        // both come back (as saved recordings), with their comments and bookmarks
        db.openReadable();
        // Copied into a list because the order of the rows is not fixed; the next lines pick the
        // restored entry by its lookup key.
        List<RecordingEntry> rows = new ArrayList<>(db.getSavedRecordings());
        db.closeDb();
        assertEquals(2, rows.size());
        RecordingEntry restored = rows.get(0).getLookupKey().equals("+15550201") ? rows.get(0) : rows.get(1);
        assertEquals("+15550201", restored.getLookupKey());
        assertEquals(new Date(2000000), restored.getDate());
        assertEquals("Two boxes", restored.getGroupKey());
        assertEquals(1, restored.loadMatchingEntries().size());
        // Only the database was deleted, so the restored path must still point at the file written
        // by the helper below.
        assertTrue(new File(restored.getPath()).exists());
        // A finished restore sets this preference, so the introduction's restore button is not
        // offered again.
        assertTrue(ServiceUtil.getBooleanPref(app, "restore_button_disable", false));
    }

    @Test
    public void base64BackupsAndCloudListsReadBackWhatTheyWrote() throws Exception {
        CallDatabase db = new CallDatabase(app);
        db.openWritable();
        // A single row to back up; its date, 3000000 ms, is checked after the cloud list round
        // trip.
        RecordingEntry rec = db.getRecording(db.insertRecordingRow("", file("+15550202"), "+15550202", 3000000, 1, "", 0, 1, 2, null));
        db.closeDb();

        // The instance initializer sets compression to 2 before backup runs. The first list is
        // empty, so only rec is written.
        new RecordingBackup(app) {{ compression = 2; }}.backup(new ArrayList(), Collections.singletonList(rec));
        // A second instance with the same compression reads the file back. restore(false) must
        // succeed, and getSaved must hold the row.
        RecordingBackup backup = new RecordingBackup(app) {{ compression = 2; }};
        assertTrue(backup.restore(false));
        assertEquals("+15550202", ((RecordingEntry) backup.getSaved().get(0)).getLookupKey());

        RecordingSerializer serializer = new RecordingSerializer(app, 2);
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        // Writes the folder name and the single entry into memory; the same bytes are then read
        // back through readCloudList.
        serializer.writeCloudList(list, "app-folder", Collections.singletonList(rec));
        RecordingSerializer.CloudListResult read = serializer.readCloudList(new ByteArrayInputStream(list.toByteArray()));
        assertEquals("app-folder", read.getRecDir());
        // The date comes back to the millisecond, 3000000 ms.
        assertEquals(new Date(3000000), ((RecordingEntry) read.getRecordings().get(0)).getDate());
    }

    /** A recording's file where the recording service puts it. */
    private String file(String number) throws Exception {
        // buildFilePath is called with the current date, so each call names a separate file in the
        // recording service's layout.
        String path = RecordingPathBuilder.buildFilePath(app, number, 1, "m4a", new Date(), false, false);
        // The directory may not exist yet in a fresh test file system, so it is created before
        // writing.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The number's bytes make the file non-empty; the restore test only checks that it
            // still exists.
            out.write(number.getBytes());
        }
        return path;
    }
}
