/*
 * Supplies the PendingIntent that a playback session uses to reopen the advanced player with a
 * continue extra; the resume variant returns the same intent.
 */
package com.solsalia.callrecordercore.player;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import playback.SessionActivityProvider;

public final class PlayerHandler implements SessionActivityProvider {

    @Override
    public PendingIntent getSessionActivity(Context ctx) {
        Intent intent = new Intent(ctx, AdvancedPlayerActivity.class);
        intent.putExtra("continue", true);
        // FLAG_UPDATE_CURRENT lets a later call replace the extras of an existing matching
        // PendingIntent under request code 222.
        return PendingIntent.getActivity(ctx, 222, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public PendingIntent getSessionResumeActivity(Context ctx) {
        return getSessionActivity(ctx);
    }
}
