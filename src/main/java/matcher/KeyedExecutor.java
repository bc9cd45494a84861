package matcher;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;

/**
 * Submits {@link ExecutorProvider.Task}s by key (a string key, or a bucket index given as an int)
 * to the single-writer lanes; the task is handed the bucket index.
 */
public class KeyedExecutor {

    private final @NotNull BucketExecutor bucketExecutor;

    KeyedExecutor(final @NotNull BucketExecutor bucketExecutor) {
        this.bucketExecutor = bucketExecutor;
    }

    public <T> @NotNull ListenableFuture<T> submit(final @NotNull String key, final @NotNull ExecutorProvider.Task task,
                                                   final @NotNull String name) {
        return bucketExecutor.executeForKey(key, task, name);
    }

    public <T> @NotNull ListenableFuture<T> submit(final int bucket, final @NotNull ExecutorProvider.Task task,
                                                   final @NotNull String name) {
        return bucketExecutor.executeForBucket(bucket, task, name);
    }

    public <T> @NotNull List<ListenableFuture<T>> submitToAll(final @NotNull ExecutorProvider.Task task,
                                                              final @NotNull String name) {
        return bucketExecutor.executeForAllBuckets(task, true, name);
    }
}
