/*
 * Shows one contact list in a RecyclerView and edits it in place. load reads the list into
 * persons, the adapter shows each entry as a name and a number, and every change writes through a
 * fresh CallDatabase connection and then reloads. Alert lists come from the alerts table and carry
 * numbers only; table lists carry contact ids and lookup keys but no number. A host activity
 * implementing OnPersonSelectedListener hears every tap.
 */
package com.solsalia.callrecordercore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalia.callrecorder.R;

import app.alerts.AlertsTable;
import app.calls.support.ContactInfo;
import app.calls.support.ContactUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import prefs.Person;

/**
 * The contacts of one list, named by the list type: a contact-list table of CallDatabase
 * (contacts_to_record, contacts_to_ignore, contacts_to_autosave) or, for contacts_list_alert and
 * contacts_list_spam, the reminder (kind 0) and spam (kind 1) numbers of the alerts table, which
 * are only shown. startEdit picks a contact to add; tapping a contact of a table offers to remove
 * it. Without a list type the list stays empty.
 */
public class ContactFragment extends Fragment {

    public interface OnPersonSelectedListener {
        void onPersonSelected(Person person);
    }

    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_LIST_TYPE = "list-type";
    /**
     * Request code that onActivityResult checks to recognise the result of a contact pick.
     */
    private static final int PICK_CONTACT = 0;

    private int columnCount = 1;
    private String listType;
    private OnPersonSelectedListener listener;
    /**
     * Shared by load and the adapter; load refills it in place, so the adapter always reads the
     * latest rows.
     */
    private final List<Person> persons = new ArrayList<>();
    private RecyclerView listView;

    public static ContactFragment newInstance(int columnCount, String listType) {
        ContactFragment fragment = new ContactFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putString(ARG_LIST_TYPE, listType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing column count falls back to 1, a single-column list.
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT, 1);
            listType = getArguments().getString(ARG_LIST_TYPE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves listener null, and taps then only
        // offer removal.
        if (context instanceof OnPersonSelectedListener) {
            listener = (OnPersonSelectedListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new RecyclerView(requireContext());
        // One column or fewer gives a plain list; for example, 3 gives a three-column grid.
        listView.setLayoutManager(columnCount <= 1 ? new LinearLayoutManager(requireContext())
                : new GridLayoutManager(requireContext(), columnCount));
        listView.setAdapter(new PersonAdapter());
        // load must run only after listView and its adapter exist, because it ends by notifying
        // that adapter.
        load();
        return listView;
    }

    private boolean isAlertList() {
        return "contacts_list_alert".equals(listType) || "contacts_list_spam".equals(listType);
    }

    private void load() {
        // Cleared first so a reload after an edit does not duplicate rows.
        persons.clear();
        // Each read or write opens its own connection and closes it in finally, even when a query
        // throws.
        CallDatabase database = new CallDatabase(requireContext());
        try {
            database.openWritable();
            if (isAlertList()) {
                AlertsTable alerts = database.getAlertsTable();
                Map names = alerts.getContactMap();
                // contacts_list_spam reads kind 1, and contacts_list_alert reads kind 0.
                for (Object number : alerts.getByKind("contacts_list_spam".equals(listType) ? 1 : 0)) {
                    String name = (String) names.get(number);
                    if (name == null || name.isEmpty()) {
                        // A number with no stored name falls back to
                        // ContactUtils.getDisplayNameOrDefault for that number.
                        name = ContactUtils.getDisplayNameOrDefault(requireContext(), (String) number, 0);
                    }
                    // Alert rows have no contact id or lookup key, only the number on the second
                    // line.
                    persons.add(new Person(0, "", name, (String) number));
                }
            } else if (listType != null) {
                for (Object value : database.getContacts(listType).values()) {
                    ContactInfo info = (ContactInfo) value;
                    // Table rows carry an id, a key and a name, but an empty number line.
                    persons.add(new Person(info.getId(), info.getKey(), info.getDisplayName(), ""));
                }
            }
        } finally {
            database.closeDb();
        }
        listView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Opens the contact picker; the chosen contact is added to the list.
     */
    public void startEdit() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, PICK_CONTACT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a different request code, or a result without a URI changes nothing.
        if (requestCode != PICK_CONTACT || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        String lookupKey = readLookupKey(data.getData());
        // A contact without a lookup key is not added.
        if (lookupKey == null || lookupKey.isEmpty()) {
            return;
        }
        CallDatabase database = new CallDatabase(requireContext());
        try {
            database.openWritable();
            // The current list is read and passed along with the new key on the same connection.
            database.addContactKey(listType, database.getContacts(listType), lookupKey);
        } finally {
            database.closeDb();
        }
        // Reloads from the database so the new contact appears.
        load();
    }

    private String readLookupKey(Uri contactUri) {
        Cursor cursor = requireContext().getContentResolver().query(contactUri,
                new String[]{ContactsContract.Contacts.LOOKUP_KEY}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first row is read; an empty cursor yields null, and the pick is then
            // ignored.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private void confirmRemove(final Person person) {
        new AlertDialog.Builder(requireContext())
                .setTitle(person.getName())
                .setItems(new String[]{getString(R.string.delete)}, (dialog, which) -> {
                    CallDatabase database = new CallDatabase(requireContext());
                    try {
                        database.openWritable();
                        database.removeContactKey(listType, database.getContacts(listType), person.getKey(), person.getId());
                    } finally {
                        database.closeDb();
                    }
                    load();
                })
                .show();
    }

    private void onPersonClicked(Person person) {
        // The listener hears taps on every list, while removal is offered only for table lists;
        // alert lists are display-only.
        if (listener != null) {
            listener.onPersonSelected(person);
        }
        if (!isAlertList()) {
            confirmRemove(person);
        }
    }

    private class PersonAdapter extends RecyclerView.Adapter<PersonAdapter.PersonHolder> {
        class PersonHolder extends RecyclerView.ViewHolder {
            final TextView nameView;
            final TextView numberView;

            PersonHolder(View view) {
                super(view);
                // text1 and text2 are the two lines of android.R.layout.simple_list_item_2.
                nameView = view.findViewById(android.R.id.text1);
                numberView = view.findViewById(android.R.id.text2);
            }
        }

        @Override
        public PersonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            return new PersonHolder(view);
        }

        @Override
        public void onBindViewHolder(PersonHolder holder, int position) {
            final Person person = persons.get(position);
            holder.nameView.setText(person.getName());
            holder.numberView.setText(person.getNumber());
            // The click listener is set on every bind, so a recycled row always acts on the person
            // it now shows.
            holder.itemView.setOnClickListener(v -> onPersonClicked(person));
        }

        @Override
        public int getItemCount() {
            return persons.size();
        }
    }
}
