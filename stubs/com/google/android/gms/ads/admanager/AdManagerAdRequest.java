package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for the Google Mobile Ads SDK (AdMob), which is not served: no ad ever fills.
 */
public final class AdManagerAdRequest extends AdRequest {
    public static final class Builder {
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
