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
import com.solsalia.callrecordercore.Settings2;

import app.device.rules.DeviceInfo;

/**
 * Settings for running in the background, battery optimization and autostart.
 */
public class RunningPreferenceFragment extends BasePreferenceFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void c1() {
        super.c1();
    }

    @Override
    public void h1() {
        super.h1();
        // M is API 23. The stored flag and the switch are reset from the system state each time,
        // because the user can change it outside the app.
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.M) {
            String packageName = C().getPackageName();
            PowerManager powerManager = (PowerManager) C().getSystemService(Context.POWER_SERVICE);
            if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                ServiceUtil.putBooleanPref(C(), "ignoring_battery_optimizations", true);
                TwoStatePreference ignoringBatteryOptimizationPreference =
                        (TwoStatePreference) preferenceManager
                                .a("ignoring_battery_optimizations");
                ignoringBatteryOptimizationPreference.H0(true);
            } else {
                ServiceUtil.putBooleanPref(C(), "ignoring_battery_optimizations", false);
                TwoStatePreference ignoringBatteryOptimizationPreference =
                        (TwoStatePreference) preferenceManager
                                .a("ignoring_battery_optimizations");
                ignoringBatteryOptimizationPreference.H0(false);
            }

        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // This local key hides the inherited key field inside this method.
        String key = "run_in_the_background";

        androidx.preference.Preference runInTheBackground =
                preferenceManager.a(key);
        runInTheBackground.s0(this);

        // Entries the device cannot use are removed instead of getting a listener.
        if (ServiceUtil.isBatteryOptimizationSupported()) {
            preferenceManager.a("ignoring_battery_optimizations").s0(this);
        } else {
            Preference ignoringBatteryOptimizationPreference =
                    preferenceManager.a("ignoring_battery_optimizations");
            p2().P0(ignoringBatteryOptimizationPreference);
        }

        if (ServiceUtil.hasAutoStartSettings(context)) {
            preferenceManager.a("autostart_settings").t0(this);
        } else {
            Preference autoStartPreference =  preferenceManager.a("autostart_settings");
            p2().P0(autoStartPreference);
        }

        // Without call recording support, run_in_the_background gets false and the battery entry
        // uses its nxt summary.
        if (!Settings2.isCallRecordingSupported()) {
            preferenceManager.a("run_in_the_background").A0(false);
            preferenceManager.a("ignoring_battery_optimizations")
                    .v0(R.string.ignoring_battery_optimizations_summary_nxt);

        }


    }

    @Override
    public boolean onPreferenceChange(Preference param, Object newValue) {
        super.onPreferenceChange(param, newValue);

        // Any change sends FOREGROUND_UPDATE to the service class. The new value is not put in the
        // intent.
        if (key.equals("run_in_the_background")) {
            Intent serviceIntent = new Intent(K(),
                    Settings2.getServiceClass(K()));

            serviceIntent.setAction("solsalia.callrecorder.custom.intent.FOREGROUND_UPDATE");
            ServiceUtil.startServiceCompat(C(),
                    serviceIntent);
        } else if (key.equals("ignoring_battery_optimizations")) {
            currentIntent = new Intent();
            String packageName = C().getPackageName();
            PowerManager pm = (PowerManager) C().getSystemService(Context.POWER_SERVICE);
            // If the app is already exempt, this opens the general optimization list. Otherwise it
            // asks for the exemption, with data "package:<package name>".
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                currentIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            } else {
                currentIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                currentIntent.setData(Uri.parse("package:" + packageName));
            }
            ServiceUtil.startActivitySafely(context, currentIntent, "RunningPreferenceFragment");
        }

        // The change is accepted even if the user declines in system settings. h1 later sets the
        // switch back from the real state.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference param) {
        super.onPreferenceClick(param);
        Intent intent = null;
        if (key.equals("autostart_settings")) {
            // The auto-start intent goes into both intent and currentIntent.
            intent = currentIntent =
                    ServiceUtil.createAutoStartIntent();
            ServiceUtil.startActivitySafely(context, intent,
                    "RunningPreferenceFragment");
        }

        return false;

    }

}
