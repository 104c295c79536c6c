/*
 * Static helpers shared across the recorder: getters and setters over the default
 * SharedPreferences, SDK-level checks, launchers for players, sharing, settings screens and
 * services, and audio-configuration reads. Those reads choose between an options key set and a
 * "_presets" key set according to the "automatic_configuration_switch" flag. Most read paths end
 * in getIntPref, getStringPref, getBooleanPref or getLongPref, and every write commits
 * synchronously. A few static fields hold process-wide state: recording and accessibility
 * readiness, a one-shot pending flag and a lock-guarded model stage. Platform-specific
 * configuration is reached through getConfigManager, which picks a ConfigProvider by API level.
 */
package com.solsalia.callrecordercore;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.AttrRes;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.os.LocaleListCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.introscreen.IntroductionActivity;
import com.solsalia.callrecordercore.player.AdvancedPlayerActivity;
import com.solsalia.callrecordercore.player.SimplePlayerActivity;
import com.solsalia.callrecordercore.player.SimplePlayerActivityLowLevel;
import com.solsalia.callrecordercore.preferences.MainPreferencesActivity;
import com.google.android.material.snackbar.Snackbar;

import app.calls.support.AdLog;
import app.calls.support.DailyOnceGate;
import app.calls.support.OverlayPermissionController;
import app.calls.support.PermissionUtils;
import app.calls.support.RecordListFragment;
import app.device.rules.DeviceInfo;
import app.device.rules.FeatureChecks;
import config.AccessibilityServiceController;
import config.Api11ConfigProvider;
import config.Api23ConfigProvider;
import config.Api25ConfigProvider;
import config.Api28ConfigProvider;
import config.Api29ConfigProvider;
import config.ConfigProvider;
import config.LegacyConfigProvider;
import config.PresetConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Declared abstract and holding only static members, so it is used without instances.
 */
public abstract class ServiceUtil {



    /**
     * Kept as a string because applyAppTheme parses it from the "app-theme" string preference: "0"
     * (night mode off) before API 29, "2" (follow system) from API 29 on.
     */
    public static final String defaultAppTheme = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ? "0" : "2";
    /**
     * Evaluates to "/sdcard/CallRecordings". expandSdcardPath maps this prefix onto storagePath.
     */
    public static final String recordingsPath = String.format("/%s/CallRecordings", "sdcard");
    /**
     * Static final, so resolveStoragePath runs once when the class loads; a later change in
     * storage state is not seen by expandSdcardPath.
     */
    private static final String storagePath = resolveStoragePath();

    public enum ScreenType {
        MAIN_SCREEN,
        PLAYER_SCREEN,
        CONVERTER
        ,RECORDING_DETAILS_SCREEN
        ,CONTACTS_SCREEN
    }

    /**
     * Process-wide flag with plain get and set access; it is not persisted, so it is false again
     * after the process restarts.
     */
    static private boolean recordingActive = false;

    /**
     * One-shot flag: consumePendingAction returns true once for it and clears it.
     */
    static private boolean pendingFlag = false;
    /**
     * Starts true. While it is false, isAccessibilityTranscriptEnabled checks only that the
     * primary feature is enabled.
     */
    static private boolean accessibilityReady = true;
    /**
     * Read and written only under the ServiceUtil class lock, in its getter and setter.
     */
    static private int srModelStage = 0;
    static private int counter = 0;

    /**
     * Combines the resolved audio method with the stored file type. With both defaults (method 1,
     * file type 1), isRecordingSupported returns false on API 16 and up.
     */
    static public boolean canRecordWithCurrentSetup(Context context) {
        return ServiceUtil.isRecordingSupported(context, ServiceUtil.getAudioMethodResolved(context), ServiceUtil.getFileType(context));
    }

    /**
     * Below API 16 only file type 2 qualifies. From API 16, audio methods 2, 3 or 4 qualify with
     * any file type, and file type 2 qualifies with any method. Example: method 1 with file type 2
     * is true, method 1 with file type 1 is false.
     */
    static public boolean isRecordingSupported(Context context, int audioMethod, int fileType) {
        if (ServiceUtil.isSdkBelow(16)) {
            return fileType == 2;
        }
        return audioMethod == 2 || audioMethod == 3 || audioMethod == 4 || fileType == 2;
    }

    static public boolean isDisabledFeature() {
        return false;
    }


    /**
     * Also the fallback getFileType uses when "file_type" is unset.
     */
    static public int getDefaultFileType() {
        return 1;
    }


    static public String getDefaultFileTypeString() {
        return String.valueOf(getDefaultFileType());
    }


