/*
 * Loads the recording policy once at construction: the speaker and notification flags and the
 * default mode from shared preferences. It also loads the phone numbers of every contact chosen to
 * record or to ignore, expanded through RecordingEntry.getContactNumbers and with dashes removed.
 * is2BRecorded decides each call against these snapshots. Later preference or list changes are
 * seen only by a new instance.
 */
package com.solsalia.callrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class RecordingSettings {

	private RecordingsManager recordingManager;
	private Context context;
	private boolean autoSpeaker;
	private boolean ongoingNotification;
	private int defaultMode;
	private ArrayList<String> ignoreList;
	private ArrayList<String> recordList;

	public RecordingSettings(Context context, RecordingsManager recordingManager) {
		this.recordingManager = recordingManager;
		this.context = context;
		autoSpeaker = false;
		ongoingNotification = false;

		ignoreList = new ArrayList<String>();
		recordList = new ArrayList<String>();

		loadSettings();
		loadRecordContacts();
		loadIgnoreContacts();
	}

	private void loadSettings() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		autoSpeaker = preferences.getBoolean("auto_speaker", true);
		ongoingNotification = preferences.getBoolean("ongoing_service_notification", false);

		String s = preferences.getString("default_mode", "0");
		// The mode is stored as a string and parsed here, so a non-numeric value throws
		// NumberFormatException from the constructor.
		defaultMode = new Integer(s);
	}

	private void loadRecordContacts() {
		recordList.clear();

		// Each selected contact can add several numbers, one per phone row, so the list can hold
		// more entries than there are contacts.
		ArrayList<ContactEntry> list = recordingManager.getContact2Record();
		for (ContactEntry c : list) {
			long id = c.getId();
			for (String s : RecordingEntry.getContactNumbers(context, id)) {
				recordList.add(normalPhoneNumber(s));
			}
		}
	}

	private void loadIgnoreContacts() {
		ignoreList.clear();

		ArrayList<ContactEntry> list = recordingManager.getContact2Ignore();
		for (ContactEntry c : list) {
			long id = c.getId();
			for (String s : RecordingEntry.getContactNumbers(context, id)) {
				ignoreList.add(normalPhoneNumber(s));
			}
		}
	}

	/**
	 * Removes only dashes, e.g. "555-123-4567" becomes "5551234567"; spaces, parentheses and a
	 * leading plus are kept.
	 */
	private String normalPhoneNumber(String number) {
		String[] parts = number.split("-");
		StringBuilder sb = new StringBuilder();
		for (String s : parts) {
			sb.append(s);
		}
		return sb.toString();
	}

	public boolean isAutoSpeakerOn() {
		return autoSpeaker;
	}

	public boolean isOngoingServiceNotificationOn() {
		return ongoingNotification;
	}

	/**
	 * For callType 1 the outgoing entry's stored number replaces the argument when such an entry
	 * exists. The lists match by exact string equality, so the number must already be free of
	 * dashes in the same format.
	 */
	public boolean is2BRecorded(int callType, String number) {
		boolean record = false;
		if (callType == 1) { // outgoing call
			// take the number from the outgoing entry
			RecordingEntry entry = recordingManager.getOutgoingEntry();
			if (entry != null) {
				number = entry.getPhoneNumber();
			}
		}
		switch (defaultMode) {
		case 0: // record all except ignored contacts
			if (isInIgnoreContacts(number)) {
				record = false;
			} else {
				record = true;
			}
			break;
		case 1: // record only selected contacts
			record = isInRecordContacts(number);
			break;
		// For example, an unknown number counts as not in contacts and is recorded, while a
		// contact missing from the record list is skipped.
		case 2: // record non-contacts and selected contacts
			if (isInContacts(number) && !isInRecordContacts(number)) {
				record = false;
			} else {
				record = true;
			}
			break;
		}
		return record;
	}

	private boolean isInContacts(String number) {
		String name = RecordingEntry.getContactName(context, number);
		// Relies on getContactName returning the number itself when no contact matches, so equal
		// to the number means not a contact.
		return name != null && name.length() > 0 && !name.equals(number);
	}

	private boolean isInIgnoreContacts(String number) {
		return ignoreList.contains(number);
	}

	private boolean isInRecordContacts(String number) {
		return recordList.contains(number);
	}

}
