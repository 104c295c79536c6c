/*
 * Lets the user view and edit the contacts to ignore, backed by IgnoreContactsManager; the base
 * activity does the list work with the preference key, contacts list and getContacts map set up
 * here.
 */
package com.solsalia.callrecordercore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.solsalia.callrecorder.R;

import java.util.HashMap;

public class Contacts2IgnoreActivity extends ContactsBaseActivity
{
	public Contacts2IgnoreActivity()
	{
		super();
		// Assigned in the constructor so the base class sees it from onCreate onward.
		preferenceKey = "contacts_to_ignore";
	}
	@Override
	public void onCreate(Bundle savedUnstance)
	{
		super.onCreate(savedUnstance);

		// An existing manager is reloaded first, so the list taken below reflects current stored
		// data.
		if(IgnoreContactsManager.getInstance() != null)
			IgnoreContactsManager.getInstance(this).reload(this);

		contacts=IgnoreContactsManager.getInstance(this).contactList;
	}

	@Override
	protected HashMap<Long, ContactInfo> getContacts()
	{
		return IgnoreContactsManager.getInstance(this).getContactsMap();
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.getSupportActionBar().setTitle(R.string.ignoreContactsTitle);
		super.getMenuInflater().inflate(R.menu.contacts_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) { 
		case (0) : { 
			// A contact is added only for request code 0 returning RESULT_OK; cancelled results
			// change nothing.
			if (resultCode == Activity.RESULT_OK) { 
				addContactFromResult(data);
			} 
			break; 
		}
		}
	}

}
