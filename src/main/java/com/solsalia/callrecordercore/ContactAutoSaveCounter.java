/*
 * Takes a snapshot of one per-contact list when created and answers whether a phone number's
 * contact is on it. Later database changes are not seen.
 */
package com.solsalia.callrecordercore;

import android.content.Context;

import app.calls.support.ContactUtils;

import java.util.Map;

/**
 * One of the per-contact lists (contacts_to_record, contacts_to_ignore, contacts_to_autosave, the
 * contact set), read from the CallDatabase table of the same name. Keys are contact ids.
 */
public class ContactAutoSaveCounter {

    private final Map contacts;

    private ContactAutoSaveCounter(Map contacts) {
        this.contacts = contacts;
    }

    /**
     * Reads the list now. A closed database is opened for the read and closed again.
     */
    public static ContactAutoSaveCounter create(Context context, String key, CallDatabase db) {
        // Remembers whether the caller had the database open, so only a connection opened here is
        // closed.
        boolean wasOpen = db.isOpen();
        db.openWritable();
        try {
            return new ContactAutoSaveCounter(db.getContacts(key));
        } finally {
            if (!wasOpen) {
                db.closeDb();
            }
        }
    }

    public int getCount() {
        return contacts.size();
    }

    /**
     * True when the number belongs to a contact on the list. Without a contact match, or without
     * the contacts permission, it is false.
     */
    public boolean matches(Context context, String number) {
        // A null or empty number skips the contact lookup.
        if (number == null || number.length() == 0) {
            return false;
        }
        long contactId = ContactUtils.lookupContactId(context, number, null);
        // The looked-up id is boxed to Long, so the map's keys must be Long for a match; 0 means
        // no contact was found.
        return contactId != 0 && contacts.containsKey(contactId);
    }
}
