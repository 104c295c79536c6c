/*
 * Intro pager page that walks the user through turning on the accessibility service used for
 * recording and speech-to-text. The constructor fills the shared header texts and wires the setup
 * button to notify the download listener and then run the accessibility setup check. It also shows
 * a per-device help video link when the device key matches a known entry. Each call to
 * refreshState, updateButtonState or canProceed re-reads accessibility state through
 * PermissionChecker. Once accessibility is on, updateButtonState also writes two boolean
 * preferences in mode 0 when overlay permission is granted.
 */
package com.solsalia.callrecordercore.introscreen;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.RecorderUtils;

import app.prefs.OverlayControlsPreference;
import app.prefs.PermissionChecker;
import device.DeviceInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Android10AccessibilityScreen extends IntroScreen {

    /**
     * Static, so one value is shared by every instance. The constructor resets it to empty and
     * then keeps the passed name only when it is the recording preference fragment.
     */
    public static String sourceFragment = "";
    /**
     * Views are looked up from the page view in field initializers, which run after the superclass
     * constructor returns, so getView must already return the inflated page; a lookup yields null
     * if the layout lacks the id.
     */
    private Button accessibilityButton =  this.getView().findViewById(R.id.button_set_android_10_configuration);
    private TextView headerText =  this.getView().findViewById(R.id.header_text);
    private TextView subHeaderText =  this.getView().findViewById(R.id.sub_header_text);
    private TextView subSecondHeaderText =  this.getView().findViewById(R.id.sub_second_header_text);
    private TextView mainText =  this.getView().findViewById(R.id.main_text);
    private TextView mainText2 =  this.getView().findViewById(R.id.main_text2);
    private TextView youtubeLink =  this.getView().findViewById(R.id.youtube_info_link);
    private int mode = 0;

    public Android10AccessibilityScreen(AppCompatActivity activity,
                                  View view, int numScreens, int screenNumber, int mode, String sourceFragment) {
        // Starts with swiping disabled (NONE) and a NEXT navigation action; refreshState switches
        // swipe to RIGHT once accessibility is on.
        super(activity, view, CustomViewPager.SwipeDirection.NONE, IntroActions.NavAction.NEXT, numScreens, screenNumber, mode);

        // Reset before the check below so an instance built from any other source does not inherit
        // the value left by an earlier instance.
        Android10AccessibilityScreen.sourceFragment = "";
        this.advanceEnabled = true;
        this.mode = mode;

        //Common configuration
        headerText.setText( context.getString(R.string.accessibility));
        subHeaderText.setVisibility(View.VISIBLE);
        subSecondHeaderText.setVisibility(View.VISIBLE);
        subHeaderText.setText(String.format(Locale.US, context.getString(R.string.transcript_intro_guide_sub_header)));
        subSecondHeaderText.setText((String.format(Locale.US,context.getString(R.string.speech_to_text)) + " ("+
                (String.format(Locale.US,context.getString(R.string.experimental)))+")"));

        // The comparison skips null and ignores case, so "recordingpreferencefragment" is kept
        // while null or any other name leaves the empty string.
        if(sourceFragment != null && sourceFragment.equalsIgnoreCase("RecordingPreferenceFragment")) {
            this.sourceFragment = sourceFragment;
        }

        mainText.setText(String.format(Locale.US, context.getString(R.string.turn_on_accessibility_service_to_enable_recording)), null);
        mainText2.setVisibility(View.GONE);

        // Runs after the views are bound because it may hide the link view.
        setupVideoLinks();

        if(accessibilityButton != null) {
            accessibilityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The listener is told first, then the setup check runs against the hosting
                    // activity.
                    downloadListener.onDownloadReady();
                    RecorderUtils.checkAccessibilitySetup(activity);
                }
            });

        }
    }

    private void setupYoutubeLink(final String url) {
        if(youtubeLink != null) {
            youtubeLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The finish listener is notified before the viewer for the link is launched.
                    finishListener.onFinishRequested();
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    RecorderUtils.startActivitySafe(context, intent, "Android10ConfigurationIntroManager");
                }
            });

        }
    }

    private void setupVideoLinks() {
        // Maps device keys to help video addresses; each key comes from
        // RecorderUtils.decodeRot13Prefix with its own second argument.
        Map<String, String> links = new HashMap<>();
        links.put(RecorderUtils.decodeRot13Prefix("UHNJRV_CONNECTION_DEVICE_LAUNCH", 6),
                "https://youtu.be/0WgWAQW2Yuo");
        links.put(RecorderUtils.decodeRot13Prefix("FNZFHATN_ONTO_DEVICE_LAUNCH", 7),
                "https://youtu.be/uD6ckCcHDHo");
        links.put(RecorderUtils.decodeRot13Prefix("KVNBZVLN_CONNECTION_DEVICE_LAUNCH", 6),
                "https://youtu.be/aQwPsIHD7VQ");
        links.put(RecorderUtils.decodeRot13Prefix("TBBTYRYA_PBAARPGVBA_QRIVPR_YNHAPU", 6),
                "https://youtu.be/mEtg3UO7vv4");
        DeviceInfo deviceInfo = new DeviceInfo(context);
        // The device key is upper-cased with the default locale, and the map lookup is exact after
        // that.
        String key = deviceInfo.getDeviceKey().toUpperCase();
        String url = links.get(key);
        // A device with no entry has the link hidden instead of showing a link with no target.
        if(url == null) {
            youtubeLink.setVisibility(View.GONE);
        } else {
            setupYoutubeLink(url);
        }
    }

    public void refreshState() {

        // Changes state only once accessibility is enabled, and inside this branch advanceEnabled
        // always ends false.
        if(PermissionChecker.isAccessibilityEnabled(context)) {
            this.swipeDirection = CustomViewPager.SwipeDirection.RIGHT;
            this.advanceEnabled = !PermissionChecker.isAccessibilityEnabled(context);

            // Tells the pager to re-read swipeDirection after it changed; while accessibility is
            // off, nothing changes and the pager is not notified.
            this.refreshListener.refreshDirection();
        }
    }

    /**
     * Disables the setup button once accessibility is on and re-enables it otherwise. In mode 0
     * with overlay permission granted, each call rewrites the same two true preference values.
     */
    public void updateButtonState() {
        if(accessibilityButton != null) {

            if(PermissionChecker.isAccessibilityEnabled(context)) {
                accessibilityButton.setEnabled(false);
                if(mode==0 && !OverlayControlsPreference.isOverlayPermissionMissing(context)
                        ) {
                    // Turn on the accessibility recording and transcript preferences
                    RecorderUtils.setBoolPref(context, "enable_accessibility_service", true);
                    RecorderUtils.setBoolPref(context, "accessibility_transcript_enabled", true);
                }
            } else {
                accessibilityButton.setEnabled(true);
            }
        }
    }
    /**
     * Returns the superclass label unchanged.
     */
    @Override
    public int getButtonLabel() {
        int buttonText = super.getButtonLabel();
        return buttonText;
    }

    @Override
    public boolean canProceed() {
        // Navigation is allowed exactly when the accessibility service is enabled, the same
        // condition that disables the button in updateButtonState.
        if(PermissionChecker.isAccessibilityEnabled(context)) {
            return true;
        }
        return false;
    }

}
