/*
 * Drives DailyOnceGate against a stored day-of-year counter. The first call of a day opens the
 * gate, a repeat stays closed, and a stored day later than today counts as a new day.
 */
package app.calls.support;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solsalia.callrecorder.AppRun;
import com.solsalia.callrecordercore.ServiceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

/** The once-a-day gate of the daily reminders (AppInitializer, ServiceUtil). */
@RunWith(RobolectricTestRunner.class)
public class DailyOnceGateTest {

    @Test
    public void gateOpensOnceOnEachNewDayAlsoAfterTheTurnOfTheYear() {
        DailyOnceGate gate = new DailyOnceGate(AppRun.app(), "notification_permission_day_counter");
        assertTrue(gate.shouldRunToday());
        assertFalse(gate.shouldRunToday());
        // last run on a later day of the year: the last days of the year before
        int today = LocalDate.now().getDayOfYear();
        // 366 is later than any day of the year except day 366 itself, where 1 is used instead.
        // Either way the stored day differs from today.
        ServiceUtil.putLongPref(AppRun.app(), "notification_permission_day_counter", today < 366 ? 366L : 1L);
        assertTrue(gate.shouldRunToday());
        assertFalse(gate.shouldRunToday());
        gate.resetDailyFlag();
        assertTrue(gate.shouldRunToday());
    }
}
