/*
 * Wraps another ExecutorService to track how many submitted tasks have not yet finished, and to
 * time a sample of task runs. Every execute, submit and invoke path raises the queued counter
 * before passing a wrapped task to the delegate. The wrappers lower the counter when the task
 * ends, and for the bulk invoke methods releaseUnstarted lowers it for tasks that never ran. A
 * task sequence shared across threads picks every samplingRate-th run for the timer. Lifecycle
 * calls pass straight through to the delegate.
 */
package app.metrics2;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class MeteredExecutorService implements ExecutorService {
    @NotNull
    private final ExecutorService delegate;
    /**
     * Must be positive, because each run takes taskCount modulo this value: zero makes the % throw
     * ArithmeticException inside the task, and 1 times every run.
     */
    private final int samplingRate;
    @NotNull
    private final Counter queuedTasks;
    @NotNull
    private final Timer sampledDuration;
    /**
     * Shared by all wrappers across threads, and its value before the increment decides sampling.
     * With samplingRate 4, runs numbered 0, 4 and 8 are timed.
     */
    private final AtomicLong taskCount;

    public MeteredExecutorService(@NotNull ExecutorService delegate, MetricRegistry registry, @NotNull String metricPrefix, int samplingRate) {
        this.taskCount = new AtomicLong();
        this.delegate = delegate;
        this.samplingRate = samplingRate;
        // MetricRegistry.name joins the parts with dots, so prefix "pool" gives "pool.queued" and
        // "pool.sampled.duration".
        this.queuedTasks = registry.counter(MetricRegistry.name(metricPrefix, new String[]{"queued"}));
        this.sampledDuration = registry.timer(MetricRegistry.name(metricPrefix, new String[]{"sampled.duration"}));
    }

    public void execute(@NotNull Runnable runnable) {
        this.queuedTasks.inc();
        this.delegate.execute(new MeteredExecutorService.MeteredRunnable(runnable));
    }

    @NotNull
    public Future<?> submit(@NotNull Runnable runnable) {
        this.queuedTasks.inc();
        return this.delegate.submit(new MeteredExecutorService.MeteredRunnable(runnable));
    }

    @NotNull
    public <T> Future<T> submit(@NotNull Runnable runnable, @NotNull T result) {
        this.queuedTasks.inc();
        return this.delegate.submit(new MeteredExecutorService.MeteredRunnable(runnable), result);
    }

    @NotNull
    public <T> Future<T> submit(@NotNull Callable<T> callable) {
        this.queuedTasks.inc();
        return this.delegate.submit(new MeteredExecutorService.MeteredCallable(callable));
    }

    @NotNull
    public <T> List<Future<T>> invokeAll(@NotNull Collection<? extends Callable<T>> tasks) throws InterruptedException {
        // The whole batch is counted up front, one unit per task, before any of them is wrapped or
        // started.
        this.queuedTasks.inc((long)tasks.size());
        Collection wrappedTasks = this.wrapTasks(tasks);
        try {
            return this.delegate.invokeAll(wrappedTasks);
        } finally {
            // Runs whether the delegate returns or throws. Tasks that were cancelled or never run,
            // such as the rest after invokeAny's first success or those left pending at a timeout,
            // give back their queued unit here.
            this.releaseUnstarted(wrappedTasks);
        }
    }

    @NotNull
    public <T> List<Future<T>> invokeAll(@NotNull Collection<? extends Callable<T>> tasks, long timeout, @NotNull TimeUnit unit) throws InterruptedException {
        this.queuedTasks.inc((long)tasks.size());
        Collection wrappedTasks = this.wrapTasks(tasks);
        try {
            return this.delegate.invokeAll(wrappedTasks, timeout, unit);
        } finally {
            this.releaseUnstarted(wrappedTasks);
        }
    }

    @NotNull
    public <T> T invokeAny(@NotNull Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        this.queuedTasks.inc((long)tasks.size());
        Collection wrappedTasks = this.wrapTasks(tasks);
        try {
            return (T) this.delegate.invokeAny(wrappedTasks);
        } finally {
            this.releaseUnstarted(wrappedTasks);
        }
    }

    @NotNull
    public <T> T invokeAny(@NotNull Collection<? extends Callable<T>> tasks, long timeout, @NotNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        this.queuedTasks.inc((long)tasks.size());
        Collection wrappedTasks = this.wrapTasks(tasks);
        try {
            return (T) this.delegate.invokeAny(wrappedTasks, timeout, unit);
        } finally {
            this.releaseUnstarted(wrappedTasks);
        }
    }

    /**
     * Cast to MeteredCallable because every element comes from wrapTasks.
     */
    private void releaseUnstarted(Collection wrappedTasks) {
        for (Object task : wrappedTasks) {
            // MeteredCallable.call sets the same flag, so each task's unit is released once: here
            // if it never began, or by its own call when it finishes. A task still running when
            // this loop reaches it is already claimed and decrements itself later.
            if (((MeteredCallable) task).started.compareAndSet(false, true)) {
                this.queuedTasks.dec();
            }
        }
    }

    @NotNull
    private <T> Collection<? extends Callable<T>> wrapTasks(Collection<? extends Callable<T>> tasks) {
        ArrayList wrapped = new ArrayList(tasks.size());
        Iterator iterator = tasks.iterator();

        while(iterator.hasNext()) {
            Callable task = (Callable)iterator.next();
            wrapped.add(new MeteredExecutorService.MeteredCallable(task));
        }

        return wrapped;
    }

    public void shutdown() {
        this.delegate.shutdown();
    }

    @NotNull
    public List<Runnable> shutdownNow() {
        return this.delegate.shutdownNow();
    }

    public boolean isShutdown() {
        return this.delegate.isShutdown();
    }

    public boolean isTerminated() {
        return this.delegate.isTerminated();
    }

    public boolean awaitTermination(long timeout, @NotNull TimeUnit unit) throws InterruptedException {
        return this.delegate.awaitTermination(timeout, unit);
    }

    /**
     * Callable wrapper used by submit(Callable) and by the invoke methods. The started flag
     * records which side owns the queued decrement: the running task or releaseUnstarted.
     */
    private class MeteredCallable<T> implements Callable<T> {
        @NotNull
        private final Callable<T> callable;
        private final AtomicBoolean started = new AtomicBoolean();

        MeteredCallable(@NotNull Callable<T> callable) {
            this.callable = callable;
        }

        @NotNull
        public T call() throws Exception {
            // only every samplingRate-th task is timed
            Timer.Context context;
            if (MeteredExecutorService.this.taskCount.getAndIncrement() % (long)MeteredExecutorService.this.samplingRate == 0L) {
                context = MeteredExecutorService.this.sampledDuration.time();
            } else {
                context = null;
            }

            T result;
            // Claimed after the sampling decision and before the task body runs. For
            // submit(Callable), nothing else touches the flag, so the claim always succeeds and
            // the unit is released when the call ends, even if it throws.
            boolean claimed = this.started.compareAndSet(false, true);
            try {
                result = this.callable.call();
            } finally {
                // The recorded time covers the whole run, from just before the claim to the end of
                // the task, including runs that throw.
                if (context != null) {
                    context.stop();
                }

                if (claimed) {
                    MeteredExecutorService.this.queuedTasks.dec();
                }
            }

            return result;
        }
    }

    /**
     * Runnable wrapper used by execute and both Runnable submits. No bulk path uses it, so it
     * needs no started flag.
     */
    private class MeteredRunnable implements Runnable {
        @NotNull
        private final Runnable runnable;

        MeteredRunnable(@NotNull Runnable runnable) {
            this.runnable = runnable;
        }

        public void run() {
            // only every samplingRate-th task is timed
            Timer.Context context;
            if (MeteredExecutorService.this.taskCount.getAndIncrement() % (long)MeteredExecutorService.this.samplingRate == 0L) {
                context = MeteredExecutorService.this.sampledDuration.time();
            } else {
                context = null;
            }

            try {
                this.runnable.run();
            } finally {
                if (context != null) {
                    context.stop();
                }

                // The unit is released unconditionally after run, whether it returns or throws.
                MeteredExecutorService.this.queuedTasks.dec();
            }

        }
    }


}
