/*
 * Serves a control center table from its snapshot persistence. Reload runs the persistence's
 * loadAll on the table's executor and marks the table loaded when it succeeds. Pages and counts
 * are queried on that same executor and come back as futures. Neighbours are looked up directly on
 * the caller's thread.
 */
package persistence;

import app.persistence.EntityQuery;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.shared.data.sort.SortDirection;
import core.PersistenceContext;
import repository.ClientRepository;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A control center table over its snapshot persistence: reloads take a new snapshot, and pages,
 * counts and neighbours are read from it on the table's executor.
 */
public abstract class AbstractPersistenceService<T> implements ClientRepository<T> {

    private final @NotNull EntityQuery<T> persistence;
    private final @NotNull ListeningExecutorService executor;
    /**
     * Set by the first successful reload and never reset, so a later failing reload still reports
     * the table as loaded.
     */
    private final @NotNull AtomicBoolean loaded = new AtomicBoolean(false);

    protected AbstractPersistenceService(final @NotNull EntityQuery<T> persistence,
                                         final @NotNull PersistenceContext persistenceContext,
                                         final @NotNull ListeningExecutorService executor) {
        this.persistence = persistence;
        this.executor = executor;
        // Only a persistence that is AutoCloseable can be registered, so that the persistence
        // context closes it with the others.
        if (persistence instanceof AutoCloseable) {
            persistenceContext.register((AutoCloseable) persistence);
        }
    }

    @Override
    public @NotNull ListenableFuture<Void> reload() {
        // submitAsync starts loadAll on the executor and follows the future it returns, so this
        // future completes only when the whole load has finished, not merely when loadAll returns.
        final ListenableFuture<Void> future = Futures.submitAsync(persistence::loadAll, executor);
        // The transform runs only on success; a failed load passes its exception through and
        // leaves the loaded flag unchanged. The direct executor sets the flag on the thread that
        // completes the load.
        return Futures.transform(future, ignored -> {
            loaded.set(true);
            return null;
        }, MoreExecutors.directExecutor());
    }

    @Override
    public boolean isLoaded() {
        return loaded.get();
    }

    @Override
    public @NotNull ListenableFuture<List<T>> getPage(final int skip, final int take, final @Nullable String sortBy,
                                                      final @Nullable SortDirection sortDirection,
                                                      final @NotNull Map<String, Object> filters) {
        return executor.submit(() -> persistence.query(skip, take, sortBy, sortDirection, filters));
    }

    @Override
    public @NotNull ListenableFuture<Integer> count(final @NotNull Map<String, Object> filters) {
        return executor.submit(() -> persistence.count(filters));
    }

    /**
     * Unlike getPage and count, this queries the persistence synchronously on the caller's thread
     * and returns the previous and next keys directly.
     */
    @Override
    public @NotNull KeyValuePair<String, String> getNeighbours(final @NotNull String key, final @Nullable String sortBy,
                                                               final @Nullable SortDirection sortDirection,
                                                               final @NotNull Map<String, Object> filters) {
        return persistence.findNeighbors(key, sortBy, sortDirection, filters);
    }
}
