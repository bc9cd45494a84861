/*
 * Adds a single subscription for one client on the node responsible for its key and returns the
 * stored TopicSubscription. handle rejects null arguments, logs at trace level and asks the
 * inherited checkRequest whether this node serves the key. If it does, the store's add future goes
 * to replyWhenDone, which answers the caller under the request id.
 */
package clientsession;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.clientsession.SubscriptionStore2;

import cluster.sessions.TopicSubscription;

import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;

import RequestHandlers.AbstractRequestHandler2;
import handler.RequestHandler;

import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;

import bucket.BucketRegistry;

import subscription.ClientSessionSubscriptionAddRequest;

import responses.ResponseCallback;

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A handler that processes {@link request.ClusterMessage}s of type {@link subscription.ClientSessionSubscriptionAddRequest}.
 */
@LazySingleton
public class SubscriptionAddHandler extends AbstractRequestHandler2 implements RequestHandler<ClientSessionSubscriptionAddRequest> {

    private static final Logger log = LoggerFactory.getLogger(SubscriptionAddHandler.class);

    /**
     * Store that performs the add and yields the stored TopicSubscription.
     */
    private final SubscriptionStore2 subscriptionService;

    @Inject
    SubscriptionAddHandler(final SubscriptionStore2 subscriptionService,
                           @ClusterQualifier final BucketRegistry clusterRegistry,
                           @ClusterStoreQualifier final BucketRegistry clusterStoreRegistry,
                           final ClusterIdGenerator clusterIdGenerator,
                           final ClusterContext clusterContext) {

        // The serializer is resolved from the cluster context once, when the handler is built.
        super(clusterRegistry, clusterStoreRegistry, clusterIdGenerator, clusterContext.getSerializer().get());
        this.subscriptionService = subscriptionService;
    }

    @Override
    public void handle(@NotNull final ClientSessionSubscriptionAddRequest request, @NotNull final ResponseCallback response, @NotNull final String sender) {
        // Null arguments are rejected immediately with NullPointerException.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");

        if (log.isTraceEnabled()) {
            log.trace("Received client session subscription ADD request for client {}", StructuredArguments.value("clientId", request.getClientId()));
        }

        // A key not served here ends handling before the store is touched; no pending entry is
        // involved on this path.
        if (!checkRequest(request.getKey(), response, Void.class)) {
            return;
        }

        // The future's TopicSubscription becomes the reply payload, unlike the Void results of the
        // replicated handlers.
        final ListenableFuture<TopicSubscription> addFuture = subscriptionService.addSubscription(request.getClientId(), request.getSubscription());

        // The caller is answered asynchronously once the add future completes.
        replyWhenDone(addFuture, response, request.getRequestId());
    }
}
