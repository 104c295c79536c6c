package app.work;

import androidx.work.impl.utils.futures.SettableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import p7.f1_2;

/**
 * A future whose outcome follows the job. Every get, cancel, status and listener call is passed to
 * underlying.
 */
public final class JobListenableFuture
    implements n6.a_2
{

    public JobListenableFuture(f1_2 job, SettableFuture underlying)
    {
        i7.g_2.e(job, "job");
        i7.g_2.e(underlying, "underlying");
        this.job = job;
        this.underlying = underlying;
        // Mirrors the job's completion onto the underlying future
        class CompletionListener extends i7.h_2
            implements h7.l_2
        {

            CompletionListener()
            {
                super(1);
            }

            public final void onComplete(Throwable throwable)
            {
                // Normal completion requires the result to be set already through setResult.
                // Otherwise the listener throws IllegalArgumentException.
                if(throwable == null)
                {
                    if(!underlying.isDone())
                        throw new IllegalArgumentException("Failed requirement.".toString());
                } else
                if(throwable instanceof CancellationException)
                {
                    // When the job is cancelled, the future is cancelled with interruption
                    // allowed.
                    underlying.cancel(true);
                } else
                {
                    SettableFuture future = underlying;
                    // Other failures are unwrapped one level, so get() reports the cause rather
                    // than the wrapper.
                    Throwable cause = throwable.getCause();
                    if(cause != null)
                        throwable = cause;
                    future.setException(throwable);
                }
            }

            public Object invoke(Object obj)
            {
                onComplete((Throwable)obj);
                return w6.q_2.a;
            }
        }

        CompletionListener completionlistener = new CompletionListener();
        // The listener is attached only after both fields are assigned.
        job.k(completionlistener);
    }

   public JobListenableFuture(f1_2 job, SettableFuture underlying,
                               int mask, i7.e_2 marker)
    {
        // If bit value 2 is set in mask, the supplied underlying is ignored and a new
        // SettableFuture is created.
        this(job, (mask & 2) != 0 ? createUnderlying() : underlying);
    }

    private static SettableFuture createUnderlying()
    {
        SettableFuture future = SettableFuture.create();
        i7.g_2.d(future, "create()");
        return future;
    }

    public static final SettableFuture getUnderlying(JobListenableFuture jobListenableFuture)
    {
        return jobListenableFuture.underlying;
    }

    public void a(Runnable runnable, Executor executor)
    {
        underlying.addListener(runnable, executor);
    }

    /**
     * Must be called before the job finishes normally, or the completion listener throws.
     */
    public final void setResult(Object obj)
    {
        underlying.set(obj);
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

    private final f1_2 job;
    private final SettableFuture underlying;
}
