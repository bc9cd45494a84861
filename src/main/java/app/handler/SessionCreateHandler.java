/*
 * Applies a replicated session-creation request by copying seven of its fields into one
 * storeSession call on the queued-message store: client id, shared flag, packet ids, topics, topic
 * filters, queue and shared group. Both handle overloads cast to the read-new replication request
 * and delegate to createSession, so the caller gets the store's future directly.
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
import replication.queue.QueueReadNewReplicationRequest;
import request.ClusterMessage;
import request.KeyedRequest;
import requesthandler.AbstractReplicationRequestHandler;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionCreateHandler extends AbstractReplicationRequestHandler {

    private static final Logger logger = LoggerFactory.getLogger(SessionCreateHandler.class);

    @NotNull
    private final QueuedMessageStore service;

    @Inject
    public SessionCreateHandler(@ClusterQualifier final @NotNull BucketRegistry clusterConf,
                                @ClusterStoreQualifier final @NotNull BucketRegistry clusterStoreConf,
                                final @NotNull ClusterIdGenerator idGeneratorService, final @NotNull ClusterContext clusterCommunicator,
                                @NotNull final QueuedMessageStore service) {
        // The codec comes from the cluster communicator's serializer; the direct executor runs
        // submitted tasks without a thread hop.
        super(clusterConf, clusterStoreConf, idGeneratorService, clusterCommunicator.getSerializer().getCodec(), logger, MoreExecutors.directExecutor());

        this.service = service;
    }

    @NotNull
    public ListenableFuture<Void> createSession(@NotNull final QueueReadNewReplicationRequest req, @NotNull final String senderClientId) {
        // The arguments are positional and must follow storeSession's parameter order. This
        // seven-argument call differs from the storeSession call in SessionUpdateHandler, which
        // passes a single packet id, topic and sequence number.
        return service.storeSession(req.getClientId(), req.isShared(), req.getPacketIds(), req.getTopics(), req.getTopicFilters(), req.getQueue(), req.getSharedGroup());
    }

    @Override
    @NotNull
    public ListenableFuture handle(@NotNull final KeyedRequest req, @NotNull final String senderClientId) {
        // The cast throws ClassCastException for any request that is not a read-new replication
        // request.
        return createSession((QueueReadNewReplicationRequest) req, senderClientId);
    }

    @Override
    @NotNull
    public ListenableFuture handle(@NotNull final ClusterMessage req, @NotNull final String senderClientId) {
        // Same cast and delegation as the keyed overload.
        return createSession((QueueReadNewReplicationRequest) req, senderClientId);
    }
}
