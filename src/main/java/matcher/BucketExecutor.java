package matcher;

import com.codahale.metrics.Timer;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs {@link ExecutorProvider.Task}s on the lane of a bucket, chosen by its index or by a key.
 * The future completes with what the task returns, or fails with what it throws.
 */
@SuppressWarnings("unchecked")
public class BucketExecutor {

    private final @NotNull ExecutorProvider provider;

    BucketExecutor(final @NotNull ExecutorProvider provider) {
        this.provider = provider;
    }

    public int getBucketCount() {
        return provider.getBucketCount();
    }

    public int bucketOf(final @NotNull String key) {
        return provider.bucketOf(key);
    }

    /**
     * @param name the kind of task, named in the log when it fails
     */
    public <T> @NotNull ListenableFuture<T> executeForBucket(final int bucket, final @NotNull ExecutorProvider.Task task,
                                                             final @NotNull String name) {
        return (ListenableFuture<T>) provider.laneOf(bucket).submit(() -> task.doTask(bucket));
    }

    public <T> @NotNull ListenableFuture<T> executeForKey(final @NotNull String key, final @NotNull ExecutorProvider.Task task,
                                                          final @NotNull String name) {
        return executeForBucket(provider.bucketOf(key), task, name);
    }

    /**
     * Runs the task on the bucket and records its duration in the timer.
     */
    public <T> @NotNull ListenableFuture<T> execute(final int bucket, final @NotNull ExecutorProvider.Task task,
                                                    final @NotNull Timer timer) {
        return (ListenableFuture<T>) provider.laneOf(bucket).submit(() -> {
            try (final Timer.Context ignored = timer.time()) {
                return task.doTask(bucket);
            }
        });
    }

    /**
     * Runs the task once for every bucket, each on its lane; one future per bucket, in bucket order.
     */
    public <T> @NotNull List<ListenableFuture<T>> executeOnAll(final @NotNull ExecutorProvider.Task task,
                                                               final @NotNull Timer timer) {
        final List<ListenableFuture<T>> futures = new ArrayList<>(provider.getBucketCount());
        for (int bucket = 0; bucket < provider.getBucketCount(); bucket++) {
            futures.add(execute(bucket, task, timer));
        }
        return futures;
    }

    public <T> @NotNull List<ListenableFuture<T>> executeForEachBucket(final @NotNull ExecutorProvider.Task task,
                                                                       final @NotNull String name) {
        return executeForAllBuckets(task, true, name);
    }

    public <T> @NotNull List<ListenableFuture<T>> executeForAllBuckets(final @NotNull ExecutorProvider.Task task,
                                                                       final @NotNull String name) {
        return executeForAllBuckets(task, true, name);
    }

    /**
     * @param parallel true: all buckets are submitted at once and run side by side on their lanes;
     *                 false: a bucket starts only once the one before it has finished
     */
    public <T> @NotNull List<ListenableFuture<T>> executeForAllBuckets(final @NotNull ExecutorProvider.Task task,
                                                                       final boolean parallel,
                                                                       final @NotNull String name) {
        final List<ListenableFuture<T>> futures = new ArrayList<>(provider.getBucketCount());
        if (parallel) {
            for (int bucket = 0; bucket < provider.getBucketCount(); bucket++) {
                futures.add(executeForBucket(bucket, task, name));
            }
            return futures;
        }
        ListenableFuture<?> previous = Futures.immediateFuture(null);
        for (int bucket = 0; bucket < provider.getBucketCount(); bucket++) {
            final int current = bucket;
            final SettableFuture<T> result = SettableFuture.create();
            previous.addListener(() -> result.setFuture(executeForBucket(current, task, name)), MoreExecutors.directExecutor());
            futures.add(result);
            previous = result;
        }
        return futures;
    }
}
