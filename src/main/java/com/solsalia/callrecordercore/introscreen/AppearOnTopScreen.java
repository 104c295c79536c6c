/*
 * Intro pager page that asks for the draw-over-other-apps (overlay) permission, reusing the
 * accessibility page's layout and header texts. Its button notifies the download listener and
 * opens the overlay settings. refreshState, updateButtonState and canProceed each take their
 * result from OverlayControlsPreference.isOverlayPermissionMissing. When overlay permission is
 * granted in mode 0 and accessibility is already on, updateButtonState turns on the accessibility
 * recording and transcript preferences. The accessibility page has the matching check, so either
 * page that finds both permissions granted sets the preferences.
 */
package com.solsalia.callrecordercore.introscreen;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.RecorderUtils;

import java.util.Locale;

import app.prefs.OverlayControlsPreference;
import app.prefs.PermissionChecker;

public class AppearOnTopScreen extends IntroScreen {

    public static String sourceFragment = "";
    /**
     * Shares the button id with the accessibility page; the constructor relabels it with the
     * give-permissions text.
     */
    private Button accessibilityButton =  this.getView().findViewById(R.id.button_set_android_10_configuration);
    private TextView headerText =  this.getView().findViewById(R.id.header_text);
    private TextView subHeaderText =  this.getView().findViewById(R.id.sub_header_text);
    private TextView subSecondHeaderText =  this.getView().findViewById(R.id.sub_second_header_text);
    private TextView mainText =  this.getView().findViewById(R.id.main_text);
    private TextView youtubeLink =  this.getView().findViewById(R.id.youtube_info_link);
    private int mode = 0;

    public AppearOnTopScreen(AppCompatActivity activity,
                                        View view, int numScreens, int screenNumber, int mode, String sourceFragment) {
        // Swipe starts disabled; refreshState later enables right swipe without any condition.
        super(activity, view, CustomViewPager.SwipeDirection.NONE, IntroActions.NavAction.NEXT, numScreens, screenNumber, mode);

        this.sourceFragment = "";
        this.advanceEnabled = true;
        this.mode = mode;

        //Common configuration
        headerText.setText( context.getString(R.string.accessibility));
        subHeaderText.setVisibility(View.VISIBLE);
        subSecondHeaderText.setVisibility(View.VISIBLE);
        subHeaderText.setText(String.format(Locale.US, context.getString(R.string.transcript_intro_guide_sub_header)));
        subSecondHeaderText.setText((String.format(Locale.US,context.getString(R.string.speech_to_text)) + " ("+
                (String.format(Locale.US,context.getString(R.string.experimental)))+")"));
        accessibilityButton.setText(R.string.give_permissions);

        // The passed name is kept only when it equals the recording preference fragment name,
        // ignoring case; otherwise the empty string set above stays.
        if(sourceFragment != null && sourceFragment.equalsIgnoreCase("RecordingPreferenceFragment")) {
            this.sourceFragment = sourceFragment;
        }

        mainText.setText(String.format(Locale.US, context.getString(R.string.enable_appear_on_top_permission)), null);
        // This page has no help video.
        youtubeLink.setVisibility(View.GONE);

        if(accessibilityButton != null) {
            accessibilityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is notified before the system overlay settings are opened from
                    // the hosting activity.
                    downloadListener.onDownloadReady();
                    OverlayControlsPreference.openOverlaySettings(activity);
                }
            });
        }
    }

    /**
     * Unlike the other refreshState methods, this always switches to right swipe. advanceEnabled
     * stays true only while overlay permission is missing.
     */
    public void refreshState() {
        this.swipeDirection = CustomViewPager.SwipeDirection.RIGHT;
        this.advanceEnabled = OverlayControlsPreference.isOverlayPermissionMissing(context);

        this.refreshListener.refreshDirection();
    }

    public void updateButtonState() {
        if(accessibilityButton != null) {

            // The return inside this branch keeps the button from being re-enabled below once
            // permission is granted.
            if(!OverlayControlsPreference.isOverlayPermissionMissing(context)) {
                accessibilityButton.setEnabled(false);
                if(mode==0 && PermissionChecker.isAccessibilityEnabled(context)) {
                    // Turn on the accessibility recording and transcript preferences
                    RecorderUtils.setBoolPref(context, "enable_accessibility_service", true);
                    RecorderUtils.setBoolPref(context, "accessibility_transcript_enabled", true);
                }
                return;
            }
            accessibilityButton.setEnabled(true);
        }
    }

    @Override
    public boolean canProceed() {
        // Example: permission missing makes isOverlayPermissionMissing true, so this returns false
        // and the page blocks.
        return !OverlayControlsPreference.isOverlayPermissionMissing(context);
    }

}
