/*
 * Picks a layout resource for the current screen by sorting the display height, in dp, into three
 * classes. The constructor reads the display metrics from the given Context and converts the pixel
 * height to dp once. It then derives the class, so getLayoutResId and the is...Screen checks all
 * use that one snapshot, and a later change of display is not seen by an existing instance.
 * getLayoutResId maps a LayoutKey to a layout through one switch per class.
 */
package com.solsalia.callrecordercore;

import android.content.Context;
import android.util.DisplayMetrics;

import com.solsalia.callrecorder.R;

/**
 * Resolves layout resource IDs based on screen class:
 * SMALL (<580dp height), MEDIUM (580-679dp), LARGE (680+dp).
 * Returns -1 when no layout matches.
 */
public class LayoutResolver {

    /**
     * The bucket is chosen once per instance by computeScreenSize and selects which switch
     * getLayoutResId runs.
     */
    public enum ScreenSize { SMALL, MEDIUM, LARGE }

    /**
     * Several keys share one layout: ANDROID_10_CONFIGURATION_MSG and the three TRANSCRIPT_* keys
     * other than the guide all resolve to the ANDROID_10_CONFIGURATION_INTRO layout of the same
     * bucket.
     */
    public enum LayoutKey {
        USER_AGREEMENT_INTRO,
        PERMISSIONS_INTRO,
        ANDROID_10_CONFIGURATION_INTRO,
        OPTIMIZATIONS_INTRO,
        ANDROID_10_CONFIGURATION_MSG,
        RESTORE_RECORDING_LIST_INTRO,
        SPAM_ALERT_INTRO,
        CALL_LOG_PERMISSION_INTRO,
        THEME_INTRO,
        CONTACT_SET,
        CALL_INFO,
        DIALOG_BUILT_IN_RECORDER,
        TRANSCRIPT_GUIDE_INTRO,
        TRANSCRIPT_ACCESSIBILITY_UI_INTRO,
        TRANSCRIPT_OVERLAY_UI_INTRO,
        TRANSCRIPT_DOWNLOAD_INTRO
    }

    /**
     * Kept from the constructor; the shown methods read only the values derived from it there.
     */
    Context context;
    private ScreenSize screenSize = null;
    private DisplayMetrics displayMetrics = null;
    /**
     * Display height in dp, truncated toward zero by the int cast; the bucket and all three
     * is...Screen checks compare this one value.
     */
    private int screenHeightDp;

    public LayoutResolver(Context context) {
        this.context = context;
        displayMetrics = context.getResources().getDisplayMetrics();
        // Dividing pixels by density gives dp: 1920 px at density 3.0 is 640 dp, and 1739 px at
        // 2.625 is 662.47, cut to 662; both land in MEDIUM. heightPixels follows the current
        // orientation, so the same device can fall in another bucket when built in landscape.
        screenHeightDp = (int) (displayMetrics.heightPixels / displayMetrics.density);
        // Must run after screenHeightDp is set, because computeScreenSize reads it.
        screenSize = computeScreenSize();
    }

    /**
     * Tests from the lowest threshold up, so each height lands in exactly one bucket: 579 is
     * SMALL, 580 and 679 are MEDIUM, and 680 is LARGE.
     */
    private ScreenSize computeScreenSize() {
        if (screenHeightDp < 580)
            return ScreenSize.SMALL;
        if (screenHeightDp < 680)
            return ScreenSize.MEDIUM;
        return ScreenSize.LARGE;
    }

    /**
     * Uses the same 580 boundary as computeScreenSize, so it agrees with screenSize being SMALL.
     */
    public boolean isSmallScreen() {
        return screenHeightDp < 580;
    }

    public boolean isNormalScreen() {
        // True exactly for heights 580 through 679, the MEDIUM bucket; because the height is an
        // int, no value falls between the two bounds.
        return !isSmallScreen() & !isLargeScreen();
    }

    public boolean isLargeScreen() {
        return screenHeightDp >= 680;
    }

