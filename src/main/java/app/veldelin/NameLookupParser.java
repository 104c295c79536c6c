/*
 * Resolves a number from a file name whose text before the last '-' is either a number or a
 * contact name. parseDashSuffix trims the name and looks for a phone row whose display name,
 * stripped of ASCII punctuation and spaces, equals that text. It hands any contact id back through
 * the StringBuilder. parseNumber then returns the trimmed text directly if it reads as a number;
 * otherwise it queries that contact's phone rows and returns the first number found.
 */
package app.veldelin;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class NameLookupParser extends BaseNumberParser {

    public NameLookupParser(Context context) {
        super(context);
    }

    /**
     * Rejects ASCII control characters, space and ASCII punctuation. Accepts digits, ASCII letters
     * and every character above 0x7F, so accented and non-Latin names survive. Example: "Ann-Marie
     * O'Neil" filters to "AnnMarieONeil".
     */
    private boolean isNameChar(char name) {
        if (name <= 0x2F)
            return false;
        if (name >= 0x3A && name <= 0x40)
            return false;
        if (name >= 0x5B && name <= 0x60)
            return false;
        if (name >= 0x7B && name <= 0x7F)
            return false;
        return true;
    }

    private String filterNameChars(String filterString) {
        String result = "";
        for (int index = 0, len = filterString.length(); index < len; index++)
            if (isNameChar(filterString.charAt(index)))
                result = String.format("%s%c", result, filterString.charAt(index));
        return result;
    }

    /**
     * The LIKE query only narrows the candidates. A row counts only when its filtered display name
     * equals base exactly, and this equality check is case-sensitive. Returns the CONTACT_ID of
     * the first such row, or null.
     */
    private String findContactIdByPattern(String base) {
        String result = null;
        Cursor numberCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.CONTACT_ID},
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ? ",
                new String[]{buildLikePattern(base)},
                null);
        while (numberCursor.moveToNext()) {
            String fileName = filterNameChars(
                    numberCursor.getString(numberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
            if (base.equals(fileName)) {
                result = numberCursor.getString(numberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                break;
            }
        }
        numberCursor.close();
        return result;
    }

    /**
     * Puts '%' before each character and at the end, so "Ann" becomes "%A%n%n%". This lets display
     * names that still contain the spaces or punctuation removed from base match the query.
     */
    private String buildLikePattern(String base) {
        String result = "";
        for (int index = 0, len = base.length(); index < len; index++)
            result = String.format("%s%%%c", result, base.charAt(index));
        result = String.format("%s%%", result);
        return result;
    }

    /**
     * The name must contain '-'; with none, lastIndexOf returns -1 and substring throws. The
     * contact search runs before any number check, so even numeric text is queried. Both branches
     * return the same trimmed text.
     */
    private String parseDashSuffix(String rawName, StringBuilder stringBuilder) {
        String trimmedName = rawName.substring(0,  rawName.lastIndexOf("-"));
        String foundId = findContactIdByPattern(trimmedName);
        if (foundId != null) {
            stringBuilder.append(foundId);
        } else if (isNumber(trimmedName)) {
            return trimmedName;
        }
        return trimmedName;
    }

    @Override
    public String parseNumber(String fileName) {
        StringBuilder contactIdStringBuilder = new StringBuilder();
        // If no contact matched, the builder stays empty and the id used in the query below is "".
        String trimmedName = parseDashSuffix(fileName, contactIdStringBuilder);
        if (isNumber(trimmedName)) {
            return trimmedName;
        }
        // Set before querying, so callers can see that a lookup was attempted even when it returns
        // null.
        setLookupStarted(true);
        // Otherwise perform contact lookup
        List<String> contactNumbers = new ArrayList<>();
        String contactId = contactIdStringBuilder.toString();
        Cursor numberCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{contactId}, null);
        if (numberCursor.moveToNext()) {
            // Only returning the first number
            String contactNumber = numberCursor.getString(numberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // Strips everything but digits and '+', so a leading '*' in the stored number is lost
            // here, unlike the other parsers.
            contactNumber = contactNumber.replaceAll("[^0-9+]+", "");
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
