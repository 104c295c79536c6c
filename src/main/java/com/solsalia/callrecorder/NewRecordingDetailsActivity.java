/*
 * Shows the actions for one recording, rebuilt from the intent extras that
 * AbstractRecordingListActivity sends. Play, delete and share are always listed; save is added
 * only for status 0, and call only when there is a phone number. Because the optional rows shift
 * positions, the click handler maps them using hasSave and hasCall. Delete and save go through
 * RecordingsManager, close the screen and then refresh the status notification when that
 * preference is on, while play and share hand the file to other apps.
 */
package com.solsalia.callrecorder;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class NewRecordingDetailsActivity extends ListActivity {

	private RecordingEntry recordingEntry;
	private RecordingsManager recordingManager;
	private TextView callerTextView;
	private TextView timeTextView;
	private ArrayList<String> titles;
	private ArrayList<Integer> icons;
	private RecordingDetailsAdapter adapter;
	/**
	 * Records which optional rows were added, since position 3 means save when that row is present
	 * and call when it is not.
	 */
	private boolean hasSave;
	private boolean hasCall;
	/**
	 * The file path from the path extra, used for the MIME lookup and for the file URI in play and
	 * share.
	 */
	private String path;
	NotificationManager notificationManager;
	/**
	 * With a fixed id, each notify call replaces the previous notification instead of adding
	 * another.
	 */
	private final int MY_NOTIFICATION_ID=1234;
	private boolean onGoing;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recording_detail);
		recordingManager = new RecordingsManager(this);
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The ongoing_service_notification preference, default false, decides whether
		// sendNotification posts anything.
		onGoing = sharedPrefs.getBoolean("ongoing_service_notification",false);
		
		Intent intent = getIntent();
		// When an extra is missing, id and status default to -1 and time to 0. A status of -1 is
		// not 0, so no save row is offered.
		int id = intent.getIntExtra("id",-1);
		String name   = intent.getStringExtra("name");
		String phoneNumber  = intent.getStringExtra("phoneNumber");
		path  = intent.getStringExtra("path");
		long date  = intent.getLongExtra("time",0);
		int status = intent.getIntExtra("status", -1);
		recordingEntry = new RecordingEntry(id,name, path, phoneNumber, date,status);
		
		Resources res = getResources();
		titles = new ArrayList<String>();
		icons = new ArrayList<Integer>();
		hasCall = false;
		hasSave = false;
		titles.add(res.getString(R.string.rec_detail_play));
		icons.add(R.drawable.play);
		titles.add(res.getString(R.string.rec_detail_delete));
		icons.add(R.drawable.delete);
		titles.add(res.getString(R.string.rec_detail_share));
		icons.add(R.drawable.share);
		
		if (recordingEntry.getStatus() == 0) {
			titles.add(res.getString(R.string.rec_detail_save));
			icons.add(R.drawable.save);
			hasSave = true;
		}
		
		if (recordingEntry.getPhoneNumber() != null && recordingEntry.getPhoneNumber().length() > 0) {
			titles.add(res.getString(R.string.rec_detail_call));
			icons.add(R.drawable.call);
			hasCall = true;
		}
		
		// titles and icons are filled in step, so index i of each list describes the same row.
		adapter = new RecordingDetailsAdapter(this, R.layout.settings, titles, icons);
		setListAdapter(adapter);
		
		TextView textView=(TextView)findViewById(R.id.android_caller_txt);
		textView.append(recordingEntry.getContactName(this));
		
		TextView textView2=(TextView)findViewById(R.id.android_call_time_txt);
		textView2.append(recordingEntry.getRelativeTimeString(this));
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		    	Log.i("INFO", "position = " + position);
		    	// For example, with no save row but a phone number, the rows are play, delete,
		    	// share, call, so position 3 calls. When both optional rows are present, call
		    	// moves to position 4.
		    	switch (position) {
		    		case 0: playRecording(); break;
		    		case 1: deleteRecording(); break;
		    		case 2: shareRecording(); break;
		    		case 3: {
		    			if (hasSave) {
		    				saveRecording();
		    			} else if (hasCall) {
		    				callContact();
		    			}
		    			break;
		    		}
		    		case 4: if (hasCall) callContact(); break;
		    	}
		    }
		});	
	}
	
	public void shareRecording() {
		// getMimeTypeFromExtension returns null for an extension it doesn't know, which leaves the
		// share intent without a type.
		String extension = MimeTypeMap.getFileExtensionFromUrl(path);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType(mimeType);
		shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		startActivity(Intent.createChooser(shareIntent, "Share Recording"));
	}
	
	/**
	 * finish only marks the activity to close, and the method runs on, so the notification is
	 * rebuilt with the unsaved count after the delete.
	 */
	public void deleteRecording() {
		recordingManager.deleteRecording(recordingEntry);
		finish();
		sendNotification();
	}
	
	public void saveRecording() {
		recordingManager.saveRecording(recordingEntry);
		finish();
		sendNotification();
	}
	
	public void playRecording() {
		String extension = MimeTypeMap.getFileExtensionFromUrl(path);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		
		Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
		mediaIntent.setDataAndType(Uri.fromFile(new File(path)), mimeType);
		startActivity(mediaIntent);
		// The details screen closes as soon as the file is handed to a viewer.
		finish();
	}

	/**
	 * Rebuilds the notification with the current unsaved count and posts it only when onGoing is
	 * true.
	 */
	private void sendNotification() {
		if (onGoing) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent = new Intent(this, TabbedActivity.class);
		    Notification n  = new Notification(R.drawable.icon, String.format("Call Recorder Running"), System.currentTimeMillis());
		    n.setLatestEventInfo(getBaseContext(), "Call Recorder", "You have " + recordingManager.getUnsavedCount() + " new recordings", PendingIntent.getActivity(getBaseContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK) );
		    notificationManager.notify(MY_NOTIFICATION_ID, n);
		}
	}
	
	private void callContact() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.call));
		String contactName = recordingEntry.getName();
		String phoneNumber = recordingEntry.getPhoneNumber();
		// The confirmation names the contact when a non-empty name is set, and shows the raw
		// number otherwise.
		builder.setMessage(String.format(getResources().getString(R.string.callValidation),contactName != null && contactName.length() > 0 ? contactName : phoneNumber));
		builder.setCancelable(true);
		
		builder.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// ACTION_CALL dials straight away, so this dialog is the only confirmation before
				// the call is placed.
				String url = "tel:" + recordingEntry.getPhoneNumber() ;
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
				startActivity(intent);
			}
		});
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
}
