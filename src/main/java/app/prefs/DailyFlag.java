/*
 * Reports whether a call is the first on the current calendar day by storing the day-of-year under
 * the given preference key.
 */
package app.prefs;

import android.content.Context;

import app.device.rules.DeviceInfo;
import com.solsalia.callrecordercore.ServiceUtil;

import java.time.LocalDate;

public class DailyFlag {
    Context context;
    String prefKey;

    public DailyFlag(Context context, String prefKey) {
        this.context = context;
        this.prefKey = prefKey;
    }

    public boolean isFirstToday() {
        if (DeviceInfo.getSdkInt() < 29) return false;

        long lastDay = ServiceUtil.getLongPref(context, prefKey, 0L);
        // Only the day-of-year is stored, so the same date a year later reads as already seen.
        long currentDay = LocalDate.now().getDayOfYear();
        if (lastDay != currentDay) {
            ServiceUtil.putLongPref(context, prefKey, currentDay);
            return true;
        }

        return false;
    }

    public void reset() {
        // Day-of-year is never 0, so the next check returns true.
        ServiceUtil.putLongPref(context, prefKey, 0L);
    }
}
