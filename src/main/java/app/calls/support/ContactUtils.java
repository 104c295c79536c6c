package app.calls.support;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.device.rules.DeviceInfo;

import com.solsalia.callrecordercore.ContactAutoSaveCounter;
import com.solsalia.callrecordercore.ContactSetPopActivity;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.devicecontacts.DeviceContactsActivity;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Contact lookup, contact picker launching, and recording-to-contact
 * association. A contact is chosen through the in-app device contacts list,
 * the system phone picker, or {@link ContactSetPopActivity}.
 */
public abstract class ContactUtils
{
    private static ContactInfoImpl contactInfo = new ContactInfoImpl();
    private static ReentrantLock lock = new ReentrantLock();

    /**
     * Launches a contact picker. When an auto-save counter with a non-zero count is given,
     * the contact set popup is opened for the entry instead. Which picker is used depends
     * on the device.
     */
    public static void pickContact(Activity activity, RecordListFragment recordFragment, RecordingEntry entry, ContactAutoSaveCounter autoSaveCount, int callType)
    {

        // The picker opens when there is no counter or its count is zero. Otherwise the popup
        // opens, but only for a non-null entry and only when the caller is not already the popup
        // activity, so the popup never relaunches itself. A non-zero count with a null entry
        // launches nothing.
        if (autoSaveCount == null || autoSaveCount.getCount() == 0)
        {
            DeviceInfo deviceInfo = new DeviceInfo(activity);
            // onContactPicked repeats this same manufacturer check to decide how to read the
            // result. Both checks must keep choosing the same branch, or the returned data is read
            // in the wrong format.
            if (deviceInfo.getManufacturer().equalsIgnoreCase(ServiceUtil.decodeKey("KVNBZVLN_CONNECTION_DEVICE_LAUNCH", 6)))
            {
                launchDeviceContacts(activity, recordFragment);
            } else
            {
                launchSystemPicker(activity, recordFragment);
            }
        } else if (entry != null && !(activity instanceof ContactSetPopActivity))
        {
            launchContactSetPop(activity, recordFragment, entry, callType);
        }
    }

    /**
     * Opens the app's custom contact list activity for selecting a contact.
     */
    public static void launchDeviceContacts(Activity activity, Fragment fragment)
    {
        Intent intent = new Intent(activity, DeviceContactsActivity.class);
        startPicker(activity, fragment, intent);
    }

    /**
     * Opens the standard Android phone number picker ({@link Intent#ACTION_PICK}).
     */
    public static void launchSystemPicker(Activity activity, RecordListFragment recordListFragment)
    {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Restricting the pick to phone entries makes the returned URI point at a phone data row,
        // and onContactPicked reads CONTACT_ID from that row.
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startPicker(activity, recordListFragment, intent);
    }

    private static void launchContactSetPop(Activity activity, RecordListFragment fragment, RecordingEntry recordingEntry, int callType)
    {
        Intent intent = new Intent(activity, ContactSetPopActivity.class);
        // prefer the looked-up contact name, falling back to the stored one
        String lookUpName = recordingEntry.getLookupDisplayName(activity);
        recordingEntry.setDisplayName(lookUpName.isEmpty() ? recordingEntry.getDisplayName() : recordingEntry.getLookupDisplayName(activity));
        intent.putExtra("activity_type", callType);
        startPicker(activity, fragment, intent);
    }

    /**
     * Resolves an Android lookup key to a contact ID and display name.
     * The contact ID is also appended to the given builder.
     */
    public static ContactInfoImpl getContactInfo(Context context, String lookupKey, StringBuilder contactInfo)
    {
        // Returns null without permission or when no contact matches the key. The ID is parsed
        // from the whole builder, so the builder must be empty on entry. For example, "12" already
        // present plus a new "34" parses as 1234. The parameter shadows the static field of the
        // same name, and only the parameter is written.
        if(!PermissionUtils.hasContactsPermission(context))
        {
            return null;
        }
        StringBuilder cName = new StringBuilder();
        long contactId = 0;
        try
        {
            contactInfo.append(queryContactId(context, lookupKey, cName));
            contactId = Long.parseLong(contactInfo.toString());
            if (contactId == 0)
            {
                return null;
            }
        } catch (NumberFormatException e)
        {
            // On a parse failure contactId stays 0 and an info object with ID 0 is still returned
            // below.
            Log.e("RecordingSettings", "String to Long NumberFormatException", e);
        }

        return new ContactInfoImpl(lookupKey, contactId, cName.toString());
    }

