package ads;

import android.app.Activity;

import com.solsalia.callrecordercore.ServiceUtil;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.calls.support.AdLog;

/**
 * Interstitial controller that starts loading in the constructor. Display is governed by
 * showWhenLoaded (auto-show), pendingShow (the app went to background) and shownOnce (the limit
 * used by showIfReady).
 */
public class InterstitialAdManager implements InterstitialAdController {

    private Activity activity;

    private AdLoadListener loadListener;

    private AdFailureListener failListener;

    // Current interstitial ad.
    private InterstitialAd interstitialAd;

    // Whether ad was already shown once.
    private boolean shownOnce = false;

    // Whether ad should be shown when user returns to the app.
    private boolean pendingShow = false;

    // Request to get an interstitial ad.
    private AdRequest adRequest = null;

    // Whether ad should be displayed once it finished loading.
    private boolean showWhenLoaded = false;

    private boolean loading = false;

    /**
     * Basic constructor.
     *
     * @param activity   {@link Activity} using this object.
     * @param showOnLoad If TRUE, ad will be displayed as soon as it loads.
     */
    public InterstitialAdManager(Activity activity, boolean showOnLoad) {
        this.activity = activity;
        showWhenLoaded = showOnLoad;
        adRequest = new AdRequest.Builder().build();
        loadAd();
    }

    @Override
    public void resume() {
        // pendingShow is consumed on every resume, even when nothing is shown.
        boolean delayedShow = pendingShow;
        pendingShow = false;
        if (showWhenLoaded && delayedShow) {
            showIfReady();
        }
    }

    /**
     * This method is invoked when user selects a new screen from the
     * menu.
     *
     * @param screen New screen.
     */
    public void onScreenChanged(ServiceUtil.ScreenType screen) {
        // Every screen change tries to show an ad, or starts a load if none is held.
        show();
    }

    @Override
    public void destroy() {

    }

    @Override
    public void pause() {
        // Once user leaves the app, ad should be displayed immediately when
        // user returns.
        markPendingShow();
    }

    /**
     * Load an interstitial ad.
     */
    private void loadAd() {
        // Without an activity or request, no load starts and loading stays false.
        if (activity == null || adRequest == null) {
            return;
        }
        loading = true;
        InterstitialAd.load(activity, "ADMOB_INTERSTITIAL_AD_UNIT_ID",
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd iAd) {
                        interstitialAd = iAd;
                        registerCallbacks();
                        AdLog.debug("AdMobInterstitialMng", "onAdLoaded");

                        // Show it now if requested and the app is not waiting to return
                        // from background.
                        if (showWhenLoaded && !pendingShow) {
                            AdLog.debug("AdMobInterstitialMng", "Show ad");
                            showIfReady();
                        }
                        // Cleared after the show attempt and before listeners run, so a listener
                        // calling show() can start a new load.
                        loading = false;
                        // If an object which requires notifications about ad loading is present, trigger it.
                        if (loadListener != null) {
                            loadListener.onAdLoaded();
                        }
                     }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        AdLog.error("AdMobInterstitialMng", loadAdError.getMessage());
                        interstitialAd = null;
                        loading = false;
                        // If an object which requires notifications about ad loading is present, trigger it.
                        if (failListener != null) {
                            failListener.onAdFailed();
                        }
                    }
                });
    }

    private void registerCallbacks() {
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
                // Drop the reference so the ad isn't shown a second time.
                interstitialAd = null;
                AdLog.debug("TAG", "The ad was shown.");
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.
                AdLog.debug("TAG", "The ad failed to show.");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                AdLog.debug("TAG", "The ad was dismissed.");
            }
        });
    }

    /**
     * Show interstitial ad.
     */
    @Override
    public void show() {
        // Unlike showIfReady, this path ignores shownOnce and can show any number of ads.
        if (interstitialAd != null) {
            interstitialAd.show(activity);
        } else {
            // Makes the pending load show itself on arrival unless the app is in background.
            showWhenLoaded = true;
            shownOnce = false;
            // Avoids starting a second load while one is in flight.
            if (!isLoading()) {
                loadAd();
            }
        }
    }

    @Override
    public void load() {
        if (interstitialAd == null && !isLoading()) {
            loadAd();
        }
    }

    @Override
    public void cancel() {
        showWhenLoaded = false;
    }

    /**
     * Mark that an ad should be shown once the activity returns from background.
     */
    public void markPendingShow() {
        pendingShow = true;
    }

    /**
     * Set failure listener.
     *
     * @param failureListener {@link AdFailureListener} implementation.
     */
    @Override
    public void setFailureListener(AdFailureListener failureListener) {
        failListener = failureListener;
    }

    /**
     * Set load listener.
     *
     * @param listener {@link AdLoadListener} implementation.
     */
    @Override
    public void setLoadListener(AdLoadListener listener) {
        loadListener = listener;
    }

    public boolean isLoading() {
        return loading;
    }

    public void showIfReady() {
        // Show ad only if it wasn't shown already.
        if (interstitialAd != null && !shownOnce) {
                interstitialAd.show(activity);
                shownOnce = true;
            }
        else {
            AdLog.debug("TAG", "The interstitial ad wasn't ready yet.");
        }
    }
}
