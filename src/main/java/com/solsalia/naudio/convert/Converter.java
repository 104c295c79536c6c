/*
 * Runs one native audio job, chosen by an action code, on a background thread and reports to a
 * ConvertListener. prepare sets the native context that every AudioRecorderLib call here receives,
 * so it must run before start. setRange, setGain and the listener are optional. ConvertThread runs
 * convert, waits for it on success, sets the completion flag, notifies the listener and then
 * destroys the context. A second thread polls getProgress once per second and forwards each change
 * until the flag is set.
 */
package com.solsalia.naudio.convert;

import android.annotation.TargetApi;
import android.util.Log;

import com.solsalia.naudio.AudioRecorderLib;

@TargetApi(21)
public class Converter {
    /**
     * Action codes passed to convert; ConverterFactory builds with CONVERT and CUT.
     */
    public static final int CONVERT = 3;
    public static final int CUT = 2;
    private static final String TAG = "AudioConv-Dec";
    public static final int DECODE = 0;
    public static final int ENCODE = 1;
    private static final int MSG_ON_START = 2;
    private static final int MSG_WAIT_COMPLATE = 3;
    public static final int RECORD = 4;
    private int action;
    /**
     * Set by ConvertThread before the listener is called; the progress thread stops once it sees
     * it.
     */
    private boolean complate;
    private int gainDb;
    private ConvertListener listener;
    /**
     * Native context from prepare, reset to 0 by destroy after each run.
     */
    private long nctx;
    private long rangeEnd;
    private long rangeStart;
    private String srcFilePath;
    private ConvertThread thread;
    private String tgtFilePath;

    // The native library libaudio-recorder is not in the tree: its stand-in AudioRecorderLib does the work.
    private int convert() { return AudioRecorderLib.convert(nctx, action, srcFilePath, tgtFilePath, rangeStart, rangeEnd, gainDb); }

    /**
     * After release, nctx is 0, so later getProgress or stop calls pass 0 instead of the released
     * context.
     */
    private void destroy() { AudioRecorderLib.destroy(nctx); nctx = 0; }

    public long getProgress() { return AudioRecorderLib.getProgress(nctx); }

    public void prepare() { nctx = AudioRecorderLib.prepare(); }

    public int stop() { return AudioRecorderLib.stop(nctx); }

    private void waitforIt() { AudioRecorderLib.waitforIt(nctx); }

    Converter(int action, String srcPath, String tgtPath) {
        this.complate = false;
        this.srcFilePath = srcPath;
        this.tgtFilePath = tgtPath;
        // Without setRange, -1 for both ends is what convert receives.
        this.rangeStart = -1;
        this.rangeEnd = -1;
        this.gainDb = 0;
        this.action = action;
    }

    private void onComplete() {
        if (this.listener != null) {
            this.listener.onComplete(this.srcFilePath, this.tgtFilePath);
        }
    }

    private void onProgressUpdate(long lSec) {
        if (this.listener != null) {
            this.listener.onProgressUpdate(lSec);
        }
    }

    private void onError() {
        if (this.listener != null) {
            this.listener.onError();
        }
    }

    public void setGain(int value) {
        this.gainDb = value;
    }

    public void setOnConvertCompleteListener(ConvertListener listener) {
        this.listener = listener;
    }

    public void setRange(long start, long end) {
        this.rangeStart = start;
        this.rangeEnd = end;
    }

    public void start() {
        this.thread = new ConvertThread();
        this.thread.start();
    }

    class ConvertThread extends Thread {
        ConvertThread() {
        }

        @Override
        public void run() {
            // Report progress changes once per second until the conversion completes
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Starting at 0 means a first reading of 0 is not reported. For example,
                    // readings 0, 3, 3, 7 produce updates for 3 and 7 only.
                    long lSec = 0;
                    while (true) {
                        long curLSec = Converter.this.getProgress();
                        // Checked after reading, so a reading taken once the job is complete is
                        // dropped, not reported.
                        if (Converter.this.complate) {
                            return;
                        }
                        if (lSec != curLSec) {
                            Converter.this.onProgressUpdate(curLSec);
                            lSec = curLSec;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // An interrupt ends the polling for good.
                            return;
                        }
                    }
                }
            }).start();
            // Zero from convert means success; any other value goes straight to onError without
            // waiting.
            if (Converter.this.convert() == 0) {
                Converter.this.waitforIt();
                Log.d(Converter.TAG, "done");
                // The flag is set before the listener runs, so the poller stops reporting around
                // completion.
                Converter.this.complate = true;
                Converter.this.onComplete();
            } else {
                Log.e(Converter.TAG, "AudioConv Failed to convert!!!");
                Converter.this.complate = true;
                Converter.this.onError();
            }
            // Runs after either outcome, releasing the native context.
            Converter.this.destroy();
        }
    }
}
