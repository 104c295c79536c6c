/*
 * Lets the user switch between manual (0), automatic (1) and built-in (2) recording modes. The
 * header switch stores recording_mode, swaps in the matching preference fragment, copies
 * mode-specific prefs into shared UI keys, and notifies listeners of the change. onResume reloads
 * the saved mode, shows its fragment and syncs the switch. When unlicensed, the switch header is
 * hidden, mode 0 is shown as automatic, and the title is replaced. A banner ad controller follows
 * the activity's create, pause, resume and destroy calls.
 */
package com.solsalia.callrecordercore.preferences;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.CallSettings;

import app.calls.support.RecordingModeState;
import ads.AdController;
import app.ads.AdFactory;
import modes.ManualRecordingPreferenceFragment;

public class RecordingModePreferenceActivity extends AppCompatActivity {
    Context context = null;
    private AdController adController = null;
    private SwitchCompat recordingModeSwitch = null;


    /**
     * Copies the per-mode shake, speaker and overlay prefs into the shared *_ui keys, and stores
     * default_mode, whose numbering differs from the recording mode. Example: mode 0 stores "1"
     * with overlay defaulting to true; mode 1 with record_contacts_switch off stores "2". Any
     * other mode stores "0", clears all three UI flags and leaves the title unchanged.
     */
    public static void applyRecordingMode(Activity activity, int recordingMode) {
        int callRecordingMode = 0;
        boolean shakeEnable = false;
        boolean autoSpeaker = false;
        boolean overlayControls = false;
        switch (recordingMode) {
            case 1:
            case 2: {
                shakeEnable = ServiceUtil.getBooleanPref(activity,"shake_enable",false);
                autoSpeaker = ServiceUtil.getBooleanPref(activity,"auto_speaker",false);
                overlayControls = ServiceUtil.getBooleanPref(activity,"manual_controls",false);
                boolean recordContacts = ServiceUtil.getBooleanPref(activity,"record_contacts_switch",true);
                if (recordContacts) {
                    callRecordingMode = 0;
                } else {
                    callRecordingMode = 2;
                }
                if (recordingMode == 1) {
                    setActivityTitle(activity,activity.getResources().getString(
                            R.string.automatic_mode));
                } else {
                    setActivityTitle(activity,activity.getResources().getString(
                            R.string.built_in_mode));
                }


                break;
            }
            case 0: {
                callRecordingMode = 1;
                shakeEnable = ServiceUtil.getBooleanPref(activity,"shake_enable_manual_mode",false);
                autoSpeaker = ServiceUtil
                        .getBooleanPref(activity,"auto_speaker_manual_mode",false);
                overlayControls = ServiceUtil
                        .getBooleanPref(activity,"overlay_controls_manual_mode",true);

                setActivityTitle(activity,activity.getResources().getString(R.string.manual_mode));

                break;
            }
        }

        // When unlicensed, this title replaces the mode title set above.
        if (!CallSettings.isLicensed()) {
            setActivityTitle(activity,activity.getResources().getString(R.string.built_in_call_recorder));
        }
        ServiceUtil.putBooleanPref(activity,"shake_enable_ui",shakeEnable);
        ServiceUtil.putBooleanPref(activity,"auto_speaker_ui",autoSpeaker);
        ServiceUtil.putBooleanPref(activity,"overlay_controls_ui",overlayControls);
        ServiceUtil.putStringPref(activity,"default_mode",String.valueOf(callRecordingMode));

    }

