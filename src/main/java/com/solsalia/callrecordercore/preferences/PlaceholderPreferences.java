package com.solsalia.callrecordercore.preferences;

import android.os.Bundle;

/**
 * Adds nothing to the base fragment; each override only calls super.
 */
public class PlaceholderPreferences extends BasePreferenceFragment {

    @Override
    public void t2(Bundle savedInstanceState, String rootKey) {
        super.t2(savedInstanceState, rootKey);
    }

    @Override
    public void h1() {
        super.h1();
    }

    @Override
    public void c1() {
        super.c1();
    }
}
