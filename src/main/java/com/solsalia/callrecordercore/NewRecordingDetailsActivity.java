/*
 * Shows the details screen for one call recording, whose data arrives as intent extras, and lists
 * the actions that can be taken on it. onCreate may add a banner ad view and then calls load. load
 * builds a RecordingEntry from the extras, fills the header views, and builds parallel title and
 * icon lists that a RecordingDetailsAdapter renders. The click handler matches the clicked row's
 * text against the same resource strings to choose an action, so every title must stay distinct.
 * The ignore and auto-save toggles broadcast a refresh and run load again, and the list position
 * is carried in SettingsKeys.currentPosition across pauses and reloads.
 */
package com.solsalia.callrecordercore;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.viewpagerindicator.R;

import java.io.File;
import java.util.ArrayList;

public class NewRecordingDetailsActivity extends ListActivity {

	/**
	 * Each load call creates a new manager; it serves comment lookups, ignore and auto-save
	 * membership, delete and save.
	 */
	private RecordingsManager recordingManager;
	/**
	 * File path from the "path" extra; it is used for the file URIs when playing or sharing and
	 * for deriving the extension.
	 */
	private String path;
	private RecordingEntry recordingEntry;

	private AdView adView;

	private TextView callerTextView;
	private TextView timeTextView;
	NotificationManager notificationManager;

	private RecordingDetailsAdapter adapter;

	/**
	 * titles and icons are parallel: entry i of one pairs with entry i of the other, so every add
	 * must go to both lists or later rows show the wrong icon.
	 */
	private ArrayList<String> titles;
	private ArrayList<Integer> icons;

	SharedPreferences preferences = null;
	SharedPreferences sharedPrefs = null;
	/**
	 * Self reference that the anonymous listeners use to reach the activity's context.
	 */
	NewRecordingDetailsActivity NewRecordingDetailsActivityPTR = null;

	/**
	 * Filled by load; onResume reads the subject into its own local variable and leaves this field
	 * as it is.
	 */
	String commentSubject = "";
	View localView = null;

	Resources res = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewRecordingDetailsActivityPTR = this;
		// Window features must be requested before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		setContentView(R.layout.recording_detail);

