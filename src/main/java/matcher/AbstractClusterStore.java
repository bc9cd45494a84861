package matcher;

import bucket.BucketRegistry;
import callback.CallbackFactory;
import callback.CountdownCallback;
import cluster5.ClusterMessenger;
import codec.ByteSerializer;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import request.KeyedRequest;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of a store whose entries are owned, by key, by one node of the cluster and replicated to the
 * other nodes that hold the key's bucket.
 */
public abstract class AbstractClusterStore {

    private static final @NotNull Logger log = LoggerFactory.getLogger(AbstractClusterStore.class);

    protected final @NotNull BucketRegistry bucketRegistry;
    protected final @NotNull ClusterMessenger clusterMessenger;
    protected final @NotNull ByteSerializer serializer;

    protected AbstractClusterStore(final @NotNull BucketRegistry bucketRegistry,
                                   final @NotNull ClusterMessenger clusterMessenger,
                                   final @NotNull ByteSerializer serializer) {
        this.bucketRegistry = bucketRegistry;
        this.clusterMessenger = clusterMessenger;
        this.serializer = serializer;
    }

    /** The name of the store, as its logs and tasks name it. */
    protected abstract @NotNull String getStoreName();

    /** The node responsible for the key. */
    protected @Nullable String clusterIdFor(final @NotNull String key) {
        return bucketRegistry.getResponsibleNode(key);
    }

    /**
     * Sends the request to the other nodes that hold the request's key; the future completes when
     * each of them answered (a callback from the factory counts the answers).
     */
    protected <RQ extends KeyedRequest, C extends CountdownCallback<RQ, C>> @NotNull ListenableFuture<Void> dispatch(
            final @NotNull RQ request, final @NotNull CallbackFactory<C> callbackFactory) {
        try {
            final Set<String> nodes = new HashSet<>(clusterMessenger.queryKeys(request.getRequestName(), bucketRegistry.size()));
            final String localNode = clusterMessenger.getClusterName();
            if (localNode != null) {
                nodes.remove(localNode);
            }
            if (nodes.isEmpty()) {
                return Futures.immediateVoidFuture();
            }
            final C callback = callbackFactory.createCallback(nodes.size());
            for (final String node : nodes) {
                clusterMessenger.<Void, RQ>sendRequestToAddress(request, clusterMessenger.lookupAddress(node), Void.class,
                        MoreExecutors.directExecutor()).addCallback(callback);
            }
            return callback.getFuture();
        } catch (final Throwable t) {
            log.debug("Could not replicate a {} store request.", getStoreName(), t);
            return Futures.immediateFailedFuture(t);
        }
    }

    /** Removes every entry of the store, bucket by bucket on the store's keyed executor. */
    protected @NotNull ListenableFuture<Void> clearStore(final @NotNull MessageStore storage, final @NotNull KeyedExecutor keyedExecutor) {
        if (!(storage instanceof BucketClearable)) {
            return Futures.immediateFailedFuture(new UnsupportedOperationException(
                    "The " + getStoreName() + " store cannot be cleared"));
        }
        final List<ListenableFuture<Object>> futures = keyedExecutor.submitToAll(bucket -> {
            ((BucketClearable) storage).clearBucket(bucket);
            return null;
        }, getStoreName() + "-clear");
        return Futures.whenAllSucceed(futures).call(() -> null, MoreExecutors.directExecutor());
    }

    /** A store whose buckets can be emptied one by one. */
    public interface BucketClearable {
        void clearBucket(int bucketIndex);
    }
}
