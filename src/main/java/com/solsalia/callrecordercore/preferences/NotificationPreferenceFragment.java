package com.solsalia.callrecordercore.preferences;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.Settings2;

import app.calls.support.PermissionUtils;

/**
 * Notification settings screen.
 */
public class NotificationPreferenceFragment extends BasePreferenceFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
          {
        super.onCreatePreferences(savedInstanceState, rootKey);
        String immediateActionKey = "immediate_action";

        PreferenceCategory notificationPreferenceCategory =
                (PreferenceCategory) preferenceManager
                        .a("notification_category");

        // Without call recording support, the category gets the built-in recorder title and the
        // separator layout.
        if (!Settings2.isCallRecordingSupported()) {
            notificationPreferenceCategory
                    .y0(R.string.built_in_call_recorder_title_next);
            notificationPreferenceCategory
                    .q0(R.layout.list_separator);

        }
        // remove the immediate action option on media permission APIs or
        // without call recording support
        Preference immediateAction =
                preferenceManager.a(immediateActionKey);
        // immediateAction is looked up before the check so that P0 gets the entry from this
        // screen.
        if (PermissionUtils.isMediaPermissionApi()
                || !Settings2.isCallRecordingSupported()) {
            notificationPreferenceCategory
                    .P0(immediateAction);
        }
        String newcallStatusNotificationKey =
                "newcall_status_notification";
        // newcall_status_notification is registered through both t0 and s0, so both handlers get
        // its events.
        preferenceManager.a(newcallStatusNotificationKey)
                .t0(this);
        preferenceManager.a(
                "newcall_notification_caller_image").t0(this);

        preferenceManager.a("newcall_status_notification").s0(this);
    }

    @Override
    public boolean onPreferenceChange(Preference param, Object newValue) {
        super.onPreferenceChange(param, newValue);

        // The caller image entry follows the new value of the status switch.
        if (key.equals("newcall_status_notification")) {
            preferenceManager.a("newcall_notification_caller_image")
                    .l0(newValue == Boolean.TRUE);
        }

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference param) {
        super.onPreferenceClick(param);

        // A local broadcast with the custom action tells in-app receivers about the status
        // notification.
        if (key.equals("newcall_status_notification")) {
            currentIntent = new Intent();
            currentIntent
                    .setAction(
                            "solsalia.callrecorder.custom.intent.NEWCALL.STATUS.NOTIFICATION");
            ServiceUtil.sendBroadcastLocal(C().getBaseContext(), currentIntent);
        } else if (key.equals("newcall_notification_caller_image")) {
            // Writes back the value already stored, and true when nothing is stored.
            ServiceUtil.putBooleanPref(C(),
                    "newcall_notification_caller_image",
                    sharedPreferences.getBoolean(
                            "newcall_notification_caller_image", true));
        }

        return false;
    }
}
