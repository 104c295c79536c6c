/*
 * Manages the recording-folder and inbox-size settings. The folder comes from DirectoryPicker and
 * is saved as "<chosen>/CallRecordings". The inbox-size list is rebuilt from resource defaults
 * plus sizes derived from the highest size stored so far, with entries marked as ad-unlocked or
 * Pro-only depending on the edition. onPreferenceChange routes a size change to the pro handler or
 * the ad handler. A decrease asks for confirmation, a large size on the free edition leads to the
 * store, and a size above the stored highest starts a rewarded ad whose callbacks save the new
 * highest and rebuild the list. pendingInboxLimit, awaitingAdResult and refreshOnDismiss carry
 * state between the change handler, the ad callbacks, the progress dialog and onPause.
 */
package com.solsalia.callrecordercore.preferences;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.DirectoryPicker;
import com.solsalia.callrecordercore.ServiceUtil;

import app.calls.support.DialogHelper;

import app.ads.AdFactory;
import ads.AdListener3;
import ads.AdLoader2;
import ads.AdPresenter;

import java.util.ArrayList;
import java.util.Arrays;

public class InboxSettingsFragment extends BasePreferenceFragment {

    private DialogHelper inboxStore;
    private ProgressDialog progressDialog;
    /**
     * The big limits "500" and "1000", compared as strings against the list's entry values.
     */
    private final String[] largeInboxSizes = new String[] {String.valueOf(500), String.valueOf(1000)};
    private ListPreference inboxLimitPreference = null;
    private ListPreference inboxLimitChoices = null;
    private AdPresenter adPresenter = null;
    /**
     * onCreatePreferences creates exactly one of adPresenter and adSession, depending on
     * AdFactory.isAdPresenterEnabled; the other stays null.
     */
    private AdLoader2 adSession = null;
    /**
     * The size offered as the ad-unlocked entry. onCreatePreferences sets it before any change
     * arrives, because onPreferenceChange parses it as an integer.
     */
    private String lastInboxSize="";
    /**
     * The limit put back on the list when an ad flow ends; it stays null until
     * handleInboxChangeWithAds sets it.
     */
    private String pendingInboxLimit = null;
    /**
     * While true, dismissing the progress dialog restores pendingInboxLimit; it is cleared when
     * the ad is shown or a reward is earned.
     */
    private boolean refreshOnDismiss = true;
    private boolean awaitingAdResult = false;

    public InboxSettingsFragment() {
        super();
    }

    /**
     * A null value becomes "100", the same default used when reading the stored limit. Only the
     * summary changes, and only while the inherited key is the inbox limit key, because
     * applyPreferenceValue ignores other keys.
     */
    private void applyInboxLimit(Object value) {
        String newInboxSize;
        if (value != null)
            newInboxSize = value.toString();
        else
            newInboxSize = "100";

        applyPreferenceValue(key.toString(), newInboxSize);
    }

