package base;

import app.cluster4.ClusterIdGenerator;
import app.handler.AbstractRequestHandler;

import bucket.BucketRegistry;

import channel.ClientChannelRegistry;

import cluster5.ClusterMessenger;

import codec.ByteSerializer;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import org.slf4j.LoggerFactory;

import responses.ResponseCallback;
import responses.ResponseStatus;

/**
 * Base of the session handlers: a read is served by any node that holds the key's data (owner or
 * replica), a write only by the owner. A node that is not responsible answers NOT_RESPONSIBLE,
 * so the sender retries at the owner.
 */
public abstract class ForwardingRequestHandler extends AbstractRequestHandler {

    protected final @NotNull ClientChannelRegistry channelRegistry;
    protected final @NotNull ClusterMessenger clusterMessenger;

    protected ForwardingRequestHandler(final @NotNull BucketRegistry clusterBuckets,
                                       final @NotNull BucketRegistry storeBuckets,
                                       final @NotNull ClusterIdGenerator idGenerator,
                                       final @NotNull ByteSerializer serializer,
                                       final @NotNull ClientChannelRegistry channelRegistry,
                                       final @NotNull ClusterMessenger clusterMessenger) {
        super(clusterBuckets, storeBuckets, idGenerator, serializer, LoggerFactory.getLogger(ForwardingRequestHandler.class));
        this.channelRegistry = channelRegistry;
        this.clusterMessenger = clusterMessenger;
    }

    protected boolean checkResponsibleForRead(final @NotNull String key, final @NotNull ResponseCallback callback, final @NotNull Class<?> responseType) {
        if (isResponsible(key) || isStoreResponsible(key, 1)) {
            return true;
        }
        callback.reply(ResponseStatus.NOT_RESPONSIBLE);
        return false;
    }

    protected boolean checkResponsibleForWrite(final @NotNull String key, final @NotNull ResponseCallback callback, final @NotNull Class<?> responseType) {
        // the replication handlers write here: the replicas of the key take the owner's copy
        return isStoreResponsible(key, 1) || checkResponsible(key, callback, responseType);
    }

    /**
     * Notes the owner the sender is sent back to; the sender retries there on NOT_RESPONSIBLE.
     */
    protected void forwardToOwner(final @NotNull String clientId) {
        if (clusterBuckets != null) {
            logger.trace("Client {} belongs to node {}", clientId, clusterBuckets.getResponsibleNode(clientId));
        }
    }
}
