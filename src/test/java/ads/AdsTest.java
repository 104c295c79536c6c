/*
 * Checks banner placement across the app's screens under Robolectric. Each screen that holds a
 * banner is opened with the intent action the app uses, and its ad container is inspected after
 * the main looper runs. The tests cover the default banner type, the HMS banner chosen by
 * manufacturer and the preference that suppresses ads entirely. They also cover a storage limit
 * offered in exchange for an ad, which must revert when no ad loads.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.huawei.hms.ads.banner.BannerView;
import com.solsalia.callrecorder.AppRun;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecorder.RecordingListActivity;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.CommentsActivity;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.cloud.CloudSettingsActivity;
import com.solsalia.callrecordercore.devicecontacts.DeviceContactsActivity;
import com.solsalia.callrecordercore.preferences.MainPreferencesActivity;
import com.solsalia.callrecordercore.preferences.RecordingModePreferenceActivity;
import com.solsalia.callrecordercore.preferences.ShakePreferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The ads of the screens with the ad SDKs' stand-ins, which never fill. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void mainScreen() {
        AppRun.pastIntroduction();
    }

    private static Activity open(Class<? extends Activity> screen, String action) {
        // The action is set before setClass so the activity reads it through getIntent; null gives
        // an intent with no action.
        Intent intent = new Intent(action).setClass(AppRun.app(), screen);
        Activity a = Robolectric.buildActivity(screen, intent).setup().get();
        // Idling the main looper runs the tasks the activity posted while setting up, so the
        // returned views reflect them.
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** The ad container of each screen that shows a banner, opened as the app opens it. */
    private static List<ViewGroup> bannerContainers() {
        List<ViewGroup> containers = new ArrayList<>();
        Activity main = AppRun.launch().get();
        ShadowLooper.idleMainLooper();
        containers.add(main.findViewById(R.id.adContainer1));
        // The list screen is opened with the "trash" action and uses the same container id as the
        // main screen.
        containers.add(open(RecordingListActivity.class, "trash").findViewById(R.id.adContainer1));
        // The comments screen holds its banner under a different container id than the list
        // screens.
        containers.add(open(CommentsActivity.class, null).findViewById(R.id.adMobView));
        Class<?>[] settings = {MainPreferencesActivity.class, ShakePreferenceActivity.class,
                RecordingModePreferenceActivity.class, CloudSettingsActivity.class, DeviceContactsActivity.class};
        // The settings screens all share the container id adContainer; asSubclass lets the
        // Class<?> array feed open.
        for (Class<?> screen : settings) {
            containers.add(open(screen.asSubclass(Activity.class), null).findViewById(R.id.adContainer));
        }
        return containers;
    }

    @Test
    public void everyBannerStaysEmptyInItsContainer() {
        for (ViewGroup container : bannerContainers()) {
            // Each container stays visible with exactly one child, the Ad Manager view, although
            // no ad is filled.
            assertEquals(View.VISIBLE, container.getVisibility());
            assertEquals(1, container.getChildCount());
            assertTrue(container.getChildAt(0) instanceof AdManagerAdView);
        }
        // The list screens keep the banner's room while it loads, whatever the load gives
        Activity main = AppRun.launch().get();
        assertTrue(main.findViewById(R.id.adContainer1).getMinimumHeight() > 0);
    }

    @Test
    public void aHuaweiDeviceGetsTheHmsBannerWithItsRoom() {
        // Only the manufacturer changes before launch, and the main and list screens then hold the
        // HMS BannerView instead.
        ShadowBuild.setManufacturer("HUAWEI");
        Activity main = AppRun.launch().get();
        ShadowLooper.idleMainLooper();
        ViewGroup container = main.findViewById(R.id.adContainer1);
        assertTrue(container.getChildAt(0) instanceof BannerView);
        assertTrue(container.getMinimumHeight() > 0);
        ViewGroup list = open(RecordingListActivity.class, "trash").findViewById(R.id.adContainer1);
        assertTrue(list.getChildAt(0) instanceof BannerView);
    }

    @Test
    public void noAdIsRequestedWithTheProFlagSet() {
        // The key is built from the CallSettings field's contents. With it set to true, no
        // container receives a child and the main screen reserves no height.
        ServiceUtil.putBooleanPref(AppRun.app(), new String(CallSettings.timingFlagsKey), true);
        for (ViewGroup container : bannerContainers()) {
            assertEquals(0, container.getChildCount());
        }
        Activity main = AppRun.launch().get();
        assertEquals(0, main.findViewById(R.id.adContainer1).getMinimumHeight());
    }

    @Test
    public void aLargerInboxOfferedForAnAdStaysLockedWhenTheAdFails() {
        MainPreferencesActivity settings = (MainPreferencesActivity) open(MainPreferencesActivity.class, null);
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("main-preference-fragment");
        root.findPreference("storage_screen").performClick();
        ShadowLooper.idleMainLooper();
        ListPreference limit = settings.storageFragment.findPreference("inbox_max_rec_limit");
        String before = limit.getValue();
        CharSequence[] sizes = limit.getEntryValues();
        // The last entry is the one offered for an ad, marked by the "(AD)" suffix on its label.
        String adSize = sizes[sizes.length - 1].toString();
        assertTrue(limit.getEntries()[sizes.length - 1].toString().endsWith("(AD)"));

        // As the list dialog does on a choice
        if (limit.callChangeListener(adSize)) limit.setValue(adSize);
        assertEquals(adSize, limit.getValue());
        // Accepting the value starts an ad load, shown by a progress dialog that is open until the
        // looper runs.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        ShadowLooper.idleMainLooper();

        // After the looper runs the failed load, the progress dialog is gone and an alert with the
        // no_ad text is the latest dialog.
        assertFalse(progress.isShowing());
        AlertDialog noAd = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AppRun.app().getString(R.string.no_ad),
                ((TextView) noAd.findViewById(android.R.id.message)).getText().toString());
        noAd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the alert restores the earlier value both in the preference object and in
        // stored preferences.
        assertEquals(before, limit.getValue());
        assertEquals(before, ServiceUtil.getStringPref(AppRun.app(), "inbox_max_rec_limit", null));
    }
}
