/*
 * Contract for an ad placed in a screen container: load chooses which screen's ad is shown, and
 * the other three calls follow the host's lifecycle.
 */
package ads;

import com.solsalia.callrecordercore.ServiceUtil;

/**
 * An ad shown in a container of the screen (banner or native), made by app.ads.AdFactory. The
 * activity forwards pause, resume and destroy.
 */
public interface AdController {
    /**
     * Shows the ad for the screen chosen last, or the main screen.
     */
    void load();

    /**
     * Shows the ad for this screen.
     */
    void load(ServiceUtil.ScreenType screen);

    void pause();

    void resume();

    void destroy();
}
