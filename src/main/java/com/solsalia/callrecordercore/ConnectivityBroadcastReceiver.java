/*
 * Starts the sync service with action 1 on platform versions below N, when the connectivity state
 * leaves exactly one of Wi-Fi or mobile connected. Nothing starts when both are connected or
 * neither is.
 */
package com.solsalia.callrecordercore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.solsalia.callrecordercore.cloud.SyncService;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Do not trigger changes in these versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            return;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiInfo;
        wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        NetworkInfo mobileInfo;
        mobileInfo = connectivityManager.getNetworkInfo(
                ConnectivityManager.TYPE_MOBILE);

        // A network type the manager does not report counts as disconnected.
        boolean wifiConnected = wifiInfo != null
                ? wifiInfo.isConnected()
                : false;
        boolean mobileConnected = mobileInfo != null
                ? mobileInfo.isConnected()
                : false;

        // The same as wifiConnected != mobileConnected: Wi-Fi up with mobile down starts a sync,
        // but both up or both down does not.
        if (wifiConnected && !mobileConnected || mobileConnected && !wifiConnected)
        {
            Intent syncIntent = new Intent(context, SyncService.class);
            syncIntent.putExtra("action", 1);
            ServiceUtil.startServiceCompat(context, syncIntent);
        }
    }
}
