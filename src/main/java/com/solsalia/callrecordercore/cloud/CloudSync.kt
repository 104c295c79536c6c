package com.solsalia.callrecordercore.cloud

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.solsalia.callrecordercore.ServiceUtil
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import sync.SyncListener

/**
 * Runs one SyncService action (recs: the recording ids of a download, action 9) and suspends until
 * the service's "sync.finished" broadcast, telling the listener when the run begins and ends.
 */
class CloudSync(private val context: Context, private val listener: SyncListener) {

    suspend fun sync(action: Int, recs: IntArray?) {
        listener.onSyncBegin()
        try {
            suspendCancellableCoroutine<Unit> { continuation ->
                val broadcasts = LocalBroadcastManager.getInstance(context)
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(receiverContext: Context, intent: Intent) {
                        broadcasts.unregisterReceiver(this)
                        if (continuation.isActive) continuation.resume(Unit)
                    }
                }
                broadcasts.registerReceiver(receiver, IntentFilter("com.solsalia.broadcast.sync.finished"))
                continuation.invokeOnCancellation { broadcasts.unregisterReceiver(receiver) }

                val intent = Intent(context, SyncService::class.java)
                intent.putExtra("action", action)
                if (recs != null) intent.putExtra("recs", recs)
                ServiceUtil.startServiceCompat(context, intent)
            }
        } catch (e: Exception) {
            listener.onSyncError()
            throw e
        }
        listener.onSyncDone()
    }
}
