package com.solsalia.callrecordercore;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.cloud.CloudClient;
import com.solsalia.callrecordercore.cloud.CloudManager;

import java.io.IOException;

/**
 * The main service of the application. Responsible for starting and stop
 * recording. When the service is active, a status-bar notification will be
 * shown indicating the recording status.
 */
public abstract class CallRecorderService extends Service
{
	/**
	 * Static, so the number outlives a service instance and is read in the start branch whenever
	 * the recording mode is not 0.
	 */
	public static String phoneNumber = ""; // used as the caller number when the
											// recording mode is not 0
	public static int recordingMode = 0;
	private static int currentMode; // current recording mode if recording
	public static CallRecorderService instance = null;
	private static boolean bluetoothDisabled = false;
	public static int savedRecordingMode = 0;
	public static boolean pendingRestart = false;
	private static boolean recordingActive = false; // set once a start request passed the start checks
	private AudioManager audioManager;
	private CallRecorder currentRecorder = null;
	private int recordingId = 0;
	private CloudManager cloudManager;
	private CloudClient cloudClient;
	public boolean ready = false;
	private String lastCallerNumber;
	private BroadcastReceiver receiver = new IntentReceiver(this);
	private long recordingStartTime = 0;
	private long recordingStopTime = 0;
	Context appContext = null;
	SensorManager sensorManager;
	private Sensor shakeSensor;
	ShakeDetector shakeDetector;
	RecordingPolicy recordingPolicy;
	
	DatabaseHelper recordingManager; // recordings database access
	SharedPreferences preferences;
	
