/*
 * Shows one recording's bookmarks in a list and lets the user edit a comment, or select bookmarks
 * and delete them. PlayerPagerAdapter hands in the recording through setRecording, and every
 * change ends in refresh. refresh reloads the bookmarks, builds a fresh adapter and hides the
 * selection bar, so any selection is dropped. The adapter reports taps back through the
 * BookmarkActions callbacks, which switch selection mode or open the comment editor.
 * bookmarksChanged is raised after a comment edit and left for the page's owner to read.
 */
package com.solsalia.callrecordercore.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.CallSettings;
import com.solsalia.callrecordercore.RecordingEntry;

import java.util.List;

import app.bookmarks.Bookmark;

/**
 * The player's bookmarks page: the list, a tap seeks, the edit icon edits a comment, and a
 * long press starts a selection that can be deleted.
 */
public class PlayerController extends Fragment implements BookmarkViewHolder.BookmarkActions {
    private RecordingEntry recording;
    private RecyclerView listView;
    private View selectionBar;
    private BookmarkAdapter adapter;
    /**
     * Set to true after a comment is saved; nothing here clears it, so the owner resets it through
     * setBookmarksChanged.
     */
    private boolean bookmarksChanged;
    /**
     * Stays -1 until a refresh with added finds a bookmark, and it never goes down while the same
     * recording is shown.
     */
    private int lastAddedId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.player_bookmarks, container, false);
        listView = view.findViewById(R.id.bookmarkList);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        selectionBar = view.findViewById(R.id.bookmarkSelectionBar);
        // The buttons read the adapter field when clicked, so they act on whichever adapter the
        // latest refresh built.
        view.findViewById(R.id.bookmarkSelectAll).setOnClickListener(v -> adapter.selectAll());
        view.findViewById(R.id.bookmarkDelete).setOnClickListener(v -> CallSettings.confirmDeleteBookmarks(this,
                CallDatabase.create(getContext(), recording.isRanked()), adapter.getSelectedBookmarks()));
        // Fills the list only if setRecording came first; otherwise the null check in refresh
        // returns at once.
        refresh(false);
        return view;
    }

    public void setRecording(RecordingEntry recording, boolean selectionMode) {
        this.recording = recording;
        // A new recording starts with no bookmark flagged as just added.
        lastAddedId = -1;
        // With false this goes through refresh, whose null check lets the call come before the
        // view exists: only the recording is stored then.
        setSelectionMode(selectionMode);
    }

    /**
     * Reloads the bookmarks from the database; with added the newest one is marked as just added.
     */
    public void refresh(boolean added) {
        // Before onCreateView or setRecording there is nothing to fill, so the call is dropped.
        if (listView == null || recording == null) return;
        recording.setCachedList(null);
        List bookmarks = recording.loadMatchingEntries();
        for (Object item : bookmarks) {
            Bookmark bookmark = (Bookmark) item;
            // With added, the largest id present wins: ids 3, 7 and 5 after -1 give 7. Without
            // added, the earlier flag stays on the same bookmark.
            if (added && bookmark.getId() > lastAddedId) {
                lastAddedId = bookmark.getId();
            }
        }
        // A second pass is needed because the largest id is known only after the first; exactly
        // the bookmarks with that id get the flag.
        for (Object item : bookmarks) {
            ((Bookmark) item).setLastAdded(((Bookmark) item).getId() == lastAddedId);
        }
        // A new adapter each time drops any selection made in the old one.
        adapter = new BookmarkAdapter(recording, R.layout.bookmark_row, this, getActivity());
        listView.setAdapter(adapter);
        selectionBar.setVisibility(View.GONE);
    }

    public void setBookmarksChanged(boolean changed) {
        bookmarksChanged = changed;
    }

    public boolean isBookmarksChanged() {
        return bookmarksChanged;
    }

    /**
     * Leaving selection mode shows the list as stored, without the bookmarks just deleted.
     */
    public void setSelectionMode(boolean selectionMode) {
        // Turning selection on only shows the bar; turning it off reloads the list, which also
        // hides the bar.
        if (selectionMode) {
            selectionBar.setVisibility(View.VISIBLE);
        } else {
            refresh(false);
        }
    }

    @Override
    public void onSelected() {
        setSelectionMode(true);
    }

    @Override
    public void onDeselected() {
        setSelectionMode(false);
    }

    @Override
    public void onCommentChanged(int bookmarkId, String comment) {
        final EditText editText = new EditText(getContext());
        editText.setText(comment);
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.edit_comment)
                .setView(editText)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // The database is opened for this one write and closed in finally, even when
                    // the update throws.
                    CallDatabase db = CallDatabase.create(getContext(), recording.isRanked());
                    db.openWritable();
                    try {
                        db.updateBookmarkComment(bookmarkId, editText.getText().toString());
                    } finally {
                        db.closeDb();
                    }
                    // The flag and reload come only after the write; Cancel closes the dialog with
                    // nothing changed.
                    setBookmarksChanged(true);
                    refresh(false);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
