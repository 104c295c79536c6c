/*
 * Keeps one controller for API levels 23 and 24 that hides presets 2 and 5, listing the other six.
 */
package config;

import android.content.Context;

/**
 * The presets of API levels 23 and 24.
 */
public class Api23ConfigProvider implements ConfigProvider {
    private static Api23ConfigProvider instance;
    private final AccessibilityServiceController controller;

    private Api23ConfigProvider(Context context) {
        controller = new AccessibilityServiceController(context, 2, 5);
    }

    /**
     * Synchronized, so only one instance is ever built; the context passed on later calls is
     * ignored.
     */
    public static synchronized Api23ConfigProvider getInstance(Context context) {
        if (instance == null) {
            instance = new Api23ConfigProvider(context);
        }
        return instance;
    }

    @Override
    public AccessibilityServiceController getConfigController() {
        return controller;
    }
}
