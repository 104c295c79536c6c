/*
 * Compares the version saved under "app-version" with the installed version code and dispatches
 * either to first-install defaults or to a chain of upgrade steps. Version codes above 10000 mark
 * the external build. Both versions are reduced by 10000 before comparison so the two builds share
 * one numbering, and the build type is kept in "app-external-version". Upgrade steps are
 * independent blocks gated by "oldVersion < N" in ascending order, so a jump over several releases
 * runs every step it skipped. The new version is saved only after the steps have run, so a step
 * that throws is run again on the next check.
 */
package app.calls.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.ShareActivity;
import com.solsalia.callrecordercore.cloud.SyncService;
import com.solsalia.callrecordercore.cloud.gdrive.GoogleDriveCloudService;
import app.device.rules.DeviceInfo;
import app.veldelin.VeldeLin;
import config.AccessibilityServiceController;

/**
 * Runs one-time migrations on a fresh install and when the app is upgraded.
 */
public class AppVersionHelper {

    /**
     * Reads the raw versionCode, which still carries the 10000 offset for the external build;
     * NameNotFoundException propagates out through checkAppVersion.
     */
    private int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        return packageManager.getPackageInfo(packageName, 0).versionCode;
    }

    private void disableBackgroundRun(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes synchronously, so the flag is stored before the later upgrade steps run.
        sp.edit().putBoolean("run_in_the_background", false).commit();
    }

    private void migrateAppTheme(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int sdk = Build.VERSION.SDK_INT;
        // A missing key reads as "2", so below API 29 an unset theme is also written out as "0".
        String theme = sp.getString("app-theme", "2");
        if (sdk < 29 && theme.equals("2")) {
            sp.edit().putString("app-theme", "0").commit();
        }
    }

    /**
     * Called only when the installed build is external and the stored flag said it was not, that
     * is, on a switch from the store build.
     */
    private void applyExternalUpgrade(Context context, int newVersion) {
        ServiceUtil.updateRecordingConfiguration(context);
    }

    /**
     * The theme migration runs last, so a fresh install below API 29 never keeps theme "2".
     */
    private void onFreshInstall(Context context, int newVersion, boolean externalVersion) {

        if (DeviceInfo.getSdkInt() >= 28)
            ServiceUtil.applyApi28Defaults(context);

        if (ServiceUtil.isSdkAtLeast(29)) {
            ServiceUtil.updateRecordingConfiguration(context);
        }

        // Show the accessibility intro
        if (DeviceInfo.getSdkInt() >= 29 && PermissionUtils.isPrimaryFeatureEnabled() ) {
            // The intro is flagged only on API 29 and up when the primary feature is enabled.
            ServiceUtil.putBooleanPref(context, "show_accessibility_intro",  true);
        }

        migrateAppTheme(context);
    }

    /**
     * Each block fires when the old version predates its threshold; for example, upgrading from
     * 186 runs the 187, 194, 196, 200, 210 and 226 blocks, and getEdition().onInit always runs
     * last.
     */
    private void upgradeFromVersion(Context context, int oldVersion, int newVersion, boolean externalVersion) {

        AccessibilityServiceController alc;
        SharedPreferences sp;

        if (oldVersion < 161)
        {
            if (DeviceInfo.getSdkInt() >= 28) {
                alc = ServiceUtil.getConfigManager(context);
                // Presets numbered 6 and up are replaced by preset 1, and the services intro is
                // flagged to show.
                if (alc.getPresetId() >= 6) {
                    alc.selectPreset(1, true);
                    ServiceUtil.setShowServicesIntro(context, true);
                }
            }
        }

        if (oldVersion < 171) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
            Log.d("AppVersionHelper", "GDrive auth: " + sp.getBoolean("gdrive-authenticated", false));
            // A stored gdrive login is invalidated in three places (the preference, the static
            // authenticated field and the cloud login requirement), and then the cloud state in
            // the database is repaired.
            if (sp.getBoolean("gdrive-authenticated", false)) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("gdrive-authenticated", false);
                editor.commit();
                GoogleDriveCloudService.authenticated = false;
                CallSettings.setCloudRequireLogin(context, true);

                CallDatabase recordingsManager = new CallDatabase(context);
                try {
                    recordingsManager.openWritable();
                    recordingsManager.fixCloudState();
                } finally {
                    // closeDb is in finally, so the database is released even if fixCloudState
                    // throws.
                    recordingsManager.closeDb();
                }
            }

            if (DeviceInfo.getSdkInt() >= 29) {
                ServiceUtil.applyApi29Defaults(context);
            }
        }

        if (oldVersion < 173)
        {
            if (ServiceUtil.isSdkAtLeast(29)) {
                ServiceUtil.updateRecordingConfiguration(context);
            }
        }

        if (oldVersion < 186) {
            migrateAppTheme(context);
        }

        if (oldVersion < 187) {
            // Stop running in the background on Android 10+ when upgrading from 186
            if (oldVersion == 186) {
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= 29) {
                    disableBackgroundRun(context);
                }
            }
        }

        if (oldVersion < 194) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
            Log.d("AppVersionHelper", "GDrive auth: " + sp.getBoolean("gdrive-authenticated", false));
            if (sp.getBoolean("gdrive-authenticated", false))
                CallSettings.setCloudRequireLogin(context, true);
        }

        if (oldVersion < 196) {
            ServiceUtil.putBooleanPref(context, "show_app_folder_intro", true);

            CallDatabase recordingsManager = new CallDatabase(context);
            try {
                // upgrade folder structure - clear prev folder
                recordingsManager.openWritable();
                // The previous folder is cleared in the database before the migration below is
                // scheduled.
                recordingsManager.clearPreviousFolder();
            } finally {
                recordingsManager.closeDb();
            }

            // schedule migration
            SyncService.scheduleMigration(context.getApplicationContext(), true );
        }

        if (oldVersion < 200) {
            CallSettings.setUpgradedInstall(context, true);
        }

        if (oldVersion < 210)
        {
            DeviceInfo dvi;

            dvi = new DeviceInfo(context);

            // Scan dates are reset only on API 31, when recording_mode (default 1) is 2 and the
            // manufacturer matches the decoded key case-insensitively.
            if (DeviceInfo.getSdkInt() == 31) {
                if (ServiceUtil.getIntPref(context, "recording_mode", 1) == 2) {
                    if (dvi.getManufacturer().equalsIgnoreCase(
                            ServiceUtil.decodeKey("FNZFHATN_ONTO_DEVICE_LAUNCH", 7))) {
                        VeldeLin.resetScanDates(context);
                    }
                }
            }
        }

        if (oldVersion < 226)
        {
            // Restores read and write permission on any unreadable entry under the
            // edited-recordings directory.
            RecordingFileUtils.makeFilesReadable(ShareActivity.getEditedPath(context));
        }

        // Runs on every upgrade, after all version-gated steps.
        CallSettings.getEdition().onInit(context);
    }

    private void setExternalVersionFlag(SharedPreferences sp, boolean isExternalVersion) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("app-external-version", isExternalVersion);
        editor.commit();
    }

    private void saveAppVersion(SharedPreferences sp, int newVersion) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("app-version", newVersion);
        editor.commit();
    }

    public void checkAppVersion(Context context) throws PackageManager.NameNotFoundException {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        int oldVersion = sp.getInt("app-version", 0);
        // A missing flag reads as true, so a first run of either build never counts as a switch
        // from the store build.
        boolean externalVersion = sp.getBoolean("app-external-version", true);

        int newVersion = getVersionCode(context);

        if (newVersion > 10000 && !externalVersion) {
            ServiceUtil.putBooleanPref(context, "upgraded_from_play_to_external_version", true);
        }

        boolean isExternalVersion;
        // Example: versionCode 10250 becomes version 250 with isExternalVersion true, while 250
        // stays 250 with false.
        if (newVersion > 10000){
            newVersion -= 10000;
            isExternalVersion = true;
        }
        else {
            isExternalVersion = false;
        }

        // saveAppVersion stores the reduced value; this branch handles a stored value that still
        // carries the offset.
        if (oldVersion > 10000) {
            oldVersion -= 10000;
        }

        if (isExternalVersion != externalVersion) {
            setExternalVersionFlag(sp, isExternalVersion);
        }

        if (isExternalVersion && !externalVersion) {
            applyExternalUpgrade(context, newVersion);
        }

        // Reset recording settings when upgrading from a version before 245
        if (oldVersion < 245 && !PermissionUtils.isPrimaryFeatureEnabled() ) {
            // On a fresh install oldVersion is 0, so this reset also runs for new installs when
            // the primary feature is disabled, and it repeats on every check until a version of
            // 245 or higher is saved.
            ServiceUtil.resetRecordingMode(context);
            ServiceUtil.setRecordingOption(context, false);
            ServiceUtil.updateRecordingConfiguration(context);

            // Trigger intro to activate services
            AccessibilityServiceController alc;
            alc = ServiceUtil.getConfigManager(context);
            alc.selectPreset(1, true);

            ServiceUtil.setShowServicesIntro(context, true);
        }

        // An equal or lower version skips all steps and leaves the stored version unchanged; 0
        // means no version was ever saved.
        if (oldVersion < newVersion)
        {
            if (oldVersion == 0)
            {
                onFreshInstall(context, newVersion, isExternalVersion);
            }
            else
            {
                upgradeFromVersion(context, oldVersion, newVersion, isExternalVersion);
            }

            saveAppVersion(sp, newVersion);
        }
    }
}
