/*
 * Runs as a long-lived Android service that turns phone-call state broadcasts into recordings,
 * along with the on-screen overlays, notifications and stored records around them. Most events
 * arrive through handleIntent, either from a receiver or from onStartCommand. A CALL_NUMBER intent
 * feeds updateCallState. Off-hook schedules StartRecordingTask, which leads to handleCallStart;
 * idle schedules StopCallTask, which leads to stopCall and then finishCall. Delayed work runs on a
 * one-thread executor, but every task posts back to mainHandler, so call state, overlays and
 * fields are only changed on the main thread. Static fields such as serviceState, callState,
 * pendingCall and instance expose the current call to other classes.
 */
package com.solsalia.callrecordercore;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import alerts.CallerInfo;
import app.veldelin.BaseNumberParser;
import app.veldelin.VeldeLin;
import app.cloud.CloudService;
import app.cloud.CloudServiceFactory;
import app.device.rules.DeviceInfo;
import app.device.rules.FeatureChecks;
import app.calls.support.AdLog;
import app.calls.support.AttemptCounter;
import app.calls.support.AudioRecorder;
import app.calls.support.ContactUtils;
import app.calls.support.ManualRecordingController;
import app.calls.support.PermissionUtils;
import app.calls.support.RecordingManager;
import app.calls.support.RecordingModeState;
import transcript.ModelState;

import com.solsalia.callrecorder.R;
import com.solsalia.naudio.Conf;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses are expected to be the concrete registered service; everything shown here lives in
 * this abstract base, including the static accessors other classes read.
 */
public abstract class RecordingService extends Service {
    private final static String TAG = "RecordingService";

    /**
     * Holds 2 from handleCallStart until the call goes idle, or until handleCallStart decides not
     * to record, when it becomes 0. While it is 2 and serviceReady is false, updateCallState drops
     * every non-idle state.
     */
    public static int serviceState = 0;

    /**
     * Last state given to updateCallState, including synthesized manual ones. onStartCommand and
     * the FOREGROUND_UPDATE branch read it, and onDestroy puts it back to idle.
     */
    public static int callState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no service
     * object is alive.
     */
    public static RecordingService instance = null;
    /**
     * Created in onCreate with one thread and remove-on-cancel. The start, stop and recheck tasks
     * it runs only post to mainHandler, so this thread never touches service state directly.
     */
    private ScheduledThreadPoolExecutor executor;
    /**
     * Built with the no-argument Handler constructor in onCreate, so it is bound to the thread
     * that created the service. Tasks from the executor use it to get back onto that thread.
     */
    Handler mainHandler;
    //Handles used to start and stop the recording
    private ScheduledFuture startTask;
    /**
     * Holds the latest StopCallTask from scheduleStopCall; nothing else reads it.
     */
    private ScheduledFuture stopTask;
    //Handle the delayed check that turns scheduled start into stop recording
    private ScheduledFuture callNumberCheck;

    /**
     * Source of the per-user recording settings (modes, contact filter, auto speaker, shake).
     * reloadRecordingSettings replaces it with a new instance, while REC_SETTINGS_UPDATE only
     * reloads the existing one.
     */
    private RecordingModeState settingsWatcher;

    /**
     * Non-null only while a real recorder exists, from startRecording until resetCallState. It
     * stays null in the markRecordingStarted path, and it is cleared again when start throws
     * IOException.
     */
    private AudioRecorder audioRecorder = null;
    /**
     * Answers the record, skip, speaker and auto-save questions for the service; see
     * ServiceRecordingPolicy.
     */
    private RecordingManager recordingPolicy = new ServiceRecordingPolicy();
    private SpamAlertOverlay spamOverlay;
    private RecordOverlay recordOverlay;
    /**
     * Taken from the callDirection extra of an off-hook intent and reset to 0 by resetCallState. A
     * value of 1 makes several paths fall back to lastCallerNumber when no name or number is
     * given.
     */
    public int direction = 0;
    /**
     * Database id returned by AudioRecorder.start. 0 means this call has no stored recording, so
     * duration updates, details, save and inbox moves are skipped.
     */
    int recordId = 0;
    /**
     * True after onCreate and false after every CALL_NUMBER intent. It is never set back to true,
     * so once a call has started, later non-idle events are ignored until the service is
     * recreated.
     */
    public boolean serviceReady = false;
    private Context baseContext = null;
    /**
     * Tells startForegroundNotification whether startForeground has already been called.
     * updateForegroundNotification clears it when it drops foreground mode.
     */
    private boolean foregroundActive = false;
    /**
     * Last model state seen in a TRANSCRIPT intent. A change from any other state to READY while
     * recording restarts transcription.
     */
    private ModelState transcriptState = ModelState.READY;
    /**
     * Set when a real off-hook arrives (not a manual toggle). Together with callEndTime it is
     * passed to saveCallDetails.
     */
    private long callStartTime = 0;
    private long callEndTime = 0;
    private LocalBroadcastManager localBroadcastManager;
    //True if there is a pending call to begin recording
    private static boolean pendingCall = false;
    private AudioManager audioManager;

    /**
     * Filled from OUTGOING_NUMBER intents and from non-empty off-hook numbers, and cleared when a
     * call goes idle. Paths with direction 1 and manual toggles use it when no number is supplied.
     */
    private String lastCallerNumber;
    /**
     * Result of the Bluetooth and manual checks in handleCallStart. True means this call is not
     * recorded, even when the contact filters would allow it.
     */
    public static boolean skipRecording;

    private SharedPreferences prefs;

    /**
     * True while this service considers a recording active, whether or not an AudioRecorder was
     * created. The start/stop toggle, the stop button and the turn-off button all branch on it.
     */
    private boolean recording = false;

    private CallDatabase callDatabase;
    private CloudServiceFactory callRecorderFactory;
    private CloudService activeRecorder;

    private DeviceInfo deviceInfo;

    private FeatureChecks permissionChecker;

    private SensorTrigger sensorTrigger;

    /**
     * Caller name passed in through setPendingCallerName. It is shown in the accessibility overlay
     * and used by stopCall to find a missing number, and stopCall always clears it afterwards.
     */
    static String pendingCallerName;

    /**
     * Built only when CallSettings.hasLegacyFlags holds. startListening must run before
     * resumeListening, because it creates the sensor manager and the listener that resumeListening
     * registers.
     */
    private class SensorTrigger {
        private SensorManager sensorManager;
        private Sensor accelerometer;
        private ShakeListener shakeDetector;
        public void startListening() {
            // ShakeDetector initialization
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            accelerometer = sensorManager
                    .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            shakeDetector = new ShakeListener(RecordingService.this);
            shakeDetector.setShakeListener(new ShakeListener.OnShakeListener() {

                @Override
                public void onShake() {
                    // A shake only asks for a toggle while the shared state is not RECORDING. The
                    // broadcast goes back into this service's handleIntent START.STOP branch.
                    if(CallSettings.recordingState!=RecordingNotification.NotificationState.RECORDING) {
                        Intent intent = new Intent();
                        intent.setAction("solsalia.callrecorder.custom.intent.START.STOP.RECORDING");
                        localBroadcastManager.sendBroadcast(intent);
                    }
                }
            });
        }

        /**
         * Called from handleCallStart when a call is not being recorded and shake control is
         * enabled, so a shake can start recording mid-call.
         */
        public void resumeListening() {
            sensorManager.registerListener(shakeDetector, accelerometer,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        public void stopListening() {
            if(sensorManager!=null || shakeDetector!=null){
                sensorManager.unregisterListener(shakeDetector);
            }
        }
    }

    /**
     * Floating control panel drawn with WindowManager. It uses the compact overlay layout when
     * only manual controls are enabled, and the full accessibility layout (contact name,
     * transcript, stop, save, volume, turn-off) when accessibility mode is on.
     */
    private class RecordOverlay {
        private WindowManager windowManager;
        private WindowManager.LayoutParams layoutParams;
        private View overlayView;
        private ImageView recordButton;
        private TextView contactNameText;
        private TextView transcriptText;
        private boolean overlayShown = false;
        private LayoutInflater inflater = null;
        private TextView transcriptStatusText;
        private View transcriptStatusLayout;
        private ImageView stopButton = null;
        private ImageView saveButton = null;
        private AppCompatButton turnOffButton = null;
        private TextView saveButtonText = null;

        /**
         * Restores the saved vertical offset and then lets the user drag the panel up and down
         * only. The new offset is written to preferences on every move, so the next call opens the
         * panel at the same height.
         */
        private void setupDragListener(){
            isAccessibilityMode();
            layoutParams.y = ServiceUtil.getIntPref(baseContext, "overlay_layout_y", 0);
            overlayView.findViewById(R.id.dragSurface).setOnTouchListener(new View.OnTouchListener() {
                int startY;
                float startTouchY;
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    int action = e.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            startY = layoutParams.y;
                            startTouchY = e.getRawY();
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // The offset is the starting y plus how far the finger has travelled.
                            // Example: start y 100, touch at raw y 500, finger now at 560, giving
                            // a new y of 160.
                            layoutParams.y = startY + (int)(e.getRawY() - startTouchY );
                            ServiceUtil.putIntPref(baseContext, "overlay_layout_y", layoutParams.y);
                            windowManager = (WindowManager) getService().getSystemService(WINDOW_SERVICE);
                            windowManager.updateViewLayout(overlayView, layoutParams);
                            return true;
                    }
                    return false;
                }
            });
        }

