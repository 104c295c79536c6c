/*
 * Adds a banner ad to the shared recording list screen, loads it for the contacts screen type, and
 * forwards pause, resume and destroy to it. The ad is built in onCreate, so the lifecycle methods
 * rely on it being non-null.
 */
package com.solsalia.callrecorder;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import com.solsalia.callrecordercore.ServiceUtil;

import app.ads.AdFactory;
import ads.AdController;
import banner.BannerAd;
import app.calls.support.RecordingListActivityBase;
import app.calls.support.DisplayUtils;
import app.device.rules.DeviceInfo;

public class RecordingListActivity extends RecordingListActivityBase
{

    private AdController adManager = null;

    /**
     * Reserves the banner's height in the container unless the device is ad-free, so the list does
     * not jump when the ad loads; the null check stops a second call from building another banner.
     */
    private void setupAds()
    {
        View adContainer = findViewById(R.id.adContainer1);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (adManager == null)
        {
            adManager = AdFactory.createBannerAd(this, prefs, (ViewGroup) adContainer);

            if (!DeviceInfo.isAdFree(this)) // Reserve space for ad container.
            {
                adContainer.setMinimumHeight((int) DisplayUtils.dpToPx(this,
                        ((BannerAd) adManager).getHeightDp()));
            }
            adManager.load(ServiceUtil.ScreenType.CONTACTS_SCREEN);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupAds();
    }

    @Override
    public void onDestroy()
    {
        adManager.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        adManager.pause();

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        adManager.resume();
    }
}
