/*
 * Manages the inbox size limit list and the recording folder path. t2 makes this fragment the
 * change listener of inbox_max_rec_limit, creates an InboxController through AdFactory, sets the
 * ad size and rebuilds the options. A change in n goes to validateInboxLimitChange in the free
 * version or validateInboxLimitChangeSimple in the pro version, which warn on a decrease, redirect
 * to the pro package for a locked size, hand a large increase to the controller dialog, or apply
 * the value. The highest size chosen so far, kept in the inbox_most_high_value int pref, decides
 * both which options are listed and which are locked.
 */
package com.solsalia.callrecordercore.preferences;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.AppUtils;
import com.solsalia.callrecordercore.DirectoryPicker;
import com.solsalia.callrecordercore.RecorderUtils;

import java.util.ArrayList;
import java.util.Arrays;

import app.ads.AdFactory;
import com.solsalia.callrecordercore.preferences.InboxController;

/**
 * Preference fragment for the inbox size limit and the recording path.
 */
public class InboxSizePreferences extends BasePreferenceFragment {
    /**
     * Two preset sizes, 500 at index 0 and 1000 at index 1, compared as strings against chosen
     * values.
     */
    private final String[] presetInboxSizes = new String[]{String.valueOf(500), String.valueOf(1000)};
    private ListPreference inboxLimitPref = null;
    private ListPreference mInboxListPref = null; // Preference that lists inbox size options
    private InboxController inboxController = null;
    /**
     * Starts empty and is set in t2 and, in the free version, in rebuildInboxSizeOptions; n parses
     * it for every inbox change, so it must hold a number by then.
     */
    private String adInboxSize = "";

    /**
     * A null value falls back to 100. The key passed is currentKey, so storeInboxLimitPreference
     * acts only when the current key is inbox_max_rec_limit.
     */
    private void applyInboxLimit(Object newValue) {
        String inboxLimit = "100";
        if (newValue != null) {
            inboxLimit = newValue.toString();
        }
        storeInboxLimitPreference(currentKey.toString(), inboxLimit);
    }

    private void rebuildInboxSizeOptions() {
        mInboxListPref = (ListPreference) preferenceManager.a("inbox_max_rec_limit");
        // The arrays cross over: DefaultInboxSize gives the shown entries and
        // DefaultInboxSizeValues the stored values. Both need at least 7 items, or get(i) in the
        // loop below throws.
        ArrayList<String> inboxSizeValues = new ArrayList<String>(Arrays.asList(h0().getStringArray(R.array.DefaultInboxSize)));
        ArrayList<String> inboxSizeEntries = new ArrayList<String>(Arrays.asList(h0().getStringArray(R.array.DefaultInboxSizeValues)));

        //rebuild the size array
        int size = 7;

        ArrayList<CharSequence> tempEntryValues = new ArrayList<CharSequence>();
        ArrayList<CharSequence> tempInboxSizeEntries = new ArrayList<CharSequence>();

        for (int i = 0; i < size; i++) {
            tempInboxSizeEntries.add(inboxSizeValues.get(i));
            tempEntryValues.add(inboxSizeEntries.get(i));
        }

        // Example with a highest size of 600: 500 is added as a plain option, then 600 as the
        // current size; in the free version the ad option is 625 (600 + 25, below 800) and, for ad
        // SDK type 0, only 1000(Pro) follows, since 600 is not below 475.
        int maxInboxValue = getHighestInboxValue();

        if (maxInboxValue > 475) {
            tempInboxSizeEntries.add(String.format("%s", presetInboxSizes[0]));
            tempEntryValues.add(presetInboxSizes[0]);
        }

        if (maxInboxValue > 300) {
            tempInboxSizeEntries.add(String.valueOf(maxInboxValue));
            tempEntryValues.add((String.valueOf(maxInboxValue)));
        }

        //free version gets the ad and pro options
        if (!AppUtils.isProVersion(appContext)) {
            // With the default highest value of 5 this gives 325, so a fresh free install lists
            // 325(AD), then 500(Pro) and 1000(Pro) when the ad SDK type is 0.
            adInboxSize = String.valueOf(getAdjustedInboxValue());

            if (maxInboxValue < 800) {
                tempInboxSizeEntries.add(String.format("%s%s", adInboxSize, "(AD)"));
                tempEntryValues.add(adInboxSize);
            }
            //the pro options are only added for ad SDK type 0
            if (AppUtils.getConfig().getAdSdkType() == 0) {
                //add the pro 500 option if it was not added above
                if (maxInboxValue < 475) {
                    tempInboxSizeEntries.add(String.format("%s%s", presetInboxSizes[0], "(Pro)"));
                    tempEntryValues.add(presetInboxSizes[0]);
                }
                //add the pro 1000 option
                tempInboxSizeEntries.add(String.format("%s%s", presetInboxSizes[1], "(Pro)"));
                tempEntryValues.add(presetInboxSizes[1]);
            }
        }
        //if pro: just add both special preset values
        else {
            if (maxInboxValue < 475) {
                tempInboxSizeEntries.add(String.format("%s", presetInboxSizes[0]));
                tempEntryValues.add(presetInboxSizes[0]);
            }
            tempInboxSizeEntries.add(String.format("%s", presetInboxSizes[1]));
            tempEntryValues.add(presetInboxSizes[1]);
        }

        //update the list preference
        mInboxListPref.R0(tempInboxSizeEntries.toArray(new CharSequence[size]));
        // toArray returns a larger array when a list holds more than size items, so the added
        // options are kept.
        mInboxListPref.S0(tempEntryValues.toArray(new CharSequence[size]));
    }

