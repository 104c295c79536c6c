/*
 * Four pages: inbox 0, saved 1, voice 2, more 3; every getter finds its item.
 */
package widget;

import com.solsalia.callrecorder.R;

/**
 * Inbox, saved, the voice recordings and more.
 */
public class VoiceRecorderTabConfig extends TabConfig {
    public VoiceRecorderTabConfig() {
        super(R.id.bottom_menu_inbox, R.id.bottom_menu_saved, R.id.bottom_menu_voice,
                R.id.bottom_menu_more);
    }
}
