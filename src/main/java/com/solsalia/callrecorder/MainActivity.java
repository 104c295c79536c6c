/*
 * Extends the core main screen with a banner ad, a version update prompt and a check for an
 * installed pro package. onCreate sets up the ad and starts the update check. onResume binds to
 * the pro package's service when this edition is not pro and the check is enabled, and onPause
 * unbinds it. When the bound service reports status 0 from a package whose signature matches this
 * app, a flag is committed to the default shared preferences, the ad is destroyed and
 * onProUnlocked runs. The update check either shows the dialog at once or runs on a single-thread
 * executor that posts the dialog back to the UI thread, and onDestroy stops that executor.
 */
package com.solsalia.callrecorder;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.ServiceUtil;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.ads.AdFactory;
import ads.AdController;
import banner.BannerAd;
import app.calls.support.DisplayUtils;
import app.device.rules.DeviceInfo;
import update.UpdateInfo;
import versioncheck.VersionCheckException;

public class MainActivity extends com.solsalia.callrecordercore.MainActivity2
{
    /**
     * Created once in setupAds from onCreate; onPause, onResume and onDestroy call it without a
     * null check, so setupAds must have run before them.
     */
    private AdController adManager = null;

    /**
     * Only created when an update check actually runs and null otherwise, which is why onDestroy
     * checks it before stopping it.
     */
    private ExecutorService executor;

    /**
     * Set when the pro service connects and cleared on disconnect or in onPause; onPause treats
     * non-null as the sign that the service is bound and must be unbound.
     */
    private g2.b_2 remoteService = null;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Stored before the signature test, so a connection whose status is rejected is still
            // unbound in onPause.
            MainActivity.this.remoteService = g2.b_2.Stub.asInterface(service);

