package matcher;

import bucket.BucketRegistry;
import callback.CallbackFactory;
import callback.CountdownCallback;
import cluster5.ClusterMessenger;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import request.KeyedRequest;

import java.util.List;
import java.util.Set;

/**
 * Base of the cluster-wide session stores: a key is owned by the node its bucket maps to in the
 * bucket registry and kept on a bounded number of nodes, whom requests for it are sent to.
 */
public abstract class AbstractSubscriptionManager {

    protected final @NotNull BucketRegistry bucketRegistry;
    /** The same registry, under the name the owner lookups read it by. */
    protected final @NotNull BucketRegistry clusterQualifier;
    protected final @NotNull ClusterMessenger clusterMessenger;
    /** How many nodes a key's requests go to (the store passes its replica count or query limit). */
    protected final int queryLimit;
    /** The same count, under the name the replica lookups read it by. */
    protected final int replication;

    protected AbstractSubscriptionManager(final @NotNull BucketRegistry bucketRegistry,
                                          final @NotNull ClusterMessenger clusterMessenger,
                                          final int nodeCount) {
        this.bucketRegistry = bucketRegistry;
        this.clusterQualifier = bucketRegistry;
        this.clusterMessenger = clusterMessenger;
        this.queryLimit = nodeCount;
        this.replication = nodeCount;
    }

    /** The node responsible for the key, or null while the registry has no nodes. */
    protected @Nullable String getOwnerNode(final @NotNull String key) {
        return bucketRegistry.getResponsibleNode(key);
    }

    /** The node responsible for the key: where requests about it are (re)sent. */
    public @Nullable String buildKey(final @NotNull String key) {
        return getOwnerNode(key);
    }

    /** The name of the persistence, as used in the names of its tasks. */
    protected @NotNull String getPersistenceName() {
        return getClass().getSimpleName();
    }

    /** Empties every bucket of the store, each on its lane of the executor. */
    protected @NotNull ListenableFuture<Void> clearAll(final @NotNull AbstractClusterStore.BucketClearable store,
                                                      final @NotNull BucketExecutor executor) {
        final List<ListenableFuture<Object>> futures = executor.executeForEachBucket(bucket -> {
            store.clearBucket(bucket);
            return null;
        }, getPersistenceName() + "-clear");
        return Futures.whenAllSucceed(futures).call(() -> null, MoreExecutors.directExecutor());
    }

    /**
     * Sends the request to each of the nodes; the future completes when each of them answered (a
     * callback from the factory counts the answers).
     */
    protected <RQ extends KeyedRequest, C extends CountdownCallback<RQ, C>> @NotNull ListenableFuture<Void> sendRequestToNodes(
            final @NotNull RQ request, final @NotNull CallbackFactory<C> callbackFactory, final @NotNull Set<String> nodes) {
        if (nodes.isEmpty()) {
            return Futures.immediateVoidFuture();
        }
        final C callback = callbackFactory.createCallback(nodes.size());
        for (final String node : nodes) {
            clusterMessenger.<Void, RQ>sendRequestToAddress(request, clusterMessenger.lookupAddress(node), Void.class,
                    MoreExecutors.directExecutor()).addCallback(callback);
        }
        return callback.getFuture();
    }
}
