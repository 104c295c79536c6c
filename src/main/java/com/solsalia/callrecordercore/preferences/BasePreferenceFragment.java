/*
 * Base class for the settings screens. onCreatePreferences fills the shared fields (context,
 * preference manager, shared preferences, resources, screen) and inflates one of two preference
 * XML files depending on the legacy flags. Subclasses call super before looking up their own
 * preferences. Both listener callbacks record the touched preference's key in key and accept the
 * action; subclasses call super and then branch on key. The fragment's view also gets a background
 * colour chosen by the stored theme.
 */
package com.solsalia.callrecordercore.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import app.device.rules.DeviceInfo;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.CallSettings;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    /**
     * Warning kinds that subclasses pass to their dialog helpers.
     */
    protected enum WarningType {
        recordingnotification, servicerun, bluetoothdisable, voice_call_warning, external_player, decrease_inbox_size_warning, dont_record_contacts_warning, managed_built_in_recorder_warning
        , open_call_recording_option_in_device_settings, open_call_recording_option_in_device_settings_for_disable, launch_accessibility_screen

    }
    /**
     * Set to the hosting activity in onCreatePreferences; null before that.
     */
    protected Context context;
    protected SharedPreferences sharedPreferences = null;
    protected ListPreference lp = null;
    protected PreferenceScreen preferenceScreen = null;
    protected PreferenceManager preferenceManager = null;
    /**
     * Holds the key of the last preference passed to either callback; empty until the first one.
     */
    protected String key = "";
    protected String title = "";
    protected Intent currentIntent = null;
    protected boolean redirected = false;
    protected Resources resources = null;
    protected AlertDialog.Builder dialogBuilder = null;
    protected String dialogMessage = "";
    /** The return value of onPreferenceChange in subclasses that defer a change to a dialog. */
    protected boolean allowChange = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // On SDK 11 or lower, the list dividers are removed by setting their height to 0.
        if (DeviceInfo.getSdkInt() <= 11)

        {
            setDividerHeight(0);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (ServiceUtil.isSdkAtLeast(16)) {
            // The theme is stored as a string and parsed, so a non-numeric value would throw
            // NumberFormatException. The default "0" gives the light background, 1 gives the dark
            // one, and any other number leaves the background unchanged.
            int theme = Integer.parseInt(ServiceUtil.getStringPref(getActivity(), "app-theme", "0"));
            switch (theme) {
                case 0: {
                    view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_material_light));
                    break;
                }
                case 1: {
                    view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_material_dark));
                }
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference arg0, Object arg1) {
        // Records the key for subclasses and returns true so the new value is always saved.
        key = arg0.getKey();
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference arg0) {
        key = arg0.getKey();
        return true;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The fields are filled before the XML is inflated, and preferenceScreen is read only
        // after inflation, so subclasses can use all of them once super returns.
        context = getActivity();
        preferenceManager = getPreferenceManager();
        resources = getResources();
        sharedPreferences = preferenceManager.getSharedPreferences();
        // Legacy flags select the pro preference XML; otherwise the standard one is loaded.
        if (CallSettings.hasLegacyFlags(getActivity())) {
            setPreferencesFromResource(R.xml.preferences_pro, rootKey);
        } else {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
        preferenceScreen = getPreferenceScreen();

    }

}
