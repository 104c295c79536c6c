/*
 * Keeps call recordings in a SQLite table whose Status column sorts rows into an inbox (0), a
 * saved archive (1) and an entry read as the outgoing one (3), and deletes the matching audio
 * files along with their rows. One writable database, opened in the constructor, serves every
 * query. Most inbox and archive changes write "true" dirty flags into a settings table, so other
 * code can poll isInboxDirty or isArchiveDirty and clear the flags after refreshing. It also reads
 * and edits the contact ids held in the contacts_to_record and contacts_to_ignore tables.
 */
package com.solsalia.callrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RecordingsManager
{
	private Context ctx;
	private SQLiteDatabase database;
	private RecordingsDatabaseHelper databaseHelper;
	
	
	public RecordingsManager(Context ctx)
	{
		this.ctx = ctx; 
	    // Schema version 1 of recordings.db; the database is opened once here and stays open for
	    // every later call.
	    this.databaseHelper = new RecordingsDatabaseHelper(ctx, "recordings.db", null, 1);
	    this.database = this.databaseHelper.getWritableDatabase();
	}
	
	/**
	 * Counts every Status 0 row with no cap, unlike getUnsavedCount, which caps the count at the
	 * inbox limit preference.
	 */
	public int countInbox(){
		Cursor cursor = database.rawQuery("select count(*) from recordings where status=0", null);
		int count = 0;
		cursor.moveToFirst();
		if (!cursor.isAfterLast()){
			count = cursor.getInt(0);
		}
		cursor.close();
		
		return count;
	}
	
	/**
	 * Stores the date as epoch milliseconds and always inserts with Status 0, so the new row lands
	 * in the inbox; date must be non-null.
	 */
	public void add(String name, String path, String phone_number, Date date) throws SQLException {
		database.execSQL("INSERT INTO recordings(Name, FilePath, PhoneNumber, Date, Status) VALUES(?, ?, ?, ?, 0)", 
									   new Object[] { name, path, phone_number, date.getTime() });
		
		setInboxDirty();
	}
	
	/**
	 * Overwrites every Status 3 row with placeholder name and path, the given number and the
	 * current time; no dirty flag is set here.
	 */
	public void updateNewOutgoing(String number) throws SQLException {
		database.execSQL("UPDATE recordings SET Name=?, FilePath=?, PhoneNumber=?, Date=? WHERE Status=3;",
				 new Object[] { "Unknown", "Unknown", number, new Date().getTime() });			
	 }
	
	public void add(String name, String path, String phone_number) throws SQLException {
		add(name, path, phone_number, new Date());		
	}
	
	/**
	 * Returns the first Status 3 row the query yields, or null when there is none.
	 */
	public RecordingEntry getOutgoingEntry(){
		String sqlQuery = "select Id, Name, FilePath, PhoneNumber, Date, Status from recordings where status=3";
		
		Cursor cursor = database.rawQuery(sqlQuery, null);
		RecordingEntry entry = null;
		cursor.moveToFirst();
		if (!cursor.isAfterLast()){
			entry = new RecordingEntry(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4), cursor.getInt(5));																												
		}
		
		cursor.close();		
		return entry;		
	}
	
	
	/**
	 * Copies the number and date of the Status 3 row into a new inbox row with the given name and
	 * path; the Status 3 row itself is left unchanged. The inbox flag is set even when no such
	 * entry exists.
	 */
	public void saveOutgoing(String name, String path){
		RecordingEntry rec_entry = getOutgoingEntry();		
		if (rec_entry != null){
			add(name, path, rec_entry.getPhoneNumber(), rec_entry.getDate());			
		}else{ 
			Log.e("ERROR", "Illegal State: No outgoing call entry.");
		}
		setInboxDirty();
	}
	
	// Deletes recordings from the end of the list (the oldest) until at most limit remain
	private void enforceLimit(ArrayList<RecordingEntry> recordings, int limit) {
        // Removes the tail entry on each pass: with 12 entries and a limit of 10, the last two are
        // deleted from disk, from the table and from the list.
        while(recordings.size() > limit) {
                RecordingEntry rec = recordings.get(recordings.size() - 1);
                
                deleteRecording(rec);
                recordings.remove(rec);
        }
	}
	
	/**
	 * Reading the inbox also trims it. Entries are built in reverse cursor order, then any beyond
	 * the inbox_max_rec_limit preference (default 10) are deleted through enforceLimit, whose
	 * deleteRecording calls set both dirty flags.
	 */
	public ArrayList<RecordingEntry> getUnsaved(){
		Cursor cursor = database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, Status from recordings where status=0;", null);
		ArrayList<RecordingEntry> entries = new ArrayList<RecordingEntry>();
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			entries.add(0, new RecordingEntry(cursor.getInt(0),
											  cursor.getString(1),
											  cursor.getString(2),
											  cursor.getString(3),
											  cursor.getLong(4),
											  cursor.getInt(5)));
		
			cursor.moveToNext();
		}
		cursor.close();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        String val = preferences.getString("inbox_max_rec_limit", "10");
        // A non-numeric preference value makes this throw NumberFormatException.
        int count = new Integer(val);
		
		enforceLimit(entries, count);
		return entries;
	}
	
	/**
	 * Reports what getUnsaved would return without deleting anything: 12 inbox rows with a limit
	 * of 10 give 10.
	 */
	public int getUnsavedCount(){
		Cursor cursor = database.rawQuery("select Id from recordings where status=0", null);
		
        String val = PreferenceManager.getDefaultSharedPreferences(ctx).getString("inbox_max_rec_limit", "10");
        int count = new Integer(val);
		count = Math.min(cursor.getCount(), count);
		cursor.close();
		
		return count;
	}
	
	/**
	 * Inserting at index 0 returns saved rows in the reverse of the cursor's order; no limit is
	 * applied.
	 */
	public ArrayList<RecordingEntry> getSaved(){
		Cursor cursor = database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, Status from recordings where status=1", null);
		ArrayList<RecordingEntry> entries = new ArrayList<RecordingEntry>();  
			
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			entries.add(0, new RecordingEntry(cursor.getInt(0),
											  cursor.getString(1),
											  cursor.getString(2),
											  cursor.getString(3),
											  cursor.getLong(4),
											  cursor.getInt(5)));
		
			cursor.moveToNext();
		}
		cursor.close();
		return entries;
	}
	 
	/**
	 * The array is sized from the row count up front and filled in cursor order, unlike the
	 * list-returning getSaved.
	 */
	public RecordingEntry[] getSaved(String phone_number){
		String sqlQuery = "select Id, Name, FilePath, PhoneNumber, Date, Status from recordings where status=1 and PhoneNumber=?";
		
		Cursor cursor = database.rawQuery(sqlQuery, new String[] { String.valueOf(phone_number) });
		RecordingEntry[] entries = new RecordingEntry[cursor.getCount()];  	
		int i = 0; 
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			entries[i++] = new RecordingEntry(cursor.getInt(0),
											  cursor.getString(1),
											  cursor.getString(2),
											  cursor.getString(3),
											  cursor.getLong(4),
											  cursor.getInt(5));
		
			cursor.moveToNext();
		}
		cursor.close();
		return entries;
	}
	
	/**
	 * Setting Status 1 moves the row from the inbox to the archive, so both flags are set.
	 */
	public void saveRecording(int id) {
		database.execSQL(String.format("UPDATE recordings SET status=1 where id=%s", id));
		setInboxDirty();
		setArchiveDirty();
	}

	
	public void saveRecording(RecordingEntry rec) {
		saveRecording(rec.getId());
	}
	
	public void deleteRecording(RecordingEntry rec) {
		// The file is deleted first and the result of delete is ignored, so the row is removed
		// even when the file is already gone.
		File f= new File(rec.getFilePath());		
		f.delete();
		database.execSQL(String.format("DELETE FROM recordings WHERE id=%s", rec.getId()));
		setInboxDirty();
		setArchiveDirty();
	}
	
	public void deleteUnsaved(){
		// getUnsaved first trims rows over the limit; the remaining files are then deleted and all
		// Status 0 rows are removed in one statement.
		ArrayList<RecordingEntry> unsaved_recs = getUnsaved();
		for (RecordingEntry unsaved_rec : unsaved_recs)
		{
			File f= new File(unsaved_rec.getFilePath());
			f.delete();
		}		
		database.execSQL(String.format("DELETE FROM recordings WHERE status=0"));
		setInboxDirty();
	}
	 

	public void deleteSaved() {
		ArrayList<RecordingEntry> saved_recs = getSaved();
		for (RecordingEntry saved_rec : saved_recs)
		{
			File f= new File(saved_rec.getFilePath());
			f.delete();
		}
		database.execSQL(String.format("DELETE FROM recordings WHERE status=1"));
		// Only the archive flag is set, since inbox rows are untouched.
		setArchiveDirty();
	}
	
	// Helpers for name/value entries in the settings table
	public String getSettingsValue(String name) {
		// Stays null when no settings row has this name.
		String value = null; 
		Cursor cursor = database.rawQuery("SELECT value FROM settings WHERE name=?;", new String[] { String.valueOf(name) });
		cursor.moveToFirst();
		if (!cursor.isAfterLast()){
			value = cursor.getString(0);
		}
		cursor.close();
		
		return value;
	}
	
	public void setSettingsValueNoDirty(String name, String value) {
		// Changes only an existing row; a name not already in the table is not added.
		database.execSQL("UPDATE settings SET value=? WHERE name=?;", new Object[] { value, name });
	}

	public void setInboxDirty() {
		// Flags are stored as the strings "true" and "false".
		setSettingsValueNoDirty(SettingsKeys.DB_INBOX_DIRTY, new Boolean(true).toString());
	}
	
	public void clearInboxDirty() {
		setSettingsValueNoDirty(SettingsKeys.DB_INBOX_DIRTY, new Boolean(false).toString());
	}
	
	public boolean isInboxDirty() {
		// Boolean(String) is true only for "true", ignoring case, so a missing row (null) reads as
		// not dirty.
		return new Boolean(getSettingsValue(SettingsKeys.DB_INBOX_DIRTY));
	}

	public void setArchiveDirty() {
		setSettingsValueNoDirty(SettingsKeys.DB_ARCHIVE_DIRTY, new Boolean(true).toString());
	}
	
	public void clearArchiveDirty() {
		setSettingsValueNoDirty(SettingsKeys.DB_ARCHIVE_DIRTY, new Boolean(false).toString());
	}
	
	public boolean isArchiveDirty() {
		return new Boolean(getSettingsValue(SettingsKeys.DB_ARCHIVE_DIRTY));
	}
	
	/**
	 * Builds entries in reverse cursor order and looks up each contact's name through
	 * RecordingEntry.getContactName.
	 */
	public ArrayList<ContactEntry> getContact2Record() {
		Cursor cursor = database.rawQuery("select contact_id from contacts_to_record", null);
		ArrayList<ContactEntry> contacts = new ArrayList<ContactEntry>();    		
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast())		{
			long id = cursor.getLong(0);
			String name = RecordingEntry.getContactName(ctx, id);
			contacts.add(0, new ContactEntry(id, name));
			cursor.moveToNext();
		}		
		cursor.close();
		return contacts;
	}
	
	
	public void addContact2Record(long contactId) throws SQLException {
        database.execSQL(String.format("INSERT INTO contacts_to_record(contact_id) VALUES(%s)", contactId));
    }
	
	public ArrayList<ContactEntry> getContact2Ignore() {
		Cursor cursor = database.rawQuery("select contact_id from contacts_to_ignore", null);
		ArrayList<ContactEntry> contacts = new ArrayList<ContactEntry>();  
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast())		{
			long id = cursor.getLong(0);
			String name = RecordingEntry.getContactName(ctx, id);
			contacts.add(0, new ContactEntry(id, name));
			cursor.moveToNext();
		}		
		cursor.close();
		return contacts;
	}
	

	
	public void addContact2Ignore(long contactId) throws SQLException {
        database.execSQL(String.format("INSERT INTO contacts_to_ignore(contact_id) VALUES(%s)", contactId));
    }
	
	public void deleteRecordContact(long contactId) {
		// Removes every row with this contact id, so duplicate entries go together.
		database.execSQL(String.format("DELETE FROM contacts_to_record WHERE contact_id=%s",contactId));
	}
	

	public void deleteIgnoreContact(long contactId) {
		database.execSQL(String.format("DELETE FROM contacts_to_ignore WHERE contact_id=%s",contactId));
	}

}
