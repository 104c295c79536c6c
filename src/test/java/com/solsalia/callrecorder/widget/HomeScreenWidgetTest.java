/*
 * Checks the home-screen widget against the call database and the main screen. Each widget is
 * built through the shadow widget manager from R.layout.widget_layout, and its text views are read
 * as "label, newline, count". The count tests write rows directly or record a call through AppRun.
 * The tap test goes through open(), which clicks a widget view, checks that MainActivity was the
 * activity started, builds MainActivity from that same intent and pumps the main looper until the
 * background lists have loaded.
 */
package com.solsalia.callrecorder.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solsalia.callrecorder.AppRun;
import com.solsalia.callrecorder.MainActivity;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** The home-screen widget's counts and its ways into the main screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenWidgetTest {
    /**
     * Shadow of the app's AppWidgetManager, replaced before every test; every widget is created
     * and read back through it.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        widgets = shadowOf(AppWidgetManager.getInstance(AppRun.app()));
        // a returning user, past the introduction
        AppRun.pastIntroduction();
    }

    @Test
    public void widgetShowsTheInboxAndSavedCounts() {
        // Three rows are written: a and c with 0 as the fifth argument, b with 1, and c then moved
        // to the inbox; the assertions expect two inbox rows and one saved.
        CallDatabase db = new CallDatabase(AppRun.app());
        db.openWritable();
        db.insertRecordingRow("", "/sdcard/a.amr", "5550101", 1000, 0, "", 0, 1, 2, null);
        db.insertRecordingRow("", "/sdcard/b.amr", "5550102", 2000, 1, "", 0, 1, 2, null);
        db.moveToInboxRecording(db.getRecording(db.insertRecordingRow("", "/sdcard/c.amr", "5550103", 3000, 0, "", 0, 1, 2, null)));
        // Closed before the widget exists, so the provider's first update reads the stored rows.
        db.closeDb();

        // createWidget runs the provider's update for a new id, and getViewFor returns the view
        // the resulting RemoteViews were applied to.
        View widget = widgets.getViewFor(widgets.createWidget(CallRecorderWidgetProvider.class, R.layout.widget_layout));
        assertEquals("Inbox\n2", text(widget, R.id.widgetInboxText));
        assertEquals("Saved\n1", text(widget, R.id.widgetSavedText));
    }

    @Test
    public void countsChangeAfterANewRecording() throws Exception {
        shadowOf(AppRun.app()).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE",
                "android.permission.READ_CALL_LOG", "android.permission.READ_MEDIA_AUDIO");
        // The shadow media player reports every source as 3000 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        View widget = widgets.getViewFor(widgets.createWidget(CallRecorderWidgetProvider.class, R.layout.widget_layout));
        assertEquals("Inbox\n0", text(widget, R.id.widgetInboxText));

        // The widget view is not fetched again, so the new count can only appear if recording a
        // call pushes a widget update that the shadow reapplies to this view.
        assertTrue(AppRun.call("5551234"));
        assertEquals("Inbox\n1", text(widget, R.id.widgetInboxText));
        assertEquals("Saved\n0", text(widget, R.id.widgetSavedText));
    }

    @Test
    public void tapsOpenTheMainScreenOnTheirTabOrOnSearch() throws Exception {
        View widget = widgets.getViewFor(widgets.createWidget(CallRecorderWidgetProvider.class, R.layout.widget_layout));

        // The saved text's intent must land MainActivity on page 1 with the saved item chosen in
        // the bottom bar.
        ActivityController<MainActivity> main = open(widget, R.id.widgetSavedText);
        MainActivity saved = main.get();
        assertEquals(1, ((ViewPager) saved.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(R.id.bottom_menu_saved, ((BottomNavigationView) saved.findViewById(R.id.bottom_navigation)).getSelectedItemId());

        // the main screen already open (singleTop) takes the inbox tap as a new intent
        widget.findViewById(R.id.widgetInboxText).performClick();
        Intent inbox = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), inbox.getComponent().getClassName());
        // newIntent delivers the tap to the running activity, which must switch back to page 0.
        main.newIntent(inbox);
        assertEquals(0, ((ViewPager) saved.findViewById(R.id.viewPager)).getCurrentItem());

        // A fresh activity built from the search icon's intent opens on page 1 with the toolbar's
        // search view already expanded.
        MainActivity search = open(widget, R.id.widgetSearchIcon).get();
        assertEquals(1, ((ViewPager) search.findViewById(R.id.viewPager)).getCurrentItem());
        assertTrue(((Toolbar) search.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).isActionViewExpanded());
    }

    /** Taps the view and starts the screen its pending intent names, with that intent. */
    private static ActivityController<MainActivity> open(View widget, int id) throws InterruptedException {
        // performClick fires the pending intent; Robolectric records the start rather than
        // launching anything, so getNextStartedActivity returns it.
        widget.findViewById(id).performClick();
        Intent started = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Services are bound before MainActivity is built, as everywhere else these tests start
        // the main screen or the player.
        AppRun.bindServices();
        ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class, started).setup();
        // the lists load in the background
        for (int i = 0; i < 30; i++) {
            // Each round lets background threads run for 20 ms of real time and then runs 100 ms
            // of main-looper time, so their posted results get handled. The 30 rounds take about
            // 0.6 s in real time and 3 s in looper time.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return a;
    }

    private static String text(View widget, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}
