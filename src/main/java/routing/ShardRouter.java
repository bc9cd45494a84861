package routing;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Maps a key (client id, topic, queue id) to one of a fixed number of buckets. Every store and
 * every node must agree on the result, so it depends on the key's characters only.
 */
public final class ShardRouter {

    private ShardRouter() {
    }

    public static int getBucketIndex(final @NotNull String key, final int bucketCount) {
        return Math.floorMod(key.hashCode(), bucketCount);
    }

    public static int getBucket(final @NotNull String key, final int bucketCount) {
        return getBucketIndex(key, bucketCount);
    }

    public static int bucketFor(final @NotNull String key, final int bucketCount) {
        return getBucketIndex(key, bucketCount);
    }

    public static int bucketOf(final @NotNull String key, final int bucketCount) {
        return getBucketIndex(key, bucketCount);
    }

    public static int shardFor(final @NotNull String key, final int bucketCount) {
        return getBucketIndex(key, bucketCount);
    }

    public static int shardIndex(final @NotNull String key, final int bucketCount) {
        return getBucketIndex(key, bucketCount);
    }

    public static int shardOf(final @NotNull String key, final int bucketCount) {
        return getBucketIndex(key, bucketCount);
    }

    public static int selectShard(final @NotNull String key, final int shards) {
        return getBucketIndex(key, shards);
    }
}
