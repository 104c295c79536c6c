/*
 * Supplies default answers to the AppConfig queries so an edition subclass overrides only what
 * differs. The defaults are the standard package name and component classes, most flags on,
 * isFeatureEnabled and the secondary feature off, no extra name or cloud provider, and an identity
 * index mapping. getBasePackageName follows getPackageName.
 */
package app.calls.support;

import android.content.Context;
import android.os.Environment;

import com.solsalia.callrecorder.CallRecorderService;
import com.solsalia.callrecorder.MainActivity;
import com.solsalia.callrecorder.R;
import com.solsalia.callrecorder.RecordingListActivity;
import com.solsalia.callrecorder.widget.CallRecorderWidgetProvider;
import app.device.rules.DeviceInfo;
import app.widget.WidgetUpdater;
import update.UpdateInfo;

/* Default implementation of AppConfig.
 *
 * Applications only need to override the methods they require.
 * */

public abstract class DefaultAppConfig implements AppConfig {

        public boolean isProVersion(Context context) {
            return false;
        }

        @Override
        public int getAppNameResId() { return R.string.call_recorder; }

        @Override
        public void onInit(Context context) { }

        @Override
        public int getWidgetLayoutResId() {
            return R.layout.widget_layout;
        }

        @Override
        public String getExtraName() {
            return null;
        }

        @Override
        public int mapIndex(int i) {
            // Identity mapping: index i maps to i unchanged.
            return i;
        }

        @Override
        public boolean hasPermission(Context context, int intent) {
            // Code 1 depends on Play Services being available on the device, code 0 is always
            // allowed, and any other code is refused.
            switch (intent) {
                case 1:
                    return DeviceInfo.isPlayServicesAvailable(context);
                case 0:
                    return true;
                default:
                    break;
            }
            return false;
        }

        @Override
        public Class getServiceClass() {
            return CallRecorderService.class;
        }

        @Override
        public boolean isFeatureEnabled() {
            return false;
        }

        @Override
        public Class getMainActivityClass() {
            return MainActivity.class;
        }

        @Override
        public Class getRecordingListClass() {
            return RecordingListActivity.class;
        }

        @Override
        public Class getWidgetProviderClass() {
            return CallRecorderWidgetProvider.class;
        }

        public String getPackageName() {
            return "com.solsalia.callrecorder";
        }

        @Override
        public String getProPackageName() {
            return "com.solsalia.callrecorderpro";
        }

        @Override
        public String getBasePackageName() {
            // Delegates to getPackageName, so a subclass that overrides getPackageName changes
            // both values.
            return getPackageName();
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public boolean isAutoStartAllowed() {
            return true;
        }

        @Override
        public WidgetUpdater getCloudProvider(Context context) {
            // null: the default edition supplies no provider.
            return null;
        }

        @Override
        public String getAppName() {
            return "Auto Call Recorder";
        }

        @Override
        public boolean isDefaultEnabled() {
            return true;
        }

        /**
         * Mode 1 by default, one of the call-recording modes 1-5; mode 0 is voice-call recording.
         */
        @Override
        public int getRecordingMode() {
            return 1;
        }

        /**
         * Standard call recording by default; the other texts are the "next" ones.
         */
        @Override
        public boolean isStandardMode() {
            return true;
        }

        @Override
        public boolean isPrimaryFeatureEnabled() {
            return true;
        }

        /**
         * Off by default, like isFeatureEnabled.
         */
        @Override
        public boolean isSecondaryFeatureEnabled() {
            return false;
        }

        @Override
        public boolean isStorageReady(Context context) {
            // Ready only when external storage reports MEDIA_MOUNTED, so a read-only mount or
            // removed media counts as not ready.
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }

        /**
         * On by default: the main screen asks the pro package whether it unlocks pro.
         */
        @Override
        public boolean isProServiceCheckEnabled() {
            return true;
        }

        /**
         * On by default: getProPackageName names a pro edition to offer.
         */
        @Override
        public boolean isProOfferEnabled() {
            return true;
        }

        /**
         * The direct-download version check; null would mean the edition has none.
         */
        @Override
        public UpdateInfo getUpdateInfo(Context context) {
            // Builds a new UpdateInfo for the given context on each call.
            return new UpdateInfo(context);
        }
}
