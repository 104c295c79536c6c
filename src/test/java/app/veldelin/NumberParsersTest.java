/*
 * Checks five parsers that each pull a caller's number out of a recording's file name, either as
 * it is written there or by looking a contact name up. Lookups go to the ContentProvider that
 * setUp registers under the contacts authority. That provider answers every query with at most one
 * fixed contact, so a name resolves only if it matches that contact. Each test builds its parser
 * from the application context and feeds it names in one recorder's pattern, including names that
 * must give null.
 */
package app.veldelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.solsalia.callrecorder.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Year;

/** The parsers that read a phone number out of the name of a built-in recorder's file. */
@RunWith(RobolectricTestRunner.class)
public class NumberParsersTest {

    /** The phone's contacts: one contact, Ann Lee (id 7), with one number. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The columns cover both a contact row (_id, display_name) and a phone data row
            // (contact_id, data1), so one cursor serves whichever of the two queries a parser
            // makes.
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name", "contact_id", "data1"});
            // A LIKE selection matches when the first argument, with each SQL % wildcard turned
            // into the regex .*, matches the contact's name, so a % between or around letters of
            // the name still finds the contact. The provider reads args[0] unchecked, so every
            // query it serves must pass at least one selection argument.
            boolean like = selection.contains("LIKE") && "Ann Lee".matches(args[0].replace("%", ".*"));
            // Apart from LIKE, only an exact name or the contact id 7 returns the row; anything
            // else gives an empty cursor, which is how an unknown name ends as null.
            if (like || args[0].equals("Ann Lee") || args[0].equals("7")) {
                c.addRow(new Object[]{7, "Ann Lee", 7, "+31 6 1234 5678"});
            }
            return c;
        }

        /**
         * Returning true marks the provider as loaded; the write methods below do nothing because
         * the parsers only read.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Context context;

    @Before
    public void setUp() {
        context = AppRun.app();
        // The provider is registered for this test's application only, so every parser built from
        // context reaches it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void parenthesisParserTakesTheNumberInBrackets() {
        ParenthesisParser parser = new ParenthesisParser(context);
        // Spaces inside the brackets are dropped, dashes are dropped without adding a country
        // code, and a name with no brackets gives null.
        assertEquals("+31612345678", parser.parseNumber("Ann Lee (+31 6 1234 5678)_20250115142210"));
        assertEquals("0612345678", parser.parseNumber("Ann (06-12345678)_20250115142210"));
        assertNull(parser.parseNumber("Ann Lee_20250115142210"));
    }

    @Test
    public void yearPrefixParserReadsTheNameBeforeThisOrLastYear() {
        // The year is taken at run time because the parser only accepts this year or last year; in
        // a run during year Y, the second name carries Y-1.
        int year = Year.now().getValue();
        YearPrefixParser parser = new YearPrefixParser(context);
        assertEquals("+31612345678", parser.parseNumber("+31612345678 " + year + "-01-15 14-22-10"));
        assertEquals("+31612345678", parser.parseNumber("Ann Lee " + (year - 1) + "-12-31 23-59-59"));
        assertNull(parser.parseNumber("Bob Ray " + year + "-01-15 14-22-10"));
    }

    @Test
    public void underscoreNameParserLooksUpNamesOnlyWithTheContactsPermission() {
        UnderscoreNameParser parser = new UnderscoreNameParser(context);
        assertEquals("+31612345678", parser.parseNumber("Call recording +31612345678_250115_142210"));
        // Without READ_CONTACTS a known name still gives null, yet the parser records that it
        // tried a lookup, and after the grant the same instance resolves it, so the permission is
        // not fixed when the parser is built.
        assertNull(parser.parseNumber("Call recording Ann Lee_250115_142210"));
        assertTrue(parser.getLookupStarted());
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals("+31612345678", parser.parseNumber("Call recording Ann Lee_250115_142210"));
        assertNull(parser.parseNumber("Call recording Bob Ray_250115_142210"));
    }

    @Test
    public void wordNameParserReadsTheTextBeforeTheLastDash() {
        WordNameParser parser = new WordNameParser(context);
        // Digits before the last dash come back as written, while text there is looked up as a
        // contact name.
        assertEquals("0612345678", parser.parseNumber("0612345678-20250115142210"));
        assertEquals("+31612345678", parser.parseNumber("Ann Lee-20250115142210"));
        assertNull(parser.parseNumber("Bob-20250115142210"));
    }

    @Test
    public void nameLookupParserMatchesANameWrittenWithoutSpaces() {
        NameLookupParser parser = new NameLookupParser(context);
        assertEquals("0612345678", parser.parseNumber("0612345678-20250115142210"));
        // A name written without its space still finds the contact, which only the LIKE path of
        // the provider allows.
        assertEquals("+31612345678", parser.parseNumber("AnnLee-20250115142210"));
        assertNull(parser.parseNumber("BobRay-20250115142210"));
    }
}
