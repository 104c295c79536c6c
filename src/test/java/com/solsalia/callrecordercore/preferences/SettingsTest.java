/*
 * Drives the settings screens the way a user would (tapping preference rows, picking list values
 * in dialogs, pressing alert buttons) and checks the effect elsewhere in the app: rows a simulated
 * call writes, notifications posted, the player activity started, inbox trimming and the shake
 * detector's threshold. Every action is followed by idling the main looper, because fragment
 * commits, dialogs and click results are posted and only take effect then. The fragment manager's
 * tags are the link between helpers: the root page is "main-preference-fragment" and each sub page
 * is tagged with the key of the row that opened it. Recordings are read straight from the
 * database, so assertions see what was stored, not what a screen shows.
 */
package com.solsalia.callrecordercore.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.solsalia.callrecorder.AppRun;
import com.solsalia.callrecorder.MainActivity;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.DirectoryPicker;
import com.solsalia.callrecordercore.LayoutResolver;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.ShakeListener;
import com.solsalia.callrecordercore.cloud.SyncService;
import com.solsalia.callrecordercore.introscreen.IntroductionActivity;
import com.solsalia.callrecordercore.player.SimplePlayerActivity;
import com.solsalia.callrecordercore.player.SimplePlayerActivityLowLevel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;


/** The settings screens, from More > Settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Caller number for every simulated call through AppRun.call, and part of the audio file name
     * in the restore test.
     */
    private static final String NUMBER = "5551234";

    @Before
    public void setUp() {
        // Granted before any activity or service is built, so permission checks made during
        // start-up already pass instead of prompting.
        shadowOf(AppRun.app()).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE",
                "android.permission.READ_CALL_LOG", "android.permission.READ_CONTACTS", "android.permission.READ_MEDIA_AUDIO",
                "android.permission.POST_NOTIFICATIONS");
        // The restore test builds IntroductionActivity itself with an explicit intent rather than
        // relying on this state.
        AppRun.pastIntroduction();
    }

    private static void idle() {
        // Runs every task already due on the main looper; work posted by clicks, commits and
        // dialog shows waits here until called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings as More > Settings opens them (the same intent, no extras). */
    private static MainPreferencesActivity settings() {
        // setup() takes the activity through create, start and resume, so the root preference
        // fragment is attached before the first lookup.
        return Robolectric.buildActivity(MainPreferencesActivity.class).setup().get();
    }

    private static PreferenceFragmentCompat page(AppCompatActivity a, String tag) {
        // Idles first because a commit is asynchronous; without it findFragmentByTag returns null
        // for a page just requested.
        idle();
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Opens a page of the settings root by its entry, as a tap does. */
    private static PreferenceFragmentCompat open(MainPreferencesActivity settings, String key) {
        // Relies on the activity tagging a sub page with the clicked key; if it doesn't, page()
        // returns null and the caller fails with a NullPointerException.
        page(settings, "main-preference-fragment").findPreference(key).performClick();
        return page(settings, key);
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idles after the click so work the button's listener posts has run before the caller
        // asserts.
        idle();
    }

    /** Picks a value in a list entry's dialog, as a tap on the row does. */
    private static void choose(PreferenceFragmentCompat page, String key, String value) {
        ListPreference list = page.findPreference(key);
        list.performClick();
        idle();
        // The dialog lists entries in the same order as the entry values, so the value's position
        // is the row to tap; for example "10" in inbox_max_rec_limit maps to that value's index,
        // and -1 means the list doesn't offer it.
        int index = Arrays.asList(list.getEntryValues()).indexOf(value);
        assertTrue(key + " offers " + value, index >= 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, 0);
        idle();
    }

    private static Activity startedActivity(Activity from) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call consumes
        // one start; a null result here would throw when reading its component.
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            // The activity named by the intent is built with that same intent, so any extras it
            // carries reach the new screen.
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            // Rethrown unchecked so the tests need no throws clause just for class loading.
            throw new AssertionError(e);
        }
    }

    private static Cursor recordings() {
        CallDatabase db = new CallDatabase(AppRun.app());
        db.openWritable();
        // Ordered by Date so the first row is the oldest; column 1 is FilePath and column 2 is
        // Status.
        return db.getDatabase().rawQuery("select id, FilePath, Status from recordings order by Date", null);
    }

    @Test
    public void everyPageOpensFromMore() {
        // Reaches Settings through the bottom bar's More item and the drawer entry, the path a
        // user takes.
        MainActivity main = AppRun.launch().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.bottom_menu_more);
        idle();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_settings, 0);
        MainPreferencesActivity settings = (MainPreferencesActivity) startedActivity(main);

        String[] pages = {"recording_screen", "accessibility_screen", "contact_filter_screen", "more_options_screen",
                "notifications_screen", "storage_screen", "voice_recorder_screen", "running_screen", "player_screen",
                "view_screen"};
        // Each page must carry its own key, have at least one row and be resumed; back then has to
        // return to the root page, so the next iteration opens from the root again.
        for (String key : pages) {
            PreferenceFragmentCompat page = open(settings, key);
            assertEquals(key, page.getPreferenceScreen().getKey());
            assertTrue(key, page.getPreferenceScreen().getPreferenceCount() > 0);
            assertTrue(key, page.isResumed());
            settings.getOnBackPressedDispatcher().onBackPressed();
            assertNotNull(page(settings, "main-preference-fragment"));
        }
        // These two rows start separate activities instead of fragments, so they are checked by a
        // text on the started screen.
        page(settings, "main-preference-fragment").findPreference("recording_mode_screen").performClick();
        assertTrue(AppRun.texts(startedActivity(settings)).contains(AppRun.app().getString(R.string.automatic_mode)));
        page(settings, "main-preference-fragment").findPreference("shake").performClick();
        assertTrue(AppRun.texts(startedActivity(settings)).contains(AppRun.app().getString(R.string.shake_sensitivity)));

        // ServiceUtil opens the running and player pages directly
        for (String[] action : new String[][]{{"running", "running_screen"}, {"player_prefs", "player_screen"}}) {
            // The "action" extra makes the activity open straight on the named page instead of the
            // root.
            MainPreferencesActivity direct = Robolectric.buildActivity(MainPreferencesActivity.class,
                    new Intent(AppRun.app(), MainPreferencesActivity.class).putExtra("action", action[0])).setup().get();
            assertTrue(page(direct, action[1]).isResumed());
        }
    }

    @Test
    public void sharedAppTextHoldsTheStoreLink() {
        page(settings(), "main-preference-fragment").findPreference("share_auto_call_recorder").performClick();
        // The share row starts a chooser; the real send intent is carried inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(AppRun.app()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + CallSettings.getEdition().getStoreUrl()));
    }

    @Test
    public void recordingFolderIsPickedAndShown() {
        MainPreferencesActivity settings = settings();
        PreferenceFragmentCompat storage = open(settings, "storage_screen");
        storage.findPreference("recording_path").performClick();
        // peek leaves the intent queued, so startedActivity can still build the picker and the
        // same intent serves as the request receiveResult answers.
        Intent pick = shadowOf(settings).peekNextStartedActivity();
        DirectoryPicker picker = (DirectoryPicker) startedActivity(settings);
        // the picker's button returns the folder it shows
        ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        Intent chosen = shadowOf(picker).getResultIntent();
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, chosen);
        idle();
        // The stored path is the chosen folder plus "/CallRecordings"; a chosenDir of /x gives
        // /x/CallRecordings in both the summary and the preference.
        String path = chosen.getStringExtra("chosenDir") + "/CallRecordings";
        assertEquals(path, storage.findPreference("recording_path").getSummary().toString());
        assertEquals(path, ServiceUtil.getStringPref(settings, "recording_path", null));
    }

    @Test
    public void serviceSwitchStopsAutomaticRecording() throws Exception {
        MainPreferencesActivity settings = settings();
        TwoStatePreference serviceRun = page(settings, "main-preference-fragment").findPreference("service_run");
        assertTrue(serviceRun.isChecked());
        serviceRun.performClick();
        // Turning the switch off asks for confirmation first; turning it back on below needs none,
        // which is why the check follows the click directly.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(serviceRun.isChecked());
        // With the service off the call starts no recording, and the database stays empty.
        assertFalse("no recording service for the call", AppRun.call(NUMBER));
        try (Cursor c = recordings()) {
            assertEquals(0, c.getCount());
        }

        serviceRun.performClick();
        assertTrue(serviceRun.isChecked());
        assertTrue(AppRun.call(NUMBER));
        try (Cursor c = recordings()) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void chosenFormatAndSourceAreTheNextRecordingsOnes() throws Exception {
        PreferenceFragmentCompat recording = open(settings(), "recording_screen");
        // The entry value "3" is expected to show as AAC and to give the next recording an .aac
        // file name.
        choose(recording, "file_type", "3");
        choose(recording, "audio_source_view", "1");
        assertEquals("AAC", recording.findPreference("file_type").getSummary().toString());
        assertTrue(AppRun.call(NUMBER));
        try (Cursor c = recordings()) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getString(1), c.getString(1).endsWith(".aac"));
        }
        // The source chosen here is the one recorded as last used by the call.
        assertEquals(1, ServiceUtil.getIntPref(AppRun.app(), "last-audio-source", -1));
    }

    @Test
    public void inboxSizeTrimsTheInbox() {
        CallDatabase db = new CallDatabase(AppRun.app());
        db.openWritable();
        for (int i = 0; i < 45; i++) {
            // Dates rise by 1000 per row, so row 0 is the oldest and row 44 the newest.
            db.insertRecordingRow("", "/none/" + i + ".amr", "555000" + i, 1000000L + i * 1000L, 0, "", 0, 1, 2, null);
        }
        db.closeDb();

        choose(open(settings(), "storage_screen"), "inbox_max_rec_limit", "10");
        // Confirming the size dialog is what stores the new limit.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(10, ServiceUtil.getInboxMaxRecLimit(AppRun.app()));

        // the inbox keeps the newest 10 and up to 30 more in trash; reading it drops the rest
        AppRun.launch();
        idle();
        try (Cursor c = recordings()) {
            // 45 rows minus 10 kept and 30 in trash leaves 40; the five oldest (0 to 4) are
            // dropped, so the oldest left is 5.amr.
            assertEquals(40, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("/none/5.amr", c.getString(1));
        }
    }

    @Test
    public void sizeThatNeedsAnAdIsRefusedWithoutOne() {
        PreferenceFragmentCompat storage = open(settings(), "storage_screen");
        choose(storage, "inbox_max_rec_limit", "325");
        // ads never fill here: the settings say so and keep the size reached
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The list falls back to 100 rather than 325, and the stored limit agrees with it.
        assertEquals("100", ((ListPreference) storage.findPreference("inbox_max_rec_limit")).getValue());
        assertEquals(100, ServiceUtil.getInboxMaxRecLimit(AppRun.app()));
    }

    @Test
    public void notificationSwitchDecidesTheNewCallNotification() throws Exception {
        NotificationManager notifications = AppRun.app().getSystemService(NotificationManager.class);
        MainPreferencesActivity settings = settings();
        TwoStatePreference newCall = open(settings, "notifications_screen").findPreference("newcall_status_notification");
        assertTrue(newCall.isChecked());
        newCall.performClick();
        assertFalse(newCall.isChecked());
        assertTrue(AppRun.call(NUMBER));
        // No notification under id 1235 means the call posted no new-call notification while the
        // switch was off.
        assertNull(shadowOf(notifications).getNotification(1235));

        newCall.performClick();
        assertTrue(AppRun.call(NUMBER));
        assertNotNull(shadowOf(notifications).getNotification(1235));
    }

    @Test
    public void playerChoiceDecidesWhichPlayerOpens() throws Exception {
        // One call first, so the row with id 1 exists for openRecordingInShareMode.
        assertTrue(AppRun.call(NUMBER));
        TwoStatePreference lowLevel = open(settings(), "player_screen").findPreference("player_low_level");
        CallDatabase db = new CallDatabase(AppRun.app());
        db.openWritable();
        // Two toggles cover both switch states whatever the starting value; each must open the
        // matching player class.
        for (int i = 0; i < 2; i++) {
            lowLevel.performClick();
            // what the list's share-and-convert action opens
            ServiceUtil.openRecordingInShareMode(AppRun.app(), db.getRecording(1));
            assertEquals((lowLevel.isChecked() ? SimplePlayerActivityLowLevel.class : SimplePlayerActivity.class).getName(),
                    shadowOf(AppRun.app()).getNextStartedActivity().getComponent().getClassName());
        }
        db.closeDb();
    }

    @Test
    public void recordingModePageSwitchesBetweenAutomaticManualAndBuiltIn() {
        MainPreferencesActivity settings = settings();
        page(settings, "main-preference-fragment").findPreference("recording_mode_screen").performClick();
        RecordingModePreferenceActivity mode = (RecordingModePreferenceActivity) startedActivity(settings);
        SwitchCompat automatic = mode.findViewById(R.id.recording_mode_ui_switch);
        assertTrue(automatic.isChecked());
        assertNotNull(page(mode, "automatic_recording_mode_screen"));

        automatic.performClick();
        // The default passed to getIntPref is the opposite of the expected value, so a missing
        // preference can't pass the check.
        assertEquals(0, ServiceUtil.getIntPref(mode, "recording_mode", 1));
        assertNotNull(page(mode, "manual_recording_mode_screen"));
        assertEquals(mode.getString(R.string.manual_mode), mode.getTitle().toString());

        automatic.performClick();
        assertEquals(1, ServiceUtil.getIntPref(mode, "recording_mode", 0));
        assertNotNull(page(mode, "automatic_recording_mode_screen"));
        assertEquals(mode.getString(R.string.automatic_mode), mode.getTitle().toString());

        // with the built-in recorder chosen (its switch shows only where the maker's recorder
        // folder exists), automatic is the built-in mode
        ServiceUtil.putBooleanPref(mode, "built_in_recorder", true);
        // Off and on again: re-entering automatic with built_in_recorder set stores mode 2 instead
        // of 1.
        automatic.performClick();
        automatic.performClick();
        assertEquals(2, ServiceUtil.getIntPref(mode, "recording_mode", 1));
        assertNotNull(page(mode, "automatic_recording_mode_screen"));
        assertEquals(mode.getString(R.string.built_in_mode), mode.getTitle().toString());
        // the settings' recording page is then the built-in recorder's
        Preference recordingPage = page(settings(), "main-preference-fragment").findPreference("recording_screen");
        assertFalse(recordingPage.isEnabled());
    }

    @Test
    public void shakeSensitivityIsReadByTheShakeDetector() throws Exception {
        // A one-element array lets the lambda count shakes from inside a local-variable capture.
        int[] shakes = {0};
        ShakeListener detector = new ShakeListener(AppRun.app());
        detector.setShakeListener(() -> shakes[0]++);
        shake(detector);
        // The same three movements are used before and after the change, so only the sensitivity
        // differs.
        assertEquals("a light shake at the default sensitivity", 0, shakes[0]);

        MainPreferencesActivity settings = settings();
        page(settings, "main-preference-fragment").findPreference("shake").performClick();
        ShakePreferenceActivity shakePage = (ShakePreferenceActivity) startedActivity(settings);
        // The shake screen holds a single fragment, its preference page.
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) shakePage.getSupportFragmentManager().getFragments().get(0);
        // The sensitivity row is enabled only after shake detection is turned on.
        prefs.findPreference("shake_enable_ui").performClick();
        Preference sensitivity = prefs.findPreference("shake_sensitivity");
        assertTrue(sensitivity.isEnabled());
        sensitivity.performClick();
        idle();
        SeekBar bar = findSeekBar(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        bar.setProgress(100);
        // setProgress alone doesn't call onStopTrackingTouch, so the listener is called directly
        // for the dialog to save the value.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);

        shake(detector);
        assertEquals(1, shakes[0]);
    }

    @Test
    public void restoreEntryRunsTheRestore() throws Exception {
        // a saved recording with its file, and the backup the sync service writes of it
        File audio = new File(AppRun.app().getFilesDir(), "calls/1512261344070_0_" + NUMBER + ".amr");
        audio.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(audio)) {
            // The AMR file header bytes give the backup a real, non-empty audio file to refer to.
            out.write(new byte[]{'#', '!', 'A', 'M', 'R', '\n'});
        }
        CallDatabase db = new CallDatabase(AppRun.app());
        db.openWritable();
        int id = db.insertRecordingRow("", audio.getPath(), NUMBER, 1450000000000L, 0, "", 0, 1, 2, null);
        // Moved to the inbox before the sync, so the backup includes it.
        db.moveToInboxRecording(db.getRecording(id));
        SyncService.startSyncAction(AppRun.app(), 6);
        AppRun.sync(AppRun.bind(SyncService.class));
        // a new install: the list is gone, the first start offers the backup
        db.getDatabase().execSQL("delete from recordings");
        db.closeDb();

        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class,
                new Intent(AppRun.app(), IntroductionActivity.class).putExtra("intro_set_type", 0)).setup().get();
        ViewPager pages = intro.findViewById(R.id.view_pager);
        // Jumps to the restore page by its index in the intro's page list instead of swiping
        // through the pages.
        pages.setCurrentItem(intro.introPages.indexOfIntro(LayoutResolver.LayoutKey.RESTORE_RECORDING_LIST_INTRO));
        idle();
        pages.findViewById(R.id.button_restore_recording_list).performClick();
        idle();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The confirmation must start the sync service with action 7, which AppRun.sync then runs.
        assertEquals(7, AppRun.sync(AppRun.bind(SyncService.class)).getIntExtra("action", 0));

        try (Cursor c = recordings()) {
            assertTrue(c.moveToFirst());
            assertEquals(audio.getPath(), c.getString(1));
            // The restored row points at the same file and has status 1.
            assertEquals(1, c.getInt(2));
        }
    }

    /** Three quick movements of 8 m/s² on one axis. */
    private static void shake(ShakeListener detector) throws InterruptedException {
        // Four readings alternating 0 and 8 on the x axis give three changes of 8 m/s²; between
        // readings the wall clock moves 5 ms and the looper's clock 50 ms.
        for (int i = 0; i < 4; i++) {
            SensorEvent event = SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{i % 2 == 0 ? 0f : 8f, 0f, 0f}).build();
            detector.onSensorChanged(event);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static SeekBar findSeekBar(android.view.View v) {
        // Depth-first search that returns the first SeekBar found under v, or null if there is
        // none.
        if (v instanceof SeekBar) return (SeekBar) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                SeekBar found = findSeekBar(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
