/*
 * Cluster data handler that, for an IxveNiaPutRequest, writes the message's client id and packet
 * ids into the flow store and returns the store's future. Both the keyed and unkeyed entry points
 * cast the incoming request to IxveNiaPutRequest and delegate to removeSubscription, so any other
 * request type fails with ClassCastException. The base class receives both bucket registries, the
 * id generator and the replica count.
 */
package app.messageflow;

import request.KeyedRequest;
import request.ClusterMessage;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.flow.AsyncFlowStore;
import handler.AbstractDataPresenter;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import bucket.BucketRegistry;
import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import ixvenia.IxveNiaPutRequest;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionRemoveHandler extends AbstractDataPresenter {

    private static final Logger logger = LoggerFactory.getLogger(SubscriptionRemoveHandler.class);

    @NotNull
    private AsyncFlowStore store;

    @Inject
    protected SubscriptionRemoveHandler(
            @ClusterQualifier @NotNull BucketRegistry clusterBucketRegistry,
            @ClusterStoreQualifier @NotNull BucketRegistry storeBucketRegistry,
            @NotNull ClusterIdGenerator idGenerator,
            @NotNull ClusterContext clusterContext,
            @NotNull AsyncFlowStore store) {

        // The replica count is read from the cluster configuration once, at construction, and
        // passed to the base class together with this class's logger.
        super(clusterBucketRegistry, storeBucketRegistry, idGenerator, clusterContext.getClusterConfiguration().getReplicaCount(), logger);

        this.store = store;
    }

    @NotNull
    public ListenableFuture<Void> removeSubscription(@NotNull final IxveNiaPutRequest request,
                                                     @NotNull final String sender) {

        // Stores the message's packet ids under its client id through setIds and returns that
        // future unchanged; the sender argument is not used.
        return store.setIds(request.getMessage().getClientId(), request.getMessage().getPacketIds());
    }

    @NotNull
    @Override
    protected Class<Void> resultType() {
        // Void matches the value type of the future returned by setIds.
        return Void.class;
    }

    @NotNull
    @Override
    public ListenableFuture executeKeyedRequest(@NotNull KeyedRequest request, @NotNull String sender) {
        // Unchecked cast: a keyed request of another type throws ClassCastException here.
        return removeSubscription((IxveNiaPutRequest) request, sender);
    }

    @NotNull
    @Override
    public ListenableFuture executeRequest(@NotNull final ClusterMessage request, @NotNull final String sender) {
        // Same cast and delegation as the keyed path, so both entry points share one behaviour.
        return removeSubscription((IxveNiaPutRequest) request, sender);
    }
}
