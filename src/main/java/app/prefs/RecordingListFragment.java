/*
 * Shows the recordings of one list kind, chosen by the integer "type" argument, in a RecyclerView
 * and drives multi-select actions on them. LoadRecordingsTask reads recordings and contact names
 * from a RecordingDataSource off the main thread and hands them to a RecordingSelection, which
 * holds both the visible (filterable) list and the selected subset. RecordingAdapter binds rows
 * from that selection, puts an optional ad in row 0, and resolves contacts and thumbnails with
 * background tasks. Selecting rows starts a contextual action mode whose delete, save, share,
 * download and select-all items go through confirmation or limit checks, do their work on new
 * threads and then reload the list. The selected recording, a refresh flag and the contact cache
 * are static, so every instance of the fragment shares them.
 */
package app.prefs;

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

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ads.AdFactory;
import ads.ListAd;
import cloud.CloudService;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallRecorderUtils;
import com.solsalia.callrecordercore.ContactSetFragment;
import com.solsalia.callrecordercore.RecorderActivity;
import com.solsalia.callrecordercore.RecorderUtils;
import com.solsalia.callrecordercore.Recording;
import com.solsalia.callrecordercore.RecordingDetailsActivity;
import com.solsalia.callrecordercore.preferences.MainPreferencesActivity;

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
 * A fragment representing a list of Recordings. The list can be refreshed
 * externally.
 */
public class RecordingListFragment extends Fragment implements View.OnClickListener, ActivityLifecycle {

    private static final String TAG = "RecListFragment";

    /**
     * Process-wide cache keyed by phone number, filled by resolveContact with a name, photo id and
     * contact id. Entries are added when a contact lookup found a name or fell back to the number
     * or the call-type label, but never when the name came from the data source's contactNames.
     */
    private static HashMap<String, ContactCacheEntry> contactCache = new HashMap<String, ContactCacheEntry>();
    /**
     * Static so it survives across instances and activity results: row taps, single-item saves and
     * the contact link set it, and openSelectedRecording and H0 read it back.
     */
    private static Recording selectedRecording;
    /**
     * Static flag checked in h1; when it is set, the selected recording's edit snackbar is shown
     * once and the flag is reset.
     */
    private static boolean needsRefresh;
    private TextView actionModeTitle;
    private TextView searchEdit;
    private int deleteIcon;
    private int shareIcon;
    private int saveIcon;
    private int cloudSaveIcon;
    private int selectAllColor;
    /**
     * Contact names from the data source, keyed by phone number; replaced on each
     * LoadRecordingsTask run and null until the first load has finished its background step.
     */
    private Map<String, String> contactNames;
    ContactLoader contactLoader;
    /**
     * Set in J0 for data-source types 2, 4 and 5; together with Recording.isSaved it decides
     * whether a row shows the small saved icon.
     */
    private boolean showSavedIndicator = false;
    // The data source for the list.
    private RecordingDataSource dataSource;
    private String name;
    /**
     * List kind read from the arguments in M0. Values with visible effects here: 3 has the trash
     * title, purges instead of deleting, hides date separators and offers restore instead of save;
     * 4 and 5 set the spam and reminder titles; 6 also purges, plays on tap and hides the upload
     * item; 0, 1 and 6 get their own empty-state art.
     */
    private int type;
    private RecordingAdapter adapter;
    /**
     * Recording most recently long-pressed; set inside the delayed long-press runnable just before
     * it is toggled.
     */
    private Recording pendingRecording;
    /**
     * Which save action the action mode offers; recomputed by updateSaveMode each time
     * updateActionMode runs with a non-empty selection.
     */
    private SaveMode saveMode;
    /**
     * True when at least one selected recording is saved, in the cloud and not pinned; it controls
     * the visibility of the offline (download) menu item.
     */
    private boolean hasCloudRecordings;
    /**
     * Set by LoadRecordingsTask from the host's shouldRefreshMenu answer and consumed once by P0
     * the next time the options menu is built.
     */
    private boolean pendingMenuRefresh = false;
    private boolean initialized = false;
    /**
     * Supplies the date text for row separators and is asked to prefetch from the current
     * recordings on every refresh; null whenever dates are hidden, which also hides every
     * separator in bindSeparator.
     */
    private ContactNameResolver nameResolver;
    /**
     * Cleared for type 3, which removes the separators; the flag is also passed, negated, to
     * getDateLabel when each row's bottom text is bound.
     */
    private boolean showDates = true;
    private boolean showContactName = true;

    /**
     * Runs the download of selected recordings through guardMobileData; built in J0 with the host
     * context.
     */
    private MobileDataWarner executor;
    // Holds the list.
    private View listLayout;
    // Shown when the list is empty.
    private View emptyLayout;
    private RecyclerView recyclerView;
    private RecordingActions recordingActions;
    // The selection is managed here
    private RecordingSelection selection = new RecordingSelection();
    /**
     * Row-count threshold for nested scrolling: it starts at 2 in M0 and is then set from the
     * orientation, 2 for landscape and 5 for portrait.
     */
    private int columnCount;
    /**
     * Non-null only while the contextual mode is up; updateActionMode uses null to decide between
     * starting a new mode and refreshing the current one.
     */
    private ActionMode actionMode;
    /**
     * Static map keyed by phone number; queueContactUpdate skips any number that already has an
     * entry and removes the number after handing its update to the executor.
     */
    private static HashMap<String, Object> pendingContactUpdates = new HashMap<>();

