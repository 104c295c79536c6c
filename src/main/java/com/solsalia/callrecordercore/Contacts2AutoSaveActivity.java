/*
 * Lets the user view and edit the contacts whose calls are auto-saved, backed by
 * AutoSaveContactsManager; the base activity does the list work with the preference key, contacts
 * list and getContacts map set up here.
 */
package com.solsalia.callrecordercore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.solsalia.callrecorder.R;

import java.util.HashMap;

public class Contacts2AutoSaveActivity extends ContactsBaseActivity{

	public Contacts2AutoSaveActivity()
	{
		super();
		// Set in the constructor, so the key is in place before any base-class lifecycle method
		// runs.
		preferenceKey = "contacts_to_autosave";
	}
	@Override
	public void onCreate(Bundle savedUnstance)
	{
		super.onCreate(savedUnstance);
		
		// Reload runs only when the no-argument lookup already returns a manager; otherwise the
		// next line's context lookup supplies it.
		if(AutoSaveContactsManager.getInstance() != null)
			AutoSaveContactsManager.getInstance(this).reload(this);
		
		contacts=AutoSaveContactsManager.getInstance(this).contactList;
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.getSupportActionBar().setTitle(R.string.autoSaveContactsTitle);
		super.getMenuInflater().inflate(R.menu.contacts_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected HashMap<Long, ContactInfo> getContacts()
	{
		return AutoSaveContactsManager.getInstance(this).getContactsMap();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) { 
	    	case (0) : { 
	    		// Only request code 0 with RESULT_OK adds a contact; cancelled picks are ignored.
	    		if (resultCode == Activity.RESULT_OK) { 
	    			addContactFromResult(data);
	    		} 
	    		break; 
	    	}
		}
	}
	
}
