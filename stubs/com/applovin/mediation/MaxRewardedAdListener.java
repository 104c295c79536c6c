package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX SDK, which is not served here: no ad ever fills.
 */
public interface MaxRewardedAdListener extends MaxAdListener {
    void onRewardedVideoStarted(MaxAd ad);

    void onRewardedVideoCompleted(MaxAd ad);

    void onUserRewarded(MaxAd ad, MaxReward reward);
}
