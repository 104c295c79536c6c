package com.solsalia.callrecordercore.preferences;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;

import com.solsalia.callrecordercore.ContactActivity;
import com.solsalia.callrecordercore.ServiceUtil;

/**
 * Opens the contact lists for reminders or spam. The "type" extra tells ContactActivity which list
 * to show.
 */
public class ContactFilterPreferenceFragment extends BasePreferenceFragment {

    @Override
    public void c1() {
        super.c1();
    }

    @Override
    public void h1() {
        super.h1();
    }

    @Override
    public boolean p(Preference arg0) {
        // Sets key, which the switch below reads.
        super.p(arg0);
        switch (key) {
            case "reminder_contacts": {
                i = new Intent(K(),
                        ContactActivity.class);
                i.putExtra("type", "contacts_list_alert");
                ServiceUtil.startActivitySafely(K(), i, "ContactFilterPref");
                break;
            }
            case "spam_contacts": {
                i = new Intent(K(),
                        ContactActivity.class);
                i.putExtra("type", "contacts_list_spam");
                ServiceUtil.startActivitySafely(K(), i, "ContactFilterPref");

                break;
            }
        }
        // Returns true for every key; keys other than the two lists do nothing.
        return true;

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        super.onCreatePreferences(savedInstanceState, rootKey);
        preferenceManager.a("spam_contacts").t0(this);
        preferenceManager.a("reminder_contacts").t0(this);
    }
}