    /**
     * Queries the contacts provider using a lookup key URI to extract the underlying
     * {@link ContactsContract.Contacts#_ID} and display name.
     *
     * @param context    Android context for ContentResolver access.
     * @param lookupKey  Lookup key string.
     * @param nameBuilder output parameter for the contact's display name (may be null).
     * @return the contact ID as a long, or 0 if not found or no permission.
     */
    public static long queryContactId(Context context, String lookupKey, StringBuilder nameBuilder)
    {
        if(!PermissionUtils.hasContactsPermission(context))
        {
            return 0;
        }
        long contactId;

        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,lookupKey);
        // The cursor is read by index, so this column order is relied on: 0 is the ID and 1 is the
        // name.
        String[] projection = new String[] {
                ContactsContract.Contacts._ID,
                (DeviceInfo.getSdkInt() >= Build.VERSION_CODES.HONEYCOMB ?
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME :
                        ContactsContract.Contacts.DISPLAY_NAME)
        };


        Cursor nameCursor = null;
        try
        {
            // Provider errors are logged and reported as 0, the same as "not found", so callers
            // cannot tell the two apart.
            nameCursor = context.getContentResolver().query(uri, projection, null, null, null);
        } catch (SQLiteException excSql)
        {
            Log.e("ContactsUtils", "Can't query getContentResolver", excSql);
            return 0;
        } catch (IllegalStateException excS)
        {
            Log.e("ContactsUtils", "Can't query getContentResolver", excS);
            return 0;
        }
        if (nameCursor == null)
        {
            return 0;
        }

        if (!nameCursor.moveToNext())
        {
            // lookupKey apparently isn't in the contact database
            nameCursor.close();
            return 0;
        }

        contactId = Long.parseLong(nameCursor.getString(0));
        String name = nameCursor.getString(1);

        if (nameBuilder != null)
        {
            nameBuilder.append(name);
        }
        nameCursor.close();

