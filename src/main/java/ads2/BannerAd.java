package ads2;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.ads.MaxAdView;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;

import ads.AdController;

/**
 *
 * Facade for displaying a Banner ad in the given layout
 *
 */
public final class BannerAd implements AdController {

	public BannerAd(Context ctx, ViewGroup layout) {
        context = ctx;
        container = layout;
	}

	/**
	 * Does nothing before load() or after destroy().
	 */
	@Override
	public void resume() {
		if( adView != null ) {
			adView.startAutoRefresh();
		}
	}

	@Override
	public void load(ServiceUtil.ScreenType adLocation) {
        load();
    }

    /**
     * Each call creates a new view and adds it to the container.
     */
    @Override
    public void load() {
        // AppLovin
        destroy();
        adView = new MaxAdView( "YOUR_BANNER_AD_UNIT_ID", context );

        // Get the banner height.
        int heightPx = context.getResources().getDimensionPixelSize( R.dimen.banner_height );

        // The banner fills the container width, and its height comes from banner_height.
        adView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    heightPx));

        container.addView( adView );

        // Load the ad
        adView.loadAd();
    }

	/**
	 * The view is removed from the container before it is destroyed. Clearing the field makes
	 * later calls to destroy(), pause() and resume() no-ops.
	 */
	@Override
	public void destroy() {
		if( adView != null ) {
			try {
			    container.removeView(adView);
			    if( this.adView != null ) adView.destroy();
			}
			catch( NullPointerException e ) {
			    // ignored
			}
			adView = null;
		}
	}

	@Override
	public void pause() {
        if( adView != null ) {
            // Optional: Allows immediate pause of banners refresh.
            adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
        }

        // Stop the auto-refresh.
        if( adView != null ) {
            // Refresh restarts through resume().
            adView.stopAutoRefresh();
        }
	}

    /* PRIVATE -------------------------------------------------- */

    private Context context;
    private ViewGroup container;
    private MaxAdView adView;
}
