/*
 * Keeps one nullable value of type R next to a fixed set of change queues keyed by bucket index,
 * from 0 to bucketCount minus one. Every queue is created in the constructor with the same batched
 * read count, and callers then look queues up by index.
 */
package cluster4;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import config2.ConfigReader;
import filestore.ChangeQueue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds a value and one change queue per bucket
 */
public class BucketedStore<R> {

    @Nullable
    private R value;

    private final Map<Integer, ChangeQueue> buckets;

    public BucketedStore(final ConfigReader configService) {
        // Both counts are read from configuration. The bucket count decides how many queues exist.
        this(configService.getInt("persistence.bucket.count"), configService.getInt("persistence.batched.read.count"));
    }

    public BucketedStore(final int bucketCount, final int batchReadPersistenceCount) {
        this.buckets = new ConcurrentHashMap<>();
        for (int i = 0; i < bucketCount; i++) {
            final ChangeQueue changeQueue = new ChangeQueue(batchReadPersistenceCount);
            buckets.put(i, changeQueue);
        }
    }

    @Nullable
    public R getValue() {
        return value;
    }

    public void setValue(@NotNull final R value) {
        this.value = value;
    }

    @NotNull
    public Map<Integer, ChangeQueue> getBuckets() {
        return buckets;
    }

    @NotNull
    public ChangeQueue getBucket(final int index) {
        // An index outside 0 to bucketCount minus one has no entry in the map, so the lookup
        // yields null.
        return buckets.get(index);
    }
}
