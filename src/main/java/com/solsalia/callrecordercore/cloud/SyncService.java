/*
 * Runs the app's cloud sync and recording maintenance as an IntentService: each queued intent
 * carries an int "action" extra, and onHandleIntent handles it on the worker thread by opening the
 * database, running the matching routine (upload, deletions, cloud merge, restore, migration or
 * contact updates), then closing the database. Per-intent state is reset at its start: both
 * recording caches are cleared, the cloud service is rebuilt and retryPending is cleared; routines
 * set retryPending and retryDelay, and the end of the intent turns them into a JobScheduler job.
 * Static helpers build the intents or schedule that job. Bound clients register through a
 * Messenger and get a single finish message when an intent completes, along with a local
 * broadcast.
 */
package com.solsalia.callrecordercore.cloud;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.ContactAutoSaveCounter;
import com.solsalia.callrecordercore.ContactSetFragment;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.RecordingNotification;
import com.solsalia.callrecordercore.RecordingService;

import app.calls.support.RecordingActions;
import app.calls.support.RecordingFileUtils;
import app.calls.support.MobileDataWarning;

import app.cloud.CloudException;
import app.cloud.CloudService;
import app.cloud.CloudServiceFactory;
import app.cloud.RecordingBackup;

import app.veldelin.VeldeLin;

import org.json.simple.parser.ParseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

/**
 * IntentService queues intents and handles them one at a time, so the per-intent fields below are
 * never shared by two actions running together. IncomingHandler is the exception: it runs on the
 * thread that created the service, not on the worker thread.
 */
public class SyncService extends IntentService {

    /**
     * Taken from VeldeLin.getInstance in onCreate and used only by updateIndex.
     */
    private VeldeLin syncIndex;

    /**
     * Static, so isRunning can read it without an instance. It is true only while onHandleIntent
     * is past its setup and has not yet finished or bailed out.
     */
    private static boolean running;
    /**
     * True from onCreate until onDestroy. onHandleIntent reads it to decide whether a
     * NullPointerException is rethrown or swallowed.
     */
    private static boolean alive;

    /**
     * Values of the "action" intent extra, dispatched by the switch in onHandleIntent. SYNC has no
     * case of its own and, like any unknown value, runs the default regular sync.
     */
    private static final int SYNC = 1;
    private static final int BACKGROUND_SYNC = 2;
    private static final int RESTORE_INBOX_FROM_CLOUD = 3;
    private static final int PROCESS_DELETIONS = 4;
    private static final int FULL_SYNC = 5;
    private static final int BACKUP_SETTINGS = 6;
    private static final int RESTORE_REGULAR_SETTINGS = 7;
    private static final int RESTORE_PRO_SETTINGS = 8;
    private static final int DOWNLOAD_FILES = 9;
    private static final int ASSIGN_CONTACT = 10;
    private static final int REMOVE_CONTACT = 11;
    private static final int UPDATE_INDEX = 12;
    private static final int UPDATE_CONTACT_SET = 13;
    private static final int MIGRATE_TO_INTERNAL = 14;

    /**
     * Set and cleared only through startForegroundSync and stopForegroundSync, so the notification
     * is posted once per service lifetime even though many routines call the start method.
     */
    private boolean foreground;

    /**
     * Reply Messengers from bound clients. IncomingHandler adds and removes them, and
     * notifySyncFinished drains the whole list after each intent.
     */
    private List clients;

    private static int foregroundNotificationId = 1001;

    private final IBinder binder = new LocalBinder();
    /**
     * onBind hands out this Messenger's binder, so clients talk to the service only through
     * IncomingHandler messages.
     */
    public final Messenger messenger = new Messenger(new IncomingHandler());

    /**
     * Set from the intent at each onHandleIntent and possibly upgraded to FULL_SYNC before
     * dispatch.
     */
    private int currentAction;

    /**
     * Cleared at the start of each intent. If it is true at the end, a retry job is scheduled
     * after retryDelay, or after 60000 ms when no delay was set.
     */
    private boolean retryPending;

    /**
     * Lazy caches filled by fetchCloudRecordings and getLocalRecordings. Both are nulled at the
     * start of every intent, and the local one also after the store changes, so one intent never
     * reuses another intent's lists.
     */
    private List cachedCloudRecordings;
    private List cachedLocalRecordings;

    /**
     * Null when the factory creates no service. Most routines check for that before use, and
     * initCloudStorage replaces it on every intent.
     */
    private CloudService cloudStorage;
    /**
     * Opened writable at the start of each intent and closed with closeDb at its normal end.
     * CallDatabase.forClips derives the clip database from it.
     */
    private CallDatabase recordingStore;

    private RecordingActions contactRecordingManager;

