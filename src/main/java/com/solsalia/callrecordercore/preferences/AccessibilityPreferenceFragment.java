/*
 * Drives two switches on an accessibility settings screen: the accessibility service switch and
 * the transcript switch. onCreatePreferences routes both switches to onPreferenceChange and builds
 * the overlay permission controller that onResume later queries. onResume enables, disables or
 * unchecks the switches based on the stored recording mode and the system's accessibility and
 * overlay state. A receiver for the transcript broadcast is registered either in onResume or when
 * the transcript switch turns on. It is unregistered in onPause or when that switch turns off, and
 * the receiverRegistered flag keeps those calls paired.
 */
package com.solsalia.callrecordercore.preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import app.calls.support.OverlayPermissionController;
import app.calls.support.PermissionUtils;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.AccessService;
import com.solsalia.callrecordercore.ServiceUtil;
import config.AccessibilityServiceController;
import transcript.ModelState;

public class AccessibilityPreferenceFragment extends BasePreferenceFragment {
    /**
     * Null until onCreatePreferences runs; onResume dereferences it without a check, so it relies
     * on the fragment lifecycle creating preferences before resuming.
     */
    private OverlayPermissionController accessibilityHelper = null;
    /**
     * Set to true by transcriptReceiver when the reported model state is NOT_DOWNLOADED, and
     * cleared in onResume when transcripts are off.
     */
    private boolean transcriptEnabled = false;
    private boolean accessibilityEnabled = false;

    /**
     * True only while transcriptReceiver is registered with the activity; Android throws
     * IllegalArgumentException when unregistering a receiver that is not registered, so every
     * unregister checks this first.
     */
    private boolean receiverRegistered = false;

