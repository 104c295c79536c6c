/*
 * Integer codes for call direction; AudioRecorder.start compares its callType argument against
 * INCOMMING.
 */
package com.solsalia.callrecorder;

public interface CallType {
	public static final int INCOMMING = 0;
	public static final int OUTGOING = 1;
}
