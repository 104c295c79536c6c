/*
 * Gathers device and app facts from Android's Build constants, system properties, shared
 * preferences and the call database, and turns them into a plain-text diagnostic report.
 * buildReport first reads the values it needs, then empties the static log buffer and appends one
 * line at a time through logLine or appendLog, and returns that buffer. Static helpers answer
 * one-off questions such as SDK level, Play Services availability, setup state and storage
 * readiness. saveLastRecordingParams writes the settings of a finished recording under the
 * "last-*" keys that buildReport reads back later. The rule classes in this package read instances
 * through the getters.
 */
package app.device.rules;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;

import app.veldelin.VeldeLin;
import app.calls.support.PermissionUtils;
import app.cloud.CloudUtils;

import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.CallSettings;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Locale;

public class DeviceInfo {

    private Context context;

    /**
     * Shared by every instance, not per object: buildReport resets it with clearLog, then fills it
     * and returns it, so each new report replaces the previous text.
     */
    private static String log = "";


    /**
     * Set to 0 by the only constructor and, being final, never changed afterwards.
     */
    public final int flags;


    public DeviceInfo(Context applicationContext) {
        this.flags = 0;
        this.context = applicationContext;
    }

    /**
     * Appends with no condition; it is the displayIf=true form of appendLog.
     */
    private void logLine(String newLog) {
        this.appendLog(newLog, true);
    }

    /**
     * Adds newLog only when displayIf is true. The first entry is stored alone and later ones go
     * after a newline, so the buffer has no leading or trailing newline: "A", then adding "B",
     * gives "A\nB".
     */
    private void appendLog(String newLog, boolean displayIf) {
        if (displayIf) {
            if (log.isEmpty()) {
                log = String.format("%s", newLog);
            } else {
                log = String.format("%s\n%s", log, newLog);
            }
        }
    }

    /**
     * Parses the text before the first dot of the release string, so "8.1.0" gives 8 and "11"
     * gives 11; a non-numeric prefix makes Integer.valueOf throw NumberFormatException.
     */
    public static int getMajorRelease() {
        return Integer.valueOf(Build.VERSION.RELEASE.split("\\.")[0]);
    }

