/*
 * Drives the recording settings screen. It reacts to changes of file type, audio source, audio
 * method, the automatic-configuration switch, the preset list and the bluetooth switch, writes the
 * resolved values through ServiceUtil and the preset controller, and keeps the affected summaries
 * in step through updateSummary. onCreatePreferences wires the listeners and fills the method and
 * preset lists. onResume rebuilds the file type choices and enabled states from the stored switch
 * each time the screen returns. onPreferenceChange returns allowChange, which a handler clears
 * when a confirmation dialog must decide; that dialog's positive button then sets the preference
 * itself. Delay and loudness are edited in their own seek bar dialogs.
 */
package com.solsalia.callrecordercore.preferences;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.introscreen.Android10ConfigurationIntro;
import com.solsalia.callrecordercore.introscreen.IntroductionActivity;

import app.device.rules.DeviceInfo;
import app.device.rules.FeatureChecks;
import app.calls.support.PermissionUtils;
import config.AccessibilityServiceController;
import config.PresetConfig;

import java.util.ArrayList;
import java.util.Arrays;

public class RecordingPreferenceFragment extends BasePreferenceFragment {

    /**
     * Static so that the static nested LoudnessFragment can refresh its summary. It is assigned in
     * onCreatePreferences, so it holds the preference of the most recently created fragment.
     */
    private static Preference loudnessPreference;
    private static Preference automaticConfigPreference;

    private ListPreference audioSourcePreference = null;
    private ListPreference fileTypePreference = null;
    private ListPreference audioMethodPreference = null;
    /**
     * Obtained in onCreatePreferences. onResume and most change handlers call it without a null
     * check, so they assume that setup has already run.
     */
    private AccessibilityServiceController presetManager = null;
    /**
     * The root preference screen. It is used to enable or disable the preset list and, below SDK
     * 16, the file type.
     */
    private PreferenceScreen recordingScreen = null;
    private ListPreference presetsListPreference = null;
    /**
     * previousPresetId and pendingFlag are saved by onPresetsListChanged before a new preset is
     * applied. onResume passes them to applyPresetSelection to put that preset back when
     * Android10ConfigurationIntro.source names this fragment, and clears both afterwards.
     */
    private int previousPresetId = 0;
    private boolean pendingFlag = false;


    /**
     * Dialog fragment with one seek bar for the loudness level. The bar starts at the level
     * ServiceUtil reports. The value is stored only when the user lifts the finger, and the
     * screen's loudness summary is then refreshed through the static loudnessPreference.
     */
    public static class LoudnessFragment extends androidx.fragment.app.DialogFragment {

        private PreferenceManager settingsPreference = null;

        /**
         * The progress and the label are set before the listener is attached, so the initial value
         * is shown without going through onProgressChanged.
         */
        private void setupLoudnessSeekBar(View layout, int seekBarId, int textId, int value) {
            SeekBar seekBar = layout.findViewById(seekBarId);
            seekBar.setProgress(value);
            final TextView textLevel = layout.findViewById(textId);
            textLevel.setText(String.format("%d", value));

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Holds the last value reported while dragging. setProgress runs before this
                // listener is attached, so it starts from the initial value.
                int progressChanged = value;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Dragging only updates the label; nothing is saved until onStopTrackingTouch.
                    progressChanged = progress;
                    textLevel.setText(String.format("%d", progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                    // The summary is read back from ServiceUtil instead of being taken from
                    // progressChanged, so it shows what was actually stored. This step is skipped
                    // when setSettingsPreference was never called; onPreferenceClick calls it
                    // before showing the dialog.
                    ServiceUtil.setLoudnessLevel(getActivity(), progressChanged);
                    if (settingsPreference != null) {
                        loudnessPreference.setSummary(
                                String.format("%d", ServiceUtil.getLoudnessLevel(getActivity())));
                    }
                }
            });
        }

        public void setSettingsPreference(PreferenceManager settingsPreference) {
            this.settingsPreference = settingsPreference;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View layout = inflater.inflate(R.layout.loudness_seekbar, container);
            setupLoudnessSeekBar(layout, R.id.seekBarLoudness, R.id.textLoudnessLevel,
                    ServiceUtil.getLoudnessLevel(getActivity()));
            return layout;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // requestFeature has to run before the dialog's content is set, which happens after
            // onCreateDialog returns; calling it later would throw.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

    }


    /**
     * Asks ServiceUtil which audio method applies in the current mode (presets or manual) and
     * rebuilds the file type choices for that method. It is used by onResume and by the presets
     * reset dialog.
     */
    private void refreshFileTypes(boolean isAutomatic) {

        int formatValue = ServiceUtil.getAudioMethodForPreset(getActivity(), isAutomatic);
        populateFileTypeEntries(isAutomatic, formatValue);
    }

