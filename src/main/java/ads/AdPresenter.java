/*
 * Holds two candidate values for a setting plus a showAd call whose outcome decides which value
 * applies; onPause follows the host.
 */
package ads;

/**
 * The rewarded ad of the inbox-size setting, made by app.ads.AdFactory.createRewardAdSettings.
 */
public interface AdPresenter {
    /**
     * The value applied when the reward is earned.
     */
    void setRequestedValue(Object value);

    /**
     * The value put back when the ad ends without a reward.
     */
    void setCurrentValue(Object value);

    void showAd();

    void onPause();
}
