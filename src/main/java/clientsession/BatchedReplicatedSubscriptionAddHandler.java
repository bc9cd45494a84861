/*
 * Applies a batch of replicated subscriptions for one client on a replica node and answers the
 * requesting node once the store has finished. handle first runs the inherited replica check on
 * the request key. If the check fails, it drops the client's pending entry and stops. Otherwise it
 * passes client id, subscriptions, vector clock and timestamp to the subscription store and binds
 * the returned future to the response callback under the request id.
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

import subscription.ClientSessionSubscriptionBatchedAddReplicationRequest;

import responses.ResponseCallback;

import javax.inject.Inject;

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class BatchedReplicatedSubscriptionAddHandler extends AbstractReplicaRequestHandler implements RequestHandler<ClientSessionSubscriptionBatchedAddReplicationRequest> {

    private static final Logger log = LoggerFactory.getLogger(ReplicatedSubscriptionAddHandler.class);

    /**
     * Store that performs the replicated write; this is the only collaborator the handler keeps
     * itself, the rest go to the base class.
     */
    private final SubscriptionStore2 replicatedSubscriptionService;

    @Inject
    BatchedReplicatedSubscriptionAddHandler(final SubscriptionStore2 replicatedSubscriptionService,
                                            @ClusterQualifier final BucketRegistry clusterRegistry,
                                            @ClusterStoreQualifier final BucketRegistry clusterStoreRegistry,
                                            final ClusterIdGenerator clusterIdGenerator,
                                            final ClusterContext clusterContext,
                                            final ClientChannelRegistry clientChannelRegistry,
                                            final ClusterMessenger clusterMessenger) {

        // The serializer is taken from the cluster context once, at construction, so the context
        // must already supply one when the handler is built.
        super(clusterRegistry, clusterStoreRegistry, clusterIdGenerator, clusterContext.getSerializer().get(), clientChannelRegistry, clusterMessenger);
        this.replicatedSubscriptionService = replicatedSubscriptionService;
    }

    @Override
    public void handle(@NotNull final ClientSessionSubscriptionBatchedAddReplicationRequest request, @NotNull final ResponseCallback response, @NotNull final String sender) {
        // Null arguments fail fast with a NullPointerException carrying these messages, before any
        // logging or store access.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");

        if (log.isTraceEnabled()) {
            log.trace("Received client session subscription BATCHED REPLICATE ADD request for client {}", StructuredArguments.value("clientId", request.getClientId()));
        }

        // On a failed replica check the store is never called and this method sends no reply
        // itself; the check receives the callback and the Void result type, and the only follow-up
        // here is removing the client's pending entry.
        if (!checkReplicaRequest(request.getKey(), response, Void.class)) {
            removePending(request.getClientId());
            return;
        }

        final ListenableFuture<Void> addFuture =  replicatedSubscriptionService.addReplicatedSubscriptions(request.getClientId(), request.getSubscriptions(), request.getVectorClock(), request.getTimestamp());

        // The write is not awaited here; replyWhenDone answers under the request id once the
        // future completes.
        replyWhenDone(addFuture, response, request.getRequestId());
    }
}