    /**
     * Builds and handles the contextual menu shown while recordings are selected; all four
     * callbacks read the fragment's selection, type and saveMode fields, so updateSaveMode must
     * run before the menu is built or refreshed.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created
        @Override
        public boolean b(ActionMode mode, Menu menu) {

            // The inflated action_mode layout supplies the title view that updateActionMode fills
            // with the selected count; the field is cleared again when the mode ends.
            LayoutInflater inflater = X(null);
            View view = inflater.inflate(R.layout.action_mode, null);
            actionModeTitle = view.findViewById(com.huawei.hms.ads.jsb.R.id.title);
            mode.setCustomView(view);

            Resources res = h0();

            androidx.preference.j_2.b(C());

            menu.clear();
            if (menu.size() > 0) {
                return true;
            }

            // The upload label uses the default string unless the cloud service reports type 1,
            // which picks the alternate upload string; with no cloud service the default stays.
            int uploadStringId = R.string.rec_detail_dropbox_upload;
            if (dataSource.getCloudService() != null && dataSource.getCloudService().getType() == 1) {
                uploadStringId = R.string.rec_detail_gdrive_upload;
            }


            // Items are added with ids 0 to 5 but in the order delete, save, upload, share,
            // offline, select all; c() addresses them by that position, so adding or reordering
            // items here shifts the indices it relies on.
            if (type != 3) {
                MenuItemCompat.j(menu.add(0, 0, 0, res.getString(R.string.delete))
                                                    .setIcon(deleteIcon), 1);

                MenuItemCompat.j(menu.add(0, 2, 0, res.getString(R.string.save))
                                                    .setIcon(saveIcon)
                                                    .setVisible(saveMode == SaveMode.SAVE),
                        1);
                MenuItemCompat.j(menu.add(0, 3, 0, res.getString(uploadStringId))
                                                    .setIcon(cloudSaveIcon)
                                                    .setVisible(saveMode == SaveMode.CLOUD),
                        1);
                MenuItemCompat.j(menu.add(0, 1, 0, res.getString(R.string.share))
                                                    .setIcon(shareIcon),
                        1);
                MenuItemCompat.j(menu.add(0, 4, 0, res.getString(R.string.rec_detail_offline))
                                                    .setVisible(hasCloudRecordings),
                        1);

            } else {
                // The trash list offers only delete and restore; restore reuses id 2, so choosing
                // it goes through the same confirmSave path as Save, and it is visible only when
                // updateSaveMode finds an unsaved recording.
                MenuItemCompat.j(menu.add(0, 0, 0, res.getString(R.string.delete))
                                                    .setIcon(deleteIcon),
                        1);
                MenuItemCompat.j(menu.add(0, 2, 0, res.getString(R.string.restore))
                                                    .setVisible(saveMode == SaveMode.SAVE),
                        0);

            }
            // Select all is added for every list type, after the type-specific items.
            MenuItemCompat.j(menu.add(0, 5, 0, res.getString(R.string.select_all)),
                    8);

            return true;
        }

        // Called each time the action mode is shown. Always called after
        // the action mode is created, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean c(ActionMode mode, Menu menu) {

            // Indices here are insertion positions from b(), not item ids: for non-trash lists
            // index 1 is save (id 2), index 2 is upload (id 3) and index 4 is offline (id 4).
            // Upload is additionally hidden for type 6, and trash menus are left exactly as built.
            if (menu.size() > 0 && type != 3) {
                menu.getItem(1)
                          .setVisible(saveMode == SaveMode.SAVE);
                menu.getItem(2)
                          .setVisible(saveMode == SaveMode.CLOUD && type != 6);
                menu.getItem(4)
                          .setVisible(hasCloudRecordings);
            }
            return true;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean d(ActionMode mode, MenuItem item) {
            String storeUrl = CallRecorderUtils.getInstance()
                                                   .getStoreLink();
            String upsellMsg;

            switch (item.getItemId()) {
                case 0: // Delete
                    confirmDelete();
                    break;
                // Non-premium users may share at most 5 recordings at once; with 6 or more
                // selected an upsell dialog is shown instead, its text formatted with the limit 5.
                case 1: // Share
                    if (CallRecorderUtils.isPremium(C())
                                || selection.getSelectedCount() <= 5) {
                        shareSelected();
                    } else {
                        upsellMsg = String.format(h0().getString(R.string.multiselect_share_limit_msg), 5);
                        // Store type 3 gets its own message and no store link; other store types
                        // append the redirect line only when getStoreLink returned a link.
                        if (CallRecorderUtils.getInstance()
                                                   .getStoreType() != 3) {
                            upsellMsg += (storeUrl != null ? "\n" + h0().getString(R.string.redirect_to_google_play) : "");
                            CallRecorderUtils.showUpsellDialog(C(), upsellMsg, CallRecorderUtils.getInstance()
                                                                                                        .getStoreLink());
                        } else {
                            upsellMsg = String.format(h0().getString(R.string.multiselect_share_limit_msg_appgallery), 5);

                            CallRecorderUtils.showUpsellDialog(C(), upsellMsg, null);
                        }
                    }
                    break;
                // Save and upload share the same premium limit of 5 and both reach confirmSave,
                // which tells them apart by the item id.
                case 2: // Save
                case 3: // Save to Cloud
                    if (CallRecorderUtils.isPremium(C())
                                || selection.getSelectedCount() <= 5) {
                        confirmSave(item.getItemId());
                    } else {

                        upsellMsg = String.format(h0().getString(R.string.multiselect_save_limit_msg), 5);

                        if (CallRecorderUtils.getInstance()
                                                   .getStoreType() != 3) {
                            upsellMsg += (storeUrl != null ? "\n" + h0().getString(R.string.redirect_to_google_play) : "");
                            CallRecorderUtils.showUpsellDialog(C(), upsellMsg, CallRecorderUtils.getInstance()
                                                                                                        .getStoreLink());
                        } else {
                            upsellMsg = String.format(h0().getString(R.string.multiselect_save_limit_msg_appgallery), 5);

                            CallRecorderUtils.showUpsellDialog(C(), upsellMsg, null);
                        }
                    }
                    break;
                // Download is capped at 5 selected recordings for every user, premium or not, and
                // shows no store-specific message.
                case 4: // offline
                    // upsell
                    if (selection.getSelectedCount() > 5) {
                        String upsellText = String.format(h0().getString(R.string.multiselect_download_limit_msg), 5);
                        CallRecorderUtils.showUpsellDialog(C(), upsellText, null);
                    } else {
                        downloadSelected();
                    }
                    break;

                // Forces a refresh with updateMode set so the action-mode title shows the new
                // count; the case then falls through into default, which only breaks.
                case 5: // Select All
                    selection.selectAll();
                    refreshList(true, true);
                default:
                    break;
            }

            // Every item, including unknown ids, is reported as handled.
            return true;
        }

        // Asks before deleting the selected recordings. When the data source has a cloud and the
        // selection includes cloud recordings, a MutableDialog with a local-only checkbox is
        // shown; otherwise a plain alert is built with DeleteConfirmListener.
        public void confirmDelete() {
            AlertDialog.Builder builder = new AlertDialog.Builder(C());
            String mes = String.format(h0().getString(R.string.are_you_sure_del_all_selected_recordings));

            builder.d(false);

            // If we have a cloud to delete from, modify the message.
            if (dataSource.hasCloud() && selection.containsCloudRecordings()) {
                // Cloud type 0 or 1 swaps in a service-specific warning; any other value keeps the
                // generic message.
                switch (dataSource.getCloudType()) {
                    case 0:
                        mes = String.format(h0().getString(R.string.are_you_sure_del_all_selected_recordings_dropbox));
                        break;
                    case 1:
                        mes = String.format(h0().getString(R.string.are_you_sure_del_all_selected_recordings_gdrive));
                        break;
                    default:
                        break;
                }

                // Show a different dialog with a check box.
                final MutableDialog dialog = new MutableDialog(C());
                dialog.setTitle(R.string.delete);
                dialog.setMessageText(mes);

                dialog.setCheckboxText(R.string.local_only);
                dialog.setPositiveButton(h0().getString(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The work runs on a new thread; a checked local-only box passes false as
                        // the cloud flag, so cloud copies are kept. Types 3 and 6 purge, every
                        // other type deletes.
                        new Thread(new Runnable() {
                                 @Override
                                 public void run() {
                            dialog.cancel();
                            dialog.dismiss();
                                     if (type != 3 && type != 6) {
                                         dataSource.deleteRecordings(selection.getSelectedRecordings(), !dialog.isChecked(), true);
                                         // The deleted message appears when cloud copies were
                                         // deleted too, or when none of the selected recordings is
                                         // in the cloud.
                                         if (!dialog.isChecked() || !selection.containsCloudRecordings()) {
                                             showDeletedMessage();
                                         }
                                     } else {
                                         dataSource.purgeRecordings(selection.getSelectedRecordings(), !dialog.isChecked(), true);
                                     }
                            // Mode 2 forces a list refresh and then clears the selection.
                            new LoadRecordingsTask(2).execute();
                                 }
                }).start();
                    }
                });

                // Cancelling leaves the selection and the action mode as they are.
                dialog.setNegativeButton(h0().getString(R.string.cancel), new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                    }
                });
                dialog.show();


            } else {
                // No Cloud selected, just ask confirmation and delete.
                mes = String.format(h0().getString(R.string.are_you_sure_del_all_selected_recordings));
                // DeleteConfirmListener is built with false, so this path never asks the data
                // source to delete cloud copies; it is reached only when there is no cloud or no
                // cloud recording is selected.
                builder.m(h0().getString(R.string.yes), new DeleteConfirmListener(false));
                // Cancel refreshes the action mode, recomputing the save mode and title from the
                // unchanged selection.
                builder.l(h0().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        updateActionMode();
                    }
                });
                builder.i(mes);
                builder.a()
                          .show();
            }

        }

        // itemId is 2 for save (restore in trash) or 3 for upload. With a cloud and a local save,
        // the checkbox dialog lets the user add a cloud copy; otherwise a plain confirmation is
        // shown, with an upload-only message for id 3.
        public void confirmSave(int itemId) {

            AlertDialog.Builder builder = new AlertDialog.Builder(C());
            String mes = String.format(h0().getString(R.string.are_you_sure_save_all_selected_recordings));
            builder.d(false);

            // If we have a cloud to save to show a check box.
            if (dataSource.hasCloud() && itemId != 3) {
                // Show a different dialog with a check box.
                final MutableDialog dialog = new MutableDialog(C(), true);
                dialog.setTitle(R.string.save);
                dialog.setMessageText(mes);
                int stringId = R.string.save_to_dropbox_too;

                // Cloud type 0 keeps the first checkbox label; every other type uses the second.
                if (dataSource.getCloudType() != 0) {
                    stringId = R.string.save_to_gdrive_too;
                }

                dialog.setCheckboxText(stringId);
                dialog.setConfirmButton(R.string.save, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new Thread(new Runnable() {
                                 @Override
                                 public void run() {
                        dialog.cancel();
                        dialog.dismiss();

                        // If isChecked throws ClassCastException, c stays false and only a local
                        // save is requested.
                        boolean c = false;
                        try {
                            c = dialog.isChecked();
                        } catch (ClassCastException e) {
                            AppLog.w(TAG, "No Cloud here");
                        }
                        // After saving, a single-recording selection becomes the selected
                        // recording and its edit snackbar is shown; larger selections get no
                        // follow-up.
                        dataSource.saveRecordings(selection.getSelectedRecordings(), c);
                        // Open the dialog only for 1 selected recording.
                        if (selection.getSelectedRecordings()
                                        .size() == 1) {
                            setSelectedRecording(selection.getSelectedRecordings()
                                                .get(0));
                            openSelectedRecording();
                        }
                                 }
                }).start();
                    }
                });

                dialog.show();
            } else {
                // Here the cloud flag comes from the menu item: true only for upload (id 3).
                builder.m(h0().getString(R.string.yes), new SaveConfirmListener(itemId == 3));
                builder.l(h0().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        updateActionMode();
                    }
                });
                // Only upload changes the message, and only for cloud type 0 or 1; save keeps the
                // generic text.
                if (itemId == 3) {
                    switch (dataSource.getCloudType()) {
                        case 0:
                            mes = String.format(h0().getString(R.string.are_you_sure_save_all_selected_recordings_only_dropbox));
                            break;
                        case 1:
                            mes = String.format(h0().getString(R.string.are_you_sure_save_all_selected_recordings_only_gdrive));
                            break;
                    }
                }

                builder.i(mes);
                builder.a()
                          .show();

            }
        }

        // Hands a runnable that downloads the selected recordings to
        // MobileDataWarner.guardMobileData; the selection is read when the runnable runs, not when
        // the item was chosen.
        public void downloadSelected() {
            executor.guardMobileData(new Runnable() {

                @Override
                public void run() {
                    dataSource.downloadRecordings(selection.getSelectedRecordings());
                }

            });
        }

        // Builds the share payload after a 100 ms delay posted on a new Handler. Each selected
        // recording adds its file path to the attachments; only those with a non-empty contact
        // name add a text line.
        public void shareSelected() {
            new Handler().postDelayed(new Runnable() {


                    @Override
                    public void run() {

                    List<String> attachments = new ArrayList<String>();
                    StringBuilder text = new StringBuilder();

                    // Example: a recording for Ann with date text D, time text T and subject S
                    // adds a newline, then Ann, two spaces, D, three spaces, T, two spaces and S.
                    for (Recording r : selection.getSelectedRecordings()) {
                        attachments.add(r.getFilePath());

                        // Add the recording details to the shared text.
                        if (!"".equals(r.getContactName())) {
                            text.append("\n");
                            text.append(r.getContactName());
                            text.append("  ");
                            text.append(r.getDateText());
                            text.append("   ");
                            text.append(r.getTimeText());
                            text.append("  ");
                            text.append(r.getSubject());
                        }
                    }
                    // The app name, taken from the theme's appname attribute, is passed along with
                    // the text and the attachment paths.
                    RecorderUtils.shareRecordings(C(), h0().getString(RecorderUtils
                                                                              .getThemeResourceId(C(), R.attr.appname)),
                            text.toString(), attachments);
                }
            }, 100);

        }

        // Called when the user exits the action mode
        @Override
        public void a(ActionMode mode) {
            // Leaving the mode clears the selection and forces a refresh so no row keeps its
            // highlight.
            actionModeTitle = null;
            selection.clear();
            refreshList(true, true);
        }
    };

    /**
     * Writes type and name into the given extras, so extras must be non-null and the caller's
     * bundle is changed; the same keys are read back in J0 and M0, and J0 also reads phone-number
     * for type 2.
     */
    public static RecordingListFragment newInstance(int type, String name, Bundle extras) {
        RecordingListFragment fragment = new RecordingListFragment();

        extras.putInt("type", type);
        extras.putString("name", name);
        fragment.V1(extras);
        return fragment;
    }

