package app.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import app.device.DeviceInfo;
import app.errors.UnsupportedAdException;
import app.fallback.FallbackBannerAd;
import app.fallback.FallbackInterstitialAd;
import app.fallback.FallbackNativeAd;
import app.fallback.FallbackRewardAd;
import app.fallback.FallbackRewardSettings;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.RecorderUtils;

/**
 * Returns the HMS-backed ad when DeviceInfo.isHuawei is true and the fallback implementation
 * otherwise.
 */
public class AdFactory {

    static public int getPlayerNativeAdsLayout() {
        return R.layout.player_native_ads;
    }

    static public AdBanner createBannerAd(Activity activity, SharedPreferences preferences, ViewGroup container) {
        AdBanner bannerAd;
        if (DeviceInfo.isHuawei(activity)) {
            bannerAd = new BannerAd(activity, preferences, container);
        } else {
            bannerAd = new FallbackBannerAd(activity, preferences, container);
        }
        return bannerAd;
    }

    static public InterstitialHandler createInterstitialAd(Activity activity, boolean autoShow) {
        InterstitialHandler interstitialAd;
        if (DeviceInfo.isHuawei(activity)) {
            interstitialAd = new InterstitialAdController(activity, autoShow);
        } else {
            interstitialAd = new FallbackInterstitialAd(activity, autoShow);
        }
        return interstitialAd;
    }

    static public RewardHandler createRewardAd(Activity activity, int rewardId, int type) {
        RewardHandler rewardAd;
        if (DeviceInfo.isHuawei(activity)) {
            rewardAd = new RewardAdController(activity, rewardId, type);
        } else {
            rewardAd = new FallbackRewardAd(activity, rewardId, type);
        }
        return rewardAd;
    }

    static public NativeAdHandler createNativeAd(Activity activity, ViewGroup container) {
        NativeAdHandler nativeAd;
        // There is no HMS native ad. On those devices, and when RecorderUtils.isLegacyAndroid is
        // true, this throws UnsupportedAdException instead of returning, so callers must be ready
        // for it.
        if (DeviceInfo.isHuawei(activity) || RecorderUtils.isLegacyAndroid(activity)) {
            throw new UnsupportedAdException();
        } else {
            nativeAd = new FallbackNativeAd(activity, container);
        }
        return nativeAd;
    }

    static public RewardSettings createRewardAdSettings(Activity activity) {
        // Reward settings follow the same device check as the other ad types.
        if (DeviceInfo.isHuawei(activity)) {
            return new RewardAdSettings(activity);
        } else {
            return new FallbackRewardSettings(activity);
        }
    }
}
