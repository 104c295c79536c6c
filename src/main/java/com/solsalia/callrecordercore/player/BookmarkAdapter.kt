/*
 * Binds a recording's bookmarks into a RecyclerView and manages a multi-select mode over them.
 * Rows come from recordingEntry.loadMatchingEntries(), queried again on every access and cast to
 * Bookmark. Selection state is a boolean array indexed by row position plus a running count. While
 * the count is zero, taps seek playback or edit a comment; once anything is selected, taps and
 * long-presses toggle rows. listActions is told when selection begins and ends, and the hosting
 * activity supplies theme colours and must implement ShareListener.
 */
package com.solsalia.callrecordercore.player

import android.content.res.TypedArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.solsalia.callrecorder.R
import app.bookmarks.Bookmark
import com.solsalia.callrecordercore.RecordingEntry
import ui.ShareListener

class BookmarkAdapter(
    private val recordingEntry: RecordingEntry,
    private val layoutRes: Int,
    private val listActions: BookmarkViewHolder.BookmarkActions,
    private val fragmentActivity: FragmentActivity?,
) : RecyclerView.Adapter<BookmarkViewHolder>() {
    /**
     * Number of true entries in selected; zero means normal click mode.
     */
    private var selectedCount = 0
    /**
     * Sized once at construction from the entry count; row positions index it directly.
     */
    private val selected: BooleanArray
    /**
     * Holds the same object as listActions.
     */
    private val actions: BookmarkViewHolder.BookmarkActions
    private var attrs: TypedArray
    private val selectedColor: Int
    private val bookmarkIconColor: Int

    init {
        selected = BooleanArray(recordingEntry.loadMatchingEntries().size)
        actions = listActions
        // The !! makes construction throw when no activity is given.
        attrs = fragmentActivity?.theme
            ?.obtainStyledAttributes(
            intArrayOf(R.attr.selectedBookmarkRowColor, R.attr.bookmarkIconColor)
        )!!
        // Both are resource ids, 0 when the theme does not define the attribute.
        selectedColor = attrs.getResourceId(0, 0)
        bookmarkIconColor = attrs.getResourceId(1, 0)
    }

    override fun getItemCount(): Int = recordingEntry.loadMatchingEntries().size

    fun clearSelection() {
        // Clears flags only when something is selected, but always redraws;
        // listActions.onDeselected is not called here.
        if (selectedCount > 0) {
            for (index in 0 until selected.count()) {
                selected[index] = false
            }
            selectedCount = 0
        }
        notifyDataSetChanged()
    }

    fun getSelectedBookmarks(): List<Bookmark> {
        val bookmarks: MutableList<Bookmark> = ArrayList()
        // Walks positions in order, e.g. flags [false, true, true] return the bookmarks at
        // positions 1 and 2.
        for (index in 0 until selected.count()) {
            if (selected[index]) {
                bookmarks.add(recordingEntry.loadMatchingEntries()[index] as Bookmark)
            }
        }
        return bookmarks
    }

    override fun onBindViewHolder(holder: BookmarkViewHolder, position: Int) {
        bindBookmark(holder, position)
    }

    fun bindBookmark(holder: BookmarkViewHolder, position: Int) {
        val bookmark =  recordingEntry.loadMatchingEntries()[position] as Bookmark
        // The tag carries the position so toggleSelection can find the index from the view alone.
        holder.rootView.tag = position
        val frameBookmark =
            holder.rootView.findViewById<View>(R.id.frame_bookmark) as FrameLayout
        val iconMore = holder.rootView.findViewById<ImageView>(R.id.icon_more)
        // Tapping the icon frame plays a flip: toCenter runs first, and when it ends the row is
        // toggled, rebound directly and fromCenter is played.
        frameBookmark.setOnClickListener { _ ->
            // Create to and from animation.
            val toCenter: Animation = AnimationUtils.loadAnimation(fragmentActivity, R.anim.tocenter)
            val fromCenter: Animation = AnimationUtils.loadAnimation(fragmentActivity, R.anim.fromcenter)
            toCenter.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation) {
                    // Passing true skips notifyItemChanged, so the adapter does not rebind the row
                    // in the middle of the flip; holder.bind below redraws it instead.
                    toggleSelection(holder.rootView, true)
                    fragmentActivity?.apply {
                        holder.bind(
                            bookmark,
                            isSelected(position),
                            this,
                            selectedColor,
                            bookmarkIconColor
                        )
                    }
                    frameBookmark.animation = fromCenter
                    frameBookmark.startAnimation(fromCenter)
                }

                override fun onAnimationRepeat(animation: Animation) {

                }

                override fun onAnimationStart(animation: Animation) {

                }
            })

            frameBookmark.animation = toCenter
            // Start the to center animation.
            frameBookmark.startAnimation(toCenter)
        }
        frameBookmark.setOnLongClickListener { _ ->
            toggleItem(holder.rootView)
            true
        }

        // In click mode this opens comment editing for the bookmark; in selection mode it toggles
        // the row.
        iconMore.setOnClickListener { _ ->
            if (selectedCount == 0) {
                listActions.onCommentChanged(bookmark.id, bookmark.comment)
            } else {
                toggleItem(holder.rootView)
            }
        }

        // The activity must implement ShareListener. The bookmark time is passed to
        // onSeekRequested truncated to Int.
        holder.rootView.setOnClickListener { _ ->
            if (selectedCount == 0) {
                (fragmentActivity as ShareListener).onSeekRequested(
                    bookmark.time.toInt()
                )
            } else {
                toggleItem(holder.rootView)
            }
        }
        holder.rootView.setOnLongClickListener { _ ->
            toggleItem(holder.rootView)
            true
        }
        // Skipped when no activity is present, leaving the row unbound.
        fragmentActivity?.apply {
            holder.bind(bookmark, isSelected(position), this, selectedColor, bookmarkIconColor)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookmarkViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(layoutRes, parent, false)

        return BookmarkViewHolder(view)
    }

    private fun isSelected(position: Int) = selected[position]

    fun selectAll() {
        if (selectedCount > 0) {
            // Only acts when something is already selected: every flag becomes true and the count
            // becomes the array size, e.g. 5 bookmarks give 5; listActions is not notified.
            selectedCount = selected.count().let { count ->
                var result = 0
                for (index in 0 until count) {
                    selected[index] = true
                    result++
                }
                result
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Toggle item selection and sets click mode if necessary.
     * @param view the item view to toggle
     */
    private fun toggleItem(view: View) {
        toggleSelection(view, false)
    }

    /**
     * Toggle item selection and sets click mode if necessary.
     * @param view the item view to toggle
     * @param fromAnimation when true, the item is not redrawn through the adapter
     */
    private fun toggleSelection(view: View, fromAnimation: Boolean) {
        // Flips the flag at the tagged position and moves the count by one in the matching
        // direction.
        val itemPosition = view.tag as Int
        // The earlier count is kept to detect the move out of zero.
        val selectedCountBeforeSelection = selectedCount
        selected[itemPosition] = !selected[itemPosition]
        if (selected[itemPosition]) selectedCount++
        else selectedCount--

        if (!fromAnimation) {
            notifyItemChanged(itemPosition)
        }
        // onSelected fires only for the first selected item. onDeselected fires only
        // when the last one is deselected.
        if (selectedCount == 1 && selectedCountBeforeSelection == 0) {
            listActions.onSelected()
        } else if (selectedCount == 0) {
            listActions.onDeselected()
        }
    }
}
