package app.calls.support;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.cloud.CloudService;
import app.cloud.CloudServiceFactory;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.CallSettings;

/**
 * IntentService base with helpers for refreshing the recording list and updating recording status.
 */
public abstract class RecordingUploadService extends IntentService {

    /**
     * Sync counts as active only if it is enabled, the factory returned a service, and that
     * service is logged in or can log in automatically. initialize() is called before the login
     * checks.
     */
    private static boolean isSyncActive( Context context ) {
        boolean syncActive;

        if( !CallSettings.isAutoSaveToCloud(context) )
        {
            syncActive = false;
        }
        else
        {
            boolean hasCloudAccess;
            CloudService cloudService = new CloudServiceFactory(context).createService();
            if( cloudService != null ) {
                cloudService.initialize();
            }

            hasCloudAccess = (( cloudService != null ) &&
                    ( cloudService.isLoggedIn() || cloudService.needsRelogin() )) ;

            syncActive = hasCloudAccess;
        }
        return syncActive;
    }

    /*
     *   Send local broadcast indicating we need to refresh the recording list.
     */
    public static void sendRefreshBroadcast(Context context)
    {
        // A local broadcast reaches only receivers registered in this process.
        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent();
        intent.setAction("com.solsalia.broadcast.refresh_recording_list");
        localBroadcaster.sendBroadcast(intent);

    }

    /*
     *   Move a recording to the inbox and update its cloud location
     */

    public static void updateRecordingStatus(Context context, CallDatabase recordingsManager, int _id)
    {

        if( recordingsManager == null )
            recordingsManager = new CallDatabase(context);

        try
        {
            recordingsManager.openWritable();
            RecordingEntry recording = recordingsManager.getRecording(_id);
            // A missing recording or a kind-one recording returns early, and finally still closes
            // the manager.
            if( recording == null || recording.isKindOne() )
                return;

            recordingsManager.moveToInboxRecording(recording);

            // Source-two recordings get location 10 with sync on and 9 with sync off, and both
            // request a full sync. Other recordings get 3 and a single sync only when sync is
            // active, and are otherwise left unchanged.
            if( isSyncActive(context) )
            {
                if( recording.isSourceTwo() ) {
                    recordingsManager.setCloudLocation(recording, 10);
                    recordingsManager.requestCloudSyncAll();
                }
                else {
                    recordingsManager.setCloudLocation(recording, 3);
                    recordingsManager.requestCloudSync();
                }
            }
            else
            {
                if( recording.isSourceTwo() ) {
                    recordingsManager.setCloudLocation(recording, 9);
                    recordingsManager.requestCloudSyncAll();
                }
            }

        }
        finally
        {
            // close the manager
            recordingsManager.closeDb();
        }

    }

    protected RecordingUploadService()
    {
        super(null);
    }
}
