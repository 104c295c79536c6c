/*
 * Shows that a caller's name read by the accessibility service lands on the recording even when
 * the phone's broadcasts carry no number. setUp registers a fake contacts provider and withholds
 * the call-log permission. It also enables AccessService in secure settings and sets the
 * manufacturer to samsung. The test connects the service, answers a call with no number and feeds
 * it one in-call window event holding the name. After hang-up, the row's lookup key must be the
 * contact's number and its contact name must be the name on screen.
 */
package com.solsalia.callrecordercore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import com.solsalia.callrecorder.AppRun;
import com.solsalia.callrecorder.CallRecorderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The accessibility service reads the caller's name from the in-call screen. */
@RunWith(RobolectricTestRunner.class)
public class CallerNameTest {

    /** The device's contacts: Ann Lee, 555-1234, found by her name or as her phone row. */
    public static class Contacts extends ContentProvider {
        /**
         * Answers every query from its first selection argument alone: "Ann Lee" or "7" return the
         * one row, anything else an empty cursor. A null argument array also gives an empty
         * cursor, while an empty array throws.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            if (args != null && (args[0].equals("Ann Lee") || args[0].equals("7"))) cursor.addRow(new Object[]{"7", "Ann Lee", "555-1234"});
            return cursor;
        }

        /**
         * Only queries matter here; the write methods change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        // Registered under the contacts authority, so the app's content-resolver queries for
        // contacts reach this class.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        // without the call-log permission the phone's broadcasts carry no number
        shadowOf(AppRun.app()).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE",
                "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_CONTACTS");
        AppRun.pastIntroduction();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // the app's accessibility service switched on in the phone's settings, on a Samsung phone
        Settings.Secure.putInt(AppRun.app().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(AppRun.app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                AppRun.app().getPackageName() + "/" + AccessService.class.getName());
        ShadowBuild.setManufacturer("samsung");
    }

    @Test
    public void callerNameOnTheInCallScreenIsStoredOnTheRecording() throws Exception {
        AccessService access = Robolectric.setupService(AccessService.class);
        // Called by hand, since setupService does not connect an accessibility service.
        access.onServiceConnected();
        // No number is passed, so only the name on screen can identify the caller.
        ServiceController<CallRecorderService> call = AppRun.answer(null, false);

        AccessibilityEvent screen = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        // The event comes from the in-call package and carries a status line followed by the name.
        screen.setPackageName("com.samsung.android.incallui");
        screen.getText().add("Incoming call");
        screen.getText().add("Ann Lee");
        access.onAccessibilityEvent(screen);
        // Runs whatever the service posted to the main thread before the call ends.
        ShadowLooper.idleMainLooper();
        AppRun.hangUp(call);

        RecordingEntry r = AutomaticRecordingTest.latest();
        // The key has no dash, unlike the provider's 555-1234, so the stored number differs in
        // form from the contact's.
        assertEquals("5551234", r.getLookupKey());
        assertEquals("Ann Lee", r.getContactName());
    }
}
