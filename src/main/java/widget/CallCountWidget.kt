package widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.solsalia.callrecorder.R
import com.solsalia.callrecordercore.CallDatabase
import com.solsalia.callrecordercore.CallSettings
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Callers must extend this provider; counts are read from the database and pushed to every widget
 * instance of CallSettings.widgetProviderClass.
 */
abstract class CallCountWidget : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager, appWidgetIds: IntArray
    ) {
        val N = appWidgetIds.size
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (i in 0 until N) {
            val appWidgetId = appWidgetIds[i]

            //First click listeners for the two texts take the user to the respective tab inside the app
            var intent: Intent
            intent = Intent(context, CallSettings.recorderClass)
            intent.action = "com.callrecorder.widget.inbox"
            // Request codes 0, 1 and 2 keep the three PendingIntents apart. loadAndUpdate reuses
            // the same codes and actions, so both places refer to the same PendingIntents, and
            // FLAG_UPDATE_CURRENT replaces their extras with those of whichever call ran last.
            // FLAG_IMMUTABLE is required on API 31 and later, where a mutability flag must be
            // given.
            var pendingIntentMain = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            intent = Intent(context, CallSettings.recorderClass)
            intent.action = "com.callrecorder.widget.saved"
            var pendingIntentSaved = PendingIntent.getActivity(
                context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            intent = Intent(context, CallSettings.recorderClass)
            intent.action = "com.callrecorder.widget.search.saved"
            var pendingIntentSearch = PendingIntent.getActivity(
                context, 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Get the layout for the App Widget and attach on-click listeners
            // to its views
            val views = RemoteViews(
                context.packageName,
                CallSettings.widgetLayout
            )
            views.setOnClickPendingIntent(R.id.widgetSearchIcon, pendingIntentSearch)
            views.setOnClickPendingIntent(R.id.widgetInboxText, pendingIntentMain)
            views.setOnClickPendingIntent(R.id.widgetSavedText, pendingIntentSaved)
            views.setOnClickPendingIntent(R.id.widgetIcon, pendingIntentMain)
            // This pushes the layout to a single widget id; loadAndUpdate later replaces it for
            // all ids at once.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
        // runBlocking holds onUpdate until the counts are loaded and pushed, so the broadcast does
        // not end before the update. The calling thread waits while the database work runs on the
        // IO dispatcher.
        runBlocking {
            launch {
                loadAndUpdate(context)
            }
        }
    } //onUpdate

    private suspend fun loadAndUpdate(context: Context) {
        var inbox_count = 0
        var saved_count = 0

        withContext(Dispatchers.IO) {
            // work on background thread
            val dh = CallDatabase(context)

            // closeDb runs even if a count throws. The exception then leaves loadAndUpdate and no
            // count update is pushed.
            try {
                dh.openReadable()
                inbox_count = dh.countInbox()
                saved_count = dh.countSaved()
            } finally {
                dh.closeDb()
            }
        }

        // One RemoteViews goes to every instance of this widget provider.
        val thisWidget =
            ComponentName(context, CallSettings.widgetProviderClass)

        // Get the widget manager
        val appWidgetManager = AppWidgetManager.getInstance(context)

        // Build the widget update
        val remoteViews = RemoteViews(context.packageName, CallSettings.widgetLayout)
        // Label and count on two lines, for example the inbox label, a line break, then 12.
        var strWidget =
            String.format(Locale.US, context.getString(R.string.inbox) + "\n%s", inbox_count)
        remoteViews.setTextViewText(R.id.widgetInboxText, strWidget)
        strWidget =
            String.format(Locale.US, context.getString(R.string.saved) + "\n%s", saved_count)
        remoteViews.setTextViewText(R.id.widgetSavedText, strWidget)

        //set the click listeners again on the recreated view
        var intent: Intent

        // Create an Intent to open the inbox
        intent = Intent(context, CallSettings.recorderClass)
        intent.action = "com.callrecorder.widget.inbox"
        var pendingIntentMain = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        intent = Intent(context, CallSettings.recorderClass)
        intent.action = "com.callrecorder.widget.saved"
        var pendingIntentSaved = PendingIntent.getActivity(
            context, 1, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        intent = Intent(context, CallSettings.recorderClass)
        intent.action = "com.callrecorder.widget.search.saved"
        intent.putExtra("SearchCalledFrom", "saved")
        intent.putExtra("Option", "search")
        var pendingIntentSearch = PendingIntent.getActivity(
            context, 2, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        ) //intent is like an intermediary that calls activity on click

        //set on-click handlers
        remoteViews.setOnClickPendingIntent(R.id.widgetSearchIcon, pendingIntentSearch)
        remoteViews.setOnClickPendingIntent(R.id.widgetInboxText, pendingIntentMain)
        remoteViews.setOnClickPendingIntent(R.id.widgetSavedText, pendingIntentSaved)
        remoteViews.setOnClickPendingIntent(R.id.widgetIcon, pendingIntentMain)
        appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews)
    } //loadAndUpdate()
}
