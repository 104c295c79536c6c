/*
 * Intro page that asks the user either to add the app to an autostart list or to exempt it from
 * battery optimizations. The constructor decides once, through ServiceUtil.canUseAdvancedFeatures,
 * which flow applies and keeps the answer in autostartGranted. Description texts, button label,
 * click action and updateButtonState all branch on that flag. On the battery path,
 * CallSettings.isLicensed picks between two summaries, and swiping is always allowed.
 */
package com.solsalia.callrecordercore.introscreen;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.introscreen.IntroManager.ButtonType;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.CallSettings;

import app.calls.support.PermissionUtils;

import java.util.Locale;

/**
 * Battery optimization intro page
 */
public class OptimizationsIntroPage extends IntroScreen {

    /**
     * Action button; its label and click behaviour depend on autostartGranted.
     */
    private Button optimizationsButton = (Button) this.getView().findViewById(R.id.button_set_optimizations_configuration);

    // description text
    private TextView mainText = (TextView) this.getView().findViewById(R.id.main_text);

    // second description
    private TextView mainText2 = (TextView) this.getView().findViewById(R.id.main_text2);

    /**
     * Copy of introId; no method in this class reads it.
     */
    private int pageIndex;

    // true, if we need to handle autostart wizard instead of battery optimizations
    private boolean autostartGranted = false;

    public OptimizationsIntroPage(AppCompatActivity context, View rootView, int numPages,
                                  int tabColor, int introId, String sourceFragment) {
        super(context, rootView, CustomViewPager.SwipeDirection.RIGHT, ButtonType.NEXT, numPages,
                tabColor,
                introId);

        // Evaluated only here, so a later change in that state is not seen by this instance.
        autostartGranted = ServiceUtil.canUseAdvancedFeatures(this.context);
        this.advanceEnabled = true;
        this.pageIndex = introId;

        // text description for optimizations
        if (autostartGranted == true) {
            mainText.setText(String.format(Locale.US,
                    this.context.getString(R.string.add_to_autostart_summary)));
        } else if (CallSettings.isLicensed() == true) {
            mainText.setText(String.format(Locale.US,
                    this.context.getString(
                            R.string.ignoring_battery_optimizations_summary)));

            mainText2.setText(String.format(Locale.US,
                    this.context.getString(
                            R.string.battery_optimizations_recommended)));

        } else {
            mainText.setText(String.format(Locale.US,
                    this.context.getString(
                            R.string.ignoring_battery_optimizations_summary_nxt)));

            mainText2.setText(String.format(Locale.US,
                    this.context.getString(
                            R.string.battery_optimizations_recommended)));
        }

        if (optimizationsButton != null) {
            // The battery flow shows "disable"; the autostart flow shows "add".
            if (autostartGranted != true) {
                optimizationsButton.setText(String.format(Locale.US, this.context.getString(R.string.disable)));
            } else {
                optimizationsButton.setText(String.format(Locale.US,
                        this.context.getString(R.string.add)));
            }
            optimizationsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // manager is notified before any settings screen is started.
                    manager.onAction();
                    if (autostartGranted == true) {
                        // The autostart screen comes entirely from
                        // ServiceUtil.createAutoStartIntent.
                        Intent intent=   ServiceUtil.createAutoStartIntent();
                        ServiceUtil.startActivitySafely(OptimizationsIntroPage.this.context, intent, "OptimizationsIntroPageManager");
                    }
                    else {
                        Intent intent = new Intent();
                        String packageName = OptimizationsIntroPage.this.context.getPackageName();
                        // request the exemption only if it has not been granted yet
                        if (ServiceUtil.isIgnoringBatteryOptimizations2(OptimizationsIntroPage.this.context) == false) {
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        }
                        // When the exemption is already granted, the intent carries no action,
                        // only the package URI: "package:" followed by the app's package name.
                        intent.setData(Uri.parse("package:" + packageName));
                        ServiceUtil.startActivitySafely(OptimizationsIntroPage.this.context, intent, "OptimizationsIntroPageManager");
                    }
                }
            });
        }
    }

    @Override
    public boolean isSwipeAllowed() {
        return true;
    }

    /**
     * Opens swiping in both directions and enables advancing, but only when the accessibility
     * service is enabled; otherwise nothing changes and no refresh is sent.
     */
    public void onPermissionGranted() {
        if (PermissionUtils.isAccessibilityServiceEnabled(this.context) == true) {
            this.swipeMode = CustomViewPager.SwipeDirection.ALL;
            this.advanceEnabled = true;
            this.refreshListener.onStateChanged();
        }
    }

    /**
     * In the autostart flow this never touches the button. In the battery flow the button is
     * disabled once ServiceUtil reports that optimizations are ignored.
     */
    public void updateButtonState() {
        if (optimizationsButton != null) {
            if (autostartGranted == true) {
                return;
            }
            else if (ServiceUtil.isIgnoringBatteryOptimizations2(context) ==  true) {
                optimizationsButton.setEnabled(false);
            }
            else {
                optimizationsButton.setEnabled(true);
            }
        }
    }

}
