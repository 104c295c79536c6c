/*
 * Shows the progress and result of a clip conversion run by the bound converter service, and holds
 * the result back until the interstitial ad has settled. onResume binds the service, and
 * onServiceConnected registers this activity as listener and reads the request and its call info.
 * The converter then reports progress, failure or completion. onConvertComplete parks a finished
 * request in pendingRequest until adLoaded is true. The ad callbacks or a 30-second timer re-enter
 * it, and showResult then either shares and finishes or offers share and play buttons. onPause
 * removes the listener and unbinds.
 */
package com.solsalia.callrecordercore

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.solsalia.audioservice.coverter.ConverterService
import com.solsalia.callrecorder.R
import ads.AdController
import ads.AdFailureListener
import ads.AdLoadListener
import ads.InterstitialAdController
import app.ads.AdFactory
import conversion.ClipRequest
import conversion.ConvertListener
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

class ShareActivity : AppCompatActivity(), ConvertListener, AdFailureListener, AdLoadListener {
    var converterBinder: ConverterService.LocalBinder? = null
    /**
     * -1 means the intent carried no id; otherwise it is compared with the service's request id to
     * spot a different conversion.
     */
    var requestId: Int = -1
    var convertRequest: ClipRequest? = null
    var callInfo: HashMap<String, String>? = null

    private var bannerAd: AdController? = null
    private var interstitialAd: InterstitialAdController? = null
    /**
     * True once the ad has loaded, failed or timed out, or when no ads are created;
     * onConvertComplete holds the result back while it is false.
     */
    private var adLoaded: Boolean = false
    private var adTimer: Timer? = null
    /**
     * Holds a finished request while the ad is pending; cleared when the result is shown, so later
     * ad callbacks do nothing.
     */
    private var pendingRequest: ClipRequest? = null
    private var callCount : Int = 0

    /**
     * isShare makes showResult share at once and close; isCutAndShare hides the play button.
     */
    private var isShare = false
    private var isCutAndShare = false

    private var messageView: TextView? = null
    private var timeView: TextView? = null
    private var durationView: TextView? = null
    private var toolbar: Toolbar? = null
    private var progressBar: ProgressBar? = null
    private var shareButton: ImageButton? = null
    private var playButton: ImageButton? = null
    private var callerImageView: ImageView? = null

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            // Any other binder type leaves this null, so the safe calls below skip listener
            // registration and request lookup.
            converterBinder = if (service is ConverterService.LocalBinder) service else null

            val localBinder = converterBinder
            localBinder?.addListener(this@ShareActivity)
            convertRequest = localBinder?.request

            // When the binder has no active request, the current request is taken instead and
            // handled as already complete, once its call info is read below.
            var completed: ClipRequest? = null
            if (convertRequest == null) {
                completed = converterBinder?.currentRequest
                convertRequest = completed
            }

            convertRequest?.let { request ->
                if (requestId != -1 && requestId != request.requestId) {
                    messageView?.setText(R.string.convert_already_in_progress)
                }

                callInfo = request.data
                callInfo?.let { info: HashMap<String, String> ->
                    val contactKey = info["contactKey"]
                    loadCallerImage(contactKey)
                    timeView?.text = info["time"]
                    durationView?.text = info["duration"]
                    title = info["name"]
                }
            }

            // Only set when the binder had no active request; the call still goes through the ad
            // gate in onConvertComplete.
            completed?.let {
                Log.d("ShareActivity", "Complete")
                onConvertComplete(it)
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName?) {
            converterBinder = null
        }

