package app.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.solsalia.callrecordercore.ServiceUtil;
import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;
import com.huawei.hms.ads.banner.BannerView;

import app.device.rules.DeviceInfo;

public class BannerAd implements banner.BannerAd {
    private Context context = null;
    private ViewGroup container = null;

    private String adUnitId = "YOUR_BANNER_AD_ID";

    public BannerAd(Context context, SharedPreferences sharedPreferences, ViewGroup container) {
        initialize(context, sharedPreferences, container);
    }

    private void initialize(Context context, SharedPreferences sharedPreferences, ViewGroup container) {
        this.context = context;
        this.container = container;
    }

    @Override
    public void load() {
        // An ad-free (pro-unlocked) user gets no ad request.
        if (DeviceInfo.isAdFree(context)) {
            return;
        }
        // 1. Create a BannerView.
        BannerView bannerAdView = new BannerView(context);
        // 2. Set the banner size and ID.
        bannerAdView.setAdId(adUnitId);
        bannerAdView.setBannerAdSize(BannerAdSize.BANNER_SIZE_SMART);
        // 3. Set the refresh interval.
        bannerAdView.setBannerRefresh(30);
        // 4. Add the BannerView to the ad container.
        container.addView(bannerAdView);
        // 5. Create an ad request and load your ad.
        AdParam adParam = new AdParam.Builder().build();
        // The listener is attached before loadAd, so callbacks from this load reach it. Every
        // callback is empty, so a load result changes no state here.
        bannerAdView.setAdListener(adListener);
        bannerAdView.loadAd(adParam);
    }

    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
        }

        @Override
        public void onAdFailed(int errorCode) {
        }

        @Override
        public void onAdOpened() {
        }

        @Override
        public void onAdLeave() {
        }

        @Override
        public void onAdClicked() {
        }

        @Override
        public void onAdLoaded() {
        }
    };


    @Override
    public void load(ServiceUtil.ScreenType screen) {
        // Each ad event creates another BannerView and adds it to the container.
        load();
    }

    @Override
    public float getHeightDp() {
        return BannerAdSize.BANNER_SIZE_SMART.getHeightPx(context) / context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void destroy() {}

    @Override
    public void pause() {}

    @Override
    public void resume() {}
}
