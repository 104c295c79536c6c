/*
 * Exercises the recording details screen and the comment editor as a user reaches them from the
 * main list, with a fake contacts provider so contact lookups resolve without a real address book.
 * A test inserts a recording with insertCall, launches the main screen, taps its list row, and
 * builds RecordingDetailsActivity from the intent that the tap started. tapAction then picks an
 * entry in the details action list by its title. Outcomes are read from the queue of started
 * activities, from dialogs, or from the recording's row via AppRun.row. Contact picking also
 * drives SyncService, and the last test purges the row between the tap and the screen opening.
 */
package com.solsalia.callrecordercore;

import static com.solsalia.callrecorder.AppRun.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalia.callrecorder.AppRun;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.cloud.SyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.List;

/** A recording's details, its actions, the comment editor and contact assignment, from the list. */
@RunWith(RobolectricTestRunner.class)
public class RecordingDetailsTest {
    /** The phone's contacts: Alice (5550100, contact 3) and Bob (5550199, contact 7, picked as data row 70). */
    public static class Contacts extends ContentProvider {
        /**
         * Each entry holds contact id, display name, number and lookup key, in that order; lookups
         * match on the number at index 2.
         */
        private static final Object[][] PEOPLE = {{3L, "Alice", "5550100", "alice-key"}, {7L, "Bob", "5550199", "bob-key"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String path = uri.getPath();
            // For a phone lookup the last path segment is the number, and each match returns name,
            // id and lookup key. An unknown number such as 5550123 gets an empty cursor, which the
            // contact test relies on.
            if (path.startsWith("/phone_lookup/")) {
                MatrixCursor c = new MatrixCursor(new String[]{"display_name", "_id", "lookup"});
                for (Object[] p : PEOPLE)
                    if (p[2].equals(uri.getLastPathSegment())) c.addRow(new Object[]{p[1], p[0], p[3]});
                return c;
            }
            // Only the picked data row 70 is known, and it resolves to contact 7 (Bob).
            if (path.equals("/data/phones/70"))
                return cursor(Phone.CONTACT_ID, 7L);
            // A number query by contact id ignores the selection text and compares args[0] with
            // the id as a string, so "7" yields 5550199.
            if (path.equals("/data/phones") && args != null)
                for (Object[] p : PEOPLE)
                    if (String.valueOf(p[0]).equals(args[0])) return cursor(Phone.NUMBER, p[2]);
            // Any other query gets an empty cursor with the requested columns, or with a single
            // _id column if none were requested, so callers see zero rows and never a null cursor.
            return new MatrixCursor(projection != null ? projection : new String[]{"_id"});
        }

        /**
         * Builds a one-row, one-column cursor holding a single value.
         */
        private static Cursor cursor(String column, Object value) {
            MatrixCursor c = new MatrixCursor(new String[]{column});
            c.addRow(new Object[]{value});
            return c;
        }

        /**
         * The provider has no writes, and onCreate returns true so that Robolectric registers it.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void contacts() {
        AppRun.forgetFileProviderRoots();
        // Registered under ContactsContract.AUTHORITY, so every contacts URI the app queries
        // reaches the fake.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** A call recording as the recording service stores it: a file, its row, then its duration. */
    static int insertCall(String number, int direction, int durationMs) throws Exception {
        // Recordings go into a calls folder under the app's files directory, and mkdirs is a no-op
        // when the folder already exists.
        File dir = new File(AppRun.app().getFilesDir(), "calls");
        dir.mkdirs();
        // nanoTime keeps file names distinct when one test inserts several recordings.
        File file = new File(dir, "call" + System.nanoTime() + ".amr");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file receives only the AMR header text, so it exists, is not empty and begins as
            // an AMR file does.
            out.write("#!AMR\n".getBytes("ISO-8859-1"));
        }
        CallDatabase db = new CallDatabase(AppRun.app());
        db.openWritable();
        try {
            // The row is inserted first and its duration is set by a second call afterwards, in
            // the same order the recording service uses.
            int id = db.insertRecordingRow("", file.getPath(), number, System.currentTimeMillis(), direction, "", 0, 1, 2, null);
            // For example, 65000 ms is shown later as 1:05.
            db.updateDuration(id, durationMs);
            return id;
        } finally {
            // The connection is closed even when the insert or the update throws.
            db.closeDb();
        }
    }


    /**
     * Twenty rounds of a 50 ms sleep and a main-looper pass, about one second, so that the list's
     * background load can post its result.
     */
    static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The main screen with its list loaded. */
    static Activity launch() throws Exception {
        // The main screen is launched and then settled so that its list is filled before any row
        // is looked up.
        Activity main = AppRun.launch().get();
        settle();
        return main;
    }

    /** The list's only recording row. */
    static View listRow(Activity main) {
        // Only recording rows contain a durationtext view, so other list children are skipped. The
        // first recording row found is returned.
        RecyclerView list = main.findViewById(R.id.rec_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.durationtext) != null) return list.getChildAt(i);
        throw new AssertionError("no recording in the list");
    }

    static Intent nextActivity() {
        // Each call removes the intent it returns from the queue of started activities.
        return shadowOf(AppRun.app()).getNextStartedActivity();
    }

