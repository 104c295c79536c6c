/*
 * Drives the contact-list screens of the settings under Robolectric against a fake contacts
 * provider that knows a single contact. setUp runs before each test and installs the provider,
 * grants the permissions and moves past the introduction. Helpers open a ContactActivity by its
 * "type" extra, add the contact through the add button and a faked picker result, and read back
 * the Status a call left in the recordings table. The tests check four things: that the lists open
 * from the settings pages, that entries appear and disappear, that an ignored or auto-saved number
 * changes what a call stores, and that read-only lists hide the add button.
 */
package com.solsalia.callrecordercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalia.callrecorder.AppRun;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.devicecontacts.DeviceContactsActivity;
import com.solsalia.callrecordercore.preferences.MainPreferencesActivity;
import com.solsalia.callrecordercore.preferences.RecordingModePreferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The contact lists of the settings. */
@RunWith(RobolectricTestRunner.class)
public class ContactListsTest {
    /**
     * These are the values the fake provider returns and the tests look for. ID is also the last
     * path segment of the picked contact's URI, and the picker returns it parsed as a long.
     */
    static final String NAME = "Ann Lee", NUMBER = "5551234", ID = "7", KEY = "ann-key";

    /** The device's contacts: one contact, found by its id, lookup key or number, or as a phone row. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Answers a query with one row only when the URI's last path segment is the id, the lookup
         * key, the number or "phones"; every other query gets an empty cursor, so any other number
         * matches no contact. A null projection falls back to a fixed column set, and columns the
         * switch does not fill, such as the photo URI, stay null in the row.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String[] columns = projection != null ? projection : new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.Contacts.LOOKUP_KEY,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_URI};
            MatrixCursor cursor = new MatrixCursor(columns);
            String last = uri.getLastPathSegment();
            if (last.equals(ID) || last.equals(KEY) || last.equals(NUMBER) || last.equals("phones")) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    switch (columns[i]) {
                        case ContactsContract.Contacts._ID:
                        // The contact id and a phone row's contact id both carry ID, so a phone
                        // row leads back to the same contact.
                        case ContactsContract.CommonDataKinds.Phone.CONTACT_ID: row[i] = ID; break;
                        case ContactsContract.Contacts.LOOKUP_KEY: row[i] = KEY; break;
                        case ContactsContract.Contacts.DISPLAY_NAME: row[i] = NAME; break;
                        case ContactsContract.CommonDataKinds.Phone.NUMBER: row[i] = NUMBER; break;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * The provider is read-only: writes change nothing and report no rows and no URI.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        // Registers the fake under the contacts authority, so the app's ContactsContract queries
        // reach DeviceContacts.
        Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY);
        shadowOf(AppRun.app()).grantPermissions("android.permission.READ_CONTACTS", "android.permission.RECORD_AUDIO",
                "android.permission.READ_PHONE_STATE", "android.permission.READ_CALL_LOG", "android.permission.READ_MEDIA_AUDIO");
        AppRun.pastIntroduction();
    }

    /**
     * Runs the tasks queued on the main looper, so posted work such as list reloads and dialog
     * results finishes before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A null type leaves the extra out entirely; listWithoutTypeOpensEmptyWithoutAddButton relies
     * on that.
     */
    private static ContactActivity open(String type) {
        Intent intent = new Intent(AppRun.app(), ContactActivity.class);
        if (type != null) intent.putExtra("type", type);
        return Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
    }

    /** The activity the click started, built and shown. */
    private static ContactActivity started(Activity from, String type) {
        // Robolectric records started activities without starting them, so this takes the recorded
        // intent, checks its target and type, and builds the activity from it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(type, next.getStringExtra("type"));
        return Robolectric.buildActivity(ContactActivity.class, next).setup().get();
    }

