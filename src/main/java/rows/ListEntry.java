package rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A row shown above the recordings of a list, such as a message or the trash notice.
 */
public abstract class ListEntry {
    protected final Context context;
    protected View.OnClickListener clickListener;

    protected ListEntry(Context context) {
        this.context = context;
    }

    /**
     * The list adapter's view type for this row. Recording rows use 0, so entries return another
     * value, one per kind of content, so a recycled row is never reused for different content.
     */
    public abstract int getViewType();

    /**
     * Builds the row's view. With no parent the view gets full-width layout params.
     */
    public abstract View createView(ViewGroup parent);

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * A permission message is shown only once a call has been recorded.
     */
    public boolean isPermissionMessage() {
        return false;
    }

    /**
     * Such an entry is shown only above a list that has recordings.
     */
    public boolean needsRecordings() {
        return false;
    }

    protected View inflate(int layoutId, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        if (parent == null)
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        if (clickListener != null)
            view.setOnClickListener(clickListener);
        return view;
    }
}
