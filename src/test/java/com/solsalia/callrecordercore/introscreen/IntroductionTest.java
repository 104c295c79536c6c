/*
 * Drives IntroductionActivity under Robolectric, starting the way the app does: MainActivity's
 * launch picks a page set through the intro_set_type extra and finishes itself. Each test checks
 * the page list in introPages, presses Next, and meets a page's condition by granting permissions
 * or enabling the accessibility service in secure settings. A pause and resume then makes the page
 * check the condition again. Preferences such as user_agree_to_terms carry the outcome to later
 * launches, so tests also check whether the next main start hands over again. The helpers open the
 * intents, fetch the Next button after idling the looper and assert the hand-over back to
 * MainActivity.
 */
package com.solsalia.callrecordercore.introscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;
import androidx.viewpager.widget.ViewPager;

import com.solsalia.callrecorder.AppRun;
import com.solsalia.callrecorder.MainActivity;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.AccessService;
import com.solsalia.callrecordercore.LayoutResolver.LayoutKey;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.preferences.MainPreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The first-run introduction and the partial ones its callers open. */
@RunWith(RobolectricTestRunner.class)
public class IntroductionTest {

    /**
     * Shorthand for the application context that every helper and test reads and writes
     * preferences through.
     */
    private static Context app() {
        return AppRun.app();
    }

    /**
     * Asserts the intent targets IntroductionActivity before building it, so a wrong hand-over
     * fails here. setup runs create, start and resume.
     */
    private static ActivityController<IntroductionActivity> open(Intent intent) {
        assertEquals(IntroductionActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(IntroductionActivity.class, intent).setup();
    }

    /** The intro the main screen hands over to: it finishes and starts the intro. */
    private static Intent introFromStart(int type) {
        // On the starts these tests set up, MainActivity finishes right away and hands over to the
        // introduction.
        Activity main = AppRun.launch().get();
        assertTrue(main.isFinishing());
        // Robolectric still resumes the finished screen, which may start more (a permission request)
        Intent intent;
        // Skips other queued starts until one targets IntroductionActivity. If none is queued, the
        // loop ends by throwing, which fails the test.
        do {
            intent = shadowOf(main).getNextStartedActivity();
        } while (!IntroductionActivity.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName()));
        // The -1 default makes a missing extra fail, because the expected types are 0 and up.
        assertEquals(type, intent.getIntExtra("intro_set_type", -1));
        return intent;
    }

    /**
     * Idles first so pending changes to the button's label and enabled state are applied before it
     * is returned.
     */
    private static Button next(Activity intro) {
        ShadowLooper.idleMainLooper();
        return intro.findViewById(R.id.btn_next);
    }

    private static int page(Activity intro) {
        return ((ViewPager) intro.findViewById(R.id.view_pager)).getCurrentItem();
    }

