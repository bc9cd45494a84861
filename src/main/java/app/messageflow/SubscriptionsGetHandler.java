/*
 * Cluster data handler that reads the packet ids stored for a name in the flow store and wraps
 * them in a PacketIdResult. The keyed and unkeyed entry points both cast the request to
 * IxveNiaPollAllRequest and delegate to fetchSubscriptions, which transforms the store's future.
 * resultType reports PacketIdResult to the base class, which is configured with the two bucket
 * registries, the id generator and the configured replica count.
 */
package app.messageflow;

import request.KeyedRequest;
import request.ClusterMessage;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.flow.AsyncFlowStore;
import app.flow.PacketIdResult;
import handler.AbstractDataPresenter;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import bucket.BucketRegistry;
import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import ixvenia.IxveNiaPollAllRequest;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionsGetHandler extends AbstractDataPresenter {

    private static final Logger logger = LoggerFactory.getLogger(SubscriptionsGetHandler.class);

    @NotNull
    private final AsyncFlowStore store;

    @Inject
    protected SubscriptionsGetHandler(
            @ClusterQualifier @NotNull BucketRegistry clusterBucketRegistry,
            @ClusterStoreQualifier @NotNull BucketRegistry storeBucketRegistry,
            @NotNull ClusterIdGenerator idGenerator,
            @NotNull ClusterContext clusterContext,
            @NotNull AsyncFlowStore store) {

        // The replica count is read once from the cluster configuration at construction and handed
        // to the base class.
        super(clusterBucketRegistry, storeBucketRegistry, idGenerator, clusterContext.getClusterConfiguration().getReplicaCount(), logger);

        this.store = store;
    }

    @NotNull
    public ListenableFuture<PacketIdResult> fetchSubscriptions(@NotNull final IxveNiaPollAllRequest request,
                                                               @NotNull final String sender) {

        // The transform runs on the direct executor, so PacketIdResult is built on the thread
        // completing the store future; a failed store future passes its failure through
        // untransformed.
        return Futures.transform(
                store.getPacketIds(request.getName()),
                PacketIdResult::new,
                MoreExecutors.directExecutor()
        );
    }

    @NotNull
    @Override
    protected Class<PacketIdResult> resultType() {
        // Tells the base class which type the returned futures carry, matching the PacketIdResult
        // built in fetchSubscriptions.
        return PacketIdResult.class;
    }

    @NotNull
    @Override
    public ListenableFuture executeKeyedRequest(@NotNull final KeyedRequest request, @NotNull final String sender) {
        // Unchecked cast: a keyed request that is not an IxveNiaPollAllRequest throws
        // ClassCastException.
        return fetchSubscriptions((IxveNiaPollAllRequest) request, sender);
    }

    @NotNull
    @Override
    public ListenableFuture executeRequest(@NotNull final ClusterMessage request, @NotNull final String sender) {
        // Same cast and delegation as the keyed entry point, so both paths behave identically.
        return fetchSubscriptions((IxveNiaPollAllRequest) request, sender);
    }
}
