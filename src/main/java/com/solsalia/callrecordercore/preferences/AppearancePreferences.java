/*
 * Handles the appearance settings: t2 makes this fragment the listener of the language, theme and
 * call-subject entries, sets up or drops the overlay-controls entry, and fills in the language
 * entry from the stored code. A change to app-theme sets the AppCompatDelegate night mode, and a
 * click on language_change starts LanguageSettingsActivity through RecorderUtils.
 * overlayControlsHelper is created only when overlay controls are supported, and h1 uses it only
 * under the same check.
 */
package com.solsalia.callrecordercore.preferences;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.LanguageSettingsActivity;
import com.solsalia.callrecordercore.RecorderUtils;

import java.util.Locale;

import app.prefs.OverlayControlsPreference;

public class AppearancePreferences extends BasePreferenceFragment {
    private OverlayControlsPreference overlayControlsHelper = null;

    /**
     * Builds a Locale from the stored language_selected code. An empty code, the default, gives an
     * empty Locale string and the system_default text; any other code passes the locale's display
     * language to v0. A stored code of ph is swapped for fil before its display language is taken.
     */
    private void updateLanguageSummary() {
        String curLangStr = sharedPreferences.getString("language_selected", "");
        Locale langLocale = new Locale(curLangStr);
        Preference langPreference = preferenceManager.a("language_change");

        if (langLocale.toString().equals("")) {
            langPreference.v0(h0().getString(R.string.system_default));
        } else {
            //special case for filipino
            if (langLocale.getLanguage().equals("ph")) {
                langLocale = new Locale("fil");
                langPreference.v0(langLocale.getDisplayLanguage());
            } else {
                langPreference.v0(langLocale.getDisplayLanguage());
            }
        }
    }

    @Override
    public void h1() {
        super.h1();
        // Same check as in t2: overlayControlsHelper stays null when overlay controls are
        // unsupported, so refresh must not be called without it.
        if (RecorderUtils.isOverlayControlsSupported()) {
            overlayControlsHelper.refresh();
        }
    }

    @Override
    public boolean n(Preference preference, Object newValue) {
        super.n(preference, newValue);

        if (currentKey.equals("app-theme")) {
            // Values 0, 1 and 3 pick fixed night modes; any other value, such as 2, follows the
            // system.
            switch (newValue.toString()) {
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
        return true;
    }

    @Override
    public boolean q(Preference preference) {
        super.q(preference);

        if (currentKey.equals("language_change")) {
            launchIntent = new Intent(C(), LanguageSettingsActivity.class);
            RecorderUtils.launchActivity(appContext, launchIntent, "ViewPreferenceFragment");
        }
        return false;
    }

    @Override
    public void t2(Bundle savedInstanceState, String rootKey) {
        super.t2(savedInstanceState, rootKey);
        preferenceManager.a("language_change").t0(this);
        preferenceManager.a("app-theme").s0(this);
        preferenceManager.a("call_subject_comments").s0(this);

        //overlay controls UI Preference (removed when not supported)
        if (RecorderUtils.isOverlayControlsSupported()) {
            overlayControlsHelper = new OverlayControlsPreference(this, false);
            overlayControlsHelper.initialize();
        } else {
            Preference overlayPref = preferenceManager.a("overlay_controls_ui");
            PreferenceGroup prefViewScreen = (PreferenceScreen) preferenceManager.a("view_screen");
            // If view_screen is not found, overlay_controls_ui is left in place.
            if (prefViewScreen != null) {
                prefViewScreen.O0(overlayPref);
            }
        }
        updateLanguageSummary();
    }
}
