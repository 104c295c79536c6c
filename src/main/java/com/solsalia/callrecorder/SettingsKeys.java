/*
 * Settings-table row names for the inbox and archive dirty flags.
 */
package com.solsalia.callrecorder;

public class SettingsKeys
{
	public static final String DB_INBOX_DIRTY = "db-inbox-dirty";
	public static final String DB_ARCHIVE_DIRTY = "db-archive-dirty";
}