            // Only accept the status from a pro package signed with our own certificate
            PackageManager packageManager = MainActivity.this.getPackageManager();
            // checkSignatures compares the two installed packages; any result other than
            // SIGNATURE_MATCH, including an unknown package, returns before the status is read.
            if (packageManager.checkSignatures(MainActivity.this.getPackageName(),
                    name.getPackageName()) != PackageManager.SIGNATURE_MATCH)
            {
                Log.w("MainActivity", "Pro package signature does not match");
                return;
            }
            try
            {
                // Check the pro app's status through IPC
                if (remoteService.getStatus() == 0)
                {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                    editor.putBoolean(new String(CallSettings.timingFlagsKey), true);
                    editor.commit(); // Save changes immediately

                    // The ad goes before onProUnlocked runs; any status other than 0 leaves both
                    // the ads and the preferences unchanged.
                    adManager.destroy(); // Destroy and remove ad view
                    onProUnlocked();
                }
            }
            catch (RemoteException r)
            {
                Log.e("MainActivity", "failed IPC", r);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            MainActivity.this.remoteService = null;
        }
    };

    /**
     * Runs on the UI thread from onCreate. A null UpdateInfo skips everything, a pending update
     * shows the dialog straight away, and otherwise the check runs on a background executor only
     * when the edition says one is due.
     */
    private void startUpdateCheck()
    {
        UpdateInfo update = CallSettings.getEdition().getUpdateInfo(this);

        if (update != null)
        {
            if (update.isUpdatePending())
            {
                runOnUiThread(() -> showUpdateDialog());
                return;
            }
            if (!update.shouldCheck()) // Should check
            {
                return;
            }
            Log.d("MainActivity", "Check for version update");
            // A new single-thread executor is made for each check; onDestroy waits up to 100 ms
            // for it before forcing it down.
            executor = Executors.newSingleThreadExecutor();
            executor.execute(
                    () -> checkUpdateRequired(update));
        }
    }

    /**
     * A destroyed activity gets no dialog; show can still throw IllegalStateException once the
     * activity state is saved, and that is logged instead of crashing the app.
     */
    private void showUpdateDialog()
    {
        if (isDestroyed())
            return;

        try
        {
            new UpdateDialogFragment().show(getSupportFragmentManager(), "UPDATER");
        }
        catch (IllegalStateException ex)
        {
            Log.e("MainActivity", "Failed to load upgrade fragment - activity is probably destroyed", ex);
        }
    }

    private void showUpdateDialogAfterCheck()
    {
        if (isDestroyed())
            return;

        try
        {
            new UpdateDialogFragment().show(getSupportFragmentManager(), "UPDATER");
        }
        catch (IllegalStateException ex)
        {
            Log.e("MainActivity", "Failed to load upgrade fragment - activity is probably destroyed", ex);
        }
    }

    /**
     * Runs on the executor thread, so the dialog is posted with runOnUiThread because fragment
     * transactions must happen on the main thread. Errors from the check are only logged, and no
     * dialog appears.
     */
    private void checkUpdateRequired(UpdateInfo updateInfo)
    {
        try
        {
            // The update check may throw these without declaring them
            if (false)
            {
                throw (IOException) null;
            }
            if (false)
            {
                throw (VersionCheckException) null;
            }
            if (updateInfo != null)
            {
                if (updateInfo.isUpdateRequired())
                {
                    Log.i("MainActivity", "Version update required");
                    runOnUiThread(() -> showUpdateDialogAfterCheck());
                }
            }
        }
        catch (IOException | VersionCheckException e)
        {
            Log.e("MainActivity", "Failed to check version update", e);
        }
    }

    /**
     * The null check means the banner is built only once. The container's minimum height is set to
     * the banner's dp height converted to pixels, so the layout does not shift when the ad
     * arrives. Ad-free devices get no reserved space.
     */
    private void setupAds()
    {
        View adContainer = findViewById(R.id.adContainer1);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (adManager == null)
        {
            adManager = AdFactory.createBannerAd(this, prefs, (ViewGroup) adContainer);

            if (!DeviceInfo.isAdFree(this))    // Reserve space for ad container.
            {
                adContainer.setMinimumHeight((int) DisplayUtils.dpToPx(this,
                        ((BannerAd) adManager).getHeightDp()));
            }
            adManager.load(ServiceUtil.ScreenType.MAIN_SCREEN);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setupAds();
        startUpdateCheck();
    }

    @Override
    public void onDestroy()
    {
        adManager.destroy();
        if (executor != null)
        {
            try
            {
                // The running check gets only 100 ms; if it is still running after that, or the
                // wait is interrupted, shutdownNow interrupts the worker.
                if (!executor.awaitTermination(100, TimeUnit.MILLISECONDS))
                {
                    executor.shutdownNow();
                }
            }
            catch (InterruptedException ex)
            {
                executor.shutdownNow();
            }
            executor = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        adManager.pause();

        // Disconnect from pro service
        if (remoteService != null)
        {
            // Pairs with the bind in onResume, so each return to this screen binds again and reads
            // the pro status afresh.
            unbindService(serviceConnection);
            remoteService = null;
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        adManager.resume();

        // BIND_AUTO_CREATE starts the pro service if it is not already running. If the pro package
        // is not installed, no connection callback ever arrives.
        if (!CallSettings.getEdition().isProVersion(this) && CallSettings.getEdition().isProServiceCheckEnabled())
        {
            // Bind to the remote service of the pro package.
            Intent intent = new Intent();
            intent.setClassName("com.solsalia.callrecorderpro", "com.solsalia.callrecorderpro.RemoteService");
            intent.setAction(g2.b_2.class.getName());
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * A non-cancelable prompt that only its two buttons can close. Update opens the download page
     * in a browser, and Later just closes the dialog.
     */
    public static class UpdateDialogFragment extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            setCancelable(false);
            return new AlertDialog.Builder(requireContext())
                    .setMessage(getString(R.string.update_dialog_text))
                    .setPositiveButton(getString(R.string.update),
                            (di, i) -> openDownloadPage(di, i))
                    .setNegativeButton(getString(R.string.later),
                            (di, i) -> dismissUpdate(di, i))
                    .create();
        }

        /**
         * Does nothing; the button click closes the dialog by itself.
         */
        private static void dismissUpdate(DialogInterface dialog, int id)
        {
        }

        private void openDownloadPage(DialogInterface dialog, int id)
        {
            // Open the download URL
            String url = "https://www.app-vendor.example/call-recorder-direct-download";
            // Opens the fixed download address through CallSettings, using the hosting activity as
            // the context.
            CallSettings.openUrlInBrowser(getActivity(), url);
        }
    }
}
