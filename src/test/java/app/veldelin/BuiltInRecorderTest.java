/*
 * Exercises recording mode 2, where call audio comes from files the device's own recorder writes
 * into a folder VeldeLin picks for the current device. Setup points ServiceUtil's storage path at
 * the test machine's folder, grants permissions, exempts the app from battery optimisation and
 * starts a test WorkManager; tearDown restores the old path. One test writes files during a
 * simulated call and runs the delayed scan after hang-up. The other relies on the scan made when
 * the main screen launches and checks that a known file is not added twice.
 */
package app.veldelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.solsalia.callrecorder.AppRun;
import com.solsalia.callrecorder.CallRecorderService;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.RecordingNotification;
import com.solsalia.callrecordercore.ServiceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import app.device.rules.DeviceInfo;
import sun.misc.Unsafe;

/** Recording mode 2: the phone's own recorder records the call, and its file joins the inbox. */
@RunWith(RobolectricTestRunner.class)
public class BuiltInRecorderTest {
    private Application app;
    private File folder;
    private String phoneStorage;

    @Before
    public void setUp() throws Exception {
        app = AppRun.app();
        // A test WorkManager lets the test release delayed work by hand through
        // setInitialDelayMet.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // Robolectric's phone has no shared storage, so ServiceUtil took this machine's "/sdcard"
        // for it when it loaded: for this test it is the test's own folder.
        phoneStorage = storage(Environment.getExternalStorageDirectory().getAbsolutePath());
        // The manufacturer is set before the directory is asked for, since the folder comes from a
        // DeviceInfo built on the next line.
        ShadowBuild.setManufacturer("samsung");
        folder = new File(VeldeLin.getRecordingDirectory(new DeviceInfo(app)));
        // mkdirs must create the folder, so each test starts with a recorder folder that did not
        // exist before.
        assertTrue(folder.mkdirs());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ServiceUtil.putIntPref(app, "recording_mode", 2);
        AppRun.pastIntroduction();
        RecordingNotification.active = false; // as in a new app process
    }

    @After
    public void tearDown() throws Exception {
        storage(phoneStorage);
    }

    /**
     * Replaces ServiceUtil's private static storagePath through Unsafe's static field base and
     * offset and returns the value it replaced; setUp keeps that value for tearDown to write back.
     */
    private static String storage(String path) throws Exception {
        Field f = Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Unsafe unsafe = (Unsafe) f.get(null);
        Field storagePath = ServiceUtil.class.getDeclaredField("storagePath");
        Object base = unsafe.staticFieldBase(storagePath);
        long offset = unsafe.staticFieldOffset(storagePath);
        String old = (String) unsafe.getObject(base, offset);
        unsafe.putObject(base, offset, path);
        return old;
    }

    /** A file as the built-in recorder leaves it, of the given length in ms. */
    private File recorderFile(String name, int durationMs) throws Exception {
        File file = new File(folder, name);
        assertTrue(file.createNewFile());
        // Registers the file with ShadowMediaPlayer so that a player opening it reports
        // durationMs, while the file itself stays empty.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(file.getAbsolutePath())),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file;
    }

    private static Map<String, RecordingEntry> inbox(Context context) {
        // Opens the database with the value 2 and closes it in the finally block, even when
        // reading fails.
        CallDatabase db = new CallDatabase(context, 2);
        Map<String, RecordingEntry> byName = new HashMap<>();
        try {
            // Keys the inbox by file name, so two entries for one file would count once in the
            // size checks.
            for (Object o : db.getInboxRecordingsLimited()) byName.put(new File(((RecordingEntry) o).getPath()).getName(), (RecordingEntry) o);
        } finally {
            db.closeDb();
        }
        return byName;
    }

    @Test
    public void recordingOfTheBuiltInRecorderIsAddedToTheInboxAfterTheCall() throws Exception {
        ServiceController<CallRecorderService> call = AppRun.answer("0612345678", false);
        recorderFile("Call recording +31612345678_250115_142210.m4a", 42000);
        recorderFile("Call recording Ann Lee_250115_142210.m4a", 7000);
        AppRun.hangUp(call);
        // The scan runs as unique delayed work; marking each delay as met runs it at once under
        // the test WorkManager.
        for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosForUniqueWork("built_in_recorder_scan").get()) {
            WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(work.getId());
        }

        Map<String, RecordingEntry> inbox = inbox(app);
        assertEquals(2, inbox.size());
        RecordingEntry named = inbox.get("Call recording +31612345678_250115_142210.m4a");
        // A number in the file name is taken over the number of the call.
        assertEquals("+31612345678", named.getLookupKey());
        // The duration registered for the file is what getStatusCode reports.
        assertEquals(42000, named.getStatusCode());
        assertEquals(2, named.getSourceType());
        // a name without a number: the recording is the call's
        assertEquals("0612345678", inbox.get("Call recording Ann Lee_250115_142210.m4a").getLookupKey());
    }

    @Test
    public void scanAtTheStartOfTheMainScreenAddsEachFileOnce() throws Exception {
        recorderFile("Call recording 0687654321_250115_090000.m4a", 3000);
        AppRun.launch();
        assertEquals("0687654321", inbox(app).get("Call recording 0687654321_250115_090000.m4a").getLookupKey());

        File unnamed = recorderFile("Call recording Bob Ray_250115_100000.m4a", 5000);
        assertTrue(unnamed.setLastModified(System.currentTimeMillis() + 1000));
        AppRun.launch();
        Map<String, RecordingEntry> inbox = inbox(app);
        // Two entries after two launches: the first file was not added again.
        assertEquals(2, inbox.size());
        // no call to take a number from: the recording waits for one
        RecordingEntry r = inbox.get("Call recording Bob Ray_250115_100000.m4a");
        assertEquals("", r.getLookupKey());
        // Without a call, the entry still gets direction 1 and the file's duration.
        assertEquals(1, r.getCallDirection());
        assertEquals(5000, r.getStatusCode());
    }
}
