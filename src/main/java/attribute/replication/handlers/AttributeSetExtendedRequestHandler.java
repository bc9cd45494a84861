/*
 * Applies a replicated attribute write sent by another node. The value is merged into the
 * attribute store under the request's compound key, together with the request's timestamp and
 * version. handleRequest and handleMessage both cast to the replicate-store request and delegate
 * to setAttributesExtended, which returns the store's mergePut future as is. Construction passes
 * the registries, id generator and serializer to the superclass and keeps only the store.
 */
package attribute.replication.handlers;

import handler.AbstractAttributeReplicationHandler;

import attribute.AttributeReplicateStoreRequest;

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
public class AttributeSetExtendedRequestHandler extends AbstractAttributeReplicationHandler {
    private static final Logger logger = LoggerFactory.getLogger(AttributeSetExtendedRequestHandler.class);

    private final AttributeStore dataService;

    @Inject
    AttributeSetExtendedRequestHandler(@ClusterQualifier final @NotNull BucketRegistry clusterRegistry,
                                       @ClusterStoreQualifier final @NotNull BucketRegistry clusterStoreRegistry,
                                       final @NotNull ClusterIdGenerator clusterIdGenerator,
                                       final @NotNull ClusterContext clusterContext,
                                       final @NotNull AttributeStore dataService) {
        // The serializer is taken out of the cluster context with get() here, once per handler
        // instance.
        super(clusterRegistry,
                clusterStoreRegistry,
                clusterIdGenerator,
                clusterContext.getSerializer().get(),
                logger);

        this.dataService = dataService;
    }


    /**
     * Timestamp and version are passed along unchanged, so whether an existing entry is replaced
     * is decided inside mergePut; the future completes with no value.
     */
    public ListenableFuture<Void> setAttributesExtended(@NotNull final AttributeReplicateStoreRequest request, @NotNull final String sender) {
        return dataService.mergePut(
                request.getCompoundKey(),
                request.getValue(),
                request.getTimestamp(),
                request.getVersion());
    }

    @Override
    public ListenableFuture handleRequest(@NotNull final KeyedRequest request, @NotNull final String sender) {
        // The cast throws ClassCastException for any other keyed request type, so only
        // replicate-store requests may be routed here.
        return setAttributesExtended((AttributeReplicateStoreRequest)request, sender);
    }

    @Override
    public ListenableFuture handleMessage(@NotNull final ClusterMessage message, @NotNull final String sender) {
        return setAttributesExtended((AttributeReplicateStoreRequest)message, sender);
    }
}
