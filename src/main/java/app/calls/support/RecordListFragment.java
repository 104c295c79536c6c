/*
 * Shows one category of call recordings in a RecyclerView and lets the user select several rows to
 * delete, save, share or download them through a contextual action bar. The host activity supplies
 * a RecordListHost in onAttach. LoadRecordsTask reads recordings and contact names from it on a
 * background thread and hands them to a RecordingSelection, which owns the loaded list, the
 * search-filtered visible list and the selected set. RecordingAdapter draws rows from that
 * selection, with an optional header row at position 0, and resolves contact names and photos in
 * the background through a contact cache shared by every instance. Row clicks, icon flips and long
 * presses change the selection, and then updateActionMode rebuilds the action bar from the flags
 * that computeSelectionFlags derives.
 */
package app.calls.support;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ClipExporter;
import com.solsalia.callrecordercore.ContactSetFragment;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.MainActivity2;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.RecordingDetailsActivity;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.preferences.MainPreferencesActivity;

import app.cloud.CloudService;
import app.cloud.CloudUtils;
import dialogs.ShareConvertDialog;
import dialogs.ShareConvertListener;
import rows.HeaderEntry;
import rows.ListEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * List of recordings View
 */
public class RecordListFragment extends Fragment implements View.OnClickListener, PreferenceEventListener {
    /**
     * Assigned in onAttach and set to null in onDetach. Worker threads and LoadRecordsTask check
     * it for null before use, because the fragment can detach while they run.
     */
    private RecordListHost dataSource;
    private RecordingAdapter adapter;
    /**
     * Taken from the "type" argument in onCreate. It chooses the menus, titles, empty-state art
     * and click behaviour: 3 is trash, 4 spam, 5 reminders, 6 clips, 7 voice, 2 a search by phone
     * number, and 0 and 1 the inbox and saved lists.
     */
    private int listType;
    private TextView actionModeTitle;
    /**
     * Points at the EditText inside the search menu item's action view once onCreateOptionsMenu
     * runs. onPageHidden sets it back to null. hideKeyboard does nothing while it is null.
     */
    private TextView searchEdit;
    private RecyclerView recordList;
    private View contentLayout;
    private View emptyLayout;
    private View noCallRecorderMessage;

    /**
     * Resource ids of the action bar icons, read from theme attributes in onAttach. An id is 0
     * when the theme does not define that attribute.
     */
    private int deleteIcon;
    private int shareIcon;
    private int saveIcon;
    private int cloudSaveIcon;
    /**
     * A colour resource id used as the background of selected rows.
     */
    private int selectAllColor;
    /**
     * Written by computeSelectionFlags and read by both action-mode callbacks to show or hide the
     * offline item.
     */
    private boolean showOfflineOption;
    private boolean showDate = true;
    private String listName;
    /**
     * Not read anywhere in the code shown here.
     */
    private boolean needsActionModeRefresh = false;
    /**
     * Turned on for search, spam and reminder lists, so rows whose isKindOne is true show the
     * small saved icon.
     */
    private boolean showSavedBadge = false;
    /**
     * Reloaded from the "call_subject_comments" preference on every onResume, so a setting change
     * shows after the user comes back to the list.
     */
    private boolean showSubjectComments = true;
    /**
     * The single source of row data. The adapter indexes its visible list, and every action reads
     * its selected list.
     */
    private RecordingSelection selection = new RecordingSelection();
    /**
     * Replaced on each load by the host's contact-name map. It is keyed by the same lookup key
     * that recordings return from getLookupKey.
     */
    private Map<String, String> contactNames;
    /**
     * Static, so resolved names stay cached across fragment instances and page switches. Entries
     * are added only for names found in the phonebook or derived from the number, never for names
     * taken from contactNames.
     */
    private static HashMap<String, ContactInfo> contactCache = new HashMap();
    /**
     * Static, and checked by queueContactUpdate so the same number is not queued again while it is
     * listed here.
     */
    private static HashMap<String, ContactInfo> pendingContactUpdates = new HashMap();
    private RecordingActions exportHelper;
    /**
     * Gives the date separator text for each row. It is null for trash, which makes bindSubject
     * hide every separator.
     */
    private CallDateHeaders subjectProvider;
    /**
     * Refreshes contact names for the visible rows in RefreshCacheTask, and is then told to finish
     * and reset its state.
     */
    ContactInfoTracker nameResolver;
    /**
     * If the adapter has fewer items than this, nested scrolling is turned off. applyOrientation
     * sets it to 2 in landscape and 5 in portrait.
     */
    private int scrollThreshold;
    /**
     * Not null only while the contextual action bar is shown. Each place that finishes the bar
     * also sets this back to null, so the next selection starts a new bar.
     */
    private ActionMode actionMode;
    /**
     * Set from the long-pressed row's holder just before its selection is toggled.
     */
    private RecordingEntry longPressedRecording;
    /**
     * Static, so it outlives the fragment. The editor snackbar, the contact picker result and the
     * details screen all read the recording it names.
     */
    private static RecordingEntry selectedRecording;
    /**
     * Static flag read in onResume. When true, the editor snackbar opens for selectedRecording and
     * the flag is cleared.
     */
    private static boolean pendingOpen = false;
    /**
     * Decided by computeSelectionFlags. SAVE shows the local save item, CLOUD shows the cloud
     * upload item, and NONE hides both.
     */
    private SaveMode selectionMode;
    /**
     * A one-shot request to expand the search field the next time onCreateOptionsMenu runs.
     */
    private boolean pendingSearch = false;
    /**
     * Wraps the offline download: the work goes through checkAndRun rather than running directly.
     */
    private MobileDataWarning deferredExecutor;

