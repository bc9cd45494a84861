/*
 * Applies a replicated deletion sent by another node. setAttributes calls the store's mergeDelete
 * with the request's compound key, timestamp and version, and returns that future unchanged.
 * handleRequest and handleMessage cast to the replicate-delete request and delegate. The
 * superclass receives the registries, id generator and serializer, while this class keeps only the
 * store.
 */
package attribute.replication.handlers;

import handler.AbstractAttributeReplicationHandler;

import attribute.AttributeReplicateDeleteRequest;

import attributestore.AttributeStore;

import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import bucket.BucketRegistry;

import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;

import request.ClusterMessage;
import request.KeyedRequest;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class AttributeSetRequestHandler extends AbstractAttributeReplicationHandler {
    private static final Logger logger = LoggerFactory.getLogger(AttributeSetRequestHandler.class);

    private final AttributeStore dataService;

    @Inject
    AttributeSetRequestHandler(@ClusterQualifier final @NotNull BucketRegistry clusterRegistry,
                               @ClusterStoreQualifier final @NotNull BucketRegistry clusterStoreRegistry,
                               final @NotNull ClusterIdGenerator clusterIdGenerator,
                               final @NotNull ClusterContext clusterContext,
                               final @NotNull AttributeStore dataService) {
        super(clusterRegistry,
                clusterStoreRegistry,
                clusterIdGenerator,
                clusterContext.getSerializer().get(),
                logger);

        this.dataService = dataService;
    }

    /**
     * Unlike the replicated write path, no value is passed; only key, timestamp and version reach
     * mergeDelete, and the store decides the outcome from them.
     */
    public ListenableFuture<Void> setAttributes(@NotNull final AttributeReplicateDeleteRequest request, @NotNull final String sender) {
        return dataService.mergeDelete(
                request.getCompoundKey(),
                request.getTimestamp(),
                request.getVersion());
    }

    @Override
    public ListenableFuture handleRequest(@NotNull final KeyedRequest request, @NotNull final String sender) {
        // The cast throws ClassCastException for any other keyed request type, so only
        // replicate-delete requests may be routed here.
        return setAttributes((AttributeReplicateDeleteRequest)request, sender);
    }

    @Override
    public ListenableFuture handleMessage(@NotNull final ClusterMessage message, @NotNull final String sender) {
        return setAttributes((AttributeReplicateDeleteRequest)message, sender);
    }
}
