package app.work;

import android.content.Context;

import java.util.UUID;

public interface ForegroundInfoUpdater
{
   /**
    * Applies foregroundInfo to the work with this id, asynchronously.
    */
   n6.a_2 setForegroundAsync(Context context, UUID id, ForegroundInfo foregroundInfo);
}
