/*
 * Entry point for scheduling work. The static methods hand initialization and the instance lookup
 * to WorkManagerImpl, and subclasses supply enqueueAll and cancelUniqueWork.
 */
package app.work;

import android.content.Context;

import app.work.impl.WorkManagerImpl;

import java.util.Collections;
import java.util.List;

public abstract class WorkManager
{
   public static WorkManager getInstance(Context context)
   {
       return WorkManagerImpl.getInstance(context);
   }

    public static void initialize(Context context, androidx.work.a_2 configuration)
    {
        WorkManagerImpl.initialize(context, configuration);
    }

    protected WorkManager()
    {
    }

    public abstract ContactLookup enqueueAll(List requests);

    /**
     * A single request is wrapped in a one-element list, so all enqueueing goes through
     * enqueueAll.
     */
    public final ContactLookup enqueue(WorkRequest workrequest)
   {
      return enqueueAll(Collections.singletonList(workrequest));
   }

   public abstract ContactLookup cancelUniqueWork(String name);
}
