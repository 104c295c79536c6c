/*
 * Adds a loudness boost to the simple player, offered only while audio plays through the device
 * speaker. A broadcast receiver, registered in onResume and removed in onPause, follows headset
 * and Bluetooth routing and shows or hides the loudness menu item; hiding also resets the boost
 * stage and closes the dialog. The stage is stored through ServiceUtil and applied to the player
 * when it uses its custom decoder. The menu item and volume keys at full volume open a
 * LoudnessDialog whose result sets the stage, and fragmentLaunchPending keeps one launch in
 * flight.
 */
package com.solsalia.callrecordercore.player;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;

import app.calls.support.AdLog;

import app.device.rules.DeviceInfo;

import java.util.concurrent.atomic.AtomicBoolean;

public class SimplePlayerActivityLowLevel extends SimplePlayerActivity implements View.OnTouchListener, LoudnessDialog.Listener {

    /**
     * Created in onCreate; true from the start of a dialog launch until onLoudnessDialogResult or
     * a failed show clears it.
     */
    private AtomicBoolean fragmentLaunchPending = null;
    private AtomicBoolean playbackFlag = null;
    private LoudnessDialog loudnessDialog = null;
    private IntentFilter aclConnectedFilter = null;
    private IntentFilter aclDisconnectedFilter = null;
    private IntentFilter a2dpStateFilter = null;

    private AudioRouteReceiver audioRouteReceiver = null;

    private Menu optionsMenu2 = null;
    private IntentFilter headsetFilter = null;
    /**
     * Updated only by the headset-plug broadcast, so it stays false until the receiver has
     * delivered one.
     */
    private boolean headsetPlugged = false;

    private AudioManager audioManager2 = null;

