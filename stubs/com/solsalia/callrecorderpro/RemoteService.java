package com.solsalia.callrecorderpro;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import g2.b_2;

/**
 * Stand-in for the pro app's status service (the pro app is another program, bought on its own):
 * it answers that pro is not unlocked.
 */
public class RemoteService extends Service {
    /** Any status but 0 keeps pro locked. */
    static final int NOT_UNLOCKED = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return new b_2.Stub() {
            @Override
            public int getStatus() {
                return NOT_UNLOCKED;
            }
        };
    }
}
