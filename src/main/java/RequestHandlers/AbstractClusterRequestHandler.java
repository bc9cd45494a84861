package RequestHandlers;

import app.cluster4.ClusterIdGenerator;
import bucket.BucketRegistry;
import channel.ClientChannelRegistry;
import cluster5.ClusterMessenger;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import responses.ResponseCallback;
import responses.ResponseStatus;

import java.util.List;

/**
 * Base of the handlers that apply a change replicated from the node responsible for a client:
 * only a node that holds a replica of the client's bucket applies it.
 */
public abstract class AbstractClusterRequestHandler extends AbstractRequestHandler2 {

    private static final @NotNull Logger log = LoggerFactory.getLogger(AbstractClusterRequestHandler.class);

    protected final @NotNull ClientChannelRegistry clientChannelRegistry;
    protected final @NotNull ClusterMessenger clusterMessenger;

    protected AbstractClusterRequestHandler(final @NotNull BucketRegistry clusterBuckets,
                                            final @NotNull BucketRegistry storeBuckets,
                                            final @NotNull ClusterIdGenerator idGenerator,
                                            final @NotNull Object serializer,
                                            final @NotNull ClientChannelRegistry clientChannelRegistry,
                                            final @NotNull ClusterMessenger clusterMessenger) {
        super(clusterBuckets, storeBuckets, idGenerator, serializer);
        this.clientChannelRegistry = clientChannelRegistry;
        this.clusterMessenger = clusterMessenger;
    }

    /** Whether this node is one of the store ring's replica nodes (not the owner) of the key. */
    protected boolean isReplicaOf(final @NotNull String key) {
        final List<String> replicas = storeBuckets.nodesFor(key, storeBuckets.size(), true);
        return replicas.contains(idGenerator.getClusterId());
    }

    /**
     * True when this node holds a replica of the key's bucket; otherwise the sender is told
     * NOT_RESPONSIBLE.
     */
    protected <T> boolean checkReplicaBucket(final @NotNull String key, final @NotNull ResponseCallback callback,
                                             final @NotNull Class<T> resultType) {
        if (isReplicaOf(key)) {
            return true;
        }
        callback.reply(ResponseStatus.NOT_RESPONSIBLE);
        return false;
    }

    /** Notes a replicated change for a client that this node does not hold a replica of. */
    protected void rejectReplication(final @NotNull String clientId) {
        log.debug("Rejected a replicated change for client {}: this node holds no replica of its bucket.", clientId);
    }
}
