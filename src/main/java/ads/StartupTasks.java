/*
 * Initializes exactly one ad SDK at startup, chosen by the device check: HwAds where
 * DeviceInfo.isHuawei accepts the device, MobileAds everywhere else.
 */
package ads;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.huawei.hms.ads.HwAds;

import app.device.rules.DeviceInfo;

/**
 * Starts the ad SDK that app.ads.AdFactory uses on this device, once at app start.
 */
public final class StartupTasks {
    private StartupTasks() {
    }

    public static void run(Context context) {
        if (DeviceInfo.isHuawei(context)) {
            HwAds.init(context);
        } else {
            MobileAds.initialize(context);
        }
    }
}
