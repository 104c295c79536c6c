/*
 * Singleton playback and waveform access for one audio file, backed by native methods from the
 * audio-recorder library. As a HandlerThread it creates its Handler in onLooperPrepared, so the
 * thread must be started before audioPlay, audioPause, audioStop or destroy post their messages.
 * Those messages then run the native start, pause, stop and teardown on the editor's own looper.
 * Teardown also quits the looper, which leaves an instance unusable, and createInstance replaces
 * any existing one. The static updateMsg and updatePlayback forward to the current instance and do
 * nothing when there is none.
 */
package com.solsalia.naudio.editor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class Editor extends HandlerThread {
    /**
     * Message codes for handleMessage, whose switch uses the same numbers 0 to 3.
     */
    public static final int MSG_PAUSE = 1;
    public static final int MSG_QUIT = 3;
    public static final int MSG_START = 0;
    public static final int MSG_STOP = 2;
    private static final String TAG = "NAudio_Editor";
    private static Editor editor = null;
    private String fileName;
    private Handler handler;
    private boolean isStarted;
    private PlaybackListener listener;
    /**
     * Set back to 0 after nativeDestroy in the quit message.
     */
    private long nativeObj = 0;
    private Thread updateThread;
    /**
     * Cached waveform values, filled by getValues.
     */
    float[] values;

    public native int getCurrentFrame();

    public native int getFrameCount();

    public native int getFrameValue(int index);

    public native int getMaxFrameValue();

    public native int getStreamState();

    public native boolean isPlaying();

    public native void nativeDestroy();

    public native int nativeOpen();

    private native void playbackPause();

    private native void playbackStart();

    private native void playbackStop();

    public native int seekFrame(int frame);

    static {
        // Loaded when the class initializes, before any native method can be called.
        System.loadLibrary("audio-recorder");
    }

    private Editor() {
        super("Editor");
    }

    /**
     * destroy only posts a quit message, so the old instance tears down on its own thread after
     * the field is already cleared.
     */
    public static synchronized void clearInstance() {
        if (editor != null) {
            editor.destroy();
            editor = null;
        }
    }

    /**
     * Unlike getInstance, always returns a new Editor, destroying any current one first; the
     * thread is not started here.
     */
    public static synchronized Editor createInstance() {
        if (editor != null) {
            editor.destroy();
            editor = null;
        }
        editor = new Editor();
        return editor;
    }

    /**
     * Creates the instance lazily but does not start its thread.
     */
    public static synchronized Editor getInstance() {
        if (editor == null) {
            editor = new Editor();
        }
        return editor;
    }

    private void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                playbackStart();
                return;
            case 1:
                playbackPause();
                return;
            case 2:
                playbackStop();
                return;
            // Teardown order: destroy the native side, clear the handle, then quit the looper so
            // no later message is handled.
            case 3:
                nativeDestroy();
                this.nativeObj = 0;
                quit();
                return;
            default:
                return;
        }
    }

    private void onPlaybackUpdate() {
        onPlaybackUpdate(false);
    }

    private void onPlaybackUpdate(boolean force) {
    }

    /**
     * Code 0 sets isStarted and creates the polling thread, whose loop calls onPlaybackUpdate
     * every 20 ms while the flag holds. Code 1 clears the flag, joins that thread and drops it.
     */
    private void onUpdateMsg(int msg) {
        switch (msg) {
            case 0:
                this.isStarted = true;
                this.updateThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (Editor.this.isStarted) {
                            Editor.this.onPlaybackUpdate();
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                });
                return;
            case 1:
                this.isStarted = false;
                try {
                    this.updateThread.join();
                } catch (InterruptedException e) {
                }
                this.updateThread = null;
                return;
            default:
                return;
        }
    }

    public static void updateMsg(int msg) {
        if (editor != null) {
            editor.onUpdateMsg(msg);
        }
    }

    public static void updatePlayback() {
        if (editor != null) {
            editor.onPlaybackUpdate();
        }
    }

    public void audioPause() {
        this.handler.sendEmptyMessage(1);
    }

    public void audioPlay() {
        this.handler.sendEmptyMessage(0);
    }

    public void audioStop() {
        this.handler.sendEmptyMessage(2);
    }

    public void destroy() {
        this.handler.sendEmptyMessage(3);
    }

    public float[] getValues() {
        // Built only when the cache is null or empty. A file with 0 frames is therefore queried
        // again on every call; otherwise later calls return the same array.
        if (this.values == null || this.values.length == 0) {
            this.values = new float[getFrameCount()];
            for (int i = 0; i < getFrameCount(); i++) {
                this.values[i] = (float) getFrameValue(i);
            }
        }
        return this.values;
    }

    @Override
    protected void onLooperPrepared() {
        this.handler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Editor.this.handleMessage(msg);
            }
        };
    }

    public int open(String fileName) {
        this.fileName = fileName;
        // fileName is stored before nativeOpen, which takes no arguments, and its result is
        // returned unchanged.
        return nativeOpen();
    }

    public void seekBeginning() {
        // Moves to the first frame and forces an update; the seek result is ignored.
        seekFrame(0);
        onPlaybackUpdate(true);
    }

    public void setPlaybackListener(PlaybackListener playbackListener) {
    }
}
