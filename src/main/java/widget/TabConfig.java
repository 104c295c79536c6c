/*
 * Holds the ordered menu item ids and translates between page index and menu item in both
 * directions; subclasses fix the order through the constructor.
 */
package widget;

import com.solsalia.callrecorder.R;

/**
 * The main screen's tabs: the bottom navigation item of each pager page, in page order. The last
 * page is the "more" page.
 */
public abstract class TabConfig {
    private final int[] menuItemIds;

    protected TabConfig(int... menuItemIds) {
        // The position of each id in the varargs array is its page index.
        this.menuItemIds = menuItemIds;
    }

    /**
     * Returns 0 past the last page.
     */
    public int getMenuItemId(int tabIndex) {
        if (tabIndex < 0 || tabIndex >= menuItemIds.length)
            return 0;
        return menuItemIds[tabIndex];
    }

    /**
     * Returns -1 for a menu item that has no page.
     */
    public int getTabIndex(int menuItemId) {
        // A linear search that returns the first match, so a repeated id maps to its lowest index.
        // The inbox, saved and voice getters return -1 in a layout without that item.
        for (int i = 0; i < menuItemIds.length; i++) {
            if (menuItemIds[i] == menuItemId)
                return i;
        }
        return -1;
    }

    public int getInboxTab() {
        return getTabIndex(R.id.bottom_menu_inbox);
    }

    public int getSavedTab() {
        return getTabIndex(R.id.bottom_menu_saved);
    }

    public int getVoiceTab() {
        return getTabIndex(R.id.bottom_menu_voice);
    }
}
