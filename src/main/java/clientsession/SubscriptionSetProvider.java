/*
 * Supplies, in chunks, the map of every client's subscriptions, keyed by client id with each
 * client's set of subscriptions. The inherited chunked handler calls fetch for each request
 * context and toResponse to combine the collected per-key results. fetch delegates to the store's
 * scan and toResponse wraps everything in an AllSubscribersResponse.
 */
package clientsession;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.clientsession.SubscriptionStore2;

import base.ChunkedRequestHandler;

import app.client.Subscription;

import chunk.ClientState2;
import chunk.RequestContext;
import scan.ScanResult;

import subscription.AllSubscribersRequest;
import subscription.AllSubscribersResponse;

import responses.AbstractResponseMap;

import java.util.Map;
import java.util.Set;

/**
 * The provider for the set of all subscribers over all clients.
 */
@LazySingleton
public class SubscriptionSetProvider extends ChunkedRequestHandler<AllSubscribersRequest, Map<String, @NotNull Set<@NotNull Subscription>>> {

    /**
     * Store whose scan supplies each chunk; the provider holds no other state.
     */
    @NotNull
    private final SubscriptionStore2 subscriptionClient;

    @Inject
    SubscriptionSetProvider(@NotNull final SubscriptionStore2 subscriptionClient) {
        this.subscriptionClient = subscriptionClient;
    }

    @Override
    @NotNull
    protected ListenableFuture<ScanResult<Map<String, @NotNull Set<@NotNull Subscription>>>> fetch(@NotNull final RequestContext requestContext) {
        // The request context is passed to the store unchanged, so the scan determines chunk
        // contents and progress.
        return subscriptionClient.scan(requestContext);
    }

    @Override
    @NotNull
    protected AbstractResponseMap<Map<String, @NotNull Set<@NotNull Subscription>>> toResponse(@NotNull final Map<Integer, ClientState2<Map<String, @NotNull Set<@NotNull Subscription>>>> allResults) {
        // All per-key client states are passed whole to the response map, with no filtering or
        // merging here.
        return new AllSubscribersResponse(allResults);
    }
}
