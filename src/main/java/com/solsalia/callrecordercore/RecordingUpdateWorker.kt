/*
 * Runs background database updates for call recordings as WorkManager jobs, choosing one of three
 * actions from an integer in the input data. The companion's enqueue helpers build expedited
 * one-time requests that carry that action plus a recording id or a title, and doWork dispatches
 * on the action. Refresh recomputes durations from notes and broadcasts a list refresh. Save moves
 * a recording to the inbox and marks it for cloud sync. Title update renames a recording and, when
 * a preference is set, also saves it.
 */
package com.solsalia.callrecordercore

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.database.SQLException
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.WorkerParameters
import app.cloud.CloudServiceFactory
import com.solsalia.callrecorder.R
import com.solsalia.callrecordercore.veldelin.RecordingScanWorker

class RecordingUpdateWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    /**
     * Used by the refresh path, by saveTitle and by the title-update save; it is opened and closed
     * around each operation rather than held open.
     */
    private val database: CallDatabase = CallDatabase(applicationContext)

    /**
     * Passes a null database so updateRecordingState opens and closes its own instance.
     */
    fun saveRecording(ctx: Context, recordingID: Int) {
        updateRecordingState(ctx, null, recordingID)
    }

    /**
     * Creates a CallDatabase when _db is null; a database passed in is also closed in the finally
     * block, so callers cannot rely on it staying open afterwards.
     */
    fun updateRecordingState(ctx: Context, _db: CallDatabase?, recordingID: Int) {
        var db = _db
        if (db == null) {
            db = CallDatabase(ctx)
        }
        try {
            db.openWritable()
            val recordingItem = db.getRecording(recordingID)
            // For an unknown id nothing changes, but the finally block still closes the database.
            if (recordingItem == null) {
                return
            }
            // Recordings with isKindOne set are left as they are; the others are moved to the
            // inbox first and then given a cloud location.
            if (!recordingItem.isKindOne) {
                db.moveToInboxRecording(recordingItem)
                // When sync is possible, isSourceTwo recordings get location 10 and a sync of all,
                // and the rest get 3 and a plain sync request; when it is not, only isSourceTwo
                // recordings are marked (9) and synced, and the rest just stay in the inbox.
                if (canSync(ctx)) {
                    if (recordingItem.isSourceTwo) {
                        db.setCloudLocation(recordingItem, 10)
                        db.requestCloudSyncAll()
                    } else {
                        db.setCloudLocation(recordingItem, 3)
                        db.requestCloudSync()
                    }
                } else if (recordingItem.isSourceTwo) {
                    db.setCloudLocation(
                        recordingItem,
                        9
                    )
                    db.requestCloudSyncAll()
                }
            }
        } finally {
            db.closeDb()
        }
    }

    private fun saveTitle(context: Context?, recordingID: Int, title: String?) {
        val callDatabase = database
        // A failed rename is only logged, so the notification below is cancelled either way.
        try {
            CallSettings.renameRecording(
                context,
                callDatabase,
                recordingID,
                title
            )
        } catch (e: SQLException) {
            Log.d("UtilsIntentService", "Failed to update comment")
        }
        RecordingNotification.getInstance().cancelNewCallNotification(context)
    }

    // Syncing needs auto-save to cloud and a service that is logged in or can log in
    private fun canSync(context: Context): Boolean {
        // With auto-save off this returns before any cloud service is created.
        val autoSave = CallSettings.isAutoSaveToCloud(context)
        if (!autoSave) return false
        // A null service means no sync; otherwise the service is initialized before its login
        // state is read, and one that needs a relogin still counts as able to sync.
        var service = CloudServiceFactory(context).createService()
        service?.initialize()
        return service != null && (service.isLoggedIn || service.needsRelogin())
    }

    private fun sendRefreshBroadcast(context: Context) {
        val localBroadcastManager = LocalBroadcastManager.getInstance(context)
        val intent = Intent()
        // Goes through LocalBroadcastManager, so only receivers registered inside this app process
        // get the refresh.
        intent.action = "com.solsalia.broadcast.refresh_recording_list"
        localBroadcastManager.sendBroadcast(intent)
    }

    /**
     * Tapping the notification opens CallSettings.recorderClass as single-top and clears the
     * activities above it.
     */
    private fun createForegroundNotification(): Notification {
        val serviceIntent: Intent =
            Intent(applicationContext, CallSettings.recorderClass)
        serviceIntent.flags =
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val contentIntent: PendingIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            serviceIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(applicationContext, "ChannelSyncing")
        // Notification channels exist only from Android O on, so the channel is created there
        // before the notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            RecordingNotification.createNotificationChannel(applicationContext, "ChannelSyncing")
        }
        builder.setSmallIcon(R.drawable.foreground_icon)
        builder.setContentTitle(applicationContext.getString(CallSettings.getEdition().getAppNameResId()))
        builder.setWhen(System.currentTimeMillis())
        builder.setContentIntent(contentIntent)
        builder.setContentText(applicationContext.getString(R.string.processing))
        return builder.build()
    }

    /**
     * WorkManager asks for this when it runs expedited work as a foreground service on older
     * Android versions; it reuses RecordingScanWorker's notification id.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        return ForegroundInfo(RecordingScanWorker.getNotificationId(), createForegroundNotification())
    }

    /**
     * A missing or unknown action reads as -1, matches no branch and still reports success; each
     * branch also ends in Result.success() unless an exception escapes.
     */
    override suspend fun doWork(): Result {
        var notes: String?
        val action = inputData.getInt(ActionKey, DefaultAction)
        if (action == ActionRefresh) {
            try {
                database.openWritable()
                // Only entries with statusCode -1 and a non-empty note are recalculated; the note
                // is parsed by ServiceUtil.parseTimeToMillis and stored as the duration in
                // milliseconds.
                val needsCalculation = database!!.uploadableRecordings as ArrayList<RecordingEntry>
                for (rec in needsCalculation) {
                    if (rec.statusCode != -1) {
                        continue
                    }
                    notes = rec.note
                    if (notes == null) {
                        continue
                    }
                    if (notes.isEmpty()) {
                        continue
                    }
                    val msec = ServiceUtil.parseTimeToMillis(notes)
                    database!!.updateDuration(rec.id, msec)
                }
            } finally {
                database!!.closeDb()
            }
            // Sent after the database is closed, so listeners reload only after the updates are
            // written.
            sendRefreshBroadcast(applicationContext)
        } else if (action == ActionSave) {
            val notificationManager =
                applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager!!.cancel(1235)
            // A missing rec-id gives -1, and saveRecording gets that value unchanged.
            val id = inputData.getInt("rec-id", -1)
            Log.d(TAG, String.format("Saving recording with id = %s", id))
            saveRecording(applicationContext, id)
        } else if (action == ActionUpdateTitle) {
            val id = inputData.getInt("rec-id", -1)
            val title = inputData.getString("title")
            // The rename runs only when a title is present and the id is not negative.
            if (title != null && id > -1) {
                Log.d(TAG, title)
                saveTitle(applicationContext, id, title)
            }
            // The setting is stored as a string; when it is unset the default "0" leaves saving
            // off, and only "1" turns it on.
            val value = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                .getString("save_on_comment_edit_exit", "0")
            if (value!!.toInt() == 1) {
                // Runs with the shared database, whether or not the rename above took place.
                updateRecordingState(applicationContext, database, id)
            }
        }

        return Result.success()
    }

    companion object {
        private const val TAG = "RecordingUpdateWorker"
        private const val ActionRefresh = 0
        private const val ActionSave = 1
        private const val ActionUpdateTitle = 2
        private const val DefaultAction = -1
        private const val ActionKey = "action"

        @JvmStatic
        fun enqueueRefresh(context: Context) {
            val refreshData: Data = Data.Builder()
                .putInt(actionKey, actionRefresh)
                .build()
            // DROP_WORK_REQUEST means the request is dropped, not run as regular work, when the
            // app has no expedited quota left.
            val request: WorkRequest =
                OneTimeWorkRequest.Builder(RecordingUpdateWorker::class.java)
                    .setExpedited(OutOfQuotaPolicy.DROP_WORK_REQUEST)
                    .setInputData(refreshData)
                    .build()
            WorkManager.getInstance(context).enqueue(request)
        }

        @JvmStatic
        fun enqueueTitleUpdate(context: Context, recordingId: Int, title: String) {
            val data = Data.Builder()
                .putInt(actionKey, actionUpdateTitle)
                .putInt("rec-id", recordingId)
                .putString("title", title)
                .build()
            val request: WorkRequest =
                OneTimeWorkRequest.Builder(RecordingUpdateWorker::class.java)
                    .setExpedited(OutOfQuotaPolicy.DROP_WORK_REQUEST)
                    .setInputData(data)
                    .build()
            WorkManager.getInstance(context).enqueue(request)
        }

        @JvmStatic
        fun enqueueSave(context: Context, recordingId: Int) {
            val data = Data.Builder()
                .putInt(actionKey, actionSave)
                .putInt("rec-id", recordingId)
                .build()
            val request: WorkRequest =
                OneTimeWorkRequest.Builder(RecordingUpdateWorker::class.java)
                    .setExpedited(OutOfQuotaPolicy.DROP_WORK_REQUEST)
                    .setInputData(data)
                    .build()
            WorkManager.getInstance(context).enqueue(request)
        }

        /**
         * Public aliases of the private constants, used by the enqueue helpers, so input data
         * built elsewhere matches what doWork reads.
         */
        val actionRefresh = ActionRefresh
        val actionUpdateTitle = ActionUpdateTitle
        val actionSave = ActionSave
        val actionKey = ActionKey
    }
}
