/*
 * Empties a bucketed persistence by running clearBucket once for every bucket, each on that
 * bucket's lane. Each run is timed with the client-events cleanup timer, and the per-bucket
 * futures are joined into one.
 */
package matcher;

import app.metrics2.TaskMetrics;
import app.persistence.AbstractRocksPersistence;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

/**
 * Removes all data of a bucketed persistence, each bucket on its own bucket executor.
 */
public final class BucketCleaner {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(BucketCleaner.class);

    private BucketCleaner() {
    }

    public static @NotNull ListenableFuture<Void> removeAll(
            final @NotNull AbstractRocksPersistence persistence, final @NotNull BucketExecutor bucketExecutor) {
        // Every bucket is submitted up front, so a failure in one bucket does not keep the other
        // buckets from being cleared.
        final List<ListenableFuture<Void>> futures = bucketExecutor.executeOnAll(bucket -> {
            try {
                persistence.clearBucket(bucket);
            } catch (final Exception e) {
                // Only the bucket index is logged at error level. The stack trace is logged only
                // at debug level.
                LOG.error("Error while removing all entries of bucket {}.", bucket);
                LOG.debug("Original exception ", e);
                // Wrapping the exception makes this bucket's future fail, and that in turn fails
                // the joined future.
                throw new RuntimeException(e);
            }
            return null;
        }, TaskMetrics.CLIENT_EVENTS_CLEANUP.timer());
        // Completes with null once every bucket has succeeded. If any bucket fails, the joined
        // future fails.
        return Futures.whenAllSucceed(futures).call(() -> null, MoreExecutors.directExecutor());
    }
}
