package com.huawei.hms.ads;

import android.content.Context;

/**
 * Stand-in for the Huawei HMS Ads Kit, which is not on Maven Central: there is nothing to start.
 */
public class HwAds {
    public static void init(Context context) {
    }
}