    /**
     * Clicks a button, such as AlertDialog.BUTTON_POSITIVE, on the dialog shown last, then lets
     * the main looper deliver the result.
     */
    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Adds the device contact with the add button and the contacts picker. */
    private static void addContact(ContactActivity list) {
        list.findViewById(R.id.fab).performClick();
        // The add button must fire a pick intent. The test answers it with a contact URI ending in
        // ID, which the fake provider recognises.
        Intent pick = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, ID)));
        idle();
    }

    /**
     * Returns the Status of the first recordings row for the number, or -1 when the call left no
     * row. The finally block closes the database even if the query throws.
     */
    private static int savedStatus(String number) {
        CallDatabase db = new CallDatabase(AppRun.app());
        db.openWritable();
        try (Cursor c = db.getDatabase().rawQuery("select Status from recordings where PhoneNumber=?", new String[]{number})) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            db.closeDb();
        }
    }

    @Test
    public void recordAndIgnoreListsOpenFromTheRecordingModePage() {
        // Idling lets the fragment transaction of the page run before the fragment is looked up by
        // its tag.
        RecordingModePreferenceActivity mode = Robolectric.buildActivity(RecordingModePreferenceActivity.class).setup().get();
        idle();
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) mode.getSupportFragmentManager()
                .findFragmentByTag("automatic_recording_mode_screen");
        page.findPreference("contacts_to_ignore").performClick();
        // The add button being shown means the opened ignore list is editable.
        assertTrue(started(mode, "contacts_to_ignore").findViewById(R.id.fab).isShown());
        // the record list takes over when calls of contacts are recorded no more
        page.findPreference("record_contacts_switch").performClick();
        // The switch opens a confirmation dialog, and the record list entry is clicked only after
        // it is accepted.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        page.findPreference("contacts_to_record").performClick();
        assertTrue(started(mode, "contacts_to_record").findViewById(R.id.fab).isShown());
    }

    @Test
    public void addedContactIsListedAndRemovedUnlisted() {
        ContactActivity list = open("contacts_to_ignore");
        // Nothing has been added yet in this test, so the contact must not be listed.
        assertFalse(AppRun.texts(list).contains(NAME));
        addContact(list);
        assertTrue(AppRun.texts(list).contains(NAME));
        // Newly opened activities read the stored list again: the contact stays on the ignore type
        // and is not shared with the record type.
        assertTrue(AppRun.texts(open("contacts_to_ignore")).contains(NAME));
        assertFalse(AppRun.texts(open("contacts_to_record")).contains(NAME));
        // the recording mode page counts the list
        RecordingModePreferenceActivity mode = Robolectric.buildActivity(RecordingModePreferenceActivity.class).setup().get();
        idle();
        // The entry's summary shows the list's size, here 1 for the one contact added.
        assertTrue(((PreferenceFragmentCompat) mode.getSupportFragmentManager().findFragmentByTag("automatic_recording_mode_screen"))
                .findPreference("contacts_to_ignore").getSummary().toString().contains("1"));

        // The content fragment's root view is the RecyclerView. Clicking its first row opens a
        // dialog whose first list item removes the contact.
        RecyclerView rows = (RecyclerView) list.getSupportFragmentManager().findFragmentById(R.id.content).getView();
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        AlertDialog remove = (AlertDialog) ShadowDialog.getLatestDialog();
        remove.getListView().performItemClick(null, 0, 0);
        idle();
        assertFalse(AppRun.texts(list).contains(NAME));
        assertFalse(AppRun.texts(open("contacts_to_ignore")).contains(NAME));
    }

    @Test
    public void ignoredNumberIsNotRecorded() throws Exception {
        // With the contact on the ignore list, a call from NUMBER leaves no row (-1), while a call
        // from another number is stored with Status 0.
        addContact(open("contacts_to_ignore"));
        assertTrue(AppRun.call(NUMBER));
        assertEquals(-1, savedStatus(NUMBER));
        assertTrue(AppRun.call("5559876"));
        assertEquals(0, savedStatus("5559876"));
    }

    @Test
    public void autoSavedNumberIsSaved() throws Exception {
        // the list MoreOptionsPreferenceFragment opens (the pro edition's entry)
        addContact(open("contacts_to_autosave"));
        // A call from an auto-saved number is stored with Status 1.
        assertTrue(AppRun.call(NUMBER));
        assertEquals(1, savedStatus(NUMBER));
    }

    @Test
    public void alertAndSpamListsShowWithoutAddButton() {
        CallDatabase db = new CallDatabase(AppRun.app());
        db.openWritable();
        // Seeds one alert of Kind 0 and one of Kind 1. The reminder list must show only the first
        // and the spam list only the second.
        db.getDatabase().execSQL("insert into alerts(PhoneNumber, Kind, Name) values(?, 0, ?), (?, 1, ?)",
                new Object[]{"5550001", "Remind Bob", "5550002", "Spam Inc"});
        db.closeDb();

        MainPreferencesActivity settings = Robolectric.buildActivity(MainPreferencesActivity.class).setup().get();
        idle();
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("main-preference-fragment");
        ((PreferenceScreen) root.findPreference("contact_filter_screen")).performClick();
        idle();
        PreferenceFragmentCompat alerts = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("contact_filter_screen");

        alerts.findPreference("reminder_contacts").performClick();
        ContactActivity reminders = started(settings, "contacts_list_alert");
        List<String> texts = AppRun.texts(reminders);
        assertTrue(texts.contains("Remind Bob"));
        assertFalse(texts.contains("Spam Inc"));
        // Lists filled from the alerts table offer no add button.
        assertEquals(View.GONE, reminders.findViewById(R.id.fab).getVisibility());

        alerts.findPreference("spam_contacts").performClick();
        ContactActivity spam = started(settings, "contacts_list_spam");
        assertTrue(AppRun.texts(spam).contains("Spam Inc"));
        assertEquals(View.GONE, spam.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void listWithoutTypeOpensEmptyWithoutAddButton() {
        ContactActivity list = open(null);
        RecyclerView rows = (RecyclerView) list.getSupportFragmentManager().findFragmentById(R.id.content).getView();
        // With no type extra, the adapter has no rows at all.
        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals(View.GONE, list.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void devicePickerListsContactsAndReturnsTheChosenId() {
        // The device picker is tested on its own and lists the provider's contact directly.
        DeviceContactsActivity picker = Robolectric.buildActivity(DeviceContactsActivity.class).setup().get();
        idle();
        assertTrue(AppRun.texts(picker).contains(NAME));
        assertTrue(AppRun.texts(picker).contains(NUMBER));
        picker.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Picking the row finishes the picker with RESULT_OK and the contact id as a long extra:
        // ID "7" becomes 7L.
        assertEquals(7L, shadowOf(picker).getResultIntent().getLongExtra("contactID", 0));
    }
}
