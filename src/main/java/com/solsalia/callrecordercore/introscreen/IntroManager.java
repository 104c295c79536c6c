/*
 * Decides which intro pages appear, and in what order, for a given intro type, and holds the page
 * objects once the pager creates them. The constructor fills introIds with layout keys. getPageIds
 * maps those keys to layout resource ids for the pager adapter, which then calls createPage for
 * each position to construct the page object for that key. Each page type has one field, so
 * getPage and the typed getters return the most recently created instance, or null. The first
 * creation of position 0 triggers the activity's completion callback through the static
 * finishListener.
 */
package com.solsalia.callrecordercore.introscreen;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecordercore.LayoutResolver;
import com.solsalia.callrecordercore.ServiceUtil;

import app.calls.support.OverlayPermissionController;
import app.calls.support.PermissionUtils;
import app.cloud.RecordingBackup;

import java.util.ArrayList;
import java.util.List;

public class IntroManager {
    public enum ButtonType {
        NONE, AGREE,  NEXT, SKIP, DONE, OK, LATER
    }


    /**
     * Raw list of LayoutResolver.LayoutKey values in display order; pager positions index into it.
     */
    protected List introIds;

    protected Context context;
    /**
     * Resource ids built from introIds by getPageIds; the list is empty until that method runs, so
     * getPageCount reports 0 before then.
     */
    private List pageIds = null;
    private AgreementIntroScreen userAgreementIntro = null;
    private PermissionsIntroPage permissionsIntro = null;
    private Android10ConfigurationIntro android10ConfigIntro = null;
    private SpeechToTextOptionalIntroPage transcriptGuideIntro = null;
    private AccessibilityEnableIntroPage transcriptAccessibilityIntro = null;
    private AppearOnTopIntroPage transcriptOverlayIntro = null;
    private SpeechToTextIntroPage transcriptDownloadIntro = null;
    private OptimizationsIntroPage optimizationsIntro = null;
    private RestoreRecordingsIntroPage restoreRecordingIntro = null;
    private OverlayPermissionIntroPage spamAlertIntro = null;
    private CallLogPermissionIntro callLogPermissionIntro = null;
    private ThemeIntroPage themeIntro = null;

    private int introType = 0;
    private String tag = "";
    private boolean forced = false;
    /**
     * Guards the one-time completion callback in createPage.
     */
    private boolean completed = false;

    /**
     * Static, so it holds the activity from the latest IntroManager construction, shared by all
     * instances.
     */
    protected static IntroScreen.IntroCompletionListener finishListener = null;

    public IntroManager(Activity activity, int introType, String tag, boolean forced){
        this.context = activity;
        buildIntroList(introType);
        pageIds = new ArrayList<>();
        // The activity must implement IntroScreen.IntroCompletionListener, or this cast throws
        // ClassCastException.
        finishListener = (IntroScreen.IntroCompletionListener) activity;
        this.introType = introType;
        this.tag = tag;
        this.forced = forced;
    }

