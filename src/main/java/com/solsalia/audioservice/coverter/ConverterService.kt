/*
 * Runs one audio conversion at a time as a foreground service, showing progress in a notification
 * and reporting to bound clients. A start intent with action "converterservice.convert" and a
 * ClipRequest extra reaches startConversion, which builds a transcoder or converter and starts it.
 * The converter's callbacks update the notification, notify the ConvertListeners and the optional
 * ClipListener, and stop the service. Clients bind through LocalBinder to add listeners, query
 * state or stop the converter. Notification texts, the click target and the handler class come
 * from the companion's static setters.
 */
package com.solsalia.audioservice.coverter

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import clip.ClipListener
import com.solsalia.naudio.convert.Converter
import com.solsalia.naudio.convert.ConverterFactory
import com.solsalia.naudio.convert.ConvertListener as OnConvertCompleteListener
import conversion.ClipRequest
import conversion.ConvertListener
import java.io.File
import com.solsalia.callrecorder.R

class ConverterService : Service() {

    /**
     * Handed out by onBind; its members act directly on the enclosing service's fields.
     */
    inner class LocalBinder : Binder() {

        /**
         * A listener already in the list is not added again, so each registered listener gets
         * every callback once.
         */
        fun addListener(l: ConvertListener) {
            if (!this@ConverterService.listeners.contains(l)) {
                this@ConverterService.listeners.add(l)
            }
        }

        /**
         * Last request that finished successfully, kept in the companion so it is still available
         * after request is cleared and across service instances in the process.
         */
        val currentRequest: ClipRequest?
            get() = ConverterService.currentRequest

        val isRunning: Boolean
            get() = this@ConverterService.isRunning()

        /**
         * The request still in progress; null when idle, after completion or after an error.
         */
        val request: ClipRequest?
            get() = this@ConverterService.request

        fun removeListener(l: ConvertListener) {
            this@ConverterService.listeners.remove(l)
        }

        /**
         * Does nothing when no conversion was ever started, since converter is then null.
         */
        fun stopConversion() {
            converter?.stop()
        }
    }

    private val listeners = ArrayList<ConvertListener>()
    private val binder = LocalBinder()
    private var foregroundBuilder : NotificationCompat.Builder? = null

    private var handler: ClipListener? = null
    /**
     * Non-null marks a conversion in progress, and startConversion refuses a new request while it
     * is set.
     */
    private var request: ClipRequest? = null
    private var running : Boolean = false
    private var converter: Converter? = null

    // Start a new conversion or report whether one is already running
    private fun startConversion(request: ClipRequest): Boolean {
        // A second request while one is pending is not started, and the current running flag is
        // returned instead, so the caller's running value stays the same.
        if (this.request == null) {
            val f1 = File(request.sourcePath)
            val f2 = File(request.targetPath)
            val converter : Converter
            // Matching extensions pick the transcoder, for example a.mp3 to b.mp3; a.wav to b.mp3
            // picks the converter.
            if (f1.extension == f2.extension) {
                Log.d("AudioConv-srv", "Transcoder")
                converter = ConverterFactory().getTranscoder(request.sourcePath, request.targetPath)
            } else {
                Log.d("AudioConv-srv", "Converter")
                converter = ConverterFactory().getConverter(request.sourcePath, request.targetPath)
            }
            converter.setRange(request.rangeStart, request.rangeEnd)
            this.converter = converter
            this.request = request
            converter.setGain(request.gain)
            converter.prepare()
            // The listener is attached after prepare and before start, so the callbacks of this
            // run reach it.
            converter.setOnConvertCompleteListener(object: OnConvertCompleteListener {
                // Clearing the request lets a later start intent begin a new conversion; listeners
                // hear of the failure through onConvertFailed.
                override fun onError() {
                    this@ConverterService.request = null
                    this@ConverterService.dispatchFinished()
                    stopSelf()
                    setRunning(false)
                }

                // Progress is shown against a maximum of 100, and the notification is reposted
                // under the foreground id 75839, so it replaces the running one instead of adding
                // another.
                override fun onProgressUpdate(progress: Long) {
                    val builder = this@ConverterService.foregroundBuilder
                    builder?.let {
                        it.setProgress(100, progress.toInt(), false)
                        val notificationManager = this@ConverterService.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.notify(75839, it.build())
                    }
                    listeners.forEach() {
                        it.onConvertProgress(progress)
                    }
                }

                override fun onComplete(src: String?, dst: String?) {
                    var loc = dst
                    print(loc)

                    // The handler and listeners are told before request is cleared, and the
                    // request is then kept as currentRequest for later queries.
                    this@ConverterService.request?.let { dispatchRequestChanged(it) }
                    currentRequest = this@ConverterService.request
                    this@ConverterService.request = null
                    // true also removes the progress notification.
                    stopForeground(true)
                    stopSelf()
                    setRunning(false)
                }
            })
            converter.start()
            return true
        }
        else {
            return isRunning()
        }
    }

