/*
 * Builds the main settings screen and routes its clicks and changes. onCreatePreferences shows,
 * hides, removes or relabels entries according to the edition, the SDK level, call recording
 * support and the primary feature, then registers this fragment as the click listener on several
 * entries and as the change listener on service_run. onPreferenceClick picks an action from the
 * inherited key field: opening an activity or web page, sharing the app, or opening cloud
 * settings. Turning a running service_run off goes through onPreferenceChange, which rejects the
 * change and asks first in showConfirmDialog. onResume re-reads recording_mode on every return to
 * write the mode summaries.
 */
package com.solsalia.callrecordercore.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.AboutActivity;
import com.solsalia.callrecordercore.MainActivity2;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.RecordingNotification;

import app.veldelin.VeldeLin;
import app.cloud.CloudUtils;
import app.device.rules.DeviceInfo;
import app.calls.support.PermissionUtils;
import app.calls.support.PreferenceEventListener;

public class MainPreferenceFragment extends BasePreferenceFragment implements
        PreferenceEventListener {
    /**
     * Base context of the host activity, set at the start of onCreatePreferences. The dialog
     * handlers, openWebPage, onPreferenceClick and onResume all read it, so it must be set before
     * any of them run.
     */
    private Context context2;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        super.onCreatePreferences(savedInstanceState, rootKey);
        context2 = getActivity().getBaseContext();
        // don't let the service run when pro is also installed

        Preference serviceRunPreference = (TwoStatePreference) preferenceManager
                .findPreference("service_run");
        // With the pro edition active the entry keeps its layout state; otherwise it is enabled or
        // disabled depending on CallSettings.isRecorderAvailable.
        if (!CallSettings.getEdition().isProVersion(getActivity())) {
            if (CallSettings.isRecorderAvailable(context2)) {
                serviceRunPreference.setEnabled(false);
                serviceRunPreference.setSummary(getResources().getString(
                        R.string.disabled_because_pro_is_also_installed));
            } else {
                serviceRunPreference.setEnabled(true);
            }
        }

        // Only service_run gets the change listener, and it is the entry onPreferenceChange acts
        // on. The other entries here get the click listener.
        preferenceManager.findPreference("share_auto_call_recorder").setOnPreferenceClickListener(this);
        serviceRunPreference.setOnPreferenceChangeListener(this);

        // Accessibility is checked twice. This block hides the screen, and a later block removes
        // the same screen from main_preference. The later lookup still needs to find it.
        if (!PermissionUtils.isPrimaryFeatureEnabled()) {
            Preference accessibilityPreference = findPreference("accessibility_screen");
            ((PreferenceScreen) accessibilityPreference).setVisible(false);

        }

        preferenceManager.findPreference("about").setOnPreferenceClickListener(this);
        preferenceManager.findPreference("terms_of_use").setOnPreferenceClickListener(this);
        preferenceManager.findPreference("privacy_policy").setOnPreferenceClickListener(this);
        preferenceManager.findPreference("cloud_weldelia").setOnPreferenceClickListener(this);
        preferenceManager.findPreference("recording_mode_screen").setOnPreferenceClickListener(this);
        preferenceManager.findPreference("shake").setOnPreferenceClickListener(this);
        preferenceManager.findPreference("copy_device_info").setOnPreferenceClickListener(this);


        // without call recording support only the built-in recorder settings are shown
        if (!ServiceUtil.supportsPhoneCallRecording()) {
            preferenceManager.findPreference("service_run").setVisible(false);
            preferenceManager.findPreference("recording_screen").setVisible(false);
            preferenceManager.findPreference("shake").setVisible(false);
            preferenceManager.findPreference("contact_filter_screen").setVisible(false);
            preferenceManager.findPreference("more_options_screen").setVisible(false);

            // The title and summary here are for the built-in recorder. onResume sets this entry's text
            // to the same summary string again each time it runs without call recording support.
            preferenceManager.findPreference("recording_mode_screen").setTitle(R.string.built_in_call_recorder_title_next);
            preferenceManager.findPreference("recording_mode_screen").setSummary(R.string.built_in_call_recorder_summary);

            // hide the remaining sections when the built-in recorder isn't available
            if (!VeldeLin.getInstance(context2).isAvailable()) {
                preferenceManager.findPreference("notifications_screen").setVisible(false);
                preferenceManager.findPreference("recording_mode_screen").setVisible(false);
                preferenceManager.findPreference("storage_screen").setVisible(false);
            }
        }

        if (!PermissionUtils.isPrimaryFeatureEnabled()) {
            Preference preferenceScreen = findPreference("main_preference");
            ((PreferenceScreen) preferenceScreen)
                    .removePreference((PreferenceScreen) findPreference("accessibility_screen"));
        }

        // if the current version is lower than 23, remove the voice recorder settings section.
        if (DeviceInfo.getSdkInt() < 23) {
            Preference preferenceScreen = findPreference("main_preference");
            ((PreferenceScreen) preferenceScreen)
                    .removePreference((PreferenceScreen) findPreference("voice_recorder_screen"));
        }

        // Stays empty if the package lookup fails, so the app_version summary is then blank
        // instead of the screen failing.
        String appVersionName = "";
        try {
            appVersionName =
                    getActivity().getPackageManager().getPackageInfo(
                            getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        preferenceManager.findPreference("app_version").setSummary(appVersionName);

        /* if contact filtering isn't supported hide its preference. */
        if (!PermissionUtils.canUseCallFeatures())
            preferenceManager.findPreference("contact_filter_screen").setVisible(false);

    }

    /**
     * Builds and shows a dialog that cannot be cancelled, so the user must pick Yes or Cancel.
     * Both buttons refresh the recording notification. dialogBuilder and dialogMessage are
     * inherited fields that this call overwrites. Only WarningType.servicerun sets a message; any
     * other type would show whatever dialogMessage last held.
     */
    protected void showConfirmDialog(final WarningType type) {

        dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        switch (type) {
            case servicerun:
                dialogMessage =
                        resources.getString(R.string.are_you_sure_turn_off_automatic_recording);
                break;
        }

        // Sets the Dialog to not cancelable
        dialogBuilder.setMessage(dialogMessage).setCancelable(false)

                // adds the Yes button
                .setPositiveButton(resources.getString(R.string.yes),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogBox,
                                                int arg1) {
                                switch (type) {
                                    case servicerun:
                                        // Yes: uncheck the switch, store service_run as
                                        // false, then refresh the notification. The setting is
                                        // stored before the refresh.
                                        TwoStatePreference serviceRunPreference =
                                                (TwoStatePreference) preferenceManager
                                                        .findPreference("service_run");
                                        serviceRunPreference
                                                .setChecked(false);
                                        CallSettings.setServiceRun(context2,
                                                false);

                                        // update notification
                                        RecordingNotification.getInstance().update(
                                                context2);

                                        break;

                                }
                            }
                        })

                // adds the No button
                .setNegativeButton(resources.getString(R.string.cancel),
                        new android.content.DialogInterface.OnClickListener() {

                            // Cancel stores nothing. The switch stays checked because
                            // onPreferenceChange returned false for this change, so the stored
                            // service_run value remains true.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (type) {
                                    case servicerun:

                                        // update notification
                                        RecordingNotification.getInstance().update(
                                                context2);

                                        break;
                                }
                            }
                        });

        androidx.appcompat.app.AlertDialog dialog = dialogBuilder.create();
        // Shows the dialog
        dialog.show();

    }

    /**
     * Hook that receives each accepted or rejected change as strings before service_run is
     * handled; it does nothing in this class.
     */
    protected void onPrefChanged(String key, String value) {
    }

    /**
     * Returns the inherited redirected flag, and the preference library stores the new value only
     * when the result is true. Example: service_run is on and the user switches it off, so
     * isServiceRun is true, redirected becomes false, the switch stays on and the dialog decides.
     * Switching it on stores true right away and refreshes the notification. Without call
     * recording support the change is simply accepted.
     */
    @Override
    public boolean onPreferenceChange(Preference param, Object newValue) {
        super.onPreferenceChange(param, newValue);

        this.redirected = true;

        onPrefChanged(key.toString(), newValue.toString());

        if (key.equals("service_run")) {
            if (ServiceUtil.supportsPhoneCallRecording()) {
                // turning the running service off needs a confirmation
                if (CallSettings.isServiceRun(context2)) {
                    redirected = false;
                    showConfirmDialog(WarningType.servicerun);
                } else {
                    CallSettings.setServiceRun(context2,
                            true);

                    // update notification
                    RecordingNotification.getInstance().update(context2);

                }
            }
        }


        return redirected;
    }

    /**
     * Static so that it can be called with any context. It returns silently when the edition has
     * no store URL. Subject and body come from the pro strings when the pro edition is active, or
     * else from the edition's mapped string ids. The body is a format string with the store URL as
     * its argument.
     */
    public static void shareApp(Context context) {
        final String appUrl = CallSettings.getEdition().getStoreUrl();
        String title = null;
        String body = null;

        if (appUrl == null)
            return;

        final Resources r = context.getResources();
        final String typeTxt = "txt";
        // The MIME type is the one MimeTypeMap registers for the txt extension.
        final String MIME = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                typeTxt);
        Intent detailIntent;

        detailIntent = new Intent(android.content.Intent.ACTION_SEND);

        title =
                r.getString(CallSettings.getEdition().isProVersion(context) ? R.string.share_app_msg_subject_pro
                        : CallSettings.getEdition().mapIndex(R.string.share_app_msg_subject));
        body =
                String.format(r.getString(CallSettings.getEdition().isProVersion(context) ? R.string.share_app_msg_body_pro
                        : CallSettings.getEdition().mapIndex(R.string.share_app_msg_body)),
                        appUrl);

        detailIntent.setType(MIME);
        // An empty or missing subject or body is left out of the intent rather than sent as an
        // empty extra.
        if (title != null && !title.equals("")) {
            detailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        }

        if (body != null && !body.equals("")) {
            detailIntent.putExtra(Intent.EXTRA_TEXT, body);

        }

        // Any failure to start the chooser becomes a long toast that joins the failure text and
        // the external program hint with "!\n".
        try {
            context.startActivity(Intent.createChooser(detailIntent, r
                    .getString(R.string.share_recording)));
        } catch (Exception e) {
            Toast
                    .makeText(
                            context,
                            r.getString(R.string.failed_to_share)
                                    + "!\n"
                                    + r
                                    .getString(R.string.please_use_external_program),
                            Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Puts the page slug into a fixed base URL and opens it with ACTION_VIEW.
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from context2, which is not
     * an activity context.
     */
    private void openWebPage(String page) {

        String url = String.format("https://app.example/%s", page);
        Intent intent =
                new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(url));

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ServiceUtil.startActivitySafely(context2, intent,
                "MainPreferenceFragment");

    }


    /**
     * Returning true marks the click as handled. Returning false lets the preference library go on
     * with its default click handling. Only the recording_mode_screen and shake branches return
     * true, because they have already started their own activity.
     */
    @Override
    public boolean onPreferenceClick(Preference param) {
        super.onPreferenceClick(param);
        Intent intent = null;
        // open google play
        if (key.contains("get_auto_call_recorder_pro")) {

            CallSettings.showLinkDialog(getActivity(), R.string.redirect_to_google_play, CallSettings.getEdition()
                    .getStoreUrl());

        } else if (key.equals("share_auto_call_recorder")) {
            MainPreferenceFragment.shareApp(getActivity());
        } else if (key.equals("cloud_weldelia")) {

            CloudUtils.openCloudSettings(getActivity());

        } else if (key.equals("recording_mode_screen")) {

            intent =
                    new Intent(context2,
                            RecordingModePreferenceActivity.class);
            ServiceUtil.startActivitySafely(getActivity(), intent,
                    "MainPreferenceFragment");
            return true;
        } else if (key.equals("shake")) {
            intent =
                    new Intent(context2, ShakePreferenceActivity.class);
            ServiceUtil.startActivitySafely(getActivity(), intent,
                    "MainPreferenceFragment");
            return true;

        } else if (key.equals(new String(CallSettings.hiddenPreferenceKey))) {
            try {
                intent =
                        ServiceUtil.createActivityIntent(getActivity());
                ServiceUtil.startActivitySafely(context2, intent,
                        "MainPreferenceFragment");
                MainActivity2.finishMainActivity();
                getActivity().finish();

            } catch (Exception e) {

            }
        } else if (key.equals("about")) {
            // FLAG_ACTIVITY_NEW_TASK is set because the intent is started from context2 rather
            // than from the activity.
            intent = new Intent(getActivity(), AboutActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ServiceUtil.startActivitySafely(context2, intent,
                    "MainPreferenceFragment");

        } else if (key.equals("terms_of_use")) {

            openWebPage("call-recorder-terms-of-use");
        } else if (key.equals("privacy_policy")) {
            String url = null;
            // Page choice order: the package name is checked first, then the pro edition, then the
            // default page. For example, a pro edition running under a different package name gets
            // the pro policy page.
            if (getActivity().getPackageName().equals("com.solsalia.callrecordernxt"))
                url = "next-recorder-privacy-policy";
            else if(CallSettings.getEdition().isProVersion(getActivity()))
                url = "call-recorder-pro-privacy-policy";
            else
                url = "call-recorder-privacy-policy";

            openWebPage(url);
        }  else if (key.equals("copy_device_info")) {
            ServiceUtil.copyDeviceInfo(getActivity());

        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // recording_mode defaults to 1 (automatic) when it has not been stored yet.
        int action = ServiceUtil.getIntPref(context2,
                "recording_mode",
                1);

        Preference recordingModeScreen =
                preferenceManager
                        .findPreference("recording_mode_screen");

        Preference recordingScreen =
                preferenceManager.findPreference("recording_screen");
        Preference shakePreference =
                preferenceManager.findPreference("shake");

        // 0 is manual, 1 is automatic and 2 is built-in. Any other value leaves
        // recordingModeScreen unchanged, and value 2 does not change its enabled state.
        switch (action) {
            case 0:
                recordingModeScreen.setSummary(context2.getResources().getString(
                        R.string.manual));
                recordingModeScreen.setEnabled(true);
                break;
            case 1:
                recordingModeScreen.setSummary(context2.getResources().getString(
                        R.string.automatic));
                recordingModeScreen.setEnabled(true);
                break;
            case 2:
                recordingModeScreen.setSummary(context2.getResources()
                        .getString(R.string.built_in));
                break;
        }

        // recording_screen is disabled with mode 2 and enabled with any other mode.
        if (action == 2) {
            recordingScreen.setSummary(context2.getResources().getString(
                    R.string.built_in_recorder));
            recordingScreen.setEnabled(false);

        } else {
            recordingScreen.setEnabled(true);
            recordingScreen.setSummary(context2.getResources().getString(
                    R.string.recording_settings));

        }


        // Runs after the switch, so without call recording support this summary replaces any mode
        // summary set above.
        if (!ServiceUtil.supportsPhoneCallRecording()) {
            recordingModeScreen
                    .setSummary(context2.getResources()
                            .getString(
                                    R.string.built_in_call_recorder_summary));
        }


    }

    /**
     * The PreferenceEventListener callbacks from here to the end of the class have no effect in
     * this fragment.
     */
    @Override
    public void onPageShown(Bundle bundle) {
    }

    @Override
    public void onPageHidden() {
    }

    @Override
    public void onPageScrolled() {
    }

    @Override
    public void onDragStarted() {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onRestoreState(Bundle bundle) {
    }
}