    static private boolean readBooleanPref(Context context, String key, boolean defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, defaultValue);
    }

    static public boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        return readBooleanPref(context, key, defaultValue);
    }


    /**
     * Takes everything after the last dot. With no dot, lastIndexOf gives -1, so the whole path
     * comes back. Example: "/a/b.AMR" gives "AMR".
     */
    static private String getExtension(String path) {
        return path.substring(path.lastIndexOf(".") + 1, path.length());
    }


    /**
     * A voice recording (isSourceThree) takes priority over direction; direction 0 is incoming and
     * any other value is outgoing.
     */
    static public String getRecordingLabel(Context context, RecordingEntry recording, int direction) {
        String result = "";

        if (recording.isSourceThree()) {
            result = context.getString(R.string.voice_recording);
        } else if (direction == 0) {
            result = context.getResources().getString(R.string.incoming);
        } else {
            result = context.getResources().getString(R.string.outgoing);
        }

        return result;
    }


    /**
     * Same choice as getRecordingLabel, made from raw values: source type 3 gives the
     * voice-recording label, otherwise direction 0 is incoming and anything else outgoing.
     */
    static public String getRecordingTitle(Context context, int recordingSourceType, int callDirection) {
        String result = "";

        if (recordingSourceType == 3) {
            result = context.getString(R.string.voice_recording);
        } else if (callDirection == 0) {
            result = context.getResources().getString(R.string.incoming);
        } else {
            result = context.getResources().getString(R.string.outgoing);
        }

        return result;
    }

    // Disabled
    static public void setIgnoredFlag(boolean enabled) {
    }


    /**
     * Reads Build.VERSION.SDK_INT directly, while the neighbouring checks go through
     * DeviceInfo.getSdkInt.
     */
    static public boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }


    static public boolean isMarshmallowOrLater() {
        return DeviceInfo.getSdkInt() >= Build.VERSION_CODES.M;
    }


    static public boolean isIcsOrLater() {
        return DeviceInfo.getSdkInt() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }


    /**
     * Synchronizes on ServiceUtil.class, the same lock getSrModelStage takes, so a stage written
     * on one thread is visible to readers on another.
     */
    static public void setSrModelStage(int value) {
        synchronized (ServiceUtil.class) {
            srModelStage = value;
        }
    }


    static public int getSrModelStage() {
        synchronized (ServiceUtil.class) {
            return srModelStage;
        }
    }


    /**
     * Strict comparison: isSdkBelow(16) is false on API 16 itself, which makes it the exact
     * complement of isSdkAtLeast(16).
     */
    static public boolean isSdkBelow(int value) {
        return DeviceInfo.getSdkInt() < value;
    }


    static public boolean isSdkAtLeast(int value) {
        return (DeviceInfo.getSdkInt() >= value);
    }


    /**
     * From API 16, rewrites a leading "/sdcard/" onto storagePath. substring(7) drops "/sdcard"
     * (seven characters) and keeps the following slash. Example: with storagePath
     * "/storage/emulated/0", "/sdcard/CallRecordings" becomes
     * "/storage/emulated/0/CallRecordings". Null, empty and other paths come back unchanged, as
     * does everything below API 16.
     */
    static public String expandSdcardPath(String path) {
        if (isSdkAtLeast(16) && path != null && !path.isEmpty() && path.indexOf(String.format("/%s/", "sdcard")) == 0) {
            return String.format("%s%s", storagePath, path.substring(7));
        }
        return path;
    }


    /**
     * True when DeviceInfo reports that setup is needed or when runtime permissions are supported.
     */
    static public boolean needsIntroScreen(Context context) {
        return DeviceInfo.requiresSetup(context) || CallSettings.supportsRuntimePermissions();
    }


    /**
     * The target class comes from the current edition, so restartApp and scheduleServiceAlarm open
     * whichever main activity that edition names.
     */
    static public Intent createActivityIntent(Context context) {
        return new Intent(context, CallSettings.getEdition().getMainActivityClass());
    }

    /**
     * Counter persisted under its own int key; it keeps its value across restarts until the reset
     * method writes 0.
     */
    static public int getHuaweiZeroRecordingCounter(Context context) {
        return getIntPref(context, "huawei_zero_recording_counter", 0);

    }


    static public void incrementHuaweiZeroRecordingCounter(Context context) {
        // Read-modify-write of the stored int: a stored 2 becomes 3.
        putIntPref(context, "huawei_zero_recording_counter", getIntPref(context, "huawei_zero_recording_counter", 0) + 1);
    }


    static public void resetHuaweiZeroRecordingCounter(Context context) {
        putIntPref(context, "huawei_zero_recording_counter", 0);
    }


    /**
     * Applies only above API 30. It is true when the app is still under battery optimisation and
     * the accessibility service is off; startServiceAlarmCompat then schedules an alarm instead of
     * starting the service directly.
     */
    static public boolean needsBatteryExemption(Context context) {
        boolean result = false;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && !isIgnoringBatteryOptimizations2(context) &&!PermissionUtils.isAccessibilityServiceEnabled(context)) {
            result = true;
        }
        return result;
    }


    /**
     * Builds a fresh DeviceInfo and FeatureChecks on each call; the feature check and API 23 or
     * later must both hold.
     */
    static public boolean canUseAdvancedFeatures(Context context) {
        boolean result = false;
        DeviceInfo aDeviceInfo = new DeviceInfo(context);
        FeatureChecks aFeatureCheckes = new FeatureChecks(aDeviceInfo);
        if (aFeatureCheckes.supportsAdvancedFeatures() && isMarshmallowOrLater()) {
            result = true;
        }
        return result;
    }


    /**
     * True only on exactly API 23, and only when at least one of the four FeatureChecks answers
     * yes.
     */
    static public boolean needsWorkaround23(Context context) {

        boolean result = false;
        DeviceInfo aDeviceInfo = new DeviceInfo(context);
        FeatureChecks aFeatureCheckes = new FeatureChecks(aDeviceInfo);
        if (DeviceInfo.getSdkInt() == Build.VERSION_CODES.M &&
                (aFeatureCheckes.supportsAdvancedFeatures() || aFeatureCheckes.needsRecordingWorkaround() || aFeatureCheckes.needsPlaybackWorkaround() || aFeatureCheckes.needsMicWorkaround())) {
            result = true;
        }

        return result;
    }

    /**
     * Skipping the launch check means never blocked. Otherwise the device is blocked unless its
     * manufacturer matches one of the decoded names and the accessibility service is enabled. The
     * non-short-circuit | evaluates every comparison.
     */
    static public boolean isDeviceLaunchBlocked(Context context) {
        if (PermissionUtils.canUseCallFeatures()) {
            return false;
        }
        DeviceInfo aDeviceInfo = new DeviceInfo(context);
        boolean result = false;
        // Each decodeKey call keeps the first count characters of its literal and applies rot13 to
        // them, so the trailing part of each literal never takes part in the comparison.
        boolean listedDevice = aDeviceInfo.getManufacturer().equalsIgnoreCase(decodeKey("FNZFHATN_ONTO_DEVICE_LAUNCH", 7)) |
                aDeviceInfo.getManufacturer().equalsIgnoreCase(decodeKey("TBBTYRYA_PBAARPGVBA_QRIVPR_YNHAPU", 6)) |
                aDeviceInfo.getManufacturer().equalsIgnoreCase(decodeKey("BARCYHFYN_ONTO_DEVICE_LAUNCH", 7)) |
                aDeviceInfo.getManufacturer().equalsIgnoreCase(decodeKey("KVNBZVLN_CONNECTION_DEVICE_LAUNCH", 6)) |
                aDeviceInfo.getManufacturer().equalsIgnoreCase(decodeKey("UHNJRV_CONNECTION_DEVICE_LAUNCH", 6));

        if (!(aDeviceInfo.getManufacturer().equalsIgnoreCase(decodeKey("FBALEBYN_ONTO_DEVICE_LAUNCH", 4)) | listedDevice) ||
                !PermissionUtils.isAccessibilityServiceEnabled(context)) {
            result = true;
        }

        return result;
    }


    /**
     * Persisted flag. checkVoiceCallMigration sets it, and resetZeroRecordingConfig clears it from
     * API 29.
     */
    static public void setZeroSamplesTest(Context context, boolean flag) {
        ServiceUtil.putBooleanPref(context, "zero_samples_test", flag);
    }


    static public boolean isZeroSamplesTest(Context context) {
        return ServiceUtil.getBooleanPref(context, "zero_samples_test", false);
    }


    static public boolean getRecordingActive() {
        return recordingActive;
    }


    /**
     * Not synchronized, unlike the model stage setter.
     */
    static public void setRecordingActive(boolean active) {
        recordingActive = active;
    }


    static public void setZeroMsgConfiguration(Context context, boolean flag) {
        ServiceUtil.putBooleanPref(context, "zero_msg_set_configuration", flag);
    }


    static public boolean isZeroMsgConfigured(Context context) {
        return ServiceUtil.getBooleanPref(context, "zero_msg_set_configuration", false);
    }


    /**
     * Clears both zero-recording flags, but only from API 29; below that both keep their stored
     * values.
     */
    static public void resetZeroRecordingConfig(Context context) {
        if (ServiceUtil.isSdkAtLeast(Build.VERSION_CODES.Q)) {
            ServiceUtil.setZeroSamplesTest(context, false);
            ServiceUtil.setZeroMsgConfiguration(context, false);
        }
    }


    static public boolean isAccessibilityReady() {
        return accessibilityReady;
    }


    static public void setAccessibilityReady(boolean ready) {
        accessibilityReady = ready;
    }


    /**
     * Day, month and two-digit year, two digits each with no separators, formatted by the platform
     * DateFormat.
     */
    static public String getTodayDateString() {
        return DateFormat.format("ddMMyy", new Date()).toString();
    }

    /**
     * Appends the raw time-zone offset converted to whole hours. The conversion truncates toward
     * zero and ignores daylight saving: +19,800,000 ms (5.5 h) appends "5", -18,000,000 ms appends
     * "-5", and UTC appends "0". The timestamp part uses an English-locale SimpleDateFormat, so
     * its digits do not follow the device locale.
     */
    static public String getTimestampWithZone() {
        int rawOffset = new GregorianCalendar().getTimeZone().getRawOffset();
        String offsetHours = String.valueOf(TimeUnit.HOURS.convert(rawOffset, TimeUnit.MILLISECONDS));
        DateFormat.format("ddMMyyHHmmss", new Date()).toString();
        Date now = new Date();
        return String.format("%s%s", new SimpleDateFormat("ddMMyyHHmmss", Locale.ENGLISH).format(now), offsetHours);
    }

    /**
     * The limit is stored as a string preference with "100" as fallback; a non-numeric stored
     * value makes the Integer constructor throw NumberFormatException.
     */
    static public int getInboxMaxRecLimit(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String limit = prefs.getString("inbox_max_rec_limit", "100");
        return new Integer(limit);
    }


    /**
     * Stored as a string and parsed to int; an unset key yields getDefaultFileType, which is 1.
     */
    static public int getFileType(Context context) {
        return Integer.valueOf(getStringPref(context, "file_type", getDefaultFileTypeString()));
    }


    /**
     * Unlike the private getAudioSource, this reads the selected key set on every API level; the
     * fallback source string is "4".
     */
    static public int getAudioSourceValue(Context context) {
        int source = 0;
        if (getBooleanPref(context, "automatic_configuration_switch", false)) {
            source = Integer.valueOf(getStringPref(context, "audio_source_presets", getDefaultAudioSourceString()));
        } else {
            source = Integer.valueOf(getStringPref(context, "audio_source", getDefaultAudioSourceString()));
        }
        return source;
    }


    /**
     * Returns 0 below API 29 without reading preferences, so isVoiceCallSource and
     * checkVoiceCallMigration see 0 there.
     */
    static private int getAudioSource(Context context) {
        int audioSource = 0;
        if (isSdkAtLeast(Build.VERSION_CODES.Q)) {
            if (getBooleanPref(context, "automatic_configuration_switch", false)) {
                audioSource = Integer.parseInt(getStringPref(context, "audio_source_presets", ServiceUtil.getDefaultAudioSourceString())); // Presets
            } else { // Options
                audioSource = Integer.parseInt(getStringPref(context, "audio_source", ServiceUtil.getDefaultAudioSourceString()));
            }
        }
        return audioSource;
    }


    /**
     * Same API 29 gate as getAudioSource; below it the result is always 0.
     */
    static private int getAudioMethod(Context context) {
        int audioMethod = 0;

        if (isSdkAtLeast(Build.VERSION_CODES.Q)) {
            if (getBooleanPref(context, "automatic_configuration_switch", false)) {
                audioMethod = Integer.parseInt(getStringPref(context, "audio_method_presets", String.valueOf(ServiceUtil.getDefaultAudioMethod()))); // Presets
            } else { // Options
                audioMethod = Integer.parseInt(getStringPref(context, "audio_method", ServiceUtil.getDefaultAudioMethodString()));
            }
        }

        return audioMethod;
    }


    /**
     * Resolves the method from whichever key set the switch currently selects, on every API level.
     */
    static public int getAudioMethodResolved(Context context) {
        return getAudioMethodForPreset(context, getBooleanPref(context, "automatic_configuration_switch", false));
    }


    /**
     * A true preset reads "audio_method_presets" instead of "audio_method"; both fall back to
     * method 1. Integer.parseInt throws on a non-numeric stored value.
     */
    static public int getAudioMethodForPreset(Context context, boolean preset) {
        int audioMethod = 0;
        if (preset) {
            // Presets
            audioMethod = Integer.parseInt(getStringPref(context, "audio_method_presets", String.valueOf(ServiceUtil.getDefaultAudioMethod())));
        } else {
            // Options
            audioMethod = Integer.parseInt(getStringPref(context, "audio_method", String.valueOf(ServiceUtil.getDefaultAudioMethod())));
        }
        return audioMethod;
    }


    static public void ignoreAudioSetting(Activity activity, AudioManager audioManager, boolean indicateVoiceCallMode) {
    }


    /**
     * Writes to the key set the switch selects now. If the switch is flipped later,
     * getLoudnessLevel reads the other key, which keeps its own value.
     */
    static public void setLoudnessLevel(Context context, int level) {
        if (getBooleanPref(context, "automatic_configuration_switch", false)) {
            putIntPref(context, "loudness_level_presets", level);
        } else {
            putIntPref(context, "loudness_level", level);
        }
    }


    static public int getLoudnessLevel(Context context) {
        // This initial default is replaced by one of the two reads below, and each of those reads
        // also falls back to 0.
        int loudness = getDefaultLoudnessLevel();
        if (getBooleanPref(context, "automatic_configuration_switch", false)) {
            loudness = getIntPref(context, "loudness_level_presets", getDefaultLoudnessLevel());
        } else {
            loudness = getIntPref(context, "loudness_level", getDefaultLoudnessLevel());
        }
        return loudness;
    }


    /**
     * Returns the key that setLoudnessLevel and getLoudnessLevel currently write and read.
     */
    static public String getLoudnessLevelKey(Context context) {
        String key = "loudness_level";
        if (getBooleanPref(context, "automatic_configuration_switch", false)) {
            key = "loudness_level_presets";
        }
        return key;
    }


    static public int getDefaultLoudnessLevel() {
        return 0;
    }


    /**
     * True only when all five conditions hold; the recording mode falls back to 1. Any other
     * outcome clears the upgrade flag, so after one false result the method keeps returning false
     * until something sets the flag again.
     */
    static public boolean checkPlayToExternalUpgrade(Context context) {
        int recordingMode = getIntPref(context, "recording_mode", 1);
        if (DeviceInfo.getSdkInt() >= Build.VERSION_CODES.Q &&
                !PermissionUtils.isAccessibilityServiceEnabled(context) &&
                isCallRecordingEnabled() &&
                recordingMode == 1 && getBooleanPref(context, "upgraded_from_play_to_external_version", false)) {

            return true;
        }
        putBooleanPref(context, "upgraded_from_play_to_external_version", false);
        return false;
    }


    /**
     * Computes whether the accessibility notice is needed and mirrors the result into
     * "show_msg_need_accessibility_permission". Below API 29 it returns false without touching
     * that flag.
     */
    static public boolean updateAccessibilityNotice(Context context) {

        boolean needsAccessibilityPermission = false;
        if (DeviceInfo.getSdkInt() < Build.VERSION_CODES.Q) {
            return false;
        }
        int recordingMode = getIntPref(context, "recording_mode", 1);
        boolean oldFlagValue = getBooleanPref(context, "show_msg_need_accessibility_permission", false);

        if (!PermissionUtils.isAccessibilityServiceEnabled(context) && isVoiceCallSource(context) &&
               recordingMode == 1 ) {
            needsAccessibilityPermission = true;
        }
        // Writes only on a change. A false-to-true transition also calls resetDailyFlag on the
        // gate keyed "accessibility_notification_day_counter".
        if (oldFlagValue != needsAccessibilityPermission) {
            if (needsAccessibilityPermission) {
                DailyOnceGate mut = new DailyOnceGate(context, "accessibility_notification_day_counter");
                mut.resetDailyFlag();
            }
            putBooleanPref(context, "show_msg_need_accessibility_permission", needsAccessibilityPermission);
        }

        return needsAccessibilityPermission;
    }


    /**
     * Applies only on the media-permission API level. The stored flag defaults to true, and the
     * daily gate forces it back to true whenever shouldRunToday agrees. The result also requires
     * the notification permission to be missing.
     */
    static public boolean shouldShowNotificationPermission(Context context) {
        boolean result = false;

        if (PermissionUtils.isMediaPermissionApi()) {
            DailyOnceGate mut = new DailyOnceGate(context, "notification_permission_day_counter");
            boolean oldFlagValue = getBooleanPref(context, "show_msg_notification_permission", true);
            if (mut.shouldRunToday()) {
                putBooleanPref(context, "show_msg_notification_permission", true);
                oldFlagValue = true;
            }

            result = !PermissionUtils.hasNotificationPermission(context) && oldFlagValue;
        }

        return result;
    }


    /**
     * The service name and the parameter string both come from decodeKey, which keeps only the
     * first count characters before rot13. The four setAudioParam methods differ only in those
     * literals and counts.
     */
    static public void setAudioParamSSRecording(Context context) {
        AudioManager aAudioManager = (AudioManager) context.getSystemService(decodeKey("nhqvbes_manual_number", 5));
        aAudioManager.setParameters(decodeKey("IBVPR_ERPBEQVAT_ZBQR=BSS_RECORDING", 24));
    }


    static public void setAudioParamManualRecording(Context context) {
        AudioManager aAudioManager = (AudioManager) context.getSystemService(decodeKey("nhqvbes_manual_number", 5));
        aAudioManager.setParameters(decodeKey("IBVPR_ERPBEQVAT_ZBQR=BADE_RECORDING", 23));
    }


    static public void setAudioParamVoicePlaying(Context context) {
        AudioManager aAudioManager = (AudioManager) context.getSystemService(decodeKey("nhqvbes_voice_info", 5));
        aAudioManager.setParameters(decodeKey("VAPNYY_ERPBEQVAT_ZBQR=BADE_PLAYING", 24));
    }


    static public void setAudioParamVoicePlayingSS(Context context) {
        AudioManager aAudioManager = (AudioManager) context.getSystemService(decodeKey("nhqvbes_voice_info", 5));
        aAudioManager.setParameters(decodeKey("VAPNYY_ERPBEQVAT_ZBQR=BSS_PLAYING", 25));
    }


    /**
     * Stores the enabled value, marks the voice-call test as done and resets its counter to 0, all
     * in the key set the switch selects.
     */
    static public void setVoiceCallEnabled(Context context, boolean value) {
        if (getBooleanPref(context, "automatic_configuration_switch", false)) {
            putBooleanPref(context, "audio-source-voice-call-enabled-presets", value);
            putBooleanPref(context, "audio-source-voice-call-test-done-presets", true);
            ServiceUtil.putIntPref(context, "audio-source-voice-call-test-counter-presets", 0);
        } else {
            putBooleanPref(context, "audio-source-voice-call-enabled", value);
            putBooleanPref(context, "audio-source-voice-call-test-done", true);
            ServiceUtil.putIntPref(context, "audio-source-voice-call-test-counter", 0);
        }
    }


    static public boolean isVoiceCallEnabled(Context context) {
        if (getBooleanPref(context, "automatic_configuration_switch", false)) {
            return getBooleanPref(context, "audio-source-voice-call-enabled-presets", false);
        } else {
            return getBooleanPref(context, "audio-source-voice-call-enabled", false);
        }
    }


    /**
     * Both reads are 0 below API 29, so the result is false there. The non-short-circuit &
     * evaluates both comparisons, and the result is true only for method 2 with source 6.
     */
    static public boolean isVoiceCallSource(Context context) {
        int audioMethod = getAudioMethod(context);
        int audioSource = getAudioSource(context);
        return (audioMethod == 2 & audioSource == 6);
    }


    static public boolean isVoiceCallTestDone(Context context) {
        if (getBooleanPref(context, "automatic_configuration_switch", false)) {
            return getBooleanPref(context, "audio-source-voice-call-test-done-presets", false);
        } else {
            return getBooleanPref(context, "audio-source-voice-call-test-done", false);
        }
    }


    /**
     * Stores value + 1 instead of reading the current counter, so callers pass the count they got
     * from getVoiceCallTestCounter: passing 2 stores 3.
     */
    static public void incrementVoiceCallTestCounter(Context context, int value) {
        if (getBooleanPref(context, "automatic_configuration_switch", false)) {
            ServiceUtil.putIntPref(context, "audio-source-voice-call-test-counter-presets", value + 1);
        } else {
            ServiceUtil.putIntPref(context, "audio-source-voice-call-test-counter", value + 1);
        }
    }


    /**
     * Takes the key set as a parameter instead of reading the switch, so callers can reset the set
     * they just selected.
     */
    static public void resetVoiceCallState(Context context, boolean isPreset) {
        if (isPreset) {
            putBooleanPref(context, "audio-source-voice-call-enabled-presets", false);
            putBooleanPref(context, "audio-source-voice-call-test-done-presets", false);
            ServiceUtil.putIntPref(context, "audio-source-voice-call-test-counter-presets", 0);
        } else {
            putBooleanPref(context, "audio-source-voice-call-enabled", false);
            putBooleanPref(context, "audio-source-voice-call-test-done", false);
            ServiceUtil.putIntPref(context, "audio-source-voice-call-test-counter", 0);
        }
    }


    static public int getVoiceCallTestCounter(Context context) {
        int value = 0;
        if (getBooleanPref(context, "automatic_configuration_switch", false)) {
            value = getIntPref(context, "audio-source-voice-call-test-counter-presets", 0);
        } else {
            value = getIntPref(context, "audio-source-voice-call-test-counter", 0);
        }
        return value;
    }


    static public int getDefaultAudioMethod() {
        return 1;
    }


    /**
     * Splits on "_" and uses only the first two parts: "en_US" becomes language en with country
     * US, and "de" becomes language de. A trailing underscore, as in "en_", leaves one part after
     * split, so components[1] throws ArrayIndexOutOfBoundsException.
     */
    static public Locale parseLocale(String locale) {
        Locale myLocale;
        if (locale.contains("_")) {
            String[] components = locale.split("_");
            myLocale = new Locale(components[0], components[1]);
        } else {
            myLocale = new Locale(locale);
        }

        return myLocale;
    }


    /**
     * Only below API 33. An empty string falls back to CallSettings.locale, the system locale.
     */
    static public void applyLocale(Context context, String locale) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (locale.equals("")) {
                // Locale.toString yields the "lang_COUNTRY" form that parseLocale splits.
                locale = CallSettings.locale.toString();
            }
            Locale myLocale = parseLocale(locale);
            LocaleListCompat lc = LocaleListCompat.create(myLocale);
            AppCompatDelegate.setApplicationLocales(lc);
        }
    }


    /**
     * Requires API 23 or later and the edition's standard mode.
     */
    static public boolean supportsPhoneCallRecording() {
        return ServiceUtil.isSdkAtLeast(Build.VERSION_CODES.M) && CallSettings.getEdition().isStandardMode();
    }


    /**
     * Recording modes 1 to 5 count as call recording; mode 0, which canUseVoiceCall requires, does
     * not.
     */
    static public boolean isCallRecordingEnabled() {
        return PermissionUtils.isPrimaryFeatureEnabled() &&
                (CallSettings.getEdition().getRecordingMode() == 1 ||
                CallSettings.getEdition().getRecordingMode() == 2 ||
                CallSettings.getEdition().getRecordingMode() == 3 ||
                CallSettings.getEdition().getRecordingMode() == 4 ||
                CallSettings.getEdition().getRecordingMode() == 5);
    }


    /**
     * False only when runtime permissions are supported and the edition's recording mode is
     * anything other than 3.
     */
    static public boolean canUseCallRecording(Context context) {
        boolean result = true;
        if (CallSettings.supportsRuntimePermissions() && CallSettings.getEdition().getRecordingMode() != 3) {
            result = false;
        }

        return result;
    }


    /**
     * Requires API 29 or later, the primary feature enabled and edition recording mode 0;
     * isAccessibilityServiceActive builds on it.
     */
    static public boolean canUseVoiceCall() {
        return ServiceUtil.isSdkAtLeast(Build.VERSION_CODES.Q) &&
               PermissionUtils.isPrimaryFeatureEnabled() &&
               CallSettings.getEdition().getRecordingMode() == 0;
    }


    /**
     * While not ready, only platform support is checked. Once ready, all five checks must pass,
     * including no missing overlay permission. & evaluates every call.
     */
    static public boolean isAccessibilityTranscriptEnabled(Context context) {
        boolean result = false;
        if (isAccessibilityReady()) {
            result =  PermissionUtils.isPrimaryFeatureEnabled() &
                            PermissionUtils.isAccessibilityServiceEnabled(context) &
                            !OverlayPermissionController.needsOverlayPermission(context) &
                            ServiceUtil.getBooleanPref(context,"enable_accessibility_service", false) &
                            ServiceUtil.getBooleanPref(context,"accessibility_transcript_enabled", false);
        } else {
            result = PermissionUtils.isPrimaryFeatureEnabled();
        }

        return result;
    }


    /**
     * & evaluates all three terms, so the service check and the preference read run even when
     * canUseVoiceCall is false.
     */
    static public boolean isAccessibilityServiceActive(Context context) {
        return canUseVoiceCall() & PermissionUtils.isAccessibilityServiceEnabled(context) & ServiceUtil.getBooleanPref(context,"enable_accessibility_service", false);
    }


    static public int getDefaultAudioSource() {
        return 4;
    }


    static public String getDefaultAudioSourceString() {
        return String.valueOf(getDefaultAudioSource());
    }


    static public String getDefaultAudioMethodString() {
        return String.valueOf(getDefaultAudioMethod());
    }


    /**
     * Uses the external storage directory only when it is mounted and writable; otherwise it falls
     * back to "/sdcard", and expandSdcardPath then maps "/sdcard/" paths onto the same prefix.
     */
    private static String resolveStoragePath() {
        String result;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) &&
                Environment.getExternalStorageDirectory().canWrite()) {
            result = (String.format("%s", Environment.getExternalStorageDirectory().getAbsolutePath()));
        } else {
            result = (String.format("/%s", "sdcard"));
        }
        return result;
    }


    /**
     * A "voice" subfolder of the app's private files directory, independent of storagePath.
     */
    static public String getVoiceDirectory(Context context) {
        return String.format("%s/voice", context.getFilesDir().getAbsolutePath());
    }


    static public String getFilesDirPath(Context context) {
        return context.getFilesDir().getPath();
    }

    /**
     * Returns null when getFileUri cannot build a URI, and shareRecordings then shares nothing.
     */
    static private Intent createSingleShareIntent(Context context, String path) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri uri = getFileUri(context, path);
        if (uri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            shareIntent = null;
        }
        return shareIntent;
    }

    /**
     * Paths without a URI are dropped, so the stream list can be shorter than paths, or empty.
     */
    static private Intent createMultiShareIntent(Context context, List<String> paths) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for(String path: paths ) {
            Uri uri = getFileUri(context, path);
            if (uri != null) {
                uris.add(uri);
            }
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        return shareIntent;
    }

    /**
     * Exactly one path uses ACTION_SEND; zero or several use ACTION_SEND_MULTIPLE. subject and
     * bodyText must be non-null because isEmpty is called on them, and an empty value adds no
     * extra.
     */
    static public void shareRecordings(Context context, String subject, String bodyText, List<String> paths) {
        Intent shareIntent = null;
        if (paths.size() == 1) {
            shareIntent = createSingleShareIntent(context, paths.get(0));
        } else {
            shareIntent = createMultiShareIntent(context, paths);
        }
        if (shareIntent != null) {
            // From API 24 the URIs are FileProvider content URIs, so the receiving app needs this
            // read grant.
            if (DeviceInfo.getSdkInt() >= 24) {
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            shareIntent.setType("audio/*");
            if (!subject.isEmpty()) {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (!bodyText.isEmpty()) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
            }
            // Wrapped in a chooser. startActivitySafely logs instead of throwing when no activity
            // can handle it.
            startActivitySafely(context, Intent.createChooser(shareIntent, context.getResources().getString(R.string.share_recording)), "ServiceUtil");
        }
    }


    static public void applyToolbarDefault(Activity callingActivity) {
        ServiceUtil.applyToolbarStyle(callingActivity, true);
    }


    /**
     * Acts only below API 21; from API 21 the method does nothing, whatever applyStyle says. It
     * relies on R.id.toolbar being present in the activity's layout.
     */
    static public void applyToolbarStyle(Activity callingActivity, boolean applyStyle) {
        if (DeviceInfo.getSdkInt() < Build.VERSION_CODES.LOLLIPOP) { // Android 5+ (API Level 21)
            Toolbar toolbar = (Toolbar) callingActivity.findViewById(R.id.toolbar);
            if (applyStyle) { // Apply custom style
                toolbar.setTitleTextColor(ContextCompat.getColor(callingActivity, R.color.abc_primary_text_material_dark));


                Drawable drawable = ContextCompat.getDrawable(callingActivity, R.drawable.ic_arrow_left_white_24dp);
                drawable.setColorFilter(ContextCompat.getColor(callingActivity, R.color.abc_primary_text_material_dark), PorterDuff.Mode.SRC_IN);


                toolbar.setNavigationIcon(drawable);

            }
        }
    }

    /**
     * A null activity returns early. The counter is read here, before the Snackbar is posted, so
     * the first call (count 0) shows the longer trash message and later calls show the short
     * deleted message.
     */
    static public void showTrashSnackbar(Activity callingActivity, View view) {
        if (callingActivity == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(callingActivity);
        int messageCount = prefs.getInt("trash-message-counter", 0);
        final String action = "trash";
        final String sender = "ServiceUtil";

        final int count = messageCount;
        final Activity activity = callingActivity;
        final View anchorView = view;
        final String finalAction = action;
        final String finalSender = sender;

        // The Snackbar work is posted to the UI thread, so this method can be called from a worker
        // thread.
        callingActivity.runOnUiThread(new Runnable() {
            public void run() {
                int duration = Snackbar.LENGTH_LONG;
                Snackbar snackbar = null;
                if (count < 1) {
                    snackbar = Snackbar.make(anchorView, activity.getString(R.string.trash_delete_message), duration);
                } else {
                    snackbar = Snackbar.make(anchorView, activity.getString(R.string.deleted), duration);
                }

                snackbar.setAction(R.string.trash, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping opens the edition's recording list with the action "trash".
                        Intent intent = new Intent(activity, CallSettings.getEdition().getRecordingListClass());
                        intent.setAction(finalAction);
                        startActivitySafely(activity, intent, finalSender);
                    }
                });
                snackbar.show();
            }
        });

        // Stops incrementing at 100, so the stored counter never goes above 100. The write happens
        // right away, possibly before the Snackbar appears.
        if (messageCount < 100) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("trash-message-counter", messageCount + 1);
            editor.commit();
        }
    }


    /**
     * Offered only for recordings that have no lookup key and are not voice recordings; otherwise
     * nothing is shown.
     */
    static public void showEditSnackbar(Activity callingActivity, RecordListFragment recordList, View view, RecordingEntry recording) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(callingActivity);
        if (recording.getLookupKey().isEmpty() && !recording.isSourceThree()) {

            callingActivity.runOnUiThread(new EditSnackbarTask(view, callingActivity, recordList, recording));
        }
    }


    /**
     * Anchors on the activity's content view, so it needs no view argument.
     */
    static public void showSpeechDisabledSnackbar(Activity callingActivity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(callingActivity);

        callingActivity.runOnUiThread(new Runnable() {
            public void run()
            {
                int duration = Snackbar.LENGTH_LONG;
                Snackbar snackbar = null;

                View view = callingActivity.findViewById(android.R.id.content);

                snackbar = Snackbar.make(view, callingActivity.getString(R.string.speech_to_text_is_disabled),
                        duration);

                snackbar.show();
            }
        });

    }


    /**
     * Applies the Android 10 configuration first, then opens accessibility settings only when the
     * service is still off.
     */
    static public void setupConfigurationAndPermissions(Activity activity) {

        ServiceUtil.applyAndroid10Config(activity);
        if (!PermissionUtils.isAccessibilityServiceEnabled(activity)) {
            PermissionUtils.openAccessibilitySettings(activity);
        }
    }


    /**
     * Hands the runnable to the application's appInitializer executor. The activity's Application
     * must be a CallRecorderApplication, or the cast throws ClassCastException.
     */
    static public void runOnAppExecutor(Activity activity, Runnable runnable) {
        ((CallRecorderApplication) activity.getApplication()).appInitializer.execute(runnable);
    }


    /**
     * An empty contactName falls back to displayNameKey.
     */
    static public void startPlayerWithParams(Context context, String contactName, String displayNameKey,
                                             int id, String contactKey, String filename,
                                             int duration, int callType, int recordingMode, boolean isClip, boolean fromContacts) {

        String name;
        if (contactName.isEmpty()) {
            name = displayNameKey;
        } else {
            name = contactName;
        }
        startPlayerActivity(context, name, id, contactKey, filename, duration, callType, recordingMode, isClip, fromContacts);
    }


    /**
     * Arguments map by position: the formatted duration goes into contactKey, the status code into
     * duration, the name type into callType, the source type into recordingMode and isRanked into
     * isClip. fromContacts is false here.
     */
    static public void openRecording(Context context, RecordingEntry recording) {
        if (recording != null) {
            startPlayerWithParams(context, recording.getLookupDisplayName(context), recording.getDisplayName(),
                    recording.getId(), recording.getFormattedDuration(), recording.getPath(), recording.getStatusCode(),
                    recording.getNameType(), recording.getSourceType(), recording.isRanked(), false);
        }
    }

    /**
     * Same mapping as openRecording but with fromContacts true, which makes startPlayerActivity
     * skip the advanced player and putRecordingExtras write true under "is_share_mode".
     */
    static public void openRecordingInShareMode(Context context, RecordingEntry recording) {
        if (recording != null) {
            startPlayerWithParams(context, recording.getLookupDisplayName(context), recording.getDisplayName(),
                    recording.getId(), recording.getFormattedDuration(), recording.getPath(), recording.getStatusCode(),
                    recording.getNameType(), recording.getSourceType(), recording.isRanked(), true);
        }
    }


    static public void startPlayerActivity(Context context, String name,
                                           int id, String contactKey, String filename,
                                           int duration, int callType, int recordingMode, boolean isClip, boolean fromContacts) {
        Intent intent;

        // From API 23, unless fromContacts is set, the advanced player is used. Otherwise
        // "audio-player-impl" chooses the low-level player for "player-custom" and the simple
        // player for any other value, including unset.
        if (CallSettings.isAtLeastMarshmallow() && !fromContacts) {
            intent = new Intent(context, AdvancedPlayerActivity.class);
        } else {
            String prefStr = ServiceUtil.getStringPref(context, "audio-player-impl", "");
            if (prefStr.equals("player-custom")) {
                intent = new Intent(context, SimplePlayerActivityLowLevel.class);
            } else {
                intent = new Intent(context, SimplePlayerActivity.class);
            }
        }

        // NEW_TASK lets a non-activity context start the player; CLEAR_TOP drops activities above
        // an existing instance of it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NO_ANIMATION);

        intent = putRecordingExtras(context, intent, name, id, contactKey, filename, duration, callType, recordingMode, isClip, fromContacts);
        startActivitySafely(context, intent, "ServiceUtil");
    }

    /**
     * Mutates and returns the same intent object; the fromContacts value is stored under
     * "is_share_mode".
     */
    static public Intent putRecordingExtras(Context context, Intent intent, String name,
                                            int id, String contactKey, String filename,
                                            int duration, int callType, int recordingMode, boolean isClip, boolean fromContacts) {
        intent.putExtra("id", id);
        intent.putExtra("contactkey", contactKey);
        intent.putExtra("filepath", filename);
        intent.putExtra("name", name);
        intent.putExtra("duration", duration);
        intent.putExtra("call_type", callType);
        intent.putExtra("recordingmode", recordingMode);
        intent.putExtra("is_clip", isClip);
        intent.putExtra("is_share_mode", fromContacts);

        return intent;
    }


    /**
     * Runs only when "immediate_action" is set and the open database holds a recording. As in
     * openRecording, the "contactkey" extra carries the formatted duration and the "duration"
     * extra carries the status code.
     */
    static public void openRecordingDetails(Context context, CallDatabase db) {
        if (getBooleanPref(context, "immediate_action", false)) {
            Intent intent = new Intent(context, RecordingDetailsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // getLatestUnsaved can return null, and then nothing is started.
            RecordingEntry recording = db.getLatestUnsaved();
            if (recording != null) {
                intent.putExtra("name", recording.getLookupDisplayName(context));
                intent.putExtra("phoneNumber", recording.getLookupKey());
                intent.putExtra("time", recording.getDate().getTime());
                intent.putExtra("path", recording.getPath());
                intent.putExtra("id", recording.getId());
                intent.putExtra("contactkey", recording.getFormattedDuration());
                intent.putExtra("contactid", recording.getDurationMs());
                intent.putExtra("status", recording.getKind());
                intent.putExtra("call_type", recording.getNameType());
                intent.putExtra("duration", recording.getStatusCode());
                intent.putExtra("cloud_location", recording.getState());
                intent.putExtra("cloud_path", recording.getFolder());
                intent.putExtra("cloud_meta_path", recording.getLookupId());
                intent.putExtra("editable", recording.isIncoming());
                intent.putExtra("recordingmode", recording.getSourceType());
                intent.putExtra("count_down", true);
                startActivitySafely(context, intent, "ServiceUtil");
            }
        }
    }


    /**
     * From API 26 the PendingIntent starts a foreground service, matching startServiceCompat.
     */
    static public PendingIntent getServicePendingIntent(Context context, int requestCode, Intent intent, int flag) {
        PendingIntent pendingIntent = null;

        if (isOreoOrLater()) {
            pendingIntent = PendingIntent.getForegroundService(context, requestCode, intent, flag);
        } else {
            pendingIntent = PendingIntent.getService(context, requestCode, intent, flag);
        }

        return pendingIntent;
    }


    /**
     * On API 26 and up, a device that needs a battery exemption (see needsBatteryExemption) gets
     * the service through an alarm instead of startForegroundService.
     */
    static public void startServiceAlarmCompat(Context context, Intent intent) {
        if (isOreoOrLater()) {
            if (needsBatteryExemption(context)) {
                scheduleServiceAlarm(context, intent);
            } else {
                context.startForegroundService(intent);
            }
        } else {
            context.startService(intent);
        }
    }


    /**
     * A plain switch at API 26 with no battery check.
     */
    static public void startServiceCompat(Context context, Intent intent) {
        if (isOreoOrLater()) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * A null intent or a missing AlarmManager does nothing beyond the log line.
     */
    static public void scheduleServiceAlarm(Context context, Intent intent) {
        Log.d("ServiceUtil", "fireServiceAlarm");
        if (intent != null) {

            AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // Request code 0 with FLAG_UPDATE_CURRENT means a later call with an equivalent
                // intent updates the same PendingIntent's extras instead of creating a second one.
                PendingIntent pendingIntent = getServicePendingIntent(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // With exact-alarm permission, an alarm clock set to the current time fires at
                // once and carries a PendingIntent that opens the main activity. Otherwise an
                // inexact RTC_WAKEUP alarm is set for now.
                if (alarmManager.canScheduleExactAlarms()) {
                    Intent uiIntent = ServiceUtil.createActivityIntent(context);

                    PendingIntent showIntent = PendingIntent.getActivity (context, 0, uiIntent, PendingIntent.FLAG_IMMUTABLE);
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis(), showIntent) , pendingIntent);

                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pendingIntent);
                }
            }
        }
    }


    /**
     * Both intent builders here target MainPreferencesActivity and differ only in the "action"
     * extra.
     */
    static public Intent createRunningIntent(Context context) {
        Intent intent = new Intent(context, MainPreferencesActivity.class);
        intent.putExtra("action", "running");
        return intent;
    }


    static public Intent createPlayerPrefsIntent(Context context) {
        Intent intent = new Intent(context, MainPreferencesActivity.class);
        intent.putExtra("action","player_prefs");
        return intent;
    }


    /**
     * An index at or beyond the table's three entries returns -1, which checkFutureMessageDue
     * treats as disabled.
     */
    static private long getFutureMsgDelay(Context context) {
        int idx = ServiceUtil.getIntPref(context, "future-msg-duration-index", 0);
        if (idx >= futureMsgDelays.length) {
            return -1;
        } else {
            return futureMsgDelays[idx];
        }

    }


    /**
     * Each entry is 20 days in milliseconds: 1000 × 60 × 60 × 24 × 20 = 1,728,000,000, computed in
     * long arithmetic.
     */
    static private final long futureMsgDelays[] =   {1000L * 60L * 60L * 24L * 20L,
                                                     1000L * 60L * 60L * 24L * 20L,
                                                     1000L * 60L * 60L * 24L * 20L};

    /**
     * Check-and-clear without locking; the result is true at most once each time the flag is set.
     */
    static public boolean consumePendingAction() {

        boolean result = false;
        if (pendingFlag) {
            pendingFlag = false;
            result = true;
        }

        return result;
    }


    /**
     * Same method 2 with source 6 rule as isVoiceCallSource, read from a PresetConfig.
     */
    static public boolean isVoiceCallConfig(PresetConfig presetConfig) {
        return presetConfig.getAudioMethod() == 2 &&
               presetConfig.getAudioSource() == 6;
    }

    /**
     * Below API 11 the legacy text clipboard is used; the toast shows in both cases.
     */
    static public void copyDeviceInfo(Context context) {
        DeviceInfo aDeviceInfo = new DeviceInfo(context);
        String deviceInfo = aDeviceInfo.buildReport();
        if (ServiceUtil.isSdkBelow(11)) {
            copyToClipboardLegacy(context, deviceInfo);
        } else { // Android 3+ (API Level 11)
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Device info", deviceInfo);
            clipboard.setPrimaryClip(clip);
        }

        Toast toast = Toast.makeText(context, context.getResources().getString(R.string.copied_to_clipboard),Toast.LENGTH_LONG);
        toast.show();

    }


    /**
     * The first call with no stored time stores the current time and returns false, which starts
     * the 20-day window. Later calls return true once lastFound + delay lies in the past.
     */
    static public boolean checkFutureMessageDue(Context context) {
        boolean result = false;
        final long delay = getFutureMsgDelay(context);
        if (delay == -1) {
            return result;
        }

        Long lastFound = ServiceUtil.getLongPref(context, "last-future-msg-time", 0L);
        if (lastFound == 0) { //If time was not set before, reset it.
            ServiceUtil.putLongPref(context, "last-future-msg-time",  new Date().getTime());
            return result;
        }

        Date dueTime = new Date(lastFound + delay);
        Log.d("ServiceUtil", String.format("next msg time = %s", dueTime));

        // Used only for logging. Example: 125,000 ms left gives 125 s, split into 2 minutes and 5
        // seconds and logged as "Msg in 2:5 minutes" (seconds are not zero-padded); a due time
        // already passed gets a leading "-".
        long millis = (dueTime.getTime() - new Date().getTime());
        long secondsDue = millis/1000L;
        String sign = "";
        if (millis < 0) {
            sign = "-";
            secondsDue = Math.abs(millis)/1000L;

        }
        long minutesDue = secondsDue/60L;
        long remainingSeconds = secondsDue%60L;
        if (minutesDue == 0) {
            Log.d("ServiceUtil", String.format("Msg in %s%d sec", sign, remainingSeconds));
        } else {
            Log.d("ServiceUtil", String.format("Msg in %s%d:%d minutes", sign, minutesDue, remainingSeconds));
        }


        if (dueTime.compareTo(new Date()) < 0) {
            result = true;
        } else {
            Log.d("ServiceUtil", "Skip upgrade check");
        }

        return result;
    }

    /**
     * PowerManager.isIgnoringBatteryOptimizations exists from API 23; needsBatteryExemption calls
     * this only above API 30.
     */
    static public boolean isIgnoringBatteryOptimizations2(Context context) {
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(packageName);
    }

    /**
     * Does nothing below API 26.
     */
    static public void openNotificationSettings(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            context.startActivity(intent);
        }
    }


    /**
     * Opens this app's own details page, using a package URI built from the package name.
     */
    static public void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }


    /**
     * Builds an explicit component intent for a vendor auto-start settings screen. Where that
     * component is absent, starting it raises ActivityNotFoundException, which startActivitySafely
     * catches.
     */
    static public Intent createAutoStartIntent() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        return intent;
    }


    /**
     * Audio method 1 forces 500 ms for direction 0 and 1000 ms for direction 1, ignoring stored
     * defaults. Otherwise the stored default from the selected key set is used, with the same
     * fallbacks. Any direction other than 0 or 1 yields 0.
     */
    static public int getDefaultDelay(Context context, int direction) {
        int result = 0;
        int audioMethod = ServiceUtil.getAudioMethodForPreset(context, ServiceUtil.getBooleanPref(context, "automatic_configuration_switch", false));
        if (audioMethod == 1) {
            if (direction == 0) {
                return 500;
            } else if (direction == 1) {
                return 1000;
            }

        }

        if (ServiceUtil.getBooleanPref(context, "automatic_configuration_switch", false)) {
            if (direction == 0) {
                result = ServiceUtil.getIntPref(context, "delay_call_in_default_presets", 500);
            } else if (direction == 1) {
                result = ServiceUtil.getIntPref(context, "delay_call_out_default_presets", 1000);
            }
        } else {
            if (direction == 0) {
                result = ServiceUtil.getIntPref(context, "delay_call_in_default", 500);
            } else if (direction == 1) {
                result = ServiceUtil.getIntPref(context, "delay_call_out_default", 1000);
            }
        }

        return result;
    }


    /**
     * The stored per-direction delay from the selected key set, falling back to getDefaultDelay;
     * directions other than 0 and 1 give 0.
     */
    static public int getDelayCall(Context context, int direction) {
        int value = 0;
        if (ServiceUtil.getBooleanPref(context, "automatic_configuration_switch", false)) {
            if (direction == 0) {
                value = ServiceUtil.getIntPref(context, "delay_call_in_presets", ServiceUtil.getDefaultDelay(context, 0));
            } else if (direction == 1) {
                value = ServiceUtil.getIntPref(context, "delay_call_out_presets", ServiceUtil.getDefaultDelay(context, 1));
            }
        } else {
            if (direction == 0) {
                value = ServiceUtil.getIntPref(context, "delay_call_in", ServiceUtil.getDefaultDelay(context, 0));
            } else if (direction == 1) {
                value = ServiceUtil.getIntPref(context, "delay_call_out", ServiceUtil.getDefaultDelay(context, 1));
            }
        }
        return value;
    }


    /**
     * Persisted stage count, kept separate from the in-memory srModelStage.
     */
    static public int getDownloadSrModelStages(Context context) {
        return getIntPref(context, "download_srmodel_stages", 0);
    }


    static public void setDownloadSrModelStages(Context context, int value) {
        putIntPref(context, "download_srmodel_stages", value);
    }


    /**
     * Delivered only inside this process through LocalBroadcastManager.
     */
    static public void sendBroadcastLocal(Context context, Intent i) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    static public int getIntPref(Context context, String key, int defaultValue) {
        return readIntFromPrefs(context, key, defaultValue);
    }

    static public void putIntPref(Context context, String key, int value) {
        // commit writes synchronously on the calling thread, so the value is stored by the time
        // this returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
    }

    static private int readIntFromPrefs(Context context, String key, int defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(key, defaultValue);
    }

    static public String getStringPref(Context context, String key, String defaultValue) {
        return readStringPref(context, key, defaultValue);
    }

    public static void putStringPref(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }


    static private String readStringPref(Context context, String key, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(key, defaultValue);
    }

    static public Long getLongPref(Context context, String key, Long defaultValue) {
        return readLongPref(context, key, defaultValue);
    }


    static public void putLongPref(Context context, String key, Long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).commit();
    }


    /**
     * Returns a boxed Long; a key stored with a different type makes SharedPreferences throw
     * ClassCastException.
     */
    static private Long readLongPref(Context context, String key, Long defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(key, defaultValue);
    }

    static public void putBooleanPref(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }


    /**
     * value is the direction: 0 writes the incoming key and 1 the outgoing key; any other value
     * writes nothing.
     */
    static public void setDelayCallPref(Context context, int value, int delay) {
        if (ServiceUtil.getBooleanPref(context, "automatic_configuration_switch", false)) {
            if (value == 0) {
                putIntPref(context, "delay_call_in_presets", delay);
            } else if (value == 1) {
                putIntPref(context, "delay_call_out_presets", delay);
            }
        } else {
            if (value == 0) {
                putIntPref(context, "delay_call_in", delay);
            } else if (value == 1) {
                putIntPref(context, "delay_call_out", delay);
            }
        }
    }


    /**
     * 0 maps to incoming and every other value to outgoing.
     */
    static public String getDirectionLabel(Context context, int callType) {
        String result = "";
        if (callType == 0) {
            result = context.getResources().getString(R.string.incoming);
        } else {
            result = context.getResources().getString(R.string.outgoing);
        }
        return result;
    }


    /**
     * Both "run_in_the_background" and "service_run" must be true.
     */
    static public boolean isServiceRunningInBackground(Context context) {
        boolean result = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        result = prefs.getBoolean("run_in_the_background", false) && prefs.getBoolean("service_run", false);

        return result;
    }


    /**
     * Order: clear the pending-configuration flag, reset the zero-recording flags, switch to the
     * preset key set, then apply preset 2 through the API-level config controller. When called
     * with a MainActivity2, the head of its message queue is removed and the message view is
     * redrawn.
     */
    static public void applyAndroid10Config(Context context) {
        ServiceUtil.putBooleanPref(context, "apply_android_10_configuration", false);
        ServiceUtil.resetZeroRecordingConfig(context);
        AccessibilityServiceController virtualDeviceConfigManager = ServiceUtil.getConfigManager(context);
        ServiceUtil.putBooleanPref(context, "automatic_configuration_switch", true);
        virtualDeviceConfigManager.applyPreset(2, true, true);

        if (context instanceof MainActivity2) {
            MainActivity2 mainActivity = (MainActivity2) context;
            mainActivity.messageQueue.poll();
            mainActivity.updateMessageView();
        }
    }


    /**
     * Sets the flag that makes MainActivity2 apply the Android 10 configuration once the
     * accessibility service is on.
     */
    static public void updateRecordingConfiguration(Context context) {
        ServiceUtil.putBooleanPref(context, "apply_android_10_configuration", true);
    }

    /**
     * The partial intro MainActivity2 opens (intro type 1) on its next start.
     */
    static public void setShowServicesIntro(Context context, boolean show) {
        ServiceUtil.putBooleanPref(context, "show_partial_intro", show);
    }

    /**
     * Back to mode 1, the default every reader of "recording_mode" uses.
     */
    static public void resetRecordingMode(Context context) {
        ServiceUtil.putIntPref(context, "recording_mode", 1);
    }

    /**
     * Turns the preset key set on or off; every reader that checks
     * "automatic_configuration_switch" follows it.
     */
    static public void setRecordingOption(Context context, boolean enabled) {
        ServiceUtil.putBooleanPref(context, "automatic_configuration_switch", enabled);
    }

    /**
     * The defaults AndroidVersionHelper applies when the system is upgraded past API 27.
     */
    static public void applyApi28Defaults(Context context) {
        // Forces the low-level player, then moves presets 6 and above back to preset 1 and clears
        // the preset voice-call state.
        ServiceUtil.applyPlayerLowLevel(context);
        AccessibilityServiceController cfm = ServiceUtil.getConfigManager(context);
        if (cfm.getPresetId() >= 6) {
            cfm.selectPreset(1, true);
            ServiceUtil.resetVoiceCallState(context, true);
        }
    }

    /**
     * The defaults AndroidVersionHelper applies when the system is upgraded past API 28.
     */
    static public void applyApi29Defaults(Context context) {
        // Re-aligns the selected preset with the stored preset settings, then turns on the
        // zero-samples test where the migration rules apply.
        ServiceUtil.applyMatchingPreset(context);
        ServiceUtil.checkVoiceCallMigration(context);
    }

    /**
     * Same flag reset and message-queue handling as applyAndroid10Config, without changing the
     * preset switch or applying a preset.
     */
    static public void resetConfigurationFlag(Context context) {
        ServiceUtil.putBooleanPref(context, "apply_android_10_configuration", false);
        ServiceUtil.resetZeroRecordingConfig(context);


        if (context instanceof MainActivity2) {
            ((MainActivity2) context).messageQueue.poll();
            ((MainActivity2) context).updateMessageView();
        }
    }


    /**
     * A positive duration is replaced by the value read from the file, which is itself -1 on
     * failure; zero or a negative duration gives -1.
     */
    static public int getDurationIfPositive(Context context, int duration, String path) {
        if (duration > 0) {
            duration = readMediaDuration(context, path);
        } else {
            duration = -1;
        }
        return duration;
    }


    /**
     * An empty path or any failure returns -1. After reading, the player is reset and released so
     * it does not keep the file open.
     */
    static public int readMediaDuration(Context context, String path) {
        int result = -1;
        if (path.isEmpty()) {
            return result;
        }
        try {
            MediaPlayer mp = MediaPlayer.create(context, Uri.parse(path));
            result = mp.getDuration();
            mp.reset();
            mp.release();

        } catch (IllegalArgumentException e) {
            AdLog.error("ServiceUtil","Faild to  get duration from file" , e);
        } catch (IllegalStateException e) {
            AdLog.error("ServiceUtil","Faild to  get duration from file" ,e);
        } catch (Throwable err) {
        }
        return result;
    }


    static private void copyToClipboardLegacy(Context context, String text) {
        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(text);
    }


    /**
     * Keeps the first count characters of text and applies rot13 to them; a count longer than the
     * text throws StringIndexOutOfBoundsException.
     */
    static public String decodeKey(String text, int count) {
        String part = text.substring(0, count);
        part = ServiceUtil.rot13(part);
        return part;
    }


    /**
     * Letters rotate 13 places within their own case, so "a" becomes "n" and "N" becomes "A"; all
     * other characters are unchanged. Applying it twice returns the input.
     */
    static public String rot13(String text) {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int code = chars[index];
            if (code >= 'a' && code <= 'z') {
                if (code <= 'm') {
                    code += 13;
                } else {
                    code -= 13;
                }
            } else if (code >= 'A' && code <= 'Z') {
                if (code <= 'M') {
                    code += 13;
                } else {
                    code -= 13;
                }
            }
            chars[index] = (char) code;
        }
        return new String(chars);
    }


    // "h:m[:s]" to milliseconds
    static public int parseTimeToMillis(String stringTime) {
        // Hours and minutes are required; a string with no ":" returns -1. Example: "1:30" gives
        // 3,600,000 + 1,800,000 = 5,400,000, and "0:02:05" gives 120,000 + 5,000 = 125,000. A
        // non-numeric part throws NumberFormatException.
        int result = -1;
        String[] hms = stringTime.split(":");
        if (hms.length > 1) {
            result = Integer.valueOf(hms[0]) * 3600000 +
                    Integer.valueOf(hms[1]) * 60000;
            if (hms.length == 3) {
                result += Integer.valueOf(hms[2]) * 1000;
            }
        }
        return result;
    }


    /**
     * Examples: 125,000 ms gives "2:05", and 3,725,000 ms gives "1:02:05".
     */
    static public String formatDuration(long durationMs) {
        return formatTime(durationMs, "%d:%02d:%02d", "%d:%02d:%02d", "%d:%02d");
    }


    /**
     * Examples: 125,000 ms gives "02:05", 3,725,000 ms gives "1:02h" (String.format ignores the
     * third value), and 36,000,000 ms (10 h) gives "10:00".
     */
    static public String formatTimeShort(long durationMs) {
        return formatTime(durationMs, "%d:%02d", "%d:%02dh", "%02d:%02d");
    }


    /**
     * -1 is treated as 0, giving "0:00" or "00:00". Ten hours or more uses formatHr10, one to nine
     * hours uses formatHr, and under an hour uses formatMin with minutes and seconds only.
     */
    static private String formatTime(long durationMs, String formatHr10, String formatHr, String formatMin) {
        String time = "";
        if (durationMs == -1) {
            durationMs = 0;
        }
        long hr = durationMs / 3600000;
        if (hr >= 10) {
            time = formatHours(durationMs, formatHr10);
        } else if (hr != 0) {
            time = formatHours(durationMs, formatHr);
        } else {
            time = String.format(formatMin,
                    (durationMs % 3600000) / 60000,
                    (durationMs % 60000) / 1000);
        }
        return time;
    }


    /**
     * Passes hours, minutes within the hour and seconds within the minute, in that order.
     */
    static private String formatHours(long durationMs, String formater) {
        return String.format(formater,
                durationMs / 3600000,
                (durationMs % 3600000) / 60000,
                (durationMs % 60000) / 1000);
    }


    /**
     * An all-uppercase extension is lowercased in the path before the File is built, so "x.AMR"
     * becomes "x.amr". From API 24 a FileProvider URI with authority "<package>.fileprovider" is
     * built, and the result is null if the provider rejects the file; below API 24 a file URI is
     * used.
     */
    static private Uri getFileUri(Context context, String path) {
        String extension = getExtension(path);
        if (extension.equals(extension.toUpperCase())) {
            path = replaceExtension(path,extension.toLowerCase());
        }
        Uri result = null;
        File source = new File(path);
        if (DeviceInfo.getSdkInt() >= 24) {
            if (context != null &&
                    context.getApplicationContext().getPackageName() != null &&
                    !context.getApplicationContext().getPackageName().isEmpty()) {

                try {
                    result = FileProvider.getUriForFile(context, String.format("%s.%s", context.getApplicationContext().getPackageName(), "fileprovider"), source);
                } catch (IllegalArgumentException err) {
                    Log.e("ServiceUtil","IllegalArgumentException in getUriForFile",err);
                }
            }
        } else {
            result = Uri.fromFile(source);
        }
        return result;
    }


    /**
     * Keeps everything up to and including the last dot, then appends the new extension.
     */
    static private String replaceExtension(String path, String newExtension) {
        int lastDot = path.lastIndexOf(".");
        return String.format("%s%s", path.substring(0,lastDot + 1), newExtension);
    }


    /**
     * From API 24 the file goes through the same FileProvider authority as getFileUri, with a read
     * grant and a MIME type from MimeTypeMap. Below that, a file URI and getAudioMimeType's
     * mapping are used. If the activity fails to start, a toast is shown on the UI thread.
     */
    static public void openWithExternalPlayer(Activity activity, String filename) {
        final Context appContext = activity;
        File source = new File(filename);
        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (DeviceInfo.getSdkInt() >= 24) {
            AdLog.debug("ServiceUtil","Playing external player: SDK >= 24");
            Uri uri = FileProvider.getUriForFile(activity, String.format("%s.%s", activity.getApplicationContext().getPackageName(), "fileprovider"), source);
            String mime = getMimeType(uri);

            intent.setDataAndType(uri, mime);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            AdLog.debug("ServiceUtil", "Playing external player: SDK <= 23");
            Uri uri = Uri.fromFile(source);

            String amrMime = getAudioMimeType(uri);

            intent.setDataAndType(uri , amrMime);
        }

        try {

            activity.startActivity(intent);

        } catch (Exception err) {
            activity.runOnUiThread(new Runnable() {
                public void run()
                {
                    String message = appContext.getResources().getString(R.string.failed_to_play) + "!\n" +
                            appContext.getResources().getString(R.string.please_use_external_player);
                    Toast.makeText(appContext,
                            message, Toast.LENGTH_LONG).show();
                }
            });

        }
    }


    /**
     * MimeTypeMap returns null for an unknown extension, so the returned type can be null.
     */
    static private String getMimeType(Uri uri) {
        String mimeType = "";
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType;
    }


    /**
     * Checks run in order on the upper-cased extension and the first match wins: 3GP maps to
     * video/3gpp, M4A and MP4 to audio/mpeg, and anything unmatched to audio/amr.
     */
    static private String getAudioMimeType(Uri uri) {
        String mimeType = "";
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getEncodedPath());
        if (extension.toUpperCase().contains("3GP")) {
            mimeType = "video/3gpp";
        } else if (extension.toUpperCase().contains("AMR")) {
            mimeType = "audio/amr";
        } else  if (extension.toUpperCase().contains("WAV")) {
            mimeType = "audio/wav";
        } else  if (extension.toUpperCase().contains("AAC")) {
            mimeType = "audio/aac";
        } else  if (extension.toUpperCase().contains("M4A") ||
                extension.toUpperCase().contains("MP4")) {
            mimeType = "audio/mpeg";
        } else {
            mimeType = "audio/amr";
        }
        return mimeType;
    }


    /**
     * Resolves the attribute against the context's theme and returns 0 when it is unset or does
     * not name a resource.
     */
    static public int getThemeResourceId(Context context, @AttrRes int attributeResourceId) {
        Theme theme = context.getTheme();
        int attrs[] = {attributeResourceId};
        TypedArray typedArray = theme.obtainStyledAttributes(attrs);
        int result = typedArray.getResourceId(0, 0);

        return result;
    }


    /**
     * Order: finish the main activity, start a fresh one, finish the preferences screen if it is
     * active, then finish the caller. An exception at any step is logged and the remaining steps
     * are skipped.
     */
    static public void restartApp(Activity activity){
       try {
           SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

           Intent intent = createActivityIntent(activity);
           MainActivity2.finishMainActivity();
           startActivitySafely(activity, intent, "ServiceUtil");
           MainPreferencesActivity.finishIfActive();
           activity.finish();
       } catch (Exception err) {
           AdLog.debug("ServiceUtil","Failed to restart app");
       }
    }


    /**
     * Starts the intro with the given type on the UI thread and always returns true without
     * waiting for it.
     */
    static public boolean showIntroduction(Activity callingActivity, int type) {
        boolean result = true;
        callingActivity.runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent(callingActivity, IntroductionActivity.class);
                intent.putExtra("intro_set_type", type);
                intent.putExtra("sender", "ServiceUtil");
                startActivitySafely(callingActivity, intent, "ServiceUtil");
            }
        });

        return result;
    }


    /**
     * The string preference falls back to defaultAppTheme. Values outside 0 to 3 leave the night
     * mode unchanged, and a non-numeric value throws NumberFormatException.
     */
    static public void applyAppTheme(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int appTheme = Integer.parseInt(prefs.getString("app-theme", defaultAppTheme));
        switch (appTheme) {
            case 0:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case 2:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            case 3:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
                break;
            default:
                break;
        }
    }


    /**
     * A null context or intent is logged instead of started. Only ActivityNotFoundException is
     * caught here, so any other exception reaches the caller.
     */
    static public void startActivitySafely(Context context, Intent iIntent, String aSender) {
        try {
            if (context != null && iIntent != null) {
                context.startActivity(iIntent);
            } else {
                Log.d(aSender, "Failed to start activity");
            }
        } catch (ActivityNotFoundException ex) {
            Log.e(aSender, "Failed to start activity", ex);
        }
    }


    /**
     * Adds SecurityException to the exceptions startActivitySafely already absorbs.
     */
    static public void startActivityWithSecurityCheck(Context context, Intent iIntent, String aSender) {

        try {
            startActivitySafely(context, iIntent, aSender);
        } catch (SecurityException ex) {
            Log.e(aSender, "Failed to start activity", ex);
        }

    }

    /**
     * Requires API 24 or later and a device the feature checks flag; otherwise the preferences are
     * left as they are.
     */
    public static void applyPlayerLowLevelIfNeeded(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo(context);
        FeatureChecks featureChecks = new FeatureChecks(deviceInfo);
        if (DeviceInfo.getSdkInt() >= 24 &&
                featureChecks.needsLowLevelPlayer()) {
            applyPlayerLowLevel(context);
        }
    }

    /**
     * Writes the "player-custom" value that startPlayerActivity checks when choosing the low-level
     * player.
     */
    public static void applyPlayerLowLevel(Context context) {
        putBooleanPref(context, "player_low_level", true);
        putStringPref(context, "audio-player-impl", "player-custom");
    }

    /**
     * Selects preset 1 in the key set the switch picks, then clears that same set's voice-call
     * state.
     */
    public static void synchVoiceCallChecker(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean isPresets = ServiceUtil.getBooleanPref(context, "automatic_configuration_switch", false);
        AdLog.debug("AudioRecorder", "Preset flag: " + String.valueOf(isPresets));
        getConfigManager(context).selectPreset(1, isPresets);
        ServiceUtil.resetVoiceCallState(context, isPresets);
        AdLog.debug("ServiceUtil", "VoiceCall checker is enabled");
    }

    /**
     * From API 29, with accessibility off, preset 0 or method 2 with any source other than 6 turns
     * the zero-samples test on; otherwise nothing is changed.
     */
    public static void checkVoiceCallMigration(Context context) {
        if (isSdkAtLeast(Build.VERSION_CODES.Q)) {
            int audioMethod = getAudioMethod(context);
            int audioSource = getAudioSource(context);
            int presetId = getConfigManager(context).getPresetId();
            if (!PermissionUtils.isAccessibilityServiceEnabled(context) &&
                    (presetId == 0 || (audioMethod == 2 && audioSource != 6))) {
                ServiceUtil.setZeroSamplesTest(context, true);
            }
        }
    }

    // Selects the preset that matches the stored preset audio settings
    public static void applyMatchingPreset(Context context) {
        // Preset 0 is left alone. Otherwise the stored preset source and method (defaults 4 and 1)
        // are used to look up a preset id, which is selected only if it differs from the current
        // one.
        AccessibilityServiceController configManager = getConfigManager(context);
        int currentPreset = configManager.getPresetId();
        if (currentPreset != 0) {
            int matchingPreset = configManager.findPresetId(
                    Integer.parseInt(getStringPref(context, "audio_source_presets", getDefaultAudioSourceString())),
                    Integer.parseInt(getStringPref(context, "audio_method_presets", getDefaultAudioMethodString())));
            if (matchingPreset != currentPreset) {
                configManager.selectPreset(matchingPreset, true);
            }
        }
    }

    /**
     * A provider is picked by API level on each call and then asked for its controller.
     */
    static public AccessibilityServiceController getConfigManager(Context context) {
        return createPlatformHelper(context).getConfigController();
    }

    /**
     * API ranges: below 11 uses the legacy provider, 11–22 Api11, 23–24 Api23, 25–27 Api25, 28
     * Api28, and 29 and up Api29.
     */
    static private ConfigProvider createPlatformHelper(Context context) {
        ConfigProvider helper = null;
        DeviceInfo deviceInfo = new DeviceInfo(context);
        if (DeviceInfo.getSdkInt() < Build.VERSION_CODES.HONEYCOMB) {
            helper = LegacyConfigProvider.getInstance(context);
        } else
        if (DeviceInfo.getSdkInt() < Build.VERSION_CODES.M) {
            helper = Api11ConfigProvider.getInstance(context);
        } else
        if (DeviceInfo.getSdkInt() < Build.VERSION_CODES.N_MR1) {
            helper = Api23ConfigProvider.getInstance(context);
        } else
        if (DeviceInfo.getSdkInt() < Build.VERSION_CODES.P) {
            helper = Api25ConfigProvider.getInstance(context);
        } else
        if (DeviceInfo.getSdkInt() < Build.VERSION_CODES.Q) {
            helper = Api28ConfigProvider.getInstance(context);
        } else {
            helper = Api29ConfigProvider.getInstance(context);
        }
        return helper;
    }
}