        return contactId;
    }

    /**
     * Looks up the Android lookup key for a phone number, then resolves
     * that key to a contact ID via {@link #queryContactId}.
     */
    public static long lookupContactId(Context context, String printNumber, StringBuilder lookUpKey)
    {
        // The key is appended even when empty, so a caller's builder always reflects the lookup.
        // The return is 0 when there is no permission, the number is null or empty, or nothing
        // matches.
        String lookup = resolveLookupKey(context, printNumber);
        if (lookUpKey != null)
        {
            lookUpKey.append(lookup);
        }
        if (lookup.isEmpty())
        {
            return 0;
        }
        return queryContactId(context, lookup, null);
    }

    /**
     * Looks up the Android lookup key for a given contact ID.
     */
    public static String getLookupKey(Context context, String contactId)
    {
        if(!PermissionUtils.hasContactsPermission(context))
        {
            return "";
        }
        String lookupKey = "";
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
        // The contact ID becomes a path segment, so this selects that single contact's row. All
        // columns are requested and LOOKUP_KEY is read by name.
        Cursor cursor = context.getContentResolver() .query(uri, null, null, null, null) ;
        if (cursor.moveToNext())
        {
            lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
        }
        cursor.close();

        return lookupKey;
    }

    /**
     * Resolves a phone number to an Android lookup key via {@link #lookupContactByNumber}.
     * Returns an empty string when permission is denied or no match is found.
     */
    public static String resolveLookupKey(Context context, String printNumber)
    {
        if(!PermissionUtils.hasContactsPermission(context))
        {
            return "";
        }
        StringBuilder lookUpKey = new StringBuilder();
        // Only the key builder is used here; the display name returned by the lookup is discarded.
        lookupContactByNumber(context, printNumber, lookUpKey, null);
        return lookUpKey.toString();
    }

    /**
     * Queries {@link ContactsContract.PhoneLookup} to resolve a raw phone number to
     * its contact display name, lookup key, and contact ID.
     *
     * @return the display name, or empty string if not found or no permission.
     */
    public static String lookupContactByNumber(Context context, String printNumber, StringBuilder lookUpKey, StringBuilder id)
    {
        if(!PermissionUtils.hasContactsPermission(context))
        {
            return "";
        }
        // Null and empty numbers return "" before the provider is queried.
        if (printNumber == null)
        {
            return "";
        }
        if (printNumber.length() == 0)
        {
            return "";
        }

        String displayName = "";
        long contactId = 0;

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(printNumber));
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY};
        Cursor cursor = null;
        ContentResolver contentResolver = context.getContentResolver();
        // A null resolver, or any of the three caught exceptions, leaves the cursor null, and the
        // method then returns "".
        if (contentResolver != null)
        {
            try
            {
                cursor = contentResolver.query(uri, projection, null, null, null);
            } catch (IllegalArgumentException e)
            {
                Log.e("ContactsUtils", "Can't query LocalContentResolver", e);
            } catch (SecurityException e2)
            {
                Log.e("ContactsUtils", "Can't query LocalContentResolver", e2);
            } catch (SQLiteException excSql)
            {
                Log.e("ContactsUtils", "Can't query LocalContentResolver", excSql);
            }
        }


        if (cursor != null)
        {
            try
            {

                // When several contacts share the number, only the first row is used.
                if (cursor.moveToNext())
                {
                    if (lookUpKey != null)
                    {
                        lookUpKey.append(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.LOOKUP_KEY)));
                    }

                    // A non-numeric ID is logged and left at 0, and that 0 is still appended to
                    // id. The key and name are still returned.
                    try
                    {
                        contactId = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID)));

                    } catch (NumberFormatException e)
                    {
                        Log.e("ContactsUtils", "String to Long  NumberFormatException", e);
                    }

                    if (id != null)
                    {
                        id.append(contactId);
                    }

                    displayName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
            } finally
            {
                cursor.close();
            }
        }
        // The name column can be null, so it is mapped to "" and callers can check length()
        // without a null check.
        return displayName != null ? displayName : "";
    }

    /**
     * Resolves a display name from a phone number, falling back to the phone
     * number itself, then to the direction label when the number is empty.
     */
    public static String getDisplayNameOrDefault(Context context, String printNumber, int direction)
    {
        // printNumber must be non-null. The lookup returns "" for null, and the length check below
        // would then dereference it.
        String name = lookupContactByNumber(context, printNumber, null, null);
        if (name.length() == 0)
        {
            if (printNumber.length() == 0)
            {
                name = ServiceUtil.getDirectionLabel(context, direction);
            } else
            {
                name = printNumber;
            }
        }

        return name;
    }

    /**
     * Returns the first phone number associated with a contact (by lookup key).
     * Delegates to {@link #getPhoneNumbers} with breakFirst=true.
     */
    public static String getPhoneNumberForLookup(Context context, String lookupKey)
    {
        if(!PermissionUtils.hasContactsPermission(context))
        {
            return "";
        }
        // getPhoneNumbers receives the lookup key here; it filters on Phone.LOOKUP_KEY whatever
        // its parameter is called.
        ArrayList<String> phones = getPhoneNumbers(context, lookupKey, true);
        if(!phones.isEmpty())
        {
            return phones.get(0);
        }
        return "";
    }
    /**
     * Queries the contacts provider directly by contact ID for the first phone
     * number associated with the contact.
     */
    public static String getPhoneNumberForContactId(Context context, long contactId)
    {

        ArrayList<String> phoneNumberList=new ArrayList<>();
        if(!PermissionUtils.hasContactsPermission(context))
        {
            return "";
        }
        ContentResolver cr = context.getContentResolver();
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{ String.valueOf(contactId) },
                null);
        if (phones!=null)
        {
            while (phones.moveToNext())
            {
                String printNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Only spaces are stripped. For example, "+1 555 0100" becomes "+15550100", while
                // '-' and other separators stay.
                if(printNumber !=null && printNumber.contains(" "))
                {
                    printNumber = printNumber.replace(" ","");
                }
                phoneNumberList.add(printNumber);
                // The method returns on the first row, so the loop body runs at most once. The
                // list check afterwards only produces "" when no row exists.
                phones.close();
                return phoneNumberList.get(0);
            }
            phones.close();
        }
        if (phoneNumberList.size() >= 1)
        {
            return phoneNumberList.get(0);
        } else
        {
            return "";
        }
    }

    /**
     * Returns phone numbers for a contact identified by lookup key.
     * When breakFirst is true, stops after the first match (used by
     * {@link #getPhoneNumberForLookup}).
     */
    public static ArrayList<String> getPhoneNumbers(Context context, String contactId, boolean breakFirst)
    {

        ArrayList<String> phoneNumberList=new ArrayList<>();
        if(!PermissionUtils.hasContactsPermission(context))
        {
            return phoneNumberList;
        }
        ContentResolver cr = context.getContentResolver();
        // Rows are matched by lookup key, not by numeric contact ID. Numbers are not
        // de-duplicated, so a number stored twice on a contact appears twice.
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + " = ?",
                new String[]{contactId},
                null);
        if (phones!=null)
        {
            while (phones.moveToNext()) {
                String printNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                if(printNumber !=null && printNumber.contains(" "))
                {
                    printNumber = printNumber.replace(" ","");
                }
                phoneNumberList.add(printNumber);
                if(breakFirst)
                {
                    phones.close();
                    return phoneNumberList;
                }
            }
            phones.close();
        }
        return phoneNumberList;
    }

    /**
     * Handles the result returned from any of the three contact sources
     * (device contacts, system picker, or ContactSetPopActivity) and links
     * the chosen contact to the recording, or opens the recording.
     */
    public static void onContactPicked(Activity activity, int requestCode, int resultCode, Intent resultData, RecordingEntry lastRecording, final RecordingActions actions)
    {

        DeviceInfo deviceInfo = new DeviceInfo(activity);
        if (lastRecording == null)
        {
            return;
        }
        // 11 is the picker request code used by startPicker
        if (requestCode == 11 && resultCode == Activity.RESULT_OK)
        {
            Long contactId = null;
            // A missing "result" extra reads as 0, which is handled as the plain picker result.
            int result = resultData.getIntExtra("result", 0);
            if (result == 0)
            {
                // This must mirror the check in pickContact. The in-app list returns the ID as a
                // "contactID" extra, while the system picker returns a phone data URI that has to
                // be queried.
                if(deviceInfo.getManufacturer().equalsIgnoreCase(ServiceUtil.decodeKey("KVNBZVLN_CONNECTION_DEVICE_LAUNCH", 6)))
                {
                    contactId = resultData.getLongExtra("contactID", 0);
                }
                else
                {
                    Uri contactData = resultData.getData();
                    Cursor c = activity.getContentResolver().query(contactData, null,
                            null, null, null);
                    if (c.getCount() > 0)
                    {
                        if (c.moveToNext())
                        {
                            String id = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                            contactId = Long.valueOf(id);
                        }
                    }
                    c.close();
                }
                if (contactId != null)
                {
                    actions.onRecordingStored(contactId, lastRecording.getId(), lastRecording.isKindOne(), lastRecording.isRanked());
                }

                // This runs whether or not a contact ID was resolved above.
                notifyRecordingContact(activity, lastRecording);
            } else if (result == 12)
            {
                ServiceUtil.openRecording(activity, lastRecording);
            } else if ((result == 14))
            {
                contactId = resultData.getLongExtra("contact_id", 0);
                // Only a positive ID is stored; 0 is the default when the extra is absent.
                if (contactId > 0)
                {
                    actions.onRecordingStored(contactId, lastRecording.getId(), lastRecording.isKindOne(), lastRecording.isRanked());
                }
            }
            else if(result == 15)
            {
                actions.onRecordingStored(lastRecording.getDurationMs(), lastRecording.getId(), true, lastRecording.isRanked());
                notifyRecordingContact(activity, lastRecording);
            }
        }
    }

    /**
     * The fragment is preferred so the result reaches its own onActivityResult. Request code 11 is
     * the value onContactPicked checks. If both arguments are null, nothing starts.
     */
    private static void startPicker(Activity activity, Fragment fragment, Intent intent)
    {
        if(fragment != null)
        {
            fragment.startActivityForResult(intent, 11);
        }
        else if(activity != null)
        {
            activity.startActivityForResult(intent, 11);
        }
    }

    /**
     * True only when a name is found that differs from the number itself. A contact whose display
     * name equals the number does not count as named.
     */
    public static boolean hasContactName(Context context, String number)
    {
        if(!PermissionUtils.hasContactsPermission(context))
        {
            return false;
        }
        boolean valid = false;
        String name = lookupContactByNumber(context, number, null, null);
        if (name != null && name.length() > 0)
        {
            if (!name.equals(number))
            {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Applies the entry's extra info to the stored recording, if there is any.
     */
    private static void notifyRecordingContact(Context context, RecordingEntry entry)
    {
        // The stored recording is renamed by ID, and only when the entry carries non-empty extra
        // info.
        if (!entry.getExtraInfo().isEmpty())
        {
            CallSettings.renameRecording(context, new CallDatabase(context), entry.getId(), entry.getExtraInfo());
        }
    }

}
