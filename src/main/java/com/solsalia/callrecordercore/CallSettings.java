/*
 * Keeps app-wide settings as static state: flags, counters and a sync time stored in the default
 * SharedPreferences, several with a static cache. It also holds the confirmation dialogs for
 * opening links, deleting bookmarks and ad-gated actions, plus database helpers that delete
 * recordings or queue them for cloud sync. A cached getter reads its preference once, when its
 * field is null (or -1 for the checkbox counter). Its setter commits and then overwrites the
 * field, so writes to those keys must go through the setters or readers see stale values.
 * Edition-specific values (main class, name, widget, service) come from one AppStorePromo built in
 * the static initializer.
 */
package com.solsalia.callrecordercore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.cloud.SyncService;
import com.solsalia.callrecordercore.player.PlayerController;

import ads.ActionCallback;
import ads.AdListener3;
import app.ads.AdFactory;
import app.bookmarks.Bookmark;
import app.cloud.CloudService;
import app.cloud.CloudServiceFactory;
import app.calls.support.AppStorePromo;
import app.calls.support.DialogHelper;
import app.calls.support.ProInstalledMarker;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class CallSettings {
    /**
     * Written by setBoostVolume together with the "boostvolume" preference.
     */
    private static Boolean boostVolume;
    /**
     * Built once when the class loads; the edition-derived statics below and the isEnabled checks
     * throughout read this one instance.
     */
    private static final AppStorePromo edition;
    public static boolean proEnabled;
    public static Class recorderClass;
    public static String defaultName;
    private static String packageName;
    public static boolean proFlag;
    private static boolean viewLaunched;
    /**
     * Each of these caches is null until its getter first runs; after that the getter returns the
     * field without reading preferences again, and only the matching setter refreshes it.
     */
    private static Boolean cachedPassiveMode;
    private static Boolean cachedAutoSaveToCloud;
    private static Boolean cachedBluetoothFlag;
    private static Boolean cachedBlockRecordingFlag;
    private static Boolean cachedServiceRun;
    private static Boolean cachedServiceRunLastState;
    private static Boolean cachedUpdateAllRequired;
    private static long timestamp;
    /**
     * -1 means not loaded yet. shouldAskAgainForAutoSave then reads the stored value, which
     * defaults to 3.
     */
    private static int checkboxCounter;
    private static Boolean cachedSyncWifiOnly;
    /**
     * Null means not loaded. A stored value of -1 or 0 also reads back as null, so getLastSyncTime
     * reads preferences again on every call until a real time is set.
     */
    private static Date lastSyncTime;
    public static String versionTag;
    /**
     * Fallback that ShakeListener compares against when no "shake_value" preference has been
     * stored.
     */
    public static int shakeThreshold;
    public static RecordingNotification.NotificationState recordingState;
    public static int widgetLayout;
    public static Class widgetProviderClass;
    // Preference keys stored as raw bytes
    public static final byte[] timingFlagsKey;
    public static final byte[] recentCallsKey;
    public static final byte[] outcallFlagKey;
    // the hidden settings entry's key is not in the tree: no preference matches it
    public static final byte[] hiddenPreferenceKey = {};
    public static final String[] languageCodes;
    public static Locale locale;
    public static final Object lock;
    /**
     * Whether the comment editor resizes its window for the soft keyboard.
     */
    public static final boolean RESIZE_FOR_KEYBOARD = true;
    private static boolean busy;
    private static int counter;

    static {
        // Must be created first, because the assignments that follow read from it.
        edition = new AppStorePromo();
        proEnabled = CallSettings.edition.isEnabled();
        recorderClass = CallSettings.edition.getMainActivityClass();
        defaultName = CallSettings.edition.getAppName();
        CallSettings.packageName = CallSettings.edition.getPackageName();
        proFlag = CallSettings.edition.isEnabled();
        CallSettings.viewLaunched = false;
        CallSettings.cachedPassiveMode = null;
        CallSettings.cachedAutoSaveToCloud = null;
        CallSettings.cachedBluetoothFlag = null;
        CallSettings.cachedBlockRecordingFlag = null;
        CallSettings.cachedServiceRun = null;
        CallSettings.cachedServiceRunLastState = null;
        CallSettings.cachedUpdateAllRequired = null;
        CallSettings.timestamp = 0L;
        CallSettings.checkboxCounter = -1;
        CallSettings.cachedSyncWifiOnly = null;
        CallSettings.lastSyncTime = null;
        CallSettings.versionTag = "";
        CallSettings.shakeThreshold = 20;
        CallSettings.recordingState = RecordingNotification.NotificationState.EMPTY;
        CallSettings.widgetLayout = CallSettings.edition.getWidgetLayoutResId();
        CallSettings.widgetProviderClass = CallSettings.edition.getWidgetProviderClass();
        // hasLegacyFlags turns these arrays into key Strings with new String(byte[]), which uses
        // the platform default charset.
        timingFlagsKey = new byte[] { 116, 105, 109, 105, 110, 103, 95, 102, 108, 97, 103, 115 };
        recentCallsKey = new byte[] { 114, 101, 99, 101, 110, 116, 95, 99, 97, 108, 108, 115 };
        outcallFlagKey = new byte[] { 111, 117, 116, 99, 97, 108, 108, 97, 100, 95, 102, 108, 97, 103 };
        languageCodes = new String[] { "en", "fr", "es_ES", "es", "pt_BR", "pt_PT", "ja", "ko", "de", "ru", "ar", "zh_CN", "zh_TW", "nl", "it", "sv", "pl", "tr", "hi", "vi", "th", "sk", "no", "lt", "lv", "in", "hu", "el", "fi", "et", "da", "cs", "ca", "ro", "bg", "hr", "iw", "fil", "sr", "uk", "fa", "az", "bn", "kn", "mk", "ml", "ms", "my", "sl", "ta", "te", "af", "am", "be", "eu", "or" };
        CallSettings.locale = null;
        lock = new Object();
        CallSettings.busy = false;
        CallSettings.counter = 0;
    }

    /**
     * Needs both a non-null edition and a nonzero priority. readServiceRun combines it with the
     * stored flag, so an unlicensed edition reads service_run as false whatever is stored.
     */
    public static boolean isLicensed() {
        return CallSettings.edition != null && CallSettings.edition.getPriority() != 0;
    }

    public static boolean isCloudLoginRequired(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("cloud_require_login", false);
    }

    public static boolean isBusy() {
        return CallSettings.busy;
    }

    public static boolean isDropboxLegacyAuth(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("dropbox_legacy_auth", false);
    }

    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The branch depends on the edition. When it is enabled, the result is true only if the
     * outcall flag is unset and the recent-calls count is at most 6: a count of 6 gives true, 7
     * gives false. Otherwise the result is just the timing flag. The key Strings are rebuilt from
     * the byte arrays on every call.
     */
    public static boolean hasLegacyFlags(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean result = false;
        if (CallSettings.edition.isEnabled()) {
            if (!prefs.getBoolean(new String(CallSettings.outcallFlagKey), false) && prefs.getInt(new String(CallSettings.recentCallsKey), 0) <= 6) {
                result = true;
            }
        }
        else if (prefs.getBoolean(new String(CallSettings.timingFlagsKey), false)) {
            result = true;
        }
        return result;
    }

    public static boolean isMigrateToInternalStorage(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("migrate_to_internal_storage", false);
    }

    /**
     * On first call the value is loaded through readServiceRun, which defaults to true but is
     * forced false when unlicensed.
     */
    public static boolean isServiceRun(final Context context) {
        if (CallSettings.cachedServiceRun == null) {
            CallSettings.cachedServiceRun = readServiceRun(context);
        }
        return CallSettings.cachedServiceRun;
    }

    public static boolean isServiceRunLastState(final Context context) {
        if (CallSettings.cachedServiceRunLastState == null) {
            CallSettings.cachedServiceRunLastState = readServiceRunLastState(context);
        }
        return CallSettings.cachedServiceRunLastState;
    }

    /**
     * A fresh install has no stored counter, so it reads as 3 and the prompt is not shown. After
     * setCheckboxCounter(0), three incrementCheckboxCounter calls raise it to 3 and the prompt
     * stops.
     */
    public static boolean shouldAskAgainForAutoSave(final Context context) {
        if (CallSettings.checkboxCounter == -1) {
            CallSettings.checkboxCounter = readCheckboxCounter(context);
        }
        return CallSettings.checkboxCounter < 3;
    }

    public static boolean isUpdateAllRequired(final Context context) {
        if (CallSettings.cachedUpdateAllRequired == null) {
            CallSettings.cachedUpdateAllRequired = readUpdateAllRequired(context);
        }
        return CallSettings.cachedUpdateAllRequired;
    }

    /**
     * Differs from isLicensed only when edition is null: this one then returns true, isLicensed
     * returns false.
     */
    public static boolean isLicensedOrUnchecked() {
        return CallSettings.edition == null || CallSettings.edition.getPriority() != 0;
    }

    public static boolean supportsRuntimePermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isSyncWifiOnly(final Context context) {
        if (CallSettings.cachedSyncWifiOnly == null) {
            CallSettings.cachedSyncWifiOnly = readSyncWifiOnly(context);
        }
        return CallSettings.cachedSyncWifiOnly;
    }

    private static void onDialogDismissed(final DialogInterface dialog) {
    }

    public static void setPackageName(final String packageName) {
        CallSettings.packageName = packageName;
    }

    /**
     * commit() writes synchronously on the calling thread. The cache is set afterwards and does
     * not depend on commit's boolean result; the other caching setters follow the same pattern.
     */
    public static void setAutoSaveToCloud(final Context context, final boolean enabled) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("auto_save_to_cloud_pro", enabled);
        editor.commit();
        CallSettings.cachedAutoSaveToCloud = enabled;
    }

    public static void setBlockRecordingFlag(final Context context, final boolean value) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("block_recording_flag", value);
        editor.commit();
        CallSettings.cachedBlockRecordingFlag = value;
    }

    public static void setBoostVolume(final Context context, final boolean enabled) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("boostvolume", enabled);
        editor.commit();
        CallSettings.boostVolume = enabled;
    }

    public static void setCheckboxCounter(final Context context, final int value) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("checkbox_counter_auto_save_to_cloud", value);
        editor.commit();
        CallSettings.checkboxCounter = value;
    }

    /**
     * Not cached; isCloudLoginRequired reads the preference fresh on every call.
     */
    public static void setCloudRequireLogin(final Context context, final boolean enabled) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("cloud_require_login", enabled);
        editor.commit();
    }

    public static void setBusy(final boolean value) {
        CallSettings.busy = value;
    }

    public static void setDropboxLegacyAuth(final Context context, final boolean enabled) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("dropbox_legacy_auth", enabled);
        editor.commit();
    }

    /**
     * A null date is stored as -1. readLastSyncTime maps any stored value at or below 0 back to
     * null, so the round trip keeps "never synced".
     */
    public static void setLastSyncTime(final Context context, final Date date) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        final long time = (date == null) ? -1L : date.getTime();
        editor.putLong("last_sync_time", time);
        editor.commit();
        CallSettings.lastSyncTime = date;
    }

    public static void setMigrateToInternalStorage(final Context context, final boolean enabled) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("migrate_to_internal_storage", enabled);
        editor.commit();
    }

    public static void setShowWhatsNew(final Context context, final boolean value) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("show_whats_new", value);
        editor.commit();
    }

    public static void setUpgradedInstall(final Context context, final boolean value) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("upgraded_install", value);
        editor.commit();
    }

    public static void setServiceRun(final Context context, final boolean value) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("service_run", value);
        editor.commit();
        CallSettings.cachedServiceRun = value;
    }

    public static void setServiceRunLastState(final Context context, final boolean value) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("service_run_last_state", value);
        editor.commit();
        CallSettings.cachedServiceRunLastState = value;
    }

    /**
     * Any exception from startActivity, such as no activity able to handle the URI, becomes false
     * instead of propagating.
     */
    public static boolean openUrlInBrowser(final Context context, final String url) {
        boolean success = true;
        final Intent launch_browser = new Intent("android.intent.action.VIEW", Uri.parse(url));
        try {
            context.startActivity(launch_browser);
        }
        catch (Exception ex) {
            success = false;
        }
        return success;
    }

    public static void setUpdateAllRequired(final Context context, final boolean enabled) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("update_all_required", enabled);
        editor.commit();
        CallSettings.cachedUpdateAllRequired = enabled;
    }

    private static Date readLastSyncTime(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final long time = prefs.getLong("last_sync_time", -1L);
        Date date;
        if (time > 0L) {
            date = new Date(time);
        }
        else {
            date = null;
        }
        return date;
    }

    public static void setSyncCloudWifiOnly(final Context context, final boolean enabled) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("sync_cloud_wifi_only", enabled);
        editor.commit();
        CallSettings.cachedSyncWifiOnly = enabled;
    }

    /**
     * A null bottom sheet and bookmark id 0 send the dialog down its bulk-delete path; the id is
     * ignored there.
     */
    public static void confirmDeleteBookmarks(final PlayerController player, final CallDatabase db, final List bookmarks) {
        showDeleteBookmarksDialog(player, null, db, 0, bookmarks);
    }

    /**
     * The bottom sheet picks the mode. With null, the bulk message is shown and OK deletes the
     * whole list. Otherwise OK deletes only bookmark_id and dismisses the sheet. The dialog cannot
     * be cancelled by back or outside taps, and Cancel only closes it.
     */
    public static void showDeleteBookmarksDialog(final PlayerController player, final com.google.android.material.bottomsheet.BottomSheetDialog bottom_sheet, final CallDatabase db, final int bookmark_id, final List bookmarks) {
        final Context context = player.getContext();
        final Resources res = context.getResources();
        String confirmation_string;
        if (bottom_sheet == null) {
            confirmation_string = res.getString(R.string.delete_those_bookmarks);
        }
        else {
            confirmation_string = res.getString(R.string.delete_this_bookmark);
        }
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(confirmation_string).setCancelable(false).setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                // Set in both branches before any database work, so the player's changed flag
                // stays set even if the deletion throws.
                player.setBookmarksChanged(true);
                if (bottom_sheet == null) {
                    deleteBookmarks(player, db, bookmarks);
                }
                else {
                    // Opened outside the try, so closeDb only runs once the open has succeeded.
                    db.openWritable();
                    try {
                        db.deleteBookmark(bookmark_id);
                    }
                    finally {
                        db.closeDb();
                    }
                    bottom_sheet.dismiss();
                }
            }
        }).setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
            }
        });
        final AlertDialog final_alert = alert.create();
        final_alert.show();
    }

    /**
     * Returns -1 when the package is not installed. The lookup failure is swallowed.
     */
    public static long getPackageInstallTime(final Context context, final String pkgName) {
        final PackageManager pm = context.getPackageManager();
        long time = -1L;
        try {
            final PackageInfo pInfo = pm.getPackageInfo(pkgName, 1);
            time = pInfo.firstInstallTime;
        }
        catch (PackageManager.NameNotFoundException ex) {}
        return time;
    }

    public static void showLinkDialog(final Context context, final int message_id, final String link) {
        final Resources res = context.getResources();
        showOpenUrlDialog(context, res.getString(message_id), link);
    }

    /**
     * Detects when the recorder state changes and saves or restores the service-run flag around
     * it. Trace: with the block flag false and service_run true, availability turning true copies
     * true into service_run_last_state and sets the block flag true. When availability later turns
     * false, service_run is restored from last_state and the flag goes back to false. If the state
     * is unchanged, nothing is written. The current availability is returned either way.
     */
    public static boolean syncServiceRunState(final Context context) {
        final boolean availability = resolveRecorderState(context);
        if (availability != getBlockRecordingFlag(context)) {
            if (availability) {
                setServiceRunLastState(context, isServiceRun(context));
            }
            else {
                setServiceRun(context, isServiceRunLastState(context));
            }
            setBlockRecordingFlag(context, availability);
        }
        return availability;
    }

    /**
     * A null url turns OK into a plain close. Otherwise viewLaunched records whether the browser
     * activity actually started.
     */
    public static void showOpenUrlDialog(final Context context, final String message, final String url) {
        final Resources res = context.getResources();
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(message).setCancelable(false).setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                if (url != null) {
                    CallSettings.viewLaunched = openUrlInBrowser(context, url);
                }
            }
        }).setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
            }
        });
        final AlertDialog final_alert = alert.create();
        final_alert.show();
    }

    /**
     * Each bookmark is removed from the database by id and then has its own delete() called. A
     * null list still opens and closes the database. Selection mode is switched off only after the
     * database is closed, and is skipped if a delete throws.
     */
    private static void deleteBookmarks(final PlayerController player, final CallDatabase db, final List bookmarks) {
        db.openWritable();
        try {
            if (bookmarks != null) {
                for (final Bookmark bookmark : (List<Bookmark>) bookmarks) {
                    db.deleteBookmark(bookmark.getId());
                    bookmark.delete();
                }
            }
        }
        finally {
            db.closeDb();
        }
        player.setSelectionMode(false);
    }

    /**
     * Nothing is loaded until OK is tapped. Each tap builds and shows a new reward ad with the
     * given priority and type.
     */
    public static void showActionDialog(final Activity context, final int message_id, final int ad_priority, final int type) {
        final Resources res = context.getResources();
        final String message = res.getString(message_id);
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(message).setCancelable(false).setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                AdFactory.createRewardAd(context, ad_priority, type).showAd();
            }
        }).setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
            }
        });
        final AlertDialog final_alert = alert.create();
        final_alert.show();
    }

    public static String getPackageName(final Context context) {
        if (CallSettings.packageName == "") {
            CallSettings.packageName = context.getPackageName();
        }
        return CallSettings.packageName;
    }

    /**
     * The progress dialog is shown immediately, before the user answers. Completion is reported
     * only from onRewardEarned. The progress dialog is closed only by onAdDismissed, onAdFailed or
     * Cancel, not by onRewardEarned.
     */
    public static void showProgressDialog(final Activity context, final int message_id, final ActionCallback callback) {
        final Resources res = context.getResources();
        final String message = res.getString(message_id);
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        final DialogHelper dialog_helper = new DialogHelper(context);
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage(context.getString(R.string.processing));
        dialog_helper.showDialog(progress);
        // The dismiss hook routes to onDialogDismissed, which has an empty body.
        progress.setOnDismissListener(dialog -> onDialogDismissed(dialog));
        alert.setMessage(message).setCancelable(false).setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                final AdListener3 listener = new AdListener3() {
                    @Override
                    public void onRewardEarned() {
                        callback.onCompleted();
                    }

                    @Override
                    public void onLoadStarted() {
                    }

                    @Override
                    public void onAdDismissed() {
                        progress.dismiss();
                    }

                    @Override
                    public void onAdFailed() {
                        progress.dismiss();
                    }
                };
                // A new AdListener3 and ad loader are built for each OK tap. progress.show() runs
                // after showAd() has been requested.
                AdFactory.createAdLoader(context, listener).showAd();
                progress.show();
            }
        }).setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                progress.dismiss();
            }
        });
        final AlertDialog final_alert = alert.create();
        final_alert.show();
    }

    /**
     * Defaults to true, so auto-save counts as on until the user stores false.
     */
    private static boolean readAutoSaveToCloud(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("auto_save_to_cloud_pro", true);
    }

    /**
     * A null or empty list returns false without touching the database. Under the db lock, a
     * completed recording with hidden false has its cloud state updated; anything else is trashed
     * and sets the return flag. Example: one completed and one unfinished recording with hidden
     * false gives one update, one trash and a return of true. An SQLException is logged and stops
     * the loop, so the result reflects only what was trashed before it. requestCloudRestore still
     * runs after the lock is released, even on failure.
     */
    public static boolean deleteRecordings(final List recordings, final CallDatabase db, final boolean hidden, final boolean remove_physical_file) {
        boolean request_src_remove = false;
        if (recordings == null || recordings.size() < 1) {
            return request_src_remove;
        }
        synchronized (db) {
            try {
                db.openWritable();
                for (final RecordingEntry recording : (List<RecordingEntry>) recordings) {
                    if (recording.isCompleted() && !hidden) {
                        db.updateCloudState(recording, hidden, remove_physical_file);
                    }
                    else {
                        db.trashRecording(recording);
                        request_src_remove = true;
                    }
                }
            }
            catch (SQLException e) {
                Log.e("SettingsKeys", "Failed to delete recordings", e);
            }
            finally {
                db.closeDb();
            }
        }
        db.requestCloudRestore();
        return request_src_remove;
    }

    private static boolean readBlockRecordingFlag(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("block_recording_flag", false);
    }

    public static void setBluetoothMessageFlag(final Context context, final boolean value) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("bluetooth_message_flag", value);
        editor.commit();
    }

    /**
     * The default of 3 matches the threshold in shouldAskAgainForAutoSave, so a missing value
     * means do not ask.
     */
    private static int readCheckboxCounter(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("checkbox_counter_auto_save_to_cloud", 3);
    }

    /**
     * scheduleSyncIfNeeded writes the cloud location, so this wrapper supplies the writable open
     * and the guaranteed close around it.
     */
    public static void updateAndSync(final Context context, final CallDatabase db, final int recording_id) {
        try {
            db.openWritable();
            scheduleSyncIfNeeded(context, db, recording_id);
        }
        finally {
            db.closeDb();
        }
    }

    public static AppStorePromo getEdition() {
        return CallSettings.edition;
    }

    public static void renameRecording(final Context context, final CallDatabase db, final int recording_id, final String subject) {
        updateRecordingMetadata(context, db, recording_id, subject, null);
    }

    public static int getFeatureLimit(final int feature_id) {
        return CallSettings.edition.mapIndex(feature_id);
    }

    /**
     * Subject and comments are trimmed before storing, so subject must be non-null. Null comments
     * select a subject-only update that leaves the stored comments untouched. Sync is scheduled
     * while the database is still open.
     */
    public static void updateRecordingMetadata(final Context context, final CallDatabase db, final int recording_id, final String subject, final String comments) {
        try {
            db.openWritable();
            if (comments != null) {
                db.updateComments(context, recording_id, subject.trim(), comments.trim());
            }
            else {
                db.updateCommentSubject(recording_id, subject.trim());
            }
            scheduleSyncIfNeeded(context, db, recording_id);
        }
        finally {
            db.closeDb();
        }
    }

    public static Date getLastSyncTime(final Context context) {
        if (CallSettings.lastSyncTime == null) {
            CallSettings.lastSyncTime = readLastSyncTime(context);
        }
        return CallSettings.lastSyncTime;
    }

    /**
     * The caller must already have db open for writing. Returns without changes when no cloud
     * service is configured, or when the service is neither logged in nor waiting for relogin.
     * Only locations 1, 2, 4 and 5 qualify. 1 becomes 4, the other three become 5, and then
     * SyncService is started with action 2. Any other location is left as is and no service is
     * started.
     */
    public static void scheduleSyncIfNeeded(final Context context, final CallDatabase db, final int recording_id) {
        final int cloud_state = db.getCloudLocation(recording_id);
        final CloudServiceFactory factory = new CloudServiceFactory(context);
        final CloudService cloud_service = factory.createService();
        if (cloud_service == null) {
            return;
        }
        // Initialize comes before the login checks, so isLoggedIn and needsRelogin see a connected
        // service.
        cloud_service.initialize();
        if (!cloud_service.isLoggedIn() && !cloud_service.needsRelogin()) {
            return;
        }
        if (cloud_state == 1 || cloud_state == 2 || cloud_state == 4 || cloud_state == 5) {
            if (cloud_state == 1) {
                db.updateCloudLocation(recording_id, 4);
            }
            else {
                db.updateCloudLocation(recording_id, 5);
            }
            final Intent sync_service_intent = new Intent(context, SyncService.class);
            sync_service_intent.putExtra("action", 2);
            ServiceUtil.startServiceCompat(context, sync_service_intent);
        }
    }

    /**
     * Builds a fresh AppStorePromo on every call instead of using the cached edition; the context
     * is not used.
     */
    public static Class getRecorderClass(final Context context) {
        final AppStorePromo freshEdition = new AppStorePromo();
        return freshEdition.getMainActivityClass();
    }

    /**
     * The edition's call-recording service. The context is not used.
     */
    public static Class getServiceClass(final Context context) {
        return CallSettings.edition.getServiceClass();
    }

    /**
     * The stored flag defaults to true but is ANDed with isLicensed.
     */
    private static boolean readServiceRun(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return isLicensed() && prefs.getBoolean("service_run", true);
    }

    private static boolean readServiceRunLastState(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("service_run_last_state", false);
    }

    private static boolean readUpdateAllRequired(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("update_all_required", false);
    }

    /**
     * Defaults to true, so sync is Wi-Fi only until set otherwise.
     */
    private static boolean readSyncWifiOnly(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("sync_cloud_wifi_only", true);
    }

    /**
     * Increments the cached counter rather than the stored one. Call shouldAskAgainForAutoSave
     * first so the cache holds the stored count and not the -1 sentinel.
     */
    public static void incrementCheckboxCounter(final Context context) {
        setCheckboxCounter(context, ++CallSettings.checkboxCounter);
    }

    public static boolean isAutoSaveToCloud(final Context context) {
        if (CallSettings.cachedAutoSaveToCloud == null) {
            CallSettings.cachedAutoSaveToCloud = readAutoSaveToCloud(context);
        }
        return CallSettings.cachedAutoSaveToCloud;
    }

    public static boolean isRecorderAvailable(final Context context) {
        final ProInstalledMarker pro_installed_marker = new ProInstalledMarker(context);
        return pro_installed_marker.isMarkerValid();
    }

    /**
     * Needs both the "passive-mode" preference and a valid ProInstalledMarker. The marker is only
     * checked when the preference is on.
     */
    private static boolean isPassiveModeActive(final Context context) {
        boolean result = false;
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings.getBoolean("passive-mode", false)) {
            final ProInstalledMarker pro_installed_marker = new ProInstalledMarker(context);
            result = pro_installed_marker.isMarkerValid();
        }
        return result;
    }

    /**
     * An enabled edition depends on passive mode; any other edition depends only on the installed
     * marker.
     */
    private static boolean resolveRecorderState(final Context context) {
        if (CallSettings.edition.isEnabled()) {
            return isPassiveModeActive(context);
        }
        return isRecorderAvailable(context);
    }

    private static boolean getBlockRecordingFlag(final Context context) {
        if (CallSettings.cachedBlockRecordingFlag == null) {
            CallSettings.cachedBlockRecordingFlag = readBlockRecordingFlag(context);
        }
        return CallSettings.cachedBlockRecordingFlag;
    }
}
