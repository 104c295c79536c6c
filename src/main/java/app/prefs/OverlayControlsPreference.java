/*
 * Keeps the "overlay_controls_ui" switch on a preference screen in step with the
 * draw-over-other-apps permission and with the stored recording-control flags. bindPreference
 * attaches a change listener on Marshmallow and later. Turning the switch on without the
 * permission opens a confirmation dialog; any other change goes straight to
 * applyRecordingControls. That method chooses which flag to write from the stored recording mode
 * and then notifies RecordingModeState. refreshOverlayControl turns a checked switch off when the
 * permission is missing.
 */
package app.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;

public class OverlayControlsPreference {
    private PreferenceManager preferenceManager;
    private PreferenceFragmentCompat prefsFragment;
    private Activity activity = null;
    /**
     * When true, pressing Cancel in the permission dialog only unchecks the switch and leaves the
     * stored recording flags unchanged.
     */
    private boolean fromSettings;

    public OverlayControlsPreference(PreferenceFragmentCompat prefsFragment, boolean fromSettings) {
        this.prefsFragment = prefsFragment;
        this.activity = prefsFragment.getActivity();
        this.fromSettings = fromSettings;
        this.preferenceManager =  prefsFragment.getPreferenceManager();
    }

    /**
     * For example, mode 2 writes manual_controls and mode 0 writes overlay_controls_manual_mode.
     * Any other mode writes neither flag but still sends the settings-changed notification. With
     * no stored mode, the default of 1 is used.
     */
    private void applyRecordingControls(boolean value) {
        int mode = ServiceUtil.getIntPref(activity, "recording_mode", 1);
        if (mode == 1 || mode == 2) {
            ServiceUtil.putBooleanPref(activity, "manual_controls", value);
        } else if (mode == 0) {
            ServiceUtil.putBooleanPref(activity, "overlay_controls_manual_mode", value);
        }
        app.calls.support.RecordingModeState.notifySettingsChanged(activity);
    }

    /**
     * Opens the system overlay-permission screen for this app's package, with the NEW_TASK flag so
     * it starts in a new task.
     */
    public static void openOverlaySettings(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Not cancelable, so back or a tap outside cannot close it and the user has to press one of
     * the two buttons.
     */
    private void showOverlayPermissionDialog(boolean value) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setMessage(activity.getResources().getString(R.string.enable_appear_on_top_permission))
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        openOverlaySettings(activity);
                        // Applies true right after starting the settings screen, before the
                        // permission has been granted; if refreshOverlayControl runs after the
                        // user comes back without granting it, the switch is unchecked.
                        applyRecordingControls(true);
                    }
                })
                .setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Switch the overlay preference back off
                        TwoStatePreference prefOverlayControlsUi = (TwoStatePreference) prefsFragment.getPreferenceManager().findPreference("overlay_controls_ui");
                        prefOverlayControlsUi.setChecked(false);
                        if (!fromSettings) {
                            applyRecordingControls(false);
                        }
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    public void setOverlayControls(boolean value) {
        // Only switching on needs the permission, so switching off always goes straight to
        // applyRecordingControls.
        if (value && isOverlayPermissionMissing()) {
            showOverlayPermissionDialog(value);
        } else {
            applyRecordingControls(value);
        }
    }

    public void bindPreference() {
        // On older versions no listener is attached, so changing the switch only saves its value.
        if (ServiceUtil.isMarshmallowOrLater()) {
            Preference overlayControlsPref =
                    preferenceManager.findPreference("overlay_controls_ui");
            overlayControlsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean value = (Boolean) newValue;
                    setOverlayControls(value);
                    if (value) {
                        TwoStatePreference overlayControlsUiPref =
                                (TwoStatePreference) preferenceManager.findPreference("overlay_controls_ui");
                    }
                    // Returning true lets the preference save the new value even while the
                    // permission dialog is still open; Cancel unchecks it afterwards.
                    return true;
                }
            });
        }
    }

    public void refreshOverlayControl() {
        TwoStatePreference enableOverlayPreference = (TwoStatePreference) preferenceManager.findPreference("overlay_controls_ui");
        // A checked preference stays checked only while the overlay permission is granted
        if (enableOverlayPreference != null && enableOverlayPreference.isChecked()) {
            enableOverlayPreference.setChecked(!isOverlayPermissionMissing());
        }
    }

    public static boolean isOverlayPermissionMissing(Context context) {
        // Always false before Marshmallow, where canDrawOverlays is not consulted.
        return ServiceUtil.isMarshmallowOrLater() && !Settings.canDrawOverlays(context);
    }

    public boolean isOverlayPermissionMissing() {
        return OverlayControlsPreference.isOverlayPermissionMissing(activity);
    }
}
