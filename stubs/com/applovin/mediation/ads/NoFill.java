package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

/**
 * Stand-in for the AppLovin MAX SDK, which is not served here: no ad ever fills. Reports the no-fill error to a listener on the main thread.
 */
final class NoFill implements MaxError {
    private NoFill() {
    }

    static void report(String adUnitId, MaxAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onAdLoadFailed(adUnitId, new NoFill());
            }
        });
    }

    @Override
    public int getCode() {
        return NO_FILL;
    }

    @Override
    public String getMessage() {
        return "No fill";
    }
}