    /**
     * Rebuilds the file type list from the full FileTypeModes labels and FileTypeModeValues
     * values, drops one format depending on the audio method, and moves the stored file type off
     * that format when needed. Method 1 in automatic mode drops WAV (value 2). Any other method on
     * SDK 16+ drops 3GP (value 0). Method 1 in manual mode keeps the full list. For example,
     * automatic mode on SDK 21 with preset method 1 and file_type "2" removes WAV and sets the
     * value to 4, shown as MP4.
     */
    private void populateFileTypeEntries(boolean isAutomatic, int audioFormat) {

        ListPreference currentPref = (ListPreference) preferenceManager.findPreference("file_type");
        ArrayList<CharSequence> filtered = new ArrayList<CharSequence>(
                Arrays.asList(getResources().getStringArray(R.array.FileTypeModes)));
        ArrayList<CharSequence> filteredValues = new ArrayList<CharSequence>(
                Arrays.asList(getResources().getStringArray(R.array.FileTypeModeValues)));

        if (audioFormat == 1) {
            if (isAutomatic) {
                String automaticMethod_s = "WAV";
                removeEntry(filtered, automaticMethod_s);
                int automaticMethod_v = 2;
                removeEntry(filteredValues, String.valueOf(automaticMethod_v));

                // The replacement below is decided by the preset method stored under
                // audio_method_presets, not by the audioFormat argument.
                int prefAudioMethod = Integer.parseInt(
                        ServiceUtil.getStringPref(getActivity(), "audio_method_presets",
                                String.valueOf(1)));

                // WAV is replaced by 3 (AAC) below SDK 18 and by 4 (MP4) from SDK 18 on, the same
                // split that updateFileTypeForMethod uses.
                if (ServiceUtil.isSdkBelow(18)) {
                    int currentFormat = Integer.parseInt(
                            ServiceUtil.getStringPref(getActivity(), "file_type",
                                    ServiceUtil.getDefaultFileTypeString()));

                    if (prefAudioMethod == 1) {
                        if (currentFormat == 2) {
                            setFileTypeValue(3);
                        }
                    }
                } else {
                    int currentFormat = Integer.parseInt(
                            ServiceUtil.getStringPref(getActivity(), "file_type",
                                    ServiceUtil.getDefaultFileTypeString()));

                    if (prefAudioMethod == 1) {
                        if (currentFormat == 2) {
                            setFileTypeValue(4);
                        }
                    }
                }
            }
        } else {
            // Below SDK 16 nothing is removed for these methods.
            if (DeviceInfo.getSdkInt() >= 16) {
                String automaticMethod_s = "3GP";
                removeEntry(filtered, automaticMethod_s);
                int automaticMethod_v = 0;
                removeEntry(filteredValues, String.valueOf(automaticMethod_v));

                // This branch reads the value from the list preference itself, not from the stored
                // prefs. A current 3GP value is replaced with ServiceUtil's default file type
                // string.
                int currentFormat = Integer.parseInt(currentPref.getValue());
                if (currentFormat == 0) {
                    setListPreferenceValue("file_type",
                            ServiceUtil.getDefaultFileTypeString());
                }
            }
        }

        // Labels and values are matched by position, which is why each removal above is applied to
        // both lists.
        CharSequence[] c = new CharSequence[filtered.size()];
        CharSequence[] d = new CharSequence[filtered.size()];
        currentPref.setEntries(filtered.toArray(c));
        currentPref.setEntryValues(filteredValues.toArray(d));
    }

    /**
     * Offers Default plus numbered methods. The highest method is 4 when FeatureChecks reports
     * usesAudioMode on SDK 23+, and 2 on SDK 16+. On older SDKs the method returns and leaves the
     * list untouched; onCreatePreferences removes this preference there. On SDK 21 without audio
     * mode, for example, the labels are the default_word string, then the method string with 1 and
     * with 2, and the values are 0, 1 and 2.
     */
    private void populateAudioMethods() {

        int maxChoice = 0;
        DeviceInfo device = new DeviceInfo(context);
        FeatureChecks feature = new FeatureChecks(device);
        if (feature.usesAudioMode() && ServiceUtil.isSdkAtLeast(23)) {
            maxChoice = 4;
        } else if (ServiceUtil.isSdkAtLeast(16)) {
            maxChoice = 2;
        } else {
            return;
        }
        ListPreference currentPref = (ListPreference) preferenceManager.findPreference("audio_method_view");

        ArrayList<CharSequence> filtered = new ArrayList<CharSequence>();
        ArrayList<CharSequence> notFiltered = new ArrayList<CharSequence>();

        // Value i always matches the number in label i. onAudioMethodChanged treats value 0 as
        // "use the default preset's method".
        for (int i = 0; i <= maxChoice; ++i) {
            if (i == 0) {
                filtered.add(String.format("%s", resources.getString(R.string.default_word)));
            } else {
                filtered.add(String.format("%s %d",
                        resources.getString(R.string.method), i));
            }
            notFiltered.add(String.valueOf(i));
        }

        CharSequence[] c = new CharSequence[filtered.size()];
        currentPref.setEntries(filtered.toArray(c));
        c = new CharSequence[notFiltered.size()];
        currentPref.setEntryValues(notFiltered.toArray(c));
    }

    /**
     * Fills the preset list. Entry 0 is the default. Each later preset is listed as the
     * configuration string plus its index, unless the controller marks it hidden. Nothing happens
     * when presetManager is null.
     */
    private void populatePresetEntries() {

        if (presetManager != null) {
            ArrayList<CharSequence> filtered = new ArrayList<CharSequence>();
            ArrayList<CharSequence> filteredValues = new ArrayList<CharSequence>();

            int presetCount = presetManager.getPresetCount();
            int availableSlots = presetCount;

            // Hidden presets shrink the slot count, which also sizes the entry arrays
            for (int index = 0; index < presetCount; ++index) {

                if (index == 0) {
                    filtered.add(resources.getString(R.string.default_word));

                    filteredValues.add(String.format("%d", 0));
                } else {

                    boolean hiddenPreset = presetManager.isPresetHidden(index);
                    if (!hiddenPreset) {

                        filtered.add(String.format("%s %s",
                                resources.getString(R.string.configuration),
                                String.format("%d", index)));

                        filteredValues.add(String.valueOf(index));

                    } else {
                        availableSlots--;
                    }
                }
            }
            // availableSlots equals the number of entries added, because only skipped presets
            // decrement it. With 4 presets and preset 2 hidden, the values are 0, 1 and 3, and
            // both arrays hold 3 items.
            CharSequence[] c = new CharSequence[availableSlots];
            presetsListPreference.setEntries(filtered.toArray(c));

            CharSequence[] d = new CharSequence[availableSlots];
            presetsListPreference.setEntryValues(filteredValues.toArray(d));
        }
    }