    /**
     * Free-version path. A value below the stored limit opens the decrease dialog and still
     * returns true. 500 while the highest value is below 450, or 1000 at any time, redirects to
     * the pro package and returns false, which n passes on. An increase above 300 and above the
     * highest value so far is deferred to the controller dialog; anything else is applied at once.
     */
    private boolean validateInboxLimitChange(Object newValue) {
        if (newValue != null) {
            int prevValue = Integer.valueOf(sharedPreferences.getString("inbox_max_rec_limit", "100"));
            String newValueStr = newValue.toString();

            int newInboxValue = Integer.valueOf(newValue.toString());
            if (newInboxValue < prevValue) {
                showDecreaseWarning(WarningType.decrease_inbox_size_warning, newValue);

            } else {
                //if a pro value is chosen, but app is still in Free version
                if (((newValueStr.equals(presetInboxSizes[0]) && getHighestInboxValue() < 450) ||
                     newValueStr.equals(presetInboxSizes[1])) &&
                    !AppUtils.isProVersion(C())) {
                    pendingFlag = false;
                    AppUtils.redirectToGooglePlay(C(), R.string.redirect_to_google_play, AppUtils.getConfig().getProPackageName());
                    return false;
                }

                //if new CHOSEN value is larger than all previous values- propose increase to maximum
                if ((newInboxValue > 300) && (newInboxValue > getHighestInboxValue())) {
                    //attempt to display dialog
                    try {
                        // If the controller throws ClassCastException it is caught and ignored,
                        // and nothing is applied on this path.
                        inboxController.setPendingValue(newValue);
                        inboxController.showDialog();
                    } catch (ClassCastException ex) {
                    }
                } else {
                    //if no pro needed- just apply new value
                    inboxController.setValue(newValue);
                    // The highest value is raised first, which rebuilds the list, and then the
                    // limit is stored.
                    updateHighestInboxValue(newValue);
                    applyInboxLimit(newValue);
                }
            }
        }
        return true;
    }

    //validation used by the pro version
    private boolean validateInboxLimitChangeSimple(Object newValue) {
        if (newValue != null) {
            int prevValue = Integer.valueOf(sharedPreferences.getString("inbox_max_rec_limit", "100"));
            String newValueStr = newValue.toString();

            int newInboxValue = Integer.valueOf(newValue.toString());
            if (newInboxValue < prevValue) {
                showDecreaseWarning(WarningType.decrease_inbox_size_warning, newValue);

            } else {
                //if a pro value is chosen, but app is still in Free version
                if ((newValueStr.equals(presetInboxSizes[0]) || newValueStr.equals(presetInboxSizes[1])) &&
                    !AppUtils.isProVersion(C())) {
                    pendingFlag = false;
                    AppUtils.redirectToGooglePlay(C(), R.string.redirect_to_google_play, AppUtils.getConfig().getProPackageName());
                    return false;
                }

                applyInboxLimit(newValue);
            }
        }
        return true;
    }

