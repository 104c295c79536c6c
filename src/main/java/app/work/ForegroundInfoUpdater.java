/*
 * Contract for moving the work with the given id into the foreground using the given notification
 * details, answered with a future.
 */
package app.work;

import android.content.Context;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public interface ForegroundInfoUpdater
{
   ListenableFuture setForegroundAsync(Context context, UUID id, ForegroundInfo foregroundInfo);
}
