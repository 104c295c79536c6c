package app.widget;

/**
 * What an edition's AppConfig.getCloudProvider returns; DefaultAppConfig gives none.
 */
public interface WidgetUpdater {
}
