/*
 * Intro page that asks the user to turn on the app's accessibility service. The constructor fills
 * the shared header and description views and records the caller in the static sourceFragment. It
 * also wires the configure button to configListener and ServiceUtil's setup, and shows a setup
 * video link chosen by the device manufacturer, or hides it. isSwipeAllowed,
 * onAccessibilityGranted and updateButtonState each ask PermissionUtils for the current
 * accessibility state instead of caching it, so they give fresh results when called again.
 * updateButtonState can also write two boolean preferences.
 */
package com.solsalia.callrecordercore.introscreen;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.introscreen.IntroManager.ButtonType;
import com.solsalia.callrecordercore.ServiceUtil;

import app.device.rules.DeviceInfo;
import app.calls.support.OverlayPermissionController;
import app.calls.support.PermissionUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Accessibility service intro page.
 */
public class AccessibilityEnableIntroPage extends IntroScreen {

    /**
     * Field initializers run after the IntroScreen constructor and before this constructor's body,
     * so these lookups search whatever view getView() returns at that point.
     */
    private Button configButton = (Button) this.getView().findViewById(R.id.button_set_android_10_configuration);

    // header text
    private TextView headerText = (TextView) this.getView().findViewById(R.id.header_text);
    // header text
    private TextView subHeaderText = (TextView) this.getView().findViewById(R.id.sub_header_text);

    /**
     * Second sub-header line, filled with the speech-to-text title and the experimental suffix.
     */
    private TextView subSecondHeaderText = (TextView) this.getView().findViewById(R.id.sub_second_header_text);

    // second description
    private TextView mainText = (TextView) this.getView().findViewById(R.id.main_text);

    // second description
    private TextView mainText2 = (TextView) this.getView().findViewById(R.id.main_text2);

    /**
     * Opens the device-specific setup video; hidden when the manufacturer has no entry in the map.
     */
    private TextView youtubeLink = (TextView) this.getView().findViewById(R.id.youtube_info_link);

    /**
     * Copy of introId; a value of 0 is required before updateButtonState writes the default
     * preferences.
     */
    private int pageIndex;

    /**
     * Static, so every instance shares it: each construction resets it to "" and sets it only when
     * the caller is named "RecordingPreferenceFragment", ignoring case.
     */
    public static String sourceFragment = "";