    /**
     * Turns off the multiselect hint setting the first time an item gets
     * selected.
     */
    private void showMultiselectHint() {
        Context ctx = C();
        if (ctx == null) {
            return;
        }

        // The setting defaults to true; the first selection writes false, and every later call
        // returns here without changes.
        if (!RecorderUtils.getBoolSetting(ctx, "multiselect-message-show", true)) {
            return;
        } else {
            RecorderUtils.setBoolPref(C(), "multiselect-message-show", false);
        }
    }

    /**
     * Marks the selected recording with status 1 and shows its edit snackbar; does nothing when no
     * recording is selected.
     */
    private void openSelectedRecording() {
        Recording r = getSelectedRecording();

        if (r != null) {
            r.setStatus(1);
            RecorderUtils.showEditSnackbar(C(), RecordingListFragment.this, p0(), r);
        }
    }

    /**
     * The host must implement RecordingHost, or this cast throws ClassCastException.
     */
    private RecordingHost getHost() {
        return (RecordingHost) C();
    }

    public static Recording getSelectedRecording() {
        return selectedRecording;
    }

    public static void setSelectedRecording(Recording recording) {
        selectedRecording = recording;
    }

    public static boolean isRefreshNeeded() {
        return needsRefresh;
    }

    public static void setRefreshNeeded(boolean refreshNeeded) {
        needsRefresh = refreshNeeded;
    }

    /**
     * Also called from the delete worker threads.
     */
    private void showDeletedMessage() {
        RecorderUtils.showDeletedMessage(C(), p0());
    }

