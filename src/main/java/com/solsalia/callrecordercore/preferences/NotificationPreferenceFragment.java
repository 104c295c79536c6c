/*
 * Sets up the notification settings screen. Without call recording support it relabels the
 * category and hides the immediate action option, which is also hidden on media permission API
 * levels. Two entries are wired up. Changing newcall_status_notification enables or disables the
 * caller image entry, and clicking it sends a local broadcast. Clicking the caller image entry
 * writes its stored value back through ServiceUtil.
 */
package com.solsalia.callrecordercore.preferences;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;

import app.calls.support.PermissionUtils;

public class NotificationPreferenceFragment extends BasePreferenceFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
          {
        super.onCreatePreferences(savedInstanceState, rootKey);
        String immediateActionKey = "immediate_action";

        PreferenceCategory notificationPreferenceCategory =
                (PreferenceCategory) preferenceManager
                        .findPreference("notification_category");

        if (!ServiceUtil.supportsPhoneCallRecording()) {
            notificationPreferenceCategory
                    .setTitle(R.string.built_in_call_recorder_title_next);
            notificationPreferenceCategory
                    .setLayoutResource(R.layout.list_separator);

        }
        // remove the immediate action option on media permission APIs or
        // without call recording support
        Preference immediateAction =
                preferenceManager.findPreference(immediateActionKey);
        // immediateAction is looked up before the check so that the removal gets the entry from this
        // screen.
        if (PermissionUtils.isMediaPermissionApi()
                || !ServiceUtil.supportsPhoneCallRecording()) {
            notificationPreferenceCategory
                    .removePreference(immediateAction);
        }
        String newcallStatusNotificationKey =
                "newcall_status_notification";
        // newcall_status_notification gets both the click and the change listener, so both handlers get
        // its events.
        preferenceManager.findPreference(newcallStatusNotificationKey)
                .setOnPreferenceClickListener(this);
        preferenceManager.findPreference(
                "newcall_notification_caller_image").setOnPreferenceClickListener(this);

        preferenceManager.findPreference("newcall_status_notification").setOnPreferenceChangeListener(this);
    }

    /**
     * Returns true, so every change is stored. Turning newcall_status_notification on enables the
     * caller image entry and turning it off disables it.
     */
    @Override
    public boolean onPreferenceChange(Preference param, Object newValue) {
        super.onPreferenceChange(param, newValue);

        if (key.equals("newcall_status_notification")) {
            preferenceManager.findPreference("newcall_notification_caller_image")
                    .setEnabled(newValue == Boolean.TRUE);
        }

        return true;
    }

    /**
     * For a switch, the preference library toggles the value and calls the change listener before
     * this click listener runs, so the broadcast and the read below already see the new stored
     * value.
     */
    @Override
    public boolean onPreferenceClick(Preference param) {
        super.onPreferenceClick(param);

        if (key.equals("newcall_status_notification")) {
            currentIntent = new Intent();
            currentIntent
                    .setAction(
                            "solsalia.callrecorder.custom.intent.NEWCALL.STATUS.NOTIFICATION");
            ServiceUtil.sendBroadcastLocal(getActivity().getBaseContext(), currentIntent);
        } else if (key.equals("newcall_notification_caller_image")) {
            // Copies the stored caller image value back through ServiceUtil.putBooleanPref, with
            // true as the default when the key has never been stored.
            ServiceUtil.putBooleanPref(getActivity(),
                    "newcall_notification_caller_image",
                    sharedPreferences.getBoolean(
                            "newcall_notification_caller_image", true));
        }

        return false;
    }
}
