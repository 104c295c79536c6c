/*
 * Lets a task run at most once per calendar day by storing the last run's day of year in a long
 * preference under the given key; resetDailyFlag opens the gate again.
 */
package app.calls.support;

import android.content.Context;

public class DailyOnceGate {
    Context context;
    String key;

    public DailyOnceGate(Context context, String storageKey) {
        this.context = context;
        key = storageKey;
    }

    public boolean shouldRunToday() {
        // Below Android 10 (API level Q) the gate always stays closed.
        if (app.device.rules.DeviceInfo.getSdkInt()< android.os.Build.VERSION_CODES.Q)
            return false;

        long lastRun = com.solsalia.callrecordercore.ServiceUtil.getLongPref(context, key, 0L);
        java.time.LocalDate today = java.time.LocalDate.now();
        // Only the day of year is kept, so a run exactly one year after the previous one, with
        // none in between, is refused.
        long currentDay = today.getDayOfYear();

        if (lastRun != currentDay) {
            com.solsalia.callrecordercore.ServiceUtil.putLongPref(context, key, currentDay);
            return true;
        }
        return false;
    }

    public void resetDailyFlag() {
        // 0 is no day-of-year, so the next call opens the gate.
        com.solsalia.callrecordercore.ServiceUtil.putLongPref(context, key, 0L);
    }
}