    /**
     * Updates the row at a position and the views that depend on the
     * selection.
     *
     * @param position the position of the row.
     */
    private void removeItem(int position) {
        // Prefetches separator dates, updates one adapter row instead of rebinding all, then
        // recomputes nested scrolling, the action mode and the empty/list switch. Position is an
        // adapter position, so callers add 1 when an ad holds row 0.
        if (nameResolver != null) {
            nameResolver.prefetch(selection.getRecordings());
        }
        adapter.n(position);
        updateNestedScrolling();

        updateActionMode();

        if (selection.isEmpty()) {
            listLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            listLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Orientations other than landscape and portrait leave the current value.
     */
    private void updateColumnCount(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columnCount = 2;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            columnCount = 5;
        }
    }

    /**
     * Applies only when the host is a RecorderActivity. Nested scrolling is off while the adapter
     * has fewer rows than columnCount: in portrait (threshold 5), 3 rows disable it and 6 rows
     * enable it. The row count h() includes the ad row.
     */
    private void updateNestedScrolling() {
        Activity activity = C();
        if (activity == null) {
            return;
        }

        if (activity instanceof RecorderActivity) {
            if (adapter.h() < columnCount) {
                recyclerView.setNestedScrollingEnabled(false);
            } else {
                recyclerView.setNestedScrollingEnabled(true);
            }

        }
    }

    /**
     * Loads contact data for at most the first 8 recordings, and only with the needed permissions;
     * later rows resolve through ThumbnailLoadTask when they are bound.
     */
    private void loadThumbnails() {
        FragmentActivity activity = C();
        if (activity != null && PermissionChecker.hasPermissions(activity)) {
            for (int i = 0; i < 8 && i < selection.getCount(); i++) {
                selection.getRecording(i).loadContact(activity, contactNames);
            }
        }
    }

    /**
     * Rebinds all rows when forced, or when a host exists but lacks permissions. updateMode also
     * refreshes the action mode, and the empty layout replaces the list whenever the selection
     * reports it is empty.
     */
    private void refreshList(boolean force, boolean updateMode) {
        if (nameResolver != null) {
            nameResolver.prefetch(selection.getRecordings());
        }
        FragmentActivity activity = C();
        if (force || activity != null && !PermissionChecker.hasPermissions(C())) {
            adapter.m();
            updateNestedScrolling();
            if (updateMode) {
                updateActionMode();
            }
            if (selection.isEmpty()) {
                listLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                listLayout.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Filtering rebinds rows without touching the action mode.
     */
    private void refreshFilteredList() {
        refreshList(true, false);
    }

    /**
     * Rows rebind only when RecordingSelection.filter returns true for the current search text.
     */
    private void filterList() {
        if (selection.filter(searchEdit.getText())) {
            refreshFilteredList();
        }
    }

    /**
     * Decides which save action and whether the offline action apply to the
     * current selection.
     */
    private void updateSaveMode() {
        // The first recording that settles a mode wins, so order matters. Example with a cloud:
        // [unsaved A, saved B not in cloud] gives SAVE from A and B is skipped; [B, A] gives CLOUD
        // from B and A can no longer change it. Saved recordings already in the cloud or pending
        // upload leave the mode at NONE.
        saveMode = SaveMode.NONE;
        hasCloudRecordings = false;
        for (Recording recording : selection.getSelectedRecordings()) {
            if (saveMode == SaveMode.NONE) {
                if (dataSource.hasCloud() && recording.isSaved() && !recording.isInCloud()
                        && !recording.isPendingUpload()) {
                    if (saveMode != SaveMode.SAVE) {
                        saveMode = SaveMode.CLOUD;
                    }
                } else if (!recording.isSaved()) {
                    saveMode = SaveMode.SAVE;
                }
            }
            // Checked for every recording until it turns true; pinned cloud recordings do not
            // count.
            if (!hasCloudRecordings && dataSource.hasCloud() && recording.isSaved() && recording.isInCloud()
                    && !recording.isPinned()) {
                hasCloudRecordings = true;
            }
            // Stops early once both answers are known, since neither can change afterwards.
            if (saveMode != SaveMode.NONE && hasCloudRecordings) {
                break;
            }
        }
    }

    /**
     * Called after every selection change. An empty selection drops the mode and its field so the
     * next selection starts a fresh one; a non-empty one recomputes the save mode first, so b()
     * and c() see current values, then starts or refreshes the mode and writes the count into the
     * title.
     */
    private void updateActionMode() {
        if (selection == null || selection.getSelectedCount() <= 0) {
            if (actionMode != null) {
                actionMode.c();
                actionMode = null;
            }
        } else {
            updateSaveMode();
            if (actionMode == null) {
                // Get the Action Mode started
                actionMode = ((AppCompatActivity) C()).u0(actionModeCallback);
                // Close the keyboard
                hideKeyboard();
            } else {
                actionMode.k();
            }
            if (actionModeTitle != null) {
                actionModeTitle.setText(String.valueOf(selection.getSelectedCount()));
            }
        }
    }

    /**
     * Two-stage flip: toCenterAnim runs on curImage and is returned for the caller to start; its
     * end swaps visibility and starts fromCenterAnim on nextImage, and that second end refreshes
     * the action mode, so the action bar updates only after both halves finish.
     */
    private Animation createFlipAnimation(final ImageView curImage, final ImageView nextImage) {
        final Animation fromCenterAnim = AnimationUtils.loadAnimation(C(), R.anim.fromcenter);
        fromCenterAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                updateActionMode();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        Animation toCenterAnim = AnimationUtils.loadAnimation(C(), R.anim.tocenter);
        toCenterAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                curImage.setVisibility(View.INVISIBLE);
                nextImage.setVisibility(View.VISIBLE);
                nextImage.startAnimation(fromCenterAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                curImage.setVisibility(View.VISIBLE);
                nextImage.setVisibility(View.INVISIBLE);

            }
        });

        return toCenterAnim;
    }

    // ====================================================================================================
    // Lifecycle methods
    // ====================================================================================================

    @Override
    public void J0(Context activity) {
        super.J0(activity);

        // Disable the date separators in trash.
        if (type == 3) {
            showDates = false;
        }

        // Date separators need nameResolver, so it exists only when dates are shown.
        if (showDates) {
            nameResolver = new ContactNameResolver(activity);
        } else {
            nameResolver = null;
        }

        // Data source selection: type 2 loads the recordings of one phone number taken from the
        // arguments, every other type asks the host by type. Types 2, 4 and 5 also show the saved
        // indicator.
        int dataSourceType = H().getInt("type");

        if (dataSourceType == 2) {
            showSavedIndicator = true;
            String phoneNumber = H().getString("phone-number");
            dataSource = ((RecordingHost) activity).getRecordingsByNumber(phoneNumber);
        } else {
            if (dataSourceType == 4 || dataSourceType == 5) {
                showSavedIndicator = true;
            }

            dataSource = ((RecordingHost) activity).getRecordingsByType(dataSourceType);
        }

        // Theme attributes give the action icons and the selection color; a missing attribute
        // yields 0.
        TypedArray ta = C().getTheme()
                                    .obtainStyledAttributes(new int[]{R.attr.actionDeleteIcon, R.attr.actionShareIcon,
                R.attr.actionSaveIcon, R.attr.actionCloudSaveIcon,
                R.attr.searchSelectAllColor});

        deleteIcon = ta.getResourceId(0, 0);
        shareIcon = ta.getResourceId(1, 0);
        saveIcon = ta.getResourceId(2, 0);
        cloudSaveIcon = ta.getResourceId(3, 0);
        selectAllColor = ta.getResourceId(4, 0);
        executor = new MobileDataWarner(activity);

    }

    @Override
    public void M0(Bundle savedInstanceState) {
        super.M0(savedInstanceState);
        // Type and name come from the same argument keys that newInstance wrote; the name feeds
        // the ContactLoader.
        type = H().getInt("type");
        name = H().getString("name");
        contactLoader = new ContactLoader(name);

        // Default threshold before the orientation check, kept if the orientation is neither
        // landscape nor portrait.
        columnCount = 2;

        updateColumnCount(h0().getConfiguration().orientation);
        X1(true);

        // Trash hides separators by nulling nameResolver too, since bindSeparator checks only that
        // field.
        if (type == 3) {
            showDates = false;
            nameResolver = null;
            C().setTitle(R.string.trash);
        } else if (type == 4) {

            C().setTitle(R.string.spam);
        } else if (type == 5) {
            C().setTitle(R.string.reminder);
        }
        // RecordingActions is later passed to EditDialogLauncher when activity results arrive in
        // H0.
        recordingActions = new RecordingActions(C());
    }

    @Override
    public void P0(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.recording_list_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);

        // The search item's action view holds the search field; when there is no action view, no
        // watcher or expand listener is installed.
        View v = MenuItemCompat.b(item);
        if (v != null) {
            searchEdit = (EditText) v.findViewById(R.id.searchEdit);
            // Every keystroke refilters the list.
            searchEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    filterList();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Clearing the text fires the watcher, which removes the filter before the
                    // keyboard is hidden.
                    searchEdit.setText("");
                    InputMethodManager imm = (InputMethodManager) C()
                                                                          .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    if (searchEdit == null) {
                        return true;
                    }
                    // Posted to run after the current message; the field is checked again because
                    // it may have been nulled in between.
                    searchEdit.post(new Runnable() {

                        @Override
                        public void run() {
                            if (searchEdit != null) {
                                searchEdit.setText("");
                                searchEdit.requestFocus();
                                InputMethodManager imm = (InputMethodManager) C()
                                                                                      .getSystemService
                                                                                              (Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    });
                    return true;
                }
            });
        }

        // A menu refresh requested by the last load is consumed here exactly once.
        if (pendingMenuRefresh) {
            pendingMenuRefresh = false;
            MenuItemCompat.a(item);
        }
        super.P0(menu, inflater);
    }

    @Override
    public View Q0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wires the list: a linear layout manager, a scroll listener that hides the keyboard, and
        // a new RecordingAdapter; the adapter reads theme attributes in its constructor, so a host
        // must be present here.
        View view = inflater.inflate(R.layout.fragment_rec_list, container, false);
        emptyLayout = view.findViewById(R.id.empty_layout);
        listLayout = view.findViewById(R.id.rec_list_layout);
        recyclerView = (RecyclerView) view.findViewById(R.id.rec_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(C()));
        recyclerView.k(new RecyclerView.OnScrollListener() {

            @Override
            public void a(RecyclerView list, int newState) {
                super.a(list, newState);
                // Hide the keyboard once the user starts dragging the list.
                if (newState == 1) {
                    hideKeyboard();
                }
            }
        });
        adapter = new RecordingAdapter();
        recyclerView.setAdapter(adapter);

        AppCompatImageView emptyImage = (AppCompatImageView) view.findViewById(R.id.empty_image);
        TextView emptyText = (TextView) view.findViewById(R.id.empty_text);
        // Types 0, 1 and 6 show their own empty image and label; all others hide both views.
        switch (type) {
            case 0:
                emptyImage.setImageResource(R.drawable.ic_inbox_96dp);
                emptyText.setText(R.string.inbox);
                break;
            case 1:
                emptyImage.setImageResource(R.drawable.ic_baseline_star_96dp);
                emptyText.setText(R.string.saved);
                break;
            case 6:
                emptyImage.setImageResource(R.drawable.ic_library_clips_96dp);
                emptyText.setText(R.string.clips);
                break;
            default:
                emptyImage.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                break;
        }
        return view;
    }

    @Override
    public void R0() {
        // Ends any action mode and drops view references; searchEdit is dropped only when a mode
        // was active.
        actionModeTitle = null;
        if (actionMode != null) {
            actionMode.c();
            actionMode = null;
            searchEdit = null;
        }
        super.R0();
    }

    @Override
    public void U0() {
        super.U0();
        // Background tasks copy dataSource into a local and skip their work when it is null, so
        // clearing it here stops later loads from using it.
        dataSource = null;
    }

    @Override
    public void h1() {
        // Mode 1 reloads and, if the host asks for a menu refresh, also clears the selection.
        new LoadRecordingsTask(1).execute();
        super.h1();
        // Consumes the static refresh flag: the selected recording's edit snackbar is shown once.
        if (isRefreshNeeded()) {
            openSelectedRecording();
            setRefreshNeeded(false);
        }
    }

    @Override
    public void reloadList() {
        if (C() != null) {
            // Mode 0 reload, started only while a host is present.
            new LoadRecordingsTask().execute();
        }
    }

    @Override
    public void H0(int requestCode, int resultCode, Intent data) {
        super.H0(requestCode, resultCode, data);

        // Results are forwarded with the static selected recording, which the row tap or the
        // contact link stored before launching.
        EditDialogLauncher.handleActivityResult(C(), requestCode, resultCode, data, getSelectedRecording(),
                recordingActions);
    }

