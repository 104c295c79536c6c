/*
 * Builds the preference screen for one cloud provider and drives login, logout and sync from it.
 * onCreatePreferences maps the intent action to cloudType (0 for Dropbox, 1 otherwise), loads that
 * provider's XML, creates the CloudService through CloudServiceFactory and registers this fragment
 * as click listener on four preferences. onResume sets the login preference to a login or logout
 * state based on the service, and onPreferenceClick routes taps to logout confirmation, login,
 * sync or settings changes. Dialogs, progress and sync start are delegated to the hosting
 * CloudSettingsActivity, which getCloudActivity casts to, so this fragment only works inside that
 * activity.
 */
package com.solsalia.callrecordercore.cloud;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.device.rules.DeviceInfo;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.CallSettings;

import app.calls.support.PermissionUtils;
import app.cloud.CloudService;
import app.cloud.CloudServiceFactory;

import java.util.Date;

public class CloudSettingsFragment extends PreferenceFragmentCompat  implements Preference.OnPreferenceClickListener
{
	/**
	 * Set only in onCreatePreferences, to 0 or 1; both summary methods return null for any other
	 * value.
	 */
	private int cloudType;
	/**
	 * Holds the PreferenceManager, not a screen; every findPreference lookup goes through it.
	 */
	private PreferenceManager preferenceScreen = null;
	private CallDatabase syncRecords;
	
	private CloudService cloudService;
	/**
	 * Limits onResume to one automatic relogin per fragment instance. It is cleared only when
	 * startLogin is actually called, so a permission request leaves it set for the next resume.
	 */
	private boolean autoLoginPending = true;
		
	/**
	 * Logout and clearing the database run off the main thread. The preference updates and
	 * progress dismissal are posted to the UI thread, while disabling the receiver and clearing
	 * the last sync time happen on the worker thread.
	 */
	private class LogoutTask extends AsyncTask<Void, Void, Void>
	{
		// Taken at the tap, so a screen left or turned during the logout still ends it.
		private final CloudSettingsActivity activity = getCloudActivity();

		/**
		 * Steps run in this order: logout, database state fix, posting the UI reset, disabling the
		 * connectivity receiver, clearing the last sync time. The posted runnable may run before
		 * or after the last two steps.
		 */
		@Override		
		protected Void doInBackground(Void... params) {
			
			
			cloudService.logout();
			
			
			// The database is opened and closed inside the task, so no connection stays open after
			// logout.
			syncRecords.openWritable();
			syncRecords.fixCloudState();
			syncRecords.closeDb();
			

			activity.runOnUiThread(new Runnable() {
				  public void run() {
					  	// A screen left meanwhile took its preferences and progress with it.
					  	if (!isAdded()) return;
					  	// Both providers use the "dropbox_login" and "dropbox_sync" keys, so one
					  	// code path serves Dropbox and Google Drive.
					  	Preference loginPreference = preferenceScreen.findPreference("dropbox_login");
						loginPreference.setTitle(getResources().getString(R.string.login));
						loginPreference.setSummary(getLoginSummary());
						
						Preference syncPreference = preferenceScreen.findPreference("dropbox_sync");
				    	syncPreference.setEnabled(false);				    
						activity.dismissProgress();
				  }
				});
			
			
    		activity.setCloudReceiverEnabled(false);

			
			CallSettings.setLastSyncTime(activity, null);
			
			
			return null;
		}
		
	}
	
	/**
	 * Example: cloudType 1 gives the Google Drive login summary; any value other than 0 or 1 gives
	 * null, which clears the summary.
	 */
	private String getLoginSummary() {	
		switch (this.cloudType)
		{
			case 0:
				return getResources().getString(R.string.drop_box_login_summary);
		
			case 1:
				return getResources().getString(R.string.gdrive_login_summary);
		}
		
		return null;
	}	

    private String getLogoutSummary() {
        switch (this.cloudType)
        {
            case 0:
                return getResources().getString(R.string.drop_box_logout_summary);

            case 1:
                return getResources().getString(R.string.gdrive_logout_summary);
        }

        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // On SDK level 11 or lower, list dividers are hidden by giving them zero height.
        if (DeviceInfo.getSdkInt() <= 11)
        {
            setDividerHeight(0);
        }

        return view;
    }
	
