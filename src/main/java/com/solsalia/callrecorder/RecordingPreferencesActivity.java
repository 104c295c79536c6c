/*
 * Shows the recorder's preference screen. It keeps the "service_run" preference in step with
 * whether CallRecorderService is actually running, and starts or stops the service when that
 * switch is clicked. The record and ignore preferences open the screens for choosing contacts.
 * validateServiceState runs in both onCreate and onResume, so the stored flag and the visible
 * checkbox follow the real service each time the screen appears. A notice that changes need a
 * service restart appears on every opening until the user picks "Don't show again".
 */
package com.solsalia.callrecorder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

public class RecordingPreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
    /**
     * Reassigned by several methods; keeping it as a field lets the dialog's anonymous listener
     * reach it.
     */
    private SharedPreferences sharedPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the preferences are inflated, so the checkbox reads a "service_run" value
        // that already matches the service state.
        validateServiceState();

        addPreferencesFromResource(R.xml.preferences);
        PreferenceManager preferenceManager = getPreferenceManager();
        // set recording service switch preference handler
        Preference targetPref = preferenceManager.findPreference("service_run");
        targetPref.setOnPreferenceClickListener(this);

        targetPref = preferenceManager.findPreference("contacts_to_record");
        targetPref.setOnPreferenceClickListener(this);

        targetPref = preferenceManager.findPreference("contacts_to_ignore");
        targetPref.setOnPreferenceClickListener(this);

        setContentView(getListView());

        createDialog();
    }

    private void createDialog() {
        sharedPrefs = getPreferenceManager().getSharedPreferences();
        // Defaults to true, so the notice keeps appearing until the negative button stores false.
        boolean showRestartMessage = sharedPrefs.getBoolean("settings_restart_message", true);
        if (showRestartMessage) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Note: To apply the changes you must restart the service.")
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(RecordingPreferencesActivity.this);
                            // Persists false so later openings skip the notice; commit writes
                            // synchronously before the dialog closes.
                            SharedPreferences.Editor e = sharedPrefs.edit();
                            e.putBoolean("settings_restart_message", false);
                            e.commit();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onResume() {
        // Re-syncs on every return to the screen, e.g. after the service stopped while this
        // activity was in the background.
        validateServiceState();
        super.onResume();
    }

    private void validateServiceState() {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = sharedPrefs.edit();

        boolean isRunning = isServiceRunning();
        // Overwrites the stored value with the real state, so a stale true is corrected even if
        // the service died on its own.
        e.putBoolean("service_run", isRunning);
        e.commit();

        setRecordingServiceState(isRunning);
    }

    private boolean isServiceRunning() {
        boolean res = ServiceUtil.isServiceRunning(this, CallRecorderService.class);
        return res;
    }

    private void setRecordingServiceState(boolean running) {
        try {
            // the service switch is the second row of the preference list
            LinearLayout preferenceItem = (LinearLayout) getListView().getChildAt(1);
            if (preferenceItem != null) {
                LinearLayout llc = (LinearLayout) preferenceItem.getChildAt(1);
                CheckBox checkBox = (CheckBox) llc.getChildAt(0);
                checkBox.setChecked(running);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        PreferenceManager preferenceManager = getPreferenceManager();
        sharedPrefs = preferenceManager.getSharedPreferences();

        String prefKey = preference.getKey();
        // The checkbox preference has already stored its toggled value before this listener runs.
        // So reading false means the user just switched it off and the service is stopped, while
        // true starts it.
        if (prefKey.equals("service_run")) {
            if (!sharedPrefs.getBoolean("service_run", false)) {
                Toast.makeText(RecordingPreferencesActivity.this, "Stoping application ...", Toast.LENGTH_LONG).show();
                stopService(new Intent(this, CallRecorderService.class));
            } else {
                Toast.makeText(RecordingPreferencesActivity.this, "Starting application ...", Toast.LENGTH_LONG).show();
                startService(new Intent(this, CallRecorderService.class));
            }
        } else if (prefKey.equals("contacts_to_record")) {
            Intent intent = new Intent(this, Contacts2RecordActivity.class);
            startActivity(intent);
        } else if (prefKey.equals("contacts_to_ignore")) {
            Intent intent = new Intent(this, Contacts2IgnoreActivity.class);
            startActivity(intent);
        }

        // Returns false, so the click is not reported as fully handled.
        return false;
    }
}
