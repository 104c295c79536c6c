/*
 * Rewarded-ad contract: showAd does load-then-show, and the remaining calls follow the host's
 * lifecycle.
 */
package ads;

/**
 * A rewarded ad made by app.ads.AdFactory (createRewardAd, createAdLoader).
 */
public interface AdLoader2 {
    /**
     * Loads the ad and shows it once it has loaded.
     */
    void showAd();

    void pause();

    void resume();

    void destroy();
}
