/*
 * Adds a batch of subscriptions for one client on the node responsible for its key and returns the
 * resulting vector clocks to the caller. After null checks and a trace log, the inherited
 * checkRequest decides whether this node may serve the key. On rejection the method simply
 * returns. Otherwise the store's add future is mapped into a ClientSessionSubscriptionList, which
 * replyWhenDone sends back under the request id.
 */
package clientsession;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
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

import subscription.ClientSessionSubscriptionBatchedAddRequest;
import subscription.ClientSessionSubscriptionList;

import responses.ResponseCallback;

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class BatchedSubscriptionAddHandler extends AbstractRequestHandler2 implements RequestHandler<ClientSessionSubscriptionBatchedAddRequest> {

    private static final Logger log = LoggerFactory.getLogger(BatchedSubscriptionAddHandler.class);

    /**
     * Store that performs the add and yields the updated vector clocks.
     */
    private final SubscriptionStore2 subscriptionService;

    @Inject
    BatchedSubscriptionAddHandler(final SubscriptionStore2 subscriptionService,
                                  @ClusterQualifier final BucketRegistry clusterRegistry,
                                  @ClusterStoreQualifier final BucketRegistry clusterStoreRegistry,
                                  final ClusterIdGenerator clusterIdGenerator,
                                  final ClusterContext clusterContext) {

        // The serializer is resolved from the cluster context once here and passed to the base
        // class with the registries and id generator.
        super(clusterRegistry, clusterStoreRegistry, clusterIdGenerator, clusterContext.getSerializer().get());
        this.subscriptionService = subscriptionService;
    }

    @Override
    public void handle(@NotNull final ClientSessionSubscriptionBatchedAddRequest request, @NotNull final ResponseCallback response, @NotNull final String sender) {
        // Null arguments are rejected immediately with NullPointerException.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");

        if (log.isTraceEnabled()) {
            log.trace("Received client session subscription BATCHED ADD request for client {}", StructuredArguments.value("clientId", request.getClientId()));
        }

        // A rejected key ends handling here without touching the store, and unlike the replica
        // handlers no pending entry is removed.
        if (!checkRequest(request.getKey(), response, Void.class)) {
            return;
        }

        // transformAsync wraps the store's vector-clock result in a ClientSessionSubscriptionList
        // on the completing thread. A failed add future passes its failure through unchanged, so
        // the reply path sees the original error.
        final ListenableFuture<ClientSessionSubscriptionList> addFuture =  Futures.transformAsync(
                subscriptionService.addSubscriptions(request.getClientId(), request.getSubscriptions()),
                updatedVectorClocks -> Futures.immediateFuture(new ClientSessionSubscriptionList(updatedVectorClocks)),
                MoreExecutors.directExecutor());

        // replyWhenDone answers with the wrapped list, or the failure, once the transformed future
        // completes.
        replyWhenDone(addFuture, response, request.getRequestId());
    }
}
