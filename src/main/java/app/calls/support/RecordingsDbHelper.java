/*
 * SQLiteOpenHelper that creates every table with "if not exists", so one set of steps serves both
 * a fresh database and an upgrade. recordings and clips share one column list. The contact tables
 * come from CONTACT_TABLES, which getContactTables exposes.
 */
package app.calls.support;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema of recordings.db as CallDatabase and AlertsTable use it: the recordings and clips tables
 * (clips add parentId), bookmarks, the per-recording features, the alert numbers and the
 * contact-list tables keyed by contact lookup key.
 */
public class RecordingsDbHelper extends SQLiteOpenHelper {

    /**
     * These defaults fill any column an insert leaves out: -1 for RecordingDuration and
     * RecordingMode, 2 for RecordingFileLocation, and 0 or '' for the rest.
     */
    private static final String RECORDING_COLUMNS = "Id integer PRIMARY KEY AUTOINCREMENT, "
            + "Name text, "
            + "FilePath text, "
            + "PhoneNumber text default '', "
            + "Date integer, "
            + "Status integer default 0, "
            + "CallType integer default 0, "
            + "RecordingDuration integer default -1, "
            + "CommentSubject text default '', "
            + "Comment text default '', "
            + "CloudLocation integer default 0, "
            + "CloudPath text default '', "
            + "CloudMetaPath text default '', "
            + "ContactName text default '', "
            + "Editable integer default 0, "
            + "RecordingMode integer default -1, "
            + "RecordingFileLocation integer default 2, "
            + "TrashTime integer default 0, "
            // the duration as text ("h:mm:ss") of older versions; RecordingUpdateWorker turns it
            // into RecordingDuration
            + "duration text default ''";

    /**
     * Each name becomes a one-column table of contact keys; getContactTables returns them in this
     * order.
     */
    private static final String[] CONTACT_TABLES = {
            "contacts_to_record", "contacts_to_ignore", "contacts_to_autosave", "contacts_list_contact_set"
    };

    public RecordingsDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * Tables missing in the older file are added; existing ones are kept as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // "create table if not exists" never alters an existing table, so a column added to
        // RECORDING_COLUMNS only reaches tables created after that.
        createTables(db);
    }

    public static String[] getContactTables() {
        return CONTACT_TABLES;
    }

    private void createTables(SQLiteDatabase db) {
        db.execSQL("create table if not exists recordings(" + RECORDING_COLUMNS + ");");
        // clips repeats every recordings column and adds parentId, which defaults to -1.
        db.execSQL("create table if not exists clips(" + RECORDING_COLUMNS + ", parentId integer default -1);");
        db.execSQL("create table if not exists bookmarks(bookmark_id integer PRIMARY KEY AUTOINCREMENT, "
                + "recording_id integer, recording_type integer default 0, bookmark_time integer, "
                + "bookmark_comment text default '');");
        db.execSQL("create table if not exists recordings_features_table(id integer, recording_type integer, "
                + "unlimited_bookmarks integer default 0);");
        // alerts has no key, so the same number can be stored more than once. AlertsTable.lookup
        // then takes the first such row, and getContactMap keeps the last.
        db.execSQL("create table if not exists alerts(PhoneNumber text, Kind integer, Name text default '');");
        for (String table : CONTACT_TABLES) {
            db.execSQL("create table if not exists " + table + "(contact_key text);");
        }
    }
}
