package ads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.CallDatabase;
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
 * Runs one rewarded ad per showAd() call. When the reward is earned, the bookmark identified by
 * bookmarkType and bookmarkId is marked as unlimited in CallDatabase.
 */
public class RewardedBookmarkAdManager implements AdLoader2 {

    private Activity activity;

    private RewardedAd rewardedAd;

    // Request to get another ad.
    private AdRequest adRequest = null;

    private boolean adReady = false;

    // Keeps a track that an ad reward was earned.
    private boolean rewardEarned = false;

    private ProgressDialog progressDialog;

    private DialogHelper progressHelper;

    // Whether ad should be displayed once it finished loading.
    private boolean showOnLoad = false;

    // Bookmark type
    private int bookmarkType;

    // Bookmark id
    private int bookmarkId;

    public RewardedBookmarkAdManager(Activity activity, int bookmarkType, int bookmarkId) {
        this.activity = activity;
        this.bookmarkType = bookmarkType;
        this.bookmarkId = bookmarkId;
        // Built once and reused for every load this object makes.
        adRequest = new AdRequest.Builder().build();
    }

    @Override
    public void resume() {

    }

    /**
     * Dismisses progress dialog.
     */
    private void dismissProgress() {
        // The null and isShowing checks make repeated calls harmless, since both load and show
        // callbacks call this.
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
                            dismissProgress();
                            showLoadedAd();
                        }
                        AdLog.debug("AdMobBookmarksRewardedMng", "Ad was loaded.");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        AdLog.debug("AdMobBookmarksRewardedMng", loadAdError.getMessage());

                        // Dismiss progress dialog and report that no ad is available.
                        if (showOnLoad) {
                            showOnLoad = false;
                            dismissProgress();
                            showNoAdDialog();
                        }
                        // Cleared so showAd cannot present an ad from an earlier load.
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
                    AdLog.debug("AdMobBookmarksRewardedMng", "The user earned the reward.");
                    rewardEarned = true;
                    // Assign unlimited bookmarks to recording
                    CallDatabase database = new CallDatabase(activity);
                    database.openWritable();
                    try {
                        database.setUnlimitedBookmarks(bookmarkType, bookmarkId);
                    } finally {
                        database.closeDb();
                    }
                }
            });
        } else {
            AdLog.debug("AdMobBookmarksRewardedMng", "The rewarded ad wasn't ready yet.");
        }
    }

    /**
     * Shows a dialog that reports the ad can't be loaded.
     */
    private void showNoAdDialog() {
        String noAd = activity.getString(R.string.no_ad);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // With cancel disabled, the dialog can only be closed with the OK button, which has no
        // other effect.
        builder.setMessage(noAd)
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void destroy() {

    }

    @Override
    public void pause() {

    }

    public void onScreenChanged(ServiceUtil.ScreenType screen) {

    }

    /**
     * Run initial monetization actions.
     */
    @Override
    public void showAd() {
        // Order matters: the flag and progress dialog are set before loadAd. onAdLoaded checks
        // that the dialog is showing before it displays the ad.
        showOnLoad = true;
        // Show ad once it loads
        progressHelper = new DialogHelper(activity);
        // Display progress dialog.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.processing));
        progressHelper.showDialog(progressDialog);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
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
                AdLog.debug("AdMobBookmarksRewardedMng", "Ad was shown.");
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.
                AdLog.debug("AdMobBookmarksRewardedMng", "Ad failed to show.");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                AdLog.debug("AdMobBookmarksRewardedMng", "Ad was dismissed.");
                // Do not keep reference to ad any more as we can't show it again.
                rewardedAd = null;
            }
        });
    }

}
