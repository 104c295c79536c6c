/*
 * Checks that rows written to the recordings database through CallDatabase appear in, move between
 * and leave the lists that the main activity's list providers load. Each test first creates rows
 * through record or insert, which also create an empty file at the row's path. It then reads them
 * back through main.createListProvider(type).loadRecordings(), so the database and the list code
 * are checked together. setUp fetches the application and launches MainActivity before every test.
 * Each helper that opens a CallDatabase closes it before returning.
 */
package com.solsalia.callrecordercore;

import static com.solsalia.callrecorder.AppRun.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.solsalia.callrecorder.AppRun;
import com.solsalia.callrecorder.MainActivity;
import com.solsalia.callrecordercore.cloud.SyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.bookmarks.Bookmark;
import app.calls.support.RecordListFragment;
import app.calls.support.RecordingPathBuilder;

/** The recordings database (recordings.db) as the main screen's lists and the services use it. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsDatabaseTest {
    /**
     * Type codes handed to createListProvider; each is named after the list it selects in these
     * tests.
     */
    private static final int INBOX = 0, SAVED = 1, TRASH = 3, VOICE = 7;

    private Application app;
    private MainActivity main;

    @Before
    public void setUp() {
        app = AppRun.app();
        main = AppRun.launch().get();
    }

    /** A call recording as RecordingService's AudioRecorder writes and inserts it. */
    private RecordingEntry record(String number, long date) throws IOException {
        // The path is built from the number, direction 1, the m4a extension and the call date. The
        // row then takes the current recording_mode preference, which falls back to 1 when unset.
        String path = RecordingPathBuilder.buildFilePath(app, number, 1, "m4a", new Date(date), false, false);
        return insert(path, number, date, 1, ServiceUtil.getIntPref(app, "recording_mode", 1));
    }

    /**
     * The file is created before the row exists because later tests assert that removing a row
     * also deletes its file. createNewFile returns false when a file already sits at the path, so
     * two recordings that build the same path fail the test here. The row is read back by the id
     * that insertRecordingRow returns, and closeDb runs in finally even if the insert throws.
     */
    private RecordingEntry insert(String path, String number, long date, int direction, int mode) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        CallDatabase db = new CallDatabase(app, 1);
        try {
            return db.getRecording(db.insertRecordingRow("", path, number, date, direction, "", 0, mode, 2, null));
        } finally {
            db.closeDb();
        }
    }

    /**
     * Ids keep the order in which the provider loads them, and the trimming test compares that
     * order exactly.
     */
    private List<Integer> list(int type) {
        List<Integer> ids = new ArrayList<>();
        for (Object r : main.createListProvider(type).loadRecordings()) ids.add(((RecordingEntry) r).getId());
        return ids;
    }

    /**
     * Returns null when the id is not in the list, so a caller that dereferences the result fails
     * with a NullPointerException.
     */
    private RecordingEntry find(int type, int id) {
        for (Object r : main.createListProvider(type).loadRecordings()) {
            if (((RecordingEntry) r).getId() == id) return (RecordingEntry) r;
        }
        return null;
    }


    @Test
    public void recordingInsertedByTheServiceIsListedInTheInbox() throws Exception {
        RecordingEntry r = record("+31612345678", System.currentTimeMillis());
        RecordingEntry listed = find(INBOX, r.getId());
        assertEquals("+31612345678", listed.getLookupKey());
        assertEquals(r.getPath(), listed.getPath());
        assertFalse(list(SAVED).contains(r.getId()));
    }

    @Test
    public void savingMovesARecordingToTheSavedList() throws Exception {
        RecordingEntry r = record("+31612345678", System.currentTimeMillis());
        main.createListProvider(INBOX).saveRecordings(Collections.singletonList(r), false);
        assertFalse(list(INBOX).contains(r.getId()));
        assertTrue(list(SAVED).contains(r.getId()));
    }

    @Test
    public void deletedRecordingGoesToTheTrashComesBackAndIsThenRemovedForGood() throws Exception {
        // This recording is one minute older, so once r is in the trash it is the newest recording
        // still outside it.
        RecordingEntry older = record("+31687654321", System.currentTimeMillis() - 60000);
        RecordingEntry r = record("+31612345678", System.currentTimeMillis());
        RecordListFragment.RecordListHost trash = main.createListProvider(TRASH);

        assertTrue(main.createListProvider(INBOX).deleteRecordings(Collections.singletonList(r), false, true));
        assertFalse(list(INBOX).contains(r.getId()));
        // A trashed row is still loaded, by the trash provider, and reports kind 2.
        assertEquals(2, find(TRASH, r.getId()).getKind());
        // the latest recording that the new-call notification and the details screen show is
        // the newest one outside the trash
        CallDatabase db = new CallDatabase(app, 1);
        assertEquals(older.getId(), db.getLatestUnsaved().getId());
        assertEquals(older.getId(), db.getLatestSaved().getId());
        db.closeDb();

        // Saving from the trash provider is the restore path: the row leaves the trash and lands
        // in the saved list.
        trash.saveRecordings(Collections.singletonList(find(TRASH, r.getId())), false);
        assertFalse(list(TRASH).contains(r.getId()));
        assertTrue(list(SAVED).contains(r.getId()));

        main.createListProvider(SAVED).deleteRecordings(Collections.singletonList(find(SAVED, r.getId())), false, true);
        // Earlier starts are cleared, so the next started service can only come from
        // deletePermanently.
        shadowOf(app).clearStartedServices();
        trash.deletePermanently(Collections.singletonList(find(TRASH, r.getId())), false, true);
        // the sync service removes what the trash let go
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        SyncService service = Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1).get();
        // SyncService does its work on its own looper, read here through reflection. Idling that
        // looper finishes the queued removal before the row and file are checked.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        assertNull(row(r.getId()));
        assertFalse(new File(r.getPath()).exists());
    }

    @Test
    public void inboxIsTrimmedToItsLimit() throws Exception {
        // Limits are written as strings because they are stored as string preferences. With a
        // limit of 2, the four recordings below leave only the two newest in the inbox.
        ServiceUtil.putStringPref(app, "inbox_max_rec_limit", "2");
        ServiceUtil.putStringPref(app, "inbox_max_trash_limit", "1");
        long now = System.currentTimeMillis();
        RecordingEntry oldest = record("0611111111", now - 4000);
        RecordingEntry older = record("0622222222", now - 3000);
        RecordingEntry newer = record("0633333333", now - 2000);
        RecordingEntry newest = record("0644444444", now - 1000);

        assertEquals(List.of(newest.getId(), newer.getId()), list(INBOX));
        // past the limit and its margin, the oldest is removed with its file
        assertNull(row(oldest.getId()));
        assertFalse(new File(oldest.getPath()).exists());
        // The second oldest is no longer listed, yet its row remains with kind 0; only the oldest
        // loses its row.
        assertEquals(0, row(older.getId()).getKind());
    }

    @Test
    public void bookmarksAreAddedListedAndDeleted() throws Exception {
        RecordingEntry r = record("+31612345678", System.currentTimeMillis());
        CallDatabase db = new CallDatabase(app, 1);
        // Bookmarks are inserted latest first, so the load order checked below must come from
        // their times of 2000 and 9000, not from insertion order.
        int late = db.insertBookmarkNoComment(r.getId(), 0, 9000);
        int early = db.insertBookmarkNoComment(r.getId(), 0, 2000);
        db.updateBookmarkComment(early, "price");
        db.closeDb();

        List<Bookmark> bookmarks = row(r.getId()).loadMatchingEntries();
        assertEquals(2, bookmarks.size());
        assertEquals(early, bookmarks.get(0).getId());
        assertEquals("price", bookmarks.get(0).getComment());
        assertEquals(9000, bookmarks.get(1).getTime());

        // The same CallDatabase object is reopened after closeDb and used again.
        db.openWritable();
        db.deleteBookmark(late);
        assertTrue(db.hasBookmarkAt(r.getId(), 0, 2000));
        db.closeDb();
        List<Bookmark> left = row(r.getId()).loadMatchingEntries();
        assertEquals(1, left.size());
        assertEquals(early, left.get(0).getId());
    }

    @Test
    public void contactAndNumberOfARecordingAreUpdated() throws Exception {
        // The first recording starts with no number. The second has its own number, so the later
        // rename by number must leave its contact name empty.
        RecordingEntry r = record("", System.currentTimeMillis());
        RecordingEntry other = record("0699999999", System.currentTimeMillis());
        CallDatabase db = new CallDatabase(app, 1);
        // The apostrophe in the name checks that a quote character is stored and read back exactly
        // as given.
        db.updateContactAndNumber(r.getId(), "0612345678", "Ann O'Lee");
        db.closeDb();
        RecordingEntry listed = find(INBOX, r.getId());
        assertEquals("0612345678", listed.getLookupKey());
        assertEquals("Ann O'Lee", listed.getContactName());

        main.createListProvider(INBOX).updateContactName("0612345678", "Ann Lee");
        assertEquals("Ann Lee", find(INBOX, r.getId()).getContactName());
        assertEquals("", find(INBOX, other.getId()).getContactName());
    }

    @Test
    public void voiceListHoldsOnlyVoiceRecordings() throws Exception {
        RecordingEntry call = record("+31612345678", System.currentTimeMillis());
        // as the voice recorder inserts its recordings: no number, direction 2, mode 3
        String path = RecordingPathBuilder.buildFilePath(app, "", 2, "m4a", new Date(), false, true);
        // insert is called directly to set direction 2 and mode 3, which record always sets to 1
        // and the recording_mode value.
        RecordingEntry voice = insert(path, "", System.currentTimeMillis(), 2, 3);

        assertEquals(List.of(voice.getId()), list(VOICE));
        assertTrue(list(INBOX).contains(call.getId()));
        assertFalse(list(INBOX).contains(voice.getId()));
        assertFalse(list(SAVED).contains(voice.getId()));
    }
}