    private void populateInboxChoices() {
        inboxLimitChoices = (ListPreference) preferenceManager.findPreference("inbox_max_rec_limit");
        // Entries (the labels) come from DefaultInboxSize and entry values from
        // DefaultInboxSizeValues; both arrays must hold at least seven items or the loop below
        // throws.
        ArrayList<String> defaultInboxSizeValues = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.DefaultInboxSize)));
        ArrayList<String> defaultInboxSizeKeys = new ArrayList<>(Arrays
                .asList(getResources().getStringArray(R.array.DefaultInboxSizeValues)));
        ArrayList<CharSequence> newInboxSizeValues = new ArrayList<>();
        ArrayList<CharSequence> newInboxSizeKeys = new ArrayList<>();
        // Start with the first seven default inbox sizes
        for (int i = 0; i < 7; i++) {
            newInboxSizeValues.add(defaultInboxSizeValues.get(i));
            newInboxSizeKeys.add(defaultInboxSizeKeys.get(i));
        }

        // Example on the free edition with highest 350: "350" is added below, the ad entry becomes
        // "375(AD)" with value 375, and lastInboxSize becomes "375".
        int highValue = getHighestInboxValue();
        if (highValue > 475) {
            String myInboxSize = String.format("%s", largeInboxSizes[0]);
            newInboxSizeValues.add(myInboxSize);
            newInboxSizeKeys.add(largeInboxSizes[0]);
        }
        if (highValue > 300) {
            String myInboxSize = String.valueOf(highValue);
            newInboxSizeValues.add(myInboxSize);
            newInboxSizeKeys.add(myInboxSize);
        }

        // Only the free edition refreshes lastInboxSize here; for Pro it keeps the value set in
        // onCreatePreferences.
        if (!CallSettings.getEdition().isProVersion(context)) {
            String myInboxSize = String.valueOf(getAdjustedInboxSize());
            lastInboxSize = myInboxSize;
            // From a highest value of 800 upward the ad entry is no longer offered, though
            // lastInboxSize is still updated.
            if (highValue < 800) {
                myInboxSize = String.format("%s%s", myInboxSize, "(AD)");

                newInboxSizeValues.add(myInboxSize);
                newInboxSizeKeys.add(lastInboxSize);
            }

            // Pro-tagged entries keep the plain sizes as values; for example, with highest 100,
            // picking "1000(Pro)" passes "1000" to handleInboxChangeWithAds, which opens the store
            // link and rejects the change.
            if (CallSettings.getEdition().getPriority() == 0) {
                if (CallSettings.getEdition().isProOfferEnabled()) {
                    if (highValue < 475) {
                        myInboxSize = String.format("%s%s", largeInboxSizes[0], "(Pro)");
                        newInboxSizeValues.add(myInboxSize);
                        newInboxSizeKeys.add(largeInboxSizes[0]);
                    }

                    myInboxSize = String.format("%s%s", largeInboxSizes[1], "(Pro)");
                    newInboxSizeValues.add(myInboxSize);
                    newInboxSizeKeys.add(largeInboxSizes[1]);
                }
            }
        }
        else {
            // Pro version, do not add any additional warnings
            if (highValue < 475) {
                String myInboxSize = String.format("%s", largeInboxSizes[0]);
                newInboxSizeValues.add(myInboxSize);
                newInboxSizeKeys.add(largeInboxSizes[0]);
            }
            String myInboxSize = String.format("%s", largeInboxSizes[1]);
            newInboxSizeValues.add(myInboxSize);
            newInboxSizeKeys.add(largeInboxSizes[1]);
        }

        // Every branch adds to both lists, so entries and values stay aligned; each list holds at
        // least seven items, so toArray returns arrays sized to the lists.
        inboxLimitChoices.setEntries(newInboxSizeValues.toArray(new CharSequence[7]));
        inboxLimitChoices.setEntryValues(newInboxSizeKeys.toArray(new CharSequence[7]));
    }

    private int getHighestInboxValue() {
        return ServiceUtil.getIntPref(context, "inbox_most_high_value", 100);
    }

    /*
     * Returns the next inbox size to offer: 25 more than the highest value
     * once it reaches 300, otherwise 325
     */
    private int getAdjustedInboxSize() {
        int highestValue = getHighestInboxValue();
        // Example: highest 200 gives 325, highest 300 also gives 325, and highest 350 gives 375,
        // so the offer is never below 325.
        if (highestValue >= 300)
            return highestValue + 25;
        return 325;
    }

    private boolean handleInboxChangeWithAds(Object value) {
        if (value == null)
            return true;   // Nothing to do

        // The stored limit is still the old one here, because the change listener runs before the
        // framework saves the new value; a non-numeric string would throw NumberFormatException.
        int currentHighValue = Integer.valueOf(sharedPreferences.getString("inbox_max_rec_limit", "100"));
        String sizeIdentifier = value.toString();
        int newSize = Integer.valueOf(value.toString());
        // Decreasing the limit needs a confirmation
        if (newSize < currentHighValue) {
            // The change is still accepted, since true is returned below; the dialog's Cancel
            // button writes the old limit back.
            showInboxWarning(WarningType.decrease_inbox_size_warning, value);
        } else if (((sizeIdentifier.equals(largeInboxSizes[0]) && getHighestInboxValue() < 450) ||
                sizeIdentifier.equals(largeInboxSizes[1])) && !CallSettings.getEdition().isProVersion(getActivity())) {
            // Redirect the user to Google Play since the user did not install
            // The pro version
            redirected = false;
            CallSettings.showLinkDialog(getActivity(), R.string.redirect_to_google_play, CallSettings.getEdition()
                    .getStoreUrl());
            // Returning false rejects the change, so the list keeps its previous selection.
            return false;
        } else if (newSize > 300 && newSize > getHighestInboxValue()) {
            // Tells onPause to restore pendingInboxLimit, so an ad closed without a reward leaves the
            // list on the previous limit.
            awaitingAdResult = true;

            // Loader path, reached for example with current 100, highest 100 and a choice of 325.
            // The old limit is kept as pendingInboxLimit and the progress dialog stays up until
            // onAdShown dismisses it; only onRewardEarned saves the new size.
            if (!AdFactory.isAdPresenterEnabled(getActivity())) {
                pendingInboxLimit = String.valueOf(currentHighValue);
                progressDialog.show();
                if (adSession != null)
                    adSession.showAd();
            }
            else {
                // Presenter path: the requested size goes to the presenter; a ClassCastException
                // from it is swallowed and the change still returns true.
                try {
                    adPresenter.setRequestedValue(value);
                    adPresenter.showAd();
                } catch (ClassCastException e) {
                    // Ignored
                }
            }
        } else {
            // Increases up to 300, or up to the stored highest, are applied directly; for example,
            // choosing 200 with highest 100 stores 200 as the new highest.
            if (AdFactory.isAdPresenterEnabled(getActivity()))
                adPresenter.setCurrentValue(value);
            else
                pendingInboxLimit = value.toString();
            saveHighValue(value);
            applyInboxLimit(value);
        }

        return true;
    }

    /**
     * Used only for the pro edition: there are no ads, so any size that isn't a decrease and isn't
     * redirected is applied at once.
     */
    private boolean handleInboxChangeFree(Object value) {

        if (value == null)
            return true;   // Nothing to do

        int currentHighValue = Integer.valueOf(sharedPreferences.getString("inbox_max_rec_limit", "100"));
        String sizeIdentifier = value.toString();
        int newSize = Integer.valueOf(value.toString());
        // Decreasing the limit needs a confirmation
        if (newSize < currentHighValue) {
            showInboxWarning(WarningType.decrease_inbox_size_warning, value);
        } else if ((sizeIdentifier.equals(largeInboxSizes[0]) || sizeIdentifier
                .equals(largeInboxSizes[1])) && !CallSettings.getEdition().isProVersion(getActivity())) {
            // Redirect the user to Google Play since the user did not install
            // The pro version
            redirected = false;
            CallSettings.showLinkDialog(getActivity(), R.string.redirect_to_google_play, CallSettings.getEdition()
                    .getStoreUrl());
            return false;
        } else {
            applyInboxLimit(value);
        }

        return true;
    }

    /**
     * Stores the value as the highest inbox size if it exceeds the current one
     */
    private void saveHighValue(Object value) {
        // Throws NumberFormatException for non-numeric values. The highest only grows, and each
        // increase rebuilds the list so the derived entries and lastInboxSize follow it.
        int newGreatestInboxSize = Integer.parseInt(value.toString());
        int greatestInboxSize = getHighestInboxValue();
        if (newGreatestInboxSize > greatestInboxSize) {
            ServiceUtil.putIntPref(context,
                    "inbox_most_high_value",
                    newGreatestInboxSize);
            populateInboxChoices();
        }
    }

    /**
     * Saves the recording path preference
     */
    private void saveRecordingPath(String path) {
        // Save the settings
        SharedPreferences prefs = preferenceManager.getSharedPreferences();
        // Update the preference UI
        preferenceManager.findPreference("recording_path").setSummary(path);

        // commit() writes synchronously, so the path is stored before onActivityResult returns.
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("recording_path", path);

        editor.commit();
    }

    /**
     * The dialog can't be cancelled, so one of its two buttons always runs. inboxSize is read
     * before the framework stores the new choice, so it holds the limit that was in force before
     * the change.
     */
    private void showInboxWarning(final WarningType warningType, final Object value) {
        dialogBuilder = new AlertDialog.Builder(getActivity());
        final String inboxSize = sharedPreferences.getString("inbox_max_rec_limit", "100");
        switch (warningType) {
        case decrease_inbox_size_warning:
            dialogMessage = resources
                    .getString(R.string.decrease_inbox_size_warning);
            break;
        default:
            break;
        }

        dialogBuilder
                .setMessage(dialogMessage)
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                switch (warningType) {
                                case decrease_inbox_size_warning:
                                    applyInboxLimit(value);
                                    break;
                                default:
                                    break;
                                }
                            }
                        })
                .setNegativeButton(resources.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                switch (warningType) {
                                    case decrease_inbox_size_warning:
                                        // Cancel writes the previous limit back over the
                                        // already-stored new one, refreshes the summary and resets
                                        // the list's selection.
                                        ServiceUtil.putStringPref(getActivity(), "inbox_max_rec_limit", inboxSize);
                                        applyPreferenceValue(key.toString(), sharedPreferences.getString("inbox_max_rec_limit", "100"));
                                        if (inboxLimitPreference != null) {
                                            inboxLimitPreference.setValue(inboxSize);
                                        }
                                        break;
                                }
                            }
                        });
        dialogBuilder.create().show();
    }

    /**
     * Handles the result of the directory picker
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // See which request we're responding to
        if (requestCode == 2432) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                // Example: a chosen directory "/storage/emulated/0" is saved as
                // "/storage/emulated/0/CallRecordings". Requests other than 2432 and unsuccessful
                // results are ignored.
                Object chosenDirectory = data.getExtras().get(
                        "chosenDir");
                String selectedPath = String.format("%s/%s", chosenDirectory,
                        "CallRecordings");
                saveRecordingPath(selectedPath);
            }
        }
    }

    /**
     * Updates the inbox value with the provided value
     */
    public void updateInboxValue(Object newValue) {
        if (newValue == null)
            return;   // Nothing to do
        // The new highest is stored before the summary is updated, so the rebuilt list already
        // contains the new size.
        saveHighValue(newValue);
        applyInboxLimit(newValue);
    }

    protected void applyPreferenceValue(String key, String value) {
        if (key.equals("inbox_max_rec_limit")) {
            int newGreatestInboxSize = getHighestInboxValue();

            // Example on the free edition with highest 100: "500" and "1000" both count as big
            // limits, so the summary keeps its old text; with highest 460, "500" does not count as
            // big.
            boolean bigLimitChosen = (value.equals(largeInboxSizes[0]) && newGreatestInboxSize < 450) ||
                    (value.equals(largeInboxSizes[1]));
            boolean proVersionInstalled = CallSettings.getEdition().isProVersion(getActivity());

            if (proVersionInstalled || !bigLimitChosen) {
                Preference inboxPreference = preferenceManager.findPreference("inbox_max_rec_limit");
                inboxPreference.setSummary(value);
            }
        }
    }

    /**
     * Sets the value of the inbox limit list, if there is one
     * @param value the new value
     */
    public void setInboxLimitValue(String value) {
        // pendingInboxLimit can still be null here, in which case the list is left unchanged.
        if (inboxLimitChoices != null && value != null)
            inboxLimitChoices.setValue(value);
    }

    public void refreshInboxLimit() {
        // Acts only in presenter mode; in loader mode adPresenter is null and nothing changes.
        if (inboxLimitChoices != null && adPresenter != null) {
            inboxLimitChoices.setValue(String.valueOf(getHighestInboxValue()));
            adPresenter.setCurrentValue(getHighestInboxValue());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen while an ad flow is open puts the list back to pendingInboxLimit; in
        // presenter mode that field can be null, and then nothing is reset.
        if (awaitingAdResult) {
            awaitingAdResult = false;
            setInboxLimitValue(pendingInboxLimit);
        }

        if (adPresenter != null)
            adPresenter.onPause();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {

        super.onPreferenceChange(preference, value);
        // Inbox size limit
        if (key.equals("inbox_max_rec_limit")) {
            // The presenter learns the new value only for ordinary sizes: not the ad-unlocked
            // lastInboxSize, not 500 while the highest is under 475, and not 1000. Example with
            // lastInboxSize "325": 200 is passed on and 325 is not.
            if ((Integer.parseInt(value.toString()) != Integer.parseInt(lastInboxSize) &&
                    (Integer.parseInt(value.toString()) != 500 || getHighestInboxValue() >= 475)) &&
                    (Integer.parseInt(value.toString()) != 1000))
            {
                if (AdFactory.isAdPresenterEnabled(context))
                    adPresenter.setCurrentValue(value);
            }

            // The edition picks the handler, and the handler's return value decides whether the
            // framework stores the choice.
            if (CallSettings.getEdition().isProVersion(context))
                return handleInboxChangeFree(value);
            else
                return handleInboxChangeWithAds(value);
        }

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);
        // The chosen folder comes back through onActivityResult under request code 2432.
        if (key.equals("recording_path")) {
            Intent intent = new Intent(getActivity(),
                    DirectoryPicker.class);
            startActivityForResult(intent, 2432);
        }
        return false;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        inboxLimitPreference = (ListPreference) this.preferenceScreen.findPreference("inbox_max_rec_limit");
        inboxLimitPreference.setOnPreferenceChangeListener(this);
        preferenceManager.findPreference("recording_path").setOnPreferenceClickListener(this);

        inboxStore = new DialogHelper(getActivity());
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getString(R.string.processing));
        // Dismissal restores pendingInboxLimit unless onAdShown or onRewardEarned has already
        // cleared refreshOnDismiss.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (refreshOnDismiss)
                    setInboxLimitValue(pendingInboxLimit);
            }
        });

        if (!AdFactory.isAdPresenterEnabled(getActivity())) {
            adSession = AdFactory.createAdLoader(getActivity(), new AdListener3() {
                @Override
                public void onRewardEarned() {
                    // Takes the ad-unlocked size offered in the list as the rewarded size.
                    String largestInboxSizeValue = lastInboxSize;

                    inboxLimitChoices.getValue();
                    // lastInboxSize is read before updateInboxValue because rebuilding the list
                    // recomputes it; for example, with highest 100 the reward saves 325, after
                    // which the list holds a "325" entry and a "350(AD)" offer.
                    updateInboxValue(largestInboxSizeValue);
                    refreshInboxLimit();
                    // Cleared before the value is set, so a later dismissal of the progress dialog
                    // does not put back the pre-ad limit.
                    refreshOnDismiss = false;
                    inboxLimitChoices.setValue(largestInboxSizeValue);
                    applyInboxLimit(largestInboxSizeValue);
                }

                @Override
                public void onAdLoaded() {
                    // Nothing to do
                }

                @Override
                public void onAdShown() {
                    // The flag is cleared before dismissing, so closing the dialog because the ad
                    // appeared does not reset the list.
                    refreshOnDismiss = false;
                    progressDialog.dismiss();
                }

                @Override
                public void onAdDismissed() {
                    // Puts the list back to pendingInboxLimit, the limit that was in force when
                    // the ad was requested.
                    setInboxLimitValue(pendingInboxLimit);
                    refreshInboxLimit();
                }
            });
        }
        else {
            // Presenter mode starts with the stored limit as its current value.
            adPresenter = AdFactory.createRewardAdSettings(getActivity());
            adPresenter.setCurrentValue(inboxLimitPreference.getValue());
        }

        // Set here for both editions; for Pro this is the only assignment, and onPreferenceChange
        // needs the value to be numeric.
        lastInboxSize = String.valueOf(getAdjustedInboxSize());
        applyPreferenceValue("inbox_max_rec_limit", inboxLimitPreference.getValue());
        // The list is built last, after lastInboxSize and the summary are set.
        populateInboxChoices();
    }
}
