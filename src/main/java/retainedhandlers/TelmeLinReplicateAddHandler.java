/*
 * Handles the replicated copy of an add. checkReplicaRequest, not the owner's responsibility
 * check, decides whether this node takes it. The message is stored with the vector clock and
 * timestamp carried in the request, and the store's outcome is returned through the callback. The
 * parent class gets the bucket registries, id generator and serializer.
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

import telmelin.TelmeLinReplicateAddRequest;

/**
 * Stores a replicated retained message on a node that keeps the topic's bucket, with the vector
 * clock and timestamp of the owner.
 */
@LazySingleton
public class TelmeLinReplicateAddHandler extends AbstractRequestHandler2 implements RequestHandler<TelmeLinReplicateAddRequest> {

    private final @NotNull AsyncRetainedStore telmeLinStore;

    @Inject
    TelmeLinReplicateAddHandler(final @NotNull AsyncRetainedStore telmeLinStore,
                                final @NotNull @ClusterQualifier BucketRegistry clusterBucketRegistry,
                                final @NotNull @ClusterStoreQualifier BucketRegistry clusterStoreBucketRegistry,
                                final @NotNull ClusterIdGenerator clusterIdGenerator,
                                final @NotNull ClusterContext clusterContext) {
        // The serializer and registries passed here are the ones the replica check and the reply
        // depend on.
        super(clusterBucketRegistry, clusterStoreBucketRegistry, clusterIdGenerator, clusterContext.getSerializer().getValue());
        this.telmeLinStore = telmeLinStore;
    }

    @Override
    public void handle(final @NotNull TelmeLinReplicateAddRequest request,
                       final @NotNull ResponseCallback response,
                       final @NotNull String sender) {
        // Replica requests go through checkReplicaRequest, so a node that holds the bucket as a
        // replica can accept them. On false the handler returns without storing or replying
        // itself.
        if (!checkReplicaRequest(request.getTopic(), response, Void.class)) {
            return;
        }
        // putFullAsync takes the sender's vector clock and timestamp as given, instead of the put
        // with a timestamp only that the add handler uses.
        sendResult(telmeLinStore.putFullAsync(request.getTopic(), request.getMessage(), request.getVectorClock(), request.getTimestamp()),
                response, request.getRequestType());
    }
}
