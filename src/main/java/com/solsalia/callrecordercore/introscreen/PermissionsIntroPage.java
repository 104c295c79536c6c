/*
 * Intro page for the app's base runtime permissions. It starts with swiping disabled, then runs
 * updateForPermissions at once so permissions that are already held unlock it. It also picks the
 * description for unlicensed builds and wires the button to request permissions. Each method
 * re-reads PermissionUtils, so updateForPermissions and updateButtonState can be repeated after
 * the user returns from settings.
 */
package com.solsalia.callrecordercore.introscreen;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.CallSettings;

import app.calls.support.PermissionUtils;

/**
 * Permissions intro page. Embedded in the introduction activity. 
 */
public class PermissionsIntroPage extends IntroScreen {

	private Button permissionsButton = (Button) this.getView().findViewById(
			R.id.button_give_permissions);
	
	// description text
	private TextView mainText = (TextView) this.getView()
			.findViewById(R.id.main_text);

	
	public PermissionsIntroPage(AppCompatActivity activity, View rootView,
			int numPages, int tabColor, int introId) {
		super(activity, rootView, CustomViewPager.SwipeDirection.NONE, numPages, tabColor, introId);
		// Runs before the button is wired, so a page created with permissions already in place
		// opens to the right immediately.
		updateForPermissions();
		// Unlicensed builds replace the layout's default description with the no-call-recording
		// text.
		if (CallSettings.isLicensed() == false) {
			mainText.setText(
	                R.string.permissions_intro_no_call_recording);
		}

		// button to enable permissions
		if (this.permissionsButton != null) {
			this.permissionsButton
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							permissionsListener.onPermissionsChanged();

							// When ensureInitialPermissions returns false, the click falls back to
							// opening the app's settings screen.
							boolean granted = PermissionUtils.ensureInitialPermissions(activity, false);
							if (granted == false) {
								ServiceUtil.openAppSettings(activity);
							}
						}

					});
		}
	}
	
	@Override
	public boolean isSwipeAllowed() {
		// Requires all base permissions; initial permissions alone are not enough here, while
		// updateForPermissions accepts either set.
		if (PermissionUtils.hasAllBasePermissions(this.context) == true) {
			return true;
		}
		return false;
	}

	/**
	 * Either permission set opens rightward swiping. Advancing is enabled only while initial
	 * permissions are missing: with base granted and initial missing, advanceEnabled is true.
	 */
	public void updateForPermissions() {
		if (PermissionUtils.hasInitialPermissions(this.context) == true
				|| PermissionUtils.hasAllBasePermissions(this.context) == true) {
			this.swipeMode = CustomViewPager.SwipeDirection.RIGHT;
			this.advanceEnabled = !PermissionUtils.hasInitialPermissions(this.context);
			this.refreshListener.onStateChanged();
		}
	}

	/**
	 * The button is disabled once initial permissions are present; base permissions alone leave it
	 * enabled.
	 */
	public void updateButtonState() {
		if (permissionsButton != null) {
			if (PermissionUtils.hasInitialPermissions(this.context) == true) {
				permissionsButton.setEnabled(false);
			}
			else {
				permissionsButton.setEnabled(true);
			}
		}
	}

}
