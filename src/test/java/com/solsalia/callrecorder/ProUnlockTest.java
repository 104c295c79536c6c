/*
 * Checks that MainActivity unlocks pro only when the pro package's status service answers 0 and
 * that package is signed with this app's certificate. Before each test the app gets a fixed
 * signature and skips the introduction. installPro adds the pro package with a chosen signature,
 * and bindPro decides which binder the status bind reaches. Unlocking is seen through a boolean
 * pref under CallSettings.timingFlagsKey and through the ad container, which keeps an
 * AdManagerAdView while locked and is emptied and hidden once unlocked.
 */
package com.solsalia.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.solsalia.callrecordercore.CallSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import g2.b_2;

/** The main screen's pro unlock through the pro app's status service. */
@RunWith(RobolectricTestRunner.class)
public class ProUnlockTest {
    /**
     * Only equality with the pro package's signature matters, not the bytes themselves.
     */
    private static final Signature APP_CERTIFICATE = new Signature("0a1b2c3d");

    @Before
    public void mainScreen() {
        AppRun.pastIntroduction();
        ShadowPackageManager pm = shadowOf(AppRun.app().getPackageManager());
        // This sets the app's own signatures in the shadow package manager; they are what the pro
        // package's signature is compared with.
        pm.getInternalMutablePackageInfo(AppRun.app().getPackageName()).signatures = new Signature[]{APP_CERTIFICATE};
    }

    /** The pro app installed, signed with the given certificate. */
    private static void installPro(Signature certificate) {
        PackageInfo pro = new PackageInfo();
        pro.packageName = "com.solsalia.callrecorderpro";
        pro.applicationInfo = new ApplicationInfo();
        pro.applicationInfo.packageName = pro.packageName;
        pro.signatures = new Signature[]{certificate};
        shadowOf(AppRun.app().getPackageManager()).installPackage(pro);
    }

    /** What the pro app answers once bought. */
    private static b_2.Stub unlocked() {
        // Status 0 is the answer that leads to an unlock in the test below.
        return new b_2.Stub() {
            @Override
            public int getStatus() {
                return 0;
            }
        };
    }

    private static boolean proFlagStored() {
        return PreferenceManager.getDefaultSharedPreferences(AppRun.app())
                .getBoolean(new String(CallSettings.timingFlagsKey), false);
    }

    private static ViewGroup adContainer(MainActivity main) {
        return main.findViewById(R.id.adContainer1);
    }

    @Test
    public void notUnlockedKeepsTheAds() {
        installPro(APP_CERTIFICATE);
        MainActivity main = AppRun.launch().get();
        // No bindPro here, so the status bind reaches the plain RemoteService binder that launch
        // binds, and the screen keeps its ads.
        ShadowLooper.idleMainLooper();

        assertFalse(proFlagStored());
        assertEquals(View.VISIBLE, adContainer(main).getVisibility());
        assertTrue(adContainer(main).getChildAt(0) instanceof AdManagerAdView);
    }

    @Test
    public void unlockedStoresTheProFlagAndRemovesTheAds() {
        installPro(APP_CERTIFICATE);
        ActivityController<MainActivity> c = AppRun.launch();
        ShadowLooper.idleMainLooper();
        // The user buys pro and comes back to the app
        AppRun.bindPro(unlocked());
        c.pause().resume();
        ShadowLooper.idleMainLooper();

        assertTrue(proFlagStored());
        assertEquals(View.GONE, adContainer(c.get()).getVisibility());
        assertEquals(0, adContainer(c.get()).getChildCount());
    }

    @Test
    public void aProAppSignedByAnotherCertificateUnlocksNothing() {
        // The signature differs from the app's, so even an unlocked answer and a fresh check on
        // resume store nothing.
        installPro(new Signature("ffee"));
        ActivityController<MainActivity> c = AppRun.launch();
        AppRun.bindPro(unlocked());
        c.pause().resume();
        ShadowLooper.idleMainLooper();
        MainActivity main = c.get();

        assertFalse(proFlagStored());
        assertTrue(adContainer(main).getChildAt(0) instanceof AdManagerAdView);
    }
}
