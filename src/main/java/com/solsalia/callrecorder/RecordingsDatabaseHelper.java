/*
 * Builds the SQLite schema the first time the database is created. That schema is a recordings
 * table seeded with one placeholder row, a settings table holding two dirty flags set to "false",
 * and two single-column tables of contact ids to record and to ignore. onUpgrade is empty, so
 * raising the version leaves existing tables and rows as they are.
 */
package com.solsalia.callrecorder;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class RecordingsDatabaseHelper extends SQLiteOpenHelper{

    public RecordingsDatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
    
    private void insertSetting(SQLiteDatabase db, String name, String value) {
    	// Places both values inside single quotes in the statement text; onCreate passes only
    	// fixed names and Boolean strings.
    	String query = String.format("INSERT INTO settings(name , value) VALUES('%s', '%s');", name, value);
    	db.execSQL(query);
    }

	public void addOutgoingEntry(SQLiteDatabase db) throws SQLException {
        // Inserts name and path "Unknown", number "0", status 3 and the current time in epoch
        // milliseconds, unquoted because Date is an integer column.
        String query = String.format("INSERT INTO recordings(Name, FilePath, PhoneNumber, Date, Status) VALUES('%s', '%s', '%s', %s, 3)",
                "Unknown", "Unknown", "0", new Date().getTime());
            db.execSQL(query);
    }
    
	@Override
	public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table recordings(Id integer PRIMARY KEY, "
                + "PhoneNumber char(20), " + "Name char(20), "
                + "FilePath varchar, "
                + "Date integer, "
                + "Status integer default 0);");
        // Seeds the placeholder row right after the recordings table exists, inside the same
        // creation pass.
        addOutgoingEntry(db);
        
        db.execSQL("create table settings(name char(20) PRIMARY KEY, value char(60));");
        // Boolean.toString gives the text "false", so readers of the settings table must compare
        // strings.
        insertSetting(db, "db-inbox-dirty", new Boolean(false).toString());
        insertSetting(db, "db-archive-dirty", new Boolean(false).toString());
        
        db.execSQL("create table contacts_to_record(contact_id long);");
        db.execSQL("create table contacts_to_ignore(contact_id long);");
    }
    
    @Override
    public void onUpgrade (SQLiteDatabase db,
    int oldVersion,
    int newVersion){
    }
}
