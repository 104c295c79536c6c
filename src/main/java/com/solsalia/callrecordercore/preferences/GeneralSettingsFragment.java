package com.solsalia.callrecordercore.preferences;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.AppUtils;
import com.solsalia.callrecordercore.LanguageSettingsActivity;

import app.calls.support.OverlayPermissionController;

import java.util.Locale;

/**
 * Settings page for theme, app language and overlay controls.
 */
public class GeneralSettingsFragment extends BasePreferenceFragment {

    /**
     * Null when overlays are not supported; every use checks isOverlaySupported first.
     */
    private OverlayPermissionController overlayHelper = null;

    public GeneralSettingsFragment() {
        super();
    }

    /***
     * Updates the language preference with the display name of the selected language
     */
    private void updateLanguageSummary() {
        // With no language stored, the locale name is empty and the summary shows the system
        // default.
        String selectedLanguage = sharedPreferences.getString("language_selected", "");
        Locale locale = new Locale(selectedLanguage);
        Preference languagePreference = preferenceManager.a("language_change");

        // From API 33 the language is chosen in system settings, so no summary is kept here.
        if (Build.VERSION.SDK_INT >= 33) {
            // The language is picked in the system settings here.
            // See onPreferenceClick
            languagePreference.w0("");
        } else if (locale.toString().equals("")) {
            languagePreference.w0(h0().getString(R.string.system_default));  // Uses system default language
        } else {
            // "ph" is not an ISO 639 code, so its own display name would not be a language name.
            if (locale.getLanguage().equals("ph"))
                // "ph" is shown as Filipino
                languagePreference.w0(new Locale("fil").getDisplayLanguage());
            else
                languagePreference.w0(locale.getDisplayLanguage());
        }
    }

    @Override
    public void h1() {
        super.h1();
        // overlayHelper exists only when overlays are supported, hence the same check as in
        // onCreatePreferences.
        if (AppUtils.isOverlaySupported())
            overlayHelper.updatePreferenceState();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        super.onPreferenceChange(preference, value);
        if (key.equals("app-theme")) {
            // "0" is light, "1" is dark and "3" follows battery saver. Any other value follows the
            // system setting.
            switch (value.toString()) {
                case "0":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case "1":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                case "3":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
                    break;
                default:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    break;
            }
        }
        // Always accepts the value, so it is saved.
        return true;

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);
        // Onclick of the change language
        if (key.equals("language_change")) {
            // ACTION_APP_LOCALE_SETTINGS exists only from API 33, so older versions use the in-app
            // language screen. The package URI opens this app's entry rather than the general
            // list.
            if (Build.VERSION.SDK_INT < 33) {
                // Open application language preference
                intent = new Intent(
                        C(),
                        LanguageSettingsActivity.class);

                AppUtils.launchActivity(context, intent, "ViewPreferenceFragment");
            } else {
                // Open the per-app language settings of the system
                intent = new Intent(Settings.ACTION_APP_LOCALE_SETTINGS,
                        Uri.parse("package:" + C()
                                .getPackageName()));
                AppUtils.launchActivity(context, intent, "ViewPreferenceFragment");
            }
        }
        // Returning false leaves the click to the default handling as well.
        return false;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        Preference languagePreference = preferenceManager.a("language_change");
        languagePreference.t0(this);

        Preference themePreference = preferenceManager.a("app-theme");
        themePreference.s0(this);

        Preference callSubject = preferenceManager.a("call_subject_comments");
        callSubject.s0(this);

        if (AppUtils.isOverlaySupported()) {
            overlayHelper = new OverlayPermissionController(this, false);
            overlayHelper.initialize();
        } else {
            // When overlays are unsupported, the overlay control is removed from the screen. A
            // missing screen is skipped.
            Preference overlayPreference = preferenceManager.a("overlay_controls_ui");
            PreferenceScreen prefScreen = (PreferenceScreen) preferenceManager.a("view_screen");
            if (prefScreen != null)
                prefScreen.P0(overlayPreference);
        }
        // Runs on every creation after the listeners are set, so the summary matches the stored
        // language.
        updateLanguageSummary();
    }
}
