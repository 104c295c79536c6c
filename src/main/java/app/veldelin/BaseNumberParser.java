/*
 * Abstract base for parsers that turn a recording's file name into a dialable number, either by
 * reading digits straight from the name or by looking up a contact in the Android contacts
 * provider. The contact-based subclasses call setLookupStarted(true) just before they query for a
 * phone number, and callers can read that through getLookupStarted. The static helpers find a
 * contact id by exact display name, fetch a contact's first phone number, and clean or classify
 * number strings. resolveFallback combines the flag stored by setFallbackEnabled with
 * PermissionUtils.isSecondaryFeatureEnabled().
 */
package app.veldelin;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import app.calls.support.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseNumberParser {

    protected Context context;
    /**
     * Starts false and is read only by resolveFallback.
     */
    private boolean fallbackEnabled = false;
    /**
     * Starts false and is exposed through getLookupStarted.
     */
    private boolean lookupStarted = false;

    protected BaseNumberParser(Context context) {
        this.context = context;
    }

    protected void setLookupStarted(boolean lookupStarted) {
        this.lookupStarted = lookupStarted;
    }

    /**
     * Matches DISPLAY_NAME exactly and returns the _ID of the first matching row, or null when no
     * contact has that name.
     */
    public static String findContactIdByName(Context context, String name) {
        String contactId = null;
        Cursor nameCursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID}, ContactsContract.Contacts.DISPLAY_NAME + " = ? ", new String[]{name}, null);
        if (nameCursor.moveToNext())
            contactId = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.Contacts._ID));
        nameCursor.close();
        return contactId;
    }

    /**
     * Reads only the first phone row for the contact, so the list holds at most one entry. Returns
     * that number passed through sanitizeNumber, or null when the contact has no phone rows.
     */
    public static String getNumberByContactId(Context context, String contactId) {
        List<String> result = new ArrayList<>();

        Cursor numberCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);

        if (numberCursor.moveToNext()) {
            String contactNumberString = numberCursor.getString(numberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            result.add(contactNumberString);
        }

        numberCursor.close();
        if (result.size() > 0)
            return sanitizeNumber(result.get(0));
        else {
            return null;
        }
    }

    public boolean getLookupStarted() {
        return lookupStarted;
    }

    public abstract String parseNumber(String fileName);

    /**
     * Character.isDigit also accepts non-ASCII Unicode digits, not only 0-9.
     */
    private static boolean isDialChar(char c) {
        return Character.isDigit(c) || c == '+';
    }

    /**
     * Keeps '*' only at position 0 and drops every other character that is not a digit or '+'.
     * Example: "*31# +1 (555) 010" becomes "*31+1555010". Empty input returns "".
     */
    public static String sanitizeNumber(String number) {
        String result = "";
        for (int index = 0; index < number.length(); index++)
            if (index == 0 && number.charAt(index) == '*')
                result = String.format("%s%c", result, number.charAt(index));
            else if (isDialChar(number.charAt(index)))
                result = String.format("%s%c", result, number.charAt(index));
        return result;
    }

    /**
     * Accepts dashes as well, so "+1-555-0100" counts as a number even though sanitizeNumber would
     * drop the dashes. An empty string returns true because the loop never runs.
     */
    public static Boolean isNumber(String number) {
        for (int index = 0; index < number.length(); index++)
            if (isDialChar(number.charAt(index)) ||
                    number.charAt(index) == '+' ||
                    number.charAt(index) == '-' ||
                    (index == 0 && number.charAt(index) == '*'))
                continue;
            else return false;
        return true;
    }

    /**
     * When the secondary feature is on, the result is true only for a failed attempt with fallback
     * enabled. When it is off, the stored flag is returned whatever success is.
     */
    public boolean resolveFallback(boolean success) {
        if (PermissionUtils.isSecondaryFeatureEnabled() && ! success && fallbackEnabled)
            return true;
        else if (PermissionUtils.isSecondaryFeatureEnabled())
            return false;
        return fallbackEnabled;
    }

    public void setFallbackEnabled(boolean fallbackEnabled) {
        this.fallbackEnabled = fallbackEnabled;
    }
}
