/*
 * Hosts a ContactFragment for the contact list type given in the type extra, under a toolbar whose
 * up button finishes the screen. The floating button asks the fragment to start editing; it is
 * hidden for the alert and spam lists and when no type was passed. The person-selected callback
 * from the fragment is accepted and ignored.
 */
package com.solsalia.callrecordercore;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solsalia.callrecorder.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import prefs.Person;

/**
 * Activity for a single contact. The content details are handled by the ContactFragment.
 */
public class ContactActivity
        extends AppCompatActivity
        implements ContactFragment.OnPersonSelectedListener
{
    private ContactFragment contactFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String contactType =
                intent.getStringExtra("type");

        setContentView(R.layout.activity_contact);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Created with 1 and the list type; the field keeps a reference so the edit button can
        // reach the fragment.
        contactFragment = ContactFragment.newInstance(
                1, contactType);
        getSupportFragmentManager().beginTransaction().add(R.id.content, contactFragment).commit();

        FloatingActionButton buttonEdit = (FloatingActionButton) findViewById(R.id.fab);
        buttonEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Guards the click in case the fragment reference is not set.
                if (contactFragment != null)
                {
                    contactFragment.startEdit();
                }
            }
        });
        // Alert and spam lists, and a screen opened without a list type, hide the edit button.
        // Any other type keeps it.
        if (contactType == null)
        {
            buttonEdit.setVisibility(View.GONE);
        }
        else switch (contactType)
        {
            case "contacts_list_alert":
            case "contacts_list_spam":
                buttonEdit.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Does nothing; selecting a person in the fragment has no effect on this screen.
     */
    @Override
    public void onPersonSelected(Person person)
    {
    }
}
