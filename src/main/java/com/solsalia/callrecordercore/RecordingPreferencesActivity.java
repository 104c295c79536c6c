/*
 * Drives the app's settings screen: it loads the free or Pro preference XML, attaches this
 * activity as click and change listener to most preferences, and keeps their summaries and enabled
 * states in step with the stored values. Clicks open other screens, send broadcasts or show
 * dialogs. Change callbacks decide whether the framework may persist a new value, and refuse risky
 * switches until an alert dialog is confirmed. The lifecycle methods manage ads and a shake
 * detector, which the sensitivity dialog registers on the accelerometer so the user can test it.
 * The static fields expose the latest instance and shared preferences to other classes.
 */
package com.solsalia.callrecordercore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ads.AdsManager;
import com.solsalia.callrecordercore.cloud.DropboxHelper;
import com.solsalia.callrecordercore.wizardpager.welcome.WelcomeWizardActivity;

import java.io.File;
import java.util.Locale;

public class RecordingPreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	/**
	 * Inbox limits that only the Pro edition may store; onPreferenceChange and setSummary both
	 * compare the chosen value against exactly these two entries.
	 */
	public static final String[] INBOX_SIZE_PRO_ONLY = {"500", "1000"};
	/**
	 * Set to the newest instance in onCreate, together with recordingPreferencesActivityPtr, and
	 * later passed as the context for the voice-call flags in onPreferenceChange.
	 */
	public static RecordingPreferencesActivity recordingPreferencesActivity = null;
	/**
	 * Result of the current onPreferenceChange call; false makes the framework keep the old value,
	 * so a refused change can be confirmed through a dialog instead.
	 */
	static boolean returnFlag = false;
	/**
	 * Static and reassigned in onCreate and at the start of each callback, so it always points at
	 * this screen's preference store.
	 */
	static SharedPreferences sharedPrefs; 
	private ProgressDialog progressDialog;
	PreferenceManager preferenceManager = null; 
	static int seekBarValue = 0;
	public static RecordingPreferencesActivity recordingPreferencesActivityPtr = null; 
    private Sensor mAccelerometer;
    SensorManager mSensorManager;
    ShakeDetector mShakeDetector; 
	/**
	 * Kept for setSummary, shareApp and showSensitivityDialog; assigned in onCreate before any of
	 * them can run.
	 */
	private static Resources appRes = null;
    private MediaRecorder recorder = null;
    private ExtAudioRecorder extAudioRecorder = null; 
    public static Handler audioSourceResultHandler = null;  
    private AdsManager adsManager = null; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
    	//Set theme according to user preference
		android.support.v4.a.a.loadTheme(this);
		
		super.onCreate(savedInstanceState);
		
		recordingPreferencesActivityPtr = this; 
		
		setContentView(R.layout.preferences_ad);
		
		appRes = this.getResources();
		
		recordingPreferencesActivity = this; 

		preferenceManager = getPreferenceManager(); 
		
        //Init shared pref for use later
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		//Load correct preferences xml according to app (free/Pro)
		if (AppUtils.isPro)	{
			// Only the Pro XML has contacts_to_autosave, so its listener is attached in this
			// branch alone.
			addPreferencesFromResource(R.xml.preferences_pro);
			Preference contacts2AutoSave = preferenceManager.findPreference("contacts_to_autosave");
			contacts2AutoSave.setOnPreferenceClickListener(this);
			// The sensitivity entry is usable only while shaking is on; onPreferenceChange keeps
			// this in step when shake_enable later changes.
			preferenceManager.findPreference("shake_sensitivity").setEnabled(sharedPrefs.getBoolean("shake_enable", false));
		} else {
			addPreferencesFromResource(R.xml.preferences);
			
			// With both editions installed, the free copy turns off and locks its own automatic
			// recording switch.
			if (AppUtils.isProInstalled(this.getBaseContext())) {
				((CheckBoxPreference) preferenceManager.findPreference("service_run")).setChecked(false);
				preferenceManager.findPreference("service_run").setEnabled(false);
				preferenceManager.findPreference("service_run").setSummary(appRes.getString(R.string.disabled_because_pro_is_also_installed)); 
			} else {
				// The checkbox is synced from the real service state, which can differ from the
				// stored preference value.
				if (AppUtils.isServiceEnabled(this.getBaseContext())) 
					((CheckBoxPreference) preferenceManager.findPreference("service_run")).setChecked(true);
				preferenceManager.findPreference("service_run").setSummary(appRes.getString(R.string.activate_automatic_recording));
				preferenceManager.findPreference("service_run").setEnabled(true);;
			}
			
			//If the user attempt to change one of the "pro" only settings
			//present install pro dialogs
			preferenceManager.findPreference("get_auto_call_recorder_pro").setOnPreferenceClickListener(this);
			preferenceManager.findPreference("get_auto_call_recorder_pro_2").setOnPreferenceClickListener(this);
			
		}
		 
		//Preference action listeners 
		preferenceManager.findPreference("share_auto_call_recorder").setOnPreferenceClickListener(this);
		preferenceManager.findPreference("service_run").setOnPreferenceChangeListener(this);
		preferenceManager.findPreference("disable_bt").setOnPreferenceChangeListener(this);
		preferenceManager.findPreference("external_player").setOnPreferenceChangeListener(this);
		preferenceManager.findPreference("ongoing_service_notification").setOnPreferenceClickListener(this);

		preferenceManager.findPreference("recording_path").setOnPreferenceClickListener(this);
		preferenceManager.findPreference("reset_recording_path").setOnPreferenceClickListener(this);
		preferenceManager.findPreference("contacts_to_record").setOnPreferenceClickListener(this);
		preferenceManager.findPreference("contacts_to_ignore").setOnPreferenceClickListener(this);
		preferenceManager.findPreference("auto_speaker").setOnPreferenceClickListener(this); 
		preferenceManager.findPreference("newcall_status_notification").setOnPreferenceClickListener(this);
		preferenceManager.findPreference("newcall_notification_caller_image").setOnPreferenceClickListener(this);
		preferenceManager.findPreference("shake_enable").setOnPreferenceChangeListener(this); 
		preferenceManager.findPreference("shake_sensitivity").setOnPreferenceClickListener(this);
		preferenceManager.findPreference("newcall_status_notification").setOnPreferenceChangeListener(this);
		preferenceManager.findPreference("about").setOnPreferenceClickListener(this);
		preferenceManager.findPreference("launch_whats_new").setOnPreferenceClickListener(this);
		
		preferenceManager.findPreference("cloud_weldelia").setOnPreferenceClickListener(this);
		
		
		//Set language change preference listener
		preferenceManager.findPreference("language_change").setOnPreferenceClickListener(this);
		
		//Set boostvolume preference listener
		preferenceManager.findPreference("boostvolume").setOnPreferenceClickListener(this);
		
		//Set theme change preference listener
		preferenceManager.findPreference("app-theme").setOnPreferenceChangeListener(this);
		
		//Default mode listener
		PreferenceScreen ps = getPreferenceScreen();
		ListPreference listPref = (ListPreference) ps.findPreference("default_mode");
		listPref.setOnPreferenceChangeListener(this);
		// Calling setSummary with the stored value at startup gives each list the same summary
		// text and dependent enabled states that a later change would give.
		setSummary("default_mode", listPref.getValue()); 

		//File type for recordings
		listPref = (ListPreference) ps.findPreference("file_type");
		listPref.setOnPreferenceChangeListener(this);
		setSummary("file_type", listPref.getValue()); 
		
		//Audio source listener
		listPref = (ListPreference) ps.findPreference("audio_source");
		listPref.setOnPreferenceChangeListener(this);
		setSummary("audio_source", listPref.getValue());

		//Inbox max recording limit listener
		listPref = (ListPreference) ps.findPreference("inbox_max_rec_limit");
		listPref.setOnPreferenceChangeListener(this);
		setSummary("inbox_max_rec_limit", listPref.getValue());
		
		// Handle language settings
		String langSelected = sharedPrefs.getString("language_selected", "");
		Locale mLocale = new Locale(langSelected);
		Preference languageSelectionPref = preferenceManager.findPreference("language_change");
		// An empty stored language yields an empty Locale, which means the system default is in
		// use.
		if (mLocale.toString().equals("")) {
			languageSelectionPref.setSummary(appRes.getString(R.string.system_default));
		} else if (mLocale.getLanguage().equals("ph")) {
			// A stored "ph" code is shown through the "fil" locale, so the summary shows the
			// display name Java knows for Filipino.
			Locale phLocale = new Locale("fil");
			languageSelectionPref.setSummary(phLocale.getDisplayLanguage());
		} else {
			languageSelectionPref.setSummary(mLocale.getDisplayLanguage());
		}
		
		//Recordings path
		preferenceManager.findPreference("recording_path").setSummary(sharedPrefs.getString("recording_path", "/sdcard/CallRecordings"));
		
		// Ads go into the layout's container view; AdsManager is then resumed, paused and
		// destroyed along with the activity's lifecycle.
		adsManager = new AdsManager(this, sharedPrefs, (ViewGroup) findViewById(R.id.ics_linear_layout_preferences));
		adsManager.loadAds();
	}    

	@Override
    protected void onDestroy() {
		adsManager.destroy();
		super.onDestroy();    	
    }
	
	@Override
	public void onResume() {
	    // Build.VERSION.SDK is a string, so it is parsed before the check; from API 11 the title
	    // goes on the action bar when there is one.
	    if (Integer.valueOf(android.os.Build.VERSION.SDK) >= 11) {
	        if (getActionBar() != null) { getActionBar().setTitle(R.string.settings); };
	    } else {
	        setTitle(R.string.settings);
	    }
	    
		// A new detector is built on every resume, and onPause removes it from the sensor manager.
		// The sensor itself is only registered once the sensitivity dialog opens.
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE); 
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); 
        mShakeDetector = new ShakeDetector(this); 
        mShakeDetector.setOnShakeListener(new ShakeListener(this)); 
		
		super.onResume();
		adsManager.resume();
    }
	

	@Override
    protected void onPause() {
		// Stops accelerometer updates that showSensitivityDialog may have started; this is also
		// safe when nothing was registered.
		mSensorManager.unregisterListener(mShakeDetector);
		adsManager.pause();
		super.onPause();
    }
	
    /**
     * Updates the checkbox of the second visible row by walking the list's view tree: row 1, its
     * child 1, then child 0. Any layout that differs throws, and the exception is caught and
     * printed.
     */
    public void setRecordingServiceState(boolean serviceRecordingState) {
    	try {
			LinearLayout listElement = (LinearLayout)this.getListView().getChildAt(1);
			if (listElement != null) {
			    LinearLayout listElementsList = (LinearLayout)listElement.getChildAt(1);
			    ((CheckBox)listElementsList.getChildAt(0)).setChecked(serviceRecordingState);
			}
    	} catch (Exception e) { e.printStackTrace(); }
    }
    
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (this == null) { return false; }
		// Re-read on every click so the checks below see the values just stored.
		sharedPrefs = getPreferenceManager().getSharedPreferences();
		// Clicks are routed by key. The method always returns false, which lets the framework also
		// run the preference's own click handling, such as toggling a checkbox.
		String key = preference.getKey(); 		

		if (key.equals("ongoing_service_notification")) {
			// Rebuilds the ongoing notification so it matches the newly stored setting.
			RecordingNotifier.getInstance(this.getBaseContext()).updateNotification();			
		}
		else if (key.equals(("newcall_status_notification"))) {
			//Handle new call notification preference changes
			Intent intent = new Intent(); 
			// Receivers of this custom action learn that the new-call notification setting
			// changed; the boolean itself stays in shared preferences.
			intent.setAction("solsalia.callrecorder.custom.intent.NEWCALL.STATUS.NOTIFICATION");
			this.getBaseContext().sendBroadcast(intent);
		}
		else if (key.equals(("newcall_notification_caller_image"))) {
			//Handle caller image in new call notification preference changes
			AppUtils.setBooleanPref(this, "newcall_notification_caller_image", sharedPrefs.getBoolean("newcall_notification_caller_image", true));
		}
		else if (key.equals("auto_speaker")) {
			//Handle speaker phone change
			Intent intent = new Intent(); 
			intent.setAction("solsalia.callrecorder.custom.intent.SPEAKER");
			this.getBaseContext().sendBroadcast(intent);
		}
		else if (key.contains("get_auto_call_recorder_pro")) {
			AppUtils.showGetProDialog(this);
		}

		else if (key.equals("share_auto_call_recorder")) {
			//Share
			shareApp();
		}
		else if (key.equals("recording_path")) {
			//Launch directory picker activity
			Intent intent = new Intent(this, DirectoryPicker.class);
			// onActivityResult matches this request code to store the chosen folder.
			startActivityForResult(intent, 43522432);
		}
		
		else if (key.equals("reset_recording_path")) {
			//Reset path to default
			showAlertDialog(AlertDialogEnum.resetrecordingspath);
		}
		
		else if (key.equals("contacts_to_record")) {
			//Pick contacts to record calls from
			Intent addContactIntent = new Intent(this, Contacts2RecordActivity.class);
			startActivity(addContactIntent);
		}
		
		else if (key.equals("contacts_to_ignore")) {
			//Pick contacts to ignore calls from
			Intent addContactIntent = new Intent(this, Contacts2IgnoreActivity.class);
			startActivity(addContactIntent);
		}

		else if (key.equals("contacts_to_autosave")) {
			//Pick contacts to auto save calls from
			Intent addContactIntent = new Intent(this, Contacts2AutoSaveActivity.class);
			startActivity(addContactIntent);
		}
		else if (key.equals("cloud_weldelia")) {
			DropboxHelper.launch(this);
		}
		
		
		else if (key.equals("language_change")) {
			//Change UI language
			Intent addContactIntent = new Intent(this, LanguageSettingsActivity.class);
			startActivity(addContactIntent);
		}
		
		else if (key.equals("shake_sensitivity")) {
					//Shake sensitivity
					showSensitivityDialog(this);
		}
		
		else if (key.equals("boostvolume")) {
			//Handle boostvolume preference changes
			AppUtils.setBoostVolume(this, sharedPrefs.getBoolean("boostvolume", true));
		}
		
		else if (key.equals(new String(AppUtils.tabbedActivityKey))) {
			try {
				if (AppUtils.isPro)	{
					startActivity(new Intent(this, com.solsalia.callrecorderpro.TabbedActivity.class));
					if (com.solsalia.callrecorderpro.TabbedActivity.tabbedActivityPtr != null) {
						com.solsalia.callrecorderpro.TabbedActivity.tabbedActivityPtr.finish();
					}
				}
				else {
					startActivity(new Intent(this, com.solsalia.callrecorder.TabbedActivity.class));
					if (com.solsalia.callrecorder.TabbedActivity.tabbedActivityPtr != null) {
						com.solsalia.callrecorder.TabbedActivity.tabbedActivityPtr.finish();
					}
				}
				finish();
			} catch (Exception e) {}
		}

		else if (key.equals("about")) {
			startActivity(new Intent(this, AboutActivity.class));
		}
		
		else if (key.equals("launch_whats_new")) {
			Intent multiPageWelcomeIntent = new Intent(this, WelcomeWizardActivity.class);
			// The "onlywhatsnew" mode extra is passed to WelcomeWizardActivity when it is started
			// from here.
			multiPageWelcomeIntent.putExtra("mode", "onlywhatsnew");
			startActivity(multiPageWelcomeIntent);
		}

		return false;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Accepted by default; the branches below turn it to false when a change must first be
		// confirmed or is not allowed.
		returnFlag = true; 
		PreferenceManager preferenceManager = getPreferenceManager();
		sharedPrefs = preferenceManager.getSharedPreferences();
		String key = preference.getKey();

		// Every key gets its summary updated up front except audio_source, which sets its own
		// after its checks. setSummary ignores keys it does not know.
		if(!key.toString().equals("audio_source"))
			setSummary(key.toString(), newValue.toString());
		
		//Handle service start/stop
		if (key.equals("service_run")) {
			//Handle Recording Service preference changes
			if (AppUtils.isServiceEnabled(this.getBaseContext())) {
				returnFlag = false;
				showAlertDialog(AlertDialogEnum.servicerun);
			}
			else {
				AppUtils.setServiceEnabled(this.getBaseContext(), true);
				RecordingNotifier.getInstance(this.getBaseContext()).updateNotification();
			}
			
		} else if (key.equals("external_player")) {
			// The stored value is still the old one here, so true means the user is switching the
			// external player off, which is accepted; switching it on goes through a dialog.
			if (sharedPrefs.getBoolean("external_player", false)) {
				returnFlag = true;
			} else {
				returnFlag = false;
				showAlertDialog(AlertDialogEnum.external_player);
				returnFlag = false;
			}
			
		}	else if (key.equals("disable_bt")) {
			//Handle disable bluetooth preference changes
			if (sharedPrefs.getBoolean("disable_bt", false)) {
				returnFlag = false;
				showAlertDialog(AlertDialogEnum.bluetoothdisable);
			}
		} else if (key.equals("default_mode")){
			//Handle default mode preference changes for main service
			Intent intent = new Intent();
			intent.setAction("solsalia.callrecorder.custom.intent.DEFAULT.MODE");
			this.getBaseContext().sendBroadcast(intent);
		} else if (key.equals("inbox_max_rec_limit")) {
			// In the free edition, choosing 500 or 1000 is refused and the upsell dialog opens;
			// setSummary above has already skipped those values, so the old summary stays.
			String oldInboxLimitStr = sharedPrefs.getString("inbox_max_rec_limit", "40");
			boolean limitBeyond40 = false; 
			String newLimitStr = (String)newValue;
			if (newLimitStr.equals(RecordingPreferencesActivity.INBOX_SIZE_PRO_ONLY[0]) || newLimitStr.equals(RecordingPreferencesActivity.INBOX_SIZE_PRO_ONLY[1]))
				limitBeyond40 = true; 
			if ((limitBeyond40 == true) && (!AppUtils.isPro)) {
				returnFlag = false;
				AppUtils.showGetProDialog(this);
			}
			
				
		} else if (key.equals("shake_enable")) {
			// Enables or disables the dependent entry straight from the incoming value, because
			// the stored value has not been updated yet.
			boolean newState =  (newValue == (Boolean)true);
			(preferenceManager.findPreference("shake_sensitivity")).setEnabled(newState);
		} else if (key.equals("newcall_status_notification")) {
			boolean newState =  (newValue == (Boolean)true);
			(preferenceManager.findPreference("newcall_notification_caller_image")).setEnabled(newState);
		} else if (key.equals("app-theme")) {
			//Reload theme according to user preference
			android.support.v4.a.a.restartApplication(this);
			returnFlag = true;
		} else if (key.equals("audio_source")) {
			// The list values are MediaRecorder.AudioSource constants, so "4" parses to
			// VOICE_CALL.
			int source = Integer.parseInt(newValue.toString());
			if (source == MediaRecorder.AudioSource.VOICE_CALL) {
				// Three cases: if voice call is already known to work, nothing happens; if the
				// test has already been done, a warning asks the user to confirm a retry;
				// otherwise the test flag is written as false.
				if (AppUtils.getBooleanPref(recordingPreferencesActivity, "audio-source-voice-call-enabled", false) ) {
				// do nothing 
				} else if (AppUtils.getBooleanPref(recordingPreferencesActivity, "audio-source-voice-call-test-done", false)) {
					showAlertDialog(AlertDialogEnum.voice_call_warning);
				} else {
					AppUtils.setBooleanPref(recordingPreferencesActivity, "audio-source-voice-call-test-done", false);
				}
			}
			setSummary(key.toString(), newValue.toString());
			returnFlag = true;
		}  		
			
		return returnFlag;
	}

	/**
	 * Each cleanup step has its own try block, so a failing stop still lets release and the delete
	 * of testtest.txt in the recording folder go ahead.
	 */
	void deleteTestFile(Resources appRes, MediaRecorder recorder, String fileName) {
		if (recorder != null) {
		try {
			recorder.stop();
		} catch (Exception e) {}
		try { 
			recorder.release(); 
		} catch (Exception e) {}
		}
		File endFile = null; 
		try {
			String recPath = sharedPrefs.getString("recording_path", "/sdcard/CallRecordings");	
			endFile = new File(recPath + "/testtest.txt");   
		} catch (Exception e) {}
		try {
			endFile.delete();
		} catch (Exception e) {}
	}
	
	/**
	 * Maps a stored list value to its summary text. Values not listed leave the summary unchanged.
	 */
	public void setSummary(String key, String newValue) {
		if (key.equals("file_type")) {
			if (newValue.equals("0")) { preferenceManager.findPreference("file_type").setSummary("3gp"); }
			else if (newValue.equals("1")) { preferenceManager.findPreference("file_type").setSummary("AMR"); }
			else if (newValue.equals("2")) { preferenceManager.findPreference("file_type").setSummary("wav"); }
		}
		
		if (key.equals("audio_source")) {
			// The numbers are MediaRecorder.AudioSource constants: MIC 1, VOICE_UPLINK 2,
			// VOICE_DOWNLINK 3 and VOICE_CALL 4.
			if (newValue.equals("1")) { preferenceManager.findPreference("audio_source").setSummary("Mic"); }
			else if (newValue.equals("4")) 	{ preferenceManager.findPreference("audio_source").setSummary("Voice Call"); }
			else if (newValue.equals("2")) 	{ preferenceManager.findPreference("audio_source").setSummary("Voice Uplink"); }
			else if (newValue.equals("3")) 	{ preferenceManager.findPreference("audio_source").setSummary("Voice Downlink"); }
		}
		
		if (key.equals("default_mode")) {
			// Mode 0 enables only the ignore list, while modes 1 and 2 enable only the record
			// list; the summary is the matching entry of DefaultOperationModes.
			String[] myListPreference = appRes.getStringArray(R.array.DefaultOperationModes);
			if (newValue.equals("0")) { 
				preferenceManager.findPreference("contacts_to_record").setEnabled(false); 
				preferenceManager.findPreference("contacts_to_ignore").setEnabled(true);
				preferenceManager.findPreference("default_mode").setSummary(myListPreference[0]);
			}
			else if (newValue.equals("1")) { 
				preferenceManager.findPreference("contacts_to_record").setEnabled(true);
				preferenceManager.findPreference("contacts_to_ignore").setEnabled(false);
			    preferenceManager.findPreference("default_mode").setSummary(myListPreference[1]);
			} else if (newValue.equals("2")) { 
				preferenceManager.findPreference("contacts_to_record").setEnabled(true);
				preferenceManager.findPreference("contacts_to_ignore").setEnabled(false);
				preferenceManager.findPreference("default_mode").setSummary(myListPreference[2]);
			}
		}
		
		if (key.equals("inbox_max_rec_limit")) {
			boolean limitBeyond40 = false; 
			if (newValue.equals(RecordingPreferencesActivity.INBOX_SIZE_PRO_ONLY[0]) || newValue.equals(RecordingPreferencesActivity.INBOX_SIZE_PRO_ONLY[1]))
				limitBeyond40 = true; 
			// Pro-only limits are shown only in Pro, so a free-edition attempt at 500 leaves the
			// previous summary in place.
			if (AppUtils.isPro || !limitBeyond40) {
				preferenceManager.findPreference("inbox_max_rec_limit").setSummary(newValue);
			}
		}
	}
	
	
	public void shareApp() {
        Intent sendIntent = null;
        MimeTypeMap myMime = MimeTypeMap.getSingleton();

        // The "txt" extension gives a plain-text MIME type for the share intent.
        String type = myMime.getMimeTypeFromExtension("txt");

        sendIntent = new Intent(Intent.ACTION_SEND);

        String subject = appRes.getString(AppUtils.isPro ? R.string.share_app_msg_subject_pro : R.string.share_app_msg_subject);
        // The body is a format string filled with a store page address built from this app's
        // package name.
        String body = String.format(appRes.getString(AppUtils.isPro ? R.string.share_app_msg_body_pro : R.string.share_app_msg_body), "http://market.android.com/details?id=" + AppUtils.getAppPackageName(this.getBaseContext()));

        sendIntent.setType(type);

        if ("" != subject) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if ("" != body) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        }

        try {
            // Any failure to start the chooser is caught, and a toast tells the user to share with
            // another program.
            startActivity(Intent.createChooser(sendIntent, appRes.getString(R.string.share_recording)));
        } catch (Exception e) { 
        	String message = appRes.getString(R.string.failed_to_share) + "!\n" +  appRes.getString(R.string.please_use_external_program);
        	Toast.makeText(this.getBaseContext(), message, Toast.LENGTH_LONG).show(); 
        }
    }
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the folder picker's request code is handled. Its result is stored with
		// "/CallRecordings" appended, so picking "/mnt/sdcard" saves "/mnt/sdcard/CallRecordings".
		if (requestCode==43522432) {  
			if (resultCode==RESULT_OK) {
				   Bundle extras = data.getExtras();
				   String chosenDir = (String)extras.get("chosenDir");
				   String recordingsPath = chosenDir + "/CallRecordings";
				   //Add recordings to the path
				   preferenceManager.findPreference("recording_path").setSummary(recordingsPath);
				   SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
				   sharedPrefsEditor.putString("recording_path", recordingsPath);
				   // commit() writes synchronously, so the new path is on disk before the method
				   // returns.
				   sharedPrefsEditor.commit();
			   }
			}
	}

	public void showSensitivityDialog(Context mContext) {
		// Listening to the accelerometer while the dialog is open lets the user try out the
		// sensitivity; onPause removes the listener again. This relies on onResume having created
		// the sensor manager and detector.
		mSensorManager.registerListener(mShakeDetector, mAccelerometer,	SensorManager.SENSOR_DELAY_NORMAL); 
		Dialog dialog = new Dialog(mContext);
		dialog.setTitle(appRes.getString(R.string.shake_sensitivity));
		LinearLayout mLinearLayout = new LinearLayout(mContext);
		
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);		
		SeekBar volume = new SeekBar(mContext);
		// Map the stored shake value (3..40) to a reversed 0..100 progress
		float progress_p = (sharedPrefs.getInt("shake_value", AppUtils.defaultShakeValue) - 3) / 37.0F; 
		// Worked values: a stored 12 gives 9/37 ≈ 0.243, so progress is 100 − 24 = 76. A stored 40
		// gives 0 and a stored 3 gives 100. Values outside 3..40 are passed on unclamped.
		volume.setProgress(100 - Math.round(progress_p * 100));
		volume.setOnSeekBarChangeListener(new ShakeSensitivityListener(this));
		mLinearLayout.addView(volume);
		
		TextView crNamesTV = new TextView(mContext);
		// This empty line of text only adds space between the bar and the Close button.
		crNamesTV.setText("\n");
		crNamesTV.setWidth(240);
		crNamesTV.setPadding(4,0,4,5);
		mLinearLayout.addView(crNamesTV);
		
		Button close = new Button(mContext);
		close.setText(appRes.getString(R.string.close));
		close.setOnClickListener(new CloseClickListener(this, dialog));
		mLinearLayout.addView(close);
		
		// The dismiss and close listeners get this activity so they can act on it when the dialog
		// ends.
		dialog.setOnDismissListener(new DismissListener(this));
		dialog.setContentView(mLinearLayout);
		dialog.show();

	}
	

	public void showAlertDialog(AlertDialogEnum alertDialogEnum) {
		// Each enum case picks its own message. The dialog cannot be dismissed by back or outside
		// taps, so the user must answer with one of the two buttons.
		String message = "";

		Resources appRes;
		appRes = this.getResources();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		switch (alertDialogEnum) {
		case resetrecordingspath :
			message = appRes.getString(R.string.are_you_sure_reset_recordings_path); 
			break; 
		case recordingnotification :
			message = appRes.getString(R.string.are_you_sure) + " \n" + appRes.getString(R.string.acr_service_to_be_killed);
			message = String.format(message); 
			break; 
		case servicerun : 
			message = appRes.getString(R.string.are_you_sure_turn_off_automatic_recording);
			break;
		case bluetoothdisable :
			message = appRes.getString(R.string.are_you_sure_turn_off_bluetooth_disable); 
			break;
		case voice_call_warning : 
			message =  appRes.getString(R.string.are_you_sure_try_again_voice_call);
			break;
		case external_player:
			message =  appRes.getString(R.string.are_you_sure_external_player);
			break;
		}
		
		builder.setMessage(message)
        .setCancelable(false)
        .setPositiveButton(appRes.getString(R.string.yes), new ConfirmClickListener(this, alertDialogEnum))
        .setNegativeButton(appRes.getString(R.string.cancel), new CancelClickListener2(this, alertDialogEnum));
		
		AlertDialog alert = builder.create();
		alert.show();

	}

}
