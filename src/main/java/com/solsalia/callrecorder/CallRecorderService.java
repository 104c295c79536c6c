/*
 * Adds nothing to RecordingService except refusing binds: onBind returns null, so any bindService
 * call receives no binder.
 */
package com.solsalia.callrecorder;

import android.content.Intent;
import android.os.IBinder;

import com.solsalia.callrecordercore.RecordingService;

/**
 * The free edition's call-recording service (DefaultAppConfig.getServiceClass). It is only
 * started, never bound.
 */
public class CallRecorderService extends RecordingService {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