	/**
	 * Return the running instance of the service.
	 * 
	 * @return the running instance or null if the service is not running
	 */
	public static CallRecorderService getInstance()
	{
		return instance;
	}
	
	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}

	/**
	 * Called by the system when the service is first created. Registers the
	 * broadcast receiver, sets up the shake detection for the pro version and
	 * creates the recording helpers.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Static flag; reset here so a new service instance does not inherit a true value from an
		// earlier instance in the same process.
		recordingActive = false;
		
		appContext = getBaseContext();
		getResources();

		// Each action gets its own filter on the same receiver; the single unregisterReceiver in
		// onDestroy removes all of these registrations at once.
		IntentFilter filter = new IntentFilter("solsalia.callrecorder.custom.intent.CONTACTS.LIST");
		registerReceiver(receiver,
				filter);
		
		filter = new IntentFilter("solsalia.callrecorder.custom.intent.RECORDING.STATUS.NOTIFICATION");
		registerReceiver(receiver, filter);
		
		filter = new IntentFilter("solsalia.callrecorder.custom.intent.NEWCALL.STATUS.NOTIFICATION");
		registerReceiver(receiver, filter);
		
		// register to receive settings default mode event
		filter = new IntentFilter("solsalia.callrecorder.custom.intent.DEFAULT.MODE");
		registerReceiver(receiver, filter);
		
		// register to receive speaker event
		filter = new IntentFilter("solsalia.callrecorder.custom.intent.SPEAKER");
		registerReceiver(receiver, filter);
				
		filter = new IntentFilter("solsalia.callrecorder.custom.intent.START.STOP.RECORDING");
		registerReceiver(receiver, filter);
		
		filter = new IntentFilter("solsalia.callrecorder.custom.intent.REFRASH.RECORDING.SETTINGS");
		registerReceiver(receiver, filter);
		
		filter = new IntentFilter("solsalia.callrecorder.custom.intent.INCOMING_CALL_NUMBER");
		registerReceiver(receiver, filter);

		// register to receive events triggered when bluetooth device
		// is connected
		filter = new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED");
		registerReceiver(receiver, filter);
		
		// register to receive events triggered when bluetooth device
		// is disconnected
		filter = new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED");
		registerReceiver(receiver, filter);
		
		// use to access general preferences
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// the shake feature is only available in the pro version
		if (preferences.getBoolean("pro_version_flag", false))
		{
			// shake detection uses the accelerometer
			sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
			shakeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			shakeDetector = new ShakeDetector(this);
			shakeDetector.setShakeListener(new ShakeListener2(this));
		}
		
		// From here on, start requests are no longer dropped by the readiness check in
		// changeRecordingState.
		ready = true;
		AppUtils.init();
		// start notifying of the service running
		RecordingNotifier.getInstance(appContext).start();

		// get audio manager system service
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		getSystemService(Context.TELEPHONY_SERVICE);
		recordingManager = new DatabaseHelper(this, 1);
		recordingPolicy = new RecordingPolicy(this, recordingManager);
		
		// create cloud manager
		cloudManager = new CloudManager(this);
		
		// create default cloud client
		cloudClient = cloudManager.getClient();
		// A null client means no cloud client is set up; cloud work is then skipped here and after
		// each recording.
		if (null != cloudClient)
		{
			cloudClient.initialize();
		}
	}

	/**
	 * Called by the system when the service is shutdown. Stops a running
	 * recording, releases the notifier and unregisters the receiver.
	 */
	@Override
	public void onDestroy()
	{
		recordingActive = false;
		
		// read user general preferences
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// in case the service is destroyed and the recording was not stopped
		// stop recording at this point.
		stopRecording(false);

		// stop showing the notification
		RecordingNotifier.getInstance(appContext).release();

		unregisterReceiver(receiver);

		// Closed after stopRecording, which still writes the duration and upload marks through it.
		recordingManager.close();
		
		super.onDestroy();
	}

	/**
	 * Starts or stops the recording of a call.
	 * 
	 * @param action 0 to stop recording, 2 to start recording
	 * @param sourceNumber name or number of the caller or callee, 
	 * or empty string if the number cannot be extracted
	 * @param restore true if the previous recording mode should be restored
	 * and the service kept running when stopping
	 */
	public final void changeRecordingState(int action, String sourceNumber,
			boolean restore)
	{
		Toast errorToast;
		Resources appRes = getResources();
		
		try
		{
			// null keeps the previously known number
			if (null != sourceNumber)
			{
				// an empty source number means the caller number could not be extracted
				if (0 != sourceNumber.length())
				{
					lastCallerNumber = sourceNumber;
				}
			}
			
			// ignore requests while an automatic recording is set and the service is not ready
			if (0 != action)
			{
				if (2 == currentMode && !ready)
				{
					return;
				}
			}

			switch (action)
			{
				case 0:
				{
					// Stop the recording
					currentMode = action;
					// currentMode is already 0 here; restore decides whether stopRecording keeps
					// the service alive.
					stopRecording(restore);
					recordingActive = false;
					
					recordingMode = 0;

					// recordingStartTime is non-zero only after a recorder actually started, so
					// the details screen opens only after a real recording.
					if (0 != recordingStartTime)
					{
						if (preferences.getBoolean("immediate_action", false))
						{
							Intent detailsIntent = new Intent(CallRecorderService.this,
									RecordingDetailsActivity.class);
							detailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// The details screen is filled from the newest recording row in the
							// database.
							ContactPhotoLoader r = recordingManager.getLastRecording();
							detailsIntent.putExtra("name", r.getName(this));
							detailsIntent.putExtra("phoneNumber", r.getPhoneNumber());
							detailsIntent.putExtra("time", r.getDate().getTime());
							detailsIntent.putExtra("path", r.getPath());
							detailsIntent.putExtra("id", r.getId());
							detailsIntent.putExtra("contactid", r.getContactId());
							detailsIntent.putExtra("status", r.getStatus());
							detailsIntent.putExtra("call_type", r.getCallType());
							detailsIntent.putExtra("call_duration", r.getCallDuration());
							detailsIntent.putExtra("cloud_location", r.getCloudLocation());
							detailsIntent.putExtra("cloud_path", r.getCloudPath());
							detailsIntent.putExtra("cloud_meta_path", r.getCloudMetaPath());
							detailsIntent.putExtra("count_down", true);
							startActivity(detailsIntent);
						}
					}

					// Cleared on every stop so the next stop only opens details after a new
					// successful start.
					recordingStartTime = 0;

					// stop listening for shakes
					if (preferences.getBoolean("shake_enable", false))
					{
						sensorManager.unregisterListener(shakeDetector);
					}
					break;
				}
	
				// start request
				case 2:
				{
					if (AppUtils.isBlocked(appContext))
					{
						return;
					}
					
					if (!AppUtils.isAllowed(appContext))
					{
						return;
					}
					
					// isRecording() reports true from here on, until a stop, or until no recorder
					// is created or started below.
					recordingActive = true;
					
					// close a recording that is still running before starting a new one
					stopRecording(true);
					
					// restore the previous recording mode if restore is set to true
					// set saved mode only if we request a new recording
					if (restore)
					{
						recordingMode = savedRecordingMode;
					}
					else
					{
						savedRecordingMode = recordingMode;
					}
					
					int counter = preferences.getInt("rate_counter", 0);
					// The counter stops at 100000 and is not written again after that.
					if (counter < 100000) // dont increment forever
					{
						// increment the rate counter in the settings
						SharedPreferences.Editor editor = preferences.edit();
						++counter;
						editor.putInt("rate_counter", counter);
						editor.commit();
					}
					
					if (0 == recordingMode)
					{
						if (AppUtils.callerNumber.length() != 0 && ready)
						{
							switch (currentMode)
							{
								case 2:
									break;
									
								case 0:
									break;
							}
						}
						else
						{
							AppUtils.callerNumber = (AppUtils.callerNumber
									.length() == 0) ? "" : AppUtils.callerNumber;
						}
					}
					else
					{
						// use the last known telephone number
						AppUtils.callerNumber = phoneNumber;
						// Any non-zero mode is reduced to 1 after the stored number is taken.
						recordingMode = 1;
					}
					
					// set the current recording mode
					currentMode = action;
					
					// enable speaker option
					if (recordingPolicy.isEnabled())
					{
						// Speakerphone is turned on only when the policy is enabled and would
						// record this call; it is turned off again on start failure and on stop.
						if (recordingPolicy.shouldRecord(recordingMode,
								AppUtils.callerNumber, AppUtils.recordingStatus))
						{
							//  enable speaker
							audioManager.setSpeakerphoneOn(true);
						}
					}
					
					// If its not restoring and the user selected the
					// 'disable_bt' option while bluetooth audio is on, then
					// disable it
					if (!restore && preferences.getBoolean("disable_bt", true)
							&& (audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn()))
					{
						bluetoothDisabled = true;
						AppUtils.setBluetoothAudio(appContext, true);
					}
					else
					{
						bluetoothDisabled = false;
					}

					// No recorder is created in this branch; currentMode falls back to 0 and the
					// status notification is hidden.
					if (bluetoothDisabled || !recordingPolicy.shouldRecord(recordingMode,
											AppUtils.callerNumber, AppUtils.recordingStatus))
					{
						// if the shake feature is on, listen for shakes
						if (preferences.getBoolean("shake_enable", false))
						{
							sensorManager.registerListener(shakeDetector, shakeSensor,
									SensorManager.SENSOR_DELAY_NORMAL);
						}
						currentMode = 0;
						recordingActive = false;
						RecordingNotifier.getInstance(appContext).hideNotification();
					}
					else
					{
						// replace wildcard chars in the call number
						String phoneNumber = AppUtils.callerNumber.replace('*','x');
						
						currentRecorder = new CallRecorder(this, recordingManager, phoneNumber,
								recordingMode);

						try
						{
							// start the recording
							recordingId = currentRecorder.start(recordingMode);
							// Taken after start() returns; it is the base for the stored duration
							// and the flag checked on stop.
							recordingStartTime = System.currentTimeMillis();

							// show notification that the recording in live
							RecordingNotifier.getInstance(appContext).showNotification();
						}
						catch (SQLiteException e)
						{
							Toast.makeText(appContext,
									AppUtils.appName + ": Error 2453",
									Toast.LENGTH_SHORT).show();
						}
						catch (IOException e)
						{
							// failed to start recording - notify the user
							if (e.getMessage().contains("start failed"))
							{	
								Toast.makeText(appContext,
										appRes.getString(R.string.problem_with_the_recording_only_app),
										Toast.LENGTH_LONG).show();
							}
							
							if (recordingPolicy.isEnabled())
							{
								// Undoes the speakerphone change made above for this request.
								audioManager.setSpeakerphoneOn(false);
							}

							// drop the recorder
							e.printStackTrace();
							// With no recorder, a later stop skips the duration and cloud steps.
							currentRecorder = null;
							recordingActive = false;
						}
					}
					
					// Stops with restore=true, so the service keeps running; pendingRestart is
					// cleared after the call so this happens once.
					if (pendingRestart && RecordingNotifier.active)
					{
						if (preferences.getBoolean("disable_bt", true))
						{
							AppUtils.recordingStatus = RecordingStatus.NOT_RECORDING;
							changeRecordingState(0, "", true);
							pendingRestart = false;
						}
					}
	
					break;
				}
				default:
					break;
			}
		}
		catch (Exception e)
		{
			// Any other failure only shows a toast; modes and flags keep whatever values they had
			// when it was thrown.
			errorToast = Toast.makeText(appContext,
					appRes.getString(R.string.problem_with_the_recording_only_app),
					Toast.LENGTH_LONG);
			errorToast.show();
		}
	}

	/**
	 * Stop the recording if recording is currently on. Stores the recording
	 * duration and marks the recording for cloud upload. The service is
	 * stopped unless restore is set.
	 */
	private void stopRecording(boolean restore)
	{
		if (null != currentRecorder)
		{
			try
			{
				currentRecorder.stop();
				
				if (recordingPolicy.isEnabled())
				{
					audioManager.setSpeakerphoneOn(false);
				}
				
				// record end time in milliseconds
				recordingStopTime = System.currentTimeMillis();
				// Example: 3725000 ms gives "1:02:05". Hours are not capped, so 36000000 ms gives
				// "10:00:00".
				long timediff = recordingStopTime - recordingStartTime;
				String s = String.format("%01d:%02d:%02d", timediff / 3600000,
						timediff % 3600000 / 60000, timediff % 3600000 % 60000 / 1000);

				// store the recording duration
				try
				{
					// Failures here are swallowed so the stop still updates the notification and
					// commits pending changes.
					recordingManager.updateDuration(recordingId, s);
				}
				catch (Exception e)
				{
					// failures to store the duration are ignored
				}

				Log.v("RecordingService", "lastCallerNumber = " + lastCallerNumber);

				// update the notification
				if (RecordingStatus.EMPTY != AppUtils.recordingStatus)
				{
					RecordingNotifier.getInstance(appContext).updateNotification();
				}

				// update recordings database if needed.
				recordingManager.commitPending();
			}
			catch (IOException e)
			{

			}

			// Cleared even when stop() threw, so a second stop request does nothing for this
			// recorder.
			currentRecorder = null;
						
			if (recordingPolicy.shouldRecord(recordingMode, AppUtils.callerNumber))
			{
				// mark the recording for cloud upload
				if (recordingId != 0)
				{
					recordingManager.markCloudUpload(recordingId);
					
					//  update the cloud client
					cloudClient = cloudManager.getClient();
					if (null != cloudClient)
					{
						cloudClient.initialize();
					}
					
					// update the recording right away when the cloud client is available
					if (null != cloudClient && cloudClient.isAvailable())
					{
						if (AppUtils.isCloudUploadEnabled(this))
						{
							ContactPhotoLoader recording = recordingManager.getRecording(recordingId);
							recordingManager.updateRecording(recording);
							recordingManager.refresh();
						}
					}
				}
			}
		}

		if (!restore)
		{
			// With restore, the service keeps running between recordings; without it, the service
			// ends after each stop.
			stopSelf();
		}
	}

	/**
	 * Show foreground notification. Help keeping the service from being
	 * destroyed by android.
	 * 
	 * @param recording
	 *            true if recording and false otherwise.
	 */
	public final void showForegroundNotification(boolean recording)
	{
		Intent notificationIntent = new Intent(this,
				AppUtils.mainActivityClass);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		Notification notification;

		if (recording)
		{
			notification = new Notification(
					R.drawable.ic_recording_notification, "",
					System.currentTimeMillis());
		}
		else
		{
			notification = new Notification(
					R.drawable.ic_not_recording_notification, "",
					System.currentTimeMillis());
		}

		notification.setLatestEventInfo(this, "", "", pendingIntent);
		// FLAG_NO_CLEAR keeps the user from clearing the notification while it is shown.
		notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
		// The fixed id 1234 makes repeated calls replace the same foreground notification instead
		// of adding one.
		this.startForeground(1234, notification);
	}

	/**
	 * Stop the foreground notification so it won't be shown.
	 */
	public final void stopForegroundNotification()
	{
		stopForeground(true);
	}
	
	/**
	 * Is the current service instance recording a call
	 * 
	 * @return true if recording a call
	 */
	public static boolean isRecording()
	{
		// Reports the static start flag, not whether a recorder currently exists.
		return recordingActive;
	}
}
