/*
 * Exposes a coroutine Job as a ListenableFuture. Each Future and listener call goes to a backing
 * SettableFuture, while a completion listener on the job mirrors how the job ended. The result has
 * to be supplied through setResult before the job finishes normally; the job's cancellation or
 * failure is copied onto the backing future automatically.
 */
package app.work;

import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlinx.coroutines.Job;

public final class JobListenableFuture
    implements ListenableFuture
{

    public JobListenableFuture(Job job, SettableFuture underlying)
    {
        Intrinsics.checkNotNullParameter(job, "job");
        Intrinsics.checkNotNullParameter(underlying, "underlying");
        this.job = job;
        this.underlying = underlying;
        // Mirrors the job's completion onto the underlying future
        class CompletionListener extends Lambda
            implements Function1
        {

            CompletionListener()
            {
                super(1);
            }

            /**
             * Normal completion requires that the result is already set and throws
             * IllegalArgumentException otherwise. A CancellationException cancels the future, and
             * any other failure is stored unwrapped by one level, so a wrapper exception
             * contributes its cause instead.
             */
            public final void onComplete(Throwable throwable)
            {
                if(throwable == null)
                {
                    if(!underlying.isDone())
                        throw new IllegalArgumentException("Failed requirement.");
                } else
                if(throwable instanceof CancellationException)
                {
                    underlying.cancel(true);
                } else
                {
                    SettableFuture future = underlying;
                    Throwable cause = throwable.getCause();
                    if(cause != null)
                        throwable = cause;
                    future.setException(throwable);
                }
            }

            public Object invoke(Object obj)
            {
                onComplete((Throwable)obj);
                return Unit.INSTANCE;
            }
        }

        // Registered last, after both fields are set, because the listener reads underlying and
        // the job may already be complete when it is attached.
        job.invokeOnCompletion(new CompletionListener());
    }

   public JobListenableFuture(Job job, SettableFuture underlying,
                               int mask, DefaultConstructorMarker marker)
    {
        // Bit 2 of mask replaces the given future: mask 2 creates a new SettableFuture, while mask
        // 0 keeps the argument.
        this(job, (mask & 2) != 0 ? createUnderlying() : underlying);
    }

    private static SettableFuture createUnderlying()
    {
        return SettableFuture.create();
    }

    /**
     * Static access to the backing future of an instance.
     */
    public static final SettableFuture getUnderlying(JobListenableFuture jobListenableFuture)
    {
        return jobListenableFuture.underlying;
    }

    public void addListener(Runnable runnable, Executor executor)
    {
        underlying.addListener(runnable, executor);
    }

    public final void setResult(Object result)
    {
        underlying.set(result);
    }

    public boolean cancel(boolean mayInterruptIfRunning)
    {
        return underlying.cancel(mayInterruptIfRunning);
    }

    public Object get()
        throws InterruptedException, ExecutionException
    {
        return underlying.get();
    }

    public Object get(long l, TimeUnit timeunit)
        throws InterruptedException, ExecutionException, TimeoutException
    {
        return underlying.get(l, timeunit);
    }

    public boolean isCancelled()
    {
        return underlying.isCancelled();
    }

    public boolean isDone()
    {
        return underlying.isDone();
    }

    private final Job job;
    private final SettableFuture underlying;
}
