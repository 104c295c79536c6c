/*
 * Parses file names whose text before the last '-' holds a contact name or number after some
 * leading words. parseWordPrefix looks up the current text as an exact contact name, drops its
 * first word, and repeats. A match's id goes to parseNumber through the StringBuilder, and
 * parseNumber returns that contact's first phone number, sanitized. If a remaining suffix reads as
 * a number, it is returned directly.
 */
package app.veldelin;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class WordNameParser extends BaseNumberParser {

    public WordNameParser(Context context) {
        super(context);
    }

    /**
     * Exact DISPLAY_NAME match returning the first _ID or null. No permission check is made here.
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

    /**
     * The lookup uses the text before trimming, but the check and return use the text after
     * trimming. Example: "A B C" looks up "A B C", then "B C"; the last word "C" is only tested as
     * a number, never looked up.
     */
    private String parseWordPrefix(String rawName, StringBuilder stringBuilder) {
        String trimmedName = rawName.substring(0,  rawName.lastIndexOf("-"));

        do {
            String foundContactId = lookupContactId(trimmedName);
            // With no space, indexOf returns -1, so substring(0) keeps the text whole.
            trimmedName = trimmedName.substring(trimmedName.indexOf(' ') + 1);
            if (foundContactId != null) {
                stringBuilder.append(foundContactId);
                return trimmedName;
            } else if (isNumber(trimmedName)) {
                return trimmedName;
            }
        } while (trimmedName.indexOf(' ') > 0);
        return trimmedName;
    }

    @Override
    public String parseNumber(String fileName) {
        StringBuilder contactIdStringBuilder = new StringBuilder();

        String trimmedName = parseWordPrefix(fileName, contactIdStringBuilder);
        if (isNumber(trimmedName)) {
            return trimmedName;
        }

        // Set before querying, so callers can see that a lookup was attempted; with no match, the
        // id used is "".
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
