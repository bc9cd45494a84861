/*
 * Gives subclasses three thin protected wrappers over checks inherited from
 * ForwardingRequestHandler. isValidGetRequest defers to the read-responsibility check,
 * isValidSession to the write-responsibility check, and sendMissingClient to forwarding toward the
 * client's owner. Each passes its arguments through unchanged, so the base class decides what a
 * false result means and whether the callback is answered.
 */
package app.request;

import app.cluster4.ClusterIdGenerator;

import base.ForwardingRequestHandler;

import bucket.BucketRegistry;

import channel.ClientChannelRegistry;

import cluster5.ClusterMessenger;

import codec.ByteSerializer;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import responses.ResponseCallback;

/**
 * Base of the session replication handlers: a read is served by a node that holds the session,
 * a write by its owner; a node that is not responsible answers NOT_RESPONSIBLE.
 */
public abstract class VarintCodec extends ForwardingRequestHandler {

    /**
     * All six collaborators go straight to the base constructor, and this class keeps no state of
     * its own.
     */
    protected VarintCodec(final @NotNull BucketRegistry clusterBuckets,
                          final @NotNull BucketRegistry storeBuckets,
                          final @NotNull ClusterIdGenerator idGenerator,
                          final @NotNull ByteSerializer serializer,
                          final @NotNull ClientChannelRegistry channelRegistry,
                          final @NotNull ClusterMessenger clusterMessenger) {
        super(clusterBuckets, storeBuckets, idGenerator, serializer, channelRegistry, clusterMessenger);
    }

    protected boolean isValidGetRequest(final @NotNull String key, final @NotNull ResponseCallback callback, final @NotNull Class<?> responseType) {
        return checkResponsibleForRead(key, callback, responseType);
    }

    /**
     * The answer comes from checkResponsibleForWrite, so this is the owner check, not a read
     * check.
     */
    protected boolean isValidSession(final @NotNull String key, final @NotNull ResponseCallback callback, final @NotNull Class<?> responseType) {
        return checkResponsibleForWrite(key, callback, responseType);
    }

    /**
     * Only the client id is handed on, and nothing is returned, so a caller learns nothing here
     * about how the forward went.
     */
    protected void sendMissingClient(final @NotNull String clientId) {
        forwardToOwner(clientId);
    }
}
