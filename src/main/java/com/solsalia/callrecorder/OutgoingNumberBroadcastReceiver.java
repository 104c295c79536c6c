/*
 * For a new outgoing call broadcast, reads the dialed number from the intent and passes it to
 * RecordingsManager.updateNewOutgoing; any other action is only logged.
 */
package com.solsalia.callrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OutgoingNumberBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("OutGoingNum", "Action is " + intent.getAction());
		RecordingsManager mgr = new RecordingsManager(context);
		// The action is compared without regard to case, and getAction must not be null, since
		// equalsIgnoreCase is called on it.
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_NEW_OUTGOING_CALL)) {
			String phonenbr = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			Log.d("OutGoingNum", "phonenbr is " + phonenbr);
			mgr.updateNewOutgoing(phonenbr);
		}
	}
}