    @Override
    public boolean a1(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.action_settings: {
                Intent intent = new Intent(C(), MainPreferencesActivity.class);
                RecorderUtils.startActivitySafe(C(), intent, TAG);
                break;
            }
            // Same as the action-mode select all: select everything, then force a refresh that
            // also updates the mode.
            case R.id.action_select_all:
                selection.selectAll();
                refreshList(true, true);
                break;
            // Home returns true only when a host exists; otherwise the superclass handles it.
            case android.R.id.home: {
                ComponentActivity activity = C();
                if (activity != null) {
                    activity.f()
                              .d();
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return super.a1(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // An orientation change moves the threshold, so nested scrolling is recomputed.
        updateColumnCount(newConfig.orientation);
        updateNestedScrolling();
    }

    public void hideKeyboard() {
        Activity activity = C();
        // Copied to a local because onDeactivated and R0 may null the field; the keyboard is
        // hidden only when a window token exists.
        TextView edit = searchEdit;
        if (activity != null && edit != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                IBinder token = edit.getWindowToken();
                if (token != null) {
                    imm.hideSoftInputFromWindow(token, 0);
                }
            }
        }
    }

    public void setItemSelected(View view, boolean selected) {
        // Reads the rec_position tag that q() stored, so it must run on a bound row. Selected rows
        // show the selected icon and the theme's selection color; unselected ones show the contact
        // icon and color 0 (transparent).
        int position = (Integer) view.getTag(R.id.rec_position);
        selection.setSelected(position, selected);
        ImageView icon = (ImageView) view.findViewById(com.huawei.hms.ads.jsb.R.id.icon);
        ImageView selectedIcon = (ImageView) view.findViewById(R.id.selectedIcon);
        icon.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
        selectedIcon.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        if (selected) {
            view.setBackgroundColor(androidx.core.content.a_2.c(C(), selectAllColor));
        } else {
            view.setBackgroundColor(0);
        }
    }

    @Override
    public void onClick(View view) {
        // The clicked image sits four levels below the row view in the row layout; the recording
        // comes from the tag q() set on both the contact icon and the selected icon.
        View row = (View) view.getParent().getParent().getParent().getParent();
        ImageView icon = (ImageView) row.findViewById(com.huawei.hms.ads.jsb.R.id.icon);
        ImageView selectedIcon = (ImageView) row.findViewById(R.id.selectedIcon);
        ImageView clicked = (ImageView) view;
        Recording recording = (Recording) clicked.getTag();
        selection.toggle(recording);
        boolean selected = selection.isSelected(recording);
        clicked.setSelected(selected);
        // Both branches first show the image being flipped away from, so the animation starts from
        // the old state; the action mode is updated when the flip ends, not here.
        if (selected) {
            showMultiselectHint();
            icon.setVisibility(View.VISIBLE);
            selectedIcon.setVisibility(View.INVISIBLE);
            row.setBackgroundColor(androidx.core.content.a_2.c(C(), selectAllColor));
            icon.startAnimation(createFlipAnimation(icon, selectedIcon));
        } else {
            row.setBackgroundColor(0);
            selectedIcon.setVisibility(View.VISIBLE);
            icon.setVisibility(View.INVISIBLE);
            selectedIcon.startAnimation(createFlipAnimation(selectedIcon, icon));
        }
    }

    @Override
    public void onKeyboardHide() {
        hideKeyboard();
    }

    @Override
    public void onDeactivated() {
        hideKeyboard();
        // Clearing the text removes the filter; filterList is then also called directly, before
        // the field is dropped.
        if (searchEdit != null) {
            // by giving empty text, we remove filtering.
            searchEdit.setText("");
            filterList();
            searchEdit = null;
        }
        if (actionMode != null) {
            actionMode.c();
            actionMode = null;
        }
    }

    @Override
    public void onRestore(Bundle savedInstanceState) {
        // Only nested scrolling is recomputed on restore.
        updateNestedScrolling();
    }

    @Override
    public void onActivated() {
    }

    /**
     * Loads contact names for all recordings in the background, only with permissions, then
     * applies the loader's changes on the main thread and rebinds the list only if anything
     * changed; changes are cleared afterwards so the next run starts empty.
     */
    private class ContactRefreshTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            FragmentActivity activity = C();
            if (activity != null) {
                if (PermissionChecker.hasPermissions(activity)) {
                    contactLoader.load(activity, dataSource, selection.getRecordings(), contactNames);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            contactLoader.applyChanges();
            if (contactLoader.hasChanges()) {
                refreshList(true, true);
            }
            contactLoader.clearChanges();
        }

    }

    // ====================================================================================================
    // Private implementation

    // ====================================================================================================
    private class DeleteConfirmListener implements DialogInterface.OnClickListener {

        /**
         * Passed to the data source as the cloud flag; confirmDelete always builds this listener
         * with false.
         */
        private boolean deleteFromCloud;

        public DeleteConfirmListener(boolean deleteFromCloud) {
            this.deleteFromCloud = deleteFromCloud;
        }

        private void deleteSelected(final DialogInterface dialog) {
            // Deletion runs on a new thread after closing the dialog.
            new Thread(new Runnable() {
                     @Override
                     public void run() {
                dialog.cancel();
                dialog.dismiss();

                // Locals guard against dataSource being nulled by U0 while the thread runs.
                RecordingDataSource source = dataSource;
                RecordingSelection sel = selection;

                if (source != null && sel != null) {
                             if (type != 3 && type != 6) {
                        boolean deleted = source.deleteRecordings(sel.getSelectedRecordings(), deleteFromCloud,
                                true);
                        // deleteRecordings reports whether anything was deleted; the message also
                        // needs cloud deletion or no cloud recordings in the selection.
                        if (deleted && (deleteFromCloud || !sel.containsCloudRecordings())) {
                            showDeletedMessage();
                        }
                    } else {
                                 source.purgeRecordings(sel.getSelectedRecordings(), deleteFromCloud, true);
                    }

                         // The reload is skipped when the fragment no longer has a host.
                         if (C() != null) {
                             new LoadRecordingsTask(2)
                            .execute();
                         }
                }
                     }
            }).start();

        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            deleteSelected(dialog);
        }
    }

    /**
     * Confirms a plain save or upload. The cloud flag starts from the constructor and is replaced
     * by the checkbox value only when the dialog is a MutableDialog.
     */
    private class SaveConfirmListener implements DialogInterface.OnClickListener {

        private boolean saveToCloud;

        public SaveConfirmListener(boolean saveToCloud) {
            this.saveToCloud = saveToCloud;
        }

        private void saveSelected(final DialogInterface dialog) {
            new Thread(new Runnable() {
                     @Override
                     public void run() {
            dialog.cancel();
            dialog.dismiss();

                         // A dialog of another type throws ClassCastException here and keeps the
                         // constructor's flag.
                         try {
                             MutableDialog md = (MutableDialog) dialog;
                             saveToCloud = md.isChecked();
                         } catch (ClassCastException e) {
                    AppLog.w(TAG, "No Cloud here");
                         }
                         final List<Recording> recList = selection.getSelectedRecordings();

            // The same list is saved and then checked, so the count used below is fixed for this
            // run.
            dataSource.saveRecordings(recList, saveToCloud);
                         // Open the dialog only for 1 selected recording.
                         if (!saveToCloud && recList.size() == 1) {
                             setSelectedRecording(recList.get(0));
                             openSelectedRecording();
                         }

                         // Types 1 and 2 reload with mode 0, which keeps the selection; other
                         // types use mode 2, which forces a refresh and clears it.
                         if (type == 2 || type == 1) {
                             new LoadRecordingsTask().execute();
                         } else {
            new LoadRecordingsTask(2)
                                     .execute();
                         }
                     }
            }).start();
        }

        @Override
        public void onClick(final DialogInterface dialog, int which) {
            saveSelected(dialog);
        }

    }

    /**
     * NONE hides both save items, SAVE shows save (restore in trash), CLOUD shows upload.
     */
    public enum SaveMode {
        NONE, CLOUD, SAVE
    }

    /**
     * Writes a resolved contact name back through ContactLoader.updateContactName; submitted to
     * the adapter's single-thread executor.
     */
    private class ContactUpdateTask implements Runnable {

        private String phoneNumber;
        private String contactName;

        public ContactUpdateTask(String number, String contact) {
            phoneNumber = number;
            contactName = contact;
        }

        @Override
        public void run() {
            // Database errors are logged and dropped; the update is not retried.
            try {
                ContactLoader.updateContactName(dataSource, phoneNumber, contactName);
            } catch (SQLiteException e) {
                Log.e("RecordingAdapter", "Failed to update contact name", e);
            }
        }
    }

    /**
     * AsyncTask for refreshing the list.
     */
    private class LoadRecordingsTask extends AsyncTask<Integer, Void, Void> {

        /**
         * 0: plain reload; 1: reload that may clear the selection when the host wants a menu
         * refresh; 2: forced refresh that always clears the selection. Modes 0 and 1 also start a
         * contact refresh when permissions allow.
         */
        private int mode;
        // Cache values
        private ArrayList<Recording> recordings;

        public LoadRecordingsTask(int mode) {
            this.mode = mode;
        }

        public LoadRecordingsTask() {
            mode = 0;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // Local copy because U0 may null dataSource during the load; when it is null,
            // recordings stays null and is passed on as is.
            RecordingDataSource source = dataSource;
            // Load recordings and contact names.
            if (source != null) {
                recordings = source.loadRecordings();
                contactNames = source.getContactNames();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {


            // Mode 2 forces the rebind; other modes first load contacts for the first rows and
            // then call refreshList without forcing.
            if (mode != 2) {

                selection.setRecordings(recordings);
                loadThumbnails();
                refreshList(false, false);

            } else {
                selection.setRecordings(recordings);
                refreshList(true, false);
            }

            // Only modes 0 and 1 ask the host about the menu and start a ContactRefreshTask.
            if (C() != null && (mode == 1 || mode == 0)) {

                pendingMenuRefresh = getHost().shouldRefreshMenu(type);
                // Only mode 1 clears the selection on a pending menu refresh; mode 0 leaves it.
                if (pendingMenuRefresh && mode == 1) {
                    selection.clear();
                    if (r0()) {
                        C().j0();
                    }
                }

                if (PermissionChecker.hasPermissions(C())) {
                    new ContactRefreshTask().execute();
                }
            }

            // After a delete or save the selection is cleared, so the acted-on recordings are no
            // longer selected.
            if (C() != null && mode == 2) {
                // Deselects all
                selection.clear();

                if (r0()) {
                    C().j0();
                }

            }


        }
    }

    /**
     * Cached lookup result; photoId is empty and contactId is -1 when no contact matched.
     */
    public class ContactCacheEntry {
        public String photoId;
        public long contactId;
        public String name;
    }

    /**
     * The interface that the data source must implement to enable loading from
     * various sources.
     */
    public interface RecordingDataSource {
        /**
         * Returns whether anything was deleted; the list shows its deleted message only on true.
         */
        boolean deleteRecordings(List<Recording> recordings, boolean deleteFromCloud, boolean refresh);

        /**
         * Used instead of deleteRecordings for types 3 and 6.
         */
        void purgeRecordings(final List<Recording> recordings, boolean deleteFromCloud, boolean refresh);

        /**
         * Must return all recordings from the data source as a list of
         * Recordings
         */
        ArrayList<Recording> loadRecordings();

        /**
         * Saves the given recordings, optionally to the cloud too.
         */
        void saveRecordings(final List<Recording> recordings, boolean saveToCloud);

        /**
         * hasCloud gates every cloud branch in the menus and dialogs, and getCloudType 0 or 1
         * picks service-specific messages.
         */
        boolean hasCloud();

        int getCloudType();

        /**
         * Keyed by phone number; resolveContact and ThumbnailLoadTask look names up by
         * Recording.getPhoneNumber.
         */
        Map<String, String> getContactNames();

        /**
         * Updates the contact name stored for a phone number.
         *
         * @param number      The phone number.
         * @param contactName The new contact name.
         */
        void updateContactName(String number, String contactName);

        /**
         * Returns the cloud service in use, or null.
         */
        CloudService getCloudService();

        /**
         * Called from the guarded runnable with the selected recordings.
         */
        void downloadRecordings(List<Recording> recordings);

    }

    /**
     * Binds RecordingSelection entries to rows. When getAd returns an ad, it takes adapter
     * position 0 and every recording shifts down by one; getAd is called again for each count,
     * view-type, create and bind query, so the ad decision is made per call.
     */
    public class RecordingAdapter extends RecyclerView.Adapter {

        protected int cloudIcon;
        protected int cloudPinnedIcon;
        protected int cloudSyncingIcon;
        protected int contactIcon;
        protected int saveSmallIcon;
        private ThreadPoolExecutor contactExecutor;

        public RecordingAdapter() {

            TypedArray ta = RecordingListFragment.this.C().getTheme()
                                        .obtainStyledAttributes(new int[]{R.attr.contactActionIcon, R.attr.saveSmallIcon,
                    R.attr.cloudIcon, R.attr.cloudPinnedIcon,
                    R.attr.cloudSyncingIcon});
            contactIcon = ta.getResourceId(0, 0);
            saveSmallIcon = ta.getResourceId(1, 0);
            cloudIcon = ta.getResourceId(2, 0);
            cloudPinnedIcon = ta.getResourceId(3, 0);
            cloudSyncingIcon = ta.getResourceId(4, 0);
            // At most one worker thread with an unbounded queue, so contact updates run one at a
            // time in submission order; the idle thread ends after one minute.
            contactExecutor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());

        }

        /**
         * Trash builds its ad through AdFactory; other lists take the first suitable ad from the
         * host's queue for this type. Returns null when there is no slot, no queue, no suitable
         * ad, or when the host is not a RecorderActivity.
         */
        private ListAd getAd() {

            try {
                ListAd ad = null;

                // Trash ad.
                if (type == 3) {
                    ad = new AdFactory(RecordingListFragment.this.C()).create(70);
                    if (ad != null) {
                        ad.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                adapter.m();
                            }

                        });

                    }
                    return ad;
                } else {
                    // Normal ad.
                    RecorderActivity activity = (RecorderActivity) RecordingListFragment.this.C();

                    Object tag = activity.getAdSlot(type);
                    if (tag == null) {
                        return null;
                    }
                    PriorityQueue<ListAd> pq = activity.getAdQueue(type);
                    if (pq == null) {
                        return null;
                    }

                    // Ads needing the call-log message are taken only once that setting is true;
                    // ads needing recordings are skipped while the list is empty; any other ad is
                    // taken at once.
                    for (ListAd i : pq) {
                        boolean callLogMsgShown = RecorderUtils.getBoolSetting(RecordingListFragment.this.C(),
                                "call_log_permission_msg", false);
                        if (i.requiresCallLogMessage()) {
                            if (callLogMsgShown) {
                                ad = i;
                                break;
                            }
                            continue;
                        }
                        if (i.requiresRecordings() && selection.getCount() <= 0) {
                            continue;
                        }
                        ad = i;
                        break;
                    }
                }

                return ad;
            } catch (ClassCastException e) {
                return null;
            }
        }

        /**
         * Attempts to retrieve the contact name from a phone number
         *
         * @param ctx       The context inside which to work.
         * @param recording The recording object for which the contact name will be
         *                  resolved
         */
        private void resolveContact(Context ctx, Recording recording) {

            // Fills the recording's contact name, photo id, contact id and caller name, then marks
            // it resolved. Returns early for a null number, an already resolved recording, a null
            // context or null resources. Called from the thumbnail worker.
            if (recording.getPhoneNumber() == null) {
                return;
            }
            if (recording.isContactResolved()) {
                return;
            }

            if (ctx == null) {
                return;
            }

            StringBuilder photoid = new StringBuilder();
            StringBuilder contactid = new StringBuilder();
            if (ctx.getResources() == null) {
                return;
            }

            recording.getPhoneNumber();
            ContactCacheEntry entry = new ContactCacheEntry();
            String caller = recording.getPhoneNumber();

            // if cache has contact and it hasn't been updated, use it
            if (contactCache.containsKey(caller) && (contactNames == null
                                                             || !contactNames.containsKey(caller))) {

                // Cache hit, used only when contactNames has no entry for this number; a cached
                // name that differs from the stored caller name is queued for write-back.
                entry = contactCache.get(caller);

                if (!entry.name.equals(recording.getCallerName())) {
                    queueContactUpdate(caller, entry.name);
                }
            } else {

                // Cache miss, or a number present in contactNames: the number is looked up in
                // contacts, which fills photoid and contactid.
                String name = EditDialogLauncher.lookupContact(ctx, recording.getPhoneNumber(),
                        photoid, contactid);

                boolean addToCache = true;
                // No contact found. Fallback order: the data source's name (not cached), then the
                // call-type label when the number is empty, else the number itself. Example:
                // number 100, absent from contacts and contactNames, is shown and cached as "100".
                if (name.length() == 0) {
                    if (contactNames != null && contactNames.containsKey(caller)) {
                        name = contactNames.get(caller);
                        addToCache = false;
                    } else {
                        if (recording.getPhoneNumber()
                                    .length() == 0) {
                            name = RecorderUtils.getCallTypeLabel(RecordingListFragment.this.C(), recording,
                                    recording.getCallType());
                        } else {
                            name = caller;
                        }
                    }

                    entry.photoId = "";
                    entry.contactId = -1;
                } else {
                    // A contact id that does not parse is logged; the entry keeps contactId 0 but
                    // the photo id already set.
                    try {
                        entry.photoId = photoid.toString();
                        entry.contactId = Long.parseLong(contactid.toString(), 10);
                    } catch (NumberFormatException e) {
                        Log.e("RecordingAdapter", "String to Long or String builder to String NumberFormatException", e);
                    }
                }

                entry.name = name;
                if (addToCache) {
                    contactCache.put(caller, entry);
                }

                if (!name.equals(recording.getCallerName())) {
                    queueContactUpdate(caller, name);
                }
            }

            // Contact name and caller name both take the entry's name, so the next resolve
            // compares against it.
            recording.setContactName(entry.name);
            recording.setPhotoId(entry.photoId);
            recording.setContactId(entry.contactId);
            recording.setCallerName(entry.name);
            recording.setContactResolved();
        }

        /**
         * Numbers with an entry in pendingContactUpdates are skipped; a rejected task is logged
         * and dropped.
         */
        private void queueContactUpdate(String number, String contact) {
            if (!pendingContactUpdates.containsKey(number)) {
                try {
                    contactExecutor.execute(new ContactUpdateTask(number, contact));
                    pendingContactUpdates.remove(number);
                } catch (RejectedExecutionException e) {
                    Log.e("RecListFragment", "Failed to update contact", e);
                }
            }
        }

        /**
         * Hidden when date separators are off or when the resolver returns null for this
         * timestamp.
         */
        public void bindSeparator(TextView header, Recording recording) {
            if (nameResolver == null) {
                header.setVisibility(View.GONE);
                return;
            }

            String dateString = nameResolver.resolveName(recording.getTimestamp());
            if (dateString != null) {
                header.setVisibility(View.VISIBLE);
                header.setText(dateString);
            } else {
                header.setVisibility(View.GONE);
            }
        }

        @Override
        public int h() {
            // Row count is the recording count plus one when an ad is present; with no selection
            // object only the ad row can exist. Example: 4 recordings and an ad give 5 rows.
            if (selection == null) {
                return getAd() == null ? 0 : 1;
            } else {
                return selection.getCount() + (getAd() == null ? 0 : 1);
            }
        }

        @Override
        public int j(int position) {

            // Only row 0 can be an ad; its view type comes from the ad and must be non-zero
            // because s() treats 0 as a recording row.
            ListAd ad = getAd();

            if (ad != null && position == 0) {
                return ad.getViewType();
            }

            return 0;
        }

        @Override
        public void q(RecyclerView.ViewHolder holder, int position) {

            // Ad rows need no binding. For recording rows the adapter position is shifted back
            // past the ad: with an ad, row 3 shows recording 2.
            if (holder instanceof EmptyViewHolder) {
                return;
            }

            RecordingViewHolder recHolder = (RecordingViewHolder) holder;
            View itemV = recHolder.itemView;
            int actualpos = 0;
            // if in list report the record position.
            if (getAd() != null) {
                actualpos = position - 1;
            } else {
                actualpos = position;
            }
            // Stored for setItemSelected and the long-press handler; it is a recording index, not
            // an adapter position.
            itemV.setTag(R.id.rec_position, actualpos);

            TextView separator = (TextView) itemV.findViewById(R.id.separator);

            // A position past the current recordings leaves the row unbound.
            if (selection.getCount() <= actualpos) {
                return;
            }

            final Recording recording = selection.getRecording(actualpos);
            recHolder.setRecording(recording);
            recHolder.setPosition(position);
            if (recording != null) {

                if (separator != null) {
                    bindSeparator(separator, recording);
                }
                Button contact = (Button) itemV.findViewById(R.id.contactbtn);
                TextView contacttxt = (TextView) itemV.findViewById(R.id.contacttxt);
                TextView bottomText = (TextView) itemV.findViewById(R.id.bottomtext);
                TextView duration = (TextView) itemV.findViewById(R.id.durationtext);
                TextView callSubject = (TextView) itemV.findViewById(R.id.callSubjectProVersion);

                ImageView image = (ImageView) itemV.findViewById(com.huawei.hms.ads.jsb.R.id.icon);

                image.setTag(recording);
                image.setOnClickListener(RecordingListFragment.this);

                ImageView directionImage = (ImageView) itemV.findViewById(R.id.call_direction);
                ImageView saveImage = (ImageView) itemV.findViewById(R.id.call_saved);

                // Show saved indicator only in these lists
                if (recording.isSaved() && showSavedIndicator) {
                    saveImage.setImageResource(saveSmallIcon);
                    saveImage.setVisibility(View.VISIBLE);
                } else {
                    saveImage.setVisibility(View.GONE);
                }

                // Show the caller as a link for adding a contact.
                if (recording.canAddContact() && recording.getPhoneNumber()
                                             .isEmpty()) {
                    // The contact link is armed only for recordings that can add a contact and
                    // have an empty number; it stores the recording so the edit result can find
                    // it.
                    contact.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            setSelectedRecording(recording);
                            EditDialogLauncher.show(RecordingListFragment.this.C(), RecordingListFragment.this,
                                    recording, ContactSetFragment.pendingContacts, 1);
                        }
                    });
                }

