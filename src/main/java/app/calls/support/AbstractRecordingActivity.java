/*
 * Base activity for screens that list call recordings. onCreate opens a main CallDatabase and a
 * clips database derived from it. onResume clears the new-call notification, registers local
 * receivers whose broadcasts call the subclass's refreshRecordings, and connects a cloud session;
 * onPause unregisters those receivers. List fragments get a RecordingListProviderImpl from
 * createListProvider or createSearchProvider. Each provider read or write opens a database, works
 * on it and closes it in a finally block while holding the main database's monitor, so one lock
 * serialises access to both databases.
 */
package app.calls.support;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.cloud.CloudService;
import app.cloud.CloudServiceFactory;

import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.RecordingNotification;
import com.solsalia.callrecordercore.CallDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractRecordingActivity extends AppCompatActivity
{
    public AbstractRecordingActivity()
    {
    }

    /**
     * Invoked when a sync finishes, when a refresh broadcast arrives, and after saveRecordings has
     * finished writing.
     */
    protected abstract void refreshRecordings();

    /**
     * Type 6 is the only list type served by the clips database; every other type, unknown ones
     * included, uses the main database.
     */
    private CallDatabase getDatabaseForType(int type)
    {
        CallDatabase db;
        if(type == 6)
            db = secondaryDatabase;
        else
            db = recordingDatabase;
        return db;
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        recordingDatabase = new CallDatabase(this);
        // The clips database is derived from the main one, so it has to be created after it.
        secondaryDatabase = CallDatabase.forClips(recordingDatabase);
        progressDialog = new ProgressDialog(this);
    }

    public void onPause()
    {
        // Receivers are unregistered here and rebuilt on the next resume, so a paused activity
        // does not react to refresh broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onPause();
    }

    public void onResume()
    {
        RecordingNotification.getInstance().cancelNewCallNotification(this);
        // New receiver instances are built on every resume to pair with the unregister calls in
        // onPause.
        syncReceiver = new SyncBroadcastReceiver();
        refreshReceiver = new SyncBroadcastReceiver();
        thirdReceiver = new SyncBroadcastReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("com.solsalia.broadcast.sync.finished"));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("com.solsalia.broadcast.refresh_recording_list"));
        // The factory may return no session; currentSession then stays null, and the providers
        // report the cloud as disabled with type -1.
        currentSession = (new CloudServiceFactory(this)).createService();
        if(currentSession != null)
            currentSession.initialize();
        // An IllegalArgumentException from the superclass resume is logged and swallowed, so the
        // receiver registration and session setup above still stand.
        try
        {
            super.onResume();
        }
        catch(IllegalArgumentException e)
        {
            Log.e("AbstrctRecrdingActivity", "Failed to perform super.onResume activity", e);
        }
    }

    public boolean supportsAction(int action)
    {
        // The default answer is unsupported for every action.
        return false;
    }

    /**
     * Redraws what depends on the cloud session that onResume connects, such as the options menu.
     */
    protected void refreshState()
    {
        invalidateOptionsMenu();
    }

    public RecordListFragment.RecordListHost createListProvider(int ltype)
    {
        return new RecordingListProviderImpl(ltype);
    }

    public RecordListFragment.RecordListHost createSearchProvider(String q)
    {
        // Search reuses list type 2, which loadRecordings answers by looking up recordings for the
        // query as a number.
        return new RecordingListProviderImpl(2, q);
    }

    /**
     * Main database; its monitor is also the lock every provider method synchronizes on, even when
     * the work goes to the clips database.
     */
    private CallDatabase recordingDatabase;
    protected ProgressDialog progressDialog;
    protected SyncBroadcastReceiver syncReceiver;
    protected SyncBroadcastReceiver refreshReceiver;
    private CallDatabase secondaryDatabase;
    /**
     * Null when the factory produced no cloud session.
     */
    protected CloudService currentSession;
    protected SyncBroadcastReceiver thirdReceiver;

    /**
     * The sync-finished and refresh-list actions are handled the same way, by calling
     * refreshRecordings; any other action is ignored.
     */
    protected class SyncBroadcastReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals("com.solsalia.broadcast.sync.finished"))
                refreshRecordings();
            else
            if(intent.getAction().equals("com.solsalia.broadcast.refresh_recording_list"))
                refreshRecordings();
        }
    }

    /**
     * Data access for one list type, handed to a list fragment; query is read only by type 2.
     */
    private class RecordingListProviderImpl
        implements RecordListFragment.RecordListHost
    {
        public RecordingListProviderImpl(int type)
        {
            this(type, null);
        }

        public RecordingListProviderImpl(int type, String q)
        {
            this.type = type;
            query = q;
        }


        /**
         * Writes cloud location code 10 when an upload was requested and the recording is not
         * completed, otherwise code 9, into the database that matches this list type.
         */
        private void updateRecordingState(RecordingEntry recording, boolean reportAnalytics)
        {
            CallDatabase db = getDatabaseForType(type);
            if(reportAnalytics && !recording.isCompleted())
            {
                db.setCloudLocation(recording, 10);
            } else
            {
                db.setCloudLocation(recording, 9);
            }
        }

        /**
         * Picks the query by list type inside the shared lock: 0 limited inbox, 1 saved, 2
         * recordings for the query number, 3 trash followed by the full inbox, 4 and 5 recordings
         * for the alert-table numbers of kind 1 and kind 0, 6 the clips database, 7 mode-3
         * recordings.
         */
        public ArrayList loadRecordings()
        {
            ArrayList l = null;
            synchronized (recordingDatabase) {
                switch (type) {
                    case 0:
                        // Each case closes the database in finally, so a throwing query still
                        // releases it before the lock is dropped.
                        try {
                            recordingDatabase.openReadable();
                            l = recordingDatabase.getInboxRecordingsLimited();
                        } finally {
                            recordingDatabase.closeDb();
                        }
                        break;
                    case 1:
                        try {
                            recordingDatabase.openReadable();
                            l = recordingDatabase.getSavedRecordings();
                        } finally {
                            recordingDatabase.closeDb();
                        }
                        break;
                    case 2:
                        try {
                            recordingDatabase.openReadable();
                            l = recordingDatabase.getRecordingsForNumber(AbstractRecordingActivity.this, this.query, false);
                        } finally {
                            recordingDatabase.closeDb();
                        }

                        break;

                    case 3:
                        try {
                            recordingDatabase.openReadable();
                            l = recordingDatabase.getTrashRecordings();
                            // Trash rows come first, then all inbox rows are appended to the same
                            // list.
                            l.addAll(recordingDatabase.getInboxRecordings());
                        } finally {
                            recordingDatabase.closeDb();
                        }

                        break;

                    case 4:
                        try {
                            recordingDatabase.openReadable();
                            List contacts = recordingDatabase.getAlertsTable().getByKind(1);
                            l = recordingDatabase.getRecordingsForNumbers(AbstractRecordingActivity.this, contacts, false);
                        } finally {
                            recordingDatabase.closeDb();
                        }
                        break;
                    case 5:
                        try {
                            recordingDatabase.openReadable();
                            List contacts = recordingDatabase.getAlertsTable().getByKind(0);
                            l = recordingDatabase.getRecordingsForNumbers(AbstractRecordingActivity.this, contacts, false);
                        } finally {
                            recordingDatabase.closeDb();
                        }
                        break;

                    case 6: {
                        CallDatabase recDb = getDatabaseForType(type);
                        try {
                            recDb.openReadable();
                            l = recDb.getStatusOneRecordings();
                        } finally {
                            recDb.closeDb();
                        }
                        break;
                    }
                    case 7: {
                        try {
                            recordingDatabase.openReadable();
                            l = recordingDatabase.getMode3Recordings();
                        } finally {
                            recordingDatabase.closeDb();
                        }

                        break;
                    }
                }
            }

            // An unknown type or a null query result yields an empty list, so callers do not
            // receive null from this method.
            if (l == null)
                l = new ArrayList<RecordingEntry>();
            return l;
        }

        

        /**
         * Null or empty input returns before any database or sync work. Example: a source-two
         * recording in state 0, with uploadRequested true and not completed, gets location 10 and
         * triggers a full sync; a plain recording with uploadRequested true and not completed gets
         * location 3.
         */
        public void saveRecordings(List recordings, boolean uploadRequested)
        {
            if(recordings == null || recordings.size() < 1)
                return;
            boolean syncRequested = false;
            synchronized(recordingDatabase)
            {
                CallDatabase rdb;
                rdb = getDatabaseForType(type);

                try
                {
                    rdb.openWritable();
                    for (Object r : recordings) {
                        // Every recording that is not kind one is moved back to the inbox before
                        // its cloud state is set.
                        if (!((RecordingEntry) r).isKindOne())
                            rdb.moveToInboxRecording((RecordingEntry) r);
                        // Source-two recordings in state 0 go through updateRecordingState and
                        // flag a full sync; any other recording gets location 3 only when an
                        // upload was requested and it is not completed.
                        if ((((RecordingEntry) r).isSourceTwo() && (((RecordingEntry) r).getState() == 0))) {
                            syncRequested = true;
                            updateRecordingState((RecordingEntry) r, uploadRequested);
                        } else if (uploadRequested && !((RecordingEntry) r).isCompleted())
                            rdb.setCloudLocation((RecordingEntry) r, 3);
                    }
                } finally {
                    rdb.closeDb();
                }
            }
            // Runs after the writes are done and the database is closed, so the refreshed list
            // reads the new state.
            refreshRecordings();
            if(syncRequested)
                recordingDatabase.requestCloudSyncAll();

            // A regular sync is requested on every non-empty save, in addition to the full sync
            // when one was flagged.
            recordingDatabase.requestCloudSync();
        }

        public boolean isCloudEnabled() {
            // A session that needs a relogin still counts as enabled.
            return currentSession != null && (currentSession.isLoggedIn() || currentSession.needsRelogin());
        }

        public int getCloudType()
        {
            // -1 signals that no cloud session exists.
            return currentSession != null ? currentSession.getType() : -1;
        }

        public Map getContactNames()
        {
            synchronized(recordingDatabase)
            {
                CallDatabase rdb = getDatabaseForType(type);
                try
                {
                    rdb.openReadable();
                    // The finally block runs after the map is fetched, so the database closes
                    // before the map reaches the caller.
                    return rdb.getAlertsTable().getContactMap();

                } finally {
                    rdb.closeDb();
                }
            }
        }

        public void updateContactName(String phoneNumber, String newName)
        {
            synchronized(recordingDatabase)
            {
                CallDatabase rdb = getDatabaseForType(type);
                try
                {
                    rdb.openWritable();
                    rdb.updateContactName(phoneNumber, newName);
                } finally {
                    rdb.closeDb();
                }
            }
        }
        public CloudService getCloudService()
        {
            return currentSession;
        }

        /**
         * Goes straight to the main database without taking the lock or opening it; empty input is
         * ignored.
         */
        public void makeAvailableOffline(List recordings)
        {
            if(recordings == null || recordings.size() < 1)
                return;
            recordingDatabase.requestRecordingsSync(recordings);
        }
        /**
         * Each recording's cloud state is updated with both flags, then one cloud restore is
         * requested; empty input returns before either step.
         */
        public void deletePermanently(List recordings, boolean cloudRestored, boolean localRestored)
        {
            if(recordings == null || recordings.size() < 1)
                return;
            synchronized(recordingDatabase)
            {
                CallDatabase rdb = getDatabaseForType(type);
                try
                {
                    rdb.openWritable();
                    for(Object r : recordings)
                        rdb.updateCloudState((RecordingEntry)r, cloudRestored, localRestored);

                } finally {
                    rdb.closeDb();
                }
            }
            recordingDatabase.requestCloudRestore();
        }
        /**
         * Completed recordings only get a cloud-state update unless restored is true; all others
         * go to trash. Returns true when at least one recording was trashed. Example: three
         * recordings, two of them completed, with restored false, give two state updates, one
         * trash and true.
         */
        public boolean deleteRecordings(List recordings, boolean restored, boolean localRestored)
        {
            boolean deleted = false;
            if(recordings == null || recordings.size() < 1)
                return false;
            synchronized(recordingDatabase)
            {
                CallDatabase rdb = getDatabaseForType(type);
                try
                {
                    rdb.openWritable();
                    for(Object r : recordings) {
                        if(((RecordingEntry) r).isCompleted() && !restored)
                        {
                            rdb.updateCloudState((RecordingEntry)r, restored, localRestored);
                            continue;
                        }

                        rdb.trashRecording((RecordingEntry) r);
                        deleted = true;
                    }
                }
                catch(SQLException e)
                {
                    // A SQLException stops the loop at the failing recording. It is logged, the
                    // database is still closed and the restore request still goes out, and the
                    // result reflects only the trashes that finished before the error.
                    Log.e("AbstrctRecrdingActivity", "Failed to delete recordings", e);
                }
                finally {
                    rdb.closeDb();
                }
            }
            recordingDatabase.requestCloudRestore();
            return deleted;
        }

        private int type;
        private String query;
    }
}
