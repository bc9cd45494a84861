/*
 * Removes a batch of replicated topic subscriptions for one client on a replica node and reports
 * completion to the requesting node. The flow matches the batched replicated add: null checks, a
 * trace log, then the inherited replica check on the request key. A rejected request only has its
 * client's pending entry removed. An accepted one sends the topics, vector clock and timestamp to
 * the subscription store, whose future is answered through replyWhenDone.
 */
package clientsession;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.clientsession.SubscriptionStore2;

import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;

import handler.AbstractReplicaRequestHandler;
import handler.RequestHandler;

import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;

import bucket.BucketRegistry;

import channel.ClientChannelRegistry;

import cluster5.ClusterMessenger;

import subscription.ClientSessionSubscriptionBatchedRemoveReplicationRequest;

import responses.ResponseCallback;

import javax.inject.Inject;

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A handler that processes {@link request.ClusterMessage}s of type {@link subscription.ClientSessionSubscriptionBatchedRemoveReplicationRequest}.
 */
@LazySingleton
public class BatchedReplicatedSubscriptionRemoveHandler extends AbstractReplicaRequestHandler implements RequestHandler<ClientSessionSubscriptionBatchedRemoveReplicationRequest> {

    private static final Logger log = LoggerFactory.getLogger(ReplicatedSubscriptionAddHandler.class);

    /**
     * Store through which the replicated removal is applied; injected once and never reassigned.
     */
    private final SubscriptionStore2 replicatedSubscriptionService;

    @Inject
    BatchedReplicatedSubscriptionRemoveHandler(final SubscriptionStore2 replicatedSubscriptionService,
                                               @ClusterQualifier final BucketRegistry clusterRegistry,
                                               @ClusterStoreQualifier final BucketRegistry clusterStoreRegistry,
                                               final ClusterIdGenerator clusterIdGenerator,
                                               final ClusterContext clusterContext,
                                               final ClientChannelRegistry clientChannelRegistry,
                                               final ClusterMessenger clusterMessenger) {

        // The base class receives both bucket registries, the id generator, the serializer
        // resolved here from the cluster context, the channel registry and the messenger.
        super(clusterRegistry, clusterStoreRegistry, clusterIdGenerator, clusterContext.getSerializer().get(), clientChannelRegistry, clusterMessenger);
        this.replicatedSubscriptionService = replicatedSubscriptionService;
    }

    @Override
    public void handle(@NotNull final ClientSessionSubscriptionBatchedRemoveReplicationRequest request, @NotNull final ResponseCallback response, @NotNull final String sender) {
        // All three arguments are required; a null one raises NullPointerException before the
        // request is looked at.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");

        // Guarded so the structured clientId argument is only built when trace logging is on.
        if (log.isTraceEnabled()) {
            log.trace("Received client session subscription BATCHED REPLICATE REMOVE request for client {}", StructuredArguments.value("clientId", request.getClientId()));
        }

        // A rejected request never reaches the store; removePending clears the client's pending
        // entry and the method returns without replying itself.
        if (!checkReplicaRequest(request.getKey(), response, Void.class)) {
            removePending(request.getClientId());
            return;
        }

        // Only topics are sent, not full subscriptions, together with the request's vector clock
        // and timestamp unchanged.
        final ListenableFuture<Void> addFuture =  replicatedSubscriptionService.removeReplicatedSubscriptions(request.getClientId(), request.getTopics(), request.getVectorClock(), request.getTimestamp());

        // The reply is sent asynchronously when the removal future completes, keyed by the request
        // id.
        replyWhenDone(addFuture, response, request.getRequestId());
    }
}
