/*
 * Speech-to-text page that sets the header texts and records the caller in the static
 * sourceFragment. Its button label and swipe permission depend on pageIndex and, for swiping, on
 * the accessibility state read from PermissionUtils. No click listener is attached to configButton
 * here.
 */
package com.solsalia.callrecordercore.introscreen;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.introscreen.IntroManager.ButtonType;

import app.calls.support.PermissionUtils;

import java.util.Locale;

/**
 * Optional speech to text page
 */
public class SpeechToTextOptionalIntroPage extends IntroScreen {

    private Button configButton = (Button) this.getView().findViewById(R.id.button_set_android_10_configuration);

    // header text
    private TextView headerText = (TextView) this.getView().findViewById(R.id.header_text);

    private TextView subSecondHeaderText = (TextView) this.getView().findViewById(R.id.sub_second_header_text);

    // second description
    private TextView mainText = (TextView) this.getView().findViewById(R.id.main_text);

    private TextView youtubeLink = (TextView) this.getView().findViewById(R.id.youtube_info_link);

    private int pageIndex;

    public static String sourceFragment = "";

    public SpeechToTextOptionalIntroPage(AppCompatActivity activity, View view,
                                         int numPages, int tabColor, int introId, String sourceFragment) {
        // Starts with rightward swiping and a NEXT button; advanceEnabled is then set to false.
        super(activity, view, CustomViewPager.SwipeDirection.RIGHT, ButtonType.NEXT, numPages, tabColor, introId);

        SpeechToTextOptionalIntroPage.sourceFragment = "";
        this.advanceEnabled = false;
        this.pageIndex = introId;

        this.headerText.setText(this.context.getString(R.string.accessibility));

        subSecondHeaderText.setText(String.format(Locale.US,
                this.context.getString(R.string.speech_to_text)) + " (" + String.format(Locale.US, this.context.getString(R.string.experimental)) + ")");

        if (sourceFragment != null && sourceFragment.equalsIgnoreCase("RecordingPreferenceFragment") == true) {
            SpeechToTextOptionalIntroPage.sourceFragment = sourceFragment;
        }
    }

    @Override
    public int getButtonLabel() {

        // On page 0 the label becomes "skip"; on any other page the inherited label is used.
        if (this.pageIndex == 0) {
            return R.string.skip;
        }

        return super.getButtonLabel();
    }

    @Override
    public boolean isSwipeAllowed() {
        // True when accessibility is enabled, or regardless of it on pages 0 and 4. For example,
        // introId 2 with the service off returns false.
        if (PermissionUtils.isAccessibilityServiceEnabled(this.context) == true) {
            return true;
        }
        if (pageIndex == 0 || pageIndex == 4) {
            return true;
        }
        return false;
    }
}
