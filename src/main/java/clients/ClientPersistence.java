/*
 * Stores PersistedClient records in a Xodus entity store under the entity type Client and answers
 * dashboard queries against it: paging, neighbor lookup, counting and filtering. A reload first
 * calls prepareReload and then attaches a CollectingCallback to each per-source future from the
 * query service; these callbacks run on the client-information executor. Each method that opens
 * the store reads entityStore from the base class first, and if it is null returns an empty answer
 * instead of failing.
 */
package clients;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.shared.data.sort.SortDirection;
import app.clientsession.PersistenceService;
import controlcenter.model.CountingEventBus;
import config2.ConfigReader;
import executors.ClientInformationExecutor;
import client.store.ClientEntityReader;
import client.store.ClientEntityWriter;
import app.futures.FutureUtils;
import persistence.MetricsRegistry;
import persistence.AbstractPersistence;
import persistence.CollectingCallback;
import app.persistence.EntityQuery;
import persistence.KeyValuePair;
import app.query.EntityCounter;
import app.query.NeighborFinder;
import storage.DataDirectory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.StoreTransaction;

public class ClientPersistence extends AbstractPersistence implements EntityQuery<PersistedClient> {

    private static final String YES = "Yes";
    private static final String NO = "No";
    private final @NotNull PersistenceService clientQueryService;
    private final @NotNull CountingEventBus clientCache;
    private final @NotNull ListeningExecutorService executor;

    @Inject
    public ClientPersistence(
            final @NotNull ConfigReader configReader,
            final @NotNull PersistenceService clientQueryService,
            final @ClientInformationExecutor @NotNull ListeningExecutorService executor,
            final @NotNull DataDirectory dataDirectory,
            final @NotNull MetricsRegistry metricsRegistry,
            final @NotNull CountingEventBus clientCache) {
        // The store name comes from the control-center.clients.persistence.name setting, and the
        // fixed /tmp/snapshot/clients path is passed to the base class alongside it.
        super(
                configReader,
                dataDirectory,
                metricsRegistry,
                configReader.getProperty("control-center.clients.persistence.name"),
                "/tmp/snapshot/clients");
        this.clientQueryService = clientQueryService;
        this.executor = executor;
        this.clientCache = clientCache;
    }

    @Override
    public void persistClients(final @NotNull Set<PersistedClient> persistedClients) {
        // When the store is not available, the clients are dropped without error; otherwise
        // ClientEntityWriter writes the whole set in one transaction.
        final PersistentEntityStore databaseName = entityStore.get();
        if (databaseName != null) {
            databaseName.executeInTransaction(new ClientEntityWriter(persistedClients));
        }
    }

    @Override
    public @NotNull ListenableFuture<Void> loadAllClients() {
        // prepareReload is called before any future gets its callback, so whatever it sets up
        // comes before the first collected result.
        prepareReload();
        return mergeFutures(clientQueryService.getAllSubscriptions());
    }

    /**
     * Gives each source future its own SettableFuture, which a CollectingCallback completes. All
     * callbacks share one AtomicInteger and the same total, futures.size(). With three sources,
     * three callbacks run on the executor, and the returned future is FutureUtils.mergeAll over
     * their three futures.
     */
    private @NotNull ListenableFuture<Void> mergeFutures(
            final List<ListenableFuture<Set<PersistedClient>>> futures) {
        final ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();
        final AtomicInteger counter = new AtomicInteger(0);
        for (final ListenableFuture<Set<PersistedClient>> transitionFuture : futures) {
            final SettableFuture<Void> future = SettableFuture.create();
            Futures.addCallback(
                    transitionFuture,
                    new CollectingCallback<PersistedClient>(
                            future,
                            this,
                            clientCache,
                            counter,
                            "client",
                            futures.size()),
                    executor);
            builder.add(future);
        }
        return FutureUtils.mergeAll(builder.build());
    }

    @Override
    public @NotNull List<PersistedClient> queryClients(
            final int skip, final int take,
            final String sortBy, final SortDirection sortDirection,
            final @NotNull Map<String, Object> filters) {
        final PersistentEntityStore databaseName = entityStore.get();
        // With no store, this returns an empty mutable list instead of running ClientEntityReader
        // with the skip, take, sort and filter values.
        if (databaseName != null) {
            return databaseName.computeInReadonlyTransaction(
                    new ClientEntityReader(sortBy, sortDirection, skip, take, filters, this));
        }
        return new ArrayList<>();
    }

    @Override
    public @NotNull KeyValuePair<String, String> queryClientIds(
            final @NotNull String currentId,
            final @Nullable String sortBy,
            final @Nullable SortDirection sortDirection,
            final @NotNull Map<String, Object> filters) {
        final PersistentEntityStore databaseName = entityStore.get();
        // Passes the entity type Client and the label Client ID to NeighborFinder; without a
        // store, both sides of the returned pair are null.
        if (databaseName != null) {
            return databaseName.computeInReadonlyTransaction(
                    new NeighborFinder(
                            currentId,
                            sortBy,
                            sortDirection,
                            filters,
                            this,
                            "Client",
                            "Client ID"));
        }
        return new KeyValuePair<>(null, null);
    }

    @Override
    public @NotNull Integer countClients(final @NotNull Map<String, Object> filters) {
        final PersistentEntityStore databaseName = entityStore.get();
        if (databaseName != null) {
            // The result of EntityCounter is narrowed with intValue; with no store, the count is
            // zero.
            return databaseName.computeInReadonlyTransaction(
                    new EntityCounter(filters, this, "Client")).intValue();
        }
        return 0;
    }

    @Override
    public @NotNull EntityIterable buildClientQuery(
            final @NotNull StoreTransaction transaction, final Map<String, Object> filters) {
        // Each filter entry adds one iterable, and the result is their intersection, so every
        // filter must match. For example, Connected=Yes together with Client ID=sensor yields the
        // connected clients whose Client ID starts with sensor.
        final List<EntityIterable> iterables = new ArrayList<>();
        for (final String key : filters.keySet()) {
            final Object object = filters.get(key);
            // Connected is matched as a boolean: Yes selects true and No selects false, while any
            // other value selects every client and so filters nothing.
            if (key.equals("Connected")) {
                switch (object.toString()) {
                    case YES:
                        iterables.add(transaction.find("Client", key, true));
                        break;
                    case NO:
                        iterables.add(transaction.find("Client", key, false));
                        break;
                    default:
                        iterables.add(transaction.getAll("Client"));
                }
            } else {
                // Every other key names a property, which is matched by prefix against the string
                // form of the value.
                iterables.add(transaction.findStartingWith("Client", key, object.toString()));
            }
        }
        // Empty filters mean no restriction, so all Client entities are returned.
        if (iterables.isEmpty()) {
            return transaction.getAll("Client");
        }
        final EntityIterable first = iterables.get(0);
        EntityIterable finalIterable = first;
        // The first iterable is the starting point and is skipped by identity, so it is not
        // intersected with itself; each later iterable narrows the result.
        for (final EntityIterable iterable : iterables) {
            if (iterable != first) {
                finalIterable = finalIterable.intersect(iterable);
            }
        }
        return finalIterable;
    }
}
