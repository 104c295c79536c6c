/*
 * Sends the user to the matching cloud settings screen. openCloudSettings inspects the configured
 * service and either starts CloudSettingsActivity with a Dropbox or Drive action, optionally with
 * auto-login, or shows a chooser dialog. The chooser's click handler checks the SDK level and
 * Google Play services before opening Drive settings. getCloudName reports the display name of the
 * logged-in service.
 */
package app.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.GoogleApiAvailability;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.cloud.CloudSettingsActivity;

import app.calls.support.CloudServiceAdapter;
import app.device.rules.DeviceInfo;

public abstract class CloudUtils {
	/**
	 * Builds a list dialog with Dropbox at position 0 and Google Drive at position 1, each with
	 * its icon. The tapped position decides which settings action is launched.
	 */
	private static Dialog buildChooserDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String[] serviceNames = {context.getResources().getString(R.string.dropbox), context.getResources().getString(R.string.gdrive)};
		builder.setTitle(R.string.select_cloud_service);
		builder.setAdapter(new CloudServiceAdapter(context, R.id.text1, serviceNames, new Integer[]{Integer.valueOf(R.drawable.dropbox), Integer.valueOf(R.drawable.gdrive32)}), new DialogInterface.OnClickListener() {

			// Fallback message used when Play services' own error dialog can't be shown; OK only
			// dismisses it.
			private Dialog buildPlayServicesErrorDialog() {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
				dialogBuilder.setMessage(R.string.google_play_services_error);
				dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
					}
				});
				return dialogBuilder.create();
			}

			// Shown when the SDK level is below 11, in which case Drive settings are not opened.
			private Dialog buildUnsupportedDialog() {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
				dialogBuilder.setMessage(R.string.gdrive_unsupported_message);
				dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
					}
				});
				return dialogBuilder.create();
			}

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Position 0 opens Dropbox settings. Position 1 needs SDK 11 or higher and
				// available Play services before Drive settings open. Any other position returns
				// without launching anything.
				Intent intent = new Intent(context, CloudSettingsActivity.class);
				if (which != 0) {
					if (which == 1) {
						int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
						if (DeviceInfo.getSdkInt() < 11) {
							buildUnsupportedDialog().show();
							return;
						} else if (availability != 0) {
							// Only resolvable errors get Play services' own dialog, which needs
							// the context to be an Activity. If the cast or the display throws,
							// the generic error dialog is shown instead. An unresolvable error
							// returns with no message.
							if (GoogleApiAvailability.getInstance().isUserResolvableError(availability)) {
								try {
									GoogleApiAvailability.getInstance().getErrorDialog((Activity) context, availability, 0).show();
									return;
								} catch (Exception e) {
									Log.e("Utils", "Failed to display google services error dialog", e);
									buildPlayServicesErrorDialog().show();
									return;
								}
							} else {
								return;
							}
						} else {
							intent.setAction("com.solsalia.audiorecorder.cloud.GDRIVE");
						}
					} else {
						return;
					}
				} else {
					intent.setAction("com.solsalia.audiorecorder.cloud.DROPBOX");
				}
				ServiceUtil.startActivitySafely(context, intent, "Utils");
			}
		});
		return builder.create();
	}

	/**
	 * Returns "Dropbox" or "Google drive" only when the configured service of that type is logged
	 * in. Otherwise, including when no service is configured, it returns an empty string.
	 */
	public static String getCloudName(Context context) {
		CloudService createService = new CloudServiceFactory(context).createService();
		if (createService != null && createService.getType() == 0 && createService.isLoggedIn()) {
			return "Dropbox";
		}
		if (createService == null || createService.getType() != 1 || !createService.isLoggedIn()) {
			return "";
		}
		return "Google drive";
	}

	public static void openCloudSettings(Context context) {
		openCloudSettings(context, null);
	}

	/**
	 * Order of choice: logged-in Dropbox, logged-in Drive, an explicit login request in loginAction, a
	 * Dropbox service that needs a new login, then a Drive service that needs one (both open with
	 * auto-login). Otherwise the chooser is shown when the edition allows code 1 (Play services), or
	 * Dropbox settings open when it does not.
	 */
	public static void openCloudSettings(Context context, String loginAction) {
		if (context == null) {
			return;
		}
		Intent intent = new Intent(context, CloudSettingsActivity.class);
		CloudService createService = new CloudServiceFactory(context).createService();
		// A logged-in Dropbox skips all inner checks and takes the final else. Every other case is
		// sorted by the chain below.
		if (createService == null || createService.getType() != 0 || !createService.isLoggedIn()) {
			if (createService != null && createService.getType() == 1 && createService.isLoggedIn()) {
				intent.setAction("com.solsalia.audiorecorder.cloud.GDRIVE");
			} else if (loginAction != null && loginAction.equals("cloud.weldelia.login")) {
				intent.setAction("com.solsalia.audiorecorder.cloud.DROPBOX");
				intent.putExtra("auto-login", true);
			} else if (loginAction != null && loginAction.equals("cloud.gdrive.login")) {
				intent.setAction("com.solsalia.audiorecorder.cloud.GDRIVE");
				intent.putExtra("auto-login", true);
			} else if (createService != null && createService.getType() == 0 && createService.needsRelogin()) {
				intent.setAction("com.solsalia.audiorecorder.cloud.DROPBOX");
				intent.putExtra("auto-login", true);
			} else if (createService == null || createService.getType() != 1) {
				if (CallSettings.getEdition().hasPermission(context, 1)) {
					buildChooserDialog(context).show();
					return;
				}
				intent.setAction("com.solsalia.audiorecorder.cloud.DROPBOX");
			} else if (createService.needsRelogin()) {
				intent.setAction("com.solsalia.audiorecorder.cloud.GDRIVE");
				intent.putExtra("auto-login", true);
			} else if (CallSettings.getEdition().hasPermission(context, 1)) {
				buildChooserDialog(context).show();
				return;
			} else {
				intent.setAction("com.solsalia.audiorecorder.cloud.DROPBOX");
			}
		} else {
			intent.setAction("com.solsalia.audiorecorder.cloud.DROPBOX");
		}
		ServiceUtil.startActivitySafely(context, intent, "Utils");
	}
}
