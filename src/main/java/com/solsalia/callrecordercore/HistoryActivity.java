/*
 * Lists every recording made with one phone number, which arrives in the "Phone_Number" extra of
 * the launching intent. The list is built by overriding the recording-list base activity's hooks:
 * getRecordings queries the database, load fills a PreferenceLoader adapter, and the position
 * methods keep the scroll offset in AppUtils.historyPosition, a static value shared across
 * instances. An AdsManager follows the activity lifecycle from start through pause and resume to
 * destroy. The options menu opens search, edit or settings screens, passing this number on.
 */
package com.solsalia.callrecordercore;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ads.AdsManager;

import java.util.ArrayList;

public class HistoryActivity extends AbstractRecordingListActivity {

	private PreferenceLoader adapter;
	private ArrayList<ContactPhotoLoader> recordings;
	/**
	 * Filled by getRecordings and reused by the menu so search and edit screens receive the same
	 * number.
	 */
	String sNumber = "";
	private AdsManager adsManager = null;
	
	@Override
	protected ArrayList<ContactPhotoLoader> getRecordings(){
		// The launching intent must carry extras; the number read here is also what the menu
		// passes on.
		sNumber = getIntent().getExtras().getString("Phone_Number");
		// The database is opened read-only for this query alone and closed before the list is
		// returned.
		recordingManager.openReadable();
		ArrayList<ContactPhotoLoader> list = recordingManager.getRecordingsByNumber(getBaseContext(), sNumber, false);
		recordingManager.close();
		return list;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.history);
		
		load();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Created after setContentView so the ad container view exists in the inflated layout.
		adsManager = new AdsManager(this, preferences, (ViewGroup)findViewById(R.id.adContainer5));
		adsManager.start();
	}
	@Override
	protected void onPause() {
		adsManager.pause();
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		adsManager.destroy();
		super.onDestroy();
		
	}

	@Override
	protected void load () {
		
		// The query runs synchronously, so dialog 0 is shown and dismissed within this one call.
		showDialog(0);
		recordings = getRecordings();
		
		adapter = new PreferenceLoader(this,
		R.layout.adapter_select_no_checkbox, recordings, true, true);
		setListAdapter(adapter);
		
		dismissDialog(0);
		
		// Restoring the scroll offset only after setListAdapter; selecting before the adapter is
		// set would have no rows to select.
		setPosition();
	}

	@Override
	protected void addCalledFrom(Intent intent) {
		
		intent.putExtra("called_from", "history");
		
	}

	@Override
	protected void setListContentView() {
		
		setContentView(R.layout.history);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportActionBar().setTitle(R.string.callsHistory);
		getSupportMenuInflater().inflate(R.menu.history_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}
	
	@Override
	public void SavePostion(int pos) {
		AppUtils.historyPosition=pos;
		
	}
	
	@Override
	public void setPosition() {
		getListView().setSelection(AppUtils.historyPosition);
		
	}
	
	@Override
	public void setPositionAfterPause() {
		// Remembers the first visible row so setPosition can return to it later.
		AppUtils.historyPosition = getListView().getFirstVisiblePosition();
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//EDIT
		Intent intentEdit=new Intent(this, SearchCallsActivity.class);
		//Search
		Intent intentSearch=new Intent(this, SearchCallsActivity.class);
		//Settings
		Intent intentSettings=new Intent(this, RecordingPreferencesActivity.class);
		
		intentEdit.putExtra("SearchCalledFrom", "history");
		intentSearch.putExtra("SearchCalledFrom", "history");
		
		intentEdit.putExtra("Phone_Number", sNumber);
		intentSearch.putExtra("Phone_Number", sNumber);
				
		switch (item.getItemId()) {
        
        case R.id.search_search:
        	intentSearch.putExtra("Option", "search");
			intentSearch.putExtra("option_called_from", "history");
		    startActivity(intentSearch);
        	break;
        	
        case R.id.search_edit:
        	intentEdit.putExtra("Option", "edit");
        	intentEdit.putExtra("option_called_from", "history");
        	startActivity(intentEdit);
        	break;
        	
        case R.id.search_settings:
        	startActivity(intentSettings);
        	break;
        
        default:
        	break;
	    }

	    // The base class is called for every item, including the ones handled above, and its
	    // result is returned.
	    return super.onOptionsItemSelected(item);

	}
	@Override
	protected void onResume() {
		adsManager.resume(); 
		super.onResume();
		// searchPosition comes from the base class; the static PreferenceLoader.refresh is called
		// after the selection is set.
		getListView().setSelection(searchPosition);
		
		PreferenceLoader.refresh();
	}
}
