package app.calls.support;

import android.os.Bundle;

/**
 * Page events from the main screen's pager, plus state restore from a Bundle.
 */
public interface PreferenceEventListener
{
    void onPageScrolled();
    void onDragStarted();
    void onPageHidden();
    void onPageShown(Bundle bundle);
    void refresh();
    void onRestoreState(Bundle bundle);
}
