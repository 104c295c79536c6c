/*
 * Forwards each telephony call state change to CallRecorderService.updateCallState, replacing a
 * null number with an empty string and passing false as the third argument.
 */
package com.solsalia.callrecorder;

import android.telephony.PhoneStateListener;
import android.util.Log;

/*
 * Listener for the phone state
 */
public class ListenToPhoneState extends PhoneStateListener {
	
	CallRecorderService service;
	
	public ListenToPhoneState(CallRecorderService service) {
		this.service = service;
	}
	
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		String sIncomingNumber = "";
		Log.i("telephony-example", "State changed: " + state);
		if (incomingNumber != null) {
			sIncomingNumber = incomingNumber.toString();
		}
		service.updateCallState(state, sIncomingNumber, false);
	}
}
