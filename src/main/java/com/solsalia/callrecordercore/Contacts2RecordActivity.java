/*
 * Lets the user view and edit the contacts whose calls are recorded, backed by
 * RecordContactsManager; the base activity does the list work with the preference key, contacts
 * list and getContacts map set up here.
 */
package com.solsalia.callrecordercore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.solsalia.callrecorder.R;

import java.util.HashMap;

public class Contacts2RecordActivity extends ContactsBaseActivity
{


	public Contacts2RecordActivity()
	{
		super();
		// Set before onCreate, since the base class reads this key during its lifecycle.
		preferenceKey = "contacts_to_record";
	}

	@Override
	public void onCreate(Bundle savedUnstance)
	{
		super.onCreate(savedUnstance);

		// Reload applies only when the no-argument lookup finds a manager; the context lookup
		// below always supplies the list.
		if(RecordContactsManager.getInstance() != null)
			RecordContactsManager.getInstance(this).reload(this);

		contacts = RecordContactsManager.getInstance(this).contactList;
	}

	@Override
	protected HashMap<Long, ContactInfo> getContacts()
	{
		return RecordContactsManager.getInstance(this).getContactsMap();
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.getSupportActionBar().setTitle(R.string.recordContactsTitle);
		super.getMenuInflater().inflate(R.menu.contacts_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) { 
		case (0) : { 
			// Result data is added as a contact only for request code 0 with RESULT_OK.
			if (resultCode == Activity.RESULT_OK) { 
				addContactFromResult(data);
			} 
			break; 
		}
		}
	}



}
