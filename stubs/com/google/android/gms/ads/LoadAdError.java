package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Mobile Ads SDK (AdMob), which is not served: no ad ever fills. Every load ends in this no-fill error, reported on the main thread as the SDK does.
 */
public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }

    public static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.");
    }

    /**
     * Runs the failure callback after the caller's load call has returned.
     */
    public static void reportLater(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
