/*
 * Starts a service in a way that depends on the platform version. startServiceCompat calls
 * startService below API 26 and startForegroundService from API 31 on. From API 26 to 30 it goes
 * through fireServiceAlarm, which schedules an alarm clock for the current time whose operation is
 * the service PendingIntent. getServiceIntent makes that PendingIntent with the same API 26 check,
 * so a foreground service is requested from API 26 on.
 */
package alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

// Helpers for starting services, on API 26 to 30 through an alarm clock
abstract class AlarmUtils {
    companion object {
        fun supportsForegroundService(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        }

        /**
         * SDK_INT above R (30) means API 31 or later.
         */
        fun isApi31OrLater(): Boolean {
            return Build.VERSION.SDK_INT > Build.VERSION_CODES.R
        }

        fun fireServiceAlarm(ctx: Context, serviceIntent: Intent?) {
            Log.d("Utils", "fireServiceAlarm")
            if (serviceIntent == null) {
                return
            }

            val alarmManager = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // Request code 0 with FLAG_UPDATE_CURRENT makes intents that match under filterEquals
            // share one PendingIntent, whose extras are replaced by the latest call.
            val pendingIntent = getServiceIntent(
                ctx, 0,
                serviceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ) ?: return

            val showIntent = Intent(Intent.ACTION_MAIN, null)
            showIntent.addCategory(Intent.CATEGORY_LAUNCHER)

            // canScheduleExactAlarms only exists from API 31 on
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                val showPendingIntent = PendingIntent.getActivity(
                    ctx, 0, showIntent,
                    PendingIntent.FLAG_IMMUTABLE
                )
                // The trigger time is now, so the alarm fires at once; showPendingIntent is the
                // activity the system offers for showing the alarm.
                alarmManager.setAlarmClock(
                    AlarmManager.AlarmClockInfo(System.currentTimeMillis(), showPendingIntent),
                    pendingIntent
                )
            }
        }

        fun getServiceIntent(
            context: Context?,
            requestCode: Int,
            intent: Intent?,
            flags: Int,
        ): PendingIntent? {
            // A null intent gives null instead of a PendingIntent.
            intent?.let {
                return if (supportsForegroundService()) {
                    PendingIntent.getForegroundService(context, requestCode, intent, flags)
                } else {
                    PendingIntent.getService(context, requestCode, intent, flags)
                }
            } ?: return null
        }

        fun startServiceCompat(context: Context, intent: Intent) {
            if (supportsForegroundService()) {
                if (isApi31OrLater()) {
                    context.startForegroundService(intent)
                } else {
                    // Below API 31, start the service through an alarm clock
                    fireServiceAlarm(context, intent)
                }
            } else {
                context.startService(intent)
            }
        }
    }
}