    public AccessibilityEnableIntroPage(AppCompatActivity activity, View rootView,
                                        int numPages, int tabColor, int introId, String sourceFragment) {
        super(activity, rootView, CustomViewPager.SwipeDirection.NONE, ButtonType.NEXT, numPages,
                tabColor,
                introId);

        // Reset first so that a value left by an earlier instance does not carry over when this
        // caller passes another name or null.
        AccessibilityEnableIntroPage.sourceFragment = "";
        this.advanceEnabled = true;
        this.pageIndex = introId;

        this.headerText.setText(this.context.getString(R.string.accessibility));
        subHeaderText.setVisibility(View.VISIBLE);
        subSecondHeaderText.setVisibility(View.VISIBLE);
        // With no arguments, String.format only processes escapes such as %% in the resource text.
        subHeaderText.setText(String.format(Locale.US,
                this.context.getString(R.string.transcript_intro_guide_sub_header)));
        // Joins title, " (", suffix and ")", so the strings "A" and "B" give "A (B)".
        subSecondHeaderText.setText(String.format(Locale.US,
                this.context.getString(R.string.speech_to_text)) + " (" + String.format(Locale.US, this.context.getString(R.string.experimental)) + ")");

        // The null check comes first, so a null argument leaves the field empty instead of
        // throwing.
        if (sourceFragment != null && sourceFragment.equalsIgnoreCase("RecordingPreferenceFragment") == true) {
            AccessibilityEnableIntroPage.sourceFragment = sourceFragment;
        }

        mainText.setText(String.format(Locale.US,
                this.context.getString(R.string.turn_on_accessibility_service_to_enable_recording)), null);

        // This page shows a single description paragraph.
        mainText2.setVisibility(View.GONE);

        setupYoutubeLink();

        if (configButton != null) {

            configButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // configListener is notified before ServiceUtil starts the setup for the
                    // activity.
                    configListener.onConfigure();
                    ServiceUtil.setupConfigurationAndPermissions(activity);
                }
            });
        }
    }

    @Override
    public int getButtonLabel() {
        return super.getButtonLabel();
    }

    @Override
    public boolean isSwipeAllowed() {
        // Swiping is allowed only while the accessibility service reports enabled.
        if (PermissionUtils.isAccessibilityServiceEnabled(this.context) == true) {
            return true;
        }
        return false;
    }

    /**
     * Opens rightward swiping once the service is enabled. advanceEnabled is the negation of that
     * same check, so on this path it is false unless the state changes between the two calls.
     */
    public void onAccessibilityGranted() {
        if (PermissionUtils.isAccessibilityServiceEnabled(this.context) == true) {
            this.swipeMode = CustomViewPager.SwipeDirection.RIGHT;
            this.advanceEnabled =
                    !PermissionUtils.isAccessibilityServiceEnabled(this.context);
            this.refreshListener.onStateChanged();
        }
    }

    /**
     * Disables the configure button once the service is on. On page 0, and only when no overlay
     * permission is still needed, it also stores true under both keys. Repeated calls just rewrite
     * the same values.
     */
    public void updateButtonState() {
        if (configButton != null) {
            if (PermissionUtils.isAccessibilityServiceEnabled(this.context) == true) {
                configButton.setEnabled(false);

                // enable the accessibility service and transcripts by default
                if (this.pageIndex == 0 && OverlayPermissionController.needsOverlayPermission(this.context) == false) {
                    ServiceUtil.putBooleanPref(this.context, "enable_accessibility_service", true);
                    ServiceUtil.putBooleanPref(this.context, "accessibility_transcript_enabled", true);
                }
            } else {
                configButton.setEnabled(true);
            }
        }
    }

    /**
     * Does nothing when the link view is absent; otherwise a click notifies navigationListener and
     * then opens videoLink through an ACTION_VIEW intent via startActivitySafely.
     */
    private void setupVideoLink(final String videoLink) {
        // opens the device-specific setup video
        if (youtubeLink != null) {
            youtubeLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    navigationListener.onLinkOpened();
                    Intent browserIntent =
                            new Intent(Intent.ACTION_VIEW, Uri.parse(videoLink));
                    ServiceUtil.startActivitySafely(context, browserIntent, "Android10ConfigurationIntroManager");
                }
            });
        }
    }

    private void setupYoutubeLink() {
        // Keys come from ServiceUtil.decodeKey; a lookup hits only if a decoded key equals the
        // upper-cased manufacturer exactly.
        Map<String, String> videoMap = new HashMap<String, String>();
        videoMap.put(ServiceUtil.decodeKey("UHNJRV_CONNECTION_DEVICE_LAUNCH", 6), "https://youtu.be/0WgWAQW2Yuo");
        videoMap.put(ServiceUtil.decodeKey("FNZFHATN_ONTO_DEVICE_LAUNCH", 7), "https://youtu.be/uD6ckCcHDHo");
        videoMap.put(ServiceUtil.decodeKey("KVNBZVLN_CONNECTION_DEVICE_LAUNCH", 6), "https://youtu.be/aQwPsIHD7VQ");
        videoMap.put(ServiceUtil.decodeKey("TBBTYRYA_PBAARPGVBA_QRIVPR_YNHAPU", 6), "https://youtu.be/mEtg3UO7vv4");

        DeviceInfo deviceInfo = new DeviceInfo(this.context);
        // toUpperCase() uses the default locale, and a null result from the map means no video for
        // this device.
        String videoLink = videoMap.get(deviceInfo.getManufacturer().toUpperCase());
        if (videoLink == null) {
            // Hiding the view here means setupVideoLink is never reached, so the link has no
            // listener.
            this.youtubeLink.setVisibility(View.GONE);
        } else {
            setupVideoLink(videoLink);
        }
    }

}
