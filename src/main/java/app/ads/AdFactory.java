package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.ViewGroup;

import ads.AdController;
import ads.AdListener3;
import ads.AdLoader2;
import ads.AdPresenter;
import ads.InterstitialAdController;
import app.device.rules.DeviceInfo;
import app.errors.UnsupportedAdException;
import ads.BannerAdManager;
import ads.InterstitialAdManager;
import ads.NativeAdManager;
import ads.RewardedBookmarkAdManager;
import ads.RewardedInboxAdManager;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;

/**
 * Returns the HMS-backed ad when DeviceInfo.isHuawei is true and the fallback implementation (the
 * AdMob managers in ads/) otherwise.
 */
public class AdFactory {

    static public int getPlayerNativeAdsLayout() {
        return R.layout.player_native_ads;
    }

    static public AdController createBannerAd(Activity activity, SharedPreferences preferences, ViewGroup container) {
        AdController bannerAd;
        if (DeviceInfo.isHuawei(activity)) {
            bannerAd = new BannerAd(activity, preferences, container);
        } else {
            bannerAd = new BannerAdManager(activity, preferences, container);
        }
        return bannerAd;
    }

    static public InterstitialAdController createInterstitialAd(Activity activity, boolean autoShow) {
        InterstitialAdController interstitialAd;
        if (DeviceInfo.isHuawei(activity)) {
            interstitialAd = new app.ads.InterstitialAdController(activity, autoShow);
        } else {
            interstitialAd = new InterstitialAdManager(activity, autoShow);
        }
        return interstitialAd;
    }

    static public AdLoader2 createRewardAd(Activity activity, int rewardId, int type) {
        AdLoader2 rewardAd;
        if (DeviceInfo.isHuawei(activity)) {
            rewardAd = new RewardAdController(activity, rewardId, type);
        } else {
            rewardAd = new RewardedBookmarkAdManager(activity, rewardId, type);
        }
        return rewardAd;
    }

    static public AdController createNativeAd(Activity activity, ViewGroup container) {
        AdController nativeAd;
        // There is no HMS native ad. On those devices, and on Android 4.4 and older, this throws UnsupportedAdException instead of returning, so callers must be ready
        // for it.
        if (DeviceInfo.isHuawei(activity) || !ServiceUtil.isSdkAtLeast(Build.VERSION_CODES.KITKAT_WATCH)) {
            throw new UnsupportedAdException();
        } else {
            nativeAd = new NativeAdManager(activity, container);
        }
        return nativeAd;
    }

    static public AdPresenter createRewardAdSettings(Activity activity) {
        // Reward settings follow the same device check as the other ad types.
        if (DeviceInfo.isHuawei(activity)) {
            return new RewardAdSettings(activity);
        } else {
            return new RewardedInboxAdManager(activity);
        }
    }

    /**
     * A rewarded ad that reports to the listener. Only the AppLovin layer (ads2) has one.
     */
    static public AdLoader2 createAdLoader(Activity activity, AdListener3 listener) {
        ads2.RewardedAd rewardedAd = new ads2.RewardedAd(activity);
        rewardedAd.setRewardListener(listener);
        return rewardedAd;
    }

    /**
     * True when the reward of the inbox-size setting goes through createRewardAdSettings: both the
     * HMS and the AdMob layer have that presenter. The listener flow of createAdLoader is AppLovin's.
     */
    static public boolean isAdPresenterEnabled(Context context) {
        return true;
    }
}