    /**
     * The name given to super is the IntentService worker thread name.
     */
    public SyncService() {
        super("SyncService");
    }

    /**
     * Runs the deletion pass on the main recordings database. onHandleIntent passes deferSync as
     * localOnly, so cloud deletes happen only when sync is not deferred.
     */
    private void processDeletions(boolean localOnly) {
        applyDeletions(localOnly, recordingStore);
    }

    /**
     * Handles pending entries by state code. State 6 is purged, 8 is restored, and 7 is deleted in
     * the cloud and then purged. Any other state is left untouched. With localOnly set, state 7
     * entries only raise retryPending, so a later run finishes them.
     */
    private void applyDeletions(boolean localOnly, CallDatabase db) {
        boolean hadDeletions = false;

        db.getSavedRecordings();

        ArrayList dbRecordings = db.getCloudPendingRecordings();
        if (!dbRecordings.isEmpty()) {
            for (Object rec1 : dbRecordings) {
                RecordingEntry rec = (RecordingEntry) rec1;
                switch (rec.getState()) {
                    case 6:
                        // Delete locally only
                        db.purgeRecording(rec);
                        break;
                    case 8:
                        // Does not need to be deleted
                        db.restoreRecording(rec);
                        break;
                    case 7:
                        if (!localOnly) {
                            startForegroundSync();
                            try {
                                // The cloud delete comes before the local purge. If it throws, the
                                // row keeps state 7 and is retried on a later pass, and the loop
                                // moves on to the next entry.
                                cloudStorage.deleteRecording(rec);
                                db.purgeRecording(rec);
                                hadDeletions = true;
                            } catch (CloudException e) {
                                Log.e("ERROR", "Failed to delete from cloud", e);
                            }
                        } else {
                            retryPending = true;
                        }
                        break;
                }
            }
            // Mark the records file for update
            if (hadDeletions) {
                // This makes updateRecordsFileIfNeeded push the full recording list to the cloud
                // on a non-deferred run.
                CallSettings.setUpdateAllRequired(this, true);
            }
        }

        // Perform storage cleanup
        if (!localOnly) {
            // The disconnect happens on every non-local pass, even when nothing was deleted. In
            // FULL_SYNC it therefore falls between syncFromCloud and uploadPending.
            if (cloudStorage != null && cloudStorage.isLoggedIn()) {
                try {
                    cloudStorage.disconnect();
                } catch (CloudException e) {
                    Log.e("SyncService", "Cleanup after delete failed", e);
                }
            }
        }
    }

    /**
     * Downloads the store's entries for the given ints to their expanded local paths. A missing
     * remote file is logged and skipped. Any other CloudException stops the loop and leaves the
     * remaining entries unchanged.
     */
    private void downloadRecordings(int[] recs) throws CloudException {
        ArrayList dbRecordings = recordingStore.getCloudUploadRecordings(recs);

        if (dbRecordings.size() > 0) {
            startForegroundSync();
        }

        Iterator iter = dbRecordings.iterator();
        while (iter.hasNext()) {
            RecordingEntry rec = (RecordingEntry) iter.next();
            try {
                cloudStorage.download(
                        rec, new File(ServiceUtil.expandSdcardPath(rec.getPath())), true, null);
                // The state change is persisted only after a successful download, so an aborted
                // run leaves the entry eligible for the next try.
                rec.toggleStateSkip(true);
                recordingStore.updateCloudInfo(rec);
                Log.d("SyncService", String.format("Downloaded file %s", rec.getPath()));
            } catch (FileNotFoundException e) {
                Log.e("SyncService", "File not found", e);
            }
        }
    }

