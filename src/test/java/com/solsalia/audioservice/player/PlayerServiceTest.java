/*
 * Plays one recording through AdvancedPlayerActivity and PlayerService, opening it the way the
 * list does. Robolectric's MediaPlayer shadow decides, per file path, whether playback runs with a
 * given duration or throws on preparation. setUp writes a small file, selects the simple player
 * with the low-level player off, and binds a real PlayerService so the activity's bind reaches
 * that instance. The service works on its own thread, so the checks wait through settle, which
 * idles the main looper until a condition holds. The notification is read back by the service's
 * id, and the play button's state is read from the drawable resource it was created from.
 */
package com.solsalia.audioservice.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.session.MediaSessionManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solsalia.callrecorder.AppRun;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.player.AdvancedPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * The advanced player plays through PlayerService: media session, playback
 * notification, media buttons, and a file that cannot be played. Robolectric's MediaPlayer shadow
 * stands in for the audio.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * notification() looks only at this id, so it has to be the id PlayerService posts its
     * playback notification under.
     */
    private static final int NOTIFICATION_ID = 112244;
    private File file;
    private PlayerService service;

    @Before
    public void setUp() throws Exception {
        file = new File(AppRun.app().getFilesDir(), "call.m4a");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes are never decoded: the shadow registered for this path decides whether
            // playback succeeds.
            out.write(new byte[100]);
        }
        // The player settings with the low-level player off
        ServiceUtil.putBooleanPref(AppRun.app(), "player_low_level", false);
        ServiceUtil.putStringPref(AppRun.app(), "audio-player-impl", "player-simple");
        // The service is bound before any activity opens, so the activity's bindService gets this
        // instance's binder.
        service = AppRun.bind(PlayerService.class);
    }

    @Test
    public void playsWithItsMediaSessionAndNotificationAndAMediaButtonPausesIt() throws Exception {
        // Registers a 60000 ms duration with no preparation delay for this path, so playback can
        // start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AdvancedPlayerActivity player = open();
        // The first action turning to Pause shows that playback started and the notification was
        // rebuilt for the playing state.
        settle(() -> notification() != null && "Pause".contentEquals(notification().actions[0].title));
        assertTrue(service.isPlaying());
        assertNotNull(service.getSessionToken());
        Notification playing = notification();
        assertEquals(Notification.CATEGORY_TRANSPORT, playing.category);
        // The notification carries the session token, which is what lets system media controls
        // attach to this session.
        assertEquals(service.getSessionToken().getToken(), playing.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertEquals(AdvancedPlayerActivity.class.getName(),
                Shadows.shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Pause", playing.actions[0].title);

        // A headset's pause key: the manifest's MediaButtonReceiver hands it to the service
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(AppRun.app().getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        // The broadcast goes through the manifest's receiver, but Robolectric only records the
        // service start it makes, so the loop below searches the started-service queue for it.
        AppRun.app().sendBroadcast(key);
        ShadowLooper.idleMainLooper();
        Intent forwarded = Shadows.shadowOf(AppRun.app()).getNextStartedService();
        // Other service starts are skipped; if no ACTION_MEDIA_BUTTON start is queued, forwarded
        // ends null and the next assertion throws.
        while (forwarded != null && !Intent.ACTION_MEDIA_BUTTON.equals(forwarded.getAction())) {
            forwarded = Shadows.shadowOf(AppRun.app()).getNextStartedService();
        }
        assertEquals(PlayerService.class.getName(), forwarded.getComponent().getClassName());
        service.onStartCommand(forwarded, 0, 2);
        // Robolectric has no media session service: deliver the key to the session as it does
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        // dispatchMediaButton is hidden and is called by reflection, with the app itself as the
        // sender, so the session callback receives the key.
        ReflectionHelpers.callInstanceMethod(session.getMediaSession(), "dispatchMediaButton",
                ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                        new MediaSessionManager.RemoteUserInfo(AppRun.app().getPackageName(), 0, 0)),
                ClassParameter.from(Intent.class, forwarded));
        // Waiting on the button icon makes sure the pause has reached the screen, not only the
        // service.
        settle(() -> icon(player) == R.drawable.ic_big_play);
        assertFalse(service.isPlaying());
        assertEquals("Play", notification().actions[0].title);
        assertEquals(R.drawable.ic_big_play, icon(player));
    }

    @Test
    public void aFileThatCannotBePlayedStopsTheServiceAndLeavesNoNotification() throws Exception {
        // Preparation of this path throws, which is the unplayable-file case.
        ShadowMediaPlayer.addException(DataSource.toDataSource(file.getPath()), new IOException("Unsupported format"));
        AdvancedPlayerActivity player = open();
        // The wait needs both the service stopping itself and the button reset, since checking
        // only one could let the other race past the assertions.
        settle(() -> Shadows.shadowOf(service).isStoppedBySelf() && icon(player) == R.drawable.ic_big_play);
        assertTrue(Shadows.shadowOf(service).isStoppedBySelf());
        assertFalse(service.isPlaying());
        assertNull(notification());
        assertEquals(R.drawable.ic_big_play, icon(player));
        // The progress text is back at zero after the failed start.
        assertEquals("0:00", ((TextView) player.findViewById(R.id.callProgress)).getText().toString());
    }

    /** A call recording opened as the list opens it. */
    private AdvancedPlayerActivity open() throws Exception {
        // A row pointing at the test file is inserted and opened through
        // ServiceUtil.openRecording, just as the list does, and the database is closed before the
        // activity is built.
        CallDatabase db = new CallDatabase(AppRun.app());
        db.openWritable();
        int id = db.insertRecordingRow("", file.getPath(), "5550100", System.currentTimeMillis(), 1, "", 0, 1, 2, null);
        ServiceUtil.openRecording(AppRun.app(), db.getRecording(id));
        db.closeDb();
        // openRecording only records the activity start; building the activity from that same
        // intent gives it the extras the list would pass.
        Intent play = Shadows.shadowOf(AppRun.app()).getNextStartedActivity();
        return Robolectric.buildActivity(AdvancedPlayerActivity.class, play).setup().get();
    }

    private static int icon(AdvancedPlayerActivity player) {
        // getCreatedFromResId tells which resource the current drawable was inflated from, so the
        // play and pause states compare by resource id.
        return Shadows.shadowOf(((ImageButton) player.findViewById(R.id.btnPlay)).getDrawable()).getCreatedFromResId();
    }

    private Notification notification() {
        return Shadows.shadowOf(AppRun.app().getSystemService(NotificationManager.class)).getNotification(NOTIFICATION_ID);
    }

    /** Runs the main looper until done holds, while the service's thread works. */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        // The loop runs up to 200 rounds of 25 ms, about 5 s in all, and does not fail on timeout,
        // so the assertions after it decide. The final idle runs whatever the last round posted.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }
}
