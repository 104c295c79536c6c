/*
 * Saves and restores the local lists of recordings as one JSON document in recs.bak on external
 * storage. backup passes the inbox and saved lists, plus the current inbox size limit, to
 * writeBackup, which encodes them according to compression (gzip by default). restore hands the
 * file to readBackup, which fills inbox, saved, inboxMaxRecLimit and pro for the getters and
 * restoreInboxLimit. The file carries no marker of its encoding, so reading needs the same
 * compression value that was used for writing.
 */
package app.cloud;

import android.content.Context;
import android.os.Environment;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.Log;

import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.RecordingEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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

public class RecordingBackup {
	/**
	 * 0 plain, 1 gzip, 2 Base64. readBackup decodes every value other than 1 and 2 as plain text.
	 */
	protected int compression = 1;
	private Context context;
	/**
	 * inbox, saved, inboxMaxRecLimit and pro are only set by readBackup. Before a successful
	 * restore the getters return null and the limit is 0.
	 */
	private List inbox;
	private int inboxMaxRecLimit;
	boolean pro;
	private List saved;

	public RecordingBackup(Context context) {
		this.context = context;
	}

	/**
	 * The comment key is left out when the comment is null or empty; parseBookmarks turns a
	 * missing comment back into an empty string.
	 */
	private org.json.simple.JSONObject bookmarkToJson(Bookmark bookmark) {
		org.json.simple.JSONObject jsonMap = new org.json.simple.JSONObject();
		jsonMap.put("time", bookmark.getTime());
		if (bookmark.getComment() != null && bookmark.getComment().length() > 0) {
			jsonMap.put("comment", bookmark.getComment());
		}
		return jsonMap;
	}

	private void putInboxLimit(org.json.simple.JSONObject jsonMap) {
		jsonMap.put("inbox_max_rec_limit", ServiceUtil.getInboxMaxRecLimit(this.context));
	}

	/**
	 * Returns the backup file's last-modified time, or null when the file doesn't exist.
	 */
	public static Date getBackupDate(boolean legacy) {
		File file = new File(getBackupFile(legacy ? getLegacyBackupDir() : getBackupDir()));
		return file.exists() ? new Date(file.lastModified()) : null;
	}

	/**
	 * When proEnabled is false this is the same path that getLegacyBackupDir returns.
	 */
	private static String getBackupDir() {
		return String.format("%s/%s", Environment.getExternalStorageDirectory().getPath(), CallSettings.proEnabled ? ".appliqato/.callrecorderpro/backup" : ".appliqato/.callrecorder/backup");
	}

	public static String getBackupFile(String directory) {
		return String.format("%s/%s", directory, "recs.bak");
	}

	private static String getLegacyBackupDir() {
		return String.format("%s/%s", Environment.getExternalStorageDirectory().getPath(), ".appliqato/.callrecorder/backup");
	}

	public static boolean backupExists() {
		return new File(getBackupFile(getBackupDir())).exists();
	}

	/**
	 * Builds the whole JSON in memory, encodes it into a byte buffer, then copies the buffer to
	 * outputStream. The returned count is the encoded size, not the JSON text length.
	 */
	private int writeBackup(OutputStream outputStream, List inboxList, List savedList) throws IOException {
		org.json.simple.JSONObject jsonMap = new org.json.simple.JSONObject();
		jsonMap.put("version", "2.1");
		jsonMap.put("pro", CallSettings.proEnabled);
		JSONArray inboxArray = new JSONArray();
		Iterator it = inboxList.iterator();
		while (it.hasNext()) {
			org.json.simple.JSONObject jsonMap2 = new org.json.simple.JSONObject();
			putRecording((RecordingEntry) it.next(), jsonMap2);
			inboxArray.put(jsonMap2);
		}
		jsonMap.put("inbox", inboxArray);
		JSONArray savedArray = new JSONArray();
		Iterator it2 = savedList.iterator();
		while (it2.hasNext()) {
			org.json.simple.JSONObject jsonMap3 = new org.json.simple.JSONObject();
			putRecording((RecordingEntry) it2.next(), jsonMap3);
			savedArray.put(jsonMap3);
		}
		jsonMap.put("saved", savedArray);
		putInboxLimit(jsonMap);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		int mode = this.compression;
		// 0 = plain, 1 = gzip, 2 = base64
		PrintWriter printWriter;
		if (mode != 0) {
			if (mode != 1) {
				if (mode != 2) {
					printWriter = null;
				} else {
					printWriter = new PrintWriter(new Base64OutputStream(byteArrayOutputStream, 2));
				}
			} else {
				printWriter = new PrintWriter(new GZIPOutputStream(byteArrayOutputStream));
			}
		} else {
			printWriter = new PrintWriter(byteArrayOutputStream);
		}
		printWriter.print(jsonMap.toString());
		Log.d("CRBackup", jsonMap.toString());
		// Closing the writer flushes it and, for gzip, writes the trailer, so the size read next
		// covers the complete encoded stream.
		printWriter.close();
		int size = byteArrayOutputStream.size();
		byteArrayOutputStream.writeTo(outputStream);
		return size;
	}

