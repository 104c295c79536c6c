/*
 * Cuts clips from real WAV recordings and follows them through conversion and sharing. wavCall
 * writes an 8-bit mono file and its database row. markInThePlayer opens the player, sets the seek
 * bar and presses the edit and cut buttons. Save or share then starts a converterservice.convert
 * request, which convertRequest picks out and convert runs to completion. clipOf finds the clip
 * row in the clips database by its ranking, which holds the source recording's id. Clip lengths
 * are checked as WAV bytes minus the 44-byte header, at 8000 bytes a second.
 */
package com.solsalia.callrecordercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;

import com.solsalia.audio.editui.AudioSeekBar;
import com.solsalia.audioservice.coverter.ConverterService;
import com.solsalia.callrecorder.AppRun;
import com.solsalia.callrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/** Cutting clips in the player, share-or-convert from the list, and the share screen. */
@RunWith(RobolectricTestRunner.class)
public class ClipsTest {
    /** 8 kHz, 8-bit mono PCM: 8000 bytes a second. */
    private static final int RATE = 8000;

    /**
     * Writes the lowest bytes bytes of value, least significant first. For example, 40036 (0x9C64)
     * as four bytes becomes 0x64, 0x9C, 0x00, 0x00.
     */
    private static void le(DataOutputStream out, int value, int bytes) throws Exception {
        for (int i = 0; i < bytes; i++) out.write((value >> (8 * i)) & 0xFF);
    }

