package app.work;

import android.content.Context;

import java.util.UUID;

public interface ForegroundWorkerFactory
{
   /**
    * Creates the future for the work with this id from data.
    */
   n6.a_2 createForegroundFuture(Context context, UUID id, androidx.work.b_2 data);
}