    /**
     * Type 0 is the full sequence and types 2 and 3 show only the configuration page. Type 1 shows
     * the call log page only when call features are unavailable, type 4 is the transcript
     * sequence, and any other value leaves the list empty. Example: type 0 on Android 10 with the
     * primary feature off, no backup, battery optimizations ignored and advanced features
     * unavailable gives agreement, permissions, configuration, theme.
     */
    private void buildIntroList(int introType) {

        introIds = new ArrayList<LayoutResolver.LayoutKey>();
        switch (introType) {
            case 0:
                // Add pages according to app requirements:
                introIds.add(LayoutResolver.LayoutKey.USER_AGREEMENT_INTRO);

                if (PermissionUtils.isMarshmallowOrLater()){
                    introIds.add(LayoutResolver.LayoutKey.PERMISSIONS_INTRO);
                }

                // With the primary feature on, the transcript pages take priority when voice calls
                // are usable and the feature flag is set. The configuration page is added only
                // otherwise, on Android 10 or later, while accessibility is off.
                if (PermissionUtils.isPrimaryFeatureEnabled()){

                    if (ServiceUtil.canUseVoiceCall() && ServiceUtil.isDisabledFeature()) {
                        // The guide page and the accessibility page are added together, only while
                        // the accessibility service is off.
                        if (!PermissionUtils.isAccessibilityServiceEnabled(context)) {
                            introIds.add(LayoutResolver.LayoutKey.TRANSCRIPT_GUIDE_INTRO);
                            introIds.add(LayoutResolver.LayoutKey.TRANSCRIPT_ACCESSIBILITY_UI_INTRO);
                        }

                        if ( OverlayPermissionController.needsOverlayPermission(context)) {
                            introIds.add(LayoutResolver.LayoutKey.TRANSCRIPT_OVERLAY_UI_INTRO);
                        }

                        introIds.add(LayoutResolver.LayoutKey.TRANSCRIPT_DOWNLOAD_INTRO);

                    }else if (ServiceUtil.isSdkAtLeast(Build.VERSION_CODES.Q) && !PermissionUtils.isAccessibilityServiceEnabled(context)){
                        introIds.add(LayoutResolver.LayoutKey.ANDROID_10_CONFIGURATION_INTRO);
                    }

                }else if (ServiceUtil.isSdkAtLeast(Build.VERSION_CODES.Q)){
                    introIds.add(LayoutResolver.LayoutKey.ANDROID_10_CONFIGURATION_INTRO);

                }

                // The optimizations page appears when battery optimizations are not ignored, or
                // whenever advanced features are usable.
                if (ServiceUtil.isMarshmallowOrLater() && (!ServiceUtil.isIgnoringBatteryOptimizations2(context) || ServiceUtil.canUseAdvancedFeatures(context))){
                    introIds.add(LayoutResolver.LayoutKey.OPTIMIZATIONS_INTRO);
                }


                if(RecordingBackup.backupExists()){
                    introIds.add(LayoutResolver.LayoutKey.RESTORE_RECORDING_LIST_INTRO);
                }

                // The theme page is always last in the full sequence.
                introIds.add(LayoutResolver.LayoutKey.THEME_INTRO);

                break;
            case 2:
            case 3:
                introIds.add(LayoutResolver.LayoutKey.ANDROID_10_CONFIGURATION_INTRO);
                break;
            case 1:

                if (!PermissionUtils.canUseCallFeatures()) {
                    introIds.add(LayoutResolver.LayoutKey.CALL_LOG_PERMISSION_INTRO);
                }
                break;
            case 4:
                introIds.add(LayoutResolver.LayoutKey.TRANSCRIPT_GUIDE_INTRO);

                if (!PermissionUtils.isAccessibilityServiceEnabled(context)) {
                    introIds.add(LayoutResolver.LayoutKey.TRANSCRIPT_ACCESSIBILITY_UI_INTRO);
                }

                if ( OverlayPermissionController.needsOverlayPermission(context)) {
                    introIds.add(LayoutResolver.LayoutKey.TRANSCRIPT_OVERLAY_UI_INTRO);
                }

                // In type 4 the download page depends on the stored
                // accessibility_transcript_enabled preference, not on the service state.
                if (ServiceUtil.getBooleanPref(context, "accessibility_transcript_enabled", false)) {
                    introIds.add(LayoutResolver.LayoutKey.TRANSCRIPT_DOWNLOAD_INTRO);
                }

                break;
        }

    }

    /**
     * Rebuilds pageIds from scratch on each call, resolving every key through a new
     * LayoutResolver. The returned list is the same object the manager keeps, so getPageCount
     * matches its size.
     */
    public List getPageIds() {

        LayoutResolver resolver = new LayoutResolver(context);
        pageIds = new ArrayList<>();
        for (LayoutResolver.LayoutKey key : (List<LayoutResolver.LayoutKey>)introIds) {
            pageIds.add( resolver.getLayoutResId(key) );
        }
        return pageIds;
    }

