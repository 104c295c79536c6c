/*
 * Process-wide holder of a native audio configuration handle. getInstance creates it under a lock
 * and keeps it only when AudioRecorderLib.confInit, given the device SDK level, returns a nonzero
 * handle, so callers must handle a null result. destroyInstance, destroy and finalize clear the
 * handle.
 */
package com.solsalia.naudio;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Build;

public class Conf {
    private static final String TAG = "AudioConf";
    private static Conf instance = null;
    private static final Object lock = new Object();
    /**
     * Zero means no handle; init treats a zero result as failure.
     */
    protected long systemCtx = 0;
    private int sdkLevel = Build.VERSION.SDK_INT;

    // The native library libaudio-recorder is not in the tree: its stand-in AudioRecorderLib answers.
    private boolean init() { systemCtx = AudioRecorderLib.confInit(sdkLevel); return systemCtx != 0; }

    private Conf() {
    }

    public static void destroyInstance() {
        // The same lock as getInstance, so clearing cannot interleave with creation.
        synchronized (lock) {
            if (instance != null) {
                instance.destroy();
                instance = null;
            }
        }
    }

    public static Conf getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new Conf();
                if (!instance.init()) {
                    // A failed init leaves nothing cached, so the next getInstance call tries
                    // again.
                    instance = null;
                }
            }
            return instance;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    /**
     * Only clears the handle field.
     */
    public void destroy() { systemCtx = 0; }

    public native boolean phase1(Context context, AudioRecord audioRecord, int sampleRate, int bufferSize);

    public native void phase2();

    public native void setPhase(int phase);
}
