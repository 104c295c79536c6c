/*
 * Runs as an accessibility service that watches window events from a fixed set of dialer and
 * in-call packages, reads the caller's name or number from the in-call screen, and hands it to
 * AppActionBroadcastReceiver through sendCallerName. onAccessibilityEvent picks one screen-reading
 * routine by comparing the device manufacturer from DeviceInfo with keys produced by
 * ServiceUtil.decodeKey, and most routines delegate to matchCallerName, which filters by event
 * class name and view id. The same service also relays speech-transcription commands: the
 * companion helpers send package-scoped broadcasts, commandReceiver turns them into
 * TranscriptManager calls, and broadcastModelState reports the model state back. The receiver and
 * manager are created only when onServiceConnected finds transcription supported, and onDestroy
 * detaches both.
 */
package com.solsalia.callrecordercore

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import androidx.core.content.ContextCompat
import app.device.rules.DeviceInfo
import app.veldelin.BaseNumberParser
import transcript.ModelState
import transcript.TranscriptListener
import transcript.TranscriptManager

class AccessService : AccessibilityService(), TranscriptListener {

    companion object {
        /**
         * isSupported requires the running SDK to be strictly above this value, so a device
         * running exactly API level N is treated as unsupported.
         */
        private const val MIN_SDK = Build.VERSION_CODES.N
        private const val DEBUG = false

        fun getMinSdk(): Int {
            return MIN_SDK
        }

        /**
         * Transcription counts as supported only when the edition priority from CallSettings is
         * zero and the SDK is newer than MIN_SDK; both the companion helpers and the service
         * itself use this single check.
         */
        private fun isSupported(context: Context): Boolean {
            val edition = CallSettings.getEdition()
            return edition.getPriority() == 0 && Build.VERSION.SDK_INT > getMinSdk()
        }

        /**
         * The broadcast is limited to the package named by CallSettings.getPackageName, so only
         * that app can receive it; when unsupported nothing is sent and the caller gets no result
         * beyond the error log.
         */
        private fun sendRecognitionBroadcast(context: Context, action: String) {
            if (isSupported(context)) {
                val broadcast = Intent(action)
                broadcast.setPackage(CallSettings.getPackageName(context))
                context.sendBroadcast(broadcast)
            } else {
                Log.e("AccessService", "Speach recognition is not supported")
            }
        }

        /**
         * Each companion entry point maps to one action string that commandReceiver handles; the
         * strings must stay identical to the IntentFilter actions registered in
         * onServiceConnected, or the command is never delivered.
         */
        @JvmStatic
        fun requestModelDownload(ctx: Context) {
            sendRecognitionBroadcast(ctx, "com.appstart.sr.model.download")
        }

        @JvmStatic
        fun requestModelState(ctx: Context) {
            sendRecognitionBroadcast(ctx, "com.appstart.sr.model.state")
        }

        @JvmStatic
        fun startTranscription(ctx: Context) {
            sendRecognitionBroadcast(ctx, "com.appstart.sr.start")
        }

        @JvmStatic
        fun stopTranscription(ctx: Context) {
            sendRecognitionBroadcast(ctx, "com.appstart.sr.stop")
        }
    }