	/**
	 * Creates the directory tree if needed. Opening the stream replaces any existing recs.bak.
	 */
	public void backup(List inboxList, List savedList) throws IOException {
		new File(getBackupDir()).mkdirs();
		FileOutputStream fileOutputStream = new FileOutputStream(getBackupFile(getBackupDir()));
		writeBackup(fileOutputStream, inboxList, savedList);
		fileOutputStream.close();
	}

	/**
	 * Only ever raises the limit. Example: with a current limit of 100, a backup limit of 200
	 * stores "200", while a backup limit of 50, 0 or less changes nothing.
	 */
	public void restoreInboxLimit() {
		int currentLimit = ServiceUtil.getInboxMaxRecLimit(this.context);
		int backupLimit = this.inboxMaxRecLimit;
		if (backupLimit <= 0 || backupLimit <= currentLimit) {
			return;
		}
		ServiceUtil.putStringPref(this.context, "inbox_max_rec_limit", new Integer(backupLimit).toString());
	}

	public List getInbox() {
		return this.inbox;
	}

	public List getSaved() {
		return this.saved;
	}

	/**
	 * Returns false and leaves state untouched when the file is missing. Parse and I/O errors
	 * propagate to the caller.
	 */
	public boolean restore(boolean legacy) throws ParseException, IOException, JSONException {
		Log.d("CRBackup", String.valueOf(getBackupDate(legacy)));
		File file = new File(String.format("%s/%s", legacy ? getLegacyBackupDir() : getBackupDir(), "recs.bak"));
		if (!file.exists()) {
			return false;
		}
		readBackup(new FileInputStream(file));
		return true;
	}

