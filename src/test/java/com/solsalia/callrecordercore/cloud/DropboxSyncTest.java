/*
 * Runs the Dropbox cloud flow end to end against a local DropboxServer, whose URL reaches the app
 * through the dropbox.server system property. setUp and tearDown reset process-wide state before
 * and after each test: sign-in result, last sync time, service type, Wi-Fi-only mode and the faked
 * network. Login happens either through the settings screen and the SDK's AuthActivity, or
 * directly by storing a credential with loggedIn. Tests then create saved recordings with real
 * audio files and run SyncService through AppRun.sync. Finally they check the server's files, the
 * row states, the last sync time, pending jobs and the screens.
 */
package com.solsalia.callrecordercore.cloud;

import static com.solsalia.callrecorder.AppRun.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.google.android.material.navigation.NavigationView;
import com.solsalia.callrecorder.AppRun;
import com.solsalia.callrecorder.MainActivity;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.ConnectivityBroadcastReceiver;
import com.solsalia.callrecordercore.ContactListsTest;
import com.solsalia.callrecordercore.RecordingEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import app.calls.support.RecordingPathBuilder;
import app.cloud.CloudServiceFactory;
import servers.DropboxServer;

/** Cloud sync with Dropbox, against the replacement server started here. */
@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest {
    /**
     * Every test recording file holds exactly these bytes, so uploads and downloads can be
     * compared byte for byte.
     */
    private static final byte[] AUDIO = "recorded call audio".getBytes();
    private final Context app = AppRun.app();
    private DropboxServer server;

    @Before
    public void setUp() throws Exception {
        // A new server is started for each test and stopped in tearDown, so no file from an
        // earlier test is counted.
        server = new DropboxServer();
        server.start();
        // Set before any Dropbox client is built in the test, so every request from the app and
        // from the test goes to the local server.
        System.setProperty("dropbox.server", server.getUrl());
        shadowOf(AppRun.app()).grantPermissions("android.permission.READ_MEDIA_AUDIO",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        // a fresh process: no sign-in result, nothing synced yet, Wi-Fi only
        AuthActivity.result = null;
        CallSettings.setLastSyncTime(app, null);
        CallSettings.setUpdateAllRequired(app, false);
        CallSettings.setSyncCloudWifiOnly(app, true);
        // Type 0 is the one under which createService returns the service these tests log into;
        // tearDown resets it to -1.
        new CloudServiceFactory(app).setServiceType(0);
        // Wi-Fi connected and mobile data off, so the Wi-Fi-only setting allows syncing unless a
        // test changes the network.
        network(true, false);
    }

    @After
    public void tearDown() {
        System.clearProperty("dropbox.server");
        // leave no cloud state in the process for the tests after these
        CallSettings.setLastSyncTime(app, null);
        CallSettings.setAutoSaveToCloud(app, false);
        new CloudServiceFactory(app).setServiceType(-1);
        server.stop();
    }

    @Test
    public void choosingDropboxInCloudSettingsLogsIn() {
        MainActivity main = AppRun.launch().get();
        main.selectTab(R.id.bottom_menu_more);
        // The main looper is idled so the More tab's views exist before the drawer menu is used.
        shadowOf(Looper.getMainLooper()).idle();
        NavigationView more = main.findViewById(R.id.navigation_view);
        more.getMenu().performIdentifierAction(R.id.drawer_cloud_settings, 0);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView services = chooser.getListView();
        // The first entry of the chooser is the one that starts the DROPBOX settings action
        // checked below.
        services.performItemClick(services.getAdapter().getView(0, null, services), 0, 0);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals("com.solsalia.audiorecorder.cloud.DROPBOX", settings.getAction());

        // The settings activity is built from the exact intent the main screen started, continuing
        // the same flow.
        ActivityController<CloudSettingsActivity> controller = Robolectric.buildActivity(CloudSettingsActivity.class, settings).setup();
        click(controller.get(), "dropbox_login");

        // The SDK's AuthActivity opens Dropbox's sign-in page; the page (played here) answers
        // with a code, which the SDK trades for a token at the replacement server.
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup();
        // The state parameter of the sign-in page is copied into the redirect below, because the
        // SDK matches that answer to the request it sent.
        Uri page = shadowOf(auth.get()).getNextStartedActivity().getData();
        auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-YOUR_DROPBOX_APP_KEY://1/connect"
                + "?oauth_token=oauth2code:&oauth_token_secret=sign-in-code&uid=1&state="
                + Uri.encode(page.getQueryParameter("state")))));
        // A finishing AuthActivity shows that the redirect was accepted and the code exchanged for
        // a token.
        assertTrue(auth.get().isFinishing());

        // Pausing and resuming refreshes the screen after the sign-in activity returns, so the
        // login title and the sync entry reflect the stored credential.
        controller.pause().resume();
        assertEquals(app.getString(R.string.drop_box_logout), pref(controller.get(), "dropbox_login").getTitle().toString());
        assertTrue(pref(controller.get(), "dropbox_sync").isEnabled());
        assertTrue(new CloudServiceFactory(app).createService().isLoggedIn());
        // the first login offers a sync
        assertEquals(app.getString(R.string.drop_box_would_you_like_to_sync), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void syncUploadsRecordingsAndMetadataAndMarksThemSynced() throws Exception {
        // Stores the credential directly, skipping the sign-in screens tested above.
        loggedIn();
        // In cloud state 3 a recording is waiting for upload, as the refusing-server test also
        // relies on; a finished upload shows state 2.
        RecordingEntry rec = recording("+15550100", 3);

        SyncService sync = AppRun.bind(SyncService.class);
        ActivityController<CloudSettingsActivity> controller = settings();
        // the first visit offers a sync: yes
        yes();
        // AppRun.sync returns an Intent whose action extra names the sync that ran. The tests
        // expect 5 after this offer is accepted, 1 from the scheduled job, 2 after a call and 9
        // for a download.
        assertEquals(5, AppRun.sync(sync).getIntExtra("action", 0));

        assertArrayEquals(AUDIO, server.getFile(rec.getShortPath()));
        assertNotNull(server.getFile("/.metadata/saved.meta"));
        RecordingEntry synced = row(rec.getId());
        assertEquals(2, synced.getState());
        // A synced row's lookup id holds the server path of its uploaded metadata.
        assertNotNull(server.getFile(synced.getLookupId()));
        assertNotNull(CallSettings.getLastSyncTime(app));
        // the service told the screen: its progress is gone
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        MainActivity main = AppRun.launch().get();
        main.selectTab(R.id.bottom_menu_saved);
        shadowOf(Looper.getMainLooper()).idle();
        // cloudIcon finds the first visible cloud image on screen, here the synced recording in
        // the saved list.
        assertEquals(R.drawable.ic_cloud, cloudIcon(main.getWindow().getDecorView()));
    }

    @Test
    public void withWifiOnlyAndNoWifiNothingUploadsUntilWifiAndManualSyncWarns() throws Exception {
        loggedIn();
        // A known last sync time means the settings screen does not open with the first-sync
        // offer.
        CallSettings.setLastSyncTime(app, new java.util.Date());
        RecordingEntry rec = recording("+15550101", 3);
        // Only mobile data is connected now, which is not unmetered, so the Wi-Fi-only rule holds
        // uploads back.
        network(false, true);

        // a background sync (what a saved recording asks for) waits for an unmetered network
        new CallDatabase(app).requestCloudSync();
        AppRun.sync(AppRun.bind(SyncService.class));
        assertNull(server.getFile(rec.getShortPath()));
        assertEquals(3, row(rec.getId()).getState());
        // The retry is job 123, and it requires an unmetered network before it runs.
        JobInfo retry = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(123);
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, retry.getNetworkType());

        // on Wi-Fi the scheduled job runs the sync, which uploads
        network(true, false);
        // Starting the job by hand stands for the system running it once Wi-Fi is back; null job
        // parameters are passed.
        Robolectric.buildService(SyncJobService.class).create().get().onStartJob(null);
        assertEquals(1, AppRun.sync(AppRun.bind(SyncService.class)).getIntExtra("action", 0));
        assertArrayEquals(AUDIO, server.getFile(rec.getShortPath()));
        // Back to mobile data only, for the manual sync check that follows.
        network(false, true);

        // "Sync now" over mobile data asks first
        ActivityController<CloudSettingsActivity> controller = settings();
        // Started services are cleared so that the final null check proves the warning itself
        // started no sync.
        shadowOf(AppRun.app()).clearStartedServices();
        click(controller.get(), "dropbox_sync");
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(app.getString(R.string.you_seem_connected_mobile_continue),
                ((TextView) warning.findViewById(R.id.message)).getText().toString());
        assertNull(shadowOf(AppRun.app()).getNextStartedService());
    }

    @Test
    public void aCallSavedWithAutoSaveToCloudUploadsAfterTheCall() throws Exception {
        loggedIn();
        CallSettings.setLastSyncTime(app, new java.util.Date());
        // With auto-save to cloud on, a recording saved at the end of the call is also queued for
        // upload.
        CallSettings.setAutoSaveToCloud(app, true);
        // the caller (5551234, the contact DeviceContacts serves) is on the auto-save list
        Robolectric.buildContentProvider(ContactListsTest.DeviceContacts.class).create(ContactsContract.AUTHORITY);
        shadowOf(AppRun.app()).grantPermissions("android.permission.READ_CONTACTS", "android.permission.RECORD_AUDIO",
                "android.permission.READ_PHONE_STATE", "android.permission.READ_CALL_LOG", "android.permission.POST_NOTIFICATIONS");
        // terms accepted, no accessibility introduction pending (it holds recording back)
        AppRun.pastIntroduction();
        CallDatabase db = new CallDatabase(app);
        db.openWritable();
        // The contact key is added to the auto-save list; the calling number maps to it through
        // DeviceContacts.
        db.addContactKey("contacts_to_autosave", new HashMap(), "ann-key");
        db.closeDb();

        // The simulated call must report success before a sync can be expected.
        assertTrue(AppRun.call("5551234"));
        SyncService sync = AppRun.bind(SyncService.class);
        assertEquals(2, AppRun.sync(sync).getIntExtra("action", 0));

        db.openReadable();
        // The call's recording is the only saved row this test creates, so it is the first in the
        // list.
        RecordingEntry rec = (RecordingEntry) db.getSavedRecordings().get(0);
        db.closeDb();
        assertEquals(2, rec.getState());
        assertNotNull(server.getFile(rec.getShortPath()));
        assertNotNull(server.getFile(rec.getLookupId()));
    }

    @Test
    public void makeAvailableOfflineDownloadsACloudOnlyRecording() throws Exception {
        loggedIn();
        File file = new File(RecordingPathBuilder.buildFilePath(app, "+15550102", 1, "m4a", new java.util.Date(), false, false));
        String cloudPath = "/calls/" + file.getName();
        // The file is put on the server with the app's own request configuration, so it exists in
        // the cloud but not on the device.
        new DbxClientV2(cloud.weldelia.DropboxClientFactory.getRequestConfig(), "token").files()
                .uploadBuilder(cloudPath).uploadAndFinish(new ByteArrayInputStream(AUDIO));
        // as a restore from the cloud list leaves it: known, but not on this device
        RecordingEntry rec = new RecordingEntry("", file.getPath(), "+15550102", System.currentTimeMillis(), 1, 5,
                "", "", 1, cloudPath.toLowerCase(), "/.metadata/x", 0, 1, 2);
        CallDatabase db = new CallDatabase(app);
        db.openWritable();
        db.insertRecordingFull(rec);
        db.closeDb();

        db.requestRecordingsSync(Collections.singletonList(rec));
        assertEquals(9, AppRun.sync(AppRun.bind(SyncService.class)).getIntExtra("action", 0));
        // After the download, the local file holds exactly the uploaded bytes.
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(2, row(rec.getId()).getState());
    }

    @Test
    public void logoutClearsTheAccount() throws Exception {
        loggedIn();
        // State 2 stands for synced, and state 1 for a recording kept only in the cloud. After
        // logout the synced row drops to state 0 and the cloud-only row is gone.
        RecordingEntry synced = recording("+15550103", 2);
        RecordingEntry cloudOnly = recording("+15550104", 1);
        ActivityController<CloudSettingsActivity> controller = settings();
        // The first-visit sync offer is dismissed, so the next dialog is the logout confirmation.
        ShadowDialog.getLatestDialog().dismiss();

        click(controller.get(), "dropbox_login");
        yes();
        // Logout finishes off the main thread, so the title is polled until it turns back to the
        // login text.
        waitFor(() -> app.getString(R.string.login).equals(pref(controller.get(), "dropbox_login").getTitle().toString()));

        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("dropbox-credential"));
        assertFalse(new CloudServiceFactory(app).createService().isLoggedIn());
        assertFalse(pref(controller.get(), "dropbox_sync").isEnabled());
        assertEquals(0, row(synced.getId()).getState());
        assertNull(row(cloudOnly.getId()));

        // logged in and synced again, the user confirms the logout and leaves before it has run
        loggedIn();
        CallSettings.setLastSyncTime(app, new java.util.Date());
        ActivityController<CloudSettingsActivity> left = settings();
        // The connectivity receiver is enabled first, so its disabling by logout can be seen.
        left.get().setCloudReceiverEnabled(true);
        List<Runnable> running = new ArrayList<>();
        // Background work is captured instead of run, so the logout starts only after the activity
        // has been destroyed. Running it afterwards shows that logout completes without a live
        // screen.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        click(left.get(), "dropbox_login");
        yes();
        left.pause().stop().destroy();
        running.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new CloudServiceFactory(app).createService().isLoggedIn());
        assertNull(CallSettings.getLastSyncTime(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, ConnectivityBroadcastReceiver.class)));
    }

    @Test
    public void syncAgainstARefusingServerLeavesRecordingsUnsynced() throws Exception {
        loggedIn();
        RecordingEntry rec = recording("+15550105", 3);
        // The server now accepts only a different token, so the stored token-1 is refused.
        server.setAcceptedToken("another-token");

        SyncService sync = AppRun.bind(SyncService.class);
        ActivityController<CloudSettingsActivity> controller = settings();
        yes();
        AppRun.sync(sync);

        // the failure is only logged: the progress closes, the recording stays waiting for upload,
        // no retry is scheduled and no new login is asked for
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(server.listPaths().isEmpty());
        assertEquals(3, row(rec.getId()).getState());
        assertNull(CallSettings.getLastSyncTime(app));
        assertNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(123));
        assertFalse(CallSettings.isCloudLoginRequired(app));
    }

    @Test
    public void anOldDropboxLoginIsAskedToLogInAgain() {
        // a login of the old Dropbox API: token and secret
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("dropbox_auth_key", "old-token").putString("dropbox_auth_secret", "old-secret").commit();
        MainActivity main = AppRun.launch().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dropbox_request_auth), message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals("com.solsalia.audiorecorder.cloud.DROPBOX", settings.getAction());
        // The auto-login extra makes the settings screen open the Dropbox sign-in at once, as the
        // last assertion checks.
        assertTrue(settings.getBooleanExtra("auto-login", false));
        CloudSettingsActivity activity = Robolectric.buildActivity(CloudSettingsActivity.class, settings).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A Dropbox login as the sign-in leaves it. */
    private void loggedIn() {
        // Writes the credential for access token token-1 under dropbox-credential, the key whose
        // removal the logout test checks.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("dropbox-credential", new DbxCredential("token-1").toString()).commit();
    }

    /**
     * A recording as the recording service inserts it, with its file, then kept (saved) and put in
     * cloud state {@code state}, as saving it from the list or at the end of a call does.
     */
    private RecordingEntry recording(String number, int state) throws Exception {
        String path = RecordingPathBuilder.buildFilePath(app, number, 1, "m4a", new java.util.Date(), false, false);
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(AUDIO);
        }
        CallDatabase db = new CallDatabase(app);
        db.openWritable();
        int id = db.insertRecordingRow("", path, number, System.currentTimeMillis(), 1, "", 0, 1, 2, null);
        RecordingEntry rec = db.getRecording(id);
        db.moveToInboxRecording(rec);
        db.setCloudLocation(rec, state);
        db.closeDb();
        return rec;
    }


    /**
     * Both network types are set on every call, so each test sees exactly the Wi-Fi and mobile
     * states it asks for.
     */
    private void network(boolean wifi, boolean mobile) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                mobile ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, mobile ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private ActivityController<CloudSettingsActivity> settings() {
        Intent intent = new Intent(app, CloudSettingsActivity.class).setAction("com.solsalia.audiorecorder.cloud.DROPBOX");
        return Robolectric.buildActivity(CloudSettingsActivity.class, intent).setup();
    }

    /**
     * Checks the condition up to 200 times, 25 ms apart (about 5 seconds), idling the main looper
     * each time so posted results arrive. The final assertion fails if the condition still does
     * not hold.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /**
     * Depth-first search for the first visible view with the cloudImage id. Returns the resource
     * id its drawable was created from, or 0 when no such view is visible.
     */
    private static int cloudIcon(View view) {
        if (view.getId() == R.id.cloudImage && view.getVisibility() == View.VISIBLE) {
            return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                int icon = cloudIcon(((ViewGroup) view).getChildAt(i));
                if (icon != 0) return icon;
            }
        }
        return 0;
    }

    /**
     * Confirms the most recent dialog, then idles the main looper so work posted by the click
     * runs.
     */
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Looks up the preference by key in the fragment held in the cloud_settings_fragment
     * container.
     */
    private static Preference pref(CloudSettingsActivity activity, String key) {
        return ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.cloud_settings_fragment)).findPreference(key);
    }

    /**
     * Idling after the click runs the handlers it posted, so dialogs and started intents can be
     * checked next.
     */
    private static void click(CloudSettingsActivity activity, String key) {
        pref(activity, key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
