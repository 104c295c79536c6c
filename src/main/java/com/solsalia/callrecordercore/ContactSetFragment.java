package com.solsalia.callrecordercore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.calls.support.ContactInfo;

import java.util.ArrayList;
import java.util.Map;

/**
 * Lists the contacts of the contact set (table "contacts_list_contact_set") in
 * ContactSetPopActivity; tapping one assigns it to the recording.
 */
public class ContactSetFragment extends Fragment {
    /**
     * The contact set as SyncService last loaded it. A set with contacts makes
     * ContactUtils.pickContact open ContactSetPopActivity instead of a contact picker.
     */
    public static ContactAutoSaveCounter contactSet = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ArrayList<ContactInfo> contacts = new ArrayList<>();
        CallDatabase database = new CallDatabase(requireContext());
        try {
            database.openWritable();
            for (Object info : database.getContacts("contacts_list_contact_set").values())
                contacts.add((ContactInfo) info);
        } finally {
            database.closeDb();
        }

        ArrayList<String> names = new ArrayList<>();
        for (ContactInfo contact : contacts)
            names.add(contact.getDisplayName());
        ListView list = new ListView(requireContext());
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) ->
                ((ContactSetPopActivity) requireActivity()).onContactSelected(contacts.get(position).getId()));
        return list;
    }
}
