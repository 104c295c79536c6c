/*
 * Holds one recorded call, with its id, name, file path, phone number, timestamp and status, and
 * looks up contacts in the Contacts.People provider. Instance lookups match this entry's number
 * against the provider's number column after formatting it with PhoneNumberUtils. loadContactInfo
 * stores the matched id and name in fields that getContactId() and getContactName() read later, so
 * it must be called before those are used. Static helpers resolve a name, the phone numbers or a
 * photo from a number or a contact id. openPhoto scales the photo to a 48x48 icon.
 */
package com.solsalia.callrecorder;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.Contacts;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

public class RecordingEntry {

    private int id;
    private String name;
    private String filePath;
    private Date date;
    private int status;
    private String number;
    public String contactImageDir;
    /**
     * Written only by loadContactInfo, so it stays 0 until that runs, and also when no contact
     * matches.
     */
    private long contactId;
    /**
     * Also written only by loadContactInfo; getContactName() falls back to the number while this
     * is null or empty.
     */
    private String contactName;

    /**
     * The date argument is epoch milliseconds, wrapped in a Date.
     */
    public RecordingEntry(int id, String name, String path, String phoneNumber, long date, int status) {
        this.id = id;
        this.name = name;
        this.filePath = path;
        this.date = new Date(date);
        this.status = status;
        this.number = phoneNumber;
    }

    public RecordingEntry(int id, String name, String path, String phoneNumber, long date) {
        this.id = id;
        this.name = name;
        this.filePath = path;
        this.date = new Date(date);
        this.status = 0;
        this.number = phoneNumber;
    }

    /**
     * Stamps the entry with the time of construction and status 0.
     */
    public RecordingEntry(int id, String name, String path, String phoneNumber) {
        this.id = id;
        this.name = name;
        this.filePath = path;
        this.date = new Date();
        this.status = 0;
        this.number = phoneNumber;
    }

    /**
     * Like the previous constructor, but keeps the given status.
     */
    public RecordingEntry(int id, String name, String path, String phoneNumber, int status) {
        this.id = id;
        this.name = name;
        this.filePath = path;
        this.date = new Date();
        this.status = status;
        this.number = phoneNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Dates within a week of now come out relative at minute resolution. Older ones switch to an
     * absolute date, because WEEK_IN_MILLIS is passed as the transition resolution.
     */
    public String getRelativeTimeString(Context ctx) {
        String relTime = (String) DateUtils.getRelativeDateTimeString(ctx, date.getTime(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS, 0);
        return relTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setPhoneNumber(String phoneNumber) {
        number = phoneNumber;
    }

    public String getPhoneNumber() {
        return number;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Delegates to the static lookup, so it queries the provider on every call and ignores the
     * cached contactName.
     */
    public String getContactName(Context c) {
        return getContactName(c, number);
    }

    /**
     * Keeps the _id and name of the first row whose number equals the formatted number. On a null
     * number or no match the cached fields keep their current values.
     */
    public void loadContactInfo(Context c) {
        if (number != null) {
            String[] projection = new String[]{"_id", "name"};
            ContentResolver cr = c.getContentResolver();
            Cursor managedCursor = cr.query(Contacts.People.CONTENT_URI, projection, "number=?",
                    new String[]{PhoneNumberUtils.formatNumber(number)}, null);
            if (managedCursor.moveToFirst()) {
                contactId = managedCursor.getLong(0);
                contactName = managedCursor.getString(1);
            }
            managedCursor.close();
        }
    }

    /**
     * Returns "" for a null number, the first matching contact's name, or the number itself when
     * nobody matches. RecordingSettings.isInContacts relies on that number fallback to tell
     * strangers from contacts.
     */
    public static String getContactName(Context c, String number) {
        if (number == null) {
            return "";
        }
        String[] projection = new String[]{"name"};
        ContentResolver cr = c.getContentResolver();
        Cursor managedCursor = cr.query(Contacts.People.CONTENT_URI, projection, "number=?",
                new String[]{PhoneNumberUtils.formatNumber(number)}, null);
        if (managedCursor.moveToFirst()) {
            return managedCursor.getString(0);
        } else {
            return number;
        }
    }

    /**
     * Prefers the cached contact name and otherwise shows the raw number, e.g. an unknown caller
     * appears as their number.
     */
    public String getContactName() {
        return (contactName != null && !contactName.equals("")) ? contactName : number;
    }

    public long getContactId() {
        return contactId;
    }

    /**
     * Addresses the contact directly by appending the id to the People URI and returns null when
     * that row does not exist.
     */
    public static String getContactName(Context c, long id) {
        Uri contactUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, id);
        String name = null;
        String[] projection = new String[]{"name"};
        ContentResolver cr = c.getContentResolver();
        Cursor managedCursor = cr.query(contactUri, projection, null, null, null);
        if (managedCursor.moveToFirst()) {
            name = managedCursor.getString(0);
        }
        return name;
    }

    /**
     * Collects the number column (index 2) of every row in the contact's "phones" subdirectory,
     * and returns an empty list when there are none.
     */
    public static ArrayList<String> getContactNumbers(Context c, long id) {
        ArrayList<String> phones = new ArrayList<String>();
        Uri contactUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, id);
        Uri phonesUri = Uri.withAppendedPath(contactUri, "phones");
        String[] projection = new String[]{"_id", "type", "number", "label"};
        ContentResolver cr = c.getContentResolver();
        Cursor managedCursor = cr.query(phonesUri, projection, null, null, null);
        // On an empty cursor moveToFirst leaves it after the last row, so the loop below runs zero
        // times.
        managedCursor.moveToFirst();
        while (!managedCursor.isAfterLast()) {
            phones.add(managedCursor.getString(2));
            managedCursor.moveToNext();
        }
        managedCursor.close();
        return phones;
    }

    /**
     * Runs the same number match as loadContactInfo but returns the id without caching it, and
     * gives -1 for a null number or no match.
     */
    public long getContactId(Context c) {
        if (number == null) {
            return -1;
        }
        String[] projection = new String[]{"_id"};
        ContentResolver cr = c.getContentResolver();
        Cursor managedCursor = cr.query(Contacts.People.CONTENT_URI, projection, "number=?",
                new String[]{PhoneNumberUtils.formatNumber(number)}, null);
        long result = -1;
        if (managedCursor.moveToFirst()) {
            result = managedCursor.getLong(0);
        }
        return result;
    }

    /**
     * Any exception, including the one raised when a contact has no photo and the decoded bitmap
     * is null, is caught and turned into a null result. The adapter treats that null as no photo.
     */
    public static Bitmap openPhoto(long contactId, Context ctx) {
        Uri contactUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactId);
        Bitmap bitmap = null;
        try {
            InputStream input = Contacts.People.openContactPhotoInputStream(ctx.getContentResolver(), contactUri);
            Bitmap bitmap_org = BitmapFactory.decodeStream(input);
            // The target is a fixed 48x48 whatever the source aspect ratio, so non-square photos
            // get stretched.
            int newWidth = 48;
            int newHeight = 48;

            // Compute the scaling factors.
            float scaleWidth = ((float) newWidth) / bitmap_org.getWidth();
            float scaleHeight = ((float) newHeight) / bitmap_org.getHeight();

            // Create a matrix for the scaling and add the scaling data.
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);

            // Create a new bitmap scaled to the icon size.
            bitmap = Bitmap.createBitmap(bitmap_org, 0, 0, bitmap_org.getWidth(), bitmap_org.getHeight(), matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }
}
