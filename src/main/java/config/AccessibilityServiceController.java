/*
 * Holds a fixed table of eight recording presets and the ids one API range hides. The user's
 * choice and its values are read and written as preferences through ServiceUtil. Selecting a
 * preset only records its id; applying it also copies its audio source and method into the chosen
 * set, and loudness is written separately. Each provider class builds one instance with its own
 * hidden ids.
 */
package config;

import android.content.Context;

import com.solsalia.callrecordercore.ServiceUtil;

/**
 * The predefined recording configurations (presets) of one range of API levels and the selection
 * among them. Each preference set is named by the boolean argument: true the automatic set
 * (automatic_configuration_switch on, "..._presets" keys), false the manual set.
 */
public class AccessibilityServiceController {

    /**
     * Index 0 is the default. 1 records the voice call (the voice-call checker's preset), 2 the
     * voice recognition source through method 2 (needs the accessibility service from Android 10),
     * 5 the microphone through method 2.
     */
    private static final PresetConfig[] PRESETS = {
            new PresetConfig(ServiceUtil.getDefaultAudioSource(), ServiceUtil.getDefaultAudioMethod(), ServiceUtil.getDefaultLoudnessLevel()),
            new PresetConfig(4, 1, 0),
            new PresetConfig(6, 2, 0),
            new PresetConfig(1, 1, 0),
            new PresetConfig(7, 1, 0),
            new PresetConfig(1, 2, 0),
            new PresetConfig(4, 2, 0),
            new PresetConfig(4, 3, 0)
    };

    /**
     * The application context, so a controller kept in a static provider does not hold an
     * activity.
     */
    private final Context context;
    private final boolean[] hidden = new boolean[PRESETS.length];

    /**
     * hiddenPresets are the presets this API range does not list.
     */
    public AccessibilityServiceController(Context context, int... hiddenPresets) {
        this.context = context.getApplicationContext();
        for (int id : hiddenPresets) {
            // An id outside 0 to 7 throws ArrayIndexOutOfBoundsException here.
            hidden[id] = true;
        }
    }

    public int getPresetCount() {
        return PRESETS.length;
    }

    public boolean isPresetHidden(int presetId) {
        return hidden[presetId];
    }

    public PresetConfig getPreset(int presetId) {
        return PRESETS[presetId];
    }

    public PresetConfig getDefaultPreset() {
        return PRESETS[0];
    }

    /**
     * The preset selected in the automatic set ("presets_list").
     */
    public int getPresetId() {
        // Reads only the automatic set's key; a missing value gives preset 0.
        return Integer.parseInt(ServiceUtil.getStringPref(context, "presets_list", "0"));
    }

    /**
     * The listed preset with this source and method, or 0 when none has them.
     */
    public int findPresetId(int audioSource, int audioMethod) {
        // Starts at 1, so the default is only the fallback; hidden ids are skipped and the first
        // listed match wins. With 1, 6 and 7 hidden, source 4 and method 1 match only preset 1,
        // which is hidden, so 0 comes back.
        for (int id = 1; id < PRESETS.length; id++) {
            if (!hidden[id] && PRESETS[id].getAudioSource() == audioSource && PRESETS[id].getAudioMethod() == audioMethod) {
                return id;
            }
        }
        return 0;
    }

    /**
     * Stores the selection only; the set's values are left as they are.
     */
    public void selectPreset(int presetId, boolean presets) {
        ServiceUtil.putStringPref(context, presets ? "presets_list" : "presets_list_manual", String.valueOf(presetId));
    }

    /**
     * Selects the preset and writes its source and method into the set. reset also restarts the
     * set's voice-call test, which the new configuration has not passed yet.
     */
    public void applyPreset(int presetId, boolean presets, boolean reset) {
        selectPreset(presetId, presets);
        // Loudness is not part of applyPreset; applyPresetLoudness writes it, as an int rather
        // than a string.
        applyPresetAudioSource(presetId, presets);
        ServiceUtil.putStringPref(context, presets ? "audio_method_presets" : "audio_method",
                String.valueOf(PRESETS[presetId].getAudioMethod()));
        if (reset) {
            ServiceUtil.resetVoiceCallState(context, presets);
        }
    }

    public void applyPresetAudioSource(int presetId, boolean presets) {
        ServiceUtil.putStringPref(context, presets ? "audio_source_presets" : "audio_source",
                String.valueOf(PRESETS[presetId].getAudioSource()));
    }

    public void applyPresetLoudness(int presetId, boolean presets) {
        ServiceUtil.putIntPref(context, presets ? "loudness_level_presets" : "loudness_level",
                PRESETS[presetId].getLoudnessLevel());
    }

    /**
     * The manual set takes the default preset's source and method again, so a value left on
     * Default keeps meaning the default.
     */
    public void resetDefaultPreset() {
        // Also selects preset 0 in the manual set, and leaves its voice-call test state alone.
        applyPreset(0, false, false);
    }

    public void setPresetsEnabled(boolean enabled) {
        ServiceUtil.putBooleanPref(context, "automatic_configuration_switch", enabled);
    }
}
