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
import com.solsalia.callrecordercore.Settings2;
import com.solsalia.callrecordercore.RecordingNotification;

import app.veldelin.VeldeLin;
import app.cloud.CloudUtils;
import app.device.rules.DeviceInfo;
import app.calls.support.PreferenceEventListener;

/**
 * Root settings screen. It registers itself as listener on the top-level entries and hides or
 * removes entries the device cannot use.
 */
public class MainPreferenceFragment extends BasePreferenceFragment implements
        PreferenceEventListener {
    private Context context2;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // The dialog callbacks and the click handlers use this context after creation, so it is
        // captured once here.
        context2 = C().getBaseContext();
        // don't let the service run when pro is also installed

        Preference serviceRunPreference = (TwoStatePreference) preferenceManager
                .a("service_run");
        // The pro-installed check runs only when pro is not active. When pro is active,
        // service_run is left as the layout defines it.
        if (!Settings2.isProActive(C())) {
            if (Settings2.isProInstalled(context2)) {
                serviceRunPreference.l0(false);
                serviceRunPreference.w0(h0().getString(
                        R.string.disabled_because_pro_is_also_installed));
            } else {
                serviceRunPreference.l0(true);
            }
        }

        // Only service_run is registered through s0, and it is the entry onPreferenceChange acts
        // on. The other entries here are registered through t0.
        preferenceManager.a("share_auto_call_recorder").t0(this);
        serviceRunPreference.s0(this);

        // Accessibility is checked twice. This block passes false to the screen's A0, and a later
        // block removes the same screen from main_preference. The later g lookup still needs to
        // find it.
        if (!ServiceUtil.isAccessibilitySupported()) {
            Preference accessibilityPreference = g("accessibility_screen");
            ((PreferenceScreen) accessibilityPreference).A0(false);

        }

        preferenceManager.a("about").t0(this);
        preferenceManager.a("terms_of_use").t0(this);
        preferenceManager.a("privacy_policy").t0(this);
        preferenceManager.a("cloud_weldelia").t0(this);
        preferenceManager.a("recording_mode_screen").t0(this);
        preferenceManager.a("shake").t0(this);
        preferenceManager.a("copy_device_info").t0(this);


        // without call recording support only the built-in recorder settings are shown
        if (!Settings2.isCallRecordingSupported()) {
            preferenceManager.a("service_run").A0(false);
            preferenceManager.a("recording_screen").A0(false);
            preferenceManager.a("shake").A0(false);
            preferenceManager.a("contact_filter_screen").A0(false);
            preferenceManager.a("more_options_screen").A0(false);

            // The title and summary here are for the built-in recorder. h1 sets this entry's text
            // to the same summary string again each time it runs without call recording support.
            preferenceManager.a("recording_mode_screen").y0(R.string.built_in_call_recorder_title_next);
            preferenceManager.a("recording_mode_screen").v0(R.string.built_in_call_recorder_summary);

            // hide the remaining sections when the built-in recorder isn't available
            if (!VeldeLin.getInstance(context2).isSupported()) {
                preferenceManager.a("notifications_screen").A0(false);
                preferenceManager.a("recording_mode_screen").A0(false);
                preferenceManager.a("storage_screen").A0(false);
            }
        }

        if (!ServiceUtil.isAccessibilitySupported()) {
            Preference preferenceScreen = g("main_preference");
            ((PreferenceScreen) preferenceScreen)
                    .P0((PreferenceScreen) g("accessibility_screen"));
        }

        // if the current version is lower than 23, remove the voice recorder settings section.
        if (DeviceInfo.getSdkVersion() < 23) {
            Preference preferenceScreen = g("main_preference");
            ((PreferenceScreen) preferenceScreen)
                    .P0((PreferenceScreen) g("voice_recorder_screen"));
        }

        // If the package lookup throws, the empty string stays, so app_version gets "" and never
        // null.
        String appVersionName = "";
        try {
            appVersionName =
                    C().getPackageManager().getPackageInfo(
                            C().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        preferenceManager.a("app_version").w0(appVersionName);

        /* if contact filtering isn't supported hide its preference. */
        if (!ServiceUtil.isContactFilterSupported())
            preferenceManager.a("contact_filter_screen").A0(false);

    }

    /**
     * Only servicerun sets a message. dialogBuilder and dialogMessage are shared fields, so each
     * call overwrites them.
     */
    protected void showConfirmDialog(final WarningType type) {

        dialogBuilder = new androidx.appcompat.app.b_2.a_2(C());
        switch (type) {
            case servicerun:
                dialogMessage =
                        resources.getString(R.string.are_you_sure_turn_off_automatic_recording);
                break;
        }

        // Sets the Dialog to not cancelable
        dialogBuilder.h(dialogMessage).d(false)

                // adds the Yes button
                .p(resources.getString(R.string.yes),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogBox,
                                                int arg1) {
                                switch (type) {
                                    case servicerun:
                                        // Yes: pass false to the switch's H0, store service_run as
                                        // false, then refresh the notification. The setting is
                                        // stored before the refresh.
                                        TwoStatePreference serviceRunPreference =
                                                (TwoStatePreference) preferenceManager
                                                        .a("service_run");
                                        serviceRunPreference
                                                .H0(false);
                                        Settings2.setServiceRun(context2,
                                                false);

                                        // update notification
                                        RecordingNotification.getInstance().update(
                                                context2);

                                        break;

                                }
                            }
                        })

                // adds the No button
                .k(resources.getString(R.string.cancel),
                        new android.content.DialogInterface.OnClickListener() {

                            // Cancel stores nothing. The switch keeps its old state because
                            // onPreferenceChange returned false for this change.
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

        androidx.appcompat.app.b_2 dialog = dialogBuilder.a();
        // Shows the dialog
        dialog.show();

    }

    /**
     * This is an empty hook here. It runs for every change, before the service_run handling.
     */
    protected void onPrefChanged(String key, String value) {
    }

    @Override
    public boolean onPreferenceChange(Preference param, Object newValue) {
        super.onPreferenceChange(param, newValue);

        // redirected is the return value, and true accepts the change. It is cleared only when the
        // running service is being turned off, so that change waits for the dialog.
        this.redirected = true;

        onPrefChanged(key.toString(), newValue.toString());

        // Without call recording support, the change is accepted and the service setting is left
        // untouched.
        if (key.equals("service_run")) {
            if (Settings2.isCallRecordingSupported()) {
                // turning the running service off needs a confirmation
                if (Settings2.isServiceRun(context2)) {
                    redirected = false;
                    showConfirmDialog(WarningType.servicerun);
                } else {
                    // Turning the service on needs no confirmation. It is stored at once and the
                    // notification is refreshed.
                    Settings2.setServiceRun(context2,
                            true);

                    // update notification
                    RecordingNotification.getInstance().update(context2);

                }
            }
        }


        return redirected;
    }

    /**
     * Builds an ACTION_SEND chooser with the share URL. If there is no share URL, it returns and
     * starts nothing.
     */
    public static void shareApp(Context context) {
        final String appUrl = Settings2.getAppInfo().getShareUrl();
        String title = null;
        String body = null;

        if (appUrl == null)
            return;

        final Resources r = context.getResources();
        final String typeTxt = "txt";
        // MimeTypeMap maps the "txt" extension to a text MIME type.
        final String MIME = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                typeTxt);
        Intent detailIntent;

        detailIntent = new Intent(android.content.Intent.ACTION_SEND);

        title =
                r.getString(Settings2.isProVersion ? R.string.share_app_msg_subject_pro
                        : Settings2.resolveStringRes(R.string.share_app_msg_subject));
        // The body format string takes the URL as its one argument.
        body =
                String.format(r.getString(Settings2.isProVersion ? R.string.share_app_msg_body_pro
                        : Settings2.resolveStringRes(R.string.share_app_msg_body)),
                        appUrl);

        detailIntent.setType(MIME);
        // An empty or null subject or body is left out of the intent.
        if (title != null && !title.equals("")) {
            detailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        }

        if (body != null && !body.equals("")) {
            detailIntent.putExtra(Intent.EXTRA_TEXT, body);

        }

        // Any exception from starting the chooser becomes a long toast and is not thrown on.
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

    private void openWebPage(String page) {

        // page becomes the last path segment of the fixed base address.
        String url = String.format("https://app.example/%s", page);
        Intent intent =
                new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(url));

        // context2 is a base context, not an Activity, and starting an activity from a
        // non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ServiceUtil.startActivitySafely(context2, intent,
                "MainPreferenceFragment");

    }


    @Override
    public boolean onPreferenceClick(Preference param) {
        // Only recording_mode_screen and shake return true. Every other key returns false.
        super.onPreferenceClick(param);
        Intent intent = null;
        // open google play
        if (key.contains("get_auto_call_recorder_pro")) {

            Settings2.redirectToStore(C(), R.string.redirect_to_google_play, Settings2.getAppInfo()
                    .getStoreLink());

        } else if (key.equals("share_auto_call_recorder")) {
            MainPreferenceFragment.shareApp(C());
        } else if (key.equals("cloud_weldelia")) {

            CloudUtils.openCloudSettings(C());

        } else if (key.equals("recording_mode_screen")) {

            intent =
                    new Intent(context2,
                            RecordingModePreferenceActivity.class);
            ServiceUtil.startActivitySafely(C(), intent,
                    "MainPreferenceFragment");
            return true;
        } else if (key.equals("shake")) {
            intent =
                    new Intent(context2, ShakePreferenceActivity.class);
            ServiceUtil.startActivitySafely(C(), intent,
                    "MainPreferenceFragment");
            return true;

        } else if (key.equals(new String(Settings2.hiddenPreferenceKey))) {
            try {
                intent =
                        ServiceUtil.getLaunchIntent(C());
                ServiceUtil.startActivitySafely(context2, intent,
                        "MainPreferenceFragment");
                MainActivity2.finishMainActivity();
                C().finish();

            } catch (Exception e) {

            }
        } else if (key.equals("about")) {
            // The flag is needed because the activity is started through context2.
            intent = new Intent(C(), AboutActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ServiceUtil.startActivitySafely(context2, intent,
                    "MainPreferenceFragment");

        } else if (key.equals("terms_of_use")) {

            openWebPage("call-recorder-terms-of-use");
        } else if (key.equals("privacy_policy")) {
            String url = null;
            // The package name is checked before the pro flag, so that package gets its own page
            // even in a pro build.
            if (C().getPackageName().equals("com.solsalia.callrecordernxt"))
                url = "next-recorder-privacy-policy";
            else if(Settings2.isProVersion)
                url = "call-recorder-pro-privacy-policy";
            else
                url = "call-recorder-privacy-policy";

            openWebPage(url);
        }  else if (key.equals("copy_device_info")) {
            ServiceUtil.copyDeviceInfo(C());

        }

        return false;
    }

    /**
     * Reads recording_mode, which defaults to 1 when unset, and updates the texts of the recording
     * mode and recording entries.
     */
    @Override
    public void h1() {
        super.h1();

        int action = ServiceUtil.readIntFromPrefs(context2,
                "recording_mode",
                1);

        Preference recordingModeScreen =
                preferenceManager
                        .a("recording_mode_screen");

        Preference recordingScreen =
                preferenceManager.a("recording_screen");
        Preference shakePreference =
                preferenceManager.a("shake");

        // 0 is manual, 1 is automatic and 2 is built-in. Any other value leaves
        // recordingModeScreen unchanged, and value 2 does not call its l0.
        switch (action) {
            case 0:
                recordingModeScreen.w0(context2.getResources().getString(
                        R.string.manual));
                recordingModeScreen.l0(true);
                break;
            case 1:
                recordingModeScreen.w0(context2.getResources().getString(
                        R.string.automatic));
                recordingModeScreen.l0(true);
                break;
            case 2:
                recordingModeScreen.w0(context2.getResources()
                        .getString(R.string.built_in));
                break;
        }

        // recording_screen gets false with mode 2 and true with any other mode.
        if (action == 2) {
            recordingScreen.w0(context2.getResources().getString(
                    R.string.built_in_recorder));
            recordingScreen.l0(false);

        } else {
            recordingScreen.l0(true);
            recordingScreen.w0(context2.getResources().getString(
                    R.string.recording_settings));

        }


        // This runs last, so without call recording support it overrides the text set by the
        // switch above.
        if (!Settings2.isCallRecordingSupported()) {
            recordingModeScreen
                    .w0(context2.getResources()
                            .getString(
                                    R.string.built_in_call_recorder_summary));
        }


    }

    /**
     * PreferenceEventListener callbacks. This screen does nothing on them.
     */
    @Override
    public void onStartEvent() {
    }

    @Override
    public void onStopEvent() {
    }

    @Override
    public void onPauseEvent() {
    }

    @Override
    public void onResumeEvent() {
    }

    @Override
    public void onRestoreEvent(Bundle bundle) {
    }
}