    /**
     * Two-pass merge, matched with RecordingEntry.equals. Cloud entries with no local match are
     * inserted. Matched entries are updated only when their cloud status differs. Synced local
     * entries missing from the cloud lose their cloud status, or are deleted if they have no local
     * file. Does nothing without a cloud service.
     */
    private void syncFromCloud() throws CloudException {
        // Compile list of all local and cloud recordings
        if (cloudStorage != null) {
            startForegroundSync();
            List localRecordings;
            List cloudRecordings;

            // Local candidates come from trash, clip status-one rows, inbox and uploadable rows,
            // so a cloud entry that matches any of them is not inserted again.
            localRecordings = recordingStore.getTrashRecordings();
            localRecordings.addAll(CallDatabase.forClips(recordingStore).getStatusOneRecordings());
            localRecordings.addAll(recordingStore.getInboxRecordings());
            localRecordings.addAll(getLocalRecordings());

            cloudRecordings = fetchCloudRecordings();

            Iterator iter = cloudRecordings.iterator();
            while (iter.hasNext()) {
                RecordingEntry rec = (RecordingEntry) iter.next();
                RecordingEntry existing = findEquivalent(rec, localRecordings);
                if (existing == null) {
                    recordingStore.insertRecordingFull(rec);

                    // Reset contact check times
                    synchronized (CallSettings.lock) {
                        ServiceUtil.putLongPref(getBaseContext(), "lastContactsCheckTimeInbox", 0L);
                        ServiceUtil.putLongPref(getBaseContext(), "lastContactsCheckTimeSaved", 0L);
                        ServiceUtil.putLongPref(getBaseContext(), "lastContactsCheckTimeHistory", 0L);
                    }
                } else if (rec.getState() != existing.getState()) {
                    rec.setId(existing.getId());

                    // Kind 0 rows are switched to kind 1 and moved with moveToInboxRecording
                    // before their state and properties are updated.
                    if (existing.getKind() == 0) {
                        existing.setKind(1);
                        recordingStore.moveToInboxRecording(existing);
                    }

                    existing.changeState(true);
                    // Update properties
                    existing.copyFolderAndLookup(rec);
                    recordingStore.updateCloudInfo(existing);
                }
            }

            // Handle synced recordings that have been removed from the cloud
            iter = localRecordings.iterator();
            while (iter.hasNext()) {
                RecordingEntry rec = (RecordingEntry) iter.next();

                // Only completed local rows are checked against the cloud list, so entries still
                // waiting for upload are never demoted here.
                if (rec.isCompleted() && findEquivalent(rec, cloudRecordings) == null) {
                    // Matching file does not exist in the cloud
                    if (rec.isPlayable()) {
                        rec.toggleStateOff();
                        recordingStore.updateCloudLocation(rec.getId(), rec.getState());
                    } else {
                        recordingStore.purgeRecording(rec);
                    }
                    // The store changed, so the cached uploadable list is dropped. Any later
                    // getLocalRecordings call in this intent then reads it again.
                    clearCachedLocalRecordings();
                }
            }

            // Update the last sync timestamp
            Date now = new Date();
            // Reached only when the cloud service exists and no CloudException was thrown.
            // onHandleIntent turns a missing last sync time into a FULL_SYNC.
            CallSettings.setLastSyncTime(this, now);
        }
    }

    /**
     * Moves unmatched recordings to their new location, first in the main database and then in the
     * clip database, passing each row's own database to RecordingFileUtils.moveRecording.
     */
    private void migrateData() {
        Log.d("SyncService", "Running data migration");
        ArrayList recordings = recordingStore.getUnmatchedRecordings();
        Log.d("SyncService", String.format("Migrating %d recordings", recordings.size()));
        for (Object rec1 : recordings) {
            RecordingEntry rec = (RecordingEntry) rec1;
            RecordingFileUtils.moveRecording(this, recordingStore, rec);
        }

        CallDatabase clipDb = CallDatabase.forClips(recordingStore);
        recordings = clipDb.getUnmatchedRecordings();
        Log.d("SyncService", String.format("Migrating %d clips", recordings.size()));
        for (Object rec1 : recordings) {
            RecordingEntry rec = (RecordingEntry) rec1;
            RecordingFileUtils.moveRecording(this, clipDb, rec);
        }
    }

    /**
     * Passes each pending download to syncIndex.indexRecording together with the main store.
     */
    private void updateIndex() {
        ArrayList dbRecordings = recordingStore.getCloudPendingDownloads();
        for (Object rec1 : dbRecordings) {
            RecordingEntry rec = (RecordingEntry) rec1;
            syncIndex.indexRecording(recordingStore, rec);
        }
    }

    /**
     * Does nothing without a cloud service or when no uploadable row is in state 3, 4 or 5. It
     * uploads rows that are in state three or paused. When the cloud service is set up, it then
     * flags a full list push and sends metadata for every local row, and updateRecording skips the
     * ones that are not paused. An exception from uploadRecording ends the method and propagates.
     */
    private void uploadPending() throws CloudException {
        if (cloudStorage != null) {
            if (hasPendingUploads()) {
                startForegroundSync();

                List records = getLocalRecordings();
                List toUpload = new ArrayList();

                Iterator iter = records.iterator();
                while (iter.hasNext()) {
                    RecordingEntry rec = (RecordingEntry) iter.next();
                    if (rec.isStateThree() || rec.isPaused()) {
                        // uploadRecording queries the store again through hasPendingUploads, once
                        // for each matching row.
                        uploadRecording(rec);
                    }
                    if (rec.isCompleted()) {
                        toUpload.add(rec);
                    }
                }

                // Add saved recordings to the list
                ArrayList clips = recordingStore.getSavedRecordings();
                for (Object rec1 : clips) {
                    RecordingEntry rec = (RecordingEntry) rec1;
                    if (rec.isCompleted()) {
                        toUpload.add(rec);
                    }

                }

                if (cloudStorage.isSetUp()) {
                    CallSettings.setUpdateAllRequired(this, true);

                    // Upload modified metadata files
                    iter = records.iterator();
                    while (iter.hasNext()) {
                        RecordingEntry rec = (RecordingEntry) iter.next();
                        updateRecording(rec);
                    }
                }
            }
        }
    }

