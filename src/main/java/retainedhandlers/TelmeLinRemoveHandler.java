/*
 * Handles a remove request for one topic. After the responsibility check accepts the topic, it
 * sets the stored message's expiry to the request's timestamp. The outcome of that store call is
 * returned through the callback. The parent class receives the registries, id generator and
 * serializer that the check and reply use.
 */
package retainedhandlers;

import RequestHandlers.AbstractRequestHandler2;
import handler.RequestHandler;

import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;

import bucket.BucketRegistry;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;

import responses.ResponseCallback;

import retained3.AsyncRetainedStore;

import telmelin.TelmeLinRemoveRequest;

/**
 * Removes the retained message of one topic on the node that owns the topic's bucket, and from the
 * topic's replicas.
 */
@LazySingleton
public class TelmeLinRemoveHandler extends AbstractRequestHandler2 implements RequestHandler<TelmeLinRemoveRequest> {

    private final @NotNull AsyncRetainedStore telmeLinStore;

    @Inject
    TelmeLinRemoveHandler(final @NotNull AsyncRetainedStore telmeLinStore,
                          final @NotNull @ClusterQualifier BucketRegistry clusterBucketRegistry,
                          final @NotNull @ClusterStoreQualifier BucketRegistry clusterStoreBucketRegistry,
                          final @NotNull ClusterIdGenerator clusterIdGenerator,
                          final @NotNull ClusterContext clusterContext) {
        // Same parent setup as the add handler, with the serializer fixed at injection time.
        super(clusterBucketRegistry, clusterStoreBucketRegistry, clusterIdGenerator, clusterContext.getSerializer().getValue());
        this.telmeLinStore = telmeLinStore;
    }

    @Override
    public void handle(final @NotNull TelmeLinRemoveRequest request,
                       final @NotNull ResponseCallback response,
                       final @NotNull String sender) {
        // This uses the same isResponsible check as adds, with Void as the answer type. When it
        // returns false, nothing is changed and this handler sends no reply itself.
        if (!isResponsible(request.getTopic(), response, Void.class)) {
            return;
        }
        // Removal is done through setExpiryAsync with the request's timestamp, not through a
        // delete call. The reply reports that future's success or failure.
        sendResult(telmeLinStore.setExpiryAsync(request.getTopic(), request.getTimestamp()), response, request.getRequestType());
    }
}
