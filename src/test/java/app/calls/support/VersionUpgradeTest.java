/*
 * Simulates process restarts by calling the application's onCreate again. It checks the flags set
 * when the stored app version or SDK level differs from the current one. Each test then clears the
 * flag and restarts once more, showing the migration does not repeat once the stored value
 * matches.
 */
package app.calls.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import com.solsalia.callrecorder.AppRun;
import com.solsalia.callrecordercore.ServiceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start-up migrations after an app or an Android upgrade. */
@RunWith(RobolectricTestRunner.class)
public class VersionUpgradeTest {

    /** The next start of the app's process. */
    private static void restart() {
        // Reuses the same Application instance, so stored preferences carry over between restarts
        // as they would between processes.
        AppRun.app().onCreate();
    }

    @Test
    public void anAppUpgradeMigratesOnce() {
        // Version 150 was installed and has started before; version 250 replaces it.
        ServiceUtil.putIntPref(AppRun.app(), "app-version", 150);
        shadowOf(AppRun.app().getPackageManager())
                .getInternalMutablePackageInfo(AppRun.app().getPackageName()).versionCode = 250;

        restart();
        assertEquals(250, ServiceUtil.getIntPref(AppRun.app(), "app-version", 0));
        assertTrue(ServiceUtil.getBooleanPref(AppRun.app(), "show_app_folder_intro", false));
        assertTrue(ServiceUtil.getBooleanPref(AppRun.app(), "upgraded_install", false));

        ServiceUtil.putBooleanPref(AppRun.app(), "show_app_folder_intro", false);
        restart();
        assertFalse(ServiceUtil.getBooleanPref(AppRun.app(), "show_app_folder_intro", false));
    }

    @Test
    public void anAndroidUpgradeMigratesOnce() {
        // The app last ran on Android 8.1
        ServiceUtil.putIntPref(AppRun.app(), "device-version-sdk", Build.VERSION_CODES.O_MR1);

        restart();
        // The stored SDK level is raised to the running one, which is why the second restart sets
        // nothing.
        assertEquals(Build.VERSION.SDK_INT, ServiceUtil.getIntPref(AppRun.app(), "device-version-sdk", 0));
        assertTrue(ServiceUtil.getBooleanPref(AppRun.app(), "player_low_level", false));

        ServiceUtil.putBooleanPref(AppRun.app(), "player_low_level", false);
        restart();
        assertFalse(ServiceUtil.getBooleanPref(AppRun.app(), "player_low_level", false));
    }
}
