package app.calls.support;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import app.device.rules.DeviceInfo;

import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.ServiceUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactInfoTracker {
  // Lock used to protect changes to the tracker status for updates
  private static final Object stateLock = new Object();
  
  // Holds the state of update during the process of updating
  private static int updateState = 0;
  
  /**
   * a hashmap that holds the lookup keys of the entries and their associated
   * contact names. It is reset every time that a new contact cursor is used.
   */
  private HashMap contactNames = null;

  private Map overrideNames;

  private String sourceKey;

  public ContactInfoTracker(String sourceKey){
    this.sourceKey = sourceKey;
  }

  public void refreshContactNames(Context context,
                             RecordListFragment.RecordListHost dataSource,
                             List dataSet,
                             Map overrideNames) {
    this.overrideNames = overrideNames;
    HashMap contactsNeededForUpdate = new HashMap();
    
    collectUpdates( context, dataSource, contactsNeededForUpdate, dataSet );
    
    // Labels are changed in place on dataSet entries before the host is told. An override name
    // only replaces a label while the entry still shows its lookup key as its display name.
    for( RecordingEntry entry : (List<RecordingEntry>)dataSet) {
      String lookupKey = entry.getLookupKey();
      if ( contactsNeededForUpdate.containsKey( lookupKey ) ) {
        // If a name exists in overrideNames it is applied only to entries
        // shown without a contact name; the name from the contact list is
        // not used for such entries.
        if (overrideNames != null && overrideNames.containsKey( lookupKey )){
          if( entry.getDisplayName().equals(entry.getLookupKey())) {
            entry.setLabel((String)overrideNames.get(lookupKey));
          }
        }else{
          // Use the name found in the contacts
          entry.setLabel( (String) contactsNeededForUpdate.get( lookupKey ) );
        }
      }else if (overrideNames!=null && overrideNames.containsKey(lookupKey)){
        // For unknown contacts override names have priority. Contact list for
        // these numbers were not changed, there is nothing to change.
        if( entry.getDisplayName().equals(entry.getLookupKey())) {
          entry.setLabel( (String)overrideNames.get(lookupKey));
        }
      }
    }

    if( !contactsNeededForUpdate.isEmpty() ){
      Set<Map.Entry> entries = contactsNeededForUpdate.entrySet();
      for( Map.Entry enrty : entries ){
        // The state becomes 1 before each host update; completeUpdate later moves it to 3.
        setUpdateState(1);
        
        applyContactName( dataSource, (String)enrty.getKey(),
            (String)enrty.getValue() );
      }
    }

    // Also recheck the numbers that have no contact name
    if( !contactNames.isEmpty() ){
      Set<Map.Entry>entries = contactNames.entrySet();
      for (Map.Entry entry : entries) {
        String contactNumberName = (String)entry.getValue();
        // A number whose stored contact name is empty is sent to the host with the number itself
        // as the name.
        if ( contactNumberName.equals( "" ) ) {
          setUpdateState(1);

          // we have the number but no contact name,
          // make sure it is still so
          try{
            applyContactName( dataSource,
                (String)entry.getKey(),
                ( (String)entry.getKey() ).equals( "" ) ? "" : (String)entry.getKey() );
          }
          catch( SQLiteException e ){
            Log.e( "RecordingAdapter", "Failed to update contact name", e );
          }
        }
      }
    }
  }

  public static void applyContactName( RecordListFragment.RecordListHost dataSource,
                                String lookupKey,
                                String name ) {
    // Without a data source the update is logged and dropped.
    if( dataSource != null ){
      dataSource.updateContactName( lookupKey, name );
    }
    else{
      AdLog.error( "ContactInfoTracker",
          "Failed to update contact name dataSource = null" );
    }
  }
  
  public void clearState(){
    setUpdateState(0);
  }

  /**
   * True once completeUpdate has finished an update that changed names.
   */
  public boolean hasChanged() {
    synchronized( stateLock ) {
      return updateState == 3;
    }
  }
  
  public void completeUpdate() {
    synchronized( stateLock ) {
      // Only states 1 and 2 move to 3; any other state is left as it is.
      if( updateState == 1 ||
            updateState == 2 )
        updateState = 3;
    }
  }

  public void setUpdateState( int updateState ) {
    synchronized( stateLock ) {
      ContactInfoTracker.updateState = updateState;
    }
  }

  public boolean shouldUpdate() {
    return true;
  }

  private boolean supportsContactQuery(){
    // The contact_last_updated_timestamp column used in the query exists from SDK 18 on.
    return DeviceInfo.getSdkInt() >= 18;
  }

  private void saveLastCheckTime( Context context, long time ){
    if( supportsContactQuery() ){
      synchronized( CallSettings.lock ){
        // The key carries sourceKey, so each source keeps its own last check time.
        ServiceUtil.putLongPref(
              context.getApplicationContext(),
              "lastContactsCheckTime"+sourceKey,
              time );
      }
    }
  }

  // Collects the numbers of the data set whose contact name differs from the
  // name in the contacts. For SDK >= 18 only contacts updated since the last
  // check are queried.
  private void collectUpdates( Context context,
                            RecordListFragment.RecordListHost dataSource,
                            HashMap contactsNeededForUpdate,
                            List dataSet ) {
    Uri allContactsUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    String[] fields = new String[] {
      ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
      ContactsContract.CommonDataKinds.Phone.NUMBER
    };

    String selection = "";

    Cursor cursor = null;

    if (supportsContactQuery()){
      Long lastCheckTime;
      synchronized( CallSettings.lock ){
        lastCheckTime = ServiceUtil.getLongPref(
            context.getApplicationContext(),
            "lastContactsCheckTime"+sourceKey, 0L );
      }
      String[] selectionArgs = new String[]{
          "" +lastCheckTime
      };
      // Only phone contacts changed after the last check come back. The first check uses 0 and so
      // returns all of them. For example, a last check of 1000 returns contacts updated at 1001 or
      // later.
      cursor = context.getApplicationContext().getContentResolver().query(
            allContactsUri, fields,
            "has_phone_number = 1 AND contact_last_updated_timestamp > ?",
            selectionArgs, null );
    }else{
      // SDK 11 to 17 filter on has_phone_number. At 10 or lower the selection stays empty and
      // every phone row is read.
      if( DeviceInfo.getSdkInt() > 10 ) {
        selection = "has_phone_number = 1";
      }
      cursor = context.getApplicationContext().getContentResolver().query( allContactsUri,
            fields,
            selection,
            null,
            null );
    }

    // Rebuilt on every call. Each lookup key maps to the contact name of its first entry in
    // dataSet, and later duplicates are ignored.
    contactNames = new HashMap();

    for( RecordingEntry entry : (List<RecordingEntry>)dataSet) {
      String lookupKey = entry.getLookupKey();
      if( !contactNames.containsKey( lookupKey ) ) {
        String name = entry.getContactName();
        contactNames.put( lookupKey, name );
      }
    }

    // go through the records
    if( cursor != null && cursor.getCount() != 0 ) {
      int nameIdx = cursor.getColumnIndex(
          ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME );
      int numberIdx = cursor.getColumnIndex(
          ContactsContract.CommonDataKinds.Phone.NUMBER );

      cursor.moveToFirst();

      do {
        // Separators are stripped so contact numbers match the stored keys; for example, "(555)
        // 123-4567" becomes "5551234567".
        String number = PhoneNumberUtils.stripSeparators( cursor.getString( numberIdx ) );

            String name = cursor.getString( nameIdx );
            // Only numbers already in the data set count, and null names are skipped. The first
            // differing name found for a number wins.
            if ( contactNames.containsKey( number ) &&
                 name!=null &&
                 !name.equals( contactNames.get( number ) ) &&
                 !contactsNeededForUpdate.containsKey( number ) ) {
              // Finally we found a new name for an existing number
              contactsNeededForUpdate.put( number, name );
            }
      } while( cursor.moveToNext() );

      cursor.close();

      Log.d( "ContactInfoTracker", String.format("Contact in need for update: %d",contactsNeededForUpdate.size()));
    }else if( cursor != null ){
      cursor.close();
    }

    // Saved even when the query returned nothing; below SDK 18 nothing is saved.
    saveLastCheckTime( context, System.currentTimeMillis() );
  }

}
