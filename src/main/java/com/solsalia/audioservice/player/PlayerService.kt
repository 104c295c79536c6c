/*
 * Plays audio as a media browser service. A MediaPlaybackController does the playing, while a
 * MediaSessionCompat, a notification and foreground status mirror the controller's state. Public
 * commands such as play, pause, seek, start, stop and toggle are queued on a single-thread
 * scheduled executor, so player calls run one at a time in order. Each command ends by re-reading
 * the controller's state, pushing it to the session and notification, and telling the listener.
 * While the player is ready, a task that reschedules itself reports progress every 100 ms.
 * onCreate must run before any command, and setProfile decides whether notifications promote the
 * service to the foreground.
 */
package com.solsalia.audioservice.player

import alarm.AlarmUtils
import alarm.NotificationChannels
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import com.solsalia.callrecorder.R
import playback.MediaPlaybackController
import playback.PlayItem
import playback.PlaybackListener
import playback.PlaybackProfile
import playback.SessionActivityProvider
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Audio playback service
 */
open class PlayerService : MediaBrowserServiceCompat(),
    MediaPlayer.OnCompletionListener,
    AudioManager.OnAudioFocusChangeListener {

    private val tag = "PlayerService"
    /**
     * The same id is used for every notification posted, cancelled or passed to startForeground.
     * It is also the request code of the PendingIntent built for notification state 1.
     */
    private val notificationId = 112244
    /**
     * Registered for ACTION_AUDIO_BECOMING_NOISY in onCreate and unregistered in onDestroy;
     * pause() only queues work on the executor, so onReceive returns at once.
     */
    private val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Disconnecting headphones - pause playback
            pause()
        }
    }
    /**
     * Routes session transport controls, including notification buttons forwarded by
     * MediaButtonReceiver, into the service's own methods. IllegalStateException from the
     * controller is logged instead of escaping the callback.
     */
    private val sessionCallback = object : MediaSessionCompat.Callback() {
        override fun onStop() {
            super.onStop()
            try {
                // Passing false leaves stopPlayback to choose the stopForeground argument from
                // autoPlay alone.
                stopPlayback(false)
            } catch (e: IllegalStateException) {
                Log.e(tag, "Failed to stop", e)
            }
        }

        override fun onPause() {
            super.onPause()
            try {
                pause()
            } catch (e: IllegalStateException) {
                Log.e(tag, "Failed to pause", e)
            }
        }

        override fun onPlay() {
            super.onPlay()
            try {
                play()
            } catch (e: IllegalStateException) {
                Log.e(tag, "Failed to play", e)
            }
        }

        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            super.onPlayFromMediaId(mediaId, extras)
        }

        // The session position is a Long in milliseconds; toInt keeps only its low 32 bits, so
        // positions beyond Int range would not survive the conversion.
        override fun onSeekTo(pos: Long) {
            try {
                seekTo(pos.toInt())
            } catch (e: IllegalStateException) {
                Log.e(tag, "Failed to seek", e)
            }
        }
    }
    /**
     * Returned by onBind to every client that is not a media browser; getService hands back this
     * instance directly.
     */
    private val binder: LocalBinder = LocalBinder()
    /**
     * A single builder is reused; setPlaybackState always sets both actions and state before
     * building, so nothing carries over from an earlier state.
     */
    private val stateBuilder = PlaybackStateCompat.Builder()
    /**
     * Queued by scheduleProgressUpdate. updatePlayerInfo schedules it again, forming a 100 ms loop
     * that ends when isPlayerReady is false, progress throws, or the executor rejects work.
     */
    private val updateTask = Runnable { updatePlayerInfo() }
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            iBinder as LocalBinder
            throw NullPointerException()
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            connected = false
        }
    }
    /**
     * Assigned in onCreate; reading it earlier, for example through filePath or isPlaying, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var player: MediaPlaybackController
    private var mediaSession: MediaSessionCompat? = null
    /**
     * Built from handlerClass by createHandler and consulted by SessionPlayItem for its content
     * intent; it stays null when handlerClass is unset or cannot be instantiated.
     */
    private var handler: SessionActivityProvider? = null
    /**
     * Has one thread, so queued player work runs in submission order. It is shut down in
     * onDestroy, after which schedule throws RejectedExecutionException.
     */
    private var executor: ScheduledExecutorService? = null
    /**
     * Set once a notification state has been shown, even without foreground mode.
     * showPreparingNotification checks it, so the preparing notification is posted only until a
     * stop or cancel clears the flag.
     */
    private var foreground = false
    // Last known playback state
    private var playbackState = 0
    // Listener notified of playback state and progress
    private var listener: PlaybackListener? = null
    private var profile: PlaybackProfile? = null
    /**
     * Comes from setProfile and defaults to false; without it the show methods never call
     * startForeground, which is the only way this service posts a notification.
     */
    private var foregroundEnabled = false
    /**
     * Defaults to true; stopPlayback passes autoPlay && !remove to stopForeground.
     */
    private var autoPlay = true
    /**
     * Holds the most recent progress tick; the stopped branch of updatePlaybackState cancels it to
     * end the polling loop.
     */
    private var pendingUpdate: ScheduledFuture<*>? = null
    private var shouldBindOnCreate = false
    private var connected = false

    /**
     * Update playback state and notification from the player state
     */
    private fun updatePlaybackState(remove: Boolean) {
        // The old state is captured before it is overwritten, so the stopped branch can tell
        // whether it is leaving state 1 or 2.
        val previousState = playbackState
        // The controller's states are handled as follows: 1 is playing, 2 is paused, 0 is stopped,
        // and any other value is shown as preparing.
        playbackState = player.playbackState
        when (playbackState) {
            1 -> {
                // The local copy gives one read of the mutable field for the null-safe call.
                val mediaSession = mediaSession
                mediaSession?.isActive = true
                setPlaybackState(PlaybackStateCompat.STATE_PLAYING)
                showPlayingNotification()
            }
            2 -> {
                setPlaybackState(PlaybackStateCompat.STATE_PAUSED)
                showPausedNotification()
            }
            0 -> {
                setPlaybackState(PlaybackStateCompat.STATE_STOPPED)
                // cancel(false) lets a tick that is already running finish; a future that is
                // cancelled or done is left alone.
                if (pendingUpdate != null && !pendingUpdate!!.isCancelled && !pendingUpdate!!.isDone) {
                    pendingUpdate!!.cancel(false)
                }
                // Example: when stopping from playing (previous state 1), the notification is
                // cancelled here and stopForeground(false) follows. When stopping from a preparing
                // value such as 3, cancelling is skipped and stopForeground(true) removes the
                // notification instead.
                if (isActiveState(previousState)) {
                    cancelNotification(remove)
                }
                stopForegroundService(!isActiveState(previousState))
                // stopSelf ends the started state; while clients remain bound, the service stays
                // alive until they unbind.
                stopSelf()
            }
            else -> {
                showPreparingNotification()
            }
        }
        // The listener is called on every refresh, including ones where the state did not change.
        notifyStateChanged()
    }

    /**
     * Schedule playback state refresh
     */
    private fun scheduleRefresh() {
        // Queued rather than called directly, so the state is read only after any player work
        // already waiting on the executor.
        executor?.schedule(
            {
                refreshPlaybackState()
            }, 0, TimeUnit.MILLISECONDS
        )
    }

    /**
     * Create media playback notification channel
     */
    private fun createNotificationChannel() {
        // Runs on every notification build on API 26 and above; creating a channel whose id
        // already exists only updates its name and description.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        //Create the notification channel
        val notificationChannel =
            NotificationChannels.createChannel("playerChannel",
                "Media playback",
                NotificationManager.IMPORTANCE_LOW)
        notificationChannel.setDescription("Media playback controls")
        notificationChannel.setShowBadge(false)
        notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        notificationManager.createNotificationChannel(notificationChannel)
    }

    /**
     * Build notification media playback notification
     */
    private fun buildNotification(playbackState: Int): NotificationCompat.Builder? {
        // Title, subtitle and icon come from the session metadata written by updateMetadata. A
        // notification built before the first playing state therefore shows empty text.
        val mediaController = mediaSession?.controller
        val mediaMetadata = mediaController?.metadata
        val description = mediaMetadata?.description
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(this, "playerChannel")
        // Set notification content information
        builder.setContentTitle(description?.title ?: "")
            .setLargeIcon(description?.iconBitmap)
            .setContentIntent(player.contentIntent)
            .setContentText(description?.subtitle ?: "")
            .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // Add media control buttons
        builder.setSmallIcon(R.drawable.ic_player_play)
        // These codes belong to the notification, not the controller: showPlayingNotification
        // passes 4, showPausedNotification passes 2 and showPreparingNotification passes 1. So
        // controller state 1, which is playing, is drawn here as 4.
        when (playbackState) {
            4 -> {
                // Add pause button
                builder.addAction(
                    NotificationCompat.Action(R.drawable.ic_player_pause,
                        "Pause",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                            PlaybackStateCompat.ACTION_PLAY_PAUSE)))
                // Add close button
                builder.addAction(
                    NotificationCompat.Action(R.drawable.ic_baseline_stop_24,
                        "stop",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                            PlaybackStateCompat.ACTION_STOP)))
            }
            2 -> {
                // Add resume button
                if (foregroundEnabled) {
                    builder.addAction(
                        NotificationCompat.Action(R.drawable.ic_player_play,
                            "Play",
                            MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                                PlaybackStateCompat.ACTION_PLAY_PAUSE)))
                } else {
                    builder.addAction(
                        NotificationCompat.Action(R.drawable.ic_player_play,
                            "Play",
                            player.contentIntent))
                }
                // Add close button
                builder.addAction(
                    NotificationCompat.Action(R.drawable.ic_baseline_stop_24,
                        "stop",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                            PlaybackStateCompat.ACTION_STOP)))
            }
            1 -> {
                // While preparing, the only action sends a start command for the current item back
                // to this service, where onStartCommand handles it. FLAG_UPDATE_CURRENT replaces
                // the extras of an existing PendingIntent with the same request code.
                val intent = Intent(this, javaClass)
                intent.action = "recorderservice.playback.start"
                intent.putExtra("filePath", player.itemKey)
                intent.putExtra("title", player.title)
                intent.putExtra("subtitle", player.subtitle)
                val pendingIntent = PendingIntent.getService(this,
                    notificationId,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                builder.addAction(
                    NotificationCompat.Action(R.drawable.ic_player_play, "Play", pendingIntent))
            }
        }
        // Attach the media style to the session
        val mediaStyle = MediaStyle().setMediaSession(mediaSession!!.sessionToken)
        // The compact view may only name actions that exist: state 1 adds one action (index 0),
        // while states 4 and 2 add two (indices 0 and 1).
        if (playbackState == 1) {
            mediaStyle.setShowActionsInCompactView(0)
        } else {
            mediaStyle.setShowActionsInCompactView(0, 1)
        }
        builder.setStyle(mediaStyle)
        return builder
    }

    /**
     * Initialize media session
     */
    private fun initMediaSession(): Boolean {
        // The broadcast PendingIntent targets MediaButtonReceiver, which forwards button presses
        // to this service. onStartCommand then passes them to the session through
        // MediaButtonReceiver.handleIntent.
        val mediaButtonIntent = Intent(Intent.ACTION_MEDIA_BUTTON)
        mediaButtonIntent.setClass(applicationContext, MediaButtonReceiver::class.java)
        val buttonReceiverIntent =
            PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE)
        val mediaButtonReceiver =
            ComponentName(applicationContext, MediaButtonReceiver::class.java)
        val mediaSession = MediaSessionCompat(applicationContext,
            "Tag",
            mediaButtonReceiver,
            buttonReceiverIntent)
        this.mediaSession = mediaSession
        mediaSession.setCallback(sessionCallback)
        // The two flags are distinct bits, so adding them gives the same value as a bitwise or.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS + MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        mediaSession.setMediaButtonReceiver(buttonReceiverIntent)
        // Publishing the token lets MediaBrowser clients accepted by onGetRoot connect to the
        // session.
        sessionToken = mediaSession.sessionToken
        mediaSession.isActive = true
        return true
    }

    /**
     * Register noisy receiver
     */
    private fun registerNoisyReceiver() {
        val filter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        registerReceiver(noisyReceiver, filter)
    }

    /**
     * Create media session activity handler
     */
    private fun createHandler() {
        // handlerClass must be set before onCreate. newInstance needs a no-argument constructor,
        // and any failure, including a cast failure, is only logged and leaves handler null.
        if (handlerClass != null) {
            try {
                handler = handlerClass!!.newInstance() as SessionActivityProvider
            } catch (e: Exception) {
                Log.e(tag, "Failed to create handler", e)
            }
        }
    }

    /**
     * Check if state is active
     */
    private fun isActiveState(state: Int): Boolean {
        // The controller's playing (1) and paused (2) states are active, so leaving them is what
        // triggers cancelNotification.
        return state == 1 || state == 2
    }

    /**
     * Notify update listener of the current state
     */
    private fun notifyStateChanged() {
        if (listener != null) {
            listener!!.onPlayerStateChanged(playbackState)
        }
    }

    /**
     * Handle on stop
     */
    fun stop() {
        stopPlayback(false)
    }

    /**
     * Refresh playback state
     */
    private fun refreshPlaybackState() {
        updatePlaybackState(false)
    }

    /**
     * Update media metadata
     */
    private fun updateMetadata() {
        // The duration is taken from the controller's current progress, so it reflects whatever
        // item is loaded when playing begins.
        val player_ = player
        val bitmap = player_.icon

        val metadataBuilder = MediaMetadataCompat.Builder()
            .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, player_.title)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, player_.subtitle)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player_.progress.duration.toLong())
        val mediaMetadata = metadataBuilder.build()
        mediaSession?.setMetadata(mediaMetadata)
    }

    /**
     * Show paused playback notification
     */
    private fun showPausedNotification() {
        val notificationBuilder = buildNotification(2) ?: return
        // foreground is set even when foregroundEnabled is false, which stops
        // showPreparingNotification from posting until a stop or cancel resets the flag.
        if (foregroundEnabled) startForeground(notificationId, notificationBuilder.build())
        foreground = true
    }

    /**
     * Show playing notification
     */
    private fun showPlayingNotification() {
        updateMetadata()
        val notificationBuilder = buildNotification(4) ?: return
        if (foregroundEnabled) startForeground(notificationId, notificationBuilder.build())
        foreground = true
    }

    /**
     * Cancel currently visible notification
     */
    private fun cancelNotification(remove: Boolean) {
        // Cancel notification
        val notificationManager = NotificationManagerCompat.from(this)
        // Clearing foreground lets the next preparing state post its notification again.
        notificationManager.cancel(notificationId)
        foreground = false
    }

    /**
     * Show preparing notification
     */
    private fun showPreparingNotification() {
        // Example: the first start posts the preparing notification and sets the flag; a second
        // start before stopping skips this block.
        if (!foreground) {
            if (foregroundEnabled) {
                val notificationBuilder = buildNotification(1)
                // buildNotification(1) always returns a builder, so the safe call never passes
                // null here.
                startForeground(notificationId, notificationBuilder?.build())
            }
            foreground = true
        }
    }

    /**
     * Start service in the foreground
     */
    private fun startServiceCompat() {
        // The intent has no action, so onStartCommand takes the branch that posts the preparing
        // notification when the player is idle.
        if (foregroundEnabled) {
            AlarmUtils.startServiceCompat(this, Intent(this, PlayerService::class.java))
        }
    }

    /**
     * Stop service from being in the foreground
     */
    private fun stopForegroundNotification() {
        // true also removes the notification; onDestroy relies on this.
        stopForeground(true)
        foreground = false
    }

    /**
     * Stop foreground service
     */
    private fun stopForegroundService(notification: Boolean) {
        Log.d(tag, String.format("Stop foreground - %s", notification))
        // true removes the notification when leaving the foreground, while false leaves it on
        // screen.
        stopForeground(notification)
        foreground = false
    }

    /**
     * Try to activate audio focus
     */
    private fun requestAudioFocus3(): Boolean {
        val audioManager =
            getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // This uses the stream-based focus API. Each play path returns without playing when focus
        // is denied, and later focus changes arrive in onAudioFocusChange.
        val focusRequest = audioManager.requestAudioFocus(this,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN)
        return focusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    /**
     * Get the currently playing file path
     */
    val filePath: String?
        get() = player.itemKey

    /**
     * Get the play start position
     */
    fun getPosition(): Int {
        // Returns the configured start position, not the live playback position, which comes from
        // player.progress.
        return player.startPosition
    }

    /**
     * Create play item
     */
    fun createPlayItem(intent: Intent): PlayItem {
        // Missing extras become null fields in the item; nothing is checked here.
        val filePath = intent.getStringExtra("filePath")
        val title = intent.getStringExtra("title")
        val subtitle = intent.getStringExtra("subtitle")
        return SessionPlayItem(filePath, title, subtitle, this)
    }

    /**
     * Check if is prepared
     */
    val isPrepared: Boolean
        get() = player.isPaused

    /**
     * Check if player is ready
     */
    val isPlayerReady: Boolean
        get() = player.isActive

    /**
     * Check if currently playing
     */
    val isPlaying: Boolean
        get() = player.isPlaying

    /**
     * Pause playback
     */
    fun pause() {
        try {
            // A pause requested after onDestroy is rejected and only logged.
            executor?.schedule(
                {
                    player.pause()
                    refreshPlaybackState()
                }, 0, TimeUnit.MILLISECONDS
            )
        } catch (e: RejectedExecutionException) {
            Log.e(tag, "Failed to pause playback", e)
        }
    }

    /**
     * Resume playback
     */
    fun play() {
        // A true result from resume starts progress polling. An IOException drops foreground
        // status and removes the notification; the state is not refreshed on that path.
        executor?.schedule(
            {
                try {
                    if (!requestAudioFocus3()) return@schedule
                    if (player.resume()) {
                        scheduleProgressUpdate()
                    }
                    refreshPlaybackState()
                } catch (e: IOException) {
                    stopForegroundNotification()
                }
            }, 0, TimeUnit.MILLISECONDS
        )
    }

    /**
     * Resume playback
     */
    fun resume() {
        try {
            executor?.schedule(
                {
                    if (!requestAudioFocus3()) return@schedule
                    player.start()
                    refreshPlaybackState()
                }, 0, TimeUnit.MILLISECONDS
            )
        } catch (e: RejectedExecutionException) {
            Log.e(tag, "Failed to resume playback", e)
            refreshPlaybackState()
        }
    }

    /**
     * Player seek to the specified position
     */
    fun seekTo(position: Int) {
        // Readiness is checked twice: before queuing, to skip useless work, and inside the task,
        // because the player may have stopped by the time the task runs.
        if (!isPlayerReady) return
        executor?.schedule(
            {
                if (!isPlayerReady) return@schedule
                player.seekTo(position)
                refreshPlaybackState()
            }, 0, TimeUnit.MILLISECONDS
        )
    }

    /**
     * Start playback
     */
    fun startPlayback(item: PlayItem) {
        try {
            executor?.schedule(
                {
                    if (!requestAudioFocus3()) return@schedule
                    try {
                        // The preparing notification is posted before loading, so foreground
                        // status begins before play(item) blocks the executor thread.
                        showPreparingNotification()
                        if (player.play(item)) {
                            scheduleProgressUpdate()
                        }
                        refreshPlaybackState()
                    } catch (e: IOException) {
                        // The state is refreshed even on a failed load, so the session and
                        // listener see whatever state the controller was left in.
                        refreshPlaybackState()
                    }
                }, 0, TimeUnit.MILLISECONDS
            )
        } catch (e: RejectedExecutionException) {
            Log.e(tag, "Failed to start playback", e)
            refreshPlaybackState()
        }
    }

    /**
     * Stop playback
     */
    fun stopPlayback(remove: Boolean) {
        if (!isPlayerReady) return
        try {
            executor?.schedule(
                {
                    if (!isPlayerReady) return@schedule
                    player.stop()
                    // Examples: with autoPlay true and remove false, stopForeground(true) removes
                    // the notification. With remove true, stopForeground(false) keeps it, and
                    // updatePlaybackState(true) then runs the stopped branch.
                    val notification = autoPlay && !remove
                    stopForegroundService(notification)
                    updatePlaybackState(remove)
                }, 0, TimeUnit.MILLISECONDS
            )
        } catch (e: RejectedExecutionException) {
            Log.e(tag, "Failed to Stop playback", e)
            refreshPlaybackState()
        } catch (e: IllegalStateException) {
            Log.e(tag, "Failed to Stop playback", e)
            refreshPlaybackState()
        }
    }

    /**
     * Set playback listener
     */
    fun setListener(playbackListener: PlaybackListener?) {
        listener = playbackListener
        // The new listener receives the current state at once. updatePlayerInfo runs on the
        // caller's thread here and, if the player is ready, also schedules a progress tick.
        notifyStateChanged()
        updatePlayerInfo()
    }

    /**
     * Set start position
     */
    fun setPosition(startPosition: Int) {
        player.startPosition = startPosition
    }

    /**
     * Set playback profile
     */
    fun setProfile(profile: PlaybackProfile) {
        this.profile = profile
        // The profile's flags are copied once; later changes to the profile object have no effect
        // until setProfile is called again.
        foregroundEnabled = profile.isForegroundEnabled()
        autoPlay = profile.isAutoPlay()
    }

    /**
     * Set simple player mode
     */
    fun setLooping(looping: Boolean) {
        player.setSimpleMode(looping)
    }

    /**
     * Audio focus management
     */
    override fun onAudioFocusChange(focusChange: Int) {
        // Permanent loss stops playback and transient loss pauses it. Other changes, such as
        // gaining focus back, are ignored, so playback does not resume on its own.
        if (!isPlayerReady) return
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> stop()

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> pause()
        }
    }

    /**
     * On client bind
     */
    override fun onBind(intent: Intent): IBinder {
        // Clients binding with the media browser action get the library binder, which leads to
        // onGetRoot; every other bind gets LocalBinder.
        if (MediaBrowserServiceCompat.SERVICE_INTERFACE == intent.action) {
            return super.onBind(intent)
        }
        return binder
    }

    /**
     * On unbind
     */
    override fun onUnbind(intent: Intent?): Boolean {
        // Returning true makes the system call onRebind when a client binds again.
        return true
    }

    /**
     * Handle on completion event
     */
    override fun onCompletion(mediaPlayer: MediaPlayer?) {
        Log.d(tag, "onCompletion")
        // If the controller now reports 0, the stopped branch removes the notification, leaves the
        // foreground and calls stopSelf.
        updatePlaybackState(true)
    }

    /**
     * On service created
     */
    override fun onCreate() {
        super.onCreate()
        // The executor is created only when absent, so a second onCreate on the same instance
        // keeps the existing executor.
        if (executor == null) {
            executor = Executors.newScheduledThreadPool(1)
        }
        createHandler()
        //Initialize player
        player = MediaPlaybackController(this)
        // Completion callbacks reach onCompletion on whichever thread the controller calls them
        // from.
        player.setCompletionListener(this)
        initMediaSession()
        registerNoisyReceiver()
        if (shouldBindOnCreate) {
            val intent = Intent(this, PlayerService::class.java)
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * On destroy
     */
    override fun onDestroy() {
        stopForegroundNotification()
        foreground = false
        if (executor != null) {
            // shutdown rejects new tasks but lets queued ones run, including delayed ones by
            // default. awaitTermination then waits up to 5 s, so player work finishes before the
            // session is released.
            executor!!.shutdown()
        }
        try {
            if (executor != null) {
                executor!!.awaitTermination(5, TimeUnit.SECONDS)
            }
        } catch (e: InterruptedException) {
            Log.e(tag, "Failed to wait for termination", e)
        }
        //Disable focus
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        // Releases the focus claimed by requestAudioFocus3, so no further focus changes reach this
        // service.
        audioManager.abandonAudioFocus(this)
        // Matches the registration in onCreate; unregistering a receiver that is not registered
        // would throw.
        unregisterReceiver(noisyReceiver)
        if (mediaSession != null) {
            mediaSession!!.release()
        }
        if (shouldBindOnCreate && connected) {
        }
        super.onDestroy()
    }

    /**
     * On start command
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Example: an intent with action recorderservice.playback.start and a filePath extra
        // queues startPlayback. An intent with no action, or a null intent, posts the preparing
        // notification and queues a refresh, but only if the player is neither ready nor paused.
        if (intent != null) {
            val action = intent.action
            if (action != null) {
                // Handle custom action
                if (action == "recorderservice.playback.start") {
                    val item = createPlayItem(intent)
                    if (item != null) {
                        startPlayback(item)
                    }
                }
            } else {
                if (!isPlayerReady && !isPrepared) {
                    showPreparingNotification()
                    scheduleRefresh()
                }
            }
        } else {
            if (!isPlayerReady && !isPrepared) {
                showPreparingNotification()
                scheduleRefresh()
            }
        }
        // Only ACTION_MEDIA_BUTTON intents are passed to the session callback; any other intent,
        // including null, is ignored by handleIntent.
        MediaButtonReceiver.handleIntent(mediaSession, intent)
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Get root
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        // Allow only clients from this package to connect
        return if (TextUtils.equals(clientPackageName, packageName)) {
            // Only callers from this package get a root; returning null refuses the browser
            // connection.
            BrowserRoot(getString(R.string.media_root_id), null)
        } else {
            null
        }
    }

    /**
     * Get media items
     */
    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        result.sendResult(null)
    }

    /**
     * Toggle playback
     */
    fun togglePlayback(item: PlayItem) {
        try {
            executor?.schedule(
                {
                    // Example: while playing this pauses. When paused, it resumes with start after
                    // focus is granted. When idle, it starts the service, posts the preparing
                    // notification and loads the item.
                    if (player.isPlaying) {
                        player.pause()
                        refreshPlaybackState()
                    } else {
                        if (!requestAudioFocus3()) return@schedule
                        // Resume playback
                        if (isPrepared) {
                            player.start()
                            refreshPlaybackState()
                        } else {
                            //Represents the start of playback...
                            try {
                                startServiceCompat()
                                showPreparingNotification()
                                if (player.play(item)) {
                                    scheduleProgressUpdate()
                                }
                                // The refresh runs whether or not play(item) reported success.
                                refreshPlaybackState()
                            } catch (e: IOException) {
                                //Ignore
                                refreshPlaybackState()
                            }
                        }
                    }
                }, 0, TimeUnit.MILLISECONDS
            )
        } catch (e: RejectedExecutionException) {
            Log.e(tag, "Failed to toggle playback", e)
            refreshPlaybackState()
        }
    }

    /**
     * Runs on the executor as the progress tick, and once on the caller's thread from setListener.
     * Progress reaches the listener only while isAttached is true, but polling goes on either way.
     */
    fun updatePlayerInfo() {
        if (isPlayerReady) {
            try {
                val info = player.progress
                if (listener != null && listener!!.isAttached) {
                    listener!!.onPlaybackInfo(info)
                }
                scheduleProgressUpdate()
            } catch (e: IllegalStateException) {
                // Skipping scheduleProgressUpdate here ends the polling loop when the controller
                // can no longer report progress.
                Log.e(tag, "Playback is no more!!")
            }
        }
    }

    private fun scheduleProgressUpdate() {
        try {
            // Each tick overwrites pendingUpdate, so the stopped branch always cancels the newest
            // tick.
            pendingUpdate = executor?.schedule(updateTask, 100, TimeUnit.MILLISECONDS)
        } catch (e: RejectedExecutionException) {
            Log.e(tag, "Failed to update playback", e)
        }
    }

    /**
     * Set playback state
     */
    private fun setPlaybackState(state: Int) {
        // The speed stays 0 except when playing, so session clients see progress advance only in
        // that state.
        var playbackSpeed = 0f
        when (state) {
            PlaybackStateCompat.STATE_PLAYING -> {
                // The action bits are distinct, so + acts as a bitwise or. Playing offers pause,
                // and every other state offers play.
                stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE + PlaybackStateCompat.ACTION_SEEK_TO + PlaybackStateCompat.ACTION_PAUSE + PlaybackStateCompat.ACTION_STOP)
                playbackSpeed = 1f
            }
            else -> stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE + PlaybackStateCompat.ACTION_SEEK_TO + PlaybackStateCompat.ACTION_PLAY + PlaybackStateCompat.ACTION_STOP)
        }
        when (state) {
            // Only the playing and paused states report a real position; the stopped and other
            // states report position 0.
            PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_PAUSED -> stateBuilder.setState(
                state,
                player.progress.position.toLong(),
                playbackSpeed)
            else -> stateBuilder.setState(state, 0, 0f)
        }
        mediaSession?.setPlaybackState(stateBuilder.build())
    }

    /**
     * Handling media session activity click
     */
    internal class SessionPlayItem(
        private val path: String?,
        private val itemTitle: String?,
        private val itemSubtitle: String?,
        private val service: PlayerService,
    ) : PlayItem {
        /**
         * The file path is taken from the start intent's filePath extra and may be null.
         */
        override fun getFilePath(): String? {
            return path
        }

        override fun getContentIntent(): PendingIntent? {
            // The service's handler is read on every call; null means the notification and the
            // paused play button have no content intent.
            val handler = service.handler
            return handler?.getSessionActivity(service)
        }

        override fun getSubtitle(): String? {
            return itemSubtitle
        }

        override fun getTitle(): String? {
            return itemTitle
        }

        /**
         * Items created here have no artwork, so the session metadata and the notification's large
         * icon stay empty.
         */
        override fun getIcon(): Bitmap? {
            return null
        }
    }

    /**
     * Service local binder
     */
    inner class LocalBinder : Binder() {
        /**
         * Returns the service instance itself.
         */
        fun getService(): PlayerService {
            return this@PlayerService
        }
    }

    companion object {
        /**
         * Read once by createHandler during onCreate, so it must be set before the service is
         * created; changes made afterwards have no effect on a running instance.
         */
        var handlerClass: Class<*>? = null
    }
}
