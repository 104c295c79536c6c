/*
 * Builds the general settings screen. It attaches this fragment as the listener for the language,
 * theme and call-subject preferences. It keeps or removes the overlay-controls entry depending on
 * whether phone call recording is supported, and it fills in the language summary. Theme changes
 * take effect at once through AppCompatDelegate, and a tap on the language entry opens either an
 * in-app language screen or, from Android 13, the system's per-app language page. The
 * sharedPreferences, preferenceManager, key, context and currentIntent fields come from
 * BasePreferenceFragment.
 */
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
import com.solsalia.callrecordercore.LanguageSettingsActivity;
import com.solsalia.callrecordercore.ServiceUtil;

import app.calls.support.OverlayPermissionController;

import java.util.Locale;

public class GeneralSettingsFragment extends BasePreferenceFragment {

    /**
     * Null when overlays are not supported; every use checks supportsPhoneCallRecording first.
     */
    private OverlayPermissionController overlayHelper = null;

    public GeneralSettingsFragment() {
        super();
    }

    /***
     * Updates the language preference with the display name of the selected language
     */
    private void updateLanguageSummary() {
        // An empty stored code gives a Locale whose toString() is empty, which selects the
        // system-default summary below; a code such as "fr" shows its display name, for example
        // "French" when the default locale is English.
        String selectedLanguage = sharedPreferences.getString("language_selected", "");
        Locale locale = new Locale(selectedLanguage);
        Preference languagePreference = preferenceManager.findPreference("language_change");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The language is picked in the system settings here.
            // See onPreferenceClick
            languagePreference.setSummary("");
        } else if (locale.toString().equals("")) {
            languagePreference.setSummary(getResources().getString(R.string.system_default));  // Uses system default language
        } else {
            if (locale.getLanguage().equals("ph"))
                // "ph" is shown as Filipino
                languagePreference.setSummary(new Locale("fil").getDisplayLanguage());
            else
                languagePreference.setSummary(locale.getDisplayLanguage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ServiceUtil.supportsPhoneCallRecording())
            overlayHelper.updatePreferenceState();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        super.onPreferenceChange(preference, value);
        // Stored values map to night modes: "0" is light, "1" is dark and "3" follows battery
        // saver; any other value, including one this switch doesn't know, falls back to following
        // the system.
        if (key.equals("app-theme")) {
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
        // Returning true lets the preference framework store the chosen value, for every key and
        // not only the theme.
        return true;

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);
        // Onclick of the change language
        if (key.equals("language_change")) {
            // The system per-app language page used in the else branch exists only from API 33, so
            // older devices get the app's own LanguageSettingsActivity.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // Open application language preference
                currentIntent = new Intent(
                        getActivity(),
                        LanguageSettingsActivity.class);

                ServiceUtil.startActivitySafely(context, currentIntent, "ViewPreferenceFragment");
            } else {
                // Open the per-app language settings of the system
                currentIntent = new Intent(Settings.ACTION_APP_LOCALE_SETTINGS,
                        Uri.parse("package:" + getActivity()
                                .getPackageName()));
                // The "package:" URI scopes the system language page to this app.
                ServiceUtil.startActivitySafely(context, currentIntent, "ViewPreferenceFragment");
            }
        }
        // Returning false leaves the click unconsumed, so the preference's default click handling
        // can still run.
        return false;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        Preference languagePreference = preferenceManager.findPreference("language_change");
        languagePreference.setOnPreferenceClickListener(this);

        Preference themePreference = preferenceManager.findPreference("app-theme");
        themePreference.setOnPreferenceChangeListener(this);

        Preference callSubject = preferenceManager.findPreference("call_subject_comments");
        callSubject.setOnPreferenceChangeListener(this);

        if (ServiceUtil.supportsPhoneCallRecording()) {
            overlayHelper = new OverlayPermissionController(this, false);
            overlayHelper.bindPreferenceListener();
        } else {
            // The overlay entry is removed from the view_screen screen; if that screen is not
            // found, the entry stays where it is.
            Preference overlayPreference = preferenceManager.findPreference("overlay_controls_ui");
            PreferenceScreen prefScreen = (PreferenceScreen) preferenceManager.findPreference("view_screen");
            if (prefScreen != null)
                prefScreen.removePreference(overlayPreference);
        }
        // The summary is set once here and is not recomputed anywhere else in this class.
        updateLanguageSummary();
    }
}
