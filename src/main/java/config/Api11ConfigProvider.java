/*
 * Keeps one controller for API levels 11 to 22 that hides presets 2, 5, 6 and 7, listing 0, 1, 3
 * and 4.
 */
package config;

import android.content.Context;

/**
 * The presets of API levels 11 to 22.
 */
public class Api11ConfigProvider implements ConfigProvider {
    private static Api11ConfigProvider instance;
    private final AccessibilityServiceController controller;

    private Api11ConfigProvider(Context context) {
        controller = new AccessibilityServiceController(context, 2, 5, 6, 7);
    }

    /**
     * Synchronized, so only one instance is ever built; the context passed on later calls is
     * ignored.
     */
    public static synchronized Api11ConfigProvider getInstance(Context context) {
        if (instance == null) {
            instance = new Api11ConfigProvider(context);
        }
        return instance;
    }

    @Override
    public AccessibilityServiceController getConfigController() {
        return controller;
    }
}
