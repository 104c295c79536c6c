package ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.LayoutResolver;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;


/**
 * Manages native ads.
 */
public class NativeAdManager implements AdController {

    /**
     * Static field: each new instance overwrites it, so notifications go to the most recently
     * constructed activity.
     */
    protected static AdListener2 nativeListener;

    private Context context;

    private Activity activity = null;

    // Container into which ad views will be attached.
    private ViewGroup container = null;

    // Ad view to use.
    private NativeAdView nativeAdView = null;

    // Native ad currently bound into the template view.
    private NativeAd currentNativeAd = null;

    final private String logTag = "AdMobNativeManager";

    // Whether ads should be displayed.
    private boolean enabled = true;

    private LayoutResolver adHelper = null;

    /**
     * Basic constructor.
     *
     * @param context Current {@link Context}.
     * @param view    Container for ad views.
     */
    public NativeAdManager(Activity context, ViewGroup view) {
        bindViews(context, view);
        activity = context;
        // The activity must implement AdListener2, or this cast throws
        // ClassCastException.
        nativeListener = (AdListener2) context;
        adHelper = new LayoutResolver(context);
    }

    /**
     * Save references to current activity and the container in this object.
     *
     * @param ctx  Current {@link android.app.Activity}.
     * @param view Container to hold ad views.
     */
    private void bindViews(Context ctx, ViewGroup view) {
        context = ctx;
        container = view;
    }

    /**
     * This method is invoked when user selects a new screen from the
     * menu.
     *
     * @param screen New screen.
     */
    @Override
    public void load(ServiceUtil.ScreenType screen) {
    }

    @Override
    public void resume() {
    }

    @Override
    public void load() {
        // Each call sends a new request. The loaded ad is bound into the template view already in
        // the container; no view is added.
        AdLoader adLoader = new AdLoader.Builder(activity, "ADMOB_NATIVE_AD_UNIT_ID")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        // Show the ad.
                        // If activity is destroyed, destroy also native ad and return immediately.
                        if (activity.isDestroyed()) {
                            nativeAd.destroy();
                            return;
                        }

                        NativeTemplateStyle styles = new
                                NativeTemplateStyle.Builder().build();


                        // The container must hold a TemplateView with id my_template, or the calls
                        // below throw NullPointerException.
                        TemplateView template = container.
                                findViewById(R.id.my_template);

                        // Apply styles, bind the ad and notify the listener.
                        template.setStyles(styles);
                        template.setNativeAd(nativeAd);
                        if (currentNativeAd != null && currentNativeAd != nativeAd) {
                            currentNativeAd.destroy();
                        }
                        currentNativeAd = nativeAd;
                        nativeListener.onNativeAdLoaded();
                    }
                })
                .withAdListener(new AdListener() {
                    // Load failures are ignored: the listener is not notified, and the template
                    // keeps whatever it showed before.
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        // Methods in the NativeAdOptions.Builder class can be
                        // used here to specify individual options settings.
                        .build())
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void destroy() {

        if (currentNativeAd != null) {
            currentNativeAd.destroy();
            currentNativeAd = null;
        }

        // Clean old ad view if previously displayed.
        if (nativeAdView != null) {
            // Acts only when nativeAdView is set; a NullPointerException from either call ends
            // destroy() quietly.
            try {
                container.removeView(nativeAdView);
                nativeAdView.destroy();
            } catch (NullPointerException e) {
                return;
            }
        }
    }

    @Override
    public void pause() {

    }
}