    /**
     * Switches the screen between preset mode and manual mode. In preset mode the preset list is
     * enabled, source and method are locked, their summaries read as automatic, and loudness shows
     * the stored preset loudness, falling back to the current preset's own level. In manual mode
     * the reverse applies: summaries are rebuilt from the manual prefs, and the source list's
     * value is set from the stored source.
     */
    private void applyAutomaticConfiguration(boolean flag) {

        if (flag) {
            recordingScreen.findPreference("presets_list").setEnabled(true);
            audioSourcePreference.setEnabled(false);
            if (audioMethodPreference != null) {
                audioMethodPreference.setEnabled(false);
            }
            // Below SDK 16 the file type is set from the preset method by onAutomaticConfigChanged
            // and onPresetsListChanged, so it is locked while presets are active.
            if (ServiceUtil.isSdkBelow(16)) {
                recordingScreen.findPreference("file_type").setEnabled(false);
            }

            // -1 is not a list value; updateSummary maps it to the automatic string.
            updateSummary("audio_source_view", Integer.toString(-1));

            updateSummary("audio_method_view",
                    resources.getString(R.string.automatic));

            PresetConfig config = presetManager.getPreset(presetManager.getPresetId());

            updateSummary("loudness_level", String.format("%d", ServiceUtil.getIntPref(getActivity(),
                    "loudness_level_presets", config.getLoudnessLevel())));

            updatePresetsSummary();

        } else {
            recordingScreen.findPreference("presets_list").setEnabled(false);
            if (audioSourcePreference != null) {
                audioSourcePreference.setEnabled(true);
            }
            if (audioMethodPreference != null) {
                audioMethodPreference.setEnabled(true);
            }

            int audioSource = Integer.parseInt(
                    ServiceUtil.getStringPref(context, "audio_source_view",
                            String.valueOf(0)));

            // audio_source_view holds the user's choice, where 0 means default. audio_source holds
            // the source actually used, with 0 already resolved to the default preset's source by
            // onAudioSourceChanged. A non-default choice shows the resolved source and writes it
            // back to the list.
            if (audioSource == 0) {
                updateSummary("audio_source_view", String.valueOf(0));
            } else {
                String prefValue = ServiceUtil.getStringPref(context, "audio_source",
                        ServiceUtil.getDefaultAudioSourceString());
                updateSummary("audio_source_view", prefValue);
                if (audioSourcePreference != null) {
                    audioSourcePreference.setValue(prefValue);
                }
            }

            // Read through sharedPreferences with a default of 1, while the handlers read the same
            // key through ServiceUtil with a default of 0.
            String value_in_string = sharedPreferences.getString("audio_method_view",
                    String.valueOf(1));
            updateAudioMethodSummary(Integer.parseInt(value_in_string));

            updateSummary("presets_list", resources.getString(R.string.configurations_summary));
            if (ServiceUtil.isSdkBelow(16)) {
                recordingScreen.findPreference("file_type").setEnabled(true);
            }
        }
    }

    /**
     * Index 0 selects the first seek bar and its label; any other index selects the second.
     */
    private int seekBarIdFor(int secIndex) {
        return (secIndex == 0) ? R.id.seekBar1 : R.id.seekBar2;
    }

    private int textSecIdFor(int secIndex) {
        return (secIndex == 0) ? R.id.textSec1 : R.id.textSec2;
    }

    /**
     * Below SDK 16 the file type decides the recording method: WAV (value 2) stores audio_method
     * 2, and any other format stores 1. The summary uses the key field, which is "file_type" when
     * onPreferenceChange dispatches here.
     */
    private void onFileTypeChanged(Object newValue) {
        if (ServiceUtil.isSdkBelow(16)) {
            int recordingFormat = Integer.valueOf(newValue.toString());
            if (recordingFormat == 2) {
                ServiceUtil.putStringPref(context, "audio_method",
                        String.valueOf(2));
            } else {
                ServiceUtil.putStringPref(context, "audio_method",
                        String.valueOf(1));
            }
        }
        updateSummary(key, newValue.toString());
    }

    /**
     * A change listener runs before androidx stores the new value, so audio_method_view still
     * holds the old method here. With the default source (0): moving to a new non-default method
     * resets loudness, leaving the default method resets the default preset, and choosing default
     * applies resetToDefaultRecording. With an explicit source, loudness is reset when the method
     * changes or when default is chosen again. Example: source 0, old method 0 and new method 2
     * reset loudness to 0, reset the default preset and store audio_method "2".
     */
    private void onAudioMethodChanged(Object newValue) {
        int currentAudioMethod = Integer.parseInt(ServiceUtil.getStringPref(context,
                "audio_method_view", String.valueOf(0)));

        int newAudioMethod = Integer.parseInt(newValue.toString());

        int audioSource = Integer.parseInt(
                ServiceUtil.getStringPref(context, "audio_source_view",
                        String.valueOf(0)));

        PresetConfig defaultPreset = presetManager.getDefaultPreset();

        if (audioSource == 0) {
            if (newAudioMethod != 0) {
                if (newAudioMethod != currentAudioMethod) {
                    resetLoudnessLevel();
                }

                if (currentAudioMethod == 0) {
                    presetManager.resetDefaultPreset();
                }
            } else {
                resetToDefaultRecording();
            }
        } else {
            if (newAudioMethod != currentAudioMethod) {
                resetLoudnessLevel();
            } else {
                if (newAudioMethod == 0) {
                    resetLoudnessLevel();
                }
            }

        }

        // Method 0 is never stored in audio_method; it is replaced by the default preset's method.
        // The summary below still uses the raw choice, so it reads Default.
        if (newAudioMethod == 0) {
            newAudioMethod = defaultPreset.getAudioMethod();
        }

        ServiceUtil.putStringPref(context, "audio_method",
                String.valueOf(newAudioMethod));

        populateFileTypeEntries(false, newAudioMethod);

        updateAudioMethodSummary(Integer.parseInt(newValue.toString()));
    }

