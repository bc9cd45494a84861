package app.clientsession;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * A client's registration of a shared subscription shard: the shard's key and the counter it was
 * registered with, so that an older handle does not remove a newer registration.
 */
public class ShardHandle {

    private final @NotNull String shardKey;
    private final long counter;

    public ShardHandle(final @NotNull String shardKey, final long counter) {
        this.shardKey = shardKey;
        this.counter = counter;
    }

    public @NotNull String getShardKey() {
        return shardKey;
    }

    public long getCounter() {
        return counter;
    }
}
