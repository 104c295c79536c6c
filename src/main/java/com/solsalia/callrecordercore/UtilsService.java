/*
 * Runs background jobs chosen by the integer "action" extra on the IntentService worker thread.
 * Action 1 opens the database read-only and calls updateRecords, action 2 reinitialises AppUtils
 * and refreshes the recording notifier, and other values do nothing.
 */
package com.solsalia.callrecordercore;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public class UtilsService extends IntentService {

	private int actionCode;
	private Context appContext = null;
	private DatabaseHelper database;

	public UtilsService() {
		super("WidgetService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this.getApplicationContext();
		// One DatabaseHelper is created per service instance and reused for each intent.
		database = new DatabaseHelper(appContext);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing "action" extra defaults to 1.
		actionCode = intent.getIntExtra("action", 1);
		switch (actionCode) {
		case 1:
			try {
				database.openReadOnly();
			} catch (SQLiteException exception) {
				Log.e("Sync Service",
						"Failed to open database file for read only",
						exception);
				// If the database cannot be opened, the error is logged and the update is skipped.
				break;
			}
			database.updateRecords();
			database.close();
			break;
		case 2:
			AppUtils.initialize();
			RecordingNotifier.getInstance(appContext).refresh();
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