                ImageView cloud = (ImageView) itemV.findViewById(R.id.cloudImage);

                if (directionImage != null) {

                    directionImage.setVisibility(View.VISIBLE);
                    // Call type 0 gets the outgoing icon, 1 the incoming one, anything else hides
                    // the direction image.
                    if (recording.getCallType() == 0) {
                        directionImage.setImageResource(R.drawable.out_call_small);
                    } else if (1 == recording.getCallType()) {
                        directionImage.setImageResource(R.drawable.in_call_small);
                    } else {
                        directionImage.setVisibility(View.GONE);
                    }
                }

                if (cloud != null) {
                    // Pinned or plain cloud icon when in the cloud, syncing icon when the cloud
                    // status is 3, otherwise invisible so the image still takes its space.
                    if (recording.isInCloud()) {
                        if (recording.isPinned()) {
                            cloud.setImageResource(cloudPinnedIcon);
                        } else {
                            cloud.setImageResource(cloudIcon);
                        }
                        cloud.setVisibility(View.VISIBLE);
                    } else if (recording.getCloudStatus() == 3) {
                        cloud.setImageResource(cloudSyncingIcon);
                        cloud.setVisibility(View.VISIBLE);
                    } else {
                        cloud.setVisibility(View.INVISIBLE);
                    }
                }

