package ads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.preferences.MainPreferencesActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import app.calls.support.AdLog;
import app.calls.support.DialogHelper;

/**
 * Rewarded ad flow whose outcome is reported to storageFragment of the hosting activity. The
 * activity must be a MainPreferencesActivity, or the casts below throw ClassCastException.
 */
public class RewardedInboxAdManager implements AdPresenter {

    private Activity activity;

    private RewardedAd rewardedAd = null;

    // Request to get another ad.
    private AdRequest adRequest = null;

    /**
     * Set via setRequestedValue and passed to updateInboxValue. Cleared on load failure and on ad
     * dismissal.
     */
    private Object pendingArgument = null;

    // Whether ad should be displayed once it finished loading.
    private boolean showOnLoad = false;

    private ProgressDialog progressDialog;

    private DialogHelper progressHelper;

    // Key passed back to the storage fragment.
    private String inboxKey = "";

    // Keeps a track that an ad reward was earned.
    private boolean rewardEarned = false;

    public RewardedInboxAdManager(Activity activity) {
        this.activity = activity;
        adRequest = new AdRequest.Builder().build();
    }

    @Override
    public void onPause() {

    }

    public void resume() {
    }

    public void destroy() {

    }

    public void pause() {

    }

    public void onScreenChanged(ServiceUtil.ScreenType screen) {

    }

    @Override
    public void setCurrentValue(Object key) {
        // Stored as its string form; a null key throws NullPointerException.
        inboxKey = key.toString();
    }

    /**
     * Shows a dialog that reports the ad can't be loaded.
     */
    private void showNoAdDialog() {
        String noAd = activity.getString(R.string.no_ad);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(noAd)
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    // Pressing OK ends the flow through refreshInboxLimit, the same call a
                    // fully watched ad makes.
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainPreferencesActivity) activity).storageFragment.refreshInboxLimit();
                    }
                });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Dismisses progress dialog.
     */
    private void dismissProgress() {
        if (progressHelper != null && progressDialog != null && progressDialog.isShowing()) {
            progressHelper.dismissDialog(progressDialog);
        }
    }

    /**
     * Loads a new rewarded ad.
     */
    private void loadAd() {
        rewardEarned = false;
        RewardedAd.load(activity, "ADMOB_REWARDED_AD_UNIT_ID",
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        rewardedAd = ad;
                        registerCallbacks();
                        // If progress dialog is still showing, show the ad.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            // Dismissing the progress dialog here triggers its dismiss listener.
                            // So setInboxLimitValue is called before the ad is shown, and again
                            // on dismissal if no reward was earned.
                            dismissProgress();
                            showLoadedAd();
                        }
                        AdLog.debug("AdMobInboxRewardedMng", "Ad was loaded.");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        AdLog.debug("AdMobInboxRewardedMng", loadAdError.getMessage());
                        // On failure, discard saved pending argument.
                        pendingArgument = null;

                        // Dismiss progress dialog and report that no ad is available.
                        if (showOnLoad) {
                            showOnLoad = false;
                            dismissProgress();
                            showNoAdDialog();
                        }
                        rewardedAd = null;
                    }
                });
    }

    /**
     * Shows the ad if ready.
     */
    private void showLoadedAd() {
        if (rewardedAd != null) {
            rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // Handle the reward.
                    AdLog.debug("AdMobInboxRewardedMng", "The user earned the reward.");
                    // Read in onAdDismissedFullScreenContent to choose between the closed and
                    // completed callbacks.
                    rewardEarned = true;
                    ((MainPreferencesActivity) activity).storageFragment.updateInboxValue(pendingArgument);
                }
            });
        } else {
            AdLog.debug("AdMobInboxRewardedMng", "The rewarded ad wasn't ready yet.");
        }
    }

    /**
     * Save argument data passed on when the reward is earned.
     *
     * @param arg Argument to pass on.
     */
    @Override
    public void setRequestedValue(Object arg) {
        pendingArgument = arg;
    }

    /**
     * Run initial monetization actions.
     */
    @Override
    public void showAd() {
        // The flag and progress dialog must be set before loadAd, because onAdLoaded shows the ad
        // only while the dialog is showing.
        showOnLoad = true;
        // Show ad once it loads
        progressHelper = new DialogHelper(activity);
        // Display progress dialog.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.processing));
        progressHelper.showDialog(progressDialog);
        // Fires on every close of the progress dialog, whether from a load failure, before the ad
        // is shown, or by the user.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                // Notify the storage fragment whenever the progress dialog closes.
                ((MainPreferencesActivity) activity).storageFragment.setInboxLimitValue(inboxKey);
            }
        });
        loadAd();
    }

    /**
     * Registers callbacks required by ads.
     */
    public void registerCallbacks() {
        // Must run only after rewardedAd is assigned; onAdLoaded calls it right after the
        // assignment.
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                // Ad is shown, dismiss progress dialog.
                dismissProgress();
                AdLog.debug("AdMobInboxRewardedMng", "Ad was shown.");
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.
                AdLog.debug("AdMobInboxRewardedMng", "Ad failed to show.");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                // Set the ad reference to null so you don't show the ad a second time.
                AdLog.debug("AdMobInboxRewardedMng", "Ad was dismissed.");
                // Cleared so a later reward cannot reuse this flow's argument.
                pendingArgument = null;

                // If no reward was earned, report the closed dialog.
                if (!rewardEarned) {
                    ((MainPreferencesActivity) activity).storageFragment.setInboxLimitValue(inboxKey);
                } else {
                    // Reward was earned and user viewed the entire ad.
                    ((MainPreferencesActivity) activity).storageFragment.refreshInboxLimit();
                    // Reset here as well as in loadAd, so the next flow starts without a reward.
                    rewardEarned = false;
                }
                rewardedAd = null;
            }
        });
    }
}
