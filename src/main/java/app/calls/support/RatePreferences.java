/*
 * Adjusts rate-prompt settings in the default SharedPreferences. Each method rewrites
 * rate_counter_threshold, either from rate_counter or as a fixed value, and saves with a
 * synchronous commit.
 */
package app.calls.support;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public abstract class RatePreferences {

    /**
     * Reassigned on every call and used only within that call.
     */
    private static SharedPreferences prefs;

    public static void incrementRateThreshold(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            // The threshold becomes the current rate_counter plus 200; for example, the unset
            // default of 400 gives 600.
            editor.putInt("rate_counter_threshold", prefs.getInt("rate_counter", 400) + 200);
            editor.commit();
        }
    }

    public static void advanceRateCounter(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            // rate_notnx_counter starts at 1 when unset. The first two calls set the threshold to
            // rate_counter plus 1000 and increment it; the third writes the fixed threshold.
            if (prefs.getInt("rate_notnx_counter", 1) >= 3) {
                editor.putInt("rate_counter_threshold", 100010);
            } else {
                // Advance the threshold
                editor.putInt("rate_counter_threshold", prefs.getInt("rate_counter", 400) + 1000);
                editor.putInt("rate_notnx_counter", prefs.getInt("rate_notnx_counter", 1) + 1);
            }
        }
        editor.commit();
    }

    public static void disableRatePrompt(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            // Writes the same fixed threshold as the final branch of advanceRateCounter.
            editor.putInt("rate_counter_threshold", 100010);
            editor.commit();
        }
    }

}
