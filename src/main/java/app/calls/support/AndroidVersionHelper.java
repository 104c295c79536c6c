/*
 * Detects a first run or an Android SDK upgrade by comparing the SDK level stored through
 * DeviceInfo with the running one, then resets audio presets and voice-call settings through the
 * config manager. checkVersion drives the flow: it creates the store, routes to handleFreshInstall
 * or handleUpgrade, and then saves the current level, so each level change is acted on once.
 * resolveUpgradeMode decides which preset reset applyUpgradeActions performs.
 */
package app.calls.support;

import android.content.Context;
import android.util.Log;

import config.AccessibilityServiceController;
import app.device.rules.DeviceInfo;

import com.solsalia.callrecordercore.ServiceUtil;

import java.util.Objects;

public class AndroidVersionHelper
{
    public AndroidVersionHelper()
    {
    }

    /**
     * The mode-based actions run first, then an extra block for each threshold crossed; an upgrade
     * from 27 to 29 runs both the below-28 and the below-29 blocks.
     */
    private void handleUpgrade(Context context, int fromVersion, int toVersion)
    {
        Log.d("AndroidVerHelper", String.format("Android version upgrade %d to %d", new Object[] {fromVersion, toVersion}));
        applyUpgradeActions(context, fromVersion, toVersion);
        if(fromVersion < 28)
        {
            ServiceUtil.applyPlayerLowLevel(context);
            AccessibilityServiceController cfm = ServiceUtil.getConfigManager(context);
            // When coming from below 28, preset ids of 6 and above are replaced by preset 1 for
            // the true variant.
            if(cfm.getPresetId() >= 6)
            {
                cfm.selectPreset(1, true);
                ServiceUtil.resetVoiceCallState(context, true);
            }
        }
        if(fromVersion < 29)
        {
            ServiceUtil.applyMatchingPreset(context);
            ServiceUtil.checkVoiceCallMigration(context);
        }
    }

    // 1 on first run, 2 or 3 when the automatic configuration has to be reapplied, otherwise 0
    private int resolveUpgradeMode(Context context, int previousVersion, int newVersion)
    {
        // store has to be set by checkVersion before this runs.
        Objects.requireNonNull(store);
        int upgradeMode = 1;
        if(previousVersion != 0)
        {
            if(newVersion != previousVersion && newVersion > previousVersion
                    && ServiceUtil.getBooleanPref(context, "automatic_configuration_switch", false) && newVersion >= 23)
            {
                // presets_list is stored as a string and defaults to "-1"; a non-numeric value
                // makes parseInt throw NumberFormatException. Example: previous 24, new 26, switch
                // on and presets_list "7" return 3, "0" returns 2, and "-1" falls through to 0.
                int table_level = Integer.parseInt(ServiceUtil.getStringPref(context, "presets_list", String.format("%d", new Object[] {
                        Integer.valueOf(-1)
                })));
                if(table_level == 0)
                    return 2;
                if((table_level == 6 || table_level == 7) && (newVersion == 25 || newVersion == 26 || newVersion == 27))
                    return 3;
            }
            upgradeMode = 0;
        }
        return upgradeMode;
    }

    private void applyUpgradeActions(Context c, int fromVersion, int toVersion)
    {
        AccessibilityServiceController cfm = ServiceUtil.getConfigManager(c);
        int upgradeMode = resolveUpgradeMode(c, fromVersion, toVersion);
        // Mode 1 resets both boolean variants, mode 2 only the true one, and mode 3 reapplies the
        // current preset; mode 0 does nothing.
        switch(upgradeMode) {
            default:
                break;
            case 1:
                cfm.selectPreset(1, true);
                cfm.selectPreset(1, false);
                ServiceUtil.resetVoiceCallState(c, true);
                ServiceUtil.resetVoiceCallState(c, false);
                cfm.applyPreset(0, true, false);
                cfm.applyPreset(0, false, false);
                cfm.applyPresetLoudness(0, true);
                cfm.applyPresetLoudness(0, false);
                break;
            case 2:
                cfm.selectPreset(1, true);
                ServiceUtil.resetVoiceCallState(c, true);
                cfm.applyPreset(0, true, false);
                cfm.applyPresetLoudness(0, true);
                break;
            case 3:
                cfm.applyPreset(cfm.getPresetId(), true, false);
                break;
        }
    }

    private void saveVersion()
    {
        store.storeSdkVersion();
    }

    private void handleFreshInstall(Context context, int sdkInt)
    {
        Log.d("AndroidVerHelper", String.format("Initial android version %d", new Object[] {
            Integer.valueOf(sdkInt)
        }));
        Objects.requireNonNull(store);
        // Passing 0 as the previous version makes resolveUpgradeMode return 1, the full reset of
        // both variants.
        applyUpgradeActions(context, 0, sdkInt);
    }

    public void checkVersion(Context ctx)
    {
        store = new DeviceInfo(ctx);
        int lastVersion = store.getStoredSdkVersion();
        int sdkInt = DeviceInfo.getSdkInt();
        // A stored level equal to or above the running one triggers no actions, but the current
        // level is still saved.
        if(lastVersion == 0)
            handleFreshInstall(ctx, sdkInt);
        else
        if(lastVersion < sdkInt)
            handleUpgrade(ctx, lastVersion, sdkInt);
        saveVersion();
    }

    private DeviceInfo store;
}
