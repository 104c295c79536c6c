/*
 * Runs the cloud settings screen for either Dropbox or Google Drive, chosen by the intent action,
 * and gives its fragment methods to prompt for, start or request a sync and to show or dismiss
 * progress. A manual sync starts SyncService with action 5 and then binds to it. On connection the
 * activity sends message 1 with its own messenger as replyTo and shows progress. When the service
 * answers with message 2, SyncMessageHandler unbinds and dismisses progress. The dialogs, progress
 * and MobileDataWarning are created in onCreate, so the public methods must not be called before
 * it.
 */
package com.solsalia.callrecordercore.cloud;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ConnectivityBroadcastReceiver;
import com.solsalia.callrecordercore.ServiceUtil;

import ads.AdController;
import app.ads.AdFactory;
import app.calls.support.MobileDataWarning;
import app.calls.support.PermissionUtils;

public class CloudSettingsActivity extends AppCompatActivity 

{
	private ProgressDialog progressDialog;
	private Dialog syncPromptDialog;
	private Dialog syncRunningDialog;
	private MobileDataWarning taskRunner;
	private int titleRes;
	
	/**
	 * Built once in onCreate and reused by every path that finds a sync already running; OK only
	 * closes the dialog.
	 */
	private Dialog createSyncRunningDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sync_already_running)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			
			}
		});
		
		return builder.create();
	}
	
	
	/**
	 * Handed to the service as replyTo, so the service's replies are delivered to
	 * SyncMessageHandler on the main thread that created this field.
	 */
	public final Messenger messenger = new Messenger(new SyncMessageHandler());
	private AdController adController = null;
	/*
	 * Service Connection between progress activity and sync service.
	 */
	private ServiceConnection syncConnection = new ServiceConnection()
	{

		public void onServiceConnected(ComponentName className, IBinder service)
		{
			Messenger syncMessenger = new Messenger(service);
			// Progress is shown only once the send succeeds; a RemoteException dismisses it
			// instead, because no message 2 would arrive to close it.
			Message msg = Message.obtain(null, 1);
			msg.replyTo = messenger;
			try
			{
				syncMessenger.send(msg);
				progressDialog.setMessage(getResources().getString(R.string.drop_box_syncing));							
				progressDialog.show(); 
			} catch (RemoteException e)
			{
				progressDialog.dismiss();
			}

		}

		// Android calls this only when the connection is lost unexpectedly, not after
		// unbindService, so the progress dialog would otherwise never close.
		public void onServiceDisconnected(ComponentName className)
		{
			progressDialog.dismiss();
		}
	};

	/**
	 * The service is started as well as bound, so it keeps running after the handler unbinds on
	 * message 2.
	 */
	private void startSyncService()
	{
		if (SyncService.isRunning() == false)
		{				
			Intent syncIntent = new Intent(this, SyncService.class);
			syncIntent.putExtra("action", 5);
			ServiceUtil.startServiceCompat(this, syncIntent);
			bindService(syncIntent, syncConnection, BIND_AUTO_CREATE);
		}
		else
		{
			syncRunningDialog.show();
		}
	}
	
	/**
	 * The dialog is posted to the UI thread so callers on other threads can use this; the
	 * connectivity receiver is enabled first either way.
	 */
	public void showSyncPrompt()
	{
		setCloudReceiverEnabled(true);
		
		this.runOnUiThread(new Runnable() {
		    public void run() {
		    	syncPromptDialog.show();
				
		    }
		});
		
		
		
	}
	

	/**
	 * Action 1 starts the service without binding, so no progress is shown and no finished message
	 * comes back here.
	 */
	public void requestSync()
	{
		Intent syncIntent = new Intent(this, SyncService.class);
		syncIntent.putExtra("action", 1);		
		ServiceUtil.startServiceCompat(this, syncIntent);
	}
	
	public void setCloudReceiverEnabled (boolean enabled)
	{
		PackageManager pm = this.getApplicationContext().getPackageManager();
		ComponentName cn = new ComponentName(this, ConnectivityBroadcastReceiver.class); 
		   // The component state is persisted by the package manager; DONT_KILL_APP keeps the app
		   // process running while it changes.
		   pm.setComponentEnabledSetting(cn, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,  PackageManager.DONT_KILL_APP);
	}
	
	public void showProgress(String title)
	{
		progressDialog.setMessage(title);
		progressDialog.show();
	}

	/**
	 * Checks twice: here, and again in startSyncService after MobileDataWarning.checkAndRun
	 * decides whether to run the task, because a sync may start in between.
	 */
	public void startSync()
	{ 
		if (SyncService.isRunning() == false)
		{				
			taskRunner.checkAndRun(new Runnable() {
				public void run() {
					startSyncService();
				}
			});
		}
		else
		{
			syncRunningDialog.show();
		}
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.cloud_prefs_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// The Dropbox action gives the Dropbox title, and the fragment maps the same action to
		// cloudType 0; a null or any other action means Google Drive.
		String action = getIntent().getAction();
		if ((action != null) && (action.equals("com.solsalia.audiorecorder.cloud.DROPBOX")))
		{
		    titleRes = R.string.dropbox;
		}
		else
		{
		    titleRes = R.string.gdrive;
		}
		
		setTitle(titleRes);
		
		ServiceUtil.applyToolbarDefault(this);
		
		taskRunner = new MobileDataWarning(this);
		
		syncRunningDialog = createSyncRunningDialog();

	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(getResources().getString(R.string.drop_box_would_you_like_to_sync))
	    	.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) 
	    		{
	    			if (SyncService.isRunning() == false)
	    			{				
	    				
	    				taskRunner.checkAndRun(new Runnable() {
	    					public void run() {
	    						startSyncService();
	    					}
	    				});
	    			}
	    			else
	    			{
	    				syncRunningDialog.show();
	    			}
	    		}
	    	})
	    	.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			
	    		}
	    	});
	    	
	    	
	    syncPromptDialog = builder.create();
	    
		// Not cancelable, so only message 2, a failed send, a lost connection or dismissProgress
		// can close it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		
		adController = AdFactory.createBannerAd(this, PreferenceManager.getDefaultSharedPreferences(this), (ViewGroup) findViewById(R.id.adContainer));
		adController.load();
		
		// Each provider asks for its own permission set, decided by the same action test as the
		// title.
		if ((action != null) && (action.equals("com.solsalia.audiorecorder.cloud.DROPBOX")))
		{
			PermissionUtils.requestCloudStoragePermissions(this);			
		}
		else
		{
			PermissionUtils.requestCloudAccountPermissions(this);						
		}		
	
	}
	
	@Override
	protected void onDestroy()
	{
		adController.destroy();
		super.onDestroy();
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Only the home item finishes the activity, but true is returned for every item, which
	    // marks all of them as handled.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();  
	    }
	    return true;
	}
	
	@Override
	protected void onPause()
	{
		adController.pause();
		super.onPause();
	}
	
	@Override
	public void onResume()
	{		
		adController.resume();
		super.onResume();
		// The title is set again on every resume, as well as in onCreate.
		setTitle(titleRes);
	}
	
	class SyncMessageHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// sync finished
				case 2:
					
					// If no binding exists, for example when a second message 2 arrives,
					// unbindService throws. The empty catch swallows that, and the progress
					// dismissal is then skipped.
					try {
						unbindService(syncConnection);
							runOnUiThread(new Runnable() {
							  public void run() {
								
								if (progressDialog.isShowing())
								{
									progressDialog.dismiss();
								
								}
							  }
							});
						
			           
			           	
			        } catch (Exception e) {
			        }	
				
				break;
				default:
					super.handleMessage(msg);				
			}
		}
	}

	public void dismissProgress() {
		progressDialog.dismiss();
		
	}

}