    /**
     * Callbacks for the contextual action bar. Item ids 0 to 5 are delete, share, save, cloud
     * save, offline and select all, and onActionItemClicked switches on those ids.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Starts with the upload label for cloud type 0. It switches to the type 1 label when
            // the host's cloud service reports type 1.
            int iconId = R.string.rec_detail_dropbox_upload;
            View customView;
            Resources r;

            // The custom title view shows the selection count, and updateActionMode writes into
            // actionModeTitle after each change.
            customView = getLayoutInflater().inflate(R.layout.action_mode, null);
            actionModeTitle = customView.findViewById(R.id.title);
            mode.setCustomView(customView);

            r = getResources();
            PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Items are added with the same order value, so their menu indices follow the order in
            // which they are added. onPrepareActionMode depends on that order when it reads items
            // by index.
            menu.clear();
            if (menu.size() > 0) {
                return true;
            }

            if (dataSource.getCloudService() != null && dataSource.getCloudService().getType() == 1)
                iconId = R.string.rec_detail_gdrive_upload;

            // Outside trash, the menu gets delete, save, cloud save, share and offline, in that
            // order. Trash gets only delete and a restore item, which reuses id 2 so that the save
            // handler serves it.
            if (listType != 3) {
                MenuItemCompat.setShowAsAction(menu.add(0, 0, 0, r.getString(R.string.delete))
                        .setIcon(deleteIcon), MenuItem.SHOW_AS_ACTION_IF_ROOM);

                MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, r.getString(R.string.save))
                        .setIcon(saveIcon)
                        .setVisible(selectionMode == SaveMode.SAVE), MenuItem.SHOW_AS_ACTION_IF_ROOM);

                MenuItemCompat.setShowAsAction(menu.add(0, 3, 0, r.getString(iconId))
                        .setIcon(cloudSaveIcon)
                        .setVisible(selectionMode == SaveMode.CLOUD), MenuItem.SHOW_AS_ACTION_IF_ROOM);

                MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, r.getString(R.string.share))
                        .setIcon(shareIcon), MenuItem.SHOW_AS_ACTION_IF_ROOM);

                // The offline item has no icon, so it shows as text if there is room or in the
                // overflow menu.
                MenuItemCompat.setShowAsAction(menu.add(0, 4, 0, r.getString(R.string.rec_detail_offline))
                        .setVisible(showOfflineOption), MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } else {
                MenuItemCompat.setShowAsAction(menu.add(0, 0, 0, r.getString(R.string.delete))
                        .setIcon(deleteIcon), MenuItem.SHOW_AS_ACTION_IF_ROOM);
                MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, r.getString(R.string.restore))
                        .setVisible(selectionMode == SaveMode.SAVE), MenuItem.SHOW_AS_ACTION_NEVER);
            }
            // Select all is added for every list type and always has id 5.
            MenuItemCompat.setShowAsAction(menu.add(0, 5, 0, r.getString(R.string.select_all))
            , MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Runs after each actionMode.invalidate from updateActionMode. It reuses the existing
            // items and only toggles visibility: index 1 is save, 2 is cloud save and 4 is
            // offline, matching the order they were added. Unlike creation, it also hides cloud
            // save on the clips list. The trash menu is never changed here.
            if (menu.size() > 0) {
                if (listType != 3) {
                    menu.getItem(1).setVisible(selectionMode == SaveMode.SAVE);
                    menu.getItem(2).setVisible(selectionMode == SaveMode.CLOUD && listType != 6);
                    menu.getItem(4).setVisible(showOfflineOption);
                }
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The title view belongs to the bar that is closing. Clearing the selection and
            // redrawing every row removes the highlight from rows that were selected.
            actionModeTitle = null;

            selection.clearSelection();
            updateList(true, true);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Used only to decide whether the limit message ends with a line that redirects to the
            // store.
            String licensingUrl = CallSettings.getEdition().getStoreUrl();
            switch (item.getItemId()) {
                case 0: //Delete
                    confirmDelete();
                    break;
                case 1: //Share
                    // Without legacy flags, sharing is capped at 5 recordings. For example, with 6
                    // selected a dialog with a store link appears and nothing is shared.
                    if (!CallSettings.hasLegacyFlags(getActivity()) && selection.getSelectedCount() > 5) {
                        String message;
                        // Editions with priority 3 use their own limit message and never get the
                        // redirect line.
                        if (CallSettings.getEdition().getPriority() != 3)
                            message = String.format(getResources().getString(R.string.multiselect_share_limit_msg),
                                            5)
                                    + (licensingUrl != null ?
                                    "\n" + getResources().getString(R.string.redirect_to_google_play) : "");
                        else
                            message = String.format(getResources().getString(R.string.multiselect_share_limit_msg_appgallery),
                                            5);

                        CallSettings.showOpenUrlDialog(getActivity(), message, CallSettings.getEdition().getStoreUrl());
                    } else {
                        //Share and Convert is offered only for a single recording outside trash and clips
                        if (listType != 6 && listType != 3
                                && selection.getSelectedCount() == 1) {
                            // The first entry of the selected list is the only one, because the
                            // enclosing check requires exactly one selection.
                            final RecordingEntry recording = (RecordingEntry) selection.getSelectedList().get(0);
                            // The share-or-convert dialog is offered only on Marshmallow or later,
                            // and only when ClipExporter accepts the file path. In every other
                            // case the code falls through to a plain share.
                            if (CallSettings.isAtLeastMarshmallow() &&
                                    ClipExporter.isExportable(recording.getPath())) {
                                ShareConvertDialog dlg = new ShareConvertDialog(new ShareConvertListener() {
                                    @Override
                                    public void onShareOriginal() {
                                        shareSelected();
                                    }

                                    @Override
                                    public void onConvert() {
                                        ServiceUtil.openRecordingInShareMode(getActivity(), recording);
                                    }
                                });
                                dlg.show(getActivity().getSupportFragmentManager(), "ShareConvert");
                                // This break leaves the switch, so the plain shareSelected below
                                // does not also run when the dialog is shown.
                                break;
                            }
                        }

                        shareSelected();
                    }
                    break;
                case 2: //Save
                case 3: //Save To Cloud
                    // Save and cloud save have the same 5-recording cap as share when the device
                    // has no legacy flags.
                    if (!CallSettings.hasLegacyFlags(getActivity()) && selection.getSelectedCount() > 5) {
                        String message;
                        if (CallSettings.getEdition().getPriority() != 3) {
                            message = String.format(getResources().getString(R.string.multiselect_save_limit_msg),
                                            5)
                                    + (licensingUrl != null ?
                                    "\n" + getResources().getString(R.string.redirect_to_google_play) : "");
                        } else
                            message = String.format(getResources().getString(R.string.multiselect_save_limit_msg_appgallery),
                                            5);
                        CallSettings.showOpenUrlDialog(getActivity(), message, CallSettings.getEdition().getStoreUrl());
                    } else {
                        // The item id is passed on so that confirmSave can tell a cloud-only
                        // upload (3) from a local save (2).
                        confirmSave(item.getItemId());
                    }
                    break;
                case 4: //Download/Make available Offline
                    // The download cap of 5 applies even with legacy flags. The dialog is given no
                    // URL to open.
                    if (selection.getSelectedCount() > 5) {
                        String toast = String.format(getResources().getString(R.string.multiselect_download_limit_msg),
                                5);
                        CallSettings.showOpenUrlDialog(getActivity(), toast, null);
                    } else {
                        makeAvailableOffline();
                    }
                    break;
                case 5: //Select all
                    // Selects every recording and redraws all rows. Passing true for the action
                    // mode lets the count and menu update.
                    selection.selectAll();
                    updateList(true, true);
                    break;
            }

            return true;
        }

        // When cloud sync is on and the selection has checked recordings, this shows a
        // MuteConfirmDialog with a "local only" checkbox. Otherwise it shows a plain dialog whose
        // yes button deletes locally through DeleteClickListener(false).
        public void confirmDelete() {
            AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
            String message = String.format(getResources().getString(R.string.are_you_sure_del_all_selected_recordings));
            //Disallow canceling dialog from outside
            d.setCancelable(false);

            if (dataSource.isCloudEnabled() && selection.hasCheckedRecordings()) {
                //Advanced Delete handling
                MuteConfirmDialog ms = new MuteConfirmDialog(getActivity());
                // Type 0 and type 1 get their own service wording. Any other type keeps the
                // generic message.
                int cloudType = dataSource.getCloudType();

                switch (cloudType) {
                    case 0:
                        message = String.format(getResources().getString(R.string.are_you_sure_del_all_selected_recordings_dropbox));
                        break;
                    case 1:
                        message = String.format(getResources().getString(R.string.are_you_sure_del_all_selected_recordings_gdrive));
                        break;
                }

                ms.setTitle(R.string.delete);
                ms.setMessage(message);
                ms.setCheckBoxText(R.string.local_only);

                ms.setOkButton(getResources().getString(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The deletion runs on its own thread, so the host's delete calls stay off
                        // the main thread.
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ms.cancel();
                                ms.dismiss();

                                // Outside trash and clips, recordings go through deleteRecordings.
                                // Its second argument is the opposite of ms.isMuted(), so the
                                // checkbox state decides what the host also removes.
                                if (listType != 3 && listType != 6) {
                                    dataSource.deleteRecordings(selection.getSelectedList(), !ms.isMuted(), true);
                                    //If the check box is checked, then it's enough to call the loadrecord task..
                                    if (ms.isMuted() == false || selection.hasCheckedRecordings() == false) {
                                        notifyRecordingsChanged();
                                    }
                                } else {
                                    // In trash and clips there is no further place to move files
                                    // to, so they are removed permanently.
                                    dataSource.deletePermanently(selection.getSelectedList(), !ms.isMuted(), true);
                                }
                                // A RELOAD load clears the selection, redraws every row and resets
                                // the options menu.
                                new LoadRecordsTask(LoadRecordsTask.RELOAD).execute();
                            }
                        });
                        t.start();
                    }
                });

                // The cancel listener adds no behaviour of its own.
                ms.setCancelButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                ms.show();
            } else {
                // Passing false means the non-cloud path never asks the host to delete cloud
                // copies.
                d.setPositiveButton(getResources().getString(R.string.yes), new DeleteClickListener(false));
                d.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    // Refreshes the action bar so its count and menu still match the selection
                    // that the dialog left in place.
                    public void onClick(DialogInterface dialog, int which) {
                        updateActionMode();
                        return;
                    }
                });

                d.setMessage(message);
                AlertDialog dialog = d.create();
                dialog.show();
            }
        }

        // checkAndRun gets the download as a Runnable and decides when or whether to run it.
        public void makeAvailableOffline() {
            deferredExecutor.checkAndRun(new Runnable() {
                @Override
                public void run() {
                    dataSource.makeAvailableOffline(selection.getSelectedList());
                }
            });
        }


        // A local save with cloud sync on uses a MuteConfirmDialog with an "also save to cloud"
        // checkbox. A cloud-only upload (action 3), or a save with sync off, uses a plain dialog
        // with SaveClickListener(action == 3).
        public void confirmSave(int action) {
            AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
            String message = String.format(getResources().getString(R.string.are_you_sure_save_all_selected_recordings));
            //Disallow canceling dialog from outside
            d.setCancelable(false);

            if (dataSource.isCloudEnabled() && action != 3) {
                //Advanced Save handling
                MuteConfirmDialog ms = new MuteConfirmDialog(getActivity(), true);

                int cloudType = dataSource.getCloudType();
                // Any non-zero cloud type gets the type 1 wording. Only type 0 gets the other
                // wording.
                int cloudPromptLabel = cloudType != 0 ? R.string.save_to_gdrive_too : R.string.save_to_dropbox_too;

                ms.setTitle(R.string.save);
                ms.setMessage(message);
                ms.setCheckBoxText(cloudPromptLabel);

                ms.setOkButton(R.string.save, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ms.cancel();
                                ms.dismiss();

                                boolean saveToCloud = false;
                                // If isMuted throws ClassCastException, the exception is logged
                                // and saveToCloud stays false, so only a local save happens.
                                try {
                                    saveToCloud = ms.isMuted();
                                } catch (ClassCastException e) {
                                    AdLog.log("RecListFragment", "No Cloud here");
                                }
                                dataSource.saveRecordings(selection.getSelectedList(), saveToCloud);

                                // Open editor if one file selected
                                if (selection.getSelectedList().size() == 1) {
                                    setSelectedRecording((RecordingEntry) selection.getSelectedList().get(0));
                                    openRecordingEditor();
                                }
                            }
                        });
                        t.start();
                    }
                });

                ms.show();
            } else {
                d.setPositiveButton(getResources().getString(R.string.yes), new SaveClickListener(action == 3));
                d.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        updateActionMode();
                        return;
                    }
                });

                // For a cloud-only upload the message names the service. Other cloud types keep
                // the generic save message.
                if (action == 3) {
                    int cloudType = dataSource.getCloudType();
                    switch (cloudType) {
                        case 0:
                            message = String.format(getResources().getString(R.string.are_you_sure_save_all_selected_recordings_only_dropbox));
                            break;
                        case 1:
                            message = String.format(getResources().getString(R.string.are_you_sure_save_all_selected_recordings_only_gdrive));
                            break;
                    }
                }

                d.setMessage(message);
                AlertDialog dialog = d.create();
                dialog.show();
            }
        }

        // Collects the selected file paths and a text body. Each recording adds a line made of its
        // display name, date and extra info, separated by two spaces, for example "\nAnn  date
        // note". The share runs 100 ms after the tap, from a Handler on the calling thread's
        // looper.
        public void shareSelected() {
            // Share after a short delay
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    List<String> fileNames = new ArrayList<>();
                    StringBuilder builder = new StringBuilder();
                    for (RecordingEntry recording : (List<RecordingEntry>) selection.getSelectedList()) {
                        fileNames.add(recording.getPath());
                        if (recording.getDisplayName() != "") {
                            builder.append("\n");
                            builder.append(recording.getDisplayName());
                            builder.append("  ");
                            builder.append(recording.getDateTimeString());
                            builder.append("  ");
                            builder.append(recording.getExtraInfo());
                        }
                    }

                    // The share title is the app name, read from the theme's appname attribute.
                    ServiceUtil.shareRecordings(getActivity(), getResources().getString(
                            ServiceUtil.getThemeResourceId(getActivity(), R.attr.appname)), builder.toString(), fileNames);
                }
            }, 100);
        }
    };

    public static RecordingEntry getSelectedRecording() {
        return selectedRecording;
    }

    // Show flipping animation, and move to the unselected view
    private Animation createFlipAnimation(final ImageView a, final ImageView b) {
        Animation out;
        final Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.fromcenter);
        in.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                updateActionMode();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        out = AnimationUtils.loadAnimation(getActivity(), R.anim.tocenter);
        out.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // Swapping visibility at the midpoint makes b take a's place just as a reaches
                // zero width.
                a.setVisibility(View.INVISIBLE);
                b.setVisibility(View.VISIBLE);
                b.startAnimation(in);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                // Forces the starting state so the flip begins from a even if an earlier flip left
                // the views swapped.
                a.setVisibility(View.VISIBLE);
                b.setVisibility(View.INVISIBLE);
            }
        });

        return out;
    }

    /**
     * Casts without checking, so the host activity must extend AbstractRecordingActivity.
     */
    private AbstractRecordingActivity getHostActivity() {
        return (AbstractRecordingActivity) getActivity();
    }

