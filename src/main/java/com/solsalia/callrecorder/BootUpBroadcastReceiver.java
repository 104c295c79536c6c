/*
 * Starts CallRecorderService for any intent delivered here, since no action is checked. It does so
 * unless the service_run preference has been stored as false; a missing preference counts as true,
 * so the service starts by default.
 */
package com.solsalia.callrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootUpBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
	
		//Boot completed event
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		
		boolean serviceRun = sharedPref.getBoolean("service_run", true);
			
		if (serviceRun) {
			Intent serviceIntent = new Intent(context, CallRecorderService.class);
	    	context.startService(serviceIntent);
	    }
	}
}
