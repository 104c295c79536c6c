/*
 * Parses file names that contain at least two underscores. It drops the last two
 * underscore-separated parts and removes characters from U+2008 to U+2039. It then strips leading
 * words one at a time until the rest matches a contact name exactly or reads as a number. Contact
 * queries first check PermissionUtils.hasContactsPermission and catch SecurityException, so a
 * missing permission yields null rather than an exception. The matched contact id reaches
 * parseNumber through the StringBuilder, and parseNumber returns that contact's first phone
 * number, sanitized.
 */
package app.veldelin;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import app.calls.support.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

public class UnderscoreNameParser extends BaseNumberParser {

    private final String tag = "NumberParser";

    public UnderscoreNameParser(Context context) {
        super(context);
    }

    /**
     * Returns null both when the permission check fails and when the query throws
     * SecurityException, so callers cannot tell these cases apart from "no such contact".
     */
    private String lookupContactIdChecked(String name) {
        if (PermissionUtils.hasContactsPermission(context)) {
            try {
                String contactId = null;
                Cursor nameCursor = context.getContentResolver()
                        .query(ContactsContract.Contacts.CONTENT_URI,
                                new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID },
                                ContactsContract.Contacts.DISPLAY_NAME + " = ? ", new String[] { name }, null);
                if (nameCursor.moveToNext())
                    contactId = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.Contacts._ID));
                nameCursor.close();
                return contactId;
            } catch (SecurityException exception) {
                Log.e(tag, "No contacts permission", exception);
            }
        }
        return null;
    }

    private String parseUnderscoreName(String rawName, StringBuilder stringBuilder) {
        // These two cuts need two '_' in the name; with fewer, lastIndexOf returns -1 and
        // substring throws.
        String trimmedName = rawName.substring(0,  rawName.lastIndexOf("_"));
        trimmedName = trimmedName.substring(0,  trimmedName.lastIndexOf("_"));
        String finalName = "";
        // Drop characters from the general punctuation block
        for (int index = 0; index < trimmedName.length(); index++) {
            // Drops U+2008 to U+2039, which includes spaces such as U+2009, the marks U+200E and
            // U+200F, dashes and quotes.
            if (! (trimmedName.charAt(index) >= 0x2008 && trimmedName.charAt(index) < 0x203a))
                finalName = String.format("%s%c", finalName, trimmedName.charAt(index));
        }
        trimmedName = finalName;

        // The first word is removed before each lookup, so the full name is never looked up.
        // Example: "Call Ann Lee" tries "Ann Lee" and then "Lee". A leading space makes indexOf
        // return 0 and skips the loop.
        while (trimmedName.indexOf(' ') > 0) {
            trimmedName = trimmedName.substring(trimmedName.indexOf(' ') + 1);
            String contactId = lookupContactIdChecked(trimmedName);
            if (contactId != null) {
                stringBuilder.append(contactId);
                return trimmedName;
            } else if (isNumber(trimmedName)) {
                return trimmedName;
            }
        }

        // When nothing matched, this is the last word; the builder stays empty, so parseNumber
        // queries with an id of "".
        return trimmedName;
    }

    @Override
    public String parseNumber(String fileName) {
        StringBuilder contactIdStringBuilder = new StringBuilder();
        String trimmedName = parseUnderscoreName(fileName, contactIdStringBuilder);
        if (isNumber(trimmedName)) {
            return trimmedName;
        }
        // Set before the permission check, so the flag is true even when null is returned for lack
        // of permission.
        setLookupStarted(true);
        if ( ! PermissionUtils.hasContactsPermission(context)) return null;
        // Otherwise perform contact lookup
        List<String> contactNumbers = new ArrayList<>();
        try {
            String contactId = contactIdStringBuilder.toString();
            Cursor numberCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{ contactId }, null);
            if (numberCursor.moveToNext()) {
                // Only returning the first number
                String contactNumber = numberCursor.getString(numberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                contactNumbers.add(contactNumber);
            }
            numberCursor.close();
        } catch (SecurityException exception) {
            // The failure is only logged; contactNumbers stays empty and null is returned.
            Log.e(tag, "No contact permission");
        }
        if (contactNumbers.size() > 0) {
            String result = contactNumbers.get(0);
            return sanitizeNumber(result);
        }

        return null;
    }
}
