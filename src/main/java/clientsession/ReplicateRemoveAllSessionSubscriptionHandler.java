/*
 * Applies a replicated remove-all of one client's session subscriptions that another node sends to
 * this node as a replica holder. The inherited checkReplicaBucket is asked about the request name
 * first. When it passes, SubscriptionStore2.replicateRemoveAll runs with the client id, payload
 * and sequence number, and its future goes to sendResponse. Otherwise rejectReplication is called
 * with the client id. There is no try block, so a null argument makes Preconditions throw
 * NullPointerException out of handle.
 */
package clientsession;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import RequestHandlers.AbstractClusterRequestHandler;
import handler.RequestHandler;
import app.clientsession.SubscriptionStore2;
import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import bucket.BucketRegistry;
import channel.ClientChannelRegistry;
import cluster5.ClusterMessenger;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import responses.ResponseCallback;
import subscription.ClientSessionSubscriptionRemoveAllReplicationRequest;

import javax.inject.Inject;

import static net.logstash.logback.argument.StructuredArguments.value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler to receive and handle replication remove-all requests from other cluster nodes.
 *
 */
@LazySingleton
public class ReplicateRemoveAllSessionSubscriptionHandler extends AbstractClusterRequestHandler implements RequestHandler<ClientSessionSubscriptionRemoveAllReplicationRequest> {

    private final static Logger logger = LoggerFactory.getLogger(ReplicateRemoveAllSessionSubscriptionHandler.class);
    /**
     * Store that performs the actual replicated removal; this handler only gates and forwards.
     */
    private final SubscriptionStore2 subscriptionService;

    /**
     * Most collaborators go straight to AbstractClusterRequestHandler. The serializer is obtained
     * by calling get() on the context's serializer once, here, so the handler keeps that value for
     * its lifetime.
     */
    @Inject
    ReplicateRemoveAllSessionSubscriptionHandler(final SubscriptionStore2 subscriptionService,
                                                 @ClusterQualifier BucketRegistry clusterBucketRegistry,
                                                 @ClusterStoreQualifier BucketRegistry clusterStoreBucketRegistry,
                                                 final ClusterIdGenerator clusterIdGenerator,
                                                 final ClusterContext clusterContext,
                                                 final ClientChannelRegistry clientChannelRegistry,
                                                 final ClusterMessenger clusterMessenger) {

        super(
                clusterBucketRegistry,
                clusterStoreBucketRegistry,
                clusterIdGenerator,
                clusterContext.getSerializer().get(),
                clientChannelRegistry,
                clusterMessenger
        );

        this.subscriptionService = subscriptionService;
    }

    @Override
    public void handle(@NotNull ClientSessionSubscriptionRemoveAllReplicationRequest request,
                       @NotNull ResponseCallback callback,
                       @NotNull String senderClusterNodeId) {
        // checkNotNull throws NullPointerException with the given message. Nothing catches it
        // here, so no reply is sent on the callback for a null argument.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(senderClusterNodeId, "Sender must not be null");

        if (logger.isTraceEnabled()) {
            logger.trace("Received client session subscription REPLICATE REMOVE ALL request for client {}", value("clientId", request.getClientId()));
        }

        // The request name, the callback and Void.class as the expected result type go to the
        // replica check. On false, this method makes no reply of its own and only calls
        // rejectReplication.
        if(checkReplicaBucket(request.getRequestName(), callback, Void.class)) {
            // The payload and sequence number are passed to the store unchanged; this handler
            // applies no ordering of its own.
            final ListenableFuture<Void> responseFuture = subscriptionService.replicateRemoveAll(request.getClientId(), request.getPayload(), request.getSequenceNumber());
            // The reply follows the store's future and is tagged with the request type.
            sendResponse(responseFuture, callback, request.getRequestType());
        } else {
            rejectReplication(request.getClientId());
        }
    }
}
