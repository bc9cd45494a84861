package matcher;

import bucket.BucketRegistry;
import channel.ClientChannelRegistry;
import cluster5.ClusterMessenger;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * A {@link BucketClearTask} for the client session stores: it also carries the client channel
 * registry, so the stores can tell which clients are connected to this node.
 */
public class ExportStateTracker extends BucketClearTask {

    private final @NotNull ClientChannelRegistry channelRegistry;

    public ExportStateTracker(final @NotNull ClusterMessenger messenger,
                              final @NotNull BucketRegistry bucketRegistry,
                              final int bucketCount,
                              final @NotNull ClientChannelRegistry channelRegistry) {
        super(messenger, bucketRegistry, bucketCount);
        this.channelRegistry = channelRegistry;
    }

    public @NotNull ClientChannelRegistry getChannelRegistry() {
        return channelRegistry;
    }

    /** Spares the clients connected to this node. */
    @Override
    public boolean match(final @NotNull String clientId) {
        return !channelRegistry.isConnected(clientId);
    }
}
