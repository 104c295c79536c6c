/*
 * Keeps one controller for API levels 29 and later that hides presets 1, 6 and 7, listing 0, 2, 3,
 * 4 and 5.
 */
package config;

import android.content.Context;

/**
 * The presets of API levels 29 and later.
 */
public class Api29ConfigProvider implements ConfigProvider {
    private static Api29ConfigProvider instance;
    private final AccessibilityServiceController controller;

    private Api29ConfigProvider(Context context) {
        controller = new AccessibilityServiceController(context, 1, 6, 7);
    }

    /**
     * Synchronized, so only one instance is ever built; the context passed on later calls is
     * ignored.
     */
    public static synchronized Api29ConfigProvider getInstance(Context context) {
        if (instance == null) {
            instance = new Api29ConfigProvider(context);
        }
        return instance;
    }

    @Override
    public AccessibilityServiceController getConfigController() {
        return controller;
    }
}
