package app.calls.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import com.solsalia.callrecordercore.CallSettings;

import java.io.File;
import java.io.IOException;

/**
 * Keeps an empty marker file on external storage and judges it by the install time of the marker
 * package.
 */
public class ProInstalledMarker {

	private Context context;
	private File markerFile = null;

	public ProInstalledMarker(Context context) {
		this.context = context;
		// The path is fixed at construction: <external
		// storage>/.appliqato/.callrecorder/proinstalled.txt.
		this.markerFile = new File(String.format("%s/proinstalled.txt",
				getMarkerDirectory()));
	}

	private String getMarkerDirectory() {
		String mountpath = Environment.getExternalStorageDirectory().getPath();
		return String.format("%s/.appliqato/.callrecorder", mountpath);
	}

	private boolean createMarker() {

		// Created only when AppStorePromo's feature is enabled and the storage root is writable;
		// otherwise returns false.
		if (new AppStorePromo().isFeatureEnabled()) {
			if (Environment.getExternalStorageDirectory().canWrite()) {
				File dir = new File(getMarkerDirectory());
				if (!dir.exists()) {
					// The mkdirs result is ignored. A failure shows up as an IOException from
					// createNewFile.
					dir.mkdirs();
				}

				try {
					// createNewFile returns false for an existing file, and true is still returned
					// here.
					markerFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}

				return true;
			}
		}
		return false;
	}

	/**
	 * Ensures a valid marker file exists, creating or recreating it when
	 * needed.
	 */
	public boolean ensureMarker() {
		// Reports success without touching the file when the edition's feature is enabled or base
		// permissions are missing.
		if (!CallSettings.getEdition().isFeatureEnabled() || !PermissionUtils.hasAllBasePermissions(context))
			return true;

		if (!markerFile.exists()) {
			return createMarker();
		} else {
			if (!isMarkerValid()) {
				// Invalid marker: delete it and create a new one.
				try {
					markerFile.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}

				return createMarker();
			}
		}

		return true;
	}

	/**
	 * Checks if the marker is valid. The marker must not be older than the
	 * installation of the marker package; in passive mode the passive mode
	 * package must be installed.
	 */
	public boolean isMarkerValid() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean featureEnabled = CallSettings.getEdition().isFeatureEnabled();
		boolean markerValid = false;

		if (!featureEnabled) {
			// When this flag is set, the marker is invalid regardless of the file.
			if (prefs
					.getBoolean(new String(
							CallSettings.timingFlagsKey), false)) {
				return false;
			}

			markerValid = true;
			long installTime = CallSettings.getPackageInstallTime(context,
					CallSettings.getEdition().getProPackageName());
			if (!markerFile.exists()) {
				markerValid = false;
			} else {
				long markerCreateTime = markerFile.lastModified();
				if (installTime == -1) {
					markerValid = false;
				}

				// A marker modified before the package install is stale. For example, install time
				// 2000 and marker time 1500 make it invalid.
				if (installTime > markerCreateTime) {
					markerValid = false;

				}
			}

		} else {
			// In this branch only passive mode is checked; the marker file is not.
			if (prefs.getBoolean("passive-mode", false)) {
				// If the package is not installed -> leave passive mode.
				markerValid = true;
				long installTime = CallSettings.getPackageInstallTime(context,
						CallSettings.getEdition().getBasePackageName());
				if (installTime < 0) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("passive-mode", false);
					editor.commit();
					markerValid = false;
				}
			}
		}

		return markerValid;
	}
}
