package com.huawei.hms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Stand-in for the Huawei HMS Ads Kit, which is not on Maven Central: no ad ever fills. The smart
 * size spans the screen's width, and its height grows with the screen's height.
 */
public class BannerAdSize {
    public static final BannerAdSize BANNER_SIZE_SMART = new BannerAdSize();

    public int getHeightPx(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float screenHeightDp = metrics.heightPixels / metrics.density;
        int heightDp = screenHeightDp <= 400 ? 32 : screenHeightDp <= 720 ? 50 : 90;
        return Math.round(heightDp * metrics.density);
    }
}
