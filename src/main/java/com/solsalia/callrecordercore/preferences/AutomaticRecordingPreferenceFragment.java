/*
 * Presents the automatic recording settings and keeps shared preferences, the recording mode and
 * the built-in recorder in step with them. onCreatePreferences must run first: it loads the
 * preference XML, caches the preference manager, context and VeldeLin instance, and attaches this
 * fragment as change and click listener. Changes that need confirmation are vetoed in
 * onPreferenceChange by returning false, and a dialog is shown. The dialog's button handlers apply
 * the outcome later with setChecked, which stores the value without calling the change listener
 * again. onResume works out again which contact list is enabled from the stored switch and
 * refreshes both count summaries.
 */
package com.solsalia.callrecordercore.preferences;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import app.veldelin.VeldeLin;
import app.calls.support.PermissionUtils;
import app.calls.support.RecordingModeState;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ContactActivity;
import com.solsalia.callrecordercore.ContactAutoSaveCounter;
import com.solsalia.callrecordercore.LayoutResolver;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.preferences.BasePreferenceFragment.WarningType;

public class AutomaticRecordingPreferenceFragment extends PreferenceFragmentCompat implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	/**
	 * Cached in onCreatePreferences; every lookup by key in the listeners and dialog handlers goes
	 * through it.
	 */
	private PreferenceManager preferenceManager = null;
	/**
	 * Key of the preference passed to the current listener call; it is only read within that same
	 * call.
	 */
	private String currentKey = "";
	private Intent contactsIntent = null;
	/**
	 * The hosting activity, captured in onCreatePreferences and used for preference reads and
	 * writes and for starting activities.
	 */
	private Context context = null;
	/**
	 * Return value of onPreferenceChange: true lets the new value be stored, false vetoes it so a
	 * dialog can decide.
	 */
	private boolean shouldUpdatePreference = false;
	Preference contactsToRecordPreference = null;
	Preference contactsToIgnorePreference = null;
	/**
	 * Holds only the built-in recorder dialog from showVeldeLinDialog; dialogs built by
	 * showWarningDialog are not stored here.
	 */
	private AlertDialog warningDialog = null;
	/**
	 * Package and activity of the device's call recording settings, read from VeldeLin; both stay
	 * empty when no VeldeLin instance exists, and an empty class changes the positive button text
	 * to OK.
	 */
	private String callRecorderPackage = "";
	private String callRecorderClass = "";
	private LayoutResolver viewFactory = null;
	/**
	 * May be null; the built-in recorder listeners are attached only when it exists and
	 * hasDirectory is true.
	 */
	private VeldeLin recordingSettings;

	/**
	 * Builds and shows a confirmation dialog for one warning type. The disable notice only
	 * informs, so it has just the positive button and can be closed by Back or an outside touch.
	 * Every other type also gets Cancel and cannot be closed any other way, so one of its two
	 * button handlers always settles the vetoed switch.
	 */
	protected void showWarningDialog(BasePreferenceFragment.WarningType warningType) {
		final WarningType type = warningType;
		final AlertDialog.Builder warningDialogBuilder = new AlertDialog.Builder(this.getActivity());
		warningDialogBuilder.setMessage(this.getDialogMessage(type));

		AutomaticRecordingPreferenceFragment.this.addPositiveButton(warningDialogBuilder, type);
		Dialog dialog;
		switch (type) {
			case open_call_recording_option_in_device_settings_for_disable:
				dialog = warningDialogBuilder.create();
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				break;
			default:
				// Other warnings also get a Cancel button.
				AutomaticRecordingPreferenceFragment.this.addCancelButton(warningDialogBuilder, type);
				dialog = warningDialogBuilder.create();
				dialog.setCancelable(false);
				break;
		}

		dialog.show();
		return;
	}

	/**
	 * Each handler acts on the type captured when the dialog was built, not on any later state of
	 * the fragment.
	 */
	private void addPositiveButton(AlertDialog.Builder warningDialogBuilder, final WarningType type) {
		// The positive action runs only while the fragment has an activity.
		warningDialogBuilder.setPositiveButton(this.getPositiveButtonText(type), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				if ((AutomaticRecordingPreferenceFragment.this.getActivity()) != null) {
					switch (type) {
						// Both device-settings types try to open the package and class taken from
						// VeldeLin. If no activity matches, including when both strings are
						// still empty, the dialer opens instead.
						case open_call_recording_option_in_device_settings_for_disable:
						case open_call_recording_option_in_device_settings:
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.setClassName(callRecorderPackage, callRecorderClass);
							try {
								context.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Log.e("AutomaticRecordinPrfFrg", "Unable to find call recording class in device", e);
								// Dial instead.
								Intent dialIntent = new Intent(Intent.ACTION_DIAL, null);
								ServiceUtil.startActivitySafely(
										AutomaticRecordingPreferenceFragment.this.getActivity(),
										dialIntent,
										"AutomaticRecordinPrfFrg");
							}
							break;

						// This is the confirmed path for turning contact recording off.
						// onPreferenceChange returned false, so the switch is still on here and is
						// turned off with setChecked(false) after default_mode is stored as "2".
						case dont_record_contacts_warning:
							AutomaticRecordingPreferenceFragment.this.setContactsFilterEnabled(false);
							// Mode 2 is the value stored when contact recording is turned off;
							// turning it on in onPreferenceChange stores 0.
							ServiceUtil.putStringPref(AutomaticRecordingPreferenceFragment.this.getActivity(),
									"default_mode", String.valueOf(2));
							RecordingModeState.notifySettingsChanged(AutomaticRecordingPreferenceFragment.this.getActivity());
							AutomaticRecordingPreferenceFragment.this.updateContactsSummaries();
							((TwoStatePreference)AutomaticRecordingPreferenceFragment.this.preferenceManager.findPreference("record_contacts_switch")).setChecked(false);
							break;

						// Enabling was vetoed in onPreferenceChange until confirmed, so it is
						// applied here with setChecked(true).
						case managed_built_in_recorder_warning:
							((TwoStatePreference)AutomaticRecordingPreferenceFragment.this.preferenceManager.findPreference("managed_built_in_recorder")).setChecked(true);
							break;
					}
				}
			}
		});
	}

	/**
	 * Cancel sets each vetoed switch to the value it already had, so no stored mode or contact
	 * filter changes; the disable notice never gets this button.
	 */
	private void addCancelButton(AlertDialog.Builder warningDialogBuilder, final WarningType type) {
		warningDialogBuilder.setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				switch (type) {
					case dont_record_contacts_warning:
						// Restore the contacts switch to ON.
						((TwoStatePreference)AutomaticRecordingPreferenceFragment.this.preferenceManager
								.findPreference("record_contacts_switch")).setChecked(true);
						break;
					case managed_built_in_recorder_warning:
						((TwoStatePreference)AutomaticRecordingPreferenceFragment.this.preferenceManager
								.findPreference("managed_built_in_recorder")).setChecked(false);
						break;
				}
			}
		});

	}

	/**
	 * Example: if VeldeLin gave no settings activity, callRecorderClass is empty and the
	 * device-settings dialog shows OK; with a class set it shows the call settings text instead.
	 */
	private String getPositiveButtonText(WarningType type) {
		String ret = "";

		switch (type) {
			case open_call_recording_option_in_device_settings:
			case open_call_recording_option_in_device_settings_for_disable:
				if (callRecorderClass.isEmpty()) {
					ret = getResources().getString(R.string.ok);
				} else {
					ret = getResources().getString(R.string.call_settings);
				}
				break;

			default:
				ret = getResources().getString(R.string.yes);
				break;
		}

		return ret;
	}

	/**
	 * Builds the message for each type; a type with no case here gets an empty message.
	 */
	private String getDialogMessage(WarningType type) {
		String ret = "";
		switch (type) {
			case dont_record_contacts_warning:
				ret = getResources()
						.getString(R.string.are_you_sure_dont_record_contacts);
				break;

			case managed_built_in_recorder_warning:
				ret = String.format("%s\n\n%s", getResources().getString(R.string.manage_Storage_explanation), getResources().getString(
						R.string.allow_delete_and_move));
				break;

			case open_call_recording_option_in_device_settings:
				ret = String.format("%s\n%s", getResources().getString(
						R.string.ask_to_open_call_recording_option_in_device_settings_4),
						getResources().getString(R.string.ask_to_open_call_recording_option_in_device_settings_2));
				break;
			case open_call_recording_option_in_device_settings_for_disable:
				ret = String.format("%s\n", getResources().getString(R.string.ask_to_open_call_recording_option_in_device_settings_3));
				break;
		}

		return ret;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Close any warning dialog if it is currently shown.
		if (warningDialog != null) {
			warningDialog.dismiss();
		}

		// The stored switch decides the lists' enabled state: on enables only the ignore list, off
		// only the record list.
		setContactsFilterEnabled(ServiceUtil.getBooleanPref(context, "record_contacts_switch", false));

		// Runs after the enabling above because a disabled list shows its default summary instead
		// of the count, and counts may have changed while ContactActivity was open.
		updateContactsSummaries();
	}

	/**
	 * Dispatches on the preference key. Example: turning record_contacts_switch off returns false
	 * and shows the warning; turning it on enables the ignore list, stores default_mode 0,
	 * notifies RecordingModeState and returns true.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		currentKey = preference.getKey();
		shouldUpdatePreference = true;
		if (currentKey.equals("record_contacts_switch")) {
			// The veto leaves the switch on until the dialog's positive button turns it off.
			if (((Boolean) newValue).booleanValue() == false) {
				shouldUpdatePreference = false;
				this.showWarningDialog(WarningType.dont_record_contacts_warning);
			} else {
				setContactsFilterEnabled(true);
				ServiceUtil.putStringPref(this.getActivity(), "default_mode",
						String.valueOf(0));
				RecordingModeState.notifySettingsChanged(this.getActivity());
				updateContactsSummaries();
			}
		} else if (currentKey.equals("auto_speaker_ui")) {
			onAutoSpeakerChanged(newValue);
		} else if (currentKey.equals("built_in_recorder")) {
			final boolean enableVeldeLin = Boolean.valueOf(newValue
					.toString()).booleanValue();

			if (enableVeldeLin) {
				// Enabling is always vetoed here; only the OK button of showVeldeLinDialog turns
				// the switch on.
				shouldUpdatePreference = false;
				// Check recording permission first.
				if (!PermissionUtils.hasRecordingPermissions(this.getActivity())) {
					PermissionUtils.requestBuiltinPermissions((AppCompatActivity)this.getActivity(), false);
					// The switch stays off and no dialog is shown; once permission is granted the
					// user has to toggle it again.
					return false;
				}
				// Inform user of built in recorder settings.
				showVeldeLinDialog();
			} else {
				// Disabling is kept at once: recording_mode becomes 1 and the two dependent
				// preferences are disabled.
				showWarningDialog(WarningType.open_call_recording_option_in_device_settings_for_disable);
				ServiceUtil.putIntPref(context, "recording_mode", 1);
				RecordingModePreferenceActivity.applyRecordingMode(this.getActivity(), 1);
				preferenceManager.findPreference("managed_built_in_recorder").setEnabled(false);
				preferenceManager.findPreference("use_number_parser").setEnabled(false);
				if (ServiceUtil.isSdkAtLeast(Build.VERSION_CODES.Q)) {
					ServiceUtil.checkVoiceCallMigration(context);
				}
			}
			// Reached both for enabling with permission and for disabling; the permission-request
			// branch has already returned.
			RecordingModeState.notifySettingsChanged(this.getActivity());
		} else if (currentKey.equals("managed_built_in_recorder")) {
			final boolean enableManagedVeldeLin = Boolean.valueOf(newValue
					.toString()).booleanValue();

			// Only enabling needs confirmation; switching managed mode off is stored at once
			// through the true return.
			if (enableManagedVeldeLin) {
				shouldUpdatePreference = false;
				this.showWarningDialog(WarningType.managed_built_in_recorder_warning);
			}
		} else if (currentKey.equals("use_number_parser")) {
			// The new value goes to VeldeLin at once, and the return value still stores it
			// in the preference.
			setNumberParserEnabled((Boolean)newValue);
		}

		// Keys without special handling keep true, so their new value is stored with no extra
		// work.
		return shouldUpdatePreference;
	}

	/**
	 * Stores the auto speaker choice under the key that matches the current recording mode.
	 * Example: with recording_mode 0 a true value goes to auto_speaker_manual_mode, with 1 or 2 it
	 * goes to auto_speaker, and any other mode stores nothing but still notifies.
	 */
	private void onAutoSpeakerChanged(Object value) {
		int recordingMode = ServiceUtil.getIntPref(context, "recording_mode", 1);
		if (recordingMode == 1 || recordingMode == 2) {
			ServiceUtil.putBooleanPref(context, "auto_speaker", (Boolean)value);
		} else if (recordingMode == 0) {
			ServiceUtil.putBooleanPref(context, "auto_speaker_manual_mode", (Boolean)value);
		}

		RecordingModeState.notifySettingsChanged(this.getActivity());
	}

	/**
	 * Opens ContactActivity with the list name as the type extra, so one activity serves both
	 * lists; it returns false for every key.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		currentKey = preference.getKey();

		if (currentKey.equals("contacts_to_record")) {
			contactsIntent = new Intent(this.getActivity(), ContactActivity.class);

			contactsIntent.putExtra("type", "contacts_to_record");
			ServiceUtil.startActivitySafely(context, contactsIntent, "AutomaticRecordinPrfFrg");

		} else if (currentKey.equals("contacts_to_ignore")) {
			contactsIntent = new Intent(this.getActivity(), ContactActivity.class);
			contactsIntent.putExtra("type", "contacts_to_ignore");
			ServiceUtil.startActivitySafely(context, contactsIntent, "AutomaticRecordinPrfFrg");
		}

		return false;
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Set before anything else here because the LayoutResolver, the VeldeLin instance and
		// later preference calls all read it.
		context = this.getActivity();
		viewFactory = new LayoutResolver((FragmentActivity)context);

		// Each key looked up below must exist in this XML, because the results are cast and used
		// without null checks.
		addPreferencesFromResource(R.xml.automatic_recording_prefs);

		preferenceManager = this.getPreferenceManager();

		Preference preference = null;

		preference = preferenceManager.findPreference("record_contacts_switch");
		preference.setOnPreferenceChangeListener(this); // Record switch

		preference = preferenceManager.findPreference("contacts_to_record");
		preference.setOnPreferenceClickListener(this); // Record contacts select
		preference = preferenceManager.findPreference("contacts_to_ignore");
		preference.setOnPreferenceClickListener(this); // Ignore contacts select

		preference = preferenceManager.findPreference("auto_speaker_ui");
		preference.setOnPreferenceChangeListener(this);

		// Built in recorder preferences
		Preference veldeLinCategory = (PreferenceCategory)preferenceManager.findPreference("built_in_recorder_category");
		Preference veldeLin = (TwoStatePreference)preferenceManager.findPreference("built_in_recorder");
		Preference managedVeldeLin = (TwoStatePreference)preferenceManager.findPreference("managed_built_in_recorder");
		Preference useNumberParser = (TwoStatePreference)preferenceManager.findPreference("use_number_parser");

		if (!CallSettings.isLicensed()) {
			// Use the alternative title.
			getActivity().setTitle(R.string.built_in_call_recorder_title_next);
			veldeLin.setTitle(R.string.built_in_call_recorder_title_next);
			veldeLinCategory.setTitle(R.string.built_in_call_recorder_title_next);
		}

		// Read once here; the package and class are reused by every later device-settings dialog.
		recordingSettings = VeldeLin.getInstance(context);
		if (recordingSettings != null) {
			callRecorderPackage = recordingSettings.getSettingsPackage();
			callRecorderClass = recordingSettings.getSettingsActivity();
		}
		// Listeners for the built-in group are attached only when hasDirectory is true. Otherwise
		// the whole group is hidden.
		if (recordingSettings != null && recordingSettings.hasDirectory()) {
			veldeLin.setOnPreferenceChangeListener(this);
			managedVeldeLin.setOnPreferenceChangeListener(this);
			useNumberParser.setOnPreferenceChangeListener(this);
			if (!recordingSettings.hasSettingsHandler()) {
				// If user can't auto manage any settings don't show the setting
				// for auto managed number parsing.
				useNumberParser.setVisible(false);
			}
			// When built_in_recorder is stored on, the managed option is enabled. The number
			// parser is enabled only when a settings handler exists.
			if (ServiceUtil.getBooleanPref(context, "built_in_recorder", false)) {
				managedVeldeLin.setEnabled(true);
				if (recordingSettings.hasSettingsHandler()) {
					useNumberParser.setEnabled(true);
				}
			}
		} else {
			// Hide the built in recorder options.
			veldeLinCategory.setVisible(false);
			veldeLin.setVisible(false);
			managedVeldeLin.setVisible(false);
			useNumberParser.setVisible(false);
		}

		contactsToRecordPreference = preferenceManager.findPreference("contacts_to_record");
		contactsToIgnorePreference = preferenceManager.findPreference("contacts_to_ignore");
		// Unlicensed builds hide both contact lists, auto speaker and the contacts switch.
		if (!CallSettings.isLicensed()) {
			contactsToRecordPreference.setVisible(false);
			contactsToIgnorePreference.setVisible(false);
			preference = preferenceManager.findPreference("auto_speaker_ui");
			preference.setVisible(false);
			preference = preferenceManager.findPreference("record_contacts_switch");
			preference.setVisible(false);
		}
	}

	/**
	 * Opens a CallDatabase on every call and counts the saved entries of both lists. It uses the
	 * two cached list preferences, so onCreatePreferences must have run first.
	 */
	private void updateContactsSummaries() {

		CallDatabase recordingsManager = new CallDatabase(getContext());
		ContactAutoSaveCounter contactsToRecordCounter = ContactAutoSaveCounter.create(getContext(), "contacts_to_record", recordingsManager);
		ContactAutoSaveCounter contactsToIgnoreCounter = ContactAutoSaveCounter.create(getContext(), "contacts_to_ignore", recordingsManager);

		updateContactsSummary(contactsToRecordCounter, contactsToRecordPreference, R.string.define_which_contacts_will_be_recorded, R.string.contacts_will_be_recorded);
		updateContactsSummary(contactsToIgnoreCounter, contactsToIgnorePreference, R.string.define_which_contacts_will_be_ignored, R.string.contacts_will_be_ignored);
	}

	/**
	 * The count shows only when it is positive and the preference is enabled. The enabled string must
	 * take one integer, so a count of 3 is formatted into it as 3.
	 */
	private void updateContactsSummary(ContactAutoSaveCounter counter, Preference preference, int defaultTitleResourceId, int enabledTitleResourceId) {

		int counterValue = counter.getCount();

		if (counterValue > 0 && preference.isEnabled()) {
			preference.setSummary(String.format(getString(enabledTitleResourceId), counterValue));
		} else {
			preference.setSummary(getString(defaultTitleResourceId));
		}
	}

	/**
	 * Kept in warningDialog so onResume can dismiss it.
	 */
	private void showVeldeLinDialog() {
		// Inform the user of recorder manager extra settings and allow user to
		// decide if he wants to use the feature.
		this.warningDialog = null;

		AlertDialog.Builder veldeLinDialogBuilder = new AlertDialog.Builder(context);
		// The layout comes from LayoutResolver, and the view ids looked up below must exist in it.
		View dialogView = getLayoutInflater().inflate(viewFactory.getLayoutResId(LayoutResolver.LayoutKey.DIALOG_BUILT_IN_RECORDER), null);

		// Get the dialog views.
		CheckBox manageRecorderCheckBox = (CheckBox)dialogView.findViewById(R.id.cb_managed_built_in_recorder);
		CheckBox useNumberParserCheckBox = (CheckBox)dialogView.findViewById(R.id.cb_use_number_parser);
		TextView dialogBody1 = (TextView)dialogView.findViewById(R.id.dialog_body);
		TextView dialogBody2 = (TextView)dialogView.findViewById(R.id.dialog_body_2);
		TextView title = (TextView)dialogView.findViewById(R.id.dialog_title);

		if (!CallSettings.isLicensed()) {
			// Use the alternative title.
			title.setText(String.format(getResources().getString(R.string.built_in_call_recorder_title_next)));
		}

		dialogBody1.setText(String.format("%s\n%s\n%s", getResources().getString(R.string.built_in_recorder_explanation_1),
				getResources().getString(R.string.built_in_recorder_explanation_2),
				getResources().getString(R.string.built_in_recorder_explanation_3)));

		dialogBody2.setText(getResources().getString(R.string.manage_Storage_explanation));

		// The check boxes start from the current switch values, so pressing OK without touching
		// them keeps the current choice.
		manageRecorderCheckBox.setChecked(((SwitchPreferenceCompat)preferenceManager.findPreference("managed_built_in_recorder")).isChecked());
		if (recordingSettings.hasSettingsHandler()) {
			useNumberParserCheckBox.setChecked(((SwitchPreferenceCompat)preferenceManager.findPreference("use_number_parser")).isChecked());
		} else {
			// Without a settings handler the number parser check box is hidden, and OK leaves that
			// switch unchanged.
			useNumberParserCheckBox.setVisibility(View.GONE);
		}

		// Populate the Alert dialog builder with specifics.
		veldeLinDialogBuilder.setView(dialogView).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Mode 2 is what this code stores for the built-in recorder; Cancel and disabling
				// store 1.
				ServiceUtil.putIntPref(context, "recording_mode", 2);
				RecordingModePreferenceActivity.applyRecordingMode(AutomaticRecordingPreferenceFragment.this.getActivity(), 2);

				preferenceManager.findPreference("managed_built_in_recorder").setEnabled(true);
				preferenceManager.findPreference("use_number_parser").setEnabled(true);

				((TwoStatePreference)AutomaticRecordingPreferenceFragment.this.preferenceManager.findPreference("built_in_recorder")).setChecked(true);
				((SwitchPreferenceCompat)AutomaticRecordingPreferenceFragment.this.preferenceManager.findPreference("managed_built_in_recorder"))
						.setChecked(manageRecorderCheckBox.isChecked());

				if (recordingSettings.hasSettingsHandler()) {
					((SwitchPreferenceCompat)AutomaticRecordingPreferenceFragment.this.preferenceManager.findPreference("use_number_parser"))
							.setChecked(useNumberParserCheckBox.isChecked());
					// Pushed to VeldeLin directly because setChecked does not run
					// onPreferenceChange, where this would otherwise happen.
					setNumberParserEnabled(useNumberParserCheckBox.isChecked());
				}

				// Let user know what to do next.
				showWarningDialog(WarningType.open_call_recording_option_in_device_settings);
				// Records the moment of enabling as epoch milliseconds.
				ServiceUtil.putLongPref(context, "built_in_recorder_last_recording_date", System.currentTimeMillis());

				RecordingModeState.notifySettingsChanged(context);
				if (ServiceUtil.isSdkAtLeast(Build.VERSION_CODES.Q)) {
					ServiceUtil.resetZeroRecordingConfig(context);
				}
			}
		}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Cancel keeps the built-in recorder off: it stores mode 1, disables the dependent
				// switches, and setChecked(false) matches the vetoed switch. Closing the dialog
				// with Back or an outside touch runs neither handler.
				ServiceUtil.putIntPref(context, "recording_mode", 1);
				preferenceManager.findPreference("managed_built_in_recorder").setEnabled(false);
				preferenceManager.findPreference("use_number_parser").setEnabled(false);
				((TwoStatePreference)preferenceManager.findPreference("built_in_recorder")).setChecked(false);
			}
		});

		this.warningDialog = veldeLinDialogBuilder.create();

		this.warningDialog.show();
	}

	/**
	 * recordingSettings is non-null whenever this runs, because both callers are reached only
	 * through listeners attached when the instance exists.
	 */
	private void setNumberParserEnabled(boolean enabled) {
		recordingSettings.applySettingsEnabled(enabled);
	}

	/**
	 * The two lists are mutually exclusive: true enables only the ignore list, false only the
	 * record list.
	 */
	private void setContactsFilterEnabled(boolean enabled) {
		preferenceManager.findPreference("contacts_to_record").setEnabled(!enabled);
		preferenceManager.findPreference("contacts_to_ignore").setEnabled(enabled);
	}
}