        /**
         * Shows the panel for a starting call. It needs manual controls or accessibility mode. It
         * builds the views if needed, fills accessibility content, adds the window once, and
         * leaves the record button disabled until updateRecordButtonIcon enables it.
         */
        private void showRecordOverlay() {
            if (!recordingPolicy.isRecording() && !isAccessibilityMode()) {
                return;
            }
            // When the shared flag is set, it is consumed here and the button references are
            // dropped. The null check below then inflates a fresh view instead of reusing the old
            // one.
            if(ServiceUtil.getRecordingActive()) {
                ServiceUtil.setRecordingActive(false);
                recordButton = null;
                stopButton = null;
            }

            if (recordButton == null && stopButton == null) {
                // Recording mode 2 never inflates this panel, so in that mode overlayView is
                // whatever an earlier call left.
                if (ServiceUtil.getIntPref(baseContext, "recording_mode", 1) != 2) {
                    initRecordOverlayViews();

                }
            }
            boolean accessibility = isAccessibilityMode();
            if (accessibility) {
                contactNameText = overlayView.findViewById(R.id.contactName);
                if (contactNameText != null) {
                    String name = pendingCallerName;
                    // A null or empty pending name falls back to the localized unknown label.
                    if (name != null && !name.isEmpty()) {
                        contactNameText.setText(pendingCallerName);
                    } else {
                        contactNameText.setText(getResources().getString(R.string.unknown));
                    }
                }
                setupDragListener();
                hideControlsAfterDelay();
                transcriptText = overlayView.findViewById(R.id.transText);
                transcriptStatusLayout = overlayView.findViewById(R.id.transStatusLayout);
                transcriptStatusText = overlayView.findViewById(R.id.transStatus);
                if (ServiceUtil.getBooleanPref(baseContext, "accessibility_transcript_enabled", false)) {
                    int downloadStatus = ServiceUtil.getDownloadSrModelStages(baseContext);
                    // The speech model download stage chooses what is shown: 0 asks the user to
                    // download, 1 reports that a download is running, and 2 shows the transcript
                    // area with a waiting text. Any other value leaves the layout as it was.
                    switch (downloadStatus) {
                        case 0:
                            transcriptStatusText.setText(R.string.please_download_library);
                            transcriptStatusLayout.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            transcriptStatusText.setText(R.string.downloading_speech_library);
                            transcriptStatusLayout.setVisibility(View.VISIBLE);
                            break;

                        case 2:
                            LinearLayout transcriptTextLayout = overlayView.findViewById(R.id.transTextLayout);
                            transcriptText.setTextColor(baseContext.getResources().getColor(R.color.drawercounterTextDarkColor));
                            transcriptText.setText(R.string.waiting_for_transcript);
                            transcriptStatusLayout.setVisibility(View.INVISIBLE);
                            transcriptTextLayout.setVisibility(View.VISIBLE);
                            break;

                    }
                } else {
                    transcriptStatusLayout.setVisibility(View.INVISIBLE);
                }
            }

            // stopButton is only set for the accessibility layout. The save control is reset to
            // its unsaved colour and label so a new call does not show the previous call's saved
            // state.
            if (stopButton != null) {
                saveButton.setColorFilter(ContextCompat.getColor(baseContext, R.color.appthemePrimaryColorDark), PorterDuff.Mode.SRC_IN);
                saveButtonText.setText(R.string.save);
            }

            // overlayShown prevents a second addView of the same view. If the system refuses the
            // window, handleOverlayError tries to remove it, and the flag stays false so a later
            // call can try again.
            if (!overlayShown) {
                WindowManager wm = (WindowManager) RecordingService.this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                try {
                    wm.addView(overlayView, layoutParams);
                    overlayShown = true;
                } catch (WindowManager.BadTokenException e) {
                    handleOverlayError(wm, e);
                } catch (SecurityException e) {
                    handleOverlayError(wm, e);
                }
            }

            recordButton.setEnabled(false);
        }


        /**
         * Logs the refusal and removes the view in case it was partly attached. If it was never
         * attached, removeView throws IllegalArgumentException, which is logged at debug level and
         * ignored.
         */
        private void handleOverlayError(WindowManager wm, Exception e) {
            AdLog.error(TAG, "Failed to add screen overlay", e);
            try {
                wm.removeView(overlayView);
            } catch (IllegalArgumentException e1) {
                AdLog.debug(TAG, "Probably not added before", e1);
            }
        }