    /**
     * As with the method, audio_source_view still holds the old source here. With the default
     * method (0): choosing source 4 syncs the voice call checker and refreshes the loudness
     * summary, choosing source 0 applies resetToDefaultRecording, and leaving source 0 resets the
     * default preset. When the old and new sources are both 0, both resets run in that order. With
     * an explicit method, only source 4 triggers the sync.
     */
    private void onAudioSourceChanged(Object newValue) {

        int oldAudioSource = Integer.parseInt(ServiceUtil.getStringPref(context,
                "audio_source_view", String.valueOf(0)));

        int newAudioSource = Integer.valueOf(newValue.toString());

        int audioMethod = Integer.valueOf(ServiceUtil.getStringPref(getActivity(),
                "audio_method_view", String.valueOf(0)));

        PresetConfig defaultPreset = presetManager.getDefaultPreset();

        if (audioMethod == 0) {
            if (newAudioSource != 0) {
                if (newAudioSource == 4) {
                    ServiceUtil.synchVoiceCallChecker(context);
                    updateSummary("loudness_level", String.valueOf(
                            ServiceUtil.getLoudnessLevel(context)));
                }


            } else {
                resetToDefaultRecording();
            }

            if (oldAudioSource == 0) {
                presetManager.resetDefaultPreset();
            }

        } else {
            if (newAudioSource == 4) {
                ServiceUtil.synchVoiceCallChecker(context);
            }
        }

        // audio_source receives a concrete source. Choosing 0 stores the default preset's source,
        // so with a default preset source of 1 the stored value is "1" while the summary reads
        // Default.
        int storedAudioSource = newAudioSource == 0 ? defaultPreset.getAudioSource() : newAudioSource;
        ServiceUtil.putStringPref(context, "audio_source",
                String.valueOf(storedAudioSource));

        // The summary is rewritten only when the choice actually changed.
        if (oldAudioSource != newAudioSource) {
            updateSummary(key, String.valueOf(newAudioSource));
        }
    }

    /**
     * Turning presets on applies the preset method's file type at once. Below SDK 16 the current
     * manual format is first saved under old_sdk_manual_audio_foramt so the reset dialog can
     * restore it; then method 2 forces WAV (2), and other methods move a WAV choice to AMR (1).
     * From SDK 16 updateFileTypeForMethod decides, and the loudness summary shows the preset
     * loudness. Turning presets off is not applied here.
     */
    private void onAutomaticConfigChanged(Object newValue) {

        boolean flag = (Boolean) newValue;

        int audioMethod = Integer.parseInt(
                ServiceUtil.getStringPref(getActivity(), "audio_method_presets",
                        String.valueOf(1)));

        if (flag) {
            if (ServiceUtil.isSdkBelow(16)) {
                int currentFormat = Integer.parseInt(
                        ServiceUtil.getStringPref(getActivity(), "file_type",
                                ServiceUtil.getDefaultFileTypeString()));
                ServiceUtil.putIntPref(getActivity(), "old_sdk_manual_audio_foramt",
                        currentFormat);
                if (audioMethod == 2) {
                    setFileTypeValue(2);
                } else {
                    if (currentFormat == 2) {
                        setFileTypeValue(1);
                    }
                }

            } else {
                updateFileTypeForMethod(audioMethod);
                updateSummary("loudness_level",
                        String.format("%d",
                                ServiceUtil.getIntPref(getActivity(), "loudness_level_presets",
                                        ServiceUtil.getDefaultLoudnessLevel())));
            }

            if (ServiceUtil.isSdkAtLeast(29)) {
                ServiceUtil.checkVoiceCallMigration(context);
            }

            applyAutomaticConfiguration(flag);
            populateFileTypeEntries(flag, audioMethod);
            updatePresetsSummary();
        } else {
            // Returning false keeps the switch on; only the reset dialog's positive button turns
            // it off.
            allowChange = false;
            showPresetsResetDialog();
        }
    }

    /**
     * The stored value is still the old one, so this branch runs when the switch is being turned
     * on. The change is refused, and the confirmation dialog checks the switch only if the user
     * agrees.
     */
    private void onBluetoothSwitchChanged() {
        boolean flag = sharedPreferences.getBoolean("bluetooth_switch", false);

        if (!flag) {
            allowChange = false;
            showConfirmDialog(WarningType.bluetoothdisable);
        }
    }

