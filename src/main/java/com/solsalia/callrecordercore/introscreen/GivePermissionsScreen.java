/*
 * Intro pager page asking for the recording permissions; its button opens the app settings only
 * while recording permissions are missing. refreshState runs once from the constructor and enables
 * right swipe when the microphone permission or all permissions are held. canProceed requires all
 * permissions, while updateButtonState looks at the microphone permission alone.
 */
package com.solsalia.callrecordercore.introscreen;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.RecorderUtils;

import app.prefs.PermissionChecker;

public class GivePermissionsScreen extends IntroScreen {
    private Button permissionsButton =  this.getView().findViewById(R.id.button_give_permissions);
    public GivePermissionsScreen(AppCompatActivity activity,
                            View view, int numScreens, int screenNumber, int mode) {
        // Uses the superclass constructor form that takes no navigation action or button type.
        super(activity, view, CustomViewPager.SwipeDirection.NONE, numScreens, screenNumber, mode);

        // Runs at once so a page created with permissions already granted starts with right swipe
        // enabled.
        refreshState();

        if(permissionsButton != null) {
            permissionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The interaction listener is notified on every click, even when permissions
                    // are already held and nothing is opened.
                    interactionListener.onPageInteracted();
                    if(!PermissionChecker.hasRecordingPermissions(activity)) {
                        RecorderUtils.openAppSettings(activity);
                    }
                }
            });

        }
    }

    public void refreshState() {

        // Either check is enough. For example, with the microphone granted but another permission
        // missing, right swipe is enabled, yet canProceed still returns false.
        if(PermissionChecker.hasMicrophonePermission(context) || PermissionChecker.hasAllPermissions(context)) {
            this.swipeDirection = CustomViewPager.SwipeDirection.RIGHT;
            // Whenever the microphone permission is held, advanceEnabled ends false.
            this.advanceEnabled = !PermissionChecker.hasMicrophonePermission(context);

            this.refreshListener.refreshDirection();
        }
    }

    public void updateButtonState() {
        if(permissionsButton != null) {
            if(PermissionChecker.hasMicrophonePermission(context)) {
                permissionsButton.setEnabled(false);
            } else {
                permissionsButton.setEnabled(true);
            }
        }
    }

    @Override
    public boolean canProceed() {
        if(PermissionChecker.hasAllPermissions(context)) {
            return true;
        }
        return false;
    }

}
