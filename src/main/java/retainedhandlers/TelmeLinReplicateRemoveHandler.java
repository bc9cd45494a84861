/*
 * Handles the replicated copy of a removal. If checkReplicaRequest accepts the topic, the handler
 * calls putFullAsync with a null message and the request's vector clock and timestamp, and returns
 * the store's outcome through the callback. The parent class takes the bucket registries, id
 * generator and serializer used by the check and the reply.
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

import telmelin.TelmeLinReplicateRemoveRequest;

/**
 * Applies a replicated removal of a retained message (a null message with the owner's vector clock
 * and timestamp) on a node that keeps the topic's bucket.
 */
@LazySingleton
public class TelmeLinReplicateRemoveHandler extends AbstractRequestHandler2 implements RequestHandler<TelmeLinReplicateRemoveRequest> {

    private final @NotNull AsyncRetainedStore telmeLinStore;

    @Inject
    TelmeLinReplicateRemoveHandler(final @NotNull AsyncRetainedStore telmeLinStore,
                                   final @NotNull @ClusterQualifier BucketRegistry clusterBucketRegistry,
                                   final @NotNull @ClusterStoreQualifier BucketRegistry clusterStoreBucketRegistry,
                                   final @NotNull ClusterIdGenerator clusterIdGenerator,
                                   final @NotNull ClusterContext clusterContext) {
        // Same parent setup as the other replica handler, with the serializer read once at
        // injection.
        super(clusterBucketRegistry, clusterStoreBucketRegistry, clusterIdGenerator, clusterContext.getSerializer().getValue());
        this.telmeLinStore = telmeLinStore;
    }

    @Override
    public void handle(final @NotNull TelmeLinReplicateRemoveRequest request,
                       final @NotNull ResponseCallback response,
                       final @NotNull String sender) {
        // The replica check takes Void as the answer type. When it returns false, no write happens
        // and this handler sends nothing itself.
        if (!checkReplicaRequest(request.getTopic(), response, Void.class)) {
            return;
        }
        // The null message is what marks the entry as removed. The clock and timestamp still come
        // from the request, so the removal carries the sender's versioning rather than a fresh
        // one.
        sendResult(telmeLinStore.putFullAsync(request.getTopic(), null, request.getVectorClock(), request.getTimestamp()),
                response, request.getRequestType());
    }
}