	/**
	 * Returns null, not an empty list, when the key is absent or the array is empty. Only time and
	 * comment come from the JSON; the first three constructor arguments are 0.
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
	 * path must be present even when filepath exists, because getString throws on a missing key.
	 * filepath, which the writer fills from the short path, replaces path when present.
	 */
	private List parseRecordings(JSONArray recordingsArray) throws JSONException {
		ArrayList arrayList = new ArrayList();
		for (int i = 0; i < recordingsArray.length(); i++) {
			JSONObject recordingJson = new JSONObject(recordingsArray.getString(i));
			String path = recordingJson.getString("path");
			try {
				path = recordingJson.getString("filepath");
			} catch (JSONException unused) {
			}
			// An entry whose path has a ".." segment is skipped so it can't point outside the
			// files directory.
			if (hasParentSegment(path)) {
				Log.w("CRBackup", "Skipping recording with invalid file path");
				continue;
			}
			String phoneNumber = recordingJson.getString("phonenumber");
			Date date = new Date(recordingJson.getLong("date"));
			// Missing duration text becomes an empty string, and recording_duration falls back to
			// parsing that text into milliseconds.
			String duration = !recordingJson.isNull("duration") ? recordingJson.getString("duration") : "";
			int recordingDuration = recordingJson.isNull("recording_duration") ? ServiceUtil.parseTimeToMillis(duration) : recordingJson.getInt("recording_duration");
			int editable = !recordingJson.isNull("editable") ? recordingJson.getInt("editable") : 0;
			long callType = recordingJson.getLong("calltype");
			String commentSubject = recordingJson.getString("comment_subject");
			String commentBody = recordingJson.getString("comment_body");
			int recMode;
			// rec_mode defaults to -1 and recording_file_location to 2 when the key is absent or
			// not an integer.
			try {
				recMode = recordingJson.getInt("rec_mode");
			} catch (JSONException e) {
				Log.d("CRBackup", "No external attribute", e);
				recMode = -1;
			}
			int fileLocation;
			try {
				fileLocation = recordingJson.getInt("recording_file_location");
			} catch (JSONException e) {
				Log.d("CRBackup", "No external attribute", e);
				fileLocation = 2;
			}
			// Joins the files directory and the path with exactly one slash. "calls/x" becomes
			// filesDir + "/calls/x", while "/calls/x" is appended as is.
			StringBuilder sb = new StringBuilder();
			String filesDirPath = ServiceUtil.getFilesDirPath(this.context);
			String separator = "";
			sb.append(filesDirPath);
			if (!path.startsWith("/")) {
				separator = "/";
			}
			sb.append(separator);
			sb.append(path);
			String fullPath = sb.toString();
			// Only recordings whose file is still present are restored
			if (new File(ServiceUtil.expandSdcardPath(fullPath)).exists()) {
				// Restored entries get file state 0 and empty strings for the two trailing text
				// fields.
				RecordingEntry recording = new RecordingEntry("", fullPath, phoneNumber, date.getTime(), (int) callType, recordingDuration, commentSubject, commentBody, 0, "", "", editable, recMode, fileLocation);
				List bookmarks = parseBookmarks(recordingJson);
				if (bookmarks != null && !bookmarks.isEmpty()) {
					recording.setCachedList(bookmarks);
				}
				arrayList.add(recording);
			}
		}
		return arrayList;
	}

	/**
	 * Splits on both / and \ so a ".." segment is caught with either separator. A segment such as
	 * "..x" does not match.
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
	 * Keys must match the ones parseRecordings reads. The bookmarks array is only written when the
	 * recording has bookmarks.
	 */
	private void putRecording(RecordingEntry recording, org.json.simple.JSONObject jsonMap) {
		jsonMap.put("path", recording.getFolder());
		jsonMap.put("filepath", recording.getShortPath());
		jsonMap.put("phonenumber", recording.getLookupKey());
		jsonMap.put("date", recording.getDate().getTime());
		jsonMap.put("size", recording.getFormattedSize());
		jsonMap.put("contact", "");
		jsonMap.put("recording_duration", recording.getStatusCode());
		jsonMap.put("duration", ServiceUtil.formatDuration(recording.getStatusCode()));
		jsonMap.put("calltype", recording.getNameType());
		jsonMap.put("comment_subject", recording.getExtraInfo());
		jsonMap.put("comment_body", recording.getGroupKey());
		jsonMap.put("editable", recording.getCallDirection());
		jsonMap.put("rec_mode", recording.getSourceType());
		jsonMap.put("recording_file_location", recording.getTypeCode());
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
	}

	private void readBackup(InputStream inputStream) throws ParseException, IOException, JSONException {
		JSONParser jsonParser = new JSONParser();
		int mode = this.compression;
		// 1 decodes gzip, 2 decodes Base64 with flag 2, and anything else reads raw text. The
		// parsed map is re-serialised into an org.json object so the typed getters can be used.
		org.json.simple.JSONObject jsonMap = (org.json.simple.JSONObject) jsonParser.parse(new InputStreamReader(mode != 1 ? mode != 2 ? inputStream : new Base64InputStream(inputStream, 2) : new GZIPInputStream(inputStream)));
		JSONObject backupJson = new JSONObject(jsonMap.toJSONString());
		// inbox and saved are replaced first. A missing inbox_max_rec_limit or pro then throws
		// JSONException with those two lists already changed.
		this.inbox = parseRecordings(backupJson.getJSONArray("inbox"));
		this.saved = parseRecordings(backupJson.getJSONArray("saved"));
		this.inboxMaxRecLimit = backupJson.getInt("inbox_max_rec_limit");
		this.pro = backupJson.getBoolean("pro");
	}
}
