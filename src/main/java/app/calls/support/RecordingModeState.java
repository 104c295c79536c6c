/*
 * Reads recording-mode preferences into a per-instance snapshot, and manages a static,
 * API-dependent "ignore outgoing event" flag. The constructor calls loadSettings once, so getters
 * reflect preferences only as of the last loadSettings call. loadSettings also writes the derived
 * contactMode back as the "default_mode" string. notifySettingsChanged sends a local broadcast
 * with the settings-update action.
 */
package app.calls.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.CallSettings;

public class RecordingModeState
{
    private boolean autoSpeaker;
    private boolean shakeEnabled = false;
    private boolean manualControls;
    /**
     * Shared by all instances; null means not yet read from preferences.
     */
    private static Boolean ignoreOutgoingEvent;
    private Context context;
    private CallDatabase settings;
    private int contactMode = 0;
    int recordingMode = -1;

    public RecordingModeState(Context context, CallDatabase settings)
    {
        this.settings = settings;
        this.context = context;
        this.autoSpeaker = false;
        loadSettings();
    }

    // on API 23-27 the flag is kept in a shared preference and cached
    public static boolean isIgnoreOutgoingEvent(Context context)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return false;
        }
        else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1)
        {
            // Above API 27 the result is true regardless of the stored preference.
            return true;
        }
        else if(ignoreOutgoingEvent == null)
        {
            // Read once, then cached; only setIgnoreOutgoingEvent updates both cache and
            // preference.
            ignoreOutgoingEvent = ServiceUtil.getBooleanPref(context,"ignore_outgoing_event",false);
        }
        return ignoreOutgoingEvent;
    }

    public static void setIgnoreOutgoingEvent(Context context, boolean isIgnore)
    {
        // Writes only on API 23-27, the sole range where isIgnoreOutgoingEvent consults the value.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            ignoreOutgoingEvent = isIgnore;
            ServiceUtil.putBooleanPref(context,"ignore_outgoing_event",isIgnore);
        }
    }

    public static void notifySettingsChanged(Context context)
    {
        Intent intent = new Intent();
        intent.setAction("solsalia.callrecorder.custom.intent.REC_SETTINGS_UPDATE");
        ServiceUtil.sendBroadcastLocal(context.getApplicationContext(),intent);
    }

    public int getContactMode()
    {
        return this.contactMode;
    }

    public int getRecordingMode()
    {
        return this.recordingMode;
    }

    public boolean isAutoSpeaker()
    {
        return autoSpeaker;
    }

    public boolean isShakeEnabled()
    {
        // Without legacy flags this reports false even if a true value was loaded earlier.
        if(CallSettings.hasLegacyFlags(this.context))
            return shakeEnabled;
        return false;
    }

    public boolean isManualControls()
    {
        return manualControls;
    }

    public boolean isManualRecordingMode()
    {
        // Mode 2 counts as manual here, though loadSettings groups it with mode 1 for key choice.
        return this.recordingMode == 2;
    }

    public void loadSettings()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

        // Absent preference defaults to mode 1, selecting the regular keys.
        recordingMode = prefs.getInt("recording_mode", 1);
        // modes 1 and 2 use the regular keys, all others the "manual mode" keys
        boolean isAutoAuto = (recordingMode == 1) || (recordingMode == 2);
        // The non-short-circuit & and | pick one key. For example, with mode 3, isAutoAuto is
        // false, so only auto_speaker_manual_mode decides.
        autoSpeaker = prefs.getBoolean("auto_speaker", false) & isAutoAuto | prefs.getBoolean("auto_speaker_manual_mode", false) & !isAutoAuto;
        manualControls = prefs.getBoolean("manual_controls", false) & isAutoAuto | prefs.getBoolean("overlay_controls_manual_mode", false) & !isAutoAuto;
        if(CallSettings.hasLegacyFlags(this.context))
            shakeEnabled = prefs.getBoolean("shake_enable", false) & isAutoAuto | prefs.getBoolean("shake_enable_manual_mode", false) & !isAutoAuto;

        // Contacts switch on (default) gives 0, off gives 2, and any other mode gives 1.
        if(isAutoAuto)
        {
            if(prefs.getBoolean("record_contacts_switch", true))
            {
                contactMode = 0;
            }
            else
            {
                contactMode = 2;
            }
        }
        else
        {
            contactMode = 1;
        }
        ServiceUtil.putStringPref(context, "default_mode", String.valueOf(contactMode));
    }
}
