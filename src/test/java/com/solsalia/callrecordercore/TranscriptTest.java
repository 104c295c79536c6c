/*
 * Robolectric tests that, with AccessService switched on in the secure settings, transcripts
 * enabled and overlays allowed, this edition sends neither speech-model broadcast and shows no
 * prompt to download recognition data. They also check that a bare transcript broadcast sent while
 * both the main screen and the accessibility settings are open closes neither screen. setUp
 * prepares that state before every test. The sent helper then looks through the broadcasts
 * Robolectric has recorded on the application since the test began.
 */
package com.solsalia.callrecordercore;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.solsalia.callrecorder.AppRun;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.preferences.MainPreferencesActivity;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** Call transcripts: what this edition does with them. */
@RunWith(RobolectricTestRunner.class)
public class TranscriptTest {

    @Before
    public void setUp() {
        // Granting these on the shadow application lets the app's permission checks pass without
        // any runtime dialog, so launching the main screen goes straight to its normal content.
        shadowOf(AppRun.app()).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE",
                "android.permission.READ_CALL_LOG", "android.permission.READ_MEDIA_AUDIO", "android.permission.POST_NOTIFICATIONS");
        ServiceUtil.putBooleanPref(AppRun.app(), "user_agree_to_terms", true);
        // the accessibility service on, transcripts switched on in its settings, overlays allowed
        Settings.Secure.putInt(AppRun.app().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // The entry takes the form "package/class name" for AccessService. Together with
        // ACCESSIBILITY_ENABLED set to 1, it makes the service look switched on to any code that
        // reads these secure settings.
        Settings.Secure.putString(AppRun.app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                AppRun.app().getPackageName() + "/" + AccessService.class.getName());
        ServiceUtil.putBooleanPref(AppRun.app(), "enable_accessibility_service", true);
        ServiceUtil.putBooleanPref(AppRun.app(), "accessibility_transcript_enabled", true);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Returns true if any broadcast recorded on the application so far has exactly this action,
     * and false otherwise, including when nothing has been sent. Intent extras and target package
     * are not compared.
     */
    private static boolean sent(String action) {
        for (Intent i : shadowOf(AppRun.app()).getBroadcastIntents()) if (action.equals(i.getAction())) return true;
        return false;
    }

    @Test
    public void theSpeechModelIsNotOfferedByThisEdition() {
        // The service is created and connected before the main screen launches, so the screen
        // starts with the service already running.
        AccessService access = Robolectric.setupService(AccessService.class);
        access.onServiceConnected();
        Activity main = AppRun.launch().get();
        // Runs whatever the launch posted to the main looper, so any request for the model state
        // has been sent before the checks.
        ShadowLooper.idleMainLooper();
        // the main screen asks for the model's state; only the Play edition (code 0) relays it
        assertTrue(ServiceUtil.isAccessibilityTranscriptEnabled(main));
        // Neither the model-state broadcast nor a transcript broadcast may appear anywhere in the
        // recorded list.
        assertFalse(sent("com.appstart.sr.model.state"));
        assertFalse(sent("solsalia.callrecorder.custom.intent.TRANSCRIPT"));
        // AppRun.texts gathers the screen's texts, and the speech-data download prompt must not be
        // among them.
        assertFalse(AppRun.texts(main).contains(main.getString(R.string.for_speech_to_text_you_need_to_download_speech_recognition_data)));
    }

    @Test
    public void transcriptBroadcastWithoutModelStateIsIgnored() {
        Activity main = AppRun.launch().get();
        // The settings screen is built alongside the main screen, so both are open when the
        // broadcast arrives.
        MainPreferencesActivity settings = Robolectric.buildActivity(MainPreferencesActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("main-preference-fragment"))
                .findPreference("accessibility_screen").performClick();
        // Running the looper after the click lets the accessibility sub-screen finish opening
        // before the broadcast is sent.
        ShadowLooper.idleMainLooper();
        // setPackage limits delivery to this app's receivers. The intent carries no extras, which
        // is the case of a transcript broadcast without model state.
        AppRun.app().sendBroadcast(new Intent("solsalia.callrecorder.custom.intent.TRANSCRIPT")
                .setPackage(AppRun.app().getPackageName()));
        ShadowLooper.idleMainLooper();
        // Whatever the receivers do with the empty broadcast, neither screen may have started
        // finishing.
        assertFalse(main.isFinishing());
        assertFalse(settings.isFinishing());
    }
}
