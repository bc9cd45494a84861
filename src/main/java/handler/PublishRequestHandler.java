/*
 * Applies a replicated, possibly versioned publish to a shared queue. It increments the payload
 * reader's counter for the publish's payload id by one, with the payload size, and then asks
 * persistence to store the publish with the request's shared name, versioned flag, offset, state,
 * marker and durable flag. The returned future is the one persistence returns. Keyed requests and
 * plain cluster messages both reach handlePublish through a cast.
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
import replication.wrapper.VersionedQueueAddReplicationRequest;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishRequestHandler extends AbstractPublishHandler {
    private static @NotNull final Logger logger = LoggerFactory.getLogger(PublishRequestHandler.class);

    private final @NotNull AsyncPersistence messageService;
    private final @NotNull PayloadReader publishService;

    @Inject
    PublishRequestHandler(final @NotNull @ClusterQualifier BucketRegistry clusterRegistry,
                          final @NotNull @ClusterStoreQualifier BucketRegistry clusterStoreRegistry,
                          final @NotNull ClusterIdGenerator idGenerator,
                          final @NotNull ClusterContext clusterContext,
                          final @NotNull AsyncPersistence messageService,
                          final @NotNull PayloadReader publishService) {
        // A direct executor is given to the superclass, so its continuations run on whichever
        // thread completes the future.
        super(clusterRegistry, clusterStoreRegistry, idGenerator, clusterContext.getSerializer().get(), logger, MoreExecutors.directExecutor());
        this.messageService = messageService;
        this.publishService = publishService;
    }

    @NotNull
    public ListenableFuture<Void> handlePublish(final @NotNull VersionedQueueAddReplicationRequest clusterRequest, final @NotNull String clientId) {

        final PublishMessage publish = clusterRequest.getQueueItem();

        // Example: a publish whose payload size is 512 bumps its payload id's counter by 1 with
        // size 512, and only then is the store call issued.
        publishService.increment(publish.getPayloadId(), 1L, publish.getPayloadSize());
        // Unlike PublishFutureRequestHandler, both boolean flags come from the request here, and
        // the final count argument is always 0.
        return messageService.sendPublishWithRetain(clusterRequest.getSharedName(), clusterRequest.isVersioned(), publish, clusterRequest.getOffset(), clusterRequest.getState(), clusterRequest.getMarker(), clusterRequest.isDurable(), 0);
    }

    @Override
    public @NotNull ListenableFuture<Void> handleKeyed(@NotNull final KeyedRequest keyedRequest, final @NotNull String sender) {
        // The cast throws ClassCastException for any other request type, before the counter
        // changes.
        return handlePublish((VersionedQueueAddReplicationRequest)keyedRequest, sender);
    }

    @Override
    public @NotNull ListenableFuture<Void> handleMessage(@NotNull final ClusterMessage clusterRequest, final @NotNull String sender) {
        // Plain cluster messages follow the same path as keyed requests.
        return handlePublish((VersionedQueueAddReplicationRequest)clusterRequest, sender);
    }
}