        /**
         * Inflates the layout and wires the buttons, then builds top-left layout params. In
         * non-accessibility mode it returns early without any views when manual controls are off.
         * overlayShown is reset because the new view has not been added yet.
         */
        private void initRecordOverlayViews() {
            AdLog.info(TAG, "initRecordButton");
            inflater = getSystemService(LayoutInflater.class);
            if(isAccessibilityMode()){
                overlayView = inflater.inflate(R.layout.overlay_accessibility, null);
            } else {
                if (!recordingPolicy.isRecording()) {
                    return;
                }
                overlayView = inflater.inflate(R.layout.overlay, null);
            }

            recordButton = overlayView.findViewById(R.id.recordButton);

            ImageView closeButton = overlayView.findViewById(R.id.closeButton);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideRecordOverlay();
                }
            });
            if(isAccessibilityMode()) {
                stopButton = overlayView.findViewById(R.id.stopButton);
                saveButton = overlayView.findViewById(R.id.saveButton);
                saveButtonText = overlayView.findViewById(R.id.saveButtonText);
                turnOffButton = overlayView.findViewById(R.id.btnTurnOffCallControls);
                TextView stopButtonText = overlayView.findViewById(R.id.stopButtonText);
                stopButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stop only acts while recording. It sends the same toggle broadcast as
                        // the record button, and handleIntent turns that into a stop, then the
                        // panel is hidden.
                        if (RecordingService.this.recording) {
                            sendStartStopIntent();
                            hideRecordOverlay();
                        }
                    }
                });
                ImageView volumeButton = overlayView.findViewById(R.id.volumeButton);

                volumeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AudioManager audioManager =
                                (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        // ADJUST_SAME with FLAG_SHOW_UI opens the system volume panel without
                        // changing the level.
                        audioManager.adjustVolume(AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                    }
                });

                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saves the recording of the current call by recordId. If the entry is
                        // missing (for example recordId 0), nothing changes; otherwise the entry
                        // is moved to the inbox and the button shows the saved state.
                        RecordingEntry entry = callDatabase.getRecording(recordId);
                        if(entry!=null) {
                            saveButton.setColorFilter(ContextCompat.getColor(baseContext, R.color.drawerCounterTextBgColor), PorterDuff.Mode.SRC_IN);
                            saveButtonText.setText(R.string.saved);
                            callDatabase.moveToInboxRecording(entry);
                        }
                    }
                });

                turnOffButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (RecordingService.this.recording) {
                            // Turning off the accessibility controls only writes the preference
                            // and hides the panel, and only while a recording is active.
                            ServiceUtil.putBooleanPref(baseContext, "enable_accessibility_service", false);
                            hideRecordOverlay();
                        }
                    }
                });
            }
            // The accessibility panel spans the screen width; the compact one is only as wide as
            // its content.
            int width = isAccessibilityMode()?ViewGroup.LayoutParams.MATCH_PARENT: ViewGroup.LayoutParams.WRAP_CONTENT;
            // The window type depends on the SDK level, with O and later using a different value.
            // The flag value and translucent format are the same for both overlays in this class.
            layoutParams =
                    new WindowManager.LayoutParams(
                            width,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 2038 : 2002,
                            40,
                            PixelFormat.TRANSLUCENT
                    );

            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendStartStopIntent();
                }
            });
            overlayShown = false;
        }

        /**
         * True only when the accessibility service is active and recording mode is 1. Modes 0 and
         * 2 never use the accessibility layout, even with the service running.
         */
        private boolean isAccessibilityMode(){
            return ServiceUtil.isAccessibilityServiceActive(baseContext) &&
                    ServiceUtil.getIntPref(baseContext, "recording_mode", 1) == 1;
        }
        /**
         * Uses removeViewImmediate so the window disappears synchronously. overlayShown is cleared
         * even when removal fails, so the next show tries addView again.
         */
        private void hideRecordOverlay() {
            AdLog.info(TAG, "removeRecordButtonView");
            if (overlayShown) {
                WindowManager wm = (WindowManager) RecordingService.this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                try {
                    wm.removeViewImmediate(overlayView);
                } catch (IllegalArgumentException ex) {
                    Log.d(TAG, "Failed to remove on top record button");
                }
                overlayShown = false;
            }
        }

        /**
         * Shows the turn-off button for three seconds after each show. The Handler is bound to the
         * calling thread, which is the main thread in the shown call paths.
         */
        private void hideControlsAfterDelay(){
            turnOffButton.setVisibility(View.VISIBLE);
            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    turnOffButton.setVisibility(View.GONE);
                }
            }, 3000);

        }

        /**
         * Only touches a shown panel. The button is disabled while recording and enabled
         * otherwise, so tapping it can only ask for a start.
         */
        private void updateRecordButtonIcon(boolean recording) {
            if (recordButton != null && overlayShown) {
                if (recording) {
                    recordButton.setImageDrawable(ContextCompat.getDrawable(getApplication(), R.drawable.ic_overlay_recording));
                } else {
                    recordButton.setImageDrawable(ContextCompat.getDrawable(getApplication(), R.drawable.ic_overlay_not_recording));
                }
                recordButton.setEnabled(!recording);
            }
        }

        /**
         * No-op until the accessibility layout has set transcriptText. The text colour is switched
         * from the waiting colour to the transcript colour.
         */
        public void setTranscriptText(String text) {
            if (transcriptText != null) {
                transcriptText.setTextColor(baseContext.getResources().getColor(R.color.detailsHeaderDarkColor));
                transcriptText.setText(text);
            }
        }
        final RecordingService getService(){return RecordingService.this;}
    };

    /**
     * Top banner for callers found in the alerts table. Its views are inflated lazily on the first
     * showSpamAlert, and afterwards the same view is only re-added or re-labelled.
     */
    private class SpamAlertOverlay {
        private WindowManager.LayoutParams layoutParams;
        private View overlayView;
        private TextView callerText;
        private TextView titleText;
        private boolean overlayShown = false;

        /**
         * Does nothing for a null caller. Otherwise it inflates once, adds the window if it is not
         * shown, and then styles the text for the caller's type.
         */
        private void showSpamAlert(CallerInfo callerInfo){
            if(callerInfo == null){
                return;
            }

            if (callerText == null) {
                initSpamOverlayViews();
            }

            if (!overlayShown) {
                WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                try {
                    wm.addView(overlayView, layoutParams);
                    overlayShown = true;
                } catch (WindowManager.BadTokenException e) {
                    handleOverlayError(wm, e);
                } catch (SecurityException e) {
                    handleOverlayError(wm, e);
                }
            }

            updateSpamText(callerInfo);
        }

        private void handleOverlayError(WindowManager wm, Exception e) {
            AdLog.error(TAG, "Failed to add screen overlay", e);
            try {
                wm.removeView(overlayView);
            } catch (IllegalArgumentException e1) {
                AdLog.debug(TAG, "Probably not added before", e1);
            }
        }

        private void initSpamOverlayViews() {
            AdLog.info(TAG, "initRecordButton");
            LayoutInflater inflater = getSystemService(LayoutInflater.class);
            overlayView = inflater.inflate(R.layout.spam_alert_overlay, null);
            callerText = overlayView.findViewById(R.id.callerTextView);
            titleText = overlayView.findViewById(R.id.title_view);
            ImageView image = overlayView.findViewById(R.id.closeButton);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSpamAlert();
                }
            });

            layoutParams =
                    new WindowManager.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 2038 : 2002,
                            40, PixelFormat.TRANSLUCENT
                    );
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            overlayShown = false;
        }

        private void hideSpamAlert() {
            AdLog.info(TAG, "removeCallerInfoView");
            if (overlayShown) {
                WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                try{
                    wm.removeViewImmediate(overlayView);
                }catch (IllegalArgumentException ex){
                    Log.d(TAG,"Failed to remove on top record button");
                }
                overlayShown = false;
            }
        }

        /**
         * Type 0 shows a yellow reminder title with black text, and type 1 shows the themed spam
         * title; other types keep the previous styling. A missing name falls back to the spam
         * label. A null caller (as stopCall passes) changes nothing.
         */
        private void updateSpamText(CallerInfo callerInfo) {
            if(callerText!=null && overlayShown && callerInfo!=null) {
                switch (callerInfo.getType()){
                    case 0:
                        titleText.setBackgroundColor(Color.parseColor("#FFD733"));
                        titleText.setText(R.string.reminder);
                        callerText.setTextColor(Color.BLACK);
                    break;
                    case 1:
                        titleText.setBackgroundResource(R.color.appthemeColor);
                        titleText.setText(R.string.spam);
                        callerText.setTextColor(getResources().getColor(R.color.appthemeColor, getTheme()));

                }
                String name = callerInfo.getName();
                if(name!=null && name.length()>0) {
                    callerText.setText(String.format("%s", callerInfo.getName()));
                } else {
                    callerText.setText( R.string.spam);

                }
            }
        }
    }
    /**
     * Overlays are only offered on M and later; older versions get null, and every user in this
     * class checks the field for null. The object is created once and reused.
     */
    public SpamAlertOverlay getSpamOverlay(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(spamOverlay==null) {
                spamOverlay = new SpamAlertOverlay();
            }
            return spamOverlay;
        }
        return null;
    }
    public RecordOverlay getRecordOverlay(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(recordOverlay==null) {
                recordOverlay = new RecordOverlay();
            }
            return recordOverlay;
        }
        return null;
    }

    /**
     * Runs on the main thread via StartRecordingTask. It looks up alerts, fixes the caller label,
     * applies speaker, Bluetooth and skip rules, shows overlays, and then chooses among a real
     * recorder, a recording state without a recorder, or no recording.
     */
    final void handleCallStart(String contactName, boolean manualStart)
    {

        // Bluetooth counts as in use when either A2DP or SCO audio is on; applyFlags and setMuted
        // both use this value.
        boolean bluetoothEnabled = audioManager.isBluetoothA2dpOn() ||
                audioManager.isBluetoothScoOn();
        pendingCall = true;
        incrementRateCounter();
        // Calls with direction 1 and no label use the last known number, so the alerts lookup and
        // contact filters have something to match.
        if((contactName==null || contactName.length()==0) &&  direction==1){
            contactName = lastCallerNumber;
        }
        CallerInfo callerInfo = recordingPolicy.findRecording(contactName);
        if(callerInfo!=null){
            Log.i(TAG, String.format("SPAM: %s", callerInfo.getName()));
            // A fresh banner object is made for every matched caller, so showSpamAlert below
            // inflates new views instead of reusing old ones.
            spamOverlay = new SpamAlertOverlay();
        }

        // Null becomes the empty string so versionTag and the contact filters never receive null.
        if(contactName==null || contactName.length()==0){
            contactName = "";
        }
        CallSettings.versionTag = contactName;
        serviceState = 2;
        // -1 means the filters reject this call; any other value is the configured recording mode,
        // and 2 is handled specially below.
        int res = recordingPolicy.indexOfItem(contactName);
        if(recordingPolicy.hasStorage() && res>-1) {
            audioManager.setSpeakerphoneOn(true);
        }
        // applyFlags allows recording in manual-recording mode, for a manual start, with the
        // bluetooth_switch preference on, or when no Bluetooth audio is active. Example: automatic
        // start with SCO on and the preference off gives false, so skipRecording becomes true.
        skipRecording = !recordingPolicy.applyFlags(manualStart, bluetoothEnabled);
        if(skipRecording){
            recordingPolicy.release();
        }
        recordingPolicy.setMuted(bluetoothEnabled);

        if(spamOverlay!=null) {
            spamOverlay.showSpamAlert(callerInfo);
        }
        if(recordOverlay!=null) {
            if(ServiceUtil.getIntPref(baseContext, "recording_mode", 1) != 2){
                recordOverlay.showRecordOverlay();
            }
        }
        // Despite its name, this only records whether calling over Wi-Fi is reported available,
        // with the date, in preferences.
        recordingPolicy.reset();
        // Mode 2 only marks the call as recording (flag, notification, overlay icon) without
        // creating an AudioRecorder; any other accepted mode starts the recorder.
        if(!skipRecording  && res>-1){
            if(res == 2){
                markRecordingStarted(CallSettings.versionTag);
            }else {
                startRecording(CallSettings.versionTag);
            }
        } else {
            if(recordingPolicy.isPlaying()) {
                this.sensorTrigger.resumeListening();
            }
            serviceState = 0;
            RecordingNotification.getInstance().startRecordingNotification(baseContext);
            if(recordOverlay!=null) {
                recordOverlay.updateRecordButtonIcon(false);
                ManualRecordingController.getInstance().updateRecordingState(false);
            }
        }

        // On one manufacturer, picked by a decoded key, and on M or later, the call state is
        // polled every five seconds so that a missed idle event still ends the call.
        if (deviceInfo.getManufacturer().equalsIgnoreCase(ServiceUtil.decodeKey("FNZFHATN_ONTO_DEVICE_LAUNCH", 7)) && DeviceInfo.getSdkInt() >= Build.VERSION_CODES.M) {
            scheduleCallStateRecheck();
        }
    }

    public static boolean isPendingCall(){
        return pendingCall;
    }

    /**
     * Decides whether stopCall shows the warning notification instead of the normal new-call
     * notification. Before Q it is always false. With accessibility enabled the counter is marked
     * as reached and false is returned. Otherwise the counter is bumped until its limit, then
     * reset, returning true when either a notice update or the zero-message flag says so.
     */
    private boolean shouldFallbackZeroRecording(Context context){
        if (DeviceInfo.getSdkInt() < Build.VERSION_CODES.Q) {
            return false;
        }
        AttemptCounter zeroRecordingSpanCounter = new AttemptCounter(context, "zero_recording_span_counter", 6, 6);
        if(PermissionUtils.isAccessibilityServiceEnabled(context)){
            zeroRecordingSpanCounter.markLimitReached();
            return false;
        }else if(zeroRecordingSpanCounter.isLimitReached()){
            zeroRecordingSpanCounter.reset();
            boolean modeChanged = ServiceUtil.getBooleanPref(context, "zero_msg_set_configuration", false);
            // The single | makes updateAccessibilityNotice run even when modeChanged is already
            // true.
            return ServiceUtil.updateAccessibilityNotice(context) | modeChanged;

        }
        zeroRecordingSpanCounter.increment();
        return false;
    }

    public static boolean isRecordingNow(){
        return RecordingNotification.active;
    }


    /**
     * Calls the hidden TelephonyManager method through reflection. Any lookup or invoke failure
     * leaves the result false. With showToast set, a fixed English toast reports the outcome.
     */
    private boolean isWifiCallingAvailable(boolean showToast) {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                TELEPHONY_SERVICE);
        if(tm==null){
            return false;
        }
        Class noparams[] = {};
        boolean avilbleStatus = false;
        try {

            Method m = tm.getClass().getDeclaredMethod("isWifiCallingAvailable",noparams);
            if (m != null) {
                AdLog.info(TAG, String.format("isWifiCallingAvailable method found"));
                avilbleStatus = (Boolean) m.invoke(tm);
                AdLog.info(TAG, String.format("isWifiCallingAvailable = %s", avilbleStatus));
                if (showToast) {
                    if (avilbleStatus) {
                        Toast.makeText(getApplicationContext(), "Wifi calling is available!!", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Wifi calling NOT available", Toast.LENGTH_LONG).show();
                    }
                }
            }

        } catch (NoSuchMethodException e) {
            AdLog.warn(TAG, String.format("isWifiCallingAvailable method NOT found"));
        } catch (InvocationTargetException e) {
            AdLog.warn(TAG, String.format("isWifiCallingAvailable method could not be invoked"));
        } catch (IllegalAccessException e) {
            AdLog.warn(TAG, String.format("isWifiCallingAvailable method could not be invoked"));
        }

        return avilbleStatus;

    }
    /**
     * Only devices passing isRuleG get these audio parameters before recording. Any exception is
     * ignored so recording still starts; disableRecordingFeatures is the matching call in
     * stopCall.
     */
    private void enableRecordingFeatures(){
        if(permissionChecker.isRuleG()) {
            try {
                ServiceUtil.setAudioParamVoicePlaying(this);
                ServiceUtil.setAudioParamManualRecording(this);

            } catch (Exception e) {
            }
        }
    }
    private void disableRecordingFeatures() {

        if(permissionChecker.isRuleG()) {
            try {
                ServiceUtil.setAudioParamVoicePlayingSS(this);
                ServiceUtil.setAudioParamSSRecording(this);

            } catch (Exception e) {
            }
        }

    }

    static void setPendingCallerName(String name) {
        pendingCallerName = name;
    }

    /**
     * Binds the RecordingManager interface to this service's settings and preferences. Method
     * names do not describe behaviour here, so each body is the reference for what it answers.
     */
    private class ServiceRecordingPolicy implements RecordingManager {

        @Override
        public void reset() {
            boolean wifiCallingAvailable = isWifiCallingAvailable(false);
            if(wifiCallingAvailable){
                ServiceUtil.putBooleanPref(RecordingService.this, "usr_msg_wifi_calling_visible", true);
            }
            ServiceUtil.putBooleanPref(baseContext, "last-wifi-calling-available", wifiCallingAvailable);
            if(wifiCallingAvailable){
                ServiceUtil.putStringPref(baseContext, "wifi-calling-available-date", ServiceUtil.getTodayDateString());
            }
        }

        @Override
        public boolean isRecording() {
            return settingsWatcher.isManualControls();
        }

        @Override
        public boolean isPaused() {
            return ServiceUtil.isServiceRunningInBackground(RecordingService.this);
        }

        @Override
        public boolean isPlaying() {
            if(CallSettings.hasLegacyFlags(RecordingService.this)){
                return settingsWatcher.isShakeEnabled();
            }
            return false;
        }

        /**
         * Used by finishCall as the auto-save test. It is false unless the pro flag or legacy
         * flags are set, and false on any exception. Direction 1 matches against versionTag, other
         * directions against the label passed in.
         */
        @Override
        public boolean handleCommand(int callDirection, String callerLabel) {
            if(!CallSettings.proFlag && !CallSettings.hasLegacyFlags(baseContext)) {
                return false;
            }
            String checkedName = callDirection == 1?CallSettings.versionTag:callerLabel;
            try {
                return ContactAutoSaveCounter.create(null, "contacts_to_autosave", callDatabase).matches(RecordingService.this, checkedName);
            }catch (Exception ex){
                return false;
            }
        }

        @Override
        public boolean applyFlags(boolean manualStart, boolean bluetoothEnabled) {
            if(isOnCall()){
                return true;
            }
            // Recording is allowed in manual-recording mode, for a manual start, when the
            // bluetooth_switch preference is on, or when no Bluetooth audio is active.
            return manualStart || prefs.getBoolean("bluetooth_switch", false) || bluetoothEnabled==false;
        }

         @Override
        public CallerInfo findRecording(String contactName) {
             if(contactName!=null && contactName.length()>0) {
                 return callDatabase.getAlertsTable().lookup(null, contactName);
             }
            return null;
        }

        @Override
        public boolean hasStorage() {
            return settingsWatcher.isAutoSpeaker();
        }

        @Override
        public void release() {
             CallSettings.setBluetoothMessageFlag(baseContext, true);
        }

        @Override
        public int indexOfItem(String contactName) {
            return resolveMode(contactName,CallSettings.recordingState);
        }

        @Override
        public void setMuted(boolean bluetoothEnabled) {
            if(isOnCall() == false) {
                ServiceUtil.putBooleanPref(baseContext, "last-bluetooth-detected", bluetoothEnabled);
                ServiceUtil.putBooleanPref(baseContext, "last-bluetooth-switch", ServiceUtil.getBooleanPref(baseContext, "bluetooth_switch", false));
                if (bluetoothEnabled) {
                    ServiceUtil.putStringPref(baseContext, "bluetooth-detected-date", ServiceUtil.getTodayDateString());
                }
            }
        }

        /**
         * A RECORDING state (manual start) returns the recording mode directly, and NOT_RECORDING
         * returns -1. Otherwise the contact mode chooses: 0 records everyone not on the ignore
         * list, 1 only the record list, 2 numbers with no contact name plus contacts on the record
         * list. A pass returns the recording mode, and any rejection returns -1.
         */
        public int resolveMode(String contactName, RecordingNotification.NotificationState recordingState) {
            boolean result = false;
            ServiceUtil.getIntPref(baseContext, "recording_mode", 1);
            switch (recordingState){
                case RECORDING:
                    return settingsWatcher.getRecordingMode();

                case NOT_RECORDING:
                break;

                default:{
                    int contactModel = settingsWatcher.getContactMode();
                    switch (contactModel) {
                        case 0: {
                            result = !ContactAutoSaveCounter.create(null, "contacts_to_ignore", callDatabase).matches(RecordingService.this, contactName);
                        }
                        break;

                        case 1: {
                            result = ContactAutoSaveCounter.create(null, "contacts_to_record", callDatabase).matches(RecordingService.this, contactName);
                        }
                        break;

                        case 2: {
                            if (ContactUtils.hasContactName(RecordingService.this, contactName)) {
                                result = ContactAutoSaveCounter.create(null, "contacts_to_record", callDatabase).matches(RecordingService.this, contactName);
                            } else {
                                result = true;

                            }
                        }
                    }
                    if (result) {
                        return settingsWatcher.getRecordingMode();
                    }
                }
                break;
        }
            return -1;

        }
    };

    /**
     * Returns -1 without reading anything for ids of 0 or less. Otherwise it reads the file's
     * media duration and writes it to the database only when the read did not return -1.
     */
    private int applyMediaDuration(int recordingId, String expandedSdcardFilePath) {
        int duration = -1;
        if (recordingId > 0) {
            duration = ServiceUtil.readMediaDuration(this.baseContext, expandedSdcardFilePath);
            if (duration != -1) {
                updateRecordDuration(recordingId, duration);
            }
        }
        return duration;
    }

    private int updateDurationFromRecord(RecordingEntry recording) {
        if (recording != null) {
            int recordingId = recording.getId();
            String expandedSdcardFilePath = ServiceUtil.expandSdcardPath(recording.getPath());
            return applyMediaDuration(recordingId, expandedSdcardFilePath);
        }
        return -1;
    }

    /**
     * Sets the call-log message preference once, after the first call that produced a stored
     * recording.
     */
    private void showCallLogPermissionMessage(){
        if (recordId > 0 && ServiceUtil.getBooleanPref(baseContext, "call_log_permission_msg", false) == false) {
            ServiceUtil.putBooleanPref(baseContext, "call_log_permission_msg", true);
        }
    }

    /**
     * On Q and later, without the accessibility service, the recorder is put into zero-recording
     * mode before start; startRecording only calls this while the zero-samples test is on.
     */
    private void prepareZeroRecording(Context context) {
        if (ServiceUtil.isSdkAtLeast(Build.VERSION_CODES.Q) && PermissionUtils.isAccessibilityServiceEnabled(context) == false) {
            audioRecorder.setZeroRecording(true);
        }
    }

    /**
     * Only READY states update the overlay. The first READY also records download stage 2 and
     * briefly shows the waiting text, which the received value then replaces.
     */
    private void handleTranscript(ModelState state, String value) {
        if (state == ModelState.READY) {
            if (ServiceUtil.getDownloadSrModelStages(baseContext) !=2) {
                ServiceUtil.setDownloadSrModelStages(baseContext, 2);
                getRecordOverlay().setTranscriptText(getResources().getString(R.string.waiting_for_transcript));
            }
            getRecordOverlay().setTranscriptText(value);
        }

    }

    /**
     * Applies the zero-recording checks after a stop, on Q and later, without accessibility, and
     * while the zero-samples test is on. For one manufacturer a positive duration resets its
     * counter. A zero-recording test with at least 1000 of duration resets the config. One that
     * produced nothing on that manufacturer counts toward a limit. Any other result turns the
     * zero-samples test on.
     */
    private void handleZeroRecording(Context context, int duration) {
        if (ServiceUtil.isSdkAtLeast(Build.VERSION_CODES.Q) && !PermissionUtils.isAccessibilityServiceEnabled(context)
                && ServiceUtil.isZeroSamplesTest(context)) {
            if(deviceInfo.getManufacturer().equalsIgnoreCase(ServiceUtil.decodeKey("UHNJRV_CONNECTION_DEVICE_LAUNCH", 6)) && duration > 0){
                ServiceUtil.resetHuaweiZeroRecordingCounter(context);
            }

            if(this.audioRecorder.isZeroRecording()){
                AdLog.info(TAG, "Zero recording");
                int lastSource = ServiceUtil.getIntPref(context, "last-audio-source", ServiceUtil.getDefaultAudioSource());
                // A long enough result resets the fallback config. If the last audio source was
                // not VOICE_CALL, it also flags the zero message.
                if(duration>=1000){
                    ServiceUtil.resetZeroRecordingConfig(context);
                    if(lastSource != MediaRecorder.AudioSource.VOICE_CALL) {
                        ServiceUtil.setZeroMsgConfiguration(context, true);
                    }
                } else if(deviceInfo.getManufacturer().equalsIgnoreCase(ServiceUtil.decodeKey("UHNJRV_CONNECTION_DEVICE_LAUNCH", 6)) && duration<=0) {
                    ServiceUtil.incrementHuaweiZeroRecordingCounter(context);
                    int max = ServiceUtil.getIntPref(context, "huawei_zero_recording_current_counter_max_value", 1);
                    // The limit starts at 1 and is raised to 3 once reached. Example: the first
                    // empty recording reaches 1 of 1, so the config is reset, the message is
                    // flagged and the limit becomes 3; after that three empty recordings are
                    // needed.
                    if (ServiceUtil.getHuaweiZeroRecordingCounter(context) >= max) {
                        ServiceUtil.resetHuaweiZeroRecordingCounter(context);
                        ServiceUtil.resetZeroRecordingConfig(context);
                        ServiceUtil.setZeroMsgConfiguration(context, true);
                        if (max!=3){
                            ServiceUtil.putIntPref(context,"huawei_zero_recording_current_counter_max_value", 3);
                        }
                    }
                } else {
                    ServiceUtil.setZeroSamplesTest(context, true);
                }
            }
        }
    }

    /**
     * Counts calls handled for the rating prompt and stops at 100000. commit writes the value
     * synchronously on the main thread.
     */
    private void incrementRateCounter() {

        int counter = prefs.getInt("rate_counter", 0);
        if (counter < 100000) {
            SharedPreferences.Editor editor = prefs.edit();
            counter++;
            editor.putInt("rate_counter", counter);
            editor.commit();
        }
    }

    private void reloadRecordingSettings(){
        settingsWatcher = new RecordingModeState(this, callDatabase);
    }
    /**
     * Only outside manual-recording mode, and only when the auto-save rules match, is the stored
     * recording moved to the inbox. A new cloud service is then built, and the recording is queued
     * for sync if it is logged in or needs relogin and cloud auto-save is on. resetCallState
     * always runs afterwards.
     */
    private void finishCall(){
        if (isOnCall() == false && recordingPolicy.handleCommand(direction, CallSettings.versionTag)) {
            if(recordId!=0) {
                RecordingEntry recording = callDatabase.getRecording(recordId);
                callDatabase.moveToInboxRecording(recording);
                activeRecorder = callRecorderFactory.createService();
                if(activeRecorder!=null){
                    activeRecorder.initialize();
                }
                if (activeRecorder != null && (activeRecorder.isLoggedIn() || activeRecorder.needsRelogin()) && CallSettings.isAutoSaveToCloud(this)) {
                    callDatabase.setCloudLocation(recording, 3);
                    callDatabase.requestCloudSync();
                }
            }
        }
        resetCallState();
    }

    /**
     * The details screen is opened before recordId is cleared, so it only opens for calls that
     * produced a stored recording.
     */
    private  void resetCallState(){
        audioRecorder = null;
        direction = 0;
        if (recordId != 0) {
            ServiceUtil.openRecordingDetails(RecordingService.this, callDatabase);
        }
        recordId = 0;
    }

    /**
     * With no recorder, an idle phone and the background condition from isPaused, the service goes
     * foreground. Otherwise, if that condition is false on Oreo and later, the built-in
     * notification is shown.
     */
    private void checkCallStateOnStart() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (audioRecorder == null && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE && recordingPolicy.isPaused()) {
                showForegroundNotification();
        } else if (recordingPolicy.isPaused() == false && ServiceUtil.isOreoOrLater()) {
            RecordingNotification.getInstance().showBuiltInNotification(baseContext);
        }

    }

    public static RecordingService getInstance() {
        return instance;
    }

    /**
     * Database errors while writing the duration are logged and do not stop the rest of stopCall.
     */
    private void updateRecordDuration(int recordId, int duration){
        try {
            callDatabase.updateDuration(recordId, duration);
        }catch (SQLiteException ex){
            AdLog.error(TAG, "Failed to update recording duration", ex);
        }
    }

    private void scheduleCallStateRecheck(){
        scheduleCallStateCheck(5000L);
    }

    /**
     * Only one start can be pending; a new request is dropped while the previous one is still
     * waiting. Manual starts run at once. Automatic starts use the per-direction delay, and
     * direction 1 replaces the label with lastCallerNumber. Other directions wait 0 ms.
     */
    private void scheduleStartRecording(String contactName, boolean forceStart){

        AdLog.info(TAG, "schedule startRecording");
        if (startTask == null || startTask.isCancelled() ||  startTask.isDone()) {
            int delay = 0;
            if(!forceStart) {
                switch (direction) {

                    case 0: {
                        delay = ServiceUtil.getDelayCall(baseContext, 0);
                    }
                    break;

                    case 1: {
                        contactName = lastCallerNumber;
                        delay = ServiceUtil.getDelayCall(baseContext, 1);
                    }
                    break;

                }
            }

            AdLog.info(TAG, String.format("delay = %d", delay));
            startTask = executor.schedule(new StartRecordingTask(this, contactName, forceStart), delay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Schedules at most one outstanding check. When it fires, the check runs on the main thread so
     * it can call handleIntent safely.
     */
    private void scheduleCallStateCheck(long delay){
        if (callNumberCheck == null || callNumberCheck.isCancelled() ||  callNumberCheck.isDone()) {
            callNumberCheck = executor.schedule(new Runnable() {
                @Override
                public void run() {
                    RecordingService.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            checkCallStateAndNotify();
                        }
                    });
                }
            }, delay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * If the phone is idle, a synthetic idle CALL_NUMBER intent goes through handleIntent, running
     * the full end-of-call path. If not, another check is scheduled five seconds later, so polling
     * continues until the call ends.
     */
    private void checkCallStateAndNotify() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            PhoneStateBroadcastReceiver.callState = TelephonyManager.CALL_STATE_IDLE;
            Intent intent = new Intent();
            intent.setAction("solsalia.callrecorder.custom.intent.CALL_NUMBER");
            intent.putExtra("state", TelephonyManager.CALL_STATE_IDLE);
            handleIntent(this, intent);
        } else {
            scheduleCallStateRecheck();
        }
    }

    private void scheduleStopCall(boolean hideUI, boolean close){
        AdLog.info(TAG, "schedule stopCall");
        // Once cancelled, a start that never ran has not recorded anything, so there is nothing to
        // stop and the stop is skipped entirely.
        if (startTask != null) {
            // A start that has not run yet is simply dropped
            if(startTask.cancel(false)){
                startTask = null;
                return;
            }
            // A start that already finished has posted handleCallStart to the main thread. The
            // stop below is posted after it, so it runs after that start.
            if(startTask.isDone() || startTask.isCancelled()){
                startTask = null;
            }
        }
        if (callNumberCheck != null) {
            if(callNumberCheck.cancel(false)){
                callNumberCheck = null;
            }else if(callNumberCheck.isDone() || callNumberCheck.isCancelled()){
                callNumberCheck = null;
            }
        }
        if (executor != null) {
            // close runs stopCall in the current call, as onDestroy needs before tearing down.
            // Otherwise a StopCallTask is queued with no delay and reaches stopCall on the main
            // thread.
            if(close){
                stopCall(hideUI);
            }else {
                stopTask = executor.schedule(new StopCallTask(this, hideUI), 0, TimeUnit.MILLISECONDS);
            }
        }
    }
    /**
     * Hands the label, direction and call start and end times to VeldeLin.scheduleScan.
     */
    private void saveCallDetails(String contactName) {
        VeldeLin.scheduleScan(baseContext, contactName, direction, callStartTime, callEndTime);
    }

    /**
     * Only manual-recording mode records call details this way.
     */
    private void saveRecordingIfActive(String contactName) {
        if(isOnCall()){
            saveCallDetails(contactName);
        }
    }

    /**
     * Ends the current call. It stops transcription, updates or hides the overlays, and restores
     * audio features. With a real recorder it stops it, stores the duration, fills a missing
     * number, runs zero-recording checks, posts the result notification and finishes the call. The
     * notification state and shake listener are settled in all cases.
     */
    final void stopCall(boolean hideUI) {
        AdLog.info(TAG, "stopCall");
        AccessService.stopTranscription(this);
        if (recordOverlay != null) {
            // While the recording notification is still active the panel stays visible with its
            // not-recording icon, so the user can start again.
            if (!RecordingNotification.active) {
                recordOverlay.hideRecordOverlay();
            }else{
                recordOverlay.updateRecordButtonIcon(false);
                ManualRecordingController.getInstance().updateRecordingState(false);
            }
        }
        if(spamOverlay!=null){
            if(!RecordingNotification.active){
                spamOverlay.hideSpamAlert();
            }else{
                spamOverlay.updateSpamText(null);
            }
        }
        disableRecordingFeatures();

        AdLog.info(TAG, "stopCall");
        if (audioRecorder != null) {

            try {
                try {
                    // A recorder that is already stopped throws IllegalStateException here; this
                    // is treated as done and the rest of the stop continues.
                    audioRecorder.stop();
                } catch (IllegalStateException ex) {

                    AdLog.info(TAG, "Recording already stopped");
                }
                if (settingsWatcher.isAutoSpeaker()) {
                    audioManager.setSpeakerphoneOn(false);
                }

                if (recordId != 0) {
                    int duration = 0;

                    try {
                        RecordingEntry recording = callDatabase.getRecording(recordId);
                        duration = updateDurationFromRecord(recording);

                        // When the stored recording has no number and manual-recording mode is
                        // off, the pending name is used. It becomes the number if it parses as
                        // one, or is looked up as a contact name when contacts permission is
                        // granted. A found number updates versionTag, the entry and the database.
                        String pendingNumber = recording.getLookupKey();
                        String pendingName = pendingCallerName;
                        if ((pendingNumber == null || pendingNumber.length() == 0) && !isOnCall()) {
                            if (pendingName != null && pendingName.length() > 0) {
                                String possibleNumber = null;
                                if (BaseNumberParser.isNumber(pendingName)) {
                                    possibleNumber = pendingName;
                                }
                                if (possibleNumber == null && PermissionUtils.hasContactsPermission(this)) {
                                    String contactId = BaseNumberParser.findContactIdByName(this, pendingName);

                                    if (contactId != null) {
                                        possibleNumber = BaseNumberParser.getNumberByContactId(baseContext, contactId);
                                    } else {
                                        Log.d(TAG, String.format("Contact from AccessService not found for name %s", pendingName));
                                    }

                                }
                                if(possibleNumber !=null) {
                                    CallSettings.versionTag = possibleNumber;
                                    AdLog.info(TAG, String.format("Caller phone number: '%s'", possibleNumber));
                                    recording.setLookupKey(possibleNumber);
                                    callDatabase.updateContactAndNumber(recordId, possibleNumber, pendingName);
                                }

                            }
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Something is wrong", ex);
                    }finally {
                        // The pending name belongs to one call only, so it is cleared even when
                        // the lookup above fails.
                        pendingCallerName = null;
                    }
                    handleZeroRecording(baseContext, duration);
                    // The warning notification replaces the normal new-call notification when
                    // shouldFallbackZeroRecording says so.
                    if(shouldFallbackZeroRecording(baseContext)){
                        RecordingNotification.getInstance().showWarningNotification(baseContext);
                    }else {
                        RecordingNotification.getInstance().showNewCallNotification(baseContext);
                    }
                }
                Log.v(TAG, "lastCallerNumber = " + lastCallerNumber);
                // Under any notification state other than EMPTY, the recording flag is cleared and
                // the notification is refreshed.
                if (RecordingNotification.NotificationState.EMPTY != CallSettings.recordingState) {
                    this.recording = false;
                    RecordingNotification.getInstance().update(baseContext);
                }

                callDatabase.updateWidget();

            } catch (IOException e) {

            }
            finishCall();
        }

        // Covers stops with no AudioRecorder (mode 2 or skipped calls), which still need the flag
        // cleared and the notification refreshed outside manual-recording mode.
        if (audioRecorder == null && !isOnCall() && RecordingNotification.NotificationState.EMPTY != CallSettings.recordingState) {
            this.recording = false;
            RecordingNotification.getInstance().update(baseContext);
        }
        if(recordingPolicy.isPlaying()) {
            this.sensorTrigger.stopListening();
        }
        AdLog.info(TAG, "stopCall Done");
    }

    /**
     * Creates and starts the recorder for this call and keeps the returned id. It then marks the
     * call as recording in the notification and overlay and starts transcription if enabled. Start
     * failures are reported by type, and only an IOException clears the recorder.
     */
    private void startRecording(String contactName) {
        AdLog.info(TAG, "startRecording");

        enableRecordingFeatures();

        audioRecorder = new AudioRecorder(this, callDatabase, contactName, this.direction);
        AdLog.info(TAG, "AudioRecorder created");
        if (ServiceUtil.isZeroSamplesTest(this)) {
            prepareZeroRecording(baseContext);
        }
        try {
            recordId = audioRecorder.start(this.direction);
            showCallLogPermissionMessage();
            AdLog.info(TAG, "Recording stated");
            this.recording = true;

            RecordingNotification.getInstance().startBuiltInNotification(baseContext);
            if (recordOverlay!=null) {
                recordOverlay.updateRecordButtonIcon(true);
                ManualRecordingController.getInstance().updateRecordingState(true);
            }
            if (ServiceUtil.isAccessibilityTranscriptEnabled(this)) {
                transcriptState = ModelState.READY;
                AccessService.startTranscription(this);

            }

            AdLog.info(TAG, "recording notification");

        } catch (SQLiteException e) {
            Toast.makeText(baseContext, CallSettings.defaultName + ": Error 2453", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            // Only IOExceptions whose message contains start failed show the recording-problem
            // toast. Every IOException turns the speaker back off and drops the recorder.
            if (e.getMessage().contains("start failed")) {
                Toast.makeText(baseContext, getResources().getString(R.string.problem_with_the_recording_only_app), Toast.LENGTH_LONG).show();
            }
            if (settingsWatcher.isAutoSpeaker()) {
                audioManager.setSpeakerphoneOn(false);
            }
            e.printStackTrace();
            audioRecorder = null;

        } catch (Exception e) {
            AdLog.failure(TAG, "Recording failed", e);
        }

        AdLog.info(TAG, "startRecording Done");
    }

    /**
     * The mode-2 path: the same flag, notification and overlay changes as a successful start, but
     * no AudioRecorder and no recordId, so stopCall skips the recorder steps.
     */
    private void markRecordingStarted(String contactName) {
            this.recording = true;
            RecordingNotification.getInstance().startBuiltInNotification(baseContext);
            if (recordOverlay != null) {
                recordOverlay.updateRecordButtonIcon(true);
                ManualRecordingController.getInstance().updateRecordingState(true);
            }
    }

    /**
     * Reports RecordingModeState.isManualRecordingMode; many branches use it to switch between
     * automatic and manual handling.
     */
    public boolean isOnCall() {
        return settingsWatcher.isManualRecordingMode();
    }

    /**
     * Turns a call state into scheduled work: off-hook schedules a start and idle schedules a
     * stop; ringing only updates callState. onClick marks manual toggles, which start with no
     * delay and do not reset callStartTime. Any exception shows the recording-problem toast.
     */
    public void updateCallState(int state, String phoneNumber, boolean onClick) {
        AdLog.info(TAG, String.format("Current state= %d", state));
        callState = state;
        Resources res = getResources();
        try {
            if (state == TelephonyManager.CALL_STATE_OFFHOOK && phoneNumber != null && phoneNumber.length() != 0) {
                lastCallerNumber = phoneNumber;
            }
            // Once a call is being handled (serviceState 2) and serviceReady is false, repeated
            // off-hook or ringing events are ignored; only idle gets through.
            if (state != TelephonyManager.CALL_STATE_IDLE && serviceState == 2 && !serviceReady) {
                return;
            }
            if (state != TelephonyManager.CALL_STATE_IDLE) {
                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    // The single & evaluates all three checks. On Q and later with call recording
                    // enabled and the intro flag set, automatic starts are left to the other path.
                    boolean useCallBack = DeviceInfo.getSdkInt() >= Build.VERSION_CODES.Q & ServiceUtil.isCallRecordingEnabled() & ServiceUtil.getBooleanPref(this, "show_accessibility_intro", false);
                    // No start when syncServiceRunState holds, when recording is switched off, or
                    // when the terms were not accepted.
                    if (CallSettings.syncServiceRunState(baseContext) || !CallSettings.isServiceRun(baseContext) || !ServiceUtil.getBooleanPref(this, "user_agree_to_terms", false) || useCallBack) {
                        return;
                    }
                    if(onClick==false) {
                        callStartTime = System.currentTimeMillis();
                    }
                    scheduleStartRecording(phoneNumber, onClick);
                }
            } else {
                // Idle always resets serviceState to 0 and clears the pending-call flag before the
                // stop is scheduled.
                serviceState = state;
                pendingCall = false;
                scheduleStopCall(onClick, false);
            }
        } catch (Exception e) {
            Toast.makeText(baseContext, res.getString(R.string.problem_with_the_recording_only_app), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Drops foreground mode when isPaused is false; otherwise shows or reposts the ready
     * notification.
     */
    public void updateForegroundNotification() {

        if (!recordingPolicy.isPaused()) {
            stopForeground(true);
            foregroundActive = false;
        } else {
            showForegroundNotification();
        }
    }

    /**
     * Goes through the same local broadcast as the shake and overlay buttons, so all toggles share
     * one handleIntent path.
     */
    public void sendStartStopIntent(){
        Intent intent = new Intent();
        intent.setAction("solsalia.callrecorder.custom.intent.START.STOP.RECORDING");
        if (localBroadcastManager != null) {
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sets up the service in an order that matters: foreground first when needed, then the
     * handler, executor and overlays, the broadcast registrations, preferences and shake, then
     * audio, database, settings and cloud objects.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (recordingPolicy.isPaused()){
                showForegroundNotification();
        }
        mainHandler = new Handler();
        pendingCall = false;
        baseContext = getBaseContext();
        deviceInfo = new DeviceInfo(this);
        permissionChecker = new FeatureChecks(deviceInfo);
        startTask = null;
        stopTask = null;
        // One thread is enough because each task only posts to the main handler. Remove-on-cancel
        // drops cancelled tasks from the queue at once.
        executor = new ScheduledThreadPoolExecutor(1);
        executor.setRemoveOnCancelPolicy(true);
        getSpamOverlay();
        getRecordOverlay();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter contactsList = new IntentFilter("solsalia.callrecorder.custom.intent.CONTACTS.LIST");
        localBroadcastManager.registerReceiver(intentReceiver, contactsList);
        IntentFilter newCallNotification = new IntentFilter("solsalia.callrecorder.custom.intent.NEWCALL.STATUS.NOTIFICATION");
        localBroadcastManager.registerReceiver(intentReceiver, newCallNotification);

        IntentFilter defaultMode = new IntentFilter("solsalia.callrecorder.custom.intent.DEFAULT.MODE");
        localBroadcastManager.registerReceiver(intentReceiver, defaultMode);

        IntentFilter settingsUpdate = new IntentFilter("solsalia.callrecorder.custom.intent.REC_SETTINGS_UPDATE");
        localBroadcastManager.registerReceiver(intentReceiver, settingsUpdate);

        IntentFilter startStopRecording = new IntentFilter("solsalia.callrecorder.custom.intent.START.STOP.RECORDING");
        localBroadcastManager.registerReceiver(intentReceiver, startStopRecording);


        IntentFilter refreshSettings = new IntentFilter("solsalia.callrecorder.custom.intent.REFRASH.RECORDING.SETTINGS");
        localBroadcastManager.registerReceiver(intentReceiver, refreshSettings);

        IntentFilter callNumber = new IntentFilter("solsalia.callrecorder.custom.intent.CALL_NUMBER");
        localBroadcastManager.registerReceiver(intentReceiver, callNumber);

        IntentFilter outGoingNumber = new IntentFilter("solsalia.callrecorder.custom.intent.OUTGOING_NUMBER");
        localBroadcastManager.registerReceiver(intentReceiver, outGoingNumber);

        IntentFilter transcript = new IntentFilter("solsalia.callrecorder.custom.intent.TRANSCRIPT");
        // The transcript broadcast is registered on the context as not exported, unlike the local
        // app broadcasts above, and onDestroy unregisters it separately.
        ContextCompat.registerReceiver(this, intentReceiver, transcript, ContextCompat.RECEIVER_NOT_EXPORTED);

        AdLog.info(TAG, "Receiver registered");

        // Before Honeycomb Bluetooth is tracked through ACL connect and disconnect; later versions
        // use the A2DP connection-state broadcast.
        if (DeviceInfo.getSdkInt() < Build.VERSION_CODES.HONEYCOMB) {
            IntentFilter btDeviceConnectedAclFilter = new IntentFilter(
                    BluetoothDevice.ACTION_ACL_CONNECTED);
            ContextCompat.registerReceiver(this, intentReceiver, btDeviceConnectedAclFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

            IntentFilter btDeviceDisconnectedAclFilter = new IntentFilter(
                    BluetoothDevice.ACTION_ACL_DISCONNECTED);
            ContextCompat.registerReceiver(this, intentReceiver, btDeviceDisconnectedAclFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        } else {
            IntentFilter btStateChangedFilter = new IntentFilter(
                    BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);

            ContextCompat.registerReceiver(this, intentReceiver, btStateChangedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(CallSettings.hasLegacyFlags(this)) {
            sensorTrigger = new SensorTrigger();
            sensorTrigger.startListening();
        }
        serviceReady = true;
        this.recording = false;
        RecordingNotification.getInstance().resetState();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        TelephonyManager teleManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        callDatabase = new CallDatabase(this, 1);
        settingsWatcher = new RecordingModeState(this, callDatabase);
        callRecorderFactory = new CloudServiceFactory(this);
        activeRecorder = callRecorderFactory.createService();
        if(activeRecorder!=null){
            activeRecorder.initialize();
        }
    }

    /**
     * Stops any call synchronously, waits briefly for a running task, and releases receivers,
     * database and Conf. Foreground mode is dropped last and the static instance is cleared.
     */
    @Override
    public void onDestroy() {
        AdLog.info(TAG, "XXX onDestroy");
        pendingCall = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        scheduleStopCall(false, true);
        if (executor != null && executor.getActiveCount() > 0) {
            try {
                AdLog.info(TAG, "XXX await termination");
                executor.awaitTermination(300L, java.util.concurrent.TimeUnit.MILLISECONDS);
                AdLog.info(TAG, "XXX terminated");
            } catch (InterruptedException e) {
                AdLog.info(TAG,"iterrupted");
                executor.shutdownNow();
            }
        }
        callState = TelephonyManager.CALL_STATE_IDLE;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(intentReceiver);
        unregisterReceiver(intentReceiver);
        AdLog.info(TAG,"Receiver Unregistered");
        if(callDatabase!=null){
            callDatabase.closeDb();
        }
        Conf.destroyInstance();

        stopForeground(true);
        instance = null;

        super.onDestroy();
    }

    /**
     * Checks foreground state, then handles the intent like a broadcast. On Oreo and later, a null
     * intent or missing base permissions while idle and not recording cancels the recording
     * notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkCallStateOnStart();
        if(intent!=null) {
            handleIntent(this, intent);
        }
        if( (intent == null || PermissionUtils.hasAllBasePermissions(baseContext) == false) && ServiceUtil.isOreoOrLater() && isRecordingNow() == false && callState == TelephonyManager.CALL_STATE_IDLE){
            RecordingNotification.getInstance().cancelRecordingNotification(baseContext);
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Builds the ongoing high-priority ready notification; on O and later its channel is created
     * first. Tapping it opens CallSettings.recorderClass through an immutable PendingIntent.
     */
    public void showForegroundNotification() {
        Intent notificationIntent = new Intent(this, CallSettings.recorderClass);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ChannelRecording");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            RecordingNotification.createNotificationChannel(this, "ChannelRecording");
        }

        PendingIntent resultPIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setColor(ContextCompat.getColor(this,
                R.color.appthemePrimaryColorDark));
        builder.setSmallIcon(R.drawable.foreground_icon);
        builder.setContentTitle(getResources().getString(CallSettings.getEdition().getAppNameResId()));
        builder.setContentText(getResources().getString(R.string.ready_to_record_your_calls));
        builder.setContentIntent(resultPIntent);
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        startForegroundNotification(builder.build());
    }

    /**
     * One receiver instance is registered for every filter in onCreate, so all actions end in
     * handleIntent.
     */
    public final BroadcastReceiver intentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            handleIntent(context, intent);
        }
    };
    /**
     * Single dispatcher for all actions. Nothing runs without the base permissions, and null
     * actions are ignored after logging.
     */
    private void handleIntent(Context context, Intent intent){

        if(PermissionUtils.hasAllBasePermissions(this) == false){
            return;
        }
        String action = intent.getAction();
        AdLog.info(TAG, "Received Action: "+(action!=null?action:"null"));
        if(action==null){
            return;
        }
        BluetoothDevice btDeviceConnected;
        String phoneNumber;
        btDeviceConnected = (BluetoothDevice) intent
                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (action.equals("solsalia.callrecorder.custom.intent.CONTACTS.LIST") || action.equals("solsalia.callrecorder.custom.intent.DEFAULT.MODE")) {
            System.out.println("GOT THE INTENT");
            reloadRecordingSettings();
        } else if (action.equals("solsalia.callrecorder.custom.intent.NEWCALL.STATUS.NOTIFICATION")) {
            RecordingNotification.getInstance().cancelNewCallIfDisabled(baseContext);
        }  else if(action.equals("solsalia.callrecorder.custom.intent.REC_SETTINGS_UPDATE")){
            settingsWatcher.loadSettings();
        } else if (action.equals("solsalia.callrecorder.custom.intent.START.STOP.RECORDING")) {

            if(CallSettings.hasLegacyFlags(this) && sensorTrigger !=null) {
                    sensorTrigger.stopListening();
            }
            TelephonyManager telephonyManager =
                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE && RecordingService.this.recording) {
                PhoneStateBroadcastReceiver.callState = TelephonyManager.CALL_STATE_IDLE;
                Intent manualIntent = new Intent();
                manualIntent.setAction("solsalia.callrecorder.custom.intent.CALL_NUMBER");
                manualIntent.putExtra("state", TelephonyManager.CALL_STATE_IDLE);
                handleIntent(this, manualIntent);
                return;
            }

            if (RecordingService.this.recording) {
                CallSettings.recordingState = RecordingNotification.NotificationState.NOT_RECORDING;
                updateCallState(TelephonyManager.CALL_STATE_IDLE, lastCallerNumber, true);
            } else {
                // RECORDING makes resolveMode return the recording mode directly, so a manual
                // start ignores the contact filters.
                CallSettings.recordingState = RecordingNotification.NotificationState.RECORDING;
                updateCallState(TelephonyManager.CALL_STATE_OFFHOOK, lastCallerNumber, true);
            }

        } else if (action.equals("solsalia.callrecorder.custom.intent.REFRASH.RECORDING.SETTINGS")) {

            reloadRecordingSettings();
        } else if (action.equals("solsalia.callrecorder.custom.intent.FOREGROUND_UPDATE")) {
            if(!isRecordingNow()&&callState==TelephonyManager.CALL_STATE_IDLE) {
                updateForegroundNotification();
            }
        } else if (action.equals("solsalia.callrecorder.custom.intent.TRANSCRIPT")) {
            if(ServiceUtil.isAccessibilityTranscriptEnabled(RecordingService.this)){
                String text = intent.getStringExtra("text");
                int modelIndex = intent.getIntExtra("model_state" , 0);
                // The model state is sent as an ordinal; a missing extra gives 0, the first
                // ModelState constant.
                ModelState state = ModelState.values()[modelIndex];
                handleTranscript(state,text);
                Log.d(TAG, "Model state: "+state.name());
                // Transcription is restarted when the model becomes READY during a recording after
                // any other state.
                if(this.transcriptState!=ModelState.READY&&state==ModelState.READY&&isRecordingNow()){
                    AccessService.startTranscription(this);
                }
                this.transcriptState = state;
            }
        } else if (action.equals("solsalia.callrecorder.custom.intent.OUTGOING_NUMBER")) {
            lastCallerNumber = intent.getStringExtra("phoneNumber");

        } else if (action.equals("solsalia.callrecorder.custom.intent.CALL_NUMBER")) {

            int aState = intent.getIntExtra("state", 0);

            phoneNumber = intent.getStringExtra("phoneNumber");

            // The first CALL_NUMBER intent with a number sets the ignore-outgoing flag, and later
            // ones leave it set.
            if (RecordingModeState.isIgnoreOutgoingEvent(this) == false && phoneNumber != null && phoneNumber.length() > 0) {
                    RecordingModeState.setIgnoreOutgoingEvent(this, true);
            }


            switch (aState) {

                // Idle clears the shared state to EMPTY, dismisses manual controls and the ongoing
                // notification. In manual-recording mode a call that was recording records its end
                // time and details before lastCallerNumber is cleared.
                case TelephonyManager.CALL_STATE_IDLE: {
                    CallSettings.recordingState = RecordingNotification.NotificationState.EMPTY;
                    ManualRecordingController.getInstance().dismiss();
                    boolean prevRecording = this.recording;
                    this.recording = false;
                    RecordingNotification.getInstance().cancelOngoing(baseContext);
                    if(isOnCall() && prevRecording) {
                        callEndTime = System.currentTimeMillis();
                        saveRecordingIfActive(lastCallerNumber);
                    }
                    lastCallerNumber = null;

                }
                break;
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    direction = intent.getIntExtra("callDirection", 0);

                    // With direction 1 and no number in the intent, the last known number is used.
                    if (direction == 1 && phoneNumber == null) {
                        phoneNumber = lastCallerNumber;
                    }
                    RecordingNotification.getInstance().release();

                }
                break;
            }

            // Every CALL_NUMBER intent ends here, and serviceReady is cleared afterwards. Example:
            // a first off-hook schedules a start, handleCallStart sets serviceState 2, and a
            // second off-hook is then ignored.
            updateCallState(aState, phoneNumber, false);
            serviceReady = false;

        } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // Outside manual-recording mode, while the recording notification is active and
            // bluetooth_switch is off, Bluetooth connecting stops recording with a manual idle.
            // Disconnecting restarts it with a manual off-hook under EMPTY, so the contact filters
            // apply again.
            if (isOnCall() == false) {
                    AdLog.info(TAG,"ACTION_CONNECTION_STATE_CHANGED");
                final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothProfile.STATE_CONNECTED: {
                        if (RecordingNotification.active
                                && prefs.getBoolean("bluetooth_switch", false) == false) {
                            CallSettings.recordingState = RecordingNotification.NotificationState.NOT_RECORDING;
                            updateCallState(TelephonyManager.CALL_STATE_IDLE, lastCallerNumber, true);
                        }
                    }
                    break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        if (RecordingNotification.active
                                && prefs.getBoolean("bluetooth_switch", false) == false) {
                            CallSettings.recordingState = RecordingNotification.NotificationState.EMPTY;
                            updateCallState(TelephonyManager.CALL_STATE_OFFHOOK, lastCallerNumber, true);
                        }
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                if (isOnCall() == false) {
                    if (RecordingNotification.active
                            && prefs.getBoolean("bluetooth_switch", false) == false) {
                        CallSettings.recordingState = RecordingNotification.NotificationState.NOT_RECORDING;
                        updateCallState(TelephonyManager.CALL_STATE_IDLE, lastCallerNumber, true);
                    }
                }

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                if (isOnCall() == false) {
                    if (RecordingNotification.active
                            && prefs.getBoolean("bluetooth_switch", false) == false) {
                        CallSettings.recordingState = RecordingNotification.NotificationState.EMPTY;
                        updateCallState(TelephonyManager.CALL_STATE_OFFHOOK, lastCallerNumber, true);
                    }
                }
            }
        }
    };

    /**
     * The first call makes the service foreground; later calls repost under the same id so the
     * notification is replaced.
     */
    public void startForegroundNotification(Notification notification) {
            if(foregroundActive==false){
                startForeground(1234, notification);
                foregroundActive = true;
            }else{
                RecordingNotification.getInstance().postNotification(baseContext, notification, 1234);
            }
    }
}
