package ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;

import com.solsalia.callrecordercore.ServiceUtil;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import app.device.rules.DeviceInfo;

/**
 * Shows an adaptive banner in the given container. Each load() builds a new AdManagerAdView,
 * attaches it and starts a load. The ad unit comes from the last screen reported to
 * load(screen).
 */
public class BannerAdManager implements banner.BannerAd {

    private Activity activity = null;

    // Container into which ad views will be attached.
    private ViewGroup container = null;

    // Ad view to use.
    private AdManagerAdView adView;

    // The height of banner ads.
    private float adHeight;

    private String adUnitId = "";

    /**
     * Basic constructor.
     *
     * @param activity    {@link Activity} using this object.
     * @param preferences Current application preferences.
     * @param view        Container into which to add ad views.
     */
    public BannerAdManager(Activity activity, SharedPreferences preferences, ViewGroup view) {
        bindViews(activity, preferences, view);
    }

    /**
     * Creates an adaptive banner ad size based on the device width.
     *
     * @return SDK ad size.
     */
    private AdSize createAdSize() {
        // Needs the activity bound by the constructor; this throws if activity is null.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the screen width from pixels to dp, as the adaptive size API expects. For
        // example, 1080 px at density 3.0 gives 360 dp; the cast drops any fraction.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Save references to current activity and the container in this object.
     *
     * @param activity    Current {@link Activity}.
     * @param preferences Application preferences.
     * @param view        Container to hold ad views.
     */
    private void bindViews(Activity activity, SharedPreferences preferences, ViewGroup view) {
        this.activity = activity;
        container = view;
    }

    /**
     * Loads the banner ad.
     */
    private void loadBanner() {
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        AdSize adSize = createAdSize();
        // The adaptive size is listed first, and the standard BANNER size is allowed as a second
        // size for the same slot.
        adView.setAdSizes(adSize, AdSize.BANNER);
        adView.loadAd(adRequest);
    }

    @Override
    public void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Select ad unit corresponding to current application state (screen displayed)
     * and attach the banner.
     *
     * @param screen A screen type, from application.
     */
    @Override
    public void load(ServiceUtil.ScreenType screen) {
        switch (screen) {
            case MAIN_SCREEN:
                adUnitId = "ADMOB_MAIN_BANNER_AD_UNIT_ID";
                break;

            case RECORDING_DETAILS_SCREEN:
                adUnitId = "ADMOB_RECORDING_DETAILS_BANNER_AD_UNIT_ID";
                break;

            case CONTACTS_SCREEN:
                adUnitId = "ADMOB_CONTACTS_BANNER_AD_UNIT_ID";
                break;

            // Screens without their own unit keep the last unit chosen. The main unit is used only
            // when none has been set yet.
            default:
                if (adUnitId.isEmpty()) {
                    adUnitId = "ADMOB_MAIN_BANNER_AD_UNIT_ID";
                }
        }
        load();
    }

    /**
     * Attach banner to container.
     */
    @Override
    public void load() {
        // An ad-free (pro-unlocked) user gets no ad request.
        if (DeviceInfo.isAdFree(activity)) {
            return;
        }
        // load() can be called before any load(screen), so it falls back to the main unit on
        // its own.
        if (adUnitId.isEmpty()) {
            adUnitId = "ADMOB_MAIN_BANNER_AD_UNIT_ID";
        }
        adView = new AdManagerAdView(activity);
        adView.setAdUnitId(adUnitId);
        container.addView(adView);
        loadBanner();
    }
    @Override
    public void destroy() {

        // If a banner view was attached.
        if (adView != null) {
            // Either call may throw NullPointerException. It is swallowed, and adView is cleared
            // anyway, so a later destroy() is a no-op.
            try {
                container.removeView(adView);
                adView.destroy();
            } catch (NullPointerException e) {
            }
            adView = null;
        }
    }

    /**
     * Returns the height of banner ads.
     *
     * @return Banner ad height.
     */
    public float getHeightDp() {
        // Uses the same size calculation as loadBanner, so the height matches what a banner would
        // get at the current width and orientation.
        AdSize adSize = createAdSize();
        adHeight = adSize.getHeight();
        return adHeight;
    }

    @Override
    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }
}
