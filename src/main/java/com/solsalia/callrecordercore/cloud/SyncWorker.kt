/*
 * Runs a cloud sync of recordings as a WorkManager coroutine job, passing the worker itself to
 * CloudSync as the listener for sync callbacks, of which only completion is logged.
 */
package com.solsalia.callrecordercore.cloud

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import sync.SyncListener

class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params), SyncListener {
    companion object {}

    private val cloudSync = CloudSync(context, this)

    override suspend fun doWork(): Result {
        Log.d("SyncWorker", "Sync worker started")
        return try {
            syncRecordings()
            Result.success()
        } catch (e: Exception) {
            // Any exception from the sync marks this work as failed, and WorkManager does not
            // retry it, since failure rather than retry is returned.
            Result.failure()
        }
    }

    override fun onSyncBegin() = Unit

    override fun onSyncDone() {
        Log.d("SyncWorker", "Sync done")
    }

    override fun onSyncError() = Unit

    override fun onUploadState(uploading: Boolean) = Unit

    override fun onDownloadState(uploading: Boolean) = Unit

    suspend fun syncRecordings() {
        cloudSync.sync(1, null)
    }

}
