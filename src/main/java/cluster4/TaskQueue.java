/*
 * Runs asynchronous tasks strictly one after another. submit wraps each task in a runnable that
 * runs it on the given executor; once the future the task returns is done, the runnable settles
 * the caller's future and calls next, which starts the next queued runnable. The running flag,
 * guarded by the instance lock, marks a task in flight: submit either queues its runnable or
 * claims the flag and starts it at once, and next clears the flag only when it finds the queue
 * empty.
 */
package cluster4;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.inject.Inject;
import javax.inject.Singleton;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Runs queued tasks one after another. A task returns a future; the next task starts only once
 * that future is done, so a task may cover an asynchronous round trip.
 */
@Singleton
public class TaskQueue {

    private static final @NotNull Logger log = LoggerFactory.getLogger(TaskQueue.class);

    private final @NotNull Queue<Runnable> queue = new ArrayDeque<>();
    private boolean running;

    @Inject
    public TaskQueue() {
    }

    public @NotNull ListenableFuture<Void> submit(
            final @NotNull Callable<? extends ListenableFuture<?>> task,
            final @NotNull Executor executor,
            final @NotNull String name) {
        final SettableFuture<Void> done = SettableFuture.create();
        // The runnable itself only hands the task to the executor, so the task runs on the
        // submitting or finishing thread only when the executor is direct.
        final Runnable run = () -> executor.execute(() -> {
            ListenableFuture<?> answer;
            try {
                answer = task.call();
            } catch (final Throwable t) {
                log.error("Task '{}' failed.", name, t);
                // A throwing task becomes a failed future, so the queue still moves on and the
                // caller's future fails with the same throwable.
                answer = Futures.immediateFailedFuture(t);
            }
            // A task that returns null counts as done at once; without this, addListener below
            // would throw and the queue would stall with running still true.
            if (answer == null) {
                answer = Futures.immediateFuture(null);
            }
            final ListenableFuture<?> result = answer;
            answer.addListener(() -> {
                // The caller's future gets null on success and the task's failure or cancellation
                // otherwise; next runs whatever the outcome.
                done.setFuture(Futures.transform(result, ignored -> null, MoreExecutors.directExecutor()));
                next();
            }, MoreExecutors.directExecutor());
        });
        synchronized (this) {
            // Another task is in flight, so this one waits for next to start it.
            if (running) {
                queue.add(run);
                return done;
            }
            running = true;
        }
        run.run();
        return done;
    }

    private void next() {
        final Runnable run;
        synchronized (this) {
            run = queue.poll();
            // An empty queue releases the flag, so a later submit starts its task directly.
            if (run == null) {
                running = false;
                return;
            }
        }
        run.run();
    }
}
