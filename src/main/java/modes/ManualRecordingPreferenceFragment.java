package modes;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;

import app.calls.support.RecordingModeState;

/**
 * Settings of the manual recording mode (manual_recording_mode_screen). The switch shows
 * auto_speaker_ui and stores the manual mode's own key, which
 * RecordingModePreferenceActivity.applyRecordingMode copies back when the mode is chosen.
 */
public class ManualRecordingPreferenceFragment extends PreferenceFragmentCompat implements
        Preference.OnPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.manual_recording_prefs, rootKey);
        findPreference("auto_speaker_ui").setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ServiceUtil.putBooleanPref(getActivity(), "auto_speaker_manual_mode", (Boolean) newValue);
        RecordingModeState.notifySettingsChanged(getActivity());
        return true;
    }
}
