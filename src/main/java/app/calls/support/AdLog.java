/*
 * Static logging facade over android.util.Log with several aliases per level. debug, d, logDebug
 * and log all reach Log.d; warn and w reach Log.w; error, e, logError and failure reach Log.e;
 * info maps straight to Log.i. Each alias only forwards its arguments, so changing the one base
 * method of a level changes every alias of that level.
 */
package app.calls.support;

import android.util.Log;

/**
 * The app's one logger, over android.util.Log.
 */
public final class AdLog {

    /**
     * Static-only holder; it cannot be instantiated.
     */
    private AdLog() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message, Throwable t) {
        Log.d(tag, message, t);
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void logDebug(String tag, String message) {
        debug(tag, message);
    }

    public static void log(String tag, String message) {
        debug(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void w(String tag, String message) {
        warn(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void e(String tag, String message) {
        error(tag, message);
    }

    public static void e(String tag, String message, Throwable t) {
        error(tag, message, t);
    }

    public static void logError(String tag, String message, Throwable t) {
        error(tag, message, t);
    }

    public static void failure(String tag, String message, Throwable t) {
        error(tag, message, t);
    }
}
