/*
 * Applies a replicated removal request for a client's queued messages. It passes the client id,
 * topic and queue from the request to removeQueuedMessages on the queued-message store and returns
 * the store's future as is. The class extends the replication base class, and both handle
 * overloads cast to the in-flight-marker removal replication request and delegate to queueMessage.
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
import replication.queue.QueueRemoveInFlightMarkerReplicationRequest;
import request.ClusterMessage;
import request.KeyedRequest;
import requesthandler.AbstractReplicationRequestHandler;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueMessageHandler extends AbstractReplicationRequestHandler {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(QueueMessageHandler.class);

    @NotNull
    private final QueuedMessageStore service;

    @Inject
    protected QueueMessageHandler(@ClusterQualifier final @NotNull BucketRegistry clusterConf,
                                  @ClusterStoreQualifier final @NotNull BucketRegistry clusterStoreConf,
                                  final @NotNull ClusterIdGenerator idGeneratorService, final @NotNull ClusterContext clusterCommunicator,
                                  @NotNull final QueuedMessageStore service) {
        // The codec comes from the cluster communicator's serializer, and the direct executor runs
        // submitted tasks without a thread hop.
        super(clusterConf, clusterStoreConf, idGeneratorService, clusterCommunicator.getSerializer().getCodec(), logger, MoreExecutors.directExecutor());

        this.service = service;
    }

    @NotNull
    public ListenableFuture<Void> queueMessage(@NotNull final QueueRemoveInFlightMarkerReplicationRequest req, @NotNull final String senderClientId) {
        // The argument order is client id, topic, queue. RetainedPublishHandler calls a store
        // method of the same name with a boolean shared flag in the second slot instead of a
        // topic.
        return service.removeQueuedMessages(req.getClientId(), req.getTopic(), req.getQueue());
    }

    @NotNull
    @Override
    public ListenableFuture handle(@NotNull final KeyedRequest req, @NotNull final String senderClientId) {
        // The cast throws ClassCastException for any request that is not this replication request
        // type.
        return queueMessage((QueueRemoveInFlightMarkerReplicationRequest) req, senderClientId);
    }

    @Override
    @NotNull
    public ListenableFuture handle(@NotNull final ClusterMessage req, @NotNull final String senderClientId) {
        // Same cast and delegation as the keyed overload.
        return queueMessage((QueueRemoveInFlightMarkerReplicationRequest) req, senderClientId);
    }

}
