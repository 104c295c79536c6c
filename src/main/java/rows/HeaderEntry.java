package rows;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solsalia.callrecorder.R;

/**
 * The notice above the trash list. It is shown disabled while no cloud session is available.
 */
public class HeaderEntry extends ListEntry {
    private final boolean enabled;
    private int heightDp = 0;

    public HeaderEntry(Context context, boolean enabled) {
        super(context);
        this.enabled = enabled;
    }

    /**
     * The row is at least this many dp high.
     */
    public HeaderEntry withHeight(int heightDp) {
        this.heightDp = heightDp;
        return this;
    }

    @Override
    public int getViewType() {
        return 1;
    }

    @Override
    public View createView(ViewGroup parent) {
        View view = inflate(R.layout.list_header_entry, parent);
        view.setMinimumHeight((int) (heightDp * context.getResources().getDisplayMetrics().density));
        TextView text = view.findViewById(R.id.header_text);
        text.setText(R.string.trash_header_notice);
        text.setEnabled(enabled);
        view.setEnabled(enabled);
        return view;
    }
}