    /** Taps the recording in the inbox and opens the screen that the tap starts. */
    static ActivityController<RecordingDetailsActivity> openDetails() throws Exception {
        Activity main = launch();
        // The queue is cleared so that the next started activity is the one started by the tap.
        shadowOf(AppRun.app()).clearNextStartedActivities();
        listRow(main).performClick();
        Intent details = nextActivity();
        assertEquals(RecordingDetailsActivity.class.getName(), details.getComponent().getClassName());
        // setup() drives the activity through create, start and resume, so its views and actions
        // exist.
        return Robolectric.buildActivity(RecordingDetailsActivity.class, details).setup();
    }

    static void tapAction(Activity details, int title) {
        ListView list = details.findViewById(R.id.list);
        String text = details.getString(title);
        // The adapter's items are the action titles themselves, so an action is found by comparing
        // each item with its string.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i))) {
                // The queue is cleared just before the click so that nextActivity returns what
                // this action started.
                shadowOf(AppRun.app()).clearNextStartedActivities();
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no action " + text);
    }

    @Test
    public void tappingARecordingShowsItsDetails() throws Exception {
        // Direction 0 with 5550100 is shown as an incoming call from Alice, and 65000 ms is 65 s,
        // which is 1:05.
        int id = insertCall("5550100", 0, 65000);
        Activity details = openDetails().get();

        List<String> texts = AppRun.texts(details);
        assertTrue(texts.toString(), texts.contains("Alice"));
        assertTrue(texts.toString(), texts.contains("5550100"));
        assertTrue(texts.toString(), texts.contains(details.getString(R.string.incoming)));
        assertTrue(texts.toString(), texts.contains("1:05"));
        // kk:mm is the 1 to 24 hour format; the whole joined text is searched because the time may
        // sit inside a longer string.
        String time = new SimpleDateFormat("kk:mm").format(row(id).getDate());
        assertTrue(texts.toString(), texts.toString().contains(time));
    }

    @Test
    public void playOpensThePlayer() throws Exception {
        int id = insertCall("5550100", 0, 65000);
        Activity details = openDetails().get();
        tapAction(details, R.string.details_play);

        Intent play = nextActivity();
        assertEquals(row(id).getPath(), play.getStringExtra("filepath"));
        // The player class is loaded by name from the intent, so the test does not depend on which
        // activity the action opens.
        Activity player = Robolectric.buildActivity(
                Class.forName(play.getComponent().getClassName()).asSubclass(Activity.class), play).setup().get();
        assertTrue(AppRun.texts(player).toString(), AppRun.texts(player).contains("Alice"));
    }

    @Test
    public void shareSendsTheFile() throws Exception {
        int id = insertCall("5550100", 0, 65000);
        Activity details = openDetails().get();
        tapAction(details, R.string.share);

        // Share goes through a chooser, so the ACTION_SEND intent is the one carried in
        // EXTRA_INTENT.
        Intent send = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the FileProvider authority whose last segment is the
        // recording's file name.
        assertEquals(new File(row(id).getPath()).getName(), stream.getLastPathSegment());
        assertEquals("com.solsalia.callrecorder.fileprovider", stream.getAuthority());
    }

    @Test
    public void saveMovesTheRecordingToSaved() throws Exception {
        int id = insertCall("5550100", 0, 65000);
        Activity details = openDetails().get();
        tapAction(details, R.string.save);

        assertTrue(row(id).isKindOne());
        // A saved recording is offered no Save
        ListView actions = details.findViewById(R.id.list);
        // After saving, the action list is checked item by item to make sure none of them is Save.
        for (int i = 0; i < actions.getAdapter().getCount(); i++)
            assertFalse(details.getString(R.string.save).equals(actions.getAdapter().getItem(i)));
    }

