/*
 * Applies a replicated session update by passing the client id, packet id, topic, queue, retained
 * value, timestamp and sequence number from the request to storeSession on the queued-message
 * store, and returns that future unchanged. Both handle overloads cast to the pubrel replication
 * request and delegate to updateSession.
 */
package app.handler;

import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import bucket.BucketRegistry;
import clientqueue.QueuedMessageStore;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import replication.queue.QueuePubrelReplicationRequest;
import request.ClusterMessage;
import request.KeyedRequest;
import requesthandler.AbstractReplicationRequestHandler;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionUpdateHandler extends AbstractReplicationRequestHandler {

    private static final Logger logger = LoggerFactory.getLogger(SessionUpdateHandler.class);

    @NotNull
    private final QueuedMessageStore service;

    @Inject
    protected SessionUpdateHandler(@ClusterQualifier final @NotNull BucketRegistry clusterConf,
                                   @ClusterStoreQualifier final @NotNull BucketRegistry clusterStoreConf,
                                   final @NotNull ClusterIdGenerator idGeneratorService, final @NotNull ClusterContext clusterCommunicator,
                                   @NotNull final QueuedMessageStore service) {
        // The codec comes from the cluster communicator's serializer; the direct executor runs
        // submitted tasks without a thread hop.
        super(clusterConf, clusterStoreConf, idGeneratorService, clusterCommunicator.getSerializer().getCodec(), logger, MoreExecutors.directExecutor());

        this.service = service;
    }

    @NotNull
    public ListenableFuture<Void> updateSession(@NotNull final QueuePubrelReplicationRequest req, @NotNull final String senderClientId) {

                // The retained value is passed through as read, with no null check. By contrast,
                // SubscriptionRemoveHandler branches on whether its request's retained value is
                // null. The seven arguments are positional and must stay in this order.
                return service.storeSession(req.getClientId(), req.getPacketId(), req.getTopic(), req.getQueue(), req.getRetained(), req.getTimestamp(), req.getSequenceNumber());
    }

    @Override
    @NotNull
    public ListenableFuture handle(@NotNull final KeyedRequest req, @NotNull final String senderClientId) {
        // The cast throws ClassCastException for any request that is not a pubrel replication
        // request.
        return updateSession((QueuePubrelReplicationRequest) req, senderClientId);
    }

    @Override
    @NotNull
    public ListenableFuture handle(@NotNull final ClusterMessage req, @NotNull final String senderClientId) {
        // Same cast and delegation as the keyed overload.
        return updateSession((QueuePubrelReplicationRequest) req, senderClientId);
    }
}
