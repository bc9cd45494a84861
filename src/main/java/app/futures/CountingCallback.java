/*
 * Counts completions of a fixed number of futures that all share this one callback, and runs
 * onAllCompleted once, when the count reaches expectedCount. Successes and failures increment the
 * same counter. Failures are also queued, so the subclass can inspect them in onAllCompleted and
 * use them to complete result.
 */
package app.futures;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

abstract class CountingCallback<T> implements FutureCallback<T> {

    protected final int expectedCount;
    /**
     * Despite its name, it counts every completion, successes included.
     */
    @NotNull
    private final AtomicInteger failureCount;
    @NotNull
    protected final Queue<Throwable> failures = new ConcurrentLinkedQueue<>();
    @NotNull
    protected final SettableFuture<Void> result;

    public CountingCallback(final int expectedCount, final @NotNull SettableFuture<Void> returnFuture) {
        this.expectedCount = expectedCount;
        result = returnFuture;
        failureCount = new AtomicInteger(0);
    }

    @Override
    public void onSuccess(@Nullable final T aVoid) {
        final int result = failureCount.incrementAndGet();
        // The check is equality, not greater-or-equal, so completions beyond expectedCount do not
        // trigger a second run; with an expectedCount of 0 it never runs.
        if (result == expectedCount) {
            onAllCompleted();
        }
    }

    protected abstract void onAllCompleted();

    @Override
    public void onFailure(@NotNull final Throwable throwable) {
        // The failure is queued before the counter moves, so the thread that reaches the final
        // count already finds it in the queue.
        failures.add(throwable);
        final int result = failureCount.incrementAndGet();
        if (result == expectedCount) {
            onAllCompleted();
        }
    }
}
