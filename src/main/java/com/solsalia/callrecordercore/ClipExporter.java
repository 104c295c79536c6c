/*
 * Builds a ClipRequest for ConverterService and always opens ShareActivity for the same counter
 * id. The request carries the source and target paths, the range and the gain, plus a string map
 * of recording details that the clip handler and ShareActivity read back.
 */
package com.solsalia.callrecordercore;

import android.content.Context;
import android.content.Intent;

import com.solsalia.audioservice.coverter.ConverterService;

import conversion.ClipRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * Exports a range of a recording as a clip: ConverterService cuts it into the edited folder and
 * ShareActivity shows the progress and then shares or plays the clip.
 */
public class ClipExporter {
    private final Context context;
    private final RecordingEntry recording;
    /**
     * Starts as the recording's path; setFilePath must run before export to cut a different file.
     */
    private String filePath;

    public ClipExporter(Context context, RecordingEntry recording) {
        this.context = context;
        this.recording = recording;
        this.filePath = recording.getPath();
    }

    /**
     * The formats the recording settings offer (3GP, AMR, WAV, AAC, MP4): the converter's input.
     */
    public static boolean isExportable(String path) {
        if (path == null)
            return false;
        // Takes the text after the last dot, lowercased with Locale.US so no locale rule alters
        // the letters: call.M4A gives m4a, while a name with no dot is compared whole and fails.
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        return ext.equals("3gp") || ext.equals("amr") || ext.equals("wav") || ext.equals("aac")
                || ext.equals("m4a") || ext.equals("mp4");
    }

    /**
     * The file to cut, which may differ from the recording's stored path (a local copy).
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Cuts [rangeStart, rangeEnd) in µs (negative: the file's start or end) with the gain in dB.
     * The request id is the caller's counter. With save false ShareActivity shares the clip at once.
     * While the converter is busy with another clip, no new one starts and ShareActivity shows the
     * running one.
     */
    public void export(ConverterService.LocalBinder binder, long rangeStart, long rangeEnd,
                       int counter, int gain, boolean save) {
        // A null binder is treated as idle, so the request is still sent and the service is
        // started for it.
        if (binder == null || !binder.isRunning()) {
            File dir = new File(ShareActivity.getEditedPath(context));
            dir.mkdirs();
            String name = new File(filePath).getName();
            int dot = name.lastIndexOf('.');
            // Only the last dot splits the name: call.part.m4a gives base call.part and extension
            // .m4a, so the target becomes call.part_<millis>.m4a.
            String base = dot < 0 ? name : name.substring(0, dot);
            // A new name for each clip, so an earlier clip's file is never overwritten
            String target = new File(dir, base + "_" + System.currentTimeMillis()
                    + (dot < 0 ? "" : name.substring(dot))).getPath();

            HashMap<String, String> data = new HashMap<>();
            // Read by ClipHandler for the clip's row
            data.put("phoneNumber", recording.getLookupKey());
            // The date is sent as epoch milliseconds in text form, because the map holds only
            // strings.
            data.put("timestamp", String.valueOf(recording.getDate().getTime()));
            data.put("callType", String.valueOf(recording.getNameType()));
            String contactName = recording.getContactName();
            // A missing contact name becomes an empty string rather than null.
            data.put("contactName", contactName != null ? contactName : "");
            data.put("parent", String.valueOf(recording.getId()));
            data.put("recordingmode", String.valueOf(recording.getSourceType()));
            data.put("title", recording.getExtraInfo());
            // Read by ShareActivity
            data.put("contactKey", recording.getFormattedDuration());
            data.put("name", recording.getDisplayName());
            data.put("time", recording.getFormattedDate(context, true));
            data.put("duration", ServiceUtil.formatDuration(recording.getStatusCode()));
            data.put("description", recording.getGroupKey());

            ClipRequest request = new ClipRequest(counter, filePath, target, rangeStart, rangeEnd,
                    gain, data);
            Intent service = new Intent(context, ConverterService.class);
            service.setAction("converterservice.convert");
            // The request travels as an intent extra, so ClipRequest has to be Parcelable or
            // Serializable.
            service.putExtra("request", request);
            ServiceUtil.startServiceCompat(context, service);
        }

        // Runs even when no request was sent, so ShareActivity shows the clip the converter is
        // already working on under the caller's counter.
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra("id", counter);
        intent.putExtra("is_share", !save);
        intent.putExtra("contactKey", recording.getFormattedDuration());
        ServiceUtil.startActivitySafely(context, intent, "ClipExporter");
    }
}