    public static boolean hasPendingOpen() {
        return pendingOpen;
    }

    /**
     * If the host is MainActivity2, it first switches to the "more" tab. For any other host the
     * ClassCastException is ignored. Either way, cloud settings open at the login entry for the
     * matching service.
     */
    private void onGdriveLoginClick(View v) {
        try {
            MainActivity2 mainActivity = (MainActivity2) getActivity();
            if (mainActivity != null)
                mainActivity.selectTab(R.id.bottom_menu_more);
        } catch (ClassCastException cce) {
        }
        CloudUtils.openCloudSettings(getActivity(), "cloud.gdrive.login");
    }

    /**
     * Same as onGdriveLoginClick, but with the other service's login key.
     */
    private void onDropboxLoginClick(View v) {
        try {
            MainActivity2 mainActivity = (MainActivity2) getActivity();
            if (mainActivity != null)
                mainActivity.selectTab(R.id.bottom_menu_more);
        } catch (ClassCastException cce) {
        }
        CloudUtils.openCloudSettings(getActivity(), "cloud.weldelia.login");
    }

    /**
     * Keeps the contextual action bar in step with the selection. With no selection it finishes
     * the bar. Otherwise it recomputes the save and offline flags, then either starts the bar
     * (which creates the menu) or invalidates it (which runs onPrepareActionMode). Last, it writes
     * the count into the title.
     */
    private void updateActionMode() {
        if (selection == null || selection.getSelectedCount() <= 0) {
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
            return;
        } else {
            computeSelectionFlags();
        }

        // start the CAB using the ActionMode.Callback defined above
        if (actionMode == null) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
            // Hides the soft keyboard when a new bar starts, so the bar is not covered by the
            // search field's keyboard.
            hideKeyboard();
        } else {
            actionMode.invalidate();
        }

