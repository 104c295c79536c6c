/*
 * Intro page that asks for the overlay ("appear on top") permission. It reuses the accessibility
 * page's layout ids and header texts, relabels the shared button, hides the video link, and wires
 * the button to configListener and OverlayPermissionController's settings screen. isSwipeAllowed,
 * refreshNavigation and updateButtonState each query needsOverlayPermission afresh.
 * updateButtonState may also write the two accessibility preferences once both permissions are in
 * place.
 */
package com.solsalia.callrecordercore.introscreen;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.introscreen.IntroManager.ButtonType;
import com.solsalia.callrecordercore.ServiceUtil;

import app.calls.support.OverlayPermissionController;
import app.calls.support.PermissionUtils;

import java.util.Locale;

/**
 * Appear on top permission intro page. Embedded in the introduction activity. 
 */
public class AppearOnTopIntroPage extends IntroScreen {

    /**
     * Uses the same button id as the accessibility page; the constructor replaces its label with
     * give_permissions.
     */
    private Button permissionButton = (Button) this.getView().findViewById(R.id.button_set_android_10_configuration);

    // header text
    private TextView headerText = (TextView) this.getView().findViewById(R.id.header_text);
    // header text
    private TextView subHeaderText = (TextView) this.getView().findViewById(R.id.sub_header_text);

    private TextView subSecondHeaderText = (TextView) this.getView().findViewById(R.id.sub_second_header_text);

    // second description
    private TextView mainText = (TextView) this.getView().findViewById(R.id.main_text);

    private TextView youtubeLink = (TextView) this.getView().findViewById(R.id.youtube_info_link);

    /**
     * Copy of introId; only page 0 writes the default preferences.
     */
    private int pageIndex;

    /**
     * Shared by all instances: each construction clears it and sets it only for a
     * "RecordingPreferenceFragment" caller.
     */
    public static String sourceFragment = "";

    public AppearOnTopIntroPage(AppCompatActivity activity, View rootView,
                                int numPages, int tabColor, int introId, String sourceFragment) {

        super(activity, rootView, CustomViewPager.SwipeDirection.NONE, ButtonType.NEXT, numPages,
                tabColor,
                introId);

        AppearOnTopIntroPage.sourceFragment = "";
        this.advanceEnabled = true;
        this.pageIndex = introId;

        this.headerText.setText(this.context.getString(R.string.accessibility));
        subHeaderText.setVisibility(View.VISIBLE);
        subSecondHeaderText.setVisibility(View.VISIBLE);
        subHeaderText.setText(String.format(Locale.US,
                this.context.getString(R.string.transcript_intro_guide_sub_header)));

        subSecondHeaderText.setText(String.format(Locale.US,
                this.context.getString(R.string.speech_to_text)) + " (" + String.format(Locale.US, this.context.getString(R.string.experimental)) + ")");

        // Replaces the label that the shared layout gives this button.
        permissionButton.setText(R.string.give_permissions);

        if (sourceFragment != null && sourceFragment.equalsIgnoreCase("RecordingPreferenceFragment") == true) {
            AppearOnTopIntroPage.sourceFragment = sourceFragment;
        }

        mainText.setText(String.format(Locale.US,
                this.context.getString(R.string.enable_appear_on_top_permission)), null);

        // This page never shows a video link.
        youtubeLink.setVisibility(View.GONE);

        if (permissionButton != null) {

            permissionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // configListener is notified first, then the system overlay settings are
                    // opened for the activity.
                    configListener.onConfigure();
                    OverlayPermissionController.openOverlaySettings(activity);
                }
            });
        }
    }

    @Override
    public boolean isSwipeAllowed() {
        // True exactly when needsOverlayPermission returns false, meaning the permission is held
        // or not required.
        return OverlayPermissionController.needsOverlayPermission(this.context) == false ? true : false;
    }

    /**
     * Always opens rightward swiping. Next stays enabled only while the permission is still
     * needed: once granted, advanceEnabled becomes false.
     */
    public void refreshNavigation() {
        this.swipeMode = CustomViewPager.SwipeDirection.RIGHT;
        this.advanceEnabled = OverlayPermissionController.needsOverlayPermission(this.context);
        this.refreshListener.onStateChanged();
    }

    /**
     * Mirrors the accessibility page with the two checks swapped. The button is disabled once no
     * overlay permission is needed, and page 0 writes the preferences only if the accessibility
     * service is also enabled. Either page therefore writes them only when both conditions hold.
     */
    public void updateButtonState() {
        if (permissionButton != null) {
            if (OverlayPermissionController.needsOverlayPermission(this.context) == false) {
                permissionButton.setEnabled(false);

                // enable the accessibility service and transcripts by default
                if (this.pageIndex == 0 && PermissionUtils.isAccessibilityServiceEnabled(this.context) == true) {
                    ServiceUtil.putBooleanPref(this.context, "enable_accessibility_service", true);
                    ServiceUtil.putBooleanPref(this.context, "accessibility_transcript_enabled", true);
                }
            } else {
                permissionButton.setEnabled(true);
            }
        }
    }
}