                if (bottomText != null) {
                    String dur = "";
                    // Call type 2 gets no leading spaces; other types get two before the date
                    // label.
                    if (2 == recording.getCallType()) {
                        dur = "";
                    } else {
                        dur = "  ";
                    }
                    // The date is left out when the separators already show it.
                    dur += recording.getDateLabel(RecordingListFragment.this.C(), !showDates);
                    bottomText.setText(dur);
                }
                if (duration != null) {
                    duration.setText(RecorderUtils.formatDurationHms(recording.getDuration()));
                }

                // Rebinding restores the highlight from the selection, since row views are reused
                // for other recordings.
                updateSelection(itemV, actualpos);

                boolean retrieveContact = false;

                // Resolved recordings show their thumbnail, or the microphone icon for recording
                // type 3, or the contact icon; unresolved ones get the placeholder now and a
                // ThumbnailLoadTask.
                if (recording.isContactResolved()) {
                    Bitmap bmap = Recording.loadThumbnail(recording.getPhotoUri(), RecordingListFragment.this.C(), 0);

                    if (bmap != null) {
                        image.setImageBitmap(bmap);
                    } else {
                        if (recording.getRecordingType() == 3) {
                            // Voice recordings always get a microphone icon
                            int micResId = RecorderUtils.getThemeResourceId(RecordingListFragment.this.C(),
                                    R.attr.voice_recording_icon);
                            image.setImageResource(micResId);

                        } else {
                            image.setImageResource(contactIcon);
                        }
                    }
                    retrieveContact = false;
                } else {
                    if (recording.getRecordingType() == 3) {
                        // Voice recordings always get a microphone icon
                        image.setImageResource(RecorderUtils.getThemeResourceId(RecordingListFragment.this.C(),
                                R.attr.voice_recording_icon));
                    } else {
                        image.setImageResource(contactIcon);

                    }
                    retrieveContact = true;
                }

                if (retrieveContact) {
                    if (recording.getRecordingType() == 3) {
                        image.setImageResource(RecorderUtils.getThemeResourceId(RecordingListFragment.this.C(),
                                R.attr.voice_recording_icon));
                    } else {
                        image.setImageResource(contactIcon);
                    }
                    // Resolve the contact and load its picture in the background.
                    try {
                        // The task captures the adapter position and holder so a reused row can be
                        // detected when it finishes.
                        new ThumbnailLoadTask(position, recHolder)
                                .execute((Void) null);
                    } catch (Exception e) {
                        Log.e("RecListFragment", "Can't load image");
                    }
                }


