/*
 * Answers a cluster read of one attribute's item bundle. It looks up the request's attribute key
 * in the attribute store and hands back the store's future unchanged. Both entry points,
 * handleRequest for keyed requests and handleMessage for cluster messages, cast their argument to
 * an attribute retrieve request and funnel into getAttribute, so either path yields the same
 * lookup. The bucket registries, the id generator and the serializer taken from the cluster
 * context go only to the superclass; this class keeps just the store.
 */
package attribute.replication.handlers;

import handler.AbstractDataPresenter;

import attribute.AttributeRetrieveAttributeRequest;

import attributestore.AttributeStore;
import attributestore.ItemBundle;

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
public class AttributeGetRequestHandler extends AbstractDataPresenter {
    private static final Logger logger = LoggerFactory.getLogger(AttributeGetRequestHandler.class);

    private final AttributeStore dataService;

    @Inject
    AttributeGetRequestHandler(@ClusterQualifier final @NotNull BucketRegistry clusterRegistry,
                               @ClusterStoreQualifier final @NotNull BucketRegistry clusterStoreRegistry,
                               final @NotNull ClusterIdGenerator clusterIdGenerator,
                               final @NotNull ClusterContext clusterContext,
                               final @NotNull AttributeStore dataService) {
        // The serializer is taken out of the cluster context with get() once, at injection time,
        // and the superclass keeps that instance.
        super(clusterRegistry,
                clusterStoreRegistry,
                clusterIdGenerator,
                clusterContext.getSerializer().get(),
                logger);
        this.dataService = dataService;
    }

    /**
     * The future comes straight from the store, with no logging or transformation added here; the
     * lookup uses only the attribute key.
     */
    public ListenableFuture<ItemBundle> getAttribute(@NotNull final AttributeRetrieveAttributeRequest request, @NotNull final String sender) {
        return dataService.getItemBundle(request.getAttributeKey());
    }


    @Override
    protected @NotNull Class<ItemBundle> valueClass() {
        return ItemBundle.class;
    }

    @Override
    public ListenableFuture handleRequest(@NotNull final KeyedRequest request, @NotNull final String sender) {
        // The cast throws ClassCastException for any other kind of keyed request, so routing must
        // deliver only attribute retrieve requests to this handler.
        return getAttribute((AttributeRetrieveAttributeRequest)request, sender);
    }

    @Override
    public ListenableFuture handleMessage(@NotNull final ClusterMessage message, @NotNull final String sender) {
        return getAttribute((AttributeRetrieveAttributeRequest)message, sender);
    }
}
