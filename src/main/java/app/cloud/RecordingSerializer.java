/*
 * Converts the cloud's list of recordings to and from a JSON document that can also carry the
 * recordings directory. writeCloudList encodes a saved array built by putRecording and streams it
 * straight to the caller's output. readCloudList decodes the same format into a CloudListResult,
 * rebuilding entries through parseRecordings and parseBookmarks. Unlike the local backup, entries
 * are kept even when their file is missing locally, and each entry records whether the file is
 * present.
 */
package app.cloud;

import android.content.Context;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.Log;

import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.RecordingEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import app.bookmarks.Bookmark;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordingSerializer {
	protected Context context;
	/**
	 * 0 plain, 1 gzip (the default), 2 Base64. The reader and writer must use the same value.
	 */
	protected int compression = 1;

	/**
	 * Holder for readCloudList's output; recDir stays null when the document had no recdir key.
	 */
	public static class CloudListResult {
		private List recordings;
		private String recDir;

		public String getRecDir() {
			return this.recDir;
		}

		public List getRecordings() {
			return this.recordings;
		}

		public void setRecDir(String recDir) {
			this.recDir = recDir;
		}

		public void setRecordings(List recordings) {
			this.recordings = recordings;
		}
	}

	public RecordingSerializer(Context context) {
		this.context = context;
	}

	private org.json.simple.JSONObject bookmarkToJson(Bookmark bookmark) {
		org.json.simple.JSONObject jsonMap = new org.json.simple.JSONObject();
		jsonMap.put("time", bookmark.getTime());
		if (bookmark.getComment() != null && bookmark.getComment().length() > 0) {
			jsonMap.put("comment", bookmark.getComment());
		}
		return jsonMap;
	}

	/**
	 * metapath and path are required keys, and filepath falls back to path when it is absent.
	 */
	private List parseRecordings(JSONArray recordingsArray) throws JSONException {
		ArrayList arrayList = new ArrayList();
		for (int i = 0; i < recordingsArray.length(); i++) {
			JSONObject recordingJson = new JSONObject(recordingsArray.getString(i));
			String metaPath = recordingJson.getString("metapath");
			String path = recordingJson.getString("path");
			String filePath;
			try {
				filePath = recordingJson.getString("filepath");
			} catch (JSONException unused) {
				filePath = path;
			}
			// Paths outside /calls are rebuilt into the /calls/call_<folder>_<name> form
			if (!filePath.startsWith("/calls") && !path.startsWith("/voice")) {
				String[] split = filePath.split("/");
				filePath = String.format("/calls/call_%s_%s", split[1], split[2].split("_", 2)[1]);
			}
			if (hasParentSegment(filePath)) {
				Log.w("RecordingSerializer", "Skipping recording with invalid file path");
				continue;
			}
			String phoneNumber = recordingJson.getString("phonenumber");
			Date date = new Date(recordingJson.getLong("date"));
			String duration = !recordingJson.isNull("duration") ? recordingJson.getString("duration") : "";
			int recordingDuration = recordingJson.isNull("recording_duration") ? ServiceUtil.parseTimeToMillis(duration) : recordingJson.getInt("recording_duration");
			int editable = !recordingJson.isNull("editable") ? recordingJson.getInt("editable") : 0;
			long callType = recordingJson.getLong("calltype");
			String commentSubject = recordingJson.getString("comment_subject");
			String commentBody = recordingJson.getString("comment_body");
			int recMode;
			try {
				recMode = recordingJson.getInt("rec_mode");
			} catch (JSONException e) {
				Log.v("RecordingSerializer", "No external attribute", e);
				recMode = -1;
			}
			int fileLocation;
			try {
				fileLocation = recordingJson.getInt("recording_file_location");
			} catch (JSONException e) {
				Log.v("RecordingSerializer", "No external attribute", e);
				fileLocation = 2;
			}
			// A stored location of 0 is read as 2, the same value a missing key gets.
			int location = fileLocation == 0 ? 2 : fileLocation;
			StringBuilder sb = new StringBuilder();
			String filesDirPath = ServiceUtil.getFilesDirPath(this.context);
			sb.append(filesDirPath);
			sb.append(!filePath.startsWith("/") ? "/" : "");
			sb.append(filePath);
			String fullPath = sb.toString();
			// 2 when the file exists locally, 1 when it doesn't; the entry is kept either way,
			// together with path and metaPath.
			int fileState = new File(ServiceUtil.expandSdcardPath(fullPath)).exists() ? 2 : 1;
			RecordingEntry recording = new RecordingEntry("", fullPath, phoneNumber, date.getTime(), (int) callType, recordingDuration, commentSubject, commentBody, fileState, path, metaPath, editable, recMode, location);
			List bookmarks = parseBookmarks(recordingJson);
			if (bookmarks != null && !bookmarks.isEmpty()) {
				recording.setCachedList(bookmarks);
			}
			arrayList.add(recording);
		}
		return arrayList;
	}

	/**
	 * Writes straight to outputStream and closes it through the PrintWriter. Always returns 0. A
	 * null recDir leaves out recdir.
	 */
	public int writeCloudList(OutputStream outputStream, String recDir, List recordings) throws IOException {
		org.json.simple.JSONObject jsonMap = new org.json.simple.JSONObject();
		jsonMap.put("version", "2.2");
		if (recDir != null) {
			jsonMap.put("recdir", recDir);
		}
		JSONArray savedArray = new JSONArray();
		Iterator it = recordings.iterator();
		while (it.hasNext()) {
			org.json.simple.JSONObject jsonMap2 = new org.json.simple.JSONObject();
			putRecording((RecordingEntry) it.next(), jsonMap2);
			savedArray.put(jsonMap2);
		}
		jsonMap.put("saved", savedArray);
		int mode = this.compression;
		// 0 = plain, 1 = gzip, 2 = base64
		PrintWriter printWriter;
		if (mode != 0) {
			if (mode != 1) {
				if (mode != 2) {
					printWriter = null;
				} else {
					printWriter = new PrintWriter(new Base64OutputStream(outputStream, 2));
				}
			} else {
				printWriter = new PrintWriter(new GZIPOutputStream(outputStream));
			}
		} else {
			printWriter = new PrintWriter(outputStream);
		}
		Log.d("RecordingSerializer", "Writing cloud list");
		printWriter.print(jsonMap.toJSONString());
		printWriter.close();
		// PrintWriter swallows IOExceptions, so checkError after close is where a write failure
		// shows up; it is rethrown as an IOException.
		if (printWriter.checkError()) {
			throw new IOException("Writing cloud list failed");
		}
		Log.d("RecordingSerializer", "Writing cloud list - Done");
		return 0;
	}

	/**
	 * Adds version and metapath to the backup fields but writes no recording_file_location, so
	 * parseRecordings gives these entries location 2.
	 */
	protected void putRecording(RecordingEntry recording, org.json.simple.JSONObject jsonMap) {
		jsonMap.put("version", "2.2");
		jsonMap.put("path", recording.getFolder());
		jsonMap.put("metapath", recording.getLookupId());
		jsonMap.put("filepath", recording.getShortPath());
		jsonMap.put("phonenumber", recording.getLookupKey());
		jsonMap.put("date", recording.getDate().getTime());
		jsonMap.put("size", recording.getFormattedSize());
		jsonMap.put("contact", "");
		jsonMap.put("recording_duration", recording.getStatusCode());
		jsonMap.put("rec_mode", recording.getSourceType());
		jsonMap.put("duration", ServiceUtil.formatDuration(recording.getStatusCode()));
		jsonMap.put("calltype", recording.getNameType());
		jsonMap.put("comment_subject", recording.getExtraInfo());
		jsonMap.put("comment_body", recording.getGroupKey());
		jsonMap.put("editable", recording.getCallDirection());
		List loadMatchingEntries = recording.loadMatchingEntries();
		if (loadMatchingEntries.isEmpty()) {
			return;
		}
		org.json.simple.JSONArray jsonList = new org.json.simple.JSONArray();
		Iterator it = loadMatchingEntries.iterator();
		while (it.hasNext()) {
			jsonList.add(bookmarkToJson((Bookmark) it.next()));
		}
		jsonMap.put("bookmarks", jsonList);
		Log.d("RecordingSerializer", jsonMap.toJSONString());
	}

	public CloudListResult readCloudList(InputStream inputStream) throws ParseException, IOException, JSONException {
		JSONParser jsonParser = new JSONParser();
		int mode = this.compression;
		// Uses the same decoder choice as the writer: 1 gzip, 2 Base64, and anything else raw.
		org.json.simple.JSONObject jsonMap = (org.json.simple.JSONObject) jsonParser.parse(new InputStreamReader(mode != 1 ? mode != 2 ? inputStream : new Base64InputStream(inputStream, 2) : new GZIPInputStream(inputStream)));
		JSONObject listJson = new JSONObject(jsonMap.toJSONString());
		CloudListResult cloudListResult = new CloudListResult();
		JSONArray savedArray = listJson.getJSONArray("saved");
		if (listJson.has("recdir")) {
			cloudListResult.setRecDir(listJson.getString("recdir"));
		}
		cloudListResult.setRecordings(parseRecordings(savedArray));
		Log.d("RecordingSerializer", String.format("Found %d recordings", cloudListResult.getRecordings().size()));
		return cloudListResult;
	}

	/**
	 * Same rules as the backup reader: null when there are no bookmarks, and an empty string for a
	 * missing comment.
	 */
	public List parseBookmarks(JSONObject recordingJson) throws JSONException {
		if (recordingJson.has("bookmarks")) {
			JSONArray bookmarksArray = recordingJson.getJSONArray("bookmarks");
			if (bookmarksArray.length() > 0) {
				ArrayList arrayList = new ArrayList();
				for (int i = 0; i < bookmarksArray.length(); i++) {
					JSONObject bookmarkJson = bookmarksArray.getJSONObject(i);
					long time = bookmarkJson.getLong("time");
					arrayList.add(new Bookmark(0, 0, 0, time, bookmarkJson.has("comment") ? bookmarkJson.getString("comment") : ""));
				}
				return arrayList;
			}
		}
		return null;
	}

	/**
	 * Catches ".." segments separated by either / or \.
	 */
	private static boolean hasParentSegment(String path) {
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets compression explicitly; the single-argument constructor keeps gzip.
	 */
	public RecordingSerializer(Context context, int compression) {
		this.compression = compression;
		this.context = context;
	}
}
