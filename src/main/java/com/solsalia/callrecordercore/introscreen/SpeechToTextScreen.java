/*
 * Intro pager page that offers the speech recognition data download used for speech-to-text. The
 * button has two states: Download while enabled, and Finish once markFinished disables it. The
 * constructor picks the starting state from IntroductionActivity.isTranscriptPending, and
 * enableDownload can move the button back to Download once per instance. A click marks the page
 * finished, notifies the download listener, opens the accessibility settings and records stage 1
 * via RecorderUtils.setSrModelStages. canProceed always returns true, so the page never blocks
 * navigation.
 */
package com.solsalia.callrecordercore.introscreen;

import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.AccessService;
import com.solsalia.callrecordercore.RecorderUtils;

import java.util.Locale;

public class SpeechToTextScreen extends IntroScreen {

    public static String sourceFragment = "";
    private Button downloadButton =  this.getView().findViewById(R.id.button_set_android_10_configuration);
    private TextView headerText =  this.getView().findViewById(R.id.header_text);
    private TextView subHeaderText =  this.getView().findViewById(R.id.sub_header_text);
    private TextView subSecondHeaderText =  this.getView().findViewById(R.id.sub_second_header_text);
    private TextView mainText =  this.getView().findViewById(R.id.main_text);
    private TextView youtubeLink =  this.getView().findViewById(R.id.youtube_info_link);
    private int mode = 0;
    /**
     * One-shot flag: enableDownload acts only on its first call.
     */
    private boolean downloadPending = true;
    private boolean finished = false;

    public SpeechToTextScreen(AppCompatActivity activity,
                                        View view, int numScreens, int screenNumber, int mode, String sourceFragment) {
        // Swiping is allowed in both directions with a LATER navigation action, and advancing
        // starts disabled.
        super(activity, view, CustomViewPager.SwipeDirection.ALL, IntroActions.NavAction.LATER, numScreens, screenNumber, mode);

        this.sourceFragment = "";
        this.advanceEnabled = false;
        this.mode = mode;

        //Common configuration
        headerText.setText( context.getString(R.string.accessibility));
        subHeaderText.setVisibility(View.VISIBLE);
        subSecondHeaderText.setVisibility(View.VISIBLE);
        subHeaderText.setText(String.format(Locale.US, context.getString(R.string.transcript_intro_guide_sub_header)));
        subSecondHeaderText.setText((String.format(Locale.US,context.getString(R.string.speech_to_text)) + " ("+
                (String.format(Locale.US,context.getString(R.string.experimental)))+")"));

        if(sourceFragment != null && sourceFragment.equalsIgnoreCase("RecordingPreferenceFragment")) {
            this.sourceFragment = sourceFragment;
        }

        // The inner Html.fromHtml("&lt;BR>") yields a literal "<BR>", which the outer parse turns
        // into a line break. The + concatenation keeps only plain text from the inner parses.
        mainText.setText(Html.fromHtml(String.format(Locale.US,context.getString(R.string.for_speech_to_text_you_need_to_download_speech_recognition_data))
                + " "+ context.getString(R.string.only_english_supported) + Html.fromHtml("&lt;BR>")
                + String.format(Locale.US,context.getString(R.string.you_can_press_disable)),
                Html.FROM_HTML_MODE_LEGACY));

        youtubeLink.setVisibility(View.GONE);

        if(downloadButton != null) {
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // markFinished runs first, so the button is already disabled when the settings
                    // screen opens.
                    markFinished();
                    downloadListener.onDownloadReady();
                    AccessService.openAccessibilitySettings(activity);
                    RecorderUtils.setSrModelStages(context, 1);
                }
            });

        }
        // The hosting activity must be an IntroductionActivity; the cast throws ClassCastException
        // otherwise.
        if(((IntroductionActivity)activity).isTranscriptPending()) {
            downloadButton.setText(R.string.download);
            downloadButton.setEnabled(true);
        } else {
            markFinished();
        }
    }

    public void markFinished() {
        this.finished = true;
        downloadButton.setEnabled(false);
        downloadButton.setText(R.string.finish);
    }

    /**
     * Only the first call changes anything. For example, if the constructor marked the page
     * finished, the first call returns the button to Download and later calls leave the button as
     * it is.
     */
    public void enableDownload() {
        if(downloadPending) {
            downloadPending = false;
            downloadButton.setText(R.string.download);
            downloadButton.setEnabled(true);
        }
    }

    @Override
    public boolean canProceed() {
        return true;
    }

}
