/*
 * Exercises the main screen and its recording lists under Robolectric, with a fake phonebook that
 * knows one contact. Tests write recordings straight into CallDatabase through record and trash,
 * then launch MainActivity or a trash RecordingListActivity. rows and waitFor then poll until the
 * lists, which load asynchronously, show the expected rows. select, actionModeMenu and confirm
 * drive selection, the contextual action bar and confirmation dialogs, and status reads the
 * outcome back from the database, where Kind 1 means saved and 2 means trash. Every helper opens
 * its own CallDatabase and closes it before returning, so no connection is left open between
 * steps.
 */
package com.solsalia.callrecordercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.solsalia.callrecorder.AppRun;
import com.solsalia.callrecorder.MainActivity;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecorder.RecordingListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.calls.support.RecordListFragment;

/** The main screen, its tabs and lists, as a returning user (terms agreed) sees them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * One day in milliseconds, used to date recordings in the past.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /** The phone's contacts: Alice has the number 5550101. */
    public static class Phonebook extends android.content.ContentProvider {
        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow the caller's projection. A row is added only for a phone lookup of
            // 5550101 or for the /data/phones listing, so any other number finds no name and shows
            // as a plain number.
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            boolean lookup = uri.getPath().startsWith("/phone_lookup/");
            if ((lookup && uri.getLastPathSegment().equals("5550101")) || uri.getPath().equals("/data/phones")) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case "display_name": row[i] = "Alice"; break;
                        case "_id": row[i] = "7"; break;
                        case "lookup": row[i] = "alice"; break;
                        case "data1": row[i] = "5550101"; break;
                    }
                }
                c.addRow(row);
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void returningUser() {
        // Only READ_CONTACTS is granted; the name lookup in the lists depends on it.
        Robolectric.setupContentProvider(Phonebook.class, android.provider.ContactsContract.AUTHORITY);
        shadowOf(AppRun.app()).grantPermissions("android.permission.READ_CONTACTS");
        AppRun.pastIntroduction();
    }

    @Test
    public void startsToTheMainScreenWithItsTabs() {
        MainActivity a = AppRun.launch().get();
        assertTrue(!a.isFinishing());
        BottomNavigationView nav = a.findViewById(R.id.bottom_navigation);
        List<String> tabs = new ArrayList<>();
        // Only visible menu items are collected, so tabs hidden in the menu do not count.
        for (int i = 0; i < nav.getMenu().size(); i++) {
            if (nav.getMenu().getItem(i).isVisible()) tabs.add(nav.getMenu().getItem(i).getTitle().toString());
        }
        assertEquals(List.of("Inbox", "Saved", "Voice", "More"), tabs);
        // The pager holds one page per visible tab: four.
        assertEquals(4, ((ViewPager) a.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals("Inbox", ((TextView) a.findViewById(R.id.titleLable)).getText().toString());
    }

    @Test
    public void recordingsShowInTheirTabs() {
        // Three days back at 10:00 keeps both inbox calls on the same earlier day, which gives
        // them a shared date header.
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DATE, -3);
        day.set(java.util.Calendar.HOUR_OF_DAY, 10);
        long old = day.getTimeInMillis();
        // 75000 ms later shows as 1:15 and 5000 ms as 0:05; direction 0 and 1 later draw the
        // incoming and outgoing icons.
        record("5550101", 0, old, 75000);
        record("5550102", 1, old + 60000, 5000);
        int saved = record("5550199", 0, old, 1000);
        CallDatabase db = open();
        // Moving the third recording to Saved leaves two rows in the inbox (type 0) and one in
        // list type 1.
        db.moveToInboxRecording(db.getRecording(saved));
        // a voice recording as the voice recorder stores it: mode 3, named by its subject
        int voice = db.insertRecordingRow("", "/sdcard/voice.wav", "", old, 2, "", 0, 3, 2, null);
        db.updateCommentSubject(voice, "Shopping list");
        db.closeDb();

        MainActivity a = AppRun.launch().get();
        // Rows come newest first. bob is the outgoing call made 60000 ms after alice, so bob is on
        // top.
        List<View> inbox = rows(a, 0, 2);
        View bob = inbox.get(0), alice = inbox.get(1);
        // the name from the phone's contacts, else the number
        waitFor("the name and the number", () -> text(alice, R.id.contacttxt).equals("Alice")
                && text(bob, R.id.contacttxt).equals("5550102"));
        // the newest of the day opens it with its date header
        TextView header = bob.findViewById(R.id.separator);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertTrue(header.getText().toString(), header.getText().toString().contains(
                java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(new java.util.Date(old))));
        // The second row of the same day gets no header of its own.
        assertEquals(View.GONE, alice.findViewById(R.id.separator).getVisibility());
        assertEquals("1:15", text(alice, R.id.durationtext));
        assertEquals("0:05", text(bob, R.id.durationtext));
        assertEquals(R.drawable.in_call_small, shadowOf(((ImageView) alice.findViewById(R.id.call_direction)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.out_call_small, shadowOf(((ImageView) bob.findViewById(R.id.call_direction)).getDrawable()).getCreatedFromResId());

        View sam = rows(a, 1, 1).get(0);
        waitFor("the saved number", () -> text(sam, R.id.contacttxt).equals("5550199"));
        ((BottomNavigationView) a.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.bottom_menu_voice);
        assertEquals("Voice", ((TextView) a.findViewById(R.id.titleLable)).getText().toString());
        // Voice recordings show in the list whose type argument is 7, and the row shows the stored
        // subject in place of a contact.
        assertEquals("Shopping list", text(rows(a, 7, 1).get(0), R.id.contacttxt));
    }

    @Test
    public void searchNarrowsTheList() {
        record("5550101", 0, System.currentTimeMillis() - 2 * DAY, 1000);
        record("5550102", 0, System.currentTimeMillis() - DAY, 1000);
        MainActivity a = AppRun.launch().get();
        rows(a, 0, 2);

        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        // Expanding the search item brings up searchEdit. Idling lets that happen before the text
        // is typed.
        menu.findItem(R.id.action_search).expandActionView();
        idle();
        ((EditText) a.findViewById(R.id.searchEdit)).setText("ali");
        List<View> shown = rows(a, 0, 1);
        assertEquals("Alice", text(shown.get(0), R.id.contacttxt));
        ((EditText) a.findViewById(R.id.searchEdit)).setText("555");
        rows(a, 0, 2);
    }

    @Test
    public void multiSelectDeleteMovesRecordingsToTheTrash() {
        int one = record("5550101", 0, System.currentTimeMillis() - DAY, 1000);
        int two = record("5550102", 0, System.currentTimeMillis() - DAY, 1000);
        MainActivity a = AppRun.launch().get();
        // A long click starts selection on the first row, and plain clicks on the rest add them.
        select(a, rows(a, 0, 2));

        // Item 0 of the contextual menu deletes after a confirmation dialog, and both rows end
        // with Kind 2, the trash.
        actionModeMenu(a).performIdentifierAction(0, 0);
        confirm();
        waitFor("both in the trash", () -> status(one) == 2 && status(two) == 2);
        waitFor("the empty inbox", () -> fragmentView(a, 0).findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void multiSelectSaveMovesRecordingsToSaved() {
        int one = record("5550101", 0, System.currentTimeMillis() - DAY, 1000);
        int two = record("5550102", 0, System.currentTimeMillis() - DAY, 1000);
        MainActivity a = AppRun.launch().get();
        select(a, rows(a, 0, 2));

        // Item 2 of the same menu saves: both rows end with Kind 1 and then show in the Saved
        // list, type 1.
        actionModeMenu(a).performIdentifierAction(2, 0);
        confirm();
        waitFor("both saved", () -> status(one) == 1 && status(two) == 1);
        ((BottomNavigationView) a.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.bottom_menu_saved);
        rows(a, 1, 2);
    }

    @Test
    public void emptyInboxShowsItsEmptyState() {
        MainActivity a = AppRun.launch().get();
        waitFor("the empty state", () -> fragmentView(a, 0).findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
        // With no recordings the inbox hides its list and shows its empty layout, image and the
        // tab's name.
        View inbox = fragmentView(a, 0);
        assertEquals(View.GONE, inbox.findViewById(R.id.rec_list_layout).getVisibility());
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.empty_image).getVisibility());
        assertEquals("Inbox", text(inbox, R.id.empty_text));
    }

    @Test
    public void moreDrawerOpensTheListsAndScreensItNames() {
        MainActivity a = AppRun.launch().get();
        ((BottomNavigationView) a.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.bottom_menu_more);
        idle();
        assertEquals("More", ((TextView) a.findViewById(R.id.titleLable)).getText().toString());
        NavigationView drawer = a.findViewById(R.id.navigation_view);
        Menu menu = drawer.getMenu();
        // The drawer menu has no alert_calls item.
        assertEquals(null, menu.findItem(R.id.alert_calls));

        String[][] lists = {{"trash", "Trash"}, {"spam", "Spam"}, {"alert", "Reminder"}};
        int[] ids = {R.id.drawer_trash, R.id.drawer_spam, R.id.drawer_alert};
        for (int i = 0; i < ids.length; i++) {
            while (shadowOf(a).getNextStartedActivity() != null) ;
            menu.performIdentifierAction(ids[i], 0);
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(RecordingListActivity.class.getName(), started.getComponent().getClassName());
            // Each drawer entry starts RecordingListActivity with the list's action; the built
            // activity shows the matching title.
            assertEquals(lists[i][0], started.getAction());
            Activity list = Robolectric.buildActivity(RecordingListActivity.class, started).setup().get();
            assertEquals(lists[i][1], list.getTitle().toString());
        }

        menu.performIdentifierAction(R.id.drawer_settings, 0);
        assertEquals(com.solsalia.callrecordercore.preferences.MainPreferencesActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // with no cloud account yet, the cloud settings begin with the choice of service
        menu.performIdentifierAction(R.id.drawer_cloud_settings, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        menu.performIdentifierAction(R.id.drawer_share, 0);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
    }

    @Test
    public void trashListRestores() {
        int kept = record("5550101", 0, System.currentTimeMillis() - DAY, 1000);
        int other = record("5550102", 0, System.currentTimeMillis() - DAY, 1000);
        trash(kept, other);
        // without the contacts permission, no name refresh redraws the list after the reload
        shadowOf(AppRun.app()).denyPermissions("android.permission.READ_CONTACTS");
        Activity a = trashList();
        // The trash list is type 3, and only its first row is selected.
        select(a, rows(a, 3, 2).subList(0, 1));
        // below the trash's header row, the pressed row shows itself selected
        assertEquals(View.VISIBLE, rows(a, 3, 2).get(0).findViewById(R.id.selectedIcon).getVisibility());

        actionModeMenu(a).performIdentifierAction(2, 0);
        confirm();
        // the selected one goes to Saved, the other stays
        waitFor("restored out of the trash", () -> status(kept) + status(other) == 3);
        rows(a, 3, 1);
        // the reload ends the selection and its bar
        ActionBarContextView bar = find(a.getWindow().getDecorView(), ActionBarContextView.class);
        waitFor("the bar to close", () -> bar == null || bar.getVisibility() != View.VISIBLE);
    }

    @Test
    public void trashListDeletesForGood() throws Exception {
        // A real three-byte file lets the test check that the delete removes it from disk as well
        // as the row.
        java.io.File file = new java.io.File(AppRun.app().getFilesDir(), "calls/gone.amr");
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), new byte[] {1, 2, 3});
        CallDatabase db = open();
        int gone = db.insertRecordingRow("", file.getPath(), "5550101", System.currentTimeMillis(), 0, "", 0, 1, 2, null);
        db.closeDb();
        trash(gone);
        Activity a = trashList();
        select(a, rows(a, 3, 1));

        actionModeMenu(a).performIdentifierAction(0, 0);
        confirm();
        waitFor("the empty trash", () -> fragmentView(a, 3).findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
        // the sync service that the delete asked for removes the row and its file
        Intent request = shadowOf(AppRun.app()).getNextStartedService();
        // Skips other services started during the test until it reaches the sync service's
        // request.
        while (request != null && !SyncServiceName.equals(request.getComponent().getClassName()))
            request = shadowOf(AppRun.app()).getNextStartedService();
        com.solsalia.callrecordercore.cloud.SyncService sync = Robolectric.buildService(
                com.solsalia.callrecordercore.cloud.SyncService.class, request).create().get();
        // Robolectric does not run started services, so the test builds one from the request and
        // calls onStartCommand itself. The service hands its work to its own looper, which is read
        // by reflection and idled.
        sync.onStartCommand(request, 0, 1);
        shadowOf((Looper) org.robolectric.util.ReflectionHelpers.getField(sync, "mServiceLooper")).idle();
        db = open();
        assertEquals(null, db.getRecording(gone));
        db.closeDb();
        assertTrue(!file.exists());
    }

    private static final String SyncServiceName = com.solsalia.callrecordercore.cloud.SyncService.class.getName();

    /**
     * Moves each recording to the trash through the same database call the app uses.
     */
    private static void trash(int... ids) {
        CallDatabase db = open();
        for (int id : ids) db.trashRecording(db.getRecording(id));
        db.closeDb();
    }

    private static Activity trashList() {
        Intent intent = new Intent(AppRun.app(), RecordingListActivity.class).setAction("trash");
        return Robolectric.buildActivity(RecordingListActivity.class, intent).setup().get();
    }

    /** A finished call's row, as the recording service writes it (mode 1, file location 2). */
    private static int record(String number, int direction, long date, int durationMs) {
        CallDatabase db = open();
        // The file path includes the date, so each row gets its own path. The duration, in
        // milliseconds, is set after the insert.
        int id = db.insertRecordingRow("", "/sdcard/rec" + date + ".amr", number, date, direction, "", 0, 1, 2, null);
        db.updateDuration(id, durationMs);
        db.closeDb();
        return id;
    }

    private static CallDatabase open() {
        CallDatabase db = new CallDatabase(AppRun.app());
        db.openWritable();
        return db;
    }

    private static int status(int id) {
        CallDatabase db = open();
        try {
            // Returns the Kind of the row. The finally block closes the database even if the read
            // throws.
            return db.getRecording(id).getKind();
        } finally {
            db.closeDb();
        }
    }

    /**
     * Returns the view of the RecordListFragment whose type argument matches. It returns null
     * while that fragment has no view yet, which rows treats as not ready.
     */
    private static View fragmentView(Activity a, int type) {
        for (Fragment f : ((androidx.fragment.app.FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (f instanceof RecordListFragment && f.getArguments().getInt("type") == type && f.getView() != null)
                return f.getView();
        }
        return null;
    }

    /** Waits until the list of that type shows count recording rows, and returns them. */
    private static List<View> rows(Activity a, int type, int count) {
        List<View> out = new ArrayList<>();
        waitFor(count + " rows in list " + type, () -> {
            // Cleared on every poll, so the returned list holds only the rows of the last,
            // matching pass.
            out.clear();
            View v = fragmentView(a, type);
            if (v == null) return false;
            RecyclerView list = v.findViewById(R.id.rec_list);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // Counts only children that carry a contact text and have an adapter position,
                // which leaves out header rows and views being removed (position -1).
                if (row.findViewById(R.id.contacttxt) != null && list.getChildAdapterPosition(row) >= 0) out.add(row);
            }
            return out.size() == count;
        });
        return out;
    }

    private static void select(Activity a, List<View> rows) {
        rows.get(0).performLongClick();
        idle();
        for (int i = 1; i < rows.size(); i++) rows.get(i).performClick();
        idle();
    }

    private static Menu actionModeMenu(Activity a) {
        ActionBarContextView bar = find(a.getWindow().getDecorView(), ActionBarContextView.class);
        assertNotNull("no contextual bar", bar);
        // Takes the menu of the first ActionMenuView inside the contextual bar, so the item ids
        // are those of the action mode's menu.
        return find(bar, ActionMenuView.class).getMenu();
    }

    private static void confirm() {
        // Idles first so the confirmation dialog is already showing when it is read.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Depth-first search: returns the view itself if it matches, else the first match among its
     * descendants in child order, else null.
     */
    private static <T> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Advances the main looper's clock by 500 ms and runs what falls due, so posts delayed by
        // up to that much run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Polls the condition, advancing the main looper by 100 ms and sleeping 20 ms of real time
     * between polls so background threads get time to post their results. It fails after 10
     * seconds of wall time. For example, a list loaded on another thread passes only once its
     * posted result has run on the main looper.
     */
    private static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
