/*
 * Minimal page with one button that notifies navigationListener and then opens the overlay
 * settings through OverlayPermissionController. Swiping in all directions and advancing are
 * enabled from the start, and no permission state is checked on this page.
 */
package com.solsalia.callrecordercore.introscreen;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecorder.R;

import app.calls.support.OverlayPermissionController;

public class OverlayPermissionIntroPage extends IntroScreen {

    private Button overlayButton = (Button) this.getView().findViewById(R.id.button_overlay_permission);

    public OverlayPermissionIntroPage(AppCompatActivity activity, View rootView,
                                      int numPages, int tabColor, int introId) {
        // Uses the IntroScreen constructor that takes no button type.
        super(activity, rootView, CustomViewPager.SwipeDirection.ALL, numPages, tabColor, introId);
        this.advanceEnabled = true;

        // button opens the overlay permission settings
        if (overlayButton != null) {
            overlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigationListener.onLinkOpened();
                    OverlayPermissionController.openOverlaySettings(activity);
                }
            });
        }
    }

    /**
     * Always true, whether or not the overlay permission has been granted.
     */
    @Override
    public boolean isSwipeAllowed() {
        return true;
    }


}
