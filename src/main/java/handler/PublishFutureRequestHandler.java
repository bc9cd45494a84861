/*
 * Applies a replicated publish to a shared queue. It increments the payload reader's counter for
 * the publish's payload id by one, passing the payload size, then asks persistence to store the
 * publish under the shared name with the request's offset, state, marker and count. The future it
 * returns is persistence's own, so it completes when the store completes. Keyed requests and plain
 * cluster messages both reach handlePublish through a cast.
 */
package handler;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import base.AbstractPublishHandler;
import clientqueue.AsyncPersistence;
import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import publish.PublishMessage;
import payload.PayloadReader;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import bucket.BucketRegistry;
import request.ClusterMessage;
import request.KeyedRequest;
import replication.wrapper.SharedQueueAddReplicationRequestWrapper;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishFutureRequestHandler extends AbstractPublishHandler {
    private static @NotNull final Logger logger = LoggerFactory.getLogger(PublishFutureRequestHandler.class);

    private final @NotNull AsyncPersistence messageService;
    private final @NotNull PayloadReader publishService;

    @Inject
    PublishFutureRequestHandler(final @NotNull @ClusterQualifier BucketRegistry clusterRegistry,
                                final @NotNull @ClusterStoreQualifier BucketRegistry clusterStoreRegistry,
                                final @NotNull ClusterIdGenerator idGenerator,
                                final @NotNull ClusterContext clusterContext,
                                final @NotNull AsyncPersistence messageService,
                                final @NotNull PayloadReader publishService) {
        // The superclass gets the serializer, this class's logger and a direct executor, so its
        // continuations run on the completing thread.
        super(clusterRegistry, clusterStoreRegistry, idGenerator, clusterContext.getSerializer().get(), logger, MoreExecutors.directExecutor());
        this.messageService = messageService;
        this.publishService = publishService;
    }

    @NotNull
    public ListenableFuture<Void> handlePublish(final @NotNull SharedQueueAddReplicationRequestWrapper clusterRequest, final @NotNull String clientId) {

        // The queue item carried by the request is the publish to be stored; its payload id and
        // size drive the counter update below.
        final PublishMessage publish = clusterRequest.getQueueItem();

        // The increment runs synchronously and first, before the store call is even issued.
        publishService.increment(publish.getPayloadId(), 1L, publish.getPayloadSize());
        // The second and seventh arguments are fixed to true and false here; PublishRequestHandler
        // fills those same positions from isVersioned() and isDurable(), and passes 0 where this
        // class passes the request's count.
        return messageService.sendPublishWithRetain(clusterRequest.getSharedName(), true, publish, clusterRequest.getOffset(), clusterRequest.getState(),
            clusterRequest.getMarker(), false, clusterRequest.getCount());
    }

    @Override
    public @NotNull ListenableFuture<Void> handleKeyed(@NotNull final KeyedRequest clusterRequest, final @NotNull String sender) {
        // A keyed request of another runtime type fails this cast with ClassCastException before
        // the counter is touched.
        return handlePublish((SharedQueueAddReplicationRequestWrapper)clusterRequest, sender);
    }

    @Override
    public @NotNull ListenableFuture<Void> handleMessage(@NotNull final ClusterMessage clusterRequest, final @NotNull String sender) {
        // Plain cluster messages take the same path as keyed requests, so both kinds update the
        // counter and store the publish identically.
        return handlePublish((SharedQueueAddReplicationRequestWrapper)clusterRequest, sender);
    }
}
