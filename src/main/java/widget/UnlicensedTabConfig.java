/*
 * Puts voice at index 1, where other layouts put saved, so getSavedTab returns -1 here.
 */
package widget;

import com.solsalia.callrecorder.R;

/**
 * The unlicensed layout: inbox, the voice recordings and more, with no saved page.
 */
public class UnlicensedTabConfig extends TabConfig {
    public UnlicensedTabConfig() {
        super(R.id.bottom_menu_inbox, R.id.bottom_menu_voice, R.id.bottom_menu_more);
    }
}
