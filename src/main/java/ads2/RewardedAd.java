package ads2;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.solsalia.callrecordercore.ServiceUtil;

import ads.AdListener3;
import ads.AdLoader2;

/**
 *
 * Facade for displaying a rewarded ad
 *
 */
public final class RewardedAd implements AdLoader2, MaxRewardedAdListener {
    /**
     * The listener is bound once here, so every callback below arrives at this instance.
     */
    public RewardedAd(Activity activity) {
        this.activity = activity;

        rewardedAd = MaxRewardedAd.getInstance("YOUR_REWARDED_AD_UNIT_ID", activity);
        rewardedAd.setListener(this);
    }

    @Override
    public void resume() {
    }

    /**
     * Each show request only starts a load. Showing happens in onAdLoaded once the ad is ready.
     */
    public void onShowRequested(ServiceUtil.ScreenType adLocation) {
        showAd();
    }

    @Override
    public void showAd() {
        requestLoad();
    }

    @Override
    public void destroy() {
        rewardedAd.destroy();
    }

    @Override
    public void pause() {
    }

    /**
     * May be null. Every callback checks it before notifying.
     */
    public final void setRewardListener(AdListener3 rewardListener) {
        listener = rewardListener;
    }

    /**
     * {@code MaxAdListener} method that'll be called when ad is clicked.
     */
    @Override
    public void onAdClicked(@NonNull MaxAd ad) {
    }

    /**
     * {@code MaxAdListener} method that'll be called if the ad fails to display on screen.
     */
    @Override
    public void onAdDisplayFailed(@NonNull MaxAd ad, @NonNull MaxError error) {
        // Display failures and load failures both report through the same onAdFailed().
        if( listener != null ) {
            listener.onAdFailed();
        }
    }

    /**
     * {@code MaxAdListener} method that'll be called when ad is displayed.
     */
    @Override
    public void onAdDisplayed(@NonNull MaxAd ad) {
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
        // onAdFailed() is called without clearing loading.
        if( listener != null ) {
            listener.onAdFailed();
        }
    }

    /**
     * {@code MaxAdListener} method that'll be called if load is successful.
     */
    @Override
    public void onAdLoaded(@NonNull MaxAd ad) {
        // showAd() runs before onAdLoaded(), so the listener learns of readiness after the ad has
        // already been asked to show.
        retries = 0;
        loading = false;
        if( rewardedAd.isReady() )
            rewardedAd.showAd();

        if( listener != null ) {
            listener.onAdLoaded();
        }
    }

    /**
     * {@code MaxRewardedAdListener} method that'll be called when a rewarded video starts playing.
     */
    @Override
    public void onRewardedVideoStarted(@NonNull MaxAd ad) {
    }

    /**
     * {@code MaxRewardedAdListener} method that'll be called when a rewarded video finishes playing.
     */
    @Override
    public void onRewardedVideoCompleted(@NonNull MaxAd ad) {
    }

    /**
     * {@code MaxRewardedAdListener} method that'll be called when a user earns a reward from the rewarded video.
     */
    @Override
    public void onUserRewarded(@NonNull MaxAd ad, @NonNull MaxReward reward) {
        // Stays true until the next requestLoad() resets it.
        rewarded = true;
        if( listener != null ) {
            listener.onRewardEarned();
        }
    }

    /* PRIVATE ----------------------------
    */

    private void requestLoad() {
        // Load an ad
        rewardedAd.loadAd();
        // The flags are set after loadAd() has been called. onLoadStarted() is always the last
        // step.
        loading = true;
        rewarded = false;
        if( listener != null )
            listener.onLoadStarted();
    }

    private Activity activity;
    private AdListener3 listener;
    private MaxRewardedAd rewardedAd;
    private boolean loading;
    private int retries;
    private boolean rewarded;
}
