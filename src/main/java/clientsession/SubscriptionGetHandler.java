/*
 * Serves a read of one client's subscriptions to another cluster node. handle checks its
 * arguments, logs at trace level, then uses the inherited checkReadRequest with ItemSetHolder as
 * result type to decide whether this node can serve the key. If it can, the store's
 * getSubscriptions future is handed to replyWhenDone. An exception thrown while starting that read
 * is logged and answered with FAILED.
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

import handler.AbstractReplicaRequestHandler;
import handler.RequestHandler;

import app.client.Subscription;

import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;

import bucket.BucketRegistry;

import channel.ClientChannelRegistry;

import cluster5.ClusterMessenger;

import subscription.ClientSessionSubscriptionGetRequest;

import app.items.ItemSetHolder;

import responses.ResponseCallback;
import responses.ResponseStatus;

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles client session subscription GET requests from other cluster nodes.
 */
@LazySingleton
public class SubscriptionGetHandler extends AbstractReplicaRequestHandler implements RequestHandler<ClientSessionSubscriptionGetRequest> {

    private static final Logger log = LoggerFactory.getLogger(SubscriptionGetHandler.class);

    /**
     * Store that supplies the client's subscriptions as an ItemSetHolder.
     */
    private final SubscriptionStore2 subscriptionService;

    @Inject
    SubscriptionGetHandler(final SubscriptionStore2 subscriptionService,
                         @ClusterQualifier final BucketRegistry clusterRegistry,
                         @ClusterStoreQualifier final BucketRegistry clusterStoreRegistry,
                         final ClusterIdGenerator clusterIdGenerator,
                         final ClusterContext clusterContext,
                         final ClientChannelRegistry clientChannelRegistry,
                         final ClusterMessenger clusterMessenger) {

        // The serializer is resolved from the cluster context at construction and passed to the
        // base class with the registries, channel registry and messenger.
        super(clusterRegistry, clusterStoreRegistry, clusterIdGenerator, clusterContext.getSerializer().get(), clientChannelRegistry, clusterMessenger);
        this.subscriptionService = subscriptionService;
    }

    @Override
    public void handle(@NotNull final ClientSessionSubscriptionGetRequest request, @NotNull final ResponseCallback response, @NotNull final String sender) {

        // Null arguments are rejected before anything else with NullPointerException.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");

        if (log.isTraceEnabled()) {
            log.trace("Received client session subscription GET request for client {}", StructuredArguments.value("clientId", request.getClientId()));
        }

        // Read requests go through checkReadRequest rather than the replica check, and a rejection
        // ends handling without removing any pending entry.
        if (!checkReadRequest(request.getKey(), response, ItemSetHolder.class)) {
            return;
        }

        // The try covers only starting the read and registering the reply; a failure inside the
        // future itself is reported through replyWhenDone, not this catch.
        try {
            final ListenableFuture<ItemSetHolder> future = subscriptionService.getSubscriptions(request.getClientId());
            replyWhenDone(future, response, request.getRequestId());
        } catch (final Throwable e) {
            // Any Throwable thrown synchronously is logged and turned into a FAILED reply, so the
            // caller still receives an answer.
            log.error("Exceptions while handling client session subscription get request.", e);
            response.reply(ResponseStatus.FAILED);
        }
    }
}
