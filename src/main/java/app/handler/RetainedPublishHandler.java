/*
 * Applies a replicated removal request by passing its client id, shared flag and queue to
 * removeQueuedMessages on the queued-message store and returning that future unchanged. Injection
 * uses Guice's own @Inject annotation rather than javax.inject, and both handle overloads cast to
 * the remove-all replication request and delegate to publishRetained.
 */
package app.handler;

import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import bucket.BucketRegistry;
import clientqueue.QueuedMessageStore;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import replication.queue.QueueRemoveAllQos0MessageReplicationRequest;
import request.ClusterMessage;
import request.KeyedRequest;
import requesthandler.AbstractReplicationRequestHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetainedPublishHandler extends AbstractReplicationRequestHandler
{

    private static final Logger logger = LoggerFactory.getLogger(RetainedPublishHandler.class);

    @NotNull
    private final QueuedMessageStore service;

    @Inject
    public RetainedPublishHandler(@ClusterQualifier final @NotNull BucketRegistry clusterConf,
                                  @ClusterStoreQualifier final @NotNull BucketRegistry clusterStoreConf,
                                  final @NotNull ClusterIdGenerator idGeneratorService,
                                  final @NotNull ClusterContext clusterCommunicator,
                                  @NotNull final QueuedMessageStore service)
    {
        // The codec comes from the cluster communicator's serializer, and the direct executor runs
        // submitted tasks on the calling or completing thread.
        super(clusterConf, clusterStoreConf, idGeneratorService, clusterCommunicator.getSerializer().getCodec(), logger, MoreExecutors.directExecutor());

        this.service = service;
    }

    @NotNull
    public ListenableFuture<Void> publishRetained(@NotNull QueueRemoveAllQos0MessageReplicationRequest req, @NotNull final String senderClientId)
    {
        // The shared flag fills the second argument slot, where QueueMessageHandler passes a
        // topic. The result is the store's future, with nothing added here.
        return service.removeQueuedMessages(req.getClientId(), req.isShared(), req.getQueue());
    }

    @Override
    @NotNull
    public ListenableFuture handle(@NotNull final KeyedRequest req, @NotNull final String senderClientId)
    {
        // The cast throws ClassCastException for any request that is not a remove-all replication
        // request.
        return publishRetained((QueueRemoveAllQos0MessageReplicationRequest) req, senderClientId);
    }

    @Override
    @NotNull
    public ListenableFuture handle(@NotNull final ClusterMessage req, @NotNull final String senderClientId)
    {
        // Same cast and delegation as the keyed overload, so both entry points remove the same
        // messages.
        return publishRetained((QueueRemoveAllQos0MessageReplicationRequest) req, senderClientId);
    }
}
