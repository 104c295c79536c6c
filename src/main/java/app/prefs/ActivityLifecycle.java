/*
 * Declares the five lifecycle callbacks, onCreate through onStop, that an implementer must
 * provide.
 */
package app.prefs;

import android.os.Bundle;

public interface ActivityLifecycle {
    public void onCreate(Bundle savedInstanceState);

    public void onStart();

    public void onResume();

    public void onPause();

    public void onStop();
}
