/*
 * Shows a list of contacts that a subclass supplies through getContacts, wrapped in a
 * ContactsAdapter. The list loads in onCreate and loads again in onResume whenever the subclass's
 * isDirty returns true. Tapping a row opens a chooser built from the contact_options string array.
 * Choosing the first option passes that contact's id to the subclass's deleteContact; any other
 * choice cancels the dialog.
 */
package com.solsalia.callrecorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public abstract class AbstractContactListActivity extends ListActivity {

	/**
	 * Inside the anonymous click listener, this means the listener, so the activity is kept here
	 * to pass to AlertDialog.Builder.
	 */
	private AbstractContactListActivity self;
	private ArrayList<ContactEntry> contacts;
	private ContactsAdapter adapter;
	protected static final int PICK_CONTACT = 0;
	/**
	 * This has the same value, 0, as PICK_CONTACT, but only LOADING_DIALOG_ID is passed to
	 * showDialog in this class.
	 */
	protected static final int LOADING_DIALOG_ID = 0;
	protected String[] contactOptions;
	protected RecordingsManager recordingManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		setContentView(R.layout.inbox);
		recordingManager = new RecordingsManager(this);
		contactOptions = getResources().getStringArray(R.array.contact_options);
		load();		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContactEntry c = (ContactEntry)getListAdapter().getItem(position);
		        AlertDialog.Builder builder = new AlertDialog.Builder(self);
		        builder.setTitle(getResources().getString(R.string.select));
		        builder.setItems(contactOptions, new OnClickDialog(c.getId()));
		        AlertDialog alert = builder.create();
		        alert.show();
			}
		});
	}

	/**
	 * A new adapter is built on each call, so the list shows the latest getContacts result rather
	 * than patching the old one.
	 */
	protected void load() {
		showDialog(LOADING_DIALOG_ID);
		contacts = getContacts();
		adapter = new ContactsAdapter(this, R.layout.recording, contacts);
		setListAdapter(adapter);
		dismissDialog(LOADING_DIALOG_ID);
	}

	protected abstract ArrayList<ContactEntry> getContacts();

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case LOADING_DIALOG_ID:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setCancelable(false);
			pd.setMessage("Loading please wait...");
			dialog = pd;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (isDirty()) {
			load();
		}
	}

	protected abstract boolean isDirty();

	protected abstract void deleteContact(long id);

	/**
	 * Holds the id of the contact tapped when the dialog was built, so the later choice acts on
	 * that contact.
	 */
	private class OnClickDialog implements DialogInterface.OnClickListener {

		private long id;

		public OnClickDialog(long id) {
			this.id = id;
		}

		@Override
		public void onClick(DialogInterface dialog, int item) {
			// The item index follows the order of contact_options: index 0 deletes and dismisses,
			// and any other index cancels.
			switch (item) {
			case 0:
				deleteContact(id);
				dialog.dismiss();
				break;
			default:
				dialog.cancel();
				break;
			}
		}
	}

}
