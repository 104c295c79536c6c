/*
 * Hosts the two-tab recordings screen: onCreate builds the tabbed pager through load(), lets
 * subclasses run setProversionFlag and afterOnCreate, shows warning dialogs, refreshes the
 * recording notifier and starts the ads manager, whose pause, resume and destroy follow the
 * activity lifecycle. The "tab" intent extra picks the starting tab in load() and later switches
 * tabs through onNewIntent. Tab index 0 is inbox and 1 is saved, an order that the menu handler
 * and onNewIntent both rely on. Menu items open either the search screen, told which tab it came
 * from, or the preferences screen.
 */
package com.solsalia.callrecordercore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ads.AdsManager;

public abstract class TabbedActivity extends SherlockFragmentActivity {

	private FragmentPagerAdapter mAdapter;
	ViewPager mPager;
	ActionBar mActionBar;
	Context ctx;
	private String currentTab;
	private SharedPreferences sharedPrefs;
	boolean MsgEnableService = false;
	// ui related
	private Resources appRes = null;
	private AdsManager adsManager = null;
	/**
	 * Static reference to the most recently created instance, set in onCreate.
	 */
	public static TabbedActivity tabbedActivityPtr;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		android.support.v4.a.a.loadTheme(this);
		super.onCreate(savedInstanceState);

		ctx = getBaseContext();
		appRes = this.getResources();
		
		AppUtils.initialize();
		tabbedActivityPtr = this;
		
		ContextInitializer.init(this);
		// get passed parameters
		Intent intent = this.getIntent();
		// load() reads currentTab to decide whether the saved tab starts selected, and it is
		// cleared right after so the value is not kept past that step.
		currentTab = intent.getStringExtra("tab");
		load();
		currentTab = null;

		setProversionFlag();

		afterOnCreate();
		
		// check package name
		if (!this.getPackageName().equals(
				AppUtils.getManifestPackageName(ctx))) {
			// Warns when the running package name differs from the one AppUtils reports from the
			// manifest.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					"WRONG PACKAGE NAME !!!!! Please check the manifest");
			AlertDialog alert = builder.create();
			alert.show();
		}