    public static void setActivityTitle(Activity activity,String title) {
        activity.setTitle(title);
    }
    private void showModeFragment(int recordingMode) {
        FragmentTransaction transaction;
        Fragment frag;
        String root;

        // When unlicensed, manual mode is never shown: mode 0 is replaced by 1 before the fragment
        // and title are chosen.
        if (!CallSettings.isLicensed()) {
            if (recordingMode == 0) {
                recordingMode = 1;
            }
        }
        switch (recordingMode) {
            case 1:
            case 2: {
                frag = new AutomaticRecordingPreferenceFragment();
                root = "automatic_recording_mode_screen";
                break;
            }
            case 0: {
                frag = new ManualRecordingPreferenceFragment();
                root = "manual_recording_mode_screen";
                break;
            }
            default: {
                frag = new ManualRecordingPreferenceFragment();
                root = "manual_recording_mode_screen";
            }
        }
        transaction = getSupportFragmentManager().beginTransaction();
        Bundle args = new Bundle();
        // PreferenceFragmentCompat reads this argument key to pick the root screen inside its XML.
        args.putString(
                "androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT",
                root);
        frag.setArguments(args);
        // Replacing, rather than adding, keeps a single fragment in the container even though this
        // runs on every resume and every switch change.
        transaction.replace(R.id.settingsFragment, frag, root);
        transaction.commit();

        // Unknown modes keep the current title.
        switch (recordingMode) {
            case 2: {
                setTitle(context.getResources().getString(R.string.built_in_mode));

                break;
            }
            case 1: {
                setTitle(context.getResources().getString(R.string.automatic_mode));

                break;
            }
            case 0: {
                setTitle(context.getResources().getString(R.string.manual_mode));
                break;
            }
        }
        if (!CallSettings.isLicensed()) {
            setTitle(context.getResources().getString(R.string.built_in_call_recorder));
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the switch listener is attached, since the listener and showModeFragment
        // use it.
        context = this;

        setContentView(R.layout.recording_mode_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ServiceUtil.applyToolbarDefault(this);

        if (!CallSettings.isLicensed()) {
            findViewById(R.id.mode_switch_header).setVisibility(View.GONE);
        }
        recordingModeSwitch = findViewById(R.id.recording_mode_ui_switch);
        recordingModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean value) {
                int modeToLoad = 0;
                if (value) {
                    // User moved switch to on mode - set automatic
                    modeToLoad = 1;

                    // if built in recorder was selected, move to built in recorder mode
                    if (ServiceUtil.getBooleanPref(context,"built_in_recorder",false)) {
                        modeToLoad = 2;
                    }

                } else {
                    // Leaving automatic mode also clears the accessibility service pref, matching
                    // the accessibility screen, which disables that switch outside mode 1.
                    ServiceUtil.putBooleanPref(
                            context, "enable_accessibility_service", false);
                    ServiceUtil.setRecordingActive(true);
                    modeToLoad = 0;
                }
                // The notification comes last, so listeners see the new mode and the UI keys
                // already written by applyRecordingMode.
                ServiceUtil.putIntPref(context, "recording_mode", modeToLoad);
                showModeFragment(modeToLoad);
                applyRecordingMode(RecordingModePreferenceActivity.this,modeToLoad);

                // notify of changes
                RecordingModeState.notifySettingsChanged(context);
            }
        });
        // The banner is created with the default shared preferences and placed in adContainer;
        // onPause, onResume and onDestroy rely on it having been created here.
        adController = AdFactory.createBannerAd(this,PreferenceManager.getDefaultSharedPreferences(this),
                (ViewGroup) findViewById(R.id.adContainer));
        adController.load();
    }

    @Override
    protected void onDestroy() {
        adController.destroy();
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so no menu item reaches other handlers.
        return true;
    }

    @Override
    protected void onPause() {
        adController.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        adController.resume();
        super.onResume();
        // Mode 1 is the default when nothing is stored.
        int savedMode = ServiceUtil.getIntPref(context,"recording_mode",1);
        showModeFragment(savedMode);

        // setChecked fires the switch listener only when the state actually changes; in that case
        // the listener runs again and rewrites recording_mode from the built_in_recorder pref.
        switch (savedMode) {
            case 1:
            case 2: {
                recordingModeSwitch.setChecked(true);
                break;
            }
            case 0: {
                recordingModeSwitch.setChecked(false);
                break;
            }
        }
    }

}
