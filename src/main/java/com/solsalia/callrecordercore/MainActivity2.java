/*
 * Runs the main screen: a ViewPager of recording-list pages plus a final options page, kept in
 * step with a bottom navigation bar, a header strip that shows one message at a time, and a
 * voice-recorder toolbar driven by a bound MediaService. onCreate may first send the user to an
 * intro screen. It then builds the pager from the TabConfig, loads header messages and starts
 * background work. onResume rebinds the recorder service, registers the transcript receiver and
 * rebuilds the header, and onPause undoes the binding and registration. Header messages sit in
 * three priority queues: the regular queue rebuilt by loadMessages, and two side queues read
 * through peekMessage.
 */
package com.solsalia.callrecordercore;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.solsalia.audioservice.MediaService;
import com.solsalia.audioservice.MediaServiceConnection;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.cloud.SyncService;
import com.solsalia.callrecordercore.introscreen.IntroductionActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.veldelin.VeldeLin;
import app.cloud.CloudUtils;
import app.device.rules.DeviceInfo;
import messages.DownloadModelMessage;
import messages.FeedbackMessage;
import messages.HeaderMessage;
import messages.MessageManager;
import messages.NotificationPermissionMessage;
import messages.RateMessage;
import playback.PlaybackInfo;
import recorder.ContactLookup;
import recorder.PlaybackListener;
import recorder.RecorderControls;
import app.calls.support.AbstractRecordingActivity;
import app.calls.support.AdLog;
import app.calls.support.MainOptionsFragment;
import app.calls.support.ManualRecordingController;
import app.calls.support.PermissionUtils;
import app.calls.support.PreferenceEventListener;
import app.calls.support.RecordListFragment;
import support.StartupTask;
import app.calls.support.WelcomeHeaderPrefs;
import transcript.ModelState;
import widget.DefaultTabConfig;
import widget.TabArguments;
import widget.TabConfig;
import widget.UnlicensedTabConfig;
import widget.VoiceRecorderTabConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;