    @Test
    public void deleteMovesTheRecordingToTheTrash() throws Exception {
        int id = insertCall("5550100", 0, 65000);
        Activity details = openDetails().get();
        tapAction(details, R.string.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Kind 2 is the trash, and the details screen finishes because its recording left the
        // inbox.
        assertEquals(2, row(id).getKind());
        assertTrue(details.isFinishing());
    }

    @Test
    public void callDialsTheNumber() throws Exception {
        insertCall("5550100", 1, 65000);
        Activity details = openDetails().get();
        tapAction(details, R.string.details_call);

        Intent dial = nextActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number is passed as a tel: URI to the dialer, which does not place the call itself.
        assertEquals("tel:5550100", dial.getDataString());
    }

    @Test
    public void contactAddsAnUnknownNumberToTheContacts() throws Exception {
        // 5550123 is not in the fake contacts, so the Contact action offers to add it.
        insertCall("5550123", 1, 65000);
        Activity details = openDetails().get();
        tapAction(details, R.string.details_contact);

        Intent insert = nextActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals("5550123", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    /** Edits the subject in the comment editor opened from the details, then presses back. */
    static ActivityController<CommentsActivity> editAndLeave(String saveOnExit, String subject) throws Exception {
        // commit() writes the setting synchronously, so the editor reads it when it exits.
        PreferenceManager.getDefaultSharedPreferences(AppRun.app()).edit()
                .putString("save_on_comment_edit_exit", saveOnExit).commit();
        Activity details = openDetails().get();
        tapAction(details, R.string.edit_comment);
        ActivityController<CommentsActivity> editor = Robolectric.buildActivity(CommentsActivity.class, nextActivity()).setup();
        ((EditText) editor.get().findViewById(R.id.editTextCommentSubject)).setText(subject);
        // Back triggers the editor's exit handling, which follows the stored setting.
        editor.get().getOnBackPressedDispatcher().onBackPressed();
        return editor;
    }

    static void closeIfFinishing(ActivityController<CommentsActivity> editor) {
        // Only a finishing editor is torn down; in the ask case the editor must stay alive until
        // its dialog is answered.
        if (editor.get().isFinishing()) editor.pause().stop().destroy();
    }

    @Test
    public void leavingTheCommentEditorWithAlwaysSavesTheRecording() throws Exception {
        int always = insertCall("5550100", 0, 65000);
        // The setting "1" both stores the subject and saves the recording.
        ActivityController<CommentsActivity> editor = editAndLeave("1", "Invoice");
        closeIfFinishing(editor);
        assertEquals("Invoice", row(always).getExtraInfo());
        assertTrue(row(always).isKindOne());
    }

    @Test
    public void leavingTheCommentEditorWithNeverKeepsTheRecordingInTheInbox() throws Exception {
        int never = insertCall("5550100", 0, 65000);
        // With the setting "2" the editor finishes at once and stores the subject, but the
        // recording stays in the inbox.
        ActivityController<CommentsActivity> editor = editAndLeave("2", "Lunch");
        assertTrue(editor.get().isFinishing());
        closeIfFinishing(editor);
        assertEquals("Lunch", row(never).getExtraInfo());
        assertFalse(row(never).isKindOne());
    }

    @Test
    public void leavingTheCommentEditorWithAskAsksFirst() throws Exception {
        int ask = insertCall("5550100", 0, 65000);
        // With the setting "0" the editor does not finish until the user confirms in its dialog.
        ActivityController<CommentsActivity> editor = editAndLeave("0", "Offer");
        assertFalse(editor.get().isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok).performClick();
        assertTrue(editor.get().isFinishing());
        closeIfFinishing(editor);
        assertEquals("Offer", row(ask).getExtraInfo());
        assertTrue(row(ask).isKindOne());
    }

    @Test
    public void pickingAContactSetsTheRecordingsNameAndContact() throws Exception {
        // A hidden number: the list offers to pick its contact
        int id = insertCall("", 0, 30000);
        Activity main = launch();
        shadowOf(AppRun.app()).clearNextStartedActivities();
        // The contact button appears on a row whose number is empty.
        listRow(main).findViewById(R.id.contactbtn).performClick();

        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Data row 70 in Phone.CONTENT_URI resolves through the fake to contact 7, Bob.
        Intent picked = new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, 70));
        // receiveResult delivers the pick to the main screen's onActivityResult.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, picked);
        settle();

        // SyncService is asked to assign the contact (action 10)
        Intent assign = shadowOf(AppRun.app()).getNextStartedService();
        // Started services are drained until the one with action 10 appears; if the queue runs
        // out, assign is null and the next assertion fails.
        while (assign != null && assign.getIntExtra("action", 0) != 10)
            assign = shadowOf(AppRun.app()).getNextStartedService();
        assertNotNull(assign);
        assertEquals(SyncService.class.getName(), assign.getComponent().getClassName());
        Robolectric.buildService(SyncService.class, assign).create().startCommand(0, 1);
        // Polls for up to 200 rounds of 50 ms, about 10 s, and stops as soon as a contact name
        // appears on the row.
        for (int i = 0; i < 200 && row(id).getContactName().isEmpty(); i++) Thread.sleep(50);

        assertEquals("Bob", row(id).getContactName());
        // The lookup key ends up holding Bob's number, found by querying the fake by contact id 7.
        assertEquals("5550199", row(id).getLookupKey());
    }

    @Test
    public void aRecordingThatIsGoneClosesItsScreens() throws Exception {
        int id = insertCall("5550100", 0, 65000);
        Activity main = launch();
        shadowOf(AppRun.app()).clearNextStartedActivities();
        listRow(main).performClick();
        // The details intent is captured before the purge, so the screen later opens for a
        // recording that no longer exists.
        Intent detailsIntent = nextActivity();
        // Purged meanwhile (from the trash, or by the inbox limit) with its file
        CallDatabase db = new CallDatabase(AppRun.app());
        db.openWritable();
        db.purgeRecording(db.getRecording(id));
        db.closeDb();
        assertNull(row(id));

        // Both screens finish on their own when their id has no row.
        assertTrue(Robolectric.buildActivity(RecordingDetailsActivity.class, detailsIntent).setup().get().isFinishing());
        Intent comment = new Intent(AppRun.app(), CommentsActivity.class).putExtra("id", id);
        assertTrue(Robolectric.buildActivity(CommentsActivity.class, comment).setup().get().isFinishing());
    }
}
