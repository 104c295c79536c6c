/*
 * Controls the player settings screen, where the external_player and player_low_level switches
 * depend on each other. Turning the external player on must be confirmed in a dialog, and once it
 * is on the low-level player entry is disabled. Turning the low-level player on or off stores
 * which audio player implementation to use. The low-level entry is removed below Jelly Bean, so
 * every later lookup of it must allow for null.
 */
package com.solsalia.callrecordercore.preferences;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;

public class PlayerPreferenceFragment extends BasePreferenceFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {

        super.onCreatePreferences(savedInstanceState, rootKey);
        // Reads the default shared preferences file, which is the one that onPreferenceChange
        // reads again below.
        sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());

        preferenceManager.findPreference("external_player")
                .setOnPreferenceChangeListener(this);
        Preference playerLowLevelPreference =
                preferenceManager.findPreference("player_low_level");
        if (ServiceUtil.isSdkBelow(Build.VERSION_CODES.JELLY_BEAN)) {
            getPreferenceScreen().removePreference(playerLowLevelPreference);
        } else {
            playerLowLevelPreference.setOnPreferenceChangeListener(this);
        }

        // If the external player is already on, the low-level entry is disabled at creation.
        if (ServiceUtil.getBooleanPref(context,
                "external_player", false)) {
            setPlayerLowLevelEnabled(false);

        }

    }

    /**
     * Looks the entry up each time and skips it when it is null, which is the case after
     * onCreatePreferences has removed it below Jelly Bean.
     */
    private void setPlayerLowLevelEnabled(boolean value) {
        Preference playerLowLevelPreference =
                preferenceManager.findPreference("player_low_level");
        if (playerLowLevelPreference != null) {
            playerLowLevelPreference.setEnabled(value);
        }
    }

    /**
     * Runs before the library stores newValue, so the stored external_player value is still the
     * old one. Old false means the user is turning it on: the change is rejected and the dialog
     * decides. Old true means it is being turned off: the change is accepted and the low-level
     * entry is enabled again.
     */
    @Override
    public boolean onPreferenceChange(Preference param, Object newValue) {
        super.onPreferenceChange(param, newValue);
        redirected = true;
        sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (key.equals("external_player")) {
            if (!sharedPreferences.getBoolean("external_player", false)) {
                redirected = false;
                showExternalPlayerConfirm(WarningType.external_player);
            } else {
                setPlayerLowLevelEnabled(true);
            }
        } else if (key.equals("player_low_level")) {
            // newValue arrives as a Boolean, so its string "true" or "false" parses back to the
            // same value. Example: switching on gives "true", which stores player-custom and sets
            // show_loudness_warning_dialog to true.
            Boolean isNewValueLowLevelPlayer = Boolean.valueOf(newValue.toString());

            if (isNewValueLowLevelPlayer) {
                ServiceUtil.putStringPref(getActivity(),
                        "audio-player-impl",
                        "player-custom");
                ServiceUtil.putBooleanPref(getActivity(),
                        "show_loudness_warning_dialog",
                        true);
            } else {
                ServiceUtil.putStringPref(getActivity(),
                        "audio-player-impl",
                        "player-simple");
            }

        }

        return redirected;
    }

    @Override
    public boolean onPreferenceClick(Preference param) {
        super.onPreferenceClick(param);
        return false;
    }

    /**
     * The dialog cannot be cancelled. Only Yes changes anything: it checks the switch itself,
     * which stores the value because this fragment's change listener was not called for it. Cancel
     * leaves the switch unchecked, since the original change was rejected.
     */
    protected void showExternalPlayerConfirm(final WarningType type) {
        dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

        switch (type) {
            case external_player:
                dialogMessage =
                        resources
                                .getString(R.string.are_you_sure_external_player);
                break;
        }

        // Sets the Dialog to not cancelable
        dialogBuilder.setMessage(dialogMessage).setCancelable(false)

                // adds the Yes button
                .setPositiveButton(resources.getString(R.string.yes),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (type) {

                                    case external_player:
                                        TwoStatePreference externalPlayer =
                                                (TwoStatePreference) preferenceManager
                                                        .findPreference("external_player");
                                        // Yes: check the switch and disable the low-level
                                        // entry.
                                        externalPlayer.setChecked(true);
                                        setPlayerLowLevelEnabled(false);
                                        break;
                                }
                            }
                        })

                // adds the No button
                .setNegativeButton(resources.getString(R.string.cancel),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (type) {

                                    default:
                                        break;
                                }
                            }
                        });

        androidx.appcompat.app.AlertDialog dialog = dialogBuilder.create();
        // Shows the dialog
        dialog.show();
    }
}
