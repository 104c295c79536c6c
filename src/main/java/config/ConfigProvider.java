/*
 * Each implementation returns the one preset controller for its API range.
 */
package config;

/**
 * Gives the preset controller of one range of API levels (ServiceUtil picks the provider).
 */
public interface ConfigProvider {
    AccessibilityServiceController getConfigController();
}
