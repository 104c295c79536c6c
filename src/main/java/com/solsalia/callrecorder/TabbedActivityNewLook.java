/*
 * Subclass of the core tabbed activity that always stores false under the pro_version_flag
 * preference and does nothing extra after creation.
 */
package com.solsalia.callrecorder;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TabbedActivityNewLook extends com.solsalia.callrecordercore.TabbedActivity {
	
	@Override
	public void setProversionFlag() {
		SharedPreferences prefs = null;
		
		try {
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
		} catch (Exception e) {
		}
	      
	    SharedPreferences.Editor editor = prefs.edit();
	      
	    if (editor != null) {
	    	// Written with commit, so the value is saved synchronously before the method returns.
	    	editor.putBoolean("pro_version_flag", false);
	    	editor.commit();
	    }		
	}
	
	@Override
	public void afterOnCreate() {
		
		
	}
}
