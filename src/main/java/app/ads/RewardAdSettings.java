/*
 * Lets the user earn a new inbox-limit value on the preferences screen by watching an HMS rewarded
 * ad. The caller saves the current value with setCurrentValue and the wanted value with
 * setRequestedValue, then calls showAd, which loads the ad and shows a progress dialog. The load
 * callback then shows the ad at once. A reward applies the wanted value through the storage
 * fragment, while a close without reward, or a pause, writes the saved current value back. The
 * activity must be a MainPreferencesActivity, because every settings update casts to it.
 */
package app.ads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.calls.support.DialogHelper;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.preferences.MainPreferencesActivity;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.reward.Reward;
import com.huawei.hms.ads.reward.RewardAd;
import com.huawei.hms.ads.reward.RewardAdLoadListener;
import com.huawei.hms.ads.reward.RewardAdStatusListener;

import ads.AdPresenter;

class RewardAdSettings implements AdPresenter {

    private DialogHelper progressLoader;
    /**
     * The value applied on reward. It is cleared when the ad closes or fails to load, so each
     * request needs a fresh setRequestedValue.
     */
    private Object pendingItem = null;
    private boolean rewardPending = false;
    private Activity activity;
    private RewardAdLoadListener loadListener = null;
    private RewardAd rewardAd;
    private String adUnitId = "YOUR_SETTINGS_REWARD_AD_ID";
    private ProgressDialog progressDialog;
    /**
     * True from showAd until a load failure; it decides whether that failure shows the no-ad
     * dialog.
     */
    private boolean rewardLoaded = false;
    private String preferenceValue = "";
    /**
     * Links onRewarded to the close callback that follows, which reads it to choose between
     * applying and restoring the value.
     */
    private boolean rewarded = false;

    public RewardAdSettings(Activity activity) {
        this.activity = activity;
        if(rewardAd == null){
            rewardAd = new RewardAd(activity, adUnitId);
        }

        // Built once here and reused by every load request that showAd makes.
        loadListener = new RewardAdLoadListener() {
            @Override
            public void onRewardedLoaded() {
                showLoadedAd();
            }

            @Override
            public void onRewardAdFailedToLoad(int errorCode) {
                // A failed load drops the pending item. The no-ad dialog appears at most once per
                // showAd call, because rewardLoaded is reset here.
                pendingItem = null;
                rewardPending = false;

                if(rewardLoaded) {
                    rewardLoaded = false;
                    dismissProgress();
                    showNoAdDialog();
                }
            }
        };

        rewardPending = false;
    }

    private void dismissProgress(){
        if(progressLoader != null && progressDialog != null && progressDialog.isShowing()) {
            progressLoader.dismissDialog(progressDialog);
        }
    }

    private void showNoAdDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.no_ad))
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    // Pressing OK refreshes the inbox limit shown by the storage fragment after
                    // the failed load.
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainPreferencesActivity) activity).storageFragment.refreshInboxLimit();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showProgress() {
        progressLoader = new DialogHelper(activity);
        progressDialog = new ProgressDialog(activity);

        progressDialog.setMessage(activity.getString(R.string.processing));

        progressLoader.showDialog(progressDialog);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissProgress();
            }
        });
    }

    @Override
    public void showAd() {
        // Each call sends a new load request, even when an ad is already loaded; the ad is shown
        // only through the load callback.
        AdParam adParam = new AdParam.Builder().build();
        rewardAd.loadAd(adParam, loadListener);

        showProgress();
        // Set after the progress appears, so a failure arriving later can close the progress and
        // show the no-ad dialog.
        rewardLoaded = true;
    }

    @Override
    public void onPause() {
        // Closes the progress and writes the saved current value back to the storage fragment, the
        // same as a close without reward.
        dismissProgress();

        ((MainPreferencesActivity) activity).storageFragment.setInboxLimitValue(preferenceValue);
    }

    private void showLoadedAd() {
        rewardAd.show(activity, new RewardAdStatusListener() {
            @Override
            public void onRewardAdClosed() {
                dismissProgress();
                pendingItem = null;

                // If the ad closed without a reward, the value saved through setCurrentValue is
                // restored, which is "" if it was never set. With a reward, the preferences are
                // refreshed and the flag is reset for the next show.
                if(!rewarded) {
                    ((MainPreferencesActivity) activity).storageFragment.setInboxLimitValue(preferenceValue);
                } else {
                    ((MainPreferencesActivity) activity).storageFragment.refreshInboxLimit();
                    rewarded = false;
                }
            }

            @Override
            public void onRewarded(Reward reward) {
                // The requested item is passed on as it is, and it is null when setRequestedValue
                // was never called.
                rewarded = true;
                ((MainPreferencesActivity) activity).storageFragment.updateInboxValue(pendingItem);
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

    public void onAdEvent(ServiceUtil.ScreenType screen) {}

    @Override
    public void setRequestedValue(Object item) {
        pendingItem = item;
    }

    public void onDestroy() {}

    @Override
    public void setCurrentValue(Object value) {
        // value must not be null, because toString is called on it.
        preferenceValue = value.toString();
    }

    public void resume() {}

    public void pause() {}
}
