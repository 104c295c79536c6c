/*
 * Keeps one controller for API levels 25 to 27 that hides presets 2 and 5, listing the other six.
 */
package config;

import android.content.Context;

/**
 * The presets of API levels 25 to 27.
 */
public class Api25ConfigProvider implements ConfigProvider {
    private static Api25ConfigProvider instance;
    private final AccessibilityServiceController controller;

    private Api25ConfigProvider(Context context) {
        controller = new AccessibilityServiceController(context, 2, 5);
    }

    /**
     * Synchronized, so only one instance is ever built; the context passed on later calls is
     * ignored.
     */
    public static synchronized Api25ConfigProvider getInstance(Context context) {
        if (instance == null) {
            instance = new Api25ConfigProvider(context);
        }
        return instance;
    }

    @Override
    public AccessibilityServiceController getConfigController() {
        return controller;
    }
}