    private fun dispatchRequestChanged(request: ClipRequest) {
        val handler = handler
        handler?.onNewClip(request)
        listeners.forEach() {
            it.onConvertComplete(request)
        }
    }

    private fun dispatchFinished() {
        listeners.forEach() {
            it.onConvertFailed()
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        // handlerClass is built through its no-argument constructor; with none set, handler stays
        // null and completion only reaches the listeners.
        handler = handlerClass?.newInstance() as ClipListener?
        handler?.setContext(this)
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fallback texts apply when the companion setters were not called or were given null.
        val appName = channelName ?: "Audio converter"
        val descriptionText = channelDescription ?: "Convert audio format"
        val importance = NotificationManager.IMPORTANCE_LOW
        val channel = NotificationChannel(CHANNEL_ID, appName, importance)
        channel.description = descriptionText
        channel.setShowBadge(false)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationManager.createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Foreground is entered on every start, before the intent is read, so even an ignored
        // intent makes the service foreground briefly; it is left again below when nothing is
        // running.
        startForegroundNotification()
        if (intent?.action != null)
            when(intent.action) {
                "converterservice.convert" -> {
                    // Extras that are missing or of another type are ignored, which leaves running
                    // unchanged.
                    val c = intent.getSerializableExtra("request")
                    if (c is ClipRequest) {
                        running = startConversion(c)
                    }
                }

            }
        if (!running) {
            stopForeground(true)
            stopSelf()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private fun startForegroundNotification() {
        // The builder is created once per service and reused, so onProgressUpdate changes this
        // same notification.
        if (foregroundBuilder == null) foregroundBuilder = createForegroundNotification()
        val builder = foregroundBuilder
        builder?.let {
            startForeground(75839, it.build())
        }
    }

    fun isRunning() : Boolean {
        return running
    }

    fun createForegroundNotification(): NotificationCompat.Builder? {
        var builder: NotificationCompat.Builder? = null
        // Create the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }

        // If clicked, open the configured activity or else the app's launch activity.
        val i: Intent?

        builder = NotificationCompat.Builder(this, CHANNEL_ID)
        builder.setContentTitle(contentTitle ?: "Converting")
        builder.setLargeIcon(BitmapFactory.decodeResource(resources, applicationInfo.icon))
        builder.setSmallIcon(R.drawable.notification_icon)
        builder.setProgress(100, 0, false)
        val p = packageManager
        // A configured class name takes priority over the package's launch intent; if neither
        // yields an intent, the notification has no click action.
        if (activityClassName != null) {
            i = Intent(this, Class.forName(activityClassName!!))
        } else
            i = p.getLaunchIntentForPackage(applicationInfo.packageName)

        if (i != null) {
            val pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE)
            builder.setContentIntent(pendingIntent)
        }
        return builder
    }

    fun setRunning(running: Boolean) {
        this.running = running
    }

    /**
     * Static settings shared by every instance in the process, read when a new instance creates
     * its handler and builds its notification.
     */
    companion object {
        private const val CHANNEL_ID = "ConvertChannel"
        private var activityClassName: String? = null
        private var channelDescription: String? = null
        private var channelName: String? = null
        private var contentTitle: String? = null
        private var currentRequest: ClipRequest? = null
        private var handlerClass: Class<*>? = null

        public fun setActivityClassName(activityClassName: String? ) {
            ConverterService.activityClassName = activityClassName
        }

        public fun setChannelDescription(channelDescription: String?) {
            ConverterService.channelDescription = channelDescription
        }

        public fun setChannelName(channelName: String?) {
            ConverterService.channelName = channelName
        }

        public fun setConvertHandlerClass(convertHandlerClass: Class<*>) {
            ConverterService.handlerClass = convertHandlerClass
        }

        public fun setContentTitle(contentTitle: String?) {
            ConverterService.contentTitle = contentTitle
        }
    }
}