	@Override
	public void onResume()
    {		
		// There are three states. Already logged in and valid shows the logout UI and prompts only
		// if no sync has run yet. A login that just completed always prompts. Anything else shows
		// the login UI and may start a relogin.
		if ((cloudService != null) && (cloudService.isLoggedIn() && (!cloudService.needsRelogin())))
		{
			Preference loginPreference = preferenceScreen.findPreference("dropbox_login");
			loginPreference.setTitle(getResources().getString(R.string.drop_box_logout));
			loginPreference.setSummary(getLogoutSummary());
			
			Preference syncPreference = preferenceScreen.findPreference("dropbox_sync");
    		syncPreference.setEnabled(true);

    		// A null last sync time means no sync has run since the last login or logout, and that
    		// is the only case that prompts here.
    		Date key = CallSettings.getLastSyncTime(getActivity());
			if (key == null)
    		{
				getCloudActivity().showSyncPrompt();    		
    		}

		}
		else
			if ((cloudService != null) && (cloudService.completeLogin()))
			{
				Preference loginPreference = preferenceScreen.findPreference("dropbox_login");
				loginPreference.setTitle(getResources().getString(R.string.drop_box_logout));
				loginPreference.setSummary(getLogoutSummary());
				
				Preference syncPreference = preferenceScreen.findPreference("dropbox_sync");
				syncPreference.setEnabled(true);
				
				getCloudActivity().showSyncPrompt();
				
			}
			else
			{				
				Preference loginPreference = preferenceScreen.findPreference("dropbox_login");
				loginPreference.setTitle(getResources().getString(R.string.login));
				loginPreference.setSummary(getLoginSummary());
				
				Preference syncPreference = preferenceScreen.findPreference("dropbox_sync");
				syncPreference.setEnabled(false);
				
				// A relogin starts on its own only while autoLoginPending is set and the service
				// reports needsRelogin; a plain logged-out state just shows the login UI.
				if (autoLoginPending)
				{
					if ((cloudService != null) && (cloudService.needsRelogin()))
					{
		                // The last sync time is cleared before relogging in, so the new session never
		                // reuses the old one.
		                CallSettings.setLastSyncTime(getActivity(), null);

						// Without permissions they are requested and autoLoginPending stays true,
						// so the relogin is tried again on the resume that follows the permission
						// result.
						if (PermissionUtils.checkPermissionsForType(getActivity(), cloudService.getType())) 
		                {
							autoLoginPending = false;
		                    cloudService.startLogin();

		                }
		                else
		                {

		                    PermissionUtils.requestCloudPermissions((AppCompatActivity)getActivity(), cloudService.getType());
		                }
					}
				}

			}
		
		// super.onResume runs only after the preference state has been updated.
		super.onResume();
    }
	
	private CloudSettingsActivity getCloudActivity() { return (CloudSettingsActivity) getActivity(); }
	
