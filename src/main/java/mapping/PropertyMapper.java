package mapping;

import android.content.Context;

import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.ServiceUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps a recording to the properties kept on its Drive file and back, with the keys of the cloud
 * list (RecordingSerializer). The comment body travels as the file's description.
 */
public class PropertyMapper {
	private Context context;

	public PropertyMapper(Context context) {
		this.context = context;
	}

	public Map buildProperties(RecordingEntry recording) {
		HashMap properties = new HashMap();
		properties.put("filepath", recording.getShortPath());
		properties.put("phonenumber", recording.getLookupKey());
		properties.put("date", recording.getDate().getTime());
		properties.put("calltype", recording.getNameType());
		properties.put("recording_duration", recording.getStatusCode());
		properties.put("comment_subject", recording.getExtraInfo());
		properties.put("editable", recording.getCallDirection());
		properties.put("rec_mode", recording.getSourceType());
		properties.put("recording_file_location", recording.getTypeCode());
		return properties;
	}

	/**
	 * metadata's "metapath" is the Drive file id, kept as both cloud path and lookup id. Like the
	 * cloud list, a recording without a local file gets state 1, else 2. A missing or malformed
	 * property throws IllegalArgumentException.
	 */
	public RecordingEntry toRecording(Map properties, Map metadata) {
		String filePath = getRequired(properties, "filepath");
		String fullPath = ServiceUtil.getFilesDirPath(context) + (filePath.startsWith("/") ? "" : "/") + filePath;
		int state = new File(ServiceUtil.expandSdcardPath(fullPath)).exists() ? 2 : 1;
		String fileId = (String) metadata.get("metapath");
		String commentBody = (String) properties.get("comment_body");
		return new RecordingEntry("", fullPath, getRequired(properties, "phonenumber"),
				Long.parseLong(getRequired(properties, "date")),
				Integer.parseInt(getRequired(properties, "calltype")),
				Integer.parseInt(getRequired(properties, "recording_duration")),
				getRequired(properties, "comment_subject"), commentBody != null ? commentBody : "",
				state, fileId, fileId,
				Integer.parseInt(getRequired(properties, "editable")),
				Integer.parseInt(getRequired(properties, "rec_mode")),
				Integer.parseInt(getRequired(properties, "recording_file_location")));
	}

	private static String getRequired(Map properties, String key) {
		Object value = properties.get(key);
		if (value == null) {
			throw new IllegalArgumentException("Missing property " + key);
		}
		return value.toString();
	}
}
