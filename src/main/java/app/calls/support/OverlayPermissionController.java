/*
 * Manages the preference that turns on-screen recording controls on and off; from Android 6 these
 * controls need the draw-over-other-apps permission. Turning the preference on without that
 * permission shows a non-cancelable dialog. The dialog either opens the system overlay settings or
 * unchecks the preference. Otherwise the choice goes straight to the preference key that matches
 * the current recording mode. bindPreferenceListener hooks this onto preference changes, and
 * updatePreferenceState unchecks the preference again while the permission is still missing.
 */
package app.calls.support;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.ServiceUtil;

public class OverlayPermissionController
{
    /**
     * The activity and the preference screen are read from the fragment once, here.
     */
    public OverlayPermissionController(PreferenceFragmentCompat preferenceScreen, boolean dismissing)
    {
        activity = null;
        this.preferenceScreen = preferenceScreen;
        activity = preferenceScreen.getActivity();
        this.dismissing = dismissing;
        preferences = preferenceScreen.getPreferenceScreen();
    }

    public static boolean needsOverlayPermission(Context ctx)
    {
        return CallSettings.isAtLeastMarshmallow() && !Settings.canDrawOverlays(ctx);
    }

    private void saveOverlayControls(boolean isChecked)
    {
        // recording_mode defaults to 1. Modes 1 and 2 store manual_controls, mode 0 stores
        // overlay_controls_manual_mode, and any other mode stores nothing, but the
        // settings-changed notice goes out in every case.
        int recording_mode = ServiceUtil.getIntPref(activity, "recording_mode", 1);
        if(recording_mode == 1 || recording_mode == 2)
            ServiceUtil.putBooleanPref(activity, "manual_controls", isChecked);
        else
        if(recording_mode == 0)
            ServiceUtil.putBooleanPref(activity, "overlay_controls_manual_mode", isChecked);
        RecordingModeState.notifySettingsChanged(activity);
    }

    private void showOverlayPermissionDialog(boolean checked)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getResources().getString(R.string.enable_appear_on_top_permission)).setCancelable(false).setPositiveButton(activity.getResources().getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {

            @Override public void onClick(DialogInterface dialog, int which)
            {
                // The setting is saved as enabled while the system settings screen opens;
                // updatePreferenceState later unchecks the preference if the permission is still
                // missing.
                openOverlaySettings(activity);
                saveOverlayControls(true);
            }


        }).setNegativeButton(activity.getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {

            @Override public void onClick(DialogInterface dialog, int which) {
                ((TwoStatePreference) preferenceScreen.getPreferenceScreen().findPreference("overlay_controls_ui")).setChecked(false);
                // When dismissing is set, cancelling only unchecks the preference and leaves the
                // stored setting unchanged.
                if (!dismissing) {
                    saveOverlayControls(false);
                }
            }
        });
        builder.create().show();
    }

    public static void openOverlaySettings(Activity activity)
    {
        Intent intent = new Intent();
        intent.setAction("android.settings.action.MANAGE_OVERLAY_PERMISSION");
        // The package URI points the settings screen at this app's own overlay entry.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public boolean isOverlayPermissionNeeded()
    {
        return needsOverlayPermission(activity);
    }

    public void setOverlayControlsEnabled(boolean enabled)
    {
        // Only enabling can need the dialog; disabling is always saved directly.
        if (enabled && isOverlayPermissionNeeded()) {
            showOverlayPermissionDialog(enabled);
        } else {
            saveOverlayControls(enabled);
        }
    }

    public void bindPreferenceListener()
    {
        // Below Android 6 no listener is attached.
        if(CallSettings.isAtLeastMarshmallow())
            preferences.findPreference("overlay_controls_ui").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    setOverlayControlsEnabled((Boolean) newValue);
                    if(((Boolean) newValue).booleanValue())
                    {
                        TwoStatePreference twoStatePreference = (TwoStatePreference) preferences.findPreference("overlay_controls_ui");
                    }
                    // Returning true lets the preference keep the new value while the permission
                    // dialog is still pending.
                    return true;
                }
            });
    }

    public void updatePreferenceState()
    {
        TwoStatePreference p = (TwoStatePreference) preferences.findPreference("overlay_controls_ui");
        // Only a checked preference is touched: it stays checked once the permission is granted
        // and is unchecked while it is missing; an unchecked one is never turned on here.
        if(p != null && p.isChecked())
            p.setChecked(!isOverlayPermissionNeeded());
    }

    private PreferenceFragmentCompat preferenceScreen;
    private boolean dismissing;
    private Activity activity;
    private PreferenceScreen preferences;
}
