package banner;

import ads.AdController;

/**
 * A banner ad, whichever SDK serves it. Screens reserve its height before it loads.
 */
public interface BannerAd extends AdController {

    /** Height of the banner at the current screen size, in dp. */
    float getHeightDp();
}