    /**
     * Applies the chosen preset's settings, loudness and audio source, and stores that source
     * under audio_source_presets. Before that it records the previous preset and the zero message
     * flag so onResume can roll back. The file type then follows the preset method: below SDK 16 a
     * value is restored or forced, and from SDK 16 the choices are rebuilt.
     */
    private void onPresetsListChanged(Object newValue) {

        if (presetManager != null) {
            previousPresetId = Integer.valueOf(
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("presets_list", ""));

            pendingFlag = ServiceUtil.isZeroMsgConfigured(context);

            int PresetId = Integer.parseInt(newValue.toString());

            boolean needsReset = false;

            // On SDK 29+, choosing default first selects preset 0. It then applies preset 2 when
            // the accessibility service is enabled, or preset 5 after resetting the configuration
            // flag, with needsReset set in both cases. On SDK 28 or lower it only syncs the voice
            // call checker and applies preset 0. The list itself still stores "0", because the
            // change is allowed.
            if (PresetId == 0) {

                if (DeviceInfo.getSdkInt() <= 28) {
                    ServiceUtil.synchVoiceCallChecker(context);
                } else {
                    presetManager.selectPreset(0, true);

                    if (PermissionUtils.isAccessibilityServiceEnabled(context)) {
                        PresetId = 2;
                    } else {
                        ServiceUtil.resetConfigurationFlag(context);
                        PresetId = 5;
                    }
                    needsReset = true;
                }
            }

            presetManager.applyPreset(PresetId, true, needsReset);

            presetManager.applyPresetLoudness(PresetId, true);

            int loudnessLevel = presetManager.getPreset(PresetId).getLoudnessLevel();

            updateSummary("loudness_level", String.valueOf(loudnessLevel));

            presetManager.applyPresetAudioSource(PresetId, true);

            PresetConfig presetConfig = presetManager.getPreset(PresetId);

            ServiceUtil.putStringPref(getActivity(), "audio_source_presets",
                    String.valueOf(presetConfig.getAudioSource()));

            updatePresetsSummary();

            int presetAudioMethod = Integer.parseInt(
                    ServiceUtil.getStringPref(getActivity(), "audio_method_presets",
                            String.valueOf(1)));

            // Same restore rule as updateFileTypeForMethod: method 1 restores the saved manual
            // format, turning WAV (2) into AMR (1), and any other method forces WAV.
            if (ServiceUtil.isSdkBelow(16)) {
                if (presetAudioMethod == 1) {
                    int oldAudioFormat = ServiceUtil.getIntPref(
                            getActivity(), "old_sdk_manual_audio_foramt",
                            ServiceUtil.getDefaultFileType());
                    if (oldAudioFormat == 2) {
                        oldAudioFormat = 1;
                    }

                    setFileTypeValue(oldAudioFormat);
                } else {
                    setFileTypeValue(2);
                }
            } else {
                populateFileTypeEntries(true, presetAudioMethod);
            }


            // On SDK 29+, a preset that is not a voice call configuration and is either preset 0
            // or uses a method other than 1 gets the migration check. Otherwise the zero recording
            // config is reset. A voice call preset also opens introduction type 3 when the primary
            // feature is on but the accessibility service is off.
            if (ServiceUtil.isSdkAtLeast(29)) {

                if (!ServiceUtil.isVoiceCallConfig(presetConfig)
                        && (presetManager.getPresetId() == 0 || presetConfig.getAudioMethod() != 1)) {
                    ServiceUtil.checkVoiceCallMigration(context);
                } else {
                    ServiceUtil.resetZeroRecordingConfig(context);

                    if (ServiceUtil.isVoiceCallConfig(presetConfig)) {
                        if (PermissionUtils.isPrimaryFeatureEnabled() && !PermissionUtils.isAccessibilityServiceEnabled(getActivity())) {
                            startIntroduction(3);
                        }
                    }

                }

            }
        }
    }

    /**
     * Removes the items equal to key. The lists are built from getStringArray, so they hold
     * Strings and equals compares them by text.
     */
    private void removeEntry(ArrayList<CharSequence> list, String key) {
        for (int i = 0; i < list.size(); i++) {
            CharSequence item = list.get(i);
            if (item.equals(key)) {
                list.remove(i);
            }
        }
    }

    /**
     * Stores loudness 0 under loudness_level and shows it.
     */
    private void resetLoudnessLevel() {
        ServiceUtil.putIntPref(context, "loudness_level", 0);
        updateSummary("loudness_level", String.valueOf(0));
    }

    /**
     * Restores a preset saved by onPresetsListChanged. The zero message setting follows
     * isPresetDirty, and both the list value and the controller selection are set to presetId. A
     * clean return to preset 0 also runs the migration check.
     */
    private void applyPresetSelection(int presetId, boolean isPresetDirty) {
        if (isPresetDirty) {
            ServiceUtil.setZeroMsgConfiguration(context, true);
        } else {
            ServiceUtil.setZeroMsgConfiguration(context, false);
        }
        presetsListPreference.setValue(String.valueOf(presetId));

        presetManager.selectPreset(presetId, true);
        if (!isPresetDirty && presetId == 0) {
            ServiceUtil.checkVoiceCallMigration(context);
        }
        updatePresetsSummary();

    }

    /**
     * Picks the file type that goes with selectedMethod. Below SDK 16, method 1 restores the
     * format saved under old_sdk_manual_audio_foramt (a saved WAV becomes AMR), and other methods
     * force WAV. From SDK 16, method 1 with WAV stored switches to AAC (3) below SDK 18 or MP4 (4)
     * from SDK 18, and method 2 with 3GP (0) switches to AMR (1); other combinations are left
     * alone. For example, on SDK 24 with method 2 and file_type "0", the value becomes "1".
     */
    private void updateFileTypeForMethod(int selectedMethod) {
        if (ServiceUtil.isSdkBelow(16)) {

            if (selectedMethod == 1) {
                int oldAudioFormat = ServiceUtil.getIntPref(
                        getActivity(), "old_sdk_manual_audio_foramt",
                        ServiceUtil.getDefaultFileType());
                if (oldAudioFormat == 2) {
                    oldAudioFormat = 1;
                }

                setFileTypeValue(oldAudioFormat);
            } else {
                setFileTypeValue(2);
            }
        } else {

            int currentFormat = Integer.parseInt(
                    ServiceUtil.getStringPref(getActivity(), "file_type",
                            ServiceUtil.getDefaultFileTypeString()));

            boolean requireWAV = (selectedMethod == 1) & (currentFormat == 2);
            boolean requireDefault = ((selectedMethod == 2) & (currentFormat == 0));

            if (ServiceUtil.isSdkBelow(18)) {
                if (requireWAV) {
                    setFileTypeValue(3);
                } else if (requireDefault) {
                    setFileTypeValue(1);
                }
            } else {
                if (requireWAV) {
                    setFileTypeValue(4);
                } else if (requireDefault) {
                    setFileTypeValue(1);
                }
            }
        }
    }

    /**
     * ListPreference.setValue stores the value, so this changes the saved file type and not only
     * its display.
     */
    private void setFileTypeValue(int value) {
        String prefValue = String.valueOf(value);
        fileTypePreference.setValue(prefValue);

        updateSummary("file_type", prefValue);
    }

    /**
     * Selects preset 0 and syncs the voice call checker when the resolved audio source is 4. It
     * then applies preset 0's loudness, shows the resulting level and turns presets off in the
     * controller.
     */
    private void resetToDefaultRecording() {

        presetManager.selectPreset(0, false);
        int selectedPresetAudioSource = ServiceUtil.getAudioSourceValue(context);
        if (selectedPresetAudioSource == 4) {

            ServiceUtil.synchVoiceCallChecker(context);

        }
        presetManager.applyPresetLoudness(0, false);
        updateSummary("loudness_level", String.valueOf(
                ServiceUtil.getLoudnessLevel(context)));

        presetManager.setPresetsEnabled(false);
    }

