/*
 * Reads and writes a single recording's metadata file through the inherited cloud-list format. On
 * write it wraps the recording in a one-element list, and on read it takes the first element back.
 */
package cloud.weldelia;

import android.content.Context;

import app.cloud.RecordingSerializer;

import com.solsalia.callrecordercore.RecordingEntry;

import org.json.JSONException;
import org.json.simple.parser.ParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One recording's metadata file in the Dropbox metadata folder: a cloud list (RecordingSerializer,
 * gzip) holding that one recording.
 */
public class MetadataStore extends RecordingSerializer {

    public MetadataStore(Context context) {
        super(context);
    }

    public void writeRecording(RecordingEntry recording, OutputStream outputStream) throws IOException, JSONException {
        writeCloudList(outputStream, null, Collections.singletonList(recording));
    }

    /**
     * params holds "metapath", the file's path in Dropbox, which becomes the recording's lookup
     * id, and "size", the file's size.
     */
    public RecordingEntry readRecording(InputStream inputStream, Map params) throws ParseException, IOException, JSONException {
        // An empty list is an error; with more than one entry only the first is returned and the
        // rest are ignored.
        List recordings = readCloudList(inputStream).getRecordings();
        if (recordings.isEmpty()) {
            throw new JSONException("No recording in " + params.get("metapath"));
        }
        RecordingEntry recording = (RecordingEntry) recordings.get(0);
        // The lookup id is overwritten with the Dropbox path, so any id stored in the file is
        // replaced; the size entry is not read here.
        recording.setLookupId((String) params.get("metapath"));
        return recording;
    }
}