    /**
     * Every LayoutKey has a returning case in each of the three branches, so the final -1 is
     * reached only if screenSize holds none of the three buckets. Some keys have no per-class
     * variant: CALL_INFO returns activity_add_call_info_pop everywhere, and
     * DIALOG_BUILT_IN_RECORDER differs only for LARGE.
     */
    public int getLayoutResId(LayoutKey key) {
        if (screenSize == ScreenSize.SMALL) {
            switch (key) {
                case ANDROID_10_CONFIGURATION_INTRO: return R.layout.android_10_configuration_intro;
                case OPTIMIZATIONS_INTRO: return R.layout.optimizations_intro;
                case RESTORE_RECORDING_LIST_INTRO: return R.layout.restore_recording_list_intro;
                case SPAM_ALERT_INTRO: return R.layout.spam_alert_intro;
                case CALL_LOG_PERMISSION_INTRO: return R.layout.call_log_permission_msg;
                case THEME_INTRO: return R.layout.theme_intro;
                case CONTACT_SET: return R.layout.activity_contact_set;
                case CALL_INFO: return R.layout.activity_add_call_info_pop;
                case DIALOG_BUILT_IN_RECORDER: return R.layout.dialog_built_in_recorder;
                case PERMISSIONS_INTRO: return R.layout.permissions_intro;
                case ANDROID_10_CONFIGURATION_MSG: return R.layout.android_10_configuration_intro;
                case USER_AGREEMENT_INTRO: return R.layout.user_agreement_intro;
                case TRANSCRIPT_GUIDE_INTRO: return R.layout.transcript_guide_intro;
                case TRANSCRIPT_ACCESSIBILITY_UI_INTRO: return R.layout.android_10_configuration_intro;
                case TRANSCRIPT_OVERLAY_UI_INTRO: return R.layout.android_10_configuration_intro;
                case TRANSCRIPT_DOWNLOAD_INTRO: return R.layout.android_10_configuration_intro;
            }
        } else if (screenSize == ScreenSize.MEDIUM) {
            switch (key) {
                case ANDROID_10_CONFIGURATION_INTRO: return R.layout.android_10_configuration_intro_medium;
                case OPTIMIZATIONS_INTRO: return R.layout.optimizations_intro_medium;
                case RESTORE_RECORDING_LIST_INTRO: return R.layout.restore_recording_list_intro_medium;
                case SPAM_ALERT_INTRO: return R.layout.spam_alert_intro_medium;
                case CALL_LOG_PERMISSION_INTRO: return R.layout.call_log_permission_msg_medium;
                case THEME_INTRO: return R.layout.theme_intro_medium;
                case CONTACT_SET: return R.layout.activity_contact_set_large_med;
                case CALL_INFO: return R.layout.activity_add_call_info_pop;
                case DIALOG_BUILT_IN_RECORDER: return R.layout.dialog_built_in_recorder;
                case PERMISSIONS_INTRO: return R.layout.permissions_intro_medium;
                case ANDROID_10_CONFIGURATION_MSG: return R.layout.android_10_configuration_intro_medium;
                case USER_AGREEMENT_INTRO: return R.layout.user_agreement_intro_medium;
                case TRANSCRIPT_GUIDE_INTRO: return R.layout.transcript_guide_intro_medium;
                case TRANSCRIPT_ACCESSIBILITY_UI_INTRO: return R.layout.android_10_configuration_intro_medium;
                case TRANSCRIPT_OVERLAY_UI_INTRO: return R.layout.android_10_configuration_intro_medium;
                case TRANSCRIPT_DOWNLOAD_INTRO: return R.layout.android_10_configuration_intro_medium;
            }
        } else if (screenSize == ScreenSize.LARGE) {
            switch (key) {
                case ANDROID_10_CONFIGURATION_INTRO: return R.layout.android_10_configuration_intro_large;
                case OPTIMIZATIONS_INTRO: return R.layout.optimizations_intro_large;
                case RESTORE_RECORDING_LIST_INTRO: return R.layout.restore_recording_list_intro_large;
                case SPAM_ALERT_INTRO: return R.layout.spam_alert_intro_large;
                case CALL_LOG_PERMISSION_INTRO: return R.layout.call_log_permission_msg_large;
                case THEME_INTRO: return R.layout.theme_intro_large;
                case CONTACT_SET: return R.layout.activity_contact_set_large_med;
                case CALL_INFO: return R.layout.activity_add_call_info_pop;
                case DIALOG_BUILT_IN_RECORDER: return R.layout.dialog_built_in_recorder_large;
                case PERMISSIONS_INTRO: return R.layout.permissions_intro_large;
                case ANDROID_10_CONFIGURATION_MSG: return R.layout.android_10_configuration_intro_large;
                case USER_AGREEMENT_INTRO: return R.layout.user_agreement_intro_large;
                case TRANSCRIPT_GUIDE_INTRO: return R.layout.transcript_guide_intro_large;
                case TRANSCRIPT_ACCESSIBILITY_UI_INTRO: return R.layout.android_10_configuration_intro_large;
                case TRANSCRIPT_OVERLAY_UI_INTRO: return R.layout.android_10_configuration_intro_large;
                case TRANSCRIPT_DOWNLOAD_INTRO: return R.layout.android_10_configuration_intro_large;
            }
        }
        return -1;
    }
}
