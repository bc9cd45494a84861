/*
 * Keeps a local, queryable copy of the cluster's shared subscriptions. loadAll asks the source for
 * every bucket at once and hands each bucket's result to a CollectingCallback, which runs on the
 * executor and receives a future of its own for that bucket. persist writes a set of keys in one
 * transaction. The query, neighbor and count methods read "SharedSubscription" entities in
 * read-only transactions, narrowed by filterEntities. persist, query, findNeighbors and count each
 * fetch the entity store first and do nothing, or return an empty answer, while it is null.
 */
package cluster.sharedsubscription;

import app.futures.FutureUtils;
import app.persistence.EntityQuery;
import app.query.EntityCounter;
import app.query.NeighborFinder;
import app.subscription.SharedSubscriptionQuery;
import app.subscription.SharedSubscriptionWriter;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.shared.data.sort.SortDirection;
import config2.ConfigReader;
import controlcenter.model.CountingEventBus;
import executors.SharedSubscriptionInformationExecutor;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.StoreTransaction;
import persistence.AbstractPersistence;
import persistence.CollectingCallback;
import persistence.KeyValuePair;
import persistence.MetricsRegistry;
import storage.DataDirectory;

import javax.inject.Inject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The control center's snapshot of the cluster's shared subscriptions: loaded bucket by bucket
 * from the shared subscription source, stored as "SharedSubscription" entities and queried page
 * by page (the shared subscription counterpart of retained2.TelmeLinPersistence).
 */
public class SharedSubscriptionPersistence extends AbstractPersistence implements EntityQuery<SharedSubscriptionKey> {

    private final @NotNull SharedSubscriptionSource source;
    private final @NotNull CountingEventBus metrics;
    private final @NotNull ListeningExecutorService executor;
    /**
     * The number of buckets loadAll walks, 0 to bucketCount - 1, read once from
     * "persistence.bucket.count".
     */
    private final int bucketCount;

    @Inject
    public SharedSubscriptionPersistence(
            final @NotNull ConfigReader configReader,
            final @NotNull SharedSubscriptionSource source,
            final @NotNull CountingEventBus metrics,
            @SharedSubscriptionInformationExecutor final @NotNull ListeningExecutorService executor,
            final @NotNull DataDirectory dataDirectory,
            final @NotNull MetricsRegistry metricsRegistry) {
        super(
                configReader,
                dataDirectory,
                metricsRegistry,
                configReader.getString("control-center.shared-subscription.persistence.name"),
                "/tmp/snapshot/shared-subscriptions");
        this.source = source;
        this.metrics = metrics;
        this.executor = executor;
        this.bucketCount = configReader.getInt("persistence.bucket.count");
    }

    @Override
    public void persist(@NotNull final Set<SharedSubscriptionKey> items) {
        final PersistentEntityStore persistentEntityStore = persistenceProvider.get();
        if (persistentEntityStore != null) {
            persistentEntityStore.executeInTransaction(new SharedSubscriptionWriter(items));
        }
    }

    @Override
    public @NotNull ListenableFuture<Void> loadAll() {
        // Runs before any bucket is fetched, so whatever the base class does here is in place
        // before a result callback can fire.
        ensureStarted();
        final List<ListenableFuture<Set<SharedSubscriptionKey>>> futures = new ArrayList<>(bucketCount);
        // Every fetch is started before any callback is attached, so the buckets can load side by
        // side; with 64 buckets, 64 fetches are issued in this loop.
        for (int bucket = 0; bucket < bucketCount; bucket++) {
            futures.add(source.fetchBucket(bucket));
        }
        final ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();
        // One counter and the bucket total are handed to every callback of this load; because the
        // counter is created fresh on each call, two loads do not share progress.
        final AtomicInteger count = new AtomicInteger(0);
        for (final ListenableFuture<Set<SharedSubscriptionKey>> bucketFuture : futures) {
            // Each bucket gets its own future, which its callback is given to complete; the raw
            // bucket future is never returned.
            final SettableFuture<Void> persistenceFuture = SettableFuture.create();
            Futures.addCallback(
                    bucketFuture,
                    new CollectingCallback<>(persistenceFuture, this, metrics, count, "shared-subscriptions", futures.size()),
                    executor);
            builder.add(persistenceFuture);
        }
        // The caller gets a single future over all the per-bucket persistence futures rather than
        // over the fetches; with zero buckets that list is empty.
        return FutureUtils.combine(builder.build());
    }

    @Override
    @SuppressWarnings("unchecked")
    public @NotNull List<SharedSubscriptionKey> query(final int offset, final int limit, @Nullable final String sortProperty,
                                                      @Nullable final SortDirection sortDirection, @NotNull final Map<String, Object> filter) {
        final PersistentEntityStore persistentEntityStore = persistenceProvider.get();
        if (persistentEntityStore != null) {
            // The unchecked cast relies on SharedSubscriptionQuery producing a list of keys for
            // the page given by offset and limit.
            return (List<SharedSubscriptionKey>) persistentEntityStore.computeInReadonlyTransaction(
                    new SharedSubscriptionQuery(sortProperty, sortDirection, offset, limit, filter, this));
        }
        // Without a store the page is empty, not an error.
        return new ArrayList<>();
    }

    @Override
    @SuppressWarnings("unchecked")
    public @NotNull KeyValuePair<String, String> findNeighbors(@NotNull final String targetValue, @Nullable final String sortProperty,
                                                               @Nullable final SortDirection sortDirection, @NotNull final Map<String, Object> filter) {
        final PersistentEntityStore persistentEntityStore = persistenceProvider.get();
        if (persistentEntityStore != null) {
            // Neighbors are looked up among "SharedSubscription" entities by their "Topic"
            // property.
            return (KeyValuePair<String, String>) persistentEntityStore.computeInReadonlyTransaction(
                    new NeighborFinder(targetValue, sortProperty, sortDirection, filter, this, "SharedSubscription", "Topic"));
        }
        // Without a store neither neighbor exists, so both sides are null.
        return new KeyValuePair<>(null, null);
    }

    @Override
    public @NotNull Integer count(@NotNull final Map<String, Object> filter) {
        final PersistentEntityStore persistentEntityStore = persistenceProvider.get();
        if (persistentEntityStore != null) {
            // The result goes through Number, so any numeric answer from EntityCounter becomes an
            // int.
            return ((Number) persistentEntityStore.computeInReadonlyTransaction(new EntityCounter(filter, this, "SharedSubscription"))).intValue();
        }
        return 0;
    }

    @Override
    public @NotNull EntityIterable filter(@NotNull final StoreTransaction transaction, @NotNull final Map<String, Object> filter) {
        // Both filter entry points share the same matching.
        return filterEntities(transaction, filter);
    }

    @Override
    public @NotNull EntityIterable filterEntities(@NotNull final StoreTransaction transaction, @NotNull final Map<String, Object> filter) {
        EntityIterable result = null;
        for (final Map.Entry<String, Object> entry : filter.entrySet()) {
            // Each entry is a prefix match on the property named by its key, using the value's
            // toString; {"Topic": "$share/g"} keeps the entities whose Topic starts with
            // "$share/g".
            final EntityIterable matching = transaction.findStartingWith("SharedSubscription", entry.getKey(), entry.getValue().toString());
            // Further entries are intersected, so an entity must match every entry.
            result = result == null ? matching : result.intersect(matching);
        }
        // An empty filter leaves result null, which matches every "SharedSubscription" entity.
        return result == null ? transaction.getAll("SharedSubscription") : result;
    }
}
