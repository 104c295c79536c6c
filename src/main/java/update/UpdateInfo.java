/*
 * Compares the installed version code with a number read from a version endpoint and keeps the
 * result in the default shared preferences. shouldCheck decides, from the stored time of the last
 * successful check, whether a request is due. isUpdateRequired performs the blocking request and
 * stores both the latest version and the check time. isUpdatePending reads the stored version
 * without any network access.
 */
package update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import versioncheck.VersionCheckException;

/**
 * The edition's update check (AppConfig.getUpdateInfo): asks the download site for the latest
 * version code, at most once a day, and keeps the answer, so that a known update is offered at
 * once on the next start.
 */
public class UpdateInfo {
    /**
     * Answers the latest version code as plain text. The system property "update.server" (for
     * example "http://127.0.0.1:8080") sends the check to that server instead of the site: the
     * replacement (stubs/servers/VersionServer) that runs and tests start.
     */
    private static final String VERSION_URL = "https://www.app-vendor.example/call-recorder-direct-download/version";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long CHECK_INTERVAL = 24 * 60 * 60 * 1000L;

    private final Context context;
    private final SharedPreferences prefs;

    public UpdateInfo(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private int getInstalledVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when an earlier check found a version newer than the installed one.
     */
    public boolean isUpdatePending() {
        // Defaults to 0 when no check has stored a value, so with any positive installed version
        // this is false until a check succeeds.
        return prefs.getInt("update_latest_version", 0) > getInstalledVersion();
    }

    /**
     * A check is due a day after the last one.
     */
    public boolean shouldCheck() {
        // With no stored time the default 0 makes the difference the whole current clock, so the
        // first call is true. The time is stored only after a successful parse, so a failed
        // request leaves the check due.
        return System.currentTimeMillis() - prefs.getLong("update_last_check", 0L) >= CHECK_INTERVAL;
    }

    /**
     * Asks the site (on the caller's thread) and stores its answer. An answer that is not a
     * version code throws VersionCheckException.
     */
    public boolean isUpdateRequired() throws IOException, VersionCheckException {
        String server = System.getProperty("update.server");
        // Replaces only the leading https scheme and host, keeping the path on the given server.
        String url = server == null ? VERSION_URL : VERSION_URL.replaceFirst("^https://[^/]+", server);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        String answer;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            // Only the first line of the answer is read; any further lines are ignored.
            answer = reader.readLine();
        } finally {
            // Runs even when reading throws, so a failed request still releases the connection.
            // The IOException then propagates and nothing is stored.
            connection.disconnect();
        }
        int latestVersion;
        try {
            // A missing body becomes the empty string, so it fails parsing like any other
            // non-number; " 3 " with spaces parses as 3.
            latestVersion = Integer.parseInt(answer == null ? "" : answer.trim());
        } catch (NumberFormatException e) {
            throw new VersionCheckException("Not a version code: " + answer);
        }
        prefs.edit().putInt("update_latest_version", latestVersion)
                .putLong("update_last_check", System.currentTimeMillis()).apply();
        return latestVersion > getInstalledVersion();
    }
}
