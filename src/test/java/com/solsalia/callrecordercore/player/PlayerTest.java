/*
 * Plays one recording through PlayerService, with Robolectric shadows answering for the audio.
 * setUp writes a small file and registers it with ShadowMediaPlayer as 60000 ms long. It also
 * registers a 16000-byte mono 8000 Hz AAC track with ShadowMediaExtractor, inserts the file's row
 * and binds the service that the tests query. Tests open the player from the list or through
 * ServiceUtil.openRecording, then poll with settle while the service's own thread works. They
 * check progress text, button icons, bookmarks and comments. Most tests turn the low-level player
 * off so the MediaPlayer shadow drives the position; the first keeps it on and counts the bytes
 * written to AudioTrack.
 */
package com.solsalia.callrecordercore.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.solsalia.audio.editui.AudioSeekBar;
import com.solsalia.audioservice.player.PlayerService;
import com.solsalia.callrecorder.AppRun;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.RecordingDetailsActivity;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.ServiceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The players: a one-minute recording of a call opened from the list plays through
 * PlayerService; Robolectric's MediaPlayer, MediaExtractor/MediaCodec and AudioTrack shadows stand
 * in for the audio.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The recording's file, whose path is also the key the shadows below are registered under.
     */
    private File file;
    /**
     * Row id of the inserted recording, used to look up its bookmarks and comments.
     */
    private int id;
    /**
     * Bound once in setUp so tests can poll isPlaying.
     */
    private PlayerService service;

    @Before
    public void setUp() throws Exception {
        file = new File(AppRun.app().getFilesDir(), "call.m4a");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content does not matter: the shadows registered below answer for this path.
            out.write(new byte[100]);
        }
        DataSource source = DataSource.toDataSource(file.getPath());
        // A duration of 60000 ms with no preparation delay, so the progress text can run from 0:00
        // up to 1:00.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
        // One track of 16000 bytes; the first test expects exactly this many bytes to reach the
        // audio output.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1), new byte[16000]);
        // As the recording service's AudioRecorder inserts it
        CallDatabase db = new CallDatabase(AppRun.app());
        db.openWritable();
        // The lookup key 5550100 is the text the list row shows, which the first test searches
        // for.
        id = db.insertRecordingRow("", file.getPath(), "5550100", System.currentTimeMillis(), 1, "", 0, 1, 2, null);
        db.closeDb();
        service = AppRun.bind(PlayerService.class);
    }

    @Test
    public void opensFromTheListInTheChosenPlayerAndPlays() throws Exception {
        AtomicInteger played = new AtomicInteger();
        // Adds up the bytes written to any AudioTrack; an AtomicInteger because the writes come
        // from the player's thread.
        ShadowAudioTrack.OnAudioDataWrittenListener sink = (track, data, format) -> played.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(sink);
        try {
            Activity main = AppRun.launch().get();
            RecyclerView list = main.findViewById(R.id.rec_list);
            // Lays the list out again on each round, because the rows are bound after the database
            // load finishes.
            settle(() -> {
                layout(list);
                return list.getChildCount() > 0;
            });
            rowShowing(list, "5550100").performClick();
            Intent details = Shadows.shadowOf(main).getNextStartedActivity();
            Activity detailsScreen = Robolectric.buildActivity(RecordingDetailsActivity.class, details).setup().get();
            ListView actions = detailsScreen.findViewById(R.id.list);
            // Finds the play action by its label and clicks it; the play intent is then found on
            // the application shadow.
            for (int i = 0; i < actions.getAdapter().getCount(); i++) {
                if (detailsScreen.getString(R.string.details_play).equals(actions.getAdapter().getItem(i))) {
                    actions.performItemClick(null, i, i);
                }
            }
            Intent play = Shadows.shadowOf(AppRun.app()).getNextStartedActivity();
            assertEquals(AdvancedPlayerActivity.class.getName(), play.getComponent().getClassName());
            assertEquals(file.getPath(), play.getStringExtra("filepath"));

            // A fresh install on Android 9+ turns the low-level player on: the file is decoded and
            // its samples written to the audio output
            Robolectric.buildActivity(AdvancedPlayerActivity.class, play).setup();
            // Waits for all 16000 bytes to be written, up to the 5 s cap in settle.
            settle(() -> played.get() == 16000);
            assertEquals(16000, played.get());
        } finally {
            // The listener is static in ShadowAudioTrack, so it is removed even on failure to keep
            // it out of later tests.
            ShadowAudioTrack.removeAudioDataListener(sink);
        }
    }

    @Test
    public void withTheLowLevelPlayerOffMediaPlayerPlaysAndShareModeOpensTheSimpleScreen() throws Exception {
        lowLevelPlayerOff();
        Activity player = openAdvanced();
        assertTrue(service.isPlaying());
        // Advancing the main looper by 5 s advances the MediaPlayer shadow's position to 5000 ms,
        // shown as "0:05".
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("0:05", awaitText(player, R.id.callProgress, "0:05"));

        // With the simple implementation set, share mode opens SimplePlayerActivity; with
        // "player-custom" it opens the low-level one.
        ServiceUtil.openRecordingInShareMode(AppRun.app(), recording());
        assertEquals(SimplePlayerActivity.class.getName(),
                Shadows.shadowOf(AppRun.app()).getNextStartedActivity().getComponent().getClassName());
        ServiceUtil.putStringPref(AppRun.app(), "audio-player-impl", "player-custom");
        ServiceUtil.openRecordingInShareMode(AppRun.app(), recording());
        assertEquals(SimplePlayerActivityLowLevel.class.getName(),
                Shadows.shadowOf(AppRun.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pauseResumeAndSeekMoveThePosition() throws Exception {
        lowLevelPlayerOff();
        AdvancedPlayerActivity player = openAdvanced();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        awaitText(player, R.id.callProgress, "0:05");

        player.findViewById(R.id.btnPlay).performClick();
        // Waits until the button shows the play icon, meaning the pause reached the service.
        settle(() -> icon(player, R.id.btnPlay) == R.drawable.ic_big_play);
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.ic_big_play, icon(player, R.id.btnPlay));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Clock time and real time both pass while paused, and the progress must still read 0:05.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals("0:05", text(player, R.id.callProgress));

        player.findViewById(R.id.btnPlay).performClick();
        settle(() -> icon(player, R.id.btnPlay) == R.drawable.ic_big_pause);
        assertTrue(service.isPlaying());
        assertEquals(R.drawable.ic_big_pause, icon(player, R.id.btnPlay));
        // After resuming, 2 s more move the position from 5 s to 7 s, shown as "0:07".
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0:07", awaitText(player, R.id.callProgress, "0:07"));

        // Forward adds 10 s (7 to 17), and replay takes them back (17 to 7).
        player.findViewById(R.id.forwardButton).performClick();
        assertEquals("0:17", awaitText(player, R.id.callProgress, "0:17"));
        player.findViewById(R.id.replayButton).performClick();
        assertEquals("0:07", awaitText(player, R.id.callProgress, "0:07"));
        SeekBar bar = ((AudioSeekBar) player.findViewById(R.id.audioSeekBar)).getSeekBar();
        // The seek bar works in milliseconds: 42000 seeks to "0:42" once tracking stops.
        bar.setProgress(42000);
        player.onStopTrackingTouch(bar);
        assertEquals("0:42", awaitText(player, R.id.callProgress, "0:42"));
    }

    @Test
    public void aBookmarkAtThePositionIsListedJumpsThereAndIsDeleted() throws Exception {
        lowLevelPlayerOff();
        AdvancedPlayerActivity player = openAdvanced();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        awaitText(player, R.id.callProgress, "0:05");

        // Adding a bookmark stores the current position and switches the pager to the bookmarks
        // page, index 2.
        player.findViewById(R.id.bookmarkButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, ((ViewPager) player.findViewById(R.id.pagerPlayer)).getCurrentItem());
        CallDatabase db = new CallDatabase(AppRun.app());
        db.openReadable();
        List<?> stored = db.getBookmarks(id, 0);
        db.closeDb();
        assertEquals(1, stored.size());
        // The stored time is in milliseconds; divided by 1000 it gives the 5 s position.
        assertEquals(5, ((app.bookmarks.Bookmark) stored.get(0)).getTime() / 1000);
        RecyclerView list = player.findViewById(R.id.bookmarkList);
        layout(list);
        View row = rowShowing(list, "0:05");
        assertTrue(texts(row).contains(player.getString(R.string.last_added)));

        // Moves to 0:15 first, so a click on the row visibly jumps back to 0:05.
        player.findViewById(R.id.forwardButton).performClick();
        awaitText(player, R.id.callProgress, "0:15");
        row.performClick();
        assertEquals("0:05", awaitText(player, R.id.callProgress, "0:05"));

        // A long click starts selection and shows the bar with delete; the dialog then confirms
        // the delete.
        row.performLongClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.bookmarkSelectionBar).getVisibility());
        player.findViewById(R.id.bookmarkDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        db.openReadable();
        assertEquals(0, db.countBookmarks(id, 0));
        db.closeDb();
        layout(list);
        // After the delete, both the database count and the list are empty.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void theCommentPageShowsAndSavesTheComment() throws Exception {
        CallDatabase db = new CallDatabase(AppRun.app());
        db.openWritable();
        // The subject comes back through getExtraInfo and the body through getGroupKey, as the
        // final assertions show.
        db.updateComments(id, "Plumber", "Comes on Monday");
        db.closeDb();
        lowLevelPlayerOff();
        AdvancedPlayerActivity player = openAdvanced();
        ((androidx.appcompat.widget.Toolbar) player.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(2, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ViewPager) player.findViewById(R.id.pagerPlayer)).getCurrentItem());
        EditText subject = player.findViewById(R.id.commentSubject);
        EditText body = player.findViewById(R.id.commentBody);
        assertEquals("Plumber", subject.getText().toString());
        assertEquals("Comes on Monday", body.getText().toString());

        subject.setText("Plumber Bob");
        body.setText("Comes on Tuesday");
        ((ViewPager) player.findViewById(R.id.pagerPlayer)).setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        db.openReadable();
        RecordingEntry saved = db.getRecording(id);
        db.closeDb();
        assertEquals("Plumber Bob", saved.getExtraInfo());
        assertEquals("Comes on Tuesday", saved.getGroupKey());
    }

    private void lowLevelPlayerOff() {
        // What the player settings page writes when the low-level player is turned off
        ServiceUtil.putBooleanPref(AppRun.app(), "player_low_level", false);
        // Both preferences are written, as the settings page does. The low-level flag alone is not
        // what share mode reads, since the impl value picks its screen.
        ServiceUtil.putStringPref(AppRun.app(), "audio-player-impl", "player-simple");
    }

    private RecordingEntry recording() {
        CallDatabase db = new CallDatabase(AppRun.app());
        db.openReadable();
        try {
            // The finally block closes the database even though the row is returned from inside
            // the try.
            return db.getRecording(id);
        } finally {
            db.closeDb();
        }
    }

    /** The player as the list opens it (ServiceUtil.openRecording), playing. */
    private AdvancedPlayerActivity openAdvanced() throws Exception {
        ServiceUtil.openRecording(AppRun.app(), recording());
        Intent play = Shadows.shadowOf(AppRun.app()).getNextStartedActivity();
        AdvancedPlayerActivity player = Robolectric.buildActivity(AdvancedPlayerActivity.class, play).setup().get();
        // Waits until the service reports playing, so every caller starts from a running player.
        settle(service::isPlaying);
        return player;
    }

    /** Runs the main looper until done holds, while the player service's thread works. */
    static void settle(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 s. Running out of rounds does not fail here; the
        // callers' assertions report the state.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The text of the view once it shows expected, or what it shows after a while. */
    static String awaitText(Activity activity, int id, String expected) throws InterruptedException {
        // Returns the text actually shown, so a mismatch shows the real value in the caller's
        // assertEquals.
        settle(() -> expected.equals(text(activity, id)));
        return text(activity, id);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int icon(Activity activity, int id) {
        // The shadow records which drawable resource the image came from, so the icon can be
        // compared with R.drawable ids.
        return Shadows.shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void layout(View view) {
        // An exact 480 by 800 measure and layout lets the RecyclerView create its rows without a
        // window attached.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    private static View rowShowing(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        // Fails with the text that was looked for when no laid-out row shows it.
        throw new AssertionError("no row shows " + text);
    }

    private static List<String> texts(View view) {
        List<String> out = new java.util.ArrayList<>();
        // Invisible views, and everything under them, add no text.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Removes the left-to-right mark U+200E, so numbers and times compare with plain strings.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString().replace("\u200e", ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
