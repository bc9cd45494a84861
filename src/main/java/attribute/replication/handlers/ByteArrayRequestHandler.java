/*
 * Removes one attribute from the store by key and returns the store's byte-array future from that
 * removal. fetchBytes calls remove with the request's key, so every call through either entry
 * point changes the store rather than only reading it. handleRequest and handleMessage cast to the
 * delete request and delegate. valueClass reports byte arrays to the superclass.
 */
package attribute.replication.handlers;

import handler.AbstractDataPresenter;

import attribute.AttributeDeleteRequest;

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
public class ByteArrayRequestHandler extends AbstractDataPresenter {
    private static final Logger logger = LoggerFactory.getLogger(ByteArrayRequestHandler.class);

    private final AttributeStore dataService;

    @Inject
    ByteArrayRequestHandler(@ClusterQualifier final @NotNull BucketRegistry clusterRegistry,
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
     * A repeated call for the same key issues a second remove; what that future then holds is
     * decided by the store.
     */
    public ListenableFuture<byte[]> fetchBytes(@NotNull final AttributeDeleteRequest request, @NotNull final String sender) {
        return dataService.remove(request.getKey());
    }

    @Override
    protected final @NotNull Class<byte[]> valueClass() {
        return byte[].class;
    }

    @Override
    public ListenableFuture handleRequest(@NotNull final KeyedRequest request, @NotNull final String sender) {
        // The cast throws ClassCastException for any other keyed request type, so only delete
        // requests may be routed here.
        return fetchBytes((AttributeDeleteRequest)request, sender);
    }

    @Override
    public ListenableFuture handleMessage(@NotNull final ClusterMessage message, @NotNull final String sender) {
        return fetchBytes((AttributeDeleteRequest)message, sender);
    }
}
