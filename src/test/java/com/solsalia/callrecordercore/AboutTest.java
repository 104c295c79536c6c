/*
 * Reaches About and the device report from the settings screen, clicking preferences by key in the
 * fragment tagged "main-preference-fragment". The About test follows the started intent into
 * AboutActivity and checks its WebView URL. It reads the same page from the APK assets to check
 * the app name, version and licence link. It then drives the page's WebViewClient and the back
 * dispatcher to move into the licence and out again. The report test reads back whatever the
 * preference put on the clipboard.
 */
package com.solsalia.callrecordercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;

import androidx.preference.PreferenceFragmentCompat;

import com.solsalia.callrecorder.AppRun;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.preferences.MainPreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** About and the device report, from settings. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /**
     * The page AboutActivity must load first and return to after back from the licence.
     */
    private static final String ABOUT = "file:///android_asset/www/about.html";

    private static MainPreferencesActivity settings() {
        MainPreferencesActivity settings = Robolectric.buildActivity(MainPreferencesActivity.class,
                new Intent(AppRun.app(), MainPreferencesActivity.class)).setup().get();
        // Runs the fragment transactions that setup() posts, so the preference fragment exists
        // before click() looks it up.
        ShadowLooper.idleMainLooper();
        return settings;
    }

    private static void click(MainPreferencesActivity settings, String key) {
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("main-preference-fragment");
        // A key the fragment does not hold makes findPreference return null and this line throw.
        root.findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String asset(String path) throws Exception {
        try (InputStream in = AppRun.app().getAssets().open(path);
             Scanner s = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            return s.next();
        }
    }

    @Test
    public void aboutShowsTheBundledPage() throws Exception {
        click(settings(), "about");
        Intent intent = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        WebView page = about.findViewById(R.id.aboutwebview);
        assertEquals(ABOUT, shadowOf(page).getLastLoadedUrl());

        String html = asset("www/about.html");
        // The version is read at run time from the package manager, so the page must match
        // whatever version the build carries.
        String version = AppRun.app().getPackageManager().getPackageInfo(AppRun.app().getPackageName(), 0).versionName;
        assertTrue(html.contains(AppRun.app().getString(R.string.app_name)));
        assertTrue(html.contains("Version " + version));
        assertTrue(html.contains("href=\"BCPROV-LICENSE.txt\""));

        // The licence it links to opens in place; back returns to the about page
        String licence = "file:///android_asset/www/BCPROV-LICENSE.txt";
        // The client returns false for the licence URL, yet the next assertions need it to have
        // loaded that URL and retitled the action bar itself.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, licence));
        assertEquals(licence, shadowOf(page).getLastLoadedUrl());
        assertEquals("License", about.getSupportActionBar().getTitle().toString());
        assertTrue(asset("www/BCPROV-LICENSE.txt").contains("Permission is hereby granted"));
        // Back must reload the about page instead of finishing the activity.
        about.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(ABOUT, shadowOf(page).getLastLoadedUrl());
        assertFalse(about.isFinishing());
    }

    @Test
    public void deviceReportLandsOnTheClipboard() {
        click(settings(), "copy_device_info");
        ClipboardManager clipboard = (ClipboardManager) AppRun.app().getSystemService(Context.CLIPBOARD_SERVICE);
        String report = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The report is passed as the failure message, so a miss prints what was actually copied.
        assertTrue(report, report.contains("Model: " + Build.MODEL));
        assertTrue(report, report.contains("Android version: " + Build.VERSION.SDK_INT));
    }
}