                String callSubjectText = recording.getSubject();
                // The subject line is hidden when empty or when shouldShowSubject refuses, which
                // includes every voice recording.
                if (callSubjectText.length() == 0 || !shouldShowSubject(recording)) {
                    callSubject.setVisibility(View.GONE);
                } else {
                    callSubject.setVisibility(View.VISIBLE);
                    callSubject.setText(callSubjectText);
                }

                if (contact != null && contacttxt != null) {
                    String contactName;

                    // Name precedence: resolved contact name, then the call-type label when no
                    // caller name is stored, then the caller name; voice recordings override all
                    // of these with the subject or the voice recording label.
                    if (recording.isContactResolved()) {
                        contactName = recording.getContactName();
                    } else if (recording.getCallerName()
                                       .isEmpty()) {
                        contactName = RecorderUtils.getCallTypeLabel(RecordingListFragment.this.C(), recording,
                                recording.getCallType());
                    } else {
                        contactName = recording.getCallerName();
                    }

                    if (recording.isVoiceRecording()) {
                        contactName = recording.getSubject();

                        if (contactName == null || contactName.length() <= 0) {
                            contactName = RecordingListFragment.this.n0(R.string.voice_recording);
                        }
                    }

                    // Set the text as a hyperlink
                    if (recording.canAddContact() && recording.getPhoneNumber()
                                                 .isEmpty() && PermissionChecker
                                                                       .hasPermissions(RecordingListFragment.this.C())) {

                        // Link mode replaces the name with an underlined call-type label (the
                        // voice recorder label for voice recordings) and shows the button instead
                        // of the plain text.
                        SpannableString spanString = new SpannableString(RecorderUtils
                                                                                 .getCallTypeLabel(RecordingListFragment.this.C(), recording,
                                                                                         recording.getCallType()));
                        if (recording.isVoiceRecording()) {
                            spanString = new SpannableString(RecordingListFragment.this.n0(R.string.voice_recorder));
                        }

                        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                        contact.setVisibility(View.VISIBLE);
                        contacttxt.setVisibility(View.GONE);
                        contact.setText(spanString);
                    } else {
                        contact.setVisibility(View.GONE);
                        contacttxt.setVisibility(View.VISIBLE);
                        contacttxt.setText(contactName);
                    }

                }
            }

            // The selected icon shares the fragment's click handler with the contact icon, so
            // tapping either image toggles selection.
            ImageView selectedIcon = (ImageView) itemV.findViewById(R.id.selectedIcon);
            if (selectedIcon != null) {
                selectedIcon.setTag(recording);
                selectedIcon.setOnClickListener(RecordingListFragment.this);
            }
        }

        @Override
        public RecyclerView.ViewHolder s(ViewGroup parent, int type) {
            // Any non-zero view type builds the ad's view, so getAd must still return an ad when
            // this runs; type 0 inflates the recording row.
            ViewGroup layout;
            LayoutInflater vi;

            vi = (LayoutInflater) RecordingListFragment.this.C().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Any view type other than 0 is an ad.
            if (type != 0) {
                layout = (ViewGroup) getAd().createView(null);
                return new EmptyViewHolder(layout);
            }

            layout = (ViewGroup) vi.inflate(R.layout.adapter_select_checkbox, null);
            return new RecordingViewHolder(layout);
        }

        private boolean shouldShowSubject(Recording recording) {
            // Voice recordings keep their notes in the subject field.
            return showContactName && !recording.isVoiceRecording();
        }

        /**
         * Updates the row appearance based on whether it is being selected.
         *
         * @param itemV    the row view.
         * @param position the position of the recording.
         */
        protected void updateSelection(View itemV, int position) {
            // Looks up selection by recording index, not adapter position.
            setItemSelected(itemV, selection.isSelectedAt(position));
        }

        /**
         * Holder for the ad row; q() skips it.
         */
        private class EmptyViewHolder extends RecyclerView.ViewHolder {
            public EmptyViewHolder(ViewGroup itemView) {
                super(itemView);
            }
        }

        /**
         * Row holder whose recording and position are replaced on every bind; both click handlers
         * act on the recording.
         */
        private class RecordingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                View.OnLongClickListener {

            public Recording recording;
            public ViewGroup itemView;
            /**
             * Adapter position at the last bind; ThumbnailLoadTask compares it to detect reuse.
             */
            public int position;

            public RecordingViewHolder(ViewGroup itemView) {
                super(itemView);
                this.itemView = itemView;
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }

            @Override
            public void onClick(final View view) {
                if (recording != null) {
                    // While anything is selected, a tap toggles the row instead of opening it.
                    if (selection.getSelectedCount() > 0) {

                        selection.toggle(recording);
                        setItemSelected(view, selection.isSelected(recording));
                        updateActionMode();
                    } else { // Start the intent
                        // Types 3 and 6 play the recording directly; other types open the details
                        // screen and remember the recording, with an extra marker for type 2. A
                        // null intent does nothing.
                        if (type == 3 || type == 6) {
                            RecorderUtils.playRecording(RecordingListFragment.this.J(), recording);
                        } else {
                            Intent i = RecordingDetailsActivity.buildDetailsIntent(
                                    RecordingListFragment.this.C(), recording);
                            if (i != null) {
                                setSelectedRecording(recording);
                                if (type == 2) {
                                    i.putExtra("called_from", "history_from_edit");
                                }
                                RecorderUtils.startActivitySafe(RecordingListFragment.this.C(), i, TAG);
                            }
                        }
                    }
                }
            }


            public void setPosition(int position) {
                this.position = position;
            }

            public void setRecording(Recording recording) {
                this.recording = recording;
            }

            @Override
            public boolean onLongClick(final View view) {

                // The toggle runs after 400 ms; the rec_position tag is a recording index, so 1 is
                // added back when an ad holds row 0 to get the adapter position removeItem
                // expects.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pendingRecording = recording;
                        selection.toggle(pendingRecording);
                        int p = (Integer) view.getTag(R.id.rec_position);
                        removeItem(getAd() != null ? p + 1 : p);
                    }
                }, 400);

                return true;
            }
        }

        /**
         * Resolves one row's contact off the main thread and applies the name and picture only if
         * the holder still shows the same adapter position.
         */
        private class ThumbnailLoadTask extends AsyncTask<Void, Void, ThumbnailResult> {

            private int position;
            private RecordingViewHolder holder;

            public ThumbnailLoadTask(int position, RecordingViewHolder holder) {

                this.position = position;
                this.holder = holder;

            }

            @Override
            protected ThumbnailResult doInBackground(Void... params) {
                ThumbnailResult result;

                // A holder rebound to another position before the task ran is skipped.
                if (position != holder.position) {
                    return null;
                }

                Recording recording = holder.recording;

                // Load in the background what we missed
                resolveContact(RecordingListFragment.this.C(), recording);

                String photoPath = recording.getPhotoUri();

                // With a photo path the thumbnail is loaded; without one, a name from contactNames
                // is used if present, otherwise nothing is applied.
                if (photoPath != null && !photoPath.isEmpty()) {

                    Bitmap bmap = null;
                    bmap = Recording.loadThumbnail(photoPath, RecordingListFragment.this.C(), 0);

                    result = new ThumbnailResult();
                    result.photoPath = photoPath;
                    result.thumbnail = bmap;
                    result.contactName = recording.getContactName();
                } else {
                    if (!contactNames.containsKey(recording.getPhoneNumber())) {
                        return null;
                    }
                    result = new ThumbnailResult();
                    result.contactName = contactNames.get(recording.getPhoneNumber());
                    result.photoPath = photoPath;
                    result.thumbnail = null;

                }
                return result;

            }

            @Override
            protected void onPostExecute(ThumbnailResult result) {
                super.onPostExecute(result);

                if (result == null) {
                    return;
                }

                // Checked again because the holder may have been rebound while the work ran.
                if (position != holder.position) {
                    return;
                }

                Button contact = (Button) holder.itemView.findViewById(R.id.contactbtn);
                if (contact != null) {
                    contact.setText(result.contactName);
                }
                TextView contacttxt = (TextView) holder.itemView.findViewById(R.id.contacttxt);
                if (contacttxt != null) {
                    contacttxt.setText(result.contactName);
                }

                ImageView image = (ImageView) holder.itemView.findViewById(com.huawei.hms.ads.jsb.R.id.icon);

                if (result.thumbnail != null) {
                    image.setImageBitmap(result.thumbnail);
                } else {
                    image.setImageResource(contactIcon);
                }

            }

        }

        /**
         * Carries the loaded name and picture from the worker to onPostExecute; thumbnail is null
         * when there is no photo path or loading returned nothing.
         */
        private class ThumbnailResult {
            Bitmap thumbnail;
            String contactName;
            String photoPath;
        }
    }

}
