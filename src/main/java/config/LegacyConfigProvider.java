/*
 * Keeps one controller for API levels below 11 that hides presets 2, 4, 5, 6 and 7, listing 0, 1
 * and 3.
 */
package config;

import android.content.Context;

/**
 * The presets of API levels below 11.
 */
public class LegacyConfigProvider implements ConfigProvider {
    private static LegacyConfigProvider instance;
    private final AccessibilityServiceController controller;

    private LegacyConfigProvider(Context context) {
        controller = new AccessibilityServiceController(context, 2, 4, 5, 6, 7);
    }

    /**
     * Synchronized, so only one instance is ever built; the context passed on later calls is
     * ignored.
     */
    public static synchronized LegacyConfigProvider getInstance(Context context) {
        if (instance == null) {
            instance = new LegacyConfigProvider(context);
        }
        return instance;
    }

    @Override
    public AccessibilityServiceController getConfigController() {
        return controller;
    }
}