    /**
     * Builds versionName + sync flag + versionCode + subscription flag. For example, versionName
     * "2.3" with pro off, versionCode 45 and the sync service running gives "2.3F45P". If the
     * package lookup fails, the result is "".
     */
    private String getAppVersion() {
        // The suffix is "P" only when pro is off and the sync service reports running; every other
        // case leaves it empty.
        String subscriptionStatus;
        if (CallSettings.proEnabled) {
            subscriptionStatus = "";
        } else if (CallSettings.syncServiceRunState(context)){
            subscriptionStatus = "P";
        } else {
            subscriptionStatus = "";
        }
        String syncStatus = CallSettings.proEnabled ? "P" : "F";
        String appVersion = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            appVersion = String.format("%s%s%s%s", packageInfo.versionName,
                    syncStatus, formatInt(packageInfo.versionCode), subscriptionStatus);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appVersion;
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device's default locale is, so report numbers
     * read the same everywhere.
     */
    private String formatInt(int number) {
        return String.format(Locale.US, "%d", number);
    }

    public static int getSdkInt() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Opens the call database read-only just for the count and closes it again before returning
     * the number.
     */
    private int getSavedCallCount() {
        CallDatabase manager = new CallDatabase(this.context);
        manager.openReadable();
        int savedCount = manager.countSaved();
        manager.closeDb();

        return savedCount;
    }

    /**
     * A null context gives false without querying Play Services; otherwise the result is true only
     * for ConnectionResult.SUCCESS.
     */
    public static boolean isPlayServicesAvailable(Context contextAccepted) {
        return contextAccepted != null && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(contextAccepted)
                == ConnectionResult.SUCCESS;
    }

    /**
     * The manufacturer test RecordingService uses for its Huawei zero-recording counter.
     */
    public static boolean isHuawei(Context context) {
        // Creates a throwaway instance only to read Build.MANUFACTURER, and compares it ignoring
        // case.
        return new DeviceInfo(context).getManufacturer()
                .equalsIgnoreCase(ServiceUtil.decodeKey("UHNJRV_CONNECTION_DEVICE_LAUNCH", 6));
    }

    /**
     * True once the pro app has unlocked pro: MainActivity stores this flag when the pro package's
     * status service answers so.
     */
    public static boolean isAdFree(Context context) {
        // The preference key is a String built from CallSettings.timingFlagsKey, and the value
        // defaults to false when the key was never written.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(new String(CallSettings.timingFlagsKey), false);
    }

    /**
     * True until AndroidVersionHelper.checkVersion has stored the current SDK level.
     */
    public static boolean requiresSetup(Context context) {
        // The stored value is 0 until storeSdkVersion runs, so this is true on first run, after
        // clearStoredSdkVersion, and whenever SDK_INT no longer equals the stored level.
        return new DeviceInfo(context).getStoredSdkVersion() != getSdkInt();
    }

    public static boolean isStorageReady(Context context) {
        // A null context short-circuits to false before the edition is consulted.
        if (context == null) return false;
        return CallSettings.getEdition().isStorageReady(context);
    }

    private void clearLog() {
        log = "";
    }

    /**
     * Records the settings of the recording that just ended. buildReport later prints them in its
     * "Call params" block, but only once "last-call-done" is true.
     */
    public static void saveLastRecordingParams(Context context,
                                               int capture_mode,
                                               int audio_source,
                                               int audio_format,
                                               int preset_num,
                                               int loudness,
                                               int delay_in,
                                               int delay_out) {
        SharedPreferences.Editor editor =
                PreferenceManager
                        .getDefaultSharedPreferences(context).edit();

        editor.putBoolean("last-call-done",true);

        editor.putInt("last-audio-method",capture_mode);
        editor.putInt("last-audio-source",audio_source);
        editor.putInt("last-audio-format",audio_format);
        // Copies the automatic-configuration switch as it stood for this call; buildReport reports
        // last-preset-number only when this copy is true.
        editor.putBoolean("last-configuration-switch",ServiceUtil
                .getBooleanPref(context,"automatic_configuration_switch",false));

        editor.putInt("last-preset-number",preset_num);

        editor.putInt("last-loudness-level",loudness);
        editor.putInt("last-recording-delay_call_in",delay_in);
        editor.putInt("last-recording-delay_call_out",delay_out);
        // Resets the status to 0 for each saved call. buildReport falls back to 2 only when this
        // key was never written.
        editor.putInt("last-adv-recording-worked",0);

        // commit writes synchronously, so the values are on disk before the method returns.
        editor.commit();
    }

    public String getArch() {
        return System.getProperty("os.arch");
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public String getDevice() {
        return Build.DEVICE;
    }

    public String getHardware() {
        return Build.HARDWARE;
    }

    /**
     * Reads every setting into locals first, then rebuilds the shared log line by line. Some lines
     * appear only under conditions, so the line count varies with device state.
     */
    public String buildReport() {
        // Second argument 0 asks for the incoming-call default delay and 1 for the outgoing one;
        // these act as fallbacks for every delay read below.
        int default_delay_in = ServiceUtil.getDefaultDelay(this.context, 0);
        int default_delay_out = ServiceUtil.getDefaultDelay(this.context, 1);
        // The next three values all come from the config manager's default preset and are printed
        // after "DEF:" in the current-params line.
        int default_loudness = ServiceUtil.getConfigManager(this.context).getDefaultPreset().getLoudnessLevel();
        int futureDevicePreset = ServiceUtil.getConfigManager(this.context).getDefaultPreset().getAudioMethod();
        int futureDeviceAudioSource = ServiceUtil.getConfigManager(this.context).getDefaultPreset().getAudioSource();

        // -1 unless the last recorded call was made with the automatic configuration switch on, so
        // the preset number is reported only when presets were in use.
        int last_preset_num = ServiceUtil.getBooleanPref(this.context, "last-configuration-switch", false) ?
                ServiceUtil.getIntPref(this.context, "last-preset-number", -1) : -1;

        int last_capture_mode = ServiceUtil.getIntPref(this.context, "last-audio-method", ServiceUtil.getDefaultAudioMethod());
        int last_audio_source = ServiceUtil.getIntPref(this.context, "last-audio-source", ServiceUtil.getDefaultAudioSource());
        int last_audio_format = ServiceUtil.getIntPref(this.context, "last-audio-format", ServiceUtil.getDefaultFileType());
        int last_delay_in = ServiceUtil.getIntPref(this.context, "last-recording-delay_call_in", default_delay_in);
        int last_delay_out = ServiceUtil.getIntPref(this.context, "last-recording-delay_call_out", default_delay_out);
        // Defaults to 0 here, unlike the current loudness, which falls back to ServiceUtil's
        // default level.
        int last_loudness = ServiceUtil.getIntPref(this.context, "last-loudness-level", 0);

        boolean last_wifi_calling = ServiceUtil.getBooleanPref(this.context, "last-wifi-calling-available", false);
        boolean last_bt_switch = ServiceUtil.getBooleanPref(this.context, "last-bluetooth-detected", false);
        boolean bt = ServiceUtil.getBooleanPref(this.context, "last-bluetooth-switch", true);

        // file_type is stored as a string and parsed here; a non-numeric stored value would throw
        // NumberFormatException.
        int format = Integer.parseInt(ServiceUtil.getStringPref(this.context, "file_type",
                ServiceUtil.getDefaultFileTypeString()));

        boolean btTime = ServiceUtil.getBooleanPref(this.context, "bluetooth_switch", false);


        String version = getAppVersion();

        String cloud = CloudUtils.getCloudName(this.context);

        String carrier = ((TelephonyManager)(context
                .getSystemService(context.TELEPHONY_SERVICE))).getNetworkOperatorName();

        int vc = ServiceUtil.isVoiceCallEnabled(this.context) ? 1 : 0;

        // 2 means the key was never written, because saveLastRecordingParams always writes 0.
        int last_adv_recording_status = ServiceUtil.getIntPref(this.context, "last-adv-recording-worked", 2);

        int is_adv_rec_works = ServiceUtil.getBooleanPref(this.context, "is-adv-rec-works", false) ? 1 : 0;

        String wifiTime = ServiceUtil.getStringPref(this.context, "wifi-calling-available-date", "");

        String btDate = ServiceUtil.getStringPref(this.context, "bluetooth-detected-date", "");

        // Defaults to 1, which the switch below turns into "Automatic".
        int recording_mode = ServiceUtil.getIntPref(this.context, "recording_mode", 1);

        String strRecordingMode = "";

        // Only 0, 1 and 2 have labels; any other stored value leaves the label empty and prints
        // "Recording mode: ".
        switch(recording_mode) {
            case 0: {
                strRecordingMode = "Manual";
            } break;

            case 1: {
                strRecordingMode = "Automatic";
            } break;

            case 2: {
                strRecordingMode = "Built-in";
            } break;
        }


        int configuration_id;
        int current_capture_mode;
        int current_audio_source;
        int current_loudness;
        int delay_in;
        int delay_out;

        String computedDis = "";

        // Chooses between the preset-based settings and the manual ones. configuration_id stays -1
        // and computedDis stays empty unless the manual branch runs and fills the view values.
        if(ServiceUtil.getBooleanPref(this.context, "automatic_configuration_switch", false)) {
            configuration_id = ServiceUtil.getConfigManager(this.context).getPresetId();

            // The preset audio method falls back to "1" rather than to ServiceUtil's default
            // method.
            current_capture_mode = Integer.parseInt(ServiceUtil.getStringPref(this.context,
                    "audio_method_presets", String.valueOf(1)));

            current_audio_source = Integer.parseInt(ServiceUtil.getStringPref(this.context,
                    "audio_source_presets", ServiceUtil.getDefaultAudioSourceString()));

            current_loudness = ServiceUtil.getIntPref(this.context,
                    "loudness_level_presets", ServiceUtil.getDefaultLoudnessLevel());

            delay_in =   ServiceUtil.getIntPref(this.context, "delay_call_in_presets",
                    default_delay_in);

            delay_out =   ServiceUtil.getIntPref(this.context, "delay_call_out_presets",
                    default_delay_out);
        } else {
            configuration_id = -1;

            current_capture_mode = Integer.parseInt(ServiceUtil.getStringPref(this.context,
                    "audio_method", ServiceUtil.getDefaultAudioMethodString()));

            current_audio_source =  Integer.parseInt(ServiceUtil.getStringPref(this.context,
                    "audio_source", ServiceUtil.getDefaultAudioSourceString()));

            current_loudness = ServiceUtil.getIntPref(this.context,"loudness_level",
                    ServiceUtil.getDefaultLoudnessLevel());

            delay_in =   ServiceUtil.getIntPref(this.context,"delay_call_in",
                    default_delay_in);

            delay_out =   ServiceUtil.getIntPref(this.context,"delay_call_out",
                    default_delay_out);

            int modified_audio_method = Integer.parseInt(ServiceUtil.getStringPref(this.context,
                    "audio_method_view",
                    ServiceUtil.getDefaultAudioMethodString()));

            int modified_audio_source = Integer.parseInt(ServiceUtil.getStringPref(this.context,
                    "audio_source_view",
                    ServiceUtil.getDefaultAudioSourceString()));

            // Joins the two numbers with no separator, so method 1 and source 4 give "DIS: 14".
            computedDis = String.format("DIS: %d%d", modified_audio_method, modified_audio_source);
        }


        // The buffer is static, so it must be emptied first or this report would be appended to
        // the previous one.
        this.clearLog();

        logLine(String.format("Version: %s", version));
        logLine(String.format("Android version: %s", this.getSdkInt()));
        logLine(String.format("Manufacturer: %s", this.getManufacturer()));
        logLine(String.format("Model: %s", this.getModel()));
        logLine(String.format("Hardware: %s", this.getHardware()));
        logLine(String.format("Architecture: %s", this.getArch()));
        logLine(String.format("Time: %s", ServiceUtil.getTimestampWithZone()));
        logLine(String.format("Device: %s", this.getDevice()));
        logLine(String.format("Brand: %s", this.getBrand()));
        logLine(String.format("Product: %s", this.getProduct()));
        logLine(String.format("OS Version: %s", this.getOsVersion()));
        logLine(String.format("Version incremental: %s", this.getIncrementalVersion()));
        logLine(String.format("Carrier: %s", carrier));
        logLine(String.format("Saved: %s", this.formatInt(this.getSavedCallCount())));

        // Adds the cloud line only when a cloud name is set.
        this.appendLog(String.format("Cloud: %s", cloud),
                !cloud.isEmpty());

        // Accessibility state is reported only on SDK 29 or later.
        if (ServiceUtil.isSdkAtLeast(29)) {
            logLine(String.format("Accessibility: %b", PermissionUtils
                    .isAccessibilityServiceEnabled(context)));
        }

        // The last-call block appears only after saveLastRecordingParams has run at least once.
        if (ServiceUtil.getBooleanPref(this.context, "last-call-done", false)) {
            // The leading newline puts a blank line before the block, and the numbers are joined
            // with no separator: preset -1, mode 1, source 4 and format 0 print "-1140".
            logLine(String.format("\nCall params: %s%s%s%s VC: %s%s%s",
                    this.formatInt(last_preset_num),
                        this.formatInt(last_capture_mode),
                        this.formatInt(last_audio_source),
                        this.formatInt(last_audio_format),
                        this.formatInt(vc),
                        this.formatInt(last_adv_recording_status),
                        this.formatInt(is_adv_rec_works)));
            // Each delay is divided by 1000 and printed with one decimal, so 1500 prints "1.5".
            logLine(String.format("Delay in: %s out: %s",
                    String.format(Locale.US, "%.1f", last_delay_in / 1000.0f),
                    String.format(Locale.US, "%.1f", last_delay_out / 1000.0f)));
            logLine(String.format("Loudness: %s", this.formatInt(last_loudness)));
            // Printed only when the value is true, so this line can only ever read "wifi calling:
            // true".
            this.appendLog(String.format("wifi calling: %s",
                    String.valueOf(last_wifi_calling)),
                    last_wifi_calling);
            // Shown only when a Bluetooth device was detected; the first value is the saved switch
            // state, which defaults to true.
            this.appendLog(String.format("bt: %s %s",
                    String.valueOf(bt),
                    String.valueOf(last_bt_switch)),
                    last_bt_switch);
        }


        // Current settings joined as digits, then the three default-preset values after "DEF:". In
        // preset mode computedDis is empty and the line ends with a trailing space.
        logLine(String.format("\nCurrent params: %s%s%s%s DEF: %s%s%s %s",
                this.formatInt(configuration_id),
                this.formatInt(current_capture_mode),
                this.formatInt(current_audio_source),
                this.formatInt(format),
                this.formatInt(default_loudness),
                this.formatInt(futureDevicePreset),
                this.formatInt(futureDeviceAudioSource),
                computedDis));


        logLine(String.format("Recording mode: %s", strRecordingMode));

        boolean hasBuiltInRecordingDirectory = VeldeLin.getInstance(this.context)
                .hasDirectory();

        // The line appears only when the folder exists, so it always prints true.
        if (hasBuiltInRecordingDirectory) {
            logLine(String.format("Built-in folder exist: %b", hasBuiltInRecordingDirectory));
        }
        logLine(String.format("Delay default in: %s out: %s",
                String.format(Locale.US, "%.1f", default_delay_in / 1000.0f),
                String.format(Locale.US, "%.1f", default_delay_out / 1000.0f)));
        logLine(String.format("Delay in: %s out: %s",
                String.format(Locale.US, "%.1f", delay_in / 1000.0f),
                String.format(Locale.US, "%.1f", delay_out / 1000.0f)));
        logLine(String.format("Loudness: %s", this.formatInt(current_loudness)));

        // The timestamp lines appear only when a date string has been stored.
        this.appendLog(String.format("wifi calling time: %s",
                wifiTime),
                !wifiTime.isEmpty());
        this.appendLog(String.format("bt time: %s %s",
                btTime,
                btDate),
                !btDate.isEmpty());


        // Returns the shared static buffer, which the next buildReport call on any instance will
        // replace.
        return log;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getOsVersion() { return System.getProperty("os.version");}

    /**
     * 0 means no SDK level has been stored yet; requiresSetup compares against this value.
     */
    public int getStoredSdkVersion() {
        return ServiceUtil.getIntPref(this.context, "device-version-sdk",0);
    }

    public String getProduct() {
        return Build.PRODUCT;
    }

    public String getIncrementalVersion() {
        return Build.VERSION.INCREMENTAL;
    }

    /**
     * A fixed five-line summary, each line ending in a newline, built independently of the report
     * log.
     */
    @Override
    public String toString() {
        return String.format("Device: %s\n" +
                "Model: %s\n" +
                "OS Version: %s\n" +
                "SDK level: %d\n" +
                "Product: %s\n", getDevice(), getModel(), getOsVersion(), getSdkInt(), getProduct());
    }

    /**
     * Writing 0 makes requiresSetup return true again until storeSdkVersion runs.
     */
    public void clearStoredSdkVersion() {
        ServiceUtil.putIntPref(this.context, "device-version-sdk",0);
    }

    public void storeSdkVersion() {
        ServiceUtil.putIntPref(this.context, "device-version-sdk",
                DeviceInfo.getSdkInt());
    }

}
