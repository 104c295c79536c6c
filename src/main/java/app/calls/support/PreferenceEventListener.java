package app.calls.support;

import android.os.Bundle;

/**
 * Lifecycle hooks, plus state restore from a Bundle.
 */
public interface PreferenceEventListener
{
    void onStart();
    void onStop();
    void onResume();
    void onPause();
    void onRestoreState(Bundle bundle);
}