    /**
     * Synchronized with getLocalRecordings so a clear and a lazy fill cannot interleave.
     */
    private synchronized void clearCachedLocalRecordings() {
        cachedLocalRecordings = null;
    }

    /**
     * Uploads the file only if the row is not completed yet, then sets its state flags and
     * persists them. If the cloud service is not set up, metadata goes out right away. Otherwise
     * uploadPending sends it afterwards. Errors are logged and rethrown so onHandleIntent can
     * schedule a retry on I/O errors.
     */
    private void uploadRecording(RecordingEntry rec) throws CloudException {
        if (cloudStorage != null) {
            if (hasPendingUploads()) {
                startForegroundSync();
                try {
                    if (!rec.isCompleted()) {
                        Log.d("SyncService", "Uploading...");
                        cloudStorage.uploadRecording(rec, null);
                        rec.changeState(true);
                        rec.toggleStateHold(true);
                        recordingStore.updateCloudInfo(rec);
                    }

                    if (!cloudStorage.isSetUp()) {
                        updateRecording(rec);
                    }
                } catch (CloudException e) {
                    Log.e("SyncService", "Failed to upload recording:", e);
                    throw e;
                }
            }
        }
    }

    /**
     * Clears the cache so the list reflects database changes made earlier in this intent. It then
     * sends every completed uploadable row and clip status-one row to syncRecordings. Nothing is
     * sent unless the cloud service is set up.
     */
    private void pushRecordingList() throws CloudException {
        if (cloudStorage.isSetUp()) {
            // Force refresh of the local recordings
            clearCachedLocalRecordings();
            List allFiles = getLocalRecordings();
            // getLocalRecordings returns the cached list object itself, so these clip rows stay in
            // the cache until it is cleared again.
            allFiles.addAll(CallDatabase.forClips(recordingStore).getStatusOneRecordings());
            List toUpload = new ArrayList();
            Iterator iter = allFiles.iterator();
            while (iter.hasNext()) {
                RecordingEntry rec = (RecordingEntry) iter.next();
                if (rec.isCompleted()) {
                    toUpload.add(rec);
                }
            }
            cloudStorage.syncRecordings(toUpload);
        }
    }

    /**
     * Backs up inbox rows and uploadable rows through RecordingBackup. An IOException is logged
     * and nothing is retried.
     */
    private void backupFiles() {
        RecordingBackup backup = new RecordingBackup(this);
        List saved = getLocalRecordings();
        ArrayList pending = recordingStore.getInboxRecordings();
        try {
            backup.backup(pending, saved);
        } catch (IOException e) {
            Log.e("SyncService", "Failed to get backup files", e);
        }
    }

    /**
     * Restore errors are logged, but the method still continues with restoreInboxLimit and with
     * any lists the backup holds. Saved rows are restored before inbox rows, so the inbox pass
     * reads the store after the saved pass has written to it.
     */
    private void restoreSettings(boolean proSettings) {
        startForegroundSync();
        RecordingBackup backup = new RecordingBackup(this);
        try {
            backup.restore(proSettings);
        } catch (ParseException e) {
            Log.e("SyncService", "Restore settings failed", e);
        } catch (IOException e) {
            Log.e("SyncService", "Restore settings failed", e);
        } catch (JSONException e) {
            Log.e("SyncService", "Restore settings failed", e);
        }

        backup.restoreInboxLimit();
        // Restore saved recordings
        List saved = backup.getSaved();
        if (saved != null) {
            Log.d("SyncService", String.format("Saved restore available %d", saved.size()));

            restoreRecordings(saved, true);
        }

        // Restore inbox recordings
        List inbox = backup.getInbox();
        if (inbox != null) {
            Log.d("SyncService", String.format("Inbox restore available %d", inbox.size()));

            restoreRecordings(inbox, false);
        }
    }

