/*
 * Stores retained message records in an Xodus entity store under the entity type "TelmeLin" and
 * answers paged, sorted and filtered queries on them. loadAll pulls every record set from
 * AsyncRetainedStore and hands each set to a CollectingCallback that runs on the retained
 * information executor and is given this object. The query, neighbour and count methods each fetch
 * the store from persistenceProvider and run a read-only transaction through a helper that also
 * receives this object, which provides filtering through filter and filterEntities. Every store
 * access copes with a null store by doing nothing or returning an empty result.
 */
package retained2;

import app.futures.FutureUtils;

import app.query.EntityCounter;

import app.query.NeighborFinder;

import storage.DataDirectory;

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

import persistence.AbstractPersistence;
import persistence.CollectingCallback;
import app.persistence.EntityQuery;
import persistence.KeyValuePair;

import executors.RetainedInformationExecutor;

import persistence.MetricsRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.StoreTransaction;

import persistence.retained.RetainedMessageQuery;
import persistence.retained.RetainedMessageWriter;

import retained3.AsyncRetainedStore;

public class TelmeLinPersistence extends AbstractPersistence implements EntityQuery<EntryRecord> {

    private final @NotNull AsyncRetainedStore bucketSource;
    private final @NotNull CountingEventBus metrics;
    private final @NotNull ListeningExecutorService executor;

    @Inject
    public TelmeLinPersistence(
            final @NotNull ConfigReader configReader,
            final @NotNull AsyncRetainedStore bucketSource,
            final @NotNull CountingEventBus metrics,
            @RetainedInformationExecutor final @NotNull ListeningExecutorService executor,
            final @NotNull DataDirectory dataDirectory,
            final @NotNull MetricsRegistry metricsRegistry) {
        // The store name comes from configuration and the snapshot directory is fixed; both go to
        // AbstractPersistence, whose persistenceProvider field the methods below use.
        super(
                configReader,
                dataDirectory,
                metricsRegistry,
                configReader.getString("control-center.retained-messages.persistence.name"),
                "/tmp/snapshot/retained");
        this.bucketSource = bucketSource;
        this.metrics = metrics;
        this.executor = executor;
    }

    @Override
    public void persist(@NotNull final Set<EntryRecord> items) {
        // With no store the items are dropped without error; otherwise all of them are written in
        // a single transaction.
        PersistentEntityStore persistentEntityStore = persistenceProvider.get();
        if (persistentEntityStore != null) {
            persistentEntityStore.executeInTransaction(new RetainedMessageWriter(items));
        }
    }

    @Override
    public @NotNull ListenableFuture<Void> loadAll() {
        // ensureStarted runs first, before any listing future is created.
        ensureStarted();
        return combineFutures(bucketSource.listAllAsync());
    }

    private @NotNull ListenableFuture<Void> combineFutures(@NotNull final List<ListenableFuture<Set<EntryRecord>>> futures) {
        final ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();
        // One counter shared by every callback, passed together with futures.size() so each
        // callback has the running tally and the total number of sets.
        final AtomicInteger telmeLinCount = new AtomicInteger(0);
        for (ListenableFuture<Set<EntryRecord>> retainedMessagesFuture: futures) {
            // Each source future gets its own SettableFuture, completed by its CollectingCallback;
            // the callback runs on executor, not on the thread that finished the listing.
            final SettableFuture<Void> persistenceFuture = SettableFuture.create();
            Futures.addCallback(
                    retainedMessagesFuture,
                    new CollectingCallback<>(
                            persistenceFuture,
                            this,
                            metrics,
                            telmeLinCount,
                            "retained",
                            futures.size()),
                    executor);
            builder.add(persistenceFuture);
        }
        return FutureUtils.combine(builder.build());
    }

    @Override
    public @NotNull List<EntryRecord> query(final int offset, final int limit, @Nullable final String sortProperty, @Nullable final SortDirection sortDirection, @NotNull final Map<String, Object> filter) {
        PersistentEntityStore persistentEntityStore = persistenceProvider.get();
        if (persistentEntityStore != null) {
            // offset and limit page the result, the sort property and direction may be null, and
            // the query is given this object to apply the filter.
            return persistentEntityStore.computeInReadonlyTransaction(new RetainedMessageQuery(sortProperty, sortDirection, offset, limit, filter, this));
        }
        // Without a store the result is an empty, mutable list rather than null.
        return new ArrayList<>();
    }

    @Override
    public @NotNull KeyValuePair<String, String> findNeighbors(@NotNull final String targetValue, @Nullable final String sortProperty, @Nullable final SortDirection sortDirection, @NotNull Map<String, Object> filter) {
        PersistentEntityStore persistentEntityStore = persistenceProvider.get();
        if (persistentEntityStore != null) {
            // Neighbours are searched by the "Topic" property of "TelmeLin" entities; with no
            // store both sides of the pair are null.
            return persistentEntityStore.computeInReadonlyTransaction(new NeighborFinder(targetValue, sortProperty, sortDirection, filter, this, "TelmeLin", "Topic"));
        }
        return new KeyValuePair<>(null, null);
    }

    @Override
    public @NotNull Integer count(@NotNull Map<String, Object> filter) {
        PersistentEntityStore persistentEntityStore = persistenceProvider.get();
        if (persistentEntityStore != null) {
            // The counter's result is narrowed with intValue(); no store counts as 0.
            return persistentEntityStore.computeInReadonlyTransaction(new EntityCounter(filter, this, "TelmeLin")).intValue();
        }
        return 0;
    }

    @Override
    public @NotNull EntityIterable filter(@NotNull final StoreTransaction transaction, @NotNull Map<String, Object> filter) {
        return filterEntities(transaction, filter);
    }

    @Override
    public @NotNull EntityIterable filterEntities(@NotNull final StoreTransaction transaction, @NotNull Map<String, Object> filter) {
        List<EntityIterable> iterableList = new ArrayList<>();
        for (String key : filter.keySet()) {
            // Each key is a property name matched by prefix against the value's toString(), so
            // every filter value must be non-null. Example: {"Topic": "a/"} matches topics "a/b"
            // and "a/c" but not "b/a".
            iterableList.add(transaction.findStartingWith("TelmeLin", key, filter.get(key).toString()));
        }
        // An empty filter matches every TelmeLin entity.
        if (iterableList.isEmpty()) {
            return transaction.getAll("TelmeLin");
        }
        // intersect every further filter result with the first one
        EntityIterable first = iterableList.get(0);
        EntityIterable result = first;
        for (EntityIterable iterable: iterableList) {
            if (iterable != first) {
                // Several keys combine as AND: {"Topic": "a/", "Qos": "1"} keeps only entities
                // that match both prefixes.
                result = result.intersect(iterable);
            }
        }
        return result;
    }
}
