/*
 * Intro pager page offering to restore a recording list; it starts with a SKIP button and allows
 * swiping in both directions. The restore button shows the restore confirmation dialog only when
 * PermissionUtils.ensureStoragePermission returns true. lockRestoreButton switches the page button
 * to NEXT and gives the restore button a disabled look.
 */
package com.solsalia.callrecordercore.introscreen;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.preferences.MoreOptionsPreferenceFragment;

import app.calls.support.PermissionUtils;

public class RestoreRecordingsScreen extends IntroScreen {
    private Button restoreButton =  this.getView().findViewById(R.id.button_restore_recording_list);

    public RestoreRecordingsScreen(AppCompatActivity activity,
                         View view, int numScreens, int screenNumber, int mode) {
        super(activity, view, CustomViewPager.SwipeDirection.ALL, IntroManager.ButtonType.SKIP,
                numScreens, screenNumber, mode);
        this.advanceEnabled = true;

        if(restoreButton != null) {
            restoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // When this returns false no dialog is shown, and nothing in this page opens
                    // it afterwards.
                    if(PermissionUtils.ensureStoragePermission(activity)) {
                        new MoreOptionsPreferenceFragment.RestoreConfirmDialogFragment()
                                .show(activity.getSupportFragmentManager(), "restore");
                    }
                }
            });
        }
    }

    public void lockRestoreButton() {
        // Besides disabling the button, the background and text color are set explicitly to the
        // disabled style.
        buttonType = IntroManager.ButtonType.NEXT;
        if(restoreButton != null) {
            restoreButton.setEnabled(false);
            restoreButton.setBackgroundResource(R.drawable.intro_button_background_disabled);
            restoreButton.setTextColor(context.getResources().getColor(R.color.material_grey_100));
        }
    }

}
