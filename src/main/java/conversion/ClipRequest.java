/*
 * Carries one clip job as a Serializable value: request id, source and target paths, the range,
 * the gain and a map of string details. Everything is fixed at construction except recordingId,
 * which is filled in once the clip is stored.
 */
package conversion;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One clip to cut or convert, sent to ConverterService as the "request" extra. The data map
 * carries the source recording's details for the new clip's row (ClipHandler) and for
 * ShareActivity.
 */
public class ClipRequest implements Serializable {
    /**
     * A fixed value lets serialized requests stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private final int requestId;
    private final String sourcePath;
    private final String targetPath;
    private final long rangeStart;
    private final long rangeEnd;
    private final int gain;
    /**
     * Declared as HashMap, which is Serializable; the constructor keeps the caller's map itself
     * and getData returns that same map.
     */
    private final HashMap<String, String> data;
    // -1 until ClipHandler has stored the clip
    private int recordingId = -1;

    public ClipRequest(int requestId, String sourcePath, String targetPath, long rangeStart,
                       long rangeEnd, int gain, HashMap<String, String> data) {
        this.requestId = requestId;
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.gain = gain;
        this.data = data;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public long getRangeStart() {
        return rangeStart;
    }

    public long getRangeEnd() {
        return rangeEnd;
    }

    public int getGain() {
        return gain;
    }

    public HashMap<String, String> getData() {
        return data;
    }

    public int getRecordingId() {
        return recordingId;
    }

    public void setRecordingId(int recordingId) {
        this.recordingId = recordingId;
    }
}
