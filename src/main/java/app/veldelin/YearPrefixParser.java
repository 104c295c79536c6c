/*
 * Handles file names where a name or number is followed by one separator character and then
 * "<year>-", using the current calendar year or the one before it. parseYearPrefix finds the last
 * such year marker and cuts the name before the separator. It looks that text up as an exact
 * contact display name and passes any id through the StringBuilder. parseNumber returns null when
 * no year marker was found, returns the text itself when it reads as a number, and otherwise
 * returns the matched contact's first phone number, sanitized.
 */
package app.veldelin;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.time.Year;
import java.util.ArrayList;
import java.util.List;

public class YearPrefixParser extends BaseNumberParser {

    public YearPrefixParser(Context context) {
        super(context);
    }

    /**
     * Exact DISPLAY_NAME match returning the first _ID or null.
     */
    private String lookupContactId(String name) {
        String contactId = null;
        Cursor nameCursor =
                context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                        new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID},
                        ContactsContract.Contacts.DISPLAY_NAME + " = ? ", new String[]{name}, null);
        if (nameCursor.moveToNext())
            contactId = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.Contacts._ID));
        nameCursor.close();
        return contactId;
    }

    private String parseYearPrefix(String rawName, StringBuilder stringBuilder) {
        // Taken from the device clock at each call, so the accepted years change when the calendar
        // year changes.
        int thisYear = Year.now().getValue();
        int dashIndex = rawName.lastIndexOf(String.format("%d%s", thisYear, "-"));
        // Recordings from last year carry the previous year in their name
        if (dashIndex <= 0) {
            dashIndex = rawName.lastIndexOf(String.format("%d%s", thisYear - 1, "-"));
        }
        // If neither year is found after index 0, there is no name to parse.
        if (dashIndex <= 0) {
            return null;
        }
        // Also drops the separator before the year. With year Y, "Ann Lee_Y-01.m4a" gives "Ann
        // Lee". A marker at index 1 gives "".
        String trimmedName = rawName.substring(0,  dashIndex - 1);
        String contactId = lookupContactId(trimmedName);
        if (contactId != null) {
            stringBuilder.append(contactId);
        } else if (isNumber(trimmedName)) {
            return trimmedName;
        }

        // The same text is returned whether or not a contact matched; only the builder records the
        // match.
        return trimmedName;
    }

    @Override
    public String parseNumber(String fileName) {
        StringBuilder contactIdStringBuilder = new StringBuilder();
        String trimmedName = parseYearPrefix(fileName, contactIdStringBuilder);
        if (trimmedName == null) {
            return null;
        }
        if (isNumber(trimmedName)) {
            return trimmedName;
        }

        // Set only after a year marker was found and the text is not numeric; an unmatched name
        // queries with an id of "".
        setLookupStarted(true);
        // Otherwise perform contact lookup
        List<String> contactNumbers = new ArrayList<>();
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
        if (contactNumbers.size() > 0) {
            String result = contactNumbers.get(0);
            return sanitizeNumber(result);
        }

        return null;
    }
}
