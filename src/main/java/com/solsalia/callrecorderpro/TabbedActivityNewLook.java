/*
 * Pro variant of the core tabbed activity: after creation it runs a license check through
 * MyLicenseCheckerCallback, and setProversionFlag writes "pro_version_flag" = true into the
 * default shared preferences.
 */
package com.solsalia.callrecorderpro;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TabbedActivityNewLook extends com.solsalia.callrecordercore.TabbedActivity
{
	private MyLicenseCheckerCallback licenseChecker;
	@Override
    public void afterOnCreate()
    {
		licenseChecker = new MyLicenseCheckerCallback(this);
		licenseChecker.checkIfNotLicensed();
    }
	
	@Override
	public void setProversionFlag()
	{
		SharedPreferences sharedPrefs = null;
		
		try
		{
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences( this );
			
		} catch (Exception e) { }
		
		final SharedPreferences.Editor editor = sharedPrefs.edit();
		
		if (null != editor)
		{
			editor.putBoolean("pro_version_flag", true);
			// commit() writes the value synchronously before returning.
			editor.commit();
		}

	}
	
	SharedPreferences sharedPrefs = null;
	
}