    /**
     * Shows a dialog the user can only leave through a button: "later" just closes it, while "ok"
     * resets the presets and voice-call states before opening system accessibility settings. The
     * type argument is not read here.
     */
    protected void showRemoveAccessibilityDialog(WarningType type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                context);
        String alertTitle = context.getResources().getString(R.string.remove_accessibility_permission);
        builder.setMessage(alertTitle).setCancelable(false).setPositiveButton(context.getResources().getString(R.string.later), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        }).setNegativeButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                // Selects the voice-call preset in both sets and resets both voice-call states.
                // It then opens the system accessibility settings so the permission can be removed
                // there.
                AccessibilityServiceController asc = ServiceUtil.getConfigManager(context);
                asc.selectPreset(1, true);
                asc.selectPreset(1, false);
                ServiceUtil.resetVoiceCallState(context, true);
                ServiceUtil.resetVoiceCallState(context, false);
                PermissionUtils.openAccessibilitySettings(getActivity());
            }

        });

        builder.create().show();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters whenever the receiver is registered. The flag prevents a second
        // unregister.
        if (receiverRegistered) {
            getActivity().unregisterReceiver(transcriptReceiver);
            receiverRegistered = false;
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        // The service switch may be missing from the loaded XML, hence its null checks; the
        // transcript switch is dereferenced directly, so it must exist.
        TwoStatePreference accessibilityPreference = (TwoStatePreference) preferenceManager
                .findPreference("enable_accessibility_service");
        TwoStatePreference transcriptPreference = (TwoStatePreference) preferenceManager.findPreference("accessibility_transcript_enabled");
        // The checked state is reloaded from the stored pref on every resume, so changes made
        // elsewhere show up here.
        transcriptPreference.setChecked(ServiceUtil.getBooleanPref(context,"accessibility_transcript_enabled",false));
        int callRecordingMode = ServiceUtil.getIntPref(context,"recording_mode",1);


        // Mode 1 is the default when nothing is stored; any other mode, for example 0, greys out
        // both switches and unchecks the service switch.
        if (callRecordingMode != 1) {
            if (accessibilityPreference != null) {
                accessibilityPreference.setChecked(false);
                accessibilityPreference.setEnabled(false);
            }
            transcriptPreference.setEnabled(false);

        } else {
            // In mode 1 both switches are usable only when the system reports the service enabled
            // and no overlay permission is still needed. Otherwise the service switch stays
            // enabled but is unchecked so the user can turn it on again, and the transcript switch
            // is greyed out.
            if (PermissionUtils.isAccessibilityServiceEnabled(context) && !accessibilityHelper.isOverlayPermissionNeeded()) {
                if (accessibilityPreference != null) {
                    accessibilityPreference.setEnabled(true);
                }
                if (!transcriptPreference.isEnabled()) {
                    transcriptPreference.setEnabled(true);
                }
            } else {
                if (accessibilityPreference != null) {
                    accessibilityPreference.setEnabled(true);
                }
                if (accessibilityPreference != null && accessibilityPreference.isChecked()) {
                    accessibilityPreference.setChecked(false);
                }

                if (transcriptPreference.isEnabled()) {
                    transcriptPreference.setEnabled(false);
                }
            }

        }

        // Same action string that transcriptReceiver checks before reading the model state.
        IntentFilter filter = new IntentFilter("solsalia.callrecorder.custom.intent.TRANSCRIPT");
        // The receiver is registered before the model state is requested, so any transcript
        // broadcast sent afterwards can reach transcriptReceiver.
        if (ServiceUtil.isAccessibilityTranscriptEnabled(getActivity())) {
            if (!receiverRegistered) {
                ContextCompat.registerReceiver(getActivity(), transcriptReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
                receiverRegistered = true;
            }
            AccessService.requestModelState(getActivity());

        } else {
            // With transcripts off, both cached flags are cleared so stale values do not carry
            // over.
            transcriptEnabled = false;
            accessibilityEnabled = false;
        }

    }
    @Override
    public boolean onPreferenceChange(Preference arg0, Object arg1) {
        super.onPreferenceChange(arg0, arg1);
        // Stored in the shared key field that the base class also sets.
        key = arg0.getKey();

        if (key.equals("enable_accessibility_service")) {
            TwoStatePreference transcriptPreference = (TwoStatePreference) preferenceManager.findPreference("accessibility_transcript_enabled");

            if ((Boolean) arg1) {
                // Stores the transcript pref as true and shows introduction page 4 when the
                // service is not yet enabled or no overlay permission is needed. Example: service
                // already enabled and overlay still needed skips both steps.
                if (!PermissionUtils.isAccessibilityServiceEnabled(context)
                        || !OverlayPermissionController.needsOverlayPermission(context)) {
                    ServiceUtil.putBooleanPref(context, "accessibility_transcript_enabled", true);
                    ServiceUtil.showIntroduction(getActivity(), 4);

                }
                // Runs whether or not the branch above ran, so turning the service on always
                // unlocks the transcript switch.
                if (transcriptPreference != null && !transcriptPreference.isEnabled()) {
                    transcriptPreference.setEnabled(true);
                }

            } else {
                // The dialog is only shown; the method still returns true, so the switch turns off
                // before the user answers.
                showRemoveAccessibilityDialog(null);
                if (transcriptPreference != null && transcriptPreference.isEnabled()) {
                    transcriptPreference.setEnabled(false);
                }
            }
            // Called for both the on and the off change.
            ServiceUtil.setRecordingActive(true);

        } else if (key.equals("accessibility_transcript_enabled")) {
            // This local shadows the transcriptEnabled field, so the field is not changed in this
            // branch.
            Boolean transcriptEnabled = (Boolean) arg1;
            if (transcriptEnabled != null) {
                if (transcriptEnabled) {
                    IntentFilter filter = new IntentFilter("solsalia.callrecorder.custom.intent.TRANSCRIPT");

                    // receive model notification state
                    if (!receiverRegistered) {
                        ContextCompat.registerReceiver(getActivity(), transcriptReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
                        receiverRegistered = true;
                    }

                } else if (receiverRegistered) {
                    getActivity().unregisterReceiver(transcriptReceiver);
                    receiverRegistered = false;
                }
            }
        }
        // Returning true lets the preference framework persist the new value for every key.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference arg0) {
        super.onPreferenceClick(arg0);
        // After super records the key, false is returned, so the click is not reported as handled.
        return false;

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // Both keys must exist in the XML loaded by the base class, or these lookups return null
        // and throw.
        preferenceManager.findPreference("accessibility_transcript_enabled").setOnPreferenceChangeListener(this);
        preferenceManager.findPreference("enable_accessibility_service").setOnPreferenceChangeListener(this);
        accessibilityHelper = new OverlayPermissionController(this, true);
    }


    private BroadcastReceiver transcriptReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }

                if (action.equals("solsalia.callrecorder.custom.intent.TRANSCRIPT")) {
                    int stateInt = intent.getIntExtra("model_state", -1);
                    if (stateInt < 0) return;
                    // The extra is used as an ordinal index: 0 maps to the first ModelState
                    // constant, and a value past the last constant would throw
                    // ArrayIndexOutOfBoundsException. Negative or missing values were already
                    // dropped by the -1 check above.
                    ModelState state = ModelState.values()[stateInt];
                    switch (state) {
                        case NOT_DOWNLOADED: {
                            transcriptEnabled = true;
                            break;
                        }
                        default:
                            break;
                    }

                }
            }
        }
    };


}