        override fun onBindingDied(name: ComponentName?) {
            converterBinder = null
        }
    }

    /**
     * Cancels the notification posted under id 1236, on each resume and before a result is shown.
     */
    private fun cancelNotification() {
        val ns = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        ns.cancel(1236)
    }

    /**
     * Null or empty keys are ignored, and a null photo leaves the current image; runs for the
     * intent's key in onCreate and again for the request's key.
     */
    fun loadCallerImage(contactKey: String?) {
        if (contactKey != null && contactKey.isNotEmpty()) {
            val image: Bitmap? = RecordingEntry.getContactPhoto(contactKey, baseContext, 2)
            if (image != null) {
                callerImageView?.setImageBitmap(image)
            }
        }
    }

    /**
     * onAdFailed, onAdLoaded and onAdTimeout all stop the timer, mark the ad settled and replay
     * any parked request; with none parked, a later completion shows its result immediately.
     */
    override fun onAdFailed() {
        Log.d("ShareActivity", "onAdFailed")
        adTimer?.cancel()
        adLoaded = true
        val request = pendingRequest
        if (request != null)
            onConvertComplete(request)
    }

    override fun onAdLoaded() {
        Log.d("ShareActivity", "onAdLoaded")
        adTimer?.cancel()
        adLoaded = true
        val request = pendingRequest
        if (request != null)
            onConvertComplete(request)
    }

    /**
     * Runs on the Timer's thread, so onConvertComplete may be entered off the UI thread.
     */
    fun onAdTimeout() {
        Log.d("ShareActivity", "onAdTimeout")
        adTimer?.cancel()
        adLoaded = true
        val request = pendingRequest
        if (request != null)
            onConvertComplete(request)
    }

    // Called on the converter's thread, so the views are changed on the UI thread.
    override fun onConvertFailed() {
        runOnUiThread {
            messageView?.text = getString(R.string.convert_failed)
            progressBar?.visibility = View.INVISIBLE
        }
    }

    /**
     * The bar's max is 100 from onCreate, so l is read as a percentage truncated to Int.
     */
    override fun onConvertProgress(l: Long) {
        progressBar?.progress = l.toInt()
    }

    /**
     * Example: completion arrives with the ad unloaded, so a 30000 ms timer starts. If onAdLoaded
     * fires at 5 s, it cancels the timer and calls back here with adLoaded true, and the result is
     * shown. If nothing arrives, the timer cancels the interstitial and calls onAdTimeout after 30
     * s.
     */
    override fun onConvertComplete(request: ClipRequest) {
        pendingRequest = request
        if (!adLoaded) {
            Log.d("ShareActivity", "Complete but ad not loaded yet")
            // Give the interstitial ad up to 30 seconds before showing the result anyway
            adTimer = Timer()
            adTimer?.schedule(object : TimerTask() {
                override fun run() {
                    // Rechecked because an ad callback may have settled things before the timer
                    // fired.
                    if (!adLoaded) {
                        interstitialAd?.cancel()
                        Log.d("ShareActivity", "Ad timeout")
                        onAdTimeout()
                    }
                }
            }, 30000)
            return
        }

        // Clearing the timer and the parked request stops a late ad callback from showing the
        // result a second time.
        adTimer?.cancel()
        adTimer = null
        pendingRequest = null
        cancelNotification()

        // Completion can come from the converter's or the timer's thread, and showResult changes
        // views.
        runOnUiThread { showResult(this@ShareActivity, request) }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        toolbar = findViewById(R.id.toolbar)
        messageView = findViewById(R.id.textView)
        timeView = findViewById(R.id.timeTextView)
        durationView = findViewById(R.id.durationTextView)
        progressBar = findViewById(R.id.progressBar)
        shareButton = findViewById(R.id.shareButton)
        playButton = findViewById(R.id.playButton)
        callerImageView = findViewById(R.id.callerImageView)

        toolbar?.let {
            setSupportActionBar(toolbar)
        }
        progressBar?.setMax(100)
        // Extras: "id" for requestId, "count", "is_share", "contactKey" for an early caller photo
        // and "cut_n_share".
        if (intent != null) {
            val intent = intent
            requestId = intent.getIntExtra("id", -1)
            callCount = intent.getIntExtra("count", 0)
            isShare = intent.getBooleanExtra("is_share", false)
            loadCallerImage(intent.getStringExtra("contactKey"))
            isCutAndShare = intent.getBooleanExtra("cut_n_share", false)
        }
        // With legacy flags set, no ads are created and adLoaded is set at once, so completion is
        // never held back.
        if (!CallSettings.hasLegacyFlags(this)) {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
            val view: ViewGroup = findViewById(R.id.adMobView)
            bannerAd = AdFactory.createBannerAd(this, prefs, view)
            bannerAd?.load(ServiceUtil.ScreenType.CONVERTER)

            interstitialAd = AdFactory.createInterstitialAd(this, true)
            interstitialAd?.setFailureListener(this)
            interstitialAd?.setLoadListener(this)
            interstitialAd?.load()
        } else
            adLoaded = true
    }

    override fun onDestroy() {
        bannerAd?.destroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return true
    }

    /**
     * The listener is removed before unbinding so converter callbacks stop reaching a paused
     * activity. Conversion is stopped only when the activity is finishing, not when it is merely
     * paused.
     */
    override fun onPause() {
        converterBinder?.removeListener(this)
        if (isFinishing)
            converterBinder?.stopConversion()

        unbindService(serviceConnection)

        bannerAd?.pause()
        interstitialAd?.pause()

        super.onPause()
    }

    /**
     * Binding here pairs with the unbind in onPause; each resume reconnects, and
     * onServiceConnected re-reads the request and call info.
     */
    override fun onResume() {
        super.onResume()
        bannerAd?.resume()
        interstitialAd?.resume()

        bindService(
            Intent(this, ConverterService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )

        cancelNotification()
    }

    companion object {
        /**
         * In share mode with call info, the converted file is shared with empty title and
         * description and the activity closes. Otherwise the call details are hidden and the
         * buttons are wired to the converted path.
         */
        private fun showResult(activity: ShareActivity, request: ClipRequest) {
            activity.messageView?.visibility = View.INVISIBLE
            activity.progressBar?.visibility = View.INVISIBLE
            val paths = ArrayList<String>()
            paths.add( request.targetPath)
            val map: HashMap<String, String>? = activity.callInfo

            if (activity.isShare && map != null) {
                ServiceUtil.shareRecordings(activity, "", "", paths)
                activity.finish()
            } else {
                activity.timeView?.visibility = View.INVISIBLE
                activity.durationView?.visibility = View.INVISIBLE
                activity.shareButton?.visibility = View.VISIBLE
                if (!activity.isCutAndShare)
                    activity.playButton?.visibility = View.VISIBLE
                else
                    activity.playButton?.visibility = View.GONE

                activity.shareButton?.setOnClickListener { view -> shareCall(map, activity, paths, view) }
                activity.playButton?.setOnClickListener { view -> playCall(request, activity, view) }
            }
        }

        /**
         * Title and description come from the call info map; with no map nothing is shared, but
         * the activity still finishes.
         */
        private fun shareCall(
            map: HashMap<String, String>?,
            activity: ShareActivity,
            paths: ArrayList<String>,
            view: View
        ) {
            if (map != null)
                ServiceUtil.shareRecordings(activity, map["title"], map["description"], paths)

            activity.finish()
        }

        /**
         * A recordingId of -1 or less skips the lookup. Otherwise the recording is loaded, its
         * display name resolved and it is opened. The database is closed in finally even if the
         * lookup throws, and the activity finishes in every case.
         */
        private fun playCall(
            request: ClipRequest,
            activity: ShareActivity,
            view: View
        ) {
            if (request.recordingId > -1) {
                val db: CallDatabase = CallDatabase.create(activity, true)
                try {
                    db.openWritable()
                    val rec: RecordingEntry = db.getRecording(request.recordingId)
                    rec.resolveDisplayNameFor(activity)

                    ServiceUtil.openRecording(activity, rec)
                } finally {
                    db.closeDb()
                }
            }
            activity.finish()
        }

        /**
         * Example: a filesDir path of "/x/files" gives "/x/files/edited/", with a trailing slash
         * so a file name can be appended directly.
         */
        @JvmStatic
        fun getEditedPath(ctx: Context): String {
            return ctx.filesDir.path + "/edited/"
        }

    }
}
