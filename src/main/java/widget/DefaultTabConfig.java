/*
 * Fixes a three-page order: inbox at index 0, saved at 1, the more page at 2.
 */
package widget;

import com.solsalia.callrecorder.R;

/**
 * Inbox, saved and more, for devices without the built-in voice recorder.
 */
public class DefaultTabConfig extends TabConfig {
    public DefaultTabConfig() {
        super(R.id.bottom_menu_inbox, R.id.bottom_menu_saved, R.id.bottom_menu_more);
    }
}
