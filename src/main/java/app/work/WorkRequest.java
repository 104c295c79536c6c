/*
 * Describes one unit of background work by id, WorkSpec and tags. Its builder collects tags,
 * constraints, input data and expedited settings into a WorkSpec. build asks the subclass for the
 * request and checks the expedited limits, then gives the builder a new id and WorkSpec so that
 * the next build yields a separate request.
 */
package app.work;

import android.os.Build;

import app.work.model.WorkSpec;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public abstract class WorkRequest
{
   private UUID mId;
   private WorkSpec mWorkSpec;
   private Set mTags;

   protected WorkRequest(UUID id, WorkSpec workSpec, Set set)
   {
      mId = id;
      mWorkSpec = workSpec;
      mTags = set;
   }

   public String getStringId()
   {
      return mId.toString();
   }

   public Set getTags()
   {
      return mTags;
   }

   public WorkSpec getWorkSpec()
   {
      return mWorkSpec;
   }

    /**
     * Subclasses return themselves from getThis, so chained calls keep the concrete builder type.
     */
    public static abstract class WorkRequestBuilder
    {
        public final WorkRequestBuilder addTag(String tag) {
            mTags.add(tag);
            return getThis();
        }

        public final WorkRequest build()
        {
            WorkRequest workRequest = buildInternal();
            Constraints constraints = mWorkSpecBuilder.constraints;
            boolean hasContentUri = false;
            int sdkVersion = Build.VERSION.SDK_INT;
            // The flag is set by any constraint other than network or storage: content URI
            // triggers from API 24, charging, battery-not-low, or device idle from API 23.
            // Example: an expedited request that requires charging is rejected.
            if((sdkVersion >= 24 && constraints.hasContentUriTriggers()) || constraints.requiresCharging() || constraints.requiresBatteryNotLow() || (sdkVersion >= 23 && constraints.requiresDeviceIdle()))
                hasContentUri = true;

            WorkSpec workSpec = mWorkSpecBuilder;
            if(workSpec.expedited)
            {
                if(hasContentUri)
                    throw new IllegalArgumentException("Expedited jobs only support network and storage constraints");

                if(workSpec.initialDelay > 0L)
                    throw new IllegalArgumentException("Expedited jobs cannot be delayed");
            }

            // Runs after buildInternal, so the returned request keeps the previous id, while later
            // builds from this builder get a new id and a new WorkSpec stamped with it.
            mId = UUID.randomUUID();
            mWorkSpecBuilder = new WorkSpec(mWorkSpecBuilder);
            mWorkSpecBuilder.id = mId.toString();
            return workRequest;
        }

        public final WorkRequestBuilder setConstraints(Constraints constraints)
        {
            mWorkSpecBuilder.constraints = constraints;
            return getThis();
        }

        /**
         * Marks the spec as expedited; build then rejects initial delays and any constraint other
         * than network or storage.
         */
        public WorkRequestBuilder setExpedited(ExpeditedPolicy policy) {
            WorkSpec spec = mWorkSpecBuilder;
            spec.expedited = true;
            spec.expeditedPolicy = policy;
            return getThis();
        }

        public final WorkRequestBuilder setInputData(androidx.work.b_2 inputData) {
            mWorkSpecBuilder.inputData = inputData;
            return getThis();
        }

        abstract WorkRequest buildInternal();

        abstract WorkRequestBuilder getThis();

        Set mTags;
        boolean mBackoffCriteriaSet;
        Class mWorkerClass;
        UUID mId;
        WorkSpec mWorkSpecBuilder;

       WorkRequestBuilder(Class cls)
       {
           mBackoffCriteriaSet = false;
           mTags = new HashSet();
           mId = UUID.randomUUID();
           mWorkerClass = cls;
           mWorkSpecBuilder = new WorkSpec(mId.toString(), mWorkerClass.getName());
           // Every request is tagged with its worker's class name.
           addTag(cls.getName());
       }
    }
}
