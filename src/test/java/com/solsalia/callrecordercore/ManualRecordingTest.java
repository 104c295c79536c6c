/*
 * Checks manual recording mode under Robolectric. Each test answers a call through AppRun, starts
 * the recording from one control, hangs up, and checks the newest row with assertRecorded. setUp
 * sets recording_mode to 0, makes every media source report 3000 ms, lists CallRecorderService as
 * running, and adds an accelerometer so a shake has a sensor to come from. NUMBER and latest come
 * from AutomaticRecordingTest, so both classes use the same number and read the last recording the
 * same way.
 */
package com.solsalia.callrecordercore;

import static com.solsalia.callrecordercore.AutomaticRecordingTest.NUMBER;
import static com.solsalia.callrecordercore.AutomaticRecordingTest.latest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.solsalia.callrecorder.AppRun;
import com.solsalia.callrecorder.CallRecorderService;
import com.solsalia.callrecorder.R;

import app.calls.support.ManualRecordingController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;

/** Manual mode: recording started by the dialog, the overlay, the notification or a shake. */
@RunWith(RobolectricTestRunner.class)
public class ManualRecordingTest {

    @Before
    public void setUp() {
        shadowOf(AppRun.app()).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE",
                "android.permission.READ_CALL_LOG", "android.permission.READ_MEDIA_AUDIO", "android.permission.POST_NOTIFICATIONS");
        AppRun.pastIntroduction();
        // manual mode, as the recording-mode switch stores it
        ServiceUtil.putIntPref(AppRun.app(), "recording_mode", 0);
        // Every media source reports a duration of 3000 ms, the same value assertRecorded expects
        // as the row's status code.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // the phone lists the recording service as running, and has an accelerometer
        AppRun.listRunning(CallRecorderService.class);
        shadowOf(AppRun.app().getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /**
     * The newest row must carry the call's number as its lookup key, the 3000 status code and a
     * file that exists on disk.
     */
    private static void assertRecorded() {
        RecordingEntry r = latest();
        assertEquals(NUMBER, r.getLookupKey());
        assertEquals(3000, r.getStatusCode());
        assertTrue(new File(r.getPath()).isFile());
    }

    @Test
    public void idleServiceShowsReadyWhenRunInTheBackgroundAndElseNotRecording() {
        // as the running page stores the switch, with the service switched on
        CallSettings.setServiceRun(AppRun.app(), true);
        ServiceUtil.putBooleanPref(AppRun.app(), "run_in_the_background", true);
        // Each service is built fresh, and its notification text follows the run_in_the_background
        // value set just before it starts.
        CallRecorderService ready = Robolectric.buildService(CallRecorderService.class).create().startCommand(0, 1).get();
        assertEquals(AppRun.app().getString(R.string.ready_to_record_your_calls), text(shadowOf(ready).getLastForegroundNotification()));
        // The first service is destroyed before the second one is built, so the two are checked
        // separately.
        ready.onDestroy();

        ServiceUtil.putBooleanPref(AppRun.app(), "run_in_the_background", false);
        CallRecorderService paused = Robolectric.buildService(CallRecorderService.class).create().startCommand(0, 2).get();
        assertEquals(AppRun.app().getString(R.string.not_recording), text(shadowOf(paused).getLastForegroundNotification()));
    }

    private static String text(Notification n) {
        // String.valueOf turns a missing text into "null", so the comparison fails cleanly instead
        // of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void dialogStartsAndStopsTheRecording() throws Exception {
        ServiceController<CallRecorderService> call = AppRun.answer(NUMBER, false);
        // In manual mode, answering a call alone writes no recording.
        assertNull(latest());
        // the status notification opens the main screen, which offers the manual-recording dialog
        AppRun.launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // recordButton is a static field of the controller. The first click starts the recording
        // and relabels the button to stop; the second click stops it, and the row is checked.
        ManualRecordingController.recordButton.performClick();
        AppRun.settle();
        assertEquals(AppRun.app().getString(R.string.manual_recording_stop_record),
                ManualRecordingController.recordButton.getText().toString());
        ManualRecordingController.recordButton.performClick();
        AppRun.settle();
        assertRecorded();
        AppRun.hangUp(call);
    }

    @Test
    public void overlayButtonStartsTheRecording() throws Exception {
        // the overlay switch of manual mode, with the permission to draw over apps
        ServiceUtil.putBooleanPref(AppRun.app(), "overlay_controls_manual_mode", true);
        ServiceController<CallRecorderService> call = AppRun.answer(NUMBER, false);
        assertNull(latest());
        ShadowWindowManagerImpl windows = Shadow.extract(AppRun.app().getSystemService(WindowManager.class));
        // The overlay is taken as the first view added to the window manager.
        View overlay = windows.getViews().get(0);
        overlay.findViewById(R.id.recordButton).performClick();
        AppRun.settle();
        AppRun.hangUp(call);
        assertRecorded();
    }

    @Test
    public void notificationRecordActionStartsTheRecording() throws Exception {
        ServiceController<CallRecorderService> call = AppRun.answer(NUMBER, false);
        assertNull(latest());
        Notification status = shadowOf(call.get()).getLastForegroundNotification();
        // Inflates the notification's RemoteViews into a throwaway parent so its record action can
        // be clicked like an ordinary view.
        View shown = status.contentView.apply(AppRun.app(), new FrameLayout(AppRun.app()));
        shown.findViewById(R.id.recordAction).performClick();
        AppRun.settle();
        AppRun.hangUp(call);
        assertRecorded();
    }

    /** Three strong jolts of the accelerometer, as ShakeListener counts them. */
    private static void shake() throws InterruptedException {
        SensorManager sensors = AppRun.app().getSystemService(SensorManager.class);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Values alternate between 0 and 30 on the x axis over four events, and the 20 ms sleeps
        // spread the events out in time.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(20);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{i % 2 == 0 ? 0 : 30, 0, 0}).build());
        }
        AppRun.settle();
    }

    @Test
    public void shakeStartsTheRecordingOnlyWhenShakeIsOn() throws Exception {
        ServiceController<CallRecorderService> call = AppRun.answer(NUMBER, false);
        // Without shake_enable_manual_mode the shake records nothing. After the preference is
        // turned on, the same shake on a new call does record.
        shake();
        AppRun.hangUp(call);
        assertNull(latest());

        ServiceUtil.putBooleanPref(AppRun.app(), "shake_enable_manual_mode", true);
        call = AppRun.answer(NUMBER, false);
        assertNull(latest());
        shake();
        AppRun.hangUp(call);
        assertRecorded();
    }
}
