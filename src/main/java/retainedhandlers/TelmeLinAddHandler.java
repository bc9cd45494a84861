/*
 * Handles an add request for one topic. It first checks that this node is responsible for the
 * topic's bucket. Only then does it store the message with the request's timestamp and send the
 * store's outcome back through the callback. The parent class receives both bucket registries, the
 * cluster id generator and the cluster's serializer, and it performs the responsibility check and
 * the reply.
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

import telmelin.TelmeLinAddRequest;

/**
 * Stores the retained message of an add request on the node that owns the topic's bucket.
 */
@LazySingleton
public class TelmeLinAddHandler extends AbstractRequestHandler2 implements RequestHandler<TelmeLinAddRequest> {

    private final @NotNull AsyncRetainedStore telmeLinStore;

    @Inject
    TelmeLinAddHandler(final @NotNull AsyncRetainedStore telmeLinStore,
                       final @NotNull @ClusterQualifier BucketRegistry clusterBucketRegistry,
                       final @NotNull @ClusterStoreQualifier BucketRegistry clusterStoreBucketRegistry,
                       final @NotNull ClusterIdGenerator clusterIdGenerator,
                       final @NotNull ClusterContext clusterContext) {
        // The serializer is taken from the cluster context once here, so the handler keeps the one
        // in effect at injection time.
        super(clusterBucketRegistry, clusterStoreBucketRegistry, clusterIdGenerator, clusterContext.getSerializer().getValue());
        this.telmeLinStore = telmeLinStore;
    }

    @Override
    public void handle(final @NotNull TelmeLinAddRequest request,
                       final @NotNull ResponseCallback response,
                       final @NotNull String sender) {
        // When the check returns false, this handler returns without touching the store and sends
        // no reply of its own. Any answer on that path is left to the check, which receives the
        // callback and the expected answer type.
        if (!isResponsible(request.getTopic(), response, Void.class)) {
            return;
        }
        sendResult(telmeLinStore.putAsync(request.getTopic(), request.getMessage(), request.getTimestamp()), response, request.getRequestType());
    }
}
