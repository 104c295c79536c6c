package app.calls.support;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.cloud.CloudUtils;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.Settings2;
import com.solsalia.callrecordercore.introscreen.IntroductionActivity;
import com.solsalia.callrecordercore.preferences.MainPreferenceFragment;
import com.solsalia.callrecordercore.preferences.MainPreferencesActivity;
import com.google.android.material.navigation.NavigationView;

public class MainOptionsFragment extends Fragment implements PreferenceEventListener
{
    private NavigationView navigationView;

    protected void initNavigationView(View fragmentView) {
        navigationView = (NavigationView) fragmentView.findViewById(R.id.navigation_view);
        if (navigationView != null)
        {
            // These two items are always removed from the drawer.
            navigationView.getMenu().removeItem(R.id.alert_calls);
            navigationView.getMenu().removeItem(R.id.important_notice);

            // The voice recorder entry is hidden for edition type 3 or when runtime permissions
            // are supported.
            if ((Settings2.getEdition().getType()==3) || (Settings2.supportsRuntimePermissions()))
                navigationView.getMenu().removeItem(R.id.drawer_voicerecorder);

            navigationView.setNavigationItemSelectedListener(new com.google.android.material.navigation.NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    Intent intent = null;
                    switch (item.getItemId()) {
                        case R.id.drawer_voicerecorder:
                            long pt = Settings2.getPackageInstallTime(C(), "com.solsalia.audiorecorder");
                            // -1 is treated as "not installed". The user is offered the store page
                            // instead of a launch.
                            if (pt == -1)
                                Settings2.showLinkDialog(C(), R.string.redirect_to_google_play_for_voice_recorder, "https://play.google.com/store/apps/details?id=com.solsalia.audiorecorder");
                            else {
                                intent = C().getPackageManager().getLaunchIntentForPackage("com.solsalia.audiorecorder");
                                ServiceUtil.startActivitySafely(C(), intent, "MainOptionsFragment");
                            }
                            break;
                        case R.id.drawer_alert:
                            // Alert, spam and trash all open the edition's main activity. Only the
                            // intent action tells it which list to show.
                            intent = new Intent(C(), Settings2.getEdition().getMainActivityClass());
                            intent.setAction("alert");
                            ServiceUtil.startActivitySafely(C(), intent, "MainOptionsFragment");
                            break;
                        case R.id.drawer_spam:
                            intent = new Intent(C(), Settings2.getEdition().getMainActivityClass());
                            intent.setAction("spam");
                            ServiceUtil.startActivitySafely(C(), intent, "MainOptionsFragment");
                            break;
                        case R.id.drawer_trash:
                            intent = new Intent(C(), Settings2.getEdition().getMainActivityClass());
                            intent.setAction("trash");
                            ServiceUtil.startActivitySafely(C(), intent, "MainOptionsFragment");
                            break;
                        case R.id.drawer_settings:
                            intent = new Intent(C(), MainPreferencesActivity.class);
                            ServiceUtil.startActivitySafely(C(), intent, "MainOptionsFragment");
                            break;
                        case R.id.drawer_cloud_settings:
                            CloudUtils.openCloudSettings(C());
                            break;
                        case R.id.drawer_share:
                            MainPreferenceFragment.shareApp(C());
                            break;
                        case R.id.important_notice:
                            intent = new Intent(C(), IntroductionActivity.class);
                            intent.putExtra("intro_set_type", 3);
                            intent.putExtra("important_notice",true);
                            ServiceUtil.startActivitySafely(C(), intent, "MainOptionsFragment");
                        default:
                            break;
                    }

                    // Returning false leaves the tapped item unmarked as selected in the drawer.
                    return false;
                }
            });
        }
    }

    /**
     * None of the listener callbacks has any effect on this fragment.
     */
    @Override
    public void onRefresh() {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void onRestoreState(Bundle bundle) {

    }

    @Override
    public void M0(Bundle savedInstanceState) {
        super.M0(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View fragmentView = inflater.inflate(R.layout.fragment_main_options, container, false);
        initNavigationView(fragmentView);
        return fragmentView;
    }

    @Override
    public void U0() {
        super.U0();
    }
}