		// check debug
		boolean debug = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		// The check passes when the APK is debuggable or when AppUtils.isDebugCheckPassed()
		// returns true; otherwise a warning dialog is shown.
		debug = debug || AppUtils.isDebugCheckPassed();
		if (!debug) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					"DUEBUG CHECK IS NOT WORKING !!!!! Please enable it and crate a new APK!!!!!!!");
			AlertDialog alert = builder.create();
			alert.show();
		}

		RecordingNotifier.getInstance(ctx).refresh();

		// The enable prompt is only considered while the service is disabled;
		// createMsgEnableService adds its own checks on top.
		if (!AppUtils.isServiceEnabled(ctx)) {
			createMsgEnableService();
		}
		// Must come after load(), which sets the content view holding the ad container and assigns
		// sharedPrefs; onPause, onResume and onDestroy assume this field is non-null.
		adsManager = new AdsManager(this, sharedPrefs,
				(ViewGroup)findViewById(R.id.ics_linear_layout));
		adsManager.start();
	}
	
	/**
	 * called from onCreate
	 */
	public abstract void setProversionFlag();
	
	/**
	 * called from onCreate
	 */
	public abstract void afterOnCreate();
	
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
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and re-inflated on every prepare so its items are not added twice.
		menu.clear();
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.inbox_menu, menu);
		return super.onPrepareOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent launchIntent = null;
		Intent launchPreferences;

		// create intents to launch specific activities
		launchIntent = new Intent(this, SearchCallsActivity.class);
		launchPreferences = new Intent(this, RecordingPreferencesActivity.class);

		// tell the search screen which tab it was called from
		if (mPager.getCurrentItem() == 0)
			launchIntent.putExtra("SearchCalledFrom", "inbox");
		else {
			// Any page other than index 0 counts as the saved tab.
			launchIntent.putExtra("SearchCalledFrom", "saved");
		}

		// Both intents are built for every item; ids other than the three below just fall through
		// to the superclass.
		switch (item.getItemId()) {
		case R.id.search_search:
			launchIntent.putExtra("Option", "search");
			launchIntent.putExtra("option_called_from", "main");
			startActivity(launchIntent);
			break;
		case R.id.search_edit:
			launchIntent.putExtra("Option", "edit");
			launchIntent.putExtra("option_called_from", "main");
			startActivity(launchIntent);
			break;
		case R.id.search_settings:
			startActivity(launchPreferences);
			break;
		}
		return super.onOptionsItemSelected(item);

	}

	public void load() {
		// Tabs are added inbox first (index 0) and then saved (index 1); onNewIntent and
		// onOptionsItemSelected depend on these indices.
		setContentView(R.layout.ics_tabs);

		// ui related
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mActionBar = this.getSupportActionBar();
		mActionBar.setTitle(R.string.recordings);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mAdapter = new TabsPagerAdapter(getSupportFragmentManager(), ctx);
		getSupportActionBar().setTitle(
				appRes.getString(R.string.recordings));

		// Initilization
		mPager = (ViewPager) findViewById(R.id.pager1);
		mPager.setAdapter(mAdapter);

		// page change listener
		TabPageChangeListener listener = new TabPageChangeListener(this);
		mPager.setOnPageChangeListener(listener);

		// create tab listener to handle tab changes
		TabSelectionListener mTabListener = new TabSelectionListener(this);

		Tab inboxTab = mActionBar.newTab()
				.setText(appRes.getString(R.string.inbox))
				.setTabListener(mTabListener);
		mActionBar.addTab(inboxTab);

		Tab savedTab = mActionBar.newTab()
				.setText(appRes.getString(R.string.saved))
				.setTabListener(mTabListener);
		boolean moveToSaved = false;
		if (currentTab != null
				&& currentTab.equals("saved"))
			moveToSaved = true;
		// Passing true selects the saved tab as it is added, so a "tab" extra of "saved" opens on
		// that tab; any other value or null leaves the inbox tab selected.
		mActionBar.addTab(savedTab, moveToSaved);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only "saved" and "inbox" change the selection; null or any other value keeps the current
		// tab.
		currentTab = intent.getStringExtra("tab");
		if (currentTab != null
				&& currentTab.equals("saved"))
			mActionBar.selectTab(mActionBar.getTabAt(1));
		else if (currentTab != null
				&& currentTab.equals("inbox"))
			mActionBar.selectTab(mActionBar.getTabAt(0));
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		adsManager.resume();
		// reset global for this activity
		AbstractRecordingListActivity.comeBackFromDetailsActivityFlag = false;

		// reload shared preferences
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Preferences are reloaded on every resume, including a return from the preferences
		// screen, and the recording service is relaunched only while RecordingNotifier.active is
		// set.
		PreferenceLoader.loadAll();

		if (RecordingNotifier.active)
			ServiceLauncher.getInstance().launch(this);
		return;

	}

	/******************************************
	 * Message to enable recording
	 */
	private void createMsgEnableService() {

		// The MsgEnableService flag limits the prompt to one showing per activity instance, and
		// the prompt only appears while recording is not enabled.
		if (!MsgEnableService && !AppUtils.isRecordingEnabled(ctx)) {
			MsgEnableService = true;
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// With setCancelable(false) the back key cannot dismiss the dialog, so the user must
			// press enable or cancel, which EnableServiceListener and CancelServiceListener
			// handle.
			builder.setMessage(
					String.format("%s",
							appRes.getString(R.string.call_recording_is_not_enabled))
					)
					.setCancelable(false)
					.setPositiveButton(appRes.getString(R.string.enable),
							new EnableServiceListener(this))
					.setNegativeButton(appRes.getString(R.string.cancel),
							new CancelServiceListener(this));

			AlertDialog alert = builder.create();
			alert.show();
		}

	}

}
