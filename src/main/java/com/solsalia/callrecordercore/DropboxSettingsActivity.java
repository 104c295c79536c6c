/*
 * Shows the cloud-sync settings screen and keeps it in step with DropboxManager's link state. It
 * loads the free or pro preference XML and handles clicks on login, manual sync, auto-save and
 * Wi-Fi-only. On each resume it sets the login entry's title and whether the sync entry is
 * enabled. A login click either starts authentication or runs LogoutTask off the UI thread;
 * authentication finishes in onResume, which turns on the connectivity receiver and offers a full
 * sync. Syncs go through SyncService: runSync starts and binds it with action 5, and switching
 * Wi-Fi-only off starts it with action 1.
 */
package com.solsalia.callrecordercore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.RelativeLayout;

import com.solsalia.callrecorder.R;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class DropboxSettingsActivity extends PreferenceActivity implements OnPreferenceClickListener {
	
	/**
	 * Static, so every instance shares it; onCreate sets it from the preference manager, and
	 * onPreferenceClick and onResume read it.
	 */
	private static SharedPreferences sharedPrefs;
	private AdView adView;
	NetworkManager netMgr;
	PreferenceManager preferenceManager = null;
	// Application resources
	Resources appRes = null;
	
	Dialog syncDialog;
	ProgressDialog pd;
    
	DropboxManager dropboxManager;
    RecordingManager recManager;

	public final Messenger messenger = new Messenger(new SyncStatusHandler(this));
	
    /**
     * Action 5 makes SyncService process every pending change, push and then pull, whatever the
     * Wi-Fi-only setting; binding with BIND_AUTO_CREATE gives serviceConnection the binder
     * returned by SyncService.onBind.
     */
    final void runSync() {
   		android.support.v4.b.a_2.a(this);
   		
   		Intent intentToLaunch = new Intent(this, SyncService.class);
   		intentToLaunch.putExtra("action", 5);
   		startService(intentToLaunch);
   		bindService(intentToLaunch, serviceConnection, Context.BIND_AUTO_CREATE);		  
     }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		    	
		  super.onCreate(savedInstanceState);
		  
		  appRes = getResources();
		  
		  preferenceManager = getPreferenceManager();
		  sharedPrefs = preferenceManager.getSharedPreferences();

		     
		  // The layout must be set here because onResume looks up ics_linear_layout_preferences
		  // inside it to hold the ad.
		  setContentView(R.layout.preferences_ad);
		  // Pro and free builds load different XML and use different auto-save keys, so the
		  // listener below is attached under the key that matches the loaded file.
		  if (AppConfig.isProVersion)
			  addPreferencesFromResource(R.xml.dropbox_prefs_pro);
		  else
			  addPreferencesFromResource(R.xml.dropbox_prefs);
		  
		  netMgr = new NetworkManager(this);
		  
		  preferenceManager.findPreference("dropbox_login").setOnPreferenceClickListener(this);
	      preferenceManager.findPreference("dropbox_sync").setOnPreferenceClickListener(this);
	      if (AppConfig.isProVersion)
	    	  preferenceManager.findPreference("auto_save_to_cloud_pro").setOnPreferenceClickListener(this);
	      else
	    	  preferenceManager.findPreference("auto_save_to_cloud").setOnPreferenceClickListener(this);
	      preferenceManager.findPreference("sync_cloud_wifi_only").setOnPreferenceClickListener(this);
	      
	      // Built once and shown from onResume after authentication completes; Yes runs a full
	      // sync through runSync, No only closes the dialog.
	      AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  builder.setMessage(appRes.getString(R.string.drop_box_would_you_like_to_sync))
		    	   .setPositiveButton(appRes.getString(R.string.yes), new DialogInterface.OnClickListener() {
		    		   public void onClick(DialogInterface dialog, int id) {
		    			   runSync();
		    		   }
		    	   })
		    	   .setNegativeButton(appRes.getString(R.string.no), new DialogInterface.OnClickListener() {
		    		   public void onClick(DialogInterface dialog, int id) {
		    			// User cancelled the dialog
		    		   }
		    	   });
		    	 
		    	syncDialog = builder.create();
		    	

		  recManager = new RecordingManager(this);
		  dropboxManager = new DropboxManager(this);
		  // Must run before onResume calls isLinked and completeAuthentication.
		  dropboxManager.initialize();
		  pd = new ProgressDialog(this);
		  // Not cancelable, so it stays up until LogoutTask's UI runnable dismisses it.
		  pd.setCancelable(false);		  
	
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (key.equals("dropbox_login")) {
			// When unlinked, the authentication flow is started and its result is picked up in
			// onResume through completeAuthentication; when linked, the spinner is shown and
			// logout runs in the background.
			if (!dropboxManager.isLinked()) {
				dropboxManager.startAuthentication();
			}
			else {
				pd.setMessage("");
				pd.show();
				new LogoutTask().execute();
			}
		}
		else if (key.equals("dropbox_sync")) {
			// A manual sync does nothing while unlinked, which matches onResume disabling this
			// entry in that state.
			if (dropboxManager.isLinked()) {
				netMgr.runIfConnected(new DropboxSyncAction(this));
			}
		}
		else if (key.equals("auto_save_to_cloud") || key.equals("auto_save_to_cloud_pro")) {
			// Reads the stored flag (false if missing) and copies it into AppConfig; the pro and
			// free keys are handled the same way.
			boolean autoSyncToDropbox = sharedPrefs.getBoolean(key, false);
			AppConfig.setAutoSaveToCloud(this, autoSyncToDropbox);
		}
		else if (key.equals("sync_cloud_wifi_only")) {
			boolean syncCloudOnWifiOnly = sharedPrefs.getBoolean(key, false);
			AppConfig.setSyncCloudWifiOnly(this, syncCloudOnWifiOnly);
			// With Wi-Fi-only off, changes that were held back can go out on any network, so
			// SyncService runs action 1, its default path of processing pending changes and then
			// pushing.
			if (!syncCloudOnWifiOnly) {
				Intent intentToLaunch = new Intent(this, SyncService.class);
				intentToLaunch.putExtra("action", 1);
				startService(intentToLaunch);	
			}
		}
		
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// The ad appears in the free build, or in the pro build when the boolean stored under
		// AppConfig.adsPreferenceKey is true.
		if (!AppConfig.isProVersion || sharedPrefs.getBoolean(new String(AppConfig.adsPreferenceKey), false)) {
			// Create an ad.
			RelativeLayout linearLayout = (RelativeLayout)findViewById(R.id.ics_linear_layout_preferences);
			// Each resume builds a new AdView, so the old one is removed and destroyed first;
			// otherwise repeated resumes would stack ad views in the layout.
			if (adView != null) {
				linearLayout.removeView(adView);
				adView.destroy();
			}
		
			adView = new AdView(this, AdSize.b, "YOUR_ADMOB_PUBLISHER_ID");

			// Add the adView to it
			linearLayout.addView(adView);

			// Initiate a generic request to load it with an ad
			AdRequest adRequest = new AdRequest(); 
			adView.loadAd(adRequest);
		} 
		
	    // There are three outcomes: already linked shows the logout state; a just-finished
	    // authentication shows the logout state, enables the receiver and asks about syncing;
	    // anything else shows the login state and disables sync.
	    if (dropboxManager.isLinked()) {
	    	Preference dropboxLogin = preferenceManager.findPreference("dropbox_login");
	    	dropboxLogin.setTitle(appRes.getString(R.string.drop_box_logout));
	    	dropboxLogin.setSummary(appRes.getString(R.string.drop_box_logout_summary));
	    	
	    	preferenceManager.findPreference("dropbox_sync").setEnabled(true);	
	    }
	    else if (dropboxManager.completeAuthentication()) {
	    	Preference dropboxLogin = preferenceManager.findPreference("dropbox_login");
	    	dropboxLogin.setTitle(appRes.getString(R.string.drop_box_logout));
	    	dropboxLogin.setSummary(appRes.getString(R.string.drop_box_logout_summary));
	    	preferenceManager.findPreference("dropbox_sync").setEnabled(true);
	    	
	    	setConnectivityMonitor(true);
	    	
	    	runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			syncDialog.show();          			                    			
	    		}
	    	});
	    }
	    else {
	    	Preference dropboxLogin = preferenceManager.findPreference("dropbox_login");
	    	dropboxLogin.setTitle(appRes.getString(R.string.login));
	    	dropboxLogin.setSummary(appRes.getString(R.string.drop_box_login_summary));
	    	
	    	preferenceManager.findPreference("dropbox_sync").setEnabled(false);
	    }
	}
	
	/**
	 * Turns the ConnectivityBroadcastReceiver component on or off through PackageManager;
	 * DONT_KILL_APP keeps the app's process running after the change. It is called with true after
	 * authentication and with false on logout.
	 */
	final void setConnectivityMonitor(boolean enabled)  {
		 Context context = getApplicationContext();
			 
		 PackageManager pm  = context.getPackageManager();
		 ComponentName compName = new ComponentName(this, ConnectivityBroadcastReceiver.class);
		 pm.setComponentEnabledSetting(compName,
				 enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
		        	  PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 
		        	  PackageManager.DONT_KILL_APP);
	 }
	
    /**
     * logOut and the receiver switch-off run on a background thread. The view changes are posted
     * back with runOnUiThread, and that runnable also dismisses the progress dialog shown in
     * onPreferenceClick.
     */
    private class LogoutTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... arg0) {
			dropboxManager.logOut();
			setConnectivityMonitor(false);
			runOnUiThread(new Runnable() {
		    		
				@Override
				public void run() {
					 pd.dismiss();
					 preferenceManager.findPreference("dropbox_sync").setEnabled(false);
					 Preference dropboxLogin = preferenceManager.findPreference("dropbox_login");
					 dropboxLogin.setTitle(appRes.getString(R.string.login));
					 dropboxLogin.setSummary(appRes.getString(R.string.drop_box_login_summary));	
				}
			});
			return null;        	
		}
    }

    /**
     * Passed to bindService in runSync.
     */
    ServiceConnection serviceConnection = new SyncServiceConnection(this);

}