    /**
     * Safe to call repeatedly because of the foreground flag. The channel is created before the
     * notification is posted on API 26 and later. The content intent reopens
     * CallSettings.recorderClass with clear-top and single-top flags.
     */
    private void startForegroundSync() {
        if (!foreground) {
            // Show foreground service notification
            // build pending intent to launch activity
            Intent launch = new Intent(this, CallSettings.recorderClass);
            launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent appIntent = PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder
                    = new NotificationCompat.Builder(this, "ChannelSyncing");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                RecordingNotification.createNotificationChannel(this, "ChannelSyncing");
            }

            builder.setSmallIcon(R.drawable.foreground_icon);
            builder
                    .setContentTitle(getResources().getString(CallSettings.getEdition().getAppNameResId()))
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(appIntent).setContentText(getResources().getString(R.string.processing));

            Notification notification = builder.build();
            // FLAG_NO_CLEAR keeps the user from swiping the notification away while the service is
            // in the foreground.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            startForeground(foregroundNotificationId, notification);
            foreground = true;
        }
    }

    private void updateRecordsFileIfNeeded(boolean deferSync) {
        // A push happens only after at least one sync has recorded a time. The flag is cleared
        // only on success, so a failed push is tried again on the next non-deferred run.
        if (CallSettings.getLastSyncTime(this) != null && CallSettings.isUpdateAllRequired(this)) {
            if (!deferSync) {
                try {
                    pushRecordingList();
                    CallSettings.setUpdateAllRequired(this, false);
                } catch (CloudException e) {
                    Log.e("SyncService", "failied to update recs file", e);
                }
            }
        }
    }

    private synchronized void clearCachedCloudRecordings() {
        cachedCloudRecordings = null;
    }

    /**
     * Acts only on paused rows. The hold flag is cleared and persisted only after updateMetadata
     * succeeds, so a failed update leaves the row paused for the next pass.
     */
    private void updateRecording(RecordingEntry rec) throws CloudException {
        // Upload changed metadata
        if (rec.isPaused()) {
            Log.d("SyncService", "Updating...");
            cloudStorage.updateMetadata(rec);
            rec.toggleStateHold(false);
            recordingStore.updateCloudInfo(rec);
        }
    }

    private void stopForegroundSync() {
        if (foreground) {
            // Passing true also removes the notification.
            stopForeground(true);
            foreground = false;
        }
    }

    /**
     * Linear search for the first entry equal to rec, using RecordingEntry.equals. Returns null when
     * there is none.
     */
    private RecordingEntry findEquivalent(RecordingEntry rec, List list) {
        RecordingEntry ret = null;
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            RecordingEntry next = (RecordingEntry) iter.next();
            // syncFromCloud calls this for each row in a list against another list, so the cost
            // multiplies. For example, 200 cloud rows against 300 local rows is up to 60000 equals
            // calls.
            if (next.equals(rec)) {
                ret = next;
                break;
            }
        }

        return ret;
    }

    /**
     * Lists the cloud at most once per intent. Callers must have checked that cloudStorage is not
     * null.
     */
    private synchronized List fetchCloudRecordings() throws CloudException {
        if (cachedCloudRecordings == null) {
            cachedCloudRecordings = cloudStorage.listRecordings();
        }
        return cachedCloudRecordings;
    }

    private int getInboxLimit() {
        return ServiceUtil.getInboxMaxRecLimit(this);
    }

    /**
     * Queries uploadable rows at most once until the cache is cleared, and returns the cached list
     * object, not a copy.
     */
    private synchronized List getLocalRecordings() {
        if (cachedLocalRecordings == null) {
            cachedLocalRecordings = recordingStore.getUploadableRecordings();
        }
        return cachedLocalRecordings;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On Oreo and later the notification is posted before the database and cloud service are
        // created.
        if (ServiceUtil.isOreoOrLater()) {
            startForegroundSync();
        }

        alive = true;
        running = false;
        foreground = false;

        currentAction = SYNC;

        clients = new ArrayList();

        recordingStore = new CallDatabase(this);
        contactRecordingManager = new RecordingActions(this);
        syncIndex = VeldeLin.getInstance(this);
        // The same setup runs again at the start of each intent, so every action works with a
        // service freshly created by the factory.
        initCloudStorage();
    }

    private void initCloudStorage() {
        // Initialize cloud service
        CloudServiceFactory factory = new CloudServiceFactory(this);
        cloudStorage = factory.createService();
        if (cloudStorage != null) {
            cloudStorage.initialize();
        }
    }

    @Override
    public void onDestroy() {
        // After this point, a NullPointerException in a running onHandleIntent is swallowed
        // instead of rethrown.
        alive = false;
        running = false;
        Log.d("SyncService", "Sync service is done.");
        super.onDestroy();
    }

    /**
     * Defers when the Wi-Fi-only setting is on and Wi-Fi is not connected, or while a recording is
     * in progress. For example, Wi-Fi-only on mobile data gives true. Wi-Fi-only off with no
     * recording running gives false.
     */
    private boolean shouldDeferSync() {
        MobileDataWarning warner = new MobileDataWarning(this);
        return (CallSettings.isSyncWifiOnly(this) && !warner.isWifiConnected())
                || RecordingService.isRecordingNow();
    }

    /**
     * Reads the store directly, not the cache, and stops at the first row in state 3, 4 or 5.
     */
    public boolean hasPendingUploads() {
        List records = recordingStore.getUploadableRecordings();

        int recordState;
        Iterator iter = records.iterator();
        while (iter.hasNext()) {
            RecordingEntry rec = (RecordingEntry) iter.next();
            recordState = rec.getState();
            if (recordState == 3 ||
                    recordState == 4 ||
                    recordState == 5) {
                return true;
            }
        }

        return false;
    }

    public static boolean isRunning() {
        return running;
    }

    private void notifySyncFinished() {
        // Each client gets one message with what=2 and is then removed, whether or not the send
        // succeeded. Clients must register again for the next sync.
        while (clients.size() > 0) {
            Messenger messenger = (Messenger) clients.get(0);
            try {
                messenger.send(Message.obtain(null, 2));
            } catch (RemoteException ignored) {
                // Client is dead
            }
            clients.remove(0);
        }

        // Alert local components
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent();
        // Local components that do not bind can listen for this action instead.
        intent.setAction("com.solsalia.broadcast.sync.finished");
        lbm.sendBroadcast(intent);
    }

    private void updateContactSet() {
        // Update contact set
        ContactSetFragment.contactSet = ContactAutoSaveCounter.create(this, "contacts_list_contact_set",
                recordingStore);
    }

    /**
     * Inserts backup rows that have no equal row in the store. Saved restores have no limit. Inbox
     * restores are capped at the inbox limit minus the current inbox size, floored at 0. For
     * example, a limit of 50 with 45 inbox rows allows 5, so of 8 new rows only the first 5 are
     * inserted. With 60 inbox rows the cap is 0 and none are inserted.
     */
    private void restoreRecordings(List recordings, boolean saved) {
        ArrayList current;
        int inboxLimit = 0;

        if (saved) {
            current = recordingStore.getSavedRecordings();

            // Also check device recordings
            current.addAll(getLocalRecordings());
        } else {
            // Only import the number of inbox recordings allowed by the inbox limit
            current = recordingStore.getTrashRecordings();
            current.addAll(recordingStore.getSavedRecordings());

            ArrayList inbox = recordingStore.getInboxRecordings();
            int inboxCount = inbox.size();
            current.addAll(inbox);

            // Also check device recordings
            current.addAll(getLocalRecordings());

            inboxLimit = getInboxLimit() - inboxCount;
            if (inboxLimit < 0) {
                inboxLimit = 0;
            }

            Log.d("SyncService", String.format("Inbox restore allowed for %d", inboxLimit));
        }

        RecordingEntry existing;
        Iterator iter = recordings.iterator();
        while (iter.hasNext()) {
            RecordingEntry rec = (RecordingEntry) iter.next();
            existing = findEquivalent(rec, current);
            if (existing == null) {
                if (saved || inboxLimit > 0) {
                    recordingStore.insertRecordingFull(rec, saved);

                    // Reset contact check times
                    synchronized (CallSettings.lock) {
                        ServiceUtil.putLongPref(getBaseContext(), "lastContactsCheckTimeInbox", 0L);
                        ServiceUtil.putLongPref(getBaseContext(), "lastContactsCheckTimeSaved", 0L);
                        ServiceUtil.putLongPref(getBaseContext(), "lastContactsCheckTimeHistory", 0L);
                    }
                    if (!saved) {
                        inboxLimit--;
                    }
                }
            } else {
                // Rows that match an existing one are never inserted. For inbox restores, a
                // kind-one match is only logged.
                if (!saved) {
                    if (existing.isKindOne()) {
                        Log.d("SyncService", String.format("Already exists %s %s %s",
                                existing.getName(), existing.getLookupKey(),
                                existing.isKindOne() ? "Saved" : ""));
                    }
                }
            }
        }
    }

    public static void scheduleMigration(Context context, boolean later) {
        // The flag is set before the intent is sent, and onHandleIntent clears it only after
        // migrateData returns.
        CallSettings.setMigrateToInternalStorage(context, true);
        // Create an intent to start/schedule sync service
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("action", MIGRATE_TO_INTERNAL);
        if (later) {
            // With later set, the start goes through ServiceUtil's alarm helper instead of an
            // immediate start.
            ServiceUtil.startServiceAlarmCompat(context, intent);
        } else {
            ServiceUtil.startServiceCompat(context, intent);
        }
    }

    public static void startSyncAction(Context context, int action) {
        // Create an intent to start/schedule sync service
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("action", action);
        ServiceUtil.startServiceCompat(context, intent);
    }

    public static void requestContactSetUpdate(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("action", UPDATE_CONTACT_SET);
        ServiceUtil.startServiceCompat(context, intent);
    }

    /**
     * onHandleIntent acts on this only if contactId is above 0 and rowId is 0 or more.
     */
    public static void requestContactAssignment(Context context, long contactId, int rowId, boolean isClip) {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("action", ASSIGN_CONTACT);
        intent.putExtra("recording_id", rowId);
        intent.putExtra("is_clip", isClip);
        intent.putExtra("contact_id", contactId);
        ServiceUtil.startServiceCompat(context, intent);
    }

    /**
     * The contact set is rebuilt even when rowId is missing.
     */
    public static void requestContactRemoval(Context context, int rowId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("action", REMOVE_CONTACT);
        intent.putExtra("recording_id", rowId);
        ServiceUtil.startServiceCompat(context, intent);
    }

    /**
     * Does nothing below API 24. The fixed job id 123 means a new call replaces a pending job with
     * that id instead of adding another one. gracePeriod is the minimum delay in milliseconds, the
     * job persists across reboots, and it requires unmetered network when the Wi-Fi-only setting
     * is on.
     */
    public static void scheduleSyncJob(Context context, int gracePeriod) {
        // Launch sync job
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d("SyncService", "Schedule sync job");
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

            JobInfo.Builder builder = new JobInfo.Builder(
                    123,
                    new ComponentName(context, SyncJobService.class));

            JobInfo job = builder.setRequiredNetworkType(
                    CallSettings.isSyncWifiOnly(context)
                            ? JobInfo.NETWORK_TYPE_UNMETERED
                            : JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(gracePeriod)
                    .setPersisted(true)
                    .build();

            scheduler.schedule(job);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Setup order matters: the cloud service and caches are reset, then the database is opened,
     * then the action is resolved before dispatch.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (ServiceUtil.isOreoOrLater()) {
            startForegroundSync();
        }

        initCloudStorage();

        running = true;
        retryPending = false;

        Log.d("SyncService", "Sync is running.");

        // During a recording a job is scheduled 30000 ms out, but this intent still runs.
        // shouldDeferSync returns true here, so cloud work is skipped or turned into a retry.
        if (RecordingService.isRecordingNow()) {
            scheduleSyncJob(this, 30000);
        }

        clearCachedCloudRecordings();
        clearCachedLocalRecordings();

        boolean deferSync;

        // If the open fails, the method reschedules in 5000 ms and returns before notifying
        // clients, and closeDb is never reached.
        try {
            recordingStore.openWritable();
        } catch (SQLiteException e) {
            Log.e("SyncService", "Failed to open database file", e);
            // Re-schedule sync to check later
            scheduleSyncJob(this, 5000);
            running = false;
            // Stop handling this request
            return;
        }

        if (intent == null) {
            currentAction = SYNC;
        } else {
            currentAction = intent.getIntExtra("action", SYNC);
        }

        // && binds tighter than ||, so the cloud condition counts only when a cloud service
        // exists. A null cloudStorage does not defer sync by itself.
        deferSync = shouldDeferSync()
                || cloudStorage != null
                && (!cloudStorage.isLoggedIn() || cloudStorage.needsRelogin());

        foreground = false;
        Date lastSync = CallSettings.getLastSyncTime(this);

        // No previous sync: run a full sync instead
        if (cloudStorage != null && cloudStorage.isSetUp()) {
            if (cloudStorage.isLoggedIn()) {
                if (lastSync == null && !deferSync) {
                    if (currentAction == PROCESS_DELETIONS
                            || currentAction == SYNC
                            || currentAction == BACKGROUND_SYNC) {
                        currentAction = FULL_SYNC;
                    }
                }
            }
        }

        // Delay of the retry sync; null means the default delay
        Integer retryDelay = null;

        try {
            try {
                switch (currentAction) {
                    case DOWNLOAD_FILES: {
                        // The "recs" extra is optional. If it is missing or empty, nothing is
                        // downloaded.
                        int[] recs = intent.getIntArrayExtra("recs");
                        if (recs != null && recs.length > 0) {
                            downloadRecordings(recs);
                        }
                        break;
                    }
                    case MIGRATE_TO_INTERNAL: {
                        migrateData();
                        CallSettings.setMigrateToInternalStorage(this, false);
                        break;
                    }
                    case UPDATE_INDEX: {
                        updateIndex();
                        break;
                    }
                    case BACKUP_SETTINGS: {
                        backupFiles();
                        break;
                    }
                    case RESTORE_PRO_SETTINGS: {
                        // The pro restore runs only when CallSettings.proEnabled is set. Otherwise
                        // the intent only does the common steps that follow the switch.
                        if (CallSettings.proEnabled) {
                            restoreSettings(true);
                        }
                        break;
                    }
                    case RESTORE_REGULAR_SETTINGS: {
                        restoreSettings(false);
                        break;
                    }
                    case RESTORE_INBOX_FROM_CLOUD: {
                        if (!deferSync) {
                            syncFromCloud();
                        }
                        break;
                    }
                    case PROCESS_DELETIONS: {
                        processDeletions(deferSync);
                        // Clip deletions always run local-only, so state 7 clips only mark
                        // retryPending.
                        applyDeletions(true, CallDatabase.forClips(recordingStore));
                        updateRecordsFileIfNeeded(deferSync);
                        break;
                    }
                    case FULL_SYNC: {
                        try {
                            // The order is: merge cloud state into the store, apply deletions,
                            // upload, then push the list. A failure in any step skips the rest.
                            // Only I/O errors schedule an immediate retry, and database errors are
                            // only logged.
                            syncFromCloud();
                            processDeletions(false);
                            uploadPending();
                            updateRecordsFileIfNeeded(deferSync);
                        } catch (CloudException e) {
                            Log.e("SyncService", "Sync operation failed", e);
                            if (e.isIoError()) {
                                retryPending = true;
                                retryDelay = 0;
                            }
                        } catch (SQLiteException e) {
                            Log.e("SyncService", "Failed to insert to database", e);
                        }
                        break;
                    }
                    case BACKGROUND_SYNC: {
                        try {
                            if (!deferSync) {
                                uploadPending();
                                updateRecordsFileIfNeeded(deferSync);
                            } else {
                                // Schedule a sync to run the uploads later
                                retryPending = true;
                                retryDelay = 0;
                            }
                        } catch (CloudException e) {
                            Log.e("SyncService", "Sync operation failed", e);
                            if (e.isIoError()) {
                                retryPending = true;
                                retryDelay = 0;
                            }
                        }
                        break;
                    }
                    case ASSIGN_CONTACT: {
                        long contactId = intent.getLongExtra("contact_id", 0L);
                        int rowId = intent.getIntExtra("recording_id", -1);
                        boolean isClip = intent.getBooleanExtra("is_clip", false);
                        if (contactId > 0L && rowId > -1) {
                            contactRecordingManager.saveRecording(contactId, rowId, isClip);
                            updateContactSet();
                        }
                        break;
                    }
                    case REMOVE_CONTACT: {
                        int rowId = intent.getIntExtra("recording_id", -1);
                        if (rowId > -1) {
                            contactRecordingManager.removeRecording(rowId);
                        }

                        updateContactSet();
                        break;
                    }
                    case UPDATE_CONTACT_SET: {
                        updateContactSet();
                        break;
                    }
                    default: {
                        // Regular sync: process deletions and pending uploads
                        try {
                            processDeletions(deferSync);
                            if (!deferSync) {
                                uploadPending();
                            } else if (cloudStorage != null && hasPendingUploads()) {
                                // Schedule a sync to run the uploads later
                                retryPending = true;
                                retryDelay = 0;
                            }
                        } catch (CloudException e) {
                            if (e.isIoError()) {
                                retryPending = true;
                                retryDelay = 0;
                            }
                        }
                        break;
                    }
                }

                // This runs after every action that completes without an exception, so a flagged
                // list push can also follow actions that are not sync actions.
                updateRecordsFileIfNeeded(deferSync);
            } catch (CloudException e) {
                Log.e("SyncService", "Sync operation failed", e);
            } catch (SQLiteException e) {
                Log.e("Sync Service", "Database operation failed", e);
            }
        } catch (NullPointerException e) {
            // While the service is alive the exception is rethrown. After onDestroy it is
            // swallowed, and the method exits without closing the database, scheduling a retry or
            // notifying clients.
            if (alive) {
                throw (e);
            }
            stopForegroundSync();
            running = false;
            return;
        }

        recordingStore.closeDb();

        // On Oreo and later the notification is not removed here.
        if (!ServiceUtil.isOreoOrLater()) {
            stopForegroundSync();
        }

        running = false;
        Log.d("SyncService", "Sync is not running.");

        if (retryPending) {
            // intValue unboxes retryDelay, so a delay of 0 schedules a job with no minimum
            // latency.
            scheduleSyncJob(this, retryDelay == null ? 60000 : retryDelay.intValue());
        }

        // Clients are notified only after the database is closed and any retry is scheduled.
        notifySyncFinished();
    }

    public class LocalBinder extends Binder {
    }

    /**
     * Created without a Looper argument, so it runs on the thread that constructed the service,
     * not on the IntentService worker. Message 1 registers the reply Messenger, 3 unregisters it,
     * and a message without replyTo is ignored.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Register client
                    if (msg.replyTo != null) {
                        clients.add(msg.replyTo);
                    }
                    break;
                case 3:
                    // Unregister client
                    if (msg.replyTo != null) {
                        clients.remove(msg.replyTo);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
