/*
 * Builds a fragment argument bundle with an int under "type" and a string under "name" from a
 * bottom menu item id.
 */
package widget;

import android.os.Bundle;

import com.solsalia.callrecorder.R;

/**
 * The RecordListFragment arguments of a list tab: list type and list name, as
 * RecordingListActivityBase gives them for the same lists.
 */
public final class TabArguments {
    private TabArguments() {
    }

    /**
     * Any item other than saved and voice gives the inbox.
     */
    public static Bundle forMenuItem(int menuItemId) {
        Bundle args = new Bundle();
        // Saved maps to type 1 and voice to type 7. Every other id, including the more item or 0,
        // falls through to type 0, "Inbox".
        if (menuItemId == R.id.bottom_menu_saved) {
            args.putInt("type", 1);
            args.putString("name", "Saved");
        } else if (menuItemId == R.id.bottom_menu_voice) {
            args.putInt("type", 7);
            args.putString("name", "Voice");
        } else {
            args.putInt("type", 0);
            args.putString("name", "Inbox");
        }
        return args;
    }
}