    /**
     * Created lazily by getSettingsHelper on the first accessibility event and reused for all
     * later events.
     */
    private var settingsHelper: DeviceInfo? = null
    /**
     * Stays null unless initTranscriptManager runs, which happens only when transcription is
     * supported; every use reads it into a local and checks for null.
     */
    private var transcriptManager: TranscriptManager? = null
    /**
     * Lets onDestroy unregister commandReceiver only when onServiceConnected actually registered
     * it, since unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private var receiverRegistered = false

    /**
     * Dispatches the four transcription actions to the TranscriptManager; a null intent is
     * ignored, and each branch does nothing while the manager is null.
     */
    private val commandReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent != null) {
                Log.d("AccessService", "Broadcast received: " + intent.action)
                val transcript = transcriptManager
                when (intent.action) {
                    "com.appstart.sr.model.download" -> {
                        if (transcript != null) {
                            transcript.setAutoDownload(true)
                        }
                    }
                    "com.appstart.sr.model.state" -> {
                        if (transcript != null) {
                            // A state query is answered through broadcastModelState, the same path
                            // the manager uses when it reports changes as listener.
                            broadcastModelState(transcript.getModelState())
                        }
                    }
                    "com.appstart.sr.start" -> {
                        if (transcript != null) {
                            transcript.start()
                        }
                    }
                    "com.appstart.sr.stop" -> {
                        if (transcript != null) {
                            transcript.stop()
                        }
                    }
                    else -> Log.d("AccessService", "Unknown broadcast event")
                }
            }
        }
    }

    private val isTranscriptSupported: Boolean
        get() {
            return isSupported(this)
        }

    /**
     * Limits delivery to window state and content changes from the listed dialer packages, and
     * asks for view ids to be reported so findAccessibilityNodeInfosByViewId can match the ids
     * used by the routines below.
     */
    override fun onServiceConnected() {
        val serviceInfo = AccessibilityServiceInfo()
        serviceInfo.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED or AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
        serviceInfo.packageNames = arrayOf(
            "com.samsung.android.incallui",
            "com.android.incallui",
            "com.sonymobile.android.dialer",
            "com.google.android.dialer",
            "com.android.dialer"
        )
        serviceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN
        // Events of the same type are delivered at most once per 100 ms.
        serviceInfo.notificationTimeout = 100L
        serviceInfo.flags = AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS or AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS

        setServiceInfo(serviceInfo)

        // Receiver registration depends on the same support check as the manager, so unsupported
        // installs never receive transcription commands.
        if (isTranscriptSupported) {
            initTranscriptManager()
            val filter = IntentFilter()
            filter.addAction("com.appstart.sr.start")
            filter.addAction("com.appstart.sr.stop")
            filter.addAction("com.appstart.sr.model.download")
            filter.addAction("com.appstart.sr.model.state")
            Log.d("AccessService", "Register receiver")
            ContextCompat.registerReceiver(this, commandReceiver, filter, 4)
            receiverRegistered = true
        }
    }

    /**
     * Reports the state to the app package as the enum ordinal under model_state plus a status
     * text; states not listed get an empty text. For example DOWNLOADING sends its ordinal with
     * "Downloading model".
     */
    override fun broadcastModelState(modelState: ModelState) {
        val intent = Intent()
        intent.setAction("solsalia.callrecorder.custom.intent.TRANSCRIPT")
        intent.putExtra("model_state", modelState.ordinal)
        val text: String = when (modelState) {
            ModelState.INITIAL -> "Transcript module is not ready"
            ModelState.NOT_DOWNLOADED -> "Transcript module is not downloaded"
            ModelState.DOWNLOADING -> "Downloading model"
            ModelState.DOWNLOADED -> "Transcript module installation not finished"
            ModelState.READY -> "Waiting for transcript"
            else -> ""
        }
        intent.putExtra("text", text)
        intent.setPackage(CallSettings.getPackageName(this))
        sendBroadcast(intent)
    }

    /**
     * Events are handled only on Android P and newer. The manufacturer is compared
     * case-insensitively with each decoded key in order, the first match chooses the routine, and
     * a device matching no key is ignored.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val deviceInfo = getSettingsHelper()
            // Pick the in-call screen layout that matches the device key
            if (deviceInfo.getManufacturer().equals(ServiceUtil.decodeKey("FNZFHATN_ONTO_DEVICE_LAUNCH", 7), ignoreCase = true)) {
                onSamsungEvent(event)
            } else if (deviceInfo.getManufacturer().equals(ServiceUtil.decodeKey("TBBTYRYA_PBAARPGVBA_QRIVPR_YNHAPU", 6), ignoreCase = true) ||
                deviceInfo.getManufacturer().equals(ServiceUtil.decodeKey("ZBGBEBYN_ONTO_DEVICE_LAUNCH", 8), ignoreCase = true) ||
                deviceInfo.getManufacturer().equals(ServiceUtil.decodeKey("UZQ Tybony_ONTO_DEVICE_LAUNCH", 10), ignoreCase = true)
            ) {
                onGoogleDialerEvent(event)
            } else if (deviceInfo.getManufacturer().equals(ServiceUtil.decodeKey("BARCYHFYN_ONTO_DEVICE_LAUNCH", 7), ignoreCase = true)) {
                onDialerEvent(event)
            } else if (deviceInfo.getManufacturer().equals(ServiceUtil.decodeKey("KVNBZVLN_CONNECTION_DEVICE_LAUNCH", 6), ignoreCase = true)) {
                onConnectionEvent(event)
            } else if (deviceInfo.getManufacturer().equals(ServiceUtil.decodeKey("UHNJRV_CONNECTION_DEVICE_LAUNCH", 6), ignoreCase = true)) {
                onInCallUiEvent(event)
            } else if (deviceInfo.getManufacturer().equals(ServiceUtil.decodeKey("FBALEBYN_ONTO_DEVICE_LAUNCH", 4), ignoreCase = true)) {
                onInCallNameEvent(event)
            } else if (deviceInfo.getManufacturer().equals(ServiceUtil.decodeKey("BCCBVLN_CONNECTION_DEVICE_LAUNCH", 4), ignoreCase = true)) {
                onOppoCallEvent(event)
            } else if (deviceInfo.getManufacturer().equals(ServiceUtil.decodeKey("IVIBVLN_CONNECTION_DEVICE_LAUNCH", 4), ignoreCase = true)) {
                // This key shares onInCallUiEvent with an earlier key, so both devices read the
                // same layouts.
                onInCallUiEvent(event)
            } else if (deviceInfo.getManufacturer().equals(ServiceUtil.decodeKey("ernyzr__CONNECTION_DEVICE_LAUNCH", 6), ignoreCase = true)) {
                onOppoFirstLineEvent(event)
            } else if (deviceInfo.getManufacturer().equals(ServiceUtil.decodeKey("YTRFHATN_ONTO_DEVICE_LAUNCH", 3), ignoreCase = true)) {
                onFrameLayoutEvent(event)
            }
        }
    }

    override fun onInterrupt() {
    }

    /**
     * Clears the listener before unregistering, so the manager no longer calls broadcastModelState
     * on a destroyed service.
     */
    override fun onDestroy() {
        Log.d("AccessService", "unregister receiver")
        val transcript = transcriptManager
        if (transcript != null) {
            transcript.setListener(null)
        }
        if (receiverRegistered) {
            unregisterReceiver(commandReceiver)
            receiverRegistered = false
        }
        super.onDestroy()
    }

    /**
     * The null check means repeated calls create only one manager; auto-download starts from
     * DEBUG, which is false, so downloading begins only after a model.download command.
     */
    private fun initTranscriptManager() {
        if (isTranscriptSupported && transcriptManager == null) {
            transcriptManager = TranscriptManager(this)
            val manager = transcriptManager
            if (manager != null) {
                manager.setAutoDownload(DEBUG)
            }
            val listener = transcriptManager
            if (listener != null) {
                listener.setListener(this)
            }
        }
    }

    /**
     * Tries two layouts on every event: the first matches the view id under any class name, the
     * second only on FrameLayout events, so both can send a name for the same event.
     */
    private fun onConnectionEvent(event: AccessibilityEvent?) {
        matchCallerName(event, null, "com.android.incallui:id/name")
        matchCallerName(event, "android.widget.FrameLayout", "com.google.android.dialer:id/contactgrid_contact_name")
    }

    private fun onInCallUiEvent(event: AccessibilityEvent?) {
        matchCallerName(event, "com.android.incallui.InCallActivity", "com.android.incallui:id/name")
        matchCallerName(event, "android.widget.FrameLayout", "com.android.incallui:id/name")
    }

    private fun getSettingsHelper(): DeviceInfo {
        val existing = settingsHelper
        if (existing != null) {
            return existing
        } else {
            val helper = DeviceInfo(this)
            settingsHelper = helper
            return helper
        }
    }

    /**
     * Reads the first node with the Samsung in-call name id and strips control characters; without
     * a source, a matching node or node text it falls back to onEventText.
     */
    private fun onSamsungEvent(event: AccessibilityEvent?) {
        if (event != null) {
            val root = event.getSource()
            if (root != null) {
                val nodes = root.findAccessibilityNodeInfosByViewId("com.samsung.android.incallui:id/name")
                if (nodes != null && !nodes.isEmpty() && nodes[0].getText() != null) {
                    var text = nodes[0].getText().toString()
                    text = "\\p{C}".toRegex().replace(text, "")
                    if (text != null) {
                        sendCallerName(text)
                        return
                    }
                }
            }
            onEventText(event)
        }
    }

    /**
     * Handles only OppoInCallActivity events. For a text "X Y", only X is kept and sanitized when
     * X passes BaseNumberParser.isNumber; otherwise the whole stripped text is checked and sent.
     */
    private fun onOppoCallEvent(event: AccessibilityEvent?) {
        if (event != null) {
            val className = event.getClassName()
            if (className != null && className == "com.android.incallui.OppoInCallActivity") {
                val source = event.getSource()
                if (source != null) {
                    val nodes = source.findAccessibilityNodeInfosByViewId("com.android.incallui:id/oppo_call_number_and_location")
                    if (nodes != null && !nodes.isEmpty() && nodes[0].getText() != null) {
                        val text = nodes[0].getText().toString()
                        if (text != null) {
                            var processed = "\\p{C}".toRegex().replace(text, "")
                            val parts = processed.split(" ")
                            val candidate = parts[0]
                            if (BaseNumberParser.isNumber(candidate)) {
                                processed = candidate
                            }
                            if (BaseNumberParser.isNumber(processed)) {
                                processed = BaseNumberParser.sanitizeNumber(processed)
                            }
                            if (processed != null) {
                                sendCallerName(processed)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun onDialerEvent(event: AccessibilityEvent?) {
        matchCallerName(event, "com.android.incallui.InCallActivity", "com.android.dialer:id/op_name")
        matchCallerName(event, null, "com.google.android.dialer:id/contactgrid_contact_name")
    }

    private fun onInCallNameEvent(event: AccessibilityEvent?) {
        matchCallerName(event, "com.android.incallui.InCallActivity", "com.android.dialer:id/name")
    }

    private fun onOppoFirstLineEvent(event: AccessibilityEvent?) {
        matchCallerName(event, "com.android.incallui.OppoInCallActivity", "com.android.incallui:id/firstline_text")
    }

    private fun onFrameLayoutEvent(event: AccessibilityEvent?) {
        matchCallerName(event, "android.widget.FrameLayout", "com.android.incallui:id/name")
    }

    private fun onGoogleDialerEvent(event: AccessibilityEvent?) {
        matchCallerName(event, "com.android.incallui.InCallActivity", "com.google.android.dialer:id/contactgrid_contact_name")
        matchCallerName(event, "com.android.incallui.LegacyInCallActivity", "com.google.android.dialer:id/contactgrid_contact_name")
    }

    // Fallback: use the first non-empty event text after the first entry
    private fun onEventText(event: AccessibilityEvent?) {
        // Index 0 is skipped even when it is non-empty. For texts ["Incoming", "", "555 12"] the
        // value "555 12" is chosen, and its spaces are removed when "55512" passes isNumber;
        // unlike matchCallerName, no sanitizeNumber step follows.
        if (event != null && event.getText() != null && event.getText().size > 0) {
            var index = 0
            var textToSearch: String? = null
            for (item in event.getText()) {
                if (index > 0 && item.length != 0) {
                    textToSearch = item.toString()
                    break
                }
                index++
            }
            if (textToSearch != null) {
                var text = "\\p{C}".toRegex().replace(textToSearch, "")
                if (BaseNumberParser.isNumber("\\s".toRegex().replace(text, ""))) {
                    text = "\\s".toRegex().replace(text, "")
                }
                if (text != null) {
                    sendCallerName(text)
                }
            }
        }
    }

    /**
     * A null className accepts any event class; otherwise the event must report exactly that
     * class. Only the first matching node is read: control characters are stripped, whitespace is
     * removed if the result then parses as a number, and numbers go through sanitizeNumber, so "+1
     * 555" that passes isNumber is sent as sanitizeNumber("+1555").
     */
    private fun matchCallerName(event: AccessibilityEvent?, className: String?, viewId: String) {
        val eventClassName = event?.getClassName()
        if (event != null) {
            if (className != null && (eventClassName == null || eventClassName != className)) {
                return
            }
            val source = event.getSource()
            if (source != null) {
                val nodes = source.findAccessibilityNodeInfosByViewId(viewId)
                if (nodes != null && !nodes.isEmpty() && nodes[0].getText() != null) {
                    val text = nodes[0].getText().toString()
                    var name = "\\p{C}".toRegex().replace(text, "")
                    if (BaseNumberParser.isNumber("\\s".toRegex().replace(name, ""))) {
                        name = "\\s".toRegex().replace(name, "")
                    }
                    if (BaseNumberParser.isNumber(name)) {
                        name = BaseNumberParser.sanitizeNumber(name)
                    }
                    if (name != null) {
                        sendCallerName(name)
                    }
                }
            }
        }
    }

    /**
     * Sends an explicit broadcast to AppActionBroadcastReceiver with the text under the extra
     * "name"; it runs once per matched event, so the receiver can get the same name many times
     * during one call.
     */
    fun sendCallerName(name: String) {
        val broadcast = Intent(this, AppActionBroadcastReceiver::class.java)
        broadcast.setAction(AppActionBroadcastReceiver.getActionName())
        broadcast.putExtra("name", name)
        sendBroadcast(broadcast)
    }
}
