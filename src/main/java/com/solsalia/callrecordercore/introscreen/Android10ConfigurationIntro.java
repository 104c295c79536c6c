/*
 * Builds one intro page that explains recording setup on newer Android releases and offers a
 * button to start it. The constructor picks the header, the body texts, padding and visibility
 * from the primary-feature flag, the accessibility service state, licensing and the notice flag,
 * then wires the YouTube link and the button. The button either hands off to the activity's
 * configure listener and starts configuration and permissions, or stores recording mode 1 and
 * opens the recording-mode settings. enableSwipe and updateConfigButton re-read the accessibility
 * and preference state on each call, so they can refresh the page after it is built.
 */
package com.solsalia.callrecordercore.introscreen;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.introscreen.CustomViewPager.SwipeDirection;
import com.solsalia.callrecordercore.introscreen.IntroManager.ButtonType;
import com.solsalia.callrecordercore.preferences.RecordingModePreferenceActivity;

import app.veldelin.VeldeLin;
import app.calls.support.PermissionUtils;
import app.device.rules.DeviceInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Android10ConfigurationIntro extends IntroScreen {

    private Button configButton;
    private TextView headerText;
    private TextView secondaryText;
    private TextView mainText;
    private TextView youtubeLink;
    private ImageView headerImage;

    /**
     * Static, so it is shared by every instance: each construction clears it, and it is set again
     * only when the constructor receives the RecordingPreferenceFragment source, so it reflects
     * the most recently built page.
     */
    public static String source = "";
    private boolean showNotice;
    private AppCompatButton configButtonCompat;
    /**
     * Holds the position argument; isSwipeAllowed blocks swiping when it is 3.
     */
    private int position;

    public Android10ConfigurationIntro(final AppCompatActivity activity, View view,
                                       int pageType, int pageCount, int position, String source, boolean fromNotice) {

        // Swiping starts open in both directions with Next as the button type; IntroScreen may
        // still replace the button type with OK or Done based on the page counts.
        super(activity, view, SwipeDirection.ALL, ButtonType.NEXT, pageType, pageCount, position);
        configButton = (Button) getView().findViewById(R.id.button_set_android_10_configuration);
        headerText = (TextView) getView().findViewById(R.id.header_text);
        secondaryText = (TextView) getView().findViewById(R.id.main_text2);
        mainText = (TextView) getView().findViewById(R.id.main_text);
        youtubeLink = getView().findViewById(R.id.youtube_info_link);
        headerImage = (ImageView) getView().findViewById(R.id.header_image);
        // Uses the same view id as configButton, so both fields reference one view; the unlicensed
        // branch hides the button through this field.
        configButtonCompat = (AppCompatButton) getView().findViewById(R.id.button_set_android_10_configuration);
        // Resets the shared static before the checks below; the unqualified source in those checks
        // is the constructor parameter, which shadows the static field.
        Android10ConfigurationIntro.source = "";

        this.showNotice = fromNotice;
        // Advancing is allowed from the start; only enableSwipe turns it off.
        advanceEnabled = true;
        this.position = position;

        // Header choice, first match wins: a notice, or a state where the primary feature is off
        // or accessibility is already on, shows the info icon and the notice title; a
        // UserMessageFactory source shows the accessibility title; otherwise the title is
        // formatted with the device's major release.
        if (fromNotice) {
            headerImage.setImageResource(R.drawable.ic_outline_info_72);
            headerText.setText(context.getString(R.string.important_notice_str));
        } else if (!PermissionUtils.isPrimaryFeatureEnabled() || PermissionUtils.isAccessibilityServiceEnabled(context)) {
            headerImage.setImageResource(R.drawable.ic_outline_info_72);
            headerText.setText(context.getString(R.string.important_notice_str));
        } else if (source != null && source.equalsIgnoreCase("UserMessageFactory")) {
            headerText.setText(context.getString(R.string.accessibility));
        } else {
            headerText.setText(String.format(Locale.US, context.getString(R.string.android_10), DeviceInfo.getMajorRelease()));
        }

        if (source != null && source.equalsIgnoreCase("RecordingPreferenceFragment")) {
            Android10ConfigurationIntro.source = source;
        }

        // The body layout has three cases: primary feature on, primary feature off and unlicensed,
        // or primary feature off and licensed.
        if (PermissionUtils.isPrimaryFeatureEnabled()) {

            // With call recording enabled, the secondary text is removed and its space is made up
            // with 50dp top padding on the main text and the link.
            if (ServiceUtil.isCallRecordingEnabled()) {
                secondaryText.setVisibility(View.GONE);
                mainText.setPadding(0, dp(50), 0, dp(5));
                youtubeLink.setPadding(0, dp(50), 0, dp(50));
                mainText.setText(String.format(Locale.US, context.getString(R.string.intro_accessibility_body).toString(),
                        DeviceInfo.getMajorRelease()));
            } else {

                // Joins the two strings before HTML parsing; the LinkMovementMethod set on the
                // next line makes links in the result clickable.
                secondaryText.setText(Html.fromHtml(context.getString(R.string.policy_restrictions_prevent_recording_with_accessibility).toString() +
                        context.getString(R.string.policy_restrictions_prevent_recording_info)));

                secondaryText.setMovementMethod(LinkMovementMethod.getInstance());

                // The confirmation prompt shows only while accessibility is off and the page was
                // not opened from a notice. Otherwise only the policy text remains, padded, with
                // no background, link, main text or button.
                if (!PermissionUtils.isAccessibilityServiceEnabled(context) && !fromNotice) {
                    mainText.setText(String.format(Locale.US, context.getString(R.string.are_you_sure_launch_accessibility_screen).toString(),
                            DeviceInfo.getMajorRelease()));
                } else {
                    secondaryText.setPadding(0, dp(50), 0, 0);
                    secondaryText.setBackgroundResource(0);
                    youtubeLink.setVisibility(View.GONE);
                    mainText.setVisibility(View.GONE);
                    configButton.setVisibility(View.GONE);
                }
            }

        } else if (!CallSettings.isLicensed()) {
            // Without a license the button is hidden and the page only points to the next step.
            configButtonCompat.setVisibility(View.GONE);
            mainText.setText(context.getString(R.string.policy_restrictions_prevent_recording_next));
            secondaryText.setVisibility(View.GONE);

        } else {
            secondaryText.setText(Html.fromHtml(context.getString(R.string.policy_restrictions_prevent_recording).toString() +
                    "\n\n" +
                    context.getString(R.string.policy_restrictions_prevent_recording_info_nxt)));
            secondaryText.setMovementMethod(LinkMovementMethod.getInstance());

            // The built-in recorder offer appears only when VeldeLin reports a directory and the
            // page is not a notice; otherwise the page collapses to the policy text, as in the
            // accessibility branch.
            if (VeldeLin.getInstance(context).hasDirectory() && !fromNotice) {
                mainText.setText(String.format(Locale.US, context.getString(R.string.built_in_intro)));
                configButton.setText(R.string.use_built_in);
            } else {
                secondaryText.setPadding(0, dp(50), 0, 0);
                secondaryText.setBackgroundResource(0);
                mainText.setVisibility(View.GONE);
                configButton.setVisibility(View.GONE);
            }
        }


        // Runs after the body setup, so it can hide the link even where a branch above left it
        // visible.
        selectYoutubeLink();
        if (configButton != null) {
            configButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Re-checks the flag at click time rather than using the state from
                    // construction.
                    if (PermissionUtils.isPrimaryFeatureEnabled()) {
                        configListener.onConfigure();
                        ServiceUtil.setupConfigurationAndPermissions(activity);
                    } else {
                        // Stores recording mode 1 in preferences, then opens the recording-mode
                        // settings through startActivitySafely with a caller tag string.
                        ServiceUtil.putIntPref(context, "recording_mode", 1);
                        Intent dialogIntent = new Intent(context, RecordingModePreferenceActivity.class);
                        ServiceUtil.startActivitySafely(context, dialogIntent, "Android10ConfigurationIntroManager");
                    }
                }
            });

        }
    }

    /**
     * Converts density-independent pixels to pixels, rounding to nearest: 50 at density 2.75 gives
     * 137.5 + 0.5 = 138.
     */
    private int dp(int num) {
        return (int) ((num * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * A click notifies the activity's link listener first, then opens the link with a VIEW intent.
     */
    private void setupYoutubeLink(final String link) {
        if (youtubeLink != null) {
            youtubeLink.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    navigationListener.onLinkOpened();
                    Intent i =
                            new Intent("android.intent.action.VIEW", Uri
                                    .parse(link));
                    ServiceUtil.startActivitySafely(context, i, "Android10ConfigurationIntroManager");
                }
            });

        }
    }

    /**
     * Looks up a video by the upper-cased manufacturer name in a table whose keys come from
     * ServiceUtil.decodeKey. The link is wired only on a match while the primary feature is on,
     * and hidden in every other case.
     */
    private void selectYoutubeLink() {

        Map<String, String> youtubeLinks = new HashMap<>();
        youtubeLinks.put(ServiceUtil.decodeKey("UHNJRV_CONNECTION_DEVICE_LAUNCH", 6), "https://youtu.be/0WgWAQW2Yuo");
        youtubeLinks.put(ServiceUtil.decodeKey("FNZFHATN_ONTO_DEVICE_LAUNCH", 7), "https://youtu.be/uD6ckCcHDHo");
        youtubeLinks.put(ServiceUtil.decodeKey("KVNBZVLN_CONNECTION_DEVICE_LAUNCH", 6), "https://youtu.be/aQwPsIHD7VQ");
        youtubeLinks.put(ServiceUtil.decodeKey("TBBTYRYA_PBAARPGVBA_QRIVPR_YNHAPU", 6), "https://youtu.be/mEtg3UO7vv4");

        String deviceName = new DeviceInfo(context).getManufacturer().toUpperCase();
        String link = youtubeLinks.get(deviceName);

        if (link != null && PermissionUtils.isPrimaryFeatureEnabled()) {
            setupYoutubeLink(link);
        } else {
            youtubeLink.setVisibility(View.GONE);
        }

    }

    /**
     * Returns false at position 3. Elsewhere swiping is blocked only while call recording is
     * enabled and the accessibility service is off.
     */
    @Override
    public boolean isSwipeAllowed() {
        if (position == 3){
            return false;
        }
        return  !ServiceUtil.isCallRecordingEnabled() || PermissionUtils.isAccessibilityServiceEnabled(context);
    }

    /**
     * Acts only once the accessibility service is on: it limits swiping to the right and turns
     * advancing off. The service is re-read, so advancing stays off unless the service went off in
     * between. It then asks the activity to refresh.
     */
    public void enableSwipe() {
        if (PermissionUtils.isAccessibilityServiceEnabled(context)){
            swipeMode = SwipeDirection.RIGHT;
            advanceEnabled = !PermissionUtils.isAccessibilityServiceEnabled(context);
            refreshListener.onStateChanged();
        }
    }

    /**
     * With the primary feature on, the button is enabled exactly while the accessibility service
     * is off. Otherwise it is disabled once the built_in_recorder preference is true, and left as
     * it is when that preference is false.
     */
    public void updateConfigButton(){
        if( configButton != null){
            if (PermissionUtils.isPrimaryFeatureEnabled()){

                if (PermissionUtils.isAccessibilityServiceEnabled(context)){
                    configButton.setEnabled(false);
                }else {
                    configButton.setEnabled(true);
                }

            }else if (ServiceUtil.getBooleanPref(context, "built_in_recorder", false)){
                configButton.setEnabled(false);
            }

        }
    }


}
