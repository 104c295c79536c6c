/*
 * Page that offers to download speech recognition data for transcripts. The constructor fills the
 * shared header texts, builds an HTML description and hides the video link. It then sets the
 * download button from IntroductionActivity.isModelNotDownloaded: enabled with "download" when the
 * model is missing, otherwise locked as finished. A click locks the button, notifies
 * configListener, requests the download through AccessService and records stage 1 through
 * ServiceUtil. downloadPending lets enableDownloadButton re-enable the button only once.
 */
package com.solsalia.callrecordercore.introscreen;

import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.introscreen.IntroManager.ButtonType;
import com.solsalia.callrecordercore.AccessService;
import com.solsalia.callrecordercore.ServiceUtil;

import java.util.Locale;

/**
 * Speech to text page
 */
public class SpeechToTextIntroPage extends IntroScreen {

    /**
     * Reuses the shared configuration button id as the download button.
     */
    private Button downloadButton = (Button) this.getView().findViewById(R.id.button_set_android_10_configuration);

    // header text
    private TextView headerText = (TextView) this.getView().findViewById(R.id.header_text);
    // header text
    private TextView subHeaderText = (TextView) this.getView().findViewById(R.id.sub_header_text);

    private TextView subSecondHeaderText = (TextView) this.getView().findViewById(R.id.sub_second_header_text);

    // second description
    private TextView mainText = (TextView) this.getView().findViewById(R.id.main_text);

    private TextView youtubeLink = (TextView) this.getView().findViewById(R.id.youtube_info_link);

    /**
     * Starts true; the first enableDownloadButton call clears it, which turns later calls into
     * no-ops.
     */
    private boolean downloadPending = true;

    private boolean finished = false;

    private int pageIndex;

    public static String sourceFragment = "";

    public SpeechToTextIntroPage(AppCompatActivity activity, View view,
                                         int numPages, int tabColor, int introId, String sourceFragment) {
        // Uses the LATER button type with swiping in all directions; advanceEnabled is then set to
        // false.
        super(activity, view, CustomViewPager.SwipeDirection.ALL, ButtonType.LATER, numPages, tabColor, introId);

        SpeechToTextIntroPage.sourceFragment = "";
        this.advanceEnabled = false;
        this.pageIndex = introId;

        this.headerText.setText(this.context.getString(R.string.accessibility));
        subHeaderText.setVisibility(View.VISIBLE);
        subSecondHeaderText.setVisibility(View.VISIBLE);
        subHeaderText.setText(String.format(Locale.US,
                this.context.getString(R.string.transcript_intro_guide_sub_header)));

        subSecondHeaderText.setText(String.format(Locale.US,
                this.context.getString(R.string.speech_to_text)) + " (" + String.format(Locale.US, this.context.getString(R.string.experimental)) + ")");

        if (sourceFragment != null && sourceFragment.equalsIgnoreCase("RecordingPreferenceFragment") == true) {
            SpeechToTextIntroPage.sourceFragment = sourceFragment;
        }

        // description for speech to text
        mainText.setText(Html.fromHtml(
                String.format(Locale.US,
                        this.context.getString(R.string.for_speech_to_text_you_need_to_download_speech_recognition_data)) + " " +
                        context.getString(R.string.only_english_supported)
                        + Html.fromHtml("&lt;BR>") + String.format(Locale.US,
                        this.context.getString(R.string.you_can_press_disable)), Html.FROM_HTML_MODE_LEGACY));

        youtubeLink.setVisibility(View.GONE);

        if (downloadButton != null) {

            downloadButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    // Locked before the download request, so the disabled button cannot start a
                    // second request.
                    lockFinishButton();
                    configListener.onConfigure();
                    AccessService.requestModelDownload(activity);
                    ServiceUtil.setDownloadSrModelStages(context, 1);
                }
            });
        }

        // offer the download while the model is missing, otherwise show as finished
        boolean modelNotDownloaded = ((IntroductionActivity)activity).isModelNotDownloaded();
        if (modelNotDownloaded == true) {
            downloadButton.setText(R.string.download);
            downloadButton.setEnabled(true);
        } else {
            lockFinishButton();
        }
    }

    @Override
    public boolean isSwipeAllowed() {
        return true;
    }

    /**
     * Disables the button and shows it as finished.
     */
    public void lockFinishButton() {
        finished = true;
        downloadButton.setEnabled(false);
        downloadButton.setText(R.string.finish);
    }

    /**
     * Only the first call has an effect: it restores the download label and enables the button,
     * even after lockFinishButton.
     */
    public void enableDownloadButton() {
        if (downloadPending == true) {
            this.downloadPending = false;
            downloadButton.setText(R.string.download);
            downloadButton.setEnabled(true);
        }
    }
}
