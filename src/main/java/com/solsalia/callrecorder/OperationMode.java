/*
 * Maps operation mode names to their index numbers and back. getIndex and getName are inverses
 * over the three modes, and any other value throws NoSuchElementException with that value as the
 * message.
 */
package com.solsalia.callrecorder;

import java.util.NoSuchElementException;

public final class OperationMode {

	public static final int DEFAULT_RECORD_INDEX = 0;
	public static final int DEFAULT_IGNORE_INDEX = 1;
	public static final int DEFAULT_IGNORE_CONTACTS_INDEX = 2;
	
	public static final String DEFAULT_RECORD = "default-record";
	public static final String DEFAULT_IGNORE = "default-ignore";
	public static final String DEFAULT_IGNORE_CONTACTS = "default-ignore-contacts";
	
	public static final int getIndex(String mode) {
		// mode must not be null, because equals is called on it. For example,
		// getIndex("default-ignore") returns 1, and getName(1) returns "default-ignore".
		if (mode.equals(DEFAULT_RECORD))
			return DEFAULT_RECORD_INDEX;
		else if (mode.equals(DEFAULT_IGNORE))
			return DEFAULT_IGNORE_INDEX;
		else if (mode.equals(DEFAULT_IGNORE_CONTACTS))
			return DEFAULT_IGNORE_CONTACTS_INDEX;
		else throw new NoSuchElementException(mode);
	}
	
	public static final String getName(int mode) {
		switch(mode) {
		case DEFAULT_RECORD_INDEX:
			return DEFAULT_RECORD;
		case DEFAULT_IGNORE_INDEX:
			return DEFAULT_IGNORE;
		case DEFAULT_IGNORE_CONTACTS_INDEX:
			return DEFAULT_IGNORE_CONTACTS;
		default:
			throw new NoSuchElementException(new Integer(mode).toString());
		}
	}
}
