/*
 * Lists recordings that a subclass supplies through getRecordings, using a RecordingAdapter, and
 * reloads in onResume when isDirty returns true. Tapping a row logs its phone number and opens
 * NewRecordingDetailsActivity, passing the entry's fields as intent extras.
 */
package com.solsalia.callrecorder;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public abstract class AbstractRecordingListActivity extends ListActivity {
	private ArrayList<RecordingEntry> recordings;
	private RecordingAdapter adapter;
	protected static final int LOADING_DIALOG_ID = 0;
	protected RecordingsManager recordingManager;

	@Override
	public void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);
		setContentView(R.layout.inbox);
		recordingManager = new RecordingsManager(this);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RecordingEntry r = (RecordingEntry)getListAdapter().getItem(position);
				Log.i("INFO", r.getPhoneNumber());
				showDetails(r);
			}
		});		
		
		load();
	}

	/**
	 * The extra keys name, phoneNumber, time, path, id and status must match the keys
	 * NewRecordingDetailsActivity reads. The time extra carries the date as epoch milliseconds
	 * from getDate().getTime().
	 */
	private void showDetails(RecordingEntry r) {
		Intent intent = new Intent(this, NewRecordingDetailsActivity.class);
		intent.putExtra("name",r.getContactName(this));
		intent.putExtra("phoneNumber",r.getPhoneNumber());
		intent.putExtra("time",r.getDate().getTime());
		intent.putExtra("path",r.getFilePath());
		intent.putExtra("id",r.getId());
		intent.putExtra("status", r.getStatus());
		startActivity(intent);
	}

	/**
	 * A fresh adapter replaces the old one on each call, so removed or added recordings show up
	 * after a reload.
	 */
	protected void load() {
		showDialog(LOADING_DIALOG_ID);
		recordings = getRecordings();
		adapter = new RecordingAdapter(this, R.layout.recording, recordings);
		setListAdapter(adapter);
		dismissDialog(LOADING_DIALOG_ID);
	}

	protected abstract ArrayList<RecordingEntry> getRecordings();
	protected abstract boolean isDirty();

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case LOADING_DIALOG_ID:
			ProgressDialog pd = new ProgressDialog(this);
			// Unlike the loading dialog in the contact list, this one can be dismissed with the
			// back key.
			pd.setCancelable(true);
			pd.setMessage("Loading please wait...");
			dialog = pd;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isDirty()) {
			load();
		}
	}

}
