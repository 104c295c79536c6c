/*
 * Shows the inbox of unsaved recordings from RecordingsManager and clears the manager's inbox
 * dirty flag each time they load, so onResume reloads only once the flag is set again. The
 * delete_all menu item removes all unsaved recordings and reloads the list. On creation, a notice
 * about the inbox size limit is shown unless the user has turned it off.
 */
package com.solsalia.callrecorder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;

public class InboxActivity extends AbstractRecordingListActivity {

	private SharedPreferences sharedPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createDialog();
	}

	@Override
	protected ArrayList<RecordingEntry> getRecordings() {
		// The flag is cleared right after the list is read, so isDirty returns false until
		// something marks the inbox dirty again.
		ArrayList<RecordingEntry> list = recordingManager.getUnsaved();
		recordingManager.clearInboxDirty();
		return list;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.inbox_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete_all:
			// Reloading straight after the delete refreshes the list now instead of waiting for
			// onResume.
			recordingManager.deleteUnsaved();
			load();
			recordingManager.clearInboxDirty();
			break;
		}
		// Every item, handled or not, is passed on to super, and super's result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean isDirty() {
		return recordingManager.isInboxDirty();
	}

	private void createDialog() {
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The limit is stored as a string with a default of "10" and is used here only in the
		// message text.
		String inboxSize = sharedPrefs.getString("inbox_max_rec_limit", "10");
		if (sharedPrefs.getBoolean("inbox_limit_message", true)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String message = String.format(
					"In this version we limit the size of the inbox of incomming calls so you won't have to bother yourself with deleting old recordings. Currently your inbox size is %s. You may change the inbox size in the settings tab.",inboxSize);
			// Ok only closes the dialog. "Don't show again" stores inbox_limit_message as false,
			// so later onCreate calls skip the notice.
			builder.setMessage(message).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			}).setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					sharedPrefs = PreferenceManager.getDefaultSharedPreferences(InboxActivity.this);
					SharedPreferences.Editor e = sharedPrefs.edit();
					e.putBoolean("inbox_limit_message", false);
					e.commit();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

}
