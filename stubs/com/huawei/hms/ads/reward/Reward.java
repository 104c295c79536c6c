package com.huawei.hms.ads.reward;

/**
 * Stand-in for the Huawei HMS Ads Kit, which is not on Maven Central: no ad ever fills.
 */
public interface Reward {
    String getName();

    int getAmount();
}
