/*
 * Builds the options navigation drawer when the fragment's view is inflated, and routes each
 * tapped item to an activity, a dialog or the share action. Which items remain depends on the SDK
 * level, the configured edition, limited mode and, for one package, a stored setting. Menu items
 * are removed before the selection listener is attached, and the switch simply ignores any id it
 * does not list. The host lifecycle callbacks required by ActivityLifecycle have empty bodies.
 */
package app.prefs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cloud.CloudSettings;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallRecorderUtils;
import com.solsalia.callrecordercore.RecorderUtils;
import com.solsalia.callrecordercore.introscreen.IntroductionActivity;
import com.solsalia.callrecordercore.preferences.MainPreferencesActivity;
import com.solsalia.callrecordercore.preferences.ShareHelper;
import com.google.android.material.navigation.NavigationView;

public class MainOptionsFragment extends Fragment implements ActivityLifecycle {
    private NavigationView navigationView;

    /**
     * The view passed in must be the inflated fragment_main_options layout; the navigation view is
     * looked up inside it rather than in the host activity.
     */
    protected void setupNavigation(View view) {
        NavigationView navigationView = view.findViewById(R.id.navigation_view);
        this.navigationView = navigationView;

        // With no navigation view in the layout, no items are pruned and no listener is attached.
        if (navigationView == null) {
            return;
        }

        // This item is removed unconditionally, whatever the edition or SDK.
        this.navigationView.getMenu().removeItem(R.id.alert_calls);

        // The important notice stays only on API 29+ with edition 0. For the
        // com.solsalia.callrecordernxt package it also needs the "important_notice-nxt-more-mnu"
        // setting to be true, and it defaults to false.
        if (!RecorderUtils.isSdkAtLeast(29) || CallRecorderUtils.getConfig().getEdition() != 0 ||
                (this.C().getPackageName().equals("com.solsalia.callrecordernxt") && !RecorderUtils.getBoolSetting(this.C(), "important_notice-nxt-more-mnu", false))) {
            this.navigationView.getMenu().removeItem(R.id.important_notice);
        }

        // Edition 3 and limited mode both hide the voice recorder entry, so its case below can
        // only run in other configurations.
        if (CallRecorderUtils.getConfig().getEdition() == 3 || CallRecorderUtils.isLimitedMode()) {
            this.navigationView.getMenu().removeItem(R.id.drawer_voicerecorder);
        }

        this.navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                Intent intent;
                switch (menuItem.getItemId()) {
                    case R.id.drawer_settings:
                        intent = new Intent(MainOptionsFragment.this.C(), MainPreferencesActivity.class);
                        RecorderUtils.startActivitySafe(MainOptionsFragment.this.C(), intent, "MainOptionsFragment");
                        break;
                    case R.id.drawer_trash:
                        // Trash, spam and alert all open the configured main activity class; only
                        // the action string set on the intent differs between the three cases.
                        intent = new Intent(MainOptionsFragment.this.C(), CallRecorderUtils.getConfig().getMainActivityClass());
                        intent.setAction("trash");
                        RecorderUtils.startActivitySafe(MainOptionsFragment.this.C(), intent, "MainOptionsFragment");
                        break;
                    case R.id.drawer_spam:
                        intent = new Intent(MainOptionsFragment.this.C(), CallRecorderUtils.getConfig().getMainActivityClass());
                        intent.setAction("spam");
                        RecorderUtils.startActivitySafe(MainOptionsFragment.this.C(), intent, "MainOptionsFragment");
                        break;
                    case R.id.drawer_alert:
                        intent = new Intent(MainOptionsFragment.this.C(), CallRecorderUtils.getConfig().getMainActivityClass());
                        intent.setAction("alert");
                        RecorderUtils.startActivitySafe(MainOptionsFragment.this.C(), intent, "MainOptionsFragment");
                        break;
                    case R.id.drawer_voicerecorder:
                        // An installed version of -1 is treated as not installed, so the user is
                        // sent to the store listing instead of a launch.
                        if (CallRecorderUtils.getInstalledVersion(MainOptionsFragment.this.C(), "com.solsalia.audiorecorder") == -1) {
                            CallRecorderUtils.showGooglePlayRedirect(MainOptionsFragment.this.C(), R.string.redirect_to_google_play_for_voice_recorder, "market://details?id=com.solsalia.audiorecorder");
                        } else {
                            // getLaunchIntentForPackage returns null when the package has no
                            // launchable activity; that result is handed to startActivitySafe as
                            // is.
                            Intent launchIntent = MainOptionsFragment.this.C().getPackageManager().getLaunchIntentForPackage("com.solsalia.audiorecorder");
                            RecorderUtils.startActivitySafe(MainOptionsFragment.this.C(), launchIntent, "MainOptionsFragment");
                        }
                        break;
                    case R.id.important_notice:
                        // Opens the introduction screen with the important_notice flag set, the
                        // same flag whose menu entry may have been removed in setupNavigation.
                        Intent unprotectedScreenIntent = new Intent(MainOptionsFragment.this.C(), IntroductionActivity.class);
                        unprotectedScreenIntent.putExtra("intro_set_type", 3);
                        unprotectedScreenIntent.putExtra("important_notice", true);
                        RecorderUtils.startActivitySafe(MainOptionsFragment.this.C(), unprotectedScreenIntent, "MainOptionsFragment");
                        break;
                    case R.id.drawer_share:
                        ShareHelper.shareApp(MainOptionsFragment.this.C());
                        break;
                    case R.id.drawer_cloud_settings:
                        CloudSettings.show(MainOptionsFragment.this.C());
                        break;
                }

                // Returning false tells NavigationView not to show the tapped item as selected, so
                // no drawer entry stays highlighted after its action runs.
                return false;
            }
        });
    }

    /**
     * Host lifecycle hooks from ActivityLifecycle; this fragment takes no action on any of them.
     */
    @Override
    public void onHostCreate(Bundle savedInstanceState) {

    }


    @Override
    public void M0(Bundle savedInstanceState) {
        super.M0(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_main_options, container, false);

        // Menu pruning and the listener are set up on every view creation, so a recreated view
        // gets the same filtered menu.
        setupNavigation(v);

        return v;
    }


    @Override
    public void U0() {
        super.U0();
    }

    @Override
    public void onHostStart() {

    }

    @Override
    public void onHostResume() {

    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostStop() {

    }

}