    /**
     * commit writes at once, so the agreement is in place before the next launch reads it.
     */
    private static void agreed() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("user_agree_to_terms", true).commit();
    }

    /**
     * The runtime permissions the permissions page waits for before it enables Next.
     */
    private static void grantPermissions() {
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    /** What the user does in the system's accessibility settings. */
    private static void enableAccessibilityService() {
        // Both the global switch and the "package/class" entry in the enabled services list are
        // set, as the system writes them when the user turns the service on.
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app().getPackageName() + "/" + AccessService.class.getName());
    }

    /**
     * A finished intro both finishes itself and starts MainActivity as its next activity.
     */
    private static void assertHandsOverToMain(IntroductionActivity intro) {
        assertTrue(intro.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstStartOpensTheIntroduction() {
        // With no agreement stored, the first start opens page set 0 on its first page.
        IntroductionActivity intro = open(introFromStart(0)).get();

        assertEquals(0, page(intro));
        assertEquals(LayoutKey.USER_AGREEMENT_INTRO, intro.introPages.getIntroType(0));
        assertTrue(AppRun.texts(intro).contains(app().getString(R.string.user_agreement)));
        // On the agreement page, the Next button is labelled Agree.
        assertEquals(app().getString(R.string.agree), next(intro).getText().toString());
    }

    @Test
    public void agreeingAndGoingThroughThePagesEndsOnTheMainScreen() {
        ActivityController<IntroductionActivity> c = open(introFromStart(0));
        IntroductionActivity intro = c.get();
        // The full set, in order: agreement, permissions, Android 10 configuration, optimizations
        // and theme.
        assertEquals(Arrays.asList(LayoutKey.USER_AGREEMENT_INTRO, LayoutKey.PERMISSIONS_INTRO,
                LayoutKey.ANDROID_10_CONFIGURATION_INTRO, LayoutKey.OPTIMIZATIONS_INTRO, LayoutKey.THEME_INTRO),
                intro.introPages.introIds);

        // Agreeing stores the preference and moves to page 1.
        next(intro).performClick();
        assertTrue(ServiceUtil.getBooleanPref(app(), "user_agree_to_terms", false));
        assertEquals(1, page(intro));

        // Permissions: Next waits for them; the system asks and the user grants.
        assertFalse(next(intro).isEnabled());
        // The button starts the system's permission request activity.
        intro.findViewById(R.id.button_give_permissions).performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(intro).getNextStartedActivity().getAction());
        grantPermissions();
        // Pause and resume bring the intro back in front, so the page checks the permissions
        // again.
        c.pause().resume();
        // Granting the permissions must not end the intro; the user still moves on with Next.
        assertFalse(intro.isFinishing());
        next(intro).performClick();

        // Android 10 configuration: Next waits for the accessibility service.
        assertEquals(2, page(intro));
        assertFalse(next(intro).isEnabled());
        // The button sends the user to the system accessibility settings.
        intro.findViewById(R.id.button_set_android_10_configuration).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(intro).getNextStartedActivity().getAction());
        enableAccessibilityService();
        c.pause().resume();
        next(intro).performClick();

        // The optimizations page has no condition, so Next moves on at once.
        assertEquals(3, page(intro));
        next(intro).performClick();
        assertEquals(4, page(intro));
        Button finish = next(intro);
        // On the last page the button reads Finish instead of Next.
        assertEquals(app().getString(R.string.finish), finish.getText().toString());
        finish.performClick();
        assertHandsOverToMain(intro);

        // With everything stored, a second launch keeps the main screen and starts nothing else.
        Activity again = AppRun.launch().get();
        assertFalse(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void decliningLeavesTheAppUnusable() {
        IntroductionActivity intro = open(introFromStart(0)).get();
        // The agreement page has no way forward but Agree: the user leaves it.
        intro.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(intro.isFinishing());
        // Leaving starts nothing, so the main screen is not shown and the agreement stays unset.
        assertNull(shadowOf(intro).getNextStartedActivity());
        assertFalse(ServiceUtil.getBooleanPref(app(), "user_agree_to_terms", false));

        // Every later start shows the agreement again instead of the main screen.
        introFromStart(0);
    }

    @Test
    public void themeChoiceChangesTheTheme() {
        ActivityController<IntroductionActivity> c = open(introFromStart(0));
        IntroductionActivity intro = c.get();
        // The permissions and the accessibility service are given up front, so the loop below can
        // click through every page to the theme.
        grantPermissions();
        enableAccessibilityService();
        c.pause().resume();
        while (page(intro) < intro.introPages.indexOfIntro(LayoutKey.THEME_INTRO)) next(intro).performClick();

        ViewPager pager = intro.findViewById(R.id.view_pager);
        // Choosing the classic image stores "1" under app-theme at once.
        pager.findViewById(R.id.theme_classic_image).performClick();
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app()).getString("app-theme", null));
        next(intro).performClick();
        // Finishing on the theme page applies night mode "yes" and hands over to the main screen.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertHandsOverToMain(intro);
    }

    @Test
    public void partialIntroductionOfTheServices() {
        // Set by AppVersionHelper when an upgrade turns the services on; shown once.
        agreed();
        // With this flag set and the agreement stored, the main start opens set 1 and clears
        // show_partial_intro, which reads false even with a true default.
        ServiceUtil.setShowServicesIntro(app(), true);
        Intent intent = introFromStart(1);
        assertFalse(ServiceUtil.getBooleanPref(app(), "show_partial_intro", true));

        // Its one page, the call log permission change, is for Android 8.1 and older.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        try {
            IntroductionActivity intro = open(intent).get();
            // On an SDK at or below O_MR1 the set holds one page, and its button reads OK.
            assertEquals(Arrays.asList(LayoutKey.CALL_LOG_PERMISSION_INTRO), intro.introPages.introIds);
            Button ok = next(intro);
            assertEquals(app().getString(R.string.ok), ok.getText().toString());
            ok.performClick();
            assertHandsOverToMain(intro);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void partialIntroductionOfAccessibilityAfterTheFirstStart() {
        // A fresh install on Android 10+ asks for the accessibility service on the next starts.
        agreed();
        // With only the agreement stored, the main start opens set 2, the accessibility page
        // alone.
        ActivityController<IntroductionActivity> c = open(introFromStart(2));
        IntroductionActivity intro = c.get();
        assertEquals(Arrays.asList(LayoutKey.ANDROID_10_CONFIGURATION_INTRO), intro.introPages.introIds);
        assertTrue(AppRun.texts(intro).contains(app().getString(R.string.accessibility)));

        enableAccessibilityService();
        // Once the service is on, resuming the intro hands over to the main screen without a press
        // on Next.
        c.pause().resume();
        assertHandsOverToMain(intro);
        // The next start stays on the main screen because the service is now enabled.
        Activity main = AppRun.launch().get();
        assertFalse(main.isFinishing());
    }

    @Test
    public void partialIntroductionFromTheAccessibilityMessage() {
        agreed();
        grantPermissions();
        // With this preference off, the launch below is expected to stay on the main screen, where
        // the message button is pressed.
        ServiceUtil.putBooleanPref(app(), "show_accessibility_intro", false);
        // A voice-call configuration without the accessibility service brings the message.
        ServiceUtil.putStringPref(app(), "audio_method", "2");
        ServiceUtil.putStringPref(app(), "audio_source", "6");
        MainActivity main = AppRun.launch().get();
        // Idles so the message and its action button are shown before the click.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.msg_action).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The message's action opens set 3.
        assertEquals(3, intent.getIntExtra("intro_set_type", -1));

        IntroductionActivity intro = open(intent).get();
        assertEquals(Arrays.asList(LayoutKey.ANDROID_10_CONFIGURATION_INTRO), intro.introPages.introIds);
        // The page title is the accessibility header.
        assertEquals(app().getString(R.string.accessibility),
                ((TextView) intro.findViewById(R.id.header_text)).getText().toString());
        Button ok = next(intro);
        assertEquals(app().getString(R.string.ok), ok.getText().toString());
        ok.performClick();
        // Back to the main screen below it
        assertTrue(intro.isFinishing());
        // Nothing new is started; finishing returns to the main screen that opened the intro.
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void partialIntroductionOfSpeechToTextFromSettings() {
        agreed();
        Intent settingsIntent = new Intent(app(), MainPreferencesActivity.class);
        MainPreferencesActivity settings = Robolectric.buildActivity(MainPreferencesActivity.class, settingsIntent).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat root = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentByTag("main-preference-fragment");
        root.findPreference("accessibility_screen").performClick();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat page = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentByTag("accessibility_screen");
        TwoStatePreference service = page.findPreference("enable_accessibility_service");
        // Turning on this switch starts set 4.
        service.performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(4, intent.getIntExtra("intro_set_type", -1));

        IntroductionActivity intro = open(intent).get();
        // Set 4 is the four speech-to-text pages, headed with the experimental label.
        assertEquals(Arrays.asList(LayoutKey.TRANSCRIPT_GUIDE_INTRO, LayoutKey.TRANSCRIPT_ACCESSIBILITY_UI_INTRO,
                LayoutKey.TRANSCRIPT_OVERLAY_UI_INTRO, LayoutKey.TRANSCRIPT_DOWNLOAD_INTRO), intro.introPages.introIds);
        assertTrue(AppRun.texts(intro).contains(app().getString(R.string.speech_to_text) + " ("
                + app().getString(R.string.experimental) + ")"));
        // The first of these pages has no condition, so Next moves to page 1.
        next(intro).performClick();
        assertEquals(1, page(intro));
    }

    @Test
    public void nextStillWorksWhenTheIntroIsRecreatedAfterTheAgreement() {
        ActivityController<IntroductionActivity> c = open(introFromStart(0));
        next(c.get()).performClick();
        // Recreating after the agreement must keep the current page, 1, and leave Next working on
        // the new instance.
        c.recreate();
        IntroductionActivity intro = c.get();
        assertEquals(1, page(intro));
        // Granting the permissions and resuming enables Next on the permissions page, so the click
        // reaches page 2.
        grantPermissions();
        c.pause().resume();
        next(intro).performClick();
        assertEquals(2, page(intro));
    }
}
