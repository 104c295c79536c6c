package ads2;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.solsalia.callrecordercore.ServiceUtil;

import ads.AdFailureListener;
import ads.AdLoadListener;
import ads.InterstitialAdController;

/**
 *
 * Facade for displaying a Interstitial ad.
 *
 */
public final class InterstitialAd implements InterstitialAdController, MaxAdListener {

    /**
     * Construction already starts a load. With autoshow, the ad is shown on load unless a pause is
     * pending.
     */
    public InterstitialAd(Activity activity, boolean autoshow) {

        this.activity = activity;
        autoShow = autoshow;

        interstitialAd = new MaxInterstitialAd("YOUR_INTERSTITIAL_AD_UNIT_ID", activity);
        interstitialAd.setListener(this);

        loadIfNeeded();
    }

    /**
     * pendingShow is consumed on every resume. The ad is shown only if autoShow is set and a pause
     * happened since the last resume.
     */
    @Override
    public void resume() {
        boolean show = pendingShow;
        pendingShow = false;
        if (autoShow && show)
            showIfReady();
    }

    public void onShowRequested(ServiceUtil.ScreenType adLocation) {
        show();
    }

    /**
     * If the ad is not ready, autoShow is switched on so that onAdLoaded shows it. The setting
     * stays on for all later loads.
     */
    @Override
    public void show() {
        if (interstitialAd.isReady()) {
            interstitialAd.showAd();
        }
        else {
            autoShow = true;
            loadIfNeeded();
        }
    }

    public void onPause() {
        // While this is set, onAdLoaded does not show the ad, and the next onResume shows it
        // instead.
        pendingShow = true;
    }

    @Override
    public void pause() {
        onPause();
    }

    @Override
    public void destroy() {
        interstitialAd.destroy();
    }

    @Override
    public void load() {
        loadIfNeeded();
    }

    @Override
    public void cancel() {
        autoShow = false;
    }

    @Override
    public void setFailureListener(AdFailureListener listener) {
        this.listener = listener;
    }

    @Override
    public void setLoadListener(AdLoadListener listener) {
        this.adListener = listener;
    }

    /* PRIVATE ----------------------------
    */

    // Starts a load unless one is already in progress
    private void loadIfNeeded() {

        // Prevents overlapping loads. Only the load-failure, display, display-failure and click
        // callbacks clear it.
        if( ! loading ) {
            interstitialAd.loadAd();
            loading = true;
        }
    }

    /**
     * Only this method sets shown; show() does not.
     */
    public void showIfReady() {
        if (interstitialAd.isReady()) {
            interstitialAd.showAd();
            shown = true;
        }
    }

    /**
     * {@code MaxAdListener} method that'll be called when ad is clicked.
     */
    @Override
    public void onAdClicked(@NonNull MaxAd ad) {
        loading = false;
    }

    /**
     * {@code MaxAdListener} method that'll be called if the ad fails to display on screen.
     */
    @Override
    public void onAdDisplayFailed(@NonNull MaxAd ad, @NonNull MaxError error) {
        loading = false;
    }

    /**
     * {@code MaxAdListener} method that'll be called when ad is displayed.
     */
    @Override
    public void onAdDisplayed(@NonNull MaxAd ad) {
        loading = false;
    }

    /**
     * {@code MaxAdListener} method that'll be called when ad is closed.
     */
    @Override
    public void onAdHidden(@NonNull MaxAd ad) {
    }

    /**
     * {@code MaxAdListener} method that'll be called if a load attempt fails.
     */
    @Override
    public void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError error) {
        // Clearing loading lets a later show() start a new load.
        loading = false;
        if( listener != null ) {
            listener.onAdFailed();
        }
    }

    /**
     * {@code MaxAdListener} method that'll be called if load is successful.
     */
    @Override
    public void onAdLoaded(@NonNull MaxAd ad) {
        // With a pause pending, showing is left to onResume.
        if( autoShow ) {
            if( ! pendingShow ) {
                show();
            }
        }

        retryDelay = 0;

        if( adListener != null ) {
            adListener.onAdLoaded();
        }
    }


    private Activity activity;
    private boolean autoShow;
    private MaxInterstitialAd interstitialAd;
    private boolean loading;
    private boolean pendingShow;
    private boolean shown;

    private AdFailureListener listener;
    private AdLoadListener adListener;

    private double retryDelay;

}
