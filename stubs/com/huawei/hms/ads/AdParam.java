package com.huawei.hms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Huawei HMS Ads Kit, which is not on Maven Central: no ad ever fills. Every load ends in the no-fill error code, reported on the main thread.
 */
public class AdParam {
    public static final int ERROR_CODE_NO_AD = 3;

    public static class Builder {
        public AdParam build() {
            return new AdParam();
        }
    }

    /**
     * Runs the failure callback after the caller's load call has returned.
     */
    public static void reportLater(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
