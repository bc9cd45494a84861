/*
 * Applies a replicated removal of one subscription of a client, sent by another node to this node
 * as a replica holder. After null checks and a trace log, the inherited checkReplicaBucket decides
 * between two paths. One path calls SubscriptionStore2.replicateRemove and answers through
 * sendResponse. The other path calls rejectReplication with the client id. A null argument ends in
 * a NullPointerException from Preconditions, because handle has no catch.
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
import subscription.ClientSessionSubscriptionRemoveReplicationRequest;

import javax.inject.Inject;

import static net.logstash.logback.argument.StructuredArguments.value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler to receive and handle replication remove requests from other cluster nodes.
 *
 */
@LazySingleton
public class SessionSubscriptionReplicateRemoveHandler extends AbstractClusterRequestHandler implements RequestHandler<ClientSessionSubscriptionRemoveReplicationRequest> {

    private final static Logger logger = LoggerFactory.getLogger(SessionSubscriptionReplicateRemoveHandler.class);

    /**
     * Store that performs the replicated removal once the replica check has passed.
     */
    private final SubscriptionStore2 subscriptionService;

    /**
     * Cluster collaborators, including the client channel registry and messenger, are passed
     * straight to AbstractClusterRequestHandler. The serializer is obtained once through get()
     * here.
     */
    @Inject
    SessionSubscriptionReplicateRemoveHandler(final SubscriptionStore2 subscriptionService,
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
                clusterMessenger);

        this.subscriptionService = subscriptionService;
    }

    @Override
    public void handle(@NotNull ClientSessionSubscriptionRemoveReplicationRequest request,
                       @NotNull ResponseCallback callback,
                       @NotNull String senderClusterNodeId) {
        // checkNotNull throws NullPointerException with the given message; the exception is not
        // caught in this method, so no reply is made.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(senderClusterNodeId, "Sender must not be null");

        if (logger.isTraceEnabled()) {
            logger.trace("Received client session subscription REPLICATE REMOVE request for client {}", value("clientId", request.getClientId()));
        }

        // The check receives the request name, the callback and Void.class. On false, this method
        // sends no reply itself and only calls rejectReplication.
        if(checkReplicaBucket(request.getRequestName(), callback, Void.class)) {
            // The subscription, payload and sequence number reach the store unchanged, with the
            // client id. The store's future decides the reply.
            final ListenableFuture<Void> responseFuture = subscriptionService.replicateRemove(request.getClientId(), request.getSubscription(), request.getPayload(), request.getSequenceNumber());
            sendResponse(responseFuture, callback, request.getRequestType());
        } else {
            rejectReplication(request.getClientId());
        }

    }
}
