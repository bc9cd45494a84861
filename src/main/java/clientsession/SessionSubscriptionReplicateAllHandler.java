/*
 * Applies a bulk replication of many clients' session subscriptions carried in one request. Each
 * nested ClientSessionSubscriptionReplicationRequest becomes one replicateSubscriptions call on
 * SubscriptionStore2. The resulting futures are merged by FutureUtils.mergeFutures, and the merged
 * future is answered through sendResponse with the injected pool executor. No bucket check is made
 * in this handler.
 */
package clientsession;

import subscription.ClientSessionSubscriptionReplicationRequest;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;
import app.clientsession.SubscriptionStore2;
import app.futures.FutureUtils;
import app.guice.annotations.PoolExecutor;
import responses.ResponseCallback;
import subscription.ClientSessionSubscriptionReplicateAllRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler to receive and handle replicate all requests from other cluster nodes.
 *
 */
@LazySingleton
public class SessionSubscriptionReplicateAllHandler extends AbstractRequestHandler implements RequestHandler<ClientSessionSubscriptionReplicateAllRequest> {

    private final Logger logger = LoggerFactory.getLogger(SessionSubscriptionReplicateAllHandler.class);

    private final SubscriptionStore2 subscriptionService;
    private final ListeningExecutorService executor;

    @Inject
    SessionSubscriptionReplicateAllHandler(final SubscriptionStore2 subscriptionService, @PoolExecutor ListeningExecutorService executor) {
        this.subscriptionService = subscriptionService;
        this.executor = executor;
    }

    @Override
    public void handle(@NotNull ClientSessionSubscriptionReplicateAllRequest request,
                       @NotNull ResponseCallback callback,
                       @NotNull String senderClusterNodeId) {
        // checkNotNull throws NullPointerException out of handle, since nothing here catches it.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(senderClusterNodeId, "Sender must not be null");

        if(logger.isTraceEnabled()) {
            logger.trace("Received client session subscription REPLICATE ALL request.");
        }

        ImmutableList.Builder<ListenableFuture<Void>> futureBuilder = ImmutableList.builder();

        // All store calls are started before any result is awaited. An empty subscription list
        // starts no store calls and merges an empty list.
        for(ClientSessionSubscriptionReplicationRequest replication : request.getSubscriptions()) {
            // Client id, subscriptions, payload and sequence number are taken from each nested
            // request as they arrived.
            futureBuilder.add(subscriptionService.replicateSubscriptions(replication.getClientId(), replication.getSubscriptions(), replication.getPayload(), replication.getSequenceNumber()));
        }

        // The single merged future stands for the whole batch, so the sender receives one reply
        // for all clients rather than one per client.
        final ListenableFuture<Void> all = FutureUtils.mergeFutures(futureBuilder.build());

        sendResponse(all, callback, request.getRequestType(), executor);
    }
}
