package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import com.solsalia.callrecordercore.CallRecorderUtils;

import java.io.File;
import java.io.IOException;

/**
 * Keeps "proinstalled.txt" in a hidden folder on external storage, in step with the stored pro
 * state.
 */
public class ProInstallMarker {
    private Context context;
    private File proInstalledFile = null;

    public ProInstallMarker(Context context) {
        this.context = context;
        proInstalledFile =
                new File(String.format("%s/proinstalled.txt", markerDirPath()));
    }

    private String markerDirPath() {
        return String.format("%s/.examplevendor/.callrecorder",
                Environment.getExternalStorageDirectory().getPath());
    }

    /**
     * Returns true whenever createNewFile throws no exception, including when the file already
     * existed.
     */
    private boolean createProMarker() {
        // Only create it if the store allows it.
        StoreListing storeListing = new StoreListing();
        if (!storeListing.allowsProMarker()) return false;
        // Only create it if SD card is writable.
        if (!Environment.getExternalStorageDirectory().canWrite()) return false;
        // Make sure directory exists.
        File rootDirectory = new File(markerDirPath());
        // If does not exist, create the full directory structure, even if this fails.
        if (!rootDirectory.exists()) {
            // The result is ignored. If the folder is still missing, createNewFile throws and
            // false is returned.
            rootDirectory.mkdirs();
        }
        // Create actual marker file.
        try {
            proInstalledFile.createNewFile();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when nothing needs doing: not pro, no storage permission, or marker already current.
     * False only when a needed creation failed.
     */
    public boolean ensureProMarker() {
        if (!CallRecorderUtils.getInstance().isPro()) {
            return true;
        }
        if (!PermissionChecker.hasStoragePermission(context)) {
            return true;
        }
        if (!proInstalledFile.exists()) {
            return createProMarker();
        } else {
            // Recreate the marker if it is no longer current.
            if (!isMarkerCurrent()) {
                // If we can't delete nothing we can do about it.
                try {
                    proInstalledFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This test will prevent creation if SD card is not present.
                return createProMarker();
            }
        }
        return true;
    }

    /**
     * Pro: current only if "passive-mode" is set and the pro timestamp is not negative.
     */
    public boolean isMarkerCurrent() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        if (CallRecorderUtils.getInstance()
                .isPro()) {
            boolean hasPassivePro = prefs.getBoolean("passive-mode", false);
            if (hasPassivePro) {
                long ts = CallRecorderUtils.getTimestamp(context,
                        CallRecorderUtils.getInstance().getProKey());
                // A negative timestamp turns passive mode off.
                if (ts < 0) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("passive-mode", false);
                    edit.commit();
                }
                if (ts <= -1) {
                    return false;
                }
                return true;
            } else {
                return false;
            }
        }
        else {
            // Not pro: current only if the flag key is unset, the file exists, the timestamp is
            // not -1, and it is no later than the file's modification time.
            boolean hasPassivePro = prefs.getBoolean( new String(
                    CallRecorderUtils.proFlagKey), false);
            if (hasPassivePro) {
                return false;
            }
            long ts = CallRecorderUtils.getTimestamp(context,
                    CallRecorderUtils.getInstance().getFreeKey());
            // If the marker file does not exist, returns failure.
            if (!proInstalledFile.exists()) {
                return false;
            }
            // lastModified gives 0 if it cannot be read, so only a timestamp of 0 or less then
            // passes. Example: ts 1000 against 1500 is current; ts 2000 is not.
            long fileTs = proInstalledFile.lastModified();
            if (ts == -1) {
                return false;
            }
            if (ts <= fileTs) {
                return true;
            }
        }

        return false;
    }
}
