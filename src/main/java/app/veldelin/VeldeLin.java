/*
 * Integrates a phone maker's own call recorder. getInstance keeps one object per application
 * context, holding the number of the call set last and the number-parser switch. scheduleScan and
 * scheduleNotificationScan queue RecordingScanWorker through WorkManager under a single unique
 * name. scan walks the maker's folder, adds files changed after the stored last-scan time through
 * CallDatabase, advances that time and broadcasts a list refresh. indexRecording copies or moves
 * such a file into the app's calls folder.
 */
package app.veldelin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.telecom.TelecomManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.RecordingNotification;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.veldelin.RecordingScanWorker;

import app.calls.support.RecordingFileUtils;
import app.calls.support.RecordingPathBuilder;
import app.device.rules.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The phone's built-in call recorder (recording mode 2). After a call, the recorder's folder is
 * scanned and each file newer than the last scan is added to the inbox once, with the number read
 * from its name by the parsers or taken from the call.
 */
public class VeldeLin {

    /**
     * Preference holding the modification time, in ms, of the newest file taken; every scan skips
     * files at or before it.
     */
    private static final String LAST_SCAN_KEY = "built_in_recorder_last_recording_date";
    private static VeldeLin instance;

    private final Context context;
    /**
     * Read from use_number_parser (default on) when the instance is made; applySettingsEnabled
     * changes it in memory only.
     */
    private boolean numberParserEnabled;
    /**
     * Used only by call-bound scans (anyFile false), for files whose names give no number.
     */
    private String callNumber = "";

    private VeldeLin(Context context) {
        // The application context is kept so the singleton holds no activity.
        this.context = context.getApplicationContext();
        numberParserEnabled = ServiceUtil.getBooleanPref(this.context, "use_number_parser", true);
    }

