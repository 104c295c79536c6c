/*
 * Static helpers used across the recorder: SDK level checks, typed wrappers over the default
 * SharedPreferences, audio configuration state, intents for sharing and playback, snackbars, and
 * time and duration formatting. Most audio settings are stored in two parallel key sets, and the
 * automatic_configuration_switch boolean picks between them on every read and write. Calls that
 * change the audio configuration resolve an AudioBackend for the running SDK level and act through
 * its AudioController. A few static fields (enabledFlag, overrideFlag, pendingFlag, state) hold
 * process-wide state that lives only in memory.
 */
package com.solsalia.callrecordercore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.introscreen.IntroductionActivity;
import com.solsalia.callrecordercore.player.AdvancedPlayerActivity;
import com.solsalia.callrecordercore.player.SimplePlayerActivity;
import com.solsalia.callrecordercore.player.SimplePlayerActivityLowLevel;
import com.solsalia.callrecordercore.preferences.MainPreferencesActivity;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import audio.Api23AudioBackend;
import audio.Api25AudioBackend;
import audio.Api28AudioBackend;
import audio.Api29AudioBackend;
import audio.AudioBackend;
import audio.AudioController;
import audio.AudioSettings;
import audio.LegacyAudioBackend;
import audio.ModernAudioBackend;

import broadcast.LocalBroadcaster;

import device.DeviceInfo;
import device.FeatureChecker;

import app.prefs.AppLog;
import app.prefs.DailyFlag;
import app.prefs.OverlayControlsPreference;
import app.prefs.PermissionChecker;
import com.solsalia.callrecordercore.RecordingState;

public class RecorderUtils {

	/**
	 * Default for the app-theme preference read by applyAppTheme: "0" (light) below SDK 29, "2"
	 * (follow system) from SDK 29 on; unlike the checks below it reads Build.VERSION.SDK_INT
	 * directly.
	 */
	public static final String sdkFlag = (android.os.Build.VERSION.SDK_INT < 29 ? "0" : "2");

	public enum Screen{MAIN_SCREEN, PLAYER_SCREEN, CONVERTER, RECORDING_DETAILS_SCREEN, CONTACTS_SCREEN};	
	
	public static boolean isAtLeastMarshmallow()
	{
		return DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.M;
	}

