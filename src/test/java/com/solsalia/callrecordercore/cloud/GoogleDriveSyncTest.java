/*
 * Robolectric tests of Google Drive sign-in, upload, restore and download on a second device,
 * permanent delete into Drive's trash, and re-sign-in after an expired grant. Each test runs
 * against a DriveServer whose URL goes into the "gdrive.server" property. Before and after every
 * test, any signed-in account is logged out and the shared sync settings are reset. signedIn plays
 * GoogleAccountSelectActivity through to RESULT_OK and selects service type 1. syncNow accepts the
 * settings screen's first-sync offer and runs that sync. The tests check Drive through findByName,
 * which returns the matching files' fields as maps.
 */
package com.solsalia.callrecordercore.cloud;

import static com.solsalia.callrecorder.AppRun.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.solsalia.callrecorder.AppRun;
import com.solsalia.callrecorder.MainActivity;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.cloud.gdrive.GoogleAccountSelectActivity;
import com.solsalia.callrecordercore.cloud.gdrive.GoogleDriveCloudService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import app.calls.support.RecordingPathBuilder;
import app.cloud.CloudServiceFactory;
import servers.DriveServer;

/** Cloud sync with Google Drive, against the replacement server started here. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveSyncTest {
    private static final byte[] AUDIO = "recorded call audio".getBytes();
    /**
     * List ids passed to createListProvider: the saved list, and the trash list used for the
     * permanent delete.
     */
    private static final int SAVED = 1, TRASH = 3;
    private final Context app = AppRun.app();
    private DriveServer server;

    @Before
    public void setUp() throws Exception {
        server = new DriveServer();
        server.start();
        System.setProperty("gdrive.server", server.getUrl());
        shadowOf(AppRun.app()).grantPermissions("android.permission.READ_MEDIA_AUDIO", "android.permission.READ_CONTACTS");
        // a fresh process: nobody signed in, nothing synced yet
        new GoogleDriveCloudService(app).logout();
        CallSettings.setLastSyncTime(app, null);
        CallSettings.setUpdateAllRequired(app, false);
        CallSettings.setSyncCloudWifiOnly(app, true);
        // Wi-Fi connected and mobile data off, so Wi-Fi-only sync may run.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    @After
    public void tearDown() {
        System.clearProperty("gdrive.server");
        // leave no cloud state in the process for the tests after these
        CallSettings.setLastSyncTime(app, null);
        CallSettings.setAutoSaveToCloud(app, false);
        new CloudServiceFactory(app).setServiceType(-1);
        // Logging out again keeps the test's sign-in from reaching the next test.
        new GoogleDriveCloudService(app).logout();
        server.stop();
    }

    @Test
    public void choosingGoogleDriveInCloudSettingsSignsIn() throws Exception {
        MainActivity main = AppRun.launch().get();
        main.selectTab(R.id.bottom_menu_more);
        shadowOf(Looper.getMainLooper()).idle();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_cloud_settings, 0);
        ListView services = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 1 of the chooser must start the GDRIVE cloud settings action.
        services.performItemClick(services.getAdapter().getView(1, null, services), 1, 1);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals("com.solsalia.audiorecorder.cloud.GDRIVE", settings.getAction());

        ActivityController<CloudSettingsActivity> controller = Robolectric.buildActivity(CloudSettingsActivity.class, settings).setup();
        // The Drive settings use the same preference keys, "dropbox_login" and "dropbox_sync", as
        // the Dropbox ones.
        pref(controller.get(), "dropbox_login").performClick();
        // The login click starts GoogleAccountSelectActivity for a result, and signIn plays that
        // screen.
        signIn(shadowOf(controller.get()).getNextStartedActivityForResult().intent);

        controller.pause().resume();
        assertEquals(app.getString(R.string.drop_box_logout), pref(controller.get(), "dropbox_login").getTitle().toString());
        assertTrue(pref(controller.get(), "dropbox_sync").isEnabled());
        // the app's folders are on Drive
        assertEquals(1, server.findByName("Auto Call Recorder").size());
        // Signing in creates exactly one "Auto Call Recorder" folder and one "All" folder.
        assertEquals(1, server.findByName("All").size());
        assertEquals(app.getString(R.string.drop_box_would_you_like_to_sync),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void syncUploadsAndASecondDeviceRestoresAndDownloads() throws Exception {
        signedIn();
        RecordingEntry rec = recording("+15550300", 3);
        syncNow();
        // First file on Drive with the recording's name, as a map of its fields.
        Map uploaded = server.findByName(rec.getFileName()).get(0);
        assertArrayEquals(AUDIO, server.getContent((String) uploaded.get("id")));
        // The phone number is stored as the Drive property "phonenumber", and the second device
        // reads it back below as the lookup key.
        assertEquals("+15550300", ((Map) uploaded.get("properties")).get("phonenumber"));
        assertEquals(1, server.findByName("metadata.json").size());
        assertEquals(2, row(rec.getId()).getState());

        // a second device: nothing local, the same account
        new GoogleDriveCloudService(app).logout();
        // Clearing all preferences and deleting the database and the audio file leaves the data
        // only on Drive.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        CallSettings.setLastSyncTime(app, null);
        assertTrue(app.deleteDatabase("recordings.db"));
        assertTrue(new File(rec.getPath()).delete());
        signedIn();
        syncNow();

        CallDatabase db = new CallDatabase(app);
        db.openReadable();
        List saved = db.getSavedRecordings();
        db.closeDb();
        assertEquals(1, saved.size());
        RecordingEntry listed = (RecordingEntry) saved.get(0);
        // The restored row has the lookup key from the property, the same local path and state 1.
        assertEquals("+15550300", listed.getLookupKey());
        assertEquals(rec.getPath(), listed.getPath());
        assertEquals(1, listed.getState());

        // Asking to sync just this row runs action 9. That downloads the audio to the old path and
        // moves the row to state 2.
        db.requestRecordingsSync(Collections.singletonList(listed));
        assertEquals(9, AppRun.sync(AppRun.bind(SyncService.class)).getIntExtra("action", 0));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(rec.getPath()).toPath()));
        assertEquals(2, row(listed.getId()).getState());
    }

    @Test
    public void deletingASyncedRecordingForGoodTrashesItOnDrive() throws Exception {
        signedIn();
        RecordingEntry rec = recording("+15550301", 3);
        syncNow();
        rec = row(rec.getId());

        MainActivity main = AppRun.launch().get();
        // The first delete moves the recording from the saved list into the trash.
        main.createListProvider(SAVED).deleteRecordings(Collections.singletonList(rec), true, true);
        // Started services are cleared so the sync that follows is the one the permanent delete
        // requests.
        shadowOf(AppRun.app()).clearStartedServices();
        main.createListProvider(TRASH).deletePermanently(Collections.singletonList(row(rec.getId())), true, true);
        // That sync carries action 4. The Drive file is marked trashed, the row is gone and the
        // local file is deleted.
        assertEquals(4, AppRun.sync(AppRun.bind(SyncService.class)).getIntExtra("action", 0));

        assertEquals(true, server.findByName(rec.getFileName()).get(0).get("trashed"));
        assertNull(row(rec.getId()));
        assertFalse(new File(rec.getPath()).exists());
    }

    @Test
    public void anExpiredCredentialAsksToSignInAgain() throws Exception {
        signedIn();
        // A last sync time means no first-sync offer appears when the settings screen opens later.
        CallSettings.setLastSyncTime(app, new Date());
        RecordingEntry rec = recording("+15550302", 3);
        // the grant lapses
        com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(app,
                com.google.android.gms.auth.api.signin.GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();

        // Starts a sync with action 1 directly, as a background request would.
        SyncService.startSyncAction(app, 1);
        AppRun.sync(AppRun.bind(SyncService.class));
        // The signed-out grant leaves the row at state 3 and sets the cloud-login-required flag
        // that the main screen shows.
        assertEquals(3, row(rec.getId()).getState());
        assertTrue(CallSettings.isCloudLoginRequired(app));

        // the main screen asks to sign in again; its button leads to the sign-in
        MainActivity main = AppRun.launch().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppRun.texts(main).contains(app.getString(R.string.msg_cloud_login_required)));
        // Clicks the visible view whose text is the login string, which must start the GDRIVE
        // cloud settings.
        find(main.getWindow().getDecorView(), app.getString(R.string.login)).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals("com.solsalia.audiorecorder.cloud.GDRIVE", settings.getAction());
        ActivityController<CloudSettingsActivity> controller = Robolectric.buildActivity(CloudSettingsActivity.class, settings).setup();
        signIn(shadowOf(controller.get()).getNextStartedActivityForResult().intent);
        // Signing in again clears the login-required flag.
        assertFalse(CallSettings.isCloudLoginRequired(app));
    }

    /** Signed in as the app's sign-in screen leaves it. */
    private void signedIn() throws Exception {
        signIn(new Intent(app, GoogleAccountSelectActivity.class));
        // Type 1 makes CloudServiceFactory pick Drive, as choosing row 1 in the chooser does.
        new CloudServiceFactory(app).setServiceType(1);
    }

    /** The app's Google sign-in screen: the sign-in stand-in signs the test account in. */
    private static void signIn(Intent intent) throws Exception {
        // Fails early if the intent is not for the account-select screen.
        assertEquals(GoogleAccountSelectActivity.class.getName(), intent.getComponent().getClassName());
        Activity select = Robolectric.buildActivity(GoogleAccountSelectActivity.class, intent).setup().get();
        // The select screen starts the Google sign-in for a result, and RESULT_OK with an empty
        // intent is fed straight back.
        Intent signIn = shadowOf(select).getNextStartedActivityForResult().intent;
        shadowOf(select).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        // Polls until the select screen finishes, then requires RESULT_OK as its own result.
        waitFor(select::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
    }

    /** "Sync now" from the cloud settings' first offer. */
    private void syncNow() {
        // Bound before the screen opens, so AppRun.sync can return the intent of the sync that the
        // yes click starts.
        SyncService sync = AppRun.bind(SyncService.class);
        Intent intent = new Intent(app, CloudSettingsActivity.class).setAction("com.solsalia.audiorecorder.cloud.GDRIVE");
        Robolectric.buildActivity(CloudSettingsActivity.class, intent).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sync from the first offer must carry action 5.
        assertEquals(5, AppRun.sync(sync).getIntExtra("action", 0));
        // (Robolectric lists the screen's bind to the service as a start too)
        shadowOf(AppRun.app()).clearStartedServices();
    }

    /** A recording as the recording service inserts it, with its file, then kept and put in cloud state {@code state}. */
    private RecordingEntry recording(String number, int state) throws Exception {
        String path = RecordingPathBuilder.buildFilePath(app, number, 1, "m4a", new Date(), false, false);
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(AUDIO);
        }
        CallDatabase db = new CallDatabase(app);
        db.openWritable();
        // Inserts the row and reads it back by the id that insertRecordingRow returns.
        RecordingEntry rec = db.getRecording(db.insertRecordingRow("", path, number, System.currentTimeMillis(), 1, "", 0, 1, 2, null));
        db.moveToInboxRecording(rec);
        db.setCloudLocation(rec, state);
        db.closeDb();
        return rec;
    }


    /**
     * Up to 200 checks 25 ms apart, about five seconds, running the main looper between them. The
     * last check must be true.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /**
     * Searches depth-first for the first TextView whose text equals the given text exactly and
     * which isShown, meaning it and all its ancestors are visible. Returns null when there is
     * none.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Reads a preference from the fragment in the cloud_settings_fragment container.
     */
    private static Preference pref(CloudSettingsActivity activity, String key) {
        return ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.cloud_settings_fragment)).findPreference(key);
    }
}
