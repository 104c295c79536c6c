package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX SDK, which is not served here: no ad ever fills.
 */
public interface MaxReward {
    String getLabel();

    int getAmount();
}
