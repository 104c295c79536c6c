/*
 * Static checks and requests for the runtime permissions the call recorder needs, with an optional
 * rationale dialog in front of each system request. Every check returns true below API 23.
 * Otherwise it combines ContextCompat.checkSelfPermission results, and which permissions count
 * depends on API level, the edition's mode flags and the stored recording_mode preference. Each
 * request flow first tests whether access is missing, then builds rationale text from the
 * permissions that are still denied. If any text results, a PermissionRationaleDialog is shown
 * with a request code, and its OK button maps that code back to the matching request method;
 * otherwise the system request is issued at once. The static dialogShown flag links the builtin
 * and initial flows across calls.
 */
package app.calls.support;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.AccessService;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.CallSettings;
import app.device.rules.DeviceInfo;
import app.device.rules.FeatureChecks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class PermissionUtils {

    /**
     * Set to true when requestBuiltinPermissions or ensureInitialPermissions shows a dialog, and
     * never reset in this class. After that, any later call from those two methods that goes
     * straight to the system request returns false for the rest of the process.
     */
    private static boolean dialogShown = false;

    /**
     * Chooses the storage permissions by API level: none below 23, READ_MEDIA_AUDIO alone from API
     * 33, and both legacy external-storage permissions in between. A check result of 0 is
     * PERMISSION_GRANTED.
     */
    public static boolean hasAudioStorageAccess(Context context) {
        if (DeviceInfo.getSdkInt() < 23) {
            return true;
        }
        if (isMediaPermissionApi()) {
            return ContextCompat.checkSelfPermission(context, "android.permission.READ_MEDIA_AUDIO") == 0;
        }

        return ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") == 0 &&
                ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
    }

    /**
     * From API 33 (TIRAMISU), every method here uses READ_MEDIA_AUDIO and POST_NOTIFICATIONS in
     * place of the legacy storage pair.
     */
    public static boolean isMediaPermissionApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Check if the API level has runtime permissions enabled
     */
    public static boolean isMarshmallowOrLater() {
        return (DeviceInfo.getSdkInt() >= 23);
    }

    /**
     * True when the edition enables the secondary feature, or independently when the device runs
     * API 28 or later.
     */
    public static boolean canUseCallFeatures() {
        return isSecondaryFeatureEnabled() || isApi28OrLater();
    }

    /**
     * Checks through ServiceUtil whether API level 28 applies.
     */
    public static boolean isApi28OrLater() {
        return ServiceUtil.isSdkAtLeast(Build.VERSION_CODES.P);
    }

    /**
     * Checks if audio recording access is granted.
     *
     * @param context The app's context.
     * @return True[recording access is granted] / False
     */
    public static boolean hasRecordAudioAccess(Context context) {
        if (DeviceInfo.getSdkInt() < Build.VERSION_CODES.M) {
            return true;
        }

        // recording_mode defaults to 1 when unset. Only standard mode or mode 2 also require
        // READ_PHONE_STATE, so with no stored value and a non-standard edition, RECORD_AUDIO alone
        // decides the result.
        int mode = ServiceUtil.getIntPref(context, "recording_mode", 1);

        if (CallSettings.getEdition().isStandardMode() || mode == 2) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Unlike hasRecordAudioAccess, this always demands RECORD_AUDIO and READ_PHONE_STATE whatever
     * the mode, plus storage access. requestBuiltinPermissions uses it to decide whether to start
     * a request.
     */
    public static boolean hasRecordingPermissions(Context context) {
        if (DeviceInfo.getSdkInt() < Build.VERSION_CODES.M) {
            // Min version is automatically granted
            return true;
        }

        return (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && hasAudioStorageAccess(context));
    }

    /**
     * Check if we have permissions to read the call log
     *
     * @param context The app's context
     * @return true if can read the call log
     */
    public static boolean hasCallScreeningAccess(Context context) {
        if (DeviceInfo.getSdkInt() < Build.VERSION_CODES.M) {
            return true;
        }

        // PROCESS_OUTGOING_CALLS is checked only when the secondary feature is on; otherwise the
        // result starts as true.
        boolean hasCallScreeningAccess = isSecondaryFeatureEnabled()
                ? ContextCompat.checkSelfPermission(context, "android.permission.PROCESS_OUTGOING_CALLS") == PackageManager.PERMISSION_GRANTED : true;

        // From API 28 with the secondary feature on, READ_CALL_LOG must also be granted. With the
        // feature off, this method returns true on any API 23+ device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && isSecondaryFeatureEnabled()) {
            hasCallScreeningAccess = hasCallScreeningAccess &&
                    ContextCompat.checkSelfPermission(context, "android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED;
        }

        return hasCallScreeningAccess;

    }

    public static boolean checkPermissionsForType(Context context, int requestType) {
        // Request type 1 needs storage plus contacts, matching requestCloudPermissions where type
        // 1 takes the account path. Every other value, including 0 or negatives, checks storage
        // only.
        if (requestType != 1) {
            return hasStoragePermissions(context);
        }
        return hasStorageAndContacts(context);
    }

    public static boolean hasContactsPermission(Context context) {
        if (DeviceInfo.getSdkInt() < Build.VERSION_CODES.M) {
            return true;
        }

        return ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == 0;
    }

    /**
     * Checks record audio, storage and call screening access only. Contacts and notifications are
     * left out, unlike hasAllPermissions.
     */
    public static boolean hasAllBasePermissions(Context context) {
        if (DeviceInfo.getSdkInt() < Build.VERSION_CODES.M) {
            return true;
        }

        return hasRecordAudioAccess(context)
                && hasAudioStorageAccess(context)
                && hasCallScreeningAccess(context);
    }

    public static boolean hasStoragePermissions(Context context) {
        return hasAudioStorageAccess(context);
    }

    public static boolean hasStorageAndContacts(Context context) {
        if (DeviceInfo.getSdkInt() < Build.VERSION_CODES.M) {
            return true;
        }
        return hasAudioStorageAccess(context) && hasContactsPermission(context);
    }

    /**
     * Requests storage (chosen by API level), GET_ACCOUNTS and READ_CONTACTS under request code
     * 43. The rationale dialog uses the same code to call back here, and hasStorageAndContacts is
     * the matching check.
     */
    public static void requestStorageAccountPermissions(Activity context) {

        List<String> toRequest = new ArrayList<>();

        if (isMediaPermissionApi()) {
            toRequest.add("android.permission.READ_MEDIA_AUDIO");
            toRequest.add("android.permission.GET_ACCOUNTS");
            toRequest.add("android.permission.READ_CONTACTS");
        } else {
            toRequest.add("android.permission.READ_EXTERNAL_STORAGE");
            toRequest.add("android.permission.WRITE_EXTERNAL_STORAGE");
            toRequest.add("android.permission.GET_ACCOUNTS");
            toRequest.add("android.permission.READ_CONTACTS");
        }
        String[] listToRequest = new String[toRequest.size()];
        toRequest.toArray(listToRequest);

        ActivityCompat.requestPermissions(context, listToRequest, 43);
    }

    public static boolean hasInitialPermissions(Context context) {
        // Contacts are not forced, so they are required only when the edition is in standard mode
        // or recording_mode is 2.
        return hasAllPermissions(context, false);
    }

    public static boolean hasAllPermissions(Context context, boolean forceContactsAccess) {
        if (DeviceInfo.getSdkInt() < Build.VERSION_CODES.M) {
            return true;
        }

        int mode = ServiceUtil.getIntPref(context, "recording_mode", 1);
        // Standard mode always requires contacts. Otherwise contacts count only when
        // recording_mode is 2 or the caller forces them. For example, mode 1 with
        // forceContactsAccess false ignores READ_CONTACTS entirely.
        if (CallSettings.getEdition().isStandardMode()) {
            return hasRecordAudioAccess(context) && hasContactsPermission(context)
                    && hasAudioStorageAccess(context) && hasCallScreeningAccess(context)
                    && hasNotificationPermission(context);
        } else {
            return hasRecordAudioAccess(context) && hasAudioStorageAccess(context)
                    && hasCallScreeningAccess(context) && hasNotificationPermission(context) &&
                    ((mode == 2 || forceContactsAccess) ? hasContactsPermission(context) : true);
        }

    }

    public static boolean hasNotificationPermission(Context context) {

        if (DeviceInfo.getSdkInt() < Build.VERSION_CODES.M) {
            return true;
        }

        // POST_NOTIFICATIONS is checked only from API 33. On API 23 to 32 the short-circuit
        // returns true without any check.
        return !isMediaPermissionApi() || ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == 0;
    }

    /**
     * Sends the fixed list from buildRecordPermissions to the system with code 47. The dialog
     * calls this through getActivity(), which can be null, so a null activity is logged and the
     * request is skipped.
     */
    private static void requestRecordPermissions(Activity context, boolean needContactsPermissionOnCloud) {
        if (context == null) {
            AdLog.log("PermissionUtils", "Can't request permissions activity is null");
            return;
        }
        String[] requiredPermissions = buildRecordPermissions(context, needContactsPermissionOnCloud);

        ActivityCompat.requestPermissions(
                context, requiredPermissions, 47
        );
    }

    /**
     * Uses code 44. The dialog sends both codes 44 and 46 to this method, so the play and backup
     * rationales end up here too.
     */
    public static void requestStoragePermissions(Activity context) {
        List<String> toRequest = new ArrayList<>();
        if (isMediaPermissionApi()) {
            toRequest.add("android.permission.READ_MEDIA_AUDIO");
        } else {
            toRequest.add("android.permission.READ_EXTERNAL_STORAGE");
            toRequest.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        String[] listToRequest = new String[toRequest.size()];
        toRequest.toArray(listToRequest);

        ActivityCompat.requestPermissions(context, listToRequest, 44);
    }

    /**
     * Does nothing below API 33. From 33 on, the list holds only POST_NOTIFICATIONS.
     */
    public static void requestNotificationPermission(Activity context) {

        List<String> toRequest = new ArrayList<>();
        if (isMediaPermissionApi()) {
            toRequest.add("android.permission.POST_NOTIFICATIONS");
            String[] listToRequest = new String[toRequest.size()];
            toRequest.toArray(listToRequest);

            ActivityCompat.requestPermissions(context, listToRequest, 44);
        }

    }

    /**
     * The only helper that forces text: every denied permission in the record list adds a message
     * even when the system does not suggest a rationale. So whenever one of them is denied,
     * requestBuiltinPermissions shows a dialog.
     */
    private static boolean appendRecordRationale(Activity context, boolean needContactsPermissionOnCloud, StringBuilder builder) {
        String[] permissions = buildRecordPermissions(context, needContactsPermissionOnCloud);
        return appendPermissionRationale(context, builder, true, permissions);
    }

    /**
     * Explains only the denied storage permissions that the system flags for rationale. It returns
     * false when none is flagged, which sends the caller straight to the system request.
     */
    private static boolean appendCloudStorageRationale(Activity context, StringBuilder builder) {
        if (isMediaPermissionApi()) {
            return appendRationale(context, builder,
                    "android.permission.READ_MEDIA_AUDIO");
        } else {
            return appendRationale(context, builder,
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE");
        }
    }

    /**
     * Covers storage and GET_ACCOUNTS for the account flow, using the same system-flag filtering
     * as the storage variant.
     */
    private static boolean appendCloudAccountRationale(Activity context, StringBuilder builder) {
        if (isMediaPermissionApi()) {
            return appendRationale(context, builder,
                    "android.permission.READ_MEDIA_AUDIO",
                    "android.permission.GET_ACCOUNTS");
        } else {
            return appendRationale(context, builder,
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.GET_ACCOUNTS");
        }
    }

    /**
     * Builds the permissions needed for the first run, depending on the recording mode.
     *
     * @param context The app's context
     * @return A list of permissions that it makes sense to ask the user for.
     */
    private static String[] buildInitialPermissions(
            Context context,
            boolean needContactPermissionOnCloud
    ) {
        List<String> toRequest = new ArrayList<>();

        // Mode 2 adds the same phone-state and contacts entries as standard mode. The default of 1
        // adds neither unless the edition is in standard mode.
        int mode = ServiceUtil.getIntPref(context, "recording_mode", 1);

        // Default permissions
        toRequest.add(Manifest.permission.RECORD_AUDIO);
        if (CallSettings.getEdition().isStandardMode() || mode == 2) {
            toRequest.add(Manifest.permission.READ_PHONE_STATE);
        }
        // READ_CALL_LOG is added only from API 28 and PROCESS_OUTGOING_CALLS at any level, both
        // only with the secondary feature on. This matches what hasCallScreeningAccess checks.
        if (isSecondaryFeatureEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            toRequest.add("android.permission.READ_CALL_LOG");
        }
        if (isSecondaryFeatureEnabled()) {
            toRequest.add("android.permission.PROCESS_OUTGOING_CALLS");
        }
        // POST_NOTIFICATIONS goes with the API 33 media permission because both exist only from
        // that level, matching hasNotificationPermission.
        if (isMediaPermissionApi()) {
            toRequest.add("android.permission.READ_MEDIA_AUDIO");
            toRequest.add("android.permission.POST_NOTIFICATIONS");
        } else {
            toRequest.add("android.permission.READ_EXTERNAL_STORAGE");
            toRequest.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }

        // check contacts
        if (CallSettings.getEdition().isStandardMode() || mode == 2 || needContactPermissionOnCloud) {
            toRequest.add("android.permission.READ_CONTACTS");
        }

        String[] listToRequest = new String[toRequest.size()];
        toRequest.toArray(listToRequest);

        return listToRequest;
    }

    /**
     * Not forced: only denied permissions that the system flags for rationale add text. So when
     * nothing is flagged yet, the request goes straight to the system.
     */
    private static boolean appendInitialRationale(Activity context, boolean needContactPermissionOnCloud,
                                                  StringBuilder builder) {

        String[] permissions = buildInitialPermissions(context, needContactPermissionOnCloud);
        return appendRationale(context, builder, permissions);
    }

    /**
     * Returns true when permissions are already present, or when a rationale dialog was just shown
     * and the request continues from its OK button. It returns false only when it went straight to
     * the system request after some earlier dialog had been shown in this process.
     */
    public static boolean requestBuiltinPermissions(AppCompatActivity context, boolean needContacts) {
        if (!hasRecordingPermissions(context)) {
            StringBuilder builder = new StringBuilder();

            if (appendRecordRationale(context, needContacts, builder)) {
                dialogShown = true;
                // only show dialog if actually asking for permissions
                PermissionRationaleDialog dialog = PermissionRationaleDialog.newRationaleDialogWithFlag(
                        47, needContacts, builder.toString());
                dialog.show(context.getSupportFragmentManager(), "builtin-permisions");
            } else {
                // Defer the permission checks to the system
                requestRecordPermissions(context, needContacts);
                return !dialogShown;
            }
        }
        return true;
    }

    public static void requestCloudPermissions(AppCompatActivity context, int type) {
        // Dispatches on the same type convention as checkPermissionsForType.
        if (type != 1) {
            requestCloudStoragePermissions(context);
        } else {
            requestCloudAccountPermissions(context);
        }
    }

    /**
     * Follows the same return rules as requestBuiltinPermissions, but checks with
     * hasAllPermissions and uses the mode-dependent initial list with code 45.
     */
    public static boolean ensureInitialPermissions(AppCompatActivity context, boolean forceContactsAccess) {
        if (!hasAllPermissions(context, forceContactsAccess)) {
            StringBuilder builder = new StringBuilder();

            if (appendInitialRationale(context, forceContactsAccess, builder)) {
                dialogShown = true;
                // only show dialog if actually asking for permissions
                PermissionRationaleDialog dialog = PermissionRationaleDialog.newRationaleDialogWithFlag(
                        45, forceContactsAccess, builder.toString());
                dialog.show(context.getSupportFragmentManager(), "initial-permisions");
            } else {
                // Defer the permission checks to the system
                requestInitialPermissions(context, forceContactsAccess);
                return !dialogShown;
            }
        }
        return true;
    }

    /**
     * Does nothing when storage is already granted. Otherwise it shows a dialog with code 44 or
     * asks the system directly, and returns no result to the caller.
     */
    public static void requestCloudStoragePermissions(AppCompatActivity context) {
        if (!hasStoragePermissions(context)) {
            StringBuilder builder = new StringBuilder();

            if (appendCloudStorageRationale(context, builder)) {
                PermissionRationaleDialog dialog = PermissionRationaleDialog.newRationaleDialog(44, builder.toString());
                dialog.show(context.getSupportFragmentManager(), "cloud-permisions");
            } else {
                requestStoragePermissions(context);
            }
        }
    }

    public static boolean ensureStoragePermission(Activity context) {
        if (!hasAudioStorageAccess(context)) {
            // The cast requires an AppCompatActivity and throws ClassCastException for any other
            // Activity. False is returned while access is missing, after the backup rationale has
            // been shown.
            showBackupStorageRationale((AppCompatActivity) context);
            return false;
        }
        return true;
    }

    public static void requestCloudAccountPermissions(AppCompatActivity context) {
        // Starts only when storage or contacts is missing. The dialog uses code 43, so its OK
        // button reaches requestStorageAccountPermissions.
        if (!hasStorageAndContacts(context)) {
            StringBuilder builder = new StringBuilder();

            if (appendCloudAccountRationale(context, builder)) {
                PermissionRationaleDialog dialog = PermissionRationaleDialog.newRationaleDialog(43, builder.toString());
                dialog.show(context.getSupportFragmentManager(), "cloud-permisions");
            } else {
                requestStorageAccountPermissions(context);
            }
        }
    }

    /**
     * Shows the dialog whenever storage is missing, without asking the system whether a rationale
     * is suggested. Code 46 is handled like 44 and leads to the storage request.
     */
    public static void showPlayStorageRationale(AppCompatActivity context) {
        if (!hasAudioStorageAccess(context)) {
            PermissionRationaleDialog dialog = PermissionRationaleDialog.newRationaleDialog(
                    46, context.getString(R.string.rationale_permission_for_play));
            dialog.show(context.getSupportFragmentManager(), "storage-permisions");
        }
    }

    /**
     * Same flow as showPlayStorageRationale with the backup message; both use the same fragment
     * tag.
     */
    public static void showBackupStorageRationale(AppCompatActivity context) {
        if (!hasAudioStorageAccess(context)) {
            PermissionRationaleDialog dialog = PermissionRationaleDialog.newRationaleDialog(
                    46, context.getString(R.string.rationale_permission_for_backup));
            dialog.show(context.getSupportFragmentManager(), "storage-permisions");
        }
    }

    /**
     * Build platform specific accessibility settings call to make it a tad more user friendly
     */
    public static void openAccessibilitySettings(Activity context) {

        // Opens nothing below API 29.
        if (!ServiceUtil.isSdkAtLeast(Build.VERSION_CODES.Q)) {
            return;
        }

        DeviceInfo dm = new DeviceInfo(context);
        FeatureChecks pm = new FeatureChecks(dm);
        Intent intent;

        // FeatureChecks, built from device info, decides whether to target the installed-services
        // screen by explicit component.
        if (pm.supportsInstalledServicesScreen()) {
            // Jump directly to the installed services list if possible
            intent = new Intent();

            intent.setComponent(new ComponentName(
                    "com.android.settings",
                    "com.android.settings.Settings$AccessibilityInstalledServiceActivity"
            ));

            // startActivity throws ActivityNotFoundException when that component is absent. The
            // catch replaces the intent with the generic accessibility action, which the final
            // startActivity then opens.
            try {
                context.startActivity(intent);
                return;
            } catch (ActivityNotFoundException ex) {
                // Can't open it directly, fall back to the general settings
                intent = new Intent(
                        Settings.ACTION_ACCESSIBILITY_SETTINGS
                );
            }
        } else {
            intent = new Intent(
                    Settings.ACTION_ACCESSIBILITY_SETTINGS
            );
        }

        context.startActivity(intent);
    }

    public static boolean isPrimaryFeatureEnabled() {
        return CallSettings.getEdition().isPrimaryFeatureEnabled();
    }

    public static boolean isSecondaryFeatureEnabled() {
        return CallSettings.getEdition().isSecondaryFeatureEnabled();
    }

    /**
     * Check if the app's accessibility service is enabled
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        // Starts at 0, so a missing ACCESSIBILITY_ENABLED setting counts as accessibility off and
        // skips the service lookup.
        int accessibilityEnabled = 0;

        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED
            );

            Log.d("PermissionUtils", "ACCESSIBILITY: " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) {
            Log.d(
                    "PermissionUtils",
                    "Error finding setting, default accessibility to not found: "
                            + e.getMessage()
            );
        }

        if (accessibilityEnabled > 0) {
            String settingValue =
                    Settings.Secure.getString(
                            context.getContentResolver(),
                            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
                    );
            Log.d("PermissionUtils", "Setting: " + settingValue);

            // See if the service is enabled
            String service = String.format(
                    "%s/%s",
                    CallSettings.getPackageName(context),
                    AccessService.class.getCanonicalName()
            );
            Log.d("PermissionUtils", "Service name: " + service);

            // Settings.Secure.getString returns null when the setting is absent, which is treated
            // as not enabled.
            if (settingValue != null && settingValue.contains(service)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Return the permissions requested for recording, independent of the recording mode.
     *
     * @param context The app's context
     * @return A list of the needed permissions
     */
    private static String[] buildRecordPermissions(Context context, boolean needContactPermissionOnCloud) {
        // The list does not depend on the edition. For example, on API 33 it is RECORD_AUDIO,
        // READ_PHONE_STATE, READ_MEDIA_AUDIO, POST_NOTIFICATIONS, READ_CONTACTS; below 33 the
        // legacy storage pair replaces the middle two media and notification entries.
        List<String> toRequest = new ArrayList<>();

        ServiceUtil.getIntPref(context, "recording_mode", 1);

        // Default permissions
        toRequest.add(Manifest.permission.RECORD_AUDIO);
        toRequest.add(Manifest.permission.READ_PHONE_STATE);
        if (isMediaPermissionApi()) {
            toRequest.add("android.permission.READ_MEDIA_AUDIO");
            toRequest.add("android.permission.POST_NOTIFICATIONS");
        } else {
            toRequest.add("android.permission.READ_EXTERNAL_STORAGE");
            toRequest.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        toRequest.add(Manifest.permission.READ_CONTACTS);

        String[] listToRequest = new String[toRequest.size()];
        toRequest.toArray(listToRequest);

        return listToRequest;
    }

    /**
     * Non-forced variant, used by the initial and cloud flows.
     */
    private static boolean appendRationale(Activity context, StringBuilder builder,
                                           String... permissions) {
        return appendPermissionRationale(context, builder, false, permissions);
    }

    /**
     * Walks the permissions in order and appends a message plus a blank line for each denied one
     * that is forced or flagged by the system. It returns whether any message was added. The three
     * flags merge related permissions into one paragraph: for example, denied
     * READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE yield a single storage message.
     */
    private static boolean appendPermissionRationale(Activity context, StringBuilder builder,
                                                     boolean forceAppend, String... permissions) {
        boolean rationaleFound = false;

        // Below API 23 nothing is appended and false is returned, so every caller skips the dialog
        // and goes to the system request.
        if (DeviceInfo.getSdkInt() < Build.VERSION_CODES.M) {
            return rationaleFound;
        }

        boolean readPhoneNeeded = false;
        boolean getCallsNeeded = false;
        boolean needsStorage = false;
        List<String> tmpList = Arrays.asList(permissions);

        for (String permission : tmpList) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                // Unless forced, only explain permissions the system suggests a rationale for
                if (forceAppend || ActivityCompat.shouldShowRequestPermissionRationale(context, permission)) {
                    switch (permission) {
                        case Manifest.permission.RECORD_AUDIO:
                            // Standard mode and other editions use different message resources for
                            // audio, phone and contacts.
                            builder.append(context.getString(CallSettings.getEdition().isStandardMode() ? R.string.rationale_permission_record_audio : R.string.rationale_permission_record_audio_next) + "\n" + "\n");
                            break;
                        case Manifest.permission.READ_PHONE_STATE:
                            if (!readPhoneNeeded) {
                                builder.append((CallSettings.getEdition().isStandardMode() ? context.getString(R.string.rationale_permission_phone) : context.getString(R.string.rationale_permission_phone_next)) + "\n" + "\n");
                                readPhoneNeeded = true;
                            }
                            break;
                        case "android.permission.READ_CONTACTS":
                            builder.append(context.getString(CallSettings.getEdition().isStandardMode() ? R.string.rationale_permission_contacts : R.string.rationale_permission_contacts_next) + "\n" + "\n");
                            break;
                        case "android.permission.PROCESS_OUTGOING_CALLS":
                        case "android.permission.READ_CALL_LOG":
                            // Before Android P the phone rationale covers call access
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                if (!readPhoneNeeded) {
                                    builder.append(context.getString(R.string.rationale_permission_phone) + "\n" + "\n");
                                    readPhoneNeeded = true;
                                }
                            } else if (!getCallsNeeded) {
                                builder.append(context.getString(R.string.rationale_permission_call_log) + "\n" + "\n");
                                getCallsNeeded = true;
                            }
                            break;
                        case "android.permission.READ_EXTERNAL_STORAGE":
                        case "android.permission.WRITE_EXTERNAL_STORAGE":
                        case "android.permission.READ_MEDIA_AUDIO":
                            if (!needsStorage) {
                                builder.append(context.getString(R.string.rationale_permission_storage) + "\n" + "\n");
                                needsStorage = true;
                            }
                            break;
                        case "android.permission.GET_ACCOUNTS":
                            builder.append(context.getString(R.string.rationale_permission_get_accounts) + "\n" + "\n");
                            break;
                        case "android.permission.POST_NOTIFICATIONS":
                            builder.append(context.getString(R.string.rationale_permission_notifications) + "\n" + "\n");
                            break;
                        // continue skips the rationaleFound assignment, so an unrecognised
                        // permission on its own never triggers a dialog.
                        default:
                            // Unknown permissions add no rationale
                            continue;
                    }
                    rationaleFound = true;
                }
            }
        }

        return rationaleFound;
    }

    /**
     * Request the permissions required to perform the default set of tasks.
     *
     * @param context                      The app's context
     * @param needContactPermissionOnCloud Whether contacts are requested regardless of the recording mode
     */
    private static void requestInitialPermissions(Activity context, boolean needContactPermissionOnCloud) {
        // getActivity() in the dialog callback can be null, so the request is logged and dropped
        // in that case.
        if (context == null) {
            AdLog.log("PermissionUtils", "Can't request permissions activity is null");
            return;
        }

        String[] requiredPermissions = buildInitialPermissions(context, needContactPermissionOnCloud);

        ActivityCompat.requestPermissions(
                context, requiredPermissions, 45
        );
    }

    /**
     * Simple class to display the permission rationale message
     */
    public static class PermissionRationaleDialog extends DialogFragment {
        /**
         * Read from the arguments in onCreateDialog; it selects which request method the OK button
         * calls.
         */
        private int requestType;
        private String message;
        /**
         * Set directly on the instance by newRationaleDialogWithFlag and passed on as the contacts
         * flag for codes 45 and 47.
         */
        private boolean retryFlag = false;

        /**
         * Puts the code and message in the arguments Bundle under "type" and "msg" and makes the
         * dialog non-cancelable. OK is its only button, so dismissing it always goes through the
         * request mapped to the code.
         */
        public static PermissionRationaleDialog newRationaleDialog(
                int requestType, String message
        ) {
            Bundle args = new Bundle();
            args.putInt("type", requestType);
            args.putString("msg", message);
            PermissionRationaleDialog dialog = new PermissionRationaleDialog();
            dialog.setCancelable(false);
            dialog.setArguments(args);
            return dialog;
        }


        /**
         * Same as newRationaleDialog, plus the contacts flag used by codes 45 and 47.
         */
        public static PermissionRationaleDialog newRationaleDialogWithFlag(
                int requestType, boolean needContacts, String message
        ) {
            Bundle args = new Bundle();
            args.putInt("type", requestType);
            args.putString("msg", message);
            PermissionRationaleDialog dialog = new PermissionRationaleDialog();
            dialog.setCancelable(false);
            dialog.setArguments(args);
            dialog.retryFlag = needContacts;
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            requestType = getArguments().getInt("type");
            message = getArguments().getString("msg");

            AlertDialog rationale = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.permission_request_rationale)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each code matches where the dialog was created: 45 initial, 47
                            // record, 44 and 46 storage, 43 storage with accounts. Any other code
                            // does nothing.
                            switch (requestType) {
                                case 45:
                                    PermissionUtils.requestInitialPermissions(
                                            getActivity(), retryFlag);
                                    break;
                                case 47:
                                    PermissionUtils.requestRecordPermissions(getActivity(), retryFlag);
                                    break;
                                case 46:
                                    // fallthrough
                                case 44:
                                    PermissionUtils.requestStoragePermissions(getActivity());
                                    break;
                                case 43:
                                    PermissionUtils.requestStorageAccountPermissions(getActivity());
                                    break;

                            }
                        }
                    }).create();
            return rationale;
        }
    }
}
