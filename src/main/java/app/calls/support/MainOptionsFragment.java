/*
 * Shows the app's navigation drawer as a fragment: onCreateView inflates the layout, and
 * initNavigationView trims the menu and attaches a listener that opens the screen for each tapped
 * item. The alert, spam and trash entries start one list activity and are told apart by the intent
 * action. Settings, cloud settings and share hand off to their helpers. The voice recorder entry
 * launches a separate app, or offers its store page when that app is missing. The
 * PreferenceEventListener callbacks do nothing here.
 */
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
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.introscreen.IntroductionActivity;
import com.solsalia.callrecordercore.preferences.MainPreferenceFragment;
import com.solsalia.callrecordercore.preferences.MainPreferencesActivity;
import com.google.android.material.navigation.NavigationView;

public class MainOptionsFragment extends Fragment implements PreferenceEventListener
{
    private NavigationView navigationView;

    /**
     * If the inflated layout has no view with the navigation_view id, nothing is set up and the
     * drawer gets no listener.
     */
    protected void initNavigationView(View fragmentView) {
        navigationView = (NavigationView) fragmentView.findViewById(R.id.navigation_view);
        if (navigationView != null)
        {
            // The alert_calls and important_notice items are removed every time the drawer is
            // built, before the listener is attached.
            navigationView.getMenu().removeItem(R.id.alert_calls);
            navigationView.getMenu().removeItem(R.id.important_notice);

            // The voice recorder entry is hidden when the edition's priority is 3 or when runtime
            // permissions are supported.
            if ((CallSettings.getEdition().getPriority()==3) || (CallSettings.supportsRuntimePermissions()))
                navigationView.getMenu().removeItem(R.id.drawer_voicerecorder);

            navigationView.setNavigationItemSelectedListener(new com.google.android.material.navigation.NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    Intent intent = null;
                    switch (item.getItemId()) {
                        case R.id.drawer_voicerecorder:
                            // An install time of -1 means the separate recorder package is not
                            // installed, so a dialog with its store link is shown instead of a
                            // launch.
                            long pt = CallSettings.getPackageInstallTime(getActivity(), "com.solsalia.audiorecorder");
                            if (pt == -1)
                                CallSettings.showLinkDialog(getActivity(), R.string.redirect_to_google_play_for_voice_recorder, "https://play.google.com/store/apps/details?id=com.solsalia.audiorecorder");
                            else {
                                intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.solsalia.audiorecorder");
                                ServiceUtil.startActivitySafely(getActivity(), intent, "MainOptionsFragment");
                            }
                            break;
                        case R.id.drawer_alert:
                            // Alert, spam and trash all open the edition's list activity. Only the
                            // intent action tells it which list to show.
                            intent = new Intent(getActivity(), CallSettings.getEdition().getRecordingListClass());
                            intent.setAction("alert");
                            ServiceUtil.startActivitySafely(getActivity(), intent, "MainOptionsFragment");
                            break;
                        case R.id.drawer_spam:
                            intent = new Intent(getActivity(), CallSettings.getEdition().getRecordingListClass());
                            intent.setAction("spam");
                            ServiceUtil.startActivitySafely(getActivity(), intent, "MainOptionsFragment");
                            break;
                        case R.id.drawer_trash:
                            intent = new Intent(getActivity(), CallSettings.getEdition().getRecordingListClass());
                            intent.setAction("trash");
                            ServiceUtil.startActivitySafely(getActivity(), intent, "MainOptionsFragment");
                            break;
                        case R.id.drawer_settings:
                            intent = new Intent(getActivity(), MainPreferencesActivity.class);
                            ServiceUtil.startActivitySafely(getActivity(), intent, "MainOptionsFragment");
                            break;
                        case R.id.drawer_cloud_settings:
                            CloudUtils.openCloudSettings(getActivity());
                            break;
                        case R.id.drawer_share:
                            MainPreferenceFragment.shareApp(getActivity());
                            break;
                        case R.id.important_notice:
                            intent = new Intent(getActivity(), IntroductionActivity.class);
                            intent.putExtra("intro_set_type", 3);
                            intent.putExtra("important_notice",true);
                            ServiceUtil.startActivitySafely(getActivity(), intent, "MainOptionsFragment");
                        default:
                            break;
                    }

                    // Returning false tells NavigationView not to mark the tapped item as checked,
                    // so the drawer keeps no selection after a tap.
                    return false;
                }
            });
        }
    }

    /**
     * These listener callbacks have empty bodies, so page events leave the drawer unchanged.
     */
    @Override
    public void refresh() {

    }

    @Override
    public void onDragStarted() {

    }

    @Override
    public void onPageScrolled() {

    }

    @Override
    public void onPageShown(Bundle bundle) {

    }

    @Override
    public void onPageHidden() {

    }

    @Override
    public void onRestoreState(Bundle bundle) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself; attaching it here as well would add it twice.
        View fragmentView = inflater.inflate(R.layout.fragment_main_options, container, false);
        initNavigationView(fragmentView);
        return fragmentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
