/*
 * Opens the contact list activity from two preference rows. onCreatePreferences attaches this
 * fragment as the click listener for both rows. On a click, super records the key, and the switch
 * starts ContactActivity with a different type extra for each row.
 */
package com.solsalia.callrecordercore.preferences;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;

import com.solsalia.callrecordercore.ContactActivity;
import com.solsalia.callrecordercore.ServiceUtil;

public class ContactFilterPreferenceFragment extends BasePreferenceFragment {

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPreferenceClick(Preference arg0) {
        super.onPreferenceClick(arg0);
        // The key was just set by super.onPreferenceClick; other keys do nothing, but the click is
        // still reported as handled.
        switch (key) {
            case "reminder_contacts": {
                currentIntent = new Intent(getContext(),
                        ContactActivity.class);
                currentIntent.putExtra("type", "contacts_list_alert");
                // Started through startActivitySafely with a log tag, not through a direct
                // startActivity call.
                ServiceUtil.startActivitySafely(getContext(), currentIntent, "ContactFilterPref");
                break;
            }
            case "spam_contacts": {
                currentIntent = new Intent(getContext(),
                        ContactActivity.class);
                currentIntent.putExtra("type", "contacts_list_spam");
                ServiceUtil.startActivitySafely(getContext(), currentIntent, "ContactFilterPref");

                break;
            }
        }
        return true;

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        super.onCreatePreferences(savedInstanceState, rootKey);
        // Both keys must exist in the inflated XML, or these lookups return null and throw.
        preferenceManager.findPreference("spam_contacts").setOnPreferenceClickListener(this);
        preferenceManager.findPreference("reminder_contacts").setOnPreferenceClickListener(this);
    }
}