    /**
     * Only a strictly larger value is written and triggers a rebuild, so a highest value of 600
     * with a new value of 600 changes nothing. Integer.parseInt throws on a value that is not
     * numeric.
     */
    private void updateHighestInboxValue(Object newValue) {
        //get previous highest value
        int maxInboxValue = getHighestInboxValue();
        int newInboxValue = Integer.parseInt(newValue.toString());

        if (newInboxValue > maxInboxValue) {
            RecorderUtils.setIntPref(appContext, "inbox_most_high_value", newInboxValue);
            //rebuild to add Current Size option
            rebuildInboxSizeOptions();
        }
    }

    /**
     * Update preference and internal recording folder path.
     */
    private void saveRecordingPath(String path) {
        // commit writes the path synchronously; the same path is also passed to v0 of the
        // recording_path preference.
        SharedPreferences sharedPref = preferenceManager.l();
        preferenceManager.a("recording_path").v0(path);
        SharedPreferences.Editor e = sharedPref.edit();
        e.putString("recording_path", path);
        e.commit();
    }

    /**
     * Shows a pop up for decrease inbox size warning prompt.
     */
    private void showDecreaseWarning(WarningType wtype, final Object newValue) {

        dialogBuilder = new AlertDialog.Builder(C());
        // The limit stored before the change is captured here so Cancel can restore it.
        final String prevValue = sharedPreferences.getString("inbox_max_rec_limit", "100");

        switch (wtype) {
            case decrease_inbox_size_warning:
                pendingKey = resources.getString(R.string.decrease_inbox_size_warning);
                break;

        }

        dialogBuilder
            .i(pendingKey)
            .d(false)
            .q(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Yes stores the new value. Cancel writes the captured value back to the
                    // shared pref, stores it again through storeInboxLimitPreference, and hands it
                    // to T0 on inboxLimitPref.
                    switch (wtype) {
                        case decrease_inbox_size_warning:
                            applyInboxLimit(newValue);
                            break;
                    }
                }
            }).l(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (wtype) {
                    case decrease_inbox_size_warning:
                        //return prev value
                        RecorderUtils.setStringPref(C(), "inbox_max_rec_limit", prevValue);
                        //call store to change encrypted prefs
                        storeInboxLimitPreference(currentKey.toString(),
                            sharedPreferences.getString("inbox_max_rec_limit", "100"));
                        if (inboxLimitPref != null) {
                            inboxLimitPref.T0(prevValue);
                        }
                        break;

                }
            }
        });

        dialogBuilder.a().show();
    }

    /**
     * Public entry that applies a chosen size, raising the highest value first so the list is
     * rebuilt before the limit is stored; null is ignored.
     */
    public void onInboxLimitSelected(Object newValue) {
        if (newValue != null) {
            //update the highest inbox size
            updateHighestInboxValue(newValue);
            applyInboxLimit(newValue);
        }
    }

    @Override
    public void H0(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 2432 matches the request code q uses for DirectoryPicker, and -1 is
            // Activity.RESULT_OK. CallRecordings is appended to the chosenDir extra, so
            // /sdcard/Music becomes /sdcard/Music/CallRecordings.
            case 2432:
                if (resultCode == -1) {
                    String recPath = String.format("%s/%s", data.getExtras().get("chosenDir"), "CallRecordings");
                    saveRecordingPath(recPath);
                }
                break;
        }
    }

    protected void storeInboxLimitPreference(String prefKey, String prefValue) {
        //if changing inbox limit pref
        //if prefValue is not -pro and we are not in the free version
        if (prefKey.equals("inbox_max_rec_limit")) {
            int maxInboxValue = getHighestInboxValue();
            // True for 500 while the highest value is below 450, and for 1000 at any time. With a
            // highest value of 5, 500 is skipped in the free version; with 600 it goes through.
            boolean inboxLimitPlus = ((prefValue.equals(presetInboxSizes[0]) && maxInboxValue < 450) ||
                                      prefValue.equals(presetInboxSizes[1])) ? true : false;

            if (!AppUtils.isProVersion(C()) && inboxLimitPlus)  //avoid change of inbox size- free version and pro/ ad option
            {
                return;
            } else {
                preferenceManager.a("inbox_max_rec_limit").v0(prefValue);
            }
        }
    }

    public void setInboxSizeValue(String value) {
        //set the current inbox limit
        if (mInboxListPref != null) {
            mInboxListPref.T0(value);
        }
    }

    /**
     * Resets both the list and the controller to the highest size chosen so far; does nothing
     * until rebuildInboxSizeOptions has set mInboxListPref.
     */
    public void resetInboxSizeValue() {
        if (mInboxListPref != null) {
            mInboxListPref.T0(String.valueOf(getHighestInboxValue()));
            inboxController.setValue(getHighestInboxValue());
        }
    }

    @Override
    public void c1() {
        super.c1();
        // inboxController is created in t2, so this relies on t2 having run.
        inboxController.onPause();
    }

    @Override
    public boolean n(Preference preference, Object newValue) {
        super.n(preference, newValue);

        if (currentKey.equals("inbox_max_rec_limit")) {
            //pass the value on unless an ad or pro option was chosen
            if ((Integer.parseInt(newValue.toString()) != Integer.parseInt(adInboxSize)) &&
                !((Integer.parseInt(newValue.toString()) == 500) && (getHighestInboxValue() < 475)) &&
                (Integer.parseInt(newValue.toString()) != 1000)) {
                inboxController.setValue(newValue);
            }

            if (!AppUtils.isProVersion(appContext)) {
                return validateInboxLimitChange(newValue);  //has "pro" and "ad" options
            } else {
                return validateInboxLimitChangeSimple(newValue);  //no AD and "pro" options
            }
        } else {
            return true;
        }
    }

    @Override
    public boolean q(Preference preference) {
        super.q(preference);

        if (currentKey.equals("recording_path")) {
            Intent intent = new Intent(C(), DirectoryPicker.class);
            // 2432 is the request code H0 checks when the picked folder comes back.
            startActivityForResult(intent, 2432);
        }
        return false;
    }

    @Override
    public void t2(Bundle savedInstanceState, String rootKey) {
        super.t2(savedInstanceState, rootKey);
        inboxLimitPref = (ListPreference)preferenceScreen.H0("inbox_max_rec_limit");
        inboxLimitPref.s0(this);

        inboxController = AdFactory.createInboxController(C());
        // The controller starts with the list's current stored value.
        inboxController.setValue(inboxLimitPref.P0());

        // In the pro version rebuildInboxSizeOptions never sets adInboxSize, so this line is what
        // gives n a number to parse.
        adInboxSize = String.valueOf(getAdjustedInboxValue());
        // The current value reaches v0 unless it is a locked value in the free version.
        storeInboxLimitPreference("inbox_max_rec_limit", inboxLimitPref.P0());
        rebuildInboxSizeOptions();
    }

    /**
     * Retrieves the maximum value for inbox size selected so far
     */
    private int getHighestInboxValue() {
        // Defaults to 5 when nothing has been stored; in this fragment only
        // updateHighestInboxValue writes this key.
        return RecorderUtils.getIntPref(appContext, "inbox_most_high_value", 5);
    }

    /**
     * Adjusts the value retrieved from getHighestInboxValue to account for ads later in the list.
     */
    private int getAdjustedInboxValue() {
        // From 300 up, 25 is added, so 600 gives 625; below 300 the result is always 325, so the
        // default 5 also gives 325.
        int maxInboxValue = getHighestInboxValue();
        if (maxInboxValue >= 300) {
            maxInboxValue += 25;
        } else {
            maxInboxValue = 325;
        }
        return maxInboxValue;
    }
}