		// create the AdMob view and put it into view
		if (false == SettingsKeys.ProVersion || true == sharedPrefs.getBoolean("enable_ads", false)) {
			adView = new AdView(this, AdSize.BANNER, "ADMOB_PUBLISHER_ID");
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.adContainer2);
			// set the position of ads at the bottom
			layout.setGravity(Gravity.BOTTOM);
			// populate the AdMob view
			layout.addView(adView);
		}

		// load runs after setContentView because it looks up views in the inflated layout.
		load();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// -1 when the extra is missing.
		int Id = getIntent().getIntExtra("id", -1);
		TextView txt = (TextView) findViewById(R.id.android_call_subject);
		String commentSubject = recordingManager.getCommentSubject(Id);

		// An empty subject hides the subject line so no blank gap is left.
		if (0 == commentSubject.length()) {
			txt.setVisibility(View.GONE);
		} else {
			txt.setVisibility(View.VISIBLE);
			txt.setText(commentSubject);
		}
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// adView is null when onCreate decided not to create it, so that case is skipped before
		// the ad conditions are checked again.
		if (adView != null && (false == SettingsKeys.ProVersion || true == sharedPrefs.getBoolean("enable_ads", false))) {
			AdRequest adRequest = new AdRequest();
			adView.loadAd(adRequest);
		}
	}

	/**
	 * Rebuilds the screen from the launching intent. It runs from onCreate and again after each
	 * list toggle, so every run creates a new manager, new lists, a new adapter and a new click
	 * listener.
	 */
	public void load() {
		// get the recordings manager
		recordingManager = new RecordingsManager(this);
		// get the recording data from the intent
		Intent intent = getIntent();
		int Id = intent.getIntExtra("id", -1);
		String name = intent.getStringExtra("name");
		String phoneNumber = intent.getStringExtra("phoneNumber");
		path = intent.getStringExtra("path");
		// Missing extras fall back to time 0, status -1, contact id 0 and call type 0.
		long date = intent.getLongExtra("time", 0);
		int status = intent.getIntExtra("status", -1);
		long contactid = intent.getLongExtra("contactid", 0);
		int callType = intent.getIntExtra("call_type", 0);
		String duration = intent.getStringExtra("call_duration");
		// get call comment
		commentSubject = recordingManager.getCommentSubject(Id);
		recordingEntry = new RecordingEntry(Id, name, path, phoneNumber, date, status, contactid, callType, duration,
				commentSubject);

		// Kept in a field because the click listener compares row text against these strings.
		res = getResources();
		// contact photo
		ShowContactPhoto(contactid);
		// in or out call
		ShowInOutCallIcon(callType);

		titles = new ArrayList<String>();
		icons = new ArrayList<Integer>();

		// play
		titles.add(res.getString(R.string.rec_detail_play));
		icons.add(R.drawable.play);
		// delete
		titles.add(res.getString(R.string.rec_detail_delete));
		icons.add(R.drawable.delete);
		// share
		titles.add(res.getString(R.string.rec_detail_share));
		icons.add(R.drawable.share);
		// save
		if (0 == recordingEntry.getStatus()) {
			titles.add(res.getString(R.string.rec_detail_save));
			icons.add(R.drawable.save);
		}
		// comment
		titles.add(res.getString(R.string.rec_detail_edit_comment));
		icons.add(R.drawable.edit);

		// calls history, only for known numbers
		if ((!recordingEntry.getPhoneNumber().contains("known"))) {
			titles.add(res.getString(R.string.rec_detail_contact_calls_history));
			icons.add(R.drawable.history);
		}

		// call
		if (recordingEntry.getPhoneNumber() == null || recordingEntry.getPhoneNumber().length() <= 0
				|| recordingEntry.getPhoneNumber().contains("Unknown")) {
		} else {
			titles.add(res.getString(R.string.rec_detail_call));
			icons.add(R.drawable.call);
		}

		// Contact id 0 (also the default) means no linked contact, so the card, ignore and
		// auto-save rows are replaced by a single add-contact row.
		if (contactid != 0) {
			titles.add(res.getString(R.string.rec_detail_contact_card));
			icons.add(R.drawable.contact);
			if (recordingManager.ContactInIgnoreList(contactid)) {
				titles.add(res.getString(R.string.rec_detail_remove_from_ignore_list));
				icons.add(R.drawable.contact_ignore_remove);
			} else {
				titles.add(res.getString(R.string.rec_detail_ignore_list));
				icons.add(R.drawable.contact_ignore_add);
			}
			// Auto save list
			if (recordingManager.ContactInAutoSaveList(contactid)) {
				// Non-Pro builds append " (Pro)" to the auto-save title; the click handler uses
				// contains instead of equals so both forms still match.
				if (false == SettingsKeys.ProVersion) {
					titles.add(res.getString(R.string.rec_detail_remove_from_autosave_list) + " (Pro)");
				} else {
					titles.add(res.getString(R.string.rec_detail_remove_from_autosave_list));
				}
				icons.add(R.drawable.autosave_remove);
			} else {
				if (false == SettingsKeys.ProVersion) {
					titles.add(res.getString(R.string.rec_detail_autosave_list) + " (Pro)");
				} else {
					titles.add(res.getString(R.string.rec_detail_autosave_list));
				}
				icons.add(R.drawable.autosave_add);
			}
		} else {
			// add contact card option
			titles.add(res.getString(R.string.rec_detail_add_contact_card));
			icons.add(R.drawable.contact);
		}

		// Example: status 0, a plain number and contact id 0 give 8 rows: Play, Delete, Share,
		// Save, Edit comment, History, Call, Add contact.
		adapter = new RecordingDetailsAdapter(this, R.layout.settings, titles, icons);
		setListAdapter(adapter);

		// find the views in the caller container
		TextView callerTextView = (TextView) findViewById(R.id.android_caller_txt);

		// Stays empty when there is no contact name but a number exists. For example, name "" and
		// number "123" show "123  ", while name "" and number "" show "Unknown".
		String PhoneName = "";
		if (0 == recordingEntry.getContactName(this).length()) {
			if (0 == recordingEntry.getPhoneNumber().length()) {
				PhoneName = "Unknown";
			}
		} else {
			PhoneName = recordingEntry.getContactName(this);
		}

		// The extension comes from the encoded path. For example, a path ending in "call.amr"
		// gives "amr", which is shown before the file size.
		Uri mediaUri = recordingEntry.encodePath(path);
		String epath = mediaUri.getEncodedPath();

		String FileExtension = MimeTypeMap.getFileExtensionFromUrl(epath);

		// set the text of the caller
		if (0 == recordingEntry.getPhoneNumber().length()) {
			callerTextView.setText(PhoneName);
		} else {
			callerTextView.setText(recordingEntry.getPhoneNumber() + "  " + PhoneName);
		}

		TextView txt1 = (TextView) findViewById(R.id.android_call_time_txt);
		txt1.setText(recordingEntry.getRelativeTimeString(this, true));
		txt1 = (TextView) findViewById(R.id.android_call_duration_txt);
		txt1.setText(recordingEntry.getCallDurationCapability(recordingEntry.getId()));
		txt1 = (TextView) findViewById(R.id.android_call_size_txt);
		txt1.setText(FileExtension + "  " + recordingEntry.getFileSize());

		// listener
		final ListView localListView = getListView();
		localListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are dispatched by text rather than position because the rows present vary
				// with status, number and contact.
				String ClickedItemName = localListView.getItemAtPosition(position).toString();
				// Stored so that a reload triggered by a toggle restores the selection.
				SettingsKeys.currentPosition = position;
				if (ClickedItemName.equalsIgnoreCase(res.getString(R.string.rec_detail_play))) {
					try {
						// With "boostvolume" on, the music stream is raised to its maximum before
						// playback is handed off; any failure is ignored so playback still starts.
						if (sharedPrefs.getBoolean("boostvolume", false)) {
							AudioManager mgr = (AudioManager) NewRecordingDetailsActivityPTR.getBaseContext()
									.getSystemService(Context.AUDIO_SERVICE);
							int streamMaxVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
							mgr.setStreamVolume(AudioManager.STREAM_MUSIC, streamMaxVolume, 0);
						}
					} catch (Exception e) {
					}
					playRecording();
				} else if (ClickedItemName.equalsIgnoreCase(res.getString(R.string.rec_detail_delete))) {
					deleteRecording();
				} else if (ClickedItemName.equalsIgnoreCase(res.getString(R.string.rec_detail_share))) {
					shareRecording(Id);
				} else if (ClickedItemName.equalsIgnoreCase(res.getString(R.string.rec_detail_save))) {
					saveRecording();
				} else if (ClickedItemName.equalsIgnoreCase(res.getString(R.string.rec_detail_edit_comment))) {
					editComment(Id);
				} else if (ClickedItemName.equalsIgnoreCase(res.getString(R.string.rec_detail_contact_calls_history))) {
					if (!recordingEntry.getPhoneNumber().contains("known")) {
						Intent returnToHistory = new Intent(NewRecordingDetailsActivity.this, HistoryActivity.class);
						returnToHistory.putExtra("Phone_Number", recordingEntry.getPhoneNumber());
						startActivity(returnToHistory);
					}
				} else if (ClickedItemName.equalsIgnoreCase(res.getString(R.string.rec_detail_call))) {
					callContact();
				} else if (ClickedItemName.equalsIgnoreCase(res.getString(R.string.rec_detail_contact_card))) {
					OpenContactCard();
				} else if (ClickedItemName.equalsIgnoreCase(res.getString(R.string.rec_detail_add_contact_card))) {
					CreateNewContactCard();
				} else if (ClickedItemName.equalsIgnoreCase(res.getString(R.string.rec_detail_remove_from_ignore_list))
						|| ClickedItemName.equalsIgnoreCase(res.getString(R.string.rec_detail_ignore_list))) {
					AddRemoveFromIgnoreList(contactid);
				} else if (ClickedItemName.contains(res.getString(R.string.rec_detail_remove_from_autosave_list))
						|| ClickedItemName.contains(res.getString(R.string.rec_detail_autosave_list))) {
					// Non-Pro builds open the Pro listing instead; if no activity handles the URI,
					// the exception is ignored.
					if (true == SettingsKeys.ProVersion) {
						AddRemoveFromAutoSaveList(contactid);
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SettingsKeys.PlayMarketProLocation));
						// starting activity to open PLAY MARKET or Browser
						try {
							startActivity(intent);
						} catch (Exception e) {
						}
					}
				}
			}
		});

		// Restores the position saved by onPause or the last click; 0 is skipped because the list
		// already starts at the top.
		if (SettingsKeys.currentPosition != 0) {
			localListView.setSelection(SettingsKeys.currentPosition);
		}
	}

	public void ShowContactPhoto(long contactid) {
		ImageButton image = (ImageButton) findViewById(R.id.imageView1);
		// Falls back to the default image when openPhoto returns null.
		if (contactid > -1) {
			Bitmap bm = RecordingEntry.openPhoto(contactid, getBaseContext(), true);
			if (bm != null) {
				image.setImageBitmap(bm);
			} else {
				image.setImageResource(R.drawable.contact_68x68);
			}
		} else {
			image.setImageResource(R.drawable.contact_68x68);
		}
	}

	public void ShowInOutCallIcon(int callType) {
		ImageView image = (ImageView) findViewById(R.id.imageView2);
		// 0 means incoming and 1 means outgoing; any other value leaves the image from the layout
		// unchanged.
		if (callType == 0) {
			image.setImageResource(R.drawable.in_call);
		} else if (callType == 1) {
			image.setImageResource(R.drawable.out_call);
		}
	}

	/**
	 * Makes the same choice as the menu: open the card when a contact is linked, otherwise offer
	 * to add one.
	 */
	public void onContactPhotoClick(View view) {
		if (recordingEntry.getContactId() != 0) {
			OpenContactCard();
		} else {
			CreateNewContactCard();
		}
	}

	@Override
	protected void onPause() {
		// save current visible position
		SettingsKeys.currentPosition = getListView().getFirstVisiblePosition();
		super.onPause();
	}

	/**
	 * Toggles the contact's membership and broadcasts the refresh action so listeners can update.
	 * It then reloads so the menu row flips between add and remove.
	 */
	public void AddRemoveFromIgnoreList(long contactId) {
		if (recordingManager.ContactInIgnoreList(contactId)) {
			recordingManager.deleteIgnoreContact(contactId);
		} else {
			recordingManager.addContact2Ignore(contactId);
		}
		Intent intent = new Intent();
		intent.setAction("solsalia.callrecorder.custom.intent.REFRASH.RECORDING.SETTINGS");
		sendBroadcast(intent);
		load();
	}

	/**
	 * Same toggle, broadcast and reload as the ignore list, applied to the auto-save list.
	 */
	public void AddRemoveFromAutoSaveList(long contactId) {

		if (recordingManager.ContactInAutoSaveList(contactId)) {
			recordingManager.deleteAutoSaveContact(contactId);
		} else {
			recordingManager.addContact2AutoSave(contactId);
		}
		Intent intent = new Intent();
		intent.setAction("solsalia.callrecorder.custom.intent.REFRASH.RECORDING.SETTINGS");
		sendBroadcast(intent);
		load();
	}

	public void OpenContactCard() {
		// Opens the contact by appending its id to the contacts content URI.
		Intent localIntent = new Intent("android.intent.action.VIEW");
		Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
				String.valueOf(recordingEntry.getContactId()));
		localIntent.setData(uri);
		startActivity(localIntent);
	}

	public void CreateNewContactCard() {
		// Opens the system insert-contact screen with the recording's number prefilled.
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, recordingEntry.getPhoneNumber());
		int PICK_CONTACT = 100;
		startActivityForResult(intent, PICK_CONTACT);
	}

	// Edit custom comment
	private void editComment(int Id) {
		// When the user returns from here, onResume reads the subject again and shows any change.
		Intent intent = new Intent(this, CommentsActivity.class);
		intent.putExtra("id", Id);
		startActivity(intent);
	}

	public void shareRecording(int Id) {
		// get the extension of sound recording
		Uri mediaUri = recordingEntry.encodePath(path);
		String epath = mediaUri.getEncodedPath();

		String extension = MimeTypeMap.getFileExtensionFromUrl(epath);

		// mime type of sound recording
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		String commentSubjectString = recordingManager.getCommentSubject(Id);
		String commentBodyString = recordingManager.getCommentBody(Id);
		shareIntent.setType(mimeType);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		if (!"".equals(commentSubjectString)) {
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, commentSubjectString);
		}
		if (!"".equals(commentBodyString)) {
			shareIntent.putExtra(Intent.EXTRA_TEXT, commentBodyString);
		}

		try {
			// If no chooser target can be started, a toast is shown instead of crashing.
			startActivity(Intent.createChooser(shareIntent, "Share Recording"));
		} catch (Exception ex) {
			// share failed
			String msg = "Failed to share!" + "\n" + "Please use external program to share this file.";

			Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
		}
	}

	public void deleteRecording() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled by pressing back, so the user must answer Yes or Cancel.
		// Yes deletes through the manager and closes the screen.
		String message = String.format("Are you sure you want to delete this recording?");

		builder.setMessage(message).setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// remove the recording
						recordingManager.deleteRecording(recordingEntry);
						finish();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// user canceled delete so not going to delete.
						return;
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	public void saveRecording() {
		// The screen closes after saving, so the Save row is not shown again for this entry.
		recordingManager.saveRecording(recordingEntry);
		finish();
	}

	public void playRecording() {
		// get the uri of the file

		Uri mediaUri = recordingEntry.encodePath(path);
		String epath = mediaUri.getEncodedPath();

		String extension = MimeTypeMap.getFileExtensionFromUrl(epath);

		MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		Intent mediaIntent = new Intent(Intent.ACTION_VIEW);

		File File2Play = new File(path);
		// The type is chosen by substring match on the extension, and "video/3gpp" is the default
		// for anything else. For example, "WAV" lowers to "wav" and gives "audio/wav".
		String StrFileType = "video/3gpp";
		if (extension.toLowerCase().contains("3gp")) {
			StrFileType = "video/3gpp";
		} else if (extension.toLowerCase().contains("amr")) {
			StrFileType = "audio/amr";
		} else if (extension.toLowerCase().contains("wav")) {
			StrFileType = "audio/wav";
		}

		mediaIntent.setDataAndType(Uri.fromFile(File2Play), StrFileType);

		try {
			startActivity(mediaIntent);
		} catch (Exception ex) {
			// playback failed
			String msg = "Failed to play!" + "\n" + "Please use external player to play this file.";

			Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
		}

		// The screen closes whether the player started or the failure toast was shown.
		finish();
	}

	private void callContact() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String message = null;
		builder.setTitle(this.getResources().getString(R.string.call));

		String contactName = recordingEntry.getName();
		String phoneNumber = recordingEntry.getPhoneNumber();
		String callValidation = getResources().getString(R.string.callValidation);

		// callValidation is formatted with the contact name, or with the number when the name is
		// null or empty.
		message = String.format(callValidation, contactName != null && contactName.length() > 0 ? contactName
				: phoneNumber);

		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// ACTION_CALL dials at once without a dialer confirmation, which is why the dialog
				// asks first.
				String url = "tel:" + recordingEntry.getPhoneNumber();
				Intent intent = new Intent(Intent.ACTION_CALL, android.net.Uri.parse(url));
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
