package com.huawei.hms.ads;

/**
 * Stand-in for the Huawei HMS Ads Kit, which is not on Maven Central: no ad ever fills.
 */
public class BannerAdSize {
    public static final BannerAdSize BANNER_SIZE_SMART = new BannerAdSize();
}
