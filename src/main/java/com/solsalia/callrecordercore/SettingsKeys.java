/*
 * Process-wide static settings that pick the launch activity, title, package, icon, widget layout
 * and provider, and prompt count. CreateSettingsKeys fills these with the free values. That fill
 * happens only while the double-lock flag is false and LaunchActivity is still null. The fields
 * below the setup methods hold shared runtime state such as list positions and dirty-flag
 * preference keys.
 */
package com.solsalia.callrecordercore;

import com.solsalia.callrecorder.R;

public class SettingsKeys {
	/**
	 * A true value makes CreateFreeSettingsKeys end the process, and CreateProSettingsKeys
	 * requires a true value.
	 */
	public static boolean ProVersionDoubleLock = false;
	public static boolean ProVersion = false; 
	public static Class<?> LaunchActivity=null;
	public static String AppTitle = "";
	public static String AppPackageName = "";
	/**
	 * Set to 1000 for the free values and 300 for the pro values.
	 */
	public static int CallsUntilPrompt = 1000;
	
	public static final int MAX_DELIVERY = 10;
	
	public static int IconNotification = 0; // Free=R.drawable.icon_notification PRO=R.drawable.iconpro_notification;
	
	public static void CreateSettingsKeys()
	{
		{
			CreateFreeSettingsKeys();
		}
	}
	
	private static void CreateFreeSettingsKeys()
	{
		// If the lock does not match the free build, the whole process exits through
		// System.exit(0).
		if (false==SettingsKeys.ProVersionDoubleLock)
		{
			// The null check makes repeated calls do nothing once the values are set, so later
			// changes are not overwritten.
			if (null==LaunchActivity)
			{
				ProVersion = false;
				LaunchActivity = com.solsalia.callrecorder.TabbedActivity.class;
				AppTitle = "Auto Call Recorder";
				AppPackageName = "com.solsalia.callrecorder";
				IconNotification = R.drawable.icon_notification;
				CallsUntilPrompt = 1000;
				widget_layout = R.layout.widget_layout;
				widgetProviderClass = com.solsalia.callrecorder.widget.CallRecorderWidgetProvider.class;
			}
		}
		else
		{
			System.exit(0);
		}
	}
	
	private static void CreateProSettingsKeys()
	{	
		if (true==SettingsKeys.ProVersionDoubleLock)
		{
			if (null==LaunchActivity)
			{
				ProVersion = true;
				LaunchActivity = com.solsalia.callrecorderpro.TabbedActivity.class;
				AppTitle = "Auto Call Recorder Pro";
				AppPackageName = "com.solsalia.callrecorderpro";
				IconNotification = R.drawable.iconpro_notification;
				CallsUntilPrompt = 300;
				widget_layout = R.layout.widget_layout_pro;
				widgetProviderClass = com.solsalia.callrecorderpro.widget.CallRecorderWidgetProvider.class;
			}
		}
		else
		{
			System.exit(0);
		}
	}
	
	public static final int WaitBeforeRecordMilliseconds = 1000;
	
	public static int currentPosition = 0;
	public static int inboxPosition = 0;
	public static int savedPosition = 0;
	public static int searchPosition = 0;
	
	/**
	 * Key names for marking the archive and inbox data as dirty.
	 */
	public static final String DB_ARCHIVE_DIRTY = "db-archive-dirty";
	public static final String DB_INBOX_DIRTY = "db-inbox-dirty";
	
	public static String sPhoneNumber = "";
	
	public static int ShakeDefaultValue = 5;

	public static RecordingNotification.NotificationState ContinuousRecordType = RecordingNotification.NotificationState.EMPTY;
	
	public static int widget_layout = 0; // Free:R.layout.widget_layout ; Pro:R.layout.widget_layout_pro

	public static Class widgetProviderClass = null; 
	/**
	 * A market URI that OptionsFragment opens when a free user picks Save or Share.
	 */
	public static String PlayMarketProLocation = "market://details?id=com.solsalia.callrecorderpro";
}
