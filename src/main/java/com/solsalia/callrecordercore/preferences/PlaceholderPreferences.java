package com.solsalia.callrecordercore.preferences;

import android.os.Bundle;

/**
 * Adds nothing to the base fragment; each override only calls super. MainPreferencesActivity shows
 * the voice recorder settings (voice_recorder_screen) with it.
 */
public class PlaceholderPreferences extends BasePreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
