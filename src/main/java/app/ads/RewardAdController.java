/*
 * Runs one HMS rewarded ad per instance to unlock unlimited bookmarks. The constructor starts the
 * load and shows a progress dialog at once. When the ad loads, the progress is dismissed and
 * showAd is called, so the ad appears with no further call. A reward writes the unlock for the
 * rewardId and rewardType given to the constructor into the call database. The dialog helper and
 * progress dialog are shared by the load, show and dismiss paths, which all close the dialog
 * through dismissProgress.
 */
package app.ads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.calls.support.DialogHelper;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.ServiceUtil;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.reward.Reward;
import com.huawei.hms.ads.reward.RewardAd;
import com.huawei.hms.ads.reward.RewardAdLoadListener;
import com.huawei.hms.ads.reward.RewardAdStatusListener;

import ads.AdLoader2;

class RewardAdController implements AdLoader2 {

    /**
     * Set only by showAd and cleared by a failed load; it decides whether a load failure shows the
     * no-ad dialog.
     */
    private boolean rewardPending = false;
    private int rewardId;
    private int rewardType;
    private RewardAd rewardAd;
    private String adUnitId = "YOUR_REWARD_AD_ID";
    private Activity activity;
    private DialogHelper loader;
    private ProgressDialog progressDialog;

    public RewardAdController(Activity activity, int rewardId, int rewardType) {
        this.activity = activity;
        this.rewardId = rewardId;
        this.rewardType = rewardType;
        // rewardAd is always null in a fresh instance, so each controller builds its own RewardAd.
        if(rewardAd == null){
            rewardAd = new RewardAd(activity, adUnitId);
        }

        loadAd(new RewardAdLoadListener() {
            @Override
            public void onRewardedLoaded() {
                dismissProgress();
                showAd();
            }

            @Override
            public void onRewardAdFailedToLoad(int errorCode) {
                // The progress always closes. Only showAd sets rewardPending, so a load failure
                // with no earlier showAd call shows no dialog.
                dismissProgress();
                if (rewardPending) {
                    rewardPending = false;
                    showNoAdDialog();
                }
            }
        });
    }

    private void dismissProgress(){
        // The isShowing check makes a repeated dismiss from the several callbacks do nothing.
        if(loader != null && progressDialog != null && progressDialog.isShowing()) {
            loader.dismissDialog(progressDialog);
        }
    }

    private void loadAd(RewardAdLoadListener loadListener){
        AdParam adParam = new AdParam.Builder().build();
        rewardAd.loadAd(adParam, loadListener);
        // showProgress makes a new helper and dialog on each call, replacing the pair that
        // dismissProgress works on.
        showProgress();
    }

    private void showNoAdDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.no_ad))
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showProgress()
    {
        loader = new DialogHelper(activity);
        progressDialog = new ProgressDialog(activity);

        progressDialog.setMessage(activity.getString(R.string.processing));

        loader.showDialog(progressDialog);
        // Any dismissal calls dismissProgress again; the isShowing check there keeps that second
        // call from dismissing a second time.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissProgress();
            }
        });
    }

    @Override
    public void showAd() {
        rewardPending = true;

        // If the ad is not loaded yet, nothing is shown now, but rewardPending stays true, so a
        // later load failure reports that no ad is available.
        if(rewardAd.isLoaded()) {
            rewardAd.show(activity, new RewardAdStatusListener() {
                @Override
                public void onRewardAdClosed() {
                    // Called when an ad is closed.
                }

                @Override
                public void onRewarded(Reward reward) {
                    // Called when a user has viewed the ad and is rewarded.
                    CallDatabase db = new CallDatabase(activity);
                    // The database is closed in finally even if setUnlimitedBookmarks throws.
                    db.openWritable();
                    try {
                        // Uses the ids fixed at construction, so one instance always unlocks the
                        // same item.
                        db.setUnlimitedBookmarks(rewardId, rewardType);
                    } finally {
                        db.closeDb();
                    }
                }

                @Override
                public void onRewardAdFailedToShow(int errorCode) {
                    // Called when an ad fails to be displayed.
                    dismissProgress();
                }
                @Override
                public void onRewardAdOpened() {
                    // Called when an ad is displayed.
                    dismissProgress();
                }
            });
        }
    }

    /**
     * Screen events are ignored; the ad appears only through the load callback or showAd.
     */
    public void onAdEvent(ServiceUtil.ScreenType screen) {}

    @Override
    public void destroy() {}

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }
}
