package com.huawei.hms.ads.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;

/**
 * Stand-in for the Huawei HMS Ads Kit, which is not on Maven Central: no ad ever fills. The view stays empty.
 */
public class BannerView extends FrameLayout {
    private AdListener adListener;

    public BannerView(Context context) {
        super(context);
    }

    public void setAdId(String adId) {
    }

    public void setBannerAdSize(BannerAdSize size) {
    }

    public void setBannerRefresh(long seconds) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdParam adParam) {
        AdParam.reportLater(() -> {
            if (adListener != null) {
                adListener.onAdFailed(AdParam.ERROR_CODE_NO_AD);
            }
        });
    }
}
