/*
 * Keeps one controller for API level 28 that hides presets 2 and 5, listing the other six.
 */
package config;

import android.content.Context;

/**
 * The presets of API levels 28.
 */
public class Api28ConfigProvider implements ConfigProvider {
    private static Api28ConfigProvider instance;
    private final AccessibilityServiceController controller;

    private Api28ConfigProvider(Context context) {
        controller = new AccessibilityServiceController(context, 2, 5);
    }

    /**
     * Synchronized, so only one instance is ever built; the context passed on later calls is
     * ignored.
     */
    public static synchronized Api28ConfigProvider getInstance(Context context) {
        if (instance == null) {
            instance = new Api28ConfigProvider(context);
        }
        return instance;
    }

    @Override
    public AccessibilityServiceController getConfigController() {
        return controller;
    }
}
