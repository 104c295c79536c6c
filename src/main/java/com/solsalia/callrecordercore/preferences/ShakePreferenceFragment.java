/*
 * Settings screen for shake controls, loaded from shake_prefs. With legacy flags, the enable
 * switch writes the mode-specific shake pref and toggles the sensitivity row, and that row opens a
 * slider dialog that stores shake_value. Without legacy flags both rows are disabled and only the
 * purchase row is active. A ShakeListener is built on each resume and registered with the
 * accelerometer only while the sensitivity dialog is open. It is unregistered when the dialog is
 * dismissed and on pause, and its shake callback does nothing.
 */
package com.solsalia.callrecordercore.preferences;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.ShakeListener;
import com.solsalia.callrecordercore.ServiceUtil;

import app.calls.support.RecordingModeState;

public class ShakePreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    protected Context context = null;
    protected PreferenceManager preferenceManager = null;
    protected SharedPreferences prefs = null;
    protected String key = "";
    protected String changedKey = "";
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private ShakeListener mShakeDetector;
    /**
     * Static, so the last slider position is shared by all instances. It is updated as the slider
     * moves.
     */
    private static int progress = 0;
    private Dialog dialog = null;

    @Override
    public void onPause() {
        // mSensorManager and mShakeDetector are set in onResume, which always precedes onPause.
        mSensorManager.unregisterListener(mShakeDetector);
        super.onPause();
    }

    @Override
    public void onResume() {
        // ShakeListener initialization
        mSensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A new detector is built on every resume, replacing the previous one.
        mShakeDetector = new ShakeListener(context);
        mShakeDetector.setShakeListener(new ShakeListener.OnShakeListener() {

            @Override
            public void onShake() {

            }
        });
        super.onResume();
    }

    @Override
    public boolean onPreferenceChange(Preference arg0, Object arg1) {
        Boolean shakeOn = null;
        key = arg0.getKey();

        // Only handled under legacy flags; other changes are accepted with no side effects.
        if (key.equals("shake_enable_ui") && CallSettings.hasLegacyFlags(context)) {
            setShakeEnabled((Boolean) arg1);
            Preference shakeSensitivity = preferenceManager
                    .findPreference("shake_sensitivity");
            shakeOn = (arg1 == Boolean.TRUE);
            shakeSensitivity.setEnabled(shakeOn);

            // notify of changes
            RecordingModeState.notifySettingsChanged(getActivity());
        }

        // Returning true lets the framework save the switch value under shake_enable_ui.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference arg0) {
        key = arg0.getKey();

        if (key.equals("shake_sensitivity")) {
            showSensitivityDialog(context);


        } else if (key.equals("get_auto_call_recorder_pro")) {
            CallSettings.showLinkDialog(context, R.string.redirect_to_google_play, CallSettings.getEdition().getStoreUrl());
        }
        // Returns false, so the click is not reported as handled.
        return false;
    }

    /**
     * Sensitivity dialog.
     * <p>
     * Allows the user to define rhe shake sensitivity.
     */
    private void showSensitivityDialog(Context context) {
        // This local shadows the prefs field with the same shared preferences.
        final SharedPreferences prefs = preferenceManager.getSharedPreferences();
        // Accelerometer readings reach the detector only while the dialog is open; onDismiss
        // removes the registration.
        mSensorManager.registerListener(mShakeDetector, mAccelerometer,
                SensorManager.SENSOR_DELAY_NORMAL);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setTitle(R.string.shake_sensitivity);

        // Add seekbar(progress slider)

        // initialization
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        SeekBar seekBar = new SeekBar(context);

        // get current shake sensitivity value and convert it to the seekbar's
        // scale
        final float range = 37f;
        float shakeValue = prefs.getInt("shake_value",
                CallSettings.shakeThreshold) - 3;
        // This local shadows the static progress field, which is updated only by
        // onProgressChanged.
        int progress = Math.round((shakeValue / range) * 100);
        // Set seekBar's updated value from current one.
        // (upside down scale so finger is touching the slider on both values):
        progress = 100 - progress;
        seekBar.setProgress(progress);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                // Saved only when the finger is lifted, by reversing the mapping above. Example:
                // position 54 gives 46 / 100 * 37 + 3 = 20.02, stored as 20. commit writes
                // synchronously.
                float sensitivity = (100 - arg0.getProgress()) / 100f
                        * range + 3f;
                // save the updated sensitivity value
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("shake_value", Math.round(sensitivity));
                edit.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int progress,
                                          boolean arg2) {
                ShakePreferenceFragment.progress = progress;

            }
        });

        layout.addView(seekBar);

        // add dummy textview
        TextView text = new TextView(context);
        text.setText("\n");
        text.setWidth(240);
        text.setPadding(4, 0, 4, 5);
        layout.addView(text);

        builder.setView(layout);
        dialog = builder.create();

        // Runs for every way the dialog closes, so the sensor listener is always removed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                mSensorManager.unregisterListener(mShakeDetector);

            }
        });
        dialog.show();

    }

    /**
     * Mode 1 or 2 writes shake_enable and mode 0 writes shake_enable_manual_mode, the same keys
     * applyRecordingMode reads back; any other mode writes nothing.
     */
    private void setShakeEnabled(boolean enable) {
        int callRecordingMode = ServiceUtil.getIntPref(context,"recording_mode",1);
        switch (callRecordingMode) {
            case 1:
            case 2: {
                ServiceUtil.putBooleanPref(context,"shake_enable",enable);
                break;
            }
            case 0: {
                ServiceUtil.putBooleanPref(context,"shake_enable_manual_mode",enable);

                break;
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        context = getActivity();
        preferenceManager = getPreferenceManager();
        prefs = preferenceManager.getSharedPreferences();

        // Loads the whole shake_prefs XML; rootKey is not used.
        addPreferencesFromResource(R.xml.shake_prefs);

        Preference sensitivityPref = preferenceManager
                .findPreference("shake_sensitivity");

        // Legacy flags remove the purchase row and enable the sensitivity row only when shake is
        // already switched on.
        if (CallSettings.hasLegacyFlags(context)) {
            sensitivityPref.setOnPreferenceClickListener(this);
            preferenceManager.findPreference("shake_enable_ui")
                    .setOnPreferenceChangeListener(this);
            Preference purchaseAutoCallCallRecorder = preferenceManager.findPreference("get_auto_call_recorder_pro");
            PreferenceScreen screen = (PreferenceScreen) preferenceManager.findPreference("shake_screen");
            // remove purchase call recorder

            screen.removePreference(purchaseAutoCallCallRecorder);
            sensitivityPref.setEnabled(prefs.getBoolean("shake_enable_ui", false));
        } else {
            // Without legacy flags both shake rows are disabled, and only the purchase row listens
            // for clicks.
            TwoStatePreference shakePref = (TwoStatePreference)preferenceManager.findPreference("shake_enable_ui");
            shakePref.setEnabled(false);
            sensitivityPref.setEnabled(false);
            preferenceManager.findPreference("get_auto_call_recorder_pro").setOnPreferenceClickListener(this);

        }

    }

}
