/*
 * Serves a cluster read of one attribute's raw bytes. getBytes looks up the request's key with the
 * store's get and returns that future unchanged. Both entry points cast to the retrieve request
 * and delegate. The superclass receives the registries, id generator and serializer, and
 * valueClass reports byte arrays as the result type.
 */
package attribute.replication.handlers;

import handler.AbstractDataPresenter;

import attribute.AttributeRetrieveRequest;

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
public class ByteArrayGetRequestHandler extends AbstractDataPresenter {
    private static final Logger logger = LoggerFactory.getLogger(ByteArrayGetRequestHandler.class);

    private final AttributeStore dataService;

    @Inject
    ByteArrayGetRequestHandler(@ClusterQualifier final @NotNull BucketRegistry clusterRegistry,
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
     * The result is the future produced by the store's get, passed on without transformation; only
     * the request's key is used.
     */
    public ListenableFuture<byte[]> getBytes(@NotNull final AttributeRetrieveRequest request, @NotNull final String sender) {
        return dataService.get(request.getKey());
    }

    @Override
    protected final @NotNull Class<byte[]> valueClass() {
        return byte[].class;
    }

    @Override
    public ListenableFuture handleRequest(@NotNull final KeyedRequest request, @NotNull final String sender) {
        // The cast throws ClassCastException for any other keyed request type, so only retrieve
        // requests may be routed here.
        return getBytes((AttributeRetrieveRequest)request, sender);
    }

    @Override
    public ListenableFuture handleMessage(@NotNull final ClusterMessage message, @NotNull final String sender) {
        return getBytes((AttributeRetrieveRequest)message, sender);
    }
}
