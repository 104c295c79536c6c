/*
 * Stores call recordings and clips in one SQLite database and runs every query and update on one
 * table at a time: "recordings" by default, or "clips" after setTable. It also reaches the
 * bookmarks, recordings_features_table and contact-key tables. Read methods build raw SQL from
 * selectColumns, and the shared readers map column positions onto RecordingEntry objects,
 * reversing the row order so that newest comes first. Status 0, 1 and 2 divide rows into the
 * inbox, saved and trash lists, and CloudLocation 6 and 7 hide rows from most lists. Status
 * changes and deletions refresh the home-screen widget. Inbox and trash reads also trim overflow,
 * either purging rows or moving them to cloud states.
 */
package com.solsalia.callrecordercore;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.cloud.SyncService;

import app.alerts.AlertsTable;
import app.bookmarks.Bookmark;
import app.veldelin.VeldeLin;
import app.calls.support.AdLog;
import app.calls.support.ContactInfoImpl;
import app.calls.support.ContactUtils;
import app.calls.support.RecordingsDbHelper;
import app.device.rules.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class CallDatabase {
	/**
	 * Only setTable changes this, and it assigns the literals "recordings" or "clips", so the ==
	 * comparisons with "clips" elsewhere match the interned literal.
	 */
	private String tableName = "recordings"; // default table.
	private Context context;
	/**
	 * Static, so a filter set through any instance applies to all of them; deleteRecordingFile
	 * reads it to decide whether files of source type 2 are kept.
	 */
	private static String  searchFilter = "";
	private RecordingsDbHelper dbHelper;
	/**
	 * Set only by the copy constructor; finalize then leaves the shared handle to the source
	 * instance.
	 */
	private boolean sharesHandle;
	private SQLiteDatabase database;
	private Resources resources = null;
	/**
	 * Held while addContactsFromCursor and readContactMap walk their cursors; each instance,
	 * copies included, has its own lock.
	 */
	private ReentrantLock lock = new ReentrantLock();

	/**
	 * flags go to open: 1 opens writable, 2 opens readable, and 0 opens nothing.
	 */
	public CallDatabase(Context context, int flags) {
		init(context, flags);
	}

	/**
	 * With flags 0, open only calls closeDb on a null handle, so the instance starts with no
	 * database; openWritable or openReadable must run before any query.
	 */
	public CallDatabase(Context context) {
		init(context, 0);
	}

	public void trashRecording(RecordingEntry r)
	{
		// setStatus with 2 also stamps TrashTime with the current time and refreshes the widget.
		setStatus(r.getId(), 2);
	}

	/**
	 * Returns the row with this id, or null when there is none; the loop body runs at most once
	 * because of the break.
	 */
	public RecordingEntry getRecording(int id)
	{
		Cursor db_cursor = database.rawQuery(
				selectFromTable() +
				" where id="+id ,
				null);

		RecordingEntry r = null;

		db_cursor.moveToFirst();
		while(db_cursor.isAfterLast() == false)
		{
			// Column 3 is PhoneNumber; normalizeContactName turns an empty value or a localized
			// incoming/outgoing label into "", and it needs a non-null value.
			String contactNumber = normalizeContactName(db_cursor.getString(3));
			// Arguments follow column positions 0 to 12, then 14 to 16. ContactName at 13 goes to
			// setLabel, and the clips-only parentId at 17 goes to setRanking.
			r = new RecordingEntry(context,
					db_cursor.getInt(0),
					db_cursor.getString(1),
					db_cursor.getString(2),
					contactNumber,
					db_cursor.getLong(4), 
					db_cursor.getInt(5),
					db_cursor.getInt(6),
					db_cursor.getInt(7),
					db_cursor.getString(8),
					db_cursor.getString(9),
					db_cursor.getInt(10),
					db_cursor.getString(11),
					db_cursor.getString(12),
				    db_cursor.getInt(14),
					db_cursor.getInt(15),
					db_cursor.getInt(16)
					);

			r.setLabel(db_cursor.getString(13));
            if(tableName.equals("clips")) {
            	r.setRanking(db_cursor.getInt(17));
			}
			break;
		}
		return r;
	}

	/**
	 * Returns the newest row by Date outside the trash and cloud states 6 and 7, or null. The cursor is closed
	 * even if building the RecordingEntry throws.
	 */
	public RecordingEntry getLatestUnsaved()
	{
		Cursor db_cursor = database.rawQuery(
				selectFromTable() +
						" where (status=0 or status=1) and " +
						" " +
						"CloudLocation <> 6 and CloudLocation <> 7" +
						" order by Date desc limit 1" + ";",
				null);

		RecordingEntry r = null;
		try
		{
			if (db_cursor.getCount() > 0 )
			{
				db_cursor.moveToFirst();
				String contactNumber = normalizeContactName(db_cursor.getString(3));
				// The lookup key resolved from the normalized number is handed to
				// setFormattedDuration after construction.
				String lookup = ContactUtils.resolveLookupKey(context, contactNumber);
				r = new RecordingEntry(context,
						db_cursor.getInt(0),
						db_cursor.getString(1),
						db_cursor.getString(2),
						contactNumber,
						db_cursor.getLong(4),
						db_cursor.getInt(5),
						db_cursor.getInt(6),
						db_cursor.getInt(7),
						db_cursor.getString(8),
						db_cursor.getString(9),
						db_cursor.getInt(10),
						db_cursor.getString(11),
						db_cursor.getString(12),
                        db_cursor.getInt(14),
						db_cursor.getInt(15),
						db_cursor.getInt(16)
				);
				r.setFormattedDuration(lookup);

				if(tableName.equals("clips")) {
            	    r.setRanking(db_cursor.getInt(17));
				}
				r.setLabel(db_cursor.getString(13));
			}
		}
		finally
		{
			db_cursor.close();
		}
		return r;
	}

	/**
	 * Newest row with status 0 or 1 whose RecordingMode is not 3 and whose CloudLocation is not 6
	 * or 7, or null; the cursor is closed in finally.
	 */
	public RecordingEntry getLatestSaved()
	{
		Cursor db_cursor = database.rawQuery(
				selectFromTable() +
						" where (status=0 or status=1) and " +
						"RecordingMode<>3 and " +
						" " +
						"CloudLocation <> 6 and CloudLocation <> 7" +
						" order by Date desc limit 1" + ";",
				null);

		RecordingEntry r = null;
		try
		{
			if (db_cursor.getCount() > 0 )
			{
				db_cursor.moveToFirst();
				String contactNumber = normalizeContactName(db_cursor.getString(3));
				String lookup = ContactUtils.resolveLookupKey(context, contactNumber);
				r = new RecordingEntry(context,
						db_cursor.getInt(0),
						db_cursor.getString(1),
						db_cursor.getString(2),
						contactNumber,
						db_cursor.getLong(4),
						db_cursor.getInt(5),
						db_cursor.getInt(6),
						db_cursor.getInt(7),
						db_cursor.getString(8),
						db_cursor.getString(9),
						db_cursor.getInt(10),
						db_cursor.getString(11),
						db_cursor.getString(12),
                        db_cursor.getInt(14),
						db_cursor.getInt(15),
						db_cursor.getInt(16)
				);
				r.setFormattedDuration(lookup);

				if(tableName.equals("clips")) {
            	    r.setRanking(db_cursor.getInt(17));
				}
				r.setLabel(db_cursor.getString(13));
			}
		}
		finally
		{
			db_cursor.close();
		}
		return r;
	}

	/**
	 * Same as getLatestSaved, but it takes only rows with RecordingMode 3.
	 */
	public RecordingEntry getLatestSavedMode3()
	{
		Cursor db_cursor = database.rawQuery(
				selectFromTable() +
						" where (status=0 or status=1) and " +
						"RecordingMode=3 and " +
						" " +
						"CloudLocation <> 6 and CloudLocation <> 7" +
						" order by Date desc limit 1" + ";",
				null);

		RecordingEntry r = null;
		try
		{
			if (db_cursor.getCount() > 0 )
			{
				db_cursor.moveToFirst();
				String contactNumber = normalizeContactName(db_cursor.getString(3));
				String lookup = ContactUtils.resolveLookupKey(context, contactNumber);
				r = new RecordingEntry(context,
						db_cursor.getInt(0),
						db_cursor.getString(1),
						db_cursor.getString(2),
						contactNumber,
						db_cursor.getLong(4),
						db_cursor.getInt(5),
						db_cursor.getInt(6),
						db_cursor.getInt(7),
						db_cursor.getString(8),
						db_cursor.getString(9),
						db_cursor.getInt(10),
						db_cursor.getString(11),
						db_cursor.getString(12),
                        db_cursor.getInt(14),
						db_cursor.getInt(15),
						db_cursor.getInt(16)
				);
				r.setFormattedDuration(lookup);

				if(tableName.equals("clips")) {
            	    r.setRanking(db_cursor.getInt(17));
				}
				r.setLabel(db_cursor.getString(13));
			}
		}
		finally
		{
			db_cursor.close();
		}
		return r;
	}

	public AlertsTable getAlertsTable() {
		// Builds a new AlertsTable on each call, bound to this instance and the "alerts" table.
		return new AlertsTable(this, "alerts");
	}

	/**
	 * Returns -1 when no row has this id.
	 */
	public int getCloudLocation(int id)
	{
		Cursor db_cursor = database.rawQuery("select cloudlocation from " + tableName + " where id=" + id, null);
		db_cursor.moveToFirst();
		int res = -1;
		if (db_cursor.isAfterLast() == false) {
			res = db_cursor.getInt(0);
		}
		db_cursor.close();
		return res;
	}

	/**
	 * Returns "" when no row matches. A row whose Comment is NULL yields null, because
	 * Cursor.getString returns null for SQL NULL.
	 */
	public String getComment(int id)
	{
		Cursor db_cursor = database.rawQuery(String.format(Locale.US, "SELECT Comment FROM " + tableName + " WHERE Id=%s;", id), null);
		db_cursor.moveToFirst();
		String res = "";
		if (db_cursor.isAfterLast() == false) {
			res = db_cursor.getString(0);
		}
		db_cursor.close();
		return res;
	}

	public String getCommentSubject(int id)
	{
		Cursor db_cursor = database.rawQuery(String.format(Locale.US, "SELECT CommentSubject FROM " + tableName + " WHERE Id=%s;", id), null);
		db_cursor.moveToFirst();
		String res = "";
		if (db_cursor.isAfterLast() == false) {
			res = db_cursor.getString(0);
		}
		db_cursor.close();
		return res;
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	/**
	 * An empty table still gives one row with Max(id) NULL, which getInt reads as 0. Exceptions
	 * are swallowed, so they also leave 0.
	 */
	public int getMaxId() {
		Cursor db_cursor = database.rawQuery(String.format(Locale.US, "select Max(id) from " + tableName + ";"), null);
		int res = 0;
		db_cursor.moveToFirst();
		try {
			if (db_cursor.getCount() > 0) {
				res = db_cursor.getInt(0);
			}
		} catch (Exception e) {}
		return res;
	}
	
	public ArrayList getRecordingsForNumber(Context context, String phoneNumber, boolean includeOnlyInboxItems) {
		// Expands the number into the numbers RecordingEntry.getContactNumbers relates to it, then
		// filters with the inbox date limit.
		List contacts = RecordingEntry.getContactNumbers(context, phoneNumber);
		return queryRecordings(contacts, includeOnlyInboxItems,
				getInboxDateLimit(context));
	}
	
	public ArrayList getRecordingsForNumbers(Context context, List phoneNumbers, boolean includeOnlyInboxItems) {
		return queryRecordings(phoneNumbers, includeOnlyInboxItems,
				getInboxDateLimit(context));
	}
	
	/**
	 * Returns an empty list for a null or empty contact list. Otherwise it selects rows whose
	 * PhoneNumber equals any given value, ordered by date and returned newest first.
	 */
	public ArrayList queryRecordings (List contacts,
									  boolean includeOnlyInboxItems,
									  Date dateLimit) {
		
		String recs_query;

		if (contacts == null || contacts.size() < 1) {
			return new ArrayList();
		}
		else {
			String numbersStr = "";
			
			// Each value loses its hyphens and is SQL-escaped. For ["555-12","77"] the loop yields
			// " PhoneNumber = '55512' OR PhoneNumber = '77' OR", and the substring then cuts the
			// final "OR".
			for (String contact : (List<String>) contacts) {
				numbersStr += " PhoneNumber = ";
                String escapedContact = contact.replace("-", "");

				numbersStr += DatabaseUtils.sqlEscapeString(escapedContact);
				numbersStr += " OR";
			}

			numbersStr = numbersStr.substring(0, numbersStr.length()- 2);
			
			// The inbox-only form matches status 0; the other form matches every row that is not
			// trashed.
			String statusStr = includeOnlyInboxItems ? "status=0 and" : "status<>2 and";

			recs_query = selectFromTable() +
							   " where " + statusStr + " (" + numbersStr + ") and " +
							   " CloudLocation <> 6 and CloudLocation <> 7" +
							   " order by Date asc" + ";";

			Cursor recs_cursor = database.rawQuery(recs_query, null);
			ArrayList res;
			// With a limit, readRecordingsBefore drops status-0 rows dated at or before it; a null
			// limit keeps every row.
			if (dateLimit != null) {
				res = readRecordingsBefore(recs_cursor, dateLimit.getTime());
			}
			else {
				res = readRecordings(recs_cursor);
			}
			recs_cursor.close();
			return res;
		}
	}

	/**
	 * An empty array gives "" and so no id restriction, even though " AND (" was already appended.
	 * For [3, 9] it gives " AND (id=3 OR id=9)".
	 */
	private String idFilter(int[] ids) {
		StringBuilder query = new StringBuilder();
		query.append(" AND (");

		if (ids.length == 0) {
			return "";
		}

		boolean first = true;
		for (int id: ids) {
			if (!first) {
				query.append(" OR ");
			}
			query.append("id=").append(id);
			first = false;
		}

		query.append(")");

		return query.toString();
	}

	/**
	 * Rows in status 1 or 2 with CloudLocation 1 or 4, narrowed to the given ids when any are
	 * passed, newest first.
	 */
	public ArrayList getCloudUploadRecordings(int[] ids)
	{
		Cursor db_cursor = database.rawQuery(
				selectFromTable() + " where (status=1 or status=2) and  (CloudLocation = 1 or CloudLocation = 4)" + idFilter(ids)
				+ " order by Date asc;",
				null);

		ArrayList res = readRecordings(db_cursor);
		db_cursor.close();
		return res;
	}

	/**
	 * Rows in any of the three statuses whose CloudLocation is 6, 7 or 8, returned newest first.
	 */
	public ArrayList getCloudPendingRecordings()
	{
		Cursor db_cursor = database.rawQuery(selectFromTable() +
				" where (status=0 or status=1 or status=2) and " +
				" (CloudLocation = 6 or CloudLocation = 7 or CloudLocation = 8)" +
				" order by Date asc" + ";",
				null);
		ArrayList res = readRecordings(db_cursor);
		db_cursor.close();
		return res;
	}

	/**
	 * Rows with CloudLocation 9 or 10, whatever their status.
	 */
	public ArrayList getCloudPendingDownloads()
	{
		Cursor db_cursor = database.rawQuery(selectFromTable() +
						" where  (CloudLocation = 9" +
						" OR CloudLocation = 10) " +
						"order by Date asc" + ";",
				null);

		ArrayList res = readRecordings(db_cursor);
		db_cursor.close();
		return res;
	}

	/**
	 * Rows in status 0, 1 or 2 with RecordingFileLocation 0, the value clearPreviousFolder and
	 * updateFileLocations write.
	 */
	public ArrayList getUnmatchedRecordings()
	{
		Cursor db_cursor = database.rawQuery(selectFromTable() +
						" where (status=1 or status=0 or status=2) and " +
						" (RecordingFileLocation = 0)" +
						" order by Date asc" + ";",
				null);

		ArrayList res = readRecordings(db_cursor);
		db_cursor.close();
		return res;
	}

	public ArrayList getUploadableRecordings()
	{
		// The extra duration column lands at index 17 for recordings and 18 for clips, where
		// readRecordingsWithDuration reads the note.
		Cursor db_cursor = database.rawQuery(
				selectColumns() + ", duration" +
						" from " + tableName +
						" where (CloudLocation <> 6 and CloudLocation <> 7)" +
						" order by Date asc",
				null);

		ArrayList res = readRecordingsWithDuration(db_cursor);
		db_cursor.close();

	    return res;
	}

	/**
	 * Bookmarks of one recording, except exclude_id. readBookmarks prepends each row, so the
	 * descending SQL order comes back ascending by bookmark_time.
	 */
	public ArrayList getOtherBookmarks(int recording_id, int recording_type, int exclude_id) {
		Cursor cursor = database.rawQuery(String.format(Locale.US, "select bookmark_id,recording_id,recording_type, bookmark_time, bookmark_comment from bookmarks where recording_id=%d and recording_type=%d and bookmark_id<>%d order by bookmark_time desc;", recording_id, recording_type, exclude_id),
				null);

		ArrayList bookmarksList = readBookmarks(cursor);
		cursor.close();

		return bookmarksList;
	}

	public ArrayList getBookmarks(int recording_id, int recording_type) {
		Cursor cursor = database.rawQuery(String.format(Locale.US, "select bookmark_id,recording_id,recording_type, bookmark_time, bookmark_comment from bookmarks where recording_id=%d and recording_type=%d order by bookmark_time desc;", recording_id, recording_type),
				null);

		ArrayList bookmarksList = readBookmarks(cursor);
		cursor.close();

		return bookmarksList;
	}

	/**
	 * First row of a descending bookmark_id order, or null when the recording has no bookmarks.
	 */
	public Bookmark getLastBookmark(int recording_id, int recording_type) {
		Cursor cursor = database.rawQuery(String.format(Locale.US, "select bookmark_id,recording_id,recording_type, bookmark_time, bookmark_comment from bookmarks where recording_id=%d and recording_type=%d order by bookmark_id desc;", recording_id, recording_type),
				null);

		Bookmark bookmark = readBookmark(cursor);
		cursor.close();

		return bookmark;
	}

	public int countBookmarks(int recording_id, int recording_type) {
		// Counts matching rows through the cursor's row count instead of a SQL COUNT.
		String cnt_query = String.format(Locale.US, "select bookmark_id from bookmarks where recording_id=%d and recording_type=%d;", recording_id, recording_type);
		Cursor cnt_cursor = database.rawQuery(cnt_query, null);
		int res = cnt_cursor.getCount();
		cnt_cursor.close();
		return res;
	}

	/**
	 * Returns 0 when the recording has no features row.
	 */
	public int getUnlimitedBookmarks(int recording_id, int recording_type) {
		String cnt_query = String.format(Locale.US, "select unlimited_bookmarks from recordings_features_table where id=%d and recording_type=%d;", recording_id, recording_type);
		Cursor cnt_cursor = database.rawQuery(cnt_query, null);
		cnt_cursor.moveToFirst();
		int res = 0;

		if(cnt_cursor.isAfterLast() == false)
		{
			res = cnt_cursor.getInt(0);
		}
		cnt_cursor.close();

		return res;
	}

	/**
	 * True when a features row exists, whatever its unlimited_bookmarks value.
	 */
	public boolean hasFeatures(int recording_id, int recording_type) {
		String cnt_query = String.format(Locale.US, "select unlimited_bookmarks from recordings_features_table where id=%d and recording_type=%d;", recording_id, recording_type);
		Cursor cnt_cursor = database.rawQuery(cnt_query, null);
		if (cnt_cursor.getCount() == 0) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Updates the existing features row to 1, or inserts a row with 1, so repeated calls do not
	 * add duplicate rows.
	 */
	public void setUnlimitedBookmarks(int recording_id, int recording_type) {
		if (hasFeatures(recording_id, recording_type)) {
			String query = String.format(Locale.US, "UPDATE recordings_features_table SET unlimited_bookmarks=%d WHERE id=%d and recording_type=%d;", 1, recording_id, recording_type);
			database.execSQL(query);
		}
		else {
			insertFeatures(recording_id, recording_type, 1);
		}
	}

	public boolean hasBookmarkAt(int id, int recording_type, int millisec) {
		// Matches within a one-second window; millisec 5000 covers bookmark_time 5000 to 5999.
		String cnt_query = String.format(Locale.US, "select * from bookmarks where recording_id = %d and recording_type = %d and  bookmark_time BETWEEN %d and %d;", id, recording_type, millisec, millisec+999);
		Cursor cnt_cursor = database.rawQuery(cnt_query, null);
		cnt_cursor.moveToFirst();
		int res = 0;

		// Reads the first column of the first match only, and the result is whether that value is
		// nonzero.
		while (!cnt_cursor.isAfterLast()) {
			res = cnt_cursor.getInt(0);
			break;
		}
		cnt_cursor.close();

		return res != 0;
	}

	/**
	 * Returns the inbox rows beyond the newest maxLimit. With 140 rows, a limit of 100 and 30 for
	 * trash, trimming removes the 10 oldest, and entries 100 to 129 are returned.
	 */
	public ArrayList getInboxRecordings()
	{
		Cursor db_cursor = database.rawQuery(
				selectFromTable() +
						" where status=0 and " +
						"RecordingMode<>3 and " +
						" " +
						"(CloudLocation <> 6 and CloudLocation <> 7 and CloudLocation <> 8)" +
						" order by Date asc" +
						";",
				null);
		ArrayList res = readRecordings(db_cursor);
		db_cursor.close();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String maxLimitStr = prefs.getString("inbox_max_rec_limit", "100");
		// The preferences store numbers as strings; a non-numeric value throws
		// NumberFormatException here.
		int maxLimit = new Integer(maxLimitStr).intValue();

		String trashLimitStr = prefs.getString("inbox_max_trash_limit", "30");
		int trashLimit = new Integer(trashLimitStr).intValue();

		int recsLimit = maxLimit + trashLimit;

		// trimRecordings works from the oldest end of this newest-first list, purging rows or
		// moving completed ones to cloud trash.
		trimRecordings(res, recsLimit);

		if(maxLimit < res.size()) {
			return new ArrayList(res.subList(maxLimit, res.size()));
		}
		else
		{
			return new ArrayList();
		}
	}

	/**
	 * Same trimming as getInboxRecordings, but it returns the newest maxRecLimit rows; in the
	 * 140-row example that is entries 0 to 99.
	 */
	public ArrayList getInboxRecordingsLimited()
	{
		Cursor db_cursor = database.rawQuery(
				selectFromTable() +
						" where status=0 and " +
						"RecordingMode<>3 and " +
						" " +
						"(CloudLocation <> 6 and CloudLocation <> 7 and CloudLocation <> 8)" +
						" order by Date asc" +
						";",
				null);
		ArrayList res = readRecordings(db_cursor);
		db_cursor.close();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String maxRecLimitStr = prefs.getString("inbox_max_rec_limit", "100");
		int maxRecLimit = new Integer(maxRecLimitStr).intValue();

		String trashLimitStr = prefs.getString("inbox_max_trash_limit", "30");
		int trashLimit = new Integer(trashLimitStr).intValue();

		int recsLimit = maxRecLimit + trashLimit;

		trimRecordings(res, recsLimit);

		if(maxRecLimit < res.size()) {
			return new ArrayList(res.subList(0, maxRecLimit));
		}
		else
		{
			return res;
		}
	}

	/**
	 * Date of the row just past the newest maxRecLimit RecordingMode-3 inbox rows (OFFSET
	 * maxRecLimit). With 100 as the limit, that is the 101st newest.
	 */
	public Date getInboxDateLimit(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String maxLimitStr = prefs.getString("inbox_max_rec_limit", "100");
		int maxRecLimit = new Integer(maxLimitStr).intValue();

		Cursor db_cursor = database.rawQuery(
				selectFromTable() +
				" where status=0 and " +
				"RecordingMode=3 and " +
				" " +
				"(CloudLocation <> 6 and CloudLocation <> 7 and CloudLocation <> 8)" +
				" order by Date desc LIMIT 1 OFFSET "+maxRecLimit +
				";",
				null);
		ArrayList res = readRecordings(db_cursor);
		db_cursor.close();

		String trashLimitStr = prefs.getString("inbox_max_trash_limit", "30");
		int trashLimit = new Integer(trashLimitStr).intValue();

		// Null when fewer rows exist or the trash limit is 0 or less; queryRecordings then applies
		// no date filter.
		if(res.size() > 0 && trashLimit > 0)
		{
			RecordingEntry rec = (RecordingEntry)res.get(0);
			return rec.getDate();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Rows in RecordingMode 3 that are not trashed and not in cloud states 6 or 7.
	 */
	public ArrayList getMode3Recordings() {
		Cursor db_cursor = database.rawQuery(
				selectFromTable() +
						" where status<>2 and " +
						"RecordingMode=3 and " +
						" " +
						"CloudLocation <> 6 and CloudLocation <> 7" +
						" order by Date asc",
				null);

		ArrayList res = readRecordings(db_cursor);
		db_cursor.close();
		return res;
	}


	/**
	 * Inbox count capped at inbox_max_rec_limit. An IllegalStateException from the query is
	 * logged, and 0 is returned.
	 */
	public int countInbox() {
		int res = 0;

		Cursor db_cursor = null;
		try
		{
			db_cursor = database.rawQuery(
					"select Id from " + tableName +
					" where status=0 and " +
					"RecordingMode<>3 and " +
					" " +
					"CloudLocation <> 6 and CloudLocation <> 7",
			null);
		}
		catch (IllegalStateException e) {
		    Log.e("RecordingsManager", "IllegalStateException in get unsaved count", e);
        }
		
		if (db_cursor != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String maxLimitStr = prefs.getString("inbox_max_rec_limit", "100");
			int maxLimit = new Integer(maxLimitStr).intValue();

			res = db_cursor.getCount();
			res = Math.min(res, maxLimit);

			db_cursor.close();
		}
		return res;
	}
	/**
	 * Uncapped count of status-1 rows outside RecordingMode 3 and cloud states 6 and 7; a query
	 * IllegalStateException gives 0.
	 */
	public int countSaved() {

		int res = 0;
		Cursor db_cursor = null;
		try
		{
			db_cursor = database.rawQuery(
					"select Id from " + tableName +
					" where status=1 and " +
					"RecordingMode<>3 and " +
					" " +
					"CloudLocation <> 6 and CloudLocation <> 7",
				null);
		}
		catch (IllegalStateException e) {
		    Log.e("RecordingsManager", "Can't get saved count", e);
        }
		
		if (db_cursor != null) {
			res = db_cursor.getCount();
			db_cursor.close();
		}
		return res;
	}
	
	public ArrayList getSavedRecordings()
	{
		Cursor db_cursor = database.rawQuery(
				selectFromTable() +
						" where status=1 and " +
						"RecordingMode<>3 and " +
						" " +
						"CloudLocation <> 6 and CloudLocation <> 7" +
						" order by Date asc",
				null);
		ArrayList res = readRecordings(db_cursor);
		db_cursor.close();
		return res;
	}

    /**
     * Every trashed row, whatever its cloud location, ordered by TrashTime and returned with the
     * most recently trashed first; nothing is trimmed.
     */
    public ArrayList getTrashed()
    {
        Cursor db_cursor = database.rawQuery(
                selectFromTable() + " where status=2 order by TrashTime asc",
                null);
        ArrayList res = readRecordings(db_cursor);
        db_cursor.close();
        return res;
    }

	public ArrayList getTrashRecordings()
	{
		return getTrashRecordingsLimited(true);
	}

	/**
	 * With trimming, rows beyond max_trash_limit (default 10) are purged or cloud-trashed,
	 * starting with those trashed earliest.
	 */
	public ArrayList getTrashRecordingsLimited(boolean withTrimming)
	{
		Cursor db_cursor = database.rawQuery(
				selectFromTable() +
						" where status=2 and " +
						" " +
						"CloudLocation <> 6 and CloudLocation <> 7" +
						" order by TrashTime asc",
				null);
		ArrayList res = readRecordings(db_cursor);
		db_cursor.close();

		if (withTrimming) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String maxLimitStr = prefs.getString("max_trash_limit", "10");
			trimRecordings(res, new Integer(maxLimitStr).intValue());
		}

		return res;
	}

	/**
	 * Status-1 rows in any RecordingMode, outside cloud states 6 and 7.
	 */
	public ArrayList getStatusOneRecordings()
	{
		Cursor db_cursor = database.rawQuery(
				selectFromTable() +
						" where status=1 and " +
						" " +
						"CloudLocation <> 6 and CloudLocation <> 7" +
						" order by Date asc",
				null);
		ArrayList res = readRecordings(db_cursor);
		db_cursor.close();
		return res;
	}

	/**
	 * Inserting at index 0 reverses the query order, so "order by Date asc" yields a newest-first
	 * list; the caller closes the cursor.
	 */
	private ArrayList readRecordings(Cursor db_cursor)
	{
		ArrayList recordings = new ArrayList();

		db_cursor.moveToFirst();

		while(db_cursor.isAfterLast() == false)
		{
			String contactNumber = normalizeContactName(db_cursor.getString(3));
			RecordingEntry r = new RecordingEntry(context,
					db_cursor.getInt(0),
					db_cursor.getString(1),
					db_cursor.getString(2),
					contactNumber,
					db_cursor.getLong(4),
					db_cursor.getInt(5),
					db_cursor.getInt(6),
					db_cursor.getInt(7),
					db_cursor.getString(8),
					db_cursor.getString(9),
					db_cursor.getInt(10),
					db_cursor.getString(11),
					db_cursor.getString(12),
                    db_cursor.getInt(14),
					db_cursor.getInt(15),
					db_cursor.getInt(16)
			);
			r.setLabel(db_cursor.getString(13));
			if(tableName == "clips") {
			    r.setRanking(db_cursor.getInt(17));
            }

			recordings.add(0, r);
			db_cursor.moveToNext();
		}

		return recordings;
	}

	/**
	 * Keeps rows that are not inbox rows, and inbox rows dated after the limit. With a limit T, a
	 * status-0 row at T is dropped, while a status-1 row at T is kept.
	 */
	private ArrayList readRecordingsBefore(Cursor db_cursor, long dateLimitMs)
	{
		ArrayList recordings = new ArrayList();

		db_cursor.moveToFirst();

		while(db_cursor.isAfterLast() == false)
		{
			int status = db_cursor.getInt(5);
			long date = db_cursor.getLong(4);
			if (status != 0 || (date > dateLimitMs)) {
                String contactNumber = normalizeContactName(db_cursor.getString(3));
                RecordingEntry r = new RecordingEntry(context,
                        db_cursor.getInt(0),
                        db_cursor.getString(1),
                        db_cursor.getString(2),
                        contactNumber,
                        db_cursor.getLong(4),
                        db_cursor.getInt(5),
                        db_cursor.getInt(6),
                        db_cursor.getInt(7),
                        db_cursor.getString(8),
                        db_cursor.getString(9),
                        db_cursor.getInt(10),
                        db_cursor.getString(11),
                        db_cursor.getString(12),
                        db_cursor.getInt(14),
                        db_cursor.getInt(15),
                        db_cursor.getInt(16)
                );
                r.setLabel(db_cursor.getString(13));
                if(tableName == "clips") {
                    r.setRanking(db_cursor.getInt(17));
                }
                recordings.add(0, r);
            }
			db_cursor.moveToNext();
		}

		return recordings;
	}

	/**
	 * Like readRecordings, but it also sets the note from the duration column appended by
	 * getUploadableRecordings.
	 */
	private ArrayList readRecordingsWithDuration(Cursor db_cursor)
	{
		ArrayList recordings = new ArrayList();

		db_cursor.moveToFirst();

		while(db_cursor.isAfterLast() == false)
		{
			String contactNumber = normalizeContactName(db_cursor.getString(3));
			RecordingEntry r = new RecordingEntry(context,
					db_cursor.getInt(0),
					db_cursor.getString(1),
					db_cursor.getString(2),
					contactNumber,
					db_cursor.getLong(4),
					db_cursor.getInt(5),
					db_cursor.getInt(6),
					db_cursor.getInt(7),
					db_cursor.getString(8),
					db_cursor.getString(9),
					db_cursor.getInt(10),
					db_cursor.getString(11),
					db_cursor.getString(12),
                    db_cursor.getInt(14),
					db_cursor.getInt(15),
					db_cursor.getInt(16)
			);

			r.setLabel(db_cursor.getString(13));
			if(tableName == "clips") {
				r.setRanking(db_cursor.getInt(17));
				r.setNote(db_cursor.getString(18));
			}
			else {
				r.setNote(db_cursor.getString(17));
			}

			recordings.add(0, r);
			db_cursor.moveToNext();
		}

		return recordings;
	}


	/**
	 * Ids come back boxed, in reverse cursor order.
	 */
	private ArrayList readIds(Cursor db_cursor)
	{
		ArrayList res = new ArrayList();
		db_cursor.moveToFirst();
		while(db_cursor.isAfterLast() == false)
		{
			res.add(0, db_cursor.getInt(0));
			db_cursor.moveToNext();
		}

		return res;
	}

	/**
	 * Maps only the first row; an empty cursor gives null.
	 */
	private Bookmark readBookmark(Cursor bookmarksCursor)
	{
		Bookmark res = null;
		bookmarksCursor.moveToFirst();
		if(bookmarksCursor.isAfterLast() == false)
		{
			return new Bookmark(bookmarksCursor.getInt(0),
					bookmarksCursor.getInt(1),
					bookmarksCursor.getInt(2),
					bookmarksCursor.getInt(3),
					bookmarksCursor.getString(4));
		}

		return res;
	}

	/**
	 * Prepends each bookmark, so the list is the reverse of the cursor order.
	 */
	private ArrayList readBookmarks(Cursor bookmarksCursor)
	{
		ArrayList res = new ArrayList();
		bookmarksCursor.moveToFirst();
		while(bookmarksCursor.isAfterLast() == false)
		{
			res.add(0, new Bookmark(bookmarksCursor.getInt(0),
					bookmarksCursor.getInt(1),
					bookmarksCursor.getInt(2),
					bookmarksCursor.getInt(3),
					bookmarksCursor.getString(4)));
			bookmarksCursor.moveToNext();
		}

		return res;
	}

	public void requestCloudSync() {
		// Starts SyncService with action code 2 through ServiceUtil.startServiceCompat; the other
		// request methods differ only in the code and extras.
		Intent intent = new Intent(context, SyncService.class);

		intent.putExtra("action", 2);
		ServiceUtil.startServiceCompat(context, intent);
	}

	public void requestCloudRestore() {
		Intent intent = new Intent(context, SyncService.class);

		intent.putExtra("action", 4);
		ServiceUtil.startServiceCompat(context, intent);
	}

	public void requestRecordingsSync(List recordings) {
		Intent intent = new Intent(context, SyncService.class);

		intent.putExtra("action", 9);

		// Every element must be a RecordingEntry; the ids go out as the int array extra "recs".
		int[] recordingIds = new int[recordings.size()];
		for (int i = 0; i < recordings.size(); i++) {
			recordingIds[i] = ((RecordingEntry) recordings.get(i)).getId();
		}
		intent.putExtra("recs", recordingIds);
		ServiceUtil.startServiceCompat(context, intent);
	}

	public void requestCloudSyncAll() {
		Intent intent = new Intent(context, SyncService.class);

		intent.putExtra("action", 12);
		ServiceUtil.startServiceCompat(context, intent);
	}

	/**
	 * The field is static, so the filter changes for every instance.
	 */
	public void setSearchFilter(String filter) {
		searchFilter = filter;
	}

	/**
	 * Needs an open handle, because countInbox and countSaved query the database. The result goes
	 * to every widget id of CallSettings.widgetProviderClass.
	 */
	public void updateWidget() {

		int count_unsaved = countInbox();
		int count_saved = countSaved();

		ComponentName cn = new ComponentName(
				context, CallSettings.widgetProviderClass);

		AppWidgetManager mgr = AppWidgetManager.getInstance(context);

		RemoteViews updateViews = new RemoteViews(
				context.getPackageName(),
				CallSettings.widgetLayout);
		// Label, newline, count; Locale.US keeps the digits in ASCII whatever the device locale.
		updateViews.setTextViewText(R.id.widgetInboxText, String.format(Locale.US, resources.getString(R.string.inbox) + "\n%s", count_unsaved));
		updateViews.setTextViewText(R.id.widgetSavedText, String.format(Locale.US, resources.getString(R.string.saved) + "\n%s", count_saved));

		//Creating an intent
		Intent intentInbox = new Intent(context, CallSettings.recorderClass);
		//creating a pending intent with action
		intentInbox.setAction("com.callrecorder.widget.inbox");
		// The three PendingIntents use request codes 0, 1 and 2 and distinct actions, and
		// FLAG_UPDATE_CURRENT refreshes their extras on each update.
		PendingIntent pendingIntentInbox = PendingIntent.getActivity(
				context, 
				0, 
				intentInbox, 
				PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);  

		//Creating an intent
		Intent intentSaved = new Intent(context, CallSettings.recorderClass);
		//creating a pending intent with action
		intentSaved.setAction("com.callrecorder.widget.saved");
		PendingIntent pendingIntentSaved = PendingIntent.getActivity(
				context, 
				1, 
				intentSaved, 
				PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);


		String searchIntentAction = "com.callrecorder.widget.search.saved";
		Intent searchIntent = new Intent(context, CallSettings.recorderClass);
        searchIntent.setAction(searchIntentAction);
		searchIntent.putExtra("SearchCalledFrom", "saved");
        searchIntent.putExtra("Option", "search");
        PendingIntent searchPendingIntent = PendingIntent.getActivity(
        		context,
				2,
        		searchIntent,
				PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        updateViews.setOnClickPendingIntent(R.id.widgetSearchIcon, searchPendingIntent);

		updateViews.setOnClickPendingIntent(R.id.widgetInboxText, pendingIntentInbox);
		updateViews.setOnClickPendingIntent(R.id.widgetSavedText, pendingIntentSaved);
		// The widget icon reuses the inbox intent.
		updateViews.setOnClickPendingIntent(R.id.widgetIcon, pendingIntentInbox);

		mgr.updateAppWidget(mgr.getAppWidgetIds(cn), updateViews);
	}

	/**
	 * The table argument hides the field; readContactMap reads contact_key values from the named
	 * table and may rewrite them.
	 */
	public Map getContacts(String tableName) {
		String query = String.format(Locale.US, "select contact_key from %s", tableName);
		Cursor contacts_cursor = database.rawQuery(query, null);

		return readContactMap(context, tableName, contacts_cursor);
	}

	/**
	 * Always reads the recordings table, whatever tableName holds, giving one row per number
	 * ordered by its latest date.
	 */
	public Map getRecentNumbers(int maxEntries) {
		String query = String.format(Locale.US, "select PhoneNumber, max(date) from %s group by PhoneNumber order by max(date) desc", "recordings");
		Cursor recent_cursor = database.rawQuery(query, null);

		return buildContactMap(context, recent_cursor, maxEntries);
	}


    /**
     * Recent-call contacts come first in insertion order, with no cap; starred contacts fill in
     * only while the map holds fewer than maxEntries. A contact id already present keeps its first
     * position, and a later put replaces its value.
     */
    public LinkedHashMap buildContactMap(Context context, Cursor newCursor, int maxEntries) {
        LinkedHashMap contactsMap = new LinkedHashMap();

        addContactsFromCursor(context, newCursor, contactsMap);

        if (contactsMap.size() < maxEntries) {
            addStarredContacts(context, contactsMap, maxEntries);
        }

        return contactsMap;
    }

	/**
	 * Walks and closes the cursor while holding the lock.
	 */
	public void addContactsFromCursor(Context context, Cursor cursor, LinkedHashMap contactsMap) {
		lock.lock();
		cursor.moveToFirst();

		while(cursor.isAfterLast() == false)
		{
			String phoneNumber = cursor.getString(0);

			if(phoneNumber != null)
			{
				StringBuilder sb = new StringBuilder();
				// Numbers without a resolvable lookup key are skipped.
				String basePhoneNumber = ContactUtils.resolveLookupKey(context, phoneNumber);
				if (basePhoneNumber == null || basePhoneNumber.isEmpty()) {
				    cursor.moveToNext();
				    continue;
                }

                ContactInfoImpl info = ContactUtils.getContactInfo(context, basePhoneNumber, sb);

                if (info != null) {
                    // The key parses whatever getContactInfo wrote into sb, so a non-numeric value
                    // throws NumberFormatException.
                    contactsMap.put(Long.parseLong(sb.toString()), info);
                }
            }
			cursor.moveToNext();
		}
		cursor.close();

		lock.unlock();
	}

	/**
	 * Queries the contacts provider for starred=1 and stops once the map reaches maxEntries. A
	 * starred contact already in the map replaces its value without growing the map.
	 */
	public void addStarredContacts(Context context, LinkedHashMap contactsMap, int maxEntries) {
		Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
		String _ID = String.format(Locale.US, "_id");
		String LOOKUP_KEY = String.format(Locale.US, "lookup");

		String DISPLAY_NAME = String.format(Locale.US, "display_name");
		String STARRED = String.format(Locale.US, "starred");
		String FILTER = "starred=?";

		Cursor c = context.getContentResolver().query(CONTENT_URI, new String[]{_ID, LOOKUP_KEY, DISPLAY_NAME, STARRED}, FILTER, new String[]{"1"}, null);
		if (c != null) {
			while (c.moveToNext()) {
				String contactId = c.getString(c.getColumnIndex("_id"));
				String lookupKey = c.getString(c.getColumnIndex("lookup"));
				String contactName = c.getString(c.getColumnIndex("display_name"));

				ContactInfoImpl contactInfo = new ContactInfoImpl(lookupKey, Long.valueOf(contactId).longValue(), contactName);
				contactsMap.put(Long.parseLong(contactId), contactInfo);

				if (contactsMap.size() >= maxEntries) {
				    break;
                }
			}

			c.close();
		}
	}

	/**
	 * Each stored contact_key that still resolves to contact info is checked against the lookup
	 * key resolved from that contact's number. When they differ, the row is rewritten, and the
	 * info gets the new key.
	 */
	public HashMap readContactMap(Context context, String tableName, Cursor cursor)
	{
		HashMap contactsMap = new HashMap();
		lock.lock();
		cursor.moveToFirst();

		while(cursor.isAfterLast() == false)
		{
			String phoneNumber = cursor.getString(0);

			if(phoneNumber != null)
			{
				StringBuilder sb = new StringBuilder();
				ContactInfoImpl info = ContactUtils.getContactInfo(context, phoneNumber, sb);

                if(info != null) {
					String basePhoneNumber = ContactUtils.getPhoneNumberForLookup(context, phoneNumber);

					if (basePhoneNumber != null && !basePhoneNumber.isEmpty()) {
						String newKey = ContactUtils.resolveLookupKey(context, basePhoneNumber);
						// updateContactKey returns false for an unchanged key, so the info only
						// takes a key that was actually written.
						if (!newKey.isEmpty() && updateContactKey(context, tableName, newKey, phoneNumber)) {
							info.setKey(newKey);
						}
					}

                    contactsMap.put(Long.parseLong(sb.toString()), info);
                }

            }
			cursor.moveToNext();
		}
		cursor.close();

		lock.unlock();
		return contactsMap;
	}

	/**
	 * Reads every contact-list table once, which rewrites stored keys that are no longer the
	 * contact's current lookup key (see readContactMap).
	 */
	public void upgradeToContactKey() {
		for (String table : RecordingsDbHelper.getContactTables()) {
			getContacts(table);
		}
	}

	/**
	 * Marks the files of recordings and clips as being in the previous folder (file location 0),
	 * so the migration moves them into the current folder structure. Files of the built-in
	 * recorder (RecordingMode 2) stay where they are.
	 */
	public void clearPreviousFolder() {
		database.execSQL("UPDATE recordings SET RecordingFileLocation=0 WHERE RecordingMode<>2");
		database.execSQL("UPDATE clips SET RecordingFileLocation=0 WHERE RecordingMode<>2");
	}

	/**
	 * Returns false without writing when the keys are equal. The values are bound parameters, and
	 * only the table name is formatted in, quoted.
	 */
	public boolean updateContactKey(Context context, String tableName, String newKey, String oldKey) {
		boolean res = false;

		if (!newKey.equals(oldKey)) {
			String query = String.format(Locale.US, "UPDATE '%s' SET contact_key=? WHERE contact_key=?", tableName);
			database.execSQL(query, new Object[]{newKey, oldKey});
			res = true;
        }

        return res;
	}

	/**
	 * The map key is the contact id boxed as a Long; every row with this lookup key is deleted
	 * from the named table.
	 */
	public void removeContactKey(String tableName, Map contacts, String lookupKey, long contactId) {
		contacts.remove(contactId);

		String query = String.format(Locale.US, "DELETE FROM %s WHERE contact_key=?", tableName);
		database.execSQL(query, new Object[]{lookupKey});
	}

	/**
	 * Nothing is written when getContactInfo finds no contact for the key.
	 */
	public void addContactKey(String tableName, Map contacts, String lookupKey) {
		StringBuilder sb = new StringBuilder();
		ContactInfoImpl contactInfo = ContactUtils.getContactInfo(context, lookupKey, sb);

		if(contactInfo != null) {
			contacts.put(Long.parseLong(sb.toString()), contactInfo);

			String query = String.format(Locale.US, "INSERT INTO %s(contact_key) VALUES(?)", tableName);
			database.execSQL(query, new Object[]{lookupKey});
		}
	}

	/**
	 * Compares with the labels in the current resources, so a row stored under another locale's
	 * label keeps that label.
	 */
	String normalizeContactName(String contactName) {
		boolean isNumber = contactName.equals("");
		isNumber |= contactName.equals(resources.getString(R.string.incoming));
		isNumber |= contactName.equals(resources.getString(R.string.outgoing));
		return isNumber ? "" : contactName;
	}

	/**
	 * Bookmarks are stored under r's current id with recording type 0, so the id must already be
	 * set; null comments are stored as "".
	 */
	public void saveBookmarks(RecordingEntry r)
	{
		List bookmarks = r.getCachedList();

		if(bookmarks == null)
		{
			return;
		}


		int newRecordingId = r.getId();

		for(Bookmark i : (List<Bookmark>) bookmarks)
		{
			String comment = i.getComment();

			if(comment == null)
			{
				comment = "";
			}

			insertBookmarkDefault(newRecordingId, i.getTime(), comment);
		}
	}

	public int insertBookmarkDefault(int recording_id, long bookmarkTime, String comment) {
		return insertBookmark(recording_id, 0, bookmarkTime, comment);
	}

	public int insertBookmarkNoComment(int recording_id, int recording_type, long bookmarkTime) {
		return insertBookmark(recording_id, recording_type, bookmarkTime, "");
	}

	public int insertBookmark(int recording_id, int recording_type, long bookmarkTime, String comment) {
		ContentValues bookmarkValues = new ContentValues();
		bookmarkValues.put("recording_Id", recording_id);
		bookmarkValues.put("recording_type", recording_type);
		bookmarkValues.put("bookmark_time", bookmarkTime);
		bookmarkValues.put("bookmark_comment", comment);
		// SQLiteDatabase.insert returns the new rowid, or -1 when the insert fails, narrowed here
		// to int.
		return (int)database.insert("bookmarks", null, bookmarkValues);
	}

	public void updateBookmarkComment(int bookmarkId, String comment) {
		String query = String.format(Locale.US, "UPDATE bookmarks SET bookmark_comment=? WHERE bookmark_id=%d", bookmarkId);
		database.execSQL(query, new Object[]{comment});
	}

	public void deleteBookmark(int bookmarkId) {
		database.execSQL(String.format(Locale.US, "delete from bookmarks where bookmark_id=%s", bookmarkId));
	}

	public void insertFeatures(int recording_id, int recording_type, int has_unlimited_bookmarks) {
		database.execSQL(String.format(Locale.US, "INSERT INTO recordings_features_table(id, recording_type, unlimited_bookmarks) VALUES(%d,%d,%d)",
				recording_id,
				recording_type,
				has_unlimited_bookmarks));
	}

	/**
	 * Keeps the caller's date, mode and file location and passes no ranking.
	 */
	public int insertRecordingWithDate(String name, String path, String phoneNumber, int callDirection, String contactName, int editable, Date date, int recordingMode, int fileLocation) {
		return insertRecordingRow(name, path, phoneNumber, date.getTime(), callDirection, contactName, editable, recordingMode, fileLocation, null);
	}


	public int insertRecording(String name, String path, String phoneNumber, int callDirection, String contactName) {
		// Uses the current time, editable 0, recording mode -1 and file location 2.
		return insertRecordingDefault(name, path, phoneNumber, new Date().getTime(), callDirection, contactName, 0);
	}

	public int insertRecordingDefault(String name, String path, String phoneNumber, long recordingTime, int callDirection, String contactName, int editable) {
		return insertRecordingRow(name, path, phoneNumber, recordingTime, callDirection, contactName, editable, -1, 2, null);
	}

	public int insertRecordingMode(String name, String path, String phoneNumber, long recordingTime, int callDirection, int recordingMode, String contactName, int editable, int ranking) {
		return insertRecordingRow(name, path, phoneNumber, recordingTime, callDirection, contactName, editable, recordingMode, 2, ranking);
	}

	/**
	 * Status starts at 1 for clips or RecordingMode 3, otherwise 0. For example, a clip or a
	 * mode-3 call is inserted already saved.
	 */
	public int insertRecordingRow(String name, String path, String phoneNumber, long recordingTime, int callDirection, String contactName, int editable, int recordingMode, int fileLocation, Integer ranking) {
		int status = 0;
		if(tableName == "clips" || recordingMode == 3) {
			status = 1;
		}

		// A recording with no number, outside mode 3, is made editable.
		if(editable == 0 && phoneNumber.isEmpty() && recordingMode != 3) {
			editable = 1;
		}

		int res;

		ContentValues values = new ContentValues();
		values.put("Name", name);
		values.put("FilePath", path);
		values.put("PhoneNumber", phoneNumber);
		values.put("Date", recordingTime);
		values.put("Status", status);
		values.put("CallType", callDirection);
		values.put("ContactName", contactName);
		values.put("Editable", editable);
		values.put("RecordingMode", recordingMode);
		values.put("RecordingFileLocation", fileLocation);

		// For clips, ranking is stored as parentId; recordings ignore it.
		if(ranking != null && this.tableName == "clips") {
			values.put("parentId", ranking);
		}

		res = (int)database.insert(tableName,	null, values);

		// Each insert also creates a features row with unlimited_bookmarks 0 and recording type 1
		// for clips, 0 otherwise.
		insertFeatures(res, (tableName == "clips" ? 1 : 0), 0);

		return res;
	}

	public void insertRecordingFull(RecordingEntry r)
	{
		insertRecordingFull(r, true);
	}

	public void insertRecordingFull(RecordingEntry r, boolean moveToInbox)
	{
		// The entry's getters are mapped in order onto insertRecordingRow's name, path, number,
		// time, direction, contact, editable, mode, location and ranking parameters.
		int insertedId = insertRecordingRow(r.getName(), r.getPath(), r.getLookupKey(), r.getDate().getTime(), r.getNameType(),	r.getName(), r.getCallDirection(), r.getSourceType(), r.getTypeCode(), (r.isRanked() ? r.getRanking() : null));

		// setId must run before saveBookmarks, which stores the bookmarks under r.getId().
		r.setId(insertedId);

		if (moveToInbox) {
            moveToInboxRecording(r);
        }
		updateDuration(insertedId, r.getStatusCode());
		updateCloudInfo(insertedId, r.getState(), r.getFolder(), r.getLookupId());
		updateComments(insertedId, r.getExtraInfo(), r.getGroupKey());
		saveBookmarks(r);
	}

	/**
	 * Deletes the local file and bookmarks of saved and trashed entries in states 1, 4 or 7. It
	 * then rewrites states 2, 5 and 3 to 0, and 8 to 6, clearing both cloud paths. Last, it
	 * deletes features and rows still in 1, 7 or 4.
	 */
	public void fixCloudState() {
        ArrayList recordings = getSavedRecordings();
        // The false argument keeps this read from trimming the trash.
        recordings.addAll(getTrashRecordingsLimited(false));
        for (Object obj: recordings) {
            RecordingEntry r = (RecordingEntry) obj;
            if(isCloudTransferring(r)) {
                deleteRecordingFile(r, r.getPath());
                deleteBookmarks(r.getId(), r.isRanked() ? 1 : 0);
            }
        }

        database.execSQL(String.format(Locale.US, "UPDATE " + tableName + " SET cloudlocation=%d,CloudPath='',CloudMetaPath='' WHERE (status=1 or status=2) AND (cloudlocation=%d OR cloudlocation=%d OR cloudlocation=%d)",
                0,
                2,
                5,
                3));

		database.execSQL(String.format(Locale.US, "UPDATE " + tableName + " SET cloudlocation=%d,CloudPath='',CloudMetaPath='' WHERE (status=1 or status=2) AND cloudlocation=%d",
				6,
				8));


		// Ids are read before the DELETE, so their features rows can be removed first.
		Cursor db_cursor = database.rawQuery(String.format(Locale.US, "select Id from " + tableName + " WHERE (status=1 or status=2) AND (cloudlocation=%d OR cloudlocation=%d OR cloudlocation=%d)",
                1,
                7,
                4), null);

        ArrayList ids = readIds(db_cursor);

        db_cursor.close();

		deleteFeaturesForIds(ids, tableName == "clips");

		database.execSQL(String.format(Locale.US, "DELETE FROM " + tableName + " WHERE (status=1 or status=2) AND (cloudlocation=%d OR cloudlocation=%d OR cloudlocation=%d)",
                1,
                7,
                4));

		updateWidget();
	}

    /**
     * A completed entry goes to 7 when moved to cloud trash, or otherwise to 8 when moved to
     * trash. An entry that is not completed goes to 6 when moved to trash. Any other combination
     * keeps the state, but the cloud columns are still rewritten.
     */
    public void updateCloudState(RecordingEntry r, boolean movedToCloudTrash, boolean movedToTrash)
	{
		if (r.isCompleted()) {
			if (movedToCloudTrash) {
				r.setState(7);
			}
			else if (movedToTrash) {
				r.setState(8);
			}
		}
		else {
			if (movedToTrash) {
				r.setState(6);
			}
		}
		updateCloudInfo(r.getId(), r.getState(), r.getFolder(), r.getLookupId());
	}

	public void setCloudLocation(RecordingEntry r, int newState) {
		r.setState(newState);
		updateCloudInfo(r.getId(), r.getState(), r.getFolder(), r.getLookupId());
	}

	private boolean isCloudTransferring(RecordingEntry r) {
		int state = r.getState();
		return (state == 1 || state == 4 || state == 7);
	}

	private void deleteBookmarks(int recording_Id, int recording_type) {
		database.execSQL(String.format(Locale.US, "delete from bookmarks where recording_id=%s and recording_type=%s", recording_Id, recording_type));
	}

	public void updateContactAndNumber(int recording_id, String myNumber, String contactName) {
		// Both values are SQL-escaped before formatting.
		database.execSQL(String.format(Locale.US, "UPDATE " + tableName + " SET PhoneNumber=%s, ContactName=%s WHERE id=%d;", DatabaseUtils.sqlEscapeString(myNumber), DatabaseUtils.sqlEscapeString(contactName), recording_id));
	}

	/**
	 * Renames every row with this number; failures are logged and not thrown.
	 */
	public void updateContactName(String myNumber, String contactName) {
		try
		{
			database.execSQL(String.format("UPDATE " + tableName + " SET ContactName=%s WHERE PhoneNumber=%s;", DatabaseUtils.sqlEscapeString(contactName), DatabaseUtils.sqlEscapeString(myNumber)));
		}
		catch (Exception ex) {
		    Log.e("RecordingsManager", "Failed to update contact name", ex);
        }
	}

	public void clearContactInfo(int recording_id) {
		database.execSQL(String.format(Locale.US, "UPDATE " + tableName + " SET PhoneNumber=%s, ContactName=%s WHERE id=%d;", DatabaseUtils.sqlEscapeString(""), DatabaseUtils.sqlEscapeString(""), recording_id));
	}

	/**
	 * Rewrites every row whose FilePath exactly equals the old path.
	 */
	public void updateFilePath(String oldFilePath, String newFilePath) {
		String oldPath = DatabaseUtils.sqlEscapeString(oldFilePath);
		String newPath = DatabaseUtils.sqlEscapeString(newFilePath);
		database.execSQL(String.format(Locale.US, "UPDATE " + tableName + " SET FilePath=%s WHERE FilePath=%s;", newPath, oldPath));
	}

	public void updateFilePathAndLocation(String oldFilePath,
                                          String newFilePath,
                                          int fileLocation) {
		String oldPath = DatabaseUtils.sqlEscapeString(oldFilePath);
		String newPath = DatabaseUtils.sqlEscapeString(newFilePath);
		database.execSQL(String.format(Locale.US, "UPDATE " + tableName + " SET FilePath=%s,RecordingFileLocation=%d WHERE FilePath=%s;",
				newPath, fileLocation, oldPath));
	}

	void updateComments(Context context, int recording_id, String commentSubject, String comments) {
		updateComments(recording_id, commentSubject, comments);
	}

	/**
	 * Failures are logged and not thrown.
	 */
	public void updateComments(int recording_id, String commentSubject, String comments) {

		String escapedCommentSubject = DatabaseUtils.sqlEscapeString(commentSubject);
		String escapedComments = DatabaseUtils.sqlEscapeString(comments);

		try
		{
		   database.execSQL(String.format("UPDATE " + tableName + " SET CommentSubject=%s,Comment = %s WHERE ID=%s;", escapedCommentSubject,   escapedComments,   recording_id));
		}
		catch (Exception ex) {
            Log.e("RecordingsManager", "Failed to update comments", ex);
        }
	}

	public void updateCommentSubject(int recording_id, String commentSubject) {

		String escapedCommentSubject = DatabaseUtils.sqlEscapeString(commentSubject);
		
		try
		{
		   database.execSQL(String.format("UPDATE " + tableName + " SET CommentSubject=%s WHERE ID=%s;", escapedCommentSubject,  recording_id));
		}
		catch (Exception ex) {
            Log.e("RecordingsManager", "Failed to update comments", ex);
        }
	}

	public void updateCloudInfo(RecordingEntry r) {
		try
		{
			database.execSQL(String.format("UPDATE " + tableName + " SET CloudLocation=%s, CloudPath=%s, CloudMetaPath=%s WHERE ID=%s;", r.getState(), 
					DatabaseUtils.sqlEscapeString(r.getFolder()), 
					DatabaseUtils.sqlEscapeString(r.getLookupId()), 
					r.getId()));
		}
		catch (Exception ex) {
            Log.e("RecordingsManager", "Failed to update cloud", ex);
        }
	}

	public void updateCloudInfo(int recording_id, int cloudLocation, String cloudPath, String cloudMetaPath) {
		try
		{
			database.execSQL(String.format("UPDATE " + tableName + " SET CloudLocation=%s, CloudPath=%s, CloudMetaPath=%s WHERE ID=%s;", cloudLocation,
					DatabaseUtils.sqlEscapeString(cloudPath),
					DatabaseUtils.sqlEscapeString(cloudMetaPath),
					recording_id));
		}
		catch (Exception ex) {
            Log.e("RecordingsManager", "Failed to update cloud", ex);
        }
	}


	public void updateCloudLocation(int recording_id, int cloudLocation) {
		try
		{
			database.execSQL(String.format(Locale.US, "UPDATE " + tableName + " SET CloudLocation=%s WHERE ID=%s;", cloudLocation,
                    recording_id));
		}
		catch (Exception ex) {
            Log.e("RecordingsManager", "Failed to update cloud location", ex);
        }
	}

	/**
	 * Unlike the cloud and comment updates, SQL errors here propagate to the caller.
	 */
	public void updateDuration(int recording_id, int newDuration) {
		database.execSQL(String.format(Locale.US, "UPDATE " + tableName + " SET RecordingDuration=%s where id=%s",
				newDuration, recording_id));
	}
	
	public void moveToInboxRecording(RecordingEntry r) {
		moveToInbox(r.getId());
	}

	/**
	 * Order: delete the file (path expanded), set parentId to -1 in clips that point at this id,
	 * delete bookmarks and the features row, then delete the row; deleteRecording refreshes the
	 * widget.
	 */
	public void purgeRecording(RecordingEntry r) {
		deleteRecordingFile(r, ServiceUtil.expandSdcardPath(r.getPath()));
		clearParentId(r.getId());
		deleteBookmarks(r.getId(), r.isRanked() ? 1 : 0);
		deleteFeatures(r);
	    deleteRecording(r);
	}

	/**
	 * Deletes the local copy and moves the cloud state 2 to 1, 5 to 4 and 8 to 1; other states
	 * stay unchanged.
	 */
	public void restoreRecording(RecordingEntry r) {
		deleteRecordingFile(r, ServiceUtil.expandSdcardPath(r.getPath()));

        switch (r.getState()) {
            case 2:
                r.setState(1);
                updateCloudLocation(r.getId(), 1);
                break;
            case 5:
                r.setState(4);
                updateCloudLocation(r.getId(), 4);
                break;
            case 8:
                r.setState(1);
                updateCloudLocation(r.getId(), 1);
                break;
        }

		updateWidget();
	}

	private void deleteParentDirQuietly(File file) {
		try {
			deleteParentDir(file);
		}
        catch (NullPointerException | IOException e) {
            AdLog.e("RecordingsManager", "Can't delete empty parent dir", e);
        }
	}

	/**
	 * Above API 26 the directory is read through an NIO DirectoryStream; otherwise through
	 * File.list.
	 */
	private void deleteParentDir(File file) throws IOException
	{
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
			deleteDirIfNoMedia(file);
		}
		else {
	    	deleteEmptyDir(file);
		}
	}

	/**
	 * When the parent holds only .nomedia, that file is deleted; the parent is then deleted if its
	 * listing is empty.
	 */
	private void deleteEmptyDir(File file) {
		if (file.getParent() != null) {
			File parentDir = new File(file.getParent());
			if (parentDir.isDirectory()) {
				// check if the folder contains just the .nomedia file and delete it
				String[] dirFiles = parentDir.list();
				if (dirFiles != null && dirFiles.length == 1) {
					String fname = dirFiles[0];

					if (fname != null && fname.equals(".nomedia")) {
						File noMediaFile = new File(parentDir.getPath() + "/.nomedia");
						noMediaFile.delete();
					}
				}
				dirFiles = parentDir.list();
				if (dirFiles == null)
					parentDir.delete();

				if (dirFiles.length < 1) {
					parentDir.delete();
				}
			}
		}
	}

	/**
	 * Empty directory: delete it. Exactly one entry named .nomedia: delete it, then the directory.
	 * Any other single entry, or two or more: keep everything.
	 */
	private void deleteDirIfNoMedia(File file) throws IOException {
		File parentDir = file.getParent() != null ? new File(file.getParent()) : null;
		if (parentDir == null) {
			return;
		}

		// delete the folder if it is empty or contains just the .nomedia file
		Path parentDirPath = parentDir.toPath();
		DirectoryStream<Path> dirStream = Files.newDirectoryStream(parentDirPath);

		if (dirStream != null) {
			try {
				boolean noFilesLeft = true;
				boolean hasNoMediaFileOnly = false;
				for (Iterator<Path> it = dirStream.iterator(); it.hasNext(); ) {
					Path p = it.next();
					// A second entry means at least two files, so nothing is deleted.
					if (it.hasNext()) {
						noFilesLeft = false; // found >=2 files
						break;
					}
					else if (p.getFileName().toString().equals(".nomedia")) {
						hasNoMediaFileOnly = true;
						noFilesLeft = false; // found exactly 1 file
						break;
					}

					noFilesLeft = false;  // found exactly 1 file
					break;
				}

				if (noFilesLeft) {
					parentDir.delete();
				}
				else if (hasNoMediaFileOnly) {
					File noMediaFile = new File(parentDir.getPath() + "/" + ".nomedia");
					noMediaFile.delete();
					parentDir.delete();
				}
			} finally {
				dirStream.close();
			}
		}
	}

	/**
	 * Returns a recordings-table instance with no open handle (flags 0).
	 */
	public static CallDatabase getInstance(Context context) {
		return create(context, false);
	}

	public static CallDatabase create(Context context, boolean isClips) {
		CallDatabase cdb = new CallDatabase(context);
		cdb.setTable(isClips ? "clips" : "recordings");
		return cdb;
	}

	/**
	 * Any other id leaves the current table unchanged.
	 */
	void setTable(String id) {
		switch(id) {
			case "recordings":
				tableName = "recordings";
				break;
			case "clips":
				tableName = "clips";
				break;
		}
	}

	/**
	 * The copy shares self's handle and is switched to clips.
	 */
	public static CallDatabase forClips(CallDatabase self) {
		CallDatabase clips_cdb = new CallDatabase(self);
		clips_cdb.setTable("clips");
		return clips_cdb;
	}

	/**
	 * Resources are cached before open for normalizeContactName and updateWidget.
	 */
	private void init(Context context, int flags) {
		this.context = context;
		resources = context.getResources();
		dbHelper = new RecordingsDbHelper(context, "recordings.db", null, 147);
		open(flags);
	}

	/**
	 * 1 opens writable, reopening the handle when it is read-only. 2 opens readable only when
	 * closed, so an open writable handle stays. 0 closes. Other values do nothing.
	 */
	public void open(int flags) {
		switch (flags) {
			case 1 : {
				if(isOpen())
				{
					if (isReadOnly()) {
						closeDb();
						database = dbHelper.getWritableDatabase();
					}
				}
				else
				{
					database = dbHelper.getWritableDatabase();
				}
				break;
			}
			case 2: {
				if(!isOpen())
				{
					database = dbHelper.getReadableDatabase();
				}
				break;
			}
			case 0 : {
				closeDb();
				break;
			}
		}

	}

	public void openWritable() {
		open(1);
	}

	public void openReadable() {
		open(2);
	}

	@Override
	public void finalize() throws Throwable {
		if (!sharesHandle) closeDb();
		super.finalize();
	}

	/**
	 * The field keeps the closed object, and isOpen then reports false through database.isOpen().
	 */
	public void closeDb() {
		if (isOpen()) {
			database.close();
		}
	}

	public boolean isOpen()
	{
		return database != null && database.isOpen();
	}

	public boolean isReadOnly()
	{
		return isOpen() && database.isReadOnly();
	}

	/**
	 * The copy shares the helper and the open database handle with the source. It gets its own
	 * lock and starts on the default "recordings" table. Closing either instance closes the handle
	 * for both; a copy's finalize leaves it to the source.
	 */
	public CallDatabase(CallDatabase self) {
		sharesHandle = true;
		context = self.context;
		resources = context.getResources();
		dbHelper = self.dbHelper;
		database = self.database;
	}

	private void deleteRecordingFile(RecordingEntry r, String file) {
		// files of the built-in recorder matching the search filter are kept unless it is managed
		if (r.getSourceType() != 2 ||
                !r.getPath().toLowerCase().contains(searchFilter.toLowerCase()) ||
                ServiceUtil.getBooleanPref(context, "managed_built_in_recorder", false)) {
            File f = new File(file);
            f.delete();
            // The parent directory is cleaned up only for entries that are not isSourceThree, not
            // ranked, and not both isSourceTwo and isFlagOne.
            if (!r.isSourceThree() && !r.isRanked() && !(r.isSourceTwo() && r.isFlagOne())) {
                deleteParentDirQuietly(f);
            }
        }
	}

	/**
	 * Marks recordings whose FilePath does not start with the current recording directory as
	 * location 0; nothing changes when that directory is "".
	 */
	public void updateFileLocations() {
        DeviceInfo deviceInfo = new DeviceInfo(context);
		String newSdcardPath = VeldeLin.getRecordingDirectory(deviceInfo);

		if(newSdcardPath.length() > 0) {
			try {
				database.execSQL(String.format("UPDATE recordings SET RecordingFileLocation=%d WHERE NOT FilePath LIKE '%s%%'",
						0,
						newSdcardPath));

			} catch (SQLException e) {
                Log.e("RecordingsManager", "Failed to update file location", e);
            }
		}
	}

	/**
	 * Runs one DELETE per id, with recording type 1 for clips.
	 */
	private void deleteFeaturesForIds(ArrayList ids, boolean isRanked) {
		String  query;

		for(Object id:ids) {
				query = String.format(Locale.US, "DELETE FROM recordings_features_table WHERE id=%d and recording_type=%d", id, (isRanked ? 1 : 0));
				database.execSQL(query);
		}
	}

	private void deleteFeatures(RecordingEntry r) {
		String  query;

		query = String.format(Locale.US, "DELETE FROM recordings_features_table WHERE id=%d and recording_type=%d", r.getId(), (r.isRanked() ? 1 : 0));

		database.execSQL(query);
	}

	private void deleteRecording(RecordingEntry r) {
		database.execSQL(String.format(Locale.US, "DELETE FROM " + tableName + " WHERE id=%s", r.getId()));
		updateWidget();
	}

	private void moveToInbox(int recording_id) {
		setStatus(recording_id, 1);
	}

	// status 2 also stores the time the recording was trashed
	private void setStatus(int recording_id, int statusValue) {
		String trashTimeString = "";
		if(statusValue == 2) {
			trashTimeString = String.format(Locale.US, ",TrashTime=%d", new Date().getTime());
		}
		// For status 2 on id 5 this builds "UPDATE recordings SET status=2 ,TrashTime=<now ms>
		// where id=5"; other statuses leave the %s blank.
		String query = String.format(Locale.US, "UPDATE " + tableName + " SET status=%d %s where id=%s", statusValue, trashTimeString, recording_id);

		database.execSQL(query);
		updateWidget();
	}

	/**
	 * Removes from the oldest end until size is at most maxLimit. Completed entries go to cloud
	 * trash (state 7), and the rest are purged. With 12 entries and a limit of 10, the last two
	 * are handled. Sync action 4 starts once if any entry was cloud-trashed.
	 */
	private void trimRecordings(ArrayList res, int maxLimit) {
		boolean trimmed = false;

		while (res.size() > maxLimit) {
			RecordingEntry r = (RecordingEntry)res.get(res.size()-1);

			if (r.isCompleted()) {
				updateCloudState(r, true, true);
				trimmed = true;
			}
			else {
				purgeRecording(r);
			}
			res.remove(r);
		}
		if (trimmed) {
			SyncService.startSyncAction(context, 4);
		}
	}

	private String selectFromTable() {
		return selectColumns() + " from " + tableName;
	}

	/**
	 * Column order fixes the indexes every reader uses; clips add parentId at 17.
	 */
	private String selectColumns() {
		String query = "";
		switch(tableName) {
			case "recordings":
				query = "select Id, Name, FilePath, PhoneNumber, Date, Status, CallType, RecordingDuration, CommentSubject, Comment, CloudLocation, CloudPath, CloudMetaPath, ContactName, Editable, RecordingMode, RecordingFileLocation";
				break;
			case "clips":
				query = "select Id, Name, FilePath, PhoneNumber, Date, Status, CallType, RecordingDuration, CommentSubject, Comment, CloudLocation, CloudPath, CloudMetaPath, ContactName, Editable, RecordingMode, RecordingFileLocation, parentId";
				break;
		}
		return query;
	}

    /**
     * Always works on the clips table, setting parentId to -1 for each clip that pointed at this
     * id; failures are logged.
     */
    public void clearParentId(int parentId) {

		String setParentIdQuery = String.format(Locale.US, "UPDATE " + "clips" + " SET parentId=%d where parentId=%d", -1, parentId);
		try {
			database.execSQL(setParentIdQuery);
		} catch (Exception e) {
		    Log.e("RecordingsManager", "Failed to remove parent from clips", e);
        }
	}
}