    public static synchronized VeldeLin getInstance(Context context) {
        // one per application, so a new application never scans through an old one's context
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new VeldeLin(context);
        }
        return instance;
    }

    /**
     * The folder of this maker's built-in call recorder, or "" when it is not known.
     */
    public static String getRecordingDirectory(DeviceInfo deviceInfo) {
        String maker = deviceInfo.getManufacturer();
        String dir = "";
        // Each branch compares the manufacturer, ignoring case, with a name ServiceUtil.decodeKey
        // derives from its key and number. A maker that matches none leaves dir empty.
        if (maker.equalsIgnoreCase(ServiceUtil.decodeKey("FNZFHATN_ONTO_DEVICE_LAUNCH", 7))) {
            // From API 31 on, this maker's recorder uses a different folder.
            dir = DeviceInfo.getSdkInt() >= Build.VERSION_CODES.S ? "/sdcard/Recordings/Call" : "/sdcard/Call";
        } else if (maker.equalsIgnoreCase(ServiceUtil.decodeKey("KVNBZVLN_CONNECTION_DEVICE_LAUNCH", 6))) {
            dir = "/sdcard/MIUI/sound_recorder/call_rec";
        } else if (maker.equalsIgnoreCase(ServiceUtil.decodeKey("UHNJRV_CONNECTION_DEVICE_LAUNCH", 6))) {
            dir = "/sdcard/Sounds/CallRecord";
        } else if (maker.equalsIgnoreCase(ServiceUtil.decodeKey("BARCYHFYN_ONTO_DEVICE_LAUNCH", 7))) {
            dir = "/sdcard/Record/PhoneRecord";
        } else if (maker.equalsIgnoreCase(ServiceUtil.decodeKey("BCCBVLN_CONNECTION_DEVICE_LAUNCH", 4))
                || maker.equalsIgnoreCase(ServiceUtil.decodeKey("ernyzr__CONNECTION_DEVICE_LAUNCH", 6))) {
            dir = "/sdcard/Music/Recordings/Call Recordings";
        } else if (maker.equalsIgnoreCase(ServiceUtil.decodeKey("IVIBVLN_CONNECTION_DEVICE_LAUNCH", 4))) {
            dir = "/sdcard/Record/Call";
        }
        // Paths are written with /sdcard and passed through ServiceUtil.expandSdcardPath before
        // being returned.
        return ServiceUtil.expandSdcardPath(dir);
    }

    /**
     * True when this maker's recorder folder is known.
     */
    public boolean isAvailable() {
        // Only the maker is checked, not whether the folder exists.
        return getRecordingDirectory(new DeviceInfo(context)).length() > 0;
    }

    /**
     * True when the recorder's folder exists on this phone.
     */
    public boolean hasDirectory() {
        String dir = getRecordingDirectory(new DeviceInfo(context));
        // An unknown maker fails at once, without any file check.
        return dir.length() > 0 && new File(dir).isDirectory();
    }

    private ResolveInfo resolveCallSettings() {
        // resolveActivity returns null when no activity handles the action.
        return context.getPackageManager().resolveActivity(new Intent(TelecomManager.ACTION_SHOW_CALL_SETTINGS), 0);
    }

    /**
     * The call settings screen, where the built-in recorder is switched on.
     */
    public boolean hasSettingsHandler() {
        return resolveCallSettings() != null;
    }

    public String getSettingsPackage() {
        ResolveInfo info = resolveCallSettings();
        // Empty text when nothing handles the call settings action; getSettingsActivity follows
        // the same rule.
        return info != null ? info.activityInfo.packageName : "";
    }

    public String getSettingsActivity() {
        ResolveInfo info = resolveCallSettings();
        return info != null ? info.activityInfo.name : "";
    }

    /**
     * Whether numbers are read from the file names (use_number_parser).
     */
    public void applySettingsEnabled(boolean enabled) {
        numberParserEnabled = enabled;
    }

    /**
     * Only files changed after now are taken by the next scans.
     */
    public static void resetScanDates(Context context) {
        ServiceUtil.putLongPref(context, LAST_SCAN_KEY, System.currentTimeMillis());
    }

    /**
     * The call whose recording the next scan looks for. Its number labels a file whose name gives
     * none; direction and times travel with the scan request.
     */
    public void setCallDetails(String number, int callType, long callStart, long callEnd) {
        // callType, callStart and callEnd are not stored here.
        this.callNumber = number != null ? number : "";
    }

    public static void scheduleNotificationScan(Context context, boolean notify) {
        // One attempt with no delay that takes any new file and keeps a scan already queued.
        // callStart is 0, so only the last-scan time filters files.
        getInstance(context).scheduleScanWithRetry(1, 0, true, 0, 0L, System.currentTimeMillis(), notify, false);
    }

    public static void scheduleScan(Context context, String number, int direction, long callStart, long callEnd) {
        VeldeLin veldeLin = getInstance(context);
        veldeLin.setCallDetails(number, direction, callStart, callEnd);
        // Up to 8 attempts with a 500 ms delay, taking only files from this call. Any waiting scan
        // is replaced, so the latest call's details are the ones queued.
        veldeLin.scheduleScanWithRetry(8, 500, false, direction, callStart, callEnd, true, true);
    }

    /**
     * Runs RecordingScanWorker after delayMs; while it finds nothing it tries again, attempts times
     * in all. anyFile takes every new file, otherwise only files written after callStart. replace
     * drops a scan still waiting, else that one is kept.
     */
    public void scheduleScanWithRetry(int attempts, int delayMs, boolean anyFile, int callType, long callStart,
                                      long callEnd, boolean notify, boolean replace) {
        // Every parameter goes into the work's input data, delayMs included.
        Data input = new Data.Builder()
                .putInt("attempts", attempts)
                .putInt("delay", delayMs)
                .putBoolean("any_file", anyFile)
                .putInt("call_type", callType)
                .putLong("call_start", callStart)
                .putLong("call_end", callEnd)
                .putBoolean("notify", notify)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RecordingScanWorker.class)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setInputData(input)
                .build();
        // All scans share one unique name, so at most one waits at a time. REPLACE cancels the
        // waiting one, while KEEP drops the new request if one is already pending.
        WorkManager.getInstance(context).enqueueUniqueWork("built_in_recorder_scan",
                replace ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP, request);
    }

    /**
     * Adds the recorder's new files to the inbox and returns how many were added.
     */
    public int scan(boolean anyFile, int callType, long callStart, boolean notify) {
        File[] files = new File(getRecordingDirectory(new DeviceInfo(context))).listFiles();
        // listFiles returns null for a missing, unreadable or empty path, and then nothing is
        // added.
        if (files == null) {
            return 0;
        }
        long lastScan = ServiceUtil.getLongPref(context, LAST_SCAN_KEY, 0L);
        // newest starts at the stored time, so the stored value never moves backwards.
        long newest = lastScan;
        int added = 0;
        // A new CallDatabase is opened for each scan and closed in the finally block, even if an
        // insert throws.
        CallDatabase db = new CallDatabase(context, 1);
        try {
            for (File file : files) {
                long modified = file.lastModified();
                // Directories are skipped, as are files not newer than the last scan and, for
                // call-bound scans, files older than the call start. For example, with lastScan
                // 1000 and callStart 5000, a file modified at 3000 is skipped unless anyFile is
                // set.
                if (!file.isFile() || modified <= lastScan || (!anyFile && modified < callStart)) {
                    continue;
                }
                String name = file.getName();
                int dot = name.lastIndexOf('.');
                // The extension is cut off before parsing, so "x.m4a" gives "x"; a name with a
                // leading dot or no dot is parsed whole.
                String number = numberParserEnabled ? parseNumber(dot > 0 ? name.substring(0, dot) : name) : "";
                // A file written during the call belongs to it
                if (number.length() == 0 && !anyFile) {
                    // A notification scan (anyFile) leaves such files without a number.
                    number = callNumber;
                }
                // The file's modification time serves as the recording's date.
                int id = db.insertRecordingRow("", file.getAbsolutePath(), number, modified, callType, "", 0, 2, 1, null);
                int duration = ServiceUtil.readMediaDuration(context, file.getAbsolutePath());
                // A duration is stored only when the id is positive and readMediaDuration did not
                // give -1.
                if (id > 0 && duration != -1) {
                    db.updateDuration(id, duration);
                }
                newest = Math.max(newest, modified);
                // added counts every file taken, whatever id the insert returned.
                added++;
            }
            if (added > 0) {
                db.updateWidget();
            }
        } finally {
            db.closeDb();
        }
        // The stored time, the refresh broadcast and the optional notification happen only when
        // something was added. An empty scan therefore leaves the last-scan time untouched, and a
        // later attempt can still find the file.
        if (added > 0) {
            ServiceUtil.putLongPref(context, LAST_SCAN_KEY, newest);
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent("com.solsalia.broadcast.refresh_recording_list"));
            if (notify) {
                RecordingNotification.getInstance().showNewCallNotification(context);
            }
        }
        return added;
    }

    /**
     * Takes a saved recording of the built-in recorder (cloud state 9, or 10 with cloud sync on)
     * into the app's recordings folder: copied, or moved when the recorder is managed. State 10
     * then waits for the upload (3), state 9 stays local (0).
     */
    public void indexRecording(CallDatabase db, RecordingEntry rec) {
        String oldPath = rec.getPath();
        File source = new File(oldPath);
        if (source.isFile()) {
            String extension = oldPath.substring(oldPath.lastIndexOf('.') + 1);
            // The lookup key and name type fill the places where buildFilePath takes the number
            // and the direction; the recording's own date sets the timestamp.
            String newPath = RecordingPathBuilder.buildFilePath(context, rec.getLookupKey(), rec.getNameType(), extension,
                    rec.getDate(), false, false);
            try {
                if (ServiceUtil.getBooleanPref(context, "managed_built_in_recorder", false)) {
                    RecordingFileUtils.moveFile(source, new File(newPath));
                } else {
                    RecordingFileUtils.copyFile(source, new File(newPath));
                }
                // The row is pointed at the new path, with location 2, only after the copy or move
                // has succeeded.
                db.updateFilePathAndLocation(oldPath, newPath, 2);
            } catch (IOException e) {
                Log.e("VeldeLin", "Failed to take over the recording", e);
                // On failure the row keeps its old path and cloud state.
                return;
            }
        }
        // This is also reached when the source file is missing, so the cloud state is still
        // updated: state 10 becomes 3, and any other state becomes 0.
        db.setCloudLocation(rec, rec.getState() == 10 ? 3 : 0);
    }

    /**
     * The first parser that reads a number from the name wins; names of other layouts make a
     * parser throw, and the next one is tried.
     */
    private String parseNumber(String baseName) {
        // New parsers are made on each call, and their order matters because the first one with a
        // valid result wins.
        BaseNumberParser[] parsers = {new ParenthesisParser(context), new YearPrefixParser(context),
                new UnderscoreNameParser(context), new WordNameParser(context), new NameLookupParser(context)};
        for (BaseNumberParser parser : parsers) {
            try {
                String number = parser.parseNumber(baseName);
                // A result must be non-empty and pass BaseNumberParser.isNumber; otherwise the
                // next parser is tried.
                if (number != null && number.length() > 0 && BaseNumberParser.isNumber(number)) {
                    return number;
                }
            } catch (RuntimeException e) {
                // not this parser's layout
            }
        }
        // When no parser succeeds, the number is empty.
        return "";
    }
}
