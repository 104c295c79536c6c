/*
 * Builds recording paths only; nothing is created on disk. The root is the voice folder when
 * isVoice is set, otherwise files/clips or files/calls under the app's files folder. The file name
 * joins the timestamp with its offset, the direction, the cleaned number and the extension.
 */
package app.calls.support;

import android.content.Context;

import com.solsalia.callrecordercore.ServiceUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Paths of recording files in the app's own storage: files/calls, files/clips or the voice folder.
 * Backups and cloud lists keep a path as its folder and file name ("/calls/<file>") and read it
 * back under the files folder, so the files sit directly in these folders.
 */
public abstract class RecordingPathBuilder {

    /**
     * For example a call with +15550100 on 1 Feb 2024 at 10:30:05 (UTC+1), direction 1, gives
     * files/calls/0102241030051_1_+15550100.m4a. The file name starts with the timestamp
     * and raw UTC offset in hours, as ServiceUtil.getTimestampWithZone writes them. The folders are
     * not created here.
     */
    public static String buildFilePath(Context context, String phoneNumber, int direction, String extension, Date date, boolean isClip, boolean isVoice) {
        String root;
        if (isVoice) {
            root = ServiceUtil.getVoiceDirectory(context);
        } else {
            root = String.format("%s/%s", ServiceUtil.getFilesDirPath(context), isClip ? "clips" : "calls");
        }
        // The raw offset ignores daylight saving, and the conversion to hours drops any fraction,
        // so a UTC+5:30 zone writes 5.
        long offsetHours = TimeUnit.HOURS.convert(TimeZone.getDefault().getRawOffset(), TimeUnit.MILLISECONDS);
        String timestamp = new SimpleDateFormat("ddMMyyHHmmss", Locale.ENGLISH).format(date) + offsetHours;
        // Every character other than digits, +, # and * is dropped, so "(12) 34-5" gives "12345".
        // A null number leaves an empty part after the last underscore.
        String number = phoneNumber == null ? "" : phoneNumber.replaceAll("[^0-9+#*]", "");
        return String.format("%s/%s_%d_%s.%s", root, timestamp, direction, number, extension);
    }
}
