/*
 * Gives subscription handlers named entry points over AbstractClusterRequestHandler.
 * checkReplicaRequest delegates to checkReplicaBucket for replicated writes, and checkReadRequest
 * delegates to checkResponsibility for reads. replyWhenDone hands the future, callback and request
 * type to sendResponse. removePending only writes a trace log entry with the client id.
 */
package handler;

import RequestHandlers.AbstractClusterRequestHandler;
import app.cluster4.ClusterIdGenerator;
import bucket.BucketRegistry;
import channel.ClientChannelRegistry;
import cluster5.ClusterMessenger;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import responses.ResponseCallback;

/**
 * Base of the subscription handlers that serve a client's data from a replica: reads are served by
 * the owner or a replica of the client's bucket, replicated writes only by a replica.
 */
public abstract class AbstractReplicaRequestHandler extends AbstractClusterRequestHandler {

    /**
     * Static and shared by every subclass, so their trace output appears under this class's name
     * rather than the subclass's.
     */
    private static final @NotNull Logger log = LoggerFactory.getLogger(AbstractReplicaRequestHandler.class);

    protected AbstractReplicaRequestHandler(final @NotNull BucketRegistry clusterBuckets,
                                            final @NotNull BucketRegistry storeBuckets,
                                            final @NotNull ClusterIdGenerator idGenerator,
                                            final @NotNull Object serializer,
                                            final @NotNull ClientChannelRegistry clientChannelRegistry,
                                            final @NotNull ClusterMessenger clusterMessenger) {
        super(clusterBuckets, storeBuckets, idGenerator, serializer, clientChannelRegistry, clusterMessenger);
    }

    /**
     * Gate for replicated writes; the answer comes from checkReplicaBucket, which receives the
     * same key, callback and result type.
     */
    protected <T> boolean checkReplicaRequest(final @NotNull String key, final @NotNull ResponseCallback callback,
                                              final @NotNull Class<T> resultType) {
        return checkReplicaBucket(key, callback, resultType);
    }

    /**
     * Gate for reads; the answer comes from checkResponsibility, which receives the same key,
     * callback and result type.
     */
    protected <T> boolean checkReadRequest(final @NotNull String key, final @NotNull ResponseCallback callback,
                                           final @NotNull Class<T> resultType) {
        return checkResponsibility(key, callback, resultType);
    }

    /** A replicated change for the client was not applied here. */
    protected void removePending(final @NotNull String clientId) {
        // The method only logs at trace level and keeps no state of its own, so with coarser log
        // levels a skipped change leaves nothing behind.
        log.trace("Replicated subscription change for client {} not applied on this node.", clientId);
    }

    protected <T> void replyWhenDone(final @NotNull ListenableFuture<T> future, final @NotNull ResponseCallback callback,
                                     final @NotNull String requestType) {
        // The future's type parameter is not checked here; sendResponse receives the future
        // exactly as given.
        sendResponse(future, callback, requestType);
    }
}