	@Override 
	public boolean onPreferenceClick(Preference preference) 
	{
		// The library toggles and saves a two-state preference before calling this listener, so
		// values read from this map are the new ones.
		SharedPreferences preferenceMap = getPreferenceManager().getSharedPreferences();		
		String key = preference.getKey();
		
		if (key.equals("dropbox_login"))
		{
			// A valid session leads to logout confirmation. A logged-out session, or one that
			// needs a relogin, leads to a fresh login.
			if ((cloudService.isLoggedIn()) && (cloudService.needsRelogin() == false))
			{
				// a user performing a request to log out , present a dialog for confirmation
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.cloud_logout_confirm)
				    	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int id) 
				    		{
				    			// The progress dialog has no message and cannot be cancelled;
				    			// LogoutTask closes it through dismissProgress.
				    			getCloudActivity().showProgress("");				    			
				    			LogoutTask t = new LogoutTask();
				    			t.execute();
				    		}
				    	})
				    	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int id) {
				    			
				    		}
				    	}).create().show();
				
			}
			else
			{
                // The last sync time is cleared before login, as in onResume, so that after login
                // the null value triggers the sync prompt.
                CallSettings.setLastSyncTime(getActivity(), null);

				if (PermissionUtils.checkPermissionsForType(getActivity(), cloudService.getType()))
                {

                    cloudService.startLogin();
                }
                else
                {

                    PermissionUtils.requestCloudPermissions((AppCompatActivity)getActivity(), cloudService.getType());
                }


   			}
		}
		else
			if (key.equals("dropbox_sync"))
			{
				// A tap while logged out does nothing.
				if (cloudService.isLoggedIn()) { 
						getCloudActivity().startSync();
					}
				
			}
			else
				if (key.equals("auto_save_to_cloud_pro"))
				{		
					// A missing value reads as false. The counter is set to 3 only when the value
					// stored through CallSettings reads back as enabled.
					boolean autoSave = preferenceMap.getBoolean(key, false);
					CallSettings.setAutoSaveToCloud(getActivity(), autoSave);    			
					
					if (CallSettings.isAutoSaveToCloud(getActivity().getApplicationContext()))
					{
						CallSettings.setCheckboxCounter(getActivity().getApplicationContext(), 3);
					}
					
				}
				else
					if (key.equals("sync_cloud_wifi_only"))
					{		
						// A missing value reads as true. Turning Wi-Fi-only off starts an
						// immediate action-1 sync; turning it on starts nothing.
						boolean autoSave = preferenceMap.getBoolean(key, true);
						CallSettings.setSyncCloudWifiOnly(getActivity(), autoSave);    			

						// if the user selected not WiFi only, start sync
						if (!autoSave)
						{
							getCloudActivity().requestSync();
						}
					}
		// Returning false leaves the library's default click handling in place for every key.
		return false;
	}
	
	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String root)
	{
		preferenceScreen = getPreferenceManager();

		String action = getActivity().getIntent().getAction();
		
		// This action test must match the one in CloudSettingsActivity, or the title and the
		// loaded preferences would name different providers.
		if ((action != null) && (action.equals("com.solsalia.audiorecorder.cloud.DROPBOX")))
		{
			this.cloudType = 0;
		}
		else
		{
			this.cloudType = 1;
		}
		
		switch (this.cloudType)
		{
			case 0:
				addPreferencesFromResource(R.xml.dropbox_prefs);
			break;
		
			case 1:
				addPreferencesFromResource(R.xml.gdrive_prefs);
			break;
		}
		
		CloudServiceFactory detector = new CloudServiceFactory(getActivity());
			
	    switch (this.cloudType)
	    {
	        case 0:
	            detector.setServiceType(0);
	            break;
	            
	        case 1:
	            detector.setServiceType(1);
	            break;
	    }
	    
	    
	    // initialize runs only for a non-null service, but the click handlers below use
	    // cloudService without that check.
	    cloudService = detector.createService();
	    
		if (cloudService != null)
		{
		    cloudService.initialize();
		}

		

		// Each of the four keys must exist in the loaded XML, since the lookup result is used
		// without a null check.
		Preference loginPreference = preferenceScreen.findPreference("dropbox_login");
		loginPreference.setOnPreferenceClickListener(this);
		
		Preference syncPreference = preferenceScreen.findPreference("dropbox_sync");
		syncPreference.setOnPreferenceClickListener(this);
		
		Preference autoSaveMePref = preferenceScreen.findPreference("auto_save_to_cloud_pro");
		autoSaveMePref.setOnPreferenceClickListener(this);
		
		Preference syncWiFiOnlyPref = preferenceScreen.findPreference("sync_cloud_wifi_only");
		syncWiFiOnlyPref.setOnPreferenceClickListener(this);
				
		// Kept for LogoutTask, which opens and closes it around fixCloudState.
		syncRecords = new CallDatabase(getActivity());   				
					
		
		Activity activity = getActivity();
		
		if (activity != null)
		{
		    Intent intent = activity.getIntent();
		    // The auto-login extra skips the login tap. Without permissions it only requests them,
		    // and when already logged in it changes nothing.
		    if ((intent != null) && (intent.getBooleanExtra("auto-login", false)))
		    {
		        // Posted to run after preference setup. The last sync time is cleared and login started
		        // only when not already logged in.
		        activity.runOnUiThread(new Runnable() {
		            public void run()
		             {
		                 if (PermissionUtils.checkPermissionsForType(getActivity(), cloudService.getType())) {
		                     if (!cloudService.isLoggedIn()) {
		                         CallSettings.setLastSyncTime(getActivity(), null);
		                         cloudService.startLogin();
		                     }
		                 }
		                 else
		                 {
		                     PermissionUtils.requestCloudPermissions((AppCompatActivity) getActivity(), cloudService.getType());
		                 }
		             }
		        });
		    }
		}
	}
	
	
}
