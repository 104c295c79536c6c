/*
 * Keeps an attempt count under a preference key so it survives restarts. The constructor loads the
 * stored count, passing initCount as the default. Each mutator writes the preference and the field
 * together, and isLimitReached compares the count with the fixed limit.
 */
package app.calls.support;

import android.content.Context;

import com.solsalia.callrecordercore.ServiceUtil;

public class AttemptCounter
{
    private Context context;
    private String key;
    private int count = 0;
    private int limit = 0;
    public AttemptCounter(Context context, String key, int limit, int initCount)
    {
        this.context = context;
        this.key = key;
        this.count = ServiceUtil.getIntPref(context, key, initCount);
        this.limit = limit;
    }
    public void increment()
    {
        // Pre-increment stores the new value, so 2 becomes 3 in memory and preferences.
        ServiceUtil.putIntPref(context, key, ++count);
    }

    public boolean isLimitReached()
    {
        return count >= limit;
    }

    public void reset()
    {
        ServiceUtil.putIntPref(context, key, 0);
        count = 0;
    }
    public void markLimitReached()
    {
        ServiceUtil.putIntPref(context, key, this.limit);
        this.count = this.limit;
    }
}
