/*
 * Runs MainActivity's update check against a local VersionServer that reports a chosen latest
 * version code; the app reaches it through the update.server system property. The check finishes
 * off the main thread, so a test waits until update_last_check is stored and then idles the main
 * looper until the dialog tagged UPDATER shows. After each test the property is cleared and the
 * server stopped.
 */
package com.solsalia.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.solsalia.callrecordercore.ServiceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import servers.VersionServer;

/** The main screen's update check against the download site's replacement. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private VersionServer site;

    @Before
    public void mainScreen() {
        AppRun.pastIntroduction();
    }

    @After
    public void stopSite() {
        // Clearing the property keeps later tests from reaching a server that is already stopped.
        System.clearProperty("update.server");
        if (site != null) site.stop();
    }

    private void siteAnswers(int latestVersion) throws Exception {
        site = new VersionServer(latestVersion);
        site.start();
        System.setProperty("update.server", site.getUrl());
    }

    private static int installedVersion() throws Exception {
        return AppRun.app().getPackageManager().getPackageInfo(AppRun.app().getPackageName(), 0).versionCode;
    }

    /** The main screen once its background check has answered and posted what it decided. */
    private static MainActivity startAndWaitForTheCheck() throws Exception {
        MainActivity main = AppRun.launch().get();
        // The loop waits up to 100 rounds of 50 ms (5 s) without idling the main looper, so it
        // ends early only if the check stores the time from its own thread.
        for (int i = 0; i < 100 && ServiceUtil.getLongPref(main, "update_last_check", 0L) == 0L; i++) {
            Thread.sleep(50);
        }
        // Then up to 10 rounds of 50 ms (0.5 s) with idling give the posted dialog time to appear;
        // a null after that means no dialog.
        for (int i = 0; i < 10 && updateDialog(main) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return main;
    }

    private static Fragment updateDialog(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("UPDATER");
    }

    @Test
    public void aNewerVersionShowsTheUpdateDialog() throws Exception {
        // The site reports one version above the installed code, for example 6 when 5 is
        // installed.
        siteAnswers(installedVersion() + 1);
        MainActivity main = startAndWaitForTheCheck();
        assertTrue(updateDialog(main) instanceof MainActivity.UpdateDialogFragment);

        // The next start offers it at once, without asking the site again
        site.stop();
        site = null;
        MainActivity again = AppRun.launch().get();
        ShadowLooper.idleMainLooper();
        assertTrue(updateDialog(again) instanceof MainActivity.UpdateDialogFragment);
    }

    @Test
    public void theSameVersionShowsNothing() throws Exception {
        siteAnswers(installedVersion());
        MainActivity main = startAndWaitForTheCheck();
        // An equal version is still stored as the latest, yet no dialog is shown.
        assertEquals(installedVersion(), ServiceUtil.getIntPref(main, "update_latest_version", -1));
        assertNull(updateDialog(main));
    }
}
