package matcher;

import bucket.BucketRegistry;
import cluster5.ClusterMessenger;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * A request to a bucketed store to clear all of its buckets (as a matcher it takes every key); names the cluster the clear runs in
 * and how many buckets the store holds.
 */
public class BucketClearTask implements StringMatcher {

    private final @NotNull ClusterMessenger messenger;
    private final @NotNull BucketRegistry bucketRegistry;
    private final int bucketCount;

    public BucketClearTask(final @NotNull ClusterMessenger messenger,
                           final @NotNull BucketRegistry bucketRegistry,
                           final int bucketCount) {
        this.messenger = messenger;
        this.bucketRegistry = bucketRegistry;
        this.bucketCount = bucketCount;
    }

    public @NotNull ClusterMessenger getMessenger() {
        return messenger;
    }

    public @NotNull BucketRegistry getBucketRegistry() {
        return bucketRegistry;
    }

    public int getBucketCount() {
        return bucketCount;
    }

    /** A clear takes every key of its buckets. */
    @Override
    public boolean match(final @NotNull String key) {
        return true;
    }
}
