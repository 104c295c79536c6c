/*
 * Chooses the cloud backend from a stored integer type: 0 builds a Dropbox service, 1 a Google
 * Drive service, and any other value yields null. The type is read from default shared preferences
 * into a static cache that all factory instances share. setServiceType writes the preference and
 * the cache together, so later getServiceType calls skip the preference lookup.
 */
package app.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.solsalia.callrecordercore.cloud.gdrive.GoogleDriveCloudService;

import cloud.weldelia.DropboxService;

public class CloudServiceFactory {
	/**
	 * -1 means not loaded. It stays -1 when no type is stored and no Dropbox key exists, so each
	 * call then reads preferences again.
	 */
	private static int cachedServiceType = -1;
	private Context context;

	public CloudServiceFactory(Context context) {
		this.context = context;
	}

	public CloudService createService() {
		CloudService dropboxService;
		int serviceType = getServiceType();
		if (serviceType != 0) {
			dropboxService = serviceType != 1 ? null : new GoogleDriveCloudService(context);
		} else {
			dropboxService = new DropboxService(context);
		}
		if (dropboxService != null) {
			return dropboxService;
		}
		return null;
	}

	public int getServiceType() {
		if (cachedServiceType < 0) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			if (preferences.contains("cloud-service-type")) {
				cachedServiceType = preferences.getInt("cloud-service-type", -1);
			} else if (!preferences.getString("dropbox_auth_key", "").equals("")) {
				setServiceType(0);
			}
		}
		return cachedServiceType;
	}

	public void setServiceType(int serviceType) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putInt("cloud-service-type", serviceType);
		// commit writes synchronously, so the preference is saved before the cache changes.
		edit.commit();
		cachedServiceType = serviceType;
	}
}