	public static boolean isIceCreamOrLater() {
		return DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * These level checks go through DeviceInfo.getSdkVersion, so they report whatever level
	 * DeviceInfo holds rather than reading Build directly.
	 */
	public static boolean isSdkAtLeast(int version) {
		return DeviceInfo.getSdkVersion() >= version;
	}

	public static boolean isSdkBelow(int version) {
		return DeviceInfo.getSdkVersion() < version;
	}

	/**
	 * True only when both run_in_the_background and service_run are set; if either key is missing
	 * it counts as false.
	 */
	public static boolean isServiceRunningInBackground(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean flag = prefs.getBoolean("run_in_the_background", false);
		boolean serviceRestart = prefs.getBoolean("service_run", false);
		
		if(flag &&  serviceRestart)
		{
			return true;
		}
		return false;
	}

	public static boolean isIgnoringBatteryOptimizations(Context context)
	{
		String packageName = context.getPackageName();
		// PowerManager.isIgnoringBatteryOptimizations exists only from SDK 23, so this must not be
		// reached on older levels.
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return powerManager.isIgnoringBatteryOptimizations(packageName);
	}
	
	/**
	 * Does nothing unless immediate_action is set and the repository returns a last recording; it
	 * then opens RecordingDetailsActivity for that recording with count_down set to true.
	 * FLAG_ACTIVITY_NEW_TASK is needed because the context passed in need not be an activity.
	 */
	public static void openImmediateDetails(Context context, RecordingRepository dbHelper)
	{
		if(RecorderUtils.getBoolSetting(context, "immediate_action", false))
		{
			Intent intent = new Intent(context, RecordingDetailsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			Recording rec = dbHelper.getLastRecording();
			
			if(rec != null)
			{
				
				intent.putExtra("name", rec.getDisplayName(context));
				intent.putExtra("phoneNumber", rec.getPhoneNumber());
				// The time travels as epoch milliseconds, so the receiving screen has to rebuild
				// the Date from a long.
				intent.putExtra("time", rec.getDate().getTime());
				intent.putExtra("path", rec.getPath());
				intent.putExtra("id", rec.getId());
				intent.putExtra("contactkey", rec.getContactKey());
				intent.putExtra("contactid", rec.getContactId());
				intent.putExtra("status", rec.getStatus());
				intent.putExtra("call_type", rec.getCallType());
				intent.putExtra("duration", rec.getDuration());
				intent.putExtra("cloud_location", rec.getCloudLocation());
				intent.putExtra("cloud_path", rec.getCloudPath());
				intent.putExtra("cloud_meta_path", rec.getCloudMetaPath());
				intent.putExtra("editable", rec.isEditable());
				intent.putExtra("recordingmode", rec.getRecordingMode());
				intent.putExtra("count_down", true);
				
				startActivitySafe(context, intent, "ServiceUtil");
			}
		}
	}

	/**
	 * Reads the stored zero-recording counter, or 0 if it was never written; the increment method
	 * further down raises it and the reset below clears it.
	 */
	public static int getHuaweiZeroCounter(Context context)
	{
		return getIntPref(context, "huawei_zero_recording_counter", 0);		
	}

	public static void resetHuaweiCounter(Context context)
	{
		setIntPref(context, "huawei_zero_recording_counter", 0);
	}

	/**
	 * Below SDK 29 the zero-samples flags are left untouched; from 29 on, both the test flag and
	 * the zero-message configuration flag are cleared.
	 */
	public static void resetZeroSamplesState(Context context)
	{
		if(isSdkBelow(Build.VERSION_CODES.Q))
		{
			return;
		}

		setZeroSamplesTest(context, false);
		setZeroMsgConfig(context, false);

	}

	public static void setZeroSamplesTest(Context context, boolean state)
	{
		RecorderUtils.setBoolPref(context, "zero_samples_test", state);
	}

	public static boolean isZeroSamplesTest(Context context)
	{
		return RecorderUtils.getBoolSetting(context, "zero_samples_test", false);
	}

	/**
	 * Acts only from SDK 29. It marks a zero-samples test as pending when accessibility is off and
	 * either the controller has no current configuration (0) or method 2 is in use with a source
	 * other than 6. Because && binds tighter than ||, method 2 with source 6 schedules a test only
	 * when the current configuration is 0.
	 */
	public static void scheduleZeroSamplesTest(Context context)
	{
		if(isSdkAtLeast(Build.VERSION_CODES.Q))
		{
			int method = getAudioMethodSetting(context);
			int src = getAudioSource(context);
			int current = getAudioController(context).getCurrentConfiguration();
			if(!PermissionChecker.isAccessibilityEnabled(context) && (current == 0 || method == 2 && src != 6))
			{
				setZeroSamplesTest(context, true);
			}
		}
	}

	/**
	 * Turns checker 1 on or off to match the preset switch, then clears the voice-call test state
	 * in the key set that the switch selects.
	 */
	public static void initVoiceCallChecker(Context context) {

		PreferenceManager.getDefaultSharedPreferences(context);
		
		boolean presets_flag = RecorderUtils.getBoolSetting(context, "automatic_configuration_switch", false);
		AppLog.debug("AudioRecorder", "Preset flag: " + String.valueOf(presets_flag));
		AudioController aController = getAudioController(context);

		aController.enableChecker(1, presets_flag);
		
		resetVoiceCallState(context, presets_flag);

		AppLog.debug("ServiceUtil", "VoiceCall checker is enabled");
	}

	/**
	 * Clears the enabled flag, the test-done flag and the counter in only one of the two key sets;
	 * the other set keeps its values.
	 */
	public static void resetVoiceCallState(Context context, boolean presets)
	{
        if(presets) {
            RecorderUtils.setBoolPref(context, "audio-source-voice-call-enabled-presets", false);
            RecorderUtils.setBoolPref(context, "audio-source-voice-call-test-done-presets", false);
            RecorderUtils.setIntPref(context, "audio-source-voice-call-test-counter-presets", 0);
        } else {
            RecorderUtils.setBoolPref(context, "audio-source-voice-call-enabled", false);
            RecorderUtils.setBoolPref(context, "audio-source-voice-call-test-done", false);
            RecorderUtils.setIntPref(context, "audio-source-voice-call-test-counter", 0);
        }
	}
	
	/**
	 * The answer comes from the key set that matches the current switch value, so flipping
	 * automatic_configuration_switch changes the result without any write.
	 */
	public static boolean isVoiceCallEnabled(Context context)
	{
		boolean presets = RecorderUtils.getBoolSetting(context, "automatic_configuration_switch", false);
        return (presets ? RecorderUtils.getBoolSetting(context, "audio-source-voice-call-enabled-presets", false) : RecorderUtils.getBoolSetting(context, "audio-source-voice-call-enabled", false));
    }


	/**
	 * Clears the Android 10 configuration flag and the zero-samples state. When the context is the
	 * main activity, it also drops the head of that activity's pending action queue and refreshes
	 * its state.
	 */
	public static void resetAudioState(Context context)
	{
		RecorderUtils.setBoolPref(context, "apply_android_10_configuration", false);
		RecorderUtils.resetZeroSamplesState(context);
		if(context instanceof RecorderActivity)
		{
			RecorderActivity mainActivity = (RecorderActivity) context;
			mainActivity.pendingActions.poll();
			mainActivity.refreshState();
		}		

	}
	
	/**
	 * Does the same resets as resetAudioState, and also turns the preset switch on and applies
	 * preset 2. The switch is written before applyPreset, so later reads in this class use the
	 * -presets keys.
	 */
	public static void resetConfiguration(Context context)
	{
		
		RecorderUtils.setBoolPref(context, "apply_android_10_configuration", false);
		RecorderUtils.resetZeroSamplesState(context);

		AudioController aController = getAudioController(context);

		RecorderUtils.setBoolPref(context, "automatic_configuration_switch", true);
		aController.applyPreset(2, true, true);
		
		if(context instanceof RecorderActivity)
		{
			RecorderActivity mainActivity = (RecorderActivity) context;
			mainActivity.pendingActions.poll();
			mainActivity.refreshState();
		}
	}

	public static AudioController getAudioController(Context context)
	{
		return getAudioBackend(context).getController();
	}

	// picks the audio backend that fits the running SDK level
	private static AudioBackend getAudioBackend(Context context)
	{
		new DeviceInfo(context);
		// The first bound the level falls under wins. Example: SDK 26 passes <11, <23 and <25,
		// matches <28 and gets Api25AudioBackend; SDK 29 and above always get Api29AudioBackend.
		return DeviceInfo.getSdkVersion() < 11 ? LegacyAudioBackend.getInstance(context)
				: DeviceInfo.getSdkVersion() < 23 ? ModernAudioBackend.getInstance(context)
				: DeviceInfo.getSdkVersion() < 25 ? Api23AudioBackend.getInstance(context)
				: DeviceInfo.getSdkVersion() < 28 ? Api25AudioBackend.getInstance(context)
				: DeviceInfo.getSdkVersion() < 29 ? Api28AudioBackend.getInstance(context)
				: Api29AudioBackend.getInstance(context);
	}

	/**
	 * Evaluates to /sdcard/CallRecordings; resolveStoragePath can map a path with this /sdcard/
	 * prefix onto the real external storage root.
	 */
	public static final String recordingsDir = String.format("/%s/CallRecordings", "sdcard");
	
	/**
	 * Returns early when the controller has no current configuration (0). Otherwise it finds the
	 * configuration for the stored preset source and method, and applies it only if it differs
	 * from the current one. Integer.parseInt throws if either preference holds text that is not a
	 * number.
	 */
	public static void syncAudioSettings(Context context) {
		
		AudioController aController = getAudioController(context);

		int currentsrc = aController.getCurrentConfiguration();
		
		if(currentsrc == 0)
		{
			return;
		}
		
		int source = Integer.parseInt(RecorderUtils
				.getStringPref(context, "audio_source_presets", RecorderUtils.getDefaultAudioSourceString()));
		int audioMethod = Integer.parseInt(RecorderUtils
				.getStringPref(context, "audio_method_presets", RecorderUtils.getDefaultAudioMethodString()));

		int newsrc = aController.findConfiguration(source, audioMethod);
		
		if(newsrc != currentsrc){
			aController.applyConfiguration(newsrc, true);
		}
	}
	
	/**
	 * Uses the old text-only clipboard API; copyDeviceInfo calls it only below Honeycomb.
	 */
	private static void copyToClipboard(Context context, String text) {
		
	    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) 
	            context.getSystemService(Activity.CLIPBOARD_SERVICE); 
	            clipboard.setText(text);
	}
	
	/**
	 * Copies the DeviceInfo text under the clip label Device info, then shows a long toast on both
	 * SDK paths.
	 */
	public static void copyDeviceInfo(Context context)
	{
		DeviceInfo dinfo = new DeviceInfo(context);
		String deviceInfo = dinfo.getInfoText();
		if(RecorderUtils.isSdkBelow(Build.VERSION_CODES.HONEYCOMB))
		{
			copyToClipboard(context, deviceInfo);
		}
		else
		{
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData.newPlainText("Device info", deviceInfo);
			clipboard.setPrimaryClip(clip);
		}
		Toast.makeText(context, context.getResources().getString(R.string.copied_to_clipboard), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Stores counter + 1 rather than adding to the stored value, so callers pass in what
	 * getVoiceCallTestCounter returned. Example: passing 2 writes 3 into the key set that the
	 * preset switch selects.
	 */
	public static void incrementVoiceCallTestCounter(Context context, int counter) {

		boolean presets = RecorderUtils.getBoolSetting(context, "automatic_configuration_switch", false);
		
		if(presets)
		{
			RecorderUtils.setIntPref(context, "audio-source-voice-call-test-counter-presets", counter + 1);
		}
		else
		{
			RecorderUtils.setIntPref(context, "audio-source-voice-call-test-counter", counter + 1);			
		}
	}

	public static int getVoiceCallTestCounter(Context context) {
		
		boolean presets = RecorderUtils.getBoolSetting(context, "automatic_configuration_switch", false);
		int count = 0;
		if(presets)
		{
			count = RecorderUtils.getIntPref(context, "audio-source-voice-call-test-counter-presets", 0);
		}
		else
		{
			count = RecorderUtils.getIntPref(context, "audio-source-voice-call-test-counter", 0);			
		}
		return count;
	}

	/**
	 * Reads the test-done flag from the key set that matches the current switch value; it defaults
	 * to false.
	 */
	public static boolean isVoiceCallTestDone(Context context)
	{	
		boolean presets = RecorderUtils.getBoolSetting(context, "automatic_configuration_switch", false);
		
		if(presets)
		{
			return RecorderUtils.getBoolSetting(context, "audio-source-voice-call-test-done-presets", false);
		}
		else
		{
			return RecorderUtils.getBoolSetting(context, "audio-source-voice-call-test-done", false);			
		}
	}
	
	/**
	 * Returns false below SDK 29 without writing anything. From 29 on, the flag is true when
	 * accessibility is off, the voice call method (method 2, source 6) is selected and
	 * recording_mode is 1, its default. The stored flag is rewritten only when it changes, and a
	 * change to true also resets the accessibility_notification_day_counter DailyFlag.
	 */
	public static boolean updateAccessibilityPermissionFlag(Context context)
	{
        int sdkVersion = DeviceInfo.getSdkVersion();

        if (sdkVersion < Build.VERSION_CODES.Q) {
            return false;
        }
		
		int recMode = getIntPref(context, "recording_mode", 1);
		
		boolean curFlagState = RecorderUtils.getBoolSetting(context, "show_msg_need_accessibility_permission", false);
		boolean newFlagState = (!PermissionChecker.isAccessibilityEnabled(context) && isVoiceCallMethod(context) && recMode == 1);
		if(curFlagState != newFlagState)
        {
            if(newFlagState)
            {
                DailyFlag flag = new DailyFlag(context, "accessibility_notification_day_counter");
                flag.reset();
            }
            setBoolPref(context, "show_msg_need_accessibility_permission", newFlagState);
		}
		return newFlagState;
	}

	/**
	 * Both lines use the non-short-circuit &, so every check runs. The result is true only when
	 * accessibility is ready (SDK 29+, supported, state 0), it is enabled in the system, and
	 * enable_accessibility_service is set.
	 */
	public static boolean isAccessibilityServiceEnabled(Context context)
	{
        boolean permissionFlag = isAccessibilityReady() & PermissionChecker.isAccessibilityEnabled(context);
        boolean prefsFlag = RecorderUtils.getBoolSetting(context, "enable_accessibility_service", false) & permissionFlag;

		return  prefsFlag;
	}

	/**
	 * The limit is stored as a string with default "100"; new Integer throws NumberFormatException
	 * on text that is not a number.
	 */
	public static int getInboxMaxLimit(Context context)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString("inbox_max_rec_limit", "100");			
		return new Integer(value);
	}
	
	/**
	 * Always resets the audio configuration to preset 2 first, then asks for accessibility only if
	 * it is not already enabled.
	 */
	public static void checkAccessibilitySetup(Activity activity)
	{
		RecorderUtils.resetConfiguration(activity);
		if(!PermissionChecker.isAccessibilityEnabled(activity))
		{
			PermissionChecker.requestAccessibility(activity);
		}
	}
	
	/**
	 * Rotates ASCII letters 13 places within their own case and leaves every other character
	 * unchanged, so applying it twice returns the input. Example: 'a' (at or below 'm') becomes
	 * 'n', and 'N' (above 'M') becomes 'A'.
	 */
	public static String rot13Decode(String name) {
		char c;
		char[] nameChars = name.toCharArray();
		for (int i = 0; i < nameChars.length; i++) {
			c = name.charAt(i);
			if ((c >= 'a' && c <= 'z')) {

				if (c <= 'm') {
					c += 13;
				} else {
					c -= 13;
				}
				nameChars[i] = c;
			} 
			else if ((c >= 'A' && c <= 'Z')) {

				if (c <= 'M') {
					c += 13;
				} else {
					c -= 13;
				}
				nameChars[i] = c;
			}

		}
		return String.valueOf(nameChars);
	}

	// rot13-decodes the first length characters of text
	public static String decode(String text, int length) {
		// substring throws when length is larger than the text; characters past length are dropped
		// before the rotation.
		return rot13Decode(text.substring(0, length));
	}

	
	/**
	 * Returns at once for a null activity. The counter is read before the snackbar is posted, so
	 * the first call shows the longer trash message and every later call shows the short deleted
	 * text. The stored count stops growing at 100, and each increment is committed synchronously.
	 */
	public static void showTrashSnackbar(final Activity activity, final View view) {

        if(activity == null)
        {
            return;
        }

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);					
		int show_counter = prefs.getInt("trash-message-counter", 0);
		final int shownCounter = show_counter;
		
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				Snackbar snackbar;
				if(shownCounter < 1)
				{
					snackbar = Snackbar.make(view, activity.getString(R.string.trash_delete_message), Snackbar.LENGTH_LONG);
				}
				else
				{
					snackbar = Snackbar.make(view, activity.getString(R.string.deleted), Snackbar.LENGTH_LONG);
				}
				// The action opens the trash screen class that AppSettings supplies, with the
				// intent action string trash.
				snackbar.setAction(R.string.trash, new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	        			Intent intent = new Intent(activity, AppSettings.getInstance().getTrashActivityClass());
	        			intent.setAction("trash");
	        			startActivitySafe(activity, intent, "ServiceUtil");
	                }
	            });
				snackbar.show();							
			}
        });
		
		if(show_counter < 100)
		{
			SharedPreferences.Editor editor = prefs.edit();
			show_counter++;
			editor.putInt("trash-message-counter", show_counter);
			editor.commit();
		}
	}

	/**
	 * Always returns true. The activity is only started later on the UI thread, so the return
	 * value says nothing about whether it launched.
	 */
	public static boolean showIntroduction(final Activity activity, final int introSetType) {

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(activity, IntroductionActivity.class);
				intent.putExtra("intro_set_type", introSetType);
				intent.putExtra("sender", "ServiceUtil");
				startActivitySafe(activity, intent, "ServiceUtil");
			}
		});
		return true;
	}
	

	
	/**
	 * Records a finished voice-call test in the key set that the switch selects: it stores the
	 * result, marks the test done and sets the counter back to 0.
	 */
	public static void setVoiceCallTested(Context context, boolean enabled)
	{
		boolean presets = RecorderUtils.getBoolSetting(context, "automatic_configuration_switch", false);

        if (presets) {
            RecorderUtils.setBoolPref(context, "audio-source-voice-call-enabled-presets", enabled);
            RecorderUtils.setBoolPref(context, "audio-source-voice-call-test-done-presets", true);
            RecorderUtils.setIntPref(context, "audio-source-voice-call-test-counter-presets", 0);

        } else {
            RecorderUtils.setBoolPref(context, "audio-source-voice-call-enabled", enabled);
            RecorderUtils.setBoolPref(context, "audio-source-voice-call-test-done", true);
            RecorderUtils.setIntPref(context, "audio-source-voice-call-test-counter", 0);
        }
	}


    /**
     * When enabledFlag is true, transcripts need accessibility to be supported and enabled,
     * overlay controls to be off, and both enable_accessibility_service and
     * accessibility_transcript_enabled to be set. When enabledFlag is false the preferences are
     * ignored and accessibility support alone decides.
     */
    public static boolean isTranscriptEnabled(Context context)
    {
        boolean prefsFlag = false;
        if(isEnabledFlag()) {

            boolean permissionFlag = PermissionChecker.isAccessibilitySupported() & PermissionChecker.isAccessibilityEnabled(context)
                    & !OverlayControlsPreference.isEnabled(context);

             prefsFlag = RecorderUtils.getBoolSetting(context, "enable_accessibility_service", false)
                     & RecorderUtils.getBoolSetting(context, "accessibility_transcript_enabled", false);

              prefsFlag &= permissionFlag;

        } else {

			 prefsFlag = PermissionChecker.isAccessibilitySupported();
		}

	    return  prefsFlag;

    }

	/**
	 * True only on SDK 29 or later, with accessibility supported and AppSettings reporting
	 * accessibility state 0.
	 */
	public static boolean isAccessibilityReady()
	{
		boolean ret = false;
		if(isSdkAtLeast(Build.VERSION_CODES.Q))
		{
			if(PermissionChecker.isAccessibilitySupported())
			{
				AppSettings settings = AppSettings.getInstance();
				ret = (settings.getAccessibilityState() == 0);
			}
		}
		return ret;
	}

	/**
	 * Any of the states 1, 2, 3 or 4 counts as active; because | is used, all four comparisons run
	 * once support is confirmed.
	 */
	public static boolean isAccessibilityActive()
	{
		return PermissionChecker.isAccessibilitySupported()
				&& ((AppSettings.getInstance().getAccessibilityState() == 1)
				| (AppSettings.getInstance().getAccessibilityState() == 2)
				| (AppSettings.getInstance().getAccessibilityState() == 3)
				| (AppSettings.getInstance().getAccessibilityState() == 4));
	}
	
	/**
	 * Starts the launch activity and clears the main activity and preferences singletons before
	 * finishing the current activity. If any exception occurs, it is logged and the current
	 * activity stays open.
	 */
	public static void restartApp(Activity activity) {

		Intent intent;

		try {
            PreferenceManager.getDefaultSharedPreferences(activity);
            intent = RecorderUtils.getLaunchActivityIntent(activity);

            RecorderActivity.resetInstance();
            startActivitySafe(activity, intent, "ServiceUtil");

            MainPreferencesActivity.clearInstance();
			activity.finish();

		} catch (Exception e) {
            AppLog.debug("ServiceUtil", "Failed to restart app");
        }
		
	}

    /**
     * A single path is shared with ACTION_SEND; any other count, including an empty list, uses
     * ACTION_SEND_MULTIPLE, so an empty list opens the chooser with no files. Nothing is started
     * only when the single file yields no URI.
     */
    public static void shareRecordings(Context context, String subject, String body, List<String> file_path)
    {
        Intent intent_s = null;
        if(file_path.size() == 1)
        {
            intent_s = buildSendIntent(context, file_path.get(0));
        } else {
            intent_s = buildMultiSendIntent(context, file_path);
        }


        if (intent_s != null) {

            // setFlags replaces any existing flags with the read grant, which receivers need in
            // order to open FileProvider content URIs on SDK 24 and later.
            if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.N) {
                intent_s.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent_s.setType("audio/*");

            if (!subject.isEmpty()) {
                intent_s.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (!body.isEmpty()) {
                intent_s.putExtra(Intent.EXTRA_TEXT, body);
            }
            RecorderUtils.startActivitySafe(context, Intent.createChooser(intent_s, context.getResources().getString(R.string.share_recording)), "ServiceUtil");
        }
    }

    /**
     * Returns the text after the last dot. With no dot, lastIndexOf gives -1 and the whole path
     * comes back. Example: rec.AMR gives AMR.
     */
    private static String getFileExtension(String filePath)
    {
        return filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length());
    }

    /**
     * Keeps everything up to and including the last dot and appends ext. Example: rec.AMR with amr
     * becomes rec.amr. With no dot, the result is just ext.
     */
    private static String replaceFileExtension(String filePath, String ext)
    {
        return String.format("%s%s", filePath.substring(0, filePath.lastIndexOf(".") + 1), ext);
    }

    /**
     * When the extension equals its uppercase form (AMR, or digits only), the path is rewritten
     * with the lowercased extension before the URI is built.
     */
    private static Uri getFileUri(Context context, String filePath)
    {

        final String ext = RecorderUtils.getFileExtension(filePath);

        if(ext.equals(ext.toUpperCase()))
        {
            filePath = RecorderUtils.replaceFileExtension(filePath,ext.toLowerCase());
        }

        File file = new File(filePath);

        Uri file_uri = null;

        // From SDK 24 a FileProvider content URI is built under the authority
        // <package>.fileprovider. It stays null when the context is null or when getUriForFile
        // rejects the file with an IllegalArgumentException, which is logged. Older levels use a
        // plain file URI.
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.N) {
            if(context != null) {
                String packname = context.getApplicationContext().getPackageName();
                if(packname != null && !packname.isEmpty()) {
                    try{
                        String authority = String.format("%s.%s", packname, "fileprovider");
                        file_uri = FileProvider.getUriForFile(context, authority, file);
                    } catch (IllegalArgumentException  e) {
                        Log.e("ServiceUtil", "IllegalArgumentException in getUriForFile", e);
                    }
                }
            }
        } else {
            file_uri = Uri.fromFile(file);
        }
        return file_uri;

    }

    /**
     * Returns null when no URI could be made, which shareRecordings treats as nothing to share.
     */
    private static Intent buildSendIntent(Context context, String filePath)
    {

        Intent intent =new Intent(Intent.ACTION_SEND);
        Uri file_uri = getFileUri(context, filePath);

        if(file_uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM,file_uri);
            return intent;
        }
        return null;
    }

    /**
     * Files whose URI could not be built are skipped, so the list may be shorter than the input or
     * empty; the intent is returned in every case.
     */
    private static Intent buildMultiSendIntent(Context context, List<String> filepaths)
    {

        Intent intent =new Intent(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> uris = new ArrayList<Uri>();

        for(String filePath : filepaths)
        {
            Uri file_uri = getFileUri(context, filePath);
            if(file_uri != null) {
                uris.add(file_uri);
            }
        }

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        return intent;
    }

    /**
     * commit writes synchronously and blocks the calling thread until the preferences are saved;
     * the other setters here do the same.
     */
    public static void setBoolPref(Context context, String prefs_key, boolean state) {				
        SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(prefs_key, state);
        editor.commit(); 		
    }
    
    public static void setIntPref(Context context, String prefs_key, int value) {				
        SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(prefs_key, value);
        editor.commit(); 		
    }

	/**
	 * Adds one to the zero-recording counter; with no stored value it becomes 1.
	 */
	public static void incrementHuaweiCounter(Context context)
	{
		int value = getIntPref(context, "huawei_zero_recording_counter", 0);		
		setIntPref(context, "huawei_zero_recording_counter", value + 1);
	}

	/**
	 * enabledFlag starts as true and lives only in memory; it switches isTranscriptEnabled between
	 * its two rules.
	 */
	public static void setEnabledFlag(boolean flag)
	{
		enabledFlag = flag;
	}

	public static void setUnusedFlag(boolean flag)
	{
	}

	private static boolean enabledFlag =  true;

	/**
	 * Kept only in memory, so it is false again whenever the process starts.
	 */
	private static boolean overrideFlag = false;

	public static void setOverrideFlag(boolean flag)
	{
		overrideFlag = flag;
	}

	public static boolean isOverrideFlag()
	{
		return overrideFlag;
	}


	/**
	 * Returns true once after pendingFlag has been set and clears it in the same call, so a second
	 * call returns false.
	 */
	public static boolean consumeFlag()
	{
		boolean ret = false;

		if (pendingFlag) {
			pendingFlag = false;
			ret = true;
		}
		return ret;
	}

    private static boolean pendingFlag = false;

	public static boolean consumeFlagNotify()
	{
		boolean ret = false;

		return ret;
	}

    public static boolean isMarshmallowOrNewer()
    {
        int currentVersion = DeviceInfo.getSdkVersion();
        if(currentVersion >= Build.VERSION_CODES.M)
        {
            return true;
        }
        return false;
    }

	/**
	 * Below SDK 16 only file type 2 is accepted. From 16 on, methods 2, 3 and 4 are accepted with
	 * any file type, and file type 2 with any method. Example: method 1 with file type 1, both
	 * defaults, is refused.
	 */
	public static boolean isMethodSupported(Context context, int audioMethod, int fileType)
	{
		if(RecorderUtils.isSdkBelow(Build.VERSION_CODES.JELLY_BEAN))
		{
			return fileType == 2;
		}
		else
		{
			return (audioMethod == 2 ||  audioMethod == 3
					|| audioMethod ==  4 || fileType == 2);
		}
	}

    public static boolean getBoolSetting(Context context, String key, boolean defaultValue)
    {
        return getPrefBool(context, key, defaultValue);
    }
    
    /**
     * Writes into the key set that the switch selects; call_type 0 is incoming, 1 is outgoing, and
     * any other value writes nothing.
     */
    public static void setDelayCall(Context context, int call_type, int value) {				

		boolean presets = getBoolSetting(context, "automatic_configuration_switch", false);
		
    	if(presets)
    	{
            switch (call_type)
            {

                case 0: // incoming
                    setIntPref(context, "delay_call_in_presets", value);
                    break;
                case 1: // outgoing
                    setIntPref(context, "delay_call_out_presets", value);
                    break;

            }
    	}
    	else
    	{
    		switch(call_type)
    		{
    		
	    		case 0: // incoming
	    			setIntPref(context, "delay_call_in", value);
	    			break;
	    		case 1: // outgoing
	    			setIntPref(context, "delay_call_out", value);
	    			break;
	
	    	}
    	}
	}
    
    /**
     * With audio method 1, the fixed values 500 for incoming and 1000 for outgoing are returned
     * without reading preferences. Otherwise the stored default for the active key set is read,
     * with the same values as fallbacks. Any call_type other than 0 or 1 gives 0.
     */
    public static int getDelayCallDefault(Context context, int call_type)
    {

		boolean presets = getBoolSetting(context, "automatic_configuration_switch", false);

		if(getAudioMethod(context, presets) == 1)
		{
			switch(call_type)
			{
				case 0: // incoming
					return 500;
				case 1: // outgoing
					return 1000;
			}
		}
		if(presets)
		{     		
			switch(call_type)
    		{    		
    			case 0: // incoming
        			return getIntPref(context, "delay_call_in_default_presets", 500);    		
    			case 1: // outgoing
    				return getIntPref(context, "delay_call_out_default_presets", 1000);
    		}	    		
    	}
    	else
    	{    		
    		switch(call_type)
    		{    		
    			case 0: // incoming
        			return getIntPref(context, "delay_call_in_default", 500);    		
    			case 1: // outgoing
    				return getIntPref(context, "delay_call_out_default", 1000);
    		}
    	}

    	return 0;
    }
    
    /**
     * The default is computed before every read because it is passed as getIntPref's fallback; an
     * unknown call_type gives 0.
     */
    public static int getDelayCall(Context context, int call_type)
    {

		boolean presets = getBoolSetting(context, "automatic_configuration_switch", false);
		if(presets)
    	{  
    		switch(call_type)
    		{    			
	    		case 0: // incoming
	    			return getIntPref(context, "delay_call_in_presets", getDelayCallDefault(context, 0));    		
	    		case 1: // outgoing
	    			return getIntPref(context, "delay_call_out_presets", getDelayCallDefault(context, 1));    					
	    	}
    	}
    	else
    	{
    		switch(call_type)
    		{    			
	    		case 0: // incoming
	    			return getIntPref(context, "delay_call_in", getDelayCallDefault(context, 0));    		
	    		case 1: // outgoing
	    			return getIntPref(context, "delay_call_out", getDelayCallDefault(context, 1));    					
	    	}    		    		
    	}    	
    	return 0;
    }
    
    public static int getIntPref(Context context, String prefs_key, int default_value) {				

    	return getPrefInt(context, prefs_key, default_value);
    }
    
	/**
	 * Parses the stored file_type string, which defaults to "1"; text that is not a number throws
	 * NumberFormatException.
	 */
	public static int getFileType(Context context)
	{
    	return Integer.valueOf(getStringPref(context, "file_type", RecorderUtils.getDefaultFileTypeString()));
	}

	public static int getDefaultFileTypeValue()
	{
		return 1;
	}

	public static String getDefaultFileTypeString()
	{
		return String.valueOf(RecorderUtils.getDefaultFileTypeValue());
	}

    /**
     * SharedPreferences.getLong takes a primitive, so a null default throws NullPointerException
     * when it is unboxed.
     */
    public static Long getLongPref(Context context, String prefs_key, Long default_value) {				
       	return getPrefLong(context, prefs_key, default_value);
    }	
    
    public static void setLongPref(Context context, String prefs_key, Long value) {				
        SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(prefs_key, value);
        editor.commit(); 		
    }
    
	private static Long getPrefLong(Context context, String prefs_key,
			Long default_value)
	{
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(prefs_key, default_value);    	
	}	

    /**
     * The method is stored as a string, "1" by default, and parsed here; the presets argument
     * picks the key instead of reading the switch.
     */
    public static int getAudioMethod(Context context, boolean presets) {				
    	
    	int source;
    	if(presets)
    		source = Integer.parseInt(RecorderUtils.getStringPref(context, "audio_method_presets", String.valueOf(RecorderUtils.getDefaultAudioMethod())));
    	else
    		source = Integer.parseInt(RecorderUtils.getStringPref(context, "audio_method", String.valueOf(RecorderUtils.getDefaultAudioMethod())));	    		
    	
    	return source;
    }

    /**
     * Returns 0 below SDK 29, so the SDK 29 checks in scheduleZeroSamplesTest and
     * isVoiceCallMethod never match on older levels. The preset branch's literal "1" has the same
     * value as getDefaultAudioMethodString.
     */
    private static int getAudioMethodSetting(Context context) {

        int audioMethod = 0;

        if(isSdkAtLeast(Build.VERSION_CODES.Q)) {

            boolean presets = getBoolSetting(context, "automatic_configuration_switch", false);

            if (presets)
                audioMethod = Integer.parseInt(RecorderUtils.getStringPref(context, "audio_method_presets", String.valueOf(1)));
            else
                audioMethod = Integer.parseInt(RecorderUtils.getStringPref(context, "audio_method", RecorderUtils.getDefaultAudioMethodString()));
        }

        return audioMethod;
    }

    /**
     * Uses the same SDK 29 guard as the method reader; the default source is "4".
     */
    private static int getAudioSource(Context context) {

        int audioSource = 0;

        if(isSdkAtLeast(Build.VERSION_CODES.Q)) {

            boolean presets = getBoolSetting(context, "automatic_configuration_switch", false);

            if (presets)
                audioSource = Integer.parseInt(RecorderUtils.getStringPref(context, "audio_source_presets", getDefaultAudioSourceString()));
            else
                audioSource = Integer.parseInt(RecorderUtils.getStringPref(context, "audio_source", getDefaultAudioSourceString()));
        }

        return audioSource;
    }

    /**
     * True only for method 2 with source 6, which means never below SDK 29, where both readers
     * return 0.
     */
    public static boolean isVoiceCallMethod(Context context) {

        boolean ret = false;
        int method = getAudioMethodSetting(context);
        int src = getAudioSource(context);


        if(method == 2 && src == 6)
        {
            ret = true;
        }
        return  ret;
    }

    private static int getPrefInt(Context context, String prefs_key,
			int default_value)
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(prefs_key, default_value);    	
	}
    
    
    /**
     * The initial value is always overwritten by one of the two reads, and both fall back to 0.
     */
    public static int getLoudnessLevel(Context context) {				
    	
    	int value = RecorderUtils.getDefaultLoudness();														
		boolean presets = getBoolSetting(context, "automatic_configuration_switch", false);
		
	    if(presets)
	    	value = getIntPref(context, "loudness_level_presets", RecorderUtils.getDefaultLoudness());
	    else
	    	value = getIntPref(context, "loudness_level", RecorderUtils.getDefaultLoudness());		
		return value;
    }
    
    

    public static int getDefaultAudioMethod()
	{
		return 1;
	}
    
	public static String getDefaultAudioMethodString()
	{
		return String.valueOf(RecorderUtils.getDefaultAudioMethod());
	}


	public static int getDefaultAudioSource()
	{    	
		return 4;
	}
	
	public static String getDefaultAudioSourceString()
	{
		return String.valueOf(RecorderUtils.getDefaultAudioSource());
	}
	
    public static String getStringPref(Context context, String prefs_key, String default_val) {				
       	return getPrefString(context, prefs_key, default_val);
	}

    
    /**
     * All the private getters read the default SharedPreferences; the typed getters throw
     * ClassCastException if the key holds a value of another type.
     */
    private static String getPrefString(Context context, String prefs_key,
			String default_val)
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
        return prefs.getString(prefs_key, default_val);    	
	} 
    
	private static boolean getPrefBool(Context context, String prefs_key,
			boolean default_value) {				        
        SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(prefs_key, default_value);
	}

    public static void setStringPref(Context context, String prefs_key, String state) {				
        SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(prefs_key, state);
        editor.commit(); 		
    }
    
    /**
     * Unlike getAudioSource, this has no SDK guard and returns the stored source (default 4) on
     * every level.
     */
    public static int getAudioSourceValue(Context context) {				
    	
	    if(getBoolSetting(context, "automatic_configuration_switch", false)) {
	    	
	    	return Integer.valueOf(getStringPref(context, "audio_source_presets", RecorderUtils.getDefaultAudioSourceString()));					
	    }
		return Integer.valueOf(getStringPref(context, "audio_source", RecorderUtils.getDefaultAudioSourceString()));
    }
    
    public static Intent getRunningIntent(Context context)
    {
		Intent intent = new Intent(context, MainPreferencesActivity.class);
		intent.putExtra("action", "running");
		
		return intent;
    }
    
    public static Intent getPlayerPrefsIntent(Context context)
    {
		Intent intent = new Intent(context, MainPreferencesActivity.class);
		intent.putExtra("action", "player_prefs");
		
		return intent;
    }
	
	/**
	 * Formats the current local time as ddMMyyHHmmss with English digits and appends the zone's
	 * raw offset in whole hours, without daylight saving. Example: at 14:05:09 with a +2 h offset
	 * the result ends in 1405092. A -5 h zone appends -5, and a +5:30 zone appends 5 because
	 * convert truncates.
	 */
	public static String buildRecordingTimestamp()
	{			
		String file;
		TimeZone cal = new GregorianCalendar().getTimeZone();	
		Integer offset = cal.getRawOffset();			
		String timezone = String.valueOf(TimeUnit.HOURS.convert(offset, TimeUnit.MILLISECONDS));					                	                					                		
		file = DateFormat.format("ddMMyyHHmmss", new Date()).toString();
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyHHmmss", Locale.ENGLISH);
		Date chkDate= new Date();  					
		file = String.format("%s%s", sdf.format(chkDate), timezone);	
		
		return file;
	}

	/**
	 * Current local date as six digits: day, month and two-digit year.
	 */
	public static String getDateStamp()
	{
		return DateFormat.format("ddMMyy", new Date()).toString();
	}

	public static boolean isEnabledFlag()
	{
		return enabledFlag;
	}
	
	/**
	 * Passes the stored file type and the active audio method to isMethodSupported. With both at
	 * their default of 1, it returns false on SDK 16 and later.
	 */
	public static boolean isRecordingEnabled(Context context)
    {
		int fileType = RecorderUtils.getFileType(context);		
		int audioMethod = RecorderUtils.getCurrentAudioMethod(context);

		return RecorderUtils.isMethodSupported(context, audioMethod, fileType);
	}
	
	public static int getCurrentAudioMethod(Context context)
	{
		return RecorderUtils.getAudioMethod(
				context, RecorderUtils.getBoolSetting(context, "automatic_configuration_switch", false));
	}
	
	/**
	 * From SDK 16, a path that starts with /sdcard/ has its first 7 characters replaced by
	 * storageRoot. Example: /sdcard/CallRecordings/a.amr with root /storage/emulated/0 becomes
	 * /storage/emulated/0/CallRecordings/a.amr. Null, empty and other paths are returned as given.
	 */
	public static String resolveStoragePath(String path)
	{	
		String ret_path = path;
		
		if(RecorderUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN))
		{
			if(path != null && !path.isEmpty() && path.indexOf(String.format("/%s/", "sdcard")) == 0)
			{
				ret_path = String.format("%s%s", storageRoot, path.substring(7));
			}
		}
		return ret_path;
	}

	/**
	 * Computed once when the class loads, so later changes to the storage mount are not picked up.
	 */
	private static final String storageRoot = computeStorageRoot();

	/**
	 * Uses the external storage directory when it is mounted and writable; otherwise it falls back
	 * to /sdcard.
	 */
	private static String computeStorageRoot()
    {
		String root = String.format("/%s", "sdcard");;
		
		final String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state) && Environment.getExternalStorageDirectory().canWrite())
		{
			root = String.format("%s", Environment.getExternalStorageDirectory().getAbsolutePath());
		}
		return root;
	}

	public static String getFilesPath(Context context)
	{
		return context.getFilesDir().getPath();
	}

	public static String getVoiceDir(Context context)
	{
		return String.format("%s/voice", context.getFilesDir().getAbsolutePath());
	}
	
	/**
	 * Takes H:M or H:M:S and returns milliseconds; input without a colon gives -1. Example:
	 * 1:30:15 gives 3600000 + 1800000 + 15000 = 5415000. Parts that are not numbers throw
	 * NumberFormatException, four or more parts keep only hours and minutes, and int overflows
	 * past 596 hours.
	 */
	public static int parseTimeToMillis(String duration)
	{
		int ms = -1;
		
		String[] tmp = duration.split(":");
		
		if(tmp.length > 1)
		{
			ms =  Integer.valueOf(tmp[0])*60*60*1000 + Integer.valueOf(tmp[1])*60*1000;
			if(tmp.length == 3)
			{
				ms =  ms + Integer.valueOf(tmp[2])*1000;
			}
		}
		
		return ms;
	}

	/**
	 * A size of 0 or less skips opening the file and returns -1.
	 */
	public static int getDurationIfRecorded(Context context, int size, String filePath)
	{
		return size > 0 ? getFileDuration(context, filePath) : -1;
	}

    /**
     * Returns -1 for an empty path or when playback setup fails. A null path throws before the
     * try. MediaPlayer.create returns null when it cannot prepare the source; the
     * NullPointerException that follows lands in the Throwable catch and keeps -1 without logging.
     */
    public static int getFileDuration(Context context, String filePath)
	{
		int duration = -1;

		if(filePath.isEmpty())
			return duration;

		try{
            MediaPlayer mp = MediaPlayer.create(context, Uri.parse(filePath));
            duration = mp.getDuration();
            mp.reset();
            mp.release();
        } catch(IllegalArgumentException | IllegalStateException e) {
			AppLog.error("ServiceUtil", "Faild to  get duration from file", e);
		} catch (Throwable e) {
			// any other failure leaves the duration as it is
		}

		return duration;
	}

	/**
	 * Mode 3 is labelled as a voice recording whatever the call type is; otherwise call type 0
	 * reads incoming and any other value reads outgoing.
	 */
	public static String getRecordingLabel(Context context, int recordingMode, int callType)
	{
		if(recordingMode == 3)
		{
			return context.getString(R.string.voice_recording);
		}
		else
		{
			String direction = context.getResources().getString(R.string.outgoing);
			if(callType == 0) 
			{
				direction =  context.getResources().getString(R.string.incoming);
			}
			return direction;
		}
	}
	
	public static String getDirectionLabel(Context context, int incomingMode)
	{
		
		String direction = context.getResources().getString(R.string.outgoing);
		if(incomingMode == 0) 
		{
			direction =  context.getResources().getString(R.string.incoming);
		}
		return direction;
	}
	
	/**
	 * Uses the same labels as getRecordingLabel, but the voice check asks the Recording itself
	 * instead of taking a mode number.
	 */
	public static String getCallTypeLabel(Context context, Recording rec, int incomingMode)
	{
		if(rec.isVoiceRecording())
		{
			return context.getString(R.string.voice_recording);
		}
		else
		{
			String direction = context.getResources().getString(R.string.outgoing);
			if(incomingMode == 0) 
			{
				direction =  context.getResources().getString(R.string.incoming);
			}
			return direction;
		}
	}

    /**
     * Checks the same method 2 with source 6 pairing as isVoiceCallMethod, but takes it from a
     * settings item instead of preferences.
     */
    public static boolean isVoiceCallMode(AudioSettings settingsItem)
    {
        return (settingsItem.getMethod() == 2 && settingsItem.getSource() == 6);
    }

    public static void setLoudnessLevel(Context context, int loudnessLevel)
	{
		
		if(getBoolSetting(context, "automatic_configuration_switch", false))
		{
			setIntPref(context, "loudness_level_presets", loudnessLevel);		
		} 
		else
		{
			setIntPref(context, "loudness_level", loudnessLevel);		
		}
	}

	public static int getDefaultLoudness()
	{
		return 0;	
	    	
	}
	/**
	 * Returns the key that the loudness getter and setter use under the current switch value.
	 */
	public static String getLoudnessKey(Context context)
	{
		if(RecorderUtils.getBoolSetting(context, "automatic_configuration_switch", false))
		{
			return "loudness_level_presets";
		}
		return "loudness_level";
	}
	
	/**
	 * These four helpers send a parameter string to a system service through
	 * AudioManager.setParameters. The service name and the parameter both pass through decode,
	 * whose length argument keeps only a prefix of each literal before rotation.
	 */
	public static void setVoicePlayingParams(Context context)
	{
		AudioManager audioManager;
        audioManager = (AudioManager) context.getSystemService(decode("nhqvbes_voice_info", 5));
        audioManager.setParameters(decode("VAPNYY_ERPBEQVAT_ZBQR=BADE_PLAYING", 24));       
	}
	
	public static void setVoicePlayingAltParams(Context context)
	{
		AudioManager audioManager;
        audioManager = (AudioManager) context.getSystemService(decode("nhqvbes_voice_info", 5));
        audioManager.setParameters(decode("VAPNYY_ERPBEQVAT_ZBQR=BSS_PLAYING", 25));       
	}

	public static void setManualRecordingParams(Context context)
	{
		AudioManager audioManager;
        audioManager = (AudioManager) context.getSystemService(decode("nhqvbes_manual_number", 5));
        audioManager.setParameters(decode("IBVPR_ERPBEQVAT_ZBQR=BADE_RECORDING", 23));
	}
	
	public static void setManualRecordingAltParams(Context context)
	{
		AudioManager audioManager;
        audioManager = (AudioManager) context.getSystemService(decode("nhqvbes_manual_number", 5));
        audioManager.setParameters(decode("IBVPR_ERPBEQVAT_ZBQR=BSS_RECORDING", 24));       
	}
	
	public static void notifyAudioChange(Activity activity, AudioManager amanager, boolean changed) { }
	
	/**
	 * Parses app-theme (default sdkFlag) and sets the process-wide night mode: 0 light, 1 dark, 2
	 * follow system, 3 dark when battery saver is on. Any other number leaves the mode unchanged,
	 * and text that is not a number throws.
	 */
	public static void applyAppTheme(Context context)
	{				
    	 String poption = getStringPref(context, "app-theme", sdkFlag);

         int appTheme = Integer.parseInt(poption);

         switch(appTheme)
         {     		 
     		case 0:
   			 	AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
   		    break;
     		case 1:
   			 	AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
	   		break;
     		case 2:
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
	   		break;
     		case 3:
   			 	AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
				break;
         }	
         
    }
	
	/**
	 * An empty language falls back to AppSettings.defaultLocale. The locale becomes the JVM
	 * default and is pushed into the context's resources in a new Configuration, which is skipped
	 * when the context or its resources are null.
	 */
	public static void setAppLocale(Context context, String language) {

		if(language.equals(""))
		{
			language = AppSettings.defaultLocale.toString();
		}	
		
		Locale locale = toLocale(language);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		if (context != null && context.getResources() != null)
			context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}
					
	/**
	 * A tag with an underscore is split into language and country. Example: pt_BR gives
	 * Locale("pt", "BR"), and anything after a second underscore is dropped. A tag such as en_
	 * throws ArrayIndexOutOfBoundsException, because split drops the trailing empty part.
	 */
	public static Locale toLocale(String lang) {
		Locale locale;
		if (lang.contains("_")) {
			String[] splitLang = lang.split("_");
			locale = new Locale(splitLang[0], splitLang[1]);
		} else {
			locale = new Locale(lang);
		}		
		return locale;
	}

	/**
	 * The setter's block and the synchronized static getter both lock RecorderUtils.class, so a
	 * read sees the latest write from any thread.
	 */
	public static void setState(int state) {
		
		synchronized(RecorderUtils.class){
			RecorderUtils.state = state;
		}
	}

	public static synchronized int getState() {
		return state;
	}

	private static int state = 0;

	private static int counter = 0;


	public static Intent getLaunchActivityIntent(Context context)
	{
		return new Intent(context, AppSettings.getInstance().getLaunchActivityClass());
	}

	/**
	 * Targets one vendor's autostart settings screen by a fixed component name; on devices without
	 * it, starting the intent raises ActivityNotFoundException unless it goes through
	 * startActivitySafe.
	 */
	public static Intent getAutoStartIntent()
	{
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
		return intent;
	}

	/**
	 * Opens the system details page for this package; it calls startActivity directly, so a
	 * missing handler throws.
	 */
	public static void openAppSettings(Context context)
	{
		Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
		intent.setData(Uri.fromParts("package", context.getPackageName(), null));
		context.startActivity(intent);
	}
	
	/**
	 * Sets player-custom, the value that openPlayer checks before it picks
	 * SimplePlayerActivityLowLevel.
	 */
	public static void enableLowLevelPlayer(Context context)
	{
		RecorderUtils.setBoolPref(context, "player_low_level", true);
		RecorderUtils.setStringPref(context, "audio-player-impl", "player-custom");
	}
	
	/**
	 * Acts only on SDK 24 or later, and only when FeatureChecker reports that the device needs the
	 * low-level player.
	 */
	public static void enableLowLevelPlayerIfSupported(Context context)
	{		
		DeviceInfo dinfo = new DeviceInfo(context);
		FeatureChecker fch = new FeatureChecker(dinfo);						
		if(DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.N && fch.needsLowLevelPlayer())
		{
			RecorderUtils.enableLowLevelPlayer(context);
		}
	}

	public static boolean isProblemDeviceOnMarshmallow(Context context)
	{
		DeviceInfo dinfo = new DeviceInfo(context);
		return new FeatureChecker(dinfo).isKnownProblemDevice() && isAtLeastMarshmallow();
	}

	/**
	 * Only SDK 23 exactly qualifies, and then any of the four FeatureChecker matches is enough.
	 * isProblemDeviceOnMarshmallow instead accepts SDK 23 or later but checks only the device
	 * match.
	 */
	public static boolean isAffectedMarshmallow(Context context)
	{
		DeviceInfo dinfo  = new DeviceInfo(context);
		FeatureChecker fch = new FeatureChecker(dinfo);		
		if(DeviceInfo.getSdkVersion() == Build.VERSION_CODES.M)
		{
			if(fch.isKnownProblemDevice() || fch.isKnownProblemModel() || fch.isKnownProblemChipset() || fch.isKnownProblemBuild())
			{
				return true;
			}
		}
		return false;
	}
	
	public static void setSrModelStages(Context context, int stages)
	{
		setIntPref(context, "download_srmodel_stages", stages);		
	}
	
	public static int getSrModelStages(Context context)
	{
		return getIntPref(context, "download_srmodel_stages", 0);
	}

    public static boolean isZeroMsgConfigured(Context context) {
		return RecorderUtils.getBoolSetting(context, "zero_msg_set_configuration", false);
    }

    public static boolean isOreoOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static void setZeroMsgConfig(Context context, boolean state) {
		RecorderUtils.setBoolPref(context, "zero_msg_set_configuration", state);
    }

    /**
     * From SDK 26 the service is started as a foreground service, and it must then call
     * startForeground soon or the system stops it.
     */
    public static void startServiceCompat(Context context, Intent intentService) {
		if(isOreoOrLater())
		{
			context.startForegroundService(intentService);
		} else {
			context.startService(intentService);
		}
    }

	public static void sendLocalBroadcast(Context context, Intent intent) {
		LocalBroadcaster.getInstance(context).send(intent);
	}

	/**
	 * Returns false at once when PermissionChecker reports the app as unrestricted. Otherwise the
	 * device name is compared, ignoring case, with six fixed names produced by decode. The result
	 * is false only when one name matches and accessibility is enabled, and true in every other
	 * case.
	 */
	public static boolean isDeviceBlocked(Context context) {

		boolean ret = true;

		if(PermissionChecker.isUnrestricted())
		{
			return false;
		}

		DeviceInfo dinfo  = new DeviceInfo(context);
		boolean flag = false;
		
		// Each |= keeps any earlier match, and every comparison still runs.
		flag |= dinfo.getDeviceName().equalsIgnoreCase(decode("FNZFHATN_ONTO_DEVICE_LAUNCH", 7));
		flag |= dinfo.getDeviceName().equalsIgnoreCase(decode("TBBTYRYA_PBAARPGVBA_QRIVPR_YNHAPU", 6));
		flag |= dinfo.getDeviceName().equalsIgnoreCase(decode("BARCYHFYN_ONTO_DEVICE_LAUNCH", 7));
		flag |= dinfo.getDeviceName().equalsIgnoreCase(decode("KVNBZVLN_CONNECTION_DEVICE_LAUNCH", 6));
		flag |= dinfo.getDeviceName().equalsIgnoreCase(decode("UHNJRV_CONNECTION_DEVICE_LAUNCH", 6));
		flag |= dinfo.getDeviceName().equalsIgnoreCase(decode("FBALEBYN_ONTO_DEVICE_LAUNCH", 4));

		if(flag && PermissionChecker.isAccessibilityEnabled(context))
		{
			ret = false;
		}
		return ret;
	}

    /**
     * True for SDK 19 and below.
     */
    public static boolean isLegacyAndroid(Context context) {
        DeviceInfo dinfo = new DeviceInfo(context);
        return (DeviceInfo.getSdkVersion() <=  Build.VERSION_CODES.KITKAT);
    }

	/**
	 * Returns without showing anything when the recording already has a phone number or is a voice
	 * recording, so the edit prompt appears only for calls with an empty number; a null number
	 * throws.
	 */
	public static void showEditSnackbar(final Activity activity, final RecordingState recordingState, final View view, final Recording recording) {

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		if (!recording.getPhoneNumber().isEmpty() || recording.isVoiceRecording()) {
			return;
		}
		activity.runOnUiThread(new EditSnackbarRunnable(view, activity, recordingState, recording));
	}

	/**
	 * Shows a long snackbar on the activity's content root; it is posted to the UI thread, so
	 * callers may be on any thread.
	 */
	public static void showSpeechDisabledSnackbar(final Activity activity) {

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
						final Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.speech_to_text_is_disabled),
								Snackbar.LENGTH_LONG);
						snackbar.show();

			}
		});
	}
	
	/**
	 * Hands the runnable to the executor held by CallRecorderApplication; the cast throws
	 * ClassCastException if the activity belongs to another Application class.
	 */
	public static void runInBackground(Activity activity, Runnable pRunnable) {
		CallRecorderApplication application = (CallRecorderApplication) activity.getApplication();
		application.appInitializer.execute(pRunnable);
	}

	/**
	 * A null context or intent is logged at debug level and skipped, and a missing handler is
	 * logged instead of thrown. Other exceptions, such as SecurityException, still propagate;
	 * startActivityGuarded catches those.
	 */
	public static void startActivitySafe(Context context, Intent intent, String tag) {
		try {
			if (context != null && intent != null) {
				context.startActivity(intent);
			} else {
				Log.d(tag, "Failed to start activity");
			}
		} catch (ActivityNotFoundException e) {
			Log.e(tag, "Failed to start activity", e);
		}
	}

	public static void startActivityGuarded(Context context, Intent intent, String tag) {
		try {
			startActivitySafe(context, intent, tag);
		} catch (SecurityException e) {
			Log.e(tag, "Failed to start activity", e);
		}
	}

	/**
	 * Resolves a theme attribute to its resource id, or 0 when the theme does not set it.
	 */
	public static int getThemeResourceId(Context context, int attr) {
		return context.getTheme().obtainStyledAttributes(new int[]{attr}).getResourceId(0, 0);
	}

	public static void setupDarkToolbar(Activity activity) {
		setupToolbarColors(activity, true);
	}

	/**
	 * Has an effect only below SDK 21 and only when darkTheme is true: the toolbar title and a
	 * white left-arrow navigation icon are tinted with the dark-theme primary text colour. The
	 * layout must contain R.id.toolbar on that path.
	 */
	public static void setupToolbarColors(Activity activity, boolean darkTheme) {		
		if(DeviceInfo.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP)
		{
	        Toolbar mToolbar= (Toolbar) activity.findViewById(R.id.toolbar);	    	
			if(darkTheme)
			{
				mToolbar.setTitleTextColor(ContextCompat.getColor(activity, R.color.abc_primary_text_material_dark));
				Drawable upArrow = ContextCompat.getDrawable(activity, R.drawable.ic_arrow_left_white_24dp);
				upArrow.setColorFilter(ContextCompat.getColor(activity, R.color.abc_primary_text_material_dark), PorterDuff.Mode.SRC_IN);
				mToolbar.setNavigationIcon(upArrow);
				return;
			}	    	
		}
	}

    /**
     * getFileExtensionFromUrl works on the whole URI string; an unknown or missing extension gives
     * a null MIME type.
     */
    private static String getMimeType(Uri uri) {
        String url = uri.toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type;
    }


    /**
     * On SDK 24 and later the file is served through the package's FileProvider with a read grant
     * and a MimeTypeMap type; older levels use a file URI and the fixed table in getAudioMimeType.
     * If the viewer fails to start, a toast is shown on the UI thread. getUriForFile runs outside
     * the try, so its IllegalArgumentException reaches the caller.
     */
    public static void openWithExternalPlayer(final Activity activity, String filePath) {

        final Context appContext = activity;

        File mediaFile = new File(filePath);
        Uri contentUri;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.N) {
            AppLog.debug("ServiceUtil", "Playing external player: SDK >= 24");
            contentUri = FileProvider.getUriForFile(activity, String.format("%s.%s", activity.getApplicationContext().getPackageName(), "fileprovider"), mediaFile);
            intent.setDataAndType(contentUri, RecorderUtils.getMimeType(contentUri));
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            AppLog.debug("ServiceUtil", "Playing external player: SDK <= 23");
            contentUri = Uri.fromFile(mediaFile);
            intent.setDataAndType(contentUri, RecorderUtils.getAudioMimeType(contentUri));
        }
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    String message = appContext.getResources().getString(R.string.failed_to_play)
                    + "!" + "\n" + appContext.getResources().getString(R.string.please_use_external_player);
                    Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
                }
            });

        }
    }

    /**
     * Matches a substring of the uppercased extension, checked in order: 3GP, AMR, WAV, AAC, then
     * M4A or MP4. Anything else stays audio/amr. Example: rec.3gp gives video/3gpp, and rec.m4a
     * gives audio/mpeg.
     */
    private static String getAudioMimeType(Uri uri) {
        String url = uri.getEncodedPath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = "audio/amr";
        if (extension.toUpperCase().contains("3GP")) {
            type = "video/3gpp";
        } else if (extension.toUpperCase().contains("AMR")) {
            type = "audio/amr";
        } else if (extension.toUpperCase().contains("WAV")) {
            type = "audio/wav";
        } else if (extension.toUpperCase().contains("AAC")) {
            type = "audio/aac";
        } else if (extension.toUpperCase().contains("M4A") || extension.toUpperCase().contains("MP4")) {
            type = "audio/mpeg";
		}
		return type;
	}

    /**
     * Picks the player: the advanced one when AppSettings asks for it, otherwise the low-level one
     * when audio-player-impl is player-custom, otherwise the simple one. CLEAR_TOP removes any
     * activities above an existing player in the task.
     */
    public static void openPlayer(Context context, String name, int id, String contactKey, String path, int duration, int call_type, int recording_mode, boolean is_clip) {

		String player_impl = RecorderUtils.getStringPref(context, "audio-player-impl", "");
		Intent intent;
        if(AppSettings.useAdvancedPlayer(context)) {
            intent = new Intent(context, AdvancedPlayerActivity.class);
        } else if(player_impl.equals("player-custom")) {
            intent = new Intent(context, SimplePlayerActivityLowLevel.class);
        } else {
            intent = new Intent(context, SimplePlayerActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		RecorderUtils.startActivitySafe(context, putRecordingExtras(context, 
				intent, name, id, contactKey, path, duration, call_type, recording_mode, is_clip), "ServiceUtil");
    }


    /**
     * Stores the file path under filepath, a different key from the path key used for the details
     * screen.
     */
    public static Intent putRecordingExtras(Context context, Intent intent, String name, int id, String contactKey, String path, int duration, int call_type, int recording_mode, boolean is_clip) {

        intent.putExtra("id", id);
        intent.putExtra("contactkey", contactKey);
        intent.putExtra("filepath", path);
        intent.putExtra("name", name);
        intent.putExtra("duration", duration);
        intent.putExtra("call_type", call_type);
        intent.putExtra("recordingmode", recording_mode);
		intent.putExtra("is_clip", is_clip);
        return intent;
    }

	/**
	 * An empty display name falls back to defName; a null name throws.
	 */
	public static void openPlayerWithName(Context context, String name, String defName, int id, String contactKey, String path, int duration, int call_type, int recording_mode, boolean is_clip) {

		String playName = defName;
		if(!name.isEmpty())
		{
			playName = name;
		}
		openPlayer(context, playName, id, contactKey, path, duration, call_type, recording_mode, is_clip);
	}

	/**
	 * A null recording is ignored.
	 */
	public static void openRecording(Context context, Recording recording) {
		if (recording != null) {
			openPlayerWithName(context, recording.getDisplayName(context), recording.getFallbackName(), recording.getId(),
					recording.getContactKey(), recording.getPath(), recording.getDuration(), recording.getCallType(),
					recording.getRecordingMode(), recording.isClip());
		}
	}

    /**
     * Calls startActivity directly, so a URL that no app handles throws ActivityNotFoundException.
     */
    public static void openUrl(Activity activity, String url) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

	/**
	 * Shows H:MM:SS whenever there is at least one hour, and M:SS below that. Example: 3725000 ms
	 * gives 1:02:05, and 65000 ms gives 1:05.
	 */
	public static String formatTime(long duration) {
		return formatDuration(duration, "%d:%02d:%02d", "%d:%02d:%02d", "%d:%02d");
	}

	/**
	 * Keeps two fields: 10 or more hours show as H:MM, because String.format ignores the unused
	 * seconds argument, 1 to 9 hours as H:MMh, and under an hour as MM:SS. Example: 3725000 ms
	 * gives 1:02h, and 65000 ms gives 01:05.
	 */
	public static String formatCompactTime(long duration) {
		return formatDuration(duration, "%d:%02d", "%d:%02dh", "%02d:%02d");
	}

    /**
     * A duration of -1 is treated as 0, so an unknown length prints as a zero time. The hour count
     * chooses one of three masks: 10 or more hours, 1 to 9 hours, or under one hour.
     */
    @SuppressLint("DefaultLocale")
    private static String formatDuration(long duration, String hfMask, String hmfMask, String mMask) {

        if (duration == -1) {
            duration = 0;
        }
        String dur = "";

        final long msinhour = 1000 * 60 * 60;

        long hours = duration / msinhour;

        if(hours >= 10)
        {
            dur = formatHms(duration, hfMask);
        }
        else if(hours != 0)
        {
            dur = formatHms(duration, hmfMask);
        }

        else
        {
            final long rest = duration % msinhour;
            final long minutes = rest / (1000 * 60);

            final long sec  = (rest % (1000 * 60)) / 1000;

            dur = String.format(mMask, minutes, sec);
        }
        return dur;
    }

    /**
     * Splits the milliseconds into whole hours, minutes within the hour and seconds within the
     * minute; leftover milliseconds are dropped.
     */
    private static String formatHms(long millis, String format) {
        return String.format(format,
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) - 
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) - 
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
                );
    }
	/**
	 * The stored index selects an interval from futureMsgDurations. An index past the end gives
	 * -1, which isFutureMsgDue reads as never due, and a negative index throws.
	 */
	private static long getFutureMsgDuration(Context context)
	{
		long[] array = futureMsgDurations;
		int index = getIntPref(context, "future-msg-duration-index", 0);

		if (index >= array.length) {
			return -1;
		}
		return array[index];
	}

	/**
	 * Each entry is 1728000000 ms, which is 20 days (1728000000 / 86400000).
	 */
	private static final long[] futureMsgDurations = new long[]{
																1728000000L,
																1728000000L,
																1728000000L,
	};
    
	/**
	 * The first call only stores the current time and returns false. Later calls return true once
	 * last-future-msg-time plus the interval has passed. This method never updates the stored time
	 * after that first call, so once the time is due it stays due.
	 */
	public static boolean isFutureMsgDue(Context context) {

		boolean ret = false;
		long duration = getFutureMsgDuration(context);
		if(duration == -1)
		{
			return false;
		}
		
		long lastMsgTime = getLongPref(context, "last-future-msg-time", (long)0);

		if(lastMsgTime == 0)
		{
			RecorderUtils.setLongPref(context, "last-future-msg-time", new Date().getTime());
			return false;
		}

		Date next_msg  = new Date(lastMsgTime + duration);
		
		Log.d("ServiceUtil", String.format("next msg time = %s", next_msg));
			
		
		Date current_time = new Date();
		
		// diff is only logged. A negative value means the due time has passed and is printed with
		// a minus sign; example: due 90500 ms ago logs Msg in -1:30 minutes.
		long diff = next_msg.getTime() - current_time.getTime();

		String prefix = "";
			
		if(diff < 0)
		{
			prefix = "-";
			diff = Math.abs(diff);					
		}
			
		long diff_s = diff/1000;
		long minutes = diff_s / 60;
		long seconds = diff_s % 60;
		
		if(minutes == 0)
		{
			Log.d("ServiceUtil", String.format("Msg in %s%d sec", prefix, seconds));
		}
		else
		{
			Log.d("ServiceUtil", String.format("Msg in %s%d:%d minutes", prefix, minutes, seconds));
		}			

		// The decision compares against a fresh Date, so it can differ by a few milliseconds from
		// the logged diff.
		if(next_msg.compareTo(new Date()) < 0)
		{
			ret = true;
		}
		else{
			Log.d("ServiceUtil", "Skip upgrade check");
		}
		
		return ret;
	}
    
}