    /**
     * Called for each position as the pager instantiates it. The arguments after view are passed
     * as position, pageCount and introType, plus tag and forced for the pages that take them.
     * Creating the same type again replaces the stored page for that key.
     */
    public void createPage( final AppCompatActivity activity, View view, int position ) {

        LayoutResolver.LayoutKey pageType = getIntroType(position);
        isLastPage(position);
        // The count comes from introIds, not pageIds, so it is valid even before getPageIds runs.
        int pageCount = introIds.size();

        switch( pageType) {
            case USER_AGREEMENT_INTRO:
                userAgreementIntro = new AgreementIntroScreen(activity, view, position, pageCount, introType);
                break;
            case PERMISSIONS_INTRO:
                permissionsIntro = new PermissionsIntroPage(activity, view, position, pageCount, introType);
                break;
            case ANDROID_10_CONFIGURATION_INTRO:
                android10ConfigIntro = new Android10ConfigurationIntro(activity, view, position, pageCount, introType, tag, forced);
                break;
            case TRANSCRIPT_GUIDE_INTRO:
                transcriptGuideIntro = new SpeechToTextOptionalIntroPage(activity, view, position, pageCount, introType, tag);
                break;
            case TRANSCRIPT_ACCESSIBILITY_UI_INTRO:
                transcriptAccessibilityIntro = new AccessibilityEnableIntroPage(activity, view, position, pageCount, introType, tag);
                break;
            case TRANSCRIPT_OVERLAY_UI_INTRO:
                transcriptOverlayIntro = new AppearOnTopIntroPage(activity, view, position, pageCount, introType, tag);
                break;
            case TRANSCRIPT_DOWNLOAD_INTRO:
                transcriptDownloadIntro = new SpeechToTextIntroPage(activity, view, position, pageCount, introType, tag);
                break;
            case OPTIMIZATIONS_INTRO:
                optimizationsIntro = new OptimizationsIntroPage(activity, view, position, pageCount, introType, tag);
                break;
            case RESTORE_RECORDING_LIST_INTRO:
                restoreRecordingIntro = new RestoreRecordingsIntroPage(activity, view, position, pageCount, introType);
                // The restore button is disabled right after creation when the
                // restore_button_disable preference is set.
                if(ServiceUtil.getBooleanPref(context, "restore_button_disable", false)){
                    restoreRecordingIntro.disableRestoreButton();
                }
                break;

            case CALL_LOG_PERMISSION_INTRO:
                callLogPermissionIntro = new CallLogPermissionIntro(activity, view, position, pageCount, introType);
                break;
            case SPAM_ALERT_INTRO:
                spamAlertIntro = new OverlayPermissionIntroPage(activity, view, position, pageCount, introType);
                break;
            case THEME_INTRO:
                themeIntro = new ThemeIntroPage(activity, view, position, pageCount, introType);
                break;
        }

        // Completion (which wires the activity's buttons) fires once per manager, on creating
        // position 0, also when a recreated activity rebuilds its pages after the agreement.
        if (position == 0 && !completed) {
            completed = true;
            finishListener.onIntroComplete();
        }
    }

    /**
     * Maps the position to its key and returns that key's stored page, which is null until
     * createPage has run for that key. An out-of-range position throws from List.get inside
     * getIntroType.
     */
    public IntroScreen getPage(int position){
        LayoutResolver.LayoutKey pageType = getIntroType(position);
        switch( pageType) {
            case USER_AGREEMENT_INTRO:
                return userAgreementIntro;
            case PERMISSIONS_INTRO:
                return  permissionsIntro;
            case ANDROID_10_CONFIGURATION_INTRO:
                return  android10ConfigIntro;
            case TRANSCRIPT_GUIDE_INTRO:
                return transcriptGuideIntro;
            case TRANSCRIPT_ACCESSIBILITY_UI_INTRO:
                return transcriptAccessibilityIntro;
            case TRANSCRIPT_OVERLAY_UI_INTRO:
                return transcriptOverlayIntro;
            case TRANSCRIPT_DOWNLOAD_INTRO:
                return transcriptDownloadIntro;
            case OPTIMIZATIONS_INTRO:
                return optimizationsIntro;
            case RESTORE_RECORDING_LIST_INTRO:
                return restoreRecordingIntro;
            case SPAM_ALERT_INTRO:
                return spamAlertIntro;
            case CALL_LOG_PERMISSION_INTRO:
                return callLogPermissionIntro;
            case THEME_INTRO:
                return themeIntro;

            default:
                return null;
        }

   }

    /**
     * Retrieve the Android 10 configuration intro
     * @return the Android 10 intro, or null if it has not been created
     */
    public Android10ConfigurationIntro getAndroid10ConfigIntro()
    {
        return android10ConfigIntro;
    }

   /**
    * Returns -1 when the key is not in the current sequence, for example the configuration page in
    * type 0 below Android 10.
    */
   public int indexOfIntro(  LayoutResolver.LayoutKey introKey ){
        return introIds.indexOf(introKey);
   }

    public int getPageCount() {
        return pageIds != null? pageIds.size() : 0;
    }

    /**
     * Unchecked cast; buildIntroList adds only LayoutKey values to the list.
     */
    protected  LayoutResolver.LayoutKey getIntroType(int position) {
        return (LayoutResolver.LayoutKey)introIds.get(position);
    }

    public OptimizationsIntroPage getOptimizationsIntro() {
        return optimizationsIntro;
    }

    public PermissionsIntroPage getPermissionsIntro()
    {
        return permissionsIntro;
    }

    public RestoreRecordingsIntroPage getRestoreRecordingIntro() {
        return restoreRecordingIntro;
    }

    public AccessibilityEnableIntroPage getTranscriptAccessibilityIntro() {
        return transcriptAccessibilityIntro;
    }

    public SpeechToTextIntroPage getTranscriptDownloadIntro() {
        return transcriptDownloadIntro;
    }

    public AppearOnTopIntroPage getTranscriptOverlayIntro() {
        return transcriptOverlayIntro;
    }

    /**
     * True only for the final index, size minus one; with three pages only position 2 qualifies.
     */
    protected boolean isLastPage( int position ) {
        return position == introIds.size()-1;
    }



}
