/*
 * Runs a multi-page introduction wizard in a ViewPager. The pages come from an IntroManager built
 * in onCreate from the intent extras. Page screens call back into the activity through the
 * IntroScreen listener interfaces. onIntroComplete attaches the page-change listener and the next,
 * back and skip buttons, so it needs introPages and viewPager already set up by onCreate. On each
 * page change, swipe direction and the next button are recomputed from the current IntroScreen.
 * While transcription is enabled, a broadcast receiver tracks whether the transcription model is
 * downloaded, and onPause may finish the activity unless a flag marks the pause as expected.
 */
package com.solsalia.callrecordercore.introscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.AccessService;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.LayoutResolver.LayoutKey;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.preferences.MoreOptionsPreferenceFragment;

import app.calls.support.OverlayPermissionController;
import app.calls.support.PermissionUtils;
import app.calls.support.ProInstalledMarker;
import transcript.ModelState;

public class IntroductionActivity extends AppCompatActivity implements MoreOptionsPreferenceFragment.RestoreCallback,
        IntroScreen.NavigationListener,
        IntroScreen.PermissionsListener,
        IntroScreen.LinkListener,
        IntroScreen.ConfigListener,
        IntroScreen.ActionListener,
        IntroScreen.IntroCompletionListener {

    /**
     * Pager whose allowed swipe direction is set by updatePageDirection from the current page's
     * swipe mode.
     */
    private CustomViewPager viewPager;
    private IntroPagerAdapter pagerAdapter;
    private ImageView imageView = null;
    private Button nextButton = null;
    private Button backButton = null;
    private Button skipButton = null;
    /**
     * Holds the page screens and maps each LayoutKey to a page index; null until onCreate builds
     * it.
     */
    public IntroManager introPages = null;
    /**
     * Set by onPermissionsChanged and cleared by any scroll-state change or by resuming on the
     * permissions page; while true, onPause does not finish the activity.
     */
    private boolean userScrolling = false;
    /**
     * Set by onConfigure; together with pendingExit and exitAllowed it lets one pause pass without
     * finishing, after which onPause clears all three.
     */
    private boolean transcriptDownloadShown = false;
    private boolean pendingExit = false;
    private boolean exitAllowed = false;
    /**
     * Read from the "intro_set_type" extra, defaulting to 0; it is passed to IntroManager and
     * gates which buttons, branches and pause rules apply below.
     */
    private int introSetType = 0;
    /**
     * getStringExtra returns null when the extra is absent, so this can become null despite the
     * initial empty string.
     */
    private String sender = "";

    public Boolean importantNotice = false;

    /**
     * Set by transcriptReceiver when the model reports NOT_DOWNLOADED; onResume resets it when
     * transcription is disabled.
     */
    private boolean modelNotDownloaded = false;
    /**
     * While true, the receiver ignores a NOT_DOWNLOADED report and leaves the download button
     * untouched.
     */
    private boolean transcriptPending = false;
    /**
     * Guards unregisterReceiver in onPause so the receiver is only unregistered after onResume
     * registered it.
     */
    private boolean receiverRegistered = false;

    // Handle getting model status here
    private BroadcastReceiver transcriptReceiver = new BroadcastReceiver() {
        // Reacts only to the TRANSCRIPT action; intents that are null or have no action are
        // dropped before any extra is read.
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) {
                return;
            }
            String action = intent.getAction();
            if(action == null) {
                return;
            }
            if(action.equals("solsalia.callrecorder.custom.intent.TRANSCRIPT")) {
                // The extra carries an index into ModelState.values(); a missing extra yields -1,
                // which is rejected before the lookup.
                int state = intent.getIntExtra("model_state", -1);
                if (state < 0) return;
                ModelState modelState = ModelState.values()[state];
                switch (modelState) {
                    // Only NOT_DOWNLOADED has a case; other states leave all fields unchanged. The
                    // download page may be absent from the current page set, hence the null check.
                    case NOT_DOWNLOADED: {
                        if (!transcriptPending) {
                            modelNotDownloaded = true;
                            if (introPages.getTranscriptDownloadIntro() != null) {
                                introPages.getTranscriptDownloadIntro().enableDownloadButton();
                            }
                        }
                        break;
                    }

                }
            }
        }
    };

    /**
     * For every set type except 3, posts a Runnable that opens CallSettings.recorderClass through
     * ServiceUtil.startActivitySafely. finish() is called in all cases, so with type 3 the
     * activity simply closes. runOnUiThread runs the Runnable at once when already on the UI
     * thread.
     */
    private void startMainAndFinish()
    {
        if (introSetType != 3)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Open the main screen
                    Intent mainIntent = new Intent(IntroductionActivity.this, CallSettings.recorderClass);

                    ServiceUtil.startActivitySafely(IntroductionActivity.this, mainIntent, "TAG");
                }
            });
        }
        IntroductionActivity.this.finish();
    }

    /**
     * Adds a base offset of 3, plus 1 when overlay permission is still needed, to the guide page's
     * index. For example, with the guide at index 5 and overlay needed, the result is 3 + 1 + 5 =
     * 9. onPageSelected compares this value with the current item to decide back-button
     * visibility.
     */
    private int getTranscriptGuidePosition() {
        boolean overlay = OverlayPermissionController.needsOverlayPermission(this);
        int index = 3;
        if (overlay)
            index++;
        return index + introPages.indexOfIntro(LayoutKey.TRANSCRIPT_GUIDE_INTRO);
    }

    // Set swipe direction to allow paging
    private void updatePageDirection(int page) {
        IntroScreen screen;
        // Allow any direction if the page is unknown
        if ((introPages == null) || ((screen = introPages.getPage(page)) == null)) {
            viewPager.setDirection(CustomViewPager.SwipeDirection.ALL);
            return;
        }

        CustomViewPager.SwipeDirection mode = screen.getSwipeMode();
        // If no mode, default to ALL
        if (mode == null) {
            viewPager.setDirection(CustomViewPager.SwipeDirection.ALL);
            return;
        }

        // First page: no swiping
        if (page == 0) {
            viewPager.setDirection(CustomViewPager.SwipeDirection.NONE);
            return;
        }
        // The previous page's advance state widens the mode. With advance enabled, NONE or LEFT
        // become LEFT and RIGHT or ALL become ALL; without it, NONE or LEFT become NONE and RIGHT
        // or ALL become RIGHT. A null mode returns ALL before the page-0 check, so page 0 is
        // locked only when its screen has a mode.
        boolean advance = introPages.getPage(page - 1) == null ? false: introPages.getPage(page - 1).isAdvanceEnabled();
        if (advance) {
            switch (mode) {
                case NONE:
                case LEFT:
                    viewPager.setDirection(CustomViewPager.SwipeDirection.LEFT);
                    break;
                case RIGHT:
                case ALL:
                    viewPager.setDirection(CustomViewPager.SwipeDirection.ALL);
                    break;
            }
        } else
            switch (mode) {
                case NONE:
                case LEFT:
                    viewPager.setDirection(CustomViewPager.SwipeDirection.NONE);
                    break;
                case RIGHT:
                case ALL:
                    viewPager.setDirection(CustomViewPager.SwipeDirection.RIGHT);
                    break;
            }
    }

    /**
     * Label and enabled state both come from the screen, so the button and swiping share the same
     * gate (isSwipeAllowed). Expects the page index to exist in introPages.
     */
    private void updateNextButton(int page) {
        IntroScreen screen = introPages.getPage(page);
        if (nextButton != null) {
            nextButton.setText(screen.getButtonLabel());
            boolean enabled = screen.isSwipeAllowed();
            nextButton.setEnabled(enabled);
        }
    }

    /**
     * Marks the coming pause as expected so onPause does not finish the activity; onPause clears
     * the flag afterwards.
     */
    @Override
    public void onAction() {
        pendingExit = true;
    }

    /**
     * Acts only for set type 0 while the restore-list page is showing. It disables that page's
     * restore button, stores the "restore_button_disable" preference and re-reads the next button
     * from the screen.
     */
    @Override
    public void onRestoreConfirmed() {
        if ((viewPager != null) && (introSetType == 0)) {
            if (viewPager.getCurrentItem() == introPages.indexOfIntro(LayoutKey.RESTORE_RECORDING_LIST_INTRO))
            {
                if ((introPages != null) && (introPages.getRestoreRecordingIntro() != null)) {
                    introPages.getRestoreRecordingIntro().disableRestoreButton();
                    // Remember that the restore button is disabled
                    ServiceUtil.putBooleanPref(IntroductionActivity.this, "restore_button_disable", true);

                }
                int page = introPages.indexOfIntro(LayoutKey.RESTORE_RECORDING_LIST_INTRO);
                // update button
                updateNextButton(page);
            }
        }
    }

    /**
     * Lets the activity survive the pause caused by opening a link; cleared by the next
     * scroll-state change or by that pause.
     */
    @Override
    public void onLinkOpened() {
        exitAllowed = true;
    }

    public boolean isModelNotDownloaded() {
        return modelNotDownloaded;
    }

    // Moves to the page after the given position
    public void scrollToPage(int position, boolean immediate) {
        int next = position + 1;
        if (next < introPages.getPageCount()) {
            viewPager.setCurrentItem(next, !immediate);
        }
    }

    /**
     * Called when a screen's state changes, so the swipe direction is recomputed for the page
     * currently shown.
     */
    @Override
    public void onStateChanged() {
        updatePageDirection(viewPager.getCurrentItem());
    }

    /**
     * Attaches the page listener and the button handlers once the pages are ready. The final
     * updateNextButton(0) is needed because ViewPager does not call onPageSelected for the page
     * shown at start.
     */
    @Override
    public void onIntroComplete() {
        ViewPager.OnPageChangeListener l = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            // Every scroll-state change clears userScrolling and exitAllowed, so these flags only
            // protect a pause that comes before the user moves the pager again.
            @Override
            public void onPageScrollStateChanged(int i) {
                userScrolling = false;
                exitAllowed = false;
            }

            @Override
            public void onPageSelected(int position) {
                // Ensure swipe direction set when needed.
                updatePageDirection(position);

                updateNextButton(position);
                if ((viewPager.getCurrentItem() == introPages.indexOfIntro(LayoutKey.RESTORE_RECORDING_LIST_INTRO))) {
                    if (introPages != null) {
                        introPages.getRestoreRecordingIntro();
                    }
                }

                // Back-button visibility is only managed when voice calls can be used. The button
                // is shown only at the offset guide position, in set type 0, while the
                // accessibility service is still off.
                if (ServiceUtil.canUseVoiceCall()) {
                    if ((introSetType == 0) && (viewPager.getCurrentItem() == getTranscriptGuidePosition())
                            && (!PermissionUtils.isAccessibilityServiceEnabled(IntroductionActivity.this))) {
                        backButton.setVisibility(View.VISIBLE);
                    } else {
                        backButton.setVisibility(View.INVISIBLE);
                    }
                }

                // The skip button is shown only on the transcript pages
                if (skipButton != null) {
                    // Hidden first, then shown only when one of the transcript-page conditions
                    // below holds, so other pages never keep a stale skip label.
                    skipButton.setVisibility(View.INVISIBLE);

                    // On the transcript guide the skip button acts as 'next'
                    if ((introSetType == 0) && viewPager.getCurrentItem() == introPages.indexOfIntro(LayoutKey.TRANSCRIPT_GUIDE_INTRO)) {
                        skipButton.setText(R.string.next);
                        skipButton.setVisibility(View.VISIBLE);
                    }

                    if (((introSetType == 0) || (introSetType == 4)) &&
                            (viewPager.getCurrentItem() == introPages.indexOfIntro(LayoutKey.TRANSCRIPT_DOWNLOAD_INTRO)) && isModelNotDownloaded())
                    {
                        skipButton.setText(R.string.disable);
                        skipButton.setVisibility(View.VISIBLE);
                    }

                    if (((introSetType == 0) || (introSetType == 4)) &&
                            (viewPager.getCurrentItem() == introPages.indexOfIntro(LayoutKey.TRANSCRIPT_DOWNLOAD_INTRO)) && isModelNotDownloaded())
                    {
                        skipButton.setText(R.string.disable);
                        skipButton.setVisibility(View.VISIBLE);
                    }
                }

                // Refresh the optimizations page once accessibility is enabled
                if ((viewPager.getCurrentItem() == introPages.indexOfIntro(LayoutKey.OPTIMIZATIONS_INTRO)) && PermissionUtils.isAccessibilityServiceEnabled(IntroductionActivity.this))
                {
                    introPages.getOptimizationsIntro().onPermissionGranted();
                }

                // If no transcript download, make 'next' into 'later'
                if (introSetType == 4 && (viewPager.getCurrentItem() == introPages.indexOfIntro(LayoutKey.TRANSCRIPT_DOWNLOAD_INTRO)) && isModelNotDownloaded()) {
                    nextButton.setText(R.string.later);
                }
            }
        };
        viewPager.addOnPageChangeListener(l);

        // The back button is always looked up, but it gets a click handler only for set type 0
        // when voice calls can be used.
        backButton = findViewById(R.id.btn_back);
        if (ServiceUtil.canUseVoiceCall()) {
            if (introSetType == 0)
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Return to the transcript guide
                        final int position = introPages.indexOfIntro(LayoutKey.TRANSCRIPT_GUIDE_INTRO) - 1;
                        scrollToPage(position, true);
                    }
                });

            if ((introSetType == 0) || (introSetType == 4))
            {
                // Found only for set types 0 and 4 when voice calls can be used; otherwise
                // skipButton stays null, which onPageSelected checks.
                skipButton = findViewById(R.id.btn_skip);
                skipButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The skip button. (transcript)
                        if (viewPager.getCurrentItem() == introPages.indexOfIntro(LayoutKey.TRANSCRIPT_GUIDE_INTRO)) {
                            final int position = viewPager.getCurrentItem();
                            scrollToPage(position, false);
                        } else if (viewPager.getCurrentItem() == introPages.indexOfIntro(LayoutKey.TRANSCRIPT_DOWNLOAD_INTRO))
                        {
                            // Turn the transcript feature off
                            ServiceUtil.putBooleanPref(IntroductionActivity.this, "accessibility_transcript_enabled", false);
                            if (introSetType == 0) {
                                final int position = viewPager.getCurrentItem();
                                scrollToPage(position, true);
                            } else if (introSetType == 4) {
                                finish();
                            }
                        }
                    }
                });
            }
        }

        // Set functionality to the next button
        nextButton = findViewById(R.id.btn_next);
        // Dispatches on the current screen's button type. AGREE stores the terms preference and
        // advances. DONE or OK close the wizard, and DONE also applies the app theme. On the
        // accessibility UI page in set 0, nothing happens until the service is enabled. The guide
        // page in set 0 jumps past the download page, and any other page advances by one.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int position = viewPager.getCurrentItem();
                IntroScreen screen = introPages.getPage(position);
                if (screen.getButtonType() == IntroManager.ButtonType.AGREE) {
                    ServiceUtil.putBooleanPref(IntroductionActivity.this, "user_agree_to_terms", true);
                    scrollToPage(position, false);
                } else if (((screen.getButtonType() == IntroManager.ButtonType.DONE) || (screen.getButtonType() == IntroManager.ButtonType.OK)))
                {
                    // Type 4 only closes the wizard, while other types go through
                    // startMainAndFinish, which for type 3 also just closes.
                    if (screen.getButtonType() == IntroManager.ButtonType.DONE)
                        ServiceUtil.applyAppTheme(getApplicationContext());

                    if (introSetType == 4)
                        finish();
                    else
                    {
                        startMainAndFinish();
                    }
                }
                else if ((introSetType == 0) && (viewPager.getCurrentItem() == introPages.indexOfIntro(LayoutKey.TRANSCRIPT_ACCESSIBILITY_UI_INTRO)) &&
                        !PermissionUtils.isAccessibilityServiceEnabled(IntroductionActivity.this))
                {
                    // Accessibility not enabled yet, do not proceed
                }
                else {
                    if ((introSetType == 0) && (viewPager.getCurrentItem() == introPages.indexOfIntro(LayoutKey.TRANSCRIPT_GUIDE_INTRO))) {
                        getTranscriptGuidePosition();
                        // scrollToPage goes one past its argument, so with the download page at 8
                        // this lands on item 9 without animation.
                        scrollToPage(introPages.indexOfIntro(LayoutKey.TRANSCRIPT_DOWNLOAD_INTRO), true);
                    }
                    else {
                        scrollToPage(position, false);
                    }
                }
            }
        });

        updateNextButton(0);
    }

    /**
     * Sets transcriptDownloadShown so the next pause does not finish the activity. On the download
     * page, it relabels the next button as Next for type 0 or Finish for type 4.
     */
    @Override
    public void onConfigure() {
        transcriptDownloadShown = true;
        if ((viewPager.getCurrentItem() == introPages.indexOfIntro(LayoutKey.TRANSCRIPT_DOWNLOAD_INTRO)) && (introPages.getTranscriptDownloadIntro() != null)) {
            if ((nextButton != null) && (introSetType == 0)) {
                nextButton.setText(R.string.next);
            } else if ((nextButton != null) && (introSetType == 4)) {
                nextButton.setText(R.string.finish);
            }
        }
    }

    /**
     * The extras are read before IntroManager is built because it takes the set type, sender and
     * notice flag. For set type 0, ServiceUtil's accessibility-ready flag is reset first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        introSetType = intent.getIntExtra("intro_set_type", 0);
        sender = intent.getStringExtra("sender");
        importantNotice = intent.getBooleanExtra("important_notice", false);

        if (introSetType == 0) {
            ServiceUtil.setAccessibilityReady(false);
        }

        setContentView(R.layout.intro_activity);
        introPages = new IntroManager(this, introSetType, sender, importantNotice);

        viewPager = (CustomViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new IntroPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Unregisters the receiver only while the transcript setting is on and it was registered.
     * Then, for set 0, a pause past the agreement page that is not on the Android 10 configuration
     * page finishes the activity unless userScrolling or one of the three exit flags is set. If a
     * flag is set, all three are cleared so they cover just this one pause. For example, page 3
     * with the agreement at 1 and no flags set leads to finish().
     */
    @Override
    protected void onPause()
    {
        if (ServiceUtil.isAccessibilityTranscriptEnabled(this)) {
            if (receiverRegistered) {
                receiverRegistered = false;
                unregisterReceiver(transcriptReceiver);
            }
        }

        super.onPause();
        if (introSetType == 0) {

            int currentPage = viewPager.getCurrentItem();
            if ((currentPage > introPages.indexOfIntro(LayoutKey.USER_AGREEMENT_INTRO))
                    && !userScrolling
                    && (currentPage != introPages.indexOfIntro(LayoutKey.ANDROID_10_CONFIGURATION_INTRO))
            ) {
                if (!exitAllowed && !transcriptDownloadShown && !pendingExit)
                    finish();
                else {
                    exitAllowed = false;
                    transcriptDownloadShown = false;
                    pendingExit = false;
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored; the marker is created only once all base
        // permissions are granted.
        if (requestCode != 45) {
            return;
        }
        if (PermissionUtils.hasAllBasePermissions(this)) {
            new ProInstalledMarker(this).ensureMarker();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered as not exported, then AccessService.requestModelState asks
        // for the current model state, whose answer arrives through transcriptReceiver. With
        // transcription off, both model flags are cleared instead.
        IntentFilter intentFilter = new IntentFilter("solsalia.callrecorder.custom.intent.TRANSCRIPT");
        if (ServiceUtil.isAccessibilityTranscriptEnabled(this)) {
            ContextCompat.registerReceiver(
                    this,
                    transcriptReceiver,
                    intentFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED
            );
            receiverRegistered = true;
            AccessService.requestModelState(this);
        }
        else {
            modelNotDownloaded = false;
            transcriptPending = false;
        }

        // Refreshes the screen for the page the user is returning to, for example from a settings
        // screen. Each branch re-evaluates that screen's buttons and then re-reads the next button
        // from it.
        if (viewPager != null) {
            // handle navigation
            if (((introSetType == 0) && (viewPager.getCurrentItem() == introPages.indexOfIntro(LayoutKey.PERMISSIONS_INTRO)))) {
                if ((introPages != null) && (introPages.getPermissionsIntro() != null)) {
                    introPages.getPermissionsIntro().updateForPermissions();
                    introPages.getPermissionsIntro().updateButtonState();
                }
                int page = introPages.indexOfIntro(LayoutKey.PERMISSIONS_INTRO);
                updateNextButton(page);
                userScrolling = false;
            } else if ((introSetType == 0) && (
                    (viewPager.getCurrentItem() == introPages.indexOfIntro(LayoutKey.ANDROID_10_CONFIGURATION_INTRO))
                            || (viewPager.getCurrentItem() == introPages.indexOfIntro(LayoutKey.OPTIMIZATIONS_INTRO)))) {

                if (introPages != null) {
                    if (introPages.getAndroid10ConfigIntro() != null) {
                        introPages.getAndroid10ConfigIntro().updateConfigButton();
                        introPages.getAndroid10ConfigIntro().enableSwipe();
                        int page = introPages.indexOfIntro(LayoutKey.ANDROID_10_CONFIGURATION_INTRO);
                        updateNextButton(page);
                    }
                    if (introPages.getOptimizationsIntro() != null) {
                        introPages.getOptimizationsIntro().updateButtonState();
                        introPages.getOptimizationsIntro().onPermissionGranted();
                    }
                }
                // Returning to the configuration or optimizations page clears
                // transcriptDownloadShown and pendingExit, so a later pause there can finish the
                // activity again.
                transcriptDownloadShown = false;
                pendingExit = false;
            } else if (((introSetType == 4) || (introSetType == 0))
                    && (viewPager.getCurrentItem() == introPages.indexOfIntro(LayoutKey.TRANSCRIPT_ACCESSIBILITY_UI_INTRO))) {
                // Refresh the accessibility page
                if (introPages.getTranscriptAccessibilityIntro() != null) {
                    introPages.getTranscriptAccessibilityIntro().onAccessibilityGranted();
                    introPages.getTranscriptAccessibilityIntro().updateButtonState();
                    int page = introPages.indexOfIntro(LayoutKey.TRANSCRIPT_ACCESSIBILITY_UI_INTRO);
                    updateNextButton(page);
                }
            } else if (((introSetType == 4) || (introSetType == 0))
                    && (viewPager.getCurrentItem() == introPages.indexOfIntro(LayoutKey.TRANSCRIPT_OVERLAY_UI_INTRO))) {
                // Refresh the overlay page
                if (introPages.getTranscriptOverlayIntro() != null) {
                    introPages.getTranscriptOverlayIntro().refreshNavigation();
                    introPages.getTranscriptOverlayIntro().updateButtonState();
                    int page = introPages.indexOfIntro(LayoutKey.TRANSCRIPT_OVERLAY_UI_INTRO);
                    updateNextButton(page);
                }
            } else if (((introSetType == 4) || (introSetType == 0))
                    && viewPager.getCurrentItem() == introPages.indexOfIntro(LayoutKey.TRANSCRIPT_DOWNLOAD_INTRO))
			{
                if (introPages.getTranscriptDownloadIntro() != null) {
                    int page = introPages.indexOfIntro(LayoutKey.TRANSCRIPT_DOWNLOAD_INTRO);
                    updateNextButton(page);
                }
            }
            else if ((introSetType != 4) && (introSetType != 0))
            {
                // For set types 2 and 3 without an important notice, an enabled accessibility
                // service ends the wizard on resume; type 3 closes without opening the main
                // screen.
                if (!importantNotice && PermissionUtils.isAccessibilityServiceEnabled(this) &&
                        ((introSetType == 2) || (introSetType == 3)))
                {
                    // Accessibility enabled, return
                    startMainAndFinish();
                }
            }
        }
    }

    @Override
    public void onPermissionsChanged() {
        // Set when permissions change, so the pause caused by a permission dialog does not finish
        // the activity.
        userScrolling = true;
    }
}
