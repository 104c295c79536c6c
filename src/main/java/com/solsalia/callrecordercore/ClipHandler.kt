/*
 * Receives finished clip requests as a ClipListener, stores each as a recording row and posts a
 * notification that opens ShareActivity for that row. onNewClip parses the request's string map,
 * inserts the row, saves the media duration and, for one recording kind, the title as a comment,
 * then passes the new id to notifyNewClip. setContext must be called before clips arrive, because
 * the database and the notification both use the stored context, and the notification is skipped
 * while it is null.
 */
package com.solsalia.callrecordercore

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import clip.ClipListener
import conversion.ClipRequest

class ClipHandler : ClipListener {
    /**
     * Set by setContext and null until then.
     */
    private var ctx: Context? = null

    /**
     * The intent carries the recording id with empty share fields and is_share set to false.
     */
    private fun notifyNewClip(id: Int) {
        val ctx = this.ctx
        if (ctx != null) {
            val intent = Intent(ctx, ShareActivity::class.java)
            intent.putExtra("id", id)
            intent.putExtra("subject", "")
            intent.putExtra("body", "")
            intent.putExtra("count", 199)
            intent.putExtra("is_share", false)
            intent.putExtra("contactKey", "")

            val builder = NotificationCompat.Builder(ctx, "ChannelNewClip")
            // Notification channels exist only from Android O, so the channel is created there
            // before posting.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                RecordingNotification.createNotificationChannel(ctx, "ChannelNewClip")
            }

            builder.setSmallIcon(com.solsalia.callrecorder.R.drawable.notification_icon_voice)
            builder.setContentTitle(ctx.getString(com.solsalia.callrecorder.R.string.converted_notification_title))
            builder.setColor(ContextCompat.getColor(ctx, com.solsalia.callrecorder.R.color.appthemePrimaryColorDark))
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so each new clip
            // overwrites the extras of the previous one.
            builder.setContentIntent(PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            builder.setAutoCancel(true)

            val mNotificationManager = ctx.getSystemService("notification") as NotificationManager
            try {
                // The fixed id 1236 makes a newer clip notification replace an older one still
                // shown; a SecurityException, for example from a missing notification permission,
                // is logged instead of propagating.
                mNotificationManager.notify(1236, builder.build())
            } catch (e: SecurityException) {
                Log.e(TAG, "Clip notification failed", e)
            }
        }
    }

    /**
     * Every field arrives as a string; timestamp and callType are parsed with toLong and toInt,
     * which throw NumberFormatException on malformed text. A missing editable or recordingmode
     * defaults to 0, parent to -1 and contactName to empty.
     */
    override fun onNewClip(request: ClipRequest) {
        val dataSource = CallDatabase.create(ctx, true)
        val data = request.getData()
        if (data != null) {
            val number = data["phoneNumber"]
            val sDate = data["timestamp"]
            var date: Long? = null
            if (sDate != null) {
                date = sDate.toLong()
            }
            val sDirection = data["callType"]
            var direction: Int? = null
            if (sDirection != null) {
                direction = sDirection.toInt()
            }
            val contactName = data["contactName"] ?: ""
            val sEditableMode = data["editable"]
            var editableMode = 0
            if (sEditableMode != null) {
                editableMode = sEditableMode.toInt()
            }

            val sParent = data["parent"]
            var parent = -1
            if (sParent != null) {
                parent = sParent.toInt()
            }

            val sRecordingMode = data["recordingmode"]
            var recordingmode = 0
            if (sRecordingMode != null) {
                recordingmode = sRecordingMode.toInt()
            }

            val title = data["title"]

            // Without both a date and a direction nothing is stored and no notification is shown.
            if (date != null && direction != null) {
                try {
                    dataSource!!.openWritable()
                    val file = dataSource!!.insertRecordingMode("", request.targetPath, number, date, direction,
                        recordingmode, contactName, editableMode, parent)
                    request.setRecordingId(file)
                    var duration: Int = ServiceUtil.readMediaDuration(ctx, request.targetPath)
                    // A negative duration from readMediaDuration is stored as 0.
                    if (duration < 0) {
                        duration = 0
                    }
                    dataSource!!.updateDuration(file, duration)
                    if (RecordingEntry.isKindThree(recordingmode) && title != null && title.length > 0) {
                        dataSource!!.updateComments(ctx, file, title, "")
                    }
                    notifyNewClip(file)
                } finally {
                    dataSource!!.closeDb()
                }
            }
        }
    }

    override fun setContext(context: Context) {
        this.ctx = context
    }

    companion object {
        const val TAG: String = "ClipHandler"
    }
}