        // With 3 rows selected, for example, the title reads "3".
        if (actionModeTitle != null)
            actionModeTitle.setText(String.valueOf(selection.getSelectedCount()));
    }

    /**
     * Resolves names for at most the first 8 visible rows into contactNames, so the top of the
     * list has names before the full refresh. It does nothing while detached or without contacts
     * permission.
     */
    private void prefetchContacts() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (!PermissionUtils.hasContactsPermission(activity)) {
            return;
        }

        for (int idx = 0; idx < 8 && idx < selection.getVisibleCount(); idx++) {
            RecordingEntry recording = selection.getVisibleRecording(idx);
            recording.resolveNameInto(activity, contactNames);
        }
    }

    /**
     * Writes "type" and "name" into the Bundle the caller passed in and uses that same Bundle as
     * the arguments, so it must not be null.
     */
    public static RecordListFragment newInstance(int type, String name, Bundle arguments) {
        RecordListFragment fragment = new RecordListFragment();
        Bundle args = arguments;
        args.putInt("type", type);
        args.putString("name", name);
        fragment.setArguments(args);
        return fragment;
    }

    public static void setSelectedRecording(RecordingEntry recording) {
        selectedRecording = recording;
    }

    public static void setPendingOpen(boolean flag) {
        pendingOpen = flag;
    }

    /**
     * Passes the contact picker result to ContactUtils with the static selected recording, which
     * the contact button set before it started the picker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ContactUtils.onContactPicked(getActivity(), requestCode, resultCode, data, getSelectedRecording(), exportHelper);
    }

    /**
     * Chooses the data source from the "type" argument. Type 2 asks the host for a search provider
     * keyed by the "phone-number" argument. Every other type asks for a list provider, and types 4
     * and 5 also turn on the saved badge. It also caches theme icons and creates the mobile-data
     * wrapper.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        //No date if trash
        if (listType == 3)
            showDate = false;

        // When showDate is false, subjectProvider stays null, and bindSubject then hides all date
        // separators.
        if (showDate)
            subjectProvider = new CallDateHeaders(context);
        else
            subjectProvider = null;

        // This local variable hides the field of the same name. The field itself is assigned in
        // onCreate.
        int listType = getArguments().getInt("type");
        if (listType == 2) {
            this.showSavedBadge = true;
            final String phone = getArguments().getString("phone-number");
            dataSource = ((AbstractRecordingActivity) context).createSearchProvider(phone);
        } else {
            if (listType == 4 ||
                    listType == 5) {
                this.showSavedBadge = true;
            }

            dataSource = ((AbstractRecordingActivity) context).createListProvider(listType);
        }

        // Cache drawable icons
        int[] attrs = new int[]{
                R.attr.actionDeleteIcon,
                R.attr.actionShareIcon,
                R.attr.actionSaveIcon,
                R.attr.actionCloudSaveIcon,
                R.attr.searchSelectAllColor
        };

        // The indices passed to getResourceId follow the order of the attrs array above.
        // Reordering either one swaps the icons.
        TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(attrs);

        deleteIcon = styledAttributes.getResourceId(0, 0);
        shareIcon = styledAttributes.getResourceId(1, 0);
        saveIcon = styledAttributes.getResourceId(2, 0);
        cloudSaveIcon = styledAttributes.getResourceId(3, 0);
        selectAllColor = styledAttributes.getResourceId(4, 0);

        // Later used only by makeAvailableOffline.
        deferredExecutor = new MobileDataWarning(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the list type again from the arguments, because onCreate uses the field for titles
        // and menus.
        this.listType = getArguments().getInt("type");
        this.listName = getArguments().getString("name");

        nameResolver = new ContactInfoTracker(listName);
        // This is only a default. applyOrientation overrides it for portrait and landscape.
        scrollThreshold = 2;
        applyOrientation(getResources().getConfiguration().orientation);

        // This fragment has menu items to contribute.
        setHasOptionsMenu(true);

        // Trash has no date separators, so the provider that onAttach created is dropped here.
        // Trash, spam and reminder lists also set the activity title.
        if (this.listType == 3) {
            showDate = false;
            subjectProvider = null;
            getActivity().setTitle(R.string.trash);
        } else if (this.listType == 4) {
            getActivity().setTitle(R.string.spam);
        } else if (this.listType == 5) {
            getActivity().setTitle(R.string.reminder);
        }

        // Kept for onActivityResult, which passes it on along with the picked contact.
        exportHelper = new RecordingActions(getActivity());
    }

    /**
     * Every edit of the search text calls filterRecordings. Collapsing the search item clears the
     * text, which filters again through the watcher, and hides the keyboard.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.recording_list_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        View customView = MenuItemCompat.getActionView(searchItem);
        if (customView != null) {
            searchEdit = (EditText) customView.findViewById(R.id.searchEdit);
            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    filterRecordings();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            MenuItemCompat.setOnActionExpandListener(searchItem, (new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if (searchEdit == null)
                        return true;

                    searchEdit.setText("");

                    InputMethodManager imm = (InputMethodManager) getActivity().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    if (searchEdit == null)
                        return true;

                    // Posted so that clearing the text, requesting focus and showing the keyboard
                    // run on a later main-thread pass, after the action view has expanded.
                    searchEdit.post(new Runnable() {
                        @Override
                        public void run() {
                            if (searchEdit != null) {
                                searchEdit.setText("");
                                searchEdit.requestFocus();

                                InputMethodManager imm = (InputMethodManager) getActivity().
                                        getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    });

                    return true;
                }
            }));
        }

        // Used once: the flag is cleared before the expand, so only one menu creation opens the
        // search field per request.
        if (pendingSearch) {
            pendingSearch = false;
            MenuItemCompat.expandActionView(searchItem);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the list and its empty state, attaches the adapter, and picks the empty-state image
     * and text for the list type.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rec_list, container, false);
        emptyLayout = rootView.findViewById(R.id.empty_layout);
        noCallRecorderMessage = rootView.findViewById(R.id.no_callrecorder_message);
        contentLayout = rootView.findViewById(R.id.rec_list_layout);

        recordList = rootView.findViewById(R.id.rec_list);
        recordList.setLayoutManager(new LinearLayoutManager(getActivity()));

        recordList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Hides the keyboard as soon as the user starts dragging the list.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboard();
                }
            }
        });

        adapter = new RecordingAdapter();
        recordList.setAdapter(adapter);

        AppCompatImageView emptyImage = rootView.findViewById(R.id.empty_image);
        TextView emptyText = rootView.findViewById(R.id.empty_text);
        // Defaults to 1 when the preference is unset. Mode 2 counts as a working recorder for the
        // empty-state choice below.
        int recorderMode = ServiceUtil.getIntPref(getContext(), "recording_mode", 1);
        switch (listType) {
            case 0:
                emptyImage.setImageResource(R.drawable.ic_inbox_96dp);
                emptyText.setText(R.string.inbox);

                // When licensed, cloud-enabled or in recording mode 2, an empty inbox shows its
                // image and text. Otherwise the no-call-recorder message shows instead.
                if (CallSettings.isLicensed() ||
                        dataSource.isCloudEnabled() ||
                        recorderMode == 2) {
                    emptyImage.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.VISIBLE);
                    noCallRecorderMessage.setVisibility(View.GONE);
                } else {
                    emptyImage.setVisibility(View.GONE);
                    emptyText.setVisibility(View.GONE);
                    noCallRecorderMessage.setVisibility(View.VISIBLE);
                }
                break;

            case 1:
                emptyImage.setImageResource(R.drawable.ic_baseline_star_96dp);
                emptyText.setText(R.string.saved);

                // The saved list makes the same choice between its own empty art and the
                // no-call-recorder message.
                if (CallSettings.isLicensed() ||
                        dataSource.isCloudEnabled() ||
                        recorderMode == 2) {
                    emptyImage.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.VISIBLE);
                    noCallRecorderMessage.setVisibility(View.GONE);
                } else {
                    emptyImage.setVisibility(View.GONE);
                    emptyText.setVisibility(View.GONE);
                    noCallRecorderMessage.setVisibility(View.VISIBLE);
                }
                break;

            case 6:
                emptyImage.setImageResource(R.drawable.ic_library_clips_96dp);
                emptyText.setText(R.string.clips);
                break;

            case 7:
                emptyImage.setImageResource(R.drawable.ic_baseline_mic_96dp);
                emptyText.setText(R.string.voice_title);
                break;

            // Search, trash, spam and reminder lists show no empty-state image or text.
            default:
                emptyImage.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
        }

        ((Button) rootView.findViewById(R.id.gdriveLoginButton))
                .setOnClickListener(view -> onGdriveLoginClick(view));

        ((Button) rootView.findViewById(R.id.dropboxLoginButton))
                .setOnClickListener(view -> onDropboxLoginClick(view));

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Both the title view and the bar belong to the destroyed view. searchEdit is cleared only
        // when a bar was still open.
        actionModeTitle = null;
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            searchEdit = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Background loaders and delete or save threads check for null, so work that finishes
        // after detach skips the host.
        dataSource = null;
    }

    @Override
    public void onDragStarted() {
        // Hides the keyboard when the host reports a drag.
        hideKeyboard();
    }

    @Override
    public void onPageScrolled() {
    }

    // Not used
    @Override
    public void onPageShown(Bundle bundle) {
    }

    @Override
    public void onResume() {
        // Reads the preference before the load, so rows drawn by this load already show or hide
        // call subjects correctly.
        showSubjectComments = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("call_subject_comments", true);

        // Loads in UPDATE_VIEW_ONLY mode, which keeps the selection unless a pending search clears
        // it.
        new LoadRecordsTask(LoadRecordsTask.UPDATE_VIEW_ONLY).execute();
        super.onResume();

        // Runs after super.onResume. The flag is cleared only after the editor snackbar has been
        // asked to show.
        if (hasPendingOpen()) {
            openRecordingEditor();
            setPendingOpen(false);
        }
    }

    @Override
    public void refresh() {
        if (getActivity() != null) {
            // The mode comes from the no-argument constructor, which is SOFT. The integer passed
            // to execute is not read by doInBackground.
            new LoadRecordsTask().execute(LoadRecordsTask.SOFT);
        }
    }

    /**
     * When the page is hidden, it clears the search text, reapplies the now-empty filter, drops
     * the search field reference and closes the action bar. The page then comes back unfiltered
     * and with nothing selected.
     */
    @Override
    public void onPageHidden() {
        hideKeyboard();

        if (searchEdit != null) {
            searchEdit.setText("");
            filterRecordings();
            searchEdit = null;
        }

        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Which single save action the contextual bar offers for the current selection.
     */
    public enum SaveMode {
        NONE,
        CLOUD,
        SAVE
    }

    /**
     * Implemented by the object the host activity returns. It loads recordings and contact names,
     * and deletes, saves or downloads the recordings it is given.
     */
    public interface RecordListHost {
        boolean isCloudEnabled();

        /**
         * The boolean result decides whether DeleteClickListener shows the trash snackbar.
         */
        boolean deleteRecordings(List<RecordingEntry> recordings, boolean local, boolean updateProvider);

        void deletePermanently(List<RecordingEntry> recordings, boolean local, boolean updateProvider);

        CloudService getCloudService();

        ArrayList loadRecordings();

        Map getContactNames();

        int getCloudType();

        void makeAvailableOffline(List<RecordingEntry> recordings);

        void saveRecordings(List<RecordingEntry> recordings, boolean includeCloud);

        void updateContactName(final String contactNumber, final String contactName);
    }

    /**
     * Writes one resolved contact name back through ContactInfoTracker.applyContactName. It runs
     * on the adapter's single worker thread, and an SQLiteException is logged rather than thrown.
     */
    private class ContactUpdateRunnable implements Runnable {
        private String contactNumber;
        private String contactName;

        public ContactUpdateRunnable(String number, String name) {
            contactNumber = number;
            contactName = name;
        }

        @Override
        public void run() {
            try {
                ContactInfoTracker.applyContactName(dataSource, contactNumber, contactName);
            } catch (SQLiteException err) {
                Log.e("RecordingAdapter", "Failed to update contact name", err);
            }
        }
    }

    /**
     * Uses the search field's window token. It does nothing when there is no activity, no search
     * field, no input service or no window token.
     */
    public void hideKeyboard() {
        Activity activity = getActivity();
        View search = searchEdit;
        if (activity == null || search == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            IBinder windowToken = search.getWindowToken();
            if (windowToken != null) {
                imm.hideSoftInputFromWindow(windowToken, 0);
            }
        }
    }

    /**
     * Settings opens the preferences screen, and select all selects every row and redraws. Home
     * passes the press to the back dispatcher and returns true. Any other id, or home while
     * detached, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        FragmentActivity activity;

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_settings:
                intent = new Intent(getActivity(), MainPreferencesActivity.class);
                ServiceUtil.startActivitySafely(getActivity(), intent, "RecListFragment");
                break;

            case R.id.action_select_all:
                selection.selectAll();
                updateList(true, true);
                break;

            case android.R.id.home:
                activity = getActivity();
                if (activity != null) {
                    activity.getOnBackPressedDispatcher().onBackPressed();
                    return true;
                }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapter over selection's visible list. When getHeaderRow returns a row, it sits at position
     * 0 and every recording moves down one position.
     */
    public class RecordingAdapter extends RecyclerView.Adapter {
        private ThreadPoolExecutor contactExecutor;

        protected int contactActionIcon;
        protected int saveSmallIcon;
        protected int cloudIcon;
        protected int cloudPinnedIcon;
        protected int cloudSyncingIcon;

        public RecordingAdapter() {
            int[] attrs = new int[]{
                    R.attr.contactActionIcon,
                    R.attr.saveSmallIcon,
                    R.attr.cloudIcon,
                    R.attr.cloudPinnedIcon,
                    R.attr.cloudSyncingIcon
            };

            // Indices 0 to 4 follow the attrs array order above.
            TypedArray ss = getActivity().getTheme().obtainStyledAttributes(attrs);

            contactActionIcon = ss.getResourceId(0, 0);
            saveSmallIcon = ss.getResourceId(1, 0);
            cloudIcon = ss.getResourceId(2, 0);
            cloudPinnedIcon = ss.getResourceId(3, 0);
            cloudSyncingIcon = ss.getResourceId(4, 0);

            // Core size 0, at most 1 thread and an unbounded queue, so contact updates run one at
            // a time in submission order. The thread exits after 60 seconds without work.
            contactExecutor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue());
        }

        /**
         * For example, 10 visible recordings plus a header give 11 items. The header is looked up
         * again on every call.
         */
        @Override
        public int getItemCount() {
            // Plus virtual row
            return selection == null ?
                    (getHeaderRow() == null ? 0 : 1) :
                    selection.getVisibleCount() + (getHeaderRow() == null ? 0 : 1);
        }

        @Override
        public int getItemViewType(int position) {
            ListEntry row = getHeaderRow();
            // Only position 0 can be the header. RecordingEntry rows use view type 0, so a header entry
            // must report a non-zero view type or it would be inflated as a recording row.
            if (row != null && position == 0) {
                return row.getViewType();
            }
            return 0;
        }

        /**
         * View type 0 inflates a recording row. Any other type builds the header view from
         * getHeaderRow and wraps it in FooterViewHolder, even though it is shown at the top.
         */
        @Override
        public RecyclerView.ViewHolder
        onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater l = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            ViewGroup vh;
            if (viewType == 0) {
                vh = (ViewGroup) l.inflate(R.layout.adapter_select_checkbox, parent, false);
                return new RecordingViewHolder(vh);
            } else {
                vh = (ViewGroup) getHeaderRow().createView(null);
                return new FooterViewHolder(vh);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {
            // The header view is built already filled in, so there is nothing to bind.
            if (baseHolder instanceof FooterViewHolder) {
                return;
            }

            //Handle content view
            final RecordingViewHolder holder = (RecordingViewHolder) baseHolder;
            // Converts the adapter position into an index into the visible list. With a header,
            // position 3 becomes index 2.
            int innerPos = position;

            // Offset for virtual row
            if (getHeaderRow() != null) {
                innerPos--;
            }

            ViewGroup outerView = holder.rowView;
            // The tag holds the list index, not the adapter position. updateItemSelectionView
            // reads it to mark the selection.
            outerView.setTag(R.id.rec_position, innerPos);
            TextView subject = outerView.findViewById(R.id.separator);

            // Skips binding when the index is past the end of the visible list, which happens if
            // the list shrank before the adapter was told.
            if (selection.getVisibleCount() <= innerPos) {
                return;
            }

            RecordingEntry recording = selection.getVisibleRecording(innerPos);
            holder.setRecording(recording);
            holder.setPosition(position);

            if (recording != null) {
                if (subject != null) {
                    bindSubject(subject, recording);
                }

                Button contactBtn = outerView.findViewById(R.id.contactbtn);
                TextView contactText = outerView.findViewById(R.id.contacttxt);
                TextView desc = outerView.findViewById(R.id.bottomtext);
                TextView duration = outerView.findViewById(R.id.durationtext);
                TextView subject2 = outerView.findViewById(R.id.callSubjectProVersion);
                ImageView contactIcon = outerView.findViewById(R.id.icon);
                contactIcon.setTag(recording);
                contactIcon.setOnClickListener(RecordListFragment.this);

                ImageView callIcon = outerView.findViewById(R.id.call_direction);
                ImageView savedImage = outerView.findViewById(R.id.call_saved);

                // The saved icon needs both a recording whose isKindOne is true and a list type
                // that shows badges.
                if (recording.isKindOne() && showSavedBadge) {
                    savedImage.setImageResource(saveSmallIcon);
                    savedImage.setVisibility(View.VISIBLE);
                } else
                    savedImage.setVisibility(View.GONE);

                // Only incoming recordings with an empty lookup key get a contact-picker listener.
                // It saves the recording statically, because the result arrives later in
                // onActivityResult.
                if (recording.isIncoming() && recording.getLookupKey().isEmpty()) {
                    contactBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setSelectedRecording(recording);
                            ContactUtils.pickContact(getActivity(), getFragment(), recording, ContactSetFragment.contactSet, 1);
                        }
                    });
                }

                ImageView cloudImage = outerView.findViewById(R.id.cloudImage);

                // The call direction icon depends on the name type, as the existing comment
                // explains. The view is optional in the row layout.
                if (callIcon != null) {
                    callIcon.setVisibility(View.VISIBLE);

                    // Call type 0 (incoming) shows the incoming icon and 1 the outgoing icon. Any
                    // other type hides the direction icon.
                    if (recording.getNameType() == 0) {
                        callIcon.setImageResource(R.drawable.in_call_small);
                    } else if (1 == recording.getNameType()) {
                        callIcon.setImageResource(R.drawable.out_call_small);
                    } else {
                        callIcon.setVisibility(View.GONE);
                    }
                }

                // A completed recording shows the cloud icon, or the pinned icon if it is paused.
                // State 3 shows the syncing icon. Anything else is INVISIBLE rather than GONE, so
                // the row layout keeps its width.
                if (cloudImage != null) {
                    if (recording.isCompleted()) {
                        if (recording.isPaused()) {
                            cloudImage.setImageResource(cloudPinnedIcon);
                        } else {
                            cloudImage.setImageResource(cloudIcon);
                        }
                        cloudImage.setVisibility(View.VISIBLE);
                    } else if (3 == recording.getState()) {
                        //Support for syncing
                        cloudImage.setImageResource(cloudSyncingIcon);
                        cloudImage.setVisibility(View.VISIBLE);
                    } else
                        cloudImage.setVisibility(View.INVISIBLE);
                }

                // Description
                if (desc != null) {
                    // Adds two spaces of indent unless the name type is 2. The date format is
                    // given !showDate, so trash rows, which have no separators, get the other
                    // format.
                    desc.setText((2 == recording.getNameType() ? "" : "  ") +
                            recording.getFormattedDate(getActivity(), !showDate));
                }

                // Call Duration
                if (duration != null) {
                    // The duration text is built by formatting the recording's status code.
                    duration.setText(ServiceUtil.formatDuration(recording.getStatusCode()));
                }

                // Applies the selected or unselected look for this index. This also writes the
                // state back into selection.
                updateSelection(outerView, innerPos);

                // Picture
                boolean loadThumbnail = true;
                // A recording whose contact is already resolved gets its photo synchronously,
                // using the value that getFormattedDuration returns. If no bitmap comes back,
                // voice recordings (source type 3) show the voice icon and others the contact
                // icon.
                if (recording.isResolved()) {
                    Bitmap b = RecordingEntry.getContactPhoto(recording.getFormattedDuration(), getActivity(), 0);
                    if (b != null) {
                        contactIcon.setImageBitmap(b);
                    } else {
                        contactIcon.setImageResource(recording.getSourceType() == 3 ?
                                ServiceUtil.getThemeResourceId(getActivity(), R.attr.voice_recording_icon) :
                                contactActionIcon);
                    }
                    loadThumbnail = false;
                } else {
                    contactIcon.setImageResource(recording.getSourceType() == 3 ?
                            ServiceUtil.getThemeResourceId(getActivity(), R.attr.voice_recording_icon) :
                            contactActionIcon);
                }

                // An unresolved recording first shows its placeholder. ThumbnailLoadTask then
                // resolves the name and photo in the background for this adapter position and
                // holder.
                if (loadThumbnail) {
                    contactIcon.setImageResource(recording.getSourceType() == 3 ?
                            ServiceUtil.getThemeResourceId(getActivity(), R.attr.voice_recording_icon) :
                            contactActionIcon);


                    try {
                        ThumbnailLoadTask loader = new ThumbnailLoadTask(position, holder);
                        loader.execute((Void) null);
                    } catch (Exception err) {
                        Log.e("RecListFragment", "Can't load image");
                    }
                }

                // The extra info is shown as a subject line. It is hidden when empty, when
                // comments are turned off, or for voice recordings.
                String callSubject = recording.getExtraInfo();

                if (callSubject.length() == 0 || !shouldShowComments(recording))
                    subject2.setVisibility(View.GONE);
                else {
                    subject2.setVisibility(View.VISIBLE);
                    subject2.setText(callSubject);
                }

                if (contactBtn != null && contactText != null) {
                    // Contact name
                    String contactName;

                    // A resolved recording uses its display name. Otherwise it uses the stored
                    // contact name, or a generated label when that is empty.
                    if (recording.isResolved()) {
                        contactName = recording.getDisplayName();
                    } else {
                        contactName = recording.getContactName().isEmpty() ?
                                ServiceUtil.getRecordingLabel(getActivity(), recording, recording.getNameType()) :
                                recording.getContactName();
                    }

                    //Voice recordings show their subject
                    if (recording.isSourceThree()) {
                        contactName = recording.getExtraInfo();
                        if (contactName == null || contactName.length() <= 0) {
                            contactName = getString(R.string.voice_recording);
                        }
                    }

                    // Contact is not in phonebook. Change Contact name.
                    if (recording.isIncoming() && recording.getLookupKey().isEmpty() &&
                            PermissionUtils.hasContactsPermission(getActivity())) {
                        SpannableString spanString = new SpannableString(ServiceUtil.getRecordingLabel(getActivity(),
                                recording, recording.getNameType()));
                        if (recording.isSourceThree()) {
                            spanString = new SpannableString(getString(R.string.voice_recorder));
                        }

                        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                        contactBtn.setVisibility(View.VISIBLE);
                        contactText.setVisibility(View.GONE);
                        contactBtn.setText(spanString);
                    } else {
                        contactBtn.setVisibility(View.GONE);
                        contactText.setVisibility(View.VISIBLE);
                        contactText.setText(contactName);
                    }
                }
            }

            //Local contact image selector
            ImageView selected = outerView.findViewById(R.id.selectedIcon);
            if (selected != null) {
                selected.setTag(recording);
                selected.setOnClickListener(RecordListFragment.this);
            }
        }

        /**
         * Holds the header row, whatever its position in the list.
         */
        private class FooterViewHolder extends RecyclerView.ViewHolder {

            public FooterViewHolder(ViewGroup v) {
                super(v);
            }
        }

        /**
         * Holds a recording row. setRecording and setPosition are refreshed on every bind, so
         * clicks and background thumbnail loads can tell which recording the recycled view shows
         * now.
         */
        private class RecordingViewHolder extends RecyclerView.ViewHolder implements
                View.OnClickListener,
                View.OnLongClickListener {

            public ViewGroup rowView;
            public RecordingEntry itemContainer;
            public int position;

            public RecordingViewHolder(ViewGroup view) {
                super(view);
                rowView = view;

                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
            }

            public void setRecording(RecordingEntry recording) {
                itemContainer = recording;
            }

            public void setPosition(int pos) {
                position = pos;
            }

            /**
             * While anything is selected, a tap toggles this row and updates the bar. Otherwise,
             * trash and clip rows open the recording directly, and other rows open the details
             * screen. Before that screen opens the recording is stored statically, and search rows
             * tag the intent with "called_from".
             */
            public void onClick(View view) {
                if (itemContainer == null)
                    return;

                if (selection.getSelectedCount() > 0) {
                    selection.toggleSelection(itemContainer);
                    updateItemSelectionView(view, selection.isSelected(itemContainer));
                    updateActionMode();
                } else {
                    if (listType == 3 ||
                            listType == 6) {
                        ServiceUtil.openRecording(getContext(), itemContainer);
                    } else {
                        /* Start editor when view tapped */
                        Intent i = RecordingDetailsActivity.buildDetailsIntent(getActivity(), itemContainer);

                        if (i != null) {
                            setSelectedRecording(itemContainer);

                            if (listType == 2) {
                                i.putExtra("called_from", "history_from_edit");
                            }
                            ServiceUtil.startActivitySafely(getActivity(), i, "RecListFragment");
                        }
                    }
                }
            }

            /**
             * Waits 400 ms, then toggles this row's recording and refreshes only its adapter
             * position. Returning true consumes the long press, so no normal click follows.
             */
            @Override
            public boolean onLongClick(View view) {
                final View vv = view;
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment field is set first because the next line toggles the
                        // recording through that field.
                        getAdapter().getFragment().longPressedRecording = itemContainer;
                        selection.toggleSelection(longPressedRecording);
                        // The holder keeps the adapter position set in onBindViewHolder, so it
                        // includes the header offset.
                        int pos = position;
                        refreshItemSelection(pos);
                    }
                }, 400);
                return true;
            }

            final RecordingAdapter getAdapter() {
                return RecordingAdapter.this;
            }
        }

        /* * {@link AsyncTask} to load contact profile images. */
        private class ThumbnailLoadTask extends AsyncTask<Void, Void, ThumbnailResult> {
            private int position;
            private RecordingViewHolder holder;

            public ThumbnailLoadTask(int position, RecordingViewHolder holder) {
                this.position = position;
                this.holder = holder;
            }

            @Override
            protected ThumbnailResult doInBackground(Void... data) {
                if (position != holder.position) {
                    return null;
                }

                // resolveContactName fills the recording's display name and photo source, which
                // the lines below then read.
                RecordingEntry recording = holder.itemContainer;
                resolveContactName(getFragment().getActivity(), recording);
                String path = recording.getFormattedDuration();
                if (path != null && !path.isEmpty()) {
                    Bitmap b = RecordingEntry.getContactPhoto(path, getActivity(), 0);
                    ThumbnailResult res = new ThumbnailResult();

                    res.photoUri = path;
                    res.bitmap = b;
                    res.name = recording.getDisplayName();

                    return res;
                } else {
                    // Without a photo source, the name falls back to contactNames with no bitmap.
                    // If that map has no entry either, the result is null and the row keeps what
                    // bind set.
                    if (contactNames.containsKey(recording.getLookupKey())) {
                        ThumbnailResult res = new ThumbnailResult();
                        res.name = contactNames.get(recording.getLookupKey());
                        res.photoUri = path;
                        res.bitmap = null;
                        return res;
                    }
                }
                return null;
            }

            /* * Update contact thumbnail. */
            @Override
            protected void onPostExecute(ThumbnailResult res) {
                // Runs on the main thread. The position is checked again because the row may have
                // scrolled and been rebound during the background work.
                super.onPostExecute(res);
                if (res == null) {
                    return;
                }

                if (position != holder.position)
                    return;

                Button contactBtn = holder.rowView.findViewById(R.id.contactbtn);
                if (contactBtn != null) {
                    contactBtn.setText(res.name);
                }

                TextView contactText = holder.rowView.findViewById(R.id.contacttxt);
                if (contactText != null) {
                    contactText.setText(res.name);
                }

                ImageView contactIcon = holder.rowView.findViewById(R.id.icon);
                // A missing bitmap falls back to the generic contact icon, including for rows that
                // showed another placeholder.
                if (res.bitmap != null) {
                    contactIcon.setImageBitmap(res.bitmap);
                } else {
                    contactIcon.setImageResource(contactActionIcon);
                }
            }
        }

        /**
         * Carries the resolved name, bitmap and photo source from the background step to the UI
         * step.
         */
        private class ThumbnailResult {
            Bitmap bitmap;
            String name;
            String photoUri;
        }

        /**
         * In trash, it always builds a fresh 70-unit-high HeaderEntry. The entry is enabled only
         * if the host's current cloud session is available, and a tap on it redraws the list.
         * Other lists ask MainActivity2 for its message queue for this list type.
         */
        private ListEntry getHeaderRow() {
            try {
                if (listType == 3) {
                    CloudService service = getHostActivity().currentSession;
                    boolean enabled = service != null &&
                            service.isAvailable();

                    ListEntry row = new HeaderEntry(getActivity(), enabled)
                            .withHeight(70);

                    if (row != null) {
                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                adapter.notifyDataSetChanged();
                            }
                        };
                        row.setClickListener(listener);
                    }
                    return row;
                }

                MainActivity2 activity = (MainActivity2) getActivity();
                if (activity.peekMessage(listType) == null)
                    return null;

                PriorityQueue<ListEntry> headers = activity.getMessageQueue(listType);
                if (headers == null)
                    return null;

                // Returns the first usable queue entry. A permission message counts only when the
                // "call_log_permission_msg" preference is true, and an entry that needs recordings
                // counts only when the list is non-empty. Any other entry is used at once.
                for (ListEntry e : headers) {
                    boolean showPermissionsMessage = ServiceUtil.getBooleanPref(getActivity(),
                            "call_log_permission_msg", false);
                    if (e.isPermissionMessage()) {
                        if (showPermissionsMessage) {
                            return e;
                        }
                    } else if (e.needsRecordings()) {
                        if (selection.getVisibleCount() > 0)
                            return e;
                    } else {
                        return e;
                    }
                }
            } catch (ClassCastException err) {
            }
            return null;
        }

        /**
         * Voice recordings never show the subject line under the name, even with comments turned
         * on.
         */
        private boolean shouldShowComments(RecordingEntry recording) {
            return showSubjectComments && !recording.isSourceThree();
        }

        /**
         * Fills in the recording's label, display name, photo source and id from the phonebook or
         * from the static cache, then marks it resolved. It returns at once for a null lookup key,
         * for a recording that is already resolved, or when there is no context or resources.
         */
        private void resolveContactName(Context context, RecordingEntry recording) {
            if (recording.getLookupKey() == null) {
                return;
            }
            if (recording.isResolved()) {
                return;
            }
            if (context == null) {
                return;
            }

            StringBuilder myNumberBuilder = new StringBuilder();
            StringBuilder myTypeBuilder = new StringBuilder();
            boolean priorContact = false;
            String contactName = "";
            Resources res = context.getResources();
            if (res == null) {
                return;
            }

            RecordingEntry rec = recording;
            ContactInfo info;
            String infoNumber = "";
            long infoContactId = 0;
            String contactNumber = rec.getLookupKey();
            // The phonebook is queried when the number is not cached yet, and also whenever
            // contactNames has an entry for it, so a cached entry for such a number is looked up
            // again each time.
            if (!contactCache.containsKey(contactNumber) ||
                    (contactNames != null && contactNames.containsKey(contactNumber))) {
                contactName = ContactUtils.lookupContactByNumber(context, rec.getLookupKey(), myNumberBuilder, myTypeBuilder);
				/* No contact in the phonebook */
                if (contactName.length() == 0) {
                    priorContact = false;
                    if (contactNames != null && contactNames.containsKey(contactNumber)) {
                        contactName = contactNames.get(contactNumber);
                        priorContact = true;
                    } else {
                        if (rec.getLookupKey().length() == 0) {
                            contactName = ServiceUtil.getRecordingLabel(getActivity(), rec, rec.getNameType());
                        } else {
                            contactName = contactNumber;
                        }
                    }

                    infoNumber = "";
                    infoContactId = -1;
                } else {
                    priorContact = false;
                    try {
                        infoNumber = myNumberBuilder.toString();
                        // The lookup returns the contact id as text in the second builder. If it
                        // is not a valid number, the error is logged and the id stays 0.
                        infoContactId = Long.parseLong(myTypeBuilder.toString());
                    } catch (NumberFormatException e) {
                        Log.e("RecordingAdapter", "String to Long or String builder to String NumberFormatException", e);
                    }
                }

                info = new ContactInfoImpl(infoNumber, infoContactId, contactName);
                // Names taken from contactNames are not cached, so later binds query the phonebook
                // again and can pick up a real contact once it is added.
                if (!priorContact) {
                    contactCache.put(rec.getLookupKey(), info);
                }

                // Only a name that differs from the stored one is queued for writing back, so
                // unchanged rows cause no database work.
                if (!contactName.equals(rec.getContactName())) {
                    queueContactUpdate(contactNumber, contactName);
                }
            } else {
                //Resolve the contact name from cache
                info = contactCache.get(contactNumber);
                if (!info.getName().equals(recording.getContactName())) {
                    queueContactUpdate(contactNumber, info.getName());
                }
            }

            // These setters copy the resolved info onto the recording. markResolved makes later
            // binds take the synchronous photo path and skip this lookup.
            recording.setLabel(info.getName());
            recording.setFormattedDuration(info.getKey());
            recording.setDurationMs(info.getId());
            recording.setDisplayName(info.getName());
            recording.markResolved();
        }

        /**
         * Skips numbers already listed as pending. Otherwise it hands the write to the
         * single-thread executor, and a rejected task is logged and dropped.
         */
        private void queueContactUpdate(String number, String name) {
            if (!pendingContactUpdates.containsKey(number)) {
                try {
                    contactExecutor.execute(new ContactUpdateRunnable(number, name));
                    pendingContactUpdates.remove(number);
                } catch (RejectedExecutionException err) {
                    Log.e("RecListFragment", "Failed to update contact", err);
                }
            }
        }

        /**
         * Shows the date separator text from subjectProvider for this recording id. A null result,
         * or no provider, hides it.
         */
        public void bindSubject(
                TextView subject,
                RecordingEntry recording) {
            if (subjectProvider == null) {
                subject.setVisibility(View.GONE);
                return;
            }

            String value = subjectProvider.getHeader(recording.getId());
            if (value != null) {
                subject.setVisibility(View.VISIBLE);
                subject.setText(value);
            } else {
                subject.setVisibility(View.GONE);
            }
        }

        /* Show or hide selected icon based on selection */
        protected void updateSelection(View view, int pos) {
            boolean isSelected = selection.isSelectedAt(pos);
            updateItemSelectionView(view, isSelected);
        }

        final RecordListFragment getFragment() {
            return RecordListFragment.this;
        }
    }

    /**
     * Loads recordings and contact names from the host. SOFT keeps the selection and leaves the
     * redraw to RefreshCacheTask when contacts permission is granted. UPDATE_VIEW_ONLY does the
     * same and can also clear the selection for a pending search. RELOAD clears the selection and
     * redraws at once.
     */
    private class LoadRecordsTask extends AsyncTask<Integer, Void, Void> {
        public static final int UPDATE_VIEW_ONLY = 1;
        public static final int SOFT = 0;
        public static final int RELOAD = 2;
        private int loadMode;
        private ArrayList records;

        public LoadRecordsTask() {
            loadMode = SOFT;
        }

        public LoadRecordsTask(int mode) {
            loadMode = mode;
        }

        @Override
        protected Void doInBackground(Integer... args) {
            // Runs on a background thread. After detach the fields keep their old values and
            // records stays null.
            if (dataSource != null) {
                records = dataSource.loadRecordings();
                contactNames = dataSource.getContactNames();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // RELOAD clears the selection, then redraws every row and refreshes the action mode.
            if (loadMode == RELOAD) {
                // The new list must be in selection before it is cleared and redrawn, so that
                // indices match the new rows.
                selection.setRecordings(records);
                selection.clearSelection();
                updateList(true, true);

            } else {
                selection.setRecordings(records);
                prefetchContacts();
                // The soft path redraws immediately only when contacts permission is missing.
                // Otherwise the redraw waits for RefreshCacheTask.
                updateList(false, false);
            }

            // refresh contact icon cache only when SOFT or UPDATE_VIEW_ONLY
            if (getActivity() != null && (loadMode == SOFT || loadMode == UPDATE_VIEW_ONLY)) {
                // pendingSearch makes the next menu creation expand the search field once. The
                // request is read only once, so a later load must not clear it before then.
                if (getHostActivity().supportsAction(listType))
                    pendingSearch = true;

                // When the host wants the search opened, an UPDATE_VIEW_ONLY load drops the
                // selection and invalidates the options menu. onCreateOptionsMenu then runs again
                // and expands the search field.
                if (pendingSearch && loadMode == UPDATE_VIEW_ONLY) {
                    selection.clearSelection();

                    //Reset floating controls
                    if (isAdded())
                        getActivity().invalidateOptionsMenu();
                }

                // The cache refresh starts only with contacts permission. Without it, updateList
                // has already redrawn the list itself.
                if (PermissionUtils.hasContactsPermission(getActivity())) {
                    (new RefreshCacheTask()).execute();
                }
            }

            // After a RELOAD, the options menu is rebuilt as well.
            if (getActivity() != null && (loadMode == RELOAD)) {
                //Reset floating controls
                if (isAdded())
                    getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Refreshes contact names for the visible rows in the background, then redraws. completeUpdate
     * runs before the redraw and clearState after it, so the tracker's state from this pass is in
     * place while rows are drawn.
     */
    private class RefreshCacheTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                if (PermissionUtils.hasContactsPermission(activity)) {
                    nameResolver.refreshContactNames(activity, dataSource, selection.getVisibleList(), contactNames);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            nameResolver.completeUpdate();

            // The soft load left the redraw to this refresh, so the whole list and the action mode
            // are refreshed whether or not names changed. The change flag is reset afterwards.
            updateList(true, true);

            nameResolver.clearState();
        }
    }

    /**
     * The row's tag gives its list index, and the new state is written into selection at that
     * index. The icons swap, and the background becomes the highlight colour or 0, which is
     * transparent.
     */
    public void updateItemSelectionView(View view, boolean selected) {
        int pos = (int) view.getTag(R.id.rec_position);
        selection.setSelectedAt(pos, selected);

        ImageView contactIcon = view.findViewById(R.id.icon);
        ImageView selectedIcon = view.findViewById(R.id.selectedIcon);
        contactIcon.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
        selectedIcon.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        if (selected) {
            view.setBackgroundColor(ContextCompat.getColor(getActivity(), selectAllColor));
        } else {
            view.setBackgroundColor(0);
        }
    }

    /**
     * Shows the trash snackbar on the fragment's view.
     */
    private void notifyRecordingsChanged() {
        ServiceUtil.showTrashSnackbar(getActivity(), getView());
    }

    /**
     * The flag is passed as the second argument to the host's delete calls.
     */
    private class DeleteClickListener implements DialogInterface.OnClickListener {
        private boolean cloudDelete;

        public DeleteClickListener(boolean delete) {
            this.cloudDelete = delete;
        }

        private void runDelete(final DialogInterface dialog) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    dialog.cancel();
                    dialog.dismiss();

                    // Copies the fields into locals once, so a detach on another thread cannot
                    // null them between the check and the calls.
                    RecordListHost data = dataSource;
                    RecordingSelection sel = selection;

                    if (data == null || sel == null)
                        return;

                    if (listType != 3 &&
                            listType != 6) {
                        // The snackbar needs a successful deleteRecordings, and then either the
                        // cloud flag or no checked recordings in the selection.
                        if (data.deleteRecordings(sel.getSelectedList(), cloudDelete, true)) {
                            if (cloudDelete || sel.hasCheckedRecordings() == false) {
                                notifyRecordingsChanged();
                            }
                        }
                    } else {
                        data.deletePermanently(sel.getSelectedList(), cloudDelete, true);
                    }

                    // Reloads only while attached. RELOAD also clears the deleted rows from the
                    // selection.
                    if (getActivity() != null) {
                        new LoadRecordsTask(LoadRecordsTask.RELOAD).execute();
                    }
                }
            });
            t.start();
        }

        public void onClick(DialogInterface dialog, int which) {
            runDelete(dialog);
        }
    }

    /**
     * The constructor flag is the default for including the cloud, and the dialog's checkbox may
     * replace it.
     */
    private class SaveClickListener implements DialogInterface.OnClickListener {
        private boolean includeCloud;

        public SaveClickListener(boolean include) {
            includeCloud = include;
        }

        private void runSave(final DialogInterface dialog) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    dialog.cancel();
                    dialog.dismiss();

                    // If the dialog is not a MuteConfirmDialog, the cast throws, the catch logs
                    // it, and the constructor value stays.
                    try {
                        includeCloud = ((MuteConfirmDialog) dialog).isMuted();
                    } catch (ClassCastException e) {
                        AdLog.log("RecListFragment", "No Cloud here");
                    }

                    List<RecordingEntry> recordings = selection.getSelectedList();
                    dataSource.saveRecordings(recordings, includeCloud);

                    // Open editor if one file selected and no cloud
                    if (!includeCloud) {
                        if (recordings.size() == 1) {
                            setSelectedRecording(recordings.get(0));
                            openRecordingEditor();
                        }
                    }

                    // Saved and search lists reload in SOFT mode and keep the selection. Other
                    // lists reload in RELOAD mode and clear it.
                    if (listType == 2 || listType == 1) {
                        new LoadRecordsTask().execute();
                    } else {
                        new LoadRecordsTask(LoadRecordsTask.RELOAD).execute();
                    }
                }
            });
            t.start();
        }

        public void onClick(DialogInterface dialog, int which) {
            runSave(dialog);
        }
    }

    /**
     * Does nothing when no recording is selected. Otherwise it sets the recording's kind to 1 and
     * shows the edit snackbar anchored to this fragment's view.
     */
    private void openRecordingEditor() {
        RecordingEntry rec = getSelectedRecording();
        if (rec != null) {
            rec.setKind(1);
            ServiceUtil.showEditSnackbar(getActivity(), this, getView(), rec);
        }
    }

    /**
     * Full redraw without touching the action bar. filterRecordings uses it after the search text
     * changes.
     */
    private void reloadList() {
        updateList(true, false);
    }

    /**
     * Redraws just one adapter position, then updates scrolling, the action bar and the
     * empty-state switch, the same way updateList does.
     */
    private void refreshItemSelection(int changedPos) {
        if (subjectProvider != null) {
            subjectProvider.setRecordings(selection.getVisibleList());
        }
        adapter.notifyItemChanged(changedPos);
        updateNestedScrolling();
        updateActionMode();

        if (selection.hasNoRecordings()) {
            contentLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Always passes the visible list to the date headers. A full redraw happens when refreshAll is
     * true, or when attached without contacts permission, because then no RefreshCacheTask will
     * redraw later. For example, a SOFT load with permission only updates the headers at this
     * point.
     */
    private void updateList(boolean refreshAll, boolean refreshActionMode) {
        if (subjectProvider != null) {
            subjectProvider.setRecordings(selection.getVisibleList());
        }

        FragmentActivity activity = getActivity();
        if (refreshAll ||
                (activity != null && !PermissionUtils.hasContactsPermission(getActivity()))) {
            adapter.notifyDataSetChanged();
            updateNestedScrolling();
            if (refreshActionMode) {
                updateActionMode();
            }

            if (selection.hasNoRecordings()) {
                contentLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                contentLayout.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles taps on a row's contact icon or selected icon. Four getParent calls walk from the
     * icon up to the row view, so this depends on how deeply the row layout nests those icons.
     * Selecting flips from the contact icon to the check icon and deselecting flips back, and the
     * action bar updates when the flip ends.
     */
    @Override
    public void onClick(View v) {
        View parent = (View) v.getParent().getParent().getParent().getParent();
        ImageView contactIcon = parent.findViewById(R.id.icon);
        ImageView selectedIcon = parent.findViewById(R.id.selectedIcon);
        ImageView button = (ImageView) v;
        // The tag is the row's RecordingEntry, set in onBindViewHolder on both the contact icon and the
        // selected icon, so either one can be the clicked view here.
        RecordingEntry recording = (RecordingEntry) button.getTag();

        selection.toggleSelection(recording);

        boolean isSelected = selection.isSelected(recording);
        button.setSelected(isSelected);

        if (isSelected) {
            //Render
            showMultiselectMessage();
            // Resets the icons to their starting state before the flip starts, because the flip's
            // start step expects the contact icon to be the one showing.
            contactIcon.setVisibility(View.VISIBLE);
            selectedIcon.setVisibility(View.INVISIBLE);
            parent.setBackgroundColor(ContextCompat.getColor(getActivity(), selectAllColor));

            Animation a = createFlipAnimation(contactIcon, selectedIcon);
            contactIcon.startAnimation(a);
        } else {
            // Setting the background to 0 makes it transparent.
            parent.setBackgroundColor(0); //transparent
            selectedIcon.setVisibility(View.VISIBLE);
            contactIcon.setVisibility(View.INVISIBLE);

            Animation a = createFlipAnimation(selectedIcon, contactIcon);
            selectedIcon.startAnimation(a);
        }
    }

    /**
     * An orientation change picks a new threshold and checks nested scrolling again against the
     * current item count.
     */
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        applyOrientation(configuration.orientation);
        updateNestedScrolling();
    }

    @Override
    public void onRestoreState(Bundle bundle) {
        updateNestedScrolling();
    }

    /**
     * Landscape gives 2 and portrait gives 5. Any other orientation value keeps the previous
     * threshold.
     */
    private void applyOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            scrollThreshold = 2;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            scrollThreshold = 5;
        }
    }

    /**
     * Only applies inside MainActivity2. In portrait, for example, 4 items (fewer than 5) turn
     * nested scrolling off, and 5 or more turn it on.
     */
    private void updateNestedScrolling() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (activity instanceof MainActivity2 == false) {
            return;
        }

        if (adapter.getItemCount() < scrollThreshold) {
            recordList.setNestedScrollingEnabled(false);
        } else {
            recordList.setNestedScrollingEnabled(true);
        }
    }

    /**
     * Sets the "multiselect-message-show" preference to false the first time it is found true.
     * Later calls leave it alone.
     */
    private void showMultiselectMessage() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (ServiceUtil.getBooleanPref(activity, "multiselect-message-show", true)) {
            ServiceUtil.putBooleanPref(getActivity(), "multiselect-message-show", false);
        }
    }

    /**
     * Scans the selection in order. The save mode is set by the first entry that decides it. A
     * cloud-enabled recording whose isKindOne is true, that is not completed and is not in state
     * three gives CLOUD; a recording whose isKindOne is false gives SAVE; any other keeps NONE and
     * moves on. Offline is offered if any entry is cloud-enabled, has isKindOne true, is completed
     * and is not paused. The loop stops once both are decided.
     */
    private void computeSelectionFlags() {
        showOfflineOption = false;
        selectionMode = SaveMode.NONE;

        for (RecordingEntry entry : (List<RecordingEntry>) selection.getSelectedList()) {
            if (selectionMode == SaveMode.NONE) {
                if (dataSource.isCloudEnabled() &&
                        entry.isKindOne() &&
                        !entry.isCompleted() &&
                        !entry.isStateThree()) {
                    if (selectionMode != SaveMode.SAVE)
                        selectionMode = SaveMode.CLOUD;
                } else if (!entry.isKindOne()) {
                    selectionMode = SaveMode.SAVE;
                }
            }

            //We can make the file offline when the service active and if a
            //file exists in the cloud only
            if (!showOfflineOption &&
                    dataSource.isCloudEnabled() &&
                    entry.isKindOne() &&
                    entry.isCompleted() &&
                    !entry.isPaused()) {
                showOfflineOption = true;
            }

            if (selectionMode != SaveMode.NONE && showOfflineOption) {
                break;
            }
        }
    }

    /**
     * searchEdit must be non-null here, which is why onPageHidden filters before it clears the
     * field. The list is redrawn only when setFilterText returns true.
     */
    private void filterRecordings() {
        if (selection.setFilterText(searchEdit.getText())) {
            reloadList();
        }
    }
}
