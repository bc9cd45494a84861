/*
 * Forwards every submission unchanged to the wrapped BucketExecutor, so the choice of lane and the
 * ordering of tasks come from there; this class only gives the three ways of addressing a lane
 * their own method names.
 */
package matcher;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;

/**
 * Runs a store's tasks on the single-writer lane of their bucket: by key (the key's bucket), for
 * one bucket, or once for every bucket.
 */
public class TaskExecutor {

    private final @NotNull BucketExecutor bucketExecutor;

    public TaskExecutor(final @NotNull BucketExecutor bucketExecutor) {
        this.bucketExecutor = bucketExecutor;
    }

    /**
     * T appears only in the return type, so the future's type is whatever the caller assigns it to
     * and is not checked against the task.
     */
    public <T> @NotNull ListenableFuture<T> submit(final @NotNull String key, final @NotNull ExecutorProvider.Task task,
                                                   final @NotNull String name) {
        return bucketExecutor.executeForKey(key, task, name);
    }

    public <T> @NotNull ListenableFuture<T> submitToBucket(final int bucket, final @NotNull ExecutorProvider.Task task,
                                                           final @NotNull String name) {
        return bucketExecutor.executeForBucket(bucket, task, name);
    }

    /**
     * Returns the list of futures that BucketExecutor builds. Unlike KeyedExecutor.submitToAll,
     * this calls the two-argument executeForAllBuckets, without the extra boolean.
     */
    public <T> @NotNull List<ListenableFuture<T>> submitToAllBuckets(final @NotNull ExecutorProvider.Task task,
                                                                     final @NotNull String name) {
        return bucketExecutor.executeForAllBuckets(task, name);
    }
}
