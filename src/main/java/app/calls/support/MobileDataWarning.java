/*
 * Decides whether an action needs confirmation before it runs, from the network state and a stored
 * preference. checkAndRun stores the action and either runs it at once or shows a lazily built
 * MuteConfirmDialog whose Yes button runs the stored action, while No only closes it. The dialog's
 * checkbox writes the inverse of its checked state to the cloud_mobile_net_warn preference, which
 * checkAndRun reads on each call with a default of true.
 */
package app.calls.support;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CompoundButton;

import androidx.preference.PreferenceManager;

import com.solsalia.callrecorder.R;

public class MobileDataWarning {

	/**
	 * Built once by buildDialog and reused, so its texts and listeners are set only on first use.
	 */
	private MuteConfirmDialog warningDialog;

	private ConnectivityManager connectivityManager;;
	private Resources resources = null;
	private Runnable onConfirm;
	private Context context;
	private SharedPreferences prefs;

	public MobileDataWarning(Context context) {
		this.context = context;
		resources = context.getResources();
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

	}

	private Dialog buildDialog() {
		if (warningDialog == null) {
			warningDialog = new MuteConfirmDialog(context);
			warningDialog.setCheckBoxText(resources
					.getString(R.string.dont_show_again));
			warningDialog
					.setMessage(resources.getString(R.string.you_seem_connected_mobile_continue));

			warningDialog.setTitle(resources.getString(R.string.warnning));

			warningDialog.setOkButton(resources.getString(R.string.yes),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Reads the field rather than a captured value, so it runs whatever
							// action the latest checkAndRun stored.
							onConfirm.run();
						}
					});
			warningDialog.setCancelButton(resources.getString(R.string.no),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {

						}
					});

			warningDialog.setMuteChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton check,
						boolean checked) {
					prefs = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor ed = prefs.edit();
					// "don't show again" checked means the warning is turned off,
					// therefore the opposite value.
					ed.putBoolean("cloud_mobile_net_warn", !checked);
					ed.commit();
				}
			});
		}

		return warningDialog;
	}

	public boolean isMobileConnected() {
		NetworkInfo info = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// getNetworkInfo returns null when the device has no network of that type, which counts as
		// not connected.
		return (info != null) ? info.isConnected() : false;
	}

	public boolean isWifiConnected() {
		NetworkInfo info = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return (info != null) ? info.isConnected() : false;
	}

	/**
	 * Runs onConfirm directly when connected and the mobile warning is not
	 * needed. Otherwise shows the warning dialog, which runs onConfirm when the
	 * user confirms.
	 * 
	 * @param onConfirm
	 */
	public void checkAndRun(Runnable onConfirm) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean showCellularWarning = prefs.getBoolean(
				"cloud_mobile_net_warn", true);

		this.onConfirm = onConfirm;
		// Cases: warning on and mobile connected shows the dialog; otherwise any mobile or wifi
		// connection runs the action at once, for example wifi only with the warning on; no
		// connection at all shows the dialog whatever the preference.
		if (showCellularWarning && isMobileConnected()) {
			Dialog dialog = buildDialog();
			dialog.show();
		} else {
			if (isMobileConnected() || isWifiConnected()) {
				onConfirm.run();
			} else {
				// no network connection - ask before running
				Dialog dialog = buildDialog();
				dialog.show();
			}
		}

	}
}
