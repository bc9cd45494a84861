/*
 * Removes a batch of topic subscriptions for one client on the node responsible for its key.
 * handle validates its arguments, logs at trace level and lets the inherited checkRequest decide
 * whether the key is served here. If it is, the store's removal future is handed to replyWhenDone
 * so the caller is answered under its request id.
 */
package clientsession;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.clientsession.SubscriptionStore2;

import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;

import RequestHandlers.AbstractRequestHandler2;
import handler.RequestHandler;

import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;

import bucket.BucketRegistry;

import subscription.ClientSessionSubscriptionBatchedRemoveRequest;

import responses.ResponseCallback;

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A handler that processes {@link request.ClusterMessage}s of type {@link subscription.ClientSessionSubscriptionBatchedRemoveRequest}.
 */
@LazySingleton
public class BatchedSubscriptionRemoveHandler extends AbstractRequestHandler2 implements RequestHandler<ClientSessionSubscriptionBatchedRemoveRequest> {

    private static final Logger log = LoggerFactory.getLogger(BatchedSubscriptionAddHandler.class);

    /**
     * Store that performs the removal; set once by injection.
     */
    private final SubscriptionStore2 subscriptionService;

    @Inject
    BatchedSubscriptionRemoveHandler(final SubscriptionStore2 subscriptionService,
                                     @ClusterQualifier final BucketRegistry clusterRegistry,
                                     @ClusterStoreQualifier final BucketRegistry clusterStoreRegistry,
                                     final ClusterIdGenerator clusterIdGenerator,
                                     final ClusterContext clusterContext) {

        // The base class gets the serializer from the cluster context, resolved once at
        // construction.
        super(clusterRegistry, clusterStoreRegistry, clusterIdGenerator, clusterContext.getSerializer().get());
        this.subscriptionService = subscriptionService;
    }

    @Override
    public void handle(@NotNull final ClientSessionSubscriptionBatchedRemoveRequest request, @NotNull final ResponseCallback response, @NotNull final String sender) {
        // Each argument must be non-null; otherwise a NullPointerException with the given message
        // is thrown.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");

        if (log.isTraceEnabled()) {
            log.trace("Received client session subscription BATCHED REMOVE request for client {}", StructuredArguments.value("clientId", request.getClientId()));
        }

        // When this node may not serve the key, nothing is removed and the method returns; any
        // reply is left to checkRequest.
        if (!checkRequest(request.getKey(), response, Void.class)) {
            return;
        }

        // Only the client id and topics are passed; unlike the replicated variant there is no
        // vector clock or timestamp in this call.
        final ListenableFuture<Void> addFuture =  subscriptionService.removeSubscriptions(request.getClientId(), request.getTopics());

        // The answer is sent when the Void future completes, so the caller learns of success or
        // failure of the removal.
        replyWhenDone(addFuture, response, request.getRequestId());
    }
}
