/*
 * Reads the alert numbers of one table with raw SQL, through the database a CallDatabase holds.
 * Each method runs one query, copies the rows into a new list, map or CallerInfo, and closes its
 * cursor in a finally block. That releases the cursor even when reading a row throws. The table
 * name is joined into the SQL text, while numbers and kinds go in as bound arguments.
 */
package app.alerts;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import alerts.CallerInfo;

import com.solsalia.callrecordercore.CallDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The alert numbers (kind 0 reminder, 1 spam) in the table of that name, read through the open
 * database of a CallDatabase.
 */
public class AlertsTable {
    private final CallDatabase callDatabase;
    private final String tableName;

    public AlertsTable(CallDatabase callDatabase, String tableName) {
        this.callDatabase = callDatabase;
        this.tableName = tableName;
    }

    private SQLiteDatabase db() {
        // Fetched on every call rather than cached, so each query uses whatever database the
        // CallDatabase holds at that moment.
        return callDatabase.getDatabase();
    }

    /**
     * The phone numbers of this kind.
     */
    public List getByKind(int kind) {
        ArrayList numbers = new ArrayList();
        Cursor cursor = db().rawQuery("select PhoneNumber from " + tableName + " where Kind=?",
                new String[]{String.valueOf(kind)});
        try {
            while (cursor.moveToNext()) {
                numbers.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return numbers;
    }

    /**
     * Phone number to the name stored for it, for every alert number.
     */
    public Map getContactMap() {
        HashMap names = new HashMap();
        Cursor cursor = db().rawQuery("select PhoneNumber, Name from " + tableName, null);
        try {
            while (cursor.moveToNext()) {
                // A number stored in more than one row keeps the name from the row read last.
                names.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return names;
    }

    /**
     * The entry for this number, of the given kind or of any kind when kind is null; null when the
     * number is not on the lists.
     */
    public CallerInfo lookup(Integer kind, String phoneNumber) {
        String query = "select PhoneNumber, Kind, Name from " + tableName + " where PhoneNumber=?";
        String[] args = new String[]{phoneNumber};
        if (kind != null) {
            query += " and Kind=?";
            // Both values are listed again because bound arguments must match the placeholders in
            // order.
            args = new String[]{phoneNumber, String.valueOf(kind)};
        }
        Cursor cursor = db().rawQuery(query, args);
        try {
            // When a number has several matching rows, only the first is returned.
            if (cursor.moveToFirst()) {
                return new CallerInfo(cursor.getString(0), cursor.getInt(1), cursor.getString(2));
            }
        } finally {
            cursor.close();
        }
        return null;
    }
}