    private class AudioRouteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A2DP connection state is used on newer SDKs and ACL connect/disconnect on older
            // ones, matching the filters registered in onResume.
            if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                AdLog.log("PlayerActivityLowLevel", "ACTION_CONNECTION_STATE_CHANGED");
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);

                switch (state) {
                    case BluetoothProfile.STATE_CONNECTED:
                        setLoudnessMenuVisible(false);
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // The item reappears only if no wired headset is still plugged in; showing
                        // it does not change the boost stage.
                        if (!isHeadsetPlugged()) {
                            showLoudnessItem();
                        }
                        break;
                }

            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

                setLoudnessMenuVisible(false);

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

                if (!isHeadsetPlugged()) {
                    showLoudnessItem();
                }

            } else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // The headset extra uses 0 for unplugged and 1 for plugged; any other value,
                // including the -1 default, leaves the state unchanged.
                int state = intent.getIntExtra("state", -1);

                switch (state) {
                    case 0:
                        headsetPlugged = false;

                        if (!isBluetoothAudioOn()) {
                            showLoudnessItem();
                        }

                        break;
                    case 1:
                        headsetPlugged = true;
                        setLoudnessMenuVisible(false);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private synchronized void dismissLoudnessDialog() {
       if (loudnessDialog != null) {
           // isAdded guards against dismissing a dialog that was created but never attached or has
           // already been removed.
           if (loudnessDialog.isAdded()) {
               loudnessDialog.dismiss();
           }
       }
    }

    private void showLoudnessItem() {
            setLoudnessItemVisible(true);
    }

    private boolean isBluetoothAudioOn() {
        if (audioManager2 != null) {
            // Counts both A2DP media streaming and SCO as Bluetooth output; with no AudioManager
            // it reports false.
            return audioManager2.isBluetoothA2dpOn() | audioManager2.isBluetoothScoOn();
        }

        return false;
    }

    @Override
    public void setLoudnessMenuVisible(boolean visible) {
        // Any visibility change first drops the boost to stage 0 and closes an open dialog, so a
        // boost does not carry over when audio moves to a headset or Bluetooth.
        resetPlaybackVolume();
        dismissLoudnessDialog();
        setLoudnessItemVisible(visible);
    }

    private boolean isVolumeAtMax() {

        if (audioManager2 != null) {
            // Reports true when no AudioManager is available, so the volume-key checks then treat
            // volume as full.
            if (audioManager2.getStreamVolume(AudioManager.STREAM_MUSIC) < audioManager2.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                return false;
            }
        }

        return true;
    }

    private boolean isHeadsetPlugged() {
        return headsetPlugged;
    }

    private void setVolumeToMax()  {

        if (audioManager2 != null) {
            audioManager2.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager2.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        }
    }

    /**
     * Returns false without showing anything when a dialog is visible or audio goes to a
     * headset or Bluetooth.
     */
    private boolean showLoudnessDialogIfNeeded(boolean showDismissButton) {

        if ((loudnessDialog != null && loudnessDialog.isVisible()) || isHeadsetPlugged() || isBluetoothAudioOn()) {
            return false;
        }

        return showLoudnessDialog(showDismissButton);
    }

    /**
     * Item id 3 is the one added in onCreateOptionsMenu; before the menu exists, or when the item
     * was not added, this does nothing.
     */
    private void setLoudnessItemVisible(boolean isVisible) {
        if (optionsMenu2 != null) {
            MenuItem loudnessItem = optionsMenu2.findItem(3);
            if (loudnessItem != null) {
                loudnessItem.setVisible(isVisible);
            }
        }
    }

    private boolean showLoudnessDialog(boolean showDismissButton) {

        // This method returns early for headset or Bluetooth output only while the
        // show_loudness_warning_dialog preference is true, its default.
        if ((isBluetoothAudioOn() || isHeadsetPlugged()) && ServiceUtil.getBooleanPref(this, "show_loudness_warning_dialog", true)) {
            return false;
        }

        // compareAndSet allows only one launch at a time. The flag is cleared in
        // onLoudnessDialogResult, or here if showing throws. While a launch is pending, this still
        // returns true.
        if (fragmentLaunchPending.compareAndSet(false, true)) {

            try {
                new LoudnessDialog();
                // The dialog is built from the currently stored boost stage and the caller's
                // showDismissButton choice, and is handed the player.
                loudnessDialog = LoudnessDialog.newInstance(ServiceUtil.getSrModelStage(), showDismissButton);
                loudnessDialog.setAudioPlayer(audioPlayer);
                FragmentManager fm = getSupportFragmentManager();
                loudnessDialog.show(fm, "");

            } catch (Exception ex) {
                fragmentLaunchPending.set(false);
                return false;
            }
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentLaunchPending = new AtomicBoolean(false);
        playbackFlag = new AtomicBoolean(false);
        // The receiver and filters are built once here but registered only while the activity is
        // resumed.
        this.audioManager2 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        audioRouteReceiver = new AudioRouteReceiver();

        headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        aclConnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        aclDisconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        a2dpStateFilter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        optionsMenu2 = menu;

        if (!shareMode) {
            // Item id 3 is what setLoudnessItemVisible looks up; in share mode no item is added,
            // so later visibility calls do nothing.
            MenuItem item = menu.add(Menu.NONE, 3, Menu.NONE, resources.getString(R.string.loudness_level));
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);

            // Starts hidden when audio already goes to a headset or Bluetooth; later route
            // broadcasts toggle it.
            if (isHeadsetPlugged() || isBluetoothAudioOn()) {
                setLoudnessItemVisible(false);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The superclass result is returned unchanged, even for the home and loudness cases
        // handled below.
        boolean handled = super.onOptionsItemSelected(item);

        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {

            String title = item.getTitle().toString();

            if (title.equals(resources.getString(R.string.loudness_level))) {

                // Media volume is raised to maximum before the dialog opens, matching the rule
                // elsewhere that a stage above 0 only survives at full volume.
                if (!isVolumeAtMax()) {
                    setVolumeToMax();
                }

                showLoudnessDialogIfNeeded(false);
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // One unregisterReceiver call removes the receiver from every filter registered in
        // onResume.
        unregisterReceiver(audioRouteReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ContextCompat.registerReceiver(this, audioRouteReceiver, headsetFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Only one Bluetooth source is registered at a time: ACL broadcasts when the SDK value is
        // below 11, otherwise the A2DP state broadcast.
        if (DeviceInfo.getSdkInt() < 11) {
            ContextCompat.registerReceiver(this, audioRouteReceiver, aclConnectedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, audioRouteReceiver, aclDisconnectedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, audioRouteReceiver, a2dpStateFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    protected void onPlayerReady()  {

        // Example: with stage 2 stored and media volume below maximum, the stage becomes 0 here;
        // the player gets the stage as its volume only when it uses the custom decoder.
        if (!isVolumeAtMax() && ServiceUtil.getSrModelStage() > 0) {
            ServiceUtil.setSrModelStage(0);
        }

        if (audioPlayer != null && audioPlayer.isCustomDecoder()) {
            audioPlayer.setVolume(ServiceUtil.getSrModelStage());
        }
    }

    @Override
    public void onLoudnessDialogResult(int level) {
        ServiceUtil.setSrModelStage(level);
        fragmentLaunchPending.set(false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Volume keys get special handling only while something is playing.
        if (audioPlayer == null || !audioPlayer.isPlaying()) {
            return super.dispatchKeyEvent(event);
        }

        // Volume up below full volume resets the boost and lets the system raise the volume; at
        // full volume the key is consumed only if a dialog was shown or a launch is pending.
        if (event.getKeyCode() ==  KeyEvent.KEYCODE_VOLUME_UP) {
            if (!isVolumeAtMax()) {
                ServiceUtil.setSrModelStage(0);
                return super.dispatchKeyEvent(event);
            } else {
                if (showLoudnessDialogIfNeeded(true)) {
                    return true;
                }
            }

        } else  if (event.getKeyCode() ==  KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Example: at stage 2 and full volume, volume down opens the dialog instead of
            // lowering the volume; at stage 0, or below full volume, the key resets the stage and
            // goes to the system.
            if (ServiceUtil.getSrModelStage() > 0 && isVolumeAtMax()) {
                if (showLoudnessDialogIfNeeded(true)) {
                    return true;
                }
            } else {
                ServiceUtil.setSrModelStage(0);
                return super.dispatchKeyEvent(event);
            }
        }

        return super.dispatchKeyEvent(event);
    }

    protected void resetPlaybackVolume() {
            // Storing 0 first means a custom-decoder player is set to stage 0 right after.
            ServiceUtil.setSrModelStage(0);

            if (audioPlayer != null && audioPlayer.isCustomDecoder()) {
                audioPlayer.setVolume(ServiceUtil.getSrModelStage());
            }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves every touch to the view's normal handling.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        super.onCompletion(mp);
        // Closes the loudness dialog once playback finishes.
        dismissLoudnessDialog();
    }
}
