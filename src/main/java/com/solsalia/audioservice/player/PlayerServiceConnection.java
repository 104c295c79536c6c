package com.solsalia.audioservice.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import kotlin.jvm.internal.Intrinsics;

import playback.PlaybackController;
import playback.PlaybackListener;
import playback.PlayItem;
import playback.PlaybackProfile;

/**
 * Wraps the PlayerService binding. The controls forward to the service while connected.
 */
public abstract class PlayerServiceConnection implements ServiceConnection {

    private PlayerService service;
    private PlaybackListener listener;
    private PlaybackController controls;

    /**
     * Returns null while the connection is not bound.
     */
    public static final PlayerService getService(PlayerServiceConnection serviceConnection) {
        return serviceConnection.service;
    }


    public final PlaybackController getControls() {
        if (controls == null) {
            controls = new PlayerControlsImpl();
        }

        return controls;
    }

    /**
     * The listener is stored so onServiceConnected can apply it to a service bound later.
     */
    public final void setListener(PlaybackListener listener) {
        this.listener = listener;
        if (service == null) {
            return;
        }
        if (service != null) {
            service.setListener(listener);
        }
    }



    @Override
    public void onServiceConnected(ComponentName className, IBinder localBinder) {
        PlayerService.LocalBinder binder = (PlayerService.LocalBinder) localBinder;
        // A null binder leaves the service unset. A binder of another type fails the cast above.
        service = binder != null ? binder.getService() : null;
        if (listener != null && service != null) {
            service.setListener(listener);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        if (service != null) {
            // The listener is detached from the service before the reference is dropped.
            service.setListener(null);
        }
        service = null;
    }

    /**
     * Every control does nothing while disconnected. Getters then return null, 0 or false.
     */
    private final class PlayerControlsImpl implements PlaybackController {

        @Override
        public String getFilePath() {
            return service != null ? service.getFilePath() : null;
        }

        @Override
        public void setBoostEnabled(boolean isLooping) {
            if (service != null) {
                service.setLooping(isLooping);
            }
        }

        @Override
        public void setPlayItem(PlayItem playItem) {
            // A null item throws here, before the connection check, so it fails even while
            // disconnected.
            Intrinsics.checkNotNullParameter(playItem, "playItem");

            if (service != null) {
                service.togglePlayback(playItem);
            }

        }

        @Override
        public void setPosition(int seconds) {
            if (service != null) {
                service.setPosition(seconds);
            }

        }

        @Override
        public void pause() {
            if (service != null) {
                service.pause();
            }
        }

        @Override
        public void setProfile(PlaybackProfile profile) {
            // A null profile throws here, even while disconnected.
            Intrinsics.checkNotNullParameter(profile, "profile");

            if (service != null) {
                service.setProfile(profile);
            }
        }

        @Override
        public void stop() {
            if (service != null) {
                service.stop();
            }

        }

        @Override
        public void seekTo(int posSeconds) {
            if (service != null) {
                service.seekTo(posSeconds);
            }
        }

        @Override
        public int getPosition() {
            // A disconnected connection reports position 0, not an error.
            return service != null ? service.getPosition() : 0;
        }

        @Override
        public boolean isPlaying() {
            return service != null && service.isPlaying();
        }

        @Override
        public void play(PlayItem playItem) {
            Intrinsics.checkNotNullParameter(playItem, "playItem");

            if (service != null) {
                service.startPlayback(playItem);
            }

        }

        @Override
        public void resume() {
            if (service != null) {
                service.resume();
            }
        }
    }

}
