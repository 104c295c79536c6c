package com.huawei.hms.ads;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Huawei HMS Ads Kit, which is not on Maven Central: no ad ever fills.
 */
public class InterstitialAd {
    private AdListener adListener;
    private boolean loading;

    public InterstitialAd(Context context) {
    }

    public void setAdId(String adId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdParam adParam) {
        loading = true;
        AdParam.reportLater(() -> {
            loading = false;
            if (adListener != null) {
                adListener.onAdFailed(AdParam.ERROR_CODE_NO_AD);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean isLoading() {
        return loading;
    }

    public void show(Activity activity) {
    }
}
