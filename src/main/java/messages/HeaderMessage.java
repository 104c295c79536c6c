package messages;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solsalia.callrecorder.R;

import rows.ListEntry;

/**
 * A message shown at the top of the main screen or above a list. A smaller priority is shown
 * first. The close button shows only when a close listener is set, and the action button only
 * when the message has an action.
 */
public class HeaderMessage extends ListEntry implements Comparable<HeaderMessage> {
    private final int priority;
    private final int textResId;
    private int actionTextResId = 0;
    private View.OnClickListener actionListener;
    private View.OnClickListener closeListener;

    public HeaderMessage(Context context, int priority, int textResId) {
        super(context);
        this.priority = priority;
        this.textResId = textResId;
    }

    public int getPriority() {
        return priority;
    }

    public void setOnCloseListener(View.OnClickListener listener) {
        closeListener = listener;
    }

    void setAction(int textResId, View.OnClickListener listener) {
        actionTextResId = textResId;
        actionListener = listener;
    }

    protected void setActionListener(View.OnClickListener listener) {
        actionListener = listener;
    }

    /**
     * Runs when the action button is pressed, before the action listener.
     */
    protected void onAction(View view) {
        if (actionListener != null)
            actionListener.onClick(view);
    }

    /**
     * Runs when the close button is pressed, before the close listener.
     */
    protected void onClose(View view) {
        closeListener.onClick(view);
    }

    @Override
    public int getViewType() {
        // One view type per message, so a recycled header row never shows another message
        return 100 + priority;
    }

    @Override
    public View createView(ViewGroup parent) {
        View view = inflate(R.layout.header_message, parent);
        ((TextView) view.findViewById(R.id.message)).setText(textResId);

        Button action = view.findViewById(R.id.msg_action);
        if (actionTextResId != 0) {
            action.setText(actionTextResId);
            action.setOnClickListener(this::onAction);
        } else {
            action.setVisibility(View.GONE);
        }

        View close = view.findViewById(R.id.msg_close);
        if (closeListener != null)
            close.setOnClickListener(this::onClose);
        else
            close.setVisibility(View.GONE);
        return view;
    }

    @Override
    public int compareTo(HeaderMessage other) {
        return Integer.compare(priority, other.priority);
    }
}
