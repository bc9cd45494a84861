/*
 * Removes one topic subscription of a client from the local SubscriptionStore2 when another node
 * asks this node to do it. handle null-checks its arguments and trace-logs the client id. It then
 * asks the inherited checkBucketOwnership about the request name. Only when that returns true does
 * it call removeSubscription and pass the resulting future to sendResponse.
 */
package clientsession;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import RequestHandlers.AbstractRequestHandler2;
import handler.RequestHandler;
import app.clientsession.SubscriptionStore2;
import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import bucket.BucketRegistry;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import responses.ResponseCallback;
import subscription.ClientSessionSubscriptionRemoveRequest;

import static net.logstash.logback.argument.StructuredArguments.value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler to receive and handle remove requests from other cluster nodes.
 *
 */
@LazySingleton
public class SessionSubscriptionRemoveHandler extends AbstractRequestHandler2 implements RequestHandler<ClientSessionSubscriptionRemoveRequest> {

    private final static Logger logger = LoggerFactory.getLogger(SessionSubscriptionRemoveHandler.class);

    private final SubscriptionStore2 subscriptionService;

    @Inject
    SessionSubscriptionRemoveHandler(final SubscriptionStore2 subscriptionService,
                                     @ClusterQualifier BucketRegistry clusterBucketRegistry,
                                     @ClusterStoreQualifier BucketRegistry clusterStoreBucketRegistry,
                                     final ClusterIdGenerator clusterIdGenerator,
                                     final ClusterContext clusterContext) {
        // The serializer is obtained once through get() at construction and handed to
        // AbstractRequestHandler2 with the two bucket registries and the id generator.
        super(
                clusterBucketRegistry,
                clusterStoreBucketRegistry,
                clusterIdGenerator,
                clusterContext.getSerializer().get()
        );
        this.subscriptionService = subscriptionService;
    }

    @Override
    public void handle(@NotNull ClientSessionSubscriptionRemoveRequest request,
                       @NotNull ResponseCallback callback,
                       @NotNull String senderClusterNodeId) {
        // checkNotNull throws NullPointerException with the given message; there is no catch in
        // this method, so that exception leaves handle.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(senderClusterNodeId, "Sender must not be null");

        if (logger.isTraceEnabled()) {
            logger.trace("Received client session subscription REMOVE request for client {}", value("clientId", request.getClientId()));
        }

        // When ownership is not confirmed, nothing further happens in this method. Any answer to
        // the sender in that case can only come from checkBucketOwnership, which receives the
        // callback and Void.class.
        if(checkBucketOwnership(request.getRequestName(), callback, Void.class)) {
            // The removal completes through a future. sendResponse links that completion to the
            // callback using the request type.
            final ListenableFuture<Void> responseFuture = subscriptionService.removeSubscription(request.getClientId(), request.getTopic());
            sendResponse(responseFuture, callback, request.getRequestType());
        }
    }
}
