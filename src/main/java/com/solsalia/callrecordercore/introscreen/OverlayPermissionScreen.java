/*
 * Intro pager page whose button tells the navigation listener a link is being opened and then
 * opens the overlay permission settings through OverlayPermissionController. Swiping is ALL,
 * advancing is enabled from the start, and isSwipeAllowed always returns true, so the page never
 * blocks on the permission.
 */
package com.solsalia.callrecordercore.introscreen;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecorder.R;

import app.calls.support.OverlayPermissionController;

public class OverlayPermissionScreen extends IntroScreen {
    private Button overlayButton =  this.getView().findViewById(R.id.button_overlay_permission);
    public OverlayPermissionScreen(AppCompatActivity activity,
                                  View view, int numScreens, int screenNumber, int mode) {
        super(activity, view, CustomViewPager.SwipeDirection.ALL, numScreens, screenNumber, mode);

        this.advanceEnabled = true;

        if(overlayButton != null) {
            overlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigationListener.onLinkOpened();
                    OverlayPermissionController.openOverlaySettings(activity);
                }
            });

        }
    }

    @Override
    public boolean isSwipeAllowed() {
        return true;

    }
}
