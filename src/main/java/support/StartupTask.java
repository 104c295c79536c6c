package support;

import android.app.Activity;
import android.database.SQLException;
import android.util.Log;

import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.ServiceUtil;

/**
 * The main screen's start-up checks that need no UI, run on a background thread: the player and
 * recording preset that suit the device, and the recordings' file locations.
 */
public class StartupTask implements Runnable {
    private final Activity activity;

    public StartupTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ServiceUtil.applyPlayerLowLevelIfNeeded(activity);
        ServiceUtil.applyMatchingPreset(activity);

        CallDatabase db = new CallDatabase(activity);
        try {
            db.openWritable();
            db.updateFileLocations();
        } catch (SQLException e) {
            Log.e("StartupTask", "Failed to update file locations", e);
        } finally {
            db.closeDb();
        }
    }
}
