/*
 * Shows the shake layout with a toolbar as the action bar and a banner ad. onCreate builds the
 * view, then creates and loads the ad controller. onPause, onResume and onDestroy pass their
 * events on to that controller, so they rely on onCreate having set it. The Up button closes the
 * activity.
 */
package com.solsalia.callrecordercore.preferences;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;

import ads.AdController;
import app.ads.AdFactory;

/*
 * An activity that handles the application's preferences.
 */
public class ShakePreferenceActivity extends AppCompatActivity {

    Context context = null;
    /**
     * Set in onCreate; the lifecycle methods below use it with no null check.
     */
    private AdController adController = null;

    @Override
    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        String key = getIntent().getStringExtra("action");

        setContentView(R.layout.shake_layout);
        // Set it as the ActionBar.
        Toolbar bar = findViewById(R.id.toolbar);
        // With the toolbar as the action bar, its Up button reaches onOptionsItemSelected as
        // android.R.id.home.
        setSupportActionBar(bar);

        ServiceUtil.applyToolbarDefault(this);
        // The ad goes into the layout's adContainer view, so setContentView must run first.
        adController = AdFactory.createBannerAd(this, PreferenceManager.getDefaultSharedPreferences(this), (ViewGroup) findViewById(R.id.adContainer));
        adController.load();
    }

    @Override
    protected void onDestroy() {
        adController.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, even ones not handled above.
        return true;
    }

    @Override
    protected void onPause() {
        adController.pause();
        super.onPause();
    }

    @Override
    /** Invoked before the settings are displayed. */
    public void onResume() {
        adController.resume();
        super.onResume();
    }
}
