/*
 * Puts a yes/no warning dialog in front of an action that needs the network. guardMobileData
 * stores the caller's callback and reads the warning preference, then either shows the lazily
 * built dialog or runs the callback at once. The dialog's OK button later runs whichever callback
 * was stored last. A checkbox on the dialog writes the same preference key that guardMobileData
 * reads, so checking it turns off the mobile-data warning on later calls.
 */
package app.prefs;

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

public class MobileDataWarner {
    private Context context;
    private ConnectivityManager connectivityManager;
    private Resources resources = null;
    private MutableDialog warningDialog;
    /**
     * Replaced on every guardMobileData call, and read by the OK listener of the one cached dialog
     * when it is clicked, so OK runs the most recent callback.
     */
    private Runnable onConfirm;
    private SharedPreferences prefs;

    public MobileDataWarner(Context context) {
        this.context = context;
        resources = context.getResources();
        connectivityManager = (ConnectivityManager)  this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Creates the dialog only on the first call and returns the same instance after that, so its
     * listeners are attached once.
     */
    private Dialog buildDialog() {
        if (warningDialog == null) {
            warningDialog = new MutableDialog(context);
            warningDialog.setMuteText(resources.getString(R.string.dont_show_again));
            warningDialog.setMessage(resources.getString(R.string.you_seem_connected_mobile_continue));
            warningDialog.setTitle(resources.getString(R.string.warnning));

            warningDialog.setOkButton(resources.getString(R.string.yes), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onConfirm.run();
                }
            });
            // The No listener is empty, so declining never runs the stored callback.
            warningDialog.setCancelButton(resources.getString(R.string.no), new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            warningDialog.setMuteListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor edit = prefs.edit();
                    // Stored inverted: checking the box saves false, which stops guardMobileData
                    // from warning about mobile data.
                    edit.putBoolean("cloud_mobile_net_warn", !isChecked);
                    edit.commit();

                }
            });
        }
        return warningDialog;
    }

    public boolean isMobileConnected() {
        NetworkInfo ni = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // A missing NetworkInfo for the type counts as not connected.
        return ni != null ? ni.isConnected() : false;
    }

    public boolean isWifiConnected() {
        NetworkInfo ni = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return ni != null ? ni.isConnected() : false;
    }

    public void guardMobileData(Runnable onConfirm) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean warn = prefs.getBoolean("cloud_mobile_net_warn", true);
        this.onConfirm = onConfirm;
        if (warn && isMobileConnected()) {
            buildDialog().show();
            return;
        }
        // With neither mobile nor Wi-Fi connected, the dialog is shown whatever the saved
        // preference says.
        if (!isMobileConnected() && !isWifiConnected()) {
            buildDialog().show();
            return;
        }
        onConfirm.run();
    }
}
