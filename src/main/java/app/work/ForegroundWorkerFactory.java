/*
 * Contract that starts foreground work for an id and its input data and returns a future for the
 * outcome.
 */
package app.work;

import android.content.Context;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public interface ForegroundWorkerFactory
{
   ListenableFuture createForegroundFuture(Context context, UUID id, androidx.work.Data data);
}
