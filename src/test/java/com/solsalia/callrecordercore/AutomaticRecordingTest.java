/*
 * Records calls through AppRun's call, answer and hangUp helpers, then inspects the newest inbox
 * row, its file on disk and notification 1235. Other tests switch the service off, resend the boot
 * broadcast, set a start delay longer than the call, and turn on the zero-samples check. They
 * expect no recording, no service start or a warning in place of the notice. setUp grants the
 * permissions and fixes every recorded file at 3 s; latest() is shared with CallerNameTest.
 */
package com.solsalia.callrecordercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.solsalia.callrecorder.AppRun;
import com.solsalia.callrecorder.CallRecorderService;
import com.solsalia.callrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

/** Calls recorded automatically from the phone's call-state broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AutomaticRecordingTest {
    /**
     * Number dialled or received, expected back as the row's lookup key.
     */
    static final String NUMBER = "5551234";

    @Before
    public void setUp() {
        shadowOf(AppRun.app()).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE",
                "android.permission.READ_CALL_LOG", "android.permission.READ_MEDIA_AUDIO", "android.permission.POST_NOTIFICATIONS");
        // terms accepted, and no accessibility introduction pending (it holds back recording)
        AppRun.pastIntroduction();
        // the media framework reads every recorded file as 3 s long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** The newest inbox recording, or null. */
    static RecordingEntry latest() {
        CallDatabase db = new CallDatabase(AppRun.app());
        db.openReadable();
        try {
            // The database is closed in finally, even when the lookup throws.
            return db.getLatestUnsaved();
        } finally {
            db.closeDb();
        }
    }

    static Notification notification(int id) {
        // Returns null when no notification with that id has been posted.
        return shadowOf(AppRun.app().getSystemService(NotificationManager.class)).getNotification(id);
    }

    static String text(Notification n) {
        // String.valueOf turns a missing text into the string "null" rather than throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void incomingCallLeavesRecordingInInboxAndNotifies() throws Exception {
        assertTrue(AppRun.call(NUMBER));
        RecordingEntry r = latest();
        assertEquals(NUMBER, r.getLookupKey());
        assertEquals(0, r.getNameType());
        // The status code carries the duration here: 3000 ms, from the media info provider set up
        // before each test.
        assertEquals(3000, r.getStatusCode());
        assertEquals(0, r.getKind());
        assertTrue(new File(r.getPath()).isFile());
        Notification n = notification(1235);
        assertEquals(AppRun.app().getString(R.string.new_call_recorded),
                String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    @Test
    public void outgoingCallIsRecordedAsOutgoing() throws Exception {
        // answer with true, the case named outgoing here, must give name type 1 where an incoming
        // call gives 0.
        AppRun.hangUp(AppRun.answer(NUMBER, true));
        RecordingEntry r = latest();
        assertEquals(NUMBER, r.getLookupKey());
        assertEquals(1, r.getNameType());
        assertEquals(3000, r.getStatusCode());
        assertTrue(new File(r.getPath()).isFile());
        assertNotNull(notification(1235));
    }

    @Test
    public void nothingIsRecordedWithTheServiceSwitchedOff() throws Exception {
        // what the settings' confirmation stores
        CallSettings.setServiceRun(AppRun.app(), false);
        try {
            // call returns false here and no inbox row appears.
            assertFalse(AppRun.call(NUMBER));
            assertNull(latest());
        } finally {
            // Restored in finally so a failed assertion does not leave the service switched off.
            CallSettings.setServiceRun(AppRun.app(), true);
        }
    }

    @Test
    public void rebootStartsTheServiceAgainUnlessSwitchedOff() {
        AppRun.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to its receiver before the started service
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CallRecorderService.class.getName(),
                shadowOf(AppRun.app()).getNextStartedService().getComponent().getClassName());
        CallSettings.setServiceRun(AppRun.app(), false);
        try {
            AppRun.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            // The first start was consumed above, so null means the second boot started nothing.
            assertNull(shadowOf(AppRun.app()).getNextStartedService());
        } finally {
            CallSettings.setServiceRun(AppRun.app(), true);
        }
    }

    @Test
    public void callEndingBeforeTheStartDelayIsNotRecorded() throws Exception {
        // the incoming-call delay of the recording settings, longer than the call
        ServiceUtil.putIntPref(AppRun.app(), "delay_call_in", 5000);
        // The call still runs, but with no row and no notification 1235 the recording never began.
        assertTrue(AppRun.call(NUMBER));
        assertNull(latest());
        assertNull(notification(1235));
    }

    @Test
    public void silentRecordingKeepsTheRowAndWarnsInsteadOfNotifying() throws Exception {
        // the zero-samples check the main screen turns on, with the microphone as audio source
        ServiceUtil.setZeroSamplesTest(AppRun.app(), true);
        ServiceUtil.putStringPref(AppRun.app(), "audio_source", "1");
        assertTrue(AppRun.call(NUMBER));
        assertEquals(NUMBER, latest().getLookupKey());
        assertTrue(ServiceUtil.isZeroMsgConfigured(AppRun.app()));
        // The check flag is cleared once it has run, while the message flag stays set.
        assertFalse(ServiceUtil.isZeroSamplesTest(AppRun.app()));
        // The row is kept, but notification 1235 now carries the permission hint instead of the
        // usual text.
        assertEquals(AppRun.app().getString(R.string.permission_to_fix_recording_issue), text(notification(1235)));
    }
}
