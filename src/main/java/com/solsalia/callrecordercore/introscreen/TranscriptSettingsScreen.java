/*
 * Intro pager page about transcript settings, reusing the accessibility layout's header views. It
 * allows right swipe from the start with a NEXT button and shows a Skip label in mode 0.
 * isSwipeAllowed lets the pager move on when the accessibility service is enabled; without it,
 * only modes 0 and 4 may move on.
 */
package com.solsalia.callrecordercore.introscreen;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecorder.R;

import java.util.Locale;

import app.calls.support.PermissionUtils;

public class TranscriptSettingsScreen extends IntroScreen {

    public static String sourceFragment = "";
    private Button accessibilityButton =  this.getView().findViewById(R.id.button_set_android_10_configuration);
    private TextView headerText =  this.getView().findViewById(R.id.header_text);
    private TextView subSecondHeaderText =  this.getView().findViewById(R.id.sub_second_header_text);
    private TextView mainText =  this.getView().findViewById(R.id.main_text);
    private TextView youtubeLink =  this.getView().findViewById(R.id.youtube_info_link);
    private int mode = 0;

    public TranscriptSettingsScreen(AppCompatActivity activity,
                                        View view, int numScreens, int screenNumber, int mode, String sourceFragment) {
        super(activity, view, CustomViewPager.SwipeDirection.RIGHT, IntroManager.ButtonType.NEXT, numScreens, screenNumber, mode);

        this.sourceFragment = "";
        // Advancing starts disabled, and nothing in this class sets it later.
        this.advanceEnabled = false;
        this.mode = mode;

        //Common configuration
        headerText.setText( context.getString(R.string.accessibility));
        subSecondHeaderText.setText(String.format(Locale.US,context.getString(R.string.speech_to_text)) + " ("+
                String.format(Locale.US,context.getString(R.string.experimental))+")");

        if(sourceFragment != null && sourceFragment.equalsIgnoreCase("RecordingPreferenceFragment")) {
            this.sourceFragment = sourceFragment;
        }
    }

    @Override
    public int getButtonLabel() {
        // Mode 0 shows Skip; every other mode keeps the superclass label.
        if(mode==0) {
            return R.string.skip;
        }
        return super.getButtonLabel();
    }

    @Override
    public boolean isSwipeAllowed() {
        if(!PermissionUtils.isAccessibilityServiceEnabled(context)) {
            // Without accessibility, only modes 0 and 4 may proceed
            if(mode == 0 || mode == 4) return true;
            return false;
        }
        return true;
    }

}
