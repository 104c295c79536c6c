/*
 * Wraps an HMS interstitial ad behind the app's interstitial interface. The constructor creates
 * the ad, starts a first load and registers one listener that forwards load, failure and close
 * events to whichever callbacks have been set. When showWhenLoaded is still true at load time, the
 * ad is shown as soon as it arrives. load asks for a new ad only when none is loaded or loading.
 * cancel clears the auto-show flag, so it has to come before the load finishes to stop that show.
 */
package app.ads;

import android.app.Activity;
import android.util.Log;

import com.solsalia.callrecordercore.ServiceUtil;
import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.InterstitialAd;

import ads.AdClosedListener;
import ads.AdFailureListener;
import ads.AdLoadListener;

class InterstitialAdController implements ads.InterstitialAdController {

    private Activity activity;
    private InterstitialAd interstitialAd;
    private String adUnitId = "YOUR_INTERSTITIAL_AD_ID";
    private boolean showWhenLoaded = false;
    private AdClosedListener adListener = null;
    /**
     * Set by setFailureListener; it receives load failures.
     */
    private AdFailureListener closeListener;
    private AdLoadListener loadedListener;

    public InterstitialAdController(Activity activity, boolean showWhenLoaded) {
        this.activity = activity;
        this.showWhenLoaded = showWhenLoaded;

        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdId(adUnitId);
        AdParam adParam = new AdParam.Builder().build();
        interstitialAd.loadAd(adParam);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Called when an ad is closed.
                if(adListener != null) {
                    adListener.onAdClosed();
                }
            }

            @Override
            public void onAdFailed(int errorCode) {
                // Called when an ad fails to be loaded.
                super.onAdFailed(errorCode);
                if(closeListener != null) {
                    closeListener.onAdFailed();
                }
            }

            @Override
            public void onAdLoaded() {
                // Called when an ad is loaded successfully.
                super.onAdLoaded();
                // show is requested before loadedListener is told, so with auto-show on, the
                // listener runs after the show call.
                if (showWhenLoaded) {
                    show();
                }
                if(loadedListener != null) {
                    loadedListener.onAdLoaded();
                }
            }
        });
    }

    @Override
    public void load() {
        // Skips a second request while one is in flight or an ad is ready, so repeated calls cost
        // nothing.
        if (!interstitialAd.isLoaded() && !interstitialAd.isLoading()) {
            interstitialAd.loadAd(new AdParam.Builder().build());
        }
    }

    @Override
    public void cancel() {
        // Only affects the auto-show in onAdLoaded; an ad that has already been shown is left
        // alone.
        showWhenLoaded = false;
    }

    @Override
    public void show() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show(activity);
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * Shows the ad on any screen event, whatever the screen type; if nothing is loaded it only
     * logs.
     */
    public void onAdEvent(ServiceUtil.ScreenType screen) {
        show();
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void setFailureListener(AdFailureListener listener) {
        closeListener = listener;
    }

    @Override
    public void setLoadListener(AdLoadListener listener) {
        loadedListener = listener;
    }
}
