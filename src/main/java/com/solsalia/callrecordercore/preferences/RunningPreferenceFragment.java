/*
 * Runs the background settings screen: running in the background, battery optimisation exemption
 * and the device autostart settings. Entries the device cannot use are removed in
 * onCreatePreferences. Changes are turned into a service intent or a system settings screen rather
 * than handled here. Because the battery exemption is granted or refused outside the app, onResume
 * reads it from PowerManager on every return and writes it into both the stored preference and the
 * switch.
 */
package com.solsalia.callrecordercore.preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.CallSettings;

import app.device.rules.DeviceInfo;

public class RunningPreferenceFragment extends BasePreferenceFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The battery optimisation query needs API 23. On older levels the entry has already been
        // removed, so nothing is synced.
        if (DeviceInfo.getSdkInt() >= Build.VERSION_CODES.M) {
            String packageName = getActivity().getPackageName();
            PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                ServiceUtil.putBooleanPref(getActivity(), "ignoring_battery_optimizations", true);
                TwoStatePreference ignoringBatteryOptimizationPreference =
                        (TwoStatePreference) preferenceManager
                                .findPreference("ignoring_battery_optimizations");
                ignoringBatteryOptimizationPreference.setChecked(true);
            } else {
                ServiceUtil.putBooleanPref(getActivity(), "ignoring_battery_optimizations", false);
                TwoStatePreference ignoringBatteryOptimizationPreference =
                        (TwoStatePreference) preferenceManager
                                .findPreference("ignoring_battery_optimizations");
                ignoringBatteryOptimizationPreference.setChecked(false);
            }

        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // This local variable shadows the inherited key field inside this method only.
        String key = "run_in_the_background";

        androidx.preference.Preference runInTheBackground =
                preferenceManager.findPreference(key);
        runInTheBackground.setOnPreferenceChangeListener(this);

        if (ServiceUtil.isMarshmallowOrLater()) {
            preferenceManager.findPreference("ignoring_battery_optimizations").setOnPreferenceChangeListener(this);
        } else {
            Preference ignoringBatteryOptimizationPreference =
                    preferenceManager.findPreference("ignoring_battery_optimizations");
            getPreferenceScreen().removePreference(ignoringBatteryOptimizationPreference);
        }

        // Devices without advanced features lose the autostart entry; on the others it gets the
        // click listener.
        if (ServiceUtil.canUseAdvancedFeatures(context)) {
            preferenceManager.findPreference("autostart_settings").setOnPreferenceClickListener(this);
        } else {
            Preference autoStartPreference =  preferenceManager.findPreference("autostart_settings");
            getPreferenceScreen().removePreference(autoStartPreference);
        }

        // Without call recording support, run_in_the_background is hidden and the battery entry
        // uses its nxt summary.
        if (!ServiceUtil.supportsPhoneCallRecording()) {
            preferenceManager.findPreference("run_in_the_background").setVisible(false);
            preferenceManager.findPreference("ignoring_battery_optimizations")
                    .setSummary(R.string.ignoring_battery_optimizations_summary_nxt);

        }


    }

    @Override
    public boolean onPreferenceChange(Preference param, Object newValue) {
        super.onPreferenceChange(param, newValue);

        // Sends FOREGROUND_UPDATE to the edition's service class through startServiceCompat. The
        // new value is not put into the intent.
        if (key.equals("run_in_the_background")) {
            Intent serviceIntent = new Intent(getContext(),
                    CallSettings.getServiceClass(getContext()));

            serviceIntent.setAction("solsalia.callrecorder.custom.intent.FOREGROUND_UPDATE");
            ServiceUtil.startServiceCompat(getActivity(),
                    serviceIntent);
        } else if (key.equals("ignoring_battery_optimizations")) {
            // If the app is already exempt, this opens the general battery optimisation list where
            // the user can remove the exemption. Otherwise it asks for the exemption for this
            // package through a package: URI.
            currentIntent = new Intent();
            String packageName = getActivity().getPackageName();
            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                currentIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            } else {
                currentIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                currentIntent.setData(Uri.parse("package:" + packageName));
            }
            ServiceUtil.startActivitySafely(context, currentIntent, "RunningPreferenceFragment");
        }

        // The change is accepted even if the user declines in system settings. onResume later sets the
        // switch back from the real state.
        return true;
    }

    /**
     * Opens the autostart intent from ServiceUtil.createAutoStartIntent and keeps it in
     * currentIntent. It returns false, so the library's default click handling still runs.
     */
    @Override
    public boolean onPreferenceClick(Preference param) {
        super.onPreferenceClick(param);
        Intent intent = null;
        if (key.equals("autostart_settings")) {
            intent = currentIntent =
                    ServiceUtil.createAutoStartIntent();
            ServiceUtil.startActivitySafely(context, intent,
                    "RunningPreferenceFragment");
        }

        return false;

    }

}
