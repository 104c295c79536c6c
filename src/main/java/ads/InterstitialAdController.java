/*
 * Full-screen ad contract: load, show and cancel manage one held ad, the two listeners report load
 * success or failure, and the lifecycle calls follow the host.
 */
package ads;

/**
 * A full-screen ad made by app.ads.AdFactory.createInterstitialAd; loading starts when it is made.
 */
public interface InterstitialAdController {
    /**
     * Starts a load unless one runs or an ad is held.
     */
    void load();

    void show();

    /**
     * A load that ends later no longer shows the ad by itself.
     */
    void cancel();

    void setFailureListener(AdFailureListener listener);

    void setLoadListener(AdLoadListener listener);

    void pause();

    void resume();

    void destroy();
}