public abstract class MainActivity2 extends AbstractRecordingActivity implements
        PlaybackListener, ContactLookup {
    private static final String TAG = "MainActivity";
    /**
     * Set in onCreate to the most recently created instance, so finishMainActivity can close the
     * screen from static code.
     */
    private static MainActivity2 instance;
    /**
     * Built in onCreate from the session's login state at that moment; onStart calls it, which
     * works because onCreate always runs first.
     */
    protected MessageManager messageManager;
    /**
     * Guards showCallRecordingDisabledDialog so a second alert is not stacked on an open one;
     * either button clears it again.
     */
    private boolean dialogShowing = false;
    private TextView titleLabel;
    protected BottomNavigationView bottomNavigation;
    /**
     * Last state passed to applyRecorderState (0, 1 or 2). It is compared with the new state
     * before being overwritten, so a change from 1 or 2 to 0 can open the new-recording dialog.
     */
    private int recordingState = 0;
    /**
     * One-shot flag set by the saved-search widget action and consumed by supportsAction(1).
     */
    private boolean searchFromWidget = false;
    /**
     * Cleared only when the pre-Lollipop fallback layout has to be used.
     */
    private boolean useDrawer = true;
    /**
     * Filled lazily by getTabConfig. selectTab and applyRecorderState read the field directly,
     * which works because onCreate calls getTabConfig before either can run.
     */
    private TabConfig tabConfig;
    private int currentPage = 0;
    private Toolbar voiceToolbar;
    private ImageButton pauseButton;
    private TextView timeText;
    private ImageButton recordButton;
    /**
     * Regular header queue, cleared and refilled by resetMessages. Dismiss handlers poll it, and
     * this removes the shown message because updateMessageView only ever shows this queue's head.
     */
    protected PriorityQueue messageQueue;
    protected ViewGroup messageContainer;
    /**
     * Side queue 0, built once by getDefaultMessageQueue.
     */
    private PriorityQueue defaultMessageQueue;
    /**
     * Side queue 1, created empty on first use by getVoiceMessageQueue and reachable through
     * getMessageQueue(1).
     */
    private PriorityQueue voiceMessageQueue;
    /**
     * Set when the transcript model is reported as not downloaded; loadMessages then adds the
     * download-model message while the transcript preference allows it.
     */
    private boolean transcriptPending = false;
    /**
     * Set once the user starts the model download from the header, so later NOT_DOWNLOADED
     * broadcasts do not raise the message again.
     */
    private boolean accessibilityRequested = false;
    /**
     * Tracks registration so onPause unregisters only a registered receiver; unregistering one
     * that was never registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    private ViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    /**
     * Copy of the show_only_in_voice_tab preference, read in onCreate and compared again in
     * onResume.
     */
    private boolean showOnlyInVoiceTab;
    /**
     * Together with policyUpdated, this limits ensureInitialPermissions in onResume to the first
     * resume after terms are agreed, plus one more run once cloud sync becomes active.
     */
    private boolean policyChecked = false;
    private boolean policyUpdated = false;
    /**
     * Reacts only to the TRANSCRIPT action. The model_state extra indexes ModelState.values(),
     * with -1 meaning absent, and only NOT_DOWNLOADED changes anything.
     */
    private BroadcastReceiver transcriptReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && action.equals("solsalia.callrecorder.custom" +
                        ".intent.TRANSCRIPT")) {
                    int stateCode = intent.getIntExtra("model_state", -1);
                    if (stateCode < 0) return;
                    ModelState modelState = ModelState.values()[stateCode];
                    switch (modelState) {
                        case NOT_DOWNLOADED:
                            // Skipped when a download was already requested from the header
                            // message.
                            if (accessibilityRequested == false) {
                                transcriptPending = true;
                                // Rebuilding the header lets loadMessages add the download-model
                                // message now that transcriptPending is set.
                                resetMessages();
                            }
                            break;
                        default:
                            // Ignore
                            break;
                    }
                }
            }
        }
    };
    /**
     * Created in each onResume when runtime permissions are supported and left null otherwise;
     * onPause unbinds it.
     */
    private MediaServiceConnection recorderConnection = null;

    /**
     * Action of the notification-permission message. Rebuilding the header rechecks every
     * condition, so the message stays only while its condition still holds.
     */
    private void onDismissClick(View view) {
        resetMessages();
    }

    /**
     * Only pauses an active recording. Before the service has connected, getService is null and
     * the tap is ignored.
     */
    private void onPauseRecordingClick(View view) {

        if (recorderConnection.getService() == null)
            return;

        if (recorderConnection.getControls().isRecording())
            recorderConnection.getControls().pause();

    }

    /**
     * Toggles recording. A running recording is stopped and the pager jumps to the voice tab;
     * otherwise a new recording starts, with a RecordingInfoProvider supplying its file name and
     * folder.
     */
    private void onRecordClick(TabConfig tabConfig, View view) {

        if (recorderConnection.getService() == null)
            return;

        if (recorderConnection.getControls().isRecording()) {
            recorderConnection.getControls().stop();
            viewPager.setCurrentItem(tabConfig.getVoiceTab());
        } else {
            RecordingInfoProvider infoProvider = new RecordingInfoProvider(this);
            recorderConnection.getControls().start(infoProvider);
        }

    }

    /**
     * The service reports whole seconds and formatDuration takes milliseconds, so 75 seconds
     * becomes 75000.
     */
    private void updateRecordingTime(long time) {
        timeText.setText(ServiceUtil.formatDuration(time * 1000));
    }

    private void refreshOnResume() {
        resetMessages();
    }

    private void setRecordingState(int state) {
        applyRecorderState(state);
    }

    private void onPlayClick(RecordingEntry rec, View view) {
        ServiceUtil.openRecording(this, rec);
    }

    private void refreshVoiceList() {
        refreshRecordings();
    }

    /**
     * Passes the single entry to CallSettings.deleteRecordings. The list refresh is then posted to
     * the UI thread, because this runs on the app executor.
     */
    private void saveNewRecording(RecordingEntry rec, CallDatabase db) {
        List<RecordingEntry> temp = new LinkedList();
        temp.add(rec);
        CallSettings.deleteRecordings(temp, db, true, true);
        runOnUiThread(() -> refreshVoiceList());
    }

    private void refreshVoiceListAfterRename() {
        refreshRecordings();
    }

    /**
     * Runs on the app executor; the list refresh is posted back to the UI thread.
     */
    private void renameRecording(CallDatabase db, RecordingEntry rec,
                                 String newFileName) {
        CallSettings.renameRecording(this, db, rec.getId(), newFileName);
        runOnUiThread(() -> refreshVoiceListAfterRename());
    }

    /**
     * OK handler. When the message layout is showing, the recording is deleted. Otherwise a
     * non-empty name typed in nameText is stored on the entry and renamed in the background. The
     * dialog closes in every case, so an empty name leaves the recording unchanged.
     */
    private void onSaveRecordingClick(ConstraintLayout constraintLayoutOfPermissions,
                                      RecordingEntry rec, CallDatabase db,
                                      BottomSheetDialog dialog,
                                      View view) {

        if (constraintLayoutOfPermissions.getVisibility() == View.VISIBLE)
            ServiceUtil.runOnAppExecutor(this, () -> saveNewRecording(rec, db));
        else {
            EditText editText = dialog.findViewById(R.id.nameText);
            String newFileName = editText.getText().toString();
            if (newFileName != null && newFileName.length() > 0) {
                rec.setExtraInfo(newFileName);
                ServiceUtil.runOnAppExecutor(this, () -> renameRecording(db, rec, newFileName));
            }
        }

        dialog.dismiss();
    }

    /**
     * Back step for the two-layout dialog. If the first layout is visible, it is swapped for the
     * second; otherwise the dialog closes.
     */
    private static void onCancelRecordingClick(ConstraintLayout constraintLayout,
                                               ConstraintLayout constraintLayoutOfPermissions,
                                               BottomSheetDialog dialog, View view) {
        if (constraintLayout.getVisibility() == View.VISIBLE) {
            constraintLayout.setVisibility(View.GONE);
            constraintLayoutOfPermissions.setVisibility(View.VISIBLE);
        } else
            dialog.dismiss();
    }

    /**
     * Replaces the main content with the message layout, which the OK handler then treats as a
     * delete confirmation.
     */
    private static void onDeleteRecordingClick(ConstraintLayout constraintLayout,
                                               ConstraintLayout constraintLayoutOfPermissions,
                                               View view) {
        constraintLayout.setVisibility(View.GONE);
        constraintLayoutOfPermissions.setVisibility(View.VISIBLE);

    }

    /**
     * Only below Lollipop is an inflation failure caught, including NoClassDefFoundError. Newer
     * devices inflate activity_main with no fallback.
     */
    private void inflateMainLayout() {
        int apiVersion = DeviceInfo.getSdkInt();
        if (apiVersion < Build.VERSION_CODES.LOLLIPOP) {
            // On old devices fall back to a layout without the navigation
            // drawer if inflating the main layout fails
            try {
                setContentView(R.layout.activity_main);
            } catch (Exception | NoClassDefFoundError ex) {
                useDrawer = false;
                AdLog.e(TAG, "failed to inflate layout loading layout " +
                        "without drawer", ex);
                setContentView(R.layout.activity_main_fallback);
            }
        } else {
            setContentView(R.layout.activity_main);
        }
    }

    /**
     * Checks in order. If terms are not agreed, intro 0 opens. Otherwise a pending partial intro
     * opens intro 1, with its flag cleared first so it appears once. Otherwise the accessibility
     * intro opens intro 2 only on Q or later, with call recording enabled and the accessibility
     * service off; in any other case its flag is just dropped.
     */
    private void checkIntroScreens() {
        if (ServiceUtil.getBooleanPref(this, "user_agree_to_terms", false) == false)
            openIntro(0);
        else {
            if (ServiceUtil.getBooleanPref(this, "show_partial_intro", false)) {
                ServiceUtil.putBooleanPref(this, "show_partial_intro", false);
                openIntro(1);
            } else if (ServiceUtil.getBooleanPref(this, "show_accessibility_intro", false)) {
                if (ServiceUtil.isSdkAtLeast(Build.VERSION_CODES.Q) &&
                        ServiceUtil.isCallRecordingEnabled() &&
                        !PermissionUtils.isAccessibilityServiceEnabled(this))
                    openIntro(2);
                else
                    ServiceUtil.putBooleanPref(this, "show_accessibility_intro", false);
            }
        }
    }

    /**
     * Start intro activity and finish current activity
     */
    private boolean openIntro(int introType) {
        // The launch is posted to the UI thread, while finish() below only marks this activity to
        // end, so the calling onCreate still runs to completion.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivity2.this, IntroductionActivity
                        .class);
                intent.putExtra("intro_set_type",
                        introType);
                ServiceUtil.startActivitySafely(MainActivity2.this, intent, "MainActivity");
            }
        });
        finish();
        return true;
    }

    /**
     * Built for the entry returned by getLatestSavedMode3. The database is opened writable here
     * and closed in the finally block once the dialog is set up.
     */
    private void showNewVoiceRecordingDialog() {
        CallDatabase db = CallDatabase.getInstance(this);
        try {
            db.openWritable();

            RecordingEntry rec = db.getLatestSavedMode3();

            BottomSheetDialog dialog = new BottomSheetDialog(this);

            dialog.setContentView(R.layout.new_voice_recording);
            ConstraintLayout constraintLayout = dialog.findViewById(R.id.constraintLayout);
            ConstraintLayout constraintLayoutOfPermissions = dialog.findViewById(R.id.messageLayout);

            Button playButton = dialog.findViewById(R.id.playButton);
            playButton.setOnClickListener(view -> onPlayClick(rec, view));

            Button okButton = dialog.findViewById(R.id.okButton);
            okButton.setOnClickListener(view ->
                    onSaveRecordingClick(constraintLayoutOfPermissions, rec, db, dialog, view));

            Button cancelButton = dialog.findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(view -> onCancelRecordingClick(constraintLayoutOfPermissions, constraintLayout, dialog, view));

            Button deleteButton = dialog.findViewById(R.id.deleteButton);
            deleteButton.setOnClickListener(view -> onDeleteRecordingClick(constraintLayout, constraintLayoutOfPermissions, view));

            dialog.show();
            // Focuses the name field so a new name can be typed straight away.
            EditText text = (EditText) dialog.findViewById(R.id.nameText);
            text.requestFocus();

        } finally {
            db.closeDb();
        }
    }

    /**
     * Shown at most once, because the flag is cleared before the dialog appears. The dialog cannot
     * be cancelled, so only OK closes it.
     */
    private void showPolicyChangesDialog() {
        boolean shouldShow = ServiceUtil.getBooleanPref(this,
                "show_app_folder_intro", false);
        if (shouldShow) {
            ServiceUtil.putBooleanPref(this, "show_app_folder_intro",
                    false);
            DialogFragment dlg = new MainActivity2.PolicyChangesDialog();
            dlg.setCancelable(false);
            dlg.show(getSupportFragmentManager(), "Policy Changes Dialog");
        }
    }

    /**
     * Adds a closable header to the default queue when the header's preference says it is visible.
     * Closing it hides the header for good and drops it from the queue. Returns whether the header
     * is visible, even when createMessage returned null and nothing was added.
     */
    private boolean addRecordingMessage(MessageManager messageManager,
                                        int headerId, int priority) {
        boolean visible = WelcomeHeaderPrefs.isWelcomeHeaderShown(this,
                headerId);
        if (visible) {
            HeaderMessage message = messageManager.createMessage(priority);
            if (message != null) {
                message.setOnCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WelcomeHeaderPrefs.setWelcomeHeaderShown(MainActivity2.this,
                                headerId, false);
                        defaultMessageQueue.remove(message);
                        updateMessageView();
                        refreshRecordings();
                    }
                });
                defaultMessageQueue.add(message);
            }

            return true;
        }
        return false;
    }

    /**
     * Loops the pause_blink animation on the time text while recording is paused; stopPauseBlink
     * clears it.
     */
    private void startPauseBlink() {
        Animation myFadeInAnimation = AnimationUtils.loadAnimation
                (this, R.anim.pause_blink);
        timeText.startAnimation(myFadeInAnimation);
    }

    private void stopPauseBlink() {
        timeText.clearAnimation();
    }

    /**
     * State 0 shows only the record button with a microphone icon and refreshes the lists. State 1
     * shows stop and pause with a reset timer. State 2 turns the pause button into a record icon
     * and blinks the time. Any other value changes no buttons but still updates recordingState and
     * the toolbar.
     */
    private void applyRecorderState(int state) {

        switch (state) {
            case 0:
                recordButton.setImageDrawable(ContextCompat.getDrawable(this,
                        R.drawable.ic_keyboard_voice_grey600_24dp));
                pauseButton.setImageDrawable(
                        ContextCompat.getDrawable(this,
                                R.drawable.ic_baseline_pause_24));
                recordButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                timeText.setText("0:00");
                timeText.setVisibility(View.GONE);
                pagerAdapter.updateFragments();
                // recordingState still holds the previous state here, so the dialog opens only
                // when a recording has just ended (for example 1 to 0), not on a repeated 0.
                if (recordingState != 0)
                    showNewVoiceRecordingDialog();
                stopPauseBlink();
                break;
            case 1:
                pauseButton.setImageDrawable(
                        ContextCompat.getDrawable(this,
                                R.drawable.ic_baseline_pause_24));
                recordButton.setImageDrawable(
                        ContextCompat.getDrawable(this,
                                R.drawable.ic_baseline_stop_24));
                pauseButton.setVisibility(View.VISIBLE);
                recordButton.setVisibility(View.VISIBLE);
                timeText.setText("0:00");
                timeText.setVisibility(View.VISIBLE);
                stopPauseBlink();
                break;
            case 2:
                pauseButton.setImageDrawable(
                        ContextCompat.getDrawable(this,
                                R.drawable.ic_baseline_fiber_manual_record_24));
                // Covers reaching state 2 while the controls are still hidden, such as when state
                // 1 was never applied on this screen.
                if (pauseButton.getVisibility() != View.VISIBLE) {
                    recordButton.setImageDrawable(
                            ContextCompat.getDrawable(this,
                                    R.drawable.ic_baseline_stop_24));
                    pauseButton.setVisibility(View.VISIBLE);
                    recordButton.setVisibility(View.VISIBLE);
                    timeText.setVisibility(View.VISIBLE);
                }
                startPauseBlink();
                break;
        }

        recordingState = state;
        // The toolbar shows everywhere unless show_only_in_voice_tab is on. In that case it shows
        // only on the voice tab or while in state 1 or 2.
        voiceToolbar.setVisibility((showOnlyInVoiceTab == false || viewPager.getCurrentItem() == tabConfig.getVoiceTab() || state == 1 || state == 2) ? View.VISIBLE : View.GONE);

    }

    /**
     * Two checks. The package name reported by CallSettings must match the installed one, and a
     * non-debuggable build shows an alert unless CallSettings.isBusy() is true. Each failed check
     * only shows a dialog; the activity keeps running.
     */
    private void checkAppIntegrity() {
        String reportPackageName = CallSettings.getPackageName(getApplicationContext());
        String actualPackageName = getPackageName();

        // Validate package name
        if (!actualPackageName.equals(reportPackageName)) {
            AlertDialog.Builder alert =
                    new AlertDialog.Builder(this);

            alert.setMessage("WRONG PACKAGE NAME !!!!! Please check the manifest");
            AlertDialog dialog = alert.create();
            dialog.show();

        }

        // Validate debuggable flag
        boolean isDebuggable =  (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        if (!isDebuggable) {
            if (!CallSettings.isBusy()) {
                AlertDialog.Builder alert =
                        new AlertDialog.Builder(this);

                alert.setMessage("DUEBUG CHECK IS NOT WORKING !!!!! Please enable it and crate a new APK!!!!!!!");
                AlertDialog dialog = alert.create();
                dialog.show();
            }
        }
    }

    /**
     * Prompts for cloud re-authorisation only when the stored auth secret preference is non-empty.
     */
    private void showCloudAuthDialog() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String dropboxSecret = pref.getString("dropbox_auth_secret", "");
        if (dropboxSecret != null && dropboxSecret.length() > 0) {
            DialogFragment dlg = new MainActivity2.CloudAuthDialog();
            dlg.setCancelable(false);
            dlg.show(getSupportFragmentManager(), "Cloud Auth Dialog");
        }
    }

    /**
     * Shown only when no such alert is open, the sync service run state is off and the app is
     * licensed. Enable turns the service on and refreshes the new-call notification. Both buttons
     * clear dialogShowing.
     */
    private void showCallRecordingDisabledDialog() {
        if ((dialogShowing == false) && (CallSettings.syncServiceRunState(this) ==
                false) && CallSettings.isLicensed()) {
            dialogShowing = true;
            PreferenceManager.getDefaultSharedPreferences(this);

            AlertDialog.Builder alert =
                    new AlertDialog.Builder(this);
            alert.setMessage(String.format("%s", getResources().getString
                    (R.string.call_recording_is_not_enabled))).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string
                            .enable), new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int
                                whichButton) {
                            CallSettings.setServiceRun(MainActivity2.this,
                                    true);
                            RecordingNotification.getInstance().clearNewCallAndRefresh(MainActivity2.this);
                            dialogShowing = false;
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int
                                whichButton) {
                            dialogShowing = false;
                        }
                    });

            AlertDialog dialog = alert.create();

            dialog.show();
        }
    }

    /**
     * Does nothing until an instance has been created by onCreate.
     */
    public static void finishMainActivity() {
        if (instance != null)
            instance.finish();
    }

    /**
     * Called by the edition's main activity once the pro app has unlocked pro features: the space
     * kept for the banner ad is given back.
     */
    protected void onProUnlocked() {
        // Layouts without adContainer1 are left as they are.
        View adContainer = findViewById(R.id.adContainer1);
        if (adContainer != null)
            adContainer.setVisibility(View.GONE);
    }

    @Override
    public boolean supportsAction(int action) {
        // Action 1 answers true once after the saved-search widget intent and then resets, so a
        // second query gets false.
        if (action == 1) {
            boolean val = searchFromWidget;
            searchFromWidget = false;
            return val;
        }
        return false;
    }

    @Override
    protected void refreshRecordings() {
        // Each page created so far refreshes itself on the UI thread through updateFragments.
        pagerAdapter.updateFragments();
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public void onRecordingTime(long duration) {
        // The view update is posted to the UI thread, so the caller's thread does not matter.
        runOnUiThread(() -> updateRecordingTime(duration));
    }

    @Override
    public void onStateChanged(int state) {
        // Other states are dropped here, so applyRecorderState only ever receives 0, 1 or 2 from
        // the service.
        if (state == 0 || state == 1 || state == 2)
            runOnUiThread(() -> setRecordingState(state));
    }

    /**
     * Built once and cached, so later permission or header changes do not alter it. Lower priority
     * numbers win the comparisons in updateMessageView and peekMessage, which puts HEADER_THREE at
     * 9 ahead of HEADER_ONE at 40.
     */
    private PriorityQueue getDefaultMessageQueue() {
        if (defaultMessageQueue == null) {

            defaultMessageQueue = new PriorityQueue();
            PreferenceManager.getDefaultSharedPreferences(this);
            MessageManager messageManager = new MessageManager(MainActivity2.this, !(currentSession == null || currentSession.isLoggedIn() == false));

            // HEADER_THREE is offered only when call features are unusable, the accessibility
            // service is off and the device reports a blocked launch.
            if (!PermissionUtils.canUseCallFeatures()) {
                if (!PermissionUtils.isAccessibilityServiceEnabled(this)) {
                    if (ServiceUtil.isDeviceLaunchBlocked(this))
                        addRecordingMessage(messageManager, WelcomeHeaderPrefs
                                .HEADER_THREE, 9);
                }
            }


            addRecordingMessage(messageManager, WelcomeHeaderPrefs
                    .HEADER_ONE, 40);

        }
        return defaultMessageQueue;
    }


    /**
     * Chosen once per activity. Unlicensed takes precedence, then runtime-permission support
     * selects the voice-recorder tabs, and otherwise the default set is used.
     */
    private TabConfig getTabConfig() {
        if (tabConfig == null)
            if (CallSettings.isLicensed() == false)
                tabConfig = new UnlicensedTabConfig();
            else if (CallSettings.supportsRuntimePermissions())
                tabConfig = new VoiceRecorderTabConfig();
            else
                tabConfig = new DefaultTabConfig();

        return tabConfig;
    }

    private PriorityQueue getVoiceMessageQueue() {
        if (voiceMessageQueue == null) {

            voiceMessageQueue = new PriorityQueue();

        }
        return voiceMessageQueue;
    }

    /**
     * Widget actions pick a tab: saved, inbox, or saved with a pending search. Any other action
     * falls back to tab 0. The pager moves first, then the bottom bar is synced to the matching
     * menu item.
     */
    private void handleIntentAction(android.content.Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            AdLog.log(TAG, action);
            int newTabIndex = 0;
            TabConfig tabConfig = getTabConfig();
            if (action.equals("com.callrecorder.widget.saved"))
                newTabIndex = tabConfig.getSavedTab();
            else if (action.equals("com.callrecorder.widget.inbox"))
                newTabIndex = tabConfig.getInboxTab();
            else if (action.equals("com.callrecorder.widget.search.saved")) {
                searchFromWidget = true;
                newTabIndex = tabConfig.getSavedTab();
            }

            int newMenuItem = tabConfig.getMenuItemId(newTabIndex);

            viewPager.setCurrentItem(newTabIndex);
            if (bottomNavigation != null)
                bottomNavigation.setSelectedItemId(newMenuItem);
        }
    }

    /**
     * Returns false when no connection or controls exist, for example before binding completes or
     * on devices without runtime-permission support.
     */
    private boolean isVoiceRecordingPlaying() {
        if (recorderConnection != null) {
            RecorderControls controls = recorderConnection.getControls();
            if (controls != null)
                return controls.isRecording();
        }

        return false;
    }

    /**
     * The argument goes through getTabIndex, the same mapping the bottom bar applies to menu item
     * ids.
     */
    public void selectTab(int tabIndex) {
        viewPager.setCurrentItem(tabConfig.getTabIndex(tabIndex));
    }

    @Override
    public void onInfoChanged(PlaybackInfo info) {

    }

    /**
     * Polling removes the shown upgrade message, and the upgrade flag preference is cleared.
     */
    private void onUpgradeMessageDismissed(View v) {
        messageQueue.poll();
        ServiceUtil.putBooleanPref(this, "upgraded_from_play_to_external_version", false);
        updateMessageView();
        refreshRecordings();
    }

    /**
     * Dismissing this notice turns the zero-message configuration off and runs the voice-call
     * migration check. These are the same steps loadMessages takes when neither accessibility nor
     * a voice-call source is active.
     */
    private void onSyncMessageDismissed(View v) {
        messageQueue.poll();
        updateMessageView();
        refreshRecordings();
        ServiceUtil.setZeroMsgConfiguration(this, false);
        ServiceUtil.checkVoiceCallMigration(this);
    }

    /**
     * durationIndex is one past the stored index at the time the message was built, so dismissing
     * with a stored 0 writes 1. The dismissal time is saved alongside it.
     */
    private void onFutureMessageDismissed(int durationIndex, View v) {
        ServiceUtil.putBooleanPref(this, "show-future-msg", false);
        ServiceUtil.putIntPref(this, "future-msg-duration-index", durationIndex);
        ServiceUtil.putLongPref(this, "last-future-msg-time", new Date().
                getTime());
        messageQueue.poll();
        updateMessageView();
        refreshRecordings();
    }

    /**
     * Starts the model download and records download stage 1. It also sets accessibilityRequested,
     * so later NOT_DOWNLOADED broadcasts do not bring the message back.
     */
    private void onAccessibilityMessageClick(View v) {
        AccessService.requestModelDownload(this);
        ServiceUtil.setDownloadSrModelStages(this, 1);
        transcriptPending = false;
        accessibilityRequested = true;
        refreshOnResume();
    }

    private void onRateMessageClick(View v) {
        refreshOnResume();
    }

    private void onRateFeedbackClick(View v) {
        refreshOnResume();
    }

    /**
     * Clearing first matters: loadMessages only appends, so calling it on its own would duplicate
     * messages.
     */
    public void resetMessages() {
        messageQueue.clear();
        loadMessages();
        updateMessageView();
    }

    /**
     * Shows the regular head only when its priority is strictly below both side-queue heads. For
     * example, a regular 5 against a default 40 is shown, while a tie, or a regular 40 against a
     * default 9, leaves the container empty. The container is emptied first in every case.
     */
    public void updateMessageView() {
        HeaderMessage regularMsg = (HeaderMessage) messageQueue.peek();
        HeaderMessage defaultMsg = (HeaderMessage) getDefaultMessageQueue().peek();
        HeaderMessage voiceMsg = (HeaderMessage) getVoiceMessageQueue().peek();

        messageContainer.removeAllViews();
        if (regularMsg != null &&
                (defaultMsg == null || regularMsg.getPriority() < defaultMsg.getPriority()) &&
                (voiceMsg == null || regularMsg.getPriority() < voiceMsg.getPriority())) {
            messageContainer.addView(regularMsg.createView(null));
        }
    }

    /*
     * Lifecycle callbacks
     */

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate. It may finish the activity and launch an intro, but the
        // setup below still proceeds.
        checkIntroScreens();
        super.onCreate(savedInstanceState);

        // Defaults come from the pro or the standard preference XML. Passing false applies them
        // only if defaults were never set before.
        if (CallSettings.proFlag) {
            PreferenceManager.setDefaultValues(this, R.xml.preferences_pro,
                    false);
        } else {
            PreferenceManager.setDefaultValues(this, R.xml.preferences,
                    false);
        }

        // Published for finishMainActivity before any layout work.
        instance = this;
        ServiceUtil.setAccessibilityReady(true);

        inflateMainLayout();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // Do not show the title
        setTitle("");

        toolbar.setLogo(ServiceUtil.getThemeResourceId(this, R
                .attr.main_logo));

        titleLabel = (TextView) findViewById(R.id.titleLable);

        // Also fills the tabConfig field, which later code reads directly.
        TabConfig tabConfig = getTabConfig();


        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // Makes room for five pages in the adapter's fragment array.
        pagerAdapter = new MainPagerAdapter(this, viewPager, 5);

        // Adds one list page per menu item until a zero id or the More item appears; the options
        // page is then appended last.
        for (int i = 0; i < 10; i++) {

            int tabId = tabConfig.getMenuItemId(i);
            if (tabId == 0 || tabId == R.id.bottom_menu_more)
                break;

            Bundle bundle = TabArguments.forMenuItem(tabId);
            pagerAdapter.addTab(RecordListFragment.class, bundle);
        }

        pagerAdapter.addTab(MainOptionsFragment.class, new Bundle());

        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        if (bottomNavigation != null) {
            // Unlicensed builds swap in the alternative bottom menu.
            if (!CallSettings.isLicensed()) {
                bottomNavigation.getMenu().clear();
                bottomNavigation.inflateMenu(R.menu.next_bottom_navigation_menu);
                bottomNavigation.invalidate();
            }

            // A saved tab index of -1 means this configuration has no saved tab, so its menu item
            // is hidden.
            if (tabConfig.getSavedTab() == -1) {
                bottomNavigation.getMenu().findItem(R.id.bottom_menu_saved).setVisible(false);
            }
            bottomNavigation.setOnNavigationItemSelectedListener(new
                                                                         BottomNavigationView.OnNavigationItemSelectedListener() {
                                                                             @Override
                                                                             public boolean onNavigationItemSelected(MenuItem menuItem) {

                                                                                 // Menu item ids are mapped to pager positions by the
                                                                                 // tab configuration.
                                                                                 viewPager.setCurrentItem(tabConfig.getTabIndex(menuItem.getItemId()));
                                                                                 return true;
                                                                             }
                                                                         });
        }

        // Set again after the tabs are added; the adapter's constructor already attached itself
        // while it still had no pages.
        viewPager.setAdapter(pagerAdapter);

        policyChecked = false;
        policyUpdated = false;

        handleIntentAction(getIntent());

        // StartupTask runs on its own thread so onCreate is not blocked by it.
        new Thread(new StartupTask(this)).start();

        checkAppIntegrity();

        RecordingNotification.getInstance().clearNewCallAndRefresh(this);

        // Show message if call recording is not enabled
        if (CallSettings.isServiceRun(this) == false)
            showCallRecordingDisabledDialog();

        // The header container and the regular queue must exist before loadMessages and
        // updateMessageView run.
        messageContainer = (ViewGroup) findViewById(R.id.msgContainer);
        messageQueue = new PriorityQueue();
        // The session's login state at this point is handed to the message manager.
        messageManager = new MessageManager(MainActivity2.this, !(currentSession == null || currentSession.isLoggedIn() == false));
        loadMessages();
        updateMessageView();


        // A pending action is consumed once and triggers a single background refresh of the
        // recordings.
        if (ServiceUtil.consumePendingAction()) {
            RecordingUpdateWorker.enqueueRefresh(this);
        }

        showCloudAuthDialog();

        // Notification scanning is scheduled only when recording_mode is 2 and no recording
        // notification is active.
        if (!RecordingNotification.active && ServiceUtil.getIntPref(this, "recording_mode", 1) == 2)
            VeldeLin.scheduleNotificationScan(this, false);

        if (PermissionUtils.hasContactsPermission(this))
            SyncService.requestContactSetUpdate(this);

        // Migration to internal storage is scheduled through SyncService rather than run here.
        if (CallSettings.isMigrateToInternalStorage(this)) {
            Log.d(TAG, "Run data migration");
            SyncService.scheduleMigration(this, false);
        }

        showPolicyChangesDialog();

        showOnlyInVoiceTab = ServiceUtil.getBooleanPref(this, "show_only_in_voice_tab", false);

        // The voice toolbar exists only in some layouts; without it the recorder buttons are never
        // wired.
        voiceToolbar = (Toolbar) findViewById(R.id.voiceRecorderToolbar);
        if (voiceToolbar != null) {
            pauseButton = findViewById(R.id.pauseButton);
            pauseButton.setOnClickListener(view -> onPauseRecordingClick(view));
            timeText = findViewById(R.id.timeTextView);
            recordButton = findViewById(R.id.recordButton);
            // The listener captures the local tabConfig obtained above.
            recordButton.setOnClickListener(view -> onRecordClick(tabConfig, view));
        }

        // Back first returns to the first page and only finishes the activity from there.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (viewPager.getCurrentItem() > 0)
                    viewPager.setCurrentItem(0);
                else
                    finish();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The sync item is added only if the superclass created a menu, and it is visible only for
        // a logged-in session.
        boolean result = super.onCreateOptionsMenu(menu);

        if (result) {
            MenuItem item = menu.add(Menu.NONE, R.id.action_sync, 10, R.string.refresh);

            if (currentSession == null || currentSession.isLoggedIn() == false)
                item.setVisible(false);
            else
                item.setVisible(true);
        }

        return result;
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        // Select the tab requested by the intent action
        handleIntentAction(intent);
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Checked again at tap time, since the session may have logged out after the menu was
        // built.
        if (id == R.id.action_sync) {
            if (currentSession != null && currentSession.isLoggedIn())
                SyncService.startSyncAction(this, 1);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Undoes the receiver registration and service binding that onResume performs on every
        // resume.
        if (receiverRegistered) {
            unregisterReceiver(transcriptReceiver);
            receiverRegistered = false;
        }

        if (recorderConnection != null) {
            unbindService(recorderConnection);
            // Listener and callback are cleared so no recorder event reaches this activity while
            // it is paused.
            recorderConnection.setListener(null);
            recorderConnection.setCallback(null);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Example: a first resume while logged out sets policyChecked but not policyUpdated. A
        // later resume while logged in runs the permission check once more and sets policyUpdated,
        // after which it never runs again. Nothing happens before terms are agreed.
        boolean cloudSync = ((currentSession != null) && currentSession
                .isLoggedIn());
        if ((policyChecked == false || (policyUpdated == false && cloudSync))) {
            if (ServiceUtil.getBooleanPref(this, "user_agree_to_terms", false)) {
                PermissionUtils.ensureInitialPermissions(this, cloudSync);
                policyUpdated = policyUpdated || cloudSync;
                policyChecked = true;
            }
        }

        // RECEIVER_NOT_EXPORTED limits the receiver to this app's broadcasts. It is registered
        // before requestModelState, so a TRANSCRIPT broadcast sent in reply can reach it.
        IntentFilter filter = new IntentFilter("solsalia.callrecorder.custom" +
                ".intent.TRANSCRIPT");
        if (ServiceUtil.isAccessibilityTranscriptEnabled(this)) {
            ContextCompat.registerReceiver(this, transcriptReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
            AccessService.requestModelState(this);
        } else {
            // Cancel leftover flags
            transcriptPending = false;
            accessibilityRequested = false;
        }

        // runOnUiThread executes the header rebuild immediately here, since onResume already runs
        // on the UI thread.
        refreshState();
        runOnUiThread(() -> refreshOnResume());

        if (RecordingNotification.active)
            ManualRecordingController.getInstance().open(this);

        // A fresh connection is bound on every resume, with this activity attached as listener and
        // callback before binding.
        if (CallSettings.supportsRuntimePermissions()) {
            Intent intent = new Intent(this, MediaService.class);
            recorderConnection = new MediaServiceConnection();
            recorderConnection.setListener(this);
            recorderConnection.setCallback(this);
            bindService(intent, recorderConnection, Context.BIND_AUTO_CREATE);
        } else
            recorderConnection = null;

        if (voiceToolbar != null) {

            // Visibility is touched here only when the preference changed; otherwise
            // applyRecorderState and page changes keep it current.
            boolean optionChanged = ServiceUtil.getBooleanPref(this, "show_only_in_voice_tab", false);
            if (optionChanged != showOnlyInVoiceTab) {
                showOnlyInVoiceTab = optionChanged;
                voiceToolbar.setVisibility((showOnlyInVoiceTab == false || viewPager.getCurrentItem() == tabConfig.getVoiceTab() || isVoiceRecordingPlaying()) ? View.VISIBLE : View.GONE);
            }

        }

    }

    @Override
    protected void onStart() {
        // Relies on messageManager, which onCreate always creates before onStart.
        messageManager.setActivityType(0);
        super.onStart();
    }

    /**
     * Returns the side queue's head unless the regular head has a strictly lower priority, and an
     * unknown queueId gives null. Ties go to the side queue, the opposite of updateMessageView, so
     * a regular message and a side message are never both chosen.
     */
    public HeaderMessage peekMessage(int queueId) {
        PriorityQueue queue = getMessageQueue(queueId);
        if (queue == null)
            return null;

        HeaderMessage queueMsg = (HeaderMessage) queue.peek();
        HeaderMessage mainMsg = (HeaderMessage) messageQueue.peek();

        if (queueMsg == null || (mainMsg != null && queueMsg.getPriority() > mainMsg.getPriority()))
            return null;

        return queueMsg;
    }

    /**
     * 0 selects the default queue and 1 the voice queue; any other id returns null.
     */
    public PriorityQueue getMessageQueue(int queueId) {
        switch (queueId) {
            case 1:
                return getVoiceMessageQueue();
            case 0:
                return getDefaultMessageQueue();
        }

        return null;
    }

    /**
     * Appends to the regular queue without clearing it, so callers clear it first, as
     * resetMessages does. Each condition adds at most one message, and a null from createMessage
     * adds nothing.
     */
    public void loadMessages() {
        getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (CallSettings.syncServiceRunState(this)) {
            HeaderMessage msg = messageManager.createMessage(1);
            if (msg != null)
                messageQueue.add(msg);
        }

        if (CallSettings.isCloudLoginRequired(this)) {
            HeaderMessage msg = messageManager.createMessage(3);
            if (msg != null) {

                messageQueue.add(msg);
            }
        }

        // Message do to permissions issue
        if (DeviceInfo.getSdkInt() >= Build.VERSION_CODES.M &&
                !PermissionUtils.hasAllBasePermissions(this)) {
            HeaderMessage msg = messageManager.createMessage(5);
            if (msg != null)
                messageQueue.add(msg);
        }

        // Code 6 is used both for this upgrade notice and for the zero-message notice below, each
        // with its own close handler.
        if (ServiceUtil.checkPlayToExternalUpgrade(this)) {
            HeaderMessage msg = messageManager.createMessage(6);
            if (msg != null) {
                msg.setOnCloseListener(this::onUpgradeMessageDismissed);
                messageQueue.add(msg);
            }
        }

        // Everything in this block applies only on Android 10 (Q) and later.
        if (ServiceUtil.isSdkAtLeast(Build.VERSION_CODES.Q)) {
            boolean alreadyConfigured = ServiceUtil.getBooleanPref(this, "apply_android_10_configuration", false);
            if (ServiceUtil.isSdkAtLeast(Build.VERSION_CODES.Q) && alreadyConfigured
                    && PermissionUtils.isAccessibilityServiceEnabled(this))
                ServiceUtil.applyAndroid10Config(this);

            // With the zero-message configuration on, a voice-call source resets it without any
            // message, and any other source shows a notice. With it off, it is switched off again
            // and migration is checked when neither accessibility nor a voice-call source is
            // active.
            if (ServiceUtil.isZeroMsgConfigured(this)) {
                if (ServiceUtil.isVoiceCallSource(this))
                    ServiceUtil.resetZeroRecordingConfig(this);
                else {
                    HeaderMessage msg = messageManager.createMessage(6);
                    if (msg != null) {
                        msg.setOnCloseListener(this::onSyncMessageDismissed);
                        messageQueue.add(msg);
                    }
                }
            } else {
                if (!PermissionUtils.isAccessibilityServiceEnabled(this) && !ServiceUtil.isVoiceCallSource(this)) {
                    ServiceUtil.setZeroMsgConfiguration(this, false);
                    ServiceUtil.checkVoiceCallMigration(this);
                }
            }


            if (ServiceUtil.updateAccessibilityNotice(this) && PermissionUtils.isPrimaryFeatureEnabled()) {
                HeaderMessage msg = messageManager.createMessage(7);
                if (msg != null) {
                    messageQueue.add(msg);
                }
            }

            // Applies only when nothing has been queued so far in this pass; messages added
            // further below do not count. The show flag is set so the message returns on every
            // rebuild until it is dismissed.
            if (messageQueue.size() == 0 && (ServiceUtil.getBooleanPref(this, "show-future-msg", false) || ServiceUtil.checkFutureMessageDue(this))) {
                int currentFutureMsgDurationIndex =
                        ServiceUtil.getIntPref(this,
                                "future-msg-duration-index", 0) + 1;
                ServiceUtil.putBooleanPref(this, "show-future-msg", true);
                HeaderMessage msg = messageManager.createMessage(11);
                if (msg != null) {
                    msg.setOnCloseListener(view -> onFutureMessageDismissed(currentFutureMsgDurationIndex, view));
                    messageQueue.add(msg);
                }
            }

            // Needs both a NOT_DOWNLOADED report and the transcript preference, which defaults to
            // true.
            if (transcriptPending && ServiceUtil.getBooleanPref(this,
                    "accessibility_transcript_enabled", true)) {
                HeaderMessage msg = messageManager.createMessage(12);
                if (msg != null) {
                    ((DownloadModelMessage) msg).setOnActionListener(this::onAccessibilityMessageClick);
                    // Closing turns transcripts off, removes the message and marks HEADER_TWO as
                    // shown.
                    msg.setOnCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Disable model download
                            ServiceUtil.putBooleanPref(MainActivity2.this,
                                    "accessibility_transcript_enabled",
                                    false);
                            messageQueue.poll();
                            updateMessageView();
                            refreshRecordings();
                            WelcomeHeaderPrefs.setWelcomeHeaderShown(MainActivity2.this,
                                    WelcomeHeaderPrefs.HEADER_TWO, true);
                        }
                    });
                    messageQueue.add(msg);
                }
            }

            {
                // Rate dialog
                int rateCounter = ServiceUtil.getIntPref(this, "rate_counter", 0);
                // 1 presents the rate message, 2 the feedback message
                int currentState = ServiceUtil
                        .getIntPref(this, "rate_header_state", 0);
                // Example: in state 0 with rate_counter 400 and the default threshold 400, the
                // state moves to 2 and is saved, so the feedback message (code 91) appears from
                // then on. State 1 shows the rate message (code 90).
                int threshold = ServiceUtil.getIntPref(this, "rate_counter_threshold", 400);

                if (currentState == 0) {
                    if (rateCounter >= threshold) {
                        currentState = 2;
                        ServiceUtil.putIntPref(this, "rate_header_state", currentState);
                    }
                }

                if (currentState == 1) {
                    HeaderMessage msg = messageManager.createMessage(90);
                    if (msg != null) {
                        ((RateMessage) msg).setOnActionListener(this::onRateMessageClick);
                        msg.setOnCloseListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                messageQueue.poll();
                                updateMessageView();
                                refreshRecordings();
                            }
                        });
                        messageQueue.add(msg);
                    }
                }

                if (currentState == 2) {
                    HeaderMessage msg = messageManager.createMessage(91);
                    if (msg != null) {
                        ((FeedbackMessage) msg).setOnActionListener(this::onRateFeedbackClick);
                        msg.setOnCloseListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                messageQueue.poll();
                                updateMessageView();
                                refreshRecordings();
                            }
                        });
                        messageQueue.add(msg);
                    }
                }
            }

            // Its action rebuilds the header; closing it switches the message off permanently
            // through its preference.
            if (ServiceUtil.shouldShowNotificationPermission(this)) {
                HeaderMessage msg = messageManager.createMessage(8);
                if (msg != null) {
                    ((NotificationPermissionMessage) msg).setOnActionListener(this::onDismissClick);
                    msg.setOnCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Disable msg for ever
                            ServiceUtil.putBooleanPref(MainActivity2.this,
                                    "show_msg_notification_permission",
                                    false);
                            messageQueue.poll();
                            updateMessageView();
                            refreshRecordings();
                        }
                    });
                    messageQueue.add(msg);
                }
            }

        }

        {
            // Shown while its preference (default true) holds and needsWorkaround23 returns true.
            // Closing only removes it until the next rebuild, since the preference is left
            // unchanged.
            Boolean show = ServiceUtil.getBooleanPref(this, "bat-optimization-message-visible", true);
            if (show && ServiceUtil.needsWorkaround23(this)) {
                HeaderMessage msg = messageManager.createMessage(10);
                if (msg != null) {
                    msg.setOnCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            messageQueue.poll();
                            updateMessageView();
                            refreshRecordings();
                        }
                    });
                    messageQueue.add(msg);
                }
            }
        }

        {
            // Shown while bluetooth_message_flag is set; closing clears the flag so it stays gone.
            boolean showMsg = prefs.getBoolean("bluetooth_message_flag", false);
            if (showMsg) {
                HeaderMessage msg = messageManager.createMessage(50);
                if (msg != null) {
                    msg.setOnCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ServiceUtil.putBooleanPref(MainActivity2.this, "bluetooth_message_flag", false);
                            messageQueue.poll();
                            updateMessageView();
                            refreshRecordings();
                        }
                    });
                    messageQueue.add(msg);
                }
            }
        }

        {
            // Shown while usr_msg_wifi_calling_visible is set; closing clears it so the message
            // does not return.
            boolean showMsg = prefs.getBoolean("usr_msg_wifi_calling_visible", false);
            if (showMsg) {
                HeaderMessage msg = messageManager.createMessage(60);
                if (msg != null) {
                    msg.setOnCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ServiceUtil.putBooleanPref(MainActivity2.this, "usr_msg_wifi_calling_visible", false);
                            messageQueue.poll();
                            updateMessageView();
                            refreshRecordings();
                        }
                    });
                    messageQueue.add(msg);
                }
            }
        }

    }

    /**
     * OK passes a fixed key to CloudUtils.openCloudSettings for the host activity; Later and
     * dismissal do nothing.
     */
    public static class CloudAuthDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext()).setMessage(R.string.dropbox_request_auth).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {

                }
            })
                    .setPositiveButton(R.string.ok, new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    CloudUtils.openCloudSettings(getActivity(), "cloud" +
                                            ".weldelia.login");

                                }
                            })
                    .setNegativeButton(R.string.later, new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {

                                }
                            }).create();
        }
    }

    /**
     * A plain notice whose single OK button only closes it.
     */
    public static class PolicyChangesDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext()).setMessage(R.string.policy_changes_txt).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {

                }
            })
                    .setPositiveButton(R.string.ok, new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {

                                }
                            }).create();
        }
    }

    /**
     * Keeps tab descriptions in fragmentInfos and created pages in fragments, both indexed by
     * pager position. Page events are forwarded to pages cast to PreferenceEventListener, so every
     * page added must implement it, or the cast throws ClassCastException.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        private final Context context;
        private final ViewPager viewPager;
        private final ArrayList<FragmentInfo> fragmentInfos = new ArrayList<>();
        private Fragment[] fragments;

        public MainPagerAdapter(Activity activity, ViewPager pager, int fragmentCount) {
            // The activity passed in must be a MainActivity2, whose fragment manager is used.
            super(((MainActivity2) activity).getSupportFragmentManager());
            // The number of tabs added must not exceed fragmentCount, since getItem stores each
            // page at its position.
            fragments = new Fragment[fragmentCount];
            context = activity;
            viewPager = pager;
            viewPager.setAdapter(this);
            viewPager.addOnPageChangeListener(this);

            // titleLabel may be absent from the layout. getPageTitle(0) relies on the tab
            // configuration.
            if (titleLabel != null) {
                titleLabel.setText(getPageTitle(0));
            }

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            // Slots stay null until getItem creates the page, so null entries are skipped here and
            // in every loop below.
            PreferenceEventListener listener = (PreferenceEventListener)fragments[position];
            if (listener != null)
                listener.onPageScrolled();

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Tells the current page when the user starts dragging.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                int selected = viewPager.getCurrentItem();
                PreferenceEventListener listener = (PreferenceEventListener)
                        fragments[selected];
                if (listener != null)
                    listener.onDragStarted();
            }

        }

        @Override
        public void onPageSelected(int position) {
            // Every created page except the selected one is told it is hidden. The selected page
            // is shown, titled, and synced with the bottom bar and voice toolbar.
            currentPage = position;
            for (int index = 0; index < fragments.length; index++) {
                PreferenceEventListener listener = (PreferenceEventListener)
                        fragments[index];
                if (listener != null) {
                    if (index != position)
                        listener.onPageHidden();
                    else {
                        Bundle bundle = new Bundle();
                        listener.onPageShown(null);
                        if (titleLabel != null) {
                            titleLabel.setText(getPageTitle(position));
                        }

                        TabConfig tabConfig = getTabConfig();
                        // The voice toolbar is updated here only when a bottom bar exists.
                        if (bottomNavigation != null) {
                            int newMenuItem = tabConfig.getMenuItemId(position);
                            if (voiceToolbar != null)
                                voiceToolbar.setVisibility((showOnlyInVoiceTab == false || position == tabConfig.getVoiceTab() || isVoiceRecordingPlaying()) ? View.VISIBLE : View.GONE);

                            bottomNavigation.setSelectedItemId(newMenuItem);
                        }
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return fragmentInfos.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Creates the page by class name with its stored arguments, which needs a public
            // no-argument constructor, and remembers it for event forwarding.
            MainPagerAdapter.FragmentInfo fragmentInfo = fragmentInfos.get(position);
            Fragment fragment = Fragment.instantiate(context,
                    fragmentInfo.fragmentClass.getName(), fragmentInfo.arguments);
            fragments[position] = fragment;
            return fragment;
        }

        /**
         * Each call appends one page and notifies the pager of the change.
         */
        public void addTab(Class<?> clss, Bundle args) {
            MainPagerAdapter.FragmentInfo fragmentInfo = new MainPagerAdapter
                    .FragmentInfo(clss, args);
            fragmentInfos.add(fragmentInfo);
            notifyDataSetChanged();
        }

        @Override
        public String getPageTitle(int position) {
            String sRet = "";

            // A page is titled after its bottom navigation item, and every other position gets an
            // empty string.
            int menuItemId = getTabConfig().getMenuItemId(position);
            // For example, the position mapped to bottom_menu_saved gets the saved string.
            if (menuItemId == R.id.bottom_menu_inbox)
                sRet = context.getResources().getString(R.string.inbox);
            else if (menuItemId == R.id.bottom_menu_saved)
                sRet = context.getResources().getString(R.string.saved);
            else if (menuItemId == R.id.bottom_menu_voice)
                sRet = context.getResources().getString(R.string.voice_title);
            else if (menuItemId == R.id.bottom_menu_more)
                sRet = context.getResources().getString(R.string.more);
            return sRet;
        }

        /**
         * Posts a refresh to every page created so far on the UI thread; pages not yet created are
         * skipped.
         */
        public void updateFragments() {
            for (int index = 0; index < fragments.length; index++) {
                final PreferenceEventListener listener = (PreferenceEventListener)
                        fragments[index];
                if (listener != null) {

                    MainActivity2.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.refresh();
                        }
                    });

                }
            }
        }

        /**
         * Holds the class and arguments of one tab until getItem instantiates it.
         */
        final class FragmentInfo {
            private final Class<?> fragmentClass;
            private final Bundle arguments;

            FragmentInfo(Class<?> clss, Bundle args) {
                fragmentClass = clss;
                arguments = args;
            }
        }
    }
}
