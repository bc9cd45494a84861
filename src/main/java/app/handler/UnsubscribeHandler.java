/*
 * Applies a replicated queue-clear request. It passes the request's client id, shared flag and
 * queue to clearQueue on the client queue service and returns that future unchanged. Both handle
 * overloads cast to the clear replication request and delegate to unsubscribe.
 */
package app.handler;

import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import bucket.BucketRegistry;
import clientqueue.ClientQueueImpl;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import replication.queue.QueueClearReplicationRequest;
import request.ClusterMessage;
import request.KeyedRequest;
import requesthandler.AbstractReplicationRequestHandler;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnsubscribeHandler extends AbstractReplicationRequestHandler {

    private static final Logger logger = LoggerFactory.getLogger(UnsubscribeHandler.class);

    @NotNull
    private final ClientQueueImpl service;

    @Inject
    public UnsubscribeHandler(@ClusterQualifier final @NotNull BucketRegistry clusterConf,
                              @ClusterStoreQualifier final @NotNull BucketRegistry clusterStoreConf,
                              final @NotNull ClusterIdGenerator idGeneratorService, final @NotNull ClusterContext clusterCommunicator,
                              @NotNull final ClientQueueImpl service) {
        // The codec comes from the cluster communicator's serializer; the direct executor runs
        // submitted tasks on the submitting or completing thread.
        super(clusterConf, clusterStoreConf, idGeneratorService, clusterCommunicator.getSerializer().getCodec(), logger, MoreExecutors.directExecutor());

        this.service = service;
    }

    @NotNull
    public ListenableFuture<Void> unsubscribe(@NotNull final QueueClearReplicationRequest req, @NotNull final String senderClientId) {
        // The shared flag sits between the client id and the queue, the same argument layout
        // RetainedPublishHandler uses for its removal call. Nothing here waits on or wraps the
        // future.
        return service.clearQueue(req.getClientId(), req.isShared(), req.getQueue());
    }


    @Override
    @NotNull
    public ListenableFuture handle(@NotNull final KeyedRequest req, @NotNull final String senderClientId) {
        // The cast throws ClassCastException for any request that is not a clear replication
        // request.
        return unsubscribe((QueueClearReplicationRequest) req, senderClientId);
    }

    @Override
    @NotNull
    public ListenableFuture handle(@NotNull final ClusterMessage req, @NotNull final String senderClientId) {
        // Same cast and delegation as the keyed overload, so both entry points clear the same
        // queue.
        return unsubscribe((QueueClearReplicationRequest) req, senderClientId);
    }
}
