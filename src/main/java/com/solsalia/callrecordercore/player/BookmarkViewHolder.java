/*
 * Holds the views of one bookmark row in a RecyclerView. The constructor looks each child view up
 * once, and bind fills them from a Bookmark each time the row is shown. Binding switches between a
 * selected look (check icon, selected icon background, highlighted row) and an unselected look
 * (time inside the icon, tinted card, transparent row). The nested interface declares callbacks
 * for selection changes and for a comment edit identified by bookmark id.
 */
package com.solsalia.callrecordercore.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;

import app.bookmarks.Bookmark;

public final class BookmarkViewHolder extends RecyclerView.ViewHolder {

    private final View rootView;
    private ImageView selectedIconView;
    private TextView timeInIconView;
    private CardView frameView;
    private LinearLayout imageContainer;
    private TextView lastAddedView;
    private TextView commentView;
    private TextView timeView;

    public BookmarkViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;

        // The casts assume the row layout uses these view types for these ids; a wrong type fails
        // here with a ClassCastException.
        View findViewById = itemView.findViewById(R.id.bookmark_comment);
        commentView = (TextView) findViewById;

        View findViewById2 = itemView.findViewById(R.id.bookmark_time);
        timeView = (TextView) findViewById2;

        View findViewById3 = itemView.findViewById(R.id.bookmark_time_in_icon);
        timeInIconView = (TextView) findViewById3;

        View findViewById4 = itemView.findViewById(R.id.icon_selected_bookmark);
        selectedIconView = (ImageView) findViewById4;

        View findViewById5 = itemView.findViewById(R.id.frame_bookmark);
        frameView = (CardView) findViewById5;

        View findViewById6 = itemView.findViewById(R.id.bookmark_image);
        imageContainer = (LinearLayout) findViewById6;

        View findViewById7 = itemView.findViewById(R.id.last_added);
        lastAddedView = (TextView) findViewById7;
    }

    public final View getRootView() {
        return rootView;
    }

    public final void bind(Bookmark event, boolean isSelected, Context ctx, int selectedDrawable, int indicatorColor) {
        // An empty comment falls back to the generic bookmark label, while a real comment is shown
        // in bold. Both get a U+200E left-to-right mark in front, so the text starts with a
        // left-to-right direction.
        if (event.getComment().length() == 0) {
            TextView textView = commentView;
            textView.setText("\u200e" + ctx.getResources().getString(R.string.bookmark));
        } else {
            TextView textView2 = commentView;
            textView2.setText("\u200e" + event.getComment());
            TextView textView3 = commentView;
            textView3.setTypeface(textView3.getTypeface(), 1);
        }
        if (event.isLastAdded()) {
            lastAddedView.setVisibility(View.VISIBLE);
        } else {
            lastAddedView.setVisibility(View.GONE);
        }
        timeView.setText(ServiceUtil.formatDuration(event.getTime()));
        // The same bookmark time appears twice: the full duration in the row and a short form
        // inside the icon.
        timeInIconView.setText(ServiceUtil.formatTimeShort(event.getTime()));
        // The two theme attributes resolve to the normal and selected icon backgrounds;
        // getResourceId returns 0 when the theme does not define one.
        TypedArray styledAttributes = ctx.getTheme().obtainStyledAttributes(new int[]{R.attr.ic_bookmark_background, R.attr.ic_bookmark_background_selected});
        int backgroundDrawable = styledAttributes.getResourceId(0, 0);
        int backgroundSelectedDrawable = styledAttributes.getResourceId(1, 0);
        if (isSelected) {
            selectedIconView.setVisibility(View.VISIBLE);
            timeInIconView.setVisibility(View.INVISIBLE);
            imageContainer.setBackgroundResource(backgroundSelectedDrawable);
            // selectedDrawable and indicatorColor are passed to ContextCompat.getColor, so callers
            // supply color resource ids.
            rootView.setBackgroundColor(ContextCompat.getColor(ctx, selectedDrawable));
        } else {
            selectedIconView.setVisibility(View.INVISIBLE);
            timeInIconView.setVisibility(View.VISIBLE);
            imageContainer.setBackgroundResource(backgroundDrawable);
            frameView.setCardBackgroundColor(ContextCompat.getColor(ctx, indicatorColor));
            // Color value 0 is fully transparent, clearing the highlight a recycled row may still
            // carry from a selected bookmark.
            rootView.setBackgroundColor(0);
        }
    }

    public static interface BookmarkActions {
        void onSelected();
        void onDeselected();
        void onCommentChanged(int bookmarkId, String comment);
    }
}
