package com.huawei.hms.ads;

/**
 * Stand-in for the Huawei HMS Ads Kit, which is not on Maven Central: no ad ever fills.
 */
public class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailed(int errorCode) {
    }

    public void onAdLeave() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }
}
