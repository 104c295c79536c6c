package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

/**
 * Stand-in for the Google Mobile Ads SDK (AdMob), which is not served: no ad ever fills.
 */
public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {
}
