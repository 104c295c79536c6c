package com.google.android.gms.ads.nativead;

/**
 * Stand-in for the Google Mobile Ads SDK (AdMob), which is not served: no ad ever fills.
 */
public abstract class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract void destroy();
}
