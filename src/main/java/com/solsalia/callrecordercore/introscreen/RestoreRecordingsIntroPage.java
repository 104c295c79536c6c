/*
 * Optional page that offers to restore recordings, starting with a SKIP button and swiping open in
 * all directions. The restore button first ensures storage permission and shows the restore
 * confirmation dialog from MoreOptionsPreferenceFragment only if the permission was already
 * granted. disableRestoreButton then switches the page to NEXT and greys the button out.
 */
package com.solsalia.callrecordercore.introscreen;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.introscreen.IntroManager.ButtonType;
import com.solsalia.callrecordercore.preferences.MoreOptionsPreferenceFragment;

import app.calls.support.PermissionUtils;

/**
 * Restore recordings intro page 
 */
public class RestoreRecordingsIntroPage extends IntroScreen {
	
	private Button restoreButton = (Button) this.getView().findViewById(
			R.id.button_restore_recording_list);
	
	public RestoreRecordingsIntroPage(AppCompatActivity activity, View rootView,
			int numPages, int tabColor, int introId) {
		super(activity, rootView, CustomViewPager.SwipeDirection.ALL, ButtonType.SKIP, numPages, tabColor, introId);
		this.advanceEnabled = true;
		if (this.restoreButton != null) {
			this.restoreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// ensure local storage permission
					boolean permissionAlreadyGranted = PermissionUtils.ensureStoragePermission(
							activity);

					// If the permission was not yet granted, nothing else happens on this click,
					// so the user has to press again after granting it.
					if (permissionAlreadyGranted == true) {
						// go to restore configuration
						new MoreOptionsPreferenceFragment.RestoreConfirmDialogFragment()
								.show(activity.getSupportFragmentManager(), "restore");

					}
				}
			});
		}
	}
	
	/**
	 * Disables restore button, and shows as restored
	 */
	public void disableRestoreButton() {
		// Switching to NEXT turns the skip action into a regular next step.
		this.buttonType = ButtonType.NEXT;
		if (this.restoreButton != null) {
			this.restoreButton.setEnabled(false);
			this.restoreButton
					.setBackgroundResource(R.drawable.intro_button_background_disabled);
			this.restoreButton.setTextColor(
					this.context.getResources().getColor(R.color.material_grey_100));
		}
	}
	
}
