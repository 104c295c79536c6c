package com.solsalia.audioservice;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import recorder.ContactLookup;
import recorder.RecorderControls;
import recorder.RecordingTarget;
import recorder.PlaybackListener;

// Wrap the service binding
// Use getService to get access to the service, use getControls to manage the playback
public class MediaServiceConnection implements ServiceConnection {
    /**
     * Null until the service connects and again after it disconnects.
     */
    private MediaService service;
    private PlaybackListener listener;
    private ContactLookup callback;
    private RecorderControls controls;

    public MediaService getService() {
        return service;
    }

    /**
     * Created lazily, and the same instance is reused for every later call.
     */
    public RecorderControls getControls() {
        if (controls == null) {
            controls = new ServiceControlImpl();
        }

        return controls;
    }

    /**
     * Stored so the listener is applied again once the service connects.
     */
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
        if (service == null) {
            return;
        }
        service.setStateListener(listener);
    }

    public void setCallback(ContactLookup callback) {
        this.callback = callback;
        if (service == null) {
            return;
        }
        service.setPositionListener(callback);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder localBinder) {
        MediaService.LocalBinder binder = (MediaService.LocalBinder) localBinder;
        service = binder.getService();
        // The position callback is forwarded only when a state listener is also set.
        if (listener != null) {
            service.setStateListener(listener);
            service.setPositionListener(callback);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        if (service != null) {
            // Only the state listener is detached. The position callback stays registered on the
            // service.
            service.setStateListener(null);
        }
        service = null;
    }

    /**
     * Each control does nothing, or returns false, while disconnected. The controls map onto the
     * service's recording methods, not playback methods.
     */
    private class ServiceControlImpl implements RecorderControls {
        @Override
        public void stop() {
            if (service == null) return;
            service.stopRecording();
        }

        @Override
        public void pause() {
            if (service == null) return;
            service.pauseRecording();
        }

        @Override
        public boolean isRecording() {
            return service != null && service.isRecording();
        }

        @Override
        public void start(RecordingTarget mode) {
            if (service == null) return;
            service.playRecordedFile(mode);
        }
    }
}
