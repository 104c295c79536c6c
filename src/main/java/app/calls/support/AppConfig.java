/*
 * Per-edition configuration read by the rest of the app. Each implementation supplies the
 * edition's names and package names, the activity, service and widget classes, and the flags and
 * modes that switch recording and other features. Several queries take a Context, so their answer
 * is computed on the device rather than fixed. The two documented values, store code and recording
 * mode, are ones other classes compare against.
 */
package app.calls.support;

import android.content.Context;

import app.widget.WidgetUpdater;
import update.UpdateInfo;

/**
 * The edition's configuration. CallSettings.edition holds the one in use; DefaultAppConfig gives
 * the defaults.
 */
public interface AppConfig {

    /**
     * The edition's store code; 0 means not licensed (CallSettings.isLicensed), 3 is AppGallery.
     */
    int getPriority();

    int getAppNameResId();

    void onInit(Context context);

    int getWidgetLayoutResId();

    String getExtraName();

    int mapIndex(int i);

    boolean hasPermission(Context context, int intent);

    Class getServiceClass();

    boolean isFeatureEnabled();

    Class getMainActivityClass();

    Class getRecordingListClass();

    Class getWidgetProviderClass();

    String getPackageName();

    String getProPackageName();

    String getBasePackageName();

    boolean isProVersion(Context context);

    boolean isEnabled();

    boolean isAutoStartAllowed();

    WidgetUpdater getCloudProvider(Context context);

    String getAppName();

    boolean isDefaultEnabled();

    /**
     * The edition's recording mode, 0 to 5 (ServiceUtil.isCallRecordingEnabled, canUseVoiceCall).
     */
    int getRecordingMode();

    boolean isStandardMode();

    boolean isPrimaryFeatureEnabled();

    boolean isSecondaryFeatureEnabled();

    boolean isStorageReady(Context context);

    boolean isProServiceCheckEnabled();

    boolean isProOfferEnabled();

    UpdateInfo getUpdateInfo(Context context);
}