    /** A call recorded as WAV, stored as the recording service stores it. */
    static RecordingEntry wavCall(int seconds) throws Exception {
        File dir = new File(AppRun.app().getFilesDir(), "calls");
        dir.mkdirs();
        // nanoTime keeps file names distinct when several calls are made in one test.
        File file = new File(dir, "call" + System.nanoTime() + ".wav");
        // A 5 s call gives 40000 data bytes and a 40044-byte file.
        int size = RATE * seconds;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // The RIFF size counts everything after these first 8 bytes: 36 header bytes plus the
            // data.
            le(out, 36 + size, 4);
            out.writeBytes("WAVEfmt ");
            le(out, 16, 4);
            le(out, 1, 2);
            le(out, 1, 2);
            le(out, RATE, 4);
            // With one channel of 8 bits, the byte rate equals the sample rate and the block align
            // is 1.
            le(out, RATE, 4);
            le(out, 1, 2);
            le(out, 8, 2);
            out.writeBytes("data");
            le(out, size, 4);
            out.write(new byte[size]);
        }
        // Tells the shadow player this path lasts seconds * 1000 ms; without it the player would
        // get no duration for the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        CallDatabase db = new CallDatabase(AppRun.app());
        db.openWritable();
        try {
            int id = db.insertRecordingRow("", file.getPath(), "5550100", System.currentTimeMillis(), 1, "", 0, 1, 2, null);
            db.updateDuration(id, seconds * 1000);
            // "Offer" is what the share intent later carries as its subject.
            db.updateComments(id, "Offer", "Prices for May");
            return db.getRecording(id);
        } finally {
            db.closeDb();
        }
    }

    @Before
    public void fileProvider() {
        AppRun.forgetFileProviderRoots();
    }

    static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The convert request that the app sent to ConverterService. */
    static Intent convertRequest() {
        Intent intent;
        // Drains started services in order and discards everything but the convert request, so a
        // second call sees only later starts.
        while ((intent = shadowOf(AppRun.app()).getNextStartedService()) != null)
            if ("converterservice.convert".equals(intent.getAction())) return intent;
        throw new AssertionError("no conversion started");
    }

    /** Runs the request on the converter service until it ends. */
    static ConverterService convert(Intent request) throws Exception {
        // Runs the service by hand with start id 1; any start ids after that come from the caller.
        ConverterService service = Robolectric.buildService(ConverterService.class, request).create()
                .startCommand(0, 1).get();
        // Polls for up to 400 × 25 ms = 10 s, and the assertion fails if the conversion is still
        // running after that.
        for (int i = 0; i < 400 && service.isRunning(); i++) Thread.sleep(25);
        assertFalse(service.isRunning());
        settle();
        return service;
    }

    static RecordingEntry clipOf(RecordingEntry recording) {
        // true opens the clips database, not the recordings one.
        CallDatabase clips = CallDatabase.create(AppRun.app(), true);
        clips.openReadable();
        try {
            // The clips list's query
            for (Object clip : clips.getStatusOneRecordings())
                if (((RecordingEntry) clip).getRanking() == recording.getId()) return (RecordingEntry) clip;
            return null;
        } finally {
            clips.closeDb();
        }
    }

    /** Audio bytes of a WAV file written by the cut. */
    static long audioBytes(String path) {
        // For a 2 s clip this is 16000.
        return new File(path).length() - 44;
    }

    static Intent nextActivity() {
        return shadowOf(AppRun.app()).getNextStartedActivity();
    }

    static Activity start(Intent intent) throws Exception {
        // asSubclass throws if the started component is not an Activity.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /** Opens the recording in the player and marks [fromMs, toMs) in its edit mode. */
    static Activity markInThePlayer(RecordingEntry recording, int fromMs, int toMs) throws Exception {
        AppRun.bindServices();
        ServiceUtil.openRecording(AppRun.app(), recording);
        Activity player = start(nextActivity());
        settle();
        SeekBar seekBar = ((AudioSeekBar) player.findViewById(R.id.audioSeekBar)).getSeekBar();
        // As the player sets it when playback reports the duration
        seekBar.setMax(recording.getStatusCode());
        // The edit button takes the current progress as the start of the range, and cut takes the
        // end.
        seekBar.setProgress(fromMs);
        player.findViewById(R.id.editButton).performClick();
        seekBar.setProgress(toMs);
        player.findViewById(R.id.cutButton).performClick();
        // Cleared so that the next started activity a caller reads is the one save or share
        // starts.
        shadowOf(AppRun.app()).clearNextStartedActivities();
        return player;
    }

    static void save(Activity player) {
        player.findViewById(R.id.saveButton).performClick();
    }

    @Test
    public void cuttingARangeInThePlayerMakesAClip() throws Exception {
        RecordingEntry recording = wavCall(5);
        // 1000 to 3000 ms is 2 s, so 16000 audio bytes are expected.
        save(markInThePlayer(recording, 1000, 3000));
        convert(convertRequest());

        RecordingEntry clip = clipOf(recording);
        assertNotNull(clip);
        assertEquals(2 * RATE, audioBytes(clip.getPath()));
        assertEquals("5550100", clip.getLookupKey());
        assertEquals(recording.getNameType(), clip.getNameType());
        // Notification 1236 on channel ChannelNewClip must open ShareActivity when tapped.
        Notification notification = shadowOf((NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1236);
        assertEquals("ChannelNewClip", notification.getChannelId());
        assertEquals(ShareActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theShareScreensShareSendsTheClip() throws Exception {
        RecordingEntry recording = wavCall(5);
        save(markInThePlayer(recording, 0, 2000));
        // The share screen's intent is taken before conversion and the screen is started only
        // after it has finished.
        Intent shareScreen = nextActivity();
        convert(convertRequest());

        Activity share = start(shareScreen);
        shadowOf(AppRun.app()).clearNextStartedActivities();
        share.findViewById(R.id.shareButton).performClick();

        // The share button starts a chooser; the actual send intent sits inside it as
        // EXTRA_INTENT.
        Intent send = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(new File(clipOf(recording).getPath()).getName(), stream.getLastPathSegment());
        assertEquals("Offer", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.isFinishing());
    }

    private static void findMenuItems(View view, ArrayList<ActionMenuItemView> out) {
        // Depth-first walk that collects every action-menu button under view.
        if (view instanceof ActionMenuItemView) out.add((ActionMenuItemView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findMenuItems(((ViewGroup) view).getChildAt(i), out);
    }

    /** A wide screen, so that the selection bar shows Share beside Delete. */
    @Test
    @Config(qualifiers = "w820dp-h1180dp")
    public void shareOrConvertFromTheListSharesTheCut() throws Exception {
        RecordingEntry recording = wavCall(5);
        Activity main = RecordingDetailsTest.launch();
        // Long press selects the recording, then Share in the selection bar
        RecordingDetailsTest.listRow(main).performLongClick();
        // Gives the selection bar 500 ms of looper time to appear.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        ArrayList<ActionMenuItemView> items = new ArrayList<>();
        findMenuItems(main.getWindow().getDecorView(), items);
        for (ActionMenuItemView item : items)
            if (item.getItemData().getTitle().equals(main.getString(R.string.share))) item.performClick();
        settle();
        // "Cut and share" in the share-or-convert dialog opens the player to cut
        shadowOf(AppRun.app()).clearNextStartedActivities();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Activity player = start(nextActivity());
        settle();
        SeekBar seekBar = ((AudioSeekBar) player.findViewById(R.id.audioSeekBar)).getSeekBar();
        // In this mode cut sets both ends: 1000 and 4000 ms give 3 s, that is 24000 bytes.
        seekBar.setMax(5000);
        seekBar.setProgress(1000);
        player.findViewById(R.id.cutButton).performClick();
        seekBar.setProgress(4000);
        player.findViewById(R.id.cutButton).performClick();
        shadowOf(AppRun.app()).clearNextStartedActivities();
        // Share rather than save starts the share screen in a mode that sends without a tap.
        player.findViewById(R.id.shareButton).performClick();
        Intent shareScreen = nextActivity();
        convert(convertRequest());

        // The share screen shares the result at once
        Activity share = start(shareScreen);
        RecordingEntry clip = clipOf(recording);
        assertEquals(3 * RATE, audioBytes(clip.getPath()));
        // No button is pressed, so the send chooser must come from the share screen starting up.
        Intent send = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(new File(clip.getPath()).getName(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        assertTrue(share.isFinishing());
    }

    /** A recording cut short: its header tells 9 s, its file holds 5 s. */
    static RecordingEntry cutShortCall() throws Exception {
        RecordingEntry recording = wavCall(9);
        try (RandomAccessFile file = new RandomAccessFile(recording.getPath(), "rw")) {
            // The file keeps 5 s of data (44 + 40000 bytes), while the header and the registered
            // duration still say 9 s.
            file.setLength(44 + 5 * RATE);
        }
        return recording;
    }

    @Test
    public void aRangePastTheEndIsCutToTheEndOrFails() throws Exception {
        RecordingEntry recording = cutShortCall();
        // 3000 to 9000 ms is clipped at the 5 s end of the data, leaving 2 s, that is 16000 bytes.
        save(markInThePlayer(recording, 3000, 9000));
        convert(convertRequest());
        assertEquals(2 * RATE, audioBytes(clipOf(recording).getPath()));

        // Nothing of the range is in the file
        RecordingEntry later = cutShortCall();
        // 6000 ms lies past the 5 s of data, so no clip row is written.
        save(markInThePlayer(later, 6000, 8000));
        convert(convertRequest());
        assertNull(clipOf(later));
    }

    @Test
    public void aConversionThatFailsIsReportedOnTheShareScreen() throws Exception {
        RecordingEntry recording = wavCall(5);
        Activity player = markInThePlayer(recording, 1000, 2000);
        // The file is gone meanwhile, removed behind the app's back
        assertTrue(new File(recording.getPath()).delete());
        Intent bind = new Intent(AppRun.app(), ConverterService.class);
        ServiceController<ConverterService> service = Robolectric.buildService(ConverterService.class, bind).create();
        // bindService with this intent now returns this instance's binder, so the share screen
        // watches the same service the test runs.
        shadowOf(AppRun.app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(AppRun.app(), ConverterService.class), service.get().onBind(bind));
        save(player);
        Intent request = convertRequest();
        // The share screen listens while the conversion runs
        Activity share = start(nextActivity());
        // Start id 1 for the failing request; the loop below continues with ids 2 and 3.
        service.withIntent(request).startCommand(0, 1);
        for (int i = 0; i < 400 && service.get().isRunning(); i++) Thread.sleep(25);
        settle();

        assertFalse(service.get().isRunning());
        assertEquals(share.getString(R.string.convert_failed), ((TextView) share.findViewById(R.id.textView)).getText().toString());
        assertNull(clipOf(recording));
        // A failed conversion posts no clip notification 1236.
        assertNull(shadowOf((NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1236));

        // The share screen keeps the service bound: after a failed and a finished conversion, the next cut still converts
        for (int startId = 2; startId <= 3; startId++) {
            RecordingEntry next = wavCall(5);
            save(markInThePlayer(next, 1000, 2000));
            // The same service instance takes each new request with a rising start id.
            service.withIntent(convertRequest()).startCommand(0, startId);
            for (int i = 0; i < 400 && service.get().isRunning(); i++) Thread.sleep(25);
            settle();
            assertNotNull(clipOf(next));
        }
    }
}
