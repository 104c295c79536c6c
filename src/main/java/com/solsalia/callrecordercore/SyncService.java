/*
 * Runs cloud sync work in the background, one queued intent at a time, choosing the work from the
 * intent's "action" extra. When Wi-Fi-only is set and Wi-Fi is down, actions 1 to 4 skip their
 * network steps and leave pending remote deletions pending; action 5 always runs the full
 * pending-push-pull sequence. Any network step first moves the service into the foreground with an
 * ongoing notification, which is removed when the intent ends. Afterwards each Messenger in
 * clients is sent message 2 and removed, and an intent with action
 * com.solsalia.broadcast.sync.finished is handed to the LocalBroadcastManager instance.
 */
package com.solsalia.callrecordercore;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import com.solsalia.callrecorder.R;

public class SyncService extends IntentService {
	/**
	 * The same id is used for every sync notification this service starts.
	 */
	private static int notificationId = 1001;
	private boolean isForeground;
	private int action;
	private RecordingManager recordingManager;
	private DropboxManager dropboxManager;
	
	public SyncService() {
		super("SyncService");
		new SyncServiceListener(this);
		messenger = new Messenger(new IncomingHandler(this));
	}


	/**
	 * The isForeground guard means that several network steps in one intent build the notification
	 * only once. FLAG_NO_CLEAR stops users from clearing it, and tapping it opens
	 * AppConfig.mainActivityClass with CLEAR_TOP and SINGLE_TOP.
	 */
	private void startForegroundSync() {	   

	    if (!isForeground) {
	    	Intent intent = new Intent(this, AppConfig.mainActivityClass);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						    Intent.FLAG_ACTIVITY_SINGLE_TOP);
			 PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		  
			Notification notification = new Notification(R.drawable.sync, getResources().getString(R.string.drop_box_syncing),
					System.currentTimeMillis());
		    notification.setLatestEventInfo(this, getResources().getString(R.string.call_recorder),
		           getResources().getString(R.string.drop_box_syncing), contentIntent);
		    notification.flags |= Notification.FLAG_NO_CLEAR;
		    startForeground(notificationId, notification);
		    isForeground = true;
	    } 
	}
	
    /**
     * When local is true (sync postponed), records in state 7 are skipped and stay pending, while
     * states 6 and 8 are handled either way and other states are left alone. For state 7 the
     * pending state is cleared even if deleteRecording throws, because the exception is only
     * logged.
     */
    private void processPendingChanges(boolean local) {
    	ArrayList<Recording> records = (ArrayList<Recording>) recordingManager.getPendingRecordings();
    	
    	for (Recording rec : records) {
    		switch (rec.getSyncState()) {
    			case 6:
    				recordingManager.clearPendingState(rec);
    				break;
    				
    			case 7:
    		
    				if (!local) {
    					startForegroundSync();
    					try {
    						dropboxManager.deleteRecording(rec);
    					} catch (com.dropbox.client2.a.a_2 e) {
    						Log.e("ERROR", "Failed to delete from dropbox", e);
    					}
    					recordingManager.clearPendingState(rec);
    				}
    				
    				break;
    				
    			case 8:
    				
    				recordingManager.resave(rec);
    				break;
    		}
    	}
    	
    }
    

    /**
     * Always shows the notification, even when pullChanges then finds nothing to pull.
     */
    private void pullFromDropbox() {
    	startForegroundSync();
    	dropboxManager.pullChanges();
    }
    
    /**
     * Keeps track of all current registered clients.
     */
    List clients;

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    private final Messenger messenger;

	
	/**
	 * Pushes only when hasLocalChanges is true, so no notification appears when there is nothing
	 * to send.
	 */
	private void pushToDropbox() throws com.dropbox.client2.a.e, IOException {
		if (dropboxManager.hasLocalChanges()) {
			startForegroundSync();
			dropboxManager.pushChanges();
		}
	}
	
	@Override
    public IBinder onBind(Intent intent) {
        // Bound clients reach IncomingHandler through this Messenger's binder.
        return messenger.getBinder();
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		isForeground = false;
		AppConfig.init();
		
		// Reset here; onHandleIntent overwrites it from each intent.
		action = 1;
		clients = new ArrayList();
		 recordingManager = new RecordingManager(this);
         dropboxManager = new DropboxManager(this);
         dropboxManager.initialize();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		
		// A missing extra gives 1, which falls to the default branch.
		action = intent.getIntExtra("action", 1);
		 NetworkManager netMgr = new NetworkManager(this);
		 // For example, with Wi-Fi-only on and only mobile data available, postponedSync is true:
		 // actions 2 and 3 do nothing, and actions 1 and 4 only run the local part of
		 // processPendingChanges.
		 boolean postponedSync = AppConfig.isSyncCloudWifiOnly(this) && !netMgr.isWifiConnected();
		 
		// Cleared for each intent so that this intent's first network step starts a new foreground
		// notification.
		isForeground = false;
		try {
			// Keeps the JSONException handler below reachable for the compiler
			if (false) {
				throw (JSONException) null;
			}
			
			switch (action) {
				case 4:
					processPendingChanges(postponedSync);
					break;
					
				case 2:
					if (!postponedSync)
						pushToDropbox();
					break;
					
				case 3:
					if (!postponedSync)
						pullFromDropbox();
					break;
					
				// Ignores postponedSync and always deletes, pushes and pulls.
				case 5:
					processPendingChanges(false);
					pushToDropbox();
					pullFromDropbox();
					break;
						
				default:
					processPendingChanges(postponedSync);
					
					if (!postponedSync) 
						pushToDropbox();
			}
		} catch (IOException e) {
			Log.e("ERROR", "IO operation failed", e);
		} catch (JSONException e) {
			Log.e("ERROR", "JSON operation failed", e);
		} catch (com.dropbox.client2.a.a_2 e) {
			Log.e("ERROR", "Dropbox operation failed", e);
        } catch (Exception e) {
        	Log.e("ERROR", "Unexpected Exception", e);
		}
		
		 // Leaves the foreground only if a step of this intent entered it, and removes the
		 // notification.
		 if (isForeground) {
			 stopForeground(true);
			 isForeground = false;
		 }
		 
		// Send messages to all clients that sync finished
	     while (clients.size() > 0) {
	    	 try {
	    		 ((Messenger)clients.get(0)).send(Message.obtain(null, 2));
	           } catch (RemoteException e) {
	                }
	            clients.remove(0);
	       }
	    
         LocalBroadcastManager inst = LocalBroadcastManager.getInstance(this);
         Intent outIntent = new Intent();
         outIntent.setAction("com.solsalia.broadcast.sync.finished");
         inst.a(outIntent);
	}
	
}
