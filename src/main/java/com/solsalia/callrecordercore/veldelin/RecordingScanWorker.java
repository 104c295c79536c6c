/*
 * Runs one scan of the built-in recorder's folder with the work request's input. When the scan
 * returns 0 and more than one attempt remains, it schedules the next scan with one attempt fewer;
 * attempts 3 allows at most three scans. The worker always reports success, so retries come from
 * the new request, not from WorkManager's own retry.
 */
package com.solsalia.callrecordercore.veldelin;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.veldelin.VeldeLin;

/**
 * Scans the built-in recorder's folder (VeldeLin.scheduleScanWithRetry). When nothing new is found
 * and attempts are left, the scan is scheduled again.
 */
public class RecordingScanWorker extends Worker {

    /**
     * The id of the foreground notification of the recording background work.
     */
    public static int getNotificationId() {
        return 1005;
    }

    public RecordingScanWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        // The default of 1 means a request without this key scans once.
        int attempts = input.getInt("attempts", 1);
        int delay = input.getInt("delay", 0);
        boolean anyFile = input.getBoolean("any_file", true);
        int callType = input.getInt("call_type", 0);
        long callStart = input.getLong("call_start", 0L);
        // callEnd is not used by the scan here; it is only passed on to the next request.
        long callEnd = input.getLong("call_end", 0L);
        boolean notify = input.getBoolean("notify", false);

        VeldeLin veldeLin = VeldeLin.getInstance(getApplicationContext());
        if (veldeLin.scan(anyFile, callType, callStart, notify) == 0 && attempts > 1) {
            veldeLin.scheduleScanWithRetry(attempts - 1, delay, anyFile, callType, callStart, callEnd, notify, true);
        }
        return Result.success();
    }
}