    /**
     * delay is in milliseconds and each seek bar step is 500 ms, so 2500 ms gives progress 5 and
     * the label 2.5 followed by the sec string. The decimal separator follows the default locale.
     * Calling this again on the same layout, as the reset button does, moves the bar and replaces
     * its listener.
     */
    final void setupSeekBar(View layout, int delay, int secIndex) {
        int seekBarId = seekBarIdFor(secIndex);
        int textSecId = textSecIdFor(secIndex);
        int progress = delay / 500;

        SeekBar seekBar = layout.findViewById(seekBarId);
        seekBar.setProgress(progress);


        final TextView textDelay = layout.findViewById(textSecId);
        textDelay.setText(String.format("%s %s",
                String.format("%.1f", delay / (float) 1000),
                getString(R.string.sec)));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Starts at the current delay, so a release without any movement compares and stores
            // that delay.
            int progressChanged = delay;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                // Each seek bar step is half a second
                progressChanged = progress * 500;

                // progress / 2 seconds equals progressChanged / 1000, so the label matches the
                // value that will be stored.
                textDelay.setText(String.format("%.1f %s", progress / (float) 2, getString(R.string.sec)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A delay shorter than this bar's default needs confirmation; the default or
                // anything longer is stored immediately. With a default of 1000 ms, releasing at
                // step 1 (500 ms) opens the confirmation dialog.
                int defaultValue = ServiceUtil.getDefaultDelay(context, secIndex);
                if (progressChanged < defaultValue) {
                    showDelayConfirmDialog(layout, secIndex, progressChanged, delay);
                } else {
                    ServiceUtil.setDelayCallPref(context, secIndex, progressChanged);
                }
            }
        });
    }

    /**
     * Sets and stores a list value by key and refreshes its summary. It is used to move a 3GP file
     * type back to the default.
     */
    private void setListPreferenceValue(String key, String value) {
        ListPreference pref = (ListPreference) preferenceScreen.findPreference(key);
        pref.setValue(value);
        updateSummary(key, value);
    }

    /**
     * Method 0 reads as the default string; any other method reads as the method string followed
     * by its number.
     */
    private void updateAudioMethodSummary(int method) {
        if (method == 0) {
            updateSummary("audio_method_view",
                    String.format("%s", resources.getString(R.string.default_word)));
        } else {
            updateSummary("audio_method_view",
                    String.format("%s %d", resources.getString(R.string.method), method));
        }
    }

    /**
     * Shows the controller's current preset, not the list's stored value. After default is mapped
     * to preset 2 on SDK 29+, the summary therefore names configuration 2.
     */
    private void updatePresetsSummary() {
        int presetId = presetManager.getPresetId();

        if (presetId == 0) {
            updateSummary("presets_list",
                    String.format("%s", resources.getString(R.string.default_word)));
        } else {
            updateSummary("presets_list",
                    String.format("%s %d",
                            resources.getString(R.string.configuration), presetId));
        }
    }

    /**
     * Builds the two-slider delay dialog. From SDK 11 the layout is inflated directly; below that
     * it goes through a themed wrapper. Both bars start at the stored delays for indices 0 and 1.
     * The positive button only closes the dialog. The reset button's behaviour is attached by
     * DelayDialogShowListener after show, because an AlertDialog's buttons exist only then and
     * their default click closes the dialog.
     */
    private void showDelayedRecordingDialog(Context context) {
        androidx.appcompat.app.AlertDialog dialog;
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout;
        if (DeviceInfo.getSdkInt() >= 11) {
            layout = inflater.inflate(R.layout.my_seekbar, (ViewGroup)
                    getActivity().findViewById(R.id.my_seekbar_id));
        } else {
            androidx.appcompat.view.ContextThemeWrapper ctw = new androidx.appcompat.view.ContextThemeWrapper(getActivity(),
                    R.style.AlertDialogGingerbread);
            layout = View.inflate(ctw, R.layout.my_seekbar, null);
        }
        int valueFirstSecond = ServiceUtil.getDelayCall(this.context, 0);
        int valueSecondSecond = ServiceUtil.getDelayCall(this.context, 1);

        setupSeekBar(layout, valueFirstSecond, 0);
        setupSeekBar(layout, valueSecondSecond, 1);

        androidx.appcompat.app.AlertDialog.Builder dialogBuilder =
                new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                        .setView(layout)
                        .setPositiveButton(R.string.ok, null)
                        .setNegativeButton(R.string.reset, null);
        dialog = dialogBuilder.create();

        // Must be set before show so that the listener runs when the dialog appears.
        dialog.setOnShowListener(new DelayDialogShowListener(this, dialog, layout));

        dialog.show();
    }

    /**
     * Opens IntroductionActivity for the given introduction type and names this fragment as
     * sender. The launch is posted to the UI thread, and the method always returns true.
     */
    private boolean startIntroduction(int introType) {

        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                Intent intent = new Intent(getActivity(), IntroductionActivity.class);
                intent.putExtra("intro_set_type", introType);
                intent.putExtra("sender",
                        "RecordingPreferenceFragment");

                ServiceUtil.startActivitySafely(getActivity(), intent,
                        "RecordingPreferenceFragment");
            }
        });

        return true;
    }

    /**
     * Moves the bar and label to value and stores it for secIndex. setProgress also calls the
     * listener from setupSeekBar, which keeps that listener's progressChanged equal to value.
     */
    private void applyDelay(View layout, int value, int secIndex) {
        int seekBarId = seekBarIdFor(secIndex);
        int textSecId = textSecIdFor(secIndex);

        int progress = value / 500;

        SeekBar seekBar = layout.findViewById(seekBarId);
        seekBar.setProgress(progress);

        TextView textDelay = layout.findViewById(textSecId);
        textDelay.setText(String.format("%s %s",
                String.format("%.1f", value / (float) 1000),
                getString(R.string.sec)));

        ServiceUtil.setDelayCallPref(context, secIndex, value);
    }

    /**
     * Turns stored codes into readable summaries. file_type codes map to format names, and unknown
     * codes leave the summary unchanged. audio_source_view first shows the raw number and then
     * replaces it for known codes, so "4" reads Voice Call while an unknown "9" stays "9".
     * Loudness, method and preset summaries are shown as given. Keys with no preference on the
     * screen are ignored.
     */
    protected void updateSummary(String key, String value) {
        Preference pref = preferenceManager.findPreference(key);

        if (pref == null) {
            return;
        }

        switch (key) {
            case "file_type": {
                int choice = Integer.valueOf(value);
                switch (choice) {
                    case 1:
                        pref.setSummary("AMR");
                        break;
                    case 0:
                        pref.setSummary("3GP");
                        break;
                    case 2:
                        pref.setSummary("WAV");
                        break;
                    case 3:
                        pref.setSummary("AAC");
                        break;
                    case 4:
                        pref.setSummary("MP4");
                        break;
                    default:
                        break;
                }
            }
            break;
            case "audio_source_view": {
                int choice = Integer.valueOf(value);
                pref.setSummary(value);
                switch (choice) {
                    case -1:
                        pref.setSummary(String.format("%s",
                                resources.getString(R.string.automatic)));
                        break;
                    case 0:
                        pref.setSummary(String.format("%s",
                                resources.getString(R.string.default_word)));
                        break;
                    case 1:
                        pref.setSummary("Mic");
                        break;
                    case 4:
                        pref.setSummary("Voice Call");
                        break;
                    case 7:
                        pref.setSummary("Voice Communication");
                        break;
                    case 2:
                        pref.setSummary("Voice Uplink");
                        break;
                    case 3:
                        pref.setSummary("Voice Downlink");
                        break;
                    case 5:
                        pref.setSummary("Camcorder");
                        break;
                    case 6:
                        pref.setSummary("Voice Recognition");
                        break;
                    default:
                        break;
                }
            }
            break;
            case "loudness_level":
            case "audio_method_view":
            case "presets_list":
                pref.setSummary(value);
                break;
            default:
                break;
        }
    }

    /**
     * Runs each time the screen becomes visible again, for example after the introduction
     * activity, so the file type choices and enabled states are rebuilt from the stored automatic
     * switch.
     */
    @Override
    public void onResume() {
        super.onResume();

        refreshFileTypes(ServiceUtil.getBooleanPref(getActivity(),
                "automatic_configuration_switch", false));

        applyAutomaticConfiguration(sharedPreferences.getBoolean("automatic_configuration_switch",
                false));

        // On SDK 29+ without the accessibility service: if preset 2 is current and the
        // introduction came from this fragment, the preset saved before the switch and its flag
        // are restored. The saved values are cleared whenever preset 2 is current.
        if (ServiceUtil.isSdkAtLeast(29) && !PermissionUtils.isAccessibilityServiceEnabled(context)) {
            if (presetManager.getPresetId() == 2) {
                if (Android10ConfigurationIntro.source.equalsIgnoreCase(
                        "RecordingPreferenceFragment")) {
                    applyPresetSelection(previousPresetId, pendingFlag);
                }
                previousPresetId = 0;
                pendingFlag = false;

            }

        }
        // Cleared on every resume so that a later resume does not act on an old introduction.
        Android10ConfigurationIntro.source = "";
    }

    /**
     * Shows a yes/cancel dialog for a refused change. For bluetoothdisable, yes checks the
     * bluetooth switch through setChecked, which stores the state without calling
     * onPreferenceChange again; cancel leaves the switch as it was. The title and builder are
     * shared fields that each dialog method overwrites.
     */
    protected void showConfirmDialog(WarningType type) {

        dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        switch (type) {
            case bluetoothdisable:
                title = resources.getString(R.string.are_you_sure_turn_off_bluetooth_disable);
                break;
            default:
                break;
        }

        dialogBuilder
                .setMessage(title)
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.yes),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {

                                switch (type) {
                                    case bluetoothdisable:
                                        ((TwoStatePreference) preferenceManager.findPreference(
                                                "bluetooth_switch")).setChecked(true);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                .setNegativeButton(resources.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });

        androidx.appcompat.app.AlertDialog confirmDialog = dialogBuilder.create();
        confirmDialog.show();
    }

    /**
     * Confirms turning presets off. Yes restores the manual settings: below SDK 16 it restores the
     * file type saved when presets were turned on, and otherwise it shows the manual loudness. On
     * SDK 29+ it also resets the zero recording config. It then re-enables the manual controls,
     * rebuilds the file types for manual mode and unchecks the switch. Cancel leaves presets on,
     * because the change was already refused.
     */
    protected void showPresetsResetDialog() {

        dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        title = resources.getString(R.string.are_you_sure_turn_off_predefined_configurations);

        dialogBuilder
                .setMessage(title)
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.yes),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {

                                if (ServiceUtil.isSdkBelow(16)) {
                                    int oldAudioFormat = ServiceUtil.getIntPref(
                                            getActivity(),
                                            "old_sdk_manual_audio_foramt",
                                            Integer.parseInt(
                                                    ServiceUtil.getDefaultFileTypeString()));

                                    fileTypePreference.setValue(String.valueOf(oldAudioFormat));
                                    updateSummary("file_type", String.valueOf(oldAudioFormat));
                                } else {
                                    updateSummary("loudness_level", String.format("%d",
                                            ServiceUtil.getIntPref(getActivity(),
                                                    "loudness_level",
                                                    ServiceUtil.getDefaultLoudnessLevel())));
                                }

                                if (ServiceUtil.isSdkAtLeast(29)) {
                                    ServiceUtil.resetZeroRecordingConfig(context);
                                }

                                applyAutomaticConfiguration(false);
                                refreshFileTypes(false);
                                TwoStatePreference pref = (TwoStatePreference)
                                        preferenceManager.findPreference("automatic_configuration_switch");
                                // setChecked stores false without going back through
                                // onPreferenceChange, which would refuse the change again.
                                pref.setChecked(false);

                            }
                        })
                .setNegativeButton(resources.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });

        androidx.appcompat.app.AlertDialog confirmDialog = dialogBuilder.create();
        confirmDialog.show();
    }

    /**
     * Confirms a delay shorter than the default. Yes stores the new delay. Cancel puts the bar
     * back to the previous delay, or to the default if the previous delay was also below it. With
     * a default of 1000 ms, a previous delay of 500 ms and a new one of 0, cancel stores 1000.
     */
    protected void showDelayConfirmDialog(View layout, int secIndex, int progressChanged,
                                          int delay) {

        dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        title = resources.getString(R.string.are_you_sure_delayed_recording);

        int newDelay = progressChanged;
        dialogBuilder
                .setMessage(title)
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.yes),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {

                                applyDelay(layout, newDelay, secIndex);
                            }
                        })
                .setNegativeButton(resources.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {

                                int defaultValue =
                                        ServiceUtil.getDefaultDelay(context, secIndex);
                                if (delay < defaultValue) {
                                    applyDelay(layout, defaultValue, secIndex);
                                } else {
                                    applyDelay(layout, delay, secIndex);
                                }
                            }
                        });

        androidx.appcompat.app.AlertDialog confirmDialog = dialogBuilder.create();
        confirmDialog.show();
    }

    /**
     * The return value decides whether androidx stores the new value. allowChange starts true, and
     * only the automatic switch and bluetooth handlers clear it. Dispatch uses the inherited key
     * field, not preference.getKey().
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        super.onPreferenceChange(preference, newValue);

        allowChange = true;

        if (key.equals("file_type")) {
            onFileTypeChanged(newValue);
        } else if (key.equals("audio_source_view")) {
            onAudioSourceChanged(newValue);
        } else if (key.equals("automatic_configuration_switch")) {
            onAutomaticConfigChanged(newValue);
        } else if (key.equals("audio_method_view")) {
            onAudioMethodChanged(newValue);
        } else if (key.equals("presets_list")) {
            onPresetsListChanged(newValue);
        } else if (key.equals("bluetooth_switch")) {
            onBluetoothSwitchChanged();
        }

        return allowChange;
    }

    /**
     * Handles clicks on loudness, boost volume and delayed recording, and always returns false.
     * The boost volume switch has already toggled and saved itself when the click listener runs,
     * so the value read here is the new one.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);

        if (key.equals("loudness_level")) {
            LoudnessFragment dialog = new LoudnessFragment();
            // Set before show so that the dialog can refresh the loudness summary when the user
            // releases the bar.
            dialog.setSettingsPreference(preferenceManager);
            dialog.show(getParentFragmentManager(), key);
        } else if (key.equals("boostvolume")) {
            boolean flag = sharedPreferences.getBoolean("boostvolume", false);
            CallSettings.setBoostVolume(getActivity(), flag);
        } else if (key.equals("delayed_recording")) {
            showDelayedRecordingDialog(getActivity());
        }
        return false;
    }

    /**
     * The controller is fetched first because populatePresetEntries and the change handlers depend
     * on it. Listeners are then attached to each handled preference and the initial summaries are
     * set. Below SDK 16 the loudness and audio method preferences are removed. Finally the method
     * and preset lists are filled.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        super.onCreatePreferences(savedInstanceState, rootKey);

        // This local key shadows the field and is used only to read the loudness level at the end.
        String key = ServiceUtil.getLoudnessLevelKey(context);

        presetManager = ServiceUtil.getConfigManager(getActivity());

        // This field holds the root screen, while the local recordingScreen below is the
        // recording_screen group.
        recordingScreen = getPreferenceScreen();
        presetsListPreference = (ListPreference) preferenceScreen.findPreference("presets_list");
        fileTypePreference = (ListPreference) preferenceScreen.findPreference("file_type");
        fileTypePreference.setOnPreferenceChangeListener(this);
        preferenceManager
                .findPreference("bluetooth_switch").setOnPreferenceChangeListener(this);
        preferenceManager
                .findPreference("boostvolume").setOnPreferenceClickListener(this);
        audioSourcePreference =
                (ListPreference) preferenceScreen.findPreference("audio_source_view");
        audioSourcePreference.setOnPreferenceChangeListener(this);
        updateSummary("file_type", fileTypePreference.getValue());
        audioMethodPreference =
                (ListPreference) findPreference("audio_method_view");
        audioMethodPreference.setOnPreferenceChangeListener(this);

        loudnessPreference = preferenceScreen.findPreference("loudness_level");
        loudnessPreference.setOnPreferenceClickListener(this);

        // Below SDK 16, loudness and audio method are taken off the screen; populateAudioMethods
        // also returns early there.
        if (ServiceUtil.isSdkBelow(16)) {
            PreferenceGroup recordingScreen =
                    (PreferenceScreen) findPreference("recording_screen");
            if (recordingScreen != null) {
                recordingScreen.removePreference(loudnessPreference);
                recordingScreen.removePreference(audioMethodPreference);
            }
        }

        presetsListPreference.setOnPreferenceChangeListener(this);
        automaticConfigPreference = preferenceManager.findPreference("automatic_configuration_switch");
        automaticConfigPreference.setOnPreferenceChangeListener(this);
        preferenceManager
                .findPreference("delayed_recording").setOnPreferenceClickListener(this);

        populateAudioMethods();
        populatePresetEntries();

        // Reads loudness under the key returned by ServiceUtil.getLoudnessLevelKey, using 0 when
        // the value is unset.
        int volume = ServiceUtil.getIntPref(getActivity(), key, 0);
        updateSummary("loudness_level", String.format("%d", volume));
    }
}
