/*
 * Returns fixed store settings for this build: a code of 3, showing enabled, no restart needed and
 * a store URL, plus a check for whether mobile services are available.
 */
package app.prefs;

import android.content.Context;

import mobileservices.ServicesAvailability;

public class StoreListing extends BaseStore {
    @Override
    public int getCode() {
        return 3;
    }

    public boolean shouldShow() {
        boolean isPlaystore = true;
        return isPlaystore;
    }

    public boolean requiresRestart() {
        boolean requiresRestart = false;
        return requiresRestart;
    }

    public String getStoreUrl() {
        String storeUrl = "https://appgallery.cloud.huawei.com/marketshare/app/APP_ID_PLACEHOLDER";
        return storeUrl;
    }

    public boolean isPlayServicesAvailable(Context context) {
        // True only for a non-null context whose availability check returns 0.
        if (context != null && ServicesAvailability.getInstance().checkAvailability(context) == 0
                ) {
            return true;
        }
        else return false;
    }
}
