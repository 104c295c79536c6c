/*
 * Shows the device's phone contacts, one entry per contact sorted by display name, and returns the
 * tapped contact's id to the calling activity through setResult before finishing. onCreate reads
 * every phone row from the contacts provider into contacts, deduplicates it, and copies it into
 * selectedContacts, which is the very list the adapter displays. The toolbar search refills
 * selectedContacts in place from contacts on each keystroke and redraws the adapter. A banner ad
 * is created in onCreate and then paused, resumed and destroyed from the lifecycle callbacks,
 * which assume initAds has already run.
 */
package com.solsalia.callrecordercore.devicecontacts

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solsalia.callrecorder.R
import com.solsalia.callrecordercore.ServiceUtil
import ads.AdController
import app.ads.AdFactory
import model.DeviceContact
import java.util.Locale

class DeviceContactsActivity : AppCompatActivity(), DeviceContactsAdapter.ContactClickListener {

    /**
     * Assigned in onCreate; the search listener reaches the adapter through it.
     */
    var recyclerView: RecyclerView? = null
        private set
    /**
     * Full sorted, deduplicated list, replaced once in onCreate; the search filter only reads it.
     */
    var contacts: MutableList<DeviceContact> = ArrayList()
        private set
    /**
     * The same list instance is handed to the adapter, so filtering must clear and refill it
     * rather than assign a new list, or the adapter would keep showing the old one.
     */
    val selectedContacts: MutableList<DeviceContact?> = ArrayList()
    private var adController: AdController? = null

    /**
     * Initializes the ad banner
     */
    private fun initAds() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Guard so a repeated call does not create a second banner.
        if (adController == null) {
            adController = AdFactory.createBannerAd(
                this, prefs,
                findViewById<View>(R.id.adContainer) as ViewGroup
            )
            adController?.load(ServiceUtil.ScreenType.CONTACTS_SCREEN)
        }
    }

    /**
     * The position is ignored; only the contact id travels back, under the "contactID" extra with
     * RESULT_OK.
     */
    override fun onContactClick(position: Int, contactId: Long) {
        val data = Intent()
        data.putExtra("contactID", contactId)
        setResult(RESULT_OK, data)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_contacts)

        val toolbar = findViewById<View>(R.id.toolbar) as? Toolbar
        setSupportActionBar(toolbar)
        recyclerView = findViewById(R.id.device_contacts_list)
        recyclerView?.layoutManager = LinearLayoutManager(this)
        initAds()
        //get all device contacts.
        val cr = contentResolver
        // A null projection returns all columns; the Phone table has one row per number, so a
        // contact with two numbers arrives as two rows.
        val contactCursor = cr.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            null,
            null,
            null,
            null
        )
        var deviceContact: DeviceContact
        if (contactCursor != null) {
            while (contactCursor.moveToNext()) {
                // CONTACT_ID is read as text and parsed to Long.
                val contact_id = contactCursor.getString(
                    contactCursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                    )
                ).toLong()
                val displayName =
                    contactCursor.getString(
                        contactCursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                        )
                    )
                val phoneNumber = contactCursor.getString(
                    contactCursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.NUMBER
                    )
                )
                deviceContact = DeviceContact()
                deviceContact.contactId = contact_id
                deviceContact.displayName = displayName
                deviceContact.number = phoneNumber

                //Query and set the picture
                val photoURI = contactCursor.getString(
                    contactCursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.PHOTO_URI
                    )
                )
                // Rows without a photo URI leave photo at its default; otherwise the full image is
                // decoded into a bitmap while the list is built.
                if (photoURI != null) {
                    deviceContact.photo = MediaStore.Images.Media.getBitmap(
                        contentResolver,
                        Uri.parse(photoURI)
                    )
                }
                contacts.add(deviceContact)
            }
        }

        // Delete duplicates from the list (takes care of contacts with more than one phone number)
        contacts = contacts.sortedWith(ContactNameComparator())
            .distinctBy { it.contactId }
            .toMutableList()
        // Runs after the sort and distinctBy above: a contact with two numbers appears once, with
        // the number from whichever of its rows came first, and the unfiltered view starts with
        // every contact.
        selectedContacts.addAll(contacts)

        recyclerView?.adapter = DeviceContactsAdapter(
            selectedContacts, this, this
        )
        // Closed only after every row has been read.
        contactCursor?.close()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.device_contacts_menu, menu)
        val item = menu.findItem(R.id.search)
        if (item != null) {
            // Assumes the search item's action view is a SearchView.
            val searchView = item.actionView as SearchView
            searchView
                .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    //text typed in search field
                    override fun onQueryTextSubmit(query: String): Boolean {
                        // Filtering already happens in onQueryTextChange, so submitting adds
                        // nothing; true marks the event handled.
                        return true
                    }

                    //text has been updated in search field
                    override fun onQueryTextChange(newText: String): Boolean {
                        // if the query string is not empty
                        if (newText.isNotEmpty()) {
                            selectedContacts.clear()
                            //lowercase query
                            val query = newText.lowercase(Locale.getDefault())
                            for (contact in contacts) {
                                if (contact.displayName.lowercase(Locale.getDefault())
                                        .contains(query)
                                ) {
                                    selectedContacts.add(contact)
                                }
                            }
                            // A full refresh is used because the filtered list can change
                            // arbitrarily between keystrokes.
                            recyclerView?.adapter!!.notifyDataSetChanged()
                        } else {
                            //search text is empty, restore all contacts
                            selectedContacts.clear()
                            selectedContacts.addAll(contacts)
                            recyclerView?.adapter!!.notifyDataSetChanged()
                        }
                        return true
                    }
                })
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // Relies on initAds having created the controller in onCreate.
        adController!!.destroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        adController!!.pause()
        super.onPause()
    }

    override fun onTopResumedActivityChanged(isTopResumedActivity: Boolean) {
        super.onTopResumedActivityChanged(isTopResumedActivity)
        // resume is called on every change of top-resumed state, whether isTopResumedActivity is
        // true or false.
        adController!!.resume()
    }

    class ContactNameComparator : Comparator<DeviceContact> {
        /**
         * compareValues uses String ordering, which puts null names first and is case-sensitive,
         * so "Zoe" sorts before "adam".
         */
        override fun compare(o1: DeviceContact, o2: DeviceContact): Int {
            return compareValues(o1.displayName, o2.displayName)
        }
    }
}
